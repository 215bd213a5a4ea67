/*
 * Runs a car-driving game on a single MIDP Canvas. A background thread calls repaint in a loop,
 * and paint dispatches on screenState to one paint method per screen, drawing at most once every
 * 33 ms. setScreen loads the images a screen needs, switches screenState, and stops music when
 * leaving gameplay. Key presses are stored in lastKeyCode and interpreted by handleKeyInput for
 * the current screen. During gameplay paintGame both draws and advances the simulation: obstacle
 * hits, spin penalties, the countdown, camera scrolling, and movement checked against
 * tileMap.attributeLayer codes. advanceStage moves through two stages per level over four levels,
 * and progress is saved to and read from the "driver" record store in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game logic runs inside paint, which the platform calls after the repaint requests from run.
 * Simulation speed is therefore tied to the drawn frame rate. Much of the state is static, so
 * every method here reads and writes it without passing it around.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * DIR_NONE and DIR_STOP share the value 5. A cleared turnDirection and a stopped moveDirection
	 * therefore compare equal. The other direction codes are 1 left, 2 right, 3 up and 4 down.
	 */
	public static final int DIR_NONE = 5;

	public static final int DIR_DOWN = 4;

	public static final int DIR_LEFT = 1;

	public static final int DIR_RIGHT = 2;

	public static final int DIR_STOP = 5;

	public static final int DIR_UP = 3;

	/**
	 * smallFont is used for all scrolling text, labels and the options line. fontHeight is read
	 * once when the class loads and sets the spacing of every wrapped text line.
	 */
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final int fontHeight = smallFont.getHeight();
	/**
	 * Layout assumes a fixed 240 by 320 area whatever size the canvas reports. Every clip and
	 * position below uses these constants.
	 */
	static final int SCREEN_HEIGHT = 320;

	/**
	 * MENU_* values are indices into bannerRects and are cycled modulo MENU_ITEM_COUNT on the
	 * title screen. BANNER_* reuse the same indices to pick a menuButtonImage strip as the header
	 * of the options, help and about screens.
	 */
	public static final int MENU_OPTIONS = 2;
	public static final int MENU_CONTINUE = 1;
	public static final int MENU_HELP = 3;
	public static final int MENU_ABOUT = 4;
	public static final int BANNER_OPTIONS = 2;
	public static final int MENU_EXIT = 5;
	public static final int MENU_ITEM_COUNT = 6;

	public static final int MENU_NEW_GAME = 0;
	public static final int BANNER_HELP = 3;
	public static final int BANNER_ABOUT = 4;

	/**
	 * Negative key codes are compared directly with keyCode. The handlers also accept the
	 * number-key codes 50, 52, 53, 54 and 56, which are the character codes of 2, 4, 5, 6 and 8.
	 */
	static final int KEY_DOWN = -2;
	static final int KEY_FIRE = -5;
	static final int KEY_LEFT = -3;
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_RIGHT = -4;
	static final int KEY_SOFT_RIGHT = -7;
	static final int KEY_UP = -1;

	/**
	 * The camera keeps the car near x 120, half of SCREEN_WIDTH. The vertical target is the
	 * literal 119 used in clampCamera and loadLevel.
	 */
	static final int CENTER_X = 120;

	static final int MENU_BAR_Y = 280;

	/**
	 * Action indices for sprite role 0. Values 0 to 3 are facings, 4 and 5 are turn-around
	 * animations, and 6 to 9 are spins, each equal to its facing plus 6. CAR_BLOCKED is passed to
	 * setCarAction but never stored in carAction.
	 */
	static final int CAR_DOWN = 1;
	static final int CAR_SPIN_DOWN = 7;

	static final int CAR_LEFT = 2;
	static final int CAR_SPIN_LEFT = 8;

	static final int CAR_TURN_HORIZONTAL = 4;
	static final int CAR_RIGHT = 3;
	static final int CAR_SPIN_RIGHT = 9;
	static final int CAR_BLOCKED = 10;

	static final int CAR_UP = 0;

	static final int CAR_TURN_VERTICAL = 5;
	static final int CAR_SPIN_UP = 6;

	static final int SCREEN_ABOUT = 5;
	static final int SCREEN_GAME = 9;
	static final int SCREEN_GAME_OVER = 6;
	static final int SCREEN_LEVEL_INTRO = 8;
	static final int SCREEN_HELP = 4;
	static final int SCREEN_LOGO = 0;
	static final int SCREEN_TITLE = 1;
	static final int SCREEN_OPTIONS = 3;
	static final int SCREEN_PAUSE = 11;
	static final int SCREEN_WIN = 12;

	static final int SCREEN_WIDTH = 240;
	/**
	 * Alignment codes for drawLabel. ALIGN_LEFT puts the label in the bottom-left corner and
	 * ALIGN_RIGHT in the bottom-right.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;

	/**
	 * Images are loaded lazily by setScreen and the paint methods, which check for null before
	 * loading. They are set back to null when a screen is left so the memory can be reclaimed.
	 */
	Image backgroundImage;
	Image overlayImage;
	Image messageImage;
	Image helpImage1;
	Image helpImage2;
	Image helpKeyImage2;
	Image keyImage;
	Image levelImage;
	Image logoImage;
	Image menuButtonImage;
	Image minKeyImage;
	Image numberImage;
	Image selectImage;
	Image titleImage;
	Image hudImage;

	public GameMidlet host;

	/**
	 * Loaded from "car.bin" in the constructor. drawRole is called with role 0 for the car and
	 * role 1 for obstacles.
	 */
	private Assets sprites = new Assets();

	Thread gameThread = null;

	/**
	 * Shared timestamp for the delays of several screens and overlays: logo, GO, issued, fail,
	 * forgot and stage clear. Setting it for one overlay restarts the timer of any other overlay
	 * that is showing.
	 */
	long stateTime;
	/**
	 * Stamped when the issued overlay ends. paintGame ignores obstacle contact for the following
	 * second.
	 */
	public long lastHitTime;
	static long lastTimerTick;
	public long lastKeyTime;
	/**
	 * Updated only when paint actually draws, so the 33 ms throttle measures from the last drawn
	 * frame.
	 */
	public static long lastPaintTime;
	public static long currentTime;
	/**
	 * Shared by the 100 ms spin-charge steps and the 150 ms GO blink in paintGame.
	 */
	public long lastFlashTime;

	/**
	 * World pixel coordinates of the car. The tile under it is at row carY / TILE_SIZE and column
	 * carX / TILE_SIZE.
	 */
	public int carX = 100;
	public int carY = 100;
	/**
	 * DIR_* code set by setCarAction. updateCarMovement moves the car moveStep pixels in this
	 * direction each frame.
	 */
	public int moveDirection = 0;
	public boolean spinning = false;
	public boolean showingIssued = false;
	boolean pendingRedraw;
	boolean quitRequested = false;
	/**
	 * Set by left or right keys on the title screen. paintTitle plays the four-frame selector
	 * animation before changing selectedOption.
	 */
	boolean selectPrevRequested;
	boolean selectNextRequested;
	boolean soundOn;

	/**
	 * Screen-space car box {x, y, width, height}, recomputed each frame by paintGame from
	 * carAction. It is all zeros during turn animations.
	 */
	public int[] carRect;
	/**
	 * A null value means no player exists. playMusic creates one only in that case, and stopMusic
	 * closes it and sets it back to null.
	 */
	public static Player musicPlayer = null;

	/**
	 * Pixels per frame for both car movement and camera scrolling. At the 33 ms frame cap this is
	 * about 180 pixels per second.
	 */
	public static int moveStep = 6;
	static int carAction = 0;
	static int carFlip = 0;
	/**
	 * Facing applied once a CAR_TURN_HORIZONTAL or CAR_TURN_VERTICAL animation stops playing.
	 * carLoopMode is passed to drawRole and is 1 only for turn and blocked actions.
	 */
	static int pendingCarAction = 0;
	static int carLoopMode = 0;

	/**
	 * Direction of a held key perpendicular to the car's facing. keyReleased clears it, and
	 * slideAcrossLane reads it to move the car sideways.
	 */
	public static int turnDirection = 0;

	/**
	 * One row per obstacle: {x, y, type} in world pixels. Types 0 and 1 get an 18 by 44 hit box
	 * and type 2 a 44 by 18 box.
	 */
	private int[][] obstacles;

	/**
	 * levelNumber runs from 1 to 4 and stageIndex is 0 or 1. Together they index levelStartData
	 * and obstacleData and are saved by saveProgress.
	 */
	static int levelNumber = 1;
	static int stageIndex = 0;
	static int screenState;
	/**
	 * A value of 1 means this stage has a key to pick up. The pickup in paintHud sets it back to
	 * 0.
	 */
	static int levelType = 0;
	static int keyX = 0;
	static int keyY = 0;
	static int keysCollected = 0;
	static boolean keyCollected = false;
	static boolean showingForgot = false;
	static boolean showingStageClear = false;
	static int totalScore = 0;
	/**
	 * Car value for the current stage. loadLevel resets it to 10000, spins reduce it, and
	 * advanceStage adds what is left to totalScore.
	 */
	static int moneyLeft = 10000;
	static int spinCharge = 2000;
	/**
	 * Countdown time. loadLevel adds two minutes per stage on top of whatever is left, and
	 * tickTimer counts down one second at a time.
	 */
	static int seconds = 0;
	static int minutes = 0;
	static int strikes = 0;

	static boolean showingGo = true;
	static boolean showingFail = false;

	static int lastKeyCode = 0;

	static final Font menuFont;
	static final Font selectedFont;
	public static TileMap tileMap;
	/**
	 * selectedOption is the title menu index, 0 to 5. animFrame is the selector frame, 0 to 3, and
	 * title input is accepted only while it is 0.
	 */
	int selectedOption;
	int animFrame;
	/**
	 * Pause menu row: 0 resumes the game and 1 returns to the title screen.
	 */
	static int menuSelection = 0;

	/**
	 * Screen y of the first wrapped line. It starts at the bottom and decreases by one pixel per
	 * step, so the text scrolls up.
	 */
	int textScrollY;

	String[] textLines;

	String extraText;

	String aboutText;
	String helpText;
	String levelHintText;

	/**
	 * Both tables hold {source x, width} pairs. selectorRects holds one pair per frame of
	 * selectImage, and bannerRects one pair per menu item in menuButtonImage.
	 */
	int[][] selectorRects;
	int[][] bannerRects;
	int[][][] levelStartData;
	int[][][] obstacleData;
	static String[] menuLabels;
	public static Random random;

	/**
	 * Initial data and the tile map are set up before setScreen and startThread. This ensures the
	 * first repaint from the new thread finds everything assigned.
	 */
	public GameCanvas(GameMidlet midlet) {
		lastFlashTime = 0L;
		lastKeyTime = 0L;
		carRect = new int[4];
		soundOn = true;
		pendingRedraw = true;
		selectedOption = 0;
		textScrollY = 0;
		// Wrapped at 230 pixels for the about screen. The only breaks taken from the text are its
		// newline characters.
		aboutText = "About:\n  Acme Soft is a professional company which deals in mobile games and other mobile products, you can"
				+ "find the best and cheapest games here which can make your game experience"
				+ "much more wonderful, each game is selected carefully by our"
				+ "professional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.acmesoft.example to find the answers or email us at support@acmesoft.example, we will be always there and waiting"
				+ "for you!\n"
				+ "Published by Northwind Studio\n"
				+ "Mail:contact@northwind.example\n"
				+ "QQ:123456789";

		// Wrapped at 180 pixels, narrower than the other texts, because paintHelp draws it at x 50
		// beside the help pictures.
		helpText = "You are Randall 'Memphis' Raines, and you must steal 8 cars to save your brother Kip and get $200,000 in cash. You've got 10 minutes ?"
				+ "which means each car has to be GONE IN 60 SECONDS.\n"
				+ "\n"
				+ "Use the arrow keys on your keyboard to successfully drive each car back to the warehouse.\n"
				+ "\n"
				+ "The small map in the upper left displays your current position and the location of the warehouse.\n"
				+ "\n"
				+ "\n"
				+ "Watch out for obstacles ?if you hit anything, the value of your car drops. And stay ahead of the cops. If you get pulled over, you'll get fined 20 seconds. The '3 Strikes' law is in force: get caught three times, Game Over. Any time left at the end of each level will be carried over into the next level.\n"
				+ "\n"
				+ "You'll need it!\n"
				+ "You'll need to find one laser-cut key on each of the first three levels in order to steal the three Mercedes on level four. Drive over a key to pick it up. You will not be allowed to enter the warehouse with the last car until you have collected the key on that level.";

		// The same hint text is shown on the intro of every level.
		levelHintText = "Steal two Porsche Boxster S  by successfully driving them back to the warehouse. You also need to find one laser-cut Mercedes key. Watch out for obstacles!";

		// Indexed by [levelNumber - 1][stageIndex]. Each row is {row, column, key flag, key row,
		// key column, starting action}. For example, level 1 stage 1 {38, 43, 1, 45, 60, 3} puts
		// the car at carY 38 * TILE_SIZE and carX 43 * TILE_SIZE facing right, with a key at row
		// 45, column 60.
		levelStartData = new int[][][] {
				new int[][] { new int[]{5, 45, 0, 0, 0, 3},
				new int[]{38, 43, 1, 45, 60, 3}, },
				new int[][] { new int[]{63, 36, 0, 0, 0, 3},
				new int[]{23, 40, 1, 52, 22, 0}, },
				new int[][] { new int[]{63, 11, 0, 0, 0, 2},
				new int[]{11, 25, 1, 72, 55, 0}, },
				new int[][] { new int[]{59, 7, 0, 0, 0, 1},
				new int[]{5, 13, 1, 63, 38, 3}, } };

		// Indexed by [levelNumber - 1], with one {row, column, type} per obstacle. For example,
		// level 1 {5, 10, 2} is a type-2 obstacle at y 5 * TILE_SIZE and x 10 * TILE_SIZE.
		obstacleData = new int[][][] {
				new int[][] { new int[]{5, 10, 2},
				new int[]{5, 40, 2}, new int[]{38, 51, 2},
				new int[]{53, 60, 0}, new int[]{33, 60, 1},
				new int[]{24, 24, 0}, new int[]{11, 41, 1}, },
				new int[][] { new int[]{5, 35, 2}, new int[]{27, 44, 2},
				new int[]{36, 36, 2}, new int[]{47, 11, 2},
				new int[]{49, 5, 0}, new int[]{19, 42, 1},
				new int[]{42, 52, 0}, new int[]{32, 69, 1}, },
				new int[][] { new int[]{5, 11, 2}, new int[]{14, 46, 2},
				new int[]{31, 18, 2}, new int[]{35, 52, 2},
				new int[]{37, 23, 0}, new int[]{30, 32, 1},
				new int[]{41, 58, 0}, new int[]{57, 32, 1},
				new int[]{66, 67, 0}, new int[]{49, 5, 1},
				new int[]{18, 5, 0}, },
				new int[][] { new int[]{8, 15, 2}, new int[]{5, 38, 2},
				new int[]{21, 50, 0}, new int[]{17, 54, 2},
				new int[]{27, 39, 2}, new int[]{36, 47, 2},
				new int[]{24, 17, 0}, new int[]{39, 19, 2},
				new int[]{54, 21, 2}, new int[]{51, 8, 1},
				new int[]{42, 17, 0}, new int[]{27, 39, 2},
				new int[]{49, 35, 1}, new int[]{46, 53, 0},
				new int[]{57, 62, 1}, new int[]{65, 56, 2},
				new int[]{66, 37, 2}, new int[]{63, 11, 2}, } };

		bannerRects = new int[][] { new int[]{0, 43},
				new int[]{43, 82}, new int[]{125, 59},
				new int[]{184, 41}, new int[]{225, 55},
				new int[]{280, 38}, };

		// paintTitle anchors the selector at CENTER_X minus selectorRects[3][1], which is 120 - 33
		// = 87.
		selectorRects = new int[][] { new int[]{0, 18},
				new int[]{18, 25}, new int[]{43, 25},
				new int[]{68, 33}, };
		selectNextRequested = false;
		selectPrevRequested = false;
		host = midlet;
		tileMap = new TileMap();
		sprites.load("car.bin");

		this.setScreen(SCREEN_LOGO);

		startThread();
	}

	/**
	 * Returns 3 only when the car's own tile has attribute -124. slideAcrossLane moves the car
	 * sideways only on such tiles.
	 */
	public int getSurfaceType() {
		int rowIndex = carY / TileMap.TILE_SIZE;
		int colIndex = carX / TileMap.TILE_SIZE;
		if (tileMap.attributeLayer[rowIndex][colIndex] == -124) {
			return 3;
		}
		return 5;
	}

	/**
	 * Checks the car's tile and the neighbor in turnDirection. It returns 0 if either holds -127,
	 * otherwise 5. With no turnDirection the neighbor stays 0, so only the car's own tile counts.
	 */
	public int getCollisionState() {
		int rowIndex = carY / TileMap.TILE_SIZE;
		int colIndex = carX / TileMap.TILE_SIZE;
		byte cell = tileMap.attributeLayer[rowIndex][colIndex];
		byte neighbor = 0;

		if (turnDirection == DIR_RIGHT) {
			neighbor = tileMap.attributeLayer[rowIndex][colIndex
					+ 1];
		} else if (turnDirection == DIR_LEFT) {
			neighbor = tileMap.attributeLayer[rowIndex][colIndex
					- 1];
		} else if (turnDirection == DIR_UP) {
			neighbor = tileMap.attributeLayer[rowIndex
					- 1][colIndex];
		} else if (turnDirection == DIR_DOWN) {
			neighbor = tileMap.attributeLayer[rowIndex
					+ 1][colIndex];
		}

		if ((cell != -127) && (neighbor != -127)) {
			return 5;
		}
		return 0;
	}

	/**
	 * Moves first, then asks getMoveOutcome about the new position. Outcome 0 undoes the step and
	 * calls setCarAction(CAR_BLOCKED), which stops the car but keeps its facing. For example, with
	 * carX 100 moving right onto a -127 tile, carX goes to 106 and back to 100, and moveDirection
	 * becomes 5. Outcome 1 starts a spin only if none is running. Outcome 2 calls reachWarehouse.
	 * Outcomes 4 and 5 keep the step.
	 */
	public void updateCarMovement() {
		if (moveDirection == DIR_RIGHT) {
			int outcome;
			carX += moveStep;
			outcome = getMoveOutcome();
			if (outcome == 0) {
				carX -= moveStep;
				setCarAction(CAR_BLOCKED);
			} else if (outcome == 1) {
				if (!spinning) {
					beginSpin();
				}
			} else if (outcome == 2) {
				reachWarehouse();
			}
		} else if (moveDirection == DIR_LEFT) {
			int outcome;
			carX -= moveStep;
			outcome = getMoveOutcome();
			if (outcome == 0) {
				carX += moveStep;
				setCarAction(CAR_BLOCKED);
			} else if (outcome == 1) {
				if (!spinning) {
					beginSpin();
				}
			} else if (outcome == 2) {
				reachWarehouse();
			}
		} else if (moveDirection == DIR_DOWN) {
			int outcome;
			carY += moveStep;
			outcome = getMoveOutcome();
			if (outcome == 0) {
				carY -= moveStep;
				setCarAction(CAR_BLOCKED);
			} else if (outcome == 1) {
				if (!spinning) {
					beginSpin();
				}
			} else if (outcome == 2) {
				reachWarehouse();
			}
		} else if (moveDirection == DIR_UP) {
			int outcome;
			carY -= moveStep;
			outcome = getMoveOutcome();
			if (outcome == 0) {
				carY += moveStep;
				setCarAction(CAR_BLOCKED);
			} else if (outcome == 1) {
				if (!spinning) {
					beginSpin();
				}
			} else if (outcome == 2) {
				reachWarehouse();
			}
		} else if (moveDirection == DIR_STOP) {
			if (getMoveOutcome() == 1 && !spinning) {
				beginSpin();
			}
		}
	}

	/**
	 * Maps each facing (0 to 3) to its spin action (6 to 9). spinning is set even when
	 * carAction is already a spin or turn action. paintGame then charges money in steps until the
	 * spin ends.
	 */
	public void beginSpin() {
		switch (carAction) {
		case CAR_UP:
			carAction = CAR_SPIN_UP;
			break;
		case CAR_DOWN:
			carAction = CAR_SPIN_DOWN;
			break;
		case CAR_LEFT:
			carAction = CAR_SPIN_LEFT;
			break;
		case CAR_RIGHT:
			carAction = CAR_SPIN_RIGHT;
			break;
		default:
			break;
		}
		spinning = true;
	}

	/**
	 * The surface test uses the position before the step. The car moves moveStep pixels sideways,
	 * and if getCollisionState then reports 0 the step is undone and turnDirection is cleared.
	 * Holding the key therefore stops sliding at the first wall.
	 */
	public void slideAcrossLane() {
		if (turnDirection == DIR_RIGHT) {
			if (getSurfaceType() == 3) {
				carX += moveStep;
				if (getCollisionState() == 0) {
					carX -= moveStep;
					turnDirection = DIR_NONE;
				}
			}
		} else if (turnDirection == DIR_LEFT) {
			if (getSurfaceType() == 3) {
				carX -= moveStep;
				if (getCollisionState() == 0) {
					carX += moveStep;
					turnDirection = DIR_NONE;
				}
			}
		} else if (turnDirection == DIR_DOWN) {
			if (getSurfaceType() == 3) {
				carY += moveStep;
				if (getCollisionState() == 0) {
					carY -= moveStep;
					turnDirection = DIR_NONE;
				}
			}
		} else if (turnDirection == DIR_UP) {
			if (getSurfaceType() == 3) {
				carY -= moveStep;
				if (getCollisionState() == 0) {
					carY += moveStep;
					turnDirection = DIR_NONE;
				}
			}
		}
	}

	/**
	 * Screen position is world position plus a negative offset. For example, carX 300 with offsetX
	 * -170 is drawn at 130, which is past 126 (CENTER_X + moveStep). If the map still extends past
	 * the right edge, offsetX becomes -176 and the car is drawn at 124. Each call scrolls at most
	 * moveStep per axis, and never past the map's left or right edges.
	 */
	public void clampCamera() {
		if (((carX + TileMap.offsetX) <= (CENTER_X - moveStep))
				&& (TileMap.offsetX < 0)) {
			TileMap.offsetX += moveStep;
		} else if (((carX + TileMap.offsetX) > (CENTER_X + moveStep))
				&& ((TileMap.offsetX + (tileMap.cols * TileMap.TILE_SIZE)) > SCREEN_WIDTH)) {
			TileMap.offsetX -= moveStep;
		}

		// The vertical pass mirrors the horizontal one, but uses 119 as the target and 238 as the
		// bottom limit instead of SCREEN_HEIGHT.
		if (((carY + TileMap.offsetY) <= (119 - moveStep))
				&& (TileMap.offsetY < 0)) {
			TileMap.offsetY += moveStep;
		} else if (((carY + TileMap.offsetY) > (119 + moveStep))
				&& ((TileMap.offsetY + (tileMap.rows * TileMap.TILE_SIZE)) > 238)) {
			TileMap.offsetY -= moveStep;
		}
	}

	/**
	 * Each case loads only what its screen draws. The options, help, about and intro screens reuse
	 * backgroundImage when it is already loaded.
	 */
	public void setScreen(int screen) {
		switch (screen) {
		case SCREEN_LOGO: {
			stateTime = System.currentTimeMillis();
			logoImage = loadImage("logo");
			screenState = SCREEN_LOGO;
			break;
		}

		case SCREEN_TITLE: {
			titleImage = loadImage("title");
			selectImage = loadImage("select");
			menuButtonImage = loadImage("menu");
			screenState = SCREEN_TITLE;
			break;

		}
		case SCREEN_OPTIONS: {
			if (backgroundImage == null) {
				backgroundImage = loadImage("back");
			}
			screenState = SCREEN_OPTIONS;
			break;
		}
		case SCREEN_HELP: {
			if (backgroundImage == null) {
				backgroundImage = loadImage("back");
			}
			if (helpImage1 == null) {
				helpImage1 = loadImage("help_1_0");
				helpImage2 = loadImage("help_1_1");
				keyImage = loadImage("key");
				helpKeyImage2 = loadImage("help_2_1");
			}
			// Setting textScrollY to SCREEN_HEIGHT places the first line just below the bottom, so
			// the text scrolls into view from there.
			textLines = wrapText(this.helpText, smallFont, 180);
			textScrollY = SCREEN_HEIGHT;
			screenState = SCREEN_HELP;
			break;

		}
		case SCREEN_ABOUT: {
			if (backgroundImage == null) {
				backgroundImage = loadImage("back");
			}
			textLines = wrapText(this.aboutText, smallFont, 230);
			textScrollY = SCREEN_HEIGHT;
			screenState = SCREEN_ABOUT;
			break;
		}
		// The tile map and the previous overlay are released and garbage collected before the
		// game-over picture loads. loadLevel creates a new TileMap when the game starts again.
		case SCREEN_GAME_OVER: {
			stateTime = System.currentTimeMillis();
			overlayImage = null;
			tileMap = null;
			System.gc();
			overlayImage = loadImage("gameover");
			screenState = SCREEN_GAME_OVER;
			break;
		}
		case SCREEN_LEVEL_INTRO: {
			if (backgroundImage == null) {
				backgroundImage = loadImage("back");
			}
			if (levelImage == null) {
				levelImage = loadImage("level");
				numberImage = loadImage("num");
			}
			textLines = wrapText(levelHintText, smallFont, 230);
			// The intro text starts one line higher so it clears the Skip label at the bottom.
			textScrollY = SCREEN_HEIGHT - fontHeight;
			screenState = SCREEN_LEVEL_INTRO;
			break;
		}
		case SCREEN_GAME: {
			pendingRedraw = true;
			// loadLevel must run before loadHudImage only in the sense that both read levelNumber.
			// The HUD picture is named "ui" plus the level.
			loadLevel();
			loadHudImage();
			screenState = SCREEN_GAME;
			break;
		}
		// Pausing changes only screenState, so the level stays as it is and resuming does not
		// reload it.
		case SCREEN_PAUSE: {
			screenState = SCREEN_PAUSE;
			break;
		}
		case SCREEN_WIN: {
			stateTime = System.currentTimeMillis();
			overlayImage = null;
			tileMap = null;
			System.gc();
			overlayImage = loadImage("you_win");
			screenState = SCREEN_WIN;
			break;
		}
		default:
			break;

		}

		// Every screen except gameplay stops the music, pause included. paint starts it again
		// through playMusic once the game screen returns with soundOn.
		if (SCREEN_GAME != screenState) {
			stopMusic();
			pendingRedraw = false;
		}
	}

	/**
	 * On a key stage the warehouse counts only once the key is held. Otherwise the "you forgot"
	 * message is shown for two seconds by paintHud. Picking up the key sets levelType to 0, so
	 * later arrivals take the second branch. That branch advances only while no stage-clear
	 * message is showing, because the car can stay on the warehouse tile across several frames.
	 */
	public void reachWarehouse() {
		if (levelType == 1) {
			if (keyCollected) {
				advanceStage();
			} else {
				showingForgot = true;
				stateTime = System.currentTimeMillis();
			}
		} else if (!showingStageClear) {
			advanceStage();
		}
	}

	/**
	 * Splits greedily one character at a time. A newline ends the current line, and a character
	 * that would push the line past maxWidth starts a new line before itself. The text left at the
	 * end becomes the last line, even if it is empty. For example, "ab\ncd" gives "ab" and "cd". A
	 * null text gives null.
	 */
	public static final String[] wrapText(String text, Font font, int maxWidth) {
		if (text == null) {
			return null;
		}
		// Raises maxWidth to at least one wide character. If a single character were wider than
		// maxWidth at position 0, the split would remove nothing and the same step would repeat.
		if (maxWidth < font.charWidth('田')) {
			maxWidth = font.charWidth('田');
		}
		int pos = 0;
		int lineWidth = 0;
		Vector lines = new Vector();
		StringBuffer buffer = new StringBuffer(text);
		while (true) {
			if (text.length() <= pos) {
				lines.addElement(text);

				String[] parts = new String[lines.size()];
				lines.copyInto(parts);
				return parts;
			}

			char ch = text.charAt(pos);
			switch (ch) {
			case '\n': {
				lines.addElement(text.substring(0, pos));
				text = text.substring(pos + 1);
				lineWidth = 0;
				pos = 0;
				break;
			}

			// A tab is replaced by seven spaces in place. pos is not advanced, so the spaces are
			// measured by the default branch on the next passes.
			case '\t': {
				buffer.delete(0, buffer.length());
				buffer.append(text);
				buffer.deleteCharAt(pos);
				buffer.insert(pos, "       ");
				text = buffer.toString();
				break;
			}
			default: {
				if ((lineWidth + font.charWidth(ch)) <= maxWidth) {
					lineWidth += font.charWidth(ch);
					pos++;
				} else {
					lines.addElement(text.substring(0, pos));
					text = text.substring(pos);
					lineWidth = 0;
					pos = 0;
				}
			}
			}
		}
	}

	// Draws the image region one pixel column at a time, mirrored horizontally.
	public void drawMirroredImage(Graphics g, Image texture, int x, int y, int offsetX, int offsetY, int width, int height) {
		// For column i, a one-pixel clip at x + i shows source column offsetX + width - 1 - i. For
		// example, with width 3 and offsetX 0, column 2 appears at x, column 1 at x + 1 and column
		// 0 at x + 2.
		for (int i = 0; i < width; i++) {
			g.setClip(x + i, y, 1, height);
			g.drawImage(texture, (x + i) - offsetX - width + i + 1, y
					- offsetY, 0);
		}
	}

	/**
	 * A loop count of -1 repeats the MIDI track indefinitely. Errors are printed and leave
	 * musicPlayer as it was.
	 */
	private void loadMusic() {
		try {
			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/images/1.mid"),
					"audio/midi");
			musicPlayer.setLoopCount(-1);
		} catch (IOException ioe) {
			System.out.println(ioe + "建立聲音錯誤");
		} catch (MediaException me) {
			System.out.println(me + "建立聲音錯誤");
		}
	}

	private void releaseHud() {
		hudImage = null;
	}

	/**
	 * The header uses menuButtonImage, which is still loaded from the title screen because only
	 * new game and continue release it.
	 */
	public void paintAboutScreen(Graphics g) {
		paintBackground(g);
		g.setClip(60, backgroundImage.getHeight() - menuButtonImage.getHeight(),
				bannerRects[BANNER_ABOUT][1], menuButtonImage.getHeight());
		g.drawImage(menuButtonImage, 60 - bannerRects[BANNER_ABOUT][0],
				backgroundImage.getHeight() - menuButtonImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);

		g.setFont(smallFont);
		g.setColor(0x00000000);
		g.setClip(0, backgroundImage.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT
				- backgroundImage.getHeight());
		// Only lines whose y is between the header bottom and the screen bottom are drawn. Each is
		// drawn in black one pixel right and one pixel down, then in yellow at the base position,
		// giving a shadow.
		for (int textLine = 0; textLine < textLines.length; textLine++) {
			if (((fontHeight * textLine) + textScrollY) > (backgroundImage
					.getHeight() - fontHeight)
					&& ((fontHeight * textLine) + textScrollY) < SCREEN_HEIGHT) {
				g.setColor(0x00000000);
				g.drawString(textLines[textLine], 6, (fontHeight * textLine)
						+ textScrollY, Graphics.TOP | Graphics.LEFT);
				g.drawString(textLines[textLine], 5,
						(fontHeight * textLine) + 1 + textScrollY,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFFFF00);
				g.drawString(textLines[textLine], 5, (fontHeight * textLine)
						+ textScrollY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// "back" appears only once the last line plus one line height has risen above the screen
		// bottom.
		if (((fontHeight * textLines.length) + textScrollY + fontHeight) < SCREEN_HEIGHT) {
			drawLabel(g, "back", ALIGN_RIGHT);
		}
		// Steps the text up one pixel when more than 10 ms have passed, which is every drawn frame
		// at the 33 ms cap. With 40 lines of 14 pixels, the screen returns to the title once
		// textScrollY goes below -560, about 880 frames after starting at 320.
		if ((System.currentTimeMillis() - stateTime) > 10L) {
			textScrollY--;
			if (textScrollY < -textLines.length * fontHeight) {
				setScreen(SCREEN_TITLE);
				backgroundImage = null;
				System.gc();

			}
			stateTime = System.currentTimeMillis();
		}
	}

	public void paintBackground(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x004E4E4E);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the width by height part of image starting at (drawX, drawY) so that it appears at (x,
	 * y).
	 */
	public void drawClippedImage(Graphics g, Image image, int x, int y, int drawX, int drawY, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - drawX, y - drawY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Order matters. The world is drawn first, then obstacles are tested against carRect from the
	 * previous frame, then the car is drawn and carRect recomputed. Spin charging, the timer and
	 * movement follow, and the HUD is drawn last so it sits on top.
	 */
	public void paintGame(Graphics g) {
		paintWorld(g);

		for (int i = 0; i < obstacles.length; i++) {
			// Only obstacles within 150 pixels of CENTER_X, and between 30 above the screen and 30
			// below the HUD top, are drawn or hit-tested.
			if ((((obstacles[i][0] + TileMap.offsetX) < (CENTER_X + 150) && ((obstacles[i][0] + TileMap.offsetX) > (CENTER_X - 150)))
					&& ((obstacles[i][1] + TileMap.offsetY) < ((SCREEN_HEIGHT - hudImage
							.getHeight()) + 30) && ((obstacles[i][1] + TileMap.offsetY) > -30)))) {
				sprites.drawRole(g, 1, obstacles[i][2],
						obstacles[i][0] + TileMap.offsetX, obstacles[i][1]
								+ TileMap.offsetY, 0, 0);

				// Hits are ignored while the issued overlay shows, for one second after it ends,
				// and after a failure.
				if (!showingIssued
						&& ((System.currentTimeMillis() - lastHitTime) > 1000L)
						&& !showingFail) {
					if (obstacles[i][2] == 2) {
						if (rectsOverlap(carRect[0],
								carRect[1], carRect[2],
								carRect[3],

								(obstacles[i][0] + TileMap.offsetX) - 22,
								(obstacles[i][1] + TileMap.offsetY) - 9, 44, 18)) {
							handleStrike();
						}

					} else if (obstacles[i][2] == 0 || obstacles[i][2] == 1) {
						if (rectsOverlap(carRect[0],
								carRect[1], carRect[2],
								carRect[3],

								(obstacles[i][0] + TileMap.offsetX) - 9,
								(obstacles[i][1] + TileMap.offsetY) - 22, 18,
								44)) {
							handleStrike();
						}
					}
				}
			}
		}

		// When the turn-around animation has finished, the facing stored in pendingCarAction is
		// applied. That also restores movement through setCarAction.
		if (carAction == CAR_TURN_HORIZONTAL) {
			if (!Assets.roles[0].isActionPlaying(CAR_TURN_HORIZONTAL)) {
				setCarAction(pendingCarAction);

			}
		} else if (carAction == CAR_TURN_VERTICAL) {
			if (!Assets.roles[0].isActionPlaying(CAR_TURN_VERTICAL)) {
				setCarAction(pendingCarAction);

			}
		}
		sprites.drawRole(g, 0, carAction, carX + TileMap.offsetX, carY
				+ TileMap.offsetY, carFlip, carLoopMode);

		g.setColor(0x00FF0000);
		// Horizontal facings and spins get a 20 by 16 box and vertical ones a 16 by 20 box, both
		// centered on the car's screen position.
		if ((carAction == CAR_LEFT) || (carAction == CAR_RIGHT)
				|| (carAction == CAR_SPIN_LEFT) || (carAction == CAR_SPIN_RIGHT)) {

			carRect[0] = (carX + TileMap.offsetX) - 10;
			carRect[1] = (carY + TileMap.offsetY) - 8;
			carRect[2] = 20;
			carRect[3] = 16;
		} else if (carAction == CAR_UP || carAction == CAR_DOWN || carAction == CAR_SPIN_UP
				|| carAction == CAR_SPIN_DOWN) {

			carRect[0] = (carX + TileMap.offsetX) - 8;
			carRect[1] = (carY + TileMap.offsetY) - 10;
			carRect[2] = 16;
			carRect[3] = 20;
		} else {
			carRect[0] = 0;
			carRect[1] = 0;
			carRect[2] = 0;
			carRect[3] = 0;
		}
		// While a spin runs, every 100 ms takes 400 from moneyLeft and adds 400 to spinCharge.
		// loadLevel and the end of each spin reset spinCharge to 0. So one spin costs 5 steps, 2000
		// in total. Five spins take 10000 down to 0, which shows the "much" overlay and fails the
		// stage.
		if ((spinning
				&& ((System.currentTimeMillis() - lastFlashTime) > 100L))) {

			lastFlashTime = System.currentTimeMillis();
			if ((moneyLeft > 0) && spinCharge < 2000)
			{
				moneyLeft -= 400;
				spinCharge += 400;
				if (moneyLeft <= 0) {
					this.stateTime = System.currentTimeMillis();
					showingFail = true;
					overlayImage = loadImage("much");
				}

			} else if (spinCharge >= 2000) {
				spinning = false;
				spinCharge = 0;
				switch (carAction) {
				case CAR_SPIN_UP:
				{
					carAction = CAR_UP;
					break;
				}
				case CAR_SPIN_DOWN:
				{
					carAction = CAR_DOWN;
					break;
				}
				case CAR_SPIN_LEFT:
				{
					carAction = CAR_LEFT;
					break;
				}
				case CAR_SPIN_RIGHT:
				{
					carAction = CAR_RIGHT;
					break;
				}
				default:
					break;
				}

			}
		}

		// After a failure (time, money or strikes), only the failure overlay is drawn. After two
		// seconds the game moves to the game-over screen.
		if (!showingFail)
		{
			// The countdown does not run while GO is showing.
			if (!showingGo) {
				tickTimer();
			}
			if ((!showingGo) && (!showingIssued))
			{
				// The camera is clamped before the move, so it follows the car with a one-step
				// lag.
				clampCamera();
				updateCarMovement();
				// Arriving on the last stage shows the win screen, which releases the tile map.
				if (screenState == SCREEN_GAME) {
					slideAcrossLane();
				}
			} else if (showingIssued) {
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(overlayImage, (SCREEN_WIDTH - overlayImage.getWidth()) >> 1,
						(SCREEN_HEIGHT - overlayImage.getHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);
				if ((System.currentTimeMillis() - this.stateTime) > 2000L) {
					showingIssued = false;
					lastHitTime = System.currentTimeMillis();
				}
			} else if (showingGo)
			{
				// GO is drawn only on frames more than 150 ms after its last draw. Since the world
				// is redrawn every frame, it blinks. It goes away two seconds after loadLevel set
				// stateTime.
				if (messageImage == null) {
					messageImage = loadImage("go");
				}
				if ((System.currentTimeMillis() - this.lastFlashTime) > 150L)
				{
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.drawImage(messageImage, (SCREEN_WIDTH - messageImage.getWidth()) >> 1,
							(SCREEN_HEIGHT - messageImage.getHeight()-82) >> 1,
							Graphics.TOP | Graphics.LEFT);
					lastFlashTime = System.currentTimeMillis();
				}
				if ((System.currentTimeMillis() - this.stateTime) > 2000L) {
					messageImage = null;
					System.gc();
					showingGo = false;
				}
			}
		} else {
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(overlayImage, (SCREEN_WIDTH - overlayImage.getWidth()) >> 1,
					(SCREEN_HEIGHT - overlayImage.getHeight()) >> 1,
					Graphics.TOP | Graphics.LEFT);
			if ((System.currentTimeMillis() - this.stateTime) > 2000L) {
				setScreen(SCREEN_GAME_OVER);

			}
		}
		paintHud(g);
	}

	/**
	 * The level digit is one tenth of numberImage, chosen by levelNumber % 10. For level 3, the
	 * strip is shifted left by 3 * numWidth inside the clip.
	 */
	void paintLevelIntro(Graphics g) {
		paintBackground(g);
		int x = 45;
		int y = backgroundImage.getHeight() - levelImage.getHeight() - 10;
		g.setClip(x, y, levelImage.getWidth(), levelImage.getHeight());
		g.drawImage(levelImage, x, y, Graphics.TOP | Graphics.LEFT);
		int numWidth = numberImage.getWidth() / 10;
		x += levelImage.getWidth() + 5;
		g.setClip(x, y, numWidth, numberImage.getHeight());
		g.drawImage(numberImage, x - (levelNumber % 10 * numWidth), y,
				Graphics.TOP | Graphics.LEFT);

		g.setFont(smallFont);
		g.setColor(0x00000000);
		g.setClip(0, backgroundImage.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT
				- backgroundImage.getHeight() - fontHeight);
		// The text scrolls only when it is taller than the space between the header and the Skip
		// label. Otherwise it is drawn once at a fixed position.
		if ((SCREEN_HEIGHT - backgroundImage.getHeight() - fontHeight) < textLines.length
				* fontHeight) {
			for (int textLine = 0; textLine < textLines.length; textLine++) {
				if (((fontHeight * textLine) + textScrollY) > (backgroundImage
						.getHeight() - fontHeight)
						&& ((fontHeight * textLine) + textScrollY) < SCREEN_HEIGHT) {
					g.setColor(0x00000000);
					g.drawString(textLines[textLine], 6, (fontHeight * textLine)
							+ textScrollY, Graphics.TOP | Graphics.LEFT);
					g.drawString(textLines[textLine], 5,
							(fontHeight * textLine) + 1 + textScrollY,
							Graphics.TOP | Graphics.LEFT);
					g.setColor(0xFFFFFF00);
					g.drawString(textLines[textLine], 5, (fontHeight * textLine)
							+ textScrollY, Graphics.TOP | Graphics.LEFT);
				}

			}
			// Reaching the end of the text does not change screens. Only the soft-right key leaves
			// this screen.
			if ((System.currentTimeMillis() - stateTime) > 10L) {
				textScrollY--;
				if (textScrollY < -textLines.length * fontHeight) {

					System.gc();
				}

			}

			// stateTime is updated every frame here, so the 10 ms check compares against the
			// previous frame.
			stateTime = System.currentTimeMillis();
		} else {
			for (int textLine = 0; textLine < textLines.length; textLine++) {
				g.setColor(0x00000000);
				g.drawString(textLines[textLine], 6, (fontHeight * textLine)
						+ backgroundImage.getHeight(), Graphics.TOP
						| Graphics.LEFT);
				g.drawString(textLines[textLine], 5, (fontHeight * textLine)
						+ 1 + backgroundImage.getHeight(), Graphics.TOP
						| Graphics.LEFT);
				g.setColor(0xFFFFFF00);
				g.drawString(textLines[textLine], 5, (fontHeight * textLine)
						+ backgroundImage.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			}
		}
		drawLabel(g, "Skip", ALIGN_RIGHT);
	}

	/**
	 * The score is drawn at (175, 175) over the game-over picture. After two seconds from
	 * setScreen's stateTime the game returns to the title.
	 */
	public void paintGameOver(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x00000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(overlayImage, 0, (SCREEN_HEIGHT - overlayImage.getHeight()) >> 1,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x00FFFFFF);
		g.drawString("" + totalScore, 175, 175, Graphics.TOP | Graphics.LEFT);
		if ((System.currentTimeMillis() - this.stateTime) > 2000L) {
			overlayImage = null;
			setScreen(SCREEN_TITLE);
		}
	}

	public void paintHelp(Graphics g) {
		paintBackground(g);
		g.setClip(60, backgroundImage.getHeight() - menuButtonImage.getHeight(),
				bannerRects[BANNER_HELP][1], menuButtonImage.getHeight());
		g.drawImage(menuButtonImage, 60 - bannerRects[BANNER_HELP][0],
				backgroundImage.getHeight() - menuButtonImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);

		g.setFont(smallFont);
		g.setColor(0x00000000);
		g.setClip(0, backgroundImage.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT
				- backgroundImage.getHeight());

		// Shows the first pair of pictures until the line two thirds of the way down the text has
		// scrolled onto the screen. For example, with 30 lines at 15 pixels, that happens once 300
		// + textScrollY is 320 or less, at textScrollY 20. After that the key pictures are shown.
		if (((textLines.length / 3) * 2 * fontHeight) + textScrollY > SCREEN_HEIGHT) {
			g.drawImage(helpImage1, 0, 290 - helpImage2.getHeight()
					- helpImage1.getHeight(), Graphics.TOP
					| Graphics.LEFT);

			g.drawImage(helpImage2, 0, 310 - helpImage2.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		} else {

			g.drawImage(keyImage, 10, 290 - helpImage2.getHeight()
					- helpImage1.getHeight(), Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(helpKeyImage2, 0, 310 - helpImage2.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}
		for (int textLine = 0; textLine < textLines.length; textLine++) {
			if (((fontHeight * textLine) + textScrollY) > (backgroundImage
					.getHeight() - fontHeight)
					&& ((fontHeight * textLine) + textScrollY) < SCREEN_HEIGHT) {
				g.setColor(0x00000000);
				g.drawString(textLines[textLine], 51, (fontHeight * textLine)
						+ textScrollY, Graphics.TOP | Graphics.LEFT);
				g.drawString(textLines[textLine], 50, (fontHeight * textLine)
						+ 1 + textScrollY, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFFFF00);
				g.drawString(textLines[textLine], 50, (fontHeight * textLine)
						+ textScrollY, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (((fontHeight * textLines.length) + textScrollY + fontHeight) < SCREEN_HEIGHT) {
			drawLabel(g, "back", ALIGN_RIGHT);
		}
		if ((System.currentTimeMillis() - stateTime) > 10L) {
			textScrollY--;
			// When the text has scrolled off, the game returns to the title and releases the help
			// pictures. keyImage is kept because paintHud uses it too.
			if (textScrollY < -textLines.length * fontHeight) {
				setScreen(SCREEN_TITLE);
				backgroundImage = null;
				helpImage1 = null;
				helpImage2 = null;
				helpKeyImage2 = null;
				System.gc();
			}
			stateTime = System.currentTimeMillis();
		}
	}

	public void paintLogo(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(logoImage, (SCREEN_WIDTH - logoImage.getWidth()) >> 1,
				(SCREEN_HEIGHT - logoImage.getHeight()) >> 1, Graphics.TOP
				| Graphics.LEFT);
		// The logo shows for 1.5 seconds from the stateTime set by setScreen.
		if ((System.currentTimeMillis() - this.stateTime) > 1500L) {
			logoImage = null;
			setScreen(SCREEN_TITLE);

			stateTime = System.currentTimeMillis();
		}
	}

	public void paintWorld(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x00333333);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// The base layer is drawn before the overlay layer so the overlay tiles cover it.
		tileMap.drawBaseLayer(g);
		tileMap.drawOverlayLayer(g);

	}

	public void paintTitle(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Shows the strip of menuButtonImage for selectedOption, clipped to its width from
		// bannerRects.
		g.setClip(CENTER_X, MENU_BAR_Y, bannerRects[selectedOption][1], menuButtonImage.getHeight());
		g.drawImage(menuButtonImage, CENTER_X - bannerRects[selectedOption][0],
				MENU_BAR_Y, Graphics.TOP | Graphics.LEFT);

		int y = MENU_BAR_Y - ((selectImage.getHeight() - menuButtonImage.getHeight()) >> 1);
		int x = CENTER_X - selectorRects[3][1];
		g.setClip(x, y, selectorRects[animFrame][1], selectImage.getHeight());
		g.drawImage(selectImage, x - selectorRects[animFrame][0], y,
				Graphics.TOP | Graphics.LEFT);
		// While a move is requested, the selector advances one frame every 100 ms. After frame 3
		// it applies the move and resets to frame 0. For example, moving back from option 0 gives
		// (0 - 1 + 6) % 6 = 5.
		if ((selectNextRequested || selectPrevRequested)
				&& ((System.currentTimeMillis() - stateTime) > 100L)) {
			stateTime = System.currentTimeMillis();
			animFrame++;
			if (animFrame >= 4) {
				if (selectNextRequested) {
					selectNextRequested = false;
					selectedOption = (selectedOption + 1) % MENU_ITEM_COUNT;
				}
				if (selectPrevRequested) {
					selectPrevRequested = false;
					selectedOption = (selectedOption - 1 + MENU_ITEM_COUNT) % MENU_ITEM_COUNT;
				}

				animFrame = 0;
			}
		}
	}

	/**
	 * Draws digits right to left from the 10-pixel-wide cells of numberImage, stepping 11 pixels
	 * left each time. It stops once x reaches limit or less, so zeros fill the remaining space.
	 * For example, value 42 at x 100 with limit 70 draws 2 at 100, 4 at 89 and 0 at 78, then stops
	 * at 67.
	 */
	public void drawNumber(Graphics g, int value, int limit, int x, int y) {

		if (x <= limit) {
			return;
		}
		g.setClip(x, y, 10, 11);
		g.drawImage(numberImage, x - (value % 10 * 10), y, Graphics.TOP
				| Graphics.LEFT);
		int v = value / 10;
		x -= 11;
		drawNumber(g, v, limit, x, y);
	}

	public void paintOptions(Graphics g) {
		paintBackground(g);
		g.setClip(60, backgroundImage.getHeight() - menuButtonImage.getHeight(),
				bannerRects[BANNER_OPTIONS][1], menuButtonImage.getHeight());
		g.drawImage(menuButtonImage, 60 - bannerRects[BANNER_OPTIONS][0],
				backgroundImage.getHeight() - menuButtonImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.setFont(smallFont);
		g.setColor(0x00000000);
		g.setClip(0, backgroundImage.getHeight(), SCREEN_WIDTH, SCREEN_HEIGHT
				- backgroundImage.getHeight());
		// The soft-left key toggles soundOn in handleKeyInput. The new value is saved with
		// progress at the next stage end.
		String soundText = soundOn ? "Sound   ON" : "Sound  OFF";
		drawOutlinedText(g, soundText, (SCREEN_WIDTH - smallFont.stringWidth(soundText)) >> 1,
				160);
		drawLabel(g, "back", ALIGN_RIGHT);
		drawLabel(g, "Change", ALIGN_LEFT);
	}

	/**
	 * Draws the two pause labels centered from y 145. The selected one uses the larger font on a
	 * grey bar, raised by half the height difference so both rows stay aligned.
	 */
	public void paintMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		for (int i = 0; i < 2; i++) {
			if (i == menuSelection)
			{
				g.setColor(0xcccccc);
				g.fillRect(0, 145 + i * menuFont.getHeight()
						- (selectedFont.getHeight() - menuFont.getHeight())
						/ 2, SCREEN_WIDTH, selectedFont.getHeight());
				g.setFont(selectedFont);
				g.setColor(0);
				g.drawString(
						menuLabels[i],
						(SCREEN_WIDTH - selectedFont.stringWidth(menuLabels[i])) / 2,
						145 + i * menuFont.getHeight()
								- (selectedFont.getHeight() - menuFont
										.getHeight()) / 2,
								Graphics.TOP | Graphics.LEFT);
			} else
			{
				g.setFont(menuFont);
				g.setColor(0xffff);
				g.drawString(menuLabels[i],
						(SCREEN_WIDTH - menuFont.stringWidth(menuLabels[i])) / 2,
						145 + i * menuFont.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	/**
	 * Places the label two pixels above the bottom, in the left or right corner. Any other
	 * alignment draws nothing.
	 */
	private void drawLabel(Graphics g, String labelText, int labelAlign) {
		g.setFont(smallFont);
		switch (labelAlign) {
		case ALIGN_LEFT:
					g.setClip(4, SCREEN_HEIGHT - fontHeight - 2, SCREEN_WIDTH, fontHeight);
					drawOutlinedText(g, labelText, 4, SCREEN_HEIGHT - fontHeight - 2);
					break;
		case ALIGN_RIGHT:
					g.setClip(SCREEN_WIDTH - smallFont.stringWidth(labelText) - 4, SCREEN_HEIGHT
							- fontHeight - 2, SCREEN_WIDTH, fontHeight);
					drawOutlinedText(g, labelText, SCREEN_WIDTH
							- smallFont.stringWidth(labelText) - 4,
							SCREEN_HEIGHT - fontHeight - 2);
					break;
		default:
					break;
		}
	}

	/**
	 * Four black copies offset by one pixel in each direction, with a yellow copy on top, form an
	 * outline.
	 */
	public static void drawOutlinedText(Graphics gg, String txt, int x, int y) {
		gg.setColor(0, 0, 0);
		gg.drawString(txt, x - 1, y, 0);
		gg.drawString(txt, x + 1, y, 0);
		gg.drawString(txt, x, y - 1, 0);
		gg.drawString(txt, x, y + 1, 0);
		gg.setColor(255, 255, 0);
		gg.drawString(txt, x, y, 0);
	}

	/**
	 * The key is drawn in world coordinates. Picking it up needs carRect to overlap its 16 by 27
	 * box, and the pickup also sets levelType to 0.
	 */
	public void paintHud(Graphics g) {
		if (!keyCollected) {
			if (keyImage == null) {
				keyImage = loadImage("key");
			}
			if (levelType == 1) {
				g.setClip(keyX + TileMap.offsetX, keyY + TileMap.offsetY,
						keyImage.getWidth(), keyImage.getHeight());
				g.drawImage(keyImage, keyX + TileMap.offsetX, keyY
						+ TileMap.offsetY, Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(carRect[0], carRect[1],
						carRect[2], carRect[3], keyX
								+ TileMap.offsetX, keyY + TileMap.offsetY,
						16, 27)) {
					keysCollected++;
					levelType = 0;
					keyCollected = true;
				}
			}
			if (showingForgot) {
				if (messageImage == null) {
					messageImage = loadImage("you_forgot");
				}
				g.setClip(46, (SCREEN_HEIGHT - messageImage.getHeight()) >> 1, SCREEN_WIDTH, 12);
				g.drawImage(messageImage, 46, (SCREEN_HEIGHT - messageImage.getHeight())
						>> 1, Graphics.TOP | Graphics.LEFT);
				if ((System.currentTimeMillis() - this.stateTime) > 2000) {
					messageImage = null;
					System.gc();
					showingForgot = false;
				}
			}
		}
		// After the stage-clear message, advanceStage has already set the next stage. With
		// stageIndex 1, the second stage of the same level loads at once. With stageIndex 0, a new
		// level has begun and its intro screen is shown.
		if (showingStageClear) {
			if (messageImage == null) {
				messageImage = loadImage("you_forgot");
			}
			g.setClip(33, (SCREEN_HEIGHT - messageImage.getHeight()) >> 1, SCREEN_WIDTH, 18);
			g.drawImage(messageImage, 33, ((SCREEN_HEIGHT - messageImage.getHeight()) >> 1)
					- 12, Graphics.TOP | Graphics.LEFT);
			if ((System.currentTimeMillis() - this.stateTime) > 2000L) {
				messageImage = null;
				System.gc();
				showingStageClear = false;
				if (stageIndex == 1) {
					loadLevel();
				} else {
					setScreen(SCREEN_LEVEL_INTRO);
				}
			}
		}
		g.setClip(0, SCREEN_HEIGHT - hudImage.getHeight(), SCREEN_WIDTH, hudImage.getHeight());
		g.drawImage(hudImage, 0, SCREEN_HEIGHT - hudImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 0, 0);
		// The mini-map draws one dot per two tiles from (79, 347 - HUD height). For example,
		// column 45 gives x 79 + 22 = 101.
		g.fillRect(79 + (carX / TileMap.TILE_SIZE) / 2, 347 - hudImage.getHeight()
				+ (carY / TileMap.TILE_SIZE) / 2, 2, 2);
		// The key's mini-map marker blinks only while GO is showing at the start of a key stage.
		if ((!keyCollected && showingGo && levelType == 1)) {
			if (minKeyImage == null) {
				minKeyImage = loadImage("minkey");
			}
			if ((System.currentTimeMillis() - lastKeyTime) > 150) {
				g.setClip(79 + (keyX / TileMap.TILE_SIZE) / 2, 347 - hudImage.getHeight()
						+ (keyY / TileMap.TILE_SIZE) / 2, minKeyImage.getWidth(),
						minKeyImage.getHeight());
				g.drawImage(minKeyImage, 79 + (keyX / TileMap.TILE_SIZE)
						/ 2, 347 - hudImage.getHeight()
						+ (keyY / TileMap.TILE_SIZE) / 2,
						Graphics.TOP | Graphics.LEFT);
				lastKeyTime = System.currentTimeMillis();
			}
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(255, 255, 0);

		// Seconds are not padded, so 2 minutes 5 seconds shows as 2:5.
		g.drawString("" + minutes + ":" + seconds, 10, SCREEN_HEIGHT - hudImage.getHeight()
				+ 20, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + moneyLeft, 145, SCREEN_HEIGHT - hudImage.getHeight()
				+ 20, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + totalScore, 145, SCREEN_HEIGHT - hudImage.getHeight()
				+ 60, Graphics.TOP | Graphics.LEFT);
	}

	public void paintWin(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x00000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(overlayImage, 0, ((SCREEN_HEIGHT - overlayImage
				.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x00FFFFFF);
		g.drawString("" + totalScore, 110, 168, Graphics.TOP
				| Graphics.LEFT);

		if ((System.currentTimeMillis() - this.stateTime) > 2000L) {
			overlayImage = null;
			setScreen(SCREEN_TITLE);
		}

	}

	/**
	 * The new thread runs run, which repaints until quitRequested is set.
	 */
	public final void startThread() {

		gameThread = new Thread(this);
		gameThread.start();

	}

	/**
	 * Only drops the reference. The loop in run ends only through quitRequested.
	 */
	public final void stopThread() {
		gameThread = null;

		System.gc();
	}

	/**
	 * Classifies the car's current tile and the next tile in moveDirection. The checks run in a
	 * fixed order, so the first match wins. -127 on either tile gives 0 (the move is undone). -126
	 * gives 1 (a spin starts). -123 gives 4. -125 gives 2 (reachWarehouse). Anything else gives 5.
	 * Reordering the checks changes which code wins when the two tiles differ.
	 */
	public int getMoveOutcome() {
		int rowIndex = carY / TileMap.TILE_SIZE;
		int colIndex = carX / TileMap.TILE_SIZE;
		byte currentTile;
		byte neighborTile = 0;
		int result = 0;

		// With DIR_STOP, no neighbor is read and neighborTile stays 0, so only the current tile
		// decides the result.
		if (moveDirection == DIR_RIGHT) {
			neighborTile = tileMap.attributeLayer[rowIndex][colIndex + 1];
		} else if (moveDirection == DIR_LEFT) {
			neighborTile = tileMap.attributeLayer[rowIndex][colIndex - 1];
		} else if (moveDirection == DIR_DOWN) {
			neighborTile = tileMap.attributeLayer[rowIndex + 1][colIndex];
		} else if (moveDirection == DIR_UP) {
			neighborTile = tileMap.attributeLayer[rowIndex - 1][colIndex];
		}
		currentTile = tileMap.attributeLayer[rowIndex][colIndex];

		if ((neighborTile == -127) || (currentTile == -127)) {
			result = 0;
		} else if ((neighborTile != -126) && (currentTile != -126)) {
			if ((neighborTile != -123) && (currentTile != -123))
			{
				if ((neighborTile != -125) && (currentTile != -125)) {
					result = 5;
				} else {
					result = 2;
				}
			} else
			{
				result = 4;
			}
		} else
		{
			result = 1;
		}
		return result;
	}

	/**
	 * Attribute -123 under the car returns 4. In handleKeyInput that lets the car turn to any
	 * direction immediately.
	 */
	public int getTileType() {
		int rowIndex = carY / TileMap.TILE_SIZE;
		int colIndex = carX / TileMap.TILE_SIZE;
		byte cell = tileMap.attributeLayer[rowIndex][colIndex];
		if (cell == -123) {
			return 4;
		}
		return 5;
	}

	/**
	 * The unsigned shift makes the value non-negative before the modulo. For example, min 1 and
	 * max 6 give 0 to 5 plus 1, that is 1 to 6.
	 */
	public static int randomInt(int min, int max) {
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	/**
	 * The first two strikes show the "issued_1" and "issued_2" overlays and pause driving. The
	 * third shows "sorry" and fails the stage. loadLevel resets strikes at each stage.
	 */
	public void handleStrike() {

		if (strikes < 2) {
			strikes++;
			showingIssued = true;
			overlayImage = loadImage("issued_" + strikes);
		} else {
			showingFail = true;
			System.out.println(" bGameover ");
			overlayImage = loadImage("sorry");
		}
		stateTime = System.currentTimeMillis();
	}

	/**
	 * Creates a new TileMap if game over or win released it. Start rows become carY and start
	 * columns become carX, both scaled by TILE_SIZE.
	 */
	public void loadLevel() {
		if (tileMap == null) {
			tileMap = new TileMap();
		}

		tileMap.load("map" + levelNumber);
		carY = levelStartData[levelNumber - 1][stageIndex][0]
				* TileMap.TILE_SIZE;
		carX = levelStartData[levelNumber - 1][stageIndex][1]
				* TileMap.TILE_SIZE;
		levelType = levelStartData[levelNumber - 1][stageIndex][2];
		if (levelType == 1) {
			keyCollected = false;
			keyY = levelStartData[levelNumber - 1][stageIndex][3]
					* TileMap.TILE_SIZE;
			keyX = levelStartData[levelNumber - 1][stageIndex][4]
					* TileMap.TILE_SIZE;
			lastKeyTime = System.currentTimeMillis();
		}
		stateTime = System.currentTimeMillis();
		setCarAction(levelStartData[levelNumber - 1][stageIndex][5]);

		// Centers the car, then clamps only the vertical offset so the map's top edge never moves
		// below the screen top.
		TileMap.offsetX = CENTER_X - carX;
		TileMap.offsetY = 119 - carY;
		if (TileMap.offsetY > 0) {
			TileMap.offsetY = 0;
		}

		showingGo = true;
		moneyLeft = 10000;
		spinCharge = 0;
		// Leftover time carries over. For example, 0:45 left becomes 2:45 for the next stage.
		if (seconds >= 60) {
			seconds -= 60;
			minutes++;
		}
		minutes += 2;
		strikes = 0;
		// The first countdown second is measured from the load.
		lastTimerTick = stateTime;

		showingGo = true;
		showingIssued = false;
		showingFail = false;
		showingStageClear = false;
		// Rebuilds obstacles from obstacleData, swapping row and column into y and x world pixels.
		obstacles = new int[(obstacleData[levelNumber - 1]).length][3];
		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i][1] = obstacleData[levelNumber - 1][i][0]
					* TileMap.TILE_SIZE;
			obstacles[i][0] = obstacleData[levelNumber - 1][i][1]
					* TileMap.TILE_SIZE;
			obstacles[i][2] = obstacleData[levelNumber - 1][i][2];
		}
	}

	/**
	 * Keeps soundOn, so a new game does not change the sound setting.
	 */
	public void resetProgress() {
		totalScore = 0;
		seconds = 0;
		minutes = 0;
		levelNumber = 1;
		stageIndex = 0;
	}

	/**
	 * Edges count as touching, so rectangles that only share a border overlap. For example, (0, 0,
	 * 10, 10) and (10, 0, 5, 5) give true because 0 + 10 < 10 is false.
	 */
	public static final boolean rectsOverlap(int rect1X, int rect1Y, int rect1Width, int rect1Height, int rect2X, int rect2Y, int rect2Width, int rect2Height) {
		if (rect2Y + rect2Height < rect1Y || rect1Y + rect1Height < rect2Y
				|| rect2X + rect2Width < rect1X || rect1X + rect1Width < rect2X) {
			return false;
		}
		return true;
	}

	public void handleKeyInput() {
		switch (screenState) {
		case SCREEN_TITLE: {
			if ((KEY_FIRE == lastKeyCode) || (53 == lastKeyCode)
					|| (KEY_SOFT_LEFT == lastKeyCode)) {
				// Input is ignored until the selector animation is back at frame 0.
				if (0 == animFrame) {
					switch (selectedOption) {
					case MENU_NEW_GAME: {
						selectImage = null;
						titleImage = null;
						menuButtonImage = null;
						resetProgress();
						System.gc();
						setScreen(SCREEN_LEVEL_INTRO);
						break;
					}
					case MENU_CONTINUE: {
						selectImage = null;
						titleImage = null;
						menuButtonImage = null;
						// Whether gameplay resumes directly depends on stageIndex as read from the
						// record store, or reset to 0 if reading fails.
						loadProgress();


						if (stageIndex == 0) {
							setScreen(SCREEN_LEVEL_INTRO);
						} else {
							backgroundImage = null;
							setScreen(SCREEN_GAME);
						}
						System.gc();
						break;
					}
					case MENU_OPTIONS:
						setScreen(SCREEN_OPTIONS);
						break;
					case MENU_HELP:
						setScreen(SCREEN_HELP);
						break;
					case MENU_ABOUT:
						setScreen(SCREEN_ABOUT);
						break;
					case MENU_EXIT:
						quitRequested = true;
						break;
					default: {
						break;
					}
					}
				}
			} else if ((KEY_RIGHT == lastKeyCode) || (54 == lastKeyCode)) {
				if (0 == animFrame) {
					selectNextRequested = true;
				}
			} else if (((KEY_LEFT == lastKeyCode) || (52 == lastKeyCode))
					&& (0 == animFrame)) {
				selectPrevRequested = true;
			}
			break;
		}

		case SCREEN_OPTIONS: {

			if (KEY_SOFT_RIGHT == lastKeyCode) {
				setScreen(SCREEN_TITLE);

			} else if (KEY_SOFT_LEFT == lastKeyCode) {
				soundOn = !soundOn;
			}
			break;
		}
		case SCREEN_HELP:
		case SCREEN_ABOUT: {
			if (KEY_SOFT_RIGHT == lastKeyCode) {
				backgroundImage = null;
				helpImage1 = null;
				helpImage2 = null;
				helpKeyImage2 = null;
				System.gc();
				setScreen(SCREEN_TITLE);

			}
			break;
		}
		case SCREEN_LEVEL_INTRO: {
			if (KEY_SOFT_RIGHT == lastKeyCode) {
				backgroundImage = null;
				levelImage = null;
				numberImage = null;
				setScreen(SCREEN_GAME);

			}
			break;
		}
		// Reversing (right while facing left) plays CAR_TURN_HORIZONTAL, then faces right. On a
		// tile of type 4 the car can turn immediately in any direction. Otherwise a perpendicular
		// key only sets turnDirection, which slideAcrossLane uses to slide the car sideways.
		case SCREEN_GAME: {
			// Reversing (right while facing left) plays CAR_TURN_HORIZONTAL and then faces right.
			// On a tile of type 4 the car can turn at once in any direction. Otherwise a
			// perpendicular key only sets turnDirection, which slideAcrossLane uses to slide
			// sideways.
			if (KEY_RIGHT == lastKeyCode) {
				if ((carAction == CAR_LEFT)
						|| (getTileType() == 4)) {
					if (carAction == CAR_LEFT) {
						pendingCarAction = CAR_RIGHT;
						Assets.roles[0].resetAction(CAR_TURN_HORIZONTAL);
						setCarAction(CAR_TURN_HORIZONTAL);
					} else {
						setCarAction(CAR_RIGHT);
					}
				} else if ((carAction == CAR_UP)
						|| (carAction == CAR_DOWN)) {
					turnDirection = DIR_RIGHT;
				}
			} else if (KEY_LEFT == lastKeyCode) {
				if ((carAction == CAR_RIGHT)
						|| (getTileType() == 4)) {
					if (carAction == CAR_RIGHT) {
						pendingCarAction = CAR_LEFT;
						Assets.roles[0].resetAction(CAR_TURN_HORIZONTAL);
						setCarAction(CAR_TURN_HORIZONTAL);
					} else {
						setCarAction(CAR_LEFT);
					}
				} else if ((carAction == CAR_UP)
						|| (carAction == CAR_DOWN)) {
					turnDirection = DIR_LEFT;
				}
			} else if (KEY_UP == lastKeyCode) {
				if ((carAction == CAR_DOWN)
						|| (getTileType() == 4)) {
					if (carAction == CAR_DOWN) {
						pendingCarAction = CAR_UP;
						Assets.roles[0].resetAction(CAR_TURN_VERTICAL);
						setCarAction(CAR_TURN_VERTICAL);
					} else {
						setCarAction(CAR_UP);
					}
				} else if ((carAction == CAR_LEFT)
						|| (carAction == CAR_RIGHT)) {
					turnDirection = DIR_UP;
				}
			} else if (KEY_DOWN == lastKeyCode) {
				if ((carAction == CAR_UP)
						|| (getTileType() == 4)) {
					if (carAction == CAR_UP) {
						pendingCarAction = CAR_DOWN;
						Assets.roles[0].resetAction(CAR_TURN_VERTICAL);
						setCarAction(CAR_TURN_VERTICAL);
					} else {
						setCarAction(CAR_DOWN);
					}
				} else if ((carAction == CAR_LEFT)
						|| (carAction == CAR_RIGHT)) {
					turnDirection = DIR_DOWN;
				}
			} else if (KEY_SOFT_RIGHT == lastKeyCode) {
				this.setScreen(SCREEN_PAUSE);

			}
			break;
		}
		case SCREEN_PAUSE: {
			// Up or 2 moves the pause selection back and down or 8 moves it forward, both wrapping
			// between rows 0 and 1.
			if (((KEY_UP != lastKeyCode) && (50 != lastKeyCode))) {
				if ((KEY_DOWN != lastKeyCode) && (56 != lastKeyCode)) {
					if ((KEY_SOFT_LEFT == lastKeyCode)
							|| ((KEY_FIRE == lastKeyCode) || (53 == lastKeyCode))) {
						if (menuSelection == 0) {
							// Resuming sets screenState directly instead of calling setScreen, so
							// the level is not reloaded.
							screenState = SCREEN_GAME;
						} else if (menuSelection == 1) {
							// Returning to the title releases the HUD picture. setScreen reloads
							// the title images that were released when play began.
							releaseHud();
							System.gc();
							setScreen(SCREEN_TITLE);
						}
					}

				} else {
					menuSelection++;
					if (menuSelection > 1) {
						menuSelection = 0;
					}
				}
			} else {
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = 1;
				}
			}
			break;
		}
		default:
			break;

		}

	}

	/**
	 * Exceptions from the handlers are printed and do not propagate out of the key event.
	 */
	protected void keyPressed(int keyCode) {
		try {
			lastKeyCode = keyCode;
			handleKeyInput();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releasing any key clears turnDirection, so sideways sliding lasts only while a key is held.
	 */
	protected void keyReleased(int keyCode) {
		turnDirection = DIR_NONE;
	}

	public void loadProgress() {
		try {
			// Opening with false fails when the store does not exist. The catch then starts fresh
			// progress through resetProgress.
			RecordStore recordStore = RecordStore.openRecordStore("driver",
					false);
			// Closing an empty store makes the next record call throw, so that case also ends in
			// resetProgress.
			if (recordStore.getNumRecords() == 0) {// 总共有多少条记录
				recordStore.closeRecordStore();
			}
			// 获取record的长度和data
			int size = recordStore.getRecordSize(1);
			byte[] data = recordStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0,
					size);
			DataInputStream dataStream = new DataInputStream(byteStream);

			// The read order must match saveProgress exactly: score, seconds, minutes, level,
			// stage, then sound.
			totalScore = dataStream.readInt();
			seconds = dataStream.readInt();
			minutes = dataStream.readInt();

			levelNumber = dataStream.readInt();
			stageIndex = dataStream.readInt();
			soundOn = dataStream.readBoolean();
			recordStore.closeRecordStore();
			byteStream.close();
			dataStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.resetProgress();
		}
	}

	private void loadHudImage() {
		hudImage = loadImage("ui" + levelNumber);
	}

	/**
	 * Returns null when the resource cannot be created. The error is printed.
	 */
	public static final Image loadImage(String imageName) {
		Image image = null;
		try {
			image = Image.createImage("/images/" + imageName + ".png");
		} catch (Exception e) {

			System.out.println(e + "error in createImage");
		}
		return image;
	}

	public void paint(Graphics g) {

		currentTime = System.currentTimeMillis();
		// Frames closer than 33 ms to the last drawn frame return without drawing. That caps
		// drawing, and with it the simulation, at about 30 frames per second.
		if (currentTime - lastPaintTime < 33) {
			return;
		}
		switch (screenState) {
		case SCREEN_LOGO: {
			paintLogo(g);
			break;
		}
		case SCREEN_TITLE: {
			paintTitle(g);
			break;
		}
		case SCREEN_OPTIONS: {
			paintOptions(g);
			break;
		}
		case SCREEN_HELP: {
			paintHelp(g);
			break;
		}
		case SCREEN_ABOUT: {
			paintAboutScreen(g);
			break;
		}
		case SCREEN_GAME_OVER: {
			paintGameOver(g);

			break;
		}
		case SCREEN_LEVEL_INTRO: {
			paintLevelIntro(g);
			break;
		}
		case SCREEN_GAME: {
			if (soundOn) {
				playMusic();
			}
			paintGame(g);
			break;
		}
		case SCREEN_PAUSE: {
			paintMenu(g);
			break;
		}
		case SCREEN_WIN: {
			paintWin(g);
			break;
		}
		default:
			break;
		}
		lastPaintTime = currentTime;
	}

	/**
	 * Each stage adds the money left to the score. Stage 0 to 1 saves. Stage 1 moves to the next
	 * level. Passing level 4 shows the win screen, otherwise it saves with stageIndex 0 for the
	 * new level.
	 */
	public void advanceStage() {
		if (stageIndex == 0) {
			stageIndex = 1;
			showingStageClear = true;
			stateTime = System.currentTimeMillis();
			totalScore += moneyLeft;
			saveProgress();
		} else if (stageIndex == 1) {
			stageIndex = 0;
			levelNumber++;
			totalScore += moneyLeft;
			// Passing level 4 gives levelNumber 5 and shows the win screen. That screen also
			// releases the tile map.
			if (levelNumber >= 5) {
				setScreen(SCREEN_WIN);
			} else {
				showingStageClear = true;
				stateTime = System.currentTimeMillis();
				saveProgress();
			}
		}
	}

	/**
	 * Creates and starts the player only when none exists. paint calls this every game frame, so
	 * after the first call each call returns at the null check.
	 */
	private void playMusic() {
		if (musicPlayer != null) {
			return;
		}
		try {
			loadMusic();
			int state = musicPlayer.getState();
			if (state != Player.STARTED) {
				musicPlayer.prefetch();
				musicPlayer.start();
			}
		} catch (Exception ex) {
			System.out.println("error in playMusic" + ex);
		}
	}

	// 线程运行方法
	public void run() {

		// The loop sleeps 1 ms between repaint requests. paint's 33 ms check sets the actual frame
		// rate.
		while (!quitRequested) {
			try {
				// 线程休眠时间
				Thread.sleep(1);

			} catch (InterruptedException e) {
			}

			// 刷新屏幕
			repaint();
		}

		if (quitRequested) {
			host.exit();
		}
	}

	public void saveProgress() {
		try {
			// Opening with false succeeds only if the store exists, and then record 1 is
			// overwritten. If opening or writing fails with a RecordStoreException, the catch
			// creates the store if needed and adds the record. In a new store the first record
			// gets id 1, which loadProgress reads.
			RecordStore rs = RecordStore.openRecordStore("driver", false);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);

			try {
				// The field order here must match loadProgress.
				dos.writeInt(totalScore);
				dos.writeInt(seconds);
				dos.writeInt(minutes);

				dos.writeInt(levelNumber);
				dos.writeInt(stageIndex);
				dos.writeBoolean(soundOn);

				byte[] data = bo.toByteArray();

				rs.setRecord(1, data, 0, data.length);
				rs.closeRecordStore();
				dos.close();
				bo.close();
			} catch (IOException e) {
			}

		} catch (RecordStoreException e) {
			try {
				RecordStore rs = RecordStore.openRecordStore("driver", true);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bo);

				try {

					dos.writeInt(totalScore);
					dos.writeInt(seconds);

					dos.writeInt(minutes);
					dos.writeInt(levelNumber);
					dos.writeInt(stageIndex);
					dos.writeBoolean(soundOn);
					byte[] data = bo.toByteArray();

					rs.addRecord(data, 0, data.length);
					rs.closeRecordStore();
					dos.close();
					bo.close();
				} catch (IOException e2) {
				}
			} catch (RecordStoreException ex) {
			}
		}
	}

	/**
	 * Maps a car action to a movement direction: 0 up (3), 1 down (4), 2 left (1), 3 right (2).
	 * Turn and blocked actions stop the car (direction 5) and set carLoopMode to 1. Other values,
	 * such as the spin actions 6 to 9, leave moveDirection unchanged.
	 */
	public void setCarAction(int action) {

		carLoopMode = 0;
		switch (action) {
		case CAR_UP: {
			moveDirection = DIR_UP;
			break;
		}
		case CAR_DOWN: {
			moveDirection = DIR_DOWN;
			break;
		}
		case CAR_LEFT: {
			moveDirection = DIR_LEFT;
			break;
		}
		case CAR_RIGHT: {
			moveDirection = DIR_RIGHT;
			break;
		}
		case CAR_TURN_HORIZONTAL:
		case CAR_TURN_VERTICAL:
		case CAR_BLOCKED: {

			moveDirection = DIR_STOP;
			carLoopMode = 1;
			break;
		}
		default:
			break;
		}

		// CAR_BLOCKED changes only movement and loop mode and keeps the current facing as
		// carAction.
		if (action != CAR_BLOCKED) {
			carAction = action;

		}
		// carFlip is 1 only while facing down, and it is passed to drawRole together with the
		// action.
		if (carAction == CAR_DOWN) {

			carFlip = 1;
		} else {
			carFlip = 0;
		}
	}

	/**
	 * The player is stopped, deallocated and closed, then set to null so playMusic can create a
	 * new one.
	 */
	public void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();// 暂停播放音频
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;// 删除音频播放器引用
			}
		} catch (Exception ex) {
			System.out.println("error in stopMusic" + ex);
		}
	}

	public void tickTimer() {
		// Counts down one second per second, borrowing from minutes. For example, 1:00 becomes
		// 0:59. At 0:00 it shows the "time" overlay and fails the stage. paintGame stops calling
		// this once showingFail is set.
		if ((System.currentTimeMillis() - lastTimerTick) > 1000) {
			lastTimerTick = System.currentTimeMillis();
			if (seconds > 0) {
				seconds--;
			} else if (minutes > 0) {
				minutes--;
				seconds = 59;
			} else {
				showingFail = true;
				overlayImage = loadImage("time");
				this.stateTime = System.currentTimeMillis();
			}
		}

	}

	static {
		// Fonts and labels for the pause menu, plus the shared random generator used by randomInt.
		menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		selectedFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		menuLabels = new String[] { "back to game", "back to menu" };
		random = new Random();
	}
}
