package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.game.GameAssets;
import sk.minotra.gfx.FramePainter;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

public final class SlotMachine {
    private Rect leftPanelRect;
    private Rect rightPanelRect;
    public Rect centerButtonRect;
    private Rect[] holdRects = new Rect[3];
    /**
     * Eighteen payline number labels: indexes 0 to 8 are the left column from top to bottom and 9
     * to 17 the right column; SlotTables.lineLabels gives the line number, 1 to 9, shown by each.
     */
    private Rect[] paylineRects = new Rect[18];
    /**
     * Counter box in the first column of the bottom panel, where paintPayoutValue draws
     * displayedWin and from which startCashOut launches the coins.
     */
    private Rect reelWindowRect;
    /**
     * Counter boxes in columns 1 to 3 of the bottom panel, showing lineCount, betPerLine and
     * totalBet in that order.
     */
    private Rect[] reelRects = new Rect[3];
    /**
     * Counter box in the last column, where displayedCredits is drawn and where every cash-out
     * coin ends its flight.
     */
    private Rect thirdReelRect;
    /**
     * Card box between the gamble buttons; its centre anchors the card sprite, the result overlay
     * and the effect spawned on a won gamble.
     */
    private Rect topDisplayRect;
    public Rect leftButtonRect;
    public Rect bottomButtonRect;
    public Rect lineButtonRect;
    public Rect maxBetRect;
    public Rect collectRect;
    public Rect plusButtonRect;
    public Rect minusButtonRect;
    /**
     * Win of the current round: set by evaluateSpin, doubled or zeroed by the gamble, and zeroed
     * by startCashOut once it is sent to the credits.
     */
    public int winAmount = 0;
    public int lineCount = 0;
    public int betPerLine = 0;
    public int totalBet = 0;
    public int credits = 0;
    /**
     * The values actually drawn in the win and credit counters; stepDisplay rolls them toward
     * winAmount and credits, and tickWinDisplay waits until they match.
     */
    public int displayedWin = 0;
    public int displayedCredits = 0;
    /**
     * Hidden gamble card drawn by rollPickIndex before the player chooses: 9 to 16 wins on high, 1
     * to 8 on low, and 0 after a full reset. It is also the card sprite frame shown when the
     * result is revealed.
     */
    public int pickIndex = 0;
    /**
     * 0 is idle, where stake, lines, spin and holds react; 1 lasts from startIdle until
     * evaluation; 2 holds the result and bonus steps selected by subState.
     */
    public int gameState = 0;
    /**
     * Step within state 2: 0 hold offer, 1 result blink, 2 win display, 3 gamble choice, 4 gamble
     * result, 5 wait before a free spin; updateMovingCoins also checks 6, and resetToIdle sets -1.
     */
    public int subState = 0;
    public int spare = 0;
    private int betDownTimer = 0;
    private int betUpTimer = 0;
    private int betDownStep = 0;
    private int betUpStep = 0;
    private int winBoxW = 0;
    private int winBoxH = 0;
    private int winBoxX = 0;
    private int winBoxY = 0;
    private int lineBoxW = 0;
    private int lineBoxH = 0;
    private int lineBoxX = 0;
    private int lineBoxY = 0;
    private int leftPanelX = 0;
    private int rightPanelX = 0;
    private int centerButtonX = 0;
    /**
     * Centre x of the five bottom-panel columns, shared by the counters, their captions and the
     * buttons below them.
     */
    private int[] reelColumnX;
    private int lineCountX = 0;
    private int betX = 0;
    private int bottomButtonX = 0;
    private int lineButtonX = 0;
    private int maxBetX = 0;
    private int leftButtonX = 0;
    private int collectX = 0;
    private int panelY = 0;
    private int holdY = 0;
    private int labelY = 0;
    private int reelRowY = 0;
    private int centerY = 0;
    private int highButtonY = 0;
    private int lowButtonY = 0;
    private int bottomButtonY = 0;
    private int betButtonsY = 0;
    private int leftButtonY = 0;
    private int collectY = 0;
    private int topDisplayW = 0;
    private int topDisplayH = 0;
    public int reelCenterY = 0;
    private int mainX = 0;
    private int mainY = 0;
    /**
     * Centre x of the three reel columns, also used as the bend points of the slanted paylines.
     */
    private int[] reelXs;
    /**
     * Row centres indexed by row: 0 bottom, 1 middle, 2 top, and 3 one row above the window for
     * the symbol scrolling in.
     */
    private int[] reelYs;
    private int reelAreaTop = 0;
    private int reelAreaHeight = 0;
    /**
     * Ten-slot symbol rings, one per reel; -1 marks a slot not yet filled, which paintReels skips.
     */
    public int[] reel0Symbols;
    public int[] reel1Symbols;
    public int[] reel2Symbols;
    /**
     * For each reel, the ring slot drawn in the bottom row; the middle and top rows show the next
     * two slots, wrapping at 10.
     */
    public int[] reelStops;
    /**
     * For each reel, the downward scroll in pixels within the current row; spinReel takes rowStep
     * off whenever it reaches rowStep.
     */
    public int[] reelOffsets;
    private int rowStep = 0;
    private int slideSpeed = 0;
    /**
     * Milliseconds of free spinning left; tickReelStop holds it at 1 while waiting for row
     * alignment, and at or below zero the reels are being stopped.
     */
    public int reelStopTimer;
    private int symbolIndex = 0;
    private int lineThickness = 0;
    public int spinStep = 0;
    /**
     * Calls to wait after one reel stops before the next may stop.
     */
    public int reelDelay = 0;
    /**
     * Per reel vertical pixel offset added when painting: negative lifts the reel just before a
     * spin, positive drops it as it lands, zero at rest.
     */
    public int[] holdTimers = new int[3];
    /**
     * Calls left before the matching holdTimers offset is cleared by tickHolds.
     */
    public int[] holdDurations = new int[3];
    /**
     * Pay multiplier each line won in the last evaluation, 0 for a line that did not win.
     */
    public int[] lineFrames = new int[9];
    public int scatterCount = 0;
    public int bonusCount = 0;
    private int bonusBlinkTimer = 0;
    public int pulseCounter = 0;
    public int winTimer = 0;
    private int collectTimer = 0;
    /**
     * Running sums of SlotTables.reelWeights; spinReel picks the first index whose sum is above a
     * random roll.
     */
    private int[] cumWeights;
    private int totalWeight = 0;
    int roundTimer = 0;
    private int blinkTimer = 0;
    private int autoSpinTimer = 0;
    private int autoSpinCount = 0;
    /**
     * Free spin count shown on the right panel: raised by scatters in evaluateSpin, lowered by one
     * per free spin in onSpinPressed, capped at 99.
     */
    public int gambleStake = 0;
    public boolean[] holdPressed = new boolean[3];
    private int blinkTimer2 = 0;
    public int winLevel = 0;
    public int[] lineFlashTimers = new int[9];
    public int displayStepUp = 0;
    public int displayStepDown = 0;
    /**
     * Flash timers for the five counters, indexed in paintPayoutValue's order (0 win, 1 lines, 2
     * bet, 3 total, 4 credits).
     */
    private int[] bannerTimers = new int[5];
    int winFlashTimer = 0;
    private int bannerFlag2Timer = 0;
    private int rightPanelTimer = 0;
    private int coinShift = 0;
    private int coinStepX = 0;
    private int coinStepY = 0;
    public int[] coinX = new int[3];
    public int[] coinY = new int[3];
    public int[] coinTargetX = new int[3];
    public int[] coinTargetY = new int[3];
    public int[] coinFrames = new int[3];
    /**
     * Amount in flight during a cash-out; added to credits when the first coin lands, then zeroed.
     */
    public int pendingCashOut = 0;
    /**
     * Largest line multiplier of the last evaluation, starting at 1; doubled by a won gamble and
     * graded into winLevel by startPickBonus.
     */
    public int maxWinTier = 0;
    public int evaluateTimer = 0;
    private int labelOffsetY = 0;
    private int titleOffsetY = 0;
    private int subtitleOffsetY = 0;
    private int counterBgMaxY = 0;
    private int counterBgStep = 0;
    private int cashPanelY = 0;
    public boolean spinButtonOn = false;
    public boolean linesButtonOn = false;
    public boolean betDownOn = false;
    public boolean betUpOn = false;
    public boolean holdsEnabled = false;
    public boolean collectOn = false;
    public boolean highOn = false;
    public boolean lowOn = false;
    public boolean[] reelHeld = new boolean[3];
    public boolean reelsSpinning = false;
    public boolean betUpHeld = false;
    public boolean betDownHeld = false;
    public boolean pendingWin = false;
    public boolean autoSpinFlag = false;
    public boolean autoSpinFlag2 = false;
    public boolean[] reelSpinFlags = new boolean[3];
    public boolean[] scatterFlags = new boolean[9];
    public boolean[] bonusFlags = new boolean[9];
    public boolean[] winLines = new boolean[9];
    /**
     * Nine grid cells, index row * 3 + reel with row 0 at the bottom, which paintReels draws with
     * lit frames while reelVisible is set.
     */
    public boolean[] highlightFlags = new boolean[9];
    public boolean reelVisible = true;
    public boolean roundActive = false;
    public boolean blinkOn = true;
    public boolean autoSpinBlink = true;
    public boolean pendingAction = false;
    public boolean pendingAction2 = false;
    public boolean pointerFlagDown = false;
    public boolean pointerFlag2Down = false;
    public boolean pendingAction5Flag = false;
    public boolean pendingAction6 = false;
    public boolean pendingAction7 = false;
    public boolean pointerFlagPayline = false;
    public boolean bonusMode = false;
    public boolean winPending = false;
    public boolean collectPending = false;
    public boolean winDisplayFlag = false;
    public boolean resultShown = false;
    public boolean resultTimerActive = false;
    /**
     * Lines whose coloured stroke paintPaylines draws; tickFlashes clears them when their timer
     * runs out.
     */
    public boolean[] lineWinFlags = new boolean[9];
    /**
     * Eighteen entries, but this class only ever sets entries 0 to 8, through markWinLines; a set
     * entry lights that line's labels and keeps tickFlashes from ending the line.
     */
    public boolean[] lineFlashFlags = new boolean[18];
    private boolean[] bannerActive = new boolean[5];
    boolean bannerFlag = false;
    public boolean bannerFlag2 = false;
    private boolean rightPanelFlag = false;
    public boolean spinRequested = false;
    public boolean coinsActive = false;
    private boolean cashPanelShown = false;
    public boolean[] highlightDone = new boolean[9];
    public boolean visible = true;
    private boolean initialized = false;
    private int holdTimer = 200;
    /**
     * Position of the hold button chase: -3 to -1 is a dark pause, 0 to 2 lights that hold.
     */
    private int holdIndex = -3;
    private int holdOffset = 0;
    /**
     * Calls left after the last landing bounce before the spin sound gives way to music.
     */
    private int holdShowTimer = 0;
    /**
     * Scratch lists of ring slots reused by spinReel on every call.
     */
    private int[] stopRow0 = new int[10];
    private int[] stopRow1 = new int[10];
    private int[] stopRow2 = new int[10];
    private int repeatTimer = 0;
    /**
     * Set by tickReelStop when all reels stop; tells tickHolds to switch the spin sound to music
     * unless evaluateSpin did it first.
     */
    private boolean soundPending = false;
    private Rect tempRect = null;

    /**
     * Ends a round: every held reel is released and reelVisible is cleared, which turns off the
     * lit symbol frames. With full set it also hides the card result, clears pickIndex and returns
     * to state 0 through resetToIdle; the partial form, used by startIdle, leaves the state to its
     * caller. clampStake runs last in both forms so the stake fits the credits before the next
     * spin.
     */
    public final void reset(boolean full) {
        System.gc();
        for (int i = 0; i < 3; i++) {
            if (reelHeld[i]) {
                reelHeld[i] = false;
            }
        }
        reelVisible = false;
        if (full) {
            resultShown = false;
            resultTimerActive = false;
        }
        if (full) {
            pickIndex = 0;
        }
        if (full) {
            resetToIdle();
        }
        clampStake();
    }

