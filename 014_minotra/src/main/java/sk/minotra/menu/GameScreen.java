/*
 * Runs one game session as a screen state machine: the host calls load once, then update(deltaMs),
 * paint(g) and the key callbacks on every frame. The state field selects play (0), the result
 * panel (1), a four-item pause menu (2), a scrolling text page (3) and a one-text dialog (4);
 * state 5 is only a target, and reaching it hands control to a new MenuScreen. Every change of
 * state goes through changeState, which arms the slide flags; updateTransition then slides the
 * view off, swaps the state, calls onStateEntered to build labels and layout, and slides the new
 * view in. During play the five modes 0 to 4 share the static Arena, Hud and Particles and differ
 * in how items spawn, what ends a round and which HUD is drawn. Best scores, medals and unlocked
 * levels are read in resetState and written on entering results or when the player picks an option
 * there, all through Storage.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Arena;
import sk.minotra.Assets;
import sk.minotra.AudioConfig;
import sk.minotra.Config;
import sk.minotra.GameCanvas;
import sk.minotra.Hud;
import sk.minotra.Layout;
import sk.minotra.Storage;
import sk.minotra.font.BitmapFont;
import sk.minotra.settings.Settings;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;
import sk.minotra.util.TextBlock;

public final class GameScreen implements Screen {

    /**
     * Countdown sprite, drawn at the screen centre plus lifeOffset; its frame is 3 - livesLeft, so
     * frames 0, 1 and 2 appear in turn as the count runs down.
     */
    private Sprite flashSprite;

    /**
     * Owning canvas: its pause flag gates update and key input, it is repainted after each update,
     * and it receives the MenuScreen when the session ends.
     */
    private GameCanvas host;

    /**
     * Large font for titles, result rows and menu items; smallFont is used for the text page,
     * level names and goal rows.
     */
    private BitmapFont font;

    private BitmapFont smallFont;

    private Image backgroundImage;

    private Image buttonBgImage;

    private Image footerImage;

    private Image slotImage;

    /**
     * medalImageB to medalImageE are the result-panel medals for displayMedal 0 to 3; medalImageA
     * and medalImageF are the mode 4 level icons, chosen by whether the round ended through the
     * end sequence (inBattle).
     */
    private Image medalImageA;

    private Image medalImageB;

    private Image medalImageC;

    private Image medalImageD;

    private Image medalImageE;

    private Image medalImageF;

    private Image bonusImage;

    private Image bonusIconImage;

    private Image cornerImage;

    private Image labelImage;

    /**
     * Mode 2 track texture, tiled eight times and shifted left by trackOffset to look like it
     * moves; trackEndImage is drawn over its left end.
     */
    private Image trackImage;

    private Image trackEndImage;

    private Sprite buttonSprite;

    private Sprite pointerSprite;

    private Sprite bonusSprite;

    private Sprite carSprite;

    /**
     * Digit strip for HUD numbers: drawNumber uses frames 0 to 9 for the digits and frame 10 in
     * front of a number drawn with the plus flag.
     */
    private Sprite digitSprite;

    private Sprite sparkSprite;

    /**
     * Second digit strip used only for the combo counter; frame 10 is drawn after the combo
     * digits.
     */
    private Sprite timerSprite;

    /**
     * Slot marker for modes 0 and 4: frame 1 is the fixed backing at each home position and frame
     * 0 the piece that flies off and settles back.
     */
    private Sprite slotSprite;

    /**
     * Header icon; frame 1 marks the best score and frame 0 the mode 3 clock, and its height sets
     * the header scroll distance and speed in resetState.
     */
    private Sprite pillarSprite;

    /**
     * Mode 1 tile drawn three times across the header, frame 0 for an empty entry of slotFilled
     * and frame 1 for a filled one.
     */
    private Sprite tileSprite;

    /**
     * Drawn on both sides of the goal row in results with the frame Config.medalFrames gives for
     * displayLevelMedal.
     */
    private Sprite arrowSprite;

    /**
     * Read only for its size, which gives Arena its grid cell size the first time updateSpawns
     * finds the cell size still zero.
     */
    private Sprite medalSprite;

    private String titleText;

    private String backText;

    private String statusTextB;

    private String playerName;

    private String statusTextC;

    private String rankText;

    private String bestText;

    private String rankLabel;

    private String winText;

    private String continueText;

    private String statusTextA;

    private String bestLabel;

    private String scoreLabel;

    /**
     * Text rows rebuilt by onStateEntered for each state: six for results, four for the pause
     * menu, one for the text page and the dialog. For results in modes 0 to 3, index 3 or 5 holds
     * the goal number on its own line in French, Italian and Spanish, and the empty string
     * otherwise.
     */
    private String[] labels;

    private String headerText;

    /**
     * 0 play, 1 results, 2 pause menu, 3 text page, 4 dialog; the value 5 is only ever stored in
     * nextState.
     */
    private int state;

    /**
     * Highlighted pause-menu row in state 2; wraps from 3 to 0 and back in keyPressed and is
     * carried through changeState as the parameter of the next state.
     */
    private int selectedIndex;

    /**
     * Target state and its parameter, written by changeState and applied by updateTransition once
     * the view has slid fully off to the left.
     */
    private int nextState;

    private int nextStateParam;

    /**
     * Four pause-menu rows stacked around Layout.menuCenterY, built in resetState from the size of
     * slotImage.
     */
    private Rect[] itemRects;

    /**
     * Footer button areas: index 0 is the bottom-left corner and index 1 the bottom-right corner,
     * both the size of buttonBgImage.
     */
    private Rect[] buttonRects;

    /**
     * Content area of the current result panel, text page or dialog; rebuilt on each entry into
     * states 1, 3 and 4.
     */
    private Rect panelRect;

    /**
     * Positions of the up and down scroll marks above and below the text page panel.
     */
    private Rect[] sideRects;

    private Rect footerRect;

    /**
     * Wrapped text of the page or dialog; static, so it is shared by every instance and replaced
     * on each entry into state 3 or 4.
     */
    private static TextBlock textList;

    /**
     * Game rules in use, 0 to 4; also passed to Arena.setGameMode and used as the Storage key for
     * best score and medal.
     */
    private int mode;

    /**
     * Level index, read only in mode 4; 15, 31 and 47 are the levels that award medal tiers 1, 2
     * and 3.
     */
    private int level;

    /**
     * Points earned this round; only the hit-handling branch of update adds to it, and resetState
     * sets it back to 0.
     */
    private int score;

    /**
     * Stored best score for this mode, loaded in resetState (kept at 0 in mode 4); results compare
     * score against it.
     */
    private int bestScore;

    /**
     * Medal rank held before this round, copied from storedRank when results open; the panel
     * starts its medal display from it.
     */
    private int prevRank;

    /**
     * Medal rank loaded from Storage and raised on entering results when a new best crosses a
     * goal.
     */
    private int storedRank;

    /**
     * Medal shown at the end of results: from computeMedal, -1 when no new medal tier is reached
     * outside mode 4.
     */
    private int rank;

    /**
     * Medal of the next goal above the old best (currentMedal) and above the better of score and
     * best (nextMedal); -1 when no goal is left.
     */
    private int currentMedal;

    private int nextMedal;

    /**
     * Highest level known to the caller, never below level; handleUnlock compares level against it
     * to set atLastLevel.
     */
    private int maxLevel;

    /**
     * Mode 1 misses counted from Arena.escapes; the first escapeCount entries of slotFilled are
     * marked and the round ends at 3.
     */
    private int escapeCount;

    /**
     * Mode 2 countdown to the next Arena.enqueueType call, normally 3000 ms and cut to 100 ms when
     * the queue is being cleared.
     */
    private int dropTimer;

    /**
     * Hits in the current chain; each hit adds a fifth of Arena.score, and a 500 ms pause between
     * hits resets it.
     */
    private int comboCount;

    /**
     * Combo value frozen for display while comboTimer runs, so it survives the reset of
     * comboCount.
     */
    private int comboDisplay;

    private int comboTimer;

    /**
     * Time left to show bonusImage, set to 1000 ms when a mode 0 slot comes back and cleared by
     * any combo of 3 or more.
     */
    private int bonusDisplayTimer;

    /**
     * Mode 3 time left to show the +5 popup after Arena reports a bonus.
     */
    private int popupTimer;

    /**
     * Mode 3 grace time before the clock starts draining; set to 1000 ms at the start and whenever
     * play is re-entered.
     */
    private int warningTimer;

    /**
     * Wall-clock time of the last mode 3 frame; the clock drains by real elapsed milliseconds, not
     * by deltaMs.
     */
    private long lastTickTime;

    /**
     * Streak level 0 to 10 and its decay timer: a combo of 3 or more adds one level and refills
     * 5000 ms, and each expiry after that removes one level every 1250 ms.
     */
    private int streakTimer;

    private int streakCount;

    /**
     * Milliseconds until the next spawn; counts down only while fewer than 12 actors are active.
     */
    private int spawnTimer;

    /**
     * Pity counters for the three spawn rolls: leftSpawnCounter for vertical throws (forced at
     * 15), topSpawnCounter for bombs (forced at maxGap) and rightSpawnCounter for bonus throws
     * (forced at 10).
     */
    private int leftSpawnCounter;

    private int topSpawnCounter;

    private int rightSpawnCounter;

    /**
     * Cooldown before the next extra item from spawnItem; it only runs down while no hold zone is
     * active.
     */
    private int bonusTimer;

    /**
     * Extra spawn delay in units of 250 ms, taken from the pattern slot of the last spawn so a
     * large pattern gets more room.
     */
    private int spawnBurst;

    /**
     * Speed range for spawnPieces bursts, a sixth of the screen width, set in resetState.
     */
    private int sparkRange;

    /**
     * Result-panel sequencing: stepIndex is the step reached and stepTimer the milliseconds until
     * the next step; endPhase 1 is the second mode 4 page shown after handleContinue.
     */
    private int stepTimer;

    private int endPhase;

    private int stepIndex;

    /**
     * Values the result panel shows while they animate toward score, bestScore, rank and
     * nextMedal.
     */
    private int displayScore;

    private int displayBest;

    private int displayMedal;

    private int displayLevelMedal;

    /**
     * Vertical positions of result-panel rows computed in onStateEntered; medalY and bonusY are
     * the burst centres for the medal and best rows.
     */
    private int rowY1, rowY2, rowY3, rowY4, medalY, bonusY, textY1, textY2, textY3,
            iconY, iconCenterY;

    /**
     * Set when the result sequence has reached its last step; only then are the footer shown and
     * keys acted on in results.
     */
    private boolean finished;

    /**
     * Set once the mode 4 player has moved on to the medal page; it hides the next-medal row on
     * that page.
     */
    private boolean continued;

    /**
     * Points gained in the current run of hits, drawn as +N under the score until scoreGainTimer
     * runs out 1000 ms after the last hit.
     */
    private int scoreGain;

    private int scoreGainTimer;

    /**
     * Set on each key press in play; the next scored hit then starts scoreGain from 0 instead of
     * adding to the earlier tally.
     */
    private boolean comboPending;

    /**
     * Kind of end sequence: 0 after the mode 3 clock empties, 1 after tryFinish (black bubble with
     * sparks), 2 after modes 1, 2 and 4 run out.
     */
    private int battleType;

    /**
     * 500 ms delay between the end sequence settling and the switch to results.
     */
    private int battleTimer;

    /**
     * Mode 4 delay of 500 ms after a cleared level, counted only once the arena is empty.
     */
    private int panicTimer;

    /**
     * True from startMode until the session resets; it stops play input and the normal round logic
     * and, in mode 4 results, marks a failed level.
     */
    private boolean inBattle;

    /**
     * Mode 4: the level was cleared and the world keeps running until it empties; in results it
     * also switches on the score count-up.
     */
    private boolean holdActive;

    /**
     * Set once the round's end has been decided, so the end tests in update do not fire twice.
     */
    private boolean roundOver;

    /**
     * Armed by resetState so the mode 3 clock restarts only once, when the countdown ends.
     */
    private boolean resetOnDeath;

    /**
     * True while the pre-round countdown is running; play input and round logic wait until it
     * clears.
     */
    private boolean playerAlive;

    /**
     * Countdown sprites left to show, 3 down to 0; play starts when it reaches 0.
     */
    private int livesLeft;

    private int lifeTimer;

    /**
     * Countdown slide: lifeOffset is the sprite's x offset from centre and lifeState its phase (0
     * slide in, 1 hold, 2 slide out).
     */
    private int lifeOffset;

    private int lifeState;

    /**
     * Mode 4 flag set when every count in Arena.sequenceCounts has reached 0.
     */
    private boolean clearedRound;

    /**
     * Set while the pause menu is up or after a system pause; in play it freezes the round, and it
     * makes paint draw the menu footer buttons.
     */
    private boolean showingMenu;

    /**
     * Flags handed to MenuScreen when mode 4 leaves to state 5, telling it whether to go back,
     * show the last level or retry.
     */
    private boolean backToStart;

    private boolean atLastLevel;

    /**
     * Mode 4 only: finishing this level can unlock the next one or award a medal tier, so results
     * offer the continue page.
     */
    private boolean unlockAvailable;

    private boolean retryRequested;

    /**
     * Which hold zone Arena reports active, at most one at a time: left is 1, right 2 and centre 3
     * for Hud and Arena.isModeActive.
     */
    private boolean holdLeft;

    private boolean holdRight;

    private boolean holdCenter;

    /**
     * System-pause overlay: set by pause and cleared by a confirming key, which then opens the
     * pause menu.
     */
    private boolean paused;

    /**
     * Horizontal offset of the whole view during slides; 0 when at rest, -width when fully off to
     * the left.
     */
    private int screenOffsetX;

    /**
     * Small nudge applied for one frame at the start and end of each slide, width / 120 but at
     * least 1.
     */
    private int scrollStep;

    /**
     * Slide phases run by updateTransition: slideSettle nudges, slideIn slides off to the left,
     * slideOut slides in from the right.
     */
    private boolean slideOut;

    private boolean slideIn;

    private boolean slideSettle;

    /**
     * Header position: scrollY moves by scrollSpeed toward scrollTarget when shown and toward
     * scrollStart (above the screen) when hidden.
     */
    private int scrollY;

    private int scrollTarget;

    private int scrollStart;

    private int scrollSpeed;

    /**
     * Per-frame step of the slot animation, a quarter of the slot height but at least 1, used for
     * both x and y.
     */
    private int spawnOffsetX;

    private int spawnOffsetY;

    /**
     * Per-slot flight state: slideDelay is the x step per frame and slideSpeed the upward speed,
     * which falls by 2 each frame and turns into a fall.
     */
    private int[] slideDelay;

    private int[] slideSpeed;

    /**
     * Per-slot flags: slotSettling moves a slot back home, slotLaunched makes it fly off; setSlot
     * and updateSlots keep at most one set.
     */
    private boolean[] slotSettling;

    private boolean[] slotLaunched;

    /**
     * Per-slot rectangles: slotHome is the fixed place from initSlots and slotCurrent the drawn
     * place, moved by updateSlots.
     */
    private Rect[] slotHome;

    private Rect[] slotCurrent;

    /**
     * Frame counter that advances the bonus animation every second frame during a type 1 end
     * sequence.
     */
    private int flashTick;

    /**
     * Number of times the type 1 bonus animation reached frame 9; at 3 it stops and the bonus is
     * no longer drawn.
     */
    private int penaltyCount;

    /**
     * Diameter of the black circle of a type 1 end sequence, grown by bubbleStep each frame.
     */
    private int bubbleSize;

    private int bubbleStep;

    /**
     * Number of frames left to fill the screen white in play; paint counts it down.
     */
    private int whiteFlashFrames;

    /**
     * Milliseconds of screen shake left; startScroll sets it and updateShake counts it down.
     */
    private int flashTimer;

    /**
     * Current shake offsets, switched between 0 and ±shakeAmp each frame while shaking.
     */
    private int shakeX;

    private int shakeY;

    /**
     * Shake distance in pixels, 2 to 6 by screen size.
     */
    private int shakeAmp;

    private boolean shaking;

    /**
     * Time of the last scored hit; 500 ms without a hit resets comboCount.
     */
    private long lastPenaltyTime;

    /**
     * True when the last spawn was a bomb (type 12), so the next spawn cannot be one.
     */
    private boolean spawnSpecial;

    /**
     * Random spawns since the last one taken from the sequence or queue; at 3 the next spawn takes
     * from it.
     */
    private int sameTypeCount;

    /**
     * Spawns taken from the sequence or queue in a row; at 3 the next one is random.
     */
    private int fromBagCount;

    /**
     * Mode 1 markers, one per allowed miss; 1 means the miss has happened.
     */
    private int[] slotFilled;

    /**
     * Mode 2 track layout: pillarTop is the track's top edge, carY the cars' top and trackWidth
     * the track's right-aligned width.
     */
    private int pillarTop;

    private int trackWidth;

    private int carY;

    /**
     * Scroll position of the track texture, kept below one trackImage width.
     */
    private int trackOffset;

    private int trackStep;

    /**
     * Mode 2 blink of a full queue: crownTimer times each 250 ms toggle and crownCount counts the
     * times the cars reappear.
     */
    private int crownTimer;

    private int crownCount;

    private int blinkTimer;

    /**
     * Mode 2: the queue is full and the cars blink; cleared when the queue drops below 7.
     */
    private boolean exhausted;

    /**
     * Whether the mode 2 queue is drawn; toggled during the full-queue blink.
     */
    private boolean blinkOn;

    /**
     * Set when the queue filled during a clear, so updatePlayers keeps running through the end
     * sequence.
     */
    private boolean fastFinish;

    /**
     * Hides the first queued car for 250 ms out of each 2250 ms while it sits at rest.
     */
    private boolean blinkPhase;

    /**
     * Makes the next enqueue come 100 ms after the one already due.
     */
    private boolean pendingSpeedUp;

    /**
     * Offset of a triangle-wave swing between -scrollMax and scrollMax, half of which shifts the
     * footer and the selected menu row.
     */
    private int slideSwing;

    private int scrollUnit;

    private int scrollMax;

    private int scrollDir;

    /**
     * Set when replaying from results so the next play entry resets the session without the intro
     * slide.
     */
    private boolean quickStart;

    public GameScreen(GameCanvas host, int mode, int level, int maxLevel) {
        // Every field is given a start value first; mode, level and maxLevel are then overwritten
        // from the arguments.
        this.mode = 0;
        this.score = 0;
        this.bestScore = 0;
        this.storedRank = 0;
        this.prevRank = 0;
        this.rank = 0;
        this.currentMedal = 0;
        this.nextMedal = 0;
        this.maxLevel = 0;
        this.selectedIndex = -1;
        this.nextState = 0;
        this.nextStateParam = 0;
        this.escapeCount = 0;
        this.dropTimer = 0;
        this.comboCount = 0;
        this.comboDisplay = 0;
        this.comboTimer = 0;
        this.bonusDisplayTimer = 0;
        this.popupTimer = 0;
        this.warningTimer = 0;
        this.lastTickTime = 0L;
        this.streakTimer = 0;
        this.streakCount = 0;
        // The first item appears 1000 ms after play starts, and the first extra item can come no
        // sooner than 5000 ms after.
        this.spawnTimer = 1000;
        this.leftSpawnCounter = 0;
        this.topSpawnCounter = 0;
        this.rightSpawnCounter = 0;
        this.bonusTimer = 5000;
        this.spawnBurst = 0;
        this.stepTimer = 0;
        this.endPhase = 0;
        this.stepIndex = 0;
        this.displayScore = 0;
        this.displayBest = 0;
        this.displayMedal = 0;
        this.displayLevelMedal = 0;
        this.rowY1 = 0;
        this.rowY2 = 0;
        this.rowY3 = 0;
        this.rowY4 = 0;
        this.medalY = 0;
        this.bonusY = 0;
        this.textY1 = 0;
        this.textY2 = 0;
        this.textY3 = 0;
        this.iconY = 0;
        this.iconCenterY = 0;
        this.finished = false;
        this.continued = false;
        this.scoreGain = 0;
        this.scoreGainTimer = 0;
        this.comboPending = false;
        this.battleType = 0;
        this.battleTimer = 0;
        this.panicTimer = 0;
        this.inBattle = false;
        this.holdActive = false;
        this.roundOver = false;
        this.resetOnDeath = false;
        this.playerAlive = true;
        this.livesLeft = 3;
        this.lifeTimer = 0;
        this.lifeOffset = 0;
        this.lifeState = 0;
        this.clearedRound = false;
        this.backToStart = false;
        this.atLastLevel = false;
        this.unlockAvailable = false;
        this.retryRequested = false;
        this.holdLeft = false;
        this.holdRight = false;
        this.holdCenter = false;
        this.paused = false;
        this.screenOffsetX = 0;
        this.scrollStep = 0;
        this.slideOut = false;
        this.slideIn = false;
        this.slideSettle = false;
        this.scrollY = 0;
        this.scrollTarget = 0;
        this.scrollStart = 0;
        this.scrollSpeed = 0;
        this.spawnOffsetX = 0;
        this.spawnOffsetY = 0;
        this.slideDelay = new int[3];
        this.slideSpeed = new int[3];
        this.slotSettling = new boolean[3];
        this.slotLaunched = new boolean[3];
        this.slotHome = new Rect[3];
        this.slotCurrent = new Rect[3];
        this.flashTick = 0;
        this.penaltyCount = 0;
        this.bubbleSize = 0;
        this.bubbleStep = 0;
        this.whiteFlashFrames = 0;
        this.flashTimer = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        this.shakeAmp = 0;
        this.shaking = false;
        this.lastPenaltyTime = 0L;
        this.spawnSpecial = false;
        this.sameTypeCount = 0;
        this.fromBagCount = 0;
        this.slotFilled = new int[3];
        this.pillarTop = 0;
        this.trackWidth = 0;
        this.carY = 0;
        this.trackOffset = 0;
        this.trackStep = 0;
        this.crownTimer = 0;
        this.crownCount = 0;
        this.blinkTimer = 0;
        this.exhausted = false;
        this.blinkOn = true;
        this.fastFinish = false;
        this.blinkPhase = false;
        this.pendingSpeedUp = false;
        this.slideSwing = 0;
        this.scrollUnit = 0;
        this.scrollMax = 0;
        this.scrollDir = 1;
        this.quickStart = false;
        GameScreen self = this;
        self.buttonRects = new Rect[2];
        self.sideRects = new Rect[2];
        System.out.println("\n \nSCREEN GAME");
        self.host = host;
        self.mode = mode;
        self.level = level;
        self.maxLevel = maxLevel;
        // maxLevel is never below level: level 20 with maxLevel 10 leaves maxLevel 20.
        if (maxLevel < level) {
            self.maxLevel = level;
        }
    }

    public final void update(long deltaMs) {
        GameScreen self = this;
        // A host-level pause freezes everything, including the repaint at the end.
        if (self.host.isPaused()) {
            return;
        }
        // During the pause overlay only a running slide advances; the round and its timers stay
        // frozen.
        if (self.paused) {
            if (self.slideOut || self.slideIn || self.slideSettle) {
                self.updateTransition();
                ((Canvas) self.host).repaint();
            }
            return;
        }

        // the header bar slides in during play and results, out otherwise
        if (self.state != 0 && self.state != 1 || self.nextState == 5 || self.quickStart) {
            // scrollStart is minus the header icon's height, so moving toward it hides the header
            // above the screen; e.g. a 40 px icon gives start -40 and speed 10, so 4 frames from
            // 0. Mode 2 re-lays the track each step because its top follows scrollY.
            if (self.scrollY != self.scrollStart) {
                self.scrollY -= self.scrollSpeed;
                if (self.scrollY < self.scrollStart) {
                    self.scrollY = self.scrollStart;
                }
                if (self.mode == 2) {
                    self.layoutTrack();
                }
            }
        } else if (self.scrollY != self.scrollTarget) {
            self.scrollY += self.scrollSpeed;
            if (self.scrollY > self.scrollTarget) {
                self.scrollY = self.scrollTarget;
            }
            if (self.mode == 2) {
                self.layoutTrack();
            }
        }

        // State logic runs only when no slide is in progress; a slide takes the whole frame.
        if (!self.slideOut && !self.slideIn && !self.slideSettle) {
            switch (self.state) {
                case 0:
                    // With showingMenu set, the round is frozen and only paint's footer and key
                    // code 27 respond.
                    if (!self.showingMenu) {
                        // Breaking out of this block skips the end-of-round tests but still runs
                        // the HUD, timers and particles below it.
                        roundChecks:
                        {
                            // Normal play: no shake and no end sequence; a shake or end sequence
                            // takes the else branch further down.
                            if (!self.shaking && !self.inBattle) {
                                // Mode 4 after a cleared level: the world keeps moving until every
                                // Arena counter is zero, then panicTimer runs its 500 ms and
                                // results open.
                                if (self.holdActive) {
                                    if (self.holdActive) {
                                        boolean cleared = true;
                                        if (Arena.activeActors > 0 || Arena.activeSplashes > 0 || Arena.movingActors > 0
                                                || Arena.busyActors > 0 || Arena.activePopups > 0 || Arena.activeItems > 0) {
                                            cleared = false;
                                        }
                                        if (cleared && self.panicTimer > 0) {
                                            self.panicTimer = (int) (self.panicTimer - deltaMs);
                                            if (self.panicTimer <= 0) {
                                                self.stopScroll();
                                                Particles.clear();
                                                self.changeState(1, self.selectedIndex);
                                            }
                                        }
                                    }
                                    // The world keeps updating while the cleared level drains so
                                    // items already in flight can land.
                                    self.updateWorld(deltaMs);
                                    self.updateSlots();
                                    // This path reaches the end tests only after the countdown and
                                    // outside an end sequence.
                                    if (self.playerAlive || self.inBattle) {
                                        break roundChecks;
                                    }
                                } else {
                                    if (self.playerAlive) {
                                        // countdown before the round starts
                                        if (self.playerAlive) {
                                            // Each countdown sprite slides in from the right a
                                            // quarter width per frame, holds 500 ms, then slides
                                            // out to the left; with width 240 that is 4 frames in,
                                            // about 500 ms still, 4 frames out.
                                            switch (self.lifeState) {
                                                case 0:
                                                    if (self.lifeOffset != 0) {
                                                        self.lifeOffset -= GameCanvas.width >> 2;
                                                        if (self.lifeOffset < 0) {
                                                            self.lifeOffset = 0;
                                                        }
                                                        if (self.lifeOffset == 0) {
                                                            self.lifeState = 1;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    self.lifeTimer = (int) (self.lifeTimer + deltaMs);
                                                    if (self.lifeTimer >= 500) {
                                                        self.lifeTimer = 0;
                                                        self.lifeState = 2;
                                                    }
                                                    break;
                                                case 2:
                                                    if (self.lifeOffset != -GameCanvas.width) {
                                                        self.lifeOffset -= GameCanvas.width >> 2;
                                                        if (self.lifeOffset < -GameCanvas.width) {
                                                            self.lifeOffset = -GameCanvas.width;
                                                        }
                                                        if (self.lifeOffset == -GameCanvas.width) {
                                                            self.livesLeft--;
                                                            // After the third sprite leaves, play begins. In
                                                            // mode 3 the 60 s clock restarts here, so the
                                                            // countdown time is not charged to Arena.bonusPoints.
                                                            // resetOnDeath makes this happen only once after
                                                            // each resetState.
                                                            if (self.livesLeft <= 0) {
                                                                self.playerAlive = false;
                                                                if (self.mode == 3 && self.resetOnDeath) {
                                                                    self.resetOnDeath = false;
                                                                    self.startTimer();
                                                                }
                                                                break;
                                                            }
                                                            // The next countdown sprite starts again from the
                                                            // right edge.
                                                            self.lifeOffset = GameCanvas.width;
                                                            self.lifeState = 0;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // No mode logic or spawning runs until the countdown ends.
                                        break roundChecks;
                                    }
                                    switch (self.mode) {
                                        case 0:
                                            // Mode 0: each pending Arena.useCount brings back one
                                            // slot, the one at index penalty - useCount; with
                                            // penalty 3 and useCount 1 it is slot 2, which settles
                                            // home and shows the bonus image for 1000 ms.
                                            if (Arena.useCount > 0) {
                                                int slot = Arena.penalty - Arena.useCount;
                                                if (self.slotLaunched[slot]) {
                                                    self.slotLaunched[slot] = false;
                                                }
                                                self.slotSettling[slot] = true;
                                                Arena.useCount--;
                                                self.clearComboDisplay();
                                                self.bonusDisplayTimer = 1000;
                                            }
                                            self.updateSlots();
                                            self.updateSpawns(deltaMs);
                                            break;
                                        case 1:
                                            self.updateSpawns(deltaMs);
                                            break;
                                        case 2:
                                            self.updatePlayers(deltaMs);
                                            self.updateSpawns(deltaMs);
                                            break;
                                        case 3:
                                            // Mode 3 clock: after the 1000 ms warning,
                                            // Arena.bonusPoints drops by the real milliseconds
                                            // since lastTickTime and stops at 0; lastTickTime
                                            // moves on every frame so the warning time is not
                                            // charged.
                                            if (self.warningTimer > 0) {
                                                self.warningTimer = (int) (self.warningTimer - deltaMs);
                                            } else if ((Arena.bonusPoints = (int) (Arena.bonusPoints
                                                    - (System.currentTimeMillis() - self.lastTickTime))) < 0) {
                                                Arena.bonusPoints = 0;
                                            }
                                            self.lastTickTime = System.currentTimeMillis();
                                            if (self.popupTimer > 0) {
                                                self.popupTimer = (int) (self.popupTimer - deltaMs);
                                                if (self.popupTimer < 0) {
                                                    self.popupTimer = 0;
                                                }
                                            }
                                            // A bonus reported by Arena shows the +5 popup for
                                            // 1000 ms.
                                            if (Arena.isBonusReady()) {
                                                Arena.clearBonusReady();
                                                self.popupTimer = 1000;
                                            }
                                            // Spawning stops in the last second so thrown items
                                            // can land before time runs out.
                                            if (Arena.bonusPoints > 1000) {
                                                self.updateSpawns(deltaMs);
                                            }
                                            break;
                                        case 4:
                                            self.updateSlots();
                                            self.updateSpawns(deltaMs);
                                            break;
                                        default:
                                            break;
                                    }
                                    self.updateWorld(deltaMs);
                                    Arena.updateTimer(deltaMs);
                                    // The hold flags copy whichever Arena zone is active, one at a
                                    // time; when none is, releaseKeys clears them and the Arena
                                    // modes.
                                    if (Arena.isModeActive(1)) {
                                        if (!self.holdLeft) {
                                            self.holdLeft = true;
                                        }
                                        self.holdRight = false;
                                        self.holdCenter = false;
                                    } else if (Arena.isModeActive(2)) {
                                        if (!self.holdRight) {
                                            self.holdRight = true;
                                        }
                                        self.holdLeft = false;
                                        self.holdCenter = false;
                                    } else if (Arena.isModeActive(3)) {
                                        if (!self.holdCenter) {
                                            self.holdCenter = true;
                                        }
                                        self.holdLeft = false;
                                        self.holdRight = false;
                                    } else {
                                        self.releaseKeys();
                                    }
                                    // Arena.started makes paint flash the screen white for the
                                    // next two frames.
                                    if (Arena.started) {
                                        Arena.started = false;
                                        self.whiteFlashFrames = 2;
                                    }
                                    if (Arena.hitFlag) {
                                        // comboCount grows by a fifth of Arena.score in whole
                                        // numbers, so 15 adds 3.
                                        self.comboCount += Arena.score / 5;
                                        // The first hit after a key press starts scoreGain afresh.
                                        if (self.comboPending) {
                                            self.comboPending = false;
                                            self.scoreGain = 0;
                                        }
                                        int points = Arena.getScore();
                                        if (self.holdRight) {
                                            points <<= 1;
                                        }
                                        // Points are scaled as follows. The base comes from
                                        // Arena.getScore, is doubled in the right zone, and
                                        // from a combo of 3 is multiplied by comboCount - 1. For
                                        // example, base 10 in the right zone with combo 4 gives 10
                                        // * 2 * 3 = 60.
                                        if (self.comboCount >= 3) {
                                            // Combos of 3 or more freeze the count for display for
                                            // 1000 ms, hide the bonus image and raise the streak
                                            // by one level, up to 10, refilling its timer to 5000
                                            // ms.
                                            int combo = self.comboCount;
                                            self.bonusDisplayTimer = 0;
                                            self.comboDisplay = combo;
                                            self.comboTimer = 1000;
                                            if (combo >= 3) {
                                                if (self.streakCount < 10) {
                                                    self.streakCount++;
                                                }
                                                self.streakTimer = 5000;
                                            }
                                            points *= self.comboCount - 1;
                                        } else if (self.comboCount == 2) {
                                            if (self.streakTimer > 0) {
                                                self.streakTimer += 1250;
                                            }
                                        }
                                        self.score += points;
                                        self.scoreGain += points;
                                        self.scoreGainTimer = 1000;
                                        // Clearing Arena's score stops the same points from being
                                        // added again next frame.
                                        Arena.resetScore();
                                        self.lastPenaltyTime = System.currentTimeMillis();
                                    }
                                    // Without a hit for 500 ms the chain ends, so every combo must
                                    // come from hits in quick succession.
                                    if (System.currentTimeMillis() - self.lastPenaltyTime >= 500L) {
                                        self.clearComboCount();
                                    }
                                }
                            } else {
                                if (self.inBattle) {
                                    if (self.inBattle) {
                                        // Type 1 grows the black circle by bubbleStep each frame.
                                        if (self.battleType == 1) {
                                            self.bubbleSize += self.bubbleStep;
                                        }
                                        // While the end shake runs, actors, splashes and items
                                        // still step so thrown items keep moving; after it,
                                        // battleTimer runs its 500 ms before results open.
                                        if (self.battleType != 0 && self.shaking) {
                                            self.updateShake(deltaMs);
                                            Arena.stepActors();
                                            Arena.stepSplashes();
                                            Arena.stepItems();
                                        } else if (self.battleTimer > 0) {
                                            self.battleTimer = (int) (self.battleTimer - deltaMs);
                                            if (self.battleTimer <= 0
                                                    && (self.battleType == 0 || self.battleType == 1 || self.battleType == 2)) {
                                                self.stopScroll();
                                                Particles.clear();
                                                self.changeState(1, self.selectedIndex);
                                            }
                                        }
                                    }
                                    if (self.inBattle && self.battleType == 1) {
                                        // During a type 1 sequence the bonus animation advances
                                        // every second frame; each time it reaches frame 9
                                        // penaltyCount goes up, and after 3 times the animation
                                        // and sparks stop.
                                        self.flashTick++;
                                        if (self.flashTick >= 2) {
                                            self.flashTick = 0;
                                            if (self.penaltyCount < 3) {
                                                Arena.advanceBonusFrame();
                                                if (Arena.getBonusFrame() == 9) {
                                                    self.penaltyCount++;
                                                }
                                            }
                                            if (self.penaltyCount < 3 && !self.slideOut && !self.slideIn && !self.slideSettle) {
                                                spawnSparks(false);
                                            }
                                        }
                                    }
                                } else if (self.shaking) {
                                    // A shake outside an end sequence is the short one after
                                    // losing a slot or a miss; the round continues around it.
                                    self.updateShake(deltaMs);
                                }
                                // Flying slots keep animating in modes 0 and 4, and in mode 2 the
                                // queue keeps moving if it filled during a clear.
                                if (self.mode != 0 && self.mode != 4) {
                                    if (self.mode == 2 && self.fastFinish) {
                                        self.updatePlayers(deltaMs);
                                    }
                                } else {
                                    self.updateSlots();
                                }
                                self.updateWorld(deltaMs);
                                if (self.playerAlive || self.inBattle) {
                                    break roundChecks;
                                }
                            }
                            // end-of-round conditions per mode
                            if (!self.inBattle) {
                                switch (self.mode) {
                                    case 0:
                                        // Mode 0 ends only through tryFinish, when the last slot
                                        // is lost.
                                        self.tryFinish();
                                        break;
                                    case 1:
                                        if (!self.tryFinish() && !self.roundOver) {
                                            // Mode 1 adds up to three misses: e.g. escapeCount 1
                                            // plus Arena.escapes 2 gives 3, all three tiles fill,
                                            // a type 2 end starts and a 2000 ms shake runs; fewer
                                            // misses give a 500 ms shake.
                                            if (self.escapeCount < 3 && Arena.escapes > 0) {
                                                self.clearComboCount();
                                                self.clearComboDisplay();
                                                self.clearBonus();
                                                self.bonusDisplayTimer = 0;
                                                self.escapeCount += Arena.escapes;
                                                Arena.escapes = 0;
                                                for (int i = 0; i < self.slotFilled.length; i++) {
                                                    if (i < self.escapeCount && self.slotFilled[i] == 0) {
                                                        self.slotFilled[i] = 1;
                                                    }
                                                }
                                                if (self.escapeCount >= 3) {
                                                    self.startMode(2, -1);
                                                    self.roundOver = true;
                                                    self.startScroll(0);
                                                } else {
                                                    self.startScroll(2);
                                                }
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (!self.tryFinish() && !self.roundOver) {
                                            // Mode 2 ends when the full queue has blinked back in
                                            // at least four times.
                                            if (self.exhausted && self.crownCount >= 4) {
                                                self.clearComboCount();
                                                self.clearComboDisplay();
                                                self.clearBonus();
                                                self.bonusDisplayTimer = 0;
                                                self.startMode(2, -1);
                                                self.roundOver = true;
                                                self.startScroll(0);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (!self.tryFinish() && !self.roundOver) {
                                            // Mode 3 ends when the clock is empty, but only once
                                            // every Arena counter is zero so no item is still
                                            // flying.
                                            if (Arena.bonusPoints <= 0) {
                                                self.clearComboCount();
                                                self.clearComboDisplay();
                                                self.clearBonus();
                                                self.bonusDisplayTimer = 0;
                                                boolean cleared = true;
                                                if (Arena.activeActors > 0 || Arena.activeSplashes > 0 || Arena.movingActors > 0
                                                        || Arena.busyActors > 0 || Arena.activePopups > 0 || Arena.activeItems > 0) {
                                                    cleared = false;
                                                }
                                                if (cleared) {
                                                    self.startMode(0, -1);
                                                    self.roundOver = true;
                                                    self.startScroll(0);
                                                }
                                            }
                                        }
                                        break;
                                    case 4: {
                                        // In mode 4 a tryFinish end is a failed level, so the
                                        // cleared path is switched off.
                                        if (self.tryFinish()) {
                                            self.holdActive = false;
                                            self.clearedRound = false;
                                            break;
                                        }
                                        boolean missed;
                                        if (Arena.missPending) {
                                            self.clearComboCount();
                                            self.clearComboDisplay();
                                            self.clearBonus();
                                            self.bonusDisplayTimer = 0;
                                            // Slots from index penalty to 2 fly off; one already
                                            // flying keeps its motion, and a resting one restarts
                                            // with fresh speed. With penalty 1, slots 1 and 2 go.
                                            for (int slot = Arena.penalty; slot < 3; slot++) {
                                                if (!self.slotLaunched[slot]) {
                                                    self.setSlot(slot, true);
                                                } else {
                                                    self.setSlot(slot, false);
                                                }
                                            }
                                            // While any slot remains, play continues after a 500
                                            // ms shake; with none left the level ends in a type 2
                                            // sequence.
                                            if (Arena.penalty > 0) {
                                                Arena.clearMissPending();
                                                self.startScroll(2);
                                                self.releaseKeys();
                                            } else {
                                                self.startMode(2, -1);
                                                self.holdActive = false;
                                                self.clearedRound = false;
                                                self.roundOver = true;
                                                self.startScroll(0);
                                            }
                                            missed = true;
                                        } else {
                                            missed = false;
                                        }
                                        if (!missed && !self.roundOver) {
                                            // A level counts as cleared when every remaining count
                                            // in Arena.sequenceCounts is 0. The results then wait
                                            // for the arena to empty through the holdActive path
                                            // above.
                                            if (!self.clearedRound) {
                                                int remaining = 0;
                                                for (int i = 0; i < Arena.sequenceLength; i++) {
                                                    remaining += Arena.sequenceCounts[i];
                                                }
                                                if (remaining == 0) {
                                                    self.clearedRound = true;
                                                }
                                                if (self.clearedRound) {
                                                    self.roundOver = true;
                                                    self.panicTimer = 500;
                                                    self.holdActive = true;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // Hud.update runs every frame, while Hud.tick runs only once the countdown
                        // is over.
                        Hud.update();
                        if (!self.playerAlive) {
                            Hud.tick();
                        }
                        // The +N gain stays 1000 ms after the last hit, then is cleared.
                        if (self.scoreGainTimer > 0) {
                            self.scoreGainTimer = (int) (self.scoreGainTimer - deltaMs);
                            if (self.scoreGainTimer < 0) {
                                self.scoreGainTimer = 0;
                            }
                            if (self.scoreGainTimer == 0) {
                                self.scoreGain = 0;
                            }
                        }
                        // When the combo display expires it also ends the chain.
                        if (self.comboTimer > 0) {
                            self.comboTimer = (int) (self.comboTimer - deltaMs);
                            if (self.comboTimer < 0) {
                                self.comboTimer = 0;
                                self.clearComboCount();
                            }
                        }
                        if (self.bonusDisplayTimer > 0) {
                            self.bonusDisplayTimer = (int) (self.bonusDisplayTimer - deltaMs);
                            if (self.bonusDisplayTimer < 0) {
                                self.bonusDisplayTimer = 0;
                            }
                        }
                        // A streak decays one level every 1250 ms once its 5000 ms run out: streak
                        // 3 drops to 2, 1 and 0 at 5000, 6250 and 7500 ms, then the timer stops.
                        if (self.streakCount > 0) {
                            self.streakTimer = (int) (self.streakTimer - deltaMs);
                            if (self.streakTimer < 0) {
                                self.streakTimer = 0;
                            }
                            if (self.streakTimer == 0) {
                                self.streakTimer = 1250;
                                self.streakCount--;
                                if (self.streakCount < 0) {
                                    self.streakCount = 0;
                                }
                                if (self.streakCount == 0) {
                                    self.streakTimer = 0;
                                }
                            }
                        }
                        Particles.update();
                    }
                    break;
                case 1: {
                    if (self.state == 1) {
                        if (!self.finished) {
                            // Mode 4 results have two pages; endPhase 0 shows the level, result
                            // and score, and endPhase 1 after handleContinue shows the medal and
                            // the next tier.
                            if (self.mode == 4) {
                                if (!self.finished) {
                                    // Page one steps every 500 ms: rows 1 and 2 appear, step 3
                                    // shows the icon (with a burst on a cleared level), step 4
                                    // counts the score up on a cleared level, and step 5 finishes.
                                    if (self.endPhase == 0) {
                                        if (self.stepIndex == 4 && self.displayScore != self.score && self.holdActive) {
                                            int inc;
                                            // The count-up adds a tenth of the score per frame, at
                                            // least 1: a score of 250 counts up in 10 frames, then
                                            // waits 500 ms.
                                            if ((inc = self.score / 10) < 1) {
                                                inc = 1;
                                            }
                                            self.displayScore += inc;
                                            if (self.displayScore > self.score) {
                                                self.displayScore = self.score;
                                            }
                                            if (self.displayScore == self.score) {
                                                self.stepTimer = 500;
                                            }
                                        } else if (self.stepIndex == 5) {
                                            self.finished = true;
                                        } else if (self.stepTimer > 0) {
                                            self.stepTimer = (int) (self.stepTimer - deltaMs);
                                            if (self.stepTimer <= 0) {
                                                self.stepIndex++;
                                                self.stepTimer = 500;
                                                if (self.holdActive) {
                                                    if (self.stepIndex == 3) {
                                                        self.stepTimer = 750;
                                                        self.spawnPieces(GameCanvas.width >> 1, self.iconCenterY, 5, 25, 100);
                                                    } else if (self.stepIndex == 4 && self.displayScore == self.score) {
                                                        self.stepTimer = 250;
                                                    }
                                                } else if (self.stepIndex == 4) {
                                                    self.stepTimer = 250;
                                                }
                                            }
                                        }
                                    } else if (self.stepIndex == 6) {
                                        self.finished = true;
                                    } else if (self.stepTimer > 0) {
                                        self.stepTimer = (int) (self.stepTimer - deltaMs);
                                        if (self.stepTimer <= 0) {
                                            self.stepIndex++;
                                            self.stepTimer = 500;
                                            if (self.stepIndex == 3) {
                                                self.displayMedal = self.rank;
                                                self.stepTimer = 750;
                                                self.startScroll(3);
                                                self.spawnMedalBurst();
                                            } else if (self.stepIndex == 4) {
                                                self.stepTimer = 750;
                                                self.spawnBestBurst();
                                            } else if (self.stepIndex == 5) {
                                                self.displayLevelMedal = self.nextMedal;
                                                self.stepTimer = 250;
                                            }
                                        }
                                    }
                                }
                            } else if (!self.finished) {
                                // Other modes: step 1 counts the score up like mode 4, then steps
                                // 3 to 5 show a new medal, a new best and the next goal, each with
                                // its own effect.
                                if (self.stepIndex == 1 && self.displayScore != self.score) {
                                    int inc;
                                    if ((inc = self.score / 10) < 1) {
                                        inc = 1;
                                    }
                                    self.displayScore += inc;
                                    if (self.displayScore > self.score) {
                                        self.displayScore = self.score;
                                    }
                                    if (self.displayScore == self.score) {
                                        self.stepTimer = 500;
                                    }
                                } else if (self.stepIndex == 6) {
                                    self.finished = true;
                                } else if (self.stepTimer > 0) {
                                    self.stepTimer = (int) (self.stepTimer - deltaMs);
                                    if (self.stepTimer <= 0) {
                                        self.stepIndex++;
                                        self.stepTimer = 500;
                                        // Steps with nothing new to show get a 1 ms timer, so they
                                        // pass on the next frame.
                                        if (self.stepIndex == 3 && self.displayMedal >= self.rank
                                                || self.stepIndex == 4 && self.displayBest >= self.score
                                                || self.stepIndex == 5 && self.displayLevelMedal >= self.nextMedal) {
                                            self.stepTimer = 1;
                                        } else if (self.stepIndex == 3 && self.displayMedal < self.rank) {
                                            self.displayMedal = self.rank;
                                            self.stepTimer = 750;
                                            self.startScroll(3);
                                            self.spawnMedalBurst();
                                        } else if (self.stepIndex == 4 && self.displayBest < self.score) {
                                            self.displayBest = self.score;
                                            self.stepTimer = 750;
                                            self.spawnBestBurst();
                                        } else if (self.stepIndex == 5 && self.displayMedal < 3 && self.rank < 3
                                                && self.displayLevelMedal < self.nextMedal) {
                                            self.displayLevelMedal = self.nextMedal;
                                            self.stepTimer = 250;
                                        }
                                    }
                                }
                            }
                        }
                        self.updateShake(deltaMs);
                    }
                    Particles.update();
                    // Once results finish, the footer starts to swing.
                    if (self.finished) {
                        self.updateSwing();
                    }
                    break;
                }
                case 2:
                    self.updateSwing();
                    break;
                case 3:
                    // Scrolling up in keyRepeated has no lower bound, so the index is pulled back
                    // to 0 here.
                    if (textList.getScrollIndex() < 0) {
                        textList.setScrollIndex(0);
                    }
                    break;
                default:
                    break;
            }
        } else {
            self.updateTransition();
        }
        ((Canvas) self.host).repaint();
    }

    /**
     * Restores the three-step countdown with the first sprite waiting at the right edge.
     */
    private void resetCountdown() {
        this.playerAlive = true;
        this.livesLeft = 3;
        this.lifeTimer = 0;
        this.lifeOffset = GameCanvas.width;
        this.lifeState = 0;
    }

    /**
     * Throws square particles from Arena's bonus position, sized by the longer screen side: on 240
     * x 320 the large burst gives spread 40, size up to 2, base speed 5, range 80 and 50 pieces,
     * the small one spread 10, base speed 3, range 40 and 1 + randomInt(3) pieces.
     */
    private static void spawnSparks(boolean larger) {
        int originX = Arena.getBonusX();
        int originY = Arena.getBonusY();
        int spread = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 3 : GameCanvas.height >> 3;
        if (!larger) {
            spread = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 5 : GameCanvas.height >> 5;
        }

        int sizeMax;
        if ((sizeMax = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 7 : GameCanvas.height >> 7) < 1) {
            sizeMax = 1;
        }

        int minSpeed = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 6 : GameCanvas.height >> 6;
        if (!larger) {
            minSpeed = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 7 : GameCanvas.height >> 7;
        }

        // The base speed never falls below 3, even on small screens.
        if (minSpeed < 3) {
            minSpeed = 3;
        }

        int speedRange = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 2 : GameCanvas.height >> 2;
        if (!larger) {
            speedRange = GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 3 : GameCanvas.height >> 3;
        }

        int count;
        if (larger) {
            count = 50;
        } else {
            count = 1 + Rng.randomInt(3);
        }

        for (int i = 0; i < count; ++i) {
            // Each piece gets a random offset within the spread, a random size from 1, a colour
            // from Config.particleColors and a speed of at least minSpeed.
            Particles.spawnBlock(originX, originY
                    , Rng.randomSigned(spread), Rng.randomSigned(spread)
                    , 0, 1 + Rng.randomInt(sizeMax)
                    , Config.particleColors[Rng.randomInt(Config.particleColors.length)]
                    , minSpeed + Rng.randomInt(speedRange));
        }
    }

    /**
     * Clears Arena's hold modes and the hold flags; particles are cleared when a hold ends, except
     * during a type 1 end so its sparks stay.
     */
    private void releaseKeys() {
        GameScreen self = this;
        Arena.clearModes();
        if ((!self.inBattle || self.battleType != 1) && (self.holdLeft || self.holdRight || self.holdCenter)) {
            Particles.clear();
        }

        self.holdLeft = false;
        self.holdRight = false;
        self.holdCenter = false;
    }

    /**
     * Starts the end sequence once; later calls are ignored while inBattle is set. Every kind
     * waits 500 ms after settling, type 1 adds the bubble, a white flash and 50 sparks, and types
     * 1 and 2 shake for 2000 ms.
     */
    private void startMode(int type, int x) {
        GameScreen self = this;
        if (!self.inBattle) {
            self.inBattle = true;
            self.battleTimer = 500;
            self.battleType = type;
            if (self.battleType == 1) {
                self.bubbleSize = 0;
                // bubbleStep is set once per session from the longer side: 320 gives 20 - 5 = 15
                // px per frame.
                if (self.bubbleStep <= 0) {
                    int max = GameCanvas.width > GameCanvas.height ? GameCanvas.width : GameCanvas.height;
                    self.bubbleStep = (max >> 4) - (max >> 6);
                }

                self.whiteFlashFrames = 2;
                spawnSparks(true);
            }

            if (self.battleType != 0) {
                self.startScroll(0);
            }

            // Releasing the keys stops any hold zone from staying active through the end.
            self.releaseKeys();
        }
    }

    /**
     * Starts a screen shake: type 0 lasts 2000 ms, 1 lasts 1000, 2 lasts 500 and 3 lasts 62; its
     * amplitude grows from 2 to 6 px with the screen.
     */
    private void startScroll(int type) {
        GameScreen self = this;
        if (type == 0) {
            self.flashTimer = 2000;
        } else if (type == 1) {
            self.flashTimer = 1000;
        } else if (type == 2) {
            self.flashTimer = 500;
        } else if (type == 3) {
            self.flashTimer = 62;
        }

        self.shakeX = 0;
        self.shakeY = 0;
        if (GameCanvas.width >= 480 && GameCanvas.height >= 640) {
            self.shakeAmp = 6;
        } else if (GameCanvas.width >= 360 && GameCanvas.height >= 640) {
            self.shakeAmp = 5;
        } else if (GameCanvas.width >= 320 && GameCanvas.height >= 480) {
            self.shakeAmp = 4;
        } else if (GameCanvas.width >= 240 && GameCanvas.height >= 320) {
            self.shakeAmp = 3;
        } else {
            self.shakeAmp = 2;
        }

        self.shaking = true;
    }

    /**
     * Each frame toggles the x offset between 0 and +amp and the y offset between 0 and -amp, so
     * the image jitters; a 500 ms shake at 50 ms frames lasts 10 frames.
     */
    private void updateShake(long delta) {
        if (shaking) {
            if (flashTimer > 0) {
                flashTimer = (int) (flashTimer - delta);
                if (shakeX == 0) {
                    shakeX = shakeAmp;
                } else {
                    shakeX = 0;
                }

                if (shakeY == 0) {
                    shakeY = -shakeAmp;
                } else {
                    shakeY = 0;
                }
            } else {
                this.stopScroll();
            }
        }
    }

    /**
     * Ends the shake and puts the offsets back to 0 so nothing stays displaced.
     */
    private void stopScroll() {
        shaking = false;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Clears the +N gain shown under the score.
     */
    private void resetCombo() {
        GameScreen self = this;
        self.scoreGainTimer = 0;
        self.scoreGain = 0;
    }

    /**
     * Sends one slot flying and cancels any settling; with restart the flight begins with the
     * standard x step and upward speed, without it the current motion continues.
     */
    private void setSlot(int index, boolean restart) {
        if (slotSettling[index]) {
            slotSettling[index] = false;
        }

        slotLaunched[index] = true;
        if (restart) {
            slideDelay[index] = spawnOffsetX;
            slideSpeed[index] = spawnOffsetY;
        }
    }

    /**
     * Flying slots rise by slideSpeed while it is positive, then fall faster each frame while
     * drifting right; with step 8 they climb 8, 6, 4, 2 = 20 px and then drop 2, 4, 6... Once
     * below the screen they stop.
     */
    private void updateSlots() {
        GameScreen self = this;

        for (int i = 0; i < 3; ++i) {
            if (self.slotLaunched[i]) {
                if (self.slotCurrent[i].y <= GameCanvas.height) {
                    if (self.slideSpeed[i] > 0) {
                        self.slotCurrent[i].y -= self.slideSpeed[i];
                        self.slotCurrent[i].x += self.slideDelay[i];
                        self.slideSpeed[i] -= 2;
                        if (self.slideSpeed[i] < 0) {
                            self.slideSpeed[i] = 0;
                        }
                    } else {
                        self.slideSpeed[i] -= 2;
                        self.slotCurrent[i].y -= self.slideSpeed[i];
                        self.slotCurrent[i].x += self.slideDelay[i];
                    }

                    // The sideways drift slows by 1 per frame to a floor of 1, so a flying slot
                    // curves down.
                    if (self.slideDelay[i] > 1) {
                        self.slideDelay[i]--;
                        if (self.slideDelay[i] < 1) {
                            self.slideDelay[i] = 1;
                        }
                    }
                } else {
                    self.slotLaunched[i] = false;
                }
            } else if (self.slotSettling[i]) {
                // A settling slot moves left and up by the step each frame, clamped at home, and
                // stops when both axes match.
                if (self.slotCurrent[i].x != self.slotHome[i].x) {
                    self.slotCurrent[i].x -= self.spawnOffsetX;
                    if (self.slotCurrent[i].x < self.slotHome[i].x) {
                        self.slotCurrent[i].x = self.slotHome[i].x;
                    }
                }

                if (self.slotCurrent[i].y != self.slotHome[i].y) {
                    self.slotCurrent[i].y -= self.spawnOffsetY;
                    if (self.slotCurrent[i].y < self.slotHome[i].y) {
                        self.slotCurrent[i].y = self.slotHome[i].y;
                    }
                }

                if (self.slotCurrent[i].x == self.slotHome[i].x && self.slotCurrent[i].y == self.slotHome[i].y) {
                    self.slotSettling[i] = false;
                }
            }
        }
    }

    /**
     * Handles a pending Arena hit: in mode 0 it costs slots like a mode 4 miss, and elsewhere it
     * ends the round with a type 1 sequence. Returns true whenever a hit was handled, even if play
     * goes on.
     */
    private boolean tryFinish() {
        GameScreen self = this;
        if (Arena.hitPending) {
            self.clearComboCount();
            self.clearComboDisplay();
            self.clearBonus();
            self.bonusDisplayTimer = 0;
            if (self.mode == 0) {
                for (int slot = Arena.penalty; slot < 3; ++slot) {
                    if (!self.slotLaunched[slot]) {
                        self.setSlot(slot, true);
                    } else {
                        self.setSlot(slot, false);
                    }
                }

                if (Arena.penalty > 0) {
                    Arena.clearHitPending();
                    self.startScroll(2);
                    self.releaseKeys();
                } else {
                    self.startMode(1, Arena.getBonusX());
                    Arena.clearHitPending();
                    self.roundOver = true;
                }
            } else {
                self.startMode(1, Arena.getBonusX());
                Arena.clearHitPending();
                self.roundOver = true;
            }

            return true;
        }
        return false;
    }

    private void updateSpawns(long delta) {
        GameScreen self = this;
        // Nothing spawns, and the bonus timer does not run, while 12 or more actors are active.
        if (Arena.activeActors < 12) {
            self.spawnTimer = (int) (self.spawnTimer - delta);
            if (self.spawnTimer <= 0) {
                if (self.mode == 0) {
                    // Mode 0 delay is 550 + randomInt(800) + 250 per burst unit, shortened by 50,
                    // 100 or 150 ms past each goal: a roll of 300 with burst 3 past the second
                    // goal gives 550 + 300 + 750 - 100 = 1500 ms.
                    self.spawnTimer = 550 + Rng.randomInt(800) + self.spawnBurst * 250;
                    if (self.score >= Config.classicGoals[2]) {
                        self.spawnTimer -= 150;
                    } else if (self.score >= Config.classicGoals[1]) {
                        self.spawnTimer -= 100;
                    } else if (self.score >= Config.classicGoals[0]) {
                        self.spawnTimer -= 50;
                    }
                } else if (self.mode == 1) {
                    self.spawnTimer = 550 + Rng.randomInt(800) + self.spawnBurst * 250;
                } else {
                    self.spawnTimer = 750 + Rng.randomInt(1000) + self.spawnBurst * 250;
                }

                // An active streak shortens the delay by 50 ms per level, so level 4 takes 1500
                // down to 1300.
                if (self.streakTimer > 0) {
                    self.spawnTimer -= 50 * self.streakCount;
                }

                // The burst is used up by this spawn and set again from its pattern below.
                self.spawnBurst = 0;
                byte type = -1;
                // maxGap is the number of non-bomb spawns after which a bomb is forced: 5 in mode
                // 0 and 15 in the other modes.
                int maxGap = 15;
                int bombChance = 0;
                int verticalChance = 0;
                int bonusChance = 0;
                if (self.mode == 0) {
                    maxGap = 5;
                    bombChance = Config.bombChances[0];
                    verticalChance = Config.verticalChances[0];
                    bonusChance = Config.bonusChances[0];
                } else if (self.mode == 1) {
                    bombChance = Config.bombChances[1];
                    verticalChance = Config.verticalChances[1];
                    bonusChance = Config.bonusChances[1];
                } else if (self.mode == 2) {
                    bombChance = Config.bombChances[2];
                    verticalChance = Config.verticalChances[2];
                    bonusChance = Config.bonusChances[2];
                } else if (self.mode == 3) {
                    bombChance = Config.bombChances[3];
                    verticalChance = Config.verticalChances[3];
                    bonusChance = Config.bonusChances[3];
                } else if (self.mode == 4) {
                    bombChance = Config.bombChances[4];
                    verticalChance = Config.verticalChances[4];
                    bonusChance = Config.bonusChances[4];
                }

                // type 12 is the bomb; never two in a row
                if (!self.holdCenter && !self.spawnSpecial && bombChance > 0 && Arena.movingActors < 6) {
                    if (self.topSpawnCounter >= maxGap) {
                        self.topSpawnCounter = 0;
                        type = 12;
                    } else if (Rng.randomInt(bombChance) == 0) {
                        self.topSpawnCounter = 0;
                        type = 12;
                    } else {
                        ++self.topSpawnCounter;
                    }
                }

                if (type == 12) {
                    self.spawnSpecial = true;
                } else {
                    self.spawnSpecial = false;
                }

                if (type == -1) {
                    if (self.mode == 4) {
                        // Mode 4 takes from the level sequence either on a coin flip or after 3
                        // random spawns, but never more than 3 times in a row.
                        if (self.fromBagCount < 3 && (Rng.randomInt(2) == 0 || self.sameTypeCount >= 3)) {
                            self.sameTypeCount = 0;
                            ++self.fromBagCount;
                            type = Arena.pickSequenceKey();
                        }

                        if (type == -1) {
                            type = (byte) Rng.randomInt(12);
                            ++self.sameTypeCount;
                            self.fromBagCount = 0;
                        }
                    } else if (self.mode == 2) {
                        int hits;
                        int range;
                        // Mode 2 takes the queued type with a chance of hits in range that depends
                        // on the queue size: queue 4 gives randomInt(3) < 2, queue 7 gives
                        // randomInt(6) < 5. Nothing is taken from an empty queue.
                        if (Arena.queueSize == 7) {
                            hits = 5;
                            range = 6;
                        } else if (Arena.queueSize == 6) {
                            hits = 4;
                            range = 5;
                        } else if (Arena.queueSize >= 6) {
                            hits = 3;
                            range = 4;
                        } else if (Arena.queueSize >= 3) {
                            hits = 2;
                            range = 3;
                        } else if (Arena.queueSize >= 1) {
                            hits = 1;
                            range = 2;
                        } else {
                            hits = 1;
                            range = 3;
                        }

                        if (self.fromBagCount < 3 && (Rng.randomInt(range) < hits || self.sameTypeCount >= 3)
                                && Arena.queueSize > 0) {
                            self.sameTypeCount = 0;
                            ++self.fromBagCount;
                            type = Arena.peekQueuedType();
                        }

                        if (type == -1) {
                            type = (byte) Rng.randomInt(12);
                            ++self.sameTypeCount;
                            self.fromBagCount = 0;
                        }
                    } else {
                        type = (byte) Rng.randomInt(12);
                    }
                }

                boolean vertical = false;
                boolean bonus = false;
                // Bombs are never vertical or bonus throws; the vertical roll also waits while 6
                // or more actors are busy.
                if (type != 12) {
                    if (verticalChance > 0 && Arena.busyActors < 6) {
                        if (self.leftSpawnCounter >= 15) {
                            self.leftSpawnCounter = 0;
                            vertical = true;
                        } else if (Rng.randomInt(verticalChance) == 0) {
                            self.leftSpawnCounter = 0;
                            vertical = true;
                        } else {
                            ++self.leftSpawnCounter;
                        }
                    }

                    if (bonusChance > 0) {
                        if (self.rightSpawnCounter >= 10) {
                            self.rightSpawnCounter = 0;
                            bonus = true;
                        } else if (Rng.randomInt(bonusChance) == 0) {
                            self.rightSpawnCounter = 0;
                            bonus = true;
                        } else {
                            ++self.rightSpawnCounter;
                        }
                    }
                }

                // launch speed tuned per screen size
                int launchSpeed;
                // The base launch speed is height * 1000 / 25 (24 on 208 x 208 or smaller); the
                // listed sizes use their own divisors. Height 320 gives 12800.
                if (GameCanvas.width <= 208 && GameCanvas.height <= 208) {
                    launchSpeed = GameCanvas.height * 1000 / 24;
                } else {
                    launchSpeed = GameCanvas.height * 1000 / 25;
                }

                if (GameCanvas.width == 240 && GameCanvas.height >= 260 && GameCanvas.height < 287) {
                    launchSpeed = GameCanvas.height * 1000 / 27;
                } else if (GameCanvas.width == 240 && GameCanvas.height >= 287 && GameCanvas.height < 320) {
                    launchSpeed = GameCanvas.height * 1000 / 29;
                } else if (GameCanvas.width == 240 && GameCanvas.height >= 348 && GameCanvas.height < 400) {
                    launchSpeed = GameCanvas.height * 1000 / 26;
                } else if (GameCanvas.width == 240 && GameCanvas.height >= 400 && GameCanvas.height <= 432) {
                    launchSpeed = GameCanvas.height * 1000 / 28;
                } else if (GameCanvas.width == 320 && GameCanvas.height >= 240 && GameCanvas.height < 400) {
                    launchSpeed = GameCanvas.height * 1000 / 26;
                } else if (GameCanvas.width == 352 && GameCanvas.height == 416) {
                    launchSpeed = GameCanvas.height * 1000 / 28;
                } else if (GameCanvas.width == 480 && GameCanvas.height == 696) {
                    launchSpeed = GameCanvas.height * 1000 / 26;
                } else if (GameCanvas.width == 360 && GameCanvas.height == 400) {
                    launchSpeed = GameCanvas.height * 1000 / 28;
                } else if (GameCanvas.width == 480 && GameCanvas.height == 360) {
                    launchSpeed = GameCanvas.height * 1000 / 26;
                } else if (GameCanvas.width == 480 && GameCanvas.height == 800) {
                    launchSpeed = GameCanvas.height * 1000 / 26;
                }

                int spread;
                // spread is half of height * 1000 / 275, so 581 for height 320; speedOffset adds a
                // random signed amount up to that to the upward speed.
                int speedOffset = Rng.randomSigned(spread = GameCanvas.height * 1000 / 275 >> 1);
                int velocityY = -launchSpeed - speedOffset;
                // Vertical throws go up at half the base speed with no random part.
                if (vertical) {
                    velocityY = -(launchSpeed >> 1);
                }

                // Normal throws start anywhere except the outer 1/32 of each side; on width 240
                // that is 120 plus or minus 113, and vertical ones 120 plus or minus 53.
                int startX = (GameCanvas.width >> 1) + Rng.randomSigned((GameCanvas.width >> 1) - (GameCanvas.width >> 5));
                if (vertical) {
                    startX = (GameCanvas.width >> 1) + Rng.randomSigned((GameCanvas.width >> 2) - (GameCanvas.width >> 5));
                }

                // Items start below the screen by 1.2 times the car sprite's height, so they rise
                // into view.
                int startY = GameCanvas.height + (int) ((self.carSprite.getHeight() >> 1) * 2.4);
                int velocityX = 0;
                if (!vertical) {
                    int maxSpeedX;
                    // maxSpeedX is width * 1000 / 80 and step a quarter of it plus 1: width 240
                    // gives 3000 and 751.
                    int step = ((maxSpeedX = GameCanvas.width * 1000 / 80) >> 2) + 1;
                    // items thrown from the sides lean toward the centre
                    if (startX == GameCanvas.width >> 1) {
                        velocityX = Rng.randomSigned(maxSpeedX - (step << 1));
                    } else if (startX < GameCanvas.width >> 1) {
                        if (startX < GameCanvas.width >> 2) {
                            if (startX < GameCanvas.width >> 3) {
                                velocityX = maxSpeedX;
                            } else {
                                velocityX = maxSpeedX - step;
                            }
                        } else if (startX < GameCanvas.width * 3 >> 3) {
                            velocityX = maxSpeedX - (step << 1);
                        } else {
                            velocityX = maxSpeedX - step * 3;
                        }
                    } else if (startX < GameCanvas.width * 3 >> 2) {
                        if (startX < GameCanvas.width * 5 >> 3) {
                            velocityX = -(maxSpeedX - step * 3);
                        } else {
                            velocityX = -(maxSpeedX - (step << 1));
                        }
                    } else if (startX < GameCanvas.width * 7 >> 3) {
                        velocityX = -(maxSpeedX - step);
                    } else {
                        velocityX = -maxSpeedX;
                    }

                    // Faster throws lose more sideways speed: an offset above half the spread
                    // removes a quarter (3000 becomes 2250), a smaller positive one an eighth, and
                    // a small negative one a sixteenth.
                    if (speedOffset > 0) {
                        if (speedOffset > spread >> 1) {
                            velocityX -= velocityX >> 2;
                        } else {
                            velocityX -= velocityX >> 3;
                        }
                    } else if (speedOffset > -(spread >> 1)) {
                        velocityX -= velocityX >> 4;
                    }
                }

                // Arena's grid size is set once, on the first spawn after its cell size is found
                // to be zero.
                if (Arena.cellWidth == 0 || Arena.cellHeight == 0) {
                    Arena.setGridSize(self.medalSprite.getWidth(), self.medalSprite.getHeight(), spread);
                }

                int slot;
                // rollSpawnType picks the pattern slot, and the pattern's size sets the extra
                // delay before the next spawn.
                Arena.spawnPattern(slot = Arena.rollSpawnType(type, vertical), type, velocityX, velocityY, startX, startY, bonus, vertical);
                self.spawnBurst = 0;
                if (type != 12) {
                    // Slots 0 to 34 map to burst 1 to 6 by bands; a vertical throw doubles it and
                    // a bonus throw adds half, so slot 15 thrown vertically gives 8 units, 2000
                    // ms.
                    if (slot >= 0 && slot < 35) {
                        if (slot >= 27) {
                            self.spawnBurst = 6;
                        } else if (slot >= 21) {
                            self.spawnBurst = 5;
                        } else if (slot >= 13) {
                            self.spawnBurst = 4;
                        } else if (slot >= 5) {
                            self.spawnBurst = 3;
                        } else if (slot >= 1) {
                            self.spawnBurst = 2;
                        } else {
                            self.spawnBurst = 1;
                        }

                        if (vertical) {
                            self.spawnBurst += self.spawnBurst;
                        } else if (bonus) {
                            self.spawnBurst += self.spawnBurst >> 1;
                        }
                    }
                } else if (slot >= 0 && slot < 35) {
                    if (slot >= 27) {
                        self.spawnBurst = 6;
                    } else if (slot >= 21) {
                        self.spawnBurst = 5;
                    } else if (slot >= 13) {
                        self.spawnBurst = 4;
                    } else if (slot >= 5) {
                        self.spawnBurst = 3;
                    } else if (slot >= 1) {
                        self.spawnBurst = 2;
                    } else {
                        self.spawnBurst = 1;
                    }

                    self.spawnBurst += self.spawnBurst >> 1;
                }
            }

            // The bonus cooldown pauses while any hold zone is active, and this frame ends here
            // until it reaches 0.
            if (self.bonusTimer > 0) {
                if (!self.holdLeft && !self.holdRight && !self.holdCenter) {
                    self.bonusTimer = (int) (self.bonusTimer - delta);
                }
                return;
            }

            if (self.mode == 0) {
                // Mode 0 tries for an extra item once a frame with a 1 in 80 chance. With a slot
                // lost, a roll of 0 (1 in 5 at penalty 0 or 1, 1 in 7 at penalty 2) picks item 4,
                // and any other case picks one of items 0 to 3.
                if (Rng.randomInt(80) == 0) {
                    int bonusType;
                    if (Arena.penalty < 3) {
                        int roll = 0;
                        if (Arena.penalty <= 1) {
                            roll = Rng.randomInt(5);
                        } else if (Arena.penalty == 2) {
                            roll = Rng.randomInt(7);
                        }

                        if (roll == 0) {
                            bonusType = 4;
                        } else {
                            bonusType = Rng.randomInt(4);
                        }
                    } else {
                        bonusType = Rng.randomInt(4);
                    }

                    // The next cooldown is 5000 ms, plus 1250, 2500 or 5000 ms past each of the
                    // three goals.
                    self.bonusTimer = 5000;
                    if (self.score >= Config.classicGoals[2]) {
                        self.bonusTimer += 5000;
                    } else if (self.score >= Config.classicGoals[1]) {
                        self.bonusTimer += 2500;
                    } else if (self.score >= Config.classicGoals[0]) {
                        self.bonusTimer += 1250;
                    }

                    Arena.spawnItem((byte) bonusType);
                    return;
                }
            } else if (self.mode == 3 && Rng.randomInt(100) == 0) {
                self.bonusTimer = 10000;
                Arena.spawnItem((byte) 5);
            }
        }
    }

    /**
     * Burst of 100 pieces centred on the result panel's medal row.
     */
    private void spawnMedalBurst() {
        this.spawnPieces(GameCanvas.width >> 1, this.medalY, 5, 25, 100);
    }

    /**
     * Burst of 50 pieces centred on the result panel's best row.
     */
    private void spawnBestBurst() {
        this.spawnPieces(GameCanvas.width >> 1, this.bonusY, 5, 25, 50);
    }

    /**
     * Advances the Arena world one frame in a fixed order: popups, the spawn queue, actors (told
     * whether the left zone is held), splashes, then items.
     */
    private void updateWorld(long delta) {
        GameScreen gs = this;
        Arena.updatePopups(delta);
        Arena.dequeueSpawn();
        Arena.updateActors(delta, gs.holdLeft);
        Arena.updateSplashes();
        Arena.updateItems();
    }

    public final void paint(Graphics g) {
        GameScreen self = this;
        // The system-pause overlay covers every state: background, dialog panel, lang text 133 and
        // the bottom-left footer button.
        if (self.paused) {
            self.drawBackground(g);
            Layout.drawDialogPanel(g, self.screenOffsetX);
            String text = Assets.langTables[0].get(133);
            self.font.drawText(g, text.toCharArray(), Layout.centerX,
                    Layout.dialogCenterY - (self.font.getLineHeight() >> 1), 17);
            self.drawFooter(g, 0, 7);
            return;
        }
        self.drawBackground(g);
        switch (self.state) {
            case 0: {
                Arena.drawPopups(g, self.shakeX, self.shakeY);
                // In mode 2 particles are drawn later so that they appear over the track.
                if (self.mode != 2) {
                    Particles.paint(g);
                }

                int zone = -1;
                if (self.holdLeft) {
                    zone = 1;
                } else if (self.holdRight) {
                    zone = 2;
                } else if (self.holdCenter) {
                    zone = 3;
                }

                // zone hints blink while the hint timer runs
                boolean showZones = true;
                // The zone hint is hidden while Arena.timer is between 750 and 999 or between 250
                // and 499, which makes it blink twice before the timer runs out.
                if (Arena.timer < 1000 && Arena.timer >= 750 || Arena.timer < 500 && Arena.timer >= 250) {
                    showZones = false;
                }

                if (showZones) {
                    Hud.paintLanes(g, zone);
                } else {
                    Hud.paintLanes(g, -1);
                }

                Hud.paintSegments(g, zone);
                Arena.drawSplashes(g);
                Arena.drawActors(g);
                Arena.drawItems(g);
                Hud.paintSlots(g);

                // The combo and bonus labels sit one and a half header icons below scrollTarget,
                // lower in modes 1 to 3 where the header is taller.
                int labelY = self.scrollTarget + self.pillarSprite.getHeight() + (self.pillarSprite.getHeight() >> 1);
                if (self.mode == 1) {
                    labelY = self.scrollTarget + self.tileSprite.getHeight() + (self.tileSprite.getHeight() >> 1);
                } else if (self.mode == 2) {
                    labelY = self.scrollTarget + self.pillarSprite.getHeight() + (self.pillarSprite.getHeight() >> 1)
                            + self.trackImage.getHeight();
                } else if (self.mode == 3) {
                    labelY = self.scrollTarget + self.pillarSprite.getHeight() * 3 + (self.pillarSprite.getHeight() >> 1);
                }

                if (self.comboTimer > 0) {
                    g.drawImage(self.bonusIconImage, GameCanvas.width >> 1, labelY, 17);
                    int digitsY = labelY + self.bonusIconImage.getHeight();
                    // The combo counter is two digit widths wide, three from 10 on; e.g. combo 12
                    // draws frames 1, 2 and then 10 as the end mark, centred on the screen.
                    int digitsWidth = self.timerSprite.getWidth() << 1;
                    if (self.comboDisplay >= 10) {
                        digitsWidth += self.timerSprite.getWidth();
                    }

                    int digitX = (GameCanvas.width >> 1) - (digitsWidth >> 1);
                    if (self.comboDisplay < 10) {
                        self.timerSprite.setFrame(self.comboDisplay);
                        self.timerSprite.setPosition(digitX, digitsY);
                        self.timerSprite.paint(g);
                    } else {
                        int ones = self.comboDisplay % 10;
                        int tens = self.comboDisplay / 10;
                        self.timerSprite.setFrame(tens);
                        self.timerSprite.setPosition(digitX, digitsY);
                        self.timerSprite.paint(g);
                        digitX += self.timerSprite.getWidth();
                        self.timerSprite.setFrame(ones);
                        self.timerSprite.setPosition(digitX, digitsY);
                        self.timerSprite.paint(g);
                    }

                    int markX = digitX + self.timerSprite.getWidth();
                    self.timerSprite.setFrame(10);
                    self.timerSprite.setPosition(markX, digitsY);
                    self.timerSprite.paint(g);
                }

                if (self.bonusDisplayTimer > 0) {
                    g.drawImage(self.bonusImage, GameCanvas.width >> 1, labelY, 17);
                }

                // hudY follows scrollY, so the header numbers slide in and out with the header.
                int hudY = self.scrollY + (self.pillarSprite.getHeight() >> 1);
                switch (self.mode) {
                    case 0:
                        self.drawSlots(g);
                        break;
                    case 1: {
                        // Mode 1 draws its three tiles centred side by side.
                        int tileX = (GameCanvas.width >> 1) - (self.tileSprite.getWidth() * 3 >> 1);
                        for (int i = 0; i < self.slotFilled.length; ++i) {
                            if (self.slotFilled[i] == 0) {
                                self.tileSprite.setFrame(0);
                            } else {
                                self.tileSprite.setFrame(1);
                            }

                            self.tileSprite.setPosition(tileX, hudY - (self.tileSprite.getHeight() >> 2));
                            self.tileSprite.paint(g);
                            tileX += self.tileSprite.getWidth();
                        }
                        break;
                    }
                    case 2: {
                        // Clipping to the track lets eight shifted copies of the texture scroll
                        // inside its bounds; the clip is reset before the cars are drawn.
                        int trackX = GameCanvas.width - self.trackWidth;
                        g.setClip(trackX, self.pillarTop, self.trackWidth, self.trackImage.getHeight());
                        for (int i = 0; i < 8; ++i) {
                            g.drawImage(self.trackImage, trackX - self.trackOffset, self.pillarTop, 20);
                            trackX += self.trackImage.getWidth();
                        }

                        int endX = GameCanvas.width - self.trackWidth;
                        g.drawImage(self.trackEndImage, endX, self.pillarTop, 20);
                        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        // Queued cars are drawn at their current x positions from
                        // Arena.queueTimes; blinkOn hides the whole queue and blinkPhase hides
                        // only the first car.
                        if (self.blinkOn) {
                            for (int i = 0; i < Arena.queueSize; ++i) {
                                if (i == 0 && !self.blinkPhase || i != 0) {
                                    self.carSprite.setFrame(Config.itemFrames[Arena.queueTypes[i]]);
                                    self.carSprite.setPosition(Arena.queueTimes[i], self.carY);
                                    self.carSprite.paint(g);
                                }
                            }
                        }

                        if (!self.roundOver) {
                            Particles.paint(g);
                        }
                        break;
                    }
                    case 3: {
                        // The mode 3 clock is centred as icon plus two digits; it shows whole
                        // seconds with a leading zero, so 8500 ms is drawn as 08.
                        int rowY = hudY + self.pillarSprite.getHeight();
                        int rowWidth = self.pillarSprite.getWidth() + self.measureNumber(99, false);
                        int rowX = (GameCanvas.width >> 1) - (rowWidth >> 1);
                        int numberY = rowY - (self.digitSprite.getHeight() >> 1) + (self.digitSprite.getHeight() >> 4);
                        if (GameCanvas.width < 360 || GameCanvas.height < 640) {
                            numberY += self.digitSprite.getHeight() >> 3;
                        }

                        // the clock blinks during the last quarter of each second below 11 s
                        boolean visible = true;
                        if (Arena.bonusPoints <= 11000 && Arena.bonusPoints >= 10750
                                || Arena.bonusPoints <= 10000 && Arena.bonusPoints >= 9750
                                || Arena.bonusPoints <= 9000 && Arena.bonusPoints >= 8750
                                || Arena.bonusPoints <= 8000 && Arena.bonusPoints >= 7750
                                || Arena.bonusPoints <= 7000 && Arena.bonusPoints >= 6750
                                || Arena.bonusPoints <= 6000 && Arena.bonusPoints >= 5750
                                || Arena.bonusPoints <= 5000 && Arena.bonusPoints >= 4750
                                || Arena.bonusPoints <= 4000 && Arena.bonusPoints >= 3750
                                || Arena.bonusPoints <= 3000 && Arena.bonusPoints >= 2750
                                || Arena.bonusPoints <= 2000 && Arena.bonusPoints >= 1750
                                || Arena.bonusPoints <= 1000 && Arena.bonusPoints >= 750) {
                            visible = false;
                        }

                        if (visible) {
                            self.pillarSprite.setFrame(0);
                            self.pillarSprite.setPosition(rowX, rowY - (self.pillarSprite.getHeight() >> 1));
                            self.pillarSprite.paint(g);
                            int clockX = rowX + self.pillarSprite.getWidth();
                            self.drawNumber(g, Arena.bonusPoints / 1000, clockX, numberY, false, true);
                        }

                        // The +5 popup sits under the clock, right-aligned with it.
                        if (self.popupTimer > 0) {
                            int popupY = numberY + (self.digitSprite.getHeight() + (self.digitSprite.getHeight() >> 2));
                            int popupWidth = self.measureNumber(5, true);
                            self.drawNumber(g, 5, (GameCanvas.width >> 1) + (rowWidth >> 1) - popupWidth, popupY, true, false);
                        }
                        break;
                    }
                    case 4:
                        self.drawSlots(g);
                        break;
                    default:
                        break;
                }

                // Outside mode 4 the header shows the best score at the left and the current score
                // right-aligned, with a margin of one digit.
                if (self.mode != 4) {
                    int iconX = self.font.getSpaceWidth();
                    self.pillarSprite.setFrame(1);
                    self.pillarSprite.setPosition(iconX, hudY - (self.pillarSprite.getHeight() >> 1));
                    self.pillarSprite.paint(g);
                    int bestY = hudY - (self.digitSprite.getHeight() >> 1) + (self.digitSprite.getHeight() >> 4);
                    if (GameCanvas.width < 360 || GameCanvas.height < 640) {
                        bestY += self.digitSprite.getHeight() >> 3;
                    }

                    int bestX = iconX + self.pillarSprite.getWidth();
                    self.drawNumber(g, self.bestScore, bestX, bestY, false, false);
                    int scoreY = hudY - (self.digitSprite.getHeight() >> 1) + (self.digitSprite.getHeight() >> 4);
                    int scoreWidth = self.measureNumber(self.score, false) + self.measureNumber(0, false);
                    int scoreX = GameCanvas.width - scoreWidth;
                    self.drawNumber(g, self.score, scoreX, scoreY, false, false);
                    // The +N gain is drawn under the score, except in mode 2.
                    if (self.mode != 2 && self.scoreGain > 0) {
                        int gainY = scoreY + (self.digitSprite.getHeight() + (self.digitSprite.getHeight() >> 2));
                        int gainWidth = self.measureNumber(self.scoreGain, true) + self.measureNumber(0, false);
                        int gainX = GameCanvas.width - gainWidth;
                        self.drawNumber(g, self.scoreGain, gainX, gainY, true, false);
                    }
                }

                if (self.playerAlive) {
                    if (self.playerAlive) {
                        // Countdown frame follows the remaining count: 3 shows frame 0, 2 frame 1,
                        // 1 frame 2.
                        self.flashSprite.setFrame(3 - self.livesLeft);
                        self.flashSprite.setPosition(self.lifeOffset + (GameCanvas.width >> 1) - (self.flashSprite.getWidth() >> 1),
                                (GameCanvas.height >> 1) - (self.flashSprite.getHeight() >> 1));
                        self.flashSprite.paint(g);
                    }
                }

                if (self.inBattle && self.battleType == 1) {
                    if (self.inBattle && self.battleType == 1) {
                        g.setColor(0);
                        // The black circle of a type 1 end is centred on Arena's bonus position;
                        // its sparks and the bonus are drawn only when no slide is running.
                        g.fillArc(Arena.getBonusX() - (self.bubbleSize >> 1), Arena.getBonusY() - (self.bubbleSize >> 1),
                                self.bubbleSize, self.bubbleSize, 0, 360);
                        if (!self.slideOut && !self.slideIn && !self.slideSettle) {
                            Particles.paint(g);
                            if (self.penaltyCount < 3) {
                                Arena.drawBonus(g);
                            }
                        }
                    }
                }

                if (self.whiteFlashFrames > 0) {
                    if (self.whiteFlashFrames > 0) {
                        // The white flash counts down here, so each frame it is painted uses one
                        // of its frames.
                        self.whiteFlashFrames--;
                        g.setColor(16777215);
                        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    }
                }
                break;
            }
            case 1: {
                self.drawCenteredText(g, self.headerText, 3);
                Layout.paintResultPanel(g, self.screenOffsetX + self.shakeX, self.shakeY);
                if (self.mode == 4) {
                    // Panel rows move with both the slide offset and the shake.
                    int centerX = self.screenOffsetX + self.panelRect.centerX() + self.shakeX;
                    String s = "";
                    if (self.stepIndex >= 0) {
                        if (self.endPhase == 0) {
                            if (self.stepIndex >= 1) {
                                if (self.labels[0] != null) {
                                    s = self.labels[0];
                                }
                                self.smallFont.drawText(g, s.toCharArray(), centerX, self.textY1 + self.shakeY, 17);
                            }

                            if (self.stepIndex >= 2) {
                                if (self.labels[1] != null) {
                                    s = self.labels[1];
                                }
                                self.font.drawText(g, s.toCharArray(), centerX, self.textY2 + self.shakeY, 17);
                            }

                            // Step 3 shows the failed-level icon after an end sequence and the
                            // cleared icon otherwise.
                            if (self.stepIndex >= 3) {
                                if (self.inBattle) {
                                    g.drawImage(self.medalImageF, centerX, self.iconY + self.shakeY, 17);
                                } else {
                                    g.drawImage(self.medalImageA, centerX, self.iconY + self.shakeY, 17);
                                }
                            }

                            if (self.stepIndex >= 4) {
                                if (self.inBattle) {
                                    if (self.labels[2] != null) {
                                        s = self.labels[2];
                                    }
                                } else {
                                    s = new StringBuffer().append(self.statusTextC).append(": ").append(self.displayScore).toString();
                                }
                                self.font.drawText(g, s.toCharArray(), centerX, self.textY3 + self.shakeY, 17);
                            }
                        } else {
                            if (self.stepIndex >= 1) {
                                self.font.drawText(g, self.labels[1].toCharArray(), centerX, self.rowY1 + self.shakeY, 17);
                            }

                            if (self.stepIndex >= 2) {
                                if (self.displayMedal == 3) {
                                    g.drawImage(self.medalImageE, centerX, self.rowY2 + self.shakeY, 17);
                                } else if (self.displayMedal == 2) {
                                    g.drawImage(self.medalImageD, centerX, self.rowY2 + self.shakeY, 17);
                                } else if (self.displayMedal == 1) {
                                    g.drawImage(self.medalImageC, centerX, self.rowY2 + self.shakeY, 17);
                                } else {
                                    g.drawImage(self.medalImageB, centerX, self.rowY2 + self.shakeY, 17);
                                }
                            }

                            if (self.stepIndex >= 4) {
                                self.font.drawText(g, self.bestLabel.toCharArray(), centerX, self.rowY3 + self.shakeY, 17);
                            }

                            // The next-tier row appears on page two only before continuing and
                            // while neither medal is the top one.
                            if (self.stepIndex >= 0 && !self.continued && self.displayMedal < 3 && self.rank < 3
                                    && self.displayLevelMedal > 0) {
                                int rowWidth = self.smallFont.measureText(self.labels[3].toCharArray()) + (self.arrowSprite.getWidth() << 1);
                                self.smallFont.drawText(g, self.labels[3].toCharArray(), centerX,
                                        self.rowY4 + (self.arrowSprite.getHeight() >> 1) - (self.smallFont.getLineHeight() >> 1) + self.shakeY, 17);
                                int pad = 1;
                                // German, Italian and Portuguese text gets extra padding between
                                // the row and its marks.
                                if (Assets.language.compareTo("de") == 0 || Assets.language.compareTo("it") == 0
                                        || Assets.language.compareTo("br") == 0) {
                                    pad = (self.smallFont.getSpaceWidth() >> 1) + 1;
                                }

                                self.arrowSprite.setFrame(Config.medalFrames[self.displayLevelMedal]);
                                self.arrowSprite.setPosition(centerX - (rowWidth >> 1) + pad, self.rowY4 + self.shakeY);
                                self.arrowSprite.paint(g);
                                self.arrowSprite.setPosition(centerX + (rowWidth >> 1) - self.arrowSprite.getWidth() - pad,
                                        self.rowY4 + self.shakeY);
                                self.arrowSprite.paint(g);
                            }
                        }
                    }

                    // Mode 4 footer: when a tier or level can be unlocked, only the bottom-left
                    // button shows; otherwise the bottom-right button shows with the retry text
                    // after a failure or the win text after a clear.
                    if (self.finished) {
                        boolean unlockShown = false;
                        if (self.unlockAvailable && self.endPhase == 0 && !self.inBattle) {
                            unlockShown = true;
                        }

                        if (self.level == 47) {
                            if (unlockShown) {
                                self.drawFooter(g, 0, 7);
                            } else if (self.inBattle) {
                                self.drawFooter(g, 1, 2);
                                self.drawFooter(g, self.continueText);
                            } else {
                                self.drawFooter(g, 0, 7);
                            }
                        } else if (unlockShown) {
                            self.drawFooter(g, 0, 7);
                        } else if (self.inBattle) {
                            self.drawFooter(g, 1, 2);
                            self.drawFooter(g, self.continueText);
                        } else {
                            self.drawFooter(g, 1, 2);
                            self.drawFooter(g, self.winText);
                        }
                    }
                } else {
                    int centerX = self.screenOffsetX + self.panelRect.centerX() + self.shakeX;
                    if (self.stepIndex >= 0) {
                        if (self.stepIndex >= 1) {
                            String s = new StringBuffer().append(self.statusTextC).append(": ").append(self.displayScore).toString();
                            self.font.drawText(g, s.toCharArray(), centerX, self.rowY1 + self.shakeY, 17);
                        }

                        if (self.stepIndex >= 2) {
                            if (self.displayMedal == 3) {
                                g.drawImage(self.medalImageE, centerX, self.rowY2 + self.shakeY, 17);
                            } else if (self.displayMedal == 2) {
                                g.drawImage(self.medalImageD, centerX, self.rowY2 + self.shakeY, 17);
                            } else if (self.displayMedal == 1) {
                                g.drawImage(self.medalImageC, centerX, self.rowY2 + self.shakeY, 17);
                            } else {
                                g.drawImage(self.medalImageB, centerX, self.rowY2 + self.shakeY, 17);
                            }
                        }

                        if (self.stepIndex >= 0) {
                            // After step 4 a new best is announced; otherwise the stored best is
                            // shown as it counts up.
                            if (self.stepIndex >= 4 && self.score > self.bestScore) {
                                self.font.drawText(g, self.bestText.toCharArray(), centerX, self.rowY3 + self.shakeY, 17);
                            } else {
                                String s = new StringBuffer().append(self.rankText).append(": ").append(self.displayBest).toString();
                                self.smallFont.drawText(g, s.toCharArray(), centerX,
                                        self.rowY3 + (self.font.getLineHeight() >> 1) - (self.smallFont.getLineHeight() >> 1) + self.shakeY, 17);
                            }
                        }

                        // The goal row shows the goal above the old best until step 4 and the goal
                        // above the new best after it, split over two lines when the second label
                        // is not empty.
                        if (self.stepIndex >= 0 && self.displayMedal < 3 && self.rank < 3 && self.displayLevelMedal > 0) {
                            String goalText;
                            if (self.stepIndex >= 4) {
                                if (self.labels[5] == "") {
                                    self.smallFont.drawText(g, self.labels[4].toCharArray(), centerX,
                                            self.rowY4 + (self.arrowSprite.getHeight() >> 1) - (self.smallFont.getLineHeight() >> 1) + self.shakeY, 17);
                                } else {
                                    int lineGap = (self.smallFont.getLineHeight() >> 3) + 1;
                                    self.smallFont.drawText(g, self.labels[4].toCharArray(), centerX,
                                            self.rowY4 + (self.arrowSprite.getHeight() >> 1) - self.smallFont.getLineHeight() + self.shakeY + lineGap + 1,
                                            17);
                                    self.smallFont.drawText(g, self.labels[5].toCharArray(), centerX,
                                            self.rowY4 + (self.arrowSprite.getHeight() >> 1) + self.shakeY - lineGap + 1, 17);
                                }
                                goalText = self.labels[4];
                            } else {
                                if (self.labels[3] == "") {
                                    self.smallFont.drawText(g, self.labels[2].toCharArray(), centerX,
                                            self.rowY4 + (self.arrowSprite.getHeight() >> 1) - (self.smallFont.getLineHeight() >> 1) + self.shakeY, 17);
                                } else {
                                    int lineGap = (self.smallFont.getLineHeight() >> 3) + 1;
                                    self.smallFont.drawText(g, self.labels[2].toCharArray(), centerX,
                                            self.rowY4 + (self.arrowSprite.getHeight() >> 1) - self.smallFont.getLineHeight() + self.shakeY + lineGap + 1,
                                            17);
                                    self.smallFont.drawText(g, self.labels[3].toCharArray(), centerX,
                                            self.rowY4 + (self.arrowSprite.getHeight() >> 1) + self.shakeY - lineGap + 1, 17);
                                }
                                goalText = self.labels[2];
                            }

                            int pad = 1;
                            if (Assets.language.compareTo("de") == 0 || Assets.language.compareTo("it") == 0
                                    || Assets.language.compareTo("br") == 0) {
                                pad = (self.smallFont.getSpaceWidth() >> 1) + 1;
                            }

                            // Row width is the goal text plus two marks, so the marks sit at each
                            // end of the centred text.
                            int rowWidth = self.smallFont.measureText(goalText.toCharArray()) + (self.arrowSprite.getWidth() << 1);
                            self.arrowSprite.setFrame(Config.medalFrames[self.displayLevelMedal]);
                            self.arrowSprite.setPosition(centerX - (rowWidth >> 1) + pad, self.rowY4 + self.shakeY);
                            self.arrowSprite.paint(g);
                            self.arrowSprite.setPosition(centerX + (rowWidth >> 1) - self.arrowSprite.getWidth() - pad,
                                    self.rowY4 + self.shakeY);
                            self.arrowSprite.paint(g);
                        }
                    }

                    if (self.finished) {
                        self.drawFooter(g, 1, 2);
                        self.drawFooter(g, self.continueText);
                    }
                }
                // Particles are drawn last so bursts appear over the panel.
                Particles.paint(g);
                break;
            }
            case 2:
                self.drawMenuItems(g);
                break;
            case 3:
                self.drawMenu(g);
                if (self.state == 3) {
                    // The up mark shows when the text is scrolled down and the down mark while
                    // more text lies below the panel.
                    if (textList.getScrollIndex() > 0) {
                        self.sparkSprite.setFrame(0);
                        self.sparkSprite.setPosition(self.screenOffsetX + self.sideRects[0].x, self.sideRects[0].y);
                        self.sparkSprite.paint(g);
                    }

                    if (textList.getScrollIndex() < textList.getTotalHeight() - self.panelRect.height) {
                        self.sparkSprite.setFrame(1);
                        self.sparkSprite.setPosition(self.screenOffsetX + self.sideRects[1].x, self.sideRects[1].y);
                        self.sparkSprite.paint(g);
                    }
                }
                break;
            case 4:
                self.drawResults(g);
                break;
            default:
                break;
        }

        // Footer buttons drawn over every state: the menu and dialog states use both corners, the
        // text page only the right one.
        switch (self.state) {
            case 0:
                if (self.showingMenu) {
                    self.drawFooter(g, 0, 7);
                    self.drawFooter(g, 1, 4);
                } else if (!self.inBattle) {
                    // The corner image shows during normal play but not during an end sequence.
                    g.drawImage(self.cornerImage, GameCanvas.width - self.cornerImage.getWidth(),
                            GameCanvas.height - self.cornerImage.getHeight(), 20);
                }
                break;
            case 2:
                self.drawFooter(g, 0, 7);
                self.drawFooter(g, 1, 4);
                break;
            case 3:
                self.drawFooter(g, 1, 4);
                break;
            case 4:
                self.drawFooter(g, 0, 7);
                self.drawFooter(g, 1, 8);
                break;
            default:
                break;
        }
    }

    private void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            // The background shakes only in play; other states apply the shake to their panel
            // instead.
            if (state == 0 && shaking) {
                graphics.drawImage(this.backgroundImage, this.shakeX, this.shakeY, 20);
                return;
            }
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
        }
    }

    /**
     * Lays out three slots centred above the bottom edge and resets Arena.penalty to 3. With a 40
     * px slot on width 240 they start at 50, 100 and 150, a 140 px row centred at 120.
     */
    private void initSlots() {
        GameScreen self = this;
        self.spawnOffsetX = self.slotSprite.getHeight() >> 2;
        if (self.spawnOffsetX < 1) {
            self.spawnOffsetX = 1;
        }

        self.spawnOffsetY = self.spawnOffsetX;
        Arena.penalty = 3;
        int x = (GameCanvas.width >> 1) - ((self.slotSprite.getWidth() << 1) - (self.slotSprite.getWidth() >> 2));
        int y = GameCanvas.height - (self.slotSprite.getHeight() + (self.slotSprite.getHeight() >> 2));

        for (int i = 0; i < 3; ++i) {
            self.slotSettling[i] = false;
            self.slotLaunched[i] = false;
            self.slideDelay[i] = self.spawnOffsetX;
            self.slideSpeed[i] = self.spawnOffsetY;
            self.slotHome[i] = new Rect(x, y, self.slotSprite.getWidth(), self.slotSprite.getHeight());
            self.slotCurrent[i] = new Rect(x, y, self.slotSprite.getWidth(), self.slotSprite.getHeight());
            x += self.slotSprite.getWidth() + (self.slotSprite.getWidth() >> 2);
        }
    }

    /**
     * Backing frames are drawn at every home position, then the pieces at their current positions
     * unless they have fallen below the screen.
     */
    private void drawSlots(Graphics g) {
        GameScreen self = this;

        int i;
        for (i = 0; i < 3; ++i) {
            self.slotSprite.setFrame(1);
            self.slotSprite.setPosition(self.slotHome[i].x, self.slotHome[i].y);
            self.slotSprite.paint(g);
        }

        for (i = 0; i < 3; ++i) {
            if (self.slotCurrent[i].y <= GameCanvas.height) {
                self.slotSprite.setFrame(0);
                self.slotSprite.setPosition(self.slotCurrent[i].x, self.slotCurrent[i].y);
                self.slotSprite.paint(g);
            }
        }
    }

    /**
     * Mode 2 queue: cars move left toward their targets, used cars burst, a clear drains the
     * queue, a full queue blinks, and a new car arrives every 3000 ms.
     */
    private void updatePlayers(long delta) {
        GameScreen self = this;
        if (Arena.queueDirty) {
            boolean moving = false;
            for (int i = 0; i < Arena.queueSize; ++i) {
                if (Arena.queueTimes[i] != Arena.queueX[i]) {
                    moving = true;
                    break;
                }
            }

            // While any car is short of its target, every moving car and the track texture step
            // left by trackStep, twice as fast during a clear, clamped at the target.
            if (moving) {
                self.trackOffset += self.trackStep;
                if (!self.roundOver && Arena.pendingFlag) {
                    self.trackOffset += self.trackStep;
                }

                if (self.trackOffset >= self.trackImage.getWidth()) {
                    self.trackOffset -= self.trackImage.getWidth();
                }

                for (int i = 0; i < Arena.queueSize; ++i) {
                    if (Arena.queueTimes[i] != Arena.queueX[i]) {
                        Arena.queueTimes[i] -= self.trackStep;
                        if (!self.roundOver && Arena.pendingFlag) {
                            Arena.queueTimes[i] -= self.trackStep;
                        }

                        if (Arena.queueTimes[i] < Arena.queueX[i]) {
                            Arena.queueTimes[i] = Arena.queueX[i];
                        }
                    }
                }

                boolean stillMoving = false;
                for (int i = 0; i < Arena.queueSize; ++i) {
                    if (Arena.queueTimes[i] != Arena.queueX[i]) {
                        stillMoving = true;
                        break;
                    }
                }

                // Once every car is in place the queue is at rest; the clear flag is dropped
                // unless Arena has marked it to be kept.
                if (!stillMoving) {
                    Arena.queueDirty = false;
                    if (!Arena.pendingReset) {
                        Arena.pendingFlag = false;
                    }
                }
            }
        }

        // Each used car gives a 10-piece burst at its x, restarts the first-car blink and has its
        // timer entry set to -1.
        if (!self.roundOver) {
            for (int i = 0; i < Arena.queueUsed.length; ++i) {
                if (Arena.queueUsed[i]) {
                    Arena.queueUsed[i] = false;
                    self.blinkPhase = false;
                    self.blinkTimer = 2000;
                    int burstX = Arena.queueTimers[i] + (self.carSprite.getWidth() >> 1);
                    self.spawnPieces(burstX, self.carY + (self.carSprite.getHeight() >> 1), 5, 5, 10);
                    Arena.queueTimers[i] = -1;
                }
            }

            // During a clear the combo and streak are cleared, and every 500 ms (Arena.streak as
            // countdown) one hit is used up and the next arrival is brought forward to 100 ms.
            if (Arena.pendingFlag) {
                Arena.pendingReset = false;
                self.clearComboCount();
                self.clearComboDisplay();
                self.resetCombo();
                self.clearBonus();
                self.bonusDisplayTimer = 0;
                if ((Arena.streak = (int) (Arena.streak - delta)) <= 0) {
                    Arena.streak = 500;
                    if (Arena.hitCounter > 0) {
                        if (--Arena.hitCounter < 0) {
                            Arena.hitCounter = 0;
                        }

                        if (self.dropTimer > 100) {
                            self.dropTimer = 100;
                        } else {
                            self.pendingSpeedUp = true;
                        }

                        // The place after the last car is pushed back to at least one car width
                        // beyond it, so a new car cannot overlap it.
                        if (Arena.queueSize > 0 && Arena.queueSize < 7
                                && Arena.queueTimes[Arena.queueSize] < Arena.queueTimes[Arena.queueSize - 1] + self.carSprite.getWidth()) {
                            Arena.queueTimes[Arena.queueSize] = Arena.queueTimes[Arena.queueSize - 1] + self.carSprite.getWidth();
                        }
                    }

                    // A queue that fills during a clear starts the fast blink with crownCount
                    // already at 3, so one more reappearance ends the round.
                    if (Arena.queueSize >= 7) {
                        if (!self.exhausted) {
                            self.startPanic(true);
                        }

                        if (self.crownCount < 3) {
                            self.crownCount = 3;
                        }
                    }
                }
            } else if (Arena.streak != 500) {
                Arena.streak = 500;
            }

            // Below 7 cars the full-queue blink is cancelled and the queue is drawn normally.
            if (Arena.queueSize < 7) {
                if (self.exhausted) {
                    self.exhausted = false;
                    self.blinkOn = true;
                    self.fastFinish = false;
                    self.blinkPhase = false;
                    self.crownCount = 0;
                    self.crownTimer = 0;
                }
            }

            self.dropTimer = (int) (self.dropTimer - delta);
            // Every 3000 ms a car is added, or with a full queue the normal blink starts; a
            // pending speed-up makes the next arrival 100 ms later.
            if (self.dropTimer <= 0) {
                self.dropTimer = 3000;
                if (Arena.queueSize >= 7) {
                    self.startPanic(false);
                } else {
                    Arena.enqueueType();
                    Arena.queueDirty = true;
                }

                if (self.pendingSpeedUp) {
                    self.pendingSpeedUp = false;
                    self.dropTimer = 100;
                }
            }

            // A resting first car shows for 2000 ms, then hides for 250 ms; with an empty queue
            // the blink resets.
            if (!self.exhausted) {
                if (Arena.queueSize > 0) {
                    if (Arena.queueTimes[0] == Arena.queueX[0]) {
                        self.blinkTimer = (int) (self.blinkTimer - delta);
                        if (self.blinkTimer <= 0) {
                            self.blinkPhase = !self.blinkPhase;
                            if (!self.blinkPhase) {
                                self.blinkTimer = 2000;
                            } else {
                                self.blinkTimer = 250;
                            }
                        }
                    }
                } else {
                    if (self.blinkPhase) {
                        self.blinkPhase = false;
                    }

                    if (self.blinkTimer != 2000) {
                        self.blinkTimer = 2000;
                    }
                }
            }
        }

        // A full queue blinks every 250 ms and counts each time it reappears, up to 7; after that
        // it stays visible.
        if (self.exhausted) {
            if (self.crownCount < 7) {
                self.crownTimer = (int) (self.crownTimer - delta);
                if (self.crownTimer <= 0) {
                    self.crownTimer = 250;
                    self.blinkOn = !self.blinkOn;
                    if (self.blinkOn) {
                        self.crownCount++;
                        return;
                    }
                }
            } else if (!self.blinkOn) {
                self.blinkOn = true;
            }
        }
    }

    /**
     * Starts the full-queue blink once; the fast flag records whether it began during a clear.
     */
    private void startPanic(boolean fast) {
        GameScreen self = this;
        if (!self.exhausted) {
            self.exhausted = true;
            self.blinkOn = false;
            self.fastFinish = fast;
            self.blinkPhase = false;
            self.crownTimer = 0;
            self.crownCount = 0;
        }
    }

    /**
     * Places the track just below the header and centres the cars on the track; it depends on
     * scrollY, so the header scroll calls it again.
     */
    private void layoutTrack() {
        pillarTop = scrollY + pillarSprite.getHeight() + (pillarSprite.getHeight() >> 3);
        carY = pillarTop + (trackImage.getHeight() >> 1) - (carSprite.getHeight() >> 1);
    }

    /**
     * Starts the mode 3 clock at 60000 ms with a 1000 ms grace before it drains.
     */
    private void startTimer() {
        warningTimer = 1000;
        Arena.bonusPoints = 60000;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Width of a number as drawn: characters times (digit width + gap), with a 1 px gap on small
     * screens; the plus flag counts one more character, so 5 with plus is two digits wide.
     */
    private int measureNumber(int value, boolean plus) {
        String s = Integer.toString(value);
        if (plus) {
            s = new StringBuffer().append(s).append("+").toString();
        }
        int length = s.length();
        int gap = 0;
        if (GameCanvas.width < 240 || GameCanvas.height < 320) {
            gap = 1;
        }
        return (digitSprite.getWidth() + gap) * length;
    }

    /**
     * Draws a number from the digit strip with a plus mark in front when asked; negative values
     * show as 0 and twoDigits pads values below 10 with a leading 0.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, boolean plus, boolean twoDigits) {
        int shown = value;
        if (value < 0) {
            shown = 0;
        }
        int gap = 0;
        if (GameCanvas.width < 240 || GameCanvas.height < 320) {
            gap = 1;
        }
        String s;
        int length = (s = Integer.toString(shown)).length();
        char[] chars = s.toCharArray();
        if (plus) {
            digitSprite.setFrame(10);
            digitSprite.setPosition(x, y);
            digitSprite.paint(graphics);
            x += digitSprite.getWidth() + gap;
        }
        if (twoDigits && value < 10) {
            digitSprite.setFrame(0);
            digitSprite.setPosition(x, y);
            digitSprite.paint(graphics);
            x += digitSprite.getWidth() + gap;
        }
        for (int i = 0; i < length; i++) {
            // Each character's numeric value is used directly as the sprite frame.
            int digit = Integer.parseInt(String.valueOf(chars[i]));
            digitSprite.setFrame(digit);
            digitSprite.setPosition(x, y);
            digitSprite.paint(graphics);
            x += digitSprite.getWidth() + gap;
        }
    }

    /**
     * Draws a footer button: its background, frame 0 of the pointer at its corner, and the given
     * icon frame centred in it.
     */
    private void drawFooter(Graphics graphics, int button, int icon) {
        graphics.drawImage(buttonBgImage, buttonRects[button].x, buttonRects[button].y, 20);
        pointerSprite.setFrame(0);
        pointerSprite.setPosition(buttonRects[button].x, buttonRects[button].y);
        pointerSprite.paint(graphics);
        buttonSprite.setFrame(icon);
        buttonSprite.setPosition(buttonRects[button].centerX() - (buttonSprite.getWidth() >> 1),
                buttonRects[button].centerY() - (buttonSprite.getHeight() >> 1));
        buttonSprite.paint(graphics);
    }

    private void drawHeader(Graphics graphics) {
        GameScreen self = this;
        Layout.drawMenuPanel(graphics, self.screenOffsetX);
    }

    /**
     * Draws the text page: only lines that overlap the panel are drawn, each moved up by the
     * scroll index and clipped to the panel.
     */
    private void drawMenu(Graphics graphics) {
        GameScreen self = this;
        self.drawCenteredText(graphics, self.backText, 0);
        self.drawHeader(graphics);
        if (textList != null) {
            graphics.setClip(self.screenOffsetX + self.panelRect.x, self.panelRect.y, self.panelRect.width, self.panelRect.height);
            int totalLines;
            if ((totalLines = textList.getLineCount()) > 0) {
                for (int i = 0; i < totalLines; ++i) {
                    int lineY;
                    if ((lineY = self.panelRect.y + i * self.smallFont.getLineHeight() - textList.getScrollIndex()) + self.smallFont.getLineHeight() >= self.panelRect.y
                            && lineY <= self.panelRect.bottom()) {
                        self.smallFont.drawText(graphics, textList.getLine(i).toCharArray(),
                                self.screenOffsetX + self.panelRect.centerX(), lineY, 17);
                    }
                }
            }
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        }
    }

    /**
     * Draws the dialog text one line per font height from the top of the panel.
     */
    private void drawResults(Graphics graphics) {
        GameScreen self = this;
        Layout.drawDialogPanel(graphics, self.screenOffsetX);
        if (textList != null) {
            int lineY = self.panelRect.y;
            for (int i = 0; i < textList.getLineCount(); ++i) {
                self.font.drawText(graphics, textList.getLine(i).toCharArray(), self.screenOffsetX + self.panelRect.centerX(), lineY, 17);
                lineY += self.font.getLineHeight();
            }
        }
    }

    /**
     * Runs one slide per frame: a one-frame nudge, then the view moves left a quarter width per
     * frame to -width, the state changes, and the view comes in from the right. On width 240: 0,
     * -60, -120, -180, -240, switch, then 240 down to 0.
     */
    private void updateTransition() {
        GameScreen self = this;
        // The nudge moves the view by scrollStep for one frame and snaps it back on the next.
        if (self.slideSettle) {
            if (self.screenOffsetX == 0) {
                self.screenOffsetX += self.scrollStep;
                return;
            }
            self.screenOffsetX = 0;
            self.slideSettle = false;
            return;
        }
        if (self.slideOut) {
            if (self.screenOffsetX != 0) {
                self.screenOffsetX -= GameCanvas.width >> 2;
                if (self.screenOffsetX < 0) {
                    self.screenOffsetX = 0;
                }
                if (self.screenOffsetX == 0) {
                    self.slideOut = false;
                    // Arriving at rest triggers one more nudge before input is accepted.
                    self.slideSettle = true;
                }
            }
            return;
        }
        if (self.slideIn) {
            if (self.screenOffsetX != -GameCanvas.width) {
                self.screenOffsetX -= GameCanvas.width >> 2;
                if (self.screenOffsetX < -GameCanvas.width) {
                    self.screenOffsetX = -GameCanvas.width;
                    return;
                }
            } else if (self.screenOffsetX == -GameCanvas.width) {
                self.slideIn = false;
                self.state = self.nextState;
                self.selectedIndex = self.nextStateParam;
                // State 5 hands control to MenuScreen; mode 4 passes the level and the back,
                // last-level and retry flags, while other modes pass fixed values.
                if (self.state == 5) {
                    if (self.mode == 4) {
                        self.host.setScreen(new MenuScreen(self.host, 6, self.level, self.backToStart, self.atLastLevel,
                                self.retryRequested, self.mode));
                    } else {
                        self.host.setScreen(new MenuScreen(self.host, 0, -1, false, false, false, self.mode));
                    }
                    ((Canvas) self.host).repaint();
                } else {
                    self.onStateEntered();
                }
                self.slideOut = true;
                self.screenOffsetX = GameCanvas.width;
            }
        }
    }

    /**
     * Schedules a change of state: combo, streak, gain and particles are cleared and the slide
     * starts with its nudge. The change itself happens in updateTransition.
     */
    private void changeState(int newState, int param) {
        GameScreen self = this;
        self.nextState = newState;
        self.nextStateParam = param;
        self.resetCombo();
        self.clearComboCount();
        self.clearComboDisplay();
        self.clearBonus();
        self.bonusDisplayTimer = 0;
        Particles.clear();
        self.slideOut = false;
        self.slideIn = true;
        self.slideSettle = true;
    }

    /**
     * Prepares the newly entered state: state 0 restarts or resumes play, state 1 saves and lays
     * out results, states 2 to 4 build their text and panels.
     */
    private void onStateEntered() {
        GameScreen self = this;
        // Panels use 13/16 of the content width: 240 gives 240 - 30 - 15 = 195.
        int width = Layout.contentWidth - (Layout.contentWidth >> 3) - (Layout.contentWidth >> 4);
        switch (self.state) {
            case 0:
                // A replay from results resets the session without the intro slide.
                if (self.quickStart) {
                    self.resetState(false);
                    return;
                }
                // Returning to play in mode 3 restarts the grace period and the tick time, so time
                // spent in the menu is not taken off the clock.
                if (self.mode == 3) {
                    self.warningTimer = 1000;
                    self.lastTickTime = System.currentTimeMillis();
                    return;
                }
                break;
            case 1: {
                boolean summary = true;
                if (self.mode == 4 && self.endPhase != 0) {
                    summary = false;
                }
                if (summary) {
                    self.prevRank = self.storedRank;
                    if (self.mode == 4) {
                        if (!self.inBattle) {
                            self.handleUnlock();
                        }
                    } else if (self.score > self.bestScore) {
                        // A new best raises storedRank to the highest tier it reaches, looked at
                        // from the top down: with goals 100, 300 and 600, a score of 350 gives
                        // rank 2.
                        boolean improved = false;
                        for (int tier = 2; tier >= 0; tier--) {
                            if (self.mode == 0) {
                                if (self.score >= Config.classicGoals[tier]) {
                                    if (self.storedRank < tier + 1) {
                                        self.storedRank = tier + 1;
                                        improved = true;
                                    }
                                    break;
                                }
                            } else if (self.mode == 1) {
                                if (self.score >= Config.missGoals[tier]) {
                                    if (self.storedRank < tier + 1) {
                                        self.storedRank = tier + 1;
                                        improved = true;
                                    }
                                    break;
                                }
                            } else if (self.mode == 2) {
                                if (self.score >= Config.queueGoals[tier]) {
                                    if (self.storedRank < tier + 1) {
                                        self.storedRank = tier + 1;
                                        improved = true;
                                    }
                                    break;
                                }
                            } else if (self.mode == 3 && self.score >= Config.timedGoals[tier]) {
                                if (self.storedRank < tier + 1) {
                                    self.storedRank = tier + 1;
                                    improved = true;
                                }
                                break;
                            }
                        }
                        // The new best is always saved; the medal is saved only when the rank
                        // rose.
                        Storage.open(1);
                        if (!Storage.stores[1].exists()) {
                            Storage.stores[1].create();
                        }
                        Storage.scores.setBest(self.mode, self.score);
                        if (improved) {
                            Storage.scores.setMedal(self.mode, self.storedRank);
                        }
                        Storage.stores[1].save();
                        Storage.close(1);
                    }
                    self.finished = false;
                    self.stepTimer = 500;
                    self.stepIndex = 0;
                    self.displayScore = 0;
                    self.displayBest = self.bestScore;
                    self.displayMedal = self.prevRank;
                    self.displayLevelMedal = 1;
                    // The result panel is three quarters of Layout.panelHeight, centred on
                    // Layout.resultPanelCenterY.
                    int panelHeight = Layout.panelHeight - (Layout.panelHeight >> 2);
                    int panelY = Layout.resultPanelCenterY - (panelHeight >> 1);
                    self.panelRect = new Rect((GameCanvas.width >> 1) - (width >> 1), panelY, width, panelHeight);
                    self.labels = new String[6];
                    if (self.mode == 4) {
                        if (self.unlockAvailable && self.inBattle) {
                            self.unlockAvailable = false;
                        }
                        // The level name shows the level counting from 1.
                        self.labels[0] = new StringBuffer().append(self.playerName).append(" ").append(self.level + 1).toString();
                        if (!self.inBattle) {
                            self.labels[1] = self.statusTextA;
                            self.labels[2] = self.bestLabel;
                        } else {
                            self.labels[1] = self.scoreLabel;
                            self.labels[2] = self.statusTextB;
                        }
                        self.labels[3] = self.rankLabel;
                        self.currentMedal = nextLevelMedal(self.level);
                        self.displayLevelMedal = self.currentMedal;
                        self.nextMedal = nextLevelMedal(self.level + 1);
                        int contentHeight = self.smallFont.getLineHeight() + (self.font.getLineHeight() << 1) + self.medalImageA.getHeight();
                        // Four rows split the free height into five equal gaps: 100 px of free
                        // space gives 20 px gaps.
                        int gap = (self.panelRect.height - contentHeight) / 5;
                        int top = self.panelRect.y;
                        self.textY1 = top + gap;
                        self.textY2 = self.textY1 + self.smallFont.getLineHeight() + gap;
                        self.iconY = self.textY2 + self.font.getLineHeight() + gap;
                        self.textY3 = self.iconY + self.medalImageA.getHeight() + gap;
                        self.iconCenterY = self.iconY + (self.medalImageA.getHeight() >> 1);
                        int tierHeight = (self.font.getLineHeight() << 1) + self.medalImageB.getHeight() + self.arrowSprite.getHeight();
                        int tierGap = (self.panelRect.height - tierHeight) / 5;
                        self.rowY1 = top + tierGap;
                        self.rowY2 = self.rowY1 + self.font.getLineHeight() + tierGap;
                        self.rowY3 = self.rowY2 + self.medalImageB.getHeight() + tierGap;
                        self.rowY4 = self.rowY3 + self.font.getLineHeight() + tierGap;
                        self.rowY1 += self.font.getLineHeight() >> 2;
                        self.rowY4 += self.font.getLineHeight() >> 2;
                        self.rank = self.computeMedal();
                        // With no next-tier row (top medal or no next goal) the three remaining
                        // rows are spread over four gaps.
                        if (self.prevRank == 3 || self.rank == 3 || self.nextMedal == -1) {
                            int shortHeight = (self.font.getLineHeight() << 1) + self.medalImageB.getHeight();
                            int shortGap = (self.panelRect.height - shortHeight) >> 2;
                            self.rowY1 = top + shortGap;
                            self.rowY2 = self.rowY1 + self.font.getLineHeight() + shortGap;
                            self.rowY3 = self.rowY2 + self.medalImageB.getHeight() + shortGap;
                            self.rowY1 += self.font.getLineHeight() >> 2;
                        }
                        self.medalY = self.rowY2 + (self.medalImageB.getHeight() >> 1);
                        self.bonusY = self.rowY3 + (self.font.getLineHeight() >> 1);
                    } else {
                        int best = self.score > self.bestScore ? self.score : self.bestScore;
                        int goal = nextGoal(self.mode, self.bestScore);
                        // French, Italian and Spanish put the goal number on its own line.
                        if (Assets.language.compareTo("fr") != 0 && Assets.language.compareTo("it") != 0
                                && Assets.language.compareTo("es") != 0) {
                            self.labels[2] = new StringBuffer().append(self.rankLabel).append(": ").append(goal).toString();
                            self.labels[3] = "";
                        } else {
                            self.labels[2] = new StringBuffer().append(self.rankLabel).append(":").toString();
                            self.labels[3] = new StringBuffer().append("").append(goal).toString();
                        }
                        // currentMedal and nextMedal come from the old best and the better of
                        // score and best, matching the goals shown before and after step 4.
                        self.currentMedal = nextMedalFor(self.mode, self.bestScore);
                        self.displayLevelMedal = self.currentMedal;
                        int bestGoal = nextGoal(self.mode, best);
                        self.nextMedal = nextMedalFor(self.mode, best);
                        if (Assets.language.compareTo("fr") != 0 && Assets.language.compareTo("it") != 0
                                && Assets.language.compareTo("es") != 0) {
                            self.labels[4] = new StringBuffer().append(self.rankLabel).append(": ").append(bestGoal).toString();
                            self.labels[5] = "";
                        } else {
                            self.labels[4] = new StringBuffer().append(self.rankLabel).append(":").toString();
                            self.labels[5] = new StringBuffer().append("").append(bestGoal).toString();
                        }
                        int contentHeight = (self.font.getLineHeight() << 1) + self.medalImageB.getHeight() + self.arrowSprite.getHeight();
                        int gap = (self.panelRect.height - contentHeight) / 5;
                        int top = self.panelRect.y;
                        self.rowY1 = top + gap;
                        self.rowY2 = self.rowY1 + self.font.getLineHeight() + gap;
                        self.rowY3 = self.rowY2 + self.medalImageB.getHeight() + gap;
                        self.rowY4 = self.rowY3 + self.font.getLineHeight() + gap;
                        self.rowY1 += self.font.getLineHeight() >> 2;
                        self.rowY3 += self.font.getLineHeight() >> 2;
                        self.rowY4 += self.font.getLineHeight() >> 2;
                        self.rank = self.computeMedal();
                        if (self.prevRank == 3 || self.rank == 3 || self.nextMedal == -1) {
                            int shortHeight = (self.font.getLineHeight() << 1) + self.medalImageB.getHeight();
                            int shortGap = (self.panelRect.height - shortHeight) >> 2;
                            self.rowY1 = top + shortGap;
                            self.rowY2 = self.rowY1 + self.font.getLineHeight() + shortGap;
                            self.rowY3 = self.rowY2 + self.medalImageB.getHeight() + shortGap;
                            self.rowY1 += self.font.getLineHeight() >> 2;
                        }
                        self.medalY = self.rowY2 + (self.medalImageB.getHeight() >> 1);
                        self.bonusY = self.rowY3 + (self.font.getLineHeight() >> 1);
                    }
                } else {
                    // medal tier reached after levels 16, 32 and 48
                    int tier = 0;
                    if (self.level == 15) {
                        tier = 1;
                    } else if (self.level == 31) {
                        tier = 2;
                    } else if (self.level == 47) {
                        tier = 3;
                    }
                    // Reaching levels 15, 31 or 47 saves medal tier 1, 2 or 3 for mode 4, but only
                    // above the stored rank.
                    if (self.storedRank < tier) {
                        Storage.open(1);
                        if (!Storage.stores[1].exists()) {
                            Storage.stores[1].create();
                        }
                        Storage.scores.setMedal(4, tier);
                        Storage.stores[1].save();
                        Storage.close(1);
                    }
                    self.continued = false;
                    self.finished = false;
                    self.stepTimer = 500;
                    self.stepIndex = 0;
                }
                self.stopScroll();
                return;
            }
            case 2:
                // The four menu rows; the second shows the sound state and is relabelled when
                // toggled.
                self.labels = new String[4];
                self.labels[0] = Assets.langTables[0].get(132);
                self.labels[1] = Assets.langTables[0].get(11);
                if (Settings.soundEnabled) {
                    self.labels[1] = new StringBuffer().append(self.labels[1]).append(" ").append(Assets.langTables[0].get(18)).toString();
                } else {
                    self.labels[1] = new StringBuffer().append(self.labels[1]).append(" ").append(Assets.langTables[0].get(19)).toString();
                }
                self.labels[2] = Assets.langTables[0].get(8);
                self.labels[3] = Assets.langTables[0].get(15);
                return;
            case 3: {
                self.labels = new String[1];
                // The page text is joined from three lang entries with blank lines between them
                // and wrapped to the panel width.
                self.labels[0] = new StringBuffer().append(Assets.langTables[0].get(105)).append("\n\n").toString();
                self.labels[0] = new StringBuffer().append(self.labels[0]).append(Assets.langTables[0].get(106)).append("\n\n\n").toString();
                self.labels[0] = new StringBuffer().append(self.labels[0]).append(Assets.langTables[0].get(107)).toString();
                (textList = new TextBlock(self.smallFont)).setText(self.labels[0], width);
                int arrowHeight = self.sparkSprite.getHeight();
                int panelX = Layout.centerX - (width >> 1);
                // The text panel leaves room above and below for the scroll marks.
                int panelHeight = Layout.contentHeight - (self.sparkSprite.getHeight() << 2) - (arrowHeight << 1);
                int panelY = Layout.menuCenterY - (panelHeight >> 1);
                self.panelRect = new Rect(panelX, panelY, width, panelHeight);
                int arrowX = Layout.centerX - (self.sparkSprite.getWidth() >> 1);
                if (self.sideRects == null) {
                    self.sideRects = new Rect[2];
                }
                self.sideRects[0] = new Rect(arrowX, self.panelRect.y - self.sparkSprite.getHeight() - (arrowHeight >> 1),
                        self.sparkSprite.getWidth(), self.sparkSprite.getHeight());
                self.sideRects[1] = new Rect(arrowX, self.panelRect.bottom() + (arrowHeight >> 1), self.sparkSprite.getWidth(),
                        self.sparkSprite.getHeight());
                break;
            }
            case 4: {
                self.labels = new String[1];
                self.labels[0] = Assets.langTables[0].get(16);
                (textList = new TextBlock(self.font)).setText(self.labels[0], width);
                int textHeight = textList.getTotalHeight();
                int panelY = Layout.dialogCenterY - (textHeight >> 1);
                self.panelRect = new Rect((GameCanvas.width >> 1) - (width >> 1), panelY, width, textHeight);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Medal to show in results: in mode 4 by level (15, 31, 47 give 1, 2, 3, lower levels 0);
     * elsewhere by the goal a new best reaches, e.g. goals 100, 300, 600 and a new best of 350
     * give 2, and no new best gives -1.
     */
    private int computeMedal() {
        int medal = -1;
        if (mode == 4) {
            if (level >= 47) {
                medal = 3;
            } else if (level >= 31) {
                medal = 2;
            } else if (level >= 15) {
                medal = 1;
            } else {
                medal = 0;
            }
        } else if (score > bestScore) {
            if (mode == 0) {
                if (score >= Config.classicGoals[2]) {
                    medal = 3;
                } else if (score >= Config.classicGoals[1]) {
                    medal = 2;
                } else if (score >= Config.classicGoals[0]) {
                    medal = 1;
                }
            } else if (mode == 1) {
                if (score >= Config.missGoals[2]) {
                    medal = 3;
                } else if (score >= Config.missGoals[1]) {
                    medal = 2;
                } else if (score >= Config.missGoals[0]) {
                    medal = 1;
                }
            } else if (mode == 2) {
                if (score >= Config.queueGoals[2]) {
                    medal = 3;
                } else if (score >= Config.queueGoals[1]) {
                    medal = 2;
                } else if (score >= Config.queueGoals[0]) {
                    medal = 1;
                }
            } else if (mode == 3) {
                if (score >= Config.timedGoals[2]) {
                    medal = 3;
                } else if (score >= Config.timedGoals[1]) {
                    medal = 2;
                } else if (score >= Config.timedGoals[0]) {
                    medal = 1;
                }
            }
        }
        return medal;
    }

    /**
     * Next goal above a value: below the first goal it is the first goal, from the last goal on it
     * is -1, and mode 4 always gives -1.
     */
    private static int nextGoal(int mode, int value) {
        if (mode == 4) {
            return -1;
        }
        if (mode == 0) {
            if (value >= Config.classicGoals[2]) {
                return -1;
            }
            if (value >= Config.classicGoals[1]) {
                return Config.classicGoals[2];
            }
            if (value >= Config.classicGoals[0]) {
                return Config.classicGoals[1];
            }
            return Config.classicGoals[0];
        }
        if (mode == 1) {
            if (value >= Config.missGoals[2]) {
                return -1;
            }
            if (value >= Config.missGoals[1]) {
                return Config.missGoals[2];
            }
            if (value >= Config.missGoals[0]) {
                return Config.missGoals[1];
            }
            return Config.missGoals[0];
        }
        if (mode == 2) {
            if (value >= Config.queueGoals[2]) {
                return -1;
            }
            if (value >= Config.queueGoals[1]) {
                return Config.queueGoals[2];
            }
            if (value >= Config.queueGoals[0]) {
                return Config.queueGoals[1];
            }
            return Config.queueGoals[0];
        }
        if (value >= Config.timedGoals[2]) {
            return -1;
        }
        if (value >= Config.timedGoals[1]) {
            return Config.timedGoals[2];
        }
        if (value >= Config.timedGoals[0]) {
            return Config.timedGoals[1];
        }
        return Config.timedGoals[0];
    }

    /**
     * Medal number of the next level tier: below Config.levelGoals[0] it is 1, then 2, then 3, and
     * -1 after the last.
     */
    private static int nextLevelMedal(int level) {
        if (level >= Config.levelGoals[2]) {
            return -1;
        }
        if (level >= Config.levelGoals[1]) {
            return 3;
        }
        if (level >= Config.levelGoals[0]) {
            return 2;
        }
        return 1;
    }

    /**
     * Medal number of the next goal above a value, matching nextGoal: 1, 2 or 3, or -1 when none
     * is left or in mode 4.
     */
    private static int nextMedalFor(int mode, int value) {
        if (mode == 4) {
            return -1;
        }
        if (mode == 0) {
            if (value >= Config.classicGoals[2]) {
                return -1;
            }
            if (value >= Config.classicGoals[1]) {
                return 3;
            }
            if (value >= Config.classicGoals[0]) {
                return 2;
            }
            return 1;
        }
        if (mode == 1) {
            if (value >= Config.missGoals[2]) {
                return -1;
            }
            if (value >= Config.missGoals[1]) {
                return 3;
            }
            if (value >= Config.missGoals[0]) {
                return 2;
            }
            return 1;
        }
        if (mode == 2) {
            if (value >= Config.queueGoals[2]) {
                return -1;
            }
            if (value >= Config.queueGoals[1]) {
                return 3;
            }
            if (value >= Config.queueGoals[0]) {
                return 2;
            }
            return 1;
        }
        if (value >= Config.timedGoals[2]) {
            return -1;
        }
        if (value >= Config.timedGoals[1]) {
            return 3;
        }
        if (value >= Config.timedGoals[0]) {
            return 2;
        }
        return 1;
    }

    /**
     * Moves slideSwing by one unit per frame back and forth between -scrollMax and scrollMax;
     * height 640 gives unit 2 and range 6, so 2, 4, 6, 4, 2, 0, -2...
     */
    private void updateSwing() {
        if (scrollUnit == 0) {
            scrollUnit = GameCanvas.height / 320;
            if (scrollUnit < 1) {
                scrollUnit = 1;
            }
            scrollMax = scrollUnit * 3;
        }
        if (scrollDir < 0) {
            slideSwing -= scrollUnit;
            if (slideSwing < -scrollMax) {
                slideSwing = -scrollMax;
            }
            if (slideSwing == -scrollMax) {
                scrollDir = 1;
                return;
            }
        } else if (scrollDir > 0) {
            slideSwing += scrollUnit;
            if (slideSwing > scrollMax) {
                slideSwing = scrollMax;
            }
            if (slideSwing == scrollMax) {
                scrollDir = -1;
            }
        }
    }

    /**
     * Draws a title over its label image; kind picks the height (0 top title, 1 small panel, 2
     * dialog, 3 result panel), and small screens move both down by 1 or 2 px.
     */
    private void drawCenteredText(Graphics graphics, String text, int kind) {
        int x = screenOffsetX + (GameCanvas.width >> 1) + shakeX;
        int y = 0;
        if (kind == 0) {
            y = Layout.titleY - (font.getLineHeight() >> 3);
        } else if (kind == 1) {
            y = Layout.panelCenterY - (Layout.smallPanelHeight >> 1) - (font.getLineHeight() >> 1);
        } else if (kind == 2) {
            y = Layout.dialogCenterY - (Layout.dialogHeight >> 1) - (font.getLineHeight() >> 2);
        } else if (kind == 3) {
            y = Layout.panelCenterY - (Layout.panelHeight >> 1) - (font.getLineHeight() >> 2);
        }
        int labelY = y + shakeY;
        if (GameCanvas.width < 240 || GameCanvas.height < 320) {
            if (GameCanvas.width >= 176 && GameCanvas.height >= 220) {
                labelY += 2;
            } else {
                labelY++;
            }
        }
        graphics.drawImage(labelImage, x, labelY - (labelImage.getHeight() >> 1), 17);
        int textY = labelY - (font.getLineHeight() >> 1) - (font.getLineHeight() >> 2);
        // Only mid-size screens, at least 240 x 320 but below 320 x 480 or 480 x 640, lower the
        // text by a sixteenth of a line.
        if ((GameCanvas.width < 480 || GameCanvas.height < 640) && (GameCanvas.width < 320 || GameCanvas.height < 480)
                && GameCanvas.width >= 240 && GameCanvas.height >= 320) {
            textY += font.getLineHeight() >> 4;
        }
        font.drawText(graphics, text.toCharArray(), x, textY, 17);
    }

    /**
     * Draws the four menu rows, the selected one shifted by half the swing.
     */
    private void drawMenuItems(Graphics graphics) {
        drawCenteredText(graphics, titleText, 0);
        drawHeader(graphics);
        for (int i = 0; i < 4; i++) {
            int swing;
            if (i == selectedIndex) {
                swing = slideSwing >> 1;
            } else {
                swing = 0;
            }
            graphics.drawImage(slotImage, screenOffsetX + itemRects[i].x + swing, itemRects[i].y, 20);
            if (labels[i] != null) {
                font.drawText(graphics, labels[i].toCharArray(), screenOffsetX + itemRects[i].centerX() + swing,
                        itemRects[i].centerY() - (font.getLineHeight() >> 1), 17);
            }
        }
    }

    /**
     * The text footer is hidden during slides and swings with slideSwing.
     */
    private void drawFooter(Graphics graphics, String text) {
        if (!slideOut && !slideIn && !slideSettle) {
            graphics.drawImage(footerImage, footerRect.x + (slideSwing >> 1), footerRect.y, 20);
            font.drawText(graphics, text.toCharArray(), footerRect.centerX() + (slideSwing >> 1),
                    footerRect.centerY() - (font.getLineHeight() >> 1), 17);
        }
    }

    /**
     * Key presses are ignored while the host is paused or a slide runs, since a slide carries the
     * state change.
     */
    public final void keyPressed(int key) {
        GameScreen self = this;
        if (self.host.isPaused()) {
            return;
        }
        if (!self.slideOut && !self.slideIn && !self.slideSettle) {
            if (self.paused) {
                // On the pause overlay only action 5 or key code 4098 resumes: play opens the
                // pause menu, results set showingMenu, the text page is rebuilt, and the music
                // restarts.
                if (KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                    if (self.paused) {
                        self.paused = false;
                        switch (self.state) {
                            case 0:
                                self.openMenu(false);
                                break;
                            case 1:
                                self.showingMenu = true;
                                break;
                            case 3:
                                self.onStateEntered();
                                break;
                            default:
                                break;
                        }
                        if (Settings.soundEnabled) {
                            GameCanvas.sound.stopAll();
                            GameCanvas.sound.play(0, -1);
                        }
                    }
                }
                return;
            }
            switch (self.state) {
                case 0:
                    if (self.showingMenu) {
                        // While showingMenu holds in play, key code 27 resumes through
                        // returnToMenu, which restarts the countdown.
                        if (KeyInput.isKeyHeld(27)) {
                            self.returnToMenu();
                            return;
                        }
                        break;
                    }
                    if (KeyInput.isKeyHeld(27)) {
                        self.openMenu(true);
                        return;
                    }
                    // Play input goes to Hud with the countdown flag and active zone, and marks
                    // the next hit as the start of a fresh gain.
                    if (!self.inBattle) {
                        int zone = -1;
                        if (self.holdLeft) {
                            zone = 1;
                        } else if (self.holdRight) {
                            zone = 2;
                        } else if (self.holdCenter) {
                            zone = 3;
                        }
                        Hud.handleInput(self.playerAlive, zone);
                        self.comboPending = true;
                        return;
                    }
                    break;
                case 1:
                    if (self.finished) {
                        // Mode 4 result keys follow the footer: continue to the medal page, retry
                        // after a failure, or leave to MenuScreen after a clear, unlocking levels
                        // first on key code 27.
                        if (self.mode == 4) {
                            boolean unlockShown = false;
                            if (self.unlockAvailable && self.endPhase == 0 && !self.inBattle) {
                                unlockShown = true;
                            }
                            if (self.level == 47) {
                                if (unlockShown) {
                                    if (KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                                        self.handleContinue();
                                        return;
                                    }
                                } else if (self.inBattle) {
                                    if (KeyInput.isKeyHeld(27)) {
                                        self.changeState(5, self.selectedIndex);
                                    }
                                    if (KeyInput.isActionHeld(5)) {
                                        self.handleRetry();
                                        return;
                                    }
                                } else if (KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                                    self.changeState(5, self.selectedIndex);
                                    return;
                                }
                            } else if (unlockShown) {
                                if (KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                                    self.handleContinue();
                                    return;
                                }
                            } else if (self.inBattle) {
                                if (KeyInput.isKeyHeld(27)) {
                                    self.changeState(5, self.selectedIndex);
                                }
                                if (KeyInput.isActionHeld(5)) {
                                    self.handleRetry();
                                    return;
                                }
                            } else {
                                if (KeyInput.isKeyHeld(27)) {
                                    self.handleUnlock();
                                    self.changeState(5, self.selectedIndex);
                                }
                                if (KeyInput.isActionHeld(5)) {
                                    self.retryRequested = false;
                                    self.atLastLevel = false;
                                    self.backToStart = true;
                                    self.changeState(5, self.selectedIndex);
                                }
                            }
                            return;
                        }
                        // Action 5 replays the mode at once: spawn and bonus timers reset and
                        // quickStart skips the intro slide.
                        if (KeyInput.isActionHeld(5)) {
                            self.backToStart = false;
                            self.atLastLevel = false;
                            self.spawnTimer = 1000;
                            self.bonusTimer = 5000;
                            self.quickStart = true;
                            self.changeState(0, self.selectedIndex);
                            if (Settings.soundEnabled) {
                                GameCanvas.sound.stopAll();
                                GameCanvas.sound.play(AudioConfig.volume, -1);
                            }
                        }
                        if (KeyInput.isKeyHeld(27)) {
                            self.changeState(5, self.selectedIndex);
                            return;
                        }
                        break;
                    }
                    // Before the sequence finishes, action 5 shortens the current step to 100 ms.
                    if (KeyInput.isActionHeld(5)) {
                        if (self.state == 1 && self.stepTimer > 100) {
                            self.stepTimer = 100;
                        }
                        return;
                    }
                    break;
                case 2:
                    if (KeyInput.isActionHeld(2)) {
                        switch (self.state) {
                            case 2:
                                // Down wraps from 3 to 0 and up from 0 to 3.
                                self.selectedIndex = (self.selectedIndex + 1) % 4;
                                break;
                            default:
                                break;
                        }
                    }
                    if (KeyInput.isActionHeld(1)) {
                        switch (self.state) {
                            case 2:
                                if (self.selectedIndex > 0) {
                                    self.selectedIndex--;
                                    break;
                                }
                                self.selectedIndex = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    if (KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                        self.handleSelect();
                    }
                    if (KeyInput.isKeyHeld(27)) {
                        self.handleBack();
                        return;
                    }
                    break;
                case 3:
                    if (KeyInput.isKeyHeld(27)) {
                        self.handleBack();
                    }
                    break;
                case 4:
                    if (KeyInput.isKeyHeld(4098)) {
                        self.handleSelect();
                    }
                    if (KeyInput.isKeyHeld(27)) {
                        self.handleBack();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyReleased(int key) {
    }

    /**
     * Held keys scroll the text page: up by half a line (clamped later in update) and down by a
     * full line, never beyond the end of the text.
     */
    public final void keyRepeated(int key) {
        GameScreen self = this;
        if (self.host.isPaused()) {
            return;
        }
        if (!self.slideOut && !self.slideIn && !self.slideSettle) {
            switch (self.state) {
                case 3:
                    if (KeyInput.isActionHeld(1)) {
                        textList.setScrollIndex(textList.getScrollIndex() - (self.smallFont.getLineHeight() >> 1));
                        return;
                    }
                    if (KeyInput.isActionHeld(2)) {
                        int scroll = textList.getScrollIndex() + self.smallFont.getLineHeight();
                        int maxScroll;
                        if ((maxScroll = textList.getTotalHeight() - self.panelRect.height) < 0) {
                            maxScroll = 0;
                        }
                        if (scroll > maxScroll) {
                            scroll = maxScroll;
                        }
                        textList.setScrollIndex(scroll);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Menu rows: 0 resumes play, 1 toggles sound and relabels its row, 2 opens the text page, 3
     * opens the dialog; confirming the dialog leaves to MenuScreen.
     */
    private void handleSelect() {
        GameScreen self = this;
        switch (self.state) {
            case 2:
                switch (self.selectedIndex) {
                    case 0:
                        self.returnToMenu();
                        return;
                    case 1:
                        if (!Settings.soundEnabled) {
                            if (!Settings.soundEnabled) {
                                Settings.soundEnabled = true;
                                GameCanvas.sound.setEnabled(true);
                                GameCanvas.sound.play(0, -1);
                            }
                        } else if (Settings.soundEnabled) {
                            Settings.soundEnabled = false;
                            GameCanvas.sound.stopAll();
                            GameCanvas.sound.setEnabled(false);
                        }

                        self.labels[1] = Assets.langTables[0].get(11);
                        if (Settings.soundEnabled) {
                            self.labels[1] = new StringBuffer().append(self.labels[1]).append(" ").append(Assets.langTables[0].get(18)).toString();
                            return;
                        }
                        self.labels[1] = new StringBuffer().append(self.labels[1]).append(" ").append(Assets.langTables[0].get(19)).toString();
                        return;
                    case 2:
                        self.changeState(3, self.selectedIndex);
                        return;
                    case 3:
                        self.changeState(4, self.selectedIndex);
                        return;
                    default:
                        return;
                }
            case 4:
                self.backToStart = false;
                self.changeState(5, self.selectedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Back steps up one level: play opens the menu, the menu resumes play, and the page or dialog
     * returns to the menu with its own row selected.
     */
    private void handleBack() {
        GameScreen self = this;
        switch (self.state) {
            case 0:
                self.openMenu(true);
                return;
            case 2:
                self.returnToMenu();
                return;
            case 3:
                self.changeState(2, 2);
                return;
            case 4:
                self.changeState(2, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves to MenuScreen with only the retry flag set.
     */
    private void handleRetry() {
        GameScreen self = this;
        self.atLastLevel = false;
        self.backToStart = false;
        self.retryRequested = true;
        self.changeState(5, self.selectedIndex);
    }

    /**
     * Unlocks every stored level from 0 to the current one and sets atLastLevel when a cleared
     * level equals maxLevel.
     */
    private void handleUnlock() {
        GameScreen self = this;
        self.retryRequested = false;
        self.backToStart = false;
        if (!self.inBattle && self.level == self.maxLevel) {
            self.atLastLevel = true;
        } else {
            self.atLastLevel = false;
        }

        Storage.open(2);
        if (!Storage.stores[2].exists()) {
            Storage.stores[2].create();
        }

        if (Storage.stores[2].load()) {
            for (int i = 0; i <= self.level; ++i) {
                if (Storage.levels.isLocked(i)) {
                    Storage.levels.unlock(i);
                }
            }
        }

        Storage.stores[2].save();
        Storage.close(2);
    }

    /**
     * Starts page two of mode 4 results by entering state 1 again with endPhase 1.
     */
    private void handleContinue() {
        GameScreen self = this;
        self.continued = true;
        self.finished = false;
        self.stepTimer = 500;
        self.endPhase = 1;
        self.stepIndex = 0;
        self.stopScroll();
        Particles.clear();
        self.changeState(1, self.selectedIndex);
    }

    private void clearComboCount() {
        GameScreen self = this;
        if (self.comboCount != 0) {
            self.comboCount = 0;
        }
    }

    private void clearComboDisplay() {
        this.comboTimer = 0;
        this.comboDisplay = 0;
    }

    private void clearBonus() {
        GameScreen self = this;
        self.streakTimer = 0;
        self.streakCount = 0;
    }

    /**
     * Resumes play from the menu with a fresh countdown and the game music.
     */
    private void returnToMenu() {
        GameScreen self = this;
        self.resetCountdown();
        self.showingMenu = false;
        self.changeState(0, self.selectedIndex);
        if (Settings.soundEnabled) {
            GameCanvas.sound.stopAll();
            GameCanvas.sound.play(AudioConfig.volume, -1);
        }
    }

    /**
     * The menu cannot open during an end sequence; otherwise it opens with row 0 selected and,
     * when asked, starts menu music.
     */
    private void openMenu(boolean withMusic) {
        GameScreen self = this;
        if (!self.inBattle) {
            self.showingMenu = true;
            self.changeState(2, 0);
            if (withMusic && Settings.soundEnabled) {
                GameCanvas.sound.stopAll();
                GameCanvas.sound.play(0, -1);
            }
        }
    }

    /**
     * Releases every loaded asset through Assets, not only those this screen loaded.
     */
    public final void unload() {
        Assets.unloadAll();
    }

    /**
     * Loads language text, fonts, images and sprites, then resets the session; resetState reads
     * sprite and image sizes, so it must come after the loads.
     */
    public final void load() {
        GameScreen self = this;
        if (Settings.soundEnabled) {
            GameCanvas.sound.stopAll();
            GameCanvas.sound.play(AudioConfig.volume, -1);
        }

        Particles.clear();
        Assets.loadLangTable(0);
        Assets.loadFonts(new int[]{0, 1});
        self.font = Assets.fonts[0];
        self.smallFont = Assets.fonts[1];
        Assets.loadUiImages(new int[]{3, 9, 10, 11, 14, 15, 16, 17, 18, 19, 22, 23, 26, 12, 24, 25});
        self.backgroundImage = Assets.uiImages[3];
        self.buttonBgImage = Assets.uiImages[9];
        self.footerImage = Assets.uiImages[10];
        self.slotImage = Assets.uiImages[11];
        self.medalImageA = Assets.uiImages[14];
        self.medalImageB = Assets.uiImages[15];
        self.medalImageC = Assets.uiImages[16];
        self.medalImageD = Assets.uiImages[17];
        self.medalImageE = Assets.uiImages[18];
        self.medalImageF = Assets.uiImages[19];
        self.bonusImage = Assets.uiImages[22];
        self.bonusIconImage = Assets.uiImages[23];
        self.cornerImage = Assets.uiImages[26];
        self.labelImage = Assets.uiImages[12];
        self.trackImage = Assets.uiImages[24];
        self.trackEndImage = Assets.uiImages[25];
        Assets.loadSprites(new int[]{2, 62, 6, 18, 5, 4, 54, 55, 60, 61, 63, 59});
        self.buttonSprite = Assets.sprites[2];
        self.pointerSprite = Assets.sprites[62];
        self.carSprite = Assets.sprites[18];
        self.digitSprite = Assets.sprites[5];
        self.sparkSprite = Assets.sprites[4];
        self.flashSprite = Assets.sprites[54];
        self.timerSprite = Assets.sprites[55];
        self.slotSprite = Assets.sprites[60];
        self.pillarSprite = Assets.sprites[61];
        self.tileSprite = Assets.sprites[63];
        self.arrowSprite = Assets.sprites[59];
        Assets.loadSprites(new int[]{3, 8});
        self.bonusSprite = Assets.sprites[3];
        Assets.loadSprites(new int[]{20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 9, 21, 23, 25, 27, 29, 31, 33, 35, 37, 39, 41, 43,
                10, 12, 14, 15, 13, 11, 44, 45, 46, 47, 48});
        self.medalSprite = Assets.sprites[43];
        Assets.loadSprites(new int[]{51, 52, 53});
        self.resetState(true);
    }

    /**
     * Starts a fresh round: resets Arena, Hud, counters and flags, sets up the mode, lays out menu
     * and footer areas, loads text and reads the stored best, medal and unlock state.
     */
    private void resetState(boolean showIntro) {
        GameScreen self = this;
        self.state = 0;
        self.stepIndex = 0;
        Arena.init();
        // The intro starts the view at the right edge and slides it in; a replay skips it.
        if (showIntro) {
            self.screenOffsetX = GameCanvas.width;
            if (self.scrollStep == 0) {
                self.scrollStep = GameCanvas.width / 120;
                if (self.scrollStep < 1) {
                    self.scrollStep = 1;
                }
            }

            self.slideOut = true;
            self.slideIn = false;
            self.slideSettle = false;
        }

        // The header rests a quarter icon lower on screens below 480 x 640 and starts one full
        // icon above the top.
        self.scrollTarget = 0;
        if (GameCanvas.width < 480 || GameCanvas.height < 640) {
            self.scrollTarget += self.pillarSprite.getHeight() >> 2;
        }

        self.scrollStart = -self.pillarSprite.getHeight();
        self.scrollY = self.scrollStart;
        self.scrollSpeed = self.pillarSprite.getHeight() >> 2;
        if (self.scrollSpeed < 1) {
            self.scrollSpeed = 1;
        }

        self.resetCountdown();
        Hud.reset();
        Hud.init();
        self.clearComboCount();
        self.clearComboDisplay();
        self.resetCombo();
        self.clearBonus();
        self.bonusDisplayTimer = 0;
        self.stopScroll();
        self.quickStart = false;
        self.showingMenu = false;
        self.inBattle = false;
        self.shaking = false;
        self.holdActive = false;
        self.roundOver = false;
        self.clearedRound = false;
        self.comboPending = false;
        // Arms the one-time mode 3 clock restart for the end of this countdown.
        self.resetOnDeath = true;
        self.releaseKeys();
        self.escapeCount = 0;
        self.score = 0;
        self.scoreGain = 0;
        self.scoreGainTimer = 0;
        self.penaltyCount = 0;
        Arena.setGameMode((byte) self.mode);
        switch (self.mode) {
            case 0:
                self.initSlots();
                break;
            case 1:
                for (int i = 0; i < self.slotFilled.length; ++i) {
                    self.slotFilled[i] = 0;
                }
                break;
            case 2:
                // Mode 2 track holds seven cars plus two end pieces, and the cars step an eighth
                // of their width per frame, at least 1.
                self.trackWidth = 7 * self.carSprite.getWidth() + (self.trackEndImage.getWidth() << 1);
                self.layoutTrack();
                self.trackOffset = 0;
                self.trackStep = self.carSprite.getWidth() >> 3;
                if (self.trackStep < 1) {
                    self.trackStep = 1;
                }

                self.crownTimer = 0;
                self.crownCount = 0;
                self.blinkTimer = 2000;
                self.exhausted = false;
                self.blinkOn = true;
                self.fastFinish = false;
                self.blinkPhase = false;
                Arena.resetQueue(self.trackWidth - self.trackEndImage.getWidth(), self.carSprite.getWidth());
                break;
            case 3:
                self.startTimer();
                break;
            case 4:
                self.initSlots();
                // Mode 4 loads the level's item types and counts into Arena; clearing them all
                // clears the level.
                Arena.loadSequence(Config.getLevelItems(self.level), Config.getLevelItemCounts(self.level));
                break;
            default:
                break;
        }

        int itemX = (GameCanvas.width >> 1) - (self.slotImage.getWidth() >> 1);
        // Menu rows are spaced 5/16 of a row apart and the list of four is centred near
        // Layout.menuCenterY.
        int itemGap = (self.slotImage.getHeight() >> 2) + (self.slotImage.getHeight() >> 4);
        int listHeight = (self.slotImage.getHeight() << 2) + itemGap * 3;
        int listY = Layout.menuCenterY - (listHeight >> 1) - (self.slotImage.getHeight() >> 4);
        self.itemRects = new Rect[4];
        for (int i = 0; i < 4; ++i) {
            self.itemRects[i] = new Rect(itemX, listY + i * (self.slotImage.getHeight() + itemGap), self.slotImage.getWidth(),
                    self.slotImage.getHeight());
        }

        if (self.buttonRects == null) {
            self.buttonRects = new Rect[2];
        }

        self.buttonRects[0] = new Rect(0, GameCanvas.height - self.buttonBgImage.getHeight(), self.buttonBgImage.getWidth(),
                self.buttonBgImage.getHeight());
        self.buttonRects[1] = new Rect(GameCanvas.width - self.buttonBgImage.getWidth(), GameCanvas.height - self.buttonBgImage.getHeight(),
                self.buttonBgImage.getWidth(), self.buttonBgImage.getHeight());
        int footerY = GameCanvas.height - self.buttonBgImage.getHeight() - (self.buttonBgImage.getHeight() >> 4);
        self.footerRect = new Rect((GameCanvas.width >> 1) - (self.footerImage.getWidth() >> 1), footerY, self.footerImage.getWidth(),
                self.footerImage.getHeight());

        self.sparkRange = GameCanvas.width / 6;
        self.titleText = Assets.langTables[0].get(146);
        self.backText = Assets.langTables[0].get(8);
        self.playerName = Assets.langTables[0].get(17);
        self.winText = Assets.langTables[0].get(144);
        self.continueText = Assets.langTables[0].get(145);
        Assets.langTables[0].get(149);
        self.statusTextB = Assets.langTables[0].get(150);
        self.statusTextC = Assets.langTables[0].get(151);
        Assets.langTables[0].get(177);
        self.rankText = Assets.langTables[0].get(178);
        self.bestText = Assets.langTables[0].get(179);
        self.rankLabel = Assets.langTables[0].get(180);
        self.statusTextA = Assets.langTables[0].get(181);
        self.bestLabel = Assets.langTables[0].get(182);
        new StringBuffer().append(Assets.langTables[0].get(181)).append("\n").append(Assets.langTables[0].get(182)).toString();
        self.scoreLabel = Assets.langTables[0].get(183);
        if (self.mode == 0) {
            self.headerText = Assets.langTables[0].get(171);
        } else if (self.mode == 1) {
            self.headerText = Assets.langTables[0].get(172);
        } else if (self.mode == 2) {
            self.headerText = Assets.langTables[0].get(173);
        } else if (self.mode == 3) {
            self.headerText = Assets.langTables[0].get(174);
        } else {
            self.headerText = Assets.langTables[0].get(175);
        }

        self.bestScore = 0;
        self.storedRank = 0;
        Storage.open(1);
        if (!Storage.stores[1].exists()) {
            Storage.stores[1].create();
        }

        if (Storage.stores[1].load()) {
            if (self.mode < 4) {
                self.bestScore = Storage.scores.getBest(self.mode);
            }

            self.storedRank = Storage.scores.getMedal(self.mode);
        }

        Storage.close(1);
        if (self.mode == 4) {
            self.unlockAvailable = false;
            // Levels 15 and 31 offer the continue page when the next level is still locked, and
            // level 47 when medal tier 3 is not yet stored.
            if (self.level < 48 && (self.level == 15 || self.level == 31 || self.level == 47)) {
                if (self.level == 47) {
                    int levelMedal = 0;
                    Storage.open(1);
                    if (!Storage.stores[1].exists()) {
                        Storage.stores[1].create();
                    }

                    if (Storage.stores[1].load()) {
                        levelMedal = Storage.scores.getMedal(4);
                    }

                    Storage.close(1);
                    if (levelMedal < 3) {
                        self.unlockAvailable = true;
                    }
                    return;
                }
                boolean nextLocked = false;
                Storage.open(2);
                if (!Storage.stores[2].exists()) {
                    Storage.stores[2].create();
                }

                if (Storage.stores[2].load()) {
                    nextLocked = Storage.levels.isLocked(self.level + 1);
                }

                Storage.close(2);
                if (nextLocked) {
                    self.unlockAvailable = true;
                }
            }
        }
    }

    /**
     * A system pause stops the sound, freezes the round and shows the pause overlay.
     */
    public final void pause() {
        GameCanvas.sound.stopAll();
        this.showingMenu = true;
        this.paused = true;
    }

    public final void resume() {
        this.showingMenu = false;
    }

    /**
     * Sprite burst: pieces live 5 + randomInt(lifeRange) and get a random frame; each quarter of
     * them flies into its own quadrant, so 100 pieces go 25 down-right, 25 down-left, 25 up-left
     * and 25 up-right.
     */
    private void spawnPieces(int x, int y, int unused, int lifeRange, int count) {
        GameScreen self = this;
        int range = self.sparkRange;

        for (int i = 0; i < count; ++i) {
            int life = 5 + Rng.randomInt(lifeRange);
            int frame = Rng.randomInt(12);
            int velocityX;
            int velocityY;
            // each quarter of the pieces flies into a different quadrant
            if (i < count >> 2) {
                velocityX = Rng.randomInt(range);
                velocityY = Rng.randomInt(range);
            } else if (i < count >> 1) {
                velocityX = -Rng.randomInt(range);
                velocityY = Rng.randomInt(range);
            } else if (i < (count >> 1) + (count >> 2)) {
                velocityX = -Rng.randomInt(range);
                velocityY = -Rng.randomInt(range);
            } else {
                velocityX = Rng.randomInt(range);
                velocityY = -Rng.randomInt(range);
            }

            Particles.spawnSprite(x, y, velocityX, velocityY, 0, 0, self.bonusSprite, frame, life);
        }
    }
}
