package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

public final class Item
{

/**
 * A kind of -1 marks the projectile inactive; isActive and isOnScreen test only this.
 */
byte kind = -1;

int           index = -1; 
int posX = 0;

int posY = 0;

int velX = 0;

int velY = 0;

int frame = 0;

int timer = 0;

boolean visible = false;

Sprite sprite = null;

Sprite iconSprite = null;

Rect         area;

int extraA = 0;

int extraB = 0;

int extraC = 0;

int extraD = 0;

int side = 0;

int dir = 0;

int speed = 0;

int startX = 0;

int startY = 0;

int slideX = 0;

int slideY = 0;

int slideSpeed = 0;

int moveShift = 0;

int xLeft = 0;

int xRight = 0;

int fallY = 0;

int frameLeft = 0;

int frameRight = 0;

public final boolean isActive()
{
    if( kind != -1 )
    {
        return true;
    }
    return false;
}
public final boolean isOnScreen()
{
    if( kind == -1 )
    {
        //projectile isn't active
        return false;
    }
    
    // This is true if any part of the area overlaps the screen.
    if( area.x < GameCanvas.width && area.y < GameCanvas.height && 
     area.right() > 0 && area.bottom() > 0 )
    {
        return true;
    }
    
    return false;
}
/**
 * spawn does not set kind, so the projectile stays inactive until the caller assigns one. If
 * sprite 45 is missing, area keeps its previous value.
 */
public final void spawn( int sx, int sy )
{
    visible = true;
    frame = 0;
    
    if( Assets.sprites[45] == null )
    {
     Assets.loadSprite( 45 );
    }
    
    iconSprite = Assets.sprites[45];

	if( iconSprite != null )
	{
		area  = new Rect( sx - ( iconSprite.getWidth()>>1 ), sy - (iconSprite.getHeight()>>1), 
			                iconSprite.getWidth(), iconSprite.getHeight());
	}
}
/**
 * A sliced bonus: its two halves (frames 1 and 2) fly apart from (sx, sy), rising first and then
 * falling with speed as gravity, as Arena.updateItems moves them.
 */
public final void burstAt( int sx, int sy )
{
    visible = true;
    xLeft = sx;
    xRight = sx;
    fallY = sy;
    frameLeft = 1;
    frameRight = 2;
    velX = speed;
    velY = -( speed << 2 );
}

/**
 * White sparks around a sliced bonus.
 */
public final void sparkAt( int sx, int sy )
{
    int range = area.width >> 1;
    for( int i = 0; i < 20; i++ )
    {
        Particles.spawnBlock( sx, sy, Rng.randomSigned( range ), Rng.randomSigned( range ), 0, 1, 0xFFFFFF, 3 + Rng.randomInt( 6 ) );
    }
}

/**
 * A collected bonus of type 0 to 5 sets the Arena mode of the same number: clear screen, slow
 * motion, double points, bomb shield, one life back, five seconds more.
 */
public static void onCollect( byte type )
{
    Arena.applyMode( type );
}

public final void deactivate()
{
    kind = -1;
    if( visible == true )
    {   
        visible = false;
    }
}



};
