/*
 * MIDlet entry point. It keeps its one instance in a static field so exit can reach it, creates
 * the canvas on the first start and hands later pauses and resumes to it.
 */
package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
    public static App instance = null;
    private static GameCanvas canvas = null;

    public App() {
        instance = this;
    }

    /**
     * The canvas is built on the first start only; a later start resumes it.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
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
    }

    /**
     * Stops all sound before shutting down. It needs instance, which the constructor sets.
     */
    public static void exit() {
        GameCanvas.sound.stopAll();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
