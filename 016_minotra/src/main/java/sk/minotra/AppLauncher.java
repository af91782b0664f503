package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The poker MIDlet: shows the GameView canvas, passes pauses on to it, opens URLs and quits.
 */
public final class AppLauncher extends MIDlet {

	private static GameView view = null;

	public static AppLauncher app = null;

	public AppLauncher() {
		app = this;
	}

	protected void startApp() {
		// The canvas is built on the first start only; later starts resume it.
		if (view == null) {
			view = new GameView();
		} else {
			view.showNotify();
		}
		Display.getDisplay(this).setCurrent(view);
	}

	protected void pauseApp() {
		if (view != null) {
			view.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
		GameView.audio.stopAll();
	}

	/**
	 * Asks the device to open the URL, and quits when the device needs the MIDlet closed first.
	 */
	public final void openUrl(String url) {
		try {
			if (platformRequest(url)) {
				exit();
			}
		} catch (Exception e) {
		}
	}

	public static void exit() {
		app.destroyApp(true);
		app.notifyDestroyed();
	}
}
