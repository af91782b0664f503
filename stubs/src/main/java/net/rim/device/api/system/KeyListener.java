package net.rim.device.api.system;

/**
 * Stand-in for the BlackBerry KeyListener, for running the BlackBerry builds in MicroEmulator.
 */
public interface KeyListener {
    public boolean keyChar(char key, int status, int time);

    public boolean keyDown(int keycode, int time);

    public boolean keyRepeat(int keycode, int time);

    public boolean keyStatus(int keycode, int time);

    public boolean keyUp(int keycode, int time);
}
