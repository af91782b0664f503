package sk.minotra.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.font.BitmapFont;
import sk.minotra.input.KeyInput;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBlock;

/**
 * Dialog panel with optional scrolling text.
 * 
 */
public final class TextPanel {
    /**
     * Sprite used for drawing panel background.
     */
    private Sprite sprite;
    /**
     * Dimensions and position of the panel.
     */
    private Rect bounds;
    /**
     * Maximal panel width to be reached while opening.
     */
    private int boxWidth;
    /**
     * Area in which the scrollable text is drawn.
     */
    private Rect textArea;
    /**
     * Text font.
     */
    private BitmapFont font;
    /**
     * Text lines.
     */
    private Vector lines;
    /**
     * Scrollable text view.
     */
    private TextBlock textScroll;
    /**
     * Speed of the panel's horizontal sliding.
     */
    private int scrollSpeed;
    /**
     * Special speed and direction for text scrolling.
     */
    private int scrollVelocity;

    /**
     * Create and initialize TextPanel.
     * 
     * @param s sprite with panel background graphics
     * @param cAnchor X position of the center of the panel
     * @param cy Y position of the center of the panel
     * @param l1 how many sprite units wide will this panel be
     * @param l2 how many sprite units high will this panel be
     */
    public TextPanel(Sprite s, int cAnchor, int cy, int l1, int l2) {
        sprite = s;
        // The panel starts three sprite units wide and grows to boxWidth in animate(), so l1 only
        // sets the opened width. With a 16 px sprite and l1 = 10, it opens from 48 to 160 px.
        int x = sprite.getWidth() * 3;
        int y = l2 * sprite.getHeight();
        boxWidth = l1 * s.getWidth();
        bounds = new Rect(cAnchor - (x >> 1), cy - (y >> 1), x, y);
    }

    /**
     * Set the text to be displayed by this dialog panel. If needed, the text can be vertically scrolled.
     * 
     * @param scriptFont the text font
     * @param text the text to be displayed
     * @param vScroll if true, the text will not be fit in the dialog panel, but will be vertically scrolled
     */
    public final void setContent(BitmapFont scriptFont, String text, boolean vScroll) {
        font = scriptFont;
        if (vScroll) {
            // The text area is placed against the fully opened width, not the current bounds. It
            // is inset 7 px on each side and narrowed by the scrollbar sprite's width so the bar
            // fits to its right.
            textArea =
                            new Rect(bounds.centerX() - (boxWidth >> 1) + 7, bounds.y + 7, boxWidth - 14
                                            - GraphicsResources.sprites[3].getWidth(),
                                            bounds.height - 14);
            textScroll = new TextBlock(scriptFont);
            // 7 pixel padding for the text
            textScroll.setText(text, textArea.width); // initialize scrollbar
        } else {
            textScroll = null;
            lines = TextBlock.wrapText(font, text, boxWidth - 14); // 7 pixels for left/right padding
            // The centre is taken before the height changes so the resized panel stays centred
            // where it was.
            int bottomY = bounds.centerY();
            // There is one sprite row per text line plus a top and a bottom border row, so 3 lines
            // with a 16 px sprite give 80 px.
            bounds.height = (lines.size() + 2) * sprite.getHeight();
            bounds.y = bottomY - (bounds.height >> 1);
        }
    }

    /**
     * Start sliding the panel out to the left.
     */
    public final void stopScroll() {
        // Any non-zero speed lets animate() move the panel. Starting from -1 it accelerates to the
        // left until the panel is off screen.
        scrollSpeed = -1;
    }

    /**
     * Update the panel.
     * 
     * @return true if the panel has been updated
     */
    public final boolean animate() {
        // Opening takes priority over sliding and scrolling. The panel grows one sprite width per
        // call, clamped to boxWidth, and is re-centred on the centre it had before growing.
        if (bounds.width < boxWidth) {
            int x = bounds.centerX();
            bounds.width += sprite.getWidth();
            if (bounds.width > boxWidth)
                bounds.width = boxWidth;
            bounds.x = x - (bounds.width >> 1);
            return true;
        }
        // Sliding stops once the panel lies fully off either screen edge. Each call adds width / 8
        // to the speed's magnitude, so a 160 px panel moves -1, -21, -41 px per call.
        if (scrollSpeed != 0 && bounds.x <= GameScreen.screenWidth && bounds.right() >= 0) {
            bounds.x += scrollSpeed;
            // Only x is tracked, since sliding is horizontal.
            if (textArea != null)
                textArea.x = bounds.x + 7;
            scrollSpeed += scrollSpeed < 0 ? -bounds.width >> 3 : (bounds.width >> 3);
            return true;
        }
        if (textScroll != null && textArea != null) {
            boolean scrolled = false;
            // A negative velocity loses a quarter per call (integer division toward zero) and
            // stops once it rises above -4. For example, it applies -8, -6, -5, -4, then becomes
            // 0.
            if (scrollVelocity < 0) {
                textScroll.setScrollIndex(textScroll.getScrollIndex() + scrollVelocity);
                scrollVelocity -= scrollVelocity / 4;
                if (scrollVelocity > -4)
                    scrollVelocity = 0;
                scrolled = true;
            }
            if (scrollVelocity > 0) {
                // The offset is capped at content height minus visible height, floored at 0 so
                // short text cannot scroll.
                int off = textScroll.getScrollIndex() + scrollVelocity, maxOff = textScroll.getTotalHeight() - textArea.height;
                if (maxOff < 0)
                    maxOff = 0;
                if (off > maxOff)
                    off = maxOff;
                textScroll.setScrollIndex(off);
                scrollVelocity -= scrollVelocity / 4;
                if (scrollVelocity < 4)
                    scrollVelocity = 0;
                scrolled = true;
            } else if (KeyInput.isHeld(1)) {
                textScroll.setScrollIndex(textScroll.getScrollIndex() - (textScroll.getLineHeight() >> 1));
                scrolled = true;
            } else if (KeyInput.isHeld(2)) {
                int off = textScroll.getScrollIndex() + (textScroll.getLineHeight() >> 1), maxOff = textScroll.getTotalHeight()
                                - textArea.height;
                if (maxOff < 0)
                    maxOff = 0;
                if (off > maxOff)
                    off = maxOff;
                textScroll.setScrollIndex(off);
                scrolled = true;
            }
            // This is true only when this call moved or tried to move the text.
            return scrolled;
        }
        return false;
    }

