/*
 * Lays out and draws a scrollable panel of purchase options in three sections. The first is a
 * two-column list of ten multiplier rows, the second a three-row summary list, and the third a 3x3
 * grid of numbered cells with chips. layout measures sprite sizes once to derive gaps, section
 * heights, column widths and arrow bounds. On every call it also resets the scroll to the top and
 * recomputes maxOffset from the visible height. paint draws the frame, clips to the inner band,
 * shifts all content up by offset and hands the second and third sections to paintSummary and
 * paintGrid, while toggle opens or closes the panel and contains hit-tests a point.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

import sk.minotra.geometry.Rect;
import sk.minotra.render.FrameRenderer;
import sk.minotra.game.GameCanvas;

/**
 * offset and maxOffset are public, so scrolling code outside the class moves offset; paint reads
 * both to shift the content and to decide which arrows appear.
 */
public final class PurchaseMenu
{

    // Left offset of the panel
    private int left = 0;

    // Top offset of the panel
    private int top = 0;

    // Width of the panel
    private int width = 0;

    // Height of the panel
    private int height = 0;

    // Current vertical offset
    public int offset = 0;

    // Maximum scroll offset
    public int maxOffset = 0;

    // Full height of all the grids and rows
    private int fullHeight = 0;
    
    // Height of the first section
    private int grid1Height = 0;
    
    // Height of next grid
    private int grid2Height = 0;
    
		// Height of the last grid
		private int grid3Height = 0;
		
		// Gap after a section header and gap between rows
    private int grid_gap = 0, even_gap = 0;
		
		// Height of single purchase row
		private int row_height = 0;
		
		// Width of a row in the two-column section
		private int row_offset = 0;

    // Set when the menu has just been opened
    public boolean justOpened = false;

    // Set for German, French, Italian and Brazilian titles
    private boolean isLongTitleLanguage = false;
    
    // Row width
    private int width2 = 0;

