/*
 * Runs one level and the screens around it. tick advances logic, paint draws, and
 * onPointerPressed, onPointerDragged and confirmSelection take touches, all branching on the
 * shared int state: 0 play, 1 results, 2 a four-button menu, 3 scrolling help text, 4 a
 * single-text dialog, 5 hand-off to GameScreen2. Pieces and their physics live in the static
 * GameWorld. Each play tick reads the flags and counters GameWorld raises (spawnedFlag,
 * collidedFlag, scoreChangedFlag, spareCounter, entry counts) and turns them into score, combos,
 * end-of-level rounds and the goals of modes 0, 1 and 2 from GameTables. Every state change goes
 * through changeState, which starts a slide out; updateSlide then calls applyNextState and
 * prepareState, which rebuild lines and dialogArea before the new state slides in. start must come
 * before any tick or paint, because it loads the fonts, images and sprites everything else reads
 * and then calls initLevel; stop releases them.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.MenuSettings;
import sk.minotra.GameResources;
import sk.minotra.GameWorld;
import sk.minotra.HudLayout;
import sk.minotra.GameTables;
import sk.minotra.MainCanvas;
import sk.minotra.SpriteFrames;
import sk.minotra.ConfigStore;
import sk.minotra.TouchTrail;
import sk.minotra.data.HintData;
import sk.minotra.b.Settings;
import sk.minotra.util.Rng;
import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.engine.TextWrapper;
import sk.minotra.font.BitmapFont;

/**
 * Its public methods are the Screen entry points. start loads resources and must run first; tick
 * and paint then advance and draw the current state; the pointer methods react to touches; pause,
 * resume and stop bracket interruptions and shutdown. A restart of the level reuses this object
 * and relies on initLevel to reset the play fields.
 */
public final class GameScreen implements Screen {
    private MainCanvas canvas;
    private BitmapFont bigFont;
    private BitmapFont smallFont;
    private Image backgroundImage;
    private Image cornerButtonImage;
    private Image cardImage;
    private Image menuButtonImage;
    private Image checkedImage;
    private Image uncheckedImage;
    private Image disabledImage;
    private Image selectionImage;
    private Image curtainImage;
    private Image bonusFrontImage;
    private Image bonusBackImage;
    private Image bubbleImage;
    private Image barEndImage;
    private Image barFillImage;
    private Image crossImage;
    private Image ribbonImage;
    private Image iconImage;
    private Sprite buttonSprite;
    private Sprite burstSprite;
    private Sprite counterSprite;
    private Sprite pieceSprite;
    private Sprite digitSprite;
    private Sprite arrowSprite;
    private Sprite introSprite;
    private Sprite bonusDigitSprite;
    private Sprite starSprite;
    private Sprite hatSprite;
    private Sprite medalSprite;
    private Sprite crownSprite;
    private Sprite ribbonSprite;
    private Sprite trophySprite;
    private Rect playButton;
    private Rect[] menuButtons;
    /**
     * Two bottom corner touch areas built in initLevel: index 0 is the left corner and index 1 the
     * right. drawCornerButton paints either one with a buttonSprite frame on top.
     */
    private Rect[] hudButtons = new Rect[2];
    private Rect dialogArea;
    /**
     * Up and down arrow rectangles of the help text in state 3, rebuilt by prepareState each time
     * that state is entered.
     */
    private Rect[] scrollButtons = new Rect[2];
    /**
     * Touch areas around the scroll arrows, twice their width and height. onPointerPressed tests
     * these rather than the arrows themselves, so a near miss still scrolls.
     */
    private Rect[] scrollAreas = new Rect[2];
    /**
     * Static, so the last wrapped text is shared by every GameScreen instance. showHint and
     * prepareState replace it, and paint reads it for hints, the ending message, the help text and
     * the state 4 dialog.
     */
    private static TextWrapper textWrapper;
    /**
     * Goal type from GameTables.getType: 0 reach unlockScore, 1 clear GameWorld's entry counts for
     * collectRounds rounds, 2 gather three pieces into slotStates.
     */
    private int mode = 0;
    /**
     * Score from GameTables.getCost. The results screen and prepareState compare score with it to
     * award and store the star, while passing the level compares with unlockScore.
     */
    private int requiredScore = 0;
    /**
     * Pass threshold. Only mode 0 assigns it, from GameTables.getDiscount, so in the other modes
     * it keeps its prior value (0 on a new screen) and passing depends on roundActive alone.
     */
    private int unlockScore = 0;
    /**
     * Turn budget from GameTables.getValue. spawnWave adds each normal wave's weight to
     * turnsPlayed, spawning stops once turnsPlayed reaches maxTurns, and the HUD bubble shows the
     * difference.
     */
    private int maxTurns = 0;
    private int turnsPlayed = 0;
    /**
     * Mode 2 progress, fed from GameWorld.spareCounter. Reaching 3 ends the level with round type
     * 2.
     */
    private int collectedPieces = 0;
    private int level;
    private int score = 0;
    private int bestScore = 0;
    private int burstSpread;
    /**
     * Points gathered while scoring keeps arriving within 1000 ms of each other. It is drawn under
     * the score and is zeroed when comboTimer runs out or when changeState is called.
     */
    private int comboCount = 0;
    private int comboTimer = 0;
    /**
     * Set by a new touch. The next score change clears it and zeroes comboCount first, so each new
     * stroke starts its own combo total.
     */
    private boolean pointerHeld = false;
    /**
     * Why the current round ended; set only by endLevel. 0 means turns used up, 1 comes from
     * checkBombHit, 2 from mode 2 reaching three pieces or finishing its slot check, 3 from a
     * GameWorld collision in mode 1. Type 3 resumes play; the others lead to results.
     */
    private int roundType = 0;
    /**
     * Counts down 500 ms after the shake and the bonus panel finish, then the round's outcome is
     * applied.
     */
    private int roundTimer = 0;
    /**
     * True from endLevel until roundTimer resolves. While it is set, endLevel ignores further
     * calls, normal spawning and goal checks are skipped, and touches cannot start a stroke.
     */
    private boolean roundActive = false;
    /**
     * Latch that stops the per-mode checks in tick from starting a rush or ending the level twice.
     * initLevel clears it, and so does the end of a type 3 round or its bonus panel.
     */
    private boolean actionDone = false;
    /**
     * Start-of-level banner. introSprite crosses the screen introLives times (3 after resetIntro)
     * before play begins; paint picks frame 3 - introLives.
     */
    private boolean introActive = true;
    private int introLives = 3;
    private int introTimer = 0;
    private int introOffset = 0;
    private int introPhase = 0;
    /**
     * Index of the hint being shown, 0 to 8. It selects both the text (entry 153 + index) and the
     * icon paint draws under it.
     */
    private int messageIndex = -1;
    /**
     * Step of the enter or leave sequence in updateHint, or -1 once the dialog is settled.
     */
    private int messageStep = 0;
    private int dialogOffset = 0;
    /**
     * Horizontal position of curtainImage. It slides to curtainTarget while a message shows and
     * back to the right edge when the message leaves.
     */
    private int curtainX = 0;
    private int curtainTarget = 0;
    private boolean messageActive = false;
    private boolean messageEntering = false;
    private boolean messageLeaving = false;
    /**
     * Hints still to show this level. They are loaded from config store 3 and cut down by
     * initLevel to the single level each belongs to; showHint clears an entry once it is shown.
     */
    private boolean[] hintPending = new boolean[9];
    private boolean targetReached = false;
    private boolean collectDone = false;
    /**
     * Whether this level's star is already stored, so prepareState writes it at most once.
     */
    private boolean starSaved;
    /**
     * Freezes the state 0 logic in tick while the menu or the system pause is up.
     */
    private boolean menuPaused;
    /**
     * Arguments passed to GameScreen2 when state 5 is applied.
     */
    private boolean goToNextLevel = false;
    private boolean levelWon = false;
    /**
     * Local copies of GameWorld.isMode(1), (2) and (3), refreshed each play tick. At most one is
     * true, and paint and onPointerDragged pass the active one to TouchTrail as 1, 2 or 3.
     */
    private boolean slowMotionOn = false;
    private boolean doubleScoreOn = false;
    private boolean freezeOn = false;
    /**
     * Which missile kinds updateSpawning may launch, indexed by the kind given to
     * GameWorld.spawnMissile. initLevel sets them from store 2 and from level thresholds.
     */
    private boolean[] powerUpUnlocked = new boolean[4];
    /**
     * Rush phase started by startRush once the goal is met. The top panel shows rushText, then
     * updateRush throws the remaining turns quickly.
     */
    private boolean rushActive = false;
    /**
     * Mode 2 end sequence that fills the empty slots one by one for 25 points each.
     */
    private boolean slotRewardActive = false;
    /**
     * Shared by the rush and the slot reward: either sequence waits here until isBusy reports an
     * empty field.
     */
    private boolean waitingForClear = false;
    /**
     * Set by pause(). paint then draws only the resume overlay, and tick only advances a slide
     * that is already running.
     */
    private boolean pauseMenuVisible = false;
    /**
     * Results sequence: resultsStage goes 0, 1 (score counts up in shownScore), 2 (star), 3
     * (buttons), and each step waits on resultsTimer.
     */
    private int resultsTimer = 0;
    private int resultsStage = 0;
    private int shownScore = 0;
    private boolean showStar = false;
    /**
     * Horizontal offset of the whole screen during a state change; every panel and text adds it to
     * its x.
     */
    private int slideOffset = 0;
    /**
     * Size of the one-tick nudge used by the settle steps of every slide animation: screen width /
     * 120, at least 1.
     */
    private int slideStep = 0;
    private boolean slidingIn = false;
    private boolean slidingOut = false;
    private boolean slideSettling = false;
    /**
     * Set at level 47 while the stored completion flag is still pending. It replaces the results
     * buttons with a single card that leads to the ending message.
     */
    private boolean endingReached = false;
    private boolean endingMessageShown = false;
    private boolean endingPending = false;
    /**
     * HUD header slide: headerOffset moves in headerStep steps between headerTarget (minus the
     * bubble height, hidden) and 0.
     */
    private int headerOffset = 0;
    private int headerTarget = 0;
    private int headerStep = 0;
    /**
     * Fling speed of the help text in pixels per tick, built from drag deltas and decayed in tick.
     */
    private int scrollVelocity = 0;
    /**
     * Y where a help-text drag began, or -1 when no drag is held. A held drag stops any fling.
     */
    private int scrollPointerY = -1;
    private int sparkTimer = 0;
    /**
     * Four colours picked at random for the blocks spawnSparks throws.
     */
    private int[] flashColors = {16771916, 16352260, 16734981, 16760076};
    /**
     * Halves the rate of the type 1 round effects, so sparks and the bonus frame advance every
     * second tick.
     */
    private int burstCounter = 0;
    /**
     * Bonus panel of a type 3 round. It slides in from the left, the pieces already collected fly
     * into it one at a time, then it slides back out.
     */
    private boolean bonusActive = false;
    /**
     * Set by endLevel and cleared by paintHud after layoutBonusPieces runs. The pieces start at
     * the HUD icon positions, and those are only computed while painting.
     */
    private boolean bonusNeedsLayout = false;
    private boolean bonusComplete = false;
    /**
     * Per flying piece: whether it has been released, its GameWorld entry id, and its current
     * position. layoutBonusPieces sizes all four arrays.
     */
    private boolean[] bonusTaken;
    private int bonusPhase = 0;
    private int bonusX = 0;
    private int bonusY = 0;
    private int bonusSpeed = 0;
    private int bonusDelay = 0;
    private int bonusTargetX = 0;
    private int bonusCount = 0;
    /**
     * Point inside the panel that every piece flies to. It is computed once, the first time the
     * panel is used.
     */
    private int bonusHomeX = 0;
    private int bonusHomeY = 0;
    private int[] bonusTypes;
    private int[] bonusCurX;
    private int[] bonusCurY;
    /**
     * Base-2 exponent of a flying piece's step length per tick, 4 to 6 by screen height.
     */
    private int bonusShift = 0;
    /**
     * Diameter of the black disc paint draws in a type 1 round, grown by blastGrowth each tick.
     */
    private int blastRadius = 0;
    private int blastGrowth = 0;
    /**
     * Paint calls left in which the screen is filled white; each paint in state 0 uses one.
     */
    private int flashFrames = 0;
    /**
     * Remaining shake time in ms. shakeX and shakeY toggle each tick and offset the background,
     * zones and popups.
     */
    private int shakeTimeout = 0;
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Pixel size of the shake, chosen once by screen size in startShake.
     */
    private int shakeAmount = 0;
    private boolean shakeActive = false;
    /**
     * Time of the last score change. Once 350 ms pass without another, the slice streak resets.
     */
    private long lastSliceTime = 0L;
    /**
     * Last object kind isBusy found first, and how many consecutive calls it stayed first; see
     * trackBusy.
     */
    private int lastBusyKind = -1;
    private int busyRepeatCount = 0;
    /**
     * Ms until the next wave. It starts at 1000, so the first wave waits a second after the intro,
     * and restartLevel restores that value.
     */
    private int spawnTimer = 1000;
    /**
     * Pity counters: after enough waves without the matching low throw, type 12, type 13 or extra
     * throw, that outcome is forced instead of left to a roll.
     */
    private int lowThrowCounter = 0;
    private int bonusSpawnCounter = 0;
    private int helperSpawnCounter = 0;
    private int extraThrowCounter = 0;
    /**
     * Indexed by mode. spawnWave passes the entry to Rng.randomInt as the bound of the roll for a
     * type 12 piece.
     */
    private int[] spawnDelays = {10, 30, 20};
    /**
     * Ms the top panel stays fully shown before it leaves; a touch cuts it to 100.
     */
    private int panelTimer = 0;
    /**
     * Interval between the mode 2 slot rewards, 650 ms.
     */
    private int rewardTimer = 0;
    /**
     * Horizontal offset of the top panel: screenWidth is off the right edge, 0 is shown,
     * -screenWidth is off the left edge.
     */
    private int panelOffset = 0;
    private boolean panelEntering = false;
    private boolean panelLeaving = false;
    private boolean panelSettling = false;
    private boolean panelActive = false;
    /**
     * True when fewer than 3 turns were left as the rush began; it raises the rush burst count
     * from 3 to 5.
     */
    private boolean rushAlmostDone = false;
    /**
     * Slot whose +25 label paintHud draws, or -1 before any reward.
     */
    private int rewardedSlot = -1;
    /**
     * Ms before missile launches may start. It only counts down while no power-up is active.
     */
    private int powerUpCooldown = 2000;
    /**
     * Weight of the last wave. updateSpawning turns it into extra delay before the next one.
     */
    private int lastSpawnWeight = 0;
    /**
     * Results firework: it rises from the bottom at fireworkX to fireworkTargetY and bursts there.
     * All four start at -1, so the first timer tick picks a fresh launch.
     */
    private int fireworkX = -1;
    private int fireworkTargetY = -1;
    private int fireworkY = -1;
    private int fireworkSpeed = -1;
    private boolean fireworkActive = false;
    /**
     * Pixel width of the mode 0 score bar. pointsPerPixel is score per pixel scaled by 1000, so
     * the fill is score * 1000 / pointsPerPixel.
     */
    private int barWidth = 0;
    private int pointsPerPixel = 0;
    /**
     * Mode 1 goal sets still to clear, drawn on the counter icon.
     */
    private int collectRounds = 0;
    /**
     * Mode 2 slots: 0 empty, 1 filled by a collected piece, 2 filled by the end reward. paintHud
     * uses counter frames 1, 0 and 2 for them.
     */
    private int[] slotStates = new int[3];
    /**
     * Screen size class from computeScale, 1 (smallest) to 5, used to tighten HUD icon spacing.
     */
    private int scaleLevel = 0;
    /**
     * Piece types of the current mode 1 goal set, from GameTables.getSlotsA.
     */
    private byte[] pieceTypes;
    private String optionsTitle;
    private String helpTitle;
    private String rushText;
    private String rewardText;
    private String winText;
    private String loseText;
    private String levelLabel;
    private String scoreLabel;
    private String targetLabel;
    private String nextText;
    private String retryText;
    /**
     * Text lines of the current state: one for hints and dialogs, four for results (title, result,
     * score, target) and four for the menu buttons.
     */
    private String[] lines;
    /**
     * Screen state. tick and paint branch on values 0 to 4; applying 5 hands over to GameScreen2.
     */
    private int state;
    /**
     * Menu item carried across a state change: changeState stores it in nextSelectedItem and
     * applyNextState copies it back.
     */
    private int selectedItem = -1;
    private int nextState = 0;
    private int nextSelectedItem = 0;
    /**
     * Results are built over two prepareState calls. The first sets resultsPending and saves
     * scores; the second builds lines and dialogArea and sets resultsReady.
     */
    private boolean resultsPending = false;
    private boolean resultsReady = false;
    /**
     * Shared bounce for highlighted buttons: pulseOffset swings between -pulseLimit and pulseLimit
     * by pulseSpeed each tick.
     */
    private int pulseOffset = 0;
    private int pulseSpeed = 0;
    private int pulseLimit = 0;
    private int pulseDir = 1;
    /**
     * Menu item that carries the pulse. It moves every 1000 ms up and down the four buttons.
     */
    private int highlightedItem = 0;
    private int highlightDir = 1;
    private int highlightTimer = 0;
    /**
     * Y of the results star. The first results paint fixes it, and it is reused as the height
     * around which fireworks burst.
     */
    private int starY = 0;
    /**
     * Scoring changes within one stroke. Each change adds GameWorld.score / 5, and from 3 upward
     * the streak multiplies the points.
     */
    private int sliceStreak = 0;
    /**
     * Multiplier shown in the ribbon for streakTimer ms.
     */
    private int streakValue = -1;
    private int streakTimer = 0;
    /**
     * Makes the next entry into state 0 rerun initLevel(false) instead of resuming play.
     */
    private boolean restartRequested = false;
    /**
     * Zone logic runs only on levels 24 to 35. zonesActive is passed to GameWorld.updateAndCollide
     * and zonesDimmed to the zone painter.
     */
    private boolean zonesEnabled = false;
    private boolean zonesDimmed = false;
    /**
     * Set once a rush or slot reward starts. Only initLevel clears it, so the zones stay halted
     * for the rest of the level.
     */
    private boolean zonesStopped = false;
    private boolean zonesActive = false;
    /**
     * Spawn table for modes 0 and 2. It is loaded on the first initLevel only, so restarts reuse
     * it.
     */
    private int spawnTableSize = 0;
    private byte[] spawnTable;

    /**
     * Keeps only the canvas and the level number. Nothing is loaded until start, so tick or paint
     * before start would meet null images and fonts.
     */
    public GameScreen(MainCanvas canvas, int level) {
        this.canvas = canvas;
        this.level = level;
    }

