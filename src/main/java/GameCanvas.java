/*
 * Draws each screen of the game from the state number, turns key presses into flags for GameLoop,
 * and holds the menu, match, item and purchase fields that GameLoop and GameMidlet read and set.
 * keyPressed sets one flag per key, or moves a few states itself, and paint clears the one-tick
 * flags after drawing. Scores, opponents and item counts persist across runs as int arrays in a
 * three-record store, reached through readRecord and writeRecord. opponentOrder is a sequence of
 * characters 1 to 12 that shuffleOpponents, setChallengeLevel and orderFirst rearrange before
 * prepareMatch seats its first three.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The screen: it paints the state that GameLoop runs, turns keys into the flags GameLoop reads once
 * a tick, holds the texts, the match and the items, and keeps the saved records.
 */
public class GameCanvas extends Canvas {
	
	// Screen state, set by GameLoop and by the key handler.
	public int state = 81;
	/**
	 * True from beginMatch until GameMidlet.showHand puts the round on screen.
	 */
	public boolean setupMode = true;
	public int loadStep;
	public int viewWidth, viewHeight;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int speedLevel = 2;
	public boolean animating = true;
	public int animFrame;
	/**
	 * State 81, the first screen, draws this text above a yes/no line.
	 */
	public String pendingDialog = "\u662f\u5426\u5f00\u542f\u58f0\u97f3?";
	
	// Key flags: 1 while pressed, cleared by GameLoop or at the end of paint; Held until released.
	public int upPressed, downPressed, leftPressed, rightPressed, firePressed;
	public int num2Pressed, num4Pressed, num5Pressed, num6Pressed, num8Pressed;
	public int starPressed, poundPressed, softKeyPressed, itemKeyPressed, startKeyPressed;
	public int upHeld, downHeld, num2Held, num8Held;
	/**
	 * Set by paint: true only when the previous paint showed the same state, so the first frame of
	 * any new screen reports false.
	 */
	public static boolean inputReady;
	/**
	 * Starts at -1, which matches no state, so the very first paint also sets inputReady false.
	 */
	private int paintedState = -1;
	
	// Menus and texts.
	public int menuIndex;
	public int textOffset, textScroll;
	public String[] textLines = new String[0];
	/**
	 * Static and replaced by every wrapText call; the purchase screens and state 56 draw whatever
	 * the last call left here.
	 */
	public static String[] wrappedLines = new String[0];
	public int focusIndex = -1;
	public int cursorIndex;
	public static int cursorOffset;
	public static int pauseMenuIndex, shopMenuIndex, shopItemIndex, modeMenuIndex, resumeChoice;
	public static int recordPage, recordScroll;
	public static int returnState;
	public static boolean savedSoundEnabled, soundEnabled;
	
	// The round on screen.
	public Tile selectedTile;
	/**
	 * -1 (GameMidlet.WAITING) while the other seats act, 0 while choosing a discard, 1 with the
	 * action menu open; 2 and 3 make paintTable show choiceIndex + 1 instead of the hint.
	 */
	public int inputMode;
	public boolean actionsVisible, hintVisible, opponentTurn, roundActive, roundWon;
	/**
	 * Indexed as GameMidlet.openActions fills it: 0 win, 1 kong, 2 pong, 3 chow.
	 */
	public boolean[] actionAvailable = new boolean[4];
	/**
	 * One entry per run position around the discard; an entry stays null when seat 1 lacks the two
	 * tiles for it.
	 */
	public Tile[][] chowOptions = new Tile[3][];
	public int choiceCount, choiceIndex, defaultChoice;
	public Vector kongOptions = new Vector();
	public static String actionHint;
	public static boolean eventPending, roundStarted, canDeclareWin;
	public static boolean chowPrompt, pongPrompt, kongPrompt, winPrompt;
	public static int handScrollStart, handScrollEnd = 13, meldScrollStart, meldScrollEnd = 13;
	public static int bonusScore, itemBonusScore, winnerScoreDelta, loserScoreDelta;
	
	// The match.
	public int[] playerScores = new int[4];
	public boolean freshStart;
	public static boolean matchMode, challengeMode, matchRoundOver, gameOver, gameWon;
	public static int matchRoundCount, challengeRoundCount, challengeStage, challengeLevel;
	public static int opponentIndex;
	/**
	 * Holds each character 1 to 12 once; prepareMatch seats the first three.
	 */
	public static int[] opponentOrder = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	public static int seat2Character = 1, seat3Character = 2, seat4Character = 3;
	public static int opponentCursor, confirmCount;
	public static boolean randomConfirmed, randomHighlighted;
	public static boolean[] opponentPicked = new boolean[3];
	public static int[] pickedOpponents = new int[3];
	/**
	 * Indexed directly by character number, so characters 1 to 12 each have a slot.
	 */
	private Image[] portraits = new Image[13];
	