    /**
     * Computes every screen position once, guarded by initialized; later calls return at once. The
     * bottom panel rows (labelY, reelRowY, the button rows) come first, then the five columns,
     * then the rectangles built from both, then the reel grid, the weight tables and the payline
     * labels. It also resets banners, holds and line flags and empties the symbol rings, so it has
     * to run before the first spin.
     */
    public final void layoutScreen() {
        if (!initialized) {
            initialized = true;
            for (int i = 0; i < 5; i++) {
                bannerTimers[i] = 0;
                bannerActive[i] = false;
            }
            winFlashTimer = 0;
            bannerFlag = false;
            bannerFlag2Timer = 0;
            bannerFlag2 = false;
            rightPanelTimer = 0;
            rightPanelFlag = false;
            // Centres the reel frame horizontally on the screen and vertically on reelCenterY;
            // mainX and mainY are its top-left corner.
            reelCenterY = GameAssets.reelCenterY;
            mainX = (MainCanvas.width >> 1) - (GameAssets.reelFrame.getWidth() >> 1);
            mainY = reelCenterY - (GameAssets.reelFrame.getHeight() >> 1);
            // The top panels are centred halfway between the top margin and the top of the reel
            // frame.
            panelY = GameAssets.topMargin + ((mainY - GameAssets.topMargin) >> 1);
            // The hold buttons are centred in the gap between the bottom of the reel frame and the
            // bottom panel, then raised by a sixteenth of their height, and by a further eighth on
            // screens under 220 pixels high.
            holdY = reelCenterY + (GameAssets.reelFrame.getHeight() >> 1)
                    + ((GameAssets.bottomPanelTop - (reelCenterY + (GameAssets.reelFrame.getHeight() >> 1))) >> 1);
            holdY -= GameAssets.holdOnImage.getHeight() >> 4;
            if ((MainCanvas.width < 240 || MainCanvas.height < 320) && MainCanvas.height < 220) {
                holdY -= GameAssets.holdOnImage.getHeight() >> 3;
            }
            // gap is 3/16 of the card sprite height; a quarter of it, at least 2 pixels, borders
            // the card box, and it also sets the height kept for the button rows. A 64-pixel card
            // gives gap 12, border 3 and a 67-pixel box.
            int gap = (GameAssets.gambleCardSprite.getHeight() >> 3) + (GameAssets.gambleCardSprite.getHeight() >> 4);
            int border = gap >> 2;
            if (border < 2) {
                border = 2;
            }
            topDisplayW = GameAssets.gambleCardSprite.getWidth() + border;
            topDisplayH = GameAssets.gambleCardSprite.getHeight() + border;
            int fontHeight = GameAssets.fontNormal.getLineHeight();
            int counterHeight = GameAssets.counterSprite.getHeight();
            int buttonArea = topDisplayH + gap * 3;
            // Smaller size classes keep less height for buttons: 1.5 gaps less from 240 × 320 up
            // to 320 × 480 and on screens under 220 high, one gap less above 260 high, two gaps
            // less otherwise.
            if (MainCanvas.width < 320 || MainCanvas.height < 480) {
                if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                    buttonArea -= gap + (gap >> 1);
                } else if (MainCanvas.height < 220) {
                    buttonArea -= gap + (gap >> 1);
                } else if (MainCanvas.height > 260) {
                    buttonArea -= gap;
                } else {
                    buttonArea -= gap << 1;
                }
            }
            // free vertical space of the bottom panel, shared by four gaps
            int rowPad = (GameAssets.bottomPanelHeight - (fontHeight + counterHeight + buttonArea)) / 4;
            // At least 1 pixel, so the rows stay apart even when the panel is too short for them.
            if (rowPad < 1) {
                rowPad = 1;
            }
            // labelY is the centre of the caption row, one pad below the top of the bottom panel.
            labelY = GameAssets.bottomPanelTop + rowPad + (fontHeight >> 1);
            if (MainCanvas.width < 240 || MainCanvas.height < 320) {
                if (MainCanvas.height > 260) {
                    labelY -= 4;
                } else if (MainCanvas.height < 220) {
                    labelY -= 5;
                }
            }
            // reelRowY, the centre of the counter row, is taken from labelY before the shift
            // below, so moving the captions down does not move the counters.
            reelRowY = labelY + (fontHeight >> 1) + rowPad + (counterHeight >> 1);
            int halfCounter = counterHeight >> 1;
            if (rowPad > halfCounter) {
                labelY += rowPad - halfCounter;
            }
            // These 2 extra pixels only reach the button rows computed next; the rows already
            // placed keep the smaller pad.
            if ((MainCanvas.width < 320 || MainCanvas.height < 480) && MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                rowPad += 2;
            }
            // vPad insets the outer buttons from the edges of the button area: 3/16 of a gamble
            // button high, 1/32 more on the 320 × 480 and 360 × 640 classes, 1/16 less on the 240
            // × 320 class or on screens at most 260 high.
            int vPad = (GameAssets.gambleSprite.getHeight() >> 3) + (GameAssets.gambleSprite.getHeight() >> 4);
            if (MainCanvas.width < 480 || MainCanvas.height < 800) {
                if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                    vPad += GameAssets.gambleSprite.getHeight() >> 5;
                } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
                    vPad += GameAssets.gambleSprite.getHeight() >> 5;
                } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320 || MainCanvas.height <= 260) {
                    vPad -= GameAssets.gambleSprite.getHeight() >> 4;
                }
            }
            // Upper buttons hang from centerY - buttonSpread (their top edge) and lower ones rest
            // on centerY + buttonSpread (their bottom edge), so buttons of different heights line
            // up by their outer edges.
            int buttonsCenterY = reelRowY + (counterHeight >> 1) + rowPad + (buttonArea >> 1);
            int buttonSpread = (buttonArea >> 1) - vPad;
            // The counter row is raised by a quarter of the font height only after the button area
            // below was placed from it.
            reelRowY -= fontHeight >> 2;
            if ((MainCanvas.width < 320 || MainCanvas.height < 480) && MainCanvas.width >= 240 && MainCanvas.height >= 320
                    && MainCanvas.height <= 320) {
                reelRowY += 2;
            }
            centerY = buttonsCenterY;
            highButtonY = centerY - buttonSpread + (GameAssets.gambleSprite.getHeight() >> 1);
            lowButtonY = centerY + buttonSpread - (GameAssets.gambleSprite.getHeight() >> 1);
            bottomButtonY = centerY - buttonSpread + (GameAssets.linesImage.getHeight() >> 1);
            betButtonsY = centerY + buttonSpread - (GameAssets.betSprite.getHeight() >> 1);
            leftButtonY = centerY + buttonSpread - (GameAssets.spinImage.getHeight() >> 1);
            collectY = centerY - buttonSpread + (GameAssets.collectImage.getHeight() >> 1);
            if (MainCanvas.width < 320 || MainCanvas.height < 480) {
                if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                    betButtonsY += 2;
                } else {
                    leftButtonY--;
                }
            }
            // The left panel sits one panelPad inside the left edge of the reel frame and the menu
            // button one panelPad inside the right edge.
            int panelPad = GameAssets.menuImage.getWidth() >> 3;
            int panelLeft = mainX + panelPad;
            int panelRight = mainX + GameAssets.reelFrame.getWidth() - panelPad;
            leftPanelX = panelLeft + (GameAssets.panelImage.getWidth() >> 1);
            rightPanelX = panelRight - (GameAssets.panelImage.getWidth() >> 1);
            if ((MainCanvas.width < 480 || MainCanvas.height < 800) && (MainCanvas.width < 360 || MainCanvas.height < 640)
                    && (MainCanvas.width < 320 || MainCanvas.height < 480)
                    && (MainCanvas.width < 240 || MainCanvas.height < 320)) {
                leftPanelX -= 4;
                rightPanelX += 4;
            }
            int panelsWidth = (GameAssets.panelImage.getWidth() << 1) + GameAssets.menuImage.getWidth();
            int horizontalSpace = (GameAssets.reelFrame.getWidth() - panelsWidth) >> 1;
            // Replaces the position set above: the right panel now starts horizontalSpace after
            // the left panel, leaving roughly that much space between each neighbour across the
            // frame width.
            rightPanelX = panelLeft + GameAssets.panelImage.getWidth() + horizontalSpace
                    + (GameAssets.panelImage.getWidth() >> 1);
            centerButtonX = panelRight - (GameAssets.menuImage.getWidth() >> 1);
            // Keeps at least two panelPad between neighbours, pulling the left panel left of the
            // right one, and pushing the menu button right of it, when they would come closer.
            if (leftPanelX + (GameAssets.panelImage.getWidth() >> 1) > rightPanelX
                    - (GameAssets.panelImage.getWidth() >> 1) - (panelPad << 1)) {
                leftPanelX = rightPanelX - GameAssets.panelImage.getWidth() - (panelPad << 1);
            }
            if (centerButtonX - (GameAssets.menuImage.getWidth() >> 1) < rightPanelX
                    + (GameAssets.panelImage.getWidth() >> 1) + (panelPad << 1)) {
                centerButtonX = rightPanelX + (GameAssets.panelImage.getWidth() >> 1)
                        + (GameAssets.menuImage.getWidth() >> 1) + (panelPad << 1);
            }
            if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                centerButtonX += horizontalSpace >> 1;
            }
            // Five columns: the end ones are as wide as the spin image and the three inner ones as
            // wide as a gamble button. columnGap splits the spare safe width by six, but only four
            // gaps lie between columns, so the other two become margin. Example: spin 50, gamble
            // 40, safe width 300, sidePad 10 and screen width 320 give rowWidth 220, columnGap
            // (300 - 20 - 220) / 6 = 10, startX 160 - 130 = 30, and centres 55, 110, 160, 210,
            // 265.
            int sidePad = GameAssets.menuImage.getWidth() >> 2;
            int buttonWidth = GameAssets.spinImage.getWidth();
            int labelWidth = GameAssets.gambleSprite.getWidth();
            if (MainCanvas.width < 240 || MainCanvas.height < 320) {
                labelWidth += 3;
                if (MainCanvas.width >= 240) {
                    labelWidth += 2;
                }
            }
            int rowWidth = (buttonWidth << 1) + labelWidth * 3;
            int columnGap = (GameAssets.safeWidth - (sidePad << 1) - rowWidth) / 6;
            int startX = (MainCanvas.width >> 1) - ((rowWidth + (columnGap << 2)) >> 1);
            reelColumnX = new int[5];
            reelColumnX[0] = startX + (buttonWidth >> 1);
            reelColumnX[1] = reelColumnX[0] + (buttonWidth >> 1) + columnGap + (labelWidth >> 1);
            reelColumnX[2] = reelColumnX[1] + columnGap + labelWidth;
            reelColumnX[3] = reelColumnX[2] + columnGap + labelWidth;
            reelColumnX[4] = reelColumnX[3] + (labelWidth >> 1) + columnGap + (buttonWidth >> 1);
            // The win box frames the card box and the high/low buttons, reaching from startX to
            // the right edge of column 1 less winBoxPad; its height is the whole button area.
            int winBoxPad = (GameAssets.gambleSprite.getWidth() >> 2) + (GameAssets.gambleSprite.getWidth() >> 4);
            winBoxW = reelColumnX[1] + (labelWidth >> 1) - startX - winBoxPad;
            winBoxH = buttonArea;
            winBoxX = startX + (winBoxW >> 1) - (GameAssets.gambleSprite.getWidth() >> 5);
            winBoxY = buttonsCenterY;
            int cardPad = GameAssets.gambleSprite.getWidth() >> 4;
            int gamblePad = GameAssets.gambleSprite.getWidth() >> 3;
            // lineCountX is the card box centre, just right of startX; betX is the column of the
            // high and low buttons at the right end of the win box.
            lineCountX = startX + ((topDisplayW + gap) >> 1) + cardPad;
            betX = startX + winBoxW - (GameAssets.gambleSprite.getWidth() >> 1) - gamblePad;
            int buttonShift = (GameAssets.gambleSprite.getWidth() >> 3) + (GameAssets.gambleSprite.getWidth() >> 4);
            // The lines button sits halfway between columns 2 and 3, the two bet buttons under
            // columns 2 and 3, and spin and collect under column 4, all shifted left by
            // buttonShift.
            bottomButtonX = reelColumnX[2] + ((reelColumnX[3] - reelColumnX[2]) >> 1) - buttonShift;
            lineButtonX = reelColumnX[2] - buttonShift;
            maxBetX = reelColumnX[3] - buttonShift;
            leftButtonX = reelColumnX[4] - buttonShift;
            collectX = reelColumnX[4] - buttonShift;
            if (MainCanvas.width < 360 || MainCanvas.height < 640) {
                if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
                    lineCountX -= 2;
                } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                    if (MainCanvas.width == 480 && MainCanvas.height == 360) {
                        lineButtonX += 2;
                        maxBetX -= 2;
                    }
                } else if (MainCanvas.width >= 240) {
                    lineButtonX += 2;
                    maxBetX -= 2;
                }
            }
            leftPanelRect = new Rect(leftPanelX - (GameAssets.panelImage.getWidth() >> 1),
                    panelY - (GameAssets.panelImage.getHeight() >> 1), GameAssets.panelImage.getWidth(),
                    GameAssets.panelImage.getHeight());
            rightPanelRect = new Rect(rightPanelX - (GameAssets.panelImage.getWidth() >> 1),
                    panelY - (GameAssets.panelImage.getHeight() >> 1), GameAssets.panelImage.getWidth(),
                    GameAssets.panelImage.getHeight());
            // The menu button's bottom edge is aligned with the bottom of the two panels.
            centerButtonRect = new Rect(centerButtonX - (GameAssets.menuImage.getWidth() >> 1),
                    panelY + (GameAssets.panelImage.getHeight() >> 1) - GameAssets.menuImage.getHeight(),
                    GameAssets.menuImage.getWidth(), GameAssets.menuImage.getHeight());
            // The five counter boxes share the counter row: the end ones as wide as the spin
            // image, the middle three as wide as a gamble button.
            reelWindowRect = new Rect(reelColumnX[0] - (buttonWidth >> 1), reelRowY - (counterHeight >> 1),
                    buttonWidth, counterHeight);
            for (int i = 0; i < 3; i++) {
                reelRects[i] = new Rect(reelColumnX[i + 1] - (labelWidth >> 1), reelRowY - (counterHeight >> 1),
                        labelWidth, counterHeight);
            }
            thirdReelRect = new Rect(reelColumnX[4] - (buttonWidth >> 1), reelRowY - (counterHeight >> 1),
                    buttonWidth, counterHeight);
            topDisplayRect = new Rect(lineCountX - (topDisplayW >> 1), centerY - (topDisplayH >> 1), topDisplayW,
                    topDisplayH);
            leftButtonRect = new Rect(leftButtonX - (GameAssets.spinImage.getWidth() >> 1),
                    leftButtonY - (GameAssets.spinImage.getHeight() >> 1), GameAssets.spinImage.getWidth(),
                    GameAssets.spinImage.getHeight());
            bottomButtonRect = new Rect(bottomButtonX - (GameAssets.linesImage.getWidth() >> 1),
                    bottomButtonY - (GameAssets.linesImage.getHeight() >> 1), GameAssets.linesImage.getWidth(),
                    GameAssets.linesImage.getHeight());
            lineButtonRect = new Rect(lineButtonX - (GameAssets.betSprite.getWidth() >> 1),
                    betButtonsY - (GameAssets.betSprite.getHeight() >> 1), GameAssets.betSprite.getWidth(),
                    GameAssets.betSprite.getHeight());
            maxBetRect = new Rect(maxBetX - (GameAssets.betSprite.getWidth() >> 1),
                    betButtonsY - (GameAssets.betSprite.getHeight() >> 1), GameAssets.betSprite.getWidth(),
                    GameAssets.betSprite.getHeight());
            collectRect = new Rect(collectX - (GameAssets.collectImage.getWidth() >> 1),
                    collectY - (GameAssets.collectImage.getHeight() >> 1), GameAssets.collectImage.getWidth(),
                    GameAssets.collectImage.getHeight());
            plusButtonRect = new Rect(betX - (GameAssets.gambleSprite.getWidth() >> 1),
                    highButtonY - (GameAssets.gambleSprite.getHeight() >> 1), GameAssets.gambleSprite.getWidth(),
                    GameAssets.gambleSprite.getHeight());
            minusButtonRect = new Rect(betX - (GameAssets.gambleSprite.getWidth() >> 1),
                    lowButtonY - (GameAssets.gambleSprite.getHeight() >> 1), GameAssets.gambleSprite.getWidth(),
                    GameAssets.gambleSprite.getHeight());
            // The second box frames the lines, bet and spin buttons from the left edge of the
            // lines button to the right edge of the spin button plus lineBoxPad, with the same
            // height and centre row as the win box.
            int lineBoxPad = (GameAssets.gambleSprite.getWidth() >> 2) + (GameAssets.gambleSprite.getWidth() >> 3);
            lineBoxW = leftButtonRect.right() - bottomButtonRect.x + lineBoxPad;
            lineBoxH = winBoxH;
            lineBoxX = bottomButtonRect.x + (lineBoxW >> 1) - (lineBoxPad >> 1);
            lineBoxY = winBoxY;
            // The three hold buttons sit at the screen centre and one holdStep either side, a
            // third of the frame width less a thin border.
            int frameWidth = GameAssets.reelFrame.getWidth();
            int holdPad = (frameWidth >> 6) + (frameWidth >> 7);
            int holdStep = (frameWidth - (holdPad << 1)) / 3 + holdPad;
            int screenCenter = MainCanvas.width >> 1;
            int[] holdXs = {screenCenter - holdStep, screenCenter, screenCenter + holdStep};
            for (int i = 0; i < 3; i++) {
                holdRects[i] = new Rect(holdXs[i] - (GameAssets.holdOnImage.getWidth() >> 1),
                        holdY - (GameAssets.holdOnImage.getHeight() >> 1), GameAssets.holdOnImage.getWidth(),
                        GameAssets.holdOnImage.getHeight());
                holdPressed[i] = true;
            }
            int reelFrameWidth = GameAssets.reelFrame.getWidth();
            int reelFrameHeight = GameAssets.reelFrame.getHeight();
            // Columns are a third of the frame width less 1/34 at each side; rows a third of the
            // height less 1/26 at the top and 1/31 at the bottom. A 300-pixel frame gives pads 11
            // and 9 and rowHeight (300 - 20) / 3 = 93, so rows sit at reelCenterY + 93,
            // reelCenterY, reelCenterY - 93, and -186 for the entering symbol.
            int reelTop = reelCenterY - (reelFrameHeight >> 1);
            int columnStep = (reelFrameWidth - ((reelFrameWidth / 34) << 1)) / 3;
            int reelsCenterX = MainCanvas.width >> 1;
            int topPad = reelFrameHeight / 26;
            int bottomPad = reelFrameHeight / 31;
            reelXs = new int[]{reelsCenterX - columnStep, reelsCenterX, reelsCenterX + columnStep};
            int centerRow = reelCenterY;
            int rowHeight = (GameAssets.reelFrame.getHeight() - topPad - bottomPad) / 3;
            reelYs = new int[]{centerRow + rowHeight, centerRow, centerRow - rowHeight, centerRow - (rowHeight << 1)};
            rowStep = rowHeight;
            // A reel moves half a row per call, at least 4 pixels, so it crosses a row in about
            // two calls; tickReelStop's alignment window is this wide.
            slideSpeed = rowStep >> 1;
            if (slideSpeed < 4) {
                slideSpeed = 4;
            }
            reelAreaTop = reelTop + topPad;
            reelAreaHeight = GameAssets.reelFrame.getHeight() - topPad - bottomPad;
            reel0Symbols = new int[10];
            reel1Symbols = new int[10];
            reel2Symbols = new int[10];
            // Every ring slot starts empty; spinReel fills the slots one by one as the reels
            // scroll.
            for (int i = 0; i < 10; i++) {
                reel0Symbols[i] = -1;
                reel1Symbols[i] = -1;
                reel2Symbols[i] = -1;
            }
            reelStops = new int[3];
            reelOffsets = new int[3];
            reelHeld = new boolean[3];
            holdTimer = 200;
            holdIndex = -3;
            // If the weights began 5, 3, 2 the sums would begin 5, 8, 10, and a roll of 6 would
            // pick index 1.
            cumWeights = new int[11];
            for (int i = 0; i < 11; i++) {
                if (i == 0) {
                    cumWeights[i] = SlotTables.reelWeights[0];
                } else {
                    cumWeights[i] = cumWeights[i - 1] + SlotTables.reelWeights[i];
                }
            }
            // totalWeight sums the whole table, which equals cumWeights[10] when the table has
            // eleven entries.
            totalWeight = 0;
            for (int i = 0; i < SlotTables.reelWeights.length; i++) {
                totalWeight += SlotTables.reelWeights[i];
            }
            // The same running sums are built for the tutorial's own weight table, which spinReel
            // uses at tutorial step 13.
            Tutorial tutorial = GameAssets.tutorial;
            tutorial.cumulativeWeights = new int[11];
            for (int i = 0; i < 11; i++) {
                if (i == 0) {
                    tutorial.cumulativeWeights[i] = SlotTables.tutorialWeights[0];
                } else {
                    tutorial.cumulativeWeights[i] = tutorial.cumulativeWeights[i - 1] + SlotTables.tutorialWeights[i];
                }
            }
            tutorial.totalWeight = 0;
            for (int i = 0; i < SlotTables.tutorialWeights.length; i++) {
                tutorial.totalWeight += SlotTables.tutorialWeights[i];
            }
            // Nine labels per side spread over the reel area: lineGap splits the leftover height
            // into eight gaps and lineTop starts so the stack is centred on the frame. The left
            // column is centred between the safe area edge (plus 3/16 of a label) and the reel
            // frame, the right one mirrored.
            int lineW = GameAssets.lineLabelSprite.getWidth();
            int lineH = GameAssets.lineLabelSprite.getHeight();
            int lineGap = (reelAreaHeight - lineH * 9) / 8;
            int lineTop = mainY + (GameAssets.reelFrame.getHeight() >> 1) - ((lineH * 9 + (lineGap << 3)) >> 1);
            int safeLeft = (MainCanvas.width >> 1) - (GameAssets.safeWidth >> 1) + (lineW >> 3) + (lineW >> 4);
            int leftCenter = safeLeft + ((mainX - safeLeft) >> 1);
            int[] lineCenters = {leftCenter, MainCanvas.width - leftCenter};
            int[] lineLefts = {lineCenters[0] - (lineW >> 1), lineCenters[1] - (lineW >> 1)};
            for (int i = 0; i < 9; i++) {
                paylineRects[i] = new Rect(lineLefts[0], lineTop, lineW, lineH);
                paylineRects[i + 9] = new Rect(lineLefts[1], lineTop, lineW, lineH);
                lineTop += lineH + lineGap;
            }
            for (int i = 0; i < 18; i++) {
                lineFlashFlags[i] = false;
            }
            for (int i = 0; i < 9; i++) {
                lineFlashTimers[i] = 0;
                lineWinFlags[i] = false;
            }
            // Stroke thickness is an eighth of a label height, at least 1, one pixel thicker below
            // 360 × 640.
            lineThickness = lineH >> 3;
            if (lineThickness < 1) {
                lineThickness = 1;
            }
            if (MainCanvas.width < 360 || MainCanvas.height < 640) {
                lineThickness++;
            }
            // Text offsets grow with the size class; each return skips the smaller classes below
            // it.
            labelOffsetY = 1;
            if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
                titleOffsetY = 3;
                subtitleOffsetY = 3;
                return;
            }
            if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                titleOffsetY = 2;
                subtitleOffsetY = 2;
                return;
            }
            titleOffsetY = 1;
            subtitleOffsetY = 1;
        }
    }

    /**
     * Turns every button off and restarts the lighting sequence that tickWinDisplay runs one
     * button per 120 ms; during free spins the blink phase is left unchanged.
     */
    private void resetRound() {
        spinButtonOn = false;
        linesButtonOn = false;
        betDownOn = false;
        betUpOn = false;
        collectOn = false;
        highOn = false;
        lowOn = false;
        roundTimer = 120;
        roundActive = true;
        if (!bonusMode) {
            blinkTimer = 300;
            blinkOn = true;
        }
    }

    // lights the buttons one after another once the counters have settled
    public final void tickWinDisplay(long dt) {
        // Nothing happens until both counters have rolled to their targets. In state 0 the order
        // is lines, bet down, bet up, spin; in gamble subState 3 it is high, low, collect; the
        // expiry after the last one clears roundActive, which lets lit buttons blink and banner
        // timers run. In state 1 roundActive clears at the first expiry, while in state 2 outside
        // subState 3 it stays set.
        if (winAmount == displayedWin && credits == displayedCredits && roundActive) {
            roundTimer = (int) (roundTimer - dt);
            if (roundTimer <= 0) {
                if (gameState == 0) {
                    if (!linesButtonOn) {
                        linesButtonOn = true;
                        roundTimer = 120;
                        return;
                    }
                    if (!betDownOn) {
                        betDownOn = true;
                        roundTimer = 120;
                        return;
                    }
                    if (!betUpOn) {
                        betUpOn = true;
                        roundTimer = 120;
                        return;
                    }
                    if (!spinButtonOn) {
                        spinButtonOn = true;
                        roundTimer = 120;
                        return;
                    }
                    roundActive = false;
                    return;
                }
                if (gameState == 2) {
                    if (subState == 3) {
                        if (!highOn) {
                            highOn = true;
                            roundTimer = 120;
                            return;
                        }
                        if (!lowOn) {
                            lowOn = true;
                            roundTimer = 120;
                            return;
                        }
                        if (!collectOn) {
                            collectOn = true;
                            roundTimer = 120;
                            return;
                        }
                        roundActive = false;
                        return;
                    }
                } else {
                    roundActive = false;
                }
            }
        }
    }

    /**
     * While holds are on in state 0 and at most one reel is held, holdIndex steps every 200 ms
     * through -3, -2, -1, 0, 1, 2 and back to -3; paintHoldButtons lights the hold whose index
     * matches, giving a 600 ms dark pause and then each hold in turn. A held reel's index is
     * passed over by an extra step. In any other state the chase is reset to the start of its dark
     * phase.
     */
    public final void tickHoldTimer(long dt) {
        if (gameState == 0 && holdsEnabled) {
            int heldCount = 0;
            for (int i = 0; i < 3; i++) {
                if (reelHeld[i]) {
                    heldCount++;
                }
            }
            if (heldCount <= 1 && holdIndex < 3) {
                holdTimer = (int) (holdTimer - dt);
                if (holdTimer <= 0) {
                    holdTimer = 200;
                    holdIndex++;
                    if (holdIndex >= 0 && holdIndex <= 2 && reelHeld[holdIndex]) {
                        holdIndex++;
                    }
                    if (holdIndex >= 3) {
                        holdIndex = -3;
                    }
                }
            }
            return;
        }
        holdTimer = 200;
        holdIndex = -3;
    }

    /**
     * Toggles blinkOn every 300 ms in state 0 and in gamble subState 3; buttons already lit by the
     * sequence blink from it, the spin button in the opposite phase to the rest.
     */
    public final void tickBlinkTimer(long dt) {
        boolean shouldTick = false;
        if (gameState == 0) {
            shouldTick = true;
        } else if (gameState == 2 && subState == 3) {
            shouldTick = true;
        }
        if (shouldTick) {
            blinkTimer = (int) (blinkTimer - dt);
            if (blinkTimer <= 0) {
                blinkTimer = 300;
                blinkOn = !blinkOn;
            }
        }
    }

    /**
     * Drives the hold offer of subState 0: autoSpinBlink flips every 200 ms for autoSpinCount
     * flips, with all three holds lit while it is false. At the next expiry the offer ends in
     * state 0 through resetToIdle with holdsEnabled still set, so holds can now be used. From
     * timer 200 and count 4 that is five expiries, about one second.
     */
    public final void tickAutoSpin(long dt) {
        if (gameState == 2 && subState == 0 && holdsEnabled) {
            autoSpinTimer = (int) (autoSpinTimer - dt);
            if (autoSpinTimer <= 0) {
                if (autoSpinCount > 0) {
                    autoSpinTimer = 200;
                    autoSpinBlink = !autoSpinBlink;
                    autoSpinCount--;
                    return;
                }
                autoSpinBlink = false;
                resetToIdle();
            }
        }
    }

    /**
     * Fits the stake to the credits outside the bonus game and free spins: the bet is cut to what
     * the credits cover for lineCount lines and kept within 1 to 1000, and if even bet 1 is too
     * much the line count drops to the credits, or to 1 with none. Examples: 50 credits, 9 lines,
     * bet 10 gives bet 5 and total 45; 5 credits on 9 lines gives bet 1 on 5 lines; 0 credits
     * gives bet 1 on 1 line.
     */
    public final void clampStake() {
        if (!GameAssets.bonus.active && !bonusMode) {
            if (betPerLine * lineCount > credits) {
                betPerLine = credits / lineCount;
            }
            if (betPerLine < 1) {
                betPerLine = 1;
            } else if (betPerLine > 1000) {
                betPerLine = 1000;
            }
            if (betPerLine == 1 && lineCount > credits) {
                if (credits > 0) {
                    lineCount = credits;
                } else {
                    lineCount = 1;
                }
            }
            totalBet = lineCount * betPerLine;
        }
    }

    /**
     * Draws four rows of each reel, lifted or dropped by holdTimers and scrolled by reelOffsets,
     * inside a clip to the reel window so the partly scrolled rows are cut at its edges.
     */
    private void paintReels(Graphics g) {
        g.setClip(0, reelAreaTop, MainCanvas.width, reelAreaHeight);
        for (int i = 0; i < 4; i++) {
            // Row i shows ring slot (i + reelStops) mod 10; row 3 lies above the top row and shows
            // through the clip only while the reel is pushed down mid-scroll.
            symbolIndex = (i + reelStops[0]) % reel0Symbols.length;
            if (reel0Symbols[symbolIndex] != -1) {
                if (holdTimers[0] != 0) {
                    holdOffset = holdTimers[0];
                } else {
                    holdOffset = 0;
                }
                boolean lit = false;
                // Only the three visible rows can be lit, and only while reelVisible is set, which
                // tickPauseTimer toggles to make a win blink.
                if (i <= 2 && highlightFlags[i * 3] && reelVisible) {
                    lit = true;
                }
                if (lit) {
                    GameAssets.symbolSprite.setFrame(SlotTables.litFrames[reel0Symbols[symbolIndex]]);
                } else {
                    GameAssets.symbolSprite.setFrame(SlotTables.symbolFrames[reel0Symbols[symbolIndex]]);
                }
                GameAssets.symbolSprite.setPosition(reelXs[0] - (GameAssets.symbolSprite.getWidth() >> 1),
                        reelYs[i] + reelOffsets[0] + holdOffset - (GameAssets.symbolSprite.getHeight() >> 1));
                GameAssets.symbolSprite.paint(g);
            }
            symbolIndex = (i + reelStops[1]) % reel1Symbols.length;
            if (reel1Symbols[symbolIndex] != -1) {
                if (holdTimers[1] != 0) {
                    holdOffset = holdTimers[1];
                } else {
                    holdOffset = 0;
                }
                boolean lit = false;
                if (i <= 2 && highlightFlags[i * 3 + 1] && reelVisible) {
                    lit = true;
                }
                if (lit) {
                    GameAssets.symbolSprite.setFrame(SlotTables.litFrames[reel1Symbols[symbolIndex]]);
                } else {
                    GameAssets.symbolSprite.setFrame(SlotTables.symbolFrames[reel1Symbols[symbolIndex]]);
                }
                GameAssets.symbolSprite.setPosition(reelXs[1] - (GameAssets.symbolSprite.getWidth() >> 1),
                        reelYs[i] + reelOffsets[1] + holdOffset - (GameAssets.symbolSprite.getHeight() >> 1));
                GameAssets.symbolSprite.paint(g);
            }
            symbolIndex = (i + reelStops[2]) % reel2Symbols.length;
            if (reel2Symbols[symbolIndex] != -1) {
                if (holdTimers[2] != 0) {
                    holdOffset = holdTimers[2];
                } else {
                    holdOffset = 0;
                }
                boolean lit = false;
                if (i <= 2 && highlightFlags[i * 3 + 2] && reelVisible) {
                    lit = true;
                }
                if (lit) {
                    GameAssets.symbolSprite.setFrame(SlotTables.litFrames[reel2Symbols[symbolIndex]]);
                } else {
                    GameAssets.symbolSprite.setFrame(SlotTables.symbolFrames[reel2Symbols[symbolIndex]]);
                }
                GameAssets.symbolSprite.setPosition(reelXs[2] - (GameAssets.symbolSprite.getWidth() >> 1),
                        reelYs[i] + reelOffsets[2] + holdOffset - (GameAssets.symbolSprite.getHeight() >> 1));
                GameAssets.symbolSprite.paint(g);
            }
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * Counts down the lift and landing offsets once per call. When a lift ends and a spin was
     * requested, startIdle sets the reels moving; since toggleHold holds at most two reels,
     * onSpinPressed lifts at least one, so a requested spin starts here. When the last landing
     * ends, holdShowTimer gives two more calls before the spin sound is replaced by looping music,
     * if soundPending is still set.
     */
    public final void tickHolds() {
        boolean liftDone = false;
        boolean landDone = false;
        for (int i = 0; i < 3; i++) {
            // A landing set by tickReelStop with holdDurations 1 is cleared on the second call; a
            // lift from onSpinPressed with holdDurations 3 is cleared on the fourth.
            if (holdTimers[i] > 0) {
                if (holdDurations[i] > 0) {
                    holdDurations[i]--;
                } else {
                    holdTimers[i] = 0;
                    landDone = true;
                }
            } else if (holdTimers[i] < 0) {
                if (holdDurations[i] > 0) {
                    holdDurations[i]--;
                } else {
                    holdTimers[i] = 0;
                    liftDone = true;
                }
            }
        }
        if (liftDone) {
            if (spinRequested) {
                spinRequested = false;
                startIdle();
                return;
            }
        } else if (landDone) {
            // Waits until no reel is still dropped; a reel that lands later runs this check again.
            if (holdShowTimer == 0) {
                int bouncing = 0;
                for (int i = 0; i < 3; i++) {
                    if (holdTimers[i] > 0) {
                        bouncing++;
                    }
                }
                if (bouncing == 0) {
                    holdShowTimer = 2;
                }
                return;
            }
        } else if (holdShowTimer > 0) {
            holdShowTimer--;
            if (holdShowTimer <= 0) {
                holdShowTimer = 0;
                if (soundPending) {
                    soundPending = false;
                    if (Settings.soundEnabled) {
                        MainCanvas.sound.stopAll();
                        MainCanvas.sound.play(SoundIds.MUSIC, -1);
                    }
                }
            }
        }
    }

    /**
     * Runs the spin in two phases. While reelStopTimer is positive it is a time budget in
     * milliseconds and every moving reel slides slideSpeed pixels per call. After it runs out the
     * reels stop from left to right: the first moving reel slides on until it is aligned, then
     * snaps to its row, gets a landing drop and makes the next stop wait 20 calls. Held reels
     * never move.
     */
    public final void tickReelStop(long dt) {
        if (reelsSpinning) {
            if (reelStopTimer > 0) {
                reelStopTimer = (int) (reelStopTimer - dt);
                if (reelStopTimer <= 0) {
                    int refOffset = 0;
                    for (int i = 0; i < 3; i++) {
                        if (!reelHeld[i] && reelSpinFlags[i]) {
                            refOffset = reelOffsets[i];
                            break;
                        }
                    }
                    // keep spinning until the first moving reel is aligned to a row
                    if (rowStep - refOffset > slideSpeed || rowStep < refOffset) {
                        reelStopTimer = 1;
                    }
                }
                if (reelStopTimer > 0) {
                    for (int i = 0; i < 3; i++) {
                        if (!reelHeld[i] && reelSpinFlags[i]) {
                            reelOffsets[i] += slideSpeed;
                            if (reelOffsets[i] >= rowStep) {
                                spinReel(i);
                            }
                        }
                    }
                }
            }
            if (reelStopTimer <= 0) {
                int activeIdx = -1;
                if (reelDelay <= 0) {
                    for (int i = 0; i < 3; i++) {
                        if (!reelHeld[i] && reelSpinFlags[i]) {
                            activeIdx = i;
                            // The alignment window runs from rowStep - slideSpeed up to rowStep.
                            // With rowStep 40 and slideSpeed 20 the offset goes 20, then 40, which
                            // spinReel turns into 0, so the reel stops on a call where it is at
                            // 20; spinReel moves it one row further and the offset is zeroed, so
                            // the symbols sit exactly on the rows.
                            if (rowStep - reelOffsets[i] <= slideSpeed && rowStep >= reelOffsets[i]) {
                                spinReel(i);
                                reelOffsets[i] = 0;
                                reelSpinFlags[i] = false;
                                // Landing drop of half plus an eighth of slideSpeed: 10 + 2 = 12
                                // pixels for slideSpeed 20, held one call.
                                holdTimers[i] = (slideSpeed >> 1) + (slideSpeed >> 3);
                                holdDurations[i] = 1;
                                reelDelay = 20;
                                break;
                            }
                            reelOffsets[i] += slideSpeed;
                            if (reelOffsets[i] >= rowStep) {
                                spinReel(i);
                            }
                            break;
                        }
                    }
                } else {
                    reelDelay--;
                }
                // Reels right of the one being handled keep scrolling; while reelDelay counts,
                // activeIdx stays -1 and every moving reel scrolls.
                for (int i = activeIdx + 1; i < 3; i++) {
                    if (!reelHeld[i] && reelSpinFlags[i]) {
                        reelOffsets[i] += slideSpeed;
                        if (reelOffsets[i] >= rowStep) {
                            spinReel(i);
                        }
                    }
                }
                // All reels stopped: outside the tutorial, evaluateSpin is scheduled 850 ms later
                // through tickPendingWin, and soundPending lets tickHolds switch to music after
                // the last landing.
                if (!reelSpinFlags[0] && !reelSpinFlags[1] && !reelSpinFlags[2]) {
                    if (GameAssets.tutorial.active) {
                        reelsSpinning = false;
                    } else {
                        evaluateTimer = 850;
                        pendingWin = true;
                        reelsSpinning = false;
                    }
                    soundPending = true;
                    return;
                }
            }
        }
    }

    /**
     * Blinks the result in subState 1 by flipping reelVisible every 250 ms. On the eleventh flip,
     * about 2.75 s after startBonusSpin, or on the next flip after onPointer raised pulseCounter
     * to 10, the highlights go dark and the round moves on: the tutorial step, the win display
     * when there is a win, the bonus game when it is armed, or free spins when scatters triggered
     * them.
     */
    public final void tickPauseTimer(long dt) {
        if (gameState == 2 && subState == 1) {
            bonusBlinkTimer = (int) (bonusBlinkTimer - dt);
            if (bonusBlinkTimer <= 0) {
                bonusBlinkTimer = 250;
                reelVisible = !reelVisible;
                pulseCounter++;
                if (pulseCounter > 10) {
                    reelVisible = false;
                    if (GameAssets.tutorial.active) {
                        GameAssets.tutorial.next();
                        return;
                    }
                    if (winAmount > 0) {
                        startPickBonus();
                        return;
                    }
                    if (GameAssets.bonus.active) {
                        GameAssets.bonus.generate();
                        return;
                    }
                    if (bonusMode && scatterCount >= 2) {
                        startCollect();
                    }
                }
            }
        }
    }

    /**
     * Advances a reel by one row: the offset drops by rowStep so the scroll continues, the ring
     * slot that just left the bottom row gets a new random symbol, and reelStops moves on with a
     * wrap at 10. The ring has ten slots and four rows are drawn, so that new symbol enters view
     * from above six calls later.
     */
    public final void spinReel(int reel) {
        reelOffsets[reel] -= rowStep;
        int scatters = 0;
        int bonuses = 0;
        // Each stopRow list counts down through all ten slots of its ring from reelStops, so the
        // loop below visits every slot of the three rings once.
        stopRow0[0] = reelStops[0];
        for (int i = 1; i < 10; i++) {
            stopRow0[i] = stopRow0[i - 1] - 1;
            if (stopRow0[i] < 0) {
                stopRow0[i] = 9;
            }
        }
        stopRow1[0] = reelStops[1];
        for (int i = 1; i < 10; i++) {
            stopRow1[i] = stopRow1[i - 1] - 1;
            if (stopRow1[i] < 0) {
                stopRow1[i] = 9;
            }
        }
        stopRow2[0] = reelStops[2];
        for (int i = 1; i < 10; i++) {
            stopRow2[i] = stopRow2[i - 1] - 1;
            if (stopRow2[i] < 0) {
                stopRow2[i] = 9;
            }
        }
        // Counts raw ids 0 and 2 across all thirty ring slots, visible or not, the slot about to
        // be replaced included.
        for (int i = 0; i < 10; i++) {
            if (reel0Symbols[stopRow0[i]] == 0) {
                scatters++;
            } else if (reel0Symbols[stopRow0[i]] == 2) {
                bonuses++;
            }
            if (reel1Symbols[stopRow1[i]] == 0) {
                scatters++;
            } else if (reel1Symbols[stopRow1[i]] == 2) {
                bonuses++;
            }
            if (reel2Symbols[stopRow2[i]] == 0) {
                scatters++;
            } else if (reel2Symbols[stopRow2[i]] == 2) {
                bonuses++;
            }
        }
        int symbol = 0;
        // At tutorial step 13 ids 0 and 2 are never drawn; the roll repeats until another id comes
        // up.
        if (GameAssets.tutorial.active && GameAssets.tutorial.step == 13) {
            boolean valid;
            do {
                int roll = Rng.randomInt(GameAssets.tutorial.totalWeight);
                valid = false;
                for (int i = 0; i < GameAssets.tutorial.cumulativeWeights.length; i++) {
                    if (roll < GameAssets.tutorial.cumulativeWeights[i]) {
                        symbol = i;
                        valid = true;
                        if (i == 0) {
                            valid = false;
                        } else if (i == 2) {
                            valid = false;
                        }
                        break;
                    }
                }
            } while (!valid);
        } else {
            // A roll picks the first index whose running weight is above it. Id 0 is refused while
            // three or more are already on the rings, and id 2 likewise, so the roll repeats
            // instead.
            boolean valid;
            do {
                int roll = Rng.randomInt(totalWeight);
                valid = false;
                for (int i = 0; i < cumWeights.length; i++) {
                    if (roll < cumWeights[i]) {
                        symbol = i;
                        valid = true;
                        if (i == 0) {
                            if (scatters >= 3) {
                                valid = false;
                            }
                        } else if (i == 2 && bonuses >= 3) {
                            valid = false;
                        }
                        break;
                    }
                }
            } while (!valid);
        }
        if (reel == 0) {
            reel0Symbols[reelStops[reel]] = symbol;
        } else if (reel == 1) {
            reel1Symbols[reelStops[reel]] = symbol;
        } else if (reel == 2) {
            reel2Symbols[reelStops[reel]] = symbol;
        }
        reelStops[reel]++;
        if (reelStops[reel] >= 10) {
            reelStops[reel] = 0;
        }
    }

    /**
     * Draws a coloured stroke for each line in lineWinFlags, running between the two labels that
     * SlotTables.lineEnds gives for it, then all eighteen labels. Strokes are skipped while the
     * subState 1 blink has reelVisible off, so they blink together with the symbols.
     */
    private void paintPaylines(Graphics g) {
        boolean showLines = true;
        if (gameState == 2 && subState == 1 && !reelVisible) {
            showLines = false;
        }
        if (showLines) {
            for (int i = 0; i < 9; i++) {
                if (lineWinFlags[i]) {
                    int from = SlotTables.lineEnds[i << 1];
                    int to = SlotTables.lineEnds[(i << 1) + 1];
                    g.setColor(SlotTables.lineColors[i]);
                    switch (i) {
                        case 0:
                            fillBar(g, paylineRects[from].centerX(), paylineRects[to].centerX(), paylineRects[from].centerY());
                            break;
                        case 1:
                            fillBar(g, paylineRects[from].centerX(), paylineRects[to].centerX(), paylineRects[from].centerY());
                            break;
                        case 2:
                            fillBar(g, paylineRects[from].centerX(), paylineRects[to].centerX(), paylineRects[from].centerY());
                            break;
                        case 3:
                            fillBar(g, paylineRects[from].centerX(), reelXs[0], paylineRects[from].centerY());
                            drawSegmentedLine(g, reelXs[0], reelXs[2], paylineRects[from].centerY(), paylineRects[to].centerY());
                            fillBar(g, reelXs[2], paylineRects[to].centerX(), paylineRects[to].centerY());
                            break;
                        case 4:
                            fillBar(g, paylineRects[from].centerX(), reelXs[0], paylineRects[from].centerY());
                            drawSegmentedLine(g, reelXs[0], reelXs[2], paylineRects[from].centerY(), paylineRects[to].centerY());
                            fillBar(g, reelXs[2], paylineRects[to].centerX(), paylineRects[to].centerY());
                            break;
                        case 5:
                            fillBar(g, paylineRects[from].centerX(), reelXs[0], paylineRects[from].centerY());
                            drawSegmentedLine(g, reelXs[0], reelXs[1], paylineRects[from].centerY(), reelYs[2]);
                            drawSegmentedLine(g, reelXs[1], reelXs[2], reelYs[2], paylineRects[to].centerY());
                            fillBar(g, reelXs[2], paylineRects[to].centerX(), paylineRects[to].centerY());
                            break;
                        case 6:
                            fillBar(g, paylineRects[from].centerX(), reelXs[0], paylineRects[from].centerY());
                            drawSegmentedLine(g, reelXs[0], reelXs[1], paylineRects[from].centerY(), reelYs[0]);
                            drawSegmentedLine(g, reelXs[1], reelXs[2], reelYs[0], paylineRects[to].centerY());
                            fillBar(g, reelXs[2], paylineRects[to].centerX(), paylineRects[to].centerY());
                            break;
                        case 7:
                            fillBar(g, paylineRects[from].centerX(), reelXs[0], paylineRects[from].centerY());
                            drawSegmentedLine(g, reelXs[0], reelXs[1], paylineRects[from].centerY(), reelYs[1]);
                            drawSegmentedLine(g, reelXs[1], reelXs[2], reelYs[1], paylineRects[to].centerY());
                            fillBar(g, reelXs[2], paylineRects[to].centerX(), paylineRects[to].centerY());
                            break;
                        case 8:
                            fillBar(g, paylineRects[from].centerX(), reelXs[0], paylineRects[from].centerY());
                            drawSegmentedLine(g, reelXs[0], reelXs[1], paylineRects[from].centerY(), reelYs[1]);
                            drawSegmentedLine(g, reelXs[1], reelXs[2], reelYs[1], paylineRects[to].centerY());
                            fillBar(g, reelXs[2], paylineRects[to].centerX(), paylineRects[to].centerY());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        for (int i = 0; i < 18; i++) {
            // A label is lit when its line is drawn, flagged in lineFlashFlags, or within
            // lineCount; with lineCount 5, labels 1 to 5 on both sides are lit. A lit frame is the
            // plain frame plus 10.
            int label = SlotTables.lineLabels[i];
            boolean lit = false;
            if (lineWinFlags[label - 1]) {
                lit = true;
            } else if (lineFlashFlags[label - 1]) {
                lit = true;
            } else if (label <= lineCount) {
                lit = true;
            }
            if (!lit) {
                GameAssets.lineLabelSprite.setFrame(SlotTables.lineLabels[i]);
            } else {
                GameAssets.lineLabelSprite.setFrame(SlotTables.lineLabels[i] + 10);
            }
            GameAssets.lineLabelSprite.setPosition(paylineRects[i].x, paylineRects[i].y);
            GameAssets.lineLabelSprite.paint(g);
        }
    }

    /**
     * Horizontal bar lineThickness high centred on y, with width x2 - x1.
     */
    private void fillBar(Graphics g, int x1, int x2, int y) {
        g.fillRect(x1, y - (lineThickness >> 1), x2 - x1, lineThickness);
    }

    // slanted segment of a payline, drawn as a quad made of triangles
    private void drawSegmentedLine(Graphics g, int x1, int x2, int y1, int y2) {
        // On a rising segment (y1 > y2) the top-left and bottom-right corners move outward by
        // lineOffset, on a falling one the bottom-left and top-right, widening the slanted stroke
        // horizontally; a flat segment gets no shift.
        int lineOffset = (lineThickness >> 1) + 1;
        int leftShift = 0;
        int rightShift = 0;
        if (y1 > y2) {
            leftShift = lineOffset;
        } else if (y1 < y2) {
            rightShift = lineOffset;
        }
        int trim = 0;
        if (lineThickness > 2) {
            trim = 1;
        }
        // trim lifts the lower edge by a pixel on strokes thicker than 2, kept only on screens of
        // 480 × 800 or more and on those under 240 × 320.
        if (MainCanvas.width < 480 || MainCanvas.height < 800) {
            if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                trim = 0;
            } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                trim = 0;
            }
        }
        // The four triangles are every choice of three of the four corners, so together they fill
        // the quadrilateral whatever its shape.
        g.fillTriangle(x1 - leftShift, y1 - (lineThickness >> 1), x1 - rightShift, y1 + (lineThickness >> 1) - trim,
                x2 + rightShift, y2 - (lineThickness >> 1));
        g.fillTriangle(x1 - leftShift, y1 - (lineThickness >> 1), x1 - rightShift, y1 + (lineThickness >> 1) - trim,
                x2 + leftShift, y2 + (lineThickness >> 1) - trim);
        g.fillTriangle(x1 - leftShift, y1 - (lineThickness >> 1), x2 + rightShift, y2 - (lineThickness >> 1),
                x2 + leftShift, y2 + (lineThickness >> 1) - trim);
        g.fillTriangle(x1 - rightShift, y1 + (lineThickness >> 1) - trim, x2 + rightShift, y2 - (lineThickness >> 1),
                x2 + leftShift, y2 + (lineThickness >> 1) - trim);
    }

    /**
     * Sets per-call roll steps so each counter reaches its target in about ten stepDisplay calls:
     * a tenth of the gap, at least 1. displayStepUp serves the credit counter and displayStepDown
     * the win counter, whichever way each rolls. Credits 1000 shown as 850 give step 15, ten
     * calls; a win of 7 shown as 0 gives step 1, seven calls.
     */
    public final void computeDisplaySteps() {
        displayStepUp = 0;
        displayStepDown = 0;
        if (displayedCredits != credits) {
            if (displayedCredits > credits) {
                displayStepUp = (displayedCredits - credits) / 10;
                if (displayStepUp < 1) {
                    displayStepUp = 1;
                }
            } else {
                displayStepUp = (credits - displayedCredits) / 10;
                if (displayStepUp < 1) {
                    displayStepUp = 1;
                }
            }
        }
        if (displayedWin != winAmount) {
            if (displayedWin > winAmount) {
                displayStepDown = (displayedWin - winAmount) / 10;
                if (displayStepDown < 1) {
                    displayStepDown = 1;
                    return;
                }
            } else {
                displayStepDown = (winAmount - displayedWin) / 10;
                if (displayStepDown < 1) {
                    displayStepDown = 1;
                }
            }
        }
    }

    /**
     * Moves each shown counter one step toward its target, clamping so it never passes it, and
     * clears the step once the two are equal.
     */
    public final void stepDisplay() {
        if (displayedCredits != credits) {
            if (displayedCredits > credits) {
                displayedCredits -= displayStepUp;
                if (displayedCredits < credits) {
                    displayedCredits = credits;
                }
            } else {
                displayedCredits += displayStepUp;
                if (displayedCredits > credits) {
                    displayedCredits = credits;
                }
            }
        } else if (displayStepUp != 0) {
            displayStepUp = 0;
        }
        if (displayedWin != winAmount) {
            if (displayedWin > winAmount) {
                displayedWin -= displayStepDown;
                if (displayedWin < winAmount) {
                    displayedWin = winAmount;
                    return;
                }
            } else {
                displayedWin += displayStepDown;
                if (displayedWin > winAmount) {
                    displayedWin = winAmount;
                    return;
                }
            }
        } else if (displayStepDown != 0) {
            displayStepDown = 0;
        }
    }

    /**
     * Scores the stopped reels and decides what follows. It switches the spin sound to music,
     * clears holds and highlights, reads the 3 × 3 grid, counts bonus (value 2) and scatter (value
     * 0) cells, then pays each of the first lineCount lines. With no win and nothing new
     * triggered, the machine goes on to the bonus game, free spins, idle or the hold offer;
     * otherwise startBonusSpin blinks the result.
     */
    public final void evaluateSpin() {
        if (Settings.soundEnabled && MainCanvas.sound.isPlaying(SoundIds.SPIN)) {
            soundPending = false;
            MainCanvas.sound.stopAll();
            MainCanvas.sound.play(SoundIds.MUSIC, -1);
        }
        // Starting at 1 keeps a round without line wins at winLevel 0.
        maxWinTier = 1;
        int bet = betPerLine;
        for (int i = 0; i < 9; i++) {
            highlightFlags[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            if (reelHeld[i]) {
                reelHeld[i] = false;
            }
        }
        // Cell row * 3 + reel, with row 0 at the bottom, holds the symbolFrames value of ring slot
        // reelStops + row; the triggers use these mapped values, while spinReel counts raw ids.
        int[] symGrid = new int[9];
        for (int i = 0; i < 9; i++) {
            symGrid[i] = -1;
            bonusFlags[i] = false;
            scatterFlags[i] = false;
        }
        scatterCount = 0;
        bonusCount = 0;
        for (int i = 0; i < 3; i++) {
            symGrid[i * 3] = SlotTables.symbolFrames[reel0Symbols[(reelStops[0] + i) % 10]];
            symGrid[i * 3 + 1] = SlotTables.symbolFrames[reel1Symbols[(reelStops[1] + i) % 10]];
            symGrid[i * 3 + 2] = SlotTables.symbolFrames[reel2Symbols[(reelStops[2] + i) % 10]];
        }
        for (int i = 0; i < 9; i++) {
            if (symGrid[i] != -1) {
                if (symGrid[i] == 2) {
                    bonusFlags[i] = true;
                    bonusCount++;
                } else if (symGrid[i] == 0) {
                    scatterFlags[i] = true;
                    scatterCount++;
                }
            }
        }
        // Two or more bonus cells anywhere arm the bonus game, and those cells are lit.
        if (bonusCount >= 2) {
            GameAssets.bonus.active = true;
            for (int i = 0; i < 9; i++) {
                if (bonusFlags[i]) {
                    highlightFlags[i] = true;
                }
            }
        }
        // Two or more scatter cells start or extend free spins: three or more add 5, exactly two
        // add 3, capped at 99 (97 plus 5 gives 99). The right panel flashes through
        // startBigWinBanner.
        if (scatterCount >= 2) {
            bonusMode = true;
            if (scatterCount >= 3) {
                gambleStake += 5;
            } else {
                gambleStake += 3;
            }
            if (gambleStake > 99) {
                gambleStake = 99;
            }
            for (int i = 0; i < 9; i++) {
                if (scatterFlags[i]) {
                    highlightFlags[i] = true;
                }
            }
            startBigWinBanner();
        }
        int totalWin = 0;
        int winCode = -1;
        for (int line = 0; line < lineCount; line++) {
            switch (line) {
                case 0:
                    winCode = evaluateLine((reelStops[0] + 1) % 10, (reelStops[1] + 1) % 10, (reelStops[2] + 1) % 10);
                    break;
                case 1:
                    winCode = evaluateLine((reelStops[0] + 2) % 10, (reelStops[1] + 2) % 10, (reelStops[2] + 2) % 10);
                    break;
                case 2:
                    winCode = evaluateLine(reelStops[0], reelStops[1], reelStops[2]);
                    break;
                case 3:
                    winCode = evaluateLine((reelStops[0] + 2) % 10, (reelStops[1] + 1) % 10, reelStops[2]);
                    break;
                case 4:
                    winCode = evaluateLine(reelStops[0], (reelStops[1] + 1) % 10, (reelStops[2] + 2) % 10);
                    break;
                case 5:
                    winCode = evaluateLine((reelStops[0] + 1) % 10, (reelStops[1] + 2) % 10, (reelStops[2] + 1) % 10);
                    break;
                case 6:
                    winCode = evaluateLine((reelStops[0] + 1) % 10, reelStops[1], (reelStops[2] + 1) % 10);
                    break;
                case 7:
                    winCode = evaluateLine((reelStops[0] + 2) % 10, (reelStops[1] + 1) % 10, (reelStops[2] + 2) % 10);
                    break;
                case 8:
                    winCode = evaluateLine(reelStops[0], (reelStops[1] + 1) % 10, reelStops[2]);
                    break;
                default:
                    break;
            }
            // winCode is -1 when the line has no win.
            if (winCode != -1) {
                switch (line) {
                    case 0:
                        highlightFlags[3] = true;
                        highlightFlags[4] = true;
                        highlightFlags[5] = true;
                        break;
                    case 1:
                        highlightFlags[6] = true;
                        highlightFlags[7] = true;
                        highlightFlags[8] = true;
                        break;
                    case 2:
                        highlightFlags[0] = true;
                        highlightFlags[1] = true;
                        highlightFlags[2] = true;
                        break;
                    case 3:
                        highlightFlags[6] = true;
                        highlightFlags[4] = true;
                        highlightFlags[2] = true;
                        break;
                    case 4:
                        highlightFlags[0] = true;
                        highlightFlags[4] = true;
                        highlightFlags[8] = true;
                        break;
                    case 5:
                        highlightFlags[3] = true;
                        highlightFlags[7] = true;
                        highlightFlags[5] = true;
                        break;
                    case 6:
                        highlightFlags[3] = true;
                        highlightFlags[1] = true;
                        highlightFlags[5] = true;
                        break;
                    case 7:
                        highlightFlags[6] = true;
                        highlightFlags[4] = true;
                        highlightFlags[8] = true;
                        break;
                    case 8:
                        highlightFlags[0] = true;
                        highlightFlags[4] = true;
                        highlightFlags[2] = true;
                        break;
                    default:
                        break;
                }
                winLines[line] = true;
                // Codes map to per-line multipliers 1000, 100, 75, 50, 15, 25, 20, 15, 10 and 5;
                // lineFrames keeps the multiplier and maxWinTier the largest. With betPerLine 2, a
                // code 3 line and a code 9 line give 2 × 50 + 2 × 5 = 110 and maxWinTier 50.
                switch (winCode) {
                    case 0:
                        lineFrames[line] = 1000;
                        totalWin += bet * 1000;
                        if (maxWinTier < 1000) {
                            maxWinTier = 1000;
                        }
                        break;
                    case 1:
                        lineFrames[line] = 100;
                        totalWin += bet * 100;
                        if (maxWinTier < 100) {
                            maxWinTier = 100;
                        }
                        break;
                    case 2:
                        lineFrames[line] = 75;
                        totalWin += bet * 75;
                        if (maxWinTier < 75) {
                            maxWinTier = 75;
                        }
                        break;
                    case 3:
                        lineFrames[line] = 50;
                        totalWin += bet * 50;
                        if (maxWinTier < 50) {
                            maxWinTier = 50;
                        }
                        break;
                    case 4:
                        lineFrames[line] = 15;
                        totalWin += bet * 15;
                        if (maxWinTier < 15) {
                            maxWinTier = 15;
                        }
                        break;
                    case 5:
                        lineFrames[line] = 25;
                        totalWin += bet * 25;
                        if (maxWinTier < 25) {
                            maxWinTier = 25;
                        }
                        break;
                    case 6:
                        lineFrames[line] = 20;
                        totalWin += bet * 20;
                        if (maxWinTier < 20) {
                            maxWinTier = 20;
                        }
                        break;
                    case 7:
                        lineFrames[line] = 15;
                        totalWin += bet * 15;
                        if (maxWinTier < 15) {
                            maxWinTier = 15;
                        }
                        break;
                    case 8:
                        lineFrames[line] = 10;
                        totalWin += bet * 10;
                        if (maxWinTier < 10) {
                            maxWinTier = 10;
                        }
                        break;
                    case 9:
                        lineFrames[line] = 5;
                        totalWin += bet * 5;
                        if (maxWinTier < 5) {
                            maxWinTier = 5;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (totalWin > 0) {
            winAmount = totalWin;
        } else {
            winAmount = 0;
        }
        computeDisplaySteps();
        // In the tutorial a win moves to the next step; without one the tutorial is put at step 13
        // and the reels restart with reelStopTimer 0, so tickReelStop goes straight to stopping
        // them, and spinReel draws no id 0 or 2 meanwhile.
        if (GameAssets.tutorial.active) {
            if (winAmount > 0) {
                GameAssets.tutorial.next();
                return;
            }
            GameAssets.tutorial.timer = 10000;
            GameAssets.tutorial.step = 13;
            startIdle();
            reelStopTimer = 0;
            return;
        }
        // The game ends only when nothing is left to play: no credits even after this win, and
        // neither free spins nor the bonus game pending; the counters are set to 0 at once instead
        // of rolling.
        if (credits + winAmount <= 0 && !bonusMode && !GameAssets.bonus.active) {
            displayedWin = 0;
            displayedCredits = 0;
            holdsEnabled = false;
            GameAssets.gameOver();
            return;
        }
        // No line win and no new trigger this spin; a bonus game or free spins armed by an earlier
        // spin still take over first.
        if (winAmount <= 0 && (!bonusMode || scatterCount < 2) && (!GameAssets.bonus.active || bonusCount < 2)) {
            if (GameAssets.bonus.active) {
                autoSpinFlag = true;
                autoSpinFlag2 = false;
                holdsEnabled = false;
                GameAssets.bonus.generate();
                return;
            }
            if (bonusMode) {
                autoSpinFlag = true;
                autoSpinFlag2 = false;
                holdsEnabled = false;
                startCollect();
                return;
            }
            // autoSpinFlag is set by toggleHold when a reel is held, and by the win and bonus
            // branches. The loss that follows goes straight to idle and clears both flags, so the
            // loss after that offers holds again.
            if (autoSpinFlag) {
                autoSpinFlag = false;
                autoSpinFlag2 = false;
                holdsEnabled = false;
                resetToIdle();
            } else if (!autoSpinFlag2) {
                // offer holding reels for the next spin
                autoSpinFlag2 = true;
                holdsEnabled = true;
                autoSpinCount = 4;
                autoSpinTimer = 200;
                autoSpinBlink = true;
                subState = 0;
                gameState = 2;
            } else {
                resetToIdle();
            }
            clampStake();
        } else {
            // A win or a new trigger: the result blink starts, and the win counter flashes when
            // there is an amount.
            autoSpinFlag = true;
            autoSpinFlag2 = false;
            holdsEnabled = false;
            startBonusSpin();
            if (winAmount > 0) {
                flashPayline(0);
                return;
            }
        }
    }

    /**
     * Schedules the next free spin 500 ms from now through tickCollect, in subState 5.
     */
    public final void startCollect() {
        collectTimer = 500;
        collectPending = true;
        gameState = 2;
        subState = 5;
    }

    /**
     * Free spin pacing in subState 5. 500 ms after startCollect, the next free spin is started
     * through onSpinPressed. onSpinPressed accepts gameState 2 subState 5 and, while bonusMode is
     * set, uses up one free spin instead of the stake.
     */
    public final void tickCollect(long dt) {
        // collectPending is cleared as the spin starts, so each startCollect yields one free spin.
        if (gameState == 2 && subState == 5 && bonusMode && collectPending && gambleStake > 0) {
            collectTimer = (int) (collectTimer - dt);
            if (collectTimer <= 0) {
                collectPending = false;
                startBigWinBanner();
                onSpinPressed(false, false);
            }
        }
    }

    /**
     * Opens the gamble result in subState 4: the card is revealed, since paintCollectButton shows
     * frame pickIndex while resultShown is set, and the gamble buttons go dark. After a loss
     * tickEndTimer ends the result 1500 ms later; after a win (2000 ms set) tickWinTimer ends it
     * instead, as tickEndTimer only runs with no win left.
     */
    private void startBigWin(boolean won) {
        subState = 4;
        gameState = 2;
        if (won) {
            blinkTimer2 = 2000;
        } else {
            blinkTimer2 = 1500;
        }
        resultShown = true;
        resultTimerActive = true;
        collectOn = false;
        highOn = false;
        lowOn = false;
        if (won) {
            GameAssets.spawnEffect(topDisplayRect.centerX(), topDisplayRect.centerY(), 1);
        }
    }

    /**
     * Ends a lost gamble once its result has shown for blinkTimer2 milliseconds; outside the
     * tutorial finishRound decides what comes next.
     */
    public final void tickEndTimer(long dt) {
        if (resultShown && resultTimerActive && winAmount <= 0) {
            blinkTimer2 = (int) (blinkTimer2 - dt);
            if (blinkTimer2 <= 0) {
                resultTimerActive = false;
                collectOn = false;
                highOn = false;
                lowOn = false;
                winDisplayFlag = false;
                if (!GameAssets.tutorial.active) {
                    resultShown = false;
                    finishRound();
                }
            }
        }
    }

    /**
     * Ends a round after a gamble result or a collect: a standing win opens another gamble card
     * through rollPickIndex; otherwise a pending bonus game or free spins take over, no credits
     * end the game, and in all other cases reset(true) returns to idle.
     */
    public final void finishRound() {
        if (winAmount > 0) {
            rollPickIndex();
            return;
        }
        if (GameAssets.bonus.active) {
            autoSpinFlag = true;
            autoSpinFlag2 = false;
            holdsEnabled = false;
            GameAssets.bonus.generate();
            return;
        }
        if (bonusMode) {
            autoSpinFlag = true;
            autoSpinFlag2 = false;
            holdsEnabled = false;
            startCollect();
            return;
        }
        if (credits <= 0) {
            displayedWin = 0;
            displayedCredits = 0;
            holdsEnabled = false;
            GameAssets.gameOver();
            return;
        }
        reset(true);
    }

    /**
     * Starts the win display of subState 2: winLevel grades the largest multiplier (100 or more
     * gives 2, 25 to 99 gives 1, below 25 gives 0; tier 50 gives 1), winTimer runs 3000 ms in
     * tickWinTimer, and an effect of kind 2 is spawned at the reel centre.
     */
    public final void startPickBonus() {
        gameState = 2;
        subState = 2;
        if (maxWinTier >= 100) {
            winLevel = 2;
        } else if (maxWinTier >= 25) {
            winLevel = 1;
        } else {
            winLevel = 0;
        }
        winTimer = 3000;
        winPending = true;
        winDisplayFlag = true;
        GameAssets.spawnEffect(MainCanvas.width >> 1, reelCenterY, 2);
    }

    /**
     * Moves the three cash-out coins one step per call, first up and then across and down to the
     * credit counter; pays pendingCashOut when the first coin arrives and ends the cash-out when
     * all three have arrived.
     */
    public final void updateMovingCoins() {
        if (coinsActive) {
            for (int i = 0; i < 3; i++) {
                if (coinFrames[i] >= 0) {
                    // The target runs ahead of each coin: while the coin is in the left half the
                    // target slides right by coinStepX at the raised height set by startCashOut,
                    // and past the middle it is pinned to the counter's x and slides down by
                    // coinStepY, so the coins arc up, across and down.
                    if (coinX[i] < MainCanvas.width >> 1) {
                        coinTargetX[i] += coinStepX;
                        if (coinTargetX[i] > thirdReelRect.centerX()) {
                            coinTargetX[i] = thirdReelRect.centerX();
                        }
                    } else {
                        if (coinTargetX[i] != thirdReelRect.centerX()) {
                            coinTargetX[i] = thirdReelRect.centerX();
                        }
                        coinTargetY[i] += coinStepY;
                        if (coinTargetY[i] > thirdReelRect.centerY()) {
                            coinTargetY[i] = thirdReelRect.centerY();
                        }
                    }
                    int shift = coinShift;
                    int dx = coinTargetX[i] - coinX[i];
                    int dy = coinTargetY[i] - coinY[i];
                    int stepX = 0;
                    int stepY = 0;
                    int absX = coinTargetX[i] - coinX[i];
                    if (absX < 0) {
                        absX = -absX;
                    }
                    int absY = coinTargetY[i] - coinY[i];
                    if (absY < 0) {
                        absY = -absY;
                    }
                    // approximate distance: max + min / 2
                    int distance = absX + absY - ((absX > absY ? absY : absX) >> 1);
                    if (coinX[i] != coinTargetX[i] || coinY[i] != coinTargetY[i]) {
                        // Each step is about 2^coinShift pixels long: dx and dy are scaled by that
                        // power and divided by the distance estimate. With coinShift 4, dx 100 and
                        // dy 0 the distance is 100 and the step 16 pixels. The division only runs
                        // while the coin is away from its target, so the distance is never 0.
                        stepX = (dx << shift) / distance;
                        stepY = (dy << shift) / distance;
                    }
                    coinX[i] += stepX;
                    coinY[i] += stepY;
                    // Within one step of the target on both axes the coin snaps onto it, so the
                    // equality checks below can succeed.
                    if (Math.abs(dx) <= Math.abs(stepX) && Math.abs(dy) <= Math.abs(stepY)) {
                        coinX[i] = coinTargetX[i];
                        coinY[i] = coinTargetY[i];
                    }
                    coinFrames[i] = (coinFrames[i] + 1) % GameAssets.coinSprite.getFrameSequenceLength();
                }
            }
            // Credits are paid once, when the first coin reaches the credit counter, capped at
            // 9,999,999; the stake is refitted, the credit counter starts rolling and it flashes.
            if (pendingCashOut > 0 && coinX[0] == thirdReelRect.centerX() && coinY[0] == thirdReelRect.centerY()) {
                if (credits + pendingCashOut > 9999999) {
                    credits = 9999999;
                } else {
                    credits += pendingCashOut;
                }
                pendingCashOut = 0;
                clampStake();
                computeDisplaySteps();
                flashPayline(4);
            }
            boolean finished = true;
            for (int i = 0; i < 3; i++) {
                if (coinFrames[i] < 0) {
                    finished = false;
                    break;
                }
                if (coinX[i] != thirdReelRect.centerX() || coinY[i] != thirdReelRect.centerY()) {
                    finished = false;
                    break;
                }
            }
            if (finished) {
                coinsActive = false;
                if (GameAssets.tutorial.active) {
                    GameAssets.tutorial.next();
                    return;
                }
                // subState 6 hands back to BonusGrid and subState 3 (a collect from the gamble)
                // ends the round; in other states the cash-out ends without further action.
                if (gameState == 2) {
                    if (subState == 6) {
                        BonusGrid.resumeGame();
                        return;
                    }
                    if (subState == 3) {
                        finishRound();
                        return;
                    }
                }
                return;
            }
            // Only the first waiting coin counts up each call, from -3 to 0, so coin 1 leaves
            // three calls after coin 0 and coin 2 three calls after coin 1.
            for (int i = 0; i < 3; i++) {
                if (coinFrames[i] < 0) {
                    coinFrames[i]++;
                    return;
                }
            }
        }
    }

    /**
     * Coins still waiting, with a negative frame, are not drawn.
     */
    private void paintMovingCoins(Graphics g) {
        if (coinsActive) {
            for (int i = 0; i < 3; i++) {
                if (coinFrames[i] >= 0) {
                    GameAssets.coinSprite.setFrame(coinFrames[i]);
                    GameAssets.coinSprite.setPosition(coinX[i] - (GameAssets.coinSprite.getWidth() >> 1),
                            coinY[i] - (GameAssets.coinSprite.getHeight() >> 1));
                    GameAssets.coinSprite.paint(g);
                }
            }
        }
    }

    /**
     * Turns the current win into flying coins: pendingCashOut keeps the amount until the first
     * coin lands, and winAmount is zeroed now so the win counter rolls down meanwhile. Larger
     * screens get a higher rise and a larger coinShift. Example: counters 200 apart, rise 40,
     * shift 4 give coinStepX 400 × 1000 / 40 × 4 / 1000 = 40 and coinStepY 10, so the target
     * crosses four times faster than it drops.
     */
    public final void startCashOut() {
        if (winAmount > 0) {
            pendingCashOut = winAmount;
            int rise;
            if (MainCanvas.width >= 480 && MainCanvas.height >= 800) {
                rise = 65;
                coinShift = 5;
            } else if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                rise = 60;
                coinShift = 4;
            } else if (MainCanvas.width >= 320 && MainCanvas.height >= 480) {
                rise = 50;
                coinShift = 4;
            } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                rise = 40;
                coinShift = 4;
            } else {
                rise = 30;
                coinShift = 3;
            }
            int distance = thirdReelRect.centerX() - reelWindowRect.centerX();
            coinStepX = (distance << 1) * 1000 / rise * coinShift / 1000;
            coinStepY = (distance >> 1) * 1000 / rise * coinShift / 1000;
            for (int i = 0; i < 3; i++) {
                coinX[i] = reelWindowRect.centerX();
                coinY[i] = reelWindowRect.centerY();
                coinTargetX[i] = coinX[i];
                coinTargetY[i] = coinY[i] - rise;
                coinFrames[i] = -3;
            }
            coinFrames[0] = 0;
            coinsActive = true;
            collectOn = false;
            highOn = false;
            lowOn = false;
            winAmount = 0;
            computeDisplaySteps();
        }
    }

    /**
     * Returns a win code for the three symbols on a line, or -1. Three equal values, two equal
     * plus a 1, or two 1s plus any value give the matching value. Examples: 5, 1, 5 matches 5,
     * code 1, paying 100 per line bet; 1, 1, 8 matches 8, code 8, paying 10; 1, 1, 1 gives code 0,
     * paying 1000. A match on a value with no code below falls through to the mixed check.
     */
    private int evaluateLine(int pos0, int pos1, int pos2) {
        int[] effective = new int[3];
        int[] raw = {reel0Symbols[pos0], reel1Symbols[pos1], reel2Symbols[pos2]};
        for (int i = 0; i < 3; i++) {
            effective[i] = SlotTables.symbolFrames[raw[i]];
        }
        // symbol 1 acts as a wild
        int match = -1;
        if (effective[0] == effective[1] && effective[1] == effective[2]) {
            match = effective[0];
        } else if (effective[0] == effective[1] && effective[2] == 1) {
            match = effective[0];
        } else if (effective[0] == effective[2] && effective[1] == 1) {
            match = effective[0];
        } else if (effective[1] == effective[2] && effective[0] == 1) {
            match = effective[1];
        } else if (effective[0] == effective[1] && effective[0] == 1) {
            match = effective[2];
        } else if (effective[0] == effective[2] && effective[0] == 1) {
            match = effective[1];
        } else if (effective[1] == effective[2] && effective[1] == 1) {
            match = effective[0];
        }
        if (match != -1) {
            if (match == 1) {
                return 0;
            }
            if (match == 5) {
                return 1;
            }
            if (match == 4) {
                return 2;
            }
            if (match == 3) {
                return 3;
            }
            if (match == 10) {
                return 5;
            }
            if (match == 7) {
                return 6;
            }
            if (match == 9) {
                return 7;
            }
            if (match == 8) {
                return 8;
            }
            if (match == 6) {
                return 9;
            }
        }
        // Any three values drawn from 5, 4, 3 and 1 that matched nothing, such as 5, 4, 3 or 5, 4,
        // 1, give code 4, paying 15.
        int mixedCount = 0;
        for (int i = 0; i < 3; i++) {
            if (effective[i] == 5 || effective[i] == 4 || effective[i] == 3 || effective[i] == 1) {
                mixedCount++;
            }
        }
        if (mixedCount == 3) {
            return 4;
        }
        return -1;
    }

    /**
     * Requests a spin when the screen takes input and no spin is requested, running or awaiting
     * evaluation. A paid spin needs state 0 with the spin button lit and no bonus or free spins; a
     * free spin needs subState 5; in the tutorial only step 12 may spin. Here the stake or a free
     * spin is taken, per-spin results are cleared, any standing win leaves as coins and the reels
     * are lifted; tickHolds starts them when the lift ends.
     */
    public final void onSpinPressed(boolean resetBonus, boolean pressed) {
        if (MainCanvas.popupState == 0 && !GameAssets.exitShown && !GameAssets.tutorial.inputBlocked
                && !GameAssets.tutorial.overlayShown) {
            boolean canSpin = false;
            if (!spinRequested && !reelsSpinning && !pendingWin) {
                if (gameState == 0) {
                    if (spinButtonOn && !GameAssets.bonus.active && !bonusMode) {
                        canSpin = true;
                    }
                } else if (gameState == 2 && subState == 5) {
                    canSpin = true;
                }
            }
            if (!spinRequested && !reelsSpinning && !pendingWin && GameAssets.tutorial.active) {
                if (GameAssets.tutorial.step == 12) {
                    canSpin = true;
                } else {
                    canSpin = false;
                }
            }
            if (canSpin) {
                spinRequested = true;
                betUpHeld = false;
                betDownHeld = false;
                spinButtonOn = false;
                linesButtonOn = false;
                betDownOn = false;
                betUpOn = false;
                collectOn = false;
                highOn = false;
                lowOn = false;
                holdTimer = 200;
                holdIndex = -3;
                // With resetBonus set and no free spins left, the bonus game's flags from an
                // earlier round are cleared; tickCollect passes false so free spins leave them
                // alone.
                if (resetBonus && !bonusMode && gambleStake == 0) {
                    GameAssets.bonus.active = false;
                    GameAssets.bonus.running = false;
                    GameAssets.bonus.hitRegistered = false;
                }
                scatterCount = 0;
                bonusCount = 0;
                for (int i = 0; i < 9; i++) {
                    scatterFlags[i] = false;
                    bonusFlags[i] = false;
                    winLines[i] = false;
                    lineFrames[i] = 0;
                }
                for (int i = 0; i < 9; i++) {
                    lineFlashTimers[i] = 0;
                    lineWinFlags[i] = false;
                }
                resultShown = false;
                startCashOut();
                // A free spin costs a free spin, not the stake: gambleStake at 1 drops to 0 here.
                // The last free spin is therefore still free, and bonusMode is cleared only after
                // this check. That spin is then evaluated as an ordinary one unless it brings new
                // scatters.
                if (!bonusMode) {
                    credits -= totalBet;
                    if (credits < 0) {
                        credits = 0;
                    }
                    flashPayline(4);
                } else {
                    gambleStake--;
                    if (gambleStake < 0) {
                        gambleStake = 0;
                    }
                }
                if (gambleStake == 0) {
                    bonusMode = false;
                }
                computeDisplaySteps();
                for (int i = 0; i < 3; i++) {
                    if (!reelHeld[i]) {
                        // Held reels get no lift. With slideSpeed 20 the others rise 11 pixels for
                        // three calls, and tickHolds sees the lift end on the fourth.
                        holdTimers[i] = -((slideSpeed >> 1) + 1);
                        holdDurations[i] = 3;
                    }
                }
            }
            if (pressed) {
                pendingAction = true;
            }
        }
    }

    /**
     * Sets the reels moving: state 1, buttons off through resetRound, 2000 ms of free spinning and
     * every unheld reel flagged to spin. Coming from state 2, such as a free spin, the partial
     * reset first releases held reels before the flags are set, so holds only carry into a spin
     * started from state 0.
     */
    private void startIdle() {
        if (gameState == 2) {
            reset(false);
        }
        gameState = 1;
        resetRound();
        reelsSpinning = true;
        reelStopTimer = 2000;
        spinStep = 0;
        reelDelay = 0;
        for (int i = 0; i < 3; i++) {
            holdTimers[i] = 0;
            holdDurations[i] = 0;
            if (!reelHeld[i]) {
                reelSpinFlags[i] = true;
            }
        }
        rightPanelFlag = false;
        bannerFlag = false;
        if (Settings.soundEnabled) {
            MainCanvas.sound.stopAll();
            MainCanvas.sound.play(SoundIds.SPIN, -1);
        }
    }

    /**
     * Auto-repeat for a held bet button, counted in calls: the press sets a 10-call delay, after
     * which each call changes the bet by 1, and every further 25 calls the step grows to 5, 11, 23
     * and then 47. Raising stops at 1000 and at what the credits cover (1000 credits on 9 lines
     * cap it at 111); lowering stops at 1. The bet and total counters flash in the first half of
     * each 500 ms.
     */
    public final void tickStakeRepeat(long dt) {
        if (!reelsSpinning) {
            if (betUpOn && betUpHeld && betPerLine < 1000) {
                int old = betPerLine;
                betUpTimer--;
                if (betUpTimer <= 0) {
                    betUpTimer = 25;
                    betUpStep++;
                }
                if (betUpStep == 1) {
                    betPerLine++;
                } else if (betUpStep == 2) {
                    betPerLine += 5;
                } else if (betUpStep == 3) {
                    betPerLine += 11;
                } else if (betUpStep == 4) {
                    betPerLine += 23;
                } else if (betUpStep >= 5) {
                    betPerLine += 47;
                }
                if (betUpStep >= 1) {
                    if (betPerLine > 1000) {
                        betPerLine = 1000;
                    }
                    if (betPerLine * lineCount > credits) {
                        betPerLine = credits / lineCount;
                    }
                    totalBet = lineCount * betPerLine;
                }
                if (old != betPerLine) {
                    repeatTimer = (int) (repeatTimer + dt);
                    if (repeatTimer % 500 < 250) {
                        flashPayline(2);
                        flashPayline(3);
                    }
                }
            }
            if (betDownOn && betDownHeld && betPerLine > 1) {
                int old = betPerLine;
                betDownTimer--;
                if (betDownTimer <= 0) {
                    betDownTimer = 25;
                    betDownStep++;
                }
                if (betDownStep == 1) {
                    betPerLine--;
                } else if (betDownStep == 2) {
                    betPerLine -= 5;
                } else if (betDownStep == 3) {
                    betPerLine -= 11;
                } else if (betDownStep == 4) {
                    betPerLine -= 23;
                } else if (betDownStep >= 5) {
                    betPerLine -= 47;
                }
                if (betDownStep >= 1) {
                    if (betPerLine < 1) {
                        betPerLine = 1;
                    }
                    totalBet = lineCount * betPerLine;
                }
                if (old != betPerLine) {
                    repeatTimer = (int) (repeatTimer + dt);
                    if (repeatTimer % 500 < 250) {
                        flashPayline(2);
                        flashPayline(3);
                    }
                }
            }
        }
    }

    /**
     * Handles a press on the bet-down button: in state 0 with the button lit, or any time in the
     * tutorial, and only on the first press while betDownHeld is clear, it lowers the bet by one
     * and arms tickStakeRepeat. pointerFlagDown is set on every call, even when nothing changed.
     */
    public final void decreaseStake() {
        if ((!reelsSpinning && gameState == 0 && betDownOn || GameAssets.tutorial.active) && !betDownHeld) {
            betDownTimer = 10;
            betDownStep = 0;
            betDownHeld = true;
            if (betPerLine > 1) {
                int old = betPerLine;
                betPerLine--;
                if (betPerLine < 1) {
                    betPerLine = 1;
                }
                totalBet = lineCount * betPerLine;
                if (old != betPerLine) {
                    flashPayline(2);
                    flashPayline(3);
                    repeatTimer = 0;
                }
            }
        }
        pointerFlagDown = true;
    }

    /**
     * Raises the bet by one only when the current stake is below the credits, then cuts it back to
     * what they cover. With 9 lines, bet 11 and 100 credits, 99 < 100 lets the bet reach 12, but
     * 108 exceeds 100, so it drops back to 100 / 9 = 11 and no flash fires since the value did not
     * change.
     */
    public final void increaseStake() {
        if ((!reelsSpinning && gameState == 0 && betUpOn || GameAssets.tutorial.active) && !betUpHeld) {
            betUpTimer = 10;
            betUpStep = 0;
            betUpHeld = true;
            if (betPerLine < 1000 && betPerLine * lineCount < credits) {
                int old = betPerLine;
                betPerLine++;
                if (betPerLine > 1000) {
                    betPerLine = 1000;
                }
                if (betPerLine * lineCount > credits) {
                    betPerLine = credits / lineCount;
                }
                totalBet = lineCount * betPerLine;
                if (old != betPerLine) {
                    flashPayline(2);
                    flashPayline(3);
                    repeatTimer = 0;
                }
            }
        }
        pointerFlag2Down = true;
    }

    /**
     * Toggles a hold in state 0 while holds are on; a third reel cannot be held while two are.
     * autoSpinFlag then records whether any reel is held, which sends a losing held spin straight
     * back to idle in evaluateSpin, and the hold chase restarts from its dark phase.
     */
    private void toggleHold(int reel) {
        if (!reelsSpinning && gameState == 0 && holdsEnabled) {
            int heldCount = 0;
            for (int i = 0; i < 3; i++) {
                if (reelHeld[i]) {
                    heldCount++;
                }
            }
            if (reelHeld[reel]) {
                reelHeld[reel] = false;
            } else if (heldCount < 2) {
                reelHeld[reel] = true;
            }
            autoSpinFlag = false;
            for (int i = 0; i < 3; i++) {
                if (reelHeld[i]) {
                    autoSpinFlag = true;
                    break;
                }
            }
            holdTimer = 200;
            holdIndex = -3;
        }
    }

    /**
     * Cycles the line count 1 to 9 and back to 1, also falling back to 1 when the new count times
     * the bet exceeds the credits: with bet 10 and 50 credits, going from 5 to 6 lines gives 1
     * line. The chosen lines are shown through markWinLines, and the lines and total counters
     * flash when the count changed.
     */
    public final void cycleLineCount() {
        if (!reelsSpinning && gameState == 0 || GameAssets.tutorial.active) {
            int prevLines = lineCount;
            lineCount++;
            if (lineCount > 9) {
                lineCount = 1;
            }
            if (lineCount * betPerLine > credits) {
                lineCount = 1;
            }
            totalBet = betPerLine * lineCount;
            markWinLines(true, lineCount - 1);
            if (prevLines != lineCount) {
                flashPayline(1);
                flashPayline(3);
            }
        }
        pendingAction2 = true;
    }

    /**
     * Collects in gamble subState 3, or any time in the tutorial: startCashOut sends the win to
     * the credits, and updateMovingCoins calls finishRound once the coins arrive.
     */
    public final void onSpinAll() {
        if (!reelsSpinning && gameState == 2 && subState == 3 || GameAssets.tutorial.active) {
            startCashOut();
            flashPayline(0);
        }
        pendingAction5Flag = true;
    }

    /**
     * Gambles on high, which wins when the hidden pickIndex is 9 to 16. A win doubles winAmount
     * and maxWinTier (110 becomes 220 and tier 50 becomes 100, raising winLevel from 1 to 2) and
     * starts the win display; a loss zeroes the win. startBigWin then moves to subState 4 with the
     * card revealed, replacing the subState 2 set by startPickBonus.
     */
    public final void onDoubleHigh() {
        if (!reelsSpinning && gameState == 2 && subState == 3 || GameAssets.tutorial.active) {
            boolean won = false;
            if (pickIndex >= 9 && pickIndex <= 16) {
                winAmount <<= 1;
                won = true;
                maxWinTier <<= 1;
                startPickBonus();
            } else {
                winAmount = 0;
            }
            computeDisplaySteps();
            startBigWin(won);
            flashPayline(0);
        }
        pendingAction6 = true;
    }

    /**
     * Same as onDoubleHigh except that the winning range of pickIndex is 1 to 8.
     */
    public final void onDoubleLow() {
        if (!reelsSpinning && gameState == 2 && subState == 3 || GameAssets.tutorial.active) {
            boolean won = false;
            if (pickIndex >= 1 && pickIndex <= 8) {
                winAmount <<= 1;
                won = true;
                maxWinTier <<= 1;
                startPickBonus();
            } else {
                winAmount = 0;
            }
            computeDisplaySteps();
            startBigWin(won);
            flashPayline(0);
        }
        pendingAction7 = true;
    }

    /**
     * Ends drawn lines whose timer runs out, except during the subState 1 blink and for lines
     * whose label flag in lineFlashFlags is set at either index.
     */
    public final void tickFlashes(long dt) {
        boolean active = true;
        if (gameState == 2 && subState == 1) {
            active = false;
        }
        if (active) {
            for (int i = 0; i < 9; i++) {
                if (lineWinFlags[i] && !lineFlashFlags[i] && !lineFlashFlags[i + 9]) {
                    lineFlashTimers[i] = (int) (lineFlashTimers[i] - dt);
                    if (lineFlashTimers[i] <= 0) {
                        lineWinFlags[i] = false;
                    }
                }
            }
        }
    }

    private void markWinLines(boolean all, int line) {
        if (all) {
            for (int i = 0; i <= line; i++) {
                lineFlashFlags[i] = true;
            }
            for (int i = line + 1; i < lineFlashFlags.length; i++) {
                lineFlashFlags[i] = false;
            }
            int last = line % 9;
            for (int i = 0; i <= last; i++) {
                lineFlashTimers[i] = 1000;
                lineWinFlags[i] = true;
            }
            for (int i = last + 1; i < lineWinFlags.length; i++) {
                lineFlashTimers[i] = 0;
                lineWinFlags[i] = false;
            }
            return;
        }
        for (int i = 0; i < lineFlashFlags.length; i++) {
            lineFlashFlags[i] = false;
        }
        lineFlashFlags[line] = true;
        int index = line % 9;
        for (int i = 0; i < lineWinFlags.length; i++) {
            lineFlashTimers[i] = 0;
            lineWinFlags[i] = false;
        }
        lineFlashTimers[index] = 500;
        lineWinFlags[index] = true;
    }

    /**
     * Returns to state 0 with subState -1, puts the bonus game's state at -1, refits the stake and
     * restarts the button lighting sequence.
     */
    public final void resetToIdle() {
        clampStake();
        gameState = 0;
        subState = -1;
        GameAssets.bonus.state = -1;
        resetRound();
    }

    /**
     * Enters the subState 1 result blink: won lines are drawn, an effect is spawned on each lit
     * cell, and tickPauseTimer starts its 250 ms flips from zero.
     */
    public final void startBonusSpin() {
        showWinHighlights(true);
        pulseCounter = 0;
        bonusBlinkTimer = 250;
        subState = 1;
        gameState = 2;
    }

    /**
     * Waits evaluateTimer (850 ms from tickReelStop, cut to 100 by a tap) before evaluateSpin, and
     * only evaluates while still in state 1.
     */
    public final void tickPendingWin(long dt) {
        if (pendingWin && evaluateTimer > 0) {
            evaluateTimer = (int) (evaluateTimer - dt);
            if (evaluateTimer <= 0 && gameState == 1) {
                evaluateTimer = 0;
                pendingWin = false;
                evaluateSpin();
            }
        }
    }

    /**
     * Draws a new hidden card, redrawn until it differs from the previous one, and opens gamble
     * subState 3 with the overlay lowered and the lighting sequence restarted. The overlay metrics
     * are built on first use here, after layoutScreen has made topDisplayRect.
     */
    public final void rollPickIndex() {
        int prev = pickIndex;
        do {
            pickIndex = 1 + Rng.randomInt(16);
        } while (pickIndex == prev);
        subState = 3;
        gameState = 2;
        if (counterBgMaxY <= 0) {
            initDropMetrics();
        }
        cashPanelShown = false;
        resetRound();
    }

    /**
     * Draws every won line and, with spawnEffects, spawns an effect of kind 0 on each lit cell;
     * cell i sits at (reelXs[i % 3], reelYs[i / 3]). highlightDone is cleared just before, so
     * every lit cell gets one effect.
     */
    public final void showWinHighlights(boolean spawnEffects) {
        for (int i = 0; i < 9; i++) {
            if (winLines[i]) {
                lineWinFlags[i] = true;
            }
        }
        for (int i = 0; i < 9; i++) {
            highlightDone[i] = false;
        }
        if (spawnEffects) {
            for (int i = 0; i < 9; i++) {
                if (highlightFlags[i]) {
                    int x = -1;
                    int y = -1;
                    switch (i) {
                        case 0:
                            if (!highlightDone[0]) {
                                highlightDone[0] = true;
                                x = reelXs[0];
                                y = reelYs[0];
                            }
                            break;
                        case 1:
                            if (!highlightDone[1]) {
                                highlightDone[1] = true;
                                x = reelXs[1];
                                y = reelYs[0];
                            }
                            break;
                        case 2:
                            if (!highlightDone[2]) {
                                highlightDone[2] = true;
                                x = reelXs[2];
                                y = reelYs[0];
                            }
                            break;
                        case 3:
                            if (!highlightDone[3]) {
                                highlightDone[3] = true;
                                x = reelXs[0];
                                y = reelYs[1];
                            }
                            break;
                        case 4:
                            if (!highlightDone[4]) {
                                highlightDone[4] = true;
                                x = reelXs[1];
                                y = reelYs[1];
                            }
                            break;
                        case 5:
                            if (!highlightDone[5]) {
                                highlightDone[5] = true;
                                x = reelXs[2];
                                y = reelYs[1];
                            }
                            break;
                        case 6:
                            if (!highlightDone[6]) {
                                highlightDone[6] = true;
                                x = reelXs[0];
                                y = reelYs[2];
                            }
                            break;
                        case 7:
                            if (!highlightDone[7]) {
                                highlightDone[7] = true;
                                x = reelXs[1];
                                y = reelYs[2];
                            }
                            break;
                        case 8:
                            if (!highlightDone[8]) {
                                highlightDone[8] = true;
                                x = reelXs[2];
                                y = reelYs[2];
                            }
                            break;
                        default:
                            break;
                    }
                    if (x != -1 && y != -1) {
                        GameAssets.spawnEffect(x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * Runs the win display of subState 2 and the won gamble of subState 4: first winTimer counts
     * 3000 ms while winPending is set (a tap cuts it to 100), then on a later call the gamble
     * buttons go dark and, outside the tutorial, rollPickIndex opens a new gamble round. From
     * subState 4 resetRound runs a second time, which only restarts the lighting timer.
     */
    public final void tickWinTimer(long dt) {
        if (gameState == 2 && (subState == 2 || subState == 4) && winDisplayFlag) {
            if (winPending) {
                winTimer = (int) (winTimer - dt);
                if (winTimer <= 0) {
                    winPending = false;
                    return;
                }
            } else {
                collectOn = false;
                highOn = false;
                lowOn = false;
                if (GameAssets.tutorial.active) {
                    winDisplayFlag = false;
                    resultShown = false;
                    GameAssets.tutorial.next();
                    return;
                }
                if (gameState == 2) {
                    if (subState == 2) {
                        winDisplayFlag = false;
                        resultShown = false;
                        rollPickIndex();
                        return;
                    }
                    if (subState == 4) {
                        winDisplayFlag = false;
                        resultShown = false;
                        rollPickIndex();
                        resetRound();
                    }
                }
            }
        }
    }

    /**
     * Draws the screen back to front: the three top panels, reel background, symbols, holds,
     * payline strokes and labels, counters with captions, the two framed boxes, the buttons, and
     * the flying coins last so they pass over everything. Each button painter is called with
     * tutorialMode false, so its lit state comes from this class's flags.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                // The paytable panel is bright only in state 0 with no reels moving and no
                // overlay, tutorial, bonus game or menu showing.
                if (!PayoutTable.scrolling && !GameAssets.dialog.visible && !reelsSpinning
                        && !GameAssets.tutorial.active && !GameAssets.bonus.running && !MenuPanel.visible
                        && gameState != 1 && gameState != 2) {
                    g.drawImage(GameAssets.panelImage, leftPanelRect.x, leftPanelRect.y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameAssets.panelDimImage, leftPanelRect.x, leftPanelRect.y, Graphics.TOP | Graphics.LEFT);
                }
                // Longer paytable captions go on two lines: German gets a fixed split, other
                // languages break at the last space.
                if (GameAssets.paytableText.length() > 13) {
                    String first;
                    String second;
                    if (Language.code.compareTo("de") == 0) {
                        first = "AUSZAHLUNGS-";
                        second = "TABELLE";
                    } else {
                        int spIndex = GameAssets.paytableText.lastIndexOf(32);
                        first = GameAssets.paytableText.substring(0, spIndex);
                        second = GameAssets.paytableText.substring(spIndex + 1, GameAssets.paytableText.length());
                    }
                    GameAssets.fontNormal.drawText(g, first.toCharArray(), leftPanelRect.centerX(),
                            leftPanelRect.centerY() + titleOffsetY - GameAssets.fontNormal.getLineHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                    GameAssets.fontNormal.drawText(g, second.toCharArray(), leftPanelRect.centerX(),
                            leftPanelRect.centerY() - subtitleOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameAssets.fontNormal.drawText(g, GameAssets.paytableText.toCharArray(), leftPanelRect.centerX(),
                            leftPanelRect.centerY() - (GameAssets.fontNormal.getLineHeight() >> 1) - labelOffsetY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (i == 1) {
                // The free spin panel is bright only during the 300 ms flash from
                // startBigWinBanner.
                if (rightPanelFlag) {
                    g.drawImage(GameAssets.panelImage, rightPanelRect.x, rightPanelRect.y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(GameAssets.panelDimImage, rightPanelRect.x, rightPanelRect.y, Graphics.TOP | Graphics.LEFT);
                }
                String space = " ";
                String countText;
                if (gambleStake < 0) {
                    countText = space + "0";
                } else {
                    countText = space + "" + gambleStake;
                }
                String firstLine = "";
                String secondLine = "";
                int x1 = 0;
                int x2 = 0;
                boolean noLineBreak = true;
                // Two lines are used when the caption is longer than 13 characters, split at its
                // first space, or for German on screens below 320 × 480, split just after the
                // hyphen.
                if (GameAssets.freeSpinsText.length() > 13
                        || Language.code.compareTo("de") == 0 && (MainCanvas.width < 320 || MainCanvas.height < 480)) {
                    noLineBreak = false;
                }
                if (!noLineBreak) {
                    int spIndex;
                    if (GameAssets.freeSpinsText.length() > 13) {
                        spIndex = GameAssets.freeSpinsText.indexOf(" ");
                        firstLine = GameAssets.freeSpinsText.substring(0, spIndex);
                    } else {
                        spIndex = GameAssets.freeSpinsText.indexOf("-");
                        firstLine = GameAssets.freeSpinsText.substring(0, spIndex + 1);
                    }
                    secondLine = GameAssets.freeSpinsText.substring(spIndex + 1, GameAssets.freeSpinsText.length());
                    // The longer line plus the count sets the block width; both caption lines
                    // share the centre of the longer line at the block's left, and the count is
                    // right-aligned at x2, vertically centred between them.
                    String longest = firstLine.length() > secondLine.length()
                            ? firstLine + " " + countText
                            : secondLine + " " + countText;
                    int textWidth = GameAssets.fontNormal.measureText(longest.toCharArray());
                    x1 = rightPanelRect.centerX() - (textWidth >> 1)
                            + ((firstLine.length() > secondLine.length()
                                    ? GameAssets.fontNormal.measureText(firstLine.toCharArray())
                                    : GameAssets.fontNormal.measureText(secondLine.toCharArray())) >> 1);
                    x2 = rightPanelRect.centerX() + (textWidth >> 1) - (GameAssets.fontNormal.measureText(countText.toCharArray()) >> 1);
                }
                int yMod = 0;
                if (Language.code.compareTo("br") == 0) {
                    if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                        yMod = 2;
                    } else if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                        yMod = 1;
                    }
                }
                // With no free spins and no flash the caption uses the disabled font.
                if (gambleStake <= 0 && !rightPanelFlag) {
                    if (!noLineBreak) {
                        GameAssets.fontDisabled.drawText(g, firstLine.toCharArray(), x1,
                                rightPanelRect.centerY() - GameAssets.fontDisabled.getLineHeight() + titleOffsetY,
                                Graphics.TOP | Graphics.HCENTER);
                        GameAssets.fontDisabled.drawText(g, secondLine.toCharArray(), x1,
                                rightPanelRect.centerY() - subtitleOffsetY + yMod, Graphics.TOP | Graphics.HCENTER);
                        GameAssets.fontDisabled.drawText(g, countText.toCharArray(), x2,
                                rightPanelRect.centerY() - (GameAssets.fontDisabled.getLineHeight() >> 1) - labelOffsetY,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameAssets.fontDisabled.drawText(g, (GameAssets.freeSpinsText + countText).toCharArray(),
                                rightPanelRect.centerX(),
                                rightPanelRect.centerY() - (GameAssets.fontDisabled.getLineHeight() >> 1) - labelOffsetY,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (!noLineBreak) {
                    GameAssets.fontNormal.drawText(g, firstLine.toCharArray(), x1,
                            rightPanelRect.centerY() - GameAssets.fontNormal.getLineHeight() + titleOffsetY,
                            Graphics.TOP | Graphics.HCENTER);
                    GameAssets.fontNormal.drawText(g, secondLine.toCharArray(), x1,
                            rightPanelRect.centerY() - subtitleOffsetY + yMod, Graphics.TOP | Graphics.HCENTER);
                    GameAssets.fontNormal.drawText(g, countText.toCharArray(), x2,
                            rightPanelRect.centerY() - (GameAssets.fontNormal.getLineHeight() >> 1) - labelOffsetY,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameAssets.fontNormal.drawText(g, (GameAssets.freeSpinsText + countText).toCharArray(),
                            rightPanelRect.centerX(),
                            rightPanelRect.centerY() - (GameAssets.fontNormal.getLineHeight() >> 1) - labelOffsetY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (i == 2) {
                g.drawImage(GameAssets.menuImage, centerButtonRect.x, centerButtonRect.y, Graphics.TOP | Graphics.LEFT);
            }
        }
        int bgColX = mainX + (GameAssets.reelFrame.getWidth() >> 1) - (GameAssets.reelBackground.getWidth() >> 1);
        int bgColY = mainY + (GameAssets.reelFrame.getHeight() >> 1) - (GameAssets.reelBackground.getHeight() >> 1);
        g.drawImage(GameAssets.reelBackground, bgColX, bgColY, Graphics.TOP | Graphics.LEFT);
        paintReels(g);
        paintHoldButtons(g);
        paintPaylines(g);
        paintPaylineLabels(g);
        Rect winBox = new Rect(winBoxX - (winBoxW >> 1), winBoxY - (winBoxH >> 1), winBoxW, winBoxH);
        FramePainter.drawBox(g, GameAssets.boxFrame, winBox);
        Rect lineBox = new Rect(lineBoxX - (lineBoxW >> 1), lineBoxY - (lineBoxH >> 1), lineBoxW, lineBoxH);
        FramePainter.drawBox(g, GameAssets.boxFrame, lineBox);
        paintCollectButton(g, false);
        paintSpinButton(g, false, false, false);
        paintLineButtons(g, false, false, false);
        paintStopButton(g, false, false, false);
        paintBetButtons(g, false, false, false);
        paintMaxBetButton(g, false, false, false);
        paintMovingCoins(g);
    }

    /**
     * In state 2 all three holds light together during the hold offer (subState 0 with
     * autoSpinBlink false); in other states a hold lights when its reel is held or the chase is on
     * it. Nothing lights without holdsEnabled, and the caption then uses the disabled font.
     */
    private void paintHoldButtons(Graphics g) {
        for (int i = 0; i < 3; i++) {
            boolean lit = false;
            if (holdsEnabled && (gameState == 2 ? subState == 0 && !autoSpinBlink : reelHeld[i] || holdIndex == i)) {
                lit = true;
            }
            if (lit) {
                g.drawImage(GameAssets.holdOnImage, holdRects[i].x, holdRects[i].y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(GameAssets.holdOffImage, holdRects[i].x, holdRects[i].y, Graphics.TOP | Graphics.LEFT);
            }
            if (holdsEnabled) {
                GameAssets.fontNormal.drawText(g, GameAssets.holdText.toCharArray(), holdRects[i].centerX(),
                        holdRects[i].centerY() - (GameAssets.fontNormal.getLineHeight() >> 1) - labelOffsetY,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                GameAssets.fontDisabled.drawText(g, GameAssets.holdText.toCharArray(), holdRects[i].centerX(),
                        holdRects[i].centerY() - (GameAssets.fontDisabled.getLineHeight() >> 1) - labelOffsetY,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Starts a 300 ms flash for counter index; callers pass paintPayoutValue's order, such as 4
     * after credits change or 2 and 3 after a bet change. A flash already running is not
     * restarted.
     */
    public final void flashPayline(int index) {
        if (!bannerActive[index]) {
            bannerTimers[index] = 300;
            bannerActive[index] = true;
        }
    }

    public final void startWinBanner() {
        bannerFlag2Timer = 300;
        bannerFlag2 = true;
    }

    public final void startBigWinBanner() {
        rightPanelTimer = 300;
        rightPanelFlag = true;
    }

    /**
     * Flash timers only run after the lighting sequence ends, so a flash started during it lasts
     * past the sequence.
     */
    public final void tickFlashesBanner(long dt) {
        if (roundActive) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (bannerActive[i]) {
                bannerTimers[i] = (int) (bannerTimers[i] - dt);
                if (bannerTimers[i] <= 0) {
                    bannerActive[i] = false;
                }
            }
        }
        if (bannerFlag) {
            winFlashTimer = (int) (winFlashTimer - dt);
            if (winFlashTimer <= 0) {
                bannerFlag = false;
            }
        }
        if (bannerFlag2) {
            bannerFlag2Timer = (int) (bannerFlag2Timer - dt);
            if (bannerFlag2Timer <= 0) {
                bannerFlag2 = false;
            }
        }
        if (rightPanelFlag) {
            rightPanelTimer = (int) (rightPanelTimer - dt);
            if (rightPanelTimer <= 0) {
                rightPanelFlag = false;
            }
        }
    }

    /**
     * Counter frames first, then values, then captions, so text is drawn over the frames.
     */
    private void paintPaylineLabels(Graphics g) {
        paintPaylineHighlight(g, -1);
        for (int i = 0; i < 5; i++) {
            paintPayoutValue(g, i);
        }
        for (int i = 0; i < 5; i++) {
            paintPayoutLabel(g, i);
        }
    }

    /**
     * Draws one counter value: 0 the rolling win, 1 to 3 lines, bet and total, 4 the rolling
     * credits; screens under 220 high raise the digits by a pixel.
     */
    public final void paintPayoutValue(Graphics g, int index) {
        int yFix = 0;
        if (MainCanvas.height < 220) {
            yFix = -1;
        }
        if (index == 0) {
            GameAssets.fontDigits.drawText(g, (displayedWin + "").toCharArray(), reelWindowRect.centerX(),
                    reelWindowRect.centerY() - (GameAssets.fontDigits.getLineHeight() >> 1) + yFix,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (index >= 1 && index <= 3) {
            String str;
            if (index == 1) {
                str = lineCount + "";
            } else if (index == 2) {
                str = betPerLine + "";
            } else {
                str = totalBet + "";
            }
            GameAssets.fontDigits.drawText(g, str.toCharArray(), reelRects[index - 1].centerX(),
                    reelRects[index - 1].centerY() - (GameAssets.fontDigits.getLineHeight() >> 1) + yFix,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (index == 4) {
            GameAssets.fontDigits.drawText(g, (displayedCredits + "").toCharArray(), thirdReelRect.centerX(),
                    thirdReelRect.centerY() - (GameAssets.fontDigits.getLineHeight() >> 1) + yFix,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws one caption above its counter at labelY: short forms are used on small screens and for
     * languages with longer words, and xLabPad nudges some captions by a fraction of a character
     * width so they stay over their column.
     */
    public final void paintPayoutLabel(Graphics g, int index) {
        String label;
        if (index == 0) {
            label = GameAssets.winText;
        } else if (index == 1) {
            if (Language.code.compareTo("de") != 0 && Language.code.compareTo("es") != 0
                    && Language.code.compareTo("br") != 0) {
                if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                    label = GameAssets.linesText;
                } else {
                    label = GameAssets.linesTextShort;
                }
            } else {
                label = GameAssets.linesTextShort;
            }
        } else if (index == 2) {
            if (Language.code.compareTo("de") != 0 && Language.code.compareTo("it") != 0
                    && Language.code.compareTo("es") != 0 && Language.code.compareTo("br") != 0) {
                label = GameAssets.betText;
            } else {
                label = GameAssets.betTextShort;
            }
        } else if (index == 3) {
            if (Language.code.compareTo("de") != 0 && Language.code.compareTo("it") != 0) {
                if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                    label = GameAssets.totalBetText;
                } else {
                    label = GameAssets.totalBetTextShort;
                }
            } else {
                label = GameAssets.totalBetTextShort;
            }
        } else {
            label = GameAssets.creditText;
        }
        int y = labelY - (GameAssets.fontDisabled.getLineHeight() >> 1);
        int xLabPad = 0;
        if (Language.code.compareTo("de") == 0) {
            if (index == 1) {
                xLabPad = -(GameAssets.fontDisabled.getCharWidth() >> 1);
            } else if (index == 3) {
                xLabPad = GameAssets.fontDisabled.getCharWidth() >> 1;
            }
        } else if (Language.code.compareTo("it") == 0) {
            if (index == 3) {
                xLabPad = GameAssets.fontDisabled.getCharWidth() >> 2;
            }
        } else if (Language.code.compareTo("es") == 0) {
            if (index == 0) {
                xLabPad = GameAssets.fontDisabled.getCharWidth() >> 2;
            } else if (index == 1) {
                xLabPad = -GameAssets.fontDisabled.getCharWidth();
            } else if (index == 3) {
                xLabPad = GameAssets.fontDisabled.getCharWidth() >> 1;
            }
        } else if (Language.code.compareTo("br") == 0 && index == 1) {
            xLabPad = -(GameAssets.fontDisabled.getCharWidth() >> 1);
        }
        if (MainCanvas.width < 240 || MainCanvas.height < 320) {
            if (Language.code.compareTo("fr") == 0) {
                if (index == 1) {
                    xLabPad = -GameAssets.fontDisabled.getCharWidth();
                } else if (index == 3) {
                    xLabPad = GameAssets.fontDisabled.getCharWidth() >> 1;
                }
            } else if (Language.code.compareTo("it") == 0 && index == 1) {
                xLabPad = -(GameAssets.fontDisabled.getCharWidth() >> 1);
            }
        }
        GameAssets.fontDisabled.drawText(g, label.toCharArray(), reelColumnX[index] + xLabPad, y,
                Graphics.TOP | Graphics.HCENTER);
    }

    // card box between the gamble buttons
    public final void paintCollectButton(Graphics g, boolean tutorialMode) {
        // With tutorialMode the card is face down except at tutorial step 21; otherwise it shows
        // pickIndex only during the revealed result of subState 4.
        int bx = lineCountX - (topDisplayW >> 1);
        int by = centerY - (topDisplayH >> 1);
        int roundness = (topDisplayW >> 2) - (topDisplayW >> 4);
        g.setColor(0x0900C1);
        g.fillRoundRect(bx, by, topDisplayW, topDisplayH, roundness, roundness);
        int xFix = 0;
        if ((MainCanvas.width < 360 || MainCanvas.height < 640) && MainCanvas.width >= 320 && MainCanvas.height >= 480) {
            xFix--;
        }
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (GameAssets.tutorial.step == 21) {
                    GameAssets.gambleCardSprite.setFrame(pickIndex);
                } else {
                    GameAssets.gambleCardSprite.setFrame(0);
                }
            } else {
                GameAssets.gambleCardSprite.setFrame(0);
            }
        } else if (resultShown && gameState == 2 && subState == 4) {
            GameAssets.gambleCardSprite.setFrame(pickIndex);
        } else {
            GameAssets.gambleCardSprite.setFrame(0);
        }
        GameAssets.gambleCardSprite.setPosition(topDisplayRect.centerX() - (GameAssets.gambleCardSprite.getWidth() >> 1) + xFix,
                topDisplayRect.centerY() - (GameAssets.gambleCardSprite.getHeight() >> 1));
        GameAssets.gambleCardSprite.paint(g);
        // After a lost gamble, with no win left and no win display pending, overlay frame 5 is
        // drawn raised by cashPanelY. cashPanelShown is set here on each paint and read by
        // tickCashPanel, so the rise only advances while the overlay is painted.
        if (!tutorialMode) {
            cashPanelShown = false;
            if (resultShown && gameState == 2 && subState == 4 && winAmount == 0 && !winPending) {
                cashPanelShown = true;
                GameAssets.cardOverlaySprite.setFrame(5);
                GameAssets.cardOverlaySprite.setPosition(
                        topDisplayRect.centerX() - (GameAssets.cardOverlaySprite.getWidth() >> 1),
                        topDisplayRect.centerY() - cashPanelY - (GameAssets.cardOverlaySprite.getHeight() >> 1));
                GameAssets.cardOverlaySprite.paint(g);
            }
        }
    }

    /**
     * Raises the overlay by counterBgStep per call up to counterBgMaxY while it is shown, and
     * drops it back to 0 otherwise, ready for the next loss.
     */
    public final void tickCashPanel() {
        if (cashPanelShown) {
            if (cashPanelY != counterBgMaxY) {
                cashPanelY += counterBgStep;
                if (cashPanelY > counterBgMaxY) {
                    cashPanelY = counterBgMaxY;
                    return;
                }
            }
        } else {
            if (counterBgMaxY <= 0) {
                initDropMetrics();
            }
            if (cashPanelY != 0) {
                cashPanelY = 0;
            }
        }
    }

    /**
     * The overlay rises by half the card box height plus 3/8 of its own height, a sixth of its
     * height per call: a 48-pixel overlay over a 70-pixel box rises 35 + 12 + 6 = 53 pixels in
     * steps of 8, reaching the top on the seventh call.
     */
    private void initDropMetrics() {
        counterBgMaxY = (topDisplayRect.height >> 1) + (GameAssets.cardOverlaySprite.getHeight() >> 2)
                + (GameAssets.cardOverlaySprite.getHeight() >> 3);
        counterBgStep = GameAssets.cardOverlaySprite.getHeight() / 6;
        if (counterBgStep < 1) {
            counterBgStep = 1;
        }
        cashPanelY = 0;
    }

    /**
     * Paints the button at bottomButtonRect with linesImage and linesButtonText, lit from
     * linesButtonOn in state 0: steady during the lighting sequence, then on the dark phase of
     * blinkOn. With tutorialMode the tutorial's highlight flags decide instead.
     */
    public final void paintSpinButton(Graphics g, boolean tutorialMode, boolean first, boolean second) {
        int cx = bottomButtonRect.centerX();
        int cy = bottomButtonRect.centerY();
        boolean lit = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit = GameAssets.tutorial.highlightSecondary;
                } else {
                    lit = false;
                }
            }
        } else if (linesButtonOn && gameState == 0) {
            if (roundActive) {
                lit = true;
            } else if (!blinkOn) {
                lit = true;
            }
        }
        if (lit) {
            g.drawImage(GameAssets.linesImage, cx - (GameAssets.linesImage.getWidth() >> 1),
                    cy - (GameAssets.linesImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameAssets.linesOffImage, cx - (GameAssets.linesImage.getWidth() >> 1),
                    cy - (GameAssets.linesImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        GameAssets.fontButton.drawText(g, GameAssets.linesButtonText.toCharArray(), cx,
                cy - (GameAssets.fontButton.getLineHeight() >> 1) - labelOffsetY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paints the button at collectRect with collectText, lit from collectOn in state 2 with the
     * same steady-then-blink rule.
     */
    public final void paintStopButton(Graphics g, boolean tutorialMode, boolean first, boolean second) {
        int cx = collectRect.centerX();
        int cy = collectRect.centerY();
        boolean lit = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit = GameAssets.tutorial.highlightSecondary;
                } else {
                    lit = false;
                }
            }
        } else if (collectOn && gameState == 2) {
            if (roundActive) {
                lit = true;
            } else if (!blinkOn) {
                lit = true;
            }
        }
        if (lit) {
            g.drawImage(GameAssets.collectImage, cx - (GameAssets.collectImage.getWidth() >> 1),
                    cy - (GameAssets.collectImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameAssets.collectOffImage, cx - (GameAssets.collectImage.getWidth() >> 1),
                    cy - (GameAssets.collectImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        GameAssets.fontNormal.drawText(g, GameAssets.collectText.toCharArray(), cx,
                cy - (GameAssets.fontNormal.getLineHeight() >> 1) - labelOffsetY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paints the two bet buttons from betSprite: the one at lineButtonRect (frames 0 and 2)
     * follows betDownOn, the one at maxBetRect (frames 1 and 3) follows betUpOn, both only in
     * state 0.
     */
    public final void paintLineButtons(Graphics g, boolean tutorialMode, boolean first, boolean second) {
        int cx = lineButtonRect.centerX();
        int cy = lineButtonRect.centerY();
        boolean lit = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit = GameAssets.tutorial.highlightSecondary;
                } else {
                    lit = false;
                }
            }
        } else if (betDownOn && gameState == 0) {
            if (roundActive) {
                lit = true;
            } else if (!blinkOn) {
                lit = true;
            }
        }
        if (lit) {
            GameAssets.betSprite.setFrame(0);
        } else {
            GameAssets.betSprite.setFrame(2);
        }
        GameAssets.betSprite.setPosition(cx - (GameAssets.betSprite.getWidth() >> 1),
                cy - (GameAssets.betSprite.getHeight() >> 1));
        GameAssets.betSprite.paint(g);
        int maxBetCx = maxBetRect.centerX();
        int maxBetCy = maxBetRect.centerY();
        boolean lit2 = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit2 = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit2 = GameAssets.tutorial.highlightSecondary;
                } else {
                    lit2 = false;
                }
            }
        } else if (betUpOn && gameState == 0) {
            if (roundActive) {
                lit2 = true;
            } else if (!blinkOn) {
                lit2 = true;
            }
        }
        if (lit2) {
            GameAssets.betSprite.setFrame(1);
        } else {
            GameAssets.betSprite.setFrame(3);
        }
        GameAssets.betSprite.setPosition(maxBetCx - (GameAssets.betSprite.getWidth() >> 1),
                maxBetCy - (GameAssets.betSprite.getHeight() >> 1));
        GameAssets.betSprite.paint(g);
    }

    /**
     * Paints the high and low gamble buttons at plusButtonRect and minusButtonRect, lit from
     * highOn and lowOn in state 2; small screens move their captions a pixel right.
     */
    public final void paintBetButtons(Graphics g, boolean tutorialMode, boolean first, boolean second) {
        int cx = plusButtonRect.centerX();
        int cy = plusButtonRect.centerY();
        boolean lit = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit = GameAssets.tutorial.highlightSecondary;
                } else {
                    lit = false;
                }
            }
        } else if (highOn && gameState == 2) {
            if (roundActive) {
                lit = true;
            } else if (!blinkOn) {
                lit = true;
            }
        }
        if (lit) {
            GameAssets.gambleSprite.setFrame(0);
        } else {
            GameAssets.gambleSprite.setFrame(1);
        }
        GameAssets.gambleSprite.setPosition(cx - (GameAssets.gambleSprite.getWidth() >> 1),
                cy - (GameAssets.gambleSprite.getHeight() >> 1));
        GameAssets.gambleSprite.paint(g);
        int paddingX = 0;
        if (MainCanvas.width < 240 || MainCanvas.height < 320) {
            paddingX = 1;
        }
        GameAssets.fontButton.drawText(g, GameAssets.highText.toCharArray(), cx + paddingX,
                cy - (GameAssets.fontButton.getLineHeight() >> 1) - labelOffsetY, Graphics.TOP | Graphics.HCENTER);
        int cx2 = minusButtonRect.centerX();
        int cy2 = minusButtonRect.centerY();
        boolean lit2 = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit2 = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit2 = GameAssets.tutorial.highlightSecondary;
                } else {
                    lit2 = false;
                }
            }
        } else if (lowOn && gameState == 2) {
            if (roundActive) {
                lit2 = true;
            } else if (!blinkOn) {
                lit2 = true;
            }
        }
        if (lit2) {
            GameAssets.gambleSprite.setFrame(2);
        } else {
            GameAssets.gambleSprite.setFrame(3);
        }
        GameAssets.gambleSprite.setPosition(cx2 - (GameAssets.gambleSprite.getWidth() >> 1),
                cy2 - (GameAssets.gambleSprite.getHeight() >> 1));
        GameAssets.gambleSprite.paint(g);
        GameAssets.fontButton.drawText(g, GameAssets.lowText.toCharArray(), cx2 + paddingX,
                cy2 - (GameAssets.fontButton.getLineHeight() >> 1) - labelOffsetY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paints the spin button at leftButtonRect. It lights while blinkOn is true, the opposite
     * phase to the other buttons, and in tutorialMode the second highlight lights it without
     * checking the tutorial flag. French uses fontNormal for the caption.
     */
    public final void paintMaxBetButton(Graphics g, boolean tutorialMode, boolean first, boolean second) {
        int cx = leftButtonRect.centerX();
        int cy = leftButtonRect.centerY();
        boolean lit = false;
        if (tutorialMode) {
            if (GameAssets.tutorial.active) {
                if (first) {
                    lit = GameAssets.tutorial.highlightPrimary;
                } else if (second) {
                    lit = true;
                } else {
                    lit = false;
                }
            }
        } else if (spinButtonOn && (gameState == 0 || gameState == 2)) {
            if (roundActive) {
                lit = true;
            } else if (blinkOn) {
                lit = true;
            }
        }
        if (lit) {
            g.drawImage(GameAssets.spinImage, cx - (GameAssets.spinImage.getWidth() >> 1),
                    cy - (GameAssets.spinImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameAssets.spinOffImage, cx - (GameAssets.spinImage.getWidth() >> 1),
                    cy - (GameAssets.spinImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        if (Language.code.compareTo("fr") == 0) {
            GameAssets.fontNormal.drawText(g, GameAssets.spinText.toCharArray(), cx,
                    cy - (GameAssets.fontNormal.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        GameAssets.fontButton.drawText(g, GameAssets.spinText.toCharArray(), cx,
                cy - (GameAssets.fontButton.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    // counter backgrounds: -1 paints all of them
    public final void paintPaylineHighlight(Graphics g, int index) {
        // Each frame is drawn from a new copy of the counter rectangle; any other index picks
        // reelRects[index - 1].
        if (index == -1) {
            tempRect = new Rect(reelWindowRect.x, reelWindowRect.y, reelWindowRect.width, reelWindowRect.height);
            FramePainter.drawFramed(g, GameAssets.counterSprite, tempRect);
            for (int i = 0; i < reelRects.length; i++) {
                tempRect = new Rect(reelRects[i].x, reelRects[i].y, reelRects[i].width, reelRects[i].height);
                FramePainter.drawFramed(g, GameAssets.counterSprite, tempRect);
            }
            tempRect = new Rect(thirdReelRect.x, thirdReelRect.y, thirdReelRect.width, thirdReelRect.height);
            FramePainter.drawFramed(g, GameAssets.counterSprite, tempRect);
            return;
        }
        if (index == 0) {
            tempRect = new Rect(reelWindowRect.x, reelWindowRect.y, reelWindowRect.width, reelWindowRect.height);
            FramePainter.drawFramed(g, GameAssets.counterSprite, tempRect);
            return;
        }
        if (index == 4) {
            tempRect = new Rect(thirdReelRect.x, thirdReelRect.y, thirdReelRect.width, thirdReelRect.height);
            FramePainter.drawFramed(g, GameAssets.counterSprite, tempRect);
            return;
        }
        tempRect = new Rect(reelRects[index - 1].x, reelRects[index - 1].y, reelRects[index - 1].width,
                reelRects[index - 1].height);
        FramePainter.drawFramed(g, GameAssets.counterSprite, tempRect);
    }

    /**
     * Routes one tap. While a spin awaits evaluation, a win is displayed or the result blinks, a
     * tap only hurries the wait (evaluateTimer or winTimer to 100 ms, pulseCounter to 10).
     * Otherwise the paytable panel and the seven buttons are tested in turn, each handler checking
     * its own state; then, with reels still, payline labels in state 0 or in subStates -1, 4 and 5
     * of state 2, and hold buttons in state 0.
     */
    public final void onPointer(int x, int y) {
        if (pendingWin) {
            if (evaluateTimer > 100) {
                evaluateTimer = 100;
            }
            return;
        }
        if (winDisplayFlag) {
            if (winPending && winTimer > 100) {
                winTimer = 100;
            }
            return;
        }
        if (gameState == 2 && subState == 1) {
            if (pulseCounter < 10) {
                pulseCounter = 10;
            }
            return;
        }
        if (leftPanelRect.contains(x, y)) {
            GameAssets.paytableRequested = true;
            return;
        }
        if (GameAssets.isTouched(leftButtonRect, x, y)) {
            onSpinPressed(true, true);
            return;
        }
        if (GameAssets.isTouched(bottomButtonRect, x, y)) {
            cycleLineCount();
            return;
        }
        if (GameAssets.isTouched(lineButtonRect, x, y)) {
            decreaseStake();
            return;
        }
        if (GameAssets.isTouched(maxBetRect, x, y)) {
            increaseStake();
            return;
        }
        if (GameAssets.isTouched(collectRect, x, y)) {
            onSpinAll();
            return;
        }
        if (GameAssets.isTouched(plusButtonRect, x, y)) {
            onDoubleHigh();
            return;
        }
        if (GameAssets.isTouched(minusButtonRect, x, y)) {
            onDoubleLow();
            return;
        }
        if (!reelsSpinning) {
            boolean playState = false;
            if (gameState == 0 || gameState == 2 && (subState == 5 || subState == -1 || subState == 4)) {
                playState = true;
            }
            if (playState) {
                for (int i = 0; i < 18; i++) {
                    if (paylineRects[i].contains(x, y)) {
                        markWinLines(false, SlotTables.lineLabels[i] - 1);
                        pointerFlagPayline = true;
                        return;
                    }
                }
            }
            if (gameState == 0) {
                for (int i = 0; i < 3; i++) {
                    if (holdRects[i].contains(x, y)) {
                        toggleHold(i);
                        return;
                    }
                }
                return;
            }
            // A hold tapped during the hold offer ends the blink, returns to state 0 and holds
            // that reel at once, since holdsEnabled is still set.
            if (gameState == 2 && subState == 0 && holdsEnabled && autoSpinTimer > 0) {
                for (int i = 0; i < 3; i++) {
                    if (holdRects[i].contains(x, y)) {
                        autoSpinTimer = 0;
                        autoSpinCount = 0;
                        autoSpinBlink = false;
                        resetToIdle();
                        toggleHold(i);
                    }
                }
            }
        }
    }
}
