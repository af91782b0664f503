package sk.minotra;

import javax.microedition.lcdui.Graphics;

/**
 * Whole-screen fills the screens draw under everything else.
 */
public final class ScreenUtils {
    /** The menus' backdrop colour over the whole screen. */
    public static void drawBackground(Graphics g) {
        g.setColor(0x1E3C64);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    /** Black over the whole screen, with the clip opened to all of it. */
    public static void clear(Graphics g) {
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }
}
