package sk.minotra.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

/**
 * A popup panel: the area is cleared to a dark fill, then framed with the style's nine tiles.
 */
public final class Panel {

    public static void draw(Graphics g, Sprite style, Rect area) {
        g.setColor(0x101830);
        g.fillRect(area.x, area.y, area.width, area.height);
        FramePainter.drawFramed(g, style, area);
    }
}
