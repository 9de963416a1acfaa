/*
 * Drives the running MIDlet through the Play helper to check match setup, elimination, challenge
 * stages, the round limit and saving. Each test begins and ends on the main menu, because every
 * test shares one running game and its static GameCanvas fields. Tests make their cases by writing
 * scores or counters straight into the canvas. They then let seat 3 win a rigged round and check
 * which characters sit where afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Matches from the mode menu on; each test starts and ends on the main menu. */
public class MatchTest {
	
	// Free match: picks slots 0, 2 and 4 (characters 1, 3, 5), then confirms.
	static void pickedMatch() {
		// Mode 0 opens the free match's record screen; fire leads to the pick screen.
		Play.toRecord(0);
		Play.fire();
		Play.assertState(91);
		// Each fire takes the highlighted slot and two right presses move two slots on, which
		// gives slots 0, 2 and 4.
		for (int pick = 0; pick < 3; pick++) {
			Play.fire();
			Play.press(Canvas.KEY_NUM6);
			Play.press(Canvas.KEY_NUM6);
		}
		Play.fire();
		Play.next();
	}
	
	@Test
	public void matchStartsFromPicks() {
		pickedMatch();
		assertEquals(1, GameCanvas.seat2Character);
		assertEquals(3, GameCanvas.seat3Character);
		assertEquals(5, GameCanvas.seat4Character);
		// Every seat starts a match with 800000.
		assertArrayEquals(new int[] { 800000, 800000, 800000, 800000 }, Play.view.playerScores);
		assertFalse(GameCanvas.challengeMode);
		Play.quitRound();
	}
	
	@Test
	public void randomSlotStartsAMatch() {
		Play.toRecord(0);
		Play.fire();
		// Two downs and one right reach the random slot, as the assertion below checks.
		Play.press(Canvas.KEY_NUM8);
		Play.press(Canvas.KEY_NUM8);
		Play.press(Canvas.KEY_NUM6);
		assertTrue(GameCanvas.randomHighlighted);
		Play.fire();
		Play.fire();
		Play.assertState(120);
		// A random start seats opponentOrder in turn: index 0 on seat 2, index 2 on seat 4.
		assertEquals(GameCanvas.opponentOrder[0], GameCanvas.seat2Character);
		assertEquals(GameCanvas.opponentOrder[2], GameCanvas.seat4Character);
		Play.next();
		Play.quitRound();
	}
	
	@Test
	public void pauseMenuQuitsToMainMenu() {
		pickedMatch();
		// The soft key at the item question skips the items and deals.
		Play.press(Play.SOFT);
		Play.waitFor(() -> Play.view.state == 1 && !Play.view.setupMode);
		Play.fire();
		Play.assertState(60);
		// The first pause entry returns to play.
		Play.fire();
		assertEquals(1, Play.view.state);
		Play.fire();
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		assertEquals(111, Play.view.state);
		Play.press(Play.SOFT);
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		// The soft key backs out of each screen, then one more down reaches the next entry.
		assertEquals(58, Play.view.state);
		Play.press(Play.SOFT);
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		// This entry leaves the match and shows the main menu in setup mode.
		Play.assertState(70);
		assertFalse(GameCanvas.matchMode);
		assertTrue(Play.view.setupMode);
	}
	
	// Challenge level 1: an elimination advances the stage; at the last stage it wins the match.
	@Test
	public void challengeStagesAdvanceToAWin() {
		Play.toRecord(1);
		Play.fire();
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		Play.assertState(120);
		assertEquals(4, GameCanvas.seat2Character);
		Play.next();
		// A score this low puts seat 2 out when the round ends; in challenge mode the loading
		// screen follows at once.
		Play.view.playerScores[1] = 50000;
		Play.seat3Wins();
		Play.assertState(120);
		assertEquals(1, GameCanvas.challengeStage);
		assertEquals(GameCanvas.opponentOrder[3], GameCanvas.seat2Character);
		assertEquals(9, GameCanvas.seat4Character);
		// The replacement starts again at 800000.
		assertEquals(800000, Play.view.playerScores[1]);
		// Jumping to stage 2 makes the next elimination finish the challenge.
		GameCanvas.challengeStage = 2;
		Play.next();
		System.arraycopy(new int[] { 900000, 50000, 500000, 500000 }, 0, Play.view.playerScores, 0, 4);
		Play.seat3Wins();
		Play.assertState(10);
		assertTrue(GameCanvas.gameWon);
		Play.fire();
		Play.assertState(70);
	}
	
	@Test
	public void eliminationReplacesOpponent() {
		pickedMatch();
		// In a free match an elimination shows the replacement screen; three picks used, so the
		// next index is 3.
		Play.view.playerScores[3] = 50000;
		Play.seat3Wins();
		Play.assertState(85);
		assertEquals(3, GameCanvas.opponentIndex);
		assertEquals(GameCanvas.opponentOrder[3], GameCanvas.seat4Character);
		assertEquals(3, GameCanvas.seat3Character);
		Play.press(Play.SOFT);
		Play.next();
		Play.quitRound();
	}
	
	// The round limit replaces the lowest score; in falling order that is seat 4, not seat 3.
	@Test
	public void roundLimitRanksFallingScores() {
		pickedMatch();
		System.arraycopy(new int[] { 450000, 350000, 100000, 150000 }, 0, Play.view.playerScores, 0, 4);
		// 9 makes the round played next the one that reaches the limit.
		GameCanvas.matchRoundCount = 9;
		Play.seat3Wins();
		Play.assertState(85);
		assertEquals(3, GameCanvas.seat3Character);
		assertEquals(GameCanvas.opponentOrder[3], GameCanvas.seat4Character);
		Play.press(Play.SOFT);
		Play.next();
		Play.quitRound();
	}
	
	// Seat 2 (character 1) falls before the save: characters 2, 3 and 5 are saved, with opponentIndex 3.
	@Test
	public void saveThenContinue() {
		pickedMatch();
		Play.view.playerScores[1] = 50000;
		Play.seat3Wins();
		Play.assertState(85);
		// Snapshot of the scores the save below should keep.
		int[] saved = Play.view.playerScores.clone();
		Play.fire();
		assertEquals(1, Play.view.saveState);
		Play.fire();
		Play.next();
		Play.quitRound();
		// The live match as a restart leaves it.
		Play.view.playerScores = new int[4];
		GameCanvas.seat3Character = 2;
		GameCanvas.itemCounts[0] = 7;
		for (int i = 0; i < 12; i++) { GameCanvas.opponentOrder[i] = i + 1; }
		Play.toModeMenu();
		// Up then fire chooses to continue the saved match.
		Play.press(Canvas.KEY_NUM2);
		Play.fire();
		Play.assertState(95);
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		Play.assertState(120);
		assertArrayEquals(saved, Play.view.playerScores);
		assertEquals(3, GameCanvas.seat3Character);
		// The saved item stock, 1, replaces the scrambled 7.
		assertEquals(1, GameCanvas.itemCounts[0]);
		GameCanvas.resumeChoice = 0;
		// Seat 2 falls again: its replacement is no seated character (the default order's next is 5).
		Play.next();
		Play.view.playerScores[1] = 50000;
		Play.seat3Wins();
		Play.assertState(85);
		// The new seat 2 must differ from both seated opponents.
		assertNotEquals(GameCanvas.seat3Character, GameCanvas.seat2Character);
		assertNotEquals(GameCanvas.seat4Character, GameCanvas.seat2Character);
		Play.press(Play.SOFT);
		Play.next();
		Play.quitRound();
	}
}
