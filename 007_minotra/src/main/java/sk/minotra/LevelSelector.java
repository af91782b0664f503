/*
 * Draws a chooser that shows one of four entries at a time, either a level (with three rows of
 * dots, a price or best-score label and a status mark) or a stage (with its name), and animates
 * moving between them. init must run first, because it stores the images and sprite that paint and
 * update use, and it fixes the arrow boxes from the screen size. slidePrevious and slideNext only
 * start a slide. Each update call moves slideOffset forward, and once it reaches the screen width,
 * update commits the new index and copies it into GameScreen.carIndex or GameScreen.skinIndex.
 * update also moves GameScreen.coinsShown toward Profile.coins and runs the bounce of the price
 * panel that paintLabel draws.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;
import sk.minotra.game.GameScreen;

/**
 * Selection widget that shows one level (mode 0) or one stage (mode 1) at a time,
 * with navigation arrows, a slide animation between entries and a bouncing
 * score panel.
 */
public final class LevelSelector {

    // ── Navigation arrows ───────────────────────────────────────────────────
    private Rect[] arrowBoxes = new Rect[2];

    // ── Public state ────────────────────────────────────────────────────────
    public int     selectedIndex = 0;   // mode 0: selected level (0-3)
    /**
     * Indexes stageImages, Profile.tracksOwned and ConfigTables.trackPrices; a finished slide
     * copies it into GameScreen.skinIndex.
     */
    public int     secondIndex   = 0;   // mode 1: selected stage (0-3)
    /**
     * A value of 0 routes painting, sliding and index changes to selectedIndex and any other value
     * to secondIndex, but arrows, labels and marks are drawn only when the value is exactly 0 or
     * 1.
     */
    public int     mode          = 0;
    public int     count         = 0;

    // ── Slide animation ─────────────────────────────────────────────────────
    private int  slideOffset  = 0;
    /**
     * Set lazily by update to one eighth of the screen width, so a slide covers the screen in
     * about eight calls; it is not recomputed if the screen size changes later.
     */
    private int  slideStep    = 0;
    /**
     * At most one of the two flags is true, because slidePrevious and slideNext refuse to start
     * while either is set; update clears the flag when the slide is committed.
     */
    public  boolean slidingLeft  = false;
    public  boolean slidingRight = false;

    // ── Panel bounce animation ───────────────────────────────────────────────
    private int bounceOffset    = 0;
    /**
     * Either +1 (the panel moves right) or -1 (the panel moves back left).
     */
    private int bounceDirection = 0;
    private int bounceStep      = 0;
    /**
     * Counts milliseconds while the panel waits, up to 1000. Once bouncing starts, it instead
     * counts how many times the offset has turned back from the right.
     */
    private int holdTimer       = 0;
    /**
     * True while the panel is oscillating; false while it waits for the 1000 ms delay or when the
     * entry is owned or unaffordable.
     */
    private boolean bouncing    = false;

    // ── Images and sprite set by init ───────────────────────────────────────
    private Image dotImage;
    /**
     * Read at selectedIndex and, during a slide, at the neighbour one step away; navigation keeps
     * the index within 0 to 3, so four images are needed.
     */
    private Image[]  levelImages;
    private Image   cellImage;
    private Image   panelImage;
    private Image   iconImage;
    /**
     * Read at secondIndex and its slide neighbour just like levelImages, so it also needs four
     * entries.
     */
    private Image[]  stageImages;
    /**
     * Frames 0 and 1 are the left and right arrows at rest; frames 2 and 3 replace them while a
     * slide in that direction is running.
     */
    private Sprite   arrowSprite;

    // -------------------------------------------------------------------------
    // Init
    // -------------------------------------------------------------------------

