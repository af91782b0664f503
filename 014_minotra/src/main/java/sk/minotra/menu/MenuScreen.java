/*
 * Runs the game's front-end menus as one screen object. The integer field screen picks which page
 * is laid out, painted and given keys: the main mode list, options, help, about, two confirmation
 * dialogs, per-mode info and a three-page grid of 48 levels. load builds assets and rectangles.
 * After that, update advances the pulse, slide and transition animations, paint draws the current
 * page from the shared fields, and keyPressed changes them. The page changes only inside
 * updateTransition, after startTransition has recorded the target: the old page slides out,
 * layoutScreen and updateBackdrop prepare the new one and it slides in, unless the game screen
 * takes over or the application exits. Scores and medals come from record store 1 and level locks
 * from store 2, and the grid animations write unlocked levels back to store 2.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.App;
import sk.minotra.Assets;
import sk.minotra.Config;
import sk.minotra.Layout;
import sk.minotra.GameCanvas;
import sk.minotra.Storage;
import sk.minotra.font.BitmapFont;
import sk.minotra.settings.Settings;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBlock;

/*
 * Screen ids: 0 main menu, 1 options, 2 help, 3 about, 4 exit confirmation,
 * 5 game mode info, 6 level grid, 7 reset confirmation, 8 start the game.
 */
public final class MenuScreen implements Screen {
    /**
     * Owning canvas. Its pause state gates update, keyPressed and keyRepeated, and it receives the
     * GameScreen when a game starts.
     */
    private GameCanvas canvas;

    // layout helpers
    private Rect[] menuRects;
    /**
     * Bottom-centre box for the navigation hint on the mode info page. It is sized from hintImage
     * and lifted a sixteenth of a soft-key height above the soft-key row.
     */
    private Rect hintRect;
    /**
     * Options-page rows: index 0 is sized to the flag sprite and indexes 1 to 4 to the list item
     * image. menuRects holds the five main-menu rows. Both are built once in load and only shifted
     * by offsetX when drawn.
     */
    private Rect[] levelRects;
    /**
     * Left and right soft-key caps in the bottom corners, each the size of navArrowImage.
     * drawLeftSoftKey and drawRightSoftKey place their labels just inside the screen next to them.
     */
    private Rect[] softKeyRects = new Rect[2];
    /**
     * Text area of the current page, rebuilt by layoutScreen. Its role changes with the page: the
     * scroll viewport on help, the wrapped message on confirmations, the panel interior on mode
     * info and the text lines on about.
     */
    private Rect contentRect;
    /**
     * Sixteen cell boxes of one grid page in row-major order. paint maps box i to level i + page *
     * 16, so the same boxes serve all three pages.
     */
    private Rect[] gridRects;
    /**
     * Two arrow boxes, left then right, or up then down on help. layoutScreen or layoutGrid
     * repositions them for whichever page is shown.
     */
    private Rect[] arrowRects = new Rect[2];
    /**
     * Level hint for the level-mode info page, wrapped in layoutScreen to the widened text width.
     */
    private TextBlock hintList;
    /**
     * Wrapped body text of the current page. The help, confirmation and mode info pages each
     * replace it with a new TextBlock in layoutScreen.
     */
    private TextBlock textList;

    // game and UI asset references
    private BitmapFont font;
    private BitmapFont smallFont;
    /**
     * Off-screen image the size of the canvas. It is filled in load, repainted by updateBackdrop
     * only when a different backdrop is needed, and copied first on every paint.
     */
    private Image background;
    private Image titleImage;
    private Image navArrowImage;
    private Image hintImage;
    private Image listItemImage;
    private Image separatorImage;
    /**
     * Shared glyph sheet for the soft-key icons and the option arrows. Its frame and position are
     * set right before each paint call.
     */
    private Sprite navSprite;
    private Sprite scrollIndicatorSprite;
    private Sprite levelArrowSprite;
    private Sprite modeIconSprite;
    private Sprite gridCellSprite;
    private Sprite itemSprite;
    private Sprite pageBadgeSprite;
    /**
     * Medal sprite, reused for the main-menu medals and the goal stars on the mode info page.
     * Frames are looked up through Config.medalFrames.
     */
    private Sprite starSprite;
    private Sprite flagSprite;

    // texts
    private String hintText;
    private String optionsTitle;
    private String aboutTitle;
    private String helpTitle;
    private String mainTitle;
    private String levelsTitle;
    private String scoreLabel;
    private String goalLabel;
    private String modeInfo0;
    private String modeInfo1;
    private String modeInfo2;
    private String modeInfo3;
    private String modeInfo4;
    /**
     * Labels of the current page, replaced by layoutScreen or buildOptionLabels. Its length
     * depends on the page: five on main and options, one or two elsewhere.
     */
    private String[] menuItems;
    /**
     * Mode info strings: 1 is the description, 2 the best-score line, 3 the goal label (with its
     * number unless the language splits it), and 4 the split-off goal number or an empty string.
     * layoutScreen fills them for page 5.
     */
    private String[] infoTexts = new String[5];

    // screen state
    private int screen;
    /**
     * Highlighted row on the list pages. It is -1 until load sets it from variant, and moveUp and
     * moveDown wrap it within 0 to 4.
     */
    private int selection = -1;
    /**
     * Current grid page, from 0 to pageCount - 1. layoutGrid sets pageCount to 3, which covers 48
     * levels at 16 per page.
     */
    private int page;
    private int pageCount;
    /**
     * Selected level, 0 to 47, on the grid. GameScreen also receives it when variant 4 starts.
     */
    private int level;
    private int gridX;
    private int gridY;
    /**
     * Mode chosen on the main menu, 0 to 4. Variant 4 is reached through the level grid; the
     * others go straight to their info page.
     */
    private int variant = 0;
    /**
     * Target page and row stored by startTransition. They are applied only once the old page has
     * slid fully off screen.
     */
    private int nextScreen = 0;
    private int nextSelection = 0;
    /**
     * Medal frame of the next goal on the mode info page, 1 to 3. It is -1 when all three goals
     * are reached, and then no stars are drawn.
     */
    private int starFrame = -1;
    /**
     * Item kinds and item counts of the selected level in variant 4, read from Config in
     * layoutScreen. Index i of both arrays describes the same item.
     */
    private byte[] itemTypes;
    private byte[] itemCounts;
    /**
     * Vertical anchors of the mode info page, computed in layoutScreen from contentRect. Level
     * mode uses hintTextY, itemsCenterY and textY; the other modes use iconY, descriptionY, scoreY
     * and goalY.
     */
    private int hintTextY = 0;
    private int itemsTopY = 0;
    private int textY = 0;
    private int iconY = 0;
    private int scoreY = 0;
    private int goalY = 0;
    private int itemsCenterY = 0;
    private int descriptionY = 0;
    /**
     * Best score of each of modes 0 to 3, and medal count of all five modes. Both are indexed by
     * variant and read from record store 1 in load.
     */
    private int[] bestScores = new int[4];
    private int[] stars = new int[5];
    /**
     * Highest unlocked level. The grid marks that cell with navArrowImage, and the animations set
     * it to -1 to drop the mark while the selection moves.
     */
    private int lastUnlocked = 0;
    /**
     * Lock flag of each level, with level 0 starting unlocked. loadProgress fills it from record
     * store 2, and the grid animations open one level at a time.
     */
    private boolean[] levelLocked = new boolean[48];
    /**
     * Set by the exit confirmation. When the outgoing slide ends, updateTransition calls App.exit
     * instead of laying out a page.
     */
    private boolean exitRequested = false;
    /**
     * Set by pause. While it is true, paint shows only the pause dialog, update only finishes a
     * running transition, and keyPressed waits for the resume keys.
     */
    private boolean paused = false;

    // pulse of the selected grid cell
    private int cellPulse = 0;
    /**
     * cellPulse swings between -cellPulseRange and +cellPulseRange, and paint shifts the selected
     * grid cell by half of it. Step and range are derived on first use.
     */
    private int cellPulseDir = -1;
    private int cellPulseStep = 0;
    private int cellPulseRange = 0;

    // transitions
    private int offsetX = 0;
    /**
     * offsetX shifts the whole page horizontally during a transition. stepSize is the small
     * overshoot applied before a slide out, after a slide in and at both ends of a grid page
     * slide.
     */
    private int stepSize = 0;
    /**
     * Transition phases: scrollingOut moves offsetX from 0 to -width, scrollingIn moves it from
     * width to 0, and settling adds a one-update nudge of stepSize. While any of them is set, key
     * presses are dropped.
     */
    private boolean scrollingIn = false;
    private boolean scrollingOut = false;
    private boolean settling = false;

    // level grid animations
    private boolean playUnlockAnimation = false;
    /**
     * Grid animations requested through the constructor. The unlock animation steps forward to the
     * next level, opens it and then opens its info page. The next animation steps forward and
     * opens the level only if it is locked, without opening the info page.
     */
    private boolean playNextAnimation = false;
    /**
     * When true, loadProgress moves level to the highest unlocked level. Going back from level
     * info to the grid clears it so the viewed level stays selected.
     */
    private boolean resumePlay = false;
    /**
     * Makes load call select once, so the menu moves straight to the next page. While it is set
     * the grid draws only its soft keys; layoutScreen clears it for level mode.
     */
    private boolean autoSelect = false;
    /**
     * Millisecond countdown and step index of the grid animations. A stage of 4 means the
     * animation has finished.
     */
    private int animTimer = 0;
    private int animStage = 0;

    // pulse of the selected menu item
    private int slideX = 0;
    /**
     * slideX pulses the selected list row and the hint. It uses the same derived step and
     * three-step range as the cell pulse.
     */
    private int slideStep = 0;
    private int slideRange = 0;
    private int slideDir = 1;

    // pulse of the page arrows
    private int pulseOffset = 0;
    /**
     * pulseOffset pushes the grid page arrows outward and back, with a range of two steps. timer
     * makes the arrows pause for one update at the inner end.
     */
    private int pulseStep = 0;
    private int pulseRange = 0;
    private int pulseDir = 1;
    private int timer = 0;

    private boolean busy = false;
    /**
     * Main-menu row remembered when options open, so goBack can restore it.
     */
    private int savedSelection = 0;

    // grid page slide
    private int slideDeltaX = 0;
    /**
     * slideDeltaX shifts the grid, its title and its panel during a page slide. slideStage runs 0
     * to 4 (nudge, slide out, page swap, slide in, nudge) and is -1 when no slide runs.
     */
    private int slideStage = -1;
    private boolean slidingLeft = false;
    private boolean slidingRight = false;
    /**
     * Index of the backdrop now painted into background, 0 to 4, matching uiImages[4] to
     * uiImages[8]. updateBackdrop compares against it to skip redundant redraws.
     */
    private int backgroundDrawn = 0;
    /**
     * Page last set by setPage. updatePageScroll compares it with the page of the selected level
     * to decide whether a slide is needed.
     */
    private int lastPage = 0;

    /*
     * Constructor for MenuScreen.
     */
    public MenuScreen(GameCanvas canvas, int screen, int level, boolean playUnlockAnimation, boolean playNextAnimation, boolean autoSelect, int variant) {
        // Stores the requested page, level and grid options, then ensures both record stores exist
        // so later reads find them. Assets and layout are left for load.
        System.out.println("\n \nSCREEN MENU");
        this.canvas = canvas;
        this.screen = screen;
        this.level = level;
        this.playUnlockAnimation = playUnlockAnimation;
        this.playNextAnimation = playNextAnimation;
        this.autoSelect = autoSelect;
        this.variant = variant;

        // Only variant 4 keeps the level passed in. For any other variant the grid jumps to the
        // highest unlocked level when it is laid out.
        if(variant != 4) {
            resumePlay = true;
        }
        loadRecords();

        // The default is set once, while Settings.soundAsked is still false: sound is on only if
        // the player supports it.
        if(!Settings.soundAsked) {
            if(GameCanvas.sound.isSupported()) {
                Settings.soundEnabled = true;
            } else {
                Settings.soundEnabled = false;
            }
            Settings.soundAsked = true;
        }
    }

