/*
 * Runs one level of a board game. initLevel loads world art and sprites, reads a level resource
 * into Board.cells along with the three star thresholds, and lays out every on-screen rectangle in
 * areas. update advances Ball each tick, and once no coins remain uncollected and Ball.phase is 0
 * it switches to the result state and records stars in game.levelScores. paint2 draws the
 * background, the cells, the top HUD, Ball's bodies, the sliding bottom bar and the pause-menu or
 * result overlay, while handleKey moves between state 1 (play), 2 (pause menu) and 3 (result).
 * Static fields such as state, score, collected, the two repaint flags and the per-cell effect
 * arrays are shared with the static methods here and are public where other classes set them.
 * initLevel must run before update, paint2 or loadLevel, because loadLevel reuses the layout and
 * board size that initLevel built.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.b.ButtonRenderer;
import sk.minotra.d.GameScreen;
import sk.minotra.util.TextBlock;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Particles;
import sk.minotra.util.Rng;
import sk.minotra.util.Rect;
import sk.minotra.f.Scale;

/**
 * Implements GameScreen. Most geometry fields start at -1 or null and get real values only in
 * initLevel.
 */
public final class LevelScreen implements GameScreen {
   private Rect leftTouchArea = null;
   private Rect rightTouchArea = null;
   private Rect cornerTouchArea = null;
   private Rect menuTouchArea = null;
   /**
    * Rectangles indexed by role. 0 is the top HUD, 1 the menu icon, 2 to 5 the pause-menu items, 6
    * the result panel, 7 to 9 the result buttons, 10 to 13 the bottom row with its halves and
    * corner, and 14 the sliding bottom bar. The pause and result indices equal the selectedItem
    * values, so paint2 can draw areas[item] for the highlighted entry without a lookup.
    */
   private Rect[] areas = new Rect[15];
   private Rect clipArea = null;
   private GameEngine game;
   /**
    * Screen state: 1 is play, 2 is the pause menu and 3 is the result panel. It is static so that
    * openMenu, which is static, can switch it.
    */
   private static int state = 1;
   private int index;
   /**
    * The three thresholds come from the level file in this order. paint2 divides by oneStarScore
    * and by the gaps between thresholds, so a level needs them positive and strictly increasing.
    */
   private int oneStarScore = 0;
   private int twoStarScore = 0;
   private int threeStarScore = 0;
   /**
    * Number of stars earned, 0 to 3. update sets it when the level ends, and paint2 picks the
    * result animation branch from it.
    */
   private int starfoo = 0;
   private Sprite ballSprite = null;
   private Sprite waterSprite = null;
   private Sprite spikeSprite = null;
   private Sprite turretSprite = null;
   private Sprite crateSprite = null;
   private Sprite selectedCrateSprite = null;
   private Sprite switchSprite = null;
   private Sprite keySprite = null;
   private Sprite doorSprite = null;
   private Sprite plantSprite = null;
   private Sprite gemSprite = null;
   private Image topHud = null;
   private Sprite counterSprite = null;
   private Image bottomBar = null;
   private Image progressBarBack = null;
   private Image progressBarFill = null;
   private Image topHudPanel = null;
   private Image bottomHudPanel = null;
   private int topHudHeight = 0;
   private int bottomHudHeight = 0;
   public static Sprite prevButtonSprite = null;
   public static Sprite nextButtonSprite = null;
   /**
    * Top-left corner of the star progress bar in the top HUD, computed near the end of initLevel.
    */
   private static int progressX = -1;
   private static int progressY = -1;
   private int progressWidth = -1;
   private int progressHeight = -1;
   private int progressHalfHeight = -1;
   private int starSpacing = -1;
   private int bottomBarWidth = -1;
   private int bottomBarHeight = -1;
   private int counterWidth = -1;
   private int counterHeight = -1;
   private int counterHalfWidth = -1;
   private int counterHalfHeight = -1;
   private int ballWidth = -1;
   private int ballHeight = -1;
   private int ballHalfWidth = -1;
   private int ballHalfHeight = -1;
   private int tileWidth = -1;
   private int tileHeight = -1;
   private int tileHalfWidth = -1;
   private int tileHalfHeight = -1;
   private int columns = -1;
   private int rows = -1;
   /**
    * Half sprite sizes indexed by the same ids as Resources.sprites 0 to 10. They are subtracted
    * from a cell centre so that each sprite is drawn centred on its tile.
    */
   private int[] spriteHalfWidths;
   private int[] spriteHalfHeights;
   /**
    * Pixel centre of each tile, indexed by cell = row * columns + column, and filled once in
    * initLevel. loadLevel does not recompute these, which is why the board size must stay the same
    * across levels.
    */
   private int[] cellCenterX;
   private int[] cellCenterY;
   /**
    * Coin total read from the level file. The level ends when collected reaches this value.
    */
   private static int totalCoins = 0;
   /**
    * Coins counted so far. handleKey increments it, and updateCheckpoint can set it straight to
    * totalCoins.
    */
   public static int collected = 0;
   public static int score = 0;
   private static int checkpointScore = 0;
   /**
    * Characters of "remaining/total" drawn next to the counter icon in the top HUD. It is rebuilt
    * whenever collected changes.
    */
   private static char[] remainingText = null;
   private boolean levelEnded = false;
   private int buttonWidth = 0;
   private int buttonHeight = 0;
   /**
    * Per-cell effect counters, one slot per board cell. -1 means idle; any other value is the next
    * frame to draw, and drawCells advances it each paint and returns it to -1 after frame 4.
    */
   public static int[] burstFrames = null;
   public static int[] sparkFrames = null;
   private int burstWidth = -1;
   private int burstHeight = -1;
   private int burstHalfWidth = -1;
   private int burstHalfHeight = -1;
   public static int[] plantHitFrames = null;
   public static int[] spikeHitFrames = null;
   private Image progressBar = null;
   private Image bannerImage = null;
   /**
    * barHidden is true while the bottom bar is off-screen. barMotion is 0 at rest, 1 while sliding
    * up and 2 while sliding down.
    */
   private boolean barHidden = true;
   private int barMotion = 0;
   private int starRowY = -1;
   private char[] finalText = null;
   private int resultTicks = 0;
   /**
    * Fixed parameters handed to Particles.spawn by spawnParticles; several of them are also
    * randomised there.
    */
   private static int particleSpread = 20;
   private static int particleLift = -50;
   private static int particleMinSpeed = 1;
   private static int particleSize = 12;
   private static int particleColor = 16766720;
   private static int particleGravity = 4;
   private static int particleLifetime = 40;
   /**
    * Highlighted menu entry, using the areas index of its button: 2 to 5 in the pause menu and 7
    * to 9 on the result panel.
    */
   private static int selectedItem = -1;
   private int barBottomMargin = 0;
   /**
    * Set by anything that changes HUD content. paint2 redraws the matching pre-rendered panel only
    * while its flag is true, then clears the flag.
    */
   public static boolean repaintBottomHud = true;
   public static boolean repaintTopHud = true;
   private Rect barArea = null;
   private TextBlock textBox = null;
   private Rect textArea = null;
   private boolean showResult = false;
   private boolean bonusAvailable = false;
   private boolean isLastLevel = false;
   private int animCounter = 0;
   /**
    * Together with animCounter this paces the water animation. With period 1, paint2 takes the
    * counter to 2 on every second paint, and the first water cell drawn then calls nextFrame and
    * resets the counter. The shared water sprite therefore advances one frame every two paints for
    * all water cells together.
    */
   private int animPeriod = 1;
   /**
    * Reassigned at random in every drawCells call. The cell whose index equals it is drawn with
    * its alternate frame for that one paint, so at most one cell flickers per frame.
    */
   private int hoverCell = 0;
   /**
    * When true, the next paint2 clears the whole screen; otherwise drawing is clipped to clipArea
    * so the HUD panels are not overwritten.
    */
   private boolean fullRedraw = true;
   public static boolean isPaused;
   private boolean barShown = false;
   /**
    * Set when the action key goes down in play and cleared at the end of every handleKey call.
    * update calls Ball.jump on each tick in between.
    */
   private boolean actionHeld = false;
   private boolean undoHeld = false;
   private boolean redoHeld = false;

   /**
    * Only keeps the engine reference; nothing is loaded until initLevel runs.
    */
   public LevelScreen(GameEngine game) {
      this.game = game;
   }

