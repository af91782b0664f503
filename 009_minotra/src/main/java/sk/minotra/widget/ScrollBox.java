/*
 * Draws a framed box from a nine-frame sprite and animates it in phases that update checks in
 * order. First the box grows sideways one tile per call to its target width. Then, after
 * resetScroll, it slides left with rising speed until it is off screen. Otherwise it scrolls its
 * text. setText picks one of two contents: a TextBox in an inner panel with a scroll bar, or
 * wrapped lines drawn centred in a box whose height fits them.
 */
package sk.minotra.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Assets;
import sk.minotra.MainCanvas;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBox;
import sk.minotra.font.BitmapFont;

public final class ScrollBox {

    /**
     * width is the target width in sprite tiles that update grows the box to; dragVelocity is
     * scroll momentum in pixels per call, and a positive value moves further into the text.
     */
    private int width, scrollSpeed, dragVelocity;
    private Sprite sprite;
    private BitmapFont font;
    private Vector lines;
    private Rect bounds, panelBounds;
    private TextBox textView;

    public ScrollBox(Sprite s, int x, int y, int linesVisible, int linesHorizontal) {
        sprite = s;
        int boxWidth = ((Layer) sprite).getWidth() * 3;
        int boxHeight = ((Layer) sprite).getHeight() * linesVisible;
        width = ((Layer) sprite).getWidth() * linesHorizontal;
        bounds = new Rect(x - (boxWidth >> 1), y - (boxHeight >> 1), boxWidth, boxHeight);
    }

    public final void setText(BitmapFont f, String text, boolean stickyScroll) {
        font = f;
        if (stickyScroll) {
            // The panel sits 10 px inside the frame on each side and leaves room on its right for
            // the scroll bar sprite; the TextBox wraps to the panel width.
            panelBounds = new Rect(bounds.getCenterX() - (width >> 1) + 10, bounds.y + 10, width - 20 - Assets.sprites[3].getWidth(), bounds.height - 20);
            textView = new TextBox(font);
            textView.setText(text, panelBounds.width);
        } else {
            textView = null;
            // Lines wrap 20 px narrower than the box. The height becomes one tile per line plus
            // two for the frame, kept on the old centre. Example: 3 lines with 16 px tiles give an
            // 80 px tall box.
            lines = TextBox.wrapLines(font, text, width - 20);
            int y = bounds.getCenterY();
            bounds.height = ((Layer) sprite).getHeight() * (lines.size() + 2);
            bounds.y = y - (bounds.height >> 1);
        }
    }

    public final void resetScroll() {
        // A non-zero speed starts the slide in update once the box has its full width.
        scrollSpeed = -1;
    }

    public final boolean update() {
        // grow horizontally until the target width is reached
        if (bounds.width < width) {
            // Each phase returns true so the caller repaints; a later phase runs only when the
            // earlier ones have nothing to do.
            int pos = bounds.getCenterX();
            bounds.width += ((Layer) sprite).getWidth();
            if (bounds.width > width) {
                bounds.width = width;
            }
            bounds.x = pos - (bounds.width >> 1);
            return true;
        } else if (scrollSpeed != 0 && bounds.x <= MainCanvas.screenWidth && bounds.getRight() >= 0) {
            bounds.x += scrollSpeed;
            if (panelBounds != null) {
                panelBounds.x = bounds.x + 10;
            }
            // Speed grows by an eighth of the box width per call and keeps its sign. Example:
            // width 160 gives -1, -21, -41. The slide stops once the box is entirely past a screen
            // edge.
            scrollSpeed += scrollSpeed < 0 ? (-bounds.width >> 3) : (bounds.width >> 3);
            return true;
        } else if (textView != null && panelBounds != null) {
            boolean updated = false;
            if (dragVelocity < 0) {
                updated = true;
                textView.setScrollY(textView.getScrollY() + dragVelocity);
                dragVelocity -= dragVelocity / 4;
                if (dragVelocity > -4) {
                    dragVelocity = 0;
                }
            }
            if (dragVelocity > 0) {
                updated = true;
                int pos = textView.getScrollY() + dragVelocity;
                // The furthest scroll shows the last page: text height minus panel height, and
                // never below 0 when the text is shorter than the panel.
                int max = textView.getTextHeight() - panelBounds.height;
                if (max < 0) {
                    max = 0;
                }
                if (pos > max) {
                    pos = max;
                }
                textView.setScrollY(pos);
                // Momentum loses a quarter per call and snaps to zero below 4 px. Example: a drag
                // of 20 scrolls by 20, 15, 12, 9, 7, 6, 5 and 4, then stops.
                dragVelocity -= dragVelocity / 4;
                if (dragVelocity < 4) {
                    dragVelocity = 0;
                }
            } else {
                // Keys are read only when there is no downward momentum, including the call in
                // which an upward drag ends. Each held key moves half a page, and only the
                // downward move is clamped here.
                if (KeyInput.isHeld(1)) {
                    updated = true;
                    textView.setScrollY(textView.getScrollY() - (textView.getPageHeight() >> 1));
                } else if (KeyInput.isHeld(2)) {
                    updated = true;
                    int pos = textView.getScrollY() + (textView.getPageHeight() >> 1);
                    int max = textView.getTextHeight() - panelBounds.height;
                    if (max < 0) {
                        max = 0;
                    }
                    if (pos > max) {
                        pos = max;
                    }
                    textView.setScrollY(pos);
                }
            }
            return updated;
        }
        return false;
    }

