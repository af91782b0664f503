/*
 * Runs the game's main menu and its sub-screens (load-or-delete save, paged help, scrolling score
 * text, about box and yes/no confirmations) as one state machine on a single canvas. The
 * constructor reads application properties to decide whether a sixth "post scores" item exists,
 * and start() must run next because it loads the images, sprites, fonts and strings and builds
 * every item and soft-key rectangle from that item count. handleKey moves the selection or calls
 * activateSelection, which queues a target state through startTransition. update counts that delay
 * down, swaps in the new state, lays out its panel and text box, and handles score scrolling.
 * paint draws whatever the current state, selection and rectangles describe.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.AppLauncher;
import sk.minotra.AssetCache;
import sk.minotra.GameSaver;
import sk.minotra.GameStats;
import sk.minotra.GameView;
import sk.minotra.InfoPanel;
import sk.minotra.StorageManager;
import sk.minotra.font.BitmapFont;
import sk.minotra.text.KeyState;
import sk.minotra.text.Rect;
import sk.minotra.text.TextWrapper;

/**
 * Implements Screen, so the host calls the lifecycle methods (start, show, hide, pause, resume) as
 * well as update, paint and handleKey; only update and paint depend on start() having built the
 * layout.
 */
public final
class MenuScreen
implements Screen
{
    
    //screen states
    private static final int MAIN_MENU = 0;
    /**
     * The state values only need to be distinct, because they are used in comparisons and switch
     * labels and never as array indexes.
     */
    private static final int HELP = 1;
    private static final int DELETE_STATS = 2;
    private static final int SCORE = 3;
    private static final int ABOUT = 4;
    private static final int POST_SCORES = 5;
    private static final int EXIT = 6;
    private static final int LOAD_GAME = 8;
    private static final int DELETE_SAVE = 9;
    /**
     * START_GAME is reached only as the target of a transition, and when update switches to it the
     * host is given a SettingsScreen.
     */
    private static final int START_GAME = 10;
    
    //host parent
    private GameView host;
    
    //fonts
    private BitmapFont titleFont;
    /**
     * Draws the label of the highlighted menu item and sizes the about box, while textFont draws
     * the labels of unselected items.
     */
    private BitmapFont menuFont;
    private BitmapFont textFont;
    
    //help pages
    private InfoPanel selector;
    
    //variables
    private int state = MAIN_MENU;
    /**
     * Index into whichever list is showing, so it is 0..itemCount-1 on the main menu and 0..1 on
     * the load submenu, and it is overwritten by pendingIndex when a transition completes.
     */
    private int selectedIndex = 0;
    /**
     * Top edge of the content area below the header, set in start() and then used as the anchor
     * for every panel layout in update.
     */
    private int topOffset = 0;
    private int headerY = 0;
    /**
     * Number of update calls left before pendingState takes effect; while it is above zero, key
     * input is ignored.
     */
    private int pendingTimer = 0;
    private int pendingState = 0; 
    private int pendingIndex = 0;
    /**
     * Set only by the about layout (logo height plus three menu lines) and read in paint to place
     * the logo; the help and score layout declares a local variable of the same name, so it leaves
     * this field unchanged.
     */
    private int panelHeight = 0;
    /**
     * Space kept free above the bottom soft keys, 1.25 button heights, computed in start().
     */
    private int bottomMargin = 0;
    /**
     * Five main-menu entries, or six when the post-scores item is enabled in the constructor; it
     * sizes menuItemLabels and itemRects and bounds selection wrap-around.
     */
    private int itemCount = 0;
    /**
     * update and handleKey return early while this is nonzero, and storage clearing raises it
     * around its work.
     */
    private int lockCount = 0;
    /**
     * True only while start() is loading assets, so update and handleKey skip frames that would
     * touch fields that are not yet set.
     */
    private boolean initializing;
    
    //rectangles
    private Rect itemRect;
    /**
     * Inner text area inside panelRect, recomputed on every transition; it is the wrap width for
     * the text wrappers and the clip area for score scrolling.
     */
    private Rect boxRect;
    /**
     * Outer framed panel of the current sub-screen, drawn by paintFrame and replaced on every
     * transition.
     */
    private Rect panelRect;
    /**
     * One row per main-menu item, stacked top to bottom in start() with itemGap spacing.
     */
    private Rect itemRects[];
    private Rect subItemRects[];
    /**
     * Index 0 is the bottom-left corner button and index 1 is the bottom-right, each the size of
     * one buttonSprite frame.
     */
    private Rect softKeyRects[];
    /**
     * Left and right page arrows beside the help text box, created once and repositioned on each
     * entry into help.
     */
    private Rect arrowRects[];
    /**
     * Up and down arrows above and below the score text box, created once and repositioned on each
     * entry into the score screen.
     */
    private Rect scrollArrowRects[];
    
    //text wrappers
    private TextWrapper scrollText;
    /**
     * Wraps dialog and about text in textFont, while scrollText wraps score text in titleFont, so
     * the two keep separate line heights and scroll offsets.
     */
    private TextWrapper messageText;
    
    //images
    private Image backgroundImage;
    /**
     * The header is drawn centred at headerY on the menu and dialog screens, and its height feeds
     * topOffset.
     */
    private Image headerImage;
    private Image logoImage;
    private Image itemBackground;
    /**
     * Drawn behind the highlighted row instead of itemBackground; both are centred on the screen
     * horizontally.
     */
    private Image selectedItemBackground;
    
    //sprites
    private Sprite buttonSprite;
    /**
     * Frames 0 and 1 are the up/left and down/right arrows drawn when scrolling that way is
     * possible.
     */
    private Sprite scrollSprite;
    /**
     * Same frame layout as scrollSprite, drawn instead when that direction has nothing left to
     * scroll.
     */
    private Sprite scrollSpriteAlt;
    private Sprite frameSprite;
    
    //language specific url and buy setup
    private String url;
    /**
     * Comma-separated property list, searched with containsItem to decide whether the menu gets
     * the post-scores entry.
     */
    private String buySetup;

    //string labels
    private static String[] menuItemLabels;
    /**
     * The two load-submenu labels, indexed to match the LOAD_GAME cases in activateSelection.
     */
    private static String[] subMenuLabels;
    /**
     * Help page texts handed to InfoPanel; page 0 is empty and pages 1 to 10 come from strings 100
     * to 109.
     */
    private static String[] helpTexts;
    
    public
    MenuScreen(GameView param) {
        // Console trace marking that the menu screen was constructed.
        System.out.println("\n \nSCREEN MENU");
        
        // Resets to the main menu with the first item selected; the fields above already hold
        // these values, so these steps only restate them.
        host = param;
        state = MAIN_MENU;
        selectedIndex = 0;
        
        //determine if shared midlet has post online option
        try {
            // Picks the application property for the current language code, falling back to the
            // en-GB key for any code not listed, so url is null only when the property is absent
            // or the lookup throws.
            if (AssetCache.language.compareTo("pt") == 0)
                url = ((MIDlet)AppLauncher.app).getAppProperty("C2M-URL-pt-PT");
            else if (AssetCache.language.compareTo("es") == 0)
                url = ((MIDlet)AppLauncher.app).getAppProperty("C2M-URL-es-ES");
            else if (AssetCache.language.compareTo("fr") == 0)
                url = ((MIDlet)AppLauncher.app).getAppProperty("C2M-URL-fr-FR");
            else if (AssetCache.language.compareTo("de") == 0)
                url = ((MIDlet)AppLauncher.app).getAppProperty("C2M-URL-de-DE");
            else if (AssetCache.language.compareTo("tr") == 0)
                url = ((MIDlet)AppLauncher.app).getAppProperty("C2M-URL-tr-TR");
            else
                url = ((MIDlet)AppLauncher.app).getAppProperty("C2M-URL-en-GB");
            
        }
        catch(Exception e) {
            // A failed lookup leaves url null, which keeps the post-scores item off the menu.
            url = null;
        }
        
        //determine if shared midlet
        try {
            // A missing property gives null here too, and containsItem then returns false.
            buySetup = ((MIDlet)AppLauncher.app).getAppProperty("C2M-BuySetup");
        }
        catch(Exception e) {
            buySetup = null;
        }
        // The sixth item needs both "menu" in buySetup and a url; for example, buySetup "buy,
        // menu" with a url set gives six items, while the same list without a url gives five.
        itemCount = 5;
        if (containsItem(buySetup, "menu") && url != null)
            itemCount = 6;
        
        // Called again whenever a score or save is cleared, so the stats timer stays paused while
        // the menu is up.
        GameStats.pauseTimer();
    }
    
    /**
     * Walks a comma-separated list by trimming and testing the front token with startsWith, then
     * dropping everything up to the next comma. For example, "buy, menu" fails on "buy, menu",
     * becomes " menu", trims to "menu" and returns true. With no comma left the remainder becomes
     * empty and the loop ends, and because of startsWith a token like "menus" also matches "menu".
     */
    private static
    boolean containsItem(String str, String substr) {
        
        // Lets callers pass an unset property directly and get false.
        if (str == null)
            return false;
        
        String string = str;
        while(true) {
            // Removes the space after each comma so the token can be tested at the start of the
            // string.
            string = string.trim();
            
            if (string.startsWith(substr))
                return true;
            else {
                // Without a comma the remaining text was the last token, so the search finishes
                // after this pass.
                int index = string.indexOf(",");
                if (index < 0)
                    string = "";
                else
                    string = string.substring(index + 1, string.length());
                
                // An empty remainder means every token has been tested without a match.
                if (string == "")
                    break;
            }
        }
        
        return false;
    }
    
    /**
     * Called each frame: while a transition is pending it waits, and on the frame the wait ends it
     * lays out the new sub-screen; it also applies continuous scrolling on the score screen and
     * then asks for a repaint.
     */
    public
    void update(long elapsedTime) {
        // A paused host freezes the countdown and scrolling, and no repaint is requested from
        // here.
        if (host.isPaused()) {
            return;
        }
        // Skips frames while start() is loading or storage is being cleared, so layouts never read
        // half-built fields.
        if (initializing || lockCount != 0) {
            return;
        }
        
        // pendingTimer counts down once per frame, so the value 3 set by startTransition delays
        // the switch by three frames.
        if (pendingTimer > 0) {
            --pendingTimer;
            if (pendingTimer <= 0) {
                pendingTimer = 0;
                // The new state and its selection take effect together, so the matching rows in
                // paint and handleKey always see a consistent pair.
                state = pendingState;
                selectedIndex = pendingIndex;
                
                // Leaving for the game replaces this screen on the host, so none of the layout
                // below runs for START_GAME.
                if (state == START_GAME) {
                    host.setScreen(new SettingsScreen(host));
                    ((Canvas)host).repaint();
                }
                else if (state == HELP || state == SCORE || state == ABOUT || state == DELETE_STATS || state == EXIT || state == POST_SCORES ||
                           state == DELETE_SAVE) {
                       
                    //screen size checks
                    if (state == HELP || state == SCORE) {
                        //main panel
                        int y = topOffset;
                        // On short screens (224 px or less) the panel starts a quarter of
                        // topOffset down, so it can overlap the header area that help and score
                        // skip drawing there.
                        if (GameView.screenHeight <= 224) {
                            y = topOffset >> 2;
                        }
                        // Panel height is the space from y down to the soft-key margin less a
                        // quarter button height; below 260 px only a sixteenth of a button height
                        // is taken off, so the panel is taller.
                        int panelHeight = GameView.screenHeight - y - bottomMargin - (buttonSprite.getHeight() >> 2);
                        if (GameView.screenHeight < 260) {
                            panelHeight = GameView.screenHeight - y - bottomMargin - (buttonSprite.getHeight() >> 4);
                        }
                        // Adds one title line of height back, which lets the panel reach slightly
                        // into the soft-key margin.
                        panelHeight += titleFont.getLineHeight();
                        if (GameView.screenHeight <= 224) {
                            panelHeight -= (bottomMargin >> 1);
                        }
                        
                        // Screens 287 to 307 px tall get a shorter score panel nudged down by a
                        // sixteenth of the margin, a size-specific adjustment applied only to the
                        // score view.
                        if ((state == SCORE) && (GameView.screenHeight >= 287) && (GameView.screenHeight <= 307)) {
                            panelHeight -= (bottomMargin >> 2);
                            y = y + (bottomMargin >> 4);
                        }
                        
                        // Panel width is 31/32 of the screen width, or of the height on landscape
                        // screens so it stays roughly square; for a 240-wide portrait screen, 240
                        // - 7 = 233.
                        int width = GameView.screenWidth - (GameView.screenWidth >> 5);
                        if (GameView.screenWidth > GameView.screenHeight) {
                            width = GameView.screenHeight - (GameView.screenHeight >> 5);
                        }
                        // Centres the panel horizontally; with width 233 on a 240 screen, x = 120
                        // - 116 = 4.
                        int x = (GameView.screenWidth >> 1) - (width >> 1);
                        
                        //for small displays
                        if (state == HELP) {
                            // On short screens help gets a fixed 18 text lines of height (16 below
                            // 200 px), and adding then subtracting half the height leaves y at
                            // topOffset/4 (or topOffset/8).
                            if (GameView.screenHeight <= 224) {
                                panelHeight = (textFont.getLineHeight() * 18);
                                y = (topOffset >> 2) + (panelHeight >> 1);
                                if (GameView.screenHeight < 200) {
                                    panelHeight = (textFont.getLineHeight() << 4);
                                    y = (topOffset >> 3) + (panelHeight >> 1);
                                }
                                y = y - (panelHeight >> 1);
                            }
                            else {
                                // On taller screens help is capped at 4 text lines plus 14 title
                                // lines and recentred on the same midpoint; for example, an
                                // available 300 capped to 250 gives y = topOffset + 150 - 125 =
                                // topOffset + 25.
                                if (panelHeight > (textFont.getLineHeight() << 2) + (titleFont.getLineHeight() * 14)) {
                                    y = topOffset + (panelHeight >> 1);
                                    panelHeight = (textFont.getLineHeight() << 2) + (titleFont.getLineHeight() * 14);
                                    y = y - (panelHeight >> 1);
                                }
                            }
                        }
                        // The framed outer panel uses the uncapped or capped height computed
                        // above, before the score adjustment below shrinks only the inner box.
                        panelRect = new Rect(x, y, width, panelHeight);
                                                                            
                        if (state == SCORE) {
                            // The score box gives up three arrow heights minus a quarter for the
                            // up and down arrows; with 16 px arrows that is 32 + 16 - 4 = 44 px.
                            panelHeight = panelHeight - (2 * scrollSprite.getHeight() + scrollSprite.getHeight() - (scrollSprite.getHeight() >> 2));
                        }
                        
                        //text panel
                        width = panelRect.width - (panelRect.width >> 4);
                        
                        //leave room for the page arrows
                        if (state == HELP) {
                            // Help needs room for an arrow on each side, so the box loses three
                            // arrow widths.
                            width -= (3 * scrollSprite.getWidth());
                        }
                        
                        // The inner box is centred inside the panel on both axes, so any height
                        // removed from the box is split evenly above and below it.
                        x = panelRect.getCenterX() - (width >> 1);
                        y = panelRect.getCenterY() - (panelHeight >> 1);
                        boxRect = new Rect(x, y, width, panelHeight);
                    }
                    else if (state == ABOUT) {
                        //main panel
                        panelHeight = logoImage.getHeight() + (menuFont.getLineHeight() * 3);
                        // Largest about box that still leaves three menu lines of space between
                        // the header and the soft keys.
                        int maxBoxHeight = GameView.screenHeight - topOffset - bottomMargin - (menuFont.getLineHeight() * 3);
                        // Box height is the logo plus three lines of text, plus one and a half
                        // lines of padding, plus one more line when that still fits under
                        // maxBoxHeight.
                        int boxHeight = panelHeight + menuFont.getLineHeight() + (menuFont.getLineHeight() >> 1);
                        
                        if (boxHeight < maxBoxHeight) {
                            boxHeight += menuFont.getLineHeight();    
                        }
                        
                        // Centres the box in the band between topOffset and bottomMargin, but
                        // never lets it rise above topOffset on screens too short for it.
                        int y = (GameView.screenHeight - topOffset - bottomMargin) >> 1;
                        y = topOffset + y - (boxHeight >> 1);
                        if (y < topOffset) {
                            y = topOffset;
                        }
                        
                        // The about box is 7/8 of the shorter screen side, narrower than the 31/32
                        // used for help and score.
                        int width = GameView.screenWidth - (GameView.screenWidth >> 3);
                        if (GameView.screenWidth > GameView.screenHeight) {
                            width = GameView.screenHeight - (GameView.screenHeight >> 3);
                        }                        
                        
                        int x = (GameView.screenWidth >> 1) - (width >> 1);
                        panelRect = new Rect(x, y, width, boxHeight);
                        
                        //text panel
                        int textHeight = menuFont.getLineHeight() << 1;
                        width = panelRect.width - (panelRect.width >> 4);
                        
                        x = panelRect.getCenterX() - (width >> 1);
                        // Places the two text lines at the bottom of the logo-plus-three-lines
                        // block that paint centres inside the panel, so the text sits below the
                        // logo.
                        y = panelRect.getCenterY() + (panelHeight >> 1) - textHeight;                        
                        boxRect = new Rect(x, y, width, textHeight);
                    }
                    else if (state == DELETE_STATS || state == EXIT || state == POST_SCORES || state == DELETE_SAVE) {
                        //main panel
                        int height = GameView.screenHeight - topOffset - buttonSprite.getHeight() - (buttonSprite.getHeight() >> 1);
                        // Dialog panels start a quarter of the way down the space between the
                        // header and the soft keys; their height is replaced later by the wrapped
                        // text height.
                        int y = topOffset + (height >> 2);
                        int width = GameView.screenWidth - (GameView.screenWidth >> 3);
                        if (GameView.screenWidth > GameView.screenHeight) {
                            width = GameView.screenHeight - (GameView.screenHeight >> 3);
                        }                        
                        
                        int x = (GameView.screenWidth >> 1) - (width >> 1);
                        panelRect = new Rect(x, y, width, height);
                        
                        //text panel
                        width = panelRect.width - (panelRect.width >> 4);
                        // The dialog's text box initially matches the panel height, and its width
                        // sets where the message wraps.
                        x = panelRect.getCenterX() - (width >> 1);
                        y = panelRect.getCenterY() - (height >> 1);                        
                        boxRect = new Rect(x, y, width, height);
                    }
                    
                    // Stays empty for help, whose texts are passed to InfoPanel instead, so the
                    // scroll wrapper is reset with empty text in that case.
                    String displayString = "";
                    switch(state) {
                        case HELP:
                            if (selector == null) {
                                // The InfoPanel is created on the first visit to help and reused
                                // after that; reset() runs on every entry.
                                selector = new InfoPanel(titleFont, textFont, helpTexts);
                            }
                            selector.reset();
                            break;
                        case ABOUT: displayString = ((MIDlet)AppLauncher.app).getAppProperty("MIDlet-Name").toUpperCase() + "\n" + AssetCache.strings[0].get(10) + " " + ((MIDlet)AppLauncher.app).getAppProperty("MIDlet-Version").toUpperCase(); break;
                        case DELETE_STATS: displayString = AssetCache.strings[0].get(22); break;
                        case DELETE_SAVE: displayString = AssetCache.strings[0].get(25); break;
                        case EXIT: displayString = AssetCache.strings[0].get(4); break;
                        case POST_SCORES: displayString = AssetCache.strings[0].get(28); break;
                        case SCORE:
                            // The blank lines spread the three score strings apart inside the
                            // scrolling box.
                            displayString = AssetCache.strings[0].get(45) + "\n\n\n";
                            displayString += AssetCache.strings[0].get(47);
                            displayString += "\n\n\n";
                            displayString += AssetCache.strings[0].get(48);
                            break;
                        default:
                    }
                    // About and dialog texts go to messageText (textFont) and the rest to
                    // scrollText (titleFont); both reset the scroll to the top and wrap to the
                    // current box width.
                    if (displayString != null) {
                        if (state == ABOUT || state == DELETE_STATS || state == EXIT || state == POST_SCORES || state == DELETE_SAVE) {
                            messageText.setScrollOffset(0);
                            messageText.setText(displayString, boxRect.width);
                        }
                        else {
                            scrollText.setScrollOffset(0);
                            scrollText.setText(displayString, boxRect.width);
                        }
                    }
                    
                    if (state != HELP) {
                        if (state == POST_SCORES || state == EXIT || state == DELETE_STATS || state == DELETE_SAVE) {
                            // Dialogs shrink to fit their message, with one menu line of padding
                            // above and below; for example, three 12 px lines give a 36 px box
                            // inside a panel of 36 + 2 × 14 = 64 px with a 14 px menu font.
                            panelRect.height = messageText.getTextHeight() + (menuFont.getLineHeight() << 1);
                            boxRect.height = messageText.getTextHeight();
                        }
                    }
                    else {
                        // Page arrows are centred vertically on the help box and placed just
                        // outside its left and right edges.
                        int arrowWidth = scrollSprite.getWidth();
                        int arrowHeight = scrollSprite.getHeight();
                        
                        int y = boxRect.getCenterY() - (arrowHeight >> 1);
                        
                        if (arrowRects == null) {
                            arrowRects = new Rect[2];
                        }
                        // The left arrow ends about half an arrow width before the box; with a 16
                        // px arrow its x is box.x - 24 + 2 = box.x - 22, and the right arrow
                        // starts at right + 8 - 2 = right + 6.
                        arrowRects[0] = new Rect(boxRect.x - arrowWidth - (arrowWidth >> 1) + (arrowWidth >> 3), y, arrowWidth, arrowHeight);
                        arrowRects[1] = new Rect(boxRect.getRight() + (arrowWidth >> 1) - (arrowWidth >> 3), y, arrowWidth, arrowHeight);
                        
                        // InfoPanel receives the finished rectangles and the scroll wrapper so it
                        // can paginate and draw help itself.
                        selector.layout(panelRect, boxRect, arrowRects, scrollText);
                    }
                    
                    if (state == SCORE) {
                        int arrowWidth = scrollSprite.getWidth();
                        int arrowHeight = scrollSprite.getHeight();
                        // Score arrows are centred horizontally, with a gap of an eighth of an
                        // arrow height above and below the box.
                        int x = panelRect.getCenterX() - (arrowWidth >> 1);
                        int y1 = boxRect.y - arrowHeight - (arrowHeight >> 3);
                        int y2 = boxRect.getBottom() + (arrowHeight >> 3) + 1;
                        if (scrollArrowRects == null) {
                            scrollArrowRects = new Rect[2];
                        }
                        scrollArrowRects[0] = new Rect(x, y1, arrowWidth, arrowHeight);
                        scrollArrowRects[1] = new Rect(x, y2, arrowWidth, arrowHeight);
                    }
                    
                }
            }
        }
        
        // Scrolling is handled here rather than in handleKey so that the held-key checks repeat
        // every frame while the key stays down.
        if (state == SCORE) {
            if (state == SCORE) {
                // Each step moves the text half a title line, for example 7 px with a 14 px font.
                int scrollBy = titleFont.getLineHeight() >> 1;
                if (KeyState.isPressed(1) || KeyState.isHeld(50)) {
                    // Scrolling up can go negative for one step; the check below clamps it back to
                    // 0.
                    scrollText.setScrollOffset(scrollText.getScrollOffset() - scrollBy);
                }
                if (KeyState.isPressed(2) || KeyState.isHeld(56)) {
                    // Scrolling down is capped at text height minus box height, or 0 when the text
                    // already fits; for example, 200 px of text in a 150 px box stops at offset
                    // 50.
                    int textY = scrollText.getScrollOffset() + scrollBy;
                    int maxY = scrollText.getTextHeight() - boxRect.height;
                    if (maxY < 0) {
                        maxY = 0;
                    }
                    if (textY > maxY) {
                        textY = maxY;
                    }
                    scrollText.setScrollOffset(textY);
                }
                // Keeps the offset at 0 or more, the value paint uses to decide that the up arrow
                // is dimmed.
                if (scrollText.getScrollOffset() < 0) {
                    scrollText.setScrollOffset(0);
                }
            }
        }
        
        ((Canvas)host).repaint();
    }
    
    /**
     * Queues a state change instead of applying it, so update does the switch and layout three
     * frames later, and handleKey and activateSelection ignore input until then.
     */
    private
    void startTransition(int state, int index) {
        pendingState = state;
        pendingIndex = index;
        pendingTimer = 3;
    }
    
    /**
     * Draws the background, then the soft-key buttons for the state, then its content; every
     * rectangle and image used here is created by start() and the transition layout in update.
     */
    public
    void paint(Graphics g) {
        
        // Resets the clip first because the score view narrows it to the text box while drawing.
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.drawImage(backgroundImage, (GameView.screenWidth >> 1), 0, Graphics.TOP | Graphics.HCENTER);
        
        // Soft-key icons are chosen by state: menus show frames 7 and 9 or 7 and 8, view-only
        // screens show just frame 8 on the right, and confirmations show frames 7 and 6.
        switch (state) {
            case MAIN_MENU:        
                buttonSprite.setFrame(7);
                buttonSprite.setPosition(softKeyRects[0].x, softKeyRects[0].y);
                buttonSprite.paint(g);

                buttonSprite.setFrame(9);
                buttonSprite.setPosition(softKeyRects[1].x, softKeyRects[1].y);
                buttonSprite.paint(g);            
                break;
            
            case LOAD_GAME:

                buttonSprite.setFrame(7);
                buttonSprite.setPosition(softKeyRects[0].x, softKeyRects[0].y);
                buttonSprite.paint(g);

                buttonSprite.setFrame(8);
                buttonSprite.setPosition(softKeyRects[1].x, softKeyRects[1].y);
                buttonSprite.paint(g);
                
                break;
                
            case HELP:
            case SCORE: 
            case ABOUT:

                buttonSprite.setFrame(8);
                buttonSprite.setPosition(softKeyRects[1].x, softKeyRects[1].y);
                buttonSprite.paint(g);
                
                break;
                
            case POST_SCORES:
            case EXIT:
            case DELETE_SAVE:
            case DELETE_STATS:

                buttonSprite.setFrame(7);
                buttonSprite.setPosition(softKeyRects[0].x, softKeyRects[0].y);
                buttonSprite.paint(g);

                buttonSprite.setFrame(6);
                buttonSprite.setPosition(softKeyRects[1].x, softKeyRects[1].y);
                buttonSprite.paint(g);
                                
                break;                        
        }
        
        switch (state) {
            case MAIN_MENU: 
            case LOAD_GAME:
                paintHeader(g);
            
                // The main menu draws itemCount rows and the load submenu draws two, matching the
                // wrap-around limits in handleKey.
                int count=0;
                switch(state) {
                    case MAIN_MENU: count = itemCount;break;
                    case LOAD_GAME: count = 2;break;
                }
                // The selected row gets the highlighted background and menuFont, other rows the
                // plain background and textFont; each label is centred on its rectangle by moving
                // up half a line height.
                for (int i = 0; i < count; i++) {
                    boolean selected;
                    if (i == selectedIndex) {
                        selected = true;
                    }
                    else {
                        selected = false;
                    }
                    
                    if (selected) {
                        paintItem(g, i, true);
                        switch(state) {
                            case MAIN_MENU: 
                                if (menuItemLabels[i] != null) {
                                    menuFont.drawText(g, menuItemLabels[i].toCharArray(), itemRects[i].getCenterX(), itemRects[i].getCenterY() - (menuFont.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                                }
                                break;
                            case LOAD_GAME: 
                                if (subMenuLabels[i] != null) {
                                    menuFont.drawText(g, subMenuLabels[i].toCharArray(), subItemRects[i].getCenterX(), subItemRects[i].getCenterY() - (menuFont.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                                }                                
                                break;
                        }
                    }
                    else {
                        paintItem(g, i, false);
                        switch(state) {
                            case MAIN_MENU: 
                                if (menuItemLabels[i] != null) {
                                    textFont.drawText(g, menuItemLabels[i].toCharArray(), itemRects[i].getCenterX(), itemRects[i].getCenterY() - (textFont.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                                }
                                break;
                            case LOAD_GAME: 
                                if (subMenuLabels[i] != null) {
                                    textFont.drawText(g, subMenuLabels[i].toCharArray(), subItemRects[i].getCenterX(), subItemRects[i].getCenterY() - (textFont.getLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                                }                                
                                break;
                        }
                    }
                }               
                break;
                
            // Short screens (224 px or less) skip the header for help and score, matching the
            // higher panel placement chosen in update.
            case HELP:
                if (GameView.screenHeight > 224) {
                    paintHeader(g);
                } 
                paintFrame(g);
                selector.paint(g);
                break;
            case POST_SCORES:
            case EXIT:
            case DELETE_SAVE:
            case DELETE_STATS:

                paintHeader(g);
                paintFrame(g);
                
                if (messageText != null) {
                    // getTextHeight returns pixels, so dividing by the line height gives the
                    // number of wrapped lines; each line is centred on its own and the block is
                    // centred on the panel, for example 36 px of text starts 18 px above the
                    // centre.
                    int lineCount = messageText.getTextHeight();
                    int linesPerOneScreen = lineCount / textFont.getLineHeight();
                    int textStartY = panelRect.getCenterY() - (lineCount >> 1);
                    for (int i = 0; i < linesPerOneScreen; i++) {
                        String line = messageText.getLine(i);
                        int x = textFont.measureText(line.toCharArray());
                        textFont.drawText(g, line.toCharArray(), panelRect.getCenterX() - (x >> 1), textStartY, Graphics.TOP | Graphics.LEFT);
                        textStartY += textFont.getLineHeight();
                    }
                }
                break;     
            case SCORE:
                if (GameView.screenHeight > 224) {
                    paintHeader(g);
                }                
                paintFrame(g);
                if (scrollText != null) {

                    // Clipping to the box cuts off lines that are partly scrolled out of view.
                    g.setClip(boxRect.x, boxRect.y, boxRect.width, boxRect.height);

                    // Each line's y is its row offset minus the scroll offset, and lines entirely
                    // above or below the box are skipped.
                    int linesPerOneScreen = scrollText.getTextHeight() / titleFont.getLineHeight();
                    for (int j = 0; j < linesPerOneScreen; j++) {
                        if (scrollText.getTextHeight() > titleFont.getLineHeight()) {
                            String line = scrollText.getLine(j);
                            int y = boxRect.y + (j * titleFont.getLineHeight()) - scrollText.getScrollOffset();
                            if (y + titleFont.getLineHeight() >= boxRect.y && y <= boxRect.getBottom()) {
                                titleFont.drawText(g, line.toCharArray(), GameView.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

                    // Arrows appear only when the text is taller than the box; each is drawn with
                    // the active sprite if it can still scroll that way and with the dimmed sprite
                    // otherwise.
                    if (scrollText.getTextHeight() > boxRect.height) {
                       if (scrollText.getScrollOffset() > 0) {
                            paintScrollArrow(g, scrollArrowRects[0], 0, true);
                       }
                       else {
                            paintScrollArrow(g, scrollArrowRects[0], 0, false);
                       }
                       if (scrollText.getScrollOffset() < scrollText.getTextHeight() - boxRect.height) {
                            paintScrollArrow(g, scrollArrowRects[1], 1, true);
                       }
                       else {
                            paintScrollArrow(g, scrollArrowRects[1], 1, false);
                       }
                    }
                }

                break;
            case ABOUT:
                paintHeader(g);
                paintFrame(g);            
                // The logo sits at the top of the logo-plus-text block centred in the panel, using
                // the panelHeight field that the about layout set.
                g.drawImage(logoImage, panelRect.getCenterX() - (logoImage.getWidth() >> 1), panelRect.getCenterY() - (panelHeight >> 1), Graphics.TOP | Graphics.LEFT);
            
                if (messageText != null) {
                    int y = boxRect.y;
                    
                    String line = messageText.getLine(0);
                    int x = textFont.measureText(line.toCharArray());
                    textFont.drawText(g, line.toCharArray(), (GameView.screenWidth >> 1) - (x >> 1), y, Graphics.TOP | Graphics.LEFT);
                    // Advances by one text line plus the difference between text and title line
                    // heights, so the title-font line fits; for example, with 12 px text and a 14
                    // px title the step is 10 px.
                    y += textFont.getLineHeight() + (textFont.getLineHeight() - titleFont.getLineHeight());
                    
                    line = messageText.getLine(1);
                    x = titleFont.measureText(line.toCharArray());
                    titleFont.drawText(g, line.toCharArray(), (GameView.screenWidth >> 1) - (x >> 1), y, Graphics.TOP | Graphics.LEFT);
                }
                
        }
    }
    
    /**
     * The header is centred horizontally at headerY, which start() derives from the button height.
     */
    private
    void paintHeader(Graphics g) {
        g.drawImage(headerImage, GameView.screenWidth >> 1, headerY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Only the rectangle's y is used; the background image is centred on the screen horizontally,
     * so the rectangle's x and width do not affect where it is drawn.
     */
    private
    void paintItem(Graphics g, int itemIndex, boolean selected) {
        // Picks the row rectangle from the list that matches the current state, which selects
        // between main-menu and submenu positions.
        itemRect = null;
        
        switch(state) {
            case MAIN_MENU: itemRect = itemRects[itemIndex];break;
            case LOAD_GAME: itemRect = subItemRects[itemIndex];break;
        }
        if (selected) {
            g.drawImage(selectedItemBackground, (GameView.screenWidth >> 1) - (selectedItemBackground.getWidth() >> 1), itemRect.y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(itemBackground, (GameView.screenWidth >> 1) - (itemBackground.getWidth() >> 1), itemRect.y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws a nine-part frame around panelRect from frameSprite, using frames 0/3/6 for the left
     * column, 1/4/7 for the tiled middle columns and 2/5/8 for the right. Counts are (size - 2
     * tiles) / tile + 1; for example, 233 px with 16 px tiles gives 13 middle columns, the first
     * 12 stepping 16 px and the last snapped to right - 32, so the edges meet with overlap instead
     * of a gap.
     */
    private
    void paintFrame(Graphics g) {
        int horizontalRepet = (panelRect.width - (frameSprite.getWidth() << 1)) / frameSprite.getWidth() + 1;
        int verticalRepet = (panelRect.height - (frameSprite.getHeight() << 1)) / frameSprite.getHeight() + 1;
        
        int posX = panelRect.x;
        int posY = panelRect.y;
        
        //do first block
        frameSprite.setFrame(0);
        frameSprite.setPosition(posX, posY);
        frameSprite.paint(g);
        // The last middle tile in each column is snapped to bottom - 2 tiles so that the bottom
        // corner sits flush, in the same way as the horizontal snapping.
        for (int j = 0; j < verticalRepet; j++) {
            if (j < verticalRepet - 1) {
                posY += (frameSprite.getHeight());
            }
            else {
                posY = panelRect.getBottom() - (frameSprite.getHeight() << 1);
            }
            
            frameSprite.setFrame(3);
            frameSprite.setPosition(posX, posY);
            frameSprite.paint(g);
        }
        posY = panelRect.getBottom() - (frameSprite.getHeight());
        frameSprite.setFrame(6);
        frameSprite.setPosition(posX, posY);
        frameSprite.paint(g);
        
        //do middle blocks
        for (int i = 0; i < horizontalRepet; i++) {
            if (i < horizontalRepet - 1) {
                posX = posX + (frameSprite.getWidth());
            }
            else {
                posX = panelRect.getRight() - (frameSprite.getWidth() << 1);
            }
            
            posY = panelRect.y;
            //draw top frame
            frameSprite.setFrame(1);
            frameSprite.setPosition(posX, posY);
            frameSprite.paint(g);
            
            //draw middle frames
            for (int j = 0; j < verticalRepet; j++) {
                if (j < verticalRepet - 1) {
                    posY += (frameSprite.getHeight());
                }
                else {
                    posY = panelRect.getBottom() - (frameSprite.getHeight() << 1);
                }
                frameSprite.setFrame(4);
                frameSprite.setPosition(posX, posY);
                frameSprite.paint(g);
            }
            
            //draw bottom frame
            posY = panelRect.getBottom() - (frameSprite.getHeight());
            frameSprite.setFrame(7);
            frameSprite.setPosition(posX, posY);
            frameSprite.paint(g);
        }

        // The right column starts one tile in from the panel's right edge, so the frame exactly
        // spans panelRect.width.
        posX = panelRect.getRight() - (frameSprite.getWidth());
        posY = panelRect.y;
        //draw top frame
        frameSprite.setFrame(2);
        frameSprite.setPosition(posX, posY);
        frameSprite.paint(g);
        
        //draw middle frames
        for (int j = 0; j < verticalRepet; j++) {
            if (j < verticalRepet - 1) {
                posY += (frameSprite.getHeight());
            }
            else {
                posY = panelRect.getBottom() - (frameSprite.getHeight() << 1);
            }
            frameSprite.setFrame(5);
            frameSprite.setPosition(posX, posY);
            frameSprite.paint(g);
        }
        
        //draw bottom frame
        posY = panelRect.getBottom() - (frameSprite.getHeight());
        frameSprite.setFrame(8);
        frameSprite.setPosition(posX, posY);
        frameSprite.paint(g);
    }
    
    /**
     * arrowIndex selects frame 0 or 1 in either sprite; compatible chooses the active sprite, and
     * false draws the dimmed one.
     */
    private
    void paintScrollArrow(Graphics g, Rect rect, int arrowIndex, boolean compatible) {
        if (compatible) {
            scrollSprite.setFrame(arrowIndex);
            scrollSprite.setPosition(rect.x, rect.y);
            scrollSprite.paint(g);
        }
        else {
            scrollSpriteAlt.setFrame(arrowIndex);
            scrollSpriteAlt.setPosition(rect.x, rect.y);
            scrollSpriteAlt.paint(g);                                
        }
    }
    
    /**
     * Handles a key event: key code -7 held walks back from any state, and otherwise the keys
     * either move the selection, flip help pages or confirm through activateSelection.
     */
    public
    void handleKey(int n) {
        if (host.isPaused()) {
            return;
        }
        if (initializing || lockCount != 0) {
            return;
        }
        // Input during a transition is dropped so a second selection cannot queue over the first.
        if (pendingTimer > 0) {
            return;
        }
        
        if (KeyState.isHeld(-7)) {
            //back or exit option
            if (pendingTimer <= 0) {
                // Each back target restores the selection to the item that opened the screen, for
                // example help returns to main-menu item 1, and back on the main menu itself opens
                // the exit confirmation.
                switch (state) {
                    case MAIN_MENU: startTransition(EXIT, selectedIndex); break;
                    case DELETE_STATS: startTransition(MAIN_MENU, 2); break;
                    case DELETE_SAVE: startTransition(LOAD_GAME, 1); break;
                    case HELP: startTransition(MAIN_MENU, 1); break;
                    case ABOUT: startTransition(MAIN_MENU, 4); break;
                    case EXIT: case POST_SCORES: startTransition(MAIN_MENU, selectedIndex); break;
                    case LOAD_GAME: startTransition(MAIN_MENU, 0); break;
                    case SCORE: startTransition(MAIN_MENU, 3); break;
                }
            }
            return;
        }
        
        switch (state) {
            case MAIN_MENU:
            case LOAD_GAME:            
              // Key 2 moves to the next row, wrapping around; for example, with five items index 4
              // goes to 0.
              if (KeyState.isPressed(2)) {
                    if (pendingTimer <= 0) {
                        switch(state) {
                            case MAIN_MENU: selectedIndex = (selectedIndex + 1) % itemCount;break;
                            case LOAD_GAME: selectedIndex = (selectedIndex + 1) % 2;break;
                        }
                    }
                }

                // Key 1 moves to the previous row and wraps from 0 to the last row.
                if (KeyState.isPressed(1)) {
                    if (pendingTimer <= 0) {
                        switch(state) {
                            case MAIN_MENU: 
                                if (selectedIndex > 0)
                                    selectedIndex--;
                                else
                                    selectedIndex = (itemCount - 1);
                                break;
                            case LOAD_GAME: 
                                if (selectedIndex > 0)
                                    selectedIndex--;
                                else
                                    selectedIndex = 1;
                                break;
                        }
                    }
                }
            
                // Key 5 pressed or key code -6 held confirms the highlighted row.
                if (KeyState.isPressed(5) || KeyState.isHeld(-6)) {
		    activateSelection();
                    return;
                }
                break;
                
            // Keys 3 and 4 turn help pages; InfoPanel keeps the page number.
            case HELP:
                if (KeyState.isPressed(3)) {
                    selector.previousPage();
                }
                if (KeyState.isPressed(4)) {
                    selector.nextPage();
                    
                }
                break;
            case DELETE_STATS:
            case DELETE_SAVE:
            case EXIT:
            case POST_SCORES:
                // Confirmation dialogs accept only key code -6 held; back is handled above.
                if (KeyState.isHeld(-6)) {
		    activateSelection();
                    return;
                }
                break;
        }  
    }
    
    /**
     * Nothing to do on show; setup happens in start().
     */
    public
    void show() {
    }
    
    public
    void hide() {
        // Releases every cached asset and stops audio, so start() has to reload everything before
        // this screen can paint again.
        AssetCache.releaseAll();
        GameView.audio.stopAll();
    }
    
    /**
     * Loads assets and computes every fixed rectangle; initializing stays true throughout so
     * update and handleKey skip frames until the fields are ready.
     */
    public
    void start() {
        initializing = true;
        //images
        AssetCache.loadImages(new int[] {3, 4, 1, 6, 7});
        // Each image field takes the cache slot loaded just above, so the slot numbers in the two
        // places must match.
        backgroundImage = AssetCache.images[3];
        headerImage = AssetCache.images[4];
        logoImage = AssetCache.images[1];
        itemBackground = AssetCache.images[6];
        selectedItemBackground = AssetCache.images[7];
        
        //sprites
        AssetCache.loadSprites(new int[] {1, 2, 3, 4, 7});
        // Sprite slot 2 is loaded along with the others but no field here takes it.
        buttonSprite = AssetCache.sprites[1];
        scrollSprite = AssetCache.sprites[3];
        scrollSpriteAlt = AssetCache.sprites[4];
        frameSprite = AssetCache.sprites[7];

        // Example: with a 32 px button, the margin is 32 + 8 = 40 px.
        bottomMargin = buttonSprite.getHeight() + (buttonSprite.getHeight() >> 2);
        
        //fonts
        AssetCache.loadStrings(0);
        // Strings must be loaded before the labels below, and fonts before the text wrappers that
        // take them.
        AssetCache.loadFonts(new int[] {0, 1, 2, 3});
        titleFont = AssetCache.fonts[1];
        menuFont = AssetCache.fonts[2];
        textFont = AssetCache.fonts[3];
        
        //initialize text wrappers
        scrollText = new TextWrapper(titleFont);
        // Both wrappers are recreated on every start(), which discards any previous scroll offset.
        messageText = new TextWrapper(textFont);
        
        // Label order must match the selectedIndex cases in activateSelection; the sixth label
        // exists only when itemCount is 6.
        menuItemLabels = new String[itemCount];
        menuItemLabels[0] = AssetCache.strings[0].get(14);
        menuItemLabels[1] = AssetCache.strings[0].get(15);
        menuItemLabels[2] = AssetCache.strings[0].get(21);
        menuItemLabels[3] = AssetCache.strings[0].get(17);
        menuItemLabels[4] = AssetCache.strings[0].get(18);
        if (itemCount == 6) {
            menuItemLabels[5] = AssetCache.strings[0].get(19);
        }

        // The submenu always has exactly two rows, resume and delete.
        subMenuLabels = new String[2];
        subMenuLabels[0] = AssetCache.strings[0].get(23);
        subMenuLabels[1] = AssetCache.strings[0].get(24);
        
        // Help page 0 is an empty string and pages 1 to 10 follow.
        helpTexts = new String[11];
        helpTexts[0] = "";
        helpTexts[1] = AssetCache.strings[0].get(100);
        helpTexts[2] = AssetCache.strings[0].get(101);
        helpTexts[3] = AssetCache.strings[0].get(102);
        helpTexts[4] = AssetCache.strings[0].get(103);
        helpTexts[5] = AssetCache.strings[0].get(104);
        helpTexts[6] = AssetCache.strings[0].get(105);
        helpTexts[7] = AssetCache.strings[0].get(106);
        helpTexts[8] = AssetCache.strings[0].get(107);
        helpTexts[9] = AssetCache.strings[0].get(108);
        helpTexts[10] = AssetCache.strings[0].get(109);

        int y;
        
        //soft keys
        y = GameView.screenHeight - buttonSprite.getHeight();
        // Both soft-key rectangles rest on the bottom edge, one in each corner.
        softKeyRects = new Rect[2];
        softKeyRects[0] = new Rect(0, y, buttonSprite.getWidth(), buttonSprite.getHeight());
        softKeyRects[1] = new Rect(GameView.screenWidth - buttonSprite.getWidth(), y, buttonSprite.getWidth(), buttonSprite.getHeight());
        
        //top offset
        topOffset = headerImage.getHeight() + buttonSprite.getHeight();
        // By default the header starts half a button height down and the content starts a full
        // button height below the header.
        headerY = buttonSprite.getHeight() >> 1;
        
        //tighter header on small, 480x640 class or wide screens
        if (GameView.screenHeight <= 320
                || GameView.screenWidth >= 480 && GameView.screenHeight >= 640 && GameView.screenHeight < 800
                || GameView.screenWidth * 100 / GameView.screenHeight >= 75) {
            // Small, 480x640-class or wide screens use half those gaps; for example, 240x320
            // qualifies both by height and by ratio (240 × 100 / 320 = 75).
            topOffset = headerImage.getHeight() + (buttonSprite.getHeight() >> 1);
            headerY = buttonSprite.getHeight() >> 2;
        }
        
        //calculate item layout
        int itemBoxWidth = GameView.screenWidth - (GameView.screenWidth >> 2);
        // Rows are 3/4 of the screen width and centred.
        int itemX = (GameView.screenWidth >> 1) - (itemBoxWidth >> 1);
        // Vertical space for menu rows, from topOffset down to one and a half button heights above
        // the bottom.
        int itemHeight = GameView.screenHeight - topOffset - buttonSprite.getHeight() - (buttonSprite.getHeight() >> 1);
        
        // Leftover space is split into itemCount + 3 gaps, two of which sit above the first row;
        // for example, 220 px with five 30 px rows gives (220 - 150) / 8 = 8 px gaps starting 16
        // px below topOffset.
        int itemGap = (itemHeight - (itemCount * itemBackground.getHeight()));
        itemGap = itemGap / (itemCount + 3);
        // A minimum of 2 px keeps rows from touching when the screen is too short for them.
        if (itemGap < 2)
            itemGap = 2;
        
        int itemY = topOffset + (itemGap << 1);
        
        //main menu items
        itemRects = new Rect[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemRects[i] = new Rect(itemX, itemY, itemBoxWidth, itemBackground.getHeight());
            itemY += itemBackground.getHeight() + itemGap;
        }
        
        // The two submenu rows use the same rule with 5 gaps, but without the 2 px minimum.
        int subItemGap = (itemHeight - (2 * itemBackground.getHeight())) / (2 + 3);
        itemY = topOffset + (subItemGap << 1);
        
        subItemRects = new Rect[2];
        for (int i = 0; i < 2; i++) {
            subItemRects[i] = new Rect(itemX, itemY, itemBoxWidth, itemBackground.getHeight());
            itemY += itemBackground.getHeight() + subItemGap;
        }
        
        // Starts track 0 only when the host is not paused; resume() repeats this when play
        // continues.
        if (!host.isPaused()) {
            GameView.audio.stopAll();
            GameView.audio.play(0, -1);
        }
        // Clearing the flag last means update and handleKey see only a fully built layout.
        initializing = false;
    }

    /**
     * Acts on the highlighted row or confirms a dialog, mostly by queueing a transition through
     * startTransition; the exit and post-scores confirmations act immediately and leave the state
     * unchanged.
     */
    private
    void activateSelection() {
	    //enter screen id of selected menu item
        if (pendingTimer > 0) {
            return;
        }
        
	    switch(state) {
		    case MAIN_MENU:
                switch (selectedIndex) {
                    // Item 0 goes to the resume/delete submenu when GameSaver reports a loaded
                    // save, and straight to a new game otherwise.
                    case 0: 
                        GameSaver.pauseTimer();
                        if (GameSaver.loaded) {
                            startTransition(LOAD_GAME, 0);
                        }
                        else {
                            startTransition(START_GAME, selectedIndex);
                        }
                        
                        break;
                    case 1: startTransition(HELP, selectedIndex); break;
                    case 2: startTransition(DELETE_STATS, selectedIndex); break;
                    case 3: startTransition(SCORE, selectedIndex); break;
                    case 4: startTransition(ABOUT, selectedIndex); break;
                    case 5: startTransition(POST_SCORES, selectedIndex); break;
                }
                break;
            case LOAD_GAME:
                switch (selectedIndex) {
                    case 0: startTransition(START_GAME, selectedIndex); break;
                    case 1: startTransition(DELETE_SAVE, selectedIndex); break;
                }
                break;
		    // Confirming exit calls AppLauncher.exit() without a transition.
		    case EXIT:
                AppLauncher.exit();
                break;
            case DELETE_STATS:
                // Clears store 1, then the save slot in store 2, with lockCount raised so update
                // and handleKey skip while the stores are open, and then returns to main-menu item
                // 2.
                lockCount++;
                StorageManager.loadStore(1);
                StorageManager.stores[1].clear();
                StorageManager.releaseStore(1);
                lockCount--;
                clearSlot();
                System.out.println("ALL SCORES AND SAVES DELETED!!!");
                GameStats.pauseTimer();
                startTransition(MAIN_MENU, 2);
                break;
		    case POST_SCORES:
                // Opens the language-specific url chosen in the constructor; this case exists only
                // when that url was found.
                AppLauncher.app.openUrl(url);
                break;
            case DELETE_SAVE:
                // Deleting the save also clears the run's counters in GameStats before going
                // straight into a new game.
                clearSlot();
                GameStats.recordHit();
                GameStats.recordMiss();
                GameStats.resetCombo();
                GameStats.resetStreakB();
                GameStats.resetStreak();
                GameStats.clearPaused();
                GameStats.pauseTimer();
                startTransition(START_GAME, selectedIndex);
                break;
	    }
    }
    
    public
    void pause() {
        // Pausing only stops audio; the menu state is kept for resume.
        GameView.audio.stopAll();
    }
    
    public
    void resume() {
        // Restarts the menu track as start() does, unless the host is still paused.
        if (!host.isPaused()) {
            GameView.audio.stopAll();
            GameView.audio.play(0, -1);
        }
    }
    
    /**
     * Empties store 2 between loadStore and releaseStore, with lockCount raised for the duration;
     * because it increments the counter instead of setting it, it also works when nested inside
     * the larger delete.
     */
    private void clearSlot() {
        lockCount++;
        StorageManager.loadStore(2);
        StorageManager.stores[2].clear();
        StorageManager.releaseStore(2);
        lockCount--;
    }
    
}