    /**
     * Advances one step of the current state, with delta treated as milliseconds since the
     * previous call; every timer below subtracts it. Slides, the intro, the curtain and the panel
     * instead move a fixed distance per call, so their speed follows the call rate. Ends with a
     * repaint request unless paused.
     */
    public final void tick(long delta) {
        // While the canvas reports a pause, nothing moves and no repaint is requested.
        if (canvas.isPaused()) {
            return;
        }
        // Behind the pause overlay only a slide that is already running continues, so a state
        // change begun just before the pause still completes.
        if (pauseMenuVisible) {
            if (slidingIn || slidingOut || slideSettling) {
                updateSlide();
                canvas.repaint();
            }
            return;
        }
        // The HUD header hides (moves up to headerTarget) outside play and results, and also while
        // leaving for GameScreen2 or restarting; otherwise it drops back to 0. Example: a 48 px
        // bubble gives headerTarget -48 and headerStep 12, so either move takes four ticks.
        if (state != 0 && state != 1 || nextState == 5 || restartRequested) {
            if (headerOffset != headerTarget) {
                headerOffset -= headerStep;
                if (headerOffset < headerTarget) {
                    headerOffset = headerTarget;
                }
            }
        } else if (headerOffset != 0) {
            headerOffset += headerStep;
            if (headerOffset > 0) {
                headerOffset = 0;
            }
        }
        // Game logic runs only while no screen slide is in progress; during a slide, the branch at
        // the end advances the slide instead.
        if (!slidingIn && !slidingOut && !slideSettling) {
            switch (state) {
                case 0:
                    // Play state. The order of the branches matters: a hint dialog freezes
                    // everything, a leftover shake finishes before play resumes, and an ended
                    // round runs its own sequence instead of normal spawning.
                    if (!menuPaused) {
                        if (messageActive) {
                            updateHint(delta, true);
                        } else if (shakeActive && !roundActive) {
                            updateShake(delta);
                        } else if (roundActive) {
                            if (roundType == 1) {
                                // The blast disc keeps growing through the whole type 1 round,
                                // including the shake.
                                blastRadius += blastGrowth;
                            }
                            // During the shake of types 1 to 3 the field only falls through
                            // dropAll. roundTimer does not count yet, because this branch is
                            // tested before the timer branch.
                            if (roundType != 0 && shakeActive) {
                                updateShake(delta);
                                dropAll();
                            } else if (roundType == 3 && bonusActive) {
                                GameWorld.updatePopups(delta);
                                // leftover pieces fly back into the bonus panel
                                if (bonusPhase == 0) {
                                    if (bonusX != bonusTargetX) {
                                        bonusX += bonusSpeed;
                                        if (bonusX > bonusTargetX) {
                                            bonusX = bonusTargetX;
                                        }
                                        if (bonusX == bonusTargetX) {
                                            bonusPhase = 1;
                                        }
                                    }
                                } else if (bonusPhase == 1) {
                                    if (bonusX == bonusTargetX) {
                                        bonusX -= slideStep;
                                    } else {
                                        bonusX = bonusTargetX;
                                        bonusPhase = 2;
                                    }
                                } else if (bonusPhase == 2) {
                                    // Phase 2 waits for paintHud to place the pieces, which clears
                                    // bonusNeedsLayout, before any piece is released.
                                    if (!bonusNeedsLayout) {
                                        if (!bonusComplete) {
                                            // Every 200 ms the next unreleased piece is released
                                            // and its type is handed back through
                                            // GameWorld.restoreEntry. bonusDelay starts at 0, so
                                            // the first piece goes on the first tick.
                                            bonusDelay = (int) (bonusDelay - delta);
                                            if (bonusDelay <= 0) {
                                                bonusDelay = 200;
                                                for (int i = 0; i < bonusCount; i++) {
                                                    if (!bonusTaken[i]) {
                                                        bonusTaken[i] = true;
                                                        GameWorld.restoreEntry(bonusTypes[i]);
                                                        break;
                                                    }
                                                }
                                            }
                                            // Undoes the one-pixel nudge a landing piece gives the
                                            // panel below, putting the panel back at its target.
                                            if (bonusX != bonusTargetX) {
                                                bonusX = bonusTargetX;
                                                bonusY = MainCanvas.screenHeight - bonusFrontImage.getHeight();
                                            }
                                            // Moves every released piece that is not home yet one
                                            // step toward bonusHomeX, bonusHomeY.
                                            boolean allHome = true;
                                            for (int i = 0; i < bonusCount; i++) {
                                                if (bonusTaken[i] && (bonusCurX[i] != bonusHomeX || bonusCurY[i] != bonusHomeY)) {
                                                    int shift = bonusShift;
                                                    int dx = bonusHomeX - bonusCurX[i];
                                                    int dy = bonusHomeY - bonusCurY[i];
                                                    int stepX = 0;
                                                    int stepY = 0;
                                                    int absX;
                                                    if ((absX = bonusHomeX - bonusCurX[i]) < 0) {
                                                        absX = -absX;
                                                    }
                                                    int absY;
                                                    if ((absY = bonusHomeY - bonusCurY[i]) < 0) {
                                                        absY = -absY;
                                                    }
                                                    // approximate distance without a square root
                                                    int distance = absX + absY - ((absX > absY ? absY : absX) >> 1);
                                                    if (bonusCurX[i] != bonusHomeX || bonusCurY[i] != bonusHomeY) {
                                                        // Scales the offset to a step of about 2^shift
                                                        // pixels along the way home. Example: shift 5, dx 30
                                                        // and dy 40 give distance 55, so stepX = 960 / 55 =
                                                        // 17 and stepY = 1280 / 55 = 23. That is about 29
                                                        // px, a little under 32 because the estimate exceeds
                                                        // the true 50.
                                                        stepX = (dx << shift) / distance;
                                                        stepY = (dy << shift) / distance;
                                                    }
                                                    bonusCurX[i] += stepX;
                                                    bonusCurY[i] += stepY;
                                                    // A piece lands once the remaining offset on both
                                                    // axes is within one step, so it never overshoots
                                                    // its home.
                                                    if (Math.abs(dx) <= Math.abs(stepX) && Math.abs(dy) <= Math.abs(stepY)) {
                                                        bonusCurX[i] = bonusHomeX;
                                                        bonusCurY[i] = bonusHomeY;
                                                        // With the panel at x 0 (portrait screens), each
                                                        // landing nudges the panel one pixel left and one
                                                        // down. The check above restores it on the next
                                                        // tick, which gives a small jolt per piece.
                                                        if (bonusX == 0) {
                                                            bonusX--;
                                                            bonusY++;
                                                        }
                                                    }
                                                    // A piece that lands this tick still counts as
                                                    // moving, so completion is seen on a later tick.
                                                    allHome = false;
                                                }
                                            }
                                            if (allHome) {
                                                bonusComplete = true;
                                            }
                                        } else {
                                            // Once complete, phase 3 gives the panel a one-tick
                                            // settle to the right, and phase 4 then slides it off
                                            // the left edge at bonusSpeed.
                                            bonusPhase = 3;
                                        }
                                    }
                                } else if (bonusPhase == 3) {
                                    if (bonusX == bonusTargetX) {
                                        bonusX += slideStep;
                                    } else {
                                        bonusX = bonusTargetX;
                                        bonusPhase = 4;
                                    }
                                } else if (bonusPhase == 4 && bonusX != -bonusFrontImage.getWidth()) {
                                    bonusX -= bonusSpeed;
                                    if (bonusX < -bonusFrontImage.getWidth()) {
                                        bonusX = -bonusFrontImage.getWidth();
                                    }
                                    // With the panel fully off screen the bonus ends and the goal
                                    // latches reset. roundActive is still set, so the roundTimer
                                    // branch finishes the round on later ticks.
                                    if (bonusX == -bonusFrontImage.getWidth()) {
                                        bonusActive = false;
                                        collectDone = false;
                                        actionDone = false;
                                        TouchTrail.clearTrail();
                                        TouchTrail.init();
                                        clearPowerUps();
                                    }
                                }
                                // The field keeps falling while the panel moves.
                                dropAll();
                            } else if (roundTimer > 0) {
                                roundTimer = (int) (roundTimer - delta);
                                if (roundTimer <= 0) {
                                    // Types 0, 1 and 2 end the level and go to results. Type 3
                                    // only ends the round and returns to play with the goal
                                    // latches, trail and power-ups cleared.
                                    if (roundType != 0 && roundType != 1 && roundType != 2) {
                                        if (roundType == 3) {
                                            roundActive = false;
                                            collectDone = false;
                                            actionDone = false;
                                            TouchTrail.clearTrail();
                                            clearPowerUps();
                                        }
                                    } else {
                                        Particles.clear();
                                        changeState(1, selectedItem);
                                    }
                                }
                            }
                            // In a type 1 round, the bonus frame advances and a few sparks are
                            // thrown every second tick; no sparks are added while a slide runs.
                            if (roundActive && roundType == 1) {
                                burstCounter++;
                                if (burstCounter >= 2) {
                                    burstCounter = 0;
                                    GameWorld.advanceBonusFrame();
                                    if (!slidingIn && !slidingOut && !slideSettling) {
                                        spawnSparks(false);
                                    }
                                }
                                Particles.update();
                            }
                        } else {
                            // Intro banner: it slides in from the right in quarter-width steps,
                            // holds for 500 ms, slides out to the left, and repeats until
                            // introLives reaches 0. Example: on a 240 px screen the offset goes
                            // 240, 180, 120, 60, 0, so each slide takes four ticks.
                            if (introActive) {
                                switch (introPhase) {
                                    case 0:
                                        if (introOffset != 0) {
                                            introOffset -= MainCanvas.screenWidth >> 2;
                                            if (introOffset < 0) {
                                                introOffset = 0;
                                            }
                                            if (introOffset == 0) {
                                                introPhase = 1;
                                            }
                                        }
                                        break;
                                    case 1:
                                        introTimer = (int) (introTimer + delta);
                                        if (introTimer >= 500) {
                                            introTimer = 0;
                                            introPhase = 2;
                                        }
                                        break;
                                    case 2:
                                        if (introOffset != -MainCanvas.screenWidth) {
                                            introOffset -= MainCanvas.screenWidth >> 2;
                                            if (introOffset < -MainCanvas.screenWidth) {
                                                introOffset = -MainCanvas.screenWidth;
                                            }
                                            if (introOffset == -MainCanvas.screenWidth) {
                                                // Each finished pass costs one life and starts again
                                                // from the right edge; the last pass ends the intro,
                                                // and play begins on the next tick.
                                                introLives--;
                                                if (introLives <= 0) {
                                                    introActive = false;
                                                    break;
                                                }
                                                introOffset = MainCanvas.screenWidth;
                                                introPhase = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Modes 0 and 1 share the same order: the top panel first, then
                                // the rush, then normal spawning while turns remain.
                                switch (mode) {
                                    case 0:
                                        if (panelActive) {
                                            updatePanel(delta);
                                            break;
                                        }
                                        if (rushActive) {
                                            updateRush(delta);
                                            break;
                                        }
                                        if (turnsPlayed < maxTurns) {
                                            updateSpawning(delta);
                                        }
                                        break;
                                    case 1:
                                        if (panelActive) {
                                            updatePanel(delta);
                                            break;
                                        }
                                        if (rushActive) {
                                            updateRush(delta);
                                            break;
                                        }
                                        if (turnsPlayed < maxTurns) {
                                            updateSpawning(delta);
                                        }
                                        break;
                                    case 2:
                                        if (panelActive) {
                                            updatePanel(delta);
                                            break;
                                        }
                                        // Mode 2 end sequence, started by checkSpawnsFinished when
                                        // the turns ran out with fewer than three pieces.
                                        if (slotRewardActive) {
                                            // First waits for the field to clear. The top panel
                                            // then shows only if at least one slot is still empty.
                                            if (waitingForClear) {
                                                if (!isBusy(true)) {
                                                    if (!zonesStopped) {
                                                        zonesStopped = true;
                                                    }
                                                    waitingForClear = false;
                                                    for (int i = 0; i < slotStates.length; i++) {
                                                        if (slotStates[i] == 0) {
                                                            openPanel();
                                                            break;
                                                        }
                                                    }
                                                    TouchTrail.clearTrail();
                                                    clearPowerUps();
                                                }
                                                break;
                                            }
                                            if (!zonesStopped) {
                                                zonesStopped = true;
                                            }
                                            // Every 650 ms the first empty slot becomes 2, adds 25
                                            // points and bursts at its HUD icon. When no slot is
                                            // empty any more, the level moves to results.
                                            if (rewardTimer > 0) {
                                                rewardTimer = (int) (rewardTimer - delta);
                                                if (rewardTimer <= 0) {
                                                    boolean rewarded = false;
                                                    for (int i = 0; i < slotStates.length; i++) {
                                                        if (slotStates[i] != 0) {
                                                            continue;
                                                        }
                                                        rewarded = true;
                                                        slotStates[i] = 2;
                                                        score += 25;
                                                        rewardedSlot = i;
                                                        // The slot x repeats paintHud's mode 2 layout.
                                                        // Example: a 40 px counter icon at scaleLevel 2
                                                        // gives step 32, so on a 240 px screen slot 0 sits
                                                        // at 120 - 48 + 5 = 77 and its burst centre at 97.
                                                        int y = headerOffset + (bubbleImage.getHeight() >> 1);
                                                        int step = counterSprite.getWidth() - (scaleLevel << 2);
                                                        int x = (MainCanvas.screenWidth >> 1) - (step * 3 >> 1)
                                                                + (counterSprite.getWidth() >> 3);
                                                        for (int slot = 0; slot < slotStates.length; slot++) {
                                                            if (i == slot) {
                                                                spawnBurst(x + (counterSprite.getWidth() >> 1), y, 5, 15, 20, 2);
                                                                break;
                                                            }
                                                            x += step;
                                                        }
                                                        break;
                                                    }
                                                    if (rewarded) {
                                                        rewardTimer = 650;
                                                    } else {
                                                        slotRewardActive = false;
                                                        changeState(1, selectedItem);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        if (turnsPlayed < maxTurns) {
                                            updateSpawning(delta);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Zones move only during plain play. When a round, freeze, the top
                                // panel, a rush or a slot reward halts them they are drawn dimmed,
                                // but not while a hint or the intro is up.
                                if (zonesEnabled) {
                                    if (!roundActive && !freezeOn && !messageActive && !introActive && !panelActive
                                            && !zonesStopped && !bonusActive) {
                                        GameWorld.updateZones(delta);
                                        zonesDimmed = false;
                                        zonesActive = true;
                                    } else {
                                        zonesActive = false;
                                        if (!messageActive && !introActive) {
                                            zonesDimmed = true;
                                        } else {
                                            zonesDimmed = false;
                                        }
                                    }
                                }
                                // World update order each play tick: popups, bouncers,
                                // updateAndCollide given slow motion and zone state, missiles, and
                                // finally the queued spawns.
                                GameWorld.updatePopups(delta);
                                GameWorld.updateBouncers();
                                GameWorld.updateAndCollide(delta, slowMotionOn, zonesActive);
                                GameWorld.updateMissiles();
                                GameWorld.processQueue();
                            }
                            // After the intro, power-up state follows GameWorld's mode timer.
                            // Modes 1, 2 and 3 map to slow motion, double score and freeze, each
                            // switching the others off; no active mode clears them all.
                            if (!introActive) {
                                GameWorld.updateModeTimer(delta);
                                if (GameWorld.isMode(1)) {
                                    if (!slowMotionOn) {
                                        slowMotionOn = true;
                                    }
                                    doubleScoreOn = false;
                                    freezeOn = false;
                                } else if (GameWorld.isMode(2)) {
                                    if (!doubleScoreOn) {
                                        doubleScoreOn = true;
                                    }
                                    slowMotionOn = false;
                                    freezeOn = false;
                                } else if (GameWorld.isMode(3)) {
                                    if (!freezeOn) {
                                        freezeOn = true;
                                    }
                                    slowMotionOn = false;
                                    doubleScoreOn = false;
                                } else {
                                    clearPowerUps();
                                }
                                // A GameWorld event makes paint flash white for two frames.
                                if (GameWorld.hasEvents) {
                                    GameWorld.hasEvents = false;
                                    flashFrames = 2;
                                }
                                // Scoring: the streak grows by GameWorld.score / 5, points double
                                // under double score, and from a streak of 3 points are multiplied
                                // by streak - 1, which the ribbon shows for 1000 ms. Example: 4
                                // points under double score are 8; at streak 4 they become 24,
                                // with 3 in the ribbon.
                                if (GameWorld.scoreChangedFlag) {
                                    sliceStreak += GameWorld.score / 5;
                                    // A new stroke's first score restarts the combo total before
                                    // adding to it.
                                    if (pointerHeld) {
                                        pointerHeld = false;
                                        comboCount = 0;
                                    }
                                    int points = GameWorld.getScore();
                                    if (doubleScoreOn) {
                                        points <<= 1;
                                    }
                                    if (sliceStreak >= 3) {
                                        int multiplier = sliceStreak - 1;
                                        if (multiplier > 0) {
                                            streakValue = multiplier;
                                            streakTimer = 1000;
                                        }
                                        points *= sliceStreak - 1;
                                    }
                                    comboCount += points;
                                    score += points;
                                    comboTimer = 1000;
                                    // GameWorld's score is consumed here, so each change is
                                    // counted once.
                                    GameWorld.resetScore();
                                    lastSliceTime = System.currentTimeMillis();
                                }
                                // Once 350 ms pass since the last score change, the streak ends,
                                // even in the middle of a stroke.
                                if (System.currentTimeMillis() - lastSliceTime >= 350L) {
                                    resetStreak();
                                }
                                // Goal checks run only outside rounds and hints, and each mode
                                // checks its ending flags before its goal.
                                if (!roundActive && !messageActive) {
                                    switch (mode) {
                                        case 0:
                                            // Mode 0: reaching unlockScore starts the rush once;
                                            // otherwise the level ends when the turns run out and
                                            // the field clears.
                                            if (checkBombHit()) {
                                                targetReached = false;
                                                break;
                                            }
                                            if (!actionDone) {
                                                boolean started;
                                                if (!targetReached && score >= unlockScore) {
                                                    targetReached = true;
                                                    startRush();
                                                    actionDone = true;
                                                    started = true;
                                                } else {
                                                    started = false;
                                                }
                                                if (started) {
                                                    break;
                                                }
                                            }
                                            if (!targetReached) {
                                                checkSpawnsFinished();
                                            }
                                            break;
                                        // Mode 1: GameWorld.collidedFlag starts a type 3 round,
                                        // which keeps the level going.
                                        case 1:
                                            {
                                                if (checkBombHit()) {
                                                    collectDone = false;
                                                    break;
                                                }
                                                boolean wrongHit;
                                                if (GameWorld.collidedFlag) {
                                                    sliceStreak = 0;
                                                    endLevel(3, -1);
                                                    GameWorld.clearCollidedFlag();
                                                    resetPanel();
                                                    actionDone = true;
                                                    wrongHit = true;
                                                } else {
                                                    wrongHit = false;
                                                }
                                                if (wrongHit) {
                                                    collectDone = false;
                                                    break;
                                                }
                                                if (!actionDone) {
                                                    boolean finished;
                                                    // When every entry count has reached 0, one goal
                                                    // round is used up. If more remain the next set is
                                                    // loaded; otherwise the goal is met and the rush
                                                    // starts. Example: collectRounds 2 loads a second
                                                    // set on the first clear and finishes on the second.
                                                    if (!collectDone) {
                                                        int remaining = 0;
                                                        for (int i = 0; i < GameWorld.entryCount; i++) {
                                                            remaining += GameWorld.entryCounts[i];
                                                        }
                                                        if (remaining == 0) {
                                                            if (collectRounds > 0) {
                                                                collectRounds--;
                                                            }
                                                            if (collectRounds > 0) {
                                                                loadCollectGoals(false);
                                                            } else {
                                                                collectDone = true;
                                                            }
                                                        }
                                                        if (collectDone) {
                                                            startRush();
                                                            actionDone = true;
                                                            finished = true;
                                                        } else {
                                                            finished = false;
                                                        }
                                                    } else {
                                                        finished = false;
                                                    }
                                                    if (finished) {
                                                        break;
                                                    }
                                                }
                                                if (!collectDone) {
                                                    checkSpawnsFinished();
                                                }
                                                break;
                                            }
                                        // Mode 2: pieces counted in GameWorld.spareCounter fill
                                        // slots. The third ends the level with a long shake and
                                        // stops all sound; earlier ones give a short shake.
                                        case 2:
                                            if (!checkBombHit()) {
                                                if (!actionDone) {
                                                    boolean allCollected;
                                                    if (collectedPieces < 3 && GameWorld.spareCounter > 0) {
                                                        collectedPieces += GameWorld.spareCounter;
                                                        GameWorld.spareCounter = 0;
                                                        for (int i = 0; i < slotStates.length; i++) {
                                                            // Fills the first collectedPieces slots that are
                                                            // still empty. Example: collectedPieces 2 marks
                                                            // slots 0 and 1 and leaves slot 2 at 0.
                                                            if (i < collectedPieces && slotStates[i] == 0) {
                                                                slotStates[i] = 1;
                                                            }
                                                        }
                                                        if (collectedPieces >= 3) {
                                                            endLevel(2, -1);
                                                            actionDone = true;
                                                            resetPanel();
                                                            startShake(0);
                                                            MainCanvas.soundManager.stopAll();
                                                            allCollected = true;
                                                        } else {
                                                            startShake(2);
                                                            allCollected = false;
                                                        }
                                                    } else {
                                                        allCollected = false;
                                                    }
                                                    if (allCollected) {
                                                        break;
                                                    }
                                                }
                                                // Mode 2 also checks the remaining turns once the
                                                // field is idle; that is what starts the slot
                                                // reward.
                                                checkSpawnsFinished();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // The touch trail updates even during rounds and hints, but its markers
                        // stay still during the intro.
                        TouchTrail.update();
                        if (!introActive) {
                            TouchTrail.tickMarkers();
                        }
                        // The combo total disappears 1000 ms after the last score.
                        if (comboCount > 0) {
                            if (comboTimer > 0) {
                                comboTimer = (int) (comboTimer - delta);
                            }
                            if (comboTimer <= 0) {
                                comboCount = 0;
                            }
                        }
                        // When the ribbon time runs out, the streak resets too.
                        if (streakTimer > 0) {
                            streakTimer = (int) (streakTimer - delta);
                            if (streakTimer < 0) {
                                streakTimer = 0;
                                resetStreak();
                            }
                        }
                        Particles.update();
                    }
                    break;
                // Results: stage 0 waits 500 ms, stage 1 counts shownScore up to score, stage 2
                // shows the star, stage 3 shows the buttons, with 500 ms waits between them.
                case 1:
                    {
                        if (messageActive) {
                            updateHint(delta, false);
                        }
                        if (state == 1 && resultsStage != 3) {
                            if (resultsTimer > 0) {
                                resultsTimer = (int) (resultsTimer - delta);
                                if (resultsTimer <= 0) {
                                    // Entering stage 1 leaves resultsTimer at or below 0, so the
                                    // counting branch below runs; a score of 0 skips straight to
                                    // stage 2.
                                    resultsStage++;
                                    if (resultsStage != 1) {
                                        resultsTimer = 500;
                                    } else if (shownScore == score) {
                                        resultsStage++;
                                    }
                                    // Stage 2 awards the star when the round ended normally and
                                    // score reached requiredScore, and holds for 500 ms. Otherwise
                                    // it moves on to stage 3 at once.
                                    if (resultsStage == 2) {
                                        if (!roundActive && score >= requiredScore) {
                                            showStar = true;
                                            spawnBurst(MainCanvas.screenWidth >> 1, starY, 5, 25, 100, 0);
                                        } else {
                                            resultsStage++;
                                            resultsTimer = 1;
                                        }
                                    }
                                }
                            } else if (resultsStage == 1) {
                                // The count-up takes about eleven steps. Example: score 55 adds 5
                                // per tick, reaches 55 after 11 ticks, then waits 500 ms before
                                // the star stage.
                                if (shownScore != score) {
                                    int step;
                                    if ((step = score / 11) < 1) {
                                        step = 1;
                                    }
                                    shownScore += step;
                                    if (shownScore > score) {
                                        shownScore = score;
                                    }
                                    lines[2] = scoreLabel + ": " + shownScore;
                                    if (shownScore == score) {
                                        resultsTimer = 500;
                                    }
                                } else {
                                    resultsStage++;
                                }
                            }
                            // On level 47 with the stored completion flag still set, the results
                            // switch to the single card that leads to the ending message.
                            if (resultsStage == 3 && level == 47 && !roundActive && !endingReached && endingPending) {
                                endingReached = true;
                            }
                        }
                        // The button pulse starts only once the buttons appear.
                        Particles.update();
                        if (resultsStage == 3) {
                            updatePulse();
                        }
                        break;
                    }
                // Menu: every 1000 ms the pulse moves to the next button, bouncing between item 0
                // and item 3.
                case 2:
                    {
                        updatePulse();
                        highlightTimer = (int) (highlightTimer + delta);
                        if (highlightTimer >= 1000) {
                            highlightTimer = 0;
                            pulseOffset = 0;
                            if (highlightDir > 0) {
                                highlightedItem++;
                                if (state == 2 && highlightedItem >= 3) {
                                    highlightDir = -1;
                                    pulseOffset = 0;
                                    pulseDir = 1;
                                }
                                break;
                            }
                            if (highlightDir < 0) {
                                highlightedItem--;
                                if (state == 2 && highlightedItem <= 0) {
                                    highlightDir = 1;
                                    pulseOffset = 0;
                                    pulseDir = 1;
                                }
                            }
                        }
                        break;
                    }
                // Help text fling: the offset moves by scrollVelocity each tick while the velocity
                // decays toward 0 by screenHeight / 64, and a held drag stops it at once. Example:
                // 320 high gives a decay of 5, so a velocity of 23 moves 23, 18, 13, 8 and 3.
                case 3:
                    {
                        if (scrollVelocity < 0) {
                            textWrapper.setOffset(textWrapper.getOffset() + scrollVelocity);
                            if (scrollPointerY > -1) {
                                scrollVelocity = 0;
                            } else {
                                scrollVelocity += MainCanvas.screenHeight >> 6;
                                if (scrollVelocity > 0) {
                                    scrollVelocity = 0;
                                }
                            }
                        }
                        if (scrollVelocity > 0) {
                            // Scrolling down stops at the last full page, total height minus
                            // dialog height, or at 0 for short text.
                            int scroll = textWrapper.getOffset() + scrollVelocity;
                            int maxScroll;
                            if ((maxScroll = textWrapper.getTotalHeight() - dialogArea.height) < 0) {
                                maxScroll = 0;
                            }
                            if (scroll > maxScroll) {
                                scroll = maxScroll;
                            }
                            textWrapper.setOffset(scroll);
                            if (scrollPointerY > -1) {
                                scrollVelocity = 0;
                            } else {
                                scrollVelocity -= MainCanvas.screenHeight >> 6;
                                if (scrollVelocity < 0) {
                                    scrollVelocity = 0;
                                }
                            }
                        }
                        // Scrolling up is clamped only here, at 0.
                        if (textWrapper.getOffset() < 0) {
                            textWrapper.setOffset(0);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else {
            // While sliding into results, prepareState is called again to build the results after
            // the first call saved the scores; the slide waits until resultsReady.
            if (state == 1) {
                if (resultsPending) {
                    prepareState();
                }
                if (!resultsReady) {
                    return;
                }
            }
            updateSlide();
        }
        canvas.repaint();
    }

    /**
     * Opens hint index as the play dialog. Without force it goes ahead only if the hint is still
     * pending, and consumes that flag; force rebuilds the current hint after a state change.
     * Returns true when a dialog was started.
     */
    private boolean showHint(int index, boolean force) {
        boolean show = false;
        if (!force) {
            switch (index) {
                case 0:
                    if (hintPending[0]) {
                        hintPending[0] = false;
                        show = true;
                    }
                    break;
                case 1:
                    if (hintPending[1]) {
                        hintPending[1] = false;
                        show = true;
                    }
                    break;
                case 2:
                    if (hintPending[2]) {
                        hintPending[2] = false;
                        show = true;
                    }
                    break;
                case 3:
                    if (hintPending[3]) {
                        hintPending[3] = false;
                        show = true;
                    }
                    break;
                case 4:
                    if (hintPending[4]) {
                        hintPending[4] = false;
                        show = true;
                    }
                    break;
                case 5:
                    if (hintPending[5]) {
                        hintPending[5] = false;
                        show = true;
                    }
                    break;
                case 6:
                    if (hintPending[6]) {
                        hintPending[6] = false;
                        show = true;
                    }
                    break;
                case 7:
                    if (hintPending[7]) {
                        hintPending[7] = false;
                        show = true;
                    }
                    break;
                case 8:
                    if (hintPending[8]) {
                        hintPending[8] = false;
                        show = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            show = true;
        }
        // Text ids 153 to 161 belong to hints 0 to 8.
        if (show) {
            lines = new String[1];
            switch (index) {
                case 0:
                    lines[0] = GameResources.texts[0].get(153);
                    break;
                case 1:
                    lines[0] = GameResources.texts[0].get(154);
                    break;
                case 2:
                    lines[0] = GameResources.texts[0].get(155);
                    break;
                case 3:
                    lines[0] = GameResources.texts[0].get(156);
                    break;
                case 4:
                    lines[0] = GameResources.texts[0].get(157);
                    break;
                case 5:
                    lines[0] = GameResources.texts[0].get(158);
                    break;
                case 6:
                    lines[0] = GameResources.texts[0].get(159);
                    break;
                case 7:
                    lines[0] = GameResources.texts[0].get(160);
                    break;
                case 8:
                    lines[0] = GameResources.texts[0].get(161);
                    break;
                default:
                    break;
            }
            // Hints 0 to 2 use seven eighths of the panel width, the others fifteen sixteenths.
            int width = HudLayout.panelWidth - (HudLayout.panelWidth >> 3);
            if (index != 0 && index != 1 && index != 2) {
                width = HudLayout.panelWidth - (HudLayout.panelWidth >> 4);
            }
            (textWrapper = new TextWrapper(bigFont)).wrapText(lines[0], width);
            int height;
            // Hints 3 to 8 switch to the small font when the screen is narrower than 240 or
            // shorter than 320, and leave a full crown-sprite height below the text for their
            // icon.
            if (index != 0 && index != 1 && index != 2) {
                if ((MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) && (MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 320)) {
                    (textWrapper = new TextWrapper(smallFont)).wrapText(lines[0], width);
                }
                height = textWrapper.getTotalHeight() + crownSprite.getHeight();
            } else {
                // Hints 0 to 2 have no icon, so only part of a crown height is added as padding,
                // depending on screen size and line count. Example: a 32 px crown with three lines
                // adds 16 px on smaller screens and 8 px on 480x640 and up.
                if (MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 320) {
                    (textWrapper = new TextWrapper(smallFont)).wrapText(lines[0], width);
                }
                if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                    if (textWrapper.getLineCount() <= 3) {
                        height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 2);
                    } else {
                        height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 1);
                    }
                } else if (textWrapper.getLineCount() <= 3) {
                    height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 1);
                } else if (textWrapper.getLineCount() <= 5) {
                    height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 1) + (crownSprite.getHeight() >> 3);
                } else {
                    height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 2) + (crownSprite.getHeight() >> 3);
                }
            }
            // Centred on HudLayout.menuCenter and raised by a quarter line.
            int top = HudLayout.menuCenter - (height >> 1) - (bigFont.getLineHeight() >> 2);
            dialogArea = new Rect((MainCanvas.screenWidth >> 1) - (width >> 1), top, width, height);
            // Dialog and curtain start off the right edge; updateHint slides them in.
            dialogOffset = MainCanvas.screenWidth;
            curtainX = MainCanvas.screenWidth;
            messageIndex = index;
            messageStep = 0;
            messageEntering = true;
            messageLeaving = false;
            messageActive = true;
            // Clears the hint's flag in config store 3 so it is not offered again. The store is
            // created if missing, and saved even when loading fails.
            int shownIndex = messageIndex;
            ConfigStore.openStore(3);
            if (!ConfigStore.stores[3].exists()) {
                ConfigStore.stores[3].create();
            }
            if (ConfigStore.stores[3].load()) {
                HintData hints = ConfigStore.tutorialsListener;
                switch (shownIndex) {
                    case 0:
                        hints.hint0 = false;
                        break;
                    case 1:
                        hints.hint1 = false;
                        break;
                    case 2:
                        hints.hint2 = false;
                        break;
                    case 3:
                        hints.hint3 = false;
                        break;
                    case 4:
                        hints.hint4 = false;
                        break;
                    case 5:
                        hints.hint5 = false;
                        break;
                    case 6:
                        hints.hint6 = false;
                        break;
                    case 7:
                        hints.hint7 = false;
                        break;
                    case 8:
                        hints.hint8 = false;
                        break;
                    default:
                        break;
                }
            }
            ConfigStore.stores[3].save();
            ConfigStore.closeStore(3);
            // Drops any stroke in progress, so the touch that follows the dialog starts fresh.
            TouchTrail.clearTrail();
            TouchTrail.init();
            return true;
        }
        return false;
    }

    /**
     * Animates the hint or ending dialog. Entering: the dialog slides in, settles, the curtain
     * slides to curtainTarget, settles. Leaving: the curtain settles and slides out right, then
     * the dialog settles and slides out left. inGame tells which state owns the dialog; while it
     * sits idle in results, the same call launches fireworks.
     */
    private void updateHint(long delta, boolean inGame) {
        if (messageActive) {
            if (messageEntering) {
                switch (messageStep) {
                    case 0:
                        if (dialogOffset != 0) {
                            dialogOffset -= MainCanvas.screenWidth >> 2;
                            if (dialogOffset < 0) {
                                dialogOffset = 0;
                            }
                            if (dialogOffset == 0) {
                                messageStep = 1;
                            }
                        }
                        break;
                    case 1:
                        // Settle steps push the item by slideStep for one tick and snap it back on
                        // the next; the early return keeps the step unchanged until then.
                        if (dialogOffset == 0) {
                            dialogOffset += slideStep;
                            return;
                        }
                        dialogOffset = 0;
                        messageStep = 2;
                        return;
                    case 2:
                        if (curtainX != curtainTarget) {
                            curtainX -= MainCanvas.screenWidth >> 2;
                            if (curtainX < curtainTarget) {
                                curtainX = curtainTarget;
                            }
                            if (curtainX == curtainTarget) {
                                messageStep = 3;
                            }
                        }
                        break;
                    case 3:
                        if (curtainX == curtainTarget) {
                            curtainX += slideStep;
                            return;
                        }
                        curtainX = curtainTarget;
                        messageEntering = false;
                        messageStep = -1;
                        return;
                    default:
                        return;
                }
            } else if (messageLeaving) {
                switch (messageStep) {
                    case 0:
                        if (curtainX == curtainTarget) {
                            curtainX -= slideStep;
                            return;
                        }
                        curtainX = curtainTarget;
                        messageStep = 1;
                        return;
                    case 1:
                        if (curtainX != MainCanvas.screenWidth) {
                            curtainX += MainCanvas.screenWidth >> 2;
                            if (curtainX > MainCanvas.screenWidth) {
                                curtainX = MainCanvas.screenWidth;
                            }
                            if (curtainX == MainCanvas.screenWidth) {
                                messageStep = 2;
                            }
                        }
                        break;
                    case 2:
                        if (dialogOffset == 0) {
                            dialogOffset += slideStep;
                            return;
                        }
                        dialogOffset = 0;
                        messageStep = 3;
                        return;
                    case 3:
                        if (dialogOffset != -MainCanvas.screenWidth) {
                            dialogOffset -= MainCanvas.screenWidth >> 2;
                            if (dialogOffset < -MainCanvas.screenWidth) {
                                dialogOffset = -MainCanvas.screenWidth;
                            }
                            if (dialogOffset == -MainCanvas.screenWidth) {
                                messageLeaving = false;
                                messageStep = -1;
                                // In play the dialog offset is reset and the next pending hint, if
                                // any, follows at once; otherwise a fresh touch trail starts.
                                if (inGame) {
                                    dialogOffset = 0;
                                }
                                messageActive = false;
                                if (inGame) {
                                    if (!showNextHint()) {
                                        TouchTrail.clearTrail();
                                        TouchTrail.init();
                                    }
                                    return;
                                }
                                // Outside play, closing the ending message switches straight to
                                // GameScreen2 without a slide.
                                nextState = 5;
                                applyNextState();
                                return;
                            }
                        }
                        break;
                    default:
                        return;
                }
            } else if (!inGame) {
                // A firework is considered every 750 ms plus Rng.randomInt(1500). It gets a new
                // launch point only after the previous one has burst.
                sparkTimer = (int) (sparkTimer - delta);
                if (sparkTimer <= 0) {
                    sparkTimer = 750 + Rng.randomInt(1500);
                    if (fireworkSpeed < 0) {
                        // Rise speed is screenHeight / 16 per tick, set on first use.
                        fireworkSpeed = MainCanvas.screenHeight >> 4;
                    }
                    if (fireworkY == fireworkTargetY) {
                        fireworkX = (MainCanvas.screenWidth >> 1) + Rng.randomSigned((MainCanvas.screenWidth >> 2) - (MainCanvas.screenWidth >> 4));
                        fireworkTargetY = starY + Rng.randomSigned((MainCanvas.screenHeight >> 2) - (MainCanvas.screenHeight >> 4));
                        fireworkY = MainCanvas.screenHeight;
                    }
                    if (!fireworkActive) {
                        fireworkActive = true;
                    }
                }
                // Rises from the bottom, clamps at its target and bursts there. Example: on a 320
                // px screen it rises 20 px a tick, so a target at 160 is reached in eight ticks.
                if (fireworkActive && fireworkY != fireworkTargetY) {
                    fireworkY -= fireworkSpeed;
                    if (fireworkY < fireworkTargetY) {
                        fireworkY = fireworkTargetY;
                    }
                    if (fireworkY == fireworkTargetY) {
                        spawnBurst(fireworkX, fireworkTargetY, 5, 25, 100, 0);
                    }
                }
            }
        }
    }

    /**
     * Replays the banner from the right edge with three passes.
     */
    private void resetIntro() {
        introActive = true;
        introLives = 3;
        introTimer = 0;
        introOffset = MainCanvas.screenWidth;
        introPhase = 0;
    }

    /**
     * Throws coloured blocks from GameWorld's bonus position, sized from the longer screen side.
     * Example: 240x320 gives a big burst of 50 blocks with spread 40, base size 5 and size range
     * 80, or a small one of 1 + Rng.randomInt(3) blocks with spread 10, base size 3 and range 40.
     */
    private void spawnSparks(boolean big) {
        int x = GameWorld.getBonusX();
        int y = GameWorld.getBonusY();
        int spread = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 3 : MainCanvas.screenHeight >> 3;
        if (!big) {
            spread = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 5 : MainCanvas.screenHeight >> 5;
        }
        int speed;
        if ((speed = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 7 : MainCanvas.screenHeight >> 7) < 1) {
            speed = 1;
        }
        int size = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 6 : MainCanvas.screenHeight >> 6;
        if (!big) {
            size = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 7 : MainCanvas.screenHeight >> 7;
        }
        // Blocks smaller than 3 pixels are raised to 3.
        if (size < 3) {
            size = 3;
        }
        int sizeRange = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 2 : MainCanvas.screenHeight >> 2;
        if (!big) {
            sizeRange = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth >> 3 : MainCanvas.screenHeight >> 3;
        }
        int count;
        if (big) {
            count = 50;
        } else {
            count = 1 + Rng.randomInt(3);
        }
        for (int i = 0; i < count; i++) {
            Particles.spawnBlock(x, y, Rng.randomSigned(spread), Rng.randomSigned(spread), 0,
                    1 + Rng.randomInt(speed), flashColors[Rng.randomInt(flashColors.length)],
                    size + Rng.randomInt(sizeRange));
        }
    }

    /**
     * Ends every power-up in GameWorld and here. Particles are cleared only when a power-up was on
     * and no type 1 round runs, so the blast sparks survive.
     */
    private void clearPowerUps() {
        GameWorld.clearModes();
        if ((!roundActive || roundType != 1) && (slowMotionOn || doubleScoreOn || freezeOn)) {
            Particles.clear();
        }
        slowMotionOn = false;
        doubleScoreOn = false;
        freezeOn = false;
    }

    /**
     * Starts the end of a round with the given type. Later calls are ignored until the round is
     * over, so the first cause wins. It sets a 500 ms roundTimer, the shake and blast for the
     * type, prepares the bonus panel for type 3 when pieces were collected, and dims the zones.
     */
    private void endLevel(int type, int originX) {
        if (!roundActive) {
            roundActive = true;
            roundTimer = 500;
            roundType = type;
            if (roundType == 1) {
                blastRadius = 0;
                // Growth per tick is the longer side / 16 minus / 64, computed once. Example: 320
                // gives 20 - 5 = 15 px.
                if (blastGrowth <= 0) {
                    int size = MainCanvas.screenWidth > MainCanvas.screenHeight ? MainCanvas.screenWidth : MainCanvas.screenHeight;
                    blastGrowth = (size >> 4) - (size >> 6);
                }
                flashFrames = 2;
                spawnSparks(true);
            }
            // Type 0 does not shake; type 3 shakes 1000 ms while turns remain and 2000 ms
            // otherwise; types 1 and 2 shake 2000 ms.
            if (roundType != 0) {
                if (roundType == 3) {
                    if (turnsPlayed < maxTurns) {
                        startShake(1);
                    } else {
                        startShake(0);
                    }
                } else {
                    startShake(0);
                }
            }
            // Collected pieces are the entry limits minus the counts. The panel appears only when
            // some exist and goal rounds remain.
            if (roundType == 3) {
                int collected = 0;
                for (int i = 0; i < GameWorld.entryCount; i++) {
                    collected += GameWorld.entryLimits[i] - GameWorld.entryCounts[i];
                }
                if (collected > 0 && collectRounds > 0) {
                    bonusX = -bonusFrontImage.getWidth();
                    bonusY = MainCanvas.screenHeight - bonusFrontImage.getHeight();
                    bonusSpeed = bonusFrontImage.getWidth() >> 2;
                    bonusPhase = 0;
                    bonusTargetX = 0;
                    // On landscape screens the panel stops further in: half its width when
                    // width/height exceeds 1.3, a quarter otherwise. Example: 640x480 gives 1333,
                    // so half.
                    if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
                        if (MainCanvas.screenWidth * 1000 / MainCanvas.screenHeight > 1300) {
                            bonusTargetX = bonusFrontImage.getWidth() >> 1;
                        } else {
                            bonusTargetX = bonusFrontImage.getWidth() >> 2;
                        }
                    }
                    if (bonusHomeX == 0) {
                        bonusHomeX = (bonusFrontImage.getWidth() >> 4) + bonusTargetX;
                        bonusHomeY = bonusY + (bonusFrontImage.getHeight() >> 1);
                    }
                    bonusComplete = false;
                    bonusNeedsLayout = true;
                    bonusActive = true;
                    bonusDelay = 0;
                    // Flight step by screen height: shift 6 from 800, or from 640 with width 480;
                    // 5 from 480; 4 below. That is 64, 32 or 16 px per tick.
                    if (MainCanvas.screenHeight >= 800) {
                        bonusShift = 6;
                    } else if (MainCanvas.screenHeight >= 640) {
                        if (MainCanvas.screenWidth >= 480) {
                            bonusShift = 6;
                        } else {
                            bonusShift = 5;
                        }
                    } else if (MainCanvas.screenHeight >= 480) {
                        bonusShift = 5;
                    } else {
                        bonusShift = 4;
                    }
                }
            }
            zonesDimmed = true;
            zonesActive = false;
            clearPowerUps();
        }
    }

    /**
     * Sets the shake length by strength: 2000, 1000 or 500 ms for 0, 1 and 2; any other value
     * keeps the previous length.
     */
    private void startShake(int strength) {
        if (strength == 0) {
            shakeTimeout = 2000;
        } else if (strength == 1) {
            shakeTimeout = 1000;
        } else if (strength == 2) {
            shakeTimeout = 500;
        }
        shakeX = 0;
        shakeY = 0;
        // Amplitude is chosen once by screen class, 2 to 6 px.
        if (shakeAmount == 0) {
            if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                shakeAmount = 6;
            } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
                shakeAmount = 5;
            } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                shakeAmount = 4;
            } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
                shakeAmount = 3;
            } else {
                shakeAmount = 2;
            }
        }
        shakeActive = true;
    }

    /**
     * Each tick toggles both offsets together between 0 and (amount, -amount). Once the time has
     * run out, the next call stops the shake and recentres.
     */
    private void updateShake(long delta) {
        if (shakeActive) {
            if (shakeTimeout > 0) {
                shakeTimeout = (int) (shakeTimeout - delta);
                if (shakeX == 0) {
                    shakeX = shakeAmount;
                } else {
                    shakeX = 0;
                }
                if (shakeY == 0) {
                    shakeY = -shakeAmount;
                    return;
                }
                shakeY = 0;
                return;
            }
            shakeActive = false;
            shakeX = 0;
            shakeY = 0;
        }
    }

    /**
     * Keeps the field moving while normal updates are paused, through GameWorld's frame and
     * gravity updates for sprites, missiles and bouncers.
     */
    private static void dropAll() {
        GameWorld.updateSpriteFrames();
        GameWorld.updateMissilesGravity();
        GameWorld.updateBouncersGravity();
    }

    /**
     * Opens the first pending hint in index order; returns true if one was shown.
     */
    private boolean showNextHint() {
        if (showHint(0, false)) {
            return true;
        }
        if (showHint(1, false)) {
            return true;
        }
        if (showHint(2, false)) {
            return true;
        }
        if (showHint(3, false)) {
            return true;
        }
        if (showHint(4, false)) {
            return true;
        }
        if (showHint(5, false)) {
            return true;
        }
        if (showHint(6, false)) {
            return true;
        }
        if (showHint(7, false)) {
            return true;
        }
        if (showHint(8, false)) {
            return true;
        }
        return false;
    }

    /**
     * GameWorld.spawnedFlag ends the round as type 1 at once: the streak is cleared, the panel and
     * rush are dropped, sound stops and the goal latch is set.
     */
    private boolean checkBombHit() {
        if (GameWorld.spawnedFlag) {
            sliceStreak = 0;
            endLevel(1, GameWorld.getBonusX());
            GameWorld.clearSpawnedFlag();
            resetPanel();
            actionDone = true;
            MainCanvas.soundManager.stopAll();
            return true;
        }
        return false;
    }

    /**
     * Once all turns are thrown and nothing is queued or moving, settles the level. Modes 0 and 1
     * end with type 0 unless their goal was met; mode 2 starts the slot reward, or ends with type
     * 2 after three pieces. Returns true whenever it acted or the goal was already met.
     */
    private boolean checkSpawnsFinished() {
        if (turnsPlayed >= maxTurns && !rushActive && !slotRewardActive && !isBusy(true)) {
            if (mode == 0) {
                if (targetReached) {
                    return true;
                }
                endLevel(0, -1);
            } else if (mode == 1) {
                if (collectDone) {
                    return true;
                }
                endLevel(0, -1);
            } else {
                if (mode != 2) {
                    return true;
                }
                if (collectedPieces < 3) {
                    layoutMessageArea();
                    rewardedSlot = -1;
                    boolean hasEmptySlot = false;
                    for (int i = 0; i < slotStates.length; i++) {
                        if (slotStates[i] == 0) {
                            hasEmptySlot = true;
                            break;
                        }
                    }
                    // With an empty slot, the panel shows rewardText for 3000 ms before the
                    // rewards begin.
                    if (hasEmptySlot) {
                        panelTimer = 3000;
                    } else {
                        panelTimer = 0;
                    }
                    rewardTimer = 650;
                    slotRewardActive = true;
                    waitingForClear = true;
                } else {
                    endLevel(2, -1);
                }
            }
            actionDone = true;
            return true;
        }
        return false;
    }

    /**
     * busyRepeatCount counts consecutive calls in which the same kind is the first one found busy.
     * It resets when a different kind is found, when the field goes idle and when a level starts.
     * Queued spawns are never tracked.
     */
    private void trackBusy(int kind) {
        if (lastBusyKind == kind) {
            busyRepeatCount++;
            return;
        }
        lastBusyKind = kind;
        busyRepeatCount = 0;
    }

    /**
     * Reports whether the field still holds anything: queued spawns, then 30 sprites, 30 bouncers,
     * 5 missiles and 30 popups, stopping at the first kind found. That kind goes to trackBusy, so
     * a kind that stays first for 500 calls in a row is treated as idle.
     */
    private boolean isBusy(boolean checkAll) {
        boolean busy = false;
        if (GameWorld.hasQueued()) {
            busy = true;
        }
        if (!busy) {
            for (int i = 0; i < 30; i++) {
                if (GameWorld.sprites[i].isActive()) {
                    busy = true;
                    trackBusy(0);
                    break;
                }
            }
        }
        if (!busy) {
            for (int i = 0; i < 30; i++) {
                if (GameWorld.bouncers[i].isActive()) {
                    busy = true;
                    trackBusy(1);
                    break;
                }
            }
        }
        if (!busy) {
            for (int i = 0; i < 5; i++) {
                if (GameWorld.missiles[i].isActive()) {
                    busy = true;
                    trackBusy(2);
                    break;
                }
            }
        }
        if (!busy) {
            for (int i = 0; i < 30; i++) {
                if (GameWorld.popups[i].isActive()) {
                    busy = true;
                    trackBusy(3);
                    break;
                }
            }
        }
        // An idle field clears the repeat count, so the next wait starts from zero.
        if (!busy) {
            lastBusyKind = -1;
            busyRepeatCount = 0;
        }
        // give up waiting when the same object kind keeps the field busy too long
        if (busyRepeatCount >= 500) {
            return false;
        }
        return busy;
    }

    /**
     * Throws one wave. It picks a type (13 in mode 1, 12 from level 4, otherwise a goal piece or a
     * table entry), decides on a low or extra throw, computes launch position and speed in fixed
     * point scaled by 1000, has GameWorld choose and spawn a pattern, then charges the pattern's
     * weight.
     */
    private void spawnWave() {
        byte type = -1;
        int bonusChance = 0;
        // The mode's spawnDelays entry is the Rng.randomInt bound for the type 12 roll.
        if (mode == 0) {
            bonusChance = spawnDelays[0];
        } else if (mode == 1) {
            bonusChance = spawnDelays[1];
        } else if (mode == 2) {
            bonusChance = spawnDelays[2];
        }
        // Special types are never thrown during a rush or a freeze.
        if (!rushActive && !freezeOn) {
            if (mode == 1) {
                // Mode 1 forces a type 13 after 8 waves without one, or on a Rng.randomInt(10)
                // roll of 0.
                if (helperSpawnCounter >= 8) {
                    helperSpawnCounter = 0;
                    type = 13;
                } else if (Rng.randomInt(10) == 0) {
                    helperSpawnCounter = 0;
                    type = 13;
                } else {
                    helperSpawnCounter++;
                }
            }
            // From level 4, while GameWorld.bonusCount is below 6, a type 12 is forced after 16
            // waves without one, or on a roll of 0.
            if (type == -1 && level >= 4 && GameWorld.bonusCount < 6) {
                if (bonusSpawnCounter >= 16) {
                    bonusSpawnCounter = 0;
                    type = 12;
                } else if (Rng.randomInt(bonusChance) == 0) {
                    bonusSpawnCounter = 0;
                    type = 12;
                } else {
                    bonusSpawnCounter++;
                }
            }
        }
        if (type == -1) {
            byte chosen;
            // Mode 1 prefers a piece still needed. If the random pick has no value left, the scan
            // takes the first type that has, or the last type when none has.
            if (mode == 1) {
                byte candidate = pieceTypes[Rng.randomInt(pieceTypes.length)];
                if (!rushActive && GameWorld.getEntryValue(candidate) <= 0) {
                    for (int i = 0; i < pieceTypes.length && GameWorld.getEntryValue(candidate = pieceTypes[i]) <= 0; i++) {}
                }
                chosen = candidate;
            } else {
                // The other modes draw from the level's spawn table.
                chosen = spawnTable[Rng.randomInt(spawnTableSize)];
            }
            type = chosen;
        }
        boolean lowThrow = false;
        boolean extraThrow = false;
        // Special types and rush waves are never low or extra throws.
        if (type != 12 && type != 13 && !rushActive) {
            // Levels 12 to 23, with dangerCount below 6, throw low after 8 misses or on a roll;
            // levels 36 to 47 add extra throws after 3 misses or on a roll.
            if (level >= 12 && level < 24 && GameWorld.dangerCount < 6) {
                if (lowThrowCounter >= 8) {
                    lowThrowCounter = 0;
                    lowThrow = true;
                } else if (Rng.randomInt(10) == 0) {
                    lowThrowCounter = 0;
                    lowThrow = true;
                } else {
                    lowThrowCounter++;
                }
            }
            if (level >= 36 && level < 48) {
                if (extraThrowCounter >= 3) {
                    extraThrowCounter = 0;
                    extraThrow = true;
                } else if (Rng.randomInt(3) == 0) {
                    extraThrowCounter = 0;
                    extraThrow = true;
                } else {
                    extraThrowCounter++;
                }
            }
        }
        // Launch speed is screenHeight * 1000 / 25, with other divisors for 176x208 and smaller
        // and for some exact screen sizes. Example: 320 high gives 12800.
        int throwSpeed;
        if (MainCanvas.screenWidth <= 176 && MainCanvas.screenHeight <= 208) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 24;
        } else {
            throwSpeed = MainCanvas.screenHeight * 1000 / 25;
        }
        if (MainCanvas.screenWidth == 240 && MainCanvas.screenHeight == 260 && MainCanvas.screenHeight < 287) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 27;
        } else if (MainCanvas.screenWidth == 240 && MainCanvas.screenHeight >= 287 && MainCanvas.screenHeight < 320) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 29;
        } else if (MainCanvas.screenWidth == 240 && MainCanvas.screenHeight >= 348 && MainCanvas.screenHeight < 400) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 26;
        } else if (MainCanvas.screenWidth == 240 && MainCanvas.screenHeight >= 400 && MainCanvas.screenHeight <= 432) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 28;
        } else if (MainCanvas.screenWidth == 320 && MainCanvas.screenHeight >= 240 && MainCanvas.screenHeight < 400) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 26;
        } else if (MainCanvas.screenWidth == 352 && MainCanvas.screenHeight == 416) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 28;
        } else if (MainCanvas.screenWidth == 480 && MainCanvas.screenHeight == 696) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 26;
        } else if (MainCanvas.screenWidth == 360 && MainCanvas.screenHeight == 400) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 28;
        } else if (MainCanvas.screenWidth == 480 && MainCanvas.screenHeight == 360) {
            throwSpeed = MainCanvas.screenHeight * 1000 / 26;
        }
        int speedVariance;
        // The speed jitter is Rng.randomSigned of half of screenHeight * 1000 / 275, halved again
        // during a rush. Example: 320 high gives a variance of 581.
        int speedJitter = Rng.randomSigned(speedVariance = MainCanvas.screenHeight * 1000 / 275 >> 1);
        if (rushActive) {
            speedJitter = Rng.randomSigned(speedVariance >> 1);
        }
        int velocityY = -throwSpeed - speedJitter;
        // Low throws use half speed and ignore the jitter.
        if (lowThrow) {
            velocityY = -(throwSpeed >> 1);
        }
        // Launch x around the centre: nearly the full width normally, an eighth either side during
        // a rush, a quarter minus a thirty-second for low throws.
        int startX = (MainCanvas.screenWidth >> 1) + Rng.randomSigned((MainCanvas.screenWidth >> 1) - (MainCanvas.screenWidth >> 5));
        if (rushActive) {
            startX = (MainCanvas.screenWidth >> 1) + Rng.randomSigned(MainCanvas.screenWidth >> 3);
        } else if (lowThrow) {
            startX = (MainCanvas.screenWidth >> 1) + Rng.randomSigned((MainCanvas.screenWidth >> 2) - (MainCanvas.screenWidth >> 5));
        }
        // Starts about 1.2 piece heights below the bottom edge, so pieces enter from off screen.
        int startY = MainCanvas.screenHeight + (int) ((pieceSprite.getHeight() >> 1) * 2.4);
        int velocityX = 0;
        if (!lowThrow) {
            int maxSpeedX;
            // Horizontal speed by launch band, an eighth of the width each: outer bands get
            // maxSpeedX toward the centre, inner ones one to three speedSteps less. Example: 240
            // px gives maxSpeedX 3000 and speedStep 751, so x below 30 gets 3000, below 60 2249,
            // below 90 1498, below 120 747, mirrored on the right.
            int speedStep = ((maxSpeedX = MainCanvas.screenWidth * 1000 / 80) >> 2) + 1;
            // pieces thrown from the sides drift towards the middle
            if (startX == MainCanvas.screenWidth >> 1) {
                velocityX = Rng.randomSigned(maxSpeedX - (speedStep << 1));
            } else if (startX < MainCanvas.screenWidth >> 1) {
                if (startX < MainCanvas.screenWidth >> 2) {
                    if (startX < MainCanvas.screenWidth >> 3) {
                        velocityX = maxSpeedX;
                    } else {
                        velocityX = maxSpeedX - speedStep;
                    }
                } else if (startX < MainCanvas.screenWidth * 3 >> 3) {
                    velocityX = maxSpeedX - (speedStep << 1);
                } else {
                    velocityX = maxSpeedX - speedStep * 3;
                }
            } else if (startX < MainCanvas.screenWidth * 3 >> 2) {
                if (startX < MainCanvas.screenWidth * 5 >> 3) {
                    velocityX = -(maxSpeedX - speedStep * 3);
                } else {
                    velocityX = -(maxSpeedX - (speedStep << 1));
                }
            } else if (startX < MainCanvas.screenWidth * 7 >> 3) {
                velocityX = -(maxSpeedX - speedStep);
            } else {
                velocityX = -maxSpeedX;
            }
            // Faster throws lose sideways speed: a quarter when the jitter is above half the
            // variance, an eighth for smaller positive jitter, a sixteenth for jitter down to
            // minus half, and nothing below that.
            if (speedJitter > 0) {
                if (speedJitter > speedVariance >> 1) {
                    velocityX -= velocityX >> 2;
                } else {
                    velocityX -= velocityX >> 3;
                }
            } else if (speedJitter > -(speedVariance >> 1)) {
                velocityX -= velocityX >> 4;
            }
        }
        // GameWorld's cell size is set once, from the hat sprite and the variance.
        if (GameWorld.cellWidth == 0 || GameWorld.cellHeight == 0) {
            GameWorld.setCellSize(hatSprite.getWidth(), hatSprite.getHeight(), speedVariance);
        }
        int pattern;
        // Rush waves always use pattern 0.
        if (rushActive) {
            pattern = 0;
        } else {
            pattern = GameWorld.chooseType(level, type, maxTurns, turnsPlayed, lowThrow);
        }
        GameWorld.spawnPattern(pattern, type, velocityX, velocityY, startX, startY, extraThrow, lowThrow);
        lastSpawnWeight = 0;
        // Normal types charge turns by pattern: 0 costs 1, 1-4 cost 2, 5-12 cost 3, 13-20 cost 4,
        // 21-26 cost 5, 27-34 cost 6, anything else nothing. lastSpawnWeight takes the same value,
        // doubled for low throws and raised by half for extra throws. Example: pattern 7 costs 3
        // turns and weighs 6 when low or 4 when extra.
        if (type != 12 && type != 13) {
            if (pattern < 0 || pattern >= 35) {
                return;
            }
            if (pattern >= 27) {
                turnsPlayed += 6;
                lastSpawnWeight = 6;
            } else if (pattern >= 21) {
                turnsPlayed += 5;
                lastSpawnWeight = 5;
            } else if (pattern >= 13) {
                turnsPlayed += 4;
                lastSpawnWeight = 4;
            } else if (pattern >= 5) {
                turnsPlayed += 3;
                lastSpawnWeight = 3;
            } else if (pattern >= 1) {
                turnsPlayed += 2;
                lastSpawnWeight = 2;
            } else {
                turnsPlayed++;
                lastSpawnWeight = 1;
            }
            if (lowThrow) {
                lastSpawnWeight += lastSpawnWeight;
                return;
            }
            if (!extraThrow) {
                return;
            }
        } else {
            // Types 12 and 13 also weigh by pattern, raised by half, but never use up turns.
            if (pattern < 0 || pattern >= 35) {
                return;
            }
            if (pattern >= 27) {
                lastSpawnWeight = 6;
            } else if (pattern >= 21) {
                lastSpawnWeight = 5;
            } else if (pattern >= 13) {
                lastSpawnWeight = 4;
            } else if (pattern >= 5) {
                lastSpawnWeight = 3;
            } else if (pattern >= 1) {
                lastSpawnWeight = 2;
            } else {
                lastSpawnWeight = 1;
            }
        }
        lastSpawnWeight += lastSpawnWeight >> 1;
    }

