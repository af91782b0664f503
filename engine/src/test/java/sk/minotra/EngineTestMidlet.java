package sk.minotra;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the engine tests start in MicroEmulator, so that the record store and resources work.
 */
public class EngineTestMidlet extends MIDlet {
    public static EngineTestMidlet instance;

    public EngineTestMidlet() {
        instance = this;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
