package sk.minotra.screens;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of the canvas's screen stack. The canvas enters a screen when it is pushed and leaves
 * it when it is replaced, calls onBack when the game resumes after a pause, updates every screen on
 * the stack each frame, paints them bottom to top and gives released keys to the top one.
 */
public interface Screen {
	public void enter();

	public void leave();

	public void onBack();

	public void update(long elapsed);

	public void paint(Graphics graphics);

	public void keyPressed(int key);
}