    /**
     * Hides the top panel and ends any rush or slot reward, as when a round starts.
     */
    private void resetPanel() {
        panelActive = false;
        panelOffset = MainCanvas.screenWidth;
        panelEntering = false;
        panelLeaving = false;
        panelSettling = false;
        rushActive = false;
        slotRewardActive = false;
    }

    /**
     * Shows the top panel, starting off the right edge.
     */
    private void openPanel() {
        panelActive = true;
        panelOffset = MainCanvas.screenWidth;
        panelLeaving = false;
        panelEntering = true;
        panelSettling = false;
    }

    /**
     * Panel animation: it slides in by quarter widths, settles for a tick, waits panelTimer, then
     * settles and slides off left, going inactive on the tick after it reaches -screenWidth. Rush
     * spawning and slot rewards wait while it is active.
     */
    private void updatePanel(long delta) {
        if (panelActive) {
            if (panelSettling) {
                if (panelOffset == 0) {
                    panelOffset += slideStep;
                    return;
                }
                panelOffset = 0;
                panelSettling = false;
                return;
            }
            if (panelEntering) {
                if (panelOffset != 0) {
                    panelOffset -= MainCanvas.screenWidth >> 2;
                    if (panelOffset < 0) {
                        panelOffset = 0;
                    }
                    if (panelOffset == 0) {
                        panelEntering = false;
                        panelSettling = true;
                    }
                }
                return;
            }
            if (panelLeaving) {
                if (panelOffset != -MainCanvas.screenWidth) {
                    panelOffset -= MainCanvas.screenWidth >> 2;
                    if (panelOffset < -MainCanvas.screenWidth) {
                        panelOffset = -MainCanvas.screenWidth;
                        return;
                    }
                } else if (panelOffset == -MainCanvas.screenWidth) {
                    panelLeaving = false;
                    panelActive = false;
                }
                return;
            }
            if (panelTimer > 0) {
                panelTimer = (int) (panelTimer - delta);
                return;
            }
            panelLeaving = true;
            panelSettling = true;
        }
    }

