package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.game.Dialog;
import sk.minotra.game.GameAssets;
import sk.minotra.util.Rect;

/**
 * The rules, opened from the menu; a tap closes it.
 */
public final class HelpPanel {
    public static boolean visible = false;

    public static void paint(Graphics g) {
        Dialog.paintText(g, new Rect(8, 40, MainCanvas.width - 16, 320), GameAssets.texts.get(29));
    }
}
