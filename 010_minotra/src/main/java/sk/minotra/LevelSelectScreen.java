/*
 * Shows one page of twenty levels as a four-column, five-row grid, with a header bar holding the
 * page number and the page's total out of 60, plus two bottom buttons. initLevel must run before
 * painting or key handling. It loads images and sprites, builds every rectangle and text array,
 * and recomputes game.levelUnlocked for the page from game.getUnlockedCount(). paint2 then only
 * reads those cached arrays and the shared game fields currentPage and levelUnlocked. handleKey
 * moves selectedItem around the grid with wraparound; on fire or action 5 it stores the chosen
 * level in game.selectedLevel and switches the game state.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.b.ButtonRenderer;
import sk.minotra.d.GameScreen;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;

/**
 * Class LevelSelectScreen
 */
public final class LevelSelectScreen implements GameScreen {

    /**
     * Shared game object that supplies the page, scores, unlock flags, text renderer and state
     * changes.
     */
    private GameEngine game;

    //header and bottom button rects
    private Rect[] headerRects = new Rect[3];

    /**
     * Grid cells for the page's 20 levels, where index i sits at row i / 4 and column i % 4;
     * filled by initLevel.
     */
    private Rect[] itemRects = new Rect[20];

    //title text
    private char[] pageNumberText;

    /**
     * Header total for the current page: game.pageTotals[currentPage] followed by "/60".
     */
    private char[] progressText;

    /**
     * Per-cell level number, which is i + 1 on every page, so the label runs 1 to 20 and does not
     * include the page offset.
     */
    private char[][] itemNumberTexts = new char[20][];

    /**
     * Per-cell score text, levelScores followed by "/3", drawn only for unlocked levels.
     */
    private char[][] progressTexts = new char[20][];

    /**
     * Per-cell amount still needed to unlock, drawn beside a coin on locked levels; the formula is
     * in initLevel.
     */
    private char[][] rewardTexts = new char[20][];

    /**
     * Index 0 to 19 of the focused cell; it is -1 until initLevel sets it to 0, and the wrap at
     * the end of handleKey keeps it in range.
     */
    private int selectedItem = -1;

    /**
     * Only the value 1 has an effect: paint2 then draws headerRects[1] with the highlight sprite
     * instead of the normal one.
     */
    private int selectedButton = -1;

    /**
     * C-tor - parametrized
     * @param pGame = reference to the game
     */
    public LevelSelectScreen(GameEngine pGame) {
        // Only keeps the reference; all layout and text building waits for initLevel.
        game = pGame;
    }

