/*
 * Runs the in-play screen: enter loads assets, picks the progress object for
 * SolitaireGame.levelFlag, builds the widgets and starts in state 3 if that progress is busy, else
 * in state 0. State 0 is play with the button selector, 1 a one-time dialog after the level is
 * done, 2 an overlay with a bubble, animated sprite and spawned effects once getEndState returns
 * 1, and 3 passes keys and time only to progress. Transitions from keys and update first set
 * nextState and hide sequence, and update calls setState(nextState) once sequence reports state 0.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.ConfigCache;
import sk.minotra.GraphicsResources;
import sk.minotra.GameConstants;
import sk.minotra.SolitaireGame;
import sk.minotra.SpriteEffects;
import sk.minotra.Text;
import sk.minotra.input.KeyInput;
import sk.minotra.util.Rng;
import sk.minotra.widget.LabelPanel;
import sk.minotra.widget.RotatingSelector;
import sk.minotra.widget.ScrollingLabel;
import sk.minotra.widget.SlidingPanel;
import sk.minotra.widget.TextPanel;

public final class GameScreen implements Screen {
	/**
	 * The canvas class of the same simple name, written in full so it does not clash with this
	 * class.
	 */
	private sk.minotra.GameScreen owner;
	private int state;
	private int nextState;
	private SlidingPanel sequence;
	private TextPanel dialog;
	private ScrollingLabel label;
	private LabelPanel bubble;
	private RotatingSelector buttons;
	private SolitaireGame progress;
	/**
	 * Milliseconds left before sprite 16 advances a frame in state 2; nudgeTimer likewise counts
	 * down to the next effect spawn.
	 */
	private int blinkTimer;
	private int frame;
	private int nudgeTimer;

	public GameScreen(sk.minotra.GameScreen canvas) {
		owner = canvas;
	}

	public final void enter() {
		sk.minotra.GameScreen.audio.stopAll();
		owner.requestSceneChange(GameConstants.state);

		GraphicsResources.loadImages(new int[] { 13, 33, 34, 35, 16, 36 });
		GraphicsResources.loadSprites(new int[] { 1, 2, 0, 13, 14, 8, 3, 12 });
		GraphicsResources.loadSprites(new int[] { 9 });
		GraphicsResources.loadSprites(new int[] { 62, 58, 56, 60, 54 });
		GraphicsResources.loadSprites(new int[] { 63, 59, 57, 61, 55 });
		GraphicsResources.loadSprites(new int[] { 16, 17, 18, 19, 20, 21, 22 });

		SpriteEffects.init();
		blinkTimer = 0;
		frame = 0;
		nudgeTimer = 0;
		GraphicsResources.loadFont(0);
		GraphicsResources.loadFont(1);
		// Only values 0, 1 and 2 assign progress, which is read right below, so the first entry
		// needs one of them.
		switch (SolitaireGame.levelFlag) {
		case 0:
			progress = ConfigCache.quickplayState;
			break;
		case 1:
			progress = ConfigCache.calendarState;
			break;
		case 2:
			progress = ConfigCache.seasonsState;
			break;
		}
		label = new ScrollingLabel(GraphicsResources.images[16], 0);
		label.setText(GraphicsResources.fonts[0], Text.strings.get(75 + SolitaireGame.levelIndex));
		sequence = new SlidingPanel(GraphicsResources.sprites[1]);
		bubble = new LabelPanel(GraphicsResources.sprites[0], sk.minotra.GameScreen.screenWidth >> 1, 2 * sk.minotra.GameScreen.screenHeight / 3);

		// Selector position: sprite 1's width less half of sprite 13's, so 120 and 40 give 100;
		// the height is the screen height less sizes_b[5].
		int buttonW = ((Layer) GraphicsResources.sprites[1]).getWidth() - (((Layer) GraphicsResources.sprites[13]).getWidth() >> 1);
		int buttonH = sk.minotra.GameScreen.screenHeight - GraphicsResources.sizes_b[5];
		buttons = new RotatingSelector(GraphicsResources.sprites[13], GraphicsResources.sprites[14], buttonW, buttonH);
		// Entry 2 (lockDrag in keyPressed) is offered only once the level is done; update adds it
		// too when levelDone first appears.
		if (progress.levelDone) {
			buttons.setOrder(new int[] { 0, 1, 3, 2 });
		} else {
			buttons.setOrder(new int[] { 0, 1, 3 });
		}
		if (progress.isBusy()) {
			setState(3);
		} else {
			setState(0);
		}
	}

	public final void leave() {
		GraphicsResources.clearCache();
	}

	public final void onBack() {
		setState(4);
	}

	/**
	 * Case 4 returns before state is stored because the scene is already replaced; case 5 stores
	 * 5, which has no branch in update's switch.
	 */
	private void setState(int newState) {
		switch (newState) {
		case 0:
			sequence.setFrames(5, 4);
			sequence.show();
			break;
		case 1:
			dialog = new TextPanel(GraphicsResources.sprites[2], sk.minotra.GameScreen.screenWidth >> 1, sk.minotra.GameScreen.screenHeight >> 1,
					GraphicsResources.sizes_c[2], GraphicsResources.sizes_d[2]);
			dialog.setContent(GraphicsResources.fonts[0], Text.strings.get(41), false);
			sequence.setFrames(2, 1);
			sequence.show();
			break;
		case 2:
			bubble.setText(GraphicsResources.fonts[0], Text.strings.get(38));
			sequence.setFrames(2, -1);
			sequence.show();
			break;
		case 3:
			sequence.setFrames(2, -1);
			sequence.show();
			break;
		case 4:
			sk.minotra.GameScreen.audio.stopAll();
			owner.requestSceneChange(0);
			owner.replaceScene(new GameMenu(owner, 22));
			return;
		case 5:
			sk.minotra.GameScreen.audio.stopAll();
			owner.requestSceneChange(0);
			owner.replaceScene(new GameMenu(owner, 25));
			break;
		}

		state = newState;
	}

	public final void update(long elapsed) {
		switch (state) {
		default:
			break;
		case 0:
			buttons.animate();
			progress.update(elapsed);
			// An end state of 1 takes priority; otherwise the first frame that sees levelDone
			// without flagO opens the dialog, and setting flagO keeps that to once.
			if (SolitaireGame.getEndState() == 1) {
				nextState = 2;
				sequence.hide();
			} else if (progress.levelDone && !progress.flagO) {
				sequence.hide();
				nextState = 1;
				buttons.setOrder(new int[] { 0, 1, 3, 2 });
				progress.flagO = true;
			}
			break;
		case 1:
			dialog.animate();
			break;
		case 2:
			long dt = elapsed;
			GameScreen self = this;
			bubble.animate();
			SpriteEffects.update();
			// Elapsed milliseconds are subtracted; at zero the timer resets to 160 and the frame
			// index advances, wrapping to 0 at the raw frame count, so a 4-frame sprite cycles 0
			// to 3.
			self.blinkTimer = (int) (self.blinkTimer - dt);
			if (self.blinkTimer <= 0) {
				self.blinkTimer = 160;
				Sprite sprite;
				if ((sprite = GraphicsResources.sprites[16]) != null && ++self.frame >= sprite.getRawFrameCount()) {
					self.frame = 0;
				}
			}
			self.nudgeTimer = (int) (self.nudgeTimer - dt);
			if (self.nudgeTimer <= 0) {
				// The spawn point starts at the screen's quarter point and adds randomFraction of
				// half the size, so on a 240-pixel width x is 60 plus randomFraction(120).
				int spawnX = sk.minotra.GameScreen.screenWidth >> 2;
				int spawnY = sk.minotra.GameScreen.screenHeight >> 2;
				SpriteEffects.spawn(1, spawnX + SpriteEffects.randomFraction(spawnX << 1), spawnY + SpriteEffects.randomFraction(spawnY << 1));
				// The next spawn comes 640 ms plus Rng.randomInt(1280) later.
				self.nudgeTimer = 640 + Rng.randomInt(1280);
			}
			break;
		case 3:
			progress.update(elapsed);
			break;
		}

		// sequence must be updated every frame, since the switch to nextState waits on it reaching
		// state 0.
		sequence.update();
		if (sequence.getState() == 0) {
			setState(nextState);
		}

		((Canvas) owner).repaint();
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(GraphicsResources.color_sheme[GraphicsResources.season_id]);
		graphics.fillRect(0, 0, sk.minotra.GameScreen.screenWidth, sk.minotra.GameScreen.screenHeight);
		if (GraphicsResources.images[33] != null) {
			// With soundEnabled image 33 is drawn once centered (anchor 3); otherwise it is tiled
			// down the left edge with top-left anchor 20, one copy per image height.
			if (ConfigCache.settings.soundEnabled) {
				graphics.drawImage(GraphicsResources.images[33], sk.minotra.GameScreen.screenWidth >> 1, sk.minotra.GameScreen.screenHeight >> 1, 3);
			} else {
				Image image = GraphicsResources.images[33];
				for (int i1 = 0; i1 < sk.minotra.GameScreen.screenHeight; i1 += image.getHeight()) {
					graphics.drawImage(image, 0, i1, 20);
				}
			}
		}
		progress.paint(graphics);
		buttons.paint(graphics);
		RotatingSelector.paintBackground(graphics);
		sequence.paint(graphics);
		label.paint(graphics);

		Graphics canvasGraphics = graphics;
		Image hud = GraphicsResources.images[16];
		Sprite digit = GraphicsResources.sprites[8];
		// The HUD draws two 8-tile strips, one starting 10 px from the left and one ending 10 px
		// from the right edge.
		int leftX = 10;
		int rightX = sk.minotra.GameScreen.screenWidth - 10 - 8 * ((Layer) digit).getWidth();
		// Shift binds looser than minus, so this is (hudHeight - digitHeight) / 2, and 30 and 10
		// give 10.
		int rowY = hud.getHeight() - ((Layer) digit).getHeight() >> 1;
		for (int tile = 0; tile < 8; tile++) {
			if (tile == 0) {
				digit.setFrame(0);
			} else if (tile == 7) {
				digit.setFrame(2);
			} else {
				digit.setFrame(1);
			}
			digit.setPosition(leftX, rowY);
			digit.paint(canvasGraphics);
			digit.setPosition(rightX, rowY);
			digit.paint(canvasGraphics);
			leftX += ((Layer) digit).getWidth();
			rightX += ((Layer) digit).getWidth();
		}
		// After the loop leftX is one strip past its start, so subtracting half a strip centers
		// the text: tile width 10 moves leftX from 10 to 90, and the text centers at 50.
		GraphicsResources.fonts[1].drawText(canvasGraphics, Integer.toString(SolitaireGame.score).toCharArray(), leftX - (8 * ((Layer) digit).getWidth() >> 1),
				hud.getHeight() >> 1, 3);
		GraphicsResources.fonts[1].drawText(canvasGraphics, MenuScreen2.formatTime(SolitaireGame.elapsed / 1000).toCharArray(), rightX - (8 * ((Layer) digit).getWidth() >> 1),
				hud.getHeight() >> 1, 3);

		if (state == 2) {
			Graphics overlay = graphics;
			GameScreen self = this;
			bubble.paint(overlay);
			overlay.setClip(0, 0, sk.minotra.GameScreen.screenWidth, sk.minotra.GameScreen.screenHeight);
			Sprite sprite1;
			if ((sprite1 = GraphicsResources.sprites[16]) != null) {
				sprite1.setPosition(sk.minotra.GameScreen.screenWidth - ((Layer) sprite1).getWidth() >> 1, sk.minotra.GameScreen.screenHeight - ((Layer) sprite1).getHeight() >> 1);
				sprite1.setFrame(self.frame);
				sprite1.paint(overlay);
			}
			SpriteEffects.render(overlay, 0, 0);
		}
		if (dialog != null) {
			dialog.paint(graphics);
		}
	}

	public final void keyPressed(int key) {
		switch (state) {
		case 0:
			if (KeyInput.isSelectKey(key)) {
				if (progress.paused) {
					progress.paused = false;
				}
				switch (buttons.getState()) {
				case 0:
				case 3:
					buttons.start();
					return;
				case 1:
				case 2:
					buttons.stop();
					break;
				}
				return;
			}
			if (KeyInput.isBackKey(key)) {
				sequence.hide();
				nextState = 4;
				return;
			}
			// While the selector is active, keys go to it; fire on a key it leaves unhandled runs
			// the current entry and stops it. Otherwise keys reach progress.
			if (buttons.getState() != 0) {
				if (!buttons.handleKey(key) && KeyInput.matchesAction(5, key)) {
					switch (buttons.getCurrent()) {
					case 0:
						progress.flushQueue();
						break;
					case 1:
						progress.findHint();
						// Using a hint sets unlocked once and persists settings through config 0's
						// load, save and unload sequence.
						if (!ConfigCache.settings.unlocked) {
							ConfigCache.settings.unlocked = true;
							ConfigCache.loadConfig(0);
							ConfigCache.configs[0].save();
							ConfigCache.unloadConfig(0);
						}
						break;
					case 2:
						progress.lockDrag();
						break;
					case 3:
						progress.reset();
						break;
					}
					buttons.stop();
					return;
				}
				return;
			}
			progress.onKey(key);
			return;
		case 1:
			// Select also locks dragging before closing; both keys fall through to hide sequence
			// and return to state 0, and other keys are ignored.
			if (KeyInput.isSelectKey(key)) {
				progress.lockDrag();
				dialog.stopScroll();
			} else if (KeyInput.isBackKey(key)) {
				dialog.stopScroll();
			} else {
				return;
			}
			break;
		case 2:
			if (!KeyInput.isSelectKey(key) && !KeyInput.matchesAction(5, key)) {
				return;
			}
			// Only select or fire leave the end overlay: the level's score and seconds are
			// recorded and saved before moving to state 5.
			ConfigCache.settings.recordTimed(SolitaireGame.levelIndex, SolitaireGame.score, SolitaireGame.elapsed / 1000);
			ConfigCache.loadConfig(0);
			ConfigCache.configs[0].save();
			ConfigCache.unloadConfig(0);
			sequence.hide();
			nextState = 5;
			return;
		case 3:
			// Every key reaches progress first; only select or fire also return to state 0.
			progress.onKey(key);
			if (!KeyInput.isSelectKey(key) && !KeyInput.matchesAction(5, key)) {
				return;
			}
			break;
		default:
			return;
		}
		sequence.hide();
		nextState = 0;
	}
}
