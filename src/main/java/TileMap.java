/*
 * Loads a tile map resource and draws its visible part in three passes. load reads the map size,
 * the image names, the tile animations and then three bytes per cell. drawBaseLayer recomputes the
 * visible window from the static scroll offsets. drawOverlayLayer and drawAttributes reuse that
 * window, so the base layer must be drawn first in each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public static final int TILE_SIZE = 16;

	private byte[][] baseLayer;
	private byte[][] overlayLayer;

	public short rows;
	public short cols = 0;

	public int endRow;

	public int endCol;

	public byte[][] attributeLayer;

	private String[] imageNames;

	private Image[] images;

	/**
	 * Scroll offsets in pixels, shared by every map and added to each tile's pixel position. They
	 * are negative once the view has moved right or down.
	 */
	public static int offsetX = 0;

	public static int offsetY = 0;

	private byte[][] unusedLayer;

	public int startRow;

	public int startCol;

	private Animation[] animations;

	/**
	 * Starts with zero rows and columns, so every draw loop does nothing until load has filled the
	 * layers.
	 */
	public TileMap() {

		rows = 0;
		baseLayer = new byte[rows][cols];
		overlayLayer = new byte[rows][cols];
		unusedLayer = new byte[rows][cols];
		attributeLayer = new byte[rows][cols];
		endRow = 0;
	}

	public void drawBaseLayer(Graphics g) {
		updateViewport();
		for (int row = startRow; row < endRow; ++row) {
			for (int col = startCol; col < endCol; ++col) {
				byte tileId = baseLayer[row][col];
				// A zero id means an empty cell; any other id picks animations[id - 1].
				if (tileId != 0)
					animations[tileId - 1].draw(g, col * TileMap.TILE_SIZE + offsetX, row * TileMap.TILE_SIZE + offsetY);
			}
		}
	}

	public void drawOverlayLayer(Graphics g) {
		for (int row = startRow; row < endRow; ++row) {
			for (int col = startCol; col < endCol; ++col) {
				byte tileId = overlayLayer[row][col];
				if (tileId != 0)
					animations[tileId - 1].draw(g, col * TileMap.TILE_SIZE + offsetX, row * TileMap.TILE_SIZE + offsetY);
			}
		}
	}

	public void drawAttributes(Graphics g) {
		for (int row = startRow; row < endRow; ++row) {
			for (int col = startCol; col < endCol; ++col) {
				byte attribute = attributeLayer[row][col];
				// Codes 0x81 to 0x85 set the colour, and other non-zero codes reuse the current
				// colour. The 15-pixel outline fits inside the 16-pixel clip.
				if (attribute != 0) {
					switch (attribute) {
					case (byte) 0x81:
						g.setColor(0x00ff00);
					break;
					case (byte) 0x82:
						g.setColor(0xff0000);
					break;
					case (byte) 0x83:
						g.setColor(0xa818f5);
					break;
					case (byte) 0x84:
						g.setColor(0x0000ff);
					break;
					case (byte) 0x85:
						g.setColor(0xefe70c);
					break;
					}
					g.setClip(col * TileMap.TILE_SIZE + offsetX, row * TileMap.TILE_SIZE + offsetY, TileMap.TILE_SIZE, TileMap.TILE_SIZE);
					g.drawRect(col * TileMap.TILE_SIZE + offsetX, row * TileMap.TILE_SIZE + offsetY, TileMap.TILE_SIZE - 1, TileMap.TILE_SIZE - 1);

				}
			}
		}
	}

	public Image[] getImages() {
		return images;
	}

	public void loadImage(int i) {
		// Drops the last four characters of the stored name before adding the map folder prefix,
		// so a 10-character name keeps its first 6.
		String imageName = imageNames[i].substring(0, imageNames[i].length() - 4);
		images[i] = GameCanvas.loadImage("map/" + imageName);
	}

	public void load(String mapName) {
		InputStream inputStream = getClass().getResourceAsStream("/map/" + mapName + ".map");
		DataInputStream dataInput = new DataInputStream(inputStream);
		try {

			cols = dataInput.readShort();
			rows = dataInput.readShort();

			baseLayer = new byte[rows][cols];
			overlayLayer = new byte[rows][cols];
			attributeLayer = new byte[rows][cols];

			final byte imageSize = dataInput.readByte();
			final byte animationSize = dataInput.readByte();

			animations = new Animation[animationSize];

			images = new Image[imageSize];

			imageNames = new String[imageSize];

			for (byte i = 0; i < imageSize; ++i) {
				imageNames[i] = dataInput.readUTF();
			}
			for (int i = 0; i < animationSize; ++i) {
				animations[i] = new Animation(this);
				animations[i].load(dataInput);
			}

			// Cell bytes are interleaved row by row: base, then overlay, then attribute for each
			// cell.
			for (int i = 0; i < rows; ++i) {
				for (int j = 0; j < cols; ++j) {
					baseLayer[i][j] = dataInput.readByte();
					overlayLayer[i][j] = dataInput.readByte();
					attributeLayer[i][j] = dataInput.readByte();
				}
			}
			dataInput.close();
		} catch (IOException e) {
		}
	}

	private void updateViewport() {
		// Opens the window three tiles before the first visible one and spans 20 columns and 19
		// rows, clamped to the map. With offsetX -100, startCol is 100/16 - 3 = 3 and endCol is
		// 23.
		startCol = (-offsetX / TILE_SIZE) - 3;
		if (startCol < 0)
			startCol = 0;

		startRow = (-offsetY / TILE_SIZE) - 3;
		if (startRow < 0)
			startRow = 0;

		endCol = startCol + 20;
		if (endCol > cols)
			endCol = cols;

		endRow = startRow + 19;
		if (endRow > rows)
			endRow = rows;
	}

}