	// Saved records.
	public int activationCount, hasSave, saveState, chargeSaveState;
	public int savedPlayerScore, savedMatchRounds, savedChallengeRounds;
	public int[] savedOpponentScores = new int[3];
	public int[] savedOpponents = new int[4];
	public int[] savedItemCounts = new int[8];
	
	// Items: 0..3 before a round, 4..7 in play. Each starts with one in stock.
	public static int[] itemCounts = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static int[] itemCodes = new int[8];
	public static boolean[] itemActive = new boolean[8];
	public static boolean[] itemLocked = new boolean[8];
	public static boolean[] itemOutOfStock = new boolean[8];
	public static int selectedItem, itemOption;
	public static boolean itemInUse, loadingPaused;
	public int itemTimer, gameItemFlash, preItemFlash;
	public Image[] itemIcons;
	
	// Purchases and charges.
	public int purchaseState;
	public boolean chargeRetry;
	public static int coinPurchaseState, itemPurchaseState, continuePurchaseState;
	public static boolean purchasePromptShown;
	public static boolean chargeEnabled = true;
	public static int chargeLimit = 0;
	public static String chargeNumber = "00000";
	public static String chargeMessage = "MJ";
	public static String moreGamesUrl = "http://localhost/";
	
	public static String helpText = "2 4 6 8\u6216\u65b9\u5411\u952e\u79fb\u52a8,5\u6216\u786e\u8ba4\u952e\u9009\u62e9\u3002\n\u6253\u724c: 4 6\u9009\u724c,5\u51fa\u724c\u3002\n2\u80e1 8\u6760 6\u78b0 4\u5403 5\u8fc7\u3002\n*\u770b\u724c\u6cb3,#\u770b\u5206\u6570\u3002\n\u5de6\u8f6f\u952e\u9053\u5177,\u53f3\u8f6f\u952e\u5546\u5e97,\u786e\u8ba4\u952e\u6682\u505c\u3002";
	public static String aboutText = "\u9ebb\u5c06 1.0\nMIDP 2.0";
	public static String[] itemNames = { "\u597d\u724c\u7b26", "\u4e09\u5143\u7b26", "\u56db\u559c\u7b26", "\u4e03\u5bf9\u7b26", "\u7981\u78b0\u7b26", "\u63d0\u793a\u7b26", "\u900f\u89c6\u7b26", "\u52a0\u500d\u7b26" };
	/**
	 * Index 11 is the text that keyPressed wraps for state 57.
	 */
	public static String[] promptTexts = {
		"\u8d2d\u4e7010000\u5206",
		"",
		"\u597d\u724c\u7b26: \u5f00\u5c40\u53d1\u4e00\u624b\u597d\u724c",
		"\u4e09\u5143\u7b26: \u5f00\u5c40\u53d1\u4e09\u5143\u724c",
		"\u56db\u559c\u7b26: \u5f00\u5c40\u53d1\u56db\u559c\u724c",
		"\u4e03\u5bf9\u7b26: \u5f00\u5c40\u53d1\u4e03\u5bf9\u724c",
		"\u7981\u78b0\u7b26: \u4e00\u4f4d\u5bf9\u624b\u672c\u5c40\u4e0d\u80fd\u5403\u78b0\u6760\u80e1",
		"\u63d0\u793a\u7b26: \u6807\u51fa\u8be5\u6253\u7684\u724c",
		"\u900f\u89c6\u7b26: \u770b\u4e00\u4f4d\u5bf9\u624b\u7684\u724c",
		"\u52a0\u500d\u7b26: \u672c\u5c40\u5f97\u5206\u5f52\u4f60",
		"",
		"\u6fc0\u6d3b\u6e38\u620f,\u7ee7\u7eed\u6e38\u620f\u9700\u4ed8\u8d39\u3002" };
	
