/*
 * Defines the calls a host makes to its active screen: lifecycle, per-frame update and paint, and
 * input.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Graphics;

public interface Screen {

	void update(long delta);

	void paint(Graphics g);

	// event methods
	void pointerPressed(int x, int y);
	
	void pointerReleased(int x, int y);
	
	void fire();

	void hide();
	
	void show();

	void pause();

	void resume();
}
