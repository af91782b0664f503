package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

/**
 * The coin on the road. It waits above the screen while timer runs; then GameScreen scrolls rect
 * down with the road and collects or respawns it. A respawn puts it in a random lane with a new
 * wait.
 */
public final class Pickups {
	public int timer = 0;
	/** Coins paid when the car picks it up. */
	public int value = 10;
	public Rect rect;
	private Sprite sprite;
	private int[] lanes;

	public final void init(Sprite coin, int[] laneX) {
		sprite = coin;
		lanes = laneX;
		rect = new Rect(0, 0, coin.getWidth(), coin.getHeight());
		respawn();
	}

	/**
	 * Waits 1000 to 2999 ms, centred on one of the lanes just above the screen.
	 */
	public final void respawn() {
		rect.x = lanes[Rng.randomInt(lanes.length)] - (rect.width >> 1);
		rect.y = -rect.height;
		timer = 1000 + Rng.randomInt(2000);
	}

	public final void paint(Graphics g, int dx, int dy) {
		if (timer <= 0) {
			sprite.setFrame(0);
			sprite.setPosition(rect.x + dx, rect.y + dy);
			sprite.paint(g);
		}
	}
}
