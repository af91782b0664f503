package net.rim.device.api.ui;

import java.util.Vector;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;

/**
 * Stand-in for the BlackBerry UiApplication, for running the BlackBerry builds in MicroEmulator.
 * It only keeps the listeners it is given; no BlackBerry system sends them events here.
 */
public class UiApplication {
    private static UiApplication application = new UiApplication();

    private Vector globalEventListeners = new Vector();
    private Vector keyListeners = new Vector();

    public static UiApplication getUiApplication() {
        return application;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        globalEventListeners.addElement(listener);
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.addElement(listener);
    }
}
