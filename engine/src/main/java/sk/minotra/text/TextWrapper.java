package sk.minotra.text;

import java.util.Vector;

import sk.minotra.font.BitmapFont;
import sk.minotra.util.Tokenizer;

/**
 * Text layout engine that word-wraps strings into lines
 * that fit within a given pixel width using a BitmapFont.
 * Also owns static utility methods for int[] slot manipulation
 * (containsValue, insertValue, addUnique, clearSlots).
 */
public final class TextWrapper
{

    /*
     * Static int[] array manipulation
     */

    // marks an empty slot in int[] arrays
    private static final int EMPTY_SLOT = -9999999;

    /**
     * Fills the array with {@code EMPTY_SLOT}.
     *
     * @param array the array to clear
     */
    public static void clearSlots(int[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            array[i] = EMPTY_SLOT;
        }
    }

    /**
     * Checks if the array contains the given value.
     *
     * @param array the array to search
     * @param key   the value to find
     * @return true if the value is found, false otherwise
     */
    public static boolean containsValue(int[] array, int key)
    {
        // Stops at the first match. Searching for EMPTY_SLOT itself returns true whenever a free
        // slot is left.
        int index = -1;
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == key)
            {
                index = i;
                break;
            }
        }
        return (index != -1);
    }

    /**
     * Adds the key to the array if it is NOT already present.
     *
     * @param array the target array
     * @param key   the value to add
     */
    public static void addUnique(int[] array, int key)
    {
        if (!containsValue(array, key))
        {
            insertValue(array, key);
        }
    }

    /**
     * Inserts the key into the first empty ({@code EMPTY_SLOT}) found
     * in the array.
     *
     * @param array the target array
     * @param key   the value to insert
     */
    public static void insertValue(int[] array, int key)
    {
        // A new int[] holds zeros, not EMPTY_SLOT, so run clearSlots first. When no slot is free,
        // the key is dropped silently.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == EMPTY_SLOT)
            {
                array[i] = key;
                break;
            }
        }
    }

    /*
     * TextWrapper instance fields
     */

    private Vector lines;
    /**
     * May be null (no-arg constructor); then every measured width stays 0 and nothing ever wraps.
     */
    private BitmapFont font;
    private int scrollOffset;

    // Internal helpers

    /**
     * Wraps a single line of text into multiple lines that fit within
     * {@code width} pixels, using the configured BitmapFont for
     * measurement.
     *
     * @param target the Vector to append wrapped lines to
     * @param text the text line to wrap
     * @param width the maximum width in pixels
     */
    private void wrapLine(Vector target, String text, int width)
    {
        int length = 0;
        String currentLine = "";
        String testLine = "";
        // Words are split on single spaces, so two spaces in a row yield an empty word, and empty
        // text yields one empty line.
        Tokenizer tokens = new Tokenizer(text, " ");
        while (tokens.hasMore())
        {
            String word = tokens.nextToken();
            // testLine starts as the literal "", so the first word gets no leading space; after a
            // wrap it holds the carried word.
            testLine += (testLine == "") ? "" : " ";
            testLine += word;
            if (font != null)
            {
                length = font.measureText(testLine.toCharArray());
            }
            // Example, width 40: "ab cd" measuring 30 fits; "ab cd ef" measuring 45 emits "ab cd"
            // and starts the next line with "ef".
            if (length <= width)
            {
                // add the word to the current line
                currentLine = new String(testLine);
            }
            else
            {
                // wrap to a new line; a first word that already overflows has nothing before it
                if (currentLine.length() > 0)
                {
                    target.addElement(new String(currentLine));
                }
                // The carried word is never split, so a word wider than width stays on its own
                // overlong line.
                currentLine = word;
                testLine = currentLine;
            }
        }
        // flush the last line
        target.addElement(new String(currentLine));
    }

    // Public API

    /**
     * Constructor without a font.
     */
    public TextWrapper()
    {
    }

    /**
     * Constructor with font reference.
     *
     * @param f the bitmap font to use for text measurement
     */
    public TextWrapper(BitmapFont f)
    {
        lines = null;
        font = null;
        scrollOffset = 0;
        font = f;
    }

    /**
     * Sets text and wraps it within the given width.
     *
     * @param text the input text
     * @param width maximum line width in pixels
     */
    public final void setText(String text, int width)
    {
        Vector unwrappedLines = new Vector();
        // Every "\n" starts a new paragraph, so "a\n\nb" keeps an empty line between a and b.
        Tokenizer lineTokens = new Tokenizer(text, "\n");
        while (lineTokens.hasMore())
        {
            unwrappedLines.addElement(lineTokens.nextToken());
        }
        // Replaces any earlier text. For non-null text each paragraph adds at least one line; null
        // text leaves lines empty.
        lines = new Vector();
        for (int i = 0, size = unwrappedLines.size(); i < size; i++)
        {
            wrapLine(lines, ((String) unwrappedLines.elementAt(i)), width);
        }
    }

    /**
     * Returns the total text height in pixels.
     *
     * @return line height times number of wrapped lines
     */
    public final int getTextHeight()
    {
        int height = 0;
        if(font != null)
        {
            height = font.getLineHeight();
        }
        // lines is null until setText has run. Example: 5 lines at lineHeight 12 give 60; without
        // a font the height is 0.
        return lines.size() * height;
    }

    /**
     * Returns the first wrapped line.
     *
     * @return first line as a string
     */
    public final String getFirstLine()
    {
        return lines.firstElement().toString();
    }

    /**
     * Returns a specific wrapped line.
     *
     * @param index zero-based line index
     * @return the requested line as a string
     */
    public final String getLine(int index)
    {
        return lines.elementAt(index).toString();
    }

    /**
     * Sets the scroll offset.
     *
     * @param offset the offset
     */
    public final void setScrollOffset(int offset)
    {
        scrollOffset = offset;
    }

    /**
     * Returns the current scroll offset.
     *
     * @return scroll offset
     */
    public final int getScrollOffset()
    {
        return scrollOffset;
    }
}
