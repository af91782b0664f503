package sk.minotra.text;

import javax.microedition.lcdui.Canvas;

/**
 * Tracks held key codes and the game actions (up, down, left,
 * right, fire, back) that the held keys map to.
 */
public final class KeyState
{
    /**
     * Must be set before non-soft keys are looked up. While it is null the lookup throws, the
     * exception is caught, and only keypad digits and '*' match.
     */
    public static Canvas canvas = null;

    /**
     * Holds up to 4 distinct action numbers (1–6); addUnique drops further ones when full.
     */
    private static int[] keysPressed = new int[4];
    /**
     * Holds up to 2 raw key codes. Both arrays start as zeros, which insertValue does not treat as
     * free, so resetKeys must run before the first pressKey. A third key pressed while two are
     * held is not recorded as held, though its actions stay pressed until the next release
     * rebuilds them.
     */
    private static int[] keysHeld = new int[2];

    /*
     * Private helpers
     */

    /**
     * Checks whether a keycode is the soft key code -6
     * (compared by absolute value).
     *
     * @param keyCode the key code to check
     * @return true if it is a soft key
     */
    public static boolean isSoftKey(int keyCode)
    {
        boolean result = false;
        // Both -6 and 6 count as this soft key.
        if (Math.abs(keyCode) == Math.abs(-6))
        {
            result = true;
        }
        return result;
    }

    /**
     * Checks whether a keycode matches a specific game action
     * (1 up, 2 down, 3 left, 4 right, 5 fire, 6 back).
     *
     * @param action the game action number
     * @param keyCode the key code to test
     * @return true if the keyCode matches the action
     */
    private static boolean matchesAction(int action, int keyCode)
    {
        //
        // Initialization.
        //
        boolean hasKey = false;
        // -9999 matches none of the Canvas game-action constants compared below.
        int gameAction = -9999;
        //
        // First try to get the associated game action for the
        // passed key code. Only do this if it isn't one of the
        // soft key codes -6 or -7.
        //
        if ((!isSoftKey(keyCode)) &&
                (!(Math.abs(keyCode) == Math.abs(-7))))
        {
            // if the lookup fails keep -9999, which matches no
            // game action below
            try
            {
                // getGameAction throws IllegalArgumentException for a key code that is not valid
                // on the device.
                gameAction = canvas.getGameAction(keyCode);
            }
            catch (Exception ex)
            {
                gameAction = -9999;
            }
        }
        //
        // Try to match up the passed action to a key code.
        //
        switch (action)
        {
            case 5:     // fire
            {
                // The keypad digit matches on the raw code even when the game-action lookup
                // failed.
                if ((keyCode == Canvas.KEY_NUM5) ||
                        (gameAction == Canvas.FIRE))
                {
                    hasKey = true;
                }
                break;
            }
            case 1:     // up
            {
                if ((keyCode == Canvas.KEY_NUM2) ||
                        (gameAction == Canvas.UP))
                {
                    hasKey = true;
                }
                break;
            }
            case 2:     // down
            {
                if ((keyCode == Canvas.KEY_NUM8) ||
                        (gameAction == Canvas.DOWN))
                {
                    hasKey = true;
                }
                break;
            }
            case 3:     // left
            {
                if ((keyCode == Canvas.KEY_NUM4) ||
                        (gameAction == Canvas.LEFT))
                {
                    hasKey = true;
                }
                break;
            }
            case 4:     // right
            {
                if ((keyCode == Canvas.KEY_NUM6) ||
                        (gameAction == Canvas.RIGHT))
                {
                    hasKey = true;
                }
                break;
            }
            case 6:     // back
            {
                // back is the '*' key
                if (keyCode == '*')
                {
                    hasKey = true;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        return (hasKey);
    }

    /**
     * Updates the pressed keys array based on the raw key code.
     * Maps the key code to all matching game actions and adds them
     * to the pressed keys list.
     *
     * @param keyCode the raw key code from the event
     */
    private static void updateKeys(int keyCode)
    {
        // find out which action the key code maps to
        if (matchesAction(5, keyCode))
        {
            // add FIRE to the pressed keys
            TextWrapper.addUnique(keysPressed, 5);
        }
        if (matchesAction(1, keyCode))
        {
            // add UP to the pressed keys
            TextWrapper.addUnique(keysPressed, 1);
        }
        if (matchesAction(2, keyCode))
        {
            // add DOWN to the pressed keys
            TextWrapper.addUnique(keysPressed, 2);
        }
        if (matchesAction(3, keyCode))
        {
            // add LEFT to the pressed keys
            TextWrapper.addUnique(keysPressed, 3);
        }
        if (matchesAction(4, keyCode))
        {
            // add RIGHT to the pressed keys
            TextWrapper.addUnique(keysPressed, 4);
        }
        if (matchesAction(6, keyCode))
        {
            // add BACK to the pressed keys
            TextWrapper.addUnique(keysPressed, 6);
        }
    }

    /*
     * Public API
     */

    /**
     * Releases all currently held and pressed keys.
     */
    public static void resetKeys()
    {
        // reset held keys
        TextWrapper.clearSlots(keysHeld);
        // reset pressed keys
        TextWrapper.clearSlots(keysPressed);
    }

    /**
     * Registers a key as pressed and held.
     *
     * @param keyCode the raw key code to press
     */
    public static void pressKey(int keyCode)
    {
        // add the new key to the held keys
        TextWrapper.insertValue(keysHeld, keyCode);
        // update the pressed keys
        updateKeys(keyCode);
    }

    /**
     * Removes the key from held keys and rebuilds the pressed keys
     * from remaining held keys.
     *
     * @param keyCode raw key code to release
     */
    public static void releaseKey(int keyCode)
    {
        // release the key from the held keys (-9999999 marks an empty slot)
        for (int i = 0; i < keysHeld.length; i++)
        {
            // Every slot holding the code is cleared, because insertValue does not skip duplicates
            // and the same key can be held twice.
            if (keysHeld[i] == keyCode)
            {
                // This must stay equal to TextWrapper's EMPTY_SLOT, or insertValue will never
                // reuse the slot.
                keysHeld[i] = -9999999;
            }
        }
        // clear the pressed keys
        TextWrapper.clearSlots(keysPressed);
        // update the pressed keys based on the remaining held keys
        for (int i = 0; i < keysHeld.length; i++)
        {
            // Pressed actions are rebuilt from the keys still held, so an action shared by two
            // held keys survives releasing one of them.
            if (keysHeld[i] == -9999999)
            {
                continue;
            }
            else
            {
                updateKeys(keysHeld[i]);
            }
        }
    }

    /**
     * Checks whether the key code is held.
     *
     * @param keyCode the key code to check
     * @return true if the key is held
     */
    public static boolean isHeld(int keyCode)
    {
        // Compares raw key codes; isHeld('2') tests code 50, the same value as Canvas.KEY_NUM2.
        return (TextWrapper.containsValue(keysHeld, keyCode));
    }

    /**
     * Checks whether a held key maps to the given game action.
     *
     * @param keyCode the game action number to check
     * @return true if the action is pressed
     */
    public static boolean isPressed(int keyCode)
    {
        // The argument is an action number 1–6, not a key code.
        return (TextWrapper.containsValue(keysPressed, keyCode));
    }

}
