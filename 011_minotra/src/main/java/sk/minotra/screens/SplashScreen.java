/*
 * Shows image 2 on white and quits the application once its 3-second timer runs out. With
 * debugMode on and a locale set, it also shows a bubble with text 4, a sliding panel and a
 * bouncing pointer, and waits 5 seconds instead. In that case fire or select calls quitToUrl with
 * the locale, and back quits at once.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.MainMidlet;
import sk.minotra.Text;
import sk.minotra.input.KeyInput;
import sk.minotra.widget.LabelPanel;
import sk.minotra.widget.SlidingPanel;

public final class SplashScreen implements Screen {
	private GameScreen owner;
	private int timer;
	private LabelPanel bubble = null;
	private SlidingPanel sequence = null;
	private int offset;
	private int maxOffset;
	private int step;

	public SplashScreen(GameScreen canvas) {
		owner = canvas;
	}

	public final void enter() {
		GameScreen.audio.stopAll();

		GraphicsResources.loadImages(new int[] { 2 });
		GraphicsResources.loadSprites(new int[] { 1 });
		timer = 3000;
		if (GameScreen.debugMode && GameScreen.locale != null) {
			GraphicsResources.loadImages(new int[] { 1 });
			offset = 0; 
			// offset is in 1/256 pixel units and bounces between 0 and eight steps.
			step = GraphicsResources.images[1].getWidth() << 2;
			maxOffset = step << 3;
			GraphicsResources.loadSprites(new int[] { 0 });
			GraphicsResources.loadFont(0);
			
			bubble = new LabelPanel(GraphicsResources.sprites[0], GameScreen.screenWidth >> 1, ((Layer) GraphicsResources.sprites[0]).getHeight());
			bubble.setText(GraphicsResources.fonts[0], Text.strings.get(4));
			sequence = new SlidingPanel(GraphicsResources.sprites[1]);
			sequence.setFrames(-1, 3);
			sequence.show();
			timer = 5000;
		}
	}

	public final void leave() {
		GraphicsResources.clearCache();
	}

	public final void onBack() {
	}

	public final void update(long elapsed) {
		// quitApp is called on every update once the timer is at or below zero.
		timer = (int) (timer - elapsed);
		if (timer <= 0) {
			MainMidlet.quitApp();
		}
		if (sequence != null) {
			sequence.update();
		}
		if (bubble != null) {
			bubble.animate();
		}
		// Without the debug branch step is 0, so offset stays 0.
		offset += step;
		if (offset <= 0|| offset >= maxOffset) {
			step = -step;
		}
		((Canvas) owner).repaint();
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.drawImage(GraphicsResources.images[2], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
		if (bubble != null) {
			bubble.paint(graphics);
		}
		if (sequence != null) {
			sequence.paint(graphics);
		}
		// The pointer appears only while the bubble reports state 2, near its lower-right corner:
		// width/5 left of the right edge and height/3 above the bottom, plus offset/256.
		if (bubble != null && bubble.getState() == 2) {
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.drawImage(GraphicsResources.images[1], bubble.bounds.right() - bubble.bounds.width / 5 + (offset >> 8), bubble.bounds.bottom()
					- bubble.bounds.height / 3+ (offset >> 8), 20);
		}
	}

	public final void keyPressed(int key) {
		// bubble and sequence are non-null only when the debug branch ran, so both key actions
		// need it.
		if (KeyInput.matchesAction(5, key) || KeyInput.isSelectKey(key)) {
			if (bubble != null) {
				MainMidlet.instance.quitToUrl(GameScreen.locale);
			}
		} else if (KeyInput.isBackKey(key) && sequence != null) {
			MainMidlet.quitApp();
		}
	}
}
