/*
 * Runs the menu screens around the game: a title screen, a four-item menu, a scrolling text page,
 * a name-and-version page, exit and reset confirmations, and a paged 48-level selection grid, each
 * chosen by the integer mode. Keys and menu choices do not switch mode directly. They call
 * transitionTo, and update then slides the old content out by quarter-screen steps, swaps mode,
 * rebuilds text through buildText and slides the new content back in, so paint shifts most drawing
 * by slideX. The level grid adds a page slide (pageOffset), a level popup slide (slideOffset) and
 * two timed scripts, autoRight and autoLeft, that unlock levels one step at a time. Lock state is
 * read from and written back to ConfigStore store 1, and starting an open level from its popup
 * ends in mode 7, which hands the canvas to EndScreen.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.ConfigStore;
import sk.minotra.FrameTable;
import sk.minotra.GameCanvas;
import sk.minotra.GameMidlet;
import sk.minotra.GameTables;
import sk.minotra.MenuLayout;
import sk.minotra.Resources;
import sk.minotra.font.Font;
import sk.minotra.settings.Settings;
import sk.minotra.ui.Input;
import sk.minotra.ui.Rect;
import sk.minotra.ui.TextBlock;

/**
 * The canvas drives this class through the Scene methods: init loads resources and computes
 * layout, update advances every animation and then asks for a repaint, paint draws the current
 * mode, and handleKey reacts to input. Most state below is shared between update and paint, so a
 * field changed in one shows up in the other on the next frame.
 */
public final class GameScreen implements Scene {
    private GameCanvas canvas;
    /**
     * Current screen: 0 title, 1 four-item menu, 2 scrolling text, 3 name and version, 4 exit
     * confirmation, 5 level grid, 6 reset confirmation. The value 7 is only passed to
     * transitionTo, and reaching it replaces this scene with EndScreen.
     */
    private int mode;
    private Rect[] backRects;
    private Rect[] menuRects;
    /**
     * Bottom-left (index 0) and bottom-right (index 1) button areas; drawNavButton takes these
     * indices, and the mode decides which of the two appear.
     */
    private Rect[] navRects = new Rect[2];
    private Rect textRect;
    /**
     * Highlighted menu row in mode 1, kept in 0..3 by handleKey. Other modes only carry it through
     * transitionTo, so a screen that returns to the menu can restore the row that opened it.
     */
    private int selected = -1;
    /**
     * Filled by buildText for the current mode; its length and meaning change with mode, so paint
     * reads only the entries that mode filled.
     */
    private String[] lines;
    private TextBlock textBlock;
    private Font font;
    private Font bigFont;
    private Image titleImage;
    private Image headerImage;
    private Image arrowImage;
    private Image backImage;
    private Image itemImage;
    private Image starImage;
    private String backText;
    private String menuTitle;
    private String aboutTitle;
    private String levelsTitle;
    private String levelTitle;
    /**
     * Full-screen background drawn first in every paint. setPage repaints it for each grid page,
     * and updateTransition resets it when mode 5 is entered or left.
     */
    private Image backBuffer;
    private Sprite pointerSprite;
    private Sprite scrollSprite;
    private int levelIndex;
    private String levelPrefix;
    private Sprite medalSprite;
    private Sprite levelSprite;
    private Sprite starsSprite;
    private int page;
    private int pageCount;
    /**
     * Per-level arrays of length 48, indexed by level number; loadLevelState fills them from the
     * score store.
     */
    private int[] scores;
    /**
     * Filled from scoresListener.isLocked, so true marks a level that cannot be opened: selectItem
     * ignores it, and paint draws it with a different frame and no number.
     */
    private boolean[] solved;
    private boolean[] starred;
    private Rect[] levelRects;
    private Rect[] scrollRects = new Rect[2];
    private int gridX;
    private int gridY;
    private int gridGap;
    private int gridHeight;
    private String scoreLabel;
    private String starsLabel;
    private String hintOne;
    private String hintTwo;
    private String bestLabel;
    /**
     * Values shown in the level popup. buildText fills them from GameTables for levelIndex; which
     * ones get set depends on medalKind.
     */
    private int medalKind = 0;
    private int scoreValue = 0;
    private int starCount = 0;
    private int bestValue = 0;
    private int nextMode = 0;
    private int nextSelected = 0;
    /**
     * Highest open level found by loadLevelState. The auto scripts set it to -1 to drop its
     * highlight and then to each level they unlock. paint draws the level at this index with a
     * highlight frame.
     */
    private int lastSolved = 0;
    private byte[] medalIndices;
    private int logoY;
    private boolean exitRequested = false;
    private boolean gameOver = false;
    private boolean exiting = false;
    /**
     * Bob animation of the grid cell under levelIndex. Step and range are sized from the screen
     * height on the first update, and paint uses half of cursorOffset.
     */
    private int cursorOffset = 0;
    private int cursorDir = -1;
    private int cursorStep = 0;
    private int cursorRange = 0;
    /**
     * Horizontal shift of all screen content during a mode transition: 0 is at rest, screenWidth
     * is fully off to the right, and -screenWidth is fully off to the left.
     */
    private int slideX = 0;
    /**
     * Size of the one-tick nudge used by the hold phases. It is set once in init from the screen
     * width.
     */
    private int slideStep = 0;
    /**
     * Transition phases run by updateTransition. fadeHold is a one-tick nudge, fadingIn moves
     * content off to the left, and fadingOut brings content in from the right. Only slideX changes
     * in these phases.
     */
    private boolean fadingOut = false;
    private boolean fadingIn = false;
    private boolean fadeHold = false;
    /**
     * Level popup position, with the same meaning as slideX: screenWidth is off to the right, 0 is
     * shown, and -screenWidth is gone to the left. It is driven by slidingOut, slideHold and
     * slidingIn in updateSlide.
     */
    private int slideOffset = 0;
    private boolean slidingOut = false;
    private boolean slidingIn = false;
    private boolean slideHold = false;
    /**
     * True while the level popup for levelIndex is open over the grid; buildText then builds popup
     * text instead of the grid.
     */
    private boolean inLevelView = false;
    /**
     * Timed scripts for mode 5, armed by the constructor. While either is set, handleKey ignores
     * input and paint hides the navigation buttons.
     */
    private boolean autoRight = false;
    private boolean autoLeft = false;
    /**
     * autoTimer counts down in milliseconds between script steps. autoState is the step number,
     * and 5 means finished.
     */
    private int autoTimer = 0;
    private int autoState = 0;
    /**
     * Bob of the selected menu row, the back button and the level popup. It has the same shape as
     * the cursor bob but its own counters.
     */
    private int bobOffset = 0;
    private int bobStep = 0;
    private int bobRange = 0;
    private int bobDir = 1;
    /**
     * Horizontal swing of the grid page arrows. Its step and range are sized on first use from the
     * screen height.
     */
    private int scrollArrowOffset = 0;
    private int scrollStep = 0;
    private int scrollRange = 0;
    private int scrollDir = 1;
    /**
     * Set once the transition toward mode 7 has moved content fully off screen, so paint shows the
     * message with text id 12 in the lower panel.
     */
    private boolean showingDone = false;
    /**
     * Grid page slide offset. pageState is -1 when idle and 0..4 for the phases of
     * updatePageSlide.
     */
    private int pageOffset = 0;
    private int pageState = -1;
    private boolean pageSlidingNext = false;
    private boolean pageSlidingPrev = false;
    /**
     * Page whose background was last drawn by setPage. checkPageChange compares it with levelIndex
     * / 12 to decide whether a page slide is needed.
     */
    private int shownPage = 0;
    /**
     * Pixels scrolled per update while a scroll key is held in mode 2. It is set lazily to one
     * big-font line, because the font is only available after init.
     */
    private int scrollSpeed = 0;

    /**
     * Only stores the arguments; images, fonts and layout come later in init. startRight and
     * restartLevel arm the two timed level scripts, which loadLevelState may cancel when there is
     * no following level to act on.
     */
    public GameScreen(GameCanvas canvas, int mode, int levelIndex, boolean startRight, boolean restartLevel) {
        this.canvas = canvas;
        this.mode = mode;
        this.levelIndex = levelIndex;
        this.autoRight = startRight;
        this.autoLeft = restartLevel;
        // Makes sure store 1 exists with reset scores before anything reads it.
        loadRecords();
        // On the first construction only, the sound setting is copied from the player's enabled
        // state. Settings.loaded then stops later screens from overwriting a choice made in the
        // menu.
        if (!Settings.loaded) {
            if (GameCanvas.soundPlayer.isEnabled()) {
                Settings.soundOn = true;
            } else {
                Settings.soundOn = false;
            }
            Settings.loaded = true;
        }
    }

    /**
     * Persists the unlock of levelIndex. The store is opened, created if missing, updated through
     * scoresListener, saved and closed in that order. The index check keeps values past the last
     * level out of the listener.
     */
    private void saveProgress() {
        ConfigStore.openStore(1);
        if (!ConfigStore.stores[1].exists()) {
            ConfigStore.stores[1].create();
        }
        if (this.levelIndex < 48 && ConfigStore.scoresListener.isLocked(this.levelIndex)) {
            ConfigStore.scoresListener.unlock(this.levelIndex);
        }
        ConfigStore.stores[1].save();
        ConfigStore.closeStore(1);
    }

