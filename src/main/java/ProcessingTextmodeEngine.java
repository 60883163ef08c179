/*
 * Plays a shader-driven demo timed to a Moonlander soundtrack, with assets loaded in setup and
 * one-time buffer and font setup done on the first draw. Each frame, draw advances Moonlander and
 * copies its tracked values, the mouse state and the current time into two shaders. Depending on
 * the current time, draw either renders the raymarch shader through an offscreen buffer or draws a
 * small 3D scene into a quarter-size buffer, shades it and optionally converts it to text glyphs.
 * Key presses flip flags that draw and renderTextMode read on the next frame.
 */
import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.opengl.PShader;

public class ProcessingTextmodeEngine extends PApplet {
	
	PShader myShader;
	PShader raymarchShader;
	Moonlander moonlander;
	PFont font;
	/**
	 * Quarter-resolution 3D buffer (480x270 at the 1920x1080 size) that the scene, the text-mode
	 * sampling and the screen-space shader pass all use.
	 */
	PGraphics textBuffer;
	PGraphics fb;
	PImage img;
	
	/**
	 * Block edge in pixels, used both to size textBuffer and as the sampling cell in
	 * renderTextMode.
	 */
	int segSize;
	/**
	 * Selects the scene helloWorld draws; keyPressed keeps it within 1 to 4.
	 */
	int display = 1;
	float tick;
	boolean doDraw = true;
	boolean blockMode = false;
	boolean fps = false;
	boolean textMode = false;
	int inits = 0;

	public void setup () {
		

		// Moonlander supplies both the soundtrack clock and every named value read in draw, so it
		// must exist before the first draw.
		moonlander = Moonlander.initWithSoundtrack(this, "grave_of_bilotrip.mp3", 125, 8);
		img = loadImage("face.png");
	    myShader = loadShader("shader.glsl");
	    raymarchShader = loadShader("shader.fs");

	}

	public void draw () {
		
		// One-time initialisation runs here rather than in setup, and it also requires the first
		// shader to have loaded.
		if(inits == 0 && myShader != null){
			fb = createGraphics(1920, 1080, P3D);
			noSmooth();
			noCursor();
			myShader.set("resolution", (float)(width/4) , (float)(height/3));
			raymarchShader.set("resolution", (float)width , (float)height);
			initTextmode();
			moonlander.start();
			inits = 1;
		}
		// If the shader failed to load, every frame returns here before Moonlander is updated or
		// started.
		if(myShader == null){
			return;
		}
		// Must run before the getValue calls below so that they read values for the current time.
		moonlander.update();
		
		myShader.set("ptime", (float)(moonlander.getCurrentTime()));
		
		raymarchShader.set("far", (float)(moonlander.getValue("far")));
		raymarchShader.set("focus", (float)(moonlander.getValue("focus")));
		raymarchShader.set("diffuseIntensity", (float)(moonlander.getValue("diffuseIntensity")));
		raymarchShader.set("specularIntensity", (float)(moonlander.getValue("specularIntensity")));
		raymarchShader.set("specularFallOff", (float)(moonlander.getValue("specularFallOff")));
		raymarchShader.set("showGrid", (float)(moonlander.getIntValue("showGrid")));
		raymarchShader.set("showAxis", (float)(moonlander.getIntValue("showAxis")));
		raymarchShader.set("showSun", (float)(moonlander.getIntValue("showSun")));
		raymarchShader.set("radius", (float)(moonlander.getValue("radius")));
		raymarchShader.set("camPos", (float)(moonlander.getValue("cam_x"))
							, (float)(moonlander.getValue("cam_y"))
							,(float)(moonlander.getValue("cam_z")));
		raymarchShader.set("lightPosNormalized", (float)(moonlander.getValue("light_xn"))
										, (float)(moonlander.getValue("light_yn"))
										,(float)(moonlander.getValue("light_zn")));
		raymarchShader.set("camTarget", (float)(moonlander.getValue("camt_x"))
							, (float)(moonlander.getValue("camt_y"))
							,(float)(moonlander.getValue("camt_z")));
		
		myShader.set("s1", moonlander.getIntValue("s1"));
		myShader.set("s2", moonlander.getIntValue("s2"));
		myShader.set("s3", moonlander.getIntValue("s3"));
		myShader.set("s4", moonlander.getIntValue("s4"));
		myShader.set("s5", moonlander.getIntValue("s5"));
		myShader.set("s6", moonlander.getIntValue("s6"));
		myShader.set("s7", moonlander.getIntValue("s7"));
		myShader.set("s8", moonlander.getIntValue("s8"));
		myShader.set("s9", moonlander.getIntValue("s9"));
		
		myShader.set("mouse", (float) mouseX, (float) mouseY);
		// Passed as a vec2 of 1 or 0 so the shader can test either component.
		if(mousePressed)
			myShader.set("mousePressed", 1.0f, 1.0f);
		else
			myShader.set("mousePressed", 0.0f, 0.0f);
		
		
		// The raymarch pass is shown when the time is strictly between 64 and 90 or above 102; at
		// exactly 90 or 64 the text-mode path runs instead.
		if(((float)moonlander.getCurrentTime() > 64.0f && (float)moonlander.getCurrentTime() < 90.0f) || (float)moonlander.getCurrentTime() > 102.0f){
			raymarchShader.set("resolution", (float)(width/2) , (float)(height/2));
			fb.beginDraw();
			fb.shader(raymarchShader);
			fb.pushMatrix();
			// A half-size rect scaled by 2 covers the full 1920x1080 buffer, while the resolution
			// uniform above is set to half size.
			fb.scale(2);
			fb.rect(0, 0, width/2, height/2);
			fb.popMatrix();
			fb.endDraw();
			image(fb, 0, 0);
			
		}else{
			// Advances only while the scene path is active, so the rotations pause during raymarch
			// sections.
			tick += 0.01f;
			
			helloWorld();
			
			if(textMode){
				// The first pass renders at quarter resolution into textBuffer, and the resolution
				// is then reset to full size for the on-screen pass.
				myShader.set("resolution", (float)(width/4) , (float)(height/4));		
				background(0,255f);
				textBuffer.beginDraw();
				textBuffer.background(0,255f);
				textBuffer.shader(myShader);
				textBuffer.rect(0,0,width,height);
				textBuffer.endDraw();
				
				myShader.set("resolution", (float)width , (float)height);
				shader(myShader);
				rect(0,0,width,height);
				renderTextMode();
			}else{
				myShader.set("resolution", (float)(width/4) , (float)(height/4));
				background(0,255f);
				textBuffer.beginDraw();
				textBuffer.background(0,255f);
				textBuffer.shader(myShader);
				textBuffer.rect(0,0,width,height);
				textBuffer.endDraw();
				
				myShader.set("resolution", (float)width , (float)height);
				shader(myShader);
				rect(0,0,width,height);
				
			}
			// Draws the frame rate over a small black box in the top-left corner, using the LEFT,
			// TOP alignment set in initTextmode.
			if(fps){
				fill(0);
				rect(0,0,32,16);
				fill(255);
				text(parseInt(frameRate), 0,	0);
			}
		}
	}

