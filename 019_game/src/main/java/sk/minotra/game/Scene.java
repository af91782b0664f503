package sk.minotra.game;

import javax.microedition.lcdui.Graphics;

/**
 * The game on GameCanvas. The canvas resets it once, updates and paints it, and hands it the keys
 * and the system's pause.
 */
public interface Scene {
	public void reset();

	/**
	 * elapsed is the time since the last update, in milliseconds.
	 */
	public void update(long elapsed);

	public void paint(Graphics g);

	public void onKey(int keyCode);

	public void pauseGame();
}