   /**
    * Full level setup. It frees all resources, loads the world's images and the fixed sprite set,
    * sizes the board and Ball, and reads the level file named after game.selectedLevel. It then
    * derives every layout rectangle from the screen and device size, pre-renders the two HUD
    * panels and starts the world's music. Resources must be loaded before their widths and heights
    * are read, and Board.setSize must run before the cell loop, because the loop's length and
    * column count come from Board.
    */
   public final void initLevel() {
      Resources.clearAll();
      // Text entry 7 of text table 0 is kept as characters and drawn on the result panel of the
      // last level.
      finalText = Resources.texts[0].get(7).toCharArray();
      isLastLevel = false;
      starfoo = 0;
      Ball.reset();
      // background and side-bar images per world
      int backgroundId = -1;
      int barId = -1;
      // Pages 0 and 2 share bar image 30 and differ only in background. Any other page leaves both
      // ids at -1.
      switch (game.currentPage) {
         case 0:
            backgroundId = 2;
            barId = 30;
            break;
         case 1:
            backgroundId = 3;
            barId = 31;
            break;
         case 2:
            backgroundId = 4;
            barId = 30;
            break;
         default:
            break;
      }
      // releaseResources frees these same two id lists, so a change here has to be made there as
      // well.
      Resources.loadImages(new int[]{backgroundId, 27, 39, barId, 28, 32, 34, 35, 33, 15, 36, 16, 26, 25, 29, 38});
      Resources.loadSprites(new int[]{15, 16, 19, 4, 5, 22, 0, 1, 2, 3, 6, 7, 8, 9, 10, 13, 17, 18});
      // Stored in public static fields so that they can be reached without an instance of this
      // screen.
      prevButtonSprite = Resources.sprites[17];
      nextButtonSprite = Resources.sprites[18];
      progressBarBack = Resources.images[32];
      progressBarFill = Resources.images[33];
      progressWidth = Resources.imageWidths[32];
      progressHeight = Resources.imageHeights[32];
      int barWidth = progressWidth;
      // starSpacing is a third of the bar width, so the three star markers sit at one third, two
      // thirds and the full width. For example, a bar 90 pixels wide puts them at 30, 60 and 90.
      progressHalfHeight = progressHeight >> 1;
      starSpacing = progressWidth / 3;
      bottomBar = Resources.images[barId];
      bottomBarWidth = bottomBar.getWidth();
      bottomBarHeight = bottomBar.getHeight();
      int sideWidth = bottomBarWidth;
      int sideHeight = bottomBarHeight;
      // Three buttons plus the two paddings between them fill one panel width. With panelWidth 150
      // and padding 6, each button is (150 - 12) / 3 = 46 wide, and 3 * 46 + 2 * 6 = 150, matching
      // the result panel that areas[7] starts under.
      buttonWidth = (GameEngine.panelWidth - (GameEngine.padding << 1)) / 3;
      // The button height leaves one margin above and one below image 36, which is drawn centred
      // inside it.
      buttonHeight = Resources.imageHeights[36] + (GameEngine.margin << 1);
      topHud = Resources.images[backgroundId];
      counterSprite = Resources.sprites[15];
      counterWidth = Resources.spriteWidths[15];
      counterHeight = Resources.spriteHeights[15];
      counterHalfWidth = counterWidth >> 1;
      counterHalfHeight = counterHeight >> 1;
      ballWidth = Resources.spriteWidths[0];
      ballHeight = Resources.spriteHeights[0];
      ballHalfWidth = ballWidth >> 1;
      ballHalfHeight = ballHeight >> 1;
      Ball.init();
      // Animation takes its frame count from the counter sprite, so it must be set after that
      // sprite is loaded.
      Animation.frameCount = counterSprite.getRawFrameCount();
      // The board is sized to the full screen before Ball is bounded and set up; Board.cells, the
      // offsets and the tile sizes read later all depend on this call.
      Board.setSize(GameEngine.screenWidth, GameEngine.screenHeight);
      Ball.setBounds(GameEngine.screenWidth / 2, GameEngine.screenHeight, GameEngine.screenWidth, GameEngine.screenHeight);
      Ball.setup();
      // Default start position. It remains in effect only if reading the level file fails before
      // the stored start point is applied below.
      Ball.setPosition(GameEngine.gameAreaWidth, GameEngine.gameAreaHeight);
      ballSprite = Resources.sprites[0];
      waterSprite = Resources.sprites[1];
      spikeSprite = Resources.sprites[2];
      turretSprite = Resources.sprites[3];
      crateSprite = Resources.sprites[4];
      selectedCrateSprite = Resources.sprites[5];
      switchSprite = Resources.sprites[6];
      keySprite = Resources.sprites[7];
      doorSprite = Resources.sprites[8];
      plantSprite = Resources.sprites[9];
      gemSprite = Resources.sprites[10];
      try {
         // The level file is read strictly in sequence: index, start x and y, the one-, two- and
         // three-star thresholds, the coin total, then one int for every board cell. Any change to
         // the file layout must keep this order.
         InputStream resourceAsStream = getClass()
               .getResourceAsStream(new StringBuffer("/").append(game.selectedLevel).append(".b").toString());
         DataInputStream stream = new DataInputStream(resourceAsStream);
         index = stream.readInt();
         String indexText = new StringBuffer("index: ").append(index).toString();
         System.out.println(indexText);
         int rawX = stream.readInt();
         int rawY = stream.readInt();
         String xText = new StringBuffer("xOffset: ").append(Board.offsetX).toString();
         System.out.println(xText);
         String yText = new StringBuffer("yOffset: ").append(Board.offsetY).toString();
         System.out.println(yText);
         // The start point is converted in Scale's fixed-point form. A ratio is taken between the
         // 480 reference width and a target width, applied to both coordinates and converted back
         // to pixels, and the result is shifted by the board offset.
         int scaledX = Scale.scale(rawX);
         int scaledY = Scale.scale(rawY);
         int referenceWidth = Scale.scale(480);
         int targetWidth;
         // Devices 320 wide and under 320 tall, 220 wide and under 230 tall, and 480 wide and
         // under 400 tall use the fixed widths 176, 128 and 240. Every other device uses
         // screenWidth. The same three device classes select special cases in the layout code
         // further down.
         if (GameEngine.deviceWidth == 320 && GameEngine.deviceHeight < 320) {
            targetWidth = Scale.scale(176);
         } else if (GameEngine.deviceWidth == 220 && GameEngine.deviceHeight < 230) {
            targetWidth = Scale.scale(128);
         } else if (GameEngine.deviceWidth == 480 && GameEngine.deviceHeight < 400) {
            targetWidth = Scale.scale(240);
         } else {
            targetWidth = Scale.scale(GameEngine.screenWidth);
         }
         int ratio = Scale.scaleBy(referenceWidth, targetWidth);
         int fixedX = Scale.scaleBy(scaledX, ratio);
         int fixedY = Scale.scaleBy(scaledY, ratio);
         int pixelX = Scale.toPixels(fixedX);
         int pixelY = Scale.toPixels(fixedY);
         Ball.setPosition(pixelX + Board.offsetX, pixelY + Board.offsetY);
         oneStarScore = stream.readInt();
         twoStarScore = stream.readInt();
         threeStarScore = stream.readInt();
         totalCoins = stream.readInt();
         // Cell index to grid position: with 8 columns, cell 19 gives row 19 / 8 = 2 and column 19
         // - 16 = 3. CellMarks records for each position whether the stored value is nonzero.
         int length = Board.cells.length;
         for (int cell = 0; cell < length; cell++) {
            Board.cells[cell] = stream.readInt();
            int row = cell / Board.columns();
            int column = cell - row * Board.columns();
            if (Board.cells[cell] != 0) {
               CellMarks.mark(column, row, true);
            } else {
               CellMarks.mark(column, row, false);
            }
         }
         stream.close();
         resourceAsStream.close();
      } catch (Exception exception) {
         // Any exception, including a missing resource or a file that ends early, is only printed.
         // Setup then continues with whatever values were read before the failure.
         String errorText = new StringBuffer("exception in loading level: ").append(exception).toString();
         System.out.println(errorText);
      }
      // Starts at "total/total", for example "12/12", because nothing is collected yet.
      remainingText = new StringBuffer().append(totalCoins).append("/").append(totalCoins).toString().toCharArray();
      tileWidth = Board.tileWidth();
      tileHeight = Board.tileHeight();
      tileHalfWidth = tileWidth >> 1;
      tileHalfHeight = tileHeight >> 1;
      columns = Board.columns();
      rows = Board.rows();
      // Each index i holds half the size of Resources.sprites[i], the same sprite assigned to the
      // named sprite fields above. Slot 5 belongs to the highlighted crate, which drawCells
      // positions with slot 4's half size.
      spriteHalfWidths = new int[11];
      spriteHalfHeights = new int[11];
      spriteHalfWidths[4] = Resources.spriteWidths[4] >> 1;
      spriteHalfHeights[4] = Resources.spriteHeights[4] >> 1;
      spriteHalfWidths[5] = Resources.spriteWidths[5] >> 1;
      spriteHalfHeights[5] = Resources.spriteHeights[5] >> 1;
      spriteHalfWidths[0] = Resources.spriteWidths[0] >> 1;
      spriteHalfHeights[0] = Resources.spriteHeights[0] >> 1;
      spriteHalfWidths[1] = Resources.spriteWidths[1] >> 1;
      spriteHalfHeights[1] = Resources.spriteHeights[1] >> 1;
      spriteHalfWidths[2] = Resources.spriteWidths[2] >> 1;
      spriteHalfHeights[2] = Resources.spriteHeights[2] >> 1;
      spriteHalfWidths[6] = Resources.spriteWidths[6] >> 1;
      spriteHalfHeights[6] = Resources.spriteHeights[6] >> 1;
      spriteHalfWidths[9] = Resources.spriteWidths[9] >> 1;
      spriteHalfHeights[9] = Resources.spriteHeights[9] >> 1;
      spriteHalfWidths[7] = Resources.spriteWidths[7] >> 1;
      spriteHalfHeights[7] = Resources.spriteHeights[7] >> 1;
      spriteHalfWidths[8] = Resources.spriteWidths[8] >> 1;
      spriteHalfHeights[8] = Resources.spriteHeights[8] >> 1;
      spriteHalfWidths[10] = Resources.spriteWidths[10] >> 1;
      spriteHalfHeights[10] = Resources.spriteHeights[10] >> 1;
      spriteHalfWidths[3] = Resources.spriteWidths[3] >> 1;
      spriteHalfHeights[3] = Resources.spriteHeights[3] >> 1;
      // The four effect arrays and the centre tables have one slot per cell, so they must be
      // reallocated if columns or rows change.
      cellCenterX = new int[columns * rows];
      cellCenterY = new int[columns * rows];
      burstFrames = new int[columns * rows];
      sparkFrames = new int[columns * rows];
      plantHitFrames = new int[columns * rows];
      spikeHitFrames = new int[columns * rows];
      burstWidth = Resources.spriteWidths[16];
      burstHeight = Resources.spriteHeights[16];
      burstHalfWidth = burstWidth >> 1;
      burstHalfHeight = burstHeight >> 1;
      for (int row = 0; row < rows; row++) {
         for (int column = 0; column < columns; column++) {
            int cell = row * columns + column;
            burstFrames[cell] = -1;
            sparkFrames[cell] = -1;
            plantHitFrames[cell] = -1;
            spikeHitFrames[cell] = -1;
            // Example: with Board.offsetX 10 and tileWidth 20, column 3 has its centre at 10 + 60
            // + 10 = 80.
            cellCenterX[cell] = Board.offsetX + column * tileWidth + tileHalfWidth;
            cellCenterY[cell] = Board.offsetY + row * tileHeight + tileHalfHeight;
         }
      }
      // The top HUD rectangle depends on the screen class. 128-wide screens and short 220 devices
      // get image 25's height plus two margins; 176-wide screens and short 320 devices get image
      // 33's height plus four margins; 240-wide screens and short 480 devices get image 25's
      // height plus four margins; everything else gets panelHeight. The rectangle starts 1 or 2
      // pixels off-screen and is that much wider and taller on each side, so its frame extends
      // past the screen edges.
      int hudOffsetY;
      int barSpacing;
      // hudOffsetY moves the frame one pixel up inside the top panel on the two smallest classes.
      // barSpacing feeds the height of clipArea.
      if (GameEngine.screenWidth != 128 && (GameEngine.deviceWidth != 220 || GameEngine.deviceHeight >= 230)) {
         if (GameEngine.screenWidth != 176 && (GameEngine.deviceWidth != 320 || GameEngine.deviceHeight >= 320)) {
            if (GameEngine.screenWidth == 240) {
               areas[0] = new Rect(-2, -2, GameEngine.screenWidth + 4, Resources.imageHeights[25] + (GameEngine.margin << 2) + 4);
               hudOffsetY = 0;
               barSpacing = 4;
            } else if (GameEngine.deviceWidth == 480 && GameEngine.deviceHeight < 400) {
               areas[0] = new Rect(-2, -2, GameEngine.screenWidth + 4, Resources.imageHeights[25] + (GameEngine.margin << 2) + 4);
               hudOffsetY = 0;
               barSpacing = 4;
            } else {
               areas[0] = new Rect(-2, -2, GameEngine.screenWidth + 4, GameEngine.panelHeight + 4);
               hudOffsetY = 0;
               barSpacing = 4;
            }
         } else {
            areas[0] = new Rect(-1, -1, GameEngine.screenWidth + 2, Resources.imageHeights[33] + (GameEngine.margin << 2) + 2);
            hudOffsetY = -1;
            barSpacing = 4;
         }
      } else {
         areas[0] = new Rect(-1, -1, GameEngine.screenWidth + 2, Resources.imageHeights[25] + (GameEngine.margin << 1) + 2);
         hudOffsetY = -1;
         barSpacing = 2;
      }
      // Large screens, 480 wide and over 480 tall or 360 wide and over 400 tall, use a spacing of
      // 3 instead of 4.
      if (GameEngine.screenWidth == 480 && GameEngine.screenHeight > 480 || GameEngine.screenWidth == 360 && GameEngine.screenHeight > 400) {
         barSpacing = 3;
      }
      // Height of the bottom row, from image 34 plus margins: four margins on the larger classes,
      // two margins plus 2 pixels on the 176 class, and two margins on the smallest class.
      int barRowHeight;
      if (GameEngine.screenWidth != 128 && (GameEngine.deviceWidth != 220 || GameEngine.deviceHeight >= 230)) {
         if (GameEngine.screenWidth != 176 && (GameEngine.deviceWidth != 320 || GameEngine.deviceHeight >= 320)) {
            if (GameEngine.deviceWidth == 480) {
               int height = GameEngine.deviceHeight;
            }
            barRowHeight = Resources.imageHeights[34] + (GameEngine.margin << 2);
         } else {
            barRowHeight = Resources.imageHeights[34] + (GameEngine.margin << 1) + 2;
         }
      } else {
         barRowHeight = Resources.imageHeights[34] + (GameEngine.margin << 1);
      }
      // Bottom-right rectangle sized to image 38 plus four margins and padded by about 2 pixels.
      // cornerTouchArea keeps its width and x but doubles its height, and it is re-anchored to the
      // screen bottom so that it also covers the band just above the bar.
      areas[13] = new Rect(GameEngine.screenWidth - Resources.imageWidths[38] - (GameEngine.margin << 2) - 2, GameEngine.screenHeight - barRowHeight - 1, Resources.imageWidths[38] + (GameEngine.margin << 2) + 4,
            barRowHeight + 2);
      cornerTouchArea = new Rect(areas[13], 0, 0);
      cornerTouchArea.height = 2 * cornerTouchArea.height;
      cornerTouchArea.y = GameEngine.screenHeight - cornerTouchArea.height;
      // The menu icon sits bottom-right on most screens. On 480-wide screens, and on 360-wide
      // screens other than short 480 devices, it is placed inside the top HUD, against its right
      // edge and centred on it vertically.
      if (GameEngine.screenWidth != 480 && (GameEngine.screenWidth != 360 || GameEngine.deviceWidth == 480 && GameEngine.deviceHeight < 400)) {
         areas[1] = new Rect(GameEngine.screenWidth - Resources.imageWidths[36] - (GameEngine.margin << 2) - 2, GameEngine.screenHeight - (Resources.imageHeights[36] + (GameEngine.padding << 1)) - 1,
               Resources.imageWidths[36] + (GameEngine.margin << 2) + 4, Resources.imageHeights[36] + (GameEngine.padding << 1) + 2);
      } else {
         areas[1] = new Rect(areas[0].right() - GameEngine.margin - Resources.imageWidths[36], areas[0].centerY() - (Resources.imageHeights[36] >> 1), Resources.imageWidths[36], Resources.imageHeights[36]);
      }
      // The touch area for the menu icon is twice the icon's width and height, keeps the icon's
      // top edge and is centred horizontally on it.
      menuTouchArea = new Rect(areas[1], 0, 0);
      menuTouchArea.height = 2 * menuTouchArea.height;
      menuTouchArea.width = 2 * menuTouchArea.width;
      menuTouchArea.y = areas[1].y;
      menuTouchArea.x = areas[1].centerX() - (menuTouchArea.width >> 1);
      // Full-width bottom row, overhanging the screen by one pixel on each side.
      areas[10] = new Rect(-1, GameEngine.screenHeight - barRowHeight - 1, GameEngine.screenWidth + 2, barRowHeight + 2);
      // The subtraction binds before the shift, so this is (width - 4) / 2. On a 240-wide screen
      // the row is 242 wide and halfWidth is 119.
      int halfWidth = areas[10].width - 4 >> 1;
      // Continuing that example, the left half covers x 0 to 120 and the right half covers x 117
      // to 241. The two halves overlap by 4 pixels in the middle, so no gap separates the left and
      // right touch zones.
      areas[11] = new Rect(areas[10].x + 1, areas[10].y, halfWidth + 2, areas[10].height);
      leftTouchArea = new Rect(areas[11], 0, 0);
      leftTouchArea.height = 2 * leftTouchArea.height;
      leftTouchArea.y = GameEngine.screenHeight - leftTouchArea.height;
      areas[12] = new Rect(areas[10].x + (areas[10].width >> 1) - 3, areas[10].y, halfWidth + 6, areas[10].height);
      rightTouchArea = new Rect(areas[12], 0, 0);
      rightTouchArea.height = 2 * rightTouchArea.height;
      rightTouchArea.y = GameEngine.screenHeight - rightTouchArea.height;
      // Spans the whole screen width from the left half's x, at the bottom row's height.
      barArea = new Rect(areas[11].x, areas[11].y, GameEngine.screenWidth, areas[11].height);
      // The shift binds after the subtraction, so each x is (screenWidth - panelWidth) / 2 and the
      // four menu items are centred horizontally. Item 3 ends one padding above gameAreaHeight,
      // item 2 sits one margin above it, and items 4 and 5 follow below. Top to bottom the order
      // is 2, 3, 4, 5, matching how handleKey steps through selectedItem.
      areas[3] = new Rect(GameEngine.screenWidth - GameEngine.panelWidth >> 1, GameEngine.gameAreaHeight - GameEngine.padding - GameEngine.panelHeight, GameEngine.panelWidth, GameEngine.panelHeight);
      areas[2] = new Rect(GameEngine.screenWidth - GameEngine.panelWidth >> 1, areas[3].y - GameEngine.margin - GameEngine.panelHeight, GameEngine.panelWidth, GameEngine.panelHeight);
      areas[4] = new Rect(GameEngine.screenWidth - GameEngine.panelWidth >> 1, areas[3].bottom() + GameEngine.margin, GameEngine.panelWidth, GameEngine.panelHeight);
      areas[5] = new Rect(GameEngine.screenWidth - GameEngine.panelWidth >> 1, areas[4].bottom() + GameEngine.margin, GameEngine.panelWidth, GameEngine.panelHeight);
      // The result panel is a square panelWidth on each side, centred both ways: y is
      // (screenHeight - panelWidth) / 2. The three result buttons sit in a row one padding below
      // it.
      areas[6] = new Rect(GameEngine.screenWidth - GameEngine.panelWidth >> 1, GameEngine.screenHeight - GameEngine.panelWidth >> 1, GameEngine.panelWidth, GameEngine.panelWidth);
      areas[7] = new Rect(areas[6].x, areas[6].bottom() + GameEngine.padding, buttonWidth, buttonHeight);
      areas[8] = new Rect(areas[7].right() + GameEngine.padding, areas[6].bottom() + GameEngine.padding, buttonWidth, buttonHeight);
      areas[9] = new Rect(areas[8].right() + GameEngine.padding, areas[6].bottom() + GameEngine.padding, buttonWidth, buttonHeight);
      progressBar = Resources.images[34];
      bannerImage = Resources.images[35];
      barMotion = 0;
      barHidden = true;
      // The sliding bar starts just below the screen. The call to resetLaunchBar that follows
      // immediately moves it into its shown position.
      areas[14] = new Rect(areas[10].x, GameEngine.screenHeight, areas[10].width, areas[10].height);
      resetLaunchBar();
      // The shift applies to the whole difference, so the gap is half of what remains of the panel
      // height after one margin and image 28. starRowY is the bottom edge of the result stars,
      // which paint2 draws at starRowY minus the star height.
      int starGap = areas[6].height - GameEngine.margin - Resources.imageHeights[28] >> 1;
      if (GameEngine.screenWidth != 480 && GameEngine.screenWidth != 360) {
         starRowY = areas[6].y + GameEngine.margin + Resources.imageHeights[28] + starGap;
      } else {
         starRowY = areas[6].y + Resources.imageHeights[28] + starGap;
      }
      // The bar ends one margin plus half of image 25's width left of the menu icon. The last star
      // marker, centred on the bar's right end, therefore overhangs by half its width without
      // touching the icon.
      progressX = areas[1].x - GameEngine.margin - progressWidth - (Resources.imageWidths[25] >> 1);
      // The bar is centred vertically on the top HUD, one pixel higher on the 240, 176, short 320
      // and short 480 classes, and also on 480- and 360-wide screens.
      if (GameEngine.screenWidth != 240 && (GameEngine.deviceWidth != 480 || GameEngine.deviceHeight >= 400)) {
         if (GameEngine.screenWidth != 176 && (GameEngine.deviceWidth != 320 || GameEngine.deviceHeight >= 320)) {
            if (GameEngine.deviceWidth == 220 && GameEngine.deviceHeight < 230 || GameEngine.screenWidth != 480 && GameEngine.screenWidth != 360) {
               progressY = areas[0].centerY() - (progressHeight >> 1);
            } else {
               progressY = areas[0].centerY() - (progressHeight >> 1) - 1;
            }
         } else {
            progressY = areas[0].centerY() - (progressHeight >> 1) - 1;
         }
      } else {
         progressY = areas[0].centerY() - (progressHeight >> 1) - 1;
      }
      // Per-level play state is reset, so that a second call starts from play state 1 with no
      // score, no collected coins and no pending result.
      state = 1;
      levelEnded = false;
      showResult = false;
      bonusAvailable = false;
      score = 0;
      // Board.countCoins after loading becomes the score that updateCheckpoint compares against.
      checkpointScore = Board.countCoins();
      collected = 0;
      starfoo = 0;
      Ball.triggered = false;
      resultTicks = 0;
      Particles.clear();
      int launchOffsetX = 0;
      int launchOffsetY = 0;
      int launchWidthAdjust = 0;
      // barBottomMargin is the gap between the banner, or the progress bar drawn over it, and the
      // bottom of the sliding panel. On 480- and 360-wide screens the panel is also narrowed, and
      // its frame is shifted by a pixel through the launch offsets.
      if (GameEngine.deviceWidth == 480 && GameEngine.deviceHeight < 400) {
         barBottomMargin = 5;
      } else if (GameEngine.screenWidth != 480 && GameEngine.screenWidth != 360) {
         if (GameEngine.deviceWidth != 320 || GameEngine.deviceHeight >= 320) {
            if (GameEngine.screenWidth == 240 || GameEngine.screenWidth == 320) {
               barBottomMargin = 5;
            } else {
               if (GameEngine.screenWidth != 176 && GameEngine.deviceWidth == 220) {
                  int height = GameEngine.deviceHeight;
               }
               barBottomMargin = 4;
            }
         } else {
            barBottomMargin = 4;
         }
      } else {
         barBottomMargin = 16;
         launchOffsetX = 1;
         launchOffsetY = -1;
         launchWidthAdjust = -2;
         if (GameEngine.screenWidth == 360) {
            launchOffsetX = 1;
            launchOffsetY = -1;
            launchWidthAdjust = -3;
            barBottomMargin = 6;
         }
      }
      // pre-rendered top HUD panel
      topHudPanel = Image.createImage(areas[0].width, areas[0].height);
      // The top HUD is rendered once into an off-screen image: a black fill, then the frame from
      // sprite 12. paint2 copies this image instead of rebuilding the frame each time.
      Graphics topGraphics;
      (topGraphics = topHudPanel.getGraphics()).setColor(0);
      topGraphics.fillRect(0, 0, topHudPanel.getWidth(), topHudPanel.getHeight());
      Rect topFrame = new Rect(0, hudOffsetY, areas[0].width, areas[0].height);
      ButtonRenderer.draw(topGraphics, Resources.sprites[12], topFrame);
      // Requests collection right after allocating the screen-sized image, before the second panel
      // is allocated.
      System.gc();
      topHudHeight = topHudPanel.getHeight();
      // pre-rendered bottom launch bar panel
      bottomHudPanel = Image.createImage(areas[14].width + launchWidthAdjust, areas[14].height);
      // The bottom panel gets the same black fill and frame, plus the banner image. The banner is
      // positioned with image 34's size, the same box where paint2 draws the hit progress bar, so
      // the bar lines up over the banner.
      Graphics bottomGraphics;
      (bottomGraphics = bottomHudPanel.getGraphics()).setColor(0);
      bottomGraphics.fillRect(0, 0, bottomHudPanel.getWidth(), bottomHudPanel.getHeight());
      Rect bottomFrame = new Rect(launchOffsetX, launchOffsetY, areas[14].width + 2 + launchWidthAdjust, areas[14].height);
      ButtonRenderer.draw(bottomGraphics, Resources.sprites[12], bottomFrame);
      bottomGraphics.drawImage(bannerImage, bottomHudPanel.getWidth() - Resources.imageWidths[34] >> 1, bottomHudPanel.getHeight() - Resources.imageHeights[34] - barBottomMargin, 0);
      System.gc();
      bottomHudHeight = bottomHudPanel.getHeight();
      fullRedraw = true;
      // The play area runs from below the top HUD to above the bottom bar. For example, a 320-tall
      // screen with a 40-pixel HUD, a 30-pixel banner and spacing 4 gives 320 - 40 - 30 - 2 - 4 =
      // 244 pixels.
      clipArea = new Rect(0, areas[0].bottom(), GameEngine.screenWidth, GameEngine.screenHeight - areas[0].height - bannerImage.getHeight() - (barSpacing >> 1) - barSpacing);
      // Two text lines tall, inset one margin from the sides and bottom of the result panel.
      // update later replaces its text with the star message.
      textArea = new Rect(areas[6].x + GameEngine.margin, areas[6].bottom() - (game.textRenderer.getLineHeight() << 1) - GameEngine.margin, areas[6].width - (GameEngine.margin << 1),
            game.textRenderer.getLineHeight() << 1);
      textBox = new TextBlock(game.textRenderer);
      textBox.setText(Resources.texts[0].get(7), textArea.width);
      fullRedraw = true;
      repaintBottomHud = true;
      repaintTopHud = true;
      // Starts the track for game.currentPage, which must already name the world being entered.
      playMusicForMode();
   }

