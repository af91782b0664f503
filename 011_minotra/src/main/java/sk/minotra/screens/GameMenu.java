/*
 * Runs a multi-page solitaire menu screen in which the int field state picks the layout, the key
 * handling and the drawing. Key handlers call resetScroll to record the next page and slide the
 * bottom soft-key bars out. update moves the bars each frame and, once they are off screen, calls
 * buildMenu, which loads that page's images, rebuilds the shared areas and labels, then sets
 * state. update also drives the widening panels, slide-offs, tile carousel, bobbing pointer and
 * header marquee, then repaints; paint reads the same fields. enter must run first, since it
 * creates slots 0 and 1 and the text scroller.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.ConfigCache;
import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.MainMidlet;
import sk.minotra.SolitaireGame;
import sk.minotra.Text;
import sk.minotra.font.BitmapFont;
import sk.minotra.input.KeyInput;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBlock;

/**
 * Only one menu page is live at a time. buildMenu resets most per-page fields before laying out
 * the next page. focus is the exception: buildMenu leaves it alone except on page 10, so the
 * caller sets it before or around resetScroll.
 */
public final class GameMenu implements Screen {
    private GameScreen owner;
    /**
     * Page currently shown and handled. It changes only at the end of buildMenu, so during a
     * slide-out the keys and painting still follow the old page.
     */
    private int state;
    /**
     * Page that buildMenu builds next. The constructor sets it for the first page and resetScroll
     * sets it for later ones.
     */
    private int menuId;
    // Image ids that each menu state needs loaded
    private static final int[][] optionIndices = {{}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {10, 11, 14, 13, 16, 17, 18}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {10, 11, 14, 13, 16, 17, 19}, {}, {}, {10, 11, 14, 13}, {10, 14, 13, 16}, {10, 14, 13, 16}, {10, 14, 13, 16}, {10, 14, 13, 16}, {10, 14, 13, 16, 3}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {10, 11, 12, 14, 13}, {}, {10, 11, 14, 13}, {10, 11, 14, 13}, {10, 11, 14, 13}, {10, 14, 13, 16}, {}};
    /**
     * Shared layout slots, with fixed roles: 0 and 1 the bottom soft-key bars, 2 a framed panel, 3
     * a text box inside it, 4 a carousel with 9 and 10 beside it, 5 to 8 buttons. update, paint
     * and drawMenuItems skip a null slot, so each page builds only the slots it needs. Slots 0 and
     * 1 survive buildMenu, which nulls 2 to 10.
     */
    private Rect[] areas = new Rect[11];
    /**
     * Index into areas of the highlighted item, 4 to 8 on most pages. On page 10 it holds a grid
     * cell from 0 to 15 instead, and page 10 returns from paint before the generic pointer code
     * that reads areas[focus].
     */
    private int focus;
    /**
     * Wraps and scrolls the long text shown in areas[3]. It is created once in enter and gets new
     * text on pages 12, 13 and 14; layoutTextPanel uses only its wrap method.
     */
    private TextBlock textScroller;
    /**
     * Strings drawn on the current page. Buttons in slots 5 to 8 take them in order, while other
     * readers use index 0, index 1 or the last entry.
     */
    private String[] labels;
    /**
     * Per-frame step of the soft-key bars. A positive value slides them in, a negative one slides
     * them out and then leads to buildMenu, and zero means at rest. The generic pointer is drawn
     * only at rest.
     */
    private int scrollSpeed;
    /**
     * Sprite frames for soft-key slots 0 and 1 (leftFrame and rightFrame). drawMenuItems skips a
     * side whose value is negative, and buildMenu sets both to -1.
     */
    private int leftFrame;
    private int rightFrame;
    /**
     * Slide velocity for button slots 5 to 8, and slide direction for the carousel in slot 4. Zero
     * means no slide and the sign gives the direction.
     */
    private int swipeDir;
    /**
     * Target width that panel slot 2 and button slots 5 to 8 grow toward in update. On page 3 it
     * equals the icon width, so those two buttons do not grow.
     */
    private int itemWidth;
    /**
     * Slide velocity for panel slot 2 and its text box in slot 3. A key handler sets it to plus or
     * minus 1, update grows it, and buildMenu resets it to 0.
     */
    private int scrollOffset;
    /**
     * Sprite sheet whose cells are drawn as carousel tiles in slot 4. It holds sheetCols by
     * sheetRows cells of equal size.
     */
    private Image tileSheet;
    private int sheetCols;
    private int sheetRows;
    /**
     * Carousel cell centred in slot 4, ranging from 0 to sheetCols*sheetRows-1. It is -1 when no
     * carousel is built.
     */
    private int selectedTile;
    /**
     * Horizontal scale of carousel drawing in 1/256 units, where 256 is unscaled. Pages 3 and 6
     * start it at 1 and update grows it back to 256.
     */
    private int tileScale;
    /**
     * Pixel offset added to carousel tile positions. It is set to plus or minus one tile width
     * when the selection changes, and update eases it back to 0, so the strip glides to the new
     * cell.
     */
    private int tileOffset;
    /**
     * Pending text scroll in pixels, consumed by handleScroll. It decays by a quarter on each call
     * and snaps to 0 once it is small.
     */
    private int scrollDelta;
    /**
     * Pointer bob phase, which bounces between 0 and animRange by animStep on each update. paint
     * uses animPhase >> 8 as a pixel offset.
     */
    private int animPhase;
    private int animRange;
    private int animStep;
    /**
     * Counter column shown on statistics page 11. It cycles from -1 to 11 and also picks header
     * string 75 + selectedIndex.
     */
    private int selectedIndex;
    /**
     * Spacing between the 4 by 4 achievement icons on page 10: gapX horizontally and gapY
     * vertically.
     */
    private int gapX;
    private int gapY;
    /**
     * Scroll position of the achievement grid in rows, from 0 to 4. The grid shows items
     * pageIndex*4 to pageIndex*4+15.
     */
    private int pageIndex;
    /**
     * X of the bottom header text. It is the screen centre when the text is static, or the left
     * edge of a marquee that moves by textStep on each update.
     */
    private int textX;
    /**
     * Marquee step per update. It is negative when the text is too wide to fit, and 0 for static
     * centred text.
     */
    private int textStep;
    /**
     * X that drawTitleBar centres its title on; buildMenu sets it to the screen centre.
     */
    private int textCenterX;

    /**
     * Stores the owner and the first page to build; no layout happens until enter runs.
     */
    public GameMenu(GameScreen gameScreen, int i) {
        owner = gameScreen;
        state = 0;
        menuId = i;
    }

    /**
     * Prepares resources and builds the first page. It loads the configs, images, sprites and
     * font, reads JAD properties into GameScreen's static flags and locale, places the soft-key
     * bars off screen, and calls buildMenu for menuId.
     */
    public final void enter() {
        // Config 0 is the store saved whenever ConfigCache.settings changes below. When no stored
        // copy exists, a fresh one is created and saved at once.
        ConfigCache.loadConfig(0);
        if (ConfigCache.configs[0].exists()) {
            ConfigCache.configs[0].load();
        } else {
            ConfigCache.configs[0].create();
            ConfigCache.configs[0].save();
        }
        // Configs 1 to 5 are only loaded into the cache here. Whether their stored records exist
        // is checked later, per game mode, by the key handlers and buildMenu.
        ConfigCache.loadConfig(1);
        ConfigCache.loadConfig(2);
        ConfigCache.loadConfig(3);
        ConfigCache.loadConfig(5);
        ConfigCache.loadConfig(4);
        // Base art that many pages share. Image 1 is the bobbing pointer. Sprites 0, 1, 2 and 26
        // are the button, soft-key, frame and page-3 icon art, and sprites 3 and 4 are the arrows
        // and achievement icons. Font 0 draws all text.
        GraphicsResources.loadImages(new int[]{1});
        GraphicsResources.loadSprites(new int[]{1, 0, 2, 26});
        GraphicsResources.loadSprites(new int[]{3, 4});
        GraphicsResources.loadFont(0);
        String appProperty;
        // MIDlet.getAppProperty returns null for an absent property, and any exception here is
        // also treated as absent.
        try {
            appProperty = ((MIDlet) MainMidlet.instance).getAppProperty("C2M-BuySetup");
        } catch (Exception e) {
            appProperty = null;
        }
        // Each flag is set from whether its named entry appears in the property. fullScreen
        // together with a non-null locale later adds a fourth button to page 2 and extra text to
        // page 13.
        GameScreen.fullScreen = GameScreen.containsEntry(appProperty, "menu");
        GameScreen.debugMode = GameScreen.containsEntry(appProperty, "exit");
        // Text.language chooses which URL property is read, with the en-GB one as the fallback.
        // Page 18 passes the result to quitToUrl.
        try {
            if (Text.language == "pt") {
                GameScreen.locale = ((MIDlet) MainMidlet.instance).getAppProperty("C2M-URL-pt-PT");
            } else if (Text.language == "es") {
                GameScreen.locale = ((MIDlet) MainMidlet.instance).getAppProperty("C2M-URL-es-ES");
            } else if (Text.language == "fr") {
                GameScreen.locale = ((MIDlet) MainMidlet.instance).getAppProperty("C2M-URL-fr-FR");
            } else if (Text.language == "de") {
                GameScreen.locale = ((MIDlet) MainMidlet.instance).getAppProperty("C2M-URL-de-DE");
            } else {
                GameScreen.locale = ((MIDlet) MainMidlet.instance).getAppProperty("C2M-URL-en-GB");
            }
        } catch (Exception e2) {
            GameScreen.locale = null;
        }
        GameMenu self = this;
        // Height of the bottom soft-key strip, which both bars share.
        short s = GraphicsResources.sizes_b[5];
        // Each soft-key bar is half the screen plus one soft-key sprite wide, so the two bars
        // overlap in the middle. On a 240-pixel screen with a 24-pixel sprite the width is 144,
        // and buildMenu's step of 144/6 = 24 brings the left bar to rest after seven updates.
        int width = (GameScreen.screenWidth >> 1) + ((Layer) GraphicsResources.sprites[1]).getWidth();
        // Both bars start just off screen, one on each side, along the bottom edge.
        self.areas[0] = new Rect(-width, GameScreen.screenHeight - s, width, s);
        self.areas[1] = new Rect(GameScreen.screenWidth, GameScreen.screenHeight - s, width, s);
        self.textScroller = new TextBlock(GraphicsResources.fonts[0]);
        // The value is negated before the shift, so a 12-pixel line height gives -12 >> 3 = -2.
        self.textScroller.setScrollStep(-GraphicsResources.fonts[0].getLineHeight() >> 3);
        buildMenu(menuId);
        // focus picks the carousel slot on page 3 and the first button slot on other pages.
        if (state == 3) {
            focus = 4;
        } else {
            focus = 5;
        }
    }

    /**
     * Frees the image cache and the configs loaded in enter; enter must run again before the
     * screen is reused.
     */
    public final void leave() {
        GraphicsResources.clearCache();
        ConfigCache.unloadConfig(0);
        ConfigCache.unloadConfig(5);
        ConfigCache.unloadConfig(4);
        ConfigCache.unloadConfig(1);
        ConfigCache.unloadConfig(2);
        ConfigCache.unloadConfig(3);
    }

    /**
     * Page 1 ignores this call and answers only its own select and back keys.
     */
    public final void onBack() {
        if (state != 1) {
            owner.requestSceneChange(0);
        }
    }

    /**
     * Starts leaving the current page. A negative bar speed makes update slide the soft-key bars
     * out and then build menu; with 144-wide bars that is 24 pixels per update. Callers set focus,
     * swipeDir or scrollOffset around this call to choose the pointer slot and the exit animation.
     */
    private void resetScroll(int menu) {
        scrollSpeed = -(areas[0].width / 6);
        menuId = menu;
    }

