/*
 * Plays the game end to end in a headless MicroEmulator. startMidlet launches the MIDlet once, and
 * each test then sends pointer events to the shared canvas. A test proves an outcome by polling
 * private fields, read through reflection, until the screens reach the expected values. The
 * helpers toTitle, toBoard and startLevel bring each test to a known screen however the previous
 * one ended. The store helpers edit or read the saved level and hint records directly, so tests
 * can unlock levels or reset progress without playing.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.b.Settings;
import sk.minotra.game.GameScreen;
import sk.minotra.game.GameScreen2;
import sk.minotra.game.LanguageScreen;
import sk.minotra.util.Rect;

/**
 * The jobs of the 48-level pizza game, played by touch on the running MIDlet: pointer events go to
 * MainCanvas and its own loop thread ticks the screens. The start-up jobs (splash, language, sound
 * question) run first because the language screen only shows once; quitting ends the MIDlet and
 * runs last. Every other test starts from the title screen or the level board.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PizzaJobsTest {
    /**
     * Set once by startMidlet and shared by every test; top reads the screen stack from it, and
     * every tap goes through it.
     */
    static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The display is 240 by 400, and the helpers rely on these bounds: 120,200 is its centre,
        // and slice strokes end at x 239.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/game.jad", "--resizableDevice", "240", "400",
                "sk.minotra.MainMidlet"});
        // Polls every 50 ms, at most 200 times (about 10 s), until the display shows a MainCanvas.
        // If none comes, canvas stays null and the next wait throws a NullPointerException from
        // top.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            Object current = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (current instanceof MainCanvas) {
                canvas = (MainCanvas) current;
            }
        }
        // Later tests can rely on the language screen being on top only after this wait.
        waitFor("language screen", () -> top() instanceof LanguageScreen);
    }

    // ---------------------------------------------------------------- start-up jobs, in order

    @Test
    public void a1TapSkipsTheSplash() throws Exception {
        LanguageScreen screen = (LanguageScreen) top();
        // State 0 is the splash. The tap is sent only after its slide and pause flags clear, so
        // the timing measures the tap and not the animation.
        assertEquals(0, get(screen, "state"));
        waitFor("splash settled", () -> !(Boolean) get(screen, "sliding") && !(Boolean) get(screen, "pausing"));
        long started = System.currentTimeMillis();
        tap(120, 200);
        waitFor("language grid", () -> (Integer) get(screen, "state") == 1);
        // The switch to state 1 must come less than 1500 ms after the tap.
        assertTrue("a tap cuts the 2 s splash short", System.currentTimeMillis() - started < 1500);
    }

    @Test
    public void a2ChooseLanguage() throws Exception {
        LanguageScreen screen = (LanguageScreen) top();
        waitFor("grid settled", () -> !busy(screen));
        Rect[] cells = (Rect[]) get(screen, "cells");
        // The check takes cells 0, 2 and 4 to lie in successive rows. It lets the bottom gap be up
        // to 3 px larger than the top gap: a top gap of 10 passes with a bottom gap of 10 to 13.
        int gap = cells[0].y - HudLayout.topY;
        assertEquals("rows in equal gaps", gap, cells[2].y - cells[0].bottom());
        int below = HudLayout.topY + HudLayout.bodyHeight - cells[4].bottom();
        assertTrue("the gap below the last row is the same", below >= gap && below < gap + 4);
        // dragging off the pressed flag cancels the choice
        canvas.pointerPressed(cells[3].centerX(), cells[3].centerY());
        canvas.pointerDragged(cells[3].centerX(), 390);
        canvas.pointerReleased(cells[3].centerX(), 390);
        // Gives the canvas thread time to act on the release before state is checked; still state
        // 1 means nothing was chosen.
        pause(300);
        assertEquals(1, get(screen, "state"));
        tap(cells[3]);
        waitFor("sound question", () -> (Integer) get(screen, "state") == 2 && !busy(screen));
        // Flag 3 must select the language code it and load that language's text table, whose entry
        // 6 in table 0 is PLAY.
        assertEquals("it", GameResources.language);
        assertEquals("the texts of the chosen language are loaded", "PLAY", GameResources.texts[0].get(6));
    }

    @Test
    public void a3AnswerTheSoundQuestion() throws Exception {
        LanguageScreen screen = (LanguageScreen) top();
        // This point is expected to lie outside both answer buttons. Button 1 then answers the
        // question, as the asserts that sound stays off show.
        tap(120, 150);
        pause(200);
        assertEquals("a tap beside both buttons answers nothing", 2, get(screen, "state"));
        tap(((Rect[]) get(screen, "buttons"))[1]);
        waitFor("title screen", () -> top() instanceof GameScreen2 && settled(top()));
        assertTrue(Settings.initialized);
        assertFalse(Settings.soundEnabled);
        assertFalse(MainCanvas.soundManager.isSoundOn());
        // Screen id 0 is the title screen, the one toTitle stops at.
        assertEquals(0, get(top(), "screenId"));
    }

    // ---------------------------------------------------------------- menus

    @Test
    public void b1TitleToLevelBoard() throws Exception {
        GameScreen2 title = toTitle();
        tap(((Rect[]) get(title, "buttons"))[0]);
        // Button 0 of the title must lead to screen id 5, the level board, with no level panel
        // open yet.
        waitFor("level board", () -> screenId() == 5 && settled(top()));
        assertFalse((Boolean) get(top(), "boardActive"));
    }

    @Test
    public void b2MenuAndBack() throws Exception {
        GameScreen2 title = toTitle();
        // nav button 0 on the title opens the menu (id 1), and nav button 1 on the menu goes back
        // to id 0.
        tap(nav(title, 0));
        waitFor("menu", () -> screenId() == 1 && settled(title));
        tap(nav(title, 1));
        waitFor("title again", () -> screenId() == 0 && settled(title));
    }

    @Test
    public void b3ToggleSound() throws Exception {
        GameScreen2 menu = toMenu();
        // The current setting is read rather than assumed, because earlier tests may have changed
        // it. The two taps leave it as it was for later tests.
        boolean before = Settings.soundEnabled;
        Rect sound = ((Rect[]) get(menu, "menuItems"))[0];
        tap(sound);
        assertEquals(!before, Settings.soundEnabled);
        assertEquals(!before, MainCanvas.soundManager.isSoundOn());
        assertTrue(((String[]) get(menu, "lines"))[0].endsWith(before ? "OFF" : "ON"));
        tap(sound);
        assertEquals(before, Settings.soundEnabled);
        assertEquals(before, MainCanvas.soundManager.isSoundOn());
    }

    @Test
    public void b4HelpScrollsByArrowDragAndFling() throws Exception {
        GameScreen2 menu = toMenu();
        tap(((Rect[]) get(menu, "menuItems"))[1]);
        waitFor("help", () -> screenId() == 2 && settled(menu));
        sk.minotra.engine.TextWrapper text = (sk.minotra.engine.TextWrapper) get(menu, "scrollText");
        Rect[] arrows = (Rect[]) get(menu, "scrollButtons");
        // The up arrow at the start leaves the offset at 0; the down arrow must then make it
        // positive.
        tap(arrows[0]);
        assertEquals("nothing above the first line", 0, text.getOffset());
        tap(arrows[1]);
        int afterArrow = text.getOffset();
        assertTrue(afterArrow > 0);
        // an upward drag inside the text scrolls on after the finger lifts
        canvas.pointerPressed(120, 250);
        canvas.pointerDragged(120, 200);
        canvas.pointerReleased(120, 200);
        // scrollVelocity reaching 0 means the fling stopped. An offset more than 50 px past the
        // arrow's, after a 50 px drag, shows the text kept moving after the release.
        waitFor("fling done", () -> (Integer) get(menu, "scrollVelocity") == 0);
        assertTrue(text.getOffset() > afterArrow + 50);
        tap(arrows[0]);
        // After the fling, an up arrow tap must leave the offset below the total text height.
        assertTrue(text.getOffset() < text.getTotalHeight());
        tap(nav(menu, 1));
        waitFor("menu again", () -> screenId() == 1 && settled(menu));
    }

    @Test
    public void b5About() throws Exception {
        GameScreen2 menu = toMenu();
        tap(((Rect[]) get(menu, "menuItems"))[3]);
        waitFor("about", () -> screenId() == 3 && settled(menu));
        String[] lines = (String[]) get(menu, "lines");
        assertEquals("PIZZA SLICER", lines[0]);
        assertEquals("VERSION 1.0.0", lines[1]);
        tap(nav(menu, 1));
        waitFor("menu again", () -> screenId() == 1 && settled(menu));
    }

    @Test
    public void b6ResetSavedData() throws Exception {
        // Level 5 is unlocked in the stored record first, so that keeping or clearing its lock can
        // be told apart afterwards.
        unlockLevels(5);
        GameScreen2 menu = toMenu();
        Rect reset = ((Rect[]) get(menu, "menuItems"))[2];
        tap(reset);
        waitFor("reset question", () -> screenId() == 6 && settled(menu));
        tap(nav(menu, 1));
        waitFor("menu again", () -> screenId() == 1 && settled(menu));
        // storedProgress reads the saved file into a new record, so this checks what was written
        // and not the in-memory listener.
        assertFalse("answering no keeps the progress", storedProgress().isLocked(5));
        // These in-memory flags are set away from their defaults so that the yes answer can be
        // seen restoring them as well.
        ConfigStore.bonusesListener.unlocked0 = true;
        ConfigStore.tutorialsListener.hint0 = false;
        tap(reset);
        waitFor("reset question", () -> screenId() == 6 && settled(menu));
        // nav button 0 answers yes and clears the saved levels, power-ups and hints.
        tap(nav(menu, 0));
        waitFor("menu again", () -> screenId() == 1 && settled(menu));
        assertTrue(storedProgress().isLocked(5));
        assertTrue(storedProgress().isLocked(1));
        assertFalse("power-ups locked again", ConfigStore.bonusesListener.unlocked0);
        assertTrue("hints shown again", ConfigStore.tutorialsListener.hint0);
    }

    // ---------------------------------------------------------------- level board

    @Test
    public void c1TurnBoardPages() throws Exception {
        GameScreen2 board = toBoard();
        Rect[] arrows = (Rect[]) get(board, "scrollButtons");
        // Steps back to page 0 first, since an earlier test may have left the board on another
        // page.
        while ((Integer) get(board, "pageIndex") > 0) {
            tap(arrows[0]);
            waitFor("page back", () -> settled(board));
        }
        // A back tap on page 0 must leave the index at 0 and start no slide.
        tap(arrows[0]);
        waitFor("no slide", () -> settled(board));
        assertEquals("no page before the first", 0, get(board, "pageIndex"));
        tap(arrows[1]);
        waitFor("page 2", () -> (Integer) get(board, "pageIndex") == 1 && settled(board));
        // Two taps in a row from index 1 must land on index 2, so a tap made while the page still
        // slides turns no further page.
        tap(arrows[1]);
        tap(arrows[1]);
        waitFor("page 3", () -> (Integer) get(board, "pageIndex") == 2 && settled(board));
        tap(arrows[0]);
        waitFor("page 2 again", () -> (Integer) get(board, "pageIndex") == 1 && settled(board));
    }

    @Test
    public void c2SelectLevelShowsItsPanel() throws Exception {
        // Unlocks levels 0 to 3; the cell 7 taps expect that level to be still locked.
        unlockLevels(3);
        GameScreen2 board = toBoard();
        Rect[] cells = (Rect[]) get(board, "boardCells");
        // A first tap selects a cell and a second opens its panel, as currentCell after a single
        // tap on cell 3 shows.
        tap(cells[7]);
        tap(cells[7]);
        pause(300);
        assertFalse("a locked level opens no panel", (Boolean) get(board, "boardActive"));
        tap(cells[3]);
        assertEquals(3, get(board, "currentCell"));
        tap(cells[3]);
        waitFor("panel", () -> (Boolean) get(board, "boardActive") && settled(board));
        String[] lines = (String[]) get(board, "lines");
        // Level index 3 is labelled LEVEL 4, and the target line comes from GameTables.getCost for
        // the same index.
        assertEquals("LEVEL 4", lines[0]);
        assertEquals("TARGET: " + GameTables.getCost(3), lines[2]);
        assertEquals("collect level", 1, get(board, "variant"));
        tap(nav(board, 1));
        waitFor("panel closed", () -> !(Boolean) get(board, "boardActive") && settled(board));
    }

    @Test
    public void c3StartLevel() throws Exception {
        // Level 29 is on board page 2 (29 / 12) in cell 5 (29 % 12).
        GameScreen game = startLevel(29);
        assertEquals(29, get(game, "level"));
        assertEquals("three-slot level", 2, get(game, "mode"));
        assertTrue("levels 25 to 36 have moving wooden zones", (Boolean) get(game, "zonesEnabled"));
        waitFor("countdown over", () -> !(Boolean) get(game, "introActive"));
        // activeCount above zero means the level has thrown at least one piece.
        waitFor("pieces thrown", () -> GameWorld.activeCount > 0);
    }

    // ---------------------------------------------------------------- play

    @Test
    public void d1SliceByDragging() throws Exception {
        GameScreen game = startLevel(1);
        playReady(game);
        // Waits for a plain piece: stage 0, not expanded, not airborne.
        Projectile piece = waitForPiece(game, p -> p.stage == 0 && !p.expanded && !p.airborne);
        sk.minotra.text.Rect bounds = piece.bounds;
        // Up to three strokes; cut also counts a slot that was reused, found by comparing the
        // bounds object by identity.
        for (int i = 0; i < 3 && !cut(piece, bounds); i++) {
            // from just left of the piece: a stroke that cuts another piece first is held until
            // the next frame
            slice(piece.bounds.x - 20, piece.bounds.getCenterY());
        }
        assertTrue(cut(piece, bounds));
        waitFor("points", () -> (Integer) get(game, "score") > 0);
    }

    @Test
    public void d2CutFrozenItems() throws Exception {
        GameScreen game = startLevel(40);
        playReady(game);
        // An expanded stage 0 piece is the frozen kind, as the assert message below shows.
        Projectile piece = waitForPiece(game, p -> p.stage == 0 && p.expanded);
        sk.minotra.text.Rect bounds = piece.bounds;
        // touch sends a 24 px stroke across the centre; this first stroke must only clear expanded
        // and keep stage 0.
        touch(piece.bounds.getCenterX(), piece.bounds.getCenterY());
        assertFalse("the first cut thaws it", piece.expanded);
        assertEquals(0, piece.stage);
        // Lets the piece move on before the slicing strokes start.
        pause(250);
        // a stroke that comes in from beside the piece cuts it (tried again if the piece moved off
        // the line meanwhile)
        for (int i = 0; i < 5 && !cut(piece, bounds); i++) {
            canvas.pointerPressed(piece.bounds.x - 20, piece.bounds.getCenterY());
            // Three drag events, 4 ms apart, each 3 px further right from the piece's current
            // centre.
            for (int k = 0; k < 3; k++) {
                pause(4);
                canvas.pointerDragged(piece.bounds.getCenterX() + 3 * k, piece.bounds.getCenterY());
            }
            canvas.pointerReleased(piece.bounds.getCenterX(), piece.bounds.getCenterY());
            pause(60);
        }
        assertTrue("a second stroke slices it: ready=" + piece.ready + " life=" + piece.lifeTimer + " frozen=" + piece.expanded
                + " at " + piece.bounds.x + "," + piece.bounds.y + " on " + describe(game), cut(piece, bounds));
    }

    @Test
    public void d3PopBalloonsAndCutStrings() throws Exception {
        GameScreen game = startLevel(14);
        playReady(game);
        // Waits for a piece held on a string, stage 0, with room below it: its hit box starts
        // below y 30 and, with pending added, ends above y 330.
        Projectile piece = waitForPiece(game, p -> p.stage == 0 && p.airborne && p.paused
                && p.hitBox.y > 30 && p.hitBox.getBottom() + p.pending < 330);
        // The string point is taken 2 px below the hit box, and the touch there must set paused
        // false and give a downward velocity.
        int stringX = piece.hitBox.getCenterX();
        int stringY = piece.hitBox.getBottom() + 2;
        touch(stringX, stringY);
        assertFalse("the cut string lets the piece fall", piece.paused);
        assertTrue(piece.velocityY > 0);
        // the freed balloon rises fast: a stroke down through it, aimed again should a slow machine
        // have let it rise past the first one
        for (int i = 0; i < 3 && !piece.exploding; i++) {
            // Each stroke runs straight down from 40 px above the hit box to its bottom, re-aimed
            // on every try.
            stroke(piece.hitBox.getCenterX(), piece.hitBox.y - 40, piece.hitBox.getCenterX(), piece.hitBox.getBottom());
        }
        assertTrue("the balloon pops", piece.exploding);
    }

    @Test
    public void d4BombsEndTheRoundButFreezePushesThem() throws Exception {
        // a long score level: bombs come in groups there
        GameScreen game = startLevel(44);
        playReady(game);
        // A stage 1 piece is the bomb kind in these checks.
        Projectile bomb = waitForPiece(game, p -> p.stage == 1 && !p.dying);
        // setMode(3) must turn freezeOn on before the bomb is touched.
        GameWorld.setMode(3);
        waitFor("freeze on", () -> (Boolean) get(game, "freezeOn"));
        int before = bomb.velocityX;
        // Under freeze the stroke must only change the bomb's velocity, leaving stage 1, with
        // roundActive false.
        touch(bomb.bounds.getCenterX() - 1, bomb.bounds.getCenterY());
        assertEquals("under freeze the bomb is only pushed", 1, bomb.stage);
        assertTrue(bomb.velocityX != before || bomb.velocityY != 0);
        assertFalse((Boolean) get(game, "roundActive"));
        // clearModes must turn freeze off again, so the next bomb touched ends the round.
        GameWorld.clearModes();
        waitFor("freeze off", () -> !(Boolean) get(game, "freezeOn"));
        Projectile next = waitForPiece(game, p -> p.stage == 1 && !p.dying);
        touch(next.bounds.getCenterX(), next.bounds.getCenterY());
        waitFor("round lost", () -> (Integer) get(game, "state") == 1 && settled(game));
        assertEquals(1, get(game, "roundType"));
        waitFor("results shown", () -> (Integer) get(game, "resultsStage") == 3);
        assertEquals(GameResources.texts[0].get(150), ((String[]) get(game, "lines"))[1]);
    }

    @Test
    public void d5CollectPowerUps() throws Exception {
        GameScreen game = startLevel(15);
        playReady(game);
        PointerState pickup = null;
        // Polls up to 1200 times, 50 ms apart (about a minute), over the five pickup slots. It
        // looks for one that is active, not yet pressed, of a non-zero kind and well inside the
        // display.
        for (int i = 0; i < 1200 && pickup == null; i++) {
            for (int m = 0; m < 5; m++) {
                PointerState ps = GameWorld.missiles[m];
                if (ps.isActive() && !ps.pressed && ps.state != 0 && ps.hitArea.x > 10 && ps.hitArea.getRight() < 230
                        && ps.hitArea.y > 50 && ps.hitArea.getBottom() < 350) {
                    pickup = ps;
                }
            }
            pause(50);
        }
        assertTrue("a power-up flew in", pickup != null);
        int kind = pickup.state;
        touch(pickup.hitArea.getCenterX(), pickup.hitArea.getCenterY());
        assertTrue(pickup.pressed);
        // Kind 1 maps to slow motion, kind 2 to double score, and any other kind to freeze.
        String flag = kind == 1 ? "slowMotionOn" : kind == 2 ? "doubleScoreOn" : "freezeOn";
        waitFor(flag, () -> (Boolean) get(game, flag));
    }

    @Test
    public void d6StreaksAndCombos() throws Exception {
        GameScreen game = startLevel(0);
        dismissHints(game);
        playReady(game);
        // piecesInView lists pieces in slot order, so the stroke visits them in that order rather
        // than by position.
        waitFor("three pieces in view", () -> piecesInView().size() >= 3);
        Vector pieces = piecesInView();
        Projectile first = (Projectile) pieces.elementAt(0);
        // one stroke through three pieces: from the third cut on, points are multiplied; after
        // each cut the trail takes new points from the next frame on
        canvas.pointerPressed(first.bounds.x - 10, first.bounds.getCenterY());
        // For each piece, three drag events 30 ms apart pass through its centre at -4, 0 and +4
        // px.
        for (int i = 0; i < 3; i++) {
            Projectile p = (Projectile) pieces.elementAt(i);
            for (int k = 0; k < 3; k++) {
                pause(30);
                canvas.pointerDragged(p.bounds.getCenterX() - 4 + 4 * k, p.bounds.getCenterY());
            }
        }
        waitFor("streak ribbon", () -> (Integer) get(game, "streakValue") >= 2);
        // Three cuts in one stroke must give a streak of at least 2 and a combo over 15.
        assertTrue("the combo adds up the multiplied points", (Integer) get(game, "comboCount") > 15);
        canvas.pointerReleased(0, 0);
        // The release must reset sliceStreak to 0.
        assertEquals("lifting the finger ends the streak", 0, get(game, "sliceStreak"));
    }

    @Test
    public void d7DismissHintsAndShortenBanners() throws Exception {
        // Saving a fresh hint record makes every hint pending again, so hint 0 shows at the start
        // of level 0.
        resetHints();
        GameScreen game = startLevel(0);
        waitFor("first hint", () -> (Boolean) get(game, "messageActive"));
        assertEquals(0, get(game, "messageIndex"));
        // A tap while the hint is still entering must not set messageLeaving.
        tap(120, 200);
        assertFalse("a tap while the hint slides in is ignored", (Boolean) get(game, "messageLeaving"));
        dismissHints(game);
        assertFalse((Boolean) get(game, "messageActive"));
        playReady(game);
        set(game, "score", get(game, "unlockScore"));
        // Scoring unlockScore, set directly above, must bring up the rush banner. Waiting until
        // its timer is over 1000 ms proves the following tap shortened it to 100 ms or less.
        waitFor("rush banner", () -> (Boolean) get(game, "panelActive") && (Integer) get(game, "panelTimer") > 1000);
        tap(120, 200);
        assertTrue((Integer) get(game, "panelTimer") <= 100);
        waitFor("banner gone", () -> !(Boolean) get(game, "panelActive"));
    }

    @Test
    public void d8SliceBySlowDragging() throws Exception {
        GameScreen game = startLevel(1);
        playReady(game);
        // Only a rising piece (velocityY below 0) is picked, so it stays in view during the slow
        // stroke.
        Projectile piece = waitForPiece(game, p -> p.stage == 0 && !p.expanded && !p.airborne && p.velocityY < 0);
        sk.minotra.text.Rect bounds = piece.bounds;
        // a slow finger: the game draws a frame after the press and between the drag events
        canvas.pointerPressed(piece.bounds.x - 20, piece.bounds.getCenterY());
        // Stops dragging as soon as the piece is cut.
        for (int k = 0; k < 3 && !cut(piece, bounds); k++) {
            pause(100);
            canvas.pointerDragged(piece.bounds.getCenterX() + 3 * k, piece.bounds.getCenterY());
        }
        canvas.pointerReleased(piece.bounds.getCenterX(), piece.bounds.getCenterY());
        assertTrue("the slow stroke cuts the piece", cut(piece, bounds));
    }

    @Test
    public void e1PauseResumeAndQuitToBoard() throws Exception {
        GameScreen game = startLevel(0);
        dismissHints(game);
        playReady(game);
        // HUD button 1 opens the options (state 2); menu button 0 resumes play with menuPaused
        // cleared.
        tap((Rect) ((Rect[]) get(game, "hudButtons"))[1]);
        waitFor("options", () -> (Integer) get(game, "state") == 2 && settled(game));
        Rect[] items = (Rect[]) get(game, "menuButtons");
        tap(items[0]);
        waitFor("playing again", () -> (Integer) get(game, "state") == 0 && settled(game));
        assertFalse((Boolean) get(game, "menuPaused"));
        tap((Rect) ((Rect[]) get(game, "hudButtons"))[1]);
        waitFor("options", () -> (Integer) get(game, "state") == 2 && settled(game));
        // Menu button 3 asks whether to leave (state 4). In that question HUD button 1 answers no
        // and returns to the options, and HUD button 0 answers yes and goes to the board.
        tap(items[3]);
        waitFor("leave question", () -> (Integer) get(game, "state") == 4 && settled(game));
        tap((Rect) ((Rect[]) get(game, "hudButtons"))[1]);
        waitFor("options after no", () -> (Integer) get(game, "state") == 2 && settled(game));
        tap(items[3]);
        waitFor("leave question", () -> (Integer) get(game, "state") == 4 && settled(game));
        tap((Rect) ((Rect[]) get(game, "hudButtons"))[0]);
        waitFor("board", () -> top() instanceof GameScreen2 && screenId() == 5 && settled(top()));
    }

    @Test
    public void e2ResumeAfterInterruption() throws Exception {
        GameScreen game = startLevel(0);
        dismissHints(game);
        playReady(game);
        // hideNotify then showNotify stand for an interruption. Afterwards the pause overlay must
        // stay visible, ignore HUD button 1 and open the options on HUD button 0.
        canvas.hideNotify();
        canvas.showNotify();
        assertTrue("the pause overlay waits for the player", (Boolean) get(game, "pauseMenuVisible"));
        Rect[] hud = (Rect[]) get(game, "hudButtons");
        tap(hud[1]);
        assertTrue((Boolean) get(game, "pauseMenuVisible"));
        tap(hud[0]);
        waitFor("options", () -> (Integer) get(game, "state") == 2 && settled(game));
        tap(((Rect[]) get(game, "menuButtons"))[0]);
        waitFor("playing again", () -> (Integer) get(game, "state") == 0 && settled(game));
        assertFalse((Boolean) get(game, "pauseMenuVisible"));
    }

    @Test
    public void e3HiddenBeforeTheFirstScreen() throws Exception {
        toTitle();
        // a call comes in while the start-up still waits for the first screen
        Vector stack = (Vector) get(canvas, "screenStack");
        Object first = stack.lastElement();
        stack.removeAllElements();
        try {
            canvas.hideNotify();
            canvas.showNotify();
        } finally {
            stack.addElement(first);
        }
        // The canvas must not remain paused, and the title must keep running afterwards.
        assertFalse(canvas.isPaused());
        waitFor("title", () -> screenId() == 0 && settled(top()));
    }

    // ---------------------------------------------------------------- results

    @Test
    public void f1ResultsRetryRestartBoardAndNextLevel() throws Exception {
        // Clears the saved progress so the unlock of level 1 after the pass can be observed.
        resetProgress();
        GameScreen game = startLevel(0);
        dismissHints(game);
        playReady(game);
        // turns running out below the target lose the level: the play button retries it
        loseRound(game);
        // After a loss the play button retries the same level.
        tap((Rect) get(game, "playButton"));
        waitFor("level again", () -> (Integer) get(game, "state") == 0 && settled(game));
        playReady(game);
        // a pass without the star: the corner button restarts the level
        winRound(game, (Integer) get(game, "unlockScore"));
        Rect[] hud = (Rect[]) get(game, "hudButtons");
        // HUD button 0 on the results restarts the level with score 0.
        tap(hud[0]);
        waitFor("restarted", () -> (Integer) get(game, "state") == 0 && settled(game));
        assertEquals(0, get(game, "score"));
        playReady(game);
        // back to the board after a pass unlocks the next level there
        winRound(game, (Integer) get(game, "unlockScore"));
        // HUD button 1 on the results returns to the board, where level 1's lock must now be
        // cleared.
        tap(hud[1]);
        waitFor("board", () -> top() instanceof GameScreen2 && screenId() == 5);
        GameScreen2 board = (GameScreen2) top();
        waitFor("level 2 unlocked", () -> !((boolean[]) get(board, "cellLocked"))[1] && settled(board));
        assertFalse((Boolean) get(board, "boardActive"));
        // next level opens the following level's panel
        GameScreen second = startLevel(1);
        playReady(second);
        winRound(second, (Integer) get(second, "unlockScore"));
        // After a pass the play button goes to the board with the next level's panel already
        // opening, cell 2 here.
        tap((Rect) get(second, "playButton"));
        waitFor("board", () -> top() instanceof GameScreen2 && screenId() == 5);
        GameScreen2 next = (GameScreen2) top();
        waitFor("next panel", () -> (Boolean) get(next, "boardActive") && settled(next));
        assertEquals(2, get(next, "currentCell"));
        assertFalse(((boolean[]) get(next, "cellLocked"))[2]);
    }

    @Test
    public void f2ProgressAndStarsSurviveARestart() throws Exception {
        resetProgress();
        GameScreen game = startLevel(0);
        dismissHints(game);
        playReady(game);
        winRound(game, (Integer) get(game, "requiredScore"));
        tap(((Rect[]) get(game, "hudButtons"))[1]);
        waitFor("board", () -> top() instanceof GameScreen2 && screenId() == 5 && settled(top()));
        // a new run of the MIDlet starts with fresh records in memory and reads the stored ones
        ConfigStore.scoresListener.reset();
        GameScreen2 board = toBoard();
        assertTrue("the star is kept", ((boolean[]) get(board, "cellMarked"))[0]);
        assertFalse("the next level stays unlocked", ((boolean[]) get(board, "cellLocked"))[1]);
    }

    @Test
    public void f3EndingAfterTheLastLevel() throws Exception {
        // Makes the completion flag pending again so the ending message shows.
        resetHints();
        GameScreen game = startLevel(47);
        dismissHints(game);
        playReady(game);
        set(game, "turnsPlayed", get(game, "maxTurns"));
        // Spending all turns on level 47 ends it; endingReached must be set on its results.
        waitFor("results", () -> (Integer) get(game, "state") == 1 && (Integer) get(game, "resultsStage") == 3);
        assertTrue((Boolean) get(game, "endingReached"));
        tap((Rect) get(game, "playButton"));
        waitFor("ending message", () -> (Boolean) get(game, "endingMessageShown")
                && !(Boolean) get(game, "messageEntering") && settled(game));
        // The stored hint record must have completion cleared after one showing.
        assertFalse("shown once", hintsRecord().completion);
        tap(120, 200);
        waitFor("board", () -> top() instanceof GameScreen2 && screenId() == 5 && settled(top()));
    }

    // ---------------------------------------------------------------- quit ends the MIDlet: last

    @Test
    public void zQuit() throws Exception {
        GameScreen2 title = toTitle();
        // nav button 1 on the title asks whether to quit (screen 4). There nav button 1 answers no
        // and nav button 0 answers yes.
        tap(nav(title, 1));
        waitFor("quit question", () -> screenId() == 4 && settled(title));
        tap(nav(title, 1));
        waitFor("title after no", () -> screenId() == 0 && settled(title));
        tap(nav(title, 1));
        waitFor("quit question", () -> screenId() == 4 && settled(title));
        tap(nav(title, 0));
        // the emulator's launcher takes over the display once the MIDlet is destroyed
        waitFor("MIDlet ended", () -> {
            // The wait ends once the display shows anything other than this canvas.
            org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
            return display != null && display.getCurrent() != canvas;
        });
    }

    // ---------------------------------------------------------------- helpers

    interface Check {
        /**
         * Declared to throw Exception so the reflective reads in the lambdas need no try blocks.
         */
        boolean holds() throws Exception;
    }

    interface PieceCheck {
        boolean holds(Projectile p);
    }

    /**
     * Polls up to 1200 times, 25 ms apart (about 30 s plus the time the checks take). On timeout
     * the error carries describe(top()).
     */
    static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 1200; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what + " on " + describe(top()));
    }

    /** The top screen's numbers and flags, for a timed-out wait. */
    static String describe(Object screen) throws Exception {
        StringBuffer out = new StringBuffer(String.valueOf(screen));
        Field[] fields = screen == null ? new Field[0] : screen.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Class type = fields[i].getType();
            if ((type == int.class || type == boolean.class) && !java.lang.reflect.Modifier.isStatic(fields[i].getModifiers())) {
                fields[i].setAccessible(true);
                out.append(' ').append(fields[i].getName()).append('=').append(fields[i].get(screen));
            }
        }
        return out.toString();
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    static Object top() throws Exception {
        // The last element of screenStack is the top screen; an empty stack gives null.
        Vector stack = (Vector) get(canvas, "screenStack");
        return stack.isEmpty() ? null : stack.lastElement();
    }

    static int screenId() throws Exception {
        Object top = top();
        // Returns -1 for anything but a GameScreen2, so id checks fail while a level or the
        // language screen is on top.
        return top instanceof GameScreen2 ? (Integer) get(top, "screenId") : -1;
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only in the target's own class, so a field declared in a
        // superclass throws NoSuchFieldException. Primitive fields come back boxed.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes the value, so an int field needs an Integer, as the values read with
        // get are.
        f.set(target, value);
    }

    static boolean busy(LanguageScreen screen) throws Exception {
        // True while the language screen slides, leaves or pauses; taps then are not checked.
        return (Boolean) get(screen, "sliding") || (Boolean) get(screen, "leaving") || (Boolean) get(screen, "pausing");
    }

    /** No slide, panel or page animation is running, so the screen takes taps. */
    static boolean settled(Object screen) throws Exception {
        // A level screen keeps its slide in slideOffset, and the other screens in slideX.
        if ((Integer) get(screen, screen instanceof GameScreen ? "slideOffset" : "slideX") != 0) {
            return false;
        }
        String[] flags = screen instanceof GameScreen
                ? new String[] {"slidingIn", "slidingOut", "slideSettling"}
                : new String[] {"slidingOut", "slidingBack", "slidingIn", "panelOpening", "panelClosing", "panelOpen",
                        "boardSlidingLeft", "boardSlidingRight", "autoNext", "autoPrev"};
        for (int i = 0; i < flags.length; i++) {
            if ((Boolean) get(screen, flags[i])) {
                return false;
            }
        }
        return true;
    }

    static void tap(int x, int y) {
        // Press and release at one point with no drag and no delay.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(Rect r) {
        tap(r.centerX(), r.centerY());
    }

    static Rect nav(GameScreen2 screen, int i) throws Exception {
        return ((Rect[]) get(screen, "navButtons"))[i];
    }

    /** A finger stroke: press, a drag event every few milliseconds along the line, release. */
    static void stroke(int x1, int y1, int x2, int y2) throws Exception {
        // Six drag events at sixths of the line, integer-divided: from x 100 to 124 they land on
        // 104, 108, 112, 116, 120 and 124.
        canvas.pointerPressed(x1, y1);
        for (int k = 1; k <= 6; k++) {
            pause(4);
            canvas.pointerDragged(x1 + (x2 - x1) * k / 6, y1 + (y2 - y1) * k / 6);
        }
        canvas.pointerReleased(x2, y2);
    }

    /** A short stroke through one point. */
    static void touch(int x, int y) throws Exception {
        // A 24 px horizontal stroke: touch(50, 80) runs from x 38 to 62 in 4 px steps.
        stroke(x - 12, y, x + 12, y);
    }

    /** A stroke from x to the right edge at height y. */
    static void slice(int x, int y) throws Exception {
        // Ends at x 239, the last column of the 240 px display.
        stroke(x, y, 239, y);
    }

    /** Backs out of whatever shows to the title screen, the way a player would. */
    static GameScreen2 toTitle() throws Exception {
        // Up to 40 rounds, 100 ms apart. Each round acts once on the current top screen and then
        // reads the stack again.
        for (int i = 0; i < 40; i++) {
            Object top = top();
            if (top instanceof GameScreen) {
                GameScreen game = (GameScreen) top;
                // Waits until the level settles or is replaced; if it was replaced, the round
                // starts over on the new top.
                waitFor("game settled", () -> top() != game || settled(game));
                if (top() != game) {
                    continue;
                }
                Rect[] hud = (Rect[]) get(game, "hudButtons");
                int state = (Integer) get(game, "state");
                // The pause overlay comes first, since it takes HUD button 0 to reach the options.
                if ((Boolean) get(game, "pauseMenuVisible")) {
                    tap(hud[0]);
                } else if (state == 0) {
                    // While a round runs this waits for it to end instead of tapping; only when it
                    // has ended does HUD button 1 open the options.
                    if ((Boolean) get(game, "roundActive")) {
                        waitFor("round over", () -> !(Boolean) get(game, "roundActive") || (Integer) get(game, "state") != 0);
                    } else {
                        tap(hud[1]);
                    }
                } else if (state == 1) {
                    // Results are acted on only at stage 3. After the last level the ending
                    // message has to be opened and tapped away first.
                    waitFor("results", () -> (Integer) get(game, "resultsStage") == 3);
                    if ((Boolean) get(game, "endingReached")) {
                        tap((Rect) get(game, "playButton"));
                        waitFor("ending", () -> (Boolean) get(game, "endingMessageShown")
                                && !(Boolean) get(game, "messageEntering") && settled(game));
                        tap(120, 200);
                    } else {
                        tap(hud[1]);
                    }
                } else if (state == 2) {
                    // In the options, menu button 3 asks to leave, and state 4 then answers yes
                    // with HUD button 0.
                    tap(((Rect[]) get(game, "menuButtons"))[3]);
                } else if (state == 3) {
                    tap(hud[1]);
                } else if (state == 4) {
                    tap(hud[0]);
                }
            } else if (top instanceof GameScreen2) {
                GameScreen2 menu = (GameScreen2) top;
                waitFor("menu settled", () -> top() != menu || settled(menu));
                if (top() != menu) {
                    continue;
                }
                // A paused menu is resumed with nav button 0; any other id than the title is
                // backed out of with nav button 1.
                if ((Boolean) get(menu, "paused")) {
                    tap(nav(menu, 0));
                } else if (screenId() == 0) {
                    return menu;
                } else {
                    tap(nav(menu, 1));
                }
            }
            pause(100);
        }
        // Reached when 40 rounds pass without the title on top.
        throw new AssertionError("title not reached");
    }

    static GameScreen2 toMenu() throws Exception {
        GameScreen2 title = toTitle();
        tap(nav(title, 0));
        waitFor("menu", () -> screenId() == 1 && settled(title));
        return title;
    }

    static GameScreen2 toBoard() throws Exception {
        GameScreen2 title = toTitle();
        tap(((Rect[]) get(title, "buttons"))[0]);
        waitFor("board", () -> screenId() == 5 && settled(title));
        return title;
    }

    /** Opens the level from the board: its page, its cell, its panel and the start button. */
    static GameScreen startLevel(int level) throws Exception {
        // The level is unlocked in the stored record first, so its cell opens a panel.
        unlockLevels(level);
        GameScreen2 board = toBoard();
        Rect[] arrows = (Rect[]) get(board, "scrollButtons");
        // Turns pages toward level / 12, one settled slide at a time: level 29 needs page 2, then
        // cell 5.
        while ((Integer) get(board, "pageIndex") != level / 12) {
            tap(arrows[(Integer) get(board, "pageIndex") < level / 12 ? 1 : 0]);
            waitFor("page", () -> settled(board));
        }
        Rect cell = ((Rect[]) get(board, "boardCells"))[level % 12];
        tap(cell);
        tap(cell);
        waitFor("panel", () -> (Boolean) get(board, "boardActive") && settled(board));
        // Button 0 of the open panel starts the level.
        tap(((Rect[]) get(board, "buttons"))[0]);
        waitFor("level " + level, () -> top() instanceof GameScreen && settled(top()));
        return (GameScreen) top();
    }

    /** Taps each hint away once it is in place, until none has shown for about 100 ms. */
    static void dismissHints(GameScreen game) throws Exception {
        // A one-element array because the lambda cannot assign a local. The counter drops to 0
        // whenever a hint shows, and four quiet 25 ms polls end the wait.
        int[] calm = {0};
        waitFor("hints dismissed", () -> {
            boolean active = (Boolean) get(game, "messageActive");
            if (active && !(Boolean) get(game, "messageEntering") && !(Boolean) get(game, "messageLeaving")) {
                tap(120, 200);
            }
            calm[0] = active ? 0 : calm[0] + 1;
            return calm[0] >= 4;
        });
    }

    /** Waits for the countdown and any hint, so strokes slice. */
    static void playReady(GameScreen game) throws Exception {
        dismissHints(game);
        // introActive clearing marks the end of the countdown.
        waitFor("countdown over", () -> !(Boolean) get(game, "introActive") && settled(game));
    }

    static Projectile waitForPiece(GameScreen game, PieceCheck check) throws Exception {
        // Polls up to 2400 times, 25 ms apart (about a minute). It scans all 30 slots, skipping
        // free ones (type -1) and pieces outside x 0..240 or y 40..340.
        for (int i = 0; i < 2400; i++) {
            for (int c = 0; c < 30; c++) {
                Projectile p = GameWorld.sprites[c];
                if (p.type != -1 && p.bounds != null && p.bounds.y > 40 && p.bounds.getBottom() < 340
                        && p.bounds.x > 0 && p.bounds.getRight() < 240 && check.holds(p)) {
                    return p;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no such piece came");
    }

    /** The piece was cut, or its pooled slot already holds a new piece. */
    static boolean cut(Projectile piece, sk.minotra.text.Rect bounds) {
        // Compares bounds by identity, so a slot reused for a new piece counts as cut too.
        return piece.stage == -1 || piece.bounds != bounds;
    }

    static Vector piecesInView() {
        Vector found = new Vector();
        for (int c = 0; c < 30; c++) {
            Projectile p = GameWorld.sprites[c];
            // Frozen (expanded) pieces and pieces outside y 40..340 are left out.
            if (p.type != -1 && p.stage == 0 && !p.expanded && p.bounds.y > 40 && p.bounds.getBottom() < 340) {
                found.addElement(p);
            }
        }
        return found;
    }

    /** Spends the turns without scoring and waits for the results of the lost level. */
    static void loseRound(GameScreen game) throws Exception {
        set(game, "turnsPlayed", get(game, "maxTurns"));
        waitFor("results", () -> (Integer) get(game, "state") == 1 && (Integer) get(game, "resultsStage") == 3);
        assertEquals(GameResources.texts[0].get(150), ((String[]) get(game, "lines"))[1]);
    }

    /** Reaching the score lets the game run its rush to the end, then waits for the results. */
    static void winRound(GameScreen game, int score) throws Exception {
        set(game, "score", score);
        // the rush banner is cut short with a tap
        waitFor("rush", () -> (Boolean) get(game, "rushActive") || (Integer) get(game, "state") == 1);
        // The tap waits until waitingForClear is false, or the results already show.
        waitFor("rush banner", () -> !(Boolean) get(game, "waitingForClear") || (Integer) get(game, "state") == 1);
        if ((Boolean) get(game, "panelActive")) {
            tap(120, 200);
        }
        waitFor("results", () -> (Integer) get(game, "state") == 1 && (Integer) get(game, "resultsStage") == 3);
        assertEquals(GameResources.texts[0].get(149), ((String[]) get(game, "lines"))[1]);
    }

    static void unlockLevels(int upTo) {
        // Loads the stored record first if it exists, so earlier unlocks, scores and stars are
        // kept. It then unlocks levels 0 to upTo inclusive and saves.
        ConfigStore.openStore(1);
        if (ConfigStore.stores[1].exists()) {
            ConfigStore.stores[1].load();
        }
        for (int i = 0; i <= upTo; i++) {
            ConfigStore.scoresListener.unlock(i);
        }
        ConfigStore.stores[1].save();
        ConfigStore.closeStore(1);
    }

    static void resetProgress() {
        // Saves a reset record without loading, so every level is locked again and every score and
        // star is cleared.
        ConfigStore.openStore(1);
        ConfigStore.scoresListener.reset();
        ConfigStore.stores[1].save();
        ConfigStore.closeStore(1);
    }

    static sk.minotra.b.ScoresListener storedProgress() {
        // Reads the saved level file into a new record, apart from the one ConfigStore holds.
        sk.minotra.b.ScoresListener record = new sk.minotra.b.ScoresListener();
        new sk.minotra.config.ConfigFile("scoresPNS.conf", record).load();
        return record;
    }

    static sk.minotra.data.HintData hintsRecord() {
        // Reads the saved hint file into a new record, apart from the one ConfigStore holds.
        sk.minotra.data.HintData record = new sk.minotra.data.HintData();
        new sk.minotra.config.ConfigFile("tutorialsPNS.conf", record).load();
        return record;
    }

    static void resetHints() {
        // A new HintData has every flag true, so saving it makes every hint and the ending message
        // pending.
        new sk.minotra.config.ConfigFile("tutorialsPNS.conf", new sk.minotra.data.HintData()).save();
    }
}
