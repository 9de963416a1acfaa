/*
 * Decides whether a set of tiles makes a winning hand and adds up the points of a won hand. Each
 * method first reduces tiles to a count per kind (34 kinds, kind = (id - 1) / 4). standard tries
 * every kind as the pair and lets sets split the rest into pungs and chows, restoring the counts
 * after each trial so callers can reuse the array. score combines the concealed counts with the
 * laid-down melds. Sorting by id keeps tiles of one kind next to each other.
 */
import java.util.Vector;

/** Checks and scores winning mahjong hands. */
public class HandScorer {

	// ascending by id, insertion sort
	public static void sort(Vector tiles) {
		for (int i = 1; i < tiles.size(); i++) {
			Tile t = (Tile) tiles.elementAt(i);
			int j = i - 1;
			// Larger ids shift one place right until t's slot is found; equal ids stay in order.
			while (j >= 0 && ((Tile) tiles.elementAt(j)).id > t.id) {
				tiles.setElementAt(tiles.elementAt(j), j + 1);
				j--;
			}
			tiles.setElementAt(t, j + 1);
		}
	}

	public static boolean isWin(Vector tiles, Tile extra) {
		int[] c = counts(tiles, extra);
		int n = tiles.size() + (extra == null ? 0 : 1);
		// A pair plus sets needs 3m + 2 tiles, and each laid-down meld removes three: 13 + extra =
		// 14 passes, 13 alone leaves 1 and fails.
		if (n % 3 != 2) {
			return false;
		}
		// Seven pairs needs all 14 tiles concealed.
		return standard(c, false) || (n == 14 && sevenPairs(c));
	}

	public static int score(Vector tiles, Vector melds, boolean selfDrawn) {
		int[] c = counts(tiles, null);
		int pts = 1;
		if (selfDrawn) {
			pts++;
		}
		boolean std = standard(c, false);
		// Only a hand that splits at all is retried with pungs alone.
		boolean pungs = std && standard(c, true);
		int[] all = new int[34];
		System.arraycopy(c, 0, all, 0, 34);
		for (int i = 0; i < melds.size(); i++) {
			Vector m = (Vector) melds.elementAt(i);
			int k = ((Tile) m.elementAt(0)).kind();
			// A pung or kong has equal first kinds; a chow's differ.
			boolean same = ((Tile) m.elementAt(1)).kind() == k;
			if (!same) {
				pungs = false;
			} else if (k >= 31) {
				pts++; // dragon pung or kong laid down
			}
			for (int j = 0; j < m.size(); j++) {
				all[((Tile) m.elementAt(j)).kind()]++;
			}
		}
		for (int k = 31; k <= 33; k++) {
			if (c[k] >= 3) {
				pts++; // concealed dragon pung
			}
		}
		if (pungs) {
			pts += 2;
		}
		// Size 14 means no melds; a hand that also splits normally gets no seven-pairs bonus.
		if (!std && tiles.size() == 14 && sevenPairs(c)) {
			pts += 2;
		}
		// suits used and honours held
		int suits = 0;
		boolean honours = false;
		for (int k = 0; k < 34; k++) {
			if (all[k] > 0) {
				if (k < 27) {
					// One bit per suit (k / 9 is 0, 1 or 2), so 1, 2 or 4 means exactly one suit.
					suits |= 1 << (k / 9);
				} else {
					honours = true;
				}
			}
		}
		if (suits == 1 || suits == 2 || suits == 4) {
			pts += honours ? 2 : 4;
		}
		return pts;
	}

	private static int[] counts(Vector tiles, Tile extra) {
		int[] c = new int[34];
		for (int i = 0; i < tiles.size(); i++) {
			c[((Tile) tiles.elementAt(i)).kind()]++;
		}
		if (extra != null) {
			c[extra.kind()]++;
		}
		return c;
	}

	// one pair plus sets; c is left as it was
	private static boolean standard(int[] c, boolean pungsOnly) {
		for (int k = 0; k < 34; k++) {
			if (c[k] >= 2) {
				c[k] -= 2;
				boolean ok = sets(c, pungsOnly);
				c[k] += 2;
				if (ok) {
					return true;
				}
			}
		}
		return false;
	}

	// recursive split into pungs and chows from the lowest kind
	private static boolean sets(int[] c, boolean pungsOnly) {
		int k = 0;
		// The lowest kind left must open a set, and only as a pung or as the low end of a chow.
		while (k < 34 && c[k] == 0) {
			k++;
		}
		if (k == 34) {
			return true;
		}
		if (c[k] >= 3) {
			c[k] -= 3;
			boolean ok = sets(c, pungsOnly);
			c[k] += 3;
			if (ok) {
				return true;
			}
		}
		// k % 9 <= 6 keeps k + 2 in the same suit: rank 8 (k % 9 == 7) cannot start a chow.
		if (!pungsOnly && k < 27 && k % 9 <= 6 && c[k + 1] > 0 && c[k + 2] > 0) {
			c[k]--;
			c[k + 1]--;
			c[k + 2]--;
			boolean ok = sets(c, pungsOnly);
			c[k]++;
			c[k + 1]++;
			c[k + 2]++;
			// The chow is the last choice for this kind, so its result is final.
			return ok;
		}
		return false;
	}

	// every kind count 0, 2 or 4
	private static boolean sevenPairs(int[] c) {
		for (int k = 0; k < 34; k++) {
			// Four of a kind passes as two pairs.
			if (c[k] % 2 != 0) {
				return false;
			}
		}
		return true;
	}
}
