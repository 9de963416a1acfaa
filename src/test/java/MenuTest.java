import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	
	@Test
	public void soundQuestionLeadsToMainMenu() {
		Play.start();
		assertEquals(81, Play.view.state);
		Play.fire();
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(70, Play.view.state);
	}
}
