/*
 * Runs a patience card game whose piles, deal, rules and keypad navigation are chosen by
 * levelIndex values 0 to 11. startLevel creates ItemStack piles slot by slot, links neighbours,
 * positions them and hands over to resetCards, which shuffles and deals. Each frame, update
 * advances a phase machine (deal, settle, auto-move, waiting for a key, holding cards, ended),
 * plays the current cursor script in stepScript and moves cards in flight; each flight is an int
 * array in commands that applyMove lands on its target pile. onKey turns key actions into focus
 * changes, pick-ups and drops, and every move is logged as a packed int in moveQueue so that
 * flushQueue can revert the last user move. paint draws piles, flights, cursor, hint banner and
 * the sliding text panel, while save and load write and read the whole state in one fixed order.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.input.KeyInput;
import sk.minotra.util.Rng;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBlock;
import sk.minotra.config.Persistable;

/**
 * Persistable is met through save and load at the end; those two methods must write and read the
 * fields in exactly the same order.
 */
public final class SolitaireGame implements Persistable {
    /**
     * Game phase: 0 from a new deal until update first finds the table settled with input enabled,
     * 1 while moves settle, 2 while an automatic move script runs, 3 when waiting for a key, 4
     * while cards are held, 6 after setWon; update and onKey switch on it.
     */
    private int state;
    public static int levelFlag = 0;
    /**
     * Selects layout, rules and text pages; startLevel and load read it and it indexes codeTable,
     * so it must stay within 0 to 11.
     */
    public static int levelIndex = 0;
    /**
     * Recomputed from the piles by computeScore after each settled move, always stored as twice
     * the raw total.
     */
    public static int score;
    /**
     * Milliseconds played, grown by update only while timing is true.
     */
    public static int elapsed;
    /**
     * Set to 1 by setWon and read through getEndState; startLevel clears it, and save does not
     * write it.
     */
    private static int endState;
    private static boolean timing;
    /**
     * Incremented by reset and by every undo in flushQueue; startLevel clears it.
     */
    private static int restartCount;
    private static int cardCount;
    /**
     * Next free pile slot; each make* call takes its piles from here in call order, so the order
     * of those calls in startLevel fixes every pile index.
     */
    private static int slotCursor;
    private static int cellCount;
    private static int tableauCount;
    private static int reserveCount;
    /**
     * One ItemStack per pile slot: the stock is always slot 0, a waste follows it when present,
     * then the rows in creation order, and the held-card pile is last.
     */
    private static ItemStack[] cards;
    private static int cellStart;
    private static int tableauStart;
    private static int reserveStart;
    private static int stockIndex;
    private static int wasteIndex;
    /**
     * Last slot, created by makeFoundation; script token 16 moves picked-up cards onto it so they
     * follow the cursor, and tokens 17 and 20 send them on.
     */
    private static int heldIndex;
    /**
     * Pile the held cards came from, or -1; setHeld keeps bit 2 of its layoutFlags in step, and
     * queueMove logs it as the source when flag 0x10 is set so undo returns cards there.
     */
    private static int dragIndex;
    /**
     * Pile under the cursor, or -1; selectCard moves bit 1 of layoutFlags along with it, while
     * flushQueue and resetCards also assign it directly.
     */
    private static int focusIndex;
    /**
     * Last pile selectCard focused; in levels 4 and 6 moveFocus returns to it when nothing is
     * focused.
     */
    private static int lastFocus;
    /**
     * Non-empty uncovered tableau piles sorted left to right by lastX, rebuilt by collectTableau
     * and sortPileOrderAlt; only levels 4 and 6 allocate it, and save writes length -1 when it is
     * null.
     */
    private static int[] pileOrder;
    private static int pileOrderCount;
    private static int pileOrderCursor;
    /**
     * Focused pile that was added to pileOrder only to keep the cursor's position there, or -1;
     * moveFocus steps over it.
     */
    private static int pileSkip;
    private static int homeX;
    private static int homeY;
    /**
     * Piles entered from nothing focused by actions 1, 2, 3 and 4 in the default branch of
     * moveFocus; setHintTarget fills them and entryDown stays -1.
     */
    private static int entryUp;
    private static int entryDown;
    private static int entryLeft;
    private static int entryRight;
    /**
     * Undo log of packed moves (source << 24, target << 16, count << 8, flags) and of stockDealt
     * markers, popped from the end by flushQueue.
     */
    private static IntStack moveQueue;
    /**
     * Number of logged entries that begin a user move, meaning their flag bit 1 is clear;
     * flushQueue lowers it per step undone.
     */
    private static int pendingMoves;
    /**
     * Count of 13-card runs already moved to cells in levels 2 and 10; it is also the index of the
     * next cell to fill, and undoing such a move lowers it.
     */
    private static int completedRuns;
    /**
     * Tableau pile that action 1 returns to from the stock in levels 2 and 3, updated whenever the
     * cursor moves sideways.
     */
    private static int returnIndex;
    /**
     * Level 7 mode: true while empty grid slots are being filled from the stock, false while pairs
     * are cleared; undo restores it from marker entries.
     */
    private static boolean stockDealt;
    /**
     * In level 4, lets autoStep clear a top pair whose ranks add to 13; set on every select while
     * holding and cleared when a quick second tap turns the stock.
     */
    private static boolean dragLocked;
    /**
     * Number of cards in play, 52 or 104 as set by makeColors; it sizes rankColors and bounds the
     * shuffle and the stock fill in resetCards.
     */
    private static int cardsPerSuit;
    /**
     * Card index to encoded face: rank 1 to 13 in the low byte and suit 0 to 3 in bits 8 and 9;
     * resetCards shuffles these values, so card indices stay fixed while their faces change.
     */
    public static int[] rankColors;
    /**
     * Per-card links sized here and walked in this class: prevCard goes from a card to the one
     * beneath it in a run (autoStep, findHint, computeScore), nextCard the other way (paint).
     */
    public static int[] nextCard;
    public static int[] prevCard;
    /**
     * Cards in flight, one int[12] per move built by animateMove; update advances them, applyMove
     * lands each, and only finished entries at the front are removed.
     */
    private static IntArrayList commands;
    private static int hintTimer;
    private static int dragMode;
    private static long lastTapTime;
    public static int cardWidth;
    public static int cardHeight;
    public static int gapX;
    public static int stackGap;
    private static int marginLeft;
    private static int marginRight;
    /**
     * Half the horizontal pitch between pile centres in the current row, set by layoutRowSpread or
     * layoutRowFit; piles sit at even multiples of it from baseX.
     */
    private int cardStepY;
    private int rowGap;
    private int topY;
    private int bottomY;
    private int areaHeight;
    /**
     * Pixels the view may shift sideways when a row is wider than the screen; 0 disables the shift
     * in update.
     */
    private static int dragLimit;
    /**
     * Current sideways shift added to every card, face image and cursor sprite drawn.
     */
    public static int dragOffset;
    /**
     * targetOffset and curOffset are kept in 1/256 pixel so the easing in update keeps fractions
     * between frames.
     */
    private static int targetOffset;
    private static int curOffset;
    /**
     * Step of curOffset per frame in 1/256 pixel; it doubles each frame, is capped at half the
     * remaining distance and floored at 256.
     */
    private static int offsetStep;
    /**
     * While true the shift follows the cursor; set on every focus change and on every select.
     */
    private static boolean snapBack;
    /**
     * Units added per update to flight progress, the script delay and the idle timer, and used as
     * the minimum ease step.
     */
    private static int frameStep = 2;
    private static int animTick;
    private static int tickAccum;
    private int baseX;
    private int baseY;
    /**
     * Cursor aim: 1 targets the focused pile's anchor, 2 its base point while cards are held;
     * paint draws the cursor only when the value is above 0.
     */
    private static int cursorMode;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int cursorSprite;
    /**
     * Byte sequence stepScript is playing, or null; scriptPos indexes the next byte and the first
     * negative byte ends it.
     */
    private static byte[] script;
    private static int scriptPos;
    private static int scriptDelay;
    /**
     * Counts down by frameStep while no script runs; at zero stepScript starts scriptDeal with no
     * cards, and resetIdle reloads it.
     */
    private static int idleTimer;
    /**
     * Card count the current script moves; with 0, tokens 16, 17 and 20 skip their card work.
     */
    private static int scriptArg;
    /**
     * Source and target piles of the current script; queueMoveStep sets both to the same pile and
     * callers overwrite scriptTo when the target differs.
     */
    private static int scriptFrom;
    private static int scriptTo;
    /**
     * Undo flags passed with the script's moves; token 20 ORs in bit 1 after its first card so the
     * remaining cards join the same undo step.
     */
    private static int scriptFlags;
    /**
     * Set by token 19; update holds back flights carrying animation flag 0x10 until it is true.
     */
    private static boolean scriptWait;
    /**
     * Set before certain scripts: 0 by tryAutoMove, 1 by dealCards, 2 when flipWaste carries the
     * waste back; token 18 and drawCardSlide branch on it.
     */
    private static int hintKind;
    /**
     * Script played by onKey around single-card moves to a cell and around level 7 moves; like
     * every script it runs until the first negative byte.
     */
    private static byte[] scriptAuto = {54, 0, 1, 2, 3, 4, 4, 19, 3, 3, 2, 1, 0, -1};
    private static byte[] scriptDeal;
    private static byte[] scriptPick;
    private static byte[] scriptDrop;
    private static byte[] scriptCompose;
    private static byte[] scriptFlip;
    private static byte[] scriptNoop;
    /**
     * Nonzero while the text panel owns input; startLevel and startAnim set it and closing the
     * panel in onKey clears it.
     */
    private int inputMode;
    /**
     * Text panel phase: 0 closed, 1 sliding in, 2 fully shown, 3 sliding out; paintHud advances
     * phases 1 and 3.
     */
    private static int textState;
    /**
     * String indices for the current level's pages, taken from codeTable; entries of 0 are skipped
     * while paging.
     */
    private static int[] textCodes;
    private static int textIndex;
    /**
     * Horizontal slide distance of the panel in pixels; paintHud halves it while opening and
     * doubles it while closing.
     */
    private static int textX;
    private Rect scrollRect;
    private Rect upRect;
    private Rect downRect;
    private static TextBlock scrollBar;
    /**
     * Remaining scroll distance applied by update, shrinking by a quarter per frame; negative
     * values scroll back.
     */
    private static int scrollPending;
    private static String headerText;
    private static final int[] codeTable0;
    private static final int[] codeTable1;
    private static final int[] codeTable2;
    private static final int[] codeTable3;
    private static final int[] codeTable4;
    private static final int[] codeTable5;
    private static final int[] codeTable6;
    private static final int[] codeTable7;
    private static final int[] codeTable8;
    private static final int[] codeTable9;
    private static final int[] codeTable10;
    private static final int[] codeTable11;
    /**
     * Page list per levelIndex, read by startLevel and load to set textCodes.
     */
    private static final int[][] codeTable;
    /**
     * Blocks onKey; while set in state 3, update moves cards to cells one at a time until none
     * fits and then clears it.
     */
    public boolean paused;
    /**
     * Set by update when the end check for levels 0, 1, 5 or 8 passes; lockDrag then turns on
     * paused.
     */
    public boolean levelDone;
    public boolean flagO;
    /**
     * Ordinal of the move last shown by findHint, or -1; each call shows the next move after it
     * and wraps to the first.
     */
    private int selectedRow;
    /**
     * Number of moves counted by the last findHint call, shown after the slash in the banner.
     */
    private int moveCount;
    /**
     * Milliseconds the hint banner stays visible; findHint sets 3000, update counts it down only
     * while the clock runs and a select in state 3 clears it.
     */
    public static int bonusTimer;
    /**
     * Card index and target pile of the move findHint last chose.
     */
    public static int hintX2;
    public static int hintY2;
    /**
     * Per-level weights for computeScore, set through setScoreParams in startLevel.
     */
    private static int scoreBase;
    private static int scoreStep;
    private static int scoreBonus;
    /**
     * Sixteen values copied into frameIndex of the level 7 grid; onKey lets a waste card of rank
     * 11 or more into an empty slot only when its rank equals this value.
     */
    private static int[] bonusTable;

    static {
        byte[] spareAutoScript = {1, 0, 19, 1, 0, -1};
        // Scripts for stepScript: each byte is one token, interpreted by value range in that
        // method, and the first negative byte ends the script.
        scriptDeal = new byte[]{58, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 54, 0, -1};
        scriptPick = new byte[]{56, 0, 1, 16, 2, 3, -1};
        byte[] sparePickScript = {16, 2, -1};
        scriptDrop = new byte[]{17, 56, 0, 54, 0, -1};
        byte[] spareDropScript = {17, 3, 0, -1};
        scriptCompose = new byte[]{62, 0, 16, 46, 116, 1, 44, 120, 2, 38, 124, 3, 18, 35, 123, 4, 41, 119, 5, 44, 115,
                6, 48, 112, 17, 7, 8, 9, 10, 54, 0, -1};
        byte[] spareComposeScript = {16, 45, 1, 40, 1, 18, 40, 2, 45, 2, 48, 17, 3, 3, 0, -1};
        scriptFlip = new byte[]{60, 0, 1, 16, 40, 2, 36, 3, 18, 35, 4, 41, 5, 48, 20, 6, 7, 54, 0, -1};
        byte[] spareFlipScript = {16, 45, 1, 40, 1, 18, 40, 2, 45, 2, 48, 20, 3, 3, 0, -1};
        scriptNoop = new byte[]{54, 0, -1};
        // Page lists for setHintStep, one per levelIndex; values are indices into Text.strings and
        // a 0 is a gap the pager steps over.
        codeTable0 = new int[]{171, 172, 173, 174, 175};
        codeTable1 = new int[]{167, 168, 169, 0, 0, 170};
        codeTable2 = new int[]{163, 164, 165, 166};
        codeTable3 = new int[]{143, 144, 145, 146};
        codeTable4 = new int[]{158, 159, 160, 161, 162};
        codeTable5 = new int[]{147, 148, 149};
        codeTable6 = new int[]{181, 182, 183, 184};
        codeTable7 = new int[]{134, 0, 136, 137, 138};
        codeTable8 = new int[]{176, 177, 178, 179, 180};
        codeTable9 = new int[]{139, 140, 141, 0, 0, 142};
        codeTable10 = new int[]{154, 155, 156, 157};
        codeTable11 = new int[]{150, 151, 152, 0, 0, 153};
        codeTable = new int[][]{codeTable0, codeTable1, codeTable2, codeTable3,
                codeTable4, codeTable5, codeTable6, codeTable7, codeTable8,
                codeTable9, codeTable10, codeTable11};
        bonusTable = new int[]{13, 11, 11, 13, 12, -1, -1, 12, 12, -1, -1, 12,
                13, 11, 11, 13};
    }

    /**
     * Returns false only in a phase other than 0 with the text panel closed and no text input
     * pending; every other combination reports busy.
     */
    public final boolean isBusy() {
        if (state != 0 && textState == 0 && inputMode == 0) {
            return false;
        }
        return true;
    }

    public static int getEndState() {
        return endState;
    }

    /**
     * Hands input to the text panel; the next update with the panel closed calls setHintStep(0),
     * which opens it on page 0.
     */
    public final void startAnim() {
        inputMode = 1;
    }

