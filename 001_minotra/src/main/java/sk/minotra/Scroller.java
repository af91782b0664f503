/*
 * Moves a sprite-sized rectangle back and forth between a start and a target centre. setTarget
 * must run first, building bounds around (x,y). Each update steps toward the target while mode is
 * positive, sets mode to -1 on arrival, and returns to 1 at the start.
 */
package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

import sk.minotra.text.Rect;

public final class Scroller 
{
	int direction=-1;
	// positive: moving to target, negative: moving back to start, 0: idle
	int mode=0;
	
	private int speedShift=0;
	int startX=0,startY=0;
	int targetX=0,targetY=0;
	Sprite sprite=null;
	Rect bounds=null;
	
	public final void setTarget(int x,int y,int scrollMode,int srcx,int srcy,int dstx,int dsty)
	{
		mode=scrollMode;
		startX= srcx; startY= srcy;
		targetX=dstx; targetY=dsty;
		
		if(mode!=0)
		{
			direction=-1;
			// direction is 0 for horizontal, 1 for vertical, 2 for diagonal upward and 3 for
			// diagonal downward; -1 for equal points stops update.
			if(srcx!=dstx && srcy==dsty)			direction=0;
			else if(srcx==dstx && srcy!= dsty) 		direction=1;
			else if(srcx!=dstx && srcy!=dsty)
			{
				if(srcy>dsty)	direction=2;
				else if(srcy<dsty)	direction=3;
			}
		}
		
		if(GameResources.sprites[18]==null)
			GameResources.loadSprite(18);
		
		sprite=GameResources.sprites[18];
		
		if(sprite!=null)
		{
			// A 64-pixel-wide sprite gives 3, a step of about 8 pixels.
			speedShift=(sprite.getWidth()>>4)-1;
			
			if(speedShift<1)
				speedShift= 1;
			
			if(MainCanvas.screenWidth>MainCanvas.screenHeight && speedShift<3)
				speedShift=3;
			
			bounds=new Rect(x-(sprite.getWidth()>>1), y-(sprite.getHeight()>>1),sprite.getWidth(),sprite.getHeight());
		}
	}
	
	public final Rect getBounds()
	{
		// A 60x60 box loses 4 pixels on each side horizontally and 1 vertically, becoming 52x58.
		int ix=bounds.width*1000/15000;
		int iy=bounds.height*1000/60000;
		
		return new Rect(bounds.x+ix,bounds.y+iy,bounds.width-(ix<<1),bounds.height-(iy<<1));
	}
	
	public final void update()
	{
		if(direction!=-1 && mode!=0)
		{
			if(mode>0)
			{
				stepToward(targetX, targetY);
				
				if(bounds.getCenterX()==targetX&&bounds.getCenterY()==targetY)
				{
					mode=-1;
					return;
				}
			}
			else if(mode<0)
			{
				stepToward(startX,startY);
				
				if(bounds.getCenterX()==startX && bounds.getCenterY() == startY)
					mode=1;
			}
		}
	}
	
	// moves the bounds one step toward the given center point
	private void stepToward(int tx,int ty)
	{
		int shift=speedShift;
		
		int distx=tx-bounds.getCenterX();
		int disty=ty-bounds.getCenterY();
		
		int dx=0,dy=0;
		int velX=0;
		int velY=0;
		
		int bw=bounds.getCenterX();
		int bh=bounds.getCenterY();
		
		dx=tx-bw;
		if(dx<0)	dx=-dx;
		
		dy=ty-bh;
		if(dy<0)	dy=-dy;
		
		// approximate distance without a square root
		int dist=dx+dy;

		if(dx>dy)
			dist-=(dy>>1);
		else
			dist-=(dx>>1);
		
		if(bounds.getCenterX()!=tx || bounds.getCenterY()!=ty)
		{	
			// With dx 30 and dy 40, dist is 70-15=55, and shift 3 gives a step of (4,5); at the
			// target this is skipped, so dist is never 0.
			velX=(distx<<shift)/dist;
			velY=(disty<<shift)/dist;
		}
		
		if(MainCanvas.screenWidth>MainCanvas.screenHeight)
		{	
			// Landscape moves a third as far, so a step of 4 becomes 1.
			bounds.x+=(velX*1000/3)/1000;
			bounds.y+=(velY*1000/3)/1000;
		}
		else
		{
			bounds.x+=velX;
			bounds.y+=velY;
		}
		
		// snap to the target once the next step would overshoot it
		if(Math.abs(distx)<=Math.abs(velX) && Math.abs(disty)<=Math.abs(velY))
		{
			bounds.x=tx-(bounds.width>>1);
			bounds.y=ty-(bounds.height>>1);
			
			if(bounds.getCenterX()<tx)
				bounds.x++;
			else if(bounds.getCenterX()>tx)
				bounds.x--;
			
			if(bounds.getCenterY()<ty)
				bounds.y++;
			else if(bounds.getCenterY()>ty)
				bounds.y--;
		}
	}
}
