/*
 * Calls GameCanvas, TileMap and Assets methods directly from the test thread and checks their
 * results: move outcomes on a hand-built 3 by 3 map, text wrapping, rectangle overlap, the timer,
 * saved progress, sprite bounds and the four maps. The tests replace static fields such as tileMap
 * and the timer values directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on; the MIDlet only stands on its title, which touches none of them. */
public class RulesTest extends GameRunner {

	@Test
	public void moveOutcomeChecksWallThenSpinThenJunctionThenWarehouse() {
		// The car at (16, 16) sits on tile [1][1], so moving right looks at [1][2]. The table
		// fixes the outcome for each pair: for example -125 under the car with -127 ahead gives 0,
		// and -125 with -123 gives 4 in either order.
		GameCanvas.tileMap = new TileMap();
		byte[][] layer = new byte[3][3];
		GameCanvas.tileMap.attributeLayer = layer;
		game.carX = 16;
		game.carY = 16;
		// {current tile, tile ahead to the right, outcome}
		int[][] cases = { { -125, -127, 0 }, { -127, -126, 0 }, { -123, -126, 1 }, { -126, -125, 1 },
				{ -125, -123, 4 }, { -123, -125, 4 }, { 0, -125, 2 }, { -124, 0, 5 } };
		for (int i = 0; i < cases.length; i++) {
			layer[1][1] = (byte) cases[i][0];
			layer[1][2] = (byte) cases[i][1];
			game.moveDirection = GameCanvas.DIR_RIGHT;
			assertEquals("case " + i, cases[i][2], game.getMoveOutcome());
		}
		layer[1][1] = 0;
		layer[1][2] = -127;
		game.moveDirection = GameCanvas.DIR_STOP;
		// Stopped, the car gives 5 even with -127 ahead; moving up looks at [0][1] instead, where
		// -127 gives 0.
		assertEquals(5, game.getMoveOutcome());
		layer[0][1] = -127;
		game.moveDirection = GameCanvas.DIR_UP;
		assertEquals(0, game.getMoveOutcome());
	}

