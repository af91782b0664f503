package sk.minotra.menu;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game, shown by GameCanvas.setScreen: load when it is shown, unload when the
 * next one replaces it; update runs every frame before paint.
 */
public interface Screen {
    public void load();

    public void unload();

    public void update(long elapsed);

    public void paint(Graphics g);

    public void keyPressed(int keyCode);

    public void keyReleased(int keyCode);

    public void keyRepeated(int keyCode);

    public void pause();

    public void resume();
}
