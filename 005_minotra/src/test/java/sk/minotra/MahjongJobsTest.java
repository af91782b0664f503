/*
 * Boots the MIDlet once in a headless emulator and drives it only through the canvas pointer
 * methods, inspecting screens by reflection on their private fields. All jobs share one running
 * game, so each first backs out to a known screen through helpers such as toMainMenu and
 * toLevelSelect. They poll with waitFor because the canvas thread changes state on its own
 * schedule. Saved progress and sessions are read by opening the same stores through SaveManager,
 * and written with ConfigFile, so a job can set up scores before the menus read them.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.game.GameScreen;
import sk.minotra.game.MenuScreen;
import sk.minotra.save.Progress;
import sk.minotra.scene.LanguageSelectScene;
import sk.minotra.text.Rect;

/**
 * The jobs of the mahjong game, played by touch on the running MIDlet: pointer events go to
 * MainCanvas and its own loop thread updates the screens. The start-up jobs run first because the
 * language scene shows once; quitting ends the MIDlet and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongJobsTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Runs the game without a window on a 240 by 400 resizable screen, with the record store
        // option set to memory. Loading the MIDlet with the system class loader lets this class
        // read the same static fields the game uses, such as ResourceLoader.texts and
        // SaveManager's records.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/game.jad", "--resizableDevice", "240", "400", "sk.minotra.X"});
        // Polls at most 200 times, 50 ms apart, about 10 s in all, until the current displayable
        // is the MainCanvas; if it never is, canvas stays null and every later helper fails.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            Object current = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (current instanceof MainCanvas) {
                canvas = (MainCanvas) current;
            }
        }
        // The start-up jobs assume they begin on this scene.
        waitFor("language scene", () -> top() instanceof LanguageSelectScene);
    }

    // ---------------------------------------------------------------- start-up jobs, in order

    @Test
    public void a1TapSkipsTheSplash() throws Exception {
        Object scene = top();
        // State -1 is the splash; state 0 shows the language buttons.
        assertEquals(-1, get(scene, "state"));
        long started = System.currentTimeMillis();
        tap(120, 200);
        waitFor("language buttons", () -> (Integer) get(scene, "state") == 0);
        // The 1.5 s bound is below the splash length, so passing shows that the tap, not the
        // timer, ended it.
        assertTrue("a tap cuts the 2 s splash short", System.currentTimeMillis() - started < 1500);
    }

    @Test
    public void a2PickALanguage() throws Exception {
        Object scene = top();
        Rect[] flags = sk(scene, "buttonRects");
        // dragging off the pressed flag cancels the choice
        canvas.pointerPressed(flags[3].getCenterX(), flags[3].getCenterY());
        canvas.pointerDragged(flags[3].getCenterX(), 395);
        canvas.pointerReleased(flags[3].getCenterX(), 395);
        pause(300);
        assertEquals(0, get(scene, "state"));
        tap(flags[3]);
        // Also waiting for cooldown 0 means the option buttons already take taps when the next job
        // begins.
        waitFor("sound question", () -> (Integer) get(scene, "state") == 1 && (Integer) get(scene, "cooldown") == 0);
        // Picking flag 3 rewrote langPath and reloaded the texts from it.
        assertEquals("/lang/it/", getStatic(ResourceLoader.class, "langPath"));
        assertEquals("PLAY", ResourceLoader.texts[0].get(6));
    }

    @Test
    public void a3AnswerTheSoundQuestionYes() throws Exception {
        Object scene = top();
        // Point (120, 150) lies outside both option rectangles, so the scene stays in state 1.
        tap(120, 150);
        pause(200);
        assertEquals("a tap beside both options answers nothing", 1, get(scene, "state"));
        // Option 0 answers yes, turning sound on in both the flag and the player.
        tap(sk(scene, "optionRects")[0]);
        waitFor("main menu", () -> screenId() == 0 && settled());
        assertTrue(GameFlags.soundEnabled);
        assertTrue(MainCanvas.sound.isEnabled());
        assertTrue(MainCanvas.sound.isSoundOn());
        // the player is quiet from here on, so the tests don't wait on MIDI devices
        MainCanvas.sound.setEnabled(false);
    }

    // ---------------------------------------------------------------- menus

    @Test
    public void b1MainMenuPlayOpensTheDifficulties() throws Exception {
        MenuScreen menu = toMainMenu();
        // labels holds the current page's item texts: entry 0 on the main menu, entry 3 on the
        // difficulty page.
        assertEquals("PLAY", ((String[]) get(menu, "labels"))[0]);
        tap(items(menu)[0]);
        waitFor("difficulty", () -> screenId() == 1 && settled());
        assertEquals("TUTORIAL", ((String[]) get(menu, "labels"))[3]);
    }

    @Test
    public void b2BackFromEveryMenuPage() throws Exception {
        MenuScreen menu = toMainMenu();
        // Each pair is {page reached, main menu item that opens it}: item 0 opens the difficulty
        // page 1, item 2 help page 3, item 3 about page 4, and item 1 the delete question, page 8.
        // The right soft button backs out of each.
        int[][] paths = {{1, 0}, {3, 2}, {4, 3}, {8, 1}};
        for (int i = 0; i < paths.length; i++) {
            // Copied into a loop-local variable because the lambda below may capture only an
            // effectively final value.
            int page = paths[i][0];
            tap(items(menu)[paths[i][1]]);
            waitFor("page " + page, () -> screenId() == page && settled());
            tap(soft(menu, 1));
            waitFor("main menu from " + page, () -> screenId() == 0 && settled());
        }
        // On the main menu itself, the right soft button opens the quit question (page 5) instead
        // of backing out, and the same button there returns.
        tap(soft(menu, 1));
        waitFor("quit question", () -> screenId() == 5 && settled());
        tap(soft(menu, 1));
        waitFor("main menu from the quit question", () -> screenId() == 0 && settled());
        MenuScreen board = toLevelSelect(1);
        tap(soft(board, 1));
        waitFor("difficulty from level select", () -> screenId() == 1 && settled());
        // Backing out of level select lands on the difficulty page with difficulty 1 still
        // highlighted.
        assertEquals("the difficulty chosen stays picked", 1, get(board, "selectedIndex"));
    }

    @Test
    public void b3HelpScrollsByDragging() throws Exception {
        MenuScreen menu = toMainMenu();
        tap(items(menu)[2]);
        waitFor("help", () -> screenId() == 3 && settled());
        // The help page is shown by the same MenuScreen, and its text box scrolls by the pointer
        // offset.
        sk.minotra.text.WrappedText text = (sk.minotra.text.WrappedText) get(menu, "textBox");
        assertEquals(0, text.getScrollOffset());
        Rect panel = (Rect) get(menu, "panelRect");
        int x = panel.getCenterX();
        // The drag starts 40 pixels below the panel centre and moves up in eight 10-pixel steps 40
        // ms apart, ending 80 pixels higher, so the screen sees a paced drag rather than one jump.
        canvas.pointerPressed(x, panel.getCenterY() + 40);
        for (int k = 1; k <= 8; k++) {
            pause(40);
            canvas.pointerDragged(x, panel.getCenterY() + 40 - 10 * k);
        }
        canvas.pointerReleased(x, panel.getCenterY() - 40);
        // dragOffset returns to 0 once the drag has been applied to the scroll offset.
        waitFor("scroll settled", () -> (Integer) get(menu, "dragOffset") == 0);
        int scrolled = text.getScrollOffset();
        assertTrue("an upward drag scrolls the text down: " + scrolled, scrolled > 40);
        Rect textRect = (Rect) get(menu, "textRect");
        // The largest offset is the text height minus the height of the visible box.
        assertTrue("not past the end", scrolled <= text.getHeight() - textRect.height);
        // a downward drag scrolls back, never above the first line
        canvas.pointerPressed(x, panel.getCenterY() - 60);
        // Twelve 10-pixel steps downward make 120 pixels, more than the 80 dragged up, so the text
        // must hit the top and clamp at offset 0.
        for (int k = 1; k <= 12; k++) {
            pause(40);
            canvas.pointerDragged(x, panel.getCenterY() - 60 + 10 * k);
        }
        canvas.pointerReleased(x, panel.getCenterY() + 60);
        waitFor("scroll back", () -> (Integer) get(menu, "dragOffset") == 0);
        assertEquals(0, text.getScrollOffset());
    }

    @Test
    public void b4AboutShowsNameAndVersion() throws Exception {
        MenuScreen menu = toMainMenu();
        tap(items(menu)[3]);
        waitFor("about", () -> screenId() == 4 && settled());
        // The about page shows the name and the version as one label with a line break.
        assertEquals("MAHJONG\nVERSION 1.0.0", ((String[]) get(menu, "labels"))[0]);
    }

    @Test
    public void b5DeleteAllScoresAndSaves() throws Exception {
        // Store 5 holds the progress of mode 0. Opening level 3 and giving level 0 a score and two
        // stars makes the effect of the delete visible.
        Progress easy = progress(5);
        easy.unlock(3);
        easy.setScore(0, 900);
        easy.setBonus(0, 2);
        writeProgress(5, easy);
        MenuScreen menu = toMainMenu();
        // a session kept from an earlier run
        sk.minotra.save.LevelSave kept = new sk.minotra.save.LevelSave();
        // The arrays must be non-null because save writes their lengths; one shared array per kind
        // is enough here.
        kept.tileTypes = kept.tileAlive = kept.selectedTypes = new byte[2];
        kept.matchedPairs = kept.selected = kept.hintTiles = new int[2];
        // Store 1 is the mode 0 session: select fills gameSave0, save writes the kept record, and
        // release drops the open store.
        SaveManager.select(1);
        SaveManager.gameSave0.save(kept);
        SaveManager.stores[1].save();
        SaveManager.release(1);
        assertNotNull(session(1));
        tap(items(menu)[1]);
        waitFor("delete question", () -> screenId() == 8 && settled());
        // On a question page, soft button 1 answers no and soft button 0 answers yes.
        tap(soft(menu, 1));
        waitFor("no", () -> screenId() == 0 && settled());
        assertEquals("answering no keeps the scores", 900, progress(5).getScore(0));
        tap(items(menu)[1]);
        waitFor("delete question", () -> screenId() == 8 && settled());
        tap(soft(menu, 0));
        waitFor("yes", () -> screenId() == 0 && settled());
        Progress after = progress(5);
        assertEquals(0, after.getScore(0));
        assertEquals(-1, after.getBonus(0));
        // After yes, progress is back at its reset values: score 0, stars -1, level 3 locked again
        // and level 0 open.
        assertTrue(after.isLocked(3));
        assertFalse(after.isLocked(0));
        assertNull("the saved session is gone", session(1));
    }

    // ---------------------------------------------------------------- level select

    @Test
    public void c1BrowseLevelPages() throws Exception {
        MenuScreen board = toLevelSelect(0);
        // scrollButtons[0] pages back and [1] pages forward; with 16 cells per page, the 48 levels
        // make pages 0 to 2.
        Rect[] arrows = sk(board, "scrollButtons");
        assertEquals(0, get(board, "pageIndex"));
        // Each check follows its tap with no wait, so the page index is read straight after the
        // pointer calls.
        tap(arrows[0]);
        assertEquals("no page before the first", 0, get(board, "pageIndex"));
        tap(arrows[1]);
        tap(arrows[1]);
        assertEquals(2, get(board, "pageIndex"));
        tap(arrows[1]);
        assertEquals("no page after the third", 2, get(board, "pageIndex"));
        tap(arrows[0]);
        assertEquals(1, get(board, "pageIndex"));
    }

    @Test
    public void c2SelectThenStartAnUnlockedLevel() throws Exception {
        Progress medium = progress(6);
        // Reset and then unlock 1 leaves levels 0 and 1 open and level 5 locked.
        medium.reset();
        medium.unlock(1);
        writeProgress(6, medium);
        MenuScreen board = toLevelSelect(1);
        Rect[] cells = sk(board, "levelCells");
        // A first tap on a cell selects its level; a second tap on the selected cell starts it,
        // unless the level is locked.
        tap(cells[5]);
        assertEquals(5, get(board, "currentLevel"));
        tap(cells[5]);
        pause(300);
        assertSame("a locked level does not start", board, top());
        tap(cells[1]);
        assertEquals(1, get(board, "currentLevel"));
        tap(cells[1]);
        waitFor("game", () -> top() instanceof GameScreen);
        GameScreen game = (GameScreen) top();
        waitFor("board built", () -> !(Boolean) get(game, "loading"));
        // Difficulty 1 starts as gameMode 1, and its level 1 deals 64 tiles.
        assertEquals(1, get(game, "gameMode"));
        assertEquals(1, get(game, "levelNumber"));
        assertEquals(64, get(game, "tileCount"));
    }

    // ---------------------------------------------------------------- play

    @Test
    public void d1TapSkipsTheFlyIn() throws Exception {
        GameScreen game = startLevelAnimating(0, 0);
        // startLevelAnimating returns while the tiles are still flying in.
        assertTrue((Boolean) get(game, "animating"));
        byte[] free = (byte[]) get(game, "tileFree");
        // In these fields -128 marks the off state: blocked in tileFree, removed in tileAlive, and
        // an empty slot in selectedTiles.
        assertEquals("tiles stay locked while they fly", -128, free[0]);
        tap(120, 200);
        // A tap ends the flight at once: every animX reaches its tileX.
        waitFor("placed", () -> !(Boolean) get(game, "animating"));
        int[] x = (int[]) get(game, "animX");
        int[] tx = (int[]) get(game, "tileX");
        for (int i = 0; i < x.length; i++) {
            assertEquals(tx[i], x[i]);
        }
        byte[] cols = (byte[]) get(game, "tileCols");
        free = (byte[]) get(game, "tileFree");
        for (int i = 0; i < cols.length; i++) {
            // Level 0 lays its tiles in rows of four from col 0 to col 6, and only the tiles at
            // col 0 and col 6 are free, marked 1.
            assertEquals("in rows of four only the ends are free", cols[i] == 0 || cols[i] == 6 ? 1 : -128, free[i]);
        }
    }

    @Test
    public void d2PickUnpickAndMatchAFreePair() throws Exception {
        GameScreen game = startLevel(0, 0);
        int[] pair = freePair(game);
        int blocked = blockedTile(game);
        int[] selected = (int[]) get(game, "selectedTiles");
        // These taps show that only free tiles can be picked and that tapping the pick again
        // clears it.
        tapTile(game, blocked);
        assertEquals("a blocked tile is not picked", -128, selected[0]);
        tapTile(game, pair[0]);
        assertEquals(pair[0], selected[0]);
        tapTile(game, pair[0]);
        assertEquals("a second tap unpicks it", -128, selected[0]);
        // mismatch returns -1 when every other free tile matches pair[0]; the mismatch taps are
        // then skipped.
        int other = mismatch(game, pair[0]);
        if (other != -1) {
            tapTile(game, pair[0]);
            tapTile(game, other);
            assertEquals("a tile that doesn't match becomes the new pick", other, selected[0]);
            assertEquals(-128, selected[1]);
            // Unpicks other, so the match below starts from an empty selection.
            tapTile(game, other);
        }
        tapTile(game, pair[0]);
        tapTile(game, pair[1]);
        byte[] alive = (byte[]) get(game, "tileAlive");
        assertEquals(-128, alive[pair[0]]);
        assertEquals(-128, alive[pair[1]]);
        // tilesLeft counts removed tiles: 0 at the start and 2 after one match, rising to
        // tileCount on a cleared board.
        assertEquals(2, get(game, "tilesLeft"));
        // One match scores 100 points.
        assertEquals(100, get(game, "totalPoints"));
        assertEquals(-128, selected[0]);
    }

    @Test
    public void d3UndoTheLastMatch() throws Exception {
        GameScreen game = startLevel(0, 0);
        int[] pair = freePair(game);
        tapTile(game, pair[0]);
        tapTile(game, pair[1]);
        assertEquals(2, get(game, "tilesLeft"));
        Rect undo = sk(game, "buttonRects")[1];
        tap(undo);
        byte[] alive = (byte[]) get(game, "tileAlive");
        assertEquals(1, alive[pair[0]]);
        assertEquals(1, alive[pair[1]]);
        assertEquals(0, get(game, "tilesLeft"));
        assertEquals(1, get(game, "undosUsed"));
        // One match gave 100 and the undo takes 200, so 100 - 200 = -100 is floored to 0.
        assertEquals("an undo costs 200, floored at 0", 0, get(game, "totalPoints"));
        tap(undo);
        // A second undo has no match left to take back and leaves the count at 1.
        assertEquals("nothing left to undo", 1, get(game, "undosUsed"));
    }

    @Test
    public void d4WhenStuckShuffleOrRestart() throws Exception {
        GameScreen game = startLevelAnimating(0, 0);
        // The types are rewritten while the tiles still fly, so the board is first checked after
        // the tap places them, and by then no free pair is left.
        jam(game);
        tap(120, 200);
        waitFor("stuck", () -> (Boolean) get(game, "hasNoMoreMoves") && !(Boolean) get(game, "animating"));
        // jam pairs each row end with an inner tile, so pairs exist but none of them are free.
        assertFalse("pairs remain among blocked tiles", (Boolean) get(game, "noMatchesLeft"));
        assertTrue((Boolean) get(game, "popupShown"));
        int[] selected = (int[]) get(game, "selectedTiles");
        // Tile 1 is not picked while the board is stuck.
        tapTile(game, 1);
        assertEquals("no picking while stuck", -128, selected[0]);
        // While stuck, button 1 shuffles; in normal play the same button undoes.
        tap(sk(game, "buttonRects")[1]);
        assertFalse((Boolean) get(game, "hasNoMoreMoves"));
        assertNotNull("the shuffle leaves a free pair", freePair(game));

        GameScreen again = startLevelAnimating(0, 0);
        jam(again);
        tap(120, 200);
        waitFor("stuck", () -> (Boolean) get(again, "hasNoMoreMoves") && !(Boolean) get(again, "animating"));
        byte[] before = ((byte[]) get(again, "tileTypes")).clone();
        // Button 0 restarts when stuck: a new deal whose tiles fly in again.
        tap(sk(again, "buttonRects")[0]);
        assertFalse((Boolean) get(again, "hasNoMoreMoves"));
        assertTrue("a restart deals anew and flies the tiles in", (Boolean) get(again, "animating"));
        // Byte arrays are compared through String because arrays lack value equality.
        assertNotEquals(new String(before), new String((byte[]) get(again, "tileTypes")));
    }

    @Test
    public void d5ClearTheBoardCutTheBonusAndSummary() throws Exception {
        // Resetting store 5 makes level 0 a first clear, so the stored score and stars come from
        // this run.
        Progress easy = progress(5);
        easy.reset();
        writeProgress(5, easy);
        GameScreen game = startLevel(0, 0);
        clearBoard(game);
        // Clearing the board starts a bonus countdown shown in a popup; bonusTimer above 5000
        // shows it is still running when it is seen.
        waitFor("bonus countdown", () -> (Boolean) get(game, "bonusActive") && (Boolean) get(game, "popupShown"));
        assertTrue((Integer) get(game, "bonusTimer") > 5000);
        long started = System.currentTimeMillis();
        tap(120, 200);
        waitFor("summary", () -> (Integer) get(game, "phase") == 1);
        // 3 s is well under the countdown, so the tap, not the timer, ended it.
        assertTrue("a tap cuts the 9.6 s countdown", System.currentTimeMillis() - started < 3000);
        // Each tap advances the summary one step until resultPhase reaches 8, the last step.
        while ((Integer) get(game, "resultPhase") != 8) {
            tap(120, 200);
            pause(60);
        }
        assertEquals(12, get(game, "matchCount"));
        int score = (Integer) get(game, "levelScore");
        int stars = (Integer) get(game, "starsEarned");
        // Twelve matches at 100 each give at least 1200.
        assertTrue(score >= 1200);
        assertEquals("cleared well within a third of the time", 3, stars);
        tap(120, 200);
        // On the last step, a tap elsewhere leaves the summary showing; only button 0 moves on.
        assertSame("on the last step only the left button goes on", game, top());
        tap(sk(game, "buttonRects")[0]);
        waitFor("level select", () -> screenId() == 6 && settled());
        MenuScreen board = (MenuScreen) top();
        // Finishing level 0 selects level 1 on level select.
        assertEquals("the next level is selected", 1, get(board, "currentLevel"));
        Progress after = progress(5);
        assertEquals(score, after.getScore(0));
        assertEquals(stars, after.getBonus(0));
        // Only the next level opens and level 2 stays locked; the board's own lock array already
        // shows level 1 open.
        assertFalse(after.isLocked(1));
        assertTrue(after.isLocked(2));
        assertFalse(((boolean[]) get(board, "levelLocked"))[1]);
        // A finished level clears its session, so it is not offered for resume.
        assertNull("the finished session is not resumed", session(1));
    }

    // ---------------------------------------------------------------- in-game menu and sessions

    @Test
    public void e1InGameMenuContinueKeepsTheBoard() throws Exception {
        GameScreen game = startLevel(0, 0);
        int[] pair = freePair(game);
        tapTile(game, pair[0]);
        tapTile(game, pair[1]);
        // Cloned, so the later comparison is against the board as it was before leaving.
        byte[] types = ((byte[]) get(game, "tileTypes")).clone();
        MenuScreen menu = leaveToInGameMenu(game);
        assertEquals("CONTINUE", ((String[]) get(menu, "labels"))[0]);
        tap(items(menu)[0]);
        waitFor("game again", () -> top() instanceof GameScreen && !(Boolean) get(top(), "loading"));
        GameScreen back = (GameScreen) top();
        // Continue restores the stored board without a fly-in, with the match still removed.
        assertFalse("no fly-in on continue", (Boolean) get(back, "animating"));
        assertEquals(2, get(back, "tilesLeft"));
        assertEquals(new String(types), new String((byte[]) get(back, "tileTypes")));
        assertEquals(-128, ((byte[]) get(back, "tileAlive"))[pair[0]]);
    }

    @Test
    public void e2InGameMenuRestartAsksFirst() throws Exception {
        GameScreen game = startLevel(0, 0);
        int[] pair = freePair(game);
        tapTile(game, pair[0]);
        tapTile(game, pair[1]);
        MenuScreen menu = leaveToInGameMenu(game);
        tap(items(menu)[1]);
        // Page 10 asks before restarting; no returns to the in-game menu, page 7.
        waitFor("restart question", () -> screenId() == 10 && settled());
        tap(soft(menu, 1));
        waitFor("back to the in-game menu", () -> screenId() == 7 && settled());
        tap(items(menu)[1]);
        waitFor("restart question", () -> screenId() == 10 && settled());
        tap(soft(menu, 0));
        waitFor("new board", () -> top() instanceof GameScreen && !(Boolean) get(top(), "loading"));
        // Yes deals a new board: nothing removed and the tiles flying in.
        assertEquals(0, get(top(), "tilesLeft"));
        assertTrue((Boolean) get(top(), "animating"));
    }

    @Test
    public void e3InGameMenuHelpReturnsToIt() throws Exception {
        MenuScreen menu = leaveToInGameMenu(startLevel(0, 0));
        tap(items(menu)[2]);
        waitFor("help", () -> screenId() == 3 && settled());
        tap(soft(menu, 1));
        // Help opened from the in-game menu backs out to that menu rather than to the main menu.
        waitFor("in-game menu", () -> screenId() == 7 && settled());
    }

    @Test
    public void e4InGameMenuLeaveAsksFirst() throws Exception {
        MenuScreen menu = leaveToInGameMenu(startLevel(0, 0));
        tap(items(menu)[3]);
        waitFor("leave question", () -> screenId() == 9 && settled());
        tap(soft(menu, 1));
        waitFor("in-game menu", () -> screenId() == 7 && settled());
        // Answering no keeps the saved session.
        assertNotNull(session(1));
        tap(items(menu)[3]);
        waitFor("leave question", () -> screenId() == 9 && settled());
        tap(soft(menu, 0));
        waitFor("main menu", () -> screenId() == 0 && settled());
        // Yes returns to the main menu and drops the session.
        assertNull("leaving drops the session", session(1));
    }

    @Test
    public void e5PausingSavesTheSessionAndItResumes() throws Exception {
        GameScreen game = startLevel(0, 0);
        int[] pair = freePair(game);
        tapTile(game, pair[0]);
        tapTile(game, pair[1]);
        byte[] types = ((byte[]) get(game, "tileTypes")).clone();
        // as the emulator pauses and resumes the MIDlet when its window is iconified and restored
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        // Pausing leaves the canvas paused and has written the session to store 1 by the time
        // pauseApp returns, so it can be read back here.
        assertTrue(canvas.isPaused());
        sk.minotra.save.LevelSave saved = session(1);
        assertNotNull("pausing saved the session", saved);
        assertEquals(2, saved.tilesLeft);
        assertEquals(new String(types), new String(saved.tileTypes));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        // Resuming shows the in-game menu rather than the board.
        waitFor("in-game menu", () -> screenId() == 7 && settled());
        // the menu's right button continues, too
        tap(soft((MenuScreen) top(), 1));
        waitFor("game again", () -> top() instanceof GameScreen && !(Boolean) get(top(), "loading"));
        assertEquals(2, get(top(), "tilesLeft"));
        assertEquals(new String(types), new String((byte[]) get(top(), "tileTypes")));
    }

    // ---------------------------------------------------------------- tutorial

    @Test
    public void f1TutorialRunsThroughItsFiveParts() throws Exception {
        MenuScreen menu = toMainMenu();
        tap(items(menu)[0]);
        waitFor("difficulty", () -> screenId() == 1 && settled());
        // Item 3 of the difficulty page starts the tutorial: mode 3 with 26 tiles.
        tap(items(menu)[3]);
        waitFor("tutorial", () -> top() instanceof GameScreen && !(Boolean) get(top(), "loading"));
        GameScreen game = (GameScreen) top();
        assertEquals(3, get(game, "gameMode"));
        assertEquals(26, get(game, "tileCount"));
        tap(120, 200);
        waitFor("placed", () -> !(Boolean) get(game, "animating"));
        int[] undoneAt = {0};
        // Runs at most 400 rounds while the tutorial is still the top scene; the loop ends early
        // once the game screen is replaced.
        for (int i = 0; i < 400 && top() == game; i++) {
            // While the tutorial pauses, steps or delays, no input is sent.
            if ((Integer) get(game, "pauseTicks") > 0 || (Boolean) get(game, "stepping")
                    || (Integer) get(game, "bonusDelay") > 0) {
                pause(40);
                continue;
            }
            int kind = (Integer) get(game, "bonusKind");
            int step = (Integer) get(game, "bonusStep");
            // Kind 3, step 2 asks for an undo, so tilesLeft is noted before the tap.
            if (kind == 3 && step == 2) {
                undoneAt[0] = (Integer) get(game, "tilesLeft");
                tap(sk(game, "buttonRects")[1]);
            } else if (kind == 0 && (step == 4 || step == 6) || kind == 1 && step == 3 || kind == 2 && step == 1
                    || kind == 3 && (step == 1 || step == 5) || kind == 4 && step == 1) {
                // The kind and step pairs above wait for a match; freePair may find none, and then
                // the round only waits.
                int[] pair = freePair(game);
                if (pair != null) {
                    tapTile(game, pair[0]);
                    tapTile(game, pair[1]);
                }
            } else {
                // Any other step moves on with a tap.
                tap(120, 200);
            }
            pause(60);
        }
        // 18 tiles had been removed by the time the undo step came.
        assertEquals("the undo step put back a pair", 18, undoneAt[0]);
        // The finished tutorial returns to the difficulty page and leaves no tutorial record.
        waitFor("difficulty menu", () -> screenId() == 1 && settled());
        assertNull("the finished tutorial is not resumed", tutorialSession());
    }

    // ---------------------------------------------------------------- hidden before the first scene

    @Test
    public void y1HideAndShowBeforeTheFirstScene() throws Exception {
        // as when started in landscape and interrupted: no scene is in the vector yet
        Vector scenes = (Vector) get(canvas, "scenes");
        set(canvas, "scenes", new Vector());
        // The real vector has been swapped for an empty one, so hide and show run with no scene;
        // the finally block puts it back so later jobs still find theirs.
        try {
            canvas.hideNotify();
            assertTrue(canvas.isPaused());
            canvas.showNotify();
            assertFalse(canvas.isPaused());
        } finally {
            set(canvas, "scenes", scenes);
        }
    }

    // ---------------------------------------------------------------- quit, last

    @Test
    public void z1QuitAsksFirst() throws Exception {
        MenuScreen menu = toMainMenu();
        tap(soft(menu, 1));
        waitFor("quit question", () -> screenId() == 5 && settled());
        // Yes on the quit question ends the MIDlet.
        tap(soft(menu, 0));
        // the emulator's launcher takes over the display once the MIDlet is destroyed
        waitFor("MIDlet ended", () -> {
            // The display access can be null while the MIDlet shuts down, and null does not count
            // as ended.
            org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
            return display != null && display.getCurrent() != canvas;
        });
    }

    // ---------------------------------------------------------------- helpers

    interface Check {
        /**
         * Lets a condition read fields by reflection and throw while it is being polled.
         */
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 600 polls 25 ms apart give up after about 15 s, and the error names the top screen with
        // its int and boolean fields.
        for (int i = 0; i < 600; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what + " on " + describe(top()));
    }

    static String describe(Object screen) throws Exception {
        StringBuffer out = new StringBuffer(String.valueOf(screen));
        // Only the fields declared on the screen's own class are listed, not inherited ones.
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
        Vector scenes = (Vector) get(canvas, "scenes");
        // The last scene in the vector is the one showing; the result is null when there is none.
        return scenes.isEmpty() ? null : scenes.lastElement();
    }

    static int screenId() throws Exception {
        Object top = top();
        // Page ids used here are 0 main menu, 1 difficulty, 3 help, 4 about, 5 quit question, 6
        // level select, 7 in-game menu, 8 delete, 9 leave and 10 restart; anything but a
        // MenuScreen gives -1.
        return top instanceof MenuScreen ? (Integer) get(top, "screenId") : -1;
    }

    /** The menu takes taps: no page change pending and no layout running. */
    static boolean settled() throws Exception {
        Object top = top();
        return top instanceof MenuScreen && (Integer) get(top, "transitionTimer") == 0 && !(Boolean) get(top, "updating")
                && (Integer) get(top, "busyDepth") == 0;
    }

    static Object get(Object target, String name) throws Exception {
        Class c = target.getClass();
        Field f = null;
        // Walks up the superclasses, since a field may be declared by a parent; once Object has
        // been searched, the last NoSuchFieldException is rethrown.
        while (f == null) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
        f.setAccessible(true);
        return f.get(target);
    }

    static Object getStatic(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Unlike get, this looks only at the target's own class.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Rect[] sk(Object screen, String name) throws Exception {
        Object value = get(screen, name);
        // Screens keep rectangles as either sk.minotra.util.Rect or sk.minotra.text.Rect; the util
        // ones are copied into text Rects, so callers handle one type.
        if (value instanceof sk.minotra.util.Rect[]) {
            sk.minotra.util.Rect[] r = (sk.minotra.util.Rect[]) value;
            Rect[] out = new Rect[r.length];
            for (int i = 0; i < r.length; i++) {
                out[i] = new Rect(r[i].x, r[i].y, r[i].width, r[i].height);
            }
            return out;
        }
        return (Rect[]) value;
    }

    static Rect[] items(MenuScreen menu) throws Exception {
        return sk(menu, "itemRects");
    }

    static Rect soft(MenuScreen menu, int i) throws Exception {
        return sk(menu, "softButtons")[i];
    }

    static void tap(int x, int y) {
        // A press and a release at one point, with no drag between, make a tap.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(Rect r) {
        tap(r.getCenterX(), r.getCenterY());
    }

    static void tapTile(GameScreen game, int tile) throws Exception {
        // Aims 12 and 15 pixels in from the tile's stored position.
        tap(((int[]) get(game, "tileX"))[tile] + 12, ((int[]) get(game, "tileY"))[tile] + 15);
    }

    /** Backs out of whatever shows to the main menu, the way a player would. */
    static MenuScreen toMainMenu() throws Exception {
        // At most 40 rounds, 100 ms apart; each round backs out one step from whatever is showing.
        for (int i = 0; i < 40; i++) {
            Object top = top();
            if (top instanceof GameScreen) {
                GameScreen game = (GameScreen) top;
                // Waits for loading to end before pressing the in-game menu button, unless the
                // screen has already gone.
                waitFor("game ready", () -> top() != game || !(Boolean) get(game, "loading"));
                if (top() == game) {
                    leaveToInGameMenu(game);
                }
            } else if (top instanceof MenuScreen) {
                MenuScreen menu = (MenuScreen) top;
                waitFor("menu settled", () -> top() != menu || settled());
                int id = screenId();
                if (id == 0) {
                    return menu;
                }
                if (id == 7) {
                    // leaving through its confirm page drops the session
                    tap(items(menu)[3]);
                    waitFor("leave question", () -> screenId() == 9 && settled());
                    tap(soft(menu, 0));
                } else {
                    // Any other page backs out with the right soft button; the quit question
                    // returns to the main menu this way too.
                    tap(soft(menu, 1));
                }
            }
            pause(100);
        }
        throw new AssertionError("main menu not reached: " + describe(top()));
    }

    static MenuScreen toLevelSelect(int difficulty) throws Exception {
        MenuScreen menu = toMainMenu();
        tap(items(menu)[0]);
        waitFor("difficulty", () -> screenId() == 1 && settled());
        tap(items(menu)[difficulty]);
        waitFor("level select", () -> screenId() == 6 && settled());
        // The same MenuScreen object shows every page, so the returned reference serves at level
        // select.
        return menu;
    }

    /** Starts the level from level select, leaving the tiles flying in. */
    static GameScreen startLevelAnimating(int difficulty, int level) throws Exception {
        MenuScreen board = toLevelSelect(difficulty);
        // With 16 cells per page, level 20 is cell 4 on page 1, reached with one forward arrow
        // tap.
        Rect cell = sk(board, "levelCells")[level % 16];
        while ((Integer) get(board, "pageIndex") != level / 16) {
            tap(sk(board, "scrollButtons")[1]);
        }
        // The first tap selects the level, unless it is already selected; the second tap starts
        // it.
        if ((Integer) get(board, "currentLevel") != level) {
            tap(cell);
        }
        tap(cell);
        waitFor("game", () -> top() instanceof GameScreen && !(Boolean) get(top(), "loading"));
        return (GameScreen) top();
    }

    /** Starts the level and ends the fly-in with a tap. */
    static GameScreen startLevel(int difficulty, int level) throws Exception {
        GameScreen game = startLevelAnimating(difficulty, level);
        tap(120, 200);
        // busy must also reach 0 before the tiles take picks.
        waitFor("placed", () -> !(Boolean) get(game, "animating") && (Integer) get(game, "busy") == 0);
        return game;
    }

    /** The right button leaves the level for the in-game menu. */
    static MenuScreen leaveToInGameMenu(GameScreen game) throws Exception {
        // Button 2 of the game leaves for the in-game menu.
        tap(sk(game, "buttonRects")[2]);
        waitFor("in-game menu", () -> screenId() == 7 && settled());
        return (MenuScreen) top();
    }

    static int group(int type) {
        // Type ranges map to groups: 0–8 to 0, 9–12 to 3, 13–15 to 4, 16–24 to 1, 25–33 to 2,
        // 34–37 to 6, and 38 and up to 5.
        return type <= 8 ? 0 : type <= 12 ? 3 : type <= 15 ? 4 : type <= 24 ? 1 : type <= 33 ? 2 : type <= 37 ? 6 : 5;
    }

    static boolean matches(int a, int b) {
        // In groups 5 and 6 any two types match; elsewhere only equal types do. So 34 matches 35
        // and 38 matches 39, but 9 does not match 10.
        return group(a) == group(b) && (group(a) >= 5 || a == b);
    }

    /** Two free tiles on the board that match, or null. */
    static int[] freePair(GameScreen game) throws Exception {
        byte[] free = (byte[]) get(game, "tileFree");
        byte[] alive = (byte[]) get(game, "tileAlive");
        byte[] types = (byte[]) get(game, "tileTypes");
        for (int a = 0; a < types.length; a++) {
            for (int b = a + 1; b < types.length; b++) {
                // Returns the first pair in index order that is free, alive and matching.
                if (free[a] != -128 && free[b] != -128 && alive[a] != -128 && alive[b] != -128 && matches(types[a], types[b])) {
                    return new int[] {a, b};
                }
            }
        }
        return null;
    }

    static int blockedTile(GameScreen game) throws Exception {
        byte[] free = (byte[]) get(game, "tileFree");
        for (int i = 0; i < free.length; i++) {
            if (free[i] == -128) {
                return i;
            }
        }
        return -1;
    }

    /** A free tile that doesn't match the given one, or -1. */
    static int mismatch(GameScreen game, int tile) throws Exception {
        byte[] free = (byte[]) get(game, "tileFree");
        byte[] types = (byte[]) get(game, "tileTypes");
        for (int i = 0; i < free.length; i++) {
            // Returns the first free tile, other than the given one, whose type does not match it.
            if (i != tile && free[i] != -128 && !matches(types[tile], types[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deals level 0's 24 tiles (six rows of four) so that no two free tiles match: each row end
     * holds a type of its own whose partner lies inside a row.
     */
    static void jam(GameScreen game) throws Exception {
        byte[] types = (byte[]) get(game, "tileTypes");
        byte[] cols = (byte[]) get(game, "tileCols");
        int end = 0;
        int inner = 0;
        // The 12 row ends get types 0 to 11 in index order, then the 12 inner tiles get 0 to 11
        // again, so each type appears once at an end and once inside. All these types lie in
        // groups 0 and 3, which match only equal types, so no two ends match.
        for (int i = 0; i < types.length; i++) {
            if (cols[i] == 0 || cols[i] == 6) {
                types[i] = (byte) end++;
            }
        }
        for (int i = 0; i < types.length; i++) {
            if (cols[i] != 0 && cols[i] != 6) {
                types[i] = (byte) inner++;
            }
        }
    }

    /** Matches free pairs until the board is empty, shuffling when stuck. */
    static void clearBoard(GameScreen game) throws Exception {
        // At most 100 rounds, stopping once tilesLeft reaches tileCount.
        for (int i = 0; i < 100 && (Integer) get(game, "tilesLeft") < (Integer) get(game, "tileCount"); i++) {
            // Taps are sent only when the board is idle, so a pick is not lost to a running
            // animation.
            waitFor("board ready", () -> (Integer) get(game, "busy") == 0 && !(Boolean) get(game, "tapping"));
            int[] pair = freePair(game);
            if (pair == null) {
                // With no free pair, waits for the stuck state, shuffles with button 1 and looks
                // again.
                waitFor("stuck", () -> (Boolean) get(game, "hasNoMoreMoves"));
                tap(sk(game, "buttonRects")[1]);
                continue;
            }
            tapTile(game, pair[0]);
            tapTile(game, pair[1]);
        }
    }

    static Progress progress(int store) {
        // Each call reads the store afresh, so it sees what the game last wrote.
        SaveManager.select(store);
        Progress p = store == 5 ? SaveManager.progress0 : store == 6 ? SaveManager.progress1 : SaveManager.progress2;
        SaveManager.release(store);
        return p;
    }

    static void writeProgress(int store, Progress p) {
        // Builds the same file name SaveManager uses: store 6 gives progress1MJ.conf.
        new sk.minotra.config.ConfigFile("progress" + (store - 5) + "MJ.conf", p).save();
    }

    static sk.minotra.save.LevelSave session(int store) {
        SaveManager.select(store);
        // Callers pass store 1, whose record select puts in gameSave0; null means no session is
        // kept.
        sk.minotra.save.LevelSave s = SaveManager.gameSave0.load();
        SaveManager.release(store);
        return s;
    }

    static Object tutorialSession() {
        SaveManager.select(4);
        // The first tutorial record, or null when the store holds none.
        Object s = SaveManager.bonusSaves.records.isEmpty() ? null : SaveManager.bonusSaves.records.firstElement();
        SaveManager.release(4);
        return s;
    }
}
