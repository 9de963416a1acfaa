import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the table, the sound, the canvas and the game thread, and plays seat 1's
 * side of the round: it keeps Table.tiles and posts seat 1's events to the loop.
 */
public class GameMidlet extends MIDlet {
	
	public static GameMidlet instance;
	public static int dealerSeat;
	public static int roundCount;
	public static int winnerSeat;
	public static int soundMode;
	public static Sound sound;
	
	public Table table;
	public int[] scoreChanges = new int[4];
	
	// The winner was the dealer, who then deals again.
	public boolean dealerKeeps;
	
	public GameLoop loop;
	public GameCanvas canvas;
	
	// inputMode while seat 1 waits on the others: GameLoop acts on no key then.
	static final int WAITING = -1;
	
	// The discard that waits on seat 1's answer; null on seat 1's own turn.
	private Tile pendingDiscard;
	
	// Seat 1's kong options, each the tiles it declares.
	private Vector kongChoices = new Vector();
	
	// The winning tiles that the result screen shows.
	TileList resultTiles = new TileList();
	
	protected void startApp() {
		if (instance != null) { return; }
		instance = this;
		table = new Table();
		sound = new Sound();
		soundMode = 1;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		loop = new GameLoop(this, canvas);
		loop.start();
	}
	
	protected void pauseApp() { }
	
	protected void destroyApp(boolean unconditional) { }
	
	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
	
	// Starts the round's screen with seat 1's dealt tiles.
	public void showHand(TileList tiles) {
		table = new Table();
		for (int i = 0; i < tiles.size(); i++) { table.tiles.addElement(tiles.elementAt(i)); }
		HandScorer.sort(table.tiles);
		GameLoop.winTypeCode = 0;
		pendingDiscard = null;
		canvas.selectedTile = null;
		canvas.hideActionMenu();
		canvas.inputMode = WAITING;
		canvas.opponentTurn = true;
		canvas.roundActive = true;
		canvas.state = 1;
		canvas.setupMode = false;
	}
	
	public void showDraw(int seat, Tile tile) {
		if (seat == 1) { table.tiles.addElement(tile); }
	}
	
	// Seat 1 must act: a win or kong opens the action menu, else it chooses a discard.
	public void beginPlayerTurn() {
		pendingDiscard = null;
		kongChoices.removeAllElements();
		Vector tiles = table.tiles;
		for (int i = 0; i < tiles.size(); i++) {
			TileList alike = alike(((Tile) tiles.elementAt(i)).kind());
			if (alike.size() == 4 && alike.elementAt(0) == tiles.elementAt(i)) { kongChoices.addElement(alike); }
			Vector melds = Table.melds[0];
			for (int m = 0; m < melds.size(); m++) {
				TileList meld = (TileList) melds.elementAt(m);
				if (meld.size() == 3 && ((Tile) meld.elementAt(1)).kind() == ((Tile) meld.elementAt(0)).kind() && ((Tile) meld.elementAt(0)).kind() == ((Tile) tiles.elementAt(i)).kind()) {
					TileList extended = new TileList();
					extended.addElement(tiles.elementAt(i));
					kongChoices.addElement(extended);
				}
			}
		}
		boolean win = table.checkWin(null);
		if (win || kongChoices.size() > 0) {
			openActions(win, kongChoices.size() > 0, false, false);
		} else {
			chooseDiscard();
		}
	}
	
	// The dealt hand already wins: the action menu offers the win.
	public void promptWin(int seat) {
		openActions(true, false, false, false);
	}
	
	/**
	 * The tile joins the seat's discards. For another seat's tile, seat 1's claims open the action
	 * menu and true is returned: the round then waits on seat 1.
	 */
	public boolean showDiscard(int seat, Tile tile, boolean claimed) {
		table.discards[seat - 1].addElement(tile);
		if (seat == 1) { return false; }
		int count = alike(tile.kind()).size();
		kongChoices.removeAllElements();
		if (count == 3) { kongChoices.addElement(alike(tile.kind())); }
		Tile[][] chows = new Tile[3][];
		int choices = 0;
		int kind = tile.kind();
		if (seat == 2 && !claimed && kind < 27) {
			int[][] runs = { { -2, -1 }, { -1, 1 }, { 1, 2 } };
			for (int r = 0; r < 3; r++) {
				Tile a = PlayerSeat.find(table.tiles, kind + runs[r][0], kind);
				Tile b = PlayerSeat.find(table.tiles, kind + runs[r][1], kind);
				if (a != null && b != null) {
					chows[r] = new Tile[] { tile, a, b };
					canvas.defaultChoice = r;
					choices++;
				}
			}
		}
		boolean win = table.checkWin(tile);
		if (!win && count < 2 && choices == 0) { return false; }
		pendingDiscard = tile;
		canvas.chowOptions = chows;
		canvas.choiceCount = choices;
		openActions(win, count == 3, count >= 2, choices > 0);
		return true;
	}
	
	private void openActions(boolean win, boolean kong, boolean pong, boolean chow) {
		canvas.actionAvailable[0] = win;
		canvas.actionAvailable[1] = kong;
		canvas.actionAvailable[2] = pong;
		canvas.actionAvailable[3] = chow;
		canvas.kongOptions = new Vector();
		for (int i = 0; i < kongChoices.size(); i++) { canvas.kongOptions.addElement(kongChoices.elementAt(i)); }
		GameCanvas.actionHint = "";
		String[] names = { "2\u80e1 ", "8\u6760 ", "6\u78b0 ", "4\u5403 " };
		for (int i = 0; i < 4; i++) {
			if (canvas.actionAvailable[i]) { GameCanvas.actionHint += names[i]; }
		}
		GameCanvas.actionHint += "5\u8fc7";
		canvas.actionsVisible = true;
		canvas.inputMode = 1;
	}
	
