/*
 * Runs the seasons menu. enter refreshes seasonsStore, loads config 4, and either starts in state
 * 0 with text 95 (clearing and saving settings.musicEnabled) or in state 1 with a status dialog,
 * and builds a label naming the season's three levels. update animates the dialog or, without one,
 * scrolls the label and updates the store. Each time sequence reaches state 0, update either
 * replaces the scene with pendingScreen or advances: states 0 and 2 go to 1 with a fresh message,
 * and state 1 goes to 2 and drops the dialog.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.ConfigCache;
import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.SolitaireGame;
import sk.minotra.Text;
import sk.minotra.WheelGame;
import sk.minotra.input.KeyInput;
import sk.minotra.widget.RotatingSelector;
import sk.minotra.widget.ScrollingLabel;
import sk.minotra.widget.SlidingPanel;
import sk.minotra.widget.TextPanel;

public final class MenuScreen implements Screen {
	private int state;
	private GameScreen owner;
	private Screen pendingScreen = null;
	private SlidingPanel sequence;
	private TextPanel dialog;
	private ScrollingLabel label;

	public MenuScreen(GameScreen canvas) {
		owner = canvas;
	}

	public final void enter() {
		GraphicsResources.loadImages(new int[] { 15, 13, 16 });
		GraphicsResources.loadSprites(new int[] { 1, 2, 5, 15, 3 });
		GraphicsResources.loadFont(0);
		ConfigCache.seasonsStore.refresh();
		ConfigCache.loadConfig(4);
		if (ConfigCache.settings.musicEnabled) {
			state = 0;
			ConfigCache.settings.musicEnabled = false;
			ConfigCache.loadConfig(0);
			ConfigCache.configs[0].save();
			ConfigCache.unloadConfig(0);
			dialog = new TextPanel(GraphicsResources.sprites[2], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1,
					GraphicsResources.sizes_c[0], GraphicsResources.sizes_d[0]);
			dialog.setContent(GraphicsResources.fonts[0], Text.strings.get(95), true);
		} else {
			state = 1;
			showMessage();
		}
		String message = Text.strings.get(102);
		// The season's three levels are LEVEL_ORDER entries season*3 to season*3+2, so season 1
		// uses entries 3, 4 and 5, each looked up as text 75 plus its value.
		String messageWithSeason = message + " " + Text.strings.get(75 + WheelGame.LEVEL_ORDER[ConfigCache.seasonsStore.season * 3]);
		String messageWithSeasonSuffix = messageWithSeason + Text.strings.get(103);
		String messageWithSeasonAndMonth = messageWithSeasonSuffix + " " + Text.strings.get(75 + WheelGame.LEVEL_ORDER[ConfigCache.seasonsStore.season * 3 + 1]);
		String messageWithSuffix = messageWithSeasonAndMonth + Text.strings.get(104);
		String fullMessage = messageWithSuffix + " " + Text.strings.get(75 + WheelGame.LEVEL_ORDER[ConfigCache.seasonsStore.season * 3 + 2]);
		label = new ScrollingLabel(GraphicsResources.images[16], 0);
		label.setText(GraphicsResources.fonts[0], fullMessage);
		sequence = new SlidingPanel(GraphicsResources.sprites[1]);
		sequence.setFrames(2, -1);
	}

	private void showMessage() {
		TextPanel panel;

		String message = "";
		// Store state 3 saves config 4, creating it first if needed; states 4 and 5 delete it.
		switch (ConfigCache.seasonsStore.getState()) {
		case 0:
			message = Text.strings.get(96);
			break;
		case 2:
			message = Text.strings.get(101);
			break;
		case 3:
			message = Text.strings.get(99) + " " + Text.strings.get(75 + SolitaireGame.levelIndex);
			if (!ConfigCache.configs[4].exists()) {
				ConfigCache.configs[4].create();
			}
			ConfigCache.configs[4].save();
			break;
		case 4:
			message = Text.strings.get(100);
			ConfigCache.configs[4].delete();
			break;
		case 5:
			message = Text.strings.get(98);
			ConfigCache.configs[4].delete();
			// completedLevels only grows: season 2 with completedLevels 1 sets it to 3, while
			// completedLevels 4 is left alone.
			if (ConfigCache.settings.completedLevels <= ConfigCache.seasonsStore.season) {
				ConfigCache.settings.completedLevels = ConfigCache.seasonsStore.season + 1;
				ConfigCache.loadConfig(0);
				ConfigCache.configs[0].save();
				ConfigCache.unloadConfig(0);
			}
		}
		(panel = new TextPanel(GraphicsResources.sprites[2], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1,
				GraphicsResources.sizes_c[2], GraphicsResources.sizes_d[2])).setContent(GraphicsResources.fonts[0], message, false);
		dialog = panel;
	}

	public final void leave() {
		GraphicsResources.clearCache();
		// Releases config 4, which enter loaded.
		ConfigCache.unloadConfig(4);
	}

	public final void onBack() {
		owner.requestSceneChange(0);
	}

	public final void update(long elapsed) {
		if (dialog != null) {
			dialog.animate();
		} else {
			label.scroll();
			ConfigCache.seasonsStore.update();
			// Reaching store state 3 while sequence is in state 2 hides it, so state 2 gives way
			// to state 1 and its message.
			if (ConfigCache.seasonsStore.getState() == 3 && sequence.getState() == 2) {
				sequence.hide();
			}
		}
		sequence.update();
		if (sequence.getState() == 0) {
			if (pendingScreen != null) {
				owner.replaceScene(pendingScreen);
			} else {
				switch (state) {
				case 0:
				case 2:
					state = 1;
					showMessage();
					sequence.setFrames(2, -1);
					sequence.show();
					break;
				case 1:
					state = 2;
					dialog = null;
					sequence.setFrames(2, 0);
					sequence.show();
					break;
				}
			}
		}

		((Canvas) owner).repaint();
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(GraphicsResources.color_sheme[ConfigCache.seasonsStore.season]);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (GraphicsResources.images[15] != null) {
			graphics.drawImage(GraphicsResources.images[15], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
		} else {
			ConfigCache.seasonsStore.paint(graphics);
		}
		RotatingSelector.paintBackground(graphics);
		sequence.paint(graphics);
		label.paint(graphics);
		ConfigCache.seasonsStore.drawBoard(graphics);
		if (dialog != null) {
			dialog.paint(graphics);
		}
	}

	public final void keyPressed(int key) {
		switch (state) {
		case 0:
		case 1:
			// Keys other than fire or select do nothing while a dialog is up.
			if (!KeyInput.matchesAction(5, key) && !KeyInput.isSelectKey(key)) {
				break;
			}
			// Store state 3 starts the seasons level before the game screen is queued; other
			// states queue nothing and only close the dialog.
			switch (ConfigCache.seasonsStore.getState()) {
			case 3:
				ConfigCache.seasonsState.startLevel();
				pendingScreen = new sk.minotra.screens.GameScreen(owner);
				break;
			case 4:
			case 5:
				pendingScreen = new GameMenu(owner, 3);
				break;
			}
			// dialog is non-null here, set in enter or showMessage for states 0 and 1.
			dialog.stopScroll();
			sequence.hide();
			return;
		case 2:
			// Back queues GameMenu 3; every other key goes to the store.
			if (KeyInput.isBackKey(key)) {
				sequence.hide();
				pendingScreen = new GameMenu(owner, 3);
			} else {
				ConfigCache.seasonsStore.onKey(key);
			}
			break;
		}
	}
}
