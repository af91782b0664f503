/*
 * Runs one level of a tile-pairing board game on a MIDP canvas, plus a scripted tutorial (game
 * mode 3) and a staged result summary. show() loads resources, then either restores the mode's
 * saved session or deals a fresh board and lays it out. After that, update() advances timers, the
 * fly-in animation, tutorial steps and the summary counters on each frame, paint() draws from the
 * same per-tile arrays, and pointerPressed() routes taps to tile selection, undo, shuffle, restart
 * or exit. All per-tile arrays are indexed by tile ID and use -128 to mean "none", "removed" or
 * "blocked". Progress is written through SaveManager stores, each selected, created if missing,
 * saved or loaded, then released, and the in-progress save is deleted once a level's result is
 * confirmed.
 */
package sk.minotra.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.FrameTable;
import sk.minotra.MainCanvas;
import sk.minotra.LevelData;
import sk.minotra.LevelTable;
import sk.minotra.ResourceLoader;
import sk.minotra.SaveManager;
import sk.minotra.Sfx;
import sk.minotra.TutorialLayout;
import sk.minotra.save.BonusSave;
import sk.minotra.save.BonusSaves;
import sk.minotra.save.LevelSave;
import sk.minotra.font.BitmapFont;
import sk.minotra.util.Particles;
import sk.minotra.util.Rng;
import sk.minotra.text.Rect;
import sk.minotra.text.WrappedText;

/**
 * Gameplay screen: the tile board, the tutorial steps (game mode 3) and the
 * result summary shown after a level is cleared.
 *
 * <p>{@link #phase} is 0 while playing and 1 while the result summary is shown.</p>
 */
public final class GameScreen implements Screen {

    /**
     * Owning canvas, used for scene switches, the global pause check, and repaint requests after
     * casting to Canvas.
     */
    private MainCanvas midlet;

    // ── Fonts, images, and sprites ────────────────────────────────────
    private BitmapFont font;
    /**
     * Second font, used for the tutorial text, the result rows and the "best score" line when no
     * new best was reached.
     */
    private BitmapFont smallFont;
    /**
     * Drawn at the top-left corner at the start of every paint, so it must cover the whole screen.
     */
    private Image background;
    /**
     * Panel drawn centred at boardCenterY behind popup text and the result summary; its size also
     * sets popupW, popupH and centerRect in show().
     */
    private Image boardImage;
    /**
     * Header image; its height sets the slide speed, the time-bar position and the top edge of the
     * area the board is centred in.
     */
    private Image topBar;
    /**
     * Strip drawn only in the result summary, at bottomBarY.
     */
    private Image bottomBar;
    /**
     * Icons for the three soft buttons; drawSoftButton uses frame frameIndex for the pressed or
     * inactive look and frameIndex + 11 for the idle active look.
     */
    private Sprite buttonSprite;
    /**
     * Star rating in the summary; the frame comes from FrameTable.frames indexed by shownStars.
     */
    private Sprite starSprite;
    /**
     * Marker at the left end of the time bar; its frame reflects the current rating tier, and its
     * centre is where showBonusEffect spawns particles.
     */
    private Sprite progressMarker;
    /**
     * Selection marker drawn over each selected tile, cycling its frame through markerFrame.
     */
    private Sprite markerSprite;
    /**
     * Tile face; its frame is tileState of the tile (1 free look, 2 shaded), and its width and
     * height drive all board geometry and the tap hit box.
     */
    private Sprite tileSprite;
    /**
     * Symbol layer drawn over a tile face, using the tile's tileTypes value as the frame index.
     */
    private Sprite overlaySprite;
    /**
     * Button background with frames 0 to 3; its size defines the button rectangles and the bottom
     * margin that the board is centred above.
     */
    private Sprite arrowSprite;
    /**
     * Time bar drawn as three frames placed side by side, so the bar is three sprite widths wide.
     */
    private Sprite barSprite;
    /**
     * Sprite handed to Particles for every burst spawned by spawnParticles.
     */
    private Sprite particleSprite;

    // ── Popup text ────────────────────────────────────────────────────
    private Rect popupRect;
    /**
     * Static wrapped text built on the main font; it holds the end-of-level or "no more moves"
     * message that paint centres in popupRect.
     */
    private static WrappedText popupFont;

    // ── Result layout ─────────────────────────────────────────────────
    private int line1Y;
    /**
     * Rows of the result summary; layoutHud computes line1Y to messageY from boardCenterY and the
     * font sizes.
     */
    private int line2Y;
    private int line3Y;
    private int bottomBarY;
    private int headerTextY;
    private int iconY;
    private int messageY;
    /**
     * Hit and draw rectangles of the left (0), centre (1) and right (2) soft buttons;
     * layoutButtons replaces the array.
     */
    private Rect[] buttonRects = new Rect[3];
    /**
     * Screen rectangle covered by boardImage; popups and end-of-level particles are centred on it.
     */
    private Rect centerRect;

    // ── Tile data arrays (indexed by tile ID) ─────────────────────────
    private byte[] tileLayers;
    /**
     * Grid columns in half-tile units: centerLayout places a tile at boardX + col * (half the tile
     * width), so neighbours on one layer sit two columns apart.
     */
    private byte[] tileCols;
    /**
     * Grid rows in half-tile units, in the same way as tileCols.
     */
    private byte[] tileRows;
    /**
     * Symbol of each tile; tileType maps it to a matching group, and -128 marks a slot not yet
     * dealt during resetLevel and shuffleTiles.
     */
    private byte[] tileTypes;
    /**
     * Stack of removed tile IDs in removal order: matchTiles pushes a pair at positions tilesLeft
     * and tilesLeft + 1, and undoMatch pops the two entries below tilesLeft.
     */
    private int[] matchedPairs;
    /**
     * 1 while the tile is on the board, -128 once it has been matched away.
     */
    private byte[] tileAlive;
    /**
     * Frame of the tile face: updateTileStates writes 1 (free) or 2 (shaded); -128 until states
     * are first computed.
     */
    private byte[] tileState;
    /**
     * Resting top-left x of each tile after centerLayout; the fly-in animation moves animX toward
     * it.
     */
    private int[] tileX;
    private int[] tileY;
    /**
     * 1 when the tile can be selected, -128 when it is blocked by both side neighbours, covered
     * from above, or locked by the tutorial.
     */
    private byte[] tileFree;
    /**
     * Current drawn position; the first paint pass draws a tile only when animX and animY equal
     * its resting position.
     */
    private int[] animX;
    private int[] animY;
    /**
     * Alive tile IDs packed into the first movingCount entries; the fly-in releases them in this
     * order.
     */
    private int[] movingTiles;
    /**
     * Tile IDs sorted back to front by buildDrawOrder; unused trailing slots hold -128.
     */
    private int[] drawOrder;
    /**
     * Up to two selected tile IDs, -128 for an empty slot; two filled slots with matching tiles
     * trigger matchTiles.
     */
    private int[] selectedTiles;
    /**
     * Matching group (tileType) of each selected tile, used to match groups 5 and 6, where any two
     * members pair.
     */
    private byte[] selectedTypes;
    /**
     * Pair shown blinking after the idle timeout; each slot is cleared when its tile is tapped.
     */
    private int[] hintTiles;

    /** Shift used for the fly-in step length. */
    private int tileScale;
    /** Current screen phase: 0 = gameplay, 1 = result stats. */
    private int phase;
    /**
     * Frames counted while not paused; drives the blink cycles (frameCounter % 20 < 10 gives 10
     * frames on, 10 off) and the marker animation every second frame.
     */
    private int frameCounter = 0;
    /** Countdown after the board is cleared, in milliseconds. */
    private int bonusTimer;
    /**
     * Frames since the fly-in began; every third one lets one more tile start moving.
     */
    private int animTick;
    /**
     * Milliseconds to wait before the next result-summary step; reset to 400 after each finished
     * row.
     */
    private int messageTimer;
    /**
     * Top-left board origin before recentring; centerLayout derives it from a nominal ten-tile
     * width and eight-tile height.
     */
    private int boardX;
    private int boardY;

    /**
     * 0, 1 and 2 are level sets with their own save slots (2 has no undo and no hints); 3 is the
     * tutorial.
     */
    private int gameMode;
    /**
     * Matches counted inside the current combo window; reaching 2 resets it and raises
     * comboMultiplier.
     */
    private int comboCount = 0;
    /**
     * Milliseconds since the last match in the combo; updateTimer ends the combo once it reaches
     * 4000.
     */
    private int comboTimer = 0;
    /**
     * Score factor for each match (100 * comboMultiplier points); drawn as "X<n>" in the header
     * when above 1.
     */
    private int comboMultiplier = 0;

    /**
     * Number of tiles on the board, and the length of every per-tile array.
     */
    private int tileCount;
    /**
     * Zero-based level index; the header shows levelNumber + 1.
     */
    private int levelNumber;
    /**
     * Highest layer that still holds an alive tile; handleTileTap starts its search there.
     */
    private int maxLayer;

    // ── Grid bounds ───────────────────────────────────────────────────
    private int diagStart;
    /**
     * Grid bounds found by computeBounds; buildDrawOrder walks diagonals from diagStart, the
     * smaller of minCol and minRow, to maxCol + maxRow.
     */
    private int minCol;
    private int maxCol;
    private int minRow;
    private int maxRow;
    /** Animation frame of the selection marker (0-3). */
    private int markerFrame;

    /**
     * Counts removed tiles rather than remaining ones: matchTiles adds 2 and undoMatch subtracts
     * 2, and the level is cleared when it equals tileCount; it is also the top of the matchedPairs
     * stack.
     */
    private int tilesLeft;
    /**
     * Wall-clock time of the last timer update; updateTimer adds now - lastTick to its timers, so
     * resetting it when a popup closes or tiles settle keeps that time out of the clock.
     */
    private long lastTick;
    /**
     * Idle milliseconds left before updateTimer searches for a hint pair; every tap and match sets
     * it back to 15000.
     */
    private int hintTimer;
    /**
     * Number of valid entries in movingTiles.
     */
    private int movingCount;
    /**
     * How many entries of movingTiles have been released to fly; the fly-in ends only once it
     * reaches movingCount and every tile has arrived.
     */
    private int animSteps;

    /** Incremented while saving or rebuilding the board. */
    private int busy = 0;
    /**
     * One sixth of the screen width; spawnParticles uses it as the random offset range on each
     * axis.
     */
    private int sparkSpread;
    /**
     * Undos taken this level; undoMatch refuses once it reaches undoLimit, and the summary deducts
     * 200 points per undo.
     */
    private int undosUsed = 0;
    /**
     * Computed by computeSizes as tileCount / 16 clamped to 3..9, plus 2 in mode 0 and 0 in mode
     * 2; for example 144 tiles give 9, or 11 in mode 0.
     */
    private int undoLimit = 0;
    /**
     * Milliseconds allowed: 3000 per tile, plus 6000 in mode 0 or 3000 in mode 1; 144 tiles in
     * mode 0 give 438000.
     */
    private int timeLimit = 0;
    /**
     * Milliseconds played, advanced by updateTimer from the wall clock.
     */
    private int elapsedTime = 0;

    // ── Star rating thresholds ────────────────────────────────────────
    private int bronzeTime = 0;
    /**
     * Rating thresholds in milliseconds: bronze is the whole timeLimit, silver two thirds and gold
     * one third; finishing within goldTime earns 3 stars.
     */
    private int silverTime = 0;
    private int goldTime = 0;
    /**
     * Stars for this run, set only when the summary reaches its time step.
     */
    private int starsEarned = 0;
    /** Best stars stored for this level. */
    private int bestBonus = 0;
    /**
     * Number of pairs removed; undo decrements it.
     */
    private int matchCount = 0;
    /**
     * Running score: matchTiles adds 100 * comboMultiplier, and undoMatch subtracts 200 with a
     * floor of 0.
     */
    private int totalPoints = 0;
    /**
     * Score of the finished level: totalPoints taken at the start of the summary, then reduced by
     * 200 per undo.
     */
    private int levelScore = 0;
    /**
     * Best score stored for this level, read by resetResultStats; it decides whether the new-best
     * line appears and whether a new score is written.
     */
    private int bestScore = 0;

    // ── Animated result counters ──────────────────────────────────────
    private int shownMatches = 0;
    /**
     * The shown counters climb toward the real values during the summary, and a tap jumps them to
     * the end.
     */
    private int shownUndos = 0;
    private int shownTime = 0;
    private int shownScore = 0;
    private int shownStars = 0;

    // ── State flags ───────────────────────────────────────────────────
    private boolean hasNoMoreMoves;
    /**
     * Set by checkDeadlock when no pair is left among the alive tiles, or always in mode 2; the
     * shuffle button is then not offered.
     */
    private boolean noMatchesLeft;
    /**
     * While true, paint draws the panel with its message; in the tutorial it also blocks nothing
     * by itself, since step logic decides input.
     */
    private boolean popupShown;
    /**
     * True while a combo window is open; updateTimer closes it after 4000 ms without a match.
     */
    private boolean comboActive;
    /**
     * True once a hint pair was found; it stops further hint searches until resetHints or the last
     * hint tile is tapped.
     */
    private boolean hintActive;
    /**
     * Guard set for the length of handleTileTap; pointerPressed ignores taps while it is set, and
     * summary counting also waits on it.
     */
    private boolean tapping;
    /**
     * Guard set for the length of matchTiles; tile taps and tutorial input are ignored while it is
     * set.
     */
    private boolean matchingPair;
    /** Set once the board has been cleared. */
    private boolean bonusActive;
    /**
     * Set by exitLevel and pause; update skips its per-frame work and taps are ignored until
     * resume clears it.
     */
    private boolean paused;
    /**
     * True during the fly-in; a tap on the board calls settleTiles to finish it at once.
     */
    private boolean animating;
    /**
     * True for the whole of show(), so taps arriving while resources load are ignored.
     */
    private boolean loading;
    /** Blocked tiles are drawn shaded. */
    private boolean hintsEnabled = true;
    /**
     * Right button pressed; update performs the exit once the pressed look has shown for
     * pendingTimer frames.
     */
    private boolean exitPending = false;
    /**
     * Final summary confirmed; update then writes the best results, unlocks the next level and
     * leaves once pendingTimer runs out.
     */
    private boolean resultPending = false;

    // ── Tile sprite metrics ───────────────────────────────────────────
    private int tileOffsetX = 0;
    /**
     * Adjustments chosen per tile sprite height by setTileMetrics: tileOffsetX trims each side of
     * the hit box, tileOffsetY and tileHeightAdj trim its height, and tileHeightAdj also lifts
     * each layer upward by that many pixels.
     */
    private int tileOffsetY = 0;
    private int tileHeightAdj = 0;

    // ── Tutorial text ─────────────────────────────────────────────────
    private Rect resultRect;
    /**
     * Static wrapped text built on smallFont for the tutorial messages, filled by updateHelpText
     * and centred in resultRect.
     */
    private static WrappedText resultText;

    // ── Tutorial state ────────────────────────────────────────────────
    private int bonusKind;
    /**
     * bonusKind is the tutorial lesson (0 to 4) and bonusStep the step inside it; advanceTutorial
     * moves both, and update, pointerPressed, paint and updateHelpText branch on the pair.
     */
    private int bonusStep;
    /**
     * Milliseconds before the current tutorial message advances by itself; most steps set it to
     * 12000.
     */
    private int bonusRemaining;
    /**
     * Frames to wait after a scripted tutorial match before advancing; matchTiles and the undo
     * demonstration set it to 8.
     */
    private int pauseTicks = 0;
    /** Step of the result summary (0-8). */
    private int resultPhase = 0;
    /**
     * Milliseconds until the next star is revealed in the summary, restarted at 500 for each star.
     */
    private int animMs = 0;

    // ── Result stat labels ────────────────────────────────────────────
    private String matchesLabel;
    /**
     * Labels of the summary rows, read from the text table in show().
     */
    private String undosLabel;
    private String timeLabel;
    private String levelLabel;
    private String scoreLabel;
    private String bestLabel;
    /**
     * Set when the summary reaches its new-best step; paint then draws bestLabel instead of the
     * stored best score.
     */
    private boolean showBest = false;
    /**
     * Set when starsEarned beats the stored best stars, which sends the summary through the star
     * animation step.
     */
    private boolean bestBeaten = false;
    /**
     * True while the current summary row is still counting up; a tap completes the row at once.
     */
    private boolean countingUp;

    /**
     * Pressed look of each soft button, set by setHighlighted and cleared by clearHighlights when
     * pendingTimer expires.
     */
    private boolean[] buttonPressed = new boolean[3];

    // ── Header and popup layout ───────────────────────────────────────
    private int topBarBaseY;
    /**
     * Current y of the header; it starts at topBarBaseY (minus the bar height, just above the
     * screen) and update slides it to 0.
     */
    private int topBarY;
    /**
     * Vertical centre of the space between the header and the button row, computed in show().
     */
    private int iconBaseY;
    /**
     * Centre line used for boardImage, the popups and the summary rows; show() sets it equal to
     * iconBaseY.
     */
    private int boardCenterY;
    /**
     * Popup width: boardImage width minus 100/380 of it, and on screens below 320x480 minus a
     * further quarter of that cut; a 380-pixel panel gives 280, or 255 on a small screen.
     */
    private int popupW;
    /**
     * Popup height, cut the same way as popupW without the small-screen reduction.
     */
    private int popupH;

    // ── Time progress bar ─────────────────────────────────────────────
    private int barOffsetX = 0;
    /**
     * Time-bar geometry computed in computeSizes as fixed fractions of the bar sprite size; the
     * fill rectangle sits inside the three-segment frame and shrinks from the right as time
     * passes.
     */
    private int barStepY = 0;
    private int barWidth = 0;
    private int barHeight = 0;
    private int barX = 0;
    private int barY = 0;
    private int fillInsetX = 0;
    private int fillInsetRight = 0;
    private int fillOffsetY = 0;
    private int fillWidth = 0;
    private int fillHeight = 0;
    private int fillLeft = 0;
    private int fillTop = 0;
    private int fillRight = 0;
    /**
     * Milliseconds of play per pixel of the fill, timeLimit / fillWidth; 438000 ms over a
     * 200-pixel fill gives 2190.
     */
    private int fillUnit = 0;

    // ── Match highlight and floating score texts ──────────────────────
    private int highlightTimer = 0;
    /**
     * The two tiles just matched; paint draws them as plain frame 1 faces while highlightTimer
     * counts down from 5.
     */
    private int[] highlightTiles = new int[2];
    /**
     * Ten slots of rising score texts; a slot is in use while its timer is above 0.
     */
    private int[] floatTimers = new int[10];
    private int[] floatValues = new int[10];
    private int[] floatX = new int[10];
    private int[] floatY = new int[10];
    /** Tiles fly in when the board is shown. */
    private boolean newGame = true;
    /** Frames until the pressed button is released. */
    private int pendingTimer = 0;
    /**
     * Frames of the undo-button blink in tutorial lesson 3 before the demonstration undo runs; set
     * to 6.
     */
    private int bonusDelay = 0;
    /**
     * True while advanceTutorial runs, so a tap arriving during a step change is ignored.
     */
    private boolean stepping = false;
    /**
     * Set after the end-of-level save; the next frame after that lays out and shows the summary,
     * so saving and switching happen on separate frames.
     */
    private boolean endPending = false;

