/*
 * Keeps a field of snowflakes, each with its own position, size and two countdowns. During its
 * white phase a flake falls and scrolls; afterwards it only scrolls until its total countdown ends
 * or it leaves the bottom, and then it respawns. init must run first, since it sizes the arrays
 * that update and draw loop over. The mory flag chooses where flakes respawn and which flakes are
 * painted.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.util.Rng;

public final class Snow {
	private int[] drawX_snow;
	private int[] drawY_snow;
	private int[] timerSnowWhite;
	private int[] timerSnowTotal;
	private int[] timerSnowSize;
	private int numSnow = 0;
	private int timeSnowWhiteMin = 0;
	private int timeSnowWhiteMax = 0;
	private int drawSnowStartY = 0;
	private int drawSnowEndY = 0;
	private int drawSnowMinSize = 0;
	private int drawSnowMaxSize = 0;

	public final void init() {
		// Larger screens get more flakes: 100, 80 or 60.
		if ((MainCanvas.screenWidth >= 360) && (MainCanvas.screenHeight >= 640))
			numSnow = 100;
		else if ((MainCanvas.screenWidth >= 240) && (MainCanvas.screenHeight >= 260))
			numSnow = 80;
		else
			numSnow = 60;

		drawX_snow = new int[numSnow];
		drawY_snow = new int[numSnow];
		timerSnowWhite = new int[numSnow];
		timerSnowTotal = new int[numSnow];
		timerSnowSize = new int[numSnow];
		// Sizes scale with screen height: 640 pixels gives a maximum of 3 and a minimum of 1,
		// while 320 pixels is raised to 2 and 1.
		drawSnowMaxSize = MainCanvas.screenHeight / 180;
		if (drawSnowMaxSize < 2)
			drawSnowMaxSize = 2;
		drawSnowMinSize = MainCanvas.screenHeight / 360;
		if (drawSnowMinSize < 1)
			drawSnowMinSize = 1;
		if (drawSnowMinSize > drawSnowMaxSize)
			drawSnowMinSize = drawSnowMaxSize;
		timeSnowWhiteMin = 500;
		timeSnowWhiteMax = 3000;
		// Flakes may start up to one screen height above the top, so they drift in over time.
		drawSnowStartY = -MainCanvas.screenHeight;
		drawSnowEndY = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 2);

		for (int j = 0; j < numSnow; ++j) {
			drawX_snow[j] = Rng.randomInt(MainCanvas.screenWidth);
			drawY_snow[j] = drawSnowStartY + Rng.randomInt(MainCanvas.screenHeight - drawSnowStartY);
			timerSnowWhite[j] = timeSnowWhiteMin + Rng.randomInt(timeSnowWhiteMax - timeSnowWhiteMin);
			// The total countdown starts at 1000 or more and only runs after the white phase, so
			// it stays positive throughout that phase.
			timerSnowTotal[j] = (timeSnowWhiteMin << 1) + Rng.randomInt(timeSnowWhiteMax - timeSnowWhiteMin);
			if ((MainCanvas.screenWidth >= 176) && (MainCanvas.screenHeight >= 200)) {
				// Size is the minimum plus randomInt of the maximum, e.g. 1 + randomInt(3) on a
				// 640-pixel screen; small screens get single pixels.
				timerSnowSize[j] = drawSnowMinSize + Rng.randomInt(drawSnowMaxSize);
				if (timerSnowSize[j] < 1)
					timerSnowSize[j] = 1;
			} else {
				timerSnowSize[j] = 1;
			}
		}
	}

	/**
	 * currentTime is subtracted from the countdowns, so it acts as elapsed time; dsX is a scroll
	 * offset added to every flake.
	 */
	public final void update(long currentTime, int dsX, int mory) {
		// Own fall speed: one pixel per update for each 320 pixels of screen height, at least 1.
		int ds = MainCanvas.screenHeight / 320;
		if (ds < 1)
			ds = 1;
		for (int j = 0; j < numSnow; ++j) {
			if (timerSnowWhite[j] > 0) {
				timerSnowWhite[j] -= currentTime;
				drawY_snow[j] += dsX + ds;
			} else {
				timerSnowTotal[j] -= currentTime;
				drawY_snow[j] += dsX;
			}

			if ((drawY_snow[j] > MainCanvas.screenHeight + timerSnowSize[j]) || (timerSnowTotal[j] <= 0)) {
				drawX_snow[j] = Rng.randomInt(MainCanvas.screenWidth);
				// With mory 0, respawns land between one screen above the top and three quarters
				// down; otherwise anywhere on screen.
				if (mory == 0)
					drawY_snow[j] = drawSnowStartY + Rng.randomInt(drawSnowEndY - drawSnowStartY);
				else
					drawY_snow[j] = Rng.randomInt(MainCanvas.screenHeight);

				timerSnowWhite[j] = timeSnowWhiteMin + Rng.randomInt(timeSnowWhiteMax - timeSnowWhiteMin);
				timerSnowTotal[j] = (timeSnowWhiteMin << 1) + Rng.randomInt(timeSnowWhiteMax - timeSnowWhiteMin);
				if ((MainCanvas.screenWidth >= 176) && (MainCanvas.screenHeight >= 200)) {
					timerSnowSize[j] = drawSnowMinSize + Rng.randomInt(drawSnowMaxSize);
					if (timerSnowSize[j] < 1)
						timerSnowSize[j] = 1;
				} else {
					timerSnowSize[j] = 1;
				}
			}
		}
	}

	public final void draw(Graphics g, int mory, int tx, int ty) {
		g.setColor(0x00ffffff);
		for (int j = 0; j < numSnow; ++j) {
			// Only flakes fully inside the screen vertically are drawn.
			if (drawY_snow[j] - timerSnowSize[j] >= 0 && drawY_snow[j] + timerSnowSize[j] <= MainCanvas.screenHeight) {
				boolean draw = false;
				// mory 0 draws only flakes in their white phase; other values draw every flake
				// whose total countdown is still positive, which includes those.
				if (mory == 0) {
					if (timerSnowWhite[j] > 0)
						draw = true;
				} else {
					if (timerSnowTotal[j] > 0)
						draw = true;
				}
				if (draw) {
					// Size 1 is drawn as one pixel; larger flakes are filled circles centred on
					// the position.
					if (timerSnowSize[j] == 1) {
						g.fillRect(drawX_snow[j] + tx, drawY_snow[j] + ty, timerSnowSize[j], timerSnowSize[j]);
					} else {
						g.fillArc(drawX_snow[j] - (timerSnowSize[j] >> 1) + tx, drawY_snow[j] - (timerSnowSize[j] >> 1) + ty, timerSnowSize[j], timerSnowSize[j], 0, 360);
					}
				}
			}
		}
	}
}
