/*
 * Loads every image, font and string once, then acts as the screen MainCanvas drives: update
 * advances the game by the elapsed time, paint draws layers bottom to top, and the pointer methods
 * hand a press to the topmost layer only. The order of priority for a press is the dialog, help,
 * the menu, the pay table, the bonus grid, the menu button and finally the machine. While the
 * pause popup, menu, help or a dialog is up, update returns at once and the game stands still.
 * State lives in public static fields so other classes reach it without a reference, and the
 * constructor must finish loading before reset builds the first game.
 */
package sk.minotra.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.BonusGrid;
import sk.minotra.HelpPanel;
import sk.minotra.Language;
import sk.minotra.MainCanvas;
import sk.minotra.MainMidlet;
import sk.minotra.MenuPanel;
import sk.minotra.PayoutTable;
import sk.minotra.Settings;
import sk.minotra.SlotMachine;
import sk.minotra.SoundIds;
import sk.minotra.Tutorial;
import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;
import sk.minotra.ui.Renderable;
import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

/**
 * The host screen of the slot machine: loads its art and text, holds the machine, its pick bonus
 * and the pay table, drives them every frame and routes pointer input to whichever of them, the
 * menu or a popup is on top. Everything the three classes read is static.
 */
public final class GameAssets implements Renderable {
    /**
     * Both the real and the displayed credits start here on each reset, so the new game after game
     * over begins again at 1000.
     */
    private static final int START_CREDITS = 1000;

    public static SlotMachine game;
    public static BonusGrid bonus;
    public static Tutorial tutorial;
    /**
     * Built at class load rather than in reset, so the dialog and transition outlive each new
     * game.
     */
    public static Dialog dialog = new Dialog();
    public static Transition transition = new Transition();
    /**
     * The constructor copies ids 1..20 into the named fields; the panels and popups read ids
     * 21..31 from it when they draw.
     */
    public static CsrReader texts;

    public static Sprite betSprite;
    public static Sprite gambleCardSprite;
    public static Sprite cardOverlaySprite;
    public static Sprite coinSprite;
    public static Sprite gambleSprite;
    public static Sprite lineLabelSprite;
    public static Sprite symbolSprite;
    public static Sprite counterSprite;
    public static Sprite cardSprite;
    public static Sprite arrowSprite;
    public static Sprite lineNumberSprite;
    public static Sprite panelStyle;
    public static Image collectImage;
    public static Image collectOffImage;
    public static Image holdOnImage;
    public static Image holdOffImage;
    public static Image linesImage;
    public static Image linesOffImage;
    public static Image menuImage;
    public static Image panelImage;
    public static Image panelDimImage;
    public static Image reelBackground;
    public static Image reelFrame;
    public static Image spinImage;
    public static Image spinOffImage;
    public static Image boxFrame;
    public static Image bonusBackground;
    public static Image bottomBarImage;
    public static Image highlightImage;
    public static Image headerImage;
    public static Image rowImage;
    public static Image narrowRowImage;
    public static Image lineImage;
    public static Image dotImage;
    public static BitmapFont fontNormal;
    public static BitmapFont fontDisabled;
    public static BitmapFont fontButton;
    public static BitmapFont fontDigits;

    public static String winText;
    public static String linesText;
    public static String linesTextShort;
    public static String betText;
    public static String betTextShort;
    public static String totalBetText;
    public static String totalBetTextShort;
    public static String creditText;
    public static String freeSpinsText;
    public static String highText;
    public static String lowText;
    public static String holdText;
    public static String linesButtonText;
    public static String collectText;
    public static String spinText;
    public static String paytableText;
    public static String bonusTitle;
    public static String payLinesTitle;
    public static String spinsLabel;
    public static String anyLabel;