    /**
     * Builds all layout and texts for game.currentPage, so it has to run again for a different
     * page. It ends with a refresh so the first paint sees the finished state.
     */
    public final void initLevel() {
        // These image and sprite ids are the same ones releaseResources frees.
        Resources.loadImages(new int[]{0, 8, 14, 15, 25, 11});
        // load sprites
        Resources.loadSprites(new int[]{11});
        // Header
        headerRects[0] = new Rect((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1,
            0 + GameEngine.margin, GameEngine.buttonWidth, GameEngine.buttonHeight);
        // headerRects[0], just above, is the top bar centred horizontally one margin below the top
        // edge. headerRects[1] is a square with buttonHeight sides in the bottom-left corner,
        // inset by one margin.
        headerRects[1] = new Rect(GameEngine.margin,
            GameEngine.screenHeight - (GameEngine.margin + GameEngine.buttonHeight),
            GameEngine.buttonHeight, GameEngine.buttonHeight);
        // headerRects[2] sits in the bottom-right corner and is one and a half times as wide as
        // image 15, which paint2 centres inside it; MainMenuScreen and StatsScreen build the same
        // rectangle.
        headerRects[2] = new Rect(GameEngine.screenWidth - (GameEngine.margin + ((3 * Resources.imageWidths[15]) / 2)),
            GameEngine.screenHeight - (GameEngine.margin + GameEngine.buttonHeight),
            ((3 * Resources.imageWidths[15]) / 2), GameEngine.buttonHeight);
        // The page number shown is one-based: currentPage 0 reads "1".
        pageNumberText = new StringBuffer().append((game.currentPage + 1)).toString().toCharArray();
        // pageTotals must already hold the page sums; StatsScreen.initLevel fills them.
        progressText = new StringBuffer().append(game.pageTotals[game.currentPage]).append("/60").toString().toCharArray();

        // size of each item
        int itemHeight;
        int itemWidth;
        // Five rows and four columns share the space below the header bar and above the bottom
        // buttons. Only the vertical allowance changes with screen width: 7 margins at 128, 5 at
        // 176 and 8 elsewhere.
        if (GameEngine.screenWidth == 128) {
            // Example with height 320, header and button heights of 30 and margin 4: (320 - 30 -
            // 30 - 28) / 5 = 46 after integer division.
            itemHeight = (GameEngine.screenHeight
                    - (headerRects[0].height)
                    - GameEngine.buttonHeight
                    - (7 * GameEngine.margin))
                    / 5;

            // Width leaves five margins (left edge, three gaps, right edge); a 240-pixel screen
            // with margin 4 gives (240 - 20) / 4 = 55.
            itemWidth = (GameEngine.screenWidth
                    - (5 * GameEngine.margin))
                    / 4;
        } else if (GameEngine.screenWidth == 176) {

            itemHeight = (GameEngine.screenHeight
                    - (headerRects[0].height)
                    - GameEngine.buttonHeight
                    - (5 * GameEngine.margin))
                    / 5;


            itemWidth = (GameEngine.screenWidth
                    - (5 * GameEngine.margin))
                    / 4;
        } else {
            itemHeight = (GameEngine.screenHeight
                    - (headerRects[0].height)
                    - GameEngine.buttonHeight
                    - (8 * GameEngine.margin))
                    / 5;

            itemWidth = (GameEngine.screenWidth
                    - (5 * GameEngine.margin))
                    / 4;
        }

        // The grid starts one margin below the header bar.
        int y = (headerRects[0].bottom() + GameEngine.margin);

        int numberOfAchievedStarsInLastLevel;

        // This single count is compared against each level's threshold in the loop below.
        numberOfAchievedStarsInLastLevel = game.getUnlockedCount();
        // unlock state of each level on the page
        for (int i = 0; i < 20; i++) {
            // Absolute level index: currentPage 1 covers levels 20 to 39.
            final int levelIndex = i + (game.currentPage * 20);
            progressTexts[i] = new StringBuffer().append(game.levelScores[levelIndex]).append("/3").toString().toCharArray();
            // Every flag on the page is recomputed from scratch: it is cleared here and set again
            // only when its rule passes.
            game.levelUnlocked[levelIndex] = false;

            // The remaining amount is the threshold 2 * levelIndex - 1 minus the current count;
            // level index 5 with count 4 gives 10 - 4 - 1 = 5. It is built for every cell but
            // drawn only for locked ones, where it is at least 1.
            rewardTexts[i] = new StringBuffer().append((levelIndex << 1) - game.getUnlockedCount() - 1).toString().toCharArray();
            // first level is unlocked for sure
            if (levelIndex == 0) {
                game.levelUnlocked[levelIndex] = true;
            } else {
                if (levelIndex == 1) {
                    // Level index 1 needs a count above zero, which equals the general rule 2 * 1
                    // - 1 = 1.
                    if (numberOfAchievedStarsInLastLevel > 0) {
                        game.levelUnlocked[levelIndex] = true;
                    }
                } else {
                    // Level index L needs a count of at least 2L - 1, so level index 3 opens at 5
                    // and level index 40 at 79.
                    if (numberOfAchievedStarsInLastLevel >= ((levelIndex << 1) - 1)) {
                        game.levelUnlocked[levelIndex] = true;
                    }
                }
            }
        }
        // The second pass builds the per-cell labels and rectangles; it uses only the item sizes,
        // not the unlock flags.
        for (int i = 0; i < 20; i++) {
            final int row = (i / 4);
            final int col = (i % 4);

            itemNumberTexts[i] = new StringBuffer().append(i + 1).toString().toCharArray();

            // On 128 and 176 widths rows are spaced by rowGap, on other widths by margin; columns
            // use margin everywhere.
            if (GameEngine.screenWidth == 128) {
                // Cell 6 is row 1, column 2, so x = margin + 2 * (itemWidth + margin) and y = top
                // + (itemHeight + rowGap).
                itemRects[i] = new Rect(GameEngine.margin + (col
                        * (itemWidth + GameEngine.margin)),
                    y + (row * (itemHeight + GameEngine.rowGap)),
                    itemWidth, itemHeight);
            } else if (GameEngine.screenWidth == 176) {

                itemRects[i] = new Rect(GameEngine.margin + (col
                        * (itemWidth + GameEngine.margin)),
                    y + (row * (itemHeight + GameEngine.rowGap)),
                    itemWidth, itemHeight);

            } else {

                itemRects[i] = new Rect(GameEngine.margin + (col
                        * (itemWidth + GameEngine.margin)),
                    y + (row * (itemHeight + GameEngine.margin)),
                    itemWidth, itemHeight);

            }
        }

        // The default level is the first on the page, in step with selectedItem 0 below.
        game.selectedLevel = 0 + (game.currentPage * 20);

        selectedItem = 0;

        // initiate main paint
        game.refresh();
    }

    public final void releaseResources() {
        Resources.releaseImages(new int[]{0, 8, 14, 15, 25, 11});
        // release sprites
        Resources.releaseSprites(new int[]{11});
    }

    /**
     * Empty: this screen repaints only through the refresh calls in initLevel, onActionPressed and
     * handleKey.
     */
    public final void update() {
    }

    /**
     * Draws in a fixed order so later items overlay earlier ones: the background, then the header
     * and bottom buttons with their icons, the header texts and coin, and finally every grid cell.
     * All positions come from rectangles and texts built in initLevel.
     */
    public final void paint2(Graphics pG) {
        // Draw background
        ScreenUtils.drawBackground(pG);
        pG.drawImage(Resources.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        // Sprite 12 is the normal button look and sprite 14 the highlighted one, everywhere in
        // this class.
        ButtonRenderer.draw(pG, Resources.sprites[12], headerRects[0]);

        if (selectedButton == 1) {
            ButtonRenderer.draw(pG, Resources.sprites[14], headerRects[1]);
        } else {
            ButtonRenderer.draw(pG, Resources.sprites[12], headerRects[1]);
        }

        ButtonRenderer.draw(pG, Resources.sprites[12], headerRects[2]);
        // Image 15 is centred in the bottom-right button, which is why that button was sized from
        // imageWidths[15].
        pG.drawImage(Resources.images[15],
            headerRects[2].centerX() - (Resources.imageWidths[15] >> 1),
            headerRects[2].centerY() - (Resources.imageHeights[15] >> 1),
            Graphics.TOP | Graphics.LEFT);

        pG.drawImage(Resources.images[8], headerRects[1].centerX() - (Resources.imageWidths[8] >> 1),
            headerRects[1].centerY() - (Resources.imageHeights[8] >> 1),
            Graphics.TOP | Graphics.LEFT);

        // draw header icon
        if ((GameEngine.screenWidth == 480) || (GameEngine.screenWidth == 360)) {
            // The header icon sits one margin inside the bar on 480 and 360 wide screens and two
            // margins inside elsewhere.
            pG.drawImage(Resources.images[14], headerRects[0].x + GameEngine.margin,
                headerRects[0].centerY() - (Resources.imageHeights[14] >> 1), 0);
        } else {
            pG.drawImage(Resources.images[14], headerRects[0].x + (GameEngine.margin << 1),
                headerRects[0].centerY() - (Resources.imageHeights[14] >> 1), 0);
        }

        //Draw number
        if (GameEngine.screenWidth == 176) {
            // The page number starts to the right of the header icon. The total is right-aligned
            // by subtracting its measured width from the bar's right edge minus four margins.
            game.textRenderer.drawText(pG, pageNumberText, (headerRects[0].x + (GameEngine.margin << 2) + Resources.imageWidths[14]),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            // draw progress - "0/60"
            game.textRenderer.drawText(pG, progressText, headerRects[0].right() - (GameEngine.margin << 2) - game.textRenderer.measureText(progressText),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (GameEngine.screenWidth == 240) {

            game.textRenderer.drawText(pG, pageNumberText, (headerRects[0].x + (GameEngine.margin << 2) + Resources.imageWidths[14]),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            // draw progress - "0/60"
            game.textRenderer.drawText(pG, progressText, headerRects[0].right() - (GameEngine.margin << 2) - game.textRenderer.measureText(progressText),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (GameEngine.screenWidth == 128) {

            // On 128 and the remaining widths, the total's right inset shrinks to one margin; on
            // the remaining widths the page number indent also drops to two margins.
            game.textRenderer.drawText(pG, pageNumberText, (headerRects[0].x + (GameEngine.margin << 2) + Resources.imageWidths[14]),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            // draw progress - "0/60"
            game.textRenderer.drawText(pG, progressText, headerRects[0].right() - GameEngine.margin - game.textRenderer.measureText(progressText),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            game.textRenderer.drawText(pG, pageNumberText, (headerRects[0].x + (GameEngine.margin << 1) + Resources.imageWidths[14]),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            // draw progress - "0/60"
            game.textRenderer.drawText(pG, progressText, headerRects[0].right() - GameEngine.margin - game.textRenderer.measureText(progressText),
                headerRects[0].centerY() - (game.textRenderer.getLineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        //draw coin image left of the progress
        if (GameEngine.screenWidth == 128) {
            // The coin ends one margin left of the total: x = the total's left edge - margin -
            // coin width, using the same right inset as the total for each width. The 128 layout
            // also moves the coin down one pixel.
            pG.drawImage(Resources.images[25],
                headerRects[0].right() - GameEngine.margin - game.textRenderer.measureText(progressText) - GameEngine.margin - Resources.imageWidths[25], headerRects[0].centerY() - (Resources.imageHeights[25] >> 1) + 1,
                0);
        } else if (GameEngine.screenWidth == 176) {
            pG.drawImage(Resources.images[25],
                headerRects[0].right() - (GameEngine.margin << 2) - game.textRenderer.measureText(progressText) - GameEngine.margin - Resources.imageWidths[25], headerRects[0].centerY() - (Resources.imageHeights[25] >> 1),
                0);
        } else if (GameEngine.screenWidth == 240) {
            pG.drawImage(Resources.images[25],
                headerRects[0].right() - (GameEngine.margin << 2) - game.textRenderer.measureText(progressText) - GameEngine.margin - Resources.imageWidths[25], headerRects[0].centerY() - (Resources.imageHeights[25] >> 1),
                0);
        } else {
            pG.drawImage(Resources.images[25],
                headerRects[0].right() - GameEngine.margin - game.textRenderer.measureText(progressText) - GameEngine.margin - Resources.imageWidths[25], headerRects[0].centerY() - (Resources.imageHeights[25] >> 1),
                0);
        }
        // draw level items
        for (int i = 0; i < itemRects.length; i++) {
            // The cell background uses the highlight sprite only for selectedItem.
            if (selectedItem == i) {
                ButtonRenderer.draw(pG, Resources.sprites[14], itemRects[i]);
            } else {
                ButtonRenderer.draw(pG, Resources.sprites[12], itemRects[i]);
            }

            // textY splits a cell: the level number or lock image goes above it, and the score or
            // remaining amount goes near or below it.
            final int textY = (itemRects[i].centerY() + GameEngine.rowGap);
            // draw number of the level
            if (GameEngine.screenWidth == 128) {
                // The unlock flag is read with the page offset, matching how initLevel stored it.
                if (game.levelUnlocked[i + (game.currentPage * 20)]) {
                    // The level number is centred by subtracting half its measured width from the
                    // cell centre. Under it, the coin and score form one group of width score +
                    // textGap + coin, centred on the cell: the coin sits at the group's left edge
                    // and the text follows after the gap. With centre 30, text 16, gap 2 and coin
                    // 8, the group is 26 wide, the coin is at 17 and the text at 27.
                    game.textRenderer.drawText(pG, itemNumberTexts[i], itemRects[i].centerX() - (game.textRenderer.measureText(itemNumberTexts[i]) >> 1),
                        textY - (game.textRenderer.getLineHeight()) + 1, Graphics.TOP | Graphics.LEFT);

                    //write progressText
                    game.textRenderer.drawText(pG, progressTexts[i], itemRects[i].centerX() - ((game.textRenderer.measureText(progressTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1)
                        + (GameEngine.textGap + Resources.imageWidths[25]),
                        textY - 2, Graphics.TOP | Graphics.LEFT);

                    //coin
                    pG.drawImage(Resources.images[25],
                        itemRects[i].centerX()
                        - ((game.textRenderer.measureText(progressTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1),
                        textY + GameEngine.textGap + (game.textRenderer.getLineHeight() >> 1) - (Resources.imageHeights[25] >> 1) - 1, 0);

                } else if (!game.levelUnlocked[i + (game.currentPage * 20)]) {

                    // Locked cells show image 11 centred with its bottom on textY, then the
                    // remaining amount. The group width is the same, but the text comes first and
                    // the coin to its right.
                    pG.drawImage(Resources.images[11],
                        itemRects[i].centerX() - (Resources.imageWidths[11] >> 1),
                        textY - Resources.imageHeights[11], 0);

                    //write requiredNumberOfAchievedStars for unlocking of next level
                    game.textRenderer.drawText(pG, rewardTexts[i], itemRects[i].centerX() - ((game.textRenderer.measureText(rewardTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1),
                        textY - 2, Graphics.TOP | Graphics.LEFT);

                    // textWidth moves the coin past the amount text plus textGap.
                    final int textWidth = game.textRenderer.measureText(rewardTexts[i]);
                    pG.drawImage(Resources.images[25],
                        (itemRects[i].centerX() - ((game.textRenderer.measureText(rewardTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1))
                        + textWidth + GameEngine.textGap,
                        textY + GameEngine.textGap + (game.textRenderer.getLineHeight() >> 1) - (Resources.imageHeights[25] >> 1) - 1, 0);
                }
            } else if (GameEngine.screenWidth == 176) {
                if (game.levelUnlocked[i + (game.currentPage * 20)]) {
                    // The 176 layout keeps the same arrangement with different one- or two-pixel
                    // vertical nudges.
                    game.textRenderer.drawText(pG, itemNumberTexts[i], itemRects[i].centerX() - (game.textRenderer.measureText(itemNumberTexts[i]) >> 1),
                        textY - (game.textRenderer.getLineHeight()) + 2, Graphics.TOP | Graphics.LEFT);

                    //write progressText
                    game.textRenderer.drawText(pG, progressTexts[i], itemRects[i].centerX() - ((game.textRenderer.measureText(progressTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1)
                        + (GameEngine.textGap + Resources.imageWidths[25]),
                        textY - 1, Graphics.TOP | Graphics.LEFT);

                    //coin
                    pG.drawImage(Resources.images[25],
                        itemRects[i].centerX()
                        - ((game.textRenderer.measureText(progressTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1),
                        textY + GameEngine.textGap + (game.textRenderer.getLineHeight() >> 1) - (Resources.imageHeights[25] >> 1), 0);

                } else if (!game.levelUnlocked[i + (game.currentPage * 20)]) {

                    pG.drawImage(Resources.images[11],
                        itemRects[i].centerX() - (Resources.imageWidths[11] >> 1),
                        textY - Resources.imageHeights[11], 0);

                    //write requiredNumberOfAchievedStars for unlocking of next level
                    game.textRenderer.drawText(pG, rewardTexts[i], itemRects[i].centerX() - ((game.textRenderer.measureText(rewardTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1),
                        textY - 1, Graphics.TOP | Graphics.LEFT);

                    final int textWidth = game.textRenderer.measureText(rewardTexts[i]);
                    pG.drawImage(Resources.images[25],
                        (itemRects[i].centerX() - ((game.textRenderer.measureText(rewardTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1))
                        + textWidth + GameEngine.textGap,
                        textY + GameEngine.textGap + (game.textRenderer.getLineHeight() >> 1) - (Resources.imageHeights[25] >> 1), 0);
                }
            } else {
                if (game.levelUnlocked[i + (game.currentPage * 20)]) {
                    // Other widths lift the number by textGap and drop the score to textY +
                    // textGap, leaving space on both sides of textY.
                    game.textRenderer.drawText(pG, itemNumberTexts[i], itemRects[i].centerX() - (game.textRenderer.measureText(itemNumberTexts[i]) >> 1),
                        textY - (game.textRenderer.getLineHeight()) - GameEngine.textGap, Graphics.TOP | Graphics.LEFT);

                    //write progressText
                    game.textRenderer.drawText(pG, progressTexts[i], itemRects[i].centerX() - ((game.textRenderer.measureText(progressTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1)
                        + (GameEngine.textGap + Resources.imageWidths[25]),
                        textY + GameEngine.textGap, Graphics.TOP | Graphics.LEFT);

                    //coin
                    pG.drawImage(Resources.images[25],
                        itemRects[i].centerX()
                        - ((game.textRenderer.measureText(progressTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1),
                        textY + GameEngine.textGap + (game.textRenderer.getLineHeight() >> 1) - (Resources.imageHeights[25] >> 1), 0);

                } else if (!game.levelUnlocked[i + (game.currentPage * 20)]) {

                    pG.drawImage(Resources.images[11],
                        itemRects[i].centerX() - (Resources.imageWidths[11] >> 1),
                        textY - Resources.imageHeights[11] - GameEngine.textGap, 0);

                    //write requiredNumberOfAchievedStars for unlocking of next level
                    game.textRenderer.drawText(pG, rewardTexts[i], itemRects[i].centerX() - ((game.textRenderer.measureText(rewardTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1),
                        textY + GameEngine.textGap, Graphics.TOP | Graphics.LEFT);

                    final int textWidth = game.textRenderer.measureText(rewardTexts[i]);
                    pG.drawImage(Resources.images[25],
                        (itemRects[i].centerX() - ((game.textRenderer.measureText(rewardTexts[i]) + GameEngine.textGap + Resources.imageWidths[25]) >> 1))
                        + textWidth + GameEngine.textGap,
                        textY + GameEngine.textGap + (game.textRenderer.getLineHeight() >> 1) - (Resources.imageHeights[25] >> 1), 0);
                }

            }
        }

    }

    /**
     * Any action-button press only requests a repaint; the index is ignored.
     */
    public final void onActionPressed(int pIndex) {
        game.refresh();
    }

    /**
     * Actions 3 and 4 move the selection by one cell, and actions 1 and 2 by one row of four. The
     * result is wrapped after every key type has been handled.
     */
    public final void handleKey(int pKeyCode) {
        if (KeyInput.isAction(3, pKeyCode)) {
            selectedItem--;
        } else if (KeyInput.isAction(4, pKeyCode)) {
            selectedItem++;
        } else if (KeyInput.isAction(1, pKeyCode)) {
            selectedItem -= 4;
        } else if (KeyInput.isAction(2, pKeyCode)) {
            selectedItem += 4;
        } else if (KeyInput.isBackKey(pKeyCode)) {
            // The back key requests game state 7, the same state MainMenuScreen's level-select
            // item requests.
            game.setState(7);
        } else if (KeyInput.isFireKey(pKeyCode) || KeyInput.isAction(5, pKeyCode)) {
            // start selected level
            if (game.levelUnlocked[(game.currentPage * 20) + selectedItem]) {
                // Locked cells ignore fire. An unlocked cell records its absolute level index
                // before switching to state 4.
                game.selectedLevel = (game.currentPage * 20) + selectedItem;

                game.setState(4);
            }
        }
        // The wrap keeps selectedItem in 0 to 19. Moving up from cell 2 gives -2 + 20 = 18, the
        // same column on the bottom row; moving right from 19 gives 20 - 20 = 0.
        if (selectedItem < 0) {
            selectedItem = 20 + selectedItem;
        }
        if (selectedItem > 19) {
            selectedItem -= 20;
        }

        // main paint will be called as a result of changing selected element
        game.refresh();
    }
}
