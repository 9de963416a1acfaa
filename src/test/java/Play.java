import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/** Test helper: starts the real MIDlet headless in the emulator and plays keys on its canvas. */
public class Play {
	
	static GameCanvas view;
	
	static GameMidlet start() {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
		waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.canvas != null);
		view = GameMidlet.instance.canvas;
		return GameMidlet.instance;
	}
	
	// A key press and release, then two ticks so that the loop acts on it.
	static void press(int key) {
		waitFor(() -> GameCanvas.inputReady);
		view.keyPressed(key);
		view.keyReleased(key);
		GameLoop.pause(250);
	}
	
	static void fire() {
		press(view.getKeyCode(Canvas.FIRE));
	}
	
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
			GameLoop.pause(20);
		}
	}
}
