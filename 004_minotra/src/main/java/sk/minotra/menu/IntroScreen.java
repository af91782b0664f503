/*
 * Runs the start-up sequence as a state machine: a splash image, a two-by-three language grid, a
 * yes/no prompt that sets OptionFlags.enabled and the engine, then an intro image, and finally a
 * switch to MenuScreen. advanceState is the only place the state moves forward. It loads the
 * fonts, sprites and layout rectangles the next state paints with, so paint for a state must not
 * run before the transition into it. The two image states count timer down in update, keyPressed
 * drives the grid and the prompt, and paint switches on the same state.
 */
package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.MainCanvas;
import sk.minotra.OptionFlags;
import sk.minotra.Resources;
import sk.minotra.font.Font;
import sk.minotra.input.Keys;
import sk.minotra.input.Rect;

public final class IntroScreen implements Screen
{
	private MainCanvas						game;
	private static final int				STATE_GAME	= 0;
	private static final int				STATE_LANG	= 1;
	private static final int				STATE_HELP	= 2;
	private static final int				STATE_INTRO	= 3;
	private int								state;
	private Rect[]							softKeyRects	= new Rect[2];
	private long							timer;
	private int								scrollDir;
	private int								scrollOffset;
	private int								scrollStep;
	private Sprite							softKeySprite;
	private Sprite							cursor;
	private int								selected;
	private int								frameCounter	= 0;
	private Rect[]							itemRects		= new Rect[6];
	/**
	 * Maps each grid index (row times two plus column) to the cursor sprite frame drawn there.
	 */
	private static final int[]				frameOrder		= { 5, 4, 1, 0, 3, 2 };
	private String							menuLabel		= "MENU";
	private String							backLabel		= "BACK";
	private Rect							menuRect;
	private Sprite							boxSprite;
	private Image							introImage;
	private Font							labelFont;
	private Font							titleFont;
	/**
	 * Indexed by the grid selection, so this order must match itemRects and frameOrder.
	 */
	private static String[]					languageCodes	= { "en", "de", "fr", "it", "es", "pt" };

	public IntroScreen(MainCanvas game)
	{
		System.out.println("\n \nSCREEN INTRO");

		this.game = game;
	}

	public final void enter()
	{
		Resources.loadImages(new int[] { 3, 1 });

		scrollDir = 1;
		scrollOffset = 0;
		// The bounce step scales with the shorter screen side: 240x320 portrait gives 240/120 = 2
		// pixels, and 320x240 landscape gives 240/160 = 1.
		scrollStep = MainCanvas.screenWidth / 120;

		if (MainCanvas.screenWidth > MainCanvas.screenHeight)
		{
			scrollStep = MainCanvas.screenHeight / 160;
		}
		state = STATE_GAME;

		// Milliseconds the splash stays up before update advances to the language grid.
		timer = 3000;
	}

	public final void pause()
	{
	}

	public final void exit()
	{
		Resources.freeAll();
	}

	public final void onShow()
	{
	}

	public final void onHide()
	{
	}

	public final void keyPressed(int keyCode)
	{
		switch (state)
		{
		case STATE_LANG:
			// Each direction accepts either the held action from Keys or the raw keypad digit.
			if (Keys.isHeld(1) || Keys.isPressed(50))
				moveSelection(0);
			else if (Keys.isHeld(2) || Keys.isPressed(56))
				moveSelection(1);
			else if (Keys.isHeld(3) || Keys.isPressed(52))
				moveSelection(2);
			else if (Keys.isHeld(4) || Keys.isPressed(54))
				moveSelection(3);
			else if (Keys.isSelectKey(keyCode) || Keys.isHeld(5) || Keys.isPressed(53))
			{
				advanceState();
			}

			break;
		case STATE_HELP:
			// The two codes choose yes or no; both set OptionFlags and the engine the same way and
			// then move on to the intro image.
			if (Keys.isPressed(4098))
			{
				OptionFlags.enabled = true;
				MainCanvas.engine.setEnabled(true);
				advanceState();
			}
			else if (Keys.isPressed(27))
			{
				OptionFlags.enabled = false;
				MainCanvas.engine.setEnabled(false);
				advanceState();
			}

			break;
		default:
			// Any key in a timed state cuts the remaining wait to 100 ms, so the image can be
			// skipped but still shows briefly.
			if (timer > 100) timer = 100;
		}
	}

