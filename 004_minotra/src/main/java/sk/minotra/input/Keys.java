/*
 * Tracks the raw key codes the canvas reports and turns them into six numbered actions. press
 * records the code in pressedKeys and adds each action it matches to heldKeys. release blanks the
 * code and rebuilds heldKeys from the codes still down, so an action stays held while any key
 * mapped to it remains pressed. canvas must be set before the first press or release, because
 * action matching asks it for game actions.
 */
package sk.minotra.input;

import javax.microedition.lcdui.Canvas;

public final class Keys
{
	public static Canvas canvas;
	private static int[]		heldKeys		= new int[4];
	private static int[]		pressedKeys		= new int[2];

	public static void reset()
	{
		Callback.clear(pressedKeys);
		Callback.clear(heldKeys);
	}

	public static void press(int keyCode)
	{
		Callback.append(pressedKeys, keyCode);
		updateHeld(keyCode);
	}

	public static void release(int keyCode)
	{
		int target = keyCode;
		int[] keys = pressedKeys;

		for (int i = 0; i < keys.length; i++)
		{
			// -9999999 marks a freed slot, and the rebuild loop below skips it.
			if (keys[i] == target) keys[i] = -9999999;
		}
		Callback.clear(heldKeys);

		// rebuild the held actions from the keys that are still down
		for (int i = 0; i < pressedKeys.length; i++)
		{
			if (pressedKeys[i] != -9999999)
			{
				updateHeld(pressedKeys[i]);
			}
		}
	}

	public static boolean isPressed(int keyCode)
	{
		return Callback.contains(pressedKeys, keyCode);
	}

	public static boolean isHeld(int keyCode)
	{
		return Callback.contains(heldKeys, keyCode);
	}

	public static boolean isSelectKey(int keyCode)
	{
		if (Math.abs(keyCode) == Math.abs(4098)) return true;

		return false;
	}

	/**
	 * Action 1 is up, 2 down, 3 left, 4 right, 5 fire and 6 star. Each matches its keypad digit
	 * code (50 is '2', 56 '8', 52 '4', 54 '6', 53 '5', 42 '*') or the Canvas game action UP, DOWN,
	 * LEFT, RIGHT or FIRE.
	 */
	private static boolean matchesAction(int action, int keyCode)
	{
		// -9999 matches no case, so the select key, code 27 and any code getGameAction rejects
		// fall back to keypad-code matching alone.
		int gameAction = -9999;
		if (!isSelectKey(keyCode) && Math.abs(keyCode) != Math.abs(27))
		{
			try
			{
				gameAction = canvas.getGameAction(keyCode);
			} catch (Exception e)
			{
				gameAction = -9999;
			}
		}

		switch (action)
		{
		case 1:
			if (keyCode == 50 || gameAction == 1)
			{
				return true;
			}

			return false;
		case 2:
			if (keyCode == 56 || gameAction == 6)
			{
				return true;
			}

			return false;
		case 3:
			if (keyCode == 52 || gameAction == 2)
			{
				return true;
			}

			return false;
		case 4:
			if (keyCode == 54 || gameAction == 5)
			{
				return true;
			}

			return false;
		case 5:
			if (keyCode == 53 || gameAction == 8)
			{
				return true;
			}
			return false;
		case 6:
			if (keyCode == 42) return true;
			return false;
		}
		return false;
	}

	private static void updateHeld(int keyCode)
	{
		if (matchesAction(1, keyCode)) Callback.add(heldKeys, 1);

		if (matchesAction(2, keyCode)) Callback.add(heldKeys, 2);

		if (matchesAction(3, keyCode)) Callback.add(heldKeys, 3);

		if (matchesAction(4, keyCode)) Callback.add(heldKeys, 4);

		if (matchesAction(5, keyCode)) Callback.add(heldKeys, 5);

		if (matchesAction(6, keyCode)) Callback.add(heldKeys, 6);
	}
}