    /*
     * Update the state of the MenuScreen.
     */
    public final void update(long delta) {
        // Called each frame with the elapsed milliseconds. It advances either the running
        // transition or the current page's own animation, then requests a repaint.
        if(canvas.isPaused())
            return;

        // While paused, a transition that is already running keeps advancing and page animations
        // stop. The repaint happens only when a transition moved.
        if(paused) {
            if(scrollingIn || scrollingOut || settling) {
                updateTransition();
                ((Canvas)canvas).repaint();
            }
            return;
        }

        if(!scrollingIn && !scrollingOut && !settling) {
            // Screen-specific animation logic.
            switch(screen) {
                case 0:
                    updateSlide();
                    break;
                case 1:
                    updateSlide();
                    break;
                case 2:
                    // keyRepeated lets an upward scroll go below 0; it is pulled back here on the
                    // next update.
                    if(textList.getScrollIndex() < 0)
                        textList.setScrollIndex(0);

                    break;
                case 5:
                    updateSlide();
                    break;
                // The grid has three cases. When idle it runs the page slide, the cell pulse and
                // the arrow pulse. An animation runs only between slides. A slide started by an
                // animation step is finished first at the bottom of this case.
                case 6:
                    if(!playUnlockAnimation && !playNextAnimation) {
                        if(slidingLeft || slidingRight) {
                            updateRowSlide();
                        }

                        updateCellPulse();

                        // On first run the arrow pulse is derived from the screen height: a
                        // 320-pixel height gives step 1 and range 2, a 640-pixel height step 2 and
                        // range 4.
                        if(pulseStep == 0) {
                            pulseStep = GameCanvas.height / 320;
                            if(pulseStep < 1) {
                                pulseStep = 1;
                            }
                            pulseRange = (pulseStep << 1);
                        }

                        // The inward swing stops at -pulseRange and resets timer to 0. The next
                        // update subtracts delta, finds timer at or below 0 and turns outward, so
                        // the arrows rest for one update.
                        if(pulseDir < 0) {
                            if(pulseOffset != -pulseRange) {
                                pulseOffset -= pulseStep;
                                if(pulseOffset < -pulseRange) {
                                    pulseOffset = -pulseRange;
                                }

                                if(pulseOffset == -pulseRange) {
                                    timer = 0;
                                }
                            } else {
                                timer -= delta;

                                if(timer <= 0) {
                                    pulseDir = 1;
                                }
                            }
                        } else if(pulseDir > 0) {
                            pulseOffset += pulseStep;
                            if(pulseOffset > pulseRange) {
                                pulseOffset = pulseRange;
                            }

                            if(pulseOffset == pulseRange) {
                                pulseDir = -1;
                            }
                        }
                        break;
                    }

                    // Animations advance only while no page slide runs. When stage 2 moves level
                    // onto the next page, updatePageScroll starts a slide, and the remaining
                    // stages wait until it finishes.
                    if(!slidingLeft && !slidingRight) {
                        if(playUnlockAnimation) {
                            // step through unlocking the next level
                            if(animStage < 4) {
                                animTimer -= delta;
                                if(animTimer <= 0) {
                                    animTimer = 500;
                                    switch(animStage) {
                                        case 0:
                                            // If the selection is already on the highest unlocked
                                            // level, stage 1 first clears that level's mark; at
                                            // level 47 nothing is left to open, so the animation
                                            // stops. Otherwise stage 1 is skipped.
                                            if(level == lastUnlocked) {
                                                if(level == 47) {
                                                    animStage = 4;
                                                    playUnlockAnimation = false;
                                                    break;
                                                }
                                                animStage = 1;
                                                break;
                                            }
                                            animStage = 2;
                                            break;
                                        case 1:
                                            // No cell matches -1, so paint stops drawing the
                                            // highest-unlocked mark while the selection moves on.
                                            lastUnlocked = -1;
                                            animStage = 2;
                                            break;
                                        case 2:
                                            // Steps one level forward and opens it if it was
                                            // locked, saving through saveProgress, which also
                                            // opens every lower level in the store. Example: level
                                            // 9 becomes 10, and a locked 10 is opened and saved.
                                            if(level + 1 < 48) {
                                                level++;
                                                updatePageScroll();
                                            }
                                            if(levelLocked[level]) {
                                                levelLocked[level] = false;
                                                saveProgress();
                                            }
                                            animTimer = 250;
                                            animStage = 3;
                                            break;
                                        case 3: {
                                            // The mark moves to the new level only if the level
                                            // after it is still locked or it is level 47. select
                                            // then opens the info page, which it accepts because
                                            // the level is now unlocked.
                                            boolean last = true;
                                            if(level + 1 < 48 && !levelLocked[level + 1]) {
                                                last = false;
                                            }
                                            if(last) {
                                                lastUnlocked = level;
                                            }
                                            animStage = 4;
                                            playUnlockAnimation = false;
                                            select();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else if(playNextAnimation) {
                            // step to the next level, unlocking it if needed
                            if(animStage < 4) {
                                animTimer -= delta;
                                if(animTimer <= 0) {
                                    animTimer = 500;
                                    switch(animStage) {
                                        case 0:
                                            // If the selection is on the highest unlocked level
                                            // below 47, the animation continues. Otherwise level
                                            // jumps to the highest unlocked level and the
                                            // animation ends at once.
                                            if(level == lastUnlocked) {
                                                if(level != 47) {
                                                    animStage = 1;
                                                    break;
                                                }
                                                animStage = 4;
                                                playNextAnimation = false;
                                                break;
                                            }
                                            level = lastUnlocked;
                                            animStage = 4;
                                            playNextAnimation = false;
                                            break;
                                        case 1:
                                            lastUnlocked = -1;
                                            animStage = 2;
                                            break;
                                        case 2: {
                                            // Unlike the unlock animation, this stage ends the
                                            // animation right away with no save when the next
                                            // level is already unlocked. Only a newly opened level
                                            // gets the 250 ms stage 3.
                                            if(level + 1 < 48) {
                                                level++;
                                                updatePageScroll();
                                            }
                                            if(levelLocked[level]) {
                                                levelLocked[level] = false;
                                                saveProgress();
                                                animTimer = 250;
                                                animStage = 3;
                                                break;
                                            }
                                            boolean last = true;
                                            if(level + 1 < 48 && !levelLocked[level + 1]) {
                                                last = false;
                                            }
                                            if(last) {
                                                lastUnlocked = level;
                                            }
                                            animTimer = 0;
                                            animStage = 4;
                                            playNextAnimation = false;
                                            break;
                                        }
                                        case 3: {
                                            boolean last = true;
                                            if(level + 1 < 48 && !levelLocked[level + 1]) {
                                                last = false;
                                            }
                                            if(last) {
                                                lastUnlocked = level;
                                            }
                                            animStage = 4;
                                            playNextAnimation = false;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        updateCellPulse();
                        break;
                    }

                    // Reached only while a page slide runs during an animation. The slide must
                    // complete before the animation can continue.
                    updateRowSlide();
                    break;
                default:
                    break;
            }
        } else {
            updateTransition();
        }

        ((Canvas)canvas).repaint();
    }

    /*
     * Advance current screen transition animation.
     */
    private void updateTransition() {
        // Phases are checked in the order settling, scrollingIn, scrollingOut. startTransition
        // sets both settling and scrollingOut, so the page first shifts right by stepSize for one
        // update and snaps back before sliding out. After a slide in, settling gives the same
        // nudge at rest.
        if(settling) {
            if(offsetX == 0) {
                offsetX += stepSize;
                return;
            }

            offsetX = 0;
            settling = false;
            return;
        }

        if(scrollingIn) {
            if(offsetX != 0) {
                // Each update moves a quarter of the screen width, clamped at the end. On a
                // 240-pixel screen offsetX runs 240, 180, 120, 60, 0, so a slide in takes four
                // updates.
                offsetX -= (GameCanvas.width >> 2);
                if(offsetX < 0) {
                    offsetX = 0;
                }

                if(offsetX == 0) {
                    scrollingIn = false;
                    settling = true;
                }
            }

            return;
        }

        if(scrollingOut) {
            // Reaching -width ends this update. The page switch happens on the next call, after
            // the old page has been painted fully off screen.
            if (offsetX != -GameCanvas.width) {
                offsetX -= (GameCanvas.width >> 2);
                if(offsetX < -GameCanvas.width)
                    offsetX = -GameCanvas.width;

                if(offsetX == -GameCanvas.width) {
                    return;
                }
            } else if (offsetX == -GameCanvas.width) {
                // The outgoing page is off screen, so the stored target is applied and the
                // incoming page is prepared to start at the right edge.
                scrollingOut = false;
                screen = nextScreen;
                selection = nextSelection;
                // Page 8 is not a menu page, so the game screen takes over. Level mode passes the
                // chosen level and the highest unlocked level; other modes pass -1 for both.
                if(screen == 8) {
                    if(variant == 4)
                        canvas.setScreen(new GameScreen(canvas, variant, level, lastUnlocked));
                    else
                        canvas.setScreen(new GameScreen(canvas, variant, -1, -1));

                    ((Canvas)canvas).repaint();
                } else if(exitRequested) {
                    App.exit();
                } else {
                    // layoutScreen must run before the first paint of the new page, because paint
                    // reads the labels, rectangles and text blocks it builds. updateBackdrop then
                    // swaps the backdrop if the new page needs another.
                    layoutScreen();
                    updateBackdrop();
                }

                scrollingIn = true;
                offsetX = GameCanvas.width;
            }
            return;
        }
    }

    /*
     * Update the pulse of the selected grid cell.
     */
    private void updateCellPulse() {
        // On first use the step is height / 320 (at least 1) and the range three steps. A
        // 320-pixel screen pulses between -3 and 3, a 640-pixel one between -6 and 6.
        if(cellPulseStep == 0) {
            cellPulseStep = GameCanvas.height / 320;
            if(cellPulseStep < 1)
                cellPulseStep = 1;

            cellPulseRange = cellPulseStep * 3;
        }

        // Moves one step per update toward the current end and reverses on reaching it. On a
        // 320-pixel screen a full cycle from -3 to 3 and back takes twelve updates.
        if(cellPulseDir < 0) {
            cellPulse -= cellPulseStep;
            if(cellPulse < -cellPulseRange)
                cellPulse = -cellPulseRange;

            if(cellPulse == -cellPulseRange) {
                cellPulseDir = 1;
            }
        } else if(cellPulseDir > 0) {
            cellPulse += cellPulseStep;
            if(cellPulse > cellPulseRange)
                cellPulse = cellPulseRange;

            if(cellPulse == cellPulseRange) {
                cellPulseDir = -1;
            }
        }
    }

    /*
     * Update a small left/right slide animation.
     */
    private void updateSlide() {
        // Same pulse as updateCellPulse, applied to slideX. paint uses slideX >> 1, so on a
        // 320-pixel screen the row moves between -2 and 1 pixels, because the shift rounds toward
        // negative values.
        if(slideStep == 0) {
            slideStep = GameCanvas.height / 320;
            if(slideStep < 1)
                slideStep = 1;

            slideRange = slideStep * 3;
        }

        if(slideDir < 0) {
            slideX -= slideStep;
            if(slideX < -slideRange)
                slideX = -slideRange;

            if(slideX == -slideRange) {
                slideDir = 1;
            }
        } else if(slideDir > 0) {
            slideX += slideStep;
            if(slideX > slideRange)
                slideX = slideRange;

            if(slideX == slideRange) {
                slideDir = -1;
            }
        }
    }

    /*
     * Begin transition to another screen
     */
    private void startTransition(int sc, int selection) {
        // The target is recorded even while a grid page slide runs, but then no phase flag is set.
        // In that case the target is used only if a later call starts a transition.
        nextScreen = sc;
        nextSelection = selection;

        if(slidingLeft || slidingRight)
            return;

        // Setting settling together with scrollingOut makes updateTransition run the small nudge
        // before the slide out begins.
        scrollingIn = false;
        scrollingOut = true;
        settling = true;
    }

    /*
     * Render the current MenuScreen.
     */
    public final void paint(Graphics g) {
        // The pause dialog replaces all page content. It shows the pause string centred on the
        // dialog and only the left soft key.
        if(paused) {
            drawBackground(g);
            drawFooter(g);

            // draw paused text
            String ps = Assets.langTables[0].get(133);
            font.drawText(g, ps.toCharArray(), Layout.centerX, Layout.dialogCenterY - (font.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);

            drawSoftKey(g, 0, 7);
            drawLeftSoftKey(g);

            return;
        }

        // restart the menu music if it stopped
        if(Settings.soundEnabled && !GameCanvas.sound.isPlaying(0)) {
            // Checked on every paint that is not paused, so menu track 0 is restarted whenever it
            // stops while sound is on. stopAll clears any other track first.
            GameCanvas.sound.stopAll();
            GameCanvas.sound.play(0, -1);
        }

        drawBackground(g);

        switch(screen) {
            case 0:
                // draw title text
                drawTitle(g, mainTitle, 0);
                drawTopBar(g);

                // Five mode rows. The selected row moves by half the slide pulse. A row whose mode
                // has a medal gets its label moved left to clear the medal drawn at its right end.
                for(int i = 0; i < 5; i++) {
                    int baseOffset;
                    if(i == selection) {
                        baseOffset = slideX >> 1;
                    } else {
                        baseOffset = 0;
                    }

                    int star = stars[i];
                    g.drawImage(listItemImage, offsetX + menuRects[i].x + baseOffset, menuRects[i].y, Graphics.LEFT | Graphics.TOP);
                    if(menuItems[i] != null) {
                        int padding = 0;
                        // Longer labels need more room. With 12 or more characters the label moves
                        // by one and a half space widths on 240x320 and larger screens, or two on
                        // smaller ones. With 10 or 11 characters it moves by half a space, or one.
                        // Shorter labels stay centred.
                        if(star > 0) {
                            if(menuItems[i].length() >= 12) {
                                if(GameCanvas.width >= 240 && GameCanvas.height >= 320) {
                                    padding = font.getSpaceWidth() + (font.getSpaceWidth() >> 1);
                                } else {
                                    padding = font.getSpaceWidth() << 1;
                                }
                            } else if(menuItems[i].length() >= 10) {
                                if(GameCanvas.width >= 240 && GameCanvas.height >= 320) {
                                    padding = font.getSpaceWidth() >> 1;
                                } else {
                                    padding = font.getSpaceWidth();
                                }
                            }
                        }

                        font.drawText(g, menuItems[i].toCharArray(), offsetX + menuRects[i].centerX() + baseOffset - padding, menuRects[i].centerY() - (font.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                    }

                    // The medal sits inside the row's right edge, pulled in by a further
                    // thirty-second of its own width. The medal count picks the frame through
                    // Config.medalFrames.
                    int slotRight = offsetX + menuRects[i].right() - starSprite.getWidth() - (starSprite.getWidth() >> 5) + baseOffset;
                    if(star > 0) {
                        starSprite.setFrame(Config.medalFrames[star]);
                        starSprite.setPosition(slotRight, menuRects[i].centerY() - (starSprite.getHeight() >> 1));
                        starSprite.paint(g);
                    }
                }
                break;

            case 1:
                // draw title text
                drawTitle(g, optionsTitle, 0);
                drawTopBar(g);

                for(int i = 0; i < 5; i++) {
                    int baseOffset;

                    if(i == selection) {
                        baseOffset = slideX >> 1;
                    } else {
                        baseOffset = 0;
                    }

                    // Row 0 shows the current language as a flag, with arrows on both sides,
                    // instead of a text row. Its label in menuItems is blank.
                    if(i == 0) {
                        flagSprite.setFrame(Config.languageFrames[Config.languageIndex]);
                        flagSprite.setPosition(offsetX + levelRects[i].x + baseOffset, levelRects[i].y);
                        flagSprite.paint(g);

                        drawArrows(g);
                    } else {
                        g.drawImage(listItemImage, offsetX + levelRects[i].x + baseOffset, levelRects[i].y, Graphics.LEFT | Graphics.TOP);
                        if(menuItems[i] != null) {
                            font.drawText(g, menuItems[i].toCharArray(), offsetX + levelRects[i].centerX() + baseOffset, levelRects[i].centerY() - (font.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                break;

            case 2:
                drawTitle(g, helpTitle, 0);
                drawTopBar(g);

                // Help text is clipped to contentRect and scrolled by the TextBlock scroll index,
                // which counts pixels.
                if(textList != null) {
                    g.setClip(offsetX + contentRect.x, contentRect.y, contentRect.width, contentRect.height);

                    int lines;
                    if((lines = textList.getLineCount()) > 0) {
                        int i, h;
                        for(i = 0; i < lines; i++) {
                            // draw only the lines inside the visible area
                            if((h = contentRect.y + (i * smallFont.getLineHeight()) - textList.getScrollIndex()) + smallFont.getLineHeight() >= contentRect.y && h <= contentRect.bottom())
                                smallFont.drawText(g, textList.getLine(i).toCharArray(), offsetX + contentRect.centerX(), h, Graphics.HCENTER | Graphics.TOP);
                        } // end for
                    }

                    // The clip is reset to the whole canvas so the arrows and soft keys painted
                    // afterwards are not cut to the viewport.
                    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                }
                drawArrows(g);
                break;

            case 3: {
                drawTitle(g, aboutTitle, 1);
                Layout.drawAboutPanel(g, offsetX + slideDeltaX);

                // The title image sits above the panel centre, raised by half its height plus a
                // line. The name and version lines start at contentRect.y, which layoutScreen
                // placed below it.
                int y = Layout.panelCenterY - (titleImage.getHeight() >> 1) - font.getLineHeight();
                g.drawImage(titleImage, offsetX + (GameCanvas.width >> 1) - (titleImage.getWidth() >> 1), y, Graphics.LEFT | Graphics.TOP);

                if(menuItems[0] != null) {
                    smallFont.drawText(g, menuItems[0].toCharArray(), offsetX + contentRect.centerX(), contentRect.y, Graphics.HCENTER | Graphics.TOP);
                }

                if(menuItems[1] != null) {
                    smallFont.drawText(g, menuItems[1].toCharArray(), offsetX + contentRect.centerX(), contentRect.y + smallFont.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }

            case 4:
            case 7:
                drawFooter(g);

                if(textList != null) {
                    // Dialog lines are stacked from contentRect.y, which layoutScreen centred on
                    // the dialog using the text's total wrapped height.
                    int y = contentRect.y;
                    for(int i = 0; i < textList.getLineCount(); i++) {
                        font.drawText(g, textList.getLine(i).toCharArray(), offsetX + contentRect.centerX(), y, Graphics.HCENTER | Graphics.TOP);
                        y += font.getLineHeight();
                    }
                }
                break;

            case 5: {
                // The title for each variant is the same string as that mode's main-menu label.
                String titleText = "";
                if(variant == 0)
                    titleText = Assets.langTables[0].get(171);
                else if(variant == 1)
                    titleText = Assets.langTables[0].get(172);
                else if(variant == 2)
                    titleText = Assets.langTables[0].get(173);
                else if(variant == 3)
                    titleText = Assets.langTables[0].get(174);
                else if(variant == 4)
                    titleText = Assets.langTables[0].get(175);

                // draw title text
                drawTitle(g, titleText, 3);
                drawBottomBar(g);

                // Level mode shows the level hint, its item grid and the mode description. The
                // other modes show an icon, the description, the best score and the next goal.
                if(variant == 4) {
                    int centerX = offsetX + contentRect.centerX();
                    int rows;
                    int r2 = 0;

                    // The row count follows the item count and matches the layouts in the switch
                    // below. For example, 5 items draw as two pairs plus one centred item, which
                    // is three rows.
                    if(itemTypes.length == 1)
                        rows = 1;
                    else if(itemTypes.length == 2 || itemTypes.length == 4)
                        rows = 2;
                    else if(itemTypes.length == 3 || itemTypes.length == 5 || itemTypes.length == 6 || itemTypes.length == 9)
                        rows = 3;
                    else {
                        rows = 4;
                    }

                    int y1 = hintTextY;

                    // draw text
                    int i = 0;

                    if(hintList != null) {
                        // adjust start position if hint text is only 1 line
                        if(hintList.getLineCount() == 1) {
                            y1 += font.getLineHeight() >> 2;
                        }

                        // print hint text
                        for(i = 0; i < hintList.getLineCount(); i++) {
                            if(hintList.getLineHeight() == font.getLineHeight()) {
                                font.drawText(g, hintList.getLine(i).toCharArray(), centerX, y1, Graphics.HCENTER | Graphics.TOP);
                                y1 += font.getLineHeight();
                            } else {
                                smallFont.drawText(g, hintList.getLine(i).toCharArray(), centerX, y1, Graphics.HCENTER | Graphics.TOP);
                                y1 += smallFont.getLineHeight();
                            }
                        }
                    }

                    // Two- and three-row layouts add a quarter-item gap to the block height,
                    // because the switch spaces their rows further apart.
                    if(rows == 2 || rows == 3)
                        r2 = itemSprite.getHeight() >> 2;

                    int heightToDraw = (rows * itemSprite.getHeight());
                    if(r2 != 0)
                        heightToDraw += r2;

                    // The item block is centred on itemsCenterY. Example: three rows of 24-pixel
                    // items add r2 = 6, so heightToDraw is 78 and the block starts 39 px above the
                    // centre.
                    y1 = itemsCenterY - (heightToDraw >> 1);
                    // adjust position if hint text is only 1 line
                    if(hintList.getLineCount() == 1) {
                        y1 -= (font.getLineHeight() >> 2);
                    }

                    // One cell is the width of a two-character count plus the item sprite. Each
                    // column position subtracts half a cell to centre the cell, then adds a
                    // quarter of the sprite width.
                    int col = smallFont.measureText("0x".toCharArray()) + itemSprite.getWidth();
                    int ofs = itemSprite.getWidth() >> 2;

                    // Column offsets from the centre: d is three eighths of the content width,
                    // used for three columns, and d1 is a quarter minus a sixty-fourth, used for
                    // two. Example: a 200-pixel content width gives d = 75 and d1 = 47.
                    int d = (contentRect.width >> 1) - (contentRect.width >> 3);
                    int d1 = (contentRect.width >> 2) - (contentRect.width >> 6);

                    int AUX1 = centerX - (col >> 1) + ofs;
                    int AUX2 = centerX - d - (col >> 1) + ofs;
                    int AUX3 = centerX + d - (col >> 1) + ofs;
                    int AUX4 = centerX - d1 - (col >> 1) + ofs;
                    int AUX5 = centerX + d1 - (col >> 1) + ofs;

                    // Items fill rows left to right. Counts 1 to 3 use the centre column, 4 to 8
                    // use two columns with a lone last item centred, and 9 to 12 use three columns
                    // with the wide inset; 11 puts its last two items on the two-column positions.
                    // Other counts draw no items.
                    switch(itemTypes.length) {
                        case 1:
                            drawItem(g, AUX1, y1, col, 0, false);
                            break;
                        case 2:
                            drawItem(g, AUX1, y1, col, 0, false);
                            drawItem(g, AUX1, y1 + (itemSprite.getHeight() + (r2)), col, 1, false);
                            break;
                        case 3:
                            for(i = 0; i < 3; i++) {
                                drawItem(g, AUX1, y1, col, i, false);
                                y1 += itemSprite.getHeight() + (r2 >> 1);
                            }
                            break;
                        case 4:
                            for(i = 0; i < 2; i++) {
                                drawItem(g, AUX4, y1, col, 0 + (i << 1), false);
                                drawItem(g, AUX5, y1, col, 1 + (i << 1), false);
                                y1 += itemSprite.getHeight() + (r2);
                            }
                            break;
                        case 5:
                            for(i = 0; i < 2; i++) {
                                drawItem(g, AUX4, y1, col, 0 + (i << 1), false);
                                drawItem(g, AUX5, y1, col, 1 + (i << 1), false);
                                y1 += itemSprite.getHeight() + (r2 >> 1);
                            }
                            drawItem(g, AUX1, y1, col, 4, false);
                            break;
                        case 6:
                            for(i = 0; i < 3; i++) {
                                drawItem(g, AUX4, y1, col, 0 + (i << 1), false);
                                drawItem(g, AUX5, y1, col, 1 + (i << 1), false);
                                y1 += itemSprite.getHeight() + (r2 >> 1);
                            }
                            break;
                        case 7:
                            for(i = 0; i < 3; i++) {
                                drawItem(g, AUX4, y1, col, 0 + (i << 1), false);
                                drawItem(g, AUX5, y1, col, 1 + (i << 1), false);
                                y1 += itemSprite.getHeight();
                            }
                            drawItem(g, AUX1, y1, col, 6, false);
                            break;
                        case 8:
                            for(i = 0; i < 4; i++) {
                                drawItem(g, AUX4, y1, col, 0 + (i << 1), false);
                                drawItem(g, AUX5, y1, col, 1 + (i << 1), false);
                                y1 += itemSprite.getHeight();
                            }
                            break;
                        case 9:
                            for(i = 0; i < 3; i++) {
                                drawItem(g, AUX2, y1, col, 0 + (i * 3), true);
                                drawItem(g, AUX1, y1, col, 1 + (i * 3), true);
                                drawItem(g, AUX3, y1, col, 2 + (i * 3), true);
                                y1 += itemSprite.getHeight() + (r2 >> 1);
                            }
                            break;
                        case 10:
                            for(i = 0; i < 3; i++) {
                                drawItem(g, AUX2, y1, col, 0 + (i * 3), true);
                                drawItem(g, AUX1, y1, col, 1 + (i * 3), true);
                                drawItem(g, AUX3, y1, col, 2 + (i * 3), true);
                                y1 += itemSprite.getHeight();
                            }
                            drawItem(g, AUX1, y1, col, 9, true);
                            break;
                        case 11:
                            for(i = 0; i < 3; i++) {
                                drawItem(g, AUX2, y1, col, 0 + (i * 3), true);
                                drawItem(g, AUX1, y1, col, 1 + (i * 3), true);
                                drawItem(g, AUX3, y1, col, 2 + (i * 3), true);
                                y1 += itemSprite.getHeight();
                            }
                            drawItem(g, AUX4, y1, col, 9, true);
                            drawItem(g, AUX5, y1, col, 10, true);
                            break;
                        case 12:
                            for(i = 0; i < 4; i++) {
                                drawItem(g, AUX2, y1, col, 0 + (i * 3), true);
                                drawItem(g, AUX1, y1, col, 1 + (i * 3), true);
                                drawItem(g, AUX3, y1, col, 2 + (i * 3), true);
                                y1 += itemSprite.getHeight();
                            }
                            break;
                        default:
                            break;
                    } // end switch

                    // The description follows the item block, starting at textY from layoutScreen.
                    y1 = textY;

                    if(textList != null) {
                        // print mode description
                        for(i = 0; i < textList.getLineCount(); i++) {
                            if(textList.getLineHeight() == font.getLineHeight()) {
                                font.drawText(g, textList.getLine(i).toCharArray(), centerX, y1, Graphics.HCENTER | Graphics.TOP);
                                y1 += font.getLineHeight();
                            } else {
                                smallFont.drawText(g, textList.getLine(i).toCharArray(), centerX, y1, Graphics.HCENTER | Graphics.TOP);
                                y1 += smallFont.getLineHeight();
                            }
                        }
                    }
                } else {
                    int centerX = offsetX + contentRect.centerX();
                    int y = 0;

                    // With three or more description lines the icon moves up 2 px, and each line
                    // advances a quarter line less, so the text fits the same space.
                    if(textList != null && textList.getLineCount() >= 3)
                        y -= 2;

                    modeIconSprite.setFrame(Config.modeFrames[variant]);
                    modeIconSprite.setPosition(centerX - (modeIconSprite.getWidth() >> 1), iconY + y);

                    modeIconSprite.paint(g);

                    // descriptionY is one line below textY, so y1 starts at textY. A description
                    // of two or more lines starts half a line higher.
                    int y1 = descriptionY - font.getLineHeight();

                    if(textList != null) {
                        if(textList.getLineCount() > 1)
                            y1 -= font.getLineHeight() >> 1;

                        int h = 0;
                        if(textList.getLineCount() >= 3)
                            h = font.getLineHeight() >> 2;

                        int a = 0;
                        // print mode description
                        for(int i = 0; i < textList.getLineCount(); i++) {
                            if(textList.getLineHeight() == font.getLineHeight()) {
                                // For descriptions of three or more lines, the first line is also
                                // lifted 2 px and the second 1 px.
                                if(textList.getLineCount() >= 3) {
                                    if(i == 0)
                                        a = 2;
                                    else if(i == 1)
                                        a = 1;
                                    else
                                        a = 0;
                                }

                                font.drawText(g, textList.getLine(i).toCharArray(), centerX, y1 - a, Graphics.HCENTER | Graphics.TOP);
                                y1 += font.getLineHeight() - h;
                            } else {
                                smallFont.drawText(g, textList.getLine(i).toCharArray(), centerX, y1, Graphics.HCENTER | Graphics.TOP);
                                y1 += smallFont.getLineHeight() - h;
                            }
                        }
                    }

                    // The best-score line is centred by measuring its width and drawn left-aligned
                    // from there. It moves down with the tighter description spacing when that has
                    // three or more lines.
                    if(infoTexts[2].compareTo("") != 0) {
                        int stringX = centerX - (smallFont.measureText(infoTexts[2].toCharArray()) >> 1);

                        int h = 0;
                        if(textList != null && textList.getLineCount() >= 3)
                            h = font.getLineHeight() >> 2;

                        // print record text
                        smallFont.drawText(g, infoTexts[2].toCharArray(), stringX, scoreY + h, Graphics.LEFT | Graphics.TOP);
                    }

                    // This text is empty once all goals are reached; layoutScreen then also sets
                    // starFrame to -1.
                    if(infoTexts[3].compareTo("") != 0) {
                        int col = smallFont.measureText(infoTexts[3].toCharArray());
                        int stringX = centerX - (col >> 1);

                        // draw goal text on one or two lines
                        if(infoTexts[4] == "") {
                            // A one-line goal is centred vertically on the star sprite's middle.
                            int starY = goalY + (starSprite.getHeight() >> 1) - (smallFont.getLineHeight() >> 1);
                            smallFont.drawText(g, infoTexts[3].toCharArray(), stringX, starY, Graphics.LEFT | Graphics.TOP);
                        } else {
                            // A split goal draws the label and the number centred around the
                            // star's vertical middle, offset from it by an eighth of a line plus
                            // one pixel.
                            int separator = (smallFont.getLineHeight() >> 3) + 1;
                            int labelY = goalY + (starSprite.getHeight() >> 1) - smallFont.getLineHeight() + separator + 1;
                            smallFont.drawText(g, infoTexts[3].toCharArray(), centerX, labelY, Graphics.HCENTER | Graphics.TOP);

                            labelY = goalY + (starSprite.getHeight() >> 1) - (separator) + 1;
                            smallFont.drawText(g, infoTexts[4].toCharArray(), centerX, labelY, Graphics.HCENTER | Graphics.TOP);
                        }

                        // The stars flank the measured goal label and overlap it by h pixels: 1 px
                        // normally, or half a space plus one for the de, it and br languages.
                        int h = 1;
                        if(Assets.language.compareTo("de") == 0 || Assets.language.compareTo("it") == 0 || Assets.language.compareTo("br") == 0)
                            h = (smallFont.getSpaceWidth() >> 1) + 1;

                        // draw stars
                        if(starFrame != -1) {
                            // left star
                            starSprite.setFrame(Config.medalFrames[starFrame]);
                            starSprite.setPosition(stringX - starSprite.getWidth() + h, goalY);
                            starSprite.paint(g);

                            // right star
                            starSprite.setPosition(stringX + col - h, goalY);
                            starSprite.paint(g);
                        }
                    }
                }

                // The hint is drawn only when no transition runs, because it is positioned without
                // offsetX.
                if(!scrollingIn && !scrollingOut && !settling) {
                    // navigation hint
                    g.drawImage(hintImage, hintRect.x + (slideX >> 1), hintRect.y, Graphics.LEFT | Graphics.TOP);

                    font.drawText(g, hintText.toCharArray(), (hintRect.centerX() + (slideX >> 1)), hintRect.centerY() - (font.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case 6:
                if(!autoSelect) {
                    drawArrows(g);

                    // draw title text
                    drawTitle(g, levelsTitle, 3);
                    drawBottomBar(g);

                    // The cell index is i + page * 16. For example, box 5 on page 2 is level 37
                    // and is labelled 38.
                    for(int i = 0; i < 16; i++) {
                        int cell;
                        int baseOffset;

                        if((cell = i + (page << 4)) == level && !playNextAnimation) {
                            baseOffset = cellPulse >> 1;
                        } else {
                            baseOffset = 0;
                        }

                        // aux marks the highest unlocked level with navArrowImage instead of a
                        // plain cell. Level 47 loses this mark once level mode's medal count
                        // reaches 3.
                        boolean aux = false;
                        if(cell == lastUnlocked) {
                            aux = true;

                            // Last level
                            if(cell == 47 && stars[4] >= 3) {
                                aux = false;
                            }
                        }

                        if(!levelLocked[cell]) {
                            if(aux) {
                                g.drawImage(navArrowImage, offsetX + slideDeltaX + gridRects[i].x + baseOffset, gridRects[i].y, Graphics.LEFT | Graphics.TOP);
                            } else {
                                gridCellSprite.setFrame(0);
                                gridCellSprite.setPosition(offsetX + slideDeltaX + gridRects[i].x + baseOffset, gridRects[i].y);
                                gridCellSprite.paint(g);
                            }

                            String s = cell + 1 + "";

                            font.drawText(g, s.toCharArray(), offsetX + slideDeltaX + gridRects[i].centerX() + baseOffset, gridRects[i].centerY() - (font.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                        } else {
                            gridCellSprite.setFrame(1);
                            gridCellSprite.setPosition(offsetX + slideDeltaX + gridRects[i].x + baseOffset, gridRects[i].y);
                            gridCellSprite.paint(g);
                        }
                    }

                    // The page badge frame starts at 0. It is raised to the page's own value, 1 to
                    // 3, when level mode's medal count reaches that page's threshold, or when
                    // lastUnlocked has passed the page's last level.
                    int side = 0;
                    if(page == 0) {
                        if(stars[4] >= 1)
                            side = 1;
                    } else if(page == 1) {
                        if(stars[4] >= 2)
                            side = 2;
                    } else if(page == 2 && stars[4] >= 3) {
                        side = 3;
                    }

                    if(page == 0) {
                        if(lastUnlocked >= 16)
                            side = 1;
                    } else if(page == 1) {
                        if(lastUnlocked >= 32)
                            side = 2;
                    } else if(page == 2 && lastUnlocked >= 48) {
                        side = 3;
                    }

                    // The badge sits in the top-right corner of the grid panel and moves with the
                    // page slide.
                    int X = offsetX + slideDeltaX + Layout.panelRight - pageBadgeSprite.getWidth();
                    int Y = Layout.panelCenterY - (Layout.panelHeight >> 1);

                    pageBadgeSprite.setFrame(Config.pageFrames[side]);
                    pageBadgeSprite.setPosition(X, Y);

                    pageBadgeSprite.paint(g);
                }
                break;
            default:
                break;
        } // end switch

        // Soft keys are drawn after page content and without offsetX, so they stay in place during
        // slides. This switch picks the caps and labels for each page.
        switch(screen) {
            case 0:
                drawSoftKey(g, 0, 1);
                drawSoftKey(g, 1, 0);
                drawLeftSoftKey(g);
                drawRightSoftKey(g);
                return;
            case 1:
                drawSoftKey(g, 0, 7);
                drawLeftSoftKey(g);
                drawSoftKey(g, 1, 4);
                drawRightSoftKey(g);
                return;
            case 2:
            case 3:
                drawSoftKey(g, 1, 4);
                drawRightSoftKey(g);
                return;
            case 4:
            case 7:
                drawSoftKey(g, 0, 7);
                drawSoftKey(g, 1, 8);
                drawLeftSoftKey(g);
                drawRightSoftKey(g);
                break;
            case 5:
                drawSoftKey(g, 1, 4);
                drawRightSoftKey(g);
                return;
            case 6:
                // During grid animations and slides in or out, no soft keys are drawn. The left
                // key appears only when the selected level is unlocked, the same condition select
                // checks.
                if(!playUnlockAnimation && !playNextAnimation && !scrollingIn && !scrollingOut) {
                    if(!levelLocked[level]) {
                        drawSoftKey(g, 0, 7);
                        drawLeftSoftKey(g);
                    }
                    drawSoftKey(g, 1, 4);
                    drawRightSoftKey(g);
                    return;
                }
                break;
            default:
                break;
        } // end switch
    }

    /*
     * Draw background
     */
    private void drawBackground(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Draw a level item icon with its count
     */
    private void drawItem(Graphics g, int x, int y, int w, int i, boolean wide) {
        // Draws the count followed by X, centred on x and vertically on the sprite. The item
        // sprite is placed at the right end of a cell of width w, pulled in by a quarter space, or
        // half a space when wide is set for three-column rows.
        String s = itemCounts[i] + "X";

        smallFont.drawText(g, s.toCharArray(), x, y + (itemSprite.getHeight() >> 1) - (smallFont.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);

        int OFS;
        if(wide)
            OFS = smallFont.getSpaceWidth() >> 1;
        else
            OFS = smallFont.getSpaceWidth() >> 2;

        itemSprite.setFrame(Config.itemFrames[itemTypes[i]]);

        itemSprite.setPosition(x + w - itemSprite.getWidth() - OFS, y);

        itemSprite.paint(g);
    }

    /*
     * Draw screen title with separator
     */
    private void drawTitle(Graphics g, String s, int flag) {
        // position where the title should be centered
        int center = offsetX + slideDeltaX + (GameCanvas.width >> 1);
        // y position of the separator
        int y = 0;

        // flag picks where the separator sits: 0 is the top title line, 1 above the small panel, 2
        // above the dialog and 3 above the large panel. Other values leave y at 0.
        if(flag == 0)
            y = Layout.titleY - (font.getLineHeight() >> 3);
        else if(flag == 1)
            y = Layout.panelCenterY - (Layout.smallPanelHeight >> 1) - (font.getLineHeight() >> 1);
        else if(flag == 2)
            y = Layout.dialogCenterY - (Layout.dialogHeight >> 1) - (font.getLineHeight() >> 2);
        else if(flag == 3) {
            y = Layout.panelCenterY - (Layout.panelHeight >> 1) - (font.getLineHeight() >> 2);
        }

        // Screens smaller than 240x320 move the title down 2 px, or 1 px if they are also smaller
        // than 176x220.
        if(GameCanvas.width < 240 || GameCanvas.height < 320) {
            if(GameCanvas.width >= 176 && GameCanvas.height >= 220) {
                y += 2;
            } else {
                y += 1;
            }
        }

        // shift the title on the level grid
        if(screen == 6)
            center -= font.getSpaceWidth() >> 1;

        // draw separator
        g.drawImage(separatorImage, center, y - (separatorImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

        // adjust y position
        y = y - (font.getLineHeight() >> 1) - (font.getLineHeight() >> 2);

        // Only screens of at least 240x320 that are not at least 320x480 lower the text, by a
        // sixteenth of a line.
        if((GameCanvas.width < 480 || GameCanvas.height < 640) && (GameCanvas.width < 320 || GameCanvas.height < 480)) {
            if(GameCanvas.width >= 240 && GameCanvas.height >= 320) {
                y += (font.getLineHeight() >> 4);
            }
        }

        // Some pages move the title left in certain languages, by fractions of a space width.
        int x = 0;
        if(screen == 0) {
            if(Assets.language.compareTo("es") == 0) {
                x = -(font.getSpaceWidth() >> 1) - 1;
            } else if(Assets.language.compareTo("it") == 0) {
                x = -(font.getSpaceWidth());
            }
        } else if(screen == 5) {
            if(Assets.language.compareTo("fr") == 0) {
                x = -(font.getSpaceWidth() >> 1);
            }
        } else if(screen == 3) {
            if(Assets.language.compareTo("it") == 0) {
                x = -(font.getSpaceWidth() >> 1);
            }
        } else if(screen == 1 && (GameCanvas.width < 480 || GameCanvas.height < 640)) {
            if(Assets.language.compareTo("de") == 0) {
                x = -(font.getSpaceWidth() >> 1);
            }
        }

        // draw title text
        font.drawText(g, s.toCharArray(), center + x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /*
     * Draw the menu panel
     */
    private void drawTopBar(Graphics g) {
        Layout.drawMenuPanel(g, offsetX + slideDeltaX);
    }

    /*
     * Draw the info panel
     */
    private void drawBottomBar(Graphics g) {
        Layout.drawInfoPanel(g, offsetX + slideDeltaX);
    }

    /*
     * Draw the dialog panel
     */
    private void drawFooter(Graphics g) {
        Layout.drawDialogPanel(g, offsetX + slideDeltaX);
    }

    /*
     * Draw directional arrows
     */
    private void drawArrows(Graphics g) {
        // The arrows depend on the page. Options get navArrowImage caps with glyph frames 5 and 6.
        // Help gets scroll indicators only when text lies above or below the viewport. The grid
        // gets page arrows only when a previous or next page exists, pushed outward by
        // pulseOffset.
        switch (screen) {
            case 1:
                g.drawImage(navArrowImage, offsetX + arrowRects[0].x, arrowRects[0].y, Graphics.LEFT | Graphics.TOP);
                navSprite.setFrame(5);
                navSprite.setPosition(offsetX + arrowRects[0].centerX() - (navSprite.getWidth() >> 1), arrowRects[0].centerY() - (navSprite.getHeight() >> 1));
                navSprite.paint(g);

                g.drawImage(navArrowImage, offsetX + arrowRects[1].x, arrowRects[1].y, Graphics.LEFT | Graphics.TOP);
                navSprite.setFrame(6);
                navSprite.setPosition(offsetX + arrowRects[1].centerX() - (navSprite.getWidth() >> 1), arrowRects[1].centerY() - (navSprite.getHeight() >> 1));
                navSprite.paint(g);
                break;
            case 2:
                // draw upper arrow
                if(textList.getScrollIndex() > 0) {
                    scrollIndicatorSprite.setFrame(0);
                    scrollIndicatorSprite.setPosition(offsetX + arrowRects[0].x, arrowRects[0].y);
                    scrollIndicatorSprite.paint(g);
                }
                // draw lower arrow
                if(textList.getScrollIndex() < textList.getTotalHeight() - contentRect.height) {
                    scrollIndicatorSprite.setFrame(1);
                    scrollIndicatorSprite.setPosition(offsetX + arrowRects[1].x, arrowRects[1].y);
                    scrollIndicatorSprite.paint(g);
                    return;
                }
                break;
            case 6:
                if(page > 0) {
                    levelArrowSprite.setFrame(0);
                    levelArrowSprite.setPosition(offsetX + arrowRects[0].x - pulseOffset, arrowRects[0].y);
                    levelArrowSprite.paint(g);
                }

                if(page < pageCount - 1) {
                    levelArrowSprite.setFrame(1);
                    levelArrowSprite.setPosition(offsetX + arrowRects[1].x + pulseOffset, arrowRects[1].y);
                    levelArrowSprite.paint(g);
                    return;
                }
                break;
            default:
                break;
        } // end switch
    }

    /*
     * Draw soft key cap
     */
    private void drawSoftKey(Graphics g, int i, int frame) {
        // Paints gridCellSprite frame 0 in softKeyRects[i] as the cap and centres the navSprite
        // glyph on it. Both sprites are shared, so their frame and position are set on every call.
        gridCellSprite.setFrame(0);
        gridCellSprite.setPosition(softKeyRects[i].x, softKeyRects[i].y);
        gridCellSprite.paint(g);

        navSprite.setFrame(frame);
        navSprite.setPosition(softKeyRects[i].centerX() - (navSprite.getWidth() >> 1), softKeyRects[i].centerY() - (navSprite.getHeight() >> 1));
        navSprite.paint(g);
    }

    /*
     * Draw left soft key label
     */
    private void drawLeftSoftKey(Graphics g) {
        // The left label starts at the left cap's right edge, with its top at the cap's vertical
        // centre.
        String ss = Assets.langTables[0].get(130);
        font.drawText(g, ss.toCharArray(), softKeyRects[0].right(), softKeyRects[0].centerY(), Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Draw right soft key label
     */
    private void drawRightSoftKey(Graphics g) {
        // The right label is measured so it ends exactly at the right cap's left edge.
        String ss = Assets.langTables[0].get(131);
        int x = font.measureText(ss.toCharArray());
        font.drawText(g, ss.toCharArray(), softKeyRects[1].x - x, softKeyRects[1].centerY(), Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Handle a pointer or key press
     */
    public final void keyPressed(int keyCode) {
        // Key state is read through KeyInput, not from keyCode. Presses are dropped while the
        // canvas is paused or a transition runs.
        if(canvas.isPaused())
            return;

        if(scrollingIn || scrollingOut || settling)
            return;

        if(paused) {
            // Resuming rebuilds the current page's layout, which also rewraps its texts, and
            // restarts the menu music when sound is on.
            if(KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                if(paused) {
                    paused = false;
                    layoutScreen();

                    if(Settings.soundEnabled) {
                        GameCanvas.sound.stopAll();
                        GameCanvas.sound.play(0, -1);
                    }
                }
            }
            return;
        }

        switch (screen) {
            case 0:
                if(KeyInput.isActionHeld(5)) {
                    select();
                }

                if(KeyInput.isActionHeld(2)) {
                    moveDown();
                }

                if(KeyInput.isActionHeld(1)) {
                    moveUp();
                }

                // Opens options on row 0 and remembers the main-menu row so goBack can restore it.
                if(KeyInput.isKeyHeld(4098)) {
                    savedSelection = selection;
                    startTransition(1, 0);
                }

                if(KeyInput.isKeyHeld(27)) {
                    goBack();
                    return;
                }
                break;

            case 1:
                // On the language row, actions 3 and 4 step Config.languageIndex through 0 to 5
                // with wrap-around: 0 goes back to 5 and 5 goes forward to 0. The language table
                // is reloaded and every cached label rebuilt, and the method returns before any
                // other key is handled.
                if(selection == 0) {
                    if(KeyInput.isActionHeld(3)) {
                        if(Config.languageIndex > 0) {
                            Config.languageIndex--;
                        } else {
                            Config.languageIndex = 5;
                        }
                        Assets.setLanguage(Config.languages[Config.languageIndex]);
                        Assets.loadLangTable(0);
                        buildOptionLabels();
                        loadTexts();
                        selection = 0;
                        return;
                    }

                    if(KeyInput.isActionHeld(4)) {
                        if(Config.languageIndex < 5) {
                            Config.languageIndex++;
                        } else {
                            Config.languageIndex = 0;
                        }
                        Assets.setLanguage(Config.languages[Config.languageIndex]);
                        Assets.loadLangTable(0);
                        buildOptionLabels();
                        loadTexts();
                        selection = 0;
                        return;
                    }
                }

                if(KeyInput.isActionHeld(2)) {
                    moveDown();
                }

                if(KeyInput.isActionHeld(1)) {
                    moveUp();
                }

                if(KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                    select();
                }

                if(KeyInput.isKeyHeld(27)) {
                    goBack();
                    return;
                }
                break;

            case 2:
            case 3:
                if(KeyInput.isKeyHeld(27)) {
                    goBack();
                    return;
                }
                break;

            case 4:
                if(KeyInput.isKeyHeld(4098)) {
                    // exitRequested makes the coming transition end in App.exit, so the target is
                    // simply the current page.
                    exitRequested = true;
                    startTransition(screen, selection);
                }

                if(KeyInput.isKeyHeld(27)) {
                    goBack();
                }
                break;
            case 5:
                if(KeyInput.isActionHeld(5)) {
                    select();
                }

                if(KeyInput.isKeyHeld(27)) {
                    goBack();
                    return;
                }
                break;
            case 6:
                // Level moves and select are blocked while a page slide runs, so the level cannot
                // change in the middle of a slide. Back still works then.
                if(!playUnlockAnimation && !playNextAnimation) {
                    if(!slidingLeft && !slidingRight) {
                        if(KeyInput.isActionHeld(3)) {
                            if(level > 0) {
                                level--;
                                updatePageScroll();
                            }
                        }

                        if(KeyInput.isActionHeld(4)) {
                            if(level < 47) {
                                level++;
                                updatePageScroll();
                            }
                        }

                        // Actions 2 and 1 move by a whole grid row of 4 levels, clamped to 0 and
                        // 47. For example, 45 plus 4 gives 49, which is clamped to 47.
                        if(KeyInput.isActionHeld(2)) {
                            if(level < 47) {
                                level += 4;
                                if(level > 47)
                                    level = 47;
                                updatePageScroll();
                            }
                        }

                        if(KeyInput.isActionHeld(1)) {
                            if(level > 0) {
                                level -= 4;
                                if(level < 0)
                                    level = 0;
                                updatePageScroll();
                            }
                        }

                        if(KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                            select();
                        }
                    }

                    if(KeyInput.isKeyHeld(27)) {
                        goBack();
                        return;
                    }
                }
                break;
            case 7:
                if(KeyInput.isKeyHeld(4098)) {
                    select();
                }

                if(KeyInput.isKeyHeld(27)) {
                    goBack();
                    return;
                }
                break;
            default:
                break;
        } // end switch
    }

    /*
     * Update previous/next grid-page slide state.
     */
    private void updateRowSlide() {
        // Runs the five-stage page swap. slidingRight, toward the previous page, nudges left by
        // stepSize, slides right a quarter width per update until off screen, jumps to -width,
        // calls setPage(-1), slides back to 0 and nudges again. slidingLeft mirrors this toward
        // the next page.
        if(!slidingLeft) {
            if(slidingRight) {
                if(slideStage == 0) {
                    if(slideDeltaX == 0) {
                        slideDeltaX = slideDeltaX - stepSize;
                    } else {
                        slideDeltaX = 0;
                        slideStage = 1;
                    }
                } else if(slideStage == 1) {
                    if(slideDeltaX != GameCanvas.width) {
                        slideDeltaX += GameCanvas.width >> 2;
                        if(slideDeltaX > GameCanvas.width)
                            slideDeltaX = GameCanvas.width;
                    }

                    if(slideDeltaX == GameCanvas.width) {
                        slideStage = 2;
                        return;
                    }
                } else if(slideStage == 2) {
                    // The page number changes only while the grid is fully off screen, so the swap
                    // itself is never visible.
                    slideDeltaX = -GameCanvas.width;
                    setPage(-1);
                    slideStage = 3;
                } else if(slideStage == 3) {
                    if(slideDeltaX != 0) {
                        slideDeltaX += GameCanvas.width >> 2;
                        if(slideDeltaX > 0)
                            slideDeltaX = 0;
                    }

                    if(slideDeltaX == 0) {
                        slideStage = 4;
                        return;
                    }
                } else if(slideStage == 4) {
                    if(slideDeltaX == 0) {
                        slideDeltaX = slideDeltaX - stepSize;
                    } else {
                        slideDeltaX = 0;
                        slideStage = -1;
                        slidingRight = false;
                    }
                }

            }
        } else {
            if(slideStage == 0) {
                if(slideDeltaX == 0) {
                    slideDeltaX = slideDeltaX + stepSize;
                    return;
                } else {
                    slideDeltaX = 0;
                    slideStage = 1;
                }
            } else {
                if(slideStage == 1) {
                    if(slideDeltaX != -GameCanvas.width) {
                        slideDeltaX -= GameCanvas.width >> 2;
                        if(slideDeltaX < -GameCanvas.width)
                            slideDeltaX = -GameCanvas.width;
                    }

                    if(slideDeltaX == -GameCanvas.width) {
                        slideStage = 2;
                        return;
                    }
                } else {
                    if(slideStage == 2) {
                        slideDeltaX = GameCanvas.width;
                        setPage(1);
                        slideStage = 3;
                        return;
                    }

                    if(slideStage == 3) {
                        if(slideDeltaX != 0) {
                            slideDeltaX -= GameCanvas.width >> 2;
                            if(slideDeltaX < 0)
                                slideDeltaX = 0;
                        }

                        if(slideDeltaX == 0) {
                            slideStage = 4;
                            return;
                        }
                    } else if(slideStage == 4) {
                        if(slideDeltaX == 0) {
                            slideDeltaX = slideDeltaX + stepSize;
                            return;
                        }

                        slideDeltaX = 0;
                        slideStage = -1;
                        slidingLeft = false;
                    }
                }
            }

        }
    }

    /*
     * Redraw the background when the screen needs another backdrop
     */
    private void updateBackdrop() {
        // Chooses a backdrop index per page: 0 for the plain menu pages, the variant for mode
        // info, and 4 for the grid. background is repainted only when the index differs from
        // backgroundDrawn, so moving between the grid and level-mode info needs no redraw.
        Graphics g = background.getGraphics();

        boolean draw = false;
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                if(backgroundDrawn != 0) {
                    backgroundDrawn = 0;
                    draw = true;
                }
                break;
            case 5:
                switch (variant) {
                    case 0:
                        if(backgroundDrawn != 0) {
                            backgroundDrawn = 0;
                            draw = true;
                        }
                        break;
                    case 1:
                        if(backgroundDrawn != 1) {
                            backgroundDrawn = 1;
                            draw = true;
                        }
                        break;
                    case 2:
                        if(backgroundDrawn != 2) {
                            backgroundDrawn = 2;
                            draw = true;
                        }
                        break;
                    case 3:
                        if(backgroundDrawn != 3) {
                            backgroundDrawn = 3;
                            draw = true;
                        }
                        break;
                    case 4:
                        if(backgroundDrawn != 4) {
                            backgroundDrawn = 4;
                            draw = true;
                        }
                        break;
                    default:
                        break;
                } // end switch
                break;
            case 6:
                if(backgroundDrawn != 4) {
                    backgroundDrawn = 4;
                    draw = true;
                }
                break;
            default:
                break;
        } // end switch

        if(draw) {
            // Index n is drawn from uiImages[4 + n], once at every x column across the screen
            // width.
            for(int i = 0; i < GameCanvas.width; i++) {
                if(backgroundDrawn == 0) {
                    g.drawImage(Assets.uiImages[4], i, 0, Graphics.TOP | Graphics.LEFT);
                } else
                if(backgroundDrawn == 1) {
                    g.drawImage(Assets.uiImages[5], i, 0, Graphics.TOP | Graphics.LEFT);
                } else
                if(backgroundDrawn == 2) {
                    g.drawImage(Assets.uiImages[6], i, 0, Graphics.TOP | Graphics.LEFT);
                } else
                if(backgroundDrawn == 3) {
                    g.drawImage(Assets.uiImages[7], i, 0, Graphics.TOP | Graphics.LEFT);
                } else if(backgroundDrawn == 4) {
                    g.drawImage(Assets.uiImages[8], i, 0, Graphics.TOP | Graphics.LEFT);
                }
            } // end for
        }
    }

    /*
     * Change active grid page
     */
    private void setPage(int dir) {
        // dir 0 jumps to the page of level, level / 16, so 37 gives 2. A negative or positive dir
        // steps one page, clamped to the valid range. lastPage is updated in every case.
        if(dir == 0) {
            page = level / 16;
        } else if(dir < 0) {
            if(page > 0)
                page--;
        } else if(dir > 0) {
            if(page < pageCount - 1)
                page++;
        }

        lastPage = page;
    }

    /*
     * Scroll grid to the level page
     */
    private void updatePageScroll() {
        // Starts a slide when level has left the page last set. A higher page slides the content
        // left and a lower one right; for example, moving from 15 to 16 gives page 1 against
        // lastPage 0. A slide already running is not restarted, and the page itself changes later
        // in updateRowSlide.
        int targetPage = level / 16;
        if(lastPage == targetPage)
            return;

        if(lastPage < targetPage) {
            if(slidingLeft || slidingRight)
                return;
            slidingRight = false;
            slidingLeft = true;
            slideStage = 0;
        } else if(lastPage > targetPage) {
            if(slidingLeft || slidingRight)
                return;

            slidingLeft = false;
            slidingRight = true;
            slideStage = 0;
        }

    }

    /*
     * Handle key presses for scrollable screens
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * Only the help page uses key repeats. Up scrolls by half a small-font line and down by a full
     * line, clamped to the last position. Example: with a total of 300, a viewport of 200 and a
     * 12-pixel line, the maximum is 100, so 95 becomes 100 rather than 107.
     */
    public final void keyRepeated(int keyCode) {
        if(canvas.isPaused()) {
            return;
        }

        if(scrollingIn || scrollingOut || settling) {
            return;
        }

        switch (screen) {
            case 2:
                if(KeyInput.isActionHeld(1)) {
                    textList.setScrollIndex(textList.getScrollIndex() - (smallFont.getLineHeight() >> 1));
                    return;
                }

                if(KeyInput.isActionHeld(2)) {
                    int w = textList.getScrollIndex() + smallFont.getLineHeight();
                    int maxScroll;

                    if((maxScroll = textList.getTotalHeight() - contentRect.height) < 0)
                        maxScroll = 0;

                    if(w > maxScroll) {
                        w = maxScroll;
                    }
                    textList.setScrollIndex(w);
                }
                break;
            default:
                break;
        }
    }

    /*
     * Unload this screen's assets
     */
    public final void unload() {
        // Releases all shared assets through Assets.unloadAll and stops every sound.
        Assets.unloadAll();
        GameCanvas.sound.stopAll();
    }

    /*
     * Initialize this screen's assets and layout values.
     */
    public final void load() {
        // Order matters. The language table and fonts come first, then images, sprites and the
        // Layout metrics that the rectangles below are computed from. layoutScreen needs those
        // rectangles, and the stores are read before select so that the page it moves to is laid
        // out with the loaded scores.
        Assets.loadLangTable(0);
        int fontSpecs[] = { 0, 1 };
        Assets.loadFonts(fontSpecs);
        this.font = Assets.fonts[0];
        smallFont = Assets.fonts[1];
        int images[] = { 1, 9, 10, 11, 12, 4, 5, 6, 7, 8 };
        Assets.loadUiImages(images);
        // Backdrop buffer owned by this screen. updateBackdrop repaints it and paint copies it
        // first on every frame.
        background = Image.createImage(GameCanvas.width, GameCanvas.height);

        Graphics g = background.getGraphics();
        for(int i = 0; i < GameCanvas.width; i++) {
            g.drawImage(Assets.uiImages[4], i, 0, Graphics.TOP | Graphics.LEFT);
        }

        titleImage = Assets.uiImages[1];
        navArrowImage = Assets.uiImages[9];
        hintImage = Assets.uiImages[10];
        listItemImage = Assets.uiImages[11];
        separatorImage = Assets.uiImages[12];

        int spriteBuffer[] = { 2, 4, 64, 6, 7, 62, 18, 58, 59, 1 };
        Assets.loadSprites(spriteBuffer);
        navSprite = Assets.sprites[2];
        scrollIndicatorSprite = Assets.sprites[4];
        levelArrowSprite = Assets.sprites[64];
        modeIconSprite = Assets.sprites[7];
        gridCellSprite = Assets.sprites[62];
        itemSprite = Assets.sprites[18];
        pageBadgeSprite = Assets.sprites[58];
        starSprite = Assets.sprites[59];
        flagSprite = Assets.sprites[1];

        // Returning to the menu highlights the mode that was passed in. Out-of-range variants fall
        // back to row 0.
        if(variant >= 0 && variant < 5) {
            selection = variant;
        } else {
            selection = 0;
        }

        // prepare the layout metrics for the menu
        Layout.setMode(false);
        Layout.measure();
        Layout.prepare();

        updateBackdrop();

        // The five main rows are centred on Layout.menuCenterY, with a gap of a quarter minus a
        // sixteenth of a row height. Example: 32-pixel rows get 6-pixel gaps, which makes a
        // 184-pixel block.
        int sx = (GameCanvas.width >> 1) - (listItemImage.getWidth() >> 1);
        int sy = Layout.menuCenterY;
        int y = (listItemImage.getHeight() >> 2) - (listItemImage.getHeight() >> 4);
        int h = (listItemImage.getHeight() * 5) + (y << 2);
        int sy1 = sy - (h >> 1);
        menuRects = new Rect[5];

        for(int i = 0; i < 5; i++) {
            menuRects[i] = new Rect(sx, sy1 + (i * (listItemImage.getHeight() + y)), listItemImage.getWidth(), listItemImage.getHeight());
        }

        // Options rows use a smaller gap, another thirty-second of a row less and 2 px less below
        // 176x220, so that the flag row fits above the four list rows. For 32-pixel rows the gap
        // is 5.
        y = (listItemImage.getHeight() >> 2) - (listItemImage.getHeight() >> 4) - (listItemImage.getHeight() >> 5);
        if(GameCanvas.width < 176 || GameCanvas.height < 220) {
            y -= 2;
        }

        h = (listItemImage.getHeight() << 2) + (y << 2) + flagSprite.getHeight();
        sy1 = sy - (h >> 1);
        levelRects = new Rect[5];
        int flagX = (GameCanvas.width >> 1) - (flagSprite.getWidth() >> 1);
        levelRects[0] = new Rect(flagX, sy1, flagSprite.getWidth(), flagSprite.getHeight());

        sy1 += flagSprite.getHeight() + y;
        for(int i = 1; i < 5; i++) {
            levelRects[i] = new Rect(sx, sy1 + ((i - 1) * (listItemImage.getHeight() + y)), listItemImage.getWidth(), listItemImage.getHeight());
        }

        if(softKeyRects == null) {
            softKeyRects = new Rect[2];
        }
        softKeyRects[0] = new Rect(0, GameCanvas.height - navArrowImage.getHeight(), navArrowImage.getWidth(), navArrowImage.getHeight());
        softKeyRects[1] = new Rect(GameCanvas.width - navArrowImage.getWidth(), GameCanvas.height - navArrowImage.getHeight(), navArrowImage.getWidth(), navArrowImage.getHeight());

        sx = (GameCanvas.width >> 1) - (hintImage.getWidth() >> 1);
        sy = GameCanvas.height - navArrowImage.getHeight();
        sy = sy - (navArrowImage.getHeight() >> 4);
        hintRect = new Rect(sx, sy, hintImage.getWidth(), hintImage.getHeight());

        layoutScreen();

        loadTexts();

        // Every init starts scrolling in from the right edge. stepSize is computed only once, as
        // width / 120, at least 1; a 240-pixel screen gives 2.
        offsetX = GameCanvas.width;
        if(stepSize == 0)
            stepSize = GameCanvas.width / 120;
        if(stepSize < 1)
            stepSize = 1;

        scrollingIn = true;
        scrollingOut = false;
        settling = false;

        // Scores and medals are zeroed before reading, so they stay 0 when store 1 fails to load.
        for(int i = 0; i < bestScores.length; i++)
            bestScores[i] = 0;

        for(int i = 0; i < stars.length; i++) {
            stars[i] = 0;
        }

        // Store 1 is created if missing. Best scores for modes 0 to 3 and medals for all five
        // modes are read only when it loads.
        Storage.open(1);
        if(!Storage.stores[1].exists()) {
            Storage.stores[1].create();
        }

        if(Storage.stores[1].load()) {
            for(int i = 0; i < 5; i++) {
                if(i < 4)
                    bestScores[i] = Storage.scores.getBest(i);
                stars[i] = Storage.scores.getMedal(i);
            }
        }
        Storage.close(1);

        // autoSelect acts on the page given to the constructor, for example moving from the grid
        // straight to a level's info page.
        if(autoSelect) {
            select();
        }

        if(Settings.soundEnabled && !GameCanvas.sound.isPlaying(0)) {
            GameCanvas.sound.stopAll();
            GameCanvas.sound.play(0, -1);
        }
    }

    /*
     * Update all text values from the current language table
     */
    private void loadTexts() {
        // Runs again after every language change, so the cached titles and mode texts follow the
        // new table.
        hintText = Assets.langTables[0].get(6);
        optionsTitle = Assets.langTables[0].get(7);
        aboutTitle = Assets.langTables[0].get(9);
        helpTitle = Assets.langTables[0].get(8);
        mainTitle = Assets.langTables[0].get(170);
        // For Italian only the text before the first space of the main title is kept.
        if(Assets.language.compareTo("it") == 0) {
            int first = mainTitle.indexOf(" ");
            mainTitle = mainTitle.substring(0, first);
        }
        Assets.langTables[0].get(17);
        levelsTitle = Assets.langTables[0].get(175);
        Assets.langTables[0].get(177);
        scoreLabel = Assets.langTables[0].get(178);
        goalLabel = Assets.langTables[0].get(180);
        modeInfo0 = Assets.langTables[0].get(143001);
        modeInfo1 = Assets.langTables[0].get(143002);
        modeInfo2 = Assets.langTables[0].get(143003);
        modeInfo3 = Assets.langTables[0].get(143004);
        modeInfo4 = Assets.langTables[0].get(143005);
    }

    /*
     * Position UI elements for the current screen
     */
    private void layoutScreen() {
        // Text width is 13/16 of Layout.contentWidth, that is contentWidth minus an eighth and a
        // sixteenth. A width of 240 gives 195.
        int maxWidth = (Layout.contentWidth - (Layout.contentWidth >> 3)) - (Layout.contentWidth >> 4);
        switch(screen) {
            case 0: {
                menuItems = new String[5];
                menuItems[0] = Assets.langTables[0].get(171);
                menuItems[1] = Assets.langTables[0].get(172);
                menuItems[2] = Assets.langTables[0].get(173);
                menuItems[3] = Assets.langTables[0].get(174);
                menuItems[4] = Assets.langTables[0].get(175);

                int h = Layout.smallPanelHeight - (Layout.contentHeight >> 7);
                int sy = Layout.panelCenterY - (h >> 1);
                contentRect = new Rect((GameCanvas.width >> 1) - (maxWidth >> 1), sy, maxWidth, h);
                return;
            }
            case 1:
                buildOptionLabels();
                if(arrowRects == null) {
                    arrowRects = new Rect[2];
                }

                // The language arrows sit at the left and right ends of the list rows, vertically
                // centred on the flag row.
                arrowRects[0] = new Rect( levelRects[1].x, levelRects[0].centerY() - (navArrowImage.getHeight() >> 1), navArrowImage.getWidth(), navArrowImage.getHeight());
                arrowRects[1] = new Rect( levelRects[1].right() - navArrowImage.getWidth(), levelRects[0].centerY() - (navArrowImage.getHeight() >> 1), navArrowImage.getWidth(), navArrowImage.getHeight());
                return;
            case 2: {
                menuItems = new String[1];
                // Three help strings are joined with blank lines between them and then wrapped to
                // the text width in the small font.
                menuItems[0] = Assets.langTables[0].get(105)+"\n\n";
                menuItems[0] += Assets.langTables[0].get(106)+"\n\n\n";
                menuItems[0] += Assets.langTables[0].get(107);

                textList = new TextBlock(smallFont);
                textList.setText(menuItems[0], maxWidth);

                int h = scrollIndicatorSprite.getHeight();
                int sx = (Layout.centerX) - (maxWidth >> 1);
                // The viewport height leaves room for six indicator heights for the two arrows and
                // their spacing. The arrows sit half an indicator height outside the viewport.
                int h2 = Layout.contentHeight - (scrollIndicatorSprite.getHeight() << 2) - (h << 1);
                int sy = Layout.menuCenterY - (h2 >> 1);
                contentRect = new Rect(sx, sy, maxWidth, h2);

                sx = (Layout.centerX) - (scrollIndicatorSprite.getWidth() >> 1);
                if(arrowRects == null) {
                    arrowRects = new Rect[2];
                }
                arrowRects[0] = new Rect(sx, contentRect.y - scrollIndicatorSprite.getHeight() - (h >> 1), scrollIndicatorSprite.getWidth(), scrollIndicatorSprite.getHeight());
                arrowRects[1] = new Rect(sx, contentRect.bottom() + (h >> 1), scrollIndicatorSprite.getWidth(), scrollIndicatorSprite.getHeight());
                return;
            }
            case 3: {
                menuItems = new String[2];
                // Name and version come from the MIDlet's application properties and are
                // upper-cased.
                menuItems[0] = ((MIDlet)App.instance).getAppProperty("MIDlet-Name").toUpperCase();
                menuItems[1] = Assets.langTables[0].get(20) + " " + ((MIDlet)App.instance).getAppProperty("MIDlet-Version").toUpperCase();

                // The block made of the title image, the name and version lines, and a line and a
                // half of spacing is centred on the panel. contentRect covers only the two text
                // lines at the bottom of that block.
                int h2 = font.getLineHeight() + smallFont.getLineHeight();
                int h = (titleImage.getHeight() + h2 + font.getLineHeight() + (font.getLineHeight() >> 1));
                int sy = Layout.panelCenterY + (h >> 1) - h2;

                contentRect = new Rect((GameCanvas.width >> 1) - (maxWidth >> 1), sy, maxWidth, h2);
                break;
            }
            case 4:
            case 7: {
                menuItems = new String[1];
                switch(screen) {
                    case 4:
                        menuItems[0] = Assets.langTables[0].get(2);
                        break;
                    case 7:
                        menuItems[0] = Assets.langTables[0].get(134);
                        break;
                    default:
                        break;
                }

                textList = new TextBlock(font);
                textList.setText(menuItems[0], maxWidth);

                // Dialog text is centred vertically on the dialog using its total wrapped height.
                int h3 = textList.getTotalHeight();
                int sy = Layout.dialogCenterY - (h3 >> 1);
                contentRect = new Rect((GameCanvas.width >> 1) - (maxWidth >> 1), sy, maxWidth, h3);
                return;
            }
            case 5: {
                if(variant == 0)
                    infoTexts[1] = modeInfo0;
                else if(variant == 1)
                    infoTexts[1] = modeInfo1;
                else if(variant == 2)
                    infoTexts[1] = modeInfo2;
                else if(variant == 3)
                    infoTexts[1] = modeInfo3;
                else if(variant == 4)
                    infoTexts[1] = modeInfo4;

                // Level mode has no best score, so its score line is left empty.
                if(variant == 4)
                    infoTexts[2] = "";
                else
                    infoTexts[2] = scoreLabel + ": " + bestScores[variant];

                // next score goal of this mode, -1 when all goals are reached
                int goal;
                // The three thresholds of each mode's Config goal table rise in order. The first
                // one not yet reached becomes the goal, and starFrame becomes the medal it awards,
                // 1 to 3. Example: a best score between goals[0] and goals[1] shows goals[1] with
                // frame 2.
                if(variant == 4) {
                    goal = -1;
                } else if(variant == 0) {
                    if(bestScores[variant] >= Config.classicGoals[2]) {
                        starFrame = -1;
                        goal = -1;
                    } else if(bestScores[variant] >= Config.classicGoals[1]) {
                        starFrame = 3;
                        goal = Config.classicGoals[2];
                    } else if(bestScores[variant] >= Config.classicGoals[0]) {
                        starFrame = 2;
                        goal = Config.classicGoals[1];
                    } else {
                        starFrame = 1;
                        goal = Config.classicGoals[0];
                    }
                } else if(variant == 1) {
                    if(bestScores[variant] >= Config.missGoals[2]) {
                        starFrame = -1;
                        goal = -1;
                    } else if(bestScores[variant] >= Config.missGoals[1]) {
                        starFrame = 3;
                        goal = Config.missGoals[2];
                    } else if(bestScores[variant] >= Config.missGoals[0]) {
                        starFrame = 2;
                        goal = Config.missGoals[1];
                    } else {
                        starFrame = 1;
                        goal = Config.missGoals[0];
                    }
                } else if(variant == 2) {
                    if(bestScores[variant] >= Config.queueGoals[2]) {
                        starFrame = -1;
                        goal = -1;
                    } else if(bestScores[variant] >= Config.queueGoals[1]) {
                        starFrame = 3;
                        goal = Config.queueGoals[2];
                    } else if(bestScores[variant] >= Config.queueGoals[0]) {
                        starFrame = 2;
                        goal = Config.queueGoals[1];
                    } else {
                        starFrame = 1;
                        goal = Config.queueGoals[0];
                    }
                } else {
                    if(bestScores[variant] >= Config.timedGoals[2]) {
                        starFrame = -1;
                        goal = -1;
                    } else if(bestScores[variant] >= Config.timedGoals[1]) {
                        starFrame = 3;
                        goal = Config.timedGoals[2];
                    } else if(bestScores[variant] >= Config.timedGoals[0]) {
                        starFrame = 2;
                        goal = Config.timedGoals[1];
                    } else {
                        starFrame = 1;
                        goal = Config.timedGoals[0];
                    }
                }

                if(goal == -1) {
                    infoTexts[3] = "";
                    infoTexts[4] = "";
                } else {
                    // French, Italian and Spanish put the goal number on its own line. Other
                    // languages keep the label, a colon and the number on one line.
                    if(Assets.language.compareTo("fr") != 0 && Assets.language.compareTo("it") != 0 && Assets.language.compareTo("es") != 0) {
                        infoTexts[3] = goalLabel + ": " + goal;
                        infoTexts[4] = "";
                    } else {
                        infoTexts[3] = goalLabel + ":";
                        infoTexts[4] = "" + goal;
                    }
                }

                // The mode text may use 17/16 of the normal width: plus an eighth, minus a
                // sixteenth.
                int w2 = maxWidth + (maxWidth >> 3) - (maxWidth >> 4);
                textList = new TextBlock(font);
                textList.setText(infoTexts[1], w2);

                if(variant == 4) {
                    if(autoSelect) {
                        autoSelect = false;
                    }
                    // Loads the hint, item kinds and item counts of the selected level. Clearing
                    // autoSelect just above lets the grid draw normally when the player returns to
                    // it.
                    String hint = Config.getLevelHint(level);
                    hintList = new TextBlock(font);
                    hintList.setText(hint, w2);
                    itemTypes = Config.getLevelItems(level);
                    itemCounts = Config.getLevelItemCounts(level);
                }

                // The content area is three quarters of the panel height, centred on
                // Layout.panelContentCenterY.
                int h = Layout.panelHeight - (Layout.panelHeight >> 2);
                int sy = Layout.panelContentCenterY - (h >> 1);
                contentRect = new Rect((GameCanvas.width >> 1) - (maxWidth >> 1), sy, maxWidth, h);
                if(variant == 4) {
                    // calculate needed rows
                    int row1 = itemSprite.getHeight() * 3;
                    // Level mode: the height left after four text lines, three item rows and half
                    // a line is split into four equal gaps, a. The hint, the item block and the
                    // description are placed one gap apart.
                    int row2 = (font.getLineHeight() << 2) + row1 + (font.getLineHeight() >> 1);

                    int a = ((contentRect.height - row2) >> 2);
                    hintTextY = contentRect.y + a;
                    itemsTopY = hintTextY + (font.getLineHeight() << 1) + a + (font.getLineHeight() >> 2);
                    textY = itemsTopY + row1 + a + (font.getLineHeight() >> 2);
                    itemsCenterY = itemsTopY + (row1 >> 1);
                    return;
                }

                // Other modes: the height left after the icon, two description lines, the score
                // line and the star is split into five gaps, OFS, placed above the icon and
                // between the elements. Each element below the icon then drops a further quarter
                // line.
                int y = modeIconSprite.getHeight() + (font.getLineHeight() << 1) + smallFont.getLineHeight() + starSprite.getHeight();
                int OFS = (contentRect.height - y) / 5;

                iconY = contentRect.y + OFS;
                textY = iconY + modeIconSprite.getHeight() + OFS;
                scoreY = textY + (font.getLineHeight() << 1) + OFS;
                goalY = scoreY + smallFont.getLineHeight() + OFS;

                textY += (font.getLineHeight() >> 2);
                scoreY += (font.getLineHeight() >> 2);
                goalY += (font.getLineHeight() >> 2);

                // Without a goal row, the icon, text and score move down by a quarter, five
                // sixteenths and three eighths of a star height to spread into the freed space.
                if(goal == -1) {
                    int row = starSprite.getHeight() >> 2;

                    iconY += row;
                    textY += row + (row >> 2);
                    scoreY += row + (row >> 1);
                }

                // paint starts the description one line above this value, which is at textY.
                descriptionY = textY + font.getLineHeight();
                return;
            }
            case 6:
                // Lays out the grid first, then loads the lock states, which may move level, and
                // finally selects the page of that level.
                layoutGrid();
                loadProgress();
                setPage(0);
                return;
            default:
                break;
        }
    }

    /*
     * Build option labels for current language table
     */
    private void buildOptionLabels() {
        // Row 0 is a blank label because the flag is drawn there. Row 1 is the sound label with
        // the on or off suffix from the current table.
        menuItems = new String[5];
        menuItems[0] = " ";
        menuItems[1] = Assets.langTables[0].get(11);

        // append the sound state
        if(Settings.soundEnabled) {
            menuItems[1] += " "+Assets.langTables[0].get(18);
        } else {
            menuItems[1] += " "+Assets.langTables[0].get(19);
        }

        menuItems[2] = Assets.langTables[0].get(8);
        menuItems[3] = Assets.langTables[0].get(14);
        menuItems[4] = Assets.langTables[0].get(9);

    }

    /*
     * Move current selection down one row
     */
    private void moveDown() {
        // Wraps from row 4 to row 0. Only the two list pages react.
        switch(screen) {
            case 0:
            case 1:
                selection = (selection + 1) % 5;
                break;
            default:
                break;
        }
    }

    /*
     * Move current selection up one row
     */
    private void moveUp() {
        // Wraps from row 0 to row 4, mirroring moveDown.
        switch(screen) {
            case 0:
            case 1:
                if(selection > 0)
                    selection--;
                else
                    selection = 4;
                break;
            default:
                break;
        }
    }

    /*
     * Return to the previous screen
     */
    private void goBack() {
        // Each page returns to its parent with the row that opened it highlighted. Help goes to
        // options row 2, reset to row 3, about to row 4, and the grid to main row 4. Options
        // returns to the saved main row, and the main menu opens the exit confirmation.
        switch(screen) {
            case 0:
                startTransition(4, selection);
                break;
            case 1:
                startTransition(0, savedSelection);
                break;
            case 2:
                startTransition(1, 2);
                break;
            case 3:
                startTransition(1, 4);
                break;
            case 4:
                startTransition(0, selection);
                break;
            case 5:
                if(variant == 4) {
                    // Clearing resumePlay keeps the level just viewed when the grid is laid out
                    // again, instead of jumping to the highest unlocked level.
                    resumePlay = false;
                    startTransition(6, selection);
                } else {
                    startTransition(0, selection);
                }
                break;
            case 6:
                startTransition(0, 4);
                break;
            case 7:
                startTransition(1, 3);
                break;
            default:
                break;
        }
    }

    /*
     * Calculate grid cell positions for the level grid
     */
    private void layoutGrid() {
        // A new lock array is allocated, and loadProgress fills it right after the layout.
        gridRects = new Rect[16];
        levelLocked = new boolean[48];

        // Three pages of 16 cells cover the 48 levels.
        pageCount = 3;

        // calculate the width of the grid
        int w = gridCellSprite.getWidth();
        // The cells form a 4x4 block with no gaps, centred horizontally and vertically on
        // Layout.panelCenterY. Cell i is in column i % 4 and row i / 4; for example, cell 6 is in
        // column 2, row 1.
        int h = gridCellSprite.getHeight();
        int w2 = w << 2;
        int h2 = h << 2;

        // determine the upper-left corner of the grid
        gridX = (GameCanvas.width >> 1) - (w2 >> 1);
        gridY = Layout.panelCenterY - (h2 >> 1);

        // calculate each cell's rectangle
        for(int i = 0; i < 16; i++) {
            int x = gridX + ((i % 4) * w);
            int y = gridY + ((i / 4) * h);
            gridRects[i] = new Rect(x, y, w, h);
        }

        // calculate arrow icon positions
        w = levelArrowSprite.getWidth();
        h = levelArrowSprite.getHeight();
        // The left arrow starts a quarter of its width left of Layout.marginX, 2 px further on
        // screens smaller than 240x320, and the right arrow mirrors it. Both are centred on the
        // grid's height.
        int x = Layout.marginX - (w >> 2);

        if(GameCanvas.width < 240 || GameCanvas.height < 320)
            x -= 2;

        int y = gridY + (h2 >> 1) - (h >> 1);

        if(arrowRects == null) {
            arrowRects = new Rect[2];
        }

        arrowRects[0] = new Rect(x, y, w, h);
        arrowRects[1] = new Rect(GameCanvas.width - w - x, y, w, h);

        // After each grid layout the arrow pulse starts by moving outward.
        pulseDir = 1;
    }

    /*
     * Enter in current menu item and activate it
     */

    private void select() {
        // Acts on the current row or level. Most branches start a transition; the sound toggle and
        // the reset take effect immediately.
        switch(screen) {
            case 0:
                variant = selection;
                // Level mode goes through the grid with resumePlay set, so it opens at the highest
                // unlocked level. The other modes go straight to their info page.
                if(variant == 4) {
                    resumePlay = true;
                    startTransition(6, selection);
                } else {
                    startTransition(5, selection);
                }
                break;
            case 1:
                switch(selection) {
                    case 1:    // toggle sound
                        // Turning sound on enables the player and restarts menu track 0; turning
                        // it off stops everything first. The label is then rebuilt so the new
                        // state shows at once.
                        if(!Settings.soundEnabled) {
                            Settings.soundEnabled = true;
                            GameCanvas.sound.setEnabled(true);
                            GameCanvas.sound.play(0, -1);
                        } else {
                            Settings.soundEnabled = false;
                            GameCanvas.sound.stopAll();
                            GameCanvas.sound.setEnabled(false);
                        }

                        // append the sound state
                        menuItems[1] = Assets.langTables[0].get(11);

                        if(Settings.soundEnabled) {
                            menuItems[1] = menuItems[1] + " " + Assets.langTables[0].get(18);
                        } else {
                            menuItems[1] = menuItems[1] + " " + Assets.langTables[0].get(19);
                        }
                        break;
                    case 2:
                        startTransition(2, selection);
                        break;
                    case 3:
                        startTransition(7, selection);
                        break;
                    case 4:
                        startTransition(3, selection);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                exitRequested = true;
                startTransition(screen, selection);
                break;
            case 5:
                startTransition(8, selection);
                break;
            case 6:
                // Locked levels ignore select.
                if(!levelLocked[level]) {
                    startTransition(5, selection);
                }
                break;
            case 7:
                // The reset deletes both record stores, lets loadRecords recreate them with
                // default content, clears the copies held here, and returns to options row 3.
                Storage.open(1);
                Storage.stores[1].delete();
                Storage.close(1);

                Storage.open(2);
                Storage.stores[2].delete();
                Storage.close(2);

                loadRecords();
                resetProgress();

                startTransition(1, 3);
                break;
            default:
                break;
        }
    }

    /*
     * Stop updating while the game is paused
     */
    public final void pause() {
        // Stops all sound and raises paused. Unpausing happens in keyPressed, not in resume.
        GameCanvas.sound.stopAll();
        paused = true;
    }

    /*
     * Resume updating after the game is paused
     */
    public final void resume() {
    }

    /**
     * Builds the lock table with only level 0 open and replaces it from record store 2 when that
     * loads. It then scans down from 47 for the highest unlocked level. Example: with levels 0 to
     * 9 open, lastUnlocked is 9, and level becomes 9 too when resumePlay is set.
     */
    private void loadProgress() {
        lastUnlocked = 0;

        // lock all levels
        for(int i = 0; i < 48; i++) {
            if(i == 0)
                levelLocked[i] = false;
            else
                levelLocked[i] = true;
        }

        // load level states from record store

        Storage.open(2);
        if(!Storage.stores[2].exists()) {
            Storage.stores[2].create();
        }

        if(Storage.stores[2].load()) {
            // retrieve all levels
            for(int i = 0; i < 48; i++) {
                levelLocked[i] = Storage.levels.isLocked(i);
            }
        }
        Storage.close(2);

        for(int i = 47; i >= 0; i--) {
            if(!levelLocked[i]) {
                if(resumePlay)
                    level = i;
                lastUnlocked = i;
                break;
            }
        }

        // An unlock animation that starts at level 47 has no next level to open, so it is dropped.
        if(playUnlockAnimation && level + 1 >= 48) {
            playUnlockAnimation = false;
            level = lastUnlocked;
        }

        // A next-level animation is dropped when the next level is already open or there is none.
        // The selection then jumps to the highest unlocked level.
        if(playNextAnimation) {
            if(level + 1 < 48) {
                if(!levelLocked[level + 1]) {
                    playNextAnimation = false;
                    level = lastUnlocked;
                }
            } else {
                playNextAnimation = false;
                level = lastUnlocked;
            }
        }
    }

    /**
     * Writes the current level and every lower level as unlocked into Storage.levels, creating
     * store 2 first if needed, then saves. All levels up to the selected one are therefore open in
     * the store.
     */
    private void saveProgress() {
        Storage.open(2);
        if(!Storage.stores[2].exists()) {
            Storage.stores[2].create();
        }

        // unlock the current level and every level before it
        if(level < 48) {
            if(Storage.levels.isLocked(level)) {
                Storage.levels.unlock(level);
            }

            for(int i = 0; i < level; i++) {
                if(Storage.levels.isLocked(i)) {
                    Storage.levels.unlock(i);
                }
            }
        }
        Storage.stores[2].save();
        Storage.close(2);
    }

    /**
     * Static helper used by the constructor and after a reset. For each of store 1 (scores) and
     * store 2 (level locks), it creates and saves default content only when the store is missing;
     * existing data is left as it is.
     */
    private static void loadRecords() {
        Storage.open(1);
        if(!Storage.stores[1].exists()) {
            Storage.stores[1].create();
            Storage.scores.reset();
            Storage.stores[1].save();
        }
        Storage.close(1);


        Storage.open(2);
        if(!Storage.stores[2].exists()) {
            Storage.stores[2].create();
            Storage.levels.reset();
            Storage.stores[2].save();
        }
        Storage.close(2);
    }


    private void resetProgress() {
        // Puts the in-memory copies back to the starting state loadProgress uses: zero scores and
        // medals, and only level 0 unlocked.
        for(int i = 0; i < bestScores.length; i++)
            bestScores[i
                    ] = 0;

        for(int i = 0; i < stars.length; i++) {
            stars[i] = 0;
        }
        lastUnlocked = 0;

        // lock all levels
        for(int i = 0; i < 48; i++) {
            if(i == 0)
                levelLocked[i] = false;
            else
                levelLocked[i] = true;
        }
    }


}
