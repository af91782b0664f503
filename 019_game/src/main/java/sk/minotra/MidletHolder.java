package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is built once on first start and kept, so later resumes reuse it.
 */
public class MidletHolder extends MIDlet {
	private static GameCanvas canvas = null;
	public static MidletHolder instance = null;

	public MidletHolder() {
		instance = this;
		canvas = null;
	}

	/**
	 * On a resume the canvas is still current. Setting it again would make the emulator send it a
	 * hideNotify after the showNotify, which would leave it suspended.
	 */
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		GameCanvas.sound.stopAll();
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