    public final void init(Image dot, Image[] levels, Image cell, Image panel,
                           Image icon, Image[] stages, Sprite arrows) {
        // The references are stored as given; paint and update dereference them without checks, so
        // init has to be called before either.
        dotImage    = dot;
        levelImages = levels;
        cellImage   = cell;
        panelImage  = panel;
        iconImage   = icon;
        stageImages = stages;
        arrowSprite = arrows;

        // Centres the arrow vertically, then lowers it by an eighth of its height: with a screen
        // height of 300 and an arrow height of 32, this gives 150 - 16 + 4 = 138.
        int arrowY = (MainCanvas.screenHeight >> 1)
                   - (arrowSprite.getHeight() >> 1)
                   + (arrowSprite.getHeight() >> 3);
        // Only the level image selected at init time is measured, so the boxes do not move when
        // other levels or stages have a different width.
        int imageHalfW = levelImages[selectedIndex].getWidth() >> 1;
        // Places the arrow just left of the centred image: a screen width of 240, an image width
        // of 160 and an arrow width of 32 give 120 - 80 - 32 = 8.
        int arrowX = (MainCanvas.screenWidth >> 1) - imageHalfW - arrowSprite.getWidth();
        // Keeps at least an eighth of the arrow width between the arrow and the left edge on
        // narrow screens; in the example, 8 is not below 4, so the value is kept.
        if (arrowX < arrowSprite.getWidth() >> 3) {
            arrowX = arrowSprite.getWidth() >> 3;
        }
        arrowBoxes[0] = new Rect(arrowX, arrowY,
                arrowSprite.getWidth(), arrowSprite.getHeight());
        // Mirrors the left box around the screen centre: 240 - 8 - 32 = 200.
        arrowBoxes[1] = new Rect(
                MainCanvas.screenWidth - arrowX - arrowSprite.getWidth(), arrowY,
                arrowSprite.getWidth(), arrowSprite.getHeight());
    }

    // -------------------------------------------------------------------------
    // paint
    // -------------------------------------------------------------------------

    public final void paint(Graphics g, int top, int bottom, Rect keepClear, int scrollRef) {
        // keepClear is passed on as the rectangle that labels and marks are placed against, and
        // scrollRef is compared with the entry's price or threshold in paintMarks.
        if (mode == 0) {
            paintStoryBody(g, keepClear, scrollRef);
        } else {
            paintEndlessBody(g, keepClear, scrollRef);
        }
    }