	public void helloWorld(){
		
		textBuffer.beginDraw();
		// Push and pop keep each scene's transforms from shifting the text drawn after them.
		textBuffer.pushMatrix();
		
		switch(display){
		case 1:
			drawImage();
			break;
		case 2:
			drawBox();
			break;
		case 3:
			drawBoxFilled();
			break;
		case 4:
			drawSphere();
			break;
		}
		textBuffer.popMatrix();
		textBuffer.translate(0, 90, 90);
		textBuffer.fill(255);
		textBuffer.textFont(font, 40);
		// The y position oscillates between -3 and 29; the gray copy drawn next uses a slightly
		// faster rate, so the two drift apart over time.
		textBuffer.text("hello\nthere", textBuffer.width/2 - 50, 13 + cos(millis() * 0.001f) * 16);
		textBuffer.fill(64);
		textBuffer.textFont(font, 39);
		textBuffer.text("hello\nthere", textBuffer.width/2 - 48, 14 + cos(millis() * 0.001001f) * 16);
		textBuffer.endDraw();
		
	}

	public void drawImage(){
		textBuffer.translate(textBuffer.width/2,textBuffer.height/2);
		// Converts tick*100 degrees to radians, so each frame adds 1 degree; for example, tick 0.9
		// gives a 90 degree turn.
		textBuffer.rotateY(tick*100*TWO_PI/360);
		textBuffer.translate(-img.width/2,-img.height/2);
		textBuffer.image(img,0,0);
	}
	
	public void drawBox(){
		textBuffer.lights();
		textBuffer.pushMatrix();
		textBuffer.translate(textBuffer.width/2, textBuffer.height/2,0);
		textBuffer.rotateY(tick);
		textBuffer.rotateX(-tick);
		textBuffer.noFill();
		textBuffer.strokeWeight(6);
		textBuffer.stroke(255, 255, 0);
		textBuffer.box(100);
		textBuffer.popMatrix();	
	}

	public void drawBoxFilled(){
		// The spot light sits 400 units in front of the buffer centre and points along -z with a
		// 45 degree cone.
		textBuffer.spotLight(0, 255, 0, textBuffer.width/2, textBuffer.height/2, 400, 0, 0, -1, PI/4, 2);
		textBuffer.pushMatrix();
		textBuffer.translate(textBuffer.width/2, textBuffer.height/2,0);
		textBuffer.rotateY(tick);
		textBuffer.rotateX(-tick);
		textBuffer.fill(255);
		textBuffer.strokeWeight(6);
		textBuffer.stroke(255, 255, 0);
		textBuffer.box(100);
		textBuffer.popMatrix();	
	}

