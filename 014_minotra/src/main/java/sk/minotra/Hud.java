/*
 * Draws inward-pointing lane arrows, a tapering swipe trail and short-lived impact marks. Trail
 * points sit in a 30-slot ring with -9999 marking empty entries, and startIdx to lastIdx spans the
 * live part. handleInput turns a held key into a start and end lane, and travelTo then builds the
 * whole trail in one call before walking a head point along it and reporting each step to
 * Arena.checkTouch. update derives per-point widths and edge points, and paintSegments fills the
 * trail while using up point lifetimes; update calls reset once no live point remains. init must
 * run first, since the drawing relies on its sprites and lane positions.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.KeyInput;
import sk.minotra.util.Particles;
import sk.minotra.util.Rng;

public final class Hud {
	/**
	 * Sprite 47, drawn once plainly and once mirrored on either side of each impact slot.
	 */
	private static Sprite TRAIL_SPRITE;
	/**
	 * Number of paintSegments passes each trail point survives.
	 */
	private static int trailLifetime = 5;
	private static boolean active = false;
	private static int pointCount = 0;
	private static int startIdx = 0;
	private static int lastIdx = 0;
	/**
	 * Trail width per ring slot, refilled by update.
	 */
	private static int[] widthLookup = new int[30];
	/**
	 * -9999 marks a free impact slot; otherwise it holds the frames left.
	 */
	private static int[] impactTimers = new int[10];
	private static int[] impactXs = new int[10];
	private static int[] impactYs = new int[10];
	/**
	 * Horizontal gap from an impact centre to each sprite copy, set once to the sprite width.
	 */
	private static int impactOffset = 0;
	private static int maxSegmentWidth = 0;
	private static int minSegmentWidth = 0;
	private static int segmentWidthStep = 0;
	private static int currentIdx = 0;
	private static int[] pointsX = new int[30];
	private static int[] pointsY = new int[30];
	private static int[] pointTypes = new int[30];
	private static int[] pointLifetimes = new int[30];
	private static int headX;
	private static int headY;
	private static int targetX = -9999;
	private static int targetY = -9999;
	/**
	 * Head steps are about 2^shift = 4 px; trail points use (shift << 1) + (shift >> 1) = 5, about
	 * 32 px.
	 */
	private static int shift = 2;
	/**
	 * True only while travelTo walks the head; while set, handleInput ignores keys.
	 */
	private static boolean isMoving = false;

	private static Sprite ARROW_SPRITE;
	private static int[] laneY = new int[3];
	private static int blinkCounter = 0;
	private static int[] boundLeftX = new int[30];
	private static int[] boundLeftY = new int[30];
	private static int[] boundRightX = new int[30];
	private static int[] boundRightY = new int[30];
	/**
	 * Set only while reset runs, so a nested call returns at once.
	 */
	private static boolean enabled = false;

	public static void init() {
		if (TRAIL_SPRITE == null) {
			Assets.loadSprite(47);
			TRAIL_SPRITE = Assets.sprites[47];
		}
		if (impactOffset == 0) {
			impactOffset = ((Layer)TRAIL_SPRITE).getWidth();
		}
		for (int i = 0; i < 10; i++) {
			impactTimers[i] = -9999;
			impactXs[i] = -9999;
			impactYs[i] = -9999;
		}

		if (ARROW_SPRITE == null) {
			Assets.loadSprite(48);
			ARROW_SPRITE = Assets.sprites[48];
		}
		// For height 320: 80 - 10 = 70, placing the lanes at y 90, 160 and 230.
		int yspan = (GameCanvas.height >> 2) - (GameCanvas.height >> 5);
		laneY[0] = (GameCanvas.height >> 1) - yspan;
		laneY[1] = (GameCanvas.height >> 1);
		laneY[2] = (GameCanvas.height >> 1) + yspan;
	}

	/**
	 * Claims the first free slot for 3 ticks; if all 10 are busy the impact is dropped.
	 */
	public static void addSlot(int x, int y) {
		for (int i = 0; i < 10; i++) {
			if (impactTimers[i] == -9999) {
				impactTimers[i] = 3;
				impactXs[i] = x;
				impactYs[i] = y;
				break;
			}
		}
	}

	public static void paintSlots(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (impactTimers[i] != -9999) {
				TRAIL_SPRITE.setFrame(0);
				TRAIL_SPRITE.setTransform(0);
				TRAIL_SPRITE.setPosition(impactXs[i] + impactOffset,
				                         impactYs[i] - (((Layer)TRAIL_SPRITE).getHeight() >> 1));
				TRAIL_SPRITE.paint(g);
				// Transform 2 is Sprite.TRANS_MIRROR, so the left copy faces the opposite way to
				// the right one.
				TRAIL_SPRITE.setTransform(2);
				TRAIL_SPRITE.setPosition(impactXs[i] - (((Layer)TRAIL_SPRITE).getWidth()) - impactOffset,
				                         impactYs[i] - (((Layer)TRAIL_SPRITE).getHeight() >> 1));
				TRAIL_SPRITE.paint(g);

				int blastCount = 4;
				int w = ((Layer)TRAIL_SPRITE).getWidth() >> 2;
				int h = ((Layer)TRAIL_SPRITE).getHeight() >> 2;
				int cx = impactXs[i];
				int cy = impactYs[i];
				int[] dx = {w >> 1, w >> 1, w, w};
				int[] dy = {-h, h, -(h >> 1), h >> 1};
				g.setColor(0xFFFFFF);
				for (int j = 0; j < blastCount; j++) {
					// Each triangle has its apex dy above or below the centre and a horizontal
					// base 2*dx wide through the centre.
					g.fillTriangle(cx, cy + dy[j], cx + dx[j], cy, cx - dx[j], cy);
				}
			}
		}
	}

	public static void paintLanes(Graphics g, int color) {
		if (color == 1) {
			g.setColor(0x00FFFF);
		} else if (color == 2) {
			g.setColor(0xff00ff);
		} else if (color == 3) {
			g.setColor(0xffff00);
		} else {
			g.setColor(0xFFFFFF);
		}
		// Each lane gets an arrow-sized triangle at both screen edges, its tip pointing into the
		// screen.
		for (int i = 0; i < laneY.length; i++) {
			g.fillTriangle(0, laneY[i] - (((Layer)ARROW_SPRITE).getHeight() >> 1),
			               0, laneY[i] + (((Layer)ARROW_SPRITE).getHeight() >> 1),
			               ((Layer)ARROW_SPRITE).getWidth(), laneY[i]);
			g.fillTriangle(GameCanvas.width, laneY[i] - (((Layer)ARROW_SPRITE).getHeight() >> 1),
			               GameCanvas.width, laneY[i] + (((Layer)ARROW_SPRITE).getHeight() >> 1),
			               GameCanvas.width - ((Layer)ARROW_SPRITE).getWidth(), laneY[i]);
		}
		if (color == -1 || color == 0) {
			return;
		}
		// A burst fires on the call that finds the counter at 0 and then waits 10 calls, so it
		// fires every 11th call. Colours outside 1 to 3 draw white but spawnParticles emits
		// nothing for them.
		if (blinkCounter == 0) {
			for (int i = 0; i < laneY.length; i++) {
				spawnParticles(0, laneY[i], color, true);
				spawnParticles(GameCanvas.width, laneY[i], color, true);
			}
			blinkCounter = 10;
		} else {
			blinkCounter--;
			if (blinkCounter < 0) {
				blinkCounter = 0;
			}
		}
	}

	public static void update() {
		if (active) {
			boolean isFound = false;
			// Finds the first slot from startIdx with lifetime left and moves startIdx there.
			// Reaching lastIdx first means the trail has faded, so it is reset.
			int n = startIdx;
			while (true) {
				if (!isFound) {
					if (n == lastIdx) {
						reset();
						return;
					}
					if (pointLifetimes[n] > 0) {
						isFound = true;
						startIdx = n;
					}
				}
				if (++n >= 30) {
					n = 0;
				}
				if (!active || isFound) {
					break;
				}
			}
		}
		if (active) {
			if (startIdx > lastIdx) {
				pointCount = 30 - lastIdx + startIdx;
			} else {
				// Points from start to end, e.g. startIdx 2 and lastIdx 12 give 10.
				pointCount = lastIdx - startIdx;
			}
			if (pointCount > 0) {
				for (int i = 0; i < 10; i++) {
					widthLookup[i] = 0;
				}
				// Computed once: height/48, plus extra on smaller screens. For 240x320 that is 6 +
				// 2 = 8, with a minimum of 8 >> 2 = 2, never below 2.
				if (maxSegmentWidth == 0) {
					maxSegmentWidth = (GameCanvas.height / 48);
					if (GameCanvas.width < 480 || GameCanvas.height < 640) {
						if (GameCanvas.width == 480 && GameCanvas.height == 320) {
							maxSegmentWidth += 2;
						} else if (GameCanvas.width >= 360 && GameCanvas.height >= 640) {
							// no extra width
						} else if (GameCanvas.width >= 320 && GameCanvas.height >= 480) {
							maxSegmentWidth += 1;
						} else {
							maxSegmentWidth += 2;
						}
					}
					minSegmentWidth = (maxSegmentWidth >> 2);
					if (minSegmentWidth < 2) minSegmentWidth = 2;
				}
				segmentWidthStep = 1;
				int totalParticles = pointCount;
				if (totalParticles < 2) totalParticles = 2;
				// For max 8, min 2 and 10 points: 6/10 = 0, raised to 1.
				segmentWidthStep = (maxSegmentWidth - minSegmentWidth) / totalParticles;
				if (segmentWidthStep < 1) segmentWidthStep = 1;

				// Widths shrink from the newest point back to the oldest one.
				int k = maxSegmentWidth;
				int n = lastIdx + 1;
				while (true) {
					if (--n < 0) n = 29;
					widthLookup[n] = k;
					if (k > minSegmentWidth) {
						k -= segmentWidthStep;
						if (k < minSegmentWidth) k = minSegmentWidth;
					}
					if (!active || n == startIdx) {
						break;
					}
				}
			}
		}

		// The edge points of each segment's end point lie half a width out on either side,
		// perpendicular to the segment, and are rounded away from zero. For dx 32, dy 0 and width
		// 8: offsetY = 32*8/64 = 4, and 4.5 truncates to 4, so the edges sit 4 px above and below.
		if (active) {
			int n = startIdx;
			do {
				int nextIdx = n + 1;
				if (nextIdx >= 30) nextIdx = 0;

				if (pointsX[n] != -9999 && pointsY[n] != -9999 && pointsX[nextIdx] != -9999
				        && pointsY[nextIdx] != -9999 && pointLifetimes[n] > 0) {
					int width = widthLookup[n];
					int i = nextIdx;
					int curr = n;
					int dx = pointsX[i] - pointsX[curr];
					int dy = pointsY[i] - pointsY[curr];
					double distance = Math.sqrt(dx * dx + dy * dy);

					double offsetX = (dy * -(width / (2 * distance)));
					double offsetY = (dx * (width / (2 * distance)));
					offsetX += (offsetX > 0 ? 0.5 : -0.5);
					offsetY += (offsetY > 0 ? 0.5 : -0.5);

					int offsetXi = (int)offsetX;
					int offsetYi = (int)offsetY;

					boundLeftX[i] = pointsX[i] - offsetXi;
					boundLeftY[i] = pointsY[i] - offsetYi;

					boundRightX[i] = pointsX[i] + offsetXi;
					boundRightY[i] = pointsY[i] + offsetYi;
				}
				n = nextIdx;
			} while (active && n != lastIdx);
		}
	}

	/**
	 * Each timer counts down once per call, and a slot set to 3 is freed on the third call.
	 */
	public static void tick() {
		for (int i = 0; i < 10; i++) {
			if (impactTimers[i] != -9999) {
				if (impactTimers[i] > 0) {
					impactTimers[i]--;
				}
				if (impactTimers[i] == 0) {
					impactTimers[i] = -9999;
					impactXs[i] = -9999;
					impactYs[i] = -9999;
				}
			}
		}
	}

	/**
	 * Walks from startIdx to lastIdx, and every segment drawn costs its start point one lifetime,
	 * so the trail vanishes after trailLifetime passes.
	 */
	public static void paintSegments(Graphics g, int color) {
		if (!active || pointCount <= 1) {
			return;
		}
		int i = startIdx;
		int prev = lastIdx - 1;
		if (prev < 0) prev = 29;

		while (true) {
			int j = i + 1;
			if (j >= 30) j = 0;

			if (pointsX[i] != -9999 && pointsY[i] != -9999 && pointsX[j] != -9999
			        && pointsY[j] != -9999 && pointLifetimes[i] > 0) {
				pointLifetimes[i]--;
				int k = 0;
				// The oldest segment narrows to its start point (case 1), the newest narrows to
				// its end point (case 2), and the rest fill the quad between both edge pairs with
				// four triangles.
				if (i == startIdx) {
					if (pointCount >= 2) {
						k = 1;
					} else {
						k = 2;
					}
				} else if (i == prev) {
					k = 2;
				}

				int n = k;

				if (color == 1) {
					g.setColor(0x00FFFF);
				} else if (color == 2) {
					g.setColor(0xff00ff);
				} else if (color == 3) {
					g.setColor(0xffff00);
				} else {
					g.setColor(0xFFFFFF);
				}

				if (n == 0) {
					g.fillTriangle(boundLeftX[i], boundLeftY[i],
					               boundRightX[i], boundRightY[i],
					               boundLeftX[j], boundLeftY[j]);
					g.fillTriangle(boundLeftX[i], boundLeftY[i],
					               boundRightX[i], boundRightY[i],
					               boundRightX[j], boundRightY[j]);
					g.fillTriangle(boundLeftX[i], boundLeftY[i],
					               boundLeftX[j], boundLeftY[j],
					               boundRightX[j], boundRightY[j]);
					g.fillTriangle(boundRightX[i], boundRightY[i],
					               boundLeftX[j], boundLeftY[j],
					               boundRightX[j], boundRightY[j]);
				} else if (n == 1) {
					g.fillTriangle(pointsX[i], pointsY[i],
					               boundLeftX[j], boundLeftY[j],
					               boundRightX[j], boundRightY[j]);
				} else if (n == 2) {
					g.fillTriangle(boundLeftX[i], boundLeftY[i],
					               boundRightX[i], boundRightY[i],
					               pointsX[j], pointsY[j]);
				}
			}
			i = j;
			if (!active || i == lastIdx) {
				break;
			}
		}
	}

	private static void spawnParticles(int x, int y, int color, boolean onBlink) {
		boolean bad = false;
		int col = 0x000000;
		if (color == 1) {
			col = 0x00FFFF;
		} else if (color == 2) {
			col = 0xff00ff;
		} else if (color == 3) {
			col = 0xffff00;
		} else {
			bad = true;
		}
		if (bad) {
			return;
		}
		int spread;
		// Spread grows with screen height, e.g. 20 for heights 480 to 639.
		if (GameCanvas.height >= 800) spread = 30;
		else if (GameCanvas.height >= 640) spread = 25;
		else if (GameCanvas.height >= 480) spread = 20;
		else if (GameCanvas.height >= 320) spread = 15;
		else spread = 10;
		// On a blink the third argument is non-negative on the left half of the screen and
		// non-positive on the right; otherwise five blocks get random signs on both axes.
		if (onBlink) {
			int count = 1 + Rng.randomInt(3);
			for (int i = 0; i < count; i++) {
				if (x < (GameCanvas.width >> 1)) {
					Particles.spawnBlock(x, y, Rng.randomInt(spread),
					                     Rng.randomSigned(spread), 0, 1,
					                     col, 10 + Rng.randomInt(10));
				} else {
					Particles.spawnBlock(x, y, -Rng.randomInt(spread),
					                     Rng.randomSigned(spread), 0, 1,
					                     col, 10 + Rng.randomInt(10));
				}
			}
		} else {
			for (int i = 0; i < 5; i++) {
				Particles.spawnBlock(x, y, Rng.randomSigned(spread),
				                     Rng.randomSigned(spread), 0, 1,
				                     col, 10 + Rng.randomInt(10));
			}
		}
	}

	/**
	 * Empties all 30 slots and rewinds the indices, which turns the trail off.
	 */
	public static void reset() {
		if (enabled) return;
		enabled = true;
		active = false;
		for (int i = 0; i < 30; i++) {
			pointsX[i] = -9999;
			pointsY[i] = -9999;
			pointTypes[i] = -9999;
			pointLifetimes[i] = -9999;

			boundLeftX[i] = -9999;
			boundLeftY[i] = -9999;
			boundRightX[i] = -9999;
			boundRightY[i] = -9999;
		}
		currentIdx = 0;
		startIdx = 0;
		lastIdx = 0;
		enabled = false;
	}

	private static void notifyMove() {
		Arena.checkTouch(headX, headY);
	}

	/**
	 * First builds the trail from the arrow tip at laneStart toward the opposite tip at laneEnd.
	 * Each new point copies the previous one, steps about 32 px toward the target and emits
	 * particles. The trail ends when a point lands on the target, or at slot 29, which is forced
	 * onto it. The head then walks the same path in about 4 px steps, and notifyMove runs before
	 * and after every step unless forceNow is set.
	 */
	private static void travelTo(int laneStart, int laneEnd, boolean forceNow, int color) {
		reset();

		headX = ARROW_SPRITE.getWidth();
		headY = laneY[laneStart];

		targetX = GameCanvas.width - ARROW_SPRITE.getWidth();
		targetY = laneY[laneEnd];

		pointsX[currentIdx] = headX;
		pointsY[currentIdx] = headY;
		pointTypes[currentIdx] = 2;
		pointLifetimes[currentIdx] = trailLifetime;
		startIdx = 0;
		lastIdx = 0;
		pointCount = 0;

		while (true) {
			if (currentIdx >= 29) {
				return;
			}
			currentIdx = (currentIdx + 1) % 30;
			lastIdx = currentIdx;
			pointsX[currentIdx] = pointsX[currentIdx - 1];
			pointsY[currentIdx] = pointsY[currentIdx - 1];

			int i = currentIdx;
			int dx = targetX - pointsX[i];
			int dy = targetY - pointsY[i];
			int speedX = 0;
			int speedY = 0;
			int scaleShift = (shift << 1) + (shift >> 1);
			int distance = approxDistance(pointsX[i], pointsY[i], targetX, targetY);

			if (pointsX[i] != targetX || pointsY[i] != targetY) {
				// For dx 300 and dy 140: distance 300 + 140 - 70 = 370, speedX 9600/370 = 25 and
				// speedY 4480/370 = 12.
				speedX = (dx << scaleShift) / distance;
				speedY = (dy << scaleShift) / distance;
			}

			pointsX[i] += speedX;
			pointsY[i] += speedY;

			// Snaps onto the target once the remaining offset is within one step on both axes,
			// which ends the loop.
			if (Math.abs(dx) <= Math.abs(speedX) && Math.abs(dy) <= Math.abs(speedY)) {
				pointsX[i] = targetX;
				pointsY[i] = targetY;
			}

			if (currentIdx >= 29) {
				// The buffer is full: snap the last point onto the target.
				if (pointsX[currentIdx] != targetX || pointsY[currentIdx] != targetY) {
					pointsX[currentIdx] = targetX;
					pointsY[currentIdx] = targetY;
				}
			}

			pointTypes[currentIdx] = 2;
			pointLifetimes[currentIdx] = trailLifetime;
			spawnParticles(pointsX[currentIdx], pointsY[currentIdx], color, false);
			if (pointsX[currentIdx] == targetX && pointsY[currentIdx] == targetY) {
				break;
			}
		}
		active = true;
		boolean moveNow = forceNow;
		isMoving = true;
		if (!moveNow) {
			notifyMove();
		}

		// The whole walk runs in this call, so isMoving is true only until it returns.
		while (true) {
			if (headX == targetX && headY == targetY) {
				isMoving = false;
				return;
			}
			int dx = targetX - headX;
			int dy = targetY - headY;
			int speedX = 0;
			int speedY = 0;
			int distance = approxDistance(headX, headY, targetX, targetY);
			if (headX != targetX || headY != targetY) {
				speedX = (dx << shift) / distance;
				speedY = (dy << shift) / distance;
			}

			headX += speedX;
			headY += speedY;

			if (Math.abs(dx) <= Math.abs(speedX) && Math.abs(dy) <= Math.abs(speedY)) {
				headX = targetX;
				headY = targetY;
			}
			if (!moveNow) {
				notifyMove();
			}
		}
	}

	public static void handleInput(boolean forceNow, int color) {
		if (isMoving) {
			return;
		}
		// Number keys (character codes) and game actions choose start and end lanes.
		if (KeyInput.isKeyHeld(50)) {
			travelTo(0, 0, forceNow, color);
		} else if (KeyInput.isActionHeld(1)) {
			travelTo(0, 0, forceNow, color);
		} else if (KeyInput.isKeyHeld(53)) {
			travelTo(1, 1, forceNow, color);
		} else if (KeyInput.isKeyHeld(52)) {
			travelTo(1, 1, forceNow, color);
		} else if (KeyInput.isKeyHeld(54)) {
			travelTo(1, 1, forceNow, color);
		} else if (KeyInput.isActionHeld(5)) {
			travelTo(1, 1, forceNow, color);
		} else if (KeyInput.isKeyHeld(56)) {
			travelTo(2, 2, forceNow, color);
		} else if (KeyInput.isActionHeld(2)) {
			travelTo(2, 2, forceNow, color);
		} else if (KeyInput.isKeyHeld(55)) {
			travelTo(2, 0, forceNow, color);
		} else if (KeyInput.isKeyHeld(51)) {
			travelTo(2, 0, forceNow, color);
		} else if (KeyInput.isKeyHeld(49)) {
			travelTo(0, 2, forceNow, color);
		} else if (KeyInput.isKeyHeld(57)) {
			travelTo(0, 2, forceNow, color);
		} else {
			return;
		}
	}

	/**
	 * Estimates distance as the sum of both offsets less half the smaller one: for (3, 4) that is
	 * 7 - 1 = 6.
	 */
	private static int approxDistance(int x1, int y1, int x2, int y2) {
		int d1 = x2 - x1;
		if (d1 < 0) d1 = -d1;
		int d2 = y2 - y1;
		if (d2 < 0) d2 = -d2;
		return d1 + d2 - ((d1 > d2 ? d2 : d1) >> 1);
	}
}
