/*
 * Shows one line of text on a bar built from a three-frame sprite that opens outward and can slide
 * away. update first widens the bar by two tiles per call around its centre, from three to eleven
 * tiles, and switches the state from 1 to 2 when it is full. After that it moves the bar by
 * velocity, which grows by a sixteenth of the width per call, until the bar is off screen. paint
 * tiles the middle, caps both ends and centres the text.
 */
package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.MainCanvas;
import sk.minotra.util.Rect;
import sk.minotra.font.BitmapFont;

public final class SlideMessage {

    private int state, velocity, targetWidth;
    private Sprite sprite;
    private String text;
    private BitmapFont font;
    public Rect bounds;

    public SlideMessage(Sprite s, int x, int y) {
        sprite = s;
        int width = ((Layer) sprite).getWidth() * 3;
        bounds = new Rect(x - (width >> 1), y - (((Layer) sprite).getHeight() >> 1), width, ((Layer) sprite).getHeight());
        targetWidth = ((Layer) sprite).getWidth() * 11;
        state = 1;
        font = null;
        text = null;
    }

    public final void setText(BitmapFont bmpTxt, String t) {
        font = bmpTxt;
        text = t;
    }

    public final int getState() {
        return state;
    }

    public final boolean update() {
        // widen until fully open (state 2)
        if (bounds.width < targetWidth) {
            int pos = bounds.getCenterX();
            // Example: from 3 tiles the width goes 5, 7, 9, 11, so the bar is full after four
            // calls.
            bounds.width += ((Layer) sprite).getWidth() << 1;
            if (bounds.width >= targetWidth) {
                bounds.width = targetWidth;
                state = 2;
            }
            bounds.x = pos - (bounds.width >> 1);
            return true;
        } else if (velocity != 0 && bounds.x <= MainCanvas.screenWidth && bounds.getRight() >= 0) {
            bounds.x += velocity;
            // The added amount keeps velocity's sign, so the bar speeds up in the direction it is
            // already moving.
            velocity += velocity < 0 ? (-bounds.width >> 4) : (bounds.width >> 4);
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        // The clip stays set to the bar after painting. The end caps are drawn after the middle
        // tiles, so they cover any middle tile that overruns.
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        int frameWidth = ((Layer) sprite).getWidth();
        int startX = bounds.x + frameWidth;
        int endX = bounds.getRight() - frameWidth;
        sprite.setFrame(1);
        while (startX < endX) {
            ((Layer) sprite).setPosition(startX, bounds.y);
            sprite.paint(g);
            startX += frameWidth;
        }
        sprite.setFrame(0);
        ((Layer) sprite).setPosition(bounds.x, bounds.y);
        sprite.paint(g);
        sprite.setFrame(2);
        ((Layer) sprite).setPosition(bounds.getRight() - frameWidth, bounds.y);
        sprite.paint(g);

        if (font != null && text != null) {
            font.drawString(g, text, bounds.getCenterX(), bounds.getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