	@Test
	public void wrapTextBreaksAtNewlinesWidthAndTabs() {
		assertArrayEquals(new String[] { "ab", "cd" }, GameCanvas.wrapText("ab\ncd", GameCanvas.smallFont, 200));
		// A tab becomes seven spaces; an empty string gives one empty line, and null gives null.
		assertArrayEquals(new String[] { "       x" }, GameCanvas.wrapText("\tx", GameCanvas.smallFont, 200));
		assertArrayEquals(new String[] { "" }, GameCanvas.wrapText("", GameCanvas.smallFont, 200));
		assertNull(GameCanvas.wrapText(null, GameCanvas.smallFont, 200));

		String text = "the quick brown fox jumps over the lazy dog again and again";
		String[] lines = GameCanvas.wrapText(text, GameCanvas.smallFont, 60);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(GameCanvas.smallFont.stringWidth(lines[i]) <= 60);
			joined.append(lines[i]);
		}
		// Joining the lines rebuilds the text exactly, so no character is lost at a break, and
		// each line fits 60 pixels.
		assertEquals(text, joined.toString());
	}

	@Test
	public void rectsOverlapWhenTheyShareAnEdge() {
		// Touching counts: a 10-wide rectangle at x 0 meets one at x 10, but not one at x 11.
		assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
		assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 2, 2, 3, 3));
		assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 0, 11, 5, 5));
		assertFalse(GameCanvas.rectsOverlap(20, 20, 10, 10, 0, 0, 5, 5));
	}

	@Test
	public void timerTicksOncePerSecondAndCarriesAMinute() {
		GameCanvas.minutes = 1;
		GameCanvas.seconds = 0;
		// The last tick was 1500 ms ago, so one second passes: 1:00 becomes 0:59. The second call,
		// made straight after, must not tick again.
		GameCanvas.lastTimerTick = System.currentTimeMillis() - 1500;
		game.tickTimer();
		assertEquals(0, GameCanvas.minutes);
		assertEquals(59, GameCanvas.seconds);
		game.tickTimer();
		assertEquals(59, GameCanvas.seconds);
	}

	@Test
	public void progressIsSavedAndLoadedInTheSameOrderWhenCreatedAndWhenOverwritten() throws Exception {
		try {
			RecordStore.deleteRecordStore("driver");
		} catch (RecordStoreException none) {
		}
		for (int round = 1; round <= 2; round++) {
			GameCanvas.totalScore = 1000 * round;
			GameCanvas.seconds = 10 + round;
			GameCanvas.minutes = 20 + round;
			GameCanvas.levelNumber = 2 + round;
			GameCanvas.stageIndex = round - 1;
			// Round 1 creates the record and round 2 overwrites it; soundOn is flipped before
			// loading, so the assert proves that loading sets it.
			game.soundOn = round == 2;
			game.saveProgress();
			game.resetProgress();
			game.soundOn = round != 2;
			game.loadProgress();
			int[] loaded = { GameCanvas.totalScore, GameCanvas.seconds, GameCanvas.minutes, GameCanvas.levelNumber,
					GameCanvas.stageIndex };
			assertArrayEquals(new int[] { 1000 * round, 10 + round, 20 + round, 2 + round, round - 1 }, loaded);
			assertEquals(round == 2, game.soundOn);
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void spritesOfCarBinDrawAtTheirSizeAndMirror() {
		assertArrayEquals(new String[] { "car", "police" }, Assets.imageNames);
		assertEquals(10, Assets.roles[0].actionCount);
		assertEquals(3, Assets.roles[1].actionCount);
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		int background = pixel(screen, 0, 0);
		// Role 1, action 2, drawn at (120, 160), must reach 21 pixels left and 8 down, but not 23
		// left or 10 up; role 0's CAR_DOWN, with a fifth argument of 1, must cover (32, 49) but
		// not x 31 or 48 on its row.
		new Assets().drawRole(g, 1, 2, 120, 160, 0, 0);
		assertNotEquals(background, pixel(screen, 120 - 21, 160 + 8));
		assertEquals(background, pixel(screen, 120 - 23, 160));
		assertEquals(background, pixel(screen, 120, 160 - 10));
		new Assets().drawRole(g, 0, GameCanvas.CAR_DOWN, 40, 40, 1, 0);
		assertNotEquals(background, pixel(screen, 40 - 8, 40 + 9));
		assertEquals(background, pixel(screen, 40 - 9, 40));
		assertEquals(background, pixel(screen, 40 + 8, 40));
	}

	@Test
	public void mapsReadTheirLayersAndDrawTheirTiles() {
		for (int level = 1; level <= 4; level++) {
			TileMap map = new TileMap();
			map.load("map" + level);
			assertEquals(72, map.cols);
			assertEquals(76, map.rows);
			boolean[] found = new boolean[5];
			for (int row = 0; row < map.rows; row++) {
				for (int col = 0; col < map.cols; col++) {
					byte attribute = map.attributeLayer[row][col];
					boolean edge = row == 0 || col == 0 || row == map.rows - 1 || col == map.cols - 1;
					assertEquals(edge, attribute == -127);
					// Only -127 to -123 are counted, at index attribute + 127: -125 goes to index
					// 2.
					if (attribute < -122) {
						found[attribute + 127] = true;
					}
				}
			}
			assertArrayEquals(new boolean[] { true, true, true, true, true }, found);
			// Both start tiles of each level must carry -123.
			int[][] stages = game.levelStartData[level - 1];
			for (int stage = 0; stage < 2; stage++) {
				assertEquals(-123, map.attributeLayer[stages[stage][0]][stages[stage][1]]);
			}
		}
		TileMap map = new TileMap();
		map.load("map1");
		TileMap.offsetX = 0;
		TileMap.offsetY = 0;
		Image screen = Image.createImage(240, 320);
		// With offsets at 0, pixel (8, 8) lies on tile row 0, column 0, a -127 edge tile. It must
		// match (8, 40) on row 2, column 0, and differ from (40, 40) on row 2, column 2, which
		// matches (100, 200) on row 12, column 6.
		map.drawBaseLayer(screen.getGraphics());
		int wall = pixel(screen, 8, 8);
		assertEquals(wall, pixel(screen, 8, 40));
		assertNotEquals(wall, pixel(screen, 40, 40));
		assertEquals(pixel(screen, 40, 40), pixel(screen, 100, 200));
	}
}
