/*
 * Cycles a tile's Sprite parts over time for the TileMap. load reads a byte count and that many
 * sprites, each bound to the same map. draw shows the current part and steps to the next one at
 * most once per 100 ms.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Animation {

	private TileMap map;

	private long lastFrameTime = 0;

	private Sprite[] parts;

	private byte currentPart = 0;

	private byte partCount;

	public Animation(TileMap map) {
		this.map = map;
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		parts[currentPart].draw(g, offsetX, offsetY);
		if (System.currentTimeMillis() - lastFrameTime > 100) {
			lastFrameTime = System.currentTimeMillis();
			// An animation with a single part stays on part 0.
			if (partCount > 1) {
				currentPart++;
				if (currentPart >= partCount) {
					currentPart = 0;
				}
			}
		}
	}

	public void load(DataInputStream dataInput) {
		try {
			partCount = dataInput.readByte();
			parts = new Sprite[partCount];
			for (byte i = 0; i < partCount; ++i) {
				parts[i] = new Sprite(map);
				parts[i].load(dataInput);
			}
		} catch (IOException e) {
			System.out.println(e + "error in loadTitle");
		}

	}

}
