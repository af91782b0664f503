/*
 * Runs the playfield of a touch game from fixed pools of 30 actors, 30 splashes, 30 popups and 5
 * items, all held in static state shared by every method. init() must run first, because every
 * other pool method indexes arrays that init allocates. spawnPattern turns one formation into
 * several requests in a 30-slot ring buffer, and dequeueSpawn moves one request into a free actor
 * on every second call. Each frame, the update methods (or the step methods during the drop-down)
 * advance the pools and recount live objects, and the draw methods paint them. checkTouch and
 * applyMode(0) turn touches or a power-up into pops, score, popups and particles, while the timed
 * modes, the type queue and the key sequence keep the rules for each gameMode.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Particles;
import sk.minotra.util.Rect;
import sk.minotra.util.Rng;

/**
 * Static-only holder with no instances. Every pool array is null until init() runs.
 */
public final class Arena {

	/**
	 * Actor pool. The code here treats kind == -1 as an empty slot and only ever frees an actor by
	 * writing -1 back.
	 */
	private static Actor[] actors;
	private static Splash[] splashes;
	private static Popup[] popups;
	private static Item[] items;

	/**
	 * Number of actors whose isBusy() returned true at the end of the last updateActors pass.
	 */
	public static int activeActors = 0;

	/**
	 * Number of items whose isActive() returned true at the end of the last updateItems pass.
	 */
	public static int activeItems = 0;

	/**
	 * Number of actors whose isAnimating() returned true in the last updateActors pass. The same
	 * test picks which actors checkTouch hit-tests by their bounds rectangle.
	 */
	public static int busyActors = 0;

	/**
	 * Number of splash slots found active by the last updateSplashes. stepSplashes does not
	 * refresh it.
	 */
	public static int activeSplashes = 0;

	/**
	 * Number of popups found active by the last updatePopups.
	 */
	public static int activePopups = 0;

	/**
	 * Count of actors that are in lane 1 with a kind set, or that are stunned, taken in
	 * updateActors.
	 */
	public static int movingActors = 0;

	/**
	 * Only applyMode cases 1 to 3 set these three flags, and each of those cases clears the other
	 * two. updateTimer clears all three when timer runs out.
	 */
	private static boolean modeStart = false;
	private static boolean modeStop = false;
	private static boolean modePause = false;

	/**
	 * Countdown in the same units as the mod passed to updateTimer. Every applyMode call resets it
	 * to 10000, but it only ticks while one of the three mode flags is set.
	 */
	public static int timer = 0;
	/**
	 * Set by checkTouch when an actor in lane 1 is stunned. It stays set until clearHitPending.
	 */
	public static boolean hitPending = false;
	/**
	 * Set in gameMode 4 when a touched kind does not match a sequence key that still has a
	 * positive count. It stays set until clearMissPending.
	 */
	public static boolean missPending = false;
	/**
	 * Set whenever a lane-0 actor is popped and 5 points are added. resetScore clears it.
	 */
	public static boolean hitFlag = false;
	/**
	 * Lane-1 hits not yet taken off penalty. In gameMode 0 each hit adds one, and the whole run is
	 * subtracted at once on the next hit while penalty is still positive.
	 */
	private static int hitsInRow = 0;

	/**
	 * Misses in gameMode 4 that are subtracted from penalty in the same way, then reset to zero.
	 */
	private static int missesInRow = 0;
	/**
	 * Number of filled entries at the front of queueTypes, from 0 to 7. Only queueTypes[0] is ever
	 * matched against a touch.
	 */
	public static int queueSize = 0;
	/**
	 * In gameMode 2, counts touches on an actor whose kind differs from the front of the type
	 * queue.
	 */
	public static int hitCounter = 0;
	/**
	 * Zeroed by the first wrong touch while pendingFlag is clear, and by resetQueue. Nothing in
	 * this class increases it.
	 */
	public static int streak = 0;
	/**
	 * Seven-slot queue of actor kinds. Unused slots hold -1, and a correct touch shifts the
	 * remaining entries one place toward index 0.
	 */
	public static int[] queueTypes = new int[7];
	/**
	 * Kept parallel to queueTypes and shifted with it. enqueueType and resetQueue fill new or
	 * empty slots with GameCanvas.width.
	 */
	public static int[] queueTimes = new int[7];
	/**
	 * Fixed x per slot, set only by resetQueue as width - offset + slot * spacing.
	 */
	public static int[] queueX = new int[7];
	/**
	 * When the front entry is matched, its queueTimes value is copied into the first slot whose
	 * queueUsed is false. resetQueue sets every entry back to -1.
	 */
	public static int[] queueTimers = new int[7];
	/**
	 * Raised after every successful match in gameMode 2. Only resetQueue clears it here.
	 */
	public static boolean queueDirty = false;
	/**
	 * pendingFlag and pendingReset are both raised on a wrong touch in gameMode 2. pendingFlag
	 * stops streak from being zeroed again until resetQueue clears it.
	 */
	public static boolean pendingFlag = false;
	public static boolean pendingReset = false;
	/**
	 * Marks which queueTimers slots hold a copied value. After seven matches with no resetQueue,
	 * every slot is used and further matches copy nothing.
	 */
	public static boolean[] queueUsed = new boolean[7];
	/**
	 * Raised by 5 for each lane-0 actor popped by a touch or by applyMode(0).
	 */
	public static int score = 0;
	/**
	 * The bonus marker sits at bonusX and bonusY and plays frames of bonusSprite. bonusFrame is -1
	 * while no marker is placed.
	 */
	private static int bonusX = 0;
	private static int bonusY = 0;
	private static int bonusFrame = -1;
	private static Sprite bonusSprite = null;
	/**
	 * Selects the rules. The branches here react to 0 (penalty paid by hits), 1 (escapes counted),
	 * 2 (type queue) and 4 (key sequence).
	 */
	static byte gameMode = 0;
	/**
	 * Lane-0 actors that left the bottom of the screen untouched while gameMode was 1.
	 */
	public static int escapes = 0;

	/**
	 * Raised by applyMode(4) to at most 3. It is lowered by runs of hits in gameMode 0 and runs of
	 * misses in gameMode 4, and never goes below 0.
	 */
	public static int penalty = 0;
	/**
	 * Counts only the applyMode(4) calls that actually raised penalty, so calls made at the cap of
	 * 3 are not counted.
	 */
	public static int useCount = 0;
	/**
	 * Grows by 5000 on every applyMode(5) call, and bonusReady is raised at the same time.
	 */
	public static int bonusPoints = 0;
	private static boolean bonusReady = false;
	/**
	 * loadSequence fills the sequence state. sequenceCounts holds the copy that play consumes, and
	 * the keys and values arrays are kept by reference.
	 */
	public static int sequenceLength;
	private static byte[] sequenceKeys;
	private static byte[] sequenceValues;
	public static int[] sequenceCounts;
	/**
	 * Raised by applyMode(0). Nothing in this class lowers it.
	 */
	public static boolean started = false;
	/**
	 * Head, tail and count of the spawn ring. -1 means the ring has not been allocated, and the
	 * first enqueueSpawn call then creates all eight 30-slot arrays.
	 */
	private static int queueHead = -1;
	private static int queueTail = -1;
	private static int queueCount = -1;
	/**
	 * Per-slot arrays of the spawn ring. queueXs and queueYs hold the velocities, queueSizes and
	 * queueDelays hold the centre x and y, and queueFlagA and queueFlagB become the actor's
	 * facingRight and launched.
	 */
	private static boolean[] queueValid = null;
	private static byte[] queueKeys = null;
	private static int[] queueXs = null;

	private static int[] queueYs = null;
	private static int[] queueSizes = null;
	private static int[] queueDelays = null;
	private static boolean[] queueFlagA = null;
	private static boolean[] queueFlagB = null;
	/**
	 * Toggled by dequeueSpawn between 0 and 1, so it spawns on one call and only resets the toggle
	 * on the next.
	 */
	private static int processing = 0;
	/**
	 * Formation spacing read by spawnPattern. gridOffset lowers the y velocity of taller
	 * formations.
	 */
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	private static int gridOffset = 0;


	/**
	 * Allocates each pool once and fills every slot with its own object, so spawning later only
	 * rewrites fields and never allocates. Scores and hit or miss streaks are reset, but penalty,
	 * gameMode, the spawn ring and the type queue are left as they were.
	 */
	public static void init() {
		actors = new Actor[30];
		splashes = new Splash[30];
		popups = new Popup[30];
		items = new Item[5];

		for (int idx = 0; idx < 30; ++idx) {
			actors[idx] = new Actor();
		}

		for (int idx = 0; idx < 30; ++idx) {
			splashes[idx] = new Splash();
		}

		for (int idx = 0; idx < 30; ++idx) {
			popups[idx] = new Popup();
		}

		for (int idx = 0; idx < 5; ++idx) {
			items[idx] = new Item();
		}

		// -1 hides the bonus marker, so drawBonus and advanceBonusFrame do nothing until a lane-1
		// hit places it again.
		bonusFrame = -1;
		hitsInRow = 0;
		hitPending = false;
		escapes = 0;
		hitFlag = false;

		missesInRow = 0;
		missPending = false;

		resetScore();
	}

