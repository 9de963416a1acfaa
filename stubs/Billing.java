import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK, which no registry serves. It answers unpaid: every purchase is
 * refused and open does nothing.
 */
public class Billing implements Settings {
	
	// The one instance.
	static Settings instance = new Billing();
	
	public static Settings getInstance() {
		return instance;
	}
	
	public boolean purchase(MIDlet midlet, Canvas canvas, int kind, String text, int item) {
		return false;
	}
	
	public void open(MIDlet midlet) { }
}
