/*
 * Slides two sprites along the bottom bar in from the side edges and back out. open and close snap
 * both rects to their start positions and set a speed of one eighth of the rect width. update
 * moves the rects one step per call and settles in state 2 (in place) or 0 (off screen). paint
 * centres the chosen frame in each rect. The constructor calls open, so a new drawer starts
 * sliding in.
 */
package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Assets;
import sk.minotra.MainCanvas;
import sk.minotra.util.Rect;

/** Two sprites sliding in from the left and right screen edges along the bottom bar. */
public final class SlideDrawer {

    private int state, leftFrame, rightFrame, speed;

    private Sprite sprite;
    private Rect leftRect, rightRect;

    public SlideDrawer(Sprite s) {
        leftFrame = -1;
        rightFrame = -1;
        sprite = s;
        // Each rect is two sprite widths wide and as tall as the bar, metrics[5], at the screen
        // bottom.
        leftRect = new Rect(-((Layer) sprite).getWidth() << 1, MainCanvas.screenHeight - Assets.metrics[5], ((Layer) sprite).getWidth() << 1, Assets.metrics[5]);
        rightRect = new Rect(MainCanvas.screenWidth, MainCanvas.screenHeight - Assets.metrics[5], ((Layer) sprite).getWidth() << 1, Assets.metrics[5]);
        open();
    }

    public final void open() {
        // open is ignored while sliding in or shown; close is ignored while closing or hidden.
        if (state == 0 || state == 3) {
            leftRect.x = -leftRect.width;
            rightRect.x = MainCanvas.screenWidth;
            // Example: 16 px sprites make 32 px rects that move 4 px per call, taking 8 calls.
            speed = leftRect.width >> 3;
            state = 1;
        }
    }

    public final void close() {
        if (state == 2 || state == 1) {
            leftRect.x = 0;
            rightRect.x = MainCanvas.screenWidth - rightRect.width;
            // The minus applies before the shift, so the speed rounds down: a 20 px rect gives -3
            // here but 2 when opening.
            speed = -leftRect.width >> 3;
            state = 3;
        }
    }

    public final void setFrames(int left, int right) {
        leftFrame = left;
        rightFrame = right;
    }

    public final int getState() {
        return state;
    }

    public final boolean update() {
        if (speed > 0) {
            leftRect.x += speed;
            rightRect.x -= speed;
            // The right rect mirrors the left, so one side's test ends the slide for both.
            if (leftRect.x >= 0) {
                leftRect.x = 0;
                rightRect.x = MainCanvas.screenWidth - rightRect.width;
                speed = 0;
                state = 2;
            }
            return true;
        } else if (speed < 0) {
            leftRect.x += speed;
            rightRect.x -= speed;
            if (rightRect.x >= MainCanvas.screenWidth) {
                leftRect.x = -leftRect.width;
                rightRect.x = MainCanvas.screenWidth;
                speed = 0;
                state = 0;
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        // The clip is reset first, because ScrollBox and SlideMessage leave it narrowed to their
        // own area.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // A frame of -1, the initial value, leaves that side blank.
        if (leftFrame >= 0) {
            sprite.setFrame(leftFrame);
            ((Layer) sprite).setPosition(leftRect.getCenterX() - (((Layer) sprite).getWidth() >> 1), leftRect.getCenterY() - (((Layer) sprite).getHeight() >> 1));
            sprite.paint(g);
        }
        if (rightFrame >= 0) {
            sprite.setFrame(rightFrame);
            ((Layer) sprite).setPosition(rightRect.getCenterX() - (((Layer) sprite).getWidth() >> 1), rightRect.getCenterY() - (((Layer) sprite).getHeight() >> 1));
            sprite.paint(g);
        }
    }
}