   /**
    * Does nothing while sound is disabled. Otherwise it stops all tracks and loops, with -1
    * repeats, the one for pages 0 to 2; any other page stays silent.
    */
   private void playMusicForMode() {
      if (GameEngine.sound.isEnabled()) {
         GameEngine.sound.stopAll();
         if (game.currentPage == 0) {
            GameEngine.sound.play(0, -1);
            return;
         }
         if (game.currentPage == 1) {
            GameEngine.sound.play(Tracks.world2, -1);
            return;
         }
         if (game.currentPage == 2) {
            GameEngine.sound.play(Tracks.world3, -1);
         }
      }
   }

   /**
    * Reloads only the per-level data, the world art and music into the layout built by init. It
    * reuses columns, rows and cellCenterX/Y, so every level file must have the board size used at
    * init. It does not change game.selectedLevel; callers set that first, because stars are recorded
    * at game.selectedLevel.
    */
   private final void loadLevel(int level) {
      // The redraw flags are set first, so that the next paint rebuilds the whole screen and both
      // HUD panels.
      isLastLevel = false;
      fullRedraw = true;
      repaintBottomHud = true;
      repaintTopHud = true;
      int backgroundId = -1;
      int barId = -1;
      switch (game.currentPage) {
         case 0:
            backgroundId = 2;
            barId = 30;
            break;
         case 1:
            backgroundId = 3;
            barId = 31;
            break;
         case 2:
            backgroundId = 4;
            barId = 30;
            break;
         default:
            break;
      }
      // The previous world's background and bar are unloaded while game.currentPage still names
      // that world, because their ids are chosen from the page.
      topHud = null;
      bottomBar = null;
      Resources.unloadImage(backgroundId);
      Resources.unloadImage(barId);
      // Twenty levels per world: level 25 gives page 1 and level 59 gives page 2. Images and
      // sprites shared between worlds stay loaded from initLevel.
      game.currentPage = level / 20;
      playMusicForMode();
      switch (game.currentPage) {
         case 0:
            backgroundId = 2;
            barId = 30;
            break;
         case 1:
            backgroundId = 3;
            barId = 31;
            break;
         case 2:
            backgroundId = 4;
            barId = 30;
            break;
         default:
            break;
      }
      Resources.loadImage(backgroundId);
      Resources.loadImage(barId);
      topHud = Resources.images[backgroundId];
      bottomBar = Resources.images[barId];
      // The level file is parsed exactly as in initLevel and must keep the same field order and
      // cell count.
      Ball.reset();
      try {
         InputStream resourceAsStream = getClass()
               .getResourceAsStream(new StringBuffer("/").append(level).append(".b").toString());
         DataInputStream stream = new DataInputStream(resourceAsStream);
         index = stream.readInt();
         String indexText = new StringBuffer("index: ").append(index).toString();
         System.out.println(indexText);
         int rawX = stream.readInt();
         int rawY = stream.readInt();
         int scaledX = Scale.scale(rawX);
         int scaledY = Scale.scale(rawY);
         int referenceWidth = Scale.scale(480);
         int targetWidth;
         if (GameEngine.deviceWidth == 320 && GameEngine.deviceHeight < 320) {
            targetWidth = Scale.scale(176);
         } else if (GameEngine.deviceWidth == 220 && GameEngine.deviceHeight < 230) {
            targetWidth = Scale.scale(128);
         } else if (GameEngine.deviceWidth == 480 && GameEngine.deviceHeight < 400) {
            targetWidth = Scale.scale(240);
         } else {
            targetWidth = Scale.scale(GameEngine.screenWidth);
         }
         int ratio = Scale.scaleBy(referenceWidth, targetWidth);
         int fixedX = Scale.scaleBy(scaledX, ratio);
         int fixedY = Scale.scaleBy(scaledY, ratio);
         int pixelX = Scale.toPixels(fixedX);
         int pixelY = Scale.toPixels(fixedY);
         Ball.setPosition(pixelX + Board.offsetX, pixelY + Board.offsetY);
         oneStarScore = stream.readInt();
         twoStarScore = stream.readInt();
         threeStarScore = stream.readInt();
         totalCoins = stream.readInt();
         int length = Board.cells.length;
         for (int cell = 0; cell < length; cell++) {
            Board.cells[cell] = stream.readInt();
            int row = cell / Board.columns();
            int column = cell - row * Board.columns();
            if (Board.cells[cell] != 0) {
               CellMarks.mark(column, row, true);
            } else {
               CellMarks.mark(column, row, false);
            }
         }
         stream.close();
         resourceAsStream.close();
      } catch (Exception exception) {
         String errorText = new StringBuffer("exception in loading level: ").append(exception).toString();
         System.out.println(errorText);
      }
      // The same play-state reset as in initLevel. The one difference is that checkpointScore is
      // taken only after the bar is reset, at the end of this method.
      state = 1;
      levelEnded = false;
      showResult = false;
      bonusAvailable = false;
      score = 0;
      collected = 0;
      starfoo = 0;
      Ball.triggered = false;
      resultTicks = 0;
      // Fresh arrays set to -1 drop any effect still playing from the previous attempt.
      burstFrames = new int[columns * rows];
      sparkFrames = new int[columns * rows];
      plantHitFrames = new int[columns * rows];
      spikeHitFrames = new int[columns * rows];
      for (int row = 0; row < rows; row++) {
         for (int column = 0; column < columns; column++) {
            int cell = row * columns + column;
            burstFrames[cell] = -1;
            sparkFrames[cell] = -1;
            plantHitFrames[cell] = -1;
            spikeHitFrames[cell] = -1;
         }
      }
      barMotion = 0;
      barHidden = true;
      resetLaunchBar();
      remainingText = new StringBuffer().append(totalCoins).append("/").append(totalCoins).toString().toCharArray();
      // Taken after the new cells are in place, so it counts the coins of the level just loaded.
      checkpointScore = Board.countCoins();
   }

