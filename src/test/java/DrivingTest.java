/*
 * Plays the driving screen on the one MIDlet GameRunner starts for this class, so static
 * GameCanvas state, the car fields and the "driver" record store carry from one test to the next.
 * Each test opens a stage or moves the car with startStage or place, which run on the event
 * thread. It then polls, with waitFor, the state that the game loop changes on its own thread.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DrivingTest extends GameRunner {

	@Before
	public void logoOver() throws Exception {
		waitFor("the logo is over", 5000, () -> GameCanvas.screenState != GameCanvas.SCREEN_LOGO);
	}

	@Test
	public void newGameResetsProgressAndTheIntroLeadsIntoLevelOne() throws Exception {
		// Level 3 and 900 points are set first, so the asserts prove that a new game resets them
		// to 1 and 0.
		GameCanvas.levelNumber = 3;
		GameCanvas.totalScore = 900;
		choose(GameCanvas.MENU_NEW_GAME);
		waitForScreen(GameCanvas.SCREEN_LEVEL_INTRO, 2000);
		assertEquals(1, GameCanvas.levelNumber);
		assertEquals(0, GameCanvas.totalScore);
		// Soft right leaves the intro, and the stage starts at 2:00 with 10000 money and the car
		// at column 45, row 5 (pixels 720, 80), facing right.
		press(GameCanvas.KEY_SOFT_RIGHT);
		waitForScreen(GameCanvas.SCREEN_GAME, 2000);
		assertEquals(2, GameCanvas.minutes);
		assertEquals(0, GameCanvas.seconds);
		assertEquals(10000, GameCanvas.moneyLeft);
		assertEquals(0, GameCanvas.totalScore);
		assertEquals(45 * 16, game.carX);
		assertEquals(5 * 16, game.carY);
		assertEquals(GameCanvas.CAR_RIGHT, GameCanvas.carAction);
	}

	@Test
	public void carDrivesStopsAtWallsReversesTurnsAndSlides() throws Exception {
		startStage(1, 0);
		// The camera follows by lowering offsetX: more than 60 pixels of driving must shift the
		// map more than 30 pixels.
		int x = game.carX;
		int offset = TileMap.offsetX;
		waitFor("the car drives right and the camera follows", 3000,
				() -> game.carX > x + 60 && TileMap.offsetX < offset - 30);

		// At row 20, column 66, facing right, the car meets a wall; after DIR_STOP, carX and the
		// facing must not change for 200 ms.
		place(20, 66, GameCanvas.CAR_RIGHT);
		waitFor("the wall stops the car", 3000, () -> game.moveDirection == GameCanvas.DIR_STOP);
		int stopped = game.carX;
		Thread.sleep(200);
		assertEquals(stopped, game.carX);
		assertEquals(GameCanvas.CAR_RIGHT, GameCanvas.carAction);

		// Left while stopped plays role 0's CAR_TURN_HORIZONTAL sequence, which must rest on its
		// last frame once the car faces left.
		press(GameCanvas.KEY_LEFT);
		waitFor("the reversal ends facing left", 3000, () -> GameCanvas.carAction == GameCanvas.CAR_LEFT);
		ActionSequence turn = Assets.roles[0].actions[GameCanvas.CAR_TURN_HORIZONTAL];
		assertEquals(turn.frameCount - 1, turn.currentFrame);
		waitFor("the car drives left", 2000, () -> game.carX < stopped - 30);

		press(GameCanvas.KEY_UP);
		waitFor("the junction turns the car up", 2000, () -> GameCanvas.carAction == GameCanvas.CAR_UP);
		int y = game.carY;
		waitFor("the car drives up", 2000, () -> game.carY < y - 30);

		// The car starts two rows below the first -124 tile, in its column; holding up must lift
		// carY above row lane[0]+1 while it keeps facing right, then leave it still after release.
		int[] lane = find(-124);
		place(lane[0] + 2, lane[1], GameCanvas.CAR_RIGHT);
		hold(GameCanvas.KEY_UP);
		waitFor("the car slides up the lane", 2000, () -> game.carY < (lane[0] + 1) * 16);
		release(GameCanvas.KEY_UP);
		assertEquals(GameCanvas.CAR_RIGHT, GameCanvas.carAction);
		int slid = game.carY;
		Thread.sleep(200);
		assertEquals(slid, game.carY);
		assertTrue(game.carX > lane[1] * 16);
	}

	@Test
	public void spinsCostMoneyUntilItRunsOut() throws Exception {
		startStage(1, 0);
		// Two columns left of the first -126 tile, driving right starts a spin drawn as
		// CAR_SPIN_RIGHT; afterwards the car faces right and money drops by 2000, from 10000 to
		// 8000.
		int[] spin = find(-126);
		place(spin[0], spin[1] - 2, GameCanvas.CAR_RIGHT);
		waitFor("a spin starts", 2000, () -> game.spinning);
		assertEquals(GameCanvas.CAR_SPIN_RIGHT, GameCanvas.carAction);
		waitFor("the spin ends", 3000, () -> !game.spinning);
		assertEquals(GameCanvas.CAR_RIGHT, GameCanvas.carAction);
		assertEquals(8000, GameCanvas.moneyLeft);

		// With 2000 left, the next spin reaches 0, which shows the fail overlay and then game
		// over.
		onGame(() -> GameCanvas.moneyLeft = 2000);
		place(spin[0], spin[1] - 2, GameCanvas.CAR_RIGHT);
		waitFor("the money runs out", 3000, () -> GameCanvas.showingFail);
		assertEquals(0, GameCanvas.moneyLeft);
		waitForScreen(GameCanvas.SCREEN_GAME_OVER, 3000);
	}

	@Test
	public void threePoliceStrikesEndTheGame() throws Exception {
		startStage(1, 0);
		// Row 24, column 20 must cost a strike; each of the first two shows the issued pause for
		// over 1800 ms with carX frozen.
		for (int strike = 1; strike <= 2; strike++) {
			place(24, 20, GameCanvas.CAR_RIGHT);
			int expected = strike;
			waitFor("strike " + strike, 2000, () -> GameCanvas.strikes == expected && game.showingIssued);
			long hit = System.currentTimeMillis();
			int x = game.carX;
			waitFor("the pause ends", 3000, () -> !game.showingIssued);
			assertTrue(System.currentTimeMillis() - hit > 1800);
			assertEquals(x, game.carX);
			Thread.sleep(1100);
		}
		place(24, 20, GameCanvas.CAR_RIGHT);
		waitFor("the third strike", 2000, () -> GameCanvas.showingFail);
		// The third hit fails the game while strikes stays at 2.
		assertEquals(2, GameCanvas.strikes);
		waitForScreen(GameCanvas.SCREEN_GAME_OVER, 3000);
	}

	@Test
	public void timerCountsDownAndEndsTheGameAtZero() throws Exception {
		startStage(1, 0);
		// Both fields are set on the event thread so the loop reads them together: 0:02 ticks to
		// 0:01 with no fail, then 0:00 fails.
		onGame(() -> {
			GameCanvas.minutes = 0;
			GameCanvas.seconds = 2;
		});
		waitFor("a second passes", 2000, () -> GameCanvas.seconds == 1);
		assertFalse(GameCanvas.showingFail);
		waitFor("the time runs out", 3000, () -> GameCanvas.showingFail);
		assertEquals(0, GameCanvas.seconds);
		waitForScreen(GameCanvas.SCREEN_GAME_OVER, 3000);
	}

	@Test
	public void warehouseWantsTheKeyOnAKeyStage() throws Exception {
		// On stage index 1, reaching the warehouse without the key shows the reminder and, 300 ms
		// later, leaves stage, level and clear flag unchanged.
		startStage(1, 1);
		driveToWarehouse();
		waitFor("the reminder shows", 2000, () -> GameCanvas.showingForgot);
		Thread.sleep(300);
		assertEquals(1, GameCanvas.stageIndex);
		assertEquals(1, GameCanvas.levelNumber);
		assertFalse(GameCanvas.showingStageClear);

		// The key lies at row 45, column 57; with it, the same drive clears this last stage of
		// level 1 and moves levelNumber to 2.
		place(45, 57, GameCanvas.CAR_RIGHT);
		waitFor("the key is picked up", 2000, () -> GameCanvas.keyCollected);
		driveToWarehouse();
		waitFor("the stage is clear", 2000, () -> GameCanvas.showingStageClear);
		assertEquals(2, GameCanvas.levelNumber);
	}

	@Test
	public void stageClearScoresSavesAndMovesOn() throws Exception {
		startStage(1, 0);
		int score = GameCanvas.totalScore;
		driveToWarehouse();
		waitFor("the stage is clear", 2000, () -> GameCanvas.showingStageClear);
		// The empty action returns only once the event thread has run it, so the reads below
		// follow the frame that showed the clear.
		onGame(() -> {
		});
		assertEquals(score + GameCanvas.moneyLeft, GameCanvas.totalScore);
		// Record 1 starts with totalScore; after eight skipped bytes come two ints, both 1 here:
		// the level and stage the game moved to.
		RecordStore store = RecordStore.openRecordStore("driver", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(GameCanvas.totalScore, saved.readInt());
		saved.skip(8);
		assertEquals(1, saved.readInt());
		assertEquals(1, saved.readInt());
		// Stage index 1 loads without leaving SCREEN_GAME: the car jumps to column 43, row 38 and
		// the go overlay shows.
		waitFor("stage 2 loads in place", 3000, () -> game.carX == 43 * 16 && game.carY == 38 * 16);
		assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.screenState);
		assertTrue(GameCanvas.showingGo);

		// With both flags set, the warehouse clears this stage at once, and the level 2 intro
		// follows within seven seconds.
		onGame(() -> {
			GameCanvas.keyCollected = true;
			GameCanvas.levelType = 0;
		});
		driveToWarehouse();
		waitForScreen(GameCanvas.SCREEN_LEVEL_INTRO, 7000);
		assertEquals(2, GameCanvas.levelNumber);

		// Up, pressed on the road below the warehouse (which does not turn the car), is held while
		// the car wins the last stage: its money counts, and the frame that shows the win paints
		// with nothing thrown (the emulator prints what paint throws).
		startStage(4, 1);
		int before = GameCanvas.totalScore;
		onGame(() -> {
			GameCanvas.keyCollected = true;
			GameCanvas.levelType = 0;
		});
		int[] warehouse = find(-125);
		place(warehouse[0] + 4, warehouse[1], GameCanvas.CAR_RIGHT);
		// Standard error goes to a buffer for the whole win and is restored in finally, so the
		// last assert sees anything paint printed.
		ByteArrayOutputStream thrown = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(thrown, true));
		try {
			hold(GameCanvas.KEY_UP);
			driveToWarehouse();
			waitForScreen(GameCanvas.SCREEN_WIN, 2000);
			release(GameCanvas.KEY_UP);
			assertEquals(before + GameCanvas.moneyLeft, GameCanvas.totalScore);
			waitForScreen(GameCanvas.SCREEN_TITLE, 3000);
		} finally {
			System.setErr(err);
		}
		assertEquals("", thrown.toString());
	}

	@Test
	public void gameOverShowsTheScoreThenTheTitle() throws Exception {
		startStage(1, 0);
		onGame(() -> {
			GameCanvas.totalScore = 8888;
			game.setScreen(GameCanvas.SCREEN_GAME_OVER);
		});
		// The game-over frame is painted into a 240 by 320 image; a 40 by 14 block at (175, 175)
		// must hold a white pixel.
		Image shot = Image.createImage(240, 320);
		onGame(() -> game.paintGameOver(shot.getGraphics()));
		int[] pixels = new int[40 * 14];
		shot.getRGB(pixels, 0, 40, 175, 175, 40, 14);
		boolean white = false;
		for (int i = 0; i < pixels.length; i++) {
			white |= (pixels[i] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue("the score is drawn", white);
		long shown = game.stateTime;
		waitForScreen(GameCanvas.SCREEN_TITLE, 3000);
		assertTrue(System.currentTimeMillis() - shown >= 2000);
	}

	@Test
	public void pauseResumesTheSameStageOrGoesBackToTheTitle() throws Exception {
		startStage(1, 0);
		onGame(() -> GameCanvas.menuSelection = 0);
		Thread.sleep(200);
		press(GameCanvas.KEY_SOFT_RIGHT);
		waitForScreen(GameCanvas.SCREEN_PAUSE, 1000);
		int x = game.carX;
		Thread.sleep(200);
		assertEquals(x, game.carX);
		// The pause menu's two entries wrap: down gives 1 then 0, up gives 1, and '2' gives 0;
		// fire on 0 resumes.
		int[] keys = { GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_UP, '2' };
		int[] selections = { 1, 0, 1, 0 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(selections[i], GameCanvas.menuSelection);
		}
		press(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.screenState);
		waitFor("the car drives on from where it was", 2000, () -> game.carX > x + 30);

		// Paused again, down selects entry 1 and fire returns to the title.
		press(GameCanvas.KEY_SOFT_RIGHT);
		press(GameCanvas.KEY_DOWN);
		press(GameCanvas.KEY_FIRE);
		waitForScreen(GameCanvas.SCREEN_TITLE, 1000);
	}

	@Test
	public void musicPlaysOnlyOnTheGameScreenWithSoundOn() throws Exception {
		game.soundOn = true;
		startStage(1, 0);
		waitFor("the music starts", 3000,
				() -> GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == Player.STARTED);
		Player player = GameCanvas.musicPlayer;
		// Pausing closes the started player (state CLOSED) and clears musicPlayer; with sound off,
		// a new stage never creates one.
		press(GameCanvas.KEY_SOFT_RIGHT);
		waitForScreen(GameCanvas.SCREEN_PAUSE, 1000);
		assertNull(GameCanvas.musicPlayer);
		assertEquals(Player.CLOSED, player.getState());

		game.soundOn = false;
		startStage(1, 0);
		Thread.sleep(300);
		assertNull(GameCanvas.musicPlayer);
	}
}