    /**
     * Builds a fresh layout for levelIndex: clears timers, score and input, measures rows from
     * card and screen sizes, then per level creates piles, links keypad neighbours, positions them
     * and finally deals through resetCards. The make* calls must keep their order, since each
     * takes the next slots from slotCursor and later code relies on the resulting indices.
     */
    public final void startLevel() {
        bonusTimer = 0;
        selectedRow = -1;
        moveQueue = new IntStack();
        commands = new IntArrayList();
        cardWidth = GraphicsResources.sizes_a[0];
        cardHeight = GraphicsResources.sizes_a[1];
        gapX = GraphicsResources.sizes_a[2];
        stackGap = GraphicsResources.sizes_a[3];
        marginLeft = GraphicsResources.sizes_a[4];
        marginRight = GraphicsResources.sizes_a[5];
        // Row spacing starts at a quarter card height and is capped so four rows of cards fit the
        // play area. Example: cardHeight 40 and areaHeight 180 give 45 − 40 = 5, so rowGap drops
        // from 10 to 5; a result below 1 is raised to 1.
        rowGap = cardHeight / 4;
        dragLimit = 0;
        dragOffset = 0;
        curOffset = 0;
        offsetStep = 0;
        snapBack = true;
        topY = GraphicsResources.sizes_b[8];
        bottomY = GameScreen.screenHeight - GraphicsResources.sizes_b[5];
        areaHeight = bottomY - topY;
        int spacing;
        if ((spacing = (areaHeight >> 2) - cardHeight) < 1) {
            spacing = 1;
        }
        if (spacing < rowGap) {
            rowGap = spacing;
        }
        focusIndex = -1;
        lastFocus = -1;
        hintTimer = -1;
        dragMode = 0;
        state = 0;
        endState = 0;
        timing = false;
        elapsed = 0;
        score = 0;
        restartCount = 0;
        paused = false;
        levelDone = false;
        flagO = false;
        resetScript();
        // The cursor rests at this home point when nothing is focused: centred horizontally, two
        // thirds down the screen.
        cursorX = homeX = GameScreen.screenWidth >> 1;
        cursorY = homeY = (GameScreen.screenHeight << 1) / 3;
        entryUp = -1;
        entryDown = -1;
        entryLeft = -1;
        entryRight = -1;
        // The level's pages are chosen here, and inputMode 1 keeps play blocked until the player
        // closes the text panel in onKey.
        int[] order = codeTable[levelIndex];
        inputMode = 1;
        textCodes = order;
        if (scrollBar == null) {
            scrollBar = new TextBlock(GraphicsResources.fonts[0]);
        }
        textState = 0;
        switch (levelIndex) {
            // Slots for this layout: stock 0, waste 1, cells 2 to 5, tableau 6 to 12 and the held
            // pile 13, fourteen in all; levels 0 and 8 share this setup.
            case 0:
            case 8:
                setScoreParams(10, 20, 5);
                makeCards(14);
                makeColors(52, 4);
                makeStock(262144, true);
                makeCellRow(4, 1118466, 13);
                makeTableauRow(7, 20980228, 9999);
                makeFoundation();
                // A horizontal link sets secondIndex on the first pile and firstIndex on the
                // second, a vertical one fourthIndex and thirdIndex. Here the tableau becomes a
                // chain of seven, stock and waste link to tableau piles 0 to 2, and cells 0 to 3
                // link down to tableau piles 3 to 6.
                linkCards(stockIndex, wasteIndex, 1, false);
                linkCards(wasteIndex, cellStart, 1, false);
                linkCards(cellStart, cellStart + 1, 3, false);
                linkCards(tableauStart, tableauStart + 1, 6, false);
                linkCards(wasteIndex, tableauStart + 2, 1, true);
                linkCards(stockIndex, tableauStart, 2, true);
                linkCards(cellStart, tableauStart + 3, 4, true);
                // With nothing focused, actions 1, 3 and 4 enter at tableau piles 3, 0 and 6;
                // action 2 has no entry pile.
                setHintTarget(tableauStart + 3, tableauStart, tableauStart + 6);
                lastFocus = stockIndex;
                layoutLevel();
                break;

            // Slots: stock 0 without waste, reserves 1 to 4, cells 5 to 8, tableau 9 to 16 and
            // held pile 17; in this setup levels 1 and 9 differ only in the tableau flags.
            case 1:
            case 9:
                setScoreParams(10, 20, 5);
                makeCards(18);
                makeColors(52, 4);
                makeStock(0, false);
                makeReserveRow(4, 1114112);
                makeCellRow(4, 1118466, 13);
                if (levelIndex == 9) {
                    makeTableauRow(8, 2626048, 9999);
                } else {
                    makeTableauRow(8, 4727296, 9999);
                }
                makeFoundation();
                layoutLevel();
                // The reserves and the four cells that follow them in slot order form one row of
                // eight, so the seven horizontal links and the eight vertical links into the
                // tableau span both kinds.
                linkCards(reserveStart, reserveStart + 1, 7, false);
                linkCards(tableauStart, tableauStart + 1, 7, false);
                linkCards(reserveStart, tableauStart, 8, true);
                setHintTarget(tableauStart + 4, tableauStart, tableauStart + 7);
                lastFocus = tableauStart;
                break;

            // Slots: stock 0, eight cells 1 to 8 that receive finished runs, ten tableau piles 9
            // to 18 and held pile 19; 104 cards using two suit values.
            case 2:
                setScoreParams(5, 10, 5);
                makeCards(20);
                makeColors(104, 2);
                makeStock(262144, false);
                makeCellRow(8, 131072, 13);
                makeTableauRow(10, 18874880, 9999);
                makeFoundation();
                linkCards(tableauStart, tableauStart + 1, 9, false);
                lastFocus = tableauStart;
                returnIndex = tableauStart + 5;
                // This layout moves the cursor home point to mid-screen.
                cursorY = homeY = GameScreen.screenHeight >> 1;
                layoutLevel();
                break;

            // Slots: stock 0, a single cell 1, tableau 2 to 8 and held pile 9.
            case 3:
                setScoreParams(0, 20, 0);
                makeCards(10);
                makeColors(52, 4);
                makeStock(262144, false);
                makeCellRow(1, 68608, 9999);
                makeTableauRow(7, 1310720, 9999);
                makeFoundation();
                layoutLevel();
                linkCards(tableauStart, tableauStart + 1, 6, false);
                returnIndex = tableauStart + 3;
                break;

            case 4:
                // Slots: stock 0, waste 1, cell 2, 28 pyramid piles 3 to 30 and held pile 31;
                // pileOrder lists the uncovered piles the cursor steps through.
                pileOrder = new int[8];
                setScoreParams(0, 20, 0);
                makeCards(32);
                makeColors(52, 4);
                makeStock(17907712, true);
                // The waste flags set by makeStock are replaced here for this level.
                cards[wasteIndex].flags = 1130496;
                makeCellRow(1, 131072, 9999);
                makeTableauRow(28, 1064992, 2);
                makeFoundation();
                layoutLevel();
                break;

            case 5:
                // Slots: stock 0 without waste, cells 1 to 4 stacked in one column, tableau 5 to
                // 11 and held pile 12.
                setScoreParams(10, 20, 5);
                makeCards(13);
                makeColors(52, 4);
                makeStock(262144, false);
                makeCellRow(4, 1118466, 13);
                makeTableauRow(7, 25174532, 9999);
                makeFoundation();
                // Cells link vertically to one another, the last tableau pile links right to cell
                // 0, and every cell's firstIndex leads back to that pile.
                linkCards(cellStart, cellStart + 1, 3, true);
                linkCards(tableauStart, tableauStart + 1, 6, false);
                linkCards(tableauStart + 6, cellStart, 1, false);
                for (int cell = 0; cell < 4; cell++) {
                    cards[cellStart + cell].firstIndex = tableauStart + 6;
                }
                setHintTarget(tableauStart + 3, tableauStart, tableauStart + 6);
                layoutLevel();
                break;

            case 6:
                // Slots: stock 0, cell 1, 28 tableau piles 2 to 29 in rows of 3, 6, 9 and 10, and
                // held pile 30.
                pileOrder = new int[10];
                setScoreParams(0, 20, 0);
                makeCards(31);
                makeColors(52, 4);
                makeStock(262144, false);
                makeCellRow(1, 68608, 9999);
                makeTableauRow(28, 1310720, 9999);
                makeFoundation();
                layoutLevel();
                break;

            case 7:
                // Slots: stock 0, waste 1, cell 2 that collects removed cards, a 4 by 4 grid of
                // tableau piles 3 to 18 and held pile 19; each grid row is chained sideways and
                // each pile links down to the one four slots later.
                setScoreParams(10, 10, 50);
                makeCards(20);
                makeColors(52, 4);
                makeStock(262144, true);
                makeCellRow(1, 131072, 9999);
                makeTableauRow(16, 1114112, 1);
                makeFoundation();
                layoutLevel();
                linkCards(tableauStart, tableauStart + 1, 3, false);
                linkCards(tableauStart + 4, tableauStart + 5, 3, false);
                linkCards(tableauStart + 8, tableauStart + 9, 3, false);
                linkCards(tableauStart + 12, tableauStart + 13, 3, false);
                linkCards(tableauStart, tableauStart + 4, 12, true);
                // Level 7 starts with grid pile 10 focused, and resetCards leaves that focus in
                // place.
                selectCard(tableauStart + 10);
                break;

            case 10:
                // Slots: stock 0, cells 1 to 4 for finished runs, tableau 5 to 11 and held pile
                // 12.
                setScoreParams(10, 20, 5);
                makeCards(13);
                makeColors(52, 4);
                makeStock(262144, false);
                makeCellRow(4, 131330, 13);
                makeTableauRow(7, 25170436, 9999);
                makeFoundation();
                linkCards(stockIndex, cellStart, 1, false);
                linkCards(cellStart, cellStart + 1, 3, false);
                linkCards(tableauStart, tableauStart + 1, 6, false);
                linkCards(stockIndex, tableauStart, 1, true);
                linkCards(cellStart, tableauStart + 3, 4, true);
                setHintTarget(tableauStart + 3, tableauStart, tableauStart + 6);
                lastFocus = cellStart;
                layoutLevel();
                break;

            case 11:
                // Slots: stock 0, eight reserves 1 to 8, cells 9 to 12 stacked in a column,
                // tableau 13 to 20 and held pile 21.
                setScoreParams(10, 20, 5);
                makeCards(22);
                makeColors(52, 4);
                makeStock(0, false);
                makeReserveRow(8, 1114112);
                makeCellRow(4, 1118466, 13);
                makeTableauRow(8, 2626048, 9999);
                makeFoundation();
                layoutLevel();
                linkCards(reserveStart, reserveStart + 1, 7, false);
                linkCards(tableauStart, tableauStart + 1, 7, false);
                linkCards(cellStart, cellStart + 1, 3, true);
                linkCards(reserveStart, tableauStart, 8, true);
                linkCards(reserveStart + 7, cellStart, 1, false);
                linkCards(tableauStart + 7, cellStart + 1, 1, false);
                cards[cellStart + 2].firstIndex = tableauStart + 7;
                cards[cellStart + 3].firstIndex = tableauStart + 7;
                setHintTarget(tableauStart + 4, tableauStart + 1, tableauStart + 7);
                lastFocus = tableauStart;
                break;

            default:
                break;
        }
        // Dealing comes last, once every pile exists and has a position for the flights to aim at.
        resetCards();
    }

    /**
     * Positions every pile for levelIndex: layoutRowSpread or layoutRowFit set baseX, baseY and
     * cardStepY for a row, then the place* methods put piles at multiples of cardStepY from baseX.
     * baseY carries over between calls, so each row is placed relative to the one before it.
     */
    private void layoutLevel() {
        switch (levelIndex) {
            case 0:
            case 8:
                // Centre of the first row: half a card below topY plus one row gap.
                layoutRowSpread(14, topY + (cardHeight >> 1) + rowGap);
                placeStock(0, 4, 32);
                placeReserve(6, 4);
                baseY += cardHeight + rowGap;
                placeTableauDown(0, 8);
                return;

            case 1:
            case 9:
                dealFromStockLayout();
                layoutRowSpread(17, topY + (cardHeight >> 1) + rowGap);
                placeReserveRow(0);
                placeReserve(9, 4);
                layoutRowSpread(16, baseY + cardHeight + rowGap);
                placeTableauDown(0, 8);
                return;

            case 2:
                layoutRowFit(32, bottomY - (cardHeight >> 1) - rowGap);
                placeReserve(0, 0);
                placeStock(20, 64, 0);
                layoutRowSpread(20, topY + (cardHeight >> 1) + rowGap);
                placeTableauDown(0, 12);
                return;

            case 3: {
                layoutRowSpread(14, topY + (cardHeight >> 1) + rowGap);
                placeTableauDown(0, 8);
                // The stock row goes one card, four stack gaps and half a card below the tableau
                // row, clamped so the card stays above bottomY.
                baseY += cardHeight + (stackGap << 2) + (cardHeight >> 1);
                int limit = bottomY - (cardHeight >> 1);
                if (baseY > limit) {
                    baseY = limit;
                }
                placeStock(0, 4, 0);
                placeReserve(2, 16);
                return;
            }

            case 4: {
                layoutRowSpread(14, topY + (cardHeight >> 1) + rowGap);
                int savedY = baseY;
                placeStock(0, 4, 4);
                placeReserve(12, 0);
                int cx = GameScreen.screenWidth >> 1;
                // Pyramid rows are two thirds of a card height apart unless seven rows would not
                // fit, in which case the space below the first card is split into six gaps.
                int spreadA = (cardHeight << 1) / 3;
                int spreadB = (areaHeight - cardHeight - rowGap) / 6;
                if (spreadA > spreadB) {
                    spreadA = spreadB;
                }
                int index = 0;
                int pairNext = 1;
                // Stock and waste get frameIndex -1, so isLocked never treats them as covered.
                cards[stockIndex].frameIndex = -1;
                cards[wasteIndex].frameIndex = -1;
                // pyramid rows; frameIndex points at the first of the two covering cards
                for (int row = 0; row < 7; row++) {
                    int x = cx;
                    for (int col = 0; col <= row; col++) {
                        cards[tableauStart + index].setBase(x, savedY, 0);
                        // Worked: row 0 gives pile 0 frameIndex 1, so piles 1 and 2 cover it; row
                        // 1 starts at pairNext 3, giving pile 1 frameIndex 3 and pile 2 frameIndex
                        // 4, so pile 2 is covered by 4 and 5. Piles in the last row get -1.
                        cards[tableauStart + index].frameIndex = row < 6 ? pairNext + col : -1;
                        index++;
                        x += cardStepY << 1;
                    }
                    // Each row starts one half-pitch further left, so row r spans r full pitches
                    // centred on the screen.
                    cx -= cardStepY;
                    savedY += spreadA;
                    pairNext += row + 2;
                }
                return;
            }

            case 5:
                layoutRowSpread(17, topY + (cardHeight >> 1) + rowGap);
                placeTableauDown(0, 8);
                // Cells go into one column at offset 15, each one card height plus rowGap below
                // the last.
                placeRow(15, 4);
                dealFromStockLayout();
                return;

            case 6: {
                layoutRowSpread(20, topY + (cardHeight >> 1) + rowGap);
                int step;
                // step is twice a card height unless five of them exceed twice the play height;
                // the first three rows each advance by a third of it. Example: cardHeight 40 and
                // areaHeight 180 give 400 > 360, so step becomes 72 and rows sit 24 apart.
                if ((step = cardHeight << 1) * 5 > areaHeight << 1) {
                    step = (areaHeight << 1) / 5;
                }
                // row is the first tableau offset, so piles 0–2, 3–8, 9–17 and 18–27 form the four
                // rows; the last argument seeds frameIndex, so pile 0 is covered by piles 3 and 4
                // and pile 3 by 9 and 10.
                placeRun(0, 1, 3, 3);
                placeRun(1, 1, 9, 5);
                placeRun(2, 1, 15, 7);
                baseY += step / 3;
                placeRun(3, 2, 2, 9);
                placeRun(5, 2, 8, 12);
                placeRun(7, 2, 14, 15);
                baseY += step / 3;
                placeRun(9, 3, 1, 18);
                placeRun(12, 3, 7, 21);
                placeRun(15, 3, 13, 24);
                baseY += step / 3;
                placeRun(18, 10, 0, -1);
                baseY += step;
                // The stock row is clamped to stay half a card plus a row gap above bottomY.
                if (baseY > bottomY - (cardHeight >> 1) - rowGap) {
                    baseY = bottomY - (cardHeight >> 1) - rowGap;
                }
                layoutRowFit(16, baseY);
                placeStock(1, 4, 0);
                placeReserve(3, 16);
                return;
            }

            case 7: {
                layoutRowSpread(12, topY + (cardHeight >> 1) + rowGap);
                // Stock and waste share the first row with the grid; the grid starts on the same
                // baseY and steps down one card plus rowGap per row.
                placeStock(8, 4, 32);
                int savedY = baseY;
                for (int row = 0; row < 4; row++) {
                    int x = baseX;
                    for (int col = 0; col < 4; col++) {
                        int index = (row << 2) + col;
                        cards[tableauStart + index].setBase(x, savedY, 260);
                        cards[tableauStart + index].frameIndex = bonusTable[index];
                        x += cardStepY << 1;
                    }
                    savedY += cardHeight + rowGap;
                }
                // The removal cell sits two card heights below the bottom edge, so cards sent
                // there fly off screen.
                cards[cellStart].setBase(GameScreen.screenWidth >> 1,
                        GameScreen.screenHeight + (cardHeight << 1), 2);
                break;
            }

            case 10:
                layoutRowSpread(14, topY + (cardHeight >> 1) + rowGap);
                placeStock(0, 4, 0);
                placeReserve(6, 4);
                baseY += cardHeight + rowGap;
                placeTableauDown(0, 8);
                return;

            case 11:
                dealFromStockLayout();
                layoutRowSpread(18, topY + (cardHeight >> 1) + rowGap);
                placeReserveRow(0);
                placeRow(16, 4);
                baseY += cardHeight + rowGap;
                placeTableauDown(0, 8);
                return;

            default:
                break;
        }
    }

