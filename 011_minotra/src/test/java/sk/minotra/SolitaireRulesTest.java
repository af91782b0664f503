/*
 * Checks game rules by calling the game objects directly: Solitaire deals, column rules, free-cell
 * run lengths, saving with undo, the season wheel's path inward, calendar moves and saved scores,
 * statistics counters and held keys. Solitaire tests build their games through newGame, which sets
 * the static level, starts it, presses FIRE and calls settle, so each test begins from a finished
 * deal. Tests share static state such as levelIndex. That is why the save test starts another
 * level before loading, so the loaded values cannot be left over from the saved game.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sk.minotra.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import sk.minotra.input.KeyInput;
import sk.minotra.screens.MenuScreen2;

/**
 * The rules the jobs rest on, driven on the game objects directly: a game is updated by hand, one
 * 40 ms frame at a time, with the rules panel closed before it opens so that nothing waits for
 * painting.
 */
public class SolitaireRulesTest {
    /**
     * JUnit runs this once, before any test in the class.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * levelIndex is static and shared by every game, so it must be set before the game is built
     * and started.
     */
    static SolitaireGame newGame(int level) throws Exception {
        SolitaireGame.levelIndex = level;
        SolitaireGame game = new SolitaireGame();
        game.startLevel();
        game.onKey(FIRE); // the deal lands at once
        settle(game);
        return game;
    }

