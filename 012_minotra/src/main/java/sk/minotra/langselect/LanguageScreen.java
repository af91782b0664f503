/*
 * Drives a two-phase screen. State 0 shows the background and logo until a countdown from init
 * runs out. advanceState then loads the flag grid, selector, font, frame image and button sprites,
 * and lays out six slots. In state 1, key presses move a selector over a two-column, three-row
 * grid and mark a confirm. Releasing the confirm key sets the chosen language and starts a delay
 * counted in update calls; when it ends, advanceState frees the grid sprites, builds a text box,
 * resets the global game flags and input buffers, and hands the canvas a Transition screen.
 */
package sk.minotra.langselect;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameCanvas;
import sk.minotra.GameState;
import sk.minotra.ResourceManager;
import sk.minotra.ui.Font;
import sk.minotra.ui.Input;
import sk.minotra.ui.Rect;
import sk.minotra.ui.TextBox;

/**
 * LanguageScreen: language selection screen flow.
 * Manages splash, language flag selection grid.
 */
public final class LanguageScreen implements Screen {
	// =========================================================================
	// Constants
	// =========================================================================

	/** Language IDs corresponding to flag positions (0=en, 1=de, 2=fr, 3=it, 4=es, 5=pt). */
	private static String[] languageCodes = {
		"en", "de", "fr", "it", "es", "pt"
	};

	/** Flag frame index drawn in each slot. */
	private static final int[] flagOrder = { 0, 1, 2, 5, 3, 4 };

	// =========================================================================
	// Fields
	// =========================================================================

	private GameCanvas canvas;
	/**
	 * Splash countdown in the same units as update's dt; init sets it to 2000, and a fire or soft
	 * key cuts it to 100.
	 */
	private long timer;
	/**
	 * 0 is the splash and 1 the flag grid; only advanceState moves from 0 to 1.
	 */
	private int state;

	// GFX
	private Sprite flags, selector;
	/**
	 * Slot i sits at column i % 2 and row i / 2, so even indexes form the left column.
	 */
	private Rect[] slotBounds = new Rect[6];
	/**
	 * Index into slotBounds and languageCodes, kept within 0 to 5 by moveSelection.
	 */
	private int selected;
	/**
	 * Set to 1 while the confirm key is down; it picks the selector frame and freezes movement
	 * until confirmSelection clears it.
	 */
	private int confirmed;

	// Bottom bar buttons
	private Rect[] buttonBounds = new Rect[2];

	// Resources
	private Image background;
	private Image logo;
	private Image frameImage;
	private Sprite toggle, button;
	private Font font;

	private TextBox textBox;
	/**
	 * pressed[0] picks the bottom-left button's frames; both entries are cleared on every
	 * advanceState.
	 */
	private boolean[] pressed = new boolean[2];

	// Screen transition delay
	private int delay = 0;

	// =========================================================================
	// Lifecycle
	// =========================================================================

	public LanguageScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void init() {
		ResourceManager.loadImages(new int[]{3, 1});
		background = ResourceManager.images[3];
		logo = ResourceManager.images[1];
		state = 0;
		timer = 2000;
	}

