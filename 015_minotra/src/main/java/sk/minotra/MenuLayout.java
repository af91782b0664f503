/*
 * Computes menu panel geometry from the screen size and loaded font and sprite metrics, keeps it
 * in static fields and Rects, and draws those Rects as nine-slice panels. layout must run first:
 * layoutLower, layoutUpper and every draw method read the baseSize, margin, centre, panel
 * position, text column and Rects that it sets. drawLower and drawUpper also need their own layout
 * call first. Every draw goes through drawTiled, which restores the Graphics clip after each
 * clipped section.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

public final class MenuLayout
{

private static Sprite frameSprite =null,innerSprite =null;
private static int baseSize =0;
private static int unitHeight =0;
private static int fontHeight =0;
private static int panelHeight =0;
public static int centerX =0;
public static int centerY =0;
private static int panelX =0;
private static int panelY =0;
private static int panelWidth =0;
private static int margin =0;
private static int innerWidth =0;
private static int titleHeight =0;
private static int titleX =0;
public static int titleCenterY =0;
private static Rect panelRect ,titleRect ,textRect ,frameRect ,lowerPanelRect ,lowerInnerRect ;
private static int textY =0;
private static Rect upperPanelRect ,upperInnerRect ;
public static int textWidth =0;
public static int textHeight =0;
public static int textX =0;
public static int footerY =0;
public static int footerTextY =0;
public static int footerSpacing =0;
public static int footerHeight =0;
public static int footerX =0;
public static int lowerHeight =0;
public static int upperHeight =0;
public static int upperLabelHeight =0;

public static void layout( boolean compact )
{
    // Loads font 0 and sprites 6, 7 and 2 on demand. Sprites 6 and 7 supply the slice tiles.
    // Sprite 2 is used only for its height, which scales each margin and offset below.
    if( Resources.fonts[0] == null )
	{
		Resources.loadFont( 0 );
	}
	if( Resources.sprites[6] == null )
	{
		Resources.loadSprite( 6 );
	}
	if( Resources.sprites[7] == null )
	{
		Resources.loadSprite( 7 );
	}
	if( Resources.sprites[2] == null )
	{
		Resources.loadSprite( 2 );
	}
    
    frameSprite = Resources.sprites[6];
	innerSprite = Resources.sprites[7];

	unitHeight = Resources.sprites[2].getHeight(); 
	

	fontHeight = Resources.fonts[0].getLineHeight();

    // Takes the first tier whose width and height minimums both hold. For example, 360x640 gives
    // 500, while 480x600 fails the three larger tiers and gets 440.
    if( GameCanvas.screenWidth >= 480 && GameCanvas.screenHeight >= 800 )
    {
        baseSize = 720;
    }
    else if( GameCanvas.screenWidth >= 480 && GameCanvas.screenHeight >= 640 )
    {
        baseSize = 640;
    }
    else if( GameCanvas.screenWidth >= 360 && GameCanvas.screenHeight >= 640 )
    {
        baseSize = 500;
    }
    else if( GameCanvas.screenWidth >= 320 && GameCanvas.screenHeight >= 480 )
    {
        baseSize = 440;
    }
    else if( GameCanvas.screenWidth >= 240 && GameCanvas.screenHeight >= 320 )
    {
        baseSize = 320;
    }
    else if( GameCanvas.screenWidth >= 176 && GameCanvas.screenHeight >= 220 )
    {
        baseSize = 220;
    }
    else
    {
        baseSize = 210;
    }
	
	// Width minus a quarter and a thirty-second: 240 gives 240-60-7 = 173. In landscape the same
	// formula is applied to the height, so the panel fits the shorter side.
	panelWidth = GameCanvas.screenWidth - ( GameCanvas.screenWidth >>2 ) - ( GameCanvas.screenWidth >>5 );
	if( GameCanvas.screenWidth > GameCanvas.screenHeight )
	{
		panelWidth = GameCanvas.screenHeight - ( GameCanvas.screenHeight >>2 ) - ( GameCanvas.screenHeight >>5 );
	}
 
	// For example, baseSize 320 with unitHeight 40 gives 320-40-20 = 260, plus 10 on screens under
	// 480x640, so 270.
	panelHeight = baseSize - unitHeight - (unitHeight>>1);
    if( GameCanvas.screenWidth < 480 || GameCanvas.screenHeight < 640 )
    {
        panelHeight += ( unitHeight>>2 );
    }
    
	
	centerX = GameCanvas.screenWidth >>1;
	// Lifts the centre above the screen middle by unitHeight/4 + unitHeight/16. A non-compact
	// layout on a small screen rises a further eighth of unitHeight.
	centerY = (GameCanvas.screenHeight >>1) - (unitHeight>>2) - (unitHeight>>4);
	if( compact == false )
	{
        if( GameCanvas.screenWidth < 480 || GameCanvas.screenHeight < 640 )
        {
            centerY -= ( unitHeight>>3 );
        }
	}
	
	panelX  = centerX - (panelWidth>>1);
	panelY = centerY - (panelHeight>>1);

	margin = unitHeight>>2;
	
    innerWidth = panelWidth - (margin<<1);
	titleHeight = fontHeight + (fontHeight>>1);

	titleX = panelX + margin;
	textY = panelY + margin;
	titleCenterY = textY + (titleHeight>>1);
	textWidth = innerWidth;
	// Fills the panel under the title after removing three margins, then gives back a quarter
	// margin.
	textHeight = panelHeight  - titleHeight - (3*margin) + (margin>>2);
	textX = titleX;
	// footerY ends as the top of the text Rect, just under the title. footerTextY then moves to
	// the text Rect's vertical middle, and footerSpacing becomes its bottom edge.
	footerTextY = textY + titleHeight + margin - (margin>>2);
	footerY = footerTextY;
	footerTextY += (textHeight>>1);
	footerSpacing = footerY + textHeight;
	footerHeight = (panelHeight - (margin<<1));
	
	// footerX gets textY, a y value, and serves as frameRect's top. frameRect therefore starts at
	// the top inset and, at footerHeight tall, covers the title and text area together.
	footerX = textY;

	panelRect  = new Rect( panelX, panelY, panelWidth, panelHeight );

	titleRect = new Rect( titleX, textY, innerWidth, titleHeight );

	textRect = new Rect( textX,  footerY, textWidth, textHeight );
	frameRect = new Rect( textX, footerX, textWidth, footerHeight  );
}

public static void layoutLower()
{

	// A short panel a quarter of baseSize tall, for example 80 when baseSize is 320. It is centred
	// on centerY and reuses panelX and panelWidth from layout.
	lowerHeight = baseSize >> 2;
	
	int ll_1 = centerY - (lowerHeight>>1); 
	int ll_2 = ( lowerHeight - (margin<<1) ); 
	int ll_3 = centerY - (ll_2>>1);
	
	lowerPanelRect  = new Rect( panelX, ll_1, panelWidth, lowerHeight  );

	lowerInnerRect = new Rect( textX, ll_3, textWidth,ll_2 );
	// After this line lowerHeight holds the inner Rect's centre y, not a height.
	lowerHeight  = 	lowerInnerRect.centerY();
}

public static void layoutUpper()
{

	// For example, baseSize 320 with unitHeight 40 on a small screen gives 160+20+10+2, plus 20
	// for the 320 tier, so 212.
	upperHeight = (baseSize >> 1);
	upperHeight += (baseSize >>4);
	
    if( GameCanvas.screenWidth < 480 || GameCanvas.screenHeight < 640 )
    {
        upperHeight += ( unitHeight>>2 );
        upperHeight += ( unitHeight>>4 );
    }
    if( baseSize == 320 )
	{
        
			upperHeight += (unitHeight>>1);
	
	}
    

	int ll_1 = centerY - (upperHeight>>1); 
	int ll_2 = ( upperHeight - (margin<<1) ); 
	int ll_3 = centerY - (ll_2>>1);
	
	// The upper panel is a sixteenth wider than panelWidth and centred on centerX. Its inner Rect
	// is inset by one margin on each side.
	int lw = panelWidth + (panelWidth>>4); 
	int lx  = centerX - (lw>>1);
	int lx2 = lw - (margin<<1) ; 
	int lx3 = centerX - (lx2>>1);
	
	upperPanelRect  = new Rect( lx, ll_1, lw, upperHeight  );

	upperInnerRect = new Rect( lx3, ll_3, lx2, ll_2 );
	// As with lowerHeight, upperHeight ends as the inner centre y. upperLabelHeight keeps the
	// inner Rect's height.
	upperHeight  = 	upperInnerRect.centerY();
	upperLabelHeight = ll_2;
}

/**
 * Draws in order: the frame over the whole panel, then the inner tiles over the title bar and,
 * optionally, the text area. Later draws cover earlier ones.
 */
