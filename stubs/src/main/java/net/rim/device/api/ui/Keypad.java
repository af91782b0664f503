package net.rim.device.api.ui;

/**
 * Stand-in for the BlackBerry Keypad, for running the BlackBerry builds in MicroEmulator. Here a
 * key code is the key itself.
 */
public final class Keypad {
    public static final int KEY_ESCAPE = 27;

    public static int key(int keyCode) {
        return keyCode;
    }
}
