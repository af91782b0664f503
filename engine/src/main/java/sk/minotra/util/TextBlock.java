package sk.minotra.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import sk.minotra.font.BitmapFont;

/**
 * Wraps text into lines for a font, and also hosts static helpers for fixed-size int slot arrays.
 */
public final class TextBlock {
    private Vector lines;
    private BitmapFont font;
    private int scrollIndex;

    public TextBlock() {
    }

    // -9999999 marks an empty slot.
    public static void clearSlots(int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -9999999;
        }
    }

    /**
     * Linear scan. Asking for the empty marker reports true whenever any slot is free.
     */
    public static boolean containsSlot(int[] slots, int value) {
        int[] slots1 = slots;
        int i1 = 0;
        int found;
        while (true) {
            if (i1 >= slots1.length) {
                found = -1;
                break;
            }
            if (slots1[i1] == value) {
                found = i1;
                break;
            }
            i1++;
        }
        if (found != -1) {
            return true;
        }
        return false;
    }

    public static void addUnique(int[] slots, int value) {
        if (!containsSlot(slots, value)) {
            addSlot(slots, value);
        }
    }

    /**
     * Fills the first empty slot. When none is free, the value is silently dropped.
     */
    public static void addSlot(int[] slots, int value) {
        for (int i1 = 0; i1 < slots.length; i1++) {
            if (slots[i1] == -9999999) {
                slots[i1] = value;
                return;
            }
        }
    }

    public TextBlock(BitmapFont font) {
        lines = null;
        this.font = null;
        scrollIndex = 0;
        this.font = font;
    }

    /**
     * Greedy word wrap: words are joined while the joined width still fits maxWidth. A word wider
     * than maxWidth is never split and sits alone on its line. With no font every width reads 0,
     * so a whole paragraph becomes one line.
     */
    private void wrapLine(Vector vector, String s, int maxWidth) {
        String fitted = "";
        String candidate = "";
        int candidateWidth = 0;
        Tokenizer tokens = new Tokenizer(s, " ");
        while (tokens.hasMore()) {
            String word = tokens.nextToken();
            candidate = new StringBuffer().append(candidate).append(candidate == "" ? "" : " ").append(word).toString();
            if (font != null) {
                candidateWidth = font.measureText(candidate.toCharArray());
            }
            if (candidateWidth <= maxWidth) {
                fitted = new String(candidate);
                continue;
            }
            if (fitted.length() > 0) {
                vector.addElement(new String(fitted));
            }
            candidate = word;
            fitted = word;
        }
        vector.addElement(new String(fitted));
    }

    /**
     * Splits on newlines first, then wraps each piece. Replaces any previous lines.
     */
    public final void setText(String s, int maxWidth) {
        Vector vector = new Vector();
        Tokenizer tokens = new Tokenizer(s, "\n");
        while (tokens.hasMore()) {
            vector.addElement(tokens.nextToken());
        }
        lines = new Vector();
        int size = vector.size();
        for (int p = 0; p < size; p++) {
            wrapLine(lines, (String)vector.elementAt(p), maxWidth);
        }
    }

    /**
     * Requires setText first, because lines stays null until then. With no font the height is 0.
     */
    public final int getTotalHeight() {
        int lineHeight = 0;
        if (font != null) {
            lineHeight = font.getLineHeight();
        }
        return lines.size() * lineHeight;
    }

    public final int getLineCount() {
        return lines.size();
    }

    public final int getLineHeight() {
        int h = 0;
        if (font != null) {
            h = font.getLineHeight();
        }
        return h;
    }

    public final String getLine(int index) {
        return lines.elementAt(index).toString();
    }

    /**
     * Replaces line index. Requires setText first.
     */
    public final void setLine(int index, String s) {
        lines.setElementAt(s, index);
    }

    /**
     * Inserts s as line index; the lines from index on move down by one. Requires setText first.
     */
    public final void insertLine(int index, String s) {
        lines.insertElementAt(s, index);
    }

    public final void setScrollIndex(int index) {
        scrollIndex = index < 0 ? 0 : index;
    }

    public final int getScrollIndex() {
        return scrollIndex;
    }

    private int scrollStep;

    /**
     * Pixels added to the line height between drawn lines; a negative step draws them closer.
     */
    public final void setScrollStep(int step) {
        scrollStep = step;
    }

    /**
     * Draws the lines inside area, clipped to it and moved up by the scroll index, which counts
     * pixels. anchor goes to the font: with HCENTER the lines are centred on the area, otherwise
     * they start at its left edge. Requires setText first; the clip is restored afterwards.
     */
    public final void draw(Graphics g, Rect area, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(area.x, area.y, area.width, area.height);
        int x = (anchor & Graphics.HCENTER) != 0 ? area.centerX() : area.x;
        int step = getLineHeight() + scrollStep;
        int y = area.y - scrollIndex;
        for (int i = 0; font != null && i < lines.size(); i++, y += step) {
            if (y + step > area.y && y < area.bottom()) {
                font.drawText(g, getLine(i).toCharArray(), x, y, anchor);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Wraps s as setText does, but leaves this block's own lines as they are.
     */
    public final String[] wrap(String s, int maxWidth) {
        Vector wrapped = wrapText(font, s, maxWidth);
        String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        return result;
    }

    /**
     * The lines setText would make of s for this font, as Strings.
     */
    public static Vector wrapText(BitmapFont font, String s, int maxWidth) {
        TextBlock block = new TextBlock(font);
        block.setText(s, maxWidth);
        return block.lines;
    }
}
