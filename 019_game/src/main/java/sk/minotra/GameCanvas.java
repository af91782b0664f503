/*
 * Runs the game on a full-screen canvas. The constructor wires KeyInput, loads the music, resets a
 * GameScene and starts a thread on run, which updates the scene once at least 40 ms have passed.
 * paint clears to black and hands drawing to the scene. hideNotify and showNotify toggle the
 * suspended flag.
 */
package sk.minotra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.game.GameScene;
import sk.minotra.game.Scene;
import sk.minotra.sound.SoundPlayer;
import sk.minotra.util.KeyInput;

/**
 * The game's canvas, designed for 240x320. Its loop updates the scene every 40 ms; the scene
 * repaints itself. Keys go to KeyInput first, then to the scene.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int screenWidth, screenHeight;
	private static Thread gameThread = null;
	private long lastFrameTime = 0;
	// set by the system's hideNotify, cleared by showNotify
	private boolean suspended = false;
	private Scene scene;
	public static SoundPlayer sound = null;
	static {
		String size = "240x320";
		// The text before the x gives 240 and the text after it gives 320; paint replaces both
		// with the real size.
		screenWidth = Integer.parseInt(size.substring(0, size.indexOf("x")));
		screenHeight = Integer.parseInt(size.substring(size.indexOf("x") + 1));
	}

	public GameCanvas() {
		setFullScreenMode(true);
		KeyInput.canvas = this;
		KeyInput.reset();
		sound = new SoundPlayer(1);
		sound.load(Sounds.MUSIC_FILES, Sounds.MUSIC_TYPES, Sounds.MUSIC_FLAGS);
		scene = new GameScene(this);
		scene.reset();
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void run() {
		// The loop stops once gameThread holds any other thread.
		while (Thread.currentThread() == gameThread) {
			long now = System.currentTimeMillis();
			// Seeding on the first pass keeps the first update from receiving the whole clock
			// value.
			if (lastFrameTime == 0) {
				lastFrameTime = now;
			}
			if (now - lastFrameTime >= 40) {
				// The real gap is passed, for example 50 if the sleep overran.
				scene.update(now - lastFrameTime);
				lastFrameTime = now;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void paint(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		scene.paint(g);
	}

	public final void hideNotify() {
		// Repeated calls stop the sound and pause the scene only once.
		if (suspended)
			return;
		suspended = true;
		sound.stopAll();
		scene.pauseGame();
	}

	public final void showNotify() {
		if (!suspended)
			return;
		suspended = false;
		repaint();
	}

	public final boolean isSuspended() {
		return suspended;
	}

	public final void keyPressed(int keyCode) {
		KeyInput.press(keyCode);
		scene.onKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		KeyInput.release(keyCode);
	}
}
