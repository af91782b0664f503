package sk.minotra.font;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.minotra.text.Rect;

/**
 * Bitmap font rendering engine using a sprite atlas.
 * Preloads a font image with individual glyphs,
 * maps characters to pixel coordinates within the image, and
 * renders text to a Graphics context by blitting the relevant
 * atlas regions.
 */
public final class BitmapFont
{
    private Image image = null;
    /**
     * Indexed by glyph number, which is the order of the non-newline characters in chars, so it
     * needs at least that many entries.
     */
    private short[] advances = null;
    private short[] glyphX = null;
    private short[] glyphY = null;
    private char[] glyphs = null;
    private int lineHeight = 0;
    private int spaceWidth = 0;
    private int letterSpacing = 0;

    /**
     * Constructor for a font whose glyphs all advance by the same number of pixels.
     */
    public BitmapFont(Image image, char[] chars, int advance, int spacing, int space)
    {
        this(image, chars, sameAdvances(chars.length, advance), spacing, space);
    }

    private static short[] sameAdvances(int count, int advance)
    {
        short[] advances = new short[count];
        for (int i = 0; i < count; i++)
        {
            advances[i] = (short) advance;
        }
        return advances;
    }

    /**
     * Constructor with image, glyph mapping, advances, and spacing.
     *
     * @param image       the font bitmap image
     * @param chars       glyph characters, rows separated by '\n'
     * @param charAdvances advancement widths for measuring
     * @param spacing     extra pixel spacing between characters
     * @param space       pixel width of space character
     */
    public BitmapFont(Image image, char[] chars, short[] charAdvances, int spacing, int space)
    {
        this.image = image;
        this.advances = charAdvances;
        this.spaceWidth = space;
        this.letterSpacing = spacing;

        // calculate the line height
        int lines = 1;
        // Each '\n' starts a new atlas row, and all rows share one height.
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == '\n')
            {
                lines++;
            }
        }
        // Example: a 64-pixel-high image with three '\n' has 4 rows of 16 pixels. Any remainder is
        // dropped.
        lineHeight = image.getHeight() / lines;

        // create the character mappings
        glyphs = new char[ chars.length - (lines - 1) ];
        glyphX = new short[ glyphs.length ];
        glyphY = new short[ glyphs.length ];

        int index = 0;
        int x = 0;
        int y = 0;
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] != '\n')
            {
                glyphs[index] = chars[i];
                // Atlas coordinates are stored as short, so the atlas must stay within 32767
                // pixels.
                glyphX[index] = (short)x;
                glyphY[index] = (short)y;
                // A glyph's atlas x is the sum of the advances before it in its row, so each
                // advance must equal its cell width. For example, advances 5 and 7 put the second
                // glyph at x 5.
                x += charAdvances[index];
                index++;
            }
            else
            {
                x = 0;
                y += lineHeight;
            }
        }
    }

    /**
     * Returns the pixel width of a space character.
     *
     * @return the space width in pixels
     */
    public final int getSpaceWidth()
    {
        return spaceWidth;
    }

    /**
     * Returns the extra pixel spacing between characters given to the constructor.
     *
     * @return the spacing in pixels
     */
    public final int getSpacing()
    {
        return letterSpacing;
    }

    /**
     * Draws a string of text to the specified graphics context at
     * the given position with the given anchor alignment.
     *
     * @param  g - A graphics context to render the text to.
     * @param  str - The string of text to draw.
     * @param  x - The x-coordinate where to render the text.
     * @param  y - The y-coordinate where to render the text.
     * @param  anchor - The justification of the text.
     */
    public final void drawText(Graphics g, char[] str, int x, int y, int anchor)
    {
        //
        // Initialization.
        //
        int length = 0;
        int index = -1;

        // Any exception, such as a null str, is printed and ends drawing of this string.
        try
        {
            length = str.length;

            // Saved so the clip narrowed by drawGlyph can be restored, and used to skip glyphs
            // outside it.
            Rect reset = new Rect(g.getClipX(),
                                                   g.getClipY(),
                                                   g.getClipWidth(),
                                                   g.getClipHeight());

            //
            // First handle the y-coordinate.
            //
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            {
                // With lineHeight 16 and y 100, BOTTOM puts the top at 84 and VCENTER puts it at
                // 92.
                y = y - lineHeight;
            }
            else
            {
                if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
                {
                    y = y - lineHeight/2;
                }
            }

            //
            // Next, handle the x-coordinate.
            //
            if (((anchor & Graphics.HCENTER)== Graphics.HCENTER) ||
                    ((anchor & Graphics.LEFT)== Graphics.LEFT))
            {
                if ((anchor & Graphics.HCENTER)== Graphics.HCENTER)
                {
                    // measureText includes letterSpacing after the last glyph, so centring also
                    // shifts by half of that. A width of 40 at x 120 starts at 100.
                    x = x - measureText(str)/2;
                }
                for (int i = 0; i < length; i++)
                {
                    if ((index = indexOf(str[i])) == -1)
                    {
                        // Characters missing from the atlas, including space, advance by
                        // spaceWidth with no letterSpacing.
                        x += spaceWidth;
                    }
                    else
                    {
                        // draw the char and advance one spot
                        drawGlyph(g, reset, x, y, index);
                        x += advances[index]+letterSpacing;
                    }
                }
            }
            else if ((anchor & Graphics.RIGHT)== Graphics.RIGHT)
            {
                // Drawn last character first, moving left from x. An anchor with none of LEFT,
                // HCENTER or RIGHT draws nothing.
                for (int i = length-1; i >= 0; i--)
                {
                    if ((index = indexOf(str[i])) == -1)
                    {
                        x -= spaceWidth;
                    }
                    else
                    {
                        // Subtracted before drawing so that x is the glyph's left edge.
                        x -= (advances[index]);
                        // draw the char and advance one spot
                        drawGlyph(g, reset, x, y, index);
                        x -= (letterSpacing);
                    }
                }
            }
            g.setClip(reset.x, reset.y, reset.width, reset.height);
        }
        catch(Exception ex)
        {
            System.out.println("error: " + ex);
        }
    }

    /**
     * Draws one atlas cell: the clip is narrowed to the cell on screen, and the whole atlas is
     * drawn offset so the glyph lands at (x, y).
     */
    private void drawGlyph(Graphics g, Rect clip, int x, int y, int index)
    {
        // ensure the character is actually on-screen
        if (((x+advances[index]) <= clip.x) ||
            (x >= (clip.x+clip.width)) ||
            ((y+lineHeight) <= clip.y) ||
            (y >= (clip.y+clip.height)))
        {
            // character is not on-screen
            return;
        }
        //
        // Need to update the clipping rectangle before
        // rendering the character.
        //
        // The clipping rectangle is the intersection of the
        // specified text rectangle and the current clipping
        // rectangle.
        //
        Rect clipr = new Rect(x,
                                               y,
                                               advances[index],
                                               lineHeight);
        // Example: clip.x 10 and a glyph at x 6 with advance 8 give clipr x 10, width 4.
        if (x < clip.x)
        {
            // calculate the clipping rectangle
            clipr.x = clip.x;
            clipr.width= advances[index] -
                          (clip.x - x);
        }
        if (y < clip.y)
        {
            clipr.y = clip.y;
            clipr.height = lineHeight -
                            (clip.y - y);
        }
        if ((clipr.x + clipr.width) > (clip.x+clip.width))
        {
            clipr.width -= ((clipr.x + clipr.width) -
                            (clip.x+clip.width));
        }
        if ((clipr.y + clipr.height) >
            (clip.y+clip.height))
        {
            clipr.height -=((clipr.y + clipr.height) -
                            (clip.y+clip.height));
        }
        // The clip must be set before drawImage, or neighbouring atlas glyphs would also be drawn.
        g.setClip(clipr.x, clipr.y, clipr.width, clipr.height);
        // Render the character to the screen
        g.drawImage(image, x - glyphX[index],
                                      y - glyphY[index],
                                      (g.TOP | g.LEFT));
    }

    private int indexOf(char c)
    {
        // First match wins when a character appears twice in the atlas.
        for (int i = 0; i < glyphs.length; i++)
        {
            if (glyphs[i] == c)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Measures the total pixel width of a character array string
     * by summing each character's advancement width.
     *
     * @param str the character array to measure
     * @return total width in pixels
     */
    public final int measureText(char[] str)
    {
        int index = -1;
        int width = 0;
        // Empty input gives 0. Example: advances 5 and 7 with spacing 1 give 14; an unknown
        // character adds spaceWidth.
        for (int i = str.length - 1; i >= 0; i--)
        {
            if ((index = indexOf(str[i])) == -1)
            {
                width += spaceWidth;
            }
            else
            {
                width += (advances[index]+letterSpacing);
            }
        }
        return width;
    }

    /**
     * Returns the line height of this font in pixels.
     *
     * @return line height in pixels
     */
    public final int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Returns the widest glyph advance, the width callers step by for one character.
     *
     * @return the widest advance in pixels
     */
    public final int getCharWidth()
    {
        int width = spaceWidth;
        for (int i = 0; i < glyphs.length; i++)
        {
            width = Math.max(width, advances[i]);
        }
        return width;
    }

    /**
     * Constructor without an image.
     */
    public BitmapFont()
    {
    }
}