    // Mode 0 body — three labelled rows of dots above the level image.
    private void paintStoryBody(Graphics g, Rect keepClear, int scrollRef) {
        // availH is the gap between the strip of one cell height at the top and the top of the
        // centred image. heightCorrection puts the middle of the three text lines at the middle of
        // that gap. Example: screen height 300, image height 120, cell height 30 and line height
        // 14 give availH = 60 and a start of 30 + 30 - 21 = 39, so the rows span 39 to 81 around
        // 60.
        int availH = (MainCanvas.screenHeight >> 1)
                   - (levelImages[selectedIndex].getHeight() >> 1)
                   - cellImage.getHeight();
        int heightCorrection = cellImage.getHeight() + (availH >> 1)
                             - (GameScreen.font.getLineHeight() * 3 >> 1);
        // On small portrait screens in Italian, shift the dots left by half a gap.
        int correction = 0;
        if ((MainCanvas.screenWidth < MainCanvas.screenHeight)
                && (Resources.language.compareTo("it") == 0)
                && (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480)) {
            correction = -(GameScreen.font.getSpaceWidth() >> 1);
        }

        // Takes the widest of the three labels so that every dot row starts at the same x.
        int maxLabelW;
        if (GameScreen.font.measureText(GameScreen.shopTitle.toCharArray())
                >= GameScreen.font.measureText(GameScreen.shopPrice.toCharArray())) {
            maxLabelW = GameScreen.font.measureText(GameScreen.shopTitle.toCharArray());
        } else {
            maxLabelW = GameScreen.font.measureText(GameScreen.shopPrice.toCharArray());
        }
        if (GameScreen.font.measureText(GameScreen.shopBuy.toCharArray()) > maxLabelW) {
            maxLabelW = GameScreen.font.measureText(GameScreen.shopBuy.toCharArray());
        }
        int maxLabelWSpaced = maxLabelW + GameScreen.font.measureText(" ".toCharArray());
        // Room is reserved for eight dots whatever the level's actual counts are, so the block
        // does not shift when the level changes.
        int totalDotsW = maxLabelWSpaced + correction + 8 * dotImage.getWidth();
        // The label block plus dots is centred, and dotStartX is the label's right side. Example:
        // screen width 240, labels plus space 60, dot width 10 and no correction give 120 - 70 +
        // 60 = 110.
        int dotStartX = (MainCanvas.screenWidth >> 1) - (totalDotsW >> 1) + maxLabelWSpaced;

        String labelStr = new StringBuffer().append(GameScreen.shopTitle).append(" ").toString();
        // Anchor 24 is the Graphics TOP|RIGHT combination, used here so the label ends where its
        // dots begin.
        GameScreen.font.drawText(g, labelStr.toCharArray(), dotStartX, heightCorrection, 24);
        int dotX = dotStartX + correction;
        // The number of dots comes from the level's entry in rowCounts1. Each dot is drawn
        // TOP|LEFT (20) and centred on the text line.
        for (int i = 0; i < ConfigTables.rowCounts1[selectedIndex]; i++) {
            g.drawImage(dotImage, dotX,
                    heightCorrection + (GameScreen.font.getLineHeight() >> 1) - (dotImage.getHeight() >> 1), 20);
            dotX += dotImage.getWidth();
        }

        // Moves down one line height so the second label and its dot row sit directly below the
        // first.
        heightCorrection += GameScreen.font.getLineHeight();
        labelStr = new StringBuffer().append(GameScreen.shopPrice).append(" ").toString();
        GameScreen.font.drawText(g, labelStr.toCharArray(), dotStartX, heightCorrection, 24);
        dotX = dotStartX + correction;
        for (int i = 0; i < ConfigTables.rowCounts2[selectedIndex]; i++) {
            g.drawImage(dotImage, dotX,
                    heightCorrection + (GameScreen.font.getLineHeight() >> 1) - (dotImage.getHeight() >> 1), 20);
            dotX += dotImage.getWidth();
        }

        heightCorrection += GameScreen.font.getLineHeight();
        labelStr = new StringBuffer().append(GameScreen.shopBuy).append(" ").toString();
        GameScreen.font.drawText(g, labelStr.toCharArray(), dotStartX, heightCorrection, 24);
        dotX = dotStartX + correction;
        for (int i = 0; i < ConfigTables.rowCounts3[selectedIndex]; i++) {
            g.drawImage(dotImage, dotX,
                    heightCorrection + (GameScreen.font.getLineHeight() >> 1) - (dotImage.getHeight() >> 1), 20);
            dotX += dotImage.getWidth();
        }

        // Level image; while sliding, the neighbouring level is drawn beside it
        int scrH = MainCanvas.screenHeight;
        int scrW = MainCanvas.screenWidth;
        int imageX = (scrW >> 1) - (levelImages[selectedIndex].getWidth() >> 1);
        int imageY = (scrH >> 1) - (levelImages[selectedIndex].getHeight() >> 1);
        // Small screens: raise the image slightly
        if (scrW < 240 || scrH < 320) {
            if (scrW >= 176 && scrH >= 220) {
                imageY -= 2;
            } else {
                imageY--;
            }
        }
        // slideOffset runs from 0 to the screen width. At 240 wide and offset 120, the previous
        // image is at imageX - 120 and the current one at imageX + 120. At full offset, the
        // previous image sits exactly at imageX, so the index change in update causes no jump.
        if (!slidingLeft && !slidingRight) {
            g.drawImage(levelImages[selectedIndex], imageX, imageY, 20);
        } else if (slidingLeft) {
            // Index - 1 is valid because slidePrevious starts this slide only when selectedIndex
            // is above 0.
            g.drawImage(levelImages[selectedIndex - 1], imageX - scrW + slideOffset, imageY, 20);
            g.drawImage(levelImages[selectedIndex], imageX + slideOffset, imageY, 20);
        } else if (slidingRight) {
            g.drawImage(levelImages[selectedIndex], imageX - slideOffset, imageY, 20);
            g.drawImage(levelImages[selectedIndex + 1], imageX + scrW - slideOffset, imageY, 20);
        }

        // Drawn after the image so that the arrows, label and mark appear on top of it; paintLabel
        // always gets a vertical shift of 0.
        paintArrows(g);
        paintLabel(g, keepClear, 0);
        paintMarks(g, keepClear, scrollRef);
    }

