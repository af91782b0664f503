/*
 * Holds the state of one moving game object and steps it once per frame through advance. advance
 * plays effect sequences, cycles animation frames and calls applyMotion. It frees the object by
 * setting kind, and usually lane, to -1 when the object leaves the screen or its sequence ends.
 * Positions move by velocities in thousandths of a pixel, scaled by speedPercent, which eases
 * toward 50 in slow motion and back to 100 otherwise. getHitArea derives a collision rectangle by
 * insetting the hitbox per kind through scaledSize.
 */
package sk.minotra;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

public final class Actor {
	/**
	 * -1 marks a free actor; any other value is the type index that getHitArea hands to
	 * scaledSize.
	 */
	byte kind = -1;
	/**
	 * -1 means no lane; lanes 0, 1 and 2 each pick their own update branch in advance.
	 */
	byte lane = -1;
	int accelX = 0;
	int velocityY = 0;
	int frameIndex = 0;
	int accelY = 0;
	int frameDelay = 0;
	int animStep = 0;
	int frameTick = 0;
	boolean airborne = false;
	int targetY = 0;
	int timeLeft = 0;
	int seqIndex = 0;
	int jumpHeight = 0;
	int pauseTimer = 0;
	int hitPoints = 0;
	boolean dead = false;
	int delayRemaining = 0;
	boolean flipped = false;
	boolean facingRight = false;
	boolean launched = false;
	boolean hopping = false;
	boolean stunned = false;
	Rect hitbox = null;
	Rect bounds = null;
	Sprite mainSprite = null;
	Sprite hitSprite = null;
	Sprite effectSprite = null;
	int spawnX = 0;
	int spawnY = 0;
	boolean invulnerable = false;
	/**
	 * Percentage applied to every motion step; applyMotion keeps it between 50 and 100.
	 */
	private int speedPercent = 100;

	public final void setBoxX(int x) {
		hitbox.x = x;
	}

	public final void setBoxY(int y) {
		hitbox.y = y;
	}


	/**
	 * Sets hopping and restarts seqIndex so that advance plays the effect frames; bounds is set
	 * only when sprite 45 could be loaded.
	 */
	public final void startEffect(int x, int y) {
		hopping = true;
		seqIndex = 0;
		if (Assets.sprites[45] == null) {
			Assets.loadSprite(45);
		}
		effectSprite = Assets.sprites[45];
		if (effectSprite != null) {
			// Centres the sprite on (x, y): a 40x30 sprite at (100, 100) gives bounds (80, 85, 40,
			// 30).
			int wx = x - (((Layer)effectSprite).getWidth() >> 1),
			    wy = y - (((Layer)effectSprite).getHeight() >> 1);
			bounds = new Rect(wx, wy,
			                  ((Layer)effectSprite).getWidth(), ((Layer)effectSprite).getHeight());
		}
	}


	/**
	 * Juice drops from a slice at (x, y), falling under a light gravity; the larger burst of a
	 * first hit on a squashed ingredient throws more of them.
	 */
	public final void spawnParticles(int x, int y, boolean larger) {
		int count = larger ? 20 : 8;
		// Random ranges are bounded by an eighth of the screen height, 40 for height 320; the
		// vertical value passed is never positive.
		int speed = GameCanvas.height >> 3;
		for (int i = 0; i < count; i++) {
			Particles.spawn(x, y, Rng.randomSigned(speed), -Rng.randomInt(speed), 0, 1 + Rng.randomInt(2), 2,
			                Config.particleColors[Rng.randomInt(Config.particleColors.length)], 5 + Rng.randomInt(10));
		}
	}