	public final void release() {
		ResourceManager.freeAll();
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	// =========================================================================
	// Update
	// =========================================================================

	public final void update(long dt) {
		// Transition in progress — don't update state
		if (canvas.isTransitioning()) return;
		switch (state) {
		// The delay is counted once per update call, not by dt: a delay of 3 reaches 0 on the
		// third call, and advanceState runs then.
		case 1:
			// Process pending screen transition delay
			if (delay > 0) {
				delay--;
				if (delay <= 0) {
					delay = 0;
					advanceState();
				}
			}
			break;
		default:
			// The state advances on the first update after the timer reaches zero or below, not on
			// the call that crossed zero.
			if (timer > 0) {
				timer -= dt;
			} else {
				advanceState();
			}
			break;
		}
		((Canvas)canvas).repaint();
	}

	private void advanceState() {
		for (int i = 0; i < 2; i++) if (pressed[i]) pressed[i] = false;

		switch (state) {
		case 0:
			// Splash loaded -> load language selection resources
			ResourceManager.freeImages();
			// The logo is not drawn after state 0, so its reference goes along with the freed
			// splash images.
			logo = null;
			ResourceManager.loadSprite(1);
			flags = ResourceManager.sprites[1];
			ResourceManager.loadSprite(0);
			selector = ResourceManager.sprites[0];
			selected = 0;
			ResourceManager.loadTexts(0);

			// Font for textbox
			ResourceManager.loadFont(0);
			font = ResourceManager.fonts[0];

			ResourceManager.loadImage(4);
			frameImage = ResourceManager.images[4];

			// Toggle button
			ResourceManager.loadSprites(new int[]{2, 10});
			toggle = ResourceManager.sprites[2];
			button = ResourceManager.sprites[10];

			// Bottom bar buttons
			int pad = (button.getWidth() / 8);
			// Buttons sit on the bottom edge, but on screens 160 or shorter, or exactly 220 tall,
			// they drop by an eighth of their height; for example a 32-high button on a 220 screen
			// gives 220 - 32 + 4 = 192.
			int btnY = GameCanvas.height - button.getHeight();
			if (GameCanvas.height <= 160 || GameCanvas.height == 220)
				btnY += button.getHeight() / 8;
			buttonBounds = new Rect[2];
			buttonBounds[0] = new Rect(pad,
					btnY, button.getWidth(), button.getHeight());
			buttonBounds[1] = new Rect(
					GameCanvas.width - pad - button.getWidth(),
					btnY, button.getWidth(), button.getHeight());

			// Layout: two columns and three rows of flags, evenly spaced
			int flagW = flags.getWidth(), flagH = flags.getHeight();
			int marginX = flagW >> 2;
			int marginY = flagH >> 1;
			// The width left after the two margins and two flags is split into three gaps. For
			// example, width 240 and flagW 80 give marginX 20, gapX (240 - 40 - 160) / 3 = 13,
			// leftX 33 and rightX 126.
			int gapX = (GameCanvas.width - (marginX << 1) - (flagW << 1)) / 3;
			// The height left after 1.75 vertical margins and three flag heights is split into
			// four gaps. The first row is then lifted by half a button height to leave room for
			// the bottom bar.
			int gapY = (GameCanvas.height - ((marginY << 1) - (marginY >> 2)) - flagH * 3) / 4;
			int leftX = marginX + gapX;
			int rightX = leftX + gapX + flagW;
			int rowY = marginY + gapY - (button.getHeight() >> 1);
			int idx = 0;
			for (int i = 0; i < 3; i++) {
				slotBounds[idx] = new Rect(
						leftX, rowY, flagW, flagH);
				slotBounds[idx + 1] = new Rect(rightX, rowY, flagW, flagH);
				rowY += gapY + flagH;
				idx += 2;
			}
			confirmed = 0;
			state = 1;
			break;// Language selection screen: load textbox
		case 1:
			ResourceManager.freeSprite(0);
			ResourceManager.freeSprite(1);
			// Texts are reloaded after confirmSelection has called setLanguage, and entry 3 of
			// table 0 becomes the text box content.
			ResourceManager.loadTexts(0);
			// The width is the frame width minus 100/380 of it, so a 380-wide frame gives 280. On
			// screens narrower than 320 or shorter than 480 it loses a further quarter of that
			// cut, giving 255.
			int tbWidth = frameImage.getWidth() - frameImage.getWidth() * 100 / 380;
			if (GameCanvas.width < 320 || GameCanvas.height < 480)
				tbWidth -= (frameImage.getWidth() * 100 / 380) >> 2;
			String langName = ResourceManager.texts[0].get(3);
			textBox = new TextBox(font);
			textBox.setText(langName, tbWidth);
			selected = 0;
			// reset global state after language load
			GameState.running = false;
			GameState.paused = false;
			// clear all key buffers
			GameCanvas.input.clearPressed();
			GameCanvas.input.clearHeld();
			// 3-frame delay, then switch to the next screen
			delay = 3;
			canvas.setScreen(new Transition(canvas, 0, 0, 0));
			break;
		default:
			break;
		}
	}

	// =========================================================================
	// Rendering
	// =========================================================================

	public final void paint(Graphics g) {
		int cx = GameCanvas.width >> 1;
		int cy = GameCanvas.height >> 1;
		switch (state) {
		case 0:
			// Splash screen — just background + logo
			drawBackground(g);
			// Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
			g.drawImage(logo, cx, cy, 3);
			break;
		case 1:
			// Language selection screen
			drawBackground(g);
			for (int i = 0; i < 6; i++) {
				flags.setFrame(flagOrder[i]);
				flags.setPosition(slotBounds[i].x, slotBounds[i].y);
				flags.paint(g);
			}
			// The selector's right edge meets the selected slot's horizontal centre, and its top
			// sits at the slot's vertical centre.
			selector.setFrame(confirmed);
			selector.setPosition(slotBounds[selected].centerX()
					- selector.getWidth(), slotBounds[selected].centerY());
			selector.paint(g);
			switch (state) {
			case 1:
				// Bottom bar button
				button.setFrame(1);
				button.setPosition(buttonBounds[0].x,
						buttonBounds[0].y);
				button.paint(g);
				// Frame 1 is drawn first as a base, then frame 3 when pressed or 2 when not is
				// drawn over it.
				button.setFrame(pressed[0] ? 3 : 2);
				button.setPosition(buttonBounds[0].x, buttonBounds[0].y);
				button.paint(g);
				toggle.setFrame(pressed[0] ? 6 : 17);
				toggle.setPosition(
						buttonBounds[0].centerX() - (toggle.getWidth() >> 1),
						buttonBounds[0].centerY() - (toggle.getHeight() >> 1));
				toggle.paint(g);
				break;
			}
			break;
		}
	}

	private void drawBackground(Graphics g) {
		// 0x14 is TOP | LEFT, so the background is pinned to the top-left corner.
		g.drawImage(background, 0, 0, 0x14);
	}

	// =========================================================================
	// Input handling
	// =========================================================================

	public final void handleKey(int keyCode) {
		// Ignore input during transition delay
		if (delay > 0) return;
		int kf;
		switch (state) {
		case 1:
			kf = 5;
			// Fire action 5 or raw key code -6 marks the confirm, and movement is ignored until
			// confirmSelection clears it.
			if (Input.hasAction(kf) || Input.hasKeyCode(-6)) {
				pressed[0] = true;
				confirmed = 1;
			} else if (confirmed == 0) {
				// Actions 3, 4, 1 and 2 map to moveSelection directions 0 to 3: left, right, up
				// and down in the grid.
				if (Input.hasAction(3))
					moveSelection(0);
				else if (Input.hasAction(4))
					moveSelection(1);
				else if (Input.hasAction(1))
					moveSelection(2);
				else if (Input.hasAction(2))
					moveSelection(3);
			}
			break;// Fire or soft key shortens the splash
		default:
			kf = 5;
			// This only shortens the countdown; a timer already at or below 100 is left alone.
			if ((Input.hasAction(kf) || Input.hasKeyCode(-6)) && timer > 100)
				timer = 100;
		}
	}

	/** Keys released. */
	public final void confirmSelection() {
		// Ignore input during transition delay
		if (delay > 0) return;
		int kf;
		switch (state) {
		case 1:
			kf = 5;
			// This needs the confirm from handleKey and the key still reported, so a release
			// without a prior press does nothing.
			if ((Input.hasAction(kf) || Input.hasKeyCode(-6)) && confirmed > 0 && selected > -1) {
				confirmed = 0;
				ResourceManager.setLanguage(languageCodes[selected]);
				delay = 3;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves stop at the grid edges without wrapping. For example, from slot 5, right does nothing
	 * because 5 is odd, down does nothing because 5 is not below 4, and up gives 3.
	 */
	private void moveSelection(int dir) {
		switch (dir) {
		case 0:
			if (selected > 0 && selected % 2 == 1)
				selected--;
			break;
		case 1:
			if (selected % 2 == 0)
				selected++;
			break;
		case 2:
			if (selected > 1)
				selected -= 2;
			break;
		case 3:
			if (selected < 4)
				selected += 2;
			break;
		default:
			break;
		}
	}
}
