package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its canvas is built on the first start and kept, so a resume shows it as it was.
 */
public class Exit extends MIDlet {
    public static Exit instance = null;
    private GameEngine engine = null;

    public Exit() {
        instance = this;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine();
        }
        Display.getDisplay(this).setCurrent(engine);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Stops the music and the canvas's loop, then ends the MIDlet. */
    public static void exitApp() {
        GameEngine.sound.stopAll();
        instance.engine.stop();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
