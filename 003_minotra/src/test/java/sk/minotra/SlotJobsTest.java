/*
 * Drives the slot game end to end in a headless emulator. The MIDlet is booted once for the whole
 * class, and every test shares it. Each test calls the canvas's pointer methods directly and polls
 * game fields through waitFor until the loop thread reaches the expected state. Reads and writes
 * of game fields happen while holding the object kept in the canvas's "screen" field, which
 * newGame also casts to GameAssets in order to reset it. land overwrites reel symbols between the
 * reels stopping and the spin being evaluated, which fixes each outcome.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.minotra.game.GameAssets;
import sk.minotra.util.Rect;

/**
 * The slot machine's jobs, played by touch on the running MIDlet: pointer events go to MainCanvas
 * and its own loop thread drives the machine. Where a job needs a given outcome, the symbols are
 * laid on the stopped reels before the spin is evaluated, and the gamble card is set before the
 * guess.
 */
public class SlotJobsTest {
    /**
     * Found by polling in startMidlet. Every tap goes through its pointerPressed and
     * pointerReleased.
     */
    static MainCanvas canvas;
    /**
     * The canvas's private "screen" object. Each test holds it while reading or changing game
     * fields.
     */
    static Object lock;

    // symbol ids: 0 scatter, 2 bonus, 6 pays 5x
    static final int[][] MIDDLE_ROW_WIN = {{8, 10, 4}, {6, 6, 6}, {3, 7, 9}};
    /**
     * Grids are written bottom row first, one column per reel, which is how land reads them. This
     * one matches MIDDLE_ROW_WIN except for a 7 in the middle of reel 1, and the tests expect it
     * to pay nothing.
     */
    static final int[][] LOSS = {{8, 10, 4}, {6, 7, 6}, {3, 7, 9}};

