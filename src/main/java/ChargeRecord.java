/**
 * The charge count, kept in the record store. Charges owed are negative: a new record store starts
 * at -1, one charge owed.
 */
public class ChargeRecord {
	
	public static int count = load();
	
	private static int load() {
		int[] values = GameCanvas.readRecord(2);
		return values == null ? -1 : values[0];
	}
	
	// One charge made.
	public static boolean charge() {
		count++;
		save();
		return true;
	}
	
	public static void save() {
		GameCanvas.writeRecord(2, new int[] { count });
	}
}