public static void drawPanel( Graphics grx, int offset, boolean draw_frame )
{      
	drawTiled( grx, panelRect, frameSprite, offset  );
	drawTiled( grx, titleRect, innerSprite, offset );

	if( draw_frame )
	{
		drawTiled( grx, textRect, innerSprite, offset );
	}
}

public static void drawFrame( Graphics grx, int offset )
{
	drawTiled( grx, panelRect, frameSprite, offset );
	drawTiled( grx, frameRect, innerSprite, offset );
}

public static void drawLower( Graphics grx, int offset, boolean draw_frame )
{
	drawTiled( grx, lowerPanelRect, frameSprite, offset  );
	if( draw_frame )
	{
		drawTiled( grx, lowerInnerRect, innerSprite, offset );
	}
}

public static void drawUpper( Graphics grx, int offset, boolean draw_frame )
{
	drawTiled( grx, upperPanelRect, frameSprite, offset  );
	if( draw_frame )
	{
		drawTiled( grx, upperInnerRect, innerSprite, offset  );
	}
}

private static Rect tileRect = null;
// Draws a 9-slice panel: edges, corners and the tiled center, clipped to the current clip.
private static void drawTiled( Graphics grx, Rect rc_draw_rect_f_, Sprite sp_slice_element_f_, int panel_offset )
{
	// The Rect built from the target and panel_offset is the one all slice positions are taken
	// from.
	tileRect = new Rect( rc_draw_rect_f_, panel_offset );
	Rect offsetRect = tileRect;
	Sprite layer_ = sp_slice_element_f_; Graphics g=grx;
	Rect frame_ = offsetRect;
	// Frames form a 3x3 grid: 0 to 2 are the top corners and edge, 3 to 5 the sides and centre,
	// and 6 to 8 the bottom row.
	int slice_w = layer_.getWidth();
	int slice_h = layer_.getHeight();

	int start_x_f_ = frame_.x + slice_w;
	int start_y_f_ = frame_.y + slice_h;
	int end_x_f_   = frame_.right() - slice_w;
	int end_y_f_   = frame_.bottom() - slice_h;
	
	// The clip is saved so each section's clip is its intersection with the caller's clip, and it
	// is restored afterwards. A null intersection skips that section.
	Rect clipRect = new Rect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	Rect area = new Rect( start_x_f_, frame_.y, frame_.width - (slice_w<<1), frame_.height );

	Rect visible = clipRect.intersect( area );
	if( visible != null )
	{
			g.setClip( visible.x,visible.y,visible.width,visible.height  );

		// Edge tiles step by slice width. The last tile may extend past end_x, but the clip cuts
		// it off. For example, width 100 with slice 16 puts tiles at 16 to 80, and the tile at 80
		// is clipped at 84.
		for (; start_x_f_ < end_x_f_ ; start_x_f_+=slice_w )
		{
			layer_.setFrame( 1 );
			layer_.setPosition( start_x_f_, frame_.y );
			layer_.paint( g );

			layer_.setFrame( 7 );
			layer_.setPosition( start_x_f_, end_y_f_ );
			layer_.paint( g );
		}
		g.setClip( clipRect.x,clipRect.y,clipRect.width,clipRect.height );

		// The same Rect object as area is changed in place for the side strip, and again later for
		// the centre.
		Rect sideArea = area;
		sideArea.x = frame_.x;
		sideArea.y = start_y_f_;
		sideArea.width = frame_.width;
		sideArea.height = frame_.height - (slice_h<<1);

		visible = clipRect.intersect( sideArea );
		if(visible != null )
		{
			g.setClip( visible.x,visible.y,visible.width,visible.height );
			
			for ( start_y_f_ = frame_.y + slice_h;
				start_y_f_ < end_y_f_; start_y_f_ += slice_h )
			{
				layer_.setFrame(3);
				layer_.setPosition( frame_.x, start_y_f_);
				layer_.paint(g);

				layer_.setFrame(5);
				layer_.setPosition( end_x_f_, start_y_f_);
				layer_.paint(g);
			}

			g.setClip( clipRect.x,clipRect.y,clipRect.width,clipRect.height );
		}

			// These corner and centre draws sit inside the top-strip check, so nothing more is
			// drawn when that strip misses the clip.
			layer_.setFrame(0);
			layer_.setPosition( frame_.x, frame_.y );
			layer_.paint(g);

			layer_.setFrame(2);
			layer_.setPosition( frame_.right() - slice_w, frame_.y );
			layer_.paint(g);

			layer_.setFrame(6);
			layer_.setPosition( frame_.x, frame_.bottom() - slice_h );
			layer_.paint(g);

			layer_.setFrame(8);
			layer_.setPosition( frame_.right() - slice_w, frame_.bottom() -slice_h);
			layer_.paint(g);
			
			Rect innerArea = area;
			innerArea.x = frame_.x + slice_w;
			innerArea.y = frame_.y + slice_h;
			innerArea.width = frame_.width - (slice_w<<1);
			innerArea.height = frame_.height - (slice_h<<1);
			visible = clipRect.intersect( innerArea );
			if( visible != null )
			{

				g.setClip( visible.x,visible.y,visible.width,visible.height );

				// Fills the centre column by column with frame 4, clipped to the inner area.
				for( start_x_f_ = frame_.x + slice_w; start_x_f_ < end_x_f_; start_x_f_ += slice_w )
				{
					for( start_y_f_ = frame_.y + slice_h; start_y_f_ < end_y_f_; start_y_f_ += slice_h )
					{
						layer_.setFrame(4);
						layer_.setPosition( start_x_f_, start_y_f_ );
						layer_.paint(g);
					}
				}

				g.setClip( clipRect.x, clipRect.y, clipRect.width,  clipRect.height );
			}
	}
}
};
