/*
 * Runs the startup sequence as a four-state machine: a title over the about panel (state 0), a 2×3
 * grid of language tiles (1), a sound yes/no question (2) and a closing image (3), after which a
 * MenuScreen takes over. Each state slides in from the right, bounces once, waits for its timer or
 * a key, then slides out to the left. Only when it is fully off screen does update free the old
 * assets, load the next state's assets and build its layout. While any slide flag is set, keys are
 * ignored and the states stand still.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Assets;
import sk.minotra.Config;
import sk.minotra.GameCanvas;
import sk.minotra.Layout;
import sk.minotra.font.BitmapFont;
import sk.minotra.settings.Settings;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBlock;

public final class IntroScreen implements Screen {
    private GameCanvas game;
    /**
     * Countdown for states 0 and 3, reduced by each update's elapsed value; set to 2000 when those
     * states start.
     */
    private long timer;
    private int state;
    private Sprite tileSprite;
    private Rect[] tiles = new Rect[6];
    /**
     * Index 0..5 of the highlighted tile in row-major order: even indices are the left column, odd
     * ones the right.
     */
    private int selected;
    /**
     * shakeOffset swings the selected tile between -shakeLimit and +shakeLimit by shakeStep per
     * update; shakeDir is the current direction.
     */
    private int shakeOffset = 0;
    private int shakeDir = -1;
    private int shakeStep = 0;
    private int shakeLimit = 0;
    private Rect[] buttons = new Rect[2];
    private Image background;
    private Image titleImage;
    private Image endImage;
    private Sprite frameSprite;
    private Sprite buttonSprite;
    private BitmapFont font;
    private TextBlock textBlock;
    /**
     * Horizontal offset of the sliding content: GameCanvas.width when off to the right, 0 at rest,
     * and -GameCanvas.width when gone to the left.
     */
    private int slideX = 0;
    private int slideStep = 0;
    /**
     * slidingIn and slidingOut pick the slide direction; holding marks the short bounce that
     * follows a slide in and comes before a slide out.
     */
    private boolean slidingIn = false;
    private boolean slidingOut = false;
    private boolean holding = false;

    public IntroScreen(GameCanvas game) {
        this.game = game;
    }

    public final void load() {
        Assets.setLanguage("en");
        Assets.loadFont(0);
        font = Assets.fonts[0];
        Assets.loadUiImages(new int[]{
            4,
            1
        });
        titleImage = Assets.uiImages[1];
        // Paints uiImages[4] at every pixel column into a screen-sized image once, so each frame
        // redraws the background with a single drawImage.
        background = Image.createImage(GameCanvas.width, GameCanvas.height);
        Graphics g = background.getGraphics();
        for (int i = 0; i < GameCanvas.width; i++) {
            g.drawImage(Assets.uiImages[4], i, 0, 20);
        }
        Assets.loadSprite(2);
        frameSprite = Assets.sprites[2];
        slideX = GameCanvas.width;
        // Computed only on the first load, at least 1; a 240-pixel-wide screen gives 2.
        if (slideStep == 0) {
            slideStep = GameCanvas.width / 120;
            if (slideStep < 1) {
                slideStep = 1;
            }
        }
        slidingIn = true;
        slidingOut = false;
        holding = false;
        Layout.setMode(true);
        Layout.measure();
        Layout.prepare();
        state = 0;
        // State 0 shows the title for 2000 units of update's elapsed time before it slides out.
        timer = 2000L;
    }

    public final void unload() {
        Assets.unloadAll();
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void update(long elapsed) {
        if (game.isPaused()) {
            return;
        }
        // States act only when no slide is running: state 1 animates the shake, state 2 waits for
        // keyPressed, and states 0 and 3 count the timer down.
        if (!slidingIn && !slidingOut && !holding) {
            switch (state) {
                case 1:
                    if (shakeStep == 0) {
                        // Computed once from the screen height, at least 1; shakeLimit is three
                        // steps. A height of 320 gives a step of 1 and a range of -3..3.
                        shakeStep = GameCanvas.height / 320;
                        if (shakeStep < 1) {
                            shakeStep = 1;
                        }
                        shakeLimit = shakeStep * 3;
                    }
                    if (shakeDir < 0) {
                        shakeOffset -= shakeStep;
                        if (shakeOffset < -shakeLimit) {
                            shakeOffset = -shakeLimit;
                        }
                        if (shakeOffset == -shakeLimit) {
                            shakeDir = 1;
                        }
                    } else if (shakeDir > 0) {
                        shakeOffset += shakeStep;
                        if (shakeOffset > shakeLimit) {
                            shakeOffset = shakeLimit;
                        }
                        if (shakeOffset == shakeLimit) {
                            shakeDir = -1;
                        }
                    }
                    break;
                case 2:
                    break;
                default:
                    if (timer > 0L) {
                        timer -= elapsed;
                        break;
                    } else {
                        beginSlideOut();
                        break;
                    }
            }
        } else if (holding) {
            if (slideX == 0) {
                slideX += slideStep;
            } else {
                slideX = 0;
                holding = false;
            }
        } else if (slidingIn) {
            if (slideX != 0) {
                // Moves a quarter screen per update and clamps at 0. A width of 240 steps 240,
                // 180, 120, 60, 0, and then the bounce begins.
                slideX -= GameCanvas.width >> 2;
                if (slideX < 0) {
                    slideX = 0;
                }
                if (slideX == 0) {
                    slidingIn = false;
                    holding = true;
                }
            }
        } else if (slidingOut) {
            // Slides left a quarter screen per update down to -width; the transition runs on the
            // update after slideX reaches -width.
            if (slideX != -GameCanvas.width) {
                slideX -= GameCanvas.width >> 2;
                if (slideX < -GameCanvas.width) {
                    slideX = -GameCanvas.width;
                }
            } else if (slideX == -GameCanvas.width) {
                slidingOut = false;
                IntroScreen inner = this;
                // The screen has slid out: advance to the next state.
                switch (state) {
                    case 0:
                        // Leaving the title: its image is freed, and the tile sprite, text table,
                        // end image and button sprites for the later states are loaded.
                        Assets.unloadUiImage(1);
                        inner.titleImage = null;
                        Assets.loadSprite(1);
                        inner.tileSprite = Assets.sprites[1];
                        inner.selected = 0;
                        Assets.loadLangTable(0);
                        Assets.loadUiImage(2);
                        inner.endImage = Assets.uiImages[2];
                        Assets.loadSprites(new int[]{
                            6,
                            62
                        });
                        inner.buttonSprite = Assets.sprites[62];
                        IntroScreen target = inner;
                        if (inner.buttons == null) {
                            target.buttons = new Rect[2];
                        }
                        // The two buttons sit in the bottom-left and bottom-right corners, each
                        // the size of the button sprite.
                        target.buttons[0] = new Rect(0, GameCanvas.height - ((Layer)target.buttonSprite).getHeight(), ((Layer)target.buttonSprite).getWidth(), ((Layer)target.buttonSprite).getHeight());
                        target.buttons[1] = new Rect(GameCanvas.width - ((Layer)target.buttonSprite).getWidth(), GameCanvas.height - ((Layer)target.buttonSprite).getHeight(), ((Layer)target.buttonSprite).getWidth(), ((Layer)target.buttonSprite).getHeight());
                        int width = ((Layer)target.tileSprite).getWidth();
                        int height = ((Layer)target.tileSprite).getHeight();
                        // Splits the free width into three equal gaps (left, middle, right) and
                        // the free height into four. With contentWidth 200 and tile width 50,
                        // spacing is 33, so the columns start at contentX+33 and contentX+116.
                        int spacing = (Layout.contentWidth - width * 2) / 3;
                        int rowGap = (Layout.contentHeight - height * 3) >> 2;
                        int col1 = Layout.contentX + spacing;
                        int col2 = col1 + width + spacing;
                        int y = Layout.contentY + rowGap;
                        int idx = 0;
                        // Fills tiles row by row, two per row, so index 2*row is on the left and
                        // 2*row+1 on the right, as moveSelection expects.
                        for (int i = 0; i < 3; i++) {
                            target.tiles[idx] = new Rect(col1, y, width, height);
                            target.tiles[idx + 1] = new Rect(col2, y, width, height);
                            y += rowGap + height;
                            idx += 2;
                        }
                        inner.state = 1;
                        break;
                    case 1:
                        // keyPressed has already set the chosen language, and the table is loaded
                        // again before text 3 is wrapped to the content width minus a sixteenth
                        // and 2 pixels.
                        Assets.clearSprite();
                        Assets.loadLangTable(0);
                        String text = Assets.langTables[0].get(3);
                        inner.textBlock = new TextBlock(inner.font);
                        inner.textBlock.setText(text, Layout.contentWidth - (Layout.contentWidth >> 4) - 2);
                        inner.selected = 0;
                        inner.state = 2;
                        break;
                    case 2:
                        // keyPressed has already stored the sound answer; state 3 shows the end
                        // image for 2000 units.
                        inner.timer = 2000L;
                        inner.state = 3;
                        break;
                    case 3:
                        Assets.unloadUiImage(2);
                        inner.endImage = null;
                        inner.game.setScreen(new MenuScreen(inner.game, 0, -1, false, false, false, -1));
                        break;
                }
                // Every transition restarts the slide in from the right edge, now for the new
                // state.
                slidingIn = true;
                slideX = GameCanvas.width;
            }
        }
        ((Canvas)game).repaint();
    }

    /**
     * Starts the exit from the current state; update runs the hold and then the slide, and
     * advances the state once the content is off screen.
     */
    private void beginSlideOut() {
        slidingIn = false;
        slidingOut = true;
        holding = true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                paintBackground(g);
                Layout.drawAboutPanel(g, slideX);
                // Anchor 17 is HCENTER|TOP, so the title is centred on the screen middle shifted
                // by slideX, and vertically centred on the content.
                g.drawImage(titleImage, slideX + (GameCanvas.width >> 1), Layout.contentCenterY - (titleImage.getHeight() >> 1), 17);
                break;
            case 1:
                paintBackground(g);
                Layout.paintPanel(g, slideX);
                // Only the selected tile gets the shake offset. Every tile moves with slideX,
                // while the buttons drawn by paintOverlay stay in place.
                for (int i = 0; i < 6; i++) {
                    int offset = 0;
                    if (i == selected) {
                        offset = shakeOffset;
                    }
                    tileSprite.setFrame(Config.languageFrames[i]);
                    tileSprite.setPosition(slideX + tiles[i].x + offset, tiles[i].y);
                    tileSprite.paint(g);
                }
                paintOverlay(g);
                break;
            case 2:
                paintBackground(g);
                if (textBlock != null) {
                    Layout.drawDialogPanel(g, slideX);
                    int lineCount = textBlock.getLineCount();
                    if (lineCount >= 1) {
                        // Centres the wrapped text vertically on the content, giving each line one
                        // font line height.
                        int startY = Layout.contentCenterY - (textBlock.getTotalHeight() >> 1);
                        int y = startY;
                        for (int i = 0; i < lineCount; i++) {
                            font.drawText(g, textBlock.getLine(i).toCharArray(), slideX + (GameCanvas.width >> 1), y, 17);
                            y += font.getLineHeight();
                        }
                    }
                }
                paintOverlay(g);
                break;
            case 3:
                // The closing image is drawn on black without slideX, so its slide in and out do
                // not move it.
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.drawImage(endImage, GameCanvas.width >> 1, (GameCanvas.height >> 1) - (endImage.getHeight() >> 1), 17);
                break;
        }
    }

    private void paintBackground(Graphics g) {
        g.drawImage(background, 0, 0, 20);
    }

    private void paintOverlay(Graphics g) {
        switch (state) {
            case 1:
                paintButton(g, 0, 7);
                paintPrompt(g);
                break;
            case 2:
                paintButton(g, 0, 7);
                paintButton(g, 1, 8);
                paintPrompt(g);
                String label = Assets.langTables[0].get(131);
                int labelWidth = font.measureText(label.toCharArray());
                // Text 131 is drawn at its measured width to the left of the right button, so its
                // right side touches the button's left edge; anchor 20 is TOP|LEFT.
                font.drawText(g, label.toCharArray(), buttons[1].x - labelWidth, buttons[1].centerY(), 20);
                break;
        }
    }

    private void paintButton(Graphics g, int index, int frame) {
        buttonSprite.setFrame(0);
        buttonSprite.setPosition(buttons[index].x, buttons[index].y);
        buttonSprite.paint(g);
        frameSprite.setFrame(frame);
        // Centres the frameSprite icon on the button background.
        frameSprite.setPosition(buttons[index].centerX() - (((Layer)frameSprite).getWidth() >> 1), buttons[index].centerY() - (((Layer)frameSprite).getHeight() >> 1));
        frameSprite.paint(g);
    }

    private void paintPrompt(Graphics g) {
        String prompt = Assets.langTables[0].get(130);
        // Text 130 starts at the left button's right edge, at the button's vertical centre.
        font.drawText(g, prompt.toCharArray(), buttons[0].right(), buttons[0].centerY(), 20);
    }

    public final void keyPressed(int keyCode) {
        if (game.isPaused()) {
            return;
        }
        // Keys pressed during a slide or bounce are dropped, not queued.
        if (slidingIn || slidingOut || holding) {
            return;
        }
        switch (state) {
            case 1:
                // keyCode itself is not read; the choice comes from KeyInput's held actions and
                // keys. Fire (action 5) or key 4098 commits the highlighted language, and actions
                // 3, 4, 1 and 2 (left, right, up, down) move the highlight.
                if (KeyInput.isActionHeld(5) || KeyInput.isKeyHeld(4098)) {
                    Config.languageIndex = selected;
                    Assets.setLanguage(Config.languages[selected]);
                    beginSlideOut();
                } else if (KeyInput.isActionHeld(3)) {
                    moveSelection(0);
                } else if (KeyInput.isActionHeld(4)) {
                    moveSelection(1);
                } else if (KeyInput.isActionHeld(1)) {
                    moveSelection(2);
                } else if (KeyInput.isActionHeld(2)) {
                    moveSelection(3);
                }
                return;
            case 2:
                // Key 4098 answers yes and key 27 answers no; both record that the question was
                // asked, and any other key does nothing here.
                if (KeyInput.isKeyHeld(4098)) {
                    Settings.soundAsked = true;
                    Settings.soundEnabled = true;
                    GameCanvas.sound.setEnabled(true);
                    beginSlideOut();
                } else if (KeyInput.isKeyHeld(27)) {
                    Settings.soundAsked = true;
                    Settings.soundEnabled = false;
                    GameCanvas.sound.setEnabled(false);
                    beginSlideOut();
                }
                return;
        }
        // Any key shortens the remaining wait on timed states.
        if (timer > 100L) {
            timer = 100L;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    private void moveSelection(int direction) {
        switch (direction) {
            case 0:
                // Left works only from the right column (odd index) and right only from the left
                // column. Starting from 3, left gives 2, up gives 1 and down gives 5; starting
                // from 4, down does nothing.
                if (selected > 0 && selected % 2 == 1) {
                    selected--;
                }
                break;
            case 1:
                if (selected % 2 == 0) {
                    selected++;
                }
                break;
            case 2:
                // Up and down step one whole row (2 indices) and stay within rows 0..2.
                if (selected > 1) {
                    selected -= 2;
                }
                break;
            case 3:
                if (selected < 4) {
                    selected += 2;
                }
                break;
        }
    }
}
