/*
 * Runs a four-seat tile game on its own thread and drives the menu screens, advancing once per 100
 * ms tick. While view.setupMode is set and view.state is 44, run() steps view.loadStep through
 * allocating per-seat arrays, shuffling, dealing, creating PlayerSeat objects and starting the
 * dealer's turn. Otherwise it drains events queued by postEvent, recording claims in seatStatus
 * and seatMelds for resolveDiscard to settle in win, pong, kong, chow order. Seats are numbered 1
 * to 4, seat 1 being the local player, so per-seat arrays are indexed seat - 1. Each tick ends
 * with handleMenuState, which reads the view's key flags for the current screen state.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Started as a thread; run() loops until an exception escapes the loop, which is then printed and
 * ends the thread.
 */
public final class GameLoop extends Thread {
	
	private Settings settings; 
	
	// Winning hand type code.
	public static int winTypeCode;
	
	/**
	 * Owning MIDlet, which receives every table and result notification; release sets it to null.
	 */
	private GameMidlet game;
	
	// List of active players.
    public PlayerSeat[] players;
	
    // Seat whose turn it is.
    public static int turnSeat;
    
    // Seat named by the event being processed.
    public static int activeSeat;
    
    // Last discarded tile, which can be claimed.
    private Tile lastDiscard;
    
    /**
     * drawTile always takes index 0, so after shuffleDeck the front of this Vector is the next
     * tile drawn.
     */
    private TileList deck; // All drawable tiles
	/**
	 * drawTile refuses to draw once deck.size() is at or below this. It starts at 8 each round and
	 * each kong event adds 2, so after one kong the wall is exhausted with 10 tiles left.
	 */
	private int reserve; // Number of tiles left undrawn at the end.

	// seat owned hand objects
	public TileList[] hands;
	/**
	 * Flower tiles set aside while dealing, one list per seat; during play drawForTurn passes
	 * flowers to PlayerSeat.addTile instead.
	 */
	private TileList[] flowers;

	// Claim status per seat.
	public int[] seatStatus;

	/**
	 * Tiles each seat would use with its claim, filled alongside seatStatus and handed to
	 * claimPong, claimKong or claimChow, or to showResult for a win by seat 1.
	 */
	private TileList[] seatMelds;

	/**
	 * 1-based seat whose claim resolveDiscard chose, or 0 when none; reportScore reads it, so it
	 * must be set before that call.
	 */
	private static int claimSeat;
	
	/**
	 * Canvas whose public fields hold screen state, key flags and load progress; this thread both
	 * reads and writes them.
	 */
	private GameCanvas view;
	
	// Pending events, processed on this thread.
	private Vector eventQueue;
	
	/**
	 * Reset to four zeros each time dealHands runs.
	 */
	private int[] scores;
	
	/**
	 * Ticks per second; each loop pass sleeps 1000 / fps = 100 ms.
	 */
	private final static int fps = 10;
	
	/**
	 * Counts ticks spent in setup mode.
	 */
	private int idleTicks = 0;
	
	/**
	 * Seat whose claim voice plays; set by findChowSeat, findKongSeat and the pong search in
	 * resolveDiscard, and read by the sound switches.
	 */
	private static int claimSoundSeat;
	
	/**
	 * Set when no further opponent can be brought in; processSetupInput reads it to choose between
	 * a win and game over and clears it right after.
	 */
	private static boolean noOpponentLeft = false;
	
	/**
	 * Only stores collaborators and picks a dealer; per-round state (deck, hands, claim arrays,
	 * event queue) is allocated later by run() at loadStep 9, so none of it exists before loading
	 * reaches that step.
	 */
	public GameLoop(GameMidlet game, GameCanvas view) {
		this.game = game;
		// Math.abs(nextInt()) % 4 + 1 gives a seat from 1 to 4; loadStep 9 replaces it with 1
		// whenever one of the first four items is active.
		GameMidlet.dealerSeat = Math.abs(new Random().nextInt()) % 4 + 1;
		this.view = view;
	}
	
	// construct the initial 136-tile deck and shuffle it.
	private void shuffleDeck() {
		// Appends fresh tiles with ids 1 to 136, so deck must be the empty list created at
		// loadStep 9; the method then rebuilds deck in shuffled order.
		for (int i=0; i<136; i++) {
			Tile tile = new Tile(i + 1);
			deck.addElement(tile);
		}
		Random random = new Random();
		// The shuffle permutes indexes, not tiles: after it, intDeck[i] names which tile of the
		// ordered list ends up at position i.
		int[] intDeck = new int[136];
		for (int i=0; i<136; i++) {
			intDeck[i] = i;
		}
		// Runs 135 passes. Pass i swaps slot 135 - i with a random slot j taken from 0..135 - i.
		// The tiles are then copied in the order of intDeck.
		for (int i=0; i<135; i++) {
			// Worked bounds: on pass 0, j ranges over 0..135 and trades with slot 135; on pass
			// 134, j is 0 or 1 and trades with slot 1; slot 0 keeps whatever is left.
			int j = Math.abs(random.nextInt()) % (136 - i);
			int swap = intDeck[(136 - i) - 1];
			intDeck[(136 - i) - 1] = intDeck[j];
			intDeck[j] = swap;
		}
		TileList shuffled = new TileList();
		for (int i=0; i<136; i++) {
			shuffled.addElement(deck.elementAt(intDeck[i]));
		}
		// The shuffled list holds the same Tile objects as the ordered one; only their order
		// differs.
		deck = shuffled; // newly shuffled deck.
	}
	