    // Mode 1 body — stage name above the stage image.
    private void paintEndlessBody(Graphics g, Rect keepClear, int scrollRef) {
        // Because - binds tighter than >>, labelY is the midpoint between the top strip of one
        // cell height and the image top: with availH 90 and a cell height of 30, this gives 30 +
        // 30 = 60.
        int availH = (MainCanvas.screenHeight >> 1)
                   - (stageImages[secondIndex].getHeight() >> 1);
        int labelY = cellImage.getHeight()
                   + (availH - cellImage.getHeight() >> 1);
        String stageName = "";
        // Each stage index takes its name from entries 38 to 41 of the first text table. Any other
        // index leaves the empty string, so no name is drawn.
        switch (secondIndex) {
            case 0: stageName = Resources.texts[0].get(38); break;
            case 1: stageName = Resources.texts[0].get(39); break;
            case 2: stageName = Resources.texts[0].get(40); break;
            case 3: stageName = Resources.texts[0].get(41); break;
        }
        GameScreen.font.drawText(g, stageName.toCharArray(),
                MainCanvas.screenWidth >> 1, labelY, 17);

        // Stage image; while sliding, the neighbouring stage is drawn beside it
        int scrH = MainCanvas.screenHeight;
        int scrW = MainCanvas.screenWidth;
        int imageX = (scrW >> 1) - (stageImages[secondIndex].getWidth() >> 1);
        int imageY = (scrH >> 1) - (stageImages[secondIndex].getHeight() >> 1);
        // Small screens: raise the image slightly
        if (scrW < 240 || scrH < 320) {
            if (scrW >= 176 && scrH >= 220) {
                imageY -= 2;
            } else {
                imageY--;
            }
        }
        if (!slidingLeft && !slidingRight) {
            g.drawImage(stageImages[secondIndex], imageX, imageY, 20);
        } else if (slidingLeft) {
            g.drawImage(stageImages[secondIndex - 1], imageX - scrW + slideOffset, imageY, 20);
            g.drawImage(stageImages[secondIndex], imageX + slideOffset, imageY, 20);
        } else if (slidingRight) {
            g.drawImage(stageImages[secondIndex], imageX - slideOffset, imageY, 20);
            g.drawImage(stageImages[secondIndex + 1], imageX + scrW - slideOffset, imageY, 20);
        }

        paintArrows(g);
        paintLabel(g, keepClear, 0);
        paintMarks(g, keepClear, scrollRef);
    }

    // -------------------------------------------------------------------------
    // Paint helpers
    // -------------------------------------------------------------------------

    private void paintArrows(Graphics g) {
        // The left arrow is hidden at index 0 and the right arrow at index 3; both use the boxes
        // fixed in init.
        if (mode == 0) {
            if (selectedIndex > 0) {
                if (slidingLeft) arrowSprite.setFrame(2); else arrowSprite.setFrame(0);
                arrowSprite.setPosition(arrowBoxes[0].x, arrowBoxes[0].y);
                arrowSprite.paint(g);
            }
            if (selectedIndex < 3) {
                if (slidingRight) arrowSprite.setFrame(3); else arrowSprite.setFrame(1);
                arrowSprite.setPosition(arrowBoxes[1].x, arrowBoxes[1].y);
                arrowSprite.paint(g);
            }
        } else if (mode == 1) {
            if (secondIndex > 0) {
                if (slidingLeft) arrowSprite.setFrame(2); else arrowSprite.setFrame(0);
                arrowSprite.setPosition(arrowBoxes[0].x, arrowBoxes[0].y);
                arrowSprite.paint(g);
            }
            if (secondIndex < 3) {
                if (slidingRight) arrowSprite.setFrame(3); else arrowSprite.setFrame(1);
                arrowSprite.setPosition(arrowBoxes[1].x, arrowBoxes[1].y);
                arrowSprite.paint(g);
            }
        }
    }

