/*
 * Stand-in for the Moonlander library, written from the sketch's own calls.
 * It reads the GNU Rocket sync tracks from syncdata.rocket and keeps time by the clock.
 * It plays no sound (the soundtrack is neither read nor shipped) and does not connect to a Rocket editor.
 */
package moonlander.library;

import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {

	private final Map<String, XML[]> tracks = new HashMap<>();
	private final double rowsPerSecond;
	private long startMillis;
	private double time;
	private double row;

	private Moonlander(PApplet applet, int bpm, int rowsPerBeat) {
		rowsPerSecond = bpm / 60.0 * rowsPerBeat;
		for (XML track : applet.loadXML("syncdata.rocket").getChildren("track")) {
			tracks.put(track.getString("name"), track.getChildren("key"));
		}
	}

	/**
	 * The soundtrack argument is ignored here; Moonlander itself loads and plays it.
	 */
	public static Moonlander initWithSoundtrack(PApplet applet, String soundtrack, int bpm, int rowsPerBeat) {
		return new Moonlander(applet, bpm, rowsPerBeat);
	}

	public void start() {
		startMillis = System.currentTimeMillis();
	}

	public void update() {
		time = (System.currentTimeMillis() - startMillis) / 1000.0;
		row = time * rowsPerSecond;
	}

	public double getCurrentTime() {
		return time;
	}

	public double getValue(String track) {
		XML[] keys = tracks.get(track);
		if (keys == null || keys.length == 0) {
			return 0;
		}
		int i = 0;
		while (i + 1 < keys.length && keys[i + 1].getInt("row") <= row) {
			i++;
		}
		double value = keys[i].getDouble("value");
		double from = keys[i].getInt("row");
		if (i + 1 == keys.length || row < from) {
			return value;
		}
		double t = (row - from) / (keys[i + 1].getInt("row") - from);
		switch (keys[i].getInt("interpolation")) {
		case 0:
			t = 0;
			break;
		case 2:
			t = t * t * (3 - 2 * t);
			break;
		case 3:
			t = t * t;
			break;
		}
		return value + (keys[i + 1].getDouble("value") - value) * t;
	}

	public int getIntValue(String track) {
		return (int) getValue(track);
	}
}
