import java.util.Vector;

import static org.junit.Assert.*;
import org.junit.Test;

/** Tests the winning and point rules of HandScorer, and the dealer order. */
public class HandScorerTest {

	// tiles from kinds, id = kind * 4 + 1 + copy
	private static Vector hand(int[] kinds) {
		Vector v = new TileList();
		int[] copies = new int[34];
		for (int i = 0; i < kinds.length; i++) {
			int k = kinds[i];
			v.addElement(new Tile(k * 4 + 1 + copies[k]++));
		}
		return v;
	}

	private static Vector melds(int[] kinds) {
		Vector v = new Vector();
		for (int i = 0; i < kinds.length; i += 3) {
			v.addElement(hand(new int[] { kinds[i], kinds[i + 1], kinds[i + 2] }));
		}
		return v;
	}

	@Test
	public void winningHands() {
		// extra tile completes the dragon pung
		assertTrue(HandScorer.isWin(hand(new int[] { 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 27, 31 }), new Tile(31 * 4 + 2)));
		// two melds laid down: 7 concealed + extra
		assertTrue(HandScorer.isWin(hand(new int[] { 3, 4, 5, 5, 5, 5, 8 }), new Tile(8 * 4 + 2)));
		// seven pairs
		assertTrue(HandScorer.isWin(hand(new int[] { 0, 0, 2, 2, 4, 4, 9, 9, 20, 20, 27, 27, 33, 33 }), null));
		// one tile short
		assertFalse(HandScorer.isWin(hand(new int[] { 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 27, 31 }), null));
		// right size but no split
		assertFalse(HandScorer.isWin(hand(new int[] { 0, 1, 3, 9, 10, 11, 18, 19, 20, 27, 27, 27, 31, 31 }), null));
	}

	@Test
	public void points() {
		// base + self-drawn
		assertEquals(2, HandScorer.score(hand(new int[] { 0, 1, 2, 9, 10, 11, 18, 19, 20, 27, 27, 27, 30, 30 }), new Vector(), true));
		// concealed red pung + green pung laid down + all pungs
		assertEquals(5, HandScorer.score(hand(new int[] { 0, 0, 0, 10, 10, 10, 31, 31, 31, 20, 20 }), melds(new int[] { 32, 32, 32 }), false));
		// seven pairs
		assertEquals(3, HandScorer.score(hand(new int[] { 0, 0, 2, 2, 4, 4, 9, 9, 20, 20, 27, 27, 33, 33 }), new Vector(), false));
		// one suit with honours, chow laid down
		assertEquals(3, HandScorer.score(hand(new int[] { 0, 1, 2, 4, 5, 6, 8, 8, 8, 27, 27 }), melds(new int[] { 1, 2, 3 }), false));
		// one suit only
		assertEquals(5, HandScorer.score(hand(new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 17, 17 }), melds(new int[] { 9, 10, 11 }), false));
	}

	@Test
	public void sortsById() {
		Vector v = hand(new int[] { 33, 0, 9, 0, 5 });
		HandScorer.sort(v);
		int[] ids = { 1, 2, 21, 37, 133 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], ((Tile) v.elementAt(i)).id);
		}
	}

	@Test
	public void dealerCountsDown() {
		int[] order = { 4, 3, 2, 1 };
		int seat = 1;
		for (int i = 0; i < order.length; i++) {
			seat = Table.nextDealer(seat);
			assertEquals(order[i], seat);
		}
	}
}
