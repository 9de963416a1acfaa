import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/** Test helper: starts the real MIDlet headless in the emulator and plays keys on its canvas. */
public class Play {
	
	static final int SOFT = -7, ITEM = -6;
	static GameMidlet game;
	static GameCanvas view;
	
	// A billing instance that answers paid; it lies among the tests alone.
	static class PaidBilling implements Settings {
		int purchases;
		public boolean purchase(MIDlet midlet, Canvas canvas, int kind, String text, int item) { purchases++; return true; }
		public void open(MIDlet midlet) { }
	}
	
	static GameMidlet start() {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
		waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.canvas != null);
		game = GameMidlet.instance;
		view = game.canvas;
		return game;
	}
	
	// From the start, sound off, activation paid, to the mode menu (90).
	static void toModeMenu() {
		start();
		view.speedLevel = 6;
		press(SOFT);
		Billing.instance = new PaidBilling();
		fire();
		fire();
		assertState(90);
	}
	
	// Up to the item question (54) of the next round: a challenge at level 0 at the first call,
	// else from the round's result or scores, with no charge owed.
	static void toRound() {
		if (game == null) {
			toModeMenu();
			fire();
			press(SOFT);
			fire();
			fire();
		} else {
			if (view.state == 2) { fire(); }
			assertState(56);
			ChargeRecord.count = 0;
			fire();
		}
		assertState(120);
		press(Canvas.KEY_NUM1);
		assertState(54);
	}
	
	// Skips the items and deals with the dealer given; each seat's tiles then take the kinds given.
	static void deal(int dealer, int[][] kinds) {
		GameMidlet.dealerSeat = dealer;
		press(SOFT);
		waitFor(() -> view.loadStep >= 12);
		for (int seat = 0; seat < 4; seat++) {
			if (kinds[seat] != null) { rig(game.loop.hands[seat], kinds[seat]); }
		}
		waitFor(() -> view.state == 1 && !view.setupMode);
	}
	
	static void rig(Vector tiles, int[] kinds) {
		for (int i = 0; i < kinds.length; i++) { ((Tile) tiles.elementAt(i)).id = kinds[i] * 4 + 1; }
	}
	
	// Plays seat 1 (discard the selected tile, pass every offer) until the result shows.
	static void playToResult() {
		while (view.state != 2) {
			if (view.state == 1 && GameCanvas.inputReady && (view.inputMode == 0 || view.inputMode == 1)) { press(Canvas.KEY_NUM5); }
			GameLoop.pause(20);
		}
	}
	
	static void assertState(int state) {
		waitFor(() -> view.state == state);
	}
	
	// A key press and release, then the tick in which the loop acts on it: paint clears the flags.
	static void press(int key) {
		waitFor(() -> GameCanvas.inputReady);
		view.keyPressed(key);
		view.keyReleased(key);
		waitFor(() -> view.upPressed + view.downPressed + view.leftPressed + view.rightPressed + view.firePressed + view.num2Pressed + view.num4Pressed
				+ view.num5Pressed + view.num6Pressed + view.num8Pressed + view.starPressed + view.poundPressed + view.softKeyPressed + view.itemKeyPressed == 0);
		GameLoop.pause(150);
	}
	
	static void fire() {
		press(view.getKeyCode(Canvas.FIRE));
	}
	
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
			GameLoop.pause(5);
		}
	}
}
