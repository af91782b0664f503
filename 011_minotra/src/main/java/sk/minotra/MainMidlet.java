package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	/**
	 * Set by the constructor; the static quit methods reach the running midlet through it.
	 */
	public static MainMidlet instance;

	static private GameScreen canvas;
	

	public MainMidlet()
	{
		instance = this;
	}
	
	protected void startApp() 
	{
		// ensure the canvas is only created once;
		// when the app is resumed, just call its showNotify() method
		if( canvas == null )
		{
			canvas = new GameScreen();
			// set the canvas as the displayed screen; it stays current across pauses, and setting
			// it again on resume makes MicroEmulator send a late hideNotify that keeps it paused
			Display.getDisplay( this ).setCurrent( canvas );
		}
		else
		{
			canvas.showNotify();
		}
	}

	protected void pauseApp()
	{
		canvas.hideNotify(); // tell GameScreen it is being hidden
	}

	public void destroyApp( boolean unconditional )
	{
		// nothing to release
	}
	
	public final void quitToUrl( String url )
	{
		GameScreen.audio.stopAll();
		instance.destroyApp( true );
		// open the url
		try {
			this.platformRequest( url );
		} catch( Exception e ){}
		// Reached even when platformRequest throws, so the midlet always exits after asking for
		// the URL.
		instance.notifyDestroyed();
	}
	
	public static void quitApp()
	{
		GameScreen.audio.stopAll();
		instance.destroyApp( true );
		instance.notifyDestroyed();
	}
}
