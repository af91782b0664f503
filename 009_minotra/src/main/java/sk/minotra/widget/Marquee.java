/*
 * Shows a string over a full-width bar tiled from one image. setText measures the text and picks
 * either a fixed centred layout or a leftward scroll. scroll advances the offset once per call and
 * reports whether anything moved. paint draws the bar and one or two copies of the text. setText
 * needs a non-null font, and scroll does nothing until setText has chosen scrolling.
 */
package sk.minotra.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.minotra.Assets;
import sk.minotra.MainCanvas;
import sk.minotra.util.Rect;
import sk.minotra.font.BitmapFont;

/** Text bar that scrolls its text sideways when it is wider than the bar. */
public final class Marquee {

    private int scrollStep, scrollX, textWidth;
    private Image image;
    private String text;
    private BitmapFont font;
    private Rect area;

    public Marquee(Image img, int y) {
        image = img;
        area = new Rect(0, y, MainCanvas.screenWidth, image.getHeight());
        font = null;
        text = null;
    }

    public final void setText(BitmapFont bmpTxt, String t) {
        font = bmpTxt;
        text = t;
        textWidth = font.stringWidth(t);
        // Text narrower than the bar stays centred; otherwise it enters at the right edge and
        // moves metrics[1] px left per scroll call.
        if (textWidth < area.width) {
            scrollStep = 0;
        } else {
            scrollStep = -Assets.metrics[1];
            scrollX = area.getRight();
        }
    }

    public final boolean scroll() {
        if (scrollStep != 0) {
            scrollX += scrollStep;
            // Once the text is fully off the left edge it jumps to where the trailing copy was
            // drawn. Example: with a 240 px bar and 300 px text, scrollX -301 becomes 119.
            if (scrollX + textWidth < 0) {
                scrollX += textWidth + (area.width >> 1);
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        g.setClip(area.x, area.y, area.width, area.height);
        for (int x = area.x; x < area.getRight(); x += image.getWidth()) {
            g.drawImage(image, x, area.y, Graphics.TOP | Graphics.LEFT);
        }
        if (text != null && font != null) {
            if (scrollStep == 0) {
                font.drawString(g, text, area.getCenterX(), area.getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
            } else {
                font.drawString(g, text, scrollX, area.getCenterY(), Graphics.VCENTER | Graphics.LEFT);
                // A second copy follows half a bar behind once the first one's end is inside the
                // left half.
                if (scrollX + textWidth < area.width >> 1) {
                    font.drawString(g, text, scrollX + textWidth + (area.width >> 1), area.getCenterY(), Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
}