    /**
     * Sprite frames form a 3 by 3 grid: corners 0, 2, 6 and 8, edges 1, 7, 3 and 5, fill 4. The
     * clip is set to the box and left that way.
     */
    public final void paint(Graphics g) {
        int frameWidth = ((Layer) sprite).getWidth(), frameHeight = ((Layer) sprite).getHeight();

        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        int startX = bounds.x + frameWidth, startY = bounds.y + frameHeight, endX = bounds.getRight() - frameWidth, endY = bounds.getBottom() - frameHeight;
        // Edges are tiled before the corners, so an edge tile that overruns into a corner is
        // covered by it.
        while (startX < endX) {
            sprite.setFrame(1);
            ((Layer) sprite).setPosition(startX, bounds.y);
            sprite.paint(g);
            sprite.setFrame(7);
            ((Layer) sprite).setPosition(startX, endY);
            sprite.paint(g);
            startX += frameWidth;
        }
        while (startY < endY) {
            sprite.setFrame(3);
            ((Layer) sprite).setPosition(bounds.x, startY);
            sprite.paint(g);
            sprite.setFrame(5);
            ((Layer) sprite).setPosition(endX, startY);
            sprite.paint(g);
            startY += frameHeight;
        }
        // corners
        sprite.setFrame(0);
        ((Layer) sprite).setPosition(bounds.x, bounds.y);
        sprite.paint(g);
        sprite.setFrame(2);
        ((Layer) sprite).setPosition(bounds.getRight() - frameWidth, bounds.y);
        sprite.paint(g);
        sprite.setFrame(6);
        ((Layer) sprite).setPosition(bounds.x, bounds.getBottom() - frameHeight);
        sprite.paint(g);
        sprite.setFrame(8);
        ((Layer) sprite).setPosition(bounds.getRight() - frameWidth, bounds.getBottom() - frameHeight);
        sprite.paint(g);
        // fill the inside
        startX = bounds.x + frameWidth;
        startY = bounds.y + frameHeight;
        while (startX < endX) {
            while (startY < endY) {
                sprite.setFrame(4);
                ((Layer) sprite).setPosition(startX, startY);
                sprite.paint(g);
                startY += frameHeight;
            }
            startX += frameWidth;
            startY = bounds.y + frameHeight;
        }
        if (textView != null && panelBounds != null) {
            textView.paint(g, panelBounds, Graphics.TOP | Graphics.HCENTER);

            // scroll bar right of the text panel
            Rect r = panelBounds;
            TextBox tb = textView;
            int x = r.getRight() + 5, y = r.y;
            Sprite sp = Assets.sprites[3];
            sp.setFrame(1);
            sp.setPosition(x, y);
            sp.paint(g);
            sp.setFrame(0);
            sp.setPosition(x, y + r.height - sp.getHeight());

            sp.paint(g);

            y += sp.getHeight() + 2;
            int sbWidth = sp.getWidth();
            int sbHeight = r.height - (sp.getHeight() << 1) - 4;
            // The track outline is two nested one-pixel rectangles, and the thumb uses the same
            // colour.
            g.setColor(0x6E35A0);
            for (int n = 0; n < 2; n++) {
                g.drawRect(x + n, y + n, sbWidth - (n << 1) - 1, sbHeight - (n << 1) - 1);
            }
            // endX and endY are reused as thumb height (half the track minus 2) and scroll range.
            // Example: a 100 px track gives a 48 px thumb that travels 48 px, so scrollY at half
            // the range puts it 24 px down.
            endX = (sbHeight >> 1) - 2;
            endY = tb.getTextHeight() - r.height;
            // When the text fits the panel the range is 0 or less and no thumb is drawn, which
            // also avoids dividing by zero.
            if (endY > 0) {
                g.fillRect(x, y + 2 + (tb.getScrollY() * (sbHeight - endX - 4) / endY), sbWidth, endX);
            }

        } else if (lines != null && font != null) {
            // Lines sit one line height apart and are centred as a block: the first is half of (n
            // - 1) line heights above the box centre.
            startY = bounds.getCenterY() - (((lines.size() - 1) * font.getLineHeight()) / 2);
            for (startX = 0; startX < lines.size(); startX++) {
                font.drawString(g, (String) lines.elementAt(startX), bounds.getCenterX(), startY, Graphics.VCENTER | Graphics.HCENTER);
                startY += font.getLineHeight();
            }
        }
    }
}