    /** Screen layout of the machine: top of the top panels, reel centre, the bottom panel. */
    public static int topMargin = 4;
    public static int reelCenterY = 130;
    public static int bottomPanelTop = 240;
    public static int bottomPanelHeight = 160;
    public static int safeWidth = 240;
    /** The bonus grid: rows measured from panelY, then centred between the status and bottom bars. */
    public static int panelY = 0;
    public static boolean topAligned = false;
    /**
     * Its width is taken from MainCanvas.width when the class loads; setSize does not change it.
     */
    public static Rect statusBar = new Rect(0, 0, MainCanvas.width, 20);
    /** Horizontal offset of the bonus cards, moved towards slideTarget by slideSpeed a frame. */
    public static int slideOffset = 0;
    public static int slideTarget = 0;
    /**
     * Shared by the bonus card slide in update and the pay table slide; setOverlay sets it to a
     * sixth of the screen width, 40 on a 240-wide screen.
     */
    public static int slideSpeed = 1;
    public static boolean bonusStarted = false;
    /**
     * update clears it on each bonus frame before bonus.update runs, so the pick prompt is painted
     * only on frames where it is set again after that.
     */
    public static boolean bonusAwaitingPick = false;
    /**
     * bonusStarted and bonusFinished are one-shot requests: update acts on each once and clears
     * it.
     */
    public static boolean bonusFinished = false;
    /** The pay table: its size, slide, fling speed and the held pointer. */
    public static int panelWidth = 220;
    public static int panelHeight = 300;
    public static int slideX = 0;
    public static int slideTargetX = 0;
    /**
     * Set from the pointer's last vertical step while dragging the pay table.
     */
    public static int scrollVelocity = 0;
    /**
     * Cleared on every release; drags feed scrollVelocity only while it is set.
     */
    public static boolean pointerHeld = false;
    /**
     * Recomputed on every frame that is not frozen, from the machine's state, spin request and
     * spinning reels.
     */
    public static boolean inputLocked = false;
    public static boolean overlay = false;
    /**
     * A request that update consumes on its next unfrozen frame; it is dropped if the table is
     * already shown.
     */
    public static boolean paytableRequested = false;
    /**
     * Decides what a tap on the dialog does: quit or close when set, start a new game when not.
     */
    public static boolean exitShown = false;
    /**
     * Last pointer y, stored on each press and each drag; the base of the drag step.
     */
    private static int lastY = 0;

    /**
     * Strings load first, since CsrReader is given MainMidlet.instance, then images and fonts;
     * reset runs last so a game exists before MainCanvas calls show and starts its loop.
     */
    public GameAssets() {
        // With the default code this reads /lang/en/m.csr.
        texts = new CsrReader(MainMidlet.instance, "/lang/" + Language.code + "/m.csr");
        winText = texts.get(1);
        linesText = texts.get(2);
        linesTextShort = texts.get(3);
        betText = texts.get(4);
        betTextShort = texts.get(5);
        totalBetText = texts.get(6);
        totalBetTextShort = texts.get(7);
        creditText = texts.get(8);
        freeSpinsText = texts.get(9);
        highText = texts.get(10);
        lowText = texts.get(11);
        holdText = texts.get(12);
        linesButtonText = texts.get(13);
        collectText = texts.get(14);
        spinText = texts.get(15);
        paytableText = texts.get(16);
        bonusTitle = texts.get(17);
        payLinesTitle = texts.get(18);
        spinsLabel = texts.get(19);
        anyLabel = texts.get(20);
        betSprite = sprite("bet", 30, 24);
        gambleCardSprite = sprite("gamble_card", 28, 40);
        cardOverlaySprite = sprite("card_overlay", 28, 40);
        coinSprite = sprite("coin", 16, 16);
        gambleSprite = sprite("gamble", 32, 22);
        lineLabelSprite = sprite("line_labels", 14, 14);
        symbolSprite = sprite("symbols", 44, 40);
        counterSprite = sprite("counter", 10, 20);
        cardSprite = sprite("bonus_cards", 64, 80);
        arrowSprite = sprite("arrows", 24, 14);
        lineNumberSprite = sprite("line_numbers", 12, 12);
        panelStyle = sprite("panel_frame", 12, 12);
        collectImage = image("collect");
        collectOffImage = image("collect_off");
        holdOnImage = image("hold_on");
        holdOffImage = image("hold_off");
        linesImage = image("lines");
        linesOffImage = image("lines_off");
        menuImage = image("menu");
        panelImage = image("panel");
        panelDimImage = image("panel_dim");
        reelBackground = image("reel_bg");
        reelFrame = image("reel_frame");
        spinImage = image("spin");
        spinOffImage = image("spin_off");
        boxFrame = image("box_frame");
        bonusBackground = image("bonus_bg");
        bottomBarImage = image("bottom_bar");
        highlightImage = image("highlight");
        headerImage = image("header");
        rowImage = image("row");
        narrowRowImage = image("row_narrow");
        lineImage = image("line");
        dotImage = image("dot");
        // Character set shared by the three text fonts; the digit font holds only 0..9.
        char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?-+=/'()".toCharArray();
        fontNormal = font("font_normal", letters, 5, 4);
        fontDisabled = font("font_disabled", letters, 5, 4);
        fontButton = font("font_button", letters, 6, 4);
        fontDigits = font("font_digits", "0123456789".toCharArray(), 6, 4);
        // Drops particles left from any earlier run before the first game starts.
        Particles.clear();
        reset();
    }

