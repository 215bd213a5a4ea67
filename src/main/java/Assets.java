/*
 * Loads a resource table into static arrays shared by every instance: image names, five-int image
 * regions and the Role list, each preceded by its count. The images array is only allocated here
 * and is filled lazily by Frame.draw the first time a region needs it. load must therefore run
 * before any role is drawn.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Assets {

    static Image[] images;
    static int imageCount;

    public static Role[] roles;
    static int roleCount;

    static String[] imageNames;
    static int[][] imageInfo;
    static int infoCount;

    public void drawRole(Graphics g, int roleIndex, int actionIndex, int x, int y, int flip ,int loopMode) {
        roles[roleIndex].drawAction(g, actionIndex, x, y, flip,loopMode);
    }

    /**
     * 初始不读取图片,需要的时候再读
     */
    public void load(String res) {
        final InputStream inputStream = this.getClass().getResourceAsStream(res);
        try {
            final DataInputStream dataInput = new DataInputStream(inputStream);

            imageCount = dataInput.readInt();
            imageNames = new String[imageCount];
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; ++i) {

                imageNames[i] = dataInput.readUTF();

            }
            infoCount = dataInput.readInt();
            // Judging by Frame, column 0 indexes imageNames and images, columns 1 and 2 give the
            // source offset, and columns 3 and 4 give the region width and height.
            imageInfo = new int[infoCount][5];
            for (int i = 0; i < infoCount; ++i) {
                for (int j = 0; j < 5; ++j)
                    imageInfo[i][j] = dataInput.readInt();
            }

            roleCount = dataInput.readInt();
            roles = new Role[roleCount];
            for (int i = 0; i < roleCount; ++i) {
                roles[i] = new Role();
                roles[i].load(dataInput);
            }
            System.out.println("ok");
        } catch (Exception e) {
            // A read error stops loading here, so only the arrays and roles assigned before the
            // failure are filled.
            System.out.println(e + "error in loadAllRole");
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

}