    /**
     * Render the panel and the text.
     * 
     * @param g the target graphics context
     */
    public final void paint(Graphics g) {
        // Clipping to bounds cuts off tiles that overhang while the panel opens or when its size
        // is not a whole number of sprites.
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        int dx = sprite.getWidth(), dy = sprite.getHeight(), x1 = bounds.x + dx, y1 = bounds.y + dy, x2 = bounds.right()
                        - dx, y2 = bounds.bottom() - dy;
        // draw sides
        while (x1 < x2) {
            // Frames 1 and 7 are the top and bottom edges, 3 and 5 the sides, 0, 2, 6 and 8 the
            // corners, and 4 the fill.
            sprite.setFrame(1);
            sprite.setPosition(x1, bounds.y);
            sprite.paint(g);
            sprite.setFrame(7);
            sprite.setPosition(x1, y2);
            sprite.paint(g);
            x1 += dx;
        }
        while (y1 < y2) {
            sprite.setFrame(3);
            sprite.setPosition(bounds.x, y1);
            sprite.paint(g);
            sprite.setFrame(5);
            sprite.setPosition(x2, y1);
            sprite.paint(g);
            y1 += dy;
        }
        // draw corners
        sprite.setFrame(0);
        // Corners are drawn after the edges so they cover any edge tile that ran past x2 or y2.
        sprite.setPosition(bounds.x, bounds.y);
        sprite.paint(g);
        sprite.setFrame(2);
        sprite.setPosition(bounds.right() - dx, bounds.y);
        sprite.paint(g);
        sprite.setFrame(6);
        sprite.setPosition(bounds.x, bounds.bottom() - dy);
        sprite.paint(g);
        sprite.setFrame(8);
        sprite.setPosition(bounds.right() - dx, bounds.bottom() - dy);
        sprite.paint(g);
        // draw background
        for (x1 = dx + bounds.x; x1 < x2; x1 += dx) {
            for (y1 = dy + bounds.y; y1 < y2; y1 += dy) {
                sprite.setFrame(4);
                sprite.setPosition(x1, y1);
                sprite.paint(g);
            }
        }
        if (textScroll != null && textArea != null) {
            // Text is drawn before the scrollbar. The scrollbar sits 3 px right of the text area,
            // with sprite frame 1 at its top and frame 0 at its bottom.
            textScroll.draw(g, textArea, Graphics.TOP | Graphics.HCENTER);
            // scrollbar
            Rect clip = textArea;
            int left = clip.right() + 3, right = clip.y, wd;
            Sprite rocker = GraphicsResources.sprites[3];
            rocker.setFrame(1);
            rocker.setPosition(left, right);
            rocker.paint(g);
            rocker.setFrame(0);
            rocker.setPosition(left, right + clip.height - rocker.getHeight());
            rocker.paint(g);
            // scroller bar
            y1 = right + rocker.getHeight() + 1;
            wd = rocker.getWidth();
            // This is the track height between the two end sprites, less a 1 px gap at each end.
            // With a 100 px area and 10 px sprites, the track is 78 px and the thumb 38 px.
            dy = clip.height - (rocker.getHeight() << 1) - 2;
            g.setColor(0x6e35a0);
            // height of the scroller thumb
            x2 = (dy >> 1) - 1;
            // This loop runs once, giving a one-pixel outline.
            for (x1 = 0; x1 < 1; x1++)
                g.drawRect(left + x1, y1 + x1, wd - 1 - (x1 << 1), dy - 1 - (x1 << 1));
            // The thumb moves from y1 + 1 at offset 0 to y1 + dy - x2 - 1 at offset range, ending
            // just inside the outline. With no overflow no thumb is drawn, which also avoids
            // dividing by zero.
            int range = textScroll.getTotalHeight() - clip.height;
            if (range > 0)
                g.fillRect(left, y1 + 1 + textScroll.getScrollIndex() * (dy - x2 - 2) / range, wd, x2);
        } else {
            // The lines are centred as a block: the first sits (n - 1) * lineHeight / 2 above the
            // panel centre. So 3 lines of 12 px start 12 px above it.
            if (lines != null && font != null) {
                // vertically align the text
                int y = bounds.centerY() - (lines.size() - 1) * font.getLineHeight() / 2;
                for (int i = 0; i < lines.size(); i++) {
                    font.drawText(g, ((String) lines.elementAt(i)).toCharArray(), bounds.centerX(), y, Graphics.HCENTER | Graphics.VCENTER);
                    y += font.getLineHeight();
                }
            }
        }
    }
}
