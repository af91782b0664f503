package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

import sk.minotra.sound.SoundPlayer;
import sk.minotra.input.KeyInput;
import sk.minotra.screens.LanguageScreen;
import sk.minotra.screens.Screen;

/**
 * Keeps a stack of screens, updates all of them on its own thread at most every 40 ms and paints
 * them bottom to top.
 */
public final class GameScreen extends GameCanvas implements Runnable, GlobalEventListener, KeyListener {

    /** Width of screen buffer, in pixels. */
    public static int screenWidth = 0;
    /** Height of screen buffer, in pixels. */
    public static int screenHeight = 0;
    /** Configured width (parsed from the built-in resolution string). */
    private static int configuredWidth = 0;
    /** Configured height (parsed from the built-in resolution string). */
    private static int configuredHeight = 0;

    /** Stack of active screens (activity hierarchy). */
    private Vector sceneStack = new Vector();
    /** Timestamp of last main loop iteration. */
    private long lastFrameTime;
    /** Whether game is paused (app backgrounded). */
    private boolean paused;
    /** True while canvas is painting. */
    public boolean painting;
    /** True while switching scenes/states. */
    public boolean switching;
    /** True while a screen replacement is in progress; the main loop idles meanwhile. */
    private volatile boolean transitioning;
    /** True once initial assets and first screen are entered. */
    private boolean initialized;
    /** True if device orientation mismatches configured orientation. */
    private boolean wrongOrientation;

    private static int pendingSwitchCountdown;
    private static int pendingSceneIndex;

    public static boolean fullScreen = false;

    public static boolean debugMode = false;

    public static String locale = null;

    /** Audio player instance. */
    public static SoundPlayer audio;
    private UiApplication application;

    static {
        // Split at "x": "320x240" gives 320 wide and 240 high. If parsing fails, the exception is
        // swallowed and any size not yet parsed stays 0.
        String config = "320x240"; // configuration "320x240" or similar
        screenWidth = screenHeight = configuredWidth = configuredHeight = 0;

        try {
            screenWidth = configuredWidth = Integer.valueOf(config.substring(0, config.indexOf("x"))).intValue();
            screenHeight = configuredHeight = Integer.valueOf(config.substring(config.indexOf("x") + 1)).intValue();
        } catch(Exception ex) {
        }
    }

    public GameScreen() {
        // false keeps normal key events, so keyPressed and keyReleased are called.
        super(false);
        super.setFullScreenMode(true);

        // spustit hru. posledna inicializacia...
        (thread = new Thread(this)).start();
        paused = painting = switching = transitioning = initialized = false;
        lastFrameTime = 0;

        KeyInput.canvas = (Canvas)this;

        wrongOrientation = false;
        // -1 means no music change is pending; run only counts down while the value is above 0.
        pendingSwitchCountdown = -1;

        audio = new SoundPlayer(GameConstants.musicPaths.length);
        audio.load(GameConstants.musicPaths, GameConstants.zeroBytes, GameConstants.fourBytes);
        
        application = UiApplication.getUiApplication();
        application.addGlobalEventListener(this);
        application.addKeyListener(this);
    }
    

    /**
     * True if any comma-separated item, after trimming, starts with entry: "en, sk" with "sk" is
     * true. This is a prefix test, so "sk" also matches "skx", and an empty entry always matches.
     * A null list gives false.
     */
    public static boolean containsEntry(String list, String entry) {
        if(list == null) {
            return false;
        }

        while(true) {
            list = list.trim();

            if(list.startsWith(entry)) {
                return true;
            }

            int commaPos = list.indexOf(",");

            if(commaPos < 0) {
                list = "";
            } else {
                list = list.substring(commaPos + 1, list.length());
            }

            if(list == "") {
                return false;
            }
        }
    }

