/*
 * Runs the game's startup, menus, shop, tutorial, race and results as a two-level state machine.
 * state picks the stage (0 startup loading, logo and language grid; 1 menus, help, about, quit
 * prompt and shop; 2 driving, results, pause, leave prompt and tutorial) and substate picks the
 * page within it. update advances timers, slides and game logic once per tick and asks the host to
 * repaint, paint draws the current page, and keyPressed and keyReleased turn keys into menu moves,
 * pedal presses and page requests. A page change takes two steps: changeState records the target
 * and starts hiding the header and side panels, and update calls applyPendingState only once those
 * slides have finished, which then builds that page's layout and text. Static fields such as
 * rivals, carIndex, crashed and the shop labels, and the static helpers speedStep, adjustForRivals
 * and adjustForRivalsBelow, can be used without an instance.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.ConfigTables;
import sk.minotra.Enemy;
import sk.minotra.GameMidlet;
import sk.minotra.Launcher;
import sk.minotra.LevelSelector;
import sk.minotra.MainCanvas;
import sk.minotra.Pickups;
import sk.minotra.Profile;
import sk.minotra.Resources;
import sk.minotra.Snow;
import sk.minotra.TrailRenderer;
import sk.minotra.Vehicle;
import sk.minotra.font.BitmapFont;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;
import sk.minotra.util.TextBlock;

/**
 * Screen hosting the menus, the shop, the tutorial and the race itself.
 */
public final class GameScreen implements Screen {

	/**
	 * The canvas that owns this screen: update asks it whether the game is paused and calls its
	 * repaint once per tick that is neither paused nor busy.
	 */
	private MainCanvas host;

	/**
	 * Loaded in the startup loading step and static so the static drawNumber can measure and draw
	 * digits with it; smallFont draws only the score value on the results panel.
	 */
	public static BitmapFont font;
	private BitmapFont smallFont;

	/**
	 * Shop pager whose mode picks between car choice (0) and track choice (1); applyPendingState
	 * copies its count field into mode, so setting count before changeState chooses the list that
	 * opens.
	 */
	private LevelSelector levelSelector = new LevelSelector();

	/**
	 * The player's car; its hitBox, speed, baseY and steering flags are read and written
	 * throughout the race logic here.
	 */
	private Launcher car = new Launcher();
	/**
	 * Three rival slots, static so adjustForRivals can reach them. A slot takes part only when its
	 * box is non-null and its index is not -1, the test repeated in every loop over them.
	 */
	private static Vehicle[] rivals = new Vehicle[3];
	/**
	 * Five pedestrians, rebuilt by setupPedestrians for every race.
	 */
	private Enemy[] pedestrians = new Enemy[5];

	/**
	 * The single coin pickup: it waits while its timer is positive, then scrolls down with the
	 * road and is respawned once it leaves the bottom or is collected.
	 */
	private Pickups pickups = new Pickups();
	/**
	 * Two trails fed the same car data each tick; skidMarks answers the skid flags and pedal
	 * presses, while smoke answers pedestrian hits and keeps its own time.
	 */
	private TrailRenderer skidMarks = new TrailRenderer();
	private TrailRenderer smoke = new TrailRenderer();

	/**
	 * Created only in startRace when skinIndex is 3, and only updated or drawn under the same
	 * test.
	 */
	private Snow sparks;

	/**
	 * Particle pools made in init: spawnParticles sends crash debris to scorePopups and coin
	 * bursts to coinPopups, and both scroll with the road on each race tick.
	 */
	private static Particles scorePopups;
	private static Particles coinPopups;

	/**
	 * Six language boxes in two columns and three rows, laid out in startup step 1.
	 */
	private Rect[] hudBoxes = new Rect[6];

	/**
	 * menuIndex is the chosen box in that grid and also the index into ConfigTables.languages;
	 * countdown holds the time left on the logo page.
	 */
	private int menuIndex, countdown;
	private Image logoImage, titleImage, overlayImage, roadImage, finishImage;
	/**
	 * Road tile images indexed by skinIndex.
	 */
	private Image[] roadTiles = new Image[4];

	private Image selectorDot, selectorCell, cornerImage, coinIcon, stripeImage, panelImage;
	private Image[] stageImages = new Image[4];
	private Image[] brakeImages = new Image[4];

	/**
	 * Sprite slots picked from Resources.sprites in the loading step.
	 */
	private Sprite boxSprite, iconSprite, dashSprite, pedalSprite,
		markerSprite, handbrakeSprite, effectSprite, blastSprite;
	private static Sprite coinSprite;
	private static Sprite[] carSprites;
	private Sprite[] rivalSprites, pedestrianSprites;

	private Sprite starSprite;

	private TextBlock textBlock;
	
	/**
	 * Three main menu items and two pause menu items, built by setupMenus.
	 */
	private Rect[] menuRects, optionRects;
	/**
	 * markRects hold the help page's two scroll arrows; pedalRects the two on-screen pedals placed
	 * in startRace.
	 */
	private Rect[] markRects = new Rect[2];
	private Rect[] pedalRects = new Rect[2];
	private Rect handbrakeRect, messageRect, panelRect, scoreRect;

	/* State machines */
	private int state, substate;

	/**
	 * selection is the highlighted item: 0 to 2 on the main menu, 0 or 1 in the pause menu. The
	 * bob fields swing the chosen language box sideways, moving bobStep every second tick.
	 */
	private int selection = 0, bobDirection, bobOffset, bobStep, bobTicks = 0;

	/**
	 * Distance credit below one point: each race tick adds to it, and each time it passes 100 it
	 * drops by 100 and distanceScore gains one.
	 */
	private int bonusPoints = 0;
	/**
	 * Race score: distance points plus near-miss awards of 20 or 40. displayedScore chases it by 2
	 * per tick for the header.
	 */
	private int distanceScore = 0;
	private int displayedScore = 0;
	/**
	 * Shown values that count up on the results panel toward their targets.
	 */
	private int distanceShown = 0;
	/**
	 * Coins picked up during the race, capped at 9999999; becomes coinsBonus when the results page
	 * opens.
	 */
	private static int coinsScore = 0;
	/**
	 * Points from the car hitting pedestrians, capped at 9999999; becomes nearMissBonus when the
	 * results page opens.
	 */
	private int nearMissScore = 0;
	/**
	 * Coin balance shown in the header and shop; after a race it climbs toward Profile.coins by
	 * coinsStep per tick.
	 */
	public static int coinsShown = 0;
	/**
	 * Each pair holds a payout and the value currently shown while it counts up to it.
	 */
	private int distanceBonus = 0, distanceBonusShown = 0;
	private int coinsBonus = 0, coinsBonusShown = 0;
	private int nearMissBonus = 0, nearMissShown = 0;
	private int totalBonus = 0, totalShown = 0;
	/**
	 * Horizontal centres on the results panel: slot 0 is the middle where the total appears, slots
	 * 1 to 3 the columns for the distance, pedestrian and coin payouts, which later slide onto
	 * slot 0.
	 */
	private int[] resultXs = new int[4];
	/**
	 * Help text scroll in pixels, kept between 0 and menuScrollMax.
	 */
	private int menuScroll = 0, menuScrollMax = 0;
	/**
	 * Target page recorded by changeState and applied by applyPendingState.
	 */
	private int nextState = 0, nextSubstate = 0;
	/**
	 * updateBob swings titleScroll between -scrollUnit and +scrollUnit on the main and pause
	 * menus.
	 */
	private int scrollUnit = 1, scrollDirection = 1;
	private int titleScroll = 0;
	/**
	 * roadY is the header bar's top: minus its height when hidden, 0 when fully shown. secondTicks
	 * gathers delta to reveal language boxes.
	 */
	private int roadY = 0, secondTicks = 0;
	/**
	 * lapIndex counts revealed language boxes from -1 up to lapCount; box i shows once lapIndex is
	 * at least i, and grid input opens only when the two are equal.
	 */
	private int lapIndex = -1, lapCount = 0;
	/**
	 * How far each side panel is pushed off screen: 0 is fully shown, slideMax fully hidden.
	 */
	private int leftSlide = 0, rightSlide = 0, slideMax = 0;
	/**
	 * Help, about and message panel geometry worked out in setupMenus.
	 */
	private int hudTop, panelTop, panelBottom, panelHeight, panelWidth;
	private int panelMaxHeight, topBarHeight, panelFullWidth, messageHeight;
	/**
	 * phase walks the results sequence 0 to 5, resultRow the payout rows inside phase 2, and
	 * phaseTimer the 500 pauses between steps.
	 */
	private int phase = 0, resultRow = 0, phaseTimer = 0;
	/**
	 * Results panel size, worked out in startRace from font heights.
	 */
	private int summaryHeight, summaryTop, summaryWidth;
	/**
	 * Top of the finish strip, which rises from the screen bottom to finishTarget and later drops
	 * back.
	 */
	private int finishY = 0, finishTarget = 0;
	/**
	 * tileRows is the number of tile rows that covers the screen plus one; tileSpan is their total
	 * height, the distance kept between the two scrolling copies.
	 */
	private int tileRows = 0, tileSpan = 0;
	/**
	 * Offsets of the two road copies; they leapfrog so one is always stacked above the other.
	 */
	private int roadScrollA = 0, roadScrollB = 0;
	/**
	 * Lane x positions: 0 and 1 on the left side, 2 and 3 on the right, set in startRace.
	 */
	private int[] laneX = new int[4];

	/**
	 * Chosen car and track; static so speedStep and spawnParticles can read them.
	 */
	public static int carIndex = 0, skinIndex = 0;
	/**
	 * Zeroed in setupRivals before each race's rivals are made.
	 */
	public static int carsLeft = 0, carsRight = 0;
	public static int[] carsPerLane = new int[4];
	/**
	 * pedestrianHits counts hits in the current series; pedestrianTimer is the time left before
	 * the series resets to zero.
	 */
	private int pedestrianHits = 0, pedestrianTimer = 0;
	/**
	 * Car shake set by pedestrian hits and reduced by shakeStep on each race tick.
	 */
	private int shake = 0, shakeStep = 0;
	/**
	 * Results choice: 1 goes to the shop, 2 races again. actionPending stays true while the finish
	 * strip slides away before the choice is acted on.
	 */
	private int pendingAction = 0;
	private boolean actionPending = false;
	public static int lastSkin = -1, lastMode = -1;
	public static int[] laneCount = new int[2];
	public static int[] laneMarks = new int[2];
	/**
	 * One-shot flags that the race tick reads and clears.
	 */
	public static boolean resetSkid = false, skidFlag = false,
		flushTrail = false;
	/**
	 * Tutorial car: its speed, x position and x limits.
	 */
	private int steerSpeed = 0, steerX = 0, steerMin = 0, steerMax = 0;
	/**
	 * Tutorial mini road: centre, height and width, sized from the car sprite.
	 */
	private int roadCenterY = 0, roadHeight = 0, roadSpan = 0;
	/**
	 * Two columns of six lane stripes on the tutorial road.
	 */
	private int[] stripeX = new int[2];
	private int[] stripeY = new int[6];
	/**
	 * blinkTimer drives the tutorial hint blink; pedalTarget is the expected control: 0 left, 1
	 * right, 2 brake, -1 none left.
	 */
	private int blinkTimer = 0;
	private int pedalTarget = -1;
	/**
	 * Tutorial end countdown: 250 before the done box shows, then 3750 while it shows.
	 */
	private int holdTimer = 0;
	/**
	 * shakeX and shakeY offset every race drawing while popupTimer runs; bonusUnit is their
	 * amplitude; scrollStep is the pixels per tick for the panel, header and finish strip slides.
	 */
	private int shakeX = 0, shakeY = 0, bonusUnit = 0, popupTimer = 0, scrollStep = 0;
	/**
	 * Ten score popup slots. A kind of -1 marks a free slot, 0 to 2 a near miss on that rival,
	 * 1000 a pedestrian hit and 2000 a coin.
	 */
	private int[] popupX = new int[10];
	private int[] popupY = new int[10];
	private int[] popupTimers = new int[10];
	private int[] popupKinds = new int[10];
	private int[] popupValues = new int[10];
	/**
	 * Guard set while loading or laying out; update does nothing at all while it is true.
	 */
	private boolean busy = false;
	/**
	 * raceOver is set when a crashed car has left the screen. paused, set true by setupMenus,
	 * routes pedal presses to the tutorial and keeps the road tiles and per-car speed bonus off;
	 * entering the driving page clears it.
	 */
	public static boolean raceOver = false, crashed = false,
		paused = true;
	private boolean blinkOn = false, gameOver = false, transitioning = false,
		switched = false, menuHidden = false, menuReturning = false,
		leftSlideIn = false, leftSlideOut = false, rightSlideIn = false,
		rightSlideOut = false;
	/**
	 * The race tick runs only while this is false; changeState and pauseGame set it true, and
	 * entering or resuming the driving page clears it.
	 */
	private boolean allowSteer = true;
	private String labelPlay, labelAbout, labelHelp, labelQuit, labelGameOver,
		labelScore;
	public static String shopTitle, shopPrice, shopBuy, shopSelect, shopOwned;
	private String labelTotal, labelCoins, labelContinue, labelTutorial,
		labelResume;
	public static String shopLocked;
	private String labelTutorialDone;
	private String[] menuLabels, optionLabels;
	/**
	 * After the tutorial brake is released graceTimer runs; once it reaches 150 the end countdown
	 * starts.
	 */
	private int graceTimer = 0;
	/**
	 * itemsSliding is true while menu items rise into place; fire and selection moves are ignored
	 * until they finish.
	 */
	private boolean graceStarted = false, itemsSliding = false;
	private int scrollAmount = 0;
	/**
	 * menuBaseY is the lowest menu item's y, where every item starts its slide; the arrays hold
	 * each item's resting y.
	 */
	private int menuBaseY = 0, menuBaseYs[] = new int[3],
		optionBaseYs[] = new int[2];
	/**
	 * Reused rectangles so the race tick allocates none for near-miss and pedestrian tests.
	 */
	private Rect nearMissRect = new Rect();
	/**
	 * tileX and tileHeight are worked out on the first road paint; textX and textY hold menu label
	 * positions.
	 */
	private int tileX = 0, tileHeight = 0, textX = 0, textY = 0;
	private Rect tipRect = null;
	/**
	 * Coins added to coinsShown per tick while it counts, set by setCoinsStep.
	 */
	public static int coinsStep = 0;
	/**
	 * While positive, holds off both applying a pending page and revealing language boxes.
	 */
	private int pauseTimer = 0;
	private Rect enemyRect = new Rect(0, 0, 0, 0);

	public GameScreen(MainCanvas canvas) {
		host = canvas;
	}