	public void drawSphere(){
		textBuffer.spotLight(255, 0, 0, textBuffer.width/2, textBuffer.height/2, 400, 0, 0, -1, PI/4, 2);
		textBuffer.pushMatrix();
		textBuffer.translate(textBuffer.width/2, textBuffer.height/2,0);
		textBuffer.rotateY(-tick);
		textBuffer.rotateX(tick);
		textBuffer.strokeWeight(4);
		textBuffer.stroke(255, 165, 0);
		textBuffer.fill(255);
		textBuffer.sphereDetail(10);
		textBuffer.sphere(80);
		textBuffer.popMatrix();
	}

	public void keyPressed() {
		if (key == 'q') fps = !fps;
		if (key == 'a') blockMode = !blockMode;
		if (key == 'z') textMode = !textMode;
		if (key == 'p') doDraw = !doDraw;
		if (key == ' '){
			// The space key cycles through 4, 1, 2, 3 and so on.
			display++;
			if(display > 4)
				display = 1;
		}
	}

	/**
	 * Must run before helloWorld or renderTextMode, since both use textBuffer and font; width and
	 * height are only valid after settings.
	 */
	public void initTextmode(){
		segSize = 4;
		textBuffer = createGraphics(width/segSize,height/segSize, P3D);
		font = loadFont("unscii-8-mcr-64.vlw");
		textFont(font,64);
		textAlign(LEFT, TOP);
	}

	/**
	 * Averages each segSize x segSize pixel block of textBuffer and draws one glyph per block,
	 * picked by average brightness and tinted at half its average colour.
	 */
	public void renderTextMode(){
		textFont(font,32);
		textBuffer.loadPixels();

		// Integer division drops partial blocks: 270/4 gives 67 rows, so the bottom 2 pixel rows
		// are never sampled.
		for(int h = 0; h < textBuffer.height/segSize; h++){
			int startY = h * segSize;
			for(int w = 0; w < textBuffer.width/segSize; w++){
				int startX = w * segSize;

				float allR = 0;
				float allG = 0;
				float allB = 0;
				float allBri = 0;

				for(int y = 0; y < segSize; y++ ){
					for (int x = 0; x < segSize; x++){
						int cY = y+startY;
						int cX = x+startX;
						int c = textBuffer.pixels[cY*textBuffer.width+cX];

						allR += red(c);
						allG += green(c);
						allB += blue(c);
						allBri += brightness(c);
					}
				}

				// Dividing by the pixel count (16) turns the sums into averages in the 0 to 255
				// colour range.
				float sr = (allR/(segSize*segSize));
				float sg = (allG/(segSize*segSize));
				float sb = (allB/(segSize*segSize));

				fill(sr/2, sg/2, sb/2);

				float segb = (allBri/(segSize*segSize));

				if(blockMode){
					// In block mode, brightness above 204 gives the densest shade and lower ranges
					// give lighter ones; at 48 or below nothing is drawn.
					if(segb > 204){
						// The screen position is block index times segSize squared; for example,
						// block column 10 lands at x 160, spreading 120 columns across 1920
						// pixels.
						text("\u2588", startX*segSize, startY*segSize);
					}else if(segb > 152){
						text("\u2593", startX*segSize, startY*segSize);
					}else if (segb > 100){
						text("\u2592", startX*segSize, startY*segSize);
					}else if (segb > 48){
						text("\u2591", startX*segSize, startY*segSize);
					}
				}else{
					// The ASCII ramp steps about every 23 levels; for example, 210 gives "&" and
					// 100 gives "+", while 23 or below leaves the cell empty.
					if(segb > 230){
						text("#", startX*segSize, startY*segSize);
					}else if(segb > 207){
						text("&", startX*segSize, startY*segSize);
					}else if (segb > 184){
						text("$", startX*segSize, startY*segSize);
					}else if (segb > 161){
						text("X", startX*segSize, startY*segSize);
					}else if(segb > 138){
						text("x", startX*segSize, startY*segSize);
					}else if(segb > 115){
						text("=", startX*segSize, startY*segSize);
					}else if (segb > 92){
						text("+", startX*segSize, startY*segSize);
					}else if (segb > 69){
						text(";", startX*segSize, startY*segSize);
					}else if(segb > 46){
						text(":", startX*segSize, startY*segSize);
					}else if(segb > 23){
						text(".", startX*segSize, startY*segSize);
					}
				}
			}
		}
	}

	@Override
	public void settings(){
		// The main surface is 2D, while fb and textBuffer are created separately as P3D buffers.
		size(1920,1080, P2D);
	}
	
	static public void main(String[] passedArgs) {
		  // Runs full screen in present mode; any command-line arguments are appended after the
		  // sketch name.
		  String[] appletArgs = new String[] {"--present", "--window-color=#666666", "--hide-stop",  "ProcessingTextmodeEngine" };
		  if (passedArgs != null) {
		    PApplet.main(concat(appletArgs, passedArgs));
		  } else {
		    PApplet.main(appletArgs); 
		  }
	}
}
