/*
 * Full-screen game canvas that holds a stack of screens. It runs its own thread, which steps every
 * stacked screen about every 40 ms, and it paints the screens bottom to top. The first paint loads
 * the assets and pushes the start screen. replaceScreen and paint coordinate through the painting
 * and switching flags, so the top screen is not swapped while a paint is in progress. Paint also
 * checks the clip size against the default 240x320 portrait layout. While the orientation does not
 * match, it shows only a single image, and keys are ignored.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.screens.Screen;
import sk.minotra.screens.StartScreen;
import sk.minotra.ui.GroupHolder;
import sk.minotra.util.KeyInput;

public final class MainCanvas extends GameCanvas implements Runnable
{
  public static int screenWidth  = 0;
  public static int screenHeight = 0;
  private static int defaultWidth  = 0;
  private static int defaultHeight = 0;
  private static Thread t;
	private Vector screens = new Vector();
	private long lastFrameTime;
  private boolean hidden;
  private boolean wrongOrientation;
  /**
   * paint sets painting around its drawing pass, and replaceScreen sets switching and then waits
   * for painting to clear.
   */
  public volatile boolean painting;
  public volatile boolean switching;
  private boolean transitioning;
  private boolean started;
  private static int connectTimer;
  private static int connectCmd;
  public static boolean busy = false;
  public static boolean loaded = false;
  public static String currentName = null;
  public static GroupHolder menu;

  /**
   * Returns true when any comma-separated entry of items, after trimming, starts with item. A null
   * list gives false.
   */
  public static boolean containsItem( String items, String item )
  {
      if( items == null ) return false;
      String s = items;
      int p;
      do
      {
         s = s.trim();
         if( s.startsWith( item ) ) return true;
         p = s.indexOf(",");
         s = ( p < 0 ) ? "" : s.substring( p+1, s.length() );
      } while( s != "" );
      return false;
  }

  /**
   * Ignored while hidden. Otherwise, after 10 running frames the run loop calls menu.start with
   * cmd.
   */
  public final void scheduleCall( int cmd )
  {
    if( hidden ) return;
    connectCmd = cmd;
    connectTimer = 10;
  }
  
  
  public final void replaceScreen( Screen screen )
  {
    if( screen == null || screens.size() == 0 ) return;
    KeyInput.reset();
    // Setting switching makes paint return early, and setting transitioning makes the run loop
    // skip its work. The busy-wait then lets a paint that is already running finish before the top
    // screen is left, removed and replaced under the screens lock.
    switching = transitioning = true;
    while( painting )
    {
      try{
      Thread.sleep(5);
      } catch( InterruptedException e ) { };
    }
    synchronized( screens )
    {
    ((Screen)screens.lastElement()).leave();
    screens.removeElement( screens.lastElement() );
    System.gc();
    screen.enter();
    screens.addElement( screen );
    }
    // Resetting the frame clock keeps the next update from receiving the time spent switching and
    // from triggering the 2000 ms stall check.
    lastFrameTime = System.currentTimeMillis();
    switching = transitioning = false;
  }
  
  static
  {
    // The string parses to defaultWidth 240 and defaultHeight 320, which is a portrait default. If
    // parsing fails, both stay 0.
    String res = "240x320";
    try
    {
      int pos = res.indexOf("x");
      defaultWidth = Integer.valueOf( res.substring( 0, pos ) );
      defaultHeight = Integer.valueOf( res.substring( pos + 1 ) );
    } catch( Exception e ) { };

    screenWidth = defaultWidth;
    screenHeight = defaultHeight;
  }
  
	public MainCanvas( )
	{
		super(false);
		super.setFullScreenMode(true);
		t = new Thread( this );
		t.start();

    hidden = false;
    painting = switching = transitioning = started = false;
		lastFrameTime = 0;
    KeyInput.canvas = this;
    wrongOrientation = false;
    connectTimer = -1;
    MainCanvas.menu = new GroupHolder( 2 );
    MainCanvas.menu.setup( Palette.primary, Palette.secondary, Palette.tertiary );
  }
	
	public final void hideNotify( )
	{
	   if( hidden ) return;
     hidden = true;
     MainCanvas.menu.stop();
	}
	
	/**
	 * Resumes the top screen, if the stack holds one.
	 */
	public final void showNotify( )
	{
	   if( !hidden ) return;
     hidden = false;
	   if( screens.size() > 0 )
	     ((Screen)screens.lastElement()).resume();
	   repaint();
  }
	
	public final void run()
	{
	  long time;
	  lastFrameTime = System.currentTimeMillis();
	  
		// The loop exits once the static thread field no longer refers to the running thread.
		while ( Thread.currentThread() == t )
		{ do {
      if( transitioning ) continue;
			Thread.yield();
			time = System.currentTimeMillis();
			// A frame runs only when at least 40 ms have passed since the last one.
			if( time - lastFrameTime < 40 ) continue;

      if( !started || wrongOrientation )
      {
         repaint();
         lastFrameTime = time;
       }
       else
       {
    	  if( !switching )
          if( (time - lastFrameTime) > 2000 )
          {
             // after a long stall, run a hide/show cycle
             hideNotify();
             showNotify();
          }

        // No music is started while hidden; the countdown goes on once shown again.
        if( connectTimer > 0 && !hidden )
        {
          if( --connectTimer == 0 )
          {
            MainCanvas.menu.stop();
            // If menu.start returns false, the countdown restarts at 10 frames and the call is
            // tried again.
            if( !MainCanvas.menu.start( connectCmd, -1 ) )
              connectTimer = 10;
          }
        }

        synchronized( screens )
        {
        for( int i = 0, size = screens.size(); i < size; i++ )
          ((Screen)screens.elementAt(i)).update( time - lastFrameTime );
        }
        
        // The frame clock advances only forward, so a clock that steps back does not produce a
        // negative delta.
        if( time > lastFrameTime ) lastFrameTime = time;
      }
		} while(false);
		}
	}
	
	public final void paint(Graphics painter)
	{
	  if( switching ) return;

	  screenHeight = painter.getClipHeight();
	  screenWidth  = painter.getClipWidth();

    // With the 240x320 default, a clip of 320x240 (wider than tall) counts as the wrong
    // orientation.
    if( (defaultWidth  < defaultHeight && screenWidth  > screenHeight) ||
        (defaultWidth  > defaultHeight && screenWidth  < screenHeight) )
      wrongOrientation = true;
    else
      wrongOrientation = false;

	  if( wrongOrientation )
     {
        painter.setColor( 0x00000000 );
        painter.setClip( 0, 0, screenWidth, screenHeight );
        painter.fillRect(0, 0, screenWidth, screenHeight );
       if( Assets.images[0] == null ) Assets.loadImage(0); 
		   else painter.drawImage( Assets.images[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
		   return;
     }

	  // On the first paint with the right orientation, the assets are initialised and loaded, and
	  // the start screen becomes the first and only screen on the stack.
	  if( !started )
	  {
       Assets.init();
       Assets.load();
       started = true;
      {
         Screen screen = new StartScreen( this );
         KeyInput.reset();
         screen.enter();
         screens.addElement( screen );
      }
	  }

    if( screens.size() > 0 )
    {
	    painting = true;
	    // switching is checked again after painting is set, so a switch that began in between is
	    // not painted over.
	    if( switching ) { painting = false; return; }
      painter.setColor( 0x00000000 );
      painter.setClip( 0, 0, screenWidth, screenHeight );
      painter.fillRect(0, 0, screenWidth, screenHeight );

	    for( int i = 0, size = screens.size(); i < size; i++ )
	       ((Screen)screens.elementAt(i)).draw(painter);
	    painting = false;
    }
	}

	public final void keyPressed(int keyCode)
	{
    if( wrongOrientation ) return;
    if( keyCode == 0 ) return;
    KeyInput.press( keyCode );
   if( screens.size() > 0 )
			 screens.lastElement();
	}
	
	public final void keyReleased( int keyCode )
	{
    if( wrongOrientation ) return;
    if( keyCode == 0 ) return;

    // Only the top screen receives the release, and it receives it before KeyInput.release is
    // called.
    if( screens.size() > 0 )
      ((Screen)screens.lastElement()).keyReleased(keyCode);
    KeyInput.release( keyCode );
	}
        
  public final void pointerPressed( int x, int y )
  {
  }
  public final void pointerDragged(  int x, int y )
  {
  }
  public final void pointerReleased( int x, int y )
  {
  }
}