	/**
	 * Moves within the 2x3 grid where index = row*2 + column. 0 (up) and 1 (down) step by 2
	 * between rows, 2 (left) works only from the odd right column, and 3 (right) only from the
	 * even left column. For example, 3 moves up to 1, and 4 cannot move down.
	 */
	private void moveSelection(int direction)
	{
		switch (direction)
		{
		case 0:
			if (selected > 1)
			{
				selected -= 2;
			}
			break;
		case 1:
			if (selected < 4)
			{
				selected += 2;
			}

			break;
		case 2:
			if (selected > 0 && selected % 2 == 1)
			{
				selected--;
			}
			break;
		case 3:
			if (selected % 2 == 0)
			{
				selected++;
			}
			break;
		}

		if (selected < 0)
			selected = 0;
		else if (selected > 5) selected = 5;
	}

	public final void update(long elapsed)
	{
		// A paused game neither counts down timers nor repaints.
		if (game.isPaused()) { return; }

		switch (state)
		{
		case STATE_LANG:
			frameCounter++;

			// The bounce moves on every second update and swings between plus and minus twice the
			// step; with step 2 the offset runs 2, 4, 2, 0, -2, -4 and back.
			if (frameCounter > 1)
			{
				frameCounter = 0;

				if (scrollDir > 0)
				{
					scrollOffset += scrollStep;

					if (scrollOffset >= scrollStep << 1)
					{
						scrollDir = -1;
					}
				}
				else
				{
					scrollOffset -= scrollStep;

					if (scrollOffset <= -(scrollStep << 1))
					{
						scrollDir = 1;
					}
				}
			}

			break;
		case STATE_HELP:
			break;
		default:
			// Timer drops by the elapsed milliseconds; the advance happens on the first update
			// after it reaches zero or below.
			if (timer > 0)
			{
				timer -= elapsed;
			}
			else
			{
				advanceState();
			}
		}

		((Canvas) game).repaint();
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
		case STATE_LANG:
			paintBackground(g);
			paintSelection(g);
			paintSoftKeys(g);
			break;
		case STATE_INTRO:
			// Anchor 17 is HCENTER|TOP, so the image hangs centred from the top edge.
			g.drawImage(introImage, MainCanvas.screenWidth >> 1, 0, 17);

			break;
		case STATE_GAME:
			paintBackground(g);
			// Anchor 3 is HCENTER|VCENTER, which centres the splash image on the screen.
			g.drawImage(Resources.images[1], MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3);
			break;
		case STATE_HELP:
		{
			paintBackground(g);
			paintHelp(g);

			// The prompt text is centred in menuRect using titleFont's own width and height.
			String label = Resources.texts[0].get(5);
			int labelWidth = titleFont.stringWidth(label.toCharArray());
			titleFont.draw(g, label.toCharArray(), menuRect.centerX() - (labelWidth >> 1), menuRect.centerY() - (titleFont.getHeight() >> 1), 20);
			paintSoftKeys(g);
		}
		}
	}

	private void paintSelection(Graphics g)
	{
		int offset = 0;
		for (int index = 0; index < 6; index++)
		{
			offset = 0;
			if (index == selected)
			{
				// Only the selected entry gets the bounce offset, which slides it sideways.
				offset = scrollOffset;
			}

			cursor.setFrame(frameOrder[index]);
			cursor.setPosition(itemRects[index].x + offset, itemRects[index].y);
			cursor.paint(g);
		}
	}

	private void paintHelp(Graphics g)
	{
		Rect rect = menuRect;
		// Draws menuRect as a nine-slice box. Frames 0, 2, 6 and 8 are corners, 1 and 7 the top
		// and bottom edges, 3 and 5 the sides, and 4 the fill. i and j count middle tiles; the
		// last one is pinned against the far corner, overlapping rather than leaving a gap. For a
		// 210-wide box with 20-pixel tiles, i = (210-40)/20+1 = 9: eight tiles at x+20..x+160 and
		// a ninth at x+170, beside the corner at x+190.
		int i = (rect.width - (boxSprite.getWidth() << 1)) / boxSprite.getWidth() + 1;
		int j = (rect.height - (boxSprite.getHeight() << 1)) / boxSprite.getHeight() + 1;
		int k = rect.x;
		int i1 = rect.y;
		boxSprite.setFrame(0);
		boxSprite.setPosition(k, i1);
		boxSprite.paint(g);
		boxSprite.setFrame(1);

		for (int index = 0; index < i; index++)
		{
			if (index < i - 1)
			{
				k += boxSprite.getWidth();
			}
			else
			{
				k = rect.right() - (boxSprite.getWidth() << 1);
			}

			boxSprite.setPosition(k, i1);
			boxSprite.paint(g);
		}

		k = rect.right() - boxSprite.getWidth();
		boxSprite.setFrame(2);
		boxSprite.setPosition(k, i1);
		boxSprite.paint(g);

		// Each middle row restarts k at the left edge; the last row snaps to two tiles above the
		// bottom, just over the bottom edge row.
		for (int index = 0; index < j; index++)
		{
			k = rect.x;

			if (index < j - 1)
			{
				i1 += boxSprite.getHeight();
			}
			else
			{
				i1 = rect.bottom() - (boxSprite.getHeight() << 1);
			}

			boxSprite.setFrame(3);
			boxSprite.setPosition(k, i1);
			boxSprite.paint(g);
			boxSprite.setFrame(4);

			for (int col = 0; col < i; col++)
			{
				if (col < i - 1)
				{
					k += boxSprite.getWidth();
				}
				else
				{
					k = rect.right() - (boxSprite.getWidth() << 1);
				}

				boxSprite.setPosition(k, i1);
				boxSprite.paint(g);
			}

			k = rect.right() - boxSprite.getWidth();
			boxSprite.setFrame(5);
			boxSprite.setPosition(k, i1);
			boxSprite.paint(g);
		}

		k = rect.x;
		i1 = rect.bottom() - boxSprite.getHeight();
		boxSprite.setFrame(6);
		boxSprite.setPosition(k, i1);
		boxSprite.paint(g);
		boxSprite.setFrame(7);

		for (int index = 0; index < i; index++)
		{
			if (index < i - 1)
			{
				k += boxSprite.getWidth();
			}
			else
			{
				k = rect.right() - (boxSprite.getWidth() << 1);
			}

			boxSprite.setPosition(k, i1);
			boxSprite.paint(g);
		}

		k = rect.right() - boxSprite.getWidth();
		boxSprite.setFrame(8);
		boxSprite.setPosition(k, i1);
		boxSprite.paint(g);
	}

	private static void paintBackground(Graphics g)
	{
		// Anchor 20 is TOP|LEFT, so the background is drawn from the screen origin.
		g.drawImage(Resources.images[3], 0, 0, 20);
	}

	private void paintSoftKeys(Graphics g)
	{
		switch (state)
		{
		case STATE_LANG:
			softKeySprite.setFrame(7);
			softKeySprite.setPosition(softKeyRects[0].x, softKeyRects[0].y);
			softKeySprite.paint(g);
			paintMenuLabel(g);
			break;
		case STATE_HELP:
		{
			softKeySprite.setFrame(7);
			softKeySprite.setPosition(softKeyRects[0].x, softKeyRects[0].y);
			softKeySprite.paint(g);
			softKeySprite.setFrame(6);
			softKeySprite.setPosition(softKeyRects[1].x, softKeyRects[1].y);
			softKeySprite.paint(g);
			paintMenuLabel(g);
			// The back label sits beside the right soft key. Like the menu label, its top is
			// placed one and a quarter font heights above the key's bottom.
			int x = softKeyRects[1].x - (labelFont.charWidth() >> 1) + 1;
			int y = softKeyRects[1].bottom() - labelFont.getHeight() - (labelFont.getHeight() >> 2);
			labelFont.draw(g, backLabel.toCharArray(), x, y, 24);
		}
		}
	}

	private void paintMenuLabel(Graphics g)
	{
		int x = softKeyRects[0].right() + (labelFont.charWidth() >> 1);
		int y = softKeyRects[0].bottom() - labelFont.getHeight() - (labelFont.getHeight() >> 2);
		labelFont.draw(g, menuLabel.toCharArray(), x, y, 20);
	}

	private void advanceState()
	{
		switch (state)
		{
		case STATE_GAME:
			// Loads what the grid paints; labelFont shares titleFont until a language is chosen.
			Resources.loadFont(3);
			titleFont = Resources.fonts[3];
			labelFont = titleFont;
			Resources.loadSprites(new int[] { 0, 1 });
			cursor = Resources.sprites[0];
			softKeySprite = Resources.sprites[1];
			selected = 0;

			int width = cursor.getWidth();
			int height = cursor.getHeight();
			// Two columns share three equal gaps: with a 240-wide screen and a 60-wide cursor,
			// spacingX = 40 and the columns start at 40 and 140. Rows split the leftover height by
			// five: a 320-high screen with 40-high rows gives 40, so rows start at 40, 120 and
			// 200.
			int spacingX = (MainCanvas.screenWidth - (width << 1)) / 3;
			int spacingY = (MainCanvas.screenHeight - height * 3) / 5;

			int index = 0;

			// two columns by three rows of language entries
			for (int row = 0; row < 3; row++)
			{
				int y = spacingY + row * (height + spacingY);
				itemRects[index] = new Rect(spacingX, y, width, height);
				itemRects[(index + 1)] = new Rect((spacingX << 1) + width, y, width, height);
				index += 2;
			}

			int softKeyWidth = softKeySprite.getWidth();
			int softKeyHeight = softKeySprite.getHeight();

			// The two soft keys sit in the bottom corners, each the size of the sprite.
			int rightX = MainCanvas.screenWidth - softKeyWidth;
			int bottomY = MainCanvas.screenHeight - softKeyHeight;
			softKeyRects = new Rect[2];
			softKeyRects[0] = new Rect(0, bottomY, softKeyWidth, softKeyHeight);
			softKeyRects[1] = new Rect(rightX, bottomY, softKeyWidth, softKeyHeight);
			state = STATE_LANG;
			break;
		case STATE_LANG:
			// Texts and labelFont are loaded after setLanguage, so the menu and back labels come
			// in the chosen language.
			Resources.freeLanguage();
			Resources.setLanguage(languageCodes[selected]);
			Resources.loadText(0);
			Resources.loadFont(1);
			labelFont = Resources.fonts[1];
			menuLabel = Resources.texts[0].get(8);
			backLabel = Resources.texts[0].get(9);
			Resources.loadSprite(7);
			boxSprite = Resources.sprites[7];
			selected = -1;
			int fontHeight = titleFont.getHeight();
			// The box is the shorter screen side minus an eighth (240 - 30 = 210 on 240x320) and
			// three title-font lines tall, starting one line above the vertical centre.
			int boxSize = MainCanvas.screenWidth < MainCanvas.screenHeight ? MainCanvas.screenWidth - (MainCanvas.screenWidth >> 3) : MainCanvas.screenHeight
					- (MainCanvas.screenHeight >> 3);
			menuRect = new Rect((MainCanvas.screenWidth >> 1) - (boxSize >> 1), (MainCanvas.screenHeight >> 1) - fontHeight, boxSize, fontHeight * 3);
			state = STATE_HELP;
			break;
		case STATE_HELP:
			Resources.loadImage(2);
			introImage = Resources.images[2];
			state = STATE_INTRO;
			// The intro image reuses the same 3000 ms countdown as the splash.
			timer = 3000;
			break;
		case STATE_INTRO:
			// Final step: loaded resources are released and control passes to MenuScreen.
			Resources.freeResources();
			game.replaceScreen(new MenuScreen(game));
		}
	}
}
