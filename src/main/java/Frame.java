/*
 * Draws one animation frame made of several image regions. Each part row holds an index into
 * Assets.imageInfo plus an x and y offset from the anchor point.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame {

	int[][] parts;
    int partCount;
    
    public void draw(final Graphics g, int x, int y, int flip) {
    	
        int i;
        for (i = 0; i < partCount; ++i) {
            // Loads the source image on first use and caches it in Assets.images for later frames.
            if (Assets.images[Assets.imageInfo[parts[i][0]][0]] == null){
                Assets.images[Assets.imageInfo[parts[i][0]][0]] = GameCanvas.loadImage(Assets.imageNames[Assets.imageInfo[parts[i][0]][0]]);
            }
            
            int centerX = Assets.imageInfo[parts[i][0]][3] >> 1;
            int centerY = Assets.imageInfo[parts[i][0]][4] >> 1;
            
            // Centres each region on the anchor plus the offset, mirroring the x offset when
            // flipped. For a region 20 wide with dx 5 and x 100, the region starts at 95 unflipped
            // and at 85 flipped, so it is centred at 105 and at 95.
            int left = flip==0 ? x + parts[i][1] - centerX : x - parts[i][1] - Assets.imageInfo[parts[i][0]][3] + centerX;
            drawPart(g, Assets.images[Assets.imageInfo[parts[i][0]][0]], Assets.imageInfo[parts[i][0]][1], Assets.imageInfo[parts[i][0]][2], Assets.imageInfo[parts[i][0]][3], Assets.imageInfo[parts[i][0]][4], flip, left, y + parts[i][2] - centerY);
        }    
    }

    public void load(DataInputStream dataInput) {
		try {
			partCount = dataInput.readInt();
			parts = new int[partCount][3];
			for (int i = 0; i < partCount; ++i) {
				for (int j = 0; j < 3; ++j) {
					parts[i][j] = dataInput.readInt();
				}
			}
		} catch (IOException e) {
			System.out.println(e + "error in loadFrame");
			e.printStackTrace();
		}
	}
    
    public void drawPart(final Graphics g, final Image image, final int sx, final int sy,final int sw,final int sh, final int flip,final int x,final int y) {
        
        if (flip == 0) {
        	DrawUtil.drawImageClipped(g, image, x, y, sx, sy, sw, sh);
        } else {
            DrawUtil.drawImageMirrored(g, image, x, y, sx, sy, sw, sh);
        }
    }
	
}