   /**
    * Drops the screen's references, then frees the resource ids loaded by initLevel.
    */
   public final void releaseResources() {
      ballSprite = null;
      waterSprite = null;
      spikeSprite = null;
      turretSprite = null;
      crateSprite = null;
      selectedCrateSprite = null;
      switchSprite = null;
      keySprite = null;
      doorSprite = null;
      plantSprite = null;
      gemSprite = null;
      topHud = null;
      counterSprite = null;
      bottomBar = null;
      progressBarBack = null;
      progressBarFill = null;
      prevButtonSprite = null;
      nextButtonSprite = null;
      progressBar = null;
      bannerImage = null;
      // Every rectangle is cleared and the array itself is set to null.
      for (int i = 0; i < areas.length; i++) {
         areas[i] = null;
      }
      areas = null;
      int backgroundId = -1;
      int barId = -1;
      switch (game.currentPage) {
         case 0:
            backgroundId = 2;
            barId = 30;
            break;
         case 1:
            backgroundId = 3;
            barId = 31;
            break;
         case 2:
            backgroundId = 4;
            barId = 30;
            break;
         default:
            break;
      }
      // These id lists must match the ones loaded in init. game.currentPage must still name the world
      // that was loaded, or the wrong background and bar images are freed.
      Resources.releaseImages(new int[]{backgroundId, 27, 39, barId, 28, 32, 34, 35, 33, 15, 36, 16, 26, 25, 29, 38});
      Resources.releaseSprites(new int[]{15, 16, 19, 4, 5, 22, 0, 1, 2, 3, 6, 7, 8, 9, 10, 13, 17, 18});
   }