    /**
     * Stores the arguments only; resources, the board and any saved session are loaded later in
     * show(), and a saved session may replace levelNumber.
     */
    public GameScreen(MainCanvas midlet, int gameMode, int levelNumber, boolean newGame) {
        System.out.println("\n \nSCREEN GAME");
        this.midlet = midlet;
        this.gameMode = gameMode;
        this.levelNumber = levelNumber;
        this.newGame = newGame;
        System.out.println("gameMode: " + gameMode + ", level: " + levelNumber);
    }

    /**
     * Per-frame driver: slides the header, runs delayed button actions, keeps the time bar in
     * step, then advances the fly-in, tutorial steps, play timers and celebration (phase 0) or the
     * result counters (phase 1), requesting a repaint while not paused.
     */
    public final void update(long et) {
        if (midlet.isPaused()) {
            return;
        }
        // A quarter of the header height per frame, at least 1 pixel, so the bar slides in over
        // about four frames.
        int speed = topBar.getHeight() >> 2;
        if (speed < 1) {
            speed = 1;
        }
        // ── Slide the top bar in ──
        if (phase == 0 || phase == 1) {
            // In phases 0 and 1 the header moves down toward 0 and stops there; in any other phase
            // it moves back up to topBarBaseY.
            if (topBarY != 0) {
                topBarY += speed;
                if (topBarY > 0) {
                    topBarY = 0;
                }
            }
        } else {
            if (topBarY != topBarBaseY) {
                topBarY -= speed;
                if (topBarY < topBarBaseY) {
                    topBarY = topBarBaseY;
                }
            }
        }
        // ── Button press delay, then run the pending action ──
        if (pendingTimer > 0) {
            // setHighlighted sets 3, so a pressed button keeps its pressed look for three updates
            // before its action runs here.
            pendingTimer--;
            if (pendingTimer <= 0) {
                pendingTimer = 0;
                clearHighlights();
                // Exit when stuck outside the tutorial goes straight to MenuScreen with argument 6
                // and nothing is saved; any other exit goes through exitLevel, which saves the
                // session first.
                if (exitPending) {
                    exitPending = false;
                    if (gameMode != 3 && (hasNoMoreMoves || noMatchesLeft)) {
                        midlet.switchScene(new MenuScreen(midlet, 6, gameMode, levelNumber));
                        ((Canvas) midlet).repaint();
                    } else {
                        exitLevel();
                    }
                } else if (resultPending) {
                    // Confirmed summary: write a better score and better stars to the mode's
                    // progress store (5, 6 or 7), unlock the next level, drop the in-progress save
                    // and open MenuScreen for levelNumber + 1.
                    resultPending = false;
                    // Only a strictly higher score is written, so equalling the stored best leaves
                    // the store untouched.
                    if (levelScore > bestScore) {
                        switch (gameMode) {
                            case 0:
                                // Each write selects the store, creates it if it does not exist,
                                // updates the record, saves and releases it, in that order.
                                SaveManager.select(5);
                                if (!SaveManager.stores[5].exists()) {
                                    SaveManager.stores[5].create();
                                }
                                SaveManager.progress0.setScore(levelNumber, levelScore);
                                SaveManager.stores[5].save();
                                SaveManager.release(5);
                                break;
                            case 1:
                                SaveManager.select(6);
                                if (!SaveManager.stores[6].exists()) {
                                    SaveManager.stores[6].create();
                                }
                                SaveManager.progress1.setScore(levelNumber, levelScore);
                                SaveManager.stores[6].save();
                                SaveManager.release(6);
                                break;
                            case 2:
                                SaveManager.select(7);
                                if (!SaveManager.stores[7].exists()) {
                                    SaveManager.stores[7].create();
                                }
                                SaveManager.progress2.setScore(levelNumber, levelScore);
                                SaveManager.stores[7].save();
                                SaveManager.release(7);
                                break;
                            default:
                                break;
                        }
                        System.out.println("SAVED NEW BEST SCORE");
                    }
                    // Stars are compared with the stored best stars on their own, so a run can
                    // improve stars without improving score and the reverse.
                    if (starsEarned > bestBonus) {
                        switch (gameMode) {
                            case 0:
                                SaveManager.select(5);
                                if (!SaveManager.stores[5].exists()) {
                                    SaveManager.stores[5].create();
                                }
                                SaveManager.progress0.setBonus(levelNumber, starsEarned);
                                SaveManager.stores[5].save();
                                SaveManager.release(5);
                                break;
                            case 1:
                                SaveManager.select(6);
                                if (!SaveManager.stores[6].exists()) {
                                    SaveManager.stores[6].create();
                                }
                                SaveManager.progress1.setBonus(levelNumber, starsEarned);
                                SaveManager.stores[6].save();
                                SaveManager.release(6);
                                break;
                            case 2:
                                SaveManager.select(7);
                                if (!SaveManager.stores[7].exists()) {
                                    SaveManager.stores[7].create();
                                }
                                SaveManager.progress2.setBonus(levelNumber, starsEarned);
                                SaveManager.stores[7].save();
                                SaveManager.release(7);
                                break;
                            default:
                                break;
                        }
                        System.out.println("SAVED NEW BEST SCORE");
                    }
                    // busy brackets the unlock write like every other store access.
                    busy++;
                    switch (gameMode) {
                        case 0:
                            SaveManager.select(5);
                            if (!SaveManager.stores[5].exists()) {
                                SaveManager.stores[5].create();
                            }
                            // The next index is unlocked only when it is at most 47 and still
                            // locked; for level 46 it unlocks 47, and for level 47 nothing is
                            // unlocked.
                            if (levelNumber < 47 && SaveManager.progress0.isLocked(levelNumber + 1)) {
                                SaveManager.progress0.unlock(levelNumber + 1);
                                System.out.println("UNLOCKED NEW LEVEL");
                            }
                            SaveManager.stores[5].save();
                            SaveManager.release(5);
                            break;
                        case 1:
                            SaveManager.select(6);
                            if (!SaveManager.stores[6].exists()) {
                                SaveManager.stores[6].create();
                            }
                            if (levelNumber < 47 && SaveManager.progress1.isLocked(levelNumber + 1)) {
                                SaveManager.progress1.unlock(levelNumber + 1);
                                System.out.println("UNLOCKED NEW LEVEL");
                            }
                            SaveManager.stores[6].save();
                            SaveManager.release(6);
                            break;
                        case 2:
                            SaveManager.select(7);
                            if (!SaveManager.stores[7].exists()) {
                                SaveManager.stores[7].create();
                            }
                            if (levelNumber < 47 && SaveManager.progress2.isLocked(levelNumber + 1)) {
                                SaveManager.progress2.unlock(levelNumber + 1);
                                System.out.println("UNLOCKED NEW LEVEL");
                            }
                            SaveManager.stores[7].save();
                            SaveManager.release(7);
                            break;
                        default:
                            break;
                    }
                    busy--;
                    // The finished level must not be resumed, so its in-progress save is removed
                    // before leaving.
                    deleteSavedGame();
                    midlet.switchScene(new MenuScreen(midlet, 6, gameMode, levelNumber + 1));
                    ((Canvas) midlet).repaint();
                }
            }
        }
        if (phase == 0) {
            // Recomputed every frame because topBarY slides; the bar sits a quarter of the header
            // height down, centred on that line and nudged by half of barStepY.
            barY = topBarY + (topBar.getHeight() >> 2) - (barHeight >> 1) + (barStepY >> 1);
            // Screens below 320x480 raise the bar by a further quarter of barStepY, matching
            // computeSizes.
            if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
                barY -= barStepY >> 2;
            }
            fillTop = barY + (barHeight >> 1) - (fillHeight >> 1) - fillOffsetY;
            // The fill loses one pixel per fillUnit milliseconds; with fillUnit 2190 and 219000 ms
            // played, 100 pixels are gone. It never shrinks past fillLeft.
            fillRight = fillLeft + fillWidth - elapsedTime / fillUnit;
            if (fillRight < fillLeft) {
                fillRight = fillLeft;
            }
        }
        switch (phase) {
            case 0:
                // While paused, the gameplay phase does nothing at all, including timers,
                // particles and repaint.
                if (!paused) {
                    frameCounter++;
                    // During the fly-in, released tiles step toward their places; the normal play
                    // logic is skipped until settleTiles runs.
                    if (animating) {
                        // Tiles fly from the bottom of the screen to their places
                        if (movingCount > 0) {
                            // Only the first animSteps tiles of movingTiles move, which staggers
                            // the fly-in; each moves about 2^tileScale pixels per frame toward its
                            // place.
                            for (int i = 0; i < animSteps; i++) {
                                if (animX[movingTiles[i]] != tileX[movingTiles[i]] || animY[movingTiles[i]] != tileY[movingTiles[i]]) {
                                    int t = movingTiles[i];
                                    int shift = tileScale;
                                    int deltaX = tileX[t] - animX[t];
                                    int deltaY = tileY[t] - animY[t];
                                    int sx = 0;
                                    int sy = 0;
                                    int startX = animX[t];
                                    int startY = animY[t];
                                    int endX = tileX[t];
                                    int endY = tileY[t];
                                    // The octagonal estimate below, total = larger distance + half
                                    // the smaller one, stays within a few percent of the true
                                    // distance without a square root; dx 30 and dy 40 give 55
                                    // against a true 50.
                                    int distX = endX - startX;
                                    if (distX < 0) {
                                        distX = -distX;
                                    }
                                    int distY = endY - startY;
                                    if (distY < 0) {
                                        distY = -distY;
                                    }
                                    // Approximate distance
                                    int total = distX + distY - ((distX > distY ? distY : distX) >> 1);
                                    // Dividing the shifted delta by the distance gives a step
                                    // vector of length about 2^tileScale; with tileScale 5 and a
                                    // target 200 pixels straight up, sy = (-200 << 5) / 200 = -32.
                                    // total is nonzero here because the positions differ.
                                    if (animX[t] != tileX[t] || animY[t] != tileY[t]) {
                                        sx = (deltaX << shift) / total;
                                        sy = (deltaY << shift) / total;
                                    }
                                    animX[t] += sx;
                                    animY[t] += sy;
                                    // When the remaining distance on both axes is no larger than
                                    // one step, the tile snaps onto its target instead of
                                    // overshooting.
                                    if (Math.abs(deltaX) <= Math.abs(sx) && Math.abs(deltaY) <= Math.abs(sy)) {
                                        animX[t] = tileX[t];
                                        animY[t] = tileY[t];
                                    }
                                }
                            }
                        }
                        // Once every tile has been released, the fly-in ends only when all of them
                        // sit exactly on their targets.
                        if (animSteps >= movingCount) {
                            boolean allReached = true;
                            for (int i = 0; i < movingCount; i++) {
                                if (animX[movingTiles[i]] != tileX[movingTiles[i]] || animY[movingTiles[i]] != tileY[movingTiles[i]]) {
                                    allReached = false;
                                    break;
                                }
                            }
                            if (allReached) {
                                settleTiles();
                            }
                        } else {
                            // Releases one more tile every third frame, so 144 tiles take 432
                            // frames before the last starts moving.
                            animTick++;
                            if (animTick % 3 == 0) {
                                animSteps++;
                            }
                        }
                    } else {
                        // The tutorial replaces the normal timer and end-of-level logic with its
                        // own step script.
                        if (gameMode == 3) {
                            // After a scripted match the screen waits pauseTicks frames, then
                            // moves on to the next step.
                            if (pauseTicks > 0) {
                                pauseTicks--;
                                if (pauseTicks <= 0) {
                                    advanceTutorial();
                                }
                            } else {
                                // Message steps count down bonusRemaining through tickTimer and
                                // advance when it runs out; lesson 1 step 3 instead runs the real
                                // clock so the time bar and combo can be shown.
                                switch (bonusKind) {
                                    case 0:
                                        switch (bonusStep) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 5:
                                                tickTimer(et);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (bonusStep) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 4:
                                                tickTimer(et);
                                                break;
                                            case 3:
                                                // Here elapsed time, the combo window and the bar
                                                // move exactly as in normal play.
                                                updateTimer();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (bonusStep) {
                                            case 0:
                                                tickTimer(et);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (bonusStep) {
                                            case 0:
                                            case 4:
                                                tickTimer(et);
                                                break;
                                            case 3:
                                                // Blink the undo button, then undo the last match
                                                if (bonusDelay > 0) {
                                                    // The undo button keeps blinking for bonusDelay
                                                    // frames before the scripted undo runs.
                                                    bonusDelay--;
                                                    if (bonusDelay <= 0) {
                                                        // The undo runs once the delay ends, then the step
                                                        // advances after 8 more frames.
                                                        undoMatch();
                                                        pauseTicks = 8;
                                                    } else {
                                                        // Re-arming the pressed look each frame keeps
                                                        // pendingTimer at 3, so clearHighlights does not run
                                                        // until the undo has fired.
                                                        setHighlighted(1);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        switch (bonusStep) {
                                            case 0:
                                                tickTimer(et);
                                                break;
                                            case 2:
                                                // Final tutorial celebration: once bonusTimer runs
                                                // out, the tutorial save is deleted and MenuScreen
                                                // opens with arguments 1, 0, 0.
                                                if (bonusActive) {
                                                    if (bonusTimer > 0) {
                                                        bonusTimer = (int) (bonusTimer - et);
                                                    } else {
                                                        // The tutorial is finished, so it must start over
                                                        // next time rather than resume.
                                                        deleteSavedGame();
                                                        midlet.switchScene(new MenuScreen(midlet, 1, 0, 0));
                                                        ((Canvas) midlet).repaint();
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (!bonusActive) {
                            // The clock runs only during real play: not paused, not stuck, no
                            // popup open and at least one pair still on the board.
                            if (!paused && !hasNoMoreMoves && !popupShown && tilesLeft < tileCount) {
                                updateTimer();
                            }
                            // Every tile removed: start the 9600 ms celebration with its popup
                            // message and particles; bonusActive then routes later frames to the
                            // branch below.
                            if (tilesLeft == tileCount) {
                                startBonus();
                                Particles.clear();
                                updatePopupText();
                                popupShown = true;
                                showEndEffect();
                            }
                        } else {
                            // Counts the celebration down with the frame time; a tap cuts it to
                            // 100 ms.
                            if (bonusTimer > 0) {
                                bonusTimer = (int) (bonusTimer - et);
                            } else if (!endPending) {
                                // Celebration over: reset the shown counters, seed shownStars with
                                // the stored best so stars count up from there, and save the
                                // session so a resume lands at the summary; the switch itself
                                // waits one frame through endPending.
                                hidePopup();
                                Particles.clear();
                                shownMatches = 0;
                                shownUndos = 0;
                                shownTime = 0;
                                shownScore = 0;
                                // shownStars starts at the stored best, so the star step reveals
                                // only the stars beyond it.
                                shownStars = bestBonus > 0 ? bestBonus : 0;
                                saveGame();
                                endPending = true;
                            } else {
                                // Second frame after the celebration: lay out the summary rows and
                                // enter phase 1 with its sound.
                                layoutHud();
                                phase = 1;
                                if (!midlet.isPaused()) {
                                    MainCanvas.sound.stopAll();
                                    MainCanvas.sound.play(Sfx.SFX_BONUS, 1);
                                }
                            }
                        }
                        // The selection marker advances one of its four frames every second frame.
                        if (frameCounter % 2 == 0) {
                            markerFrame = (markerFrame + 1) % 4;
                        }
                    }
                    // Particles, the match highlight and floating texts keep running during the
                    // fly-in and the tutorial as well.
                    Particles.update();
                    if (highlightTimer > 0) {
                        highlightTimer--;
                    }
                    // Floating texts rise half a line per frame; once fully above the top edge
                    // their slot is cleared for reuse.
                    for (int i = 0; i < floatTimers.length; i++) {
                        if (floatTimers[i] > 0) {
                            floatY[i] -= font.getLineHeight() >> 1;
                            if (floatY[i] <= -font.getLineHeight()) {
                                floatTimers[i] = 0;
                                floatValues[i] = 0;
                                floatX[i] = 0;
                                floatY[i] = 0;
                            }
                        }
                    }
                    ((Canvas) midlet).repaint();
                    return;
                }
                break;
            case 1:
                if (!paused) {
                    frameCounter++;
                    // Rows count up only while not inside a tap, and each finished row arms
                    // messageTimer for the pause before the next step.
                    if (countingUp && !tapping) {
                        switch (resultPhase) {
                            case 1:
                                if (shownMatches < matchCount) {
                                    // Steps of a tenth of the total, at least 1, so a row takes
                                    // about ten frames; 72 matches count 7, 14, ... 70, then clamp
                                    // to 72.
                                    int matchStep = matchCount / 10;
                                    if (matchStep < 1) {
                                        matchStep = 1;
                                    }
                                    shownMatches += matchStep;
                                }
                                if (shownMatches >= matchCount) {
                                    shownMatches = matchCount;
                                    messageTimer = 400;
                                    countingUp = false;
                                }
                                break;
                            case 3:
                                if (shownUndos < undosUsed) {
                                    int undoStep = undosUsed / 10;
                                    if (undoStep < 1) {
                                        undoStep = 1;
                                    }
                                    shownUndos += undoStep;
                                }
                                if (shownUndos >= undosUsed) {
                                    shownUndos = undosUsed;
                                    messageTimer = 400;
                                    countingUp = false;
                                }
                                break;
                            case 5:
                                if (shownTime < elapsedTime) {
                                    // Time counts in steps of a tenth, at least 1000 ms; 95000 ms
                                    // counts in 9500 ms steps.
                                    int timeStep = elapsedTime / 10;
                                    if (timeStep < 1000) {
                                        timeStep = 1000;
                                    }
                                    shownTime += timeStep;
                                }
                                if (shownTime >= elapsedTime) {
                                    shownTime = elapsedTime;
                                    messageTimer = 400;
                                    countingUp = false;
                                }
                                break;
                            case 6:
                                // Stars are revealed one at a time every 500 ms with a particle
                                // burst each; if there is nothing to reveal the row finishes at
                                // once.
                                if (shownStars < starsEarned) {
                                    if (animMs > 0) {
                                        animMs = (int) (animMs - et);
                                        if (animMs <= 0) {
                                            shownStars++;
                                            showStarsEffect();
                                            if (shownStars < starsEarned) {
                                                animMs = 500;
                                            } else {
                                                shownStars = starsEarned;
                                                messageTimer = 400;
                                                countingUp = false;
                                            }
                                        }
                                    }
                                } else {
                                    shownStars = starsEarned;
                                    messageTimer = 400;
                                    countingUp = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (resultPhase != 8) {
                        // Between rows, and in steps that do not count, the summary waits
                        // messageTimer milliseconds and then moves on; step 8 stays until a tap.
                        if (messageTimer > 0) {
                            messageTimer = (int) (messageTimer - et);
                        } else {
                            messageTimer = 400;
                            advanceBonusPhase();
                        }
                    }
                    Particles.update();
                    ((Canvas) midlet).repaint();
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        // Phase 0 draws the board, HUD and popups; phase 1 draws the result summary over the
        // background and panel.
        switch (phase) {
            case 0:
                drawBackground(g);
                drawSoftButtons(g);
                // drawOrder runs back to front, so higher layers and later diagonals cover the
                // tiles drawn before them.
                for (int i = 0; i < tileCount; i++) {
                    if (drawOrder[i] == -128) {
                        continue;
                    }
                    int x = animX[drawOrder[i]];
                    int y = animY[drawOrder[i]];
                    // Tile faces are drawn tileOffsetX to the left of the stored position,
                    // matching the narrower hit box used for taps.
                    int dx = x - tileOffsetX;
                    boolean tappedTile = false;
                    // The two tiles just matched are already removed, but are drawn as a plain
                    // frame 1 face for the 5 frames of highlightTimer.
                    if (highlightTimer > 0) {
                        for (int k = 0; k < 2; k++) {
                            if (highlightTiles[k] == drawOrder[i]) {
                                tappedTile = true;
                            }
                        }
                    }
                    if (tappedTile) {
                        tileSprite.setFrame(1);
                        tileSprite.setPosition(dx, y);
                        tileSprite.paint(g);
                    } else if (tileAlive[drawOrder[i]] != -128
                            && (animating || drawOrder[i] != hintTiles[0] && drawOrder[i] != hintTiles[1]
                            || (drawOrder[i] == hintTiles[0] || drawOrder[i] == hintTiles[1]) && frameCounter % 20 < 10)
                            && x == tileX[drawOrder[i]] && y == tileY[drawOrder[i]]) {
                        // Reached only for alive tiles at rest; hint tiles are left out on 10 of
                        // every 20 frames so they blink, but never while the fly-in runs.
                        tileSprite.setFrame(tileState[drawOrder[i]]);
                        tileSprite.setPosition(dx, y);
                        tileSprite.paint(g);
                        // The symbol is drawn on top unless the face frame is 0 or no type has
                        // been dealt.
                        if (tileState[drawOrder[i]] != 0 && tileTypes[drawOrder[i]] != -128) {
                            overlaySprite.setFrame(tileTypes[drawOrder[i]]);
                            overlaySprite.setPosition(dx, y);
                            overlaySprite.paint(g);
                        }
                        // Selection markers appear only after the fly-in and are centred
                        // horizontally on the tile face.
                        if (!animating && (selectedTiles[0] != -128 && drawOrder[i] == selectedTiles[0]
                                || selectedTiles[1] != -128 && drawOrder[i] == selectedTiles[1])) {
                            markerSprite.setFrame(markerFrame);
                            markerSprite.setPosition(dx + (tileSprite.getWidth() >> 1) - (markerSprite.getWidth() >> 1), y);
                            markerSprite.paint(g);
                        }
                    }
                }
                // Tiles still flying are drawn on top
                if (animating) {
                    // Second pass for tiles still flying, so they are drawn over all resting tiles
                    // regardless of layer.
                    for (int i = 0; i < tileCount; i++) {
                        if (drawOrder[i] == -128 || tileAlive[drawOrder[i]] == -128) {
                            continue;
                        }
                        int x = animX[drawOrder[i]];
                        int y = animY[drawOrder[i]];
                        int dx = x - tileOffsetX;
                        if (x != tileX[drawOrder[i]] || y != tileY[drawOrder[i]]) {
                            tileSprite.setFrame(tileState[drawOrder[i]]);
                            tileSprite.setPosition(dx, y);
                            tileSprite.paint(g);
                            if (tileState[drawOrder[i]] != 0 && tileTypes[drawOrder[i]] != -128) {
                                overlaySprite.setFrame(tileTypes[drawOrder[i]]);
                                overlaySprite.setPosition(dx, y);
                                overlaySprite.paint(g);
                            }
                        }
                    }
                }
                for (int i = 0; i < floatTimers.length; i++) {
                    if (floatTimers[i] > 0) {
                        font.drawText(g, (floatValues[i] + "").toCharArray(), floatX[i], floatY[i], Graphics.TOP | Graphics.HCENTER);
                    }
                }
                drawHud(g);
                // Particles are normally drawn under the popup; during the end celebration they
                // are drawn after the popup instead, at the end of this case.
                if ((gameMode != 3 || bonusKind != 4 || bonusStep != 2) && (gameMode == 3 || !bonusActive)) {
                    Particles.paint(g);
                }
                if (popupShown) {
                    if (gameMode == 3) {
                        // The tutorial popup stays hidden while tiles are flying in.
                        if (!animating) {
                            drawBoardImage(g);
                            if (resultText != null) {
                                // A negative scroll offset of half the spare height centres the
                                // text vertically; a 200-pixel rect with 80 pixels of text gets
                                // -60.
                                resultText.setScrollOffset(-(resultRect.height - resultText.getHeight() >> 1));
                                resultText.paint(g, resultRect, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } else {
                        drawBoardImage(g);
                        if (popupFont != null) {
                            popupFont.setScrollOffset(-(popupRect.height - popupFont.getHeight() >> 1));
                            popupFont.paint(g, popupRect, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                // Celebration particles go over the popup and end the frame, since nothing else is
                // drawn above them.
                if (gameMode == 3 && bonusKind == 4 && bonusStep == 2 || gameMode != 3 && bonusActive) {
                    Particles.paint(g);
                    return;
                }
                break;
            case 1:
                drawBackground(g);
                drawSoftButtons(g);
                drawHud(g);
                drawBoardImage(g);
                int cx = MainCanvas.screenWidth >> 1;
                // Header row of the summary with the score as it counts up.
                font.drawText(g, (levelLabel + " " + shownScore).toCharArray(), cx, headerTextY, Graphics.TOP | Graphics.HCENTER);
                // shownStars (0 to 3) picks the star frame through FrameTable.frames.
                starSprite.setFrame(FrameTable.frames[shownStars]);
                starSprite.setPosition(cx - (starSprite.getWidth() >> 1), iconY);
                starSprite.paint(g);
                // Before the new-best step this line shows the stored best score in the small
                // font, centred on the main font's line.
                if (showBest) {
                    font.drawText(g, bestLabel.toCharArray(), cx, messageY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    smallFont.drawText(g, (scoreLabel + " " + bestScore).toCharArray(), cx,
                            messageY + (font.getLineHeight() >> 1) - (smallFont.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
                // Each row appears once resultPhase reaches its counting step; the undo row is
                // never shown in mode 2, which has no undo.
                if (resultPhase >= 1) {
                    smallFont.drawText(g, (matchesLabel + " " + shownMatches).toCharArray(), cx, line1Y, Graphics.TOP | Graphics.HCENTER);
                }
                if (gameMode != 2 && resultPhase >= 3) {
                    smallFont.drawText(g, (undosLabel + " " + shownUndos).toCharArray(), cx, line2Y, Graphics.TOP | Graphics.HCENTER);
                }
                if (resultPhase >= 5) {
                    // Formats milliseconds as H:MM:SS, or MM:SS under an hour; 3725000 ms gives
                    // 3725 s, that is 1 h and 125 s, so "1:02:05".
                    int totalSecs = shownTime / 1000;
                    int hrs = totalSecs / 3600;
                    int rest = totalSecs - hrs * 3600;
                    int mins = rest / 60;
                    int secs = rest - mins * 60;
                    String hrStr = hrs + "";
                    String minStr = (mins < 10 ? "0" : "") + mins;
                    String secStr = (secs < 10 ? "0" : "") + secs;
                    String timeStr = (hrs > 0 ? hrStr + ":" : "") + minStr + ":" + secStr;
                    smallFont.drawText(g, (timeLabel + " " + timeStr).toCharArray(), cx, line3Y, Graphics.TOP | Graphics.HCENTER);
                }
                g.drawImage(bottomBar, MainCanvas.screenWidth >> 1, bottomBarY, Graphics.TOP | Graphics.HCENTER);
                Particles.paint(g);
                break;
            default:
                break;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Drawing helpers
    // ═══════════════════════════════════════════════════════════════════

    private void drawBackground(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHud(Graphics g) {
        // The header is drawn at its sliding position; in phase 0 the time bar and combo go on it,
        // otherwise the level label.
        g.drawImage(topBar, MainCanvas.screenWidth >> 1, topBarY, Graphics.TOP | Graphics.HCENTER);
        if (phase == 0) {
            boolean showBar = true;
            // The bar blinks during the tutorial step that explains it
            if (gameMode == 3 && bonusKind == 1 && bonusStep >= 0 && bonusStep <= 2 && !animating && frameCounter % 20 < 10) {
                showBar = false;
            }
            if (showBar) {
                // The fill colour follows the rating tier of the elapsed time; past bronzeTime no
                // fill is drawn.
                if (elapsedTime <= goldTime) {
                    g.setColor(16773120);
                } else if (elapsedTime <= silverTime) {
                    g.setColor(14474460);
                } else if (elapsedTime <= bronzeTime) {
                    g.setColor(15056262);
                }
                if (elapsedTime <= bronzeTime) {
                    g.fillRect(fillLeft, fillTop, fillRight - fillLeft, fillHeight);
                }
                // Draws the three bar segments left to right from barX, each one sprite width
                // apart.
                int cellX = barX;
                int cellY = barY;
                for (int i = 0; i < 3; i++) {
                    barSprite.setFrame(i);
                    barSprite.setPosition(cellX, cellY);
                    barSprite.paint(g);
                    cellX += barSprite.getWidth();
                }
                // The marker frame, taken through FrameTable.frames[3], [2] or [1], shows the tier
                // still reachable; past bronzeTime no marker is drawn.
                int mkrX = barX;
                if (elapsedTime <= goldTime) {
                    progressMarker.setFrame(FrameTable.frames[3]);
                    progressMarker.setPosition(mkrX, cellY);
                    progressMarker.paint(g);
                } else if (elapsedTime <= silverTime) {
                    progressMarker.setFrame(FrameTable.frames[2]);
                    progressMarker.setPosition(mkrX, cellY);
                    progressMarker.paint(g);
                } else if (elapsedTime <= bronzeTime) {
                    progressMarker.setFrame(FrameTable.frames[1]);
                    progressMarker.setPosition(mkrX, cellY);
                    progressMarker.paint(g);
                }
            }
            // The multiplier shows only above 1, right-aligned near the right end of the bar and
            // vertically centred on the bar line.
            if (comboMultiplier > 1) {
                int extraX = 0;
                // Screens narrower than 220 pixels move the text one character width further
                // right.
                if (MainCanvas.screenWidth < 176 || MainCanvas.screenWidth < 220) {
                    extraX = font.getCharWidth();
                }
                int textY = topBarY + (topBar.getHeight() >> 2);
                int textX = (MainCanvas.screenWidth >> 1) + (barWidth >> 1) - (font.getCharWidth() >> 1) + extraX;
                String mult = "X" + comboMultiplier;
                font.drawText(g, mult.toCharArray(), textX, textY - (font.getLineHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            }
            return;
        }
        // Outside phase 0 the header shows the level label followed by the one-based level number.
        int sy = topBarY + (topBar.getHeight() >> 2);
        int sx = MainCanvas.screenWidth >> 1;
        String label = ResourceLoader.texts[0].get(17) + " " + (levelNumber + 1);
        font.drawText(g, label.toCharArray(), sx, sy - (font.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    private void drawSoftButtons(Graphics g) {
        // Picks the buttons and icon frames for the current state; nothing is drawn before
        // buttonSprite is loaded.
        if (buttonSprite != null) {
            switch (phase) {
                case 0:
                    // During play, the centre button is undo, or shuffle when stuck, and the right
                    // button changes icon when stuck; during the celebration only the left button
                    // is drawn.
                    if (!bonusActive) {
                        if (gameMode == 3) {
                            drawSoftButton(g, 1, 2);
                        } else if (!hasNoMoreMoves) {
                            // Undo, with "X" and the number of undos left drawn to the right of
                            // the button; mode 2 has no undo button at all.
                            if (gameMode != 2) {
                                drawSoftButton(g, 1, 2);
                                // Half a character width of gap, at least 2 pixels, between the
                                // button, the "X" and the count.
                                int gap = font.getCharWidth() >> 1;
                                if (gap < 2) {
                                    gap = 2;
                                }
                                font.drawText(g, "X".toCharArray(), buttonRects[1].getRight() + gap,
                                        buttonRects[1].getCenterY() - (font.getLineHeight() >> 1) - (font.getLineHeight() >> 3), Graphics.TOP | Graphics.LEFT);
                                // The count starts after gap + the width of "X" + gap, measured
                                // from the button's right edge.
                                int skip = gap + (font.measureText("X".toCharArray()) + gap);
                                font.drawText(g, ((undoLimit - undosUsed) + "").toCharArray(), buttonRects[1].getRight() + skip,
                                        buttonRects[1].getCenterY() - (font.getLineHeight() >> 1) - (font.getLineHeight() >> 3), Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            // Stuck: the left button restarts the level, and the centre one
                            // shuffles only while a pair still exists and the mode allows it.
                            drawSoftButton(g, 0, 8);
                            if (gameMode != 2 && !noMatchesLeft) {
                                drawSoftButton(g, 1, 10);
                            }
                        }
                        // Outside the tutorial, a stuck board gets a different right-button icon
                        // than normal play.
                        if (gameMode != 3 && (hasNoMoreMoves || noMatchesLeft)) {
                            drawSoftButton(g, 2, 4);
                            return;
                        }
                        drawSoftButton(g, 2, 9);
                        return;
                    }
                    drawSoftButton(g, 0, 6);
                    return;
                case 1:
                    // In the summary, the left button appears only at the final step, where it
                    // confirms the result.
                    if (resultPhase == 8) {
                        drawSoftButton(g, 0, 6);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void drawSoftButton(Graphics g, int index, int frameIndex) {
        // Decides whether the button is active or blinking from the tutorial step or game state,
        // then draws the background layers and the icon.
        boolean blinking = false;
        boolean active = true;
        // The left button is inactive in tutorial lesson 3 steps 2 and 3, matching the tap
        // handling there, where only the centre button responds.
        if (index == 0) {
            active = true;
            if (gameMode == 3 && bonusKind == 3 && (bonusStep == 2 || bonusStep == 3)) {
                active = false;
            }
        } else if (index == 1) {
            blinking = false;
            active = false;
            // The centre button is active in the tutorial only for lesson 3 steps 2 and 3, and
            // blinks during step 2 to prompt the undo tap.
            if (gameMode == 3) {
                if (bonusKind == 3) {
                    if (bonusStep == 2) {
                        blinking = true;
                        active = true;
                    } else if (bonusStep == 3) {
                        active = true;
                    }
                }
            } else if (!hasNoMoreMoves) {
                // Undo is active only outside mode 2, after at least one pair was removed, with at
                // least 2 tiles removed and undos left.
                if (gameMode != 2 && tilesLeft < tileCount && tilesLeft >= 2 && undosUsed < undoLimit) {
                    active = true;
                }
            } else if (gameMode != 2 && !noMatchesLeft) {
                active = true;
            }
        } else if (index == 2) {
            active = true;
        }
        // Active buttons draw frame 1 under a pressed (3) or idle (2) overlay and an icon at
        // frameIndex (pressed) or frameIndex + 11 (idle); inactive ones use 0, 2 and frameIndex.
        if (index == 0 || index == 2) {
            if (active) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                arrowSprite.paint(g);
                if (buttonPressed[index]) {
                    arrowSprite.setFrame(3);
                } else {
                    arrowSprite.setFrame(2);
                }
                arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                arrowSprite.paint(g);
                if (buttonPressed[index]) {
                    buttonSprite.setFrame(frameIndex);
                } else {
                    buttonSprite.setFrame(frameIndex + 11);
                }
                buttonSprite.setPosition(buttonRects[index].getCenterX() - (buttonSprite.getWidth() >> 1),
                        buttonRects[index].getCenterY() - (buttonSprite.getHeight() >> 1));
                buttonSprite.paint(g);
            } else {
                // Inactive look: background 0, overlay 2 and the base icon frame.
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                arrowSprite.paint(g);
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                arrowSprite.paint(g);
                buttonSprite.setFrame(frameIndex);
                buttonSprite.setPosition(buttonRects[index].getCenterX() - (buttonSprite.getWidth() >> 1),
                        buttonRects[index].getCenterY() - (buttonSprite.getHeight() >> 1));
                buttonSprite.paint(g);
            }
        } else if (index == 1) {
            if (active) {
                if (blinking) {
                    // Blinking swaps the background between frames 1 and 0 every 10 frames; during
                    // the fly-in it stays on 0.
                    if (frameCounter % 20 >= 10 && !animating) {
                        arrowSprite.setFrame(1);
                    } else {
                        arrowSprite.setFrame(0);
                    }
                    arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                    arrowSprite.paint(g);
                    arrowSprite.setFrame(2);
                    arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                    arrowSprite.paint(g);
                    buttonSprite.setFrame(frameIndex + 11);
                    buttonSprite.setPosition(buttonRects[index].getCenterX() - (buttonSprite.getWidth() >> 1),
                            buttonRects[index].getCenterY() - (buttonSprite.getHeight() >> 1));
                    buttonSprite.paint(g);
                } else {
                    arrowSprite.setFrame(1);
                    arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                    arrowSprite.paint(g);
                    if (buttonPressed[index]) {
                        arrowSprite.setFrame(3);
                    } else {
                        arrowSprite.setFrame(2);
                    }
                    arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                    arrowSprite.paint(g);
                    if (buttonPressed[index]) {
                        buttonSprite.setFrame(frameIndex);
                    } else {
                        buttonSprite.setFrame(frameIndex + 11);
                    }
                    buttonSprite.setPosition(buttonRects[index].getCenterX() - (buttonSprite.getWidth() >> 1),
                            buttonRects[index].getCenterY() - (buttonSprite.getHeight() >> 1));
                    buttonSprite.paint(g);
                }
            } else {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                arrowSprite.paint(g);
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(buttonRects[index].x, buttonRects[index].y);
                arrowSprite.paint(g);
                buttonSprite.setFrame(frameIndex);
                buttonSprite.setPosition(buttonRects[index].getCenterX() - (buttonSprite.getWidth() >> 1),
                        buttonRects[index].getCenterY() - (buttonSprite.getHeight() >> 1));
                buttonSprite.paint(g);
            }
        }
    }

    private void buildDrawOrder() {
        // Rebuilds drawOrder from scratch; it depends only on layers and grid positions, not on
        // which tiles are alive.
        drawOrder = new int[tileCount];
        int pos = 0;
        byte topLayer = 0;
        // Finds the highest layer among all tiles, alive or not, so removed tiles keep a slot.
        for (int i = 0; i < tileCount; i++) {
            if (tileLayers[i] > topLayer) {
                topLayer = tileLayers[i];
            }
        }
        // Layers are drawn bottom to top; inside a layer, anti-diagonals col + row = startCol go
        // from diagStart upward, so tiles further right and lower cover earlier ones.
        for (int layer = 0; layer <= topLayer; layer++) {
            for (int startCol = diagStart; startCol <= maxCol + maxRow; startCol++) {
                // Walk diagonal: start at (col, 0), decrease col, increase row
                int col = startCol;
                int row = 0;
                // Each diagonal is walked from row 0 with col falling to 0; startCol 3 visits
                // (3,0), (2,1), (1,2), (0,3).
                while (col >= 0) {
                    // Linear search for a tile at this cell; if several share a cell, only the
                    // first ID is taken.
                    for (int i = 0; i < tileCount; i++) {
                        if (tileLayers[i] == layer && tileCols[i] == col && tileRows[i] == row) {
                            drawOrder[pos] = i;
                            pos++;
                            break;
                        }
                    }
                    col--;
                    row++;
                }
            }
        }
        // Tiles no walk reaches, such as ones with a negative row or on a diagonal below
        // diagStart, leave -128 in the trailing slots, and paint skips them.
        for (int i = pos; i < tileCount; i++) {
            drawOrder[i] = -128;
        }
    }

    private void drawBoardImage(Graphics g) {
        g.drawImage(boardImage, MainCanvas.screenWidth >> 1, boardCenterY, Graphics.HCENTER | Graphics.VCENTER);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Input handling
    // ═══════════════════════════════════════════════════════════════════

    public final void pointerPressed(int x, int y) {
        // Routes a tap by phase; taps are dropped while the app is paused, while show() is
        // loading, or while a previous tap is still being handled.
        if (midlet.isPaused()) {
            return;
        }
        if (loading || tapping) {
            return;
        }
        switch (phase) {
            case 0:
                // The right button requests exit after its pressed look, except during the
                // celebration, when the tap is ignored.
                if (buttonRects[2].contains(x, y)) {
                    if (!bonusActive) {
                        exitPending = true;
                        setHighlighted(2);
                        return;
                    }
                    break;
                }
                if (!paused) {
                    // A tap during the fly-in finishes it at once and is not used for anything
                    // else.
                    if (animating) {
                        settleTiles();
                        return;
                    }
                    if (gameMode == 3) {
                        // Tutorial taps count only when no scripted pause, tap, match or step
                        // change is in progress.
                        if (pauseTicks <= 0 && !tapping && !matchingPair && !stepping) {
                            switch (bonusKind) {
                                case 0:
                                    switch (bonusStep) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 5:
                                            advanceTutorial();
                                            return;
                                        case 4:
                                        case 6:
                                            // Play steps accept tile taps only while fewer than
                                            // two tiles are selected.
                                            if (selectedTiles[0] == -128 || selectedTiles[1] == -128) {
                                                handleTileTap(x, y);
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                case 1:
                                    switch (bonusStep) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 4:
                                            advanceTutorial();
                                            return;
                                        case 3:
                                            if (selectedTiles[0] == -128 || selectedTiles[1] == -128) {
                                                handleTileTap(x, y);
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                case 2:
                                    switch (bonusStep) {
                                        case 0:
                                            advanceTutorial();
                                            return;
                                        case 1:
                                            if (selectedTiles[0] == -128 || selectedTiles[1] == -128) {
                                                handleTileTap(x, y);
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                case 3:
                                    switch (bonusStep) {
                                        case 0:
                                        case 4:
                                            advanceTutorial();
                                            return;
                                        case 1:
                                        case 5:
                                            if (selectedTiles[0] == -128 || selectedTiles[1] == -128) {
                                                handleTileTap(x, y);
                                            }
                                            return;
                                        case 2:
                                            // Lesson 3 step 2 waits for the centre button: the tap
                                            // hides the popup, moves to step 3 and starts the
                                            // 6-frame blink that ends in the scripted undo.
                                            if (buttonRects[1].contains(x, y)) {
                                                hidePopup();
                                                bonusStep = 3;
                                                setHighlighted(1);
                                                bonusDelay = 6;
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                case 4:
                                    switch (bonusStep) {
                                        case 0:
                                            advanceTutorial();
                                            return;
                                        case 1:
                                            if (selectedTiles[0] == -128 || selectedTiles[1] == -128) {
                                                handleTileTap(x, y);
                                            }
                                            return;
                                        case 2:
                                            // Lesson 4 step 2 is the closing celebration; any tap
                                            // cuts it to 100 ms, and the left button also shows as
                                            // pressed.
                                            if (bonusTimer > 100) {
                                                bonusTimer = 100;
                                            }
                                            if (buttonRects[0].contains(x, y)) {
                                                setHighlighted(0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    // Outside the tutorial, a tap closes an open popup while play is still going;
                    // during the celebration it cuts the timer to 100 ms.
                    if (popupShown && !hasNoMoreMoves) {
                        if (!bonusActive) {
                            hidePopup();
                            return;
                        }
                        if (bonusTimer > 100) {
                            bonusTimer = 100;
                        }
                        if (buttonRects[0].contains(x, y)) {
                            setHighlighted(0);
                            return;
                        }
                    } else if (!bonusActive && busy == 0) {
                        // busy must be 0, so no tile tap is handled while a save, undo or rebuild
                        // is in progress.
                        if (!hasNoMoreMoves) {
                            if (!tapping && !matchingPair && !paused) {
                                // The tap is first tested against the tiles and then against the
                                // centre button, where it undoes the last match if at least one
                                // pair was removed and the mode has undo.
                                handleTileTap(x, y);
                                if (buttonRects[1].contains(x, y) && gameMode != 2 && tilesLeft < tileCount) {
                                    undoMatch();
                                    return;
                                }
                            }
                        } else {
                            // Stuck: restart the level or shuffle the remaining tiles
                            if (buttonRects[0].contains(x, y)) {
                                // Restart: deal a new board, reset counters, popup text and
                                // selection, rebuild the draw order and lay the tiles out again,
                                // which flies them in when newGame is set.
                                busy++;
                                setHighlighted(0);
                                resetLevel(true);
                                paused = false;
                                hidePopup();
                                clearSelection();
                                clearCounters();
                                createPopupText();
                                updatePopupText();
                                buildDrawOrder();
                                layoutTiles();
                                busy--;
                            }
                            // Shuffle is offered only while some pair exists among the alive tiles
                            // and the mode is not 2.
                            if (!noMatchesLeft && buttonRects[1].contains(x, y) && gameMode != 2) {
                                shuffleTiles();
                            }
                        }
                    }
                    return;
                }
                break;
            case 1:
                // At the final step only a tap on the left button counts; any tap is ignored while
                // another is still being handled.
                if (resultPhase == 8 && !buttonRects[0].contains(x, y) || tapping) {
                    break;
                }
                // A tap during counting finishes the current row at once; the star row also fires
                // its particle burst.
                if (countingUp) {
                    countingUp = false;
                    switch (resultPhase) {
                        case 1:
                            shownMatches = matchCount;
                            return;
                        case 3:
                            shownUndos = undosUsed;
                            return;
                        case 5:
                            shownTime = elapsedTime;
                            return;
                        case 6:
                            shownStars = starsEarned;
                            showStarsEffect();
                            return;
                        default:
                            return;
                    }
                }
                // Otherwise a tap skips the wait and moves to the next summary step.
                if (resultPhase != 8) {
                    advanceBonusPhase();
                    return;
                }
                // Final confirmation: the left button looks pressed, and update performs the saves
                // and leaves once pendingTimer runs out.
                setHighlighted(0);
                resultPending = true;
                break;
            default:
                break;
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void fire() {
    }

    /**
     * Pauses play, saves the whole session and opens MenuScreen with argument 7 for the same
     * level, so the level can be resumed later.
     */
    private void exitLevel() {
        paused = true;
        saveGame();
        midlet.switchScene(new MenuScreen(midlet, 7, gameMode, levelNumber));
        ((Canvas) midlet).repaint();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ═══════════════════════════════════════════════════════════════════

    public final void hide() {
        // Releases everything ResourceLoader holds and stops all sound; show() must run again
        // before this screen can be drawn.
        ResourceLoader.releaseAll();
        MainCanvas.sound.stopAll();
    }

    /**
     * Loads all resources and restores the saved game or builds a new level.
     */
    public final void show() {
        // loading stays true until the board, arrays and draw order are all ready.
        loading = true;
        if (!midlet.isPaused()) {
            MainCanvas.sound.stopAll();
            if (gameMode != 3) {
                MainCanvas.sound.play(Sfx.MUSIC_GAME, -1);
            } else {
                MainCanvas.sound.play(Sfx.MUSIC_TUTORIAL, -1);
            }
        }
        // Leftover particles from the previous screen are cleared before anything is drawn.
        Particles.clear();
        ResourceLoader.loadTexts(0);
        ResourceLoader.loadFonts(new int[]{0, 1});
        font = ResourceLoader.fonts[0];
        smallFont = ResourceLoader.fonts[1];
        ResourceLoader.loadImages(new int[]{3, 2, 4, 5, 6});
        background = ResourceLoader.images[3];
        boardImage = ResourceLoader.images[4];
        topBar = ResourceLoader.images[5];
        bottomBar = ResourceLoader.images[6];
        ResourceLoader.loadSprites(new int[]{2, 6, 5, 7, 8, 9, 10, 11, 12});
        buttonSprite = ResourceLoader.sprites[2];
        starSprite = ResourceLoader.sprites[6];
        progressMarker = ResourceLoader.sprites[5];
        markerSprite = ResourceLoader.sprites[7];
        tileSprite = ResourceLoader.sprites[8];
        overlaySprite = ResourceLoader.sprites[9];
        arrowSprite = ResourceLoader.sprites[10];
        barSprite = ResourceLoader.sprites[11];
        particleSprite = ResourceLoader.sprites[12];
        resultPhase = 0;
        animMs = 0;
        paused = false;
        // The header starts one bar height above the screen and slides down in update.
        topBarBaseY = -topBar.getHeight();
        topBarY = topBarBaseY;
        // Middle of the space between the header and the button row; with a 480-pixel screen,
        // 60-pixel header and 60-pixel buttons it is 60 + 180 = 240.
        iconBaseY = 0 + topBar.getHeight() + (MainCanvas.screenHeight - topBar.getHeight() - arrowSprite.getHeight() >> 1);
        boardCenterY = iconBaseY;
        // Popups use the panel size minus about a quarter, so text keeps a margin inside
        // boardImage.
        popupW = boardImage.getWidth() - boardImage.getWidth() * 100 / 380;
        if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
            popupW -= boardImage.getWidth() * 100 / 380 >> 2;
        }
        popupH = boardImage.getHeight() - boardImage.getHeight() * 100 / 380;
        centerRect = new Rect((MainCanvas.screenWidth >> 1) - (boardImage.getWidth() >> 1), boardCenterY - (boardImage.getHeight() >> 1),
                boardImage.getWidth(), boardImage.getHeight());
        clearHighlights();
        // Larger screens fly tiles faster: tileScale 6 (about 64 pixels per frame) from 800 pixels
        // tall, 5 from 480, 4 from 220 and 3 below.
        if (MainCanvas.screenHeight >= 800) {
            tileScale = 6;
        } else if (MainCanvas.screenHeight >= 640) {
            tileScale = 5;
        } else if (MainCanvas.screenHeight >= 480) {
            tileScale = 5;
        } else if (MainCanvas.screenHeight >= 320) {
            tileScale = 4;
        } else if (MainCanvas.screenHeight >= 220) {
            tileScale = 4;
        } else {
            tileScale = 3;
        }
        sparkSpread = MainCanvas.screenWidth / 6;
        for (int i = 0; i < floatTimers.length; i++) {
            floatTimers[i] = 0;
            floatValues[i] = 0;
            floatX[i] = 0;
            floatY[i] = 0;
        }
        ResourceLoader.texts[0].get(127);
        matchesLabel = ResourceLoader.texts[0].get(39);
        undosLabel = ResourceLoader.texts[0].get(40);
        timeLabel = ResourceLoader.texts[0].get(41);
        levelLabel = ResourceLoader.texts[0].get(42);
        scoreLabel = ResourceLoader.texts[0].get(44);
        bestLabel = ResourceLoader.texts[0].get(43);
        // Tries to restore the mode's in-progress session: stores 1 to 3 hold the level modes and
        // store 4 the tutorial; loaded records whether one was found.
        boolean loaded = false;
        busy++;
        switch (gameMode) {
            case 0: {
                LevelSave save = null;
                // The store is created if missing, and a record is read only if the store loads.
                SaveManager.select(1);
                if (!SaveManager.stores[1].exists()) {
                    SaveManager.stores[1].create();
                }
                if (SaveManager.stores[1].load()) {
                    save = SaveManager.gameSave0.load();
                }
                SaveManager.release(1);
                if (save != null) {
                    // A saved session overrides the level number passed to the constructor.
                    levelNumber = save.level;
                    matchCount = save.matchCount;
                    totalPoints = save.totalPoints;
                    elapsedTime = save.elapsed;
                    timeLimit = save.timeLimit;
                    tilesLeft = save.tilesLeft;
                    tileCount = save.tileCount;
                    phase = save.phase;
                    comboCount = save.comboCount;
                    comboTimer = save.comboTimer;
                    comboMultiplier = save.comboMultiplier;
                    resultPhase = save.resultPhase;
                    levelScore = save.levelScore;
                    undosUsed = save.undosUsed;
                    starsEarned = save.starsEarned;
                    shownMatches = save.shownMatches;
                    shownUndos = save.shownUndos;
                    shownTime = save.shownTime;
                    shownScore = save.shownScore;
                    shownStars = save.shownStars;
                    // Restored arrays are sized from the saved tile count and copied element by
                    // element from the record.
                    tileTypes = new byte[tileCount];
                    matchedPairs = new int[tileCount];
                    tileAlive = new byte[tileCount];
                    selectedTiles = new int[2];
                    selectedTypes = new byte[2];
                    hintTiles = new int[2];
                    for (int i = 0; i < tileCount; i++) {
                        tileTypes[i] = save.tileTypes[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        matchedPairs[i] = save.matchedPairs[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        tileAlive[i] = save.tileAlive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTiles[i] = save.selected[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTypes[i] = save.selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        hintTiles[i] = save.hintTiles[i];
                    }
                    hasNoMoreMoves = save.hasNoMoreMoves;
                    noMatchesLeft = save.noMatchesLeft;
                    hintActive = save.hintActive;
                    popupShown = save.popupShown;
                    bonusActive = save.bonusActive;
                    showBest = save.showBest;
                    bestBeaten = save.bestBeaten;
                    loaded = true;
                }
                break;
            }
            case 1: {
                LevelSave save = null;
                SaveManager.select(2);
                if (!SaveManager.stores[2].exists()) {
                    SaveManager.stores[2].create();
                }
                if (SaveManager.stores[2].load()) {
                    save = SaveManager.gameSave1.load();
                }
                SaveManager.release(2);
                if (save != null) {
                    levelNumber = save.level;
                    matchCount = save.matchCount;
                    totalPoints = save.totalPoints;
                    elapsedTime = save.elapsed;
                    timeLimit = save.timeLimit;
                    tilesLeft = save.tilesLeft;
                    tileCount = save.tileCount;
                    phase = save.phase;
                    comboCount = save.comboCount;
                    comboTimer = save.comboTimer;
                    comboMultiplier = save.comboMultiplier;
                    resultPhase = save.resultPhase;
                    levelScore = save.levelScore;
                    undosUsed = save.undosUsed;
                    starsEarned = save.starsEarned;
                    shownMatches = save.shownMatches;
                    shownUndos = save.shownUndos;
                    shownTime = save.shownTime;
                    shownScore = save.shownScore;
                    shownStars = save.shownStars;
                    tileTypes = new byte[tileCount];
                    matchedPairs = new int[tileCount];
                    tileAlive = new byte[tileCount];
                    selectedTiles = new int[2];
                    selectedTypes = new byte[2];
                    hintTiles = new int[2];
                    for (int i = 0; i < tileCount; i++) {
                        tileTypes[i] = save.tileTypes[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        matchedPairs[i] = save.matchedPairs[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        tileAlive[i] = save.tileAlive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTiles[i] = save.selected[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTypes[i] = save.selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        hintTiles[i] = save.hintTiles[i];
                    }
                    hasNoMoreMoves = save.hasNoMoreMoves;
                    noMatchesLeft = save.noMatchesLeft;
                    hintActive = save.hintActive;
                    popupShown = save.popupShown;
                    bonusActive = save.bonusActive;
                    showBest = save.showBest;
                    bestBeaten = save.bestBeaten;
                    loaded = true;
                }
                break;
            }
            case 2: {
                LevelSave save = null;
                SaveManager.select(3);
                if (!SaveManager.stores[3].exists()) {
                    SaveManager.stores[3].create();
                }
                if (SaveManager.stores[3].load()) {
                    save = SaveManager.gameSave2.load();
                }
                SaveManager.release(3);
                if (save != null) {
                    levelNumber = save.level;
                    matchCount = save.matchCount;
                    totalPoints = save.totalPoints;
                    elapsedTime = save.elapsed;
                    timeLimit = save.timeLimit;
                    tilesLeft = save.tilesLeft;
                    tileCount = save.tileCount;
                    phase = save.phase;
                    comboCount = save.comboCount;
                    comboTimer = save.comboTimer;
                    comboMultiplier = save.comboMultiplier;
                    resultPhase = save.resultPhase;
                    levelScore = save.levelScore;
                    undosUsed = save.undosUsed;
                    starsEarned = save.starsEarned;
                    shownMatches = save.shownMatches;
                    shownUndos = save.shownUndos;
                    shownTime = save.shownTime;
                    shownScore = save.shownScore;
                    shownStars = save.shownStars;
                    tileTypes = new byte[tileCount];
                    matchedPairs = new int[tileCount];
                    tileAlive = new byte[tileCount];
                    selectedTiles = new int[2];
                    selectedTypes = new byte[2];
                    hintTiles = new int[2];
                    for (int i = 0; i < tileCount; i++) {
                        tileTypes[i] = save.tileTypes[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        matchedPairs[i] = save.matchedPairs[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        tileAlive[i] = save.tileAlive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTiles[i] = save.selected[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTypes[i] = save.selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        hintTiles[i] = save.hintTiles[i];
                    }
                    hasNoMoreMoves = save.hasNoMoreMoves;
                    noMatchesLeft = save.noMatchesLeft;
                    hintActive = save.hintActive;
                    popupShown = save.popupShown;
                    bonusActive = save.bonusActive;
                    showBest = save.showBest;
                    bestBeaten = save.bestBeaten;
                    loaded = true;
                }
                break;
            }
            case 3: {
                BonusSave bo = null;
                SaveManager.select(4);
                if (!SaveManager.stores[4].exists()) {
                    SaveManager.stores[4].create();
                }
                if (SaveManager.stores[4].load()) {
                    BonusSaves bonusSaves = SaveManager.bonusSaves;
                    // The tutorial keeps its session as the first record of the bonus save list;
                    // an empty list means no saved tutorial.
                    bo = bonusSaves.records.size() > 0 ? (BonusSave) bonusSaves.records.firstElement() : null;
                }
                SaveManager.release(4);
                if (bo != null) {
                    bonusKind = bo.bonusKind;
                    bonusStep = bo.bonusStep;
                    bonusRemaining = bo.bonusRemaining;
                    matchCount = bo.matchCount;
                    elapsedTime = bo.elapsed;
                    tilesLeft = bo.tilesLeft;
                    tileCount = bo.tileCount;
                    phase = bo.phase;
                    comboCount = bo.comboCount;
                    comboTimer = bo.comboTimer;
                    comboMultiplier = bo.comboMultiplier;
                    tileTypes = new byte[tileCount];
                    matchedPairs = new int[tileCount];
                    tileAlive = new byte[tileCount];
                    selectedTiles = new int[2];
                    selectedTypes = new byte[2];
                    hintTiles = new int[2];
                    for (int i = 0; i < tileCount; i++) {
                        tileTypes[i] = bo.tileTypes[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        matchedPairs[i] = bo.matchedPairs[i];
                    }
                    for (int i = 0; i < tileCount; i++) {
                        tileAlive[i] = bo.tileAlive[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTiles[i] = bo.selected[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        selectedTypes[i] = bo.selectedTypes[i];
                    }
                    for (int i = 0; i < 2; i++) {
                        hintTiles[i] = bo.hintTiles[i];
                    }
                    hintActive = bo.hintActive;
                    popupShown = bo.popupShown;
                    bonusActive = bo.bonusActive;
                    loaded = true;
                }
                break;
            }
            default:
                break;
        }
        busy--;
        if (loaded) {
            System.out.println("GAME LOADED");
            loaded = true;
        } else {
            System.out.println("GAME NOT LOADED");
            loaded = false;
        }
        if (loaded) {
            // Continue the saved session
            loadLevelData();
            // The level geometry is rebuilt from level data, and computeSizes recomputes
            // timeLimit, replacing the value read from the save.
            computeSizes();
            // Position and state arrays are not saved; they start at -128 and are recomputed by
            // the layout calls below.
            tileState = new byte[tileCount];
            tileFree = new byte[tileCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
            animX = new int[tileCount];
            animY = new int[tileCount];
            movingTiles = new int[tileCount];
            drawOrder = new int[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileState[i] = -128;
                tileFree[i] = -128;
                tileX[i] = -128;
                tileY[i] = -128;
                animX[i] = -128;
                animY[i] = -128;
                movingTiles[i] = -128;
                drawOrder[i] = -128;
            }
            // Reads the stored best score and stars before the summary can compare against them.
            resetResultStats();
            setTileMetrics();
            layoutButtons();
            computeBounds();
            computeMaxLayer();
            // Order matters: tile metrics and buttons come before computeBounds and centerLayout,
            // which need tileSprite, arrowSprite and the grid bounds.
            centerLayout();
            // A resumed tutorial rebuilds its text, then applies the locks of the current lesson;
            // lesson 0 step 0 and lesson 1 step 0 keep every tile blocked, and lesson 1 step 3
            // restarts the clock.
            if (gameMode == 3) {
                initPopup();
                if (popupShown) {
                    popupShown = true;
                }
                updateTileStates();
                if (bonusKind == 0 && bonusStep == 0) {
                    resetTileStates2();
                    bonusRemaining = 12000;
                } else if (bonusKind == 1) {
                    if (bonusStep == 0) {
                        resetTileStates2();
                    }
                    if (bonusStep == 3) {
                        lastTick = System.currentTimeMillis();
                    }
                }
                // Re-applies the layer locks of the current lesson on top of the computed states.
                resetTileStates();
            } else {
                // A resumed normal game never opens with the popup shown; the no-moves state is
                // checked again when tiles settle.
                popupShown = false;
            }
            // A saved multiplier above 1 means the combo window was open, so it stays open.
            if (comboMultiplier > 1) {
                comboActive = true;
            }
            createPopupText();
            updatePopupText();
            resetHints();
            // A session saved after the board was cleared needs the summary rows laid out before
            // phase 1 is drawn.
            if (bonusActive) {
                layoutHud();
            }
            layoutTiles();
        } else {
            // New level
            loadLevelData();
            // computeSizes needs tileCount, so it must follow loadLevelData.
            computeSizes();
            phase = 0;
            tileTypes = new byte[tileCount];
            tileAlive = new byte[tileCount];
            matchedPairs = new int[tileCount];
            tileState = new byte[tileCount];
            tileFree = new byte[tileCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
            animX = new int[tileCount];
            animY = new int[tileCount];
            movingTiles = new int[tileCount];
            drawOrder = new int[tileCount];
            selectedTiles = new int[2];
            selectedTypes = new byte[2];
            hintTiles = new int[2];
            // A new board starts with every tile alive and every other per-tile value unset.
            for (int i = 0; i < tileCount; i++) {
                tileTypes[i] = -128;
                tileAlive[i] = 1;
                matchedPairs[i] = -128;
                tileState[i] = -128;
                tileFree[i] = -128;
                tileX[i] = -128;
                tileY[i] = -128;
                animX[i] = -128;
                animY[i] = -128;
                movingTiles[i] = -128;
                drawOrder[i] = -128;
            }
            for (int i = 0; i < 2; i++) {
                selectedTiles[i] = -128;
                selectedTypes[i] = -128;
                hintTiles[i] = -128;
            }
            // Same layout order as the resumed branch; resetLevel then deals the tile types.
            resetResultStats();
            setTileMetrics();
            layoutButtons();
            computeBounds();
            computeMaxLayer();
            centerLayout();
            resetLevel(true);
            // A new tutorial starts at lesson 0 step 0 with every tile blocked and a 12-second
            // first message.
            if (gameMode == 3) {
                levelScore = 0;
                bonusKind = 0;
                bonusStep = 0;
                initPopup();
                resetTileStates2();
                bonusRemaining = 12000;
                popupShown = true;
                resetTileStates();
            } else {
                popupShown = false;
            }
            // Selection, combo and popup text are reset before layoutTiles starts the fly-in.
            clearSelection();
            clearCounters();
            createPopupText();
            updatePopupText();
            layoutTiles();
        }
        // Runs for both branches, after tileCount and the grid are final.
        buildDrawOrder();
        loading = false;
    }

    private void computeSizes() {
        // 3000 ms per tile plus a mode bonus; 144 tiles in mode 0 give 432000 + 6000 = 438000.
        timeLimit = tileCount * 1000 * 3;
        switch (gameMode) {
            case 0:
                timeLimit += 6000;
                break;
            case 1:
                timeLimit += 3000;
                break;
            default:
                break;
        }
        // Tiers of the time limit: with 438000 ms, gold is up to 146000 ms and silver up to 292000
        // ms.
        bronzeTime = timeLimit;
        silverTime = (timeLimit << 1) / 3;
        goldTime = timeLimit / 3;
        // The bar and fill offsets are fixed fractions of the bar sprite size, so the bar scales
        // with each sprite set.
        barOffsetX = barSprite.getWidth() * 1000 / 5222;
        barStepY = barSprite.getHeight() * 1000 / 7833;
        barWidth = barSprite.getWidth() * 3;
        barHeight = barSprite.getHeight();
        // Centres the three-segment bar horizontally, shifted left by barOffsetX.
        barX = (MainCanvas.screenWidth >> 1) - (barWidth >> 1) - barOffsetX;
        barY = topBarY + (topBar.getHeight() >> 2) - (barHeight >> 1) + (barStepY >> 1);
        if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
            barY -= barStepY >> 2;
        }
        // The fill is inset from both ends of the bar frame and shrinks from the right in update.
        fillInsetX = barSprite.getWidth() * 1000 / 1740;
        fillInsetRight = barSprite.getWidth() * 1000 / 2136;
        fillOffsetY = barSprite.getHeight() * 1000 / 31333;
        fillWidth = barWidth - fillInsetX - fillInsetRight;
        fillHeight = barSprite.getHeight() * 1000 / 9400;
        fillLeft = barX + fillInsetX;
        fillTop = barY + (barHeight >> 1) - (fillHeight >> 1) - fillOffsetY;
        // Milliseconds per pixel of the time bar
        fillUnit = timeLimit / fillWidth;
        // fillUnit is used as a divisor, so it depends on fillWidth being positive and timeLimit
        // being at least fillWidth.
        fillRight = fillLeft + fillWidth - elapsedTime / fillUnit;
        if (fillRight < fillLeft) {
            fillRight = fillLeft;
        }
        progressMarker.getWidth();
        progressMarker.getWidth();
        progressMarker.getWidth();
        // Restarts the clock so the time spent loading is not counted.
        lastTick = System.currentTimeMillis();
        // One undo per 16 tiles, kept within 3..9; 48 tiles give 3 and 200 tiles give 12, clamped
        // to 9.
        undoLimit = tileCount / 16;
        if (undoLimit < 3) {
            undoLimit = 3;
        } else if (undoLimit > 9) {
            undoLimit = 9;
        }
        // Hints and blocked-tile shading are on in every mode except 2, which also gets no undos.
        hintsEnabled = true;
        switch (gameMode) {
            case 0:
                undoLimit += 2;
                return;
            case 1:
                return;
            case 2:
                undoLimit = 0;
                hintsEnabled = false;
                break;
            default:
                break;
        }
    }

    private void setTileMetrics() {
        // Known tile heights get their own trims; any other height uses the values of the largest
        // set.
        switch (tileSprite.getHeight()) {
            case 16:
                tileOffsetX = 0;
                tileOffsetY = -2;
                tileHeightAdj = 2;
                break;
            case 24:
                tileOffsetX = 0;
                tileOffsetY = -1;
                tileHeightAdj = 3;
                break;
            case 34:
                tileOffsetX = 0;
                tileOffsetY = 0;
                tileHeightAdj = 3;
                break;
            case 46:
                tileOffsetX = 0;
                tileOffsetY = 0;
                tileHeightAdj = 4;
                break;
            case 52:
                tileOffsetX = 0;
                tileOffsetY = 1;
                tileHeightAdj = 5;
                break;
            case 70:
                tileOffsetX = 1;
                tileOffsetY = 1;
                tileHeightAdj = 6;
                break;
            default:
                tileOffsetX = 1;
                tileOffsetY = 1;
                tileHeightAdj = 6;
                break;
        }
    }

    private void initPopup() {
        // The tutorial message area has the popup size and is centred on the panel.
        int px = centerRect.getCenterX() - (popupW >> 1);
        int py = centerRect.getCenterY() - (popupH >> 1);
        resultRect = new Rect(px, py, popupW, popupH);
        resultText = new WrappedText(smallFont);
        updateHelpText();
    }

    private void updateHelpText() {
        // The lesson and step pick the message; steps without a message keep a single space, so
        // the text area is still set.
        String text = " ";
        switch (bonusKind) {
            case 0:
                switch (bonusStep) {
                    case 0:
                        text = ResourceLoader.texts[0].get(86);
                        break;
                    case 1:
                        text = ResourceLoader.texts[0].get(87);
                        break;
                    case 2:
                        text = ResourceLoader.texts[0].get(88);
                        break;
                    case 3:
                        text = ResourceLoader.texts[0].get(90);
                        break;
                    case 5:
                        text = ResourceLoader.texts[0].get(91);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (bonusStep) {
                    case 0:
                        text = ResourceLoader.texts[0].get(92);
                        break;
                    case 1:
                        text = ResourceLoader.texts[0].get(93);
                        break;
                    case 2:
                        text = ResourceLoader.texts[0].get(94);
                        break;
                    case 4:
                        // Lesson 1 step 4 shows one of two texts, depending on Rng.randomInt(2).
                        if (Rng.randomInt(2) == 0) {
                            text = ResourceLoader.texts[0].get(95);
                        } else {
                            text = ResourceLoader.texts[0].get(96);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (bonusStep) {
                    case 0:
                        text = ResourceLoader.texts[0].get(97);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (bonusStep) {
                    case 0:
                        text = ResourceLoader.texts[0].get(98);
                        break;
                    case 2:
                        text = ResourceLoader.texts[0].get(100);
                        break;
                    case 4:
                        // Lesson 3 step 4 uses a different text on screens smaller than 240x320.
                        if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
                            text = ResourceLoader.texts[0].get(101);
                        } else {
                            text = ResourceLoader.texts[0].get(1010);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (bonusStep) {
                    case 0:
                        text = ResourceLoader.texts[0].get(102);
                        break;
                    case 2:
                        text = ResourceLoader.texts[0].get(103);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Wraps to the popup width minus one 64th of it.
        resultText.setText(text, popupW - (popupW >> 6));
    }

    private void tickTimer(long et) {
        // Message countdown of the tutorial: it stops during a scripted pause, and when
        // bonusRemaining reaches 0 the tutorial advances on its own.
        if (pauseTicks <= 0) {
            if (bonusRemaining > 0) {
                bonusRemaining = (int) (bonusRemaining - et);
                return;
            }
            advanceTutorial();
        }
    }

    private void advanceTutorial() {
        // Tutorial state machine. Lesson 0 unlocks the tiles, shows three messages, then plays
        // until 2 and until 6 tiles are removed; lesson 1 plays on the real clock to 12; lesson 2
        // to 16; lesson 3 to 18, demonstrates undo, then plays to 20; lesson 4 clears all 26 tiles
        // and celebrates.
        stepping = true;
        switch (bonusKind) {
            case 0:
                switch (bonusStep) {
                    case 0:
                        // Leaving step 0 computes the real free states, unlocking the tiles
                        // allowed for this lesson.
                        bonusRemaining = 0;
                        updateTileStates();
                        bonusStep++;
                        bonusRemaining = 12000;
                        updateHelpText();
                        popupShown = true;
                        break;
                    case 1:
                    case 2:
                        bonusStep++;
                        bonusRemaining = 12000;
                        updateHelpText();
                        break;
                    // Steps 3 and 5 close the message and hand over to a play step.
                    case 3:
                    case 5:
                        hidePopup();
                        bonusStep++;
                        break;
                    case 4:
                        bonusStep++;
                        bonusRemaining = 12000;
                        updateHelpText();
                        popupShown = true;
                        break;
                    // Lesson 0 done: lesson 1 starts with every tile blocked while its messages
                    // run.
                    case 6:
                        bonusStep = 0;
                        bonusKind = 1;
                        resetTileStates2();
                        bonusRemaining = 12000;
                        updateHelpText();
                        popupShown = true;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (bonusStep) {
                    case 0:
                    case 1:
                        bonusStep++;
                        bonusRemaining = 12000;
                        updateHelpText();
                        break;
                    // Lesson 1 play step: tiles unlock, the combo resets and the clock restarts so
                    // the bar starts fresh.
                    case 2:
                        hidePopup();
                        bonusStep++;
                        updateTileStates();
                        clearCounters();
                        lastTick = System.currentTimeMillis();
                        break;
                    case 3:
                        bonusStep++;
                        bonusRemaining = 12000;
                        updateHelpText();
                        popupShown = true;
                        break;
                    // Lesson 1 done: the combo is reset again so lesson 2 starts without a
                    // multiplier.
                    case 4:
                        clearCounters();
                        bonusStep = 0;
                        bonusKind = 2;
                        updateTileStates();
                        bonusRemaining = 12000;
                        updateHelpText();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (bonusStep) {
                    case 0:
                        hidePopup();
                        bonusStep++;
                        break;
                    case 1:
                        bonusStep = 0;
                        bonusKind = 3;
                        updateTileStates();
                        bonusRemaining = 12000;
                        updateHelpText();
                        popupShown = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (bonusStep) {
                    case 0:
                    case 2:
                    case 4:
                        hidePopup();
                        bonusStep++;
                        break;
                    case 1:
                    case 3:
                        bonusStep++;
                        bonusRemaining = 12000;
                        updateHelpText();
                        popupShown = true;
                        break;
                    // Lesson 3 done: lesson 4 starts with its message shown; no countdown is set
                    // because update does not run tickTimer for it in that step.
                    case 5:
                        bonusStep = 0;
                        bonusKind = 4;
                        updateTileStates();
                        updateHelpText();
                        popupShown = true;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (bonusStep) {
                    case 0:
                        hidePopup();
                        bonusStep++;
                        break;
                    // All 26 tiles cleared: the celebration starts with a burst at the panel
                    // centre and its closing message.
                    case 1:
                        bonusStep++;
                        startBonus();
                        updateHelpText();
                        spawnParticles(MainCanvas.screenWidth >> 1, centerRect.getCenterY(), 5, 25, 40);
                        popupShown = true;
                        break;
                    case 2:
                        if (bonusTimer > 100) {
                            bonusTimer = 100;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Cleared only after the step change, so taps arriving during it are dropped.
        stepping = false;
    }

    private void layoutTiles() {
        // Every tile starts blocked; free states are computed when the tiles settle, or at the end
        // here if there is no fly-in.
        resetTileStates2();
        int halfW = tileSprite.getWidth() - (tileOffsetX << 1) >> 1;
        // Flying tiles start just below the bottom edge, slightly left of the horizontal centre.
        int startX = (MainCanvas.screenWidth >> 1) - (halfW >> 1);
        int startY = MainCanvas.screenHeight;
        animX = new int[tileCount];
        animY = new int[tileCount];
        movingTiles = new int[tileCount];
        for (int i = 0; i < tileCount; i++) {
            animX[i] = -128;
            animY[i] = -128;
            movingTiles[i] = -128;
        }
        movingCount = 0;
        // With newGame set, alive tiles fly in and removed tiles are placed at rest at once, since
        // paint skips them anyway.
        if (newGame) {
            // Remaining tiles fly in from below the screen
            for (int i = 0; i < tileCount; i++) {
                if (tileAlive[i] != -128) {
                    animX[i] = startX;
                    animY[i] = startY;
                    movingTiles[movingCount] = i;
                    movingCount++;
                } else {
                    animX[i] = tileX[i];
                    animY[i] = tileY[i];
                }
            }
            animSteps = 0;
            animTick = 0;
            animating = true;
            return;
        }
        // Without a fly-in every tile is placed at rest and movingTiles still lists the alive
        // ones.
        for (int i = 0; i < tileCount; i++) {
            if (tileAlive[i] != -128) {
                movingTiles[movingCount] = i;
                movingCount++;
            }
            animX[i] = tileX[i];
            animY[i] = tileY[i];
        }
        animating = false;
        updateTileStates();
    }

    private void settleTiles() {
        // Snaps every listed tile onto its place, whether the fly-in ended by itself or a tap cut
        // it short.
        for (int i = 0; i < movingCount; i++) {
            animX[movingTiles[i]] = tileX[movingTiles[i]];
            animY[movingTiles[i]] = tileY[movingTiles[i]];
        }
        updateTileStates();
        // Lesson 1 step 0 keeps every tile blocked even after the fly-in.
        if (bonusKind == 1 && bonusStep == 0) {
            resetTileStates2();
        }
        // Time spent flying is not counted toward elapsedTime.
        lastTick = System.currentTimeMillis();
        // Modes 0 and 1 start the 15-second idle countdown for hints.
        if (gameMode != 3 && gameMode != 2) {
            hintTimer = 15000;
        }
        // Outside the tutorial a board dealt or restored without a free pair is reported as stuck
        // right away.
        if (gameMode != 3) {
            checkNoMoves();
        }
        animating = false;
    }

    private void clearCounters() {
        // Resets the combo; the multiplier goes back to 1, the base score factor.
        comboCount = 0;
        comboTimer = 0;
        comboMultiplier = 1;
        comboActive = false;
    }

    private void hidePopup() {
        // Restarts the clock base so the time the popup was open is not counted.
        popupShown = false;
        lastTick = System.currentTimeMillis();
    }

    public final void pause() {
        // Going to the background stops sound; during play the level is saved and left, in the
        // summary the screen stays but the session is saved.
        MainCanvas.sound.stopAll();
        switch (phase) {
            case 0:
                exitLevel();
                return;
            case 1:
                paused = true;
                saveGame();
                break;
            default:
                break;
        }
    }

    public final void resume() {
        // Clears the pause and restarts the gameplay or tutorial music; the summary resumes
        // without music.
        paused = false;
        if (!midlet.isPaused()) {
            MainCanvas.sound.stopAll();
            switch (phase) {
                case 0:
                    if (gameMode != 3) {
                        MainCanvas.sound.play(Sfx.MUSIC_GAME, -1);
                    } else {
                        MainCanvas.sound.play(Sfx.MUSIC_TUTORIAL, -1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTimer() {
        // All timers here use wall-clock time since lastTick, so each call must be followed by
        // resetting lastTick, as done below.
        if (comboActive) {
            // The combo window lasts 4000 ms without a match; the update that passes it closes the
            // combo and resets the multiplier.
            if (comboTimer < 4000) {
                comboTimer = (int) (comboTimer + (System.currentTimeMillis() - lastTick));
            } else {
                comboActive = false;
                comboTimer = 0;
                comboMultiplier = 1;
            }
        }
        // Hints exist only in modes 0 and 1, and only one hint search runs until the hint is
        // cleared.
        if (gameMode != 3 && gameMode != 2 && !hintActive) {
            if (hintTimer <= 0) {
                // Look for a free matching pair to hint
                boolean found = false;
                // Scans tiles from the highest ID down for two free, alive tiles that match;
                // groups 0 to 4 need equal symbols, groups 5 and 6 match any member of the same
                // group.
                outer:
                for (int k = tileCount - 1; k >= 0; k--) {
                    if (tileFree[k] != -128 && tileAlive[k] != -128) {
                        for (int l = tileCount - 1; l >= 0; l--) {
                            if (tileFree[l] != -128 && tileAlive[l] != -128 && k != l
                                    && (tileType(k) == 0 && tileType(l) == 0 && tileTypes[k] == tileTypes[l]
                                    || tileType(k) == 1 && tileType(l) == 1 && tileTypes[k] == tileTypes[l]
                                    || tileType(k) == 2 && tileType(l) == 2 && tileTypes[k] == tileTypes[l]
                                    || tileType(k) == 3 && tileType(l) == 3 && tileTypes[k] == tileTypes[l]
                                    || tileType(k) == 4 && tileType(l) == 4 && tileTypes[k] == tileTypes[l]
                                    || tileType(k) == 6 && tileType(l) == 6
                                    || tileType(k) == 5 && tileType(l) == 5)) {
                                // A tile already selected is not put in a hint slot, so that slot
                                // keeps its earlier value.
                                if (k != selectedTiles[0] && k != selectedTiles[1]) {
                                    hintTiles[0] = k;
                                }
                                if (l != selectedTiles[0] && l != selectedTiles[1]) {
                                    hintTiles[1] = l;
                                }
                                // A selection that is not part of the hinted pair is dropped.
                                for (int i = 0; i < 2; i++) {
                                    if (k != selectedTiles[i] && l != selectedTiles[i] && selectedTiles[i] != -128) {
                                        selectedTiles[i] = -128;
                                    }
                                }
                                found = true;
                                break outer;
                            }
                        }
                    }
                }
                // If no pair is found, hintActive stays false and the search repeats on every
                // update while hintTimer is at or below 0.
                if (found) {
                    hintActive = true;
                }
            } else {
                hintTimer = (int) (hintTimer - (System.currentTimeMillis() - lastTick));
            }
        }
        // Advances the play time, then fires a particle burst at the bar when a rating threshold
        // is crossed; at most one burst per update because of the returns.
        int oldTime = elapsedTime;
        elapsedTime = (int) (elapsedTime + (System.currentTimeMillis() - lastTick));
        lastTick = System.currentTimeMillis();
        if (oldTime <= goldTime && elapsedTime > goldTime) {
            showBonusEffect();
            return;
        }
        if (oldTime <= silverTime && elapsedTime > silverTime) {
            showBonusEffect();
            return;
        }
        if (oldTime <= bronzeTime && elapsedTime > bronzeTime) {
            showBonusEffect();
            return;
        }
        if (oldTime <= timeLimit && elapsedTime > timeLimit) {
            showBonusEffect();
        }
    }

    private void handleTileTap(int x, int y) {
        // Holds the tapping guard for the whole method, so pointerPressed ignores overlapping
        // taps.
        tapping = true;
        // Refreshes maxLayer so the search starts at the highest layer that still has tiles.
        computeMaxLayer();
        // Hit box: tile width minus tileOffsetX on each side, and height minus tileHeightAdj and
        // tileOffsetY; the bounds are exclusive on all four sides.
        int w = tileSprite.getWidth() - (tileOffsetX << 1);
        int h = tileSprite.getHeight() - tileHeightAdj - tileOffsetY;
        int found = -128;
        // Topmost tile under the pointer; it counts only if it is free
        for (int layer = maxLayer; layer >= 0; layer--) {
            for (int i = 0; i < tileCount; i++) {
                // The first alive tile under the pointer on the highest layer ends the search; if
                // it is blocked, nothing is selected, even when a free tile lies beneath it.
                if (tileAlive[i] != -128 && tileLayers[i] == layer
                        && x > tileX[i] && x < tileX[i] + w
                        && y > tileY[i] && y < tileY[i] + h) {
                    if (tileFree[i] != -128) {
                        found = i;
                    }
                    // Setting layer to -1 ends the outer loop after the inner break.
                    layer = -1;
                    break;
                }
            }
        }
        // -128 means no selectable tile was hit, so the tap changes nothing and the hint timer
        // keeps running.
        if (found != -128) {
            // Tapping a hinted tile clears that hint slot, and once both are clear the hint ends.
            if (hintTiles[0] != -128 || hintTiles[1] != -128) {
                if (found == hintTiles[0]) {
                    hintTiles[0] = -128;
                }
                if (found == hintTiles[1]) {
                    hintTiles[1] = -128;
                }
                if (hintTiles[0] == -128 && hintTiles[1] == -128 && hintActive) {
                    hintActive = false;
                }
            }
            byte myType = tileType(found);
            // Selection rules: an empty first slot takes the tile; tapping it again deselects it;
            // otherwise the tile matches or replaces the selection.
            if (selectedTiles[0] == -128) {
                selectedTiles[0] = found;
                selectedTypes[0] = myType;
            } else if (found == selectedTiles[0]) {
                // Tapping the selected tile again clears the selection.
                selectedTiles[0] = -128;
                selectedTypes[0] = -128;
            } else if (myType == 0 || myType == 1 || myType == 2 || myType == 3 || myType == 4) {
                // Groups 0 to 4 match only equal symbols; a mismatch makes the new tile the only
                // selection.
                selectedTiles[1] = found;
                if (tileTypes[selectedTiles[1]] == tileTypes[selectedTiles[0]]) {
                    matchTiles();
                } else {
                    // A mismatch keeps the new tile as the only selection instead of clearing
                    // everything.
                    selectedTiles[0] = found;
                    selectedTypes[0] = tileType(found);
                    selectedTiles[1] = -128;
                    selectedTypes[1] = -128;
                }
            } else if (myType == 5 || myType == 6) {
                // Groups 5 and 6 match any tile of the same group
                if (selectedTypes[0] == myType) {
                    // Groups 5 and 6 match any tile of the same group, so a 38 and a 40, both in
                    // group 5, form a pair.
                    selectedTiles[1] = found;
                    matchTiles();
                } else {
                    selectedTiles[0] = found;
                    selectedTypes[0] = tileType(found);
                    selectedTiles[1] = -128;
                    selectedTypes[1] = -128;
                }
            }
            // Any tap on a selectable tile restarts the 15-second hint countdown in modes 0 and 1.
            if (gameMode != 3 && gameMode != 2) {
                hintTimer = 15000;
            }
        }
        tapping = false;
    }

    // ── Tile groups ───────────────────────────────────────────────────────
    private byte tileType(int i) {
        // Maps a symbol to its matching group: 0-8 give 0, 16-24 give 1, 25-33 give 2, 9-12 give
        // 3, 13-15 give 4, 38-41 give 5, and anything else, 34-37 and -128 included, gives 6.
        if (tileTypes[i] >= 0 && tileTypes[i] <= 8) {
            return 0;
        }
        if (tileTypes[i] >= 16 && tileTypes[i] <= 24) {
            return 1;
        }
        if (tileTypes[i] >= 25 && tileTypes[i] <= 33) {
            return 2;
        }
        if (tileTypes[i] >= 9 && tileTypes[i] <= 12) {
            return 3;
        }
        if (tileTypes[i] >= 13 && tileTypes[i] <= 15) {
            return 4;
        }
        if (tileTypes[i] >= 38 && tileTypes[i] <= 41) {
            return 5;
        }
        // Values 34 to 37, the range resetLevel deals for group 6, land here.
        return 6;
    }

    /**
     * Same mapping as tileType on any byte array; shuffleTiles uses it on its list of alive
     * symbols.
     */
    private static byte tileTypeOf(int i, byte[] arr) {
        if (arr[i] >= 0 && arr[i] <= 8) {
            return 0;
        }
        if (arr[i] >= 16 && arr[i] <= 24) {
            return 1;
        }
        if (arr[i] >= 25 && arr[i] <= 33) {
            return 2;
        }
        if (arr[i] >= 9 && arr[i] <= 12) {
            return 3;
        }
        if (arr[i] >= 13 && arr[i] <= 15) {
            return 4;
        }
        if (arr[i] >= 38 && arr[i] <= 41) {
            return 5;
        }
        return 6;
    }

    // ── Tile layout ───────────────────────────────────────────────────────
    private void computeBounds() {
        // Starts from tile 0, so it needs at least one tile.
        minCol = tileCols[0];
        maxCol = tileCols[0];
        minRow = tileRows[0];
        maxRow = tileRows[0];
        for (int i = 1; i < tileCount; i++) {
            if (tileCols[i] > maxCol) {
                maxCol = tileCols[i];
            }
            if (tileCols[i] < minCol) {
                minCol = tileCols[i];
            }
            if (tileRows[i] > maxRow) {
                maxRow = tileRows[i];
            }
            if (tileRows[i] < minRow) {
                minRow = tileRows[i];
            }
        }
        // The first diagonal drawn by buildDrawOrder starts at the smaller of the two minimums.
        diagStart = minCol <= minRow ? minCol : minRow;
    }

    private void computeMaxLayer() {
        // Removed tiles are ignored, so the tap search shrinks as the top layers are cleared.
        maxLayer = 0;
        for (int i = 0; i < tileCount; i++) {
            if (tileAlive[i] != -128 && tileLayers[i] > maxLayer) {
                maxLayer = tileLayers[i];
            }
        }
    }

    private void centerLayout() {
        // Half a tile width and half a tile height, after the metric trims, are the grid steps for
        // columns and rows.
        int half0 = tileSprite.getWidth() - (tileOffsetX << 1) >> 1;
        int half1 = tileSprite.getHeight() - tileHeightAdj - tileOffsetY >> 1;
        // Nominal origin for a board ten tiles wide and eight tall, centred between the header and
        // the buttons; the recentring below corrects for the real layout.
        boardX = MainCanvas.screenWidth - 10 * (half0 << 1) >> 1;
        boardY = topBar.getHeight() + (MainCanvas.screenHeight - topBar.getHeight() - arrowSprite.getHeight() - 8 * (half1 << 1) >> 1);
        tileX = new int[tileCount];
        tileY = new int[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileX[i] = -128;
            tileY[i] = -128;
        }
        for (int i = 0; i < tileCount; i++) {
            // A tile at column 4 with half-width 20 sits 80 pixels right of boardX; each layer up
            // lifts it by tileHeightAdj pixels.
            tileX[i] = boardX + tileCols[i] * half0;
            tileY[i] = boardY + tileRows[i] * half1 - tileHeightAdj * tileLayers[i];
        }
        // Measures the bounding box of all tiles, removed ones included, using full sprite sizes.
        int minX = MainCanvas.screenWidth;
        int maxX = 0;
        int minY = MainCanvas.screenHeight;
        int maxY = 0;
        for (int i = 0; i < tileCount; i++) {
            if (tileX[i] < minX) {
                minX = tileX[i];
            }
            if (tileX[i] + tileSprite.getWidth() > maxX) {
                maxX = tileX[i] + tileSprite.getWidth();
            }
            if (tileY[i] < minY) {
                minY = tileY[i];
            }
            if (tileY[i] + tileSprite.getHeight() > maxY) {
                maxY = tileY[i] + tileSprite.getHeight();
            }
        }
        // Center the board between the top bar and the buttons
        int shiftX = 0;
        // Shifts every tile so the bounding box centre lands on the screen centre horizontally and
        // on the middle of the play area vertically.
        int shiftY = 0;
        int cx = minX + maxX >> 1;
        int cy = minY + maxY >> 1;
        int targetX = MainCanvas.screenWidth >> 1;
        int targetY = topBar.getHeight() + (MainCanvas.screenHeight - topBar.getHeight() - arrowSprite.getHeight() >> 1);
        if (cx != targetX) {
            shiftX = targetX - cx;
        }
        if (cy != targetY) {
            shiftY = targetY - cy;
        }
        if (shiftX != 0) {
            for (int i = 0; i < tileCount; i++) {
                tileX[i] += shiftX;
            }
        }
        if (shiftY != 0) {
            for (int i = 0; i < tileCount; i++) {
                tileY[i] += shiftY;
            }
        }
    }

    private void clearSelection() {
        for (int i = 0; i < 2; i++) {
            if (selectedTiles[i] != -128) {
                selectedTiles[i] = -128;
                selectedTypes[i] = -128;
            }
        }
    }

    private void resetHints() {
        hintTimer = 15000;
        hintTiles[0] = -128;
        hintTiles[1] = -128;
        hintActive = false;
    }

    /** Locks the lower layers during the tutorial. */
    private void resetTileStates() {
        // Lesson 0 locks layers 0 to 3, lesson 1 layers 0 to 2, lesson 2 layers 0 and 1, lesson 3
        // layer 0, and lesson 4 nothing; locked tiles become blocked and shaded.
        int disableCount = 0;
        switch (bonusKind) {
            case 0:
                disableCount = 4;
                break;
            case 1:
                disableCount = 3;
                break;
            case 2:
                disableCount = 2;
                break;
            case 3:
                disableCount = 1;
                break;
            default:
                break;
        }
        if (disableCount > 0) {
            for (int i = 0; i < tileCount; i++) {
                if (tileLayers[i] < disableCount) {
                    tileFree[i] = -128;
                    tileState[i] = 2;
                }
            }
        }
    }

    private void checkDeadlock() {
        // Called when no free pair exists; marks the board stuck and decides whether a shuffle is
        // offered.
        hasNoMoreMoves = true;
        if (gameMode != 2) {
            // With fewer than two free tiles noMatchesLeft is set without a search; otherwise any
            // pair among all alive tiles, free or not, means a shuffle can still help.
            int freeCount = 0;
            for (int i = 0; i < tileCount; i++) {
                if (tileFree[i] != -128 && tileAlive[i] != -128) {
                    freeCount++;
                }
            }
            // A shuffle helps only if some pair still exists on the board
            boolean found = false;
            if (freeCount > 1) {
                outer:
                for (int a = 0; a < tileCount; a++) {
                    if (tileAlive[a] != -128) {
                        for (int b = 0; b < tileCount; b++) {
                            if (tileAlive[b] != -128 && a != b
                                    && (tileType(a) == 0 && tileType(b) == 0 && tileTypes[a] == tileTypes[b]
                                    || tileType(a) == 1 && tileType(b) == 1 && tileTypes[a] == tileTypes[b]
                                    || tileType(a) == 2 && tileType(b) == 2 && tileTypes[a] == tileTypes[b]
                                    || tileType(a) == 3 && tileType(b) == 3 && tileTypes[a] == tileTypes[b]
                                    || tileType(a) == 4 && tileType(b) == 4 && tileTypes[a] == tileTypes[b]
                                    || tileType(a) == 6 && tileType(b) == 6
                                    || tileType(a) == 5 && tileType(b) == 5)) {
                                found = true;
                                break outer;
                            }
                        }
                    }
                }
            }
            if (!found) {
                noMatchesLeft = true;
            }
        } else {
            // Mode 2 has no shuffle, so a stuck board there always counts as having no matches
            // left.
            noMatchesLeft = true;
        }
        // Clears hints, picks the message for the stuck state and opens the popup.
        resetHints();
        updatePopupText();
        popupShown = true;
    }

    private void clearDialogs() {
        hidePopup();
        // Hides the popup and clears both stuck flags; checkNoMoves calls this after every move
        // that leaves a free pair.
        hasNoMoreMoves = false;
        noMatchesLeft = false;
    }

    // ── Floating score texts ──────────────────────────────────────────────
    private void showFloatingText(int value, int x, int y) {
        // Uses the first free slot; when all ten are busy the text is dropped.
        for (int i = 0; i < floatTimers.length; i++) {
            if (floatTimers[i] <= 0) {
                floatTimers[i] = 1;
                floatValues[i] = value;
                floatX[i] = x;
                floatY[i] = y - (font.getLineHeight() >> 1);
                return;
            }
        }
    }

    private void matchTiles() {
        // Removes the two selected tiles: pushes them on the undo stack, updates the combo and
        // score, spawns effects, then recomputes free states and checks for a stuck board.
        matchingPair = true;
        // The pair goes at positions tilesLeft and tilesLeft + 1 before the count grows, so the
        // last pair always sits just below tilesLeft.
        matchedPairs[tilesLeft] = selectedTiles[0];
        matchedPairs[tilesLeft + 1] = selectedTiles[1];
        tilesLeft += 2;
        resetHints();
        // The first match after a quiet spell only opens the window; later matches within 4000 ms
        // count toward the multiplier.
        if (!comboActive) {
            comboCount = 0;
            comboTimer = 0;
            comboActive = true;
        } else {
            // Each counted match restarts the 4000 ms window.
            comboTimer = 0;
            if (gameMode != 3) {
                comboCount++;
            } else if (gameMode == 3 && bonusKind == 1 && bonusStep == 3) {
                // In tutorial lesson 1 step 3, the matches that bring the count to 10 and 12 each
                // add 2, raising the multiplier at once to show the combo.
                if (tilesLeft == 10) {
                    comboCount += 2;
                } else if (tilesLeft == 12) {
                    comboCount += 2;
                }
            }
            // Every second counted match raises the multiplier: matches one, two and three in a
            // row score 100, 100 and 200.
            if (comboCount == 2) {
                comboCount = 0;
                comboMultiplier++;
            }
        }
        if (gameMode == 3) {
            switch (bonusKind) {
                case 0:
                    // Scripted stop points: the tutorial pauses 8 frames and then advances when
                    // the removed count reaches the step's target.
                    if (bonusStep == 4 && tilesLeft == 2 || bonusStep == 6 && tilesLeft == 6) {
                        pauseTicks = 8;
                    }
                    break;
                case 1:
                    if (bonusStep == 3 && tilesLeft == 12) {
                        pauseTicks = 8;
                    }
                    break;
                case 2:
                    if (bonusStep == 1 && tilesLeft == 16) {
                        pauseTicks = 8;
                    }
                    break;
                case 3:
                    if (bonusStep == 1 && tilesLeft == 18 || bonusStep == 5 && tilesLeft == 20) {
                        pauseTicks = 8;
                    }
                    break;
                case 4:
                    if (bonusStep == 1 && tilesLeft == 26) {
                        pauseTicks = 8;
                    }
                    break;
                default:
                    break;
            }
        }
        // Scored after the combo update, so the match that raises the multiplier already uses the
        // new value.
        int matchScore = 100 * comboMultiplier;
        matchCount++;
        totalPoints += matchScore;
        int halfW = tileSprite.getWidth() - (tileOffsetX << 1) >> 1;
        int halfH = tileSprite.getHeight() - tileHeightAdj - tileOffsetY >> 1;
        // The matched tiles keep showing for 5 frames as plain faces while particles burst from
        // both centres.
        highlightTimer = 5;
        for (int i = 0; i < 2; i++) {
            highlightTiles[i] = selectedTiles[i];
            int ex = tileX[selectedTiles[i]] + halfW;
            int ey = tileY[selectedTiles[i]] + halfH;
            spawnParticles(ex, ey, 5, 10, 30);
            // The floating score appears at the second tile, and not in the tutorial.
            if (i == 1 && gameMode != 3) {
                showFloatingText(matchScore, tileX[selectedTiles[1]] + halfW, tileY[selectedTiles[1]] + halfH);
            }
        }
        tileAlive[selectedTiles[0]] = -128;
        tileAlive[selectedTiles[1]] = -128;
        clearSelection();
        // Removing a pair can free the neighbours and tiles below it.
        updateTileStates();
        // The tutorial re-applies its layer locks, and lesson 1 step 0 keeps everything blocked.
        if (gameMode == 3) {
            resetTileStates();
            if (bonusKind == 1 && bonusStep == 0) {
                resetTileStates2();
            }
        }
        if (gameMode != 3) {
            checkNoMoves();
        }
        matchingPair = false;
    }

    /** Spawns a burst of particles spreading into all four quadrants. */
    private void spawnParticles(int x, int y, int magnitude, int speedRange, int particles) {
        // Splits the particles into four equal runs, one per quadrant (+x+y, -x+y, -x-y, +x-y),
        // each with random offsets within sparkSpread and a speed of 5 plus a random value below
        // speedRange.
        int spreadX = sparkSpread;
        int spreadY = sparkSpread;
        for (int i = 0; i < particles; i++) {
            int speed = 5 + Rng.randomInt(speedRange);
            int decay = Rng.randomInt(12);
            int dx;
            int dy;
            if (i < particles >> 2) {
                dx = Rng.randomInt(spreadX);
                dy = Rng.randomInt(spreadY);
            } else if (i < particles >> 1) {
                dx = -Rng.randomInt(spreadX);
                dy = Rng.randomInt(spreadY);
            } else if (i < (particles >> 1) + (particles >> 2)) {
                dx = -Rng.randomInt(spreadX);
                dy = -Rng.randomInt(spreadY);
            } else {
                dx = Rng.randomInt(spreadX);
                dy = -Rng.randomInt(spreadY);
            }
            // Zero acceleration; decay and speed come from the random values above.
            Particles.spawnSprite(x, y, dx, dy, 0, 0, particleSprite, decay, speed);
        }
    }

    private void showStarsEffect() {
        spawnParticles(MainCanvas.screenWidth >> 1, iconY + (starSprite.getHeight() >> 1), 5, 25, 40);
    }

    private void showResultEffect() {
        spawnParticles(MainCanvas.screenWidth >> 1, messageY + (font.getLineHeight() >> 1), 5, 25, 40);
    }

    private void showEndEffect() {
        spawnParticles(MainCanvas.screenWidth >> 1, centerRect.getCenterY(), 5, 25, 40);
    }

    /**
     * Burst at the centre of the bar marker, marking a crossed time threshold.
     */
    private void showBonusEffect() {
        spawnParticles(barX + (progressMarker.getWidth() >> 1), barY + (progressMarker.getHeight() >> 1), 5, 10, 30);
    }

    /** Lays out the result summary rows. */
    private void layoutHud() {
        // In tutorial lesson 4 after step 0, the celebration is armed again before the rows are
        // laid out.
        if (gameMode == 3 && bonusKind == 4 && bonusStep > 0) {
            startBonus();
        }
        resetResultStats();
        // Screens below 320x480 tighten the rows by half a line, and screens below 176x220 by a
        // whole line plus an extra quarter-line pull.
        int shrink = 0;
        int tight = 0;
        if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
            if (MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 220) {
                shrink = font.getLineHeight() >> 1;
            } else {
                shrink = font.getLineHeight();
                tight = font.getLineHeight() >> 2;
            }
        }
        // Total block height is six lines, a quarter line and the star height; with 20-pixel lines
        // and 40-pixel stars that is 165, so the block starts 82 pixels above boardCenterY.
        int totalH = font.getLineHeight() * 6 + (font.getLineHeight() >> 2) + starSprite.getHeight() - shrink;
        int rowY = boardCenterY - (totalH >> 1);
        line1Y = rowY;
        rowY += font.getLineHeight();
        line2Y = rowY;
        rowY += font.getLineHeight();
        line3Y = rowY;
        rowY += font.getLineHeight();
        // The bottom bar sits a quarter line below the third row, centred on that line.
        bottomBarY = rowY + (font.getLineHeight() >> 2) - (bottomBar.getHeight() >> 1) - tight;
        rowY += font.getLineHeight() >> 1;
        headerTextY = rowY - (tight << 1);
        rowY += font.getLineHeight() + (font.getLineHeight() >> 1) - (shrink >> 1);
        iconY = rowY - (tight << 1);
        messageY = rowY + (starSprite.getHeight() + (font.getLineHeight() >> 2) - (shrink >> 1)) - tight;
        // Mode 2 has no undo row, so rows 1 and 3 move half a line toward the gap.
        if (gameMode == 2) {
            line1Y += font.getLineHeight() >> 1;
            line3Y -= font.getLineHeight() >> 1;
        }
        // The button rectangles are rebuilt, and the summary starts with no counting and a 400 ms
        // wait before its first step.
        layoutButtons();
        countingUp = false;
        messageTimer = 400;
    }

    private void startBonus() {
        // Starts the 9600 ms celebration; update counts it down and a tap cuts it to 100 ms.
        bonusActive = true;
        bonusTimer = 9600;
    }

    private void checkNoMoves() {
        // Stuck means no free pair while tiles remain and the celebration has not started;
        // otherwise any stuck popup and flags are cleared.
        if (!hasMatchingPair() && !bonusActive && tilesLeft < tileCount) {
            checkDeadlock();
            return;
        }
        clearDialogs();
    }

    private void resetTileStates2() {
        // Blocks and shades every tile; used by the tutorial while only messages are shown and at
        // the start of layoutTiles.
        for (int i = 0; i < tileCount; i++) {
            tileFree[i] = -128;
            tileState[i] = 2;
        }
    }

    /** A tile is blocked when both sides are covered or a tile lies on top of it. */
    private void updateTileStates() {
        // Neighbours on the same layer sit two columns away, within one row up or down; a tile
        // with alive neighbours on both sides is blocked.
        for (int i = 0; i < tileCount; i++) {
            tileFree[i] = 1;
            tileState[i] = 1;
            boolean leftBlocked = false;
            boolean rightBlocked = false;
            for (int j = 0; j < tileCount; j++) {
                // Removed tiles never block, so states change as pairs are removed or undone.
                if (tileAlive[j] != -128 && tileLayers[j] == tileLayers[i]) {
                    for (int r = 0; r < 3; r++) {
                        if (tileCols[j] == tileCols[i] - 2 && tileRows[j] == tileRows[i] - 1 + r && !leftBlocked) {
                            leftBlocked = true;
                        }
                        if (tileCols[j] == tileCols[i] + 2 && tileRows[j] == tileRows[i] - 1 + r && !rightBlocked) {
                            rightBlocked = true;
                        }
                    }
                }
            }
            if (leftBlocked && rightBlocked) {
                tileFree[i] = -128;
                // Blocked tiles are shaded only in the tutorial or when hints are on; in mode 2
                // they keep the free look.
                if (gameMode == 3 || hintsEnabled && gameMode != 2) {
                    tileState[i] = 2;
                }
            }
            // Any alive tile on the next layer within one column and one row, in half-tile units,
            // covers the tile; tiles on layer 12 or above skip this check.
            if (tileLayers[i] < 12) {
                for (int j = 0; j < tileCount; j++) {
                    if (tileAlive[j] != -128 && tileLayers[j] == tileLayers[i] + 1) {
                        for (int r = 0; r < 3; r++) {
                            for (int cc = 0; cc < 3; cc++) {
                                if (tileCols[j] == tileCols[i] - 1 + r && tileRows[j] == tileRows[i] - 1 + cc) {
                                    tileFree[i] = -128;
                                    if (gameMode == 3 || hintsEnabled && gameMode != 2) {
                                        tileState[i] = 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The tutorial locks always override the computed states.
        if (gameMode == 3) {
            resetTileStates();
        }
    }

    private boolean hasMatchingPair() {
        // True when two different free, alive tiles match by the same rules as a tap; fewer than
        // two free tiles answer false at once.
        int freeCount = 0;
        for (int i = 0; i < tileCount; i++) {
            if (tileFree[i] != -128 && tileAlive[i] != -128) {
                freeCount++;
            }
        }
        if (freeCount <= 1) {
            return false;
        }
        for (int a = 0; a < tileCount; a++) {
            if (tileFree[a] == -128 || tileAlive[a] == -128) {
                continue;
            }
            for (int b = 0; b < tileCount; b++) {
                if (tileFree[b] != -128 && tileAlive[b] != -128 && a != b) {
                    if (tileType(a) == 0 && tileType(b) == 0 && tileTypes[a] == tileTypes[b]
                            || tileType(a) == 1 && tileType(b) == 1 && tileTypes[a] == tileTypes[b]
                            || tileType(a) == 2 && tileType(b) == 2 && tileTypes[a] == tileTypes[b]
                            || tileType(a) == 3 && tileType(b) == 3 && tileTypes[a] == tileTypes[b]
                            || tileType(a) == 4 && tileType(b) == 4 && tileTypes[a] == tileTypes[b]
                            || tileType(a) == 6 && tileType(b) == 6
                            || tileType(a) == 5 && tileType(b) == 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setHighlighted(int softkeyIndex) {
        // Shows the button as pressed and starts the 3-frame delay after which update clears it
        // and runs any pending action.
        buttonPressed[softkeyIndex] = true;
        pendingTimer = 3;
    }

    private void clearHighlights() {
        for (int i = 0; i < buttonPressed.length; i++) {
            if (buttonPressed[i]) {
                buttonPressed[i] = false;
            }
        }
    }

    private void undoMatch() {
        // Returns the last removed pair to the board if at least one pair was removed and undos
        // remain; otherwise it does nothing.
        busy++;
        if (tilesLeft >= 2 && undosUsed < undoLimit) {
            if (gameMode != 3) {
                setHighlighted(1);
            }
            // Undos in the tutorial count toward undosUsed too.
            undosUsed++;
            clearSelection();
            resetHints();
            clearCounters();
            // Each undo costs 200 points, floored at 0, and drops one match from the count.
            totalPoints -= 200;
            if (totalPoints < 0) {
                totalPoints = 0;
            }
            if (matchCount > 0) {
                matchCount--;
            }
            // Pops the top two entries of the matchedPairs stack and revives those tiles.
            tileAlive[matchedPairs[tilesLeft - 1]] = 1;
            tileAlive[matchedPairs[tilesLeft - 2]] = 1;
            matchedPairs[tilesLeft - 1] = -128;
            matchedPairs[tilesLeft - 2] = -128;
            tilesLeft -= 2;
            // maxLayer and the free states must be refreshed because revived tiles can block
            // others again.
            computeMaxLayer();
            updateTileStates();
            // Outside the tutorial, a -200 text rises from the undo button and the stuck state is
            // checked again.
            if (gameMode != 3) {
                showFloatingText(-200, buttonRects[1].getCenterX(), buttonRects[1].getCenterY());
                if (!hasMatchingPair()) {
                    checkDeadlock();
                } else {
                    clearDialogs();
                }
            }
        }
        busy--;
    }

    private void shuffleTiles() {
        // Deals the symbols of the alive tiles again so that free tiles receive matching pairs
        // first; it calls itself until the result has a free pair.
        busy++;
        setHighlighted(1);
        clearSelection();
        resetHints();
        clearCounters();
        // Collects the alive symbols and blanks them on the board, so -128 marks the slots still
        // to be filled.
        int aliveCount = 0;
        int m = 0;
        byte[] aliveTypes = new byte[tileCount];
        byte[] shuffled = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            aliveTypes[i] = -128;
            shuffled[i] = -128;
        }
        for (int i = 0; i < tileCount; i++) {
            if (tileAlive[i] != -128) {
                aliveTypes[aliveCount] = tileTypes[i];
                aliveCount++;
                tileTypes[i] = -128;
            }
        }
        // Put matching pairs first so that free tiles get a pair
        for (int i = 0; i < aliveCount; i++) {
            // Greedy pairing: each unused symbol is joined to the first unused partner it matches,
            // and both are appended to shuffled.
            if (aliveTypes[i] == -128) {
                continue;
            }
            for (int j = 0; j < aliveCount; j++) {
                if (aliveTypes[j] != -128 && i != j) {
                    if (tileTypeOf(i, aliveTypes) == 0 && tileTypeOf(j, aliveTypes) == 0 && aliveTypes[i] == aliveTypes[j]
                            || tileTypeOf(i, aliveTypes) == 1 && tileTypeOf(j, aliveTypes) == 1 && aliveTypes[i] == aliveTypes[j]
                            || tileTypeOf(i, aliveTypes) == 2 && tileTypeOf(j, aliveTypes) == 2 && aliveTypes[i] == aliveTypes[j]
                            || tileTypeOf(i, aliveTypes) == 3 && tileTypeOf(j, aliveTypes) == 3 && aliveTypes[i] == aliveTypes[j]
                            || tileTypeOf(i, aliveTypes) == 4 && tileTypeOf(j, aliveTypes) == 4 && aliveTypes[i] == aliveTypes[j]
                            || tileTypeOf(i, aliveTypes) == 6 && tileTypeOf(j, aliveTypes) == 6
                            || tileTypeOf(i, aliveTypes) == 5 && tileTypeOf(j, aliveTypes) == 5) {
                        shuffled[m] = aliveTypes[i];
                        shuffled[m + 1] = aliveTypes[j];
                        m += 2;
                        aliveTypes[i] = -128;
                        aliveTypes[j] = -128;
                        break;
                    }
                }
            }
        }
        // Symbols without a partner follow the pairs.
        for (int i = 0; i < aliveCount; i++) {
            if (aliveTypes[i] != -128) {
                shuffled[m] = aliveTypes[i];
                m++;
                aliveTypes[i] = -128;
            }
        }
        int idx = 0;
        // Free tiles take symbols first, from the highest ID down, so the first free tiles receive
        // whole matching pairs.
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileAlive[i] != -128 && tileTypes[i] == -128 && tileFree[i] != -128) {
                tileTypes[i] = shuffled[idx];
                shuffled[idx] = -128;
                idx++;
            }
        }
        // Blocked tiles take what remains, again from the highest ID down.
        for (int i = tileCount - 1; i >= 0; i--) {
            if (tileAlive[i] != -128 && tileTypes[i] == -128 && tileFree[i] == -128) {
                tileTypes[i] = shuffled[idx];
                shuffled[idx] = -128;
                idx++;
            }
        }
        computeMaxLayer();
        updateTileStates();
        // States are recomputed; if there is still no free pair, the whole shuffle repeats.
        if (!hasMatchingPair()) {
            shuffleTiles();
        } else {
            clearDialogs();
        }
        busy--;
    }

    private void resetLevel(boolean reload) {
        // Puts the level back to its starting state and deals fresh symbols; the tutorial always
        // uses the fixed TutorialLayout symbols.
        popupShown = false;
        hasNoMoreMoves = false;
        noMatchesLeft = false;
        tapping = false;
        matchingPair = false;
        bonusActive = false;
        resetHints();
        clearCounters();
        elapsedTime = 0;
        matchCount = 0;
        totalPoints = 0;
        levelScore = 0;
        starsEarned = 0;
        undosUsed = 0;
        shownMatches = 0;
        shownUndos = 0;
        shownTime = 0;
        shownScore = 0;
        shownStars = 0;
        showBest = false;
        bestBeaten = false;
        clearSelection();
        // Every tile is alive again and the undo stack is emptied.
        for (int i = 0; i < tileCount; i++) {
            tileAlive[i] = 1;
            matchedPairs[i] = -128;
        }
        tilesLeft = 0;
        computeMaxLayer();
        if (gameMode == 3) {
            tileTypes = new byte[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileTypes[i] = TutorialLayout.types[i];
            }
            return;
        }
        byte[] fl = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileTypes[i] = -128;
            fl[i] = -128;
        }
        // Build the pairs of each group, then deal them in random order
        byte[] counts = LevelTable.getTypeCounts(gameMode, levelNumber);
        // For each group, counts[t] tiles become counts[t] / 2 pairs; the symbols start at a
        // random offset and cycle through the group's size, so offset 7 in a group of 9 gives 7,
        // 8, 0, 1.
        int pos = 0;
        for (int t = 0; t < 7; t++) {
            if (counts[t] <= 0) {
                continue;
            }
            int first = 0;
            switch (t) {
                case 0:
                case 1:
                case 2:
                    first = Rng.randomInt(LevelTable.getTypeSize(0));
                    break;
                case 3:
                    first = Rng.randomInt(LevelTable.getTypeSize(3));
                    break;
                case 4:
                    first = Rng.randomInt(LevelTable.getTypeSize(4));
                    break;
                case 5:
                case 6:
                    first = Rng.randomInt(LevelTable.getTypeSize(5));
                    break;
                default:
                    break;
            }
            int count = counts[t] >> 1;
            for (int j = 0; j < count; j++) {
                switch (t) {
                    case 0:
                        fl[pos] = (byte) first;
                        fl[pos + 1] = fl[pos];
                        first = (first + 1) % LevelTable.getTypeSize(0);
                        break;
                    case 1:
                        fl[pos] = (byte) (first + 16);
                        fl[pos + 1] = fl[pos];
                        first = (first + 1) % LevelTable.getTypeSize(1);
                        break;
                    case 2:
                        fl[pos] = (byte) (first + 25);
                        fl[pos + 1] = fl[pos];
                        first = (first + 1) % LevelTable.getTypeSize(2);
                        break;
                    case 3:
                        fl[pos] = (byte) (first + 9);
                        fl[pos + 1] = fl[pos];
                        first = (first + 1) % LevelTable.getTypeSize(3);
                        break;
                    case 4:
                        fl[pos] = (byte) (first + 13);
                        fl[pos + 1] = fl[pos];
                        first = (first + 1) % LevelTable.getTypeSize(4);
                        break;
                    // Groups 5 and 6 pair two consecutive but different symbols, 38 + 2f with 39 +
                    // 2f, and 34 + 2f with 35 + 2f, which match because those groups ignore the
                    // exact symbol.
                    case 5:
                        fl[pos] = (byte) (38 + (first << 1));
                        fl[pos + 1] = (byte) (fl[pos] + 1);
                        first = (first + 1) % LevelTable.getTypeSize(5);
                        break;
                    case 6:
                        fl[pos] = (byte) (34 + (first << 1));
                        fl[pos + 1] = (byte) (fl[pos] + 1);
                        first = (first + 1) % LevelTable.getTypeSize(6);
                        break;
                    default:
                        break;
                }
                pos += 2;
            }
        }
        // Places the pairs in random order: each pick takes a random even index, moves forward two
        // at a time past used pairs, and puts both symbols of that pair on the next two tile IDs.
        byte[] src = fl;
        int j = 0;
        // One pair per iteration, so it expects the group counts to add up to tileCount and fill
        // every even slot.
        for (int i = 0; i < tileCount >> 1; i++) {
            int k = Rng.randomInt(tileCount >> 1) << 1;
            while (src[k] == -128) {
                k = (k + 2) % tileCount;
            }
            // Index k is even and tileCount even, so other stays inside the pair; the wrap to 0
            // only guards the last slot.
            int other = k + 1;
            if (other == tileCount) {
                other = 0;
            }
            tileTypes[j] = src[k];
            tileTypes[j + 1] = src[other];
            j += 2;
            src[k] = -128;
            src[other] = -128;
        }
    }

    // ── Popup text ───────────────────────────────────────────────────────
    private void createPopupText() {
        // A new wrapped text on the main font; updatePopupText must run before it is painted.
        popupFont = new WrappedText(font);
    }

    private void updatePopupText() {
        // The tutorial uses its own message area; other modes centre popupRect on the panel and
        // pick the message from the game state.
        if (gameMode == 3) {
            updateHelpText();
            return;
        }
        int px = (MainCanvas.screenWidth >> 1) - (popupW >> 1);
        int py = centerRect.getCenterY() - (popupH >> 1);
        popupRect = new Rect(px, py, popupW, popupH);
        if (bonusActive) {
            // The end-of-level message is one of ten texts, chosen by Rng.randomInt(10).
            switch (Rng.randomInt(10)) {
                case 0:
                    popupFont.setText(ResourceLoader.texts[0].get(117), popupRect.width);
                    return;
                case 1:
                    popupFont.setText(ResourceLoader.texts[0].get(118), popupRect.width);
                    return;
                case 2:
                    popupFont.setText(ResourceLoader.texts[0].get(119), popupRect.width);
                    return;
                case 3:
                    popupFont.setText(ResourceLoader.texts[0].get(120), popupRect.width);
                    return;
                case 4:
                    popupFont.setText(ResourceLoader.texts[0].get(121), popupRect.width);
                    return;
                case 5:
                    popupFont.setText(ResourceLoader.texts[0].get(122), popupRect.width);
                    return;
                case 6:
                    popupFont.setText(ResourceLoader.texts[0].get(123), popupRect.width);
                    return;
                case 7:
                    popupFont.setText(ResourceLoader.texts[0].get(124), popupRect.width);
                    return;
                case 8:
                    popupFont.setText(ResourceLoader.texts[0].get(125), popupRect.width);
                    return;
                default:
                    popupFont.setText(ResourceLoader.texts[0].get(126), popupRect.width);
                    return;
            }
        }
        // When stuck, the text depends on whether a shuffle is still possible.
        if (!noMatchesLeft) {
            popupFont.setText(ResourceLoader.texts[0].get(112), popupRect.width);
            return;
        }
        popupFont.setText(ResourceLoader.texts[0].get(114), popupRect.width);
    }

    private void layoutButtons() {
        // The three buttons sit along the bottom edge; the side buttons keep a margin of an eighth
        // of the button width.
        int bx = arrowSprite.getWidth() >> 3;
        int by = MainCanvas.screenHeight - arrowSprite.getHeight();
        // Screens 160 pixels tall or less, or exactly 220, push the row down by an eighth of the
        // button height.
        if (MainCanvas.screenHeight <= 160 || MainCanvas.screenHeight == 220) {
            by += arrowSprite.getHeight() >> 3;
        }
        buttonRects = new Rect[3];
        buttonRects[0] = new Rect(bx, by, arrowSprite.getWidth(), arrowSprite.getHeight());
        buttonRects[1] = new Rect((MainCanvas.screenWidth >> 1) - (arrowSprite.getWidth() >> 1), by, arrowSprite.getWidth(), arrowSprite.getHeight());
        buttonRects[2] = new Rect(MainCanvas.screenWidth - arrowSprite.getWidth() - bx, by, arrowSprite.getWidth(), arrowSprite.getHeight());
    }

    // ── Save/Load game state ─────────────────────────────────────────────
    private void loadLevelData() {
        // The tutorial board has a fixed 26 tiles from TutorialLayout; other modes read layer,
        // column and row per tile from LevelData.
        tileCount = 0;
        if (gameMode == 3) {
            tileCount = 26;
            tileLayers = new byte[tileCount];
            tileCols = new byte[tileCount];
            tileRows = new byte[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileLayers[i] = TutorialLayout.layers[i];
                tileCols[i] = TutorialLayout.cols[i];
                tileRows[i] = TutorialLayout.rows[i];
            }
            return;
        }
        LevelData ld = new LevelData();
        try {
            ld.load(gameMode, levelNumber);
            tileCount = ld.count;
            tileLayers = new byte[tileCount];
            tileCols = new byte[tileCount];
            tileRows = new byte[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileLayers[i] = ld.layers[i];
                tileCols[i] = ld.cols[i];
                tileRows[i] = ld.rows[i];
            }
        } catch (IOException e) {
            // If loading throws, the error is printed and tileCount stays 0.
            e.printStackTrace();
        }
    }

    private void saveGame() {
        // Writes a snapshot of the session to the mode's slot; positions and states are not stored
        // and are rebuilt on load.
        busy++;
        switch (gameMode) {
            case 0: {
                LevelSave save = new LevelSave();
                save.level = levelNumber;
                save.matchCount = matchCount;
                save.totalPoints = totalPoints;
                save.elapsed = elapsedTime;
                save.timeLimit = timeLimit;
                save.tilesLeft = tilesLeft;
                save.tileCount = tileCount;
                save.phase = phase;
                save.comboCount = comboCount;
                save.comboTimer = comboTimer;
                save.comboMultiplier = comboMultiplier;
                save.resultPhase = resultPhase;
                save.levelScore = levelScore;
                save.undosUsed = undosUsed;
                save.starsEarned = starsEarned;
                save.shownMatches = shownMatches;
                save.shownUndos = shownUndos;
                save.shownTime = shownTime;
                save.shownScore = shownScore;
                save.shownStars = shownStars;
                save.tileTypes = new byte[tileCount];
                save.matchedPairs = new int[tileCount];
                save.tileAlive = new byte[tileCount];
                save.selected = new int[2];
                save.selectedTypes = new byte[2];
                save.hintTiles = new int[2];
                for (int i = 0; i < tileCount; i++) {
                    save.tileTypes[i] = tileTypes[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    save.matchedPairs[i] = matchedPairs[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    save.tileAlive[i] = tileAlive[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.selected[i] = selectedTiles[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.selectedTypes[i] = selectedTypes[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.hintTiles[i] = hintTiles[i];
                }
                save.hasNoMoreMoves = hasNoMoreMoves;
                save.noMatchesLeft = noMatchesLeft;
                save.hintActive = hintActive;
                save.popupShown = popupShown;
                save.bonusActive = bonusActive;
                save.showBest = showBest;
                save.bestBeaten = bestBeaten;
                // Store 1 holds mode 0, 2 holds mode 1 and 3 holds mode 2; each is created if
                // missing, written and released.
                SaveManager.select(1);
                if (!SaveManager.stores[1].exists()) {
                    SaveManager.stores[1].create();
                }
                SaveManager.gameSave0.save(save);
                SaveManager.stores[1].save();
                SaveManager.release(1);
                break;
            }
            case 1: {
                LevelSave save = new LevelSave();
                save.level = levelNumber;
                save.matchCount = matchCount;
                save.totalPoints = totalPoints;
                save.elapsed = elapsedTime;
                save.timeLimit = timeLimit;
                save.tilesLeft = tilesLeft;
                save.tileCount = tileCount;
                save.phase = phase;
                save.comboCount = comboCount;
                save.comboTimer = comboTimer;
                save.comboMultiplier = comboMultiplier;
                save.resultPhase = resultPhase;
                save.levelScore = levelScore;
                save.undosUsed = undosUsed;
                save.starsEarned = starsEarned;
                save.shownMatches = shownMatches;
                save.shownUndos = shownUndos;
                save.shownTime = shownTime;
                save.shownScore = shownScore;
                save.shownStars = shownStars;
                save.tileTypes = new byte[tileCount];
                save.matchedPairs = new int[tileCount];
                save.tileAlive = new byte[tileCount];
                save.selected = new int[2];
                save.selectedTypes = new byte[2];
                save.hintTiles = new int[2];
                for (int i = 0; i < tileCount; i++) {
                    save.tileTypes[i] = tileTypes[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    save.matchedPairs[i] = matchedPairs[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    save.tileAlive[i] = tileAlive[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.selected[i] = selectedTiles[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.selectedTypes[i] = selectedTypes[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.hintTiles[i] = hintTiles[i];
                }
                save.hasNoMoreMoves = hasNoMoreMoves;
                save.noMatchesLeft = noMatchesLeft;
                save.hintActive = hintActive;
                save.popupShown = popupShown;
                save.bonusActive = bonusActive;
                save.showBest = showBest;
                save.bestBeaten = bestBeaten;
                SaveManager.select(2);
                if (!SaveManager.stores[2].exists()) {
                    SaveManager.stores[2].create();
                }
                SaveManager.gameSave1.save(save);
                SaveManager.stores[2].save();
                SaveManager.release(2);
                break;
            }
            case 2: {
                LevelSave save = new LevelSave();
                save.level = levelNumber;
                save.matchCount = matchCount;
                save.totalPoints = totalPoints;
                save.elapsed = elapsedTime;
                save.timeLimit = timeLimit;
                save.tilesLeft = tilesLeft;
                save.tileCount = tileCount;
                save.phase = phase;
                save.comboCount = comboCount;
                save.comboTimer = comboTimer;
                save.comboMultiplier = comboMultiplier;
                save.resultPhase = resultPhase;
                save.levelScore = levelScore;
                save.undosUsed = undosUsed;
                save.starsEarned = starsEarned;
                save.shownMatches = shownMatches;
                save.shownUndos = shownUndos;
                save.shownTime = shownTime;
                save.shownScore = shownScore;
                save.shownStars = shownStars;
                save.tileTypes = new byte[tileCount];
                save.matchedPairs = new int[tileCount];
                save.tileAlive = new byte[tileCount];
                save.selected = new int[2];
                save.selectedTypes = new byte[2];
                save.hintTiles = new int[2];
                for (int i = 0; i < tileCount; i++) {
                    save.tileTypes[i] = tileTypes[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    save.matchedPairs[i] = matchedPairs[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    save.tileAlive[i] = tileAlive[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.selected[i] = selectedTiles[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.selectedTypes[i] = selectedTypes[i];
                }
                for (int i = 0; i < 2; i++) {
                    save.hintTiles[i] = hintTiles[i];
                }
                save.hasNoMoreMoves = hasNoMoreMoves;
                save.noMatchesLeft = noMatchesLeft;
                save.hintActive = hintActive;
                save.popupShown = popupShown;
                save.bonusActive = bonusActive;
                save.showBest = showBest;
                save.bestBeaten = bestBeaten;
                SaveManager.select(3);
                if (!SaveManager.stores[3].exists()) {
                    SaveManager.stores[3].create();
                }
                SaveManager.gameSave2.save(save);
                SaveManager.stores[3].save();
                SaveManager.release(3);
                break;
            }
            case 3: {
                BonusSave bo = new BonusSave();
                bo.bonusKind = bonusKind;
                bo.bonusStep = bonusStep;
                bo.bonusRemaining = bonusRemaining;
                bo.matchCount = matchCount;
                bo.elapsed = elapsedTime;
                bo.tilesLeft = tilesLeft;
                bo.tileCount = tileCount;
                bo.phase = phase;
                bo.comboCount = comboCount;
                bo.comboTimer = comboTimer;
                bo.comboMultiplier = comboMultiplier;
                bo.tileTypes = new byte[tileCount];
                bo.matchedPairs = new int[tileCount];
                bo.tileAlive = new byte[tileCount];
                bo.selected = new int[2];
                bo.selectedTypes = new byte[2];
                bo.hintTiles = new int[2];
                for (int i = 0; i < tileCount; i++) {
                    bo.tileTypes[i] = tileTypes[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    bo.matchedPairs[i] = matchedPairs[i];
                }
                for (int i = 0; i < tileCount; i++) {
                    bo.tileAlive[i] = tileAlive[i];
                }
                for (int i = 0; i < 2; i++) {
                    bo.selected[i] = selectedTiles[i];
                }
                for (int i = 0; i < 2; i++) {
                    bo.selectedTypes[i] = selectedTypes[i];
                }
                for (int i = 0; i < 2; i++) {
                    bo.hintTiles[i] = hintTiles[i];
                }
                bo.hintActive = hintActive;
                bo.popupShown = popupShown;
                bo.bonusActive = bonusActive;
                SaveManager.select(4);
                if (!SaveManager.stores[4].exists()) {
                    SaveManager.stores[4].create();
                }
                // The tutorial keeps one record: it replaces the first entry when one exists,
                // otherwise it appends one.
                BonusSaves bs = SaveManager.bonusSaves;
                if (bs.records.size() > 0) {
                    bs.records.setElementAt(bo, 0);
                } else {
                    bs.records.addElement(bo);
                }
                SaveManager.stores[4].save();
                SaveManager.release(4);
                break;
            }
            default:
                break;
        }
        System.out.println("GAME SAVED");
        busy--;
    }

    private void deleteSavedGame() {
        // Deletes only the in-progress save of the current mode; the progress stores with best
        // results are kept.
        busy++;
        switch (gameMode) {
            case 0:
                SaveManager.select(1);
                SaveManager.stores[1].delete();
                SaveManager.release(1);
                break;
            case 1:
                SaveManager.select(2);
                SaveManager.stores[2].delete();
                SaveManager.release(2);
                break;
            case 2:
                SaveManager.select(3);
                SaveManager.stores[3].delete();
                SaveManager.release(3);
                break;
            case 3:
                SaveManager.select(4);
                SaveManager.stores[4].delete();
                SaveManager.release(4);
                break;
            default:
                break;
        }
        System.out.println("SAVED GAME DELETED");
        busy--;
    }

    private void advanceBonusPhase() {
        // Summary steps: 1 counts matches, 2 shows the score, 3 counts undos, 4 applies their
        // penalty, 5 counts time and rates stars, 6 reveals new stars, 7 shows the new best, and 8
        // waits for confirmation.
        switch (resultPhase) {
            case 0:
                // The summary score starts from the running points, and the shown counters start
                // at zero.
                levelScore = totalPoints;
                shownMatches = 0;
                shownUndos = 0;
                shownTime = 0;
                shownScore = 0;
                shownStars = bestBonus > 0 ? bestBonus : 0;
                showBest = false;
                bestBeaten = false;
                resultPhase = 1;
                countingUp = true;
                return;
            case 1:
                // Mode 2 has no undos, so it skips the undo row and its penalty.
                if (gameMode == 2) {
                    resultPhase = 4;
                    shownScore = levelScore;
                    return;
                }
                resultPhase = 2;
                shownScore = levelScore;
                return;
            case 2:
                resultPhase = 3;
                countingUp = true;
                return;
            case 3:
                // Each undo costs 200 points
                resultPhase = 4;
                // 5 undos cost 1000 points, and the score never drops below 0.
                levelScore -= undosUsed * 200;
                if (levelScore < 0) {
                    levelScore = 0;
                }
                shownScore = levelScore;
                return;
            case 4:
                resultPhase = 5;
                countingUp = true;
                return;
            case 5:
                // Stars follow the tier of the elapsed time: within goldTime 3, silverTime 2,
                // bronzeTime 1, otherwise 0.
                if (elapsedTime <= goldTime) {
                    starsEarned = 3;
                } else if (elapsedTime <= silverTime) {
                    starsEarned = 2;
                } else if (elapsedTime <= bronzeTime) {
                    starsEarned = 1;
                } else {
                    starsEarned = 0;
                }
                // Stars beyond the stored best get the animated reveal; otherwise a better score
                // goes straight to the new-best step.
                if (starsEarned > bestBonus) {
                    bestBeaten = true;
                    resultPhase = 6;
                    animMs = 500;
                    countingUp = true;
                    return;
                }
                if (levelScore > bestScore) {
                    resultPhase = 7;
                    showBest = true;
                    showResultEffect();
                    return;
                }
                resultPhase = 8;
                showEndEffect();
                return;
            case 6:
                // After the star reveal, the new-best line appears when stars or score improved;
                // otherwise the summary goes to its final step.
                if (!bestBeaten && levelScore <= bestScore) {
                    resultPhase = 8;
                    showEndEffect();
                    return;
                }
                resultPhase = 7;
                showBest = true;
                showResultEffect();
                return;
            case 7:
                resultPhase = 8;
                break;
            default:
                break;
        }
    }

    /** Reads the stored best score and best stars of this level. */
    private void resetResultStats() {
        // Level modes read from progress stores 5, 6 and 7; the tutorial keeps both values at 0.
        busy++;
        bestScore = 0;
        bestBonus = 0;
        switch (gameMode) {
            case 0:
                SaveManager.select(5);
                if (!SaveManager.stores[5].exists()) {
                    SaveManager.stores[5].create();
                }
                // If the store does not load, both bests stay 0, so any positive result counts as
                // a new best.
                if (SaveManager.stores[5].load()) {
                    bestScore = SaveManager.progress0.getScore(levelNumber);
                    bestBonus = SaveManager.progress0.getBonus(levelNumber);
                }
                SaveManager.release(5);
                break;
            case 1:
                SaveManager.select(6);
                if (!SaveManager.stores[6].exists()) {
                    SaveManager.stores[6].create();
                }
                if (SaveManager.stores[6].load()) {
                    bestScore = SaveManager.progress1.getScore(levelNumber);
                    bestBonus = SaveManager.progress1.getBonus(levelNumber);
                }
                SaveManager.release(6);
                break;
            case 2:
                SaveManager.select(7);
                if (!SaveManager.stores[7].exists()) {
                    SaveManager.stores[7].create();
                }
                if (SaveManager.stores[7].load()) {
                    bestScore = SaveManager.progress2.getScore(levelNumber);
                    bestBonus = SaveManager.progress2.getBonus(levelNumber);
                }
                SaveManager.release(7);
                break;
            default:
                break;
        }
        busy--;
    }
}