	/**
	 * Runs one tick. It is skipped while the host is paused or busy is set; otherwise it advances
	 * a pending page change, the side panel, header and menu item slides, then the logic of the
	 * current state and substate, and finally asks for a repaint. delta is subtracted from the
	 * countdowns and timers.
	 */
	public final void update(long delta) {
		// While the host is paused only the car's input flags are cleared; no logic runs and no
		// repaint is asked for.
		if (host.isPaused()) {
			car.resetFlags();
		} else {
			if (!busy) {

				/* handle state transitions */
				if (transitioning) {
					if (pauseTimer > 0) {
						pauseTimer--;
					} else if (!leftSlideIn && !rightSlideIn && !menuHidden
							&& !leftSlideOut && !rightSlideOut
							&& !menuReturning) {
						// The new page is applied only after both panels and the header have
						// stopped sliding, so its layout never changes under a moving panel.
						applyPendingState();
					}
				}

				/* panel slide animations */
				if (leftSlideIn || rightSlideIn || leftSlideOut
						|| rightSlideOut) {
					// Before the loading step has fetched the dash sprite there is nothing to
					// slide, so right-panel slide requests are dropped.
					if (dashSprite != null) {
						if (leftSlideOut || rightSlideOut) {
							// Sliding out moves each panel by scrollStep toward slideMax; its in
							// and out flags clear on the tick after it arrives.
							if (leftSlide != slideMax) {
								leftSlide += scrollStep;
								if (leftSlide >= slideMax) {
									leftSlide = slideMax;
								}
							} else {
								leftSlideOut = false;
								leftSlideIn = false;
							}
							if (rightSlide != slideMax) {
								rightSlide += scrollStep;
								if (rightSlide >= slideMax) {
									rightSlide = slideMax;
								}
							} else {
								rightSlideOut = false;
								rightSlideIn = false;
							}
						} else if ((leftSlideIn || rightSlideIn)
								&& (state != 2 || substate != 1)) {
							if (leftSlideIn) {
								if (leftSlide != 0) {
									leftSlide -= scrollStep;
									if (leftSlide <= 0) {
										leftSlide = 0;
									}
								}
							}
							if (rightSlideIn) {
								if (rightSlide != 0) {
									rightSlide -= scrollStep;
									if (rightSlide <= 0) {
										rightSlide = 0;
									}
								}
							}
						}
					} else {
						if (rightSlideOut) {
							rightSlideOut = false;
						}
						if (rightSlideIn) {
							rightSlideIn = false;
						}
					}
				}

				/* header bar animation */
				if (panelImage != null) {
					// menuReturning slides the header up out of view, menuHidden slides it down to
					// roadY 0; each flag clears itself on arrival.
					if (menuReturning) {
						if (roadY != -roadImage.getHeight()) {
							roadY -= scrollStep;
							if (roadY <= -roadImage.getHeight()) {
								roadY = -roadImage.getHeight();
							}
						} else {
							menuReturning = false;
							menuHidden = false;
						}
					} else {
						if (menuHidden) {
							if (roadY != 0) {
								roadY += scrollStep;
								if (roadY >= 0) {
									roadY = 0;
								}
							} else {
								menuHidden = false;
							}
						}
					}
				} else {
					// Without the header image nothing can slide, so both requests are dropped at
					// once.
					if (menuHidden) {
						menuHidden = false;
					}
					if (menuReturning) {
						menuReturning = false;
					}
				}

				/* language boxes appear one by one */
				if (!transitioning && pauseTimer <= 0
						&& lapIndex < lapCount) {
					// Example: with delta 20 per tick a box appears every third tick; lapIndex
					// goes from -1 to 6 in seven reveals, and the last one opens grid input.
					secondTicks += (int) delta;
					if (secondTicks >= 60) {
						secondTicks -= 60;
						lapIndex++;
						if (lapIndex > lapCount) {
							lapIndex = lapCount;
						}
					}
				}

				/* menu items sliding into place */
				if (!transitioning && pauseTimer <= 0 && itemsSliding) {
					// Each item out of place rises by scrollAmount per tick and is clamped at its
					// resting y; state 1 moves the main menu items, any other state the pause
					// items.
					boolean done = true;
					if (state == 1) {
						for (int i = 0; i < 3; i++) {
							if (menuRects[i].y != menuBaseYs[i]) {
								done = false;
								menuRects[i].y -= scrollAmount;
								if (menuRects[i].y < menuBaseYs[i]) {
									menuRects[i].y = menuBaseYs[i];
								}
							}
						}
					} else {
						for (int i = 0; i < 2; i++) {
							if (optionRects[i].y != optionBaseYs[i]) {
								done = false;
								optionRects[i].y -= scrollAmount;
								if (optionRects[i].y < optionBaseYs[i]) {
									optionRects[i].y = optionBaseYs[i];
								}
							}
						}
					}
					if (done) {
						itemsSliding = false;
					}
				}

				/* main logic */
				switch (state) {
				/* menu */
				case 0:
					switch (substate) {
					/* resource loading */
					case 0: {
						// Loading runs once: transitioning stops it repeating while the move to
						// step 1 is pending.
						if (transitioning || busy) {
							break;
						}
						busy = true;
						// The number lists name slots in the Resources arrays; each field below
						// reads back one of the slots just loaded.
						Resources.loadFonts(new int[] { 0, 1 });
						font = Resources.fonts[0];
						smallFont = Resources.fonts[1];
						Resources
								.loadImages(new int[] { 1, 2, 3, 4, 5, 10,
										11, 12, 13, 14, 15, 16, 6, 7, 8,
										9, 17, 18, 19, 20, 21, 22, 23, 24 });
						logoImage = Resources.images[1];
						titleImage = Resources.images[2];
						overlayImage = Resources.images[3];
						roadImage = Resources.images[4];
						finishImage = Resources.images[5];
						selectorDot = Resources.images[10];
						selectorCell = Resources.images[11];
						cornerImage = Resources.images[12];
						coinIcon = Resources.images[13];
						stripeImage = Resources.images[14];
						panelImage = Resources.images[16];
						roadTiles = new Image[] { Resources.images[6],
								Resources.images[7], Resources.images[8],
								Resources.images[9] };
						stageImages = new Image[] { Resources.images[17],
								Resources.images[18], Resources.images[19],
								Resources.images[20] };
						brakeImages = new Image[] { Resources.images[21],
								Resources.images[22], Resources.images[23],
								Resources.images[24] };
						Resources.loadSprites(new int[] { 0, 1, 6, 7, 3,
								4, 5, 24, 8, 9, 10, 11, 12, 13, 14, 15,
								16, 17, 18, 19, 20, 21, 22, 23 });
						boxSprite = Resources.sprites[0];
						iconSprite = Resources.sprites[1];
						dashSprite = Resources.sprites[6];
						pedalSprite = Resources.sprites[3];
						markerSprite = Resources.sprites[4];
						handbrakeSprite = Resources.sprites[5];
						coinSprite = Resources.sprites[7];
						effectSprite = Resources.sprites[22];
						blastSprite = Resources.sprites[23];
						starSprite = Resources.sprites[24];
						// One sprite per car, per rival look and per pedestrian look; carIndex
						// picks from the first array and Vehicle.index from the second.
						carSprites = new Sprite[] {
								Resources.sprites[8],
								Resources.sprites[9],
								Resources.sprites[10],
								Resources.sprites[11] };
						rivalSprites = new Sprite[] {
								Resources.sprites[12],
								Resources.sprites[13],
								Resources.sprites[14],
								Resources.sprites[15],
								Resources.sprites[16],
								Resources.sprites[17],
								Resources.sprites[18] };
						pedestrianSprites = new Sprite[] {
								Resources.sprites[19],
								Resources.sprites[20],
								Resources.sprites[21] };
						changeState(0, 1, false);
						busy = false;
						break;
					}

					/* initialize menu */
					case 1: {
						if (transitioning || busy) {
							break;
						}
						busy = true;
						menuIndex = 0;
						// Example: a screen 240 wide with 80-pixel boxes gives spacing (240 - 160)
						// / 3 = 26, so the columns start at x 26 and 132 with 26 pixels between
						// them; gap does the same vertically above the dash sprite.
						int spacing = (MainCanvas.screenWidth - (boxSprite
								.getWidth() << 1)) / 3;
						int gap = (MainCanvas.screenHeight
								- dashSprite.getHeight() - boxSprite
								.getHeight() * 3) / 4;
						int idx = 0;
						for (int row = 0; row < 3; row++) {
							int y = gap + row * (boxSprite.getHeight() + gap);
							hudBoxes[idx] = new Rect(spacing, y, boxSprite
									.getWidth(), boxSprite.getHeight());
							hudBoxes[idx + 1] = new Rect((spacing << 1)
									+ boxSprite.getWidth(), y, boxSprite
									.getWidth(), boxSprite.getHeight());
							idx += 2;
						}
						// The message box is one and a half header heights tall and centred on the
						// screen.
						messageHeight = panelImage.getHeight()
								+ (panelImage.getHeight() >> 1);
						int barWidth = panelImage.getWidth();
						int barY = (MainCanvas.screenHeight >> 1)
								- (messageHeight >> 1);
						messageRect = new Rect((MainCanvas.screenWidth >> 1)
								- (barWidth >> 1), barY, barWidth,
								messageHeight);
						// Example: a 320-pixel screen and 100-pixel tiles give 4 rows and a span
						// of 400, with copy B starting 400 pixels above copy A.
						tileRows = MainCanvas.screenHeight
								/ roadTiles[skinIndex].getHeight() + 1;
						tileSpan = tileRows * roadTiles[skinIndex].getHeight();
						roadScrollA = 0;
						roadScrollB = -tileSpan;
						resetRoad();
						resetScroll();
						bobDirection = 1;
						bobOffset = 0;
						// On a screen 240 wide this is 2; below 120 it is 0 and the chosen box
						// does not move. Landscape screens use height / 160.
						bobStep = MainCanvas.screenWidth / 120;
						if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
							bobStep = MainCanvas.screenHeight / 160;
						}
						changeState(0, 2, false);
						busy = false;
						break;
					}

					/* countdown */
					case 2:
						// A key press on this page cuts the remaining time to 100.
						if (countdown > 0) {
							countdown -= delta;
						} else {
							changeState(0, 3, false);
						}
						break;

					/* idle menu bobbing */
					case 3:
						// Example with bobStep 2: the offset goes 0, 2, 4, turns, 2, 0, -2, -4,
						// turns, moving only every second tick.
						bobTicks++;
						if (bobTicks > 1) {
							bobTicks = 0;
							if (bobDirection > 0) {
								bobOffset += bobStep;
								if (bobOffset >= (bobStep << 1)) {
									bobDirection = -1;
								}
							} else {
								bobOffset -= bobStep;
								if (bobOffset <= -(bobStep << 1)) {
									bobDirection = 1;
								}
							}
						}
						break;
					}
					break;

				/* main menu, help, about, quit prompt and shop */
				case 1:
					switch (substate) {
					case 0:
						updateBob();
						break;
					case 1:
						// Each tick a scroll key is held moves the text one line, clamped to 0 and
						// menuScrollMax.
						if ((KeyInput.isActionHeld(1) || KeyInput
								.isKeyHeld(50))
								&& menuScroll > 0) {
							menuScroll -= font.getLineHeight();
							if (menuScroll < 0) {
								menuScroll = 0;
							}
						}
						if ((KeyInput.isActionHeld(2) || KeyInput
								.isKeyHeld(56))
								&& menuScroll < menuScrollMax) {
							menuScroll += font.getLineHeight();
							if (menuScroll > menuScrollMax) {
								menuScroll = menuScrollMax;
							}
						}
						break;
					case 4:
						levelSelector.update(delta);
						break;
					}
					break;

				/* gameplay */
				case 2:
					switch (substate) {
					case 0: {
						// The race tick runs only while allowSteer is false, so pausing or
						// requesting another page freezes it.
						if (!allowSteer) {
							if (!menuHidden && !menuReturning && !transitioning) {
								// Both copies scroll by the speed step; when one passes tileSpan
								// it is put one span above the other. Example: span 400, A reaches
								// 405 while B is 5, so A becomes -395.
								roadScrollA += speedStep(car.speed);
								roadScrollB += speedStep(car.speed);
								if (roadScrollA > tileSpan) {
									roadScrollA = roadScrollB - tileSpan;
								} else if (roadScrollB > tileSpan) {
									roadScrollB = roadScrollA - tileSpan;
								}
							}
							if (!menuHidden && !menuReturning && !transitioning) {
								car.update(delta, crashed, speedStep(car.speed));
							}

							updateCars();
							updatePedestrians(delta);

							if (!menuHidden && !menuReturning && !transitioning) {
								// The coin waits out its timer before moving; once it passes the
								// bottom, respawn places it again.
								if (pickups.timer > 0) {
									pickups.timer = (int) (pickups.timer - delta);
								} else {
									pickups.rect.y += speedStep(car.speed);
									if (pickups.rect.y > MainCanvas.screenHeight) {
										pickups.respawn();
									}
								}
							}

							// Both trails take the same car state; smoke also advances its own
							// time every tick, while skid marks advance only when flushTrail is
							// raised.
							skidMarks
									.updatePoints(car.hitBox, speedStep(car.speed),
											car.leftHeld, car.rightHeld, car.posX,
											car.softLeft, car.softRight);
							smoke
									.updatePoints(car.hitBox, speedStep(car.speed),
											car.leftHeld, car.rightHeld, car.posX,
											car.softLeft, car.softRight);
							smoke.updateTime(delta);
							if (resetSkid) {
								resetSkid = false;
								if (skidMarks.active) {
									skidMarks.active = false;
								}
							}
							if (skidFlag) {
								skidFlag = false;
								skidMarks.trigger(car.speed, carIndex);
							}
							if (flushTrail) {
								flushTrail = false;
								skidMarks.updateTime(delta);
							}

							updateSnow(delta);

							if (!crashed) {
								/* distance score, doubled in the left lanes */
								if (!menuHidden && !menuReturning && !transitioning
										&& car.hitBox.y == car.baseY
										&& distanceScore < 9999999
										&& car.speed >= 100) {
									int bonus;
									if (car.speed >= 300)
										bonus = (car.speed / 50) << 2;
									else if (car.speed >= 200)
										bonus = (car.speed / 50) * 3;
									else if (car.speed >= 100)
										bonus = (car.speed / 50) << 1;
									else
										bonus = car.speed / 50;
									if ((car.hitBox.centerX() + (car.hitBox.width >> 4)) < (MainCanvas.screenWidth >> 1))
										bonus <<= 1;
									bonusPoints += bonus;
									if (bonusPoints > 100) {
										bonusPoints -= 100;
										distanceScore++;
									}
									if (distanceScore > 9999999)
										distanceScore = 9999999;
								}
								// Rival contact, held-key steering and near misses are checked
								// only while the car sits on its base row.
								if (car.hitBox.y == car.baseY) {
									for (int i = 0; i < 3; i++) {
										if (rivals[i].box != null && rivals[i].index != -1
												&& rivals[i].box.y > 0) {
											if (rivals[i].side == 0)
												rivalSprites[rivals[i].index].setTransform(3);
											else
												rivalSprites[rivals[i].index].setTransform(0);
											rivalSprites[rivals[i].index].setFrame(0);
											rivalSprites[rivals[i].index].setPosition(rivals[i].box.x, rivals[i].box.y);
											// Pixel-level sprite test after the rival sprite is
											// turned and placed to match its box. Contact with the
											// car's centre below the rival's top counts as a
											// crash; otherwise the two are side by side and get
											// pushed apart.
											if (carSprites[carIndex].collidesWith(rivalSprites[rivals[i].index], true)) {
												if (car.hitBox.centerY() > rivals[i].box.y) {
													rivals[i].moving = false;
													rivals[i].drifting = false;
													rivals[i].offsetY = 0;
													Rect a = car.hitBox;
													Rect b = rivals[i].box;
													Rect overlap = null;
													// intersect serves only as a test here; the overlap
													// rectangle itself is worked out by hand from the
													// two boxes.
													if (a.intersect(b) != null) {
														overlap = new Rect();
														overlap.x = Math.max(a.x, b.x);
														overlap.y = Math.max(a.y, b.y);
														overlap.width = Math.min(a.right(), b.right()) - overlap.x;
														overlap.height = Math.min(a.bottom(), b.bottom()) - overlap.y;
													}
													Rect hit = overlap;
													if (overlap != null) {
														spawnParticles(hit.centerX(), hit.centerY(), car.speed, true);
														if (!crashed) {
															crashed = true;
															car.resetFlags();
															// Shake amplitude is set on the first crash: the
															// smaller screen side / 120, at least 2. Example:
															// 240 by 320 gives 2.
															if (bonusUnit == 0) {
																bonusUnit = (MainCanvas.screenWidth <= MainCanvas.screenHeight) ? (MainCanvas.screenWidth / 120) : (MainCanvas.screenHeight / 120);
																if (bonusUnit < 2) {
																	bonusUnit = 2;
																}
															}
															shakeX = Rng.randomSigned(bonusUnit);
															shakeY = Rng.randomSigned(bonusUnit);
															// popupTimer counts 20 ticks of random shake.
															popupTimer = 20;
															// A crashed car keeps rolling at no less than 150 so
															// it leaves the screen; the crash branch below
															// raises it further toward 200.
															if (car.speed < 150) {
																car.speed = 150;
															}
														}
													}
												} else {
													// A rival pinned beside the car stops steering. A
													// right-side rival already below the car's lower
													// eighth just stops; the others get an offsetY from
													// Vehicle.topBound or bottomBound, raised by one or
													// two on smaller screens.
													rivals[i].moving = false;
													rivals[i].drifting = false;
													if (rivals[i].side == 1
															&& rivals[i].box.y > car.hitBox.bottom() - (car.hitBox.height >> 3)) {
														rivals[i].offsetY = 0;
													} else {
														int top = Vehicle.topBound();
														int bottom = Vehicle.bottomBound();
														if (MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 300) {
															if (MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 200) {
																bottom++;
															} else {
																top++;
																bottom += 2;
															}
														}
														if (rivals[i].side == 0) {
															rivals[i].offsetY = top;
														} else {
															rivals[i].offsetY = bottom;
														}
														// gap is half the summed widths, as + binds before
														// >>. Example: widths 30 and 34 give 32; centres 20
														// apart push the rival (32 - 20) >> 2 = 3 pixels
														// away and cancel the car's steering toward it.
														int gap = car.hitBox.width + rivals[i].box.width >> 1;
														if (car.hitBox.centerX() < rivals[i].box.centerX()) {
															int dist = rivals[i].box.centerX() - car.hitBox.centerX();
															if (dist < gap) {
																rivals[i].box.x += (gap - dist) >> 2;
																car.rightHeld = false;
																car.rightPending = false;
																car.velocity = 0;
																rivals[i].moving = true;
															}
														} else if (car.hitBox.centerX() > rivals[i].box.centerX()) {
															int dist = car.hitBox.centerX() - rivals[i].box.centerX();
															if (dist < gap) {
																rivals[i].box.x -= (gap - dist) >> 2;
																car.leftHeld = false;
																car.leftPending = false;
																car.velocity = 0;
																rivals[i].moving = true;
															}
														}
													}
												}
											} else if (!car.leftHeld && !car.leftPending && !car.rightHeld && !car.rightPending) {
												if (KeyInput.isActionHeld(3) || KeyInput.isKeyHeld(52)) {
													pressLeft();
												}
												if (KeyInput.isActionHeld(4) || KeyInput.isKeyHeld(54)) {
													pressRight();
												}
											}

											/* near miss: passing close in front of a rival */
											if (car.speed >= 100 && !rivals[i].busy) {
												// The near-miss zone is a strip just above the
												// rival's box, a little wider than it. Example: a
												// 64-pixel-tall car gives a strip 16 - 4 = 12 pixels
												// high.
												int w = rivals[i].box.width + (car.hitBox.width >> 5);
												int h = (car.hitBox.height >> 2) - (car.hitBox.height >> 4);
												nearMissRect.x = rivals[i].box.centerX() - (w >> 1);
												nearMissRect.y = rivals[i].box.y - h;
												nearMissRect.width = w;
												nearMissRect.height = h;
												if (car.hitBox.intersect(nearMissRect) != null) {
													int dirX = (car.hitBox.centerX() > rivals[i].box.centerX()) ? -1 : 1;
													// A rival on side 1 is worth 20 and one on side 0 is
													// worth 40, added straight to distanceScore.
													int dirLane = (rivals[i].side == 0) ? -1 : 1;
													String bonusText = "+";
													if (dirLane > 0) {
														bonusText += 20;
													} else {
														bonusText += 40;
													}
													int textWidth = font.measureText(bonusText.toCharArray());
													int popupPosX = 0;
													int popupPosY = rivals[i].box.y - font.getLineHeight() - (font.getLineHeight() >> 2);
													if (dirX < 0) {
														popupPosX = car.hitBox.x - textWidth;
													} else if (dirX > 0) {
														popupPosX = car.hitBox.right();
													}
													// Takes the first free slot; with all ten busy no
													// popup shows but the points still count.
													for (int slot = 0; slot < popupKinds.length; slot++) {
														if (popupKinds[slot] == -1 && popupTimers[slot] <= 0) {
															popupX[slot] = popupPosX;
															popupY[slot] = popupPosY;
															popupTimers[slot] = 500;
															popupKinds[slot] = i;
															if (dirLane > 0) {
																popupValues[slot] = 20;
															} else {
																popupValues[slot] = 40;
															}
															break;
														}
													}
													// busy blocks a second near-miss score from this
													// rival while it stays set.
													rivals[i].busy = true;
													if (dirLane > 0) {
														distanceScore += 20;
													} else {
														distanceScore += 40;
													}
												}
											}
										}
									}
								}
							}
							checkPedestrianHits(true);
							if (shake > 0) {
								shake -= shakeStep;
								if (shake < 0) {
									shake = 0;
								}
							}
							// Coins can be picked up only once the pickup's wait has ended; the
							// cap test adds only while below 9999999 and clamps any overshoot.
							if (pickups.timer <= 0) {
								carSprites[carIndex].setFrame(0);
								carSprites[carIndex].setPosition(car.hitBox.x, car.hitBox.y);
								coinSprite.setFrame(0);
								coinSprite.setPosition(pickups.rect.x, pickups.rect.y);
								if (carSprites[carIndex].collidesWith(coinSprite, true)) {
									if (coinsScore < 9999999 && (coinsScore += pickups.value) > 9999999) {
										coinsScore = 9999999;
									}
									addPopup(pickups.value, pickups.rect.centerX(), pickups.rect.centerY(), true);
									pickups.respawn();
								}
							}
						}

						if (crashed) {
							if (crashed) {
								// After a crash the car speeds back up toward 200: 10 per tick on
								// 240-wide screens from 260 to 287 tall, 5 elsewhere.
								if (car.speed < 200) {
									if (MainCanvas.screenWidth == 240 && MainCanvas.screenHeight >= 260 && MainCanvas.screenHeight <= 287) {
										car.speed += 10;
									} else {
										car.speed += 5;
									}
								}
								// The race ends once the car is below the screen by a rival
								// sprite's height; the results counters and finish strip are reset
								// and the results page is requested.
								if (car.hitBox.y > MainCanvas.screenHeight + rivalSprites[6].getHeight()) {
									crashed = false;
									if (!raceOver) {
										raceOver = true;
										distanceShown = 0;
										distanceBonusShown = 0;
										coinsBonusShown = 0;
										nearMissShown = 0;
										totalShown = 0;
										phase = 0;
										resultRow = 0;
										phaseTimer = 0;
										popupTimer = 0;
										shakeX = 0;
										shakeY = 0;
										car.zero();
										finishY = MainCanvas.screenHeight;
										finishTarget = MainCanvas.screenHeight - finishImage.getHeight();
										pendingAction = 0;
										changeState(2, 1, false);
									}
								}
							}
						}

						updateSkidPopups(delta);

						// The header score counts 2 per tick, so jumps such as near-miss awards
						// roll up over several ticks.
						if (displayedScore != distanceScore) {
							displayedScore += 2;
							if (displayedScore > distanceScore) {
								displayedScore = distanceScore;
							}
						}

						// While popupTimer runs every tick draws new shake offsets; afterward they
						// go back to zero.
						if (popupTimer > 0) {
							popupTimer--;
							shakeX = Rng.randomSigned(bonusUnit);
							shakeY = Rng.randomSigned(bonusUnit);
						} else {
							if (shakeX != 0) shakeX = 0;
							if (shakeY != 0) shakeY = 0;
						}

						scorePopups.update(speedStep(car.speed));
						coinPopups.update(speedStep(car.speed));
						break;
					}

					case 1:
						// On the results page the world keeps moving behind the panel while the
						// counters run; rivals can still hit pedestrians but the car cannot.
						updateCars();
						updatePedestrians(delta);
						updateResults(delta);
						updateSnow(delta);
						checkPedestrianHits(false);
						break;
					case 2:
						updateBob();
						break;
					case 4:
						updateTutorial(delta);
						break;
					}
					break;
				}

				host.repaint();
			}
		}
	}

	/**
	 * Turns a speed into pixels per tick scaled to screen height, adding a per-car bonus only
	 * while a race is live, and never returns less than 1. Example: speed 160 on a 320-pixel
	 * screen gives (10 + 1) × 10 / 10 = 11, plus 3 for car 0 = 14; on a 220-pixel screen the
	 * factor is 2200 / 320 = 6, so 11 × 6 / 10 = 6.
	 */
	public static int speedStep(int speed) {
		int step = ((speed >> 4) + 1) * (MainCanvas.screenHeight * 10 / 320)
				/ 10;
		if (step < 1) {
			step = 1;
		}
		if (!paused && !crashed && !raceOver) {
			if (carIndex == 0) {
				step += 3;
			} else if (carIndex == 1) {
				step += 2;
			} else if (carIndex == 2) {
				step += 1;
			}
		}
		if (step < 1) {
			step = 1;
		}
		return step;
	}

	/**
	 * Runs the tutorial page: the mini car steers and its speed follows the pedals, the stripes
	 * scroll, the hint for the expected control blinks, and once the brake lesson is done it
	 * counts down to the done box and then to the race. e is the tick's elapsed time.
	 */
	private void updateTutorial(long e) {
		// The car moves between steerMin and steerMax by an amount Launcher.maxSpeed derives from
		// the current tutorial speed.
		if (car.leftHeld && !car.rightHeld) {
			if (steerX > steerMin) {
				steerX -= Launcher.maxSpeed(steerSpeed);
				if (steerX < steerMin) {
					steerX = steerMin;
				}
			}
		} else if (car.rightHeld && !car.leftHeld) {
			if (steerX < steerMax) {
				steerX += Launcher.maxSpeed(steerSpeed);
				if (steerX > steerMax) {
					steerX = steerMax;
				}
			}
		}

		if (!gameOver) {
			if (car.releasing) {
				// Braking eases the tutorial speed down to 20 by twice the first damping value.
				// Otherwise it builds up to the first ConfigTables.topSpeeds entry.
				if (steerSpeed > 20) {
					steerSpeed -= (ConfigTables.brakeRates[0] << 1);
					if (steerSpeed < 20) {
						steerSpeed = 20;
					}
				}
			} else {
				if (steerSpeed < ConfigTables.topSpeeds[0]) {
					steerSpeed += car.computeStep(ConfigTables.accelRates[0]);
					if (steerSpeed > ConfigTables.topSpeeds[0]) {
						steerSpeed = ConfigTables.topSpeeds[0];
					}
				}
			}
		}

		// A stripe that passes the road bottom jumps up by six stripe heights, the length of its
		// whole column, so the six copies loop.
		for (int i = 0; i < 6; i++) {
			stripeY[i] += speedStep(steerSpeed);
			if (stripeY[i] > (roadCenterY + (roadHeight >> 1))) {
				stripeY[i] -= stripeImage.getHeight() * 6;
			}
		}

		/* the hint for the expected pedal blinks until it is pressed */
		if ((pedalTarget == 0 && car.leftHeld)
				|| (pedalTarget == 1 && car.rightHeld)
				|| (pedalTarget == 2 && car.releasing)) {
			// the expected pedal is held, the hint stays as it is
		} else {
			// While the expected control is not held, the hint is on for 750 and off for 250.
			blinkTimer += e;
			if (blinkOn) {
				if (blinkTimer >= 750) {
					blinkTimer -= 750;
					blinkOn = false;
				}
			} else {
				if (blinkTimer >= 250) {
					blinkTimer -= 250;
					blinkOn = true;
				}
			}
		}

		// Before the done box: graceStarted is set when the brake lesson ends; 150 later holdTimer
		// becomes 250, and when that runs out the done box appears for 3750 and the panels slide
		// out.
		if (!gameOver) {
			if (holdTimer <= 0 && graceStarted) {
				graceTimer += e;
				if (graceTimer >= 150) {
					gameOver = false;
					holdTimer = 250;
				}
			}
			if (holdTimer > 0) {
				holdTimer -= e;
				if (holdTimer <= 0) {
					holdTimer = 3750;
					gameOver = true;
					resetInput();
					return;
				}
			}
		} else if (holdTimer > 0) {
			// While the done box shows, a key press cuts this wait to 100; at its end every pedal
			// flag clears and the driving page is requested.
			holdTimer -= e;
			if (holdTimer <= 0) {
				car.leftHeld = false;
				car.leftPending = false;
				car.rightHeld = false;
				car.rightPending = false;
				car.releasing = false;
				car.holding = false;
				changeState(2, 0, false);
			}
		}
	}

	/**
	 * Moves every live rival and then, while the car is intact, settles rivals that touch each
	 * other or the car: opposite-side pairs stop, same-side pairs steer apart with the trailing
	 * one slowed and nudged back. After a crash it only stops moving rivals that touch a stopped
	 * rival or the car. Nothing runs while a page change or header slide is under way.
	 */
	private void updateCars() {
		if (menuHidden || menuReturning || transitioning) {
			return;
		}

		for (int i = 0; i < 3; i++) {
			if (rivals[i].box != null) {
				if (rivals[i].index != -1) {
					rivals[i].update(car.speed);
					if (rivals[i].index != -1 && rivals[i].box != null) {
						if (!crashed) {
							int index = i;
							for (int j = 0; j < 3; j++) {
								if (j != index && rivals[j].box != null
										&& rivals[j].index != -1) {
									// First pass: two same-side rivals facing the same way that
									// overlap share speed (on side 0 the upper one takes the lower
									// one's offsetY, on side 1 the lower takes the upper's), and a
									// moving rival flips facing and aims for the other lane of its
									// side.
									if (rivals[index].side == 0) {
										if (rivals[j].side == 0
												&& rivals[j].facing == rivals[index].facing
												&& rivals[index].box
														.intersect(rivals[j].box) != null) {
											if (rivals[index].box.y > rivals[j].box.y) {
												rivals[j].offsetY = rivals[index].offsetY;
												rivals[j].drifting = false;
											} else {
												rivals[index].offsetY = rivals[j].offsetY;
												rivals[index].drifting = false;
											}
											if (rivals[index].moving) {
												if (rivals[index].facing == 0) {
													rivals[index].facing = 1;
													rivals[index].target = laneX[1];
												} else {
													rivals[index].facing = 0;
													rivals[index].target = laneX[0];
												}
											}
										}
									} else if (rivals[index].side == 1
											&& rivals[j].side == 1
											&& rivals[j].facing == rivals[index].facing
											&& rivals[index].box
													.intersect(rivals[j].box) != null) {
										if (rivals[index].box.y > rivals[j].box.y) {
											rivals[index].offsetY = rivals[j].offsetY;
											rivals[index].drifting = false;
										} else {
											rivals[j].offsetY = rivals[index].offsetY;
											rivals[j].drifting = false;
										}
										if (rivals[index].moving) {
											if (rivals[index].facing == 0) {
												rivals[index].facing = 1;
												rivals[index].target = laneX[3];
											} else {
												rivals[index].facing = 0;
												rivals[index].target = laneX[2];
											}
										}
									}
								}
							}

							index = i;
							for (int j = 0; j < 3; j++) {
								if (j != index && rivals[j].box != null
										&& rivals[j].index != -1) {
									// Second pass: for each pair only the first matching case is
									// handled, in the order rival overlap, car overlap, then
									// same-side closeness.
									if (rivals[index].box.intersect(rivals[j].box) != null) {
										if (rivals[index].side == 0
												&& rivals[j].side == 1
												|| rivals[index].side == 1
												&& rivals[j].side == 0) {
											// Rivals on opposite sides that touch both stop.
											rivals[index].offsetY = 0;
											rivals[j].offsetY = 0;
											rivals[index].drifting = false;
											rivals[j].drifting = false;
										} else {
											// Same side: aim for the lane away from the other
											// rival, then slow the trailing one to one below the
											// other's offsetY and step it back one pixel per tick.
											if (rivals[index].box.centerX() < rivals[j].box
													.centerX()) {
												if (rivals[index].side == 0) {
													rivals[index].target = laneX[0];
												} else {
													rivals[index].target = laneX[2];
												}
											} else {
												if (rivals[index].side == 0) {
													rivals[index].target = laneX[1];
												} else {
													rivals[index].target = laneX[3];
												}
											}
											if (rivals[index].side == 0) {
												if (rivals[index].box.y < rivals[j].box.y) {
													if (rivals[index].offsetY > rivals[j].offsetY) {
														rivals[index].offsetY = rivals[j].offsetY - 1;
														rivals[index].drifting = false;
													}
													rivals[index].box.y--;
												}
											} else {
												if (rivals[index].box.y > rivals[j].box.y) {
													if (rivals[index].offsetY > rivals[j].offsetY) {
														rivals[index].offsetY = rivals[j].offsetY - 1;
														rivals[index].drifting = false;
													}
													rivals[index].box.y++;
												}
											}
										}
									} else if (rivals[index].box
											.intersect(car.hitBox) != null) {
										if (rivals[index].box.centerX() < car.hitBox
												.centerX()) {
											if (rivals[index].side == 0) {
												rivals[index].target = laneX[0];
											} else {
												rivals[index].target = laneX[2];
											}
										} else {
											if (rivals[index].side == 0) {
												rivals[index].target = laneX[1];
											} else {
												rivals[index].target = laneX[3];
											}
										}
										if (rivals[index].side == 0) {
											if (rivals[index].box.y < car.hitBox.y) {
												if (rivals[index].offsetY > car.speed) {
													rivals[index].offsetY = car.speed;
												}
												rivals[index].drifting = false;
												rivals[index].box.y--;
											}
										} else {
											if (rivals[index].box.y > car.hitBox.y) {
												if (rivals[index].offsetY > car.speed) {
													rivals[index].offsetY = car.speed;
												}
												rivals[index].drifting = false;
												rivals[index].box.y++;
											}
										}
									} else if (rivals[index].side == rivals[j].side
											&& rivals[index].box.right() >= rivals[j].box.x
											&& rivals[index].box.x <= rivals[j].box
													.right()) {
										if (rivals[index].side == 0) {
											if (rivals[index].box.bottom() >= rivals[j].box.y
													- (car.hitBox.height >> 3)
													&& rivals[index].box
															.bottom() <= rivals[j].box
															.bottom()) {
												if (rivals[index].offsetY > rivals[j].offsetY) {
													rivals[index].offsetY = rivals[j].offsetY - 1;
													rivals[index].drifting = false;
												}
												rivals[index].box.y--;
											}
										} else {
											if (rivals[index].box.y <= rivals[j].box
													.bottom()
													+ (car.hitBox.height >> 3)
													&& rivals[index].box.y >= rivals[j].box.y) {
												if (rivals[index].offsetY > rivals[j].offsetY) {
													rivals[index].offsetY = rivals[j].offsetY - 1;
													rivals[index].drifting = false;
												}
												rivals[index].box.y++;
											}
										}
									}
								}
							}
						} else {
							int index = i;
							if (rivals[index].offsetY != 0) {
								for (int j = 0; j < 3; j++) {
									if (j != index) {
										if (rivals[j].box != null) {
											if (rivals[j].index != -1) {
												// After a crash, a rival stops if it touches a
												// stopped rival or the car; the && binds before the
												// ||.
												if (rivals[index].box
														.intersect(rivals[j].box) != null
														&& rivals[j].offsetY == 0
														|| rivals[index].box
																.intersect(car.hitBox) != null) {
													rivals[index].offsetY = 0;
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns y for the rival in slot lane, moved so a box of the given height clears every other
	 * live rival on the same side facing the same way; rivals[lane] must already exist. Normally
	 * the box ends above each such rival, but after the race a side-1 box goes below it. Example:
	 * y 100, height 40 and a rival with top 120 give y = 80.
	 */
	public static int adjustForRivals(int lane, int y, int height) {
		for (int i = 0; i < 3; i++) {
			if (rivals[i] != null && i != lane && rivals[i].box != null
					&& rivals[i].index != -1
					&& rivals[i].side == rivals[lane].side
					&& rivals[i].facing == rivals[lane].facing) {
				if (raceOver && rivals[lane].side == 1) {
					if (y + height < rivals[i].box.bottom()) {
						y = rivals[i].box.bottom();
					}
				} else if (y + height > rivals[i].box.y) {
					y = rivals[i].box.y - height;
				}
			}
		}
		return y;
	}

	/**
	 * Like adjustForRivals, but facing is not compared and only the first same-side rival that
	 * rivals[lane] already overlaps moves y, to just above it or, for side 1 after the race, just
	 * below it.
	 */
	public static int adjustForRivalsBelow(int lane, int y, int height) {
		for (int i = 0; i < 3; i++) {
			if (rivals[i] != null && i != lane && rivals[i].box != null
					&& rivals[i].index != -1
					&& rivals[i].side == rivals[lane].side
					&& rivals[lane].box.intersect(rivals[i].box) != null) {
				if (raceOver && rivals[lane].side == 1) {
					y = rivals[i].box.bottom();
				} else {
					y = rivals[i].box.y - height;
				}
				break;
			}
		}
		return y;
	}

	/**
	 * Puts a "+value" popup centred over x and a line and a quarter above y in the first free
	 * slot, tagged 2000 when particles are spawned (coins) and 1000 otherwise (pedestrian hits).
	 * With every slot busy the popup is dropped.
	 */
	private void addPopup(int value, int x, int y, boolean withParticles) {
		if (withParticles) {
			spawnParticles(x, y, car.speed, false);
		}
		String text = "+" + value;
		int posX = x - (font.measureText(text.toCharArray()) >> 1);
		int posY = y - font.getLineHeight() - (font.getLineHeight() >> 2);
		for (int i = 0; i < popupKinds.length; i++) {
			if (popupKinds[i] == -1 && popupTimers[i] <= 0) {
				popupX[i] = posX;
				popupY[i] = posY;
				popupTimers[i] = 500;
				if (withParticles) {
					popupKinds[i] = 2000;
				} else {
					popupKinds[i] = 1000;
				}
				popupValues[i] = value;
				return;
			}
		}
	}

	/**
	 * Frees all ten slots; called while setting up a race.
	 */
	private void resetPopups() {
		for (int i = 0; i < popupKinds.length; i++) {
			popupX[i] = 0;
			popupY[i] = 0;
			popupTimers[i] = 0;
			popupKinds[i] = -1;
			popupValues[i] = 0;
		}
	}

	/**
	 * Live popups drift down 6 pixels per tick on a 320-pixel screen, scaled by screen height, and
	 * free their slot when their 500 runs out.
	 */
	private void updateSkidPopups(long e) {
		for (int i = 0; i < popupKinds.length; i++) {
			if (popupKinds[i] != -1 && popupTimers[i] > 0
					&& popupValues[i] > 0) {
				popupTimers[i] -= e;
				popupY[i] += (MainCanvas.screenHeight * 6) / 320;
				if (popupTimers[i] <= 0) {
					popupTimers[i] = 0;
					popupKinds[i] = -1;
					popupValues[i] = 0;
				}
			}
		}
	}

	/**
	 * Drives the results panel once raceOver is set. Phase 0 waits; phase 1 counts the score;
	 * phase 2 shows payout rows 1 to 3 and then, in row 4, merges the columns and counts the
	 * total; phase 3 counts the coin balance; phase 4 raises the finish strip. From phase 5 it
	 * waits for a chosen action and lowers the strip before acting.
	 */
	private void updateResults(long e) {
		if (raceOver) {
			if (phase < 5) {
				if (phase == 1) {
					if (distanceShown != distanceScore) {
						// Each counter moves by an eighth of its target per tick, at least 1.
						// Example: a score of 100 counts 12, 24, ... 96, then clamps at 100 on the
						// ninth tick.
						int step = distanceScore >> 3;
						if (step < 1) {
							step = 1;
						}
						distanceShown += step;
						if (distanceShown >= distanceScore) {
							distanceShown = distanceScore;
							phaseTimer = 0;
						}
						return;
					}
				} else if (phase == 2) {
					if (resultRow != 0) {
						if (resultRow == 1) {
							if (distanceBonusShown != distanceBonus) {
								int step = distanceBonus >> 3;
								if (step < 1) {
									step = 1;
								}
								distanceBonusShown += step;
								if (distanceBonusShown >= distanceBonus) {
									distanceBonusShown = distanceBonus;
									phaseTimer = 0;
								}
								return;
							}
						} else if (resultRow == 2) {
							if (nearMissShown != nearMissBonus) {
								int step = nearMissBonus >> 3;
								if (step < 1) {
									step = 1;
								}
								nearMissShown += step;
								if (nearMissShown >= nearMissBonus) {
									nearMissShown = nearMissBonus;
									phaseTimer = 0;
								}
								return;
							}
						} else if (resultRow == 3) {
							if (coinsBonusShown != coinsBonus) {
								int step = coinsBonus >> 3;
								if (step < 1) {
									step = 1;
								}
								coinsBonusShown += step;
								if (coinsBonusShown >= coinsBonus) {
									coinsBonusShown = coinsBonus;
									phaseTimer = 0;
								}
								return;
							}
						} else if (resultRow == 4) {
							boolean animating = false;
							/* the three bonus columns merge into the total */
							if (resultXs[1] != resultXs[0] || resultXs[2] != resultXs[0] || resultXs[3] != resultXs[0]) {
								// Columns slide by a thirtieth of the smaller screen side per
								// tick.
								int step = MainCanvas.screenWidth <= MainCanvas.screenHeight ? MainCanvas.screenWidth / 30 : MainCanvas.screenHeight / 30;
								for (int i = 1; i < resultXs.length; i++) {
									if (resultXs[i] < resultXs[0]) {
										resultXs[i] += step;
										if (resultXs[i] > resultXs[0]) {
											resultXs[i] = resultXs[0];
										}
									} else if (resultXs[i] > resultXs[0]) {
										resultXs[i] -= step;
										if (resultXs[i] < resultXs[0]) {
											resultXs[i] = resultXs[0];
										}
									}
								}
								animating = true;
							}
							if (totalShown != totalBonus) {
								int step = totalBonus >> 3;
								if (step < 1) {
									step = 1;
								}
								totalShown += step;
								if (totalShown >= totalBonus) {
									totalShown = totalBonus;
									phaseTimer = 0;
								}
								animating = true;
							}
							if (animating) {
								return;
							}
						}
					}
				} else if (phase == 3) {
					// The balance grows by coinsStep per tick and is clamped at Profile.coins.
					if (coinsShown != Profile.coins) {
						if (coinsShown < Profile.coins && (coinsShown += coinsStep) > Profile.coins) {
							coinsShown = Profile.coins;
							phaseTimer = 0;
						}
						return;
					}
				} else if (phase == 4) {
					if (finishY != finishTarget) {
						// The strip rises at twice the panel slide speed.
						finishY -= scrollStep << 1;
						if (finishY < finishTarget) {
							finishY = finishTarget;
							return;
						}
					} else {
						phase++;
					}
					return;
				}
				// Reached only once the current counter is done: waits 500, then moves to the next
				// payout row while in phase 2 or else to the next phase.
				phaseTimer += e;
				if (phaseTimer >= 500) {
					phaseTimer -= 500;
					if (phase == 2 && resultRow < 4) {
						resultRow++;
						return;
					}
					phase++;
					return;
				}
			} else {
				if (actionPending) {
					if (finishY != MainCanvas.screenHeight) {
						finishY += scrollStep << 1;
						if (finishY > MainCanvas.screenHeight) {
							finishY = MainCanvas.screenHeight;
						}
					}
					if (finishY == MainCanvas.screenHeight) {
						actionPending = false;
						// The shop choice opens the shop on the car list (count 0); racing again
						// keeps the layout and starts the race over.
						if (pendingAction == 1) {
							levelSelector.count = 0;
							changeState(1, 4, false);
							return;
						}
						if (pendingAction == 2) {
							startRace(true);
							changeState(2, 0, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts one results choice: the first call hides the header and records the action, and
	 * later calls are ignored until the next race end clears pendingAction.
	 */
	private void beginTransition(int action) {
		if (pendingAction == 0 && !actionPending) {
			hideHeader();
			pendingAction = action;
			actionPending = true;
		}
	}

	/**
	 * Draws in layers: the road tiles on the driving and results pages once paused is false,
	 * otherwise a black fill; then the current page; then the side panels that page uses. In
	 * g.drawImage, anchor 20 is TOP|LEFT and 17 is TOP|HCENTER as MIDP Graphics defines them.
	 */
	public final void paint(Graphics g) {
		if (state == 2 && (substate == 0 || substate == 1) && !paused) {
			if (roadTiles[skinIndex] != null) {
				// Tile position is worked out once, on the first race frame.
				if (tileHeight == 0) {
					tileX = (MainCanvas.screenWidth >> 1) - (roadTiles[skinIndex].getWidth() >> 1);
					tileHeight = roadTiles[skinIndex].getHeight();
				}
				for (int i = 0; i < tileRows; i++) {
					g.drawImage(roadTiles[skinIndex], tileX + shakeX, i * tileHeight + roadScrollA + shakeY, 20);
					g.drawImage(roadTiles[skinIndex], tileX + shakeX, i * tileHeight + roadScrollB + shakeY, 20);
				}
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		switch (state) {
		case 0:
			switch (substate) {
			case 2:
				g.drawImage(logoImage, (MainCanvas.screenWidth >> 1) - (logoImage.getWidth() >> 1),
						(MainCanvas.screenHeight >> 1) - (logoImage.getHeight() >> 1), 20);
				break;
			case 3:
				for (int i = 0; i < 6; i++) {
					// Box i is drawn once lapIndex reaches i, so boxes pop in one by one; the
					// chosen box bobs only after all six are out, and frame i gives each box its
					// own picture.
					if (lapIndex >= i) {
						int offset = 0;
						if (i == menuIndex && lapIndex == lapCount) {
							offset = bobOffset;
						}
						boxSprite.setFrame(i);
						boxSprite.setPosition(hudBoxes[i].x + offset, hudBoxes[i].y);
						boxSprite.paint(g);
					}
				}
				break;
			case 4:
				paintMessage(g, messageRect);
				break;
			}
			break;
		case 1:
			switch (substate) {
			case 0:
				paintTitle(g);
				for (int i = 0; i < menuRects.length; i++) {
					boolean selected = i == selection;
					// The selected item gets the panel image behind its label.
					if (selected) {
						g.drawImage(panelImage, menuRects[i].x, menuRects[i].centerY() - (panelImage.getHeight() >> 1), 20);
					}
					textX = menuRects[i].centerX() - (font.measureText(menuLabels[i].toCharArray()) >> 1);
					textY = menuRects[i].centerY() - (font.getLineHeight() >> 1);
					font.drawText(g, menuLabels[i].toCharArray(), textX, textY, 20);
				}
				break;
			case 1:
				paintRoadLabel(g, labelHelp);
				if (!busy) {
					// Each arrow shows only when there is more text in its direction.
					if (menuScroll > 0) {
						markerSprite.setFrame(0);
						markerSprite.setPosition(markRects[0].centerX() - (markerSprite.getWidth() >> 1),
								markRects[0].centerY() - (markerSprite.getHeight() >> 1));
						markerSprite.paint(g);
					}
					if (menuScroll < menuScrollMax) {
						markerSprite.setFrame(1);
						markerSprite.setPosition(markRects[1].centerX() - (markerSprite.getWidth() >> 1),
								markRects[1].centerY() - (markerSprite.getHeight() >> 1));
						markerSprite.paint(g);
					}
					// Lines are clipped to the panel and drawn only when they sit wholly inside
					// panelRect.
					g.setClip(0, panelTop, MainCanvas.screenWidth, panelHeight);
					for (int i = 0; i < textBlock.getLineCount(); i++) {
						int y;
						if (font != null && (y = panelTop + i * font.getLineHeight() - menuScroll) > panelRect.y
								&& y + font.getLineHeight() < panelRect.bottom()) {
							font.drawText(g, textBlock.getLine(i).toCharArray(), MainCanvas.screenWidth >> 1, y, 17);
						}
					}
					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				}
				break;
			case 2: {
				paintRoadLabel(g, labelAbout);
				// The logo and the two about lines (name, then version) are spread over a block
				// topBarHeight tall around the panel centre.
				int logoY = panelRect.centerY() - (topBarHeight >> 1);
				g.drawImage(logoImage, panelRect.centerX() - (logoImage.getWidth() >> 1), logoY, 20);
				int nameY = panelRect.centerY() + (topBarHeight >> 1) - (font.getLineHeight() << 1);
				String name = textBlock.getLine(0);
				font.drawText(g, name.toCharArray(), (MainCanvas.screenWidth >> 1) - (font.measureText(name.toCharArray()) >> 1), nameY, 20);
				int versionY = nameY + font.getLineHeight();
				String version = textBlock.getLine(1);
				if (font != null) {
					font.drawText(g, version.toCharArray(), (MainCanvas.screenWidth >> 1) - (font.measureText(version.toCharArray()) >> 1), versionY, 20);
				}
				break;
			}
			case 3:
				paintTitle(g);
				paintMessage(g, messageRect);
				break;
			case 4:
				paintRoad(g, false, true, true, false);
				if (levelSelector != null) {
					levelSelector.paint(g, 0, 0, scoreRect, coinsShown);
				}
				break;
			}
			break;
		case 2:
			switch (substate) {
			case 0:
			case 1:
				// Race layers from back to front: trails, lower snow layer, rear pedestrians,
				// rivals, car, front pedestrians, coin, popups, particles and the upper snow
				// layer.
				skidMarks.drawTrails(g, skinIndex, shakeX, shakeY, carSprites[carIndex].getWidth());
				smoke.drawTrailsSimple(g, shakeX, shakeY, carSprites[carIndex].getWidth());
				if (skinIndex == 3) {
					sparks.draw(g, 1, shakeX, shakeY);
				}
				paintPedestrians(g, true);
				for (int i = 0; i < 3; i++) {
					if (rivals[i].box != null && rivals[i].index != -1) {
						rivals[i].paint4(g, shakeX, shakeY);
					}
				}
				if (car != null) {
					car.paint(g, shake, shakeX, shakeY);
				}
				paintPedestrians(g, false);
				if (pickups != null) {
					pickups.paint(g, shakeX, shakeY);
				}
				for (int i = 0; i < popupKinds.length; i++) {
					if (popupKinds[i] != -1 && popupTimers[i] > 0 && popupValues[i] > 0) {
						/* pedestrian and coin popups carry a coin icon */
						if (popupKinds[i] == 1000 || popupKinds[i] == 2000) {
							int iconGap;
							if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
								iconGap = coinIcon.getWidth() >> 4;
							} else {
								iconGap = coinIcon.getWidth() >> 3;
							}
							String text = "+" + popupValues[i];
							int iconX = font.measureText(text.toCharArray()) + iconGap;
							// As + binds before >>, half is half of gap plus icon width, shifting
							// the text left so text and icon sit roughly centred on the popup x.
							int half = iconGap + coinIcon.getWidth() >> 1;
							font.drawText(g, text.toCharArray(), popupX[i] - half, popupY[i], 20);
							g.drawImage(coinIcon, popupX[i] - half + iconX,
									popupY[i] + (font.getLineHeight() >> 1) - (coinIcon.getHeight() >> 1), 20);
						} else {
							String text = "+" + popupValues[i];
							font.drawText(g, text.toCharArray(), popupX[i], popupY[i], 20);
						}
					}
				}
				scorePopups.paint(g);
				coinPopups.paint(g);
				if (skinIndex == 3) {
					sparks.draw(g, 0, shakeX, shakeY);
				}
				break;
			}
			// The pedals show frames 2 and 3 while held; pedals, handbrake and corner image are
			// drawn only while the car is intact.
			switch (substate) {
			case 0:
				if (!crashed && !raceOver) {
					if (car.leftHeld) {
						pedalSprite.setFrame(2);
					} else {
						pedalSprite.setFrame(0);
					}
					pedalSprite.setPosition(pedalRects[0].x, pedalRects[0].y);
					pedalSprite.paint(g);
					if (car.rightHeld) {
						pedalSprite.setFrame(3);
					} else {
						pedalSprite.setFrame(1);
					}
					pedalSprite.setPosition(pedalRects[1].x, pedalRects[1].y);
					pedalSprite.paint(g);
					if (car.releasing) {
						handbrakeSprite.setFrame(1);
					} else {
						handbrakeSprite.setFrame(0);
					}
					handbrakeSprite.setPosition(handbrakeRect.x, handbrakeRect.y);
					handbrakeSprite.paint(g);
					g.drawImage(cornerImage, MainCanvas.screenWidth - cornerImage.getWidth(),
							MainCanvas.screenHeight - cornerImage.getHeight(), 20);
				}
				paintRoad(g, true, true, false, true);
				break;
			case 1:
				if (raceOver) {
					paintResults(g);
				}
				paintFinish(g);
				break;
			case 2:
				paintPauseMenu(g);
				break;
			case 3:
				paintTitle(g);
				paintMessage(g, messageRect);
				break;
			case 4:
				paintTutorial(g);
				if (gameOver) {
					int centerX = MainCanvas.screenWidth >> 1;
					// The done box sits halfway between the tutorial road's bottom and the
					// handbrake, pulled up if it would overlap the handbrake.
					int centerY = roadCenterY + (roadHeight >> 1) + (handbrakeRect.y - (roadCenterY + (roadHeight >> 1)) >> 1);
					int boxWidth = panelRect.width;
					int boxHeight = font.getLineHeight() << 2;
					if (centerY + (boxHeight >> 1) > handbrakeRect.y) {
						centerY = handbrakeRect.y - (boxHeight >> 1);
					}
					g.setColor(0);
					g.fillRect(centerX - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight);
					font.drawText(g, labelTutorialDone.toCharArray(), centerX, centerY - (font.getLineHeight() >> 1), 17);
				}
				break;
			}
			break;
		}

		/* side panels with the soft key icons */
		switch (state) {
		case 0:
			switch (substate) {
			case 3:
				paintLeftPanel(g);
				return;
			case 4:
				paintLeftPanel(g);
				break;
			default:
				return;
			}
			break;
		case 1:
			switch (substate) {
			case 0:
				paintLeftPanel(g);
				break;
			case 1:
			case 2:
			case 4:
				paintRightPanel(g);
				return;
			case 3:
				paintLeftPanel(g);
				break;
			default:
				return;
			}
			break;
		case 2:
			switch (substate) {
			case 0:
				return;
			case 2:
				paintLeftPanel(g);
				return;
			case 3:
				paintLeftPanel(g);
				break;
			case 4:
				break;
			default:
				return;
			}
			break;
		default:
			return;
		}
		paintRightPanel(g);
	}

	/**
	 * Lays out the results panel top to bottom: title, score label and value, a divider, a row of
	 * star icons or the total label, the payout numbers, a second divider, and the coin label with
	 * the balance. Items appear as phase and resultRow advance. The many screen-height and Spanish
	 * cases move these rows by a pixel or a fraction of a line.
	 */
	private void paintResults(Graphics g) {
		paintRoad(g, true, true, false, false);
		int boxWidth = panelRect.width;
		int centerX = panelRect.centerX();
		int centerY = panelRect.centerY();
		paintBox(g, centerX, centerY, boxWidth, panelRect.height);
		// lineFix tightens rows by a pixel on screens 220 tall or less and on 260-pixel screens.
		int lineFix = 0;
		if (MainCanvas.screenHeight < 160) {
			lineFix = 1;
		} else if (MainCanvas.screenHeight <= 220) {
			lineFix = 1;
		} else if (MainCanvas.screenHeight == 260) {
			lineFix = 1;
		}
		int titleY = centerY - (summaryTop >> 1);
		if (Resources.language.compareTo("es") == 0 && MainCanvas.screenHeight >= 160) {
			if (MainCanvas.screenHeight == 160) {
				titleY++;
			} else if (MainCanvas.screenHeight < 200) {
				titleY += font.getLineHeight() >> 2;
			} else if (MainCanvas.screenHeight < 220) {
				titleY += font.getLineHeight() >> 2;
			} else if (MainCanvas.screenHeight == 220) {
				titleY++;
			}
		}
		if (MainCanvas.screenHeight == 260) {
			titleY -= font.getLineHeight() >> 2;
		} else if (MainCanvas.screenHeight == 224) {
			titleY -= font.getLineHeight() >> 3;
		}
		int gap = font.getLineHeight() >> 2;
		if (MainCanvas.screenHeight < 160) {
			gap = 0;
		} else if (MainCanvas.screenHeight == 160) {
			gap = 1;
		} else if (MainCanvas.screenHeight < 200) {
			if (Resources.language.compareTo("es") == 0) {
				gap = (font.getLineHeight() >> 2) - 1;
			} else {
				gap = font.getLineHeight() >> 2;
			}
		} else if (MainCanvas.screenHeight < 220) {
			if (Resources.language.compareTo("es") == 0) {
				gap = 1;
			} else {
				gap = (font.getLineHeight() >> 2) - 1;
			}
		} else if (MainCanvas.screenHeight == 260) {
			gap = 2;
		} else if (MainCanvas.screenHeight == 224) {
			gap = 1;
		}
		if (Resources.language.compareTo("es") == 0) {
			int offset = 0;
			if (MainCanvas.screenHeight == 160) {
				offset = (font.getLineHeight() >> 2) + 1;
			} else if (MainCanvas.screenHeight < 160) {
				offset = font.getLineHeight() >> 1;
			} else if (MainCanvas.screenHeight < 200) {
				offset = font.getLineHeight() >> 1;
			} else if (MainCanvas.screenHeight < 220) {
				offset = (font.getLineHeight() >> 1) + (font.getLineHeight() >> 2);
			} else if (MainCanvas.screenHeight == 220) {
				offset = font.getLineHeight() >> 1;
			}
			int tweak = 0;
			if (MainCanvas.screenHeight <= 160) {
				tweak = 1;
			} else if (MainCanvas.screenHeight < 200) {
				tweak = 1;
			} else if (MainCanvas.screenHeight < 220) {
				tweak = 0;
			} else if (MainCanvas.screenHeight >= 640) {
				tweak = 2;
			}
			// In Spanish the title is split over two fixed lines.
			String first = "FINAL";
			String second = "DE LA PARTIDA";
			font.drawText(g, first.toCharArray(), centerX, titleY - (font.getLineHeight() >> 1) + offset + tweak + 1, 17);
			font.drawText(g, second.toCharArray(), centerX, titleY + (font.getLineHeight() >> 1) + offset - tweak, 17);
		} else {
			int offset = 0;
			if (MainCanvas.screenHeight == 160) {
				offset = (font.getLineHeight() >> 2) + 1;
			} else if (MainCanvas.screenHeight < 160) {
				offset = font.getLineHeight() >> 1;
			} else if (MainCanvas.screenHeight < 200) {
				offset = font.getLineHeight() >> 1;
			} else if (MainCanvas.screenHeight < 220) {
				offset = (font.getLineHeight() >> 1) + (font.getLineHeight() >> 2) - 1;
			} else if (MainCanvas.screenHeight == 220) {
				offset = font.getLineHeight() >> 1;
			}
			font.drawText(g, labelGameOver.toCharArray(), centerX, titleY + offset, 17);
		}
		int scoreY = titleY + ((font.getLineHeight() << 1) + (gap << 1));
		if (Resources.language.compareTo("es") == 0) {
			if (MainCanvas.screenHeight < 160) {
				scoreY += font.getLineHeight() >> 2;
			} else if (MainCanvas.screenHeight != 160) {
				if (MainCanvas.screenHeight < 200) {
					scoreY += font.getLineHeight() >> 2;
				} else if (MainCanvas.screenHeight < 220) {
					scoreY += font.getLineHeight() >> 1;
				}
			}
		}
		if (MainCanvas.screenHeight == 260) {
			if (Resources.language.compareTo("es") == 0) {
				scoreY -= font.getLineHeight() >> 3;
			} else {
				scoreY -= font.getLineHeight() >> 2;
			}
		} else if (MainCanvas.screenHeight == 224) {
			scoreY -= font.getLineHeight() >> 3;
		}
		if (phase >= 1) {
			font.drawText(g, labelScore.toCharArray(), centerX, scoreY, 17);
			int valueY = scoreY + (font.getLineHeight() + gap + (gap >> 1));
			int nudge = 0;
			if (MainCanvas.screenHeight <= 160) {
				nudge = 1;
			}
			smallFont.drawText(g, (distanceShown + "").toCharArray(), centerX, valueY + nudge, 17);
		}
		int lineY = scoreY + (font.getLineHeight() + gap + (gap >> 1)) + (smallFont.getLineHeight() + gap);
		int thickness;
		if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
			thickness = 3;
		} else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 400) {
			thickness = 2;
		} else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 400) {
			thickness = 2;
		} else {
			thickness = 1;
		}
		// Dividers span seven eighths of the panel; a 200-wide panel gives 175.
		int lineWidth = panelRect.width - (panelRect.width >> 3);
		g.setColor(16777215);
		int lineGap = font.getLineHeight() >> 2;
		if (MainCanvas.screenHeight <= 160) {
			lineGap = font.getLineHeight() >> 1;
		}
		g.fillRect(centerX - (lineWidth >> 1), lineY + lineGap - lineFix, lineWidth, thickness);
		g.fillRect(centerX - (lineWidth >> 1),
				lineY + font.getLineHeight() * 3 + (font.getLineHeight() >> 2) + (gap << 1) - (lineFix << 2), lineWidth, thickness);
		int bonusY = lineY + (font.getLineHeight() - (lineFix << 1));
		int iconGap;
		if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
			iconGap = coinIcon.getWidth() >> 3;
		} else {
			iconGap = coinIcon.getWidth() >> 2;
		}
		if (phase >= 2) {
			if (resultRow >= 4) {
				font.drawText(g, labelTotal.toCharArray(), centerX, bonusY, 17);
			} else {
				// Stars mark the three columns before they merge.
				starSprite.setFrame(0);
				starSprite.setPosition(resultXs[1] - (starSprite.getWidth() >> 1),
						bonusY + font.getLineHeight() - starSprite.getHeight());
				starSprite.paint(g);
				starSprite.setFrame(2);
				starSprite.setPosition(resultXs[2] - (starSprite.getWidth() >> 1),
						bonusY + font.getLineHeight() - starSprite.getHeight());
				starSprite.paint(g);
				starSprite.setFrame(1);
				starSprite.setPosition(resultXs[3] - (starSprite.getWidth() >> 1),
						bonusY + font.getLineHeight() - starSprite.getHeight());
				starSprite.paint(g);
			}
			int rowY = bonusY + (font.getLineHeight() + gap - lineFix);
			String totalText = totalShown + "";
			String totalMax = totalBonus + "";
			// Each width is measured from the final value and the text is anchored where that
			// value would end, so the number's right edge stays put while it counts up.
			int totalWidth = font.measureText(totalMax.toCharArray());
			int totalSpan = totalWidth + iconGap + coinIcon.getWidth();
			String distanceText = distanceBonusShown + "";
			String distanceMax = distanceBonus + "";
			int distanceWidth = font.measureText(distanceMax.toCharArray());
			int distanceSpan = distanceWidth + iconGap + coinIcon.getWidth();
			String nearMissText = nearMissShown + "";
			String nearMissMax = nearMissBonus + "";
			int nearMissWidth = font.measureText(nearMissMax.toCharArray());
			int nearMissSpan = nearMissWidth + iconGap + coinIcon.getWidth();
			String coinsText = coinsBonusShown + "";
			String coinsMax = coinsBonus + "";
			int coinsWidth = font.measureText(coinsMax.toCharArray());
			int coinsSpan = coinsWidth + iconGap + coinIcon.getWidth();
			// The total replaces the three columns only once they have merged onto the centre.
			if (resultRow >= 4 && (resultRow != 4
					|| resultXs[1] == resultXs[0] && resultXs[2] == resultXs[0] && resultXs[3] == resultXs[0])) {
				font.drawText(g, totalText.toCharArray(), resultXs[0] - (totalSpan >> 1) + totalWidth, rowY, 24);
				g.drawImage(coinIcon, resultXs[0] + (totalSpan >> 1),
						rowY + (font.getLineHeight() >> 1) - (coinIcon.getHeight() >> 1), 24);
			} else {
				if (resultRow >= 1) {
					font.drawText(g, distanceText.toCharArray(), resultXs[1] - (distanceSpan >> 1) + distanceWidth, rowY, 24);
					g.drawImage(coinIcon, resultXs[1] + (distanceSpan >> 1),
							rowY + (font.getLineHeight() >> 1) - (coinIcon.getHeight() >> 1), 24);
				}
				if (resultRow >= 2) {
					font.drawText(g, nearMissText.toCharArray(), resultXs[2] - (nearMissSpan >> 1) + nearMissWidth, rowY, 24);
					g.drawImage(coinIcon, resultXs[2] + (nearMissSpan >> 1),
							rowY + (font.getLineHeight() >> 1) - (coinIcon.getHeight() >> 1), 24);
				}
				if (resultRow >= 3) {
					font.drawText(g, coinsText.toCharArray(), resultXs[3] - (coinsSpan >> 1) + coinsWidth, rowY, 24);
					g.drawImage(coinIcon, resultXs[3] + (coinsSpan >> 1),
							rowY + (font.getLineHeight() >> 1) - (coinIcon.getHeight() >> 1), 24);
				}
			}
		}
		int coinsY = bonusY + (font.getLineHeight() + gap - lineFix) + (font.getLineHeight() << 1);
		if (MainCanvas.screenHeight <= 160) {
			coinsY -= font.getLineHeight() >> 2;
		}
		// The balance line counts toward Profile.coins with a coin icon after it.
		if (phase >= 3) {
			font.drawText(g, labelCoins.toCharArray(), centerX, coinsY - lineFix * 3, 17);
			int rowY = coinsY + (font.getLineHeight() + gap - (lineFix << 2));
			String shownText = coinsShown + "";
			String totalText = Profile.coins + "";
			int totalWidth = font.measureText(totalText.toCharArray());
			int span = totalWidth + iconGap + coinIcon.getWidth();
			font.drawText(g, shownText.toCharArray(), centerX - (span >> 1) + totalWidth, rowY, 24);
			g.drawImage(coinIcon, centerX - (span >> 1) + totalWidth + iconGap,
					rowY + (font.getLineHeight() >> 1) - (coinIcon.getHeight() >> 1), 20);
		}
	}

	/**
	 * Draws the left soft-key panel pushed left by leftSlide and, as a side effect, asks it to
	 * slide in unless a page change is under way.
	 */
	private void paintLeftPanel(Graphics g) {
		if (!leftSlideIn && !transitioning) {
			leftSlideIn = true;
		}
		int x = -leftSlide;
		int y = MainCanvas.screenHeight - dashSprite.getHeight();
		dashSprite.setFrame(1);
		dashSprite.setPosition(x, y);
		dashSprite.paint(g);
		int dx = iconSprite.getWidth() >> 3;
		int dy = iconSprite.getHeight() >> 3;
		iconSprite.setFrame(9);
		iconSprite.setPosition(x + (dashSprite.getWidth() >> 1) - (iconSprite.getWidth() >> 1) - dx,
				y + (dashSprite.getHeight() >> 1) - (iconSprite.getHeight() >> 1) + dy);
		iconSprite.paint(g);
	}

	/**
	 * Draws the right panel with its icon frame chosen by page; it asks to slide in except on the
	 * driving page after a crash or race end, and on the tutorial after its done box has appeared.
	 */
	private void paintRightPanel(Graphics g) {
		if (state != 2 || substate != 0 || !crashed && !raceOver) {
			if (state == 2 && substate == 4) {
				if (!rightSlideIn && !transitioning && !gameOver) {
					rightSlideIn = true;
				}
			} else if (!rightSlideIn && !transitioning) {
				rightSlideIn = true;
			}
		}
		int x = MainCanvas.screenWidth - dashSprite.getWidth() + rightSlide;
		int y = MainCanvas.screenHeight - dashSprite.getHeight();
		dashSprite.setFrame(0);
		dashSprite.setPosition(x, y);
		dashSprite.paint(g);
		int dx = iconSprite.getWidth() >> 3;
		int dy = iconSprite.getHeight() >> 3;
		switch (state) {
		case 0:
			iconSprite.setFrame(5);
			break;
		case 1:
			if (substate == 0) {
				iconSprite.setFrame(10);
				break;
			}
			if (substate == 3) {
				iconSprite.setFrame(5);
				break;
			}
			iconSprite.setFrame(6);
			break;
		case 2:
			if (substate != 3 && substate != 1) {
				iconSprite.setFrame(6);
				break;
			}
			iconSprite.setFrame(5);
			break;
		}
		iconSprite.setPosition(x + (dashSprite.getWidth() >> 1) - (iconSprite.getWidth() >> 1) + dx,
				y + (dashSprite.getHeight() >> 1) - (iconSprite.getHeight() >> 1) + dy);
		iconSprite.paint(g);
	}

	/**
	 * Title at the top and overlay centred, behind the menus and prompts.
	 */
	private void paintTitle(Graphics g) {
		g.drawImage(overlayImage, (MainCanvas.screenWidth >> 1) - (overlayImage.getWidth() >> 1),
				(MainCanvas.screenHeight >> 1) - (overlayImage.getHeight() >> 1), 20);
		g.drawImage(titleImage, (MainCanvas.screenWidth >> 1) - (titleImage.getWidth() >> 1), 0, 20);
	}

	/**
	 * Draws the tutorial road, car and controls; here a held pedal shows frame 0 or 1. While the
	 * hint is on, the digit of the expected key sits above its control.
	 */
	private void paintTutorial(Graphics g) {
		paintRoadLabel(g, labelTutorial);
		g.setClip(0, roadCenterY - (roadHeight >> 1), MainCanvas.screenWidth, roadHeight);
		g.setColor(16777215);
		for (int i = 0; i < 6; i++) {
			g.drawImage(stripeImage, stripeX[0], stripeY[i], 17);
			g.drawImage(stripeImage, stripeX[1], stripeY[i], 17);
		}
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		carSprites[carIndex].setFrame(0);
		carSprites[carIndex].setPosition(steerX - (carSprites[carIndex].getWidth() >> 1),
				roadCenterY - (carSprites[carIndex].getHeight() >> 1) + (carSprites[carIndex].getHeight() >> 4));
		carSprites[carIndex].paint(g);
		if (car.leftHeld) {
			pedalSprite.setFrame(0);
		} else {
			pedalSprite.setFrame(2);
		}
		pedalSprite.setPosition(pedalRects[0].x, pedalRects[0].y);
		pedalSprite.paint(g);
		if (car.rightHeld) {
			pedalSprite.setFrame(1);
		} else {
			pedalSprite.setFrame(3);
		}
		pedalSprite.setPosition(pedalRects[1].x, pedalRects[1].y);
		pedalSprite.paint(g);
		if (car.releasing) {
			handbrakeSprite.setFrame(0);
		} else {
			handbrakeSprite.setFrame(1);
		}
		handbrakeSprite.setPosition(handbrakeRect.x, handbrakeRect.y);
		handbrakeSprite.paint(g);
		if (blinkOn) {
			int hintY = handbrakeRect.y - font.getLineHeight();
			if (pedalTarget == 0) {
				font.drawText(g, "4".toCharArray(), pedalRects[0].centerX(), hintY, 17);
				return;
			}
			if (pedalTarget == 1) {
				font.drawText(g, "6".toCharArray(), pedalRects[1].centerX(), hintY, 17);
				return;
			}
			if (pedalTarget == 2) {
				font.drawText(g, "8".toCharArray(), handbrakeRect.centerX(), hintY, 17);
			}
		}
	}

	/**
	 * Pause menu: title plus the two options, the selected one on the panel image.
	 */
	private void paintPauseMenu(Graphics g) {
		paintTitle(g);
		for (int i = 0; i < optionRects.length; i++) {
			boolean selected = i == selection;
			if (selected) {
				g.drawImage(panelImage, optionRects[i].x, optionRects[i].centerY() - (panelImage.getHeight() >> 1), 20);
			}
			textX = optionRects[i].centerX() - (font.measureText(optionLabels[i].toCharArray()) >> 1);
			textY = optionRects[i].centerY() - (font.getLineHeight() >> 1);
			font.drawText(g, optionLabels[i].toCharArray(), textX, textY, 20);
		}
	}

	/**
	 * From phase 4 the strip is tiled across the width, with the continue button in its middle and
	 * a right panel riding on it.
	 */
	private void paintFinish(Graphics g) {
		if (raceOver && phase >= 4) {
			if (finishImage.getWidth() < MainCanvas.screenWidth) {
				int count = MainCanvas.screenWidth / finishImage.getWidth();
				if (MainCanvas.screenWidth % finishImage.getWidth() != 0) {
					count++;
				}
				for (int i = 0; i < count; i++) {
					g.drawImage(finishImage, i * finishImage.getWidth(), finishY, 20);
				}
			} else {
				g.drawImage(finishImage, 0, finishY, 20);
			}
			// H - finishTarget equals the strip height, so buttonY is the strip's vertical middle.
			int buttonY = finishY + (MainCanvas.screenHeight - finishTarget >> 1);
			g.drawImage(panelImage, scoreRect.x, buttonY - (panelImage.getHeight() >> 1), 20);
			font.drawText(g, labelContinue.toCharArray(), scoreRect.centerX(), buttonY - (font.getLineHeight() >> 1), 17);
			int x = MainCanvas.screenWidth - dashSprite.getWidth();
			int y = finishY + finishImage.getHeight() - dashSprite.getHeight();
			dashSprite.setFrame(0);
			dashSprite.setPosition(x, y);
			dashSprite.paint(g);
			int dx = iconSprite.getWidth() >> 3;
			int dy = iconSprite.getHeight() >> 3;
			iconSprite.setFrame(7);
			iconSprite.setPosition(x + (dashSprite.getWidth() >> 1) - (iconSprite.getWidth() >> 1) + dx,
					y + (dashSprite.getHeight() >> 1) - (iconSprite.getHeight() >> 1) + dy);
			iconSprite.paint(g);
		}
	}

	/**
	 * Tiles the header image across the width, adding one copy for any remainder: 240 wide with a
	 * 100-wide image needs 3 copies. The label is centred on the header's lower band.
	 */
	private void paintRoadLabel(Graphics g, String label) {
		if (roadImage.getWidth() < MainCanvas.screenWidth) {
			int count = MainCanvas.screenWidth / roadImage.getWidth();
			if (MainCanvas.screenWidth % roadImage.getWidth() != 0) {
				count++;
			}
			for (int i = 0; i < count; i++) {
				g.drawImage(roadImage, i * roadImage.getWidth(), roadY, 20);
			}
		} else {
			g.drawImage(roadImage, 0, roadY, 20);
		}
		int labelY = roadY + roadImage.getHeight() - (panelImage.getHeight() >> 1) - (font.getLineHeight() >> 2);
		font.drawText(g, label.toCharArray(), MainCanvas.screenWidth >> 1, labelY - (font.getLineHeight() >> 1), 17);
	}

	/**
	 * Draws the header bar: the speed on the left, the 2X score note in the middle while it
	 * applies, and either the coin balance or the race score on the right.
	 */
	private void paintRoad(Graphics g, boolean showSpeed, boolean showHeader,
			boolean showCoins, boolean showMultiplier) {
		if (roadImage.getWidth() < MainCanvas.screenWidth) {
			int count = MainCanvas.screenWidth / roadImage.getWidth();
			if (MainCanvas.screenWidth % roadImage.getWidth() != 0) {
				count++;
			}
			for (int i = 0; i < count; i++) {
				g.drawImage(roadImage, i * roadImage.getWidth(), roadY, 20);
			}
		} else {
			g.drawImage(roadImage, 0, roadY, 20);
		}
		int rowY = roadY + roadImage.getHeight() - (panelImage.getHeight() >> 1) - (font.getLineHeight() >> 2);
		int margin = coinIcon.getWidth() >> 1;
		int spacing = coinIcon.getWidth() >> 3;
		if (showSpeed) {
			starSprite.setFrame(0);
			starSprite.setPosition(margin, rowY - (starSprite.getHeight() >> 1));
			starSprite.paint(g);
			int speedX = margin + (starSprite.getWidth() + (spacing << 1));
			// Speed reads 0 once crashed or after the race.
			int speed = car.speed;
			if (crashed || raceOver) {
				speed = 0;
			}
			drawNumber(g, speed, speedX, rowY - (font.getLineHeight() >> 1), 3, 0, false);
		}
		if (showMultiplier) {
			/* double score while driving in the left lanes */
			if (car.speed >= 100 && !crashed && !raceOver
					&& car.hitBox.centerX() + (car.hitBox.width >> 4) < MainCanvas.screenWidth >> 1) {
				int blockHeight = (coinIcon.getHeight() << 1) - (coinIcon.getHeight() >> 2);
				if ((MainCanvas.screenWidth < 480 || MainCanvas.screenHeight < 640)
						&& MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 480) {
					blockHeight += coinIcon.getHeight() >> 3;
				}
				int dx = 0;
				int dy = 0;
				if (MainCanvas.screenWidth < 176 || MainCanvas.screenHeight < 220) {
					dx = 1;
					dy = 1;
				}
				// The es, it and br languages shift the note right by a full or half space.
				if (Resources.language.compareTo("es") == 0) {
					dx += font.getSpaceWidth();
				} else if (Resources.language.compareTo("it") == 0 || Resources.language.compareTo("br") == 0) {
					dx += font.getSpaceWidth() >> 1;
				}
				int topY = rowY - (blockHeight >> 2);
				int bottomY = rowY + (blockHeight >> 2);
				font.drawText(g, "2X".toCharArray(), (MainCanvas.screenWidth >> 1) + dx,
						topY - (font.getLineHeight() >> 1) - dy, 17);
				font.drawText(g, labelScore.toCharArray(), (MainCanvas.screenWidth >> 1) + dx,
						bottomY - (font.getLineHeight() >> 1), 17);
			}
		}
		if (showCoins) {
			int iconX = MainCanvas.screenWidth - coinIcon.getWidth() - margin;
			g.drawImage(coinIcon, iconX, rowY - (coinIcon.getHeight() >> 1), 20);
			// The right-aligned balance ends just left of the coin icon.
			drawNumber(g, coinsShown, iconX - spacing, rowY - (font.getLineHeight() >> 1), -1, 1, false);
			return;
		}
		int scoreX = MainCanvas.screenWidth - margin;
		drawNumber(g, displayedScore, scoreX, rowY - (font.getLineHeight() >> 1), -1, 1, false);
	}

	/**
	 * Draws a number digit by digit; align 0 draws a fixed number of digits
	 * from x to the right, align 1 ends the number at x.
	 */
	private static void drawNumber(Graphics g, int value, int x, int y,
			int digits, int align, boolean zeroPad) {
		// half puts each digit in the middle of a zero-wide cell, so every digit takes the same
		// width.
		int half = font.measureText("0".toCharArray()) >> 1;
		int rest = value;
		int posX = x;
		// Fixed width: leading zeros stay blank but the last digit is always drawn. Example: 45 in
		// 3 digits uses divisors 100, 10, then 0, drawing a blank, 4 and 5; 0 gives two blanks and
		// 0.
		if (align == 0) {
			if (digits > 0) {
				boolean started = false;
				int divisor = 1;
				for (int i = 0; i < digits - 1; i++) {
					divisor *= 10;
				}
				for (int i = 0; i < digits; i++) {
					int digit;
					if (divisor >= 10) {
						digit = rest / divisor;
					} else {
						digit = rest;
					}
					if (!started && digit != 0 || !started && digit == 0 && i == digits - 1) {
						started = true;
					}
					if (started) {
						font.drawText(g, (digit + "").toCharArray(), posX + half, y, 17);
					}
					posX += font.measureText("0".toCharArray());
					rest -= digit * divisor;
					// Once the divisor would drop under 10 it becomes 0, so the next pass takes
					// the remainder as the last digit.
					if ((divisor /= 10) < 10) {
						divisor = 0;
					}
				}
				return;
			}
		} else if (align == 1) {
			// Counts the digits and finds the highest power of ten first. Example: 305 gives count
			// 3 and divisor 100; the digits 3, 0, 5 are drawn starting three cells left of x.
			int count = 1;
			int divisor = 1;
			do {
				if ((rest /= 10) > 0) {
					divisor *= 10;
					count++;
				}
			} while (rest > 0);
			int left = value;
			int digitX = x - font.measureText("0".toCharArray()) * count;
			for (int i = 0; i < count; i++) {
				int digit;
				if (divisor >= 10) {
					digit = left / divisor;
				} else {
					digit = left;
				}
				font.drawText(g, (digit + "").toCharArray(), digitX + half, y, 17);
				digitX += font.measureText("0".toCharArray());
				left -= digit * divisor;
				if ((divisor /= 10) < 10) {
					divisor = 0;
				}
			}
		}
	}

	/**
	 * Draws the message box, taller for more lines and shorter for fewer, with the lines centred
	 * in it; nothing shows while menu items are sliding.
	 */
	private void paintMessage(Graphics g, Rect r) {
		if (!itemsSliding) {
			int shift = 0;
			if (textBlock.getLineCount() >= 4) {
				shift = font.getLineHeight() >> 2;
			}
			if (textBlock.getLineCount() >= 5) {
				paintBox(g, r.centerX(), r.y - (font.getLineHeight() >> 1), r.width, r.height + (font.getLineHeight() >> 1));
			} else if (textBlock.getLineCount() >= 4) {
				paintBox(g, r.centerX(), r.y - (font.getLineHeight() >> 2), r.width, r.height + (font.getLineHeight() >> 2));
			} else if (textBlock.getLineCount() >= 3) {
				paintBox(g, r.centerX(), r.y + (font.getLineHeight() >> 2), r.width, r.height - (font.getLineHeight() >> 2));
			} else if (textBlock.getLineCount() >= 2) {
				paintBox(g, r.centerX(), r.y + (font.getLineHeight() >> 1), r.width, r.height - (font.getLineHeight() >> 1));
			} else {
				paintBox(g, r.centerX(), r.y + font.getLineHeight(), r.width, r.height - font.getLineHeight());
			}
			int total = font.getLineHeight() * textBlock.getLineCount();
			int lineY = r.centerY() - (total >> 1) - shift;
			for (int i = 0; i < textBlock.getLineCount(); i++) {
				font.drawText(g, textBlock.getLine(i).toCharArray(), r.centerX(), lineY, 17);
				lineY += font.getLineHeight();
			}
		}
	}

	/**
	 * Fills a black box centred on x and y, reusing one Rect.
	 */
	private void paintBox(Graphics g, int x, int y, int width, int height) {
		if (tipRect == null) {
			tipRect = new Rect(x - (width >> 1), y - (height >> 1), width, height);
		} else {
			if (tipRect.x != x - (width >> 1)) {
				tipRect.x = x - (width >> 1);
			}
			if (tipRect.y != y - (height >> 1)) {
				tipRect.y = y - (height >> 1);
			}
			if (tipRect.width != width) {
				tipRect.width = width;
			}
			if (tipRect.height != height) {
				tipRect.height = height;
			}
		}
		g.setColor(0);
		g.fillRect(tipRect.x, tipRect.y, tipRect.width, tipRect.height);
	}

	/**
	 * Routes a key press by page: menu moves, page changes, shop purchases, pedal presses and
	 * skipping animations. Key codes 50, 52, 53, 54 and 56 are accepted alongside the matching
	 * KeyInput actions; 52, 54 and 56 are the digits paintTutorial shows as hints.
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
		case 0:
			switch (substate) {
			case 2:
				// A key on the logo page shortens the rest of its wait to 100.
				if (countdown > 100) {
					countdown = 100;
					return;
				}
				break;
			case 3:
				// The grid takes input only once every box is out; fire picks the language.
				if (lapIndex == lapCount) {
					if (KeyInput.isFireKey(keyCode) || KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(53)) {
						changeState(0, 4, false);
						return;
					}
					if (KeyInput.isActionHeld(1) || KeyInput.isKeyHeld(50)) {
						moveMenuIndex(0);
						return;
					}
					if (KeyInput.isActionHeld(2) || KeyInput.isKeyHeld(56)) {
						moveMenuIndex(1);
						return;
					}
					if (KeyInput.isActionHeld(3) || KeyInput.isKeyHeld(52)) {
						moveMenuIndex(2);
						return;
					}
					if (KeyInput.isActionHeld(4) || KeyInput.isKeyHeld(54)) {
						moveMenuIndex(3);
						return;
					}
				}
				break;
			case 4:
				if (KeyInput.isFireKey(keyCode)) {
					enableSound();
					changeState(1, 0, false);
					return;
				}
				if (KeyInput.isBackKey(keyCode)) {
					disableSound();
					changeState(1, 0, false);
					return;
				}
				break;
			default:
				return;
			}
			break;
		case 1:
			switch (substate) {
			case 0:
				if (KeyInput.isBackKey(keyCode)) {
					changeState(1, 3, false);
					return;
				}
				// Items are help, about and play, in that order; play opens the shop.
				if (!itemsSliding && (KeyInput.isFireKey(keyCode) || KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(53))) {
					switch (selection) {
					case 0:
						changeState(1, 1, false);
						return;
					case 1:
						changeState(1, 2, false);
						break;
					case 2:
						changeState(1, 4, false);
						return;
					}
					return;
				}
				if (KeyInput.isActionHeld(1) || KeyInput.isKeyHeld(50)) {
					moveSelection(0);
					return;
				}
				if (KeyInput.isActionHeld(2) || KeyInput.isKeyHeld(56)) {
					moveSelection(1);
					return;
				}
				break;
			case 1:
				if (KeyInput.isBackKey(keyCode)) {
					changeState(1, 0, false);
					return;
				}
				break;
			case 2:
				if (KeyInput.isBackKey(keyCode)) {
					changeState(1, 0, false);
					return;
				}
				break;
			case 3:
				if (KeyInput.isBackKey(keyCode)) {
					changeState(1, 0, false);
					return;
				}
				if (KeyInput.isFireKey(keyCode)) {
					GameMidlet.quit();
					return;
				}
				break;
			case 4:
				// Back from the track list returns to the car list (count 0) rather than the main
				// menu.
				if (KeyInput.isBackKey(keyCode)) {
					if (levelSelector.mode == 0) {
						changeState(1, 0, false);
						return;
					}
					levelSelector.count = 0;
					changeState(1, 4, false);
					return;
				}
				// Keys are ignored while the pager is sliding.
				if (!levelSelector.slidingLeft && !levelSelector.slidingRight) {
					if (!KeyInput.isFireKey(keyCode) && !KeyInput.isActionHeld(5) && !KeyInput.isKeyHeld(53)) {
						if (KeyInput.isActionHeld(3) || KeyInput.isKeyHeld(52)) {
							levelSelector.slidePrevious();
							return;
						}
						if (KeyInput.isActionHeld(4) || KeyInput.isKeyHeld(54)) {
							levelSelector.slideNext();
							return;
						}
						break;
					}
					if (levelSelector.mode == 0) {
						// An owned car goes on to track choice. Otherwise the car is bought when
						// both the shown and the stored balance cover its price, which also resets
						// its best score and saves the profile.
						if (Profile.carsOwned[levelSelector.selectedIndex]) {
							levelSelector.count = 1;
							changeState(1, 4, false);
							return;
						}
						if (coinsShown >= ConfigTables.distanceThresholds[levelSelector.selectedIndex]) {
							if (Profile.coins >= ConfigTables.distanceThresholds[levelSelector.selectedIndex]) {
								Profile.coins -= ConfigTables.distanceThresholds[levelSelector.selectedIndex];
								setCoinsStep(ConfigTables.distanceThresholds[levelSelector.selectedIndex]);
								Profile.bestScores[levelSelector.selectedIndex] = -1;
								Profile.carsOwned[levelSelector.selectedIndex] = true;
								Profile.save();
							}
							return;
						}
					} else {
						// An owned track sets up the race and opens the tutorial while paused is
						// still set, else the driving page.
						if (Profile.tracksOwned[levelSelector.secondIndex]) {
							startRace(false);
							if (paused) {
								changeState(2, 4, false);
								return;
							}
							changeState(2, 0, false);
							return;
						}
						if (coinsShown >= ConfigTables.trackPrices[levelSelector.secondIndex]) {
							if (Profile.coins >= ConfigTables.trackPrices[levelSelector.secondIndex]) {
								Profile.coins -= ConfigTables.trackPrices[levelSelector.secondIndex];
								setCoinsStep(ConfigTables.trackPrices[levelSelector.secondIndex]);
								Profile.tracksOwned[levelSelector.secondIndex] = true;
								Profile.save();
							}
						}
					}
					return;
				}
				break;
			default:
				return;
			}
			break;
		case 2:
			switch (substate) {
			case 0:
				// Back opens the pause menu with resume selected; pedals respond only while the
				// car is on its base row.
				if (!crashed && !raceOver) {
					if (KeyInput.isBackKey(keyCode)) {
						if (!raceOver) {
							selection = 1;
							car.resetFlags();
							changeState(2, 2, false);
						}
						return;
					}
					if (car.hitBox.y == car.baseY) {
						if (KeyInput.isActionHeld(2) || KeyInput.isKeyHeld(56)) {
							pressBrake();
						}
						if (KeyInput.isActionHeld(3) || KeyInput.isKeyHeld(52)) {
							pressLeft();
						}
						if (KeyInput.isActionHeld(4) || KeyInput.isKeyHeld(54)) {
							pressRight();
							return;
						}
					}
				}
				break;
			case 1:
				// Once the strip is up: back goes to the shop, fire races again.
				if (phase >= 4) {
					if (!transitioning) {
						if (KeyInput.isBackKey(keyCode)) {
							beginTransition(1);
							return;
						}
						if (KeyInput.isFireKey(keyCode) || KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(53)) {
							beginTransition(2);
							return;
						}
					}
					break;
				}
				if (!KeyInput.isFireKey(keyCode) && !KeyInput.isActionHeld(5) && !KeyInput.isKeyHeld(53)) {
					break;
				}
				/* skip the result counting animation */
				if (phase < 4) {
					// Jumps straight to phase 4 with every counter, column and the coin balance at
					// its final value.
					phase = 4;
					resultRow = 4;
					if (distanceShown != distanceScore) {
						distanceShown = distanceScore;
					}
					if (distanceBonusShown != distanceBonus) {
						distanceBonusShown = distanceBonus;
					}
					if (nearMissShown != nearMissBonus) {
						nearMissShown = nearMissBonus;
					}
					if (coinsBonusShown != coinsBonus) {
						coinsBonusShown = coinsBonus;
					}
					if (resultXs[1] != resultXs[0] || resultXs[2] != resultXs[0] || resultXs[3] != resultXs[0]) {
						resultXs[1] = resultXs[0];
						resultXs[2] = resultXs[0];
						resultXs[3] = resultXs[0];
					}
					if (totalShown != totalBonus) {
						totalShown = totalBonus;
					}
					if (coinsShown != Profile.coins) {
						coinsShown = Profile.coins;
					}
				}
				return;
			case 2:
				// Resume clears the car flags and returns to the race; quit asks for confirmation
				// first.
				if (!itemsSliding && (KeyInput.isFireKey(keyCode) || KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(53))) {
					switch (selection) {
					case 0:
						changeState(2, 3, false);
						break;
					case 1:
						car.resetFlags();
						changeState(2, 0, false);
						return;
					}
					return;
				}
				if (KeyInput.isActionHeld(1) || KeyInput.isKeyHeld(50)) {
					moveSelection(0);
					return;
				}
				if (KeyInput.isActionHeld(2) || KeyInput.isKeyHeld(56)) {
					moveSelection(1);
					return;
				}
				break;
			case 3:
				if (KeyInput.isBackKey(keyCode)) {
					changeState(2, 2, false);
					return;
				}
				if (KeyInput.isFireKey(keyCode)) {
					// Leaving the race returns to the main menu with play selected.
					selection = 2;
					changeState(1, 0, false);
					return;
				}
				break;
			case 4:
				// Back leaves the tutorial for the shop; after the done box a key cuts the wait to
				// 100.
				if (!gameOver && KeyInput.isBackKey(keyCode)) {
					changeState(1, 4, false);
					return;
				}
				if (gameOver) {
					if (holdTimer > 100) {
						holdTimer = 100;
						return;
					}
					break;
				}
				if (KeyInput.isActionHeld(2) || KeyInput.isKeyHeld(56)) {
					pressBrake();
				}
				if (KeyInput.isActionHeld(3) || KeyInput.isKeyHeld(52)) {
					pressLeft();
				}
				if (KeyInput.isActionHeld(4) || KeyInput.isKeyHeld(54)) {
					pressRight();
				}
				break;
			}
			break;
		}
	}

	/**
	 * On the tutorial and driving pages releases end pedal moves; on the driving page after a
	 * crash or race end every pedal flag is cleared instead.
	 */
	public final void keyReleased(int keyCode) {
		if (state == 2 && substate == 4) {
			if ((KeyInput.isAction(3, keyCode) || keyCode == 52) && car.leftHeld) {
				releaseLeft();
			}
			if ((KeyInput.isAction(4, keyCode) || keyCode == 54) && car.rightHeld) {
				releaseRight();
			}
			if ((KeyInput.isAction(2, keyCode) || keyCode == 56) && car.releasing) {
				releaseBrake();
			}
		}
		if (state == 2 && substate == 0) {
			if (!crashed && !raceOver) {
				if ((KeyInput.isAction(3, keyCode) || keyCode == 52) && car.leftHeld) {
					releaseLeft();
				}
				if ((KeyInput.isAction(4, keyCode) || keyCode == 54) && car.rightHeld) {
					releaseRight();
				}
				if ((KeyInput.isAction(2, keyCode) || keyCode == 56) && car.releasing) {
					releaseBrake();
					return;
				}
			} else {
				if (car.leftHeld || car.leftPending) {
					car.leftHeld = false;
					car.leftPending = false;
				}
				if (car.rightHeld || car.rightPending) {
					car.rightHeld = false;
					car.rightPending = false;
				}
				if (car.releasing) {
					car.releasing = false;
				}
			}
		}
	}

	/**
	 * Moves the menu highlight with wraparound: up from 0 goes to the last item, down from the
	 * last goes to 0. Ignored while items slide or a page change is pending.
	 */
	private void moveSelection(int dir) {
		if (!itemsSliding && !transitioning) {
			switch (state) {
			case 1:
				if (substate == 0) {
					if (dir == 0) {
						if (selection > 0) {
							selection--;
							return;
						}
						selection = 2;
						return;
					}
					if (dir == 1) {
						selection = (selection + 1) % 3;
						return;
					}
				}
				break;
			case 2:
				if (substate == 2) {
					if (dir == 0) {
						if (selection > 0) {
							selection--;
							return;
						}
						selection = 1;
						return;
					}
					if (dir == 1) {
						selection = (selection + 1) % 2;
					}
				}
				break;
			}
		}
	}

	/**
	 * Moves through the two-column, three-row language grid without wrapping: up and down step by
	 * 2, left and right stay in the row. Example: 3 up becomes 1, 5 right stays 5.
	 */
	private void moveMenuIndex(int dir) {
		if (lapIndex == lapCount) {
			switch (dir) {
			case 0:
				if (menuIndex >= 2) {
					menuIndex -= 2;
					return;
				}
				break;
			case 1:
				if (menuIndex <= 3) {
					menuIndex += 2;
					return;
				}
				break;
			case 2:
				if (menuIndex % 2 == 1) {
					menuIndex--;
					return;
				}
				break;
			case 3:
				if (menuIndex % 2 == 0) {
					menuIndex++;
				}
				break;
			}
		}
	}

	/**
	 * Stores the sound choice in the profile and applies it to the audio player.
	 */
	private static void enableSound() {
		Profile.soundOn = true;
		MainCanvas.audio.setSoundOn(true);
	}

	private static void disableSound() {
		Profile.soundOn = false;
		MainCanvas.audio.setSoundOn(false);
	}

	/**
	 * Example: a change of 100 coins gives a step of 100 / 16 + 1 = 7 per tick.
	 */
	private static void setCoinsStep(int step) {
		coinsStep = (step >> 4) + 1;
	}

	/**
	 * Loads the profile, creates the two particle pools the race updates and draws, and starts on
	 * the loading step.
	 */
	public final void init() {
		Profile.load();
		scorePopups = new Particles();
		coinPopups = new Particles();
		state = 0;
		substate = 0;
	}

	/**
	 * Called on an interruption: input and sound stop, and a live race is switched straight into
	 * the pause menu without waiting for slides, with the header and panels reset to hidden.
	 */
	public final void pauseGame() {
		KeyInput.reset();
		car.clearFlags();
		if (state != 0) {
			MainCanvas.audio.stopAll();
			allowSteer = true;
			if (state == 2 && substate == 0 && !paused && !crashed && !raceOver) {
				selection = 1;
				nextState = state;
				nextSubstate = 2;
				applyPendingState();
				resetRoad();
				resetScroll();
				car.resetFlags();
			}
		}
	}

	/**
	 * On return only the driving page gets its race tick back; every other page keeps allowSteer
	 * true.
	 */
	public final void resumeGame() {
		KeyInput.reset();
		car.clearFlags();
		if (state != 0) {
			allowSteer = true;
			if (state == 2 && substate == 0) {
				allowSteer = false;
			}
			car.resetFlags();
		}
	}

	/**
	 * Builds the menu layout once the language is known: frees the language box sprite, clears
	 * scores, places menu and pause items, the help panel and arrows, the about panel, shop and
	 * message box, and reloads coins and sound. busy guards against re-entry.
	 */
	private void setupMenus() {
		if (!busy) {
			busy = true;
			Resources.freeSprites(new int[] { 0 });
			boxSprite = null;
			System.gc();
			bonusPoints = 0;
			distanceScore = 0;
			displayedScore = 0;
			distanceShown = 0;
			coinsScore = 0;
			nearMissScore = 0;
			distanceBonus = 0;
			distanceBonusShown = 0;
			coinsBonus = 0;
			coinsBonusShown = 0;
			totalBonus = 0;
			totalShown = 0;
			int width = panelImage.getWidth();
			// Item height is the panel image height less its quarter and sixteenth, grown on some
			// listed screen sizes.
			int height = panelImage.getHeight() - (panelImage.getHeight() >> 2) - (panelImage.getHeight() >> 4);
			if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
				if (MainCanvas.screenWidth == 480 && MainCanvas.screenHeight == 800) {
					height += panelImage.getHeight() >> 2;
				} else if (MainCanvas.screenWidth != 480 || MainCanvas.screenHeight < 640 || MainCanvas.screenHeight > 696) {
					if (MainCanvas.screenWidth == 360 && MainCanvas.screenHeight == 640) {
						height += (panelImage.getHeight() >> 2) + (panelImage.getHeight() >> 4);
					} else if (MainCanvas.screenWidth == 320) {
						height += panelImage.getHeight() >> 4;
					}
				}
			} else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
				if (MainCanvas.screenHeight >= 432) {
					height += panelImage.getHeight() >> 1;
				} else if (MainCanvas.screenHeight < 416) {
					if (MainCanvas.screenHeight >= 400) {
						if (MainCanvas.screenWidth == 240) {
							height += panelImage.getHeight() >> 2;
						}
					} else if (MainCanvas.screenHeight >= 360 && MainCanvas.screenWidth == 480) {
						height += panelImage.getHeight() >> 3;
					}
				}
			}
			int bottomGap = (height >> 2) + (height >> 3);
			int x = (MainCanvas.screenWidth >> 1) - (width >> 1);
			int y = MainCanvas.screenHeight - height - bottomGap;
			menuRects = new Rect[3];
			// Items stack upward from the bottom with an eighth-height gap; item 2 is lowest.
			for (int i = 2; i >= 0; i--) {
				menuRects[i] = new Rect(x, y, width, height);
				y = y - height - (height >> 3);
			}
			optionRects = new Rect[2];
			for (int i = 1; i >= 0; i--) {
				// Pause options line up with menu items 1 and 2; the next loop runs once, raising
				// option 0 by a quarter height.
				optionRects[i] = new Rect(x, menuRects[i + 1].y, width, height);
			}
			int step = 1;
			for (int i = 0; i >= 0; i--) {
				optionRects[i].y -= step * (height >> 2);
				step++;
			}
			// Items rise half a height per tick from the lowest item's y.
			scrollAmount = menuRects[2].height >> 1;
			menuBaseY = menuRects[2].y;
			for (int i = 0; i < 3; i++) {
				menuBaseYs[i] = menuRects[i].y;
			}
			for (int i = 0; i < 2; i++) {
				optionBaseYs[i] = optionRects[i].y;
			}
			int margin = messageHeight >> 2;
			hudTop = dashSprite.getHeight() + margin;
			panelBottom = MainCanvas.screenHeight - hudTop - margin;
			int arrowGap;
			if ((arrowGap = markerSprite.getHeight() >> 2) < 1) {
				arrowGap = 1;
			}
			// The help panel leaves room for an arrow and two gaps above and below it.
			panelHeight = panelBottom - (markerSprite.getHeight() << 1) - (arrowGap << 2);
			panelTop = hudTop + (panelBottom >> 1) - (panelHeight >> 1);
			if (MainCanvas.screenWidth < MainCanvas.screenHeight) {
				panelWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 5);
			} else if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
				panelWidth = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 5);
			} else {
				panelWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 4);
			}
			int arrowX = (MainCanvas.screenWidth >> 1) - (markerSprite.getWidth() >> 1);
			int upY = panelTop - markerSprite.getHeight() - arrowGap;
			markRects[0] = new Rect(arrowX, upY, markerSprite.getWidth(), markerSprite.getHeight());
			int downY = panelTop + panelHeight + arrowGap;
			markRects[1] = new Rect(arrowX, downY, markerSprite.getWidth(), markerSprite.getHeight());
			panelRect = new Rect((MainCanvas.screenWidth >> 1) - (panelWidth >> 1), hudTop, panelWidth, panelBottom);
			topBarHeight = logoImage.getHeight() + (font.getLineHeight() << 1) + (font.getLineHeight() << 1);
			panelMaxHeight = topBarHeight + font.getLineHeight() * 3;
			if (MainCanvas.screenHeight <= 160) {
				panelMaxHeight -= font.getLineHeight();
			}
			if (panelMaxHeight > panelBottom) {
				panelMaxHeight = panelBottom;
			}
			panelFullWidth = panelWidth;
			scoreRect = new Rect(menuRects[2].x, menuRects[2].y, menuRects[2].width, menuRects[2].height);
			levelSelector.init(selectorDot, stageImages, panelImage, selectorCell, coinIcon, brakeImages, pedalSprite);
			// The message box is centred between the overlay bottom and the dash sprite top.
			int overlayBottom = (MainCanvas.screenHeight >> 1) + (overlayImage.getHeight() >> 1);
			messageRect.y = overlayBottom + (MainCanvas.screenHeight - dashSprite.getHeight() - overlayBottom >> 1)
					- (messageRect.height >> 1);
			coinsShown = Profile.coins;
			// Setting paused here sends the next track start through the tutorial.
			paused = true;
			if (Profile.soundOn) {
				enableSound();
			} else {
				disableSound();
			}
			busy = false;
		}
	}

	/**
	 * Prepares page text and panel size after a page change: prompts get their message, about gets
	 * name and version, results sizes the panel, and help gets wrapped, scrollable text.
	 */
	private void setupStateText() {
		boolean scrollText = false;
		switch (state) {
		case 0:
			switch (substate) {
			case 4:
				setMessage(Resources.texts[0].get(2));
				break;
			}
			break;
		case 1:
			switch (substate) {
			case 1:
				scrollText = true;
				break;
			case 2: {
				// Name and version come from the MIDlet's application properties, upper-cased.
				String about = new StringBuffer()
						.append(((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Name").toUpperCase()).append("\n")
						.append(Resources.texts[0].get(17)).append(" ")
						.append(((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version").toUpperCase()).toString();
				if (textBlock == null) {
					textBlock = new TextBlock(font);
				}
				textBlock.setText(about, MainCanvas.screenWidth);
				panelRect.width = panelFullWidth;
				panelRect.x = (MainCanvas.screenWidth >> 1) - (panelRect.width >> 1);
				panelRect.height = panelMaxHeight;
				panelRect.y = (MainCanvas.screenHeight >> 1) - (panelRect.height >> 1);
				break;
			}
			case 3:
				setMessage(Resources.texts[0].get(12));
				break;
			}
			break;
		case 2:
			switch (substate) {
			case 1: {
				panelRect.width = summaryWidth;
				panelRect.x = (MainCanvas.screenWidth >> 1) - (panelRect.width >> 1);
				panelRect.height = summaryHeight;
				panelRect.y = (MainCanvas.screenHeight >> 1) - (panelRect.height >> 1);
				int lift;
				if (panelImage != null && (lift = (panelImage.getHeight() - panelImage.getHeight()) >> 1) > 0) {
					panelRect.y -= lift;
				}
				break;
			}
			case 3:
				setMessage(Resources.texts[0].get(14));
				break;
			}
			break;
		}
		// When the help text fits, menuScrollMax is zero or negative, so neither scrolling down
		// nor the down arrow happens.
		if (scrollText) {
			busy = true;
			String head = Resources.texts[0].get(35) + "\n\n\n";
			String text = head + Resources.texts[0].get(37);
			panelRect.width = panelWidth;
			panelRect.x = (MainCanvas.screenWidth >> 1) - (panelRect.width >> 1);
			panelRect.height = panelBottom;
			panelRect.y = hudTop;
			int textWidth = panelRect.width - (panelRect.width >> 3);
			if (textBlock == null) {
				textBlock = new TextBlock(font);
			}
			textBlock.setText(text, textWidth);
			/* a German compound word is too wide for one line */
			if (Resources.language.compareTo("de") == 0) {
				// Only the first line wider than the panel is split, into two fixed lines.
				for (int i = 0; i < textBlock.getLineCount(); i++) {
					if (font.measureText(textBlock.getLine(i).toCharArray()) >= panelRect.width) {
						textBlock.setLine(i, "H\u00d6CHST-");
						textBlock.insertLine(i + 1, "GESCHWINDIGKEIT,");
						break;
					}
				}
			}
			menuScroll = 0;
			menuScrollMax = textBlock.getTotalHeight() - panelHeight;
			busy = false;
		}
	}

	/**
	 * Sets up a race. A start from the shop (restart false) also builds the lanes, tutorial road,
	 * pedals, results panel size and snow; a restart only rebuilds the car, rivals, pickup,
	 * pedestrians, popups and trails. Both end by clearing scores and counters.
	 */
	private void startRace(boolean restart) {
		if (!restart) {
			int shift = 0;
			int outer;
			int inner;
			// Lane offsets come from the first size tier the screen or road tile meets; track 3
			// uses slightly wider lanes. Example: 240 by 320 on another track gives outer 73,
			// inner 23 and shift 1, so lanes at 47, 97, 144 and 194.
			if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640 || roadTiles[skinIndex].getHeight() >= 250) {
				if (skinIndex != 3) {
					outer = 146;
					inner = 48;
				} else {
					outer = 150;
					inner = 52;
				}
			} else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 400 || roadTiles[skinIndex].getHeight() >= 184) {
				if (skinIndex != 3) {
					outer = 109;
					inner = 36;
				} else {
					outer = 110;
					inner = 38;
				}
			} else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 400 || roadTiles[skinIndex].getHeight() >= 165) {
				if (skinIndex != 3) {
					outer = 98;
					inner = 32;
				} else {
					outer = 100;
					inner = 34;
				}
			} else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 260 || roadTiles[skinIndex].getHeight() >= 123) {
				if (skinIndex != 3) {
					outer = 73;
					inner = 23;
				} else {
					outer = 74;
					inner = 25;
				}
				shift = 1;
			} else if (MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 200 || roadTiles[skinIndex].getHeight() >= 90) {
				if (skinIndex != 3) {
					outer = 52;
					inner = 17;
				} else {
					outer = 54;
					inner = 18;
				}
				shift = 1;
			} else {
				if (skinIndex != 3) {
					outer = 39;
					inner = 12;
				} else {
					outer = 40;
					inner = 13;
				}
				shift = 1;
			}
			laneX[0] = (MainCanvas.screenWidth >> 1) - outer;
			laneX[1] = (MainCanvas.screenWidth >> 1) - inner;
			laneX[2] = (MainCanvas.screenWidth >> 1) + inner + shift;
			laneX[3] = (MainCanvas.screenWidth >> 1) + outer + shift;
			setupCar();
			setupRivals();
			setupPickups();
			setupPedestrians();
			resetPopups();
			// Tutorial road: four car widths wide, two and a quarter car heights tall, a little
			// above the screen centre.
			roadSpan = carSprites[carIndex].getWidth() << 2;
			roadHeight = (carSprites[carIndex].getHeight() << 1) + (carSprites[carIndex].getHeight() >> 2);
			roadCenterY = (MainCanvas.screenHeight >> 1) - (roadHeight >> 2) + (roadHeight >> 4);
			if (MainCanvas.screenHeight < 160 || MainCanvas.screenHeight == 260) {
				roadHeight -= carSprites[carIndex].getHeight() >> 3;
				roadCenterY += roadHeight >> 4;
			}
			stripeX[0] = (MainCanvas.screenWidth >> 1) - roadSpan / 6;
			stripeX[1] = (MainCanvas.screenWidth >> 1) + roadSpan / 6;
			int stripeTop = roadCenterY - (roadHeight >> 1);
			for (int i = 0; i < 6; i++) {
				stripeY[i] = stripeTop;
				stripeTop += stripeImage.getHeight();
			}
			steerSpeed = 50;
			steerX = MainCanvas.screenWidth >> 1;
			// The tutorial car moves within a third of the road width either side.
			steerMin = steerX - roadSpan / 3;
			steerMax = steerX + roadSpan / 3;
			blinkOn = false;
			blinkTimer = 0;
			pedalTarget = 0;
			graceStarted = false;
			holdTimer = 0;
			car.resetFlags();
			int midX = MainCanvas.screenWidth >> 1;
			// Example: 240 wide gives 60 - 15 + 3 = 48, so the pedals centre at x 72 and 168
			// around the handbrake.
			int pedalOffset = (MainCanvas.screenWidth >> 2) - (MainCanvas.screenWidth >> 4) + (MainCanvas.screenWidth >> 6);
			int brakeCenterY = MainCanvas.screenHeight - (handbrakeSprite.getHeight() >> 1);
			int pedalY = brakeCenterY - (pedalSprite.getHeight() >> 1);
			if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
				pedalOffset -= MainCanvas.screenWidth >> 5;
			}
			pedalRects[0] = new Rect(midX - pedalOffset - (pedalSprite.getWidth() >> 1), pedalY, pedalSprite.getWidth(),
					pedalSprite.getHeight());
			pedalRects[1] = new Rect(midX + pedalOffset - (pedalSprite.getWidth() >> 1), pedalY, pedalSprite.getWidth(),
					pedalSprite.getHeight());
			int brakeY = brakeCenterY - (handbrakeSprite.getHeight() >> 1);
			handbrakeRect = new Rect(midX - (handbrakeSprite.getWidth() >> 1), brakeY, handbrakeSprite.getWidth(),
					handbrakeSprite.getHeight());
			int gap = font.getLineHeight() >> 2;
			// Results panel height: nine lines, the small font line and six quarter-line gaps,
			// trimmed on short screens and capped at panelBottom.
			summaryTop = font.getLineHeight() * 9 + smallFont.getLineHeight() + gap * 6;
			if (MainCanvas.screenHeight == 160) {
				summaryTop -= font.getLineHeight();
			} else if (MainCanvas.screenHeight < 160) {
				summaryTop -= font.getLineHeight() + (font.getLineHeight() >> 1);
			} else if (MainCanvas.screenHeight == 260) {
				summaryTop -= font.getLineHeight() + (font.getLineHeight() >> 1);
			} else if (MainCanvas.screenHeight == 224) {
				summaryTop -= font.getLineHeight() + (font.getLineHeight() >> 1);
			}
			summaryHeight = summaryTop + (font.getLineHeight() << 1);
			if (summaryHeight > panelBottom) {
				summaryHeight = panelBottom;
			}
			if (MainCanvas.screenHeight <= 220) {
				summaryHeight -= font.getLineHeight() << 1;
			}
			// Width is the panel image width plus its eighth and sixteenth, with another eighth in
			// landscape.
			summaryWidth = panelImage.getWidth() + (panelImage.getWidth() >> 3) + (panelImage.getWidth() >> 4);
			if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
				summaryWidth += panelImage.getWidth() >> 3;
			}
			setupTrails();
			if (skinIndex == 3) {
				sparks = new Snow();
				sparks.init();
			}
		} else {
			setupCar();
			setupRivals();
			setupPickups();
			setupPedestrians();
			resetPopups();
			setupTrails();
		}
		// Common reset for both kinds of start.
		scorePopups.clear();
		coinPopups.clear();
		raceOver = false;
		crashed = false;
		bonusPoints = 0;
		distanceScore = 0;
		displayedScore = 0;
		distanceShown = 0;
		coinsScore = 0;
		nearMissScore = 0;
		distanceBonus = 0;
		distanceBonusShown = 0;
		coinsBonus = 0;
		coinsBonusShown = 0;
		totalBonus = 0;
		totalShown = 0;
		phase = 0;
		phaseTimer = 0;
		coinsShown = Profile.coins;
		car.reset();
		car.resetFlags();
	}

	/**
	 * Records a page change and starts hiding: panels slide out and, except from driving to
	 * results or shop to shop, the header slides up. update applies the change later. Calls are
	 * ignored while one is pending, and a -1 target sets pauseTimer to 1, delaying the apply by a
	 * tick.
	 */
	private void changeState(int newState, int newSubstate, boolean force) {
		if (!transitioning) {
			crashed = false;
			allowSteer = true;
			if (newState != -1 && newSubstate != -1) {
				pauseTimer = 0;
			} else {
				pauseTimer = 1;
			}
			// Leaving startup for the menus starts the title swing.
			if (state == 0 && newState == 1) {
				scrollUnit = MainCanvas.screenWidth / 120;
				if (scrollUnit < 1) {
					scrollUnit = 1;
				}
				scrollDirection = 1;
				titleScroll = -scrollUnit;
			}
			switched = false;
			nextState = newState;
			nextSubstate = newSubstate;
			if (newState == 1 && newSubstate == 0) {
				levelSelector.count = 0;
			}
			if (state == 0) {
				resetInput();
			} else if (state != 2 || substate != 0 || nextState != 2 || nextSubstate != 1) {
				if (state == 1 && substate == 4 && nextState == 1 && nextSubstate == 4) {
					resetInput();
				} else {
					resetInput();
					hideHeader();
				}
			}
			transitioning = true;
		}
	}

	/**
	 * Applies the recorded page change, then does that page's setup and setupStateText. Entering
	 * the menus from startup runs setupMenus; leaving the shop for the main menu selects play.
	 */
	private void applyPendingState() {
		System.gc();
		if (state == 0 && nextState == 1 && nextSubstate == 0) {
			setupMenus();
		}
		if (state == 1 && substate == 4 && nextState == 1 && nextSubstate == 0) {
			selection = 2;
		}
		if (levelSelector.mode != levelSelector.count) {
			levelSelector.mode = levelSelector.count;
		}
		state = nextState;
		substate = nextSubstate;
		switch (state) {
		case 0:
			switch (substate) {
			case 2:
				// The logo stays for 3000 unless a key cuts it short.
				countdown = 3000;
				break;
			case 3:
				secondTicks = 0;
				lapIndex = -1;
				// Six language boxes to reveal.
				lapCount = 6;
				break;
			case 4:
				// The grid index picks the language; the text table is loaded and every label read
				// from it, then the flow skips straight to the main menu.
				Resources.setLanguage(ConfigTables.languages[menuIndex]);
				Resources.loadTexts(0);
				selection = 2;
				labelPlay = Resources.texts[0].get(7);
				labelAbout = Resources.texts[0].get(10);
				labelHelp = Resources.texts[0].get(8);
				new StringBuffer().append(Resources.texts[0].get(9)).append(" ").append(Resources.texts[0].get(15)).toString();
				new StringBuffer().append(Resources.texts[0].get(9)).append(" ").append(Resources.texts[0].get(16)).toString();
				Resources.texts[0].get(20);
				labelQuit = Resources.texts[0].get(13);
				labelGameOver = Resources.texts[0].get(21);
				labelScore = Resources.texts[0].get(22);
				shopTitle = Resources.texts[0].get(26);
				shopPrice = Resources.texts[0].get(27);
				shopBuy = Resources.texts[0].get(29);
				shopSelect = Resources.texts[0].get(30);
				shopOwned = Resources.texts[0].get(31);
				labelTotal = Resources.texts[0].get(28);
				labelCoins = Resources.texts[0].get(32);
				labelContinue = Resources.texts[0].get(33);
				labelTutorial = Resources.texts[0].get(25);
				labelResume = Resources.texts[0].get(11);
				shopLocked = Resources.texts[0].get(34);
				labelTutorialDone = Resources.texts[0].get(23);
				menuLabels = new String[3];
				menuLabels[0] = labelHelp;
				menuLabels[1] = labelAbout;
				menuLabels[2] = labelPlay;
				optionLabels = new String[2];
				optionLabels[0] = labelQuit;
				optionLabels[1] = labelResume;
				disableSound();
				state = 1;
				substate = 0;
				setupMenus();
				break;
			}
			break;
		case 1:
			switch (substate) {
			case 0:
				startItemsSlide();
				break;
			case 1:
			case 2:
				menuHidden = true;
				break;
			case 4:
				// Back in the shop after the tutorial's done box, paused clears so the next start
				// goes straight into the race.
				if (gameOver) {
					paused = false;
				}
				// The shop opens on the current car and track.
				levelSelector.selectedIndex = carIndex;
				levelSelector.secondIndex = skinIndex;
				menuHidden = true;
				break;
			}
			break;
		case 2:
			switch (substate) {
			case 0:
				raceOver = false;
				crashed = false;
				paused = false;
				car.resetFlags();
				allowSteer = false;
				menuHidden = true;
				break;
			case 1: {
				// Records the best score and pays out a tenth of the score plus coins plus
				// pedestrian points. Example: score 523, 7 coins and 4 points give 52 + 7 + 4 =
				// 63, added to Profile.coins and saved, with the balance counting at 63 / 16 + 1 =
				// 4 per tick.
				if (distanceScore > Profile.bestScores[carIndex]) {
					Profile.bestScores[carIndex] = distanceScore;
				}
				distanceBonus = distanceScore / 10;
				coinsBonus = coinsScore;
				nearMissBonus = nearMissScore;
				totalBonus = distanceBonus + coinsBonus + nearMissBonus;
				if (totalBonus > 0) {
					Profile.coins += totalBonus;
				}
				totalShown = 0;
				Profile.save();
				setCoinsStep(totalBonus);
				// Columns spread over five eighths of the panel width: a 200-wide panel gives 125,
				// so the outer columns sit 62 pixels either side of the centre.
				int span = summaryWidth - (summaryWidth >> 2) - (summaryWidth >> 3);
				resultXs[0] = MainCanvas.screenWidth >> 1;
				resultXs[1] = (MainCanvas.screenWidth >> 1) - (span >> 1);
				resultXs[2] = resultXs[0];
				resultXs[3] = (MainCanvas.screenWidth >> 1) + (span >> 1);
				menuHidden = true;
				break;
			}
			case 2:
				startItemsSlide();
				break;
			case 4:
				menuHidden = true;
				break;
			}
			break;
		}
		setupStateText();
		transitioning = false;
	}

	/**
	 * Panel slide setup: scrollStep is fixed once at a quarter of the dash width (at least 1), and
	 * both panels start fully hidden.
	 */
	private void resetRoad() {
		if (scrollStep == 0) {
			scrollStep = dashSprite.getWidth() >> 2;
			if (scrollStep < 1) {
				scrollStep = 1;
			}
		}
		slideMax = dashSprite.getWidth();
		leftSlide = slideMax;
		rightSlide = slideMax;
		leftSlideIn = false;
		leftSlideOut = false;
		rightSlideIn = false;
		rightSlideOut = false;
	}

	/**
	 * Sends any panel that is not fully hidden sliding out and cancels slide-ins.
	 */
	private void resetInput() {
		leftSlideIn = false;
		rightSlideIn = false;
		if (leftSlide != slideMax) {
			leftSlideOut = true;
		} else {
			leftSlideOut = false;
		}
		if (rightSlide != slideMax) {
			rightSlideOut = true;
			return;
		}
		rightSlideOut = false;
	}

	/**
	 * Hides the header at once, without sliding.
	 */
	private void resetScroll() {
		roadY = -roadImage.getHeight();
		menuHidden = false;
		menuReturning = false;
	}

	/**
	 * Starts the header sliding up if any of it is showing.
	 */
	private void hideHeader() {
		menuHidden = false;
		if (roadY != -roadImage.getHeight()) {
			menuReturning = true;
			return;
		}
		menuReturning = false;
	}

	/**
	 * Drops every item to the lowest item's y so update can raise them into place.
	 */
	private void startItemsSlide() {
		if (state == 1) {
			for (int i = 0; i < 3; i++) {
				menuRects[i].y = menuBaseY;
			}
		} else {
			for (int i = 0; i < 2; i++) {
				optionRects[i].y = menuBaseY;
			}
		}
		itemsSliding = true;
	}

	/**
	 * Moves titleScroll one unit per call and turns at the ends. Example with unit 2, starting at
	 * -2: 0, 2, turn, 0, -2, turn.
	 */
	private void updateBob() {
		if (scrollDirection > 0) {
			if (titleScroll < scrollUnit) {
				titleScroll += scrollUnit;
				return;
			}
			scrollDirection = -1;
			return;
		}
		if (titleScroll > -scrollUnit) {
			titleScroll -= scrollUnit;
			return;
		}
		scrollDirection = 1;
	}

	/**
	 * Wraps text to seven eighths of the box width and lifts the box if it would reach the dash
	 * sprite.
	 */
	private void setMessage(String text) {
		messageRect.height = messageHeight;
		int width = messageRect.width - (messageRect.width >> 3);
		if (textBlock == null) {
			textBlock = new TextBlock(font);
		}
		textBlock.setText(text, width);
		if (messageRect.bottom() > MainCanvas.screenHeight - dashSprite.getHeight()) {
			int overflow = messageRect.bottom() - (MainCanvas.screenHeight - dashSprite.getHeight());
			messageRect.y -= overflow;
		}
	}

	private void setupCar() {
		// Sets the car up with the chosen car sprite, the handbrake height and the lanes.
		car.setup(carSprites[carIndex], handbrakeSprite.getHeight(), laneX, carIndex);
	}

	private void setupRivals() {
		// The counts of cars per side and per lane are reset with the rivals for every race.
		for (int i = 0; i < carsPerLane.length; i++) {
			carsPerLane[i] = 0;
		}
		carsLeft = 0;
		carsRight = 0;
		// Fresh rivals each race, started with the car's current speed and their slot number.
		for (int i = 0; i < 3; i++) {
			rivals[i] = new Vehicle();
			rivals[i].setup(rivalSprites, laneX, car.speed, i);
		}
	}

	private void setupPickups() {
		pickups.init(coinSprite, laneX);
	}

	/**
	 * In the tutorial a press only marks the pedal held and, on the expected pedal, hides the
	 * hint; in the race it steers and starts a skid trail unless the car is already at or past its
	 * left soft limit.
	 */
	private void pressLeft() {
		car.leftHeld = true;
		if (paused) {
			if (pedalTarget == 0) {
				blinkOn = false;
				return;
			}
		} else {
			car.pushLeft();
			if (!paused && car.posX > car.softLeft) {
				startSkid(0);
			}
		}
	}

	private void pressRight() {
		car.rightHeld = true;
		if (paused) {
			if (pedalTarget == 1) {
				blinkOn = false;
				return;
			}
		} else {
			car.pushRight();
			if (!paused && car.posX < car.softRight) {
				startSkid(0);
			}
		}
	}

	/**
	 * The brake always starts the car's hold; in the race above speed 50 it also starts skid
	 * marks.
	 */
	private void pressBrake() {
		car.startHold();
		if (paused && pedalTarget == 2) {
			blinkOn = false;
		}
		if (!paused && car.speed > 50) {
			startSkid(2);
		}
	}

	/**
	 * Releasing the expected pedal in the tutorial moves the lesson on (left, then right, then
	 * brake); in the race it ends the step with kickLeft.
	 */
	private void releaseLeft() {
		car.leftHeld = false;
		if (paused) {
			if (pedalTarget == 0) {
				blinkOn = false;
				blinkTimer = 0;
				pedalTarget = 1;
				return;
			}
		} else {
			car.kickLeft();
		}
	}

	private void releaseRight() {
		car.rightHeld = false;
		if (paused) {
			if (pedalTarget == 1) {
				blinkOn = false;
				blinkTimer = 0;
				pedalTarget = 2;
				return;
			}
		} else {
			car.kickRight();
		}
	}

	/**
	 * Releasing the brake after the brake lesson ends the lessons and starts the grace timer once.
	 */
	private void releaseBrake() {
		car.releasing = false;
		if (paused && pedalTarget == 2) {
			blinkOn = false;
			blinkTimer = 0;
			pedalTarget = -1;
			if (!graceStarted) {
				graceStarted = true;
				graceTimer = 0;
			}
		}
	}

	/**
	 * Pedestrians spread from a third of a lane offset beyond lane 0 to a third beyond lane 3.
	 * Example: lanes 47 and 194 on a 240 screen give left 23 and span 195.
	 */
	private void setupPedestrians() {
		int left = laneX[0] - ((MainCanvas.screenWidth >> 1) - laneX[0]) / 3;
		int span = laneX[3] + (laneX[3] - (MainCanvas.screenWidth >> 1)) / 3 - left;
		for (int i = 0; i < 5; i++) {
			pedestrians[i] = new Enemy();
			pedestrians[i].init(pedestrianSprites, effectSprite, blastSprite, span, i);
		}
		resetPedestrianTimers();
	}

	/**
	 * Moves active pedestrians with the road (not at all after the race), pushes close pairs apart
	 * one step, and counts down the hit series.
	 */
	private void updatePedestrians(long e) {
		if (!menuHidden && !menuReturning && !transitioning) {
			for (int i = 0; i < 5; i++) {
				if (pedestrians[i].isActive()) {
					if (!raceOver) {
						pedestrians[i].update(e, speedStep(car.speed));
					} else {
						pedestrians[i].update(e, 0);
					}
				}
			}
			/* pedestrians standing too close push each other apart */
			for (int i = 0; i < 5; i++) {
				if (pedestrians[i].isActive() && !pedestrians[i].isAttacking()) {
					for (int j = 0; j < 5; j++) {
						if (i != j && pedestrians[j].isActive() && !pedestrians[j].isAttacking()) {
							// Two pedestrians within one and a half sprite heights across and one
							// height along are too close; each moves away from the other on both
							// axes.
							int reachX = pedestrianSprites[0].getHeight() + (pedestrianSprites[0].getHeight() >> 1);
							int reachY = pedestrianSprites[0].getHeight();
							if (pedestrians[i].getPosY() >= pedestrians[j].getPosY() - reachY
									&& pedestrians[i].getPosY() <= pedestrians[j].getPosY() + reachY
									&& pedestrians[i].getPosX() >= pedestrians[j].getPosX() - reachX
									&& pedestrians[i].getPosX() <= pedestrians[j].getPosX() + reachX) {
								if (pedestrians[i].getPosX() < pedestrians[j].getPosX()) {
									pedestrians[i].moveHorizontally(-1);
								} else {
									pedestrians[i].moveHorizontally(1);
								}
								if (pedestrians[i].getPosY() >= pedestrians[j].getPosY()) {
									pedestrians[i].moveVertically(1);
								} else {
									pedestrians[i].moveVertically(-1);
								}
							}
						}
					}
				}
			}
			if (pedestrianTimer > 0) {
				pedestrianTimer = (int) (pedestrianTimer - e);
				if (pedestrianTimer <= 0) {
					resetPedestrianTimers();
				}
			}
		}
	}

	/**
	 * front picks which pedestrians draw, so it is called once behind the cars and once in front.
	 */
	private void paintPedestrians(Graphics g, boolean front) {
		for (int i = 0; i < 5; i++) {
			if (pedestrians[i].isActive()) {
				pedestrians[i].paint2(g, front, shakeX, shakeY);
			}
		}
	}

	private void resetPedestrianTimers() {
		pedestrianHits = 0;
		pedestrianTimer = 0;
	}

	/**
	 * Tests the car against pedestrians when withCar is set, then every on-screen rival. A car hit
	 * slows and shakes the car, starts smoke and scores; a rival hit slows that rival.
	 */
	private void checkPedestrianHits(boolean withCar) {
		if (!menuHidden && !menuReturning && !transitioning) {
			if (withCar) {
				for (int i = 0; i < 5; i++) {
					if (pedestrians[i].isActive() && !pedestrians[i].isAttacking()) {
						boolean front = false;
						// front means the pedestrian is at the car's front edge; side tells which
						// side of the car's middle half it is on (0 middle, 1 left, 2 right).
						if (pedestrians[i].getPosY() <= car.hitBox.y + (pedestrianSprites[0].getHeight() >> 2)) {
							front = true;
						}
						int side = 0;
						if (pedestrians[i].getPosX() < car.hitBox.centerX() - (car.hitBox.width >> 2)) {
							side = 1;
						} else if (pedestrians[i].getPosX() > car.hitBox.centerX() + (car.hitBox.width >> 2)) {
							side = 2;
						}
						enemyRect.x = car.hitBox.x;
						enemyRect.y = car.hitBox.y;
						enemyRect.width = car.hitBox.width;
						enemyRect.height = car.hitBox.height - (pedestrianSprites[0].getHeight() >> 2);
						if (pedestrians[i].startAttack(car.speed, enemyRect, front)) {
							pedestrianHits++;
							// Faster hits leave a shorter window for the next hit to extend the
							// series.
							if (car.speed >= 200) {
								pedestrianTimer = 1000;
							} else if (car.speed >= 100) {
								pedestrianTimer = 1250;
							} else {
								pedestrianTimer = 1500;
							}
							if (front) {
								// Front hits cost 10 speed and others 5, never dropping below 20.
								car.speed -= 10;
							} else {
								car.speed -= 5;
							}
							if (car.speed < 20) {
								car.speed = 20;
							}
							// shakeStep is a 64th of the car sprite height (at least 1); front
							// hits shake twice as long.
							shakeStep = carSprites[0].getHeight() >> 6;
							if (shakeStep < 1) {
								shakeStep = 1;
							}
							if (front) {
								shake = shakeStep << 2;
							} else {
								shake = shakeStep << 1;
							}
							smoke.startTrailMode(side);
							/* more points for a quick series of hits */
							int points;
							if (pedestrianHits >= 10) {
								points = 5;
							} else if (pedestrianHits >= 7) {
								points = 4;
							} else if (pedestrianHits >= 5) {
								points = 3;
							} else if (pedestrianHits >= 3) {
								points = 2;
							} else {
								points = 1;
							}
							if (nearMissScore < 9999999) {
								nearMissScore += points;
								if (nearMissScore > 9999999) {
									nearMissScore = 9999999;
								}
							}
							addPopup(points, pedestrians[i].getPosX(), pedestrians[i].getPosY(), false);
						}
					}
				}
			}
			// A rival hit costs 5 or 2 of offsetY, floored at 2 on side 0 and 5 on side 1.
			for (int i = 0; i < 3; i++) {
				if (rivals[i].box != null && rivals[i].index != -1 && rivals[i].box.bottom() > 0
						&& rivals[i].box.y < MainCanvas.screenHeight) {
					for (int j = 0; j < 5; j++) {
						if (pedestrians[j].isActive() && !pedestrians[j].isAttacking()) {
							boolean front = false;
							if (rivals[i].side == 0) {
								if (pedestrians[j].getPosY() >= rivals[i].box.bottom() - (pedestrianSprites[0].getHeight() >> 2)) {
									front = true;
								}
							} else if (pedestrians[j].getPosY() <= rivals[i].box.y + (pedestrianSprites[0].getHeight() >> 2)) {
								front = true;
							}
							enemyRect.x = rivals[i].box.x;
							enemyRect.width = rivals[i].box.width;
							if (rivals[i].side == 0) {
								enemyRect.y = rivals[i].box.y;
							} else {
								enemyRect.y = rivals[i].box.y + (pedestrianSprites[0].getHeight() >> 2);
							}
							enemyRect.height = rivals[i].box.height - (pedestrianSprites[0].getHeight() >> 2);
							if (pedestrians[j].startAttack(rivals[i].offsetY, enemyRect, front)) {
								int side = rivals[i].side;
								if (front) {
									rivals[i].offsetY -= 5;
								} else {
									rivals[i].offsetY -= 2;
								}
								if (side == 0) {
									if (rivals[i].offsetY < 2) {
										rivals[i].offsetY = 2;
									}
								} else if (rivals[i].offsetY < 5) {
									rivals[i].offsetY = 5;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Snow exists only on track 3; it falls with the road on the driving page and with speed 0 in
	 * mode 1 elsewhere.
	 */
	private void updateSnow(long e) {
		if (skinIndex == 3) {
			int speed = 0;
			if (substate == 0) {
				speed = speedStep(car.speed);
			}
			if (substate == 0) {
				sparks.update(e, speed, 0);
				return;
			}
			sparks.update(e, speed, 1);
		}
	}

	/**
	 * Both trails start from the car's box, speed and index, differing only in the last argument.
	 */
	private void setupTrails() {
		skidMarks.setup(car.hitBox, car.speed, carIndex, false);
		smoke.setup(car.hitBox, car.speed, carIndex, true);
	}

	/**
	 * Starts a skid trail; freq is 0 from steering and 2 from braking.
	 */
	private void startSkid(int freq) {
		skidMarks.startTrail(true, true, freq);
	}

	/**
	 * Sprays particles, each with its own speed and life; crash ones take random colours from
	 * ConfigTables.particleColors into scorePopups, coin ones a fixed colour into coinPopups.
	 * Size, spread and jitter scale with sprite width. Example: a 64-wide car crashing at 250
	 * gives maxSize 5, spread 6, jitter 2 and 150 particles.
	 */
	private static void spawnParticles(int x, int y, int power, boolean crash) {
		int maxSize;
		if (crash) {
			if ((maxSize = (carSprites[carIndex].getWidth() >> 4) + 1) < 2) {
				maxSize = 2;
			}
		} else if ((maxSize = (coinSprite.getWidth() >> 4) - 1) < 1) {
			maxSize = 1;
		}
		int spread;
		if (crash) {
			spread = (carSprites[carIndex].getWidth() >> 4) + (carSprites[carIndex].getWidth() >> 5);
		} else {
			spread = carSprites[carIndex].getWidth() >> 3;
		}
		if (spread < 1) {
			spread = 1;
		}
		int count;
		int life;
		if (power >= 200) {
			count = 150;
			life = 15;
		} else if (power >= 100) {
			count = 100;
			life = 12;
		} else {
			count = 50;
			life = 10;
		}
		int jitter;
		if ((jitter = carSprites[carIndex].getWidth() >> 5) < 1) {
			jitter = 1;
		}
		for (int i = 0; i < count; i++) {
			// The start point wanders by up to jitter per particle, so the burst spreads along a
			// short random path.
			x += Rng.randomSigned(jitter);
			y += Rng.randomSigned(jitter);
			int speedX = Rng.randomSigned(spread);
			int speedY = Rng.randomSigned(spread);
			int ttl = 5 + Rng.randomInt(life);
			int size = 1 + Rng.randomInt(maxSize);
			if (crash) {
				int color = ConfigTables.particleColors[Rng.randomInt(ConfigTables.particleColors.length)];
				scorePopups.spawnBlock(x, y, speedX, speedY, 0, size, color, ttl);
			} else {
				coinPopups.spawnBlock(x, y, speedX, speedY, 0, size, 16777215, ttl);
			}
		}
	}
}