    /**
     * Replaces the current page with page newState. It waits for any paint in progress, swaps the
     * loaded images and resets the animation and layout fields. It then lays out the slots and
     * labels for the page and sets state last. Pages 7, 8, 21 and 26 hand over to another scene
     * instead of laying out slots.
     */
    private void buildMenu(int newState) {
        // owner.switching stays true for the whole rebuild. The loop polls owner.painting every 5
        // ms until it is false, and an interrupt only ends a sleep early.
        owner.switching = true;
        while (owner.painting) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {}
        }
        // releaseUnused and loadImages get the ids listed for newState in optionIndices, which has
        // entries for pages 0 to 26 only.
        GraphicsResources.releaseUnused(optionIndices[newState]);
        GraphicsResources.loadImages(optionIndices[newState]);
        // The free vertical band lies between top images 11 and 12 and bottom image 13, and each
        // image counts only when it is loaded.
        int topHeight = 0;
        int bottomHeight = 0;
        if (GraphicsResources.images[11] != null) {
            topHeight = 0 + GraphicsResources.images[11].getHeight();
            if (GraphicsResources.images[12] != null) {
                topHeight += GraphicsResources.images[12].getHeight();
            }
        }
        if (GraphicsResources.images[13] != null) {
            bottomHeight = 0 + GraphicsResources.images[13].getHeight();
        }
        // Centre of that band. For a 320-pixel screen with 40 pixels above and 30 below it is 40 +
        // (320 - 30 - 40) / 2 = 165.
        int centerY = topHeight + (GameScreen.screenHeight - bottomHeight - topHeight) / 2;
        // Parks the soft-key bars off screen and gives them a positive speed, so update slides
        // them back in, taking seven updates for the 144-pixel example.
        areas[0].x = -areas[0].width;
        areas[1].x = GameScreen.screenWidth;
        this.scrollSpeed = areas[0].width / 6;
        swipeDir = 0;
        scrollOffset = 0;
        GameMenu self = this;
        // Clears every page slot from 2 upward and keeps slots 0 and 1.
        for (int i3 = 2; i3 < self.areas.length; i3++) {
            self.areas[i3] = null;
        }
        self.leftFrame = -1;
        self.rightFrame = -1;
        self.swipeDir = 0;
        self.scrollOffset = 0;
        self.tileSheet = null;
        self.sheetCols = 0;
        self.sheetRows = 0;
        self.selectedTile = -1;
        // Full scale, so a carousel draws unscaled unless its page lowers this value.
        self.tileScale = 256;
        self.tileOffset = 0;
        self.animPhase = 0;
        // Sets the pointer bob. A 16-pixel pointer gives a step of 64 and a range of 512, so
        // animPhase >> 8 moves it between 0 and 2 pixels.
        self.animStep = GraphicsResources.images[1].getWidth() << 2;
        self.animRange = self.animStep << 3;
        self.labels = null;
        self.textStep = 0;
        // Header text starts static at the screen centre, and page 10 may switch it to a marquee
        // through prepareScrollText.
        self.textX = GameScreen.screenWidth >> 1;
        self.textCenterX = GameScreen.screenWidth >> 1;
        switch (newState) {
            case 1:
                // Page 1 is a framed text panel with string 24, answered by select or back in
                // keyPressed.
                layoutTextPanel(centerY, Text.strings.get(24));
                break;
            case 2: {
                // Page 2 is a stack of buttons centred on centerY. Each button starts 1.5
                // button-sprite widths wide, and update grows it to 11 widths.
                int y = centerY;
                GameMenu menu = this;
                itemWidth = 11 * ((Layer) GraphicsResources.sprites[0]).getWidth();
                int panelWidth = 3 * ((Layer) GraphicsResources.sprites[0]).getWidth() / 2;
                int panelHeight = ((Layer) GraphicsResources.sprites[0]).getHeight();
                int panelX = GameScreen.screenWidth - panelWidth >> 1;
                // A fourth button, leading to page 18, is built only when fullScreen is set and a
                // locale URL was found.
                if (GameScreen.fullScreen && GameScreen.locale != null) {
                    // Four rows of height h with three 1-pixel gaps span 4h + 3, and starting half
                    // of that above the centre centres the stack. With h = 20 and centre 165, top
                    // = 165 - 41 = 124, and the rows start at 124, 145, 166 and 187.
                    int top = y - ((panelHeight << 2) + 3) / 2;
                    menu.areas[5] = new Rect(panelX, top, panelWidth, panelHeight);
                    int nextY;
                    menu.areas[6] = new Rect(panelX, nextY = top + (panelHeight + 1), panelWidth, panelHeight);
                    int thirdY;
                    menu.areas[7] = new Rect(panelX, thirdY = nextY + (panelHeight + 1), panelWidth, panelHeight);
                    menu.areas[8] = new Rect(panelX, thirdY + (panelHeight + 1), panelWidth, panelHeight);
                } else {
                    // Three rows span 3h + 2, and slot 8 is cleared so key handling skips the
                    // fourth button.
                    int top = y - (panelHeight * 3 + 2) / 2;
                    menu.areas[5] = new Rect(panelX, top, panelWidth, panelHeight);
                    int nextY;
                    menu.areas[6] = new Rect(panelX, nextY = top + (panelHeight + 1), panelWidth, panelHeight);
                    menu.areas[7] = new Rect(panelX, nextY + (panelHeight + 1), panelWidth, panelHeight);
                    menu.areas[8] = null;
                }
                // Four labels are set even when only three buttons exist, because drawMenuItems
                // takes one label per built button.
                menu.labels = new String[4];
                menu.labels[0] = Text.strings.get(1);
                menu.labels[1] = Text.strings.get(2);
                menu.labels[2] = Text.strings.get(3);
                menu.labels[3] = Text.strings.get(4);
                break;
            }
            case 3: {
                // A seasons store in state 4 is reset to season 0 before the mode carousel is
                // shown.
                if (ConfigCache.seasonsStore.getState() == 4) {
                    ConfigCache.seasonsStore.setSeason(0);
                }
                int y = centerY;
                GameMenu menu = this;
                // The layout centre moves up by half the height of image 16.
                int rowY = y - (GraphicsResources.images[16].getHeight() >> 1);
                Layer layer = GraphicsResources.sprites[26];
                Image image = GraphicsResources.images[17];
                int height = layer.getHeight();
                // Carousel slot 4 and the icon row below it, with a 1-pixel gap between them, are
                // centred together around rowY.
                int panelY = rowY - (height + 1 + image.getHeight()) / 2;
                // The carousel slot is 9/7 of the frame image width, so a 70-pixel frame gives a
                // 90-pixel slot, and each neighbouring tile sits 90 pixels further along.
                int panelWidth = 9 * image.getWidth() / 7;
                menu.areas[4] = new Rect(GameScreen.screenWidth - panelWidth >> 1, panelY, panelWidth, image.getHeight());
                // Slots 9 and 10 cover the strips from the screen edges to the carousel, at the
                // carousel's height.
                menu.areas[9] = new Rect(0, menu.areas[4].y, menu.areas[4].x, menu.areas[4].height);
                menu.areas[10] = new Rect(menu.areas[4].right(), menu.areas[4].y, GameScreen.screenWidth - menu.areas[4].right(), menu.areas[4].height);
                // The icon row begins 1 pixel below the carousel.
                int nextY = panelY + (menu.areas[4].height + 1);
                int width = layer.getWidth();
                menu.itemWidth = width;
                // Two icons with one icon width between them. The three widths are centred, and
                // the second icon starts two widths right of the first.
                int panelX = GameScreen.screenWidth - width * 3 >> 1;
                menu.areas[5] = new Rect(panelX, nextY, width, height);
                menu.areas[6] = new Rect(panelX + (width << 1), nextY, width, height);
                menu.tileOffset = 0;
                // Scale 1 makes the carousel start almost zero width and widen over seven updates:
                // 1, 41, and so on to 241, then 281 is clamped to 256.
                menu.tileScale = 1;
                menu.tileSheet = GraphicsResources.images[18];
                menu.sheetCols = 3;
                menu.sheetRows = 1;
                // Page 3 shows the 3 by 1 mode sheet and starts on the current
                // SolitaireGame.levelFlag.
                menu.selectedTile = SolitaireGame.levelFlag;
                menu.labels = new String[1];
                // The mode name is string 5 plus the selected cell, and the key handler keeps it
                // in step.
                menu.labels[0] = Text.strings.get(5 + menu.selectedTile);
                break;
            }
            case 4: {
                int y = centerY;
                GameMenu menu = this;
                Layer layer = GraphicsResources.sprites[0];
                menu.itemWidth = 11 * layer.getWidth();
                int width = 3 * layer.getWidth() / 2;
                int height = layer.getHeight();
                int panelX = GameScreen.screenWidth - width >> 1;
                int top = y - (height * 3 + 2) / 2;
                menu.areas[5] = new Rect(panelX, top, width, height);
                int nextY;
                menu.areas[6] = new Rect(panelX, nextY = top + (height + 1), width, height);
                menu.areas[7] = new Rect(panelX, nextY + (height + 1), width, height);
                menu.labels = new String[3];
                menu.refreshToggles();
                break;
            }
            case 5: {
                int y = centerY;
                GameMenu menu = this;
                Layer layer = GraphicsResources.sprites[0];
                menu.itemWidth = 11 * layer.getWidth();
                int width = 3 * layer.getWidth() / 2;
                int height = ((Layer) GraphicsResources.sprites[0]).getHeight();
                int panelX = GameScreen.screenWidth - width >> 1;
                int top = y - (height * 3 + 2) / 2;
                menu.areas[5] = new Rect(panelX, top, width, height);
                int nextY;
                menu.areas[6] = new Rect(panelX, nextY = top + (height + 1), width, height);
                menu.areas[7] = new Rect(panelX, nextY + (height + 1), width, height);
                menu.labels = new String[3];
                menu.labels[0] = Text.strings.get(15);
                menu.labels[1] = Text.strings.get(16);
                menu.labels[2] = Text.strings.get(17);
                break;
            }
            case 6: {
                int y = centerY;
                GameMenu menu = this;
                // Page 6 repeats page 3's carousel layout without the icon row, so the carousel
                // alone is centred on rowY.
                int rowY = y - (GraphicsResources.images[16].getHeight() >> 1);
                Image image = GraphicsResources.images[17];
                int width = 9 * image.getWidth() / 7;
                int panelY = rowY - image.getHeight() / 2;
                menu.areas[4] = new Rect(GameScreen.screenWidth - width >> 1, panelY, width, image.getHeight());
                menu.areas[9] = new Rect(0, menu.areas[4].y, menu.areas[4].x, menu.areas[4].height);
                menu.areas[10] = new Rect(menu.areas[4].right(), menu.areas[4].y, GameScreen.screenWidth - menu.areas[4].right(), menu.areas[4].height);
                menu.tileOffset = 0;
                menu.tileScale = 1;
                // A 4 by 3 sheet gives twelve cells. The selection mirrors
                // SolitaireGame.levelIndex, and the names come from strings 75 onward.
                menu.tileSheet = GraphicsResources.images[19];
                menu.sheetCols = 4;
                menu.sheetRows = 3;
                menu.selectedTile = SolitaireGame.levelIndex;
                menu.labels = new String[1];
                menu.labels[0] = Text.strings.get(75 + menu.selectedTile);
                break;
            }
            case 7:
                // Pages 7, 8, 21 and 26 lay out nothing; they replace the owner's scene, and
                // optionIndices lists no images for them.
                owner.replaceScene(new MenuScreen2(owner));
                break;
            case 8:
                owner.replaceScene(new MenuScreen(owner));
                break;
            case 9: {
                int y = centerY;
                GameMenu menu = this;
                itemWidth = 11 * ((Layer) GraphicsResources.sprites[0]).getWidth();
                int width = 3 * ((Layer) GraphicsResources.sprites[0]).getWidth() / 2;
                int height = ((Layer) GraphicsResources.sprites[0]).getHeight();
                int panelX = GameScreen.screenWidth - width >> 1;
                // Page 9 shows completedLevels + 1 rows with completedLevels gaps, so two
                // completed levels give three rows spanning 3h + 2. Slot 7 is built only for more
                // than 1 completed level, and slot 8 only for more than 2.
                int top = y - ((ConfigCache.settings.completedLevels + 1) * height + ConfigCache.settings.completedLevels) / 2;
                menu.areas[5] = new Rect(panelX, top, width, height);
                int nextY;
                menu.areas[6] = new Rect(panelX, nextY = top + (height + 1), width, height);
                if (ConfigCache.settings.completedLevels > 1) {
                    menu.areas[7] = new Rect(panelX, nextY += height + 1, width, height);
                }
                if (ConfigCache.settings.completedLevels > 2) {
                    menu.areas[8] = new Rect(panelX, nextY + (height + 1), width, height);
                }
                // Labels beyond the built rows are not drawn.
                menu.labels = new String[4];
                menu.labels[0] = Text.strings.get(91);
                menu.labels[1] = Text.strings.get(92);
                menu.labels[2] = Text.strings.get(93);
                menu.labels[3] = Text.strings.get(94);
                break;
            }
            case 10: {
                int y = centerY;
                GameMenu menu = this;
                // Page 10 is the achievement grid, inside a framed panel sized by the second
                // entries of the size tables.
                layoutPanel(y, GraphicsResources.sizes_c[1], GraphicsResources.sizes_d[1]);
                Layer arrowLayer = GraphicsResources.sprites[3];
                Layer iconLayer = GraphicsResources.sprites[4];
                // Five equal gaps surround four icon columns; itemWidth 200 with 40-pixel icons
                // gives gapX = (200 - 160) / 5 = 8. The panel's final width is used, not its
                // current one.
                menu.gapX = (menu.itemWidth - (iconLayer.getWidth() << 2)) / 5;
                // Vertical gaps leave room for an arrow at the top and bottom as well as four icon
                // rows. areas[2] already has its final height, because update changes only its
                // width.
                menu.gapY = (menu.areas[2].height - (iconLayer.getHeight() << 2) - (arrowLayer.getHeight() << 1)) / 5;
                menu.labels = new String[2];
                menu.labels[0] = Text.strings.get(8);
                // Fills labels[1] with the text for item 0 and picks static or marquee display for
                // it.
                menu.prepareScrollText(0);
                // focus now holds grid cell 0, not a slot index.
                menu.focus = 0;
                menu.pageIndex = 0;
                break;
            }
            case 11: {
                int y = centerY;
                GameMenu menu = this;
                layoutPanel(y, GraphicsResources.sizes_c[3], GraphicsResources.sizes_d[3]);
                // Statistics page. selectedIndex starts at -1, and both the header string and the
                // counters read follow it.
                menu.selectedIndex = -1;
                menu.labels = new String[2];
                menu.labels[0] = Text.strings.get(9);
                menu.labels[1] = Text.strings.get(75 + menu.selectedIndex);
                break;
            }
            case 12: {
                layoutSubpanel(centerY);
                labels = new String[1];
                labels[0] = Text.strings.get(15);
                // Soft-key names inside help string 105 are replaced: four spellings of the left
                // key name become string 185, and four of the right key name become string 186.
                String s2 = MenuScreen2.replace(MenuScreen2.replace(MenuScreen2.replace(MenuScreen2.replace(MenuScreen2.replace(MenuScreen2.replace(MenuScreen2.replace(MenuScreen2.replace(Text.strings.get(105), "LSK", Text.strings.get(185)), "TSI", Text.strings.get(185)), "Linke Funktionstaste", Text.strings.get(185)), "Touche programmable gauche", Text.strings.get(185)), "RSK", Text.strings.get(186)), "TSD", Text.strings.get(186)), "Rechte Funktionstaste", Text.strings.get(186)), "Touche programmable droite", Text.strings.get(186));
                // Wraps the text to the text box width that layoutSubpanel built, so
                // layoutSubpanel must run first.
                textScroller.setText(s2, areas[3].width);
                break;
            }
            case 13: {
                layoutSubpanel(centerY);
                labels = new String[1];
                labels[0] = Text.strings.get(16);
                String s2 = Text.strings.get(107);
                // String 108 is appended only in the same fullScreen-with-locale case that adds
                // page 2's fourth button.
                if (GameScreen.fullScreen && GameScreen.locale != null) {
                    s2 = new StringBuffer().append(s2).append("\n\n").append(Text.strings.get(108)).toString();
                }
                textScroller.setText(s2, areas[3].width);
                break;
            }
            case 14: {
                int y = centerY;
                GameMenu menu = this;
                Layer layer = GraphicsResources.sprites[3];
                Image image = GraphicsResources.images[16];
                BitmapFont font = GraphicsResources.fonts[0];
                // About page. The panel centre moves down by half of image 16's height, and the
                // text box top leaves two font lines for the name and version shown beside icon
                // image 3.
                menu.layoutPanel(y + (image.getHeight() >> 1), GraphicsResources.sizes_c[0], GraphicsResources.sizes_d[0]);
                // The text box is inset 7 pixels inside the final panel width and narrowed by the
                // scroll-bar sprite width. It starts 2 lines plus 1 pixel below the panel's inner
                // top.
                menu.areas[3] = new Rect(menu.areas[2].centerX() - (menu.itemWidth >> 1) + 7, menu.areas[2].y + 7 + (font.getLineHeight() << 1) + 1, menu.itemWidth - 14 - layer.getWidth(), menu.areas[2].height - 14 - (font.getLineHeight() << 1) - 1);
                menu.labels = new String[3];
                menu.labels[0] = Text.strings.get(17);
                // labels[0] is the title, while labels[1] and labels[2] are the MIDlet name and
                // "v" plus the version from the JAD, which paint draws beside the icon.
                menu.labels[1] = ((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Name");
                menu.labels[2] = new StringBuffer().append("v").append(((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Version")).toString();
                // The body joins string 18 with the vendor property, then strings 19 and 20, each
                // followed by fixed contact lines, with newlines between the parts.
                String s = new StringBuffer().append(Text.strings.get(18)).append("\n").append(((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Vendor")).toString();
                String s1 = new StringBuffer().append(s).append("\n").append(Text.strings.get(19)).append("\nwww.studio.example").toString();
                String s2 = new StringBuffer().append(s1).append("\n\n").append(Text.strings.get(20)).append("\nsupport\n@studio.example\n\n\u00a9 Example Studio, 2014.").toString();
                menu.textScroller.setText(s2, menu.areas[3].width);
                break;
            }
            case 15:
                layoutTextPanel(centerY, Text.strings.get(25));
                break;
            case 16:
                layoutTextPanel(centerY, Text.strings.get(89));
                break;
            case 17:
                layoutTextPanel(centerY, Text.strings.get(90));
                break;
            case 18:
                layoutTextPanel(centerY, Text.strings.get(26));
                break;
            case 19:
                layoutTextPanel(centerY, Text.strings.get(28));
                break;
            case 20:
                layoutTextPanel(centerY, Text.strings.get(31));
                break;
            case 21:
                // The fully qualified GameScreen here is the scene in this package, distinct from
                // the imported sk.minotra.GameScreen used elsewhere in this class.
                owner.replaceScene(new sk.minotra.screens.GameScreen(owner));
                break;
            case 22: {
                int y = centerY;
                GameMenu menu = this;
                itemWidth = 11 * ((Layer) GraphicsResources.sprites[0]).getWidth();
                int panelWidth = 3 * ((Layer) GraphicsResources.sprites[0]).getWidth() / 2;
                int panelHeight = ((Layer) GraphicsResources.sprites[0]).getHeight();
                int panelX = GameScreen.screenWidth - panelWidth >> 1;
                // Page 22 always has four rows, with top at the centre minus half of 4h + 3.
                int top = y - ((panelHeight << 2) + 3) / 2;
                menu.areas[5] = new Rect(panelX, top, panelWidth, panelHeight);
                int nextY;
                menu.areas[6] = new Rect(panelX, nextY = top + (panelHeight + 1), panelWidth, panelHeight);
                int thirdY;
                menu.areas[7] = new Rect(panelX, thirdY = nextY + (panelHeight + 1), panelWidth, panelHeight);
                menu.areas[8] = new Rect(panelX, thirdY + (panelHeight + 1), panelWidth, panelHeight);
                menu.labels = new String[4];
                menu.labels[0] = Text.strings.get(21);
                menu.labels[1] = Text.strings.get(22);
                // The third label shows the audio state: string 10 when audio is enabled and
                // string 11 when not. keyPressed swaps it on each toggle.
                menu.labels[2] = GameScreen.audio.isEnabled() ? Text.strings.get(10) : Text.strings.get(11);
                menu.labels[3] = Text.strings.get(23);
                break;
            }
            case 23:
                layoutTextPanel(centerY, Text.strings.get(29));
                break;
            case 24:
                layoutTextPanel(centerY, Text.strings.get(30));
                break;
            case 25: {
                int y = centerY;
                GameMenu menu = this;
                // Entering the score page deletes the stored config of the current mode, where one
                // exists: config 1, 2 or 3 for levelFlag 0, 1 or 2.
                switch (SolitaireGame.levelFlag) {
                    case 0:
                        if (ConfigCache.configs[1].exists()) {
                            ConfigCache.configs[1].delete();
                        }
                        break;
                    case 1:
                        if (ConfigCache.configs[2].exists()) {
                            ConfigCache.configs[2].delete();
                        }
                        break;
                    case 2:
                        if (ConfigCache.configs[3].exists()) {
                            ConfigCache.configs[3].delete();
                        }
                        break;
                    default:
                        break;
                }
                // The score panel is sized by the fifth size entries, and its centre moves down by
                // half of image 16's height. paint draws its contents directly.
                menu.layoutPanel(y + (GraphicsResources.images[16].getHeight() >> 1), GraphicsResources.sizes_c[4], GraphicsResources.sizes_d[4]);
                break;
            }
            case 26:
                owner.replaceScene(new SplashScreen(owner));
                break;
            default:
                break;
        }
        // state changes only now, after its slots and labels exist.
        this.state = newState;
        // Requests a garbage collection after the image swap.
        System.gc();
        owner.switching = false;
    }

    /**
     * Sets labels[1] to the text for achievement item i, which is string 42 + i, and decides how
     * drawHeaderText shows it. If the text plus 7 pixels is wider than the screen less sizes_b[5],
     * it becomes a marquee starting at the right edge and moving by -sizes_b[1] per update.
     * Otherwise it is centred and still.
     */
    private void prepareScrollText(int i) {
        labels[1] = Text.strings.get(i + 42);
        // labels[labels.length - 1] is labels[1] here, because page 10 has two labels.
        if (GraphicsResources.fonts[0].measureText(labels[labels.length - 1].toCharArray()) + 7 > GameScreen.screenWidth - GraphicsResources.sizes_b[5]) {
            textX = GameScreen.screenWidth;
            textStep = -GraphicsResources.sizes_b[1];
        } else {
            textX = GameScreen.screenWidth >> 1;
            textStep = 0;
        }
    }

    /**
     * Labels follow slot order 5, 6, 7: the audio state, settings.soundEnabled, then fixed string 14.
     */
    private void refreshToggles() {
        labels[0] = GameScreen.audio.isEnabled() ? Text.strings.get(10) : Text.strings.get(11);
        labels[1] = ConfigCache.settings.soundEnabled ? Text.strings.get(12) : Text.strings.get(13);
        labels[2] = Text.strings.get(14);
    }

    /**
     * Panel for the scrolling text pages. Its centre moves down by half of image 16's height. Slot
     * 3 becomes a text box inset 7 pixels on every side and also narrowed by the scroll-bar arrow
     * width.
     */
    private void layoutSubpanel(int i) {
        int y = i + (GraphicsResources.images[16].getHeight() >> 1);
        Layer layer = GraphicsResources.sprites[3];
        layoutPanel(y, GraphicsResources.sizes_c[0], GraphicsResources.sizes_d[0]);
        // The box uses itemWidth, the panel's final width, because slot 2 starts narrow and update
        // widens it.
        areas[3] = new Rect(areas[2].centerX() - (itemWidth >> 1) + 7, areas[2].y + 7, itemWidth - 14 - layer.getWidth(), areas[2].height - 14);
    }

    /**
     * Text-only panel. The string is wrapped to the inner width, itemWidth less 14 pixels of
     * inset, and stored as labels. The panel then grows by one frame-sprite height per line.
     */
    private void layoutTextPanel(int i, String s) {
        layoutPanel(i, GraphicsResources.sizes_c[2], GraphicsResources.sizes_d[2]);
        labels = textScroller.wrap(s, itemWidth - 14);
        // The panel moves up by half the added height so it stays centred; three lines with
        // 8-pixel frame tiles add 24 pixels and lift it 12.
        int lineTotal = labels.length * ((Layer) GraphicsResources.sprites[2]).getHeight();
        areas[2].height += lineTotal;
        areas[2].y -= lineTotal >> 1;
    }

    /**
     * Builds framed panel slot 2 centred at (screen centre, i). itemWidth is set to i2
     * frame-sprite widths, the width update widens the panel to. The panel starts two frame widths
     * wide, and i3 frame heights fix its height.
     */
    private void layoutPanel(int i, int i2, int i3) {
        itemWidth = i2 * ((Layer) GraphicsResources.sprites[2]).getWidth();
        int panelWidth = 2 * ((Layer) GraphicsResources.sprites[2]).getWidth();
        int panelHeight = i3 * ((Layer) GraphicsResources.sprites[2]).getHeight();
        // x centres the starting width, and update recentres the panel as it grows.
        areas[2] = new Rect(GameScreen.screenWidth - panelWidth >> 1, i - (panelHeight >> 1), panelWidth, panelHeight);
    }

    /**
     * Advances one frame. It scrolls text on pages 12 to 14, moves the header marquee and animates
     * each slot from 10 down to 0. It then bounces the pointer and repaints.
     */
    public final void update(long now) {
        boolean busy = false;
        switch (state) {
            case 12:
            case 13:
            case 14: {
                boolean handledScroll = handleScroll();
                busy |= handledScroll;
                break;
            }
            default:
                break;
        }
        GameMenu self = this;
        // Marquee wrap: when the text's right end passes x = 0, it jumps ahead by its width plus
        // half the screen, landing where drawHeaderText drew the trailing copy. With a 240 screen
        // and 300-pixel text, textX = -301 becomes -301 + 420 = 119.
        if (self.textStep != 0) {
            self.textX += self.textStep;
            int textWidth = GraphicsResources.fonts[0].measureText(self.labels[self.labels.length - 1].toCharArray());
            if (self.textX + textWidth < 0) {
                self.textX += textWidth + (GameScreen.screenWidth >> 1);
            }
        }
        // Slot 0 is handled last, so when it ends a slide-out and calls buildMenu, no slot of the
        // new page is touched later in this loop.
        for (int index = self.areas.length - 1; index >= 0; index--) {
            if (self.areas[index] != null) {
                switch (index) {
                    case 0:
                        // Slide in: the bars move toward each other until the left bar passes x =
                        // 0. Both then snap to their resting places and the speed is cleared.
                        if (self.scrollSpeed > 0) {
                            self.areas[0].x += self.scrollSpeed;
                            self.areas[1].x -= self.scrollSpeed;
                            if (self.areas[0].x > 0) {
                                self.areas[0].x = 0;
                                self.areas[1].x = GameScreen.screenWidth - self.areas[1].width;
                                self.scrollSpeed = 0;
                            }
                            break;
                        } else if (self.scrollSpeed < 0) {
                            // Slide out: the bars move apart. Once the right bar is fully past the
                            // right edge, they are parked and the pending page is built.
                            self.areas[0].x += self.scrollSpeed;
                            self.areas[1].x -= self.scrollSpeed;
                            if (self.areas[1].x > GameScreen.screenWidth) {
                                self.areas[0].x = -self.areas[0].width;
                                self.areas[1].x = GameScreen.screenWidth;
                                self.scrollSpeed = 0;
                                self.buildMenu(self.menuId);
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    case 2:
                        // Panel widening adds one frame-sprite width per update, capped at
                        // itemWidth, around a fixed centre. A panel 2 widths wide with a target of
                        // 10 widths needs 8 updates.
                        if (self.areas[index].width < self.itemWidth) {
                            int oldX = self.areas[index].centerX();
                            self.areas[index].width += ((Layer) GraphicsResources.sprites[2]).getWidth();
                            if (self.areas[index].width > self.itemWidth) {
                                self.areas[index].width = self.itemWidth;
                            }
                            self.areas[index].x = oldX - (self.areas[index].width >> 1);
                        }
                        // Panel slide-off moves slot 2 and its text box by scrollOffset while the
                        // panel still overlaps the screen; once it is fully off, both movement and
                        // growth stop.
                        if (self.scrollOffset != 0 && self.areas[index].x <= GameScreen.screenWidth && self.areas[index].right() >= 0) {
                            self.areas[index].x += self.scrollOffset;
                            if (self.areas[3] != null) {
                                self.areas[3].x += self.scrollOffset;
                            }
                            // Adds an eighth of the panel width to scrollOffset in its own
                            // direction, so a 160-wide panel speeds up by 20 pixels per update.
                            self.scrollOffset += self.scrollOffset < 0 ? -self.areas[index].width >> 3 : self.areas[index].width >> 3;
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        // Carousel pop-in: tileScale grows by 40 per update up to 256.
                        if (self.tileScale < 256) {
                            self.tileScale += 40;
                        }
                        if (self.tileScale > 256) {
                            self.tileScale = 256;
                        }
                        // While the carousel is on screen and swipeDir is set, a positive swipeDir
                        // moves the slot right by a quarter of (width - tileOffset) and lowers
                        // tileOffset by half a width, so each step is larger than the last. A
                        // width of 80 from offset 0 gives steps of 20, 30 and 40. A negative
                        // swipeDir mirrors this to the left.
                        if (self.swipeDir != 0) {
                            if (self.areas[index].x <= GameScreen.screenWidth && self.areas[index].right() >= 0) {
                                if (self.swipeDir > 0) {
                                    self.areas[index].x += self.areas[index].width - self.tileOffset >> 2;
                                    self.tileOffset -= self.areas[index].width >> 1;
                                }
                                else if (self.swipeDir < 0) {
                                    self.areas[index].x -= self.areas[index].width + self.tileOffset >> 2;
                                    self.tileOffset += self.areas[index].width >> 1;
                                }
                            }
                        } else if (self.tileOffset > 0) {
                            // With no slide, tileOffset eases back to 0 by a quarter width per
                            // update. For a 90-pixel tile it goes 90, 68, 46, 24, 2, then is
                            // clamped to 0.
                            self.tileOffset -= self.areas[index].width >> 2;
                            if (self.tileOffset < 0) {
                                self.tileOffset = 0;
                            }
                        }
                        else if (self.tileOffset < 0) {
                            self.tileOffset += self.areas[index].width >> 2;
                            if (self.tileOffset > 0) {
                                self.tileOffset = 0;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Buttons widen by two button-sprite widths per update, capped at
                        // itemWidth, around a fixed centre. With 16-pixel sprites, growing from 24
                        // to 176 takes five updates.
                        if (self.areas[index].width < self.itemWidth) {
                            int oldX = self.areas[index].centerX();
                            self.areas[index].width += ((Layer) GraphicsResources.sprites[0]).getWidth() << 1;
                            if (self.areas[index].width > self.itemWidth) {
                                self.areas[index].width = self.itemWidth;
                            }
                            self.areas[index].x = oldX - (self.areas[index].width >> 1);
                        }
                        // Button slide-off: each button still overlapping the screen moves by
                        // swipeDir.
                        if (self.swipeDir != 0) {
                            if (self.areas[index].x <= GameScreen.screenWidth && self.areas[index].right() >= 0) {
                                self.areas[index].x += self.swipeDir;
                            }
                            // swipeDir grows inside the per-slot loop, by a sixteenth of each
                            // built button's width. Three 176-wide buttons add 3 * 11 = 33 per
                            // update, and lower slots, visited later, move further in that update.
                            self.swipeDir += self.swipeDir < 0 ? -self.areas[index].width >> 4 : self.areas[index].width >> 4;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Reverses the step when the phase reaches either end, so it bounces between 0 and
        // animRange.
        self.animPhase += self.animStep;
        if (self.animPhase <= 0 || self.animPhase >= self.animRange) {
            self.animStep = -self.animStep;
        }
        // Repaints on every update, whether or not any text scrolled.
        if (busy | true) {
            ((Canvas) owner).repaint();
        }
    }

    /**
     * Scrolls the text box in slot 3 and reports whether it moved. A negative scrollDelta scrolls
     * up, and a positive one scrolls down, clamped to the last full view. Both decay by a quarter
     * per call. When no positive delta is pending, held key 1 or 2 scrolls half a line up or down.
     */
    private boolean handleScroll() {
        boolean moved = false;
        if (scrollDelta < 0) {
            textScroller.setScrollIndex(textScroller.getScrollIndex() + scrollDelta);
            // Decays toward 0 in integer steps: -20 becomes -15, -12, -9, -7, -6, -5, -4, then 0.
            scrollDelta -= scrollDelta / 4;
            if (scrollDelta > -4) {
                scrollDelta = 0;
            }
            moved = true;
        }
        // This if-else chain is separate from the one above, so after a negative delta is applied
        // the held-key checks below still run in the same call.
        if (scrollDelta > 0) {
            int offset = textScroller.getScrollIndex() + scrollDelta;
            int maxOffset;
            // Largest scroll index that keeps the box full: total text height minus box height,
            // raised to 0 for text shorter than the box.
            if ((maxOffset = textScroller.getTotalHeight() - areas[3].height) < 0) {
                maxOffset = 0;
            }
            if (offset > maxOffset) {
                offset = maxOffset;
            }
            textScroller.setScrollIndex(offset);
            scrollDelta -= scrollDelta / 4;
            if (scrollDelta < 4) {
                scrollDelta = 0;
            }
            moved = true;
        }
        else if (KeyInput.isHeld(1)) {
            textScroller.setScrollIndex(textScroller.getScrollIndex() - (textScroller.getLineHeight() >> 1));
            moved = true;
        }
        else if (KeyInput.isHeld(2)) {
            int offset = textScroller.getScrollIndex() + (textScroller.getLineHeight() >> 1);
            int maxOffset;
            if ((maxOffset = textScroller.getTotalHeight() - areas[3].height) < 0) {
                maxOffset = 0;
            }
            if (offset > maxOffset) {
                offset = maxOffset;
            }
            textScroller.setScrollIndex(offset);
            moved = true;
        }
        return moved;
    }

    /**
     * Draws the whole screen: fixed background and header images first, then the current page
     * through the draw helpers. Pages that return early draw their own soft-key art. The rest fall
     * through to the bobbing pointer at slot focus.
     */
    public final void paint(Graphics graphics) {
        Graphics gfx = graphics;
        if (GraphicsResources.images[10] != null) {
            // Anchor 20 is TOP | LEFT in MIDP.
            gfx.drawImage(GraphicsResources.images[10], 0, 0, 20);
        }
        // Header image 12 is centred horizontally and shifted left by a quarter of image 14's
        // width when image 14 is loaded. Its x is clamped at 0.
        if (GraphicsResources.images[11] != null && GraphicsResources.images[12] != null) {
            int x = GameScreen.screenWidth - GraphicsResources.images[12].getWidth() >> 1;
            if (GraphicsResources.images[14] != null) {
                x -= GraphicsResources.images[14].getWidth() >> 2;
            }
            gfx.drawImage(GraphicsResources.images[12], x < 0 ? 0 : x, 0, 20);
        }
        switch (state) {
            case 1:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 23:
            case 24: {
                // Text-panel pages draw the left soft key with frame 2 and the right one with
                // frame 1, and draw no pointer.
                drawBackground(graphics);
                drawMenuItems(graphics);
                Sprite sprite = GraphicsResources.sprites[1];
                sprite.setFrame(2);
                sprite.setPosition(areas[0].centerX() - (sprite.getWidth() >> 1), areas[0].centerY() - (sprite.getHeight() >> 1));
                sprite.paint(gfx);
                sprite.setFrame(1);
                sprite.setPosition(areas[1].centerX() - (sprite.getWidth() >> 1), areas[1].centerY() - (sprite.getHeight() >> 1));
                sprite.paint(gfx);
                return;
            }
            // Page 2 draws only the right soft key, with frame 3, then falls through to the
            // pointer.
            case 2: {
                drawBackground(graphics);
                drawMenuItems(graphics);
                Sprite sprite = GraphicsResources.sprites[1];
                sprite.setFrame(3);
                sprite.setPosition(areas[1].centerX() - (sprite.getWidth() >> 1), areas[1].centerY() - (sprite.getHeight() >> 1));
                sprite.paint(gfx);
                break;
            }
            case 3:
                // Carousel pages show the selected name, labels[0], in the bar above the bottom
                // strip.
                drawHeaderText(graphics, labels[0]);
                drawBackground(graphics);
                drawMenuItems(graphics);
                drawCursor(graphics);
                break;
            case 4:
            case 5:
            case 9:
                drawBackground(graphics);
                drawMenuItems(graphics);
                drawCursor(graphics);
                break;
            case 6:
                drawHeaderText(graphics, labels[0]);
                drawBackground(graphics);
                drawMenuItems(graphics);
                drawCursor(graphics);
                break;
            // Achievement grid: the header shows the focused item's text and the title bar shows
            // labels[0], followed by a 4 by 4 icon grid clipped to the panel.
            case 10: {
                drawHeaderText(graphics, labels[1]);
                drawBackground(graphics);
                drawTitleBar(graphics, labels[0]);
                drawMenuItems(graphics);
                // Clipping to the still-widening panel hides the icons outside it during the
                // opening animation.
                gfx.setClip(areas[2].x, areas[2].y, areas[2].width, areas[2].height);
                Sprite icon = GraphicsResources.sprites[4];
                // Top-left of the grid sits two icon heights plus 1.5 gaps above the centre, so
                // the four rows and three gaps are centred.
                int rowY = areas[2].centerY() - (icon.getHeight() << 1) - gapY - (gapY >> 1);
                for (int row = 0; row < 4; row++) {
                    int colX = areas[2].centerX() - (icon.getWidth() << 1) - gapX - (gapX >> 1);
                    for (int col = 0; col < 4; col++) {
                        icon.setPosition(colX, rowY);
                        // The item index is col + 4*row + 4*pageIndex. Frame 0 marks a set
                        // achievement and frame 1 an unset one.
                        if (ConfigCache.settings.checkAchievement(col + (row << 2) + (pageIndex << 2))) {
                            icon.setFrame(0);
                        } else {
                            icon.setFrame(1);
                        }
                        icon.paint(gfx);
                        // The outline marks focus, which counts cells of the visible grid, not
                        // absolute items.
                        if (col + (row << 2) == focus) {
                            gfx.setColor(16493592);
                            for (int k = 0; k < 1; k++) {
                                gfx.drawRect(colX, rowY, icon.getWidth() - 1, icon.getHeight() - 1);
                            }
                        }
                        colX += icon.getWidth() + gapX;
                    }
                    rowY += icon.getHeight() + gapY;
                }
                Sprite arrow = GraphicsResources.sprites[3];
                // The top arrow is sprite 3 with transform 3 (TRANS_ROT180) and is drawn only when
                // earlier rows exist. The untransformed bottom arrow is drawn only while pageIndex
                // is below its maximum of 4.
                if (pageIndex > 0) {
                    arrow.setTransform(3);
                    arrow.setPosition(areas[2].centerX() - (arrow.getWidth() >> 1), areas[2].y + (gapY >> 1));
                    arrow.setFrame(0);
                    arrow.paint(gfx);
                }
                if (pageIndex < 4) {
                    arrow.setTransform(0);
                    arrow.setPosition(areas[2].centerX() - (arrow.getWidth() >> 1), areas[2].bottom() - (gapY >> 1) - arrow.getHeight());
                    arrow.setFrame(0);
                    arrow.paint(gfx);
                }
                // Restores the full-screen clip so later drawing is not cut to the panel.
                gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                drawCursor(graphics);
                return;
            }
            // Statistics page: counters for selectedIndex drawn as label and value pairs. Labels
            // sit at the inner left edge with anchor 20, and values at the inner right edge with
            // anchor 24.
            case 11: {
                drawHeaderText(graphics, labels[1]);
                drawBackground(graphics);
                drawTitleBar(graphics, labels[0]);
                drawMenuItems(graphics);
                gfx.setClip(areas[2].x, areas[2].y, areas[2].width, areas[2].height);
                int rowY = areas[2].y + 7;
                int left = areas[2].centerX() - (itemWidth >> 1) + 7;
                int right = areas[2].centerX() + (itemWidth >> 1) - 7;
                // Rows beyond the first two appear only when counters 0 and 1 are above zero,
                // which also guards the divisions below.
                int played = ConfigCache.settings.getCounter(0, selectedIndex);
                int won = ConfigCache.settings.getCounter(1, selectedIndex);
                BitmapFont font = GraphicsResources.fonts[0];
                font.drawText(gfx, Text.strings.get(32).toCharArray(), left, rowY, 20);
                font.drawText(gfx, Integer.toString(played).toCharArray(), right, rowY, 24);
                rowY += font.getLineHeight();
                font.drawText(gfx, Text.strings.get(33).toCharArray(), left, rowY, 20);
                font.drawText(gfx, Integer.toString(won).toCharArray(), right, rowY, 24);
                if (played > 0) {
                    rowY += font.getLineHeight();
                    font.drawText(gfx, Text.strings.get(34).toCharArray(), left, rowY, 20);
                    font.drawText(gfx, Integer.toString(ConfigCache.settings.getCounter(2, selectedIndex)).toCharArray(), right, rowY, 24);
                    rowY += font.getLineHeight();
                    font.drawText(gfx, Text.strings.get(35).toCharArray(), left, rowY, 20);
                    // Counter 3 divided by counter 0 gives a per-game average, so 4500 over 10
                    // played shows 450.
                    font.drawText(gfx, Integer.toString(ConfigCache.settings.getCounter(3, selectedIndex) / played).toCharArray(), right, rowY, 24);
                    // The time rows show counter 4 formatted as a time and counter 5 averaged over
                    // won games.
                    if (won > 0) {
                        rowY += font.getLineHeight();
                        font.drawText(gfx, Text.strings.get(36).toCharArray(), left, rowY, 20);
                        font.drawText(gfx, MenuScreen2.formatTime(ConfigCache.settings.getCounter(4, selectedIndex)).toCharArray(), right, rowY, 24);
                        rowY += font.getLineHeight();
                        font.drawText(gfx, Text.strings.get(37).toCharArray(), left, rowY, 20);
                        font.drawText(gfx, MenuScreen2.formatTime(ConfigCache.settings.getCounter(5, selectedIndex) / won).toCharArray(), right, rowY, 24);
                    }
                }
                gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                drawCursor(graphics);
                return;
            }
            case 12:
            case 13:
                drawBackground(graphics);
                drawTitleBar(graphics, labels[0]);
                drawMenuItems(graphics);
                drawCursor(graphics);
                break;
            case 14: {
                drawBackground(graphics);
                drawTitleBar(graphics, labels[0]);
                drawMenuItems(graphics);
                gfx.setClip(areas[2].x, areas[2].y, areas[2].width, areas[2].height);
                Image icon = GraphicsResources.images[3];
                gfx.drawImage(icon, areas[3].x, areas[2].y + 7, 20);
                BitmapFont font = GraphicsResources.fonts[0];
                font.drawText(gfx, labels[1].toCharArray(), areas[3].x + icon.getWidth() + 3, areas[2].y + 7, 20);
                font.drawText(gfx, labels[2].toCharArray(), areas[3].x + icon.getWidth() + 3, areas[2].y + 7 + font.getLineHeight(), 20);
                gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                drawCursor(graphics);
                return;
            }
            // Page 20 shows only the left soft key, frame 2, through drawSelector.
            case 20:
                drawBackground(graphics);
                drawMenuItems(graphics);
                drawSelector(graphics);
                return;
            case 22:
                drawBackground(graphics);
                drawMenuItems(graphics);
                drawCursor(graphics);
                break;
            // Score page: the title is the current level's name. The score row uses anchors 36 and
            // 40 and the time row 20 and 24, all on the panel's centre line.
            case 25: {
                drawBackground(graphics);
                drawTitleBar(graphics, Text.strings.get(75 + SolitaireGame.levelIndex));
                drawMenuItems(graphics);
                gfx.setClip(areas[2].x, areas[2].y, areas[2].width, areas[2].height);
                int midY = areas[2].centerY();
                int left = areas[2].centerX() - (itemWidth >> 1) + 7;
                int right = areas[2].centerX() + (itemWidth >> 1) - 7;
                BitmapFont font = GraphicsResources.fonts[0];
                font.drawText(gfx, Text.strings.get(87).toCharArray(), left, midY, 36);
                font.drawText(gfx, Integer.toString(SolitaireGame.score).toCharArray(), right, midY, 40);
                font.drawText(gfx, Text.strings.get(88).toCharArray(), left, midY, 20);
                // formatTime receives elapsed / 1000, so 95000 becomes 95.
                font.drawText(gfx, MenuScreen2.formatTime(SolitaireGame.elapsed / 1000).toCharArray(), right, midY, 24);
                gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                drawSelector(graphics);
                return;
            }
            default:
                break;
        }
        // Pointer for the pages that fall through. It is drawn only when the bars are at rest and
        // slot focus exists, one fifth of the width in from the slot's right edge and one third of
        // the height up from its bottom, shifted diagonally by animPhase >> 8.
        if (this.scrollSpeed == 0 && areas[focus] != null) {
            graphics.drawImage(GraphicsResources.images[1], areas[focus].right() - areas[focus].width / 5 + (animPhase >> 8), areas[focus].bottom() - areas[focus].height / 3 + (animPhase >> 8), 20);
        }
    }

    /**
     * Tiles image 16 along the top edge. With anchor 6 (VCENTER | LEFT) and y at half the image
     * height, the strip spans from y = 0. The text s is drawn on it at textCenterX.
     */
    private void drawTitleBar(final Graphics graphics, final String s) {
        final Image image;
        // y is half the height of image 16, the strip's vertical centre.
        final int y = (image = GraphicsResources.images[16]).getHeight() >> 1;
        for (int i = 0; i < GameScreen.screenWidth; i += image.getWidth()) {
            graphics.drawImage(image, i, y, 6);
        }
        GraphicsResources.fonts[0].drawText(graphics, s.toCharArray(), textCenterX, y, 3);
    }

    /**
     * Draws a bar of image 16 directly above the bottom soft-key strip, with s on it. The text is
     * centred at textX, or while textStep is non-zero it is left-anchored at textX with a trailing
     * copy. On page 11 two arrow frames are added either side of the centre.
     */
    private void drawHeaderText(final Graphics graphics, final String s) {
        final Image image = GraphicsResources.images[16];
        // The bar top is screenHeight less the strip height and the image height; y is the bar's
        // vertical centre.
        final int y = GameScreen.screenHeight - GraphicsResources.sizes_b[5] - image.getHeight() + (image.getHeight() >> 1);
        for (int i = 0; i < GameScreen.screenWidth; i += image.getWidth()) {
            graphics.drawImage(image, i, y, 6);
        }
        final BitmapFont font = GraphicsResources.fonts[0];
        if (textStep == 0) {
            font.drawText(graphics, s.toCharArray(), textX, y, 3);
        }
        else {
            font.drawText(graphics, s.toCharArray(), textX, y, 6);
            final int textWidth = font.measureText(labels[labels.length - 1].toCharArray());
            // A second copy of the last label follows half a screen after the end of the first,
            // drawn only once the first one's end is left of mid-screen. update's wrap later moves
            // textX onto this copy.
            if (textX + textWidth < GameScreen.screenWidth >> 1) {
                font.drawText(graphics, labels[labels.length - 1].toCharArray(), textX + textWidth + (GameScreen.screenWidth >> 1), y, 6);
            }
        }
        if (state == 11) {
            final Sprite sprite;
            (sprite = GraphicsResources.sprites[3]).setTransform(7);
            // Arrow spacing uses half the width of string 84 plus 2 pixels, so the arrows stay put
            // whatever label is shown.
            int n = GraphicsResources.fonts[0].measureText(Text.strings.get(84).toCharArray()) >> 1;
            n += 2;
            sprite.setPosition((GameScreen.screenWidth >> 1) - n - ((Layer)sprite).getWidth(), y - (((Layer)sprite).getHeight() >> 1));
            sprite.setFrame(0);
            sprite.paint(graphics);
            sprite.setPosition((GameScreen.screenWidth >> 1) + n, y - (((Layer)sprite).getHeight() >> 1));
            sprite.setFrame(1);
            sprite.paint(graphics);
        }
    }

    /**
     * Bottom strip: image 13 tiled from the right edge leftward, or, when it is not loaded, a
     * 1-pixel line over a fill in the colour from color_sheme at season_id + 4. Image 14 is then
     * anchored to the bottom-right corner with anchor 40 (BOTTOM | RIGHT).
     */
    private static void drawBackground(final Graphics graphics) {
        if (GraphicsResources.images[13] != null) {
            final int width = GraphicsResources.images[13].getWidth();
            int x = GameScreen.screenWidth - width;
            // Stops once a tile would lie wholly left of x = 0. A 100-pixel tile on a 240 screen
            // is drawn at 140, 40 and -60.
            while (x + width >= 0) {
                graphics.drawImage(GraphicsResources.images[13], x, GameScreen.screenHeight - GraphicsResources.images[13].getHeight(), 20);
                x -= width;
            }
        }
        else {
            final short height = GraphicsResources.sizes_b[5];
            final int n = GameScreen.screenHeight - height;
            graphics.setColor(16777215);
            graphics.fillRect(0, n, GameScreen.screenWidth, 1);
            graphics.setColor(GraphicsResources.color_sheme[GraphicsResources.season_id + 4]);
            graphics.fillRect(0, n + 1, GameScreen.screenWidth, height - 1);
        }
        if (GraphicsResources.images[14] != null) {
            graphics.drawImage(GraphicsResources.images[14], GameScreen.screenWidth, GameScreen.screenHeight, 40);
        }
    }

    /**
     * Draws each built slot in index order. Buttons take labels in that order through labelIndex,
     * so labels[k] belongs to the k-th built button from slot 5 up, and labels needs an entry for
     * each built button.
     */
    private void drawMenuItems(final Graphics graphics) {
        final Sprite sprite = GraphicsResources.sprites[0];
        final Sprite sprite2 = GraphicsResources.sprites[1];
        final BitmapFont font = GraphicsResources.fonts[0];
        int labelIndex = 0;
        for (int j = 0; j < areas.length; ++j) {
            if (areas[j] != null) {
                switch (j) {
                    case 0:
                    case 1: {
                        // Soft-key art is drawn only when that side has a frame assigned.
                        final int n = (j == 0) ? leftFrame : rightFrame;
                        if (n >= 0) {
                            sprite2.setFrame(n);
                            sprite2.setPosition(areas[j].centerX() - (((Layer)sprite2).getWidth() >> 1), areas[j].centerY() - (((Layer)sprite2).getHeight() >> 1));
                            sprite2.paint(graphics);
                        }
                        break;
                    }
                    case 2: {
                        // Draws the panel as a nine-part frame from sprite 2: frames 0, 2, 6 and 8
                        // are the corners, 1 and 7 the top and bottom edges, 3 and 5 the sides,
                        // and 4 the fill. Each edge group is clipped to its own part, so tiles
                        // running past an edge do not cover the corners.
                        graphics.setClip(areas[j].x, areas[j].y, areas[j].width, areas[j].height);
                        final Sprite frameSprite = GraphicsResources.sprites[2];
                        final Rect box = areas[j];
                        final int width = frameSprite.getWidth();
                        final int height = frameSprite.getHeight();
                        int x = box.x + width;
                        int y = box.y + height;
                        final int right = box.right() - width;
                        final int bottom = box.bottom() - height;
                        // Reads back the panel clip just set, which the groups below intersect
                        // with and then restore.
                        final Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                        final Rect part = new Rect(x, box.y, box.width - (width << 1), box.height);
                        Rect visible;
                        if ((visible = clip.intersect(part)) != null) {
                            graphics.setClip(visible.x, visible.y, visible.width, visible.height);
                            for (; x < right; x += width) {
                                frameSprite.setFrame(1);
                                frameSprite.setPosition(x, box.y);
                                frameSprite.paint(graphics);
                                frameSprite.setFrame(7);
                                frameSprite.setPosition(x, bottom);
                                frameSprite.paint(graphics);
                            }
                            // The side strip spans the full panel width, excluding the top and
                            // bottom rows.
                            part.x = box.x;
                            part.y = y;
                            part.width = box.width;
                            part.height = box.height - (height << 1);
                            Rect sides;
                            if ((sides = clip.intersect(part)) != null) {
                                graphics.setClip(sides.x, sides.y, sides.width, sides.height);
                                for (; y < bottom; y += height) {
                                    frameSprite.setFrame(3);
                                    frameSprite.setPosition(box.x, y);
                                    frameSprite.paint(graphics);
                                    frameSprite.setFrame(5);
                                    frameSprite.setPosition(right, y);
                                    frameSprite.paint(graphics);
                                }
                                // The corners are drawn under the panel clip after the edges.
                                graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                                frameSprite.setFrame(0);
                                frameSprite.setPosition(box.x, box.y);
                                frameSprite.paint(graphics);
                                frameSprite.setFrame(2);
                                frameSprite.setPosition(box.right() - width, box.y);
                                frameSprite.paint(graphics);
                                frameSprite.setFrame(6);
                                frameSprite.setPosition(box.x, box.bottom() - height);
                                frameSprite.paint(graphics);
                                frameSprite.setFrame(8);
                                frameSprite.setPosition(box.right() - width, box.bottom() - height);
                                frameSprite.paint(graphics);
                                // The inner area is filled column by column with frame 4, and
                                // tileY is reset at each column.
                                part.x = box.x + width;
                                part.y = box.y + height;
                                part.width = box.width - (width << 1);
                                part.height = box.height - (height << 1);
                                Rect inner;
                                if ((inner = clip.intersect(part)) != null) {
                                    graphics.setClip(inner.x, inner.y, inner.width, inner.height);
                                    int tileX = box.x + width;
                                    int tileY = box.y + height;
                                    while (tileX < right) {
                                        for (; tileY < bottom; tileY += height) {
                                            frameSprite.setFrame(4);
                                            frameSprite.setPosition(tileX, tileY);
                                            frameSprite.paint(graphics);
                                        }
                                        tileX += width;
                                        tileY = box.y + height;
                                    }
                                    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                                }
                            }
                        }
                        // Pages with a text box draw the scrolled text and a scroll bar, and skip
                        // the labels.
                        if (areas[3] != null) {
                            // Page 13 draws its text with alignment value 17; the other text pages
                            // use 20.
                            if (state == 13) {
                                textScroller.draw(graphics, areas[3], 17);
                            }
                            else {
                                textScroller.draw(graphics, areas[3], 20);
                            }
                            final TextBlock scroller = textScroller;
                            final Rect textArea = areas[3];
                            // The scroll bar sits 3 pixels right of the box: arrow frame 1 at the
                            // top, frame 0 at the bottom, and an outlined track between them.
                            final int barX = textArea.right() + 3;
                            final int barY = textArea.y;
                            final Sprite arrows;
                            (arrows = GraphicsResources.sprites[3]).setFrame(1);
                            arrows.setPosition(barX, barY);
                            arrows.paint(graphics);
                            arrows.setFrame(0);
                            arrows.setPosition(barX, barY + textArea.height - ((Layer)arrows).getHeight());
                            arrows.paint(graphics);
                            final int trackY = barY + (((Layer)arrows).getHeight() + 1);
                            final int trackWidth = ((Layer)arrows).getWidth();
                            final int trackHeight = textArea.height - (((Layer)arrows).getHeight() << 1) - 2;
                            graphics.setColor(7222688);
                            // The thumb is half the track less 1 pixel, and its top moves down
                            // from trackY + 1 as the scroll index goes from 0 to range. With
                            // trackHeight 100 the thumb is 49; with range 200 at scroll 100 its
                            // top is trackY + 1 + 100 * 49 / 200 = trackY + 25.
                            final int thumbHeight = (trackHeight >> 1) - 1;
                            for (int k = 0; k < 1; ++k) {
                                graphics.drawRect(barX, trackY, trackWidth - 1, trackHeight - 1);
                            }
                            final int range;
                            // No thumb is drawn when the text fits in the box.
                            if ((range = scroller.getTotalHeight() - textArea.height) > 0) {
                                graphics.fillRect(barX, trackY + 1 + scroller.getScrollIndex() * (trackHeight - thumbHeight - 2) / range, trackWidth, thumbHeight);
                            }
                            break;
                        }
                        // Other panel pages draw every label as a centred line; pages 10 and 11
                        // draw their own contents instead.
                        if (labels != null && state != 10 && state != 11) {
                            // The first line sits (n - 1) / 2 lines above the panel centre, so
                            // three 12-pixel lines land at -12, 0 and +12 from it.
                            int textY = areas[j].centerY() - (labels.length - 1) * font.getLineHeight() / 2;
                            for (int k = labelIndex; k < labels.length; ++k) {
                                font.drawText(graphics, labels[k].toCharArray(), areas[j].centerX(), textY, 3);
                                textY += font.getLineHeight();
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Carousel: every sheet cell sits in one row, one slot width from its
                        // neighbour, with the selected cell at the slot centre. Each visible cell
                        // draws frame image 17 and then its sheet region, both with anchor 3
                        // (HCENTER | VCENTER).
                        final Image image = GraphicsResources.images[17];
                        final int tileWidth = tileSheet.getWidth() / sheetCols;
                        final int tileHeight = tileSheet.getHeight() / sheetRows;
                        for (int k = 0; k < sheetCols * sheetRows; ++k) {
                            int tileX = areas[j].centerX() + (k - selectedTile) * areas[j].width;
                            // tileOffset applies to all cells when nothing is sliding. During a
                            // slide it applies only to cells before the selection when swipeDir >
                            // 0, or to cells after it when swipeDir < 0.
                            if (swipeDir == 0 || (swipeDir > 0 && k < selectedTile) || (swipeDir < 0 && k > selectedTile)) {
                                tileX += tileOffset;
                            }
                            // A cell is skipped when its frame image would lie wholly off screen.
                            if (tileX - (image.getWidth() >> 1) < GameScreen.screenWidth && tileX + (image.getWidth() >> 1) > 0) {
                                final int frameY = areas[j].centerY();
                                // Scaled drawing squeezes the image horizontally, one pixel column at a time
                                if (tileScale != 256) {
                                    int scaledWidth;
                                    // The squeezed width is at least 1 pixel, so the step division
                                    // below never divides by zero.
                                    if ((scaledWidth = image.getWidth() * tileScale >> 8) < 1) {
                                        scaledWidth = 1;
                                    }
                                    final int left = tileX - (scaledWidth >> 1);
                                    // Source advance per screen column, in 1/256 pixels. With a
                                    // 64-pixel image at scale 128, scaledWidth is 32, step is 256
                                    // and the start offset is 4096. Column l then draws the image
                                    // centred at tileX + 16 - l, showing source column 2l.
                                    final int step = (image.getWidth() - scaledWidth << 8) / scaledWidth;
                                    int offset = image.getWidth() - scaledWidth << 7;
                                    for (int l = 0; l < scaledWidth; ++l) {
                                        graphics.setClip(left + l, 0, 1, GameScreen.screenHeight);
                                        graphics.drawImage(image, tileX + (offset >> 8), frameY, 3);
                                        offset -= step;
                                    }
                                }
                                else {
                                    graphics.drawImage(image, tileX, frameY, 3);
                                }
                                // Cell k sits at column k % sheetCols and row k / sheetCols, so
                                // cell 5 of a 4-column sheet is column 1, row 1.
                                final int srcX = tileWidth * (k % sheetCols);
                                final int srcY = tileHeight * (k / sheetCols);
                                final int tileY = areas[4].centerY();
                                if (tileScale != 256) {
                                    int scaledWidth;
                                    if ((scaledWidth = tileWidth * tileScale >> 8) < 1) {
                                        scaledWidth = 1;
                                    }
                                    final int left = tileX - (scaledWidth >> 1);
                                    final int step = (tileWidth - scaledWidth << 8) / scaledWidth;
                                    int offset = tileWidth - scaledWidth << 7;
                                    for (int l = 0; l < scaledWidth; ++l) {
                                        graphics.setClip(left + l, 0, 1, GameScreen.screenHeight);
                                        graphics.drawRegion(tileSheet, srcX, srcY, tileWidth, tileHeight, 0, tileX + (offset >> 8), tileY, 3);
                                        offset -= step;
                                    }
                                }
                                else {
                                    graphics.drawRegion(tileSheet, srcX, srcY, tileWidth, tileHeight, 0, tileX, tileY, 3);
                                }
                            }
                        }
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8: {
                        // On page 3 the two buttons are icons: sprite 26 with frame 0 for slot 5
                        // and frame 1 for slot 6, with no label taken.
                        if (state == 3) {
                            final Sprite sprite5;
                            (sprite5 = GraphicsResources.sprites[26]).setPosition(areas[j].centerX() - (((Layer)sprite5).getWidth() >> 1), areas[j].centerY() - (((Layer)sprite5).getHeight() >> 1));
                            sprite5.setFrame(j - 5);
                            sprite5.paint(graphics);
                            break;
                        }
                        // Button: left cap frame 0, right cap frame 2 and frame 1 tiled between,
                        // clipped to the slot so the tiles end at its right edge. The label is
                        // centred on top.
                        graphics.setClip(areas[j].x, areas[j].y, areas[j].width, areas[j].height);
                        final Rect box = areas[j];
                        final int width = ((Layer)sprite).getWidth();
                        int x = box.x + width;
                        final int right = box.right() - width;
                        sprite.setFrame(1);
                        for (; x < right; x += width) {
                            sprite.setPosition(x, box.y);
                            sprite.paint(graphics);
                        }
                        sprite.setFrame(0);
                        sprite.setPosition(box.x, box.y);
                        sprite.paint(graphics);
                        sprite.setFrame(2);
                        sprite.setPosition(box.right() - width, box.y);
                        sprite.paint(graphics);
                        font.drawText(graphics, labels[labelIndex++].toCharArray(), areas[j].centerX(), areas[j].centerY(), 3);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Restores the full clip that the panel, carousel and button cases changed.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Right soft key with frame 0, centred on slot 1.
     */
    private void drawCursor(final Graphics graphics) {
        final Sprite sprite;
        (sprite = GraphicsResources.sprites[1]).setFrame(0);
        sprite.setPosition(areas[1].centerX() - (((Layer)sprite).getWidth() >> 1), areas[1].centerY() - (((Layer)sprite).getHeight() >> 1));
        sprite.paint(graphics);
    }

    /**
     * Left soft key with frame 2, centred on slot 0.
     */
    private void drawSelector(final Graphics graphics) {
        final Sprite sprite;
        (sprite = GraphicsResources.sprites[1]).setFrame(2);
        sprite.setPosition(areas[0].centerX() - (((Layer)sprite).getWidth() >> 1), areas[0].centerY() - (((Layer)sprite).getHeight() >> 1));
        sprite.paint(graphics);
    }

    /**
     * Handles one key for the current page, then repaints. Navigation keys only move focus;
     * select, action 5 or back usually set the exit animation and call resetScroll with the next
     * page, which takes effect after the slide-out. Keys pressed during the slide are still
     * handled by the current page.
     */
    public final void keyPressed(final int key) {
        switch (state) {
            // Page 1: select turns audio on and asks the owner for scene change 0, while back
            // turns audio off and stops playback. Both go on to page 2 with the first button
            // focused and the panel sliding left.
            case 1: {
                if (KeyInput.isSelectKey(key)) {
                    GameScreen.audio.setEnabled(true);
                    owner.requestSceneChange(0);
                    focus = 5;
                    scrollOffset = -1;
                    resetScroll(2);
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    GameScreen.audio.setEnabled(false);
                    GameScreen.audio.stopAll();
                    focus = 5;
                    scrollOffset = -1;
                    resetScroll(2);
                }
                break;
            }
            // Page 2: back goes to page 15 with the buttons sliding right. Actions 1 and 2 move
            // focus to the previous or next button with wrapping, and slot 8 joins the cycle only
            // when it is built.
            case 2: {
                if (KeyInput.isBackKey(key)) {
                    swipeDir = 1;
                    resetScroll(15);
                    break;
                }
                switch (focus) {
                    case 5:
                        if (KeyInput.matchesAction(1, key)) {
                            if (areas[8] != null) {
                                focus = 8;
                            } else {
                                focus = 7;
                            }
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 6;
                        }
                        // Action 5 or select opens the chosen page with the buttons sliding left:
                        // slot 5 opens page 3 with focus on the carousel, 6 opens page 4, 7 opens
                        // page 5 and 8 opens page 18.
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        focus = 4;
                        resetScroll(3);
                        swipeDir = -1;
                        break;
                    case 6:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 5;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 7;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        focus = 5;
                        resetScroll(4);
                        swipeDir = -1;
                        break;
                    case 7:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 6;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            if (areas[8] != null) {
                                focus = 8;
                            } else {
                                focus = 5;
                            }
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        focus = 5;
                        resetScroll(5);
                        swipeDir = -1;
                        break;
                    case 8:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 7;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 5;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // Only the fourth button slides the buttons right.
                        resetScroll(18);
                        swipeDir = 1;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 3: back returns to page 2. The carousel (focus 4) and the two icons (focus 5
            // and 6) form a cycle; on the carousel, actions 3 and 4 step the mode and select opens
            // it.
            case 3: {
                if (KeyInput.isBackKey(key)) {
                    focus = 5;
                    resetScroll(2);
                    swipeDir = 1;
                    break;
                }
                switch (focus) {
                    case 4:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 6;
                            break;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 5;
                            break;
                        }
                        if (KeyInput.matchesAction(3, key)) {
                            // The selection is clamped at the first and last cell, without
                            // wrapping. When it actually moves, tileOffset is set to minus or plus
                            // one slot width so the strip appears where it was and eases into
                            // place. levelFlag and the header name change at once.
                            if (--selectedTile < 0) {
                                selectedTile = 0;
                            }
                            if (selectedTile != SolitaireGame.levelFlag) {
                                tileOffset = -areas[4].width;
                            }
                            SolitaireGame.levelFlag = selectedTile;
                            labels[0] = Text.strings.get(5 + selectedTile);
                            break;
                        }
                        if (KeyInput.matchesAction(4, key)) {
                            int count = sheetCols * sheetRows;
                            if (++selectedTile > count - 1) {
                                selectedTile = count - 1;
                            }
                            if (selectedTile != SolitaireGame.levelFlag) {
                                tileOffset = areas[4].width;
                            }
                            SolitaireGame.levelFlag = selectedTile;
                            labels[0] = Text.strings.get(5 + selectedTile);
                            break;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // Mode 0: page 16 if config 1 is stored; otherwise a fresh month through
                        // initMonth, then page 6.
                        if (SolitaireGame.levelFlag == 0) {
                            if (ConfigCache.configs[1].exists()) {
                                resetScroll(16);
                            } else {
                                ConfigCache.calendarStore.initMonth();
                                resetScroll(6);
                            }
                            swipeDir = -1;
                            break;
                        }
                        // Mode 1: page 16 if config 2 is stored. Otherwise a fresh month, config 5
                        // loaded or else created and saved, then page 7.
                        if (SolitaireGame.levelFlag == 1) {
                            swipeDir = -1;
                            if (ConfigCache.configs[2].exists()) {
                                resetScroll(16);
                                break;
                            }
                            ConfigCache.calendarStore.initMonth();
                            if (ConfigCache.configs[5].exists()) {
                                ConfigCache.configs[5].load();
                            } else {
                                ConfigCache.configs[5].create();
                                ConfigCache.configs[5].save();
                            }
                            resetScroll(7);
                            break;
                        }
                        // Mode 2: page 16 if config 3 or 4 is stored. Otherwise page 9, with its
                        // first button focused, to choose among completed levels when there are
                        // any; with none, season 0 is set and page 8 opens directly.
                        if (SolitaireGame.levelFlag == 2) {
                            swipeDir = -1;
                            if (ConfigCache.configs[3].exists()) {
                                resetScroll(16);
                            } else if (ConfigCache.configs[4].exists()) {
                                resetScroll(16);
                            } else if (ConfigCache.settings.completedLevels > 0) {
                                focus = 5;
                                resetScroll(9);
                            } else {
                                ConfigCache.seasonsStore.setSeason(0);
                                resetScroll(8);
                            }
                        }
                        break;
                    // On the icons, actions 1 and 2 return to the carousel and actions 3 and 4
                    // switch icon. Select opens page 10 from slot 5 and page 11 from slot 6.
                    case 5:
                        if (KeyInput.matchesAction(1, key) || KeyInput.matchesAction(2, key)) {
                            focus = 4;
                        } else if (KeyInput.matchesAction(3, key) || KeyInput.matchesAction(4, key)) {
                            focus = 6;
                        } else if (KeyInput.matchesAction(5, key) || KeyInput.isSelectKey(key)) {
                            resetScroll(10);
                            swipeDir = -1;
                        }
                        break;
                    case 6:
                        if (KeyInput.matchesAction(1, key) || KeyInput.matchesAction(2, key)) {
                            focus = 4;
                        } else if (KeyInput.matchesAction(3, key) || KeyInput.matchesAction(4, key)) {
                            focus = 5;
                        } else if (KeyInput.matchesAction(5, key) || KeyInput.isSelectKey(key)) {
                            resetScroll(11);
                            swipeDir = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 4 holds three toggles; back returns to page 2 with its second button focused.
            case 4: {
                if (KeyInput.isBackKey(key)) {
                    focus = 6;
                    resetScroll(2);
                    swipeDir = 1;
                    break;
                }
                switch (focus) {
                    case 5:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 7;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 6;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // Audio toggle: disabling also stops playback, while enabling asks the
                        // owner for scene change 0. refreshToggles then rewrites all three labels.
                        if (GameScreen.audio.isEnabled()) {
                            GameScreen.audio.setEnabled(false);
                            GameScreen.audio.stopAll();
                        } else {
                            GameScreen.audio.setEnabled(true);
                            owner.requestSceneChange(0);
                        }
                        refreshToggles();
                        break;
                    case 6:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 5;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 7;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // Flips soundEnabled, then saves config 0 at once.
                        if (ConfigCache.settings.soundEnabled) {
                            ConfigCache.settings.soundEnabled = false;
                        } else {
                            ConfigCache.settings.soundEnabled = true;
                        }
                        ConfigCache.configs[0].save();
                        refreshToggles();
                        break;
                    case 7:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 6;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 5;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // The third button leads to reset confirmation page 19.
                        swipeDir = -1;
                        resetScroll(19);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 5: back returns to page 2 with its third button focused. The three buttons open
            // pages 12, 13 and 14.
            case 5: {
                if (KeyInput.isBackKey(key)) {
                    focus = 7;
                    resetScroll(2);
                    swipeDir = 1;
                    break;
                }
                switch (focus) {
                    case 5:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 7;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 6;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        resetScroll(12);
                        swipeDir = -1;
                        break;
                    case 6:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 5;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 7;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        resetScroll(13);
                        swipeDir = -1;
                        break;
                    case 7:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 6;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 5;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        resetScroll(14);
                        swipeDir = -1;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 6: back returns to page 3. Actions 3 and 4 move through the twelve cells,
            // clamped, and update SolitaireGame.levelIndex and the name; select starts the level
            // and hands over to page 21.
            case 6: {
                if (KeyInput.isBackKey(key)) {
                    focus = 4;
                    resetScroll(3);
                    swipeDir = 1;
                    break;
                }
                switch (focus) {
                    case 4:
                        if (KeyInput.matchesAction(3, key)) {
                            if (--selectedTile < 0) {
                                selectedTile = 0;
                            }
                            if (selectedTile != SolitaireGame.levelIndex) {
                                tileOffset = -areas[4].width;
                            }
                            SolitaireGame.levelIndex = selectedTile;
                            labels[0] = Text.strings.get(75 + selectedTile);
                            break;
                        }
                        if (KeyInput.matchesAction(4, key)) {
                            int count = sheetCols * sheetRows;
                            if (++selectedTile > count - 1) {
                                selectedTile = count - 1;
                            }
                            if (selectedTile != SolitaireGame.levelIndex) {
                                tileOffset = areas[4].width;
                            }
                            SolitaireGame.levelIndex = selectedTile;
                            labels[0] = Text.strings.get(75 + selectedTile);
                            break;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // Calls quickplayState.startLevel before page 21.
                        ConfigCache.quickplayState.startLevel();
                        swipeDir = -1;
                        resetScroll(21);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 9: one button per unlocked season, up to four, and actions 1 and 2 cycle only
            // through the built slots. Each button sets season 0 to 3 and goes to page 8; back
            // returns to page 3.
            case 9: {
                if (KeyInput.isBackKey(key)) {
                    focus = 4;
                    swipeDir = 1;
                    resetScroll(3);
                    break;
                }
                switch (focus) {
                    case 5:
                        // Moving back from the first button goes to the last built one.
                        if (KeyInput.matchesAction(1, key)) {
                            if (areas[8] != null) {
                                focus = 8;
                            } else if (areas[7] != null) {
                                focus = 7;
                            } else if (areas[6] != null) {
                                focus = 6;
                            }
                        }
                        if (KeyInput.matchesAction(2, key) && areas[6] != null) {
                            focus = 6;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        ConfigCache.seasonsStore.setSeason(0);
                        resetScroll(8);
                        swipeDir = -1;
                        break;
                    case 6:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 5;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            if (areas[7] != null) {
                                focus = 7;
                            } else {
                                focus = 5;
                            }
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        ConfigCache.seasonsStore.setSeason(1);
                        resetScroll(8);
                        swipeDir = -1;
                        break;
                    case 7:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 6;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            if (areas[8] != null) {
                                focus = 8;
                            } else {
                                focus = 5;
                            }
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        ConfigCache.seasonsStore.setSeason(2);
                        resetScroll(8);
                        swipeDir = -1;
                        break;
                    case 8:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 7;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 5;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        ConfigCache.seasonsStore.setSeason(3);
                        resetScroll(8);
                        swipeDir = -1;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 10: back returns to page 3 with the panel sliding right. Actions 3 and 4 step
            // one cell and scroll the grid a row at either end, while actions 1 and 2 step a row
            // in the same column and scroll when needed.
            case 10: {
                if (KeyInput.isBackKey(key)) {
                    focus = 5;
                    resetScroll(3);
                    scrollOffset = 1;
                    break;
                }
                // Left from the first visible cell scrolls up a row and lands on the last cell of
                // the new top row: page 2, cell 0 (item 8) becomes page 1, cell 3 (item 7). At
                // page 0 focus stays on cell 0.
                if (KeyInput.matchesAction(3, key)) {
                    if (--focus < 0) {
                        focus = 0;
                        if (--pageIndex < 0) {
                            pageIndex = 0;
                        } else {
                            focus = 3;
                        }
                    }
                } else if (KeyInput.matchesAction(4, key)) {
                    // Right from cell 15 mirrors this: page p, cell 15 (item 4p + 15) becomes page
                    // p + 1, cell 12 (item 4p + 16). At page 4 focus stays on cell 15.
                    if (++focus > 15) {
                        focus = 15;
                        if (++pageIndex > 4) {
                            pageIndex = 4;
                        } else {
                            focus = 12;
                        }
                    }
                } else if (KeyInput.matchesAction(1, key)) {
                    // A row step that would leave the grid undoes the move and scrolls instead, so
                    // the cell stays and the shown item changes by four.
                    focus -= 4;
                    if (focus < 0) {
                        focus += 4;
                        if (--pageIndex < 0) {
                            pageIndex = 0;
                        }
                    }
                } else if (KeyInput.matchesAction(2, key)) {
                    focus += 4;
                    if (focus > 15) {
                        focus -= 4;
                        if (++pageIndex > 4) {
                            pageIndex = 4;
                        }
                    }
                }
                // Refreshes the header text for the focused item even when nothing moved.
                prepareScrollText(focus + (pageIndex << 2));
                break;
            }
            // Page 11: back returns to page 3 with the panel sliding right. Actions 3 and 4 cycle
            // selectedIndex from -1 to 11 with wrapping and update the header name, and paint
            // reads the new counters.
            case 11: {
                if (KeyInput.isBackKey(key)) {
                    focus = 6;
                    resetScroll(3);
                    scrollOffset = 1;
                    break;
                }
                if (KeyInput.matchesAction(3, key)) {
                    selectedIndex--;
                    if (selectedIndex < -1) {
                        selectedIndex = 11;
                    }
                    labels[1] = Text.strings.get(75 + selectedIndex);
                    break;
                }
                if (KeyInput.matchesAction(4, key)) {
                    selectedIndex++;
                    if (selectedIndex > 11) {
                        selectedIndex = -1;
                    }
                    labels[1] = Text.strings.get(75 + selectedIndex);
                }
                break;
            }
            // Pages 12 to 14: back returns to page 5 with the panel sliding right. Every key also
            // goes through handleScroll at once, so a press scrolls without waiting for update.
            case 12:
            case 13:
            case 14: {
                if (KeyInput.isBackKey(key)) {
                    resetScroll(5);
                    scrollOffset = 1;
                }
                if (handleScroll()) {
                    ((Canvas) owner).repaint();
                }
                break;
            }
            // Page 15: select goes to page 26, which replaces this scene; back returns to page 2.
            case 15: {
                if (KeyInput.isSelectKey(key)) {
                    scrollOffset = 1;
                    resetScroll(26);
                    focus = 8;
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = -1;
                    resetScroll(2);
                }
                break;
            }
            // Page 16 continues the current mode's stored game; back goes to page 17.
            case 16: {
                if (KeyInput.isSelectKey(key)) {
                    // Mode 0 starts its level, loads config 1 and goes to page 21. Modes 1 and 2
                    // first prepare their progress, loading configs 5 and 4. They go to page 21
                    // only when config 2 or 3 exists, and otherwise to page 7 or 8.
                    switch (SolitaireGame.levelFlag) {
                        case 0:
                            ConfigCache.quickplayState.startLevel();
                            ConfigCache.configs[1].load();
                            resetScroll(21);
                            break;
                        case 1:
                            ConfigCache.calendarStore.initMonth();
                            ConfigCache.configs[5].load();
                            if (ConfigCache.configs[2].exists()) {
                                ConfigCache.calendarState.startLevel();
                                ConfigCache.configs[2].load();
                                resetScroll(21);
                                break;
                            }
                            resetScroll(7);
                            break;
                        case 2:
                            ConfigCache.seasonsStore.setSeason(0);
                            ConfigCache.configs[4].load();
                            if (ConfigCache.configs[3].exists()) {
                                ConfigCache.seasonsState.startLevel();
                                ConfigCache.configs[3].load();
                                resetScroll(21);
                                break;
                            }
                            resetScroll(8);
                            break;
                        default:
                            break;
                    }
                    scrollOffset = -1;
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = -1;
                    resetScroll(17);
                }
                break;
            }
            // Page 17: select discards the current mode's stored game before its starting page 6,
            // 7 or 8. Mode 1 also runs initMonth and saves config 5, and mode 2 also sets season 0
            // and deletes config 4. Back returns to page 3.
            case 17: {
                if (KeyInput.isSelectKey(key)) {
                    switch (SolitaireGame.levelFlag) {
                        case 0:
                            ConfigCache.configs[1].delete();
                            resetScroll(6);
                            break;
                        case 1:
                            ConfigCache.calendarStore.initMonth();
                            ConfigCache.configs[5].save();
                            if (ConfigCache.configs[2].exists()) {
                                ConfigCache.configs[2].delete();
                            }
                            resetScroll(7);
                            break;
                        case 2:
                            ConfigCache.seasonsStore.setSeason(0);
                            ConfigCache.configs[4].delete();
                            if (ConfigCache.configs[3].exists()) {
                                ConfigCache.configs[3].delete();
                            }
                            resetScroll(8);
                            break;
                        default:
                            break;
                    }
                    scrollOffset = -1;
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = 1;
                    resetScroll(3);
                }
                break;
            }
            // Page 18: select calls quitToUrl with the locale URL read in enter; back returns to
            // page 2.
            case 18: {
                if (KeyInput.isSelectKey(key)) {
                    MainMidlet.instance.quitToUrl(GameScreen.locale);
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = -1;
                    resetScroll(2);
                }
                break;
            }
            // Page 19 confirms a reset. Select resets the settings, saves config 0, deletes
            // configs 5, 4, 2, 1 and 3 where stored, and shows page 20. Back returns to page 4.
            case 19: {
                if (KeyInput.isSelectKey(key)) {
                    ConfigCache.settings.reset();
                    ConfigCache.configs[0].save();
                    if (ConfigCache.configs[5].exists()) {
                        ConfigCache.configs[5].delete();
                    }
                    if (ConfigCache.configs[4].exists()) {
                        ConfigCache.configs[4].delete();
                    }
                    if (ConfigCache.configs[2].exists()) {
                        ConfigCache.configs[2].delete();
                    }
                    if (ConfigCache.configs[1].exists()) {
                        ConfigCache.configs[1].delete();
                    }
                    if (ConfigCache.configs[3].exists()) {
                        ConfigCache.configs[3].delete();
                    }
                    scrollOffset = -1;
                    resetScroll(20);
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = 1;
                    resetScroll(4);
                }
                break;
            }
            // Page 20 acknowledges the reset and returns to page 4 on select or action 5.
            case 20: {
                if (KeyInput.isSelectKey(key) || KeyInput.matchesAction(5, key)) {
                    scrollOffset = 1;
                    resetScroll(4);
                }
                break;
            }
            // Page 22: back returns to the game scene through page 21. Slot 5 opens page 24, slot
            // 6 starts the mode's animation and returns through page 21, slot 7 toggles audio in
            // place, and slot 8 opens page 23.
            case 22: {
                if (KeyInput.isBackKey(key)) {
                    resetScroll(21);
                    swipeDir = -1;
                    break;
                }
                switch (focus) {
                    case 5:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 8;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 6;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        resetScroll(24);
                        swipeDir = 1;
                        focus = 4;
                        break;
                    case 6:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 5;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 7;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // startAnim is called on the state object of the current levelFlag before
                        // returning to the game.
                        if (SolitaireGame.levelFlag == 0) {
                            ConfigCache.quickplayState.startAnim();
                        } else if (SolitaireGame.levelFlag == 1) {
                            ConfigCache.calendarState.startAnim();
                        } else if (SolitaireGame.levelFlag == 2) {
                            ConfigCache.seasonsState.startAnim();
                        }
                        swipeDir = -1;
                        resetScroll(21);
                        break;
                    case 7:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 6;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 8;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        // Toggling audio here rewrites only labels[2], since this page has no
                        // other toggles.
                        if (GameScreen.audio.isEnabled()) {
                            GameScreen.audio.setEnabled(false);
                            GameScreen.audio.stopAll();
                            labels[2] = Text.strings.get(11);
                            break;
                        }
                        GameScreen.audio.setEnabled(true);
                        owner.requestSceneChange(0);
                        labels[2] = Text.strings.get(10);
                        break;
                    case 8:
                        if (KeyInput.matchesAction(1, key)) {
                            focus = 7;
                        }
                        if (KeyInput.matchesAction(2, key)) {
                            focus = 5;
                        }
                        if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
                            break;
                        }
                        resetScroll(23);
                        swipeDir = 1;
                        focus = 4;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Page 23: select creates, when missing, and saves the current mode's config (1, 2 or
            // 3), then returns to page 3 with focus on the carousel. Back returns to page 22 on
            // its last button.
            case 23: {
                if (KeyInput.isSelectKey(key)) {
                    // The config index is levelFlag + 1, matching the deletions made when page 25
                    // is built.
                    switch (SolitaireGame.levelFlag) {
                        case 0:
                            if (!ConfigCache.configs[1].exists()) {
                                ConfigCache.configs[1].create();
                            }
                            ConfigCache.configs[1].save();
                            break;
                        case 1:
                            if (!ConfigCache.configs[2].exists()) {
                                ConfigCache.configs[2].create();
                            }
                            ConfigCache.configs[2].save();
                            break;
                        case 2:
                            if (!ConfigCache.configs[3].exists()) {
                                ConfigCache.configs[3].create();
                            }
                            ConfigCache.configs[3].save();
                            break;
                        default:
                            break;
                    }
                    scrollOffset = 1;
                    focus = 4;
                    resetScroll(3);
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = -1;
                    resetScroll(22);
                    focus = 8;
                }
                break;
            }
            // Page 24: select records the score against levelIndex, saves config 0 and shows page
            // 25. Back returns to page 22 on its first button.
            case 24: {
                if (KeyInput.isSelectKey(key)) {
                    ConfigCache.settings.recordScore(SolitaireGame.levelIndex, SolitaireGame.score);
                    ConfigCache.configs[0].save();
                    scrollOffset = 1;
                    resetScroll(25);
                    break;
                }
                if (KeyInput.isBackKey(key)) {
                    scrollOffset = -1;
                    resetScroll(22);
                    focus = 5;
                }
                break;
            }
            case 25: {
                // Only confirm or key 5 leave the score panel. Flag 0 goes to state 6. Flag 1
                // records the score in calendarStore and in the settings totals, and saves both,
                // before state 7.
                // Flag 2 records a win or a loss according to getEndState, then starts and
                // refreshes config 4 before state 8.
                if (!KeyInput.isSelectKey(key) && !KeyInput.matchesAction(5, key)) {
                    break;
                }
                scrollOffset = 1;
                // focus 4 puts the pointer on page 6's carousel slot.
                if (SolitaireGame.levelFlag == 0) {
                    focus = 4;
                    resetScroll(6);
                    break;
                }
                if (SolitaireGame.levelFlag == 1) {
                    ConfigCache.calendarStore.recordScore(SolitaireGame.score);
                    ConfigCache.settings.totalKills++;
                    ConfigCache.settings.totalScore += SolitaireGame.score;
                    ConfigCache.configs[0].save();
                    ConfigCache.configs[5].save();
                    resetScroll(7);
                    break;
                }
                if (SolitaireGame.levelFlag == 2) {
                    if (SolitaireGame.getEndState() == 1) {
                        ConfigCache.seasonsStore.onLevelCompleted();
                    } else {
                        ConfigCache.seasonsStore.onHit();
                    }
                    if (!ConfigCache.configs[4].exists()) {
                        ConfigCache.configs[4].create();
                    }
                    ConfigCache.configs[4].save();
                    resetScroll(8);
                }
                break;
            }
            default:
                break;
        }
        ((Canvas) owner).repaint();
    }
}