   /**
    * Opens the pause menu with its first item highlighted, unless the result panel is showing. It
    * is static so that code without an instance can call it.
    */
   public static void openMenu() {
      if (state != 3) {
         state = 2;
         selectedItem = 2;
      }
   }

   /**
    * Runs once per tick. In play state it applies held input, advances Ball, then checks for the
    * end of the level. Stars are recorded in a separate step afterwards, and game.refresh runs on
    * every call whatever the state.
    */
   public final void update() {
      if (state == 1) {
         // Key actions 3 and 4 move left and right while held. They are polled here rather than
         // handled in handleKey.
         if (KeyInput.isActionHeld(3)) {
            Ball.moveLeft();
         }
         if (KeyInput.isActionHeld(4)) {
            Ball.moveRight();
         }
         if (undoHeld) {
            System.out.println("holding left arrow");
            repaintBottomHud = true;
            Ball.moveLeft();
         } else if (redoHeld) {
            repaintBottomHud = true;
            Ball.moveRight();
         }
         // actionHeld stays true from onActionPressed until the next handleKey, so Ball.jump is
         // called on every tick in between.
         if (actionHeld) {
            repaintBottomHud = true;
            Ball.jump();
         }
         Ball.update();
         // The end check needs both no uncollected coins and Ball.phase 0, so the level cannot end
         // while that phase differs from 0.
         if (totalCoins - collected == 0 && Ball.phase == 0) {
            System.out.println("level ENDED");
            // Reaching oneStarScore is the pass condition, and only a pass sets levelEnded and
            // schedules star recording. Example with thresholds 100, 200 and 300: score 150
            // passes, sets starfoo 1 and shows "50 " followed by text 9; score 80 fails, sets
            // starfoo 0 and shows "20 " followed by text 8.
            if (score >= oneStarScore) {
               levelEnded = true;
               showResult = true;
               System.out.println("level SUCCEED");
            }
            if (score < oneStarScore) {
               textBox.setText(new StringBuffer().append(oneStarScore - score).append(" ").append(Resources.texts[0].get(8)).toString(), textArea.width);
               starfoo = 0;
            }
            if (score >= oneStarScore && score < twoStarScore) {
               textBox.setText(new StringBuffer().append(twoStarScore - score).append(" ").append(Resources.texts[0].get(9)).toString(), textArea.width);
               starfoo = 1;
            }
            if (score >= twoStarScore && score < threeStarScore) {
               textBox.setText(new StringBuffer().append(threeStarScore - score).append(" ").append(Resources.texts[0].get(10)).toString(), textArea.width);
               starfoo = 2;
            }
            if (score >= threeStarScore) {
               textBox.setText(Resources.texts[0].get(11), textArea.width);
               starfoo = 3;
            }
            // Default highlight is button 9. It falls back to 8 when the level failed or the
            // unlocked count is below what the next level requires. That count is read here before
            // this level's stars are stored, whereas bonusAvailable below is decided after storing
            // them.
            state = 3;
            selectedItem = 9;
            if (game.selectedLevel != 59) {
               if (!levelEnded || game.getUnlockedCount() < GameEngine.requiredStars(game.selectedLevel + 1)) {
                  selectedItem = 8;
               }
            } else {
               // Level 59 is treated as the last. It highlights button 7, marks isLastLevel, and
               // plays the ending track once when sound is on.
               isLastLevel = true;
               selectedItem = 7;
               if (GameEngine.sound.isEnabled()) {
                  GameEngine.sound.stopAll();
                  GameEngine.sound.play(Tracks.ending, 1);
               }
            }
         }
      } else {
         int currentState = state;
      }
      // showResult is cleared first, so recording happens once per finished level. Each check only
      // raises the stored stars and never lowers them: a replay scoring 150 with 3 stars already
      // stored leaves 3.
      if (state == 3 && levelEnded && showResult) {
         showResult = false;
         if (score >= oneStarScore && game.levelScores[game.selectedLevel] <= 1) {
            game.levelScores[game.selectedLevel] = 1;
         }
         if (score >= twoStarScore && game.levelScores[game.selectedLevel] < 2) {
            game.levelScores[game.selectedLevel] = 2;
         }
         if (score >= threeStarScore && game.levelScores[game.selectedLevel] < 3) {
            game.levelScores[game.selectedLevel] = 3;
         }
         // The next-level button appears only when another level exists and the unlocked count,
         // now including this level's stars, meets the next level's requirement.
         if (!isLastLevel && game.getUnlockedCount() >= GameEngine.requiredStars(game.selectedLevel + 1)) {
            bonusAvailable = true;
         }
         // Saves progress once per finished level, right after the stars are updated.
         GameEngine.achievements.save();
      }
      game.refresh();
   }

