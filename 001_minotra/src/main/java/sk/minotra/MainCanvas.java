/*
 * Runs a full-screen game canvas that hosts a stack of Screen objects. A background thread ticks
 * every screen with the elapsed milliseconds, at most once per 40 ms, and asks for repaints. paint
 * draws every screen from bottom to top, while pointer events go only to the top screen and key
 * events are recorded in KeyState. The first paint that finds the display in its startup
 * orientation pushes a LanguageScreen. Until then, and whenever the orientation flips, a black
 * placeholder with image 0 is shown and input is dropped.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.text.KeyState;
import sk.minotra.game.LanguageScreen;
import sk.minotra.game.Screen;
import sk.minotra.sound.SoundPlayer;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Y of the most recent pointer press, written only by pointerPressed.
     */
    public static int lastPointerY = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Startup orientation, parsed in the static block; paint compares the live clip size against
     * it to detect a rotated display.
     */
    private static int initialWidth;
    private static int initialHeight;
    /**
     * The game loop keeps running only while its own thread is the one stored here.
     */
    private static Thread loopHolder;
    /**
     * Screens from bottom to top; setScreen replaces only the top element, and only the top
     * receives pointer, pause and resume calls.
     */
    private Vector screenStack;
    private long lastFrameTime;
    private boolean paused;
    /**
     * True while the display orientation differs from the startup one; it blocks ticking and all
     * input.
     */
    private boolean mismatched;
    /**
     * Makes paint skip drawing while setScreen swaps the top screen.
     */
    private boolean transitioning;
    private boolean initialized;
    public static SoundPlayer soundManager;

    static {
        screenWidth = 0;
        screenHeight = 0;
        initialWidth = 0;
        initialHeight = 0;
        // Parses width and height around the "x", giving 240 and 400; if parsing failed, both
        // would stay 0.
        String test = "240x400";
        try {
            screenWidth = initialWidth = Integer.valueOf(test.substring(0, test.indexOf("x")));
            screenHeight = initialHeight = Integer.valueOf(test.substring(test.indexOf("x") + 1));
        } catch (Exception e) { }
    }

    /* Creates a new instance of GameCanvas */
    public MainCanvas() {
        super(false);
        screenStack = new Vector();
        setFullScreenMode(true);
        // The thread starts before the fields below are assigned, so run may read them at their
        // default values at first.
        loopHolder = new Thread(this);
        loopHolder.start();
        paused = false;
        transitioning = false;
        initialized = false;
        lastFrameTime = 0;
        KeyState.canvas = this;
        mismatched = false;
        soundManager = new SoundPlayer(2);
        soundManager.load(MenuSettings.trackNames, MenuSettings.trackFlags, MenuSettings.trackLevels);
    }

    /**
     * Does nothing on a null screen or an empty stack, so the first screen can only be pushed by
     * paint. Key state is reset so keys held on the old screen do not leak into the new one.
     */
    public final void setScreen(Screen nextScreen) {
        if (nextScreen == null || screenStack.size() == 0) {
            return;
        }
        KeyState.resetKeys();
        transitioning = true;
        ((Screen) screenStack.lastElement()).stop();
        screenStack.removeElement(screenStack.lastElement());
        // Requests garbage collection between stopping the old screen and starting the new one, so
        // memory freed by the old screen can be reused.
        System.gc();
        nextScreen.start();
        screenStack.addElement(nextScreen);
        // Restarts the frame clock so the next tick does not count loading time and does not trip
        // run's 2000 ms stall check.
        lastFrameTime = System.currentTimeMillis();
        transitioning = false;
    }

    /**
     * Pauses at most once: a second call, or a call before any screen exists, returns early. Sound
     * stops before the top screen is told to pause.
     */
    public final void hideNotify() {
        if (paused || screenStack.size() == 0) {
            return;
        }
        paused = true;
        soundManager.stopAll();
        ((Screen) screenStack.lastElement()).pause();
    }

    /**
     * Resumes only after a matching hideNotify; paused is only set while the stack is non-empty,
     * so the top screen is present here.
     */
    public final void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        ((Screen) screenStack.lastElement()).resume();
        repaint();
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (Thread.currentThread() == loopHolder) {
            Thread.yield();
            long now = System.currentTimeMillis();
            // Spins with yield until 40 ms have passed since the last frame, which caps the rate
            // at 25 ticks per second.
            if (now - lastFrameTime < 40) {
                continue;
            }
            // Before the first real paint no screen exists, so only repaints are requested.
            if (!initialized) {
                repaint();
                lastFrameTime = now;
                continue;
            }
            // lastFrameTime is not advanced here, so once the orientation is restored the elapsed
            // time can exceed 2000 ms and trigger the pause and resume below.
            if (mismatched) {
                repaint();
                continue;
            }
            // A gap over 2000 ms, for example 2500 ms after a stall, is treated like the app being
            // hidden and shown again, so the top screen gets pause then resume.
            if (!transitioning && !paused && now - lastFrameTime > 2000) {
                hideNotify();
                showNotify();
            }
            // Every screen in the stack is ticked, bottom first, with the same elapsed time.
            int len = screenStack.size();
            int i = 0;
            while (i < len) {
                ((Screen) screenStack.elementAt(i)).tick(now - lastFrameTime);
                i++;
            }
            // Advances the clock only forward, so a clock that steps back never produces a
            // negative delta.
            if (now > lastFrameTime) {
                lastFrameTime = now;
            }
        }
    }

    /**
     * Each paint stores the clip size as the screen size, so other classes read the current
     * dimensions from the static fields.
     */
    public final void paint(Graphics g) {
        if (transitioning) {
            return;
        }
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();
        // Landscape against a portrait start, or the reverse, counts as a mismatch. Equal sides
        // never match either test.
        if (screenWidth > screenHeight && initialWidth < initialHeight || screenWidth < screenHeight && initialWidth > initialHeight) {
            mismatched = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // On the first mismatched paint the image is only loaded; it is drawn on a later
            // paint.
            if (GameResources.images[0] == null) {
                GameResources.loadImage(0);
            } else {
                g.drawImage(GameResources.images[0],
                        screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Swaps the stored dimensions back so other code keeps seeing sizes in the startup
            // orientation.
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
            return;
        }
        mismatched = false;
        // Runs once, on the first paint in the correct orientation; this is the only place that
        // pushes onto an empty stack.
        if (!initialized) {
            initialized = true;
            Screen logoScreen = new LanguageScreen(this);
            MainCanvas self = this;
            KeyState.resetKeys();
            logoScreen.start();
            self.screenStack.addElement(logoScreen);
        }
        // Clears to black, then sets white as the default colour before each screen draws over it.
        if (screenStack.size() > 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x00FFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            int len = screenStack.size();
            int i = 0;
            while (i < len) {
                ((Screen) screenStack.elementAt(i)).paint(g);
                i++;
            }
        }
    }

    /**
     * Presses are recorded in KeyState only; screens read key state from there.
     */
    public final void keyPressed(int eventCode) {
        if (mismatched) {
            return;
        }
        KeyState.pressKey(eventCode);

        if (screenStack.size() > 0) {
            screenStack.lastElement();
        }
    }

    public final void keyReleased(int i) {
        if (mismatched) {
            return;
        }

        if (screenStack.size() > 0) {
            screenStack.lastElement();
        }
        KeyState.releaseKey(i);
    }

    /**
     * Records the Y position before forwarding the press to the top screen.
     */
    public final void pointerPressed(int eventX, int eventY) {
        if (mismatched) {
            return;
        }
        lastPointerY = eventY;

        if (screenStack.size() > 0) {
            ((Screen) screenStack.lastElement()).onPointerPressed(eventX, eventY);
        }
    }

    public final void pointerDragged(int eventX, int eventY) {
        if (mismatched) {
            return;
        }

        if (screenStack.size() > 0) {
            ((Screen) screenStack.lastElement()).onPointerDragged(eventX, eventY);
        }
    }

    /**
     * A release passes no coordinates on; it only makes the top screen confirm its current
     * selection.
     */
    public final void pointerReleased(int eventX, int eventY) {
        if (mismatched) {
            return;
        }

        if (screenStack.size() > 0) {
            ((Screen) screenStack.lastElement()).confirmSelection();
        }
    }
}