	/**
	 * Returns an inset, along axis 0 (x) or else y, as hitbox size × 1000 / divisor for the given
	 * type. For type 2 and width 80 that is 80*1000/4000 = 20. Unknown types start at 0 and are
	 * clamped back to 0.
	 */
	public final int scaledSize(int type, boolean shrink, int axis, boolean precise) {
		int width = 0, height = 0;
		switch (type) {
			case 0:
				width = hitbox.width * 1000 / 5454;
				height = hitbox.height * 1000 / 10909;
				break;
			case 1:
				width = hitbox.width * 1000 / 6000;
				height = hitbox.height * 1000 / 7500;
				break;
			case 2:
				width = hitbox.width * 1000 / 4000;
				height = hitbox.height * 1000 / 4444;
				break;
			case 3:
				width = hitbox.width * 1000 / 3529;
				height = hitbox.height * 1000 / 4000;
				break;
			case 4:
				width = hitbox.width * 1000 / 3750;
				height = hitbox.height * 1000 / 4000;
				break;
			case 5:
				width = hitbox.width * 1000 / 6000;
				height = hitbox.height * 1000 / 6666;
				break;
			case 6:
				width = hitbox.width * 1000 / 3157;
				height = hitbox.height * 1000 / 3157;
				break;
			case 7:
				width = hitbox.width * 1000 / 6000;
				height = hitbox.height * 1000 / 5000;
				break;
			case 8:
				width = hitbox.width * 1000 / 4615;
				height = hitbox.height * 1000 / 4000;
				break;
			case 9:
				width = hitbox.width * 1000 / 3636;
				height = hitbox.height * 1000 / 10000;
				break;
			case 10:
				width = hitbox.width * 1000 / 6000;
				height = hitbox.height * 1000 / 6666;
				break;
			case 11:
				width = hitbox.width * 1000 / 6666;
				height = hitbox.height * 1000 / 5000;
				break;
			case 12:
				width = hitbox.width * 1000 / 18750;
				height = hitbox.height * 1000 / 24000;
				break;
			case 13:
				width = hitbox.width * 1000 / 3333;
				height = hitbox.height * 1000 / 3529;
				break;
		};
		// A non-precise request takes off a further 1/32 of the size: with width 80, 80 >> 5 = 2,
		// so 20 becomes 18.
		if (!precise) {
			width -= hitbox.width >> 5;
			height -= hitbox.height >> 5;
		}
		// Types 12 and 13 ignore shrink.
		if (shrink && type != 13 && type != 12) {
			width -= hitbox.width >> 5;
			height -= hitbox.height >> 5;
		}
		if (width < 0) width = 0;
		if (height < 0) height = 0;
		return axis == 0 ? width : height;
	}

	/**
	 * Insets both sides, so each dimension loses twice the inset. With hitbox (0, 0, 80, 80), type
	 * 2 and facingRight false: x inset 20, y inset 80*1000/4444 = 18, giving Rect(20, 18, 40, 44).
	 * Returns null for a free actor.
	 */
	public final Rect getHitArea() {
		if (kind != -1) {
			int xDecrease = scaledSize(kind, facingRight, 0, true);
			int yDecrease = scaledSize(kind, facingRight, 1, true);
			return new Rect(hitbox.x + xDecrease, hitbox.y + yDecrease,
			                hitbox.width - (xDecrease << 1),
			                hitbox.height - (yDecrease << 1));
		}
		return null;
	}

	/**
	 * An actor counts as busy while it has a kind or is stunned, hopping or launched.
	 */
	public final boolean isBusy() {
		if (kind == -1 && !stunned && !hopping && !launched) {
			return false;
		}
		return true;
	}

	public final boolean isAnimating() {
		if (!launched && !hopping) {
			return false;
		}
		return true;
	}

	/**
	 * speedPercent falls by 5 per slow-motion call and rises by 10 otherwise, so a full slowdown
	 * takes 10 calls and recovery takes 5.
	 */
	void applyMotion(boolean slowMotion) {
		if (slowMotion) {
			if (speedPercent != 50) {
				speedPercent -= 5;
				if (speedPercent < 50) {
					speedPercent = 50;
				}
			}
		} else if (speedPercent != 100) {
			speedPercent += 10;
			if (speedPercent > 100) {
				speedPercent = 100;
			}
		}
		// Integer division drops fractions of a pixel every frame: velocityY 5000 at 50% gives
		// 2500, which moves 2 px.
		int y = velocityY * speedPercent / 100;
		int yf = targetY * speedPercent / 100;
		// A launched actor moves its hitbox by velocityY. It moves bounds by the same amount only
		// when velocityY equals targetY, and by targetY otherwise.
		if (launched) {
			hitbox.y += y / 1000;
			if (velocityY == targetY) {
				bounds.y += y / 1000;
			} else {
				bounds.y += yf / 1000;
			}
		} else {
			hitbox.y += y / 1000;
		}
		// Only non-launched actors gain accelY, so launched ones keep a constant speed; accelX
		// acts as a fixed horizontal step.
		if (!launched) {
			velocityY += accelY * speedPercent / 100;
			int x = accelX * speedPercent / 100;
			hitbox.x += x / 1000;
		}
	}

