/*
 * Checks that the MIDlet opens on the logo and reaches the title no sooner than 1500 ms after the
 * logo's stateTime.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameRunner {

	@Test
	public void logoThenTitleAfterOneAndAHalfSeconds() throws Exception {
		assertEquals(GameCanvas.SCREEN_LOGO, GameCanvas.screenState);
		long logoShown = game.stateTime;
		waitForScreen(GameCanvas.SCREEN_TITLE, 5000);
		assertTrue(System.currentTimeMillis() - logoShown >= 1500);
	}
}
