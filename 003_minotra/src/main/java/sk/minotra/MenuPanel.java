/*
 * Draws four boxed buttons stacked in the middle of the screen and maps a press to the button it
 * lands in. Both paint and pointerPressed take their rectangles from item(i), so what is drawn and
 * what is hit always agree. GameAssets calls both only while visible is set.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.game.GameAssets;
import sk.minotra.gfx.FramePainter;
import sk.minotra.util.Rect;

/**
 * The menu the menu button opens; the game waits while it shows. Items: continue, sound on or
 * off, help and exit, which asks first.
 */
public final class MenuPanel {
    public static boolean visible = false;
    private static final int[] labels = {21, 22, 24, 25};

    /**
     * Button i is 160 wide and 36 high, centred on the screen width, with its top at 110 plus 44
     * per index, leaving 8 pixels between buttons; on a 240-wide screen button 2 starts at x 40, y
     * 198.
     */
    private static Rect item(int i) {
        return new Rect((MainCanvas.width >> 1) - 80, 110 + i * 44, 160, 36);
    }

    public static void paint(Graphics g) {
        for (int i = 0; i < labels.length; i++) {
            Rect r = item(i);
            // The sound button swaps to label 23 while sound is off, so its text follows
            // Settings.soundEnabled on every paint.
            int label = i == 1 && !Settings.soundEnabled ? 23 : labels[i];
            FramePainter.drawBox(g, GameAssets.boxFrame, r);
            GameAssets.fontButton.drawText(g, GameAssets.texts.get(label).toCharArray(), r.centerX(), r.centerY(),
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * A press outside all four buttons does nothing and the menu stays open.
     */
    public static void pointerPressed(int x, int y) {
        if (item(0).contains(x, y)) {
            visible = false;
            // The next paint clears the whole screen first, so the closed menu leaves nothing
            // behind.
            MainCanvas.repaintAll = true;
        } else if (item(1).contains(x, y)) {
            Settings.soundEnabled = !Settings.soundEnabled;
            if (Settings.soundEnabled) {
                MainCanvas.sound.play(SoundIds.MUSIC, -1);
            } else {
                MainCanvas.sound.stopAll();
            }
        } else if (item(2).contains(x, y)) {
            HelpPanel.visible = true;
        } else if (item(3).contains(x, y)) {
            visible = false;
            // exitShown makes the next tap on the dialog quit if it lands inside Dialog.area, and
            // just close the dialog otherwise; GameAssets.pointerPressed handles that tap.
            GameAssets.exitShown = true;
            GameAssets.dialog.show(GameAssets.texts.get(27));
        }
    }
}
