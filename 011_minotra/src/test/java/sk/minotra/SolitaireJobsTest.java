package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sk.minotra.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.screens.GameMenu;
import sk.minotra.screens.LanguageScreen;

/**
 * One test a job, in the order a player meets them; each starts and ends on the main menu
 * (menu state 2) unless it says otherwise.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireJobsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void j01_pickLanguage() throws Exception {
        LanguageScreen screen = (LanguageScreen) waitScreen(LanguageScreen.class, -1);
        press(UP); // leaves the logo for the flag grid
        waitScreen(LanguageScreen.class, 1);
        press(RIGHT);
        press(UP); // no row above: stays on German
        assertEquals(1, getInt(screen, "selected"));
        press(FIRE);
        assertEquals("de", Text.language);
        assertEquals("Play", Text.strings.get(1));
        waitScreen(LanguageScreen.class, 2);
        press(SELECT); // a key skips the confirmation
        waitScreen(GameMenu.class, 1);
        assertEquals("http://www.studio.example/games/de", GameScreen.locale);
    }

    @Test
    public void j02_answerMusicPrompt() throws Exception {
        press(FIRE); // the prompt takes only select or back
        Thread.sleep(300);
        assertEquals(1, getInt(top(), "state"));
        menu(SELECT, 2);
        assertTrue(GameScreen.audio.isEnabled());
    }

    @Test
    public void j03_navigateMenus() throws Exception {
        GameMenu menu = (GameMenu) top();
        assertEquals(5, getInt(menu, "focus"));
        press(UP); // wraps to the fourth button, the more-games link the JAD enables
        assertEquals(8, getInt(menu, "focus"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(7, getInt(menu, "focus"));
        menu(SELECT, 5); // help
        menu(BACK, 2);
        assertEquals(7, getInt(top(), "focus"));
        press(UP);
        press(UP);
    }

    @Test
    public void j04_chooseMode() throws Exception {
        GameMenu menu = menu(SELECT, 3);
        assertEquals(4, getInt(menu, "focus"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, SolitaireGame.levelFlag);
        press(RIGHT); // there is no fourth mode
        assertEquals(2, SolitaireGame.levelFlag);
        assertEquals("Seasons", ((String[]) get(menu, "labels"))[0]);
        press(LEFT);
        press(LEFT);
        assertEquals(0, SolitaireGame.levelFlag);
        menu(BACK, 2);
    }

    @Test
    public void j05_viewAchievements() throws Exception {
        menu(SELECT, 3);
        press(DOWN);
        GameMenu menu = menu(SELECT, 10);
        press(LEFT); // already on the first cell of the first page
        assertEquals(0, getInt(menu, "focus"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN); // past the last row: the page moves on instead
        assertEquals(12, getInt(menu, "focus"));
        assertEquals(1, getInt(menu, "pageIndex"));
        assertEquals(Text.strings.get(42 + 16), ((String[]) get(menu, "labels"))[1]);
        menu(BACK, 3);
        menu(BACK, 2);
    }

    @Test
    public void j06_viewStatistics() throws Exception {
        menu(SELECT, 3);
        press(DOWN);
        press(RIGHT);
        GameMenu menu = menu(SELECT, 11);
        assertEquals("All games", ((String[]) get(menu, "labels"))[1]);
        press(LEFT); // wraps to the last game type
        assertEquals(11, getInt(menu, "selectedIndex"));
        assertEquals(Text.strings.get(86), ((String[]) get(menu, "labels"))[1]);
        menu(BACK, 3);
        menu(BACK, 2);
    }

    /** The game on the play screen, once its deal has landed and the player may act (game state 3). */
    static SolitaireGame waitForPlayer() throws Exception {
        waitFor("the player's turn", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return top() instanceof sk.minotra.screens.GameScreen && getInt(get(top(), "progress"), "state") == 3
                        && getInt(top(), "state") == 0 && getInt(SolitaireGame.class, "textState") == 0;
            }
        });
        return (SolitaireGame) get(top(), "progress");
    }

    /** Gives the top card of pile the value rank + (suit << 8), swapping it with the card that had it. */
    static void deal(ItemStack pile, int rank, int suit) {
        int[] values = SolitaireGame.rankColors;
        for (int i = 0; i < values.length; i++) {
            if ((values[i] & 0x3ff) == (suit << 8 | rank)) {
                int top = values[pile.tailIndex];
                values[pile.tailIndex] = values[i];
                values[i] = top;
                return;
            }
        }
    }

    static void waitSize(final ItemStack pile, final int size) throws Exception {
        waitFor("a pile of " + size, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return pile.size == size;
            }
        });
    }

    @Test
    public void j07_quickPlayChosenVariant() throws Exception {
        menu(SELECT, 3);
        GameMenu menu = menu(SELECT, 6);
        for (int i = 0; i < 12; i++) {
            press(RIGHT); // one press too many: the reel stops at the last of the 12 games
        }
        assertEquals(11, SolitaireGame.levelIndex);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(Text.strings.get(83), ((String[]) get(menu, "labels"))[0]);
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3); // busy while the rules are shown
        assertEquals(8, SolitaireGame.levelIndex);
        assertTrue(ConfigCache.quickplayState.isBusy());
    }

    @Test
    public void j08_rulesPanel() throws Exception {
        waitFor("the rules panel", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(SolitaireGame.class, "textState") == 2;
            }
        });
        press(LEFT); // already on the first page
        assertEquals(0, getInt(SolitaireGame.class, "textIndex"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, getInt(SolitaireGame.class, "textIndex"));
        assertEquals(Text.strings.get(111), get(SolitaireGame.class, "headerText"));
        press(FIRE);
        waitForPlayer();
        assertFalse(ConfigCache.quickplayState.isBusy());
    }

    @Test
    public void j09_playCards() throws Exception {
        waitForPlayer();
        ItemStack first = pile("tableauStart", 0), second = pile("tableauStart", 1);
        ItemStack stock = pile("stockIndex", 0), waste = pile("wasteIndex", 0), foundation = pile("cellStart", 0);
        press(LEFT); // nothing focused yet: the first column
        assertEquals(getInt(SolitaireGame.class, "tableauStart"), getInt(SolitaireGame.class, "focusIndex"));
        // a five on the first column and a six of the other colour on the second
        deal(first, 5, 0);
        deal(second, 6, 2);
        press(FIRE);
        waitSize(pile("heldIndex", 0), 1); // the hand holds the five
        assertEquals(4, getInt(ConfigCache.quickplayState, "state"));
        press(RIGHT);
        press(FIRE);
        waitSize(second, 3);
        waitForPlayer();
        // tapping the column a card came from twice sends it to a free foundation
        deal(second, 1, 3);
        press(FIRE);
        Thread.sleep(200);
        press(FIRE);
        waitSize(foundation, 1);
        assertEquals(2, second.size);
        waitForPlayer();
        // up from the second column is the waste, left of it the stock, which deals one card
        press(UP);
        press(LEFT);
        press(FIRE);
        waitSize(waste, 1);
        assertEquals(23, stock.size);
        waitForPlayer();
    }

    /** Opens the side menu, moves its cursor up steps times and fires the entry. */
    static void sideMenu(int steps) throws Exception {
        press(SELECT);
        final Object selector = get(top(), "buttons");
        waitFor("the side menu", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(selector, "state") == 2;
            }
        });
        for (int i = 0; i < steps; i++) {
            press(UP);
        }
        press(FIRE);
    }

    /** A paused game moves what it can to the foundations, then goes on. */
    static void waitUnpaused(final SolitaireGame game) throws Exception {
        waitFor("the end of the finishing moves", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !game.paused;
            }
        });
    }

    @Test
    public void j10_sideMenu() throws Exception {
        SolitaireGame game = waitForPlayer();
        ItemStack stock = pile("stockIndex", 0), waste = pile("wasteIndex", 0);
        sideMenu(0); // undo takes the last deal back to the stock
        waitSize(stock, 24);
        assertEquals(0, waste.size);
        waitForPlayer();
        deal(pile("tableauStart", 5), 5, 0);
        deal(pile("tableauStart", 6), 6, 2);
        sideMenu(1); // hint: there is a move, at least the five onto the six
        assertTrue(SolitaireGame.bonusTimer > 0);
        assertTrue(ConfigCache.settings.checkAchievement(31));
        waitForPlayer();
        int restarts = getInt(SolitaireGame.class, "restartCount");
        sideMenu(2); // deal again
        waitForPlayer();
        assertEquals(restarts + 1, getInt(SolitaireGame.class, "restartCount"));
        assertEquals(0, pile("cellStart", 0).size);
        // once every card can be placed the game offers to finish by itself
        game.levelDone = true;
        waitScreen(sk.minotra.screens.GameScreen.class, 1);
        press(SELECT);
        assertTrue(game.paused);
        waitForPlayer();
        waitUnpaused(game);
        sideMenu(3); // the side menu now has the finish entry as well
        assertTrue(game.paused);
        waitUnpaused(game);
    }

    @Test
    public void j11_pauseMenu() throws Exception {
        waitForPlayer();
        GameMenu menu = menu(BACK, 22);
        press(BACK); // resume
        waitForPlayer();
        menu(BACK, 22);
        press(DOWN);
        press(SELECT); // the rules again
        waitFor("the rules panel", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(SolitaireGame.class, "textState") == 2;
            }
        });
        press(FIRE);
        waitForPlayer();
        menu = menu(BACK, 22);
        press(DOWN);
        press(DOWN);
        press(SELECT); // music off
        assertFalse(GameScreen.audio.isEnabled());
        assertEquals(Text.strings.get(11), ((String[]) get(menu, "labels"))[2]);
        press(SELECT);
        assertTrue(GameScreen.audio.isEnabled());
        press(DOWN);
        menu(SELECT, 23);
        menu(BACK, 22); // not yet
        menu(SELECT, 23);
        menu(SELECT, 3); // saved and left
        assertTrue(ConfigCache.configs[1].exists());
    }

    @Test
    public void j12_continueOrStartNew() throws Exception {
        int[] saved = SolitaireGame.rankColors.clone();
        menu(SELECT, 16); // a saved game exists
        menu(BACK, 17);
        menu(BACK, 3); // keep it after all
        menu(SELECT, 16);
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3); // the rules come first again
        press(FIRE);
        waitForPlayer();
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i] & 0x3ff, SolitaireGame.rankColors[i] & 0x3ff);
        }
        assertEquals(24, pile("stockIndex", 0).size);
        menu(BACK, 22);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        menu(SELECT, 23);
        menu(SELECT, 3);
        menu(SELECT, 16);
        menu(BACK, 17);
        menu(SELECT, 6); // a new game: the saved one is gone
        assertFalse(ConfigCache.configs[1].exists());
        menu(BACK, 3);
        menu(BACK, 2);
    }

    @Test
    public void j13_pairCards() throws Exception {
        menu(SELECT, 3);
        menu(SELECT, 6);
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        assertEquals(4, SolitaireGame.levelIndex); // the pyramid
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3);
        press(FIRE);
        waitForPlayer();
        ItemStack left = pile("tableauStart", 21), right = pile("tableauStart", 22), third = pile("tableauStart", 23);
        deal(left, 6, 0);
        deal(right, 7, 1);
        deal(third, 2, 2);
        press(DOWN); // the stock
        press(DOWN); // the first free card of the base row
        assertEquals(getInt(SolitaireGame.class, "tableauStart") + 21, getInt(SolitaireGame.class, "focusIndex"));
        press(FIRE);
        waitSize(pile("heldIndex", 0), 1);
        press(RIGHT);
        press(RIGHT);
        press(FIRE); // six and two are no pair: the six goes back
        waitSize(left, 1);
        waitForPlayer();
        press(FIRE);
        waitSize(pile("heldIndex", 0), 1);
        press(RIGHT);
        press(FIRE); // six and seven make thirteen: both leave
        waitSize(pile("cellStart", 0), 2);
        assertTrue(left.isEmpty() && right.isEmpty());
        waitForPlayer();
    }

    @Test
    public void j13b_hideAndShow() throws Exception {
        waitForPlayer();
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp(); // the window is minimised
        Thread.sleep(100);
        int elapsed = SolitaireGame.elapsed;
        Thread.sleep(500);
        assertEquals(elapsed, SolitaireGame.elapsed); // the clock stands still while hidden
        org.microemu.MIDletBridge.getMIDletAccess().startApp(); // and restored
        waitScreen(GameMenu.class, 22); // back in front, the game waits in the pause menu
        press(BACK);
        waitForPlayer();
    }

    @Test
    public void j14_winAndResults() throws Exception {
        SolitaireGame game = waitForPlayer();
        call(game, "setWon"); // as the last move does
        waitScreen(sk.minotra.screens.GameScreen.class, 2);
        press(LEFT); // the fireworks wait for select or fire
        Thread.sleep(200);
        assertEquals(2, getInt(top(), "state"));
        press(FIRE);
        GameMenu results = (GameMenu) waitScreen(GameMenu.class, 25);
        assertEquals(1, ConfigCache.settings.getCounter(1, 4));
        assertEquals(1, ConfigCache.settings.getCounter(0, 4));
        assertTrue(ConfigCache.settings.checkAchievement(0));
        assertEquals(25, getInt(results, "state"));
        menu(FIRE, 6);
        menu(BACK, 3);
        menu(BACK, 2);
    }

    @Test
    public void j14b_scrollRulesDuringDeal() throws Exception {
        menu(SELECT, 3);
        menu(SELECT, 6);
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3);
        assertEquals(0, getInt(SolitaireGame.class, "textState")); // the deal flies, the rules wait
        set(ConfigCache.quickplayState, "scrollRect", null); // as in the first game after a start
        press(DOWN);
        canvas.keyPressed(DOWN); // held on until the rules come up
        waitFor("the rules panel", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(SolitaireGame.class, "textState") == 2;
            }
        });
        canvas.keyReleased(DOWN);
        press(FIRE);
        waitForPlayer();
    }

    @Test
    public void j14c_dealAgainWhileACardFlies() throws Exception {
        waitForPlayer();
        int stock = getInt(SolitaireGame.class, "stockIndex");
        if (getInt(SolitaireGame.class, "focusIndex") != stock) {
            press(DOWN); // nothing focused yet: the stock
        }
        assertEquals(stock, getInt(SolitaireGame.class, "focusIndex"));
        press(FIRE);
        waitSize(pile("heldIndex", 0), 1); // the hand holds the stock's card
        press(DOWN);
        press(FIRE); // on the base row it pairs or goes back, flying either way
        IntArrayList flying = (IntArrayList) get(SolitaireGame.class, "commands");
        for (long end = System.currentTimeMillis() + 5000; flying.size() == 0 && System.currentTimeMillis() < end;) {
            Thread.yield();
        }
        assertTrue(flying.size() > 0);
        press(SELECT);
        press(UP);
        press(UP);
        press(FIRE); // deal again
        waitForPlayer();
        int cards = 0;
        for (ItemStack pile : (ItemStack[]) get(SolitaireGame.class, "cards")) {
            cards += pile.size;
        }
        assertEquals(SolitaireGame.rankColors.length, cards); // every card once
        quitGame();
        waitScreen(GameMenu.class, 6);
        menu(BACK, 3);
        menu(BACK, 2);
    }

    /** A zone where the clock reads about half past midnight now and summer time ends on the 15th of this month. */
    static java.util.SimpleTimeZone halfPastMidnight() {
        long now = System.currentTimeMillis();
        int raw = (int) ((30 * 60000L - now % 86400000L + 86400000L) % 86400000L);
        if (raw > 43200000) {
            raw -= 86400000;
        }
        int month = java.util.Calendar.getInstance(new java.util.SimpleTimeZone(raw, "test")).get(java.util.Calendar.MONTH);
        java.util.SimpleTimeZone zone = new java.util.SimpleTimeZone(raw, "test", (month + 6) % 12, 1, 0, 0, month, 15, 0, 3600000);
        if (zone.inDaylightTime(new java.util.Date(now))) {
            zone.setRawOffset(raw - 3600000);
        }
        return zone;
    }

    @Test
    public void j14d_calendarAtDaylightSavingChange() throws Exception {
        java.util.TimeZone home = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(halfPastMidnight());
        try {
            menu(SELECT, 3);
            press(RIGHT);
            press(SELECT);
            waitScreen(sk.minotra.screens.MenuScreen2.class, -1);
            // the 25 hour day must not show its date twice and push the month's end off the scores
            ConfigCache.calendarStore.paint(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
        } finally {
            java.util.TimeZone.setDefault(home);
        }
        waitFor("a finished paint", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !canvas.painting;
            }
        });
        press(BACK);
        waitScreen(GameMenu.class, 3);
        press(LEFT);
        menu(BACK, 2);
        new sk.minotra.config.ConfigFile("calendar.conf", new CalendarView()).delete(); // its today may not be ours
    }

    /** From the play screen: quit the game through the pause menu and confirm the result. */
    static void quitGame() throws Exception {
        menu(BACK, 22);
        menu(SELECT, 24);
        menu(SELECT, 25);
        press(SELECT);
    }

    @Test
    public void j15_calendar() throws Exception {
        menu(SELECT, 3);
        press(RIGHT);
        press(SELECT);
        waitScreen(sk.minotra.screens.MenuScreen2.class, -1);
        CalendarView calendar = ConfigCache.calendarStore;
        int today = getInt(calendar, "selected");
        if (today < ((int[]) get(calendar, "dayValues")).length - 1) {
            press(RIGHT);
            press(SELECT); // tomorrow can't be played yet
            Thread.sleep(300);
            assertTrue(top() instanceof sk.minotra.screens.MenuScreen2);
            press(LEFT);
        }
        if (today > 0) {
            press(LEFT);
        }
        int day = getInt(calendar, "selected");
        assertEquals(Math.max(0, today - 1), day);
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3);
        assertEquals(1, SolitaireGame.levelFlag);
        assertEquals(((int[]) get(calendar, "dayValues"))[day], SolitaireGame.levelIndex);
        press(FIRE);
        waitForPlayer();
        quitGame();
        waitScreen(sk.minotra.screens.MenuScreen2.class, -1);
        assertEquals(SolitaireGame.score, ((int[]) get(calendar, "bestScores"))[day]);
        assertEquals(1, ConfigCache.settings.totalKills);
        press(BACK);
        waitScreen(GameMenu.class, 3);
        menu(BACK, 2);
    }

    @Test
    public void j15b_calendarScoreStored() throws Exception {
        CalendarView calendar = ConfigCache.calendarStore, stored = new CalendarView();
        int day = getInt(calendar, "selected");
        stored.initMonth();
        assertTrue(new sk.minotra.config.ConfigFile("calendar.conf", stored).load());
        assertEquals(((int[]) get(calendar, "bestScores"))[day], ((int[]) get(stored, "bestScores"))[day]);
    }

    @Test
    public void j16_seasons() throws Exception {
        menu(SELECT, 3);
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        waitScreen(sk.minotra.screens.MenuScreen.class, 0); // the welcome
        WheelGame wheel = ConfigCache.seasonsStore;
        assertEquals(0, wheel.season);
        press(SELECT);
        waitScreen(sk.minotra.screens.MenuScreen.class, 1); // press a key to stop the wheel
        press(SELECT);
        waitScreen(sk.minotra.screens.MenuScreen.class, 2);
        press(49); // any key stops the spinner
        waitScreen(sk.minotra.screens.MenuScreen.class, 1);
        assertEquals(3, wheel.getState());
        byte[][] slots = (byte[][]) get(wheel, "slots");
        int type = slots[getInt(wheel, "ring")][getInt(wheel, "slot")];
        assertEquals(WheelGame.LEVEL_ORDER[type], SolitaireGame.levelIndex);
        assertEquals(2, SolitaireGame.levelFlag);
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3);
        press(FIRE);
        call(waitForPlayer(), "setWon");
        waitScreen(sk.minotra.screens.GameScreen.class, 2);
        press(FIRE);
        menu(FIRE, 25);
        press(FIRE);
        waitScreen(sk.minotra.screens.MenuScreen.class, 1); // choose the next field
        assertEquals(2, wheel.getState());
        press(SELECT);
        waitScreen(sk.minotra.screens.MenuScreen.class, 2);
        press(57); // there is no ninth field to go to
        assertEquals(2, wheel.getState());
        press(49);
        assertEquals(3, wheel.getState());
        assertEquals(2, getInt(wheel, "ring")); // one ring nearer the centre
        waitScreen(sk.minotra.screens.MenuScreen.class, 1);
        press(SELECT);
        waitScreen(sk.minotra.screens.GameScreen.class, 3);
        press(FIRE);
        waitForPlayer();
        menu(BACK, 22);
        press(UP);
        menu(SELECT, 23);
        menu(SELECT, 3);
        menu(BACK, 2);
    }

    @Test
    public void j17_options() throws Exception {
        press(DOWN);
        GameMenu menu = menu(SELECT, 4);
        press(SELECT);
        assertFalse(GameScreen.audio.isEnabled());
        assertEquals(Text.strings.get(11), ((String[]) get(menu, "labels"))[0]);
        press(SELECT);
        assertTrue(GameScreen.audio.isEnabled());
        press(DOWN);
        press(SELECT); // seasonal look off, kept in the settings store
        GameStats stored = new GameStats();
        assertTrue(new sk.minotra.config.ConfigFile("settings.conf", stored).load());
        assertFalse(stored.soundEnabled);
        assertEquals(Text.strings.get(13), ((String[]) get(menu, "labels"))[1]);
        press(SELECT);
        press(DOWN);
        menu(SELECT, 19);
        menu(BACK, 4); // not yet
        menu(SELECT, 19);
        menu(SELECT, 20);
        assertEquals(0, ConfigCache.settings.getCounter(0, -1));
        assertFalse(ConfigCache.configs[3].exists() || ConfigCache.configs[4].exists());
        menu(SELECT, 4);
        menu(BACK, 2);
    }

    @Test
    public void j18_helpAndAbout() throws Exception {
        press(DOWN); // the options left the focus on their button
        GameMenu menu = menu(SELECT, 5);
        menu(SELECT, 12);
        sk.minotra.util.TextBlock text = (sk.minotra.util.TextBlock) get(menu, "textScroller");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < text.getLineCount(); i++) {
            all.append(text.getLine(i)).append(' ');
        }
        assertTrue(all.indexOf("Enter") >= 0 && all.indexOf("LSK") < 0);
        int range = Math.max(0, text.getTotalHeight() - ((sk.minotra.util.Rect[]) get(menu, "areas"))[3].height);
        press(UP); // at the top line the text stays where it is
        assertEquals(0, text.getScrollIndex());
        press(DOWN);
        assertEquals(Math.min(range, text.getLineHeight() >> 1), text.getScrollIndex());
        menu(BACK, 5);
        press(DOWN);
        menu(SELECT, 13);
        menu(BACK, 5);
        press(DOWN);
        menu = menu(SELECT, 14);
        assertEquals("Solitaire collection", ((String[]) get(menu, "labels"))[1]);
        assertEquals("v1.0.0", ((String[]) get(menu, "labels"))[2]);
        menu(BACK, 5);
        menu(BACK, 2);
    }

    @Test
    public void j19_moreGames() throws Exception {
        press(DOWN);
        menu(SELECT, 18);
        menu(BACK, 2); // not now
        assertEquals(0, destroyed);
        menu(SELECT, 18);
        press(SELECT);
        assertEquals(GameScreen.locale, requestedUrl);
        assertEquals(1, destroyed);
        revive();
        menu(BACK, 2);
    }

    @Test
    public void j20_quit() throws Exception {
        menu(BACK, 15);
        menu(BACK, 2); // not yet
        menu(BACK, 15);
        press(SELECT);
        Object exit = waitScreen(sk.minotra.screens.SplashScreen.class, -1);
        assertNotNull(get(exit, "bubble")); // the exit screen offers more games too
        waitFor("the game to end", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return destroyed > 1;
            }
        });
    }
}