    /**
     * Measures everything once, while width or height is still zero, then on every call resets
     * autoSelect, offset and maxOffset. Each section height is its header plus its rows plus the
     * gaps between rows, matching the steps paint takes: five rows with four single gaps, three
     * rows with two single gaps, and three cells with two double gaps.
     */
    public final void layout()
    {
    	// If GameCanvas.panelWidth or panelHeight is zero, this block runs again on the next call.
    	if (this.width == 0 || this.height == 0)
	    {
	        this.left = (Display.screenWidth >> 1) - (GameCanvas.panelWidth >> 1);
	        // The panel is centred vertically and then raised by half the scroll arrow's height.
	        this.top = (Display.screenHeight >> 1) - (GameCanvas.scrollArrow.getHeight() >> 1) - (GameCanvas.panelHeight >> 1);

	        this.width = GameCanvas.panelWidth;
	        this.height = GameCanvas.panelHeight;
	        
	        this.even_gap = GameCanvas.rowSprite.getHeight() >> 2;
	        // A quarter of the row height, never below one pixel: a 20-pixel row sprite gives
	        // even_gap 5 and grid_gap 10, and a 3-pixel sprite would give 0 without the floor.
	        this.even_gap = this.even_gap < 1 ? 1:this.even_gap; 
	        
	        this.grid_gap = this.even_gap << 1;
	        
		    this.row_height = GameCanvas.rowSprite.getHeight();
		    
		    // Height of the first section
		    this.grid1Height = GameCanvas.headerSprite.getHeight();
	
		    this.grid1Height += this.row_height * 5;
		    this.grid1Height += this.grid_gap;
		    this.grid1Height += even_gap << 2;
		    
		    // Height of next grid
		    this.grid2Height = GameCanvas.headerSprite.getHeight();
		    
		    this.grid2Height += this.row_height * 3;
		    this.grid2Height += this.grid_gap;
		    this.grid2Height += even_gap << 1;
			
			// Height of the last grid
			this.grid3Height = GameCanvas.headerSprite.getHeight();
			
			this.grid3Height += GameCanvas.cellSprite.getHeight() * 3;
			this.grid3Height += this.grid_gap;
			this.grid3Height += this.even_gap << 2;
			
			// The two extra row heights are the spaces paint leaves before the second and third
			// sections, where it adds row_height to each section start.
			this.fullHeight = this.grid1Height + this.grid2Height + this.grid3Height + (this.row_height << 1);
			
		    // Only screens smaller than both 360x640 and 320x480 get extra height. Below 240x320
		    // they get one gap if under 260 high, else two; otherwise they get one gap when the
		    // height is below 432, since that branch already guarantees a height of at least 320.
		    if(!(Display.screenWidth >= 360 && Display.screenHeight >= 640) && !(Display.screenWidth >= 320 && Display.screenHeight >= 480))
			{
		    	if(Display.screenWidth < 240 || Display.screenHeight < 320)
		    	{
		    		if(Display.screenHeight < 260) this.fullHeight += this.even_gap;
		    		else this.fullHeight += this.even_gap << 1;
		    	}
		    	else
		    		if(Display.screenHeight < 432 && (Display.screenHeight >= 416
								|| Display.screenHeight >= 400 || Display.screenHeight >= 320)){
		    			this.fullHeight += this.even_gap;
						}
			}
		    
		    final int tangel_w = GameCanvas.scrollArrow.getWidth();
		    final int tangel_h = GameCanvas.scrollArrow.getHeight();
            
            // Each arrow is centred horizontally and sits centred on an edge: the up arrow on the
            // panel top, the down arrow on the panel bottom.
            final int tangel_up_y = this.top - (tangel_h >> 1);
            final int tangel_dn_y = this.top + this.height - (tangel_h >> 1);
            
            this.upArrowBounds = new Rect(
            		(Display.screenWidth >> 1) - (tangel_w >> 1), tangel_up_y, tangel_w, tangel_h);
            
            this.downArrowBounds = new Rect(
            		(Display.screenWidth >> 1) - (tangel_w >> 1), tangel_dn_y, tangel_w, tangel_h);
			
			// LocaleInfo.languageCode must be set before the first layout call; the flag is fixed
			// from then on and picks the title font in all three sections.
			this.isLongTitleLanguage = LocaleInfo.languageCode.compareTo("de") == 0 ||
										LocaleInfo.languageCode.compareTo("fr") == 0 ||
										LocaleInfo.languageCode.compareTo("it") == 0 ||
										LocaleInfo.languageCode.compareTo("br") == 0;
			
			
			// Two-column row width is half the panel less a 32nd and a 128th, so for width 256 it
			// is 128 - 8 - 2 = 118.
			this.row_offset = (this.width >> 1) - (this.width >> 5) - (this.width >> 7);
			// Header and summary row width starts at half the panel and grows by fractions per
			// language and screen class.
			this.width2 = this.width >> 1; // Width of possibility(s)
			
			if(LocaleInfo.languageCode.compareTo("es") == 0 ||
					LocaleInfo.languageCode.compareTo("br") == 0  ||
					LocaleInfo.languageCode.compareTo("it") == 0)
				this.width2 += this.width2 >> 3;
			
			// Further widening applies only below 360x640. Brazilian at 320x480 with width 256
			// goes from 128 to 144 by the first rule, then to 162 here; on screens below 320x480
			// the four listed languages get one more eighth instead.
			if(!(Display.screenWidth >= 360 && Display.screenHeight >= 640))
			{
				if(Display.screenWidth >= 320 && Display.screenHeight >= 480)
				{
					if(	LocaleInfo.languageCode.compareTo("de") == 0
						|| LocaleInfo.languageCode.compareTo("br") == 0)
						this.width2 += this.width2 >> 3;
					else
					if(LocaleInfo.languageCode.compareTo("fr")==0 || LocaleInfo.languageCode.compareTo("it")==0)
						this.width2 += this.width2 >> 4;
				}
				else
					if(	LocaleInfo.languageCode.compareTo("de") == 0
						|| LocaleInfo.languageCode.compareTo("br") == 0
						|| LocaleInfo.languageCode.compareTo("it") == 0
						|| LocaleInfo.languageCode.compareTo("fr") == 0)
					this.width2 += this.width2 >> 3;
			}
	    		
		}

        GameCanvas.autoSelect = 0;
        final int padding = GameCanvas.inset(this.width);
        int pad_h = 0;
        // pad_h must match the value paint computes, or the scroll range and the drawn clip band
        // would disagree.
        if(!(Display.screenWidth >= 360 && Display.screenHeight >= 640))
        	pad_h = 2;
        final int availableSpace = this.height - ((padding + pad_h) << 1);
        // Content height minus the inner band. When everything fits, this is zero or negative,
        // offset 0 is not below it, and paint then shows neither arrow.
        maxOffset = this.fullHeight - availableSpace;
        offset = 0;
    }

