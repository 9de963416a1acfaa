/*
 * Drives whole rounds through the real game loop with the Play helper: each test deals rigged
 * hands by tile kind, presses keys as the player would, waits for the loop to reach a state and
 * then checks the table, melds, scores or result. Every test starts with Play.toRound, so the game
 * state is read only after that reset. Tables of kinds such as DEALS_FOUR are fed to Play.deal,
 * one row per seat.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Rounds through the real GameLoop; each deal is rigged by tile kind, and each test ends on a result. */
public class RoundTest {
	
	static final int E = Play.E;
	static final int[] PLAIN = Play.PLAIN, DEALS_EAST = Play.DEALS_EAST;
	// Discards its one suited tile without neighbours, kind 4.
	static final int[] DEALS_FOUR = { E, E, E, 28, 28, 28, 29, 29, 29, 30, 30, 30, 4, 17 };
	
	/**
	 * Joins the kinds of a Vector of tiles, each followed by a space, so a meld of kinds 3, 4 and
	 * 5 reads "3 4 5 ".
	 */
	static String kinds(Object tiles) {
		String text = "";
		for (int i = 0; i < ((Vector) tiles).size(); i++) { text += ((Tile) ((Vector) tiles).elementAt(i)).kind() + " "; }
		return text;
	}
	
	@Test
	public void roundPlaysToItsResult() {
		Play.toRound();
		Play.press(Play.SOFT);
		Play.assertState(1);
		// The dealer starts with the extra fourteenth tile, so seat 1 holds 14 when it deals and
		// 13 otherwise.
		assertEquals(GameMidlet.dealerSeat == 1 ? 14 : 13, Play.game.table.tiles.size());
		Play.press(Canvas.KEY_POUND);
		assertEquals(4, Play.view.state);
		Play.press(Canvas.KEY_POUND);
		Play.press(Canvas.KEY_STAR);
		assertEquals(50, Play.view.state);
		Play.press(Canvas.KEY_STAR);
		assertEquals(1, Play.view.state);
		Play.playToResult();
		assertEquals(GameMidlet.winnerSeat != 0, Play.view.roundWon);
		assertTrue(Play.game.table.handRevealed);
	}
	
	@Test
	public void chowClaimThroughTheChoiceScreen() {
		Play.toRound();
		// With 2, 3, 5 and 6 in hand, the 4 discarded by DEALS_FOUR makes three chows (2-3-4,
		// 3-4-5 and 4-5-6), which is why three choices are checked below.
		Play.deal(2, new int[][] { { 2, 3, 5, 6, 9, 12, 15, 18, 21, 24, 31, 32, 33 }, DEALS_FOUR, PLAIN, PLAIN });
		Play.waitFor(() -> Play.view.actionAvailable[3]);
		assertEquals(3, Play.view.choiceCount);
		Play.press(Canvas.KEY_NUM4);
		assertEquals(2, Play.view.inputMode);
		Play.press(Canvas.KEY_NUM6);
		Play.press(Canvas.KEY_NUM5);
		Play.waitFor(() -> Play.view.inputMode == 0);
		assertEquals("3 4 5 ", kinds(Table.melds[0].elementAt(0)));
		// The chow uses two of the 13 tiles, leaving 11.
		assertEquals(11, Play.game.table.tiles.size());
		Play.press(Canvas.KEY_NUM4);
		Tile chosen = Play.view.selectedTile;
		assertSame(Play.game.table.tiles.elementAt(9), chosen);
		Play.press(Canvas.KEY_NUM5);
		Play.waitFor(() -> Play.game.table.discards[0].contains(chosen));
		Play.playToResult();
	}
	
	@Test
	public void selfDrawnWin() {
		Play.toRound();
		Play.deal(1, new int[][] { { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4 }, null, null, null });
		Play.waitFor(() -> Play.view.actionAvailable[0]);
		Play.press(Canvas.KEY_NUM2);
		Play.assertState(2);
		// 1 + 1 self-drawn + 2 all pungs + 4 one suit
		assertEquals(1, GameMidlet.winnerSeat);
		// The pay is 8 points, 1 + 1 + 2 + 4, at 30000 each, which is 240000.
		assertEquals(8 * 30000, Play.game.scoreChanges[0]);
		assertEquals(8 * 30000, GameCanvas.bonusScore);
		assertTrue(Play.game.dealerKeeps);
	}
	
