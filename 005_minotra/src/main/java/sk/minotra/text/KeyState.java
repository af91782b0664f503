/*
 * Tracks which of five actions (up, down, left, right and fire) are held, from raw key codes.
 * pressKey records the code in pendingKeys and adds the actions it maps to into activeKeys.
 * releaseKey drops the code and rebuilds activeKeys from the codes still held. Both arrays use
 * -9999999 as the empty slot through WrappedText's helpers, so resetKeys must run before the first
 * press, because new arrays hold zeros.
 */
package sk.minotra.text;

import javax.microedition.lcdui.Canvas;

public final class KeyState
{
	public static Canvas canvas;
	private static int[] activeKeys = new int[4];
	/**
	 * Holds at most two codes; a third press while both are full is not stored, but its actions
	 * are still added.
	 */
	private static int[] pendingKeys = new int[2];

	public static void resetKeys(){WrappedText.clearSlots(pendingKeys); WrappedText.clearSlots(activeKeys);}
	public static void pressKey(int i){WrappedText.putInFreeSlot(pendingKeys, i); updateActiveKeys(i);}
	
	public static void releaseKey(int i)
	{
		int toRemove = i;
		
		for (int findIdx = 0; findIdx < pendingKeys.length; findIdx++)
		{
			if (pendingKeys[findIdx] == toRemove)
			{
				pendingKeys[findIdx] = -9999999;
			}
		}
		
		// reset the activeKeys structure and add the pendingKeys
		WrappedText.clearSlots(activeKeys);
		
		for (int ii = 0; ii < pendingKeys.length; ii++)
		{
			if (pendingKeys[ii] != -9999999)
			{
				updateActiveKeys(pendingKeys[ii]);
			}
		}
	}
	
	private static boolean matchesAction(int keyAction, int keyCode)
	{
		int canvasAction = -9999;
		
		// soft keys are not mapped to game actions
		if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7))
		{
			try
			{
				canvasAction = canvas.getGameAction(keyCode);
			}
			catch (Exception e){canvasAction = -9999;}
		}
		
		// actions: 1 up, 2 down, 3 left, 4 right, 5 fire
		switch (keyAction)
		{
		case 1:
			// Keypad digits 2, 8, 4, 6 and 5 match alongside the canvas game action.
			return ((keyCode == '2') || (canvasAction == Canvas.UP));
		case 2:
			return ((keyCode == '8') || (canvasAction == Canvas.DOWN));
		case 3:
			return ((keyCode == '4') || (canvasAction == Canvas.LEFT));
		case 4:
			return ((keyCode == '6') || (canvasAction == Canvas.RIGHT));
		case 5:
			return ((keyCode == '5') || (canvasAction == Canvas.FIRE));
		default:
			return false;
		}
	}
	
	private static void updateActiveKeys(int i)
	{
		if (matchesAction(1, i)) WrappedText.addIfAbsent(activeKeys, 1);
		if (matchesAction(2, i)) WrappedText.addIfAbsent(activeKeys, 2);
		if (matchesAction(3, i)) WrappedText.addIfAbsent(activeKeys, 3);
		if (matchesAction(4, i)) WrappedText.addIfAbsent(activeKeys, 4);
		if (matchesAction(5, i)) WrappedText.addIfAbsent(activeKeys, 5);
	}
	
} // end of class KeyState
