/*
 * Plays a timed list of frames read from a data stream. drawAndAdvance draws the current Frame and
 * moves to another frame at most once per 100 ms. Depending on loopMode it either wraps to the
 * start or stops on the last frame, which clears playing until reset is called.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ActionSequence {

    boolean playing = true;


	Frame[] frames;
	public int frameCount;


	int currentFrame;

	long lastFrameTime = 0;

	public ActionSequence() {
		currentFrame = 0;
	}

	/**
	 * The frame is drawn before the index advances, so a new frame first shows on the next call.
	 * With frameCount 3 and loopMode 1 the index goes 0, 1, 2 and then stays at 2 with playing
	 * false. Any loopMode other than 0 or 1 never advances.
	 */
	public void drawAndAdvance(Graphics g, int x, int y, int flip,int loopMode) {
		frames[currentFrame].draw(g, x, y, flip);
		if (System.currentTimeMillis() - lastFrameTime > 100) {
			lastFrameTime = System.currentTimeMillis();
			if (loopMode == 0) {
				currentFrame++;
				if (currentFrame >= frameCount) {
					currentFrame = 0;
				}
			} else if (loopMode == 1) {
                if(currentFrame<frameCount-1)currentFrame++;
                else
                playing = false;
			}
		}
	}

	public void drawFrame(Graphics g, int x, int y, int flip,int frameIndex) {
		if(frameIndex<frameCount)frames[frameIndex].draw(g, x, y, flip);
	}

	public boolean isPlaying() {
		return playing;
	}

	public void load(DataInputStream dataInput) {
		try {
			frameCount = dataInput.readInt();
			frames = new Frame[frameCount];
			for (int i = 0; i < frameCount; ++i) {
				frames[i] = new Frame();
				frames[i].load(dataInput);
			}

		} catch (IOException e1) {
			System.out.println(e1 + "error in loadAction");
		}
	}

	public void reset() {
		currentFrame = 0;
        playing = true;
	}

}
