/*
 * Breaks text into lines that fit a pixel width with a bitmap font, and draws them centered in a
 * clip rectangle, shifted by a scroll offset. setText splits the text on newlines and wraps each
 * paragraph word by word into the lines vector, which paint, getHeight and getLine read, so
 * setText must run first. The static slot helpers treat -9999999 as an empty int slot and serve
 * KeyState's key arrays.
 */
package sk.minotra.text;

import java.util.Vector;

import sk.minotra.font.BitmapFont;

import javax.microedition.lcdui.Graphics;

import sk.minotra.util.Tokenizer;

public final class WrappedText{
	private Vector lines = null;
	private BitmapFont font = null;
	private int scrollOffset = 0;
	
	/**
	 * Grows a candidate line word by word and measures it. When the candidate exceeds maxWidth and
	 * a line is already held, the held line is emitted and the word starts the next. For example,
	 * if "one two" measures 90 and "one two three" 130 with maxWidth 100, "one two" is emitted and
	 * "three" begins the next line. Without a font, each paragraph stays one line.
	 */
	private void wrapWords(Vector target, String text, int maxWidth) {
		String line = "";
		String wordsSoFar = "";
		Tokenizer words = new Tokenizer(text, " ");
		
		while(words.hasMore()){
			int size = 0;
			String word = words.nextToken();
			
			wordsSoFar += (wordsSoFar == "" ? "" : " ") + word;
	
			if(font != null) {
				size = font.measureText(wordsSoFar.toCharArray());
			}
			
			if(size > maxWidth && line.length() > 0) {
				target.addElement(new String(line));
				wordsSoFar = word;
				line = word;
			}
			else {
				line = new String(wordsSoFar);
			}
		}
	
	// The last held line is always appended, so each paragraph yields at least one line.
	target.addElement(new String(line));
	}
	
	public WrappedText() {}
	
	public WrappedText(BitmapFont font) {
		this.font = font;
	}
	
	public final void setText(String text, int maxWidth) {
		Vector ret;
		Vector paragraphs = new Vector();
		Tokenizer bt = new Tokenizer(text, "\n");
		
		while(bt.hasMore()){
			paragraphs.addElement(bt.nextToken());
		}
		
		lines = ret = new Vector();
		
		int count = paragraphs.size();
	
		for(int i=0; i < count; i++) {
			wrapWords(ret, (String)paragraphs.elementAt(i), maxWidth);
		}
	}
	
	public final void paint(Graphics g, Rect destClip, int fg ){
		int lheight = 0;
		Rect origClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.clipRect(destClip.x, destClip.y, destClip.width, destClip.height);
		
		if(font != null) {
			lheight = font.getLineHeight();
		}
	
		int lineCount = lines.size();
		int y = destClip.y;
		
		int x = destClip.getCenterX();
		
		for(int i = 0; i < lineCount; i++) {
			if(font != null) {
				// Anchor 17 is HCENTER | TOP, so each line centers on destClip's middle x, one
				// line height below the last, raised by scrollOffset.
				font.drawText(g, ((String) lines.elementAt(i)).toCharArray(), x, y+(i*lheight) - scrollOffset, 17);
			}
		}
	
	g.setClip(origClip.x, origClip.y, origClip.width, origClip.height);
	}
	
	public final int getHeight() {
		int lheight = 0;
		
		if(font != null) {
			lheight = font.getLineHeight();
		}
		// Returns 0 without a font, since the line height stays 0.
		return lines.size() * lheight;
	}
	
	public final String getLine(int n) { return lines.elementAt(n).toString(); }
	
	public final void setScrollOffset(int offset) { scrollOffset = offset; }
	
	public final int getScrollOffset() { return scrollOffset; }
	
	public static void clearSlots(int[] s)
	{
		for (int i=0; i<s.length; i++)
			s[i] = -9999999;
	}
	
	public static void addIfAbsent(int[] slots, int n)
	{
		int slot = -1;
		
		for (int i=0; i<slots.length; i++)
		{
			if (slots[i] == n)
			{
				slot = i;
				break;
			}
		}
		
		if (slot == -1) putInFreeSlot(slots, n);
	}
	
	/**
	 * If no slot holds the empty marker, n is not stored.
	 */
	public static void putInFreeSlot(int[] slots, int n)
	{
		for (int i=0; i<slots.length; i++)
		{
			if (slots[i] == -9999999)
			{
				slots[i] = n;
				return;
			}
		}
	}
	
} // end of class WrappedText
