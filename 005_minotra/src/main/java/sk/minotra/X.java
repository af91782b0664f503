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
		// The canvas is built only on the first start; later starts resume it.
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
		MainCanvas.sound.stopAll();

		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
