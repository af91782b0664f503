/*
 * Breaks a string into display lines that fit a pixel width measured with a bitmap font, and
 * reports the line count and block height for drawing. wrapText splits the input at newlines and
 * hands each piece to a greedy word wrapper, which appends to one shared list that replaces any
 * earlier result. Static helpers separately manage int arrays whose free slots hold a sentinel
 * value.
 */
package sk.minotra.engine;

import java.util.Vector;

import sk.minotra.font.BitmapFont;
import sk.minotra.util.Tokenizer;

public final class TextWrapper {
    private Vector lines;
    private BitmapFont font;
    private int offset;
    
    public TextWrapper() {
        
        this.lines = null;
        
        this.font = null;
        
        this.offset = 0;
        
    }
    
    /**
     * Marks every slot free by writing the sentinel -9999999 that addToFreeSlot searches for.
     */
    public static void clearSlots(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = -9999999;
        }
    }
    
    /**
     * Adds n only when no slot already equals it, so repeated calls with one value store it once.
     */
    public static void addIfAbsent(final int[] array, final int n) {
        int n2 = -1;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                n2 = i;
                break;
            }
        }
        if (!(n2 != -1)) {
            addToFreeSlot(array, n);
        }
    }
    
    /**
     * Writes n into the first sentinel slot; when no slot is free the array is left unchanged.
     */
    public static void addToFreeSlot(final int[] array, final int n) {
        int n2;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == -9999999) {
                n2 = i;
            }
            else {
                continue;
            }
            array[n2] = n;
            return;
        }
    }
    
    public TextWrapper(final BitmapFont font) {
        this.lines = null;
        
        this.font = null;
        
        this.offset = 0;
        
        this.font = font;
    }
    
    // greedy word wrap: a word that pushes the line over the width limit starts a new line
    private void wrapLine(final Vector vector, final String s, final int n) {
        String line = "";
        String candidate = "";
        // Stays 0 without a font, so every candidate fits and each input piece becomes one line.
        int width = 0;
        final Tokenizer tokenizer = new Tokenizer(s, " ");
        while (tokenizer.hasMore()) {
            final String word = tokenizer.nextToken();
            // The space is skipped only while candidate still holds the starting empty literal.
            candidate = new StringBuffer().append(candidate).append((candidate == "") ? "" : " ").append(word).toString();
            if (this.font != null) {
                width = this.font.measureText(candidate.toCharArray());
            }
            if (width <= n) {
                line = new String(candidate);
            }
            else {
                if (line.length() > 0) {
                    vector.addElement(new String(line));
                }
                // The overflowing word starts the next line without being measured, so a word
                // wider than n still gets its own line. Example with n = 50: if "aa bb" measures
                // 40 and "aa bb cc" measures 60, "aa bb" is stored and "cc" begins the next line.
                candidate = word;
                line = word;
            }
        }
        vector.addElement(new String(line));
    }
    
    public final void wrapText(final String s, final int n) {
        final Vector<String> vector = new Vector<String>();
        final Tokenizer tokenizer = new Tokenizer(s, "\n");
        while (tokenizer.hasMore()) {
            vector.addElement(tokenizer.nextToken());
        }
        this.lines = new Vector();
        for (int size = vector.size(), i = 0; i < size; ++i) {
            this.wrapLine(this.lines, vector.elementAt(i), n);
        }
    }
    
    /**
     * lines stays null until wrapText runs, so this and the other line accessors need it called
     * first.
     */
    public final int getTotalHeight() {
        int lineHeight = 0;
        if (this.font != null) {
            lineHeight = this.font.getLineHeight();
        }
        return this.lines.size() * lineHeight;
    }
    
    public final int getLineCount() {
        return this.lines.size();
    }
    
    public final int getLineHeight() {
        int lineHeight = 0;
        if (this.font != null) {
            lineHeight = this.font.getLineHeight();
        }
        return lineHeight;
    }
    
    public final String getLine(final int n) {
        return this.lines.elementAt(n).toString();
    }
    
    public final void setOffset(final int offset) {
        this.offset = offset;
    }
    
    public final int getOffset() {
        return this.offset;
    }
}
