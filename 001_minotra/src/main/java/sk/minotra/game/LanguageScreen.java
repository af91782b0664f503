/*
 * Runs a three-page first-launch sequence: a timed title page, a six-cell language grid, and a
 * two-button sound choice, after which it switches to the game screen. tick drives a shared
 * horizontal offset through slide-in, a one-tick nudge, idle and slide-out phases, and paint draws
 * each page shifted by that offset. Input is ignored while any transition flag is set, and a
 * finished slide-out loads the next page's resources and advances state.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameResources;
import sk.minotra.HudLayout;
import sk.minotra.MainCanvas;
import sk.minotra.b.Settings;
import sk.minotra.util.Rect;
import sk.minotra.engine.TextWrapper;
import sk.minotra.font.BitmapFont;

public final class LanguageScreen implements Screen
{
	private MainCanvas game;

	/**
	 * 0 is the title page, 1 the language grid, 2 the sound buttons; it chooses what tick, paint
	 * and the input handlers do.
	 */
	private int state;
	/**
	 * Milliseconds left before the title page slides out by itself; counted down only in state 0.
	 */
	private long timer;

	private Rect[] cells = new Rect[6];
	/**
	 * Index of the pressed cell or button, or -1 for none.
	 */
	private int selected;

	private Sprite sprite;
	private Image background;
	private Image title;

	private Sprite iconSprite;

	private static String[] languageCodes =
	{
		"en", "de", "fr", "it", "es", "pt"
	};

	/**
	 * Sprite frame drawn for each grid cell, in languageCodes order; cells 3, 4 and 5 show frames
	 * 5, 3 and 4.
	 */
	private static final int[] frameMap =
	{
		0, 1, 2, 5, 3, 4
	};

	private BitmapFont font;
	private TextWrapper textBlock;

    /**
     * Horizontal shift of drawn content: screenWidth is fully off to the right, 0 in place,
     * -screenWidth fully off to the left.
     */
    private int offset = 0;
    private int slideStep = 0;
    /**
     * sliding and leaving are never set together; pausing can accompany leaving and is handled
     * before it.
     */
    private boolean sliding = false;
    private boolean leaving = false;
    private boolean pausing = false;

	private Rect[] buttons = new Rect[2];

	private Image buttonImage;

	public LanguageScreen(MainCanvas game)
	{
		this.game = game;
	}

	public final void start()
	{
		GameResources.loadFont(0);
		font = GameResources.fonts[0];

		GameResources.loadImages(new int[] { 4, 1 });
		title = GameResources.images[1];

		// store background image to buffer
		background = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		Graphics g = background.getGraphics();
		// Draws image 4 at every pixel column, anchored top-left, to fill the buffered background.
		for (int i = 0; i < MainCanvas.screenWidth; i++)
		{
			g.drawImage(GameResources.images[4], i, 0, Graphics.LEFT | Graphics.TOP);
		}

		GameResources.loadSprite(2);
		iconSprite = GameResources.sprites[2];

	    this.offset = MainCanvas.screenWidth;
	    // Computed only on the first start and kept afterwards. Screens narrower than 120 px get
	    // a step of 1.
	    if (this.slideStep == 0) {
	        // A 240 px screen gives a step of 2.
	        this.slideStep = MainCanvas.screenWidth / 120; 
	        if (this.slideStep < 1) this.slideStep = 1;
	    }
	    this.sliding = true;
	    this.leaving = false;
	    this.pausing = false;
		
		HudLayout.init(true);
		HudLayout.layoutButtons();
		HudLayout.layoutMenu();

		state = 0;
		timer = 2000;
	}

	public final void stop()
	{
		GameResources.clearAll();
	}

	public final void pause()
	{
	}

	public final void resume()
	{
	}

	public final void tick(long elapsedTime)
	{
	    if (this.game.isPaused()) return;

		if (!sliding && !leaving && !pausing)
		{
			switch (state)
			{
				// The grid and button pages wait for input instead of a timer.
				case 1:
				case 2:
					break;
				default:
					if (timer > 0)
						timer -= elapsedTime;
					else
						beginSlideOut();
					break;
			}
		}
		else if (pausing)
		{
			// Shifts the content by slideStep for one tick, then snaps back to 0 and ends the
			// pause, so both a finished slide-in and a starting slide-out show this jolt.
			if (offset == 0)
				offset += slideStep;
			else
			{
				offset = 0;
				pausing = false;
			}
		}
		else if (sliding)
		{
			if (offset != 0)
			{
				// Moves a quarter screen per tick, clamped at 0: with width 240 the offset runs
				// 240, 180, 120, 60, 0 over four ticks.
				offset -= MainCanvas.screenWidth >> 2;
				if (offset < 0) offset = 0;
				if (offset == 0)
				{
					sliding = false;
					pausing = true;
				}
			}
		}
		else if (leaving)
		{
			if (offset != -MainCanvas.screenWidth)
			{
				offset -= MainCanvas.screenWidth >> 2;
				if (offset < -MainCanvas.screenWidth) offset = -MainCanvas.screenWidth;
			}
			else if (offset == -MainCanvas.screenWidth)
			{
				leaving = false;
				// Once fully off to the left, the next page is loaded and then slides in from the
				// right.
				switch (state)
				{
					case 0:
						GameResources.unloadImage();
						title = null;

						GameResources.loadSprite(1);
						sprite = GameResources.sprites[1];
						selected = -1;

						GameResources.loadTexts(0);

						GameResources.loadImages(new int[] { 8 });
						buttonImage = GameResources.images[8];

						GameResources.loadSprites(new int[] { 6, 7 });

						if (buttons == null) buttons = new Rect[2];
						buttons[0] = new Rect(0, MainCanvas.screenHeight - buttonImage.getHeight(), buttonImage.getWidth(), buttonImage.getHeight());
						buttons[1] = new Rect(MainCanvas.screenWidth - buttonImage.getWidth(), MainCanvas.screenHeight - buttonImage.getHeight(), buttonImage.getWidth(), buttonImage.getHeight());

						int tmpWidth = ((Layer) sprite).getWidth();
						int tmpHeight = ((Layer) sprite).getHeight();
						// Leaves three equal gaps around two columns and four around three rows:
						// contentWidth 200 with 60 px cells gives xOfs 26, so the columns start at
						// contentX + 26 and contentX + 112.
						int xOfs = (HudLayout.contentWidth - (tmpWidth << 1)) / 3;
						int yOfs = (HudLayout.bodyHeight - (tmpHeight * 3)) >> 2;

						int col1x = HudLayout.contentX + xOfs;
						int col2x = col1x + tmpWidth + xOfs;											
						int y = HudLayout.topY + yOfs;							
						int tileNo = 0;
						
						for (int i = 0; i < 3; i++)
						{							
							cells[tileNo] = new Rect(col1x, y, tmpWidth, tmpHeight);
							cells[tileNo + 1] = new Rect(col2x, y, tmpWidth, tmpHeight);
							y += yOfs + tmpHeight;

							tileNo += 2;
						}

						state = 1;
						break;
					case 1:
						// language selected
						GameResources.unloadSprite();

						GameResources.loadTexts(0);

						String tmp = GameResources.texts[0].get(3);

						textBlock = new TextWrapper(font);
						// Wrap width is contentWidth less a sixteenth and 2 px: 200 gives 186.
						textBlock.wrapText(tmp, HudLayout.contentWidth - (HudLayout.contentWidth >> 4) - 2);

						selected = -1;

						state = 2;
						break;
					case 2:							
						// Leaving the button page replaces this screen with the game screen.
						game.setScreen(new GameScreen2(game, 0, -1, false, false));
						break;
				}
				sliding = true;
				offset = MainCanvas.screenWidth;
			}
		}

		((Canvas) game).repaint();
	}

	private void beginSlideOut()
	{
		this.sliding = false;
		this.leaving = this.pausing = true;
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0:
				drawBackground(g);
				HudLayout.paintMenu(g, offset, true);
				// The title is centred horizontally and vertically on topButtonCenter, shifted by
				// offset.
				g.drawImage(title, offset + (MainCanvas.screenWidth >> 1), HudLayout.topButtonCenter - (title.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				drawBackground(g);
				HudLayout.paintDialog(g, offset);
				for (int i = 0; i < 6; i++)
				{
					sprite.setFrame(frameMap[i]);

					sprite.setPosition(offset + cells[i].x, cells[i].y);
					sprite.paint(g);
				}
				drawOverlay(g);
				break;
			case 2:
				drawBackground(g);
				if (textBlock != null)
				{
					HudLayout.paintTopButtons(g, offset, true);

					int linesInBlock = textBlock.getLineCount();

					if (linesInBlock >= 1)
					{
						// Starts half the block height above topButtonCenter so the wrapped text
						// is centred on it.
						int y = HudLayout.topButtonCenter - (textBlock.getTotalHeight() >> 1);

						for (int i = 0; i < linesInBlock; i++)
						{
							font.drawText(g, textBlock.getLine(i).toCharArray(), offset + (MainCanvas.screenWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
							y += font.getLineHeight();
						}

					}
				}
				drawOverlay(g);
				break;
			default:
				break;
		}
	}

	private void drawBackground(Graphics g)
	{
		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	private void drawOverlay(Graphics g)
	{
		switch (state)
		{
			case 1:
				break;
			case 2:
				drawButton(g, 0, 7);
				drawButton(g, 1, 8);
				break;
			default:
				break;
		}
	}

	private void drawButton(Graphics g, int no, int spriteNo)
	{
		g.drawImage(buttonImage, buttons[no].x, buttons[no].y, Graphics.LEFT | Graphics.TOP);

		iconSprite.setFrame(spriteNo);
		iconSprite.setPosition(buttons[no].centerX() - (((Layer) iconSprite).getWidth() >> 1), buttons[no].centerY() - (((Layer) iconSprite).getHeight() >> 1));

		iconSprite.paint(g);
	}

	public final void onPointerPressed(int x, int y)
	{
		if (sliding || leaving || pausing) return;

		switch (state)
		{
			case 1:
				for (int i = 0; i < 6; i++)
				{
					// Overlapping cells resolve to the highest index; the choice takes effect only
					// in confirmSelection.
					if (cells[i].contains(x, y)) selected = i;
				}
				break;
			case 2:
				for (int i = 0; i < 2; i++)
				{
					if (buttons[i].contains(x, y))
					{
						selected = i;
						// Button 0 turns sound on and button 1 off; both mark settings initialized
						// and leave the page.
						if (selected == 0)
						{
							Settings.initialized = true;
							Settings.soundEnabled = true;	
							MainCanvas.soundManager.setSoundOn(true);
							beginSlideOut();
						}
						else
						{							   
							Settings.initialized = true;
                            Settings.soundEnabled = false;
                            MainCanvas.soundManager.setSoundOn(false);
							beginSlideOut();
						}
					}
				}
				break;
			default:
				// A press on the title page cuts the remaining wait to at most 100 ms.
				if (timer > 100) timer = 100;
				break;
		}
	}

	public final void onPointerDragged(int x, int y)
	{
		if (sliding || leaving || pausing) return;

		switch (state)
		{
			case 1:
				// Dragging out of the pressed cell or button cancels the selection.
				if (selected > -1 && !cells[selected].contains(x, y)) selected = -1;
				break;
			case 2:
				if (selected > -1 && !buttons[selected].contains(x, y)) selected = -1;
				break;
			default:
				break;
		}
	}

	public final void confirmSelection()
	{
		if (sliding || leaving || pausing) return;

		switch (state)
		{
			case 1:
				if (selected > -1)
				{
					// selected indexes languageCodes, so the cell order decides which code is set.
					GameResources.setLanguage(languageCodes[selected]);
					beginSlideOut();
				}
				break;
			default:
				break;
		}
	}

}
