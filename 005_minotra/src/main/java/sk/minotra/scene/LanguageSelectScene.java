/*
 * Runs the first screen: a timed splash, then a six-flag language picker, then a sound on/off
 * choice, then a switch to the menu screen. The canvas drives it through show(), update() and
 * paint(), and passes pointer events down to it. The state field steps from -1 to 0 to 1, and
 * advanceState() loads each stage's resources and lays out its hit rectangles. A choice sets a
 * short cooldown in updates, and input is ignored until it runs out; then the next stage begins.
 */
package sk.minotra.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameFlags;
import sk.minotra.MainCanvas;
import sk.minotra.ResourceLoader;
import sk.minotra.font.BitmapFont;
import sk.minotra.game.MenuScreen;
import sk.minotra.game.Screen;
import sk.minotra.text.WrappedText;
import sk.minotra.util.Rect;

/**
 * The canvas calls pointerReleased() on drag and fire() on release, so a button is chosen on
 * release unless the drag left its rectangle.
 */
public final class LanguageSelectScene implements Screen {

	private MainCanvas canvas;
	/** the general-purpose timer */
	private long timer;
	/** -1: splash, 0: language selection, 1: sound on/off selection */
	private int state;

	/** the sprite to be displayed as a button */
	private Sprite flagSprite;
	/** the language codes in the order of the buttons */
	private static String[] languageCodes = { "en", "de", "fr", "it", "es",
			"pt" };
	/** the flag frame shown on each button */
	private final static int[] frameOrder = new int[] {0, 1, 2, 5, 3, 4 };
	/** the button rects for the languages */
	private Rect[] buttonRects = new Rect[languageCodes.length];
	/** the operation index - if any */
	private int selectedIndex;
	/** the option rects for the language select screen */
	private Rect[] optionRects = new Rect[2];
	/**
	 * Held by reference from ResourceLoader's arrays; hide() releases them all together.
	 */
	private Image background, splash, titleImage;
	private Sprite optionIcon, optionFrame;
	private BitmapFont font;
	private WrappedText textWrapper;
	/**
	 * One press flag per option button; drawOption() uses it to choose the pressed frames.
	 */
	private boolean[] optionPressed = new boolean[2];
	/** updates left before the next state is entered */
	private int cooldown = 0;
	
