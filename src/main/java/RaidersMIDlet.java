/*
 * MIDlet entry point: it lights the screen, builds the Game on construction, starts it in
 * startApp, drops its pages on pause, and ends through quit.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaidersMIDlet extends MIDlet {

	public Display display;
	public Game game;

	public RaidersMIDlet() {
		DeviceControl.setLights(0, 100);
		this.display = Display.getDisplay(this);
		this.game = new Game(this);
	}

	public void quit() {
		this.destroyApp(false);
		this.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
		this.game.pages = null;
		this.notifyPaused();
	}

	public void startApp() {
		this.game.start();
	}
}
