import java.util.Vector;

/** What the screen shows of the round. */
public class Table {
	// seat 1's concealed tiles in screen order
	public Vector tiles = new TileList();
	// melds per seat, index seat - 1, each element a TileList
	public static Vector[] melds;
	// discarded tiles per seat, index seat - 1
	public Vector[] discards;
	public boolean canWin, handRevealed;

	public Table() {
		melds = new Vector[4];
		discards = new Vector[4];
		for (int i = 0; i < 4; i++) {
			melds[i] = new Vector();
			discards[i] = new Vector();
		}
	}

	public boolean checkWin(Tile extra) {
		return HandScorer.isWin(tiles, extra);
	}

	// turn order counts down: 1 -> 4, s -> s - 1
	public static int nextDealer(int seat) {
		return seat == 1 ? 4 : seat - 1;
	}
}
