/*
 * Drives the title menu and the screens reached from it on the one MIDlet this class shares,
 * setting the title screen before each test. Some tests rely on saveProgress and the "driver"
 * record store to check what continue loads.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends GameRunner {

	@Before
	public void atTitle() throws Exception {
		waitFor("the logo is over", 5000, () -> GameCanvas.screenState != GameCanvas.SCREEN_LOGO);
		onGame(() -> game.setScreen(GameCanvas.SCREEN_TITLE));
	}

	void expectOption(int option) throws InterruptedException {
		// The selection counts as settled only when the slide has ended: animFrame back to 0 and
		// no next or previous request pending.
		waitFor("option " + option + " is selected", 2000, () -> game.selectedOption == option && game.animFrame == 0
				&& !game.selectNextRequested && !game.selectPrevRequested);
	}

	@Test
	public void rightAndLeftMoveTheSelectionWithWrapping() throws Exception {
		onGame(() -> game.selectedOption = 0);
		// Six options wrap, so left from 0 gives 5; '6' steps right like the right key and '4'
		// steps left.
		press(GameCanvas.KEY_LEFT);
		expectOption(5);
		press(GameCanvas.KEY_RIGHT);
		expectOption(0);
		press('6');
		expectOption(1);
		press('4');
		expectOption(0);
	}

	@Test
	public void optionsToggleSoundAndASavedGameKeepsIt() throws Exception {
		choose(GameCanvas.MENU_OPTIONS);
		waitForScreen(GameCanvas.SCREEN_OPTIONS, 2000);
		boolean sound = game.soundOn;
		press(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(!sound, game.soundOn);
		press(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(sound, game.soundOn);
		// The third toggle leaves sound flipped, that state is saved, then soundOn is put back, so
		// continue must restore the flipped value from the store.
		press(GameCanvas.KEY_SOFT_LEFT);
		press(GameCanvas.KEY_SOFT_RIGHT);
		waitForScreen(GameCanvas.SCREEN_TITLE, 2000);
		onGame(() -> {
			GameCanvas.stageIndex = 0;
			game.saveProgress();
			game.soundOn = sound;
		});
		choose(GameCanvas.MENU_CONTINUE);
		waitForScreen(GameCanvas.SCREEN_LEVEL_INTRO, 2000);
		assertEquals(!sound, game.soundOn);
	}

	@Test
	public void helpAndAboutScrollGoBackAndReturnByThemselvesAtTheEnd() throws Exception {
		int[] screens = { GameCanvas.SCREEN_HELP, GameCanvas.SCREEN_ABOUT };
		for (int i = 0; i < screens.length; i++) {
			choose(GameCanvas.MENU_HELP + i);
			waitForScreen(screens[i], 2000);
			int top = game.textScrollY;
			waitFor("the text scrolls", 2000, () -> game.textScrollY < top - 5);
			press(GameCanvas.KEY_SOFT_RIGHT);
			waitForScreen(GameCanvas.SCREEN_TITLE, 2000);

			choose(GameCanvas.MENU_HELP + i);
			waitForScreen(screens[i], 2000);
			// Setting the scroll three pixels short of the text's full height lets it run past the
			// end, which returns to the title unprompted.
			onGame(() -> game.textScrollY = -game.textLines.length * GameCanvas.fontHeight + 3);
			waitForScreen(GameCanvas.SCREEN_TITLE, 2000);
		}
	}

	@Test
	public void continueResumesTheSavedStageOrStartsANewGame() throws Exception {
		try {
			// With no store, continue falls back to a new game: level 1, score 0.
			RecordStore.deleteRecordStore("driver");
		} catch (Exception none) {
		}
		GameCanvas.levelNumber = 3;
		GameCanvas.totalScore = 700;
		choose(GameCanvas.MENU_CONTINUE);
		waitForScreen(GameCanvas.SCREEN_LEVEL_INTRO, 2000);
		assertEquals(1, GameCanvas.levelNumber);
		assertEquals(0, GameCanvas.totalScore);

		onGame(() -> {
			GameCanvas.levelNumber = 3;
			GameCanvas.stageIndex = 1;
			GameCanvas.totalScore = 12000;
			game.saveProgress();
			// Progress is reset after saving, so the values continue shows, including the car at
			// column 25, row 11, can only come from the store.
			game.resetProgress();
		});
		choose(GameCanvas.MENU_CONTINUE);
		waitForScreen(GameCanvas.SCREEN_GAME, 2000);
		assertEquals(3, GameCanvas.levelNumber);
		assertEquals(1, GameCanvas.stageIndex);
		assertEquals(12000, GameCanvas.totalScore);
		assertEquals(25 * 16, game.carX);
		assertEquals(11 * 16, game.carY);
	}
}