    /**
     * Set by the first layout pass; paint adds GameCanvas.offsetX to their x, so layout must run
     * before paint.
     */
    public Rect upArrowBounds, downArrowBounds;
    
    /**
     * Draws everything relative to clipTop - offset, so scrolling moves every section together.
     * The later section tops are recomputed from the stored grid heights rather than from the
     * loop's running y.
     */
    public final void paint(Graphics gr)
    {
        final int centerX = GameCanvas.offsetX + this.left + (this.width >> 1);

        // The halves of width and height cancel, so this is the panel's rectangle shifted by
        // GameCanvas.offsetX.
        final Rect bounds = new Rect(GameCanvas.offsetX + left + (width >> 1) - (width >> 1),
        				top + (height >> 1) - (height >> 1),
        				width, height);
        
        FrameRenderer.drawFrame(gr, GameCanvas.background, bounds);
        
        final int padding = GameCanvas.inset(width);
            
        int pad_h = 0;
        if(!(Display.screenWidth >= 360 && Display.screenHeight >= 640))
        	pad_h = 2;
        
        final int clipTop = top + padding + pad_h;
        final int clipBottom = top + height - padding - pad_h;
        
        // The caller's clip is saved and restored after the sections, so the arrows, which reach
        // outside the clip band, are drawn under the caller's clip.
        final Rect saveClip = new Rect(gr.getClipX(), gr.getClipY(), gr.getClipWidth(), gr.getClipHeight());
        
        // Clips to a full-width band between the inner padding lines; content scrolled above or
        // below it is cut.
        gr.setClip(0, clipTop, Display.screenWidth, clipBottom - clipTop);

        int rowY = clipTop - offset;

        // Each block is skipped when it lies wholly outside the band, but y still advances, so
        // later positions stay right.
        if (rowY + GameCanvas.barSprites[0].getHeight() >= clipTop && rowY <= clipBottom)
        {
            GameCanvas.drawRow(gr, centerX - (width2>>1), rowY, width2, false);
            // Long-title languages use the large font here and the others the small one; both are
            // centred on the bar's midline.
            if(this.isLongTitleLanguage)
            	GameCanvas.largeFont.drawText(gr, GameCanvas.totalTitle.toCharArray(),
                    centerX, rowY + (GameCanvas.barSprites[0].getHeight() >> 1) - (GameCanvas.largeFont.textHeight() >> 1),
                    Graphics.TOP | Graphics.HCENTER);
            else
            	GameCanvas.smallFont.drawText(gr, GameCanvas.totalTitle.toCharArray(),
                    centerX, rowY + (GameCanvas.barSprites[0].getHeight() >> 1) - (GameCanvas.smallFont.textHeight() >> 1),
                    Graphics.TOP | Graphics.HCENTER);
        }

        // The left column starts at centerX - size/2 and the right column ends at centerX +
        // size/2, each row_offset wide.
        final int size = this.width - (padding + pad_h);
        final int[] columns = {
	            centerX - (size >> 1), 
	            centerX + (size >> 1) - this.row_offset};
        
        // Screens from 240x320 up to, but not reaching, 320x480 move the right column one pixel
        // right.
        if(Display.screenWidth < 320 || Display.screenHeight < 480 )
        	if(Display.screenWidth >= 240 && Display.screenHeight >= 320)
        		columns[1]++;

        // The two tables pair by index, and index runs row by row with the left column first: row
        // 0 holds entries 0 and 1, through entries 8 and 9 on row 4.
        final int[] possibilityImgs = { 1, 10, 5, 7, 4, 9, 3, 8, 3, 6 };
        final int[] possibilityValues = { 1000, 25, 100, 20, 75, 15, 50, 10, 15, 5 };

        int index = 0;
        rowY += GameCanvas.headerSprite.getHeight() + this.grid_gap;
        
  	    final String x3 = "3X", x_coins = " " + GameCanvas.currencyText, eq = "=", X = "X";

        for (int row = 0; row < 5; ++row)
        {
        	final int y_ofc = (GameCanvas.rowSprite.getHeight() >> 1);
  	    	final int rowCenterH = rowY + y_ofc;
        	
            for (int col = 0; col < 2; ++col)
            {
                if (rowY + GameCanvas.rowSprite.getHeight() >= clipTop && rowY <= clipBottom)
                {
                	GameCanvas.drawRow(gr, columns[col], rowY, this.row_offset);

                    // Draw left side
                    String x = x3;
                    // Measures the same characters the pieces below draw, adds the coin width and
                    // centres the result in the row; entry 8 also counts its currency label.
                    int contentWidth = GameCanvas.largeFont.textWidth((x + eq + X + possibilityValues[index]).toCharArray())
                            + GameCanvas.coinSprite.getWidth();
                    if(index == 8)
                    	contentWidth += GameCanvas.largeFont.textWidth(x_coins.toCharArray());
                    int contentX = columns[col] + (this.row_offset >> 1) - (contentWidth >> 1);
                    
                    GameCanvas.largeFont.drawText(gr, x.toCharArray(),
                        contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                    contentX += GameCanvas.largeFont.textWidth(x.toCharArray());

                    // The ninth entry carries an extra label after the multiplier
                    if(index == 8)
                    {
                    	x = (x_coins);
                        GameCanvas.largeFont.drawText(gr, x.toCharArray(),
                              contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                        contentX += GameCanvas.largeFont.textWidth(x.toCharArray());
                    }
                    
                    GameCanvas.coinSprite.setFrame(possibilityImgs[index]);
                    GameCanvas.coinSprite.setPosition(
                        		contentX, rowCenterH - (GameCanvas.coinSprite.getHeight() >> 1));
                    GameCanvas.coinSprite.paint(gr);
                    
                    contentX += GameCanvas.coinSprite.getWidth();

                    // Draw right side
                    x = eq + possibilityValues[index] + X;
                    GameCanvas.largeFont.drawText(gr, x.toCharArray(), contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
                }
                // index advances even for hidden cells, so each cell keeps its own table entries.
                ++index;
            }
            rowY += GameCanvas.rowSprite.getHeight() + even_gap;
        }

        // Section starts come from the stored heights plus one row_height of spacing, matching the
        // fullHeight sum in layout.
        rowY = clipTop - offset + this.grid1Height + this.row_height;
        this.paintSummary(gr, centerX, rowY, clipTop, clipBottom);
        rowY += this.grid2Height + this.row_height;
        this.paintGrid(gr, centerX, rowY, clipTop, clipBottom);
        
        gr.setClip(saveClip.x, saveClip.y, saveClip.width, saveClip.height);

        // The up arrow (frame 15) appears once offset is above zero; the down arrow (frame 14)
        // appears while offset is below maxOffset.
        if (offset > 0)
        {
            GameCanvas.scrollArrow.setFrame(15);
            GameCanvas.scrollArrow.setPosition(
	            GameCanvas.offsetX + this.upArrowBounds.x, this.upArrowBounds.y);
			GameCanvas.scrollArrow.paint(gr);
        }

        if (offset < maxOffset)
        {
            GameCanvas.scrollArrow.setFrame(14);
            GameCanvas.scrollArrow.setPosition(
            		GameCanvas.offsetX + this.downArrowBounds.x, this.downArrowBounds.y);
			GameCanvas.scrollArrow.paint(gr);
        }
    }

    /**
     * Draws the summary title bar at y and three centred rows of width width2 under it, starting
     * header height plus grid_gap below y. Each row shows a multiplier, a coin frame and an equals
     * label.
     */
    private void paintSummary(Graphics g, final int centerX, int y, final int clipTop, final int clipBottom)
    {
        if (y + GameCanvas.barSprites[0].getHeight() >= clipTop && y <= clipBottom)
        {
        	GameCanvas.drawRow(g, centerX - (this.width2>>1), y, width2, false);
			if(this.isLongTitleLanguage)
	        	GameCanvas.largeFont.drawText(g, GameCanvas.summaryTitle.toCharArray(),
	                centerX, y + (GameCanvas.barSprites[0].getHeight() >> 1) - (GameCanvas.largeFont.textHeight() >> 1),
	                Graphics.TOP | Graphics.HCENTER);
			else
				GameCanvas.smallFont.drawText(g, GameCanvas.summaryTitle.toCharArray(),
	                centerX, y + (GameCanvas.barSprites[0].getHeight() >> 1) - (GameCanvas.smallFont.textHeight() >> 1),
	                Graphics.TOP | Graphics.HCENTER);
		}

        final String x5 = "5 " + GameCanvas.unitSuffix;
		final String x3 = "3 " + GameCanvas.unitSuffix;

        // Icons and names pair by row: row 0 shows 2X, frame 2 and the summary title; row 1 shows
        // 3X, frame 0 and '5 ' plus the unit suffix; row 2 shows 2X, frame 0 and '3 ' plus the
        // suffix.
        final int[] possibilityIcons = { 2, 0, 0 };
        final String[] possibilityNames = {
                    GameCanvas.summaryTitle, x5,x3};
        int index = 0;
        final int padding = this.width2;
        final int size = this.width2;
        final int ox = GameCanvas.headerSprite.getHeight() + this.grid_gap;
        final int h = this.even_gap;
        final int xLeft = centerX - (padding>>1);
        final String x_2 = "2X", x_3 = "3X", eq = "=";

        for (int row = 0; row < 3; ++row, ++index)
        {
        	final int y_ofc = (GameCanvas.rowSprite.getHeight() >> 1);
  	    	final int rowCenterH = y + ox + y_ofc;
        	
            if (y + ox + GameCanvas.rowSprite.getHeight() >= clipTop && y + ox <= clipBottom)
            {
            	GameCanvas.drawRow(g, xLeft, y + ox, size);

            	// + binds before >>, so this halves text width plus coin width; the width is
            	// always measured with 3X, whatever multiplier the row draws.
            	int contentX = xLeft + (size >> 1) -
            			(GameCanvas.largeFont.textWidth((x_3 + eq + possibilityNames[index]).toCharArray())
            					+ GameCanvas.coinSprite.getWidth() >> 1);

            	String x;
    	                
                if(index == 0)
                {
                	x = x_2;
                    GameCanvas.largeFont.drawText(g, x.toCharArray(),
                      contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                    contentX += GameCanvas.largeFont.textWidth(x.toCharArray());
                }
                else if(index == 1)
                {
                	x = x_3;
                    GameCanvas.largeFont.drawText(g, x.toCharArray(),
                      contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                    contentX += GameCanvas.largeFont.textWidth(x.toCharArray());
                }
                else
                {
                	x = x_2;
                    GameCanvas.largeFont.drawText(g, x.toCharArray(), contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1),
                          Graphics.TOP | Graphics.LEFT);

                    contentX += GameCanvas.largeFont.textWidth(x.toCharArray());
                }
                
                GameCanvas.coinSprite.setFrame(possibilityIcons[index]);
                GameCanvas.coinSprite.setPosition(
                		contentX, rowCenterH - (GameCanvas.coinSprite.getHeight() >> 1));
				GameCanvas.coinSprite.paint(g);
	
	                contentX += GameCanvas.coinSprite.getWidth();
	
				x = (eq + possibilityNames[index]);
                GameCanvas.largeFont.drawText(g, x.toCharArray(), contentX, rowCenterH - (GameCanvas.largeFont.textHeight() >> 1),
                      Graphics.TOP | Graphics.LEFT);
            }
            // Only y moves per row; ox stays the fixed distance from the section top to the first
            // row.
            y += GameCanvas.rowSprite.getHeight() + h;
        }		
	}

    /**
     * Draws the grid title bar and a 3x3 grid of cells numbered 1 to 9, each with a label sprite
     * on its left and three chips inside.
     */
    private void paintGrid(Graphics g, final int x, int y, final int clipTop, final int clipBottom)
    {
        if (y + GameCanvas.barSprites[0].getHeight() >= clipTop && y <= clipBottom)
        {
        	GameCanvas.drawRow(g, x - (width2>>1), y, width2, false);
			if(this.isLongTitleLanguage)
	        	GameCanvas.largeFont.drawText(g, GameCanvas.gridTitle.toCharArray(),
	                x, y + (GameCanvas.barSprites[0].getHeight() >> 1) - (GameCanvas.largeFont.textHeight() >> 1),
	                Graphics.TOP | Graphics.HCENTER);
			else
				GameCanvas.smallFont.drawText(g, GameCanvas.gridTitle.toCharArray(),
	                x, y + (GameCanvas.barSprites[0].getHeight() >> 1) - (GameCanvas.smallFont.textHeight() >> 1),
	                Graphics.TOP | Graphics.HCENTER);
		}

        
        // sz is one cell plus its label, and w splits the leftover width into four equal gaps.
        // Width 240 with sz 60 gives w = 15, so labelled cells sit 15 pixels from the panel edges
        // and from each other.
        final int sz = GameCanvas.cellSprite.getWidth() + GameCanvas.indexSprite.getWidth();
        int w = (this.width - (sz * 3));
        w >>= 2;
        final int[] xs = {
        	x - (this.width >> 1) + w + GameCanvas.indexSprite.getWidth(), 
        	x - (sz >> 1) + GameCanvas.indexSprite.getWidth(), 
        	x + (this.width >> 1) - w - sz + GameCanvas.indexSprite.getWidth()};
        
        // Below 480x800 the outer columns move inward: two pixels each on screens of at least
        // 360x640, one pixel otherwise.
        if(!(Display.screenWidth >= 480 && Display.screenHeight >= 800))
        	if((Display.screenWidth >= 360 && Display.screenHeight >= 640))
        	{
        		xs[0] += 2;
            	xs[2] -= 2;
        	}
        	else
	        {
        		xs[0]++;
            	xs[2]--;
	        }

        int index = 0;
        y += GameCanvas.headerSprite.getHeight() + this.grid_gap;
        
        // Lots of hard coded stuff for positioning items
        
        int dx = 1;
        // Every listed branch gives 2, so dx is 2 on screens of at least 320x480 and 1 below.
        if (Display.screenWidth >= 480 && Display.screenHeight >= 800)
        	dx = 2;
        else if (Display.screenWidth >= 360 && Display.screenHeight >= 640)
            dx = 2;
        else if (Display.screenWidth >= 320 && Display.screenHeight >= 480)
            dx = 2;
        
        // Shapes arrangement

        final int[] rx = {(GameCanvas.cellSprite.getWidth()>>1)/3 + dx - 1, (GameCanvas.cellSprite.getWidth()>>1),
                GameCanvas.cellSprite.getWidth() - (GameCanvas.cellSprite.getWidth()>>1)/3 - dx};
        // rx and ry hold left, centre and right x and top, middle and bottom y inside a cell,
        // about a sixth in from each edge. With a 36-pixel cell, rx is 6+dx-1, 18 and 36-6-dx.
        final int[] ry = {(GameCanvas.cellSprite.getHeight()>>1)/3 + 1, (GameCanvas.cellSprite.getHeight()>>1),
                GameCanvas.cellSprite.getHeight() - (GameCanvas.cellSprite.getHeight()>>1)/3 - 1};
        // Each entry is an index into ry, picking the chip's height. Cell 0 reads 1,1,1, a middle
        // line, and cell 3 reads 0,1,2, a diagonal going down to the right.
        final int[] randColor = {1, 1, 1, 0, 0, 0, 2, 2, 2, 0, 1, 2, 2, 1, 0, 1, 0, 1, 1, 2, 1, 0, 1, 0, 2, 1, 2};
        int indexInner = 0;

        // Rows advance by cell height plus two even_gaps, the spacing grid3Height counts.
        for(int row = 0; row < 3; ++row, y += GameCanvas.cellSprite.getHeight() + (this.even_gap << 1))
        {
        	final int y_ofc = GameCanvas.cellSprite.getHeight() >> 1;
        	final int rowCenterH = y + y_ofc;
        	
            for(int col = 0; col < 3; ++col, ++index)
            {
                if(y + GameCanvas.cellSprite.getHeight() >= clipTop && y <= clipBottom)
                {
                    g.drawImage(GameCanvas.cellSprite, xs[col], y, Graphics.TOP | Graphics.LEFT);

                    // Chip i takes column rx[i]. indexInner starts at three times the cell index,
                    // so each cell keeps its own three of the 27 entries.
                    indexInner = index * 3;
                    for(int i = 0; i < 3; ++i, ++indexInner)
                        g.drawImage(GameCanvas.chipImage, xs[col] + rx[i] - (GameCanvas.chipImage.getWidth() >> 1),
                                y + ry[randColor[indexInner]] - (GameCanvas.chipImage.getHeight() >> 1),
                                Graphics.TOP | Graphics.LEFT);

                    // Frame 0 of the header sprite is drawn just left of the cell, vertically
                    // centred on the cell's row.
                    GameCanvas.headerSprite.setFrame(0);
                    GameCanvas.headerSprite.setPosition(
                    		xs[col] - GameCanvas.headerSprite.getWidth(),
                    		rowCenterH - (GameCanvas.headerSprite.getHeight() >> 1));
                    GameCanvas.headerSprite.paint(g);
                    
                    int xHeader = 0;
                    
                    // xHeader nudges the marker and number right: 2 pixels on screens of at least
                    // 480x800, 1 on screens of at least 320x480, otherwise 0.
                    if (Display.screenWidth >= 480 && Display.screenHeight >= 800)
                    	xHeader = 2;
                    else if (Display.screenWidth >= 320 && Display.screenHeight >= 480){
                        xHeader = 1;
						}
                    
                    g.drawImage(GameCanvas.markerImage,
                		xs[col] - (GameCanvas.headerSprite.getWidth() >> 1) + xHeader,
                		rowCenterH - (GameCanvas.markerImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

                    // Numbers run 1 to 9 in reading order because index counts cells row by row,
                    // including hidden ones.
                    GameCanvas.largeFont.drawText(g, (1 + index + "").toCharArray(),
                        xs[col] - (GameCanvas.indexSprite.getWidth() >> 1) + xHeader,
                        rowCenterH - (GameCanvas.largeFont.textHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Acts only when the game is not paused, the bonus round is not revealed, bonus input is off
     * and the slot machine is in state 0; otherwise the call does nothing.
     */
    public final void toggle()
    {
    	if(!GameCanvas.paused && !GameCanvas.bonusRound.revealed
        		&& !GameCanvas.bonusGame.inputEnabled
        			&& GameCanvas.slotMachine.state == 0)
    	{
			if (!open)
			{
				// Opening always starts scrolled to the top, sets justOpened, which this class
				// never clears, and sets the slot machine's collect delay and pending flag plus
				// autoCollect.
				offset = 0;
				open = true;
				justOpened = true;
				GameCanvas.slotMachine.collectDelay = 300;
				GameCanvas.slotMachine.collectPending = true;
				GameCanvas.autoCollect = true;
			}
			else
			{
				// Closing changes only open; the scroll offset and the other flags keep their
				// values.
				open = false;
			}
        }
    }

    public final boolean contains(final int mx,final int my)
    {
        // Strict comparisons leave the border lines out, so a point exactly on an edge does not
        // count as inside.
        if (mx > left && mx < left + width && my > top && my < top + height)
        {
            return true;
        }
        return false;
    }

    // Flag telling whether this menu is open and displayed
    public boolean open = false;
}
