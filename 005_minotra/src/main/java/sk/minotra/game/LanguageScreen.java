/*
 * Runs a two-phase startup screen: a centered splash image for about two seconds, then a grid of
 * six language tiles that the player taps and confirms. update drives the splash with a
 * millisecond timer and drives the choice with a countdown of update calls. advanceState does the
 * work of each transition. Leaving the splash releases its image, loads the tile sprite, font,
 * logo and flag sprite, and lays out the tile and button rectangles. Confirming a tile sets the
 * language, wraps a prompt text, turns sound and vibration off and gives the host a new
 * MenuScreen.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameFlags;
import sk.minotra.GameView;
import sk.minotra.ResourceLoader;
import sk.minotra.text.BitmapFont;
import sk.minotra.text.Rect;
import sk.minotra.text.WrappedText;

public final class LanguageScreen implements Screen {
	private static final int PHASE_SPLASH = 0;
	private static final int PHASE_CHOOSE = 1;
	
	/**
	 * Sprite frame painted in each item rectangle, by rectangle index; rectangles 3, 4 and 5 show
	 * frames 5, 3 and 4.
	 */
	private static final int[] frameOrder = new int[] { 0, 1, 2, 5, 3, 4 };
	
	private GameView host;

	private long timer;

	private int phase;

	private Sprite animSprite1;

	/**
	 * Indexed like itemRects and selectedIndex, so tile i picks languageCodes[i].
	 */
	private static String[] languageCodes = new String[] { "en", "de", "fr", "it", "es", "pt" };
	
	private Rect[] itemRects = new Rect[6];

	private int selectedIndex;

	private Rect[] buttonRects = new Rect[2];

	private Image bgImage;

	private Image splashImage;

	private Image logoImage;

	private Sprite flagSprite;

	private BitmapFont font;

	private WrappedText text;

	private boolean[] sPressedButton = new boolean[2];

	/**
	 * Update calls left before advanceState runs after a confirmed choice; while above zero,
	 * pointer and fire input is ignored.
	 */
	private int delay = 0;

	public LanguageScreen(GameView host) { this.host = host; }

	public final void show()
	{
		ResourceLoader.loadImages(new int[] { 3, 1 });
		bgImage = ResourceLoader.images[3];
		splashImage = ResourceLoader.images[1];
		phase = PHASE_SPLASH;
		// The splash lasts 2000 ms of summed update deltas; a pointer press cuts what remains to
		// 100.
		timer = 2000L;
	}
	
	public final void hide() { ResourceLoader.releaseAll(); }
	
	public final void pause() {}
	
	public final void resume() {}

	public final void update(long delta)
	{
		if (host.isPaused()) return;
		
		switch (phase)
		{
			case PHASE_CHOOSE:
			{
				// Counts update calls, not time: after fire sets 3, the third following update
				// reaches zero and advances.
				if (delay > 0)
				{
					delay--;
					
					if (delay <= 0)
					{
						delay = 0;
						advanceState();
					}
				}
				break;
			}
			default:
			
				// The timer is tested before subtracting, so advanceState runs on the update after
				// it drops to zero or below, not on the one that crosses it.
				if (timer > 0)
				{
					timer -= delta;
					break;
				}
				advanceState();
				break;
		}
		
		((Canvas) host).repaint();
	}

	private void advanceState()
	{
    for (int i = 0; i < 2; i++){ if (sPressedButton[i]) sPressedButton[i] = false; }
    
		switch (phase)
		{
			case PHASE_SPLASH:
			{
				ResourceLoader.releaseImages();
				splashImage = null;
				
				ResourceLoader.loadSprite(1);
				animSprite1 = ResourceLoader.sprites[1];
				
				this.selectedIndex = -1;
				
				ResourceLoader.loadTexts(0);
				ResourceLoader.loadFont(0);
				font = ResourceLoader.fonts[0];
				
				ResourceLoader.loadImage(4);
				logoImage = ResourceLoader.images[4];
				
				// * ---------------------------------------- *
				
				ResourceLoader.loadSprites(new int[] { 2, 10 });
				flagSprite = ResourceLoader.sprites[10];
				
				/** x location of the button. */
				int gapX = flagSprite.getWidth() >> 3;
				
				/** y location of the buttons. */
				int gapY = GameView.screenHeight;
				
				// With a 160-pixel screen and a 40-pixel flag, gapY is 160 - 40 = 120, then
				// shifted down by 40 >> 3 = 5 to 125.
				gapY -= flagSprite.getHeight();
				// Shift the buttons down on short screens
				if (GameView.screenHeight <= 160 || GameView.screenHeight == 220)
				{
					gapY += flagSprite.getHeight() >> 3;
				}
				
				// * ---------------------------------------- *
				
				this.buttonRects = new Rect[2];
				// The left button sits gapX in from the left edge, and the right one mirrors it
				// from the right edge, both on the same row.
				this.buttonRects[0] = new Rect(gapX,
						gapY,
						flagSprite.getWidth(),
						flagSprite.getHeight());
				
				this.buttonRects[1] = new Rect(GameView.screenWidth - gapX -
								flagSprite.getWidth(),  
								gapY, 
								flagSprite.getWidth(), 
								flagSprite.getHeight());
				
				// * ---------------------------------------- *
				
				// Init the item rectangles
				int x0 = animSprite1.getWidth();
				int y = animSprite1.getHeight();
				
				int x1 = x0 >> 2; // left border
				int y1 = y >> 1; // top border
				
				// Apply shift on screens smaller than 320x480
				if (GameView.screenWidth < 320 || GameView.screenHeight < 480)
				{
					y1 -= flagSprite.getHeight() >> 2;
				}
				
				// Horizontal gap: what is left of the width after two borders and two tiles, split
				// into three. For example, a 240-wide screen with 64-pixel tiles and x1 = 16 gives
				// (240 - 32 - 128) / 3 = 26.
				int tx = (GameView.screenWidth - (x1 << 1) - (x0 << 1)) / 3;
				// Vertical gap from the height minus about 1.75 top borders and three tile rows,
				// split into four. For example, 320 high, y1 = 22 and 64-pixel tiles give (320 -
				// (44 - 5) - 192) / 4 = 22.
				int ty = (GameView.screenHeight - ((y1 << 1) - (y1 >> 2)) - y * 3) / 4;
				int dx = x1 + tx;
				// The left column starts at x1 + tx, and the right column one tile and one more
				// gap further on; with the numbers above, that is 42 and 132.
				int cx = dx + tx + x0;
				int dy = y1 + ty;
				
				int indx = 0;
				
				for (int i = 0; i < 3; ++i)
				{
					// Fills two columns by three rows: even indices are the left column, odd the
					// right, and rows run top to bottom, so the first row sits at dy = 44 in the
					// example.
					itemRects[indx] = new Rect(dx, dy, x0, y);
					itemRects[indx + 1] = new Rect(cx, dy, x0, y);
					
					dy += ty + y;
					
					indx += 2;
				}
				
				phase = PHASE_CHOOSE;
				return;
			}
			case PHASE_CHOOSE:
			{
				ResourceLoader.releaseSprites();
				ResourceLoader.loadTexts(0);
				
				// Wrap width for the prompt: the logo width less 100/380 of itself. A 380-wide
				// logo gives 280, and on smaller screens another 25 comes off, leaving 255.
				int x0 = logoImage.getWidth() - ((logoImage.getWidth() * 100) / 380);
				
				// Apply shift on screens smaller than 320x480
				if (GameView.screenWidth < 320 || GameView.screenHeight < 480)
				{	
					x0 -= ((logoImage.getWidth() * 100) / 380) >> 2;
				}
				
				String languageSelectString = ResourceLoader.texts[0].getText(3);
				
				this.text = new WrappedText(this.font);
				this.text.setText(languageSelectString, x0);
				
				this.selectedIndex = -1;
				
				// Sound and vibration flags are cleared and the player is disabled and stopped
				// before handing over to the menu.
				GameFlags.soundEnabled = false;
				GameFlags.vibrationEnabled = false;
				
				GameView.soundPlayer.disable();
				GameView.soundPlayer.stopSounds();
				
				this.delay = 3;
				
				// * ---------------------------------------- *
				
				host.setScreen(new MenuScreen(host, 0, 0, 0));
				
				// * ---------------------------------------- *
				break;
			}
			default:
				break;
		}
	}

	public final void paint(Graphics g)
	{
		switch (phase)
		{
			case PHASE_SPLASH:
				
				drawBackground(g);
				// Half the screen size with HCENTER | VCENTER centers the splash at any
				// resolution.
				g.drawImage(splashImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				
				// * ---------------------------------------- *
				
				break;
			case PHASE_CHOOSE:
				
				drawBackground(g);
				Sprite sprite = animSprite1;
				
				for (int i = 0; i < frameOrder.length; ++i)
				{
					sprite.setFrame(frameOrder[i]);
					sprite.setPosition(itemRects[i].x, itemRects[i].y);
					sprite.paint(g);
				}
				
				// * ---------------------------------------- *
				
				break;
			default:
				break;
		}
	}
	
	private void drawBackground(Graphics g)
	{
		g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	// event methods
	public final void pointerPressed(int x, int y)
	{
		if (delay > 0) return;
		
		switch (phase)
		{
			case PHASE_CHOOSE:
			
				// No break, so if rectangles overlap the last match wins. Rect.contains counts the
				// right and bottom edges as inside.
				for (int i = 0; i < 6; ++i)
				{
					if (itemRects[i].contains(x, y))
					{
						this.selectedIndex = i;
					}
				}
				break;
			default:
			
				// Any press during the splash leaves at most 100 ms before it ends.
				if (timer > 100)
				{
					timer = 100;
				}
				break;
		}
	}
	
	public final void pointerReleased(int x, int y)
	{
		if (delay > 0) return;
		
		switch (phase)
		{
			case PHASE_CHOOSE:
			
				// Releasing outside the pressed tile cancels the selection, so fire then does
				// nothing.
				if (this.selectedIndex > -1 && !itemRects[this.selectedIndex].contains(x, y))
				{
					this.selectedIndex = -1;
				}
				break;
			default:
				break;
		}
	}

	public final void fire()
	{
		if (delay > 0) return;
		
		switch (phase)
		{
			case PHASE_CHOOSE:
				
				if (this.selectedIndex > -1)
				{
					// Only a tile still selected after release can be confirmed; delay then blocks
					// input until the transition.
					ResourceLoader.setLanguage(languageCodes[this.selectedIndex]);
					delay = 3;
				}
				break;
			default:
				break;
		}
	}
} // end of class LanguageScreen