    /**
     * Advances one frame. A running mode transition takes priority over all per-mode animation.
     * Otherwise each mode runs its own animations and scripts, and a repaint is requested at the
     * end.
     */
    @Override
    public final void update(long deltaTime) {
        int maxScroll;
        // While the canvas is paused nothing advances, including the timers of the auto scripts.
        if (this.canvas.isPaused()) {
            return;
        }
        // The exit overlay freezes the screen; only a transition already in progress keeps moving.
        if (this.exiting) {
            if (this.fadingOut || this.fadingIn || this.fadeHold) {
                updateTransition();
                ((Canvas) this.canvas).repaint();
            }
            return;
        }
        if (this.fadingOut || this.fadingIn || this.fadeHold) {
            updateTransition();
        } else {
            switch (this.mode) {
                case 0:
                case 1:
                    updateBob();
                    break;
                case 2:
                    // One big-font line per update. For example, with a 20 px font, holding the
                    // key for 5 updates scrolls 100 px.
                    if (this.scrollSpeed <= 0) {
                        this.scrollSpeed = this.bigFont.getHeight();
                    }
                    // Scrolling up is clamped to 0 after the if-chain below, and scrolling down is
                    // clamped here.
                    if (Input.isHeld(1)) {
                        this.textBlock.setScroll(this.textBlock.getScroll() - this.scrollSpeed);
                    } else if (Input.isHeld(2)) {
                        int scroll = this.textBlock.getScroll() + this.scrollSpeed;
                        // The largest scroll is the text height minus the visible area. With 500
                        // px of text in a 300 px rect it is 200; text shorter than the rect gives
                        // 0, so it cannot scroll.
                        if ((maxScroll = this.textBlock.getHeight() - this.textRect.height) < 0) {
                            maxScroll = 0;
                        }
                        if (scroll > maxScroll) {
                            scroll = maxScroll;
                        }
                        this.textBlock.setScroll(scroll);
                    }
                    if (this.textBlock.getScroll() < 0) {
                        this.textBlock.setScroll(0);
                        break;
                    }
                    break;
                case 5:
                    // While a script runs, its steps are paused during a page slide so that the
                    // grid and levelIndex stay in step.
                    if (this.autoRight || this.autoLeft) {
                        if (!this.pageSlidingNext && !this.pageSlidingPrev) {
                            if (this.autoRight) {
                                // Step by step move on to the following level and unlock it
                                if (this.autoState < 5) {
                                    // deltaTime is subtracted, so a step fires once at least 500
                                    // ms have passed since the previous one. A step that sets
                                    // autoTimer to 0 lets the next step run on the following
                                    // update.
                                    this.autoTimer = (int) (this.autoTimer - deltaTime);
                                    if (this.autoTimer <= 0) {
                                        this.autoTimer = 500;
                                        switch (this.autoState) {
                                            case 0:
                                                // If the cursor sits on the highest open level and
                                                // that is not the last level, its highlight is
                                                // cleared first (step 1). On the last level the
                                                // script stops, because there is nothing after it.
                                                // Otherwise it goes straight to moving on.
                                                if (this.levelIndex == this.lastSolved) {
                                                    if (this.levelIndex != 47) {
                                                        this.autoState = 1;
                                                        break;
                                                    } else {
                                                        this.autoState = 5;
                                                        this.autoRight = false;
                                                        break;
                                                    }
                                                } else {
                                                    this.autoState = 2;
                                                    break;
                                                }
                                            case 1:
                                                this.lastSolved = -1;
                                                this.autoState = 2;
                                                break;
                                            case 2:
                                                // The move stops at the last index, and
                                                // checkPageChange starts a page slide when the new
                                                // level is on the next page.
                                                if (this.levelIndex + 1 < 48) {
                                                    this.levelIndex++;
                                                    checkPageChange();
                                                }
                                                // A locked level goes through step 3 to be unlocked;
                                                // an already open one skips straight to opening its
                                                // popup.
                                                if (this.solved[this.levelIndex]) {
                                                    this.autoState = 3;
                                                } else {
                                                    this.autoState = 4;
                                                }
                                                this.autoTimer = 0;
                                                break;
                                            case 3:
                                                // Unlocks in memory, highlights the level, and
                                                // writes the unlock to store 1 through saveProgress.
                                                this.solved[this.levelIndex] = false;
                                                this.lastSolved = this.levelIndex;
                                                saveProgress();
                                                this.autoState = 4;
                                                break;
                                            case 4:
                                                // Opens the popup for the reached level exactly as a
                                                // player selection would, then ends the script.
                                                this.inLevelView = true;
                                                buildText();
                                                beginSlide();
                                                this.autoState = 5;
                                                this.autoRight = false;
                                                break;
                                        }
                                    }
                                }
                            } else if (this.autoLeft) {
                                if (this.autoState < 5) {
                                    this.autoTimer = (int) (this.autoTimer - deltaTime);
                                    if (this.autoTimer <= 0) {
                                        this.autoTimer = 500;
                                        switch (this.autoState) {
                                            case 0:
                                                // Same start as autoRight, except that when the
                                                // cursor is not on the highest open level it simply
                                                // jumps there and stops.
                                                if (this.levelIndex == this.lastSolved) {
                                                    if (this.levelIndex != 47) {
                                                        this.autoState = 1;
                                                        break;
                                                    } else {
                                                        this.autoState = 5;
                                                        this.autoLeft = false;
                                                        break;
                                                    }
                                                } else {
                                                    this.levelIndex = this.lastSolved;
                                                    this.autoState = 5;
                                                    this.autoLeft = false;
                                                    break;
                                                }
                                            case 1:
                                                this.lastSolved = -1;
                                                this.autoState = 2;
                                                break;
                                            case 2:
                                                if (this.levelIndex + 1 < 48) {
                                                    this.levelIndex++;
                                                    checkPageChange();
                                                }
                                                // The script only continues into step 3 if the next
                                                // level is still locked; an open next level ends it
                                                // here.
                                                if (this.solved[this.levelIndex]) {
                                                    this.autoState = 3;
                                                } else {
                                                    this.autoState = 5;
                                                    this.autoLeft = false;
                                                }
                                                this.autoTimer = 0;
                                                break;
                                            case 3:
                                                // Checked again because the level may already be
                                                // open by the time this step runs; saving happens
                                                // only on a real change.
                                                if (this.solved[this.levelIndex]) {
                                                    this.solved[this.levelIndex] = false;
                                                    this.lastSolved = this.levelIndex;
                                                    saveProgress();
                                                }
                                                this.autoState = 4;
                                                // Overrides the 500 set above, so the final step
                                                // follows after 250 ms.
                                                this.autoTimer = 250;
                                                break;
                                            case 4:
                                                this.autoState = 5;
                                                this.autoLeft = false;
                                                break;
                                        }
                                    }
                                }
                            }
                            // The cursor keeps bobbing while a script runs, and a popup opened by
                            // step 4 keeps sliding.
                            updateCursorBob();
                            if (this.slidingOut || this.slidingIn || this.slideHold) {
                                updateSlide();
                                break;
                            }
                        } else {
                            // During a page slide only the slide advances; the cursor bob pauses
                            // until it ends.
                            updatePageSlide();
                            break;
                        }
                    } else if (this.inLevelView) {
                        // The popup slide and the bob used by the popup and back button run
                        // together.
                        if (this.slidingOut || this.slidingIn || this.slideHold) {
                            updateSlide();
                        }
                        updateBob();
                    } else {
                        // A page slide and the cursor bob both run here, so the cursor keeps
                        // moving while pages change.
                        if (this.pageSlidingNext || this.pageSlidingPrev) {
                            updatePageSlide();
                        }
                        updateCursorBob();
                        // Page arrows swing back and forth horizontally
                        if (this.scrollStep == 0) {
                            // For example, a height of 640 gives step 2 and range 8, so the arrows
                            // swing from -8 to 8 in 8 updates per direction.
                            this.scrollStep = GameCanvas.screenHeight / 320;
                            if (this.scrollStep < 1) {
                                this.scrollStep = 1;
                            }
                            this.scrollRange = this.scrollStep << 2;
                        }
                        if (this.scrollDir < 0) {
                            this.scrollArrowOffset -= this.scrollStep;
                            if (this.scrollArrowOffset < (-this.scrollRange)) {
                                this.scrollArrowOffset = -this.scrollRange;
                            }
                            if (this.scrollArrowOffset == (-this.scrollRange)) {
                                this.scrollDir = 1;
                                break;
                            }
                        } else if (this.scrollDir > 0) {
                            this.scrollArrowOffset += this.scrollStep;
                            if (this.scrollArrowOffset > this.scrollRange) {
                                this.scrollArrowOffset = this.scrollRange;
                            }
                            if (this.scrollArrowOffset == this.scrollRange) {
                                this.scrollDir = -1;
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        ((Canvas) this.canvas).repaint();
    }

    /**
     * Places the popup one screen width to the right and starts moving it in. The hold and close
     * phases are cleared so that only the incoming slide runs.
     */
    private void beginSlide() {
        this.slideOffset = GameCanvas.screenWidth;
        this.slidingIn = false;
        this.slidingOut = true;
        this.slideHold = false;
    }

    /**
     * Advances one phase of the popup slide. slideHold is checked first, so when a close sets both
     * slidingIn and slideHold, the nudge plays before the popup leaves.
     */
    private void updateSlide() {
        if (this.slideHold) {
            // A two-tick nudge: the first tick moves by slideStep, and the next puts the popup
            // back at 0 and ends the hold.
            if (this.slideOffset == 0) {
                this.slideOffset += this.slideStep;
                return;
            } else {
                this.slideOffset = 0;
                this.slideHold = false;
                return;
            }
        }
        if (this.slidingOut) {
            if (this.slideOffset != 0) {
                // Moves in quarter-screen steps. Width 240 goes 240, 180, 120, 60, 0, so the popup
                // arrives in 4 updates, and overshoot is clamped to 0.
                this.slideOffset -= GameCanvas.screenWidth >> 2;
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                }
                if (this.slideOffset == 0) {
                    this.slidingOut = false;
                    this.slideHold = true;
                    return;
                }
                return;
            }
            return;
        }
        if (this.slidingIn) {
            // Moves the popup left until it is a full width off screen; the update after it
            // arrives ends the close.
            if (this.slideOffset != (-GameCanvas.screenWidth)) {
                this.slideOffset -= GameCanvas.screenWidth >> 2;
                if (this.slideOffset < (-GameCanvas.screenWidth)) {
                    this.slideOffset = -GameCanvas.screenWidth;
                }
            } else {
                this.slidingIn = false;
                // With the popup gone the grid takes input again. If the close was a level start
                // (gameOver), the scene moves on to mode 7.
                this.inLevelView = false;
                if (this.gameOver) {
                    transitionTo(7, this.selected);
                }
            }
        }
    }

    /**
     * Advances one phase of a mode change. The order is a nudge (fadeHold), the old content
     * sliding left (fadingIn), the mode swap, the new content sliding in from the right
     * (fadingOut), and a final nudge.
     */
    private void updateTransition() {
        if (this.fadeHold) {
            // A two-tick nudge: slideX goes to slideStep for one update and then back to 0, ending
            // the hold.
            if (this.slideX == 0) {
                this.slideX += this.slideStep;
                return;
            } else {
                this.slideX = 0;
                this.fadeHold = false;
                return;
            }
        }
        if (this.fadingOut) {
            if (this.slideX != 0) {
                // Brings content in from the right by a quarter width per update. When it reaches
                // 0, the closing nudge is armed.
                this.slideX -= GameCanvas.screenWidth >> 2;
                if (this.slideX < 0) {
                    this.slideX = 0;
                }
                if (this.slideX == 0) {
                    this.fadingOut = false;
                    this.fadeHold = true;
                    return;
                }
                return;
            }
            return;
        }
        if (this.fadingIn) {
            // Moves content left by a quarter width per update until it is fully off screen. The
            // swap happens on the update after it arrives.
            if (this.slideX != (-GameCanvas.screenWidth)) {
                this.slideX -= GameCanvas.screenWidth >> 2;
                if (this.slideX < (-GameCanvas.screenWidth)) {
                    this.slideX = -GameCanvas.screenWidth;
                }
                // When leaving for mode 7, the finish message appears as soon as the old content
                // is off screen, before EndScreen takes over.
                if (this.slideX == (-GameCanvas.screenWidth) && this.gameOver) {
                    this.showingDone = true;
                }
                return;
            }
            this.fadingIn = false;
            // Both leaving and entering the grid restore the page-0 background, because grid pages
            // draw different backgrounds into backBuffer.
            if (this.mode == 5 || this.nextMode == 5) {
                Graphics g = this.backBuffer.getGraphics();
                for (int i = 0; i < GameCanvas.screenWidth; i++) {
                    g.drawImage(Resources.images[4], i, 0, 20);
                }
            }
            // nextMode and nextSelected were stored by transitionTo; buildText must follow so that
            // lines, textRect and the grid match the new mode.
            this.mode = this.nextMode;
            this.selected = this.nextSelected;
            if (this.mode == 7) {
                // EndScreen receives the level that was started. Setting fadingOut below still
                // touches this object, but drawing now belongs to the new scene.
                this.canvas.setScene(new EndScreen(this.canvas, this.levelIndex));
                ((Canvas) this.canvas).repaint();
            } else if (this.exitRequested) {
                // Reached only through mode 4, where confirming sets exitRequested before starting
                // the transition.
                GameMidlet.quit();
            } else {
                buildText();
            }
            // The new content starts a full width to the right, and fadingOut slides it to 0.
            this.fadingOut = true;
            this.slideX = GameCanvas.screenWidth;
        }
    }

    /**
     * Moves the grid cursor between -range and +range and reverses at each end. With height 320,
     * step is 1 and range is 3, so one full swing takes 12 updates.
     */
    private void updateCursorBob() {
        if (this.cursorStep == 0) {
            this.cursorStep = GameCanvas.screenHeight / 320;
            if (this.cursorStep < 1) {
                this.cursorStep = 1;
            }
            this.cursorRange = this.cursorStep * 3;
        }
        if (this.cursorDir < 0) {
            this.cursorOffset -= this.cursorStep;
            if (this.cursorOffset < (-this.cursorRange)) {
                this.cursorOffset = -this.cursorRange;
            }
            if (this.cursorOffset == (-this.cursorRange)) {
                this.cursorDir = 1;
                return;
            }
            return;
        }
        if (this.cursorDir > 0) {
            this.cursorOffset += this.cursorStep;
            if (this.cursorOffset > this.cursorRange) {
                this.cursorOffset = this.cursorRange;
            }
            if (this.cursorOffset == this.cursorRange) {
                this.cursorDir = -1;
            }
        }
    }

    /**
     * The same back-and-forth as updateCursorBob with separate counters, used for the selected
     * menu row, the back button and the level popup.
     */
    private void updateBob() {
        if (this.bobStep == 0) {
            this.bobStep = GameCanvas.screenHeight / 320;
            if (this.bobStep < 1) {
                this.bobStep = 1;
            }
            this.bobRange = this.bobStep * 3;
        }
        if (this.bobDir < 0) {
            this.bobOffset -= this.bobStep;
            if (this.bobOffset < (-this.bobRange)) {
                this.bobOffset = -this.bobRange;
            }
            if (this.bobOffset == (-this.bobRange)) {
                this.bobDir = 1;
                return;
            }
            return;
        }
        if (this.bobDir > 0) {
            this.bobOffset += this.bobStep;
            if (this.bobOffset > this.bobRange) {
                this.bobOffset = this.bobRange;
            }
            if (this.bobOffset == this.bobRange) {
                this.bobDir = -1;
            }
        }
    }

    /**
     * fadeHold and fadingIn are both set, and updateTransition handles the hold first, so every
     * mode change starts with the nudge before the content leaves.
     */
    private void transitionTo(int targetMode, int targetSelected) {
        this.nextMode = targetMode;
        this.nextSelected = targetSelected;
        this.fadingOut = false;
        this.fadingIn = true;
        this.fadeHold = true;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT and 17 is TOP | HCENTER. Text drawn with 17 is
     * centered on the x passed in, and y is its top edge.
     */
    @Override
    public final void paint(Graphics g) {
        // The exit overlay replaces the whole frame: the background, the lower panel, text id 133
        // centered vertically, and the left button.
        if (this.exiting) {
            drawBackground(g);
            drawSidePanel(g);
            String exitText = Resources.texts[0].getString(133);
            this.font.drawText(g, exitText.toCharArray(), MenuLayout.centerX, MenuLayout.centerY - (this.font.getHeight() >> 1), 17);
            drawNavButton(g, 0, 7);
            return;
        }
        // Restarts the looping track 0 whenever sound is on but it is not playing, for example
        // after the exit overlay stopped it.
        if (Settings.soundOn && !GameCanvas.soundPlayer.isPlaying(0)) {
            GameCanvas.soundPlayer.stop();
            GameCanvas.soundPlayer.play(0, -1);
        }
        drawBackground(g);
        switch (this.mode) {
            case 0:
                // The logo follows slideX so that it slides during transitions; the two corner
                // buttons and the back button stay in place.
                g.drawImage(this.titleImage, this.slideX + (GameCanvas.screenWidth >> 1) + (-(this.titleImage.getWidth() >> 1)), this.logoY, 20);
                g.drawImage(this.arrowImage, this.navRects[0].x, this.navRects[0].y, 20);
                this.pointerSprite.setFrame(1);
                this.pointerSprite.setPosition(this.navRects[0].centerX() - (this.pointerSprite.getWidth() >> 1), this.navRects[0].centerY() - (this.pointerSprite.getHeight() >> 1));
                this.pointerSprite.paint(g);
                drawBackButton(g);
                g.drawImage(this.arrowImage, this.navRects[1].x, this.navRects[1].y, 20);
                this.pointerSprite.setFrame(0);
                this.pointerSprite.setPosition(this.navRects[1].centerX() - (this.pointerSprite.getWidth() >> 1), this.navRects[1].centerY() - (this.pointerSprite.getHeight() >> 1));
                this.pointerSprite.paint(g);
                break;
            case 1:
                drawPanel(g, false);
                drawTitle(g);
                // Four item rows. Only the selected one shifts sideways by half of bobOffset, and
                // a row without a label still shows its image.
                for (int i = 0; i < 4; i++) {
                    int inflate = 0;
                    if (i == this.selected) {
                        inflate = this.bobOffset >> 1;
                    }
                    g.drawImage(this.itemImage, this.slideX + this.menuRects[i].x + inflate, this.menuRects[i].y, 20);
                    if (this.lines[i] != null) {
                        this.font.drawText(g, this.lines[i].toCharArray(), this.slideX + this.menuRects[i].centerX() + inflate, this.menuRects[i].centerY() - (this.font.getHeight() >> 1), 17);
                    }
                }
                break;
            case 2:
                drawPanel(g, true);
                drawTitle(g);
                if (this.textBlock != null) {
                    // Clips to the text area so that scrolled lines are cut at its edges. The clip
                    // is reset to the full screen afterwards, so later drawing is not clipped.
                    g.setClip(this.slideX + this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height);
                    int lineCount = this.textBlock.getLineCount();
                    if (lineCount > 0) {
                        for (int i2 = 0; i2 < lineCount; i2++) {
                            int lineY = (this.textRect.y + (i2 * this.bigFont.getHeight())) - this.textBlock.getScroll();
                            // Lines fully above or below the visible rect are skipped. A line is
                            // drawn if any part of it, from lineY to lineY plus the font height,
                            // overlaps the rect.
                            if (lineY + this.bigFont.getHeight() >= this.textRect.y && lineY <= this.textRect.bottom()) {
                                this.bigFont.drawText(g, this.textBlock.getLine(i2).toCharArray(), this.slideX + this.textRect.centerX(), lineY, 17);
                            }
                        }
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                drawScrollArrows(g);
                break;
            case 3:
                drawPanel(g, true);
                drawTitle(g);
                // The header image is centered horizontally and placed half its height plus one
                // small-font line above the panel's middle text row.
                int headerY = (MenuLayout.footerTextY - (this.headerImage.getHeight() >> 1)) - this.font.getHeight();
                g.drawImage(this.headerImage, this.slideX + (GameCanvas.screenWidth >> 1) + (-(this.headerImage.getWidth() >> 1)), headerY, 20);
                if (this.lines[0] != null) {
                    this.bigFont.drawText(g, this.lines[0].toCharArray(), this.slideX + this.textRect.centerX(), this.textRect.y, 17);
                }
                if (this.lines[1] != null) {
                    this.bigFont.drawText(g, this.lines[1].toCharArray(), this.slideX + this.textRect.centerX(), this.textRect.y + this.bigFont.getHeight(), 17);
                    break;
                }
                break;
            case 4:
            case 6:
                drawSidePanel(g);
                if (this.textBlock != null) {
                    int lineY2 = this.textRect.y;
                    for (int i3 = 0; i3 < this.textBlock.getLineCount(); i3++) {
                        this.font.drawText(g, this.textBlock.getLine(i3).toCharArray(), this.slideX + this.textRect.centerX(), lineY2, 17);
                        lineY2 += this.font.getHeight();
                    }
                    break;
                }
                break;
            case 5:
                drawPanel(g, true);
                drawTitle(g);
                int spriteGap;
                // Small layout corrections for the level numbers: 2 px on screens of at least
                // 360x640, 1 px otherwise, and one extra px of shift below 480x640.
                if (GameCanvas.screenWidth >= 480 && GameCanvas.screenHeight >= 640) {
                    spriteGap = 2;
                } else if (GameCanvas.screenWidth >= 360 && GameCanvas.screenHeight >= 640) {
                    spriteGap = 2;
                } else {
                    spriteGap = 1;
                }
                int lineAdj = 0;
                if (GameCanvas.screenWidth < 480 || GameCanvas.screenHeight < 640) {
                    lineAdj = 1;
                }
                // Draws the 12 cells of the current page; cell j shows level j + page * 12, so
                // page 1 covers levels 12 to 23.
                for (int j = 0; j < 12; j++) {
                    int index = j + (this.page * 12);
                    int cursorShift = 0;
                    if (index == this.levelIndex) {
                        cursorShift = this.cursorOffset >> 1;
                    }
                    // Three looks per cell, each chosen by GameTables.getType: locked levels
                    // (solved true) get frames 3 to 5 and no number, the highlighted open level
                    // gets frames 6 to 8, and other open levels get frames 0 to 2, with a star
                    // when starred.
                    if (!this.solved[index]) {
                        boolean starCheck = false;
                        // The highlight marks lastSolved. On the last level it is shown only while
                        // that level has no star.
                        if (index == this.lastSolved && (!this.starred[index] || this.lastSolved != 47)) {
                            starCheck = true;
                        }
                        if (starCheck) {
                            switch (GameTables.getType(index)) {
                                case 0:
                                    this.levelSprite.setFrame(8);
                                    break;
                                case 1:
                                    this.levelSprite.setFrame(6);
                                    break;
                                case 2:
                                    this.levelSprite.setFrame(7);
                                    break;
                                default:
                                    this.levelSprite.setFrame(0);
                                    break;
                            }
                            this.levelSprite.setPosition(this.slideX + this.pageOffset + this.levelRects[j].x + cursorShift, this.levelRects[j].y);
                            this.levelSprite.paint(g);
                            String levelNumText = (index + 1) + "";
                            // The number sits right of the cell center by 3 * spriteGap and a
                            // quarter of the cell height below its middle. The highlighted frame
                            // lifts it by spriteGap and the normal frame by 3 * spriteGap.
                            this.font.drawText(g, levelNumText.toCharArray(), (((this.slideX + this.pageOffset) + this.levelRects[j].centerX()) + (3 * spriteGap)) + cursorShift, (((this.levelRects[j].centerY() + (this.levelRects[j].height >> 2)) + (-(this.font.getHeight() >> 1))) - spriteGap) + lineAdj, 17);
                        } else {
                            switch (GameTables.getType(index)) {
                                case 0:
                                    this.levelSprite.setFrame(2);
                                    break;
                                case 1:
                                    this.levelSprite.setFrame(0);
                                    break;
                                case 2:
                                    this.levelSprite.setFrame(1);
                                    break;
                                default:
                                    this.levelSprite.setFrame(0);
                                    break;
                            }
                            this.levelSprite.setPosition(this.slideX + this.pageOffset + this.levelRects[j].x + cursorShift, this.levelRects[j].y);
                            this.levelSprite.paint(g);
                            String levelNumText2 = (index + 1) + "";
                            this.font.drawText(g, levelNumText2.toCharArray(), (((this.slideX + this.pageOffset) + this.levelRects[j].centerX()) + (3 * spriteGap)) + cursorShift, (((this.levelRects[j].centerY() + (this.levelRects[j].height >> 2)) + (-(this.font.getHeight() >> 1))) - (3 * spriteGap)) + lineAdj, 17);
                            // The star is centered slightly right of the cell center near the top
                            // quarter of the cell; the top-center anchor (17) centers it on that
                            // x.
                            if (this.starred[index]) {
                                g.drawImage(this.starImage, this.slideX + this.pageOffset + this.levelRects[j].centerX() + (this.starImage.getWidth() >> 3) + cursorShift, (this.levelRects[j].y + (this.levelRects[j].height >> 2)) - (this.starImage.getHeight() >> 3) - lineAdj, 17);
                            }
                        }
                    } else {
                        switch (GameTables.getType(index)) {
                            case 0:
                                this.levelSprite.setFrame(5);
                                break;
                            case 1:
                                this.levelSprite.setFrame(3);
                                break;
                            case 2:
                                this.levelSprite.setFrame(4);
                                break;
                            default:
                                this.levelSprite.setFrame(0);
                                break;
                        }
                        this.levelSprite.setPosition(this.slideX + this.pageOffset + this.levelRects[j].x + cursorShift, this.levelRects[j].y);
                        this.levelSprite.paint(g);
                    }
                }
                // The popup draws over the grid. Page arrows are hidden while it is open, and also
                // after a level has been started.
                if (this.inLevelView) {
                    drawBackButton(g);
                }
                if (!this.inLevelView && !this.gameOver) {
                    drawScrollArrows(g);
                }
                if (this.inLevelView) {
                    drawPopup(g);
                    break;
                }
                break;
        }
        // Corner buttons are drawn after the mode content so that they stay on top and do not
        // slide with slideX.
        switch (this.mode) {
            case 1:
                drawNavButton(g, 0, 7);
                drawNavButton(g, 1, 4);
                break;
            case 2:
            case 3:
                drawNavButton(g, 1, 4);
                break;
            case 4:
            case 6:
                drawNavButton(g, 0, 7);
                drawNavButton(g, 1, 8);
                break;
            case 5:
                // After a level start, the lower panel and finish text replace the buttons. Large
                // screens use the big font and small screens the small one.
                if (this.showingDone) {
                    MenuLayout.drawLower(g, 0, false);
                    if (GameCanvas.screenWidth >= 240 && GameCanvas.screenHeight >= 320) {
                        this.bigFont.drawText(g, Resources.texts[0].getString(12).toCharArray(), GameCanvas.screenWidth >> 1, this.textRect.centerY() - (this.bigFont.getHeight() >> 1), 17);
                    } else {
                        this.font.drawText(g, Resources.texts[0].getString(12).toCharArray(), GameCanvas.screenWidth >> 1, this.textRect.centerY() - (this.font.getHeight() >> 1), 17);
                    }
                } else if (this.autoRight || this.autoLeft) {
                    // While a timed script runs, no corner buttons are shown, matching handleKey
                    // ignoring input.
                    return;
                } else {
                    // The left button is offered only on the plain grid with an open level under
                    // the cursor; otherwise only the right one appears.
                    if (this.inLevelView || this.gameOver || this.solved[this.levelIndex]) {
                        drawNavButton(g, 1, 4);
                    } else {
                        drawNavButton(g, 0, 7);
                        drawNavButton(g, 1, 4);
                    }
                }
                break;
        }
    }

    private void drawBackground(Graphics g) {
        g.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * The back button is hidden during any mode transition or popup slide, and it bobs sideways
     * with half of bobOffset.
     */
    private void drawBackButton(Graphics g) {
        if (!this.fadingOut && !this.fadingIn && !this.fadeHold && !this.slidingOut && !this.slidingIn && !this.slideHold) {
            g.drawImage(this.backImage, this.backRects[0].x + (this.bobOffset >> 1), this.backRects[0].y, 20);
            this.font.drawText(g, this.backText.toCharArray(), this.backRects[0].centerX() + (this.bobOffset >> 1), this.backRects[0].centerY() - (this.font.getHeight() >> 1), 17);
        }
    }

    /**
     * Mode 0, 4 and 6 get an empty title. The title baseline moves down 2 px on 480x640 and larger
     * screens and 1 px on 240x320 and larger ones.
     */
    private void drawTitle(Graphics g) {
        String title = "";
        if (this.mode == 1) {
            title = this.menuTitle;
        } else if (this.mode == 3) {
            title = this.aboutTitle;
        } else if (this.mode == 2) {
            title = this.levelsTitle;
        } else if (this.mode == 5) {
            title = this.levelTitle;
        }
        int titleY = MenuLayout.textY - (this.font.getHeight() >> 1);
        if (GameCanvas.screenWidth >= 480 && GameCanvas.screenHeight >= 640) {
            titleY += 2;
        } else if (GameCanvas.screenWidth >= 240 && GameCanvas.screenHeight >= 320) {
            titleY++;
        }
        if (this.mode == 5) {
            // On the grid the title carries the one-based page number and moves with the page
            // slide. For page 0 it shows the level title followed by " 1".
            this.font.drawText(g, (title + " " + (this.page + 1)).toCharArray(), this.slideX + this.pageOffset + (GameCanvas.screenWidth >> 1), titleY, 17);
        } else {
            this.font.drawText(g, title.toCharArray(), this.slideX + (GameCanvas.screenWidth >> 1), titleY, 17);
        }
    }

    private void drawPanel(Graphics g, boolean showHeader) {
        MenuLayout.drawPanel(g, this.slideX + this.pageOffset, showHeader);
    }

    private void drawSidePanel(Graphics g) {
        MenuLayout.drawLower(g, this.slideX + this.pageOffset, true);
    }

    /**
     * Lays out the popup top to bottom: the level title, the medal sprite, the wrapped hint text,
     * a row of star frames for kind 1, and a footer with the best value and a star icon. All rows
     * are centered on the popup's sliding center.
     */
    private void drawPopup(Graphics g) {
        int lineY;
        if (this.inLevelView) {
            MenuLayout.drawUpper(g, this.slideX + this.pageOffset + this.slideOffset, false);
            int centerX = this.slideOffset + this.textRect.centerX();
            // The space left after the fixed rows is split into 5 equal gaps. For example, a 200
            // px rect minus 2 * 20 big-font, 48 medal, 14 font and 16 star pixels leaves 82, so
            // each gap is 16.
            int spacing = (((this.textRect.height - (this.bigFont.getHeight() << 1)) - this.medalSprite.getHeight()) - this.font.getHeight()) - this.starsSprite.getHeight();
            int spacing2 = spacing / 5;
            int rowY = this.textRect.y;
            if (this.lines[0] != null) {
                this.bigFont.drawText(g, this.lines[0].toCharArray(), centerX, rowY, 17);
            }
            int rowY2 = rowY + this.bigFont.getHeight() + spacing2;
            // FrameTable.medalFrames maps medalKind to a sprite frame, so medalKind must be a
            // valid index into that table.
            this.medalSprite.setFrame(FrameTable.medalFrames[this.medalKind]);
            this.medalSprite.setPosition(centerX - (this.medalSprite.getWidth() >> 1), rowY2);
            this.medalSprite.paint(g);
            // Kind 1 writes the multiplier, such as "3X", over the medal, slightly left of center
            // and a little above its middle.
            if (this.medalKind == 1) {
                String multiplierText = this.starCount + "X";
                this.font.drawText(g, multiplierText.toCharArray(), (centerX - (this.font.getWidth(multiplierText.toCharArray()) >> 1)) - (this.medalSprite.getWidth() >> 5), ((rowY2 + (this.medalSprite.getHeight() >> 1)) - (this.medalSprite.getHeight() >> 4)) - (this.medalSprite.getHeight() >> 6), 20);
            }
            int rowY3 = rowY2 + this.medalSprite.getHeight() + spacing2;
            // The text row moves up into the gap above it: by 1.25 gaps for kind 2 and by half a
            // gap otherwise.
            if (this.medalKind == 2) {
                lineY = rowY3 - (spacing2 + (spacing2 >> 2));
            } else {
                lineY = rowY3 - (spacing2 >> 1);
            }
            if (this.medalKind == 1) {
                // These nudges only apply when the hint was wrapped with the small font. Kind 1
                // with two or more lines on larger screens moves up half a gap more, and kind 2
                // with at most two lines moves down half a line.
                if (GameCanvas.screenWidth >= 240 && GameCanvas.screenHeight >= 320 && this.textBlock.getLineHeight() == this.font.getHeight() && this.textBlock.getLineCount() >= 2) {
                    lineY -= spacing2 >> 1;
                }
            } else if (this.medalKind == 2 && this.textBlock.getLineHeight() == this.font.getHeight() && this.textBlock.getLineCount() <= 2) {
                lineY += this.font.getHeight() >> 1;
            }
            if (this.textBlock != null) {
                for (int i = 0; i < this.textBlock.getLineCount(); i++) {
                    // The wrapped block may use either font, since buildText picks one by screen
                    // size. Comparing line heights decides which font draws it and how far each
                    // line advances.
                    if (this.textBlock.getLineHeight() == this.font.getHeight()) {
                        this.font.drawText(g, this.textBlock.getLine(i).toCharArray(), centerX, lineY, 17);
                        lineY += this.font.getHeight();
                    } else {
                        this.bigFont.drawText(g, this.textBlock.getLine(i).toCharArray(), centerX, lineY, 17);
                        lineY += this.bigFont.getHeight();
                    }
                }
            }
            if (this.medalKind == 1) {
                // The star row is centered as a whole: its left edge is centerX minus half of
                // frame width times pattern length, and it sits where the text rows ended.
                int starX = centerX - ((this.starsSprite.getWidth() * this.medalIndices.length) >> 1);
                for (int i2 = 0; i2 < this.medalIndices.length; i2++) {
                    this.starsSprite.setFrame(FrameTable.starFrames[this.medalIndices[i2]]);
                    this.starsSprite.setPosition(starX, lineY);
                    this.starsSprite.paint(g);
                    starX += this.starsSprite.getWidth();
                }
            }
            if (this.lines[2] != null) {
                // The footer text and the star icon are centered together on the popup. The text
                // is left-anchored at the group's left edge and the icon sits at its right edge,
                // vertically centered on the text line.
                int footerY = this.textRect.bottom() - this.bigFont.getHeight();
                int footerWidth = this.bigFont.getWidth(this.lines[2].toCharArray()) + this.starImage.getWidth() + (this.starImage.getWidth() >> 3);
                this.bigFont.drawText(g, this.lines[2].toCharArray(), centerX - (footerWidth >> 1), footerY, 20);
                int iconX = (centerX + (footerWidth >> 1)) - this.starImage.getWidth();
                int iconY = footerY + ((this.bigFont.getHeight() >> 1) - (this.starImage.getHeight() >> 1));
                g.drawImage(this.starImage, iconX, iconY, 20);
            }
        }
    }

    /**
     * Draws scroll hints for mode 2 and page arrows for mode 5; other modes draw none.
     */
    private void drawScrollArrows(Graphics g) {
        switch (this.mode) {
            case 2:
                // The up marker shows once the text has scrolled at all. The down marker shows
                // while more text lies below the visible rect, using the same limit as the scroll
                // clamp in update.
                if (this.textBlock.getScroll() > 0) {
                    this.scrollSprite.setFrame(0);
                    this.scrollSprite.setPosition(this.slideX + this.scrollRects[0].x, this.scrollRects[0].y);
                    this.scrollSprite.paint(g);
                }
                if (this.textBlock.getScroll() < this.textBlock.getHeight() - this.textRect.height) {
                    this.scrollSprite.setFrame(1);
                    this.scrollSprite.setPosition(this.slideX + this.scrollRects[1].x, this.scrollRects[1].y);
                    this.scrollSprite.paint(g);
                    return;
                }
                return;
            case 5:
                // The left arrow appears from page 1 on and the right arrow before the last page.
                // Their swings mirror each other, since one subtracts scrollArrowOffset and the
                // other adds it.
                if (this.page > 0) {
                    g.drawImage(this.arrowImage, (this.slideX + this.scrollRects[0].x) - this.scrollArrowOffset, this.scrollRects[0].y, 20);
                    this.pointerSprite.setFrame(5);
                    this.pointerSprite.setPosition((this.slideX + this.scrollRects[0].x) - this.scrollArrowOffset, this.scrollRects[0].y);
                    this.pointerSprite.paint(g);
                }
                if (this.page < this.pageCount - 1) {
                    g.drawImage(this.arrowImage, this.slideX + this.scrollRects[1].x + this.scrollArrowOffset, this.scrollRects[1].y, 20);
                    this.pointerSprite.setFrame(6);
                    this.pointerSprite.setPosition((this.slideX + this.scrollRects[1].x) + this.scrollArrowOffset, this.scrollRects[1].y);
                    this.pointerSprite.paint(g);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the button background in the chosen corner and centers the pointer sprite frame on it;
     * the frame number picks the icon.
     */
    private void drawNavButton(Graphics g, int index, int frame) {
        g.drawImage(this.arrowImage, this.navRects[index].x, this.navRects[index].y, 20);
        this.pointerSprite.setFrame(frame);
        this.pointerSprite.setPosition(this.navRects[index].centerX() - (this.pointerSprite.getWidth() >> 1), this.navRects[index].centerY() - (this.pointerSprite.getHeight() >> 1));
        this.pointerSprite.paint(g);
    }

    /**
     * Input is ignored while paused or during a mode transition. Without this, a second
     * transitionTo could restart the phases in the middle of a slide.
     */
    @Override
    public final void handleKey(int key) {
        if (this.canvas.isPaused()) {
            return;
        }
        if (this.fadingOut || this.fadingIn || this.fadeHold) {
            return;
        }
        if (this.exiting) {
            // Key 5 or key -21 closes the overlay, rebuilds text for the current mode, and
            // restarts the music if sound is on. Other keys are ignored while the overlay is up.
            if (Input.isHeld(5) || Input.isPressed(-21)) {
                if (this.exiting) {
                    this.exiting = false;
                    buildText();
                    if (Settings.soundOn) {
                        GameCanvas.soundPlayer.stop();
                        GameCanvas.soundPlayer.play(0, -1);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        switch (this.mode) {
            case 0:
                // On the title screen, key 5 opens the level grid, key -21 opens the menu, and key
                // -22 goes back, which asks to exit.
                if (Input.isHeld(5)) {
                    transitionTo(5, this.selected);
                }
                if (Input.isPressed(-21)) {
                    transitionTo(1, 0);
                }
                if (Input.isPressed(-22)) {
                    goBack();
                    return;
                }
                return;
            case 1:
                // Codes 2 and 1 move the row down and up with wrap-around: 3 + 1 becomes 0, and 0
                // - 1 becomes 3.
                if (Input.isHeld(2)) {
                    switch (this.mode) {
                        case 1:
                            this.selected = (this.selected + 1) % 4;
                            break;
                    }
                }
                if (Input.isHeld(1)) {
                    switch (this.mode) {
                        case 1:
                            if (this.selected > 0) {
                                this.selected--;
                                break;
                            } else {
                                this.selected = 3;
                                break;
                            }
                    }
                }
                // Key 5 and key -21 both act on the highlighted row.
                if (Input.isHeld(5) || Input.isPressed(-21)) {
                    selectItem();
                }
                if (Input.isPressed(-22)) {
                    goBack();
                    return;
                }
                return;
            case 2:
            case 3:
                if (Input.isPressed(-22)) {
                    goBack();
                    return;
                }
                return;
            case 4:
                // Key -21 confirms: exitRequested makes the transition end in GameMidlet.quit
                // instead of a new screen.
                if (Input.isPressed(-21)) {
                    this.exitRequested = true;
                    transitionTo(this.mode, this.selected);
                }
                if (Input.isPressed(-22)) {
                    goBack();
                    return;
                }
                return;
            case 5:
                // The grid takes no input while a timed script runs or after a level has been
                // started.
                if (this.autoRight || this.autoLeft || this.gameOver) {
                    return;
                }
                if (!this.inLevelView) {
                    // Cursor moves are locked during a page slide, so levelIndex cannot change
                    // page again before setPage has caught up.
                    if (!this.pageSlidingNext && !this.pageSlidingPrev) {
                        // The grid is 3 columns wide: codes 3 and 4 step one cell, and codes 2 and
                        // 1 jump a row of 3. Results are clamped to 0..47, so 46 plus 3 gives 47.
                        if (Input.isHeld(3) && this.levelIndex > 0) {
                            this.levelIndex--;
                            checkPageChange();
                        }
                        if (Input.isHeld(4) && this.levelIndex < 47) {
                            this.levelIndex++;
                            checkPageChange();
                        }
                        if (Input.isHeld(2) && this.levelIndex < 47) {
                            this.levelIndex += 3;
                            if (this.levelIndex > 47) {
                                this.levelIndex = 47;
                            }
                            checkPageChange();
                        }
                        if (Input.isHeld(1) && this.levelIndex > 0) {
                            this.levelIndex -= 3;
                            if (this.levelIndex < 0) {
                                this.levelIndex = 0;
                            }
                            checkPageChange();
                        }
                        if (Input.isHeld(5) || Input.isPressed(-21)) {
                            selectItem();
                        }
                    }
                } else if (Input.isHeld(5)) {
                    selectItem();
                }
                if (Input.isPressed(-22)) {
                    goBack();
                    return;
                }
                return;
            case 6:
                // Key -21 confirms the reset; key -22 returns to the menu without deleting
                // anything.
                if (Input.isPressed(-21)) {
                    selectItem();
                }
                if (Input.isPressed(-22)) {
                    goBack();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs one step of a page slide. Forward: nudge, slide the old page left, jump to the right
     * edge and call setPage, slide in, and a closing nudge. Backward mirrors this from the other
     * side. Width 240 takes 4 updates out and 4 in.
     */
    private void updatePageSlide() {
        if (this.pageSlidingNext) {
            if (this.pageState == 0) {
                // A two-tick nudge: offset goes to slideStep and then back to 0 before the slide
                // starts.
                if (this.pageOffset == 0) {
                    this.pageOffset += this.slideStep;
                    return;
                } else {
                    this.pageOffset = 0;
                    this.pageState = 1;
                    return;
                }
            }
            if (this.pageState == 1) {
                if (this.pageOffset != (-GameCanvas.screenWidth)) {
                    this.pageOffset -= GameCanvas.screenWidth >> 2;
                    if (this.pageOffset < (-GameCanvas.screenWidth)) {
                        this.pageOffset = -GameCanvas.screenWidth;
                    }
                }
                if (this.pageOffset == (-GameCanvas.screenWidth)) {
                    this.pageState = 2;
                    return;
                }
                return;
            }
            // The page number and background change only while the grid is off screen, so the
            // switch is never visible.
            if (this.pageState == 2) {
                this.pageOffset = GameCanvas.screenWidth;
                setPage(1);
                this.pageState = 3;
                return;
            }
            if (this.pageState == 3) {
                if (this.pageOffset != 0) {
                    this.pageOffset -= GameCanvas.screenWidth >> 2;
                    if (this.pageOffset < 0) {
                        this.pageOffset = 0;
                    }
                }
                if (this.pageOffset == 0) {
                    this.pageState = 4;
                    return;
                }
                return;
            }
            if (this.pageState == 4) {
                // The closing nudge ends the slide and returns pageState to idle (-1), which lets
                // input and checkPageChange start another one.
                if (this.pageOffset == 0) {
                    this.pageOffset += this.slideStep;
                    return;
                } else {
                    this.pageOffset = 0;
                    this.pageState = -1;
                    this.pageSlidingNext = false;
                    return;
                }
            }
            return;
        }
        // The backward slide uses the same five phases with signs flipped: out to the right, jump
        // to -screenWidth, and in from the left.
        if (this.pageSlidingPrev) {
            if (this.pageState == 0) {
                if (this.pageOffset == 0) {
                    this.pageOffset -= this.slideStep;
                    return;
                } else {
                    this.pageOffset = 0;
                    this.pageState = 1;
                    return;
                }
            }
            if (this.pageState == 1) {
                if (this.pageOffset != GameCanvas.screenWidth) {
                    this.pageOffset += GameCanvas.screenWidth >> 2;
                    if (this.pageOffset > GameCanvas.screenWidth) {
                        this.pageOffset = GameCanvas.screenWidth;
                    }
                }
                if (this.pageOffset == GameCanvas.screenWidth) {
                    this.pageState = 2;
                    return;
                }
                return;
            }
            if (this.pageState == 2) {
                this.pageOffset = -GameCanvas.screenWidth;
                setPage(-1);
                this.pageState = 3;
                return;
            }
            if (this.pageState == 3) {
                if (this.pageOffset != 0) {
                    this.pageOffset += GameCanvas.screenWidth >> 2;
                    if (this.pageOffset > 0) {
                        this.pageOffset = 0;
                    }
                }
                if (this.pageOffset == 0) {
                    this.pageState = 4;
                    return;
                }
                return;
            }
            if (this.pageState == 4) {
                if (this.pageOffset == 0) {
                    this.pageOffset -= this.slideStep;
                } else {
                    this.pageOffset = 0;
                    this.pageState = -1;
                    this.pageSlidingPrev = false;
                }
            }
        }
    }

    /**
     * delta 0 derives the page from levelIndex, for example level 25 gives page 2. A negative or
     * positive delta steps one page and stays inside 0..pageCount-1.
     */
    private void setPage(int delta) {
        if (delta == 0) {
            this.page = this.levelIndex / 12;
        } else if (delta < 0) {
            if (this.page > 0) {
                this.page--;
            }
        } else if (delta > 0 && this.page < this.pageCount - 1) {
            this.page++;
        }
        this.shownPage = this.page;
        Graphics g = this.backBuffer.getGraphics();
        // Draws the page's background image once for each x from 0 to width-1. For an opaque
        // image, each column ends up showing the image's first pixel column, since the draw at i =
        // x is the last to cover column x. Pages from 3 up use image 7.
        for (int i = 0; i < GameCanvas.screenWidth; i++) {
            if (this.page == 0) {
                g.drawImage(Resources.images[4], i, 0, 20);
            } else if (this.page == 1) {
                g.drawImage(Resources.images[5], i, 0, 20);
            } else if (this.page == 2) {
                g.drawImage(Resources.images[6], i, 0, 20);
            } else {
                g.drawImage(Resources.images[7], i, 0, 20);
            }
        }
    }

    /**
     * Starts a page slide when levelIndex has left the page last drawn, for example moving from 11
     * to 12 slides forward. While a slide is already running, the request is dropped.
     */
    private void checkPageChange() {
        int targetPage = this.levelIndex / 12;
        if (this.shownPage != targetPage) {
            if (this.shownPage < targetPage) {
                if (!this.pageSlidingNext && !this.pageSlidingPrev) {
                    this.pageSlidingPrev = false;
                    this.pageSlidingNext = true;
                    this.pageState = 0;
                    return;
                }
                return;
            }
            if (this.shownPage > targetPage && !this.pageSlidingNext && !this.pageSlidingPrev) {
                this.pageSlidingNext = false;
                this.pageSlidingPrev = true;
                this.pageState = 0;
            }
        }
    }

    @Override
    public final void handleKeyRelease() {
        if (this.canvas.isPaused()) {
            return;
        }
    }

    /**
     * Frees everything the scene loaded and stops the music.
     */
    @Override
    public final void release() {
        Resources.unloadAll();
        GameCanvas.soundPlayer.stop();
    }

    /**
     * Loads the text bank, two fonts, ten images and seven sprites. It then computes every layout
     * rect from their sizes and the screen size, and arms the opening slide-in, so it must run
     * before the first update or paint.
     */
    @Override
    public final void init() {
        Resources.loadTexts(0);
        Resources.loadFonts(new int[]{0, 1});
        this.font = Resources.fonts[0];
        this.bigFont = Resources.fonts[1];
        Resources.loadImages(new int[]{2, 1, 8, 9, 10, 12, 4, 5, 6, 7});
        // The back buffer is sized to the screen once, and later repaints reuse it.
        this.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = this.backBuffer.getGraphics();
        for (int i = 0; i < GameCanvas.screenWidth; i++) {
            g.drawImage(Resources.images[4], i, 0, 20);
        }
        this.titleImage = Resources.images[2];
        this.headerImage = Resources.images[1];
        this.arrowImage = Resources.images[8];
        this.backImage = Resources.images[9];
        this.itemImage = Resources.images[10];
        this.starImage = Resources.images[12];
        Resources.loadSprites(new int[]{2, 4, 6, 7, 9, 8, 17});
        this.pointerSprite = Resources.sprites[2];
        this.scrollSprite = Resources.sprites[4];
        this.medalSprite = Resources.sprites[9];
        this.levelSprite = Resources.sprites[8];
        this.starsSprite = Resources.sprites[17];
        this.selected = 0;
        // MenuLayout must be laid out before the rects below, which read its positions such as
        // footerTextY.
        MenuLayout.layout(false);
        MenuLayout.layoutLower();
        MenuLayout.layoutUpper();
        // The logo is centered vertically in the area above the bottom button row.
        this.logoY = ((GameCanvas.screenHeight - this.arrowImage.getHeight()) >> 1) + (-(this.titleImage.getHeight() >> 1));
        int menuX = (-(this.itemImage.getWidth() >> 1)) + (GameCanvas.screenWidth >> 1);
        // The back button sits in the bottom row, lifted by a sixteenth of the button height.
        int navY = (GameCanvas.screenHeight - this.arrowImage.getHeight()) - (this.arrowImage.getHeight() >> 4);
        this.backRects = new Rect[1];
        this.backRects[0] = new Rect((-(this.backImage.getWidth() >> 1)) + (GameCanvas.screenWidth >> 1), navY, this.backImage.getWidth(), this.backImage.getHeight());
        // The four menu rows are centered on footerTextY. With 32 px rows, the gap is 8 + 2 = 10,
        // the block is 128 + 30 = 158, and the top is footerTextY - 79 - 2.
        int spacing = (this.itemImage.getHeight() >> 2) + (this.itemImage.getHeight() >> 4);
        int totalHeight = (this.itemImage.getHeight() << 2) + (spacing * 3);
        int startY = (MenuLayout.footerTextY - (totalHeight >> 1)) - (this.itemImage.getHeight() >> 4);
        this.menuRects = new Rect[4];
        for (int i2 = 0; i2 < 4; i2++) {
            this.menuRects[i2] = new Rect(menuX, startY + (i2 * (this.itemImage.getHeight() + spacing)), this.itemImage.getWidth(), this.itemImage.getHeight());
        }
        if (this.navRects == null) {
            this.navRects = new Rect[2];
        }
        this.navRects[0] = new Rect(0, GameCanvas.screenHeight - this.arrowImage.getHeight(), this.arrowImage.getWidth(), this.arrowImage.getHeight());
        this.navRects[1] = new Rect(GameCanvas.screenWidth - this.arrowImage.getWidth(), GameCanvas.screenHeight - this.arrowImage.getHeight(), this.arrowImage.getWidth(), this.arrowImage.getHeight());
        // buildText reads Resources directly in every branch except the level popup. That branch
        // needs the labels set below and runs only once inLevelView is true.
        buildText();
        this.backText = Resources.texts[0].getString(6);
        this.menuTitle = Resources.texts[0].getString(7);
        this.aboutTitle = Resources.texts[0].getString(9);
        this.levelsTitle = Resources.texts[0].getString(8);
        this.levelTitle = Resources.texts[0].getString(137);
        this.levelPrefix = Resources.texts[0].getString(17);
        this.bestLabel = Resources.texts[0].getString(138);
        this.scoreLabel = Resources.texts[0].getString(139);
        this.starsLabel = Resources.texts[0].getString(140);
        // Small screens use different text ids for the two popup hints.
        if (GameCanvas.screenWidth >= 240 && GameCanvas.screenHeight >= 320) {
            this.hintOne = Resources.texts[0].getString(141);
            this.hintTwo = Resources.texts[0].getString(142);
        } else {
            this.hintOne = Resources.texts[0].getString(141000);
            this.hintTwo = Resources.texts[0].getString(142000);
        }
        // The first screen starts a full width to the right and slides in through fadingOut.
        this.slideX = GameCanvas.screenWidth;
        if (this.slideStep == 0) {
            // Computed only once, at least 1. Width 240 gives 2; width 480 gives 4.
            this.slideStep = GameCanvas.screenWidth / 120;
            if (this.slideStep < 1) {
                this.slideStep = 1;
            }
        }
        this.fadingOut = true;
        this.fadingIn = false;
        this.fadeHold = false;
        this.inLevelView = false;
        // The popup starts off to the right with no slide running, ready for beginSlide.
        this.slideOffset = GameCanvas.screenWidth;
        this.slidingIn = false;
        this.slidingOut = false;
        this.slideHold = false;
        if (Settings.soundOn) {
            GameCanvas.soundPlayer.stop();
            GameCanvas.soundPlayer.play(0, -1);
        }
    }

    /**
     * Sets the exit overlay. paint then draws only the overlay, and update only advances a
     * transition already under way, until handleKey closes it.
     */
    @Override
    public final void showExit() {
        GameCanvas.soundPlayer.stop();
        this.exiting = true;
    }

    @Override
    public final void resume() {
    }

    /**
     * Rebuilds text and layout for the current mode. paint assumes the lines, textBlock, textRect
     * and scrollRects entries set here, so it must run after every mode change and whenever the
     * popup opens.
     */
    private void buildText() {
        switch (this.mode) {
            case 0:
                return;
            case 1:
                // Four menu labels. The first one gets text id 18 or 19 appended according to the
                // current sound setting.
                this.lines = new String[4];
                this.lines[0] = Resources.texts[0].getString(11);
                if (Settings.soundOn) {
                    StringBuffer append = new StringBuffer().append(this.lines[0]).append(" ");
                    String str = Resources.texts[0].getString(18);
                    this.lines[0] = append.append(str).toString();
                } else {
                    StringBuffer append2 = new StringBuffer().append(this.lines[0]).append(" ");
                    String str2 = Resources.texts[0].getString(19);
                    this.lines[0] = append2.append(str2).toString();
                }
                this.lines[1] = Resources.texts[0].getString(8);
                this.lines[2] = Resources.texts[0].getString(14);
                this.lines[3] = Resources.texts[0].getString(9);
                return;
            case 2:
                this.lines = new String[1];
                // Three texts are joined with one blank line, then two blank lines, and wrapped as
                // a single block.
                this.lines[0] = new StringBuffer().append(Resources.texts[0].getString(105)).append("\n\n").toString();
                StringBuffer append3 = new StringBuffer().append(this.lines[0]);
                String str3 = Resources.texts[0].getString(106);
                this.lines[0] = new StringBuffer().append(append3.append(str3).toString()).append("\n\n\n").toString();
                StringBuffer append4 = new StringBuffer().append(this.lines[0]);
                String str4 = Resources.texts[0].getString(107);
                this.lines[0] = append4.append(str4).toString();
                // The text fills 7/8 of the layout width; for example, 200 becomes 175.
                int textWidth = MenuLayout.textWidth - (MenuLayout.textWidth >> 3);
                this.textBlock = new TextBlock(this.bigFont);
                this.textBlock.wrap(this.lines[0], textWidth);
                int extra = this.scrollSprite.getHeight() >> 2;
                int textX = (-(textWidth >> 1)) + MenuLayout.centerX;
                // The visible height leaves room for three scroll-marker heights and the margins,
                // and the rect is centered on footerTextY. The up marker sits just below footerY
                // and the down marker just above footerSpacing.
                int textHeight = ((MenuLayout.textHeight - (MenuLayout.textWidth >> 5)) - (this.scrollSprite.getHeight() * 3)) - (extra << 1);
                int textY = (MenuLayout.footerTextY - (textHeight >> 1)) + (extra >> 1);
                this.textRect = new Rect(textX, textY, textWidth, textHeight);
                int arrowX = (-(this.scrollSprite.getWidth() >> 1)) + MenuLayout.centerX;
                if (this.scrollRects == null) {
                    this.scrollRects = new Rect[2];
                }
                this.scrollRects[0] = new Rect(arrowX, (MenuLayout.footerY + (this.scrollSprite.getHeight() >> 1)) + extra, this.scrollSprite.getWidth(), this.scrollSprite.getHeight());
                this.scrollRects[1] = new Rect(arrowX, (MenuLayout.footerSpacing - this.scrollSprite.getHeight()) - (this.scrollSprite.getHeight() >> 1), this.scrollSprite.getWidth(), this.scrollSprite.getHeight());
                return;
            case 3:
                this.lines = new String[2];
                // The name and version come from the application descriptor properties, shown in
                // upper case.
                this.lines[0] = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Name").toUpperCase();
                this.lines[1] = new StringBuffer().append(Resources.texts[0].getString(20)).append(" ").append(((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version").toUpperCase()).toString();
                int textWidth2 = MenuLayout.textWidth - (MenuLayout.textWidth >> 3);
                // The text rect holds one small and one big line. It is placed so that the header,
                // this text and three small lines are centered together on footerTextY.
                int aboutTextHeight = this.font.getHeight() + this.bigFont.getHeight();
                int aboutBlockHeight = this.headerImage.getHeight() + aboutTextHeight + (this.font.getHeight() * 3);
                int bottomPos = (MenuLayout.footerTextY + (aboutBlockHeight >> 1)) - aboutTextHeight;
                this.textRect = new Rect((-(textWidth2 >> 1)) + (GameCanvas.screenWidth >> 1), bottomPos, textWidth2, aboutTextHeight);
                return;
            case 4:
            case 6:
                this.lines = new String[1];
                switch (this.mode) {
                    case 4:
                        this.lines[0] = Resources.texts[0].getString(2);
                        break;
                    case 6:
                        this.lines[0] = Resources.texts[0].getString(134);
                        break;
                }
                // A single message wrapped to 7/8 of the layout width, with its rect as tall as
                // the wrapped text and centered vertically on lowerHeight.
                int popupFactor = MenuLayout.textWidth - (MenuLayout.textWidth >> 3);
                this.textBlock = new TextBlock(this.font);
                this.textBlock.wrap(this.lines[0], popupFactor);
                int popupHeight = this.textBlock.getHeight();
                int popupY = MenuLayout.lowerHeight - (popupHeight >> 1);
                this.textRect = new Rect((-(popupFactor >> 1)) + (GameCanvas.screenWidth >> 1), popupY, popupFactor, popupHeight);
                return;
            case 5:
                // The popup for levelIndex. GameTables supplies the type, best value, and either a
                // discount for type 0 or a multiplier and star pattern for type 1; other types get
                // a fixed hint.
                if (this.inLevelView) {
                    this.lines = new String[3];
                    this.lines[0] = new StringBuffer().append(this.levelPrefix).append(" ").append(this.levelIndex + 1).toString();
                    this.medalKind = GameTables.getType(this.levelIndex);
                    this.bestValue = GameTables.getCost(this.levelIndex);
                    switch (this.medalKind) {
                        case 0:
                            this.scoreValue = GameTables.getDiscount(this.levelIndex);
                            break;
                        case 1:
                            this.starCount = GameTables.getMultiplier(this.levelIndex);
                            this.medalIndices = GameTables.getStarPattern(GameTables.getPatternId(this.levelIndex));
                            break;
                    }
                    if (this.medalKind == 0) {
                        this.lines[1] = new StringBuffer().append(this.scoreLabel).append(" ").append(this.scoreValue).append("\n").append(this.starsLabel).toString();
                    } else if (this.medalKind == 1) {
                        this.lines[1] = this.hintOne;
                    } else {
                        this.lines[1] = this.hintTwo;
                    }
                    this.lines[2] = new StringBuffer().append(this.bestLabel).append(": ").append(this.bestValue).toString();
                    int popupFactor2 = MenuLayout.textWidth - (MenuLayout.textWidth >> 3);
                    // Large screens wrap the hint with the small font at 9/8 of the popup width.
                    // Small screens use the big font at 5/4 of it, so drawPopup has to check which
                    // font was used.
                    if (GameCanvas.screenWidth >= 240 && GameCanvas.screenHeight >= 320) {
                        this.textBlock = new TextBlock(this.font);
                        this.textBlock.wrap(this.lines[1], popupFactor2 + (popupFactor2 >> 3));
                    } else {
                        this.textBlock = new TextBlock(this.bigFont);
                        this.textBlock.wrap(this.lines[1], popupFactor2 + (popupFactor2 >> 2));
                    }
                    // The popup rect is centered vertically on upperHeight, with its height taken
                    // from upperLabelHeight less a small margin.
                    int popupHeight2 = MenuLayout.upperLabelHeight - (MenuLayout.textWidth >> 7);
                    int popupY2 = MenuLayout.upperHeight - (popupHeight2 >> 1);
                    this.textRect = new Rect((-(popupFactor2 >> 1)) + (GameCanvas.screenWidth >> 1), popupY2, popupFactor2, popupHeight2);
                    return;
                }
                // For the grid, cells are placed first, then the stored level state is loaded,
                // which may move levelIndex, and then setPage(0) selects that level's page.
                initLevelGrid();
                loadLevelState();
                setPage(0);
                return;
            default:
                return;
        }
    }

    /**
     * Acts on the current choice: menu rows open screens, the exit confirmation quits, and the
     * grid opens or starts a level. The reset confirmation wipes the saved data.
     */
    private void selectItem() {
        switch (this.mode) {
            case 1:
                switch (this.selected) {
                    case 0:
                        // Toggles sound, enabling or disabling the player together with the
                        // setting, and rebuilds only the first label. The screen stays the same.
                        if (!Settings.soundOn) {
                            if (!Settings.soundOn) {
                                Settings.soundOn = true;
                                GameCanvas.soundPlayer.setEnabled(true);
                                GameCanvas.soundPlayer.play(0, -1);
                            }
                        } else if (Settings.soundOn) {
                            Settings.soundOn = false;
                            GameCanvas.soundPlayer.stop();
                            GameCanvas.soundPlayer.setEnabled(false);
                        }
                        this.lines[0] = Resources.texts[0].getString(11);
                        if (Settings.soundOn) {
                            StringBuffer append = new StringBuffer().append(this.lines[0]).append(" ");
                            String str = Resources.texts[0].getString(18);
                            this.lines[0] = append.append(str).toString();
                            return;
                        } else {
                            StringBuffer append2 = new StringBuffer().append(this.lines[0]).append(" ");
                            String str2 = Resources.texts[0].getString(19);
                            this.lines[0] = append2.append(str2).toString();
                            return;
                        }
                    // Each row opens its screen and passes its own row index, so going back
                    // restores the same highlight.
                    case 1:
                        transitionTo(2, this.selected);
                        return;
                    case 2:
                        transitionTo(6, this.selected);
                        return;
                    case 3:
                        transitionTo(3, this.selected);
                        return;
                    default:
                        return;
                }
            case 4:
                this.exitRequested = true;
                transitionTo(this.mode, this.selected);
                return;
            case 5:
                // Locked levels do nothing. The first press on an open level opens its popup. A
                // press while the popup is at rest sets gameOver and closes it, and updateSlide
                // then moves on to mode 7.
                if (!this.solved[this.levelIndex]) {
                    if (!this.inLevelView) {
                        this.inLevelView = true;
                        buildText();
                        beginSlide();
                        return;
                    } else if (!this.slidingOut && !this.slidingIn && !this.slideHold) {
                        this.gameOver = true;
                        this.slidingIn = true;
                        this.slideHold = true;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 6:
                // Deletes stores 1, 2 and 3, then loadRecords recreates store 1 with reset scores
                // before the menu returns with the reset row highlighted.
                ConfigStore.openStore(1);
                ConfigStore.stores[1].delete();
                ConfigStore.closeStore(1);
                ConfigStore.openStore(2);
                ConfigStore.stores[2].delete();
                ConfigStore.closeStore(2);
                ConfigStore.openStore(3);
                ConfigStore.stores[3].delete();
                ConfigStore.closeStore(3);
                loadRecords();
                transitionTo(1, 2);
                return;
            default:
                return;
        }
    }

    /**
     * Maps each screen to its parent. The title goes to the exit confirmation, the menu and exit
     * confirmation go to the title, and the other screens return to the menu with the row that
     * opened them.
     */
    private void goBack() {
        switch (this.mode) {
            case 0:
                transitionTo(4, this.selected);
                return;
            case 1:
                transitionTo(0, this.selected);
                return;
            case 2:
                transitionTo(1, 1);
                return;
            case 3:
                transitionTo(1, 3);
                return;
            case 4:
                transitionTo(0, this.selected);
                return;
            case 5:
                // Ignored while the popup is sliding. An open popup slides away, and otherwise the
                // grid returns to the title.
                if (!this.slidingOut && !this.slidingIn && !this.slideHold) {
                    if (this.inLevelView) {
                        this.slidingIn = true;
                        this.slideHold = true;
                        return;
                    } else {
                        transitionTo(0, this.selected);
                        return;
                    }
                }
                return;
            case 6:
                transitionTo(1, 2);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a 3-column, 4-row grid of sprite-sized cells centered horizontally and on
     * footerTextY. It also allocates the per-level arrays and places the page arrows beside the
     * grid.
     */
    private void initLevelGrid() {
        this.levelRects = new Rect[12];
        this.scores = new int[48];
        this.solved = new boolean[48];
        this.starred = new boolean[48];
        this.pageCount = 4;
        int spriteWidth = this.levelSprite.getWidth();
        int spriteHeight = this.levelSprite.getHeight();
        this.gridGap = 0;
        // Below 240x320 the rows overlap through a negative gap: an eighth of the cell height from
        // 176x220 up, and three sixteenths below that. With 48 px cells these are -6 and -9.
        if (GameCanvas.screenWidth < 240 || GameCanvas.screenHeight < 320) {
            if (GameCanvas.screenWidth >= 176 && GameCanvas.screenHeight >= 220) {
                this.gridGap -= spriteHeight >> 3;
            } else {
                this.gridGap -= (spriteHeight >> 3) + (spriteHeight >> 4);
            }
        }
        int gridTotalWidth = spriteWidth * 3;
        // Four rows plus three gaps; with 48 px cells and gap -6 that gives 192 - 18 = 174, and
        // the grid is then lifted by an eighth of a cell.
        this.gridHeight = (spriteHeight << 2) + (3 * this.gridGap);
        this.gridX = (-(gridTotalWidth >> 1)) + (GameCanvas.screenWidth >> 1);
        this.gridY = MenuLayout.footerTextY - (this.gridHeight >> 1);
        this.gridY -= spriteHeight >> 3;
        for (int i = 0; i < 12; i++) {
            int cellX = this.gridX + ((i % 3) * spriteWidth);
            int cellY = this.gridY + ((i / 3) * (spriteHeight + this.gridGap));
            this.levelRects[i] = new Rect(cellX, cellY, spriteWidth, spriteHeight);
        }
        int arrowAreaWidth = this.arrowImage.getWidth();
        int arrowAreaHeight = this.arrowImage.getHeight();
        // The left arrow sits half the text margin in from the left edge minus its width, clamped
        // at 0, and the right arrow mirrors it. Both are centered on the grid's height.
        int arrowNavX = (MenuLayout.textX >> 1) - arrowAreaWidth;
        if (arrowNavX < 0) {
            arrowNavX = 0;
        }
        int arrowNavY = (this.gridY + (this.gridHeight >> 1)) - (arrowAreaHeight >> 1);
        if (this.scrollRects == null) {
            this.scrollRects = new Rect[2];
        }
        this.scrollRects[0] = new Rect(arrowNavX, arrowNavY, arrowAreaWidth, arrowAreaHeight);
        this.scrollRects[1] = new Rect((GameCanvas.screenWidth - arrowAreaWidth) - arrowNavX, arrowNavY, arrowAreaWidth, arrowAreaHeight);
    }

    /**
     * Loads lock, score and star state for all 48 levels and finds the highest open level. It then
     * checks whether the requested timed script still has a following level to act on.
     */
    private void loadLevelState() {
        this.lastSolved = 0;
        // Defaults used when the store has no data: every level locked, no scores, no stars.
        for (int i = 0; i < 48; i++) {
            this.solved[i] = true;
            this.scores[i] = 0;
            this.starred[i] = false;
        }
        ConfigStore.openStore(1);
        if (!ConfigStore.stores[1].exists()) {
            ConfigStore.stores[1].create();
        }
        // Stored values replace the defaults only when load reports success.
        if (ConfigStore.stores[1].load()) {
            for (int i2 = 0; i2 < 48; i2++) {
                this.solved[i2] = ConfigStore.scoresListener.isLocked(i2);
                this.scores[i2] = ConfigStore.scoresListener.getScore(i2);
                this.starred[i2] = ConfigStore.scoresListener.isStarred(i2);
            }
        }
        ConfigStore.closeStore(1);
        // Level 0 is forced open, so the scan below finds at least one open level and lastSolved
        // ends up at 0 or higher.
        this.solved[0] = false;
        // Find the highest level that is open
        int i3 = 47;
        while (i3 >= 0) {
            if (this.solved[i3]) {
                i3--;
                continue;
            }
            // A running script keeps the level index passed to the constructor; otherwise the
            // cursor starts on the highest open level.
            if (!this.autoRight && !this.autoLeft) {
                this.levelIndex = i3;
            }
            this.lastSolved = i3;
            break;
        }
        // autoRight needs a following level. At the last index it is cancelled and the cursor
        // returns to the highest open level.
        if (this.autoRight && this.levelIndex + 1 >= 48) {
            this.autoRight = false;
            this.levelIndex = this.lastSolved;
        }
        // autoLeft is cancelled when there is no following level or when that level is already
        // open, since its unlock step would have nothing to do.
        if (this.autoLeft) {
            if (this.levelIndex + 1 >= 48) {
                this.autoLeft = false;
                this.levelIndex = this.lastSolved;
            } else if (!this.solved[this.levelIndex + 1]) {
                this.autoLeft = false;
                this.levelIndex = this.lastSolved;
            }
        }
    }

    /**
     * Creates store 1 with reset scores when it does not exist yet; an existing store is left
     * untouched.
     */
    private static void loadRecords() {
        ConfigStore.openStore(1);
        if (!ConfigStore.stores[1].exists()) {
            ConfigStore.stores[1].create();
            ConfigStore.scoresListener.reset();
            ConfigStore.stores[1].save();
        }
        ConfigStore.closeStore(1);
    }
}
