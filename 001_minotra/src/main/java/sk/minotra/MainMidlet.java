/*
 * Creates a single MainCanvas on the first startApp and shows it. Later starts and pauses forward
 * showNotify and hideNotify to that canvas, and quit stops all sounds before reporting
 * destruction.
 */
package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	private static MainCanvas canvas=null;

	public static MainMidlet instance=null;
	
	public MainMidlet() 
	{
		super();
		instance=this;
	}
	
	protected void startApp() 
	{
		if(canvas==null) canvas=new MainCanvas();
		else canvas.showNotify();

		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() 
	{
		if(canvas!=null) 
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) 
	{
		//do nothing
	}
	
	public static void quit()
	{
		MainCanvas.soundManager.stopAll();
		
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
