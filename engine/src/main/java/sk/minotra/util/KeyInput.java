/*
 * Tracks held keys and the up, down, left, right and fire actions they raise, for code that asks
 * what is held rather than reading key codes. press stores a key in one of two raw slots and adds
 * each action it raises to four action slots without duplicates. release frees the key and
 * rebuilds the actions from the keys still held. Empty slots hold -9999999, but the arrays start
 * at zero, so reset must run before the first press is recorded.
 */
package sk.minotra.util;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    public static Canvas canvas;
    private static int[] actions = new int[4];
    /**
     * Room for two keys at once; a third press while both slots are full is not recorded.
     */
    private static int[] rawKeys = new int[2];

    public static void reset() {
        TextBlock.clearSlots(rawKeys);
        TextBlock.clearSlots(actions);
    }

    public static void press(int keyCode) {
        TextBlock.addSlot(rawKeys, keyCode);
        updateActions(keyCode);
    }

    public static void release(int keyCode) {
        int code = keyCode;
        int[] ks = rawKeys;
        int idx = 0;
        for (; idx < ks.length; idx++) {
            if (ks[idx] == code) {
                ks[idx] = -9999999;
            }
        }
        // Rebuild the action set from the keys that are still held.
        TextBlock.clearSlots(actions);
        for (idx = 0; idx < rawKeys.length; idx++) {
            if (rawKeys[idx] != -9999999) {
                updateActions(rawKeys[idx]);
            }
        }
    }

    public static boolean isKeyHeld(int keyCode) {
        return TextBlock.containsSlot(rawKeys, keyCode);
    }

    public static boolean isActionHeld(int action) {
        return TextBlock.containsSlot(actions, action);
    }

    public static boolean isSpecialKey(int keyCode) {
        // Matches both 4098 and -4098.
        if (Math.abs(keyCode) == Math.abs(4098)) {
            return true;
        }
        return false;
    }

    /**
     * The left soft key (-6) confirms.
     */
    public static boolean isFireKey(int keyCode) {
        return keyCode == -6;
    }

    /**
     * The right soft key (-7) goes back.
     */
    public static boolean isBackKey(int keyCode) {
        return keyCode == -7;
    }

    /**
     * Whether this key code raises the action, by the same rules as the held actions.
     */
    public static boolean isAction(int action, int keyCode) {
        return matchesAction(action, keyCode);
    }

    private static boolean matchesAction(int action, int keyCode) {
        int gameAction = -9999;
        // Keys 4098 and ±27 skip getGameAction. A null canvas, or a code it rejects, throws an
        // exception that is caught and leaves gameAction at -9999, so only the keypad digits can
        // match.
        if (!isSpecialKey(keyCode) && (Math.abs(keyCode) == Math.abs(27) ? 1 : 0) == 0) {
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (Exception ex) {
                gameAction = -9999;
            }
        }
        // Actions 1..5 are up, down, left, right and fire, each raised by a keypad digit ('2',
        // '8', '4', '6', '5') or by the matching Canvas game action.
        switch (action) {
            case 1:
                if (keyCode != 50 && gameAction != 1) {
                    return false;
                }
                return true;
            case 2:
                if (keyCode != 56 && gameAction != 6) {
                    return false;
                }
                return true;
            case 3:
                if (keyCode != 52 && gameAction != 2) {
                    return false;
                }
                return true;
            case 4:
                if (keyCode != 54 && gameAction != 5) {
                    return false;
                }
                return true;
            case 5:
                if (keyCode != 53 && gameAction != 8) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Tests all five actions; addUnique keeps each action once, and with only four slots a fifth
     * distinct action would be dropped.
     */
    private static void updateActions(int keyCode) {
        if (matchesAction(1, keyCode)) {
            TextBlock.addUnique(actions, 1);
        }
        if (matchesAction(2, keyCode)) {
            TextBlock.addUnique(actions, 2);
        }
        if (matchesAction(3, keyCode)) {
            TextBlock.addUnique(actions, 3);
        }
        if (matchesAction(4, keyCode)) {
            TextBlock.addUnique(actions, 4);
        }
        if (matchesAction(5, keyCode)) {
            TextBlock.addUnique(actions, 5);
        }
    }
}