	/**
	 * iSeconds is taken off the delayRemaining and spawnY countdowns, which are clamped at 0.
	 */
	public final void advance(long iSeconds, boolean slowMotion) {
		if (kind != -1) {
			// Both effects step seqIndex once per call. An ended hop frees the actor only if it
			// has no lane; an ended stun always frees it.
			if (hopping) {
				if (seqIndex < effectSprite.getFrameSequenceLength() - 1) {
					seqIndex++;
				} else {
					hopping = false;
					if (lane == -1)
						kind = -1;
				}
			} else if (stunned) {
				if (seqIndex < effectSprite.getFrameSequenceLength() - 1) {
					seqIndex++;
				} else {
					stunned = false;
					lane = -1;
					kind = -1;
				}
			}

			// A laneless actor lives on only while launched, until its bounds rise more than a
			// screen height above the top, or while an effect plays.
			if (lane == -1) {
				if (!launched) {
					if (!launched && !hopping && !stunned && kind != -1) {
						kind = -1;
					}
				} else {
					applyMotion(slowMotion);
					if (bounds.y < -GameCanvas.height) {
						launched = false;
						kind = -1;
					}
				}
			} else {
				if (lane == 0) {
					// Frames advance every frameDelay ticks, one tick later in slow motion; with
					// frameDelay 2 that is every 2nd tick, or every 3rd when slowed. The sign of
					// animStep picks the direction, and both directions wrap.
					frameTick++;
					int od = frameDelay;
					if (slowMotion) od++;
					if (frameTick >= od) {
						frameTick = 0;
						if (animStep > 0) {
							frameIndex = (frameIndex + 1) % mainSprite.getFrameSequenceLength();
						} else if (animStep < 0) {
							frameIndex--;
							if (frameIndex < 0) {
								frameIndex = mainSprite.getFrameSequenceLength() - 1;
							}
						}
					}
					if (delayRemaining > 0) {
						delayRemaining -= iSeconds;
						if (delayRemaining <= 0) {
							delayRemaining = 0;
						}
					}
					if (launched) {
						applyMotion(slowMotion);
						// With equal velocities the actor is freed once it has risen fully above
						// the top. Otherwise it is freed only when the hitbox is below the bottom
						// and still falling while bounds is above -height with targetY negative,
						// and that case counts an escape in mode 1.
						if (velocityY == targetY) {
							if (hitbox.y + hitbox.height < 0 && velocityY < 0) {
								launched = false;
								lane = -1;
								kind = -1;
							}
						} else {
							if (hitbox.y > GameCanvas.height && velocityY > 0) {
								if (bounds.y < -GameCanvas.height && targetY < 0) {
									launched = false;
									lane = -1;
									kind = -1;
									if (Arena.gameMode == 1) {
										Arena.escapes++;
									}
								}
							}
						}
					} else {
						applyMotion(slowMotion);
						// Falling past the bottom of the screen frees the actor. Only in game mode 1
						// does it add to Arena.escapes.
						if (hitbox.y > GameCanvas.height && velocityY > 0) {
							lane = -1;
							kind = -1;
							if (Arena.gameMode == 1) {
								Arena.escapes++;
							}
						}
					}
				} else if (lane == 1 || lane == 2) {

					// Lanes 1 and 2 update only while not stunned. Lane 1 loops its effect
					// sequence every call and counts spawnY down; lane 2 animates the way lane 0
					// does.
					if (!stunned) {
						if (lane == 1) {
							seqIndex = (seqIndex + 1) % effectSprite.getFrameSequenceLength();
						} else if (lane == 2) {
							frameTick++;
							int od = frameDelay;
							if (slowMotion) od++;
							if (frameTick >= od) {
								frameTick = 0;
								if (animStep > 0) {
									frameIndex = (frameIndex + 1) % mainSprite.
									             getFrameSequenceLength();
								} else if (animStep < 0) {
									frameIndex--;
									if (frameIndex < 0) {
										frameIndex = mainSprite.getFrameSequenceLength() - 1;
									}
								}
							}
						}

						if (lane == 1) {
							if (spawnY > 0) {
								spawnY -= iSeconds;
								if (spawnY < 0) {
									spawnY = 0;
								}
							}

						}
						applyMotion(slowMotion);
						// Here leaving the bottom frees the actor without counting an escape.
						if (hitbox.y > GameCanvas.height && velocityY > 0) {
							lane = -1;
							kind = -1;
						}
					}
				}
			}
		} else {
			// A free actor can still finish a hop effect, which clears lane and kind when it ends.
			if (hopping) {
				if (seqIndex < effectSprite.getFrameSequenceLength() - 1) {
					seqIndex++;
				} else {
					hopping = false;
					lane = -1;
					kind = -1;
				}
			}
		}
	}
}
