/*
 * Runs one play session of a bubble game on a MIDP canvas, together with the screens that follow
 * it: play (state 0), a result panel (1), a pause menu (2), a scrolling text page (3) and a
 * confirm dialog (4). Target state 5 replaces this screen with a MenuScreen. update advances
 * timers and the shared GameWorld, Particles and Controls state once per frame by elapsed
 * milliseconds, paint draws the current state, and handleKey reacts to input. A state change only
 * takes effect after the panel has slid off screen. The mode (0 to 4) selects the spawning rules,
 * the end-of-game test, the top-bar widgets and the result layout. onPause loads the images,
 * sprites and texts and then calls startGame, which must run before update or paint dereference
 * any of them.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Config;
import sk.minotra.Controls;
import sk.minotra.GameWorld;
import sk.minotra.Layout;
import sk.minotra.MainCanvas;
import sk.minotra.Music;
import sk.minotra.Resources;
import sk.minotra.Storage;
import sk.minotra.font.BitmapFont;
import sk.minotra.sound.SoundManager;
import sk.minotra.util.Keys;
import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rnd;
import sk.minotra.util.TextBox;

/**
 * update, paint and handleKey all read the fields below. startGame resets the session counters and
 * computes the layout rectangles, so it has to run through onPause before the first frame.
 */
public final class GameScreen implements Screen
{

	/**
	 * Host canvas: it supplies the paused flag, receives repaint requests and is given the
	 * MenuScreen that replaces this screen.
	 */
	private MainCanvas canvas;

	/**
	 * Assigned from Resources.fonts[0] and [1] in onPause; their heights drive most vertical
	 * spacing of the result panel, the menus and the title.
	 */
	private BitmapFont bodyFont;
	private BitmapFont titleFont;

	private Image backgroundImage;
	private Image buttonImage;
	private Image bannerImage;

	private Image menuItemImage;

	private Image nameImage;

	private Image iconDefault;
	private Image iconSecond;
	private Image iconThird;
	private Image iconFirst;
	private Image iconAlt;

	private Image flashImage;
	private Image bonusImage;

	private Image cornerImage;
	private Image labelImage;

	private Image groundTileImage;
	private Image groundEndImage;

	private Sprite badgeSprite;
	private Sprite buttonFrameSprite;
	private Sprite projectileSprite;

	private Sprite bubbleSprite;
	private Sprite digitSprite;
	private Sprite arrowSprite;

	private Sprite countdownSprite;
	private Sprite timerSprite;
	private Sprite barSprite;
	private Sprite panelSprite;
	private Sprite slotSprite;
	private Sprite chipSprite;
	private Sprite markerSprite;

	private String titleText;
	private String headerText;
	private String hardResultText;
	private String levelLabel;
	private String scoreLabel;
	private String bestLabel;
	private String newRecordText;
	private String valueLabel;
	private String pauseText;
	private String retryText;
	private String infoTextA;
	private String infoTextB;
	private String infoTextC;
	/**
	 * Rebuilt on every state entry: four pause-menu labels in state 2, one wrapped text in states
	 * 3 and 4, and up to six result lines in state 1, of which mode 4 uses indices 0 to 3 and the
	 * other modes 2 to 5.
	 */
	private String[] menuItems;
	private String stageTitle;

	/**
	 * 0 is play, 1 the result panel, 2 the pause menu, 3 the scrolling text page and 4 the confirm
	 * dialog; 5 is never kept, because reaching it replaces the screen.
	 */
	private int state;
	/**
	 * Highlighted pause-menu row. It is copied from nextSubState whenever a slide-out finishes,
	 * and -1 highlights no row.
	 */
	private int selectedIndex = -1;
	/**
	 * Target written by changeState and applied by update only when the slide-out reaches -width;
	 * until then state still holds the old value.
	 */
	private int nextState = 0;
	private int nextSubState = 0;

	private Rect[] menuRects;
	private Rect[] buttonRects = new Rect[2];
	private Rect panelRect;
	private Rect[] arrowRects = new Rect[2];
	private Rect bannerRect;

	/**
	 * Static, so it is shared by every GameScreen instance. It is rebuilt when state 3 or 4 is
	 * entered and read by paintHelp, paintConfirm and the scrolling code.
	 */
	private static TextBox messageBox;

	/**
	 * Mode 4 is the only one that uses level, targets and level unlocks, and it stores no best
	 * score; modes 0 to 3 each keep a best score and rank limits in Config.
	 */
	private int mode = 0;
	private int level;
	private int score = 0;
	private int bestScore = 0;
	/**
	 * rank is the stored rank for this mode, previousRank its value when the result panel opened,
	 * rankTier the rank earned this session (see computeRankTier), and rankFrom/rankTo the next
	 * reachable rank before and after this session, with -1 when none is left.
	 */
	private int previousRank = 0;
	private int rank = 0;
	private int rankTier = 0;
	private int rankFrom = 0;
	private int rankTo = 0;
	/**
	 * Kept at least equal to level by the constructor; unlockLevels compares the two to decide
	 * whether the menu should offer a fresh level.
	 */
	private int maxLevel = 0;
	/**
	 * Mode 1 only: the number of missed bubbles counted against the three slot icons; reaching 3
	 * ends the game.
	 */
	private int filledSlots = 0;
	/**
	 * Mode 2 countdown in milliseconds to the next queue refill; updateQueue reloads it with 3000,
	 * or 100 when a refill is pending.
	 */
	private int refillTimer = 0;
	/**
	 * comboHits adds up hit values within 500 ms of the previous hit. comboLevel and comboTimer
	 * keep the reached multiplier on screen for one second.
	 */
	private int comboHits = 0;
	private int comboLevel = 0;
	private int comboTimer = 0;
	/**
	 * Milliseconds that flashImage stays drawn; it is set to 1000 when a mode 0 life slot comes
	 * back.
	 */
	private int hitFlashTimer = 0;
	/**
	 * Milliseconds that the +5 tag stays under the mode 3 clock after GameWorld reports collected
	 * bonus time.
	 */
	private int warningTimer = 0;
	/**
	 * Grace period in milliseconds during which the mode 3 clock is not reduced, set on timer
	 * start and on every return to play.
	 */
	private int timeBonusTimer = 0;
	/**
	 * Wall-clock time of the previous mode 3 frame; the next frame subtracts only the interval
	 * since then from GameWorld.timeLeft.
	 */
	private long startTime = 0L;
	/**
	 * Milliseconds left before streakCount starts decaying; while it runs, every streak level
	 * shortens the spawn delay by 50 ms.
	 */
	private int streakBonusTimer = 0;
	private int streakCount = 0;
	/**
	 * Milliseconds until the next bubble spawns; it is reset to 1000 when a game restarts from the
	 * result panel.
	 */
	private int spawnDelay = 1000;
	/**
	 * Pity counters: A forces a big (placed) bubble after 15 failed rolls, B forces the special
	 * type after specialLimit failed rolls, and C forces a burst after 10 failed rolls.
	 */
	private int specialCounterA = 0;
	private int specialCounterB = 0;
	private int specialCounterC = 0;
	/**
	 * Milliseconds before a bonus item may be rolled; it only counts down while no hold is active.
	 */
	private int bonusSpawnDelay = 5000;
	/**
	 * Extra spawn-delay units, 250 ms each, derived from the GameWorld slot index the last bubble
	 * took, and larger for big, burst or special bubbles.
	 */
	private int spawnBurst = 0;
	/**
	 * Spread limit for spark offsets, set to one sixth of the screen width in startGame.
	 */
	private int spawnScale;
	/**
	 * stageTimer counts down each reveal step of the result panel and stageStep counts the
	 * revealed rows; stageSubState 0 is the level or score page and 1 the mode 4 rank page.
	 */
	private int stageTimer = 0;
	private int stageSubState = 0;
	private int stageStep = 0;
	/**
	 * Values the result panel shows while it animates; they start from the old values and are
	 * raised step by step to the session values.
	 */
	private int displayedScore = 0;
	private int displayedBest = 0;
	private int displayedRank = 0;
	private int displayedNextRank = 0;
	/**
	 * Y positions of the result rows, computed when state 1 is entered; rankEffectTopY and
	 * rankEffectBottomY are where rank and best sparks burst.
	 */
	private int rowOneY = 0;
	private int rowTwoY = 0;
	private int rowThreeY = 0;
	private int rowFourY = 0;
	private int rankEffectTopY = 0;
	private int rankEffectBottomY = 0;
	/**
	 * Y positions of the four rows on the mode 4 level page; nameY is the middle of the image row,
	 * where the cleared-level sparks appear.
	 */
	private int lineOneY = 0;
	private int lineTwoY = 0;
	private int lineFourY = 0;
	private int lineThreeY = 0;
	private int nameY = 0;
	/**
	 * stageDone unlocks the result buttons. stageStarted is true only from showRankPage until the
	 * rank page is laid out, which hides its next-rank row while the panel slides.
	 */
	private boolean stageDone = false;
	private boolean stageStarted = false;
	/**
	 * Sum of the points scored since the last key press, drawn as a floating +value under the
	 * score until scoreAnimTimer runs out.
	 */
	private int scoreAnim = 0;
	private int scoreAnimTimer = 0;
	/**
	 * Set by every play key press; the next hit then restarts the floating +value tally from zero.
	 */
	private boolean keyPending = false;
	/**
	 * 0 is the mode 3 time-out ending, 1 the lost-life ending with the growing black circle, and 2
	 * a failure ending through missed bubbles, overflow or no lives left.
	 */
	private int transitionType = 0;
	/**
	 * transitionTimer is the 500 ms wait before the result panel after an ending; pauseTimer is
	 * the same wait after a mode 4 level is cleared and the screen is empty.
	 */
	private int transitionTimer = 0;
	private int pauseTimer = 0;
	/**
	 * Set by startTransition and cleared only by startGame. On the mode 4 result panel it
	 * therefore marks a failed level, because a cleared level ends through eventActive instead.
	 */
	private boolean transitioning = false;
	/**
	 * True after all mode 4 targets are cleared; play then continues without spawning until no
	 * bubble, fragment or effect is left.
	 */
	private boolean eventActive = false;
	private boolean gameOver = false;
	/**
	 * True from startGame until the first countdown ends, so mode 3 starts its 60 s clock only
	 * after the first countdown.
	 */
	private boolean firstFrame = false;
	/**
	 * Countdown of three digits; countdownOffset slides each digit in from the right, and
	 * countdownPhase is 0 sliding in, 1 holding and 2 sliding out.
	 */
	private boolean countdownActive = true;
	private int countdownStep = 3;
	private int countdownTimer = 0;
	private int countdownOffset = 0;
	private int countdownPhase = 0;
	/**
	 * Mode 4: true once the remaining targets of every kind add up to zero.
	 */
	private boolean allSlotsFilled = false;
	/**
	 * Set by openPauseMenu and cleared by resumeGame, startGame and onShow; while it is set the
	 * play logic in update is skipped.
	 */
	private boolean exiting;
	/**
	 * Flags handed to MenuScreen when mode 4 leaves for the menu; the result key handlers set
	 * them.
	 */
	private boolean startRequested = false;
	private boolean newGameRequested = false;
	private boolean bonusAvailable = false;
	private boolean resumeRequested = false;
	/**
	 * Mirror which GameWorld hold 1, 2 or 3 is active, with at most one true; paint and handleKey
	 * turn them into the direction code 1, 2 or 3 for Controls.
	 */
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	private boolean fireHeld = false;
	/**
	 * slideOffset is the horizontal shift of the panels. slidingIn moves it from +width to 0,
	 * slidingOut from 0 to -width, and slideHold adds a one-frame nudge of slideStep at either
	 * end.
	 */
	private int slideOffset = 0;
	private int slideStep = 0;
	private boolean slidingIn = false;
	private boolean slidingOut = false;
	private boolean slideHold = false;
	/**
	 * Top bar position: menuY moves between menuHiddenY, above the screen, and menuBaseY by
	 * menuStep pixels per frame.
	 */
	private int menuY = 0;
	private int menuBaseY = 0;
	private int menuHiddenY = 0;
	private int menuStep = 0;
	/**
	 * Per-frame speed of a returning life slot, and the starting launch speed of a slot knocked
	 * away.
	 */
	private int slotDx = 0;
	private int slotDy = 0;
	/**
	 * Mode 0 and 4 life slots. A landed slot flies along an arc until it leaves the bottom of the
	 * screen, and a returning slot slides back to its home rectangle.
	 */
	private int[] slotSpeedX = new int[3];
	private int[] slotSpeedY = new int[3];
	private boolean[] slotReturning = new boolean[3];
	private boolean[] slotLanded = new boolean[3];
	private Rect[] slotHomeRects = new Rect[3];
	private Rect[] slotRects = new Rect[3];
	/**
	 * Scroll distance per key press on the text page, set lazily to one title-font line.
	 */
	private int scrollStep = 0;
	/**
	 * tickCounter makes the lost-life animation drop a bubble every second frame; hitCount stops
	 * it after three drops reach phase 9.
	 */
	private int tickCounter = 0;
	private int hitCount = 0;
	/**
	 * Diameter of the black circle of the lost-life ending and its growth per frame.
	 */
	private int pulseRadius = 0;
	private int pulseStep = 0;
	/**
	 * Number of painted frames still filled white; paint decrements it, so a value of 2 lasts
	 * exactly two frames.
	 */
	private int flashTimer = 0;
	/**
	 * Screen shake: blinkDelay is the remaining milliseconds, and the offsets toggle each frame
	 * between 0 and plus or minus blinkAmplitude.
	 */
	private int blinkDelay = 0;
	private int blinkOffsetX = 0;
	private int blinkOffsetY = 0;
	private int blinkAmplitude = 0;
	private boolean blinking = false;
	/**
	 * Time of the last scored hit; 500 ms without one resets comboHits.
	 */
	private long lastTapTime = 0L;
	/**
	 * True when the previous spawn was the special type 12, so two specials never spawn back to
	 * back.
	 */
	private boolean specialSpawned = false;
	/**
	 * Biased picks in modes 2 and 4: attemptCount caps biased picks in a row at 3, and biasCount
	 * forces a biased pick after 3 random ones.
	 */
	private int biasCount = 0;
	private int attemptCount = 0;
	/**
	 * Mode 1 slot icons: an entry becomes 1 once filledSlots reaches its index.
	 */
	private int[] slotFilled = new int[3];
	/**
	 * Mode 2 ground strip: gridTop and gridY follow the top bar, gridWidth holds seven bubbles
	 * plus two end caps, and gridScroll is the tile scroll offset.
	 */
	private int gridTop = 0;
	private int gridWidth = 0;
	private int gridY = 0;
	private int gridScroll = 0;
	private int gridScrollStep = 0;
	/**
	 * Mode 2 overflow: blinkFlashTimer paces the 250 ms blink, stackLevel counts the blinks, and
	 * blinkTimer paces the 2 s blink of the first queue item.
	 */
	private int blinkFlashTimer = 0;
	private int stackLevel = 0;
	private int blinkTimer = 0;
	private boolean overflowing = false;
	private boolean blinkOn = true;
	private boolean overflowOnce = false;
	private boolean cursorVisible = false;
	private boolean refillPending = false;
	/**
	 * Side-to-side wobble of the selected menu row and the result banner, drawn at half its value.
	 */
	private int menuShake = 0;
	private int shakeUnit = 0;
	private int shakeMax = 0;
	private int shakeDir = 1;
	/**
	 * Set when the result panel restarts play; the top bar hides, and the arrival in state 0 calls
	 * startGame(false) instead of resuming.
	 */
	private boolean startingGame = false;

	public GameScreen(MainCanvas canvas, int mode, int level, int maxLevel)
	{
		System.out.println("\n \nSCREEN GAME");

		// The constructor only stores the parameters; images, fonts and layout arrive later in
		// onPause.
		this.canvas = canvas;
		this.mode = mode;
		this.level = level;
		this.maxLevel = maxLevel;
		// maxLevel is raised to level so that a session above the recorded maximum still counts as
		// the furthest level; for example level 5 with maxLevel 3 stores 5.
		if (maxLevel < level)
		{
			this.maxLevel = level;
		}
	}

