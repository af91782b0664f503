/*
 * Entry point the platform starts: it stores itself in instance so quit can be called from any
 * class, builds the single MainCanvas on the first startApp and makes it current on every start.
 */
package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private static MainCanvas canvas = null;

    public static MainMidlet instance = null;

    public MainMidlet() {
        super();
        instance = this;
    }

    protected void startApp() {
        // The canvas is built on the first start only; later starts show it again.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Needs a prior startApp, since it reads MainCanvas.sound, which the canvas constructor sets;
     * sound is stopped before the platform is told to destroy the MIDlet.
     */
    public static void quit() {
        MainCanvas.sound.stopAll();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