    /**
     * Runs once for the class, so any state a test leaves behind must be something newGame can
     * undo.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Settings.soundEnabled = false;
        // The system class loader is what lets the test read the game's own static fields. The
        // record store lives in memory, and the resizable device is 240 by 400.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/game.jad", "--resizableDevice", "240", "400",
                "sk.minotra.MainMidlet"});
        // Polls up to 200 times at 50 ms, about 10 s, for the displayed screen to become
        // MainCanvas. If it never does, canvas stays null and the reflective read below fails.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            Object current = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (current instanceof MainCanvas) {
                canvas = (MainCanvas) current;
            }
        }
        lock = get(canvas, "screen");
    }

    /** Every test starts from a fresh game, idle with its buttons lit. */
    @Before
    public void newGame() throws Exception {
        // Popups are closed and the game is reset while holding the lock. Afterwards the test
        // waits for the idle state with a lit spin button.
        synchronized (lock) {
            MainCanvas.popupState = 0;
            MenuPanel.visible = false;
            HelpPanel.visible = false;
            GameAssets.dialog.visible = false;
            ((GameAssets) lock).reset();
        }
        waitFor("idle", () -> game().gameState == 0 && game().spinButtonOn);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void spinTakesTheStakeStopsTheReelsAndPaysTheLines() throws Exception {
        SlotMachine game = game();
        int credits = game.credits;
        // Tapping spin takes the stake at once: the default is 9 lines at 1 each, so 9 credits.
        tap(game.leftButtonRect);
        assertEquals(credits - 9, game.credits);
        waitFor("reels spinning", () -> game.reelsSpinning);
        land(MIDDLE_ROW_WIN);
        waitFor("result", () -> game.gameState == 2);
        // Three 6s on the middle row pay 5 times the bet of 1. winLines[0] is the middle line.
        assertEquals("the middle line pays 5 x bet", 5, game.winAmount);
        assertTrue(game.winLines[0]);
        assertFalse(game.reelSpinFlags[0] || game.reelSpinFlags[1] || game.reelSpinFlags[2]);
    }

    @Test
    public void tapsSkipTheResultDelayBlinkAndWinDisplay() throws Exception {
        SlotMachine game = game();
        spinTo(MIDDLE_ROW_WIN);
        long started = System.currentTimeMillis();
        tap(120, 100);
        // If the tap cut the pre-result delay, evaluateTimer is already at 100 or below.
        assertTrue("the 850 ms delay before the result is cut", game.evaluateTimer <= 100);
        waitFor("blink", () -> game.gameState == 2 && game.subState == 1);
        tap(120, 100);
        waitFor("win display", () -> game.subState == 2);
        tap(120, 100);
        waitFor("gamble", () -> game.subState == 3);
        // Left uncut, the three phases take about 6.6 s, so finishing within 2 s shows that every
        // tap skipped its phase.
        assertTrue("0.85 s delay, 2.75 s blink and 3 s display cut short", System.currentTimeMillis() - started < 2000);
    }

    @Test
    public void collectPaysTheWinToCredits() throws Exception {
        SlotMachine game = game();
        // The stake is subtracted here because toGamble pays it. Collecting should then add
        // exactly the win of 5.
        int credits = game.credits - 9;
        toGamble();
        tap(game.collectRect);
        assertEquals(0, game.winAmount);
        waitFor("coins landed, idle", () -> !game.coinsActive && game.gameState == 0);
        assertEquals(credits + 5, game.credits);
    }

    @Test
    public void gambleHighDoublesOnNineToSixteenAndLowLosesThere() throws Exception {
        SlotMachine game = game();
        toGamble();
        // Card index 12 is set before each guess. The test expects "high" to double 5 to 10 on it,
        // and "low" to lose the whole win with credits unchanged.
        synchronized (lock) {
            game.pickIndex = 12;
        }
        tap(game.plusButtonRect);
        assertEquals(10, game.winAmount);
        assertEquals("the card shows", 4, game.subState);
        // || runs tapped() only when the state check fails, so each failed poll taps once to skip
        // an animation. tapped returns false, so it never ends the wait by itself.
        waitFor("next card", () -> game.subState == 3 && game.collectOn || tapped());
        synchronized (lock) {
            game.pickIndex = 12;
        }
        int credits = game.credits;
        tap(game.minusButtonRect);
        assertEquals(0, game.winAmount);
        waitFor("round over", () -> game.gameState == 0);
        assertEquals(credits, game.credits);
    }

    @Test
    public void aLossOffersHoldsAndHeldReelsStayPut() throws Exception {
        SlotMachine game = game();
        spinTo(LOSS);
        // After a loss, the test expects a hold offer (subState 0) and then idle with holds
        // enabled.
        waitFor("hold offer", () -> game.gameState == 2 && game.subState == 0);
        waitFor("idle with holds", () -> game.gameState == 0 && game.holdsEnabled && game.spinButtonOn);
        Rect[] holds = (Rect[]) get(game, "holdRects");
        tap(holds[0]);
        tap(holds[2]);
        // Reels 0 and 2 are already held, so this third hold should be refused.
        tap(holds[1]);
        assertTrue(game.reelHeld[0] && game.reelHeld[2]);
        assertFalse("a third hold is refused", game.reelHeld[1]);
        // Stops are copied before the spin so they can be compared after the reels land.
        int[] stops = game.reelStops.clone();
        tap(game.leftButtonRect);
        waitFor("reels spinning", () -> game.reelsSpinning);
        assertFalse(game.reelSpinFlags[0] || game.reelSpinFlags[2]);
        assertTrue(game.reelSpinFlags[1]);
        land(LOSS);
        waitFor("idle", () -> game.gameState == 0);
        assertFalse("holds end with the spin", game.reelHeld[0] || game.holdsEnabled);
        assertEquals("the held reels did not turn", stops[0], game.reelStops[0]);
        assertEquals(stops[2], game.reelStops[2]);
    }

    @Test
    public void linesCycleOneToNine() throws Exception {
        SlotMachine game = game();
        // From the default of 9, one tap wraps to 1 line, making the total bet 1.
        tap(game.bottomButtonRect);
        assertEquals(1, game.lineCount);
        assertEquals(1, game.totalBet);
        for (int lines = 2; lines <= 5; lines++) {
            tap(game.bottomButtonRect);
            assertEquals(lines, game.lineCount);
        }
        // lineWinFlags marks the drawn lines, here indices 0 to 4.
        assertTrue("lines 1-5 are drawn", game.lineWinFlags[4] && !game.lineWinFlags[5]);
        synchronized (lock) {
            // At bet 1, six lines cost 6 and fit within 6 credits. Seven do not, so the count
            // wraps back to 1.
            game.credits = 6;
        }
        tap(game.bottomButtonRect);
        assertEquals("six lines fit the credits", 6, game.lineCount);
        tap(game.bottomButtonRect);
        assertEquals("seven do not: back to one", 1, game.lineCount);
    }

    @Test
    public void betUpAndDownByTapAndByHolding() throws Exception {
        SlotMachine game = game();
        tap(game.lineButtonRect);
        // Lowering never goes below 1. Raising once gives 2, and 2 × 9 lines is 18.
        assertEquals("bet stays at least 1", 1, game.betPerLine);
        tap(game.maxBetRect);
        assertEquals(2, game.betPerLine);
        assertEquals(18, game.totalBet);
        // A press held for 2.5 s should keep raising the bet past 10. After release, 300 ms later,
        // it should not have moved.
        canvas.pointerPressed(game.maxBetRect.centerX(), game.maxBetRect.centerY());
        Thread.sleep(2500);
        canvas.pointerReleased(game.maxBetRect.centerX(), game.maxBetRect.centerY());
        int held = game.betPerLine;
        assertTrue("holding keeps raising it: " + held, held > 10);
        Thread.sleep(300);
        assertEquals("release stops it", held, game.betPerLine);
        canvas.pointerPressed(game.lineButtonRect.centerX(), game.lineButtonRect.centerY());
        Thread.sleep(1500);
        canvas.pointerReleased(game.lineButtonRect.centerX(), game.lineButtonRect.centerY());
        // Holding "lower" for 1.5 s should drop the bet by at least 2, with the total still bet ×
        // 9.
        assertTrue(game.betPerLine < held - 1);
        assertEquals(game.betPerLine * 9, game.totalBet);
    }

    @Test
    public void aLineNumberShowsItsLine() throws Exception {
        SlotMachine game = game();
        Rect[] labels = (Rect[]) get(game, "paylineRects");
        tap(labels[0]);
        for (int i = 0; i < 9; i++) {
            // Label slot 0 shows only line index 3. The flag clears again after 500 ms.
            assertEquals("slot 0 is line 4", i == 3, game.lineWinFlags[i]);
        }
        waitFor("line hidden after 500 ms", () -> !game.lineWinFlags[3]);
    }

    @Test
    public void twoScattersGiveThreeFreeSpinsWithoutStake() throws Exception {
        SlotMachine game = game();
        // The scatter symbol 0 sits in the middle row of reel 0 and the top row of reel 1. That
        // earns 3 free spins, counted in gambleStake.
        spinTo(new int[][] {{8, 10, 4}, {0, 7, 6}, {3, 0, 9}});
        waitFor("free spins", () -> game.bonusMode && game.gambleStake == 3);
        int credits = game.credits;
        for (int left = 2; left >= 0; left--) {
            final int spins = left;
            // The count drops as each free spin starts: 2, then 1, then 0. Credits must not
            // change.
            waitFor("free spin", () -> game.reelsSpinning && game.gambleStake == spins);
            land(LOSS);
            assertEquals("no stake taken", credits, game.credits);
        }
        waitFor("idle", () -> game.gameState == 0);
        assertFalse(game.bonusMode);
    }

    @Test
    public void spinTappedBetweenFreeSpinsUsesOneUp() throws Exception {
        SlotMachine game = game();
        spinTo(new int[][] {{8, 10, 4}, {0, 7, 6}, {3, 0, 9}});
        for (int left = 2; left >= 0; left--) {
            // subState 5 is the pause between free spins. Tapping spin there starts the next one
            // straight away.
            waitFor("pause between free spins", () -> game.gameState == 2 && game.subState == 5);
            tap(game.leftButtonRect);
            assertEquals(left, game.gambleStake);
            land(LOSS);
        }
        assertFalse(game.bonusMode);
    }

    @Test
    public void payTableOpensScrollsAndCloses() throws Exception {
        SlotMachine game = game();
        tap((Rect) get(game, "leftPanelRect"));
        waitFor("table in place", () -> GameAssets.overlay && GameAssets.slideX == 0);
        // A 100 px upward drag in two steps should scroll the table by at least 100. The wait
        // lasts until the fling velocity reaches 0.
        canvas.pointerPressed(120, 300);
        canvas.pointerDragged(120, 250);
        Thread.sleep(100);
        canvas.pointerDragged(120, 200);
        Thread.sleep(100);
        canvas.pointerReleased(120, 200);
        waitFor("scrolled by the drag", () -> PayoutTable.scrollOffset >= 100 && GameAssets.scrollVelocity == 0);
        int offset = PayoutTable.scrollOffset;
        // The lower arrow at y 340 steps one font line. y 390 closes the table.
        tap(120, 340);
        assertEquals("the lower arrow steps a line", offset + GameAssets.fontNormal.getLineHeight(),
                PayoutTable.scrollOffset);
        tap(120, 390);
        waitFor("closed", () -> !GameAssets.overlay);
        // With the reels spinning, the panel tap is expected to do nothing.
        tap(game.leftButtonRect);
        tap((Rect) get(game, "leftPanelRect"));
        Thread.sleep(200);
        assertFalse("not during a spin", GameAssets.overlay);
    }

    @Test
    public void twoBonusSymbolsStartThePickBonus() throws Exception {
        SlotMachine game = game();
        // Bonus symbol 2 lies on reel 1's bottom row and reel 0's top row.
        spinTo(new int[][] {{8, 2, 4}, {6, 7, 6}, {2, 7, 9}});
        BonusGrid bonus = GameAssets.bonus;
        waitFor("cards dealt", () -> bonus.running && bonus.state == 0);
        int credits = game.credits;
        synchronized (lock) {
            // Card 4 is rigged as type 1 worth 300. Picking it should win 300 and later add 300 to
            // credits.
            bonus.types[4] = 1;
            bonus.values[4] = 300;
        }
        Rect[] cards = (Rect[]) get(bonus, "areas");
        tap(cards[4]);
        assertEquals(300, game.winAmount);
        assertEquals(4, bonus.selected);
        waitFor("bonus over, prize paid", () -> !bonus.active && game.gameState == 0 && !game.coinsActive);
        assertEquals(credits + 300, game.credits);
    }

    @Test
    public void aSpinsCardFromTheBonusStartsFreeSpins() throws Exception {
        SlotMachine game = game();
        spinTo(new int[][] {{8, 2, 4}, {6, 7, 6}, {2, 7, 9}});
        BonusGrid bonus = GameAssets.bonus;
        waitFor("cards dealt", () -> bonus.running && bonus.state == 0);
        int credits = game.credits;
        synchronized (lock) {
            // Card 1 is rigged as type 2 with value 3, meaning 3 free spins. The first spin lowers
            // the count to 2 without taking a stake.
            bonus.types[1] = 2;
            bonus.values[1] = 3;
        }
        tap(((Rect[]) get(bonus, "areas"))[1]);
        assertEquals(3, game.gambleStake);
        waitFor("first free spin", () -> !bonus.active && game.reelsSpinning && game.gambleStake == 2 || tapped());
        assertEquals(credits, game.credits);
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void wildsSubstituteAndAnyThreeOfTheTopFourPay() throws Exception {
        SlotMachine game = game();
        // bottom 7 wild 7, middle three wilds, top the mixed 5 4 3; the bent lines cross them too
        spinTo(new int[][] {{7, 1, 7}, {1, 1, 1}, {5, 4, 3}});
        waitFor("result", () -> game.gameState == 2);
        // This holds the pay of each of the 9 lines: 1000+15+20+75+1000+15+20 = 2145, which is the
        // expected total.
        int[] pays = {1000, 15, 20, 0, 0, 75, 1000, 15, 20};
        for (int line = 0; line < 9; line++) {
            assertEquals("line " + (line + 1), pays[line], game.lineFrames[line]);
        }
        assertEquals(2145, game.winAmount);
    }

    @Test
    public void menuButtonOpensTheMenuWhichPausesTheGame() throws Exception {
        SlotMachine game = game();
        tap(game.leftButtonRect);
        waitFor("reels spinning", () -> game.reelsSpinning);
        tap(game.centerButtonRect);
        assertTrue(MenuPanel.visible);
        // With the menu open, reel 1's offset must stay frozen for 300 ms.
        int offset = game.reelOffsets[1];
        Thread.sleep(300);
        assertEquals("reels wait", offset, game.reelOffsets[1]);
        boolean sound = Settings.soundEnabled;
        // Menu rows are tapped at 110 + k × 44 + 18: row 1 toggles sound, row 3 asks before
        // exiting, and row 0 closes the menu. The tap at (5, 5) dismisses the dialog.
        tap(120, 110 + 44 + 18);
        assertEquals(!sound, Settings.soundEnabled);
        tap(120, 110 + 3 * 44 + 18);
        assertTrue("exit asks first", GameAssets.dialog.visible && GameAssets.exitShown);
        tap(5, 5);
        assertFalse(GameAssets.dialog.visible);
        tap(game.centerButtonRect);
        tap(120, 110 + 18);
        assertFalse(MenuPanel.visible);
        waitFor("reels move on", () -> game.reelOffsets[1] != offset || !game.reelsSpinning);
    }

    @Test
    public void gameOverWhenTheCreditsRunOut() throws Exception {
        SlotMachine game = game();
        synchronized (lock) {
            // Exactly one spin's stake remains, so a losing spin leaves 0 and should bring up the
            // game-over dialog. Tapping it starts a new game with 1000 credits.
            game.credits = 9;
            game.displayedCredits = 9;
        }
        spinTo(LOSS);
        waitFor("game over", () -> GameAssets.dialog.visible);
        assertEquals(0, game.credits);
        tap(120, 200);
        assertEquals("a new game", 1000, game().credits);
    }

    // ---------------------------------------------------------------- helpers

    static SlotMachine game() {
        // Read afresh on each call. After game over, the test calls it again to see the new game.
        return GameAssets.game;
    }

    /** Taps spin and lays grid on the reels when they stop. */
    static void spinTo(int[][] grid) throws Exception {
        tap(game().leftButtonRect);
        waitFor("reels spinning", () -> game().reelsSpinning);
        land(grid);
    }

    /** Waits for the reels to stop and lays grid (rows bottom to top, then reels) on them. */
    static void land(int[][] grid) throws Exception {
        SlotMachine game = game();
        // pendingWin marks reels that have stopped but not been evaluated, which is the only
        // window where rewriting symbols changes the result.
        waitFor("reels stopped", () -> game.pendingWin);
        synchronized (lock) {
            for (int row = 0; row < 3; row++) {
                // Each strip has 10 symbols and reelStops gives the bottom visible row. The three
                // rows wrap, so a stop of 8 covers indices 8, 9 and 0.
                game.reel0Symbols[(game.reelStops[0] + row) % 10] = grid[row][0];
                game.reel1Symbols[(game.reelStops[1] + row) % 10] = grid[row][1];
                game.reel2Symbols[(game.reelStops[2] + row) % 10] = grid[row][2];
            }
        }
    }

    /** A win of 5 on the middle line, on to the gamble with a tap on each animation. */
    static void toGamble() throws Exception {
        SlotMachine game = game();
        spinTo(MIDDLE_ROW_WIN);
        // Taps through the delay, blink and win display until collect is offered.
        waitFor("gamble", () -> game.gameState == 2 && game.subState == 3 && game.collectOn || tapped());
        assertEquals(5, game.winAmount);
    }

    /** Taps beside every button, which only skips what is running; false. */
    static boolean tapped() {
        tap(120, 100);
        return false;
    }

    static void tap(Rect r) {
        tap(r.centerX(), r.centerY());
    }

    static void tap(int x, int y) {
        // A press and release at the same point, with no drag between them.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 600 checks 25 ms apart give about 15 s. Each check runs under the lock, but the lock is
        // released during the sleep.
        for (int i = 0; i < 600; i++) {
            synchronized (lock) {
                if (check.holds()) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