	public final void update(long elapsedMs)
	{
		// While the canvas reports itself paused nothing advances, no repaint is requested and no
		// timer consumes elapsedMs.
		if (canvas.isPaused())
		{
			return;
		}

		// top bar slides away outside of play
		if (state != 0 && state != 1 || nextState == 5 || startingGame)
		{
			// The bar climbs by menuStep each frame and is clamped, so a distance that is not a
			// multiple of the step still ends exactly on menuHiddenY.
			if (menuY != menuHiddenY)
			{
				menuY -= menuStep;
				if (menuY < menuHiddenY)
				{
					menuY = menuHiddenY;
				}
				// gridTop and gridY are derived from menuY, so mode 2 recomputes them on every
				// frame the bar moves; otherwise the queue would stay at its old height.
				if (mode == 2)
				{
					layoutGrid();
				}
			}

		} else
		{
			// In play and on the result panel the bar drops back to menuBaseY at the same rate and
			// with the same clamp.
			if (menuY != menuBaseY)
			{
				menuY += menuStep;
				if (menuY > menuBaseY)
				{
					menuY = menuBaseY;
				}
				if (mode == 2)
				{
					layoutGrid();
				}
			}
		}

		// While any slide flag is set, only the slide advances and the method returns early, so no
		// game logic, timer or key handling runs during a change of state.
		if (slidingIn || slidingOut || slideHold)
		{
			if (slideHold)
			{
				// The hold nudge takes two frames: the first moves the panel by slideStep, the
				// second puts it back at 0 and clears the flag. Because changeState sets slideHold
				// with slidingOut, the nudge also runs before every slide-out.
				if (slideOffset == 0)
				{
					slideOffset += slideStep;
				} else
				{
					slideOffset = 0;
					slideHold = false;
				}
			} else if (slidingIn)
			{
				if (slideOffset != 0)
				{
					// A quarter of the width per frame: on a 240 px screen the panel moves 240,
					// 180, 120, 60 and 0, four frames, and then the hold nudge runs.
					slideOffset -= (MainCanvas.width >> 2);
					if (slideOffset < 0)
					{
						slideOffset = 0;
					}
					if (slideOffset == 0)
					{
						slidingIn = false;
						slideHold = true;
					}
				}
			} else if (slidingOut)
			{
				// The panel moves left by a quarter width per frame; the state switch happens on
				// the call after it reaches -width.
				if (slideOffset != -MainCanvas.width)
				{
					slideOffset -= (MainCanvas.width >> 2);
					if (slideOffset < -MainCanvas.width)
					{
						slideOffset = -MainCanvas.width;
					}
				} else if (slideOffset == -MainCanvas.width)
				{
					slidingOut = false;
					// The target state takes effect here, and selectedIndex is set from
					// nextSubState, so every change of state can choose the highlighted row.
					state = nextState;
					selectedIndex = nextSubState;
					if (state == 5)
					{
						// Mode 4 passes the level and the three request flags to MenuScreen; other
						// modes open it with fixed arguments.
						if (mode == 4)
						{
							canvas.setScreen(new MenuScreen(canvas, 6, level, startRequested, newGameRequested,
									resumeRequested, mode));
						} else
						{
							canvas.setScreen(new MenuScreen(canvas, 0, -1, false, false, false, mode));
						}
						((Canvas) canvas).repaint();
					} else
					{
						// The panel is 13/16 of the content width, because it subtracts 1/8 and
						// 1/16; a 240 px content width gives 240 - 30 - 15 = 195.
						int panelWidth = Layout.contentWidth - (Layout.contentWidth >> 3) - (Layout.contentWidth >> 4);

						switch (state)
						{
							case 0:
								if (startingGame)
								{
									// A restart from the result panel reinitializes the whole
									// session without a slide-in of its own, because the slide-in
									// below is started anyway.
									startGame(false);
								} else
								{
									if (mode == 3)
									{
										// When play resumes in mode 3, startTime is reset and a
										// one-second grace period is set, so the time spent in
										// menus is not subtracted from the clock.
										timeBonusTimer = 1000;
										startTime = System.currentTimeMillis();
									}
								}
								break;
							case 1:
							{
								boolean updateBest = true;
								// The mode 4 rank page (stageSubState 1) skips saving and lays out
								// nothing new; it only records the milestone rank in the else
								// branch below.
								if (mode == 4 && stageSubState != 0)
								{
									updateBest = false;
								}
								if (updateBest)
								{
									previousRank = rank;
									if (mode == 4)
									{
										// A mode 4 level that ended without a transition was
										// cleared, so the levels up to it are unlocked; a failed
										// level unlocks nothing.
										if (!transitioning)
										{
											unlockLevels();
										}
									} else if (score > bestScore)
									{
										boolean newRank = false;
										// Limits are tested from the highest down and the first
										// one reached decides, so a score between limit 1 and
										// limit 2 gives rank 2. The rank is only raised, never
										// lowered.
										for (int i = 2; i >= 0; i--)
										{
											if (mode == 0)
											{
												if (score >= Config.limitsMode0[i])
												{
													if (rank < i + 1)
													{
														rank = i + 1;
														newRank = true;
													}
													break;
												}

											} else if (mode == 1)
											{
												if (score >= Config.limitsMode1[i])
												{
													if (rank < i + 1)
													{
														rank = i + 1;
														newRank = true;
													}
													break;
												}
											} else if (mode == 2)
											{
												if (score >= Config.limitsMode2[i])
												{
													if (rank < i + 1)
													{
														rank = i + 1;
														newRank = true;
													}
													break;
												}
											} else if (mode == 3)
											{
												if (score >= Config.limitsMode3[i])
												{
													if (rank < i + 1)
													{
														rank = i + 1;
														newRank = true;
													}
													break;
												}
											}
										}
										// The best score is written only when it was beaten, and
										// the rank only when it rose; the record store is created
										// first if it does not exist.
										Storage.open(1);
										if (!Storage.stores[1].exists())
										{
											Storage.stores[1].create();
										}
										Storage.scores.setBest(mode, score);
										if (newRank)
										{
											Storage.scores.setRank(mode, rank);
										}
										Storage.stores[1].save();
										Storage.close(1);
									}
									// The reveal animation of the panel restarts: step 0, with the
									// first step due after 500 ms.
									stageDone = false;
									stageTimer = 500;
									stageStep = 0;

									displayedScore = 0;
									displayedBest = bestScore;
									displayedRank = previousRank;
									// 1 is the default next rank; the mode branches below
									// overwrite it with rankFrom.
									displayedNextRank = 1;

									// The panel takes three quarters of resultHeight and is
									// centred on resultCenterY; both layouts below divide its
									// height.
									int panelHeight = Layout.resultHeight - (Layout.resultHeight >> 2);
									int panelTop = Layout.resultCenterY - (panelHeight >> 1);
									panelRect = new Rect((MainCanvas.width >> 1) - (panelWidth >> 1), panelTop, panelWidth, panelHeight);

									menuItems = new String[6];

									if (mode == 4)
									{
										// A failed level loses the bonus page offer, so the result
										// screen then shows the replay buttons instead.
										if (bonusAvailable && transitioning)
										{
											bonusAvailable = false;
										}

										menuItems[0] = levelLabel + " " + (level + 1);

										if (!transitioning)
										{
											menuItems[1] = infoTextA;
											menuItems[2] = infoTextB;
										} else
										{
											menuItems[1] = infoTextC;
											menuItems[2] = hardResultText;
										}
										menuItems[3] = valueLabel;

										// The next reachable rank before this level and after it;
										// -1 from nextLevelRank means the last milestone is
										// behind.
										rankFrom = nextLevelRank(level);
										displayedNextRank = rankFrom;
										rankTo = nextLevelRank(level + 1);

										// Level page: four rows of title text, body text, the name
										// image and body text, separated by five equal gaps, so
										// the leftover height is split evenly.
										int labelHeights = titleFont.getHeight() + (bodyFont.getHeight() << 1) + nameImage.getHeight();
										int labelGap = (panelRect.height - labelHeights) / 5;
										int top = panelRect.y;

										lineOneY = top + labelGap;
										lineTwoY = lineOneY + titleFont.getHeight() + labelGap;
										lineThreeY = lineTwoY + bodyFont.getHeight() + labelGap;
										lineFourY = lineThreeY + nameImage.getHeight() + labelGap;
										nameY = lineThreeY + (nameImage.getHeight() >> 1);

										// Rank page layout: body text, medal icon, body text and a
										// chip row; the two text rows are nudged down a quarter of
										// the font height below.
										int resultHeights = (bodyFont.getHeight() << 1) + iconDefault.getHeight() + chipSprite.getHeight();
										int resultGap = (panelRect.height - resultHeights) / 5;

										rowOneY = top + resultGap;
										rowTwoY = rowOneY + bodyFont.getHeight() + resultGap;
										rowThreeY = rowTwoY + iconDefault.getHeight() + resultGap;
										rowFourY = rowThreeY + bodyFont.getHeight() + resultGap;

										rowOneY += bodyFont.getHeight() >> 2;
										rowFourY += bodyFont.getHeight() >> 2;

										rankTier = computeRankTier();

										// without the next-rank row the remaining rows are spread over the panel
										if (previousRank == 3 || rankTier == 3 || rankTo == -1)
										{
											// The short layout has three rows; the subtraction
											// binds tighter than the shift, so the gap is (panel
											// height - rows) / 4, with four gaps around three
											// rows.
											int shortHeights = (bodyFont.getHeight() << 1) + iconDefault.getHeight();
											int shortGap = panelRect.height - shortHeights >> 2;
											rowOneY = top + shortGap;
											rowTwoY = rowOneY + bodyFont.getHeight() + shortGap;
											rowThreeY = rowTwoY + iconDefault.getHeight() + shortGap;
											rowOneY += bodyFont.getHeight() >> 2;
										}

										// Sparks for the rank reveal burst at the icon centre, and
										// the best-score sparks at the middle of the third row.
										rankEffectTopY = rowTwoY + (iconDefault.getHeight() >> 1);
										rankEffectBottomY = rowThreeY + (bodyFont.getHeight() >> 1);

									} else
									{
										// The higher of the old best and this score; it decides
										// which next-rank threshold is shown after the best-score
										// reveal.
										int newBest = (score > bestScore) ? score : bestScore;

										int rankScoreLimit = nextRankScore(mode, bestScore);
										// In French, Italian and Spanish the threshold value goes
										// on a second line; otherwise it follows the label and the
										// second entry is the empty literal, which paint tests to
										// choose one or two lines.
										if (Resources.language.compareTo("fr") == 0 || Resources.language.compareTo("it") == 0 || Resources.language.compareTo("es") == 0)
										{
											menuItems[2] = valueLabel + ":";
											menuItems[3] = "" + rankScoreLimit;
										} else
										{
											menuItems[2] = valueLabel + ": " + rankScoreLimit;
											menuItems[3] = "";
										}
										// rankFrom is the next rank reachable from the old best
										// and rankTo the one from the new best; the panel switches
										// from one to the other during the reveal.
										rankFrom = nextRank(mode, bestScore);
										displayedNextRank = rankFrom;
										int bestRankLimit = nextRankScore(mode, newBest);
										rankTo = nextRank(mode, newBest);
										if (Resources.language.compareTo("fr") == 0 || Resources.language.compareTo("it") == 0 || Resources.language.compareTo("es") == 0)
										{
											menuItems[4] = valueLabel + ":";
											menuItems[5] = "" + bestRankLimit;
										} else
										{
											menuItems[4] = valueLabel + ": " + bestRankLimit;
											menuItems[5] = "";
										}

										int resultHeights = (bodyFont.getHeight() << 1) + iconDefault.getHeight() + chipSprite.getHeight();
										int resultGap = (panelRect.height - resultHeights) / 5;
										int top = panelRect.y;

										rowOneY = top + resultGap;
										rowTwoY = rowOneY + bodyFont.getHeight() + resultGap;
										rowThreeY = rowTwoY + iconDefault.getHeight() + resultGap;
										rowFourY = rowThreeY + bodyFont.getHeight() + resultGap;

										rowOneY += (bodyFont.getHeight() >> 2);
										rowThreeY += (bodyFont.getHeight() >> 2);
										rowFourY += (bodyFont.getHeight() >> 2);

										rankTier = computeRankTier();

										// Without a next rank, or with the top rank already
										// reached, the chip row is dropped and the three remaining
										// rows are spread as in the mode 4 layout.
										if (previousRank == 3 || rankTier == 3 || rankTo == -1)
										{
											int shortHeights = (bodyFont.getHeight() << 1) + iconDefault.getHeight();
											int shortGap = panelRect.height - shortHeights >> 2;
											rowOneY = top + shortGap;
											rowTwoY = rowOneY + bodyFont.getHeight() + shortGap;
											rowThreeY = rowTwoY + iconDefault.getHeight() + shortGap;
											rowOneY += (bodyFont.getHeight() >> 2);
										}

										rankEffectTopY = rowTwoY + (iconDefault.getHeight() >> 1);
										rankEffectBottomY = rowThreeY + (bodyFont.getHeight() >> 1);
									}
								} else
								{
									int rankToSet = 0;

									// Milestone levels 15, 31 and 47 grant mode 4 ranks 1, 2 and
									// 3; the rank is written only if it is higher than the stored
									// one.
									if (level == 15)
									{
										rankToSet = 1;
									} else if (level == 31)
									{
										rankToSet = 2;
									} else if (level == 47)
									{
										rankToSet = 3;
									}

									if (rank < rankToSet)
									{
										Storage.open(1);
										if (!Storage.stores[1].exists())
										{
											Storage.stores[1].create();
										}
										Storage.scores.setRank(4, rankToSet);
										Storage.stores[1].save();
										Storage.close(1);
									}
									// The rank page restarts its reveal; clearing stageStarted
									// here shows its next-rank row again once the slide is over.
									stageStarted = false;
									stageDone = false;
									stageTimer = 500;
									stageStep = 0;
								}

								// Any shake from the results is stopped, so the new page starts
								// without an offset.
								stopShake();
								break;
							}
							case 2:
								// Pause menu: four entries, the second carrying an on or off
								// suffix that follows SoundManager.enabled.
								menuItems = new String[4];
								menuItems[0] = Resources.texts[0].get(132);
								menuItems[1] = Resources.texts[0].get(11);
								if (SoundManager.enabled)
								{
									menuItems[1] = menuItems[1] + " " + Resources.texts[0].get(18);
								} else
								{
									menuItems[1] = menuItems[1] + " " + Resources.texts[0].get(19);
								}

								menuItems[2] = Resources.texts[0].get(8);
								menuItems[3] = Resources.texts[0].get(15);
								break;
							case 3:
							{
								menuItems = new String[1];
								// The help text joins three strings with blank lines and is
								// wrapped to the panel width with the title font.
								menuItems[0] = Resources.texts[0].get(105) + "\n\n";
								menuItems[0] += Resources.texts[0].get(106) + "\n\n\n";
								menuItems[0] += Resources.texts[0].get(107);

								messageBox = new TextBox(titleFont);
								messageBox.wrap(menuItems[0], panelWidth);

								int arrowHeight = arrowSprite.getHeight();
								int panelX = Layout.centerX - (panelWidth >> 1);
								// The panel height is menuHeight minus six arrow heights, four
								// from the first term and two from arrowHeight << 1, which leaves
								// room for an arrow above and below.
								int panelHeight = Layout.menuHeight - (arrowSprite.getHeight() << 2) - (arrowHeight << 1);
								int panelY = Layout.menuCenterY - (panelHeight >> 1);
								panelRect = new Rect(panelX, panelY, panelWidth, panelHeight);

								int arrowX = Layout.centerX - (arrowSprite.getWidth() >> 1);
								if (arrowRects == null)
								{
									arrowRects = new Rect[2];
								}

								// The arrows sit half an arrow height outside the panel, centred
								// horizontally; paint shows each only while scrolling in its
								// direction is possible.
								arrowRects[0] = new Rect(arrowX, panelRect.y - arrowSprite.getHeight() - (arrowHeight >> 1), arrowSprite.getWidth(), arrowSprite.getHeight());
								arrowRects[1] = new Rect(arrowX, panelRect.getBottom() + (arrowHeight >> 1), arrowSprite.getWidth(), arrowSprite.getHeight());
								break;
							}
							case 4:
							{
								menuItems = new String[1];
								// The confirm dialog has one wrapped body-font text and a panel
								// exactly as tall as the text, centred on dialogCenterY.
								menuItems[0] = Resources.texts[0].get(16);

								messageBox = new TextBox(bodyFont);
								messageBox.wrap(menuItems[0], panelWidth);

								int panelHeight = messageBox.getTotalHeight();

								panelRect = new Rect((MainCanvas.width >> 1) - (panelWidth >> 1), Layout.dialogCenterY - (panelHeight >> 1), panelWidth, panelHeight);
								break;
							}
							default:
								break;
						}
					}

					// Whatever state was entered, the new panel slides in from the right edge.
					slidingIn = true;
					slideOffset = MainCanvas.width;
				}
			}

			((Canvas) canvas).repaint();
			return;
		}

		switch (state)
		{
			case 0:
				// Play logic is skipped while exiting is set; input and painting still work.
				if (!exiting)
				{
					// After an ending or during a shake the world keeps moving but nothing spawns;
					// the ending timer starts once the shake is over.
					if (transitioning || blinking)
					{
						if (transitioning)
						{
							if (transitionType == 1)
							{
								// The black circle of the lost-life ending grows by pulseStep
								// every frame until the result panel takes over.
								pulseRadius += pulseStep;
							}
							if (transitionType == 0 || !blinking)
							{
								// Ending types 1 and 2 shake for 2000 ms first, then wait 500 ms;
								// type 0 counts down at once. Expiry clears effects and slides to
								// the result panel.
								if (transitionTimer > 0)
								{
									transitionTimer -= elapsedMs;
									if (transitionTimer <= 0)
									{
										if (transitionType == 0 || transitionType == 1 || transitionType == 2)
										{
											stopShake();
											Particles.clear();
											changeState(1, selectedIndex);
										}
									}
								}
							} else
							{
								// While the ending shake lasts, drops, pops and shards keep
								// animating, so the hit feedback finishes before the screen
								// freezes.
								updateShake(elapsedMs);
								GameWorld.updateDrops();
								GameWorld.updatePops();
								GameWorld.updateShards();
							}
							// after a lost life the remaining bubbles fall off every second frame
							if (transitionType == 1)
							{
								// Every second frame one bubble falls; hitCount stops the drops
								// after three have reached GameWorld phase 9.
								tickCounter++;
								if (tickCounter >= 2)
								{
									tickCounter = 0;

									if (hitCount < 3)
									{
										GameWorld.dropBubble();
										if (GameWorld.dropPhase() == 9)
										{
											hitCount++;
										}
									}

									// Small puffs at the focus point are only added when no slide
									// is running, matching the condition under which paint draws
									// them.
									if (hitCount < 3 && !slidingIn && !slidingOut && !slideHold)
									{
										burstParticles(false);
									}
								}
							}

						} else if (blinking)
						{
							updateShake(elapsedMs);
						}

						// Life slots keep flying and returning during an ending; mode 2 moves its
						// queue here only during an overflow that fastForward started.
						if (mode == 0 || mode == 4)
						{
							updateSlots();
						} else if (mode == 2)
						{
							if (overflowOnce)
							{
								updateQueue(elapsedMs);
							}
						}
						updateWorld(elapsedMs);
						// The end checks are skipped during the countdown; checkGameEnd itself
						// also ignores calls once transitioning is set.
						if (!countdownActive && !transitioning)
						{
							checkGameEnd();
						}

					} else if (eventActive)
					{
						// After a mode 4 level is cleared, the results wait until every bubble,
						// split, special, big bubble, fragment and effect is gone, and then
						// another 500 ms.
						boolean screenEmpty = true;

						if (GameWorld.bubbleCount > 0
								|| GameWorld.splitCount > 0
								|| GameWorld.specialCount > 0
								|| GameWorld.bigCount > 0
								|| GameWorld.fragmentCount > 0
								|| GameWorld.effectCount > 0)
						{
							screenEmpty = false;
						}
						if (screenEmpty)
						{
							if (pauseTimer > 0)
							{
								pauseTimer -= elapsedMs;
								if (pauseTimer <= 0)
								{
									stopShake();
									Particles.clear();
									changeState(1, selectedIndex);
								}
							}
						}

						updateWorld(elapsedMs);
						updateSlots();

						if (!countdownActive && !transitioning)
						{
							checkGameEnd();
						}

					} else if (countdownActive)
					{
						// Each of the three digits slides in from the right in four frames, holds
						// for 500 ms and slides out left; after the third one play begins.
						switch (countdownPhase)
						{
							case 0:
								if (countdownOffset != 0)
								{
									countdownOffset -= (MainCanvas.width >> 2);
									if (countdownOffset < 0)
									{
										countdownOffset = 0;
									}
									if (countdownOffset == 0)
									{
										countdownPhase = 1;
									}
								}
								break;
							case 1:
								countdownTimer += elapsedMs;
								if (countdownTimer >= 500)
								{
									countdownTimer = 0;
									countdownPhase = 2;
								}
								break;
							case 2:
								if (countdownOffset != -MainCanvas.width)
								{
									countdownOffset -= (MainCanvas.width >> 2);
									if (countdownOffset < -MainCanvas.width)
									{
										countdownOffset = -MainCanvas.width;
									}
									if (countdownOffset == -MainCanvas.width)
									{
										// countdownStep goes 3, 2, 1 and paint uses frame 3 -
										// countdownStep, so the frames shown are 0, 1 and 2.
										countdownStep--;
										if (countdownStep <= 0)
										{
											countdownActive = false;
											// The mode 3 clock starts only after the first
											// countdown; later countdowns after a pause keep the
											// remaining time.
											if (mode == 3 && firstFrame)
											{
												firstFrame = false;
												startTimer();
											}
											break;
										}
										countdownOffset = MainCanvas.width;
										countdownPhase = 0;
									}
								}
								break;
							default:
								break;
						}
					} else
					{
						switch (mode)
						{
							case 0:
								if (GameWorld.livesToRestore > 0)
								{
									// Restored lives come back in slot order: with lives 3 and
									// livesToRestore 1, slot 2 returns home. Any flight of that
									// slot is cancelled first.
									int slotIndex = GameWorld.lives - GameWorld.livesToRestore;
									if (slotLanded[slotIndex])
									{
										slotLanded[slotIndex] = false;
									}
									slotReturning[slotIndex] = true;
									GameWorld.livesToRestore--;
									resetComboDisplay();
									hitFlashTimer = 1000;
								}

								updateSlots();
								updateSpawning(elapsedMs);
								break;
							case 1:
								updateSpawning(elapsedMs);
								break;
							case 2:
								updateQueue(elapsedMs);
								updateSpawning(elapsedMs);
								break;
							case 3:
								if (timeBonusTimer > 0)
								{
									timeBonusTimer -= elapsedMs;
								} else
								{
									// The wall-clock interval since the previous frame is
									// subtracted, so time keeps passing even if frames are slow;
									// startTime is updated below on every frame.
									GameWorld.timeLeft -= System.currentTimeMillis() - startTime;
									if (GameWorld.timeLeft < 0)
									{
										GameWorld.timeLeft = 0;
									}
								}

								startTime = System.currentTimeMillis();

								if (warningTimer > 0)
								{
									warningTimer -= elapsedMs;
									if (warningTimer < 0)
									{
										warningTimer = 0;
									}
								}

								// Collected bonus time shows the +5 tag for one second;
								// GameWorld's flag is cleared, so each pickup shows it once.
								if (GameWorld.bonusTimeCollected())
								{
									GameWorld.clearBonusTime();
									warningTimer = 1000;
								}

								// No new bubbles come in the final second, so the screen can empty
								// before the time-out ending.
								if (GameWorld.timeLeft > 1000)
								{
									updateSpawning(elapsedMs);
								}
								break;
							case 4:
								updateSlots();
								updateSpawning(elapsedMs);
								break;
							default:
								break;
						}

						updateWorld(elapsedMs);

						GameWorld.updateHolds(elapsedMs);

						// Holds are checked in the order 1, 2, 3; the first active one sets its
						// flag and clears the other two, and with none active releaseKeys clears
						// everything.
						if (GameWorld.isHeld(1))
						{
							if (!leftHeld)
							{
								leftHeld = true;
							}
							rightHeld = false;
							fireHeld = false;
						} else if (GameWorld.isHeld(2))
						{
							if (!rightHeld)
							{
								rightHeld = true;
							}
							leftHeld = false;
							fireHeld = false;
						} else if (GameWorld.isHeld(3))
						{
							if (!fireHeld)
							{
								fireHeld = true;
							}
							leftHeld = false;
							rightHeld = false;
						} else
						{
							releaseKeys();
						}

						if (GameWorld.flashRequested)
						{
							GameWorld.flashRequested = false;
							// Paint fills the screen white for the next two painted frames.
							flashTimer = 2;
						}

						if (GameWorld.hitPending)
						{
							// The hit value is added in units of five. Two hits in a row only
							// extend a running streak; three or more start the multiplier.
							comboHits += GameWorld.hitValue / 5;

							if (keyPending)
							{
								keyPending = false;
								scoreAnim = 0;
							}
							int hitScore = GameWorld.takeHitScore();

							// An active hold 2 doubles the points of the hit.
							if (rightHeld)
							{
								hitScore = hitScore << 1;
							}
							if (comboHits >= 3)
							{
								int tmpCombo = comboHits;
								hitFlashTimer = 0;
								comboLevel = tmpCombo;
								comboTimer = 1000;

								if (tmpCombo >= 3)
								{
									if (streakCount < 10)
									{
										streakCount++;
									}
									streakBonusTimer = 5000;
								}
								// With a combo of n hits the points are multiplied by n - 1: 20
								// points at comboHits 4 give 60. Each such hit also raises the
								// streak, up to 10, and restarts its 5 s timer.
								hitScore = hitScore * (comboHits - 1);
							} else if (comboHits == 2)
							{
								if (streakBonusTimer > 0)
								{
									streakBonusTimer += 1250;
								}
							}
							score += hitScore;
							scoreAnim += hitScore;
							scoreAnimTimer = 1000;

							GameWorld.clearHit();
							lastTapTime = System.currentTimeMillis();
						}

						// The combo is lost when 500 ms pass without a scored hit.
						if (System.currentTimeMillis() - lastTapTime >= 500L)
						{
							resetCombo();
						}

						checkGameEnd();
					}

					// Controls update every frame, but their animation waits until the countdown
					// has ended.
					Controls.update();
					if (!countdownActive)
					{
						Controls.animate();
					}
					// The floating +value disappears one second after the last hit.
					if (scoreAnimTimer > 0)
					{
						scoreAnimTimer -= elapsedMs;
						if (scoreAnimTimer < 0)
						{
							scoreAnimTimer = 0;
						}
						if (scoreAnimTimer == 0)
						{
							scoreAnim = 0;
						}
					}

					// When the combo display expires, comboHits is reset as well, so a later hit
					// starts a new combo.
					if (comboTimer > 0)
					{
						comboTimer -= elapsedMs;
						if (comboTimer < 0)
						{
							comboTimer = 0;
							resetCombo();
						}
					}

					if (hitFlashTimer > 0)
					{
						hitFlashTimer -= elapsedMs;
						if (hitFlashTimer < 0)
						{
							hitFlashTimer = 0;
						}
					}

					// After its 5 s, the streak falls by one level every 1250 ms; at zero its
					// timer stops, and spawning is no longer shortened.
					if (streakCount > 0)
					{
						streakBonusTimer -= elapsedMs;
						if (streakBonusTimer < 0)
						{
							streakBonusTimer = 0;
						}
						if (streakBonusTimer == 0)
						{
							streakBonusTimer = 1250;
							streakCount--;
							if (streakCount < 0)
							{
								streakCount = 0;
							}
							if (streakCount == 0)
							{
								streakBonusTimer = 0;
							}
						}
					}

					// Particles advance even while the world is frozen for an ending, so bursts
					// finish on screen.
					Particles.update();
				}
				break;
			case 1:
				if (state == 1)
				{
					if (!stageDone)
					{
						if (mode == 4)
						{
							// Level page: every 500 ms one more row appears. Row 3 bursts sparks
							// and holds for 750 ms; a cleared level then counts the score up
							// before the buttons appear at step 5.
							if (stageSubState == 0)
							{
								if (stageStep == 4 && displayedScore != score && eventActive)
								{
									// The count-up adds a tenth of the score per frame, at least
									// 1: a score of 95 rises by 9 per frame, and the last step is
									// clamped to 95, after 11 frames.
									int inc = score / 10;
									if (inc < 1)
									{
										inc = 1;
									}
									displayedScore += inc;
									if (displayedScore > score)
									{
										displayedScore = score;
									}
									if (displayedScore == score)
									{
										stageTimer = 500;
									}
								} else if (stageStep == 5)
								{
									stageDone = true;
								} else if (stageTimer > 0)
								{
									stageTimer -= elapsedMs;
									if (stageTimer <= 0)
									{
										stageStep++;
										stageTimer = 500;
										if (eventActive)
										{
											if (stageStep == 3)
											{
												stageTimer = 750;
												spawnSparks(MainCanvas.width >> 1, nameY, 5, 25, 100);
											} else if (stageStep == 4 && displayedScore == score)
											{
												stageTimer = 250;
											}
										} else
										{
											if (stageStep == 4)
											{
												stageTimer = 250;
											}
										}
									}
								}
							} else
							{
								// Rank page: step 3 reveals the milestone rank with a shake and
								// sparks, step 4 bursts sparks at the text row, step 5 shows the
								// next rank, and step 6 ends the reveal.
								if (stageStep == 6)
								{
									stageDone = true;
								} else if (stageTimer > 0)
								{
									stageTimer -= elapsedMs;
									if (stageTimer <= 0)
									{
										stageStep++;
										stageTimer = 500;
										if (stageStep == 3)
										{
											displayedRank = rankTier;

											stageTimer = 750;
											startShake(3);
											burstRankEffect();
										} else if (stageStep == 4)
										{
											stageTimer = 750;
											burstBestEffect();
										} else if (stageStep == 5)
										{
											displayedNextRank = rankTo;
											stageTimer = 250;
										}
									}
								}
							}
						} else
						{
							// Score page: step 1 counts the score up, and steps 3 to 5 reveal a
							// new rank, a new best and the next rank, each with a 750 or 250 ms
							// pause.
							if (stageStep == 1 && displayedScore != score)
							{
								int inc = score / 10;
								if (inc < 1)
								{
									inc = 1;
								}
								displayedScore += inc;
								if (displayedScore > score)
								{
									displayedScore = score;
								}
								if (displayedScore == score)
								{
									stageTimer = 500;
								}
							} else if (stageStep == 6)
							{
								stageDone = true;
							} else if (stageTimer > 0)
							{
								stageTimer -= elapsedMs;
								if (stageTimer <= 0)
								{
									stageStep++;
									stageTimer = 500;
									// steps without anything new to show are skipped quickly
									if (stageStep == 3 && displayedRank >= rankTier
											|| stageStep == 4 && displayedBest >= score
											|| stageStep == 5 && displayedNextRank >= rankTo)
									{
										// A 1 ms timer makes the skipped step pass on the next
										// frame.
										stageTimer = 1;
									} else if (stageStep == 3 && displayedRank < rankTier)
									{
										displayedRank = rankTier;

										stageTimer = 750;
										startShake(3);
										burstRankEffect();
									} else if (stageStep == 4 && displayedBest < score)
									{
										displayedBest = score;
										stageTimer = 750;
										burstBestEffect();
									} else if (stageStep == 5 && displayedRank < 3 && rankTier < 3 && displayedNextRank < rankTo)
									{
										displayedNextRank = rankTo;
										stageTimer = 250;
									}
								}
							}
						}
					}
					// The rank reveal shakes the panel; paint adds the offsets to the panel and
					// every row.
					updateShake(elapsedMs);
				}
				Particles.update();

				if (stageDone)
				{
					// Once the reveal has ended, the banner wobbles to draw attention to the
					// buttons.
					updateMenuShake();
				}
				break;
			case 2:
				updateMenuShake();
				break;
			case 3:
				// The step is set on first use because the title font exists only after onPause.
				if (scrollStep <= 0)
				{
					scrollStep = titleFont.getHeight();
				}
				if (Keys.isActionPressed(1))
				{
					messageBox.setScroll(messageBox.getScroll() - scrollStep);
				} else if (Keys.isActionPressed(2))
				{
					// Scrolling down stops where the last line meets the panel bottom: 300 px of
					// text in a 200 px panel allows scroll values 0 to 100, and shorter text
					// cannot scroll.
					int newY = messageBox.getScroll() + scrollStep;
					int limit = messageBox.getTotalHeight() - panelRect.height;
					if (limit < 0)
					{
						limit = 0;
					}
					if (newY > limit)
					{
						newY = limit;
					}
					messageBox.setScroll(newY);
				}

				// Scrolling up past the top is undone here instead of at the key.
				if (messageBox.getScroll() < 0)
				{
					messageBox.setScroll(0);
				}
				break;
			default:
				break;
		}
		((Canvas) canvas).repaint();
	}

