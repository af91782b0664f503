/*
 * Main menu that shows one item at a time between a left and a right arrow. The four items (level
 * select, sound, shop/profile and exit) follow the two arrows in one buttons array. initLevel
 * loads resources, lays out all six rectangles, sets the shared GameEngine.actionRect and restarts
 * the menu music when sound is enabled. Left and right actions cycle focusIndex through the items,
 * and updateSelection parks every unfocused item at x = -1000; action 5 runs the focused item.
 * update requests a repaint on every call, so key handling never refreshes by itself.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.b.ButtonRenderer;
import sk.minotra.d.GameScreen;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;

public final class MainMenuScreen implements GameScreen {

    private GameEngine game;

    /**
     * Index into buttons of the item shown and run by action 5; it stays between BTN_LEVEL_SELECT
     * and BTN_EXIT.
     */
    private int focusIndex;
    private Rect[] buttons;
    /**
     * Centre slot the arrows are placed around; it matches where updateSelection puts the focused
     * item.
     */
    private Rect centerRect;
    /**
     * Button whose background paint2 draws highlighted; -1 highlights none.
     */
    private int lastIndex;
    private boolean initialized;

    /**
     * C-tor - parametrized
     * @param game = reference to the game
     */
    public MainMenuScreen(GameEngine game) {
        this.focusIndex = BTN_LEVEL_SELECT;
        this.buttons = new Rect[NUM_BUTTONS];
        this.centerRect = null;
        this.lastIndex = -1;
        this.initialized = true;


        // set reference to the game
        this.game = game;


    }

    public final void initLevel() {
        GameEngine.log("ScreenMainMenu beforeShow() - IN");
        Resources.loadImages(new int[]{0, 15, 5, 7, 9, 10});
        // load sprites
        Resources.loadSprites(new int[]{11, 13});

        // menu items are placed one screen width apart, only the focused one is moved on screen
        buttons[BTN_LEVEL_SELECT] = new Rect((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1,
            GameEngine.screenHeight - (GameEngine.buttonHeight + GameEngine.margin),
            GameEngine.buttonWidth, GameEngine.buttonHeight);

        // Items after the first start one, two and three screen widths to the right, outside the
        // visible area, until updateSelection moves them.
        buttons[BTN_SOUND] = new Rect(GameEngine.screenWidth + ((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1),
            GameEngine.screenHeight - (GameEngine.buttonHeight + GameEngine.margin),
            GameEngine.buttonWidth, GameEngine.buttonHeight);

        buttons[BTN_SHOP_PROFILE] = new Rect((GameEngine.screenWidth * 2) + ((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1),
            GameEngine.screenHeight - (GameEngine.buttonHeight + GameEngine.margin),
            GameEngine.buttonWidth, GameEngine.buttonHeight);

        buttons[BTN_EXIT] = new Rect((GameEngine.screenWidth * 3) + ((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1),
            GameEngine.screenHeight - (GameEngine.buttonHeight + GameEngine.margin),
            GameEngine.buttonWidth, GameEngine.buttonHeight);

        centerRect = new Rect(((GameEngine.screenWidth - GameEngine.buttonWidth) >> 1), GameEngine.screenHeight - (GameEngine.buttonHeight + GameEngine.margin),
            GameEngine.buttonWidth, GameEngine.buttonHeight);
        // Half the arrow's width is subtracted, so the left arrow's centre lands columnGap left of
        // the centre slot. The right arrow's centre lands columnGap right of the slot's right
        // edge.
        buttons[BTN_ARROW_LEFT] = new Rect(centerRect.x - GameEngine.columnGap - (GameEngine.buttonHeight >> 1),
            centerRect.centerY() - (GameEngine.buttonHeight >> 1),
            GameEngine.buttonHeight, GameEngine.buttonHeight);

        buttons[BTN_ARROW_RIGHT] = new Rect(centerRect.right() + GameEngine.columnGap - (GameEngine.buttonHeight >> 1),
            centerRect.centerY() - (GameEngine.buttonHeight >> 1),
            GameEngine.buttonHeight, GameEngine.buttonHeight);
        // Focus resets on every initLevel, in step with the positions just built, where only level
        // select is on screen.
        focusIndex = BTN_LEVEL_SELECT;
        lastIndex = -1;

        // The shared GameEngine.actionRect is set to the bottom-right slot, one and a half times
        // image 15's width.
        GameEngine.actionRect = new Rect(GameEngine.screenWidth - (GameEngine.margin + ((3 * Resources.imageWidths[15]) / 2)),
            GameEngine.screenHeight - (GameEngine.margin + GameEngine.buttonHeight),
            ((3 * Resources.imageWidths[15]) / 2), GameEngine.buttonHeight);


        GameEngine.log("ScreenMainMenu beforeShow() - OUT");

        // restart the menu music
        if (GameEngine.sound.isEnabled()) {
            GameEngine.sound.stopAll();
            GameEngine.sound.play(Tracks.menuMusic, -1);
        }

    }

    public final void releaseResources() {
        GameEngine.log("ScreenMainMenu afterHide() - IN");
        Resources.releaseImages(new int[]{0, 15, 5, 7, 9, 10});

        // release sprites
        Resources.releaseSprites(new int[]{11, 13});

        GameEngine.log("ScreenMainMenu afterHide() - OUT");
    }

    // moves all menu items off screen except the focused one
    private void updateSelection() {
        // The loop starts at BTN_LEVEL_SELECT, so the two arrow buttons are never moved.
        for (int i = BTN_LEVEL_SELECT; i < buttons.length; i++) {
            // invisible
            buttons[i].x = -1000;

            if (i == focusIndex) {
                // The focused item is centred using its own width; y is never changed, so it stays
                // on the bottom row.
                buttons[i].x = (GameEngine.screenWidth - buttons[focusIndex].width) >> 1;
            }
        }

    }

    /** Implementation of GameScreen. */
    public final void update() {
        // Repaints on every tick, which is how focus and sound changes become visible.
        game.refresh();
    }

    /** Implementation of GameScreen. */
    public final void paint2(Graphics pG) {
        // Draw background
        ScreenUtils.drawBackground(pG);
        pG.drawImage(Resources.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // draw buttons
        for (int i = 0; i < buttons.length; i++) {
            if (lastIndex == i) {
                ButtonRenderer.draw(pG, Resources.sprites[14], buttons[i]);
            } else {
                ButtonRenderer.draw(pG, Resources.sprites[12], buttons[i]);
            }
        }
        // Each icon is centred on its button, so icons of parked items are drawn off screen
        // together with their buttons.
        pG.drawImage(Resources.images[15], buttons[BTN_LEVEL_SELECT].centerX() - (Resources.imageWidths[15] >> 1),
            buttons[BTN_LEVEL_SELECT].centerY() - (Resources.imageHeights[15] >> 1),
            Graphics.TOP | Graphics.LEFT);

        // The sound sprite uses frame 0 when sound is enabled and frame 1 when not. It is set on
        // every paint, so a toggle needs no extra state here.
        if (GameEngine.sound.isEnabled()) {
            Resources.sprites[13].setFrame(0);
        } else {
            Resources.sprites[13].setFrame(1);
        }

        Resources.sprites[13].setPosition(buttons[BTN_SOUND].centerX() - (Resources.spriteWidths[13] >> 1),
            buttons[BTN_SOUND].centerY() - (Resources.spriteHeights[13] >> 1));
        Resources.sprites[13].paint(pG);

        pG.drawImage(Resources.images[7], buttons[BTN_SHOP_PROFILE].centerX() - (Resources.imageWidths[7] >> 1),
            buttons[BTN_SHOP_PROFILE].centerY() - (Resources.imageHeights[7] >> 1),
            Graphics.TOP | Graphics.LEFT);

        pG.drawImage(Resources.images[9], buttons[BTN_EXIT].centerX() - (Resources.imageWidths[9] >> 1),
            buttons[BTN_EXIT].centerY() - (Resources.imageHeights[9] >> 1),
            Graphics.TOP | Graphics.LEFT);

        // Sprite 11 serves both arrows, so its frame and position are set before each paint: frame
        // 0 on the left, frame 1 on the right.
        Resources.sprites[11].setFrame(0);
        Resources.sprites[11].setPosition(buttons[BTN_ARROW_LEFT].centerX() - (Resources.sprites[11].getWidth() >> 1),
            buttons[BTN_ARROW_LEFT].centerY() - (Resources.sprites[11].getHeight() >> 1));
        Resources.sprites[11].paint(pG);

        Resources.sprites[11].setFrame(1);
        Resources.sprites[11].setPosition(buttons[BTN_ARROW_RIGHT].centerX() - (Resources.sprites[11].getWidth() >> 1),
            buttons[BTN_ARROW_RIGHT].centerY() - (Resources.sprites[11].getHeight() >> 1));
        Resources.sprites[11].paint(pG);
    }

    /** Implementation of GameScreen. */
    public final void onActionPressed(int pIndex) {
    }

    /** Implementation of GameScreen. */
    public final void handleKey(int pKeyCode) {
        // Action 5 runs the focused item: state 7 for level select, app exit, state 5 for
        // shop/profile, or a sound toggle.
        if (KeyInput.isAction(5, pKeyCode)) {
            if (focusIndex == BTN_LEVEL_SELECT) {
                game.setState(7);
            } else {
                if (focusIndex == BTN_EXIT) {
                    Exit.exitApp();
                } else {
                    if (focusIndex == BTN_SHOP_PROFILE) {
                        game.setState(5);
                    } else {
                        if (focusIndex == BTN_SOUND) {
                            // Toggles sound; when it turns on, the menu track restarts from the
                            // beginning, when it turns off the track stops.
                            GameEngine.sound.setEnabled(!GameEngine.sound.isEnabled());
                            GameEngine.sound.stopAll();
                            if (GameEngine.sound.isEnabled()) {
                                GameEngine.sound.play(Tracks.menuMusic, -1);
                            }
                        }
                    }
                }
            }
        }

        // Left and right are checked separately from action 5 and move focus with wraparound.
        if (KeyInput.isAction(3, pKeyCode)) {
            selectPrevious();
        }
        if (KeyInput.isAction(4, pKeyCode)) {
            selectNext();
        }

    }

    private void selectNext() {
        // Wraps from exit back to level select, skipping arrow indices 0 and 1.
        focusIndex = focusIndex + 1;
        if (focusIndex > BTN_EXIT) {
            focusIndex = BTN_LEVEL_SELECT;
        }
        updateSelection();
    }

    private void selectPrevious() {
        // Wraps from level select to exit; updateSelection then repositions the items.
        focusIndex = focusIndex - 1;
        if (focusIndex < BTN_LEVEL_SELECT) {
            focusIndex = BTN_EXIT;
        }
        updateSelection();
    }

    /**
     * Left arrow button
     */
    private static final int BTN_ARROW_LEFT = 0;

    /**
     * Right arrow button
     */
    private static final int BTN_ARROW_RIGHT = 1;

    /**
     * Level select button, first of the menu items
     */
    private static final int BTN_LEVEL_SELECT = 2;

    /**
     * Sound button
     */
    private static final int BTN_SOUND = 3;

    /**
     * Shop/Profile button
     */
    private static final int BTN_SHOP_PROFILE = 4;

    /**
     * Exit button, last of the menu items
     */
    private static final int BTN_EXIT = 5;

    /**
     * Number of buttons
     */
    private static final int NUM_BUTTONS = 6;
}
