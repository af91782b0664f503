package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.AssetCache;
import sk.minotra.GameFlags;
import sk.minotra.GameView;
import sk.minotra.font.BitmapFont;
import sk.minotra.text.KeyState;
import sk.minotra.text.Rect;

/**
 * Splash screen with a grid-based menu selector for choosing
 * the in-game language. state 0: splash, state 1: language
 * picker (grid sprites with bobbing selection), state 2: moves
 * on to MenuScreen.
 */
public final class IntroScreen implements Screen
{
    /**
     * Cast to Canvas for repaint in update, so the GameView passed in must be a Canvas.
     */
    private GameView game;
    private BitmapFont font;

    private long timer;
    private int state;

    private Sprite sprite;
    /**
     * Order matches the menu slots: choosing slot i sets locales[i].
     */
    private static String locales[] =
    {
        "en", "de", "fr", "it", "es", "pt"
    };

    // Sprite indices for the 6 menu icons
    // (en, de, fr, it, es, pt) → displayed in
    // 3x2 grid. The ARRAY maps menu-slot index
    // (0-5, left-to-right) to sprite frame index.
    private static final int[] SPRITE_IDS =
    {
        5, 4, 1, 0, 3, 2
    };

    // Grid layout (topLeft=en, topRight=de,
    // midLeft=fr, midRight=it, botLeft=es,
    // botRight=pt)
    private Rect[] rects = new Rect[ 6 ];
    /**
     * Selected slot 0–5 in a two-column grid (row index/2, column index%2). Set to -1 once a
     * language is chosen.
     */
    private int index = 0;
    /**
     * Frame counter that limits the bob to every second update.
     */
    private int counter = 0;

    // Cursor sprite and its rects
    private Sprite curSprite;
    /**
     * Replaced in advanceState; paint only draws entry 0.
     */
    private Rect[] curRects = new Rect[ 2 ];

    private Image image;
    /**
     * Bob offset in pixels, kept between −2·yPixels and 2·yPixels. paint adds it to the x
     * coordinate.
     */
    private int syOffset = 0;
    private int syDirection = 0;
    private int yPixels = 0;

    public IntroScreen(GameView g)
    {
        System.out.println("\n \nSCREEN INTRO");
        game = g;
    }

    //-------------------------------------------------------------------
    // METHOD:  start
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Starts the screen.
    //
    //-------------------------------------------------------------------
    public final void start()
    {
        // paint reads AssetCache.images[1] and [3], so both must be loaded before the first splash
        // frame.
        AssetCache.loadImages(new int[]
        {
            3, 1
        });

        // reset some internal values
        syDirection = 1;
        syOffset = 0;
        if (GameView.screenWidth > GameView.screenHeight)
        {
            // The bob step scales with the shorter side: 240×320 gives 240/120 = 2, and 320×240
            // gives 240/160 = 1. Smaller screens get 0 and no bob.
            yPixels = GameView.screenHeight / 160;
        }
        else
        {
            yPixels = GameView.screenWidth / 120;
        }
        // start with the splash
        state = 0;
        // The splash lasts 3000 ms unless a key shortens it.
        timer = 3000;
    }

    //-------------------------------------------------------------------
    // METHOD:  hide
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Hides the screen.
    //
    //-------------------------------------------------------------------
    public final void hide()
    {
        // release all cached assets
        AssetCache.releaseAll();
    }

    //-------------------------------------------------------------------
    // METHOD:  pause
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Pauses the screen.
    //
    //-------------------------------------------------------------------
    public final void pause()
    {
    }

    //-------------------------------------------------------------------
    // METHOD:  resume
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Resumes the screen.
    //
    //-------------------------------------------------------------------
    public final void resume()
    {
    }

    // Per-frame update with the elapsed ms since the last call.
    // State 1 (language picker): moves the selected item's bob
    // offset every second frame. Other states: count the timer
    // down, then advance the state.
    public final void update(long delta)
    {
        // update the state
        if (game.isPaused())
        {
            // While paused the timer is frozen and no repaint is requested.
            return;
        }
        switch (state)
        {
            case 1:
            {
                counter++;
                // With yPixels 2 the offset steps 0, 2, 4, turns, then 2, 0, −2, −4 and turns
                // again, one step per two updates.
                if (counter > 1)
                {
                    counter = 0;
                    if (syDirection > 0)
                    {
                        syOffset += yPixels;
                        if (syOffset >= (2 * yPixels))
                        {
                            syDirection = -1;
                        }
                    }
                    else
                    {
                        syOffset -= yPixels;
                        if (syOffset <= -(2 * yPixels))
                        {
                            syDirection = 1;
                        }
                    }
                }
                break;
            }
            default:
            {
                // The timer may go below zero. advanceState runs on the first update after that,
                // so the wait is at least 3000 ms.
                if (timer > 0)
                {
                    timer -= delta;
                }
                else
                {
                    advanceState();
                }
                break;
            }
        }
        // repaint the canvas
        ((Canvas) game).repaint();
    }

