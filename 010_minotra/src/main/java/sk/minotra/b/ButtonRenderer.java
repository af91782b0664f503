package sk.minotra.b;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

/**
 * Draws a button frame from a nine-slice sprite: frames 0-2 are the top left corner, top edge and
 * top right corner, 3-5 the left edge, middle and right edge, 6-8 the bottom row. Edges and the
 * middle are repeated to fill the rect, the corners sit on its corners.
 */
public final class ButtonRenderer {
    public static void draw(Graphics g, Sprite sprite, Rect r) {
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        int right = r.right() - w;
        int bottom = r.bottom() - h;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(r.x, r.y, r.width, r.height);
        for (int y = r.y + h; y < bottom; y += h) {
            for (int x = r.x + w; x < right; x += w) {
                paint(g, sprite, 4, x, y);
            }
            paint(g, sprite, 3, r.x, y);
            paint(g, sprite, 5, right, y);
        }
        for (int x = r.x + w; x < right; x += w) {
            paint(g, sprite, 1, x, r.y);
            paint(g, sprite, 7, x, bottom);
        }
        paint(g, sprite, 0, r.x, r.y);
        paint(g, sprite, 2, right, r.y);
        paint(g, sprite, 6, r.x, bottom);
        paint(g, sprite, 8, right, bottom);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void paint(Graphics g, Sprite sprite, int frame, int x, int y) {
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.paint(g);
    }
}
