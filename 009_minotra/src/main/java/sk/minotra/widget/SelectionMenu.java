/*
 * Animates up to four icon buttons that rise from a base line into a column and fall back, and
 * keeps a cursor over them. setOrder chooses which items appear and in what order; each entry is
 * both an index into the four item rects and the icon frame. open and close only set the state,
 * and animate then moves the items one step per call. The state goes 0 (hidden), 1 (rising), 2
 * (shown), 3 (falling), and paint draws nothing in state 0. drawBackground is static and needs no
 * instance.
 */
package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Assets;
import sk.minotra.MainCanvas;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;

/** Column of icon buttons sliding up from a base line. */
public final class SelectionMenu {

    private int selected, cursor, itemHeight, topY;

    private Sprite frameSprite, iconSprite;
    private Rect[] items;
    private int[] order;

    /**
     * While order is null, animate and paint do nothing, but currentItem and handleInput must not
     * be called.
     */
    public SelectionMenu() {}

    public static void drawBackground(Graphics g) {
        if (Assets.images[ 13] != null) {
            int i = Assets.images[ 13].getWidth();
            // Tiles image 13 leftwards from the right edge along the bottom until a tile reaches
            // past the left edge. Without that image, a white one-pixel line tops a bar of height
            // metrics[5] that is filled with a palette colour.
            for (int x = MainCanvas.screenWidth - i; x + i >= 0; x -= i) {
                g.drawImage(Assets.images[ 13], x, MainCanvas.screenHeight - Assets.images[ 13].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int cy = MainCanvas.screenHeight - Assets.metrics[5];
            g.setColor(0xFFFFFF);
            g.fillRect(0, cy, MainCanvas.screenWidth, 1);
            g.setColor(Assets.colors[ Assets.paletteOffset + 4]);
            g.fillRect(0, cy + 1, MainCanvas.screenWidth, Assets.metrics[5] - 1);
        }
        
        if (Assets.images[14] != null) {
            g.drawImage(Assets.images[14], MainCanvas.screenWidth, MainCanvas.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public SelectionMenu(Sprite fr, Sprite ic, int x, int topY) {
        order = null;
        frameSprite = fr;
        iconSprite = ic;
        selected = 0;
        cursor = 0;
        this.itemHeight = ((Layer) frameSprite).getHeight() + 2;
        this.topY = topY;
        // All four rects start stacked on the base line at topY, so order entries must lie in 0 to
        // 3.
        items = new Rect[ 4];
        items[ 0] = new Rect(x, topY, ((Layer) frameSprite).getWidth(), ((Layer) frameSprite).getHeight());
        items[ 1] = new Rect(x, topY, ((Layer) frameSprite).getWidth(), ((Layer) frameSprite).getHeight());
        items[ 3] = new Rect(x, topY, ((Layer) frameSprite).getWidth(), ((Layer) frameSprite).getHeight());
        items[ 2] = new Rect(x, topY, ((Layer) frameSprite).getWidth(), ((Layer) frameSprite).getHeight());
    }

    public final void setOrder(int[] arr) {
        order = arr;
    }

    public final void open() {
        selected = 1;
    }

    public final void close() {
        selected = 3;
    }

    public final int getState() {
        return selected;
    }

    public final int currentItem() {
        return order[ cursor];
    }

    public final boolean animate() {
        if (order != null) {
            int speed;
            if (selected == 1) {
                speed = 0;
                for (int n = 0; n < order.length; n++) {
                    // Item n moves (n + 1) quarters of itemHeight per call toward its slot (n + 1)
                    // item heights above topY. When itemHeight is a multiple of 4, every item
                    // lands on the fourth call. Example: itemHeight 20 moves item 0 by 5 and item
                    // 1 by 10. The state changes as soon as any item is clamped.
                    speed -= itemHeight >> 2;
                    items[ order[ n]].y += speed;
                    if (items[ order[ n]].y <= topY - (itemHeight * (n + 1))) {
                        items[ order[ n]].y = topY - (itemHeight * (n + 1));
                        selected = 2;
                    }
                }
                return true;
            } else if (selected == 3) {
                speed = 0;
                for (int n = 0; n < order.length; n++) {
                    speed += itemHeight >> 2;
                    // Falling uses the same speeds downward until an item is back at topY, where
                    // paint hides it.
                    items[ order[ n]].y += speed;
                    if (items[ order[ n]].y >= topY) {
                        items[ order[ n]].y = topY;
                        selected = 0;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (order != null && selected != 0) {
            for (int n = 0; n < order.length; n++) {
                // Items at or below the base line are skipped, so nothing shows before the first
                // step or after the fall.
                if (items[ order[ n]].y < topY) {
                    ((Layer) frameSprite).setPosition(items[ order[ n]].x, items[ order[ n]].y);
                    // The cursor is a position in order, not an item id; the button under it uses
                    // frame 1 of the frame sprite.
                    if (cursor == n) {
                        frameSprite.setFrame(1);
                    } else {
                        frameSprite.setFrame(0);
                    }
                    frameSprite.paint(g);
                    ((Layer) iconSprite).setPosition(items[ order[ n]].getCenterX() - (((Layer) iconSprite).getWidth() >> 1), items[ order[ n]].getCenterY() - (((Layer) iconSprite).getHeight() >> 1));
                    iconSprite.setFrame(order[ n]);
                    iconSprite.paint(g);
                }
            }
        }
    }

    public final boolean handleInput(int keyCode) {
        // Action 1 moves the cursor forward and action 2 moves it back, each wrapping at the ends
        // of order; any other key returns false so the caller can handle it.
        if (KeyInput.isAction(1, keyCode)) {
            cursor++;
            if (cursor > order.length - 1) {
                cursor = 0;
            }
            return true;
        } else if (KeyInput.isAction(2, keyCode)) {
            cursor--;
            if (cursor < 0) {
                cursor = order.length - 1;
            }
            return true;
        }
        return false;
    }
}
