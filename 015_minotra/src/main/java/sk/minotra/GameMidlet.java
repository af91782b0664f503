/*
 * Creates one GameCanvas on the first startApp and shows it. Later resumes reuse that canvas
 * through showNotify, and pauses call hideNotify. quit saves storage before it destroys the MIDlet
 * and notifies the platform.
 */
package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public static GameMidlet instance = null;
	private static GameCanvas screen = null;

	
	       
	public GameMidlet()
	{
		instance = this;
	}

 	protected void startApp()
   	{
		if( screen == null )
		{
			screen = new GameCanvas(); 
   		}
		else
		{
    			screen.showNotify();
		}
    		Display.getDisplay(this).setCurrent(screen);	
   	}

   	protected void pauseApp()
  	{
		if( screen != null )
		{
			screen.hideNotify();
		}
  	}

  	public void destroyApp(boolean unconditional)
  	{
  	}    
  
  	static public void quit()
  	{
    		GameCanvas.storage.save();
    		instance.destroyApp(true);
    		instance.notifyDestroyed();
  	}
	
};