	/**
	 * Full-screen mode is set before the size is read, so viewWidth and viewHeight get the
	 * full-screen size.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		viewWidth = getWidth();
		viewHeight = getHeight();
		loadProfile();
	}
	
	protected void sizeChanged(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}
	
	/**
	 * startKeyPressed is set for any key before the other checks, so every press counts as a start
	 * key.
	 */
	protected void keyPressed(int keyCode) {
		startKeyPressed = 1;
		int action = getGameAction(keyCode);
		// Entries and exits that GameLoop's handler lacks.
		if (state == 70 && keyCode == -7) {
			state = 89;
		} else if (state == 94 && (action == FIRE || keyCode == KEY_NUM5)) {
			if (modeMenuIndex == 0) {
				shuffleOpponents();
				initModeMenu();
				state = 91;
			} else {
				state = 92;
			}
		} else if (state == 94 && keyCode == -7) {
			state = 90;
		} else if (state == 10 && (action == FIRE || keyCode == KEY_NUM5)) {
			resetGame();
			resetMenu();
			state = 70;
		} else if (state == 56 && gameOver && !purchasePromptShown && keyCode == -7) {
			textScroll = 0;
			wrapText(promptTexts[11], viewWidth - 20, font, '\n');
			state = 57;
		} else if (keyCode == KEY_NUM2) {
			num2Pressed = num2Held = 1;
		} else if (keyCode == KEY_NUM4) {
			num4Pressed = 1;
		} else if (keyCode == KEY_NUM5) {
			num5Pressed = 1;
		} else if (keyCode == KEY_NUM6) {
			num6Pressed = 1;
		} else if (keyCode == KEY_NUM8) {
			num8Pressed = num8Held = 1;
		} else if (keyCode == KEY_STAR) {
			starPressed = 1;
		} else if (keyCode == KEY_POUND) {
			poundPressed = 1;
		} else if (keyCode == -6) {
			itemKeyPressed = 1;
		} else if (keyCode == -7) {
			softKeyPressed = 1;
		} else if (action == UP) {
			upPressed = upHeld = 1;
		} else if (action == DOWN) {
			downPressed = downHeld = 1;
		} else if (action == LEFT) {
			leftPressed = 1;
		} else if (action == RIGHT) {
			rightPressed = 1;
		} else if (action == FIRE) {
			firePressed = 1;
		}
	}
	