    /**
     * A missing image becomes an unchecked exception that stops construction instead of leaving a
     * null field.
     */
    private static Image image(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException("missing image " + name);
        }
    }

    /**
     * Sprite requires the image's width and height to be whole multiples of the frame size, or it
     * throws IllegalArgumentException.
     */
    private static Sprite sprite(String name, int frameWidth, int frameHeight) {
        return new Sprite(image(name), frameWidth, frameHeight);
    }

    /** A one-row font whose glyphs all advance by advance pixels. */
    private static BitmapFont font(String name, char[] glyphs, int advance, int space) {
        return new BitmapFont(image(name), glyphs, advance, 1, space);
    }

    /**
     * A new game: fresh machine and bonus with the starting credits, nine lines at 1 a line.
     */
    public final void reset() {
        // Fresh objects replace the old ones, but the static flags and slide fields of this class,
        // such as overlay or slideOffset, keep their values.
        tutorial = new Tutorial();
        bonus = new BonusGrid();
        game = new SlotMachine();
        // The real and displayed credits start equal.
        game.credits = START_CREDITS;
        game.displayedCredits = START_CREDITS;
        game.lineCount = 9;
        game.betPerLine = 1;
        game.layoutScreen();
        bonus.layoutSlots();
        game.reset(true);
    }

    /**
     * Only records the new size; statusBar and the layout fields are not recomputed here.
     */
    public final void setSize(int width, int height) {
        MainCanvas.width = width;
        MainCanvas.height = height;
    }

    /** The MIDlet went to the background: the music stops until the pause popup is tapped away. */
    public final void hide() {
        // Called from MainCanvas.hideNotify, which has just set popupState to 1, so update also
        // freezes until a tap.
        MainCanvas.sound.stopAll();
    }

    /**
     * Runs at start and when the pause popup is tapped away; the music plays only if the menu has
     * sound on.
     */
    public final void show() {
        if (Settings.soundEnabled) {
            MainCanvas.sound.play(SoundIds.MUSIC, -1);
        }
    }

    /**
     * exitShown stays false, so the next tap anywhere closes the dialog and starts a new game.
     */
    public static void gameOver() {
        dialog.show(texts.get(26));
    }

    public static boolean isTouched(Rect area, int x, int y) {
        return area.contains(x, y);
    }

    /** A burst of particles: 0 a winning cell, 1 a won gamble, 2 a win, 3 a prize card, 4 a spins card. */
    public static void spawnEffect(int x, int y, int type) {
        // type indexes this array, so a type outside 0..4 throws ArrayIndexOutOfBoundsException
        // before any particle is spawned.
        int[] colors = {0xFFFF40, 0x40FF40, 0xFFFFFF, 0xFFC000, 0x40FFFF};
        for (int i = 0; i < 12; i++) {
            // Each of the 12 particles gets its own random x and y velocity from
            // Rng.randomSigned(40).
            Particles.spawnBlock(x, y, Rng.randomSigned(40), Rng.randomSigned(40), 0, 3, colors[type], 12);
        }
    }

    /** Draws img centred on the screen; clear first fills the screen black around it. */
    public static void drawBackground(Graphics g, Image img, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        }
        // On a 240 by 400 screen the image is centred on point 120, 200.
        g.drawImage(img, MainCanvas.width >> 1, MainCanvas.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Width of a panel frame's border for a panel size. */
    public static int frameInset(int size) {
        // A sixteenth of the size, rounded down: 220 gives 13, 300 gives 18.
        return size >> 4;
    }

    /** The pay table slides in from the right while the machine is dimmed behind it. */
    public static void setOverlay(boolean shown) {
        // Opening starts the table at the right edge with target minus the width: on a 240-wide
        // screen slideX 240, slideTargetX -240, slideSpeed 40. Closing only clears the flag and
        // leaves the slide fields as they are.
        overlay = shown;
        if (shown) {
            slideX = MainCanvas.width;
            slideTargetX = -MainCanvas.width;
            slideSpeed = MainCanvas.width / 6;
        }
    }

    /** The pay table has slid out. */
    public static void onSlideFinished() {
        setOverlay(false);
    }

    /** The bottom bar under the pay table is its close button. */
    public static boolean hitsCloseButton(int x, int y) {
        // Any x counts; with a 40-high bar on a 400-high screen every y from 360 down is a hit.
        return y >= MainCanvas.height - bottomBarImage.getHeight();
    }

    private static boolean bonusShown() {
        // paint and pointerPressed use this same test, so the bonus grid takes touches exactly
        // when it is drawn.
        return bonus.active && game.gameState == 2 && game.subState == 6;
    }

    public final void update(long dt) {
        // A frozen frame skips everything, including particles, so effects pause with the game.
        if (MainCanvas.popupState != 0 || MenuPanel.visible || HelpPanel.visible || dialog.visible) {
            return;
        }
        // Computed before the pay table runs, so it is current even while the overlay is shown.
        inputLocked = game.gameState != 0 || game.reelsSpinning || game.spinRequested;
        if (paytableRequested) {
            paytableRequested = false;
            // layout runs before toggle so the table is measured before it opens.
            if (!overlay) {
                PayoutTable.layout();
                PayoutTable.toggle();
            }
        }
        // While the table is shown, the machine, bonus and particles do not advance.
        if (overlay) {
            PayoutTable.update();
            return;
        }
        // Each timer gets the same dt, at least 40 ms from MainCanvas's loop; they run in this
        // fixed order, so a later tick sees what an earlier one changed this frame.
        game.tickWinDisplay(dt);
        game.tickHoldTimer(dt);
        game.tickBlinkTimer(dt);
        game.tickAutoSpin(dt);
        game.tickReelStop(dt);
        game.tickPauseTimer(dt);
        game.tickCollect(dt);
        game.tickEndTimer(dt);
        game.tickStakeRepeat(dt);
        game.tickFlashes(dt);
        game.tickPendingWin(dt);
        game.tickWinTimer(dt);
        game.tickFlashesBanner(dt);
        // These steps take no time value and advance once per frame.
        game.tickHolds();
        game.stepDisplay();
        game.updateMovingCoins();
        game.tickCashPanel();
        if (bonusShown()) {
            bonusAwaitingPick = false;
            bonus.update(dt);
            // BonusGrid slides its cards out itself; the slide in is moved here.
            if (bonus.state != 4 && slideOffset > slideTarget) {
                slideOffset = Math.max(slideTarget, slideOffset - slideSpeed);
            }
        }
        if (bonusStarted) {
            bonusStarted = false;
            // The machine is hidden once when the bonus starts; the flag is cleared so this runs
            // once per request.
            game.visible = false;
        }
        if (bonusFinished) {
            bonusFinished = false;
            // The next paint clears the whole screen once after the bonus ends.
            MainCanvas.repaintAll = true;
        }
        Particles.update();
    }

    public final void paint(Graphics g) {
        // The background is filled every frame, then layers paint over it bottom to top: machine,
        // bonus, particles, pay table, menu, help, dialog and finally the pause message.
        g.setColor(0x003018);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        if (game.visible) {
            game.paint(g);
        }
        if (bonusShown()) {
            bonus.draw(g);
            g.setColor(0x202020);
            // The credit bar is drawn over the top of the bonus grid so the balance stays visible
            // during picks.
            g.fillRect(statusBar.x, statusBar.y, statusBar.width, statusBar.height);
            fontDigits.drawText(g, (game.credits + "").toCharArray(), statusBar.centerX(),
                    statusBar.centerY(), Graphics.VCENTER | Graphics.HCENTER);
            if (bonusAwaitingPick) {
                paintBottomBar(g, texts.get(30));
            }
        }
        Particles.paint(g);
        if (overlay) {
            PayoutTable.paint(g);
            paintBottomBar(g, texts.get(31));
        }
        if (MenuPanel.visible) {
            MenuPanel.paint(g);
        }
        if (HelpPanel.visible) {
            HelpPanel.paint(g);
        }
        if (dialog.visible) {
            dialog.paint(g);
        }
        if (MainCanvas.popupState != 0) {
            // Painted last so the pause message sits above every other layer.
            Dialog.paintMessage(g, texts.get(28));
        }
    }

    private static void paintBottomBar(Graphics g, String label) {
        // The bar is anchored to the bottom edge and its label centred in it; hitsCloseButton
        // tests the same strip.
        int y = MainCanvas.height - bottomBarImage.getHeight();
        g.drawImage(bottomBarImage, 0, y, Graphics.TOP | Graphics.LEFT);
        fontButton.drawText(g, label.toCharArray(), MainCanvas.width >> 1, y + (bottomBarImage.getHeight() >> 1),
                Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void pointerPressed(int x, int y) {
        // Stored before any popup check, so the first drag step is measured from the press point
        // whichever layer takes the press.
        lastY = y;
        if (dialog.visible) {
            dialog.visible = false;
            if (!exitShown) {
                // After game over, a tap anywhere starts a new game with fresh credits.
                reset();
            } else if (Dialog.area.contains(x, y)) {
                // For the exit question only a tap inside the dialog box quits; a tap elsewhere
                // just closes it.
                MainMidlet.quit();
            }
            // Cleared on every path, so the next dialog is read as game over unless the menu sets
            // it again.
            exitShown = false;
            return;
        }
        if (HelpPanel.visible) {
            // Any tap closes help and is not passed on.
            HelpPanel.visible = false;
            return;
        }
        if (MenuPanel.visible) {
            MenuPanel.pointerPressed(x, y);
            return;
        }
        if (overlay) {
            PayoutTable.handlePointer(x, y);
            return;
        }
        // While the bonus is shown the menu button and machine get no presses.
        if (bonusShown()) {
            bonus.handleTouch(x, y);
            return;
        }
        // The menu button is tested before the machine, so a press there never reaches
        // game.onPointer.
        if (isTouched(game.centerButtonRect, x, y)) {
            MenuPanel.visible = true;
            MainCanvas.onPopupOpened();
            return;
        }
        game.onPointer(x, y);
    }

    /** Dragging inside the pay table scrolls it with the finger; the last step is kept as a fling. */
    public final void pointerDragged(int x, int y) {
        if (overlay && pointerHeld) {
            // The step is lastY minus y: a finger moving from 200 up to 188 gives 12; only the
            // latest step is kept.
            scrollVelocity = lastY - y;
        }
        lastY = y;
    }

    /** A release ends holds on the bet buttons and lets drawn lines time out. */
    public final void pointerReleased(int x, int y) {
        // Every held flag is cleared wherever the release happens, so a finger slid off a button
        // still ends its hold.
        pointerHeld = false;
        // Clears every line flash flag, whatever its index.
        for (int i = 0; i < game.lineFlashFlags.length; i++) {
            game.lineFlashFlags[i] = false;
        }
        game.betUpHeld = false;
        game.betDownHeld = false;
        game.pendingAction = false;
        game.pendingAction2 = false;
        game.pointerFlagDown = false;
        game.pointerFlag2Down = false;
        game.pendingAction5Flag = false;
        game.pendingAction6 = false;
        game.pendingAction7 = false;
        game.pointerFlagPayline = false;
    }
}
