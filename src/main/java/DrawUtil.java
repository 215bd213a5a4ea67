import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil {
	private DrawUtil() {
	}

	/**
	 * 修正方向时候,需要反转x的绘制<br>
	 * 
	 * @param x
	 *            真实x坐标
	 * @param y
	 *            真实y坐标
	 * @param offsetX
	 *            图片偏移左上角的距离,绘制时候需要减去
	 * @param offsetY
	 *            图片偏移左下角的距离,绘制时候需要减去
	 */
	public static final void drawImageMirrored(Graphics g, Image image, int x, int y, int offsetX, int offsetY, int w, int h) {
		// Mirrors horizontally one column at a time: screen column i shows image column offsetX +
		// w - 1 - i. With w 4, column 0 shows offsetX + 3.
		for (int i = 0; i < w; ++i) {
			g.setClip(x + i, y, 1, h);
			g.drawImage(image, x + i - offsetX - w + i + 1, y - offsetY, 0);
		}
		// Both helpers reset the clip to a 240 by 320 screen afterwards.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 
	 * @param x
	 *            真实x坐标
	 * @param y
	 *            真实y坐标
	 * @param offsetX
	 *            图片偏移左上角的距离,绘制时候需要减去
	 * @param offsetY
	 *            图片偏移左下角的距离,绘制时候需要减去
	 * @param w
	 *            裁剪的宽度
	 * @param h
	 *            裁剪的高度
	 */
	public static final void drawImageClipped(Graphics g, Image image, int x, int y, int offsetX, int offsetY, int w, int h) {
		// The clip exposes only the w by h source region at offsetX, offsetY.
		g.setClip(x, y, w, h);
		g.drawImage(image, x - offsetX, y - offsetY, 0);
		g.setClip(0, 0, 240, 320);
	}

}
