/*
 * Simulates one falling enemy that drifts sideways inside a play area centred on the screen. When
 * it touches the player, it switches into an attack burst: eight projectiles and a speech sprite
 * fly away from the hit. init must run first, because it stores the sprite sets and width that
 * reset, update and paint2 all read. startAttack sets the shared animOn flag; from then on update
 * only advances the burst, until it calls reset to respawn the enemy above the screen. paint2
 * splits drawing into two groups chosen by its mory flag.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

public final class Enemy {
	private int posX = 0;
	private int posY = 0;
	private int velX = 0;
	/**
	 * Vertical fall per update; velMode records which of the three speeds this is, and that mode
	 * sets the drift limit and the animation rate.
	 */
	private int velSum = 0;
	private int stepX = 0;

	private int velMode = 0;
	private int animFrame = 0;
	private int animCounter = 0;

	private int atk_timer = 0;
	/**
	 * Parallel slots for one burst of eight projectiles; slot j also draws projectile sprite frame
	 * j, so that sprite needs at least eight frames.
	 */
	private int atk_projX[] = new int[8];
	private int atk_projY[] = new int[8];
	private int atk_projTrans[] = new int[8];
	private int atk_projVelX[] = new int[8];
	private int atk_projVelY[] = new int[8];
	private int atk_projLimit[] = new int[8];
	private int atk_projTimer[] = new int[8];

	private int curSprite = 0;
	/**
	 * Width of the play area, centred on the screen, that bounds sideways movement.
	 */
	private int GAME_WIDTH = 0;
	private int enemyNum = 0;
	private int son_flyX = 0;
	private int son_flyY = 0;
	private int son_midX = 0;
	private int son_toX = 0;
	private int son_frame = 0;
	private int son_trans = 0;
	private int son_timer = 0;

	private boolean isOn = false;
	private boolean animOn = false;

	private Sprite[] gfx_enemy;
	private Sprite gfx_enemy_projectile;
	private Sprite gfx_enemy_say;

	private int impactX = 0;
	private int impactY = 0;
	private int targetX = 0;
	private int targetY = 0;
	private Rect enemy_rect = new Rect(0, 0, 0, 0);


	public final void init(Sprite[] gfx, Sprite gfx_e_p, Sprite preze, int width, int num) {

		gfx_enemy = gfx;
		gfx_enemy_projectile = gfx_e_p;
		gfx_enemy_say = preze;
		GAME_WIDTH = width;
		enemyNum = num;

		reset();
	}

	private void reset() {
		curSprite = Rng.randomInt(3);
		animFrame = 0;
		animCounter = 0;

		// Base speed unit from the sprite width: a 128-pixel sprite gives 128>>6 + 1 = 3, so the
		// three modes fall 3, 6 or 9 per update with drift limits 1, 3 and 3.
		stepX = (gfx_enemy[0].getWidth() >> 6) + 1;
		int limit = 0;

		int rn = Rng.randomInt(3);
		if (rn == 0) { velSum = stepX; velMode = 0; limit = stepX >> 1; }
		else if (rn == 1) { velSum = stepX << 1; velMode = 1; limit = stepX - (stepX >> 2); }
		else if (rn == 2) { velSum = stepX * 3; velMode = 2; limit = stepX; }

		// Keeps the limit positive for small sprites, where stepX>>1 is 0.
		if (limit < 1) limit = 1;
		velX = Rng.randomSigned(limit);

		int stepMax = GAME_WIDTH - (GAME_WIDTH >> 5);
		if (stepMax < 2) stepMax = 2;
		int stepMin = MainCanvas.screenHeight / 5;

		posX = (MainCanvas.screenWidth >> 1) + Rng.randomSigned(stepMax >> 1);
		// Each enemy index sits a further fifth of the screen height above the top, so a group
		// enters staggered.
		posY = -gfx_enemy[0].getHeight() - enemyNum * stepMin;

		isOn = true;
		animOn = false;
	}

	/**
	 * currentTime is subtracted from atk_timer, so it acts as the time elapsed since the last
	 * update; scrollY is added to every y position so everything moves with the scrolling
	 * background.
	 */
	public final void update(long currentTime, int scrollY) {
		if (!isOn) return;

		if (animOn) {
			for (int j = 0; j < 8; ++j) {
				if (atk_projTimer[j] > 0) atk_projTimer[j]--;
				// A projectile flies only while its step budget lasts; after that it just drifts
				// with the scroll.
				if (atk_projLimit[j] > 0) {
					atk_projLimit[j]--;
					atk_projX[j] += atk_projVelX[j];
					atk_projY[j] += atk_projVelY[j];
				}
				atk_projY[j] += scrollY;
			}

			// The burst ends early once every projectile is below the bottom edge by more than the
			// projectile height.
			boolean allGone = true;
			for (int j = 0; j < 8; ++j)
				if (atk_projY[j] < MainCanvas.screenHeight + gfx_enemy_projectile.getHeight()) { allGone = false; break; }
			if (allGone) reset();

			if (son_timer > 0) son_timer--;
			// The speech sprite moves a quarter of the way to the flight target per update until
			// its last frame, then only scrolls.
			if (son_frame < gfx_enemy_say.getFrameSequenceLength() - 1) {
				son_frame++;
				son_flyX += son_midX;
				son_flyY += son_toX + scrollY;
			} else {
				son_flyY += scrollY;
			}

			// Starts at 5000 in startAttack, and the burst ends when it runs out; paint2 shows the
			// delayed speech sprite only while at least 2500 remain.
			atk_timer -= currentTime;
			if (atk_timer <= 0) {
				reset();
			}
			return;
		}

		// When randomInt(50) gives 0, a new speed mode is picked but the current drift is kept,
		// pulled just inside the new limit. With limit 3 a drift of 5 becomes 2; with limit 1 any
		// drift becomes 0.
		if (Rng.randomInt(50) == 0) {
			int limit = 0;
			int rn = Rng.randomInt(3);
			if (rn == 0) { velSum = stepX; velMode = 0; limit = stepX >> 1; }
			else if (rn == 1) { velSum = stepX << 1; velMode = 1; limit = stepX - (stepX >> 2); }
			else if (rn == 2) { velSum = stepX * 3; velMode = 2; limit = stepX; }
			if (limit < 1) limit = 1;
			if (velX <= -limit)
				velX = -(limit - 1);
			else if (velX >= limit)
				velX = limit - 1;
		}

		// A separate roll re-picks the drift within the current mode's limit.
		if (Rng.randomInt(50) == 0) {
			int limit = 0;
			if (velMode == 0) limit = stepX >> 1;
			else if (velMode == 1) limit = stepX - (stepX >> 2);
			else limit = stepX;
			if (limit < 1) limit = 1;
			velX = Rng.randomSigned(limit);
		}

		posX += velX;
		posY += velSum + scrollY;

		// Edges are where the sprite's half width touches the play area: screen 240, play width
		// 200 and sprite 40 give bounds 40 and 200. Reaching one turns the drift inward, at least
		// 1, and forces the slowest fall.
		if (posX <= (MainCanvas.screenWidth >> 1) - (GAME_WIDTH >> 1) + (gfx_enemy[0].getWidth() >> 1)) {
			velX = Rng.randomInt(stepX);
			if (velX == 0) velX = 1;
			velSum = stepX;
			velMode = 0;
		} else if (posX >= (MainCanvas.screenWidth >> 1) + (GAME_WIDTH >> 1) - (gfx_enemy[0].getWidth() >> 1)) {
			velX = -Rng.randomInt(stepX);
			if (velX == 0) velX = -1;
			velSum = stepX;
			velMode = 0;
		}

		// Below the screen the enemy reappears above it with a new look but keeps its current
		// speed, unlike reset.
		if (posY > MainCanvas.screenHeight + gfx_enemy[0].getHeight()) {
			curSprite = Rng.randomInt(3);
			int stepMax = GAME_WIDTH - (GAME_WIDTH >> 5);
			if (stepMax < 2) stepMax = 2;
			int stepMin = MainCanvas.screenHeight / 5;
			posX = (MainCanvas.screenWidth >> 1) + Rng.randomSigned(stepMax >> 1);
			posY = -gfx_enemy[0].getHeight() - enemyNum * stepMin;
		}

		animCounter++;
		int animChange = 0;
		// Faster modes advance the animation more often: every third update, every second update,
		// or every update.
		if (velMode == 0) { if (animCounter >= 3) animChange = 1; }
		else if (velMode == 1) { if (animCounter >= 2) animChange = 1; }
		else if (velMode == 2) { if (animCounter >= 1) animChange = 1; }
		if (animChange != 0) {
			animCounter = 0;
			animFrame++;
			if (animFrame >= gfx_enemy[0].getFrameSequenceLength())
				animFrame = 0;
		}
	}

	/**
	 * When mory is true, this draws projectiles whose delay has run out and, while atk_timer is at
	 * least 2500, the speech sprite after its delay. When mory is false, it draws projectiles
	 * still waiting, the speech sprite during its delay, or the enemy body when not attacking.
	 */
	public final void paint2(Graphics g, boolean mory, int tx, int ty) {
		if (!isOn) return;

		if (animOn) {
			if (mory) {
				for (int j = 0; j < 8; ++j) {
					if (atk_projTimer[j] <= 0) {
						// Maps the stored index 0 to 7 onto the eight Sprite transforms; any other
						// value keeps whatever transform was set before.
						if (atk_projTrans[j] == 0) gfx_enemy_projectile.setTransform(Sprite.TRANS_NONE);
						else if (atk_projTrans[j] == 1) gfx_enemy_projectile.setTransform(Sprite.TRANS_ROT90);
						else if (atk_projTrans[j] == 2) gfx_enemy_projectile.setTransform(Sprite.TRANS_ROT180);
						else if (atk_projTrans[j] == 3) gfx_enemy_projectile.setTransform(Sprite.TRANS_ROT270);
						else if (atk_projTrans[j] == 4) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR);
						else if (atk_projTrans[j] == 5) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR_ROT90);
						else if (atk_projTrans[j] == 6) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR_ROT180);
						else if (atk_projTrans[j] == 7) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR_ROT270);

						gfx_enemy_projectile.setFrame(j);
						// Positions are centres, so half the sprite size is subtracted; tx and ty
						// shift the whole drawing.
						gfx_enemy_projectile.setPosition(atk_projX[j] - (gfx_enemy_projectile.getWidth() >> 1) + tx, atk_projY[j] - (gfx_enemy_projectile.getHeight() >> 1) + ty);
						gfx_enemy_projectile.paint(g);
					}
				}
				if (atk_timer >= 2500 && son_timer <= 0) {
					gfx_enemy_say.setFrame(son_frame);
					// son_trans goes to setTransform unmapped, so here the random value is read
					// directly as a Sprite transform constant.
					gfx_enemy_say.setTransform(son_trans);
					gfx_enemy_say.setPosition(son_flyX - (gfx_enemy_say.getWidth() >> 1) + tx, son_flyY - (gfx_enemy_say.getHeight() >> 1) + ty);
					gfx_enemy_say.paint(g);
				}
			} else {
				for (int j = 0; j < 8; ++j) {
					if (atk_projTimer[j] > 0) {
						if (atk_projTrans[j] == 0) gfx_enemy_projectile.setTransform(Sprite.TRANS_NONE);
						else if (atk_projTrans[j] == 1) gfx_enemy_projectile.setTransform(Sprite.TRANS_ROT90);
						else if (atk_projTrans[j] == 2) gfx_enemy_projectile.setTransform(Sprite.TRANS_ROT180);
						else if (atk_projTrans[j] == 3) gfx_enemy_projectile.setTransform(Sprite.TRANS_ROT270);
						else if (atk_projTrans[j] == 4) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR);
						else if (atk_projTrans[j] == 5) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR_ROT90);
						else if (atk_projTrans[j] == 6) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR_ROT180);
						else if (atk_projTrans[j] == 7) gfx_enemy_projectile.setTransform(Sprite.TRANS_MIRROR_ROT270);

						gfx_enemy_projectile.setFrame(j);
						gfx_enemy_projectile.setPosition(atk_projX[j] - (gfx_enemy_projectile.getWidth() >> 1) + tx, atk_projY[j] - (gfx_enemy_projectile.getHeight() >> 1) + ty);
						gfx_enemy_projectile.paint(g);
					}
				}
				if (son_timer > 0) {
					gfx_enemy_say.setFrame(son_frame);
					gfx_enemy_say.setTransform(son_trans);
					gfx_enemy_say.setPosition(son_flyX - (gfx_enemy_say.getWidth() >> 1) + tx, son_flyY - (gfx_enemy_say.getHeight() >> 1) + ty);
					gfx_enemy_say.paint(g);
				}
			}
		} else if (!mory) {
			gfx_enemy[curSprite].setFrame(animFrame);
			// Centring uses the size of gfx_enemy[0] for whichever variant curSprite selects.
			gfx_enemy[curSprite].setPosition(posX - (gfx_enemy[0].getWidth() >> 1) + tx, posY - (gfx_enemy[0].getHeight() >> 1) + ty);
			gfx_enemy[curSprite].paint(g);
		}
	}

	// Higher rates give shorter delays
	private static int randomDelay(int rate) {
		int base;
		if (rate >= 200) base = 1;
		else if (rate >= 100) base = 3;
		else base = 5;
		return base + Rng.randomInt(5);
	}

	/**
	 * Returns true when the enemy's narrow hit box overlaps playerRect, and starts the burst then.
	 * It returns false, with no change, while inactive, while already attacking, or when the boxes
	 * do not touch.
	 */
	public final boolean startAttack(int rate, Rect playerRect, boolean enemy_is_front) {
		if (!isOn || animOn) return false;
		// The hit box is about five twelfths of the sprite width and its full height: a 48-pixel
		// sprite gives 16 + 4 = 20.
		int rectWidth = gfx_enemy[0].getWidth() / 3 + gfx_enemy[0].getWidth() / 12;
		int rectHeight = gfx_enemy[0].getHeight();
		int rectX = posX - (rectWidth >> 1);
		int rectY = posY - (rectHeight >> 1);
		enemy_rect.x = rectX;
		enemy_rect.y = rectY;
		enemy_rect.width = rectWidth;
		enemy_rect.height = rectHeight;
		if (enemy_rect.intersect(playerRect) != null) {
			// The shift applies after the subtraction, so the impact lies a quarter of the way
			// horizontally and an eighth vertically toward the player's centre. An enemy at x 100
			// and a player at 60 give impactX 100 - 10 = 90.
			impactX = posX - (posX - playerRect.centerX() >> 2);
			impactY = posY - (posY - playerRect.centerY() >> 3);
			// The throw multiplier ends up 4, 5 or 6 by rate; a hit from behind adds 2 sideways,
			// and a hit from the front takes 3 off vertically.
			int offset = 1;
			if (rate >= 200) offset = 3;
			else if (rate >= 100) offset = 2;
			offset += 3;
			int offsetX = 0;
			if (!enemy_is_front) offsetX = 2;
			int offsetY = 0;
			if (enemy_is_front) offsetY = -3;
			// fly away from the impact point
			targetX = posX + (posX - impactX) * (offset + offsetX);
			// Continuing the example with rate 150 from behind, the x multiplier is 5 + 2 = 7, so
			// targetX = 100 + 10 * 7 = 170.
			targetY = posY + (posY - impactY) * (offset + offsetY);
			if (isOn && !animOn) {
				animOn = true;
				velX = 0;
				velSum = 0;

				son_flyX = posX;
				son_flyY = posY;
				// The speech sprite and each projectile cover a quarter of their distance per
				// update, so four steps would reach the target.
				son_midX = targetX - posX >> 2;
				son_toX = targetY - posY >> 2;
				son_frame = 0;
				son_trans = Rng.randomInt(8);
				son_timer = randomDelay(rate);
				atk_timer = 5000;

				// Each projectile aims at the target jittered by randomSigned of half the sprite
				// height, so the burst fans out.
				int spread = gfx_enemy[0].getHeight() >> 1;
				if (spread < 1) spread = 1;

				for (int j = 0; j < 8; ++j) {
					atk_projTrans[j] = Rng.randomInt(8);
					int toX = targetX + Rng.randomSigned(spread);
					int toY = targetY + Rng.randomSigned(spread);
					atk_projVelX[j] = toX - posX >> 2;
					atk_projVelY[j] = toY - posY >> 2;
					// atk_projLimit bounds how many updates a projectile moves; atk_projTimer
					// decides when paint2 moves it from the mory=false group to the mory=true
					// group.
					atk_projLimit[j] = 1 + Rng.randomInt(5);
					atk_projTimer[j] = randomDelay(rate);
					atk_projX[j] = posX;
					atk_projY[j] = posY;
				}
			}
			return true;
		}
		return false;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	/**
	 * The parameter hides the field, which is reached as this.stepX. A push toward a play-area
	 * edge the enemy already touches is ignored. A push against the current drift reverses it to 1
	 * per update and forces the slowest fall.
	 */
	public final void moveHorizontally(int stepX) {
		boolean isOK = true;
		if (stepX > 0) {
			if (posX >= (MainCanvas.screenWidth >> 1) + (GAME_WIDTH >> 1) - (gfx_enemy[0].getWidth() >> 1))
				isOK = false;
		} else if (stepX < 0) {
			if (posX <= (MainCanvas.screenWidth >> 1) - (GAME_WIDTH >> 1) + (gfx_enemy[0].getWidth() >> 1))
				isOK = false;
		}
		if (isOK) {
			posX += stepX;
			if (stepX > 0) {
				if (velX < 0) {
					velMode = 0;
					velSum = this.stepX;
					velX = 1;
				}
			} else if (stepX < 0) {
				if (velX > 0) {
					velMode = 0;
					velSum = this.stepX;
					velX = -1;
				}
			}
		}
	}

	/**
	 * A downward step moves the enemy; an upward one does not move it but drops it to the slowest
	 * fall speed; zero does nothing.
	 */
	public final void moveVertically(int stepY) {
		if (stepY > 0) {
			posY += stepY;
		} else if (stepY < 0) {
			velMode = 0;
			velSum = stepX;
		}
	}

	public final boolean isActive() {
		return isOn;
	}

	public final boolean isAttacking() {
		return animOn;
	}
}
