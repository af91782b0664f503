package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.game.GameAssets;
import sk.minotra.sound.SoundPlayer;

/**
 * The touch canvas: owns the loop thread, which updates the game screen every 40 ms or more with
 * the time passed, and forwards pointer input to it. popupState is 1 while the pause popup shown
 * after the MIDlet was hidden waits for a tap.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static int width;
    public static int height;
    public static SoundPlayer sound;
    /** Set when a popup opens or closes: the next paint clears the whole screen first. */
    public static boolean repaintAll = false;
    public static int popupState = 0;
    private static Thread loop;
    private final GameAssets screen;

    static {
        String size = "240x400";
        width = Integer.parseInt(size.substring(0, size.indexOf('x')));
        height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
    }

    public MainCanvas() {
        super(false);
        setFullScreenMode(true);
        sound = new SoundPlayer(1);
        sound.load(SoundIds.names, SoundIds.mimeIndices, SoundIds.flags);
        screen = new GameAssets();
        screen.show();
        loop = new Thread(this);
        loop.start();
    }

    public static void onPopupOpened() {
        repaintAll = true;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (Thread.currentThread() == loop) {
            long now = System.currentTimeMillis();
            if (now - last < 40) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                continue;
            }
            synchronized (screen) {
                screen.update(now - last);
            }
            last = now;
            repaint();
        }
    }

    public final void paint(Graphics g) {
        synchronized (screen) {
            if (repaintAll) {
                repaintAll = false;
                g.setColor(0);
                g.fillRect(0, 0, width, height);
            }
            screen.paint(g);
        }
    }

    protected final void hideNotify() {
        synchronized (screen) {
            popupState = 1;
            screen.hide();
        }
    }

    protected final void sizeChanged(int w, int h) {
        synchronized (screen) {
            screen.setSize(w, h);
        }
    }

    public final void pointerPressed(int x, int y) {
        synchronized (screen) {
            if (popupState != 0) {
                popupState = 0;
                repaintAll = true;
                screen.show();
                return;
            }
            screen.pointerPressed(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        synchronized (screen) {
            screen.pointerDragged(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        synchronized (screen) {
            screen.pointerReleased(x, y);
        }
    }
}
