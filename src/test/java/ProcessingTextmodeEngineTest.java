/*
 * Checks a running textmode sketch from outside its thread. One sketch is launched before the
 * tests, and each test gets pixels or runs code after a frame through a job that the sketch's
 * post() hook picks up. Key presses toggle the sketch's switches, and the tests compare counts of
 * strokes, white pixels or colour shares with and without them. The tests share the sketch's
 * state, so each switch a test turns on is turned off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.KeyEvent;

// One running sketch serves all tests; the timeline test waits for 64 s, so the names keep it last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProcessingTextmodeEngineTest {

	static final ProcessingTextmodeEngine sketch = new ProcessingTextmodeEngine();
	/**
	 * Written by the test thread and read by the sketch's thread; volatile so the sketch's thread
	 * sees each new job.
	 */
	static volatile Runnable job;

	public static class Post {
		public void post() {
			// Taking the job and clearing it before running means each job runs on only one frame.
			Runnable r = job;
			job = null;
			if (r != null) {
				r.run();
			}
		}
	}

	@BeforeClass
	public static void launch() throws Exception {
		// Processing calls the registered post() after each draw, which is what lets afterFrame
		// see a finished frame.
		sketch.registerMethod("post", new Post());
		PApplet.runSketch(new String[] {"ProcessingTextmodeEngine"}, sketch);
		// Waits at most 600 × 100 ms, 60 s, for the sketch to count its first init.
		for (int i = 0; i < 600 && sketch.inits == 0; i++) {
			Thread.sleep(100);
		}
	}

	// runs c on the sketch's thread once a frame is drawn
	static <T> T afterFrame(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		job = task;
		// Blocks until post() has run the task, and throws TimeoutException if no frame comes
		// within 60 s.
		return task.get(60, TimeUnit.SECONDS);
	}

	static int[] screen() throws Exception {
		return afterFrame(() -> {
			sketch.loadPixels();
			return sketch.pixels.clone();
		});
	}

	static void press(char key) throws Exception {
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key, false));
		// Waiting for two frames gives the queued key event time to be handled and at least one
		// frame to be drawn after it.
		screen();
		screen();
	}

	// pixels brighter or darker than both pixels two to their left and right: strokes of characters
	static int strokes() throws Exception {
		int[] screen = screen();
		int n = 0;
		// The pixel array is scanned as one long row, so pairs across row ends are counted too. A
		// pixel of brightness 100 between 80 and 85 gives 20 and 15, same sign, and counts.
		for (int x = 2; x < screen.length - 2; x++) {
			float left = sketch.brightness(screen[x]) - sketch.brightness(screen[x - 2]);
			float right = sketch.brightness(screen[x]) - sketch.brightness(screen[x + 2]);
			if (Math.abs(left) > 12 && Math.abs(right) > 12 && left * right > 0) {
				n++;
			}
		}
		return n;
	}

	// white pixels in the screen's top left corner, where the frame rate is drawn
	static int whiteTopLeft() throws Exception {
		int[] screen = screen();
		int n = 0;
		for (int y = 0; y < 70; y++) {
			for (int x = 0; x < 100; x++) {
				int c = screen[y * sketch.width + x];
				if (Math.min(sketch.red(c), Math.min(sketch.green(c), sketch.blue(c))) > 240) {
					n++;
				}
			}
		}
		return n;
	}

	// measures without and with the key's switch on, then switches it off again
	static int[] withKey(char key, Callable<Integer> measure) throws Exception {
		int without = measure.call();
		press(key);
		int with = measure.call();
		press(key);
		return new int[] {without, with};
	}

	@Test
	public void blockCharacters() throws Exception {
		press('z');
		int[] asciiAndBlocks = withKey('a', ProcessingTextmodeEngineTest::strokes);
		press('z');
		// The counts must differ by more than a fifth: from 1000 strokes, by over 200.
		assertTrue(Math.abs(asciiAndBlocks[1] - asciiAndBlocks[0]) > asciiAndBlocks[0] / 5);
	}

	@Test
	public void frameRate() throws Exception {
		int[] white = withKey('q', ProcessingTextmodeEngineTest::whiteTopLeft);
		assertTrue(white[1] > white[0] + 20);
	}

	// red, green and blue, as shares of all, in what helloWorld() draws into a cleared textBuffer
	static float[] drawnColours() throws Exception {
		return afterFrame(() -> {
			sketch.textBuffer.beginDraw();
			sketch.textBuffer.background(0);
			sketch.textBuffer.endDraw();
			sketch.helloWorld();
			sketch.textBuffer.loadPixels();
			float[] sum = new float[4];
			for (int c : sketch.textBuffer.pixels) {
				sum[0] += sketch.red(c);
				sum[1] += sketch.green(c);
				sum[2] += sketch.blue(c);
				sum[3] += sketch.red(c) + sketch.green(c) + sketch.blue(c);
			}
			// If nothing was drawn, sum[3] is 0 and the shares are NaN, so every comparison in
			// nextObject fails.
			return new float[] {sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3]};
		});
	}

	@Test
	public void nextObject() throws Exception {
		float[] before = drawnColours();
		for (int i = 1; i <= 4; i++) {
			press(' ');
			// The display must start at 1: after press i it is i % 4 + 1, so 2, 3, 4, then back to
			// 1.
			assertEquals(i % 4 + 1, sketch.display);
			float[] now = drawnColours();
			float change = 0;
			for (int c = 0; c < 3; c++) {
				change = Math.max(change, Math.abs(now[c] - before[c]));
			}
			assertTrue(change > 0.08f);
			before = now;
		}
	}

	@Test
	public void start() throws Exception {
		int frame = sketch.frameCount;
		screen();
		int[] screen = screen();
		assertEquals(1, sketch.inits);
		assertTrue(sketch.frameCount > frame);
		assertTrue(Arrays.stream(screen).anyMatch(c -> (c & 0xffffff) != 0));
	}

	@Test
	public void textmode() throws Exception {
		int[] strokes = withKey('z', ProcessingTextmodeEngineTest::strokes);
		assertTrue(strokes[1] > 3 * strokes[0]);
	}

	@Test
	public void timeline() throws Exception {
		// Polls with no limit, so the test waits until the clock passes 65 s.
		while (sketch.moonlander.getCurrentTime() < 65) {
			Thread.sleep(500);
		}
		int[][] screenAndFb = afterFrame(() -> {
			sketch.loadPixels();
			sketch.fb.loadPixels();
			return new int[][] {sketch.pixels.clone(), sketch.fb.pixels.clone()};
		});
		int lit = 0;
		double difference = 0;
		for (int p = 0; p < screenAndFb[0].length; p++) {
			lit += (screenAndFb[1][p] & 0xffffff) != 0 ? 1 : 0;
			difference += Math.abs(sketch.brightness(screenAndFb[0][p]) - sketch.brightness(screenAndFb[1][p]));
		}
		assertTrue(lit > screenAndFb[0].length / 2);
		// Mean brightness difference per lit framebuffer pixel; lit is above zero because the
		// assertion before it passed.
		assertTrue(difference / lit < 8);
	}
}
