import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK's interface, which no registry serves: only the members the game
 * calls. See Billing for the instance the game gets.
 */
public interface Settings {
	
	// Asks the player to buy; true when paid.
	boolean purchase(MIDlet midlet, Canvas canvas, int kind, String text, int item);
	
	// Opens the store's page of more games.
	void open(MIDlet midlet);
}