    /**
     * Stops once state is 3, no commands are queued and no script runs. 3000 frames of 40 ms allow
     * 120 seconds of game time before the test fails.
     */
    static void settle(SolitaireGame game) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (getInt(game, "state") == 3 && ((IntArrayList) get(SolitaireGame.class, "commands")).size() == 0
                    && get(SolitaireGame.class, "script") == null) {
                return;
            }
            game.update(40);
        }
        throw new AssertionError("the game did not settle");
    }

    /**
     * The low ten bits of an entry hold the suit from bit 8 and the rank below it. Rank 12 of suit
     * 2 must match 2 << 8 | 12 = 524. An unmatched pair fails the test.
     */
    static int card(int rank, int suit) {
        for (int i = 0; i < SolitaireGame.rankColors.length; i++) {
            if ((SolitaireGame.rankColors[i] & 0x3ff) == (suit << 8 | rank)) {
                return i;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void aSpiderDealIsUndoneAsOneMove() throws Exception {
        // Level 2 deals ten columns from a 50-card stock. One stock press moves ten cards, and the
        // test expects a single flushQueue to take back all ten.
        SolitaireGame game = newGame(2);
        ItemStack stock = pile("stockIndex", 0);
        assertEquals(50, stock.size);
        game.onKey(DOWN); // the stock
        game.onKey(FIRE); // one card on each of the ten columns
        settle(game);
        assertEquals(40, stock.size);
        assertEquals(7, pile("tableauStart", 0).size);
        game.flushQueue();
        assertEquals(50, stock.size);
        assertEquals(6, pile("tableauStart", 0).size);
        assertEquals(5, pile("tableauStart", 9).size);
    }

    @Test
    public void columnsTakeCardsByTheirRules() throws Exception {
        newGame(0);
        // A spare column given column 0's flags follows the Klondike rules without touching the
        // dealt piles. The assertions below expect suits 0 and 1 to share a colour.
        ItemStack column = new ItemStack(99);
        column.configure(5, pile("tableauStart", 0).flags, 9999);
        assertFalse("an empty Klondike column takes only a king", column.canAccept(card(12, 0), 1));
        column.push(card(13, 0), false);
        assertTrue(column.canAccept(card(12, 2), 1));
        assertFalse("same colour", column.canAccept(card(12, 1), 1));
        assertFalse("not one lower", column.canAccept(card(11, 2), 1));
        // in free cells, runs are as long as the free cells and empty columns allow
        newGame(1);
        int tableau = getInt(SolitaireGame.class, "tableauStart");
        // The expected values fit (free cells + 1) × 2^(empty columns): 4 free cells give 5, and 2
        // give 3. With one cell and one empty column the result is 2 × 2 = 4, but only 2 when that
        // column is the target.
        assertEquals(5, SolitaireGame.maxMovableCards(tableau, true));
        pile("reserveStart", 0).push(pile("tableauStart", 7).pop(), false);
        pile("reserveStart", 1).push(pile("tableauStart", 7).pop(), false);
        assertEquals(3, SolitaireGame.maxMovableCards(tableau, true));
        // The rest of column 7 is stacked on one reserve pile, bypassing its rules, so that the
        // column is empty.
        while (!pile("tableauStart", 7).isEmpty()) {
            pile("reserveStart", 2).push(pile("tableauStart", 7).pop(), false);
        }
        assertEquals(4, SolitaireGame.maxMovableCards(tableau, true)); // one free cell, one empty column
        assertEquals(2, SolitaireGame.maxMovableCards(tableau + 7, true)); // not when moving into it
    }

    @Test
    public void aSavedGameComesBackWithItsUndo() throws Exception {
        // LEFT then UP reaches the stock, and FIRE turns one card onto the waste. The save
        // therefore holds one undoable move.
        SolitaireGame game = newGame(8);
        game.onKey(LEFT);
        game.onKey(UP); // from the first column up to the stock
        game.onKey(FIRE);
        settle(game);
        assertEquals(1, pile("wasteIndex", 0).size);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        newGame(3);
        game = new SolitaireGame();
        game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The level, the stock of 23 and the undo all come from the saved bytes, not from the
        // level 3 game built just before.
        assertEquals(8, SolitaireGame.levelIndex);
        assertEquals(23, pile("stockIndex", 0).size);
        game.flushQueue();
        assertEquals(24, pile("stockIndex", 0).size);
        assertEquals(0, pile("wasteIndex", 0).size);
    }

    @Test
    public void aSeasonLeadsInwardToItsCentre() throws Exception {
        WheelGame wheel = ConfigCache.seasonsStore;
        wheel.setSeason(1);
        wheel.onKey(FIRE);
        // Gives the wheel at most 100 updates to reach state 3.
        for (int i = 0; i < 100 && wheel.getState() != 3; i++) {
            wheel.update();
        }
        assertEquals(3, wheel.getState());
        assertEquals(3, getInt(wheel, "ring"));
        wheel.onLevelCompleted();
        assertEquals(2, wheel.getState());
        assertEquals(2, getInt(WheelGame.class, "candidateCount")); // the two ring-2 neighbours
        // Key 50 is '2'. After the lost level, the one neighbour left is chosen with '1' (49).
        wheel.onKey(50);
        wheel.onHit(); // lost: back to the outer slot, where one neighbour is left
        assertEquals(3, getInt(wheel, "ring"));
        assertEquals(1, getInt(WheelGame.class, "candidateCount"));
        wheel.onKey(49);
        while (getInt(wheel, "ring") > 0) {
            wheel.onLevelCompleted();
            assertEquals(2, wheel.getState());
            int[][] candidates = (int[][]) get(wheel, "candidates");
            int inward = 0;
            // Column 0 of a candidate holds its ring, so this finds the first candidate lying
            // further in.
            while (candidates[inward][0] >= getInt(wheel, "ring")) {
                inward++;
            }
            wheel.onKey(49 + inward);
            // The level started must be the one that LEVEL_ORDER lists for the chosen slot, offset
            // by 3.
            assertEquals(SolitaireGame.levelIndex, WheelGame.LEVEL_ORDER[3 + ((byte[][]) get(wheel, "slots"))
                    [getInt(wheel, "ring")][getInt(wheel, "slot")]]);
        }
        wheel.onLevelCompleted();
        assertEquals(5, wheel.getState()); // the season is complete
    }

    @Test
    public void calendarDaysStayInTheMonth() throws Exception {
        CalendarView calendar = new CalendarView();
        calendar.initMonth();
        // Days are indexed from 0, so last is the final day of the month.
        int last = ((int[]) get(calendar, "dayValues")).length - 1;
        set(calendar, "selected", Integer.valueOf(2));
        calendar.onKey(UP); // a week back would leave the month
        assertEquals(2, getInt(calendar, "selected"));
        calendar.onKey(DOWN);
        // DOWN moves a week forward, from 2 to 9.
        assertEquals(9, getInt(calendar, "selected"));
        set(calendar, "selected", Integer.valueOf(last));
        calendar.onKey(RIGHT);
        assertEquals(last, getInt(calendar, "selected"));
        boolean future = getInt(calendar, "todayIndex") < getInt(calendar, "firstWeekday") + last;
        // getValue is expected to be negative exactly when the last day lies after today.
        assertEquals(future, calendar.getValue() < 0);
        calendar.recordScore(120);
        calendar.recordScore(80);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        calendar.save(new DataOutputStream(bytes));
        CalendarView again = new CalendarView();
        again.initMonth();
        again.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(last, getInt(again, "selected"));
        // Of the two scores recorded, the higher one, 120, is kept.
        assertEquals(120, ((int[]) get(again, "bestScores"))[last]);
        // a record of another month is left unread
        byte[] other = bytes.toByteArray();
        // Changing byte 7 must be enough for load to reject the record, so selected stays on
        // today.
        other[7]++;
        CalendarView fresh = new CalendarView();
        fresh.initMonth();
        int today = getInt(fresh, "selected");
        fresh.load(new DataInputStream(new ByteArrayInputStream(other)));
        assertEquals(today, getInt(fresh, "selected"));
    }

    @Test
    public void statisticsKeepTheBestTime() {
        GameStats stats = new GameStats();
        stats.recordTimed(3, 200, 90);
        stats.recordTimed(3, 150, 60);
        stats.recordTimed(3, 100, 75);
        stats.recordScore(3, 40);
        // Counters for mode 3: 4 games, 3 of them timed, best score 200, score total 200 + 150 +
        // 100 + 40 = 490, best time 60, and time total 90 + 60 + 75 = 225.
        assertEquals(4, stats.getCounter(0, 3));
        assertEquals(3, stats.getCounter(1, 3));
        assertEquals(200, stats.getCounter(2, 3));
        assertEquals(490, stats.getCounter(3, 3));
        assertEquals(60, stats.getCounter(4, 3));
        assertEquals(225, stats.getCounter(5, 3));
        assertTrue(stats.checkAchievement(0));
        assertFalse(stats.checkAchievement(1));
        // 3725 seconds is 1 h 2 min 5 s. Below an hour the minutes are padded to two digits.
        assertEquals("1:02:05", MenuScreen2.formatTime(3725));
        assertEquals("01:05", MenuScreen2.formatTime(65));
    }

    @Test
    public void heldKeysFollowEveryKeyStillDown() {
        KeyInput.reset();
        KeyInput.press(UP);
        KeyInput.press(DOWN);
        // UP and DOWN are expected as actions 1 and 2, each tracked separately.
        assertTrue(KeyInput.isHeld(1) && KeyInput.isHeld(2));
        KeyInput.release(UP);
        assertFalse(KeyInput.isHeld(1));
        assertTrue(KeyInput.isHeld(2));
        KeyInput.release(DOWN);
        assertFalse(KeyInput.isHeld(2));
    }
}
