/*
 * Runs a three-reel, nine-line slot machine screen with holds, a card gamble, free spins and a
 * bonus trigger. layoutScreen places every rectangle and reel coordinate once from the screen
 * size, the update methods advance timers by a millisecond delta or by call count, and paint draws
 * the current picture. A round moves through state and subState: spin takes the stake and kicks
 * the reels, updateReelKick starts them, updateReels stops them in turn, and updateResultDelay
 * calls evaluateResult. A win then passes through blinking, the alert, the gamble and the coin
 * flight before returnToIdle. layoutScreen must run first, since the reel arrays and rectangles
 * are null until it does.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.game.Game;
import sk.minotra.util.Rand;
import sk.minotra.util.Rect;

public final class SlotMachine {
   /**
    * Top-row panel drawn with the pay table label; a tap inside it sets Game.showPayTable, and
    * drawTopButton lights it only while the machine is idle and no menu, dialog, tutorial, bonus
    * game or transition is active.
    */
   private Rect leftPanel;
   /**
    * Top-row panel that shows the free spins count; it is drawn lit while winFlashActive is set by
    * flashFreeSpins.
    */
   private Rect rightPanel;
   /**
    * Top-row slot for the menu sprite; drawTopButton draws the sprite a quarter of its width left
    * of this rectangle's x.
    */
   public Rect lampRect;
   /**
    * Hold buttons centred under reel columns 0, 1 and 2; pointerPressed toggles held[i] when one
    * is tapped.
    */
   private Rect[] reelButtonRects = new Rect[3];
   /**
    * Payline badges: indices 0 to 8 form the left column and 9 to 17 the right column, each pair
    * sharing a row.
    */
   private Rect[] cellRects = new Rect[18];
   /**
    * Left box of the counter panel; drawCounters prints displayWin in it under winTitle, and
    * collect launches the coins from its centre.
    */
   public Rect creditRect;
   /**
    * The three middle boxes of the counter panel, showing lines, bet and totalBet in that order.
    */
   public Rect[] counterRects = new Rect[3];
   /**
    * Right box of the counter panel; it shows displayCredits under creditsTitle and is where the
    * coins land before credits grow.
    */
   public Rect payoutRect;
   /**
    * Card slot area: drawCard draws the slot image and the gamble card here, and a won gamble
    * spawns its effect at its centre.
    */
   private Rect spinRect;
   /**
    * Rectangle of the spin sprite; a tap here calls spin(true, true).
    */
   public Rect helpRect;
   /**
    * Lines button; a tap calls changeLines.
    */
   public Rect minusRect;
   /**
    * Bet down and bet up buttons; layoutScreen swaps their x after creating them, so decBetRect
    * ends in the third button column and incBetRect in the second.
    */
   public Rect decBetRect;
   public Rect incBetRect;
   /**
    * Collect button; a tap calls onCollect.
    */
   public Rect maxBetRect;
   /**
    * First gamble button; a tap calls onGambleFirst, which wins on cards 9 to 16.
    */
   public Rect spinButtonRect;
   /**
    * Second gamble button; a tap calls onGambleSecond, which wins on cards 1 to 8.
    */
   public Rect autoRect;
   /**
    * Win of the current round not yet banked: evaluateResult sets it, a gamble doubles it or sets
    * it to 0, and collect hands it to pendingCoins and clears it.
    */
   public int pendingWin = 0;
   public int lines = 0;
   /**
    * Stake per line, kept between 1 and 999 by clampBet and the bet methods; each line prize is
    * multiplied by it.
    */
   public int bet = 0;
   /**
    * lines * bet, recomputed after every change to either; spin deducts it from credits unless
    * free spins are running.
    */
   public int totalBet = 0;
   /**
    * Credit balance; updateCoins caps it at 9999999 when a win lands, and spin keeps it from going
    * below 0.
    */
   public int credits = 0;
   /**
    * displayWin and displayCredits are the values actually drawn; stepCounters moves them toward
    * pendingWin and credits by winStep and creditStep, so the counters roll instead of jumping.
    */
   public int displayWin = 0;
   public int displayCredits = 0;
   /**
    * Gamble card number: 0 after a full resetRound, otherwise drawn by startGamble; it is also the
    * cardSprite frame shown during the gamble result.
    */
   public int gambleCard = 0;
   /**
    * Phase of a round: 0 idle with bet buttons, 1 reels spinning, 2 result handling, whose step is
    * held in subState.
    */
   public int state = 0;
   /**
    * Result step while state is 2: 0 hold offer, 1 win blink, 2 win alert, 3 gamble choice, 4
    * gamble result, 5 waiting for the next free spin; updateCoins also checks 6, and returnToIdle
    * sets -1.
    */
   public int subState = 0;
   public int reserved = 0;
   /**
    * Auto-repeat for held bet buttons, counted in updateBetRepeat calls rather than milliseconds:
    * the tick counts down to the next speed level and the level picks the step size.
    */
   private int decRepeatTick = 0;
   private int incRepeatTick = 0;
   private int decRepeatLevel = 0;
   private int incRepeatLevel = 0;
   /**
    * Top-left corner of the reel window image.
    */
   private int reelLeftX = 0;
   private int reelTopY = 0;
   /**
    * Centre x of reel columns 0, 1 and 2, one column step apart around the screen centre.
    */
   private int[] reelX;
   /**
    * Centre y of four symbol rows: reelY[0] is the lowest visible row, reelY[2] the highest, and
    * reelY[3] lies one row above the window for the symbol scrolling in.
    */
   private int[] reelY;
   /**
    * Clip rectangle for symbols: the reel window minus its top and bottom borders.
    */
   private int reelAreaTop = 0;
   private int reelAreaHeight = 0;
   /**
    * Ten-slot symbol strips for reels 0, 1 and 2 respectively; each slot holds a symbol index into
    * Tables.symbolFrames, or -1 until spawnSymbol first fills it, and paint skips -1 slots.
    */
   public int[] reelTop;
   public int[] reelMid;
   public int[] reelBot;
   /**
    * Per reel, the strip slot drawn in the lowest row; the slots above it follow in increasing
    * order modulo 10, and spawnSymbol writes a new symbol at this slot before advancing it.
    */
   public int[] reelPos;
   /**
    * Per reel, how far in pixels the symbols have slid down past their rows, from 0 up to
    * cellStep; reaching cellStep triggers spawnSymbol, which takes one row off.
    */
   public int[] reelOffset;
   /**
    * Row pitch of the reels in pixels; slideStep, the slide per update, is half of it but at least
    * 4.
    */
   private int cellStep = 0;
   private int slideStep = 0;
   /**
    * Milliseconds the reels spin freely before the stop phase; startReels sets 2000, and
    * updateReels holds it at 1 until the first running reel is near a row boundary.
    */
   public int payoutTimer;
   private int symIdx = 0;
   /**
    * Thickness in pixels of the drawn paylines.
    */
   private int lineWidth = 0;
   public int tickCount = 0;
   /**
    * Update calls to wait after one reel stops before the next may stop; set to 20 on each stop.
    */
   public int pauseCount = 0;
   /**
    * Per reel pixel displacement added when drawing: negative is the upward start kick set by
    * spin, positive the downward bounce set when a reel stops; reelKickFrames counts the calls it
    * still lasts.
    */
   public int[] reelKick = new int[3];
   public int[] reelKickFrames = new int[3];
   /**
    * Payout multiplier won on each line in the last evaluation, 0 for a line without a prize.
    */
   public int[] lineWins = new int[9];
   /**
    * Counts of free spin and bonus cells in the last result; two or more of either starts that
    * feature.
    */
   public int freeSpinHits = 0;
   public int bonusHits = 0;
   /**
    * Win blink timing: spinTimer counts 250 ms per flip of reelLit and spinFrames counts the
    * flips; the blink ends after the eleventh.
    */
   private int spinTimer = 0;
   public int spinFrames = 0;
   /**
    * Win alert: alertTimer runs down from 3000 ms and alertToggle follows which half of each 500
    * ms window it is in.
    */
   public int alertTimer = 0;
   public int alertToggle = 0;
   /**
    * Delay before the next free spin is launched, 500 ms.
    */
   private int bonusTimer = 0;
   /**
    * Cumulative symbol weights and their total for normal spins; spawnSymbol rolls below
    * weightTotal and takes the first slot whose cumulative sum exceeds the roll.
    */
   private int[] weightSums;
   private int weightTotal = 0;
   /**
    * Milliseconds until updateButtonsIntro enables the next button, restarted at 120 for each one.
    */
   private int stateTimer = 0;
   /**
    * Milliseconds to the next flip of blinkPhase, 300 per phase.
    */
   private int blinkTimer = 0;
   /**
    * Hold offer flashing: nudgeCount flips of holdBlinkOn remain, one every 200 ms of nudgeTimer.
    */
   private int nudgeTimer = 0;
   private int nudgeCount = 0;
   /**
    * Numbers printed on the line badges, copied from Tables.lineNumbers.
    */
   private int[] cellValues = new int[18];
   /**
    * Top y of the counter panel and the centre x of its five titles: win, lines, bet, total bet
    * and credits.
    */
   public int labelY = 0;
   public int[] labelXs = new int[5];
   /**
    * Free spins still owed, capped at 99 in evaluateResult.
    */
   public int freeSpins = 0;
   public int[] holdStates = new int[3];
   private int gambleTimer = 0;
   /**
    * Size class of the current win for the alert: 2 when topWin is at least 100, 1 from 25, else
    * 0.
    */
   public int winLevel = 0;
   /**
    * Milliseconds a payline stays drawn after selection; lineHit marks the lines currently drawn.
    */
   public int[] lineFlash = new int[9];
   /**
    * Vertical centre of the reel window, which is the middle symbol row.
    */
   public int reelBaseY = 0;
   /**
    * Per-update change of displayCredits and displayWin, set by computeCounterSteps to a tenth of
    * the gap and at least 1.
    */
   public int creditStep = 0;
   public int winStep = 0;
   /**
    * Flash timers for the five counters, indexed like labelXs: 0 win, 1 lines, 2 bet, 3 total bet,
    * 4 credits; hintSet marks which are running.
    */
   private int[] hintTimers = new int[5];
   int hintTimerMain = 0;
   private int flashTimer = 0;
   private int winFlashTimer = 0;
   /**
    * Coin flight: each coin moves roughly 2 to the power coinShift pixels per update, and
    * coinStepX and coinStepY move each coin's target point.
    */
   private int coinShift = 0;
   private int coinStepX = 0;
   private int coinStepY = 0;
   /**
    * Per coin, coinFrom is the current position and coinTo the moving target it chases; coinFrame
    * is the animation frame, negative while the coin waits its turn to start.
    */
   public int[] coinFromX = new int[3];
   public int[] coinFromY = new int[3];
   public int[] coinToX = new int[3];
   public int[] coinToY = new int[3];
   public int[] coinFrame = new int[3];
   /**
    * Win amount travelling with the coins; credits grow by it when the first coin reaches the
    * credits box.
    */
   public int pendingCoins = 0;
   /**
    * Largest line multiplier of the round, starting at 1; each won gamble doubles it, and showWin
    * reads it to pick winLevel.
    */
   public int topWin = 0;
   /**
    * Pixels the label of a pressed button is pushed down.
    */
   public int pressOffset = 0;
   /**
    * Milliseconds between the reels stopping and evaluateResult; a tap cuts it to 100.
    */
   public int resultDelay = 0;
   /**
    * Height of the controls band and the nominal layout width bucket: 480, 360, 320, 240 or 176.
    */
   private int layoutHeight = 0;
   private int layoutWidth = 0;
   /**
    * Pixel nudges for two-line labels: the first line moves down by textTopShift and the second up
    * by textBottomShift.
    */
   private int textTopShift = 0;
   private int textBottomShift = 0;
   /**
    * Rise animation of cardWinImage: target height, pixels per update and current offset.
    */
   private int cardImageRise = 0;
   private int cardImageStep = 0;
   private int cardImageOffset = 0;
   /**
    * Per button enable flags, switched off together when a spin or gamble result starts and
    * switched back on one at a time by updateButtonsIntro.
    */
   public boolean spinEnabled = false;
   public boolean linesEnabled = false;
   public boolean decEnabled = false;
   public boolean incEnabled = false;
   /**
    * Reels may be held: set by the hold offer after a loss and cleared when a feature or game over
    * follows.
    */
   public boolean holdAvailable = false;
   public boolean collectEnabled = false;
   public boolean gambleFirstEnabled = false;
   public boolean gambleSecondEnabled = false;
   /**
    * Reels held for the next spin; pointerPressed allows at most two and evaluateResult clears
    * them.
    */
   public boolean[] held = new boolean[3];
   public boolean reelsSpinning = false;
   /**
    * Bet button kept down; set on the first press, read by updateBetRepeat for auto-repeat, and
    * cleared by spin.
    */
   public boolean incHeld = false;
   public boolean decHeld = false;
   /**
    * Reels have stopped and resultDelay is running before evaluateResult.
    */
   public boolean resultPending = false;
   /**
    * Hold offer bookkeeping: skipHoldOffer makes the next losing result go straight to idle, and
    * holdOffered records that holds were offered since it was last cleared.
    */
   public boolean skipHoldOffer = false;
   public boolean holdOffered = false;
   /**
    * Reels still moving; held reels are never started, so they keep their symbols.
    */
   public boolean[] reelRunning = new boolean[3];
   /**
    * Per cell flags for the 3 x 3 result grid, cell row * 3 + reel, with row 0 the lowest row on
    * screen.
    */
   public boolean[] freeSpinCells = new boolean[9];
   public boolean[] bonusCells = new boolean[9];
   public boolean[] winningLines = new boolean[9];
   public boolean[] litCells = new boolean[9];
   /**
    * Whether lit symbol frames are used for litCells; flipped during the win blink.
    */
   public boolean reelLit = true;
   /**
    * True while updateButtonsIntro is enabling buttons one by one; buttons drawn during it are
    * shown lit.
    */
   public boolean buttonsAppearing = false;
   /**
    * Blink phase shared by the buttons: the spin button is lit on true and the others on false, so
    * they alternate.
    */
   public boolean blinkPhase = true;
   /**
    * During the hold offer, all three hold buttons are drawn pressed while this is false.
    */
   public boolean holdBlinkOn = true;
   /**
    * Press flags choose the pressed sprite frames and push labels down by pressOffset; the tap
    * handlers set them.
    */
   public boolean spinPressed = false;
   public boolean linesPressed = false;
   public boolean decPressed = false;
   public boolean incPressed = false;
   public boolean collectPressed = false;
   public boolean gambleFirstPressed = false;
   public boolean gambleSecondPressed = false;
   public boolean linePressed = false;
   /**
    * Free spin feature running; spins then cost no credits and follow each other through subState
    * 5.
    */
   public boolean freeSpinMode = false;
   /**
    * winBlinking: the win alert is still counting; winShowing: a win alert or won gamble is on
    * screen, and taps only shorten it.
    */
   public boolean winBlinking = false;
   public boolean freeSpinPending = false;
   public boolean winShowing = false;
   /**
    * Gamble result shown: collectActive lets drawCard show the gamble card, and collectRunning
    * keeps gambleTimer counting.
    */
   public boolean collectActive = false;
   public boolean collectRunning = false;
   public boolean[] lineHit = new boolean[9];
   /**
    * Flagged line badges; a line whose badge on either side is flagged keeps its payline drawn.
    */
   public boolean[] cellFlash = new boolean[18];
   private boolean[] hintSet = new boolean[5];
   boolean hintActive = false;
   /**
    * Menu flash in progress; while set the menu sprite is not drawn highlighted.
    */
   public boolean flashActive = false;
   private boolean winFlashActive = false;
   /**
    * spin has been accepted and the start kick is running; updateReelKick starts the reels when
    * the kick ends.
    */
   public boolean spinRequested = false;
   public boolean coinsMoving = false;
   private boolean cardImageShown = false;
   /**
    * Per cell, an effect was spawned in this lightWinningCells call.
    */
   public boolean[] cellEffectShown = new boolean[9];
   public boolean ready = true;
   /**
    * layoutScreen runs its body only once, while this is false.
    */
   private boolean laidOut = false;
   /**
    * Hold cycle: holdIndex steps from -3 to 2 every holdTimer ms; values 0 to 2 show that hold
    * button pressed, negative values are a pause.
    */
   private int holdTimer = 200;
   private int holdIndex = -3;
   private int kickOffset = 0;
   /**
    * Update calls left before the music replaces the reel sound after the last stop bounce.
    */
   private int kickTimer = 0;
   /**
    * Scratch lists of the ten strip slots of each reel, filled by spawnSymbol.
    */
   private int[] scoreCols0 = new int[10];
   private int[] scoreCols1 = new int[10];
   private int[] scoreCols2 = new int[10];
   /**
    * Milliseconds the bet has been auto-changing, used to flash the bet counters in alternate 250
    * ms windows.
    */
   private int elapsed = 0;
   /**
    * Reels have stopped and the reel sound should still give way to the music.
    */
   private boolean soundPending = false;

   /**
    * Clears holds and lit symbols before a spin from a result step or at the end of a round. With
    * fullReset it also ends the gamble display, sets the card to 0 and returns to idle; either way
    * the bet is re-clamped, so after a full reset clampBet runs twice, once inside returnToIdle.
    */
   public final void resetRound(boolean fullReset) {
      // Asks the VM for a garbage collection between rounds; the platform may ignore the request.
      System.gc();

      for(int i = 0; i < 3; ++i) {
         if (held[i]) {
            held[i] = false;
         }
      }

      reelLit = false;
      if (fullReset) {
         collectActive = false;
         collectRunning = false;
      }

      if (fullReset) {
         gambleCard = 0;
      }

      if (fullReset) {
         returnToIdle();
      }

      clampBet();
   }

   /**
    * Computes every rectangle, reel coordinate and strip array from Display.width, Display.height
    * and the sprite sizes, then builds the cumulative symbol weights. Screens are sorted into
    * buckets of 480x800, 360x640, 320x480, 240x320 and smaller, each with its own spacing rules.
    * It must run before paint or any spin, since the reel arrays and rectangles are null until
    * then.
    */
   public final void layoutScreen() {
      if (!laidOut) {
         laidOut = true;

         for(int i = 0; i < 5; ++i) {
            hintTimers[i] = 0;
            hintSet[i] = false;
         }

         hintTimerMain = 0;
         hintActive = false;
         flashTimer = 0;
         flashActive = false;
         winFlashTimer = 0;
         winFlashActive = false;
         layoutWidth = 0;
         // Both dimensions must reach a bucket: a 400x600 screen, for example, falls to 320.
         if (Display.width >= 480 && Display.height >= 800) {
            layoutWidth = 480;
         } else if (Display.width >= 360 && Display.height >= 640) {
            layoutWidth = 360;
         } else if (Display.width >= 320 && Display.height >= 480) {
            layoutWidth = 320;
         } else if (Display.width >= 240 && Display.height >= 320) {
            layoutWidth = 240;
         } else {
            layoutWidth = 176;
         }

         // Controls band: card plus counter panel plus three quarters of another card on 320x480
         // and up, or half a card below that; a 64-pixel card adds 48 or 32.
         layoutHeight = Game.cardSprite.getHeight() + Game.panelSprite.getHeight();
         if (Display.width >= 320 && Display.height >= 480) {
            layoutHeight += Game.cardSprite.getHeight() - (Game.cardSprite.getHeight() >> 2);
         } else {
            layoutHeight += Game.cardSprite.getHeight() >> 1;
         }

         // vertical gap between screen sections, tuned per screen size
         int gap = 0;
         // gap stays 0 on 480x800 and larger; on smaller screens it is a fraction or multiple of
         // the frame sprite height chosen by exact height, e.g. a 16-pixel frame on a 240x400
         // screen gives 32 + 8 - 2 = 38.
         if (Display.width < 480 || Display.height < 800) {
            if (Display.width >= 360 && Display.height >= 640) {
               if (Display.height >= 696) {
                  gap = Game.frameSprite.getHeight() + (Game.frameSprite.getHeight() >> 1);
               } else {
                  gap = Game.frameSprite.getHeight() >> 1;
               }
            } else if (Display.width >= 320 && Display.height >= 480) {
               gap = Game.frameSprite.getHeight() >> 1;
            } else if (Display.width >= 240 && Display.height >= 320) {
               if (Display.height >= 432) {
                  gap = Game.frameSprite.getHeight() + (Game.frameSprite.getHeight() >> 3);
               } else if (Display.height >= 416) {
                  gap = Game.frameSprite.getHeight() - (Game.frameSprite.getHeight() >> 3);
               } else if (Display.height >= 400) {
                  gap = (Game.frameSprite.getHeight() << 1) + (Game.frameSprite.getHeight() >> 1) - (Game.frameSprite.getHeight() >> 3);
               } else if (Display.height >= 360) {
                  gap = Game.frameSprite.getHeight() + (Game.frameSprite.getHeight() >> 1);
               } else if (Display.height >= 348) {
                  gap = Game.frameSprite.getHeight();
               } else {
                  gap = Game.frameSprite.getHeight() >> 3;
               }
            } else if (Display.width >= 176 && Display.height >= 220) {
               if (Display.height >= 300) {
                  gap = Game.frameSprite.getHeight() - (Game.frameSprite.getHeight() >> 4);
               } else if (Display.height >= 287) {
                  gap = Game.frameSprite.getHeight() - (Game.frameSprite.getHeight() >> 2);
               } else if (Display.height >= 260) {
                  gap = (Game.frameSprite.getHeight() >> 1) + (Game.frameSprite.getHeight() >> 2) - (Game.frameSprite.getHeight() >> 4);
               } else if (Display.height >= 240) {
                  gap = (Game.frameSprite.getHeight() >> 1) - (Game.frameSprite.getHeight() >> 2);
               } else {
                  gap = Game.frameSprite.getHeight() >> 2;
               }
            } else {
               gap = Game.frameSprite.getHeight() >> 2;
            }
         }

         // Top of the top row: below the logo on screens that draw it, else a multiple of gap.
         int top;
         if (Display.width >= 480 && Display.height >= 800) {
            top = Game.logoImage.getHeight() + (gap << 1);
         } else if (Display.width >= 360 && Display.height >= 640) {
            top = Game.logoImage.getHeight() + (gap << 1);
         } else if (Display.width >= 320 && Display.height >= 480) {
            top = gap * 3;
         } else if (Display.width >= 240 && Display.height >= 320) {
            if (Display.height >= 432) {
               top = Game.logoImage.getHeight() + gap;
            } else if (Display.height >= 416) {
               top = Game.logoImage.getHeight() + gap;
            } else if (Display.height >= 348) {
               top = gap;
            } else {
               top = gap;
            }
         } else if (Display.width >= 176 && Display.height >= 220 && Display.height < 260) {
            if (Display.height >= 240) {
               top = gap * 5;
            } else if (Display.height >= 224) {
               top = gap * 6;
            } else {
               top = gap << 2;
            }
         } else {
            top = gap << 2;
         }

         // On 320x480 and up the row is raised by an eighth of the menu sprite.
         if (Display.width >= 320 && Display.height >= 480) {
            top -= Game.menuSprite.getHeight() >> 3;
         }

         // Three quarters of the menu sprite height; the top row's elements are centred on half of
         // this.
         int menuRowHeight = Game.menuSprite.getHeight() - (Game.menuSprite.getHeight() >> 2);
         // Reels start one gap below the top row, two gaps on screens under 240x320.
         int reelsTop = top + menuRowHeight + gap;
         if (Display.width < 240 || Display.height < 320) {
            reelsTop += gap;
         }

         reelBaseY = reelsTop + (Game.reelsImage.getHeight() >> 1);
         // Controls start one gap below the reel window, raised by an eighth of a card on screens
         // under 320x480.
         int controlsTop = reelsTop + Game.reelsImage.getHeight() + gap;
         if (Display.width < 320 || Display.height < 480) {
            controlsTop -= Game.cardSprite.getHeight() >> 3;
         }

         // The counter panel starts an eighth of the band down and the buttons half way, then
         // per-size corrections apply below 360x640.
         int controlsBottom = controlsTop + layoutHeight;
         int panelTop = controlsTop + (layoutHeight >> 3);
         int buttonsTop = controlsTop + (layoutHeight >> 1);
         if (Display.width < 360 || Display.height < 640) {
            if (Display.width >= 320 && Display.height >= 480) {
               buttonsTop -= gap;
            } else if (Display.width >= 240 && Display.height >= 320) {
               if (Display.height >= 432) {
                  buttonsTop += gap << 1;
               } else if (Display.height >= 400) {
                  panelTop -= gap >> 2;
                  buttonsTop += gap;
               } else if (Display.height >= 348) {
                  panelTop -= gap >> 1;
               }
            } else if (Display.width >= 176 && Display.height >= 220) {
               if (Display.height >= 260) {
                  panelTop += gap;
                  buttonsTop += gap << 2;
               } else if (Display.height >= 240) {
                  panelTop += gap << 1;
                  buttonsTop += gap << 2;
               } else {
                  panelTop += gap << 1;
                  buttonsTop -= 2;
               }
            } else {
               panelTop += gap << 1;
               buttonsTop -= gap * 3;
            }
         }

         // top row: pay table label, free spins label and menu button
         int baseWidth = 0;
         // Same buckets as layoutWidth, except that the smallest needs 176x200 and anything under
         // it leaves baseWidth at 0.
         if (Display.width >= 480 && Display.height >= 800) {
            baseWidth = 480;
         } else if (Display.width >= 360 && Display.height >= 640) {
            baseWidth = 360;
         } else if (Display.width >= 320 && Display.height >= 480) {
            baseWidth = 320;
         } else if (Display.width >= 240 && Display.height >= 320) {
            baseWidth = 240;
         } else if (Display.width >= 176 && Display.height >= 200) {
            baseWidth = 176;
         }

         // Each top label is half the base width less a sixteenth of it and a sixteenth of the
         // shorter screen side: at 240x320, 120 - 15 - 15 = 90.
         int labelWidth = (baseWidth >> 1) - (baseWidth >> 4) - (Display.width <= Display.height ? Display.width >> 4 : Display.height >> 4);
         // Two labels plus half a menu sprite, plus a further quarter below 360x640.
         int rowWidth = (labelWidth << 1) + (Game.menuSprite.getWidth() >> 1);
         if (Display.width < 360 || Display.height < 640) {
            rowWidth += Game.menuSprite.getWidth() >> 2;
         }

         // Spacing is an eighth of the menu sprite plus 1, doubled when the screen is wider than
         // its bucket: a 16-pixel sprite gives 3, or 6 on a 250-wide screen.
         int spacing = (Game.menuSprite.getWidth() >> 3) + 1;
         if (Display.width >= 480 && Display.height >= 800) {
            if (Display.width > 480) {
               spacing <<= 1;
            }
         } else if (Display.width >= 360 && Display.height >= 640) {
            if (Display.width > 360) {
               spacing <<= 1;
            }
         } else if (Display.width >= 320 && Display.height >= 480) {
            if (Display.width > 320) {
               spacing <<= 1;
            }
         } else if (Display.width >= 240 && Display.height >= 320) {
            if (Display.width > 240) {
               spacing <<= 1;
            }
         } else if (Display.width >= 176 && Display.height >= 200 && Display.width > 176) {
            spacing <<= 1;
         }

         // Centres two labels and two spacings; both labels are placed so the line marker sprite
         // height is centred on the row middle.
         int rowX = (Display.width >> 1) - (rowWidth + (spacing << 1) >> 1);
         leftPanel = new Rect(rowX, top + (menuRowHeight >> 1) - (Game.lineMarkerSprite.getHeight() >> 1), labelWidth, Game.labelButtonSprites[0].getHeight());
         rowX += labelWidth + spacing;
         rightPanel = new Rect(rowX, top + (menuRowHeight >> 1) - (Game.lineMarkerSprite.getHeight() >> 1), labelWidth, Game.labelButtonSprites[0].getHeight());
         rowX += labelWidth + spacing;
         // Below 360x640 the menu slot is pushed right by a third spacing.
         if (Display.width < 360 || Display.height < 640) {
            rowX += spacing;
         }

         int menuY = top + (menuRowHeight >> 1) - (Game.menuSprite.getHeight() >> 1);
         if ((Display.width < 240 || Display.height < 320) && Display.width >= 176 && Display.height >= 220 && Display.height >= 240) {
            menuY -= Game.menuSprite.getHeight() >> 3;
         }

         lampRect = new Rect(rowX, menuY, Game.menuSprite.getWidth(), Game.menuSprite.getHeight());

         // reels and hold buttons
         int reelsWidth = Game.reelsImage.getWidth();
         // Border width on both sides together, (w/64 + w/128) * 2: for a 216-pixel reel image (3
         // + 1) * 2 = 8, so each column step is (216 - 8) / 3 = 69.
         int border = (reelsWidth >> 6) + (reelsWidth >> 7) << 1;
         int columnStep = (reelsWidth - border) / 3;
         int centerX = Display.width >> 1;
         // Hold buttons are centred under the three reel columns.
         int[] holdXs = {centerX - columnStep, centerX, centerX + columnStep};
         // Hold buttons overlap the bottom edge of the reel window by half their height.
         int holdY = reelsTop + Game.reelsImage.getHeight() - (Game.holdSprite.getHeight() >> 1);
         if (Display.width < 320 || Display.height < 480) {
            holdY -= Game.holdSprite.getHeight() >> 3;
         }

         reelLeftX = (Display.width >> 1) - (Game.reelsImage.getWidth() >> 1);
         reelTopY = reelsTop;
         int windowWidth = Game.reelsImage.getWidth();
         int windowHeight = Game.reelsImage.getHeight();
         int windowTop = reelBaseY - (windowHeight >> 1);
         // Same border rule kept per side: 4 pixels for a 216-wide image, which again gives
         // 69-pixel columns.
         int sideBorder = (windowWidth >> 6) + (windowWidth >> 7);
         int columnWidth = (windowWidth - (sideBorder << 1)) / 3;
         int windowCenterX = Display.width >> 1;
         int topBorder = sideBorder;
         int bottomBorder = sideBorder + (sideBorder >> 2);
         // One extra border pixel top and bottom in the 360x640 bucket and below 320x480.
         if ((Display.width < 480 || Display.height < 800) && (Display.width >= 360 && Display.height >= 640 || Display.width < 320 || Display.height < 480)) {
            ++topBorder;
            ++bottomBorder;
         }

         reelX = new int[]{windowCenterX - columnWidth, windowCenterX, windowCenterX + columnWidth};
         // Row pitch is the inner window height divided by three, less 2 on 480x800 and up and in
         // the 240x320 bucket.
         int rowStep = (Game.reelsImage.getHeight() - topBorder - bottomBorder) / 3;
         if (Display.width >= 480 && Display.height >= 800) {
            rowStep -= 2;
         } else if ((Display.width < 360 || Display.height < 640) && (Display.width < 320 || Display.height < 480) && Display.width >= 240 && Display.height >= 320) {
            rowStep -= 2;
         }

         // Rows from bottom up: reelY[0] below centre, reelY[1] the centre, reelY[2] above it,
         // reelY[3] outside the window for the incoming symbol.
         reelY = new int[]{reelBaseY + rowStep, reelBaseY, reelBaseY - rowStep, reelBaseY - (rowStep << 1)};
         cellStep = rowStep;
         // Reels slide half a row per update but never less than 4 pixels: a 50-pixel row gives
         // 25, a 6-pixel row gives 4.
         slideStep = cellStep >> 1;
         if (slideStep < 4) {
            slideStep = 4;
         }

         reelAreaTop = windowTop + topBorder;
         reelAreaHeight = Game.reelsImage.getHeight() - topBorder - bottomBorder;
         // Strips start empty (-1) and fill as spawnSymbol runs, so the first spin reveals the
         // symbols.
         reelTop = new int[10];
         reelMid = new int[10];
         reelBot = new int[10];

         for(int i = 0; i < 10; ++i) {
            reelTop[i] = -1;
            reelMid[i] = -1;
            reelBot[i] = -1;
         }

         reelPos = new int[3];
         reelOffset = new int[3];
         held = new boolean[3];
         holdTimer = 200;
         holdIndex = -3;
         // Running sums of the symbol weights: weights 3, 5, 2 would give 3, 8, 10. spawnSymbol
         // relies on weightTotal equalling weightSums[10], which holds when the table has 11
         // entries.
         weightSums = new int[11];

         for(int i = 0; i < 11; ++i) {
            if (i == 0) {
               weightSums[i] = Tables.symbolWeights[0];
            } else {
               weightSums[i] = weightSums[i - 1] + Tables.symbolWeights[i];
            }
         }

         weightTotal = 0;

         for(int i = 0; i < Tables.symbolWeights.length; ++i) {
            weightTotal += Tables.symbolWeights[i];
         }

         // The tutorial keeps its own cumulative weights from Tables.tutorialWeights, used by
         // spawnSymbol in tutorial step 13.
         Game.tutorial.weightSums = new int[11];

         for(int i = 0; i < 11; ++i) {
            if (i == 0) {
               Game.tutorial.weightSums[i] = Tables.tutorialWeights[0];
            } else {
               Game.tutorial.weightSums[i] = Game.tutorial.weightSums[i - 1] + Tables.tutorialWeights[i];
            }
         }

         Game.tutorial.weightTotal = 0;

         for(int i = 0; i < Tables.tutorialWeights.length; ++i) {
            Game.tutorial.weightTotal += Tables.tutorialWeights[i];
         }

         for(int i = 0; i < 3; ++i) {
            reelButtonRects[i] = new Rect(holdXs[i] - (Game.holdSprite.getWidth() >> 1), holdY, Game.holdSprite.getWidth(), Game.holdSprite.getHeight());
            holdStates[i] = 1;
         }

         // line number badges on both sides of the reels
         int badgeHeight = Game.lineBadgeImage.getHeight();
         // Nine badges share the inner reel height with ten equal gaps: with 180 pixels and
         // 16-pixel badges, (180 - 144) / 10 = 3.
         int badgeGap = (reelAreaHeight - badgeHeight * 9) / 10;
         // The block of nine badges and eight gaps is centred on the reel window.
         int cellY = reelsTop + (Game.reelsImage.getHeight() >> 1) - (badgeHeight * 9 + (badgeGap << 3) >> 1);
         // Badge columns sit just outside the reel image, kept at least one pixel inside the
         // screen.
         int[] cellXs = {(Display.width >> 1) - (reelsWidth >> 1) - Game.lineMarkerSprite.getWidth(), (Display.width >> 1) + (reelsWidth >> 1)};
         if (cellXs[0] < 1) {
            cellXs[0] = 1;
         }

         if (cellXs[1] > Display.width - Game.lineMarkerSprite.getWidth() - 1) {
            cellXs[1] = Display.width - Game.lineMarkerSprite.getWidth() - 1;
         }

         for(int i = 0; i < 9; ++i) {
            cellRects[i] = new Rect(cellXs[0], cellY, Game.lineMarkerSprite.getWidth(), Game.lineBadgeImage.getHeight());
            cellRects[i + 9] = new Rect(cellXs[1], cellY, Game.lineMarkerSprite.getWidth(), Game.lineBadgeImage.getHeight());
            cellY += badgeHeight + badgeGap;
         }

         // Badge numbers come from the table; a tap maps badge i back to line
         // Tables.lineNumbers[i] - 1.
         for(int i = 0; i < 18; ++i) {
            cellValues[i] = Tables.lineNumbers[i];
            cellFlash[i] = false;
         }

         for(int i = 0; i < 9; ++i) {
            lineFlash[i] = 0;
            lineHit[i] = false;
         }

         // Line thickness is an eighth of the marker sprite, at least 1, and one pixel thicker
         // below 360x640.
         lineWidth = Game.lineMarkerSprite.getHeight() >> 3;
         if (lineWidth < 1) {
            lineWidth = 1;
         }

         if (Display.width < 360 || Display.height < 640) {
            ++lineWidth;
         }

         // counter panel
         int panelHeight = Game.panelSprite.getHeight();
         // Boxes take the lower two thirds of the panel: with a 60-pixel panel, counterY is
         // panelTop + 20 and the boxes are 40 high, leaving the top third for titles.
         int panelCenterY = panelTop + (panelHeight >> 1);
         int counterY = panelCenterY + (panelHeight >> 1) - (panelHeight << 1) / 3;
         int counterHeight = (panelHeight << 1) / 3;
         // Middle boxes are a sixth of the layout width less a 128th and the two side boxes split
         // the rest: at 240, 40 - 1 = 39, sides (240 - 117) / 2 = 61, whole panel 239, centred on
         // screen.
         int counterWidth = layoutWidth / 6 - (layoutWidth >> 7);
         int sideWidth = layoutWidth - counterWidth * 3 >> 1;
         int panelWidth = (sideWidth << 1) + counterWidth * 3;
         int counterX = (Display.width >> 1) - (panelWidth >> 1);
         creditRect = new Rect(counterX, counterY, sideWidth, counterHeight);
         counterX += sideWidth;

         for(int i = 0; i < 3; ++i) {
            counterRects[i] = new Rect(counterX, counterY, counterWidth, counterHeight);
            counterX += counterWidth;
         }

         payoutRect = new Rect(counterX, counterY, sideWidth, counterHeight);
         labelY = panelCenterY - (panelHeight >> 1);
         // Each title is centred over its box.
         labelXs[0] = creditRect.centerX();

         for(int i = 0; i < 3; ++i) {
            labelXs[i + 1] = counterRects[i].centerX();
         }

         labelXs[4] = payoutRect.centerX();

         // card and buttons
         new Rect((Display.width >> 1) - (layoutWidth >> 1), controlsTop, layoutWidth, layoutHeight);
         // Card slot centre: half way down the buttons area, raised a thirty-second of the slot
         // image; the two button rows sit a quarter of the slot height above and below it.
         int cardCenterY = buttonsTop + (controlsBottom - buttonsTop >> 1) - (Game.cardSlotImage.getHeight() >> 5);
         int upperY = cardCenterY - (Game.cardSlotImage.getHeight() >> 2);
         int lowerY = cardCenterY + (Game.cardSlotImage.getHeight() >> 2);
         if (Display.width < 240 || Display.height < 320) {
            ++lowerY;
         }

         if ((Display.width < 240 || Display.height < 320) && Display.width >= 176 && Display.height >= 220 && Display.height >= 224) {
            --upperY;
         }

         // Card slot sits 3/8 of the layout width left of centre: 90 pixels at 240.
         int cardX = (Display.width >> 1) - ((layoutWidth >> 2) + (layoutWidth >> 3));
         spinRect = new Rect(cardX - (Game.cardSlotImage.getWidth() >> 1), cardCenterY - (Game.cardSlotImage.getHeight() >> 1), Game.cardSlotImage.getWidth(), Game.cardSlotImage.getHeight());
         // First button column: lines above, collect below.
         int buttonX = (Display.width >> 1) - ((layoutWidth >> 3) + (layoutWidth >> 6));
         minusRect = new Rect(buttonX - (Game.buttonSprite.getWidth() >> 1), upperY - (Game.buttonSprite.getHeight() >> 1), Game.buttonSprite.getWidth(), Game.buttonSprite.getHeight());
         maxBetRect = new Rect(buttonX - (Game.buttonSprite.getWidth() >> 1), lowerY - (Game.buttonSprite.getHeight() >> 1), Game.buttonSprite.getWidth(), Game.buttonSprite.getHeight());
         // Second column: a bet button above and the first gamble button below.
         buttonX = (Display.width >> 1) + (layoutWidth >> 5) + (layoutWidth >> 6);
         decBetRect = new Rect(buttonX - (Game.minusSprite.getWidth() >> 1), upperY - (Game.minusSprite.getHeight() >> 1), Game.minusSprite.getWidth(), Game.minusSprite.getHeight());
         spinButtonRect = new Rect(buttonX - (Game.minusSprite.getWidth() >> 1), lowerY - (Game.minusSprite.getHeight() >> 1), Game.minusSprite.getWidth(), Game.minusSprite.getHeight());
         // Third column: the other bet button above and the second gamble button below, nudged
         // right a 128th on 480x800 and up.
         buttonX = (Display.width >> 1) + (layoutWidth >> 3) + (layoutWidth >> 5) + (layoutWidth >> 8);
         if (Display.width >= 480 && Display.height >= 800) {
            buttonX += layoutWidth >> 7;
         }

         incBetRect = new Rect(buttonX - (Game.minusSprite.getWidth() >> 1), upperY - (Game.minusSprite.getHeight() >> 1), Game.minusSprite.getWidth(), Game.minusSprite.getHeight());
         autoRect = new Rect(buttonX - (Game.minusSprite.getWidth() >> 1), lowerY - (Game.minusSprite.getHeight() >> 1), Game.minusSprite.getWidth(), Game.minusSprite.getHeight());
         // the bet buttons swap places
         int swapX = incBetRect.x;
         // Both rectangles use the minus sprite size, so only x needs to move.
         incBetRect.x = decBetRect.x;
         decBetRect.x = swapX;
         // Fourth column holds the spin sprite, vertically centred on the card slot.
         buttonX = (Display.width >> 1) + (layoutWidth >> 2) + (layoutWidth >> 4) + (layoutWidth >> 5) + (layoutWidth >> 6);
         int spinY = cardCenterY - (Game.spinSprite.getHeight() >> 1);
         helpRect = new Rect(buttonX - (Game.spinSprite.getWidth() >> 1), spinY, Game.spinSprite.getWidth(), Game.spinSprite.getHeight());
         // Two-line labels are pulled together by 1 pixel on 240x320 and up, by 2 on smaller
         // screens.
         if (Display.width >= 480 && Display.height >= 800) {
            textTopShift = 1;
            textBottomShift = 1;
            return;
         }

         if (Display.width >= 360 && Display.height >= 640) {
            textTopShift = 1;
            textBottomShift = 1;
            return;
         }

         if (Display.width >= 320 && Display.height >= 480) {
            textTopShift = 1;
            textBottomShift = 1;
            return;
         }

         if (Display.width >= 240 && Display.height >= 320) {
            textTopShift = 1;
            textBottomShift = 1;
            return;
         }

         textTopShift = 2;
         textBottomShift = 2;
      }
   }

   /**
    * Disables every button and starts the 120 ms stagger that updateButtonsIntro uses to re-enable
    * them; outside free spins it also restarts the blink at 300 ms with blinkPhase true.
    */
   private void startButtonsIntro() {
      spinEnabled = false;
      linesEnabled = false;
      decEnabled = false;
      incEnabled = false;
      collectEnabled = false;
      gambleFirstEnabled = false;
      gambleSecondEnabled = false;
      stateTimer = 120;
      buttonsAppearing = true;
      if (!freeSpinMode) {
         blinkTimer = 300;
         blinkPhase = true;
      }
   }

   /**
    * Enables buttons one at a time every 120 ms, but only after both counters have finished
    * rolling. In state 0 the order is lines, bet up, bet down, spin; in the gamble choice it is
    * collect, first gamble, second gamble. With four buttons the spin button lights 480 ms after
    * the counters settle and buttonsAppearing clears at 600 ms. Other result steps keep waiting,
    * and any other state just clears the flag. The timer restarts at 120, so an overshooting delta
    * is not carried over.
    */
   public final void updateButtonsIntro(long delta) {
      if (pendingWin == displayWin && credits == displayCredits && buttonsAppearing) {
         stateTimer = (int)(stateTimer - delta);
         if (stateTimer <= 0) {
            if (state == 0) {
               if (!linesEnabled) {
                  linesEnabled = true;
                  stateTimer = 120;
                  return;
               }

               if (!incEnabled) {
                  incEnabled = true;
                  stateTimer = 120;
                  return;
               }

               if (!decEnabled) {
                  decEnabled = true;
                  stateTimer = 120;
                  return;
               }

               if (!spinEnabled) {
                  spinEnabled = true;
                  stateTimer = 120;
                  return;
               }

               buttonsAppearing = false;
               return;
            }

            if (state == 2) {
               if (subState == 3) {
                  if (!collectEnabled) {
                     collectEnabled = true;
                     stateTimer = 120;
                     return;
                  }

                  if (!gambleFirstEnabled) {
                     gambleFirstEnabled = true;
                     stateTimer = 120;
                     return;
                  }

                  if (!gambleSecondEnabled) {
                     gambleSecondEnabled = true;
                     stateTimer = 120;
                     return;
                  }

                  buttonsAppearing = false;
                  return;
               }
            } else {
               buttonsAppearing = false;
            }
         }
      }
   }

   /**
    * In idle with holds available, lights the free hold buttons in turn: every 200 ms holdIndex
    * goes -3, -2, -1, 0, 1, 2 and wraps, and paint draws button holdIndex pressed, so three silent
    * steps separate each sweep. A held reel's index is skipped; one skip is enough because the
    * cycle runs only while at most one reel is held. Outside that state the cycle is reset.
    */
   public final void updateHoldBlink(long delta) {
      if (state == 0 && holdAvailable) {
         int heldCount = 0;

         for(int i = 0; i < 3; ++i) {
            if (held[i]) {
               ++heldCount;
            }
         }

         if (heldCount <= 1 && holdIndex < 3) {
            holdTimer = (int)(holdTimer - delta);
            if (holdTimer <= 0) {
               holdTimer = 200;
               ++holdIndex;
               if (holdIndex >= 0 && holdIndex <= 2 && held[holdIndex]) {
                  ++holdIndex;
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
    * Flips blinkPhase every 300 ms while idle or while the gamble choice is shown; the spin button
    * lights on one phase and the other buttons on the other.
    */
   public final void updateBlink(long delta) {
      boolean blinking = false;
      if (state == 0) {
         blinking = true;
      } else if (state == 2 && subState == 3) {
         blinking = true;
      }

      if (blinking) {
         blinkTimer = (int)(blinkTimer - delta);
         if (blinkTimer <= 0) {
            blinkTimer = 300;
            blinkPhase = !blinkPhase;
         }
      }
   }

   /**
    * Runs the hold offer after a losing spin: evaluateResult sets four flips 200 ms apart, so
    * holdBlinkOn flips at 200, 400, 600 and 800 ms and the offer ends at 1000 ms with
    * returnToIdle. holdAvailable stays set, so in idle the hold buttons can then be tapped.
    */
   public final void updateNudge(long delta) {
      if (state == 2 && subState == 0 && holdAvailable) {
         nudgeTimer = (int)(nudgeTimer - delta);
         if (nudgeTimer <= 0) {
            if (nudgeCount > 0) {
               nudgeTimer = 200;
               holdBlinkOn = !holdBlinkOn;
               --nudgeCount;
               return;
            }

            holdBlinkOn = false;
            returnToIdle();
         }
      }
   }

   /**
    * Keeps the stake affordable outside bonus games and free spins. The bet is cut to what credits
    * allow for the current lines, then kept in 1..999; if even a bet of 1 is too much, lines drop
    * to the credits. Credits 50, 9 lines, bet 10 give bet 5 and total 45; credits 5 give bet 1 and
    * 5 lines; credits 0 give bet 1, 1 line and a total bet of 1.
    */
   public final void clampBet() {
      if (!Game.bonusGame.active && !freeSpinMode) {
         if (bet * lines > credits) {
            bet = credits / lines;
         }

         if (bet < 1) {
            bet = 1;
         } else if (bet > 999) {
            bet = 999;
         }

         if (bet == 1 && lines > credits) {
            if (credits > 0) {
               lines = credits;
            } else {
               lines = 1;
            }
         }

         totalBet = lines * bet;
      }
   }

   /**
    * Counts down the per-reel kicks once per call. When a start kick ends and a spin was
    * requested, the reels start. When a stop bounce ends and no reel is still bouncing, kickTimer
    * is set to 2; on later calls in which no kick ends it counts down, and at zero the looping
    * reel sound is replaced by the music if updateReels set soundPending.
    */
   public final void updateReelKick() {
      boolean startKickDone = false;
      boolean stopBounceDone = false;

      for(int i = 0; i < 3; ++i) {
         if (reelKick[i] > 0) {
            if (reelKickFrames[i] > 0) {
               --reelKickFrames[i];
            } else {
               reelKick[i] = 0;
               stopBounceDone = true;
            }
         } else if (reelKick[i] < 0) {
            if (reelKickFrames[i] > 0) {
               --reelKickFrames[i];
            } else {
               reelKick[i] = 0;
               startKickDone = true;
            }
         }
      }

      if (startKickDone) {
         if (spinRequested) {
            spinRequested = false;
            startReels();
            return;
         }
      } else if (stopBounceDone) {
         if (kickTimer == 0) {
            int bouncing = 0;

            for(int i = 0; i < 3; ++i) {
               if (reelKick[i] > 0) {
                  ++bouncing;
               }
            }

            if (bouncing == 0) {
               kickTimer = 2;
            }

            return;
         }
      } else if (kickTimer > 0) {
         --kickTimer;
         if (kickTimer <= 0) {
            kickTimer = 0;
            if (soundPending) {
               soundPending = false;
               if (Settings.soundOn) {
                  Display.sound.stop();
                  Display.sound.play(Sounds.music, -1);
               }
            }
         }
      }
   }

   /**
    * Moves the reels each call while they spin. During payoutTimer every running reel slides
    * slideStep. After it, reels stop one at a time: the first running, unheld reel either snaps
    * when within slideStep of a full row or keeps sliding, while reels after it slide freely. A
    * stop spawns the last symbol, zeroes the offset, starts a bounce and sets pauseCount to 20, so
    * the next reel spins at least 20 more calls. When all have stopped, the result is scheduled
    * 850 ms later; the tutorial path only clears reelsSpinning.
    */
   public final void updateReels(long delta) {
      if (reelsSpinning) {
         if (payoutTimer > 0) {
            payoutTimer = (int)(payoutTimer - delta);
            if (payoutTimer <= 0) {
               int offset = 0;

               for(int i = 0; i < 3; ++i) {
                  if (!held[i] && reelRunning[i]) {
                     offset = reelOffset[i];
                     break;
                  }
               }

               // keep spinning until the reel is aligned to a row
               if (cellStep - offset > slideStep || cellStep < offset) {
                  // With cellStep 50 and slideStep 25, an offset of 20 gives 30 > 25, so the timer
                  // is held at 1 for another slide; an offset of 25 gives 25, and the stop phase
                  // begins.
                  payoutTimer = 1;
               }
            }

            if (payoutTimer > 0) {
               for(int i = 0; i < 3; ++i) {
                  if (!held[i] && reelRunning[i]) {
                     reelOffset[i] += slideStep;
                     if (reelOffset[i] >= cellStep) {
                        spawnSymbol(i);
                     }
                  }
               }
            }
         }

         if (payoutTimer <= 0) {
            int stoppingReel = -1;
            if (pauseCount <= 0) {
               for(int i = 0; i < 3; ++i) {
                  if (!held[i] && reelRunning[i]) {
                     stoppingReel = i;
                     // Snap window: with cellStep 50 and slideStep 25, offsets from 25 to 50 snap
                     // and smaller ones keep sliding.
                     if (cellStep - reelOffset[i] <= slideStep && cellStep >= reelOffset[i]) {
                        spawnSymbol(i);
                        reelOffset[i] = 0;
                        reelRunning[i] = false;
                        // Bounce of 5/8 of slideStep for one call: 12 + 3 = 15 pixels with
                        // slideStep 25.
                        reelKick[i] = (slideStep >> 1) + (slideStep >> 3);
                        reelKickFrames[i] = 1;
                        pauseCount = 20;
                        break;
                     }

                     reelOffset[i] += slideStep;
                     if (reelOffset[i] >= cellStep) {
                        spawnSymbol(i);
                     }
                     break;
                  }
               }
            } else {
               // While pausing, stoppingReel stays -1, so the loop below slides every running
               // reel.
               --pauseCount;
            }

            for(int i = stoppingReel + 1; i < 3; ++i) {
               if (!held[i] && reelRunning[i]) {
                  reelOffset[i] += slideStep;
                  if (reelOffset[i] >= cellStep) {
                     spawnSymbol(i);
                  }
               }
            }

            if (!reelRunning[0] && !reelRunning[1] && !reelRunning[2]) {
               if (Game.tutorial.active) {
                  reelsSpinning = false;
               } else {
                  resultDelay = 850;
                  resultPending = true;
                  reelsSpinning = false;
               }

               // Lets updateReelKick switch to the music once the last bounce ends.
               soundPending = true;
               return;
            }
         }
      }
   }

   /**
    * Blinks the lit symbols during the win blink: reelLit flips every 250 ms, and after the
    * eleventh flip, about 2750 ms, it is left off and the round moves on to the tutorial's next
    * step, the win alert, the bonus game or a free spin, in that priority. A tap sets spinFrames
    * to 10, so the next flip ends the blink.
    */
   public final void updateWinBlink(long delta) {
      if (state == 2 && subState == 1) {
         spinTimer = (int)(spinTimer - delta);
         if (spinTimer <= 0) {
            spinTimer = 250;
            reelLit = !reelLit;
            ++spinFrames;
            if (spinFrames > 10) {
               reelLit = false;
               if (Game.tutorial.active) {
                  Game.tutorial.nextStep();
                  return;
               }

               if (pendingWin > 0) {
                  showWin();
                  return;
               }

               if (Game.bonusGame.active) {
                  Game.bonusGame.start();
                  return;
               }

               if (freeSpinMode && freeSpinHits >= 2) {
                  startFreeSpin();
               }
            }
         }
      }
   }

   /**
    * Scrolls a reel by one row and fills the freed strip slot with a weighted random symbol.
    * Symbol indices 0 and 2 are first counted over all ten slots of all three strips together; a
    * draw of either is rejected and redrawn once that index already appears three times, and in
    * tutorial step 13 both are always rejected. The new symbol goes into slot reelPos of this
    * reel, which then advances modulo 10.
    */
   public final void spawnSymbol(int reel) {
      reelOffset[reel] -= cellStep;
      int freeSpinSymbols = 0;
      int bonusSymbols = 0;
      // Lists the ten slots from reelPos downward with wrap: reelPos 2 gives 2, 1, 0, 9, 8 and so
      // on to 3. Each slot appears once, so the counts cover the whole strip.
      scoreCols0[0] = reelPos[0];

      for(int i = 1; i < 10; ++i) {
         scoreCols0[i] = scoreCols0[i - 1] - 1;
         if (scoreCols0[i] < 0) {
            scoreCols0[i] = 9;
         }
      }

      scoreCols1[0] = reelPos[1];

      for(int i = 1; i < 10; ++i) {
         scoreCols1[i] = scoreCols1[i - 1] - 1;
         if (scoreCols1[i] < 0) {
            scoreCols1[i] = 9;
         }
      }

      scoreCols2[0] = reelPos[2];

      for(int i = 1; i < 10; ++i) {
         scoreCols2[i] = scoreCols2[i - 1] - 1;
         if (scoreCols2[i] < 0) {
            scoreCols2[i] = 9;
         }
      }

      for(int i = 0; i < 10; ++i) {
         if (reelTop[scoreCols0[i]] == 0) {
            ++freeSpinSymbols;
         } else if (reelTop[scoreCols0[i]] == 2) {
            ++bonusSymbols;
         }

         if (reelMid[scoreCols1[i]] == 0) {
            ++freeSpinSymbols;
         } else if (reelMid[scoreCols1[i]] == 2) {
            ++bonusSymbols;
         }

         if (reelBot[scoreCols2[i]] == 0) {
            ++freeSpinSymbols;
         } else if (reelBot[scoreCols2[i]] == 2) {
            ++bonusSymbols;
         }
      }

      int symbol = 0;
      if (Game.tutorial.active && Game.tutorial.step == 13) {
         boolean accepted;
         // Rejection sampling: roll below the total and take the first slot whose running sum
         // exceeds it, so with sums 3, 8, 10 a roll of 5 picks 1. Indices 0 and 2 are always
         // redrawn here, so the loop needs some other tutorial weight above zero to finish.
         do {
            int roll = Rand.nextInt(Game.tutorial.weightTotal);
            accepted = false;

            for(int k = 0; k < Game.tutorial.weightSums.length; ++k) {
               if (roll < Game.tutorial.weightSums[k]) {
                  symbol = k;
                  accepted = true;
                  if (k == 0) {
                     accepted = false;
                  } else if (k == 2) {
                     accepted = false;
                  }
                  break;
               }
            }
         } while (!accepted);
      } else {
         boolean accepted;
         do {
            // Same draw with the normal weights; indices 0 and 2 are redrawn only when three of
            // that index are already on the strips.
            int roll = Rand.nextInt(weightTotal);
            accepted = false;

            for(int k = 0; k < weightSums.length; ++k) {
               if (roll < weightSums[k]) {
                  symbol = k;
                  accepted = true;
                  // limit how many special symbols one strip may hold
                  if (k == 0) {
                     if (freeSpinSymbols >= 3) {
                        accepted = false;
                     }
                  } else if (k == 2 && bonusSymbols >= 3) {
                     accepted = false;
                  }
                  break;
               }
            }
         } while (!accepted);
      }

      if (reel == 0) {
         reelTop[reelPos[reel]] = symbol;
      } else if (reel == 1) {
         reelMid[reelPos[reel]] = symbol;
      } else if (reel == 2) {
         reelBot[reelPos[reel]] = symbol;
      }

      ++reelPos[reel];
      if (reelPos[reel] >= 10) {
         reelPos[reel] = 0;
      }
   }

   /**
    * Draws a payline segment as a lineWidth-thick bar centred on y; x2 must be greater than x1 for
    * the bar to have width.
    */
   private void drawHorizontalLine(Graphics g, int x1, int x2, int y) {
      g.fillRect(Game.offsetX + x1, y - (lineWidth >> 1), x2 - x1, lineWidth);
   }

   /**
    * Draws a sloped segment of lineWidth thickness as four triangles covering the band between
    * (x1, y1) and (x2, y2). The corners are pushed sideways by slant, half the width plus 1,
    * according to the slope direction so a steep band does not thin out; a level segment gets no
    * shift. Above width 2 the lower edge is trimmed by a pixel. Example: lineWidth 4 gives a half
    * width of 2 and a slant of 3.
    */
   private void drawSlantedLine(Graphics g, int x1, int x2, int y1, int y2) {
      int slant = (lineWidth >> 1) + 1;
      int shiftDown = 0;
      int shiftUp = 0;
      if (y1 > y2) {
         shiftDown = slant;
      } else if (y1 < y2) {
         shiftUp = slant;
      }

      int bottomTrim = 0;
      if (lineWidth > 2) {
         bottomTrim = 1;
      }

      g.fillTriangle(Game.offsetX + x1 - shiftDown, y1 - (lineWidth >> 1), Game.offsetX + x1 - shiftUp, y1 + (lineWidth >> 1) - bottomTrim, Game.offsetX + x2 + shiftUp, y2 - (lineWidth >> 1));
      g.fillTriangle(Game.offsetX + x1 - shiftDown, y1 - (lineWidth >> 1), Game.offsetX + x1 - shiftUp, y1 + (lineWidth >> 1) - bottomTrim, Game.offsetX + x2 + shiftDown, y2 + (lineWidth >> 1) - bottomTrim);
      g.fillTriangle(Game.offsetX + x1 - shiftDown, y1 - (lineWidth >> 1), Game.offsetX + x2 + shiftUp, y2 - (lineWidth >> 1), Game.offsetX + x2 + shiftDown, y2 + (lineWidth >> 1) - bottomTrim);
      g.fillTriangle(Game.offsetX + x1 - shiftUp, y1 + (lineWidth >> 1) - bottomTrim, Game.offsetX + x2 + shiftUp, y2 - (lineWidth >> 1), Game.offsetX + x2 + shiftDown, y2 + (lineWidth >> 1) - bottomTrim);
   }

   /**
    * Sets the per-update steps of the rolling counters to a tenth of the remaining gap, at least
    * 1, so a counter settles in about ten updates: from 1230 to 1000 it moves 23 per update, from
    * 7 to 0 it moves 1 per update over seven.
    */
   public final void computeCounterSteps() {
      creditStep = 0;
      winStep = 0;
      if (displayCredits != credits) {
         if (displayCredits > credits) {
            creditStep = (displayCredits - credits) / 10;
            if (creditStep < 1) {
               creditStep = 1;
            }
         } else {
            creditStep = (credits - displayCredits) / 10;
            if (creditStep < 1) {
               creditStep = 1;
            }
         }
      }

      if (displayWin != pendingWin) {
         if (displayWin > pendingWin) {
            winStep = (displayWin - pendingWin) / 10;
            if (winStep < 1) {
               winStep = 1;
            }
         } else {
            winStep = (pendingWin - displayWin) / 10;
            if (winStep < 1) {
               winStep = 1;
            }
         }
      }
   }

   /**
    * Moves each drawn counter one step toward its target and clamps overshoot; once equal the step
    * is cleared. A gap of 25 with step 2 takes 13 updates, the last one clamped.
    */
   public final void stepCounters() {
      if (displayCredits != credits) {
         if (displayCredits > credits) {
            displayCredits -= creditStep;
            if (displayCredits < credits) {
               displayCredits = credits;
            }
         } else {
            displayCredits += creditStep;
            if (displayCredits > credits) {
               displayCredits = credits;
            }
         }
      } else if (creditStep != 0) {
         creditStep = 0;
      }

      if (displayWin != pendingWin) {
         if (displayWin > pendingWin) {
            displayWin -= winStep;
            if (displayWin < pendingWin) {
               displayWin = pendingWin;
            }
         } else {
            displayWin += winStep;
            if (displayWin > pendingWin) {
               displayWin = pendingWin;
            }
         }
      } else if (winStep != 0) {
         winStep = 0;
      }
   }

   /**
    * Scores the stopped reels: it reads the 3 x 3 grid of symbol frames, starts the bonus game for
    * two or more frame-4 cells and free spins for two or more frame-0 cells, then checks each
    * active line with checkLine and sums line bet times multiplier into pendingWin. The rest picks
    * the next step: tutorial, game over, a feature, the hold offer, idle or the win blink.
    */
   public final void evaluateResult() {
      // The reel sound is replaced by the music here if it is still playing, and soundPending is
      // cleared so updateReelKick does not restart the music.
      if (Settings.soundOn && Display.sound.isPlaying(Sounds.reels)) {
         soundPending = false;
         Display.sound.stop();
         Display.sound.play(Sounds.music, -1);
      }

      // topWin starts at 1, so a round without a line prize ranks as win level 0.
      topWin = 1;
      int lineBet = bet;

      for(int i = 0; i < 9; ++i) {
         litCells[i] = false;
      }

      for(int i = 0; i < 3; ++i) {
         if (held[i]) {
            held[i] = false;
         }
      }

      int[] symbols = new int[9];

      for(int i = 0; i < 9; ++i) {
         symbols[i] = -1;
         bonusCells[i] = false;
         freeSpinCells[i] = false;
      }

      freeSpinHits = 0;
      bonusHits = 0;

      // Row 0 of the grid is the strip slot at reelPos, the lowest row on screen; rows 1 and 2 are
      // the slots above it. Cell index is row * 3 + reel.
      for(int row = 0; row < 3; ++row) {
         symbols[row * 3] = Tables.symbolFrames[reelTop[(reelPos[0] + row) % 10]];
         symbols[row * 3 + 1] = Tables.symbolFrames[reelMid[(reelPos[1] + row) % 10]];
         symbols[row * 3 + 2] = Tables.symbolFrames[reelBot[(reelPos[2] + row) % 10]];
      }

      for(int i = 0; i < 9; ++i) {
         if (symbols[i] != -1) {
            if (symbols[i] == 4) {
               bonusCells[i] = true;
               ++bonusHits;
            } else if (symbols[i] == 0) {
               freeSpinCells[i] = true;
               ++freeSpinHits;
            }
         }
      }

      // Feature cells are lit alongside any winning lines.
      if (bonusHits >= 2) {
         Game.bonusGame.active = true;

         for(int i = 0; i < 9; ++i) {
            if (bonusCells[i]) {
               litCells[i] = true;
            }
         }
      }

      if (freeSpinHits >= 2) {
         freeSpinMode = true;
         // Three or more free spin cells add 5 spins and two add 3; the total is capped at 99, so
         // 97 + 5 gives 99.
         if (freeSpinHits >= 3) {
            freeSpins += 5;
         } else {
            freeSpins += 3;
         }

         if (freeSpins > 99) {
            freeSpins = 99;
         }

         for(int i = 0; i < 9; ++i) {
            if (freeSpinCells[i]) {
               litCells[i] = true;
            }
         }

         flashFreeSpins();
      }

      int win = 0;
      int prize = -1;

      for(int line = 0; line < lines; ++line) {
         switch(line) {
         case 0:
            prize = checkLine((reelPos[0] + 1) % 10, (reelPos[1] + 1) % 10, (reelPos[2] + 1) % 10);
            break;
         case 1:
            prize = checkLine((reelPos[0] + 2) % 10, (reelPos[1] + 2) % 10, (reelPos[2] + 2) % 10);
            break;
         case 2:
            prize = checkLine(reelPos[0], reelPos[1], reelPos[2]);
            break;
         case 3:
            prize = checkLine((reelPos[0] + 2) % 10, (reelPos[1] + 1) % 10, reelPos[2]);
            break;
         case 4:
            prize = checkLine(reelPos[0], (reelPos[1] + 1) % 10, (reelPos[2] + 2) % 10);
            break;
         case 5:
            prize = checkLine((reelPos[0] + 1) % 10, (reelPos[1] + 2) % 10, (reelPos[2] + 1) % 10);
            break;
         case 6:
            prize = checkLine((reelPos[0] + 1) % 10, reelPos[1], (reelPos[2] + 1) % 10);
            break;
         case 7:
            prize = checkLine((reelPos[0] + 2) % 10, (reelPos[1] + 1) % 10, (reelPos[2] + 2) % 10);
            break;
         case 8:
            prize = checkLine(reelPos[0], (reelPos[1] + 1) % 10, reelPos[2]);
            break;
         default:
            break;
         }

         // The cells lit for a line are the same cells whose slots were passed to checkLine for
         // it.
         if (prize != -1) {
            switch(line) {
            case 0:
               litCells[3] = true;
               litCells[4] = true;
               litCells[5] = true;
               break;
            case 1:
               litCells[6] = true;
               litCells[7] = true;
               litCells[8] = true;
               break;
            case 2:
               litCells[0] = true;
               litCells[1] = true;
               litCells[2] = true;
               break;
            case 3:
               litCells[6] = true;
               litCells[4] = true;
               litCells[2] = true;
               break;
            case 4:
               litCells[0] = true;
               litCells[4] = true;
               litCells[8] = true;
               break;
            case 5:
               litCells[3] = true;
               litCells[7] = true;
               litCells[5] = true;
               break;
            case 6:
               litCells[3] = true;
               litCells[1] = true;
               litCells[5] = true;
               break;
            case 7:
               litCells[6] = true;
               litCells[4] = true;
               litCells[8] = true;
               break;
            case 8:
               litCells[0] = true;
               litCells[4] = true;
               litCells[2] = true;
               break;
            default:
               break;
            }

            winningLines[line] = true;
            // Prize index to multiplier: 0 pays 1000, 1 pays 100, 2 pays 75, 3 pays 50, 4 and 7
            // pay 15, 5 pays 25, 6 pays 20, 8 pays 10, 9 pays 5. With a bet of 2, prizes 3 and 9
            // on two lines win 2 * 50 + 2 * 5 = 110, and topWin becomes 50.
            switch(prize) {
            case 0:
               lineWins[line] = 1000;
               win += lineBet * 1000;
               if (topWin < 1000) {
                  topWin = 1000;
               }
               break;
            case 1:
               lineWins[line] = 100;
               win += lineBet * 100;
               if (topWin < 100) {
                  topWin = 100;
               }
               break;
            case 2:
               lineWins[line] = 75;
               win += lineBet * 75;
               if (topWin < 75) {
                  topWin = 75;
               }
               break;
            case 3:
               lineWins[line] = 50;
               win += lineBet * 50;
               if (topWin < 50) {
                  topWin = 50;
               }
               break;
            case 4:
               lineWins[line] = 15;
               win += lineBet * 15;
               if (topWin < 15) {
                  topWin = 15;
               }
               break;
            case 5:
               lineWins[line] = 25;
               win += lineBet * 25;
               if (topWin < 25) {
                  topWin = 25;
               }
               break;
            case 6:
               lineWins[line] = 20;
               win += lineBet * 20;
               if (topWin < 20) {
                  topWin = 20;
               }
               break;
            case 7:
               lineWins[line] = 15;
               win += lineBet * 15;
               if (topWin < 15) {
                  topWin = 15;
               }
               break;
            case 8:
               lineWins[line] = 10;
               win += lineBet * 10;
               if (topWin < 10) {
                  topWin = 10;
               }
               break;
            case 9:
               lineWins[line] = 5;
               win += lineBet * 5;
               if (topWin < 5) {
                  topWin = 5;
               }
               break;
            default:
               break;
            }
         }
      }

      if (win > 0) {
         pendingWin = win;
      } else {
         pendingWin = 0;
      }

      computeCounterSteps();
      // In the tutorial a win advances the script; a loss moves it to step 13 and spins again at
      // once, with payoutTimer 0 so the reels go straight to stopping, and step 13 keeps indices 0
      // and 2 off the strips.
      if (Game.tutorial.active) {
         if (pendingWin > 0) {
            Game.tutorial.nextStep();
            return;
         }

         Game.tutorial.timer = 10000;
         Game.tutorial.step = 13;
         startReels();
         payoutTimer = 0;
         return;
      }

      // Game over only when nothing is left to play: no credits, no win, and no free spins or
      // bonus game active.
      if (credits + pendingWin <= 0 && !freeSpinMode && !Game.bonusGame.active) {
         displayWin = 0;
         displayCredits = 0;
         holdAvailable = false;
         Game.gameOver();
         return;
      }

      // No win and no feature triggered by this spin. A running bonus game or free spin series
      // continues; otherwise the first losing spin since holdOffered was cleared offers holds,
      // while a loss straight after a win or after a held spin goes to idle.
      if (pendingWin <= 0 && (!freeSpinMode || freeSpinHits < 2) && (!Game.bonusGame.active || bonusHits < 2)) {
         if (Game.bonusGame.active) {
            skipHoldOffer = true;
            holdOffered = false;
            holdAvailable = false;
            Game.bonusGame.start();
            return;
         }

         if (freeSpinMode) {
            skipHoldOffer = true;
            holdOffered = false;
            holdAvailable = false;
            startFreeSpin();
            return;
         }

         if (skipHoldOffer) {
            skipHoldOffer = false;
            holdOffered = false;
            holdAvailable = false;
            returnToIdle();
         } else if (!holdOffered) {
            // after a losing spin the player may hold reels once
            holdOffered = true;
            holdAvailable = true;
            // Four flips of holdBlinkOn, 200 ms apart, are run by updateNudge in subState 0.
            nudgeCount = 4;
            nudgeTimer = 200;
            holdBlinkOn = true;
            subState = 0;
            state = 2;
         } else {
            returnToIdle();
         }

         clampBet();
      } else {
         // A win or a newly triggered feature: the hold offer is cleared and the win blink starts;
         // the win counter flashes only when there is money to show.
         skipHoldOffer = true;
         holdOffered = false;
         holdAvailable = false;
         startWinBlink();
         if (pendingWin > 0) {
            flashCounter(0);
         }
      }
   }

   /**
    * Queues the next free spin: updateFreeSpin launches it 500 ms later from subState 5, which
    * spin accepts even though spinEnabled is off.
    */
   public final void startFreeSpin() {
      bonusTimer = 500;
      freeSpinPending = true;
      state = 2;
      subState = 5;
   }

   /**
    * Consumes one free spin and spins without resetting the bonus. The count drops before spin
    * runs, so on the last one spin still sees freeSpinMode and takes no stake, then clears the
    * mode because freeSpins is 0.
    */
   public final void updateFreeSpin(long delta) {
      if (state == 2 && subState == 5 && freeSpinMode && freeSpinPending && freeSpins > 0) {
         bonusTimer = (int)(bonusTimer - delta);
         if (bonusTimer <= 0) {
            freeSpinPending = false;
            --freeSpins;
            if (freeSpins < 0) {
               freeSpins = 0;
            }

            flashFreeSpins();
            spin(false, false);
         }
      }
   }

   /**
    * Shows a gamble outcome in subState 4: 2000 ms after a win, 1000 ms after a loss, with all
    * choice buttons off.
    */
   private void startGambleResult(boolean won) {
      subState = 4;
      state = 2;
      if (won) {
         gambleTimer = 2000;
      } else {
         gambleTimer = 1000;
      }

      collectActive = true;
      collectRunning = true;
      collectEnabled = false;
      gambleFirstEnabled = false;
      gambleSecondEnabled = false;
      if (won) {
         Game.spawnEffect(spinRect.centerX(), spinRect.centerY(), 1);
      }
   }

   /**
    * Ends a lost gamble: gambleTimer runs only while pendingWin is 0, so after a win the alert in
    * updateWinDisplay takes over instead. Outside the tutorial finishWin then decides what
    * follows.
    */
   public final void updateGambleResult(long delta) {
      if (collectActive && collectRunning && pendingWin <= 0) {
         gambleTimer = (int)(gambleTimer - delta);
         if (gambleTimer <= 0) {
            collectRunning = false;
            collectEnabled = false;
            gambleFirstEnabled = false;
            gambleSecondEnabled = false;
            winShowing = false;
            if (!Game.tutorial.active) {
               collectActive = false;
               finishWin();
            }
         }
      }
   }

   /**
    * Decides what follows once a win is collected or lost, checked in order: a remaining win opens
    * the gamble, then a bonus game, then the next free spin, then game over at zero credits, else
    * a full reset to idle.
    */
   public final void finishWin() {
      if (pendingWin > 0) {
         startGamble();
         return;
      }

      if (Game.bonusGame.active) {
         skipHoldOffer = true;
         holdOffered = false;
         holdAvailable = false;
         Game.bonusGame.start();
         return;
      }

      if (freeSpinMode) {
         skipHoldOffer = true;
         holdOffered = false;
         holdAvailable = false;
         startFreeSpin();
         return;
      }

      if (credits <= 0) {
         displayWin = 0;
         displayCredits = 0;
         holdAvailable = false;
         Game.gameOver();
         return;
      }

      resetRound(true);
   }

   /**
    * Opens the win alert in subState 2 and ranks the win by topWin: 100 or more gives level 2, 25
    * to 99 level 1, lower level 0. When a won gamble doubles a topWin of 15, the 30 gives level 1.
    */
   public final void showWin() {
      state = 2;
      subState = 2;
      if (topWin >= 100) {
         winLevel = 2;
      } else if (topWin >= 25) {
         winLevel = 1;
      } else {
         winLevel = 0;
      }

      alertTimer = 3000;
      alertToggle = 0;
      winBlinking = true;
      winShowing = true;
      Game.spawnEffect(Display.width >> 1, reelBaseY, 2);
   }

   /**
    * Animates the three coins from the win box to the credits box. Each coin chases a target point
    * that starts rise pixels above the win box, slides right to the credits box centre and then
    * drops to it, so the coins arc over the panel. When the first coin lands, pendingCoins join
    * credits, capped at 9999999. When all three have landed the tutorial advances or the result
    * step continues; otherwise one waiting coin counts toward its start.
    */
   public final void updateCoins() {
      if (coinsMoving) {
         for(int i = 0; i < 3; ++i) {
            if (coinFrame[i] >= 0) {
               // While the coin is left of the screen centre its target moves right; past it the
               // target is pinned to the box centre and moves down.
               if (coinFromX[i] < Display.width >> 1) {
                  coinToX[i] += coinStepX;
                  if (coinToX[i] > payoutRect.centerX()) {
                     coinToX[i] = payoutRect.centerX();
                  }
               } else {
                  if (coinToX[i] != payoutRect.centerX()) {
                     coinToX[i] = payoutRect.centerX();
                  }

                  coinToY[i] += coinStepY;
                  if (coinToY[i] > payoutRect.centerY()) {
                     coinToY[i] = payoutRect.centerY();
                  }
               }

               int shift = coinShift;
               int dx = coinToX[i] - coinFromX[i];
               int dy = coinToY[i] - coinFromY[i];
               int stepX = 0;
               int stepY = 0;
               int absX = coinToX[i] - coinFromX[i];
               if (absX < 0) {
                  absX = -absX;
               }

               int absY = coinToY[i] - coinFromY[i];
               if (absY < 0) {
                  absY = -absY;
               }

               // approximate distance without a square root
               int distance = absX + absY - ((absX > absY ? absY : absX) >> 1);
               // The distance estimate is max plus half min, e.g. dx 30 and dy 40 give 55 against
               // a true 50. It is at least 1 whenever the coin is off target, which is the only
               // case in which it is divided by.
               if (coinFromX[i] != coinToX[i] || coinFromY[i] != coinToY[i]) {
                  // Step length is about 2^shift pixels along the path; when the remaining
                  // distance is no longer than a step, the coin snaps onto its target.
                  stepX = (dx << shift) / distance;
                  stepY = (dy << shift) / distance;
               }

               coinFromX[i] += stepX;
               coinFromY[i] += stepY;
               if (Math.abs(dx) <= Math.abs(stepX) && Math.abs(dy) <= Math.abs(stepY)) {
                  coinFromX[i] = coinToX[i];
                  coinFromY[i] = coinToY[i];
               }

               coinFrame[i] = (coinFrame[i] + 1) % Game.coinSprite.getFrameSequenceLength();
            }
         }

         // Credits are added once, when coin 0 reaches the box; pendingCoins is then 0, so later
         // coins add nothing.
         if (pendingCoins > 0 && coinFromX[0] == payoutRect.centerX() && coinFromY[0] == payoutRect.centerY()) {
            if (credits + pendingCoins > 9999999) {
               credits = 9999999;
            } else {
               credits += pendingCoins;
            }

            pendingCoins = 0;
            clampBet();
            computeCounterSteps();
            flashCounter(4);
         }

         boolean arrived = true;

         for(int i = 0; i < 3; ++i) {
            if (coinFrame[i] < 0) {
               arrived = false;
               break;
            }

            if (coinFromX[i] != payoutRect.centerX() || coinFromY[i] != payoutRect.centerY()) {
               arrived = false;
               break;
            }
         }

         // All coins landed: subState 6 hands over to BonusGame.finish and subState 3, a collected
         // win, continues through finishWin.
         if (arrived) {
            coinsMoving = false;
            if (Game.tutorial.active) {
               Game.tutorial.nextStep();
               return;
            }

            if (state == 2) {
               if (subState == 6) {
                  BonusGame.finish();
                  return;
               }

               if (subState == 3) {
                  finishWin();
                  return;
               }
            }

            return;
         }

         // release the next waiting coin
         for(int i = 0; i < 3; ++i) {
            // Waiting coins start at -3, so each begins three calls after the previous one, one
            // coin at a time.
            if (coinFrame[i] < 0) {
               ++coinFrame[i];
               return;
            }
         }
      }
   }

   /**
    * Draws only coins that have started, centred on their current position.
    */
   private void drawCoins(Graphics g) {
      if (coinsMoving) {
         for(int i = 0; i < 3; ++i) {
            if (coinFrame[i] >= 0) {
               Game.coinSprite.setFrame(coinFrame[i]);
               Game.coinSprite.setPosition(Game.offsetX + coinFromX[i] - (Game.coinSprite.getWidth() >> 1), coinFromY[i] - (Game.coinSprite.getHeight() >> 1));
               Game.coinSprite.paint(g);
            }
         }
      }
   }

   /**
    * Turns pendingWin into a coin flight and clears it, so displayWin rolls down while the coins
    * travel. The rise and speed shift come from the screen bucket, with the shift raised by one.
    * Steps use a x1000 fixed point so the division by rise is not truncated early: a 120-pixel
    * span with rise 40 and shift 4 gives 12 pixels per update across and 6 down.
    */
   public final void collect() {
      if (pendingWin > 0) {
         pendingCoins = pendingWin;
         int rise;
         if (Display.width >= 480 && Display.height >= 800) {
            rise = 65;
            coinShift = 5;
         } else if (Display.width >= 360 && Display.height >= 640) {
            rise = 60;
            coinShift = 4;
         } else if (Display.width >= 320 && Display.height >= 480) {
            rise = 50;
            coinShift = 4;
         } else if (Display.width >= 240 && Display.height >= 320) {
            rise = 40;
            coinShift = 3;
         } else {
            rise = 30;
            coinShift = 3;
         }

         ++coinShift;
         int distance = payoutRect.centerX() - creditRect.centerX();
         coinStepX = distance * 1000 / rise * coinShift / 1000;
         coinStepY = (distance >> 1) * 1000 / rise * coinShift / 1000;

         for(int i = 0; i < 3; ++i) {
            coinFromX[i] = creditRect.centerX();
            coinFromY[i] = creditRect.centerY();
            coinToX[i] = coinFromX[i];
            coinToY[i] = coinFromY[i] - rise;
            coinFrame[i] = -3;
         }

         coinFrame[0] = 0;
         coinsMoving = true;
         collectEnabled = false;
         gambleFirstEnabled = false;
         gambleSecondEnabled = false;
         pendingWin = 0;
         computeCounterSteps();
      }
   }

   /**
    * Rates one payline from three strip slots. Three equal frames, or two equal frames plus a
    * wild, set the match; with two wilds the third frame decides, and three wilds give prize 0.
    * For example 10, 2, 10 matches 10 for prize 1, and 2, 2, 8 matches 8 for prize 2. A match
    * outside the listed frames, or no match, falls to the mixed rule: any three of frames 10, 8, 6
    * and 2 give prize 4, so 8, 6, 2 pays. Otherwise it returns -1.
    */
   private int checkLine(int index0, int index1, int index2) {
      int[] frames = new int[3];
      int[] picked = {reelTop[index0], reelMid[index1], reelBot[index2]};

      for(int i = 0; i < 3; ++i) {
         frames[i] = Tables.symbolFrames[picked[i]];
      }

      // frame 2 acts as a wild symbol
      int match = -1;
      if (frames[0] == frames[1] && frames[1] == frames[2]) {
         match = frames[0];
      } else if (frames[0] == frames[1] && frames[2] == 2) {
         match = frames[0];
      } else if (frames[0] == frames[2] && frames[1] == 2) {
         match = frames[0];
      } else if (frames[1] == frames[2] && frames[0] == 2) {
         match = frames[1];
      } else if (frames[0] == frames[1] && frames[0] == 2) {
         match = frames[2];
      } else if (frames[0] == frames[2] && frames[0] == 2) {
         match = frames[1];
      } else if (frames[1] == frames[2] && frames[1] == 2) {
         match = frames[0];
      }

      if (match != -1) {
         if (match == 2) {
            return 0;
         }

         if (match == 10) {
            return 1;
         }

         if (match == 8) {
            return 2;
         }

         if (match == 6) {
            return 3;
         }

         if (match == 20) {
            return 5;
         }

         if (match == 14) {
            return 6;
         }

         if (match == 18) {
            return 7;
         }

         if (match == 16) {
            return 8;
         }

         if (match == 12) {
            return 9;
         }
      }

      int mixed = 0;

      for(int i = 0; i < 3; ++i) {
         if (frames[i] == 10 || frames[i] == 8 || frames[i] == 6 || frames[i] == 2) {
            ++mixed;
         }
      }

      if (mixed == 3) {
         return 4;
      }

      return -1;
   }

   /**
    * Starts a spin if no dialog or pause blocks input. Idle spins need the spin button enabled and
    * no bonus or free spins running; subState 5 accepts the queued free spin; in the tutorial only
    * step 12 may spin. An accepted spin disables the buttons, clears the last result, banks any
    * unclaimed win through collect, takes totalBet unless free spins are running, and kicks each
    * unheld reel upward for three calls; updateReelKick then calls startReels.
    */
   public final void spin(boolean resetBonus, boolean pressed) {
      if (!Game.paused && !Game.confirmShown && !Game.tutorial.messageShown && !Game.tutorial.promptShown) {
         boolean canSpin = false;
         if (!spinRequested && !reelsSpinning && !resultPending) {
            if (state == 0) {
               if (spinEnabled && !Game.bonusGame.active && !freeSpinMode) {
                  canSpin = true;
               }
            } else if (state == 2 && subState == 5) {
               canSpin = true;
            }
         }

         if (!spinRequested && !reelsSpinning && !resultPending && Game.tutorial.active) {
            if (Game.tutorial.step == 12) {
               canSpin = true;
            } else {
               canSpin = false;
            }
         }

         if (canSpin) {
            spinRequested = true;
            incHeld = false;
            decHeld = false;
            spinEnabled = false;
            linesEnabled = false;
            decEnabled = false;
            incEnabled = false;
            collectEnabled = false;
            gambleFirstEnabled = false;
            gambleSecondEnabled = false;
            holdTimer = 200;
            holdIndex = -3;
            // resetBonus clears the bonus game flags only when no free spins remain.
            if (resetBonus && !freeSpinMode && freeSpins == 0) {
               Game.bonusGame.active = false;
               Game.bonusGame.playing = false;
               Game.bonusGame.started = false;
            }

            freeSpinHits = 0;
            bonusHits = 0;

            for(int i = 0; i < 9; ++i) {
               freeSpinCells[i] = false;
               bonusCells[i] = false;
               winningLines[i] = false;
               lineWins[i] = 0;
            }

            for(int i = 0; i < 9; ++i) {
               lineFlash[i] = 0;
               lineHit[i] = false;
            }

            collectActive = false;
            collect();
            // The stake test reads freeSpinMode before it is cleared below, so the final free spin
            // is also free.
            if (!freeSpinMode) {
               credits -= totalBet;
               if (credits < 0) {
                  credits = 0;
               }

               flashCounter(4);
            }

            if (freeSpins == 0) {
               freeSpinMode = false;
            }

            computeCounterSteps();

            for(int i = 0; i < 3; ++i) {
               if (!held[i]) {
                  // Start kick of -(slideStep / 2 + 1): -13 pixels for slideStep 25.
                  reelKick[i] = -((slideStep >> 1) + 1);
                  reelKickFrames[i] = 3;
               }
            }
         }

         // The press is shown even when the spin is refused.
         if (pressed) {
            spinPressed = true;
         }
      }
   }

   /**
    * Puts the reels in motion for 2000 ms. Coming from a result step it first clears holds; holds
    * chosen in idle survive because that path starts in state 0. Held reels are not marked
    * running.
    */
   private void startReels() {
      if (state == 2) {
         resetRound(false);
      }

      state = 1;
      startButtonsIntro();
      reelsSpinning = true;
      payoutTimer = 2000;
      tickCount = 0;
      pauseCount = 0;

      for(int i = 0; i < 3; ++i) {
         reelKick[i] = 0;
         reelKickFrames[i] = 0;
         if (!held[i]) {
            reelRunning[i] = true;
         }
      }

      winFlashActive = false;
      hintActive = false;
      if (Settings.soundOn) {
         Display.sound.stop();
         Display.sound.play(Sounds.reels, -1);
      }
   }

   /**
    * Auto-repeats a held bet button, counted in calls: the first repeat comes after 10 calls, then
    * the speed level rises every 25 calls, stepping the bet by 1, 5, 11, 23 and from level 5 on 47
    * per call. Raising is held to 999 and to credits / lines; lowering stops at 1. The bet
    * counters flash in the first half of each 500 ms of elapsed change.
    */
   public final void updateBetRepeat(long delta) {
      if (!reelsSpinning) {
         if (incEnabled && incHeld && bet < 999) {
            int previous = bet;
            --incRepeatTick;
            if (incRepeatTick <= 0) {
               incRepeatTick = 25;
               ++incRepeatLevel;
            }

            if (incRepeatLevel == 1) {
               ++bet;
            } else if (incRepeatLevel == 2) {
               bet += 5;
            } else if (incRepeatLevel == 3) {
               bet += 11;
            } else if (incRepeatLevel == 4) {
               bet += 23;
            } else if (incRepeatLevel >= 5) {
               bet += 47;
            }

            if (incRepeatLevel >= 1) {
               if (bet > 999) {
                  bet = 999;
               }

               if (bet * lines > credits) {
                  bet = credits / lines;
               }

               totalBet = lines * bet;
            }

            if (previous != bet) {
               elapsed = (int)(elapsed + delta);
               if (elapsed % 500 < 250) {
                  flashCounter(2);
                  flashCounter(3);
               }
            }
         }

         if (decEnabled && decHeld && bet > 1) {
            int previous = bet;
            --decRepeatTick;
            if (decRepeatTick <= 0) {
               decRepeatTick = 25;
               ++decRepeatLevel;
            }

            if (decRepeatLevel == 1) {
               --bet;
            } else if (decRepeatLevel == 2) {
               bet -= 5;
            } else if (decRepeatLevel == 3) {
               bet -= 11;
            } else if (decRepeatLevel == 4) {
               bet -= 23;
            } else if (decRepeatLevel >= 5) {
               bet -= 47;
            }

            if (decRepeatLevel >= 1) {
               if (bet < 1) {
                  bet = 1;
               }

               totalBet = lines * bet;
            }

            if (previous != bet) {
               elapsed = (int)(elapsed + delta);
               if (elapsed % 500 < 250) {
                  flashCounter(2);
                  flashCounter(3);
               }
            }
         }
      }
   }

   /**
    * Steps the bet down once on a new press and arms the repeat: decHeld keeps a second press from
    * restarting it, and elapsed restarts the flash phase.
    */
   public final void decreaseBet() {
      if ((!reelsSpinning && state == 0 && decEnabled || Game.tutorial.active) && !decHeld) {
         decRepeatTick = 10;
         decRepeatLevel = 0;
         decHeld = true;
         if (bet > 1) {
            int previous = bet;
            --bet;
            if (bet < 1) {
               bet = 1;
            }

            totalBet = lines * bet;
            if (previous != bet) {
               flashCounter(2);
               flashCounter(3);
               elapsed = 0;
            }
         }
      }

      decPressed = true;
   }

   /**
    * Steps the bet up once when the current stake is still below credits: with 18 credits, 9 lines
    * and bet 2 nothing changes, since 18 is not below 18.
    */
   public final void increaseBet() {
      if ((!reelsSpinning && state == 0 && incEnabled || Game.tutorial.active) && !incHeld) {
         incRepeatTick = 10;
         incRepeatLevel = 0;
         incHeld = true;
         if (bet < 999 && bet * lines < credits) {
            int previous = bet;
            ++bet;
            if (bet > 999) {
               bet = 999;
            }

            if (bet * lines > credits) {
               bet = credits / lines;
            }

            totalBet = lines * bet;
            if (previous != bet) {
               flashCounter(2);
               flashCounter(3);
               elapsed = 0;
            }
         }
      }

      incPressed = true;
   }

   public final void changeLines() {
      if (!reelsSpinning && state == 0 || Game.tutorial.active) {
         int previous = lines;
         ++lines;
         if (lines > 9) {
            lines = 1;
         }

         if (lines * bet > credits) {
            lines = 1;
         }

         totalBet = bet * lines;
         selectLines(true, lines - 1);
         if (previous != lines) {
            flashCounter(1);
            flashCounter(3);
         }
      }

      linesPressed = true;
   }

   /**
    * Collect starts the coin flight and flashes the win counter; the tutorial allows it in any
    * state.
    */
   public final void onCollect() {
      if (!reelsSpinning && state == 2 && subState == 3 || Game.tutorial.active) {
         collect();
         flashCounter(0);
      }

      collectPressed = true;
   }

   /**
    * Doubles or loses the win on a card of 9 to 16. A win doubles pendingWin and topWin and
    * reopens the alert before startGambleResult moves to subState 4; a loss zeroes pendingWin so
    * updateGambleResult ends the round.
    */
   public final void onGambleFirst() {
      if (!reelsSpinning && state == 2 && subState == 3 || Game.tutorial.active) {
         boolean won = false;
         if (gambleCard >= 9 && gambleCard <= 16) {
            pendingWin <<= 1;
            won = true;
            topWin <<= 1;
            showWin();
         } else {
            pendingWin = 0;
         }

         computeCounterSteps();
         startGambleResult(won);
         flashCounter(0);
      }

      gambleFirstPressed = true;
   }

   /**
    * Mirror of onGambleFirst that wins on cards 1 to 8.
    */
   public final void onGambleSecond() {
      if (!reelsSpinning && state == 2 && subState == 3 || Game.tutorial.active) {
         boolean won = false;
         if (gambleCard >= 1 && gambleCard <= 8) {
            pendingWin <<= 1;
            won = true;
            topWin <<= 1;
            showWin();
         } else {
            pendingWin = 0;
         }

         computeCounterSteps();
         startGambleResult(won);
         flashCounter(0);
      }

      gambleSecondPressed = true;
   }

   /**
    * Counts down how long each payline stays drawn, except during the win blink. A line whose
    * badge on either side is flagged in cellFlash does not count down and stays drawn.
    */
   public final void updateLineTimers(long delta) {
      boolean counting = true;
      if (state == 2 && subState == 1) {
         counting = false;
      }

      if (counting) {
         for(int i = 0; i < 9; ++i) {
            if (lineHit[i] && !cellFlash[i] && !cellFlash[i + 9]) {
               lineFlash[i] = (int)(lineFlash[i] - delta);
               if (lineFlash[i] <= 0) {
                  lineHit[i] = false;
               }
            }
         }
      }
   }

   private void selectLines(boolean upTo, int index) {
      if (upTo) {
         for(int i = 0; i <= index; ++i) {
            cellFlash[i] = true;
         }

         for(int i = index + 1; i < cellFlash.length; ++i) {
            cellFlash[i] = false;
         }

         int line = index % 9;

         for(int i = 0; i <= line; ++i) {
            lineFlash[i] = 1000;
            lineHit[i] = true;
         }

         for(int i = line + 1; i < lineHit.length; ++i) {
            lineFlash[i] = 0;
            lineHit[i] = false;
         }

         return;
      }

      for(int i = 0; i < cellFlash.length; ++i) {
         cellFlash[i] = false;
      }

      cellFlash[index] = true;
      int line = index % 9;

      for(int i = 0; i < lineHit.length; ++i) {
         lineFlash[i] = 0;
         lineHit[i] = false;
      }

      lineFlash[line] = 500;
      lineHit[line] = true;
   }

   /**
    * Ends the round: clamps the bet, sets state 0 with subState -1, clears the bonus selection and
    * re-enables the idle buttons in sequence.
    */
   public final void returnToIdle() {
      clampBet();
      state = 0;
      subState = -1;
      Game.bonusGame.selection = -1;
      startButtonsIntro();
   }

   /**
    * Lights winning lines and cells with effects and starts the 250 ms blink in subState 1.
    */
   public final void startWinBlink() {
      lightWinningCells(true);
      spinFrames = 0;
      spinTimer = 250;
      subState = 1;
      state = 2;
   }

   /**
    * Waits out resultDelay and evaluates only while the machine is still in state 1; a tap in
    * pointerPressed lowers the delay to 100.
    */
   public final void updateResultDelay(long delta) {
      if (resultPending && resultDelay > 0) {
         resultDelay = (int)(resultDelay - delta);
         if (resultDelay <= 0 && state == 1) {
            resultDelay = 0;
            resultPending = false;
            evaluateResult();
         }
      }
   }

   /**
    * Draws a gamble card as 1 + Rand.nextInt(16), repeating until it differs from the previous
    * card, and opens the choice in subState 3. The card image rise is computed on first use.
    */
   public final void startGamble() {
      int previous = gambleCard;

      do {
         gambleCard = 1 + Rand.nextInt(16);
      } while (gambleCard == previous);

      subState = 3;
      state = 2;
      if (cardImageRise <= 0) {
         initCardImage();
      }

      cardImageShown = false;
   }

   /**
    * Marks winning lines as drawn and, with effects, spawns one effect on each lit cell at its
    * reel column and row: cell 7 is reel 1 in row 2, the top row.
    */
   public final void lightWinningCells(boolean withEffects) {
      for(int i = 0; i < 9; ++i) {
         if (winningLines[i]) {
            lineHit[i] = true;
         }
      }

      for(int i = 0; i < 9; ++i) {
         cellEffectShown[i] = false;
      }

      if (withEffects) {
         for(int i = 0; i < 9; ++i) {
            if (litCells[i]) {
               int x = -1;
               int y = -1;
               if (!cellEffectShown[i]) {
                  cellEffectShown[i] = true;
                  x = reelX[i % 3];
                  y = reelY[i / 3];
               }

               if (x != -1 && y != -1) {
                  Game.spawnEffect(x, y, 0);
               }
            }
         }
      }
   }

   /**
    * The win alert runs 3000, with alertToggle switching every 250, and a tap cuts it to 100.
    * After the alert, a new gamble card follows, whether this is a first win (subState 2) or a won
    * gamble (subState 4). Both also restart the button intro.
    */
   public final void updateWinDisplay(long delta) {
      if (state == 2 && (subState == 2 || subState == 4) && winShowing) {
         if (winBlinking) {
            alertTimer = (int)(alertTimer - delta);
            // At 2900 ms left, 2900 % 500 = 400, so alertToggle is 1.
            if (alertTimer % 500 < 250) {
               if (alertToggle != 0) {
                  alertToggle = 0;
               }
            } else if (alertToggle != 1) {
               alertToggle = 1;
            }

            if (alertTimer <= 0) {
               winBlinking = false;
               return;
            }
         } else {
            // Alert finished: the choice buttons stay off until startButtonsIntro re-enables them
            // in order for the new gamble card.
            collectEnabled = false;
            gambleFirstEnabled = false;
            gambleSecondEnabled = false;
            if (Game.tutorial.active) {
               winShowing = false;
               collectActive = false;
               Game.tutorial.nextStep();
               return;
            }

            if (state == 2) {
               if (subState == 2) {
                  winShowing = false;
                  collectActive = false;
                  startGamble();
                  startButtonsIntro();
                  return;
               }

               if (subState == 4) {
                  winShowing = false;
                  collectActive = false;
                  startGamble();
                  startButtonsIntro();
               }
            }
         }
      }
   }

   /**
    * Draws the whole screen: logo, top row, reels clipped to the window, hold buttons, the badge
    * frame, paylines, badges, counters, card, buttons and finally the coins on top. Anchor 17 is
    * Graphics.HCENTER | Graphics.TOP and 20 is Graphics.LEFT | Graphics.TOP; each x adds
    * Game.offsetX.
    */
   public final void paint(Graphics g) {
      if (Display.width >= 360 && Display.height >= 640) {
         int logoY = 0;
         // Between 360x640 and 480x800, screens taller than 640 move the logo down an eighth of
         // its height.
         if ((Display.width < 480 || Display.height < 800) && Display.width >= 360 && Display.height >= 640) {
            if (Display.height > 640) {
               logoY = Game.logoImage.getHeight() >> 3;
            } else {
               logoY = 0;
            }
         }

         g.drawImage(Game.logoImage, Game.offsetX + (Display.width >> 1), logoY, 17);
      } else if ((Display.width < 320 || Display.height < 480) && Display.width >= 240 && Display.height >= 320 && Display.height >= 416) {
         g.drawImage(Game.logoImage, Game.offsetX + (Display.width >> 1), 0, 17);
      }

      for(int i = 0; i < 3; ++i) {
         drawTopButton(g, i);
      }

      g.drawImage(Game.reelsImage, Game.offsetX + reelLeftX, reelTopY, 20);
      g.setClip(0, reelAreaTop, Display.width, reelAreaHeight);

      // Each reel draws four rows: slot (row + reelPos) % 10 at reelY[row] plus the slide offset
      // and kick. As the offset grows to a full row the symbols move down; spawnSymbol then
      // advances reelPos and takes cellStep off the offset, so the picture continues without a
      // jump. Row 3 starts above the window and is hidden by the clip.
      for(int row = 0; row < 4; ++row) {
         symIdx = (row + reelPos[0]) % reelTop.length;
         if (reelTop[symIdx] != -1) {
            if (reelKick[0] != 0) {
               kickOffset = reelKick[0];
            } else {
               kickOffset = 0;
            }

            boolean lit = false;
            // Lit frames apply only to the three visible rows, and only in the on phase of the win
            // blink.
            if (row <= 2 && litCells[row * 3] && reelLit) {
               lit = true;
            }

            if (lit) {
               Game.symbolSprite.setFrame(Tables.litSymbolFrames[reelTop[symIdx]]);
            } else {
               Game.symbolSprite.setFrame(Tables.symbolFrames[reelTop[symIdx]]);
            }

            Game.symbolSprite.setPosition(Game.offsetX + reelX[0] - (Game.symbolSprite.getWidth() >> 1), reelY[row] + reelOffset[0] + kickOffset - (Game.symbolSprite.getHeight() >> 1));
            Game.symbolSprite.paint(g);
         }

         symIdx = (row + reelPos[1]) % reelMid.length;
         if (reelMid[symIdx] != -1) {
            if (reelKick[1] != 0) {
               kickOffset = reelKick[1];
            } else {
               kickOffset = 0;
            }

            boolean lit = false;
            if (row <= 2 && litCells[row * 3 + 1] && reelLit) {
               lit = true;
            }

            if (lit) {
               Game.symbolSprite.setFrame(Tables.litSymbolFrames[reelMid[symIdx]]);
            } else {
               Game.symbolSprite.setFrame(Tables.symbolFrames[reelMid[symIdx]]);
            }

            Game.symbolSprite.setPosition(Game.offsetX + reelX[1] - (Game.symbolSprite.getWidth() >> 1), reelY[row] + reelOffset[1] + kickOffset - (Game.symbolSprite.getHeight() >> 1));
            Game.symbolSprite.paint(g);
         }

         symIdx = (row + reelPos[2]) % reelBot.length;
         if (reelBot[symIdx] != -1) {
            if (reelKick[2] != 0) {
               kickOffset = reelKick[2];
            } else {
               kickOffset = 0;
            }

            boolean lit = false;
            if (row <= 2 && litCells[row * 3 + 2] && reelLit) {
               lit = true;
            }

            if (lit) {
               Game.symbolSprite.setFrame(Tables.litSymbolFrames[reelBot[symIdx]]);
            } else {
               Game.symbolSprite.setFrame(Tables.symbolFrames[reelBot[symIdx]]);
            }

            Game.symbolSprite.setPosition(Game.offsetX + reelX[2] - (Game.symbolSprite.getWidth() >> 1), reelY[row] + reelOffset[2] + kickOffset - (Game.symbolSprite.getHeight() >> 1));
            Game.symbolSprite.paint(g);
         }
      }

      // Clip restored to the full screen for the rest of the frame.
      g.setClip(0, 0, Display.width, Display.height);

      for(int i = 0; i < 3; ++i) {
         boolean pressed = false;
         // During the hold offer all three buttons flash together with holdBlinkOn; otherwise a
         // held reel or the current holdIndex is drawn pressed.
         if (holdAvailable) {
            if (state == 2) {
               if (subState == 0 && !holdBlinkOn) {
                  pressed = true;
               }
            } else if (held[i] || holdIndex == i) {
               pressed = true;
            }
         } else {
            pressed = false;
         }

         if (pressed) {
            Game.holdSprite.setFrame(1);
         } else {
            Game.holdSprite.setFrame(0);
         }

         Game.holdSprite.setPosition(Game.offsetX + reelButtonRects[i].x, reelButtonRects[i].y);
         Game.holdSprite.paint(g);
         Game.smallFont.drawChars(g, Game.holdLabel.toCharArray(), Game.offsetX + reelButtonRects[i].centerX(), reelButtonRects[i].centerY() - (Game.smallFont.getHeight() >> 1), 17);
      }

      // frame around the line number columns
      int halfBadge = Game.lineBadgeImage.getHeight() >> 1;
      int frameTop = cellRects[0].y - halfBadge;
      int frameBottom = cellRects[8].bottom() + halfBadge;
      // Number of middle frame pieces between the caps; the last middle piece below is placed
      // against the bottom cap and may overlap the loop's last piece, so the column closes at
      // frameBottom whatever the remainder.
      int middleCount = (frameBottom - frameTop - (Game.frameSprite.getHeight() << 1)) / Game.frameSprite.getHeight();
      int leftX = Game.offsetX + cellRects[0].x;
      int rightX = Game.offsetX + cellRects[9].x;
      Game.frameSprite.setFrame(0);
      Game.frameSprite.setPosition(leftX, frameTop);
      Game.frameSprite.paint(g);
      Game.frameSprite.setFrame(2);
      Game.frameSprite.setPosition(rightX, frameTop);
      Game.frameSprite.paint(g);
      int frameY = frameTop + Game.frameSprite.getHeight();

      for(int i = 0; i < middleCount; ++i) {
         Game.frameSprite.setFrame(3);
         Game.frameSprite.setPosition(leftX, frameY);
         Game.frameSprite.paint(g);
         Game.frameSprite.setFrame(5);
         Game.frameSprite.setPosition(rightX, frameY);
         Game.frameSprite.paint(g);
         frameY += Game.frameSprite.getHeight();
      }

      int lastY = frameBottom - (Game.frameSprite.getHeight() << 1);
      Game.frameSprite.setFrame(3);
      Game.frameSprite.setPosition(leftX, lastY);
      Game.frameSprite.paint(g);
      Game.frameSprite.setFrame(5);
      Game.frameSprite.setPosition(rightX, lastY);
      Game.frameSprite.paint(g);
      lastY += Game.frameSprite.getHeight();
      Game.frameSprite.setFrame(6);
      Game.frameSprite.setPosition(leftX, lastY);
      Game.frameSprite.paint(g);
      Game.frameSprite.setFrame(8);
      Game.frameSprite.setPosition(rightX, lastY);
      Game.frameSprite.paint(g);
      // Paylines disappear in the off phase of the win blink, so they blink with the symbols.
      boolean showLines = true;
      if (state == 2 && subState == 1 && !reelLit) {
         showLines = false;
      }

      if (showLines) {
         for(int line = 0; line < 9; ++line) {
            if (lineHit[line]) {
               int inset;
               // A negative inset pushes the line ends into the badges, further on larger screens.
               if (Display.width >= 480 && Display.height >= 800) {
                  inset = -10;
               } else if (Display.width >= 360 && Display.height >= 640) {
                  inset = -8;
               } else if (Display.width >= 320 && Display.height >= 480) {
                  inset = -6;
               } else if (Display.width >= 240 && Display.height >= 320) {
                  inset = -4;
               } else {
                  inset = -2;
               }

               int frameWidth = Game.frameSprite.getWidth();
               int markerHeight = Game.lineMarkerSprite.getHeight();
               // Badge indices where this line starts and ends, from Tables.lineEnds.
               int from = Tables.lineEnds[line << 1];
               int to = Tables.lineEnds[(line << 1) + 1];
               g.setColor(Tables.lineColors[line]);
               switch(line) {
               case 0:
               case 1:
               case 2:
                  drawHorizontalLine(g, cellRects[from].right() + inset, cellRects[to].x - inset, cellRects[from].centerY());
                  break;
               case 3:
               case 4: {
                  // Diagonals run straight between reel columns 0 and 2, starting half a frame
                  // width inside each column centre, a quarter less on small screens.
                  int bend = -(frameWidth >> 1);
                  if (Display.width < 240 || Display.height < 320) {
                     bend += frameWidth >> 2;
                  }

                  drawHorizontalLine(g, cellRects[from].right() + inset, reelX[0] + bend, cellRects[from].centerY());
                  drawSlantedLine(g, reelX[0] + bend, reelX[2] - bend, cellRects[from].centerY(), cellRects[to].centerY());
                  drawHorizontalLine(g, reelX[2] - bend, cellRects[to].x - inset, cellRects[to].centerY());
                  break;
               }
               case 5: {
                  int bend = frameWidth;
                  int peak = -((markerHeight >> 1) + (markerHeight >> 3));
                  drawHorizontalLine(g, cellRects[from].right() + inset, reelX[0] + bend, cellRects[from].centerY());
                  drawSlantedLine(g, reelX[0] + bend, reelX[1], cellRects[from].centerY(), reelY[2] + peak);
                  drawSlantedLine(g, reelX[1], reelX[2] - bend, reelY[2] + peak, cellRects[to].centerY());
                  drawHorizontalLine(g, reelX[2] - bend, cellRects[to].x - inset, cellRects[to].centerY());
                  break;
               }
               case 6: {
                  int bend = frameWidth;
                  int peak = (markerHeight >> 1) + (markerHeight >> 3) + (markerHeight >> 3);
                  drawHorizontalLine(g, cellRects[from].right() + inset, reelX[0] + bend, cellRects[from].centerY());
                  drawSlantedLine(g, reelX[0] + bend, reelX[1], cellRects[from].centerY(), reelY[0] + peak);
                  drawSlantedLine(g, reelX[1], reelX[2] - bend, reelY[0] + peak, cellRects[to].centerY());
                  drawHorizontalLine(g, reelX[2] - bend, cellRects[to].x - inset, cellRects[to].centerY());
                  break;
               }
               case 7: {
                  int bend = frameWidth - (frameWidth >> 3);
                  int peak = (markerHeight >> 1) + (markerHeight >> 2);
                  drawHorizontalLine(g, cellRects[from].right() + inset, reelX[0] + bend, cellRects[from].centerY());
                  drawSlantedLine(g, reelX[0] + bend, reelX[1], cellRects[from].centerY(), reelY[1] + peak);
                  drawSlantedLine(g, reelX[1], reelX[2] - bend, reelY[1] + peak, cellRects[to].centerY());
                  drawHorizontalLine(g, reelX[2] - bend, cellRects[to].x - inset, cellRects[to].centerY());
                  break;
               }
               case 8: {
                  int bend = frameWidth - (frameWidth >> 3);
                  int peak = -((markerHeight >> 1) + (markerHeight >> 2));
                  drawHorizontalLine(g, cellRects[from].right() + inset, reelX[0] + bend, cellRects[from].centerY());
                  drawSlantedLine(g, reelX[0] + bend, reelX[1], cellRects[from].centerY(), reelY[1] + peak);
                  drawSlantedLine(g, reelX[1], reelX[2] - bend, reelY[1] + peak, cellRects[to].centerY());
                  drawHorizontalLine(g, reelX[2] - bend, cellRects[to].x - inset, cellRects[to].centerY());
                  break;
               }
               default:
                  break;
               }
            }
         }
      }

      // Badges shift toward the reels by 2 pixels on 480x800 and up and 1 on 320x480 and up; the
      // right column shifts the opposite way.
      for(int i = 0; i < 18; ++i) {
         int shift = 0;
         if (Display.width >= 480 && Display.height >= 800) {
            shift = 2;
         } else if (Display.width >= 320 && Display.height >= 480) {
            shift = 1;
         }

         if (i >= 9) {
            shift = -shift;
         }

         g.drawImage(Game.lineBadgeImage, Game.offsetX + cellRects[i].x + (cellRects[i].width >> 1) + shift, cellRects[i].centerY() - (Game.lineBadgeImage.getHeight() >> 1), 17);
         Game.smallFont.drawChars(g, new StringBuffer().append(cellValues[i]).append("").toString().toCharArray(), Game.offsetX + cellRects[i].x + (cellRects[i].width >> 1) + shift, cellRects[i].centerY() - (Game.smallFont.getHeight() >> 1), 17);
      }

      // Coins are drawn last so they pass over the counter panel.
      drawCounters(g);
      drawCard(g, false);
      drawLinesButton(g, false, false, false);
      drawBetButtons(g, false, false, false);
      drawCollectButton(g, false, false, false);
      drawGambleButtons(g, false, false, false);
      drawSpinButton(g, false, false, false);
      drawCoins(g);
   }

   /**
    * Draws one top-row element: 0 the pay table panel, 1 the free spins panel, 2 the menu sprite.
    */
   public final void drawTopButton(Graphics g, int index) {
      if (index == 0) {
         if (!Game.dialogShown && !Game.menu.open && !reelsSpinning && !Game.tutorial.active && !Game.bonusGame.playing && !Game.transitioning && state != 1 && state != 2) {
            Game.drawLabelButton(g, Game.offsetX + leftPanel.x, leftPanel.y, leftPanel.width, true);
         } else {
            Game.drawLabelButton(g, Game.offsetX + leftPanel.x, leftPanel.y, leftPanel.width, false);
         }

         // Labels over 13 characters are split on two lines: German uses a fixed split, other
         // languages break at the last space, character 32.
         if (Game.payTableLabel.length() > 13) {
            String firstLine;
            String secondLine;
            if (Language.code.compareTo("de") == 0) {
               firstLine = "AUSZAHLUNGS-";
               secondLine = "TABELLE";
            } else {
               int split = Game.payTableLabel.lastIndexOf(32);
               firstLine = Game.payTableLabel.substring(0, split);
               secondLine = Game.payTableLabel.substring(split + 1, Game.payTableLabel.length());
            }

            Game.smallFont.drawChars(g, firstLine.toCharArray(), Game.offsetX + leftPanel.centerX(), leftPanel.centerY() + textTopShift - Game.smallFont.getHeight(), 17);
            Game.smallFont.drawChars(g, secondLine.toCharArray(), Game.offsetX + leftPanel.centerX(), leftPanel.centerY() - textBottomShift, 17);
         } else {
            Game.smallFont.drawChars(g, Game.payTableLabel.toCharArray(), Game.offsetX + leftPanel.centerX(), leftPanel.centerY() - (Game.smallFont.getHeight() >> 1), 17);
         }
      }

      if (index == 1) {
         if (winFlashActive) {
            Game.drawLabelButton(g, Game.offsetX + rightPanel.x, rightPanel.y, rightPanel.width, true);
         } else {
            Game.drawLabelButton(g, Game.offsetX + rightPanel.x, rightPanel.y, rightPanel.width, false);
         }

         // The count text has a leading space and shows 0 for a negative count.
         String prefix = " ";
         String count;
         if (freeSpins < 0) {
            count = new StringBuffer().append(prefix).append("0").toString();
         } else {
            count = new StringBuffer().append(prefix).append("").append(freeSpins).toString();
         }

         String firstLine = "";
         String secondLine = "";
         int textX = 0;
         int countX = 0;
         boolean singleLine = true;
         // Two lines when the label is over 13 characters, split at its first space, or in German
         // below 320x480, split after the hyphen, which stays on the first line.
         if (Game.freeSpinsLabel.length() > 13 || Language.code.compareTo("de") == 0 && (Display.width < 320 || Display.height < 480)) {
            singleLine = false;
         }

         if (!singleLine) {
            int split;
            if (Game.freeSpinsLabel.length() > 13) {
               split = Game.freeSpinsLabel.indexOf(" ");
               firstLine = Game.freeSpinsLabel.substring(0, split);
            } else {
               split = Game.freeSpinsLabel.indexOf("-");
               firstLine = Game.freeSpinsLabel.substring(0, split + 1);
            }

            secondLine = Game.freeSpinsLabel.substring(split + 1, Game.freeSpinsLabel.length());
            // The wider line plus the count is centred on the panel: both text lines are centred
            // on one x to the left, and the count sits at the right end. Widths are measured with
            // largeFont.
            String widest = firstLine.length() > secondLine.length() ? new StringBuffer().append(firstLine).append(" ").append(count).toString() : new StringBuffer().append(secondLine).append(" ").append(count).toString();
            int widestWidth = Game.largeFont.charsWidth(widest.toCharArray());
            textX = Game.offsetX + rightPanel.centerX() - (widestWidth >> 1) + ((firstLine.length() > secondLine.length() ? Game.largeFont.charsWidth(firstLine.toCharArray()) : Game.largeFont.charsWidth(secondLine.toCharArray())) >> 1);
            countX = Game.offsetX + rightPanel.centerX() + (widestWidth >> 1) - (Game.largeFont.charsWidth(count.toCharArray()) >> 1);
         }

         if (!singleLine) {
            Game.smallFont.drawChars(g, firstLine.toCharArray(), textX, rightPanel.centerY() - Game.smallFont.getHeight() + textTopShift, 17);
            Game.smallFont.drawChars(g, secondLine.toCharArray(), textX, rightPanel.centerY() - textBottomShift, 17);
            Game.smallFont.drawChars(g, count.toCharArray(), countX, rightPanel.centerY() - (Game.smallFont.getHeight() >> 1), 17);
         } else {
            Game.smallFont.drawChars(g, new StringBuffer().append(Game.freeSpinsLabel).append(count).toString().toCharArray(), Game.offsetX + rightPanel.centerX(), rightPanel.centerY() - (Game.smallFont.getHeight() >> 1), 17);
         }
      }

      if (index == 2) {
         // The menu sprite is highlighted when the selection is row 1, column 0 or 1, unless a
         // menu flash is running.
         if (Game.selectedRow == 1 && (Game.selectedColumn == 0 || Game.selectedColumn == 1) && !flashActive) {
            Game.menuSprite.setFrame(1);
         } else {
            Game.menuSprite.setFrame(0);
         }

         Game.menuSprite.setPosition(Game.offsetX + lampRect.x - (Game.menuSprite.getWidth() >> 2), lampRect.y);
         Game.menuSprite.paint(g);
      }
   }

   /**
    * Starts a 300 ms flash for one counter, 0 win, 1 lines, 2 bet, 3 total bet, 4 credits; a call
    * while that flash is running does not restart it.
    */
   public final void flashCounter(int index) {
      if (!hintSet[index]) {
         hintTimers[index] = 300;
         hintSet[index] = true;
      }
   }

   /**
    * Starts a 300 ms menu flash, restarting it if one is already running.
    */
   public final void flashMenu() {
      flashTimer = 300;
      flashActive = true;
   }

   /**
    * Starts a 300 ms highlight of the free spins panel.
    */
   public final void flashFreeSpins() {
      winFlashTimer = 300;
      winFlashActive = true;
   }

   /**
    * Counts each running flash down by delta and clears its flag when its time runs out.
    */
   public final void updateFlashes(long delta) {
      for(int i = 0; i < 5; ++i) {
         if (hintSet[i]) {
            hintTimers[i] = (int)(hintTimers[i] - delta);
            if (hintTimers[i] <= 0) {
               hintSet[i] = false;
            }
         }
      }

      if (hintActive) {
         hintTimerMain = (int)(hintTimerMain - delta);
         if (hintTimerMain <= 0) {
            hintActive = false;
         }
      }

      if (flashActive) {
         flashTimer = (int)(flashTimer - delta);
         if (flashTimer <= 0) {
            flashActive = false;
         }
      }

      if (winFlashActive) {
         winFlashTimer = (int)(winFlashTimer - delta);
         if (winFlashTimer <= 0) {
            winFlashActive = false;
         }
      }
   }

   /**
    * Draws the panel, then displayWin in the left box, lines, bet and total bet in the middle,
    * displayCredits on the right, and a title over each box.
    */
   private void drawCounters(Graphics g) {
      drawCounterPanel(g, -1);
      Game.largeFont.drawChars(g, new StringBuffer().append(displayWin).append("").toString().toCharArray(), Game.offsetX + creditRect.centerX(), creditRect.centerY() - (Game.largeFont.getHeight() >> 1), 17);

      for(int i = 0; i < 3; ++i) {
         String text;
         if (i == 0) {
            text = new StringBuffer().append(lines).append("").toString();
         } else if (i == 1) {
            text = new StringBuffer().append(bet).append("").toString();
         } else {
            text = new StringBuffer().append(totalBet).append("").toString();
         }

         Game.largeFont.drawChars(g, text.toCharArray(), Game.offsetX + counterRects[i].centerX(), counterRects[i].centerY() - (Game.largeFont.getHeight() >> 1), 17);
      }

      Game.largeFont.drawChars(g, new StringBuffer().append(displayCredits).append("").toString().toCharArray(), Game.offsetX + payoutRect.centerX(), payoutRect.centerY() - (Game.largeFont.getHeight() >> 1), 17);

      for(int i = 0; i < 5; ++i) {
         String title;
         if (i == 0) {
            title = Game.winTitle;
         } else if (i == 1) {
            title = Game.linesTitle;
         } else if (i == 2) {
            title = Game.betTitle;
         } else if (i == 3) {
            title = Game.totalBetTitle;
         } else {
            title = Game.creditsTitle;
         }

         // Titles sit about a sixth plus a sixteenth of the panel height below its top, one pixel
         // lower on 240x320 and up.
         int titleY = labelY + Game.panelSprite.getHeight() / 6 + (Game.panelSprite.getHeight() >> 4) - (Game.smallFont.getHeight() >> 1);
         if (Display.width >= 240 && Display.height >= 320) {
            ++titleY;
         }

         Game.smallFont.drawChars(g, title.toCharArray(), Game.offsetX + labelXs[i], titleY, 17);
      }
   }

   /**
    * Draws the card slot and card. The card shows gambleCard only during a gamble result, or in
    * tutorial step 21 in tutorial mode, otherwise frame 0. Outside tutorial mode it also records
    * in cardImageShown whether cardWinImage is drawn, which happens in a gamble result with
    * pendingWin 0 after the alert, raised by cardImageOffset.
    */
   public final void drawCard(Graphics g, boolean tutorialMode) {
      g.drawImage(Game.cardSlotImage, Game.offsetX + spinRect.x, spinRect.y, 20);
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (Game.tutorial.step == 21) {
               Game.cardSprite.setFrame(gambleCard);
            } else {
               Game.cardSprite.setFrame(0);
            }
         } else {
            Game.cardSprite.setFrame(0);
         }
      } else if (collectActive && state == 2 && subState == 4) {
         Game.cardSprite.setFrame(gambleCard);
      } else {
         Game.cardSprite.setFrame(0);
      }

      Game.cardSprite.setPosition(Game.offsetX + spinRect.centerX() - (Game.cardSprite.getWidth() >> 1), spinRect.centerY() - (Game.cardSprite.getHeight() >> 1));
      Game.cardSprite.paint(g);
      if (!tutorialMode) {
         cardImageShown = false;
         if (collectActive && state == 2 && subState == 4 && pendingWin == 0 && !winBlinking) {
            cardImageShown = true;
            g.drawImage(Game.cardWinImage, Game.offsetX + spinRect.centerX(), spinRect.centerY() - cardImageOffset - (Game.cardWinImage.getHeight() >> 1), 17);
         }
      }
   }

   /**
    * Raises cardWinImage by cardImageStep per call while drawCard shows it, stopping at
    * cardImageRise, and drops it back to 0 when hidden; it reads the flag set by the previous
    * paint.
    */
   public final void updateCardImage() {
      if (cardImageShown) {
         if (cardImageOffset != cardImageRise) {
            cardImageOffset += cardImageStep;
            if (cardImageOffset > cardImageRise) {
               cardImageOffset = cardImageRise;
               return;
            }
         }
      } else {
         if (cardImageRise <= 0) {
            initCardImage();
         }

         if (cardImageOffset != 0) {
            cardImageOffset = 0;
         }
      }
   }

   /**
    * Rise is half the slot height plus 3/8 of the image, plus another eighth below 240x320; the
    * step is a sixth of the image, at least 1. A 60-pixel slot and 48-pixel image give 30 + 12 + 6
    * = 48 in steps of 8, six calls.
    */
   private void initCardImage() {
      cardImageRise = (spinRect.height >> 1) + (Game.cardWinImage.getHeight() >> 2) + (Game.cardWinImage.getHeight() >> 3);
      if (Display.width < 240 || Display.height < 320) {
         cardImageRise += Game.cardWinImage.getHeight() >> 3;
      }

      cardImageStep = Game.cardWinImage.getHeight() / 6;
      if (cardImageStep < 1) {
         cardImageStep = 1;
      }

      cardImageOffset = 0;
   }

   /**
    * Sprite frames: 0 plain, 1 pressed, 2 lit, 3 lit and pressed. In tutorial mode the tutorial's
    * highlight flags decide; otherwise the button is lit while enabled in idle, steadily during
    * the intro and then on the false phase of blinkPhase.
    */
   public final void drawLinesButton(Graphics g, boolean tutorialMode, boolean firstHighlight, boolean secondHighlight) {
      int x = Game.offsetX + minusRect.centerX();
      int y = minusRect.centerY();
      int pressShift = linesPressed ? pressOffset : 0;
      boolean lit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               lit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               lit = Game.tutorial.highlightSecond;
            } else {
               lit = false;
            }
         }
      } else if (linesEnabled && state == 0) {
         if (buttonsAppearing) {
            lit = true;
         } else if (!blinkPhase) {
            lit = true;
         }
      }

      if (lit) {
         if (linesPressed) {
            Game.buttonSprite.setFrame(3);
         } else {
            Game.buttonSprite.setFrame(2);
         }
      } else if (linesPressed) {
         Game.buttonSprite.setFrame(1);
      } else {
         Game.buttonSprite.setFrame(0);
      }

      Game.buttonSprite.setPosition(x - (Game.buttonSprite.getWidth() >> 1), y - (Game.buttonSprite.getHeight() >> 1));
      Game.buttonSprite.paint(g);
      Game.smallFont.drawChars(g, Game.linesTitle.toCharArray(), x, y - (Game.smallFont.getHeight() >> 1) + pressShift, 17);
   }

   /**
    * Collect button, lit by the same rules but in state 2; its label is drawn in two lines.
    */
   public final void drawCollectButton(Graphics g, boolean tutorialMode, boolean firstHighlight, boolean secondHighlight) {
      int x = Game.offsetX + maxBetRect.centerX();
      int y = maxBetRect.centerY();
      int pressShift = collectPressed ? pressOffset : 0;
      boolean lit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               lit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               lit = Game.tutorial.highlightSecond;
            } else {
               lit = false;
            }
         }
      } else if (collectEnabled && state == 2) {
         if (buttonsAppearing) {
            lit = true;
         } else if (!blinkPhase) {
            lit = true;
         }
      }

      if (lit) {
         if (collectPressed) {
            Game.buttonSprite.setFrame(3);
         } else {
            Game.buttonSprite.setFrame(2);
         }
      } else if (collectPressed) {
         Game.buttonSprite.setFrame(1);
      } else {
         Game.buttonSprite.setFrame(0);
      }

      Game.buttonSprite.setPosition(x - (Game.buttonSprite.getWidth() >> 1), y - (Game.buttonSprite.getHeight() >> 1));
      Game.buttonSprite.paint(g);
      // the label is split into two lines at '+'
      String firstLine = Game.collectLabel.substring(0, Game.collectLabel.indexOf(43));
      String secondLine = Game.collectLabel.substring(Game.collectLabel.indexOf(43) + 1, Game.collectLabel.length());
      Game.smallFont.drawChars(g, firstLine.toCharArray(), x, y - Game.smallFont.getHeight() + textTopShift + pressShift, 17);
      Game.smallFont.drawChars(g, secondLine.toCharArray(), x, y - textBottomShift + pressShift, 17);
   }

   /**
    * Bet down uses the minus sprite and bet up the plus sprite, each lit by the same rules as the
    * lines button; neither has a label.
    */
   public final void drawBetButtons(Graphics g, boolean tutorialMode, boolean firstHighlight, boolean secondHighlight) {
      int decX = Game.offsetX + decBetRect.centerX();
      int decY = decBetRect.centerY();
      boolean decLit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               decLit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               decLit = Game.tutorial.highlightSecond;
            } else {
               decLit = false;
            }
         }
      } else if (decEnabled && state == 0) {
         if (buttonsAppearing) {
            decLit = true;
         } else if (!blinkPhase) {
            decLit = true;
         }
      }

      if (decLit) {
         if (decPressed) {
            Game.minusSprite.setFrame(3);
         } else {
            Game.minusSprite.setFrame(2);
         }
      } else if (decPressed) {
         Game.minusSprite.setFrame(1);
      } else {
         Game.minusSprite.setFrame(0);
      }

      Game.minusSprite.setPosition(decX - (Game.minusSprite.getWidth() >> 1), decY - (Game.minusSprite.getHeight() >> 1));
      Game.minusSprite.paint(g);
      int incX = Game.offsetX + incBetRect.centerX();
      int incY = incBetRect.centerY();
      boolean incLit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               incLit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               incLit = Game.tutorial.highlightSecond;
            } else {
               incLit = false;
            }
         }
      } else if (incEnabled && state == 0) {
         if (buttonsAppearing) {
            incLit = true;
         } else if (!blinkPhase) {
            incLit = true;
         }
      }

      if (incLit) {
         if (incPressed) {
            Game.plusSprite.setFrame(3);
         } else {
            Game.plusSprite.setFrame(2);
         }
      } else if (incPressed) {
         Game.plusSprite.setFrame(1);
      } else {
         Game.plusSprite.setFrame(0);
      }

      Game.plusSprite.setPosition(incX - (Game.plusSprite.getWidth() >> 1), incY - (Game.plusSprite.getHeight() >> 1));
      Game.plusSprite.paint(g);
   }

   /**
    * Gamble buttons, lit while enabled in state 2; their labels move 1 pixel right below 320x480.
    */
   public final void drawGambleButtons(Graphics g, boolean tutorialMode, boolean firstHighlight, boolean secondHighlight) {
      int firstX = Game.offsetX + spinButtonRect.centerX();
      int firstY = spinButtonRect.centerY();
      int firstShift = gambleFirstPressed ? pressOffset : 0;
      boolean firstLit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               firstLit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               firstLit = Game.tutorial.highlightSecond;
            } else {
               firstLit = false;
            }
         }
      } else if (gambleFirstEnabled && state == 2) {
         if (buttonsAppearing) {
            firstLit = true;
         } else if (!blinkPhase) {
            firstLit = true;
         }
      }

      if (firstLit) {
         if (gambleFirstPressed) {
            Game.gambleFirstSprite.setFrame(3);
         } else {
            Game.gambleFirstSprite.setFrame(2);
         }
      } else if (gambleFirstPressed) {
         Game.gambleFirstSprite.setFrame(1);
      } else {
         Game.gambleFirstSprite.setFrame(0);
      }

      Game.gambleFirstSprite.setPosition(firstX - (Game.gambleFirstSprite.getWidth() >> 1), firstY - (Game.gambleFirstSprite.getHeight() >> 1));
      Game.gambleFirstSprite.paint(g);
      int textShift = 0;
      if (Display.width < 320 || Display.height < 480) {
         textShift = 1;
      }

      Game.smallFont.drawChars(g, Game.gambleFirstLabel.toCharArray(), firstX + textShift, firstY - (Game.smallFont.getHeight() >> 1) + firstShift, 17);
      int secondX = Game.offsetX + autoRect.centerX();
      int secondY = autoRect.centerY();
      int secondShift = gambleSecondPressed ? pressOffset : 0;
      boolean secondLit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               secondLit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               secondLit = Game.tutorial.highlightSecond;
            } else {
               secondLit = false;
            }
         }
      } else if (gambleSecondEnabled && state == 2) {
         if (buttonsAppearing) {
            secondLit = true;
         } else if (!blinkPhase) {
            secondLit = true;
         }
      }

      if (secondLit) {
         if (gambleSecondPressed) {
            Game.gambleSecondSprite.setFrame(3);
         } else {
            Game.gambleSecondSprite.setFrame(2);
         }
      } else if (gambleSecondPressed) {
         Game.gambleSecondSprite.setFrame(1);
      } else {
         Game.gambleSecondSprite.setFrame(0);
      }

      Game.gambleSecondSprite.setPosition(secondX - (Game.gambleSecondSprite.getWidth() >> 1), secondY - (Game.gambleSecondSprite.getHeight() >> 1));
      Game.gambleSecondSprite.paint(g);
      Game.smallFont.drawChars(g, Game.gambleSecondLabel.toCharArray(), secondX + textShift, secondY - (Game.smallFont.getHeight() >> 1) + secondShift, 17);
   }

   /**
    * Spin button, lit on the true phase of blinkPhase, opposite to the other buttons, in idle or a
    * result step; in tutorial mode secondHighlight lights it steadily. Labels for language codes
    * es, br and fr use the small font below 320x480.
    */
   public final void drawSpinButton(Graphics g, boolean tutorialMode, boolean firstHighlight, boolean secondHighlight) {
      int x = Game.offsetX + helpRect.centerX();
      int y = helpRect.centerY();
      int pressShift = spinPressed ? pressOffset : 0;
      boolean lit = false;
      if (tutorialMode) {
         if (Game.tutorial.active) {
            if (firstHighlight) {
               lit = Game.tutorial.highlightFirst;
            } else if (secondHighlight) {
               lit = true;
            } else {
               lit = false;
            }
         }
      } else if (spinEnabled && (state == 0 || state == 2)) {
         if (buttonsAppearing) {
            lit = true;
         } else if (blinkPhase) {
            lit = true;
         }
      }

      if (lit) {
         if (spinPressed) {
            Game.spinSprite.setFrame(3);
         } else {
            Game.spinSprite.setFrame(2);
         }
      } else if (spinPressed) {
         Game.spinSprite.setFrame(1);
      } else {
         Game.spinSprite.setFrame(0);
      }

      Game.spinSprite.setPosition(x - (Game.spinSprite.getWidth() >> 1), y - (Game.spinSprite.getHeight() >> 1));
      Game.spinSprite.paint(g);
      boolean largeText = true;
      if ((Language.code.compareTo("es") == 0 || Language.code.compareTo("br") == 0 || Language.code.compareTo("fr") == 0) && (Display.width < 320 || Display.height < 480)) {
         largeText = false;
      }

      if (!largeText) {
         Game.smallFont.drawChars(g, Game.spinLabel.toCharArray(), x, y - (Game.smallFont.getHeight() >> 1) + pressShift, 17);
         return;
      }

      Game.largeFont.drawChars(g, Game.spinLabel.toCharArray(), x, y - (Game.largeFont.getHeight() >> 1) + pressShift, 17);
   }

   /**
    * Tiles the counter panel from panelSprite frames: 0 left cap, 1 middle, 2 right cap. Section
    * -1 draws the whole strip plus separators after the win box and each middle box; 0 draws the
    * win box, 4 the credits box and 1 to 3 the middle boxes. A last middle tile is placed against
    * the end to cover the remainder: a 239-wide strip of 16-pixel tiles gets 12 middle tiles, one
    * more at 207 and the cap at 223.
    */
   public final void drawCounterPanel(Graphics g, int section) {
      int y = labelY;
      if (section == -1) {
         int left = Game.offsetX + creditRect.x;
         int right = Game.offsetX + payoutRect.right();
         int count = (right - left - (Game.panelSprite.getWidth() << 1)) / Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(0);
         Game.panelSprite.setPosition(left, y);
         Game.panelSprite.paint(g);
         int x = left + Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(1);

         for(int i = 0; i < count; ++i) {
            Game.panelSprite.setPosition(x, y);
            Game.panelSprite.paint(g);
            x += Game.panelSprite.getWidth();
         }

         int tailX = right - (Game.panelSprite.getWidth() << 1);
         Game.panelSprite.setPosition(tailX, y);
         Game.panelSprite.paint(g);
         tailX += Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(2);
         Game.panelSprite.setPosition(tailX, y);
         Game.panelSprite.paint(g);
         g.drawImage(Game.separatorImage, Game.offsetX + creditRect.right(), y, 17);

         for(int i = 0; i < counterRects.length; ++i) {
            g.drawImage(Game.separatorImage, Game.offsetX + counterRects[i].right(), y, 17);
         }

         return;
      }

      if (section == 0) {
         int left = Game.offsetX + creditRect.x;
         int right = Game.offsetX + creditRect.right();
         int count = (right - left - Game.panelSprite.getWidth()) / Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(0);
         Game.panelSprite.setPosition(left, y);
         Game.panelSprite.paint(g);
         int x = left + Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(1);

         for(int i = 0; i < count; ++i) {
            Game.panelSprite.setPosition(x, y);
            Game.panelSprite.paint(g);
            x += Game.panelSprite.getWidth();
         }

         int tailX = right - Game.panelSprite.getWidth();
         Game.panelSprite.setPosition(tailX, y);
         Game.panelSprite.paint(g);
         return;
      }

      if (section == 4) {
         int x = Game.offsetX + payoutRect.x;
         int right = Game.offsetX + payoutRect.right();
         int count = (right - x - Game.panelSprite.getWidth()) / Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(1);

         for(int i = 0; i < count; ++i) {
            Game.panelSprite.setPosition(x, y);
            Game.panelSprite.paint(g);
            x += Game.panelSprite.getWidth();
         }

         int tailX = right - (Game.panelSprite.getWidth() << 1);
         Game.panelSprite.setPosition(tailX, y);
         Game.panelSprite.paint(g);
         tailX += Game.panelSprite.getWidth();
         Game.panelSprite.setFrame(2);
         Game.panelSprite.setPosition(tailX, y);
         Game.panelSprite.paint(g);
         return;
      }

      // Middle boxes have no caps; the tail tile covers any remainder.
      int x = Game.offsetX + counterRects[section - 1].x;
      int right = Game.offsetX + counterRects[section - 1].right();
      int count = (right - x) / Game.panelSprite.getWidth();
      Game.panelSprite.setFrame(1);

      for(int i = 0; i < count; ++i) {
         Game.panelSprite.setPosition(x, y);
         Game.panelSprite.paint(g);
         x += Game.panelSprite.getWidth();
      }

      int tailX = right - Game.panelSprite.getWidth();
      Game.panelSprite.setPosition(tailX, y);
      Game.panelSprite.paint(g);
   }

   /**
    * Handles a tap in priority order: a pending result or win alert is only sped up, a win blink
    * is cut short, then the pay table, the buttons, the line badges and finally the hold buttons.
    * Each handler returns, so one tap triggers at most one action.
    */
   public final void pointerPressed(int x, int y) {
      if (resultPending) {
         if (resultDelay > 100) {
            resultDelay = 100;
         }

         return;
      }

      if (winShowing) {
         if (winBlinking && alertTimer > 100) {
            alertTimer = 100;
         }

         return;
      }

      if (state == 2 && subState == 1) {
         if (spinFrames < 10) {
            spinFrames = 10;
         }

         return;
      }

      if (leftPanel.contains(x, y)) {
         Game.showPayTable = true;
         return;
      }

      if (Game.isTouched(helpRect, x, y)) {
         spin(true, true);
         return;
      }

      if (Game.isTouched(minusRect, x, y)) {
         changeLines();
         return;
      }

      if (Game.isTouched(decBetRect, x, y)) {
         decreaseBet();
         return;
      }

      if (Game.isTouched(incBetRect, x, y)) {
         increaseBet();
         return;
      }

      if (Game.isTouched(maxBetRect, x, y)) {
         onCollect();
         return;
      }

      if (Game.isTouched(spinButtonRect, x, y)) {
         onGambleFirst();
         return;
      }

      if (Game.isTouched(autoRect, x, y)) {
         onGambleSecond();
         return;
      }

      if (!reelsSpinning) {
         boolean linesTappable = false;
         // Badges respond in idle and in result steps 5, -1 and 4.
         if (state == 0 || state == 2 && (subState == 5 || subState == -1 || subState == 4)) {
            linesTappable = true;
         }

         if (linesTappable) {
            for(int i = 0; i < 18; ++i) {
               if (cellRects[i].contains(x, y)) {
                  selectLines(false, Tables.lineNumbers[i] - 1);
                  linePressed = true;
                  return;
               }
            }
         }

         if (state == 0) {
            for(int i = 0; i < 3; ++i) {
               if (reelButtonRects[i].contains(x, y)) {
                  if (!reelsSpinning && state == 0 && holdAvailable) {
                     int heldCount = 0;

                     for(int k = 0; k < 3; ++k) {
                        if (held[k]) {
                           ++heldCount;
                        }
                     }

                     // at most two reels may be held
                     if (held[i]) {
                        held[i] = false;
                     } else if (heldCount < 2) {
                        held[i] = true;
                     }

                     // Any held reel sets skipHoldOffer, so the next losing result goes straight
                     // to idle; releasing all holds clears it.
                     skipHoldOffer = false;

                     for(int k = 0; k < 3; ++k) {
                        if (held[k]) {
                           skipHoldOffer = true;
                           break;
                        }
                     }

                     // The hold cycle restarts after each toggle.
                     holdTimer = 200;
                     holdIndex = -3;
                     return;
                  }

                  return;
               }
            }
         }
      }
   }
}
