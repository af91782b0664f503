package sk.minotra.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

/**
 * Nine-slice frames. A frame sprite holds nine tiles: 0-2 the top row, 3-5 the middle and 6-8 the
 * bottom. Corners sit in the area's corners, edges and middle repeat between them, and the last
 * column and row are drawn over any overhang.
 */
public final class FramePainter {

    /**
     * A box from one image cut into three by three tiles.
     */
    public static void drawBox(Graphics g, Image frame, Rect area) {
        drawFramed(g, new Sprite(frame, frame.getWidth() / 3, frame.getHeight() / 3), area);
    }

    public static void drawFramed(Graphics g, Sprite tiles, Rect area) {
        int lastX = area.right() - tiles.getWidth();
        int lastY = area.bottom() - tiles.getHeight();
        for (int y = area.y; ; y += tiles.getHeight()) {
            int row = y == area.y ? 0 : 3;
            if (y >= lastY) {
                y = lastY;
                row = 6;
            }
            for (int x = area.x; ; x += tiles.getWidth()) {
                int column = x == area.x ? 0 : 1;
                if (x >= lastX) {
                    x = lastX;
                    column = 2;
                }
                tiles.setFrame(row + column);
                tiles.setPosition(x, y);
                tiles.paint(g);
                if (column == 2) {
                    break;
                }
            }
            if (row == 6) {
                return;
            }
        }
    }
}