    /**
     * One big-font line high, centred on the top button row, for rushText and rewardText.
     */
    private void layoutMessageArea() {
        int width = HudLayout.panelWidth - (HudLayout.panelWidth >> 3);
        int height = bigFont.getLineHeight();
        int top = HudLayout.topButtonCenter - (height >> 1);
        dialogArea = new Rect((MainCanvas.screenWidth >> 1) - (width >> 1), top, width, height);
    }

    /**
     * Begins a rush after the goal is met. spawnTimer 0 makes the first wave immediate once the
     * field is clear and the panel has gone; the panel shows for 3000 ms only when turns remain.
     */
    private void startRush() {
        layoutMessageArea();
        spawnTimer = 0;
        if (turnsPlayed < maxTurns) {
            panelTimer = 3000;
        } else {
            panelTimer = 0;
        }
        rewardTimer = 650;
        rushActive = true;
        waitingForClear = true;
        if (maxTurns - turnsPlayed < 3) {
            rushAlmostDone = true;
            return;
        }
        rushAlmostDone = false;
    }

    /**
     * Waits for the field to clear and opens the panel when turns remain. Then it throws a wave
     * every 375 ms while GameWorld.activeCount is below 12, with upward bursts from below the
     * bottom edge each tick. Once the turns are used up and the field clears, results follow.
     */
    private void updateRush(long delta) {
        if (rushActive) {
            if (waitingForClear) {
                if (!isBusy(true)) {
                    if (!zonesStopped) {
                        zonesStopped = true;
                    }
                    waitingForClear = false;
                    if (turnsPlayed < maxTurns) {
                        openPanel();
                    }
                    TouchTrail.clearTrail();
                    clearPowerUps();
                }
                return;
            }
            if (!zonesStopped) {
                zonesStopped = true;
            }
            if (turnsPlayed < maxTurns) {
                int count = 3;
                if (rushAlmostDone) {
                    count = 5;
                }
                spawnBurst(MainCanvas.screenWidth >> 1, MainCanvas.screenHeight + burstSprite.getHeight(), 10, 20, count, 1);
                if (GameWorld.activeCount < 12) {
                    spawnTimer = (int) (spawnTimer - delta);
                    if (spawnTimer <= 0) {
                        spawnTimer = 375;
                        spawnWave();
                        return;
                    }
                }
            } else if (!isBusy(true)) {
                rushActive = false;
                changeState(1, selectedItem);
            }
        }
    }

