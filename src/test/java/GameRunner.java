import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMidlet once per test class (each class runs in a JVM of its own) in
 * MicroEmulator's headless mode, and drives it as a player does.
 */
public abstract class GameRunner {

	interface Condition {
		boolean holds();
	}

	static GameCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The 240 by 320 screen matches the images the tests paint into and read back.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet" });
		waitFor("the MIDlet starts", 20000, () -> GameMidlet.instance != null && GameMidlet.instance.view != null);
		game = GameMidlet.instance.view;
	}

	static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that already holds passes at once;
		// otherwise it is polled every 5 ms.
		while (!condition.holds()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	static void waitForScreen(int screen, long millis) throws InterruptedException {
		waitFor("screen " + screen + " shows", millis, () -> GameCanvas.screenState == screen);
	}

	static void press(int keyCode) throws InterruptedException {
		hold(keyCode);
		release(keyCode);
	}

	static void hold(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// Every key event is followed by 60 ms, so press() keeps the key down that long.
		Thread.sleep(60);
	}

	static void release(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(60);
	}

	/** Runs the action on the emulator's event thread, in turn with painting. */
	static void onGame(Runnable action) throws InterruptedException {
		// A one-element array, since a lambda cannot assign a local.
		final boolean[] done = new boolean[1];
		Display.getDisplay(GameMidlet.instance).callSerially(() -> {
			action.run();
			done[0] = true;
		});
		waitFor("the event thread runs the action", 5000, () -> done[0]);
	}

	/** Goes to the title with the given option selected and presses fire on it. */
	static void choose(int option) throws InterruptedException {
		onGame(() -> {
			game.setScreen(GameCanvas.SCREEN_TITLE);
			game.selectedOption = option;
		});
		press(GameCanvas.KEY_FIRE);
	}

	/**
	 * Opens a stage as the level intro does, with the "go" overlay already over. The car's hitbox
	 * is cleared, as in place(), so no police car of this stage is hit where the last one left it.
	 */
	static void startStage(int level, int stage) throws InterruptedException {
		onGame(() -> {
			GameCanvas.levelNumber = level;
			GameCanvas.stageIndex = stage;
			game.setScreen(GameCanvas.SCREEN_GAME);
			GameCanvas.showingGo = false;
			game.carRect = new int[] { -100, -100, 0, 0 };
		});
	}

	/**
	 * Puts the car on a tile with the given facing, the camera centred on it. Its hitbox, which
	 * paintGame tests before it moves it, is cleared, so no police car is hit where it was.
	 */
	static void place(int row, int col, int action) throws InterruptedException {
		onGame(() -> {
			game.carY = row * 16;
			game.carX = col * 16;
			game.setCarAction(action);
			// These offsets put the car at screen x CENTER_X and y 119.
			TileMap.offsetX = GameCanvas.CENTER_X - game.carX;
			TileMap.offsetY = 119 - game.carY;
			game.carRect = new int[] { -100, -100, 0, 0 };
		});
	}

	/** The first tile, row by row, with the given attribute: {row, col}. */
	static int[] find(int attribute) {
		byte[][] layer = GameCanvas.tileMap.attributeLayer;
		for (int row = 0; row < layer.length; row++) {
			for (int col = 0; col < layer[row].length; col++) {
				if (layer[row][col] == attribute) {
					return new int[] { row, col };
				}
			}
		}
		// An AssertionError, so a map without the tile fails the test like an assertion.
		throw new AssertionError("no tile " + attribute);
	}

	/** Drives the car right, from three tiles before it, into the warehouse of the map loaded. */
	static void driveToWarehouse() throws InterruptedException {
		int[] warehouse = find(-125);
		// The first -125 tile at row r, column c gives a start at row r + 3, column c - 3.
		place(warehouse[0] + 3, warehouse[1] - 3, GameCanvas.CAR_RIGHT);
	}
}
