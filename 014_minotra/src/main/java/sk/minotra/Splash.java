package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

/**
 * The two halves of a popped ingredient, flying apart and falling; type -1 marks a free slot.
 */
public final class Splash {
    byte type = -1;
    int leftFrame = 0;
    int rightFrame = 0;
    int spread = 0;
    int vy = 0;
    int gravity = 0;
    int leftX = 0;
    int rightX = 0;
    int y = 0;
    Sprite sprite = null;

    public final boolean isActive() {
        return type != -1;
    }
}
