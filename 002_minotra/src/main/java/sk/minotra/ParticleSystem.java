/*
 * Animates 100 white dots kept in parallel arrays indexed by particle. init sizes every field from
 * the current MainCanvas screen size, update moves and respawns dots, and draw paints the visible
 * ones. A dot falls faster while its first timer lasts. Its second timer counts down only after
 * that, and the dot respawns when the second timer runs out or the dot passes the bottom.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.core.RandomSource;

// Particle system of falling white dots
public final class ParticleSystem {
	// Parameters set in init()
	private int minTimer = 0;
	private int maxTimer = 0;
	private int startY = 0;
	private int resetY = 0;
	private int minSize = 0;
	private int maxSize = 0;
	private int[] xs = new int[100]; // particle X positions
	private int[] ys = new int[100]; // particle Y positions
	private int[] timerA = new int[100]; // first phase timer, particle falls faster
	private int[] timerB = new int[100]; // second phase timer, particle respawns when it runs out
	private int[] sizes = new int[100]; // particle size

	public final void init() {
		// For a height of 240, maxSize is 1 raised to 2 and minSize is 0 raised to 1. minSize
		// never exceeds maxSize.
		maxSize = MainCanvas.screenHeight / 180;
		if (maxSize < 2) maxSize = 2;
		minSize = MainCanvas.screenHeight / 360;
		if (minSize < 1) minSize = 1;
		if (minSize > maxSize) minSize = maxSize;
		minTimer = 500;
		maxTimer = 3000;
		startY = -MainCanvas.screenHeight;
		// In mode 0, dots respawn between -screenHeight and three quarters down the screen, for
		// example -240 to 180 for height 240.
		resetY = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 2);
		for (int i = 0; i < 100; i++) {
			xs[i] = RandomSource.nextInt(MainCanvas.screenWidth);
			ys[i] = startY + RandomSource.nextInt(MainCanvas.screenHeight - startY);
			timerA[i] = minTimer + RandomSource.nextInt(maxTimer - minTimer);
			timerB[i] = (minTimer << 1) + RandomSource.nextInt(maxTimer - minTimer);
			sizes[i] = minSize + RandomSource.nextInt(maxSize - minSize);
			if (sizes[i] < 2) sizes[i] = 2;
		}
	}

	public final void update(long parDT, int parSpeed, int parMode) {
		int step = MainCanvas.screenHeight / 320;
		if (step < 1) step = 1;
		int i;
		for (i = 0; i < 100; i++) {
			if (timerA[i] > 0) {
				// Timers count down by elapsed time, but movement is per call: phase one adds
				// speed plus step, and phase two adds only speed.
				timerA[i] = (int) ((long) timerA[i] - parDT);
				ys[i] += parSpeed + step;
			} else {
				timerB[i] = (int) ((long) timerB[i] - parDT);
				ys[i] += parSpeed;
			}
			if (ys[i] > MainCanvas.screenHeight + sizes[i] || timerB[i] <= 0) {
				xs[i] = RandomSource.nextInt(MainCanvas.screenWidth);
				if (parMode == 0) {
					ys[i] = startY + RandomSource.nextInt(resetY - startY);
				} else {
					ys[i] = RandomSource.nextInt(MainCanvas.screenHeight);
				}
				timerA[i] = minTimer + RandomSource.nextInt(maxTimer - minTimer);
				timerB[i] = (minTimer << 1) + RandomSource.nextInt(maxTimer - minTimer);
				sizes[i] = minSize + RandomSource.nextInt(maxSize - minSize);
				if (sizes[i] < 2) sizes[i] = 2;
			}
		}
	}

	public final void draw(Graphics graphics, int parMode) {
		graphics.setColor(16777215);
		for (int i = 0; i < 100; i++) {
			// Only dots wholly inside the vertical range are drawn. In mode 0 a dot is hidden once
			// its first phase ends.
			if (ys[i] - sizes[i] >= 0 && ys[i] + sizes[i] <= MainCanvas.screenHeight) {
				if (parMode == 0) {
					if (timerA[i] > 0) graphics.fillArc(xs[i] - (sizes[i] >> 1), ys[i] - (sizes[i] >> 1), sizes[i], sizes[i], 0, 360);
				} else if (timerB[i] > 0) graphics.fillArc(xs[i] - (sizes[i] >> 1), ys[i] - (sizes[i] >> 1), sizes[i], sizes[i], 0, 360);
			}
		}
	}
}
