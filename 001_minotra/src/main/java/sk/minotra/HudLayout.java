/*
 * Computes one shared set of panel, section, button and menu rectangles from the screen size, a
 * font line height and a sprite height, then paints them as tiled frames. init loads the font and
 * sprites, picks a size tier and fills every static coordinate and the panel rectangles. It must
 * run before layoutButtons, layoutMenu or any paint call, since those read its centre, inset and
 * content fields. Each paint method draws an outer frame with the button sprite and, optionally,
 * an inner frame with the frame sprite, through paintFrame.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

public final class HudLayout
{
	private static Sprite buttonSprite;
	private static Sprite frameSprite;
	
	private static int spriteHeight=0;
	private static int itemHeight=0;
	/**
	 * Nominal layout height chosen from the screen size; panel, button and menu heights derive
	 * from it, not from the exact screen height.
	 */
	private static int screenTier=0;
	
	public static int panelWidth=0;
	private static int panelHeight=0;
	
	public static int centerX=0;
	public static int centerY=0;
	
	private static int panelX=0;
	private static int panelY=0;
	private static int inset=0;
	private static int innerWidth=0;
	private static int sectionHeight=0;
	
	private static int innerX=0;
	private static int innerY=0;
	
	public static int innerCenterY=0;
	public static int contentWidth=0;
	public static int contentHeight=0;
	
	public static int contentX=0;
	
	public static int lowerY=0;
	public static int lowerCenterY=0;
	public static int contentRight=0;
	public static int lowerBottom=0;
	public static int bodyHeight=0;
	public static int topY=0;
	
	private static Rect panelRect;
	private static Rect rightPanelRect;
	private static Rect bottomPanelRect;
	private static Rect leftBottomRect;
	
	private static Rect topButtonRect;
	private static Rect bottomButtonRect;
	public static int topButtonCenter=0;
	
	private static Rect menuRect;
	private static Rect menuSubRect;
	public static int menuCenter=0;
	public static int menuHeight=0;
	
	private static Rect scratchRect=null;
	
	public static void init(boolean showFrame)
	{
		if(GameResources.fonts[0]==null)
			GameResources.loadFont(0);

		if(GameResources.sprites[6]==null)
			GameResources.loadSprite(6);

		if(GameResources.sprites[7]==null)
			GameResources.loadSprite(7);

		if(GameResources.sprites[2]==null)
			GameResources.loadSprite(2);

		buttonSprite=GameResources.sprites[6];
		frameSprite=GameResources.sprites[7];
		spriteHeight=GameResources.sprites[2].getHeight();
		itemHeight=GameResources.fonts[0].getLineHeight();

		// Tiers are checked from largest down, so the first fitting minimum width and height wins;
		// a 240x320 screen gets 320, and anything under 176x220 falls back to 210.
		if(MainCanvas.screenWidth>=480 && MainCanvas.screenHeight>=800)
			screenTier=720;
		else if(MainCanvas.screenWidth>=480 && MainCanvas.screenHeight>=640)
			screenTier=640;
		else if(MainCanvas.screenWidth>=360 && MainCanvas.screenHeight>=640)
			screenTier=500;
		else if(MainCanvas.screenWidth>=320 && MainCanvas.screenHeight>=480)
			screenTier=440;
		else if(MainCanvas.screenWidth>=240 && MainCanvas.screenHeight>=320)
			screenTier=320;
		else if(MainCanvas.screenWidth>=176 && MainCanvas.screenHeight>=220)
			screenTier=220;
		else
			screenTier=210;

		// About 72% of the shorter side: a 240-wide portrait screen gives 240-60-7=173.
		panelWidth=MainCanvas.screenWidth-(MainCanvas.screenWidth>>2)-(MainCanvas.screenWidth>>5);
		if(MainCanvas.screenWidth>MainCanvas.screenHeight)
			panelWidth=MainCanvas.screenHeight-(MainCanvas.screenHeight>>2)-(MainCanvas.screenHeight>>5);

		// With tier 320 and a 32-pixel sprite this is 320-32-16, plus 8 on screens below 480x640,
		// giving 296.
		panelHeight=screenTier-spriteHeight-(spriteHeight>>1);
		if(MainCanvas.screenWidth<480 || MainCanvas.screenHeight<640)
			panelHeight+=(spriteHeight>>2);

		centerX=MainCanvas.screenWidth>>1;
		centerY=(MainCanvas.screenHeight>>1)-(spriteHeight>>2)-(spriteHeight>>4);
		if(showFrame)
			centerY+=(spriteHeight>>2);
		else if(MainCanvas.screenWidth<480 || MainCanvas.screenHeight<640)
			centerY-=(spriteHeight>>3);

		panelX=centerX-(panelWidth>>1);
		panelY=centerY-(panelHeight>>1);
		inset=spriteHeight>>2;
		innerWidth=panelWidth-(inset<<1);
		sectionHeight=itemHeight+(itemHeight>>1);

		innerX=panelX+inset;
		innerY=panelY+inset;

		innerCenterY=innerY+(sectionHeight>>1);
		final int gap=inset>>2;
		contentWidth=innerWidth;
		// A quarter inset is given back here and taken off lowerY, so the lower area ends exactly
		// one inset above the panel bottom.
		contentHeight=panelHeight-sectionHeight-(inset*3)+gap;
		contentX=innerX;
		lowerY=innerY+sectionHeight+inset-gap;
		lowerCenterY=lowerY+(contentHeight>>1);
		contentRight=contentX+contentWidth;
		lowerBottom=lowerY+contentHeight;
		bodyHeight=panelHeight-(inset<<1);
		topY=innerY;

		panelRect=new Rect(panelX,panelY,panelWidth,panelHeight);
		rightPanelRect=new Rect(innerX,innerY,innerWidth,sectionHeight);
		bottomPanelRect=new Rect(contentX,lowerY,contentWidth,contentHeight);
		leftBottomRect=new Rect(contentX,topY,contentWidth,bodyHeight);
	}

	public static void layoutButtons()
	{
		// A full-width bar a quarter tier tall, centred on centerY, with an inner rect one inset
		// smaller at top and bottom; tier 320 with inset 8 gives 80 outside and 64 inside.
		final int height=screenTier>>2;
		final int explicitY=centerY-(height>>1);
		final int contentHeight=height-(inset<<1);
		final int contentY=centerY-(contentHeight>>1);
		topButtonRect=new Rect(panelX,explicitY,panelWidth,height);
		bottomButtonRect=new Rect(contentX,contentY,contentWidth,contentHeight);
		topButtonCenter=bottomButtonRect.centerY();
	}

	public static void layoutMenu()
	{
		// Height is 9/16 of the tier, plus 5/16 sprite height on small screens and half a sprite
		// more at tier 320; width is panelWidth plus a sixteenth.
		int height=(screenTier>>1)+(screenTier>>4);
		if(MainCanvas.screenWidth<480 || MainCanvas.screenHeight<640)
			height+=(spriteHeight>>2)+(spriteHeight>>4);
		if(screenTier==320)
			height+=(spriteHeight>>1);
		final int y=centerY-(height>>1);
		final int contentHeight=height-(inset<<1);
		final int contentY=centerY-(contentHeight>>1);
		final int width=panelWidth+(panelWidth>>4);
		final int x=centerX-(width>>1);
		final int contentWidth=width-(inset<<1);
		final int contentX=centerX-(contentWidth>>1);

		menuRect=new Rect(x,y,width,height);
		menuSubRect=new Rect(contentX,contentY,contentWidth,contentHeight);
		menuCenter=menuSubRect.centerY();
		menuHeight=contentHeight;
	}

	/**
	 * With includeContent false only the outer frame and header strip are drawn.
	 */
	public static void paintPanels(final Graphics g,final int alpha,final boolean includeContent)
	{
		paintFrame(g,panelRect,buttonSprite,alpha);
		paintFrame(g,rightPanelRect,frameSprite,alpha);
		if(includeContent)
			paintFrame(g,bottomPanelRect,frameSprite,alpha);
	}

	public static void paintDialog(final Graphics g,final int alpha)
	{
		paintFrame(g,panelRect,buttonSprite,alpha);
		paintFrame(g,leftBottomRect,frameSprite,alpha);
	}

	public static void paintTopButtons(final Graphics g,final int alpha,final boolean includeContent)
	{
		paintFrame(g,topButtonRect,buttonSprite,alpha);
		if(includeContent)
			paintFrame(g,bottomButtonRect,frameSprite,alpha);
	}

	public static void paintMenu(final Graphics g,final int alpha,final boolean includeContent)
	{
		paintFrame(g,menuRect,buttonSprite,alpha);
		if(includeContent)
			paintFrame(g,menuSubRect,frameSprite,alpha);
	}

	// draws a nine-patch frame: edges, corners, then the tiled center
	private static void paintFrame(final Graphics g,final Rect rect,final Sprite sprite,final int alpha)
	{
		// Frames form a 3x3 grid by position: 0, 2, 6 and 8 corners, 1 and 7 top and bottom edges,
		// 3 and 5 side edges, 4 the centre.
		scratchRect=new Rect(rect,alpha,0);
		final Rect drawRect=scratchRect;
		final int tileWidth=sprite.getWidth();
		final int tileHeight=sprite.getHeight();
		final int left=drawRect.x+tileWidth;
		final int top=drawRect.y+tileHeight;
		final int right=drawRect.right()-tileWidth;
		final int bottom=drawRect.bottom()-tileHeight;
		final Rect oldClip=new Rect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());

		// Each strip is clipped to itself intersected with the caller's clip, so the last tile of
		// a row can overrun without spilling; when this clip is null nothing else of the frame is
		// drawn.
		Rect clip=new Rect(left,drawRect.y,
							drawRect.width-(tileWidth<<1),
							drawRect.height);
		clip=oldClip.intersect(clip);
		if(clip!=null)
		{
			g.setClip(clip.x,clip.y,clip.width,clip.height);
			for(int x=left;x<right;x+=tileWidth)
			{
				sprite.setFrame(1);
				sprite.setPosition(x,drawRect.y);
				sprite.paint(g);

				sprite.setFrame(7);
				sprite.setPosition(x,bottom);
				sprite.paint(g);
			}

			clip=new Rect(drawRect.x,top,
							  drawRect.width,
							  drawRect.height-(tileHeight<<1));
			clip=oldClip.intersect(clip);
			if(clip!=null)
			{
				g.setClip(clip.x,clip.y,clip.width,clip.height);
				for(int y=top;y<bottom;y+=tileHeight)
				{
					sprite.setFrame(3);
					sprite.setPosition(drawRect.x,y);
					sprite.paint(g);

					sprite.setFrame(5);
					sprite.setPosition(right,y);
					sprite.paint(g);
				}

				// Corners lie outside both edge strips, so they are painted under the caller's own
				// clip.
				g.setClip(oldClip.x,oldClip.y,oldClip.width,oldClip.height);
				sprite.setFrame(0);
				sprite.setPosition(drawRect.x,drawRect.y);
				sprite.paint(g);

				sprite.setFrame(2);
				sprite.setPosition(drawRect.right()-tileWidth,drawRect.y);
				sprite.paint(g);

				sprite.setFrame(6);
				sprite.setPosition(drawRect.x,drawRect.bottom()-tileHeight);
				sprite.paint(g);

				sprite.setFrame(8);
				sprite.setPosition(drawRect.right()-tileWidth,drawRect.bottom()-tileHeight);
				sprite.paint(g);

				clip=new Rect(drawRect.x+tileWidth,drawRect.y+tileHeight,
										drawRect.width-(tileWidth<<1),
										drawRect.height-(tileHeight<<1));
				clip=oldClip.intersect(clip);
				if(clip!=null)
				{
					g.setClip(clip.x,clip.y,clip.width,clip.height);
					int x=drawRect.x+tileWidth;
					int y=drawRect.y+tileHeight;
					// Tiles the centre column by column, resetting y to the first row after each
					// column.
					while(x<right)
					{
						while(y<bottom)
						{
							sprite.setFrame(4);
							sprite.setPosition(x,y);
							sprite.paint(g);
							y+=tileHeight;
						}

						x+=tileWidth;
						y=drawRect.y+tileHeight;
					}

					g.setClip(oldClip.x,oldClip.y,oldClip.width,oldClip.height);
				}
			}
		}
	}
}
