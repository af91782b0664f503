package sk.minotra.game;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on MainCanvas's stack. The canvas updates and paints every screen, bottom to top, and
 * hands keys and the system's pause and resume to the top one.
 */
public interface Screen {
	public void init();

	/**
	 * delta is the time since the last update, in milliseconds.
	 */
	public void update(long delta);

	public void paint(Graphics g);

	public void keyPressed(int keyCode);

	public void keyReleased(int keyCode);

	public void pauseGame();

	public void resumeGame();
}
