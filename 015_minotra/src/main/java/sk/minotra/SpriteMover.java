/*
 * Moves a sprite back and forth between a start point and an end point. configure sets the phase
 * and direction and centres bounds on (_x, _y). Each update steps the centre toward the end while
 * phase is positive and toward the start while it is negative, and flips the phase on arrival. A
 * phase of 0 or a direction of -1 keeps the sprite still.
 */
package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

public final class SpriteMover
{
int direction = -1;
int phase = 0;
private int shift = 0;
int startX = 0; //spawn position
int startY = 0;
int endX = 0;//target dest
int endY = 0;


Sprite sprite = null;
Rect bounds = null;//our relative area

public final void configure( int _x, int _y, int _phase, int s_x, int s_y, int e_x, int e_y )
{
	phase = _phase;
	startX = s_x;
	startY = s_y;
	endX = e_x;
	endY = e_y;

	if (phase != 0)
	{
		//Determine the type of movement
		direction = -1;
		// When start equals end, direction stays -1, so update never moves the sprite.
		if (s_x != e_x && s_y == e_y)
			direction = 0; //x diff
		else if (s_x == e_x && s_y != e_y)
			direction = 1; //y diff
		else if (s_x != e_x && s_y != e_y)
			if( s_y > e_y )
				direction = 2; //x AND y diff
			else if(s_y < e_y )
				direction = 3;

	}

	//Load sprite
	if( Resources.sprites[18] == null )
	{
		Resources.loadSprite( 18 );
	}
	sprite = Resources.sprites[18];

	if( sprite != null )
	{
		// The step scale used by moveToward: width/16 - 1, at least 1, and at least 3 in
		// landscape. A 64-wide sprite gives 3.
		shift = (sprite.getWidth()>>4) - 1;
		if( shift < 1 ) shift = 1;
		if( GameCanvas.screenWidth > GameCanvas.screenHeight )
		{
			if( shift < 3 )	shift = 3;
		}

		//Create our area based on the layer size and with respect to the spawn point
		bounds = new Rect( _x - (sprite.getWidth() >>1), _y - (sprite.getHeight() >> 1), sprite.getWidth(), sprite.getHeight() );
	}
}



public final Rect getBounds()
{
	// slightly smaller than the sprite area
	final int dx = bounds.width * 1000 / 15000;
	final int dy = bounds.height * 1000 / 60000;
	return new Rect( bounds.x + dx, bounds.y + dy, bounds.width - (dx<<1), bounds.height - (dy<<1) );
}
public final void update()
{

	if( (direction != -1) && phase != 0 )
	{
		if (phase > 0)
		{
			moveToward( endX, endY );
			if( bounds.centerX() == endX && bounds.centerY() == endY)
				phase = -1;
		}
		else if (phase < 0)
		{
			moveToward( startX, startY );
			if( bounds.centerX() == startX && bounds.centerY() == startY )
				phase = 1;
		}
	}
}

private void moveToward( final int tx, final int ty )
{
	final int lShift = shift;
	final int dx = tx - bounds.centerX();
	final int dy = ty - bounds.centerY();

	int vx = 0;
	int vy = 0;
	int px = bounds.centerX(); // Position of the Source
	int py = bounds.centerY(); // Source (sprite) Y

	// total manhattan distance
	int m = ((tx - px) < 0 ? -(tx - px) : (tx - px)) + ((ty - py) < 0 ? -(ty - py) : (ty - py));
	// approximate straight-line distance
	m -= ( ( ((tx - px) < 0 ? -(tx - px) : (tx - px)) > ((ty - py) < 0 ?
	-(ty - py) : (ty - py)) ) ? ((ty - py) < 0 ? -(ty - py) : (ty - py))
	: ( (tx - px) < 0 ? -(tx - px) : (tx - px) )) >> 1;

	if( bounds.centerX() == tx && bounds.centerY() == ty )
	{
	}
	else
	{
		// Scales the delta to a step of about 2^shift pixels. With shift 3, m 55 and deltas 30 and
		// 40, the steps are 240/55 = 4 and 320/55 = 5.
		vx = (dx << lShift) / m;
		vy = (dy << lShift) / m;

	}

	// In landscape only a third of the step is applied, truncated by integer division.
	if( GameCanvas.screenWidth > GameCanvas.screenHeight )
	{
		bounds.x += vx * 1000 / 3 / 1000;
		bounds.y += vy * 1000 / 3 / 1000;
	}
	else
	{
		bounds.x += vx;
		bounds.y += vy;
	}

	// Once both remaining deltas fit within one step, the centre snaps onto the target. The
	// one-pixel nudges then correct centerX and centerY so the equality test in update can match.
	if( ( Math.abs(dx) <= Math.abs(vx) ) && ( Math.abs(dy) <= Math.abs(vy) ) )
	{
		bounds.x = tx - (bounds.width >> 1);
		bounds.y = ty - (bounds.height >> 1);

		if( bounds.centerX() < tx )
		{
			bounds.x++;
		}
		else if( bounds.centerX() > tx )
		{
			bounds.x--;
		}

		if( bounds.centerY() < ty )
		{
			bounds.y++;
		}
		else if( bounds.centerY() > ty )
		{
			bounds.y--;
		}
	}
}


};