    /**
     * The label is centred vertically between the image bottom and bodyRect.y, again because -
     * binds tighter than >>.
     */
    private void paintLabel(Graphics g, Rect bodyRect, int scrollOffset) {
        if (mode == 0) {
            // When the level is not owned, a bouncing panel shows its threshold; when it is owned
            // with a best score of 0 or more, the select text and the score are shown; otherwise
            // nothing is drawn.
            if (!Profile.carsOwned[selectedIndex]) {
                // Show the required score with an icon
                int imgBottom  = (MainCanvas.screenHeight >> 1) + (levelImages[selectedIndex].getHeight() >> 1);
                int labelY     = imgBottom + (bodyRect.y - imgBottom >> 1);
                // The block height is the panel height plus 1.25 lines. Example: a label y of 250,
                // panel height 20 and line height 16 give a block height of 40, a panel y of 230,
                // and text moved to 250 + 20 - 16 = 254.
                int panelH     = panelImage.getHeight() + GameScreen.font.getLineHeight()
                               + (GameScreen.font.getLineHeight() >> 2);
                int panelY     = labelY - (panelH >> 1);
                // On screens below 176x200 in either dimension, the panel moves down 1 pixel.
                if (MainCanvas.screenWidth < 176 || MainCanvas.screenHeight < 200) panelY++;
                // Anchor 17 is TOP|HCENTER, so bounceOffset shifts the panel sideways from the
                // screen centre.
                g.drawImage(panelImage, (MainCanvas.screenWidth >> 1) + bounceOffset, panelY, 17);
                labelY += panelH >> 1;
                labelY -= GameScreen.font.getLineHeight();
                String thresh = new StringBuffer().append(ConfigTables.distanceThresholds[selectedIndex]).append("").toString();
                // The text is left-anchored at the start and the icon right-anchored (24,
                // TOP|RIGHT) at the end of the same centred span, with an eighth of the icon width
                // as a gap. Text width 40 and icon width 16 give a span of 58, from 91 to 149 on a
                // 240-wide screen, plus half a space.
                int totalW = GameScreen.font.measureText(thresh.toCharArray())
                           + iconImage.getWidth() + (iconImage.getWidth() >> 3);
                int correction = GameScreen.font.getSpaceWidth() >> 1;
                GameScreen.font.drawText(g, thresh.toCharArray(),
                        (MainCanvas.screenWidth >> 1) - (totalW >> 1) + correction,
                        labelY - scrollOffset, 20);
                g.drawImage(iconImage,
                        (MainCanvas.screenWidth >> 1) + (totalW >> 1) + correction,
                        labelY + (GameScreen.font.getLineHeight() >> 1) - (iconImage.getHeight() >> 1), 24);
            } else if (Profile.bestScores[selectedIndex] >= 0) {
                // Show the recorded score
                int imgBottom  = (MainCanvas.screenHeight >> 1) + (levelImages[selectedIndex].getHeight() >> 1);
                // The select text goes one line above the midpoint and the best score on the
                // midpoint line.
                int labelY     = imgBottom + (bodyRect.y - imgBottom >> 1);
                labelY -= GameScreen.font.getLineHeight();
                GameScreen.font.drawText(g, GameScreen.shopSelect.toCharArray(),
                        MainCanvas.screenWidth >> 1, labelY - scrollOffset, 17);
                labelY += GameScreen.font.getLineHeight();
                String scoreStr = new StringBuffer().append(Profile.bestScores[selectedIndex]).append("").toString();
                GameScreen.font.drawText(g, scoreStr.toCharArray(),
                        MainCanvas.screenWidth >> 1, labelY - scrollOffset, 17);
            }
        } else if (mode == 1) {
            // Stages use trackPrices and have no branch for a recorded score, so an owned stage
            // gets no label here.
            if (!Profile.tracksOwned[secondIndex]) {
                int imgBottom  = (MainCanvas.screenHeight >> 1) + (stageImages[secondIndex].getHeight() >> 1);
                int labelY     = imgBottom + (bodyRect.y - imgBottom >> 1);
                int panelH     = panelImage.getHeight() + GameScreen.font.getLineHeight()
                               + (GameScreen.font.getLineHeight() >> 2);
                int panelY     = labelY - (panelH >> 1);
                if (MainCanvas.screenWidth < 176 || MainCanvas.screenHeight < 200) panelY++;
                g.drawImage(panelImage, (MainCanvas.screenWidth >> 1) + bounceOffset, panelY, 17);
                labelY += panelH >> 1;
                labelY -= GameScreen.font.getLineHeight();
                String thresh = new StringBuffer().append(ConfigTables.trackPrices[secondIndex]).append("").toString();
                int totalW = GameScreen.font.measureText(thresh.toCharArray())
                           + iconImage.getWidth() + (iconImage.getWidth() >> 3);
                int correction = GameScreen.font.getSpaceWidth() >> 1;
                GameScreen.font.drawText(g, thresh.toCharArray(),
                        (MainCanvas.screenWidth >> 1) - (totalW >> 1) + correction,
                        labelY - scrollOffset, 20);
                g.drawImage(iconImage,
                        (MainCanvas.screenWidth >> 1) + (totalW >> 1) + correction,
                        labelY + (GameScreen.font.getLineHeight() >> 1) - (iconImage.getHeight() >> 1), 24);
            }
        }
    }