	/**
	 * Each test stands alone, so a release clears every Held flag it matches; the one-tick Pressed
	 * flags are left to paint and GameLoop.
	 */
	protected void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		if (keyCode == KEY_NUM2) { num2Held = 0; }
		if (keyCode == KEY_NUM8) { num8Held = 0; }
		if (action == UP) { upHeld = 0; }
		if (action == DOWN) { downHeld = 0; }
	}
	
	// Leaving the screen pauses the game, silent, until the soft key.
	protected void hideNotify() {
		// The guard keeps a second hide from overwriting returnState with 110 and
		// savedSoundEnabled with the already muted false.
		if (state != 110) {
			returnState = state;
			savedSoundEnabled = soundEnabled;
			soundEnabled = false;
			state = 110;
		}
	}
	
	/**
	 * Called once a tick; the two flash counters count down and stop at zero.
	 */
	public void updateAnimation() {
		animFrame++;
		if (gameItemFlash > 0) { gameItemFlash--; }
		if (preItemFlash > 0) { preItemFlash--; }
		// An item takes effect a second after its use.
		if ((itemInUse || loadingPaused) && ++itemTimer > 10) {
			itemInUse = false;
			loadingPaused = false;
			// drawTiles reads hintVisible to underline the suggested discard in seat 1's hand.
			if (itemActive[5]) { hintVisible = true; }
		}
	}
	
	public void hideActionMenu() {
		actionsVisible = false;
		for (int i = 0; i < 4; i++) { actionAvailable[i] = false; }
	}
	
	public void resetMenu() {
		menuIndex = 0;
		textScroll = 0;
	}
	
	public void initModeMenu() {
		for (int i = 0; i < 3; i++) { opponentPicked[i] = false; }
		opponentCursor = 0;
		confirmCount = 0;
		challengeLevel = 0;
	}
	
	/**
	 * Only clears flags and counters; callers such as prepareMatch and loadProgress then set the
	 * mode themselves.
	 */
	public static void resetGame() {
		gameOver = false;
		gameWon = false;
		matchRoundOver = false;
		matchRoundCount = 0;
		challengeRoundCount = 0;
		challengeMode = false;
		matchMode = false;
	}
	
	/**
	 * Walks positions 11 down to 1, swapping each with a random position at or below it.
	 */
	private static void shuffleOpponents() {
		Random random = new Random();
		for (int i = 11; i > 0; i--) {
			int j = Math.abs(random.nextInt()) % (i + 1);
			int swap = opponentOrder[i];
			opponentOrder[i] = opponentOrder[j];
			opponentOrder[j] = swap;
		}
	}
	
	// The picked slots' characters go first; slot s is character s + 1, slot 12 is 12.
	public static void assignPickedOpponents() {
		int[] first = new int[3];
		// For example, picked slots {0, 4, 12} become characters {1, 5, 12}.
		for (int i = 0; i < 3; i++) { first[i] = pickedOpponents[i] == 12 ? 12 : pickedOpponents[i] + 1; }
		orderFirst(first);
	}
	
	// The first three characters given lead opponentOrder; the others keep their order.
	static void orderFirst(int[] first) {
		// For example, with opponentOrder 1 to 12 and first {5, 2, 9}, the result is 5, 2, 9, 1,
		// 3, 4, 6, 7, 8, 10, 11, 12. It fills exactly twelve slots only when the three are
		// distinct and all present in opponentOrder.
		int[] order = new int[12];
		System.arraycopy(first, 0, order, 0, 3);
		int n = 3;
		for (int i = 0; i < 12; i++) {
			if (opponentOrder[i] != order[0] && opponentOrder[i] != order[1] && opponentOrder[i] != order[2]) { order[n++] = opponentOrder[i]; }
		}
		// The array is replaced rather than edited, so an earlier reference to the old array no
		// longer sees later changes.
		opponentOrder = order;
	}
	
	public static void prepareMatch() {
		resetGame();
		matchMode = true;
		challengeStage = 0;
		opponentIndex = 2;
		// The three opponent seats take the first three characters of the current order.
		seat2Character = opponentOrder[0];
		seat3Character = opponentOrder[1];
		seat4Character = opponentOrder[2];
	}
	
	// The challenge's stages meet characters 3 x level + 1 onwards.
	public static void setChallengeLevel(int level) {
		// For example, level 1 gives 4, 5, ..., 12, 1, 2, 3, since (3 + 8) % 12 + 1 = 12 and (3 +
		// 9) % 12 + 1 = 1.
		for (int i = 0; i < 12; i++) { opponentOrder[i] = (3 * level + i) % 12 + 1; }
		prepareMatch();
	}
	
	public void beginMatch() {
		// A fresh start gives all four seats 800000; otherwise playerScores keeps its values, such
		// as those loadProgress restored.
		if (freshStart) {
			for (int i = 0; i < 4; i++) { playerScores[i] = 800000; }
		}
		loadOpponent(seat2Character);
		loadOpponent(seat3Character);
		loadOpponent(seat4Character);
		setupMode = true;
		// State 44 paints the loading screen while loadStep counts from zero.
		state = 44;
		loadStep = 0;
	}
	
	// Portraits are blank placeholders.
	public void loadOpponent(int character) {
		// A missing image leaves the portrait slot as it was; the exception is ignored.
		try {
			portraits[character] = Image.createImage("/opponent" + character + ".png");
		} catch (Exception e) { }
	}
	
	// The record store holds record 1 the activation count, 2 the charge count, 3 the save.
	private static RecordStore openStore() throws Exception {
		// Opens or creates the store, then adds empty records until three exist, so getRecord and
		// setRecord on ids 1 to 3 find a record.
		RecordStore store = RecordStore.openRecordStore("mahjong", true);
		while (store.getNumRecords() < 3) { store.addRecord(null, 0, 0); }
		return store;
	}
	
	/**
	 * Returns null for an empty record and for any failure, so callers treat a missing record and
	 * an error alike.
	 */
	static int[] readRecord(int id) {
		try {
			RecordStore store = openStore();
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			if (data == null || data.length == 0) { return null; }
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Each int takes four bytes; for example an 8-byte record gives two values, and
			// trailing bytes short of four are ignored.
			int[] values = new int[data.length / 4];
			for (int i = 0; i < values.length; i++) { values[i] = in.readInt(); }
			return values;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Each value is written as four bytes in the same order readRecord reads them back; any
	 * failure is ignored and nothing is reported.
	 */
	static void writeRecord(int id, int[] values) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < values.length; i++) { out.writeInt(values[i]); }
			RecordStore store = openStore();
			store.setRecord(id, bytes.toByteArray(), 0, values.length * 4);
			store.closeRecordStore();
		} catch (Exception e) { }
	}
	
	public void loadProfile() {
		int[] values = readRecord(1);
		// A missing record counts as zero activations.
		activationCount = values == null ? 0 : values[0];
	}
	
	public void saveActivation() {
		writeRecord(1, new int[] { activationCount });
	}
	
	// Reads the save into hasSave and the saved fields.
	public static void loadRecords() {
		// Static, so it reaches the canvas through GameMidlet.instance, which startApp must have
		// set first.
		GameCanvas view = GameMidlet.instance.canvas;
		int[] values = readRecord(3);
		if (values == null) {
			view.hasSave = 0;
			return;
		}
		// The record layout: [0] hasSave, [1] player score, [2..4] opponent scores, [5..8]
		// opponents, [9..16] item counts, [17] match rounds, [18] challenge rounds.
		view.hasSave = values[0];
		view.savedPlayerScore = values[1];
		System.arraycopy(values, 2, view.savedOpponentScores, 0, 3);
		System.arraycopy(values, 5, view.savedOpponents, 0, 4);
		System.arraycopy(values, 9, view.savedItemCounts, 0, 8);
		view.savedMatchRounds = values[17];
		view.savedChallengeRounds = values[18];
	}
	
	public void saveProgress() {
		// Writes the same 19-int layout that loadRecords reads.
		int[] values = new int[19];
		values[0] = hasSave;
		values[1] = savedPlayerScore;
		System.arraycopy(savedOpponentScores, 0, values, 2, 3);
		System.arraycopy(savedOpponents, 0, values, 5, 4);
		System.arraycopy(savedItemCounts, 0, values, 9, 8);
		values[17] = savedMatchRounds;
		values[18] = savedChallengeRounds;
		writeRecord(3, values);
	}
	
	// The save, read by loadRecords on the way to this choice, becomes the live match.
	public void loadProgress() {
		// resetGame runs first so that no flag from the previous match survives; matchMode is then
		// set again.
		resetGame();
		matchMode = true;
		playerScores[0] = savedPlayerScore;
		System.arraycopy(savedOpponentScores, 0, playerScores, 1, 3);
		seat2Character = savedOpponents[0];
		seat3Character = savedOpponents[1];
		seat4Character = savedOpponents[2];
		opponentIndex = savedOpponents[3];
		// orderFirst copies only the first three saved opponents, so the three seated characters
		// lead the order again.
		orderFirst(savedOpponents);
		System.arraycopy(savedItemCounts, 0, itemCounts, 0, 8);
		matchRoundCount = savedMatchRounds;
		challengeRoundCount = savedChallengeRounds;
	}
	
	// Sends the charge message; true when it went.
	public static boolean checkCharge(String number, String message) {
		// Sends one text through the Wireless Messaging API; any Throwable, such as a refused
		// permission or a missing API, gives false.
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			text.setPayloadText(message);
			connection.send(text);
			connection.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	// Splits text at newline and where a line grows wider than width.
	public static String[] wrapText(String text, int width, Font font, char newline) {
		// Each line grows while the next character still fits; the end == start test lets a single
		// character wider than width through, so each pass moves forward. A newline ends a line
		// and is dropped: "a\n\nb" gives "a", "" and "b", while a trailing newline adds no empty
		// line.
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			while (end < text.length() && text.charAt(end) != newline && (end == start || font.substringWidth(text, start, end - start + 1) <= width)) { end++; }
			lines.addElement(text.substring(start, end));
			start = end < text.length() && text.charAt(end) == newline ? end + 1 : end;
		}
		// The result is kept in the static wrappedLines as well as returned, for later paints.
		wrappedLines = new String[lines.size()];
		lines.copyInto(wrappedLines);
		return wrappedLines;
	}
	
	protected void paint(Graphics g) {
		// Compared before paintedState is updated, so it reports whether the state changed since
		// the last paint.
		inputReady = paintedState == state;
		paintedState = state;
		int lineHeight = font.getHeight();
		g.setFont(font);
		g.setColor(0x004020);
		// The background is filled first; a state with no case shows only this colour.
		g.fillRect(0, 0, viewWidth, viewHeight);
		g.setColor(0xffffff);
		switch (state) {
		case 81:
			drawLines(g, new String[] { pendingDialog, "5 \u662f / \u53f3\u8f6f\u952e \u5426" }, 40);
			break;
		case 70:
			drawMenu(g, "\u9ebb\u5c06", new String[] { "\u5f00\u59cb\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f" }, menuIndex);
			break;
		case 71:
		case 111:
			drawLines(g, new String[] { "\u58f0\u97f3: " + (soundEnabled ? "\u5f00" : "\u5173") }, 40);
			break;
		case 72:
		case 73:
		case 58:
			drawLines(g, textLines, textOffset);
			break;
		case 89:
			drawLines(g, new String[] { "\u9000\u51fa\u6e38\u620f?", "5 \u66f4\u591a\u6e38\u620f / \u53f3\u8f6f\u952e \u9000\u51fa" }, 40);
			break;
		case 88:
		case 62:
		case 64:
		case 57:
			// Each purchase screen reads its own state field: 1 and 2 pick the two outcome lines,
			// any other value draws a blank line.
			int answer = state == 88 ? purchaseState : state == 62 ? coinPurchaseState : state == 64 ? itemPurchaseState : continuePurchaseState;
			drawLines(g, wrappedLines, 20 + textScroll);
			drawLines(g, new String[] { answer == 1 ? "\u6210\u529f" : answer == 2 ? "\u5931\u8d25" : "" }, viewHeight - 2 * lineHeight);
			break;
		case 90:
			drawMenu(g, "\u6a21\u5f0f", new String[] { "\u81ea\u7531\u5bf9\u6218", "\u6311\u6218\u6a21\u5f0f" }, modeMenuIndex);
			break;
		case 95:
			// Without a save, the second entry is blank but still takes a row.
			drawMenu(g, "\u81ea\u7531\u5bf9\u6218", new String[] { "\u91cd\u65b0\u5f00\u59cb", hasSave > 0 ? "\u7ee7\u7eed\u6e38\u620f" : "" }, resumeChoice);
			break;
		case 93:
			drawLines(g, wrapText(modeMenuIndex == 0 ? "\u81ea\u7531\u5bf9\u6218: \u9009\u4e09\u4f4d\u5bf9\u624b,\u5206\u6570\u4e3a\u96f6\u8005\u51fa\u5c40,\u5341\u5c40\u540e\u672b\u4f4d\u6362\u4eba\u3002" : "\u6311\u6218\u6a21\u5f0f: \u4e09\u5173,\u6bcf\u5173\u4e09\u4f4d\u5bf9\u624b,\u4e8c\u5341\u5c40\u4e00\u5173\u3002", viewWidth - 20, font, '\n'), 20);
			break;
		case 94:
			drawLines(g, hasSave > 0 ? new String[] { "\u5b58\u6863", "" + savedPlayerScore, "" + savedOpponentScores[0], "" + savedOpponentScores[1], "" + savedOpponentScores[2] } : new String[] { "\u65e0\u5b58\u6863" }, 20);
			break;
		case 91:
			// Thirteen slots in rows of five: slot 7 sits at column 2, row 1, x = 10 + 2 *
			// (viewWidth - 20) / 5, y = 30 + 2 * lineHeight.
			for (int slot = 0; slot < 13; slot++) {
				int x = 10 + (slot % 5) * (viewWidth - 20) / 5;
				int y = 30 + (slot / 5) * 2 * lineHeight;
				// Uses the same slot-to-character mapping as assignPickedOpponents, except that
				// slot 11 is shown as a question mark.
				g.drawString(slot == 11 ? "?" : "" + (slot == 12 ? 12 : slot + 1), x, y, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < 3; i++) {
					if (opponentPicked[i] && pickedOpponents[i] == slot) { g.drawString("*", x + 14, y, Graphics.TOP | Graphics.LEFT); }
				}
				if (slot == opponentCursor) { g.drawRect(x - 2, y - 1, 26, lineHeight + 1); }
			}
			break;
		case 92:
			drawMenu(g, "\u6311\u6218\u6a21\u5f0f", new String[] { "\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7" }, challengeLevel);
			break;
		case 120:
			drawLines(g, new String[] { "\u6309\u4efb\u610f\u952e\u5f00\u59cb" }, 40);
			break;
		case 44:
			drawLines(g, new String[] { "\u8f7d\u5165\u4e2d..." }, 40);
			break;
		case 54:
			drawLines(g, new String[] { "\u5148\u4f7f\u7528\u9053\u5177?", "5 \u662f / \u53f3\u8f6f\u952e \u5426" }, 40);
			break;
		case 55:
		case 51:
			int first = state == 55 ? 0 : 4;
			String[] items = new String[4];
			for (int i = 0; i < 4; i++) {
				items[i] = itemNames[first + i] + " x" + itemCounts[first + i] + (itemLocked[first + i] ? " \u9501\u5b9a" : itemOutOfStock[first + i] ? " \u7f3a\u8d27" : "");
			}
			drawMenu(g, "\u9053\u5177", items, selectedItem);
			break;
		case 52:
			drawMenu(g, itemNames[selectedItem + 4], new String[] { "\u5bf9\u624b" + seat2Character, "\u5bf9\u624b" + seat3Character, "\u5bf9\u624b" + seat4Character }, itemOption);
			break;
		case 53:
			// itemOption 0 to 2 picks players 1 to 3, the three opponent seats.
			drawTiles(g, GameMidlet.instance.loop.players[itemOption + 1].hand, 40, false);
			break;
		case 4:
			drawLines(g, new String[] { "1: " + playerScores[0], "\u5bf9\u624b" + seat2Character + ": " + playerScores[1], "\u5bf9\u624b" + seat3Character + ": " + playerScores[2], "\u5bf9\u624b" + seat4Character + ": " + playerScores[3] }, 20);
			break;
		case 50:
			for (int seat = 0; seat < 4; seat++) { drawTiles(g, GameMidlet.instance.table.discards[seat], 10 + seat * 30, false); }
			break;
		case 60:
			drawMenu(g, "\u6682\u505c", new String[] { "\u7ee7\u7eed", "\u58f0\u97f3", "\u5e2e\u52a9", "\u9000\u51fa" }, pauseMenuIndex);
			break;
		case 61:
			drawMenu(g, "\u5546\u5e97", new String[] { "\u8d2d\u4e70\u5206\u6570", "\u8d2d\u4e70\u9053\u5177" }, shopMenuIndex);
			break;
		case 63:
			drawMenu(g, "\u9053\u5177", itemNames, shopItemIndex);
			break;
		case 2:
			int winner = GameMidlet.winnerSeat;
			// Winner 0 is a drawn round; win type codes 4 and 8 add an extra word to the winner
			// line.
			drawLines(g, new String[] { winner == 0 ? "\u6d41\u5c40" : winner + " \u80e1\u724c" + (GameLoop.winTypeCode == 4 || GameLoop.winTypeCode == 8 ? " \u5929\u80e1" : "") }, 10);
			drawTiles(g, GameMidlet.instance.resultTiles, 30, false);
			if (winner != 0) { drawMelds(g, winner, 2, 56); }
			int[] changes = GameMidlet.instance.scoreChanges;
			for (int seat = 1; seat <= 4; seat++) {
				// The winner shows changes[0] and every other seat changes[1]; with
				// computeScoreChanges(2) that is 60000 and -20000.
				int change = winner == 0 ? 0 : seat == winner ? changes[0] : changes[1];
				g.drawString(seat + ": " + change, 10, 80 + seat * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 56:
			// Once the purchase prompt is shown, state 56 draws the wrapped prompt and its outcome
			// instead of the scores.
			if (purchasePromptShown) {
				drawLines(g, wrappedLines, 20 + textScroll);
				drawLines(g, new String[] { purchaseState == 1 ? "\u6210\u529f" : purchaseState == 2 ? "\u5931\u8d25" : "" }, viewHeight - 2 * lineHeight);
			} else {
				drawLines(g, new String[] { gameOver ? "\u6e38\u620f\u7ed3\u675f" : "\u5206\u6570", "1: " + playerScores[0], "2: " + playerScores[1], "3: " + playerScores[2], "4: " + playerScores[3] }, 20);
			}
			break;
		case 85:
			drawLines(g, new String[] { saveState == 1 ? "\u5df2\u4fdd\u5b58" : "\u4fdd\u5b58\u8fdb\u5ea6?" }, 40);
			break;
		case 10:
			drawLines(g, new String[] { "\u606d\u559c\u83b7\u80dc!" }, 40);
			break;
		case 110:
			drawLines(g, new String[] { "\u6682\u505c", "\u53f3\u8f6f\u952e\u7ee7\u7eed" }, 40);
			break;
		case 1:
			paintTable(g);
			break;
		default:
			break;
		}
		// One press acts on one tick.
		upPressed = downPressed = leftPressed = rightPressed = firePressed = 0;
		num2Pressed = num4Pressed = num5Pressed = num6Pressed = num8Pressed = 0;
		starPressed = poundPressed = softKeyPressed = itemKeyPressed = startKeyPressed = 0;
	}
	
	// The four seats: opponents' hand sizes, melds and discards, then seat 1's melds and tiles.
	private void paintTable(Graphics g) {
		// Each opponent row is 42 pixels tall; seat s uses players[s - 1], discards[s - 1] and
		// characters[s - 1]. Seat 1's discards sit at y 126, and its melds and hand are drawn 70
		// and 44 pixels above the bottom.
		GameMidlet game = GameMidlet.instance;
		int[] characters = { 0, seat2Character, seat3Character, seat4Character };
		for (int seat = 2; seat <= 4; seat++) {
			int y = (seat - 2) * 42;
			g.drawString("\u5bf9\u624b" + characters[seat - 1] + " x" + game.loop.players[seat - 1].hand.size(), 2, y, Graphics.TOP | Graphics.LEFT);
			drawMelds(g, seat, 70, y);
			drawTiles(g, game.table.discards[seat - 1], y + 20, false);
		}
		drawTiles(g, game.table.discards[0], 126, false);
		drawMelds(g, 1, 2, viewHeight - 70);
		drawTiles(g, game.table.tiles, viewHeight - 44, true);
		// A chow or kong choice in progress shows its 1-based number in place of the action hint.
		if (inputMode == 2 || inputMode == 3) {
			g.drawString((inputMode == 2 ? "\u5403 " : "\u6760 ") + (choiceIndex + 1), 2, viewHeight - 20, Graphics.TOP | Graphics.LEFT);
		} else if (actionsVisible && actionHint != null) {
			g.drawString(actionHint, 2, viewHeight - 20, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Table.melds is static and indexed by seat - 1; tiles step 12 pixels with 4 more between
	 * melds.
	 */
	private void drawMelds(Graphics g, int seat, int x, int y) {
		Vector melds = Table.melds[seat - 1];
		for (int m = 0; m < melds.size(); m++) {
			Vector meld = (Vector) melds.elementAt(m);
			for (int i = 0; i < meld.size(); i++) {
				drawTile(g, (Tile) meld.elementAt(i), x, y);
				x += 12;
			}
			x += 4;
		}
	}
	
	// The last row of tiles that fits; seat 1's hand shows the selection raised and the hint underlined.
	private void drawTiles(Graphics g, Vector tiles, int y, boolean hand) {
		// The hint comes from PlayerSeat.chooseDiscard and only for seat 1's hand while
		// hintVisible is set.
		Tile hint = hand && hintVisible ? PlayerSeat.chooseDiscard(tiles) : null;
		// With viewWidth 176, (176 - 4) / 12 = 14 tiles fit; a 17-tile row then starts at index 3
		// and shows tiles 3 to 16.
		int first = Math.max(0, tiles.size() - (viewWidth - 4) / 12);
		for (int i = first; i < tiles.size(); i++) {
			Tile tile = (Tile) tiles.elementAt(i);
			int x = 2 + (i - first) * 12;
			// A selected tile is raised 4 pixels; the underline stays at the row's own y.
			drawTile(g, tile, x, tile.selected ? y - 4 : y);
			if (tile == hint) {
				g.setColor(0xff0000);
				g.fillRect(x, y + 24, 11, 2);
				g.setColor(0xffffff);
			}
		}
	}
	
	// A tile is a small rectangle with its face text: the rank over the suit, or the honour.
	private void drawTile(Graphics g, Tile tile, int x, int y) {
		// Kinds 0-8, 9-17 and 18-26 are the three suits, each with its own colour, and 27 upward
		// are honours. For example, kind 13 draws rank 13 % 9 + 1 = 5 over the second suit
		// character, in green.
		int kind = tile.kind();
		g.setColor(0xf0f0e0);
		g.fillRect(x, y, 11, 22);
		g.setColor(kind < 9 ? 0xc00000 : kind < 18 ? 0x008000 : kind < 27 ? 0x0000c0 : 0x000000);
		if (kind < 27) {
			g.drawString("" + (kind % 9 + 1), x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("\u4e07\u6761\u7b52".substring(kind / 9, kind / 9 + 1), x, y + 11, Graphics.TOP | Graphics.LEFT);
		} else {
			// Honours index kind - 27 into a seven-character string, one character each.
			g.drawString("\u4e1c\u5357\u897f\u5317\u4e2d\u53d1\u767d".substring(kind - 27, kind - 26), x, y + 5, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xffffff);
	}
	
	/**
	 * The title is centred at y 10 and items start at y 40; a cursor outside the items, such as
	 * -1, draws no marker.
	 */
	private void drawMenu(Graphics g, String title, String[] items, int cursor) {
		int lineHeight = font.getHeight();
		g.drawString(title, viewWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < items.length; i++) {
			if (i == cursor) { g.drawString(">", 10, 40 + i * lineHeight, Graphics.TOP | Graphics.LEFT); }
			g.drawString(items[i], 22, 40 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Lines start at x 10 and step one font height from y.
	 */
	private void drawLines(Graphics g, String[] lines, int y) {
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 10, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
