package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.util.KeyInput;
import sk.minotra.sound.SoundPlayer;
import sk.minotra.game.GameScreen;
import sk.minotra.game.Screen;

/**
 * Main game canvas, designed for 240x300.
 * When the screen orientation does not match the design, only a splash image
 * is drawn and screen updates are skipped.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * These start at the design size and are overwritten in every paint. In the wrong orientation
     * they hold the swapped clip size.
     */
    public static int screenWidth, screenHeight;
    private static int defaultWidth = 0;
    private static int defaultHeight = 0;
    private static Thread gameThread = null;
    // hold all screens in a list
    private Vector screenStack = new Vector();
    // used for timing
    private long lastFrameTime = 0;
    // paused by the system, orientation mismatch, first screen created
    private boolean paused, skipRender, started;
    // music player
    public static SoundPlayer audio = null;
    static {
        screenWidth = 0;
        screenHeight = 0;
        defaultWidth = 0;
        defaultHeight = 0;
        // If parsing fails, all stay 0, and the orientation test in paint is never true.
        String en = "240x300";
        try {
            defaultWidth = Integer.valueOf(en.substring(0, en.indexOf("x"))).intValue();
            defaultHeight = Integer.valueOf(en.substring(en.indexOf("x") + 1)).intValue();
            screenWidth = defaultWidth;
            screenHeight = defaultHeight;
        } catch (Exception exception) {
        }
    }
    public MainCanvas() {
        // false leaves key events enabled, so keyPressed and keyReleased are delivered.
        super((boolean) false);
        super.setFullScreenMode(true);
        // Until paint creates the first screen, run only repaints.
        gameThread = new Thread(this);
        gameThread.start();
        lastFrameTime = 0;
        paused = false;
        started = false;
        KeyInput.canvas = this;
        skipRender = false;
        audio = new SoundPlayer(2);
        audio.load(MusicTracks.MUSIC_FILES, MusicTracks.trackVolumes, MusicTracks.trackPriorities);
    }

    public final void hideNotify () {
        if (paused)
            return;
        // set the paused flag to true
        this.paused = true;
        // pause game sound
        audio.stopAll();
        // pause the screen on top of the stack
        if (this.screenStack.size() > 0)
            ((Screen) this.screenStack.lastElement()).pauseGame();
    }
    /**
     * showNotify
     * this is called by the system when the application canvas goes on the foregound
     * 
     */
    public final void showNotify () {
        if (!paused)
            return;
        // set the paused flag to false
        paused = false;
        // resume the screen on top of the stack
        if (this.screenStack.size() > 0)
            ((Screen) this.screenStack.lastElement()).resumeGame();
        // force a repaint in case the screen was obscured
        repaint();
    }

    public final boolean isPaused () {
        return (this.paused);
    }
    
    /**
     * run
     * this is the main thread loop
     * 
     */
    public final void run () {
        // The loop ends once gameThread refers to a different thread.
        while (Thread.currentThread() == gameThread) {
            // be nice to the other threads
            Thread.yield();
            // get the current time
            long loopStart = System.currentTimeMillis();
            // if enough time elapsed from last frame
            if (loopStart - lastFrameTime >= 40) {
                // FPS sampling
                if (lastFpsStamp != 0) {
                    // fps becomes the number of updates counted in the last window of at least one
                    // second.
                    fpsWindowTime += loopStart - lastFpsStamp;
                    fpsFrames++;
                    if (fpsWindowTime >= 1000) {
                        fps = fpsFrames;
                        fpsFrames = 0;
                        fpsWindowTime = 0;
                    }
                }
                // if not initialized
                if (!this.started) {
                    // Repaints until paint creates the first screen. lastFrameTime moves too, so
                    // the first elapsed value stays small.
                    repaint();
                    // update frame time
                    lastFrameTime = loopStart;
                } else if (skipRender) {
                    // No updates and no lastFrameTime change while the orientation is wrong. A
                    // long stay here leads to the stall branch below.
                    repaint();
                } else {
                    // check if the last frame was more than 2 seconds ago
                    if (loopStart - lastFrameTime > 2000 && lastFrameTime != 0) {
                        // pause and resume the music and the top screen
                        hideNotify();
                        // After a stall of over 2 s, the music and top screen are paused and
                        // resumed. Screens still receive the full gap as elapsed.
                        showNotify();
                    }
                    // Every screen is updated, bottom to top, with the same elapsed value.
                    int count = this.screenStack.size();
                    for (int i = 0; i < count; i++)
                        ((Screen) this.screenStack.elementAt(i)).update(loopStart - lastFrameTime);
                    // update frame time
                    lastFrameTime = System.currentTimeMillis();
                    // Taken after the updates, so update time is not counted in the next elapsed
                    // value.
                    lastFpsStamp = lastFrameTime;
                }
            }
        }
    }

    private static int fps = 0;
    private static long fpsWindowTime = 0;
    private static int fpsFrames = 0;
    private static long lastFpsStamp = 0;
    /**
     * paint
     * 
     * @param g Graphics to paint to
     */
    public final void paint (Graphics g) {
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();

        // Only a portrait-versus-landscape mismatch counts. A square screen never triggers it.
        if (defaultWidth < defaultHeight && screenWidth > screenHeight || defaultWidth > defaultHeight
                && screenWidth < screenHeight) { // Wrong orientation
            skipRender = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (Resources.images[0] == null) {
                // Loaded in this paint and drawn on a later one.
                Resources.loadImage(0);
            } else {
                g.drawImage(Resources.images[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Swaps width and height without a temporary. For example, 320x240 becomes 240x320, so
            // layout keeps the design orientation.
            screenHeight = screenWidth + screenHeight;
            screenWidth = screenHeight - screenWidth;
            screenHeight = screenHeight - screenWidth;
            return;
        }
        skipRender = false;

        // The first screen is created in the first correctly oriented paint, after the screen size
        // is known.
        if (!this.started) {
            this.started = true;
            Screen screen = new GameScreen(this);
            KeyInput.reset();
            screen.init();
            this.screenStack.addElement(screen);
        }
        
        int s = this.screenStack.size();
        // if screen stack is not empty
        if (s > 0) {
            // flush the canvas
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // reset color and clip
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            // paint bottom to top
            for (int i = 0; i < s; i++) 
                ((Screen) this.screenStack.elementAt(i)).paint(g);
        }
    }
    
    public final void keyPressed (int k) {
        // Keys are ignored while the orientation is wrong.
        if (skipRender) return;
        // Engine sees a press before the top screen does.
        KeyInput.press(k);
        if (this.screenStack.size() > 0)
            ((Screen) this.screenStack.lastElement()).keyPressed(k);
    }
    
    public final void keyReleased (int k) {
        if (skipRender) return;
        if (this.screenStack.size() > 0)
            ((Screen) this.screenStack.lastElement()).keyReleased(k);
        // Engine sees a release after the top screen does.
        KeyInput.release(k);
    }

}
