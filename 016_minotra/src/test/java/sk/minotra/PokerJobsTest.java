/*
 * Drives the poker MIDlet end to end: the headless emulator is started once, its MicroEmulator is
 * swapped for a proxy that counts notifyDestroyed calls and records platformRequest URLs, and each
 * test then sends key presses to the shared GameView and checks private state through reflection.
 * Tests run in name order, so each starts on the screen the one before left, and c2 to c6 share
 * the table and saved game c1 begins. The game moves on its own thread, so every check of a screen
 * or turn goes through waitFor polling, with waitMenu, waitTurnOrHandOver and step built on it.
 * The d tests instead build detached tables with handAt and call private rule methods directly.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import sk.minotra.menu.IntroScreen;
import sk.minotra.menu.MenuScreen;
import sk.minotra.menu.SettingsScreen;
import sk.minotra.text.TextWrapper;

/**
 * The poker jobs, played by keys on the running MIDlet (headless, records in memory). The emulator
 * is wrapped so that notifyDestroyed and platformRequest are recorded instead of ending the MIDlet.
 * The start-up jobs run first, quitting runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PokerJobsTest {
    /**
     * The soft keys use negative codes; the arrows are the digit keys 2, 8, 4, 6 and 5 (character
     * codes 50, 56, 52, 54, 53), laid out as a cross on a phone keypad.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    /**
     * Set once in startMidlet and used by every helper that presses keys or reads the screen
     * stack.
     */
    static GameView canvas;
    /**
     * Incremented by the proxy on each notifyDestroyed call; it must still be 0 after "no" to
     * quitting in z1 and reach 1 after "yes".
     */
    static int destroyed;
    /**
     * Holds the argument of the last platformRequest call and stays null until b5 confirms posting
     * scores.
     */
    static String requestedUrl;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The memory record store keeps saves and statistics only for this JVM, and the system
        // class loader lets the tests read the MIDlet's static fields, such as GameStats and
        // AssetCache, as the very fields the game writes.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "205", "--propertiesjad", "src/main/resources/poker.jad",
                "sk.minotra.AppLauncher"});
        // Kept so that every call the proxy does not intercept can be forwarded to the real
        // emulator.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(PokerJobsTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Swallowing the call counts a quit without ending the MIDlet, so the key
                        // presses of later tests still reach a live canvas.
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed++;
                            return null;
                        }
                        // Returning false tells the MIDlet, as MIDP defines it, that it need not
                        // exit for the request to be served.
                        if (method.getName().equals("platformRequest")) {
                            requestedUrl = (String) args[0];
                            return Boolean.FALSE;
                        }
                        // Every other method, with its arguments, goes to the real emulator
                        // unchanged.
                        return method.invoke(real, args);
                    }
                }));
        // The display holds the canvas before the canvas holds any screen, so the splash is
        // awaited separately in the next wait.
        waitFor("the canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameView);
        canvas = (GameView) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        waitFor("the splash", () -> top() instanceof IntroScreen);
    }

    // ---------------------------------------------------------------- start-up

    @Test
    public void a0HideAndShowBeforeTheFirstScreen() throws Exception {
        // as while the rotate prompt is shown: no screen is on the stack yet
        Vector stack = (Vector) get(canvas, "screenStack");
        set(canvas, "screenStack", new Vector());
        // The finally restores the real stack even when an assertion fails, so a1 still finds the
        // splash on top.
        try {
            canvas.hideNotify();
            assertTrue(canvas.isPaused());
            canvas.showNotify();
            assertFalse(canvas.isPaused());
        } finally {
            set(canvas, "screenStack", stack);
        }
    }

    @Test
    public void a1KeySkipsTheSplash() throws Exception {
        Object intro = top();
        // State 0 is the timed splash; state 1, awaited below, is the language grid.
        assertEquals(0, get(intro, "state"));
        long started = System.currentTimeMillis();
        press(FIRE);
        waitFor("language grid", () -> (Integer) get(intro, "state") == 1);
        // The splash would last 3 seconds on its own, so reaching the grid within 1.5 s shows the
        // key ended it.
        assertTrue("a key cuts the 3 s splash short", System.currentTimeMillis() - started < 1500);
    }

    @Test
    public void a2ChooseLanguage() throws Exception {
        Object intro = top();
        // The index is clamped at 0, not wrapped to the last language.
        press(LEFT);
        assertEquals("no move past the left edge", 0, get(intro, "index"));
        // RIGHT takes index 0 to 1 and DOWN takes 1 to 3, so DOWN adds 2 and the grid is two
        // columns wide.
        press(RIGHT);
        press(DOWN);
        assertEquals(3, get(intro, "index"));
        press(FIRE);
        MenuScreen menu = waitMenu(0);
        // Grid cell 3 selects the language code "it".
        assertEquals("it", AssetCache.language);
        assertEquals("PLAY", ((String[]) get(MenuScreen.class, "menuItemLabels"))[0]);
        assertFalse("the intro turns the sound off", GameView.audio.isEnabled());
        // Item 5, posting scores, is offered only because the JAD passed at start-up carries the
        // scores URL, giving six items.
        assertEquals("the JAD lists posting scores", 6, get(menu, "itemCount"));
    }

    // ---------------------------------------------------------------- menu

    @Test
    public void b1MenuWrapsAroundAndGoesBack() throws Exception {
        MenuScreen menu = waitMenu(0);
        select(menu, 0);
        // With six items, UP from the first wraps to index 5 and DOWN from there wraps back to 0.
        press(UP);
        assertEquals(5, get(menu, "selectedIndex"));
        press(DOWN);
        assertEquals(0, get(menu, "selectedIndex"));
        // back on the main menu asks to quit, back again returns
        press(RIGHT_SOFT);
        // Menu state 6 is the quit question, reached by the right soft key on the main menu.
        waitMenu(6);
        press(RIGHT_SOFT);
        waitMenu(0);
        // back from a page returns to the item that opened it
        select(menu, 4);
        // The menu state of a page equals the index of the item that opened it, so the About page
        // is state 4.
        press(FIRE);
        waitMenu(4);
        press(RIGHT_SOFT);
        waitMenu(0);
        // The menu remembers the item that opened the page, so back lands on index 4, not 0.
        assertEquals(4, get(top(), "selectedIndex"));
    }

    @Test
    public void b2HelpPages() throws Exception {
        MenuScreen menu = waitMenu(0);
        select(menu, 1);
        press(FIRE);
        waitMenu(1);
        // The help pages are an InfoPanel kept in the menu's selector field.
        InfoPanel help = (InfoPanel) get(menu, "selector");
        press(LEFT);
        assertEquals(0, get(help, "page"));
        // Three RIGHT presses from page 0 stop at page 2, which shows the pages are clamped at
        // both ends, not wrapped.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals("three pages", 2, get(help, "page"));
        press(LEFT);
        assertEquals(1, get(help, "page"));
        // Repainting on page 1 runs the help drawing code.
        canvas.repaint();
        press(RIGHT_SOFT);
        waitMenu(0);
        // Back from help returns to the item it came from, index 1.
        assertEquals(1, get(menu, "selectedIndex"));
    }

    @Test
    public void b3ScorePageScrolls() throws Exception {
        MenuScreen menu = waitMenu(0);
        select(menu, 3);
        press(FIRE);
        waitMenu(3);
        TextWrapper text = (TextWrapper) get(menu, "scrollText");
        // The key stays held without a release, so scrolling goes on until the text's last line
        // meets the box's bottom: text 300 high in a box 120 high stops at offset 180.
        canvas.keyPressed(DOWN);
        waitFor("scrolled to the end", () -> text.getScrollOffset() > 0
                && text.getScrollOffset() == text.getTextHeight() - ((sk.minotra.text.Rect) get(menu, "boxRect")).height);
        canvas.keyReleased(DOWN);
        // Holding UP after releasing DOWN scrolls back until the offset is clamped at 0.
        canvas.keyPressed(UP);
        waitFor("back at the top", () -> text.getScrollOffset() == 0);
        canvas.keyReleased(UP);
        press(RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void b4About() throws Exception {
        MenuScreen menu = waitMenu(0);
        select(menu, 4);
        press(FIRE);
        waitMenu(4);
        TextWrapper text = (TextWrapper) get(menu, "messageText");
        // The first two wrapped lines of the About text are the title and the version.
        assertEquals("POKER", text.getLine(0));
        assertEquals("VERSION 1.0.0", text.getLine(1));
        press(RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void b5PostScoresOpensTheJadUrl() throws Exception {
        MenuScreen menu = waitMenu(0);
        select(menu, 5);
        press(FIRE);
        waitMenu(5);
        press(FIRE);
        // FIRE on the question must not issue the request, so requestedUrl is still null.
        assertEquals("only the left soft key confirms", null, requestedUrl);
        press(LEFT_SOFT);
        // The request is made asynchronously, hence the wait.
        waitFor("the URL request", () -> requestedUrl != null);
        // Italian has no URL of its own and takes the English one
        assertEquals("http://localhost:8015/poker/scores?lang=en", requestedUrl);
        press(RIGHT_SOFT);
        waitMenu(0);
    }

    @Test
    public void b6DeleteStatisticsAsksFirst() throws Exception {
        MenuScreen menu = waitMenu(0);
        // The counters are set in memory only, so a value read back from the store shows whether
        // the game saved them.
        GameStats.hitCount = 7;
        GameStats.achievement1 = true;
        GameStats.resumeTimer();
        select(menu, 2);
        press(FIRE);
        waitMenu(2);
        // The right soft key answers no.
        press(RIGHT_SOFT);
        waitMenu(0);
        // After no, the statistics read back still hold the 7 set above.
        assertEquals("no keeps them", 7, storedStats().hitCount);
        // The selection is still on item 2, so FIRE asks again.
        press(FIRE);
        waitMenu(2);
        // The left soft key answers yes and clears the statistics.
        press(LEFT_SOFT);
        waitMenu(0);
        assertEquals(0, GameStats.hitCount);
        assertFalse(GameStats.achievement1);
        // Reading the store back shows the zero reached the record store and not only memory.
        storedStats();
        assertEquals(0, GameStats.hitCount);
    }

    // ---------------------------------------------------------------- the table

    @Test
    public void c1NewGameDealsTheTable() throws Exception {
        SettingsScreen table = newGame();
        int[] chips = (int[]) get(table, "chips");
        int[] paid = (int[]) get(table, "paid");
        assertEquals(1, get(table, "handNumber"));
        // Eight seats start with 1000 chips each, and every chip sits either in a stack or in the
        // paid array.
        assertEquals(8 * 1000, sum(chips) + sum(paid));
        // The blinds are 10 and 20, as the 20-chip raise steps in c2 and the bets in d3 show.
        assertEquals("the blinds", 30, sum(paid));
        int[] cards = (int[]) get(table, "holeCards");
        // Each pair of hole cards is compared once; any repeat means a card was dealt twice.
        for (int i = 0; i < cards.length; i++) {
            for (int j = i + 1; j < cards.length; j++) {
                assertNotEquals("each card dealt once", cards[i], cards[j]);
            }
        }
    }

    @Test
    public void c2PlayHandsByKeys() throws Exception {
        SettingsScreen table = (SettingsScreen) top();
        // Read before play; the counter is expected to grow with each hand played, as checked
        // after the loop.
        int played = GameStats.shotCount;
        int hands = (Integer) get(table, "handNumber");
        boolean raised = false;
        // Phase 5 is the game over, which ends the loop even before three more hands are played.
        while ((Integer) get(table, "handNumber") < hands + 3 && (Integer) get(table, "phase") != 5) {
            waitTurnOrHandOver(table);
            // Phases 4 and 5 are both past the betting; only phase 4 waits for FIRE to deal the
            // next hand.
            if ((Integer) get(table, "phase") >= 4) {
                assertTrue("a hand ends with a winner", (Integer) get(table, "winners") != 0);
                // Once a hand is paid out, the paid array is empty, so the stacks alone add up to
                // 8000.
                assertEquals("no chip is lost", 8000, sum((int[]) get(table, "chips")));
                if ((Integer) get(table, "phase") == 4) {
                    press(FIRE);
                    waitFor("next hand", () -> (Integer) get(table, "phase") != 4);
                }
                continue;
            }
            int action = (Integer) get(table, "selectedAction");
            // the arrows go round the actions open now
            press(RIGHT);
            // RIGHT then LEFT must land on the starting action, so the arrows move through the
            // same list both ways.
            assertNotEquals(action, get(table, "selectedAction"));
            press(LEFT);
            assertEquals(action, get(table, "selectedAction"));
            if (!raised) {
                // Action 3 is the raise; at most five RIGHT presses look for it, and when a raise
                // is not open now the loop gives up.
                for (int i = 0; i < 5 && (Integer) get(table, "selectedAction") != 3; i++) {
                    press(RIGHT);
                }
                if ((Integer) get(table, "selectedAction") == 3) {
                    // a raise goes up and down by the big blind, never below the least raise
                    int to = (Integer) get(table, "raiseTo");
                    press(UP);
                    // UP raises the target by the big blind of 20.
                    assertEquals(to + 20, get(table, "raiseTo"));
                    // Two DOWN presses from to + 20 end back at to, so the second press is held at
                    // the least raise.
                    press(DOWN);
                    press(DOWN);
                    assertEquals(to, get(table, "raiseTo"));
                    // The bet the seat has already put in this round is needed to check what the
                    // raise costs.
                    int before = ((int[]) get(table, "chips"))[0];
                    int bet = ((int[]) get(table, "bets"))[0];
                    press(FIRE);
                    // A raise costs only what it adds to the seat's bet: with 20 already in and a
                    // raise to 60, the stack drops by 40.
                    assertEquals(before - (to - bet), ((int[]) get(table, "chips"))[0]);
                    raised = true;
                    continue;
                }
                // With no raise open, the selection is brought back to the action that was
                // selected at first.
                while ((Integer) get(table, "selectedAction") != action) {
                    press(RIGHT);
                }
            }
            // The left soft key confirms the selected action.
            press(LEFT_SOFT);
        }
        // The loop ended either after three hands or at a game over.
        assertTrue(GameStats.shotCount >= played + 3 || (Integer) get(table, "phase") == 5);
        int won = GameStats.hitCount;
        int lost = GameStats.missCount;
        assertTrue(won + lost > 0);
        // Reloading from the store must give the same won and lost counts as memory held.
        storedStats();
        assertEquals("the statistics are saved", won, GameStats.hitCount);
        assertEquals(lost, GameStats.missCount);
    }

    @Test
    public void c3PauseAndResume() throws Exception {
        // c2 may leave the table at a game over or with a human stack too small to play, so
        // tableInPlay may start a new table.
        SettingsScreen table = tableInPlay();
        waitTurnOrHandOver(table);
        // The right soft key at the table pauses it instead of leaving.
        press(RIGHT_SOFT);
        assertTrue((Boolean) get(table, "paused"));
        int hand = (Integer) get(table, "handNumber");
        int turn = (Integer) get(table, "turn");
        set(table, "timer", 0);
        // With the timer at 0, an opponent would act at once if the table were running; 300 ms
        // with no turn change shows it is paused.
        Thread.sleep(300);
        assertEquals("nothing moves while paused", turn, get(table, "turn"));
        // Arrows do not end the pause; only the keys tried after it do.
        press(RIGHT);
        assertTrue((Boolean) get(table, "paused"));
        press(LEFT_SOFT);
        assertFalse((Boolean) get(table, "paused"));
        // the phone pausing the MIDlet pauses the table too
        canvas.hideNotify();
        // Being shown again does not resume play, so a phone interruption leaves the table paused
        // until a key.
        canvas.showNotify();
        assertTrue((Boolean) get(table, "paused"));
        assertEquals(hand, get(table, "handNumber"));
        // FIRE also ends the pause.
        press(FIRE);
        assertFalse((Boolean) get(table, "paused"));
    }

    @Test
    public void c4ContinueRestoresTheHandAfterARestart() throws Exception {
        SettingsScreen table = (SettingsScreen) top();
        waitTurnOrHandOver(table);
        // A second right soft key on the paused table leaves it for the menu; the game is saved on
        // the way.
        press(RIGHT_SOFT);
        int hand = (Integer) get(table, "handNumber");
        int[] chips = ((int[]) get(table, "chips")).clone();
        int[] cards = ((int[]) get(table, "holeCards")).clone();
        int won = GameStats.hitCount;
        press(RIGHT_SOFT);
        waitMenu(0);
        // a restarted MIDlet has only what the record stores hold
        GameSaver.g = new GameProgress();
        GameSaver.loaded = false;
        // The in-memory statistics are overwritten by loading from a separate four-byte stream, so
        // the check below shows what the new menu brought back from the store.
        new GameStats().load(new DataInputStream(new ByteArrayInputStream(new byte[4])));
        // A new MenuScreen stands in for the restarted MIDlet's first menu.
        canvas.setScreen(new MenuScreen(canvas));
        MenuScreen menu = waitMenu(0);
        assertEquals("statistics kept", won, GameStats.hitCount);
        select(menu, 0);
        press(FIRE);
        // State 8 asks whether to continue the saved game; FIRE on its first choice continues.
        waitMenu(8);
        press(FIRE);
        waitFor("the table", () -> top() instanceof SettingsScreen);
        SettingsScreen restored = (SettingsScreen) top();
        // The restored table matches the hand number, the chip total and the first hole card taken
        // before leaving.
        assertEquals(hand, get(restored, "handNumber"));
        assertEquals(sum(chips), sum((int[]) get(restored, "chips")));
        assertEquals(cards[0], ((int[]) get(restored, "holeCards"))[0]);
        // The pause is saved with the hand, so the table returns paused.
        assertTrue("left paused, it comes back paused", (Boolean) get(restored, "paused"));
        press(LEFT_SOFT);
        assertFalse((Boolean) get(restored, "paused"));
    }

    @Test
    public void c5StartFreshDeletesTheSave() throws Exception {
        // The first press pauses the table and the second leaves it.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        MenuScreen menu = waitMenu(0);
        select(menu, 0);
        press(FIRE);
        // With a saved game, PLAY asks continue or new; DOWN moves to new, and state 9 asks to
        // confirm deleting the save.
        menu = waitMenu(8);
        press(DOWN);
        press(FIRE);
        waitMenu(9);
        press(LEFT_SOFT);
        waitFor("the table", () -> top() instanceof SettingsScreen);
        // Hand 1 shows a new game was dealt, not the saved one.
        assertEquals("a new game", 1, get(top(), "handNumber"));
        assertFalse((Boolean) get(top(), "paused"));
    }

    @Test
    public void c6GameOverClearsTheSave() throws Exception {
        SettingsScreen table = (SettingsScreen) top();
        waitTurnOrHandOver(table);
        // The table is paused so the stack can be changed while no thread acts.
        press(RIGHT_SOFT);
        // a short stack that goes all in every hand soon ends the game one way or the other
        int[] chips = (int[]) get(table, "chips");
        // The array from get is the table's own, so the change lands in the game: at most 5 chips,
        // less than the blinds, so an all in settles the game quickly.
        chips[0] = Math.min(chips[0], 5);
        // The left soft key ends the pause.
        press(LEFT_SOFT);
        // read under the table's lock, as a key would be: the loop thread's last action has then saved
        waitFor("a game over", () -> {
            synchronized (table) {
                return step(table);
            }
        });
        // The human is either busted or holds every chip.
        assertTrue(((int[]) get(table, "chips"))[0] == 0 || ((int[]) get(table, "chips"))[0] == sum((int[]) get(table, "chips")));
        // GameSaver.loaded must then be false, since a game over leaves no game to continue.
        GameSaver.pauseTimer();
        assertFalse("nothing to continue", GameSaver.loaded);
        // FIRE leaves the game over screen, and with no save PLAY goes straight to a new table.
        press(FIRE);
        MenuScreen menu = waitMenu(0);
        select(menu, 0);
        press(FIRE);
        waitFor("a new table", () -> top() instanceof SettingsScreen);
        // The new table is paused and left, so z1 starts from the main menu.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitMenu(0);
    }

    // ---------------------------------------------------------------- the rules the hands rest on

    @Test
    public void d1HandsRankInPokerOrder() throws Exception {
        // The hands climb through high card, pair, two pairs, three of a kind, the wheel, a higher
        // straight, flush, full house, four of a kind and straight flush, so each rank must beat
        // the one before.
        String[] ladder = {"2C 3D 4H 5S 7C", "9C 9D 4H 5S 7C", "AC AD 4H 4S 7C", "2C 2D 2H 5S 7C", "AC 2D 3H 4S 5C",
            "2C 3D 4H 5S 6C", "2C 4C 6C 8C TC", "3C 3D 3H 9S 9C", "7C 7D 7H 7S 2C", "9H TH JH QH KH"};
        for (int i = 1; i < ladder.length; i++) {
            assertTrue(ladder[i] + " beats " + ladder[i - 1], rank(ladder[i]) > rank(ladder[i - 1]));
        }
        // The category sits above bit 20 of the rank, with high card as 0, so a straight shifts
        // down to 4; the bits below break ties.
        assertEquals("the wheel is a straight", 4, rank("AC 2D 3H 4S 5C") >> 20);
        // Both hands pair nines, and the ace kicker outranks the king.
        assertTrue("the kicker decides", rank("9C 9D AH 5S 7C") > rank("9H 9S KH 5D 7D"));
        assertEquals("the same hand in other suits ties", rank("AC AD 4H 4S 7C"), rank("AH AS 4C 4D 7H"));
        // bestFive is a private static method on seven cards, so it is invoked with a null target.
        Method best = SettingsScreen.class.getDeclaredMethod("bestFive", int[].class);
        best.setAccessible(true);
        // Five hearts beat three kings, so the best five is the flush and its rank equals that of
        // the flush alone.
        assertEquals("the best five of seven", rank("2H 5H 9H JH KH"),
                best.invoke(null, (Object) cards("2H 5H 9H JH KH KC KD")));
    }

    @Test
    public void d2PotsGoToTheBestHandThatPaidIn() throws Exception {
        // Seat 0 paid 100 and seats 1 and 2 paid 300 each; the eight hole-card pairs run seat by
        // seat.
        SettingsScreen table = handAt(new int[] {100, 300, 300, 0, 0, 0, 0, 0});
        // the short stack holds the best hand, seat 1 the second best
        set(table, "holeCards", cards("AC AD KC KD 2C 3D 4C 5D 6C 7D 8C 9D TC JD QC QD"));
        set(table, "board", cards("AH KH 7S 8S 2S"));
        // Seat 0 makes three aces, seat 1 three kings and seat 2 a pair of twos, so the main pot
        // of 3 × 100 goes to seat 0 and the 2 × 200 above it to seat 1.
        call(table, "endHand");
        int[] chips = (int[]) get(table, "chips");
        assertEquals("the main pot, three times 100", 300, chips[0]);
        assertEquals("the side pot", 400, chips[1]);
        assertEquals(0, chips[2]);
        // a tie splits the pot, the odd chip to the first winner after the dealer
        table = handAt(new int[] {51, 50, 0, 0, 0, 0, 0, 0});
        set(table, "dealer", 1);
        set(table, "holeCards", cards("2C 3D 2D 3C 4C 5D 6C 7D 8C 9D TC JD QC QD KC KD"));
        set(table, "board", cards("AH AS AD AC KH"));
        // Both seats play the board's four aces with the king, and the 101 chips end as 51 for
        // seat 0 and 50 for seat 1.
        call(table, "endHand");
        chips = (int[]) get(table, "chips");
        assertEquals(51, chips[0]);
        assertEquals(50, chips[1]);
        // four seats tie; seat 4, first after the dealer, folded: the two odd chips go to seats 0 and 1
        table = handAt(new int[] {1000, 1000, 1000, 1000, 30, 0, 0, 0});
        ((byte[]) get(table, "folded"))[4] = 1;
        set(table, "dealer", 3);
        set(table, "board", cards("TS JS QS KS AS"));
        // 4030 chips over four tied seats is 1007 each with 2 left, handed out in seat order after
        // dealer 3, skipping the folded seats 4 to 7.
        call(table, "endHand");
        chips = (int[]) get(table, "chips");
        assertEquals("every chip is paid out", 4030, chips[0] + chips[1] + chips[2] + chips[3]);
        assertEquals(1008, chips[0]);
        assertEquals(1008, chips[1]);
        // when everybody else folds, the last seat takes the pot unseen
        table = handAt(new int[] {20, 40, 0, 0, 0, 0, 0, 0});
        ((byte[]) get(table, "folded"))[1] = 1;
        // Seat 1 folded, so seat 0 takes all 60 chips without any hand being ranked.
        call(table, "endHand");
        assertEquals(60, ((int[]) get(table, "chips"))[0]);
        // A winning category of -1 marks a pot won with no showdown.
        assertEquals(-1, get(table, "winningCategory"));
    }

    @Test
    public void d3BettingRoundsCloseOnlyWhenEverybodyMatched() throws Exception {
        // Only seats 0 to 2 take part: the loop below gives each 500 chips and folds the rest, and
        // seats 1 and 2 have posted 10 and 20 as blinds.
        SettingsScreen table = handAt(new int[] {0, 10, 20, 0, 0, 0, 0, 0});
        int[] chips = (int[]) get(table, "chips");
        for (int i = 0; i < 8; i++) {
            chips[i] = 500;
            ((byte[]) get(table, "folded"))[i] = (byte) (i < 3 ? 0 : 1);
        }
        set(table, "bets", new int[] {0, 10, 20, 0, 0, 0, 0, 0});
        set(table, "currentBet", 20);
        set(table, "minRaise", 20);
        set(table, "dealer", 0);
        set(table, "phase", 0);
        // Action 2 matches the current bet; seats 0 and 1 just call.
        act(table, 0, 2);
        act(table, 1, 2);
        // The big blind was matched but has not acted yet, so the round stays open.
        assertEquals("the big blind still has its say", 2, get(table, "turn"));
        set(table, "raiseTo", 60);
        // Action 3 raises to the 60 set just before.
        act(table, 2, 3);
        assertEquals(0, get(table, "phase"));
        assertEquals("a raise reopens the betting", 0, get(table, "turn"));
        // The raise added 40 over the bet of 20, so the least raise grows from 20 to 40.
        assertEquals(40, get(table, "minRaise"));
        act(table, 0, 2);
        act(table, 1, 2);
        // Once both seats have matched the 60, the round closes and the flop phase starts with
        // bets reset to 0.
        assertEquals("the flop", 1, get(table, "phase"));
        assertEquals("the first seat after the dealer opens", 1, get(table, "turn"));
        assertEquals(0, get(table, "currentBet"));
    }

    /** A table of seats 0 and 1 (and more) that paid the given chips into a hand at the river. */
    static SettingsScreen handAt(int[] paid) throws Exception {
        // The table is built on the shared canvas but never pushed on its stack, so the game loop
        // does not touch it.
        SettingsScreen table = new SettingsScreen(canvas);
        set(table, "paid", paid);
        // Seats that paid nothing count as folded, so only seats that paid can win; phase 3 is the
        // river.
        byte[] folded = (byte[]) get(table, "folded");
        for (int i = 0; i < 8; i++) {
            folded[i] = (byte) (paid[i] > 0 ? 0 : 1);
        }
        set(table, "phase", 3);
        return table;
    }

    static void act(SettingsScreen table, int seat, int action) throws Exception {
        Method act = SettingsScreen.class.getDeclaredMethod("act", int.class, int.class);
        act.setAccessible(true);
        // Each call also checks that the seat was the one to act.
        assertEquals(seat, get(table, "turn"));
        act.invoke(table, seat, action);
    }

    static int rank(String hand) throws Exception {
        Method rank = SettingsScreen.class.getDeclaredMethod("rankFive", int[].class);
        rank.setAccessible(true);
        // rankFive is a private static method on five cards and returns an int that orders hands.
        return (Integer) rank.invoke(null, (Object) cards(hand));
    }

    /** Cards as "AS KD 2C": rank 2-9, T, J, Q, K, A, then suit C, D, H, S. */
    static int[] cards(String text) {
        String[] names = text.split(" ");
        int[] cards = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // A card is suit index × 13 + rank index: "2C" is 0 and "AS" is 3 × 13 + 12 = 51.
            cards[i] = "CDHS".indexOf(names[i].charAt(1)) * 13 + "23456789TJQKA".indexOf(names[i].charAt(0));
        }
        return cards;
    }

    static void call(Object target, String name) throws Exception {
        // Only no-argument methods declared on the object's own class are found.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    // ---------------------------------------------------------------- quitting, last

    @Test
    public void z1QuitAsksFirst() throws Exception {
        MenuScreen menu = waitMenu(0);
        press(RIGHT_SOFT);
        waitMenu(6);
        press(RIGHT_SOFT);
        waitMenu(0);
        // No to the quit question keeps the MIDlet running.
        assertEquals(0, destroyed);
        press(RIGHT_SOFT);
        waitMenu(6);
        press(LEFT_SOFT);
        // Yes makes the MIDlet call notifyDestroyed, which the proxy counts.
        waitFor("quit", () -> destroyed == 1);
    }

    // ---------------------------------------------------------------- helpers

    /** Plays the human all in while the hand goes on; true once the game is over. */
    static boolean step(SettingsScreen table) throws Exception {
        // Called under the table's lock from waitFor, so the phase and turn cannot change between
        // the reads and the key presses.
        int phase = (Integer) get(table, "phase");
        if (phase == 5) {
            return true;
        }
        // Action 4 is the all in; the selection is moved to it and confirmed on the human's turn.
        if (phase < 4 && (Integer) get(table, "turn") == 0) {
            while ((Integer) get(table, "selectedAction") != 4) {
                press(RIGHT);
            }
            press(FIRE);
        } else if (phase == 4) {
            press(FIRE);
        }
        set(table, "timer", 0);
        // The timer is set to 0 so the opponents act at once.
        return false;
    }

    /**
     * The table on top, or a new game when the hands played by keys, which call every bet, ended the
     * game or left the human no more than the next blinds take, so that a hand could end it unasked.
     */
    static SettingsScreen tableInPlay() throws Exception {
        // Reading under the lock keeps the phase and stack from changing mid check; more than 20
        // chips is more than the big blind takes.
        SettingsScreen table = (SettingsScreen) top();
        synchronized (table) {
            // Phase 5 is the game over.
            if ((Integer) get(table, "phase") < 5 && ((int[]) get(table, "chips"))[0] > 20) {
                return table;
            }
        }
        // pauses and leaves the table, or at a game over leaves it at once
        press(RIGHT_SOFT);
        // At a game over one press leaves; otherwise the first press only pauses and a second is
        // needed.
        if (top() == table) {
            press(RIGHT_SOFT);
        }
        MenuScreen menu = waitMenu(0);
        select(menu, 0);
        press(FIRE);
        // A saved game makes PLAY ask first; DOWN and FIRE pick a new game, and the left soft key
        // confirms deleting the save.
        if (GameSaver.loaded) {
            waitMenu(8);
            press(DOWN);
            press(FIRE);
            waitMenu(9);
            press(LEFT_SOFT);
        }
        // The wait needs a table other than the old one, which may still be on top for a moment.
        waitFor("a new table", () -> top() instanceof SettingsScreen && top() != table);
        return (SettingsScreen) top();
    }

    static SettingsScreen newGame() throws Exception {
        // Expects no saved game, since a save would make PLAY ask continue or new first.
        MenuScreen menu = waitMenu(0);
        select(menu, 0);
        press(FIRE);
        waitFor("the table", () -> top() instanceof SettingsScreen);
        return (SettingsScreen) top();
    }

    /** Hurries the opponents until the human is to act or the hand is over, and the action that got there is done. */
    static void waitTurnOrHandOver(SettingsScreen table) throws Exception {
        waitFor("the human's turn", () -> {
            synchronized (table) {
                // Checked under the lock so the answer is not read mid action; each failed poll
                // sets the timer to 0 to hurry the next opponent.
                if ((Integer) get(table, "phase") >= 4 || (Integer) get(table, "turn") == 0) {
                    return true;
                }
                set(table, "timer", 0);
                return false;
            }
        });
    }

    static GameStats storedStats() throws Exception {
        // pauseTimer is called first, and the returned instance is used to read the counters back
        // from the store.
        GameStats.pauseTimer();
        return new GameStats();
    }

    static int sum(int[] values) {
        int n = 0;
        for (int v : values) {
            n += v;
        }
        return n;
    }

    /**
     * Press and release come at once, so a held key's repeat, as b3 uses, never happens.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void select(MenuScreen menu, int item) throws Exception {
        // Six DOWN presses reach any of the six items thanks to wrapping; the assertion fails if
        // the item was not reached.
        for (int i = 0; i < 6 && (Integer) get(menu, "selectedIndex") != item; i++) {
            press(DOWN);
        }
        assertEquals(item, get(menu, "selectedIndex"));
    }

    /** Waits for the menu on top to rest in the state. */
    static MenuScreen waitMenu(int state) throws Exception {
        // The menu must also have no pending timer and no initialising step, so keys sent after
        // the wait are not lost in a transition.
        waitFor("menu state " + state, () -> top() instanceof MenuScreen && (Integer) get(top(), "state") == state
                && (Integer) get(top(), "pendingTimer") == 0 && !(Boolean) get(top(), "initializing"));
        return (MenuScreen) top();
    }

    static Object top() throws Exception {
        Vector stack = (Vector) get(canvas, "screenStack");
        // Null when the stack is empty, as in a0.
        return stack.isEmpty() ? null : stack.lastElement();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 600 polls 25 ms apart give up after about 15 seconds; an exception from the condition
        // ends the wait at once.
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field, passing null as the instance; only fields declared
        // on that exact class are found.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared on the object's own class can be set; boxed values are unwrapped
        // for int fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