    /**
     * Gives every card index a face: ranks 1 to 13 in order, moving to the next suit value after
     * each 13 and wrapping after four. suits 4 yields suit values 3, 1, 0, 2; suits 2 alternates 0
     * and 2; suits 1 uses 2 only. Example: n 104 with suits 2 gives eight runs of 13 alternating
     * suit 0 and 2. resetCards shuffles the result.
     */
    private static void makeColors(int n, int suits) {
        cardsPerSuit = n;
        rankColors = new int[n];
        nextCard = new int[n];
        prevCard = new int[n];
        int[] suitBase = new int[4];
        if (suits == 1) {
            suitBase[0] = 512;
            suitBase[1] = 512;
            suitBase[2] = 512;
            suitBase[3] = 512;
        } else if (suits == 2) {
            suitBase[0] = 0;
            suitBase[1] = 512;
            suitBase[2] = 0;
            suitBase[3] = 512;
        } else {
            suitBase[0] = 768;
            suitBase[1] = 256;
            suitBase[2] = 0;
            suitBase[3] = 512;
        }
        int r = 1;
        int s = 0;
        for (int i = 0; i < n; i++) {
            rankColors[i] = suitBase[s] + r;
            if (++r > 13) {
                r = 1;
                // Precedence makes this (s + 1) & 3, cycling through the four suitBase entries.
                s = s + 1 & 3;
            }
        }
    }

    /**
     * Allocates count empty piles and sets every row start to -1, so rows a level does not create
     * stay marked absent.
     */
    private static void makeCards(int count) {
        cardCount = count;
        cards = new ItemStack[count];
        for (int i = 0; i < cardCount; i++) {
            cards[i] = new ItemStack(i);
        }
        slotCursor = 0;
        cellStart = -1;
        tableauStart = -1;
        reserveStart = -1;
        stockIndex = -1;
        wasteIndex = -1;
    }

    /**
     * Takes the next count slots as kind 3 piles with the given flags and limit and records where
     * the row starts.
     */
    private static void makeCellRow(int count, int flags, int limit) {
        cellCount = count;
        cellStart = slotCursor;
        slotCursor += count;
        for (int i = 0; i < cellCount; i++) {
            cards[cellStart + i].configure(3, flags, limit);
        }
    }

    /**
     * Takes the next count slots as kind 5 tableau piles with the given flags and limit.
     */
    private static void makeTableauRow(int count, int flags, int limit) {
        tableauCount = count;
        tableauStart = slotCursor;
        slotCursor += count;
        for (int i = 0; i < tableauCount; i++) {
            cards[tableauStart + i].configure(5, flags, limit);
        }
    }

    /**
     * Takes the next count slots as kind 4 piles, each with limit 1.
     */
    private static void makeReserveRow(int count, int flags) {
        reserveCount = count;
        reserveStart = slotCursor;
        slotCursor += count;
        for (int i = 0; i < reserveCount; i++) {
            cards[reserveStart + i].configure(4, flags, 1);
        }
    }

    /**
     * Takes one slot for a kind 1 stock, always adding flag 0x40000, and a second for a kind 2
     * waste when withWaste; without it wasteIndex stays -1.
     */
    private static void makeStock(int flags, boolean withWaste) {
        stockIndex = slotCursor++;
        cards[stockIndex].configure(1, flags | 0x40000, 9999);
        if (withWaste) {
            wasteIndex = slotCursor++;
            cards[wasteIndex].configure(2, 1310720, 9999);
        }
    }

    /**
     * Takes the next slot as the kind 6 pile that carries held cards; it must be created after
     * every other row so it is the last slot.
     */
    private static void makeFoundation() {
        heldIndex = slotCursor++;
        cards[heldIndex].configure(6, 0, 9999);
    }

    /**
     * Fits a row of columns half-pitches across the width, clamped between (cardWidth +
     * marginLeft) / 2 and (cardWidth + marginRight) / 2, and centres it. Example: width 240,
     * marginLeft 4, cardWidth 30 and marginRight 6 with 14 columns give 236 / 14 = 16, raised to
     * 17, and baseX (240 − 12 × 17) / 2 = 18.
     */
    private void layoutRowSpread(int columns, int centerY) {
        cardStepY = (GameScreen.screenWidth - marginLeft) / columns;
        int minStep = cardWidth + marginLeft >> 1;
        int maxStep = cardWidth + marginRight >> 1;
        if (cardStepY < minStep) {
            cardStepY = minStep;
        }
        if (cardStepY > maxStep) {
            cardStepY = maxStep;
        }
        // columns counts half-pitches and piles sit two apart, so the outer centres are columns −
        // 2 half-pitches apart; 14 columns hold 7 piles.
        baseX = (GameScreen.screenWidth - (columns - 2) * cardStepY) / 2;
        baseY = centerY;
        int spare;
        // If the first centre lands closer to the edge than minStep, the row overflows and
        // dragLimit lets the view shift by the shortfall plus marginLeft.
        if ((spare = baseX - minStep) < 0) {
            dragLimit = -spare + marginLeft;
        }
    }

    /**
     * Splits the whole width into equal pitches without clamping; with width 240 and 32 columns,
     * cardStepY is 7 and baseX is (240 − 217) / 2 = 11.
     */
    private void layoutRowFit(int columns, int centerY) {
        cardStepY = GameScreen.screenWidth / columns;
        baseX = (GameScreen.screenWidth - (columns - 1) * cardStepY) / 2;
        baseY = centerY;
    }

    /**
     * Places the cellCount piles from cellStart in a row at baseY, starting startX half-pitches
     * from baseX and two half-pitches apart.
     */
    private void placeReserve(int startX, int flags) {
        for (int i = 0; i < cellCount; i++) {
            cards[cellStart + i].setBase(baseX + (startX + (i << 1)) * cardStepY, baseY, flags);
        }
    }

    /**
     * Stacks the cells in a single column at startX half-pitches from baseX, each one card height
     * plus rowGap below the last.
     */
    private void placeRow(int startX, int flags) {
        int x = baseX + startX * cardStepY;
        int y = baseY;
        for (int i = 0; i < cellCount; i++) {
            cards[cellStart + i].setBase(x, y, 4);
            y += cardHeight + rowGap;
        }
    }

    /**
     * Places the tableau piles in a row at baseY, two half-pitches apart from baseX, with the
     * given layout flags.
     */
    private void placeTableauDown(int col, int flags) {
        for (int i = 0; i < tableauCount; i++) {
            cards[tableauStart + i].setBase(baseX + (i << 1) * cardStepY, baseY, flags);
        }
    }

    /**
     * Places the reserve piles in a row at baseY, two half-pitches apart from baseX.
     */
    private void placeReserveRow(int startX) {
        for (int i = 0; i < reserveCount; i++) {
            cards[reserveStart + i].setBase(baseX + (i << 1) * cardStepY, baseY, 4);
        }
    }

    /**
     * Places the stock startX half-pitches from baseX and, when a waste exists, the waste one full
     * pitch to its right.
     */
    private void placeStock(int startX, int stockFlags, int wasteFlags) {
        int x = baseX + startX * cardStepY;
        cards[stockIndex].setBase(x, baseY, stockFlags);
        if (wasteIndex >= 0) {
            cards[wasteIndex].setBase(x + (cardStepY << 1), baseY, wasteFlags);
        }
    }

    /**
     * Puts the stock two card heights below the screen centre; levels 1, 5, 9 and 11 use it
     * because their deal empties the stock, which then only serves as the start point of the
     * dealing flights.
     */
    private static void dealFromStockLayout() {
        cards[stockIndex].setBase(GameScreen.screenWidth >> 1,
                (GameScreen.screenHeight >> 1) + (cardHeight << 1), 2);
    }

    /**
     * Deals the stock's top card to the tableau pile at pileOffset with undo flag 4; on an empty
     * stock it does nothing, so dealing loops may ask for more cards than remain.
     */
    private void moveFromStock(int pileOffset, boolean faceDown, int flags) {
        if (!cards[stockIndex].isEmpty()) {
            moveCard(stockIndex, tableauStart + pileOffset, faceDown, 4 | flags);
        }
    }