	/**
	 * Only keeps the canvas; nothing is loaded until show().
	 */
	public LanguageSelectScene(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void show() {
		ResourceLoader.loadImages(new int[] { 3, 1 });
		background = ResourceLoader.images[3];
		splash = ResourceLoader.images[1];
		// The splash lasts 2000 ms of summed update deltas; a press during the splash cuts the
		// remaining time to 100 ms.
		state = -1;
		timer = 2000L;
	}

	public final void hide() {
		ResourceLoader.releaseAll();
	}

	public final void pause() {
	}

	public final void resume() {
	}

	public final void update(long delta) {
		// While paused no time passes, so the splash timer and cooldown both freeze.
		if (canvas.isPaused())
			return;
		switch (state) {
		case -1:
			if (timer > 0)
				timer -= delta;
			else
				advanceState();
			break;
		case 0:
		case 1:
			// The canvas updates at most once per 40 ms, so a cooldown of 3 lasts at least about
			// 120 ms before the next stage.
			if (cooldown > 0){
				cooldown--;
				if (cooldown <= 0) {
					cooldown = 0;
					advanceState();
				}
			}
			break;
		default:
			break;
		}
		// force drawing
		canvas.repaint();
	}

	private void advanceState(){
		// Clears every press flag so no pressed button carries into the next stage.
		for (int i = 0; i < optionPressed.length; i++) {
			if (!optionPressed[i]) continue;
			optionPressed[i] = false;
		}
		switch (state) {
		case -1:
			ResourceLoader.releaseImages();
			splash = null;
			ResourceLoader.loadSprite(1);
			flagSprite = ResourceLoader.sprites[1];
			
			selectedIndex = -1;
			
			ResourceLoader.loadTexts(0);
			ResourceLoader.loadFont(0);
			font = ResourceLoader.fonts[0];
			ResourceLoader.loadImage(4);
			titleImage = ResourceLoader.images[4];
			ResourceLoader.loadSprites(new int[] { 2, 10 });
			optionIcon = ResourceLoader.sprites[2];
			optionFrame = ResourceLoader.sprites[10];
			// calculate the option rects
			int x = optionFrame.getWidth() >> 3;
			// Option buttons sit on the bottom edge, inset by one eighth of their width; on
			// screens 160 px high or less, or exactly 220, they move down by one eighth of their
			// height.
			int y = MainCanvas.screenHeight - optionFrame.getHeight();
			if (MainCanvas.screenHeight <= 160
					|| MainCanvas.screenHeight == 220)
				y += optionFrame.getHeight() >> 3;

			optionRects = new Rect[2];
			optionRects[0] = new Rect(x, y, optionFrame.getWidth(), optionFrame
					.getHeight());
			// Mirrors the left option so both have the same gap to the screen sides.
			optionRects[1] = new Rect(MainCanvas.screenWidth - x
					- optionFrame.getWidth(), y, optionFrame.getWidth(),
					optionFrame.getHeight());
			// create the button rects
			int flagWidth = flagSprite.getWidth(); 
			int flagHeight = flagSprite.getHeight(); 
			// Margins come from the flag size. For example, with 80x60 flags, a 40 px option frame
			// and a 240x400 screen: startX=20, startY=30-10=20, paddingX=(240-40-160)/3=13,
			// paddingY=(400-35-180)/4=46, giving columns at x=33 and x=126 and rows at y=66, 172
			// and 278.
			int buttonWidth = flagWidth >> 2;
			int buttonHeight = flagHeight >> 1;
			if (MainCanvas.screenWidth < 320
					|| MainCanvas.screenHeight < 480) {
				buttonHeight -= optionFrame.getHeight() >> 2;
			}
			int startX = buttonWidth;
			int startY = buttonHeight;

			int paddingX = (MainCanvas.screenWidth - (startX << 1) - (flagWidth << 1)) / 3;
			int paddingY = (MainCanvas.screenHeight - ((startY << 1) - (startY >> 2)) - (flagHeight * 3)) / 4;
			
			startX += paddingX;
			int endX = startX + paddingX + flagWidth;
			startY += paddingY;
			int btnIndex = 0;
			// Fills the rectangles two per row, left then right, so index i matches
			// languageCodes[i] for the hit tests.
			for (int i = 0; i < languageCodes.length; i += 2) {
				buttonRects[btnIndex] = new Rect(startX, startY, 
					   flagWidth, flagHeight);
				buttonRects[btnIndex + 1] = new Rect(endX, startY, 
						   flagWidth, flagHeight);
				
				startY += paddingY + flagHeight;
				btnIndex += 2;
			}
			state++;
			break;
		case 0:
			ResourceLoader.releaseSprites();
			// Texts are loaded again after ResourceLoader.setLanguage() in fire().
			ResourceLoader.loadTexts(0);
			
			// Takes 100/380 of the title width away from the text width; for a 380 px title that
			// is 280 px, or 255 px on small screens.
			int availableSpace = titleImage.getWidth() - titleImage.getWidth() * 100 / 380;
			if (MainCanvas.screenWidth < 320
					|| MainCanvas.screenHeight < 480) {
				availableSpace -= titleImage.getWidth() * 100 / 380 >> 2;
			}
			String text = ResourceLoader.texts[0].get(3);
			textWrapper = new WrappedText(font);
			textWrapper.setText(text, availableSpace);
			selectedIndex = -1;
			
			state++;
			break;
		case 1:
			// switchScene() calls hide(), which releases all resources.
			canvas.switchScene(new MenuScreen(canvas, 0, 0, 0));
			break;
		default:
			break;
		}
	}
	
	public final void paint(Graphics g) {
		switch (state) {
		case -1:
			drawBackground(g);
			g.drawImage(splash, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 0:
			drawBackground(g);
			// draw buttons
			for (int i = 0; i < languageCodes.length; i++) {
				flagSprite.setFrame(frameOrder[i]);
				flagSprite.setPosition(buttonRects[i].x, buttonRects[i].y);
				flagSprite.paint(g);
			}
			drawOverlay(g);
			break;
		case 1:
			drawBackground(g);
			g.drawImage(titleImage, MainCanvas.screenWidth >> 1,MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			int lines;
			// The line count is the wrapped height divided by the line height; the block is
			// centred vertically on the screen and each line is centred horizontally.
			if (textWrapper != null && (lines = textWrapper.getHeight() / font.getLineHeight()) >= 1) {
				int currentY = (MainCanvas.screenHeight >> 1) - (textWrapper.getHeight() >> 1);
				for (int i = 0; i < lines; i++) {
					font.drawText(g, textWrapper.getLine(i).toCharArray(),
							MainCanvas.screenWidth >> 1, currentY,
							Graphics.HCENTER | Graphics.TOP);
					currentY += font.getLineHeight();
				}
			}
			drawOverlay(g);
			break;
		default:
			break;
		}
	}
	
	private void drawBackground(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawOverlay(Graphics g){
		switch (state) {
		case -1:
		case 0:
			break;
		case 1:
			drawOption(g, 0, 0);
			drawOption(g, 1, 1);
			break;
		default:
			break;
		}
	}
	
	private void drawOption(Graphics g, int button, int frame){
		// Frame 1 is painted under the state frame: 3 when pressed, 2 when not.
		optionFrame.setFrame(1);
		optionFrame.setPosition(
				optionRects[button].x,
				optionRects[button].y);
		optionFrame.paint(g);
		
		if (optionPressed[button]) {
			optionFrame.setFrame(3);
		} else {
			optionFrame.setFrame(2);
		}
		optionFrame.setPosition(optionRects[button].x,
				optionRects[button].y);
		optionFrame.paint(g);
		if (optionPressed[button]) {
			optionIcon.setFrame(frame);
		} else {
			// The icon uses the given frame when pressed, or that frame plus 11 when not.
			optionIcon.setFrame(frame + 11);
		}
		optionIcon.setPosition( 
				optionRects[button].centerX() - (optionIcon.getWidth() >> 1),
				optionRects[button].centerY() - (optionIcon.getHeight() >> 1));
		optionIcon.paint(g);
	}

	public final void pointerPressed(int x, int y) {
		if (cooldown > 0)
			return;
		switch (state) {
		case 0:
			for (int i = 0; i < languageCodes.length; i++) {
				// If rectangles overlap, the highest matching index wins.
				if (buttonRects[i].contains(x, y)) {
					selectedIndex = i;
				}
			}
			break;
		case 1:
			for (int i = 0; i < optionRects.length; i++) {
				if (optionRects[i].contains(x, y)) {
					optionPressed[i] = true;
					selectedIndex = i;
					// Option 0 turns both sound and music on, option 1 turns both off; either way
					// the scene moves on after the cooldown.
					if (selectedIndex == 0) {
						GameFlags.soundEnabled = true;
						GameFlags.musicEnabled = true;
						MainCanvas.sound.setEnabled(true);
						MainCanvas.sound.setSoundOn(true);
						cooldown = 3;
					} else {
						GameFlags.soundEnabled = false;
						GameFlags.musicEnabled = false;
						MainCanvas.sound.setEnabled(false);
						MainCanvas.sound.setSoundOn(false);
						cooldown = 3;
					}
				}
			}
			break;
		default:
			// Only state -1 reaches here, which lets a tap skip most of the splash.
			if (timer > 100)
				timer = 100;
			break;
		}
	}

	public final void pointerReleased(int x, int y) {
		if (cooldown > 0)
			return;
		switch (state) {
		case 0:
			// Dragging off the pressed rectangle cancels the pick, so fire() then does nothing.
			if (selectedIndex > -1 && !buttonRects[selectedIndex].contains(x, y)) {
				selectedIndex = -1;
			}
			break;
		case 1:
			if (selectedIndex > -1 && !optionRects[selectedIndex].contains(x, y)) {
				optionPressed[selectedIndex] = false;
				selectedIndex = -1;
			}
			break;
		default:
			break;
		}
	}

	public final void fire() {
		if (cooldown > 0)
			return;
		switch (state) {
		case 0:
			if (selectedIndex > -1){
				// Sets the language only; the cooldown's advanceState() then reloads the texts for
				// it.
				ResourceLoader.setLanguage(languageCodes[selectedIndex]);
				cooldown = 3;
			}
			break;
		default:
			break;
		}
	}
}
