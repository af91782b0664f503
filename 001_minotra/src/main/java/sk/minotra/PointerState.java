package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rng;
import sk.minotra.text.Rect;

public final class PointerState 
{
	// -1 when inactive
	byte state=-1;
	
	int pointerId=-1;
	
	int tileSize=0;
	
	int tileOffset=0;
	
	int anchorX=0;
	int anchorY=0;
	
	int slotOffset=0;
	
	int dragDistance=0;
	
	int tileShift=0;
	
	int minX=0;
	int maxX=0;
	int touchY=0; 
	
	int firstSlot=0;
	int secondSlot=0;
	
	boolean pressed=false;
	
	Sprite overlaySprite=null;
	Sprite selectedSprite=null;

	Rect hitArea;

	int offsetX=0;
	int offsetY=0;	

	int frameIndex=0;
	int frameCount=0;

	// Edge the target slides along (+1 or -1), the flight speed worked out on the first update
	// and the step shift of the flight; both are computed once, while still 0.
	int sign=0;
	int travelSpeed=0;
	int stepShift=0;

	public final boolean isActive() {	return state!=-1; }

	public final boolean isOnScreen()
	{
		return state!=-1 &&
				hitArea.x<MainCanvas.screenWidth &&
				hitArea.y<MainCanvas.screenHeight &&
				hitArea.getRight()>0 &&
				hitArea.getBottom()>0;
	}

	public final void selectAt(int x,int y)
	{
		pressed=true;
		dragDistance=0;
		
		if(GameResources.sprites[45]==null)
			GameResources.loadSprite(45);

		selectedSprite=GameResources.sprites[45];

		if(selectedSprite!=null)
		{
			// center the hit area on the given point
			x-=(selectedSprite.getWidth()>>1);
			y-=(selectedSprite.getHeight()>>1);

			hitArea=new Rect(x,y,selectedSprite.getWidth(),
							 selectedSprite.getHeight());
		}
	}

	/**
	 * Needs overlaySprite set beforehand. The horizontal range is one eighth of its width on each
	 * side of x, e.g. width 80 at x=100 gives 90..110.
	 */
	public final void begin(int x,int y)
	{
		pressed=true;
		
		minX=x-(overlaySprite.getWidth()>>3);
		maxX=x+(overlaySprite.getWidth()>>3);
		touchY=y;
		
		if(Rng.randomInt(2)==0) 
		{
			firstSlot=1;
			secondSlot=2;
		} 
		else 
		{
			firstSlot=2;
			secondSlot=1;
		}
		
		// Both dimensions must reach a tier's size, checked largest first.
		if(MainCanvas.screenWidth>=480 && MainCanvas.screenHeight>=640)
			tileSize=6;			// 480 x 640
		else if(MainCanvas.screenWidth>=360 && MainCanvas.screenHeight>=640)		
			tileSize=5;			// 360 x 640
		else if(MainCanvas.screenWidth>=320 && MainCanvas.screenHeight>=480)		
			tileSize=4;			// 320 x 480
		else if(MainCanvas.screenWidth>=240 && MainCanvas.screenHeight>=320)		
			tileSize=3;			// 240 x 320
		else											
			tileSize=2;			// smaller screens
		
		// Derived from tileShift, so tileShift must be set before begin.
		tileOffset=-(tileShift<<1);
	}
	
	public final void reset()
	{
		// Only state marks activity; sprites and hitArea are kept after reset.
		state=-1;

		if(pressed)
		{
			pressed=false;
		}
	}
}