   /**
    * Draws one frame in layers: background and cells, the top HUD if flagged, Ball's bodies, side
    * images and Ball, the bottom panel if flagged, the sliding bar, the state overlay, then the
    * particles. The clip is changed for each layer and restored to clipArea at the end.
    */
   public final void paint2(Graphics graphics) {
      String angleText = new StringBuffer("angle: ").append(Ball.getAngle()).toString();
      System.out.println(angleText);
      // This reset-then-increment keeps animCounter between 1 and animPeriod + 1 when drawCells
      // reads it.
      if (animCounter > animPeriod) {
         animCounter = 0;
      }
      animCounter++;
      Graphics hudGraphics = graphics;
      LevelScreen screen = this;
      // Without a full redraw, the background and cells are clipped to the play area, so the
      // pre-rendered HUD panels stay on screen untouched until their flags ask for a redraw.
      if (!fullRedraw) {
         hudGraphics.setClip(screen.clipArea.x, screen.clipArea.y, screen.clipArea.width, screen.clipArea.height);
      } else {
         ScreenUtils.clear(hudGraphics);
         screen.fullRedraw = false;
      }
      // topHud holds the world background, drawn from the top-left corner.
      hudGraphics.drawImage(screen.topHud, 0, 0, 0);
      screen.drawCells(hudGraphics);
      // The clip is widened to the top HUD band only while repaintTopHud is set, so the HUD is
      // rebuilt only on frames where its content changed.
      if (repaintTopHud) {
         System.out.println("repaint TOP HUD");
         hudGraphics.setClip(screen.areas[0].x, 0, screen.areas[0].width, screen.topHudHeight);
         hudGraphics.drawImage(screen.topHudPanel, screen.areas[0].x, screen.areas[0].y, 0);
         screen.counterSprite.setFrame(0);
         screen.counterSprite.setPosition(GameEngine.margin + Board.offsetX, screen.areas[0].centerY() - screen.counterHalfHeight);
         screen.counterSprite.paint(hudGraphics);
         // star rating bar in the top HUD
         hudGraphics.drawImage(screen.progressBarBack, progressX, progressY, 0);
         // The fill grows within the current third. Below one star it is starSpacing * score /
         // oneStarScore, so spacing 30 and score 50 of 100 fill 15 pixels. Markers for thresholds
         // already reached switch from image 29 to image 25.
         if (score < screen.oneStarScore) {
            Image image = screen.progressBarFill;
            int target = screen.oneStarScore;
            int current = score;
            hudGraphics.drawRegion(image, 0, 0, screen.starSpacing * current / target, screen.progressHeight, 0, progressX, progressY, 0);
            hudGraphics.drawImage(Resources.images[29], progressX + screen.starSpacing - (Resources.imageWidths[29] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[29], progressX + 2 * screen.starSpacing - (Resources.imageWidths[29] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[29], progressX + 3 * screen.starSpacing - (Resources.imageWidths[29] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
         } else if (score >= screen.oneStarScore && score < screen.twoStarScore) {
            int base = screen.starSpacing;
            int range = screen.twoStarScore - screen.oneStarScore;
            int progress = score - screen.oneStarScore;
            // Example with thresholds 100 and 200, spacing 30 and score 150: 30 + 30 * 50 / 100 =
            // 45 pixels, half way along the second third.
            int fillWidth = base + screen.starSpacing * progress / range;
            hudGraphics.drawRegion(screen.progressBarFill, 0, 0, fillWidth, screen.progressHeight, 0, progressX, progressY, 0);
            hudGraphics.drawImage(Resources.images[25], progressX + screen.starSpacing - (Resources.imageWidths[25] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[29], progressX + 2 * screen.starSpacing - (Resources.imageWidths[29] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[29], progressX + 3 * screen.starSpacing - (Resources.imageWidths[29] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
         } else if (score >= screen.twoStarScore && score < screen.threeStarScore) {
            int base = screen.starSpacing << 1;
            int range = screen.threeStarScore - screen.twoStarScore;
            int progress = score - screen.twoStarScore;
            int fillWidth = base + screen.starSpacing * progress / range;
            hudGraphics.drawRegion(screen.progressBarFill, 0, 0, fillWidth, screen.progressHeight, 0, progressX, progressY, 0);
            hudGraphics.drawImage(Resources.images[25], progressX + screen.starSpacing - (Resources.imageWidths[25] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[25], progressX + 2 * screen.starSpacing - (Resources.imageWidths[25] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[29], progressX + 3 * screen.starSpacing - (Resources.imageWidths[29] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
         } else if (score >= screen.threeStarScore) {
            // At or above the top threshold the bar is filled to 3 * starSpacing, and all three
            // markers use image 25.
            int fillWidth = screen.starSpacing * 3;
            hudGraphics.drawRegion(screen.progressBarFill, 0, 0, fillWidth, screen.progressHeight, 0, progressX, progressY, 0);
            hudGraphics.drawImage(Resources.images[25], progressX + screen.starSpacing - (Resources.imageWidths[25] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[25], progressX + 2 * screen.starSpacing - (Resources.imageWidths[25] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
            hudGraphics.drawImage(Resources.images[25], progressX + 3 * screen.starSpacing - (Resources.imageWidths[25] >> 1), progressY + screen.progressHalfHeight - (Resources.imageWidths[29] >> 1), 0);
         }
         // The remaining-coins text is drawn right of the counter icon, centred on the HUD line.
         // Anchor 20 is Graphics.TOP | LEFT.
         screen.game.textRenderer.drawText(hudGraphics, remainingText, screen.counterWidth + (GameEngine.margin << 1) + Board.offsetX, screen.areas[0].centerY() - (screen.game.textRenderer.getLineHeight() >> 1), 20);
      }
      if (repaintTopHud) {
         repaintTopHud = false;
      }
      // Bodies are clipped to the play area so that they never paint over either HUD.
      graphics.setClip(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      // Scans all 50 slots of Ball.bodies and skips empty ones. Kind 0 is drawn with the counter
      // sprite at the body's own frame and kind 3 with frame 2 of the ball sprite; other kinds are
      // not drawn here. Each is centred on its body position.
      for (int i = 0; i < 50; i++) {
         if (Ball.bodies[i] != null) {
            if (Ball.bodies[i].kind() == 0) {
               counterSprite.setFrame(Ball.bodies[i].frame);
               counterSprite.setPosition(Ball.bodies[i].x() - counterHalfWidth, Ball.bodies[i].y() - counterHalfHeight);
               counterSprite.paint(graphics);
            } else if (Ball.bodies[i].kind() == 3) {
               ballSprite.setFrame(2);
               ballSprite.setPosition(Ball.bodies[i].x() - ballHalfWidth, Ball.bodies[i].y() - ballHalfHeight);
               ballSprite.paint(graphics);
            }
         }
      }
      // Outside page 2, the bar image is drawn against the right edge twice: once vertically
      // centred in the band above the board, computed as (offsetY - height) / 2, and once at
      // screenHeight - offsetY.
      if (game.currentPage != 2) {
         graphics.drawImage(bottomBar, GameEngine.screenWidth - bottomBarWidth, Board.offsetY - bottomBarHeight >> 1, 0);
         graphics.drawImage(bottomBar, GameEngine.screenWidth - bottomBarWidth, GameEngine.screenHeight - Board.offsetY, 0);
      }
      Ball.draw(graphics);
      // The bottom panel and its menu icon are redrawn inside the sliding bar's rectangle, only
      // when flagged.
      if (repaintBottomHud) {
         graphics.setClip(areas[14].x, areas[14].y, areas[14].width, areas[14].height);
         graphics.drawImage(bottomHudPanel, areas[14].x, areas[14].y, 0);
         graphics.drawImage(Resources.images[36], areas[1].centerX() - (Resources.imageWidths[36] >> 1), areas[14].y + (bottomHudHeight >> 1) - (Resources.imageHeights[36] >> 1), 0);
      }
      if (repaintBottomHud) {
         repaintBottomHud = false;
      }
      Graphics barGraphics = graphics;
      LevelScreen barScreen = this;
      // slide the launch bar in or out
      if (!barHidden) {
         // The bar moves 16 pixels per paint. Rising with height 40 on a 320 screen, y goes 320,
         // 304, 288, 272 and is clamped to the resting y of 282, at which point Ball.ready is set.
         // Falling stops at screenHeight, and the bar is then marked hidden.
         if (barScreen.barMotion == 1) {
            barScreen.barShown = true;
            barScreen.areas[14].y -= 16;
            if (barScreen.areas[14].y <= GameEngine.screenHeight - barScreen.areas[14].height + 2) {
               barScreen.areas[14].y = GameEngine.screenHeight - barScreen.areas[14].height + 2;
               barScreen.barMotion = 0;
               Ball.ready = true;
            }
         } else if (barScreen.barMotion == 2) {
            barScreen.barShown = true;
            barScreen.areas[14].y += 16;
            if (barScreen.areas[14].y >= GameEngine.screenHeight) {
               barScreen.areas[14].y = GameEngine.screenHeight;
               barScreen.barMotion = 0;
               barScreen.barHidden = true;
               barScreen.barShown = false;
            }
         }
         // The panel is redrawn with the hit progress bar only while Ball.hitCount and
         // Ball.shownHitCount differ.
         if (Ball.hitCount - Ball.shownHitCount != 0) {
            barGraphics.drawImage(barScreen.bottomHudPanel, barScreen.areas[14].x, barScreen.areas[14].y, 0);
            int remaining;
            // The progress width is image 34's width / 15 per remaining step. With a 100-pixel
            // image a step is 6, so 5 remaining draws 30 pixels. At 15 remaining, 90 pixels would
            // fall short, so the full 100 is drawn instead.
            barGraphics.drawRegion(barScreen.progressBar, 0, 0,
                  (remaining = Ball.hitCount - Ball.shownHitCount) == 15 && Resources.imageWidths[34] / 15 * remaining < Resources.imageWidths[34] ? Resources.imageWidths[34] : Resources.imageWidths[34] / 15 * remaining,
                  Resources.imageHeights[34], 0, barScreen.areas[14].centerX() - (Resources.imageWidths[34] >> 1), barScreen.areas[14].bottom() - Resources.imageHeights[34] - barScreen.barBottomMargin, 0);
            barGraphics.drawImage(Resources.images[36], barScreen.areas[1].centerX() - (Resources.imageWidths[36] >> 1),
                  barScreen.areas[14].y + (barScreen.bottomHudHeight >> 1) - (Resources.imageHeights[36] >> 1), 0);
         }
      }
      // Overlays for the pause menu and the result panel; play state draws none.
      switch (state) {
         case 2:
            // Items 2 to 5 are drawn in order; the highlighted one uses frame sprite 14 and the
            // rest use sprite 12.
            for (int item = 2; item < 6; item++) {
               if (item == selectedItem) {
                  ButtonRenderer.draw(graphics, Resources.sprites[14], areas[item]);
               } else {
                  ButtonRenderer.draw(graphics, Resources.sprites[12], areas[item]);
               }
               switch (item) {
                  case 2:
                     graphics.drawImage(Resources.images[15], areas[2].centerX() - (Resources.imageWidths[15] >> 1), areas[2].centerY() - (Resources.imageHeights[15] >> 1), 0);
                     break;
                  case 3:
                     graphics.drawImage(Resources.images[16], areas[3].centerX() - (Resources.imageWidths[16] >> 1), areas[3].centerY() - (Resources.imageHeights[16] >> 1), 0);
                     break;
                  case 4:
                     // Frame 0 is shown when sound is on and frame 1 when it is off, so the icon
                     // follows each toggle made in handleKey.
                     if (GameEngine.sound.isEnabled()) {
                        Resources.sprites[13].setFrame(0);
                     } else {
                        Resources.sprites[13].setFrame(1);
                     }
                     Resources.sprites[13].setPosition(areas[4].centerX() - (Resources.spriteWidths[13] >> 1), areas[4].centerY() - (Resources.spriteHeights[13] >> 1));
                     Resources.sprites[13].paint(graphics);
                     break;
                  case 5:
                     graphics.drawImage(Resources.images[36], areas[5].centerX() - (Resources.imageWidths[36] >> 1), areas[5].centerY() - (Resources.imageHeights[36] >> 1), 0);
                     break;
                  default:
                     break;
               }
            }
            graphics.setClip(areas[14].x, areas[14].y, areas[14].width, areas[14].height);
            graphics.drawImage(bottomHudPanel, areas[14].x, areas[14].y, 0);
            break;
         case 3:
            // Button 9 is drawn only while bonusAvailable is true, matching handleKey, which skips
            // index 9 when it is false.
            ButtonRenderer.draw(graphics, Resources.sprites[12], areas[6]);
            if (bonusAvailable) {
               if (selectedItem == 9) {
                  ButtonRenderer.draw(graphics, Resources.sprites[14], areas[9]);
               } else {
                  ButtonRenderer.draw(graphics, Resources.sprites[12], areas[9]);
               }
            }
            if (selectedItem == 8) {
               ButtonRenderer.draw(graphics, Resources.sprites[14], areas[8]);
            } else {
               ButtonRenderer.draw(graphics, Resources.sprites[12], areas[8]);
            }
            if (selectedItem == 7) {
               ButtonRenderer.draw(graphics, Resources.sprites[14], areas[7]);
            } else {
               ButtonRenderer.draw(graphics, Resources.sprites[12], areas[7]);
            }
            // The heading depends on the outcome: image 28 after a pass, image 39 with finalText
            // on the last level, and image 27 after a fail. Anchor 0 places images by their
            // top-left corner, like anchor 20.
            if (levelEnded) {
               if (!isLastLevel) {
                  if (bonusAvailable) {
                     graphics.drawImage(Resources.images[15], areas[9].centerX() - (Resources.imageWidths[15] >> 1), areas[9].centerY() - (Resources.imageHeights[15] >> 1), 20);
                  }
                  graphics.drawImage(Resources.images[28], areas[6].centerX() - (Resources.imageWidths[28] >> 1), starRowY - Resources.imageHeights[29] - Resources.imageHeights[28] - (GameEngine.margin << 1),
                        0);
               } else {
                  graphics.drawImage(Resources.images[39], areas[6].centerX() - (Resources.imageWidths[39] >> 1), areas[6].y + (GameEngine.margin << 1), 0);
                  game.textRenderer.drawText(graphics, finalText, areas[6].centerX() - (game.textRenderer.measureText(finalText) >> 1), areas[6].y + (GameEngine.margin << 2) + Resources.imageHeights[39], 20);
               }
            } else {
               graphics.drawImage(Resources.images[27], areas[6].centerX() - (Resources.imageWidths[27] >> 1), starRowY - Resources.imageHeights[29] - Resources.imageHeights[28] - (GameEngine.margin << 1), 0);
            }
            graphics.drawImage(Resources.images[16], areas[8].centerX() - (Resources.imageWidths[16] >> 1), areas[8].centerY() - (Resources.imageHeights[16] >> 1), 20);
            graphics.drawImage(Resources.images[36], areas[7].centerX() - (Resources.imageWidths[36] >> 1), areas[7].centerY() - (Resources.imageHeights[36] >> 1), 20);
            // resultTicks counts paints on the result panel, stopping at 50. Each earned star
            // turns from image 29 to image 25 at tick 10, 20 or 30, and the test with == makes its
            // particle burst fire on exactly one paint.
            if (resultTicks < 50) {
               resultTicks++;
            }
            // earned stars light up one by one, with a particle burst each
            switch (starfoo) {
               // Star x positions: with centre 120, star width 20 and margin 4, the left star
               // starts at 120 - 10 - 24 = 86, the middle at 110 and the right at 134, leaving a
               // 4-pixel gap between each.
               case 0:
                  graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1) - (Resources.imageWidths[29] + GameEngine.margin), starRowY - Resources.imageHeights[29], 20);
                  graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1), starRowY - Resources.imageHeights[29], 20);
                  graphics.drawImage(Resources.images[29], areas[6].centerX() + (Resources.imageWidths[29] >> 1) + GameEngine.margin, starRowY - Resources.imageHeights[29], 20);
                  break;
               case 1:
                  if (resultTicks == 10) {
                     spawnParticles(areas[6].centerX() - (Resources.imageWidths[29] + GameEngine.margin), starRowY - (Resources.imageHeights[29] >> 1));
                  }
                  if (resultTicks < 10) {
                     graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1) - (Resources.imageWidths[29] + GameEngine.margin), starRowY - Resources.imageHeights[29],
                           20);
                  } else {
                     graphics.drawImage(Resources.images[25], areas[6].centerX() - (Resources.imageWidths[25] >> 1) - (Resources.imageWidths[25] + GameEngine.margin), starRowY - Resources.imageHeights[25],
                           20);
                  }
                  graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1), starRowY - Resources.imageHeights[29], 20);
                  graphics.drawImage(Resources.images[29], areas[6].centerX() + (Resources.imageWidths[29] >> 1) + GameEngine.margin, starRowY - Resources.imageHeights[29], 20);
                  break;
               case 2:
                  if (resultTicks == 10) {
                     spawnParticles(areas[6].centerX() - (Resources.imageWidths[29] + GameEngine.margin), starRowY - (Resources.imageHeights[29] >> 1));
                  }
                  if (resultTicks == 20) {
                     spawnParticles(areas[6].centerX(), starRowY - (Resources.imageHeights[29] >> 1));
                  }
                  if (resultTicks < 10) {
                     graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1) - (Resources.imageWidths[29] + GameEngine.margin), starRowY - Resources.imageHeights[29],
                           20);
                  } else {
                     graphics.drawImage(Resources.images[25], areas[6].centerX() - (Resources.imageWidths[25] >> 1) - (Resources.imageWidths[25] + GameEngine.margin), starRowY - Resources.imageHeights[25],
                           20);
                  }
                  if (resultTicks < 20) {
                     graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1), starRowY - Resources.imageHeights[29], 20);
                  } else {
                     graphics.drawImage(Resources.images[25], areas[6].centerX() - (Resources.imageWidths[25] >> 1), starRowY - Resources.imageHeights[25], 20);
                  }
                  graphics.drawImage(Resources.images[29], areas[6].centerX() + (Resources.imageWidths[29] >> 1) + GameEngine.margin, starRowY - Resources.imageHeights[29], 20);
                  break;
               case 3:
                  if (resultTicks == 10) {
                     spawnParticles(areas[6].centerX() - (Resources.imageWidths[29] + GameEngine.margin), starRowY - (Resources.imageHeights[29] >> 1));
                  }
                  if (resultTicks == 20) {
                     spawnParticles(areas[6].centerX(), starRowY - (Resources.imageHeights[29] >> 1));
                  }
                  if (resultTicks == 30) {
                     spawnParticles(areas[6].centerX() + (Resources.imageWidths[29] + GameEngine.margin), starRowY - (Resources.imageHeights[29] >> 1));
                  }
                  if (resultTicks < 10) {
                     graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1) - (Resources.imageWidths[29] + GameEngine.margin), starRowY - Resources.imageHeights[29],
                           20);
                  } else {
                     graphics.drawImage(Resources.images[25], areas[6].centerX() - (Resources.imageWidths[25] >> 1) - (Resources.imageWidths[25] + GameEngine.margin), starRowY - Resources.imageHeights[25],
                           20);
                  }
                  if (resultTicks < 20) {
                     graphics.drawImage(Resources.images[29], areas[6].centerX() - (Resources.imageWidths[29] >> 1), starRowY - Resources.imageHeights[29], 20);
                  } else {
                     graphics.drawImage(Resources.images[25], areas[6].centerX() - (Resources.imageWidths[25] >> 1), starRowY - Resources.imageHeights[25], 20);
                  }
                  if (resultTicks < 30) {
                     graphics.drawImage(Resources.images[29], areas[6].centerX() + (Resources.imageWidths[29] >> 1) + GameEngine.margin, starRowY - Resources.imageHeights[29], 20);
                     break;
                  }
                  graphics.drawImage(Resources.images[25], areas[6].centerX() + (Resources.imageWidths[25] >> 1) + GameEngine.margin, starRowY - Resources.imageHeights[25], 20);
                  break;
               default:
                  break;
            }
            // The star message is shown on every result panel except the last level's.
            if (!isLastLevel) {
               textBox.draw(graphics, textArea, 17);
            }
            // The bottom panel is restored inside the bar's rectangle after the overlay is drawn.
            graphics.setClip(areas[14].x, areas[14].y, areas[14].width, areas[14].height);
            graphics.drawImage(bottomHudPanel, areas[14].x, areas[14].y, 0);
            break;
         default:
            break;
      }
      // Particles are clipped to the play area as the last layer, so they appear above the overlay
      // but never over the HUD bands.
      graphics.setClip(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      Particles.paint(graphics);
   }

   /**
    * Draws every cell in row-major order. Empty cells play any effect left on them; filled cells
    * draw the sprite of the first flag they match. Each sprite object is shared by many cells, so
    * frame and position are set before every paint.
    */
   private final void drawCells(Graphics graphics) {
      // Picks this paint's flickering cell; see the hoverCell field.
      hoverCell = Rng.randomInt(1000);
      for (int row = 0; row < rows; row++) {
         for (int column = 0; column < columns; column++) {
            int cell = row * columns + column;
            if (Board.cells[cell] == 0) {
               // effects left on emptied cells
               if (burstFrames[cell] != -1) {
                  // Burst and spark use sprites 16 and 19, positioned with the burst half sizes,
                  // and run frames 0 to 4 before going idle again.
                  Resources.sprites[16].setPosition(cellCenterX[cell] - burstHalfWidth, cellCenterY[cell] - burstHalfHeight);
                  Resources.sprites[16].setFrame(burstFrames[cell]);
                  Resources.sprites[16].paint(graphics);
                  burstFrames[cell]++;
                  if (burstFrames[cell] >= 5) {
                     burstFrames[cell] = -1;
                  }
               }
               if (sparkFrames[cell] != -1) {
                  Resources.sprites[19].setPosition(cellCenterX[cell] - burstHalfWidth, cellCenterY[cell] - burstHalfHeight);
                  Resources.sprites[19].setFrame(sparkFrames[cell]);
                  Resources.sprites[19].paint(graphics);
                  sparkFrames[cell]++;
                  if (sparkFrames[cell] >= 5) {
                     sparkFrames[cell] = -1;
                  }
               }
               // A spike hit shows the spike sprite at frame 1 for five paints, then hands the
               // cell to the burst effect by setting its frame to 0.
               if (spikeHitFrames[cell] != -1) {
                  spikeSprite.setFrame(1);
                  spikeSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[2], cellCenterY[cell] - spriteHalfHeights[2]);
                  spikeSprite.paint(graphics);
                  spikeHitFrames[cell]++;
                  if (spikeHitFrames[cell] >= 5) {
                     spikeHitFrames[cell] = -1;
                     burstFrames[cell] = 0;
                  }
               }
               // A plant hit shows plant frame 2 for five paints, then starts the burst effect the
               // same way.
               if (plantHitFrames[cell] != -1) {
                  plantSprite.setFrame(2);
                  plantSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[9], cellCenterY[cell] - spriteHalfHeights[9]);
                  plantSprite.paint(graphics);
                  plantHitFrames[cell]++;
                  if (plantHitFrames[cell] >= 5) {
                     plantHitFrames[cell] = -1;
                     burstFrames[cell] = 0;
                  }
               }
            } else {
               // The flags are tested in a fixed priority: crate, water, turret, spike, plant,
               // plantAlt, door, switch, ball, gem. A cell carrying several of these shows only
               // the first one.
               if (Board.hasFlag(Board.cells[cell], CellFlags.crate)) {
                  Sprite sprite;
                  // The highlighted crate sprite is swapped in for the flickering cell, while the
                  // frame still comes from the crate's variant flag.
                  if (hoverCell == cell) {
                     sprite = selectedCrateSprite;
                  } else {
                     sprite = crateSprite;
                  }
                  sprite.setPosition(cellCenterX[cell] - spriteHalfWidths[4], cellCenterY[cell] - spriteHalfHeights[4]);
                  if (Board.hasFlag(Board.cells[cell], CellFlags.crateVariant0)) {
                     sprite.setFrame(0);
                  } else if (Board.hasFlag(Board.cells[cell], CellFlags.crateVariant1)) {
                     sprite.setFrame(1);
                  } else if (Board.hasFlag(Board.cells[cell], CellFlags.crateVariant2)) {
                     sprite.setFrame(2);
                  } else if (Board.hasFlag(Board.cells[cell], CellFlags.crateVariant3)) {
                     sprite.setFrame(3);
                  } else if (Board.hasFlag(Board.cells[cell], CellFlags.crateVariant4)) {
                     sprite.setFrame(4);
                  } else if (Board.hasFlag(Board.cells[cell], CellFlags.crateVariant5)) {
                     sprite.setFrame(5);
                  }
                  sprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.water)) {
                  // Frames advance only on the first water cell drawn in a paint where the counter
                  // is past its period, because the counter is reset to 0 right after.
                  if (animCounter > animPeriod) {
                     waterSprite.nextFrame();
                     animCounter = 0;
                  }
                  waterSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[1], cellCenterY[cell] - spriteHalfHeights[1]);
                  waterSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.turret)) {
                  if (hoverCell == cell) {
                     turretSprite.setFrame(1);
                  } else {
                     turretSprite.setFrame(0);
                  }
                  turretSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[3], cellCenterY[cell] - spriteHalfHeights[3]);
                  turretSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.spike)) {
                  spikeSprite.setFrame(0);
                  spikeSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[2], cellCenterY[cell] - spriteHalfHeights[2]);
                  spikeSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.plant)) {
                  plantSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[9], cellCenterY[cell] - spriteHalfHeights[9]);
                  plantSprite.setFrame(0);
                  plantSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.plantAlt)) {
                  plantSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[9], cellCenterY[cell] - spriteHalfHeights[9]);
                  plantSprite.setFrame(1);
                  plantSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.door)) {
                  if (hoverCell == cell) {
                     doorSprite.setFrame(1);
                  } else {
                     doorSprite.setFrame(0);
                  }
                  // Board.activeCell forces door frame 2 and is then cleared, so that frame shows
                  // for a single paint.
                  if (Board.activeCell == cell) {
                     doorSprite.setFrame(2);
                     Board.activeCell = -1;
                  }
                  doorSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[8], cellCenterY[cell] - spriteHalfHeights[8]);
                  doorSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.switchTile)) {
                  switchSprite.setFrame(0);
                  // The switch stays at frame 1 for as long as Board.targetCell names this cell.
                  if (Board.targetCell == cell) {
                     switchSprite.setFrame(1);
                  }
                  switchSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[6], cellCenterY[cell] - spriteHalfHeights[6]);
                  switchSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.ball)) {
                  if (hoverCell == cell) {
                     ballSprite.setFrame(1);
                  } else {
                     ballSprite.setFrame(0);
                  }
                  ballSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[0], cellCenterY[cell] - spriteHalfHeights[0]);
                  ballSprite.paint(graphics);
               } else if (Board.hasFlag(Board.cells[cell], CellFlags.gem)) {
                  if (hoverCell == cell) {
                     gemSprite.setFrame(1);
                  } else {
                     gemSprite.setFrame(0);
                  }
                  gemSprite.setPosition(cellCenterX[cell] - spriteHalfWidths[10], cellCenterY[cell] - spriteHalfHeights[10]);
                  gemSprite.paint(graphics);
               }
               // The key is tested separately from the chain above, so it is drawn on top of
               // whatever else the cell shows.
               if (Board.hasFlag(Board.cells[cell], CellFlags.key)) {
                  keySprite.setPosition(cellCenterX[cell] - spriteHalfWidths[7], cellCenterY[cell] - spriteHalfHeights[7]);
                  keySprite.setFrame(0);
                  keySprite.paint(graphics);
               }
            }
         }
      }
   }

   /**
    * Snaps the bar into its shown position without the slide, calls Ball.launch and marks Ball
    * ready to take the next action press.
    */
   private void resetLaunchBar() {
      Ball.launch();
      barHidden = false;
      barMotion = 0;
      // Resting position: the bar's bottom 2 pixels fall below the screen edge.
      areas[14].y = GameEngine.screenHeight - areas[14].height + 2;
      Ball.ready = true;
      barShown = true;
   }

   /**
    * Spawns eight particles at one point with the fixed size, gravity, colour and lifetime. The
    * first three motion values are varied per particle through Rng.randomSigned.
    */
   private static void spawnParticles(int x, int y) {
      for (int i = 0; i < 8; i++) {
         Particles.spawn(x, y, particleSpread + (Rng.randomSigned(10) << 1), particleLift + Rng.randomSigned(particleLift), particleMinSpeed + Rng.randomSigned(particleSpread), particleSize,
               particleGravity, particleColor, particleLifetime);
      }
   }

   /**
    * Only the action key in play state counts. Besides setting actionHeld, it resets the bar when
    * Ball.phase is 0.
    */
   public final void onActionPressed(int key) {
      if (state == 1 && KeyInput.isAction(5, key)) {
         actionHeld = true;
         repaintBottomHud = true;
         if (Ball.phase == 0) {
            resetLaunchBar();
         }
      }
   }

   /**
    * Once the score reaches the coin count taken at load, collected jumps to totalCoins. update
    * then ends the level as soon as Ball.phase is 0.
    */
   public static void updateCheckpoint() {
      if (score >= checkpointScore) {
         collected = totalCoins;
      }
   }

   /**
    * Example: total 12 with 5 collected gives "7/12".
    */
   public static void updateRemainingText() {
      remainingText = new StringBuffer().append(totalCoins - collected).append("/").append(totalCoins).toString().toCharArray();
   }

   /**
    * Key handling per state. In play, the action key launches and the back key opens the pause
    * menu. In the pause menu, actions 1 and 2 cycle items 2 to 5 with wrap-around and action 5
    * runs the item. On the result panel, actions 3 and 4 cycle the visible buttons and action 5
    * runs the chosen one.
    */
   public final void handleKey(int key) {
      if (state == 1) {
         if (KeyInput.isAction(5, key)) {
            // Nothing happens until Ball.ready, which resetLaunchBar or the finished bar slide
            // sets. Clearing it right after the launch means one press launches at most once.
            if (Ball.ready) {
               // A coin is counted only when Ball reports it has settled. The text is rebuilt
               // either way.
               if (Ball.isSettled()) {
                  collected++;
                  repaintTopHud = true;
               }
               remainingText = new StringBuffer().append(totalCoins - collected).append("/").append(totalCoins).toString().toCharArray();
               Ball.ready = false;
               Ball.launch();
               repaintBottomHud = true;
            }
         } else if (KeyInput.isBackKey(key)) {
            // The back key opens the pause menu with item 2 highlighted.
            state = 2;
            selectedItem = 2;
         }
      } else if (state == 2) {
         // Stepping past either end wraps: up from 2 goes to 5 and down from 5 goes to 2.
         if (KeyInput.isAction(1, key)) {
            if (--selectedItem < 2) {
               selectedItem = 5;
            }
         } else if (KeyInput.isAction(2, key)) {
            if (++selectedItem > 5) {
               selectedItem = 2;
            }
         } else if (KeyInput.isAction(5, key)) {
            // Item 2 resumes play and forces the bottom panel to redraw over the menu.
            switch (selectedItem) {
               case 2:
                  state = 1;
                  repaintBottomHud = true;
                  break;
               case 3:
                  // Restarts the current level through loadLevel, which also resets the state to
                  // 1.
                  loadLevel(game.selectedLevel);
                  break;
               case 4:
                  // The track stops; playMusicForMode reads the new setting, so it restarts only
                  // when music has just been enabled.
                  GameEngine.sound.setEnabled(!GameEngine.sound.isEnabled());
                  GameEngine.sound.stopAll();
                  playMusicForMode();
                  break;
               case 5:
                  // Leaves this screen through the engine's state 3.
                  game.setState(3);
                  break;
               default:
                  break;
            }
         }
      } else if (state == 3) {
         // Without the next-level button the buttons cycle 7 and 8: moving left from 7 reaches 6
         // and wraps to 8. With it they cycle 7 to 9.
         if (KeyInput.isAction(3, key)) {
            selectedItem--;
            if (bonusAvailable) {
               if (selectedItem < 7) {
                  selectedItem = 9;
               }
            } else if (selectedItem < 7) {
               selectedItem = 8;
            }
         } else if (KeyInput.isAction(4, key)) {
            selectedItem++;
            if (bonusAvailable) {
               if (selectedItem > 9) {
                  selectedItem = 7;
               }
            } else if (selectedItem > 8) {
               selectedItem = 7;
            }
         } else if (KeyInput.isAction(5, key)) {
            // Button 7 leaves the screen, 8 replays the same level, and 9 moves to the next level
            // only while bonusAvailable is true.
            if (selectedItem == 7) {
               game.setState(3);
            } else if (selectedItem == 8) {
               loadLevel(game.selectedLevel);
            } else if (selectedItem == 9 && bonusAvailable) {
               // selectedLevel is incremented before loadLevel because stars are recorded at
               // game.selectedLevel. loadLevel then derives the new world page from it.
               game.selectedLevel++;
               loadLevel(game.selectedLevel);
            }
         }
      }
      // These run after every key in every state, ending the hold that onActionPressed started.
      actionHeld = false;
      Ball.endInput();
   }
}
