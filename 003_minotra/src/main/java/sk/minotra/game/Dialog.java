package sk.minotra.game;

import javax.microedition.lcdui.Graphics;

import sk.minotra.MainCanvas;
import sk.minotra.gfx.FramePainter;
import sk.minotra.util.Rect;
import sk.minotra.util.Tokenizer;

/**
 * A message box in the middle of the screen: game over, or the exit question while
 * GameAssets.exitShown is set.
 */
public final class Dialog {
    public static Rect area = new Rect(20, 140, 200, 100);
    public boolean visible = false;
    private String text = "";

    public final void show(String message) {
        text = message;
        visible = true;
        MainCanvas.onPopupOpened();
    }

    public final void paint(Graphics g) {
        paintMessage(g, text);
    }

    public static void paintMessage(Graphics g, String message) {
        paintText(g, area, message);
    }

    /** A framed box with the text's lines centred in it. */
    public static void paintText(Graphics g, Rect box, String text) {
        FramePainter.drawBox(g, GameAssets.boxFrame, box);
        Tokenizer lines = new Tokenizer(text, "\n");
        int count = 0;
        while (lines.hasMore()) {
            lines.nextToken();
            count++;
        }
        int lineHeight = GameAssets.fontNormal.getLineHeight() + 4;
        int y = box.centerY() - (count * lineHeight >> 1);
        lines = new Tokenizer(text, "\n");
        while (lines.hasMore()) {
            GameAssets.fontNormal.drawText(g, lines.nextToken().toCharArray(), box.centerX(), y,
                    Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }
}