    /**
     * Normal spawning: while GameWorld.activeCount is below 12, a wave comes every 750 ms plus
     * Rng.randomInt(1000) plus 250 ms per weight point of the last wave. Example: a wave of weight
     * 4 adds 1000 ms.
     */
    private void updateSpawning(long delta) {
        if (turnsPlayed < maxTurns && GameWorld.activeCount < 12 && !rushActive && !slotRewardActive) {
            spawnTimer = (int) (spawnTimer - delta);
            if (spawnTimer <= 0) {
                spawnTimer = 750 + Rng.randomInt(1000) + lastSpawnWeight * 250;
                lastSpawnWeight = 0;
                spawnWave();
            }
            // After the cooldown, each tick with fewer than 4 missiles gets a Rng.randomInt(80)
            // roll for one of four kinds. A locked kind wastes the roll; a launch restarts a 5000
            // ms cooldown.
            if (powerUpCooldown > 0) {
                if (!slowMotionOn && !doubleScoreOn && !freezeOn) {
                    powerUpCooldown = (int) (powerUpCooldown - delta);
                }
                return;
            }
            if (GameWorld.activeMissiles < 4 && Rng.randomInt(80) == 0) {
                int kind = Rng.randomInt(4);
                if (powerUpUnlocked[kind]) {
                    powerUpCooldown = 5000;
                    GameWorld.spawnMissile((byte) kind);
                }
            }
        }
    }

