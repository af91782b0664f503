/*
 * Walks one player session from the intro to the exit in name order, a through z, so each test
 * picks up the screen and the saved state that the one before left, usually the main menu at rest.
 * Helpers wait until a screen is idle, with all its slide and scroll flags off, before a key is
 * pressed. play opens a round with random throws held off, place and collect put a chosen
 * ingredient or bonus on a lane, and results pushes the result panel through. The checks then read
 * private fields of the screens and static Arena state.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sk.minotra.Phone.BACK;
import static sk.minotra.Phone.DOWN;
import static sk.minotra.Phone.FIRE;
import static sk.minotra.Phone.LEFT;
import static sk.minotra.Phone.RIGHT;
import static sk.minotra.Phone.SELECT;
import static sk.minotra.Phone.UP;
import static sk.minotra.Phone.canvas;
import static sk.minotra.Phone.get;
import static sk.minotra.Phone.getBool;
import static sk.minotra.Phone.getInt;
import static sk.minotra.Phone.press;
import static sk.minotra.Phone.set;
import static sk.minotra.Phone.top;
import static sk.minotra.Phone.waitFor;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.menu.GameScreen;
import sk.minotra.menu.IntroScreen;
import sk.minotra.menu.MenuScreen;
import sk.minotra.settings.Settings;
import sk.minotra.util.TextBlock;

/**
 * One test a job, in the order a player meets them, on the running MIDlet: keys go to GameCanvas
 * and its own loop updates the screens. The intro runs once, so its jobs come first; the exit runs
 * last. In play, an ingredient is put on a lane and the lane's key slices it, in one step under the
 * canvas lock so the loop cannot move it in between.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlicerJobsTest {
    /**
     * Phone.start runs the MIDlet only the first time, so every test shares it.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    // ------------------------------------------------------------------ intro

    @Test
    public void a1_keySkipsTheTitleWait() throws Exception {
        // waitTop polls the canvas's current screen until it is an IntroScreen.
        final IntroScreen intro = (IntroScreen) waitTop(IntroScreen.class);
        waitFor("title shown", idle(intro));
        press(FIRE);
        // press calls the canvas handlers on this thread, so the timer can be read straight after
        // the key.
        assertTrue("a key cuts the 2 s wait to 100 ms", ((Long) get(intro, "timer")).longValue() <= 100);
        waitFor("language grid", stateIs(intro, 1));
    }

    @Test
    public void a2_pickLanguage() throws Exception {
        IntroScreen intro = (IntroScreen) top();
        waitFor("grid settled", idle(intro));
        // The language grid has two columns: from 0, RIGHT gives 1, DOWN gives 3, RIGHT stays at
        // 3, and UP goes back to 1.
        press(RIGHT);
        press(DOWN);
        press(RIGHT); // no column right of the right one
        assertEquals(3, getInt(intro, "selected"));
        press(UP);
        assertEquals(1, getInt(intro, "selected"));
        press(SELECT);
        // Entry 1 of the grid is French, which the later text checks rely on.
        assertEquals("fr", Assets.language);
        waitFor("sound prompt", stateIs(intro, 2));
        assertEquals("VOULEZ-VOUS JOUER AVEC LE SON?", Assets.langTables[0].get(3));
    }

    @Test
    public void a3_answerSoundPrompt() throws Exception {
        IntroScreen intro = (IntroScreen) top();
        waitFor("prompt settled", idle(intro));
        press(FIRE); // the prompt takes only select (yes) or back (no)
        Thread.sleep(200);
        // After 200 ms the state is still 2, so FIRE left the prompt open.
        assertEquals(2, getInt(intro, "state"));
        // BACK answers no, which turns sound off and leads on to the main menu.
        press(BACK);
        assertTrue(Settings.soundAsked);
        assertFalse(Settings.soundEnabled);
        assertFalse(GameCanvas.sound.isEnabled());
        MenuScreen menu = menuAt(0);
        assertFalse("the menu keeps the answer", Settings.soundEnabled);
        // The first main menu item already comes from the French table.
        assertEquals("VIES", ((String[]) get(menu, "menuItems"))[0]);
    }

    // ------------------------------------------------------------------ menus

    @Test
    public void b1_pickLanguageInOptions() throws Exception {
        MenuScreen menu = menuAt(0);
        // SELECT on item 0 opens menu screen 1, whose first item changes the language.
        press(SELECT);
        menu = menuAt(1);
        assertEquals(0, getInt(menu, "selection"));
        // Languages step in the order br, en, fr, de, with one more before br: from fr, RIGHT
        // gives de, and three LEFTs come back to br.
        press(RIGHT);
        assertEquals("de", Assets.language);
        assertEquals("TON AUS", ((String[]) get(menu, "menuItems"))[1]);
        press(LEFT);
        press(LEFT);
        press(LEFT); // wraps from fr past en to br
        assertEquals("br", Assets.language);
        // This fourth LEFT passes br to the language before it; the two RIGHTs after it land on en
        // for the tests that follow.
        press(LEFT);
        assertEquals("it keeps the title up to its first space", "MENU", get(menu, "mainTitle"));
        press(RIGHT);
        press(RIGHT);
        assertEquals("en", Assets.language);
        assertEquals("SOUND OFF", ((String[]) get(menu, "menuItems"))[1]);
    }

    @Test
    public void b2_toggleSound() throws Exception {
        MenuScreen menu = menuAt(1);
        // DOWN moves to item 1, the sound switch. SELECT turns it on and FIRE turns it off again,
        // so sound stays off for later tests.
        press(DOWN);
        press(SELECT);
        assertTrue(Settings.soundEnabled);
        assertTrue(GameCanvas.sound.isEnabled());
        assertEquals("SOUND ON", ((String[]) get(menu, "menuItems"))[1]);
        press(FIRE);
        assertFalse(Settings.soundEnabled);
        assertFalse(GameCanvas.sound.isEnabled());
        assertEquals("SOUND OFF", ((String[]) get(menu, "menuItems"))[1]);
    }

    @Test
    public void b3_helpScrolls() throws Exception {
        MenuScreen menu = menuAt(1);
        // From item 1, DOWN reaches item 2, which opens the help as menu screen 2.
        press(DOWN);
        press(SELECT);
        menu = menuAt(2);
        TextBlock text = (TextBlock) get(menu, "textList");
        // Three repeats of a held DOWN must move the scroll index off 0; one UP repeat then moves
        // it back part of the way.
        holdKey(DOWN, 3);
        int scrolled = text.getScrollIndex();
        assertTrue("held down scrolls the help", scrolled > 0);
        holdKey(UP, 1);
        assertTrue(text.getScrollIndex() < scrolled);
        holdKey(UP, 10);
        // The return to the top is waited for, not checked at once.
        waitFor("pulled back to the top", () -> text.getScrollIndex() == 0);
        press(BACK);
        menu = menuAt(1);
        // BACK returns to screen 1 with the help item still selected.
        assertEquals(2, getInt(menu, "selection"));
    }

    @Test
    public void b4_about() throws Exception {
        MenuScreen menu = menuAt(1);
        // Two more DOWNs from item 2 reach item 4, which opens the about text as menu screen 3.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        menu = menuAt(3);
        String[] lines = (String[]) get(menu, "menuItems");
        assertEquals("INGREDIENT SLICER", lines[0]);
        assertEquals("VERSION 1.0.0", lines[1]);
        press(BACK);
        // BACK keeps item 4 selected, so b5 starts from there.
        assertEquals(4, getInt(menuAt(1), "selection"));
    }

    @Test
    public void b5_resetProgress() throws Exception {
        // Stores a best of 500 and medal 2 for mode 0 and opens levels 0 to 5, so the reset has
        // records to clear.
        saveProgress(0, 500, 2, 5);
        MenuScreen menu = menuAt(1);
        // UP from item 4 gives item 3, which asks about the reset on menu screen 7.
        press(UP);
        press(SELECT);
        menuAt(7);
        press(BACK);
        menu = menuAt(1);
        assertEquals("no keeps the records", 500, stored().getBest(0));
        // The stored best stayed 500 after BACK; this time the second SELECT on screen 7 answers
        // yes.
        press(SELECT);
        menuAt(7);
        press(SELECT);
        menu = menuAt(1);
        assertEquals(0, stored().getBest(0));
        assertEquals(0, stored().getMedal(0));
        // After the reset only level 0 stays open, as Storage.Levels.reset sets it.
        assertTrue(storedLevels().isLocked(5));
        assertFalse(storedLevels().isLocked(0));
        press(BACK);
        menuAt(0);
    }

    @Test
    public void b6_chooseModeAndViewItsInfo() throws Exception {
        MenuScreen menu = menuAt(0);
        // Item 1 of the main menu opens mode info screen 5 with variant 1, the same number as the
        // mode the round then runs.
        press(DOWN);
        press(FIRE);
        menu = menuAt(5);
        assertEquals(1, getInt(menu, "variant"));
        press(BACK);
        menu = menuAt(0);
        assertEquals(1, getInt(menu, "selection"));
        press(FIRE);
        menuAt(5);
        press(SELECT); // only 5 starts
        // The pause gives SELECT time to act; the round starts only on FIRE.
        Thread.sleep(300);
        press(FIRE);
        GameScreen game = (GameScreen) waitTop(GameScreen.class);
        assertEquals(1, getInt(game, "mode"));
        toMenu(game);
    }

    @Test
    public void b7_browseLevelPagesAndPickALevel() throws Exception {
        // Opens levels 0 to 20, so the grid starts on level 20.
        saveProgress(4, 0, 0, 20);
        MenuScreen menu = menuAt(0);
        // Walks down to main menu item 4, the level mode.
        while (getInt(menu, "selection") != 4) {
            press(DOWN);
        }
        press(FIRE);
        menu = menuAt(6);
        assertEquals("the grid opens on the last open level", 20, getInt(menu, "level"));
        // Pages hold 16 levels: level 20 is on page 1, which runs from 16 to 31.
        assertEquals(1, getInt(menu, "page"));
        // UP and DOWN step by 4 levels: 20, 16, 12 moves to page 0; one DOWN gives 16 on page 1,
        // and four more give 32, the first level of page 2.
        press(UP);
        press(UP);
        waitFor("page 1 slid in", pageIs(menu, 0));
        assertEquals(12, getInt(menu, "level"));
        press(DOWN);
        waitFor("page 2 slid in", pageIs(menu, 1));
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        waitFor("page 3 slid in", pageIs(menu, 2));
        assertEquals(32, getInt(menu, "level"));
        press(FIRE);
        Thread.sleep(300);
        // Level 32 is past the 21 open ones, so FIRE leaves the grid on screen 6.
        assertEquals("a locked level does not open", 6, getInt(menu, "screen"));
        // LEFT steps by one level: 32 to 31 crosses back to page 1, and eleven more LEFTs reach
        // 20.
        press(LEFT);
        waitFor("back on page 2", pageIs(menu, 1));
        for (int i = 0; i < 11; i++) {
            press(LEFT);
        }
        assertEquals(20, getInt(menu, "level"));
        // SELECT opens the info screen for level 20 as variant 4, listing the items the level asks
        // for.
        press(SELECT);
        menu = menuAt(5);
        assertEquals(4, getInt(menu, "variant"));
        byte[] types = (byte[]) get(menu, "itemTypes");
        assertEquals(Config.getLevelItems(20).length, types.length);
        press(FIRE);
        GameScreen game = (GameScreen) waitTop(GameScreen.class);
        assertEquals(4, getInt(game, "mode"));
        assertEquals(20, getInt(game, "level"));
        // The round's sequence is as long as the list the info screen showed.
        assertEquals(types.length, Arena.sequenceLength);
        toMenu(game);
    }

    // ------------------------------------------------------------------ play

    @Test
    public void c1_sliceIngredientsInEveryMode() throws Exception {
        // Each play replaces the previous round directly through setScreen, so only the last round
        // is left through the pause menu.
        for (int mode = 0; mode < 5; mode++) {
            GameScreen game = play(mode, 0);
            // The level mode needs its first wanted item and the queue mode the front of the
            // queue; the other modes take any ingredient, here type 6.
            byte type = mode == 4 ? Config.getLevelItems(0)[0] : mode == 2 ? queueFront() : (byte) 6;
            Actor piece = place(type, 1, false, false);
            slice(1);
            assertEquals("popped in mode " + mode, -1, piece.kind);
            waitFor("points in mode " + mode, () -> getInt(game, "score") > 0);
        }
        toMenu((GameScreen) top());
    }

    @Test
    public void c2_squashedNeedsTwoHits() throws Exception {
        // A squashed piece on lane 0, the lane UP slices.
        GameScreen game = play(1, 0);
        Actor piece = place((byte) 2, 0, true, false);
        slice(0);
        assertFalse("the first hit breaks it", piece.facingRight);
        assertEquals(0, piece.lane);
        slice(0);
        // A slash straight after the first hit does nothing, so the piece is still on lane 0.
        assertEquals("too soon for the second", 0, piece.lane);
        Thread.sleep(300);
        synchronized (canvas) {
            // The piece is centred back on lane 0 and sliced in the same locked step, so the game
            // loop cannot move it off the lane in between.
            piece.hitbox.y = laneY(0) - (piece.hitbox.height >> 1);
            slice(0);
        }
        assertEquals(-1, piece.lane);
        toMenu(game);
    }

    @Test
    public void c3_cutTetherAndBurstBalloon() throws Exception {
        GameScreen game = play(1, 0);
        Actor hanging;
        synchronized (canvas) {
            hanging = place((byte) 4, 2, false, true);
            // the lane runs through the string, between the balloon and the ingredient
            int shift = laneY(2) - (hanging.bounds.bottom() + 2);
            // bounds is moved so its bottom lies 2 pixels above lane 2's line, and hitbox by the
            // same amount plus a quarter of its width.
            hanging.bounds.y += shift;
            hanging.hitbox.y += shift + (hanging.hitbox.width >> 2);
            // A negative speed and target keep it rising, so a fall after the cut shows as a
            // positive velocityY.
            hanging.velocityY = hanging.targetY = -1000; // still rising on its string
            // dead is true while the piece hangs, and the cut clears it.
            assertTrue(hanging.dead);
            slice(2);
        }
        assertFalse("the string is cut", hanging.dead);
        assertTrue("the ingredient falls", hanging.velocityY > 0);
        Actor balloon;
        synchronized (canvas) {
            balloon = place((byte) 5, 0, false, true);
            // The balloon itself is centred on lane 0, so this slash hits the balloon, which
            // clears launched and sets hopping.
            int shift = laneY(0) - balloon.bounds.centerY();
            balloon.bounds.y += shift;
            balloon.hitbox.y += shift;
            slice(0);
        }
        assertFalse("the balloon bursts", balloon.launched);
        assertTrue(balloon.hopping);
        toMenu(game);
    }

    @Test
    public void c4_collectBonuses() throws Exception {
        GameScreen game = play(0, 0);
        // clear screen: every ingredient on screen pops
        Actor other = place((byte) 1, 2, false, false);
        collect(0);
        assertEquals(-1, other.lane);
        // slow motion, double points and the bomb shield each hold their zone for a while
        collect(1);
        waitFor("slow motion", () -> getBool(game, "holdLeft"));
        collect(2);
        waitFor("double points", () -> getBool(game, "holdRight"));
        synchronized (canvas) {
            // Both score copies are zeroed, so the next award is the only points.
            Arena.score = 0;
            set(game, "score", 0);
            place((byte) 3, 1, false, false);
            slice(1);
        }
        // 10 is the doubled award for one type 3 ingredient.
        waitFor("doubled", () -> getInt(game, "score") == 10);
        collect(3);
        waitFor("bomb shield", () -> getBool(game, "holdCenter"));
        Actor bomb;
        synchronized (canvas) {
            bomb = place((byte) 12, 2, false, false);
            slice(2);
        }
        assertFalse("a shielded bomb is pushed away", bomb.stunned);
        assertEquals(1, bomb.lane);
        assertTrue(bomb.accelX > 0);
        // penalty holds the lives left, 3 at the start of a round, so the shielded bomb cost none.
        assertEquals(3, Arena.penalty);
        synchronized (canvas) {
            // With the modes cleared the shield is gone, so this bomb costs a life.
            Arena.clearModes();
            place((byte) 12, 0, false, false);
            slice(0);
        }
        waitFor("a life lost", () -> Arena.penalty == 2 && !getBool(game, "shaking"));
        collect(4);
        // The 1-up takes lives from 2 back to 3 at once.
        assertEquals("1-up", 3, Arena.penalty);
        waitFor("its icon comes back", () -> Arena.useCount == 0);
        toMenu(game);
        // The extra time bonus is checked in the timed mode 3, where bonusPoints holds the clock.
        GameScreen clock = play(3, 0);
        int before = Arena.bonusPoints;
        collect(5);
        assertTrue("five seconds more", Arena.bonusPoints >= before + 4000);
        toMenu(clock);
    }

    @Test
    public void d1_livesEndTheRound() throws Exception {
        GameScreen game = play(0, 0);
        // Each bomb costs one life, taking penalty through 2, 1 and 0; the next bomb waits for the
        // count and for the shake to end.
        for (int lives = 3; lives > 0; lives--) {
            final int left = lives - 1;
            synchronized (canvas) {
                place((byte) 12, 1, false, false);
                slice(1);
            }
            waitFor("bomb " + lives, () -> Arena.penalty == left && !getBool(game, "shaking"));
        }
        results(game);
        assertTrue(getBool(game, "roundOver"));
        // BACK on the finished results returns to main menu screen 0.
        press(BACK);
        menuAt(0);
    }

    @Test
    public void d2_missesEndTheRound() throws Exception {
        GameScreen game = play(1, 0);
        synchronized (canvas) {
            for (int i = 0; i < 3; i++) {
                // Types 0, 1 and 2 are put below the bottom of the screen and falling, so each one
                // escapes and counts one miss.
                Actor dropped = place((byte) i, 1, false, false);
                dropped.hitbox.y = GameCanvas.height + 1;
                dropped.velocityY = 1000;
            }
        }
        waitFor("three misses", () -> getInt(game, "escapeCount") == 3);
        results(game);
        // FIRE on the finished results starts the same round again, with the state back at 0 and
        // no misses.
        press(FIRE);
        waitFor("retried", () -> getInt(game, "state") == 0 && getInt(game, "escapeCount") == 0);
        toMenu(game);
    }

    @Test
    public void d3_queueCutsTheFrontAndAFullQueueEndsTheRound() throws Exception {
        GameScreen game = play(2, 0);
        synchronized (canvas) {
            // The queue gets at least three entries, so there is a second one to check.
            while (Arena.queueSize < 3) {
                Arena.enqueueType();
            }
            int size = Arena.queueSize;
            byte second = (byte) Arena.queueTypes[1];
            place(queueFront(), 0, false, false);
            slice(0);
            assertEquals("the front one is cut", size - 1, Arena.queueSize);
            assertEquals(second, Arena.peekQueuedType());
            // One past the front, modulo 12, is a different type and never 12, the bomb.
            place((byte) ((Arena.peekQueuedType() + 1) % 12), 2, false, false);
            slice(2);
            assertEquals("a wrong one is not", size - 1, Arena.queueSize);
            assertTrue("and rushes the queue", Arena.pendingFlag);
            // Seven queued with the drop timer at 0 ends the round as a full queue.
            while (Arena.queueSize < 7) {
                Arena.enqueueType();
            }
            set(game, "dropTimer", 0);
        }
        results(game);
        press(BACK);
        menuAt(0);
    }

    @Test
    public void d4_clockEndsTheRound() throws Exception {
        GameScreen game = play(3, 0);
        // A clock of 300 runs out quickly, and the results show it at 0.
        Arena.bonusPoints = 300;
        results(game);
        assertEquals(0, Arena.bonusPoints);
        press(BACK);
        menuAt(0);
    }

    @Test
    public void d5_levelGoalAndItsMistakes() throws Exception {
        // Relocks every level but 0 in the store, so the test can see level 1 open up.
        synchronized (canvas) {
            Storage.open(2);
            Storage.levels.reset();
            Storage.stores[2].save();
            Storage.close(2);
        }
        GameScreen game = play(4, 0);
        byte wanted = Config.getLevelItems(0)[0];
        synchronized (canvas) {
            // A wrong ingredient on lane 1 costs one life in the level mode.
            place((byte) ((wanted + 1) % 12), 1, false, false);
            slice(1);
        }
        waitFor("a wrong ingredient costs a life", () -> Arena.penalty == 2 && !getBool(game, "shaking"));
        // Slicing the wanted item as many times as the level asks brings its count to 0 and clears
        // the level.
        for (int i = 0; i < Config.getLevelItemCounts(0)[0]; i++) {
            synchronized (canvas) {
                place(wanted, 1, false, false);
                slice(1);
            }
        }
        assertEquals(0, Arena.sequenceCounts[0]);
        results(game);
        assertTrue("level cleared", getBool(game, "holdActive"));
        press(FIRE); // go on to the next level
        MenuScreen menu = (MenuScreen) waitTop(MenuScreen.class);
        // The next level's info screen appears with level 1, and the store now has that level
        // open.
        waitFor("next level's info", () -> getInt(menu, "screen") == 5 && idle(menu).call());
        assertEquals(1, getInt(menu, "level"));
        assertFalse("level 2 opens", storedLevels().isLocked(1));
        press(FIRE);
        GameScreen next = (GameScreen) waitTop(GameScreen.class);
        assertEquals(1, getInt(next, "level"));
        toMenu(next);
    }

    @Test
    public void d6_aBombEndsAnyOtherRoundAtOnce() throws Exception {
        GameScreen game = play(3, 0);
        synchronized (canvas) {
            place((byte) 12, 1, false, false);
            slice(1);
        }
        results(game);
        // battleType 1 marks a bomb ending; the clock still holds over 30000, so time did not end
        // the round.
        assertEquals("bomb ending", 1, getInt(game, "battleType"));
        assertTrue("with time left on the clock", Arena.bonusPoints > 30000);
        press(BACK);
        menuAt(0);
    }

    @Test
    public void d7_oneSlashCountsAnIngredientOnce() throws Exception {
        GameScreen game = play(4, 0);
        byte wanted = Config.getLevelItems(0)[0];
        int count = Arena.sequenceCounts[0];
        synchronized (canvas) {
            // A squashed wanted piece takes one off the count on its first hit, without costing a
            // life.
            place(wanted, 1, true, false);
            slice(1); // a squashed one survives this hit
            assertEquals("one off the level's count", count - 1, Arena.sequenceCounts[0]);
            assertEquals(3, Arena.penalty);
            Actor hanging = place((byte) ((wanted + 1) % 12), 1, false, true);
            int shift = laneY(1) - hanging.hitbox.centerY(); // the lane runs through the ingredient
            hanging.hitbox.y += shift;
            hanging.bounds.y += shift;
            slice(1); // it keeps its kind after the pop; the broken one is crossed too soon for its second hit
        }
        // Only the wrong hanging piece costs a life, so lives drop from 3 to 2 and no further.
        waitFor("one miss", () -> Arena.penalty == 2 && !getBool(game, "shaking"));
        toMenu(game);
        GameScreen queue = play(2, 0);
        synchronized (canvas) {
            while (Arena.queueSize < 3) {
                Arena.enqueueType();
            }
            int size = Arena.queueSize;
            // In queue mode, a squashed front piece leaves the queue on its first hit and does not
            // rush it.
            place(queueFront(), 1, true, false);
            slice(1);
            assertEquals("the front one is cut once", size - 1, Arena.queueSize);
            assertFalse(Arena.pendingFlag);
        }
        toMenu(queue);
    }

    @Test
    public void e1_pauseResumeAndQuit() throws Exception {
        GameScreen game = play(0, 0);
        // BACK in play opens the pause menu, state 2, and a second BACK resumes.
        press(BACK);
        waitFor("pause menu", () -> getInt(game, "state") == 2 && gameIdle(game));
        assertTrue(getBool(game, "showingMenu"));
        press(BACK);
        // playerAlive is true during the countdown and false once play goes on.
        waitFor("resumed with a countdown", () -> getInt(game, "state") == 0 && getBool(game, "playerAlive"));
        waitFor("playing", () -> !getBool(game, "playerAlive"));
        // hideNotify, which MIDP sends when the canvas leaves the screen, pauses the round; after
        // showNotify, a SELECT leads to the pause menu.
        canvas.hideNotify();
        assertTrue(getBool(game, "paused"));
        canvas.showNotify();
        press(SELECT);
        waitFor("the pause menu after an interruption", () -> getInt(game, "state") == 2 && gameIdle(game));
        // UP from the first of four items wraps to index 3.
        press(UP); // quit is the last item
        assertEquals(3, getInt(game, "selectedIndex"));
        press(SELECT);
        waitFor("quit question", () -> getInt(game, "state") == 4 && gameIdle(game));
        // BACK at the quit question returns to the pause menu with quit still selected, so one
        // SELECT asks again.
        press(BACK);
        waitFor("pause menu again", () -> getInt(game, "state") == 2 && gameIdle(game));
        press(SELECT);
        waitFor("quit question", () -> getInt(game, "state") == 4 && gameIdle(game));
        press(SELECT);
        menuAt(0);
    }

    @Test
    public void e2_bestScoreAndMedalKeptAfterARestart() throws Exception {
        GameScreen game = play(3, 0);
        set(game, "score", Config.timedGoals[1] + 5);
        // A score 5 above the goal at index 1 and an empty clock end the round with medal 2.
        Arena.bonusPoints = 0;
        results(game);
        assertEquals(Config.timedGoals[1] + 5, stored().getBest(3));
        assertEquals(2, stored().getMedal(3));
        press(BACK);
        menuAt(0);
        // a new start reads the records back from the store
        synchronized (canvas) {
            // Dropping the in-memory Scores first means the values the menu shows can only come
            // from the store.
            Storage.scores = new Storage.Scores();
            canvas.setScreen(new MenuScreen(canvas, 0, -1, false, false, false, -1));
        }
        MenuScreen menu = menuAt(0);
        assertEquals(Config.timedGoals[1] + 5, ((int[]) get(menu, "bestScores"))[3]);
        assertEquals(2, ((int[]) get(menu, "stars"))[3]);
    }

    @Test
    public void z_exit() throws Exception {
        MenuScreen menu = menuAt(0);
        // BACK on the main menu opens exit prompt screen 4; BACK there answers no and leaves the
        // count unchanged, while SELECT answers yes.
        int before = Phone.destroyed;
        press(BACK);
        menuAt(4);
        press(BACK);
        menuAt(0);
        assertEquals(before, Phone.destroyed);
        press(BACK);
        menuAt(4);
        press(SELECT);
        // The proxy in Phone counts the exit call instead of passing it on.
        waitFor("the MIDlet ends", () -> Phone.destroyed == before + 1);
    }

    // ------------------------------------------------------------------ helpers

    static Object waitTop(final Class type) throws Exception {
        // top is read again after the wait, as the screen field may change on any frame.
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return top();
    }

    static Callable<Boolean> stateIs(final Object screen, final int state) {
        return () -> getInt(screen, "state") == state && idle(screen).call();
    }

    static Callable<Boolean> idle(final Object screen) {
        return () -> {
            // An IntroScreen is at rest when none of its slide and hold flags is set; any other
            // screen also needs slideStage -1 and no page slide.
            if (screen instanceof IntroScreen) {
                return !getBool(screen, "slidingIn") && !getBool(screen, "slidingOut") && !getBool(screen, "holding");
            }
            return !getBool(screen, "scrollingIn") && !getBool(screen, "scrollingOut") && !getBool(screen, "settling")
                    && getInt(screen, "slideStage") == -1 && !getBool(screen, "slidingLeft") && !getBool(screen, "slidingRight");
        };
    }

    static Callable<Boolean> pageIs(final MenuScreen menu, final int page) {
        return () -> getInt(menu, "page") == page && idle(menu).call();
    }

    static boolean gameIdle(GameScreen game) throws Exception {
        return !getBool(game, "slideOut") && !getBool(game, "slideIn") && !getBool(game, "slideSettle");
    }

    /** Waits for the menu on the given screen, at rest. */
    static MenuScreen menuAt(final int screen) throws Exception {
        // top is read afresh in each poll, since the menu may be replaced by a new MenuScreen
        // object.
        waitFor("menu screen " + screen, () -> top() instanceof MenuScreen && getInt(top(), "screen") == screen && idle(top()).call());
        return (MenuScreen) top();
    }

    /** A down, repeats and up of one key, as a held key sends them. */
    static void holdKey(int key, int repeats) {
        canvas.keyPressed(key);
        for (int i = 0; i < repeats; i++) {
            canvas.keyRepeated(key);
        }
        canvas.keyReleased(key);
    }

    /** Starts a round as the menu does and waits until the countdown is over. */
    static GameScreen play(int mode, int level) throws Exception {
        final GameScreen game;
        synchronized (canvas) {
            // The level mode, 4, gets the level twice; other modes get -1 for both.
            game = new GameScreen(canvas, mode, mode == 4 ? level : -1, mode == 4 ? level : -1);
            canvas.setScreen(game);
        }
        // The round is ready when it is in state 0, the countdown is over (playerAlive false) and
        // no slide runs.
        waitFor("play", () -> getInt(game, "state") == 0 && !getBool(game, "playerAlive") && gameIdle(game));
        synchronized (canvas) {
            set(game, "spawnTimer", 600000); // nothing else is thrown in
            set(game, "bonusTimer", 600000);
        }
        return game;
    }

    /** Leaves a round through the pause menu's quit, for the main menu or, from a level, the grid. */
    static void toMenu(GameScreen game) throws Exception {
        int mode = getInt(game, "mode");
        // Keys are pressed only once no slide or battle runs and the state is 0.
        waitFor("a key counts", () -> gameIdle(game) && !getBool(game, "inBattle") && getInt(game, "state") == 0);
        press(BACK);
        waitFor("pause menu", () -> getInt(game, "state") == 2 && gameIdle(game));
        // UP wraps the pause menu to quit, its last item; SELECT opens the quit question, and
        // SELECT again answers yes.
        press(UP);
        press(SELECT);
        waitFor("quit question", () -> getInt(game, "state") == 4 && gameIdle(game));
        press(SELECT);
        // A level round returns to the grid, screen 6; the others return to main menu screen 0.
        menuAt(mode == 4 ? 6 : 0);
    }

    /** Waits for the result panel, with 5 hurrying its steps, until all are shown. */
    static void results(GameScreen game) throws Exception {
        waitFor("results", () -> {
            synchronized (canvas) {
                // At most one press per 25 ms poll, and only while the panel is up and not
                // finished.
                if (getInt(game, "state") == 1 && gameIdle(game) && !getBool(game, "finished")) {
                    press(FIRE);
                }
            }
            return getInt(game, "state") == 1 && gameIdle(game) && getBool(game, "finished");
        });
    }

    static int laneY(int lane) throws Exception {
        // Hud keeps the lane heights in a static array, index 0 for the top lane.
        return ((int[]) get(Hud.class, "laneY"))[lane];
    }

    /**
     * Throws one ingredient (12: a bomb) in as the game does, centred on the middle of a lane, and
     * holds it there.
     */
    static Actor place(byte type, int lane, boolean squashed, boolean tethered) throws Exception {
        synchronized (canvas) {
            int x = GameCanvas.width >> 1;
            // spawnPattern queues the throw; dequeueSpawn is called up to 100 times until the
            // piece shows up in Arena's actors.
            Arena.spawnPattern(0, type, 0, 0, x, laneY(lane), squashed, tethered);
            Actor[] actors = (Actor[]) get(Arena.class, "actors");
            for (int i = 0; i < 100; i++) {
                Arena.dequeueSpawn();
                for (int k = 0; k < actors.length; k++) {
                    Actor a = actors[k];
                    // The piece is recognised by its type, the centre x, no vertical speed yet and
                    // a nonzero vertical acceleration. Unless tethered, its centre must also be on
                    // the lane; tethered pieces match at any height.
                    if (a.kind == type && a.hitbox != null && a.hitbox.centerX() == x && a.velocityY == 0 && a.accelY != 0
                            && (tethered || a.hitbox.centerY() == laneY(lane))) {
                        // Clearing both accelerations holds the piece where it was put.
                        a.accelY = 0;
                        a.accelX = 0;
                        return a;
                    }
                }
            }
        }
        // Reached when no matching actor turns up in 100 dequeues.
        throw new AssertionError("no ingredient placed");
    }

    /** The key of a lane: 2 the top one, 5 the middle, 8 the bottom. */
    static void slice(int lane) throws Exception {
        synchronized (canvas) {
            // Holding the canvas lock keeps the game's update from running while the key is
            // handled.
            press(lane == 0 ? UP : lane == 1 ? FIRE : DOWN);
        }
    }

    /** Throws in a bonus, holds it on the middle lane and slices it. */
    static void collect(int type) throws Exception {
        synchronized (canvas) {
            Item[] items = (Item[]) get(Arena.class, "items");
            Arena.spawnItem((byte) type);
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                // The new bonus is the one of this type not yet visible; it is moved onto the
                // middle of lane 1 before the slash.
                if (item.kind == type && !item.visible) {
                    item.area.x = (GameCanvas.width >> 1) - (item.area.width >> 1);
                    item.area.y = laneY(1) - (item.area.height >> 1);
                    slice(1);
                    return;
                }
            }
        }
        throw new AssertionError("no bonus thrown");
    }

    static byte queueFront() {
        synchronized (canvas) {
            // An empty queue gets one entry first, so there is always a front to read.
            if (Arena.queueSize == 0) {
                Arena.enqueueType();
            }
            return Arena.peekQueuedType();
        }
    }

    static void saveProgress(int mode, int best, int medal, int openLevels) {
        synchronized (canvas) {
            // Scores is saved without a load first, so every mode's stored record is replaced by
            // the in-memory values; levels are loaded first and only gain open ones.
            Storage.open(1);
            Storage.scores.setBest(mode, best);
            Storage.scores.setMedal(mode, medal);
            Storage.stores[1].save();
            Storage.close(1);
            Storage.open(2);
            Storage.stores[2].load();
            // The loop is inclusive: openLevels 20 opens 21 levels, 0 to 20.
            for (int i = 0; i <= openLevels; i++) {
                Storage.levels.unlock(i);
            }
            Storage.stores[2].save();
            Storage.close(2);
        }
    }

    static Storage.Scores stored() {
        Storage.Scores scores = new Storage.Scores();
        // A fresh object and ConfigFile read the store itself, not the game's in-memory copy; a
        // load that returns false fails the test.
        assertTrue(new sk.minotra.config.ConfigFile("scoresSlicer5.conf", scores).load());
        return scores;
    }

    static Storage.Levels storedLevels() {
        Storage.Levels levels = new Storage.Levels();
        assertTrue(new sk.minotra.config.ConfigFile("levelsSlicer5.conf", levels).load());
        return levels;
    }
}
