package sk.minotra.game;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of the MainCanvas screen stack. Every screen on the stack is ticked and painted; only
 * the top one gets pointer input, and a pointer release confirms its selection.
 */
public interface Screen {
    public void start();

    public void stop();

    public void tick(long elapsedTime);

    public void paint(Graphics g);

    public void pause();

    public void resume();

    public void onPointerPressed(int x, int y);

    public void onPointerDragged(int x, int y);

    public void confirmSelection();
}
