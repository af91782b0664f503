package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.d.GameScreen;

/**
 * The jobs of the launch puzzle, driven through GameEngine's keys in the headless emulator. The
 * engine's own loop is stopped, so each test steps it (update, then paint) itself. The exit test
 * ends the MIDlet and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchJobsTest {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, BACK = -7;
    static GameEngine engine;
    static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "sk.minotra.Exit", "--propertiesjad", "src/main/resources/game.jad" });
        for (int i = 0; i < 100 && engine == null; i++) {
            Thread.sleep(50);
            if (org.microemu.MIDletBridge.getMIDletAccess() != null) {
                engine = (GameEngine) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            }
        }
        engine.stop();
        Thread.sleep(100);
        g = Image.createImage(240, 320).getGraphics();
    }

    static void step(int n) {
        for (int i = 0; i < n; i++) {
            engine.tick();
            engine.paint(g);
        }
    }

    static void key(int code) {
        engine.keyPressed(code);
        step(1);
        engine.keyReleased(code);
        step(1);
    }

    static GameScreen screen() throws Exception {
        return (GameScreen) get(engine, "screen");
    }

    static Object get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int level(String field) throws Exception {
        Field f = LevelScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(screen());
    }

    /** Back to the main menu with no stars, sound on. */
    static void toMenu() throws Exception {
        java.util.Arrays.fill(engine.levelScores, 0);
        GameEngine.sound.setEnabled(true);
        engine.setState(3);
    }

    /** From the menu into world page, level slot. */
    static void toLevel(int page, int slot) throws Exception {
        toMenu();
        key(FIRE);
        for (int i = 0; i < page; i++) {
            key(RIGHT);
        }
        key(FIRE);
        for (int i = 0; i < slot; i++) {
            key(RIGHT);
        }
        key(FIRE);
        assertTrue(screen() instanceof LevelScreen);
    }

    /** Aims by holding a key for some updates, charges fully and launches, then waits for rest. */
    static void shoot(int aimKey, int aimSteps) throws Exception {
        if (aimKey != 0) {
            engine.keyPressed(aimKey);
            step(aimSteps);
            engine.keyReleased(aimKey);
        }
        engine.keyPressed(FIRE);
        step(20);
        engine.keyReleased(FIRE);
        for (int i = 0; i < 2000 && Ball.phase != 0 || i == 0; i++) {
            step(1);
        }
        assertEquals(0, Ball.phase);
    }

    static String shots() throws Exception {
        Field f = LevelScreen.class.getDeclaredField("remainingText");
        f.setAccessible(true);
        return new String((char[]) f.get(null));
    }

    @Test
    public void aMenuCyclesItemsAndTogglesSound() throws Exception {
        toMenu();
        key(RIGHT);
        assertEquals(3, get(screen(), "focusIndex"));
        key(FIRE);
        assertFalse(GameEngine.sound.isEnabled());
        key(FIRE);
        assertTrue(GameEngine.sound.isEnabled());
        key(LEFT);
        key(LEFT);
        assertEquals(5, get(screen(), "focusIndex"));
        key(RIGHT);
        assertEquals(2, get(screen(), "focusIndex"));
    }
}
