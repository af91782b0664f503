package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.font.BitmapFont;
import sk.minotra.util.Rect;

/**
 * A Label that can be continuously scrolled when text gets too long.
 * 
 */
public final class ScrollingLabel {
    /**
     * Speed at which the scrollable text area moves (applies only when text does not fit into that area).
     */
    private int scrollStep;
    /**
     * Current scrolling position.
     */
    private int scrollX;
    /**
     * Text to be drawn.
     */
    private String text;
    /**
     * Width of the text.
     */
    private int textWidth;
    /**
     * Image covering the background behind text.
     */
    private Image image;
    /**
     * Area in which the text can be displayed.
     */
    private Rect bounds;
    /**
     * Font used to draw the text.
     */
    private BitmapFont font;

    /**
     * Create and initialize ScrollingLabel.
     * 
     * @param background image that covers the background for drawing the text
     * @param cy Y position of the top of the area in which the text will be displayed
     */
    public ScrollingLabel(Image background, int cy) {
        image = background;
        // The label spans the full screen width from x = 0 and is as high as the background image.
        bounds = new Rect(0, cy, GameScreen.screenWidth, background.getHeight());
        font = null;
        text = null;
    }

    /**
     * Set the text to be displayed by this ScrollingLabel.
     * 
     * @param scriptFont the text font
     * @param labelText  the text to be displayed
     */
    public final void setText(BitmapFont scriptFont, String labelText) {
        font = scriptFont;
        text = labelText;
        textWidth = scriptFont.measureText(labelText.toCharArray());
        // Text narrower than the label is drawn centred and still. Longer text scrolls left,
        // entering from the right edge.
        if (textWidth < bounds.width) {
            scrollStep = 0;
        } else {
            scrollStep = -GraphicsResources.sizes_b[1];
            scrollX = bounds.right();
        }
    }

    /**
     * Advance the scrolling of the text.
     * 
     * @return true if the text has moved
     */
    public final boolean scroll() {
        if (scrollStep != 0) {
            scrollX += scrollStep;
            // Once the first copy is fully off the left edge, scrollX jumps to where the second
            // copy was drawn, so the loop shows no jump. With a 240 px label and 300 px text, it
            // moves forward by 420 px.
            if (scrollX + textWidth < 0) // totally off sight
                scrollX += textWidth + (bounds.width >> 1);
            return true;
        }
        return false;
    }

    /**
     * Render the text (with scrolling effect in mind).
     * 
     * @param g target graphics context
     */
    public final void paint(Graphics g) {
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        for (int x = bounds.x; x < bounds.right(); x += image.getWidth())
            g.drawImage(image, x, bounds.y, Graphics.TOP | Graphics.LEFT);
        if (text != null && this.font != null) {
            if (scrollStep == 0)
                font.drawText(g, text.toCharArray(), bounds.centerX(), bounds.centerY(), Graphics.HCENTER | Graphics.VCENTER);
            else {
                // The second copy follows at textWidth + half the label width and appears once the
                // first one's end passes the label's middle.
                font.drawText(g, text.toCharArray(), scrollX, bounds.centerY(), Graphics.VCENTER | Graphics.LEFT);
                // if text starts to get off sight, draw another "copy" of it
                if (scrollX + textWidth < bounds.width >> 1)
                    font.drawText(g, text.toCharArray(), scrollX + textWidth + (bounds.width >> 1), bounds.centerY(), Graphics.VCENTER
                                    | Graphics.LEFT);
            }
        }
        // The clip is reset to the whole screen so later drawing is not confined to the label.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
