/*
 * Drives the MIDlet lifecycle around one static MainCanvas: the first startApp creates it, later
 * starts call showNotify, and each start makes it current. pauseApp forwards hideNotify, and
 * static quit stops audio and ends through the instance the constructor stored.
 */
package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
extends MIDlet {
    private static MainCanvas canvas = null;
    public static GameMidlet instance = null;

    public GameMidlet() {
        // quit reaches the MIDlet only through this static, so it works only after the platform
        // has constructed the MIDlet.
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        } else {
            canvas.showNotify();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MainCanvas.audio.stopAll();
        }
    }

    public static void quit() {
        // Audio is released before notifyDestroyed.
        MainCanvas.audio.stopAll();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