    public final void paint(Graphics g)
    {

        switch (state)
        {
            case 0:
            {
                drawBackground(g);
                g.drawImage(
                    AssetCache.images[1],
                    GameView.screenWidth >> 1, GameView.screenHeight >> 1,
                    (g.HCENTER | g.VCENTER));
                break;
            }
            case 1:
            {
                drawBackground(g);


                // draw all the menu items
                Graphics g2 = g;
                // g3 and g1 below are just this.
                IntroScreen g3 = (IntroScreen) (this);
                for (int i = 0; i < 6; i++)
                {
                    // only the selected item gets to bob
                    int yOffset = 0;
                    if (i == g3.index)
                    {
                        yOffset = g3.syOffset;
                    }
                    // One shared sprite is set to the slot's frame, moved and painted once per
                    // slot.
                    g3.sprite.setFrame(SPRITE_IDS[ i ]);
                    ((Layer) (g3.sprite)).setPosition(
                        g3.rects[ i ].x + yOffset,
                        g3.rects[ i ].y);
                    g3.sprite.paint(g2);
                }

                // draw the cursor sprites
                IntroScreen g1 = (IntroScreen) (this);
                // Always state 1 here, so frame 7 is drawn at curRects[0], the bottom-left corner.
                switch (g1.state)
                {
                    case 1:
                    {
                        g1.curSprite.setFrame(7);
                        ((Layer) (g1.curSprite)).setPosition(
                            g1.curRects[ 0 ].x, g1.curRects[ 0 ].y);
                        g1.curSprite.paint(g2);
                        break;
                    }
                }
                break;
            }
            case 2:
            {
                // image is assigned in advanceState before state becomes 2.
                g.drawImage(image, GameView.screenWidth >> 1, 0, (Graphics.HCENTER | Graphics.TOP));
                break;
            }
            default:
                break;
        }
    }

    //-------------------------------------------------------------------
    // METHOD:  drawBackground
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Draws the background.
    //
    //-------------------------------------------------------------------
    private static void drawBackground(Graphics g)
    {
        g.drawImage(AssetCache.images[3], 0, 0,
                    (Graphics.TOP | Graphics.LEFT));
    }

    // State machine advance for the intro screen.
    // 0 (splash) → loads font and menu sprites, builds grid rects.
    // 1 (language picker) → sets the chosen locale, loads strings and
    // image 2, then falls through to 2.
    // 2 → releases the splash assets and switches to MenuScreen.
    // Called from update(delta) when the timer runs out and from
    // handleKey().
    private void advanceState()
    {
        switch (state)
        {
            case 0:
            {
                // load the font
                AssetCache.loadFont(3);

                // assign some pointers to the font
                font = AssetCache.fonts[ 3 ];

                // load the sprites
                AssetCache.loadSprites(new int[]
                {
                    0, 1
                });

                // assign some pointers to the sprites
                sprite = AssetCache.sprites[ 0 ];
                curSprite = AssetCache.sprites[ 1 ];

                // select the first item
                index = 0;

                // calculate the rects for each item
                int itemWidth = (( Layer ) sprite).getWidth();
                int itemHeight = (( Layer ) sprite).getHeight();
                // Three equal horizontal gaps: width 240 and item 64 give x1 = 37, columns at 37
                // and 138, and 38 pixels left on the right.
                int x1 = (GameView.screenWidth - (2 * itemWidth)) / 3;
                // Five gap units for three rows leave a double gap at the bottom, where the cursor
                // sprites sit. Height 320 and item 64 give y1 = 25 and rows at 25, 114 and 203.
                int y1 = (GameView.screenHeight - (3 * itemHeight)) / 5;

                // loop through each row
                int x = 0;
                int i = 0;
                int y = 0;
                for (int r = 0; r < 3; r++)
                {
                    y = y1 + (r * (itemHeight + y1));
                    // Filled row-major (left 2r, right 2r+1), which the ±2 and parity rules in
                    // moveSelection rely on.
                    rects[ i ] = new Rect(x1, y, itemWidth, itemHeight);
                    x = x1 + x1 + itemWidth;
                    rects[ i + 1 ] = new Rect(x, y, itemWidth, itemHeight);
                    i += 2;
                }

                // calculate the rects for the cursor sprites
                itemWidth = (( Layer ) curSprite).getWidth();
                itemHeight = (( Layer ) curSprite).getHeight();
                x = GameView.screenWidth - itemWidth;
                y = GameView.screenHeight - itemHeight;
                curRects = new Rect[ 2 ];
                // The cursor cells sit in the bottom-left and bottom-right corners.
                curRects[ 0 ] = new Rect(0, y, itemWidth, itemHeight);
                curRects[ 1 ] = new Rect(x, y, itemWidth, itemHeight);

                // show the language picker
                state = 1;
                break;
            }
            // setLanguage must run before loadStrings(0) so the strings come from the chosen
            // locale, and locales[index] is read before index is set to -1.
            case 1:
            {
                // unload the sprites
                AssetCache.releaseSprites();

                // set the language of the asset cache
                AssetCache.setLanguage(locales[ index ]);

                // load the default strings for this locale
                AssetCache.loadStrings(0);

                // load sprite 7
                AssetCache.loadSprite(7);

                index = -1;

                // calculate a text rect (not used further)
                int foo = font.getLineHeight();
                int width = (GameView.screenWidth < GameView.screenHeight)
                        ? GameView.screenWidth - (GameView.screenWidth >> 3)
                        : GameView.screenHeight - (GameView.screenHeight >> 3);
                Rect A = new Rect((GameView.screenWidth >> 1) - (width >> 1),
                						(GameView.screenHeight >> 1) - foo,
                                        width, (foo*3));

                // load the image shown in state 2
                AssetCache.loadImageById(2);
                image = AssetCache.images[2];

                // Case 1 has no break, so MenuScreen is set in this same call; the timer set below
                // does not delay it.
                state = 2;

                // start the new timer
                timer = 3000;

                GameFlags.enabled = false;
                GameView.audio.setEnabled(GameFlags.enabled);
                // fall through: state is now 2
            }
            case 2:
            {
                // unload any splash assets
                AssetCache.releaseSplash();

                // load the menu screen
                MenuScreen menu = new MenuScreen(game);
                game.setScreen(menu);
                break;
            }
        }
    }