	@Test
	public void opponentWinIsScored() {
		Play.toRound();
		int[] before = Play.view.playerScores.clone();
		Play.deal(4, Play.SEAT3_WINS);
		Play.assertState(2);
		// 1 + 2 all pungs + 2 one suit with honours
		assertEquals(3, GameMidlet.winnerSeat);
		assertEquals(5 * 30000, Play.game.scoreChanges[0]);
		assertEquals(14, Play.game.resultTiles.size());
		Play.fire();
		Play.assertState(56);
		// The winner gets 5 × 30000 = 150000, while the loser at index 0 pays a third of it,
		// 50000.
		assertEquals(before[2] + 150000, Play.view.playerScores[2]);
		assertEquals(before[0] - 50000, Play.view.playerScores[0]);
	}
	
	@Test
	public void wallRunsOutInADrawnRound() throws Exception {
		Play.toRound();
		int[] before = Play.view.playerScores.clone();
		Play.deal(1, new int[][] { { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31 }, PLAIN, PLAIN, PLAIN });
		Play.waitFor(() -> Play.view.inputMode == 0);
		// The test reaches the private wall through reflection and cuts it to 8 tiles, so it runs
		// out in this round with no winner and no change to the scores.
		Field deck = GameLoop.class.getDeclaredField("deck");
		deck.setAccessible(true);
		((Vector) deck.get(Play.game.loop)).setSize(8);
		Play.press(Canvas.KEY_NUM5);
		Play.assertState(2);
		assertEquals(0, GameMidlet.winnerSeat);
		assertFalse(Play.view.roundWon);
		Play.fire();
		Play.assertState(56);
		assertArrayEquals(before, Play.view.playerScores);
	}
	
	// Win before pong before kong before chow, whatever the seats' order.
	@Test
	public void claimOrder() {
		Play.toRound();
		int[] plainEast = { 0, 3, 6, 9, 12, 15, 18, 21, 24, 30, 33 };
		Play.deal(4, new int[][] { { E, E, E, 4, 7, 10, 13, 16, 19, 22, 25, 30, 33 }, { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, E }, { E, E, 0, 3, 6, 9, 12, 15, 18, 21, 24, 30, 33 }, DEALS_EAST });
		// Seat 2 needs only the discarded East to win, so it takes the tile even though the player
		// claims a kong with it.
		Play.waitFor(() -> Play.view.actionAvailable[1]);
		Play.press(Canvas.KEY_NUM8);
		Play.assertState(2);
		assertEquals(2, GameMidlet.winnerSeat);
		
		Play.toRound();
		Play.deal(4, new int[][] { { E, E, 4, 7, 10, 13, 16, 19, 22, 25, 30, 31, 33 }, PLAIN, { E, E, E, 0, 3, 6, 9, 12, 15, 18, 21, 24, 30 }, DEALS_EAST });
		// The player pongs East while index 2 could kong it, and the pong goes first, so index 2
		// gets no meld.
		Play.waitFor(() -> Play.view.actionAvailable[2]);
		Play.press(Canvas.KEY_NUM6);
		Play.waitFor(() -> Table.melds[0].size() == 1);
		assertEquals(0, Table.melds[2].size());
		Play.playToResult();
		
		Play.toRound();
		Play.deal(3, new int[][] { { 4, 4, 4, 9, 12, 15, 18, 21, 24, E, 30, 31, 33 }, { 3, 5, 9, 12, 15, 18, 21, 24, 10, 13, 16, 19, 22 }, DEALS_FOUR, PLAIN });
		// The discarded 4 gives the player a kong and index 1 a chow; the kong wins, making a meld
		// of four tiles.
		Play.waitFor(() -> Play.view.actionAvailable[1]);
		Play.press(Canvas.KEY_NUM8);
		Play.waitFor(() -> Table.melds[0].size() == 1);
		assertEquals(4, ((Vector) Table.melds[0].elementAt(0)).size());
		assertEquals(0, Table.melds[1].size());
		Play.playToResult();
	}
}
