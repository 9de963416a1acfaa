import javax.microedition.media.Manager;

/**
 * The game's sounds, played as tones: no sound files. Silent unless GameCanvas.soundEnabled. The
 * Alt sounds are the other voice, a lower pitch.
 */
public class Sound {
	
	public void playIntro() { tone(60, 300); }
	
	public void playStart() { tone(67, 300); }
	
	public void playPong() { tone(72, 150); }
	
	public void playPongAlt() { tone(60, 150); }
	
	public void playKong() { tone(74, 200); }
	
	public void playKongAlt() { tone(62, 200); }
	
	public void playChow() { tone(76, 100); }
	
	public void playChowAlt() { tone(64, 100); }
	
	public void playWin() { tone(79, 500); }
	
	public void playWinAlt() { tone(67, 500); }
	
	// A device without audio throws; the game goes on silent.
	private void tone(int note, int millis) {
		if (!GameCanvas.soundEnabled) { return; }
		try {
			Manager.playTone(note, millis, 80);
		} catch (Exception e) { }
	}
}