    /**
     * Shuffles and deals: drops any hand, lands pending flights, swaps each card face with a
     * random one, puts every card index on the stock and deals per level. The undo log is cleared
     * at the end so the deal itself cannot be undone.
     */
    private void resetCards() {
        if (levelIndex != 7) {
            focusIndex = -1;
            setHeld(-1);
        }
        flushMoves();
        for (int i = 0; i < cardsPerSuit; i++) {
            int j = Rng.randomInt(cardsPerSuit);
            int tmp = rankColors[i];
            rankColors[i] = rankColors[j];
            rankColors[j] = tmp;
        }
        ItemStack stock = cards[stockIndex];
        // Card indices 0 to cardsPerSuit − 1 go onto the stock in order; the shuffle above changed
        // only which face each index shows.
        for (int i = 0; i < cardsPerSuit; i++) {
            stock.push(i, true);
        }
        switch (levelIndex) {
            case 0:
            case 8:
                // Pile j receives j + 1 cards, 28 in all; faceDown is false only for the card
                // dealt when i equals j, which is the last one each pile receives.
                for (int i = 0; i < 7; i++) {
                    for (int j = i; j < 7; j++) {
                        moveFromStock(j, i != j, 0);
                    }
                }
                break;
            case 1:
            case 9:
                // 52 cards round-robin: i & 7 picks piles 0 to 7, so piles 0 to 3 get 7 cards and
                // the rest 6.
                for (int i = 0; i < 52; i++) {
                    moveFromStock(i & 7, false, 0);
                }
                break;
            case 2:
                completedRuns = 0;
                // 54 cards round-robin into 10 piles: piles 0 to 3 get 6 and the others 5, and the
                // first 44 are dealt face down, which leaves exactly the last card of each pile
                // face up.
                for (int i = 0; i < 54; i++) {
                    moveFromStock(i % 10, i < 44, 0);
                }
                // 50 cards stay in the stock, enough for five deals of ten; flipWaste counts
                // visibleLimit down once per deal.
                cards[stockIndex].visibleLimit = 5;
                break;
            case 3:
                // Five rounds over seven piles put out 35 cards, then flipWaste moves the next
                // stock card to the single cell.
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 7; j++) {
                        moveFromStock(j, false, 0);
                    }
                }
                flipWaste();
                break;
            case 4:
                // One card to each of the 28 pyramid piles; autoStep rebuilds pileOrder after
                // every settled move, once these cards have landed.
                for (int i = 0; i < 28; i++) {
                    moveFromStock(i, false, 0);
                }
                collectTableau();
                pileOrderCursor = 0;
                lastFocus = pileOrder[pileOrderCursor];
                break;
            case 5:
                // The same 28-card start as level 0, then four rounds over piles 1 to 6 add 24
                // face-up cards, which empties the 52-card stock.
                for (int i = 0; i < 7; i++) {
                    for (int j = i; j < 7; j++) {
                        moveFromStock(j, i != j, 0);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 1; j < 7; j++) {
                        moveFromStock(j, false, 0);
                    }
                }
                break;
            case 6:
                // One card to each of the 28 piles, then flipWaste puts the next stock card in the
                // cell.
                for (int i = 0; i < 28; i++) {
                    moveFromStock(i, false, 0);
                }
                flipWaste();
                sortPileOrderAlt();
                pileOrderCursor = 0;
                lastFocus = pileOrder[pileOrderCursor];
                break;
            case 7:
                // Level 7 starts in fill mode by turning one card to the waste.
                dealCards(1);
                stockDealt = true;
                break;
            case 10:
                completedRuns = 0;
                // Seven rounds over seven piles deal 49 cards, face down only in the first three
                // rounds on piles 0 to 3, leaving 3 cards in the stock.
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        moveFromStock(j, i < 3 && j < 4, 0);
                    }
                }
                break;
            case 11:
                // Six cards to each of the eight tableau piles, then one card to each of the first
                // four reserves, which empties the stock.
                for (int i = 0; i < 48; i++) {
                    moveFromStock(i & 7, false, 0);
                }
                for (int i = 0; i < 4; i++) {
                    moveCard(stockIndex, reserveStart + i, false, 0);
                }
                break;
            default:
                break;
        }
        clearUndoHistory();
    }

    /**
     * Handles selecting the stock: with cards left it deals according to the level, and in levels
     * 0 and 8 an empty stock starts scriptFlip to carry the whole waste back with undo flag 0x40.
     * In other levels an empty stock does nothing here.
     */
    private void flipWaste() {
        if (stockIndex < 0) {
            return;
        }
        ItemStack stock;
        if ((stock = cards[stockIndex]).isEmpty()) {
            if (levelIndex == 0 || levelIndex == 8) {
                int count = cards[wasteIndex].size;
                hintKind = 2;
                queueMoveStep(scriptFlip, wasteIndex, count, 64);
                scriptTo = stockIndex;
                state = 1;
                return;
            }
        } else {
            switch (levelIndex) {
                // Level 0 turns three cards at a time, level 8 (with level 4) one at a time; in
                // this method that is the only difference between levels 0 and 8.
                case 0:
                    dealCards(3);
                    return;
                case 2: {
                    // One deal of ten uses up one of the remaining deals; the first card starts a
                    // user move and the other nine carry bit 1, so undo reverts all ten together.
                    stock.visibleLimit--;
                    int flags = 0;
                    for (int i = 0; i < 10; i++) {
                        moveFromStock(i, false, flags);
                        flags |= 1;
                    }
                    return;
                }
                case 3:
                case 6:
                    // Levels 3 and 6 move the top stock card straight to the single cell.
                    moveCard(stockIndex, cellStart, false, 4);
                    return;
                case 4:
                case 8:
                    dealCards(1);
                    return;
                case 10: {
                    // Level 10 deals up to three stock cards onto piles 0, 1 and 2 as one undo
                    // step.
                    int flags = 0;
                    for (int i = 0; i < 3; i++) {
                        moveFromStock(i, false, flags);
                        flags = 1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Turns count cards from stock to waste after making every current waste card visible; the
     * count is clamped to the stock size. A negative count, used by autoStep, switches to flags 37
     * whose bit 1 folds the deal into the preceding undo step.
     */
    private void dealCards(int count) {
        cards[wasteIndex].visibleLimit = cards[wasteIndex].size;
        int cursorFlags = 36;
        if (count < 0) {
            count = -count;
            cursorFlags = 37;
        }
        if (count > cards[stockIndex].size) {
            count = cards[stockIndex].size;
        }
        // Level 7 moves a single card directly; other levels animate the cards through scriptFlip
        // with hintKind 1.
        if (levelIndex == 7) {
            if (!cards[stockIndex].isEmpty()) {
                moveCard(stockIndex, wasteIndex, false, cursorFlags);
            }
        } else {
            hintKind = 1;
            queueMoveStep(scriptFlip, stockIndex, count, cursorFlags);
            scriptTo = wasteIndex;
        }
        state = 1;
    }

    /**
     * Pops the source's top card now and queues its flight; the card reaches dstPile only when
     * applyMove runs, so until then it is in neither pile. Flag 0x100 becomes animation flag 16,
     * which holds the flight until scriptWait is set, and faceDown adds animation flag 2. An empty
     * source does nothing.
     */
    private void moveCard(int srcPile, int dstPile, boolean faceDown, int flags) {
        int n;
        if ((n = cards[srcPile].pop()) >= 0) {
            int extra = 8;
            if ((flags & 0x100) != 0) {
                flags &= ~0x100;
                extra = 24;
            }
            if (faceDown) {
                extra |= 2;
            }
            queueMove(srcPile, dstPile, 1, flags);
            animateMove(n, srcPile, dstPile, extra);
            // During the initial deal state stays 0, so update later starts the clock and clears
            // the undo log once all flights land.
            if (state != 0) {
                state = 1;
            }
        }
    }

    /**
     * Moves count cards as one flight: the run is popped at once, logged as one entry and landed
     * together by applyMove; one card is delegated to moveCard.
     */
    private void moveStack(int srcPile, int dstPile, int count, int flags) {
        if (count == 1) {
            moveCard(srcPile, dstPile, false, flags);
            return;
        }
        queueMove(srcPile, dstPile, count, flags);
        int n = cards[srcPile].popRun(count);
        int extra = 12;
        // Runs sent to the stock also carry animation flag 2.
        if (dstPile == stockIndex) {
            extra = 14;
        }
        // low 16 bits hold the first card, high bits the run length
        animateMove(n + (count << 16), srcPile, dstPile, extra);
        state = 1;
    }

    /**
     * Logs a stockDealt change for undo: the id sits in the count byte and flag 8 marks the entry;
     * flushQueue sets stockDealt to (id == 2), so marker 2, logged when fill mode ends, puts it
     * back to true and marker 1 puts it back to false.
     */
    private static void recordMarker(int id) {
        moveQueue.push(id << 8 | 8);
    }

    private static void clearUndoHistory() {
        moveQueue.clear();
        pendingMoves = 0;
    }

    // packs source, target, count and flags into one undo entry
    private static void queueMove(int srcPile, int dstPile, int count, int flags) {
        // Flag 0x80 marks bookkeeping moves, such as returning held cards to their source, which
        // are never logged.
        if ((flags & 0x80) != 0) {
            return;
        }
        // Script drops move from the held pile; logging dragIndex instead lets undo put the cards
        // back on the pile they were picked from.
        if ((flags & 0x10) != 0) {
            srcPile = dragIndex;
        }
        // Each field must fit its byte, so pile indices and counts stay below 256. Example: source
        // 6, target 2, one card, flags 4 gives 0x06020104.
        int packed = srcPile << 24 | dstPile << 16 | count << 8 | flags;
        // An entry without bit 1 starts a new undo step; entries with it are undone together with
        // the step before them.
        if ((flags & 1) == 0) {
            pendingMoves++;
        }
        moveQueue.push(packed);
    }

    /**
     * Advances one frame: game logic runs only while the text panel is closed, then the script and
     * card flights always advance, then the sideways shift and banner timer while the clock runs,
     * and finally text scrolling. deltaMs feeds only the clock and the banner timer; everything
     * else steps by frameStep.
     */
    public final void update(long deltaMs) {
        if (state == 6) {
            return;
        }
        if (timing) {
            elapsed = (int) (elapsed + deltaMs);
        }
        // animTick advances once every four updates at frameStep 2.
        if ((tickAccum += frameStep) >= 8) {
            tickAccum = 0;
            animTick++;
        }
        if (textState == 0) {
            // Outside the deal and settle phases, pending text input opens the panel and stops the
            // clock.
            if (inputMode != 0 && state != 0 && state != 1) {
                timing = false;
                setHintStep(0);
            }
            idle: switch (state) {
                case 0:
                case 1:
                    // No flights and no script: the table is settled.
                    if (commands.size() <= 0 && script == null) {
                        // The first settled frame after a deal starts the clock and drops the
                        // deal's moves from the undo log.
                        if (state == 0) {
                            timing = true;
                            clearUndoHistory();
                        }
                        if (inputMode == 0) {
                            refreshPiles();
                            // An automatic move takes precedence; otherwise autoStep applies the
                            // level rules and chooses the next phase, and the score is refreshed.
                            if (!tryAutoMove()) {
                                state = autoStep();
                                computeScore();
                            }
                            if (!levelDone) {
                                flagO = false;
                                switch (levelIndex) {
                                    case 0:
                                    case 8:
                                        // Levels 0 and 8 are done once no tableau pile has
                                        // leadingCount above zero and stock and waste are both
                                        // empty; break idle leaves the whole switch at the first
                                        // pile that fails.
                                        for (int i = tableauStart; i < tableauStart + tableauCount; i++) {
                                            if (cards[i].leadingCount > 0) {
                                                break idle;
                                            }
                                        }
                                        if (cards[stockIndex].size + cards[wasteIndex].size <= 0) {
                                            levelDone = true;
                                        }
                                        break;
                                    case 1:
                                        // Level 1 is done when every tableau pile's extraCount
                                        // covers its whole size.
                                        for (int i = tableauStart; i < tableauStart + tableauCount; i++) {
                                            if (cards[i].extraCount < cards[i].size) {
                                                break idle;
                                            }
                                        }
                                        levelDone = true;
                                        break;
                                    case 5:
                                        for (int i = tableauStart; i < tableauStart + tableauCount; i++) {
                                            if (cards[i].leadingCount > 0) {
                                                break idle;
                                            }
                                        }
                                        levelDone = true;
                                        break;
                                    case 9:
                                    case 11:
                                        // Levels 9 and 11 ask for the cell sweep of state 3 after
                                        // every settled move.
                                        paused = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Reached only while text input is pending: the clock stops and the panel
                        // opens.
                        timing = false;
                        setHintStep(0);
                    }
                    break;
                case 2:
                    if (script == null) {
                        refreshPiles();
                        if (!tryAutoMove()) {
                            state = autoStep();
                            computeScore();
                        }
                    }
                    break;
                // While paused, each frame moves at most one tableau or reserve top card to the
                // first cell that takes it; state 1 brings the loop back here after it lands, and
                // paused clears once no card fits.
                case 3:
                    if (paused) {
                        for (int i = 0; i < cardCount; i++) {
                            int target;
                            if ((cards[i].kind == 5 || cards[i].kind == 4) && (target = findFreeTarget(i)) >= 0) {
                                moveCard(i, target, false, 0);
                                state = 1;
                                break;
                            }
                        }
                        if (state == 3) {
                            paused = false;
                        }
                    }
                    break;
                case 4:
                    // The held pile eases toward the cursor point, the focused anchor or half a
                    // card below the focused base, using the same ease as the cursor.
                    if (focusIndex >= 0) {
                        int x = cards[heldIndex].lastX;
                        int y = cards[heldIndex].lastY;
                        int targetX = cursorX;
                        int targetY = cursorY;
                        if (cursorMode == 1) {
                            targetX = cards[focusIndex].anchorX;
                            targetY = cards[focusIndex].anchorY;
                        } else if (cursorMode == 2) {
                            targetX = cards[focusIndex].baseX;
                            targetY = cards[focusIndex].baseY + (cardHeight >> 1);
                        }
                        if (x != targetX) {
                            x += easeStep(targetX - x);
                        }
                        if (y != targetY) {
                            y += easeStep(targetY - y);
                        }
                        cards[heldIndex].lastX = x;
                        cards[heldIndex].lastY = y;
                    }
                    break;
                default:
                    break;
            }
        }
        // budget lets only one waiting flight start per update, so dealt cards leave one after
        // another.
        int budget = 1;
        stepScript();
        for (int i = 0; i < commands.size(); i++) {
            int[] cmd;
            // cmd[1] bits: 1 done, 2 drawn as cardVal 0 and passed on to push or pushRun, 4 run, 8
            // waiting to start, 0x10 waiting for scriptWait.
            if (((cmd = commands.get(i))[1] & 1) == 0) {
                if ((cmd[1] & 0x10) != 0) {
                    if (!scriptWait) {
                        continue;
                    }
                    cmd[1] &= ~0x10;
                }
                // only one queued animation starts per frame
                if ((cmd[1] & 8) != 0) {
                    if (budget > 0) {
                        budget--;
                        cmd[1] &= ~8;
                        cmd[8] = 1;
                    }
                } else {
                    cmd[8] += frameStep;
                }
                // Once the frame count reaches the duration the card lands and is marked done;
                // before that smoothLerp gives the in-between position.
                if (cmd[8] >= cmd[9]) {
                    applyMove(cmd);
                    cmd[1] |= 1;
                } else {
                    cmd[10] = SpriteEffects.smoothLerp(cmd[3], cmd[6], cmd[8], cmd[9]);
                    cmd[11] = SpriteEffects.smoothLerp(cmd[4], cmd[7], cmd[8], cmd[9]);
                }
            }
        }
        // Only finished entries at the front are dropped, so later entries keep their indices
        // while earlier ones are still moving.
        while (commands.size() > 0 && (commands.get(0)[1] & 1) != 0) {
            commands.removeAt(0);
        }
        if (timing) {
            // When a row is wider than the screen, the shift follows the cursor: its offset from
            // centre over a third of the width scales to ±dragLimit and is negated so the table
            // moves the other way. Example: width 240, cursorX 200 and dragLimit 20 give guide 80,
            // range 80 and a target of −20 pixels.
            if (dragLimit != 0) {
                if (dragMode == 5) {
                    if (dragOffset > dragLimit) {
                        dragOffset = dragLimit;
                    } else if (dragOffset < -dragLimit) {
                        dragOffset = -dragLimit;
                    }
                    curOffset = dragOffset << 8;
                    snapBack = false;
                } else if (snapBack) {
                    int guide = cursorX - (GameScreen.screenWidth >> 1);
                    int range = GameScreen.screenWidth / 3;
                    int off;
                    if ((off = guide * dragLimit / range) > dragLimit) {
                        off = dragLimit;
                    }
                    if (off < -dragLimit) {
                        off = -dragLimit;
                    }
                    int diff;
                    // Half the remaining distance caps the step, which doubles each frame from a
                    // floor of 256, so the shift speeds up and then settles without overshooting;
                    // reaching the target resets the step to 0.
                    if ((diff = ((targetOffset = -off << 8) - curOffset) / 2) < 0) {
                        diff = -diff;
                    }
                    if ((offsetStep <<= 1) > diff) {
                        offsetStep = diff;
                    }
                    if (offsetStep < 256) {
                        offsetStep = 256;
                    }
                    if (curOffset < targetOffset && (curOffset += offsetStep) > targetOffset) {
                        curOffset = targetOffset;
                        offsetStep = 0;
                    }
                    if (curOffset > targetOffset && (curOffset -= offsetStep) < targetOffset) {
                        curOffset = targetOffset;
                        offsetStep = 0;
                    }
                    dragOffset = curOffset >> 8;
                }
            }
            // The banner timer counts real milliseconds, and only while the clock runs.
            if (bonusTimer > 0) {
                bonusTimer = (int) (bonusTimer - deltaMs);
            }
        }
        if (textState != 0) {
            // Pending scroll eases out by a quarter of what is left per frame and stops within 4
            // pixels; forward scrolling is clamped to the text height minus the visible height.
            if (scrollPending < 0) {
                scrollBar.setScrollIndex(scrollBar.getScrollIndex() + scrollPending);
                if ((scrollPending -= scrollPending / 4) > -4) {
                    scrollPending = 0;
                }
            }
            if (scrollPending > 0) {
                int newPos = scrollBar.getScrollIndex() + scrollPending;
                int maxPos;
                if ((maxPos = scrollBar.getTotalHeight() - scrollRect.height) < 0) {
                    maxPos = 0;
                }
                if (newPos > maxPos) {
                    newPos = maxPos;
                }
                scrollBar.setScrollIndex(newPos);
                if ((scrollPending -= scrollPending / 4) < 4) {
                    scrollPending = 0;
                }
                return;
            }
            // A held scroll key moves the text half a line per frame.
            if (KeyInput.isHeld(1)) {
                scrollBar.setScrollIndex(scrollBar.getScrollIndex() - (scrollBar.getLineHeight() >> 1));
                return;
            }
            if (KeyInput.isHeld(2) && scrollRect != null) {
                int newPos = scrollBar.getScrollIndex() + (scrollBar.getLineHeight() >> 1);
                int maxPos;
                if ((maxPos = scrollBar.getTotalHeight() - scrollRect.height) < 0) {
                    maxPos = 0;
                }
                if (newPos > maxPos) {
                    newPos = maxPos;
                }
                scrollBar.setScrollIndex(newPos);
            }
        }
    }

    /**
     * Stops the clock, records endState 1 and freezes update by entering state 6.
     */
    private void setWon() {
        timing = false;
        endState = 1;
        state = 6;
    }

    /**
     * Applies the level's automatic rules after a settled move and returns the next phase: 1 when
     * it started a move, which lands and brings control back here, the state set by setWon when
     * the level is complete, and otherwise 3 to wait for a key.
     */
    private int autoStep() {
        switch (levelIndex) {
            case 2:
                // A tableau pile whose extraCount reaches 13 sends that run to the next cell with
                // flag 1, so undoing the previous user move also takes it back.
                for (int i = 0; i < tableauCount; i++) {
                    if (cards[tableauStart + i].extraCount == 13) {
                        moveStack(tableauStart + i, cellStart + completedRuns, 13, 1);
                        completedRuns++;
                        return 1;
                    }
                }
                // Every cell filled with a run ends the game.
                if (completedRuns == cellCount) {
                    setWon();
                    return state;
                }
                return 3;
            case 3: {
                // Level 3 ends once all seven tableau piles are empty.
                int total = 0;
                for (int i = 0; i < tableauCount; i++) {
                    total += cards[tableauStart + i].size;
                }
                if (total == 0) {
                    setWon();
                    return state;
                }
                return 3;
            }
            case 4:
                // A pile other than the cell whose top two cards add up to 13 in rank sends both
                // to the cell. Example: a 6 above a 7 qualifies.
                if (dragLocked) {
                    for (int j = 0; j < cardCount; j++) {
                        if (j != cellStart && cards[j].trailingCount >= 2) {
                            int top = cards[j].tailIndex;
                            int below = prevCard[top];
                            if ((rankColors[top] & 0xff) + (rankColors[below] & 0xff) == 13) {
                                moveStack(j, cellStart, 2, 1);
                                return 1;
                            }
                        }
                    }
                }
                // pileOrder is rebuilt since covers may have cleared; the game ends when every
                // card is in the cell.
                collectTableau();
                if (cards[cellStart].size == cardsPerSuit) {
                    setWon();
                    return state;
                }
                return 3;
            case 6: {
                // Level 6 rebuilds the cursor order and ends once all 28 tableau piles are empty.
                sortPileOrderAlt();
                int total = 0;
                for (int i = 0; i < tableauCount; i++) {
                    total += cards[tableauStart + i].size;
                }
                if (total == 0) {
                    setWon();
                    return state;
                }
                return 3;
            }
            case 7:
                // In fill mode the mode ends once stock and waste are both empty or all 16 slots
                // hold a card; otherwise the next card is turned whenever the waste is empty.
                // Leaving fill mode is logged with marker 2.
                if (stockDealt) {
                    if (cards[wasteIndex].isEmpty() && cards[stockIndex].isEmpty()) {
                        stockDealt = false;
                    } else {
                        int filled = 0;
                        for (int i = 0; i < 16; i++) {
                            if (!cards[tableauStart + i].isEmpty()) {
                                filled++;
                            }
                        }
                        if (filled == 16) {
                            stockDealt = false;
                        } else if (cards[wasteIndex].isEmpty()) {
                            dealCards(-1);
                        }
                    }
                    if (!stockDealt) {
                        recordMarker(2);
                    }
                } else {
                    // Outside fill mode, top-card ranks in the grid are tallied by rank to see
                    // whether any removal is left.
                    int[] counts = new int[14];
                    for (int i = 0; i < 16; i++) {
                        if (!cards[tableauStart + i].isEmpty()) {
                            counts[rankColors[cards[tableauStart + i].tailIndex] & 0xff]++;
                        }
                    }
                    // no pair adding up to ten and no ten left on the table
                    stockDealt = true;
                    if (counts[10] > 0) {
                        stockDealt = false;
                    }
                    if (counts[9] > 0 && counts[1] > 0) {
                        stockDealt = false;
                    }
                    if (counts[8] > 0 && counts[2] > 0) {
                        stockDealt = false;
                    }
                    if (counts[7] > 0 && counts[3] > 0) {
                        stockDealt = false;
                    }
                    if (counts[6] > 0 && counts[4] > 0) {
                        stockDealt = false;
                    }
                    // A ten from fives needs two of them.
                    if (counts[5] > 1) {
                        stockDealt = false;
                    }
                    if (stockDealt) {
                        recordMarker(1);
                    }
                    if (stockDealt && cards[wasteIndex].isEmpty()) {
                        dealCards(-1);
                    }
                }
                // The level ends with stock and waste empty and at least 40 cards removed; only
                // tens and pairs adding to ten are ever removed in this class, so ranks 11 to 13
                // (12 cards of 52) stay on the table.
                if (cards[wasteIndex].isEmpty() && cards[stockIndex].isEmpty() && cards[cellStart].size >= 40) {
                    setWon();
                    return state;
                }
                return 3;
            case 10:
                // A pile with extraCount 13 or more is checked from its top card down: each next
                // card must be one rank higher and the same suit. Example: ranks 1, 2, … 13 of one
                // suit give len 13, and the run goes to the next cell.
                for (int i = 0; i < tableauCount; i++) {
                    ItemStack pile;
                    if ((pile = cards[tableauStart + i]).extraCount >= 13) {
                        int k = pile.tailIndex;
                        int value;
                        int suit = (value = rankColors[k]) >> 8 & 3;
                        int rank = value & 0xff;
                        int len = 1;
                        for (int j = 0; j < 12; j++) {
                            k = prevCard[k];
                            int next = rankColors[k];
                            int lastRank = rank;
                            if ((rank = next & 0xff) != lastRank + 1 || (next >> 8 & 3) != suit) {
                                break;
                            }
                            len++;
                        }
                        if (len == 13) {
                            moveStack(tableauStart + i, cellStart + completedRuns, 13, 1);
                            completedRuns++;
                            return 1;
                        }
                    }
                }
                if (completedRuns == cellCount) {
                    setWon();
                    return state;
                }
                return 3;
            default: {
                // The remaining levels end when the four cells together hold every card.
                int total = 0;
                for (int i = 0; i < 4; i++) {
                    total += cards[cellStart + i].size;
                }
                if (total == cardsPerSuit) {
                    setWon();
                    return state;
                }
                return 3;
            }
        }
    }

    /**
     * Finds the first pile with flag 0x1000000 whose trailingCount is 0 but leadingCount is
     * positive and plays scriptCompose on one of its cards with flags 3: bit 1 folds it into the
     * last undo step and bit 2 makes undo call setRearCount(0) on the pile. State 2 keeps update
     * returning here until none remain.
     */
    private boolean tryAutoMove() {
        for (int i = 0; i < cardCount; i++) {
            if ((cards[i].flags & 0x1000000) != 0 && cards[i].trailingCount == 0 && cards[i].leadingCount > 0) {
                selectCard(i);
                setHeld(i);
                cursorX = cards[i].baseX;
                cursorY = cards[i].baseY;
                hintKind = 0;
                queueMoveStep(scriptCompose, i, 1, 3);
                state = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * In levels 4 and 6 a pile is covered while either pile at frameIndex or frameIndex + 1 still
     * holds cards; frameIndex -1 means nothing covers it, and other levels never lock.
     */
    private static boolean isLocked(ItemStack pile) {
        if (levelIndex == 4 || levelIndex == 6) {
            int f;
            if ((f = pile.frameIndex) < 0) {
                return false;
            }
            if (!cards[tableauStart + f].isEmpty()) {
                return true;
            }
            if (!cards[tableauStart + f + 1].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void refreshPiles() {
        for (int i = 0; i < cardCount; i++) {
            cards[i].refresh();
        }
    }

    /**
     * Once the level is marked done, turns on paused, so state 3 sweeps remaining cards into the
     * cells while keys are ignored.
     */
    public final void lockDrag() {
        if (levelDone) {
            paused = true;
        }
    }

    /**
     * Cycles through possible moves: any held cards first go back to their source, then every
     * legal move from tableau, waste, stock and reserve piles is counted and the one after the
     * previously shown ordinal is displayed for three seconds.
     */
    public final void findHint() {
        if (state == 4) {
            int handCount = cards[heldIndex].size;
            int n = cards[heldIndex].popRun(handCount);
            cards[dragIndex].pushRun(n, handCount, false);
            queueMoveStep(scriptNoop, -1, 0, 0);
            state = 1;
            flushMoves();
            setHeld(-1);
        }
        // Wrap around: if the last hint was the final move, the next call starts again from the
        // first.
        if (selectedRow >= moveCount) {
            selectedRow = -1;
        }
        moveCount = 0;
        boolean found = false;
        for (int i = 0; i < cardCount; i++) {
            if ((cards[i].kind == 5 || cards[i].kind == 2 || cards[i].kind == 1 || cards[i].kind == 4)
                    && !isLocked(cards[i])) {
                int topCard;
                // Tries every run length from the longest movable down to one; topCard ends as the
                // lowest card of the run after walking prevCard n − 1 times from the top.
                for (int n = cards[i].extraCount; n > 0 && (topCard = cards[i].tailIndex) >= 0; n--) {
                    boolean lock = false;
                    for (int j = 1; j < n; j++) {
                        topCard = prevCard[topCard];
                    }
                    // Targets are uncovered tableau piles for any run and cells for single cards
                    // only; lock ensures only the first cell that accepts a given run is counted.
                    for (int j = 0; j < cardCount; j++) {
                        if (!isLocked(cards[j]) && (cards[j].kind != 3 || !lock)
                                && (cards[j].kind == 5 || cards[j].kind == 3 && n == 1)
                                && j != i && cards[j].canAccept(topCard, n)) {
                            moveCount++;
                            if (cards[j].kind == 3) {
                                lock = true;
                            }
                            // The first move numbered after the previous hint becomes the new
                            // hint.
                            if (!found && selectedRow < moveCount) {
                                selectedRow = moveCount;
                                bonusTimer = 3000;
                                hintX2 = topCard;
                                hintY2 = j;
                                found = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs pile from + i with pile to + i for each i below count.
     */
    private static void linkCards(int from, int to, int count, boolean vertical) {
        for (int i = 0; i < count; i++) {
            if (vertical) {
                cards[from + i].fourthIndex = to + i;
                cards[to + i].thirdIndex = from + i;
            } else {
                cards[from + i].secondIndex = to + i;
                cards[to + i].firstIndex = from + i;
            }
        }
    }

    private static void setHintTarget(int up, int left, int right) {
        entryUp = up;
        entryDown = -1;
        entryLeft = left;
        entryRight = right;
    }

    /**
     * Moves the focus marker and restarts the pick count hasExtra at 1, or 0 when nothing is
     * movable, so a new pick starts with one card; every selection also restarts the idle timer.
     */
    private void selectCard(int pileIndex) {
        if (focusIndex >= 0) {
            cards[focusIndex].layoutFlags &= ~1;
        }
        focusIndex = pileIndex;
        if (pileIndex >= 0) {
            lastFocus = focusIndex;
            cards[focusIndex].layoutFlags |= 1;
            ItemStack pile;
            if ((pile = cards[focusIndex]).extraCount > 0) {
                pile.hasExtra = 1;
            } else {
                pile.hasExtra = 0;
            }
        }
        resetIdle();
    }

    /**
     * Moves bit 2 of layoutFlags from the old source pile to the new one; -1 clears it.
     */
    private static void setHeld(int pileIndex) {
        if (dragIndex >= 0) {
            cards[dragIndex].layoutFlags &= ~2;
        }
        dragIndex = pileIndex;
        if (pileIndex >= 0) {
            cards[dragIndex].layoutFlags |= 2;
        }
    }

    // free reserve cells plus one, doubled for every empty column other than the target
    public static int maxMovableCards(int target, boolean countEmptyColumns) {
        // Example: two empty reserves and one empty column that is not the target give (1 + 2) × 2
        // = 6 cards.
        int result = 1;
        for (int i = 0; i < reserveCount; i++) {
            if (cards[i + reserveStart].isEmpty()) {
                result++;
            }
        }
        if (countEmptyColumns) {
            for (int i = 0; i < tableauCount; i++) {
                if (i + tableauStart != target && cards[i + tableauStart].isEmpty()) {
                    result <<= 1;
                }
            }
        }
        return result;
    }

    private static void setScoreParams(int base, int step, int bonus) {
        scoreBase = base;
        scoreStep = step;
        scoreBonus = bonus;
    }

    /**
     * Scores the table from scratch on every call and stores twice the total.
     */
    private void computeScore() {
        switch (levelIndex) {
            case 6: {
                int total = 0;
                // Emptied piles are worth 60 in the top row and 50, 30 and 20 in the rows below;
                // clearing all 28 gives 950, stored as 1900.
                for (int i = 0; i < 3; i++) {
                    if (cards[tableauStart + i].isEmpty()) {
                        total += 60;
                    }
                }
                for (int i = 3; i < 9; i++) {
                    if (cards[tableauStart + i].isEmpty()) {
                        total += 50;
                    }
                }
                for (int i = 9; i < 18; i++) {
                    if (cards[tableauStart + i].isEmpty()) {
                        total += 30;
                    }
                }
                for (int i = 18; i < 28; i++) {
                    if (cards[tableauStart + i].isEmpty()) {
                        total += 20;
                    }
                }
                score = total << 1;
                return;
            }
            case 7: {
                int total = 0;
                // Each non-empty cell scores scoreBase plus scoreStep per extra card, and each
                // grid slot showing rank 11 or higher adds scoreBonus.
                for (int i = 0; i < cellCount; i++) {
                    int size;
                    if ((size = cards[cellStart + i].size) > 0) {
                        total = total + scoreBase + scoreStep * (size - 1);
                    }
                }
                if (scoreBonus > 0) {
                    for (int i = 0; i < tableauCount; i++) {
                        ItemStack pile;
                        if (!(pile = cards[tableauStart + i]).isEmpty() && (rankColors[pile.tailIndex] & 0xff) >= 11) {
                            total += scoreBonus;
                        }
                    }
                }
                score = total << 1;
                return;
            }
            default: {
                int total = 0;
                // Each non-empty cell scores scoreBase plus scoreStep per extra card; with base 10
                // and step 20 a cell of 5 cards gives 10 + 80 = 90.
                for (int i = 0; i < cellCount; i++) {
                    int size;
                    if ((size = cards[cellStart + i].size) > 0) {
                        total = total + scoreBase + scoreStep * (size - 1);
                    }
                }
                if (scoreBonus > 0) {
                    // Each adjacent pair in a pile's trailing run earns scoreBonus if it obeys
                    // that pile's flags: 0x100 the card nearer the top one rank above the one
                    // beneath, 0x200 one rank below, 0x400 either, 0x1000 same suit, 0x2000 suits
                    // differing in bit 1.
                    for (int i = 0; i < tableauCount; i++) {
                        ItemStack pile = cards[tableauStart + i];
                        int matches = 0;
                        if (pile.trailingCount >= 2) {
                            int cardIdx = pile.tailIndex;
                            int prev = rankColors[cardIdx];
                            for (int j = 1; j < pile.trailingCount; j++) {
                                int card = prev;
                                cardIdx = prevCard[cardIdx];
                                prev = rankColors[cardIdx];
                                int rank = card & 0xff;
                                int suit = card >> 8 & 3;
                                int rank2 = prev & 0xff;
                                int suit2 = prev >> 8 & 3;
                                boolean ok = true;
                                if ((pile.flags & 0x100) != 0 && rank != rank2 + 1) {
                                    ok = false;
                                } else if ((pile.flags & 0x200) != 0 && rank != rank2 - 1) {
                                    ok = false;
                                } else {
                                    if ((pile.flags & 0x400) != 0) {
                                        int diff = rank - rank2;
                                        if (diff < 0) {
                                            diff = -diff;
                                        }
                                        if (diff != 1) {
                                            ok = false;
                                        }
                                    }
                                    if (ok) {
                                        ok = !((pile.flags & 0x1000) != 0 && suit != suit2)
                                                && !((pile.flags & 0x2000) != 0 && (suit & 2) == (suit2 & 2));
                                    }
                                }
                                if (ok) {
                                    matches++;
                                }
                            }
                        }
                        total += matches * scoreBonus;
                    }
                }
                score = total << 1;
                return;
            }
        }
    }

    /**
     * Pages through textCodes: 0 goes to the first page, a positive or negative step moves one
     * page while skipping zero entries, and at either end nothing changes. Example: in {167, 168,
     * 169, 0, 0, 170} a forward step from index 2 lands on 5. The page text and header string 109
     * + index are then loaded, and a closed or closing panel slides in from the right edge.
     */
    private static void setHintStep(int stepDelta) {
        if (stepDelta == 0) {
            textIndex = 0;
        } else if (stepDelta > 0) {
            if (textIndex >= textCodes.length - 1) {
                return;
            }
            do {
                textIndex++;
            } while (textCodes[textIndex] == 0);
        } else if (stepDelta < 0) {
            if (textIndex <= 0) {
                return;
            }
            do {
                textIndex--;
            } while (textCodes[textIndex] == 0);
        }
        String text = Text.strings.get(textCodes[textIndex]);
        int lineWidth = GraphicsResources.sizes_b[0] * 10;
        scrollBar.setText(text, lineWidth);
        headerText = Text.strings.get(109 + textIndex);
        if (textState == 0 || textState == 3) {
            textX = GameScreen.screenWidth;
            textState = 1;
        }
    }

    /**
     * Records a flight from the source's base point to the target x and the y returned by
     * advanceCursor on the destination. Duration uses the distance estimate max + min / 2, scaled
     * so crossing the screen width takes 16 units, plus 2. Example: width 240, dx 120, dy 40 give
     * 140 and 140 × 16 / 240 = 9, so 11 units, about six updates at frameStep 2.
     */
    private static void animateMove(int n, int from, int to, int flags) {
        int[] info = new int[12];
        info[0] = n;
        info[1] = flags;
        info[2] = from;
        info[3] = cards[from].baseX;
        info[4] = cards[from].baseY;
        info[5] = to;
        info[6] = cards[to].baseX;
        info[7] = cards[to].advanceCursor((flags & 2) != 0);
        info[10] = info[3];
        info[11] = info[4];
        int dx;
        if ((dx = info[6] - info[3]) < 0) {
            dx = -dx;
        }
        int dy;
        if ((dy = info[7] - info[4]) < 0) {
            dy = -dy;
        }
        int dist;
        if (dx > dy) {
            dist = dx + dy / 2;
        } else {
            dist = dy + dx / 2;
        }
        int frames = (dist << 4) / GameScreen.screenWidth;
        info[8] = 0;
        info[9] = frames + 2;
        commands.add(info);
    }

    /**
     * Lands a flight: a single card is pushed, and a run (flag 4) is pushed from its first card
     * with its length taken from the high bits. Entries already marked done are skipped, so a
     * flight cannot land twice.
     */
    private static void applyMove(int[] info) {
        if ((info[1] & 1) != 0) {
            return;
        }
        int pile = info[5];
        int n = info[0];
        boolean atEnd = (info[1] & 2) != 0;
        if ((info[1] & 4) == 0) {
            cards[pile].push(n, atEnd);
            return;
        }
        cards[pile].pushRun(n & 0xffff, n >> 16, atEnd);
    }

    /**
     * Completes everything in progress at once: plays the current script to its end, returns held
     * cards to their source without logging, lands every flight and refreshes the piles. The
     * script goes first because its tokens can pick up cards and create flights.
     */
    private void flushMoves() {
        while (script != null) {
            // A large delay makes each stepScript call run its next token batch immediately.
            scriptDelay = 60;
            stepScript();
        }
        if (!cards[heldIndex].isEmpty()) {
            moveStack(heldIndex, dragIndex, cards[heldIndex].size, 128);
            dragMode = 0;
        }
        while (commands.size() > 0) {
            applyMove(commands.get(0));
            commands.removeAt(0);
        }
        refreshPiles();
        resetScript();
    }

    private static void resetIdle() {
        // Reloads the idle countdown with 30 × 60 = 1800 units plus 60 per random step; at
        // frameStep 2 that lasts at least 900 updates.
        idleTimer = (30 + Rng.randomInt(50)) * 60;
    }

    /**
     * Stops any script and restores the default cursor frame and sprite, aiming at pile anchors.
     */
    private static void resetScript() {
        cursorFrame = 54;
        cursorSprite = 0;
        script = null;
        resetIdle();
        cursorMode = 1;
    }

    /**
     * Starts a script over pile with count cards and undo flags, replacing any script already
     * playing; focus jumps to the pile unless it is -1.
     */
    private void queueMoveStep(byte[] steps, int pile, int count, int flags) {
        script = steps;
        scriptPos = 0;
        scriptFrom = pile;
        scriptTo = pile;
        scriptArg = count;
        scriptFlags = flags;
        scriptWait = false;
        if (pile >= 0) {
            selectCard(pile);
        }
    }

    // script bytes: <0 end, <16 cursor frame, 16..20 commands, <50 flip step,
    // <64 cursor sprite, <96 x offset, else y offset
    private void stepScript() {
        // With no script, idle time runs down and then scriptDeal plays with no cards attached.
        if (script == null) {
            if ((idleTimer -= frameStep) <= 0) {
                queueMoveStep(scriptDeal, -1, 0, 0);
            }
            return;
        }
        // scriptDelay reaches 2 on the first call at frameStep 2, so a token batch runs every
        // update.
        if ((scriptDelay += frameStep) < 2) {
            return;
        }
        scriptDelay = 0;
        boolean done = false;
        // Tokens run until one sets cursorSprite or the script ends, so each update shows one
        // frame of the cursor animation.
        while (!done) {
            byte token;
            if ((token = script[scriptPos++]) < 0) {
                script = null;
                resetIdle();
                done = true;
                continue;
            }
            // Values 0 to 15 set cursorSprite, the frame index paint uses for both cursor sprites.
            if (token < 16) {
                cursorSprite = token;
                done = true;
                continue;
            }
            if (token < 32) {
                switch (token) {
                    // Picks up scriptArg cards from scriptFrom into the held pile placed at the
                    // source; for more than one card bit 3 of the source's viewMode is passed to
                    // the held pile's setBase.
                    case 16:
                        if (scriptArg > 0) {
                            boolean wasEmpty = cards[scriptFrom].trailingCount == 0;
                            int n = cards[scriptFrom].popRun(scriptArg);
                            int offs = 0;
                            if (scriptArg > 1) {
                                offs = cards[scriptFrom].viewMode & 8;
                            }
                            cards[heldIndex].pushRun(n, scriptArg, wasEmpty);
                            cards[heldIndex].setBase(cards[scriptFrom].baseX, cards[scriptFrom].baseY, offs);
                            cursorMode = 2;
                            setHeld(scriptFrom);
                        }
                        continue;
                    case 17:
                        // Drops the hand on scriptTo; setHeld(−1) must come after moveStack
                        // because queueMove reads dragIndex for flag 0x10.
                        if (scriptArg > 0) {
                            moveStack(heldIndex, scriptTo, scriptArg, scriptFlags | 0x10);
                            setHeld(-1);
                        }
                        cursorMode = 1;
                        continue;
                    case 18:
                        if (hintKind == 2) {
                            cards[heldIndex].setRearCount(0);
                            continue;
                        }
                        cards[heldIndex].setRearCount(1);
                        continue;
                    // Releases flights waiting on flag 0x10 in update.
                    case 19:
                        scriptWait = true;
                        continue;
                    case 20:
                        // Sends held cards one at a time to scriptTo, each with its own flight,
                        // all logged from scriptFrom; after the first, the flags carry bit 1 so
                        // the whole batch undoes as one step.
                        if (scriptArg > 0) {
                            boolean wasEmpty = cards[heldIndex].trailingCount == 0;
                            setHeld(-1);
                            int size = cards[heldIndex].size;
                            for (int i = 0; i < size; i++) {
                                int n;
                                if ((n = cards[heldIndex].pop()) >= 0) {
                                    int flags = 0;
                                    if (wasEmpty) {
                                        flags = 2;
                                    }
                                    animateMove(n, heldIndex, scriptTo, flags);
                                    queueMove(scriptFrom, scriptTo, 1, scriptFlags);
                                    scriptFlags |= 1;
                                }
                            }
                        }
                        cursorMode = 1;
                        continue;
                    default:
                        continue;
                }
            }
            // Values 32 to 49 set the held pile's highlight to the low four bits of value − 32.
            if (token < 50) {
                cards[heldIndex].highlight = token - 32 & 0xf;
                continue;
            }
            // Values 50 to 63 choose cursorFrame, the base index of the two cursor sprites.
            if (token < 64) {
                cursorFrame = token;
                continue;
            }
            // Values 64 to 95 shift the held pile sideways by (value − 80) sixteenths of a card
            // width, from −16 to +15.
            if (token < 96) {
                cards[heldIndex].offsetX = (token - 80) * cardWidth >> 4;
                continue;
            }
            // Values 96 and above shift it vertically by (value − 112) sixteenths of a card
            // height; 104, for example, moves it half a card up.
            cards[heldIndex].offsetY = (token - 112) * cardHeight >> 4;
        }
    }

    /**
     * Draws one frame: pile groups picked by the open text page, every pile, cards in flight, the
     * cursor, the hint banner and finally the text panel. The cursor's easing toward its target
     * also happens here, once per paint.
     */
    public final void paint(Graphics g) {
        if (textState == 2) {
            // While the panel is fully shown, the page index selects a group drawn with paintAll
            // first: page 1 cells, 2 tableau, 3 stock, 4 waste, 5 reserves.
            switch (textIndex) {
                case 1:
                    for (int i = 0; i < cellCount; i++) {
                        cards[cellStart + i].paintAll(g);
                    }
                    break;
                case 2:
                    for (int i = 0; i < tableauCount; i++) {
                        cards[tableauStart + i].paintAll(g);
                    }
                    break;
                case 3:
                    cards[stockIndex].paintAll(g);
                    break;
                case 4:
                    cards[wasteIndex].paintAll(g);
                    break;
                case 5:
                    for (int i = 0; i < reserveCount; i++) {
                        cards[reserveStart + i].paintAll(g);
                    }
                    break;
                default:
                    break;
            }
        }
        for (int pile = 0; pile < cardCount; pile++) {
            cards[pile].paint(g);
        }
        for (int i = 0; i < commands.size(); i++) {
            int[] cmd;
            if (((cmd = commands.get(i))[1] & 1) == 0) {
                int drawX = cmd[10];
                int drawY = cmd[11];
                int n = cmd[0];
                // A run in flight draws its cards stackGap apart, following nextCard from the
                // first; flag 2 draws every card as cardVal 0.
                if ((cmd[1] & 4) == 0) {
                    int cardVal = 0;
                    if ((cmd[1] & 2) == 0) {
                        cardVal = rankColors[n];
                    }
                    drawCard(g, cardVal, drawX, drawY);
                } else {
                    int count = n >> 16;
                    int fromPile = n & 0xffff;
                    for (int j = 0; j < count; j++) {
                        int cardVal = 0;
                        if ((cmd[1] & 2) == 0) {
                            cardVal = rankColors[fromPile];
                        }
                        if (cardVal >= 0) {
                            drawCard(g, cardVal, drawX, drawY);
                            drawY += stackGap;
                            fromPile = nextCard[fromPile];
                        }
                    }
                }
            }
        }
        // The cursor eases toward the focused pile (anchor in mode 1, base in mode 2) or to home
        // when nothing is focused; both sprite layers are centred half a card right of and below
        // that point and shifted by dragOffset.
        if (cursorMode > 0) {
            int targetX;
            int targetY;
            if (focusIndex >= 0) {
                if (cursorMode == 1) {
                    targetX = cards[focusIndex].anchorX;
                    targetY = cards[focusIndex].anchorY;
                } else {
                    targetX = cards[focusIndex].baseX;
                    targetY = cards[focusIndex].baseY;
                }
            } else {
                targetX = homeX;
                targetY = homeY;
            }
            if (cursorX != targetX) {
                cursorX += easeStep(targetX - cursorX);
            }
            if (cursorY != targetY) {
                cursorY += easeStep(targetY - cursorY);
            }
            if (GraphicsResources.sprites[cursorFrame + 1] != null) {
                Sprite spr = GraphicsResources.sprites[cursorFrame + 1];
                spr.setPosition(cursorX - (spr.getWidth() >> 1) + (cardWidth >> 1) + dragOffset,
                        cursorY - (spr.getHeight() >> 1) + (cardHeight >> 1));
                spr.setFrame(cursorSprite);
                spr.paint(g);
            }
            if (GraphicsResources.sprites[cursorFrame] != null) {
                Sprite spr = GraphicsResources.sprites[cursorFrame];
                spr.setPosition(cursorX - (spr.getWidth() >> 1) + (cardWidth >> 1) + dragOffset,
                        cursorY - (spr.getHeight() >> 1) + (cardHeight >> 1));
                spr.setFrame(cursorSprite);
                spr.paint(g);
            }
        }
        // The banner is eleven tiles of sprite 0 across the middle, two thirds down: frame 0
        // first, nine of frame 1, frame 2 last, with string 40 followed by selectedRow/moveCount
        // over it.
        if (bonusTimer > 0) {
            Sprite spr = GraphicsResources.sprites[0];
            int targetY = 2 * GameScreen.screenHeight / 3;
            // Precedence makes this (width − 11 × tile width) / 2, which centres the eleven tiles.
            int targetX = GameScreen.screenWidth - 11 * spr.getWidth() >> 1;
            spr.setFrame(0);
            spr.setPosition(targetX, targetY);
            spr.paint(g);
            spr.setFrame(1);
            for (int i = 1; i < 10; i++) {
                spr.setPosition(targetX += spr.getWidth(), targetY);
                spr.paint(g);
            }
            spr.setFrame(2);
            spr.setPosition(targetX + spr.getWidth(), targetY);
            spr.paint(g);
            GraphicsResources.fonts[0].drawText(g,
                    (new StringBuffer().append(Text.strings.get(40)).append(" ").append(selectedRow).append("/")
                            .append(moveCount).toString()).toCharArray(),
                    GameScreen.screenWidth >> 1, targetY + (spr.getHeight() >> 1), 3);
        }
        paintHud(g);
    }

    /**
     * Draws image 36 centred at the point, shifted by dragOffset like the cards.
     */
    static void drawFace(Graphics g, int x, int y) {
        g.drawImage(GraphicsResources.images[36], x + dragOffset, y, 3);
    }

    /**
     * cardVal 0 draws image 34 centred at the point; any other value picks frame suit × 13 + rank
     * − 1 of sprite 9, so rank 1 of suit 0 is frame 0 and rank 13 of suit 3 is frame 51. Both
     * paths add dragOffset to x.
     */
    public static void drawCard(Graphics g, int cardVal, int x, int y) {
        if (cardVal == 0) {
            g.drawImage(GraphicsResources.images[34], x + dragOffset, y, 3);
            return;
        }
        int frame = (cardVal >> 8 & 3) * 13 + (cardVal & 0xff) - 1;
        Sprite spr = GraphicsResources.sprites[9];
        spr.setPosition(x + dragOffset - (cardWidth >> 1), y - (cardHeight >> 1));
        spr.setFrame(frame);
        spr.paint(g);
    }

    /**
     * Moves half the remaining distance plus frameStep, never past the target. Example: a gap of
     * 10 moves 7, then the remaining 3 closes in one step.
     */
    private static int easeStep(int delta) {
        int abs = delta < 0 ? -delta : delta;
        int adj;
        if ((adj = abs / 2 + frameStep) > abs) {
            adj = abs;
        }
        if (delta < 0) {
            adj = -adj;
        }
        return adj;
    }

    /**
     * Draws the text panel while textState is not 0: sliding in halves textX each frame (240
     * reaches 0 after 8 frames) and sliding out doubles it from 1 until it passes the width. The
     * frame is eight rows of ten sprite 2 tiles plus an end tile, holding the header, the scrolled
     * page text, a scrollbar and two arrow sprites.
     */
    private void paintHud(Graphics g) {
        if (textState == 0) {
            return;
        }
        if (textState == 1) {
            if ((textX /= 2) == 0) {
                textState = 2;
            }
        } else if (textState == 3 && (textX <<= 1) >= GameScreen.screenWidth) {
            textState = 0;
            headerText = null;
            return;
        }
        Layer border = GraphicsResources.sprites[2];
        int rowH = border.getHeight();
        int colW = border.getWidth();
        int startX = -textX;
        // The panel's top edge lies eight tile rows above bottomY.
        int top = bottomY - (rowH << 3);
        drawRow(g, startX, top, 1);
        int rowY = top + rowH;
        for (int i = 0; i < 6; i++) {
            drawRow(g, startX, rowY, 4);
            rowY += rowH;
        }
        drawRow(g, startX, rowY, 7);
        int titleY = top + (rowH >> 2);
        // The header is centred over the ten-tile width and moves with the panel.
        int titleX = colW * 10 / 2 - textX;
        GraphicsResources.fonts[0].drawText(g, headerText.toCharArray(), titleX, titleY, 17);
        Sprite spr = GraphicsResources.sprites[3];
        // The rectangles are created once and only their x follows the panel; upRect and downRect
        // are three arrow sprites wide and tall around each arrow.
        if (scrollRect == null) {
            scrollRect = new Rect(startX + (colW >> 3), titleY + rowH, colW * 10, rowH * 6 + (rowH >> 1));
            upRect = new Rect(scrollRect.x - spr.getWidth(), titleY - spr.getHeight(),
                    spr.getWidth() * 3, spr.getHeight() * 3);
            downRect = new Rect(scrollRect.right() - spr.getWidth(), titleY - spr.getHeight(),
                    spr.getWidth() * 3, spr.getHeight() * 3);
        } else {
            scrollRect.x = startX + (colW >> 3);
            upRect.x = scrollRect.x - spr.getWidth();
            downRect.x = scrollRect.right() - spr.getWidth();
        }
        scrollBar.draw(g, scrollRect, 20);
        Rect area = scrollRect;
        int x = area.right();
        int y = area.y;
        Sprite cap = GraphicsResources.sprites[3];
        cap.setTransform(0);
        cap.setFrame(1);
        cap.setPosition(x, y);
        cap.paint(g);
        cap.setFrame(0);
        cap.setPosition(x, y + area.height - cap.getHeight());
        cap.paint(g);
        int trackY = y + (cap.getHeight() + 1);
        int trackW = cap.getWidth();
        int trackH = area.height - (cap.getHeight() << 1) - 2;
        g.setColor(7222688);
        // The thumb is about half the track tall; its top moves over trackH − thumbH − 2 pixels in
        // proportion to scroll position over scrollable height, and it is not drawn when the text
        // fits.
        int thumbH = (trackH >> 1) - 1;
        for (int i = 0; i < 1; i++) {
            g.drawRect(x, trackY, trackW - 1, trackH - 1);
        }
        int range;
        if ((range = scrollBar.getTotalHeight() - area.height) > 0) {
            g.fillRect(x, trackY + 1 + scrollBar.getScrollIndex() * (trackH - thumbH - 2) / range, trackW, thumbH);
        }
        spr.setTransform(7);
        spr.setFrame(0);
        spr.setPosition(upRect.x + spr.getWidth(), upRect.y + spr.getHeight());
        spr.paint(g);
        spr.setFrame(1);
        spr.setPosition(downRect.x + spr.getWidth(), downRect.y + spr.getHeight());
        spr.paint(g);
    }

    /**
     * Draws ten tiles of frame frameBase and one of frameBase + 1 to their right.
     */
    private static void drawRow(Graphics g, int x, int y, int frameBase) {
        Sprite spr = GraphicsResources.sprites[2];
        spr.setFrame(frameBase);
        for (int i = 0; i < 10; i++) {
            spr.setPosition(x, y);
            spr.paint(g);
            x += spr.getWidth();
        }
        spr.setFrame(frameBase + 1);
        spr.setPosition(x, y);
        spr.paint(g);
    }

    // draws a card squeezed to steps/16 of its size, one clipped line at a time
    static void drawCardSlide(Graphics g, int cardVal, int cx, int cy, int steps) {
        if (hintKind != 0) {
            int count = cardWidth * steps >> 4;
            int idx = cx - (count >> 1);
            // step and err are in 1/256 pixel: each line redraws the card shifted by err so that
            // screen line i shows source line about i × full / count. Example: cardWidth 32 and
            // steps 8 give count 16, step 256 and err 2048, so shifts run 8, 7, … −7 and the
            // columns shown are 0, 2, 4 … of the card.
            int step = (cardWidth - count << 8) / count;
            int err = cardWidth - count << 7;
            for (int i = 0; i < count; i++) {
                g.setClip(idx + i, 0, 1, GameScreen.screenHeight);
                drawCard(g, cardVal, cx + (err >> 8), cy);
                err -= step;
            }
        } else {
            int count = cardHeight * steps >> 4;
            int idx = cy - (count >> 1);
            int step = (cardHeight - count << 8) / count;
            int err = cardHeight - count << 7;
            for (int i = 0; i < count; i++) {
                g.setClip(0, idx + i, GameScreen.screenWidth, 1);
                drawCard(g, cardVal, cx, cy + (err >> 8));
                err -= step;
            }
        }
        // Every line narrowed the clip, so it is reset to the whole screen.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Rebuilds pileOrder from the non-empty, uncovered tableau piles, appends the focused tableau
     * pile when it would otherwise be missing (remembered in pileSkip), bubble-sorts by lastX so
     * the order runs left to right, and points pileOrderCursor at the focus.
     */
    private void collectTableau() {
        pileOrderCount = 0;
        pileSkip = focusIndex;
        for (int i = 0; i < tableauCount; i++) {
            ItemStack pile;
            if (!(pile = cards[tableauStart + i]).isEmpty() && !isLocked(pile)) {
                pileOrder[pileOrderCount] = tableauStart + i;
                if (tableauStart + i == pileSkip) {
                    pileSkip = -1;
                }
                pileOrderCount++;
            }
        }
        if (pileSkip >= 0 && cards[pileSkip].kind == 5) {
            pileOrder[pileOrderCount++] = pileSkip;
        }
        for (int i = pileOrderCount - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (cards[pileOrder[j]].lastX > cards[pileOrder[j + 1]].lastX) {
                    int tmp = pileOrder[j];
                    pileOrder[j] = pileOrder[j + 1];
                    pileOrder[j + 1] = tmp;
                }
            }
        }
        for (int i = 0; i < pileOrderCount; i++) {
            if (pileOrder[i] == focusIndex) {
                pileOrderCursor = i;
            }
        }
    }

    /**
     * Places count piles from tableau offset row, two half-pitches apart starting startX
     * half-pitches from baseX; frameIndex becomes flags + i, or -1 for every pile when flags is
     * negative.
     */
    private void placeRun(int row, int count, int startX, int flags) {
        for (int i = 0; i < count; i++) {
            cards[tableauStart + row + i].setBase(baseX + (startX + (i << 1)) * cardStepY, baseY, 0);
            cards[tableauStart + row + i].frameIndex = flags < 0 ? flags : flags + i;
        }
    }

    /**
     * Rebuilds pileOrder the same way as collectTableau; level 6 calls it.
     */
    private void sortPileOrderAlt() {
        pileOrderCount = 0;
        pileSkip = focusIndex;
        for (int i = 0; i < tableauCount; i++) {
            ItemStack pile;
            if (!(pile = cards[tableauStart + i]).isEmpty() && !isLocked(pile)) {
                pileOrder[pileOrderCount] = tableauStart + i;
                if (tableauStart + i == pileSkip) {
                    pileSkip = -1;
                }
                pileOrderCount++;
            }
        }
        if (pileSkip >= 0 && cards[pileSkip].kind == 5) {
            pileOrder[pileOrderCount++] = pileSkip;
        }
        for (int i = pileOrderCount - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (cards[pileOrder[j]].lastX > cards[pileOrder[j + 1]].lastX) {
                    int tmp = pileOrder[j];
                    pileOrder[j] = pileOrder[j + 1];
                    pileOrder[j + 1] = tmp;
                }
            }
        }
        for (int i = 0; i < pileOrderCount; i++) {
            if (pileOrder[i] == focusIndex) {
                pileOrderCursor = i;
            }
        }
    }

    /**
     * Handles one key press: nothing while paused, page and scroll controls while inputMode is
     * set, and otherwise per phase, selecting and picking up in state 3 and dropping held cards in
     * state 4.
     */
    public final void onKey(int key) {
        if (paused) {
            return;
        }
        if (inputMode != 0) {
            if (KeyInput.isHeld(1)) {
                scrollBar.setScrollIndex(scrollBar.getScrollIndex() - (scrollBar.getLineHeight() >> 1));
            } else if (KeyInput.isHeld(2) && scrollRect != null) {
                int target = scrollBar.getScrollIndex() + (scrollBar.getLineHeight() >> 1);
                int max;
                if ((max = scrollBar.getTotalHeight() - scrollRect.height) < 0) {
                    max = 0;
                }
                if (target > max) {
                    target = max;
                }
                scrollBar.setScrollIndex(target);
            }
            // Actions 3 and 4 page back and forward; action 5 or select closes the panel, starts
            // the clock and, if the deal is still animating, finishes it at once.
            if (KeyInput.matchesAction(3, key)) {
                setHintStep(-1);
            }
            if (KeyInput.matchesAction(4, key)) {
                setHintStep(1);
                return;
            }
            if (KeyInput.matchesAction(5, key) || KeyInput.isSelectKey(key)) {
                if (textState == 2 || textState == 1) {
                    // Sliding out starts from textX 1 and doubles each frame in paintHud.
                    textState = 3;
                    textX = 1;
                }
                inputMode = 0;
                timing = true;
                if (state == 0 && commands.size() > 0) {
                    flushMoves();
                    return;
                }
            }
            return;
        }
        switch (state) {
            case 3: {
                int focus = -1;
                // Action 5 selects the focused pile and hides the hint banner.
                if (KeyInput.matchesAction(5, key)) {
                    focus = focusIndex;
                    snapBack = true;
                    bonusTimer = 0;
                } else if (KeyInput.matchesAction(2, key) || KeyInput.matchesAction(3, key)
                        || KeyInput.matchesAction(4, key) || KeyInput.matchesAction(1, key)) {
                    boolean go = false;
                    if (focusIndex >= 0) {
                        ItemStack pile = cards[focusIndex];
                        // For actions 1 and 2 on a focused pile, the pick count first grows or
                        // shrinks between 1 and extraCount; only when it cannot change does the
                        // focus move.
                        if (KeyInput.matchesAction(1, key) && pile.hasExtra < pile.extraCount) {
                            pile.hasExtra++;
                            go = true;
                        } else if (KeyInput.matchesAction(2, key) && pile.hasExtra > 1) {
                            pile.hasExtra--;
                            go = true;
                        }
                    }
                    if (!go) {
                        moveFocus(key);
                    }
                }
                if (focus >= 0) {
                    boolean go;
                    switch (levelIndex) {
                        // Level 3 never picks up tableau piles; their top card goes to the cell
                        // when it fits.
                        case 3: {
                            ItemStack pile;
                            if ((pile = cards[focus]).kind == 5) {
                                if (pile.size > 0) {
                                    int k2 = pile.tailIndex;
                                    if (cards[cellStart].canAccept(k2, 1)) {
                                        moveCard(focus, cellStart, false, 0);
                                    }
                                }
                                go = true;
                                break;
                            }
                            go = false;
                            break;
                        }
                        case 4: {
                            ItemStack pile;
                            // Covered pyramid piles ignore selection, and a top card of rank 13
                            // goes straight to the cell.
                            if ((pile = cards[focus]).kind == 5 && isLocked(pile)) {
                                go = true;
                                break;
                            }
                            if (pile.trailingCount > 0 && (rankColors[pile.tailIndex] & 0xff) == 13) {
                                moveCard(focus, cellStart, false, 0);
                                go = true;
                                break;
                            }
                            go = false;
                            break;
                        }
                        case 6: {
                            ItemStack pile;
                            // Covered piles ignore selection; an uncovered tableau pile sends its
                            // top card to the cell when it fits.
                            if ((pile = cards[focus]).kind == 5) {
                                if (isLocked(pile)) {
                                    go = true;
                                    break;
                                }
                                if (pile.size > 0) {
                                    int k2 = pile.tailIndex;
                                    if (cards[cellStart].canAccept(k2, 1)) {
                                        moveCard(focus, cellStart, false, 0);
                                    }
                                }
                                go = true;
                                break;
                            }
                            go = false;
                            break;
                        }
                        case 7: {
                            ItemStack pile;
                            // In fill mode an empty slot takes the waste card when its rank is
                            // below 11 or equals the slot's frameIndex; otherwise a 10 on top goes
                            // to the cell alone, with flag 256 holding its flight until scriptWait
                            // is set. Ranks below 10 fall through to the normal pick-up so they
                            // can be paired.
                            if ((pile = cards[focus]).kind == 5) {
                                if (stockDealt) {
                                    int k1;
                                    if (pile.isEmpty() && !cards[wasteIndex].isEmpty()
                                            && ((k1 = rankColors[cards[wasteIndex].tailIndex] & 0xff) < 11
                                                    || pile.frameIndex == k1)) {
                                        queueMoveStep(scriptAuto, focus, 0, 0);
                                        moveCard(wasteIndex, focus, false, 0);
                                    }
                                } else if (!pile.isEmpty()) {
                                    int k1;
                                    if ((k1 = rankColors[pile.tailIndex] & 0xff) == 10) {
                                        queueMoveStep(scriptAuto, focus, 0, 0);
                                        moveCard(focus, cellStart, false, 256);
                                    } else if (k1 < 10) {
                                        go = false;
                                        break;
                                    }
                                }
                            }
                            go = true;
                            break;
                        }
                        default:
                            go = false;
                            break;
                    }
                    // Shared handling: selecting the stock deals, and a pile with movable cards
                    // starts scriptPick for hasExtra cards and enters state 4, timestamping the
                    // pick for the 500 ms checks.
                    if (!go) {
                        if (focus == stockIndex) {
                            flipWaste();
                            state = 1;
                        }
                        if (cards[focus].extraCount > 0) {
                            queueMoveStep(scriptPick, focus, cards[focus].hasExtra, 0);
                            state = 4;
                            lastTapTime = System.currentTimeMillis();
                            return;
                        }
                    }
                }
                break;
            }
            case 4: {
                int focus = -1;
                // In state 4 action 5 drops on the focused pile; direction actions only move the
                // focus.
                if (KeyInput.matchesAction(5, key)) {
                    focus = focusIndex;
                    snapBack = true;
                } else if (KeyInput.matchesAction(2, key) || KeyInput.matchesAction(3, key)
                        || KeyInput.matchesAction(4, key) || KeyInput.matchesAction(1, key)) {
                    moveFocus(key);
                }
                if (focus >= 0) {
                    boolean go;
                    switch (levelIndex) {
                        case 4: {
                            boolean handled = false;
                            // Selecting the stock returns held cards and, within 500 ms of the
                            // pick, also turns the stock; covered piles ignore the select.
                            dragLocked = true;
                            ItemStack pile = cards[focus];
                            if (focus == stockIndex) {
                                if (!cards[heldIndex].isEmpty()) {
                                    int n = cards[heldIndex].size;
                                    int first = cards[heldIndex].popRun(n);
                                    cards[dragIndex].pushRun(first, n, false);
                                    queueMoveStep(scriptNoop, -1, 0, 0);
                                    state = 1;
                                    handled = true;
                                }
                                if (System.currentTimeMillis() - lastTapTime <= 500L) {
                                    flipWaste();
                                    dragLocked = false;
                                    handled = true;
                                }
                            }
                            if (pile.kind == 5 && isLocked(pile)) {
                                handled = true;
                            }
                            go = handled;
                            break;
                        }
                        case 7: {
                            ItemStack pile;
                            // If the held card and the focused top card add up to ten, both go to
                            // the cell; the second move carries flags 17, so it is logged from
                            // dragIndex and undone with the first. A mismatch plays scriptDrop
                            // back to the source without logging.
                            if ((pile = cards[focus]).kind == 5 && !pile.isEmpty()) {
                                int k1 = rankColors[pile.tailIndex] & 0xff;
                                if ((rankColors[cards[heldIndex].tailIndex] & 0xff) + k1 == 10) {
                                    queueMoveStep(scriptDrop, -1, 0, 128);
                                    moveCard(focus, cellStart, false, 0);
                                    moveCard(heldIndex, cellStart, false, 17);
                                    state = 1;
                                } else {
                                    queueMoveStep(scriptDrop, dragIndex, 1, 128);
                                }
                                setHeld(-1);
                            }
                            go = true;
                            break;
                        }
                        default:
                            go = false;
                            break;
                    }
                    if (!go) {
                        // Selecting the source again puts the hand back; if that happens within
                        // 500 ms of the pick, its top card also goes to the first cell that takes
                        // it.
                        if (focus == dragIndex) {
                            if (!cards[heldIndex].isEmpty()) {
                                int n = cards[heldIndex].size;
                                int first = cards[heldIndex].popRun(n);
                                cards[dragIndex].pushRun(first, n, false);
                                queueMoveStep(scriptNoop, -1, 0, 0);
                                state = 1;
                            }
                            int targetIdx;
                            if (System.currentTimeMillis() - lastTapTime <= 500L
                                    && (targetIdx = findFreeTarget(dragIndex)) >= 0) {
                                moveCard(dragIndex, targetIdx, false, 0);
                                queueMoveStep(scriptAuto, dragIndex, 0, 0);
                                state = 1;
                            }
                            setHeld(-1);
                            return;
                        }
                        ItemStack pile = cards[heldIndex];
                        ItemStack targetPile = cards[focus];
                        int head = pile.headIndex;
                        int count;
                        // A target that accepts the held run gets it through scriptDrop; otherwise
                        // the cards go back to their source with flag 128, which is not logged. A
                        // successful drop restarts the hint cycle.
                        if ((count = pile.size) > 0 && targetPile.canAccept(head, count)) {
                            queueMoveStep(scriptDrop, focus, count, 0);
                            state = 1;
                        }
                        if (state != 1) {
                            queueMoveStep(scriptDrop, dragIndex, count, 128);
                            state = 1;
                            return;
                        }
                        selectedRow = -1;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the focus for a direction action using the level's navigation: linked neighbours
     * (firstIndex for action 3, secondIndex for 4, thirdIndex for 1, fourthIndex for 2), the
     * sorted pileOrder in levels 4 and 6, or fixed jumps to and from the stock. Any change of
     * focus turns snapBack back on.
     */
    private void moveFocus(int key) {
        int oldFocus = focusIndex;
        switch (levelIndex) {
            case 2: {
                int target = -1;
                if (focusIndex >= 0) {
                    ItemStack pile = cards[focusIndex];
                    if (KeyInput.matchesAction(3, key)) {
                        target = pile.firstIndex;
                    }
                    if (KeyInput.matchesAction(4, key)) {
                        target = pile.secondIndex;
                    }
                }
                // The tableau pile reached sideways is remembered so action 1 from the stock
                // returns to it; action 2 jumps to the stock.
                if (target >= 0) {
                    selectCard(target);
                    returnIndex = target;
                    break;
                }
                if (KeyInput.matchesAction(1, key) && (focusIndex == stockIndex || focusIndex < 0)) {
                    selectCard(returnIndex);
                }
                if (KeyInput.matchesAction(2, key) && focusIndex != stockIndex) {
                    selectCard(stockIndex);
                }
                break;
            }
            case 3: {
                int target = -1;
                if (focusIndex >= 0) {
                    ItemStack pile = cards[focusIndex];
                    if (KeyInput.matchesAction(3, key)) {
                        target = pile.firstIndex;
                    }
                    if (KeyInput.matchesAction(4, key)) {
                        target = pile.secondIndex;
                    }
                }
                if (target >= 0) {
                    selectCard(target);
                    returnIndex = target;
                    break;
                }
                if (KeyInput.matchesAction(1, key) && (focusIndex == stockIndex || focusIndex < 0)) {
                    selectCard(returnIndex);
                }
                if (KeyInput.matchesAction(2, key) && focusIndex != stockIndex) {
                    selectCard(stockIndex);
                }
                break;
            }
            case 4: {
                if (focusIndex < 0) {
                    selectCard(lastFocus);
                    break;
                }
                ItemStack pile = cards[focusIndex];
                int oldN = pileOrderCursor;
                if (pile.kind == 5) {
                    if (KeyInput.matchesAction(1, key)) {
                        selectCard(wasteIndex);
                        break;
                    }
                    // Sideways actions step through pileOrder and skip the pileSkip entry, moving
                    // one further in the same direction or back inward at the ends.
                    if (KeyInput.matchesAction(3, key)) {
                        if (pileOrderCursor > 0) {
                            pileOrderCursor--;
                        }
                        if (pileOrder[pileOrderCursor] == pileSkip) {
                            if (pileOrderCursor == 0) {
                                pileOrderCursor++;
                            } else {
                                pileOrderCursor--;
                            }
                        }
                    }
                    if (KeyInput.matchesAction(4, key)) {
                        if (pileOrderCursor < pileOrderCount - 1) {
                            pileOrderCursor++;
                        }
                        if (pileOrder[pileOrderCursor] == pileSkip) {
                            if (pileOrderCursor == pileOrderCount - 1) {
                                pileOrderCursor--;
                            } else {
                                pileOrderCursor++;
                            }
                        }
                    }
                    if (pileOrderCursor != oldN) {
                        selectCard(pileOrder[pileOrderCursor]);
                    }
                    break;
                }
                // From the waste, action 3 goes to the stock and action 2 to the first pile in
                // pileOrder; from the stock, action 4 goes to the waste and action 2 to that first
                // pile.
                if (pile.kind == 2) {
                    if (KeyInput.matchesAction(3, key)) {
                        selectCard(stockIndex);
                    }
                    if (KeyInput.matchesAction(2, key)) {
                        pileOrderCursor = 0;
                        selectCard(pileOrder[pileOrderCursor]);
                    }
                    break;
                }
                if (pile.kind == 1) {
                    if (KeyInput.matchesAction(4, key)) {
                        selectCard(wasteIndex);
                    }
                    if (KeyInput.matchesAction(2, key)) {
                        pileOrderCursor = 0;
                        selectCard(pileOrder[pileOrderCursor]);
                    }
                }
                break;
            }
            case 6: {
                if (focusIndex < 0) {
                    selectCard(lastFocus);
                    break;
                }
                ItemStack pile = cards[focusIndex];
                int oldN = pileOrderCursor;
                // From a tableau pile action 2 goes to the stock and sideways actions walk
                // pileOrder; from the stock action 1 returns to the first pile in the order.
                if (pile.kind == 5) {
                    if (KeyInput.matchesAction(2, key)) {
                        selectCard(stockIndex);
                        break;
                    }
                    if (KeyInput.matchesAction(3, key)) {
                        if (pileOrderCursor > 0) {
                            pileOrderCursor--;
                        }
                        if (pileOrder[pileOrderCursor] == pileSkip) {
                            if (pileOrderCursor == 0) {
                                pileOrderCursor++;
                            } else {
                                pileOrderCursor--;
                            }
                        }
                    }
                    if (KeyInput.matchesAction(4, key)) {
                        if (pileOrderCursor < pileOrderCount - 1) {
                            pileOrderCursor++;
                        }
                        if (pileOrder[pileOrderCursor] == pileSkip) {
                            if (pileOrderCursor == pileOrderCount - 1) {
                                pileOrderCursor--;
                            } else {
                                pileOrderCursor++;
                            }
                        }
                    }
                    if (pileOrderCursor != oldN) {
                        selectCard(pileOrder[pileOrderCursor]);
                    }
                    break;
                }
                if (pile.kind == 1 && KeyInput.matchesAction(1, key)) {
                    pileOrderCursor = 0;
                    selectCard(pileOrder[pileOrderCursor]);
                }
                break;
            }
            default: {
                int target = -1;
                // With nothing focused, the entry piles from setHintTarget are used; otherwise the
                // focused pile's linked neighbours.
                if (focusIndex < 0) {
                    if (KeyInput.matchesAction(3, key)) {
                        target = entryLeft;
                    }
                    if (KeyInput.matchesAction(4, key)) {
                        target = entryRight;
                    }
                    if (KeyInput.matchesAction(1, key)) {
                        target = entryUp;
                    }
                    if (KeyInput.matchesAction(2, key)) {
                        target = entryDown;
                    }
                } else {
                    ItemStack pile = cards[focusIndex];
                    if (KeyInput.matchesAction(3, key)) {
                        target = pile.firstIndex;
                    }
                    if (KeyInput.matchesAction(4, key)) {
                        target = pile.secondIndex;
                    }
                    if (KeyInput.matchesAction(1, key)) {
                        target = pile.thirdIndex;
                    }
                    if (KeyInput.matchesAction(2, key)) {
                        target = pile.fourthIndex;
                    }
                }
                if (target >= 0) {
                    selectCard(target);
                }
                break;
            }
        }
        if (focusIndex != oldFocus && focusIndex >= 0) {
            snapBack = true;
        }
    }

    /**
     * Returns the first cell, other than the pile itself, that accepts the pile's top card, or -1
     * when the pile has no trailing cards or no cell fits.
     */
    private static int findFreeTarget(int pile) {
        if (cards[pile].trailingCount > 0) {
            int top = cards[pile].tailIndex;
            for (int j = 0; j < cellCount; j++) {
                if (pile != cellStart + j && cards[cellStart + j].canAccept(top, 1)) {
                    return cellStart + j;
                }
            }
        }
        return -1;
    }

    /**
     * Restarts the same level with a new shuffle: lands everything in progress, empties every pile
     * through its reset, clears score and clock, counts a restart and deals again; state 0 makes
     * update clear the undo log once the deal lands.
     */
    public final void reset() {
        flushMoves();
        for (int i = 0; i < cardCount; i++) {
            cards[i].reset();
        }
        score = 0;
        elapsed = 0;
        timing = false;
        restartCount++;
        levelDone = false;
        resetCards();
        state = 0;
    }

    // reverts queued moves back to the last user move
    public final void flushQueue() {
        if (moveQueue.size() == 0) {
            return;
        }
        // Each undo counts toward restartCount; flights and the hand are settled first so the
        // piles hold their final cards before entries are reversed.
        restartCount++;
        flushMoves();
        boolean stop = false;
        // Entries are popped newest first and reversed by moving a card or run from target back to
        // source; markers only restore stockDealt. The loop stops after the first entry without
        // bit 1, where that user move began.
        while (!stop) {
            int total;
            if ((total = moveQueue.size()) > 0) {
                int head = moveQueue.get(total - 1);
                moveQueue.remove(total - 1);
                int flags;
                if (((flags = head & 0xff) & 8) != 0) {
                    stockDealt = head >> 8 == 2;
                    continue;
                }
                int src = head >>> 24;
                int dst = head >> 16 & 0xff;
                int n;
                if ((n = head >> 8 & 0xff) == 1) {
                    int card = cards[dst].pop();
                    cards[src].push(card, false);
                } else if (n > 1) {
                    int first = cards[dst].popRun(n);
                    cards[src].pushRun(first, n, false);
                    // Taking back a finished 13-card run from the last filled cell in levels 2 and
                    // 10 frees that cell again.
                    if ((levelIndex == 2 || levelIndex == 10) && n == 13 && dst == cellStart + completedRuns - 1) {
                        completedRuns--;
                    }
                }
                // Flags with bit 2 or 4 call setRearCount(0) on the source, and 0x40 sets its
                // visibleLimit to one less than its size.
                if ((flags & 6) != 0) {
                    cards[src].setRearCount(0);
                }
                if ((flags & 0x40) != 0) {
                    cards[src].visibleLimit = cards[src].size - 1;
                }
                if ((flags & 1) == 0) {
                    pendingMoves--;
                    stop = true;
                    // The cursor returns to the source pile, except in level 7.
                    if (levelIndex != 7) {
                        focusIndex = src;
                    }
                    cursorMode = 1;
                }
                continue;
            }
            stop = true;
        }
        setHeld(-1);
        refreshPiles();
    }

    /**
     * Reads the record written by save in the same order, so every field must be read exactly
     * where save wrote it. Piles, the undo log and the flight list are rebuilt from the stream, a
     * length of -1 means no pileOrder or no script, and the hint cycle and banner start cleared.
     */
    public final void load(DataInputStream in) throws IOException {
        int count;
        state = in.readInt();
        levelIndex = in.readInt();
        // The page list follows the loaded level.
        textCodes = codeTable[levelIndex];
        score = in.readInt();
        elapsed = in.readInt();
        timing = in.readBoolean();
        restartCount = in.readInt();
        cardCount = in.readInt();
        slotCursor = in.readInt();
        cellCount = in.readInt();
        tableauCount = in.readInt();
        reserveCount = in.readInt();
        cards = new ItemStack[cardCount];
        for (int i = 0; i < cardCount; i++) {
            cards[i] = new ItemStack(i);
            cards[i].load(in);
        }
        cellStart = in.readInt();
        tableauStart = in.readInt();
        reserveStart = in.readInt();
        stockIndex = in.readInt();
        wasteIndex = in.readInt();
        heldIndex = in.readInt();
        dragIndex = in.readInt();
        focusIndex = in.readInt();
        lastFocus = in.readInt();
        // A negative count leaves pileOrder as it was and reads none of its three cursor fields.
        if ((count = in.readInt()) >= 0) {
            pileOrder = new int[count];
            for (int i = 0; i < count; i++) {
                pileOrder[i] = in.readInt();
            }
            pileOrderCount = in.readInt();
            pileOrderCursor = in.readInt();
            pileSkip = in.readInt();
        }
        homeX = in.readInt();
        homeY = in.readInt();
        entryUp = in.readInt();
        entryDown = in.readInt();
        entryLeft = in.readInt();
        entryRight = in.readInt();
        moveQueue = new IntStack();
        moveQueue.load(in);
        pendingMoves = in.readInt();
        completedRuns = in.readInt();
        returnIndex = in.readInt();
        stockDealt = in.readBoolean();
        dragLocked = in.readBoolean();
        cardsPerSuit = in.readInt();
        rankColors = new int[count = in.readInt()];
        for (int i = 0; i < count; i++) {
            rankColors[i] = in.readInt();
        }
        nextCard = new int[count = in.readInt()];
        for (int i = 0; i < count; i++) {
            nextCard[i] = in.readInt();
        }
        prevCard = new int[count = in.readInt()];
        for (int i = 0; i < count; i++) {
            prevCard[i] = in.readInt();
        }
        commands = new IntArrayList();
        commands.read(in);
        cardWidth = in.readInt();
        cardHeight = in.readInt();
        gapX = in.readInt();
        stackGap = in.readInt();
        marginLeft = in.readInt();
        marginRight = in.readInt();
        cardStepY = in.readInt();
        rowGap = in.readInt();
        topY = in.readInt();
        bottomY = in.readInt();
        areaHeight = in.readInt();
        dragLimit = in.readInt();
        dragOffset = in.readInt();
        targetOffset = in.readInt();
        curOffset = in.readInt();
        offsetStep = in.readInt();
        snapBack = in.readBoolean();
        frameStep = in.readInt();
        animTick = in.readInt();
        tickAccum = in.readInt();
        baseX = in.readInt();
        baseY = in.readInt();
        cursorMode = in.readInt();
        cursorX = in.readInt();
        cursorY = in.readInt();
        hintTimer = in.readInt();
        dragMode = in.readInt();
        cursorFrame = in.readInt();
        cursorSprite = in.readInt();
        if ((count = in.readInt()) >= 0) {
            script = new byte[count];
            for (int i = 0; i < count; i++) {
                script[i] = in.readByte();
            }
        } else {
            script = null;
        }
        scriptPos = in.readInt();
        scriptDelay = in.readInt();
        idleTimer = in.readInt();
        scriptArg = in.readInt();
        scriptFrom = in.readInt();
        scriptTo = in.readInt();
        scriptFlags = in.readInt();
        scriptWait = in.readBoolean();
        hintKind = in.readInt();
        paused = in.readBoolean();
        levelDone = in.readBoolean();
        flagO = in.readBoolean();
        selectedRow = -1;
        bonusTimer = 0;
    }

    /**
     * Writes the game as a flat sequence of ints, booleans and bytes that load reads back in the
     * same order; a null pileOrder or script is written as length -1. Text panel state, input
     * mode, endState and the hint display are not written.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(state);
        out.writeInt(levelIndex);
        out.writeInt(score);
        out.writeInt(elapsed);
        out.writeBoolean(timing);
        out.writeInt(restartCount);
        out.writeInt(cardCount);
        out.writeInt(slotCursor);
        out.writeInt(cellCount);
        out.writeInt(tableauCount);
        out.writeInt(reserveCount);
        for (int i = 0; i < cardCount; i++) {
            cards[i].save(out);
        }
        out.writeInt(cellStart);
        out.writeInt(tableauStart);
        out.writeInt(reserveStart);
        out.writeInt(stockIndex);
        out.writeInt(wasteIndex);
        out.writeInt(heldIndex);
        out.writeInt(dragIndex);
        out.writeInt(focusIndex);
        out.writeInt(lastFocus);
        if (pileOrder != null) {
            out.writeInt(pileOrder.length);
            for (int i = 0; i < pileOrder.length; i++) {
                out.writeInt(pileOrder[i]);
            }
            out.writeInt(pileOrderCount);
            out.writeInt(pileOrderCursor);
            out.writeInt(pileSkip);
        } else {
            out.writeInt(-1);
        }
        out.writeInt(homeX);
        out.writeInt(homeY);
        out.writeInt(entryUp);
        out.writeInt(entryDown);
        out.writeInt(entryLeft);
        out.writeInt(entryRight);
        moveQueue.save(out);
        out.writeInt(pendingMoves);
        out.writeInt(completedRuns);
        out.writeInt(returnIndex);
        out.writeBoolean(stockDealt);
        out.writeBoolean(dragLocked);
        out.writeInt(cardsPerSuit);
        out.writeInt(rankColors.length);
        for (int i = 0; i < rankColors.length; i++) {
            out.writeInt(rankColors[i]);
        }
        out.writeInt(nextCard.length);
        for (int i = 0; i < nextCard.length; i++) {
            out.writeInt(nextCard[i]);
        }
        out.writeInt(prevCard.length);
        for (int i = 0; i < prevCard.length; i++) {
            out.writeInt(prevCard[i]);
        }
        commands.write(out);
        out.writeInt(cardWidth);
        out.writeInt(cardHeight);
        out.writeInt(gapX);
        out.writeInt(stackGap);
        out.writeInt(marginLeft);
        out.writeInt(marginRight);
        out.writeInt(cardStepY);
        out.writeInt(rowGap);
        out.writeInt(topY);
        out.writeInt(bottomY);
        out.writeInt(areaHeight);
        out.writeInt(dragLimit);
        out.writeInt(dragOffset);
        out.writeInt(targetOffset);
        out.writeInt(curOffset);
        out.writeInt(offsetStep);
        out.writeBoolean(snapBack);
        out.writeInt(frameStep);
        out.writeInt(animTick);
        out.writeInt(tickAccum);
        out.writeInt(baseX);
        out.writeInt(baseY);
        out.writeInt(cursorMode);
        out.writeInt(cursorX);
        out.writeInt(cursorY);
        out.writeInt(hintTimer);
        out.writeInt(dragMode);
        out.writeInt(cursorFrame);
        out.writeInt(cursorSprite);
        if (script != null) {
            out.writeInt(script.length);
            for (int i = 0; i < script.length; i++) {
                out.writeByte(script[i]);
            }
        } else {
            out.writeInt(-1);
        }
        out.writeInt(scriptPos);
        out.writeInt(scriptDelay);
        out.writeInt(idleTimer);
        out.writeInt(scriptArg);
        out.writeInt(scriptFrom);
        out.writeInt(scriptTo);
        out.writeInt(scriptFlags);
        out.writeBoolean(scriptWait);
        out.writeInt(hintKind);
        out.writeBoolean(paused);
        out.writeBoolean(levelDone);
        out.writeBoolean(flagO);
    }
}