    /**
     * Draws the current state over the background, then its corner buttons when no slide runs and
     * resources are loaded. Anchors 17 and 20 are Graphics HCENTER|TOP and TOP|LEFT.
     */
    public final void paint(Graphics g) {
        // The pause overlay replaces the whole screen with a message and the left corner button
        // that dismisses it.
        if (pauseMenuVisible) {
            drawBackground(g);
            drawMessagePanel(g, true, true);
            String text = GameResources.texts[0].get(133);
            bigFont.drawText(g, text.toCharArray(), HudLayout.centerX, HudLayout.centerY - (bigFont.getLineHeight() >> 1), 17);
            drawCornerButton(g, 0, 7);
            return;
        }
        drawBackground(g);
        switch (state) {
            case 0:
                {
                    // Layers from back to front: popups, particles, zones, touch trail, sprites,
                    // bouncers, missiles, trail markers, then the HUD, dialogs and the white
                    // flash.
                    GameWorld.paintPopups(g, shakeX, shakeY);
                    Particles.paint(g);
                    paintZones(g);
                    int activePowerUp = -1;
                    if (slowMotionOn) {
                        activePowerUp = 1;
                    } else if (doubleScoreOn) {
                        activePowerUp = 2;
                    } else if (freezeOn) {
                        activePowerUp = 3;
                    }
                    TouchTrail.drawTrail(g, activePowerUp);
                    GameWorld.paintSprites(g);
                    GameWorld.paintBouncers(g);
                    GameWorld.paintMissiles(g);
                    TouchTrail.drawMarkers(g);
                    // Streak ribbon below the HUD: the multiplier followed by frame 10, centred.
                    // Example: 12 is drawn as 1, 2 and frame 10, three digits wide.
                    if (streakTimer > 0) {
                        int ribbonY = 0 + bubbleImage.getHeight() + (bubbleImage.getHeight() >> 1);
                        g.drawImage(ribbonImage, MainCanvas.screenWidth >> 1, ribbonY, 17);
                        int digitsY = ribbonY + ribbonImage.getHeight();
                        int digitsWidth = bonusDigitSprite.getWidth() << 1;
                        if (streakValue >= 10) {
                            digitsWidth += bonusDigitSprite.getWidth();
                        }
                        int digitX = (MainCanvas.screenWidth >> 1) - (digitsWidth >> 1);
                        if (streakValue < 10) {
                            bonusDigitSprite.setFrame(streakValue);
                            bonusDigitSprite.setPosition(digitX, digitsY);
                            bonusDigitSprite.paint(g);
                        } else {
                            int ones = streakValue % 10;
                            int tens = streakValue / 10;
                            bonusDigitSprite.setFrame(tens);
                            bonusDigitSprite.setPosition(digitX, digitsY);
                            bonusDigitSprite.paint(g);
                            digitX += bonusDigitSprite.getWidth();
                            bonusDigitSprite.setFrame(ones);
                            bonusDigitSprite.setPosition(digitX, digitsY);
                            bonusDigitSprite.paint(g);
                        }
                        int signX = digitX + bonusDigitSprite.getWidth();
                        bonusDigitSprite.setFrame(10);
                        bonusDigitSprite.setPosition(signX, digitsY);
                        bonusDigitSprite.paint(g);
                    }
                    // Flying pieces are drawn between the back and front panel images, so they
                    // appear to drop into the panel.
                    if (bonusActive) {
                        g.drawImage(bonusBackImage, bonusX, bonusY, 20);
                        if (!bonusComplete && !bonusNeedsLayout) {
                            for (int i = 0; i < bonusCount; i++) {
                                if (bonusTaken[i] && (bonusCurX[i] != bonusHomeX || bonusCurY[i] != bonusHomeY)) {
                                    pieceSprite.setFrame(SpriteFrames.pieceFrames[bonusTypes[i]]);
                                    pieceSprite.setPosition(bonusCurX[i], bonusCurY[i]);
                                    pieceSprite.paint(g);
                                }
                            }
                        }
                        g.drawImage(bonusFrontImage, bonusX, bonusY, 20);
                    }
                    paintHud(g);
                    // Banner frame 0 on the first pass and 2 on the last.
                    if (introActive && !messageActive) {
                        introSprite.setFrame(3 - introLives);
                        introSprite.setPosition(introOffset + (MainCanvas.screenWidth >> 1) - (introSprite.getWidth() >> 1),
                                (MainCanvas.screenHeight >> 1) - (introSprite.getHeight() >> 1));
                        introSprite.paint(g);
                    }
                    // Type 1 round: a black disc of diameter blastRadius centred on GameWorld's
                    // bonus position, with the sparks and the bonus drawn above it.
                    if (roundActive && roundType == 1) {
                        g.setColor(0);
                        g.fillArc(GameWorld.getBonusX() - (blastRadius >> 1), GameWorld.getBonusY() - (blastRadius >> 1),
                                blastRadius, blastRadius, 0, 360);
                        if (!slidingIn && !slidingOut && !slideSettling) {
                            Particles.paint(g);
                            GameWorld.paintBonus(g);
                        }
                    }
                    // Top panel text. Language "es" always, and "pt" for the rush text, is split
                    // at the last space into two lines.
                    if (panelActive || panelEntering || panelLeaving || panelSettling) {
                        drawMessagePanel(g, false, false);
                        boolean twoLines = false;
                        if (GameResources.language.compareTo("es") == 0) {
                            twoLines = true;
                        } else if (GameResources.language.compareTo("pt") == 0 && rushActive) {
                            twoLines = true;
                        }
                        if (twoLines) {
                            int centerY = dialogArea.centerY();
                            if (rushActive) {
                                int space = rushText.lastIndexOf(32);
                                String first = rushText.substring(0, space);
                                bigFont.drawText(g, first.toCharArray(), slideOffset + panelOffset + dialogArea.centerX(),
                                        centerY - bigFont.getLineHeight(), 17);
                                String second = rushText.substring(space + 1);
                                bigFont.drawText(g, second.toCharArray(), slideOffset + panelOffset + dialogArea.centerX(),
                                        centerY, 17);
                            } else if (slotRewardActive) {
                                int space = rewardText.lastIndexOf(32);
                                String first = rewardText.substring(0, space);
                                bigFont.drawText(g, first.toCharArray(), slideOffset + panelOffset + dialogArea.centerX(),
                                        centerY - bigFont.getLineHeight(), 17);
                                String second = rewardText.substring(space + 1);
                                bigFont.drawText(g, second.toCharArray(), slideOffset + panelOffset + dialogArea.centerX(),
                                        centerY, 17);
                            }
                        } else {
                            int textY = dialogArea.centerY() - (bigFont.getLineHeight() >> 1);
                            if (rushActive) {
                                bigFont.drawText(g, rushText.toCharArray(), slideOffset + panelOffset + dialogArea.centerX(),
                                        textY, 17);
                            } else if (slotRewardActive) {
                                bigFont.drawText(g, rewardText.toCharArray(), slideOffset + panelOffset + dialogArea.centerX(),
                                        textY, 17);
                            }
                        }
                    }
                    // Hint text is centred line by line. Some lines are shifted left on certain
                    // screens and line counts, but never on landscape screens 320 or more high.
                    if (messageActive) {
                        drawDialogPanel(g, false);
                        if (textWrapper != null) {
                            int textX = slideOffset + dialogOffset + dialogArea.centerX();
                            int textY = dialogArea.y;
                            if (textWrapper.getLineCount() >= 5) {
                                textY += bigFont.getLineHeight() >> 2;
                            }
                            for (int line = 0; line < textWrapper.getLineCount(); line++) {
                                int indent = 0;
                                if (messageIndex != 0 && messageIndex != 1 && messageIndex != 2) {
                                    if (MainCanvas.screenWidth == 240 && MainCanvas.screenHeight == 320
                                            && GameResources.language.compareTo("es") == 0 && line >= 5) {
                                        indent = dialogArea.width >> 5;
                                    }
                                } else if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                                    if (textWrapper.getLineCount() >= 6 && line >= 4) {
                                        indent = dialogArea.width >> 4;
                                    }
                                } else {
                                    if (textWrapper.getLineCount() >= 6) {
                                        if (line >= 4) {
                                            indent = dialogArea.width >> 4;
                                        }
                                    } else if (textWrapper.getLineCount() == 5 && line == 3) {
                                        indent = dialogArea.width >> 4;
                                    }
                                    if (textWrapper.getLineHeight() == smallFont.getLineHeight()) {
                                        if (line >= 4) {
                                            indent = dialogArea.width >> 3;
                                        } else if (line == 3) {
                                            indent = dialogArea.width >> 4;
                                        }
                                    }
                                }
                                if (MainCanvas.screenWidth > MainCanvas.screenHeight && MainCanvas.screenHeight >= 320) {
                                    indent = 0;
                                }
                                if (textWrapper.getLineHeight() == bigFont.getLineHeight()) {
                                    bigFont.drawText(g, textWrapper.getLine(line).toCharArray(), textX - indent, textY, 17);
                                    textY += bigFont.getLineHeight();
                                } else {
                                    smallFont.drawText(g, textWrapper.getLine(line).toCharArray(), textX - indent, textY, 17);
                                    textY += smallFont.getLineHeight();
                                }
                            }
                            // Hints 3 to 8 show an icon at the bottom of the dialog, and 3 and 4
                            // add selectionImage over it. Each sprite is fetched from
                            // GameResources if its field is null.
                            int iconY = dialogArea.bottom() - (selectionImage.getHeight() >> 1);
                            switch (messageIndex) {
                                case 3:
                                    if (starSprite == null) {
                                        starSprite = GameResources.sprites[49];
                                    }
                                    starSprite.setFrame(0);
                                    starSprite.setPosition(textX - (starSprite.getWidth() >> 1),
                                            iconY - (starSprite.getHeight() >> 1));
                                    starSprite.paint(g);
                                    g.drawImage(selectionImage, textX, iconY - (selectionImage.getHeight() >> 1), 17);
                                    break;
                                case 4:
                                    if (hatSprite == null) {
                                        hatSprite = GameResources.sprites[19];
                                    }
                                    hatSprite.setFrame(0);
                                    hatSprite.setPosition(textX - (hatSprite.getWidth() >> 1),
                                            iconY - (hatSprite.getHeight() >> 1));
                                    hatSprite.paint(g);
                                    g.drawImage(selectionImage, textX, iconY - (selectionImage.getHeight() >> 1), 17);
                                    break;
                                case 5:
                                    if (medalSprite == null) {
                                        medalSprite = GameResources.sprites[50];
                                    }
                                    medalSprite.setFrame(0);
                                    medalSprite.setPosition(textX - (medalSprite.getWidth() >> 1),
                                            iconY - (medalSprite.getHeight() >> 1));
                                    medalSprite.paint(g);
                                    break;
                                case 6:
                                    if (crownSprite == null) {
                                        crownSprite = GameResources.sprites[15];
                                    }
                                    crownSprite.setFrame(0);
                                    crownSprite.setPosition(textX - (crownSprite.getWidth() >> 1),
                                            iconY - (crownSprite.getHeight() >> 1));
                                    crownSprite.paint(g);
                                    break;
                                case 7:
                                    if (ribbonSprite == null) {
                                        ribbonSprite = GameResources.sprites[16];
                                    }
                                    ribbonSprite.setFrame(0);
                                    ribbonSprite.setPosition(textX - (ribbonSprite.getWidth() >> 1),
                                            iconY - (ribbonSprite.getHeight() >> 1));
                                    ribbonSprite.paint(g);
                                    break;
                                case 8:
                                    if (trophySprite == null) {
                                        trophySprite = GameResources.sprites[14];
                                    }
                                    trophySprite.setFrame(0);
                                    trophySprite.setPosition(textX - (trophySprite.getWidth() >> 1),
                                            iconY - (trophySprite.getHeight() >> 1));
                                    trophySprite.paint(g);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The curtain sits along the bottom edge.
                        g.drawImage(curtainImage, curtainX, MainCanvas.screenHeight - curtainImage.getHeight(), 20);
                    }
                    // Each flash lasts for flashFrames paint calls.
                    if (flashFrames > 0) {
                        flashFrames--;
                        g.setColor(16777215);
                        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    }
                    break;
                }
            case 1:
                {
                    // Results: the ending message once it has been opened, otherwise the results
                    // panel once it is ready.
                    paintZones(g);
                    paintHud(g);
                    if (endingMessageShown) {
                        if (messageActive) {
                            drawDialogPanel(g, false);
                            if (textWrapper != null) {
                                int textX = slideOffset + dialogOffset + dialogArea.centerX();
                                int textY = dialogArea.y;
                                if ((MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) && textWrapper.getLineCount() >= 5) {
                                    textY += bigFont.getLineHeight() >> 2;
                                }
                                // German, French and Spanish ending text starts a quarter line
                                // lower on screens of 240x320 and up.
                                if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320 && (GameResources.language.compareTo("de") == 0
                                        || GameResources.language.compareTo("fr") == 0
                                        || GameResources.language.compareTo("es") == 0)) {
                                    textY += bigFont.getLineHeight() >> 2;
                                }
                                for (int line = 0; line < textWrapper.getLineCount(); line++) {
                                    int indent = 0;
                                    if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                                        if (textWrapper.getLineCount() >= 6 && line >= 4) {
                                            indent = dialogArea.width >> 4;
                                        }
                                    } else if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
                                        if (textWrapper.getLineCount() >= 6) {
                                            if (line >= 4) {
                                                indent = dialogArea.width >> 3;
                                            }
                                            if (GameResources.language.compareTo("en") == 0 && line >= 5) {
                                                indent = dialogArea.width >> 4;
                                            }
                                        } else if (textWrapper.getLineCount() == 5 && line == 3) {
                                            indent = dialogArea.width >> 4;
                                        }
                                        if (textWrapper.getLineHeight() == smallFont.getLineHeight()) {
                                            if (line >= 4) {
                                                indent = dialogArea.width >> 3;
                                            } else if (line == 3) {
                                                indent = dialogArea.width >> 4;
                                            }
                                        }
                                    }
                                    if (MainCanvas.screenWidth > MainCanvas.screenHeight && MainCanvas.screenHeight >= 320) {
                                        indent = 0;
                                    }
                                    if (textWrapper.getLineHeight() == bigFont.getLineHeight()) {
                                        bigFont.drawText(g, textWrapper.getLine(line).toCharArray(), textX - indent, textY, 17);
                                        textY += bigFont.getLineHeight();
                                    } else {
                                        smallFont.drawText(g, textWrapper.getLine(line).toCharArray(), textX - indent, textY, 17);
                                        textY += smallFont.getLineHeight();
                                    }
                                }
                            }
                            g.drawImage(curtainImage, curtainX, MainCanvas.screenHeight - curtainImage.getHeight(), 20);
                        }
                    } else if (resultsReady) {
                        drawDialogPanel(g, false);
                        boolean passed = false;
                        if (!roundActive && score >= unlockScore) {
                            passed = true;
                        }
                        // Passing uses five rows (two small, two big, the check image) with four
                        // gaps; failing drops the target row and uses three gaps. Example: a 200
                        // px panel with 120 px of content gives gaps of 20 when passed.
                        int centerX = slideOffset + dialogArea.centerX();
                        int gap;
                        if (passed) {
                            int contentHeight = (smallFont.getLineHeight() << 1) + (bigFont.getLineHeight() << 1) + checkedImage.getHeight();
                            gap = dialogArea.height - contentHeight >> 2;
                            if (MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 320) {
                                if (MainCanvas.screenWidth <= 176 && MainCanvas.screenHeight <= 208) {
                                    gap += 2;
                                } else {
                                    gap++;
                                }
                            }
                        } else {
                            int contentHeight = smallFont.getLineHeight() + (bigFont.getLineHeight() << 1) + disabledImage.getHeight();
                            gap = (dialogArea.height - contentHeight) / 3;
                        }
                        int titleY = dialogArea.y;
                        if (MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 320) {
                            titleY -= 3;
                        }
                        if (lines[0] != null) {
                            smallFont.drawText(g, lines[0].toCharArray(), centerX, titleY, 17);
                        }
                        int resultY = titleY + (smallFont.getLineHeight() + gap);
                        if (lines[1] != null) {
                            bigFont.drawText(g, lines[1].toCharArray(), centerX, resultY, 17);
                        }
                        int imageY = resultY + (bigFont.getLineHeight() + gap);
                        // The first results paint fixes starY, which is then reused for the star
                        // burst and the fireworks.
                        if (starY == 0) {
                            starY = imageY + (checkedImage.getHeight() >> 1);
                        }
                        if (passed) {
                            if (showStar) {
                                g.drawImage(checkedImage, centerX, imageY, 17);
                            } else {
                                g.drawImage(uncheckedImage, centerX, imageY, 17);
                            }
                        } else {
                            g.drawImage(disabledImage, centerX, imageY, 17);
                        }
                        int scoreY;
                        if (passed) {
                            scoreY = imageY + (checkedImage.getHeight() + gap);
                        } else {
                            scoreY = imageY + (disabledImage.getHeight() + gap);
                            if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                                scoreY -= gap >> 2;
                            }
                        }
                        if (lines[2] != null) {
                            bigFont.drawText(g, lines[2].toCharArray(), centerX, scoreY, 17);
                        }
                        // The target row is centred as a whole: text on the left, iconImage on the
                        // right, an eighth of the icon width apart.
                        if (passed) {
                            int targetY = scoreY + (bigFont.getLineHeight() + gap);
                            if (MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 320) {
                                targetY++;
                            }
                            if (lines[3] != null) {
                                int rowWidth = smallFont.measureText(lines[3].toCharArray()) + iconImage.getWidth()
                                        + (iconImage.getWidth() >> 3);
                                smallFont.drawText(g, lines[3].toCharArray(), centerX - (rowWidth >> 1), targetY, 20);
                                int iconX = centerX + (rowWidth >> 1) - iconImage.getWidth();
                                int iconY = targetY + ((smallFont.getLineHeight() >> 1) - (iconImage.getHeight() >> 1));
                                g.drawImage(iconImage, iconX, iconY, 20);
                            }
                        }
                    }
                    // A rising firework leaves a short-lived sprite particle on each paint.
                    if (fireworkActive && fireworkY != fireworkTargetY) {
                        int frame = Rng.randomInt(12);
                        Particles.spawnSprite(fireworkX, fireworkY, 0, 0, 0, 0, burstSprite, frame, 5);
                    }
                    Particles.paint(g);
                    break;
                }
            case 2:
                {
                    paintHud(g);
                    drawMenuPanel(g, false);
                    drawTitle(g);
                    // Four menu buttons; the highlighted one shifts by half the pulse.
                    for (int i = 0; i < 4; i++) {
                        int shift;
                        if (i == highlightedItem) {
                            shift = pulseOffset >> 1;
                        } else {
                            shift = 0;
                        }
                        g.drawImage(menuButtonImage, slideOffset + menuButtons[i].x + shift, menuButtons[i].y, 20);
                        if (lines[i] != null) {
                            bigFont.drawText(g, lines[i].toCharArray(), slideOffset + menuButtons[i].centerX() + shift,
                                    menuButtons[i].centerY() - (bigFont.getLineHeight() >> 1), 17);
                        }
                    }
                    break;
                }
            case 3:
                {
                    drawMenuPanel(g, true);
                    drawTitle(g);
                    // Help text is clipped to dialogArea, and only lines overlapping it are drawn,
                    // offset by the scroll.
                    if (textWrapper != null) {
                        g.setClip(slideOffset + dialogArea.x, dialogArea.y, dialogArea.width, dialogArea.height);
                        int lineCount;
                        if ((lineCount = textWrapper.getLineCount()) > 0) {
                            for (int line = 0; line < lineCount; line++) {
                                int lineY;
                                if ((lineY = dialogArea.y + line * smallFont.getLineHeight() - textWrapper.getOffset())
                                        + smallFont.getLineHeight() >= dialogArea.y && lineY <= dialogArea.bottom()) {
                                    smallFont.drawText(g, textWrapper.getLine(line).toCharArray(),
                                            slideOffset + dialogArea.centerX(), lineY, 17);
                                }
                            }
                        }
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    }
                    // Each arrow appears only when there is more text in its direction.
                    if (state == 3) {
                        if (textWrapper.getOffset() > 0) {
                            arrowSprite.setFrame(0);
                            arrowSprite.setPosition(slideOffset + scrollButtons[0].x, scrollButtons[0].y);
                            arrowSprite.paint(g);
                        }
                        if (textWrapper.getOffset() < textWrapper.getTotalHeight() - dialogArea.height) {
                            arrowSprite.setFrame(1);
                            arrowSprite.setPosition(slideOffset + scrollButtons[1].x, scrollButtons[1].y);
                            arrowSprite.paint(g);
                        }
                    }
                    break;
                }
            case 4:
                {
                    drawDialogPanel(g, true);
                    if (textWrapper != null) {
                        int lineY = dialogArea.y;
                        for (int line = 0; line < textWrapper.getLineCount(); line++) {
                            bigFont.drawText(g, textWrapper.getLine(line).toCharArray(), slideOffset + dialogArea.centerX(),
                                    lineY, 17);
                            lineY += bigFont.getLineHeight();
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // Corner buttons per state, skipped while a slide runs.
        if (!slidingIn && !slidingOut && !slideSettling && buttonSprite != null) {
            switch (state) {
                case 0:
                    if (!menuPaused) {
                        // No buttons during a round unless it is type 3.
                        if (roundActive && (!roundActive || roundType != 3)) {
                            return;
                        }
                        // The left button appears only while a hint is settled.
                        if (messageActive && !messageEntering && !messageLeaving) {
                            drawCornerButton(g, 0, 7);
                        }
                        // The right menu button uses counterSprite frame 5 instead of a
                        // buttonSprite frame.
                        g.drawImage(cornerButtonImage, hudButtons[1].x, hudButtons[1].y, 20);
                        counterSprite.setFrame(5);
                        counterSprite.setPosition(hudButtons[1].centerX() - (counterSprite.getWidth() >> 1) + 1,
                                hudButtons[1].centerY() - (counterSprite.getHeight() >> 1));
                        counterSprite.paint(g);
                        return;
                    }
                    break;
                case 1:
                    // After the results animation: a pass without the star adds a left restart
                    // button; the card reads nextText when passed and retryText otherwise; the
                    // right button leaves.
                    if (resultsStage == 3) {
                        if (!endingReached) {
                            boolean passed = false;
                            if (!roundActive && score >= unlockScore) {
                                passed = true;
                            }
                            if (passed) {
                                if (score < requiredScore) {
                                    drawCornerButton(g, 0, 3);
                                }
                                g.drawImage(cardImage, playButton.x + (pulseOffset >> 1), playButton.y, 20);
                                bigFont.drawText(g, nextText.toCharArray(), playButton.centerX() + (pulseOffset >> 1),
                                        playButton.centerY() - (bigFont.getLineHeight() >> 1), 17);
                            } else {
                                g.drawImage(cardImage, playButton.x + (pulseOffset >> 1), playButton.y, 20);
                                // A retry label longer than 10 characters is split at its first
                                // space into two lines.
                                if (retryText.length() <= 10) {
                                    bigFont.drawText(g, retryText.toCharArray(), playButton.centerX() + (pulseOffset >> 1),
                                            playButton.centerY() - (bigFont.getLineHeight() >> 1), 17);
                                } else {
                                    int lineShift = bigFont.getLineHeight() >> 3;
                                    if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320 && MainCanvas.screenHeight < 480) {
                                        lineShift++;
                                    }
                                    int space = retryText.indexOf(" ");
                                    String first = retryText.substring(0, space);
                                    bigFont.drawText(g, first.toCharArray(), playButton.centerX() + (pulseOffset >> 1),
                                            playButton.centerY() - bigFont.getLineHeight() + lineShift, 17);
                                    String second = retryText.substring(space + 1);
                                    bigFont.drawText(g, second.toCharArray(), playButton.centerX() + (pulseOffset >> 1),
                                            playButton.centerY() - lineShift - 1, 17);
                                }
                            }
                            drawCornerButton(g, 1, 2);
                            return;
                        }
                        // At the ending, a single card before the message, then a left button to
                        // close it.
                        if (!endingMessageShown) {
                            g.drawImage(cardImage, playButton.x + (pulseOffset >> 1), playButton.y, 20);
                            bigFont.drawText(g, nextText.toCharArray(), playButton.centerX() + (pulseOffset >> 1),
                                    playButton.centerY() - (bigFont.getLineHeight() >> 1), 17);
                            return;
                        }
                        drawCornerButton(g, 0, 7);
                        return;
                    }
                    return;
                case 2:
                    drawCornerButton(g, 1, 4);
                    return;
                case 3:
                    break;
                case 4:
                    drawCornerButton(g, 0, 7);
                    drawCornerButton(g, 1, 8);
                    return;
                default:
                    return;
            }
            drawCornerButton(g, 1, 4);
        }
    }

    /**
     * The background shakes only in play.
     */
    private void drawBackground(Graphics g) {
        if (state == 0 && shakeActive) {
            g.drawImage(backgroundImage, shakeX, shakeY, 20);
            return;
        }
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Screen class 5 for 480x640 and up, 4 for 360x640, 3 for 320x480, 2 for 240x320, otherwise 1.
     */
    private void computeScale() {
        if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
            scaleLevel = 5;
            return;
        }
        if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
            scaleLevel = 4;
            return;
        }
        if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
            scaleLevel = 3;
            return;
        }
        if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            scaleLevel = 2;
            return;
        }
        scaleLevel = 1;
    }

    /**
     * Loads the level's mode 1 goal set into GameWorld. initial also reads collectRounds and the
     * screen class.
     */
    private void loadCollectGoals(boolean initial) {
        if (initial) {
            collectRounds = GameTables.getNextA(level);
        }
        int pieceSet = GameTables.getNextB(level);
        pieceTypes = GameTables.getSlotsA(pieceSet);
        int[] counts = GameTables.getSlotsB(pieceSet);
        GameWorld.loadEntries(pieceTypes.length, pieceTypes, counts);
        if (initial) {
            computeScale();
        }
    }

    /**
     * Draws the header at headerOffset: turns left on the bubble, the mode's goal display in the
     * middle, the score right-aligned one digit from the edge and the combo below it.
     */
    private void paintHud(Graphics g) {
        int centerY = headerOffset + (bubbleImage.getHeight() >> 1);
        g.drawImage(bubbleImage, 0, centerY - (bubbleImage.getHeight() >> 1), 20);
        drawNumber(g, maxTurns - turnsPlayed, bubbleImage.getWidth(), centerY - (digitSprite.getHeight() >> 1), false);
        switch (mode) {
            case 0:
                {
                    int iconX = (MainCanvas.screenWidth >> 1) - (counterSprite.getWidth() + barEndImage.getWidth() >> 1)
                            + (counterSprite.getWidth() >> 3);
                    int fill;
                    // Mode 0 bar fill. Example: unlockScore 100 and a 50 px bar give
                    // pointsPerPixel 2000, so a score of 30 fills 15 px, one barFillImage per
                    // pixel.
                    if ((fill = score * 1000 / pointsPerPixel) > barWidth) {
                        fill = barWidth;
                    }
                    int barX = iconX + counterSprite.getWidth();
                    counterSprite.setFrame(3);
                    counterSprite.setPosition(iconX + scaleLevel, centerY - (counterSprite.getHeight() >> 1));
                    counterSprite.paint(g);
                    g.drawImage(barEndImage, barX, centerY - (barEndImage.getHeight() >> 1), 20);
                    for (int i = 0; i < fill; i++) {
                        g.drawImage(barFillImage, barX + i, centerY - (barFillImage.getHeight() >> 1), 20);
                    }
                    break;
                }
            case 1:
                {
                    int iconX = (MainCanvas.screenWidth >> 1)
                            - (counterSprite.getWidth() + GameWorld.entryCount * pieceSprite.getWidth() >> 1)
                            + (counterSprite.getWidth() >> 2);
                    counterSprite.setFrame(4);
                    counterSprite.setPosition(iconX, centerY - (counterSprite.getHeight() >> 1));
                    counterSprite.paint(g);
                    smallFont.drawText(g, (collectRounds + "").toCharArray(),
                            iconX + (counterSprite.getWidth() >> 1) - 1, centerY - (smallFont.getLineHeight() >> 1), 17);
                    int pieceX = iconX + (counterSprite.getWidth() - scaleLevel);
                    int step = pieceSprite.getWidth() - (scaleLevel << 1);
                    // The HUD layout gives the bonus pieces their start positions, once per bonus.
                    if (bonusActive && bonusNeedsLayout) {
                        layoutBonusPieces(pieceX, centerY - (pieceSprite.getHeight() >> 1), step);
                        bonusNeedsLayout = false;
                    }
                    for (int i = 0; i < GameWorld.entryCount; i++) {
                        pieceSprite.setFrame(SpriteFrames.pieceFrames[GameWorld.entryIds[i]]);
                        pieceSprite.setPosition(pieceX, centerY - (pieceSprite.getHeight() >> 1));
                        pieceSprite.paint(g);
                        // Each entry shows its remaining count under the icon, or a cross once it
                        // is done.
                        if (GameWorld.entryCounts[i] > 0) {
                            int numberWidth = numberWidth(GameWorld.entryCounts[i], false);
                            int numberX = pieceX + (pieceSprite.getWidth() >> 1) - (numberWidth >> 1);
                            int numberY = centerY + (digitSprite.getHeight() >> 2) + (digitSprite.getHeight() >> 3);
                            int left;
                            if ((left = GameWorld.entryCounts[i]) < 0) {
                                left = 0;
                            }
                            drawNumber(g, left, numberX, numberY, false);
                        } else {
                            int markX = pieceX + (pieceSprite.getWidth() >> 1);
                            int markY = centerY + (crossImage.getHeight() >> 2) + (crossImage.getHeight() >> 3);
                            g.drawImage(crossImage, markX, markY, 17);
                        }
                        pieceX += step;
                    }
                    break;
                }
            case 2:
                {
                    int step = counterSprite.getWidth() - (scaleLevel << 2);
                    int slotX = (MainCanvas.screenWidth >> 1) - (step * 3 >> 1) + (counterSprite.getWidth() >> 3);
                    // Mode 2 slots. The +25 label and its particles appear on the rewarded slot
                    // between rewards.
                    for (int i = 0; i < slotStates.length; i++) {
                        if (slotStates[i] == 0) {
                            counterSprite.setFrame(1);
                        } else if (slotStates[i] == 1) {
                            counterSprite.setFrame(0);
                        } else {
                            counterSprite.setFrame(2);
                        }
                        counterSprite.setPosition(slotX, centerY - (counterSprite.getHeight() >> 1));
                        counterSprite.paint(g);
                        if (slotRewardActive && !waitingForClear && !panelActive && rewardedSlot == i) {
                            int rewardWidth = numberWidth(25, true);
                            drawNumber(g, 25, slotX + counterSprite.getWidth() - (counterSprite.getWidth() >> 2) - rewardWidth,
                                    centerY + (counterSprite.getHeight() >> 1), true);
                            Particles.paint(g);
                        }
                        slotX += step;
                    }
                    break;
                }
            default:
                break;
        }
        // Score and combo widths include one extra digit width as a right margin.
        int scoreWidth = numberWidth(score, false) + numberWidth(0, false);
        int scoreX = MainCanvas.screenWidth - scoreWidth;
        drawNumber(g, score, scoreX, centerY - (digitSprite.getHeight() >> 1), false);
        if (comboCount > 0) {
            int comboY = centerY + (digitSprite.getHeight() >> 1) + (digitSprite.getHeight() >> 2);
            int comboWidth = numberWidth(comboCount, true) + numberWidth(0, false);
            int comboX = MainCanvas.screenWidth - comboWidth;
            drawNumber(g, comboCount, comboX, comboY, true);
        }
    }

    /**
     * Creates one flying piece per collected piece, assigning kinds round robin so that
     * consecutive pieces differ when possible; each starts at its kind's HUD x. Example: counts 2,
     * 0, 1 give kinds 0, 2, 0.
     */
    private void layoutBonusPieces(int startX, int y, int step) {
        int[] counts = new int[GameWorld.entryCount];
        for (int i = 0; i < GameWorld.entryCount; i++) {
            counts[i] = GameWorld.entryLimits[i] - GameWorld.entryCounts[i];
            if (counts[i] < 0) {
                counts[i] = 0;
            }
        }
        bonusCount = 0;
        for (int i = 0; i < GameWorld.entryCount; i++) {
            bonusCount += counts[i];
        }
        bonusTaken = new boolean[bonusCount];
        bonusTypes = new int[bonusCount];
        bonusCurX = new int[bonusCount];
        bonusCurY = new int[bonusCount];
        int x = startX;
        int[] slotX = new int[GameWorld.entryCount];
        for (int i = 0; i < GameWorld.entryCount; i++) {
            slotX[i] = x;
            x += step;
        }
        int kind = 0;
        for (int i = 0; i < bonusCount; i++) {
            if (counts[kind] <= 0) {
                do {
                    kind = (kind + 1) % GameWorld.entryCount;
                } while (counts[kind] <= 0);
            }
            bonusTaken[i] = false;
            bonusTypes[i] = GameWorld.entryIds[kind];
            bonusCurX[i] = slotX[kind];
            bonusCurY[i] = y;
            counts[kind]--;
            kind = (kind + 1) % GameWorld.entryCount;
        }
    }

    /**
     * Width in digit cells of the value's decimal text, plus one cell for the prefix frame.
     */
    private int numberWidth(int value, boolean withPlus) {
        String text = Integer.toString(value);
        if (withPlus) {
            text = text + "+";
        }
        int length = text.length();
        return digitSprite.getWidth() * length;
    }

    /**
     * Draws the digits with digitSprite frames 0-9. Negative values are drawn as 0, and withPlus
     * draws frame 10 first.
     */
    private void drawNumber(Graphics g, int value, int x, int y, boolean withPlus) {
        int shown = value;
        if (value < 0) {
            shown = 0;
        }
        String text;
        int length = (text = Integer.toString(shown)).length();
        char[] digits = text.toCharArray();
        if (withPlus) {
            digitSprite.setFrame(10);
            digitSprite.setPosition(x, y);
            digitSprite.paint(g);
            x += digitSprite.getWidth();
        }
        for (int i = 0; i < length; i++) {
            int digit = Integer.parseInt(String.valueOf(digits[i]));
            digitSprite.setFrame(digit);
            digitSprite.setPosition(x, y);
            digitSprite.paint(g);
            x += digitSprite.getWidth();
        }
    }

    /**
     * A corner background with a buttonSprite frame centred on it.
     */
    private void drawCornerButton(Graphics g, int button, int frame) {
        g.drawImage(cornerButtonImage, hudButtons[button].x, hudButtons[button].y, 20);
        buttonSprite.setFrame(frame);
        buttonSprite.setPosition(hudButtons[button].centerX() - (buttonSprite.getWidth() >> 1),
                hudButtons[button].centerY() - (buttonSprite.getHeight() >> 1));
        buttonSprite.paint(g);
    }

    private void drawMenuPanel(Graphics g, boolean large) {
        HudLayout.paintPanels(g, slideOffset, large);
    }

    private void drawDialogPanel(Graphics g, boolean large) {
        HudLayout.paintMenu(g, slideOffset + dialogOffset, large);
    }

    private void drawMessagePanel(Graphics g, boolean large, boolean fixed) {
        if (fixed) {
            HudLayout.paintTopButtons(g, slideOffset, large);
            return;
        }
        HudLayout.paintTopButtons(g, slideOffset + panelOffset, large);
    }

    /**
     * Screen slide: a settle nudge, then a slide out to the left in quarter-width steps,
     * applyNextState once off screen, and a slide back in from the right. Example: a 240 px screen
     * leaves in four ticks and returns in four.
     */
    private void updateSlide() {
        if (slideSettling) {
            if (slideOffset == 0) {
                slideOffset += slideStep;
                return;
            }
            slideOffset = 0;
            slideSettling = false;
            return;
        }
        if (slidingIn) {
            if (slideOffset != 0) {
                slideOffset -= MainCanvas.screenWidth >> 2;
                if (slideOffset < 0) {
                    slideOffset = 0;
                }
                if (slideOffset == 0) {
                    slidingIn = false;
                    slideSettling = true;
                }
            }
            return;
        }
        if (slidingOut) {
            if (slideOffset != -MainCanvas.screenWidth) {
                slideOffset -= MainCanvas.screenWidth >> 2;
                if (slideOffset < -MainCanvas.screenWidth) {
                    slideOffset = -MainCanvas.screenWidth;
                    return;
                }
            } else if (slideOffset == -MainCanvas.screenWidth) {
                // The new state is applied while nothing is visible, then it enters from the
                // right.
                slidingOut = false;
                applyNextState();
                slidingIn = true;
                slideOffset = MainCanvas.screenWidth;
            }
            return;
        }
    }

    /**
     * Requests a state change. It records the target, drops the combo and particles, and starts
     * the slide; state changes only when updateSlide reaches the off-screen point. Setting
     * slideSettling as well gives a one-tick nudge right before leaving.
     */
    private void changeState(int nextState, int nextSelectedItem) {
        this.nextState = nextState;
        this.nextSelectedItem = nextSelectedItem;
        if (comboCount != 0) {
            comboCount = 0;
            comboTimer = 0;
        }
        Particles.clear();
        slidingIn = false;
        slidingOut = true;
        slideSettling = true;
    }

    /**
     * State 5 leaves this screen for GameScreen2 with the level and outcome flags.
     */
    private void applyNextState() {
        state = nextState;
        selectedItem = nextSelectedItem;
        if (state == 5) {
            canvas.setScreen(new GameScreen2(canvas, 5, level, goToNextLevel, levelWon));
            canvas.repaint();
            return;
        }
        prepareState();
    }

    /**
     * Builds the lines and layout for the state that was just applied.
     */
    private void prepareState() {
        int width = HudLayout.panelWidth - (HudLayout.panelWidth >> 3);
        switch (state) {
            // Play: a restart reruns initLevel, a hint dialog is rebuilt, and a running rush or
            // reward gets its panel area back.
            case 0:
                if (restartRequested) {
                    initLevel(false);
                    return;
                }
                if (messageActive) {
                    showHint(messageIndex, true);
                    return;
                }
                if (!rushActive && !slotRewardActive) {
                    break;
                }
                layoutMessageArea();
                return;
            case 1:
                {
                    // Results take two calls. The first saves a better score and a new star to
                    // store 1 and returns; the second resets the animation, builds the four lines
                    // and the panel, and plays MenuSettings.stateTwo or stateThree.
                    if (!endingReached) {
                        if (!resultsPending) {
                            resultsPending = true;
                            if (score > bestScore) {
                                ConfigStore.openStore(1);
                                if (!ConfigStore.stores[1].exists()) {
                                    ConfigStore.stores[1].create();
                                }
                                ConfigStore.scoresListener.saveScore(level, score);
                                ConfigStore.stores[1].save();
                                ConfigStore.closeStore(1);
                            }
                            if (!roundActive && score >= requiredScore && !starSaved) {
                                starSaved = true;
                                ConfigStore.openStore(1);
                                if (!ConfigStore.stores[1].exists()) {
                                    ConfigStore.stores[1].create();
                                }
                                ConfigStore.scoresListener.setStar(level, true);
                                ConfigStore.stores[1].save();
                                ConfigStore.closeStore(1);
                            }
                            return;
                        }
                        resultsTimer = 500;
                        shownScore = 0;
                        showStar = false;
                        resultsStage = 0;
                        lines = new String[4];
                        lines[0] = levelLabel + " " + (level + 1);
                        if (!roundActive && score >= unlockScore) {
                            lines[1] = winText;
                        } else {
                            lines[1] = loseText;
                        }
                        lines[2] = scoreLabel + ": " + shownScore;
                        lines[3] = targetLabel + ": " + requiredScore;
                        int height = HudLayout.menuHeight - (HudLayout.panelWidth >> 7);
                        int top = HudLayout.menuCenter - (height >> 1);
                        dialogArea = new Rect((MainCanvas.screenWidth >> 1) - (width >> 1), top, width, height);
                        if (Settings.soundEnabled) {
                            MainCanvas.soundManager.stopAll();
                            if (!roundActive && score >= unlockScore) {
                                MainCanvas.soundManager.play(MenuSettings.stateTwo, 1);
                            } else {
                                MainCanvas.soundManager.play(MenuSettings.stateThree, 1);
                            }
                        }
                        resultsPending = false;
                        resultsReady = true;
                        return;
                    }
                    // At the ending, shows text 168 as a dialog and clears the completion flag in
                    // store 3.
                    lines = new String[1];
                    lines[0] = GameResources.texts[0].get(168);
                    int textWidth = HudLayout.panelWidth - (HudLayout.panelWidth >> 3);
                    if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                        textWrapper = new TextWrapper(bigFont);
                    } else if (MainCanvas.screenWidth >= 352 && MainCanvas.screenHeight >= 400) {
                        textWrapper = new TextWrapper(bigFont);
                    } else if (MainCanvas.screenWidth <= 176 && MainCanvas.screenHeight <= 220) {
                        textWrapper = new TextWrapper(smallFont);
                    } else {
                        textWrapper = new TextWrapper(bigFont);
                    }
                    textWrapper.wrapText(lines[0], textWidth);
                    int height;
                    if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                        if (textWrapper.getLineCount() <= 3) {
                            height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 2);
                        } else {
                            height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 1);
                        }
                    } else if (textWrapper.getLineCount() <= 3) {
                        height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 1);
                    } else if (textWrapper.getLineCount() <= 5) {
                        height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 1) + (crownSprite.getHeight() >> 3);
                    } else {
                        height = textWrapper.getTotalHeight() + (crownSprite.getHeight() >> 2) + (crownSprite.getHeight() >> 3);
                    }
                    int top = HudLayout.menuCenter - (height >> 1) - (bigFont.getLineHeight() >> 2);
                    dialogArea = new Rect((MainCanvas.screenWidth >> 1) - (textWidth >> 1), top, textWidth, height);
                    dialogOffset = MainCanvas.screenWidth;
                    curtainX = MainCanvas.screenWidth;
                    messageStep = 0;
                    messageEntering = true;
                    messageLeaving = false;
                    messageActive = true;
                    endingMessageShown = true;
                    ConfigStore.openStore(3);
                    if (!ConfigStore.stores[3].exists()) {
                        ConfigStore.stores[3].create();
                    }
                    if (ConfigStore.stores[3].load()) {
                        ConfigStore.tutorialsListener.completion = false;
                    }
                    ConfigStore.stores[3].save();
                    ConfigStore.closeStore(3);
                    return;
                }
            // Menu labels; item 1 appends text 18 or 19 according to the sound setting.
            case 2:
                lines = new String[4];
                lines[0] = GameResources.texts[0].get(132);
                lines[1] = GameResources.texts[0].get(11);
                if (Settings.soundEnabled) {
                    lines[1] = lines[1] + " " + GameResources.texts[0].get(18);
                } else {
                    lines[1] = lines[1] + " " + GameResources.texts[0].get(19);
                }
                lines[2] = GameResources.texts[0].get(8);
                lines[3] = GameResources.texts[0].get(15);
                return;
            // Help text is joined from three entries with blank lines, the scroll is reset, and
            // the text area is fitted between the arrows.
            case 3:
                {
                    scrollPointerY = -1;
                    scrollVelocity = 0;
                    lines = new String[1];
                    lines[0] = GameResources.texts[0].get(105) + "\n\n";
                    lines[0] = lines[0] + GameResources.texts[0].get(106) + "\n\n\n";
                    lines[0] = lines[0] + GameResources.texts[0].get(108);
                    (textWrapper = new TextWrapper(smallFont)).wrapText(lines[0], width);
                    int gap = arrowSprite.getHeight() >> 2;
                    int left = HudLayout.centerX - (width >> 1);
                    int height = HudLayout.contentHeight - (HudLayout.panelWidth >> 5) - arrowSprite.getHeight() * 3 - (gap << 1);
                    int top = HudLayout.lowerCenterY - (height >> 1) + (gap >> 1);
                    dialogArea = new Rect(left, top, width, height);
                    int arrowX = HudLayout.centerX - (arrowSprite.getWidth() >> 1);
                    if (scrollButtons == null) {
                        scrollButtons = new Rect[2];
                    }
                    scrollButtons[0] = new Rect(arrowX, HudLayout.lowerY + (arrowSprite.getHeight() >> 1) + gap,
                            arrowSprite.getWidth(), arrowSprite.getHeight());
                    scrollButtons[1] = new Rect(arrowX, HudLayout.lowerBottom - arrowSprite.getHeight() - (arrowSprite.getHeight() >> 1),
                            arrowSprite.getWidth(), arrowSprite.getHeight());
                    // touch areas are twice the size of the arrows
                    int areaHeight = scrollButtons[0].height << 1;
                    int upY = scrollButtons[0].centerY() - (areaHeight >> 1) - (scrollButtons[0].height >> 2);
                    int downY = scrollButtons[1].centerY() - (areaHeight >> 1) + (scrollButtons[0].height >> 2);
                    int areaWidth = scrollButtons[0].width << 1;
                    int areaX = scrollButtons[0].centerX() - (areaWidth >> 1);
                    scrollAreas[0] = new Rect(areaX, upY, areaWidth, areaHeight);
                    scrollAreas[1] = new Rect(areaX, downY, areaWidth, areaHeight);
                    break;
                }
            // Dialog text centred on the top button row.
            case 4:
                {
                    lines = new String[1];
                    lines[0] = GameResources.texts[0].get(16);
                    (textWrapper = new TextWrapper(bigFont)).wrapText(lines[0], width);
                    int height = textWrapper.getTotalHeight();
                    int top = HudLayout.topButtonCenter - (height >> 1);
                    dialogArea = new Rect((MainCanvas.screenWidth >> 1) - (width >> 1), top, width, height);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Pulse speed is screenHeight / 320, at least 1, and its limit three times that. Example: 640
     * high gives 2 and 6.
     */
    private void updatePulse() {
        if (pulseSpeed == 0) {
            pulseSpeed = MainCanvas.screenHeight / 320;
            if (pulseSpeed < 1) {
                pulseSpeed = 1;
            }
            pulseLimit = pulseSpeed * 3;
        }
        if (pulseDir < 0) {
            pulseOffset -= pulseSpeed;
            if (pulseOffset < -pulseLimit) {
                pulseOffset = -pulseLimit;
            }
            if (pulseOffset == -pulseLimit) {
                pulseDir = 1;
                return;
            }
        } else if (pulseDir > 0) {
            pulseOffset += pulseSpeed;
            if (pulseOffset > pulseLimit) {
                pulseOffset = pulseLimit;
            }
            if (pulseOffset == pulseLimit) {
                pulseDir = -1;
            }
        }
    }

    /**
     * Title centred above the menu or help panel, nudged down on larger screens.
     */
    private void drawTitle(Graphics g) {
        String title = "";
        if (state == 2) {
            title = optionsTitle;
        } else if (state == 3) {
            title = helpTitle;
        }
        int titleY = HudLayout.innerCenterY - (bigFont.getLineHeight() >> 1);
        if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
            titleY += 2;
        } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            titleY++;
        }
        bigFont.drawText(g, title.toCharArray(), slideOffset + (MainCanvas.screenWidth >> 1), titleY, 17);
    }

    /**
     * Handles a touch according to state; ignored while paused or during a slide.
     */
    public final void onPointerPressed(int x, int y) {
        if (canvas.isPaused()) {
            return;
        }
        if (!slidingIn && !slidingOut && !slideSettling) {
            // Pause overlay: only the left button works. It reopens the menu from play, sets
            // menuPaused in results, rebuilds the help text, and restarts music except in results.
            if (pauseMenuVisible) {
                if (hudButtons[0].contains(x, y)) {
                    pauseMenuVisible = false;
                    switch (state) {
                        case 0:
                            openMenu(false);
                            break;
                        case 1:
                            menuPaused = true;
                            break;
                        case 3:
                            prepareState();
                            break;
                        default:
                            break;
                    }
                    if (Settings.soundEnabled) {
                        MainCanvas.soundManager.stopAll();
                        if (state != 1) {
                            MainCanvas.soundManager.play(0, -1);
                        }
                    }
                }
                return;
            }
            switch (state) {
                case 0:
                    // While play is frozen without a state change, only the right button works,
                    // and it resumes.
                    if (menuPaused) {
                        if (hudButtons[1].contains(x, y)) {
                            resumeGame();
                            return;
                        }
                        break;
                    }
                    // The right button opens the menu from play.
                    if (hudButtons[1].contains(x, y)) {
                        openMenu(true);
                        return;
                    }
                    // A touch anywhere closes a settled hint.
                    if (messageActive) {
                        if (!messageEntering && !messageLeaving) {
                            messageEntering = false;
                            messageLeaving = true;
                            messageStep = 0;
                            return;
                        }
                        break;
                    }
                    // In free play a touch starts a stroke and marks that the next score begins a
                    // new combo.
                    if (!slotRewardActive && !panelActive && !roundActive) {
                        TouchTrail.startTrail(x, y);
                        pointerHeld = true;
                        resetStreak();
                        return;
                    }
                    // A touch while the panel shows shortens its wait to 100 ms.
                    if (panelActive && panelTimer > 100) {
                        panelTimer = 100;
                        return;
                    }
                    break;
                case 1:
                    {
                        // Results buttons, active once the animation has finished.
                        if (resultsStage == 3) {
                            if (!endingReached) {
                                // The left button restarts only when the level was passed without
                                // the star.
                                if (hudButtons[0].contains(x, y) && !roundActive && score >= unlockScore && score < requiredScore) {
                                    restartLevel();
                                }
                                // The right button leaves for GameScreen2 without advancing.
                                if (hudButtons[1].contains(x, y)) {
                                    goToNextLevel = false;
                                    if (!roundActive && score >= unlockScore) {
                                        levelWon = true;
                                    } else {
                                        levelWon = false;
                                    }
                                    changeState(5, selectedItem);
                                }
                                // The card advances when passed and restarts otherwise.
                                if (playButton.contains(x, y)) {
                                    if (!roundActive && score >= unlockScore) {
                                        goToNextLevel = true;
                                        levelWon = false;
                                        changeState(5, selectedItem);
                                        return;
                                    }
                                    restartLevel();
                                    return;
                                }
                                break;
                            }
                            if (!endingMessageShown) {
                                if (playButton.contains(x, y)) {
                                    changeState(1, nextSelectedItem);
                                    return;
                                }
                                break;
                            }
                            if (!messageEntering && !messageLeaving) {
                                messageEntering = false;
                                messageLeaving = true;
                                messageStep = 0;
                                return;
                            }
                            break;
                        }
                        // A touch during the animation shortens the wait to 100 ms, except while
                        // the score counts up.
                        if (state == 1) {
                            switch (resultsStage) {
                                case 1:
                                    return;
                                default:
                                    if (resultsTimer > 100) {
                                        resultsTimer = 100;
                                    }
                                    break;
                            }
                        }
                        return;
                    }
                case 2:
                    {
                        // Choosing a button moves the pulse to it and runs it. The end buttons set
                        // the direction so the pulse then moves inward.
                        for (int i = 0; i < 4; i++) {
                            if (!menuButtons[i].contains(x, y)) {
                                continue;
                            }
                            selectedItem = i;
                            highlightTimer = 0;
                            pulseOffset = 0;
                            highlightedItem = i;
                            if (i == 0) {
                                highlightDir = 1;
                            } else if (state == 2 && i == 3) {
                                highlightDir = -1;
                            }
                            selectItem();
                            break;
                        }
                        if (hudButtons[1].contains(x, y)) {
                            goBack();
                            return;
                        }
                        break;
                    }
                case 3:
                    if (hudButtons[1].contains(x, y)) {
                        goBack();
                    }
                    // The arrow areas scroll one big-font line per touch, clamped to the text.
                    if (scrollAreas[0].contains(x, y)) {
                        if (textWrapper.getOffset() > 0) {
                            textWrapper.setOffset(textWrapper.getOffset() - bigFont.getLineHeight());
                            if (textWrapper.getOffset() < 0) {
                                textWrapper.setOffset(0);
                            }
                        }
                        return;
                    }
                    if (scrollAreas[1].contains(x, y)) {
                        if (textWrapper.getOffset() < textWrapper.getTotalHeight() - dialogArea.height) {
                            int scroll = textWrapper.getOffset() + bigFont.getLineHeight();
                            int maxScroll;
                            if ((maxScroll = textWrapper.getTotalHeight() - dialogArea.height) < 0) {
                                maxScroll = 0;
                            }
                            if (scroll > maxScroll) {
                                scroll = maxScroll;
                            }
                            textWrapper.setOffset(scroll);
                            if (textWrapper.getOffset() < 0) {
                                textWrapper.setOffset(0);
                            }
                        }
                        return;
                    }
                    // A touch inside the content area starts a drag that holds the text.
                    if (scrollPointerY == -1 && x > HudLayout.contentX && x < HudLayout.contentRight
                            && y > HudLayout.lowerY && y < HudLayout.lowerBottom) {
                        scrollPointerY = y;
                    }
                    break;
                case 4:
                    // State 4: the left button runs selectItem, the right one returns to the menu.
                    if (hudButtons[0].contains(x, y)) {
                        selectItem();
                    }
                    if (hudButtons[1].contains(x, y)) {
                        goBack();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the chosen menu item, or confirms the state 4 dialog.
     */
    private void selectItem() {
        switch (state) {
            case 2:
                switch (selectedItem) {
                    case 0:
                        resumeGame();
                        return;
                    case 1:
                        {
                            if (!Settings.soundEnabled) {
                                Settings.soundEnabled = true;
                                MainCanvas.soundManager.setSoundOn(true);
                                MainCanvas.soundManager.play(0, -1);
                            } else {
                                Settings.soundEnabled = false;
                                MainCanvas.soundManager.stopAll();
                                MainCanvas.soundManager.setSoundOn(false);
                            }
                            lines[1] = GameResources.texts[0].get(11);
                            if (Settings.soundEnabled) {
                                lines[1] = lines[1] + " " + GameResources.texts[0].get(18);
                                return;
                            }
                            lines[1] = lines[1] + " " + GameResources.texts[0].get(19);
                            return;
                        }
                    case 2:
                        changeState(3, selectedItem);
                        return;
                    case 3:
                        changeState(4, selectedItem);
                        return;
                    default:
                        return;
                }
            // State 4 confirmed: leave for GameScreen2 without advancing.
            case 4:
                goToNextLevel = false;
                changeState(5, selectedItem);
                break;
            default:
                break;
        }
    }

    /**
     * Back: play opens the menu, the menu resumes play, and help or the dialog returns to the menu
     * with item 2 or 3.
     */
    private void goBack() {
        switch (state) {
            case 0:
                openMenu(true);
                return;
            case 2:
                resumeGame();
                return;
            case 3:
                changeState(2, 2);
                return;
            case 4:
                changeState(2, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the level through state 0 with restartRequested set, keeping a win already recorded
     * in levelWon.
     */
    private void restartLevel() {
        if (!levelWon) {
            goToNextLevel = false;
            if (!roundActive && score >= unlockScore) {
                levelWon = true;
            } else {
                levelWon = false;
            }
        }
        spawnTimer = 1000;
        powerUpCooldown = 2000;
        restartRequested = true;
        changeState(0, selectedItem);
        if (Settings.soundEnabled) {
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.play(MenuSettings.stateOne, -1);
        }
    }

    /**
     * In free play a drag extends the stroke. In help it adds the drag distance to the fling speed
     * and releases the hold when it leaves the content area.
     */
    public final void onPointerDragged(int x, int y) {
        if (canvas.isPaused()) {
            return;
        }
        if (!slidingIn && !slidingOut && !slideSettling) {
            if (state == 0) {
                if (!menuPaused && !messageActive && !slotRewardActive && !panelActive && !roundActive) {
                    int activePowerUp = -1;
                    if (slowMotionOn) {
                        activePowerUp = 1;
                    } else if (doubleScoreOn) {
                        activePowerUp = 2;
                    } else if (freezeOn) {
                        activePowerUp = 3;
                    }
                    TouchTrail.moveTo(x, y, introActive, activePowerUp);
                    return;
                }
            } else if (state == 3 && scrollPointerY > -1) {
                if (x < HudLayout.contentX || x > HudLayout.contentRight || y < HudLayout.lowerY
                        || y > HudLayout.lowerBottom) {
                    scrollPointerY = -1;
                }
                // Dragging up gives a positive velocity, which moves further into the text.
                scrollVelocity += MainCanvas.lastPointerY - y;
                MainCanvas.lastPointerY = y;
            }
        }
    }

    /**
     * Ends a stroke in free play, or releases the help text so its fling decays.
     */
    public final void confirmSelection() {
        if (canvas.isPaused()) {
            return;
        }
        if (!slidingIn && !slidingOut && !slideSettling) {
            if (state == 0) {
                if (!menuPaused && !messageActive && !slotRewardActive && !panelActive && !roundActive) {
                    TouchTrail.finishTrail();
                    resetStreak();
                    return;
                }
            } else if (state == 3 && scrollPointerY != -1) {
                scrollPointerY = -1;
            }
        }
    }

    private void resetStreak() {
        if (sliceStreak != 0) {
            sliceStreak = 0;
        }
    }

    /**
     * Returns to play. The intro banner replays unless the bonus panel, top panel or slot reward
     * is in progress.
     */
    private void resumeGame() {
        if (!bonusActive && !panelActive && !slotRewardActive) {
            resetIntro();
        }
        menuPaused = false;
        changeState(0, selectedItem);
        if (Settings.soundEnabled) {
            MainCanvas.soundManager.stopAll();
            if (nextState != 1) {
                MainCanvas.soundManager.play(MenuSettings.stateOne, -1);
            }
        }
    }

    /**
     * Opens the menu unless a round other than type 3 is running; playMusic switches to music
     * track 0.
     */
    private void openMenu(boolean playMusic) {
        if (!roundActive || roundActive && roundType == 3) {
            menuPaused = true;
            changeState(2, 0);
            if (playMusic && Settings.soundEnabled) {
                MainCanvas.soundManager.stopAll();
                MainCanvas.soundManager.play(0, -1);
            }
        }
    }

    /**
     * Releases all GameResources content and stops sound.
     */
    public final void stop() {
        GameResources.clearAll();
        MainCanvas.soundManager.stopAll();
    }

    /**
     * Loads resources by index into fields; the sprite lists also load entries this class does not
     * keep in fields. initLevel comes last because it reads these images.
     */
    public final void start() {
        if (Settings.soundEnabled) {
            MainCanvas.soundManager.stopAll();
            MainCanvas.soundManager.play(MenuSettings.stateOne, -1);
        }
        Particles.clear();
        GameResources.loadTexts(0);
        GameResources.loadFonts(new int[]{0, 1});
        bigFont = GameResources.fonts[0];
        smallFont = GameResources.fonts[1];
        GameResources.loadImages(new int[]{3, 8, 9, 10, 17, 18, 19, 20, 11, 21, 22, 13, 16, 15, 14, 23, 12});
        backgroundImage = GameResources.images[3];
        cornerButtonImage = GameResources.images[8];
        cardImage = GameResources.images[9];
        menuButtonImage = GameResources.images[10];
        checkedImage = GameResources.images[17];
        uncheckedImage = GameResources.images[18];
        disabledImage = GameResources.images[19];
        selectionImage = GameResources.images[20];
        curtainImage = GameResources.images[11];
        bonusFrontImage = GameResources.images[21];
        bonusBackImage = GameResources.images[22];
        bubbleImage = GameResources.images[13];
        barEndImage = GameResources.images[16];
        barFillImage = GameResources.images[15];
        crossImage = GameResources.images[14];
        ribbonImage = GameResources.images[23];
        iconImage = GameResources.images[12];
        GameResources.loadSprites(new int[]{2, 6, 7, 10, 17, 5, 4, 54, 55});
        buttonSprite = GameResources.sprites[2];
        counterSprite = GameResources.sprites[10];
        pieceSprite = GameResources.sprites[17];
        digitSprite = GameResources.sprites[5];
        arrowSprite = GameResources.sprites[4];
        introSprite = GameResources.sprites[54];
        bonusDigitSprite = GameResources.sprites[55];
        GameResources.loadSprites(new int[]{3, 11});
        burstSprite = GameResources.sprites[3];
        GameResources.loadSprites(new int[]{20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 49, 19, 21, 23, 25, 27, 29, 31,
                33, 35, 37, 39, 41, 43, 12, 50, 15, 16, 14, 13, 18, 44, 45, 46, 47, 48});
        starSprite = GameResources.sprites[49];
        hatSprite = GameResources.sprites[19];
        medalSprite = GameResources.sprites[50];
        crownSprite = GameResources.sprites[15];
        ribbonSprite = GameResources.sprites[16];
        trophySprite = GameResources.sprites[14];
        GameResources.loadSprites(new int[]{51, 52, 53});
        initLevel(true);
    }

    /**
     * Resets the level. firstTime also starts the slide in, loads and filters the hints and the
     * ending flag, and places the curtain; both paths read the level tables, power-up unlocks and
     * the stored best score.
     */
    private void initLevel(boolean firstTime) {
        state = 0;
        resultsStage = 0;
        GameWorld.init();
        if (firstTime) {
            slideOffset = MainCanvas.screenWidth;
            if (slideStep == 0) {
                // slideStep is width/120, at least 1, so a 240-wide screen gives 2.
                slideStep = MainCanvas.screenWidth / 120;
                if (slideStep < 1) {
                    slideStep = 1;
                }
            }
            slidingIn = true;
            slidingOut = false;
            slideSettling = false;
        }
        resetPanel();
        // The header starts hidden and then drops in.
        headerTarget = -bubbleImage.getHeight();
        headerOffset = headerTarget;
        headerStep = bubbleImage.getHeight() >> 2;
        if (headerStep < 1) {
            headerStep = 1;
        }
        resetIntro();
        TouchTrail.clearTrail();
        TouchTrail.init();
        restartRequested = false;
        lastBusyKind = -1;
        busyRepeatCount = 0;
        menuPaused = false;
        roundActive = false;
        starSaved = false;
        actionDone = false;
        targetReached = false;
        collectDone = false;
        clearPowerUps();
        // Power-ups unlock from level 5, 10, 25 and 15 for kinds 0 to 3 and are written back to
        // store 2, so an unlock is kept.
        for (int i = 0; i < 4; i++) {
            powerUpUnlocked[i] = false;
        }
        ConfigStore.openStore(2);
        if (!ConfigStore.stores[2].exists()) {
            ConfigStore.stores[2].create();
        }
        if (ConfigStore.stores[2].load()) {
            powerUpUnlocked[0] = ConfigStore.bonusesListener.unlocked0;
            powerUpUnlocked[1] = ConfigStore.bonusesListener.unlocked1;
            powerUpUnlocked[2] = ConfigStore.bonusesListener.unlocked2;
            powerUpUnlocked[3] = ConfigStore.bonusesListener.unlocked3;
        }
        ConfigStore.closeStore(2);
        if (!powerUpUnlocked[0] && level >= 5) {
            powerUpUnlocked[0] = true;
        }
        if (!powerUpUnlocked[1] && level >= 10) {
            powerUpUnlocked[1] = true;
        }
        if (!powerUpUnlocked[2] && level >= 25) {
            powerUpUnlocked[2] = true;
        }
        if (!powerUpUnlocked[3] && level >= 15) {
            powerUpUnlocked[3] = true;
        }
        rushActive = false;
        slotRewardActive = false;
        panelActive = false;
        ConfigStore.openStore(2);
        if (!ConfigStore.stores[2].exists()) {
            ConfigStore.stores[2].create();
        }
        if (ConfigStore.stores[2].load()) {
            ConfigStore.bonusesListener.unlocked0 = powerUpUnlocked[0];
            ConfigStore.bonusesListener.unlocked1 = powerUpUnlocked[1];
            ConfigStore.bonusesListener.unlocked2 = powerUpUnlocked[2];
            ConfigStore.bonusesListener.unlocked3 = powerUpUnlocked[3];
        }
        ConfigStore.stores[2].save();
        ConfigStore.closeStore(2);
        if (firstTime) {
            for (int i = 0; i < 9; i++) {
                hintPending[i] = false;
            }
            endingPending = false;
            ConfigStore.openStore(3);
            if (!ConfigStore.stores[3].exists()) {
                ConfigStore.stores[3].create();
            }
            if (ConfigStore.stores[3].load()) {
                hintPending[0] = ConfigStore.tutorialsListener.hint0;
                hintPending[1] = ConfigStore.tutorialsListener.hint1;
                hintPending[2] = ConfigStore.tutorialsListener.hint2;
                hintPending[3] = ConfigStore.tutorialsListener.hint3;
                hintPending[4] = ConfigStore.tutorialsListener.hint4;
                hintPending[5] = ConfigStore.tutorialsListener.hint5;
                hintPending[6] = ConfigStore.tutorialsListener.hint6;
                hintPending[7] = ConfigStore.tutorialsListener.hint7;
                hintPending[8] = ConfigStore.tutorialsListener.hint8;
                endingPending = ConfigStore.tutorialsListener.completion;
            }
            ConfigStore.closeStore(3);
            dialogOffset = 0;
            curtainX = 0;
            curtainTarget = MainCanvas.screenWidth - curtainImage.getWidth();
            // Portrait screens with width/height between 0.65 and 1.0 move the curtain stop right
            // by an eighth of its width. Example: 240x320 gives 750.
            if (MainCanvas.screenWidth < MainCanvas.screenHeight && MainCanvas.screenWidth * 1000 / MainCanvas.screenHeight > 650
                    && MainCanvas.screenWidth * 1000 / MainCanvas.screenHeight < 1000) {
                curtainTarget += curtainImage.getWidth() >> 3;
            }
            messageIndex = -1;
            messageStep = 0;
            messageActive = false;
            messageEntering = false;
            messageLeaving = false;
            // each hint is only shown on the level that introduces it
            if (hintPending[0] && level != 0) {
                hintPending[0] = false;
            }
            if (hintPending[1] && level != 0) {
                hintPending[1] = false;
            }
            if (hintPending[2] && level != 0) {
                hintPending[2] = false;
            }
            if (hintPending[3] && level != 4) {
                hintPending[3] = false;
            }
            if (hintPending[4] && level != 3) {
                hintPending[4] = false;
            }
            if (hintPending[5] && level != 5) {
                hintPending[5] = false;
            }
            if (hintPending[6] && level != 10) {
                hintPending[6] = false;
            }
            if (hintPending[7] && level != 25) {
                hintPending[7] = false;
            }
            if (hintPending[8] && level != 15) {
                hintPending[8] = false;
            }
            // The first hint for this level opens at once.
            showNextHint();
        }
        mode = GameTables.getType(level);
        requiredScore = GameTables.getCost(level);
        maxTurns = GameTables.getValue(level);
        turnsPlayed = 0;
        collectedPieces = 0;
        score = 0;
        comboCount = 0;
        GameWorld.setDifficulty((byte) mode);
        // Mode setup: mode 0 the score bar, mode 1 the goal set, mode 2 empty slots.
        switch (mode) {
            case 0:
                {
                    unlockScore = GameTables.getDiscount(level);
                    int margin = 1;
                    if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                        margin = 5;
                    } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
                        margin = 4;
                    } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                        margin = 3;
                    } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
                        margin = 2;
                    }
                    // Bar width is barEndImage minus a margin set by screen class; pointsPerPixel
                    // scales unlockScore to that width.
                    barWidth = barEndImage.getWidth() - margin;
                    pointsPerPixel = unlockScore * 1000 / barWidth;
                    computeScale();
                    break;
                }
            case 1:
                loadCollectGoals(true);
                break;
            case 2:
                {
                    for (int i = 0; i < slotStates.length; i++) {
                        slotStates[i] = 0;
                    }
                    computeScale();
                    break;
                }
            default:
                break;
        }
        if (spawnTableSize <= 0) {
            spawnTableSize = GameTables.getLength(level);
            spawnTable = GameTables.getSequence(level);
        }
        // Button layout: the card just above the bottom, four menu buttons centred in the lower
        // area with gaps of 5/16 button height, and corner buttons in the bottom corners.
        int buttonY = MainCanvas.screenHeight - cornerButtonImage.getHeight() - (cornerButtonImage.getHeight() >> 4);
        playButton = new Rect((MainCanvas.screenWidth >> 1) - (cardImage.getWidth() >> 1), buttonY, cardImage.getWidth(),
                cardImage.getHeight());
        int menuX = (MainCanvas.screenWidth >> 1) - (menuButtonImage.getWidth() >> 1);
        int gap = (menuButtonImage.getHeight() >> 2) + (menuButtonImage.getHeight() >> 4);
        int menuHeight = (menuButtonImage.getHeight() << 2) + gap * 3;
        int menuTop = HudLayout.lowerCenterY - (menuHeight >> 1) - (menuButtonImage.getHeight() >> 4);
        menuButtons = new Rect[4];
        for (int i = 0; i < 4; i++) {
            menuButtons[i] = new Rect(menuX, menuTop + i * (menuButtonImage.getHeight() + gap), menuButtonImage.getWidth(),
                    menuButtonImage.getHeight());
        }
        if (hudButtons == null) {
            hudButtons = new Rect[2];
        }
        hudButtons[0] = new Rect(0, MainCanvas.screenHeight - cornerButtonImage.getHeight(), cornerButtonImage.getWidth(),
                cornerButtonImage.getHeight());
        hudButtons[1] = new Rect(MainCanvas.screenWidth - cornerButtonImage.getWidth(), MainCanvas.screenHeight - cornerButtonImage.getHeight(),
                cornerButtonImage.getWidth(), cornerButtonImage.getHeight());
        // Burst spread is a sixth of the screen width.
        burstSpread = MainCanvas.screenWidth / 6;
        helpTitle = GameResources.texts[0].get(8);
        levelLabel = GameResources.texts[0].get(17);
        nextText = GameResources.texts[0].get(144);
        retryText = GameResources.texts[0].get(145);
        optionsTitle = GameResources.texts[0].get(146);
        rushText = GameResources.texts[0].get(147);
        rewardText = GameResources.texts[0].get(148);
        winText = GameResources.texts[0].get(149);
        loseText = GameResources.texts[0].get(150);
        scoreLabel = GameResources.texts[0].get(151);
        targetLabel = GameResources.texts[0].get(138);
        // Zones exist only on levels 24 to 35.
        if (level >= 24 && level < 36) {
            GameWorld.loadZones(level);
            zonesEnabled = true;
            zonesDimmed = false;
            zonesStopped = false;
            zonesActive = true;
        } else {
            zonesEnabled = false;
            zonesActive = false;
        }
        bestScore = 0;
        starSaved = false;
        // Best score and star come from store 1; prepareState compares against them.
        ConfigStore.openStore(1);
        if (!ConfigStore.stores[1].exists()) {
            ConfigStore.stores[1].create();
        }
        if (ConfigStore.stores[1].load()) {
            bestScore = ConfigStore.scoresListener.getScore(level);
            starSaved = ConfigStore.scoresListener.hasStar(level);
        }
        ConfigStore.closeStore(1);
    }

    /**
     * Zones shake with the background in play.
     */
    private void paintZones(Graphics g) {
        if (zonesEnabled) {
            if (state == 0 && shakeActive) {
                GameWorld.paintZones(g, zonesDimmed, shakeX, shakeY);
                return;
            }
            GameWorld.paintZones(g, zonesDimmed, 0, 0);
        }
    }

    /**
     * Stops sound and shows the pause overlay. resume only clears menuPaused, so the overlay stays
     * until it is touched.
     */
    public final void pause() {
        MainCanvas.soundManager.stopAll();
        menuPaused = true;
        pauseMenuVisible = true;
    }

    public final void resume() {
        menuPaused = false;
    }

    /**
     * Spawns count sprite particles with lifetimes of minLife plus Rng.randomInt(lifeRange).
     * Patterns 0 and 2 split them into quarters by the signs of dx and dy, pattern 2 with half the
     * spread; pattern 1 gives negative dy of one to two spreads with dx within half a spread.
     * Example: count 20 gives quarters 0-4, 5-9, 10-14 and 15-19.
     */
    private void spawnBurst(int x, int y, int minLife, int lifeRange, int count, int pattern) {
        int spreadX = 0;
        int spreadY = 0;
        if (pattern == 0) {
            spreadX = burstSpread;
            spreadY = spreadX;
        } else if (pattern == 1) {
            if ((spreadX = burstSpread >> 1) < 1) {
                spreadX = 1;
            }
            spreadY = burstSpread;
        } else if (pattern == 2) {
            if ((spreadX = burstSpread >> 1) < 1) {
                spreadX = 1;
            }
            spreadY = spreadX;
        }
        int dx = 0;
        int dy = 0;
        for (int i = 0; i < count; i++) {
            int life = minLife + Rng.randomInt(lifeRange);
            int frame = Rng.randomInt(12);
            if (pattern != 0 && pattern != 2) {
                if (pattern == 1) {
                    dx = Rng.randomSigned(spreadX);
                    dy = -spreadY - Rng.randomInt(spreadY);
                }
            } else if (i < count >> 2) {
                dx = Rng.randomInt(spreadX);
                dy = Rng.randomInt(spreadY);
            } else if (i < count >> 1) {
                dx = -Rng.randomInt(spreadX);
                dy = Rng.randomInt(spreadY);
            } else if (i < (count >> 1) + (count >> 2)) {
                dx = -Rng.randomInt(spreadX);
                dy = -Rng.randomInt(spreadY);
            } else {
                dx = Rng.randomInt(spreadX);
                dy = -Rng.randomInt(spreadY);
            }
            Particles.spawnSprite(x, y, dx, dy, 0, 0, burstSprite, frame, life);
        }
    }
}