    /** Pauses or resumes the game on system events. */
    public final void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
        // Only this event id is handled: data0 1 pauses, 2 resumes, any other value is ignored.
        if(guid == 5961289116197897667L) {
            if(data0 == 1) {
                hideNotify();
            } else if(data0 == 2) {
                showNotify();
            }
        }
    }


    public final boolean keyDown(int keyCode, int time) {
        // Select and escape go through keyPressed with this canvas's own codes; true reports the
        // key as handled.
        if(KeyInput.isSelectKey(Keypad.key(keyCode))) {
            keyPressed(4098);
            return true;
        } else if(Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
            keyPressed(27);
            return true;
        }

        return false;
    }

    public final boolean keyChar(char character, int status, int time) {
        return false;
    }

    public final boolean keyRepeat(int keyCode, int time) {
        return false;
    }

    public final boolean keyStatus(int keyCode, int time) {
        return false;
    }

    public final boolean keyUp(int keyCode, int time) {
        if(KeyInput.isSelectKey(Keypad.key(keyCode))) {
            keyReleased(4098);
            return true;
        } else if(Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
            keyReleased(27);
            return true;
        }

        return false;
    }

    /**
     * Schedules the given music track to start after a short delay.
     *
     * @param scene track index
     */
    public final void requestSceneChange(int scene) {
        // Ignored while paused. A new request overwrites one still counting down; 10 loop steps of
        // at least 40 ms is at least 400 ms.
        if(paused) {
            return;
        }

        pendingSceneIndex = scene;
        pendingSwitchCountdown = 10;
    }

    /**
     * Switch current screen.
     *
     * @param replacement new screen
     */
    public final void replaceScene(Screen replacement) {
        // The top screen is left and removed, so at least one screen must be on the stack. Screens
        // below the top stay.
        if(replacement == null || sceneStack.size() == 0) {
            return;
        }

        KeyInput.reset();
        // switching makes paint return at once and transitioning makes run idle, so neither uses
        // the stack while it changes. The wait below covers a paint already running.
        switching = transitioning = true;

        // stop drawing...
        while(painting) {
            try {
                Thread.sleep(5L);
            } catch(InterruptedException ex) {
            }
        }

        // release previous screen...
        synchronized(sceneStack) {
            ((Screen)sceneStack.lastElement()).leave();
            sceneStack.removeElement(sceneStack.lastElement());

            // garbage collect...
            System.gc();

            // enter new screen
            replacement.enter();
            sceneStack.addElement(replacement);
        }
        // Restarted so the new screen's first update does not count the time spent in the swap.
        lastFrameTime = System.currentTimeMillis();
        switching = transitioning = false;
    }

    /** Called when app is hidden/backgrounded. */
    public final void hideNotify() {
        if(paused) {
            return;
        }

        // The flag keeps repeated calls from stopping audio twice, and showNotify only calls
        // onBack after a matching pause.
        paused = true;
        audio.stopAll();
    }

    /** Called when app is shown/foregrounded. */
    public final void showNotify() {
        if(!paused) {
            return;
        }

        paused = false;
        if(sceneStack.size() > 0) {
            ((Screen)sceneStack.lastElement()).onBack();
        }
        super.repaint();
    }

    /** Main game loop. */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();

        while(Thread.currentThread() == thread) {
            // nechaj bezat hru...
            if(transitioning) {
                continue;
            }

            // nemaj prilis hladny procesor...
            Thread.yield();
            long currentTime = System.currentTimeMillis();

            if(currentTime - lastFrameTime < 40) {
                continue;
            }

            // Until the first screen is entered, and while orientation is wrong or the game is
            // paused, the loop only repaints and keeps the frame time current, so no elapsed time
            // builds up.
            if(!initialized || wrongOrientation || paused) {
                super.repaint();
                lastFrameTime = currentTime;
                continue;
            }

            if(!switching) {
                // A gap over 2000 ms is treated as a stall: the music stops and the top screen
                // gets onBack.
                if(currentTime - lastFrameTime > 2000) {
                    // long stall: pause and resume the game
                    hideNotify();
                    showNotify();
                }
            }

            // countdown for the delayed music start
            if(pendingSwitchCountdown > 0) {
                // At 0 the track starts; if play fails, it tries again 10 frames later.
                pendingSwitchCountdown--;

                if(pendingSwitchCountdown == 0) {
                    // stop the current song and play the requested one
                    audio.stopAll();

                    if(!audio.play(pendingSceneIndex, -1)) {
                        // nepodarilo sa spustit hudbu...
                        pendingSwitchCountdown = 10; // pocka trocha dalej...
                    }
                }
            }

            // update every screen on the stack
            synchronized(sceneStack) {
                for(int i = 0, numScreens = sceneStack.size(); i < numScreens; ++i) {
                    ((Screen)sceneStack.elementAt(i)).update(currentTime - lastFrameTime);
                }
            }

            // Past the 40 ms check this is always true, so lastFrameTime becomes currentTime.
            if(currentTime > lastFrameTime) {
                lastFrameTime += currentTime - lastFrameTime;
            }
        }
    }

    private static Thread thread;

    /** Paint current screen plus overlay screens. */
    public final void paint(Graphics g) {
        if(switching) {
            return;
        }

        // The screen size follows the clip on every paint, so the buffer size can change at run
        // time.
        screenHeight = g.getClipHeight();
        screenWidth = g.getClipWidth();

        // Wrong means the screen's longer side differs from the configured one; a square
        // configuration or square screen never counts as wrong.
        if(configuredWidth < configuredHeight && screenWidth > screenHeight || configuredWidth > configuredHeight && screenWidth < screenHeight) { // orientacia nie je spravna
            wrongOrientation = true;
        } else {
            wrongOrientation = false;
        }

        if(wrongOrientation) { // orientacia nie je spravna...
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // preloadnutie obrázka
            if(GraphicsResources.images[0] == null) {
                // Loaded on one paint and drawn centred on black from the next paint on.
                GraphicsResources.loadImageById(0);
            } else {
                g.drawImage(GraphicsResources.images[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER|Graphics.HCENTER);
            }

            return;
        }

        // first paint: load resources and enter the first screen
        if(!initialized) {
            GraphicsResources.resetPaths();
            GraphicsResources.updateSeason();

            initialized = true;

            Screen[] screens = new Screen[] {
                    new LanguageScreen(this)
            };

            for(int i = 0; i < screens.length; ++i) {
                KeyInput.reset();
                screens[i].enter();
                sceneStack.addElement(screens[i]);
            }
        }

        if(sceneStack.size() > 0) {
            // Set only while the lock is held: an update that holds it and waits for painting to
            // end (replaceScene, GameMenu.buildMenu) would otherwise wait for this paint forever.
            synchronized(sceneStack) {
                // replaceScene waits while this is true, so the stack is not changed mid-paint.
                painting = true;

                // vyfukaj pozadie
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);

                for(int i = 0, n = sceneStack.size(); i < n; ++i) {
                    ((Screen)sceneStack.elementAt(i)).paint(g);
                }

                painting = false;
            }
        }
    }

    /** Maps letter keys to digit keys: s->4, f->6, d->5, e->2, x->8; returns 0 for ignored keys. */
    private static int mapKey(int key) {
        if(key == 115) {
            key = 52;
        } else if(key == 102) {
            key = 54;
        } else if(key == 100) {
            key = 53;
        } else if(key == 101) {
            key = 50;
        } else if(key == 120) {
            key = 56;
        } else if(key == 97 || key == 8 || key == 32 || key == 106 || key == 117 || key == 107 || key == 104 || key == 110 || key == 108 || key == 103 || key == 99 || key == 114) { // a, backspace, space, j, u, k, h, n, l, g, c, r
            // ignored key
            return 0;
        }

        return key;
    }

    /**
     * Forwards key presses to the input state.
     */
    public final void keyPressed(int keyCode) {
        if(wrongOrientation) { // orientacia nie je spravna
            return;
        }

        keyCode = mapKey(keyCode); // ok, mapping...

        // Keys that mapKey ignores never reach KeyInput or the screens.
        if(keyCode == 0) { // ignored key
            return;
        }

        KeyInput.press(keyCode);

        if(sceneStack.size() > 0) {
            sceneStack.lastElement();
        }
    }

    /**
     * Forwards key releases to the top screen and the input state.
     */
    public final void keyReleased(int keyCode) {
        if(wrongOrientation) { // orientacia nie je spravna
            return;
        }

        keyCode = mapKey(keyCode); // ok, mapping...

        if(keyCode == 0) { // ignored key
            return;
        }

        // The top screen handles the key before KeyInput.release is called for it.
        if(sceneStack.size() > 0) {
            ((Screen)sceneStack.lastElement()).keyPressed(keyCode);
        }

        KeyInput.release(keyCode);
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }
} // trieda GameScreen
