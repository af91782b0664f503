package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.config.ConfigFile;
import sk.minotra.config.Persistable;
import sk.minotra.d.GameScreen;
import sk.minotra.font.BitmapFont;
import sk.minotra.sound.SoundPlayer;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Particles;
import sk.minotra.util.Rect;

/**
 * The canvas, designed for 240x320. It shows one screen at a time, chosen by number: 3 main menu,
 * 4 level, 5 and 7 the world pages with the player's stars (the menu's shop/profile item has no
 * shop in this build), 8 level select. Every 40 ms the screen is updated and painted. It also
 * keeps the player's stars per level, saved in one record store.
 */
public final class GameEngine extends Canvas implements Runnable, Persistable {
    public static int screenWidth;
    public static int screenHeight;
    public static int deviceWidth;
    public static int deviceHeight;
    public static int centerX;
    public static int buttonWidth = 100;
    public static int buttonHeight = 30;
    public static int margin = 4;
    public static int padding = 4;
    public static int columnGap = 20;
    public static int rowGap = 4;
    public static int textGap = 2;
    public static int panelWidth = 200;
    public static int panelHeight = 36;
    /** Half the screen: the centre of the play area, around which the pause menu is stacked. */
    public static int gameAreaWidth;
    public static int gameAreaHeight;
    /** The bottom-right button of the menus. */
    public static Rect actionRect = null;
    public static SoundPlayer sound = null;
    public static ConfigFile achievements = null;

    static {
        String size = "240x320";
        screenWidth = Integer.parseInt(size.substring(0, size.indexOf('x')));
        screenHeight = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        centerX = screenWidth >> 1;
        gameAreaWidth = screenWidth >> 1;
        gameAreaHeight = screenHeight >> 1;
    }

    public BitmapFont textRenderer;
    /** The world shown or played, 0 to 2. */
    public int currentPage = 0;
    /** Stars per world, filled by StatsScreen. */
    public int[] pageTotals = new int[3];
    /** Stars per level, 0 to 3. */
    public int[] levelScores = new int[60];
    public boolean[] levelUnlocked = new boolean[60];
    public int selectedLevel = 0;
    private GameScreen screen = null;
    private Thread thread = null;

    public GameEngine() {
        setFullScreenMode(true);
        deviceWidth = getWidth();
        deviceHeight = getHeight();
        KeyInput.canvas = this;
        KeyInput.reset();
        sound = new SoundPlayer(1);
        sound.load(Tracks.FILES, Tracks.TYPES, Tracks.FLAGS);
        achievements = new ConfigFile("launcherStars.conf", this);
        if (!achievements.load()) {
            achievements.create();
        }
        Resources.loadTexts("en");
        Resources.loadSprites(Resources.SHARED_SPRITES);
        textRenderer = Resources.loadFont();
        setState(3);
        thread = new Thread(this);
        thread.start();
    }

    /** Leaves the current screen, then builds and shows screen n. */
    public synchronized void setState(int n) {
        if (screen != null) {
            screen.releaseResources();
        }
        switch (n) {
            case 4:
                screen = new LevelScreen(this);
                break;
            case 5:
            case 7:
                screen = new StatsScreen(this);
                break;
            case 8:
                screen = new LevelSelectScreen(this);
                break;
            default:
                screen = new MainMenuScreen(this);
                break;
        }
        log("screen " + n);
        screen.initLevel();
        refresh();
    }

    public void refresh() {
        repaint();
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One update of the screen and the particles. */
    public synchronized void tick() {
        screen.update();
        Particles.update();
    }

    void stop() {
        thread = null;
    }

    protected synchronized void paint(Graphics g) {
        screen.paint2(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
        screen.onActionPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        screen.handleKey(keyCode);
        KeyInput.release(keyCode);
    }

    protected void hideNotify() {
        LevelScreen.openMenu();
    }

    /** Total stars over all levels. */
    public int getUnlockedCount() {
        int total = 0;
        for (int i = 0; i < levelScores.length; i++) {
            total += levelScores[i];
        }
        return total;
    }

    /** Stars needed to play level n. */
    public static int requiredStars(int n) {
        return (n << 1) - 1;
    }

    public static void log(String s) {
        System.out.println(s);
    }

    public void load(DataInputStream in) throws IOException {
        for (int i = 0; i < levelScores.length; i++) {
            levelScores[i] = in.readInt();
        }
    }

    public void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < levelScores.length; i++) {
            out.writeInt(levelScores[i]);
        }
    }
}
