/*
 * Starts the game in the constructor by making a full-screen GameCanvas the current display. The
 * lifecycle callbacks are empty, and exit shuts the MIDlet down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public GameCanvas view;
	private static Display display;
	static GameMidlet instance;

	public void startApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public GameMidlet() {
		instance = this;
		view = new GameCanvas(instance);
		view.setFullScreenMode(true);
		display = Display.getDisplay(instance);
		display.setCurrent(view);
	}

	public void exit() {
		display.setCurrent(null);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Cleared only after the calls above, because they still use it.
		instance = null;
		System.gc();
		System.gc();
	}

}