    /**
     * For an owned entry, the cell image and shopOwned text are drawn centred on bodyRect. For an
     * unowned entry whose price is reached by scrollRef, shopLocked text is drawn instead; below
     * the price, nothing is drawn.
     */
    private void paintMarks(Graphics g, Rect bodyRect, int scrollRef) {
        if (mode == 0) {
            if (Profile.carsOwned[selectedIndex]) {
                g.drawImage(cellImage, bodyRect.x,
                        bodyRect.centerY() - (cellImage.getHeight() >> 1), 20);
                GameScreen.font.drawText(g, GameScreen.shopOwned.toCharArray(),
                        bodyRect.centerX(),
                        bodyRect.centerY() - (GameScreen.font.getLineHeight() >> 1), 17);
            } else if (scrollRef >= ConfigTables.distanceThresholds[selectedIndex]) {
                g.drawImage(cellImage, bodyRect.x,
                        bodyRect.centerY() - (cellImage.getHeight() >> 1), 20);
                GameScreen.font.drawText(g, GameScreen.shopLocked.toCharArray(),
                        bodyRect.centerX(),
                        bodyRect.centerY() - (GameScreen.font.getLineHeight() >> 1), 17);
            }
        } else if (mode == 1) {
            if (Profile.tracksOwned[secondIndex]) {
                g.drawImage(cellImage, bodyRect.x,
                        bodyRect.centerY() - (cellImage.getHeight() >> 1), 20);
                GameScreen.font.drawText(g, GameScreen.shopOwned.toCharArray(),
                        bodyRect.centerX(),
                        bodyRect.centerY() - (GameScreen.font.getLineHeight() >> 1), 17);
            } else if (scrollRef >= ConfigTables.trackPrices[secondIndex]) {
                g.drawImage(cellImage, bodyRect.x,
                        bodyRect.centerY() - (cellImage.getHeight() >> 1), 20);
                GameScreen.font.drawText(g, GameScreen.shopLocked.toCharArray(),
                        bodyRect.centerX(),
                        bodyRect.centerY() - (GameScreen.font.getLineHeight() >> 1), 17);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Navigation
    // -------------------------------------------------------------------------

    public final void slidePrevious() {
        // Input is ignored while a slide runs, so one slide always finishes before another starts
        // and the index cannot move two steps at once.
        if (slidingLeft || slidingRight) return;
        if (mode == 0) {
            // The bounce is reset so the panel of the incoming entry starts at rest.
            if (selectedIndex > 0) { slideOffset = 0; slidingLeft = true; resetAnimation(); }
        } else {
            if (secondIndex > 0)   { slideOffset = 0; slidingLeft = true; resetAnimation(); }
        }
    }

    public final void slideNext() {
        if (slidingLeft || slidingRight) return;
        if (mode == 0) {
            // The upper limit 3 matches the four entries per mode that paint and update assume.
            if (selectedIndex < 3) { slideOffset = 0; slidingRight = true; resetAnimation(); }
        } else {
            if (secondIndex < 3)   { slideOffset = 0; slidingRight = true; resetAnimation(); }
        }
    }

    // -------------------------------------------------------------------------
    // Update — slide and bounce animations
    // -------------------------------------------------------------------------

    public final void update(long elapsed) {
        // Lazy initialisation: this runs on the first call, or again if the screen width was below
        // 8.
        if (slideStep == 0) slideStep = MainCanvas.screenWidth >> 3;

        if (slidingLeft || slidingRight) {
            // The clamp makes the equality test succeed. At 250 wide, the step is 31, so eight
            // calls reach 248, the ninth clamps to 250, and the tenth commits. The last frame is
            // therefore painted at full offset.
            if (slideOffset != MainCanvas.screenWidth) {
                slideOffset += slideStep;
                if (slideOffset > MainCanvas.screenWidth) slideOffset = MainCanvas.screenWidth;
            } else {
                if (slidingLeft) {
                    slidingLeft = false;
                    if (mode == 0) {
                        // The index is changed only here, after the animation. The bound is
                        // checked again because selectedIndex is public, and GameScreen.carIndex
                        // is kept equal to it.
                        if (selectedIndex > 0) { selectedIndex--; GameScreen.carIndex = selectedIndex; }
                    } else {
                        if (secondIndex > 0)   { secondIndex--;   GameScreen.skinIndex = secondIndex; }
                    }
                } else if (slidingRight) {
                    slidingRight = false;
                    if (mode == 0) {
                        if (selectedIndex < 3) { selectedIndex++; GameScreen.carIndex = selectedIndex; }
                    } else {
                        if (secondIndex < 3)   { secondIndex++;   GameScreen.skinIndex = secondIndex; }
                    }
                }
                // Resetting to 0 lets paint fall back to the single-image path for the new index.
                slideOffset = 0;
            }
        }

        // Scroll follows target
        if (GameScreen.coinsShown != Profile.coins) {
            if (GameScreen.coinsShown < Profile.coins) {
                GameScreen.coinsShown += GameScreen.coinsStep;
                if (GameScreen.coinsShown > Profile.coins) GameScreen.coinsShown = Profile.coins;
            } else {
                GameScreen.coinsShown -= GameScreen.coinsStep;
                if (GameScreen.coinsShown < Profile.coins) GameScreen.coinsShown = Profile.coins;
            }
        }

        // Bounce animation
        if (bounceStep == 0) {
            // One sixteenth of the panel width plus one, so the step is never 0; a 64-pixel panel
            // gives 5.
            bounceStep = (panelImage.getWidth() >> 4) + 1;
            bounceOffset    = 0;
            bounceDirection = +1;
            holdTimer       = 0;
        }
        // The bounce runs only for an unowned entry whose price the displayed coins have reached;
        // any other case falls to the reset below.
        if ((mode == 0 && !Profile.carsOwned[selectedIndex])
         || (mode == 1 && !Profile.tracksOwned[secondIndex])) {
            if ((mode == 0 && (GameScreen.coinsShown >= ConfigTables.distanceThresholds[selectedIndex]))
             || (mode == 1 && (GameScreen.coinsShown >= ConfigTables.trackPrices[secondIndex]))) {
                if (bouncing) {
                    // With a step of 5, the offset goes 5, 0, -5, 0, 5, 0, -5, 0, 5, 0. The count
                    // rises at each positive peak, and the bounce stops on returning to 0 after
                    // the third peak. The same step in both directions is what brings the offset
                    // back to exactly 0.
                    if (bounceDirection > 0) {
                        bounceOffset += bounceStep;
                        if (bounceOffset > 0) { holdTimer++; bounceDirection = -1; }
                    } else if (bounceDirection < 0) {
                        bounceOffset -= bounceStep;
                        if (bounceOffset == 0) {
                            if (holdTimer >= 3) { bouncing = false; holdTimer = 0; }
                        } else if (bounceOffset < 0) {
                            bounceDirection = +1;
                        }
                    }
                } else if (holdTimer < 1000) {
                    // The long elapsed time is narrowed into the int counter; once 1000 ms have
                    // passed, bouncing starts.
                    holdTimer += elapsed;
                    if (holdTimer >= 1000) {
                        // The counter is cleared because the same field now counts peaks during
                        // the bounce.
                        holdTimer = 0x0;
                        bouncing  = true;
                    }
                }
            }
        } else {
            // Each field is reset only if it differs, leaving the panel centred and idle until the
            // entry becomes affordable and unowned again.
            if (bouncing)         bouncing        = false;
            if (holdTimer != 0)   holdTimer       = 0;
            if (bounceDirection != +1) bounceDirection = +1;
            if (bounceOffset != 0) bounceOffset   = 0;
        }
    }

    /**
     * Clears the bounce state but keeps bounceStep, so update does not recompute the step.
     */
    private void resetAnimation() {
        bouncing        = false;
        bounceOffset    = 0;
        bounceDirection = +1;
        holdTimer       = 0;
    }
}
