/*
 * Checks the start-up sound question, the main-menu entries, pausing when the screen is hidden,
 * key timing and exit. All tests share one MIDlet that is started once before them. They therefore
 * run in name order, and each returns to the main menu (state 70) with the cursor on entry 0.
 * zExitQuestionExits sorts last because it destroys the MIDlet. A recording billing object counts
 * store opens and refused purchases.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the main menu and its screens; each test ends on the main menu, the exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	
	// Records the billing calls; it refuses, as the stand-in does.
	static class RecordingBilling extends Billing {
		int opens, purchases;
		/**
		 * Always answers false, so every purchase is refused.
		 */
		public boolean purchase(MIDlet midlet, Canvas canvas, int kind, String text, int item) { purchases++; return false; }
		public void open(MIDlet midlet) { opens++; }
	}
	
	static RecordingBilling billing = new RecordingBilling();
	
	@BeforeClass
	public static void soundQuestionLeadsToMainMenu() {
		Play.start();
		assertEquals(81, Play.view.state);
		Play.fire();
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(70, Play.view.state);
		// Installed after the sound question so the counts start at zero for the tests.
		Billing.instance = billing;
	}
	
	@Test
	public void soundEntryToggles() {
		Play.press(Canvas.KEY_NUM6);
		Play.fire();
		assertEquals(71, Play.view.state);
		Play.fire();
		assertFalse(GameCanvas.soundEnabled);
		Play.fire();
		assertTrue(GameCanvas.soundEnabled);
		Play.press(Play.SOFT);
		assertEquals(70, Play.view.state);
		// Left takes the cursor from entry 1 back to entry 0.
		Play.press(Canvas.KEY_NUM4);
	}
	
	@Test
	public void helpAndAboutScroll() {
		for (int entry = 2; entry <= 3; entry++) {
			// Setting the index directly opens entries 2 and 3 as states 72 and 73.
			Play.view.menuIndex = entry;
			Play.fire();
			assertEquals(70 + entry, Play.view.state);
			assertTrue(Play.view.textLines.length > 1);
			// The key is held across ticks so the text scrolls; press() would release it at once.
			Play.view.keyPressed(Canvas.KEY_NUM8);
			GameLoop.pause(300);
			Play.view.keyReleased(Canvas.KEY_NUM8);
			assertTrue(Play.view.textOffset != 0);
			Play.press(Play.SOFT);
			assertEquals(70, Play.view.state);
		}
		Play.view.menuIndex = 0;
	}
	
	@Test
	public void moreOpensTheStore() {
		Play.press(Canvas.KEY_NUM4);
		assertEquals(4, Play.view.menuIndex);
		Play.fire();
		assertEquals(1, billing.opens);
		Play.press(Canvas.KEY_NUM6);
		// The menu wraps: left from 0 gives 4, right from 4 gives 0.
		assertEquals(0, Play.view.menuIndex);
	}
	
	@Test
	public void playIsRefusedUnpaid() {
		// Entry 0 asks billing first; the refusal leaves activationCount at 0 and stays on the
		// menu.
		Play.fire();
		Play.assertState(70);
		assertEquals(1, billing.purchases);
		assertEquals(0, Play.view.activationCount);
	}
	
	@Test
	public void hiddenScreenPausesSilent() {
		// Hiding the screen pauses to state 110 with sound off; the soft key restores both.
		Play.view.hideNotify();
		assertEquals(110, Play.view.state);
		assertFalse(GameCanvas.soundEnabled);
		Play.press(Play.SOFT);
		assertEquals(70, Play.view.state);
		assertTrue(GameCanvas.soundEnabled);
	}
	
	@Test
	public void onePressActsOnOneTick() {
		Play.view.keyPressed(Canvas.KEY_NUM2);
		GameLoop.pause(300);
		// After a tick the pressed flag is cleared while the held flag stays, so a held key acts
		// only once.
		assertEquals(0, Play.view.num2Pressed);
		assertEquals(1, Play.view.num2Held);
		Play.view.keyReleased(Canvas.KEY_NUM2);
		assertEquals(0, Play.view.num2Held);
		Play.press(Canvas.KEY_NUM6);
		GameLoop.pause(300);
		assertEquals(1, Play.view.menuIndex);
		Play.press(Canvas.KEY_NUM4);
	}
	
	@Test
	public void zExitQuestionExits() {
		Play.press(Play.SOFT);
		assertEquals(89, Play.view.state);
		// The destroyed MIDlet's screen is painted no more, so the key's flag stays set.
		Play.view.keyPressed(Play.SOFT);
		// Done once the emulator's current MIDlet is no longer this game.
		Play.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Play.game);
	}
}
