/*
 * Lays out and paints one bubble from cached images, sprites and fonts. Variant 0 is a scrollable
 * panel: a text bubble beside two icons, with a name frame and two side arrows below. Any other
 * variant is an arrow image chosen by direction, next to the two icons and a two-tone background.
 * The constructor loads the assets and derives padding and the overall box once. The position
 * getters recompute from x, y and those sizes on each call. drawDialog relies on fields that only
 * variant 0 sets, drawOption on fields only the other variants set, and both share drawIcons.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;

public final class ChatBubble 
{
	/**
	 * Selected fonts draw text in the highlighted style and the plain pair draws it otherwise; the
	 * number fonts also draw keys and the frame's name row.
	 */
	private BitmapFont selectedFont;
	private BitmapFont font;
	private BitmapFont selectedNumberFont;
	private BitmapFont numberFont;
	
	private String label;
	private int variant;
	private int x, y;
	/**
	 * Holds the constructor's k, not its byte direction: 0 puts the arrow on the left in the
	 * layout getters, and any other value puts it on the right.
	 */
	private int direction;
	private int width;
	private int index;

	private int frameWidth;
	private int frameHeight;
	
	private int iconWidth;
	private int iconHeight;
	
	private int padding;
	
	private int totalWidth;
	private int totalHeight;
	
	/**
	 * Subtracted from every drawDialog and drawIcons position; setScroll changes it only for
	 * variant 0, and drawOption never uses it.
	 */
	private int scroll = 0;
	/**
	 * baseY, leftX and rightX place the side arrows of variant 0 and stay 0 for other variants.
	 */
	private int baseY;
	private int leftX;
	private int rightX;
	
	private boolean showMark = true;
	private boolean highlighted = false;
	
	private Image icon;
	private Image background;
	private Image selectedBackground;
	private Image frame;
	private Image mark;
	
	private Image topBackground;
	private Image bottomBackground;
	private Image arrow;
	private Image overlay;
	
	private Image badge;
	
	private Sprite arrowSprite;
	private Sprite cursorSprite;
	private Sprite pointerSprite;
	
	/**
	 * Field initialisers run before the constructor body, so AssetCache.texts[0] must already be
	 * loaded when a bubble is built.
	 */
	private String keyA = AssetCache.strings[0].get(54);
	/**
	 * For keyA, keyB and keyC, drawDialog splits the frame row into a left-aligned key and a
	 * right-aligned number.
	 */
	private String keyB = AssetCache.strings[0].get(52);
	private String keyC = AssetCache.strings[0].get(53);
	
	/**
	 * For non-zero variants the byte direction must be 0 to 7; any other value leaves arrow null,
	 * and the width computation below then throws NullPointerException. size is only returned by
	 * getWidth2 and number only by getIndex.
	 */
	public ChatBubble(int variant, byte direction, 
		int x, int y, int k, int size, int number)
	{				
		this.variant = variant;
		this.x = x;
		this.y = y;
		this.direction = k;
		this.width = size;
		index = number;
		
		selectedFont = AssetCache.fonts[0];
		font = AssetCache.fonts[1];
		selectedNumberFont = AssetCache.fonts[2];
		numberFont = AssetCache.fonts[3];	
		
		// Sprite 5 is only measured: the slot getters return the top-left of a box of its size
		// centred on each icon.
		AssetCache.loadSprite(5);
		frameWidth = AssetCache.sprites[5].getWidth();	
		frameHeight = AssetCache.sprites[5].getHeight();

		AssetCache.loadImageById(17);
		iconWidth = AssetCache.images[17].getWidth();
		iconHeight = AssetCache.images[17].getHeight();
		AssetCache.loadImageById(17);
		icon = AssetCache.images[17];

		if (variant == 0)
		{
			int[] images = { 10, 11, 6, 7, 28 };
			AssetCache.loadImages(images);
			background = AssetCache.images[10];
			selectedBackground = AssetCache.images[11];
			frame = AssetCache.images[6];						
			mark = AssetCache.images[28];
			
			int[] sprites = { 3, 4, 6 };
			AssetCache.loadSprites(sprites);
			arrowSprite = AssetCache.sprites[3];
			cursorSprite = AssetCache.sprites[4];
			pointerSprite = AssetCache.sprites[6];			
			label = AssetCache.strings[0].get(33);
		}
		else
		{
			int[] images = { 8, 9, 27 };
			AssetCache.loadImages(images);
			topBackground = AssetCache.images[8];
			bottomBackground = AssetCache.images[9];			
			overlay = AssetCache.images[27];
			
			switch (direction)
			{
				case 0:
				{
					AssetCache.loadImageById(19);
					arrow = AssetCache.images[19];
				} break;
			
				case 1:
				{					
					AssetCache.loadImageById(20);
					arrow = AssetCache.images[20];
				} break;
				
				case 2:
				{					
					AssetCache.loadImageById(21);
					arrow = AssetCache.images[21];
				} break;
				
				case 3:
				{					
					AssetCache.loadImageById(22);
					arrow = AssetCache.images[22];
				} break;
				
				case 4:
				{					
					AssetCache.loadImageById(23);
					arrow = AssetCache.images[23];
				} break;
				
				case 5:
				{					
					AssetCache.loadImageById(24);
					arrow = AssetCache.images[24];
				} break;
				
				case 6:
				{					
					AssetCache.loadImageById(25);
					arrow = AssetCache.images[25];
				} break;
				
				case 7:
				{					
					AssetCache.loadImageById(26);
					arrow = AssetCache.images[26];
				} break;
			}
			
			label = GameConstants.playerNames[direction];
		}
						
		int[] images = { 13 };
		AssetCache.loadImages(images);
		badge = AssetCache.images[13];

		// A sixteenth of the slot frame width, floored at 1: a 40-pixel frame gives 2, and a
		// 12-pixel frame gives 0, which is raised to 1.
		padding = frameWidth >> 4;
		if (padding < 1)
		{
			padding = 1;
		}
				
		if (variant == 0)
		{
 			totalWidth = frame.getWidth();
 			totalHeight = frame.getHeight() + padding + iconHeight;
 			
 			// Taken while scroll is still 0, so baseY is the unscrolled top that centres the arrow
 			// sprite vertically on the frame; later code subtracts the live scroll once.
 			baseY = getFrameY() 
				+ (frame.getHeight() >> 1)
				- (((Layer)arrowSprite).getHeight() >> 1) 
				- scroll;
				
 			leftX = x;
 			rightX = x + frame.getWidth() - ((Layer)arrowSprite).getWidth();
 		}
 		else
 		{
 			// Arrow, two icons and two paddings sit side by side; the height stacks the top
 			// background over a padded icon row.
 			totalWidth = (padding << 1) + (iconWidth << 1) + arrow.getWidth();
 			totalHeight = topBackground.getHeight() + padding + iconHeight;
 		}
	}
	
	public final int getSlotX()
	{
		// Centres the row icon, padding, icon, padding, background inside totalWidth. Example:
		// totalWidth 100, icons 20, padding 2 and background 40 give a row of 84 starting at x+8,
		// so the first icon is centred at x+18.
		if (variant == 0)
		{
			int slots = (iconWidth << 1) + (padding << 1) + background.getWidth();			
			return x 
				+ (totalWidth >> 1)
				- (slots >> 1)
				+ (iconWidth >> 1)
				- (frameWidth >> 1);
		}
		else
		{
			// With direction 0 the arrow sits at x and the icons follow it after one padding;
			// otherwise the icons start at x and the arrow ends the bubble.
			if (direction == 0)
			{
				return x 
					+ arrow.getWidth()
					+ padding
					+ (iconWidth >> 1)
					- (frameWidth >> 1);
			}
			else
			{
				return x 
					+ (iconWidth >> 1)
					- (frameWidth >> 1);
			}
		}
	}
	
	public final int getSlotRightX()
	{
		if (variant == 0)
		{
			// Same row as getSlotX, shifted by one icon width plus padding; in that example the
			// second icon starts at x+30.
			int buttons = (iconWidth << 1) + (padding << 1) + background.getWidth();			
			return x 
				+ (totalWidth >> 1)
				- (buttons >> 1)
				+ iconWidth
				+ padding
				+ (iconWidth >> 1)
				- (frameWidth >> 1);				
		}
		else
		{
			if (direction == 0)
			{
				return x 
					+ arrow.getWidth()
					+ (padding << 1)
					+ iconWidth
					+ (iconWidth >> 1)
					- (frameWidth >> 1);
			}
			else
			{
				return x 
					+ iconWidth 
					+ padding
					+ (iconWidth >> 1)
					- (frameWidth >> 1);
			}
		}
	}
	
	public final int getIconY()
	{
		// Top of a slot-sized box centred vertically on the icon row that starts at y.
		return y
			+ (iconHeight >> 1)
			- (frameHeight >> 1);
	}
	
	/**
	 * Left edge of the direction arrow: x for direction 0, or flush with the right end otherwise.
	 */
	private int getLeftX()
	{
		if (direction == 0)
		{
			return x;
		}
		
		return x 
			+ totalWidth
			- arrow.getWidth();
	}
	
	private int getCenterY()
	{
		return y
			+ (totalHeight >> 1)
			- (arrow.getHeight() >> 1);
	}
	
	/**
	 * The background sits at the end opposite the arrow: flush right for direction 0, and at x
	 * otherwise.
	 */
	private int getRightX()
	{
		if (direction == 0)
		{
			return x 
				+ totalWidth 
				- topBackground.getWidth();
		}
		
		return x;
	}
	
	private int getBottomY()
	{
	  	return y 
	  		+ totalHeight
	  		- topBackground.getHeight();
	}
	
	/**
	 * The background is the last item of the getSlotX row; in the example it starts at x+52.
	 */
	private int getBubbleX()
	{
		int slots = (iconWidth << 1) + (padding << 1) + background.getWidth();
		return x 
			+ (totalWidth >> 1)
			+ (slots >> 1)
			- background.getWidth();
	}
	
	/**
	 * The background's bottom lines up with the bottom of the icon row.
	 */
	private int getBubbleY()
	{
	  	return y 
	  		+ iconHeight
	  		- background.getHeight();
	}
	
	/**
	 * The frame is bottom-aligned, under the padding below the icon row.
	 */
	private int getFrameY()
	{
		return y + totalHeight - frame.getHeight();
	}
	
	public final int getPointerX()
	{
		if (variant == 0)
		{
			return getBubbleX() + (((Layer)pointerSprite).getWidth() >> 1);
		}
		
		// Direction 0 gives halfway from the arrow's left edge to the background's left edge;
		// otherwise it is halfway from the background's right edge to the arrow's right edge.
		if (direction == 0)
		{
			return getLeftX() + ((getRightX() - getLeftX()) >> 1);
		}
		
		return getRightX() + topBackground.getWidth() + 
			((getLeftX() + arrow.getWidth() - 
			(getRightX() + topBackground.getWidth())) >> 1);
	}
	
	public final int getPointerY()
	{
		if (variant == 0)
		{
			// A quarter of the pointer height above the bubble top; the arrow variant puts it at
			// the arrow's bottom.
			return getBubbleY() - (((Layer)pointerSprite).getHeight() >> 2);
		}
		
		return getCenterY() + arrow.getHeight();
	}
	
	public final int getCheckX()
	{
		if (variant == 0)
		{
			// Centres the badge on the bubble background, or on the top background for other
			// variants.
			return getBubbleX() + ((background.getWidth() - badge.getWidth()) >> 1);
		}
		
		return getRightX() + ((topBackground.getWidth() - badge.getWidth()) >> 1);
	}
	
	public final int getCheckY()
	{	  	
		if (variant == 0)
		{
			return getBubbleY() + ((background.getHeight() - badge.getHeight()) >> 1);
		}
	    
		return getBottomY() + ((topBackground.getHeight() - badge.getHeight()) >> 1);
	}
	
	public final int getWidth2()
	{
		return width;
	}
	
	public final int getIndex()
	{
		return index;
	}
	
	public final void setScroll(int pos)
	{		
		if (variant == 0)
		{
			scroll = pos;
		}
	}
	
	/**
	 * k 0 gives the left arrow's x and any other k gives the right arrow's x.
	 */
	public final int getSideX(int k)
	{
		if (k == 0)
		{
			return leftX;
		}
		
		return rightX;
	}
	
	public final int getScreenY()
	{
		return baseY - scroll;
	}
	
	public final void setShowMark(boolean show)
	{
		showMark = show;
	}
	
	public final void setHighlighted(boolean value)
	{
		highlighted = value;
	}
	
	/**
	 * Needs a non-null key, because compareTo is called on it. An empty key draws the label over
	 * the answers count in the normal or selected style. Any other key draws the key over the
	 * count in the selected fonts.
	 */
	public final void drawDialog(Graphics graphics, 
		int answers, boolean check, String key, 
		String opt1, int opt2, 
		boolean selected, int opt3) 
	{		
		drawIcons(graphics);
			
		if (key.compareTo("") == 0)
		{						
			if (selected)
			{
				graphics.drawImage(selectedBackground, 
   					getBubbleX(), 
   					getBubbleY() - scroll, 
   					20);
			}
			else
			{	
				graphics.drawImage(background, 
					getBubbleX(), 
					getBubbleY() - scroll, 
					20);
			}
			
			// Keeps one third of the spare height between the lines, floored at 1. Example: height
			// 60 with line heights 20 and 16 gives gap 8 and a block of 44, so the label top is 8
			// below the bubble top and the count top is 36 below it.
			int gap = (background.getHeight() 
   				- font.getLineHeight()
   				- numberFont.getLineHeight()) / 3;
   					
  			if (gap < 1)
  			{
   				gap = 1;
  			}
   			
  			int totalHeight = font.getLineHeight()
   				+ numberFont.getLineHeight()
   				+ gap;
   			   								
			// Each line is centred on the bubble by half of its measured width in the font that
			// draws it.
			int x1 = getBubbleX() 
   				+ (background.getWidth() >> 1) 
   				- (font.measureText(label.toCharArray()) >> 1);
   					
			int y1 = getBubbleY() 
				+ (background.getHeight() >> 1) 
				- (totalHeight >> 1);
			
			if (selected)
			{
				selectedFont.drawText(graphics, 
     				label.toCharArray(), 
     				x1, y1 - scroll,
     				Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				font.drawText(graphics, 
					label.toCharArray(), 
     				x1, y1 - scroll,
     				Graphics.LEFT | Graphics.TOP);     				
			}				
			
			x1 = getBubbleX() 
				+ (background.getWidth() >> 1) 
				- (numberFont.measureText(
     				(answers + "")
     				.toCharArray()) >> 1);
     				
			y1 = getBubbleY() 
				+ (background.getHeight() >> 1) 
  				+ (totalHeight >> 1)
  				- numberFont.getLineHeight();
  				
			if (selected)
			{
				selectedNumberFont.drawText(graphics,
   					 (answers + "").toCharArray(), 
   					 x1, y1 - scroll,
   					 Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				numberFont.drawText(graphics,
     				(answers + "").toCharArray(), 
     				x1, y1 - scroll,
     				Graphics.LEFT | Graphics.TOP);
			}				
			
			// Drawn after the text so the mark overlays it; setShowMark(false) suppresses it even
			// when check is true.
			if (check 
				&& showMark)
			{
				graphics.drawImage(mark, 
					getBubbleX(), 
					getBubbleY() - scroll, 
					20);
			}
		}
		else
		{			
			// With a key the two backgrounds swap roles: highlighted shows the plain one.
			if (highlighted)
			{		
				graphics.drawImage(background, 
     				getBubbleX(), 
     				getBubbleY() - scroll, 
     				20);
			}
			else
			{	
				graphics.drawImage(selectedBackground, 
   					getBubbleX(), 
   					getBubbleY() - scroll, 
   					20);
			}
			
			int gap = (selectedBackground.getHeight() 
   				- selectedNumberFont.getLineHeight()
   				- selectedFont.getLineHeight()) / 3;
   					
  			if (gap < 1)
  			{
   				gap = 1;
  			}
   			
  			int totalHeight = selectedNumberFont.getLineHeight()
   				+ selectedFont.getLineHeight()
   				+ gap;
   			   								
			int x1 = getBubbleX() 
   				+ (selectedBackground.getWidth() >> 1) 
   				- (selectedNumberFont.measureText(key.toCharArray()) >> 1);
   					
			int y1 = getBubbleY() 
				+ (selectedBackground.getHeight() >> 1) 
				- (totalHeight >> 1);
				
   			selectedNumberFont.drawText(graphics,
   				 key.toCharArray(), 
   				 x1, 
   				 y1 - scroll,
   				 Graphics.LEFT | Graphics.TOP);			
			
			x1 = getBubbleX() 
				+ (selectedBackground.getWidth() >> 1) 
				- (selectedFont.measureText(
     				(answers + "")
     				.toCharArray()) >> 1);
     				
			y1 = getBubbleY() 
				+ (selectedBackground.getHeight() >> 1) 
  				+ (totalHeight >> 1)
  				- selectedFont.getLineHeight();
  				
   			selectedFont.drawText(graphics,
   				 (answers + "").toCharArray(), 
   				 x1, y1 - scroll,
   				 Graphics.LEFT | Graphics.TOP);
		}
			
		// The frame and its name row are drawn in both cases, after the bubble.
		graphics.drawImage(frame, x, getFrameY() - scroll, 20);
   				
		// Only on screens at least 480 wide and 640 tall is dy half the line-height difference; a
		// positive dy draws the row in font, lowered to where numberFont text would sit. A zero or
		// negative dy keeps numberFont.
		int dy = 0;
		if (GameView.screenWidth >= 480)
		{
			if (GameView.screenHeight >= 640)
			{
				dy = ((numberFont.getLineHeight() - font.getLineHeight()) >> 1);
			}
		}
		
		// The row spans the frame minus two and a half arrow widths, plus a quarter arrow when dy
		// is not positive. Example: frame 200 and arrow 20 give 150, or 155.
		int nameWidth = frame.getWidth() 
			- (((Layer)arrowSprite).getWidth() << 1)
			- (((Layer)arrowSprite).getWidth() >> 1);
				
		if (dy <= 0)
		{
			nameWidth += ((Layer)arrowSprite).getWidth() >> 2;
		}
			
		// A line height rather than a coordinate: y2 centres one numberFont line in the frame.
		int frameY = numberFont.getLineHeight();
		int x2;
     					
   		int y2 = getFrameY() 
			+ (frame.getHeight() >> 1) 
			- (frameY >> 1);
			
		// For the three cached keys the key is drawn left-aligned and a number right-aligned at
		// the row's ends: opt3 for keyC, opt2 for the other two.
		if (key.compareTo(keyA) == 0 
			|| key.compareTo(keyB) == 0
			|| key.compareTo(keyC) == 0)
		{
			x2 = x + (frame.getWidth() >> 1) 
     			- (nameWidth >> 1);
     			
   			if (dy > 0)
   			{
     			font.drawText(graphics,
    				 key.toCharArray(), 
    				 x2, 
    				 y2 - scroll + dy,
    				 Graphics.LEFT | Graphics.TOP);    				
			}
			else
			{
   				numberFont.drawText(graphics,
  				 	 key.toCharArray(), 
  				 	 x2, 
  				 	 y2 - scroll,
  				 	 Graphics.LEFT | Graphics.TOP);
			}
			
			x2 = x + (frame.getWidth() >> 1) 
		  		+ (nameWidth >> 1);
			
			if (key.compareTo(keyC) == 0) 
			{
				if (dy > 0)
   				{
   					font.drawText(graphics,
	     			 (opt3 + "").toCharArray(), 
	     			 x2, 
	     			 y2 - scroll + dy,
	     			 Graphics.RIGHT | Graphics.TOP);
     			}
				else
				{
		  			numberFont.drawText(graphics,
		     			 (opt3 + "").toCharArray(), 
		     			 x2, 
		     			 y2 - scroll,
		     			 Graphics.RIGHT | Graphics.TOP);
		   		}									
			}
			else
			{
				if (dy > 0)
     			{
   					font.drawText(graphics,
     				 	(opt2 + "").toCharArray(), 
    				 	 x2, 
    				 	 y2 - scroll + dy,
    				 	 Graphics.RIGHT | Graphics.TOP);
   				}
     			else
     			{
	   				numberFont.drawText(graphics,
	     			 	(opt2 + "").toCharArray(), 
	    				 x2, 
	    				 y2 - scroll,
	    				 Graphics.RIGHT | Graphics.TOP);
	  			}									
			}
		}
		else
		{		
     		// Any other key is centred alone, measured with the same font that draws it.
     		if (dy > 0)
     		{
     			x2 = x + (frame.getWidth() >> 1) 
     				- (font.measureText(key.toCharArray()) >> 1);
     				
     			font.drawText(graphics,
      			 	key.toCharArray(), 
     			 	x2, 
     			 	y2 - scroll + dy,
     			 	Graphics.LEFT | Graphics.TOP);
     		}
     		else
     		{
     			x2 = x + (frame.getWidth() >> 1) 
     				- (numberFont.measureText(key.toCharArray()) >> 1);
     				
	   			numberFont.drawText(graphics,
	    			 key.toCharArray(), 
	    			 x2, 
	    			 y2 - scroll,
	    			 Graphics.LEFT | Graphics.TOP);
	  		}
		}
		
		// Painted last at the scrolled baseY, with frame 2 on the left and frame 3 on the right;
		// this also overrides any frame drawCursor left set.
		arrowSprite.setFrame(2);
		arrowSprite.setPosition(leftX, baseY - scroll);
		arrowSprite.paint(graphics);
		arrowSprite.setFrame(3); 				
		arrowSprite.setPosition(rightX, baseY - scroll);
		arrowSprite.paint(graphics);
	}
	
	/**
	 * Needs a non-null key. The arrow is drawn first so the overlay (when highlite is true), the
	 * icons and the background cover it.
	 */
	public final void drawOption(Graphics graphics, 
		int answers, boolean highlite, String key, boolean selected)
	{
		graphics.drawImage(arrow, 
			getLeftX(),
			getCenterY(), 
			20);
		
		if (highlite)
		{
			graphics.drawImage(overlay, 
				getLeftX(),
				getCenterY(), 
				20);
		}
		
		drawIcons(graphics);
			
		if (key.compareTo("") == 0)
		{			
			if (selected)
			{
				graphics.drawImage(bottomBackground, 
   					getRightX(), 
   					getBottomY(), 
   					20);
			}
			else
			{	
				graphics.drawImage(topBackground, 
					getRightX(), 
					getBottomY(), 
					20);					
			}

  			// The two lines overlap by three eighths of a font line. Example: line heights 16 and
  			// 16 give 16+16-4-2=26. Below 320 pixels of height another 2 is added and the label
  			// moves up 1.
  			int totalHeight = numberFont.getLineHeight()
   				+ font.getLineHeight()
   				- (font.getLineHeight() >> 2)
    				- (font.getLineHeight() >> 3);
    				
    		if (GameView.screenHeight < 320)
    		{
    			totalHeight += font.getLineHeight() >> 3;
    		}
   			   								
			int x1 = getRightX() 
   				+ (topBackground.getWidth() >> 1) 
   				- (font.measureText(label.toCharArray()) >> 1);
   					
			int y1 = getBottomY() 
				+ (topBackground.getHeight() >> 1) 
				- (totalHeight >> 1);
				
			if (GameView.screenHeight < 320)
    		{
    			--y1;
    		}
			
			if (selected)
			{
				selectedFont.drawText(graphics, 
     				label.toCharArray(), 
     				x1,
     				y1, 
     				Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				font.drawText(graphics, 
					label.toCharArray(), 
     				x1, 
     				y1,
     				Graphics.LEFT | Graphics.TOP);     				
			}
			
			x1 = getRightX() 
				+ (topBackground.getWidth() >> 1) 
				- (numberFont.measureText((answers + "")
     				.toCharArray()) >> 1);
     				
			y1 = getBottomY() 
				+ (topBackground.getHeight() >> 1) 
  				+ (totalHeight >> 1)
  				- numberFont.getLineHeight();
  				
			// On screens at least 320 tall the count moves down 1 instead.
			if (GameView.screenHeight >= 320)
    		{
    			++y1;
    		}
				
			if (selected)
			{
				selectedNumberFont.drawText(graphics,
   					 (answers + "").toCharArray(), 
   					 x1, y1,
   					 Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				numberFont.drawText(graphics,
     				(answers + "").toCharArray(), 
     				x1, y1,
     				Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{			
			// As in drawDialog, a key swaps the backgrounds: highlighted shows topBackground.
			if (highlighted)
			{
				graphics.drawImage(topBackground, 
     				getRightX(), 
     				getBottomY(), 
     				20);
			}
			else
			{	
				graphics.drawImage(bottomBackground, 
   					getRightX(), 
   					getBottomY(), 
   					20);
			}
			
  			int totalHeight = selectedNumberFont.getLineHeight()
   				+ selectedFont.getLineHeight()
   				- (selectedFont.getLineHeight() >> 1);
   								
			int x1 = getRightX() 
   				+ (bottomBackground.getWidth() >> 1) 
   				- (selectedNumberFont.measureText(key.toCharArray()) >> 1);
   					
			int y1 = getBottomY() 
				+ (bottomBackground.getHeight() >> 1) 
				- (totalHeight >> 1)
				- (selectedFont.getLineHeight() >> 2);
				
   			selectedNumberFont.drawText(graphics,
   				 key.toCharArray(), 
   				 x1, 
   				 y1,
   				 Graphics.LEFT | Graphics.TOP);
			
			x1 = getRightX() 
				+ (bottomBackground.getWidth() >> 1) 
				- (selectedFont.measureText((answers + "")
     				.toCharArray()) >> 1);
     				
			y1 = getBottomY() 
				+ (bottomBackground.getHeight() >> 1) 
  				+ (totalHeight >> 1)
  				- selectedFont.getLineHeight();
  				
			// Screens under 320 pixels tall move the count down 1, and all others move it up 1.
			if (GameView.screenHeight < 320)
			{
				++y1;
			}
			else
			{
				if (GameView.screenHeight >= 320)
				{
					--y1;
				}
			}
  			
   			selectedFont.drawText(graphics,
   				 (answers + "").toCharArray(), 
   				 x1,
   				 y1,  
   				 Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Draws one icon twice, centred in the slot boxes from getSlotX and getSlotRightX, on a shared
	 * row.
	 */
	private void drawIcons(Graphics graphics)
	{
		int x1 = getSlotX() 
				+ (frameWidth >> 1) 
				- (icon.getWidth() >> 1);
		int x2 = getSlotRightX() 
				+ (frameWidth >> 1) 
				- (icon.getWidth() >> 1);
				
		int y1 = getIconY()
 				+ (frameHeight >> 1)
 				- (icon.getHeight() >> 1);	
 		int y2 = getIconY()
 				+ (frameHeight >> 1)
 				- (icon.getHeight() >> 1);

 		// Small or wide screens: move the icons down by one pixel
 		if (variant != 0)
 		{
 			// 480x640 gives 75 and is shifted, while 360x640 gives 56 and is not; a height of 320
 			// or less, including 0, short-circuits before the division.
 			if (GameView.screenHeight <= 320 
 				|| GameView.screenWidth * 100 / GameView.screenHeight >= 75)
 			{
 				++y1;
 				++y2;
 			}
 	 	}
		
		graphics.drawImage(icon, x1, y1 - scroll, 20);
		graphics.drawImage(icon, x2, y2 - scroll, 20);			
	}
	
	/**
	 * type true paints arrowSprite and false paints cursorSprite, at (dx, dy), using frame 0 for
	 * dir 0 and frame 1 otherwise. Only variant 0 loads these sprites, and the frame and position
	 * set here stay on the sprite after the call.
	 */
	public final void drawCursor(Graphics graphics, 
		int dir, boolean type, int dx, int dy)
	{
		if (type)
	 	{
			if (dir == 0)
	 		{
	 			arrowSprite.setFrame(0);
	 		}
	 		else
	 		{
	 			arrowSprite.setFrame(1); 			
	 		} 		 		
	 				
	 			arrowSprite.setPosition(dx, dy);
	 			arrowSprite.paint(graphics);
	 	}
	 	else
	 	{
	 		if (dir == 0)
	 		{
	 			cursorSprite.setFrame(0);
	 		}
	 		else
	 		{
	 			cursorSprite.setFrame(1); 			
	 		}

	 			cursorSprite.setPosition(dx, dy);
	 			cursorSprite.paint(graphics);
	 	}
	}
}