    //-------------------------------------------------------------------
    // METHOD:  handleKey
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Handles key events.
    //
    //-------------------------------------------------------------------
    public final void handleKey(int keyCode)
    {
        // Directions are read from KeyState, not keyCode, so KeyState.pressKey must have run for
        // this event first. Only the first matching action is taken, in the order up, down, left,
        // right, confirm.
        switch (state)
        {
            case 1:
            {
                // actions: 1 up, 2 down, 3 left, 4 right, 5 fire
                if (KeyState.isPressed(1) ||
                        KeyState.isHeld('2'))
                {
                    moveSelection(0);
                }
                else if (KeyState.isPressed(2) ||
                         KeyState.isHeld('8'))
                {
                    moveSelection(1);
                }
                else if (KeyState.isPressed(3) ||
                         KeyState.isHeld('4'))
                {
                    moveSelection(2);
                }
                else if (KeyState.isPressed(4) ||
                         KeyState.isHeld('6'))
                {
                    moveSelection(3);
                }
                else if (KeyState.isSoftKey(keyCode) ||
                         KeyState.isPressed(5) ||
                         KeyState.isHeld('5'))
                {
                    // A soft key (-6 or 6) also confirms the language.
                    advanceState();
                }
                break;
            }
            default:
            {
                // A key in the splash cuts the remaining wait to at most 100 ms and never
                // lengthens it.
                if (timer > 100)
                {
                    timer = 100;
                }
                break;
            }
        }
    }

    //-------------------------------------------------------------------
    // METHOD:  show
    // CLASS:   sk.minotra.menu.IntroScreen
    //
    // DESC:    Shows this screen.
    //
    //-------------------------------------------------------------------
    public final void show()
    {
    }

    /**
     * Slots form 0 1 / 2 3 / 4 5. A move past an edge does nothing; there is no wrap-around.
     */
    private void moveSelection(int d)
    {
        switch (d)
        {
            case 0:     // move up
            {
                // Up works only from rows 1 and 2 (index 2–5).
                if (index > 1)
                {
                    index -= 2;
                }
                break;
            }
            case 1:     // move down
            {
                if (index < 4)
                {
                    index += 2;
                }
                break;
            }
            case 2:     // move left
            {
                // Left works only from the right column (odd index).
                if ((index > 0) && ((index % 2) == 1))
                {
                    index--;
                }
                break;
            }
            case 3:     // move right
            {
                if ((index % 2) == 0)
                {
                    index++;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // keep the index in range
        if (index < 0)
        {
            index = 0;
        }
        else if (index > 5)
        {
            index = 5;
        }
    }
}
