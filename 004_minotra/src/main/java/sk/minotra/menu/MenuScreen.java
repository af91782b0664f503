/*
 * Drives the game's menu as a Screen: a home list of five or six buttons, an options page, help
 * pages, scrolling credits, an about box, several yes/no confirm boxes and a separate text screen.
 * The host canvas calls load once to fetch images, sprites, texts and fonts and to compute row
 * rectangles, then calls update each tick and handleKey on input, while paint draws whatever
 * screenState selects. Input never switches screens directly: queueState records a target state
 * and selection, and update applies it a few ticks later, either laying out that screen's text box
 * through layoutRects or handing control to a GameScreen. Record-store work in activateSelection
 * raises the busy counter, which update and handleKey check before acting.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.AppMain;
import sk.minotra.InfoPanel;
import sk.minotra.OptionFlags;
import sk.minotra.SaveManager;
import sk.minotra.Records;
import sk.minotra.MainCanvas;
import sk.minotra.RecordPool;
import sk.minotra.Resources;
import sk.minotra.input.Keys;
import sk.minotra.input.Rect;
import sk.minotra.input.Callback;
import sk.minotra.font.Font;

public final class MenuScreen implements Screen {
    /**
     * Screen ids held in screenState and pendingState. The values are not in navigation order, and
     * paint also matches the confirm boxes by the literals 5, 6, 7 and 9 (CONFIRM_UPGRADE,
     * CONFIRM_EXIT, CONFIRM_RESTART, CONFIRM_RESET_ALL). SCREEN_GAME is never drawn, because
     * reaching it replaces this screen.
     */
    private static final int SCREEN_HOME = 0;
    private static final int SCREEN_HELP = 1;
    private static final int SCREEN_ABOUT = 4;
    private static final int SCREEN_OPTIONS = 2;
    private static final int SCREEN_CREDITS = 3;
    private static final int SCREEN_CONFIRM_RESTART = 7;
    private static final int SCREEN_CONFIRM_EXIT = 6;
    private static final int SCREEN_CONFIRM_UPGRADE = 5;
    private static final int SCREEN_CONFIRM_RESET_ALL = 9;
    private static final int SCREEN_CONFIRM_RESET_SAVES = 8;
    private static final int SCREEN_GAME = 10;
    /**
     * Indices into itemLabels and itemRects on the home screen, matched against selected in
     * activateSelection; BUTTON_UNLOCK exists only when itemCount is 6.
     */
    private static final int BUTTON_START = 0;
    private static final int BUTTON_HELP = 1;
    private static final int BUTTON_OPTIONS = 2;
    private static final int BUTTON_CREDITS = 3;
    private static final int BUTTON_ABOUT = 4;
    private static final int BUTTON_UNLOCK = 5;
    /**
     * Canvas that owns this screen; it is queried for pause, asked to repaint and asked to swap in
     * the game screen.
     */
    private MainCanvas host;
    private Font titleFont;
    private Font bodyFont;
    private Font menuFont;
    private String backLabel;
    /**
     * Outer box of the current text screen, framed by drawFrame and rebuilt by layoutRects and
     * layoutTextScreen.
     */
    private Rect menuRect;
    /**
     * Inner text area inside menuRect; its width is the wrap width given to the text callbacks,
     * and its height bounds the credits scrolling.
     */
    private Rect hintRect;
    /**
     * Set as a side effect of drawItem to the row rectangle drawn last.
     */
    private Rect selectedRect;
    /**
     * Row rectangles for the home buttons, the two options rows and the two reset-saves rows,
     * built once by layoutItems; drawing uses only their y and center.
     */
    private Rect[] itemRects;
    private Rect[] rowRects;
    private Rect[] subRects;
    /**
     * Soft-key rectangles along the bottom edge, each the size of bgSprite: index 0 in the left
     * corner, index 1 in the right corner.
     */
    private Rect[] spriteRects;
    /**
     * Left and right page-arrow positions beside the help text, created on the first help layout
     * and passed to helpPanel.
     */
    private Rect[] pageArrowRects;
    /**
     * Up and down arrow positions above and below the credits text, created on the first credits
     * layout.
     */
    private Rect[] scrollRects;
    /**
     * Wraps text in titleFont for the credits and is also handed to the help panel; its scroll
     * value is a pixel offset.
     */
    private Callback scrollText;
    /**
     * Wraps text in menuFont for the about box, the confirm boxes and the text screen.
     */
    private Callback textLines;
    /**
     * Screen currently drawn and handled; it changes only in update, from pendingState.
     */
    private int screenState = 0;
    /**
     * Highlighted row on list screens; it is carried through transitions so that going back
     * restores a row.
     */
    private int selected = 0;
    /**
     * Y where content starts below the header, while headerOffset is the header image's top;
     * layoutItems sets both.
     */
    private int topOffset = 0;
    private int headerOffset = 0;
    /**
     * Ticks left before pendingState is applied; while it is positive, handleKey ignores input and
     * activateSelection does nothing.
     */
    private int transitionTimer = 0;
    private int pendingState = 0;
    private int pendingSelected = 0;
    private Sprite bgSprite;
    private Sprite arrowSprite;
    private Sprite arrowSpriteAlt;
    private Sprite tileSprite;
    private Image bgImage;
    private Image headerImage;
    private Image logoImage;
    private Image buttonImage;
    private Image selectedImage;
    /**
     * Height reserved for the soft-key strip, 1.25 times the bgSprite height (set in load).
     */
    private int buttonHeight = 0;
    /**
     * About-box content height, the logo plus three body lines; paint uses it to place the logo.
     */
    private int itemHeight = 0;
    private String menuLabel = "MENU";
    private String storeUrl;
    private String buySetup;
    /**
     * Number of home buttons, 5 or 6; it fixes the size of itemLabels and itemRects and the
     * wrap-around modulus for selection.
     */
    private int itemCount;
    /**
     * Nonzero while a record store is being cleared; update and handleKey do nothing then.
     */
    private int busy;
    /**
     * True during load, so update and handleKey skip their work until resources and layout exist.
     */
    private boolean loading;
    /**
     * Set by options row 0 so that, when the queued transition ends, update flips
     * OptionFlags.enabled instead of laying out a screen.
     */
    private boolean pendingToggle = false;
    /**
     * True while the text screen from showTextScreen is shown; paint, update and handleKey then
     * take their separate text-screen paths.
     */
    private boolean scrolling = false;
    /**
     * Created lazily on the first help layout and reused afterwards.
     */
    private InfoPanel helpPanel;
    /**
     * Static, so every instance shares these label arrays; each run of load replaces them.
     */
    private static String[] itemLabels;
    /**
     * Options row labels; row 0 carries a suffix text chosen by OptionFlags.enabled and is rebuilt
     * whenever the flag toggles.
     */
    private static String[] headerLabels;
    /**
     * Labels for the two rows of the reset-saves screen.
     */
    private static String[] altLabels;
    /**
     * Page texts handed to InfoPanel; entry 0 is empty and entries 1 to 10 come from text ids 100
     * to 109.
     */
    private static String[] helpTexts;

    /**
     * Reads application properties before any resources load, so itemCount is already known when
     * load sizes itemLabels; the loading flag and counters start cleared.
     */
    public MenuScreen(MainCanvas canvas) {
        this.backLabel = "BACK";
        this.itemCount = 0;
        this.busy = 0;
        this.loading = false;
        System.out.println("\n \nSCREEN MENU");
        this.host = canvas;
        this.screenState = 0;
        this.selected = 0;

        // Picks the store URL property matching Resources.language; for example, "fr" reads
        // C2M-URL-fr-FR, and any language not listed falls back to the en-GB property. Any
        // exception leaves storeUrl null, which hides the unlock button.
        try {
            if (Resources.language.compareTo("pt") == 0) {
                this.storeUrl = ((MIDlet)AppMain.app).getAppProperty("C2M-URL-pt-PT");
            } else if (Resources.language.compareTo("es") == 0) {
                this.storeUrl = ((MIDlet)AppMain.app).getAppProperty("C2M-URL-es-ES");
            } else if (Resources.language.compareTo("fr") == 0) {
                this.storeUrl = ((MIDlet)AppMain.app).getAppProperty("C2M-URL-fr-FR");
            } else if (Resources.language.compareTo("de") == 0) {
                this.storeUrl = ((MIDlet)AppMain.app).getAppProperty("C2M-URL-de-DE");
            } else if (Resources.language.compareTo("tr") == 0) {
                this.storeUrl = ((MIDlet)AppMain.app).getAppProperty("C2M-URL-tr-TR");
            } else {
                this.storeUrl = ((MIDlet)AppMain.app).getAppProperty("C2M-URL-en-GB");
            }
        } catch (Exception e) {
            this.storeUrl = null;
        }

        // The buy-setup property is a comma list; containsToken checks it for an entry starting
        // with "menu".
        try {
            this.buySetup = ((MIDlet)AppMain.app).getAppProperty("C2M-BuySetup");
        } catch (Exception e) {
            this.buySetup = null;
        }

        // Adds the sixth BUTTON_UNLOCK entry only when both conditions hold: a setup of
        // "menu,pause" with a URL gives 6 items, but a null URL keeps 5.
        this.itemCount = 5;
        if(containsToken(this.buySetup, "menu") && this.storeUrl != null) {
            this.itemCount = 6;
        }

        // Record data is loaded here, before the first paint, and reloaded after the restart wipe.
        Records.load();
    }

    /**
     * Runs once per tick. It does nothing while paused, only repaints in text-screen mode, and
     * otherwise counts down a pending transition and applies it when the counter reaches zero. A
     * transition set by queueState (timer 3) therefore takes effect on the third tick that is
     * neither paused nor busy.
     */
    @Override
    public final void update(long delta) {
        if (this.host.isPaused()) {
            return;
        }
        if (this.scrolling) {
            ((Canvas)this.host).repaint();
            return;
        }
        // While loading or busy, the timer freezes and no repaint is requested, so a transition
        // never lands on half-built state.
        if (!this.loading && this.busy == 0) {
            if (this.transitionTimer > 0) {
                --this.transitionTimer;
                if (this.transitionTimer <= 0) {
                    this.transitionTimer = 0;
                    // Applies the queued screen and selection together, so the restored row is
                    // visible in the same frame.
                    this.screenState = this.pendingState;
                    this.selected = this.pendingSelected;
                    // Entering the game hands the canvas a new GameScreen in place of this menu.
                    if (this.screenState == SCREEN_GAME) {
                        this.host.replaceScreen(new GameScreen(this.host));
                        ((Canvas)this.host).repaint();
                    } else if (this.pendingToggle) {
                        this.pendingToggle = false;
                        if (!OptionFlags.enabled) {
                            if (!OptionFlags.enabled) {
                                OptionFlags.enabled = true;
                                MainCanvas.engine.setSound(true);
                                MainCanvas.engine.setVibration(true);
                                MainCanvas.engine.setAxis(0, - 1);
                            }
                        } else if (OptionFlags.enabled) {
                            OptionFlags.enabled = false;
                            MainCanvas.engine.clear();
                            MainCanvas.engine.setSound(false);
                            MainCanvas.engine.setVibration(false);
                        }
                        headerLabels[0] = Resources.texts[0].get(20);
                        if (OptionFlags.enabled) {
                            headerLabels[0] = headerLabels[0] + " " + Resources.texts[0].get(11);
                        } else {
                            headerLabels[0] = headerLabels[0] + " " + Resources.texts[0].get(12);
                        }
                    } else {
                        // Other screens get their text boxes and arrow positions laid out here;
                        // home, options and reset-saves need nothing because their rows come from
                        // layoutItems.
                        this.layoutRects();
                    }
                }
            }
            // Keeps the credits scroll offset from staying negative.
            if (this.screenState == SCREEN_CREDITS && this.screenState == SCREEN_CREDITS && this.scrollText.getScroll() < 0) {
                this.scrollText.setScroll(0);
            }
            ((Canvas)this.host).repaint();
        }
    }

    /**
     * Defers a screen change: it stores the target and selection and starts a three-tick countdown
     * that update consumes, and input is ignored until the countdown ends. A second call before
     * then overwrites the pending target.
     */
    private void queueState(int state, int selection) {
        this.pendingState = state;
        this.pendingSelected = selection;
        this.transitionTimer = 3;
    }

    /**
     * Builds menuRect and hintRect for the current text-based screen, wraps that screen's text
     * into the matching callback and places its arrows, with all sizes taken from the screen size,
     * fonts and sprite sizes. It must run after load and whenever screenState changes to such a
     * screen; it does nothing for home, options, reset-saves or game.
     */
    private void layoutRects() {
        if (this.screenState == SCREEN_HELP || this.screenState == SCREEN_CREDITS || this.screenState == SCREEN_ABOUT
                || this.screenState == SCREEN_CONFIRM_RESTART || this.screenState == SCREEN_CONFIRM_EXIT
                || this.screenState == SCREEN_CONFIRM_UPGRADE || this.screenState == SCREEN_CONFIRM_RESET_ALL) {
            // Three layouts follow: the about box, the confirm boxes, and a tall box for help and
            // credits.
            if (this.screenState != SCREEN_HELP && this.screenState != SCREEN_CREDITS) {
                if (this.screenState == SCREEN_ABOUT) {
                    // Logo plus room for the name and version lines
                    this.itemHeight = this.logoImage.getHeight() + this.bodyFont.height() * 3;
                    // Adds one more body line of padding when the box still fits in the space
                    // between topOffset and the soft keys minus three body lines. Example: a body
                    // font of 10 and a logo of 40 give itemHeight 70 and a box of 70+10+5 = 85, or
                    // 95 when there is room.
                    int available = MainCanvas.screenHeight - this.topOffset - this.buttonHeight
                            - this.bodyFont.height() * 3;
                    int boxHeight = this.itemHeight + this.bodyFont.height() + (this.bodyFont.height() >> 1);
                    if (boxHeight < available) {
                        boxHeight += this.bodyFont.height();
                    }

                    // Centers the box vertically in the area between topOffset and the soft-key
                    // strip, but never lets it start above topOffset.
                    int boxY = this.topOffset + (MainCanvas.screenHeight - this.topOffset - this.buttonHeight >> 1)
                            - (boxHeight >> 1);
                    if (boxY < this.topOffset) {
                        boxY = this.topOffset;
                    }

                    // Box width is 7/8 of the screen width, or of the height in landscape, so the
                    // box keeps its proportions on wide screens; a width of 240 gives 210.
                    int boxWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 3);
                    if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
                        boxWidth = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 3);
                    }

                    int boxX = (MainCanvas.screenWidth >> 1) - (boxWidth >> 1);
                    this.menuRect = new Rect(boxX, boxY, boxWidth, boxHeight);
                    // Reserves two body lines for name and version, placed so their bottom meets
                    // the bottom of the itemHeight block centered in the box, under the logo.
                    int textHeight = this.bodyFont.height() << 1;
                    int textWidth = this.menuRect.width - (this.menuRect.width >> 4);
                    int textX = this.menuRect.centerX() - (textWidth >> 1);
                    int textY = this.menuRect.centerY() + (this.itemHeight >> 1) - textHeight;
                    this.hintRect = new Rect(textX, textY, textWidth, textHeight);
                } else if (this.screenState == SCREEN_CONFIRM_RESTART || this.screenState == SCREEN_CONFIRM_EXIT
                        || this.screenState == SCREEN_CONFIRM_UPGRADE || this.screenState == SCREEN_CONFIRM_RESET_ALL) {
                    // The initial height fills the space below topOffset minus 1.5 sprite heights
                    // and is later shrunk to the wrapped text, while boxY keeps the quarter-height
                    // offset computed from this larger value.
                    int boxHeight = MainCanvas.screenHeight - this.topOffset
                            - ((Layer)this.bgSprite).getHeight() - (((Layer)this.bgSprite).getHeight() >> 1);
                    int boxY = this.topOffset + (boxHeight >> 2);
                    int boxWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 3);
                    if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
                        boxWidth = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 3);
                    }

                    int boxX = (MainCanvas.screenWidth >> 1) - (boxWidth >> 1);
                    this.menuRect = new Rect(boxX, boxY, boxWidth, boxHeight);
                    int textWidth = this.menuRect.width - (this.menuRect.width >> 4);
                    int textX = this.menuRect.centerX() - (textWidth >> 1);
                    // centerY minus half the height gives hintRect the same top as menuRect.
                    int textY = this.menuRect.centerY() - (boxHeight >> 1);
                    this.hintRect = new Rect(textX, textY, textWidth, boxHeight);
                }
            } else {
                // For help and credits on screens up to 224 pixels high, the box moves up to a
                // quarter of topOffset, and paint then skips the header.
                int boxY = this.topOffset;
                if (MainCanvas.screenHeight <= 224) {
                    boxY = this.topOffset >> 2;
                }

                // Leaves a quarter sprite height above the soft keys, or only a sixteenth on
                // screens under 260 high, and then adds one title line.
                int baseHeight = MainCanvas.screenHeight - boxY - this.buttonHeight - (this.bgSprite.getHeight() >> 2);
                if (MainCanvas.screenHeight < 260) {
                    baseHeight = MainCanvas.screenHeight - boxY - this.buttonHeight - (this.bgSprite.getHeight() >> 4);
                }

                int boxHeight = baseHeight + this.titleFont.height();
                if (MainCanvas.screenHeight <= 224) {
                    boxHeight -= this.buttonHeight >> 1;
                }

                // Extra tightening applied only to credits, for heights from 287 to 307.
                if (this.screenState == SCREEN_CREDITS
                        && MainCanvas.screenHeight >= 287
                        && MainCanvas.screenHeight <= 307) {
                    boxHeight -= this.buttonHeight >> 2;
                    boxY += this.buttonHeight >> 4;
                }

                // Width here is 31/32 of the shorter dimension, wider than the other boxes.
                int boxWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 5);
                if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
                    boxWidth = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 5);
                }

                int boxX = (MainCanvas.screenWidth >> 1) - (boxWidth >> 1);
                // Help box height is fixed in font lines. Small screens get 18 menu lines (16
                // below 200 high). Larger screens are capped at four menu lines plus fourteen
                // title lines, keeping the computed center when the cap applies.
                if (this.screenState == SCREEN_HELP) {
                    if (MainCanvas.screenHeight <= 224) {
                        boxHeight = this.menuFont.height() * 18;
                        int centerY = (this.topOffset >> 2) + (boxHeight >> 1);
                        if (MainCanvas.screenHeight < 200) {
                            boxHeight = this.menuFont.height() << 4;
                            centerY = (this.topOffset >> 3) + (boxHeight >> 1);
                        }

                        boxY = centerY - (boxHeight >> 1);
                    } else if (boxHeight > (this.menuFont.height() << 2) + this.titleFont.height() * 14) {
                        int centerY = this.topOffset + (boxHeight >> 1);
                        boxHeight = (this.menuFont.height() << 2) + this.titleFont.height() * 14;
                        boxY = centerY - (boxHeight >> 1);
                    }
                }

                this.menuRect = new Rect(boxX, boxY, boxWidth, boxHeight);
                if (this.screenState == SCREEN_CREDITS) {
                    // The credits text area gives up 2.75 arrow heights for the two scroll arrows,
                    // while menuRect keeps the full height; an arrow height of 16 removes 32+16-4
                    // = 44 pixels.
                    boxHeight -= (this.arrowSprite.getHeight() << 1) + this.arrowSprite.getHeight() - (this.arrowSprite.getHeight() >> 2);
                }

                int textWidth = this.menuRect.width - (this.menuRect.width >> 4);
                // The help text area loses three arrow widths to leave room for a page arrow on
                // each side.
                if (this.screenState == SCREEN_HELP) {
                    textWidth -= this.arrowSprite.getWidth() * 3;
                }

                int textX = this.menuRect.centerX() - (textWidth >> 1);
                int textY = this.menuRect.centerY() - (boxHeight >> 1);
                this.hintRect = new Rect(textX, textY, textWidth, boxHeight);
            }

            // Chooses the text per screen; help leaves it empty, so scrollText is reset to an
            // empty text before helpPanel takes over.
            String text = "";
            switch (this.screenState) {
                case SCREEN_CONFIRM_EXIT:
                    text = Resources.texts[0].get(4);
                    break;
                case SCREEN_CONFIRM_UPGRADE:
                    text = Resources.texts[0].get(28);
                    break;
                case SCREEN_CONFIRM_RESTART:
                    text = Resources.texts[0].get(22);
                    break;
                case SCREEN_CONFIRM_RESET_ALL:
                    text = Resources.texts[0].get(25);
                    break;
                case SCREEN_ABOUT:
                    text = ((MIDlet) AppMain.app).getAppProperty("MIDlet-Name").toUpperCase()
                            + "\n" + Resources.texts[0].get(10) + " "
                            + ((MIDlet)AppMain.app).getAppProperty("MIDlet-Version").toUpperCase();
                    break;
                case SCREEN_HELP:
                    // reset is called on every entry to help, so the panel starts again from its
                    // initial state each time.
                    if (this.helpPanel == null) {
                        this.helpPanel = new InfoPanel(this.titleFont, this.menuFont, helpTexts);
                    }

                    this.helpPanel.reset();
                    break;
                case SCREEN_CREDITS:
                    // Credits entries are separated by the blank lines that the triple newlines
                    // produce.
                    text = Resources.texts[0].get(45) + "\n\n\n";
                    text = text + Resources.texts[0].get(47);
                    text = text + "\n\n\n" + Resources.texts[0].get(48);
                    break;
                default:
                    break;
            }

            // Help and credits wrap into scrollText (title font); the about and confirm boxes wrap
            // into textLines (menu font). The scroll is zeroed before each new text.
            if (text != null) {
                if (this.screenState != SCREEN_ABOUT && this.screenState != SCREEN_CONFIRM_RESTART
                        && this.screenState != SCREEN_CONFIRM_EXIT
                        && this.screenState != SCREEN_CONFIRM_UPGRADE
                        && this.screenState != SCREEN_CONFIRM_RESET_ALL) {
                    this.scrollText.setScroll(0);
                    this.scrollText.setText(text, this.hintRect.width);
                } else {
                    this.textLines.setScroll(0);
                    this.textLines.setText(text, this.hintRect.width);
                }
            }

            // Confirm boxes shrink to fit the wrapped text plus two body-font lines of padding.
            if (this.screenState == SCREEN_CONFIRM_EXIT || this.screenState == SCREEN_CONFIRM_UPGRADE
                    || this.screenState == SCREEN_CONFIRM_RESET_ALL
                    || this.screenState == SCREEN_CONFIRM_RESTART) {
                this.menuRect.height = this.textLines.getHeight() + (this.bodyFont.height() << 1);
                this.hintRect.height = this.textLines.getHeight();
            } else {
                if (this.screenState == SCREEN_HELP) {
                    // Page arrows are centered vertically on the text, each leaving a gap of 0.375
                    // arrow widths from the text edge.
                    int arrowY = this.hintRect.centerY() - (this.arrowSprite.getHeight() >> 1);
                    if (this.pageArrowRects == null) {
                        this.pageArrowRects = new Rect[2];
                    }

                    this.pageArrowRects[0] = new Rect(this.hintRect.x
                            - this.arrowSprite.getWidth()
                            - (this.arrowSprite.getWidth() >> 1)
                            + (this.arrowSprite.getWidth() >> 3), arrowY,
                            this.arrowSprite.getWidth(),
                            this.arrowSprite.getHeight());
                    this.pageArrowRects[1] = new Rect(this.hintRect.right()
                            + (this.arrowSprite.getWidth() >> 1)
                            - (this.arrowSprite.getWidth() >> 3), arrowY,
                            this.arrowSprite.getWidth(),
                            this.arrowSprite.getHeight());
                    // Help layout ends here; from now on the panel owns the rectangles and the
                    // scroll callback.
                    this.helpPanel.layout(this.menuRect, this.hintRect, this.pageArrowRects, this.scrollText);
                    return;
                }

                if (this.screenState == SCREEN_CREDITS) {
                    int arrowX = this.menuRect.centerX() - (this.arrowSprite.getWidth() >> 1);
                    if (this.scrollRects == null) {
                        this.scrollRects = new Rect[2];
                    }

                    // Scroll arrows are centered horizontally, one just above and one just below
                    // the text area, each an eighth of the arrow height away from it.
                    this.scrollRects[0] = new Rect(arrowX, this.hintRect.y
                            - this.arrowSprite.getHeight()
                            - (this.arrowSprite.getHeight() >> 3),
                            this.arrowSprite.getWidth(),
                            this.arrowSprite.getHeight());
                    this.scrollRects[1] = new Rect(arrowX, this.hintRect.bottom()
                            + (this.arrowSprite.getHeight() >> 3) + 1,
                            this.arrowSprite.getWidth(),
                            this.arrowSprite.getHeight());
                }
            }
        }
    }

    /**
     * Draws the background and soft keys for the current state, then that state's content. In
     * text-screen mode it draws only the left soft key, the header, the frame and the centered
     * lines, then returns.
     */
    @Override
    public final void paint(Graphics g) {
        // Resets the clip first, since the credits branch narrows it to the text area.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Anchor 17 is Graphics HCENTER|TOP, so the background hangs from the top center.
        g.drawImage(this.bgImage, MainCanvas.screenWidth >> 1, 0, 17);
        // Text-screen mode shows only the left soft key with the menu label, since its only exit
        // is the confirm key.
        if (this.scrolling) {
            this.bgSprite.setFrame(7);
            this.bgSprite.setPosition(this.spriteRects[0].x, this.spriteRects[0].y);
            this.bgSprite.paint(g);
            this.drawMenuLabel(g);
        } else {
            switch (this.screenState) {
                // Soft-key sprite frames differ per state. The left key with the menu label
                // appears wherever a choice can be confirmed, and the right key with the back
                // label appears on every listed state.
                case SCREEN_HOME:
                    this.bgSprite.setFrame(7);
                    this.bgSprite.setPosition(this.spriteRects[0].x, this.spriteRects[0].y);
                    this.bgSprite.paint(g);
                    this.drawMenuLabel(g);
                    this.bgSprite.setFrame(9);
                    this.bgSprite.setPosition(this.spriteRects[1].x, this.spriteRects[1].y);
                    this.bgSprite.paint(g);
                    this.drawBackLabel(g);
                    break;
                case SCREEN_HELP:
                case SCREEN_CREDITS:
                case SCREEN_ABOUT:
                    this.bgSprite.setFrame(8);
                    this.bgSprite.setPosition(this.spriteRects[1].x, this.spriteRects[1].y);
                    this.bgSprite.paint(g);
                    this.drawBackLabel(g);
                    break;
                case SCREEN_OPTIONS:
                case SCREEN_CONFIRM_RESET_SAVES:
                    this.bgSprite.setFrame(7);
                    this.bgSprite.setPosition(this.spriteRects[0].x, this.spriteRects[0].y);
                    this.bgSprite.paint(g);
                    this.drawMenuLabel(g);
                    this.bgSprite.setFrame(8);
                    this.bgSprite.setPosition(this.spriteRects[1].x, this.spriteRects[1].y);
                    this.bgSprite.paint(g);
                    this.drawBackLabel(g);
                    break;
                // Confirm boxes for upgrade, exit, restart and reset all.
                case 5:
                case 6:
                case 7:
                case 9:
                    this.bgSprite.setFrame(7);
                    this.bgSprite.setPosition(this.spriteRects[0].x, this.spriteRects[0].y);
                    this.bgSprite.paint(g);
                    this.bgSprite.setFrame(6);
                    this.bgSprite.setPosition(this.spriteRects[1].x, this.spriteRects[1].y);
                    this.bgSprite.paint(g);
                    this.drawMenuLabel(g);
                    this.drawBackLabel(g);
            }
        }

        if (this.scrolling) {
            this.drawHeader(g);
            this.drawFrame(g);
            if (this.textLines != null) {
                int textHeight = this.textLines.getHeight();
                // The line count is the wrapped height divided by the font height, and lines are
                // stacked from a top that centers the block in menuRect.
                int lineCount = textHeight / this.menuFont.height();
                int lineY = this.menuRect.centerY() - (textHeight >> 1);

                for (int i = 0; i < lineCount; ++i) {
                    String line = this.textLines.getLine(i);
                    int lineWidth = this.menuFont.stringWidth(line.toCharArray());
                    this.menuFont.drawString(g, line.toCharArray(),
                            this.menuRect.centerX() - (lineWidth >> 1), lineY, 20);
                    lineY += this.menuFont.height();
                }

                return;
            }
        } else {
            switch (this.screenState) {
                case SCREEN_HOME:
                case SCREEN_OPTIONS:
                case SCREEN_CONFIRM_RESET_SAVES:
                    this.drawHeader(g);

                    // Row count per list screen: itemCount on home, two on options and
                    // reset-saves.
                    int count = 0;
                    switch (this.screenState) {
                        case SCREEN_HOME:
                            count = this.itemCount;
                            break;
                        case SCREEN_OPTIONS:
                            count = 2;
                            break;
                        case SCREEN_CONFIRM_RESET_SAVES:
                            count = 2;
                    }

                    for (int i = 0; i < count; ++i) {
                        boolean isSelected;
                        if (i == this.selected) {
                            isSelected = true;
                        } else {
                            isSelected = false;
                        }

                        // The selected row uses selectedImage with bodyFont, and the others use
                        // buttonImage with menuFont. Labels are centered in the row by drawing at
                        // centerY minus half the font height with anchor 17.
                        if (isSelected) {
                            this.drawItem(g, i, true);
                            switch (this.screenState) {
                            case SCREEN_HOME:
                                if (itemLabels[i] != null) {
                                    this.bodyFont.drawString(g, itemLabels[i].
                                            toCharArray(), this.itemRects[i].centerX(),
                                            this.itemRects[i].centerY() -
                                            (this.bodyFont.height() >> 1), 17);
                                }
                            break;
                            case SCREEN_OPTIONS:
                                if (headerLabels[i] != null) {
                                    this.bodyFont.drawString(g, headerLabels[i].
                                            toCharArray(), this.rowRects[i].centerX(),
                                            this.rowRects[i].centerY() -
                                            (this.bodyFont.height() >> 1), 17);
                                }
                                break;
                            case SCREEN_CONFIRM_RESET_SAVES:
                                if(altLabels[i] != null) {
                                this.bodyFont.drawString(g, altLabels[i].
                                        toCharArray(), this.subRects[i].centerX(),
                                        this.subRects[i].centerY() -
                                        (this.bodyFont.height() >> 1), 17);
                                }
                                break;
                            }
                        } else {
                            this.drawItem(g, i, false);
                            switch (this.screenState) {
                                case SCREEN_HOME:
                                    if (itemLabels[i] != null) {
                                        this.menuFont.drawString(g,
                                                itemLabels[i].toCharArray(),
                                                this.itemRects[i].centerX(),
                                                this.itemRects[i].centerY() -
                                                (this.menuFont.height() >> 1), 17);
                                    }
                                break;
                            case SCREEN_OPTIONS:
                            if (headerLabels[i] != null) {
                                this.menuFont.drawString(g,
                                        headerLabels[i].toCharArray(),
                                        this.rowRects[i].centerX(),
                                        this.rowRects[i].centerY() -
                                        (this.menuFont.height() >> 1), 17);
                            }
                            break;
                            case SCREEN_CONFIRM_RESET_SAVES:
                                if (altLabels[i] != null) {
                                    this.menuFont.drawString(g,
                                            altLabels[i].toCharArray(),
                                            this.subRects[i].centerX(),
                                            this.subRects[i].centerY() -
                                            (this.menuFont.height() >> 1), 17);
                                }
                            }
                        }
                    }
                    break;
                case SCREEN_HELP:
                    // The header is drawn only above 224 pixels, because smaller screens move the
                    // box up into the header area.
                    if (MainCanvas.screenHeight > 224) {
                        this.drawHeader(g);
                    }

                    this.drawFrame(g);
                    this.helpPanel.paint(g);
                    break;
                case SCREEN_CREDITS:
                    if (MainCanvas.screenHeight > 224) {
                        this.drawHeader(g);
                    }

                    this.drawFrame(g);
                    if (this.scrollText != null) {
                        g.setClip(this.hintRect.x, this.hintRect.y, this.hintRect.width,
                                this.hintRect.height);
                        // Every wrapped line is considered and placed at its index times the line
                        // height minus the scroll offset, with the clip cutting off partial lines.
                        int lineCount = this.scrollText.getHeight() / this.titleFont.height();

                        for (int i = 0; i < lineCount; ++i) {

                            if (this.scrollText.getHeight() > this.titleFont.height()) {
                                String line = this.scrollText.getLine(i);
                                int lineY = this.hintRect.y +
                                        i * this.titleFont.height() -
                                        this.scrollText.getScroll();
                                // Only lines overlapping the visible area are drawn
                                if (lineY + this.titleFont.height() >= this.hintRect.y &&
                                        lineY <= this.hintRect.bottom()) {
                                    this.titleFont.drawString(g, line.toCharArray(),
                                            MainCanvas.screenWidth >> 1, lineY, 17);
                                }
                            }
                        }

                        // Arrows appear only when the text is taller than the area. Each is drawn
                        // with the active sprite while scrolling that way is still possible, else
                        // with the alternate sprite. Example: with text 300 and area 200, at
                        // scroll 0 the up arrow is inactive, and at scroll 100 the down arrow is
                        // inactive.
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        if (this.scrollText.getHeight() > this.hintRect.height) {
                            if (this.scrollText.getScroll() > 0) {
                                this.drawArrow(g, this.scrollRects[0], 0, true);
                            } else {
                                this.drawArrow(g, this.scrollRects[0], 0, false);
                            }

                            if (this.scrollText.getScroll() < this.scrollText.getHeight() - this.hintRect.height) {
                                this.drawArrow(g, this.scrollRects[1], 1, true);
                            } else {
                                this.drawArrow(g, this.scrollRects[1], 1, false);
                            }
                        }
                    }
                    break;
                case SCREEN_ABOUT:
                    this.drawHeader(g);
                    this.drawFrame(g);
                    // The logo top sits at the top of the itemHeight block centered in menuRect;
                    // anchor 20 is Graphics TOP|LEFT.
                    g.drawImage(this.logoImage, this.menuRect.centerX() -
                            (this.logoImage.getWidth() >> 1),
                            this.menuRect.centerY() - (this.itemHeight >> 1),
                            20);
                    if (this.textLines != null) {
                        int lineY = this.hintRect.y;
                        String line = this.textLines.getLine(0);
                        int lineWidth = this.menuFont.stringWidth(line.toCharArray());
                        this.menuFont.drawString(g, line.toCharArray(),
                                (MainCanvas.screenWidth >> 1) -
                                (lineWidth >> 1), lineY, 20);
                        lineY += this.menuFont.height() +
                                (this.menuFont.height() - this.titleFont.height());
                        line = this.textLines.getLine(1);
                        lineWidth = this.titleFont.stringWidth(line.toCharArray());
                        this.titleFont
                                .drawString(g, line.toCharArray(),
                                        (MainCanvas.screenWidth >> 1) -
                                        (lineWidth >> 1), lineY, 20);
                    }
                    break;
                // Confirm boxes draw their wrapped lines centered both ways in menuRect.
                case 5:
                case 6:
                case 7:
                case 9:
                    this.drawHeader(g);
                    this.drawFrame(g);
                    if (this.textLines != null) {
                        int textHeight = this.textLines.getHeight();
                        int lineCount = textHeight / this.menuFont.height();
                        int lineY = this.menuRect.centerY() - (textHeight >> 1);

                        for (int i = 0; i < lineCount; ++i) {
                            String line = this.textLines.getLine(i);
                            int lineWidth = this.menuFont.stringWidth(line.toCharArray());
                            this.menuFont.drawString(g, line.toCharArray(),
                                    this.menuRect.centerX() - (lineWidth >> 1),
                                    lineY, 20);
                            lineY += this.menuFont.height();
                        }

                    }
            }
        }
    }

    /**
     * The header image is centered horizontally at headerOffset from the top.
     */
    private void drawHeader(Graphics g) {
        g.drawImage(this.headerImage, MainCanvas.screenWidth >> 1,
                this.headerOffset, 17);
    }

    /**
     * Picks the row rectangle array by screenState and draws the plain or highlighted button
     * image, centered on the screen, at that row's top; selectedRect is left pointing at that row.
     */
    private void drawItem(Graphics g, int index, boolean highlighted) {
        this.selectedRect = null;
        switch (this.screenState) {
            case SCREEN_HOME:
                this.selectedRect = this.itemRects[index];
                break;
            case SCREEN_OPTIONS:
                this.selectedRect = this.rowRects[index];
                break;
            case SCREEN_CONFIRM_RESET_SAVES:
                this.selectedRect = this.subRects[index];
        }

        if (highlighted) {
            g.drawImage(this.selectedImage, (MainCanvas.screenWidth >> 1) -
                    (this.selectedImage.getWidth() >> 1),
                    this.selectedRect.y, 20);
        } else {
            g.drawImage(this.buttonImage,
                    (MainCanvas.screenWidth >> 1) -
                    (this.buttonImage.getWidth() >> 1), this.selectedRect.y, 20);
        }
    }

    // Draws the 9-slice box around menuRect from the tile sprite frames
    private void drawFrame(Graphics g) {
        // Tiles fit between the two corner tiles, and the last step snaps to the far edge, so any
        // remainder overlaps instead of leaving a gap. Example: width 105 and tile 10 give
        // (85/10)+1 = 9 columns; eight steps reach x+80, the ninth snaps to x+85, and the right
        // column sits at x+95.
        int columns = ((this.menuRect.width - (((Layer)this.tileSprite).getWidth() << 1)) /
                ((Layer)this.tileSprite).getWidth()) + 1;
        int rows = ((this.menuRect.height - (((Layer)this.tileSprite).getHeight() << 1)) /
                ((Layer)this.tileSprite).getHeight()) + 1;
        int x = this.menuRect.x;
        int y = this.menuRect.y;
        // Frames 0, 3 and 6 form the left column (top, middle, bottom), frames 1, 4 and 7 the
        // inner columns, and frames 2, 5 and 8 the right column.
        this.tileSprite.setFrame(0);
        this.tileSprite.setPosition(x, y);
        this.tileSprite.paint(g);

        int row;
        int column;
        // Middle rows advance by one tile, and the last one snaps to two tiles above the bottom
        // edge so the bottom tile fits below it.
        for (row = 0; row < rows; ++row) {
            if (row < rows - 1) {
                y += ((Layer)this.tileSprite).getHeight();
            } else {
                y = this.menuRect.bottom() - (((Layer)this.tileSprite).getHeight() << 1);
            }

            this.tileSprite.setFrame(3);
            this.tileSprite.setPosition(x, y);
            this.tileSprite.paint(g);
        }

        y = this.menuRect.bottom() - ((Layer)this.tileSprite).getHeight();
        this.tileSprite.setFrame(6);
        this.tileSprite.setPosition(x, y);
        this.tileSprite.paint(g);

        for (column = 0; column < columns; ++column) {
            if (column < columns - 1) {
                x += ((Layer)this.tileSprite).getWidth();
            } else {
                x = this.menuRect.right() - (((Layer)this.tileSprite).getWidth() << 1);
            }

            y = this.menuRect.y;
            this.tileSprite.setFrame(1);
            this.tileSprite.setPosition(x, y);
            this.tileSprite.paint(g);

            for (row = 0; row < rows; ++row) {
                if (row < rows - 1) {
                    y += ((Layer)this.tileSprite).getHeight();
                } else {
                    y = this.menuRect.bottom() - (((Layer)this.tileSprite).getHeight() << 1);
                }

                this.tileSprite.setFrame(4);
                this.tileSprite.setPosition(x, y);
                this.tileSprite.paint(g);
            }

            y = this.menuRect.bottom() - ((Layer)this.tileSprite).getHeight();
            this.tileSprite.setFrame(7);
            this.tileSprite.setPosition(x, y);
            this.tileSprite.paint(g);
        }

        x = this.menuRect.right() - ((Layer)this.tileSprite).getWidth();
        y = this.menuRect.y;
        this.tileSprite.setFrame(2);
        this.tileSprite.setPosition(x, y);
        this.tileSprite.paint(g);

        for (row = 0; row < rows; ++row) {
            if (row < rows - 1) {
                y += ((Layer)this.tileSprite).getHeight();
            } else {
                y = this.menuRect.bottom() - (((Layer)this.tileSprite).getHeight() << 1);
            }

            this.tileSprite.setFrame(5);
            this.tileSprite.setPosition(x, y);
            this.tileSprite.paint(g);
        }

        y = this.menuRect.bottom() - ((Layer)this.tileSprite).getHeight();
        this.tileSprite.setFrame(8);
        this.tileSprite.setPosition(x, y);
        this.tileSprite.paint(g);
    }

    /**
     * Active arrows use arrowSprite and inactive ones arrowSpriteAlt; frames 0 and 1 select the
     * direction drawn.
     */
    private void drawArrow(Graphics g, Rect rect, int frame, boolean active) {
        if (active) {
            this.arrowSprite.setFrame(frame);
            this.arrowSprite.setPosition(rect.x, rect.y);
            this.arrowSprite.paint(g);
        } else {
            this.arrowSpriteAlt.setFrame(frame);
            this.arrowSpriteAlt.setPosition(rect.x, rect.y);
            this.arrowSpriteAlt.paint(g);
        }
    }

    private void drawMenuLabel(Graphics g) {
        // The menu label starts half a font width right of the left soft key, with its top 1.25
        // font heights above that key's bottom.
        int x = this.spriteRects[0].right() + (this.titleFont.width() >> 1);
        int y = this.spriteRects[0].bottom() - this.titleFont.height() -
                (this.titleFont.height() >> 2);
        this.titleFont.drawString(g, this.menuLabel.toCharArray(), x, y, 20);
    }

    /**
     * Mirrors the menu label against the right soft key, passing anchor 24 (the Graphics TOP|RIGHT
     * value) with an x half a font width left of that key.
     */
    private void drawBackLabel(Graphics g) {
        int x = this.spriteRects[1].x - (this.titleFont.width() >> 1) + 1;
        int y = this.spriteRects[1].bottom() - this.titleFont.height() -
                (this.titleFont.height() >> 2);
        this.titleFont.drawString(g, this.backLabel.toCharArray(), x, y, 24);
    }

    /**
     * Reads key state from Keys rather than from the code passed in. Input is ignored while
     * paused. In text-screen mode only the confirm keys act; otherwise input is accepted only when
     * not loading, not busy and with no transition pending.
     */
    @Override
    public final void handleKey(int keyCode) {
        if (this.host.isPaused()) {
            return;
        }
        if (this.scrolling) {
            // Confirm (held code 5 or pressed code 4098) leaves text-screen mode, and layoutRects
            // rebuilds the boxes that layoutTextScreen overwrote.
            if (!this.host.isPaused() &&
                    (Keys.isHeld(5) ||
                    Keys.isPressed(4098))) {
                MainCanvas.engine.clear();
                MainCanvas.engine.setAxis(0, - 1);
                this.layoutRects();
                this.scrolling = false;
            }

        } else {
            if (!this.loading && this.busy == 0 &&
                    this.transitionTimer <= 0) {
                // Pressed code 27 steps back. Screens reached from home return with the row that
                // opened them selected (help 1, options 2, credits 3, about 4). Home itself asks
                // for exit confirmation, and reset-all returns to its reset-saves parent with row
                // 1.
                if (Keys.isPressed(27)) {
                    if (this.transitionTimer <= 0) {
                        switch (this.screenState) {
                            case SCREEN_HOME:
                                this.queueState(SCREEN_CONFIRM_EXIT, this.selected);
                                return;
                            case SCREEN_HELP:
                                this.queueState(SCREEN_HOME, 1);
                                return;
                            case SCREEN_OPTIONS:
                                this.queueState(SCREEN_HOME, 2);
                                return;
                            case SCREEN_CREDITS:
                                this.queueState(SCREEN_HOME, 3);
                                return;
                            case SCREEN_ABOUT:
                                this.queueState(SCREEN_HOME, 4);
                                return;
                            case SCREEN_CONFIRM_RESTART:
                                queueState(SCREEN_OPTIONS, 1);
                                return;
                            case SCREEN_CONFIRM_UPGRADE:
                            case SCREEN_CONFIRM_EXIT:
                                this.queueState(SCREEN_HOME, this.selected);
                                return;
                            case SCREEN_CONFIRM_RESET_SAVES:
                                this.queueState(SCREEN_HOME, 0);
                                return;
                            case SCREEN_CONFIRM_RESET_ALL:
                                queueState(SCREEN_CONFIRM_RESET_SAVES, 1);
                            default:
                                return;
                        }
                    }
                    return;
                }

                int scroll;
                switch (this.screenState) {
                    case SCREEN_HOME:
                    case SCREEN_OPTIONS:
                    case SCREEN_CONFIRM_RESET_SAVES:
                        // Held code 2 moves down with wrap-around, so with 6 items row 5 goes to
                        // 0; held code 1 moves up, wrapping from 0 to the last row.
                        if (Keys.isHeld(2) &&
                                this.transitionTimer <= 0) {
                            switch (this.screenState) {
                                case SCREEN_HOME:
                                    this.selected = (this.selected + 1) % this.itemCount;
                                    break;
                                case SCREEN_OPTIONS:
                                    this.selected = (this.selected + 1) % 2;
                                    break;
                                case SCREEN_CONFIRM_RESET_SAVES:
                                    this.selected = (this.selected + 1) % 2;
                            }
                        }

                        if (Keys.isHeld(1) &&
                                this.transitionTimer <= 0) {
                            switch (this.screenState) {
                                case SCREEN_HOME:
                                    if (this.selected > 0) {
                                        --this.selected;
                                    } else {
                                        this.selected = this.itemCount - 1;
                                    }
                                    break;
                                case SCREEN_OPTIONS:
                                    if (this.selected > 0) {
                                        --this.selected;
                                    } else {
                                        this.selected = 1;
                                    }
                                    break;
                                case SCREEN_CONFIRM_RESET_SAVES:
                                    if (this.selected > 0) {
                                        --this.selected;
                                    } else {
                                        this.selected = 1;
                                    }
                                    break;
                            }
                        }

                        // Confirm on a list activates the highlighted row; the confirm boxes below
                        // accept only code 4098.
                        if (Keys.isHeld(5) ||
                                Keys.isPressed(4098)) {
                            this.activateSelection();
                        }
                        break;
                    case SCREEN_HELP:
                        // Help pages change with held codes 3 and 4, and helpPanel keeps the page
                        // state.
                        if (Keys.isHeld(3)) {
                            this.helpPanel.previousPage();
                        }

                        if (Keys.isHeld(4)) {
                            this.helpPanel.nextPage();
                        }
                        break;
                    case SCREEN_CREDITS:
                        // Credits scroll by one title line per key, clamped between 0 and the text
                        // height minus the area height; that maximum is held at 0 when the text
                        // already fits.
                        if (Keys.isHeld(1)) {
                            scroll = this.scrollText.getScroll() - this.titleFont.height();
                            if (scroll < 0) {
                                scroll = 0;
                            }

                            this.scrollText.setScroll(scroll);
                        } else if (Keys.isHeld(2)) {
                            scroll = this.scrollText.getScroll() + this.titleFont.height();
                            int maxScroll = this.scrollText.getHeight() - this.hintRect.height;
                            if (maxScroll < 0) {
                                maxScroll = 0;
                            }

                            if (scroll > maxScroll) {
                                scroll = maxScroll;
                            }

                            this.scrollText.setScroll(scroll);
                        }
                        break;
                    case SCREEN_CONFIRM_UPGRADE:
                    case SCREEN_CONFIRM_EXIT:
                    case SCREEN_CONFIRM_RESET_ALL:
                    case SCREEN_CONFIRM_RESTART:
                        if (Keys.isPressed(4098)) {
                            this.activateSelection();
                        }
                }

            }
        }
    }

    /**
     * Nothing is released when hidden.
     */
    @Override
    public final void onHide() {
    }

    /**
     * Each show releases shared resources and clears the engine before this screen draws.
     */
    @Override
    public final void onShow() {
        Resources.release();
        MainCanvas.engine.clear();
    }

    /**
     * Loads everything that paint and the layouts rely on, in order: images, sprites, texts and
     * fonts, then the text callbacks, label arrays, soft-key rectangles and row layout, each of
     * which needs what precedes it. The loading flag blocks update and handleKey until the end.
     */
    @Override
    public final void load() {
        this.loading = true;
        Resources.loadImages(new int[]{3, 4, 1, 6, 7});
        this.bgImage = Resources.images[3];
        this.headerImage = Resources.images[4];
        this.logoImage = Resources.images[1];
        this.buttonImage = Resources.images[6];
        this.selectedImage = Resources.images[7];
        Resources.loadSprites(new int[]{1, 2, 3, 4, 7});
        this.bgSprite = Resources.sprites[1];
        this.arrowSprite = Resources.sprites[3];
        this.arrowSpriteAlt = Resources.sprites[4];
        this.tileSprite = Resources.sprites[7];
        // The soft-key strip is a quarter taller than the sprite; a 24-pixel sprite reserves 30.
        this.buttonHeight = ((Layer)this.bgSprite).getHeight() +
                (((Layer)this.bgSprite).getHeight() >> 2);
        Resources.loadTexts(0);
        this.menuLabel = Resources.texts[0].get(8);
        this.backLabel = Resources.texts[0].get(9);
        Resources.loadFonts(new int[]{0, 1, 2, 3});
        this.titleFont = Resources.fonts[1];
        this.bodyFont = Resources.fonts[2];
        this.menuFont = Resources.fonts[3];
        // The callbacks need the fonts, so they are created only after loadFonts.
        this.scrollText = new Callback(this.titleFont);
        this.textLines = new Callback(this.menuFont);
        // Sized from the itemCount set in the constructor; the sixth label is filled only when the
        // unlock button exists.
        itemLabels = new String[this.itemCount];
        itemLabels[0] = Resources.texts[0].get(14);
        itemLabels[1] = Resources.texts[0].get(15);
        itemLabels[2] = Resources.texts[0].get(16);
        itemLabels[3] = Resources.texts[0].get(17);
        itemLabels[4] = Resources.texts[0].get(18);
        if(itemCount == 6) {
        itemLabels[5] = Resources.texts[0].get(19);
        }
        headerLabels = new String[2];
        headerLabels[0] = Resources.texts[0].get(20);
        headerLabels[1] = Resources.texts[0].get(21);
        // Uses the same suffix rule as the toggle in update, so the label matches the flag on
        // entry.
        if (OptionFlags.enabled) {
            headerLabels[0] = headerLabels[0] + " " + Resources.texts[0].get(11);
        } else {
            headerLabels[0] = headerLabels[0] + " " + Resources.texts[0].get(12);
        }
        altLabels = new String[2];
        altLabels[0] = Resources.texts[0].get(23);
        altLabels[1] = Resources.texts[0].get(24);
        helpTexts = new String[11];
        helpTexts[0] = "";
        helpTexts[1] = Resources.texts[0].get(100);
        helpTexts[2] = Resources.texts[0].get(101);
        helpTexts[3] = Resources.texts[0].get(102);
        helpTexts[4] = Resources.texts[0].get(103);
        helpTexts[5] = Resources.texts[0].get(104);
        helpTexts[6] = Resources.texts[0].get(105);
        helpTexts[7] = Resources.texts[0].get(106);
        helpTexts[8] = Resources.texts[0].get(107);
        helpTexts[9] = Resources.texts[0].get(108);
        helpTexts[10] = Resources.texts[0].get(109);
        // Both soft keys sit flush against the bottom edge, one in each lower corner.
        int softKeyY = MainCanvas.screenHeight - ((Layer)this.bgSprite).getHeight();
        this.spriteRects = new Rect[2];
        this.spriteRects[0] = new Rect(0, softKeyY, ((Layer)this.bgSprite).getWidth(),
                ((Layer)this.bgSprite).getHeight());
        this.spriteRects[1] = new Rect(MainCanvas.screenWidth - ((Layer)this.bgSprite).getWidth(), softKeyY,
                ((Layer)this.bgSprite).getWidth(), ((Layer)this.bgSprite).getHeight());
        this.layoutItems();
        // The engine reset is skipped while paused.
        if (!this.host.isPaused()) {
            MainCanvas.engine.clear();
            MainCanvas.engine.setAxis(0, - 1);
        }

        this.loading = false;
    }

    /**
     * Sets the header offsets and the three row layouts from the screen size and image heights;
     * load calls it after all images and sprites are fetched.
     */
    private void layoutItems() {
        this.topOffset = this.headerImage.getHeight() + this.bgSprite.getHeight();
        this.headerOffset = this.bgSprite.getHeight() >> 1;
        // Compact header spacing is used for screens up to 320 high, for wide tall screens (width
        // 480 or more, height 640 to 799), and when the width is at least 75% of the height. A
        // 240x320 screen qualifies; 360x640 does not, at 56%.
        if (MainCanvas.screenHeight <= 320 || MainCanvas.screenWidth >= 480
                && MainCanvas.screenHeight >= 640 && MainCanvas.screenHeight < 800
                || MainCanvas.screenWidth * 100 / MainCanvas.screenHeight >= 75) {
            this.topOffset = this.headerImage.getHeight() +
                    (this.bgSprite.getHeight() >> 1);
            this.headerOffset = this.bgSprite.getHeight() >> 2;
        }

        // Rows are 3/4 of the screen width and centered; a width of 240 gives rows 180 wide
        // starting at 30.
        int rowWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 2);
        int rowX = (MainCanvas.screenWidth >> 1) - (rowWidth >> 1);
        int areaHeight = MainCanvas.screenHeight - this.topOffset - this.bgSprite.getHeight() -
                (this.bgSprite.getHeight() >> 1);
        // Free height is split into itemCount+3 equal gaps: two above the first row, one between
        // each pair of rows, and the rest below. Gaps never drop under 2. Example: 200 of free
        // height minus five 24-high buttons leaves 80, so the gap is 80/8 = 10 and the first row
        // starts at topOffset+20.
        int freeSpace = areaHeight - this.itemCount * this.buttonImage.getHeight();
        int gap = freeSpace / (this.itemCount + 3);
        if (gap < 2) {
            gap = 2;
        }

        int rowY = this.topOffset + (gap << 1);
        this.itemRects = new Rect[this.itemCount];

        int i;
        for (i = 0; i < this.itemCount; ++i) {
            this.itemRects[i] = new Rect(rowX, rowY, rowWidth, this.buttonImage.getHeight());
            rowY += this.buttonImage.getHeight() + gap;
        }

        // Two-row layouts split their free space into five gaps with no minimum, so the options
        // and reset-saves rows end up at identical positions.
        freeSpace = areaHeight - 2 * this.buttonImage.getHeight();
        gap = freeSpace / 5;
        rowY = this.topOffset + (gap << 1);
        this.rowRects = new Rect[2];

        for (i = 0; i < 2; ++i) {
            this.rowRects[i] = new Rect(rowX, rowY, rowWidth, this.buttonImage.getHeight());
            rowY += this.buttonImage.getHeight() + gap;
        }

        freeSpace = areaHeight - 2 * this.buttonImage.getHeight();
        gap = freeSpace / 5;
        rowY = this.topOffset + (gap << 1);
        this.subRects = new Rect[2];

        for (i = 0; i < 2; ++i) {
            this.subRects[i] = new Rect(rowX, rowY, rowWidth, this.buttonImage.getHeight());
            rowY += this.buttonImage.getHeight() + gap;
        }

    }

    // True if any entry of the comma-separated list starts with the token
    private static boolean containsToken(String list, String token) {
        // A null list returns false. Matching is by prefix after trimming, so token "menu" matches
        // "menu" and "menubar" but not "main menu". Example: " x , menu" fails on "x , menu", then
        // tests " menu", which trims to "menu" and returns true.
        if (list == null) {
            return false;
        }


        do {
            list = list.trim();
            if (list.startsWith(token)) {
                return true;
            }

            // When no further comma exists, the remainder is replaced by the empty-string literal,
            // which ends the loop.
            int comma = list.indexOf(",");
            if (comma < 0) {
                list = "";
            } else {
                list = list.substring(comma + 1, list.length());
            }
        } while (list != "");

        return false;
    }

    /**
     * Acts on the highlighted row or on the confirm box shown, and does nothing while a transition
     * is pending. Most choices only queue a new state, so the screen changes a few ticks later.
     */
    private void activateSelection() {
        if (this.transitionTimer > 0)
            return;

        switch (this.screenState) {
            case SCREEN_HOME:
                switch (this.selected) {
                    case BUTTON_START:
                        // Start loads save info first. With an existing save, the reset-saves
                        // screen asks whether to continue (row 0, straight to the game) or start
                        // again (row 1, to the reset-all confirmation).
                        SaveManager.load();
                        if (SaveManager.hasSave) {
                            this.queueState(SCREEN_CONFIRM_RESET_SAVES, 0);
                            return;
                        }

                        queueState(SCREEN_GAME, this.selected);
                        return;
                    case BUTTON_HELP:
                        queueState(SCREEN_HELP, this.selected);
                        return;
                    case BUTTON_OPTIONS:
                        queueState(SCREEN_OPTIONS, 0);
                        return;
                    case BUTTON_CREDITS:
                        queueState(SCREEN_CREDITS, this.selected);
                        return;
                    case BUTTON_ABOUT:
                        queueState(SCREEN_ABOUT, this.selected);
                        return;
                    case BUTTON_UNLOCK:
                        queueState(SCREEN_CONFIRM_UPGRADE, this.selected);
                        return;
                    default:
                    return;
                }
            case SCREEN_OPTIONS:
                switch (this.selected) {
                // Row 0 queues a transition back to the same screen with pendingToggle set, so the
                // flag flip happens in update when the countdown ends.
                case 0:
                this.pendingToggle = true;
                this.queueState(this.screenState, this.selected);
                return;
                case 1:
                queueState(SCREEN_CONFIRM_RESTART, this.selected);
                return;
                default:
                return;
                }
            // Opens the store URL and stays on this confirm screen; this state is reached only
            // through the unlock button, which exists only when storeUrl is non-null.
            case SCREEN_CONFIRM_UPGRADE:
                AppMain.app.openUrl(storeUrl);
                break;
            // Quits the application directly, without a transition.
            case SCREEN_CONFIRM_EXIT:
                AppMain.quit();
                return;
            case SCREEN_CONFIRM_RESTART:
                // Clears the score store, then the save store
                ++this.busy;
                // busy brackets the store work so that update and handleKey pause meanwhile;
                // deleteRecords does the same for store 2.
                RecordPool.open(1);
                RecordPool.stores[1].clear();
                RecordPool.close(1);
                --this.busy;
                deleteRecords();
                System.out.println("ALL SCORES AND SAVES DELETED!!!");
                // Records are reloaded from the emptied stores, and then the options screen
                // returns with the restart row selected.
                Records.load();
                queueState(SCREEN_OPTIONS, 1);
                return;
            case SCREEN_CONFIRM_RESET_SAVES:
                switch (this.selected) {
                case 0:
                queueState(SCREEN_GAME, this.selected);
                return;
                case 1:
                queueState(SCREEN_CONFIRM_RESET_ALL, this.selected);
                return;
                default:
                return;
                }
            // Wipes store 2, resets every Records section listed here, then starts the game.
            case SCREEN_CONFIRM_RESET_ALL:
                deleteRecords();
                Records.resetProgress();
                Records.resetLevels();
                Records.resetStats();
                Records.resetUnlocks();
                Records.resetInventory();
                Records.resetPosition();
                Records.resetFlags();
                queueState(SCREEN_GAME, this.selected);
                return;
            default:
            break;
        }
    }

    /**
     * Lays out the text screen used by showTextScreen. The box is 7/8 of the shorter screen
     * dimension wide, and text 13 is wrapped into textLines at the box width less two font widths.
     * The box and text area are then shrunk to the wrapped height, with two lines of padding on
     * the box.
     */
    private void layoutTextScreen() {
        int boxHeight = MainCanvas.screenHeight
                - this.topOffset
                - ((Layer)this.bgSprite).getHeight()
                - (((Layer)this.bgSprite).getHeight() >> 1);
        // boxY is placed half the available height below topOffset, minus one line, before the
        // height is shrunk.
        int boxY = this.topOffset + (boxHeight >> 1) - this.menuFont.height();
        int boxWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth >> 3);
        if (MainCanvas.screenWidth > MainCanvas.screenHeight) {
            boxWidth = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 3);
        }

        int boxX = (MainCanvas.screenWidth >> 1) - (boxWidth >> 1);
        this.menuRect = new Rect(boxX, boxY, boxWidth, boxHeight);
        int textWidth = this.menuRect.width - (this.menuFont.width() << 1);
        int textX = this.menuRect.centerX() - (textWidth >> 1);
        int textY = this.menuRect.centerY() - (boxHeight >> 1);
        this.hintRect = new Rect(textX, textY, textWidth, boxHeight);
        String text = Resources.texts[0].get(13);
        this.textLines.setScroll(0);
        this.textLines.setText(text, this.hintRect.width);
        this.menuRect.height = this.textLines.getHeight() + (this.menuFont.height() << 1);
        this.hintRect.height = this.textLines.getHeight();
    }

    /**
     * Public entry to the text screen: it clears the engine, switches paint, update and handleKey
     * to their text-screen paths and builds the layout. The confirm path in handleKey leaves it
     * again.
     */
    public final void showTextScreen() {
        MainCanvas.engine.clear();
        this.scrolling = true;
        this.layoutTextScreen();
    }

    /**
     * Builds the text-screen layout only when the box, the text area or the callback is missing;
     * it does not enter text-screen mode.
     */
    public final void ensureLayout() {
        if (this.menuRect == null || this.hintRect == null || this.textLines == null) {
            this.layoutTextScreen();
        }

    }

    /**
     * Clears record store 2 with busy raised around the work; the restart and reset-all paths both
     * use it.
     */
    private void deleteRecords() {
        ++this.busy;
        RecordPool.open(2);
        RecordPool.stores[2].clear();
        RecordPool.close(2);
        --this.busy;
    }
}