	/**
	 * Sleeps the calling thread for ticks and claim delays; an interrupt only cuts the wait short.
	 * Being static, it touches no instance state.
	 */
	protected static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			// Intentionally ignored; short waits are best-effort pacing helpers.
		}
	}
	
	public final void run() {
		try {
		while (true) {
		// setupMode false means a round is in play: queued events are handled, then the tick tail
		// runs and continue skips the loading stages below.
		if (!view.setupMode) { 
			// process queued game events
			while (eventQueue.size() > 0) {
				// Every queued event is handled in this same tick. The head is read here but
				// removed only after handling, so events posted meanwhile join the tail behind it.
				Hashtable event = (Hashtable) eventQueue.firstElement();
				int code = ((Integer) event.get("code")).intValue();
				Object[] data = (Object[]) event.get("data");
				// When present, data[0] must be an Integer seat number from 1 to 4, since
				// activeSeat - 1 indexes the per-seat arrays; events without data keep the
				// previous activeSeat.
				if (data != null) { 
					activeSeat = ((Integer) data[0]).intValue();
				}
				switch (code) {
					// 508 carries no claim of its own; it only asks resolveDiscard to settle the
					// claims already recorded.
					case 508:
						resolveDiscard();
						break;
					// 816 declares a win (status 6) with the winning tiles in data[1]. When the
					// winner is also turnSeat it is a win on its own turn, so discard resolution
					// is skipped and reportScore runs at once; the break inside the if leaves the
					// switch.
					case 816:
						seatStatus[activeSeat - 1] = 6;
						seatMelds[activeSeat - 1] = ((TileList) data[1]);
						if (turnSeat == activeSeat) {
							claimSeat = activeSeat;
							reportScore();
							break;
						}
						resolveDiscard();
						break;
					// 818 records a pong (status 2) with its tiles, then resolveDiscard ranks it
					// against any other recorded claims.
					case 818:
						seatStatus[activeSeat - 1] = 2;
						seatMelds[activeSeat - 1] = ((TileList) data[1]);
						resolveDiscard();
						break;
					// Kong declaration. data[1] is the kind and data[2] the tiles.
					case 820: {
						int kongKind = ((Integer) data[1]).intValue();
						TileList tileList = (TileList) data[2];
						// Every kong holds back two more tiles at the end of the wall, whatever
						// its kind.
						reserve += 2;   
						// Kind 1 claims the last discard (status 1) and is settled by
						// resolveDiscard like the other claims.
						if (kongKind == 1) {
							seatStatus[activeSeat - 1] = 1;
							seatMelds[activeSeat - 1] = tileList;
							resolveDiscard();
							break;
						}
						// Kind 2 is shown and stored as a concealed kong; any kind other than 1 or
						// 2 is treated as extended, and only the first tile of data[2] is passed
						// to the seat.
						if (kongKind == 2) {  
							game.showConcealedKong(activeSeat, tileList);
							players[activeSeat - 1].addConcealedKong(tileList);
						} else {   
							game.showExtendedKong(activeSeat, tileList);
							players[activeSeat - 1].addExtendedKong((Tile) tileList.elementAt(0));
						}
						// drawForTurn draws for turnSeat, not activeSeat, so this replacement draw
						// relies on the declaring seat holding the turn.
						drawForTurn();
						break;
					}
					// Status 3 is the chow status looked up by findChowSeat().
					case 822:
						seatStatus[activeSeat - 1] = 3;
						seatMelds[activeSeat - 1] = ((TileList) data[1]);
						resolveDiscard();
						break;
					// 828 announces a discard by activeSeat with the tile in data[1]; each
					// opponent other than the discarder is asked for a claim and its claim tiles.
					case 828: {
						lastDiscard = (Tile) data[1];
						boolean claimed = false;
						// i is a 0-based index, so i + 1 is the seat; starting at 1 leaves seat 1,
						// the local player, out of this check.
						for (int i=1; i<4; i++) { 
							if ((i + 1) != activeSeat) { 
								seatStatus[i] = players[i].checkClaim(lastDiscard);
								seatMelds[i] = players[i].claimTiles();						
								if (seatStatus[i] != 0) { claimed = true; }
							}
						}
						// Chow is checked only when no seat claimed anything, and only for the
						// seat that plays next, previousSeat(activeSeat), unless that is seat 1.
						// Example: seat 3 discards, so seat 2 may chow.
						if (!claimed) {
							int seat = previousSeat(activeSeat);
							if (seat != 1) {
								seatStatus[seat - 1] = players[seat - 1].canChow(lastDiscard) ? 3 : 0;
								seatMelds[seat - 1] = players[seat - 1].claimTiles();
							}
						}
						// Only seat 1's discards are recorded, on players[0].
						if (activeSeat == 1) { players[0].recordDiscard(lastDiscard); }
						// showDiscard's result sets the pace: false means wait 1200 - 200 *
						// speedLevel ms (800 ms at level 2) and resolve now; true means nothing
						// resolves here and resolveDiscard runs only when a later event reaches
						// it.
						if (!game.showDiscard(activeSeat, lastDiscard, claimed)) {
							pause(1200 - 200 * view.speedLevel);
							resolveDiscard();
						}
						break;
					}
					default:
						break;
				}
				// Removing the event only now keeps firstElement pointing at the event being
				// handled.
				eventQueue.removeElementAt(0); 
				// eventPending stays true while events are being worked through and drops to false
				// only once the queue is empty.
				GameCanvas.eventPending = true; 
			}		
			GameCanvas.eventPending = false;
			// Tick tail: sleep 100 ms, handle the current screen's input, then repaint and wait
			// for the paint to finish before the next pass.
			pause(1000 / fps);
			handleMenuState();
			view.repaint();
			view.serviceRepaints();
			continue;
		}
		// Setup mode from here: the loading stages run only while view.state is 44.
		idleTicks++;
		// When idleTicks passes 99999 it wraps to 0, and that one tick skips the loading stages.
		if (idleTicks > 99999) { idleTicks = 0; } 
		else if (view.state == 44) {
			// loadStep 0 waits on the start screen (state 120), whose handler restarts loading at
			// step 1.
			if (view.loadStep == 0) { 
				view.state = 120; 
			} else if (view.loadStep == 1) {
				view.loadStep = 2;
			} else if (view.loadStep == 2) { 
				view.loadStep = 3;
			} else if (view.loadStep == 3) { 
				view.state = 54; 
			} else if (view.loadStep != 4) {
				if (view.loadStep == 5) {
					if (GameMidlet.soundMode == 1) { GameMidlet.sound.playIntro(); }
				} else if (view.loadStep == 8) {
					if (GameMidlet.soundMode == 1) { GameMidlet.sound.playStart(); }	
				} else if (view.loadStep == 9) {
					// Step 9 makes every per-round structure fresh: the seat array with null
					// entries, an empty deck, a reserve of 8, hand, flower and claim arrays and
					// the event queue. shuffleDeck and dealHands at the next two steps depend on
					// this.
					players = new PlayerSeat[4];
					turnSeat = 1;
					deck = new TileList();
					reserve = 8;
					hands = new TileList[4];
					flowers = new TileList[4];
					seatStatus = new int[4];
					seatMelds = new TileList[4];
					eventQueue = new Vector();
					// Any of the first four items being active moves the deal to seat 1, so the
					// special hand built in dealHands lands in the local player's hand.
					for (int i=0; i<4; i++) {
						if (GameCanvas.itemActive[i]) { 
							GameMidlet.dealerSeat = 1;
						}
					}
				} else if (view.loadStep == 10) { shuffleDeck(); } 
				else if (view.loadStep == 11) { dealHands(); }
			}
			// Past step 13 the round starts: the step returns to 0, hand and meld scroll windows
			// reset to 0..13, claim prompts clear, and the dealer takes the first turn.
			if (view.loadStep > 13) {
				view.loadStep = 0;
				GameCanvas.handScrollStart = 0;
				GameCanvas.handScrollEnd = 13;
				GameCanvas.meldScrollStart = 0;
				GameCanvas.meldScrollEnd = 13;
				GameCanvas.chowPrompt = false;
				GameCanvas.pongPrompt = false;
				GameCanvas.kongPrompt = false;
				GameCanvas.winPrompt = false;
				view.cursorIndex = 0;
				GameCanvas.cursorOffset = 0;
				turnSeat = GameMidlet.dealerSeat;
				for (int i=0; i<4; i++) {
					// Seats are created here from the dealt hands; until now every players entry
					// is null.
					players[i] = new PlayerSeat(this, i+1, hands[i]);
				}
				game.showHand(hands[0]); // hand tiles for the local player.
				// The dealer starts with 14 tiles and may already hold a win. For seat 1 the table
				// checks and the UI offers the win; for an opponent dealer the result is stored in
				// dealtWin, which reportScore later reads.
				if (GameMidlet.dealerSeat == 1) {
					if (game.table.checkWin(null)) {
						GameCanvas.canDeclareWin = true;
						game.table.canWin = true;
						game.promptWin(0);
					} else { 
						game.table.canWin = false;
						GameCanvas.canDeclareWin = false;
					}
				} else if (players[GameMidlet.dealerSeat - 1].checkWin(null)) {
					players[GameMidlet.dealerSeat - 1].dealtWin = true;
				} else {
					players[GameMidlet.dealerSeat - 1].dealtWin = false;
				}
				// An opponent dealer's first move waits 500 ms; a dealer in seat 1 starts at once.
				if (turnSeat != 1) {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) { } 
				}
				passTurn();
				GameCanvas.roundStarted = true;
			}
			// The step advances after the stage work, so each step's work runs on the tick it is
			// first seen. loadingPaused, set when a pre-round item is used, holds the step still.
			if (view.loadStep > 3 && !GameCanvas.loadingPaused) { 
				view.loadStep++;
			}
		}
		// Same tick tail as the playing path.
		pause(1000 / fps);
		handleMenuState();
		view.repaint();
		view.serviceRepaints();
		}	
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Deals from the front of the shuffled deck in seat order 1 to 4: the dealer gets 14 tiles and
	 * the others 13, with flowers set aside in flowers. It also clears game.table.handRevealed.
	 */
	private void dealHands() {
		game.table.handRevealed = false;
		scores = new int[4];
		scores[0] = 0;
		scores[1] = 0;
		scores[2] = 0;
		scores[3] = 0;
		for (int i = 0; i < 4; i++) {
			hands[i] = new TileList();
			flowers[i] = new TileList();
			// Example: dealer seat 3 gives handSize 14 at i = 2 and 13 for the other three seats.
			int handSize = (i + 1) == GameMidlet.dealerSeat ? 14 : 13;
			// When one of the first four items is active, loadStep 9 has already made seat 1 the
			// dealer, so only i = 0 matches and the lowest-numbered active item wins. That hand is
			// taken first, from the full deck, so every id it asks for is still present.
			if ((i + 1) == GameMidlet.dealerSeat && GameCanvas.itemActive[0]) {
				GameMidlet.dealerSeat = 1;
				hands[i] = buildGoodHand();
			} else if ((i + 1) == GameMidlet.dealerSeat && GameCanvas.itemActive[1]) {
				GameMidlet.dealerSeat = 1;
				hands[i] = buildThreeDragonsHand();
			} else if ((i + 1) == GameMidlet.dealerSeat && GameCanvas.itemActive[2]) {
				GameMidlet.dealerSeat = 1;
				hands[i] = buildFourWindsHand();
			} else if ((i + 1) == GameMidlet.dealerSeat && GameCanvas.itemActive[3]) {
				GameMidlet.dealerSeat = 1;
				hands[i] = buildSevenPairsHand();
			} else {
				// Flowers go to flowers[i] and do not count toward handSize. A seat can therefore
				// take more than handSize tiles from the deck.
				for (int k = 0; k < handSize; ) {
					Tile tile = drawTile();
					if (tile.isFlower()) {
						flowers[i].addElement(tile);
					} else {
						hands[i].addElement(tile);
						// k counts only non-flower tiles, so the loop ends when the hand holds
						// exactly handSize tiles.
						k++;
					}
				}
			}
			// Opponent hands are sorted; seat 1's hand keeps its dealt order here.
			if (i != 0) { HandScorer.sort(hands[i]); } 
		}
	}
	
	/**
	 * Example: with reserve 8, nine tiles left yields one more tile and the next call returns
	 * null.
	 */
	private Tile drawTile() { // return next tile from the pool.
		if ((deck.size()) <= reserve) { return null; }
		Tile tile = (Tile) deck.elementAt(0);
		deck.removeElementAt(0);
		return tile;
	}

	// build special hand
	private TileList buildGoodHand() {
		// Chooses one of three fixed 14-id lists and moves the matching tiles out of deck into a
		// new list, in deck order rather than list order. dealHands calls it before any other seat
		// draws, so all 14 ids are found.
		int choice = Math.abs(new Random().nextInt()) % 3 + 1;
		int[] ids = new int[14];
		int[] ids1 = { 4, 8, 12, 1, 2, 11, 15, 20, 19, 24, 28, 32, 120, 100 };
		int[] ids2 = { 37, 41, 45, 49, 53, 57, 61, 65, 69, 38, 70, 64, 133, 75 };
		int[] ids3 = { 73, 74, 81, 85, 86, 93, 97, 98, 105, 76, 108, 88, 121, 12 };
		if (choice == 1) {
			ids = ids1;
		} else if (choice == 2) {
			ids = ids2;
		} else if (choice == 3) {
			ids = ids3;
		}
		// missingIds holds the ids still wanted, as Integers; the TileList serves only as a Vector
		// here.
		Vector missingIds = new TileList();
		for (int j = 0; j < ids.length; j++) {
			missingIds.addElement(new Integer(ids[j]));
		}
		TileList tileList = new TileList();
		// For each deck tile, the inner loop looks for its id among the ids still wanted. On a
		// match the tile moves to the result, its id is struck off, and j steps back because
		// removeElement shifted the next tile into slot j.
		for (int j = 0; j < deck.size(); j++) {
			Tile tile = (Tile) deck.elementAt(j);
			int k = 0;
			while (k < missingIds.size()) {
				if (tile.id != ((Integer) missingIds.elementAt(k)).intValue()) { 
					k++; 
				} else {
					tileList.addElement(tile);
					deck.removeElement(tile);
					missingIds.removeElementAt(k);
					j--; 
					break; 
				}
			} 
			// The scan stops once all 14 ids are found; if an id is not in the deck, the scan runs
			// to the end and the hand comes back short.
			if (missingIds.size() == 0 && tileList.size() == 14) { break; }
		} 
		return tileList; 
	}

	// build special hand
	private TileList buildThreeDragonsHand() {
		// Same extraction as buildGoodHand, over three other fixed lists that share their first
		// nine ids and differ in the last five.
		int choice = Math.abs(new Random().nextInt()) % 3 + 1;
		int[] ids = new int[14];
		int[] ids1 = { 125, 126, 127, 129, 130, 131, 133, 134, 135, 25, 29, 109, 110, 49 };
		int[] ids2 = { 125, 126, 127, 129, 130, 131, 133, 134, 135, 117, 119, 121, 122, 1 };
		int[] ids3 = { 125, 126, 127, 129, 130, 131, 133, 134, 135, 9, 13, 25, 61, 65 };
		if (choice == 1) {
			ids = ids1;
		} else if (choice == 2) {
			ids = ids2;
		} else if (choice == 3) {
			ids = ids3;
		}
		Vector missingIds = new TileList();
		for (int j = 0; j < ids.length; j++) {
			missingIds.addElement(new Integer(ids[j]));
		}
		TileList tileList = new TileList();
		// Same scan as in buildGoodHand: j-- re-reads the slot a removed tile vacated.
		for (int j = 0; j < deck.size(); j++) {
			Tile tile = (Tile) deck.elementAt(j);
			int k = 0;
			while (k < missingIds.size()) {
				if (tile.id != ((Integer) missingIds.elementAt(k)).intValue()) { 
					k++; 
				} else {
					tileList.addElement(tile);
					deck.removeElement(tile);
					missingIds.removeElementAt(k);
					j--; 
					break; 
				}
			} 
			if (missingIds.size() == 0 && tileList.size() == 14) { break; }
		} 
		return tileList; 
	}
	
	// build special hand
	private TileList buildFourWindsHand() {
		// Same extraction again; these three lists share their first twelve ids and differ only in
		// the last two.
		int choice = Math.abs(new Random().nextInt()) % 3 + 1;
		int[] ids = new int[14];
		int[] ids1 = { 109, 110, 111, 113, 114, 115, 117, 118, 119, 121, 122, 123, 29, 81 };
		int[] ids2 = { 109, 110, 111, 113, 114, 115, 117, 118, 119, 121, 122, 123, 9, 13 };
		int[] ids3 = { 109, 110, 111, 113, 114, 115, 117, 118, 119, 121, 122, 123, 125, 133 };
		if (choice == 1) { 
			ids = ids1;
		} else if (choice == 2) {
			ids = ids2;
		} else if (choice == 3) {
			ids = ids3;
		}
		Vector missingIds = new TileList();
		for (int j = 0; j < ids.length; j++) {
			missingIds.addElement(new Integer(ids[j]));
		}
		TileList tileList = new TileList();
		for (int j = 0; j < deck.size(); j++) {
			Tile tile = (Tile) deck.elementAt(j);
			int k = 0;
			while (k < missingIds.size()) {
				if (tile.id != ((Integer) missingIds.elementAt(k)).intValue()) { 
					k++; 
				} else { 
					tileList.addElement(tile);
					deck.removeElement(tile);
					missingIds.removeElementAt(k);
					j--; 
					break; 
				}
			} 
			if (missingIds.size() == 0 && tileList.size() == 14) { break; }
		} 
		return tileList; 
	}

	// build special hand
	private TileList buildSevenPairsHand() {
		// Same extraction over five fixed lists, which is why choice is taken modulo 5.
		int choice = Math.abs(new Random().nextInt()) % 5 + 1;
		int[] ids = new int[14];
		int[] ids1 = { 1, 2, 21, 22, 37, 38, 45, 46, 97, 98, 7, 18, 129, 133 };
		int[] ids2 = { 9, 10, 17, 18, 41, 42, 85, 86, 101, 102, 109, 113, 117, 133 };
		int[] ids3 = { 13, 14, 25, 26, 33, 34, 69, 70, 89, 90, 113, 117, 121, 125 };
		int[] ids4 = { 5, 6, 21, 22, 49, 50, 61, 62, 81, 82, 109, 117, 93, 30 };
		int[] ids5 = { 29, 30, 109, 110, 117, 118, 129, 130, 93, 94, 133, 134, 1, 21 };
		if (choice == 1) {
			ids = ids1;
		} else if (choice == 2) {
			ids = ids2;
		} else if (choice == 3) {
			ids = ids3;
		} else if (choice == 4) {
			ids = ids4;
		} else if (choice == 5) {
			ids = ids5; 
		}
		Vector missingIds = new TileList();
		for (int j = 0; j < ids.length; j++) {
			missingIds.addElement(new Integer(ids[j]));
		}
		TileList tileList = new TileList();
		for (int j = 0; j < deck.size(); j++) {
			Tile tile = (Tile) deck.elementAt(j);
			int k = 0;
			while (k < missingIds.size()) {
				if (tile.id != ((Integer) missingIds.elementAt(k)).intValue()) { 
					k++; 
				} else { 
					tileList.addElement(tile);
					deck.removeElement(tile);
					missingIds.removeElementAt(k);
					j--;
					break; 
				}
			} 
			if (missingIds.size() == 0 && tileList.size() == 14) { break; }
		} 
		return tileList; 
	}

	// passTurn - hand the turn to the current seat.
	private void passTurn() {
		// Starts turnSeat's move: an opponent seat acts through PlayerSeat.takeTurn, while for
		// seat 1 view.opponentTurn is cleared and game.beginPlayerTurn takes over.
		if (turnSeat != 1) {
			players[turnSeat - 1].takeTurn();
		} else {
			view.opponentTurn = false;
			game.beginPlayerTurn();
		}
	}
	
	/**
	 * Returns the first seat holding status 3 among the three seats after turnSeat in play order,
	 * or 0 when none; turnSeat itself is not checked. Example: turnSeat 2 checks seats 1, 4, then
	 * 3. The seat found is also kept for the chow voice.
	 */
	private int findChowSeat() {
		int seat = previousSeat(turnSeat);
		for (int j = 0; j < 3; j++) {
			if (seatStatus[seat - 1] == 3) {
				claimSoundSeat = seat;
				System.out.println("TackID="+claimSoundSeat);
				return seat;
			}
			seat = previousSeat(seat);
		}
		return 0;
	}
	
	// reportScore - score the winning hand and inform the UI.
	private void reportScore() {
		// Scores the win held by claimSeat and reports it through game.showResult, passing whether
		// claimSeat equals turnSeat. For an opponent, scoreHand supplies the tile list, whose
		// first element is a Hashtable with an Integer "score" used for the score changes; for
		// seat 1 the tiles stored with its win claim are shown. An exception is printed and skips
		// showResult.
		try { 
			TileList tileList;
			if (claimSeat != 1) {
				// Only the first two flags come from the seat; slots 2 to 4 are always false, so
				// winType ends as -1, 0 or 1.
				boolean[] winFlags = new boolean[5];
				winFlags[0] = players[claimSeat - 1].selfDrawWin;
				winFlags[1] = players[claimSeat - 1].dealtWin;
				winFlags[2] = false;
				winFlags[3] = false;
				winFlags[4] = false;
				int winType = -1;
				// winType is the highest index whose flag is true. Self-draw alone gives 0 and
				// leaves winTypeCode as it was. dealtWin gives 1, which sets winTypeCode to 4, or to
				// 8 with dealtWinBonus.
				for (int j = 0; j < 5; j++) {
					if (winFlags[j]) { winType = j; }
				}
				if (winType >= 1 && winType <= 4) {
					winTypeCode = winType + 3;
				}
				if (winType == 1 && (players[claimSeat - 1].dealtWinBonus)) {
					winTypeCode = 8;
				}
				// scoreHand receives activeSeat, the seat named by the event being processed.
				tileList = players[claimSeat - 1].scoreHand(activeSeat);
				int score = ((Integer) ((Hashtable) tileList.elementAt(0)).get("score")).intValue();
				game.scoreChanges = game.computeScoreChanges(score);
			} else { tileList = seatMelds[claimSeat - 1]; }
			
			game.showResult(claimSeat, claimSeat == turnSeat, tileList);
			} catch (Exception e) { e.printStackTrace(); }
	}
	
	// claim statuses are checked in order 6, 2, 1, 3
	private void resolveDiscard() {
		// Records which claim won: 0 none, 6 win, 2 pong, 1 kong, 3 chow. 0
		// hands the draw to the next seat at the end.
		int outcome = 0;
		// Every search here walks the three seats after turnSeat in play order, so when two seats
		// make the same claim the one that would play sooner wins. Example: turnSeat 3 checks
		// seats 2, 1, then 4.
		int seat = previousSeat(turnSeat);
		int found = 0;
		for (int j = 0; j < 3; j++) {
			if (seatStatus[seat - 1] == 6) {
				found = seat;
				break;
			}
			seat = previousSeat(seat);
		}
		// claimSeat is written even when no win is found; it is then 0 until a lower claim
		// replaces it.
		claimSeat = found;
		if (found == 0) {
			// No win recorded, so the same walk looks for a pong (status 2).
			seat = previousSeat(turnSeat);
			found = 0;
			for (int j = 0; j < 3; j++) {
				if (seatStatus[seat - 1] == 2) {
					claimSoundSeat = seat;
					System.out.println("TackID="+claimSoundSeat);
					found = seat;
					break;
				}
				seat = previousSeat(seat);
			}
			claimSeat = found;
			// A pong takes the discard and makes the claimer turnSeat; passTurn then starts its
			// turn without a draw, unlike a kong.
			if (found != 0) {
				if (GameMidlet.soundMode == 1) {
					// Voice rule used for every claim sound in this method: seat 1 always gets the
					// plain clip; for an opponent, seatNCharacter 3, 5, 6, 9, 11 or 12 plays the
					// plain clip, 1, 2, 4, 7, 8 or 10 plays the Alt clip, and any other value
					// plays nothing.
					switch (claimSoundSeat) {
					case 1: GameMidlet.sound.playPong();
						break;
					case 2: 
						if ((GameCanvas.seat2Character == 3)||(GameCanvas.seat2Character == 5)||(GameCanvas.seat2Character == 6)||(GameCanvas.seat2Character == 9)||(GameCanvas.seat2Character == 11)||(GameCanvas.seat2Character == 12)) {
							GameMidlet.sound.playPong();
						} else
						if ((GameCanvas.seat2Character == 1)||(GameCanvas.seat2Character == 2)||(GameCanvas.seat2Character == 4)||(GameCanvas.seat2Character == 7)||(GameCanvas.seat2Character == 8)||(GameCanvas.seat2Character == 10)) {
							GameMidlet.sound.playPongAlt();
						}
						break;
					case 3: 
						if ((GameCanvas.seat3Character == 3)||(GameCanvas.seat3Character == 5)||(GameCanvas.seat3Character == 6)||(GameCanvas.seat3Character == 9)||(GameCanvas.seat3Character == 11)||(GameCanvas.seat3Character == 12)) {
							GameMidlet.sound.playPong();
						} else
						if ((GameCanvas.seat3Character == 1)||(GameCanvas.seat3Character == 2)||(GameCanvas.seat3Character == 4)||(GameCanvas.seat3Character == 7)||(GameCanvas.seat3Character == 8)||(GameCanvas.seat3Character == 10)) {
							GameMidlet.sound.playPongAlt();
						}
						break;
					case 4: 
						if ((GameCanvas.seat4Character == 3)||(GameCanvas.seat4Character == 5)||(GameCanvas.seat4Character == 6)||(GameCanvas.seat4Character == 9)||(GameCanvas.seat4Character == 11)||(GameCanvas.seat4Character == 12)) {
							GameMidlet.sound.playPong();
						} else
						if ((GameCanvas.seat4Character == 1)||(GameCanvas.seat4Character == 2)||(GameCanvas.seat4Character == 4)||(GameCanvas.seat4Character == 7)||(GameCanvas.seat4Character == 8)||(GameCanvas.seat4Character == 10)) {
							GameMidlet.sound.playPongAlt();
						}
						break;
					default:
						break;
					}
				}
				// Waits 300 ms after starting the sound and before the claimer's hand and the
				// display change.
				pause(300L);
				players[claimSeat - 1].claimPong(lastDiscard, seatMelds[claimSeat - 1]);
				game.showPong(claimSeat, lastDiscard, seatMelds[claimSeat - 1]);
				turnSeat = claimSeat;
				passTurn();
				outcome = 2;
			} else {
				// findKongSeat() matches status 1, the kong-on-discard status set by event 820
				// kind 1.
				claimSeat = findKongSeat(); 
				// findKongSeat has already stored its seat in claimSoundSeat, which the switch
				// below reads.
				if (claimSeat != 0) {
					if (GameMidlet.soundMode == 1) {
						switch (claimSoundSeat) {
						case 1: GameMidlet.sound.playKong();
							break;
						case 2: 
							if ((GameCanvas.seat2Character == 3)||(GameCanvas.seat2Character == 5)||(GameCanvas.seat2Character == 6)||(GameCanvas.seat2Character == 9)||(GameCanvas.seat2Character == 11)||(GameCanvas.seat2Character == 12)) {
								GameMidlet.sound.playKong();
							} else
							if ((GameCanvas.seat2Character == 1)||(GameCanvas.seat2Character == 2)||(GameCanvas.seat2Character == 4)||(GameCanvas.seat2Character == 7)||(GameCanvas.seat2Character == 8)||(GameCanvas.seat2Character == 10)) {
								GameMidlet.sound.playKongAlt();
							}
							break;
						case 3: 
							if ((GameCanvas.seat3Character == 3)||(GameCanvas.seat3Character == 5)||(GameCanvas.seat3Character == 6)||(GameCanvas.seat3Character == 9)||(GameCanvas.seat3Character == 11)||(GameCanvas.seat3Character == 12)) {
								GameMidlet.sound.playKong();
							} else
							if ((GameCanvas.seat3Character == 1)||(GameCanvas.seat3Character == 2)||(GameCanvas.seat3Character == 4)||(GameCanvas.seat3Character == 7)||(GameCanvas.seat3Character == 8)||(GameCanvas.seat3Character == 10)) {
								GameMidlet.sound.playKongAlt();
							}
							break;
						case 4: 
							if ((GameCanvas.seat4Character == 3)||(GameCanvas.seat4Character == 5)||(GameCanvas.seat4Character == 6)||(GameCanvas.seat4Character == 9)||(GameCanvas.seat4Character == 11)||(GameCanvas.seat4Character == 12)) {
								GameMidlet.sound.playKong();
							} else
							if ((GameCanvas.seat4Character == 1)||(GameCanvas.seat4Character == 2)||(GameCanvas.seat4Character == 4)||(GameCanvas.seat4Character == 7)||(GameCanvas.seat4Character == 8)||(GameCanvas.seat4Character == 10)) {
								GameMidlet.sound.playKongAlt();
							}
							break;
						default:
							break;
						}
					}
					pause(300L);
					players[claimSeat - 1].claimKong(lastDiscard, seatMelds[claimSeat - 1]);
					game.showKong(claimSeat, lastDiscard, seatMelds[claimSeat - 1]);
					// After a kong the claimer draws a replacement through drawForTurn, which
					// either passes the turn or ends the round when the wall is exhausted.
					turnSeat = claimSeat;
					drawForTurn();
					outcome = 1;
				} else {
					// Chow is the lowest claim and is reached only when no win, pong or kong was
					// found.
					claimSeat = findChowSeat();
					if (claimSeat != 0) {
						if (GameMidlet.soundMode == 1) {
							switch (claimSoundSeat) {
							case 1: GameMidlet.sound.playChow();
								break;
							case 2: 
								if ((GameCanvas.seat2Character == 3)||(GameCanvas.seat2Character == 5)||(GameCanvas.seat2Character == 6)||(GameCanvas.seat2Character == 9)||(GameCanvas.seat2Character == 11)||(GameCanvas.seat2Character == 12)) {
									GameMidlet.sound.playChow();
								} else
								if ((GameCanvas.seat2Character == 1)||(GameCanvas.seat2Character == 2)||(GameCanvas.seat2Character == 4)||(GameCanvas.seat2Character == 7)||(GameCanvas.seat2Character == 8)||(GameCanvas.seat2Character == 10)) {
									GameMidlet.sound.playChowAlt();
								}
								break;
							case 3: 
								if ((GameCanvas.seat3Character == 3)||(GameCanvas.seat3Character == 5)||(GameCanvas.seat3Character == 6)||(GameCanvas.seat3Character == 9)||(GameCanvas.seat3Character == 11)||(GameCanvas.seat3Character == 12)) {
									GameMidlet.sound.playChow();
								} else
								if ((GameCanvas.seat3Character == 1)||(GameCanvas.seat3Character == 2)||(GameCanvas.seat3Character == 4)||(GameCanvas.seat3Character == 7)||(GameCanvas.seat3Character == 8)||(GameCanvas.seat3Character == 10)) {
									GameMidlet.sound.playChowAlt();
								}
								break;
							case 4: 
								if ((GameCanvas.seat4Character == 3)||(GameCanvas.seat4Character == 5)||(GameCanvas.seat4Character == 6)||(GameCanvas.seat4Character == 9)||(GameCanvas.seat4Character == 11)||(GameCanvas.seat4Character == 12)) {
									GameMidlet.sound.playChow();
								} else
								if ((GameCanvas.seat4Character == 1)||(GameCanvas.seat4Character == 2)||(GameCanvas.seat4Character == 4)||(GameCanvas.seat4Character == 7)||(GameCanvas.seat4Character == 8)||(GameCanvas.seat4Character == 10)) {
									GameMidlet.sound.playChowAlt();
								}
								break;
							default:
								break;
							}
						}
						pause(300L);
						players[claimSeat - 1].claimChow(lastDiscard, seatMelds[claimSeat - 1]);
						game.showChow(claimSeat, lastDiscard, seatMelds[claimSeat - 1]);
						turnSeat = claimSeat;
						passTurn();
						outcome = 3;
					}
				}
			}
		} else {
			// A win plays the voice chosen from claimSeat by the same rule, waits 300 ms and then
			// scores through reportScore.
			if (GameMidlet.soundMode == 1) {
				switch (claimSeat) {
				case 1: GameMidlet.sound.playWin();
					break;
				case 2: 
					if ((GameCanvas.seat2Character == 3)||(GameCanvas.seat2Character == 5)||(GameCanvas.seat2Character == 6)||(GameCanvas.seat2Character == 9)||(GameCanvas.seat2Character == 11)||(GameCanvas.seat2Character == 12)) {
						GameMidlet.sound.playWin();
					} else
					if ((GameCanvas.seat2Character == 1)||(GameCanvas.seat2Character == 2)||(GameCanvas.seat2Character == 4)||(GameCanvas.seat2Character == 7)||(GameCanvas.seat2Character == 8)||(GameCanvas.seat2Character == 10)) {
						GameMidlet.sound.playWinAlt();
					}
					break;
				case 3: 
					if ((GameCanvas.seat3Character == 3)||(GameCanvas.seat3Character == 5)||(GameCanvas.seat3Character == 6)||(GameCanvas.seat3Character == 9)||(GameCanvas.seat3Character == 11)||(GameCanvas.seat3Character == 12)) {
						GameMidlet.sound.playWin();
					} else
					if ((GameCanvas.seat3Character == 1)||(GameCanvas.seat3Character == 2)||(GameCanvas.seat3Character == 4)||(GameCanvas.seat3Character == 7)||(GameCanvas.seat3Character == 8)||(GameCanvas.seat3Character == 10)) {
						GameMidlet.sound.playWinAlt();
					}
					break;
				case 4: 
					if ((GameCanvas.seat4Character == 3)||(GameCanvas.seat4Character == 5)||(GameCanvas.seat4Character == 6)||(GameCanvas.seat4Character == 9)||(GameCanvas.seat4Character == 11)||(GameCanvas.seat4Character == 12)) {
						GameMidlet.sound.playWin();
					} else
					if ((GameCanvas.seat4Character == 1)||(GameCanvas.seat4Character == 2)||(GameCanvas.seat4Character == 4)||(GameCanvas.seat4Character == 7)||(GameCanvas.seat4Character == 8)||(GameCanvas.seat4Character == 10)) {
						GameMidlet.sound.playWinAlt();
					}
					break;
				default:
					break;
				}
			}
			pause(300L);
			reportScore();
			outcome = 6;
		}
		// All claims are cleared whatever the outcome, a win included, so none carries over to the
		// next discard.
		for (int j = 0; j < 4; j++) {
			seatStatus[j] = 0;
		} 
		// With no claim, the turn moves on from activeSeat, the seat named by the current event,
		// rather than from turnSeat.
		if (outcome == 0) {
			// nobody claimed: the seat after the discarder draws
			turnSeat = previousSeat(activeSeat);
			drawForTurn();
		}
	}
	
	// Dispose thread-owned buffers and player references.
	protected final synchronized void release() {
		// Frees the seats and the deck and drops the MIDlet reference. It needs players and deck
		// to exist, which holds only once loading has passed loadStep 9; it is synchronized on
		// this object like postEvent.
		for (int j = 0; j < 4; j++) {
			if (players[j] != null) { players[j].dispose(); }
		}
		deck.removeAllElements();
		deck = null;
		game = null;
	}
	
	// Queue an event for processing on the game loop thread.
	public final synchronized void postEvent(int code, Object[] data) {
		// Wraps code and data in a Hashtable and appends it for run() to read on its next playing
		// tick; notifyAll wakes any thread waiting on this object's monitor. A null data is left
		// out of the table, so run() keeps the previous activeSeat for that event.
		Hashtable event = new Hashtable();
		event.put("code", new Integer(code));
		if (data != null) { event.put("data", data); }
		eventQueue.addElement(event);
		notifyAll();
	}
	
	/**
	 * Play moves from each seat to the one below it, wrapping from 1 to 4: 4, 3, 2, 1, 4. Example:
	 * 3 gives 2, and 1 gives 4.
	 */
	private static int previousSeat(int seat) {
		if (seat == 1) { return 4; }
		return seat - 1;
	}
	
	// Draw until a non-flower tile arrives; an empty wall ends the round.
	private void drawForTurn() {
		// Draws for turnSeat until a non-flower tile arrives; each flower is shown and added to
		// the seat too, and the draw repeats. If drawTile returns null, even after some flowers,
		// the round ends through showResult(0, false, empty list) and the turn is not passed.
		boolean drewTile = false;
		while (!drewTile) {
			Tile tile = drawTile();
			if (tile == null) { break; }
			game.showDraw(turnSeat, tile);
			players[turnSeat - 1].addTile(tile);
			if (!tile.isFlower()) { drewTile = true; }
		}
		if (!drewTile) {
			game.showResult(0, false, new TileList());
			return;
		}
		passTurn();
	}
	
	/**
	 * Same search as findChowSeat for status 1, recording the seat for the kong voice; unlike
	 * findChowSeat it prints nothing.
	 */
	private int findKongSeat() {
		int seat = previousSeat(turnSeat);
		for (int j = 0; j < 3; j++) {
			if (seatStatus[seat - 1] == 1) {
				claimSoundSeat = seat;
				return seat;
			}
			seat = previousSeat(seat);
		}
		return 0;
	}
	
	/**
	 * Puts the loop back into setup mode at loadStep 0 and resets both scroll windows to 0..13;
	 * per-round data is left alone and the caller sets the screen state.
	 */
	private void returnToLobby() {
		view.setupMode = true;
		view.loadStep = 0;
		GameCanvas.handScrollStart = 0;
		GameCanvas.handScrollEnd = 13;
		GameCanvas.meldScrollStart = 0;
		GameCanvas.meldScrollEnd = 13;
	}

	/**
	 * Runs after a round's result screen and decides what follows: match elimination and opponent
	 * replacement, the end of the game, or the next round. If play goes on it frees the round,
	 * advances the dealer unless game.dealerKeeps, and opens loading (state 44) in challenge mode
	 * or the save screen (state 85) otherwise; game over tears everything down and opens the main
	 * menu.
	 */
	private void processSetupInput() {
		if (!GameCanvas.gameOver) {
			// A match round is over: every seat whose score fell to 0 is handled in seat order,
			// and the loop breaks after the first opponent is replaced.
			if (GameCanvas.matchMode && GameCanvas.matchRoundOver) { 
				for (int i = 0; i < 4; i++) {
					if (view.playerScores[i] == 0) {
						if (GameCanvas.challengeMode) {
							// Seat 1 at zero ends the game.
							if (i == 0 && view.playerScores[0] == 0) { GameCanvas.gameOver = true; }
							else if (i != 0 && view.playerScores[i] == 0) {
								// In challenge mode a busted opponent advances the challenge
								// stage, which replaces all three opponents: stage 1 loads
								// opponentOrder[3..5] and stage 2 loads [6..8]. After stage 2 no
								// opponent is left.
								if (GameCanvas.challengeStage < 2) {
									GameCanvas.challengeStage++;
									if (GameCanvas.challengeStage == 1) {
										GameCanvas.seat2Character = GameCanvas.opponentOrder[3];
										view.loadOpponent(GameCanvas.seat2Character);
										GameCanvas.seat3Character = GameCanvas.opponentOrder[4];
										view.loadOpponent(GameCanvas.seat3Character);
										GameCanvas.seat4Character = GameCanvas.opponentOrder[5];
										view.loadOpponent(GameCanvas.seat4Character);	
									} else if (GameCanvas.challengeStage == 2) {
										GameCanvas.seat2Character = GameCanvas.opponentOrder[6];
										view.loadOpponent(GameCanvas.seat2Character);
										GameCanvas.seat3Character = GameCanvas.opponentOrder[7];
										view.loadOpponent(GameCanvas.seat3Character);
										GameCanvas.seat4Character = GameCanvas.opponentOrder[8];
										view.loadOpponent(GameCanvas.seat4Character);
									}
									break;
								} else { noOpponentLeft = true; }
							}
						} else {
							if (i == 0 && view.playerScores[0] == 0) { GameCanvas.gameOver = true; }
							else if (i != 0 && view.playerScores[i] == 0) {
								// Outside challenge mode only the busted seat gets the next
								// opponent from opponentOrder, until opponentIndex reaches 11.
								if (GameCanvas.opponentIndex < 11) {
									if (i == 1) { GameCanvas.opponentIndex++;
										GameCanvas.seat2Character = GameCanvas.opponentOrder[GameCanvas.opponentIndex];
										view.loadOpponent(GameCanvas.seat2Character);
										break;
									} else if (i == 2) { GameCanvas.opponentIndex++;
										GameCanvas.seat3Character = GameCanvas.opponentOrder[GameCanvas.opponentIndex];
										view.loadOpponent(GameCanvas.seat3Character);
										break;
									} else if (i == 3) { GameCanvas.opponentIndex++;
										GameCanvas.seat4Character = GameCanvas.opponentOrder[GameCanvas.opponentIndex];
										view.loadOpponent(GameCanvas.seat4Character);
										break;
									}
								} else { noOpponentLeft = true; }
							}
						}
					} 
				}
				// With no opponent left and seat 1 still scoring, seat 1 wins (state 10) only with
				// a score strictly above all three others; otherwise the game is over. If seat 1
				// is at zero, gameOver was already set in the loop.
				if (noOpponentLeft) {
					if (view.playerScores[0] != 0) {
						if (view.playerScores[0] > view.playerScores[1] && view.playerScores[0] > view.playerScores[2] && view.playerScores[0] > view.playerScores[3]) {
							GameCanvas.gameWon = true;
							view.state = 10;
						} else { GameCanvas.gameOver = true; }
					}
					noOpponentLeft = false;
				}
				// When nobody busted, all four scores are nonzero and the lowest-scoring seat
				// drops out instead.
				if (view.playerScores[0] != 0 && view.playerScores[1] != 0 && view.playerScores[2] != 0 && view.playerScores[3] != 0) {
                    int[] sortedScores = new int[4];
					sortedScores[0] = view.playerScores[0];
					sortedScores[1] = view.playerScores[1];
					sortedScores[2] = view.playerScores[2];
					sortedScores[3] = view.playerScores[3];
					// Bubble sort, ascending: sortedScores[0] ends as the lowest score and sortedScores[3]
					// as the largest. For example, 4, 3, 2, 1 becomes 1, 2, 3, 4.
					for (int pass = 0; pass < sortedScores.length-1; pass++) {
						for (int i = 0; i < sortedScores.length-1; i++) {
							if (sortedScores[i] > sortedScores[i+1]) {
								int swap = sortedScores[i];
								sortedScores[i] = sortedScores[i+1];
								sortedScores[i+1] = swap;
							}
						}
					}
					// In challenge mode the stage then advances by one and the next three
					// opponents load; seat 1 holding the lowest score also sets gameOver.
					if (GameCanvas.challengeMode) {
						if (GameCanvas.challengeStage < 2) {
							if (view.playerScores[0] == sortedScores[0]) {
								GameCanvas.gameOver = true;								
							} 
							if (GameCanvas.challengeStage == 0) { GameCanvas.challengeStage = 1; }
							else if (GameCanvas.challengeStage == 1) { GameCanvas.challengeStage = 2; }
							if (GameCanvas.challengeStage == 1) {
								GameCanvas.seat2Character = GameCanvas.opponentOrder[3];
								view.loadOpponent(GameCanvas.seat2Character);
                                GameCanvas.seat3Character = GameCanvas.opponentOrder[4];
                                view.loadOpponent(GameCanvas.seat3Character);
                                GameCanvas.seat4Character = GameCanvas.opponentOrder[5];
                                view.loadOpponent(GameCanvas.seat4Character);
							} else if (GameCanvas.challengeStage == 2) {
								GameCanvas.seat2Character = GameCanvas.opponentOrder[6];
								view.loadOpponent(GameCanvas.seat2Character);
								GameCanvas.seat3Character = GameCanvas.opponentOrder[7];
								view.loadOpponent(GameCanvas.seat3Character);
								GameCanvas.seat4Character = GameCanvas.opponentOrder[8];
								view.loadOpponent(GameCanvas.seat4Character);
							}
						} else { noOpponentLeft = true; }
					} else {
						// Seats are compared with the lowest score in order 1, 2, 3, 4, so a tie
						// counts against the lower seat number. Example: scores 500, 500, 700, 900
						// end the game; 700, 500, 500, 900 replace seat 2's opponent.
						if (GameCanvas.opponentIndex < 11) {
							if (view.playerScores[0] == sortedScores[0]) {
								GameCanvas.gameOver = true;								
							} else if (view.playerScores[1] == sortedScores[0]) {
								GameCanvas.opponentIndex++;
								GameCanvas.seat2Character = GameCanvas.opponentOrder[GameCanvas.opponentIndex];
								view.loadOpponent(GameCanvas.seat2Character);
							} else if (view.playerScores[2] == sortedScores[0]) {
								GameCanvas.opponentIndex++;
								GameCanvas.seat3Character = GameCanvas.opponentOrder[GameCanvas.opponentIndex];
								view.loadOpponent(GameCanvas.seat3Character);
							} else if (view.playerScores[3] == sortedScores[0]) {
								GameCanvas.opponentIndex++;
								GameCanvas.seat4Character = GameCanvas.opponentOrder[GameCanvas.opponentIndex];
								view.loadOpponent(GameCanvas.seat4Character);
							}	
						} else { noOpponentLeft = true; }
					}
					// At the end of the opponents, seat 1 wins when it holds the top score, a tie
					// included, unlike the strict comparison used after a bust.
					if (noOpponentLeft) {
						if (view.playerScores[0] == sortedScores[3]) {
							GameCanvas.gameWon = true;
							view.state = 10;
						} else { GameCanvas.gameOver = true; }
						noOpponentLeft = false;
					}			
				}
				// While the game goes on, every seat restarts the next match segment at 800000 and
				// both round counters clear.
				if (!GameCanvas.gameOver) { // no final result yet - continue play
					GameCanvas.matchRoundOver = false;
					GameCanvas.matchRoundCount = 0;
					GameCanvas.challengeRoundCount = 0;
					view.playerScores[0] = 800000;
					view.playerScores[1] = 800000; 
					view.playerScores[2] = 800000; 
					view.playerScores[3] = 800000;
				}
			} else if (view.playerScores[0] == 0) {
				// Outside a finished match round, seat 1 at zero ends the game.
				GameCanvas.gameOver = true;
			}
			// The reset below does the same work and returns whether or not view.roundWon is set.
			if (!GameCanvas.gameOver && !GameCanvas.gameWon) {
				if (!view.roundWon) {
					view.focusIndex = -1;
					GameCanvas.actionHint = null;
					for (int j = 0; j < 8; j++) {
						GameCanvas.itemActive[j] = false;
					}
					// Table.nextDealer picks the next dealer and roundCount grows, unless
					// game.dealerKeeps keeps the current dealer for another round.
					if (!game.dealerKeeps) {
						GameMidlet.dealerSeat = Table.nextDealer(GameMidlet.dealerSeat);
						GameMidlet.roundCount++;
					}
					view.roundActive = false;
					// resetTable sets state 44; the lines after it pick 44 or 85 themselves.
					resetTable();
					view.saveState = 0;
					if (GameCanvas.challengeMode) {
						view.state = 44;
					} else {
						view.state = 85;
					}
					view.loadStep = 0;
					view.focusIndex = -1;
					GameCanvas.handScrollStart = 0;
					GameCanvas.handScrollEnd = 13;
					GameCanvas.meldScrollStart = 0;
					GameCanvas.meldScrollEnd = 13;
					return;
				}
                view.focusIndex = -1;
				GameCanvas.actionHint = null;
				for (int j = 0; j < 8; j++) {
					GameCanvas.itemActive[j] = false;
				}
				if (!game.dealerKeeps) {
                    GameMidlet.dealerSeat = Table.nextDealer(GameMidlet.dealerSeat);
					GameMidlet.roundCount++;
				}
				view.roundActive = false;
				resetTable();
				view.saveState = 0;
				if (GameCanvas.challengeMode) {
					view.state = 44;
				} else {
					view.state = 85;
				}
				view.loadStep = 0;
				GameCanvas.handScrollStart = 0;
				GameCanvas.handScrollEnd = 13;
				GameCanvas.meldScrollStart = 0;
				GameCanvas.meldScrollEnd = 13;
				return;
			}
		} else {
			// Game over: the resetTable teardown is done inline, then setup mode, match flags and
			// the menu are reset and the main menu (state 70) opens.
			view.focusIndex = -1;
			GameCanvas.actionHint = null;
			for (int j = 0; j < 8; j++) {
				GameCanvas.itemActive[j] = false;
			}
			if (!game.dealerKeeps) {
                GameMidlet.dealerSeat = Table.nextDealer(GameMidlet.dealerSeat);
				GameMidlet.roundCount++;
			}
			view.roundActive = false;
			for (int j = 0; j < 4; j++) {
				if (players[j] != null) { players[j].dispose(); }
			}
			deck.removeAllElements();
			deck = null;
			hands = null;
			flowers = null;
			seatStatus = null;
			seatMelds = null;
			eventQueue = null;
			game.table = new Table();
			for (int j = 0; j < 4; j++) {
				game.scoreChanges[j] = 0;
			}
			view.setupMode = true; 
			view.saveState = 0;
			view.loadStep = 0;
			GameCanvas.handScrollStart = 0;
			GameCanvas.handScrollEnd = 13;
			GameCanvas.meldScrollStart = 0;
			GameCanvas.meldScrollEnd = 13;
			GameCanvas.continuePurchaseState = 0;
			view.textScroll = 0;
			view.animFrame = 0;
			returnToLobby();
			GameCanvas.gameOver = false;
			GameCanvas.matchRoundOver = false;
			GameCanvas.matchRoundCount = 0;
			GameCanvas.challengeRoundCount = 0;
			view.resetMenu();
			view.state = 70;
		}
	}
	
	/**
	 * Handles one tick of input for the screen named by view.state. A key flag equal to 1 is a
	 * press not yet consumed, and each branch clears the flags it acts on; the Held flags drive
	 * continuous scrolling. Several branches return early, which also skips the animation step at
	 * the end.
	 */
	private void handleMenuState() {
		if (view.state == 110) {
			// State 110: the soft key returns to returnState and restores soundEnabled from
			// savedSoundEnabled.
			if (view.softKeyPressed == 1) {
				view.state = GameCanvas.returnState;
				if (GameCanvas.savedSoundEnabled) { 
					GameCanvas.soundEnabled = true;
				} else { 
					GameCanvas.soundEnabled = false;
				}
				view.softKeyPressed = 0;
			}
		} else if (view.state == 120) {
			// State 120: the start key begins loading at step 1 under state 44.
			if (view.startKeyPressed == 1) { 
				view.state = 44;
				view.loadStep = 1;
				view.startKeyPressed = 0;
			}	
		} else if (view.state == 91) { // opponent selection
			// State 91, the opponent grid with cursor 0 to 12 and 11 as the random entry.
			// Navigation moves the cursor only before the first confirmation; once confirmCount
			// reaches 1 it stays put.
			if (view.firePressed != 1 && view.num5Pressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 90;
					GameCanvas.modeMenuIndex = 1;
					GameCanvas.randomConfirmed = false;
					GameCanvas.confirmCount = 0;
				} else if (view.leftPressed != 1 && view.num4Pressed != 1) {
					if (view.rightPressed != 1 && view.num6Pressed != 1) {
						if (view.upPressed != 1 && view.num2Pressed != 1) {
							// Down moves one row of five; from 5..9 it goes to the bottom entries
							// (5 and 6 to 10, 7 to 11, 8 and 9 to 12), and 10..12 stay. Example: 3
							// goes to 8, and 7 goes to 11 and highlights the random entry.
							if ((view.downPressed == 1 || view.num8Pressed == 1) && GameCanvas.confirmCount < 1) {
								if (GameCanvas.opponentCursor == 5) {
									GameCanvas.opponentCursor = 10;
								} else if (GameCanvas.opponentCursor == 6) {
									GameCanvas.opponentCursor = 10;
								} else if (GameCanvas.opponentCursor == 7) {
									GameCanvas.opponentCursor = 11;
								} else if (GameCanvas.opponentCursor == 8) {
									GameCanvas.opponentCursor = 12;
								} else if (GameCanvas.opponentCursor == 9) {
									GameCanvas.opponentCursor = 12;
								} else if (GameCanvas.opponentCursor < 5) {
									GameCanvas.opponentCursor += 5;
								}
								if (GameCanvas.opponentCursor == 11) {
									GameCanvas.randomHighlighted = true;
								} else {
									GameCanvas.randomHighlighted = false;
								}
							}
						} else if (GameCanvas.confirmCount < 1) {
							// Up reverses it: 10 to 6, 11 to 7, 12 to 8, and any other cursor
							// above 4 goes back five. Example: 9 goes to 4.
							if (GameCanvas.opponentCursor == 10) {
								GameCanvas.opponentCursor = 6;
							} else if (GameCanvas.opponentCursor == 11) {
								GameCanvas.opponentCursor = 7;
							} else if (GameCanvas.opponentCursor == 12) {
								GameCanvas.opponentCursor = 8;
							} else if (GameCanvas.opponentCursor > 4) {
								GameCanvas.opponentCursor -= 5;
							}
							if (GameCanvas.opponentCursor == 11) {
								GameCanvas.randomHighlighted = true;
							} else {
								GameCanvas.randomHighlighted = false;
							}
						}
					} else {
						// Right steps by one and is capped at 12.
						if (GameCanvas.confirmCount < 1) {
							if (++GameCanvas.opponentCursor == 11) {
								GameCanvas.randomHighlighted = true;
							} else {
								GameCanvas.randomHighlighted = false;
							}
						}
						if (GameCanvas.opponentCursor > 12) {
							GameCanvas.opponentCursor = 12;
						}
					}
				} else {
					// Left steps back by one and is floored at 0.
					if (GameCanvas.confirmCount < 1) {
						if (--GameCanvas.opponentCursor == 11) {
							GameCanvas.randomHighlighted = true;
						} else {
							GameCanvas.randomHighlighted = false;
						}
					}
					if (GameCanvas.opponentCursor < 0) {
						GameCanvas.opponentCursor = 0;
					}
				}
			} else {
				// Fire on a real opponent fills the first free pick of three, refusing one already
				// picked.
				if (GameCanvas.opponentCursor != 11) {
					if (!GameCanvas.opponentPicked[0]) {
						GameCanvas.pickedOpponents[0] = GameCanvas.opponentCursor;
						GameCanvas.opponentPicked[0] = true;
					} else if (!GameCanvas.opponentPicked[1] && GameCanvas.pickedOpponents[0] != GameCanvas.opponentCursor) {
						GameCanvas.pickedOpponents[1] = GameCanvas.opponentCursor;
						GameCanvas.opponentPicked[1] = true;
					} else if (!GameCanvas.opponentPicked[2] && GameCanvas.pickedOpponents[0] != GameCanvas.opponentCursor && GameCanvas.pickedOpponents[1] != GameCanvas.opponentCursor) {
						GameCanvas.pickedOpponents[2] = GameCanvas.opponentCursor;
						GameCanvas.opponentPicked[2] = true;
					}
				}
				// With all three picked, each further fire raises confirmCount and the match
				// starts once it passes 1. Example: the fire that makes the third pick sets it to
				// 1, so the next fire starts the match.
				if (GameCanvas.opponentPicked[0] && GameCanvas.opponentPicked[1] && GameCanvas.opponentPicked[2] && ++GameCanvas.confirmCount > 1) {
					GameCanvas.assignPickedOpponents();
					GameCanvas.prepareMatch();
					view.freshStart = true;
					GameCanvas.challengeMode = false;
					view.beginMatch();
					GameCanvas.confirmCount = 0;
				}
				// The random entry also needs two fires and starts the match without assigning
				// picks.
				if (GameCanvas.opponentCursor == 11) {
					GameCanvas.randomConfirmed = true;
					if (++GameCanvas.confirmCount > 1) {
						GameCanvas.prepareMatch();
						view.freshStart = true;
						GameCanvas.challengeMode = false;
						view.beginMatch();
						GameCanvas.confirmCount = 0;
					}
				}
				view.firePressed = 0;
				view.num5Pressed = 0;
			}
		} else if (view.state == 92) { // challenge level selection
			// State 92: up and down move challengeLevel between 0 and 2; fire prepares a match at
			// that level with challengeMode set.
			if (view.firePressed != 1 && view.num5Pressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 90;
					GameCanvas.modeMenuIndex = 1;
					GameCanvas.randomConfirmed = false;
					GameCanvas.confirmCount = 0;
				} else if (view.upPressed != 1 && view.num2Pressed != 1) {
					if ((view.downPressed == 1 || view.num8Pressed == 1) && GameCanvas.challengeLevel < 2) {
						GameCanvas.challengeLevel++;
					}
				} else if (GameCanvas.challengeLevel > 0) {
					GameCanvas.challengeLevel--;
				}
			} else {
				GameCanvas.prepareMatch();
				GameCanvas.setChallengeLevel(GameCanvas.challengeLevel);
				view.freshStart = true;
				GameCanvas.challengeMode = true;
				view.beginMatch();
				view.firePressed = 0;
				view.num5Pressed = 0;
			}
		} else if (view.state == 90) { // mode menu
			// State 90, two entries: up and right move to index 0, down and left to index 1; the
			// soft key returns to the main menu.
			if (view.firePressed != 1 && view.num5Pressed != 1) {
				if (view.softKeyPressed == 1) {
					view.resetMenu();
					view.state = 70;
					GameCanvas.recordScroll = 0;
					GameCanvas.randomConfirmed = false;
					return;
				}
				if (view.upPressed != 1 && view.num2Pressed != 1) {
					if (view.downPressed != 1 && view.num8Pressed != 1) {
						if (view.leftPressed != 1 && view.num4Pressed != 1) {
							if ((view.rightPressed == 1 || view.num6Pressed == 1) && GameCanvas.modeMenuIndex > 0) {
								GameCanvas.modeMenuIndex--;
							}
						} else if (GameCanvas.modeMenuIndex < 1) {
							GameCanvas.modeMenuIndex++;
						}
					} else if (GameCanvas.modeMenuIndex < 1) {
						GameCanvas.modeMenuIndex++;
					}
				} else if (GameCanvas.modeMenuIndex > 0) {
					GameCanvas.modeMenuIndex--;
				}
			} else {
				// Both entries load the records first; 0 opens state 95 and 1 opens state 93.
				if (GameCanvas.modeMenuIndex == 0) {
					GameCanvas.loadRecords();
					view.state = 95;
				} else {
					GameCanvas.loadRecords();
					view.state = 93;
				}
				GameCanvas.recordScroll = 0;
				GameCanvas.confirmCount = 0;
				GameCanvas.randomConfirmed = false;
				GameCanvas.randomHighlighted = false;
			}
		} else if (view.state == 93) {
			// State 93: the soft key reloads the records and opens state 94 at its first page.
			if (view.softKeyPressed == 1) {
				GameCanvas.loadRecords();
				view.state = 94;
				GameCanvas.recordPage = 0;
				GameCanvas.recordScroll = 0;
				GameCanvas.confirmCount = 0;
				GameCanvas.randomConfirmed = false;
				GameCanvas.randomHighlighted = false;
				view.softKeyPressed = 0;
				return;
			}
		} else if (view.state == 95) { // continue or start over
			// State 95: resumeChoice can only change when a save exists (hasSave > 0). Choice 0
			// opens state 93; choice 1 restores the saved progress and resumes with freshStart
			// cleared.
			if (view.firePressed != 1 && view.num5Pressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 90;
					GameCanvas.modeMenuIndex = 1;
					GameCanvas.randomConfirmed = false;
					GameCanvas.confirmCount = 0;
				} else if (view.upPressed != 1 && view.num2Pressed != 1) {
					if ((view.downPressed == 1 || view.num8Pressed == 1) && view.hasSave > 0 && GameCanvas.resumeChoice < 1) {
						GameCanvas.resumeChoice++;
					}
				} else if (view.hasSave > 0 && GameCanvas.resumeChoice > 0) {
					GameCanvas.resumeChoice--;
				}
			} else if (GameCanvas.resumeChoice == 0) {
				view.state = 93;
			} else {
				view.freshStart = false;
				view.loadProgress();
				view.beginMatch();
			}
		} else if (view.state == 81) {
			// State 81: fire turns sound on and the soft key turns it off; both close the dialog
			// and return to the main menu.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					GameCanvas.soundEnabled = false;
					view.resetMenu();
					view.state = 70;
					view.pendingDialog = null;
					view.softKeyPressed = 0;
				}
			} else {
				GameCanvas.soundEnabled = true;
				view.resetMenu();
				view.state = 70;
				view.pendingDialog = null;
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 89) {
			// State 89: the soft key exits; fire first asks the platform to open
			// GameCanvas.moreGamesUrl and exits whether or not that request fails.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					game.exit();
				}
			} else {
				try {
					GameMidlet.instance.platformRequest(GameCanvas.moreGamesUrl);
				} catch (ConnectionNotFoundException e) {}
				game.exit();
			}
		} else if (view.state == 88) { // activation purchase
			// State 88: the purchase is attempted only while purchaseState is 0 and no activation
			// is recorded. Success counts and saves the activation; failure returns to the main
			// menu.
			if (view.purchaseState == 0 && view.activationCount == 0) {
				settings = Billing.getInstance();
				if (settings.purchase(GameMidlet.instance, view, 4, GameCanvas.promptTexts[11], 0)) {
					view.activationCount++;
					view.saveActivation();
					view.purchaseState = 1;
				} else {
					returnToLobby();
					view.resetMenu();
					view.state = 70;
				}
			}
			// Fire counts here only with inputReady; after a successful purchase it loads the
			// profile and opens the mode menu at index 1.
			if (view.firePressed == 1 && GameCanvas.inputReady) {
				if (view.purchaseState != 0) {
					if (view.purchaseState == 1) {
						view.loadProfile();
						view.initModeMenu();
						view.state = 90;
						GameCanvas.modeMenuIndex = 1;
					} else if (view.purchaseState == 2) {
						view.purchaseState = 0;
					}
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			} else if (view.softKeyPressed == 1) {
				// The soft key leaves unless the purchase succeeded.
				if (view.purchaseState != 1) {
					returnToLobby();
					view.resetMenu();
					view.state = 70;
				}
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textScroll -= 3;
				}
			} else {
				view.textScroll += 3;
			}
		} else if (view.state == 70) { // main menu
			// State 70, the main menu: five entries, 0 to 4, wrapping both ways with left and
			// right.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.leftPressed != 1 && view.num4Pressed != 1) {
					if (view.rightPressed == 1 || view.num6Pressed == 1) {
						if (view.menuIndex < 4) {
							view.menuIndex++;
						} else {
							view.menuIndex = 0;
						}
						view.rightPressed = 0;
						view.num6Pressed = 0;
					}
				} else {
					if (view.menuIndex > 0) {
						view.menuIndex--;
					} else {
						view.menuIndex = 4;
					}
					view.leftPressed = 0;
					view.num4Pressed = 0;
				}
			} else {
				// Entry 0 starts play, through the activation screen (state 88) until one
				// activation is saved and straight to the mode menu after; 1 opens sound settings,
				// 2 help, 3 about, and 4 the billing page.
				if (view.menuIndex == 0) {
					if (view.activationCount < 1) {
						view.textScroll = 0;
						GameCanvas.wrapText(GameCanvas.promptTexts[11], view.viewWidth - 20, view.font, '\n');
						view.state = 88;
					} else {
						view.loadProfile();
						view.initModeMenu();
						view.state = 90;
						GameCanvas.modeMenuIndex = 1;
					}
				} else if (view.menuIndex == 1) {
					view.state = 71;
				} else if (view.menuIndex == 2) {
					view.textOffset = 0;
					view.textLines = GameCanvas.wrapText(GameCanvas.helpText, view.viewWidth - 20, view.font, '\n');
					view.state = 72;
				} else if (view.menuIndex == 3) {
					view.textOffset = 0;
					view.textLines = GameCanvas.wrapText(GameCanvas.aboutText, view.viewWidth - 20, view.font, '\n');
					view.state = 73;
				} else if (view.menuIndex == 4) {
					settings = Billing.getInstance();
					settings.open(GameMidlet.instance);
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 71) { // sound toggle
			// State 71: fire toggles soundEnabled; the soft key returns to the main menu.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 70;
					view.softKeyPressed = 0;
				}
			} else {
				if (GameCanvas.soundEnabled) {
					GameCanvas.soundEnabled = false;
				} else {
					GameCanvas.soundEnabled = true;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 72) {
			// State 72: holding down moves the text up 3 px a tick, and once its bottom edge,
			// textOffset plus line height times line count, rises above 50 it restarts at
			// viewHeight; holding up does the reverse. Example: 20 lines of 12 px wrap when
			// textOffset falls below -190.
			if (view.softKeyPressed == 1) {
				view.state = 70;
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textOffset -= 3;
					if (view.textOffset + view.font.getHeight() * view.textLines.length < 50) {
						view.textOffset = view.viewHeight;
					}
				}
			} else {
				view.textOffset += 3;
				if (view.textOffset > view.viewHeight) {
					view.textOffset = -view.font.getHeight() * view.textLines.length + 50;
				}
			}
		} else if (view.state == 73) {
			// State 73: same scrolling as the help screen, for the about text.
			if (view.softKeyPressed == 1) {
				view.state = 70;
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textOffset -= 3;
					if (view.textOffset + view.font.getHeight() * view.textLines.length < 50) {
						view.textOffset = view.viewHeight;
					}
				}
			} else {
				view.textOffset += 3;
				if (view.textOffset > view.viewHeight) {
					view.textOffset = -view.font.getHeight() * view.textLines.length + 50;
				}
			}
		} else if (view.state == 86) {
			// State 86: fire with inputReady tries a charge and, on success, stores the save
			// snapshot; once saved, fire returns to loading. The soft key returns to loading
			// unless a save was made (chargeSaveState 1).
			if (view.firePressed == 1 && GameCanvas.inputReady) {
				if (view.chargeSaveState == 0) {
					for (int count = ChargeRecord.count; count < 0; count++) {
						if (GameCanvas.checkCharge(GameCanvas.chargeNumber, GameCanvas.chargeMessage)) {
							if (ChargeRecord.charge()) {
								view.hasSave = 1;
								view.savedPlayerScore = view.playerScores[0];
								view.savedOpponentScores[0] = view.playerScores[1];
								view.savedOpponentScores[1] = view.playerScores[2];
								view.savedOpponentScores[2] = view.playerScores[3];
								// savedOpponents holds the three opponent characters and, in slot
								// 3, opponentIndex.
								view.savedOpponents[0] = GameCanvas.seat2Character;
								view.savedOpponents[1] = GameCanvas.seat3Character;
								view.savedOpponents[2] = GameCanvas.seat4Character;
								view.savedOpponents[3] = GameCanvas.opponentIndex;
								for (int i = 0; i < view.savedItemCounts.length; i++) {
									view.savedItemCounts[i] = GameCanvas.itemCounts[i];
								}
								view.savedMatchRounds = GameCanvas.matchRoundCount;
								view.savedChallengeRounds = GameCanvas.challengeRoundCount;
								view.saveProgress();
								view.chargeSaveState = 1;
							}
							if (!view.chargeRetry) {
								break;
							}
						}
					}
				} else if (view.chargeSaveState == 1) {
					view.state = 44;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			} else if (view.softKeyPressed == 1) {
				if (view.chargeSaveState == 0) {
					view.state = 44;
				} else if (view.chargeSaveState == 2) {
					view.state = 44;
				}
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textScroll -= 3;
				}
			} else {
				view.textScroll += 3;
			}
		} else if (view.state == 85) { // save progress
			// State 85: fire stores the save snapshot once, moving saveState from 0 to 1; a second
			// fire, or the soft key, continues to loading (state 44).
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 44;
					view.softKeyPressed = 0;
				}
			} else {
				if (view.saveState == 0) {
					view.hasSave = 1;
					view.savedPlayerScore = view.playerScores[0];
					view.savedOpponentScores[0] = view.playerScores[1];
					view.savedOpponentScores[1] = view.playerScores[2];
					view.savedOpponentScores[2] = view.playerScores[3];
					view.savedOpponents[0] = GameCanvas.seat2Character;
					view.savedOpponents[1] = GameCanvas.seat3Character;
					view.savedOpponents[2] = GameCanvas.seat4Character;
					view.savedOpponents[3] = GameCanvas.opponentIndex;
					for (int i = 0; i < view.savedItemCounts.length; i++) {
						view.savedItemCounts[i] = GameCanvas.itemCounts[i];
					}
					view.savedMatchRounds = GameCanvas.matchRoundCount;
					view.savedChallengeRounds = GameCanvas.challengeRoundCount;
					view.saveProgress();
					view.saveState = 1;
				} else if (view.saveState == 1) {
					view.state = 44;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 56) {
			// State 56, after the result. With the purchase prompt open, a recorded success lets
			// the next fire go on to processSetupInput, a failure (state 2) is reset to 0, and the
			// soft key abandons to the main menu.
			if (GameCanvas.purchasePromptShown) {
				if (view.firePressed == 1) {
					if (view.purchaseState == 0) {
						for (int count = ChargeRecord.count; count < 0; count++) {
							if (GameCanvas.checkCharge(GameCanvas.chargeNumber, GameCanvas.chargeMessage)) {
								if (ChargeRecord.charge()) {
									view.purchaseState = 1;
								}
								if (!view.chargeRetry) {
									break;
								}
							} else {
								view.purchaseState = 2;
							}
						}
					} else if (view.purchaseState == 1) {
						processSetupInput();
						GameCanvas.purchasePromptShown = false;
					} else if (view.purchaseState == 2) {
						view.purchaseState = 0;
					}
					view.num5Pressed = 0;
					view.firePressed = 0;
				} else if (view.softKeyPressed == 1) {
					if (view.purchaseState != 1) {
						returnToLobby();
						view.resetMenu();
						view.state = 70;
						GameCanvas.purchasePromptShown = false;
					}
					view.softKeyPressed = 0;
				} else if (view.upHeld != 1 && view.num2Held != 1) {
					if (view.downHeld == 1 || view.num8Held == 1) {
						view.textScroll -= 3;
					}
				} else {
					view.textScroll += 3;
				}
			} else if (view.num5Pressed == 1 || view.firePressed == 1) {
				// Without the prompt, fire opens it when fewer than chargeLimit charges are
				// recorded and charging is enabled; otherwise processSetupInput runs at once.
				if (ChargeRecord.count < GameCanvas.chargeLimit && GameCanvas.chargeEnabled) {
					view.textScroll = 0;
					view.purchaseState = 0;
					GameCanvas.wrapText(GameCanvas.promptTexts[11], view.viewWidth - 20, view.font, 'n');
					GameCanvas.purchasePromptShown = true;
				} else {
					processSetupInput();
				}
			}
		} else if (view.state == 57) { // continue purchase
			// State 57: a successful charge restores seat 1 (10000, or 810000 against three
			// 800000s in a match), adds one random item and clears the charge record; the next
			// fire resumes loading. The soft key before a charge returns to the main menu with
			// match flags cleared.
			if (view.firePressed == 1 && GameCanvas.inputReady) {
				if (GameCanvas.continuePurchaseState == 0) {
					for (int count = ChargeRecord.count; count < 0; count++) {
						if (GameCanvas.checkCharge(GameCanvas.chargeNumber, GameCanvas.chargeMessage)) {
							if (ChargeRecord.charge()) {
								view.playerScores[0] = 10000;
								// Math.abs(nextInt()) % 8 picks an item index from 0 to 7.
								int i = Math.abs(new Random().nextInt()) % 8;
								GameCanvas.itemCounts[i]++;
								if (GameCanvas.matchMode) {
									GameCanvas.gameOver = false;
									GameCanvas.matchRoundOver = false;
									GameCanvas.matchRoundCount = 0;
									GameCanvas.challengeRoundCount = 0;
									view.playerScores[0] = 810000;
									view.playerScores[1] = 800000;
									view.playerScores[2] = 800000;
									view.playerScores[3] = 800000;
								} else {
									GameCanvas.gameOver = false;
								}
								ChargeRecord.count = 0;
								ChargeRecord.save();
								GameCanvas.continuePurchaseState = 1;
								view.state = 57;
							}
							if (!view.chargeRetry) {
								break;
							}
						} else {
							GameCanvas.continuePurchaseState = 2;
						}
					}
				} else if (GameCanvas.continuePurchaseState == 1) {
					view.saveState = 0;
					returnToLobby();
					view.state = 44;
					GameCanvas.continuePurchaseState = 0;
				} else if (GameCanvas.continuePurchaseState == 2) {
					GameCanvas.continuePurchaseState = 0;
					view.textScroll = 0;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			} else if (view.softKeyPressed == 1) {
				if (GameCanvas.continuePurchaseState == 0) {
					returnToLobby();
					GameCanvas.gameOver = false;
					GameCanvas.matchRoundOver = false;
					GameCanvas.matchRoundCount = 0;
					GameCanvas.challengeRoundCount = 0;
					view.resetMenu();
					view.state = 70;
				}
				if (GameCanvas.continuePurchaseState == 2) {
					view.textScroll = 0;
					GameCanvas.continuePurchaseState = 0;
				}
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textScroll -= 3;
				}
			} else {
				view.textScroll += 3;
			}
		} else if (view.state == 2) { // round result: apply score changes
			// State 2: fire applies the round's score changes when view.roundWon is set, then
			// opens state 56.
			if (view.firePressed == 1) {
				if (view.roundWon) {
					// Outside a match only seat 1 gains: itemBonusScore when item 7 is active,
					// bonusScore otherwise.
					if (!GameCanvas.matchMode) {
						if (GameCanvas.itemActive[7]) {
							view.playerScores[0] = view.playerScores[0] + GameCanvas.itemBonusScore;
						} else {
							view.playerScores[0] = view.playerScores[0] + GameCanvas.bonusScore;
						}
					} else if (GameCanvas.itemActive[7]) {
						// In a match with item 7 active, seat 1 gets the winner delta and the
						// others the loser delta whatever winnerSeat says.
						view.playerScores[0] = view.playerScores[0] + GameCanvas.winnerScoreDelta;
						view.playerScores[1] = view.playerScores[1] + GameCanvas.loserScoreDelta;
						view.playerScores[2] = view.playerScores[2] + GameCanvas.loserScoreDelta;
						view.playerScores[3] = view.playerScores[3] + GameCanvas.loserScoreDelta;
						// A challenge ends its match round after 20 rounds and a normal match
						// after 10, the count being raised before it is compared. Example: a count
						// of 9 becomes 10, which exceeds 9, ends the round and resets to 0.
						if (GameCanvas.challengeMode) {
							if (++GameCanvas.challengeRoundCount > 19) {
								GameCanvas.matchRoundOver = true;
								GameCanvas.challengeRoundCount = 0;
							}
						} else if (++GameCanvas.matchRoundCount > 9) {
							GameCanvas.matchRoundOver = true;
							GameCanvas.matchRoundCount = 0;
						}
						// Any seat at or below zero is clamped to 0 and ends the match round.
						for (int i = 0; i < 4; i++) {
							if (view.playerScores[i] <= 0) {
								view.playerScores[i] = 0;
								GameCanvas.matchRoundOver = true;
							}
						}
					} else {
						// The winner delta goes to winnerSeat and the loser delta to the other
						// three; a winnerSeat outside 1 to 4 changes no score.
						if (GameMidlet.winnerSeat == 1) {
							view.playerScores[0] = view.playerScores[0] + GameCanvas.winnerScoreDelta;
							view.playerScores[1] = view.playerScores[1] + GameCanvas.loserScoreDelta;
							view.playerScores[2] = view.playerScores[2] + GameCanvas.loserScoreDelta;
							view.playerScores[3] = view.playerScores[3] + GameCanvas.loserScoreDelta;
						}
						if (GameMidlet.winnerSeat == 2) {
							view.playerScores[0] = view.playerScores[0] + GameCanvas.loserScoreDelta;
							view.playerScores[1] = view.playerScores[1] + GameCanvas.winnerScoreDelta;
							view.playerScores[2] = view.playerScores[2] + GameCanvas.loserScoreDelta;
							view.playerScores[3] = view.playerScores[3] + GameCanvas.loserScoreDelta;
						}
						if (GameMidlet.winnerSeat == 3) {
							view.playerScores[0] = view.playerScores[0] + GameCanvas.loserScoreDelta;
							view.playerScores[1] = view.playerScores[1] + GameCanvas.loserScoreDelta;
							view.playerScores[2] = view.playerScores[2] + GameCanvas.winnerScoreDelta;
							view.playerScores[3] = view.playerScores[3] + GameCanvas.loserScoreDelta;
						}
						if (GameMidlet.winnerSeat == 4) {
							view.playerScores[0] = view.playerScores[0] + GameCanvas.loserScoreDelta;
							view.playerScores[1] = view.playerScores[1] + GameCanvas.loserScoreDelta;
							view.playerScores[2] = view.playerScores[2] + GameCanvas.loserScoreDelta;
							view.playerScores[3] = view.playerScores[3] + GameCanvas.winnerScoreDelta;
						}
						if (GameCanvas.challengeMode) {
							if (++GameCanvas.challengeRoundCount > 19) {
								GameCanvas.matchRoundOver = true;
								GameCanvas.challengeRoundCount = 0;
							}
						} else if (++GameCanvas.matchRoundCount > 9) {
							GameCanvas.matchRoundOver = true;
							GameCanvas.matchRoundCount = 0;
						}
						for (int i = 0; i < 4; i++) {
							if (view.playerScores[i] <= 0) {
								view.playerScores[i] = 0;
								GameCanvas.matchRoundOver = true;
							}
						}
					}
					// Seat 1's score is capped at 3200000, in or out of a match.
					if (view.playerScores[0] > 3200000) {
						view.playerScores[0] = 3200000;
					}
				}
				view.state = 56;
			}
		} else if (view.state == 4) {
			// State 4 returns to play on the same pound key that opened it.
			if (view.poundPressed == 1) {
				view.state = 1;
				view.poundPressed = 0;
			}
		} else if (view.state == 50) {
			// State 50 returns to play on the same star key that opened it.
			if (view.starPressed == 1) {
				view.state = 1;
				view.starPressed = 0;
			}
		} else if (view.state == 51) { // in-game item menu
			// State 51: up and down cycle selectedItem 0 to 3, which stands for item slots 4 to 7,
			// resetting gameItemFlash to 20 on each move; the soft or item key closes the list.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed != 1 && view.itemKeyPressed != 1) {
					if (view.upPressed != 1 && view.num2Pressed != 1) {
						if (view.downPressed == 1 || view.num8Pressed == 1) {
							if (GameCanvas.selectedItem < 3) {
								GameCanvas.selectedItem++;
							} else {
								GameCanvas.selectedItem = 0;
							}
							view.downPressed = 0;
							view.num8Pressed = 0;
							view.gameItemFlash = 20;
						}
					} else {
						if (GameCanvas.selectedItem > 0) {
							GameCanvas.selectedItem--;
						} else {
							GameCanvas.selectedItem = 3;
						}
						view.upPressed = 0;
						view.num2Pressed = 0;
						view.gameItemFlash = 20;
					}
				} else {
					view.itemIcons = null;
					view.state = 1;
					view.gameItemFlash = 20;
					view.softKeyPressed = 0;
					view.itemKeyPressed = 0;
				}
			} else {
				// Fire first locks every slot 4..7 whose code is 999, then uses the chosen slot if
				// unlocked: slots 5 and 7 activate and cost one at once, slots 4 and 6 open the
				// option screen (52), and an empty slot is marked out of stock.
				for (int i = 4; i < 8; i++) {
					if (GameCanvas.itemCodes[i] == 999) {
						view.gameItemFlash = 0;
						GameCanvas.itemLocked[i] = true;
					}
				}
				if (!GameCanvas.itemLocked[GameCanvas.selectedItem + 4]) {
					if (GameCanvas.itemCounts[GameCanvas.selectedItem + 4] > 0) {
						if (GameCanvas.selectedItem + 4 == 5) {
							view.state = 1;
							GameCanvas.itemInUse = true;
							GameCanvas.itemActive[GameCanvas.selectedItem + 4] = true;
							view.itemTimer = 0;
							GameCanvas.itemOption = 0;
							GameCanvas.itemCounts[GameCanvas.selectedItem + 4]--;
						} else if (GameCanvas.selectedItem + 4 == 7) {
							view.state = 1;
							view.itemTimer = 0;
							GameCanvas.itemInUse = true;
							GameCanvas.itemActive[GameCanvas.selectedItem + 4] = true;
							GameCanvas.itemOption = 0;
							GameCanvas.itemCounts[GameCanvas.selectedItem + 4]--;
						} else {
							view.state = 52;
							GameCanvas.itemOption = 0;
						}
					} else {
						GameCanvas.itemOutOfStock[GameCanvas.selectedItem + 4] = true;
						view.gameItemFlash = 0;
					}
				}
				view.itemIcons = null;
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 52) { // item option
			// State 52: left and right cycle itemOption 0 to 2. Fire on slot 6 opens state 53 and
			// costs one; otherwise it activates the item and costs one.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 51;
					view.softKeyPressed = 0;
				} else if (view.leftPressed != 1 && view.num4Pressed != 1) {
					if (view.rightPressed == 1 || view.num6Pressed == 1) {
						if (GameCanvas.itemOption < 2) {
							GameCanvas.itemOption++;
						} else {
							GameCanvas.itemOption = 0;
						}
						view.rightPressed = 0;
						view.num6Pressed = 0;
					}
				} else {
					if (GameCanvas.itemOption > 0) {
						GameCanvas.itemOption--;
					} else {
						GameCanvas.itemOption = 2;
					}
					view.leftPressed = 0;
					view.num4Pressed = 0;
				}
			} else if (GameCanvas.selectedItem + 4 == 6) {
				view.state = 53;
				GameCanvas.itemCounts[GameCanvas.selectedItem + 4]--;
			} else {
				view.state = 1;
				GameCanvas.itemInUse = true;
				GameCanvas.itemActive[GameCanvas.selectedItem + 4] = true;
				GameCanvas.itemCounts[GameCanvas.selectedItem + 4]--;
				view.itemTimer = 0;
			}
		} else if (view.state == 53) {
			// State 53: the soft key returns to the item list.
			if (view.softKeyPressed == 1) {
				view.state = 51;
				view.softKeyPressed = 0;
			}
		} else if (view.state == 54) {
			// State 54: the soft key skips to loading at step 4; fire opens the pre-round list
			// (55) and also sets step 4.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 44;
					view.loadStep = 4;
					view.softKeyPressed = 0;
				}
			} else {
				GameCanvas.selectedItem = 0;
				view.state = 55;
				view.loadStep = 4;
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 55) { // pre-round item menu
			// State 55: the same list over slots 0 to 3. Using an item sets its itemActive flag,
			// which loadStep 9 and dealHands check, returns to loading at step 4 and sets
			// loadingPaused, which stops run() from advancing the step.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 44;
					view.loadStep = 4;
					view.preItemFlash = 20;
					view.softKeyPressed = 0;
					view.itemIcons = null;
				} else if (view.upPressed != 1 && view.num2Pressed != 1) {
					if (view.downPressed == 1 || view.num8Pressed == 1) {
						if (GameCanvas.selectedItem < 3) {
							GameCanvas.selectedItem++;
						} else {
							GameCanvas.selectedItem = 0;
						}
						view.downPressed = 0;
						view.num8Pressed = 0;
						view.preItemFlash = 20;
					}
				} else {
					if (GameCanvas.selectedItem > 0) {
						GameCanvas.selectedItem--;
					} else {
						GameCanvas.selectedItem = 3;
					}
					view.upPressed = 0;
					view.num2Pressed = 0;
					view.preItemFlash = 20;
				}
			} else {
				for (int i = 0; i < 4; i++) {
					if (GameCanvas.itemCodes[i] == 999) {
						view.preItemFlash = 0;
						GameCanvas.itemLocked[i] = true;
					}
				}
				if (!GameCanvas.itemLocked[GameCanvas.selectedItem]) {
					if (GameCanvas.itemCounts[GameCanvas.selectedItem] > 0) {
						view.state = 44;
						view.loadStep = 4;
						view.itemTimer = 0;
						GameCanvas.loadingPaused = true;
						GameCanvas.itemActive[GameCanvas.selectedItem] = true;
						GameCanvas.itemOption = 0;
						GameCanvas.itemCounts[GameCanvas.selectedItem]--;
					} else {
						GameCanvas.itemOutOfStock[GameCanvas.selectedItem] = true;
						view.preItemFlash = 0;
					}
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
				view.itemIcons = null;
			}
		} else if (view.state == 58) {
			// State 58: help text opened from the pause menu, scrolled like state 72; the soft key
			// returns to the pause menu.
			if (view.softKeyPressed == 1) {
				view.state = 60;
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textOffset -= 3;
					if (view.textOffset + view.font.getHeight() * view.textLines.length < 50) {
						view.textOffset = view.viewHeight;
					}
				}
			} else {
				view.textOffset += 3;
				if (view.textOffset > view.viewHeight) {
					view.textOffset = -view.font.getHeight() * view.textLines.length + 50;
				}
			}
		} else if (view.state == 111) {
			// State 111: fire toggles soundEnabled; the soft key returns to the pause menu.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 60;
					view.softKeyPressed = 0;
				}
			} else {
				if (GameCanvas.soundEnabled) {
					GameCanvas.soundEnabled = false;
				} else {
					GameCanvas.soundEnabled = true;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 60) { // pause menu
			// State 60, the pause menu: four entries wrapping, 0 resumes, 1 sound (111), 2 help
			// (58), 3 abandons the round. Up and down return right after moving.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 1;
					view.softKeyPressed = 0;
				} else {
					if (view.upPressed == 1 || view.num2Pressed == 1) {
						if (GameCanvas.pauseMenuIndex > 0) {
							GameCanvas.pauseMenuIndex--;
						} else {
							GameCanvas.pauseMenuIndex = 3;
						}
						view.upPressed = 0;
						view.num2Pressed = 0;
						return;
					}
					if (view.downPressed == 1 || view.num8Pressed == 1) {
						if (GameCanvas.pauseMenuIndex < 3) {
							GameCanvas.pauseMenuIndex++;
						} else {
							GameCanvas.pauseMenuIndex = 0;
						}
						view.downPressed = 0;
						view.num8Pressed = 0;
						return;
					}
				}
			} else {
				if (GameCanvas.pauseMenuIndex == 0) {
					view.state = 1;
				} else if (GameCanvas.pauseMenuIndex == 1) {
					view.state = 111;
				} else if (GameCanvas.pauseMenuIndex == 2) {
					view.textLines = GameCanvas.wrapText(GameCanvas.helpText, view.viewWidth - 20, view.font, '\n');
					view.state = 58;
				} else {
					// Abandoning repeats the round reset of processSetupInput, then resetGame and
					// the main menu.
					view.focusIndex = -1;
					GameCanvas.actionHint = null;
					for (int i = 0; i < 8; i++) {
						GameCanvas.itemActive[i] = false;
					}
					if (!game.dealerKeeps) {
						GameMidlet.dealerSeat = Table.nextDealer(GameMidlet.dealerSeat);
						GameMidlet.roundCount++;
					}
					view.roundActive = false;
					resetTable();
					view.loadStep = 0;
					GameCanvas.handScrollStart = 0;
					GameCanvas.handScrollEnd = 13;
					GameCanvas.meldScrollStart = 0;
					GameCanvas.meldScrollEnd = 13;
					GameCanvas.resetGame();
					view.resetMenu();
					view.state = 70;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 100) {
			// State 100 only scrolls; soft and fire presses are cleared with no other effect.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.softKeyPressed = 0;
				} else if (view.upHeld != 1 && view.num2Held != 1) {
					if (view.downHeld == 1 || view.num8Held == 1) {
						view.textScroll -= 3;
					}
				} else {
					view.textScroll += 3;
				}
			} else {
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 61) { // shop menu
			// State 61, the shop: two entries wrapping; 0 opens the score purchase (62), 1 the
			// item list (63).
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 1;
					view.softKeyPressed = 0;
				} else {
					if (view.upPressed == 1 || view.num2Pressed == 1) {
						if (GameCanvas.shopMenuIndex > 0) {
							GameCanvas.shopMenuIndex--;
						} else {
							GameCanvas.shopMenuIndex = 1;
						}
						view.upPressed = 0;
						view.num2Pressed = 0;
						return;
					}
					if (view.downPressed == 1 || view.num8Pressed == 1) {
						if (GameCanvas.shopMenuIndex < 1) {
							GameCanvas.shopMenuIndex++;
						} else {
							GameCanvas.shopMenuIndex = 0;
						}
						view.downPressed = 0;
						view.num8Pressed = 0;
						return;
					}
				}
			} else {
				if (GameCanvas.shopMenuIndex == 0) {
					GameCanvas.coinPurchaseState = 0;
					view.textScroll = 0;
					GameCanvas.wrapText(GameCanvas.promptTexts[0], view.viewWidth - 20, view.font, '\n');
					view.state = 62;
				} else if (GameCanvas.shopMenuIndex == 1) {
					view.textScroll = 0;
					view.state = 63;
					GameCanvas.shopItemIndex = 0;
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 62) { // score purchase
			// State 62: while coinPurchaseState is 0 a purchase is attempted on this tick; success
			// adds 10000 to seat 1 and one random item. Fire after success returns to the shop;
			// after failure it sets the state back to 0, so the next tick attempts again.
			if (GameCanvas.coinPurchaseState == 0) {
				settings = Billing.getInstance();
				if (settings.purchase(GameMidlet.instance, view, 1, GameCanvas.promptTexts[0], 1)) {
					view.playerScores[0] += 10000;
					int i = Math.abs(new Random().nextInt()) % 8;
					GameCanvas.itemCounts[i]++;
					GameCanvas.coinPurchaseState = 1;
				} else {
					GameCanvas.coinPurchaseState = 2;
				}
			}
			if (view.firePressed == 1 && GameCanvas.inputReady) {
				if (GameCanvas.coinPurchaseState != 0) {
					if (GameCanvas.coinPurchaseState == 1) {
						GameCanvas.coinPurchaseState = 0;
						view.state = 61;
					} else {
						GameCanvas.coinPurchaseState = 0;
					}
				}
				view.num5Pressed = 0;
				view.firePressed = 0;
			} else if (view.softKeyPressed == 1) {
				view.state = 61;
				GameCanvas.coinPurchaseState = 0;
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textScroll -= 3;
				}
			} else {
				view.textScroll += 3;
			}
		} else if (view.state == 63) { // item shop list
			// State 63: eight entries wrapping; fire wraps the text of promptTexts[index + 2]
			// (entry 0 uses 2, entry 7 uses 9) and opens the purchase screen.
			if (view.num5Pressed != 1 && view.firePressed != 1) {
				if (view.softKeyPressed == 1) {
					view.state = 61;
					view.softKeyPressed = 0;
				} else if (view.upPressed != 1 && view.num2Pressed != 1) {
					if (view.downPressed == 1 || view.num8Pressed == 1) {
						if (GameCanvas.shopItemIndex < 7) {
							GameCanvas.shopItemIndex++;
						} else {
							GameCanvas.shopItemIndex = 0;
						}
						view.downPressed = 0;
						view.num8Pressed = 0;
					}
				} else {
					if (GameCanvas.shopItemIndex > 0) {
						GameCanvas.shopItemIndex--;
					} else {
						GameCanvas.shopItemIndex = 7;
					}
					view.upPressed = 0;
					view.num2Pressed = 0;
				}
			} else {
				if (GameCanvas.shopItemIndex == 0) {
					GameCanvas.wrapText(GameCanvas.promptTexts[2], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 1) {
					GameCanvas.wrapText(GameCanvas.promptTexts[3], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 2) {
					GameCanvas.wrapText(GameCanvas.promptTexts[4], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 3) {
					GameCanvas.wrapText(GameCanvas.promptTexts[5], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 4) {
					GameCanvas.wrapText(GameCanvas.promptTexts[6], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 5) {
					GameCanvas.wrapText(GameCanvas.promptTexts[7], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 6) {
					GameCanvas.wrapText(GameCanvas.promptTexts[8], view.viewWidth - 20, view.font, '\n');
				} else if (GameCanvas.shopItemIndex == 7) {
					GameCanvas.wrapText(GameCanvas.promptTexts[9], view.viewWidth - 20, view.font, '\n');
				}
				view.state = 64;
				GameCanvas.itemPurchaseState = 0;
				view.textScroll = 0;
				view.num5Pressed = 0;
				view.firePressed = 0;
			}
		} else if (view.state == 64) { // item purchase
			// State 64: the purchase runs while itemPurchaseState is 0. Entry 6 gains 5, entries 3
			// and 4 gain 2, and any other entry 1; fire after either outcome, or the soft key,
			// returns to the list.
			if (GameCanvas.itemPurchaseState == 0) {
				settings = Billing.getInstance();
				if (settings.purchase(GameMidlet.instance, view, 1, "\u8d2d\u4e70\u8be5\u7b26\u7eb8", 2)) {
					if (GameCanvas.shopItemIndex != 3 && GameCanvas.shopItemIndex != 4) {
						if (GameCanvas.shopItemIndex == 6) {
							GameCanvas.itemCounts[GameCanvas.shopItemIndex] += 5;
						} else {
							GameCanvas.itemCounts[GameCanvas.shopItemIndex]++;
						}
					} else {
						GameCanvas.itemCounts[GameCanvas.shopItemIndex] += 2;
					}
					GameCanvas.itemPurchaseState = 1;
				} else {
					GameCanvas.itemPurchaseState = 2;
				}
			}
			if (view.firePressed == 1 && GameCanvas.inputReady) {
				if (GameCanvas.itemPurchaseState != 0) {
					if (GameCanvas.itemPurchaseState == 1) {
						GameCanvas.itemPurchaseState = 0;
						view.state = 63;
					} else if (GameCanvas.itemPurchaseState == 2) {
						GameCanvas.itemPurchaseState = 0;
						view.state = 63;
					}
				}
				view.textScroll = 0;
				view.num5Pressed = 0;
				view.firePressed = 0;
			} else if (view.softKeyPressed == 1) {
				view.state = 63;
				GameCanvas.itemPurchaseState = 0;
				view.softKeyPressed = 0;
			} else if (view.upHeld != 1 && view.num2Held != 1) {
				if (view.downHeld == 1 || view.num8Held == 1) {
					view.textScroll -= 3;
				}
			} else {
				view.textScroll += 3;
			}
		} else if (view.state == 1) { // playing
			// State 1, play. With the purchase prompt open this mirrors state 56, except that
			// success simply closes the prompt and play goes on.
			if (GameCanvas.purchasePromptShown) {
				if (view.firePressed == 1) {
					if (view.purchaseState == 0) {
						for (int count = ChargeRecord.count; count < 0; count++) {
							if (GameCanvas.checkCharge(GameCanvas.chargeNumber, GameCanvas.chargeMessage)) {
								if (ChargeRecord.charge()) {
									view.purchaseState = 1;
								}
								if (!view.chargeRetry) {
									break;
								}
							} else {
								view.purchaseState = 2;
							}
						}
					} else if (view.purchaseState == 1) {
						view.state = 1;
						GameCanvas.purchasePromptShown = false;
					} else if (view.purchaseState == 2) {
						view.purchaseState = 0;
					}
					view.num5Pressed = 0;
					view.firePressed = 0;
				} else if (view.softKeyPressed == 1) {
					if (view.purchaseState != 1) {
						returnToLobby();
						view.resetMenu();
						view.state = 70;
						GameCanvas.purchasePromptShown = false;
					}
					view.softKeyPressed = 0;
				} else if (view.upHeld != 1 && view.num2Held != 1) {
					if (view.downHeld == 1 || view.num8Held == 1) {
						view.textScroll -= 3;
					}
				} else {
					view.textScroll += 3;
				}
			} else {
				// Otherwise fire opens the pause menu, the soft key the shop, the item key the
				// item list, pound and star their own screens; each returns at once, so only one
				// applies per tick.
				if (view.firePressed == 1) {
					view.state = 60;
					view.firePressed = 0;
					GameCanvas.pauseMenuIndex = 0;
					return;
				}
				if (view.softKeyPressed == 1) {
					view.state = 61;
					GameCanvas.shopMenuIndex = 0;
					view.softKeyPressed = 0;
					return;
				}
				if (view.itemKeyPressed == 1) {
					GameCanvas.selectedItem = 0;
					view.state = 51;
					view.itemKeyPressed = 0;
					return;
				}
				if (view.poundPressed == 1) {
					view.state = 4;
					view.focusIndex = -1;
					view.poundPressed = 0;
					return;
				}
				if (view.starPressed == 1) {
					view.state = 50;
					view.focusIndex = -1;
					view.starPressed = 0;
					return;
				}
				if (view.inputMode == 0) { // choosing a discard
					// 4 and 6 move the selection; 5 discards the selected tile. eventPending is
					// set even with no tile selected, and that case returns without clearing
					// num5Pressed.
					view.focusIndex = -1;
					if (view.num4Pressed == 1) {
						moveSelection(4);
					} else if (view.num6Pressed == 1) {
						moveSelection(6);
					} else if (view.num2Pressed != 1 && view.num8Pressed != 1 && view.num5Pressed == 1) {
						GameCanvas.eventPending = true;
						if (view.selectedTile == null) {
							return;
						}
						view.actionsVisible = false;
						view.hintVisible = false;
						game.discard(view.selectedTile);
						view.selectedTile = null;
						view.num5Pressed = 0;
					}
				} else if (view.inputMode == 1) { // choosing an action
					// Action keys: 2 win, 8 kong, 6 pong, 4 chow, each only when actionAvailable
					// allows it; 5 passes. The checks are separate ifs, so more than one can run
					// in one tick.
					if (view.num2Pressed == 1 && view.actionAvailable[0]) {
						view.hideActionMenu();
						runAction(0);
						view.num2Pressed = 0;
					}
					if (view.num8Pressed == 1 && view.actionAvailable[1]) {
						view.hideActionMenu();
						runAction(1);
						view.num8Pressed = 0;
					}
					if (view.num6Pressed == 1 && view.actionAvailable[2]) {
						view.hideActionMenu();
						runAction(2);
						view.num6Pressed = 0;
					}
					if (view.num4Pressed == 1 && view.actionAvailable[3]) {
						view.hideActionMenu();
						runAction(3);
						view.num4Pressed = 0;
					}
					if (view.num5Pressed == 1) {
						view.hideActionMenu();
						runAction(4);
						view.num5Pressed = 0;
					}
				} else if (view.inputMode == 2) { // choosing a chow
					// 4 and 6 move among the chow options; 5 declares the one at choiceIndex and
					// returns to discard mode.
					if (view.num4Pressed == 1) {
						moveCursor(-1);
					} else if (view.num6Pressed == 1) {
						moveCursor(1);
					} else if (view.num5Pressed == 1) {
						view.inputMode = 0;
						view.defaultChoice = 0;
						game.declareChow(view.chowOptions[view.choiceIndex]);
						GameCanvas.actionHint = null;
						view.choiceIndex = 0;
						view.num5Pressed = 0;
					}
				} else if (view.inputMode == 3) { // choosing a kong
					if (view.num4Pressed == 1) {
						shiftIndex(-1);
					} else if (view.num6Pressed == 1) {
						shiftIndex(1);
					} else if (view.num5Pressed == 1) {
						view.inputMode = 0;
						view.kongOptions.removeAllElements();
						// The kong is declared by its 1-based position, choiceIndex + 1.
						game.declareKong(view.choiceIndex + 1);
						GameCanvas.actionHint = null;
						view.choiceIndex = 0;
						view.num5Pressed = 0;
					}
				}
			}
		}
		
		// The animation step runs after every screen handler that did not return early.
		if (view.animating) {
			view.updateAnimation();
		}
	}
	
	/**
	 * Moves the highlight through game.table.tiles: arrow 4 goes left, wrapping from index 0 to 13
	 * - 3 * melds, and arrow 6 goes right, wrapping from the last index to 0. Example: with one
	 * meld, left from 0 lands on 10. view.selectedTile must be non-null.
	 */
	private void moveSelection(int arrow) {
		int meldTiles = Table.melds[0].size() * 3;
		Vector tiles = game.table.tiles;
		int size = tiles.size();
		int index = tiles.indexOf(view.selectedTile);
		if (arrow == 4) {
			index = index == 0 ? 13 - meldTiles : index - 1;
		} else if (arrow == 6) {
			index = index == size - 1 ? 0 : index + 1;
		}
		view.selectedTile.selected = false;
		view.selectedTile = (Tile) tiles.elementAt(index);
		view.selectedTile.selected = true;
	}

	/**
	 * Runs the chosen action: 0 win, 1 kong, 2 pong, 3 chow, 4 pass and back to discard mode.
	 */
	private void runAction(int action) {
		if (action == 0) {
			game.declareWin();
		} else if (action == 1) {
			// A single kong option is declared at once as number 1 and any selected tile is
			// cleared; with more options, kong choice mode starts.
			if (view.kongOptions.size() == 1) {
				view.kongOptions.removeAllElements();
				game.declareKong(1);
				if (view.selectedTile != null) {
					view.selectedTile.selected = false;
					view.selectedTile = null;
				}
				GameCanvas.actionHint = null;
			} else {
				view.inputMode = 3;
				// shiftIndex(0) only brings choiceIndex back into range for the current options.
				shiftIndex(0);
			}
		} else if (action == 2) {
			game.declarePong();
			GameCanvas.actionHint = null;
		} else if (action == 3) {
			// A single chow choice is declared at once with defaultChoice; otherwise chow choice
			// mode starts at option 0 if present, else 1, with that option's tiles 1 and 2
			// highlighted.
			if (view.choiceCount == 1) {
				game.declareChow(view.chowOptions[view.defaultChoice]);
				GameCanvas.actionHint = null;
			} else {
				view.inputMode = 2;
				if (view.chowOptions[0] != null) {
					view.choiceIndex = 0;
				} else {
					view.choiceIndex = 1;
				}
				view.chowOptions[view.choiceIndex][1].selected = true;
				view.chowOptions[view.choiceIndex][2].selected = true;
			}
		} else if (action == 4) {
			view.inputMode = 0;
			game.pass();
		}
	}
	
	/**
	 * Moves choiceIndex by step, wrapping at both ends of kongOptions. Example: with 3 options, 2
	 * + 1 gives 0 and 0 - 1 gives 2.
	 */
	private void shiftIndex(int step) {
		view.choiceIndex += step;
		if (view.choiceIndex >= view.kongOptions.size()) {
			view.choiceIndex = 0;
		}
		if (view.choiceIndex < 0) {
			view.choiceIndex = view.kongOptions.size() - 1;
		}
	}
	
	/**
	 * Moves among the three chowOptions slots, skipping a null neighbour, so at most one slot may
	 * be null. Left from 0 goes to 2, or 1 when 2 is null; right from 0 goes to 1, or 2 when 1 is
	 * null. The highlight moves from the old option's tiles 1 and 2 to the new one's.
	 */
	private void moveCursor(int direction) {
		view.chowOptions[view.choiceIndex][1].selected = false;
		view.chowOptions[view.choiceIndex][2].selected = false;
		if (direction == -1) {
			if (view.choiceIndex == 0) {
				if (view.chowOptions[2] != null) {
					view.choiceIndex = 2;
				} else {
					view.choiceIndex = 1;
				}
			} else if (view.choiceIndex == 1) {
				if (view.chowOptions[0] != null) {
					view.choiceIndex = 0;
				} else {
					view.choiceIndex = 2;
				}
			} else if (view.choiceIndex == 2) {
				if (view.chowOptions[1] == null) {
					view.choiceIndex = 0;
				} else {
					view.choiceIndex = 1;
				}
			}
		} else if (direction == 1) {
			if (view.choiceIndex == 0) {
				if (view.chowOptions[1] == null) {
					view.choiceIndex = 2;
				} else {
					view.choiceIndex = 1;
				}
			} else if (view.choiceIndex == 1) {
				if (view.chowOptions[2] != null) {
					view.choiceIndex = 2;
				} else {
					view.choiceIndex = 0;
				}
			} else if (view.choiceIndex == 2) {
				if (view.chowOptions[0] != null) {
					view.choiceIndex = 0;
				} else {
					view.choiceIndex = 1;
				}
			}
		}
		view.chowOptions[view.choiceIndex][1].selected = true;
		view.chowOptions[view.choiceIndex][2].selected = true;
	}
	
	/**
	 * Discards all per-round data: seats disposed, deck emptied and dropped, arrays and event
	 * queue nulled, a new Table and zeroed score changes. It turns setup mode on at state 44 so
	 * run() reloads; callers then set loadStep and, when needed, another state.
	 */
	private void resetTable() {
		for (int i = 0; i < 4; i++) {
			if (players[i] != null) { players[i].dispose(); }
		}
		deck.removeAllElements();
		deck = null;
		hands = null;
		flowers = null;
		seatStatus = null;
		seatMelds = null;
		eventQueue = null;
		game.table = new Table();
		for (int i = 0; i < 4; i++) { game.scoreChanges[i] = 0; }
		view.setupMode = true; 
		view.state = 44;
	}
	
	}
