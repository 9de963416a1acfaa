import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/** Test helper: starts the real MIDlet headless in the emulator and plays keys on its canvas. */
public class Play {
	
	static final int SOFT = -7, ITEM = -6, E = 27;
	// No claim and no win on any tile of the rigs in the tests.
	static final int[] PLAIN = { 9, 10, 12, 13, 15, 16, 18, 19, 21, 22, 24, 25, 33 };
	// The dealer's tiles that discard their one honour, east; then seat 3's tiles win on it.
	static final int[] DEALS_EAST = { 0, 1, 3, 4, 6, 7, 9, 10, 12, 13, 15, 16, 18, E };
	static final int[][] SEAT3_WINS = { PLAIN, PLAIN, { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, E }, DEALS_EAST };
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
	
	// To the mode menu (90): at the first call from the start, sound off, activation paid; else
	// from the main menu.
	static void toModeMenu() {
		if (game == null) {
			start();
			view.speedLevel = 6;
			press(SOFT);
			Billing.instance = new PaidBilling();
			fire();
		}
		fire();
		assertState(90);
	}
	
	// Through the mode menu (0 free match, 1 challenge) to the saved record (94).
	static void toRecord(int mode) {
		toModeMenu();
		if (mode == 0) {
			press(Canvas.KEY_NUM2);
			fire();
		}
		fire();
		assertState(93);
		press(SOFT);
		assertState(94);
	}
	
	// Up to the item question (54) of the next round: a new challenge at level 0 from the start or
	// the main menu, else from the round's result or scores, with no charge owed.
	static void toRound() {
		if (game == null || view.state == 70) {
			toRecord(1);
			fire();
			fire();
		} else {
			endRound();
		}
		next();
	}
	
	// Any key on the loading screen (120) leads to the item question (54).
	static void next() {
		assertState(120);
		press(Canvas.KEY_NUM1);
		assertState(54);
	}
	
	// From the result or the scores on, with no charge owed.
	static void endRound() {
		waitFor(() -> view.state == 2 || view.state == 56);
		if (view.state == 2) { fire(); }
		assertState(56);
		ChargeRecord.count = 0;
		fire();
	}
	
	// From the item question (54): seat 3 wins on the dealer's discard, then the round ends.
	static void seat3Wins() {
		deal(4, SEAT3_WINS);
		endRound();
	}
	
	// From the item question (54): deals, then quits through the pause menu to the main menu.
	static void quitRound() {
		press(SOFT);
		waitFor(() -> view.state == 1 && !view.setupMode);
		fire();
		assertState(60);
		press(Canvas.KEY_NUM2);
		fire();
		assertState(70);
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
	
	// A key press and release while the loop sleeps between ticks, so that no paint clears it
	// unread; then the tick in which the loop acts on it.
	static void press(int key) {
		waitFor(() -> GameCanvas.inputReady && game.loop.getState() == Thread.State.TIMED_WAITING);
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
			if (System.currentTimeMillis() > end) { throw new AssertionError("timed out in state " + view.state); }
			GameLoop.pause(5);
		}
	}
}
