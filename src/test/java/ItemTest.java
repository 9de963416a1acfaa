import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Items, the shop, the activation and the charges, through the real loop. */
public class ItemTest {
	
	static boolean holds(Vector tiles, int id) {
		for (int i = 0; i < tiles.size(); i++) {
			if (((Tile) tiles.elementAt(i)).id == id) { return true; }
		}
		return false;
	}
	
	@Test
	public void itemOneDealsTheDragonHand() {
		Play.toRound();
		Play.fire();
		assertEquals(55, Play.view.state);
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		assertTrue(GameCanvas.loadingPaused);
		assertEquals(0, GameCanvas.itemCounts[1]);
		Play.waitFor(() -> Play.view.state == 1 && !Play.view.setupMode);
		assertEquals(1, GameMidlet.dealerSeat);
		assertEquals(14, Play.game.table.tiles.size());
		for (int id = 125; id < 136; id++) { assertEquals(id % 4 != 0, holds(Play.game.table.tiles, id)); }
		Play.playToResult();
	}
	
	// Item 4 on the second opponent (seat 3) keeps it from winning on seat 1's discard.
	@Test
	public void itemFourKeepsAnOpponentFromClaiming() {
		Play.toRound();
		Play.deal(1, new int[][] { { 0, 3, 6, 9, 12, 15, 18, 21, 24, 1, 4, 7, 10, Play.E }, Play.PLAIN, Play.SEAT3_WINS[2], Play.PLAIN });
		Play.waitFor(() -> Play.view.inputMode == 0);
		Tile east = Play.view.selectedTile;
		Play.press(Play.ITEM);
		assertEquals(51, Play.view.state);
		Play.fire();
		assertEquals(52, Play.view.state);
		Play.press(Canvas.KEY_NUM6);
		Play.fire();
		assertEquals(1, Play.view.state);
		assertEquals(0, GameCanvas.itemCounts[4]);
		Play.press(Canvas.KEY_NUM5);
		Play.waitFor(() -> Play.game.table.discards[3].size() > 0 || Play.view.state == 2);
		assertNotEquals(3, Play.view.state == 2 ? GameMidlet.winnerSeat : 0);
		assertTrue(Play.game.table.discards[0].contains(east));
		Play.playToResult();
	}
	
	// Unpaid the score purchase fails; paid, an item purchase adds to the stock.
	@Test
	public void shopPurchases() {
		Play.toRound();
		Play.deal(1, new int[4][]);
		int score = Play.view.playerScores[0];
		Settings paid = Billing.instance;
		Billing.instance = new Billing();
		Play.press(Play.SOFT);
		assertEquals(61, Play.view.state);
		Play.fire();
		assertEquals(2, GameCanvas.coinPurchaseState);
		assertEquals(score, Play.view.playerScores[0]);
		Play.press(Play.SOFT);
		Billing.instance = paid;
		Play.press(Canvas.KEY_NUM8);
		Play.fire();
		assertEquals(63, Play.view.state);
		for (int i = 0; i < 3; i++) { Play.press(Canvas.KEY_NUM8); }
		int stock = GameCanvas.itemCounts[3];
		Play.fire();
		assertEquals(64, Play.view.state);
		assertEquals(1, GameCanvas.itemPurchaseState);
		assertEquals(stock + 2, GameCanvas.itemCounts[3]);
		Play.fire();
		Play.press(Play.SOFT);
		Play.press(Play.SOFT);
		assertEquals(1, Play.view.state);
		Play.playToResult();
	}
	
	@Test
	public void paidActivationIsSaved() {
		Play.toRound();
		assertEquals(1, Play.view.activationCount);
		assertEquals(1, GameCanvas.readRecord(1)[0]);
		// A restart's canvas reads it, so the main menu skips the activation.
		assertEquals(1, new GameCanvas().activationCount);
		Play.press(Play.SOFT);
		Play.playToResult();
	}
	
	// With a charge owed the message cannot go: the charge prompt after a round and the continue
	// offer at game over each fail, and the soft key returns to the main menu.
	@Test
	public void chargesAreRefused() {
		Play.toRound();
		Play.view.playerScores[0] = 50000;
		Play.seat3Wins();
		assertTrue(GameCanvas.gameOver);
		Play.press(Play.SOFT);
		assertEquals(57, Play.view.state);
		ChargeRecord.count = -1;
		Play.fire();
		assertEquals(2, GameCanvas.continuePurchaseState);
		Play.press(Play.SOFT);
		Play.press(Play.SOFT);
		assertEquals(70, Play.view.state);
		Play.toRound();
		Play.deal(4, Play.SEAT3_WINS);
		Play.assertState(2);
		Play.fire();
		Play.fire();
		assertTrue(GameCanvas.purchasePromptShown);
		Play.fire();
		assertEquals(2, Play.view.purchaseState);
		assertEquals(-1, ChargeRecord.count);
		Play.press(Play.SOFT);
		assertEquals(70, Play.view.state);
	}
}