	/**
	 * Starts a two-half burst centred on (fx, fy) that flies apart and falls. The first inactive
	 * slot is reused, and if all 30 are active the search leaves candidate at 0 and slot 0 is
	 * overwritten.
	 */
	private static void spawnSplash(byte type, int fx, int fy) {
		int candidate;
		findFree:
		{
			candidate = 0;

			for (int idx = 0; idx < 30; ++idx) {
				if (!splashes[idx].isActive()) {
					candidate = idx;
					break findFree;
				}
			}
		}

		splashes[candidate].type = type;
		// Randomly swaps which sprite frame goes to the left half and which to the right.
		if (Rng.randomInt(2) == 0) {
			splashes[candidate].leftFrame = 0;
			splashes[candidate].rightFrame = 1;
		} else {
			splashes[candidate].leftFrame = 1;
			splashes[candidate].rightFrame = 0;
		}

		// Sideways speed per tick grows with the screen tier. For example, 320x480 passes the
		// third test and gives 4, while anything under 240x320 gives 2.
		byte vx = 2;

		if (GameCanvas.width >= 480 && GameCanvas.height >= 640) {
			vx = 6;
		} else if (GameCanvas.width >= 360 && GameCanvas.height >= 640) {
			vx = 5;
		} else if (GameCanvas.width >= 320 && GameCanvas.height >= 480) {
			vx = 4;
		} else if (GameCanvas.width >= 240 && GameCanvas.height >= 320) {
			vx = 3;
		} else {
			vx = 2;
		}

		splashes[candidate].spread = vx;
		splashes[candidate].vy = 0;
		// Splash type t uses sprite 21 + 2t, for t from 0 to 11, which is loaded on first use. Any
		// other type leaves whatever sprite the slot held before.
		switch (type) {
			case 0:
				if (Assets.sprites[21] == null) {
					Assets.loadSprite(21);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[21];
				break;
			case 1:
				if (Assets.sprites[23] == null) {
					Assets.loadSprite(23);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[23];
				break;
			case 2:
				if (Assets.sprites[25] == null) {
					Assets.loadSprite(25);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[25];
				break;
			case 3:
				if (Assets.sprites[27] == null) {
					Assets.loadSprite(27);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[27];
				break;
			case 4:
				if (Assets.sprites[29] == null) {
					Assets.loadSprite(29);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[29];
				break;
			case 5:
				if (Assets.sprites[31] == null) {
					Assets.loadSprite(31);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[31];
				break;
			case 6:
				if (Assets.sprites[33] == null) {
					Assets.loadSprite(33);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[33];
				break;
			case 7:
				if (Assets.sprites[35] == null) {
					Assets.loadSprite(35);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[35];
				break;
			case 8:
				if (Assets.sprites[37] == null) {
					Assets.loadSprite(37);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[37];
				break;
			case 9:
				if (Assets.sprites[39] == null) {
					Assets.loadSprite(39);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[39];
				break;
			case 10:
				if (Assets.sprites[41] == null) {
					Assets.loadSprite(41);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[41];
				break;
			case 11:
				if (Assets.sprites[43] == null) {
					Assets.loadSprite(43);
				}

				splashes[candidate].sprite = (Sprite) Assets.sprites[43];
		}

		if (splashes[candidate].sprite != null) {
			// Both halves start an eighth of the sprite width away from fx. A 64 px sprite puts
			// them at fx - 8 and fx + 8.
			splashes[candidate].leftX = fx - ((Layer) splashes[candidate].sprite).getWidth() / 8;
			splashes[candidate].rightX = fx + ((Layer) splashes[candidate].sprite).getWidth() / 8;
			splashes[candidate].y = fy;
		}

		// Per-tick gravity uses the same tiers as the spread, but 480-wide screens of 800 or more
		// in height get 6.
		splashes[candidate].gravity = 0;
		if (GameCanvas.width >= 480 && GameCanvas.height >= 640) {
			if (GameCanvas.height >= 800) {
				splashes[candidate].gravity = 6;
			} else {
				splashes[candidate].gravity = 5;
			}
		} else if (GameCanvas.width >= 360 && GameCanvas.height >= 640) {
			splashes[candidate].gravity = 5;
		} else if (GameCanvas.width >= 320 && GameCanvas.height >= 480) {
			splashes[candidate].gravity = 4;
		} else if (GameCanvas.width >= 240 && GameCanvas.height >= 320) {
			splashes[candidate].gravity = 3;
		} else {
			splashes[candidate].gravity = 2;
		}

		// Launches upward at four times gravity. With gravity 3, vy runs -12, -9, -6, -3, so after
		// four updateSplashes ticks the halves peak 30 px above fy and then fall until their top
		// passes the bottom edge.
		splashes[candidate].vy = -(splashes[candidate].gravity << 2);
	}

	/**
	 * Launches a flying item from just outside one screen corner. The item must be neither active
	 * nor on screen, and when all five slots fail that test nothing is spawned.
	 */
	public static void spawnItem(byte type) {
		int candidate;
		findFree:
		{
			candidate = -1;

			for (int idx = 0; idx < 5; ++idx) {
				if (!items[idx].isActive() && !items[idx].isOnScreen()) {
					candidate = idx;
					break findFree;
				}
			}
		}

		if (candidate != -1) {
			Item spawnTarget = items[candidate];
			spawnTarget.kind = type;
			spawnTarget.visible = false;
			// Kind to sprite: 0 uses 12, 1 uses 14, 2 uses 15, 3 uses 13, 4 uses 16 and 5 uses 17.
			// Each sprite is loaded on first use.
			if (type == 0) {
				if (Assets.sprites[12] == null) {
					Assets.loadSprite(12);
				}

				spawnTarget.sprite = (Sprite) Assets.sprites[12];
			} else if (type == 5) {
				if (Assets.sprites[17] == null) {
					Assets.loadSprite(17);
				}

				spawnTarget.sprite = (Sprite) Assets.sprites[17];
			} else {
				switch (type) {
					case 1:
						if (Assets.sprites[14] == null) {
							Assets.loadSprite(14);
						}

						spawnTarget.sprite = (Sprite) Assets.sprites[14];
						break;
					case 2:
						if (Assets.sprites[15] == null) {
							Assets.loadSprite(15);
						}

						spawnTarget.sprite = (Sprite) Assets.sprites[15];
						break;
					case 3:
						if (Assets.sprites[13] == null) {
							Assets.loadSprite(13);
						}

						spawnTarget.sprite = (Sprite) Assets.sprites[13];
						break;
					case 4:
						if (Assets.sprites[16] == null) {
							Assets.loadSprite(16);
						}

						spawnTarget.sprite = (Sprite) Assets.sprites[16];
				}
			}

			int spawnX = 0;
			int spawnY = 0;
			// side picks the corner for the centre: 0 top-right, 1 top-left, 2 bottom-left, 3
			// bottom-right. The centre is half a sprite beyond both edges, so the item starts
			// fully off screen.
			spawnTarget.side = Rng.randomInt(4);
			switch (spawnTarget.side) {
				case 0:
					spawnX = GameCanvas.width + ((Layer) spawnTarget.sprite).getWidth() / 2;
					spawnY = -(((Layer) spawnTarget.sprite).getHeight() / 2);
					break;
				case 1:
					spawnX = -(((Layer) spawnTarget.sprite).getWidth() / 2);
					spawnY = -(((Layer) spawnTarget.sprite).getHeight() / 2);
					break;
				case 2:
					spawnX = -(((Layer) spawnTarget.sprite).getWidth() / 2);
					spawnY = GameCanvas.height + ((Layer) spawnTarget.sprite).getHeight() / 2;
					break;
				case 3:
					spawnX = GameCanvas.width + ((Layer) spawnTarget.sprite).getWidth() / 2;
					spawnY = GameCanvas.height + ((Layer) spawnTarget.sprite).getHeight() / 2;
			}

			// area is the top-left-based rectangle around that centre. For side 0 it starts at x =
			// width, y = -height of the sprite.
			spawnTarget.area = new Rect(spawnX - ((Layer) spawnTarget.sprite).getWidth() / 2,
					spawnY - ((Layer) spawnTarget.sprite).getHeight() / 2, ((Layer) spawnTarget.sprite).getWidth(),
					((Layer) spawnTarget.sprite).getHeight());

			// Movement speed uses the same screen tiers as the splash gravity. updateItems later
			// derives both the slide rate and the fall rate from it.
			spawnTarget.speed = 0;
			if (GameCanvas.width >= 480 && GameCanvas.height >= 640) {
				if (GameCanvas.height >= 800) {
					spawnTarget.speed = 6;
				} else {
					spawnTarget.speed = 5;
				}
			} else if (GameCanvas.width >= 360 && GameCanvas.height >= 640) {
				spawnTarget.speed = 5;
			} else if (GameCanvas.width >= 320 && GameCanvas.height >= 480) {
				spawnTarget.speed = 4;
			} else if (GameCanvas.width >= 240 && GameCanvas.height >= 320) {
				spawnTarget.speed = 3;
			} else {
				spawnTarget.speed = 2;
			}

			// dir picks one of two paths per corner. updateItems steers toward startX + slideX,
			// startY + slideY, and slide decays to zero, so the target glides to (startX, startY)
			// and the item follows it.
			spawnTarget.dir = Rng.randomInt(2) == 0 ? 1 : -1;
			// Example for side 0 with dir > 0: area moves in to x = width - w, the first target is
			// (width - w, height - h), and as slideX decays the target slides left to (-w, height
			// - h), so the item sweeps along the bottom and exits left.
			if (spawnTarget.side == 0) {
				spawnTarget.startX = -((Layer) spawnTarget.sprite).getWidth();
				spawnTarget.startY = GameCanvas.height;
				if (spawnTarget.dir > 0) {
					spawnTarget.slideX = GameCanvas.width;
					spawnTarget.slideY = 0;
					spawnTarget.area.x -= ((Layer) spawnTarget.sprite).getWidth();
					spawnTarget.startY -= ((Layer) spawnTarget.sprite).getHeight();
				} else {
					// Vertical variant: the target starts at (0, 0) and slides down to (0,
					// height), so the item crosses toward the top-left and then drops out of the
					// bottom.
					spawnTarget.slideX = 0;
					spawnTarget.slideY = -GameCanvas.height;
					spawnTarget.area.y += ((Layer) spawnTarget.sprite).getHeight();
					spawnTarget.startX += ((Layer) spawnTarget.sprite).getWidth();
				}
			} else {

				// Top-left start. Each branch mirrors side 0, with the target sliding from the
				// right edge back toward the left, or from the top to the bottom of the right
				// edge.
				if (spawnTarget.side == 1) {
					spawnTarget.startX = GameCanvas.width;
					spawnTarget.startY = GameCanvas.height;
					if (spawnTarget.dir > 0) {
						spawnTarget.slideX = -GameCanvas.width;
						spawnTarget.slideY = 0;
						spawnTarget.area.x += ((Layer) spawnTarget.sprite).getWidth();
						spawnTarget.startY -= ((Layer) spawnTarget.sprite).getHeight();
					} else {
						spawnTarget.slideX = 0;
						spawnTarget.slideY = -GameCanvas.height;
						spawnTarget.area.y += ((Layer) spawnTarget.sprite).getHeight();
						spawnTarget.startX -= ((Layer) spawnTarget.sprite).getWidth();
					}
				} else {
					// Bottom-left start. The slide runs downward along the right edge or leftward
					// along the top, pushing area one sprite size into the screen first.
					if (spawnTarget.side == 2) {
						spawnTarget.startX = GameCanvas.width;
						spawnTarget.startY = -((Layer) spawnTarget.sprite).getHeight();
						if (spawnTarget.dir > 0) {
							spawnTarget.slideX = 0;
							spawnTarget.slideY = GameCanvas.height;
							spawnTarget.area.y -= ((Layer) spawnTarget.sprite).getHeight();
							spawnTarget.startX -= ((Layer) spawnTarget.sprite).getWidth();
						} else {
							spawnTarget.slideX = -GameCanvas.width;
							spawnTarget.slideY = 0;
							spawnTarget.area.x += ((Layer) spawnTarget.sprite).getWidth();
							spawnTarget.startY += ((Layer) spawnTarget.sprite).getHeight();
						}
					} else if (spawnTarget.side == 3) {
						spawnTarget.startX = -((Layer) spawnTarget.sprite).getWidth();
						spawnTarget.startY = -((Layer) spawnTarget.sprite).getHeight();
						if (spawnTarget.dir > 0) {
							spawnTarget.slideX = 0;
							spawnTarget.slideY = GameCanvas.height;
							spawnTarget.area.y -= ((Layer) spawnTarget.sprite).getHeight();
							spawnTarget.startX += ((Layer) spawnTarget.sprite).getWidth();
						} else {
							spawnTarget.slideX = GameCanvas.width;
							spawnTarget.slideY = 0;
							spawnTarget.area.x -= ((Layer) spawnTarget.sprite).getWidth();
							spawnTarget.startY += ((Layer) spawnTarget.sprite).getHeight();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows a timed label sprite at (initX, initY). Types 8 and 10 use frame 0, types 0, 2, 3, 4,
	 * 5, 9 and 11 use frame 1, and types 1, 6 and 7 use frame 2. Any other type gets frame -1 and
	 * no timer. If every slot is active, slot 0 is reused.
	 */
	private static void spawnPopup(byte txt, int initX, int initY) {
		int free = 0;

		for (int i = 0; i < 30; ++i) {
			if (!popups[i].isActive()) {
				free = i;
				break;
			}
		}

		popups[free].type = txt;

		popups[free].x = initX;
		popups[free].y = initY;
		if (txt != 8 && txt != 10) {
			if (txt != 0 && txt != 2 && txt != 3 && txt != 4 && txt != 5 && txt != 9 && txt != 11) {
				if (txt != 1 && txt != 6 && txt != 7) {
					popups[free].frame = -1;
				} else {
					popups[free].frame = 2;
				}
			} else {
				popups[free].frame = 1;
			}
		} else {
			popups[free].frame = 0;
		}

		if (popups[free].frame != -1) {
			if (Assets.sprites[8] == null) {
				Assets.loadSprite(8);
			}

			// 1500 is the lifetime that updatePopups counts down with its elapsed argument.
			popups[free].timeLeft = 1500;
		}

	}

	/**
	 * Advances every actor one frame. mod is subtracted from the countdown fields, and offset adds
	 * one tick to the animation delay and is passed on to applyMotion. After the pass, the three
	 * activity counters are rewritten from the slots' final state.
	 */
	public static void updateActors(long mod, boolean offset) {
		int activeCount = 0;
		int busyCount = 0;
		int movingCount = 0;

		for (int slot = 0; slot < 30; ++slot) {

			Actor actor = actors[slot];
			if (actor.kind != -1) {
				// A hop or stun plays its effect animation once. A hop frees the slot only if the
				// actor has no lane left, while a stun always frees it at the last frame.
				if (actor.hopping) {
					if (actor.seqIndex < actor.effectSprite.getFrameSequenceLength() - 1) {

						++actor.seqIndex;
					} else {
						actor.hopping = false;
						if (actor.lane == -1) {

							actor.kind = -1;
						}
					}
				} else if (actor.stunned) {
					if (actor.seqIndex < actor.effectSprite.getFrameSequenceLength() - 1) {

						++actor.seqIndex;
					} else {
						actor.stunned = false;
						actor.lane = -1;
						actor.kind = -1;
					}
				}

				// Lane -1 is an actor whose body is gone. A launched one is a leftover effect that
				// keeps moving until it is a full screen height above the top, and any other
				// leftover with no animation running is freed at once.
				if (actor.lane == -1) {
					if (actor.launched) {

						actor.applyMotion(offset);
						if (actor.bounds.y < -GameCanvas.height) {
							actor.launched = false;
							actor.kind = -1;
						}
					} else if (!actor.launched && !actor.hopping && !actor.stunned && actor.kind != -1) {

						actor.kind = -1;
					}
				} else if (actor.lane == 0) {

					// Body animation advances one frame every frameDelay ticks, or frameDelay + 1
					// when offset is set. animStep picks the direction and wraps at both ends, so
					// with 4 frames stepping backward from 0 gives 3.
					++actor.frameTick;
					int delay = actor.frameDelay;
					if (offset) {
						++delay;
					}

					if (actor.frameTick >= delay) {
						actor.frameTick = 0;
						if (actor.animStep > 0) {
							actor.frameIndex = (actor.frameIndex + 1) % actor.mainSprite.getFrameSequenceLength();
						} else if (actor.animStep < 0) {
							--actor.frameIndex;
							if (actor.frameIndex < 0) {
								actor.frameIndex = actor.mainSprite.getFrameSequenceLength() - 1;
							}
						}
					}

					if (actor.delayRemaining > 0) {

						// Clamped at 0 so the checkTouch test delayRemaining <= 0 succeeds as soon
						// as the wait is over.
						actor.delayRemaining = (int) ((long) actor.delayRemaining - mod);
						if (actor.delayRemaining <= 0) {
							actor.delayRemaining = 0;
						}
					}

					// Launched lane-0 actors hang under a body in bounds. While velocityY still
					// equals targetY, the pair is freed once the hitbox has risen fully above the
					// top edge while moving up.
					if (actor.launched) {
						actor.applyMotion(offset);
						if (actor.velocityY == actor.targetY) {
							if (actor.hitbox.bottom() < 0 && actor.velocityY < 0) {
								actor.launched = false;
								actor.lane = -1;
								actor.kind = -1;
							}
						} else if (actor.hitbox.y > GameCanvas.height && actor.velocityY > 0
								&& actor.bounds.y < -GameCanvas.height && actor.targetY < 0) {
							actor.launched = false;
							actor.lane = -1;
							actor.kind = -1;
							if (gameMode == 1) {

								++escapes;
							}
						}
					} else {
						// Free-moving lane-0 actor. Falling past the bottom edge frees it, and in
						// gameMode 1 counts an escape.
						actor.applyMotion(offset);
						if (actor.hitbox.y > GameCanvas.height && actor.velocityY > 0) {
							actor.lane = -1;
							actor.kind = -1;
							if (gameMode == 1) {

								++escapes;
							}
						}
					}
				} else if (actor.lane == 1 && !actor.stunned) {
					// Lane-1 actors loop their effect animation, count down the spawnY cooldown
					// set by a push, and emit 5 particles per frame.
					if (actor.lane == 1) {
						actor.seqIndex = (actor.seqIndex + 1) % actor.effectSprite.getFrameSequenceLength();
					}

					if (actor.lane == 1) {
						if (actor.spawnY > 0) {
							actor.spawnY = (int) ((long) actor.spawnY - mod);
							if (actor.spawnY < 0) {
								actor.spawnY = 0;
							}
						}

						if (!actor.stunned) {
							int scatter;
							// Particle scatter radius by screen height. For example, 480 to 639
							// gives 120.
							if (GameCanvas.height >= 800) {
								scatter = 200;
							} else if (GameCanvas.height >= 640) {
								scatter = 160;
							} else if (GameCanvas.height >= 480) {
								scatter = 120;
							} else if (GameCanvas.height >= 320) {
								scatter = 80;
							} else {
								scatter = 55;
							}

							for (int spawned = 0; spawned < 5; ++spawned) {
								// Particles come from the point jumpHeight right of and pauseTimer
								// below the hitbox corner, both set by dequeueSpawn for type 12.
								// 16512684 is the colour argument.
								Particles.spawnBlock(actor.hitbox.x + actor.jumpHeight,
										actor.hitbox.y + actor.pauseTimer, Rng.randomSigned(scatter),
										Rng.randomSigned(scatter), 0, 1, 16512684, 1 + Rng.randomInt(3));
							}
						}
					}

					actor.applyMotion(offset);
					if (actor.hitbox.y > GameCanvas.height && actor.velocityY > 0) {
						actor.lane = -1;
						actor.kind = -1;
					}
				}
			} else if (actor.hopping) {
				if (actor.seqIndex < actor.effectSprite.getFrameSequenceLength() - 1) {

					++actor.seqIndex;
				} else {
					actor.hopping = false;
					actor.lane = -1;
					actor.kind = -1;
				}
			}

			if (actors[slot].isBusy()) {
				++activeCount;
			}

			if (actors[slot].isAnimating()) {
				++busyCount;
			}

			Actor counted = actors[slot];
			// Precedence makes this (kind set and lane 1) or stunned, so a stunned actor counts
			// even when its kind is already -1.
			if (counted.kind != -1 && counted.lane == 1 || counted.stunned) {
				++movingCount;
			}
		}

		activeActors = activeCount;
		busyActors = busyCount;
		movingActors = movingCount;
	}

	/**
	 * Moves both halves of each live splash apart by spread and applies velocity then gravity,
	 * once per call. A splash is freed when its top edge passes the bottom of the screen.
	 */
	public static void updateSplashes() {
		int liveCount = 0;

		for (int index = 0; index < 30; ++index) {
			Splash splash = splashes[index];
			if (splash.type != -1) {
				splash.leftX -= splash.spread;
				splash.rightX += splash.spread;
				splash.y += splash.vy;
				splash.vy += splash.gravity;
				if (splash.y - splash.sprite.getHeight() / 2 > GameCanvas.height) {
					splash.type = -1;
				}
			}

			if (splashes[index].isActive()) {
				++liveCount;
			}

		}

		activeSplashes = liveCount;
	}

	/**
	 * Advances the five items. A flying item homes on its moving target, and a collected one
	 * (visible) plays its icon animation or falls as two halves. activeItems is recounted at the
	 * end.
	 */
	public static void updateItems() {
		int activeCount = 0;

		for (int n = 0; n < 5; ++n) {

			Item item = items[n];
			if (item.kind != -1) {


				if (!item.visible) {
					// slideSpeed 0 means not yet computed, so this runs once per spawn. Horizontal
					// slides, which are exactly the inFrame cases, are scaled by width / height.
					if (item.slideSpeed == 0) {
						boolean inFrame = false;
						if (item.side == 0 || item.side == 1) {
							if (item.dir > 0) {
								inFrame = true;
							}
						} else if (item.side == 2 || item.side == 3) {
							if (item.dir < 0) {
								inFrame = true;
							}
						}

						int baseSpeed = item.speed * 3;
						if (!inFrame) {
							item.slideSpeed = baseSpeed;
						} else {
							// Example for 240x320 at speed 3: the base is 9 and the ratio 750
							// gives 6 px per tick, so crossing 240 px takes 40 ticks against 36
							// for 320 px vertically.
							item.slideSpeed = baseSpeed * (GameCanvas.width * 1000 / GameCanvas.height) / 1000;
						}
					}

					// Both slide offsets shrink toward zero by slideSpeed and are clamped at zero,
					// so the target never overshoots its final point.
					if (item.slideX != 0) {
						if (item.slideX < 0) {
							item.slideX += item.slideSpeed;
							if (item.slideX > 0) {
								item.slideX = 0;
							}
						} else {
							item.slideX -= item.slideSpeed;
							if (item.slideX < 0) {
								item.slideX = 0;
							}
						}
					}

					if (item.slideY != 0) {
						if (item.slideY < 0) {
							item.slideY += item.slideSpeed;
							if (item.slideY > 0) {
								item.slideY = 0;
							}
						} else {
							item.slideY -= item.slideSpeed;
							if (item.slideY < 0) {
								item.slideY = 0;
							}
						}
					}

					// moveShift 0 means unset. It becomes 6 to 9 by screen height, and only
					// moveShift >> 1 is used, so steps are about 8 px under 640 tall and 16 px
					// from 640 up.
					if (item.moveShift == 0) {
						if (GameCanvas.height >= 800) {
							item.moveShift = 7;
						} else if (GameCanvas.height >= 640) {
							item.moveShift = 6;
						} else if (GameCanvas.height >= 480) {
							item.moveShift = 5;
						} else {
							item.moveShift = 4;
						}

						item.moveShift += 2;
					}

					int shift = item.moveShift;
					int targetX = item.startX + item.slideX;
					int targetY = item.startY + item.slideY;
					int diffX = targetX - item.area.x;
					int diffY = targetY - item.area.y;
					int stepX = 0;
					int stepY = 0;
					int currX = item.area.x;
					int currY = item.area.y;
					int distX = targetX - currX;
					if (distX < 0) {
						distX = -distX;
					}

					int distY = targetY - currY;
					if (distY < 0) {
						distY = -distY;
					}

					// approximate distance: sum of both axes minus half of the shorter one
					int distance = distX + distY - ((distX > distY ? distY : distX) >> 1);
					if (item.area.x != targetX || item.area.y != targetY) {
						// The step scales the offset to a fixed length. With diffX 30 and diffY 40
						// the estimated distance is 55, and at moveShift 7 the step is 240 / 55 =
						// 4 and 320 / 55 = 5. The guard prevents division by zero when the item is
						// already on target.
						stepX = (diffX << (shift >> 1)) / distance;
						stepY = (diffY << (shift >> 1)) / distance;
					}

					item.area.x += stepX;
					item.area.y += stepY;
					// Within one step on both axes the item snaps to the target. Once the slide
					// has fully decayed, reaching the target ends the flight.
					if (Math.abs(diffX) <= Math.abs(stepX) && Math.abs(diffY) <= Math.abs(stepY)) {
						item.area.x = targetX;
						item.area.y = targetY;
						if (item.slideX == 0 && item.slideY == 0) {
							item.deactivate();
						}
					}

					int offScreen;
					// Corner-specific exit tests. The item is freed once it is past both edges on
					// the side it is heading to, and offScreen is just the zero edge.
					if (item.side == 0) {
						offScreen = 0;

						if (item.area.right() < offScreen && item.area.y > GameCanvas.height) {
							item.deactivate();
						}
					} else if (item.side == 1) {
						if (item.area.x > GameCanvas.width && item.area.y > GameCanvas.height) {
							item.deactivate();
						}
					} else if (item.side == 2) {
						offScreen = 0;
						if (item.area.x > GameCanvas.width && item.area.bottom() < offScreen) {
							item.deactivate();
						}
					} else if (item.side == 3) {
						offScreen = 0;
						if (item.area.right() < offScreen && item.area.bottom() < offScreen) {
							item.deactivate();
						}
					}

					// Catch-all that frees any item more than a screen size past an edge, whatever
					// its path.
					if (item.area.x > GameCanvas.width * 2 || item.area.y > GameCanvas.height * 2
							|| item.area.right() < -GameCanvas.width || item.area.bottom() < -GameCanvas.height) {
						item.deactivate();
					}
				} else {
					// Kinds 0 and 5 play the icon animation once and are freed on its last frame.
					// The other kinds skip it and fall as two halves instead.
					if (item.kind != 0 && item.kind != 5) {
						if (item.kind == 0 || item.kind == 5) {
							item.deactivate();
						}
					} else if (item.frame < item.iconSprite.getFrameSequenceLength() - 1) {
						++item.frame;
					} else if (item.kind == 0 || item.kind == 5) {
						item.deactivate();
					}

					// Two halves fly apart by velX and fall with velY growing by speed each tick.
					// They are freed when their top passes the bottom.
					if (item.kind != 0 && item.kind != 5) {
						item.xLeft -= item.velX;
						item.xRight += item.velX;
						item.fallY += item.velY;
						item.velY += item.speed;
						if (item.fallY - ((Layer) item.sprite).getHeight() / 2 > GameCanvas.height) {
							item.deactivate();
						}
					}
				}
			}

			if (items[n].isActive()) {
				++activeCount;
			}
		}

		activeItems = activeCount;
	}

	/**
	 * Counts popup lifetimes down by elapsed. A popup whose time reaches 0 gets type and frame -1,
	 * which drawPopups skips.
	 */
	public static void updatePopups(long elapsed) {
		int liveCount = 0;

		for (int index = 0; index < 30; ++index) {
			Popup popup = popups[index];

			if (popup.type != -1 && popup.timeLeft > 0) {
				popup.timeLeft = (int) ((long) popup.timeLeft - elapsed);
				if (popup.timeLeft <= 0) {
					popup.type = -1;
					popup.frame = -1;
				}
			}

			if (popups[index].isActive()) {
				++liveCount;
			}
		}

		activePopups = liveCount;
	}

	/**
	 * Paints every live actor. The effect sprite comes first (hop, launched body or stun), then
	 * the body in hitbox, so the body draws over its effect.
	 */
	public static void drawActors(Graphics graphics) {
		for (int index = 0; index < 30; ++index) {
			Actor actor = actors[index];
			if (actor.kind != -1) {
				if (actor.mainSprite != null) {
					actor.mainSprite.setTransform(0);
				}

				if (!actor.hopping) {
					if (actor.launched) {
						// A tethered pair draws a white line, 0xFFFFFF, from the bottom centre of
						// the body down timeLeft pixels, which dequeueSpawn sets to the actor's
						// sprite height.
						if (actor.dead) {
							graphics.setColor(16777215);
							graphics.drawLine(actor.bounds.centerX(), actor.bounds.bottom(), actor.bounds.centerX(),
									actor.bounds.bottom() + actor.timeLeft);
						}

						actor.effectSprite.setFrame(actor.seqIndex);
						actor.effectSprite.setPosition(actor.bounds.x, actor.bounds.y);
						actor.effectSprite.paint(graphics);
					}
				} else {
					actor.effectSprite.setFrame(actor.seqIndex);
					actor.effectSprite.setPosition(actor.bounds.x, actor.bounds.y);
					actor.effectSprite.paint(graphics);
				}

				if (actor.stunned) {
					actor.effectSprite.setFrame(actor.seqIndex);
					actor.effectSprite.setPosition(actor.bounds.x, actor.bounds.y);
					actor.effectSprite.paint(graphics);
				}

				// A lane-0 actor with facingRight draws frame 2 of hitSprite in place of its
				// animated main sprite, until a touch clears the flag.
				if (actor.lane == 0) {
					if (actor.facingRight) {
						actor.hitSprite.setFrame(2);
						actor.hitSprite.setPosition(actor.hitbox.x, actor.hitbox.y);
						actor.hitSprite.paint(graphics);
					} else {
						actor.mainSprite.setFrame(actor.frameIndex);
						actor.mainSprite.setPosition(actor.hitbox.x, actor.hitbox.y);
						actor.mainSprite.paint(graphics);
					}
				} else if (actor.lane == 1 && !actor.stunned) {
					if (actor.hitPoints == 0) {
						actor.mainSprite.setTransform(0);
						actor.mainSprite.setFrame(0);
						actor.mainSprite.setPosition(actor.hitbox.x, actor.hitbox.y);
						actor.mainSprite.paint(graphics);
						actor.effectSprite.setFrame(actor.seqIndex);
						int bodyX = actor.hitbox.x + actor.jumpHeight - actor.effectSprite.getWidth() / 2;
						int bodyY = actor.hitbox.y + actor.pauseTimer - actor.effectSprite.getHeight() / 2;
						actor.effectSprite.setPosition(bodyX, bodyY);
						actor.effectSprite.paint(graphics);
					} else {
						actor.mainSprite.setTransform(2);
						actor.mainSprite.setFrame(0);
						actor.mainSprite.setPosition(actor.hitbox.x, actor.hitbox.y);
						actor.mainSprite.paint(graphics);
						actor.effectSprite.setFrame(actor.seqIndex);
						int bodyX = actor.hitbox.right() - actor.jumpHeight - actor.effectSprite.getWidth() / 2;
						int bodyY = actor.hitbox.y + actor.pauseTimer - actor.effectSprite.getHeight() / 2;
						actor.effectSprite.setPosition(bodyX, bodyY);
						actor.effectSprite.paint(graphics);
					}
				}
			}
		}

	}

	/**
	 * Each splash is painted twice from one sprite, once per half with its own frame, centred on
	 * leftX or rightX.
	 */
	public static void drawSplashes(Graphics graphics) {
		for (int index = 0; index < 30; ++index) {
			Splash splash = splashes[index];
			if (splash.type != -1) {
				splash.sprite.setFrame(splash.leftFrame);
				splash.sprite.setPosition(splash.leftX - splash.sprite.getWidth() / 2,
						splash.y - splash.sprite.getHeight() / 2);
				splash.sprite.paint(graphics);
				splash.sprite.setFrame(splash.rightFrame);
				splash.sprite.setPosition(splash.rightX - splash.sprite.getWidth() / 2,
						splash.y - splash.sprite.getHeight() / 2);
				splash.sprite.paint(graphics);
			}
		}

	}

	/**
	 * Flying items paint frame 0 at area. Collected kinds 0 and 5 paint the icon animation at
	 * area, and the other kinds paint two halves centred on xLeft, xRight and fallY.
	 */
	public static void drawItems(Graphics graphics) {
		for (int index = 0; index < 5; ++index) {
			Item item = items[index];
			if (item.kind != -1) {
				if (!item.visible) {
					item.sprite.setFrame(0);
					item.sprite.setPosition(item.area.x, item.area.y);
					item.sprite.paint(graphics);
				} else {
					if ((item.kind == 0 || item.kind == 5) && item.iconSprite != null) {
						item.iconSprite.setFrame(item.frame);
						item.iconSprite.setPosition(item.area.x, item.area.y);
						item.iconSprite.paint(graphics);
					}

					if (item.kind != 0 && item.kind != 5) {
						item.sprite.setFrame(item.frameLeft);
						item.sprite.setPosition(item.xLeft - ((Layer) item.sprite).getWidth() / 2,
								item.fallY - ((Layer) item.sprite).getHeight() / 2);
						item.sprite.paint(graphics);
						item.sprite.setFrame(item.frameRight);
						item.sprite.setPosition(item.xRight - ((Layer) item.sprite).getWidth() / 2,
								item.fallY - ((Layer) item.sprite).getHeight() / 2);
						item.sprite.paint(graphics);
					}
				}
			}
		}

	}

	/**
	 * Every live popup shares sprite 8 and differs only by frame. offsetX and offsetY shift all
	 * popups by the same amount.
	 */
	public static void drawPopups(Graphics graphics, int offsetX, int offsetY) {
		for (int index = 0; index < 30; ++index) {
			Popup popup = popups[index];
			if (popup.type != -1 && popup.timeLeft > 0) {
				Assets.sprites[8].setFrame(popup.frame);
				Assets.sprites[8].setPosition(
						popup.x - ((Layer) Assets.sprites[8]).getWidth() / 2 + offsetX,
						popup.y - ((Layer) Assets.sprites[8]).getHeight() / 2 + offsetY);
				Assets.sprites[8].paint(graphics);
			}
		}

	}

	/**
	 * Drop-down step: velocityY and accelY are forced positive, so actors fall by accelY / 20 and cars
	 * rise by the same amount. Anything pushed past the screen edge is freed. Actors in their hit
	 * animation are not touched.
	 */
	public static void stepActors() {
		for (int index = 0; index < 30; ++index) {
			// Stunned actors are skipped entirely, so their animation holds still during the
			// drop-down.
			if (!actors[index].stunned) {
				Actor actor = actors[index];
				if (actor.kind != -1) {
					// Forcing both values positive makes every later motion in this pass go one
					// way, whatever the actor's earlier direction.
					if (actor.velocityY < 0) {
						actor.velocityY = -actor.velocityY;
					}

					if (actor.accelY < 0) {
						actor.accelY = -actor.accelY;
					}

					if (actor.hopping) {
						if (actor.seqIndex < actor.effectSprite.getFrameSequenceLength() - 1) {
							++actor.seqIndex;
						} else {
							actor.hopping = false;
							actor.lane = -1;
							actor.kind = -1;
						}
					} else if (actor.stunned) {
						if (actor.seqIndex < actor.effectSprite.getFrameSequenceLength() - 1) {
							++actor.seqIndex;
						} else {
							actor.stunned = false;
							actor.lane = -1;
							actor.kind = -1;
						}
					}

					boolean falling = false;
					if (actor.lane == -1) {
						if (!actor.launched) {
							// Lane -1 leftovers that are not launched are left untouched here.
							// updateActors frees them once normal updates resume.
							continue;
						}

						actor.bounds.y -= actor.accelY / 20;
						if (actor.bounds.y < -GameCanvas.height) {
							actor.launched = false;
							actor.lane = -1;
							actor.kind = -1;
							continue;
						}
					} else if (actor.lane == 0) {
						falling = true;
					} else if (actor.lane == 1 && !actor.stunned) {
						actor.seqIndex = (actor.seqIndex + 1) % actor.effectSprite.getFrameSequenceLength();
						falling = true;
					}

					if (falling) {
						// Lane 0 and lane 1 fall by accelY / 20. They are freed once the hitbox
						// top passes the bottom edge, with no escape counted.
						actor.hitbox.y += actor.accelY / 20;
						if (actor.hitbox.y > GameCanvas.height) {
							actor.lane = -1;
							actor.kind = -1;
						}
					}
				} else if (actor.hopping) {
					if (actor.seqIndex < actor.effectSprite.getFrameSequenceLength() - 1) {
						++actor.seqIndex;
					} else {
						actor.hopping = false;
						actor.lane = -1;
						actor.kind = -1;
					}
				}
			}
		}

	}

	/**
	 * Drop-down version of updateSplashes. Velocity is made positive and gravity is applied twice
	 * over, so halves fall at once and faster.
	 */
	public static void stepSplashes() {
		for (int index = 0; index < 30; ++index) {
			Splash splash = splashes[index];
			if (splash.type != -1) {
				if (splash.vy < 0) {
					splash.vy = -splash.vy;
				}

				if (splash.gravity < 0) {
					splash.gravity = -splash.gravity;
				}

				splash.leftX -= splash.spread;
				splash.rightX += splash.spread;
				splash.y += splash.vy;
				splash.vy += splash.gravity << 1;
				if (splash.y - splash.sprite.getHeight() / 2 > GameCanvas.height) {
					splash.type = -1;
				}
			}
		}

	}

	/**
	 * Drop-down version of updateItems. Flying items fall speed * 8 px per call, for example 32 px
	 * at speed 4, and collected halves gain speed * 4 per tick.
	 */
	public static void stepItems() {
		for (int index = 0; index < 5; ++index) {
			Item item = items[index];
			if (item.kind != -1) {
				if (item.velY < 0) {
					item.velY = -item.velY;
				}

				if (item.speed < 0) {
					item.speed = -item.speed;
				}

				if (!item.visible) {
					item.area.y += item.speed << 3;
					if (item.area.y > GameCanvas.height) {
						item.deactivate();
					}
				} else {
					if (item.kind != 0 && item.kind != 5) {
						if (item.kind == 0 || item.kind == 5) {
							item.deactivate();
						}
					} else if (item.frame < item.iconSprite.getFrameSequenceLength() - 1) {
						++item.frame;
					} else if (item.kind == 0 || item.kind == 5) {
						item.deactivate();
					}

					if (item.kind != 0 && item.kind != 5) {
						item.xLeft -= item.velX;
						item.xRight += item.velX;
						item.fallY += item.velY;
						item.velY += item.speed << 2;
						if (item.fallY - ((Layer) item.sprite).getHeight() / 2 > GameCanvas.height) {
							item.deactivate();
						}
					}
				}
			}
		}

	}

	/**
	 * Tests one touch point against every actor and item. The loop never stops at the first hit,
	 * so overlapping actors under the touch all react, and a single actor can be popped, have its
	 * body hit and have its tether cut in the same call.
	 */
	public static void checkTouch(int touchX, int touchY) {
		for (int index = 0; index < 30; ++index) {
			Actor actor = actors[index];
			boolean hit;
			if (actor.hitbox != null && actor.kind != -1 && !actor.stunned && !actor.hopping) {
				// The hit rectangle is the hitbox shrunk on every side by scaledSize insets for
				// this kind and state.
				int insetX = actor.scaledSize(actor.kind, actor.facingRight, 0, false);
				int insetY = actor.scaledSize(actor.kind, actor.facingRight, 1, false);
				Rect hitRect = new Rect(actor.hitbox.x + insetX, actor.hitbox.y + insetY,
						actor.hitbox.width - (insetX << 1), actor.hitbox.height - (insetY << 1));
				// airborne (pushed) and flipped (broken) are cleared once a touch lands outside the box. A finger must
				// lift off an actor or move away before it can trigger again.
				if (actor.airborne && !hitRect.contains(touchX, touchY)) {
					actor.airborne = false;
				}

				if (actor.flipped && !hitRect.contains(touchX, touchY)) {
					actor.flipped = false;
				}

				// A hit also needs the shield cooldown over and a lane. Leftovers in lane -1 never
				// register.
				hit = hitRect.contains(touchX, touchY) && !actor.flipped && actor.delayRemaining <= 0 && actor.lane != -1;
			} else {
				hit = false;
			}

			handleHit:
			{
				if (hit) {
					// gameMode 4: the touched kind must match a sequence key whose count is still
					// positive. A matching key with count 0 ends the search and counts as a miss.
					if (gameMode == 4) {
						byte touchedType = actors[index].kind;
						boolean matched = false;
						for (int seq = 0; seq < sequenceLength; ++seq) {
							if (sequenceKeys[seq] == touchedType) {
								if (sequenceCounts[seq] > 0) {
									--sequenceCounts[seq];
									matched = true;
								}
								break;
							}
						}

						if (!matched) {
							missPending = true;
							missesInRow++;
							if (penalty > 0) {
								// The whole run of misses is taken off penalty at once and clamped
								// at 0. With penalty 3 and two earlier misses, the third miss
								// drops it to 0.
								penalty -= missesInRow;
								missesInRow = 0;
								if (penalty < 0) {
									penalty = 0;
								}
							}
						}
					} else if (gameMode == 2) {
						byte touchedType = actors[index].kind;
						if (queueTypes[0] == touchedType && queueSize > 0) {
							for (int slot = 0; slot < queueUsed.length; ++slot) {
								if (!queueUsed[slot]) {
									queueTimers[slot] = queueTimes[0];
									queueUsed[slot] = true;
									break;
								}
							}

							for (int slot = 1; slot < queueSize; ++slot) {
								queueTypes[slot - 1] = queueTypes[slot];
								queueTimes[slot - 1] = queueTimes[slot];
							}

							for (int slot = queueSize; slot < 7; ++slot) {
								if (queueTypes[slot] != -1) {
									queueTypes[slot] = -1;
								}

								queueTimes[slot] = GameCanvas.width;
							}

							queueSize--;
							if (queueSize < 0) {

								queueSize = 0;
							}

							queueDirty = true;
						} else {
							// A wrong kind zeroes streak only on the first wrong touch since
							// resetQueue, because pendingFlag is raised right after.
							if (!pendingFlag) {
								streak = 0;
							}

							hitCounter++;
							pendingFlag = true;
							pendingReset = true;
						}
					}

					Actor touched = actors[index];
					if (touched.lane == 1) {
						// Outside pause mode a lane-1 touch stuns the actor in place with the
						// sprite 44 effect centred on it. In pause mode the touch pushes it
						// instead.
						if (!modePause) {
							Hud.addSlot(touched.hitbox.centerX(), touched.hitbox.centerY());
							touched.stunned = true;
							touched.seqIndex = 0;
							if (Assets.sprites[44] == null) {
								Assets.loadSprite(44);
							}

							touched.effectSprite = Assets.sprites[44];
							if (touched.effectSprite != null) {
								int left = touched.hitbox.centerX() - touched.effectSprite.getWidth() / 2;
								int top = touched.hitbox.centerY() - touched.effectSprite.getHeight() / 2;
								touched.bounds = new Rect(left, top, touched.effectSprite.getWidth(),
										touched.effectSprite.getHeight());
							}

							hitPending = true;
							++hitsInRow;
							// gameMode 0 holds the bonus marker back while penalty is positive.
							// With penalty 2, one hit leaves 1 and returns, and the next hit
							// reaches 0 and places the marker there.
							if (gameMode == 0) {
								if (penalty <= 0) {
									break handleHit;
								}

								penalty -= hitsInRow;
								hitsInRow = 0;
								if (penalty < 0) {
									penalty = 0;
								}

								if (penalty > 0) {
									break handleHit;
								}
							}

							int centerX = touched.hitbox.centerX();
							int centerY = touched.hitbox.centerY();
							// The marker is placed only if none is showing, so later hits do not
							// move it.
							if (bonusFrame == -1) {
								if (Assets.sprites[44] == null) {
									Assets.loadSprite(44);
								}

								bonusSprite = Assets.sprites[44];
								bonusFrame = 0;
								bonusX = centerX;
								bonusY = centerY;
							}
						} else {
							// A push needs the actor to be free of the previous push (airborne is
							// cleared once the touch leaves it) and the 250 cooldown in spawnY to
							// be over.
							if (!touched.airborne && touched.spawnY <= 0) {
								touched.airborne = true;
								touched.spawnY = 250;
								if (touched.spawnX == 0) {
									// The push impulse is the larger screen side / 32, scaled by
									// 1000 and computed once per actor. For example, 320x480 gives
									// 15000.
									touched.spawnX =
											GameCanvas.width > GameCanvas.height ? GameCanvas.width >> 5 : GameCanvas.height >> 5;
									touched.spawnX *= 1000;
								}

								// The actor is pushed away from the touch. If it was moving toward
								// the touch side, its velocity is replaced by the impulse,
								// otherwise the impulse is added, so repeated pushes from one side
								// build up speed.
								if (touchX > touched.hitbox.centerX()) {
									if (touched.accelX > 0) {
										touched.accelX = -touched.spawnX;
									} else {
										touched.accelX -= touched.spawnX;
									}
								} else if (touchX < touched.hitbox.centerX()) {
									if (touched.accelX > 0) {
										touched.accelX += touched.spawnX;
									} else {
										touched.accelX = touched.spawnX;
									}
								}

								if (touchY > touched.hitbox.centerY()) {
									if (touched.velocityY > 0) {
										touched.velocityY = -touched.spawnX;
									} else {
										touched.velocityY -= touched.spawnX;
									}
								} else if (touchY < touched.hitbox.centerY()) {
									if (touched.velocityY > 0) {
										touched.velocityY += touched.spawnX;
									} else {
										touched.velocityY = touched.spawnX;
									}
								}
							}
						}
					} else if (touched.lane == 0) {
						// A shielded (facingRight) actor only loses the shield on its first touch.
						// It is flipped and held for 200, and if not launched its sideways speed
						// is halved and its vertical speed quartered, so it takes a second touch
						// to pop.
						if (touched.facingRight) {
							touched.facingRight = false;
							touched.flipped = true;
							touched.delayRemaining = 200;
							if (!touched.launched) {
								touched.accelX >>= 1;
								touched.velocityY >>= 2;
							}

							Hud.addSlot(touched.hitbox.centerX(), touched.hitbox.centerY());
							touched.spawnParticles(touched.hitbox.centerX(), touched.hitbox.centerY(), true);
							int spreadX = touched.hitbox.width - (touched.hitbox.width >> 2);
							int spreadY = touched.hitbox.height - (touched.hitbox.height >> 2);

							// 50 iterations give 100 blocks, half within half the spread and half
							// within a quarter, for a denser core. 65535 is the colour argument.
							for (int particle = 0; particle < 50; ++particle) {
								Particles.spawnBlock(touched.hitbox.centerX() + Rng.randomSigned(spreadX >> 1),
										touched.hitbox.centerY() + Rng.randomSigned(spreadY >> 1), 0, 0, 0, 1, 65535,
										5 + Rng.randomInt(10));
								Particles.spawnBlock(touched.hitbox.centerX() + Rng.randomSigned(spreadX >> 2),
										touched.hitbox.centerY() + Rng.randomSigned(spreadY >> 2), 0, 0, 0, 1, 65535,
										5 + Rng.randomInt(10));
							}
						} else if (!touched.flipped && touched.delayRemaining <= 0) {
							if (touched.launched && touched.dead) {
								touched.targetY += touched.targetY << 1;
							}

							Hud.addSlot(touched.hitbox.centerX(), touched.hitbox.centerY());
							spawnPopup(touched.kind, touched.hitbox.centerX(), touched.hitbox.centerY());
							spawnSplash(touched.kind, touched.hitbox.centerX(), touched.hitbox.centerY());
							touched.spawnParticles(touched.hitbox.centerX(), touched.hitbox.centerY(), false);
							touched.lane = -1;
							if (!touched.launched) {
								touched.kind = -1;
							}

							score += 5;
							hitFlag = true;
						}
					}
				}
			}

			// The body of a launched pair is hit-tested with an inset of hitbox width / 36 and
			// height / 43.333. A 72 px wide hitbox gives an inset of 2.
			if (actors[index].isAnimating()) {
				Actor car = actors[index];
				boolean carHit;
				if (car.hitbox != null && car.bounds != null && car.kind != -1 && car.launched && !car.hopping) {
					int insetX = car.hitbox.width * 1000 / 36000;
					int insetY = car.hitbox.height * 1000 / 43333;
					carHit = new Rect(car.bounds.x + insetX, car.bounds.y + insetY,
							car.bounds.width - (insetX << 1), car.bounds.height - (insetY << 1))
							.contains(touchX, touchY);
				} else {
					carHit = false;
				}

				// Hitting the body ends the launch. For a tethered pair the vertical speed is
				// doubled and made positive, then the effect starts at the body's centre.
				if (carHit && car.launched && !car.hopping) {
					car.launched = false;
					car.targetY = 0;
					if (car.kind == -1) {
						car.velocityY = 0;
					} else if (car.dead) {
						car.velocityY = -(car.velocityY << 1);
						if (car.velocityY < 0) {
							car.velocityY = -car.velocityY;
						}
					}

					Hud.addSlot(car.bounds.centerX(), car.bounds.centerY());
					car.startEffect(car.bounds.centerX(), car.bounds.centerY());
				}
			}

			Actor tether = actors[index];
			if (tether.kind != -1 && tether.launched && !tether.hopping && tether.dead) {
				boolean tetherHit;
				if (tether.hitbox != null && tether.bounds != null && tether.kind != -1 && tether.launched
						&& !tether.hopping && tether.dead) {
					// The tether hit area is a strip 2 * max(1, body width / 16) wide, running
					// from the body's bottom down to a quarter of the hitbox width below the
					// actor's top.
					int halfWidth = tether.bounds.width >> 4;
					if (halfWidth < 1) {
						halfWidth = 1;
					}

					int length = tether.hitbox.y + (tether.hitbox.width >> 2) - tether.bounds.bottom();
					tetherHit = new Rect(tether.bounds.centerX() - halfWidth, tether.bounds.bottom(),
							halfWidth << 1, length).contains(touchX, touchY);
				} else {
					tetherHit = false;
				}

				// A cut only registers while velocityY still equals targetY. It then clears dead,
				// triples targetY and doubles velocityY as a positive value.
				if (tetherHit && tether.kind != -1 && tether.launched && !tether.hopping && tether.dead
						&& tether.velocityY == tether.targetY) {
					tether.dead = false;
					tether.targetY += tether.targetY << 1;
					tether.velocityY = -(tether.velocityY << 1);
					if (tether.velocityY < 0) {
						tether.velocityY = -tether.velocityY;
					}
				}
			}
		}

		for (int index = 0; index < 5; ++index) {
			Item item = items[index];
			boolean hit;
			// Only flying items can be collected. Their rectangle is inset by width / 8 on every
			// side, never less than 1.
			if (item.area != null && item.kind != -1 && !item.visible) {
				int inset = item.area.width >> 3;
				if (inset < 1) {
					inset = 1;
				}

				hit = new Rect(item.area.x + inset, item.area.y + inset, item.area.width - (inset << 1),
						item.area.height - (inset << 1)).contains(touchX, touchY);
			} else {
				hit = false;
			}

			if (hit && item.kind != -1 && !item.visible) {
				Hud.addSlot(item.area.centerX(), item.area.centerY());
				if (item.kind == 0 || item.kind == 5) {
					item.spawn(item.area.centerX(), item.area.centerY());
				}

				if (item.kind != 0 && item.kind != 5) {
					item.burstAt(item.area.centerX(), item.area.centerY());
					item.sparkAt(item.area.centerX(), item.area.centerY());
				}

				Item.onCollect(item.kind);
			}
		}

	}

	/**
	 * Empties the type queue and lays out its slots from GameCanvas.width - offset in steps of
	 * spacing. Width 240, offset 200 and spacing 30 give 40, 70, 100 and so on.
	 */
	public static void resetQueue(int offset, int spacing) {
		queueSize = 0;

		for (int slot = 0; slot < queueTypes.length; ++slot) {
			queueTypes[slot] = -1;
		}

		for (int slot = 0; slot < 7; ++slot) {
			queueTimes[slot] = GameCanvas.width;
			queueX[slot] = GameCanvas.width - offset + slot * spacing;
			queueTimers[slot] = -1;
			queueUsed[slot] = false;
		}

		queueDirty = false;
		hitCounter = 0;
		streak = 0;
		pendingFlag = false;
		pendingReset = false;
	}

	/**
	 * Returns -1 when the queue is empty. Otherwise it returns the kind a gameMode 2 touch must
	 * match.
	 */
	public static byte peekQueuedType() {
		if (queueSize > 0) {
			return (byte) queueTypes[0];
		}

		return -1;
	}

	/**
	 * Appends a random kind when there is room. A full queue of 7 ignores the call.
	 */
	public static void enqueueType() {
		if (queueSize < 7) {
			queueTypes[queueSize] = Rng.randomInt(12);
			queueTimes[queueSize] = GameCanvas.width;
			++queueSize;
		}

	}

	public static void clearHitPending() {
		hitPending = false;
	}

	public static void clearMissPending() {
		missPending = false;
	}

	public static void resetScore() {
		score = 0;
		hitFlag = false;
	}

	public static int getScore() {
		return score;
	}

	public static boolean isBonusReady() {
		return bonusReady;
	}

	public static void clearBonusReady() {
		bonusReady = false;
	}

	public static int getBonusX() {
		return bonusX;
	}

	public static int getBonusY() {
		return bonusY;
	}

	public static int getBonusFrame() {
		return bonusFrame;
	}

	/**
	 * Loops the marker animation, and does nothing until a marker has been placed.
	 */
	public static void advanceBonusFrame() {
		if (bonusSprite != null && bonusFrame != -1) {
			bonusFrame = (bonusFrame + 1) % bonusSprite.getFrameSequenceLength();
		}

	}

	public static void drawBonus(Graphics graphics) {
		if (bonusSprite != null && bonusFrame != -1) {
			bonusSprite.setFrame(bonusFrame);
			bonusSprite.setPosition(bonusX - bonusSprite.getWidth() / 2, bonusY - bonusSprite.getHeight() / 2);
			bonusSprite.paint(graphics);
		}

	}

	/**
	 * Every call resets timer to 10000. Only cases 1 to 3 set a flag that updateTimer counts
	 * against, and any other value changes nothing but the timer.
	 */
	public static void applyMode(int mode) {
		timer = 10000;
		switch (mode) {
			case 0:
				modeStop = false;
				modePause = false;
				modeStart = false;
				started = true;

				// Case 0 treats every busy on-screen actor in lane 0 or 1 as touched, but without
				// hitPending, Hud slots for lane 1 or the bonus marker. Lane-1 actors get their
				// effect and lose their lane.
				for (int index = 0; index < 30; ++index) {
					if (actors[index].isBusy()) {
						byte actorMode = actors[index].lane;

						if (actorMode != 0 && actorMode != 1) {
							continue;
						}

						// On-screen means the kind is set and the hitbox overlaps the screen on
						// both axes. An actor entirely beyond any edge is skipped.
						boolean onScreen = true;
						if (actors[index].kind == -1 || actors[index].hitbox.x >= GameCanvas.width
								|| actors[index].hitbox.y >= GameCanvas.height || actors[index].hitbox.right() <= 0
								|| actors[index].hitbox.bottom() <= 0) {
							onScreen = false;
						}

						if (onScreen) {
							Actor actor = actors[index];
							if (actor.lane == 1) {
								actor.startEffect(actor.hitbox.centerX(), actor.hitbox.centerY());
								actor.lane = -1;
							} else if (actor.lane == 0) {
								// As with a touch, shielded actors only lose their shield here and
								// survive this call, while unshielded ones past their cooldown are
								// popped for 5 points.
								if (actor.facingRight) {
									actor.facingRight = false;
									actor.flipped = true;
									actor.delayRemaining = 200;
									if (!actor.launched) {
										actor.accelX >>= 1;
										actor.velocityY >>= 2;
									}

									Hud.addSlot(actor.hitbox.centerX(), actor.hitbox.centerY());
									actor.spawnParticles(actor.hitbox.centerX(), actor.hitbox.centerY(), true);
									int spreadX = actor.hitbox.width - (actor.hitbox.width >> 2);
									int spreadY = actor.hitbox.height - (actor.hitbox.height >> 2);

									for (int particle = 0; particle < 50; ++particle) {
										Particles.spawnBlock(
												actor.hitbox.centerX() + Rng.randomSigned(spreadX >> 1),
												actor.hitbox.centerY() + Rng.randomSigned(spreadY >> 1), 0, 0,
												0, 1, 65535, 5 + Rng.randomInt(10));
										Particles.spawnBlock(
												actor.hitbox.centerX() + Rng.randomSigned(spreadX >> 2),
												actor.hitbox.centerY() + Rng.randomSigned(spreadY >> 2), 0, 0,
												0, 1, 65535, 5 + Rng.randomInt(10));
									}
								} else if (!actor.flipped && actor.delayRemaining <= 0) {
									if (actor.launched && actor.dead) {
										actor.targetY += actor.targetY << 1;
									}

									Hud.addSlot(actor.hitbox.centerX(), actor.hitbox.centerY());
									spawnPopup(actor.kind, actor.hitbox.centerX(), actor.hitbox.centerY());
									spawnSplash(actor.kind, actor.hitbox.centerX(), actor.hitbox.centerY());
									actor.spawnParticles(actor.hitbox.centerX(), actor.hitbox.centerY(),
											false);
									actor.lane = -1;
									if (!actor.launched) {
										actor.kind = -1;
									}

									score += 5;
									hitFlag = true;
								}
							}
						}

					}
				}

				// Every active flying item on screen is collected as if touched, including the
				// Item.onCollect call.
				for (int index = 0; index < 5; ++index) {
					if (items[index].isActive() && items[index].isOnScreen()) {
						Item item = items[index];
						if (item.kind != -1 && !item.visible) {
							if (item.kind == 0 || item.kind == 5) {
								item.spawn(item.area.centerX(), item.area.centerY());
							}

							if (item.kind != 0 && item.kind != 5) {
								item.burstAt(item.area.centerX(), item.area.centerY());
								item.sparkAt(item.area.centerX(), item.area.centerY());
							}

							Item.onCollect(item.kind);
						}
					}
				}
				break;
			case 1:
				modeStop = false;
				modePause = false;
				modeStart = true;
				break;
			case 2:
				modeStart = false;
				modePause = false;
				modeStop = true;
				break;
			case 3:
				modeStop = false;
				modeStart = false;
				modePause = true;
				break;
			case 4:
				modeStop = false;
				modePause = false;
				modeStart = false;
				// Penalty is capped at 3, and useCount only rises when penalty does.
				if (penalty < 3) {
					++useCount;
					++penalty;
				}
				break;
			case 5:
				modeStop = false;
				modePause = false;
				modeStart = false;
				bonusPoints += 5000;
				bonusReady = true;
		}

	}

	/**
	 * Reports the flag for modes 1 to 3, and false for any other value.
	 */
	public static boolean isModeActive(int mode) {
		boolean active = false;
		switch (mode) {
			case 1:
				active = modeStart;
				break;
			case 2:
				active = modeStop;
				break;
			case 3:
				active = modePause;
		}

		return active;
	}

	/**
	 * Counts timer down only while a timed mode is on, and turns all modes off when it reaches
	 * zero. Overshoot leaves timer negative until the next applyMode.
	 */
	public static void updateTimer(long mod) {
		if ((modeStart || modeStop || modePause) && timer > 0) {
			timer = (int) ((long) timer - mod);
			if (timer <= 0) {
				clearModes();
			}
		}

	}

	public static void clearModes() {
		modeStop = false;
		modeStart = false;
		modePause = false;
	}

	public static void setGameMode(byte mode) {
		gameMode = mode;
	}

	/**
	 * keyCount must be at least as long as keys or the copy loop throws. Counts are copied into a
	 * fresh array, so play consumes the copy and keyCount keeps its values.
	 */
	public static void loadSequence(byte[] keys, byte[] keyCount) {
		sequenceLength = keys.length;
		sequenceKeys = keys;
		sequenceValues = keyCount;
		sequenceCounts = new int[sequenceLength];

		int i = 0;
		while (true) {
			if (i >= sequenceLength) {
				return;
			}
			sequenceCounts[i] = sequenceValues[i];
			i++;
		}
	}

	/**
	 * The first scan guarantees at least one positive count, which ends the retry loop. Every key
	 * with a count left is equally likely, whatever its size.
	 */
	public static byte pickSequenceKey() {
		boolean available = false;

		for (int seq = 0; seq < sequenceLength; seq++) {
			if (sequenceCounts[seq] > 0) {
				available = true;
				break;
			}
		}

		if (available) {
			int index;
			do {
				index = Rng.randomInt(sequenceLength);
			} while (sequenceCounts[index] <= 0);

			return sequenceKeys[index];
		}

		return -1;
	}

	/**
	 * Stores one spawn request at the tail and wraps at 30. The x and y passed in are the spawn
	 * centre and land in queueSizes and queueDelays.
	 */
	private static void enqueueSpawn(byte type, int vx, int vy,
									 int x, int y, boolean flagA, boolean flagB) {
		if (queueHead == -1 || queueTail == -1 || queueCount == -1) {
			queueHead = 0;
			queueTail = 0;
			queueCount = 0;

			queueValid = new boolean[30];
			queueKeys = new byte[30];
			queueXs = new int[30];
			queueYs = new int[30];

			queueSizes = new int[30];
			queueDelays = new int[30];
			queueFlagA = new boolean[30];
			queueFlagB = new boolean[30];
		}

		queueCount++;
		queueKeys[queueTail] = type;
		queueXs[queueTail] = vx;
		queueYs[queueTail] = vy;
		queueSizes[queueTail] = x;
		queueDelays[queueTail] = y;
		queueFlagA[queueTail] = flagA;
		queueFlagB[queueTail] = flagB;
		queueValid[queueTail] = true;
		queueTail++;
		if (queueTail >= 30) {
			queueTail = 0;
		}

	}

	/**
	 * Spawns at most one queued request every two calls, because processing alternates between a
	 * spawn and a skip.
	 */
	public static void dequeueSpawn() {
		if (queueCount > 0) {


			if (processing == 0) {

				// skip over consumed slots to the next valid entry
				if (!queueValid[queueHead]) {

					do {
						queueHead++;
						if (queueHead >= 30) {
							queueHead = 0;
						}
					}
					while (!queueValid[queueHead]);
				}

				byte type = queueKeys[queueHead];

				int vx = queueXs[queueHead];
				int vy = queueYs[queueHead];

				int centerX = queueSizes[queueHead];
				int centerY = queueDelays[queueHead];

				boolean squashed = queueFlagA[queueHead];
				boolean tethered = queueFlagB[queueHead];

				int freeSlot = 0;

				// Takes the first actor that is not busy. If all 30 are busy, freeSlot stays 0 and
				// slot 0 is reused.
				for (int q = 0; q < 30; ++q) {

					if (!actors[q].isBusy()) {
						freeSlot = q;
						break;
					}
				}


				Actor actor = actors[freeSlot];
				actor.kind = type;
				actor.accelX = vx;
				actor.velocityY = vy;
				actor.facingRight = squashed;
				actor.launched = tethered;
				// Kinds 0 to 11 walk in lane 0, kind 12 uses lane 1, and any other kind has no
				// lane.
				if (type >= 0 && type < 12) {
					actor.lane = 0;
				} else if (type == 12) {
					actor.lane = 1;
				} else {
					actor.lane = -1;
				}

				actor.accelY = 0;
				// Gravity (accelY) grows with the screen tier. stepActors moves an actor by accelY / 20 per
				// call, e.g. 480 gives 24 px.
				if (GameCanvas.width >= 480 && GameCanvas.height >= 640) {
					if (GameCanvas.height >= 800) {
						actor.accelY = 800;
					} else {
						actor.accelY = 640;
					}
				} else if (GameCanvas.width >= 360 && GameCanvas.height >= 640) {
					actor.accelY = 640;
				} else if (GameCanvas.width >= 320 && GameCanvas.height >= 480) {
					actor.accelY = 480;
				} else if (GameCanvas.width >= 240 && GameCanvas.height >= 320) {
					actor.accelY = 320;
				} else {
					actor.accelY = 210;
				}

				// Kind t from 0 to 11 takes main sprite 20 + 2t, and shielded ones also take hit
				// sprite 21 + 2t, the same sprite the matching splash uses.
				switch (type) {
					case 0:
						if (Assets.sprites[20] == null) {
							Assets.loadSprite(20);
						}

						actor.mainSprite = Assets.sprites[20];
						if (squashed) {
							if (Assets.sprites[21] == null) {
								Assets.loadSprite(21);
							}

							actor.hitSprite = Assets.sprites[21];
						}
						break;
					case 1:
						if (Assets.sprites[22] == null) {
							Assets.loadSprite(22);
						}

						actor.mainSprite = Assets.sprites[22];
						if (squashed) {
							if (Assets.sprites[23] == null) {
								Assets.loadSprite(23);
							}

							actor.hitSprite = Assets.sprites[23];
						}
						break;
					case 2:
						if (Assets.sprites[24] == null) {
							Assets.loadSprite(24);
						}

						actor.mainSprite = Assets.sprites[24];
						if (squashed) {
							if (Assets.sprites[25] == null) {
								Assets.loadSprite(25);
							}

							actor.hitSprite = Assets.sprites[25];
						}
						break;
					case 3:
						if (Assets.sprites[26] == null) {
							Assets.loadSprite(26);
						}

						actor.mainSprite = Assets.sprites[26];
						if (squashed) {
							if (Assets.sprites[27] == null) {
								Assets.loadSprite(27);
							}

							actor.hitSprite = Assets.sprites[27];
						}
						break;
					case 4:
						if (Assets.sprites[28] == null) {
							Assets.loadSprite(28);
						}

						actor.mainSprite = Assets.sprites[28];
						if (squashed) {
							if (Assets.sprites[29] == null) {
								Assets.loadSprite(29);
							}

							actor.hitSprite = Assets.sprites[29];
						}
						break;
					case 5:
						if (Assets.sprites[30] == null) {
							Assets.loadSprite(30);
						}

						actor.mainSprite = Assets.sprites[30];
						if (squashed) {
							if (Assets.sprites[31] == null) {
								Assets.loadSprite(31);
							}

							actor.hitSprite = Assets.sprites[31];
						}
						break;
					case 6:
						if (Assets.sprites[32] == null) {
							Assets.loadSprite(32);
						}

						actor.mainSprite = Assets.sprites[32];
						if (squashed) {
							if (Assets.sprites[33] == null) {
								Assets.loadSprite(33);
							}

							actor.hitSprite = Assets.sprites[33];
						}
						break;
					case 7:
						if (Assets.sprites[34] == null) {
							Assets.loadSprite(34);
						}

						actor.mainSprite = Assets.sprites[34];
						if (squashed) {
							if (Assets.sprites[35] == null) {
								Assets.loadSprite(35);
							}

							actor.hitSprite = Assets.sprites[35];
						}
						break;
					case 8:
						if (Assets.sprites[36] == null) {
							Assets.loadSprite(36);
						}

						actor.mainSprite = Assets.sprites[36];
						if (squashed) {
							if (Assets.sprites[37] == null) {
								Assets.loadSprite(37);
							}

							actor.hitSprite = Assets.sprites[37];
						}
						break;
					case 9:
						if (Assets.sprites[38] == null) {
							Assets.loadSprite(38);
						}

						actor.mainSprite = Assets.sprites[38];
						if (squashed) {
							if (Assets.sprites[39] == null) {
								Assets.loadSprite(39);
							}

							actor.hitSprite = Assets.sprites[39];
						}
						break;
					case 10:
						if (Assets.sprites[40] == null) {
							Assets.loadSprite(40);
						}

						actor.mainSprite = Assets.sprites[40];
						if (squashed) {
							if (Assets.sprites[41] == null) {
								Assets.loadSprite(41);
							}

							actor.hitSprite = Assets.sprites[41];
						}
						break;
					case 11:
						if (Assets.sprites[42] == null) {
							Assets.loadSprite(42);
						}

						actor.mainSprite = Assets.sprites[42];
						if (squashed) {
							if (Assets.sprites[43] == null) {
								Assets.loadSprite(43);
							}

							actor.hitSprite = Assets.sprites[43];
						}
						break;
					case 12:
						if (Assets.sprites[9] == null) {
							Assets.loadSprite(9);
						}

						actor.mainSprite = Assets.sprites[9];
						if (Assets.sprites[10] == null) {
							Assets.loadSprite(10);
						}

						actor.effectSprite = Assets.sprites[10];
						// Kind 12 never starts tethered. The flag is cleared before the tether
						// setup below reads it.
						if (tethered) {
							tethered = false;
							actor.launched = false;
						}

						actor.seqIndex = 0;
						// Fixed-point fractions: width * 1000 / 3000 is width / 3, so a 90 px
						// sprite gives jumpHeight (the fuse offset) 30. height * 1000 / 95000 is height / 95.
						actor.jumpHeight = actor.mainSprite.getWidth() * 1000 / 3000;
						actor.pauseTimer = actor.mainSprite.getHeight() * 1000 / 95000;
						// A coin flip picks plain or mirrored drawing, which drawActors reads from
						// hitPoints.
						if (Rng.randomInt(2) == 0) {
							actor.hitPoints = 0;
						} else {
							actor.hitPoints = 1;
						}

						actor.airborne = false;
				}

				if (actor.mainSprite != null) {
					// The hitbox is the main sprite centred on the queued centre, and the shield
					// cooldown is cleared.
					int hitboxX = centerX - (((Layer) actor.mainSprite).getWidth() >> 1);
					int hitboxY = centerY - (((Layer) actor.mainSprite).getHeight() >> 1);
					actor.hitbox = new Rect(hitboxX, hitboxY, ((Layer) actor.mainSprite).getWidth(),
							((Layer) actor.mainSprite).getHeight());
					actor.flipped = false;
					actor.delayRemaining = 0;
					actor.frameIndex = 0;
					// Walkers start on a random frame, and every actor gets a delay of 1 or 2
					// ticks and a random direction, so a formation does not animate in step.
					if (actor.lane == 0) {
						actor.frameIndex = Rng.randomInt(actor.mainSprite.getFrameSequenceLength());
					}

					actor.frameDelay = 1 + Rng.randomInt(2);
					if (Rng.randomInt(2) == 0) {
						actor.animStep = 1;
					} else {
						actor.animStep = -1;
					}

					actor.frameTick = 0;
					// A tethered actor gets a car body (sprite 11) hanging timeLeft (the tether length) above it.
					// If the car top would be above the bottom edge, both rectangles are pushed
					// down by the same amount, so the car top lands on the bottom edge. With
					// height 320 and car top 100, shiftDown is 220. The pair therefore always
					// starts below the screen.
					if (tethered) {
						if (Assets.sprites[11] == null) {
							Assets.loadSprite(11);
						}

						actor.effectSprite = Assets.sprites[11];
						actor.timeLeft = actor.mainSprite.getHeight();
						actor.seqIndex = Rng.randomInt(actor.effectSprite.getFrameSequenceLength());
						actor.frameDelay = 1;

						int left = centerX - (((Layer) actor.effectSprite).getWidth() >> 1);
						int top = centerY - actor.timeLeft - ((Layer) actor.effectSprite).getHeight();

						actor.bounds = new Rect(left, top, ((Layer) actor.effectSprite).getWidth(),
								((Layer) actor.effectSprite).getHeight());
						if (actor.bounds.y < GameCanvas.height) {
							int shiftDown = GameCanvas.height - actor.bounds.y;
							actor.bounds.y += shiftDown;
							actor.hitbox.y += shiftDown;
						}

						// targetY keeps the spawn y velocity, so updateActors and checkTouch can
						// tell whether the velocity has been changed since.
						actor.targetY = vy;
						actor.dead = true;
					}
				}

				// The slot is marked consumed so the skip loop above passes over it if head ever
				// lands on it again.
				queueValid[queueHead] = false;
				--queueCount;
				++queueHead;
				if (queueHead >= 30) {
					queueHead = 0;
				}

				processing = 1;
			} else {
				processing = 0;
			}
		}

	}


	public static void setGridSize(int cellW, int cellH, int spacing) {
		cellWidth = cellW;
		cellHeight = cellH;
		gridOffset = spacing;
	}


	/**
	 * Expands formation number pattern into 1 to 6 spawn requests around (baseX, baseY) that share
	 * type, velocities and flags and differ only in centre. Patterns 1 to 4 make two actors, 5 to
	 * 12 three, 13 to 20 four, 21 to 26 five and 27 to 34 six, and any other number enqueues
	 * nothing.
	 */
	public static void spawnPattern(
			int pattern,
			byte type,
			int vx,
			int vyBase,
			int baseX,
			int baseY,
			boolean effect,
			boolean supportsSecondary) {

		// v and n are an eighth of a cell, at least 1, used to pull diagonal members inward. With
		// cellWidth 40, v is 5.
		int v = cellWidth >> 3;
		int n = cellHeight >> 3;
		if (v < 1) {
			v = 1;
		}

		if (n < 1) {
			n = 1;
		}

		int dw = cellWidth;
		int dh = cellHeight;

		switch (pattern) {
			case 0:
				enqueueSpawn(type, vx, vyBase, baseX, baseY, effect, supportsSecondary);
				return;
			// Pair side by side, half a cell left and right of baseX. With dw 40 and baseX 100,
			// the pair is at 60 and 140.
			case 1: {
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1)};
				for (int k = 0; k < 2; ++k) {
					enqueueSpawn(type, vx, vyBase, xs[k], baseY, effect, supportsSecondary);
				}
				return;
			}
			// Patterns one cell tall centre on baseY + dh / 2 and lower vy by gridOffset / 4.
			// Patterns two cells tall use baseY + dh and gridOffset / 2.
			case 2: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] ys = {centerY - (dh >> 1), centerY + (dh >> 1)};
				for (int k = 0; k < 2; ++k) {
					enqueueSpawn(type, vx, vy, baseX, ys[k], effect, supportsSecondary);
				}
				return;
			}
			// Two diagonals that mirror each other. Each member is pulled inward by v horizontally
			// and n vertically.
			case 3: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX + (dw >> 1) - v, baseX - (dw >> 1) + v};
				int[] ys = {centerY - (dh >> 1) + n, centerY + (dh >> 1) - n};
				for (int k = 0; k < 2; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 4: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - (dw >> 1) + v, baseX + (dw >> 1) - v};
				int[] ys = {centerY - (dh >> 1) + n, centerY + (dh >> 1) - n};
				for (int k = 0; k < 2; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			// Three in a row one cell apart, on baseY with the unchanged vy.
			case 5: {
				int[] xs = {baseX - dw, baseX, baseX + dw};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vyBase, xs[k], baseY, effect, supportsSecondary);
				}
				return;
			}
			case 6: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] ys = {centerY - dh, centerY, centerY + dh};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, baseX, ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 7: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				// Diagonal of three pulled in by two eighths at each end. Pattern 8 is its mirror.
				int[] xs = {baseX + dw - (v << 1), baseX, baseX - dw + (v << 1)};
				int[] ys = {centerY - dh + (n << 1), centerY, centerY + dh - (n << 1)};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 8: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - dw + (v << 1), baseX, baseX + dw - (v << 1)};
				int[] ys = {centerY - dh + (n << 1), centerY, centerY + dh - (n << 1)};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			// Triangles. Pattern 9 has its point on top and pattern 10 its point at the bottom,
			// and 11 and 12 are the sideways versions.
			case 9: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX, baseX - dw + v, baseX + dw - v};
				int[] ys = {centerY - (dh >> 1) + n, centerY + (dh >> 1), centerY + (dh >> 1)};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 10: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - dw + v, baseX + dw - v, baseX};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1) - n};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 11: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX + (dw >> 1), baseX - (dw >> 1) + v, baseX + (dw >> 1)};
				int[] ys = {centerY - dh + n, centerY, centerY + dh - n};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 12: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1) - v, baseX - (dw >> 1)};
				int[] ys = {centerY - dh + n, centerY, centerY + dh - n};
				for (int k = 0; k < 3; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			// Square of four, half a cell either side of the centre on both axes.
			case 13: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1), baseX - (dw >> 1), baseX + (dw >> 1)};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1), centerY + (dh >> 1)};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 14: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX, baseX - dw + v, baseX + dw - v, baseX};
				int[] ys = {centerY - dh + n, centerY, centerY, centerY + dh - n};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 15: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX + (dw >> 1), baseX - (dw >> 1), baseX + (dw >> 1), baseX - (dw >> 1)};
				// Zigzags step a quarter cell down per member, alternating sides. Patterns 17 and
				// 18 are slanted rows built from quarter cells.
				int[] ys = {centerY - dh + (dh >> 2), centerY - (dh >> 2), centerY + (dh >> 2),
						centerY + dh - (dh >> 2)};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 16: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1), baseX - (dw >> 1), baseX + (dw >> 1)};
				int[] ys = {centerY - dh + (dh >> 2), centerY - (dh >> 2), centerY + (dh >> 2),
						centerY + dh - (dh >> 2)};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 17: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - dw + (dw >> 2), baseX + (dw >> 2), baseX - (dw >> 2), baseX + dw - (dw >> 2)};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1), centerY + (dh >> 1)};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 18: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX + dw - (dw >> 2), baseX - (dw >> 2), baseX + (dw >> 2), baseX - dw + (dw >> 2)};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1), centerY + (dh >> 1)};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 19: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				// Diamonds: 19 is wide and one cell tall, 20 is narrow and two cells tall.
				int[] xs = {baseX, baseX - dw, baseX + dw, baseX};
				int[] ys = {centerY - (dh >> 1), centerY, centerY, centerY + (dh >> 1)};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 20: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX, baseX - (dw >> 1), baseX + (dw >> 1), baseX};
				int[] ys = {centerY - dh, centerY, centerY, centerY + dh};
				for (int k = 0; k < 4; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			// Five-member X, cross, stacked rows and zigzags. 21 to 26 reuse the same offset
			// steps.
			case 21: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - dw + (v << 1), baseX + dw - (v << 1), baseX, baseX - dw + (v << 1),
						baseX + dw - (v << 1)};
				int[] ys = {centerY - dh + (n << 1), centerY - dh + (n << 1), centerY, centerY + dh - (n << 1),
						centerY + dh - (n << 1)};
				for (int k = 0; k < 5; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 22: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX, baseX - dw, baseX, baseX + dw, baseX};
				int[] ys = {centerY - dh, centerY, centerY, centerY, centerY + dh};
				for (int k = 0; k < 5; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 23: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1), baseX - dw, baseX, baseX + dw};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1), centerY + (dh >> 1),
						centerY + (dh >> 1)};
				for (int k = 0; k < 5; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 24: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - dw, baseX, baseX + dw, baseX - (dw >> 1), baseX + (dw >> 1)};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1),
						centerY + (dh >> 1)};
				for (int k = 0; k < 5; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 25: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX + (dw >> 1), baseX - (dw >> 1), baseX + (dw >> 1), baseX - (dw >> 1),
						baseX + (dw >> 1)};
				int[] ys = {centerY - dh, centerY - (dh >> 1), centerY, centerY + (dh >> 1), centerY + dh};
				for (int k = 0; k < 5; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 26: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1), baseX - (dw >> 1), baseX + (dw >> 1),
						baseX - (dw >> 1)};
				int[] ys = {centerY - dh, centerY - (dh >> 1), centerY, centerY + (dh >> 1), centerY + dh};
				for (int k = 0; k < 5; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			// Six-member layouts: two rows of three, three rows of two, triangles and arrow
			// shapes.
			case 27: {
				int centerY = baseY + (dh >> 1);
				int vy = vyBase - (gridOffset >> 2);
				int[] xs = {baseX - dw, baseX, baseX + dw, baseX - dw, baseX, baseX + dw};
				int[] ys = {centerY - (dh >> 1), centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1),
						centerY + (dh >> 1), centerY + (dh >> 1)};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 28: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1), baseX - (dw >> 1), baseX + (dw >> 1),
						baseX - (dw >> 1), baseX + (dw >> 1)};
				int[] ys = {centerY - dh, centerY - dh, centerY, centerY, centerY + dh, centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 29: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX, baseX - (dw >> 1), baseX + (dw >> 1), baseX - dw, baseX, baseX + dw};
				int[] ys = {centerY - dh, centerY, centerY, centerY + dh, centerY + dh, centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 30: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - dw, baseX, baseX + dw, baseX - (dw >> 1), baseX + (dw >> 1), baseX};
				int[] ys = {centerY - dh, centerY - dh, centerY - dh, centerY, centerY, centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 31: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX + dw, baseX, baseX - dw, baseX + dw, baseX, baseX + dw};
				int[] ys = {centerY - dh, centerY - (dh >> 1), centerY, centerY, centerY + (dh >> 1), centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 32: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - dw, baseX, baseX + dw, baseX - dw, baseX, baseX - dw};
				int[] ys = {centerY - dh, centerY - (dh >> 1), centerY, centerY, centerY + (dh >> 1), centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 33: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX - (dw >> 1), baseX + (dw >> 1), baseX - dw, baseX + dw, baseX - (dw >> 1),
						baseX + (dw >> 1)};
				int[] ys = {centerY - dh, centerY - dh, centerY, centerY, centerY + dh, centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				return;
			}
			case 34: {
				int centerY = baseY + dh;
				int vy = vyBase - (gridOffset >> 1);
				int[] xs = {baseX, baseX - dw, baseX + dw, baseX - dw, baseX + dw, baseX};
				int[] ys = {centerY - dh, centerY - (dh >> 1), centerY - (dh >> 1), centerY + (dh >> 1),
						centerY + (dh >> 1), centerY + dh};
				for (int k = 0; k < 6; ++k) {
					enqueueSpawn(type, vx, vy, xs[k], ys[k], effect, supportsSecondary);
				}
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Picks the next formation number for spawnPattern. In gameMode 1 right after a 12, only the
	 * small two-band table is used.
	 */
	public static int rollSpawnType(int lastType, boolean forceMinigame) {
		int maxPossibleType = 34;
		if (gameMode == 1 && lastType == 12) {
			maxPossibleType = 5;
		}

		int roll = Rng.randomInt(100);
		int result;

		// Full table by roll from 0 to 99: 0-44 first band, 45-64 patterns from 1, 65-79 from 5,
		// 80-89 from 13, 90-94 from 21, 95-99 from 27. These are the first patterns of the two- to
		// six-member groups, so a roll of 83 gives 13 + Rng.randomInt(8).
		if (maxPossibleType > 27) {
			int[] weights = new int[]{45, 20, 15, 10, 5, 5};
			if (roll < weights[0]) {
				result = Rng.randomInt(1);
			} else if (roll >= weights[0] + weights[1]) {
				if (roll < weights[0] + weights[1] + weights[2]) {
					result = 5 + Rng.randomInt(8);
				} else if (roll < weights[0] + weights[1] + weights[2] + weights[3]) {
					result = 13 + Rng.randomInt(8);
				} else if (roll < weights[0] + weights[1] + weights[2] + weights[3] + weights[4]) {
					result = 21 + Rng.randomInt(6);
				} else {
					result = 27 + Rng.randomInt(8);
				}
			} else {
				result = 1 + Rng.randomInt(4);
			}
		} else if (roll < (new int[]{65, 35})[0]) {
			result = Rng.randomInt(1);
		} else {
			result = 1 + Rng.randomInt(4);
		}

		// Forcing replaces the roll with three-member pattern 5, 7 or 8 unless lastType is 12.
		if (forceMinigame && lastType != 12) {
			int pick = Rng.randomInt(3);
			if (pick == 0) {
				result = 5;
			} else if (pick == 1) {
				result = 7;
			} else {
				result = 8;
			}
		}

		return result;
	}
}
