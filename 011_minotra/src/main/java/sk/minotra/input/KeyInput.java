/*
 * Maps raw key codes to the actions 1 to 5 (up, down, left, right, fire) and keeps the set of
 * actions currently held. press stores the key in pendingKeys and adds its actions to heldKeys.
 * release frees that key's slot, clears heldKeys and rebuilds it from the keys still pending, and
 * isHeld reads the result. canvas must be set before any key is matched, because matchesAction
 * asks it for the game action of every key other than select and back.
 */
package sk.minotra.input;

import javax.microedition.lcdui.Canvas;

import sk.minotra.util.TextBlock;

public final class KeyInput {
	public static Canvas canvas;
	private static int[] heldKeys = new int[4];
	private static int[] pendingKeys = new int[2];

	public static void reset() {
		TextBlock.clearSlots(pendingKeys);
		TextBlock.clearSlots(heldKeys);
	}

	public static void press(int keyCode) {
		TextBlock.addSlot(pendingKeys, keyCode);
		dispatchKey(keyCode);
	}

	public static void release(int keyCode) {
		int[] pending = pendingKeys;
		int i = keyCode;
		int[] arr = pending;
		// -9999999 marks a free slot
		for (int j = 0; j < arr.length; j++) {
			if (arr[j] == i)
				arr[j] = -9999999;
		}
		// Rebuilding from the remaining keys keeps an action held while another pressed key still
		// maps to it, so releasing 2 while UP is still down leaves action 1 held.
		TextBlock.clearSlots(heldKeys);
		for (int idx = 0; idx < pendingKeys.length; idx++) {
			if (pendingKeys[idx] != -9999999)
				dispatchKey(pendingKeys[idx]);
		}
	}

	public static boolean isHeld(int action) {
		return TextBlock.containsSlot(heldKeys, action);
	}

	public static boolean isSelectKey(int keyCode) {
		// Comparing absolute values accepts both 4098 and -4098 as the same key.
		return Math.abs(keyCode) == Math.abs(4098) ? true : false;
	}

	public static boolean isBackKey(int keyCode) {
		return Math.abs(keyCode) == Math.abs(27) ? true : false;
	}

	public static boolean matchesAction(int action, int keyCode) {
		// Select and back get -9999 so they match no game action, and their raw codes equal none
		// of the numeric keys below, so neither matches any action.
		int gameAction = (isSelectKey(keyCode) || isBackKey(keyCode)) ? -9999 : canvas.getGameAction(keyCode);
		int keycodeUp = Canvas.KEY_NUM2;
		int keycodeDown = Canvas.KEY_NUM8;
		int keycodeLeft = Canvas.KEY_NUM4;
		int keycodeRight = Canvas.KEY_NUM6;
		int keycodeFire = Canvas.KEY_NUM5;
		switch (action) {
		case 1:
			return (keyCode != keycodeUp && gameAction != Canvas.UP) ? false : true;
		case 2:
			return (keyCode != keycodeDown && gameAction != Canvas.DOWN) ? false : true;
		case 3:
			return (keyCode != keycodeLeft && gameAction != Canvas.LEFT) ? false : true;
		case 4:
			return (keyCode != keycodeRight && gameAction != Canvas.RIGHT) ? false : true;
		case 5:
			if (keyCode != keycodeFire && gameAction != Canvas.FIRE) {
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}

	private static void dispatchKey(int keyCode) {
		if (matchesAction(1, keyCode))
			TextBlock.addUnique(heldKeys, 1);
		if (matchesAction(2, keyCode))
			TextBlock.addUnique(heldKeys, 2);
		if (matchesAction(3, keyCode))
			TextBlock.addUnique(heldKeys, 3);
		if (matchesAction(4, keyCode))
			TextBlock.addUnique(heldKeys, 4);
		if (matchesAction(5, keyCode))
			TextBlock.addUnique(heldKeys, 5);
	}

}
