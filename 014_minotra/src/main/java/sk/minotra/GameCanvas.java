/*
 * Runs the game on a single canvas that owns the current screen. width and height start from the
 * parsed default and are replaced by the real size on the first paint. Updates, painting, key
 * events and pause changes all lock the canvas, so they never overlap on the screen. Key state is
 * cleared on each screen switch and recorded before a screen sees a press.
 */
package sk.minotra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.menu.IntroScreen;
import sk.minotra.menu.Screen;
import sk.minotra.sound.SoundPlayer;
import sk.minotra.util.KeyInput;

/**
 * Holds the current screen and runs the loop thread: about every 40 ms the screen is updated with
 * the time since the last frame, then repainted. The first screen is created on the first paint.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int width;
    public static int height;
    public static SoundPlayer sound;
    private Screen screen;
    private boolean paused;
    private Thread loop;
    private long lastFrameTime;

    static {
        String size = "320x240";
        // The default string gives 320 wide and 240 high until the first paint.
        width = Integer.parseInt(size.substring(0, size.indexOf('x')));
        height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
    }

    public GameCanvas() {
        setFullScreenMode(true);
        KeyInput.canvas = this;
        KeyInput.reset();
        sound = new SoundPlayer(1);
        sound.load(AudioConfig.midiFiles, AudioConfig.midiLoops, AudioConfig.midiTempos);
        loop = new Thread(this);
        loop.start();
    }

    /**
     * The old screen unloads before the new one loads, so the new one finds the caches empty.
     */
    public final synchronized void setScreen(Screen next) {
        if (screen != null) {
            screen.unload();
        }
        // Clears key state so that keys held during the switch do not count for the new screen.
        KeyInput.reset();
        next.load();
        screen = next;
        // Restarting the clock keeps the loading time out of the new screen's first update.
        lastFrameTime = System.currentTimeMillis();
    }

    public final boolean isPaused() {
        return paused;
    }

    protected final synchronized void hideNotify() {
        // Repeated hide calls do nothing, so sound and the screen are paused once.
        if (paused) {
            return;
        }
        paused = true;
        sound.stopAll();
        if (screen != null) {
            screen.pause();
        }
    }

    protected final synchronized void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        if (screen != null) {
            screen.resume();
        }
        repaint();
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (Thread.currentThread() == loop) {
            long now = System.currentTimeMillis();
            // Polls every 5 ms, so the time passed on is at least 40 ms and often a little more,
            // such as 43.
            if (now - lastFrameTime < 40) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                }
                continue;
            }
            synchronized (this) {
                if (screen != null) {
                    screen.update(now - lastFrameTime);
                }
                lastFrameTime = now;
            }
            // Called outside the lock, so the synchronized paint can run between updates.
            repaint();
        }
    }

    protected final synchronized void paint(Graphics g) {
        // The first paint reads the real size before the intro screen loads.
        if (screen == null) {
            width = getWidth();
            height = getHeight();
            setScreen(new IntroScreen(this));
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        screen.paint(g);
    }

    protected final synchronized void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
        if (screen != null) {
            screen.keyPressed(keyCode);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        // The screen sees the release while KeyInput still has the key down.
        if (screen != null) {
            screen.keyReleased(keyCode);
        }
        KeyInput.release(keyCode);
    }

    protected final synchronized void keyRepeated(int keyCode) {
        if (screen != null) {
            screen.keyRepeated(keyCode);
        }
    }
}