	// Seat 1 chooses a discard, starting at its last tile.
	private void chooseDiscard() {
		canvas.inputMode = 0;
		if (canvas.selectedTile != null) { canvas.selectedTile.selected = false; }
		canvas.selectedTile = (Tile) table.tiles.lastElement();
		canvas.selectedTile.selected = true;
	}
	
	public void declareWin() {
		TileList tiles = PlayerSeat.copy(table.tiles);
		if (pendingDiscard != null) { tiles.addElement(pendingDiscard); }
		canvas.inputMode = WAITING;
		loop.postEvent(816, new Object[] { new Integer(1), tiles });
	}
	
	public void declarePong() {
		TileList tiles = alike(pendingDiscard.kind());
		tiles.setSize(2);
		canvas.inputMode = WAITING;
		loop.postEvent(818, new Object[] { new Integer(1), tiles });
	}
	
	// Option n, 1-based: a discard kong, a concealed kong of four or a pung extended by one tile.
	public void declareKong(int n) {
		TileList tiles = (TileList) kongChoices.elementAt(n - 1);
		int kind = pendingDiscard != null ? 1 : tiles.size() == 4 ? 2 : 3;
		canvas.inputMode = WAITING;
		loop.postEvent(820, new Object[] { new Integer(1), new Integer(kind), tiles });
	}
	
	public void declareChow(Tile[] tiles) {
		TileList list = new TileList();
		list.addElement(tiles[1]);
		list.addElement(tiles[2]);
		tiles[1].selected = false;
		tiles[2].selected = false;
		canvas.inputMode = WAITING;
		loop.postEvent(822, new Object[] { new Integer(1), list });
	}
	
	public void pass() {
		if (pendingDiscard != null) {
			pendingDiscard = null;
			canvas.inputMode = WAITING;
			loop.postEvent(508, null);
		} else {
			chooseDiscard();
		}
	}
	
	public void discard(Tile tile) {
		table.tiles.removeElement(tile);
		tile.selected = false;
		canvas.opponentTurn = true;
		canvas.inputMode = WAITING;
		loop.postEvent(828, new Object[] { new Integer(1), tile });
	}
	
	public void showPong(int seat, Tile tile, TileList tiles) {
		showMeld(seat, tile, tiles);
	}
	
	public void showKong(int seat, Tile tile, TileList tiles) {
		showMeld(seat, tile, tiles);
	}
	
	public void showChow(int seat, Tile tile, TileList tiles) {
		showMeld(seat, tile, tiles);
	}
	
	public void showConcealedKong(int seat, TileList tiles) {
		showMeld(seat, null, tiles);
	}
	
	// The tile joins the seat's pung of its kind.
	public void showExtendedKong(int seat, TileList tiles) {
		Tile tile = (Tile) tiles.elementAt(0);
		Vector melds = Table.melds[seat - 1];
		for (int m = 0; m < melds.size(); m++) {
			TileList meld = (TileList) melds.elementAt(m);
			if (meld.size() == 3 && ((Tile) meld.elementAt(0)).kind() == tile.kind()) { meld.addElement(tile); }
		}
		table.tiles.removeElement(tile);
	}
	
	// The claimed tile leaves the discards and the meld is laid down; seat 1's tiles leave its hand.
	private void showMeld(int seat, Tile tile, TileList tiles) {
		TileList meld = PlayerSeat.copy(tiles);
		if (tile != null) {
			meld.addElement(tile);
			for (int i = 0; i < 4; i++) { table.discards[i].removeElement(tile); }
		}
		HandScorer.sort(meld);
		Table.melds[seat - 1].addElement(meld);
		if (seat == 1) {
			for (int i = 0; i < tiles.size(); i++) { table.tiles.removeElement(tiles.elementAt(i)); }
		}
	}
	
	// [0] the winner's change, [1..3] each other seat's.
	public int[] computeScoreChanges(int score) {
		int[] changes = new int[4];
		changes[0] = 3 * score * 10000;
		for (int i = 1; i < 4; i++) { changes[i] = -score * 10000; }
		return changes;
	}
	
	// Winner 0 is a drawn round. For an opponent's win, element 0 of tiles is scoreHand's Hashtable.
	public void showResult(int winner, boolean selfDrawn, TileList tiles) {
		winnerSeat = winner;
		canvas.roundWon = winner != 0;
		canvas.hideActionMenu();
		resultTiles = PlayerSeat.copy(tiles);
		if (winner == 1) {
			scoreChanges = computeScoreChanges(HandScorer.score(tiles, Table.melds[0], selfDrawn));
		} else if (winner != 0) {
			resultTiles.removeElementAt(0);
		}
		GameCanvas.winnerScoreDelta = scoreChanges[0];
		GameCanvas.loserScoreDelta = scoreChanges[1];
		GameCanvas.bonusScore = winner == 1 ? scoreChanges[0] : scoreChanges[1];
		GameCanvas.itemBonusScore = scoreChanges[0];
		dealerKeeps = winner == dealerSeat;
		table.handRevealed = true;
		canvas.state = 2;
	}
	
	// Seat 1's tiles of that kind.
	private TileList alike(int kind) {
		TileList list = new TileList();
		for (int i = 0; i < table.tiles.size(); i++) {
			if (((Tile) table.tiles.elementAt(i)).kind() == kind) { list.addElement(table.tiles.elementAt(i)); }
		}
		return list;
	}
}
