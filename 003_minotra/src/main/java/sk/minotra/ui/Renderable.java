package sk.minotra.ui;

import javax.microedition.lcdui.Graphics;

/** Defines rendering interface for a renderable object in UI system. */
public interface Renderable {
	public void update(long dt);
	/**
	 * Draws onto the MIDP lcdui Graphics context the caller passes in.
	 */
	public void paint(Graphics g);
	public void setSize(int width, int height);
	public void pointerPressed(int x, int y);
	public void pointerReleased(int x, int y);
	public void hide();
	public void show();
    public void reset();
}
