/*
 * Per-page score summary. initLevel sums game.levelScores into game.pageTotals for three pages of
 * twenty levels, resets game.currentPage to 0 and formats the page total as a count over 60.
 * paint2 shows page artwork and a page-specific sprite frame in a centred box between two arrow
 * buttons, with the total and a coin below it. Left and right step the page within 0 to 2 and
 * rebuild the text; fire leaves for state 8 and back for state 3. LevelSelectScreen.initLevel also
 * reads the shared currentPage and pageTotals.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.b.ButtonRenderer;
import sk.minotra.d.GameScreen;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;

/**
 * Class StatsScreen
 */
public final class StatsScreen implements GameScreen {

    private GameEngine game;

    /**
     * Indices: 0 left arrow, 1 right arrow, 2 centre page box, 3 back, 4 bottom-right button.
     */
    private Rect[] rects;

    /** Page total text, e.g. "0/60" */
    private char[] pageText;

    /**
     * Highlighted rect index; -1 highlights none.
     */
    private int selectedIndex;

    private boolean initialized;

    public StatsScreen(GameEngine game) {
        rects = new Rect[NUM_BUTTONS];
        selectedIndex = -1;
        initialized = true;
        // set reference to the game
        this.game = game;
    }

    public final void initLevel() {
        Resources.loadImages(new int[]{0, 8, 37, 15, 25});

        // load sprites
        Resources.loadSprites(new int[]{21, 11});


        //current page
        rects[2] = new Rect((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1,
            GameEngine.screenHeight - (GameEngine.buttonWidth) >> 1,
            GameEngine.buttonWidth, GameEngine.buttonWidth);

        //Left button
        rects[0] = new Rect((rects[2].x - GameEngine.margin - GameEngine.buttonHeight), GameEngine.screenHeight - GameEngine.buttonHeight >> 1,
            GameEngine.buttonHeight, GameEngine.buttonHeight);

        //Right button
        rects[1] = new Rect(rects[2].right() + GameEngine.columnGap - (GameEngine.buttonHeight >> 1), GameEngine.screenHeight - GameEngine.buttonHeight >> 1,
            GameEngine.buttonHeight, GameEngine.buttonHeight);

        //Back button
        rects[3] = new Rect(GameEngine.margin, GameEngine.screenHeight - (GameEngine.margin + GameEngine.buttonHeight),
            GameEngine.buttonHeight, GameEngine.buttonHeight);

        // The rectangles above are vertically centred because >> binds looser than minus:
        // screenHeight - buttonWidth >> 1 is (screenHeight - buttonWidth) / 2, so 320 and 100 give
        // 110. This last rectangle is the bottom-right slot sized from image 15, as on the other
        // menu screens.
        rects[4] = new Rect(GameEngine.screenWidth - (GameEngine.margin + ((3 * Resources.imageWidths[15]) / 2)),
            GameEngine.screenHeight - (GameEngine.margin + GameEngine.buttonHeight),
            ((3 * Resources.imageWidths[15]) / 2), GameEngine.buttonHeight);

          // Totals are zeroed before summing so a later visit does not add onto the earlier sums.
          game.pageTotals[0] = 0;
          game.pageTotals[1] = 0;
          game.pageTotals[2] = 0;

        //calculate statistic for each page: 
          for (int i = 0; i < 60; i++) 
              {               
                  
                 // Levels 0 to 19 count for page 0, 20 to 39 for page 1 and 40 to 59 for page 2.
                 // The "/60" denominator matches 20 levels, each shown out of 3 on the level grid.
                 if ((i) < 20) {
                    game.pageTotals[0] += game.levelScores[i];
                } else if ((i >= 20)&&(i < 40)) 
                {
                    game.pageTotals[1] += game.levelScores[i];
                 }else if ((i >= 40)) 
                {
                    game.pageTotals[2] += game.levelScores[i];
                 }
                 
                
            }

        // The screen always opens on the first page.
        game.currentPage = 0;
        pageText = new StringBuffer().append((game.currentPage + 1)).toString().toCharArray();

         // progress - "0/60"
          pageText =  new StringBuffer().append(game.pageTotals[game.currentPage]).append("/60").toString().toCharArray();
    }

    public final void releaseResources() {
        Resources.releaseImages(new int[]{0, 8, 37, 15, 25});
        // release sprites
        Resources.releaseSprites(new int[]{21, 11});
    }

    public final void update() {
        // main AnimationThread will call repaint
        game.refresh();
    }

    public final void paint2(Graphics pG) {
        // Draw background
        ScreenUtils.drawBackground(pG);
        pG.drawImage(Resources.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        // paint button backgrounds
        for (int i = 0; i < rects.length; i++) {
            // Every rect, the page box included, gets a button background.
            if (selectedIndex == i) {
                ButtonRenderer.draw(pG, Resources.sprites[14], rects[i]);
            } else {
                ButtonRenderer.draw(pG, Resources.sprites[12], rects[i]);
            }
        }

        // draw left arrow button
        Resources.sprites[11].setFrame(0);
        Resources.sprites[11].setPosition(rects[0].centerX() - (Resources.sprites[11].getWidth() >> 1),
            rects[0].centerY() - (Resources.sprites[11].getHeight() >> 1));
        Resources.sprites[11].paint(pG);

        // draw right arrow button
        Resources.sprites[11].setFrame(1);
        Resources.sprites[11].setPosition(rects[1].centerX() - (Resources.sprites[11].getWidth() >> 1),
            rects[1].centerY() - (Resources.sprites[11].getHeight() >> 1));
        Resources.sprites[11].paint(pG);

        // draw back icon
        pG.drawImage(Resources.images[8],
            rects[3].centerX() - (Resources.imageWidths[8] >> 1),
            rects[3].centerY() - (Resources.imageHeights[8] >> 1),
            Graphics.TOP | Graphics.LEFT);

        pG.drawImage(Resources.images[15],
            rects[4].centerX() - (Resources.imageWidths[15] >> 1),
            rects[4].centerY() - (Resources.imageHeights[15] >> 1),
            Graphics.TOP | Graphics.LEFT);


        // Image 37 and sprite 21 are centred as one pair: the left edge is the box centre minus
        // half their summed widths, and the sprite is placed right after the image. Below the box,
        // the coin and total form one group centred on GameEngine.centerX. The text starts at
        // group left + coin width + margin, the coin is drawn at group left with its top one
        // margin below image 37, and the text is centred on the coin's middle.
        pG.drawImage(Resources.images[37], 
            rects[2].centerX() - ((Resources.imageWidths[37] + Resources.spriteWidths[21]) >> 1),
            rects[2].centerY() - (Resources.imageHeights[37] >> 1),
            0);
        // The sprite frame follows the page, so sprite 21 is drawn with frame 0, 1 or 2.
        Resources.sprites[21].setFrame(game.currentPage);
        Resources.sprites[21].setPosition(
            (rects[2].centerX() - ((Resources.imageWidths[37] + Resources.spriteWidths[21]) >> 1)) + Resources.imageWidths[37],
            rects[2].centerY() - (Resources.spriteHeights[21] >> 1));

        // draw anim
        Resources.sprites[21].paint(pG);

        // draw page total
        game.textRenderer.drawText(pG, pageText, GameEngine.centerX
            - ((game.textRenderer.measureText(pageText) + Resources.imageWidths[25] + GameEngine.margin) >> 1)
            + (Resources.imageWidths[25] + GameEngine.margin),
            rects[2].centerY() + (Resources.imageHeights[37] >> 1) + GameEngine.margin + (Resources.imageHeights[25] >> 1) - (game.textRenderer.getLineHeight() >> 1),
            Graphics.TOP | Graphics.LEFT);

        
        // draw coin icon
        pG.drawImage(Resources.images[25],
            GameEngine.centerX - ((game.textRenderer.measureText(pageText) + Resources.imageWidths[25] + GameEngine.margin) >> 1)
            + (Resources.imageWidths[25] + GameEngine.margin) - GameEngine.margin - Resources.imageWidths[25],
            rects[2].centerY() + (Resources.imageHeights[37] >> 1) + GameEngine.margin,
            0);
    }

    /** Implementation of GameScreen. */
    public final void onActionPressed(int pIndex) {
    }

    /** Implementation of GameScreen. */
    public final void handleKey(int pKeyCode) {
        // Arrows step the page and return at once; unlike the level grid, the page is clamped, not
        // wrapped.
        if (KeyInput.isAction(3, pKeyCode)) {
            previousPage();
                return;
            } else if (KeyInput.isAction(4, pKeyCode)) {
            nextPage();
                return;
            } else if (KeyInput.isFireKey(pKeyCode) || KeyInput.isAction(5, pKeyCode)) {
            // Fire or action 5 requests state 8; no refresh happens here because update repaints
            // on every tick.
            game.setState(8);
        } else if (KeyInput.isBackKey(pKeyCode)) {
                // The back key requests state 3.
                game.setState(3);
            }
  
        }

    private void nextPage() {
        // Clamped at the last page index 2, so repeated presses stay there.
        game.currentPage++;
                        
        if (game.currentPage > 2) {
            game.currentPage = 2;
        } 

        // The text is rebuilt from the stored total; pageTotals are not recomputed on a page
        // change.
        pageText = new StringBuffer().append((game.currentPage + 1)).toString().toCharArray();
        // progress - "0/60"
          pageText =  new StringBuffer().append(game.pageTotals[game.currentPage]).append("/60").toString().toCharArray();
    }

    
    private void previousPage() {
        // Clamped at page 0, so repeated presses stay on the first page.
        game.currentPage--;
        if (game.currentPage < 0) {
            game.currentPage = 0;
        } 

        pageText = new StringBuffer().append((game.currentPage + 1)).toString().toCharArray();
        // progress - "0/60"
          pageText =  new StringBuffer().append(game.pageTotals[game.currentPage]).append("/60").toString().toCharArray();
    }

    private static final int NUM_BUTTONS = 5;
}
