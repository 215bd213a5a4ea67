/*
 * Checks that choosing exit on the title clears GameMidlet.instance within five seconds.
 */
import org.junit.Test;

public class ExitTest extends GameRunner {

	@Test
	public void exitOptionEndsTheMidlet() throws Exception {
		waitForScreen(GameCanvas.SCREEN_TITLE, 5000);
		choose(GameCanvas.MENU_EXIT);
		waitFor("the MIDlet is destroyed", 5000, () -> GameMidlet.instance == null);
	}
}
