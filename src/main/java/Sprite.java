/*
 * Draws one rectangular region of a map image at a tile position. load skips one byte and reads
 * seven ints, which are indexed by the IDX constants. draw culls off-screen parts, loads the image
 * through the TileMap on first use, clips to the region and draws the image shifted back by the
 * offsets.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	/**
	 * 裁剪高度
	 */
	public static final int IDX_HEIGHT = 6;

	/**
	 * 裁剪宽度
	 */
	public static final int IDX_WIDTH = 5;

	/**
	 * 图片x偏移
	 */
	public static final int IDX_OFFSET_X = 3;

	/**
	 * 图片y偏移
	 */
	public static final int IDX_OFFSET_Y = 4;

	/**
	 * 图片索引
	 */
	public static final int IDX_IMAGE = 0;

	/**
	 * 绘制x位置
	 */
	public static final int IDX_X = 1;

	/**
	 * 绘制y位置
	 */
	public static final int IDX_Y = 2;

	private int[] data;

	private TileMap map = null;

	public Sprite(TileMap map) {
		this.map = map;
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		// Skips parts that lie fully outside a 240 by 270 area. For example, with offsetX -50, x
		// 20 and width 16 the right edge is at -14, so nothing is drawn.
		try {
			// 在屏幕之外的不画
			if (offsetX + data[IDX_X] + data[IDX_WIDTH] < 0)
				return;
			if (offsetX + data[IDX_X] > 240)
				return;
			if (offsetY + data[IDX_Y] + data[IDX_HEIGHT] < 0)
				return;
			if (offsetY + data[IDX_Y] > 270)
				return;

			if (map.getImages()[data[IDX_IMAGE]] == null) {
				map.loadImage(data[IDX_IMAGE]);
			}

			g.setClip(data[IDX_X] + offsetX, data[IDX_Y] + offsetY, data[IDX_WIDTH], data[IDX_HEIGHT]);
			g.drawImage(map.getImages()[data[IDX_IMAGE]],
			data[IDX_X] + offsetX - data[IDX_OFFSET_X], data[IDX_Y] + offsetY - data[IDX_OFFSET_Y], 0);
		} catch (Exception e) {
			System.out.println("error in drawUnit" + e);
		}
	}

	public void load(DataInputStream dataInput) {
		try {
			dataInput.readByte(); // 跳过未使用的字节

			data = new int[7];
			for (int i = 0; i < data.length; ++i)
				data[i] = dataInput.readInt();
		} catch (Exception e) {
		}
	}

}