	private void resetCountdown()
	{
		// The countdown restarts from the first digit, placed just beyond the right edge.
		countdownActive = true;
		countdownStep = 3;
		countdownTimer = 0;
		countdownOffset = MainCanvas.width;
		countdownPhase = 0;
	}

	private static void burstParticles(boolean explosive)
	{
		// Particles start at GameWorld's focus point; every size is scaled from the larger screen
		// side.
		int cx = GameWorld.getFocusX();
		int cy = GameWorld.getFocusY();
		// For a 320 px larger side, an explosion spreads up to 40 px with speed 5 plus up to 80; a
		// small puff spreads 10 px with speed 3 plus up to 40, because 320 >> 7 = 2 is raised to
		// the minimum of 3.
		int spread = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 3)
				: (MainCanvas.height >> 3);
		if (!explosive)
		{
			spread = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 5)
					: (MainCanvas.height >> 5);
		}
		int bandSize = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 7)
				: (MainCanvas.height >> 7);
		if (bandSize < 1)
		{
			bandSize = 1;
		}
		int speedBase = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 6)
				: (MainCanvas.height >> 6);
		if (!explosive)
		{
			speedBase = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 7)
					: (MainCanvas.height >> 7);
		}
		if (speedBase < 3)
		{
			speedBase = 3;
		}
		int speedRange = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 2)
				: (MainCanvas.height >> 2);
		if (!explosive)
		{
			speedRange = (MainCanvas.width > MainCanvas.height) ? (MainCanvas.width >> 3)
					: (MainCanvas.height >> 3);
		}
		int count;
		if (explosive)
		{
			count = 50;
		} else
		{
			// An explosion adds 50 dots; a puff adds 1 to 3 dots, in colours drawn from
			// Config.particleColors.
			count = 1 + Rnd.nextInt(3);
		}
		for (int i = 0; i < count; i++)
		{
			Particles.addDot(cx, cy, Rnd.signed(spread), Rnd.signed(spread), 0, 1 + Rnd.nextInt(bandSize), Config.particleColors[Rnd.nextInt(Config.particleColors.length)], speedBase + Rnd.nextInt(speedRange));
		}
	}

	private void releaseKeys()
	{
		// The world holds are released too. Particles from a hold are cleared, except during the
		// lost-life ending, whose explosion has to stay visible.
		GameWorld.releaseHolds();
		if (!transitioning || transitionType != 1)
		{
			if (leftHeld || rightHeld || fireHeld)
			{
				Particles.clear();
			}
		}
		leftHeld = false;
		rightHeld = false;
		fireHeld = false;
	}

	private void startTransition(int type, int subState)
	{
		// Only the first ending counts; later calls during the same ending change nothing.
		if (!transitioning)
		{
			transitioning = true;
			transitionTimer = 500;
			transitionType = type;
			if (transitionType == 1)
			{
				pulseRadius = 0;
				if (pulseStep <= 0)
				{
					int screen = (MainCanvas.width > MainCanvas.height) ? MainCanvas.width
							: MainCanvas.height;
					// The circle grows by a sixteenth minus a sixty-fourth of the larger side per
					// frame: 20 - 5 = 15 px on a 320 px screen. It is computed once and kept for
					// later endings.
					pulseStep = (screen >> 4) - (screen >> 6);
				}
				flashTimer = 2;
				burstParticles(true);
			}
			// Types 1 and 2 shake for 2000 ms; update waits for the shake before it starts the 500
			// ms timer.
			if (transitionType != 0)
			{
				startShake(0);
			}

			releaseKeys();
		}
	}

	private void startShake(int type)
	{
		// Shake lengths: type 0 2000 ms, 1 1000 ms, 2 500 ms, 3 62 ms; any other type keeps the
		// previous blinkDelay.
		if (type == 0)
		{
			blinkDelay = 2000;
		} else if (type == 1)
		{
			blinkDelay = 1000;
		} else if (type == 2)
		{
			blinkDelay = 500;
		} else if (type == 3)
		{
			blinkDelay = 62;
		}
		blinkOffsetX = 0;
		blinkOffsetY = 0;
		// The amplitude grows with the screen, from 2 px on the smallest screens to 6 px from
		// 480x640 up.
		if (MainCanvas.width >= 480 && MainCanvas.height >= 640)
		{
			blinkAmplitude = 6;
		} else if (MainCanvas.width >= 360 && MainCanvas.height >= 640)
		{
			blinkAmplitude = 5;
		} else if (MainCanvas.width >= 320 && MainCanvas.height >= 480)
		{
			blinkAmplitude = 4;
		} else if (MainCanvas.width >= 240 && MainCanvas.height >= 320)
		{
			blinkAmplitude = 3;
		} else
		{
			blinkAmplitude = 2;
		}
		blinking = true;
	}

	private void updateShake(long elapsedMs)
	{
		if (blinking)
		{
			// Every frame each axis toggles between rest and the amplitude, right and up, which
			// makes the screen jitter; when the time is used up the offsets reset.
			if (blinkDelay > 0)
			{
				blinkDelay -= elapsedMs;
				if (blinkOffsetX == 0)
				{
					blinkOffsetX = blinkAmplitude;
				} else
				{
					blinkOffsetX = 0;
				}
				if (blinkOffsetY == 0)
				{
					blinkOffsetY = -blinkAmplitude;
				} else
				{
					blinkOffsetY = 0;
				}
			} else
			{
				stopShake();
			}
		}
	}

	private void stopShake()
	{
		blinking = false;
		blinkOffsetY = 0;
		blinkOffsetX = 0;
	}

	private void resetScoreAnim()
	{
		int tmpAnim = 0;
		scoreAnim = tmpAnim;
		scoreAnimTimer = tmpAnim;
	}

	private void checkGameEnd()
	{
		// Each mode has its own losing or winning test; the first test that fires returns, so only
		// one ending can start per frame.
		if (!transitioning)
		{
			switch (mode)
			{
				case 0:
					if (checkLifeLost())
					{
						return;
					}
					break;
				case 1:
					if (checkLifeLost())
					{
						return;
					}
					// Mode 1: missed bubbles fill the three slots in order. Before the third miss
					// the screen shakes for 500 ms; the third starts a failure ending. With
					// filledSlots 1 and missed 2, for example, all three slots fill and the game
					// ends.
					if (!gameOver && filledSlots < 3
							&& GameWorld.missed > 0)
					{
						resetCombo();
						resetComboDisplay();
						resetStreak();
						hitFlashTimer = 0;
						filledSlots += GameWorld.missed;
						GameWorld.missed = 0;
						for (int i = 0; i < slotFilled.length; i++)
						{
							if (i < filledSlots)
							{
								if (slotFilled[i] == 0)
								{
									slotFilled[i] = 1;
								}
							}
						}
						if (filledSlots < 3)
						{
							startShake(2);
						} else
						{
							startTransition(2, -1);
							gameOver = true;
							startShake(0);
							return;
						}
					}
					break;
				case 2:
					if (checkLifeLost())
					{
						return;
					}
					// Mode 2 ends when an overflow has blinked at least four times, see
					// updateQueue.
					if (!gameOver && overflowing && stackLevel >= 4)
					{
						resetCombo();
						resetComboDisplay();
						resetStreak();
						hitFlashTimer = 0;
						startTransition(2, -1);
						gameOver = true;
						startShake(0);
						return;
					}
					break;
				case 3:
					if (checkLifeLost())
					{
						return;
					}
					if (!gameOver)
					{
						// Mode 3 ends on the time-out only once the screen is empty, so bubbles
						// still in flight can be popped after the clock reaches zero.
						if (GameWorld.timeLeft <= 0)
						{
							resetCombo();
							resetComboDisplay();
							resetStreak();
							hitFlashTimer = 0;
							boolean screenEmpty = true;
							if (GameWorld.bubbleCount > 0
									|| GameWorld.splitCount > 0
									|| GameWorld.specialCount > 0
									|| GameWorld.bigCount > 0
									|| GameWorld.fragmentCount > 0
									|| GameWorld.effectCount > 0)
							{
								screenEmpty = false;
							}
							if (screenEmpty)
							{
								startTransition(0, -1);
								gameOver = true;
								startShake(0);
								return;
							}
						}
					}
					break;
				case 4:
					if (checkLifeLost())
					{
						// A lost life in mode 4 ends the level at once, so the completion state is
						// cleared too.
						eventActive = false;
						allSlotsFilled = false;
						return;
					}
					// A failed target in mode 4 costs life slots like a mode 0 hit: slots from
					// lives to 2 fly off, and with no lives left the level fails.
					if (GameWorld.levelFailed)
					{
						resetCombo();
						resetComboDisplay();
						resetStreak();
						hitFlashTimer = 0;
						for (int i = GameWorld.lives; i < 3; i++)
						{
							if (!slotLanded[i])
							{
								launchSlot(i, true);
							} else
							{
								launchSlot(i, false);
							}
						}
						if (GameWorld.lives > 0)
						{
							GameWorld.resetLevelFailed();
							startShake(2);
							releaseKeys();
						} else
						{
							startTransition(2, -1);
							eventActive = false;
							allSlotsFilled = false;
							gameOver = true;
							startShake(0);
						}
						return;
					}
					if (!gameOver)
					{
						if (!allSlotsFilled)
						{
							// The level is complete when the remaining counts of all target kinds
							// add up to zero; results follow once the screen is empty, see
							// eventActive in update.
							int total = 0;
							for (int i = 0; i < GameWorld.targetKinds; i++)
							{
								total += GameWorld.targetsLeft[i];
							}
							if (total == 0)
							{
								allSlotsFilled = true;
							}
							if (allSlotsFilled)
							{
								// all targets cleared: level completed
								gameOver = true;
								pauseTimer = 500;
								eventActive = true;
								return;
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

	private void launchSlot(int slotIndex, boolean launch)
	{
		// A slot that was on its way home is turned around. launch gives it a fresh upward and
		// sideways speed; without launch it keeps its current speed.
		if (slotReturning[slotIndex])
		{
			slotReturning[slotIndex] = false;
		}
		slotLanded[slotIndex] = true;
		if (launch)
		{
			slotSpeedX[slotIndex] = slotDx;
			slotSpeedY[slotIndex] = slotDy;
		}
	}

	private void updateSlots()
	{
		for (int i = 0; i < 3; i++)
		{
			if (slotLanded[i])
			{
				// Flight arc: the slot first rises by speedY and slows by 2 per frame, then falls
				// faster by 2 per frame. With slotDy 4 it moves up 4 and 2, then down 2, 4, 6 and
				// so on, while speedX decays to 1.
				if (slotRects[i].y <= MainCanvas.height)
				{
					if (slotSpeedY[i] > 0)
					{
						slotRects[i].y -= slotSpeedY[i];
						slotRects[i].x += slotSpeedX[i];
						slotSpeedY[i] -= 2;
						if (slotSpeedY[i] < 0)
						{
							slotSpeedY[i] = 0;
						}
					} else
					{
						slotSpeedY[i] -= 2;
						slotRects[i].y -= slotSpeedY[i];
						slotRects[i].x += slotSpeedX[i];
					}
					if (slotSpeedX[i] > 1)
					{
						slotSpeedX[i] -= 1;
						if (slotSpeedX[i] < 1)
						{
							slotSpeedX[i] = 1;
						}
					}
				} else
				{
					// Once it is below the screen the slot stops flying and stays off screen until
					// a restore sends it home.
					slotLanded[i] = false;
				}
			} else if (slotReturning[i])
			{
				if (slotRects[i].x != slotHomeRects[i].x)
				{
					// The return only moves left and up, which fits slots that fly off to the
					// right and fall below the screen; each axis is clamped so it stops exactly at
					// home.
					slotRects[i].x -= slotDx;
					if (slotRects[i].x < slotHomeRects[i].x)
					{
						slotRects[i].x = slotHomeRects[i].x;
					}
				}
				if (slotRects[i].y != slotHomeRects[i].y)
				{
					slotRects[i].y -= slotDy;
					if (slotRects[i].y < slotHomeRects[i].y)
					{
						slotRects[i].y = slotHomeRects[i].y;
					}
				}
				if (slotRects[i].x == slotHomeRects[i].x
						&& slotRects[i].y == slotHomeRects[i].y)
				{
					slotReturning[i] = false;
				}
			}
		}
	}

	private boolean checkLifeLost()
	{
		// In mode 0 the three slots are the lives. Slots from the current life count to 2 fly off,
		// already flying ones keep their speed, and only the last life starts the lost-life
		// ending. Every other mode ends on the first lost life.
		if (GameWorld.lifeLost)
		{
			resetCombo();
			resetComboDisplay();
			resetStreak();
			hitFlashTimer = 0;
			if (mode == 0)
			{
				for (int i = GameWorld.lives; i < 3; i++)
				{
					if (!slotLanded[i])
					{
						launchSlot(i, true);
					} else
					{
						launchSlot(i, false);
					}
				}

				if (GameWorld.lives > 0)
				{
					GameWorld.resetLifeLost();
					startShake(2);
					releaseKeys();
				} else
				{
					startTransition(1, GameWorld.getFocusX());
					GameWorld.resetLifeLost();
					gameOver = true;
				}

			} else
			{
				startTransition(1, GameWorld.getFocusX());
				GameWorld.resetLifeLost();
				gameOver = true;
			}
			return true;
		}
		return false;
	}

	private void updateSpawning(long elapsedMs)
	{
		// No spawning while 12 or more bubbles are up; bonus rolls wait with it.
		if (GameWorld.bubbleCount < 12)
		{
			spawnDelay -= elapsedMs;
			if (spawnDelay <= 0)
			{
				if (mode == 0)
				{
					// Modes 0 and 1 wait 550 to 1349 ms, other modes 750 to 1749 ms, plus 250 ms
					// per spawnBurst unit. Mode 0 waits 50, 100 or 150 ms less at higher score
					// tiers, and a running streak takes off 50 ms per level.
					spawnDelay = 550 + Rnd.nextInt(800) + spawnBurst * 250;
					if (score >= Config.limitsMode0[2])
					{
						spawnDelay -= 150;
					} else if (score >= Config.limitsMode0[1])
					{
						spawnDelay -= 100;
					} else if (score >= Config.limitsMode0[0])
					{
						spawnDelay -= 50;
					}
				} else if (mode == 1)
				{
					spawnDelay = 550 + Rnd.nextInt(800) + spawnBurst * 250;
				} else
				{
					spawnDelay = 750 + Rnd.nextInt(1000) + spawnBurst * 250;
				}
				if (streakBonusTimer > 0)
				{
					spawnDelay -= 50 * streakCount;
				}
				spawnBurst = 0;

				byte nextStage = -1;
				// Per-mode odds from Config: a value of n means roughly one success in n rolls,
				// and 0 turns that feature off. Mode 0 forces a special after 5 failed rolls,
				// other modes after 15.
				int specialLimit = 15;
				int specialBB = 0;
				int bonusPct = 0;
				int burstPct = 0;
				if (mode == 0)
				{
					specialLimit = 5;
					specialBB = Config.specialChance[0];
					bonusPct = Config.bigChance[0];
					burstPct = Config.burstChance[0];
				} else if (mode == 1)
				{
					specialBB = Config.specialChance[1];
					bonusPct = Config.bigChance[1];
					burstPct = Config.burstChance[1];
				} else if (mode == 2)
				{
					specialBB = Config.specialChance[2];
					bonusPct = Config.bigChance[2];
					burstPct = Config.burstChance[2];
				} else if (mode == 3)
				{
					specialBB = Config.specialChance[3];
					bonusPct = Config.bigChance[3];
					burstPct = Config.burstChance[3];
				} else if (mode == 4)
				{
					specialBB = Config.specialChance[4];
					bonusPct = Config.bigChance[4];
					burstPct = Config.burstChance[4];
				}

				// type 12 is the special bubble; it is never spawned twice in a row
				if (!fireHeld && !specialSpawned && specialBB > 0 && GameWorld.specialCount < 6)
				{
					// After specialLimit failed rolls a special is forced regardless of the dice.
					if (specialCounterB >= specialLimit)
					{
						specialCounterB = 0;
						nextStage = 12;
					} else if (Rnd.nextInt(specialBB) == 0)
					{
						specialCounterB = 0;
						nextStage = 12;
					} else
					{
						specialCounterB++;
					}
				}
				if (nextStage == 12)
				{
					specialSpawned = true;
				} else
				{
					specialSpawned = false;
				}

				if (nextStage == -1)
				{
					if (mode == 4)
					{
						// Mode 4 asks GameWorld for a type it still needs half of the time, or
						// after three random picks, but never more than three times in a row.
						if (attemptCount < 3 && (Rnd.nextInt(2) == 0 || biasCount >= 3))
						{
							biasCount = 0;
							attemptCount++;
							nextStage = GameWorld.pickNeededType();
						}
						if (nextStage == -1)
						{
							nextStage = (byte) Rnd.nextInt(12);
							biasCount++;
							attemptCount = 0;
						}
					} else if (mode == 2)
					{
						int bias;
						int biasThreshold;
						// The fuller the mode 2 queue, the likelier a queued type is picked: with
						// 4 to 5 items the roll nextInt(3) < 2 succeeds two times in three, with 7
						// items five times in six.
						if (GameWorld.queueLength == 7)
						{
							bias = 5;
							biasThreshold = 6;
						} else if (GameWorld.queueLength == 6)
						{
							bias = 4;
							biasThreshold = 5;
						} else if (GameWorld.queueLength >= 6)
						{
							bias = 3;
							biasThreshold = 4;
						} else if (GameWorld.queueLength >= 3)
						{
							bias = 2;
							biasThreshold = 3;
						} else if (GameWorld.queueLength >= 1)
						{
							bias = 1;
							biasThreshold = 2;
						} else
						{
							bias = 1;
							biasThreshold = 3;
						}
						if (attemptCount < 3 && (Rnd.nextInt(biasThreshold) < bias || biasCount >= 3) && GameWorld.queueLength > 0)
						{
							biasCount = 0;
							attemptCount++;
							nextStage = GameWorld.pickQueueType();
						}
						if (nextStage == -1)
						{
							nextStage = (byte) Rnd.nextInt(12);
							biasCount++;
							attemptCount = 0;
						}
					} else
					{
						// Modes 0, 1 and 3 pick one of the 12 ordinary types uniformly.
						nextStage = (byte) Rnd.nextInt(12);
					}
				}

				boolean placed = false;
				boolean burstActive = false;
				if (nextStage != 12)
				{
					// Only ordinary types can become big (placed) or carry a burst; big bubbles
					// are capped at six on screen, and the pity counters force one after 15 or 10
					// failed rolls.
					if (bonusPct > 0 && GameWorld.bigCount < 6)
					{
						if (specialCounterA >= 15)
						{
							specialCounterA = 0;
							placed = true;
						} else if (Rnd.nextInt(bonusPct) == 0)
						{
							specialCounterA = 0;
							placed = true;
						} else
						{
							specialCounterA++;
						}
					}
					if (burstPct > 0)
					{
						if (specialCounterC >= 10)
						{
							specialCounterC = 0;
							burstActive = true;
						} else if (Rnd.nextInt(burstPct) == 0)
						{
							specialCounterC = 0;
							burstActive = true;
						} else
						{
							specialCounterC++;
						}
					}
				}

				// launch speed tuned per screen size
				int riseSpeed;
				// The rise speed is the screen height times 1000 divided by a per-size factor, 25
				// by default: 320 px gives 12800. Specific screen sizes pick their own factor
				// below.
				if (MainCanvas.width <= 208 && MainCanvas.height <= 208)
				{
					riseSpeed = MainCanvas.height * 1000 / 24;
				} else
				{
					riseSpeed = MainCanvas.height * 1000 / 25;
				}
				if (MainCanvas.width == 240 && MainCanvas.height >= 260 && MainCanvas.height < 287)
				{
					riseSpeed = MainCanvas.height * 1000 / 27;
				} else if (MainCanvas.width == 240 && MainCanvas.height >= 287 && MainCanvas.height < 320)
				{
					riseSpeed = MainCanvas.height * 1000 / 29;
				} else if (MainCanvas.width == 240 && MainCanvas.height >= 348 && MainCanvas.height < 400)
				{
					riseSpeed = MainCanvas.height * 1000 / 26;
				} else if (MainCanvas.width == 240 && MainCanvas.height >= 400 && MainCanvas.height <= 432)
				{
					riseSpeed = MainCanvas.height * 1000 / 28;
				} else if (MainCanvas.width == 320 && MainCanvas.height >= 240 && MainCanvas.height < 400)
				{
					riseSpeed = MainCanvas.height * 1000 / 26;
				} else if (MainCanvas.width == 352 && MainCanvas.height == 416)
				{
					riseSpeed = MainCanvas.height * 1000 / 28;
				} else if (MainCanvas.width == 480 && MainCanvas.height == 696)
				{
					riseSpeed = MainCanvas.height * 1000 / 26;
				} else if (MainCanvas.width == 360 && MainCanvas.height == 400)
				{
					riseSpeed = MainCanvas.height * 1000 / 28;
				} else if (MainCanvas.width == 480 && MainCanvas.height == 360)
				{
					riseSpeed = MainCanvas.height * 1000 / 26;
				} else if (MainCanvas.width == 480 && MainCanvas.height == 800)
				{
					riseSpeed = MainCanvas.height * 1000 / 26;
				}

				// sizeStep is height times 1000 / 275, halved: 320 px gives 1163 >> 1 = 581. The
				// vertical speed is randomised by up to that much either way, and big bubbles rise
				// at half speed without jitter.
				int sizeStep = MainCanvas.height * 1000 / 275 >> 1;
				int jitter = Rnd.signed(sizeStep);
				int speedY = -riseSpeed - jitter;
				if (placed)
				{
					speedY = -(riseSpeed >> 1);
				}
				// Ordinary bubbles start anywhere except the outer 1/32 of the width on each side,
				// big ones within the middle half; all start below the bottom edge.
				int startX = (MainCanvas.width >> 1) + Rnd.signed((MainCanvas.width >> 1) - (MainCanvas.width >> 5));
				if (placed)
				{
					startX = (MainCanvas.width >> 1) + Rnd.signed((MainCanvas.width >> 2) - (MainCanvas.width >> 5));
				}
				int startY = MainCanvas.height + (int) ((bubbleSprite.getHeight() >> 1) * 2.4);
				int speedX = 0;
				if (!placed)
				{
					// bubbles starting near an edge are pushed towards the middle
					int maxSpeed = MainCanvas.width * 1000 / 80;
					// The width is cut into eighths. On a 240 px screen maxSpeed is 3000 and
					// speedStep 751: x below 30 gets 3000, 30 to 59 gets 2249, 60 to 89 gets 1498,
					// and 90 to 119 gets 747, with mirrored negative values on the right half.
					int speedStep = (maxSpeed >> 2) + 1;
					if (startX == MainCanvas.width >> 1)
					{
						speedX = Rnd.signed(maxSpeed - (speedStep << 1));
					} else if (startX < MainCanvas.width >> 1)
					{
						if (startX < MainCanvas.width >> 2)
						{
							if (startX < MainCanvas.width >> 3)
							{
								speedX = maxSpeed;
							} else
							{
								speedX = maxSpeed - speedStep;
							}
						} else if (startX < MainCanvas.width * 3 >> 3)
						{
							speedX = maxSpeed - (speedStep << 1);
						} else
						{
							speedX = maxSpeed - speedStep * 3;
						}
					} else if (startX < MainCanvas.width * 3 >> 2)
					{
						if (startX < MainCanvas.width * 5 >> 3)
						{
							speedX = -(maxSpeed - speedStep * 3);
						} else
						{
							speedX = -(maxSpeed - (speedStep << 1));
						}
					} else if (startX < MainCanvas.width * 7 >> 3)
					{
						speedX = -(maxSpeed - speedStep);
					} else
					{
						speedX = -maxSpeed;
					}
					// A faster rise lowers the sideways speed: by a quarter for jitter above half
					// a step, by an eighth for smaller positive jitter, and by a sixteenth for
					// small negative jitter.
					if (jitter > 0)
					{
						if (jitter > sizeStep >> 1)
						{
							speedX -= speedX >> 2;
						} else
						{
							speedX -= speedX >> 3;
						}
					} else if (jitter > -(sizeStep >> 1))
					{
						speedX -= speedX >> 4;
					}
				}
				// The bubble size is handed to GameWorld once, from the marker sprite, the first
				// time a spawn finds it unset.
				if (GameWorld.bubbleWidth == 0
						|| GameWorld.bubbleHeight == 0)
				{
					GameWorld.setBubbleSize(markerSprite.getWidth(), markerSprite.getHeight(), sizeStep);
				}

				// GameWorld chooses the slot index; higher indices add more delay before the next
				// spawn, in units of 250 ms.
				int id = GameWorld.freeSlot(nextStage, placed);
				GameWorld.spawn(id, nextStage, speedX, speedY, startX, startY, burstActive, placed);
				spawnBurst = 0;
				if (nextStage != 12)
				{
					// Index 0 gives 1 unit, 1 to 4 give 2, 5 to 12 give 3, 13 to 20 give 4, 21 to
					// 26 give 5 and 27 to 34 give 6. A big bubble doubles it, and a burst or
					// special adds half: index 15 as a big bubble waits 8 units, 2000 ms.
					if (id >= 0 && id < 35)
					{
						if (id >= 27)
						{
							spawnBurst = 6;
						} else if (id >= 21)
						{
							spawnBurst = 5;
						} else if (id >= 13)
						{
							spawnBurst = 4;
						} else if (id >= 5)
						{
							spawnBurst = 3;
						} else if (id >= 1)
						{
							spawnBurst = 2;
						} else
						{
							spawnBurst = 1;
						}
						if (placed)
						{
							spawnBurst += spawnBurst;
						} else if (burstActive)
						{
							spawnBurst += (spawnBurst >> 1);
						}
					}
				} else if (id >= 0 && id < 35)
				{
					if (id >= 27)
					{
						spawnBurst = 6;
					} else if (id >= 21)
					{
						spawnBurst = 5;
					} else if (id >= 13)
					{
						spawnBurst = 4;
					} else if (id >= 5)
					{
						spawnBurst = 3;
					} else if (id >= 1)
					{
						spawnBurst = 2;
					} else
					{
						spawnBurst = 1;
					}
					spawnBurst += (spawnBurst >> 1);
				}
			}
			// The bonus cooldown only runs while no hold is active, and the bonus roll waits until
			// it reaches zero.
			if (bonusSpawnDelay > 0)
			{
				if (!leftHeld && !rightHeld && !fireHeld)
				{
					bonusSpawnDelay -= elapsedMs;
				}
				return;
			}
			if (mode == 0)
			{
				// Mode 0 rolls a bonus one frame in 80. Kind 4 is only possible with lives
				// missing: one chance in 5 with at most one life, one in 7 with two lives;
				// otherwise kinds 0 to 3 are equally likely.
				if (Rnd.nextInt(80) == 0)
				{
					int bonusIndex;
					if (GameWorld.lives < 3)
					{
						int roll = 0;
						if (GameWorld.lives <= 1)
						{
							roll = Rnd.nextInt(5);
						} else if (GameWorld.lives == 2)
						{
							roll = Rnd.nextInt(7);
						}

						if (roll == 0)
						{
							bonusIndex = 4;
						} else
						{
							bonusIndex = Rnd.nextInt(4);
						}
					} else
					{
						bonusIndex = Rnd.nextInt(4);
					}
					// The next bonus waits 5 s, plus 1.25, 2.5 or 5 s at higher score tiers.
					bonusSpawnDelay = 5000;
					if (score >= Config.limitsMode0[2])
					{
						bonusSpawnDelay += 5000;
					} else if (score >= Config.limitsMode0[1])
					{
						bonusSpawnDelay += 2500;
					} else if (score >= Config.limitsMode0[0])
					{
						bonusSpawnDelay += 1250;
					}
					GameWorld.spawnBonus((byte) bonusIndex);
					return;
				}
			} else if (mode == 3 && Rnd.nextInt(100) == 0)
			{
				// Mode 3 rolls its kind 5 bonus one frame in 100 and then waits 10 s.
				bonusSpawnDelay = 10000;
				GameWorld.spawnBonus((byte) 5);
			}
		}
	}

	private void burstRankEffect()
	{
		// The rank reveal bursts 100 sparks at the medal icon, and the best-score reveal 50 sparks
		// at the text row below.
		spawnSparks(MainCanvas.width >> 1, rankEffectTopY, 5, 25, 100);
	}

	private void burstBestEffect()
	{
		spawnSparks(MainCanvas.width >> 1, rankEffectBottomY, 5, 25, 50);
	}

	private void updateWorld(long elapsedMs)
	{
		// The order of these world steps is fixed: movement, collisions, bubbles (which read hold
		// 1), removals, then effects.
		GameWorld.update(elapsedMs);
		GameWorld.updateCollisions();
		GameWorld.updateBubbles(elapsedMs, leftHeld);
		GameWorld.updateRemovals();
		GameWorld.updateEffects();
	}

	public final void paint(Graphics g)
	{
		// Anchor 20 is Graphics.TOP|LEFT and 17 is TOP|HCENTER; only play shakes the background.
		if (backgroundImage != null)
		{
			if (state == 0 && blinking)
			{
				g.drawImage(backgroundImage, blinkOffsetX, blinkOffsetY, 20);
			} else
			{
				g.drawImage(backgroundImage, 0, 0, 20);
			}
		}

		switch (state)
		{
			case 0:
			{
				GameWorld.paintBubbles(g, blinkOffsetX, blinkOffsetY);

				// Mode 2 paints its particles later, over the queue strip.
				if (mode != 2)
				{
					Particles.paint(g);
				}

				int angleDir = -1;
				if (leftHeld)
				{
					angleDir = 1;
				} else if (rightHeld)
				{
					angleDir = 2;
				} else if (fireHeld)
				{
					angleDir = 3;
				}
				boolean showButtons = true;
				// During GameWorld.blinkTimer windows 750 to 999 and 250 to 499 ms the button
				// highlight is switched off, so the held button blinks.
				if (GameWorld.blinkTimer < 1000 && GameWorld.blinkTimer >= 750 || GameWorld.blinkTimer < 500 && GameWorld.blinkTimer >= 250)
				{
					showButtons = false;
				}
				if (showButtons)
				{
					Controls.paintButtons(g, angleDir);
				} else
				{
					Controls.paintButtons(g, -1);
				}
				Controls.paintPressed(g, angleDir);
				GameWorld.paintBonuses(g);
				GameWorld.paintShots(g);
				GameWorld.paintScores(g);
				Controls.paintOverlay(g);

				// The combo and flash badges sit one and a half widget heights below the bar,
				// lower in modes 2 and 3, whose bar carries an extra row.
				int itemY = menuBaseY + panelSprite.getHeight() + (panelSprite.getHeight() >> 1);
				if (mode == 1)
				{
					itemY = menuBaseY + slotSprite.getHeight() + (slotSprite.getHeight() >> 1);
				} else if (mode == 2)
				{
					itemY = menuBaseY + panelSprite.getHeight() + (panelSprite.getHeight() >> 1) + groundTileImage.getHeight();
				} else if (mode == 3)
				{
					itemY = menuBaseY + panelSprite.getHeight() * 3 + (panelSprite.getHeight() >> 1);
				}
				if (comboTimer > 0)
				{
					g.drawImage(bonusImage, MainCanvas.width >> 1, itemY, 17);
					int iconY = itemY + bonusImage.getHeight();
					// The combo shows one or two digits plus frame 10 as a suffix, all centred:
					// comboLevel 12 draws frames 1, 2 and 10 across three widths.
					int comboWidth = timerSprite.getWidth() << 1;
					if (comboLevel >= 10)
					{
						comboWidth += timerSprite.getWidth();
					}
					int comboX = (MainCanvas.width >> 1) - (comboWidth >> 1);
					if (comboLevel < 10)
					{
						timerSprite.setFrame(comboLevel);
						timerSprite.setPosition(comboX, iconY);
						timerSprite.paint(g);
					} else
					{
						int ones = comboLevel % 10;
						int tens = comboLevel / 10;
						timerSprite.setFrame(tens);
						timerSprite.setPosition(comboX, iconY);
						timerSprite.paint(g);
						comboX += timerSprite.getWidth();
						timerSprite.setFrame(ones);
						timerSprite.setPosition(comboX, iconY);
						timerSprite.paint(g);
					}
					comboX += timerSprite.getWidth();
					timerSprite.setFrame(10);
					timerSprite.setPosition(comboX, iconY);
					timerSprite.paint(g);
				}
				if (hitFlashTimer > 0)
				{
					g.drawImage(flashImage, MainCanvas.width >> 1, itemY, 17);
				}

				// The widgets follow menuY, so they slide in and out with the top bar.
				int contentY = menuY + (panelSprite.getHeight() >> 1);
				switch (mode)
				{
					case 0:
						paintSlots(g);
						break;
					case 1:
					{
						// Three slot icons are centred under the bar; frame 1 marks a filled slot.
						int startX = (MainCanvas.width >> 1) - (slotSprite.getWidth() * 3 >> 1);
						for (int i = 0; i < slotFilled.length; i++)
						{
							if (slotFilled[i] == 0)
							{
								slotSprite.setFrame(0);
							} else
							{
								slotSprite.setFrame(1);
							}
							slotSprite.setPosition(startX, contentY - (slotSprite.getHeight() >> 2));
							slotSprite.paint(g);
							startX += slotSprite.getWidth();
						}
						break;
					}
					case 2:
					{
						int startX = MainCanvas.width - gridWidth;
						// Eight ground tiles are drawn shifted by gridScroll and clipped to the
						// strip, which makes the ground scroll; the clip is reset before the queue
						// is drawn.
						g.setClip(startX, gridTop, gridWidth, groundTileImage.getHeight());
						for (int i = 0; i < 8; i++)
						{
							g.drawImage(groundTileImage, startX - gridScroll, gridTop, 20);
							startX += groundTileImage.getWidth();
						}
						int endX = MainCanvas.width - gridWidth;
						g.drawImage(groundEndImage, endX, gridTop, 20);
						g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
						if (blinkOn)
						{
							for (int i = 0; i < GameWorld.queueLength; i++)
							{
								// During an overflow the whole queue blinks with blinkOn;
								// otherwise the first item is hidden while cursorVisible is set.
								if (i == 0 && !cursorVisible
										|| i != 0)
								{
									bubbleSprite.setFrame(Config.queueFrames[GameWorld.queueTypes[i]]);
									bubbleSprite.setPosition(GameWorld.queueX[i], gridY);
									bubbleSprite.paint(g);
								}
							}
						}

						if (!gameOver)
						{
							Particles.paint(g);
						}
						break;
					}
					case 3:
					{
						// The clock shows whole seconds with a leading zero, next to an icon; the
						// width is measured for two digits, so the clock stays centred.
						int timerY = contentY + panelSprite.getHeight();
						int timerWidth = panelSprite.getWidth() + numberWidth(99, false);
						int timerX = (MainCanvas.width >> 1) - (timerWidth >> 1);
						int digitsY = timerY - (digitSprite.getHeight() >> 1) + (digitSprite.getHeight() >> 4);
						if (MainCanvas.width < 360 || MainCanvas.height < 640)
						{
							digitsY += digitSprite.getHeight() >> 3;
						}

						// the clock blinks during the last quarter of each of the final seconds
						boolean showTimer = true;
						if (GameWorld.timeLeft <= 11000 && GameWorld.timeLeft >= 10750
								|| GameWorld.timeLeft <= 10000 && GameWorld.timeLeft >= 9750
								|| GameWorld.timeLeft <= 9000 && GameWorld.timeLeft >= 8750
								|| GameWorld.timeLeft <= 8000 && GameWorld.timeLeft >= 7750
								|| GameWorld.timeLeft <= 7000 && GameWorld.timeLeft >= 6750
								|| GameWorld.timeLeft <= 6000 && GameWorld.timeLeft >= 5750
								|| GameWorld.timeLeft <= 5000 && GameWorld.timeLeft >= 4750
								|| GameWorld.timeLeft <= 4000 && GameWorld.timeLeft >= 3750
								|| GameWorld.timeLeft <= 3000 && GameWorld.timeLeft >= 2750
								|| GameWorld.timeLeft <= 2000 && GameWorld.timeLeft >= 1750
								|| GameWorld.timeLeft <= 1000 && GameWorld.timeLeft >= 750)
						{
							showTimer = false;
						}
						if (showTimer)
						{
							panelSprite.setFrame(0);
							panelSprite.setPosition(timerX, timerY - (panelSprite.getHeight() >> 1));
							panelSprite.paint(g);
							int numberX = timerX + panelSprite.getWidth();
							drawNumber(g, GameWorld.timeLeft / 1000, numberX, digitsY, false, true);
						}
						if (warningTimer > 0)
						{
							int bonusY = digitsY + (digitSprite.getHeight() + (digitSprite.getHeight() >> 2));
							int bonusWidth = numberWidth(5, true);
							drawNumber(g, 5, (MainCanvas.width >> 1) + (timerWidth >> 1) - bonusWidth, bonusY, true, false);
						}
						break;
					}
					case 4:
						paintSlots(g);
						break;
					default:
						break;
				}

				if (mode != 4)
				{
					// The best score starts one character width from the left; the score is
					// right-aligned with one spare digit width as margin, and the floating +value
					// sits under it.
					int panelX = bodyFont.getCharWidth();
					panelSprite.setFrame(1);
					panelSprite.setPosition(panelX, contentY - (panelSprite.getHeight() >> 1));
					panelSprite.paint(g);

					int bestY = contentY - (digitSprite.getHeight() >> 1) + (digitSprite.getHeight() >> 4);
					if (MainCanvas.width < 360
							|| MainCanvas.height < 640)
					{
						bestY += digitSprite.getHeight() >> 3;
					}

					int bestX = panelX + panelSprite.getWidth();
					drawNumber(g, bestScore, bestX, bestY, false, false);

					int scoreY = contentY - (digitSprite.getHeight() >> 1) + (digitSprite.getHeight() >> 4);
					int scoreWidth = numberWidth(score, false) + numberWidth(0, false);
					int scoreX = MainCanvas.width - scoreWidth;
					drawNumber(g, score, scoreX, scoreY, false, false);

					if (mode != 2 && scoreAnim > 0)
					{
						int animY = scoreY + (digitSprite.getHeight() + (digitSprite.getHeight() >> 2));
						int animWidth = numberWidth(scoreAnim, true) + numberWidth(0, false);
						int animX = MainCanvas.width - animWidth;
						drawNumber(g, scoreAnim, animX, animY, true, false);
					}
				}

				if (countdownActive)
				{
					// The countdown digit is centred and shifted by countdownOffset while it
					// slides.
					countdownSprite.setFrame(3 - countdownStep);
					countdownSprite.setPosition(countdownOffset + (MainCanvas.width >> 1) - (countdownSprite.getWidth() >> 1), (MainCanvas.height >> 1) - (countdownSprite.getHeight() >> 1));
					countdownSprite.paint(g);
				}

				if (transitioning && transitionType == 1)
				{
					g.setColor(0);
					// A filled black circle of diameter pulseRadius is centred on the focus point;
					// the drop and its particles are drawn over it.
					g.fillArc(GameWorld.getFocusX() - (pulseRadius >> 1), GameWorld.getFocusY() - (pulseRadius >> 1), pulseRadius, pulseRadius, 0, 360);
					if (!slidingIn && !slidingOut && !slideHold)
					{
						Particles.paint(g);
						if (hitCount < 3)
						{
							GameWorld.paintDrop(g);
						}
					}
				}

				if (flashTimer > 0)
				{
					// The flash is counted in painted frames, not in milliseconds.
					flashTimer--;
					g.setColor(0xffffff);
					g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
				}
				break;
			}
			case 1:
			{
				// The title and panel are shifted by the slide offset and by the shake, so the
				// whole result panel slides and shakes together.
				drawTitle(g, stageTitle, 3);
				int panelOffsetX = blinkOffsetX;
				int panelOffsetY = blinkOffsetY;
				Layout.drawResultPanel(g, slideOffset + panelOffsetX, panelOffsetY);
				if (mode == 4)
				{
					int panelInnerX = slideOffset + panelRect.getCenterX() + blinkOffsetX;

					String s = "";
					// Rows appear as stageStep grows. On a failed level the image and the last row
					// change, and the last row shows the score only after a clear.
					if (stageStep >= 0)
					{
						if (stageSubState == 0)
						{
							if (stageStep >= 1)
							{
								if (menuItems[0] != null)
								{
									s = menuItems[0];
								}
								titleFont.drawChars(g, s.toCharArray(), panelInnerX, lineOneY + blinkOffsetY, 17);
							}

							if (stageStep >= 2)
							{
								if (menuItems[1] != null)
								{
									s = menuItems[1];
								}
								bodyFont.drawChars(g, s.toCharArray(), panelInnerX, lineTwoY + blinkOffsetY, 17);
							}

							if (stageStep >= 3)
							{
								if (transitioning)
								{
									g.drawImage(iconAlt, panelInnerX, lineThreeY + blinkOffsetY, 17);
								} else
								{
									g.drawImage(nameImage, panelInnerX, lineThreeY + blinkOffsetY, 17);
								}
							}

							if (stageStep >= 4)
							{
								if (transitioning)
								{
									if (menuItems[2] != null)
									{
										s = menuItems[2];
									}
								} else
								{
									s = scoreLabel + ": " + displayedScore;
								}
								bodyFont.drawChars(g, s.toCharArray(), panelInnerX, lineFourY + blinkOffsetY, 17);
							}
						} else
						{
							if (stageStep >= 1)
							{
								bodyFont.drawChars(g, menuItems[1].toCharArray(), panelInnerX, rowOneY + blinkOffsetY, 17);
							}

							if (stageStep >= 2)
							{
								if (displayedRank == 3)
								{
									g.drawImage(iconFirst, panelInnerX, rowTwoY + blinkOffsetY, 17);
								} else if (displayedRank == 2)
								{
									g.drawImage(iconThird, panelInnerX, rowTwoY + blinkOffsetY, 17);
								} else if (displayedRank == 1)
								{
									g.drawImage(iconSecond, panelInnerX, rowTwoY + blinkOffsetY, 17);
								} else
								{
									g.drawImage(iconDefault, panelInnerX, rowTwoY + blinkOffsetY, 17);
								}
							}
							if (stageStep >= 4)
							{
								bodyFont.drawChars(g, infoTextB.toCharArray(), panelInnerX, rowThreeY + blinkOffsetY, 17);
							}

							// The next-rank row shows a chip on each side of the label, chosen by
							// Config.medalFrames for displayedNextRank; in German, Italian and
							// Portuguese the chips move half a character inward.
							if (stageStep >= 0 && !stageStarted && displayedRank < 3 && rankTier < 3 && displayedNextRank > 0)
							{
								int tmpX = titleFont.stringWidth(menuItems[3].toCharArray()) + (chipSprite.getWidth() << 1);
								titleFont.drawChars(g, menuItems[3].toCharArray(), panelInnerX,
										rowFourY + (chipSprite.getHeight() >> 1) - (titleFont.getHeight() >> 1) + blinkOffsetY, 17);

								int margin = 1;
								if (Resources.language.compareTo("de") == 0 || Resources.language.compareTo("it") == 0 || Resources.language.compareTo("br") == 0)
								{
									margin = (titleFont.getCharWidth() >> 1) + 1;
								}
								chipSprite.setFrame(Config.medalFrames[displayedNextRank]);
								chipSprite.setPosition(panelInnerX - (tmpX >> 1) + margin, rowFourY + blinkOffsetY);
								chipSprite.paint(g);
								chipSprite.setPosition(panelInnerX + (tmpX >> 1) - chipSprite.getWidth() - margin, rowFourY + blinkOffsetY);
								chipSprite.paint(g);
							}
						}
					}
					if (stageDone)
					{
						// Buttons appear only after the reveal. With the bonus page on offer a
						// single button leads to it; level 47 shows a single button unless the
						// level failed; otherwise a failed level offers replay and a cleared level
						// offers the next step.
						boolean helpActive = false;
						if (bonusAvailable && stageSubState == 0 && !transitioning)
						{
							helpActive = true;
						}
						if (level == 47)
						{
							if (helpActive)
							{
								drawButton(g, 0, 7);
							} else if (transitioning)
							{
								drawButton(g, 1, 2);
								drawBanner(g, retryText);
							} else
							{
								drawButton(g, 0, 7);
							}
						} else if (helpActive)
						{
							drawButton(g, 0, 7);
						} else if (transitioning)
						{
							drawButton(g, 1, 2);
							drawBanner(g, retryText);
						} else
						{
							drawButton(g, 1, 2);
							drawBanner(g, pauseText);
						}
					}
				} else
				{
					int panelInnerX = slideOffset + panelRect.getCenterX() + blinkOffsetX;
					if (stageStep >= 0)
					{
						if (stageStep >= 1)
						{
							String labelText = scoreLabel + ": " + displayedScore;
							bodyFont.drawChars(g, labelText.toCharArray(), panelInnerX, rowOneY + blinkOffsetY, 17);
						}

						if (stageStep >= 2)
						{
							if (displayedRank == 3)
							{
								g.drawImage(iconFirst, panelInnerX, rowTwoY + blinkOffsetY, 17);
							} else if (displayedRank == 2)
							{
								g.drawImage(iconThird, panelInnerX, rowTwoY + blinkOffsetY, 17);
							} else if (displayedRank == 1)
							{
								g.drawImage(iconSecond, panelInnerX, rowTwoY + blinkOffsetY, 17);
							} else
							{
								g.drawImage(iconDefault, panelInnerX, rowTwoY + blinkOffsetY, 17);
							}
						}
						if (stageStep >= 0)
						{
							// From step 4 on a new best replaces the best line; before that the
							// old best is shown.
							if (stageStep >= 4 && score > bestScore)
							{
								bodyFont.drawChars(g, newRecordText.toCharArray(), panelInnerX, rowThreeY + blinkOffsetY, 17);
							} else
							{
								String labelText = bestLabel + ": " + displayedBest;
								titleFont.drawChars(g, labelText.toCharArray(), panelInnerX, rowThreeY + (bodyFont.getHeight() >> 1) - (titleFont.getHeight() >> 1) + blinkOffsetY, 17);
							}
						}
						if (stageStep >= 0 && displayedRank < 3 && rankTier < 3 && displayedNextRank > 0)
						{
							String s;
							if (stageStep >= 4)
							{
								// One line when the second entry is the empty literal set during
								// layout, two lines when the threshold value was split off for
								// French, Italian or Spanish.
								if (menuItems[5] == "")
								{
									titleFont.drawChars(g, menuItems[4].toCharArray(), panelInnerX,
											rowFourY + (chipSprite.getHeight() >> 1) - (titleFont.getHeight() >> 1) + blinkOffsetY, 17);
								} else
								{
									int marginTest = (titleFont.getHeight() >> 3) + 1;
									titleFont.drawChars(g, menuItems[4].toCharArray(), panelInnerX,
											rowFourY + (chipSprite.getHeight() >> 1) - titleFont.getHeight() + blinkOffsetY + marginTest + 1, 17);

									titleFont.drawChars(g, menuItems[5].toCharArray(), panelInnerX,
											rowFourY + (chipSprite.getHeight() >> 1) + blinkOffsetY - marginTest + 1, 17);
								}

								s = menuItems[4];
							} else
							{
								if (menuItems[3] == "")
								{
									titleFont.drawChars(g, menuItems[2].toCharArray(), panelInnerX,
											rowFourY + (chipSprite.getHeight() >> 1) - (titleFont.getHeight() >> 1) + blinkOffsetY, 17);
								} else
								{
									int marginTest = (titleFont.getHeight() >> 3) + 1;
									titleFont.drawChars(g, menuItems[2].toCharArray(), panelInnerX,
											rowFourY + (chipSprite.getHeight() >> 1) - titleFont.getHeight() + blinkOffsetY + marginTest + 1, 17);

									titleFont.drawChars(g, menuItems[3].toCharArray(), panelInnerX,
											rowFourY + (chipSprite.getHeight() >> 1) + blinkOffsetY - marginTest + 1, 17);
								}

								s = menuItems[2];
							}

							int margin = 1;
							if (Resources.language.compareTo("de") == 0 || Resources.language.compareTo("it") == 0 || Resources.language.compareTo("br") == 0)
							{
								margin = (titleFont.getCharWidth() >> 1) + 1;
							}
							// The chips enclose the label width: its width plus two chip widths,
							// centred on the panel.
							int tmpX = titleFont.stringWidth(s.toCharArray()) + (chipSprite.getWidth() << 1);

							// medal markers on both sides of the label
							chipSprite.setFrame(Config.medalFrames[displayedNextRank]);
							chipSprite.setPosition(panelInnerX - (tmpX >> 1) + margin,
									rowFourY + blinkOffsetY);
							chipSprite.paint(g);
							chipSprite.setPosition(panelInnerX + (tmpX >> 1) - chipSprite.getWidth() - margin,
									rowFourY + blinkOffsetY);
							chipSprite.paint(g);
						}
					}

					if (stageDone)
					{
						drawButton(g, 1, 2);
						drawBanner(g, retryText);
					}
				}

				Particles.paint(g);
				break;
			}
			case 2:
				paintMenu(g);
				break;
			case 3:
				paintHelp(g);

				if (state == 3)
				{
					if (messageBox.getScroll() > 0)
					{
						arrowSprite.setFrame(0);
						arrowSprite.setPosition(slideOffset + arrowRects[0].x, arrowRects[0].y);
						arrowSprite.paint(g);
					}
					if (messageBox.getScroll() < (messageBox.getTotalHeight() - panelRect.height))
					{
						arrowSprite.setFrame(1);
						arrowSprite.setPosition(slideOffset + arrowRects[1].x, arrowRects[1].y);
						arrowSprite.paint(g);
					}
				}
				break;
			case 4:
				paintConfirm(g);
				break;
			default:
				break;
		}

		// Fixed buttons: play shows the corner image outside endings; during play with exiting
		// set, and in the pause menu, a left button with frame 7 and a right one with frame 4
		// appear; the text page has only the right one, the dialog two other frames.
		switch (state)
		{
			case 0:
				if (exiting)
				{
					drawButton(g, 0, 7);
					break;
				}
				if (!transitioning)
				{
					g.drawImage(cornerImage, MainCanvas.width - cornerImage.getWidth(), MainCanvas.height - cornerImage.getHeight(), 20);
				}
				return;
			case 1:
				return;
			case 2:
				drawButton(g, 0, 7);
				break;
			case 3:
				break;
			case 4:
				drawButton(g, 0, 7);
				drawButton(g, 1, 8);
				return;
			default:
				return;
		}
		drawButton(g, 1, 4);
	}

	private void initSlots()
	{
		// Slots return at a quarter of a bar height per frame, at least 1 px, and the same value
		// is their starting launch speed.
		slotDx = (barSprite.getHeight() >> 2);
		if (slotDx < 1)
		{
			slotDx = 1;
		}
		slotDy = slotDx;

		GameWorld.lives = 3;
		// Three bars with quarter-width gaps take 3.5 bar widths, so starting 1.75 widths left of
		// centre centres the row; it sits a quarter bar height above the bottom edge.
		int startX = ((MainCanvas.width >> 1) - ((barSprite.getWidth() << 1) - (barSprite.getWidth() >> 2)));

		int startY = MainCanvas.height - (barSprite.getHeight() + (barSprite.getHeight() >> 2));
		for (int i = 0; i < 3; i++)
		{
			slotReturning[i] = false;
			slotLanded[i] = false;
			slotSpeedX[i] = slotDx;
			slotSpeedY[i] = slotDy;
			slotHomeRects[i] = new Rect(startX, startY, barSprite.getWidth(), barSprite.getHeight());
			slotRects[i] = new Rect(startX, startY, barSprite.getWidth(), barSprite.getHeight());
			startX += barSprite.getWidth() + (barSprite.getWidth() >> 2);
		}
	}

	private void paintSlots(Graphics g)
	{
		for (int i = 0; i < 3; i++)
		{
			// Empty frames are always drawn at the home positions; the bars themselves are drawn
			// wherever they are, unless they are below the screen.
			barSprite.setFrame(1);
			barSprite.setPosition(slotHomeRects[i].x, slotHomeRects[i].y);
			barSprite.paint(g);
		}
		for (int i = 0; i < 3; i++)
		{
			if (slotRects[i].y <= MainCanvas.height)
			{
				barSprite.setFrame(0);
				barSprite.setPosition(slotRects[i].x, slotRects[i].y);
				barSprite.paint(g);
			}
		}
	}

	private void updateQueue(long elapsedMs)
	{
		// Queue items slide left toward their targets by gridScrollStep per frame, twice as fast
		// under fastForward while the game is running; the ground tiles scroll by the same amount,
		// modulo one tile width.
		if (GameWorld.queueMoving)
		{
			boolean animating = false;
			for (int i = 0; i < GameWorld.queueLength; i++)
			{
				if (GameWorld.queueX[i] != GameWorld.queueTargetX[i])
				{
					animating = true;
					break;
				}
			}
			if (animating)
			{
				gridScroll += gridScrollStep;
				if (!gameOver)
				{
					if (GameWorld.fastForward)
					{
						gridScroll += gridScrollStep;
					}
				}
				if (gridScroll >= groundTileImage.getWidth())
				{
					gridScroll -= groundTileImage.getWidth();
				}
				for (int i = 0; i < GameWorld.queueLength; i++)
				{
					if (GameWorld.queueX[i] != GameWorld.queueTargetX[i])
					{
						GameWorld.queueX[i] = GameWorld.queueX[i] - gridScrollStep;
						if (!gameOver)
						{
							if (GameWorld.fastForward)
							{
								GameWorld.queueX[i] = GameWorld.queueX[i] - gridScrollStep;
							}
						}
						if (GameWorld.queueX[i] < GameWorld.queueTargetX[i])
						{
							GameWorld.queueX[i] = GameWorld.queueTargetX[i];
						}
					}
				}
				animating = false;
				for (int i = 0; i < GameWorld.queueLength; i++)
				{
					if (GameWorld.queueX[i] != GameWorld.queueTargetX[i])
					{
						animating = true;
						break;
					}
				}
				// When every item has arrived the queue stops; fastForward ends too unless
				// fastHold keeps it on.
				if (!animating)
				{
					GameWorld.queueMoving = false;
					if (!GameWorld.fastHold)
					{
						GameWorld.fastForward = false;
					}
				}
			}
		}

		if (!gameOver)
		{
			// Each burst GameWorld reports gets ten sparks at its queue position, hides the cursor
			// and restarts the 2 s blink pause; burstX is reset to -1.
			for (int i = 0; i < GameWorld.burstPending.length; i++)
			{
				if (GameWorld.burstPending[i])
				{
					GameWorld.burstPending[i] = false;
					cursorVisible = false;
					blinkTimer = 2000;
					int burstXOffset = GameWorld.burstX[i] + (bubbleSprite.getWidth() >> 1);
					spawnSparks(
							burstXOffset,
							gridY + (bubbleSprite.getHeight() >> 1),
							5, 5, 10);
					GameWorld.burstX[i] = -1;
				}
			}

			// Under fastForward the combo, floating score and streak are cleared, and every 500 ms
			// one pending shift is consumed, which brings the next refill forward to 100 ms.
			if (GameWorld.fastForward)
			{
				GameWorld.fastHold = false;
				resetCombo();
				resetComboDisplay();
				resetScoreAnim();
				resetStreak();
				hitFlashTimer = 0;
				GameWorld.shiftTimer = (int) (GameWorld.shiftTimer - elapsedMs);
				if (GameWorld.shiftTimer <= 0)
				{
					GameWorld.shiftTimer = 500;
					if (GameWorld.pendingShifts > 0)
					{
						GameWorld.pendingShifts--;
						if (GameWorld.pendingShifts < 0)
						{
							GameWorld.pendingShifts = 0;
						}
						if (refillTimer > 100)
						{
							refillTimer = 100;
						} else
						{
							refillPending = true;
						}
						if (GameWorld.queueLength > 0 && GameWorld.queueLength < 7)
						{
							// The empty position after the last item is kept at least one bubble
							// width right of it, so a new item never overlaps.
							if (GameWorld.queueX[GameWorld.queueLength] < (GameWorld.queueX[GameWorld.queueLength - 1] + bubbleSprite.getWidth()))
							{
								GameWorld.queueX[GameWorld.queueLength] = GameWorld.queueX[GameWorld.queueLength - 1] + bubbleSprite.getWidth();
							}
						}
					}
					// A full queue reached by shifting starts an overflow at level 3, so the next
					// blink ends the game, see checkGameEnd.
					if (GameWorld.queueLength >= 7)
					{
						if (!overflowing)
						{
							startOverflow(true);
						}
						if (stackLevel < 3)
						{
							stackLevel = 3;
						}
					}
				}

			} else
			{
				if (GameWorld.shiftTimer != 500)
				{
					GameWorld.shiftTimer = 500;
				}
			}

			// Once the queue drops below seven the overflow is called off and the blink state
			// resets.
			if (GameWorld.queueLength < 7)
			{
				if (overflowing)
				{
					overflowing = false;
					blinkOn = true;
					overflowOnce = false;
					cursorVisible = false;
					stackLevel = 0;
					blinkFlashTimer = 0;
				}
			}
			// Every 3000 ms one item is added or, with seven in the queue, an overflow starts; a
			// pending refill makes the following one come after 100 ms.
			refillTimer = (int) (refillTimer - elapsedMs);
			if (refillTimer <= 0)
			{
				refillTimer = 3000;
				if (GameWorld.queueLength >= 7)
				{
					startOverflow(false);
				} else
				{
					GameWorld.addQueueItem();
					GameWorld.queueMoving = true;
				}
				if (refillPending)
				{
					refillPending = false;
					refillTimer = 100;
				}
			}
			if (!overflowing)
			{
				// With the front item in place it is hidden for 250 ms after every 2000 ms of
				// showing; an empty queue resets the cycle.
				if (GameWorld.queueLength > 0)
				{
					if (GameWorld.queueX[0] == GameWorld.queueTargetX[0])
					{
						blinkTimer = (int) (blinkTimer - elapsedMs);
						if (blinkTimer <= 0)
						{
							cursorVisible = !cursorVisible;
							if (!cursorVisible)
							{
								blinkTimer = 2000;
							} else
							{
								blinkTimer = 250;
							}
						}
					}
				} else
				{
					if (cursorVisible)
					{
						cursorVisible = false;
					}
					if (blinkTimer != 2000)
					{
						blinkTimer = 2000;
					}
				}
			}
		}
		if (overflowing)
		{
			// The overflow blinks every 250 ms and counts one level each time the queue reappears:
			// starting from level 0 it reaches 4, the game-over level, about 1.5 s after start,
			// and stops blinking at 7.
			if (stackLevel < 7)
			{
				blinkFlashTimer = (int) (blinkFlashTimer - elapsedMs);
				if (blinkFlashTimer <= 0)
				{
					blinkFlashTimer = 250;
					blinkOn = !blinkOn;
					if (blinkOn)
					{
						stackLevel++;
						return;
					}
				}
			} else
			{
				if (!blinkOn)
				{
					blinkOn = true;
				}
			}
		}
	}

	private void startOverflow(boolean once)
	{
		// Ignored while an overflow is running; once records whether the overflow came from
		// fastForward, in which case update keeps the queue moving during the ending.
		if (!overflowing)
		{
			overflowing = true;
			blinkOn = false;
			overflowOnce = once;
			cursorVisible = false;
			blinkFlashTimer = 0;
			stackLevel = 0;
		}
	}

	private void layoutGrid()
	{
		// The strip starts an eighth of a widget height below the bar, and the bubbles are centred
		// vertically on the ground tile.
		gridTop = menuY + panelSprite.getHeight() + (panelSprite.getHeight() >> 3);
		gridY = gridTop + (groundTileImage.getHeight() >> 1) - (bubbleSprite.getHeight() >> 1);
	}

	private void startTimer()
	{
		// 60 seconds, with one second of grace before the first deduction.
		timeBonusTimer = 1000;
		GameWorld.timeLeft = 60000;
		startTime = System.currentTimeMillis();
	}

	private int numberWidth(int value, boolean plus)
	{
		String s = Integer.toString(value);
		if (plus)
		{
			s += "+";
		}
		int len = s.length();
		// Small screens add 1 px between digits; the width counts every character including the
		// plus sign, so 99 is two digit widths.
		int factor = 0;
		if (MainCanvas.width < 240
				|| MainCanvas.height < 320)
		{
			factor = 1;
		}
		return (digitSprite.getWidth() + factor) * len;
	}

	private void drawNumber(Graphics g, int value, int x, int y, boolean plus, boolean zero)
	{
		// Negative values draw as 0. The plus comes first, then a leading zero if zero is set and
		// the value is below 10, then each decimal digit as its sprite frame.
		if (value < 0)
		{
			value = 0;
		}
		int factor = 0;
		if (MainCanvas.width < 240
				|| MainCanvas.height < 320)
		{
			factor = 1;
		}
		String s = Integer.toString(value);
		int len = s.length();
		char[] chars = s.toCharArray();
		if (plus)
		{
			digitSprite.setFrame(10);
			digitSprite.setPosition(x, y);
			digitSprite.paint(g);
			x += digitSprite.getWidth() + factor;
		}
		if (zero)
		{
			if (value < 10)
			{
				digitSprite.setFrame(0);
				digitSprite.setPosition(x, y);
				digitSprite.paint(g);
				x += digitSprite.getWidth() + factor;
			}
		}
		for (int i = 0; i < len; i++)
		{
			int frame = Integer.parseInt(String.valueOf(chars[i]));
			digitSprite.setFrame(frame);
			digitSprite.setPosition(x, y);
			digitSprite.paint(g);
			x += digitSprite.getWidth() + factor;
		}
	}

	private void drawButton(Graphics g, int slot, int frame)
	{
		// Button slot 0 is the bottom-left corner and 1 the bottom-right; the badge frame is
		// centred on the button.
		g.drawImage(buttonImage, buttonRects[slot].x, buttonRects[slot].y, 20);
		buttonFrameSprite.setFrame(0);
		buttonFrameSprite.setPosition(buttonRects[slot].x, buttonRects[slot].y);
		buttonFrameSprite.paint(g);
		badgeSprite.setFrame(frame);
		badgeSprite.setPosition(buttonRects[slot].getCenterX() - (badgeSprite.getWidth() >> 1), buttonRects[slot].getCenterY() - (badgeSprite.getHeight() >> 1));
		badgeSprite.paint(g);
	}

	private void drawMenuPanel(Graphics g)
	{
		Layout.drawMenuPanel(g, slideOffset);
	}

	private void paintHelp(Graphics g)
	{
		drawTitle(g, headerText, 0);
		drawMenuPanel(g);

		if (messageBox != null)
		{
			// Text lines are drawn clipped to the panel and offset by the scroll, and lines
			// completely outside the panel are skipped; the clip is reset afterwards.
			g.setClip(slideOffset + panelRect.x, panelRect.y, panelRect.width, panelRect.height);
			int lines = messageBox.getLineCount();
			if (lines > 0)
			{
				for (int i = 0; i < lines; i++)
				{
					int tmpY = panelRect.y + (i * titleFont.getHeight()) - messageBox.getScroll();
					if (tmpY + titleFont.getHeight() >= panelRect.y && tmpY <= panelRect.getBottom())
					{
						titleFont.drawChars(g, messageBox.getLine(i).toCharArray(), slideOffset + panelRect.getCenterX(), tmpY, 17);
					}
				}
			}
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		}
	}

	private void paintConfirm(Graphics g)
	{
		Layout.drawDialogPanel(g, slideOffset);

		if (messageBox != null)
		{
			int tmpY = panelRect.y;
			for (int i = 0; i < messageBox.getLineCount(); i++)
			{
				// The dialog lines are stacked from the panel top, which is as tall as the text.
				bodyFont.drawChars(g, messageBox.getLine(i).toCharArray(), slideOffset + panelRect.getCenterX(), tmpY, 17);
				tmpY += bodyFont.getHeight();
			}
		}
	}

	private void changeState(int index, int selectedIndex)
	{
		// Only the target is recorded here; update switches state once the panel has slid off.
		// Combo, floating score and particles are cleared first, so nothing from play carries
		// over.
		nextState = index;
		nextSubState = selectedIndex;

		resetScoreAnim();
		resetCombo();
		resetComboDisplay();
		resetStreak();
		hitFlashTimer = 0;

		Particles.clear();

		slidingIn = false;
		slidingOut = true;
		slideHold = true;
	}

	private int computeRankTier()
	{
		// -1 means no new rank, which makes the result reveal skip its rank step. Mode 4 gives 1,
		// 2 and 3 from levels 15, 31 and 47; other modes give the tier of a new best.
		int ru = -1;
		if (mode == 4)
		{
			if (level >= 47)
			{
				ru = 3;
			} else if (level >= 31)
			{
				ru = 2;
			} else if (level >= 15)
			{
				ru = 1;
			} else
			{
				ru = 0;
			}
		} else if (score > bestScore)
		{
			if (mode == 0)
			{
				if (score >= Config.limitsMode0[2])
				{
					ru = 3;
				} else if (score >= Config.limitsMode0[1])
				{
					ru = 2;
				} else if (score >= Config.limitsMode0[0])
				{
					ru = 1;
				}
			} else if (mode == 1)
			{
				if (score >= Config.limitsMode1[2])
				{
					ru = 3;
				} else if (score >= Config.limitsMode1[1])
				{
					ru = 2;
				} else if (score >= Config.limitsMode1[0])
				{
					ru = 1;
				}
			} else if (mode == 2)
			{
				if (score >= Config.limitsMode2[2])
				{
					ru = 3;
				} else if (score >= Config.limitsMode2[1])
				{
					ru = 2;
				} else if (score >= Config.limitsMode2[0])
				{
					ru = 1;
				}
			} else if (mode == 3)
			{
				if (score >= Config.limitsMode3[2])
				{
					ru = 3;
				} else if (score >= Config.limitsMode3[1])
				{
					ru = 2;
				} else if (score >= Config.limitsMode3[0])
				{
					ru = 1;
				}
			}
		}
		return ru;
	}

	private static int nextRankScore(int mode, int score)
	{
		// Returns the score limit of the next rank above score, or -1 when the top rank is reached
		// or for mode 4: a score between limit 0 and limit 1 returns limit 1.
		if (mode == 4)
		{
			return -1;
		} else if (mode == 0)
		{
			if (score >= Config.limitsMode0[2])
			{
				return -1;
			} else if (score >= Config.limitsMode0[1])
			{
				return Config.limitsMode0[2];
			} else if (score >= Config.limitsMode0[0])
			{
				return Config.limitsMode0[1];
			} else
			{
				return Config.limitsMode0[0];
			}
		} else if (mode == 1)
		{
			if (score >= Config.limitsMode1[2])
			{
				return -1;
			} else if (score >= Config.limitsMode1[1])
			{
				return Config.limitsMode1[2];
			} else if (score >= Config.limitsMode1[0])
			{
				return Config.limitsMode1[1];
			} else
			{
				return Config.limitsMode1[0];
			}
		} else if (mode == 2)
		{
			if (score >= Config.limitsMode2[2])
			{
				return -1;
			} else if (score >= Config.limitsMode2[1])
			{
				return Config.limitsMode2[2];
			} else if (score >= Config.limitsMode2[0])
			{
				return Config.limitsMode2[1];
			} else
			{
				return Config.limitsMode2[0];
			}
		} else
		{
			if (score >= Config.limitsMode3[2])
			{
				return -1;
			} else if (score >= Config.limitsMode3[1])
			{
				return Config.limitsMode3[2];
			} else if (score >= Config.limitsMode3[0])
			{
				return Config.limitsMode3[1];
			} else
			{
				return Config.limitsMode3[0];
			}
		}
	}

	private static int nextLevelRank(int level)
	{
		// Returns the rank number of the next milestone after level, or -1 once the last of
		// Config.levelLimits is reached.
		if (level >= Config.levelLimits[2])
		{
			return -1;
		} else if (level >= Config.levelLimits[1])
		{
			return 3;
		} else if (level >= Config.levelLimits[0])
		{
			return 2;
		} else
		{
			return 1;
		}
	}

	private static int nextRank(int mode, int score)
	{
		// Same tiers as nextRankScore, but returns the rank number 1 to 3 instead of the score
		// limit.
		if (mode == 4)
		{
			return -1;
		} else if (mode == 0)
		{
			if (score >= Config.limitsMode0[2])
			{
				return -1;
			} else if (score >= Config.limitsMode0[1])
			{
				return 3;
			} else if (score >= Config.limitsMode0[0])
			{
				return 2;
			} else
			{
				return 1;
			}
		} else if (mode == 1)
		{
			if (score >= Config.limitsMode1[2])
			{
				return -1;
			} else if (score >= Config.limitsMode1[1])
			{
				return 3;
			} else if (score >= Config.limitsMode1[0])
			{
				return 2;
			} else
			{
				return 1;
			}
		} else if (mode == 2)
		{
			if (score >= Config.limitsMode2[2])
			{
				return -1;
			} else if (score >= Config.limitsMode2[1])
			{
				return 3;
			} else if (score >= Config.limitsMode2[0])
			{
				return 2;
			} else
			{
				return 1;
			}
		} else
		{
			if (score >= Config.limitsMode3[2])
			{
				return -1;
			} else if (score >= Config.limitsMode3[1])
			{
				return 3;
			} else if (score >= Config.limitsMode3[0])
			{
				return 2;
			} else
			{
				return 1;
			}
		}
	}

	private void updateMenuShake()
	{
		// A triangle wave between plus and minus three units: with height 640 the unit is 2 px, so
		// the value swings between -6 and 6 and is drawn as -3 to 3.
		if (shakeUnit == 0)
		{
			shakeUnit = MainCanvas.height / 320;
			if (shakeUnit < 1)
			{
				shakeUnit = 1;
			}
			shakeMax = shakeUnit * 3;
		}

		if (shakeDir < 0)
		{
			menuShake -= shakeUnit;
			if (menuShake < -shakeMax)
			{
				menuShake = -shakeMax;
			}
			if (menuShake == -shakeMax)
			{
				shakeDir = 1;
			}
		} else if (shakeDir > 0)
		{
			menuShake += shakeUnit;
			if (menuShake > shakeMax)
			{
				menuShake = shakeMax;
			}
			if (menuShake == shakeMax)
			{
				shakeDir = -1;
			}
		}
	}

	private void drawTitle(Graphics g, String title, int gap)
	{
		int tmpX = slideOffset + (MainCanvas.width >> 1) + blinkOffsetX;

		int tmpY = 0;
		// gap picks which panel the title sits above: 0 the menu, 1 the big panel, 2 the dialog, 3
		// the result panel; the title moves with slide and shake.
		if (gap == 0)
		{
			tmpY = Layout.titleY - (bodyFont.getHeight() >> 3);
		} else if (gap == 1)
		{
			tmpY = Layout.bigPanelCenterY - (Layout.bigPanelHeight >> 1) - (bodyFont.getHeight() >> 1);
		} else if (gap == 2)
		{
			tmpY = Layout.dialogCenterY - (Layout.dialogHeight >> 1) - (bodyFont.getHeight() >> 2);
		} else if (gap == 3)
		{
			tmpY = Layout.bigPanelCenterY - (Layout.resultHeight >> 1) - (bodyFont.getHeight() >> 2);
		}

		tmpY += blinkOffsetY;
		if (MainCanvas.width < 240
				|| MainCanvas.height < 320)
		{
			if (MainCanvas.width >= 176 && MainCanvas.height >= 220)
			{
				tmpY += 2;
			} else
			{
				tmpY += 1;
			}
		}
		g.drawImage(labelImage, tmpX, tmpY - (labelImage.getHeight() >> 1), 17);

		// The text is raised half a line plus a quarter above the centre of the label image, with
		// a small correction for screens between 240x320 and 320x480.
		tmpY = tmpY - (bodyFont.getHeight() >> 1) - (bodyFont.getHeight() >> 2);

		// small vertical correction for mid-sized screens
		if (MainCanvas.width < 480
				|| MainCanvas.height < 640)
		{
			if (MainCanvas.width < 320
					|| MainCanvas.height < 480)
			{
				if (MainCanvas.width >= 240 && MainCanvas.height >= 320)
				{
					tmpY += bodyFont.getHeight() >> 4;
				}
			}
		}

		bodyFont.drawChars(g, title.toCharArray(), tmpX, tmpY, 17);
	}

	private void paintMenu(Graphics g)
	{
		drawTitle(g, titleText, 0);
		drawMenuPanel(g);

		// Four rows are drawn; only the highlighted one wobbles, at half the menuShake value.
		for (int i = 0; i < 4; i++)
		{
			int tmpX = 0;
			if (i == selectedIndex)
			{
				tmpX = menuShake >> 1;
			}
			g.drawImage(menuItemImage, slideOffset + menuRects[i].x + tmpX, menuRects[i].y, 20);
			if (menuItems[i] != null)
			{
				bodyFont.drawChars(g, menuItems[i].toCharArray(), slideOffset + menuRects[i].getCenterX() + tmpX, menuRects[i].getCenterY() - (bodyFont.getHeight() >> 1), 17);
			}
		}
	}

	private void drawBanner(Graphics g, String label)
	{
		// The banner is hidden during slides because, unlike the panel, it does not move with
		// slideOffset.
		if (slidingIn || slidingOut || slideHold)
		{
			return;
		}
		g.drawImage(bannerImage, bannerRect.x + (menuShake >> 1), bannerRect.y, 20);
		bodyFont.drawChars(g, label.toCharArray(), bannerRect.getCenterX() + (menuShake >> 1), bannerRect.getCenterY() - (bodyFont.getHeight() >> 1), 17);
	}

	public final void handleKey(int keyCode)
	{
		if (canvas.isPaused())
		{
			return;
		}

		// Keys are ignored during slides, which also prevents a second change of state before the
		// first has been applied.
		if (slidingIn || slidingOut || slideHold)
		{
			return;
		}

		switch (state)
		{
			case 0:
				// Key code -7 opens the pause menu during play, or resumes if exiting is already
				// set; other keys go to Controls with the current hold direction.
				if (exiting)
				{
					if (Keys.isKeyPressed(-7))
					{
						resumeGame();
						return;
					}
					break;
				}

				if (Keys.isKeyPressed(-7))
				{
					openPauseMenu(true);
					return;
				}
				if (!transitioning)
				{
					int nextAngleDir = -1;
					if (leftHeld)
					{
						nextAngleDir = 1;
					} else if (rightHeld)
					{
						nextAngleDir = 2;
					} else if (fireHeld)
					{
						nextAngleDir = 3;
					}
					Controls.onKey(countdownActive, nextAngleDir);
					keyPending = true;
					return;
				}
				break;
			case 1:
				if (stageDone)
				{
					// Mode 4 result keys: with the bonus page on offer, action 5 or key -6 opens
					// it. After a failure -7 leaves and action 5 requests a replay. After a clear
					// -7 unlocks and leaves, and action 5 leaves with startRequested; level 47
					// leaves without unlocking.
					if (mode == 4)
					{
						boolean helpActive = false;
						if (bonusAvailable && stageSubState == 0 && !transitioning)
						{
							helpActive = true;
						}
						if (level == 47)
						{
							if (helpActive)
							{
								if (Keys.isActionPressed(5) || Keys.isKeyPressed(-6))
								{
									showRankPage();
									return;
								}
							} else if (transitioning)
							{
								if (Keys.isKeyPressed(-7))
								{
									changeState(5, selectedIndex);
								}
								if (Keys.isActionPressed(5))
								{
									requestReplay();
									return;
								}
							} else if (Keys.isActionPressed(5) || Keys.isKeyPressed(-6))
							{
								changeState(5, selectedIndex);
								return;
							}
						} else if (helpActive)
						{
							if (Keys.isActionPressed(5) || Keys.isKeyPressed(-6))
							{
								showRankPage();
								return;
							}
						} else if (transitioning)
						{
							if (Keys.isKeyPressed(-7))
							{
								changeState(5, selectedIndex);
							}
							if (Keys.isActionPressed(5))
							{
								requestReplay();
								return;
							}
						} else
						{
							if (Keys.isKeyPressed(-7))
							{
								unlockLevels();
								changeState(5, selectedIndex);
							}
							if (Keys.isActionPressed(5))
							{
								resumeRequested = false;
								newGameRequested = false;
								startRequested = true;
								changeState(5, selectedIndex);
							}
						}
						return;
					}

					// Other modes: action 5 restarts the session through startingGame and restarts
					// the game music, and -7 leaves for the menu.
					if (Keys.isActionPressed(5))
					{
						startRequested = false;
						newGameRequested = false;
						spawnDelay = 1000;
						bonusSpawnDelay = 5000;
						startingGame = true;
						changeState(0, selectedIndex);

						if (SoundManager.enabled)
						{
							MainCanvas.sound.stop();
							MainCanvas.sound.play(Music.gameTrack, -1);
						}
					}
					if (Keys.isKeyPressed(-7))
					{
						changeState(5, selectedIndex);
						return;
					}
					break;
				}
				// skip the remaining result animation
				if (Keys.isActionPressed(5))
				{
					// Before the reveal ends, action 5 shortens the current step to 100 ms, so
					// repeated presses hurry through the panel.
					if (state == 1 && stageTimer > 100)
					{
						stageTimer = 100;
					}
					return;
				}
				break;
			case 2:
				if (Keys.isActionPressed(2))
				{
					switch (state)
					{
						case 2:
							// Action 2 moves down and action 1 up through the four rows, wrapping
							// at both ends.
							selectedIndex = (selectedIndex + 1) % 4;
							break;
						default:
							break;
					}
				}
				if (Keys.isActionPressed(1))
				{
					switch (state)
					{
						case 2:
							if (selectedIndex > 0)
							{
								selectedIndex--;
							} else
							{
								selectedIndex = 3;
							}
							break;
						default:
							break;
					}
				}
				if (Keys.isActionPressed(5) || Keys.isKeyPressed(-6))
				{
					selectItem();
				}
				if (Keys.isKeyPressed(-7))
				{
					goBack();
					return;
				}
				break;
			case 3:
				if (Keys.isKeyPressed(-7))
				{
					goBack();
				}
				break;
			case 4:
				if (Keys.isKeyPressed(-6))
				{
					selectItem();
				}
				if (Keys.isKeyPressed(-7))
				{
					goBack();
					return;
				}
				break;
			default:
				break;
		}
	}

	private void selectItem()
	{
		switch (state)
		{
			case 2:
				switch (selectedIndex)
				{
					case 0:
						resumeGame();
						return;
					case 1:
						// The sound row toggles the sound and rebuilds its label with the matching
						// suffix; turning sound on starts track 0.
						if (!SoundManager.enabled)
						{
							if (!SoundManager.enabled)
							{
								SoundManager.enabled = true;
								MainCanvas.sound.setEnabled(true);
								MainCanvas.sound.play(0, -1);
							}
						} else if (SoundManager.enabled)
						{
							SoundManager.enabled = false;
							MainCanvas.sound.stop();
							MainCanvas.sound.setEnabled(false);
						}
						menuItems[1] = Resources.texts[0].get(11);
						if (SoundManager.enabled)
						{
							menuItems[1] += " " + Resources.texts[0].get(18);
						} else
						{
							menuItems[1] += " " + Resources.texts[0].get(19);
						}
						return;
					case 2:
						changeState(3, selectedIndex);
						return;
					case 3:
						changeState(4, selectedIndex);
						return;
					default:
						return;
				}
			// Confirming the dialog leaves for the menu with startRequested cleared.
			case 4:
				startRequested = false;
				changeState(5, selectedIndex);
				break;
			default:
				break;
		}
	}

	private void goBack()
	{
		// Back from play or the pause menu toggles pause; from the text page or the dialog it
		// returns to the pause menu with the row that opened them highlighted.
		switch (state)
		{
			case 0:
				openPauseMenu(true);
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

	private void requestReplay()
	{
		// Asks the menu to replay: only resumeRequested is set, and the screen leaves.
		newGameRequested = false;
		startRequested = false;
		resumeRequested = true;
		changeState(5, selectedIndex);
	}

	private void unlockLevels()
	{
		resumeRequested = false;
		startRequested = false;
		// Clearing the highest reached level asks the menu for a new level; the levels from 0 to
		// level are unlocked when the store loads, and it is saved either way.
		if (!transitioning && level == maxLevel)
		{
			newGameRequested = true;
		} else
		{
			newGameRequested = false;
		}
		Storage.open(2);
		if (!Storage.stores[2].exists())
		{
			Storage.stores[2].create();
		}

		if (Storage.stores[2].load())
		{
			for (int i = 0; i <= level; i++)
			{
				if (Storage.levels.isLocked(i))
				{
					Storage.levels.unlock(i);
				}
			}
		}
		Storage.stores[2].save();
		Storage.close(2);
	}

	private void showRankPage()
	{
		// The panel switches to the rank page with another slide; stageStarted hides the next-rank
		// row until the page is laid out.
		stageStarted = true;
		stageDone = false;
		stageTimer = 500;
		stageSubState = 1;
		stageStep = 0;

		stopShake();
		Particles.clear();
		changeState(1, selectedIndex);
	}

	private void resetCombo()
	{
		if (comboHits != 0)
		{
			comboHits = 0;
		}
	}

	private void resetComboDisplay()
	{
		comboTimer = 0;
		comboLevel = 0;
	}

	private void resetStreak()
	{
		streakBonusTimer = 0;
		streakCount = 0;
	}

	private void resumeGame()
	{
		// Resuming always replays the three-digit countdown before play continues.
		resetCountdown();
		exiting = false;
		changeState(0, selectedIndex);

		if (SoundManager.enabled)
		{
			MainCanvas.sound.stop();
			MainCanvas.sound.play(Music.gameTrack, -1);
		}
	}

	private void openPauseMenu(boolean sound)
	{
		// No pause during an ending; sound chooses whether track 0 starts as the menu opens.
		if (!transitioning)
		{
			exiting = true;
			changeState(2, 0);
			if (sound && SoundManager.enabled)
			{
				MainCanvas.sound.stop();
				MainCanvas.sound.play(0, -1);
			}
		}
	}

	public final void onLoad()
	{
		// Drops every cached resource; onPause loads them again.
		Resources.freeAll();
	}

	public final void onPause()
	{
		// Loads fonts, texts, images and sprites into the Resources arrays by index and copies the
		// ones needed into fields; startGame then depends on them for its layout.
		if (SoundManager.enabled)
		{
			MainCanvas.sound.stop();
			MainCanvas.sound.play(Music.gameTrack, -1);
		}
		Particles.clear();

		Resources.loadTexts(0);
		Resources.loadFonts(new int[]
				{
						0, 1
				});
		bodyFont = Resources.fonts[0];
		titleFont = Resources.fonts[1];
		Resources.loadImages(new int[]
				{
						3, 9, 10, 11, 14, 15, 16, 17, 18, 19, 22, 23, 26, 12, 24, 25
				});

		backgroundImage = Resources.images[3];
		buttonImage = Resources.images[9];
		bannerImage = Resources.images[10];
		menuItemImage = Resources.images[11];
		nameImage = Resources.images[14];
		iconDefault = Resources.images[15];

		iconSecond = Resources.images[16];
		iconThird = Resources.images[17];
		iconFirst = Resources.images[18];
		iconAlt = Resources.images[19];

		flashImage = Resources.images[22];
		bonusImage = Resources.images[23];
		cornerImage = Resources.images[26];

		labelImage = Resources.images[12];

		groundTileImage = Resources.images[24];
		groundEndImage = Resources.images[25];

		Resources.loadSprites(new int[]
				{
						2, 62, 6, 18, 5, 4, 54, 55, 60, 61, 63, 59
				});
		badgeSprite = Resources.sprites[2];
		buttonFrameSprite = Resources.sprites[62];
		bubbleSprite = Resources.sprites[18];
		digitSprite = Resources.sprites[5];
		arrowSprite = Resources.sprites[4];
		countdownSprite = Resources.sprites[54];
		timerSprite = Resources.sprites[55];
		barSprite = Resources.sprites[60];
		panelSprite = Resources.sprites[61];
		slotSprite = Resources.sprites[63];
		chipSprite = Resources.sprites[59];

		Resources.loadSprites(new int[]{3, 8});
		projectileSprite = Resources.sprites[3];

		Resources.loadSprites(new int[]
				{
						20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42,
						9, 21, 23, 25, 27, 29, 31, 33, 35, 37, 39, 41, 43,
						10, 12, 14, 15, 13, 11,
						44, 45, 46, 47, 48
				});

		markerSprite = Resources.sprites[43];

		Resources.loadSprites(new int[]
				{
						51, 52, 53
				});

		// Starts the session with a slide-in from the right.
		startGame(true);
	}

	private void startGame(boolean anim)
	{
		// Resets every session counter and the world, lays out the bar, menu rows, buttons and
		// banner, then loads texts, best score and rank; mode 4 also decides whether the bonus
		// page is offered.
		state = 0;
		stageStep = 0;
		GameWorld.reset();
		if (anim)
		{
			slideOffset = MainCanvas.width;
			if (slideStep == 0)
			{
				// The hold nudge is one 120th of the width, at least 1 px, and is computed only
				// once.
				slideStep = MainCanvas.width / 120;
				if (slideStep < 1)
				{
					slideStep = 1;
				}
			}
			slidingIn = true;
			slidingOut = false;
			slideHold = false;
		}

		menuBaseY = 0;
		if (MainCanvas.width < 480
				|| MainCanvas.height < 640)
		{
			// Below 480x640 the bar rests a quarter widget height lower; it starts hidden above
			// the screen and slides down a quarter height per frame.
			menuBaseY += panelSprite.getHeight() >> 2;
		}
		menuHiddenY = -panelSprite.getHeight();
		menuY = menuHiddenY;
		menuStep = panelSprite.getHeight() >> 2;
		if (menuStep < 1)
		{
			menuStep = 1;
		}

		resetCountdown();

		Controls.reset();
		Controls.init();
		resetCombo();
		resetComboDisplay();
		resetScoreAnim();
		resetStreak();
		hitFlashTimer = 0;
		stopShake();
		startingGame = false;

		exiting = false;
		transitioning = false;
		blinking = false;
		eventActive = false;
		gameOver = false;
		allSlotsFilled = false;
		keyPending = false;
		firstFrame = true;

		releaseKeys();

		filledSlots = 0;
		score = 0;
		scoreAnim = 0;
		scoreAnimTimer = 0;
		hitCount = 0;
		GameWorld.setMode((byte) mode);

		switch (mode)
		{
			case 0:
				initSlots();
				break;
			case 1:
				for (int i = 0; i < slotFilled.length; i++)
				{
					slotFilled[i] = 0;
				}
				break;
			case 2:
				// The mode 2 strip holds seven bubbles between two end caps; its scroll step is
				// one eighth of a bubble width, at least 1 px.
				gridWidth = (7 * bubbleSprite.getWidth()) + (groundEndImage.getWidth() << 1);
				layoutGrid();
				gridScroll = 0;
				gridScrollStep = bubbleSprite.getWidth() >> 3;
				if (gridScrollStep < 1)
				{
					gridScrollStep = 1;
				}
				blinkFlashTimer = 0;
				stackLevel = 0;
				blinkTimer = 2000;
				overflowing = false;
				blinkOn = true;
				overflowOnce = false;
				cursorVisible = false;
				GameWorld.initQueue(gridWidth - groundEndImage.getWidth(), bubbleSprite.getWidth());
				break;
			case 3:
				startTimer();
				break;
			case 4:
				initSlots();
				GameWorld.setTargets(Config.levelKinds(level), Config.levelTargets(level));
				break;
			default:
				break;
		}

		int itemX = (MainCanvas.width >> 1) - (menuItemImage.getWidth() >> 1);
		// Menu rows are spaced by 5/16 of their height: 40 px rows get 10 + 2 = 12 px gaps and 196
		// px in all, centred on menuCenterY and raised by 1/16 of a row.
		int spacingY = menuItemImage.getHeight() >> 2;
		spacingY += menuItemImage.getHeight() >> 4;
		int itemsHeight = menuItemImage.getHeight() << 2;
		itemsHeight += spacingY * 3;
		int itemsTop = Layout.menuCenterY - (itemsHeight >> 1);
		itemsTop -= menuItemImage.getHeight() >> 4;

		menuRects = new Rect[4];
		for (int i = 0; i < 4; i++)
		{
			menuRects[i] = new Rect(itemX, itemsTop + (i * (menuItemImage.getHeight() + spacingY)), menuItemImage.getWidth(), menuItemImage.getHeight());
		}

		if (buttonRects == null)
		{
			buttonRects = new Rect[2];
		}
		buttonRects[0] = new Rect(0, MainCanvas.height - buttonImage.getHeight(), buttonImage.getWidth(), buttonImage.getHeight());
		buttonRects[1] = new Rect(MainCanvas.width - buttonImage.getWidth(), MainCanvas.height - buttonImage.getHeight(), buttonImage.getWidth(),
				buttonImage.getHeight());

		// The banner sits one button height above the bottom, raised by a sixteenth of a button
		// height.
		int tmpY = MainCanvas.height - buttonImage.getHeight();
		tmpY -= buttonImage.getHeight() >> 4;
		bannerRect = new Rect((MainCanvas.width >> 1) - (bannerImage.getWidth() >> 1), tmpY, bannerImage.getWidth(), bannerImage.getHeight());

		spawnScale = (MainCanvas.width / 6);

		titleText = Resources.texts[0].get(146);
		headerText = Resources.texts[0].get(8);
		levelLabel = Resources.texts[0].get(17);
		pauseText = Resources.texts[0].get(144);
		retryText = Resources.texts[0].get(145);
		hardResultText = Resources.texts[0].get(149);
		hardResultText = Resources.texts[0].get(150);
		scoreLabel = Resources.texts[0].get(151);
		bestLabel = Resources.texts[0].get(177);
		bestLabel = Resources.texts[0].get(178);
		newRecordText = Resources.texts[0].get(179);
		valueLabel = Resources.texts[0].get(180);
		infoTextA = Resources.texts[0].get(181);
		infoTextB = Resources.texts[0].get(182);
		new StringBuffer().append(Resources.texts[0].get(181)).append("\n").append(Resources.texts[0].get(182)).toString();
		infoTextC = Resources.texts[0].get(183);

		if (mode == 0)
		{
			stageTitle = Resources.texts[0].get(171);
		} else if (mode == 1)
		{
			stageTitle = Resources.texts[0].get(172);
		} else if (mode == 2)
		{
			stageTitle = Resources.texts[0].get(173);
		} else if (mode == 3)
		{
			stageTitle = Resources.texts[0].get(174);
		} else
		{
			stageTitle = Resources.texts[0].get(175);
		}

		// Best and rank default to 0 when the store cannot be loaded; mode 4 reads only its rank.
		bestScore = 0;
		rank = 0;

		Storage.open(1);
		if (!Storage.stores[1].exists())
		{
			Storage.stores[1].create();
		}
		if (Storage.stores[1].load())
		{
			if (mode < 4)
			{
				bestScore = Storage.scores.getBest(mode);
			}
			rank = Storage.scores.getRank(mode);
		}
		Storage.close(1);

		if (mode == 4)
		{
			bonusAvailable = false;
			// At milestone levels 15, 31 and 47 a bonus page is offered: at 47 while the stored
			// mode 4 rank is below 3, otherwise while the following level is still locked.
			if (level < 48 && (level == 15 || level == 31 || level == 47))
			{
				if (level == 47)
				{
					int rankCompare = 0;
					Storage.open(1);
					if (!Storage.stores[1].exists())
					{
						Storage.stores[1].create();
					}
					if (Storage.stores[1].load())
					{
						rankCompare = Storage.scores.getRank(4);
					}
					Storage.close(1);
					if (rankCompare < 3)
					{
						bonusAvailable = true;
					}
					return;
				}
				boolean found = false;
				Storage.open(2);
				if (!Storage.stores[2].exists())
				{
					Storage.stores[2].create();
				}
				if (Storage.stores[2].load())
				{
					found = Storage.levels.isLocked(level + 1);
				}
				Storage.close(2);
				if (found)
				{
					bonusAvailable = true;
				}
			}
		}
	}

	public final void onResume()
	{
		// Sound stops; in play the pause menu opens without music, and on the result panel exiting
		// is set.
		MainCanvas.sound.stop();
		switch (state)
		{
			case 0:
				openPauseMenu(false);
				return;
			case 1:
				exiting = true;
				break;
			default:
				break;
		}
	}

	public final void onShow()
	{
		// exiting is cleared; when sound is on, the game track plays in play with no state change
		// pending, and track 0 plays otherwise.
		exiting = false;
		if (!canvas.isPaused() && SoundManager.enabled)
		{
			MainCanvas.sound.stop();

			if (state == 0 && nextState == 0)
			{
				MainCanvas.sound.play(Music.gameTrack, -1);
				return;
			}
			MainCanvas.sound.play(0, -1);
		}
	}

	private void spawnSparks(int x, int y, int size, int speed, int count)
	{
		// Sparks are split into quarters that fly toward the four diagonals: the first quarter
		// gets positive x and y offsets, the second negative x, the third both negative and the
		// rest negative y, each up to spawnScale. With count 100 each direction gets 25.
		int factor = spawnScale;

		for (int i = 0; i < count; i++)
		{
			// Each spark gets a random last argument from 5 to 4 + speed and a random
			// second-to-last argument below 12 before it is passed to Particles.addSprite.
			int frame = 5 + Rnd.nextInt(speed);
			int prt = Rnd.nextInt(12);

			int offsetX;
			int offsetY;
			if (i < (count >> 2))
			{
				offsetX = Rnd.nextInt(factor);
				offsetY = Rnd.nextInt(factor);
			} else if (i < (count >> 1))
			{
				offsetX = -Rnd.nextInt(factor);
				offsetY = Rnd.nextInt(factor);
			} else if (i < (count >> 1) + (count >> 2))
			{
				offsetX = -Rnd.nextInt(factor);
				offsetY = -Rnd.nextInt(factor);
			} else
			{
				offsetX = Rnd.nextInt(factor);
				offsetY = -Rnd.nextInt(factor);
			}

			Particles.addSprite(x, y, offsetX, offsetY, 0, 0, projectileSprite, prt, frame);
		}
	}

}
