/*
 * Drives the menus and the launch puzzle end to end on the headless emulator by sending key codes
 * to the one GameEngine the MIDlet shows, then reading private state by reflection. startMidlet
 * runs once: it stops the engine's thread and captures the emulator's repaint lock. After that,
 * step, key, shoot and playOut advance frames by hand under that lock. Every test shares the
 * engine and the static state of Ball, Board, LevelScreen and the sound player, so each one starts
 * from toMenu, directly or through toLevel, which zeroes the stars and turns sound off before the
 * test goes on.
 */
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
    /**
     * FIRE, UP, DOWN, LEFT and RIGHT are the MIDP codes of keypad keys 5, 2, 8, 4 and 6
     * (Canvas.KEY_NUM5 is 53).
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, BACK = -7;
    /**
     * Set once in startMidlet and shared by every test, so whatever one test leaves on the current
     * screen is where the next begins.
     */
    static GameEngine engine;
    /**
     * Painting into this off-screen 240x320 image lets step draw a frame without going through the
     * emulator's display.
     */
    static Graphics g;
    /**
     * MicroEmulator's event dispatcher drops its pending paint under this lock, not under the one
     * its put holds, so a repaint from the test thread could meet a half-dropped paint. Stepping
     * holds it too.
     */
    static Object repaintLock;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The record store lives in memory, so stars saved during the run are readable again by a
        // second GameEngine in jStarsAreKeptAfterARestart.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "sk.minotra.Exit", "--propertiesjad", "src/main/resources/game.jad" });
        // Polls up to 100 times, 50 ms apart, for the MIDlet's current displayable; if it never
        // appears, engine stays null and the stop call below throws, failing the whole class.
        for (int i = 0; i < 100 && engine == null; i++) {
            Thread.sleep(50);
            if (org.microemu.MIDletBridge.getMIDletAccess() != null) {
                engine = (GameEngine) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            }
        }
        // stop clears the thread field so run leaves its loop at the next check; waiting 100 ms,
        // longer than one 40 ms frame, lets a tick already under way finish before the tests step
        // by hand.
        engine.stop();
        Thread.sleep(100);
        g = Image.createImage(240, 320).getGraphics();
        // Reads the private lock out of the dispatcher held by the Display of this MIDlet.
        Field dispatcher = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
        Field lock = org.microemu.device.ui.EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
        dispatcher.setAccessible(true);
        lock.setAccessible(true);
        repaintLock = lock.get(dispatcher.get(javax.microedition.lcdui.Display.getDisplay(Exit.instance)));
    }

    /**
     * One step is one frame, with no 40 ms sleep: an update, then a paint into g. Both engine
     * methods are also synchronized on the engine, so the lock order is always repaintLock, then
     * engine.
     */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            synchronized (repaintLock) {
                engine.tick();
                engine.paint(g);
            }
        }
    }

    /**
     * Screens act on a press through onActionPressed and on a release through handleKey, so a
     * frame follows each half to let either take effect before the next key.
     */
    static void key(int code) {
        synchronized (repaintLock) {
            engine.keyPressed(code);
        }
        step(1);
        synchronized (repaintLock) {
            engine.keyReleased(code);
        }
        step(1);
    }

    static GameScreen screen() throws Exception {
        // Reads the engine's private screen field, the screen that setState last built.
        return (GameScreen) get(engine, "screen");
    }

    static Object get(Object owner, String field) throws Exception {
        // getDeclaredField finds only fields declared by the owner's runtime class itself; an int
        // field comes back as an Integer, which is why tests can compare it with assertEquals(3,
        // ...).
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int level(String field) throws Exception {
        // getInt throws IllegalArgumentException when the current screen is not a LevelScreen, so
        // this works only on a level.
        Field f = LevelScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(screen());
    }

    /** Back to the main menu with no stars, sound off (no test JVM has a MIDI line). */
    static void toMenu() throws Exception {
        java.util.Arrays.fill(engine.levelScores, 0);
        GameEngine.sound.setEnabled(false);
        // State 3 falls into the default branch of setState and builds a new MainMenuScreen.
        engine.setState(3);
    }

    /** From the menu into world page, level slot. */
    static void toLevel(int page, int slot) throws Exception {
        // With all stars cleared only level 0 is open (requiredStars(0) is -1), so the callers use
        // slot 0 of world 0.
        toMenu();
        // FIRE on the menu opens the world pages, RIGHT turns them, FIRE opens level select on
        // that world, RIGHT moves the slot and FIRE starts the level.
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
        shoot(aimKey, aimSteps, 20);
    }

    static void shoot(int aimKey, int aimSteps, int charge) throws Exception {
        if (aimKey != 0) {
            engine.keyPressed(aimKey);
            step(aimSteps);
            engine.keyReleased(aimKey);
        }
        engine.keyPressed(FIRE);
        step(charge);
        engine.keyReleased(FIRE);
        // && binds before ||, so the loop always takes one step, even when the ball is already at
        // rest, and then keeps stepping while it rolls, up to 2000 steps.
        for (int i = 0; i < 2000 && Ball.phase != 0 || i == 0; i++) {
            step(1);
        }
        assertEquals(0, Ball.phase);
    }

    static String shots() throws Exception {
        // remainingText is a static char array showing shots left over shots in total, such as
        // "7/8".
        Field f = LevelScreen.class.getDeclaredField("remainingText");
        f.setAccessible(true);
        return new String((char[]) f.get(null));
    }

    /** Aims left and right of straight up for each shot in turn until the level is over. */
    static void playOut() throws Exception {
        // Pairs of aim key and updates held; {0, 0} fires straight up. Shots go round these eight
        // by i % 8 while state 1 (play) lasts.
        int[][] aims = { { 0, 0 }, { LEFT, 3 }, { RIGHT, 6 }, { LEFT, 2 }, { RIGHT, 4 }, { LEFT, 5 }, { RIGHT, 10 }, { LEFT, 4 } };
        for (int i = 0; level("state") == 1; i++) {
            shoot(aims[i % aims.length][0], aims[i % aims.length][1]);
        }
        // Forty more frames before the callers read the result screen.
        step(40);
    }

    /** Empties the column above the ball (rows 2 to 7 of column 4), then puts flags in cells of it. */
    static void column(int[] rows, int[] flags) {
        // The board is 8 cells wide here, so cell (column 4, row r) is r * 8 + 4; row 4 is cell
        // 36.
        for (int row = 2; row < 8; row++) {
            Board.clear(row * 8 + 4);
        }
        for (int i = 0; i < rows.length; i++) {
            Board.cells[rows[i] * 8 + 4] = flags[i];
            // The balls test a cell's mark before its flags, so a flag set without its mark would
            // never be hit.
            CellMarks.mark(4, rows[i], true);
        }
    }

    static int resultItem() throws Exception {
        // The highlighted button of the pause or result menu: the tests reach resume at 2, restart
        // at 3, music at 4 and main menu at 5 while paused, and main menu at 7, retry at 8 and
        // next at 9 on a result.
        return level("selectedItem");
    }

    @Test
    public void aMenuCyclesItemsAndTogglesSound() throws Exception {
        // The menu's focus runs from 2 to 5 and wraps both ways: RIGHT from 2 gives 3, two LEFTs
        // from 3 give 5, RIGHT from 5 gives 2. Item 3 toggles the sound that toMenu turned off.
        toMenu();
        key(RIGHT);
        assertEquals(3, get(screen(), "focusIndex"));
        key(FIRE);
        assertTrue(GameEngine.sound.isEnabled());
        key(FIRE);
        assertFalse(GameEngine.sound.isEnabled());
        key(LEFT);
        key(LEFT);
        assertEquals(5, get(screen(), "focusIndex"));
        key(RIGHT);
        assertEquals(2, get(screen(), "focusIndex"));
    }

    @Test
    public void bFifthItemShowsTheStarsPerWorld() throws Exception {
        toMenu();
        // Two RIGHTs take the focus from 2 to 4, the item that opens the stats page; its text
        // reflects the 2 stars put on level 3.
        engine.levelScores[3] = 2;
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        assertTrue(screen() instanceof StatsScreen);
        assertEquals("2/60", new String((char[]) get(screen(), "pageText")));
        key(BACK);
        assertTrue(screen() instanceof MainMenuScreen);
    }

    @Test
    public void cWorldIsPickedOnItsPage() throws Exception {
        toMenu();
        // Level 25 lies in world 1 (levels 20 to 39), so its 3 stars show on page 1.
        engine.levelScores[25] = 3;
        key(FIRE);
        assertTrue(screen() instanceof StatsScreen);
        key(RIGHT);
        assertEquals(1, engine.currentPage);
        assertEquals("3/60", new String((char[]) get(screen(), "pageText")));
        // Two RIGHTs from page 1 stop at page 2, the last page, rather than wrapping.
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, engine.currentPage);
        key(LEFT);
        key(FIRE);
        assertTrue(screen() instanceof LevelSelectScreen);
        assertEquals(1, engine.currentPage);
        // Level select opens on the first level of the world: 20 levels per world, so page 1
        // starts at 20.
        assertEquals(20, engine.selectedLevel);
        key(BACK);
        assertTrue(screen() instanceof StatsScreen);
    }

    @Test
    public void dLevelIsPickedAndUnlocksByStars() throws Exception {
        toMenu();
        engine.levelScores[0] = 2;
        key(FIRE);
        key(FIRE);
        // level n needs 2n - 1 stars
        assertTrue(engine.levelUnlocked[1]);
        assertFalse(engine.levelUnlocked[2]);
        key(LEFT);
        // LEFT from slot 0 wraps to 19; DOWN from 19 then lands on 3 (19 + 4 = 23, wrapped within
        // 20), and two LEFTs reach 1.
        assertEquals(19, get(screen(), "selectedItem"));
        key(DOWN);
        assertEquals(3, get(screen(), "selectedItem"));
        key(LEFT);
        key(LEFT);
        key(FIRE);
        assertTrue(screen() instanceof LevelScreen);
        assertEquals(1, engine.selectedLevel);
        assertEquals(1, level("index"));
        assertEquals("8/8", shots());
    }

    @Test
    public void eShotIsAimedChargedAndClearsTargets() throws Exception {
        toLevel(0, 0);
        // start (216, 408) of a 480-wide board is column 4 of the bottom row, here at (132, 256)
        Field x = Ball.class.getDeclaredField("startX");
        Field y = Ball.class.getDeclaredField("startY");
        x.setAccessible(true);
        y.setAccessible(true);
        // Ball keeps its start with 8 fraction bits, hence the shift.
        assertEquals(132, x.getInt(null) >> 8);
        assertEquals(256, y.getInt(null) >> 8);
        int targets = Board.countCoins();
        engine.keyPressed(LEFT);
        step(3);
        engine.keyReleased(LEFT);
        assertEquals(96, Ball.getAngle());
        engine.keyPressed(FIRE);
        step(30);
        assertEquals(15, Ball.hitCount - Ball.shownHitCount);
        engine.keyReleased(FIRE);
        // Releasing FIRE starts the roll (phase 1) and spends one of the 8 shots.
        assertEquals(1, Ball.phase);
        assertEquals("7/8", shots());
        // fire while the ball rolls neither launches nor spends a shot
        key(FIRE);
        assertEquals("7/8", shots());
        for (int i = 0; i < 500 && Ball.phase != 0; i++) {
            step(1);
        }
        assertEquals(0, Ball.phase);
        assertTrue(LevelScreen.score > 0);
        // Each target cleared adds one to the score, so the targets left are those at the start
        // minus the score.
        assertEquals(targets - LevelScreen.score, Board.countCoins());
    }

    @Test
    public void fPauseMenuResumesRestartsTogglesMusicAndLeaves() throws Exception {
        toLevel(0, 0);
        shoot(0, 0);
        assertTrue(LevelScreen.score > 0);
        key(BACK);
        assertEquals(2, level("state"));
        assertEquals(2, resultItem());
        key(DOWN);
        // Restart resets the score, the shots and the board's 8 targets.
        key(FIRE);
        assertEquals(1, level("state"));
        assertEquals(0, LevelScreen.score);
        assertEquals("8/8", shots());
        assertEquals(8, Board.countCoins());
        key(BACK);
        key(DOWN);
        key(DOWN);
        // Item 4 turns the music on, since toMenu turned it off; two UPs then go back to resume.
        key(FIRE);
        assertTrue(GameEngine.sound.isEnabled());
        key(UP);
        key(UP);
        key(FIRE);
        assertEquals(1, level("state"));
        key(BACK);
        // UP from item 2 wraps to 5, which leaves the level for the main menu.
        key(UP);
        assertEquals(5, resultItem());
        key(FIRE);
        assertTrue(screen() instanceof MainMenuScreen);
    }

    @Test
    public void gResultGivesStarsAndOffersNextRetryAndMenu() throws Exception {
        toLevel(0, 0);
        playOut();
        assertEquals(3, level("state"));
        // The stars earned by the level just ended are copied into levelScores[0].
        int stars = level("starfoo");
        assertTrue(stars > 0);
        assertEquals(stars, engine.levelScores[0]);
        // the stars just earned are not yet counted when the default button is chosen: retry
        assertEquals(8, resultItem());
        key(FIRE);
        assertEquals(1, level("state"));
        assertEquals(0, engine.selectedLevel);
        assertEquals("8/8", shots());
        // On the second clear, level 0's stars are counted and level 1 is open, so the default
        // button is next (9), which starts level 1.
        playOut();
        assertEquals(9, resultItem());
        key(FIRE);
        assertEquals(1, engine.selectedLevel);
        assertEquals(1, level("index"));
        assertEquals(1, level("state"));
        playOut();
        while (resultItem() != 7) {
            key(LEFT);
        }
        key(FIRE);
        assertTrue(screen() instanceof MainMenuScreen);
    }

    @Test
    public void hFailedResultKeepsStarsAndOffersNoNext() throws Exception {
        toLevel(0, 0);
        // fire released before any update charges the ball: the shot is spent, nothing rolls
        for (int i = 0; i < 8; i++) {
            // Eight presses and releases with no step between them spend every shot, so two frames
            // bring the result (state 3) with no stars.
            engine.keyPressed(FIRE);
            engine.keyReleased(FIRE);
        }
        step(2);
        assertEquals(3, level("state"));
        assertEquals(0, level("starfoo"));
        assertEquals(0, engine.levelScores[0]);
        assertEquals(8, resultItem());
        key(RIGHT);
        key(RIGHT);
        // With no next level the selection moves between 7 and 8 only, so two RIGHTs come back to
        // retry.
        assertEquals(8, resultItem());
        key(FIRE);
        assertEquals(1, level("state"));
        assertEquals(0, engine.selectedLevel);
    }

    @Test
    public void iEndingFollowsTheLastLevel() throws Exception {
        toMenu();
        // 2 stars on each of levels 0 to 58 makes 118, at least the 117 that level 59 needs.
        java.util.Arrays.fill(engine.levelScores, 0, 59, 2);
        key(FIRE);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        // Level select opens world 2 on level 40, and LEFT wraps it to 59, the last level.
        key(LEFT);
        key(FIRE);
        assertEquals(59, engine.selectedLevel);
        assertEquals(2, engine.currentPage);
        playOut();
        assertEquals(3, level("state"));
        assertTrue(((Boolean) get(screen(), "isLastLevel")).booleanValue());
        assertTrue(engine.levelScores[59] > 0);
        assertEquals(7, resultItem());
        // no next level: the selection cycles through the two drawn buttons
        key(RIGHT);
        key(RIGHT);
        assertEquals(7, resultItem());
        key(FIRE);
        assertTrue(screen() instanceof MainMenuScreen);
    }

    @Test
    public void jStarsAreKeptAfterARestart() throws Exception {
        toLevel(0, 0);
        playOut();
        int stars = engine.levelScores[0];
        assertTrue(stars > 0);
        // The new engine reads the stars back from the in-memory record store.
        GameEngine restarted = new GameEngine();
        restarted.stop();
        // The second engine's constructor pointed KeyInput at itself; this points it back at the
        // engine the tests drive.
        sk.minotra.util.KeyInput.canvas = engine;
        assertEquals(stars, restarted.levelScores[0]);
        assertEquals(0, restarted.levelScores[1]);
    }

    @Test
    public void rHazardsEndTheShot() throws Exception {
        toLevel(0, 0);
        // Water in row 4 stops the ball and stays, with no score.
        column(new int[] { 4 }, new int[] { CellFlags.water });
        shoot(0, 0);
        assertEquals(CellFlags.water, Board.cells[4 * 8 + 4]);
        assertEquals(0, LevelScreen.score);
        // The spike in row 6 is cleared, yet the ball goes no further, so the gem above it stays;
        // two shots are now spent.
        column(new int[] { 6, 3 }, new int[] { CellFlags.spike, CellFlags.gem });
        shoot(0, 0);
        assertEquals(0, Board.cells[6 * 8 + 4]);
        assertEquals(CellFlags.gem, Board.cells[3 * 8 + 4]);
        assertEquals(0, LevelScreen.score);
        assertEquals("6/8", shots());
    }

    @Test
    public void sDoorsOpenWithAKeyOrASwitch() throws Exception {
        toLevel(0, 0);
        // A door without a key blocks the ball, so the gem behind it stays.
        column(new int[] { 4, 3 }, new int[] { CellFlags.door, CellFlags.gem });
        shoot(0, 0);
        assertEquals(CellFlags.door, Board.cells[4 * 8 + 4]);
        assertEquals(CellFlags.gem, Board.cells[3 * 8 + 4]);
        // The key picked up in row 6 opens the door in row 4, and the gem above it is cleared.
        column(new int[] { 6, 4, 3 }, new int[] { CellFlags.key, CellFlags.door, CellFlags.gem });
        shoot(0, 0);
        assertEquals(0, Board.cells[6 * 8 + 4]);
        assertEquals(0, Board.cells[4 * 8 + 4]);
        assertEquals(0, Board.cells[3 * 8 + 4]);
        column(new int[] { 6, 3, 2 }, new int[] { CellFlags.switchTile, CellFlags.door, CellFlags.gem });
        Board.cells[0] = CellFlags.door;
        CellMarks.mark(0, 0, true);
        shoot(0, 0);
        // The switch in row 6 is cell 6 * 8 + 4 = 52; hitting it opens every door, even the one at
        // cell 0 far from the column.
        assertEquals(6 * 8 + 4, Board.targetCell);
        assertEquals(0, Board.cells[0]);
        assertEquals(0, Board.cells[2 * 8 + 4]);
    }

    @Test
    public void tTargetsTakeTheirHits() throws Exception {
        toLevel(0, 0);
        column(new int[] { 6, 5 }, new int[] { CellFlags.gem, CellFlags.plantAlt });
        // A charge of 3 updates gives a short shot that reaches row 5.
        shoot(0, 0, 3);
        // the gem is passed through, the tough plant takes a first hit
        assertEquals(0, Board.cells[6 * 8 + 4]);
        assertEquals(CellFlags.plant, Board.cells[5 * 8 + 4]);
        assertEquals(1, LevelScreen.score);
        shoot(0, 0);
        assertEquals(0, Board.cells[5 * 8 + 4]);
        assertEquals(2, LevelScreen.score);
        // a turret hit by the ball shoots a ball up the column of crates beside it
        for (int row = 2; row < 8; row++) {
            Board.clear(row * 8 + 5);
        }
        column(new int[] { 5 }, new int[] { CellFlags.turret });
        Board.cells[5 * 8 + 5] = CellFlags.turret;
        CellMarks.mark(5, 5, true);
        // Counting targets before the shot shows a crate was hit after the turret fired.
        int crates = Board.countCoins();
        shoot(0, 0);
        assertEquals(CellFlags.turret, Board.cells[5 * 8 + 4]);
        assertTrue(Board.countCoins() < crates);
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        toMenu();
        // LEFT from item 2 wraps to 5, the exit item; exitApp ends the MIDlet, so the bridge stops
        // reporting this instance.
        key(LEFT);
        key(FIRE);
        assertNotSame(Exit.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
