package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

public final class Projectile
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
    if( area.x < GameCanvas.screenWidth && area.y < GameCanvas.screenHeight && 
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
    
    if( Resources.sprites[45] == null )
    {
     Resources.loadSprite( 45 );
    }
    
    iconSprite = Resources.sprites[45];

	if( iconSprite != null )
	{
		area  = new Rect( sx - ( iconSprite.getWidth()>>1 ), sy - (iconSprite.getHeight()>>1), 
			                iconSprite.getWidth(), iconSprite.getHeight());
	}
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
