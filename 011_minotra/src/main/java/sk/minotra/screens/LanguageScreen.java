/*
 * Shows image 2 for 3 seconds, or until a key, then a two-column grid of five language images with
 * a pointer bouncing over the selected cell. Fire sets the language at the same index in
 * languageCodes, reloads text and shows image 4 for 3 seconds or until a key, after which
 * GameMenu(owner, 1) replaces this scene.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.Text;
import sk.minotra.input.KeyInput;
import sk.minotra.util.Rect;

public final class LanguageScreen implements Screen {
	private GameScreen owner;
	private int state;
	private int timer;
	private static int[] optionIds = { 5, 6, 7, 8, 9 };
	/**
	 * Index i names the language shown by image optionIds[i]; both arrays must keep the same
	 * length and order.
	 */
	private static String[] languageCodes = { "en", "de", "fr", "es", "pt" };
	private Rect[] cells = new Rect[optionIds.length];
	private int selected;
	private int offset;
	private int maxOffset;
	private int step;

	public LanguageScreen(GameScreen canvas) {
		owner = canvas;
	}

	public final void enter() {
		GraphicsResources.loadImages(new int[] { 2, 4, 1 });
		GraphicsResources.loadImages(optionIds);
		setState(0);
	}

	public final void leave() {
		GraphicsResources.clearCache();
	}

	public final void onBack() {
	}

	private void setState(int newState) {
		switch (newState) {
		case 0:
			timer = 3000;
			break;
		case 1: {
			LanguageScreen self = this;
			int width = GraphicsResources.images[5].getWidth();
			int height = GraphicsResources.images[5].getHeight();
			// Spare width splits into three gaps and spare height into four for three rows, so
			// width 240 and cell width 100 give gap 13, with cells at x 13 and 126.
			int gap = (GameScreen.screenWidth - (width << 1)) / 3;
			int rowGap = (GameScreen.screenHeight - height * 3) / 4;
			for (int index = 0; index < optionIds.length; index++) {
				self.cells[index] = new Rect(gap + index % 2 * (width + gap), rowGap + index / 2 * (height + rowGap), width, height);
			}
			self.offset = 0;
			// offset is in 1/256 pixel units; a 16-pixel pointer gives step 64 and maxOffset 512,
			// a bounce of 0 to 2 pixels.
			self.step = GraphicsResources.images[1].getWidth() << 2;
			self.maxOffset = self.step << 3;
			selected = 0;
		}
			break;
		case 2:
			timer = 3000;
			break;
		}

		state = newState;
	}

	public final void update(long elapsed) {
		switch (state) {
		case 0:
			timer = (int) (timer - elapsed);
			if (timer <= 0) {
				setState(1);
			}
			break;
		case 1:
			offset += step;
			// step flips sign at either end so offset moves back and forth each frame.
			if (offset <= 0 || offset >= maxOffset) {
				step = -step;
			}
			((Canvas) owner).repaint();
			break;
		case 2:
			timer = (int) (timer - elapsed);
			if (timer <= 0) {
				owner.replaceScene(new GameMenu(owner, 1));
			}
			break;
		}
	}

	public final void paint(Graphics graphics) {
		switch (state) {
		case 0:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.drawImage(GraphicsResources.images[2], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
			break;
		case 1:
			graphics.setColor(16047506);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			for (int i = 0; i < optionIds.length; i++) {
				graphics.drawImage(GraphicsResources.images[optionIds[i]], cells[i].x, cells[i].y, 20);
			}
			// The pointer's top-left sits at the cell center plus offset/256 on both axes.
			graphics.drawImage(GraphicsResources.images[1], cells[selected].centerX() + (offset >> 8), cells[selected].centerY() + (offset >> 8), 20);
			break;
		case 2:
			graphics.drawImage(GraphicsResources.images[4], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
			break;
		}

	}

	public final void keyPressed(int key) {
		switch (state) {
		case 0:
			setState(1);
			break;
		case 1: {
			LanguageScreen self = this;
			if (KeyInput.matchesAction(3, key)) {
				// Moves stay inside the grid: right only from an even index that has a neighbor,
				// so 4 cannot move right, and down only from indices 0 to 2.
				if (self.selected % 2 == 1) {
					self.selected--;
					return;
				}
			} else if (KeyInput.matchesAction(4, key)) {
				if (self.selected % 2 == 0 && self.selected < optionIds.length - 1) {
					self.selected++;
					return;
				}
			} else if (KeyInput.matchesAction(1, key)) {
				if (self.selected / 2 > 0) {
					self.selected -= 2;
					return;
				}
			} else if (KeyInput.matchesAction(2, key)) {
				if (self.selected / 2 < 2 && self.selected < optionIds.length - 2) {
					self.selected += 2;
					return;
				}
			} else if (KeyInput.matchesAction(5, key)) {
				Text.setLanguage(languageCodes[self.selected]);
				Text.reload();
				self.setState(2);
				((Canvas) owner).repaint();
			}
			break;
		}
		case 2:
			owner.replaceScene(new GameMenu(owner, 1));
			break;
		}
	}
}
