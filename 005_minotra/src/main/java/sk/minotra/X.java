package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet
{
	private static MainCanvas canvas=null;

	public static X instance=null;

	public X()
	{
		super();
		instance=this;
	}

	protected void startApp()
	{
		// The canvas is built and set current only on the first start; later starts resume it.
		if(canvas==null)
		{
			canvas=new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		else canvas.showNotify();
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
		MainCanvas.sound.stopAll();

		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
