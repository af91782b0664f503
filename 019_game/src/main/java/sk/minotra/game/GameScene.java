/*
 * Runs a J2ME game as a single state machine. `scene` chooses startup (0), menus (1) or play (2),
 * and `subState` chooses a step inside that scene. `setState` switches both values, runs per-state
 * setup and refreshes texts through `updateMenuText`. The canvas calls `update` once per tick with
 * the elapsed milliseconds; it advances timers, physics and animations, then asks for a repaint.
 * `paint` draws what the current pair selects, and `onKey` turns key presses into moves between
 * pairs. Resources load during scene 0, and `startLevel` computes the whole screen layout once
 * before the menus appear.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.GameCanvas;
import sk.minotra.MidletHolder;
import sk.minotra.Resources;
import sk.minotra.Settings;
import sk.minotra.Sounds;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Particles;
import sk.minotra.util.Rng;
import sk.minotra.util.Rect;
import sk.minotra.font.BitmapFont;
import sk.minotra.util.TextBlock;

public final class GameScene implements Scene
{
  /**
   * Canvas that owns this scene. `update` and `onKey` ask it whether the game is suspended, and
   * `update` asks it to repaint.
   */
  private GameCanvas canvas;
  private BitmapFont smallFont, menuFont, hudFont, wrapFont;
  /**
   * Top-level mode. 0 loads resources, lays out the language grid, shows the logo splash, the
   * grid, then a sound on/off choice. 1 holds the menus: 0 main, 1 scrolling text, 2 about panel,
   * 3 quit prompt, 4 car selection. 2 is the game: 0 countdown, 1 flight, 2 game over, 3 in-game
   * menu, 4 scrolling text, 5 a prompt whose fire key returns to the main menu.
   */
  private int scene;
  private int subState;
  /**
   * Index of the highlighted menu row. It is shared by the main and in-game menus, and
   * `moveSelection` wraps it around.
   */
  private int selected;
  private int rowGap;
  /**
   * Horizontal wobble of the highlighted button. `updateBounce` moves `bounceOffset` by
   * `bounceStep` between -2*bounceStep and +2*bounceStep and reverses `bounceDir` at each end.
   */
  private int bounceDir, bounceOffset, bounceStep;
  /**
   * Makes `updateBounce` act only on every second call.
   */
  private int tickCounter = 0;
  /**
   * Ticks left before another point can be scored, so one obstacle is not counted twice.
   */
  private int hitCooldown = 0;
  /**
   * Set once by `endGame`. The next `paint` covers the whole screen in white after drawing, then
   * clears the flag.
   */
  private boolean needsClear = false;
  /**
   * While true, `update` returns at once and `paintScrollText` skips the text. It guards the slow
   * loading and layout steps.
   */
  private boolean loading = false;
  private String distanceText;
  /**
   * Milliseconds left in the pre-flight countdown. `setState(2, 0)` sets it to 2250.
   */
  private int countdown;
  /**
   * Score limits shared by `obstacleSpawnY` (gap spread) and `scoreRank` (badge index 0 to 3).
   */
  private int[] scoreThresholds = new int[]{10, 20, 30};
  private Image logo, titleImage, titleTile, banner, footerLeft, footerRight, iconAlt, iconAlt2, grass, hill, post, capTop, capBottom;
  private Image[] badges = new Image[4];
  private Image groundTile;
  private Sprite iconSprite, panelSprite;
  private Sprite[] carSprites = new Sprite[6];
  private Sprite buttonSprite, arrowSprite, scrollArrow;
  /**
   * `score` counts during flight. `displayedScore` starts at 0 on game over and counts up to
   * `score` in the results panel.
   */
  private int score, displayedScore;
  /**
   * `lane` is the chosen car (0 to 5), indexing both `carSprites` and `carSlots` in a two-column
   * grid. `frame` is that sprite's current frame.
   */
  private int lane, jumpSpeed, frame;
  private int animTick = 0;
  /**
   * Vertical motion in pixels per tick. Each tick `accel` is added to `accelAccum`, and every
   * whole `accelUnit` in it becomes one pixel of `velocityY`; accel 10 with unit 20 adds 1 every
   * second tick. `scrollSpeed` is the leftward shift of ground and obstacles per tick.
   */
  private int scrollSpeed, velocityY, accel, accelUnit, accelAccum;
  /**
   * `horizonY` is the resting y of the title image and `titleY` its current y during the drop
   * animation. `groundHeight` is the height of the ground band during play.
   */
  private int groundHeight, horizonY, titleY;
  /**
   * `introBounce` counts title landings. `titleSpeed` and `titleDir` are the title's current speed
   * and direction (1 falling, -1 rising).
   */
  private int introBounce = 0, titleSpeed = 0, titleDir = 1;
  /**
   * `spawnX` is where the first obstacle starts, `baseY` the middle gap height, and
   * `obstacleRange` the largest random shift of a gap from `baseY`.
   */
  private int spawnX, baseY, obstacleSpacing, obstacleHeight, obstacleRange;
  private int grassCount, groundTileCount, hillCount;
  private int[] groundTileX;
  /**
   * Idle bob of the car during the countdown. `bobTimer` gains `bobIncrement` each tick, and each
   * whole `bobPeriod` in it moves `bobOffset` one pixel toward ±bobAmplitude.
   */
  private int bobOffset, bobDir, bobIncrement, bobTimer, bobPeriod, bobAmplitude;
  /**
   * Five obstacles used as a ring. `obstacleX` is each one's horizontal center and `obstacleY` the
   * center of its gap, which is `obstacleHeight` tall.
   */
  private int[] obstacleX = new int[5], obstacleY = new int[5];
  private boolean gameOver = false;
  private Rect[] menuRects, subMenuRects;
  private Rect player;
  /**
   * Collision boxes are rebuilt for each obstacle checked during flight. `carSlots` are the six
   * car positions on the selection panel.
   */
  private Rect[] playerHitboxes = new Rect[2], obstacleHitboxes = new Rect[4], carSlots = new Rect[6];
  private Rect bottomRect, titleRect, centerRect;
  private Rect[] scrollRects;
  private int slotWidth, slotHeight, panelWidth, panelHeight, panelY;
  /**
   * Results panel geometry: `textY1` is its center y, `textWidth` its width, and `lineHeight` its
   * full height rather than a font line. `badgeIndex` and `bestScore` mirror Settings for display.
   */
  private int textY1, textWidth, lineHeight, badgeIndex, bestScore;
  /**
   * How far the game-over screen has been revealed, 0 to 5. The game-over tick branch moves it one
   * step each time `stageTimer` passes 500 ms.
   */
  private int endStage = 0, stageTimer = 0;
  private int menuY, menuWidth, logoHeight, scrollTop, scrollWidth, scrollHeight;
  /**
   * `scrollPos` is the pixel offset of scrolling text, kept between 0 and `scrollMax`.
   * `visibleLines` is the number of wrapped lines that `paintTextBlock` and `paintScrollText`
   * draw.
   */
  private int scrollPos = 0, scrollMax = 0, visibleLines = 1;
  private String headerText, footerText, scoreLabel;
  /**
   * `menuItems` holds the rows of the current menu. `menuHints` is reused per state: sound on/off
   * words, about lines, results labels or the scrolling text.
   */
  private String[] menuItems = new String[4], menuHints = new String[3];
  private TextBlock textLayout;
  private String leftLabel, rightLabel;
  private int splashTimer;
  /**
   * Locale codes indexed by `languageIndex`, in the same order as the cells of the language grid.
   */
  private static String[] LOCALES = new String[]{"en", "de", "fr", "it", "es", "pt"};
  /**
   * `iconSprite` frame for each language grid cell, indexed like `buttonRects` (row*2 + column).
   */
  private static final int[] BUTTON_FRAMES = new int[]{5, 4, 1, 0, 3, 2};
  private Rect[] buttonRects = new Rect[6];
  private int languageIndex;
  /**
   * Set by `pauseGame`. `update` then only animates the title, and `paint` draws an overlay until
   * fire is pressed.
   */
  private boolean paused = false;
  
  public GameScene(GameCanvas canvas)
  {
    this.canvas = canvas;
  }
  
  public final void update(long elapsed)
  {
    // While the canvas is suspended nothing advances and no repaint is requested.
    if (canvas.isSuspended()) {
      return;
    }
    // The pause overlay keeps only the title drop and particles moving.
    if (paused) {
      updateTitle();
      ((Canvas)canvas).repaint();
      return;
    }
    // Skips the tick while a loading or layout step holds the flag, so no state runs on half-set
    // data.
    if (loading) {
      return;
    }
    switch (scene) {
      case 0:
        switch (subState)
        {
        // Loads all fonts, images and sprites with the English text set, then moves to `subState`
        // 1. The index arrays must match the Resources tables. `reset` returns here, which reloads
        // sprite 0 after `startLevel` has freed it.
        case 0: 
          loading = true;
          
          Resources.loadLanguage("en");
          Resources.loadTexts(0);
          // The soft-key labels are assigned only here and are drawn by `paintLeftLabel` and
          // `paintRightLabel` in every later state.
          leftLabel = Resources.texts[0].get(5);
          rightLabel = Resources.texts[0].get(6);
          
          Resources.loadFonts(new int[] { 0, 1, 2, 3 });
          smallFont = Resources.fonts[0];
          menuFont = Resources.fonts[1];
          hudFont = Resources.fonts[2];
          wrapFont = Resources.fonts[3];
          
          Resources.loadImages(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 });
          logo = Resources.images[1];
          titleImage = Resources.images[2];
          titleTile = Resources.images[3];
          banner = Resources.images[4];
          footerLeft = Resources.images[5];
          footerRight = Resources.images[6];
          iconAlt = Resources.images[7];
          iconAlt2 = Resources.images[8];
          grass = Resources.images[9];
          hill = Resources.images[10];
          post = Resources.images[11];
          capTop = Resources.images[12];
          capBottom = Resources.images[13];
          badges[0] = Resources.images[14];
          badges[1] = Resources.images[15];
          badges[2] = Resources.images[16];
          badges[3] = Resources.images[17];
          groundTile = Resources.images[18];
          
          Resources.loadSprites(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
          iconSprite = Resources.sprites[0];
          panelSprite = Resources.sprites[1];
          carSprites[0] = Resources.sprites[2];
          carSprites[1] = Resources.sprites[3];
          carSprites[2] = Resources.sprites[4];
          carSprites[3] = Resources.sprites[5];
          carSprites[4] = Resources.sprites[6];
          carSprites[5] = Resources.sprites[7];
          buttonSprite = Resources.sprites[8];
          arrowSprite = Resources.sprites[9];
          scrollArrow = Resources.sprites[10];
          
          Particles.clear();
          
          setState(0, 1);
          loading = false;
          
          break;
          
        // Lays out the 2×3 language grid in `buttonRects` with index row*2 + column. It also sets
        // the centered one-line text panel and the bounce step, then starts the splash.
        case 1: 
          loading = true;
          languageIndex = 0;
          // Horizontal gaps split the spare width into three. With a width of 240 and 80-pixel
          // icons, (240-160)/3 = 26, so the columns sit at x 26 and 132.
          int gapX = (GameCanvas.screenWidth - (iconSprite.getWidth() << 1)) / 3;
          // Four vertical gaps share the height left after the footer image and three icon rows.
          int gapY = (GameCanvas.screenHeight - footerLeft.getHeight() - iconSprite.getHeight() * 3) / 4;
          int controlIndex = 0;
          int y;
          for (int row = 0; row < 3; row++) {
            y = gapY + row * (iconSprite.getHeight() + gapY);
            buttonRects[controlIndex] = new Rect(gapX, y, iconSprite.getWidth(), 
              iconSprite.getHeight());
            
            buttonRects[(controlIndex + 1)] = 
              new Rect((gapX << 1) + iconSprite.getWidth(), y, 
              iconSprite.getWidth(), iconSprite.getHeight());
            controlIndex += 2;
          }
          // These locals hide the `panelHeight` and `panelWidth` fields. Only `centerRect` uses
          // them: 3/4 of the screen wide and 1.5 menu lines tall.
          int panelHeight = menuFont.getLineHeight() + (menuFont.getLineHeight() >> 1);
          int panelWidth = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2);
          centerRect = 
            new Rect((GameCanvas.screenWidth >> 1) - (panelWidth >> 1), (GameCanvas.screenHeight >> 1) - (panelHeight >> 1), panelWidth, panelHeight);
          
          bounceDir = 1;
          bounceOffset = 0;
          // Step scales with screen size: width 240 gives 3, so the wobble spans ±6 pixels.
          // Landscape screens use height/120 instead.
          bounceStep = (GameCanvas.screenWidth / 80);
          if (GameCanvas.screenWidth > GameCanvas.screenHeight)
            bounceStep = (GameCanvas.screenHeight / 120);
          setState(0, 2);
          loading = false;
          
          break;
        case 2: 
          // `setState` sets 3000 ms on entry, and `onKey` cuts it to at most 100 so a key press
          // skips the splash quickly.
          if (splashTimer > 0) {
            splashTimer = ((int)(splashTimer - elapsed));
          } else {
            setState(0, 3);
          }
          
          break;
        case 3: 
          updateBounce();
        }
        
        break;
      case 1: 
        switch (subState) {
        case 0: 
          updateBounce();
          
          break;
        case 1: 
          scrollByKeys();
          
          break;
        }
        
        break;
      case 2: 
        int progress;
        switch (subState) {
        case 0: 
          // idle up and down motion of the car before the start
          bobTimer += bobIncrement;
          // Example with increment 15 and period 10. The first tick leaves 15, adding 1 to the
          // offset and keeping 5; the second reaches 20, adding 2 and keeping 0. The offset is
          // clamped at ±bobAmplitude, where the direction flips.
          if (bobTimer >= bobPeriod) {
            if (bobDir > 0) {
              bobOffset += bobTimer / bobPeriod;
              bobTimer -= bobTimer / bobPeriod * bobPeriod;
              if (bobOffset >= bobAmplitude) {
                if (bobOffset > bobAmplitude) bobOffset = bobAmplitude;
                bobDir = -1;
              }
            } else {
              bobOffset -= bobTimer / bobPeriod;
              bobTimer -= bobTimer / bobPeriod * bobPeriod;
              if (bobOffset <= -bobAmplitude) {
                if (bobOffset < -bobAmplitude) bobOffset = -bobAmplitude;
                bobDir = 1;
              }
            }
          }
          updateAnimation();
          // Counts down by real elapsed time. Reaching 0 starts flight through `setState(2, 1)`,
          // and the digit text is refreshed every tick.
          if (countdown > 0) {
            countdown = ((int)(countdown - elapsed));
            if (countdown <= 0) {
              countdown = 0;
              setState(2, 1);
            }
            updateDistanceText();
          }
          break;
        case 1: 
          if (!gameOver)
          {
            // Pixels trimmed from each end of the car's hitbox bars; a car 52 pixels tall gives 2.
            progress = carSprites[lane].getHeight() / 26;
            
            // Labelled so a hit leaves all three loops. Only obstacles whose cap lies between x 0
            // and 3/4 of the screen width are tested, a range that contains the car at width/4.
            obstacles: for (int i = 0; i < 5; i++) {
              if (obstacleX[i] + (capBottom.getWidth() >> 1) > 0)
              {
                if (obstacleX[i] - (capBottom.getWidth() >> 1) < 
                  GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2))
                {
                  // `xOffsets` holds the left edge of the caps and of the post. `yOffsets` holds
                  // gap top, top-cap top, gap bottom and bottom-cap bottom.
                  int[] xOffsets = new int[]{obstacleX[i] - (capTop
                    .getWidth() >> 1), obstacleX[i] - (post.getWidth() >> 1)};
                  
                  int[] yOffsets = new int[]{obstacleY[i] - (obstacleHeight >> 1), obstacleY[i] - (obstacleHeight >> 1) - capTop.getHeight(), obstacleY[i] + (obstacleHeight >> 1), obstacleY[i] + (obstacleHeight >> 1) + capBottom.getHeight()};
                  
                  // caps and posts above and below the gap
                  obstacleHitboxes[0] = new Rect(xOffsets[0], 
                    yOffsets[1], capTop.getWidth(), 
                    capTop.getHeight());
                  obstacleHitboxes[1] = new Rect(xOffsets[0], 
                    yOffsets[2], capTop.getWidth(), 
                    capTop.getHeight());
                  // The upper post starts at -player.height, the highest y the car is allowed to
                  // reach, so a car pinned at that limit still touches it.
                  obstacleHitboxes[2] = new Rect(xOffsets[1], -player.height, 
                    post.getWidth(), yOffsets[1] + player.height);
                  // The lower post runs from the bottom cap to the top of the ground band.
                  obstacleHitboxes[3] = new Rect(xOffsets[1], 
                    yOffsets[3], post.getWidth(), 
                    GameCanvas.screenHeight - groundHeight - yOffsets[3]);
                  // a vertical and a horizontal bar inside the car
                  playerHitboxes[0] = new Rect(
                    player.centerX() - player.width / 6, player.y + progress, 
                    player.width / 3, player.height - (progress << 1));
                  
                  // With `player.width` 48, the bars cross in the car's middle third (16 pixels
                  // thick), leaving the corners outside any box.
                  playerHitboxes[1] = new Rect(player.x + progress, 
                    player.centerY() - player.height / 6, player.width - (progress << 1), 
                    player.height / 3);
                  
                  boolean collision = false;
                  for (int j = 0; j < obstacleHitboxes.length; j++) {
                    for (int k = 0; k < playerHitboxes.length; k++)
                    {
                      Rect playerBox = playerHitboxes[k];
                      Rect obstacleBox = obstacleHitboxes[j];
                      // Half-open overlap test: boxes that only share an edge do not collide; a
                      // player bottom equal to an obstacle top counts as no hit.
                      collision = obstacleBox == null ? false : playerBox
                        .bottom() <= obstacleBox.y ? false : playerBox.y >= obstacleBox
                        .bottom() ? false : playerBox.right() <= obstacleBox.x ? false : playerBox.x < obstacleBox
                        .right();
                      
                      // A hit cancels upward speed and stored acceleration, so the car drops from
                      // where it struck. `endGame` stops scrolling, scoring and further checks,
                      // but gravity below still runs until the ground branch moves to `subState`
                      // 2.
                      if (collision) {
                        if (velocityY < 0) {
                          velocityY = 0;
                        }
                        accelAccum = 0;
                        endGame();
                        
                        break obstacles;
                      }
                    }
                  }
                }
              }
            }
          }
          // Keeps the car from rising more than one car height above the screen top.
          if (player.y < -player.height) {
            player.y = (-player.height);
          }
          // Gravity example: accel 20 with unit 20 adds 1 pixel per tick; accel 40 adds 2.
          accelAccum += accel;
          if (accelAccum >= accelUnit)
          {
            velocityY += accelAccum / accelUnit;
            accelAccum -= accelAccum / accelUnit * accelUnit;
            // Fall speed is capped at one car height per tick.
            if (velocityY > player.height)
              velocityY = player.height;
          }
          player.y += velocityY;
          
          // Touching the ground ends the run, both from normal flight and after an obstacle hit,
          // and opens the results screen.
          if (player.bottom() >= GameCanvas.screenHeight - groundHeight)
          {
            player.y = (GameCanvas.screenHeight - groundHeight - player.height);
            endGame();
            setState(2, 2);
          }
          updateAnimation();
          if (!gameOver) {
            // A tile that has left the screen on the left jumps right by the whole strip length.
            // `startLevel` sizes the strip as width/tileWidth + 3 tiles, so it keeps the screen
            // covered.
            for (int i = 0; i < groundTileCount; i++) {
              groundTileX[i] -= scrollSpeed;
              if (groundTileX[i] + groundTile.getWidth() < 0)
                groundTileX[i] += groundTileCount * groundTile.getWidth();
            }
          }
          if (!gameOver) {
            for (int i = 0; i < 5; i++) {
              obstacleX[i] -= scrollSpeed;
              // An obstacle past the left edge moves five spacings right, behind the last of the
              // ring, and gets a new gap height from `obstacleSpawnY`.
              if (obstacleX[i] + (capBottom.getWidth() >> 1) < 0) {
                obstacleX[i] += 5 * obstacleSpacing;
                obstacleY[i] = obstacleSpawnY();
              }
            }
          }
          // a point is scored when the car front passes an obstacle inside the gap
          if (!gameOver) {
            // The cooldown runs down every tick, whether or not a point was scored.
            if (hitCooldown > 0) hitCooldown--;
            if (hitCooldown <= 0) {
              for (int i = 0; i < 5; i++) {
                if (obstacleX[i] + (capBottom.getWidth() >> 1) > 0)
                {
                  if (obstacleX[i] - (capBottom.getWidth() >> 1) < 
                    GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2))
                  {
                    int obstacleLeft = obstacleX[i] - (capTop.getWidth() >> 1);
                    int[] obstacleTop = new int[] { obstacleY[i] - (obstacleHeight >> 1), 
                      obstacleY[i] + (obstacleHeight >> 1) };
                    
                    // The car's front must be inside a window 4*scrollSpeed wide past the
                    // obstacle's left edge, with its whole body inside the gap. With `scrollSpeed`
                    // 4 the window is 16 pixels, met on about four ticks. The 20-tick cooldown
                    // keeps that one pass to a single point.
                    if ((player.right() > obstacleLeft) && 
                      (player.right() < obstacleLeft + (scrollSpeed << 2)) && 
                      (player.y >= obstacleTop[0]) && 
                      (player.bottom() <= obstacleTop[1])) {
                      score++;
                      hitCooldown = 20;
                      break;
                    }
                  } }
              }
            }
          }
          break;
        case 2: 
          // game over screen is revealed stage by stage
          if (gameOver) {
            // Stage 2 is held first until `displayedScore` reaches `score`, then until `bestScore`
            // matches Settings. The other stages just wait 500 ms each.
            if (endStage < 5) {
              if ((endStage == 2) && 
                (displayedScore != score)) {
                // After a 500 ms wait the timer is not reset, so the count-up adds one step every
                // tick. Score 20 gives a step of 20>>3 = 2 and takes 10 ticks; scores below 8 step
                // by 1.
                stageTimer = ((int)(stageTimer + elapsed));
                if (stageTimer >= 500) {
                  progress = score >> 3;
                  if (progress < 1) progress = 1;
                  displayedScore += progress;
                  if (displayedScore >= score) {
                    displayedScore = score;
                    stageTimer = 0;
                  }
                }
              }
              else if ((endStage == 2) && 
                (bestScore != Settings.bestScore)) {
                stageTimer = ((int)(stageTimer + elapsed));
                if (stageTimer >= 500) {
                  stageTimer = 0;
                  bestScore = Settings.bestScore;
                  badgeIndex = Settings.bestRank;
                }
              }
              else {
                stageTimer = ((int)(stageTimer + elapsed));
                if (stageTimer >= 500) {
                  // The first stage change stops the game music and plays the game-over sound.
                  if (endStage == 0) {
                    GameCanvas.sound.stop(Sounds.GAME_MUSIC);
                    GameCanvas.sound.play(Sounds.GAME_OVER, 1);
                  }
                  stageTimer = 0;
                  endStage += 1;
                }
              }
            }
          }
          break;
        case 3: 
          updateBounce();
          
          break;
        case 4: 
          scrollByKeys();
        }
        
        break;
      }
    
    // Scene 0 has no title, so the drop animation runs only in the menus and the game.
    if (scene != 0) {
      updateTitle();
    }
    ((Canvas)canvas).repaint();
  }
  
  /**
   * Drops the title from above the screen with speed growing by 2 per tick. At each landing it
   * spawns particle rays, then bounces up with 4 less speed, which drains by 5 per tick before it
   * falls again. From the third landing on, the title rests at `horizonY`.
   */
  private void updateTitle() {
    if ((titleY != horizonY) || (titleSpeed != 0)) {
      if (titleDir > 0) {
        titleSpeed += 2;
        titleY += titleSpeed;
        if (titleY >= horizonY) {
          // burst of rays at both ends of the title when it lands
          int color = 8663054;
          // Rays start at both ends of the centered title text, taken as the image width minus one
          // 6.6th.
          int textWidth = titleImage.getWidth() - (int)(titleImage.getWidth() / 6.6D);
          int textX = (GameCanvas.screenWidth >> 1) - (textWidth >> 1);
          int rayLength = 2;
          // Ray size grows with the screen class: 2, 4 or 8 pixels.
          if ((GameCanvas.screenWidth >= 480) && (GameCanvas.screenHeight >= 640)) { rayLength = 8;
          }
          else if ((GameCanvas.screenWidth >= 240) && (GameCanvas.screenHeight >= 320)) { rayLength = 4;
          }
          int y = horizonY + titleImage.getHeight() - (rayLength >> 1);
          // Each landing gives fewer, weaker rays. `numRays` is 10, 9 and 8 for landings 0, 1 and
          // 2, and `j <= numRays` makes 11, 10 and 9 pairs.
          int maxDelta = -rayLength + (introBounce * rayLength >> 3);
          int numRays = 10 - (introBounce * 10 >> 3);
          for (int j = 0; j <= numRays; j++) {
            int radius = (rayLength >> 1) + Rng.randomInt(rayLength >> 1);
            int deltaX = 4 + Rng.randomInt(2);
            int deltaXStart = -((rayLength << 2) + Rng.randomInt(rayLength << 3));
            int deltaYStart = -((rayLength << 1) + Rng.randomInt(rayLength << 1));
            int factorX = deltaX - (introBounce * deltaX >> 3);
            int factorXStart = deltaXStart - (introBounce * deltaXStart >> 3);
            int factorYStart = deltaYStart - (introBounce * deltaYStart >> 2);
            // The right end gets the negated horizontal start value, so the two bursts mirror each
            // other.
            Particles.spawn(textX, y, 
              factorXStart, factorYStart, 0, radius, maxDelta, color, 
              factorX);
            Particles.spawn(textX + textWidth, y, 
              -factorXStart, factorYStart, 0, radius, 
              maxDelta, color, factorX);
          }
          titleY = horizonY;
          introBounce++;
          
          // After the third landing the speed is zeroed, so the outer condition stays false and
          // the title stays put.
          if (introBounce > 2) {
            titleSpeed = 0;
          } else {
            titleSpeed -= 4;
            titleDir = -1;
          }
        }
      } else {
        // On the way up the speed shrinks by 5 each tick; when it reaches 0 the title starts
        // falling again.
        titleSpeed -= 5;
        if (titleSpeed <= 0) titleSpeed = 0;
        titleY -= titleSpeed;
        if (titleSpeed == 0) titleDir = 1;
      }
    }
    // Particles keep moving every call, even after the title has settled.
    Particles.update();
  }
  
  /**
   * Steps the wobble once every two calls, clamping at ±2*bounceStep and reversing there.
   */
  private void updateBounce()
  {
    tickCounter += 1;
    if (tickCounter > 1) {
      tickCounter = 0;
      if (bounceDir > 0) {
        bounceOffset += bounceStep;
        if (bounceOffset > bounceStep << 1)
          bounceOffset = (bounceStep << 1);
        if (bounceOffset == bounceStep << 1)
          bounceDir = -1;
      } else {
        bounceOffset -= bounceStep;
        if (bounceOffset < -(bounceStep << 1))
          bounceOffset = (-(bounceStep << 1));
        if (bounceOffset == -(bounceStep << 1))
          bounceDir = 1;
      }
    }
  }
  
  /**
   * Only the first call sets the flags, so repeated hits or a later ground contact request a
   * single white flash.
   */
  private void endGame() {
    if (!gameOver) {
      gameOver = true;
      needsClear = true;
    }
  }
  
  /**
   * Moves the car sprite one frame every third call, wrapping at the frame sequence length of the
   * chosen car.
   */
  private void updateAnimation()
  {
    if (animTick < 3) {
      animTick += 1;
      if (animTick >= 3) {
        animTick = 0;
        frame = ((frame + 1) % carSprites[lane].getFrameSequenceLength());
      }
    }
  }
  
  public final void paint(Graphics graphics)
  {
    int i;
    int y;
    int k;
    int j;
    // Pause overlay: scenery, title and the pause text panel built by `pauseGame`, plus the left
    // soft-key label. Game objects are not drawn.
    if (paused) {
      paintBackground(graphics);
      paintGround(graphics);
      paintTitle(graphics);
      paintTextBlock(graphics, centerRect);
      paintLeftLabel(graphics);
      return;
    }
    switch (scene) {
      case 0: 
        // Startup screens use a plain white background.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        switch (subState) {
        case 2: 
          graphics.drawImage(logo, (GameCanvas.screenWidth >> 1) - (logo.getWidth() >> 1), 
            (GameCanvas.screenHeight >> 1) - (logo.getHeight() >> 1), 20);
          
          break;
        case 3: 
          // Draws the six language icons. Only the cell at `languageIndex` is shifted by the
          // bounce offset.
          for (i = 0; i < 6; i++) {
            j = 0;
            if (i == languageIndex) {
              j = bounceOffset;
            }
            iconSprite.setFrame(BUTTON_FRAMES[i]);
            iconSprite.setPosition(buttonRects[i].x + j, 
              buttonRects[i].y);
            iconSprite.paint(graphics);
          }
          break;
        case 4: 
          paintTextBlock(graphics, centerRect);
        }
        
        break;
      case 1: 
        paintBackground(graphics);
        paintGround(graphics);
        
        switch (subState) {
        case 0: 
          paintTitle(graphics);
          // Main menu. Row 2 gets the current sound word from `menuHints`, and the selected row
          // wobbles.
          for (i = 0; i < 4; i++) {
            String item = menuItems[i];
            if ((scene == 1) && (subState == 0) && (i == 2)) {
              item = item + " " + (Settings.soundOn ? menuHints[0] : menuHints[1]);
            }
            if (i == selected) {
              paintMenuItem(graphics, menuRects[i], item, true);
            } else {
              paintMenuItem(graphics, menuRects[i], item, false);
            }
          }
          break;
        case 1: 
          paintScrollText(graphics);
          break;
        case 2: 
          paintButton(graphics, titleRect, headerText);
          
          paintFramedSprite(graphics, panelSprite, GameCanvas.screenWidth >> 1, menuY, 
            menuWidth, logoHeight);
          
          // Height of the logo plus two text lines and half a line of spacing, used to center that
          // block on `menuY` inside the panel.
          int contentHeight = logo.getHeight() + 
            (smallFont.getLineHeight() << 1) + 
            (smallFont.getLineHeight() >> 1);
          y = menuY - (contentHeight >> 1);
          graphics.drawImage(logo, (GameCanvas.screenWidth >> 1) - (logo.getWidth() >> 1), 
            y, 20);
          
          y += (logo.getHeight() + (smallFont.getLineHeight() >> 1));
          smallFont.drawText(graphics, menuHints[0].toCharArray(), 
            (GameCanvas.screenWidth >> 1) - (smallFont.measureText(menuHints[0]
            .toCharArray()) >> 1), y, 20);
          
          y += smallFont.getLineHeight();
          smallFont.drawText(graphics, menuHints[1].toCharArray(), 
            (GameCanvas.screenWidth >> 1) - (smallFont.measureText(menuHints[1]
            .toCharArray()) >> 1), y, 20);
          break;
        case 3: 
          paintTitle(graphics);
          paintTextBlock(graphics, centerRect);
          break;
        case 4: 
          paintCarSlots(graphics);
          paintFooter(graphics);
        }
        
        break;
      case 2: 
        paintBackground(graphics);
        
        // Obstacles are drawn before the ground, so the ground band hides lower posts that run
        // past its top.
        if ((subState == 0) || (subState == 1) || (subState == 2))
        {
          paintObstacles(graphics);
        }
        
        paintGround(graphics);
        if ((subState == 0) || (subState == 1) || (subState == 2)) {
          i = 0;
          // The bob offset applies only during the countdown; the car's real y is not changed.
          if (subState == 0)
            i = bobOffset;
          carSprites[lane].setFrame(frame);
          carSprites[lane].setPosition(player.x, player
            .y + i);
          carSprites[lane].paint(graphics);
        }
        switch (subState) {
        case 0: 
          i = 0;
          // Screens 129 to 320 wide and 200 to 319 tall draw the countdown digit with `wrapFont`;
          // the others use `hudFont`.
          if ((GameCanvas.screenWidth > 128) && 
            (GameCanvas.screenWidth <= 320) && (GameCanvas.screenHeight >= 200) && 
            (GameCanvas.screenHeight < 320)) {
            i = 1;
          }
          if (i != 0) {
            wrapFont.drawText(graphics, distanceText.toCharArray(), 
              (GameCanvas.screenWidth >> 1) - (wrapFont.measureText(distanceText
              .toCharArray()) >> 1), 
              (GameCanvas.screenHeight >> 1) - wrapFont.getLineHeight(), 20);
          }
          else {
            hudFont.drawText(graphics, distanceText.toCharArray(), 
              (GameCanvas.screenWidth >> 1) - (hudFont.measureText(distanceText
              .toCharArray()) >> 1), 
              (GameCanvas.screenHeight >> 1) - hudFont.getLineHeight(), 20);
          }
          paintScore(graphics);
          
          break;
        case 1: 
          paintScore(graphics);
          paintDistance(graphics);
          
          break;
        case 2: 
          // Stage 0 still shows the flight HUD. Stage 1 adds the header, stage 2 the results
          // panel, and stage 3 the footer button and soft-key labels, which match when `onKey`
          // accepts keys.
          if (endStage <= 0) {
            paintScore(graphics);
            paintDistance(graphics);
          }
          if ((endStage > 0) && 
          
            (gameOver)) {
            paintButton(graphics, titleRect, headerText);
          }
          
          if (endStage > 1) {
            paintFramedSprite(graphics, panelSprite, GameCanvas.screenWidth >> 1, textY1, 
              textWidth, lineHeight);
            
            // `j` and `k` are the centers of the panel's left column (label and badge) and right
            // column (score and best score).
            j = (GameCanvas.screenWidth >> 1) - (textWidth >> 2) + (panelSprite.getWidth() >> 2);
            k = (GameCanvas.screenWidth >> 1) + (textWidth >> 2) - (panelSprite.getWidth() >> 2);
            // This local hides the `rowGap` field. It is the vertical span of label plus badge,
            // used to center that pair on `textY1`.
            int rowGap = smallFont.getLineHeight() + badges[badgeIndex].getHeight() + (smallFont.getLineHeight() >> 2);
            int scoreOffset = (smallFont.getLineHeight() << 1) + smallFont.getLineHeight() + (hudFont.getLineHeight() << 1);
            // Spanish and Portuguese texts get small shifts of the columns and rows.
            if (Resources.language.compareTo("es") == 0) {
              j -= smallFont.getCharWidth() >> 1;
              k -= smallFont.getCharWidth() >> 1;
              rowGap -= smallFont.getLineHeight() >> 3;
              scoreOffset += smallFont.getLineHeight() >> 2;
            }
            else if (Resources.language.compareTo("pt") == 0) {
              j -= smallFont.getCharWidth() >> 1;
              rowGap -= smallFont.getLineHeight() >> 3;
              scoreOffset += smallFont.getLineHeight() >> 2;
            }
            
            // The labels come from `menuHints` set on entering `subState` 0; entering `subState` 2
            // does not change them.
            smallFont.drawText(graphics, menuHints[0].toCharArray(), j - 
              (smallFont.measureText(menuHints[0].toCharArray()) >> 1), textY1 - (rowGap >> 1), 20);
            
            graphics.drawImage(badges[badgeIndex], 
              j - (badges[badgeIndex].getWidth() >> 1), textY1 + 
              (rowGap >> 1) - badges[badgeIndex].getHeight(), 20);
            
            y = textY1 - (scoreOffset >> 1);
            smallFont.drawText(graphics, menuHints[1].toCharArray(), k - 
              (smallFont.measureText(menuHints[1].toCharArray()) >> 1), y, 20);
            
            y += smallFont.getLineHeight() + (smallFont.getLineHeight() >> 2);
            hudFont.drawText(graphics, (displayedScore + "").toCharArray(), k - 
              (hudFont.measureText((displayedScore + "").toCharArray()) >> 1), y, 20);
            
            y += hudFont.getLineHeight() + (smallFont.getLineHeight() >> 1);
            smallFont.drawText(graphics, menuHints[2].toCharArray(), k - 
              (smallFont.measureText(menuHints[2].toCharArray()) >> 1), y, 20);
            
            y += smallFont.getLineHeight() + (smallFont.getLineHeight() >> 2);
            hudFont.drawText(graphics, (bestScore + "").toCharArray(), k - 
              (hudFont.measureText((bestScore + "").toCharArray()) >> 1), y, 20);
          }
          if (endStage > 2) {
            paintFooter(graphics);
          }
          break;
        case 3: 
          paintTitle(graphics);
          paintMenu(graphics);
          break;
        case 4: 
          paintScrollText(graphics);
          break;
        case 5: 
          paintTitle(graphics);
          paintTextBlock(graphics, centerRect);
        }
      }
      
      // Soft-key labels are drawn after the state content so they stay on top. Results get both
      // only from stage 3.
      switch (scene) {
        case 0: 
          if (subState == 3) paintLeftLabel(graphics);
          if (subState == 4) {
            paintLeftLabel(graphics);paintRightLabel(graphics);
          }
          
          break;
        case 1: 
          if ((subState == 0) || (subState == 4)) {
            paintLeftLabel(graphics);paintRightLabel(graphics);
          }
          
          if ((subState == 1) || (subState == 2)) paintRightLabel(graphics);
          if (subState == 3) {
            paintLeftLabel(graphics);paintRightLabel(graphics);
          }
          
          break;
        case 2: 
          if ((subState == 0) || (subState == 4)) paintRightLabel(graphics);
          if ((subState == 1) || (subState == 3) || (subState == 5) || (
            (subState == 2) && (endStage > 2))) {
            paintLeftLabel(graphics);paintRightLabel(graphics);
          }
          break;
        }
      
      
      // On the frame after `endGame`, white covers everything drawn this frame.
      if (needsClear) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        needsClear = false;
      }
    }
    
    /**
     * Draws the left footer image at the bottom-left corner and its label one character width past
     * it, vertically centered on the image. Anchor 20 is TOP|LEFT.
     */
    private void paintLeftLabel(Graphics graphics)
    {
      graphics.drawImage(footerLeft, 0, GameCanvas.screenHeight - footerLeft
        .getHeight(), 20);
      int x = footerLeft.getWidth() + menuFont.getCharWidth();
      int y = 
        GameCanvas.screenHeight - (footerLeft.getHeight() >> 1) - (menuFont.getLineHeight() >> 1);
      if (scene == 0) {
        smallFont.drawText(graphics, leftLabel.toCharArray(), x, y, 20);
      } else {
        menuFont.drawText(graphics, leftLabel.toCharArray(), x, y, 20);
      }
    }
    
    /**
     * Chooses the bottom-right image by scene and state, then draws the right label ending one
     * character width plus the left footer image's width from the screen edge.
     */
    private void paintRightLabel(Graphics graphics) { Image image = footerRight;
      
      switch (scene) {
      case 0: 
        graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth(), GameCanvas.screenHeight - image
          .getHeight(), 20);
        
        break;
      case 1: 
        if (subState == 0) {
          image = iconAlt2;
          graphics.drawImage(image, GameCanvas.screenWidth - image
            .getWidth(), GameCanvas.screenHeight - image.getHeight(), 20);
        }
        else if (subState == 3) {
          image = footerRight;
          graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth(), GameCanvas.screenHeight - image
            .getHeight(), 20);
        }
        else {
          image = iconAlt;
          graphics.drawImage(image, GameCanvas.screenWidth - image
            .getWidth(), GameCanvas.screenHeight - image.getHeight(), 20);
        }
        
        break;
      case 2: 
        if ((subState == 1) || (subState == 0)) {
          image = banner;
          graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth(), GameCanvas.screenHeight - image
            .getHeight(), 20);
        }
        else if (subState == 5) {
          image = footerRight;
          graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth(), GameCanvas.screenHeight - image
            .getHeight(), 20);
        } else {
          image = iconAlt;
          graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth(), GameCanvas.screenHeight - image
            .getHeight(), 20);
        }
        
        break;
      }
      
      int x = GameCanvas.screenWidth - footerLeft.getWidth() - 
        menuFont.measureText(rightLabel.toCharArray()) - menuFont.getCharWidth();
      int y = GameCanvas.screenHeight - (footerLeft.getHeight() >> 1) - (menuFont.getLineHeight() >> 1);
      
      if (scene == 0) {
        smallFont.drawText(graphics, rightLabel.toCharArray(), x, y, 20);
      } else {
        menuFont.drawText(graphics, rightLabel.toCharArray(), x, y, 20);
      }
    }
    
    /**
     * Fills the sky, stacks hill images from just above the grass up past the top of the screen,
     * then draws the grass row. During play everything is lifted by `groundHeight` so it sits
     * above the ground band.
     */
    private void paintBackground(Graphics graphics)
    {
      graphics.setColor(7768007);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      
      int yOffset = 0;
      if ((scene == 2) && ((subState == 0) || (subState == 1) || (subState == 2)))
      {
        yOffset = -groundHeight;
      }
      
      // `numTiles` covers `hillY` with one spare. With `hillY` 200 and a 40-pixel hill, the step
      // is 60 and 200/60 + 2 = 5 copies.
      int hillY = GameCanvas.screenHeight - grass.getHeight() - hill.getHeight() + yOffset;
      int tileHeight = hill.getHeight() + (hill.getHeight() >> 1);
      int numTiles = hillY / tileHeight + 2;
      
      // Wide screens draw several hill columns spaced 1.25 hill widths apart, starting 1/8 of a
      // width in; otherwise one column is centered.
      if (hillCount > 1) {
        for (int i = 0; i < hillCount; i++) {
          for (int j = 0; j < numTiles; j++) {
            graphics.drawImage(hill, (hill.getWidth() >> 3) + i * (hill.getWidth() + (hill.getWidth() >> 2)), 
              hillY - j * tileHeight, 20);
          }
        }
      } else { int i;
        for (i = 0; i < numTiles; i++) {
          graphics.drawImage(hill, (GameCanvas.screenWidth >> 1) - (hill.getWidth() >> 1), 
            hillY - i * tileHeight, 20);
        }
      }
      // Repaints the sky color behind the top-right score, as wide as the label plus six digits
      // and two small lines tall, so hills don't show behind it.
      if ((scene == 2) && ((subState == 0) || (subState == 1) || (subState == 2)))
      {
        int scoreRectWidth = smallFont.measureText((Resources.texts[0]
          .get(24) + "000000")
          .toCharArray());
        
        graphics.fillRect(GameCanvas.screenWidth - scoreRectWidth, 0, scoreRectWidth, 
          smallFont.getLineHeight() << 1);
      }
      
      for (int i = 0; i < grassCount; i++) {
        graphics.drawImage(grass, i * grass.getWidth(), GameCanvas.screenHeight - 
          grass.getHeight() + yOffset, 20);
      }
    }
    
    /**
     * During play it draws the scrolling ground band at the bottom. In menus the same band is
     * pushed down by part of the grass height plus 2*horizonY, so little or none of it shows.
     */
    private void paintGround(Graphics graphics)
    {
      graphics.setColor(12944516);
      
      if ((scene == 2) && ((subState == 0) || (subState == 1) || (subState == 2))) {
        graphics.fillRect(0, GameCanvas.screenHeight - groundHeight, GameCanvas.screenWidth, groundHeight);
        for (int i = 0; i < groundTileCount; i++)
          graphics.drawImage(groundTile, groundTileX[i], 
            GameCanvas.screenHeight - groundHeight, 20);
      }
      else {
        // Example: grass 32 pixels tall and `horizonY` 20 give 16 - 2 + 40 = 54 pixels of downward
        // shift.
        int yOffset = (grass.getHeight() >> 1) - (grass.getHeight() >> 4) + (horizonY << 1);
        graphics.fillRect(0, GameCanvas.screenHeight - groundHeight + yOffset, GameCanvas.screenWidth, groundHeight);
        for (int i = 0; i < groundTileCount; i++) {
          graphics.drawImage(groundTile, groundTileX[i], 
            GameCanvas.screenHeight - groundHeight + yOffset, 20);
        }
      }
    }
    
    /**
     * Stacks title tiles upward from the title image, enough to span `horizonY`, then draws the
     * image at `titleY` and the particles over it.
     */
    private void paintTitle(Graphics graphics)
    {
      if (horizonY > 0) {
        int numTiles = horizonY / titleTile.getHeight() + 1;
        int y; int i = 0; for (int len = numTiles; i < len; i++) {
          y = i + 1;
          graphics.drawImage(titleTile, (GameCanvas.screenWidth >> 1) - (titleTile.getWidth() >> 1), 
            titleY - y * titleTile.getHeight(), 20);
        }
      }
      graphics.drawImage(titleImage, (GameCanvas.screenWidth >> 1) - (titleImage.getWidth() >> 1), 
        titleY, 20);
      Particles.paint(graphics);
    }
    
    /**
     * In-game menu with three rows; row 0 carries the current sound word.
     */
    private void paintMenu(Graphics graphics)
    {
      for (int i = 0; i < 3; i++) {
        String item = menuItems[i];
        if ((scene == 2) && (subState == 3) && (i == 0)) {
          item = item + " " + (Settings.soundOn ? menuHints[0] : menuHints[1]);
        }
        if (i == selected) {
          paintMenuItem(graphics, subMenuRects[i], item, true);
        } else {
          paintMenuItem(graphics, subMenuRects[i], item, false);
        }
      }
    }
    
    /**
     * The selected row is shifted by the bounce offset. The text sits one pixel above the row
     * center line.
     */
    private void paintMenuItem(Graphics graphics, Rect rect, String text, boolean selected)
    {
      int offset = 0;
      if (selected) {
        offset = bounceOffset;
      }
      paintFramedSprite(graphics, buttonSprite, rect.centerX() + offset, rect.centerY(), rect.width, 
        rect.height);
      menuFont.drawText(graphics, text.toCharArray(), rect.centerX() - (menuFont
        .measureText(text.toCharArray()) >> 1) + offset, rect.centerY() - (menuFont.getLineHeight() >> 1) - 1, 20);
    }
    
    /**
     * Draws the header button and a panel. Text lines are clipped to a band three arrow heights
     * inside the panel's top and bottom. The up arrow shows only when `scrollPos` > 0 and the down
     * arrow only when more text remains.
     */
    private void paintScrollText(Graphics graphics) {
      paintButton(graphics, titleRect, headerText);
      
      paintFramedSprite(graphics, panelSprite, GameCanvas.screenWidth >> 1, scrollTop, 
        scrollWidth, scrollHeight);
      
      if (!loading) {
        int start = scrollTop - (scrollHeight >> 1) + 
          scrollArrow.getHeight() * 3;
        int end = scrollTop + (scrollHeight >> 1) - 
          scrollArrow.getHeight() * 3;
        
        if (scrollPos > 0) {
          scrollArrow.setFrame(1);
          scrollArrow.setPosition(scrollRects[0].x, 
            scrollRects[0].y);
          scrollArrow.paint(graphics);
        }
        if (scrollPos < scrollMax) {
          scrollArrow.setFrame(0);
          scrollArrow.setPosition(scrollRects[1].x, 
            scrollRects[1].y);
          scrollArrow.paint(graphics);
        }
        
        // The clip keeps partly scrolled lines inside the band. It is reset to the full screen
        // afterwards because the clip stays on the shared Graphics.
        graphics.setClip(0, start, GameCanvas.screenWidth, end - start);
        for (int i = 0; i < visibleLines; i++) {
          int y = start + i * smallFont.getLineHeight() - scrollPos;
          // Only lines lying fully inside the panel are drawn. Anchor 17 is TOP|HCENTER, so each
          // line is centered on the screen.
          if ((y > scrollTop - (scrollHeight >> 1)) && 
            (y + smallFont.getLineHeight() < scrollTop + (
            scrollHeight >> 1))) {
            smallFont.drawText(graphics, textLayout.getLine(i).toCharArray(), 
              GameCanvas.screenWidth >> 1, y, 17);
          }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
    }
    
    /**
     * Called every tick in scrolling states, so holding a key scrolls one small-font line per
     * tick, clamped to [0, scrollMax].
     */
    private void scrollByKeys() {
      if (((KeyInput.isActionHeld(1)) || (KeyInput.isKeyHeld(50))) && (scrollPos > 0)) {
        scrollPos -= smallFont.getLineHeight();
        if (scrollPos < 0) {
          scrollPos = 0;
        }
      }
      if (((KeyInput.isActionHeld(2)) || (KeyInput.isKeyHeld(56))) && (scrollPos < scrollMax)) {
        scrollPos += smallFont.getLineHeight();
        if (scrollPos > scrollMax) {
          scrollPos = scrollMax;
        }
      }
    }
    
    /**
     * Single-step scroll for key presses seen by `onKey`; it stops at 0.
     */
    private void scrollUp() {
      if (scrollPos > 0) {
        scrollPos -= smallFont.getLineHeight();
        if (scrollPos < 0) {
          scrollPos = 0;
        }
      }
    }
    
    /**
     * Single-step scroll down, stopping at `scrollMax`.
     */
    private void scrollDown() {
      if (scrollPos < scrollMax) {
        scrollPos += smallFont.getLineHeight();
        if (scrollPos > scrollMax) {
          scrollPos = scrollMax;
        }
      }
    }
    
    /**
     * Each obstacle is a top cap above the gap with posts stacked up to the screen top, and a
     * bottom cap below the gap with posts stacked down toward the ground.
     */
    private void paintObstacles(Graphics graphics)
    {
      for (int i = 0; i < 5; i++) {
        int topY = obstacleY[i] - (obstacleHeight >> 1) - capTop.getHeight();
        // Enough posts to reach y 0: with the cap top at 100 and 32-pixel posts, 100/32 + 1 = 4.
        int postCount = topY / post.getHeight() + 1;
        for (int j = 0; j < postCount; j++) {
          graphics.drawImage(post, obstacleX[i] - (post.getWidth() >> 1), topY - (j + 1) * post.getHeight(), 20);
        }
        
        graphics.drawImage(capTop, obstacleX[i] - (capTop.getWidth() >> 1), topY, 20);
        
        int bottomY = obstacleY[i] + (obstacleHeight >> 1) + capBottom.getHeight();
        postCount = (GameCanvas.screenHeight - groundHeight - bottomY) / post.getHeight() + 1;
        for (int j = 0; j < postCount; j++) {
          graphics.drawImage(post, obstacleX[i] - (post.getWidth() >> 1), 
            bottomY + j * post.getHeight(), 20);
        }
        graphics.drawImage(capBottom, 
          obstacleX[i] - (capBottom.getWidth() >> 1), bottomY - capBottom
          .getHeight(), 20);
      }
    }
    
    /**
     * Shows `bestScore` after `scoreLabel` near the top-right corner; it is skipped while
     * `bestScore` is negative.
     */
    private void paintScore(Graphics graphics) { if (bestScore >= 0) {
        String label = scoreLabel + ": ";
        String value = bestScore + "";
        int x = GameCanvas.screenWidth - smallFont.getCharWidth() - smallFont.measureText(label.toCharArray()) - hudFont.measureText(value.toCharArray());
        
        int y = hudFont.getLineHeight();
        menuFont.drawText(graphics, label.toCharArray(), x, y - (menuFont.getLineHeight() >> 1) - 1, 20);
        x += smallFont.measureText(label.toCharArray());
        hudFont.drawText(graphics, value.toCharArray(), x, y - (hudFont.getLineHeight() >> 1), 20);
      }
    }
    
    /**
     * Shows the current run's `score` centered at 1/8 of the screen height.
     */
    private void paintDistance(Graphics graphics)
    {
      if (score >= 0) {
        String text = score + "";
        int x = (GameCanvas.screenWidth >> 1) - (wrapFont.measureText(text.toCharArray()) >> 1);
        int y = GameCanvas.screenHeight >> 3;
        wrapFont.drawText(graphics, text.toCharArray(), x, y, 20);
      }
    }
    
    /**
     * Draws the six cars in their slots on a panel. The arrow beside the slot equal to `lane` uses
     * frame 1, the others frame 0.
     */
    private void paintCarSlots(Graphics graphics)
    {
      paintFramedSprite(graphics, panelSprite, GameCanvas.screenWidth >> 1, panelY, panelWidth, 
        panelHeight);
      
      for (int i = 0; i < 6; i++) {
        carSprites[i].setFrame(0);
        carSprites[i].setPosition(carSlots[i].x, carSlots[i]
          .centerY() - (player.height >> 1));
        carSprites[i].paint(graphics);
        
        if (i == lane) arrowSprite.setFrame(1); else {
          arrowSprite.setFrame(0);
        }
        arrowSprite.setPosition(carSlots[i].right() - arrowSprite
          .getWidth(), carSlots[i]
          .centerY() - (arrowSprite.getHeight() >> 1));
        arrowSprite.paint(graphics);
      }
    }
    
    private void paintFooter(Graphics graphics) {
      paintButton(graphics, bottomRect, footerText);
    }
    
    /**
     * Draws a framed button centered in `rect` with `text` centered on it.
     */
    private void paintButton(Graphics graphics, Rect rect, String text) {
      paintFramedSprite(graphics, buttonSprite, rect.centerX(), rect.centerY(), rect.width, rect.height);
      menuFont.drawText(graphics, text.toCharArray(), rect.centerX() - (menuFont.measureText(text.toCharArray()) >> 1), 
        rect.centerY() - (menuFont.getLineHeight() >> 1) - 1, 20);
    }
    
    /**
     * Centers the panel vertically: scene 0 uses screen middle; otherwise the midpoint between
     * title bottom and footer top. `rect` supplies only the horizontal center and size. Lines from
     * `layoutText` are stacked around that center.
     */
    private void paintTextBlock(Graphics graphics, Rect rect) { int y;
      if (scene == 0) {
        y = GameCanvas.screenHeight >> 1;
      } else {
        y = horizonY + titleImage.getHeight() + 
          (GameCanvas.screenHeight - footerLeft.getHeight() - horizonY - titleImage.getHeight() >> 1);
      }
      paintFramedSprite(graphics, buttonSprite, rect.centerX(), y, rect.width, rect.height);
      y = y - (menuFont.getLineHeight() * visibleLines >> 1) - 1;
      for (int i = 0; i < visibleLines; i++) {
        menuFont.drawText(graphics, textLayout.getLine(i).toCharArray(), rect.centerX(), y, 
          17);
        y += menuFont.getLineHeight();
      }
    }
    
    // draws a 9-slice frame centered on (x, y): frames 0-2 top row, 3-5 middle, 6-8 bottom
    private static void paintFramedSprite(Graphics graphics, Sprite sprite, int x, int y, int width, int height)
    {
      // The height is raised to at least two tiles so the top and bottom rows always fit.
      if (height < sprite.getHeight() << 1) {
        height = sprite.getHeight() << 1;
      }
      int startX = x - (width >> 1);
      int startY = y - (height >> 1);
      
      // Middle tile counts round up. Width 100 with 16-pixel tiles gives (100-32)/16 + 1 = 5
      // columns ending at x 96; the right edge column drawn at 84 overlaps the last one.
      int hCount = (width - (sprite.getWidth() << 1)) / sprite.getWidth() + 1;
      int vCount = (height - (sprite.getHeight() << 1)) / sprite.getHeight() + 1;
      
      x = startX;
      y = startY;
      sprite.setFrame(0);
      sprite.setPosition(x, y);
      sprite.paint(graphics);
      int i = 0; for (int len = vCount; i < len; i++) {
        y += sprite.getHeight();
        sprite.setFrame(3);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
      }
      
      y = startY + height - sprite.getHeight();
      sprite.setFrame(6);
      sprite.setPosition(x, y);
      sprite.paint(graphics);
      
      i = 0; for (int len = hCount; i < len; i++) {
        x += sprite.getWidth();
        y = startY;
        sprite.setFrame(1);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        
        int j = 0; for (int len2 = vCount; j < len2; j++) {
          y += sprite.getHeight();
          sprite.setFrame(4);
          sprite.setPosition(x, y);
          sprite.paint(graphics);
        }
        y = startY + height - sprite.getHeight();
        sprite.setFrame(7);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
      }
      
      x = startX + width - sprite.getWidth();
      y = startY;
      sprite.setFrame(2);
      sprite.setPosition(x, y);
      sprite.paint(graphics);
      i = 0; for (int len = vCount; i < len; i++) {
        y += sprite.getHeight();
        sprite.setFrame(5);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
      }
      y = startY + height - sprite.getHeight();
      sprite.setFrame(8);
      sprite.setPosition(x, y);
      sprite.paint(graphics);
    }
    
    /**
     * Sets the setting and the sound player together. `toggleSound` saves the setting; these
     * helpers do not.
     */
    private static void enableSound()
    {
      Settings.soundOn = true;
      GameCanvas.sound.setEnabled(true);
      GameCanvas.sound.setSoundOn(true);
    }
    
    private static void disableSound() {
      Settings.soundOn = false;
      GameCanvas.sound.setEnabled(false);
      GameCanvas.sound.setSoundOn(false);
    }
    
    /**
     * Commands accept either a KeyInput game action or a numeric key. 50, 56, 52, 54 and 53 are
     * the MIDP codes of keys 2, 8, 4, 6 and 5.
     */
    public final void onKey(int keyCode) {
      if (canvas.isSuspended()) {
        return;
      }
      
      if (paused) {
        // Fire resumes. Texts are rebuilt for the state reached while paused, and music restarts:
        // game music in countdown or flight, none on results, menu track 0 elsewhere.
        if ((KeyInput.isFireKey(keyCode)) || 
          (KeyInput.isActionHeld(5)) || 
          (KeyInput.isKeyHeld(53))) {
          paused = false;
          updateMenuText();
          GameCanvas.sound.stopAll();
          
          if ((scene == 2) && ((subState == 0) || (subState == 1) || (subState == 2))) {
            if (subState != 2) {
              GameCanvas.sound.play(Sounds.GAME_MUSIC, -1);
            }
          }
          else {
            GameCanvas.sound.play(0, -1);
          }
          
          paused = false;
        }
        

        return;
      }
      
      switch (scene) {
      case 0: 
        switch (subState)
        {
        case 2: 
          // Cuts the splash short rather than ending it at once.
          if (splashTimer > 100) {
            splashTimer = 100;
          }
          return;
        case 3: 
          // Fire confirms the language; `setState(0, 4)` switches Resources to it before the
          // prompt text is read.
          if ((KeyInput.isFireKey(keyCode)) || 
            (KeyInput.isActionHeld(5)) || 
            (KeyInput.isKeyHeld(53)))
          {

            setState(0, 4);
            return;
          } else {
            if ((KeyInput.isActionHeld(1)) || 
              (KeyInput.isKeyHeld(50))) {
              moveLanguageCursor(0);
              return;
            }
            if ((KeyInput.isActionHeld(2)) || 
              (KeyInput.isKeyHeld(56))) {
              moveLanguageCursor(1);
              return;
            }
            if ((KeyInput.isActionHeld(3)) || 
              (KeyInput.isKeyHeld(52))) {
              moveLanguageCursor(2);
              return;
            }
            if ((KeyInput.isActionHeld(4)) || 
              (KeyInput.isKeyHeld(54))) {
              moveLanguageCursor(3);
              return;
            }
            return;
          }
        // Both keys lead to `startLevel`. Fire turns sound on first and back turns it off, and
        // `startLevel` then picks music from `Settings.soundOn`.
        case 4: 
          if (KeyInput.isFireKey(keyCode)) {
            enableSound();
            startLevel();
          } else if (KeyInput.isBackKey(keyCode)) {
            disableSound();
            openBuyUrl();
            startLevel();
          }
          
          return;
        }
        break;
      case 1: 
        switch (subState) {
        case 0: 
          if ((KeyInput.isActionHeld(2)) || 
            (KeyInput.isKeyHeld(56))) {
            moveSelection(1);
            return;
          }
          if ((KeyInput.isActionHeld(1)) || 
            (KeyInput.isKeyHeld(50))) {
            moveSelection(-1);
            return;
          }
          if (KeyInput.isBackKey(keyCode)) {
            setState(1, 3);
            return;
          }
          if ((KeyInput.isFireKey(keyCode)) || 
            (KeyInput.isActionHeld(5)) || 
            (KeyInput.isKeyHeld(53))) {
            // Rows: 0 car selection, 1 scrolling text, 2 sound toggle, 3 about panel.
            switch (selected) {
            case 0: 
              setState(1, 4);
              break;
            case 1: 
              setState(1, 1);
              break;
            case 2: 
              toggleSound();
              break;
            case 3: 
              setState(1, 2);
            }
            return;
          }
          
          return;
        case 1: 
          if (KeyInput.isBackKey(keyCode)) {
            setState(1, 0);
            return;
          }
          if (KeyInput.isActionHeld(1)) { scrollUp();return; }
          if (KeyInput.isActionHeld(2)) { scrollDown();return; }
          return;
        case 2: 
          if (KeyInput.isBackKey(keyCode)) {
            setState(1, 0);
            return;
          }
          return;
        // Fire ends the application through `MidletHolder`; back returns to the menu.
        case 3: 
          if (KeyInput.isFireKey(keyCode)) {
            MidletHolder.quit();return;
          }
          if (KeyInput.isBackKey(keyCode)) {
            setState(1, 0);
            return;
          }
          return;
        // Moves the car cursor on the selection grid. Fire starts a run with the chosen car, and
        // back returns to the main menu at row 0.
        case 4: 
          if ((KeyInput.isActionHeld(1)) || 
            (KeyInput.isKeyHeld(50))) {
            moveLevelCursor(0);
            return;
          }
          if ((KeyInput.isActionHeld(2)) || 
            (KeyInput.isKeyHeld(56))) {
            moveLevelCursor(1);
            return;
          }
          if ((KeyInput.isActionHeld(3)) || 
            (KeyInput.isKeyHeld(52))) {
            moveLevelCursor(2);
            return;
          }
          if ((KeyInput.isActionHeld(4)) || 
            (KeyInput.isKeyHeld(54))) {
            moveLevelCursor(3);
            return;
          }
          if ((KeyInput.isFireKey(keyCode)) || 
            (KeyInput.isActionHeld(5)) || 
            (KeyInput.isKeyHeld(53))) {
            restartLevel();
            return;
          }
          if (KeyInput.isBackKey(keyCode)) {
            selected = 0;
            setState(1, 0);
            return;
          }
          return;
        }
        
        break;
      case 2: 
        switch (subState) {
        case 0: 
          // Back opens the in-game menu; `openMenu` does nothing once the run is over.
          if (KeyInput.isBackKey(keyCode)) {
            openMenu(true);
          }
          return;
        case 1: 
          if (KeyInput.isBackKey(keyCode)) {
            openMenu(true);
          }
          
          if ((KeyInput.isFireKey(keyCode)) || 
            (KeyInput.isActionHeld(5)) || 
            (KeyInput.isKeyHeld(53)))
          {
            // A jump needs a live run and some of the car below the screen top. It sets speed to
            // -jumpSpeed and clears stored acceleration, so gravity starts fresh.
            if ((!gameOver) && (player.bottom() > 0)) {
              velocityY = (-jumpSpeed);
              
              accelAccum = 0;
            }
          }
          return;
        case 2: 
          // Keys work only after the results screen is fully revealed. Fire starts a new run with
          // the same car; back goes to car selection with menu music.
          if (endStage > 2) {
            if ((KeyInput.isFireKey(keyCode)) || 
              (KeyInput.isActionHeld(5)) || 
              (KeyInput.isKeyHeld(53))) {
              restartLevel();
            } else if (KeyInput.isBackKey(keyCode)) {
              setState(1, 4);
              
              GameCanvas.sound.stopAll();
              GameCanvas.sound.play(0, -1);
            }
            
          }
          
          return;
        case 3: 
          if ((KeyInput.isActionHeld(2)) || 
            (KeyInput.isKeyHeld(56))) {
            moveSelection(1);
            return;
          }
          if ((KeyInput.isActionHeld(1)) || 
            (KeyInput.isKeyHeld(50))) {
            moveSelection(-1);
            return;
          }
          // Back resumes through the countdown. Obstacles, score and car position are kept,
          // because `setState(2, 0)` only resets the countdown.
          if (KeyInput.isBackKey(keyCode)) {
            setState(2, 0);
            
            GameCanvas.sound.stopAll();
            if (subState != 2) {
              GameCanvas.sound.play(Sounds.GAME_MUSIC, -1);
            }
            return;
          }
          
          if ((KeyInput.isFireKey(keyCode)) || 
            (KeyInput.isActionHeld(5)) || 
            (KeyInput.isKeyHeld(53))) {
            // Rows: 0 sound toggle, 1 scrolling text, 2 the prompt state 5.
            switch (selected) {
            case 0: 
              toggleSound();
              break;
            case 1: 
              setState(2, 4);
              break;
            case 2: 
              setState(2, 5);
            }
            return;
          }
          
          return;
        case 4: 
          if (KeyInput.isBackKey(keyCode)) {
            setState(2, 3);
            return;
          }
          if (KeyInput.isActionHeld(1)) { scrollUp();return; }
          if (KeyInput.isActionHeld(2)) { scrollDown();return; }
          return;
        case 5: 
          if (KeyInput.isFireKey(keyCode)) {
            selected = 0;
            setState(1, 0);
            return;
          }
          if (KeyInput.isBackKey(keyCode)) {
            setState(2, 3);
            return;
          }
          return; }
        break;
      }
    }
    
    /**
     * Moves on the 2×3 grid with index row*2 + column. Input 0 goes up a row, 1 down, 2 left, 3
     * right; moves past an edge are ignored. From index 3, up gives 1 and right does nothing.
     */
    private void moveLanguageCursor(int input) { switch (input) {
      case 0: 
        if (languageIndex >= 2) {
          languageIndex -= 2;
        }
        
        return;
      case 1: 
        if (languageIndex <= 3) {
          languageIndex += 2;
        }
        
        return;
      case 2: 
        if (languageIndex % 2 == 1) {
          languageIndex -= 1;
          
          return;
        }
        
        return;
      case 3: 
        if (languageIndex % 2 == 0) {
          languageIndex += 1;
        }
        return;
      }
    }
    
    /**
     * Same grid movement for the car cursor: `lane` > 1 can go up, `lane` < 4 can go down, odd can
     * go left, even can go right.
     */
    private void moveLevelCursor(int input)
    {
      switch (input) {
      case 0: 
        if (lane > 1) {
          lane -= 2;
        }
        
        return;
      case 1: 
        if (lane < 4) {
          lane += 2;
        }
        
        return;
      case 2: 
        if (lane % 2 == 1) {
          lane -= 1;
          
          return;
        }
        
        return;
      case 3: 
        if (lane % 2 == 0) {
          lane += 1;
        }
        return;
      }
    }
    
    /**
     * Flips and saves the setting. Turning it on restarts menu track 0, since this is reached only
     * from the menus.
     */
    private static void toggleSound()
    {
      Settings.soundOn = (!Settings.soundOn);
      Settings.save();
      if (Settings.soundOn) {
        enableSound();
        GameCanvas.sound.stopAll();
        GameCanvas.sound.play(0, -1);
      } else {
        disableSound();
      }
    }
    
    /**
     * Moves the highlight with wrap-around: 4 rows in scene 1, 3 in scene 2. Up from row 0 lands
     * on the last row.
     */
    private void moveSelection(int direction) {
      int itemCount = 0;
      switch (scene) {
      case 1: 
        itemCount = 4;
        break;
      case 2: 
        itemCount = 3;
      }
      if (direction > 0) {
        selected = ((selected + 1) % itemCount);
      } else if (selected > 0) {
        selected -= 1;
      } else {
        selected = (itemCount - 1);
      }
    }
    
    /**
     * Opens the in-game menu at row 0 unless the run is over. `resetMusic` false leaves the sound
     * alone, as `pauseGame` has already stopped it.
     */
    private void openMenu(boolean resetMusic) {
      if (!gameOver) {
        selected = 0;
        setState(2, 3);
        if (resetMusic) {
          GameCanvas.sound.stopAll();
          GameCanvas.sound.play(0, -1);
        }
      }
    }
    
    /**
     * Reloads settings and sends the next tick back to resource loading at (0, 0).
     */
    public final void reset() {
      Settings.load();
      scene = 0;
      subState = 0;
    }
    
    /**
     * Stops sound and rewinds the title drop. During countdown or flight it moves to the in-game
     * menu without starting music. It then shows the pause text from text 19 until `onKey` sees
     * fire.
     */
    public final void pauseGame() {
      if (scene != 0) {
        GameCanvas.sound.stopAll();
        resetTitleAnim();
        
        if ((scene == 2) && ((subState == 0) || (subState == 1))) {
          openMenu(false);
        }
        
        paused = true;
        headerText = Resources.texts[0].get(19);
        layoutText(headerText);
      }
    }
    
    /**
     * Frees the language icon sprite, then computes gameplay constants and the layout of every
     * menu, panel and slot. These depend on screen size, image sizes and the loaded language. It
     * ends on the main menu with music set from `Settings.soundOn`.
     */
    private void startLevel() {
      loading = true;
      
      // After this `iconSprite` is null; only a return to (0, 0) through `reset` loads it again.
      Resources.freeSprites(new int[] { 0 });
      
      iconSprite = null;
      System.gc();
      
      score = 0;
      displayedScore = 0;
      
      lane = 0;
      player = new Rect(GameCanvas.screenWidth >> 2, 
        (GameCanvas.screenHeight >> 1) - carSprites[0].getHeight(), 
        carSprites[0].getWidth(), carSprites[0].getHeight());
      
      frame = 0;
      // Jump speed is 3/8 of the car height: 32 pixels gives 16 - 4 = 12, plus 1 on screens of at
      // least 240×320.
      jumpSpeed = ((player.height >> 1) - (player.height >> 3));
      if ((GameCanvas.screenWidth >= 240) && (GameCanvas.screenHeight >= 320)) {
        jumpSpeed += 1;
      }
      if ((GameCanvas.screenWidth >= 480) && (GameCanvas.screenHeight >= 640)) scrollSpeed = 8;
      else if ((GameCanvas.screenWidth >= 240) && (GameCanvas.screenHeight >= 320)) scrollSpeed = 4; else {
        scrollSpeed = 2;
      }
      velocityY = 0; accelAccum = 0; accelUnit = 20;
      if ((GameCanvas.screenHeight >= 640) && (GameCanvas.screenWidth >= 480)) accel = 40; else
        accel = (GameCanvas.screenHeight >= 320) ? 20 : 10;
      int groundOffset;
      // Extra height beyond 640, 320 or 160 pixels, halved. With a height of 400 and width 240,
      // (400-320)>>1 = 40, giving `horizonY` 20 and a ground band of tile height + 20.
      if ((GameCanvas.screenHeight >= 640) && (GameCanvas.screenWidth >= 480)) groundOffset = GameCanvas.screenHeight - 640 >> 1; else
        groundOffset = (GameCanvas.screenHeight >= 320) ? GameCanvas.screenHeight - 320 >> 1 : GameCanvas.screenHeight - 160 >> 1;
      groundHeight = (groundTile.getHeight() + (groundOffset >> 1));
      horizonY = (groundOffset >> 1);
      
      resetTitleAnim();
      // First obstacle starts 1.5 screen widths in, or 1.5 heights on landscape screens.
      spawnX = (GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1));
      if (GameCanvas.screenWidth > GameCanvas.screenHeight)
        spawnX = (GameCanvas.screenHeight + (GameCanvas.screenHeight >> 1));
      // Middle of the band from y = groundOffset/2 to the ground top. With height 400, offset 40
      // and ground 60: 20 + (400-60-20)/2 = 180.
      baseY = (groundOffset >> 1) + (GameCanvas.screenHeight - groundHeight - (groundOffset >> 1) >> 1);
      obstacleSpacing = (post.getWidth() * 3);
      // Gap height is 3.5 car heights, a little more on small screens.
      obstacleHeight = (player.height * 3 + (player.height >> 1));
      if ((GameCanvas.screenWidth < 240) || (GameCanvas.screenHeight < 320)) {
        obstacleHeight += (player.height >> 3);
      }
      // Largest shift of the gap from `baseY` that keeps the top cap and half a post inside the
      // play band.
      obstacleRange = 
        (baseY - (groundOffset >> 1) - 
        (post.getHeight() >> 1) - 
        capTop.getHeight() - 
        (obstacleHeight >> 1));
      
      // One more grass image than fits the width, and three more ground tiles, so the scrolling
      // strip never leaves a hole.
      grassCount = (GameCanvas.screenWidth / grass.getWidth() + 1);
      groundTileCount = (GameCanvas.screenWidth / groundTile.getWidth() + 3);
      groundTileX = new int[groundTileCount];
      for (int i = 0; i < groundTileCount; i++) {
        groundTileX[i] = (i * groundTile.getWidth());
      }
      // Several hill columns only when the screen is wider than 1.5 hills.
      hillCount = 1;
      if (GameCanvas.screenWidth > hill.getWidth() + (hill.getWidth() >> 1)) {
        hillCount = (GameCanvas.screenWidth / hill.getWidth() + 1);
      }
      bobOffset = 0; bobDir = 1; bobTimer = 0; bobPeriod = 10;
      if ((GameCanvas.screenHeight >= 640) && (GameCanvas.screenWidth >= 480)) { bobIncrement = 15;bobAmplitude = 8; } else { if (GameCanvas.screenHeight >= 320) { bobIncrement = 10;bobAmplitude = 4; } 
        else { bobIncrement = 5;bobAmplitude = 2;
        }
      }
      // Menu rows are 1.5 menu lines tall and 3/4 of the shorter screen side wide. This local
      // hides the `menuWidth` field until it is assigned below.
      int rowHeight = menuFont.getLineHeight() + (menuFont.getLineHeight() >> 1);
      int menuWidth = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2);
      if (GameCanvas.screenWidth > GameCanvas.screenHeight)
        menuWidth = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2);
      // Spare height divided by 9, at least 1. Height 320 with a 60-pixel title, 20-pixel footer
      // and 18-pixel rows gives (320-60-20-72)/9 = 18.
      rowGap = ((GameCanvas.screenHeight - titleImage.getHeight() - footerLeft.getHeight() - rowHeight * 4) / 9);
      if (rowGap < 1) rowGap = 1;
      // Centers the block of four rows and three gaps between the title bottom and the footer top.
      int menuStartY = 
        horizonY + titleImage.getHeight() + 
        (GameCanvas.screenHeight - footerLeft.getHeight() - (horizonY + titleImage.getHeight()) - rowHeight * 4 - 3 * rowGap >> 1);
      
      menuRects = new Rect[4];
      for (int j = 0; j < 4; j++) {
        menuRects[j] = new Rect((GameCanvas.screenWidth >> 1) - (menuWidth >> 1), menuStartY + j * (rowHeight + rowGap), menuWidth, rowHeight);
      }
      // The three in-game rows reuse the main rows, moved down by half a row plus a gap. When the
      // gap is only 1 pixel, each further row gets one extra pixel.
      int offset = (rowHeight >> 1) + rowGap;
      int extra = 0;
      if (rowGap <= 1) extra = 1;
      subMenuRects = new Rect[3];
      for (int j = 0; j < 3; j++) {
        subMenuRects[j] = new Rect(menuRects[j].x, menuRects[j].y + offset + j * extra, menuWidth, rowHeight);
      }
      // Portuguese and French rows are 1/8 wider and re-centered; Spanish widens the header button
      // by a quarter, up to 15/16 of the screen.
      if ((Resources.language.compareTo("pt") == 0) || (Resources.language.compareTo("fr") == 0)) {
        for (int j = 0; j < 3; j++) {
          subMenuRects[j].width += (menuWidth >> 3);
          subMenuRects[j].x = ((GameCanvas.screenWidth >> 1) - (subMenuRects[j].width >> 1));
        }
      }
      titleRect = new Rect((GameCanvas.screenWidth >> 1) - (menuWidth >> 1), rowHeight >> 1, menuWidth, rowHeight);
      if (Resources.language.compareTo("es") == 0) {
        titleRect.width += (menuWidth >> 2);
        if (titleRect.width > GameCanvas.screenWidth - (GameCanvas.screenWidth >> 4)) {
          titleRect.width = (GameCanvas.screenWidth - (GameCanvas.screenWidth >> 4));
        }
        titleRect.x = ((GameCanvas.screenWidth >> 1) - (titleRect.width >> 1));
      }
      // Text panel one row tall, starting at the middle of the first menu row; `layoutText` later
      // adjusts its height.
      centerRect = new Rect((GameCanvas.screenWidth >> 1) - (menuWidth >> 1), menuRects[0].y + (menuRects[0].height >> 1), menuWidth, rowHeight);
      
      // A slot holds a car plus 1.5 arrow widths and is as tall as the taller of the two.
      slotWidth = (player.width + arrowSprite.getWidth() + (arrowSprite.getWidth() >> 1));
      slotHeight = (player.height > arrowSprite.getHeight() ? player.height : arrowSprite.getHeight());
      panelWidth = (slotWidth * 3 + (slotWidth >> 1));
      if (panelWidth < menuWidth) panelWidth = menuWidth;
      panelHeight = (slotHeight * 7 + (slotHeight >> 1));
      // Three equal shares of the leftover height place the selection panel and the footer button
      // below it.
      int spacing = (GameCanvas.screenHeight - footerLeft.getHeight() - rowHeight - panelHeight) / 3;
      panelY = (spacing + (spacing >> 2) + (panelHeight >> 1));
      int marginX = (panelWidth - (slotWidth << 1)) / 3;
      // Two columns are centered with `marginX` between them. Three rows spaced `marginY` apart
      // are centered on `panelY`, with the first row's top 1.5 slot heights plus one margin above
      // it.
      int marginY = (panelHeight - slotHeight * 3) / 4;
      int slotX = (GameCanvas.screenWidth >> 1) - slotWidth - (marginX >> 1);
      int slotY = panelY - slotHeight - (slotHeight >> 1) - marginY;
      for (int row = 0; row < 3; row++) {
        carSlots[(row << 1)] = new Rect(slotX, slotY, slotWidth, slotHeight);
        carSlots[((row << 1) + 1)] = new Rect(slotX + slotWidth + marginX, slotY, slotWidth, slotHeight);
        slotY += slotHeight + marginY;
      }
      bottomRect = new Rect((GameCanvas.screenWidth >> 1) - (menuWidth >> 1), (spacing << 1) + panelHeight, menuWidth, rowHeight);
      
      // Results panel height is two HUD lines plus five small lines. It is centered between the
      // header and the footer button.
      lineHeight = (hudFont.getLineHeight() << 1) + smallFont.getLineHeight() * 5;
      textWidth = panelWidth;
      textY1 = titleRect.bottom() + (bottomRect.y - titleRect.bottom() >> 1);
      badgeIndex = Settings.bestRank;
      bestScore = Settings.bestScore;
      
      menuY = (titleRect.bottom() + (GameCanvas.screenHeight - footerLeft.getHeight() - titleRect.bottom() >> 1));
      // The about and scrolling panels use the selection panel width.
      this.menuWidth = panelWidth;
      logoHeight = (logo.getHeight() + (smallFont.getLineHeight() << 2) + smallFont.getLineHeight());
      scrollTop = menuY;
      scrollWidth = this.menuWidth;
      // The scrolling panel fills from the header to the footer, minus two small lines, centered
      // on `menuY`.
      scrollHeight = (GameCanvas.screenHeight - footerLeft.getHeight() - titleRect.bottom() - (smallFont.getLineHeight() << 1));
      int top = scrollTop - (scrollHeight >> 1) + scrollArrow.getHeight() * 3;
      int bottom = scrollTop + (scrollHeight >> 1) - scrollArrow.getHeight() * 3;
      scrollRects = new Rect[2];
      // Arrow positions sit half an arrow height outside the clipped text band, above and below
      // it.
      scrollRects[0] = new Rect((GameCanvas.screenWidth >> 1) - (scrollArrow.getWidth() >> 1), top - scrollArrow.getHeight() - (scrollArrow.getHeight() >> 1), scrollArrow.getWidth(), scrollArrow.getHeight());
      
      scrollRects[1] = new Rect((GameCanvas.screenWidth >> 1) - (scrollArrow.getWidth() >> 1), bottom + (scrollArrow.getHeight() >> 1), scrollArrow.getWidth(), scrollArrow.getHeight());
      
      // `startLevel` must run its layout before `setState`, because `updateMenuText` and `paint`
      // read these rectangles.
      setState(1, 0);
      if (Settings.soundOn) {
        enableSound();
        GameCanvas.sound.stopAll();
        GameCanvas.sound.play(0, -1);
      } else {
        disableSound();
      }
      loading = false;
    }
    
    private void openBuyUrl() {
      // Switches Resources to the language chosen on the grid and reloads text set 0. Texts read
      // afterwards by `updateMenuText` and `startLevel` are in that language.
      Resources.loadLanguage(LOCALES[languageIndex]);
      Resources.loadTexts(0);
      
      try
      {
        if (Resources.language.compareTo("pt") == 0) {
          ((MIDlet) MidletHolder.instance).getAppProperty("C2M-URL-pt-PT");
        } else if (Resources.language.compareTo("es") == 0) {
          ((MIDlet) MidletHolder.instance).getAppProperty("C2M-URL-es-ES");
        } else if (Resources.language.compareTo("fr") == 0) {
          ((MIDlet) MidletHolder.instance).getAppProperty("C2M-URL-fr-FR");
        } else if (Resources.language.compareTo("de") == 0) {
          ((MIDlet) MidletHolder.instance).getAppProperty("C2M-URL-de-DE");
        }
        else {
          ((MIDlet) MidletHolder.instance).getAppProperty("C2M-URL-en-GB");
        }
      } catch (Exception ex) {}
      try {
        ((MIDlet) MidletHolder.instance).getAppProperty("C2M-BuySetup");
      } catch (Exception ex) {}
      // The menus open with the first row highlighted.
      selected = 0;
    }
    
    /**
     * Loads the strings the new state shows from text set 0 and rebuilds wrapped text.
     * `visibleLines` is reset to 1 first, so states without wrapped text draw a single line.
     */
    private void updateMenuText() {
      visibleLines = 1;
      switch (scene) {
      case 0: 
        switch (subState) {
        case 4: 
          headerText = Resources.texts[0].get(2);
          layoutText(headerText);
        }
        
        break;
      case 1: 
        switch (subState) {
        case 0: 
          menuItems[0] = Resources.texts[0].get(7);
          menuItems[1] = Resources.texts[0].get(8);
          menuItems[2] = Resources.texts[0].get(9);
          menuItems[3] = Resources.texts[0].get(10);
          
          menuHints[0] = Resources.texts[0].get(15);
          menuHints[1] = Resources.texts[0].get(16);
          break;
        case 1: 
          headerText = Resources.texts[0].get(8);
          // Wraps two texts, separated by blank lines, to 7/8 of the panel width. `scrollMax` is
          // the wrapped height minus the clipped band height; the flag hides the text while this
          // runs.
          loading = true;
          menuHints[0] = (Resources.texts[0].get(25) + "\n\n\n" + 
            Resources.texts[0].get(27));
          int barWidth = scrollWidth - (scrollWidth >> 3);
          textLayout = new TextBlock(smallFont);
          textLayout.setText(menuHints[0], barWidth);
          visibleLines = (textLayout.getTotalHeight() / smallFont.getLineHeight());
          int start = scrollTop - (scrollHeight >> 1) + scrollArrow.getHeight() * 3;
          int barHeight = scrollTop + (scrollHeight >> 1) - scrollArrow.getHeight() * 3 - start;
          scrollPos = 0;
          scrollMax = (textLayout.getTotalHeight() - barHeight);
          loading = false;
          break;
        case 2: 
          headerText = Resources.texts[0].get(10);
          // Reads `MIDlet-Name` and `MIDlet-Version`, standard attributes of the application
          // descriptor, for the about panel.
          menuHints[0] = ((MIDlet) MidletHolder.instance).getAppProperty("MIDlet-Name").toUpperCase();
          menuHints[1] = (Resources.texts[0].get(17) + " " + 
            ((MIDlet) MidletHolder.instance).getAppProperty("MIDlet-Version").toUpperCase());
          break;
        case 3: 
          headerText = Resources.texts[0].get(12);
          layoutText(headerText);
          break;
        case 4: 
          footerText = Resources.texts[0].get(7);
        }
        
        break;
      case 2: 
        switch (subState) {
        case 0: 
          headerText = Resources.texts[0].get(21);
          footerText = Resources.texts[0].get(7);
          menuHints[0] = Resources.texts[0].get(22);
          menuHints[1] = Resources.texts[0].get(23);
          menuHints[2] = Resources.texts[0].get(24);
          scoreLabel = Resources.texts[0].get(24);
          break;
        case 2: 
          headerText = Resources.texts[0].get(21);
          // Stores a new best score and its rank and saves them.
          if (score > Settings.bestScore) {
            Settings.bestScore = score;
            Settings.bestRank = scoreRank();
            Settings.save();
          }
          break;
        case 3: 
          menuItems[0] = Resources.texts[0].get(9);
          menuItems[1] = Resources.texts[0].get(8);
          menuItems[2] = Resources.texts[0].get(13);
          
          menuHints[0] = Resources.texts[0].get(15);
          menuHints[1] = Resources.texts[0].get(16);
          break;
        case 4: 
          headerText = Resources.texts[0].get(8);
          loading = true;
          menuHints[0] = (Resources.texts[0].get(25) + "\n\n\n" + 
            Resources.texts[0].get(27));
          int barWidth = scrollWidth - (scrollWidth >> 3);
          textLayout = new TextBlock(smallFont);
          textLayout.setText(menuHints[0], barWidth);
          visibleLines = (textLayout.getTotalHeight() / smallFont.getLineHeight());
          int start = scrollTop - (scrollHeight >> 1) + scrollArrow.getHeight() * 3;
          int barHeight = scrollTop + (scrollHeight >> 1) - scrollArrow.getHeight() * 3 - start;
          scrollPos = 0;
          scrollMax = (textLayout.getTotalHeight() - barHeight);
          loading = false;
          break;
        case 5: 
          headerText = Resources.texts[0].get(14);
          layoutText(headerText);
        }
        
        break;
      }
    }
    
    // the gap's vertical spread grows with the score
    private int obstacleSpawnY()
    {
      // Difficulty uses score + 5 against thresholds 10 and 20. Score 3 gives half the range,
      // score 7 three quarters, and score 15 or more the full `obstacleRange`.
      int difficultyBand = score + 5;
      int range;
      if (difficultyBand < scoreThresholds[0]) {
        range = obstacleRange >> 1;
      } else if (difficultyBand < scoreThresholds[1]) {
        range = obstacleRange - (obstacleRange >> 2);
      } else {
        range = obstacleRange;
      }
      return baseY + Rng.randomSigned(range); }
    
    /**
     * Starts a run with the selected car: clears motion and score, places the car at width/4 just
     * above mid-height, and lines up the five obstacles from `spawnX`. It then enters the
     * countdown with game music.
     */
    private void restartLevel() { velocityY = 0;
      accelAccum = 0;
      
      score = 0;
      displayedScore = 0;
      player = new Rect(GameCanvas.screenWidth >> 2, 
        (GameCanvas.screenHeight >> 1) - carSprites[lane].getHeight(), 
        carSprites[lane].getWidth(), carSprites[lane]
        .getHeight());
      // Cars 2 and 3 get a body 1/12 shorter, which shrinks their hitboxes: 36 pixels becomes 33.
      if ((lane == 2) || (lane == 3)) player.height -= player.height / 12;
      frame = 0;
      int i = 0; for (int len = 5; i < len; i++) {
        obstacleX[i] = (spawnX + i * obstacleSpacing);
        obstacleY[i] = obstacleSpawnY();
      }
      gameOver = false;
      endStage = 0; stageTimer = 0;
      setState(2, 0);
      GameCanvas.sound.stopAll();
      if (subState != 2) GameCanvas.sound.play(Sounds.GAME_MUSIC, -1);
    }
    
    /**
     * Places the title one image height above the screen and restarts the drop with a start speed
     * of 5, 10 or 20 by screen class.
     */
    private void resetTitleAnim()
    {
      titleY = (-titleImage.getHeight());
      introBounce = 0;
      titleDir = 1;
      if ((GameCanvas.screenHeight >= 640) && (GameCanvas.screenWidth >= 480)) titleSpeed = 20; else
        titleSpeed = (GameCanvas.screenHeight >= 320) ? 10 : 5;
    }
    
    /**
     * Restarts the title drop when entering the main or in-game menu, unless coming back from the
     * quit prompt or from state 5, where the title has already settled. After setting the pair it
     * runs entry setup and always ends by refreshing texts.
     */
    private void setState(int scene, int state) {
      boolean resetTitle = false;
      if ((scene == 1) && (state == 0)) {
        if ((this.scene != 1) || (subState != 3)) {
          resetTitle = true;
        }
      } else if ((scene == 2) && (state == 3)) {
        if ((this.scene != 2) || (subState != 5)) {
          resetTitle = true;
        }
      }
      if (resetTitle) resetTitleAnim();
      this.scene = scene;
      subState = state;
      switch (this.scene) {
      case 0: 
        switch (subState) {
        case 2: 
          splashTimer = 3000;
          break;
        case 4: 
          // Runs after `subState` is set, so the language switch happens before `updateMenuText`
          // reads the prompt text.
          openBuyUrl();
        }
        
        break;
      case 2: 
        switch (subState) {
        case 0: 
          countdown = 2250;
          updateDistanceText();
          break;
        case 2: 
          displayedScore = 0;
          endStage = 0; stageTimer = 0;
          // Marks the run over even when entry comes straight from the ground branch, and records
          // a new best score before the results are shown.
          gameOver = true;
          if (score > Settings.bestScore) {
            Settings.bestScore = score;
            Settings.bestRank = scoreRank();
            Settings.save();
          }
        }
        
        break;
      }
      updateMenuText();
    }
    
    /**
     * Returns the highest threshold met plus one: best 25 meets 10 and 20, giving 2; below 10
     * gives 0; 30 or more gives 3. It indexes the four badge images.
     */
    private int scoreRank() { for (int i = scoreThresholds.length - 1; i >= 0; i--)
        if (Settings.bestScore >= scoreThresholds[i]) return i + 1;
      return 0;
    }
    
    /**
     * Wraps `text` in the menu font to 7/8 of the panel width and grows `centerRect` to fit. Three
     * 12-pixel lines give 18 + 2*12 + 1 = 43 pixels.
     */
    private void layoutText(String text) {
      centerRect.height = (menuFont.getLineHeight() + (menuFont.getLineHeight() >> 1));
      int textWidth = centerRect.width - (centerRect.width >> 3);
      textLayout = new TextBlock(menuFont);
      textLayout.setText(text, textWidth);
      visibleLines = (textLayout.getTotalHeight() / menuFont.getLineHeight());
      if (visibleLines > 1) {
        centerRect.height += (visibleLines - 1) * menuFont.getLineHeight() + 1;
      }
    }
    
    /**
     * Turns the remaining countdown into a digit: 1600 ms gives 1600/750 + 1 = 3, and below 750 ms
     * it shows 1.
     */
    private void updateDistanceText() { distanceText = (countdown / 750 + 1 + ""); }
  }
