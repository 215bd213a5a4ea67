/*
 * Holds a character's action sequences, read as a count followed by that many ActionSequence
 * records. Drawing, playing checks and resets are forwarded to the sequence chosen by index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Role {

	ActionSequence[] actions;
	int actionCount;

	public void drawAction(Graphics g, int actionIndex, int x, int y, int flip ,int loopMode) {
		actions[actionIndex].drawAndAdvance(g, x, y, flip,loopMode);
	}

	public boolean isActionPlaying(int actionIndex){
        return actions[actionIndex].isPlaying();
    }

	public void load(DataInputStream dataInput) {
		try {
			actionCount = dataInput.readInt();
			actions = new ActionSequence[actionCount];
			for (int i = 0; i < actionCount; ++i) {
				actions[i] = new ActionSequence();
				actions[i].load(dataInput);
			}
		} catch (IOException e1) {
			System.out.println(e1 + "error in loadRole");
			e1.printStackTrace();
		}

	}

    /**
     * Call this before replaying a loopMode 1 action, because a finished one stays on its last
     * frame with playing false.
     */
    public void resetAction(int actionIndex){
        actions[actionIndex].reset();
    }
	

	
	
}
