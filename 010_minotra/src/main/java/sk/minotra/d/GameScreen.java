package sk.minotra.d;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameEngine builds it by number, calls initLevel when it is shown and
 * releaseResources when it is left, update and paint2 on every tick, onActionPressed with the code
 * of each key pressed and handleKey with the code of each key released.
 */
public interface GameScreen {
    public void initLevel();

    public void releaseResources();

    public void update();

    public void paint2(Graphics g);

    public void onActionPressed(int keyCode);

    public void handleKey(int keyCode);
}
