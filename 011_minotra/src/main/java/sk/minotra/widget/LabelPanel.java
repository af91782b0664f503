package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameScreen;
import sk.minotra.font.BitmapFont;
import sk.minotra.util.Rect;

/**
 * Simple dialog window. This panel opens up to a fixed width.
 * 
 */
public final class LabelPanel {
    /**
     * Possible state of the dialog.
     */
    public static final int LABEL_APPEARING = 1;
    /**
     * LABEL_SHOWN is set only by animate(), once the panel reaches its target width.
     */
    public static final int LABEL_SHOWN = 2;
    /**
     * Current state of the dialog.
     */
    private int state;
    /**
     * Sprite used for drawing dialog background.
     */
    private Sprite sprite;
    /**
     * Dimensions and position of this dialog.
     */
    public Rect bounds;
    /**
     * Maximal panel dimension to be reached while opening.
     */
    private int targetWidth;
    /**
     * Optional text displayed by dialog.
     */
    private String text;
    /**
     * Font used for the text.
     */
    private BitmapFont font;
    /**
     * How fast the dialog panel is sliding horizontally.
     */
    private int scrollSpeed;

    /**
     * Create and initialize LabelPanel.
     * 
     * @param s sprite with panel background graphics
     * @param cx X position of the center of the panel
     * @param cy Y position of the center of the panel
     */
    public LabelPanel(Sprite s, int cx, int cy) {
        sprite = s;
        // The panel is one sprite row high and starts three units wide, opening to 11 units. A 16
        // px sprite therefore goes from 48 to 176 px.
        int x = sprite.getWidth() * 3;
        int y = sprite.getHeight();
        bounds = new Rect(cx - (x >> 1), cy - (y >> 1), x, y);
        targetWidth = 11 * sprite.getWidth();
        state = LABEL_APPEARING;
        // Panel contains no text and appears as soon as it is created:
        font = null;
        text = null;
    }

    /**
     * Set the text to be displayed by this dialog panel.
     * 
     * @param scriptFont text font
     * @param newText text to be displayed by this dialog window
     */
    public final void setText(BitmapFont scriptFont, String newText) {
        font = scriptFont;
        text = newText;
    }

    /**
     * Returns current state of the dialog.
     * 
     * @return dialog panel's state
     */
    public final int getState() {
        return state;
    }

    /**
     * Update the panel.
     * 
     * @return true if the panel has been updated
     */
    public final boolean animate() {
        if (bounds.width < targetWidth) {
            int x = bounds.centerX();
            // The panel grows two units per call, one per side, and stays centred, so 48 to 176 px
            // takes four calls.
            bounds.width += sprite.getWidth() << 1;
            if (bounds.width >= targetWidth) {
                bounds.width = targetWidth;
                state = LABEL_SHOWN;
            }
            bounds.x = x - (bounds.width >> 1);
            return true;
        }
        // The panel slides only while some part is on screen, adding width / 16 to the speed's
        // magnitude each call.
        if (scrollSpeed != 0 && bounds.x <= GameScreen.screenWidth && bounds.right() >= 0) {
            bounds.x += scrollSpeed;
            scrollSpeed += scrollSpeed < 0 ? -bounds.width >> 4 : (bounds.width >> 4);
            return true;
        }
        return false;
    }

    /**
     * Render the panel and the text.
     * 
     * @param g target graphics context
     */
    public final void paint(Graphics g) {
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        int dx = sprite.getWidth(), x = bounds.x + dx, x2 = bounds.right() - dx;
        // This is a single row: frame 1 is tiled between the ends. The corners, frames 0 and 2,
        // are drawn afterwards to cover any tile that ran into them; text is drawn only when both
        // font and text are set.
        sprite.setFrame(1);
        // draw background
        while (x < x2) {
            sprite.setPosition(x, bounds.y);
            sprite.paint(g);
            x += dx;
        }
        // draw corners
        sprite.setFrame(0);
        sprite.setPosition(bounds.x, bounds.y);
        sprite.paint(g);
        sprite.setFrame(2);
        sprite.setPosition(bounds.right() - dx, bounds.y);
        sprite.paint(g);
        // draw text
        if (this.font != null && this.text != null)
            font.drawText(g, text.toCharArray(), bounds.centerX(), bounds.centerY(), Graphics.HCENTER | Graphics.VCENTER);
    }
}
