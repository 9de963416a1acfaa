import java.util.Hashtable;
import java.util.Vector;

/**
 * One seat's model: its concealed hand, its claims and, for seats 2..4, the computer's play.
 * Melds are kept by Table.melds, which GameMidlet fills.
 */
public class PlayerSeat {
	
	public boolean dealtWin, dealtWinBonus, selfDrawWin;
	
	// The seat's concealed tiles, sorted.
	TileList hand;
	
	private GameLoop loop;
	private int seat;
	
	// Hand tiles of the last checkClaim/canChow answer.
	private TileList claim = new TileList();
	
	// The discard that the last checkClaim found winning.
	private Tile winTile;
	
	private boolean firstTurn = true;
	
	public PlayerSeat(GameLoop loop, int seat, TileList hand) {
		this.loop = loop;
		this.seat = seat;
		this.hand = hand;
	}
	
	public void addTile(Tile tile) {
		hand.addElement(tile);
		HandScorer.sort(hand);
	}
	
	public void recordDiscard(Tile tile) {
		hand.removeElement(tile);
	}
	
	// Posts one event: a win, a concealed kong, an extended kong or a discard.
	public void takeTurn() {
		boolean first = firstTurn;
		firstTurn = false;
		if (checkWin(null)) {
			selfDrawWin = true;
			dealtWinBonus = dealtWin && first;
			loop.postEvent(816, new Object[] { new Integer(seat), copy(hand) });
			return;
		}
		for (int i = 0; i + 3 < hand.size(); i++) {
			if (kindAt(i) == kindAt(i + 3)) {
				TileList kong = new TileList();
				for (int j = i; j < i + 4; j++) { kong.addElement(hand.elementAt(j)); }
				loop.postEvent(820, new Object[] { new Integer(seat), new Integer(2), kong });
				return;
			}
		}
		Vector melds = Table.melds[seat - 1];
		for (int i = 0; i < hand.size(); i++) {
			for (int m = 0; m < melds.size(); m++) {
				TileList meld = (TileList) melds.elementAt(m);
				if (meld.size() == 3 && ((Tile) meld.elementAt(0)).kind() == kindAt(i) && ((Tile) meld.elementAt(1)).kind() == kindAt(i)) {
					TileList kong = new TileList();
					kong.addElement(hand.elementAt(i));
					loop.postEvent(820, new Object[] { new Integer(seat), new Integer(3), kong });
					return;
				}
			}
		}
		Tile tile = chooseDiscard(hand);
		hand.removeElement(tile);
		loop.postEvent(828, new Object[] { new Integer(seat), tile });
	}
	
	/**
	 * The computer's discard: an isolated honour first, then the tile with fewest neighbours (tiles
	 * of its kind, or of its suit within two ranks).
	 */
	static Tile chooseDiscard(Vector tiles) {
		Tile best = null;
		int fewest = 99;
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = (Tile) tiles.elementAt(i);
			int near = 0;
			for (int j = 0; j < tiles.size(); j++) {
				int other = ((Tile) tiles.elementAt(j)).kind();
				if (j != i && (other == tile.kind() || (tile.kind() < 27 && other / 9 == tile.kind() / 9 && Math.abs(other - tile.kind()) <= 2))) {
					near++;
				}
			}
			if (near == 0 && tile.kind() >= 27) { return tile; }
			if (near < fewest) {
				fewest = near;
				best = tile;
			}
		}
		return best;
	}
	
	// 6 the tile wins, 1 three alike in hand (kong), 2 two alike (pong), else 0.
	public int checkClaim(Tile tile) {
		claim = new TileList();
		if (blocked()) { return 0; }
		if (checkWin(tile)) {
			winTile = tile;
			claim = copy(hand);
			return 6;
		}
		for (int i = 0; i < hand.size(); i++) {
			if (kindAt(i) == tile.kind()) { claim.addElement(hand.elementAt(i)); }
		}
		if (claim.size() >= 3) { return 1; }
		if (claim.size() == 2) { return 2; }
		claim = new TileList();
		return 0;
	}
	
	// Two hand tiles make a run with the tile: the lower, middle or upper end.
	public boolean canChow(Tile tile) {
		claim = new TileList();
		int kind = tile.kind();
		if (blocked() || kind >= 27) { return false; }
		int[][] runs = { { 1, 2 }, { -1, 1 }, { -2, -1 } };
		for (int r = 0; r < 3; r++) {
			Tile a = find(hand, kind + runs[r][0], kind);
			Tile b = find(hand, kind + runs[r][1], kind);
			if (a != null && b != null) {
				claim.addElement(a);
				claim.addElement(b);
				return true;
			}
		}
		return false;
	}
	
	// A tile of that kind in the suit of kind near, or null.
	static Tile find(Vector tiles, int kind, int near) {
		if (kind < 0 || kind / 9 != near / 9) { return null; }
		for (int i = 0; i < tiles.size(); i++) {
			if (((Tile) tiles.elementAt(i)).kind() == kind) { return (Tile) tiles.elementAt(i); }
		}
		return null;
	}
	
	// Item 4 keeps the chosen opponent (option 0..2 is seat 2..4) from claiming this round.
	private boolean blocked() {
		return GameCanvas.itemActive[4] && GameCanvas.itemOption == seat - 2;
	}
	
	public TileList claimTiles() {
		return claim;
	}
	
	public void claimPong(Tile tile, TileList tiles) {
		removeAll(tiles);
	}
	
	public void claimKong(Tile tile, TileList tiles) {
		removeAll(tiles);
	}
	
	public void claimChow(Tile tile, TileList tiles) {
		removeAll(tiles);
	}
	
	public void addConcealedKong(TileList tiles) {
		removeAll(tiles);
	}
	
	public void addExtendedKong(Tile tile) {
		hand.removeElement(tile);
	}
	
	public boolean checkWin(Tile extra) {
		return HandScorer.isWin(hand, extra);
	}
	
	// Element 0 holds the "score", then the winning tiles. fromSeat is the discarder, or this seat.
	public TileList scoreHand(int fromSeat) {
		TileList tiles = copy(hand);
		if (fromSeat != seat) { tiles.addElement(winTile); }
		Hashtable hashtable = new Hashtable();
		hashtable.put("score", new Integer(HandScorer.score(tiles, Table.melds[seat - 1], fromSeat == seat)));
		tiles.insertElementAt(hashtable, 0);
		return tiles;
	}
	
	public void dispose() {
		hand.removeAllElements();
		claim.removeAllElements();
	}
	
	private void removeAll(TileList tiles) {
		for (int i = 0; i < tiles.size(); i++) { hand.removeElement(tiles.elementAt(i)); }
	}
	
	private int kindAt(int i) {
		return ((Tile) hand.elementAt(i)).kind();
	}
	
	static TileList copy(Vector tiles) {
		TileList list = new TileList();
		for (int i = 0; i < tiles.size(); i++) { list.addElement(tiles.elementAt(i)); }
		return list;
	}
}
