/*
 * Draws text with glyphs cut from one image. The constructor splits the char table at each '\n'
 * into image rows of equal height and records each glyph's source x and y. drawString and both
 * stringWidth overloads then only look glyphs up: indexOf gives one index that is used for
 * charWidths, charX and charY alike. A character missing from the table is not drawn and advances
 * by spaceWidth, so a space need not be in the table.
 */
package sk.minotra.font;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Font drawn from an image holding glyph rows separated by '\n' in the char table. */
public final class BitmapFont {

    private Image image = null;
    private short[] charWidths = null;
    private short[] charX = null;
    private short[] charY = null;
    private char[] chars = null;
    private int lineHeight = 0;
    private int spaceWidth = 0;
    private int letterSpacing = 0;

    public BitmapFont(Image i, char[] c, short[] cw, int ls, int sw) {
        image = i;
        charWidths = cw;
        spaceWidth = sw;
        letterSpacing = ls;
        // There is one more row than there are separators, and the image height is split evenly
        // among the rows. Example: c = {'a','b','\n','c'} on a 20 px high image gives lineHeight
        // 10 and places a at (0,0), b at (cw[0],0) and c at (0,10).
        int nlCount = 1;
        for (int n = 0; n < c.length; n++) {
            if (c[ n] == '\n') {
                nlCount++;
            }
        }
        lineHeight = image.getHeight() / nlCount;

        chars = new char[ c.length - (nlCount - 1)];
        charX = new short[ chars.length];
        charY = new short[ chars.length];

        // nlCount is reused here as the glyph index, which skips separators, so cw must hold one
        // width per glyph rather than one per entry of c.
        nlCount = 0;
        int currentX = 0;
        int currentY = 0;
        for (int n = 0; n < c.length; n++) {
            if (c[ n] != '\n') {
                chars[ nlCount] = c[ n];
                charX[ nlCount] = (short) currentX;
                charY[ nlCount] = (short) currentY;
                currentX += cw[ nlCount];
                nlCount++;
            } else {
                currentX = 0;
                currentY += lineHeight;
            }
        }
    }

    public final void drawString(Graphics g, String str, int xPos, int yPos, int anchor) {
        int i, l = str.length();
        if (l == 0) {
            return;
        }
        // BOTTOM lifts the top edge by a full line and VCENTER by half a line; otherwise yPos is
        // the top.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            yPos -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            yPos -= lineHeight / 2;
        }

        // Only a pure RIGHT anchor draws backwards from xPos, placing each glyph left of the
        // previous one; an anchor with none of LEFT, RIGHT or HCENTER draws nothing.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT && (anchor & Graphics.LEFT) != Graphics.LEFT && (anchor & Graphics.HCENTER) != Graphics.HCENTER) {
            int idx;
            for (i = l - 1; i >= 0; i--) {
                idx = indexOf(str.charAt(i));
                if (idx == -1) {
                    xPos -= spaceWidth;
                    continue;
                }
                xPos -= charWidths[ idx];
                g.drawRegion(image, charX[ idx], charY[ idx], charWidths[ idx], lineHeight, 0, xPos, yPos, Graphics.LEFT | Graphics.TOP);
                xPos -= letterSpacing;
            }

        } else if ((anchor & Graphics.LEFT) == Graphics.LEFT || (anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                // stringWidth also counts letterSpacing after the last glyph, so that trailing gap
                // is included in the centring.
                xPos -= stringWidth(str) / 2;
            }
            int idx;
            for (i = 0; i < l; i++) {
                idx = indexOf(str.charAt(i));
                if (idx == -1) {
                    xPos += spaceWidth;
                    continue;
                }
                g.drawRegion(image, charX[ idx], charY[ idx], charWidths[ idx], lineHeight, 0, xPos, yPos, Graphics.LEFT | Graphics.TOP);
                xPos += charWidths[ idx] + letterSpacing;
            }
        }
    }

    /**
     * For a duplicated character the first entry wins; -1 means there is no glyph.
     */
    private int indexOf(char c) {
        for (int b = 0; b < chars.length; b++) {
            if (chars[ b] == c) {
                return b;
            }
        }
        return -1;
    }

    /**
     * Sums the same advances drawString uses: glyph width plus letterSpacing, or spaceWidth alone
     * for an unknown character; an empty array gives 0.
     */
    public final int stringWidth(char[] c) {
        int width = 0, idx;
        for (int i = c.length - 1; i >= 0; i--) {
            idx = indexOf(c[ i]);
            if (idx == -1) {
                width += spaceWidth;
            } else {
                width += charWidths[ idx] + letterSpacing;
            }
        }
        return width;
    }

    public final int stringWidth(String str) {
        int width = 0, idx;
        for (int i = str.length() - 1; i >= 0; i--) {
            idx = indexOf(str.charAt(i));
            if (idx == -1) {
                width += spaceWidth;
            } else {
                width += charWidths[ idx] + letterSpacing;
            }
        }
        return width;
    }

    public final int getLineHeight() {
        return lineHeight;
    }
}
