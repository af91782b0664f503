/*
 * Holds the whole live state of a play session in static fields: fixed pools of 30 projectiles, 30
 * debris pairs, 30 popups and 5 corner pickups, plus score, timed modes, per-type entry budgets,
 * zone obstacles and a queue of pending spawns. init must run first, because every loop indexes
 * the pools it allocates. A slot counts as free through its type or state of -1, or through
 * isActive, and is reused rather than reallocated. Spawns flow from chooseType and spawnPattern
 * into enqueueSpawn, and processQueue turns one queued entry into a projectile on every second
 * call. Each frame the update methods move and collide entities, the paint methods draw them, and
 * handleTouch turns touches into kills, debris, popups, score, entry bookkeeping and pickup modes
 * through setMode.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rng;
import sk.minotra.util.Particles;
import sk.minotra.text.Rect;

/**
 * Gameplay state manager.
 * <p>
 * This class owns the mutable, run-time state of the current gameplay session:
 * projectiles, debris, popups, pickups, scoring, modes, entry budgets,
 * zones and the spawn queue.
 * </p>
 */
public final class GameWorld {
    // ------------------------------------------------------------------
    // Pooled entities
    // ------------------------------------------------------------------

    /** Projectile pool. */
    public static Projectile[] sprites;

    /** Two-piece debris spawned when a projectile is destroyed. */
    public static Bouncer[] bouncers;

    /** Short-lived popup icons. */
    public static Popup[] popups;

    /** Pickups that fly in from a screen corner. */
    public static PointerState[] missiles;

    // ------------------------------------------------------------------
    // Runtime flags / counters
    // ------------------------------------------------------------------

    /** Number of active projectiles in {@link #sprites}. */
    public static int activeCount = 0;

    /** Number of active missiles in {@link #missiles}. */
    public static int activeMissiles = 0;

    /** Number of "busy" projectiles. */
    public static int dangerCount = 0;

    /** Number of projectiles in stage 1 or dying. */
    public static int bonusCount = 0;

    /**
     * Mode flags for pickup kinds 1 to 3. setMode turns on at most one of them and clears the
     * other two, isMode reads them, and clearModes drops all three. While modeThree is on,
     * touching a stage-1 projectile pushes it instead of killing it, and stage-2 kills do not
     * raise collidedFlag.
     */
    private static boolean modeOne = false;
    private static boolean modeTwo = false;
    private static boolean modeThree = false;
    /**
     * Milliseconds left for the current mode. Every setMode call, mode 0 included, resets it to
     * 10000. updateModeTimer counts it down only while one of the three flags is on, and clears
     * them all once it reaches zero or below.
     */
    private static int modeTimer = 0;

    /**
     * This class raises these three flags itself and lowers them only in clearSpawnedFlag,
     * clearCollidedFlag and resetScore, so each stays set until its reader clears it.
     */
    public static boolean spawnedFlag = false;    // set when a stage-1 projectile is hit outside mode three
    public static boolean collidedFlag = false;    // set when a stage-2 projectile is hit outside mode three
    public static boolean scoreChangedFlag = false; // set when points are added

    /**
     * Grows by 5 for each stage-0 projectile destroyed, either by a touch in handleTouch or by the
     * mode-0 sweep in setMode. Apart from those two places, only resetScore changes it in this
     * class.
     */
    public static int score = 0;

    /**
     * State of the single bonus animation. handleTouch starts it at the centre of a killed stage-1
     * projectile, but only when bonusFrame is -1. advanceBonusFrame loops its frame and paintBonus
     * draws it centred on bonusX, bonusY. Within this class only init puts bonusFrame back to -1,
     * so a running bonus keeps looping and later kills do not move it.
     */
    private static int bonusX = 0;
    private static int bonusY = 0;
    private static int bonusFrame = -1;
    private static Sprite bonusLayer = null;

    /**
     * At level 1 every stage-0 kill is charged to the entry budget through registerPending, and
     * chooseType caps spawn counts by the entries left. At level 2, type-12 spawns are held to
     * patterns of at most two projectiles.
     */
    private static byte difficulty = 0;

    public static int spareCounter = 0;

    // ------------------------------------------------------------------
    // Entry budget
    // ------------------------------------------------------------------

    public static int entryCount;
    /**
     * Parallel arrays of length entryCount, taken as given by loadEntries. entryIds[i] names a
     * projectile type, entryLimits[i] is its budget and entryCounts[i] is how many remain. A count
     * starts at its limit, is lowered by registerPending and is raised back by restoreEntry, never
     * past the limit.
     */
    public static byte[] entryIds;
    public static int[] entryLimits;
    public static int[] entryCounts;

    /** Set once mode 0 has been triggered. */
    public static boolean hasEvents = false;

    /**
     * Raised by the first touch that hits a projectile and by mode 0; nothing in this class lowers
     * it.
     */
    static boolean eventFlag = false;

    /**
     * Scratch rectangles for the zone test in updateAndCollide. hitA is re-read from getBounds
     * whenever the projectile moves, so the distance checks see its new position.
     */
    private static Rect hitA = null;
    private static Rect hitB = null;
    /**
     * Up to five owed entry decrements. registerPending records one when a type's counter is
     * already zero, and the next loadEntries applies it. An id of -1 marks a free slot, and
     * pendingAmounts counts the kills owed for the id beside it.
     */
    private static int[] pendingIds = null;
    private static int[] pendingAmounts = null;

    // ------------------------------------------------------------------
    // Zones
    // ------------------------------------------------------------------

    private static int zoneCount = 0;

    /**
     * Per-zone data from GameTables, filled by loadZones. zoneTypeA is the grid cell 1 to 9 where
     * the zone sits. zoneTypeB and zoneTypeC are the two end cells of its path, used only when
     * zoneFlag is set for the level.
     */
    private static boolean zoneFlag;
    private static int[] zoneTypeA;
    private static int[] zoneTypeB;
    private static int[] zoneTypeC;

    /**
     * One Scroller per zone. updateZones steps them and updateAndCollide treats their bounds as
     * round obstacles.
     */
    private static Scroller[] zones;

    // ------------------------------------------------------------------
    // Spawn queue (ring buffer of pending spawns).
    // ------------------------------------------------------------------

    private static int queueHead = -1;
    /**
     * Ring-buffer indices over 30 slots: the head is the next entry to spawn and the tail is the
     * next place to write. All three start at -1, which enqueueSpawn reads as not yet allocated.
     */
    private static int queueTail = -1;
    private static int queueSize = -1;

    /**
     * Parallel queue columns indexed by slot. As enqueueSpawn stores them, queueXs and queueYs
     * hold the velocities and queueDXs and queueDYs hold the spawn position. queueFlagsA is the
     * expanded flag and queueFlagsB the floating-effect flag. slotUsed marks slots that still hold
     * an unspawned entry.
     */
    private static boolean[] slotUsed = null;
    private static byte[] queueTypes = null;
    private static int[] queueXs = null;
    private static int[] queueYs = null;
    private static int[] queueDXs = null;
    private static int[] queueDYs = null;
    private static boolean[] queueFlagsA = null;
    private static boolean[] queueFlagsB = null;

    /** Toggles so that a queued spawn is taken only on every second call. */
    private static int queueBusy = 0;

    // Grid configuration used by spawnPattern().
    public static int cellWidth = 0;
    /**
     * cellSpacing only lowers the vertical velocity of multi-row shapes in spawnPattern: by a
     * quarter of it for shapes one cell high, and by half for shapes two cells high.
     */
    public static int cellHeight = 0;
    private static int cellSpacing = 0;

    /**
     * Allocates all pooled arrays used by the gameplay loop.
     */
    public static void init() {
        // The pool sizes 30, 30, 30 and 5 are repeated as literal bounds in every loop of this
        // class, so resizing a pool means changing those loops too. Calling init again replaces
        // every pooled object and drops anything in flight.
        sprites = new Projectile[30];
        bouncers = new Bouncer[30];
        popups = new Popup[30];
        missiles = new PointerState[5];

        // Pre-allocate all entities so the loop can reuse them.
        for (int n0 = 0; n0 < 30; n0++) {
            sprites[n0] = new Projectile();
        }
        for (int n1 = 0; n1 < 30; n1++) {
            bouncers[n1] = new Bouncer();
        }
        for (int n2 = 0; n2 < 30; n2++) {
            popups[n2] = new Popup();
        }
        for (int m = 0; m < 5; m++) {
            missiles[m] = new PointerState();
        }

        // -1 means no bonus animation; paintBonus and advanceBonusFrame skip drawing and stepping
        // while it holds.
        bonusFrame = -1;

        // The pending arrays are allocated once and kept across init calls, but their contents are
        // wiped here. Entry decrements still owed from before are therefore forgotten when init
        // runs again.
        if (pendingIds == null || pendingAmounts == null) {
            pendingIds = new int[5];
            pendingAmounts = new int[5];
        }
        for (int pi = 0; pi < pendingIds.length; pi++) {
            pendingIds[pi] = -1;
            pendingAmounts[pi] = 0;
        }
    }

    /**
     * Spawns two falling debris pieces at the given position.
     */
    private static void spawnBouncer(byte type, int tpX, int tpY) {
        // Find a free slot (falls back to slot 0 when the pool is exhausted).
        int slot = 0;
        // The scan takes the first inactive bouncer. If all 30 are active, slot stays 0 and the
        // bouncer in slot 0 is overwritten; the spawn is not dropped.
        for (int c = 0; c < 30; c++) {
            if (!bouncers[c].isActive()) {
                slot = c;
                break;
            }
        }

        // The spread chosen below is taken from leftX and added to rightX on every update, so the
        // two pieces drift apart at a constant rate set by screen tier. For example, a 360x640
        // screen gives 5 px per tick, and anything below 240x320 gives 2 px.
        Bouncer b = bouncers[slot]; // pooled instance

        // Types 0 to 11 each pick sprite 21 + 2 * type. That is the same sheet processQueue gives
        // an expanded projectile of that type. A type outside 0 to 11 leaves b.sprite as this
        // pooled bouncer last had it.
        b.type = type;

        // Randomly choose which frame is drawn on the left and which on the right.
        if (Rng.randomInt(2) == 0) {
            b.leftFrame = 0;
            b.rightFrame = 1;
        } else {
            b.leftFrame = 1;
            b.rightFrame = 0;
        }

        // Horizontal spread per tick, tuned per resolution.
        if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
            b.spread = 6;
        } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
            b.spread = 5;
        } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
            b.spread = 4;
        } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            b.spread = 3;
        } else {
            b.spread = 2;
        }

        // velocityY is zeroed here and set again from gravity at the end of this method.
        b.velocityY = 0;

        switch (type) {
            case 0:
                if (GameResources.sprites[21] == null) {
                    GameResources.loadSprite(21);
                }
                b.sprite = GameResources.sprites[21];

                break;
            case 1:
                if (GameResources.sprites[23] == null) {
                    GameResources.loadSprite(23);
                }
                b.sprite = GameResources.sprites[23];

                break;
            case 2:
                if (GameResources.sprites[25] == null) {
                    GameResources.loadSprite(25);
                }
                b.sprite = GameResources.sprites[25];

                break;
            case 3:
                if (GameResources.sprites[27] == null) {
                    GameResources.loadSprite(27);
                }
                b.sprite = GameResources.sprites[27];

                break;
            case 4:
                if (GameResources.sprites[29] == null) {
                    GameResources.loadSprite(29);
                }
                b.sprite = GameResources.sprites[29];

                break;
            case 5:
                if (GameResources.sprites[31] == null) {
                    GameResources.loadSprite(31);
                }
                b.sprite = GameResources.sprites[31];

                break;
            case 6:
                if (GameResources.sprites[33] == null) {
                    GameResources.loadSprite(33);
                }
                b.sprite = GameResources.sprites[33];

                break;
            case 7:
                if (GameResources.sprites[35] == null) {
                    GameResources.loadSprite(35);
                }
                b.sprite = GameResources.sprites[35];

                break;
            case 8:
                if (GameResources.sprites[37] == null) {
                    GameResources.loadSprite(37);
                }
                b.sprite = GameResources.sprites[37];

                break;
            case 9:
                if (GameResources.sprites[39] == null) {
                    GameResources.loadSprite(39);
                }
                b.sprite = GameResources.sprites[39];

                break;
            case 10:
                if (GameResources.sprites[41] == null) {
                    GameResources.loadSprite(41);
                }
                b.sprite = GameResources.sprites[41];

                break;
            case 11:
                if (GameResources.sprites[43] == null) {
                    GameResources.loadSprite(43);
                }
                b.sprite = GameResources.sprites[43];

                break;
        }

        // Layout: place pieces centered on tpX, at tpY.
        if (b.sprite != null) {
            // Each piece starts an eighth of the sprite width from tpX, so the two are a quarter
            // width apart. A 64 px wide sprite puts leftX at tpX - 8 and rightX at tpX + 8. With a
            // null sprite the positions keep their old values.
            b.leftX = tpX - (b.sprite.getWidth() >> 3);
            b.rightX = tpX + (b.sprite.getWidth() >> 3);
            b.y = tpY;
        }

        b.gravity = 0;

        // Gravity per screen tier; velocityY then starts at -4 * gravity. With gravity 3,
        // updateBouncers moves y by -12, -9, -6, -3 and 0 over the first five ticks, a 30 px rise,
        // before the piece falls faster each tick.
        if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
            if (MainCanvas.screenHeight >= 800) {
                b.gravity = 6;
            } else {
                b.gravity = 5;
            }
        } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
            b.gravity = 5;
        } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
            b.gravity = 4;
        } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            b.gravity = 3;
        } else {
            b.gravity = 2;
        }

        // Start with an upward kick.
        b.velocityY = -(b.gravity << 2);
    }

    /**
     * Spawns a pickup entering from a random corner.
     */
    public static void spawnMissile(byte type) {
        // Select a free slot.
        int slot = -1;
        // A pickup slot is reusable only when it is neither active nor on screen. With all five
        // taken, the spawn is dropped silently.
        for (int c = 0; c < 5; c++) {
            if ((!missiles[c].isActive()) && (!missiles[c].isOnScreen())) {
                slot = c;
                break;
            }
        }
        if (slot == -1) {
            return;
        }

        PointerState ps = missiles[slot];

        // state holds the pickup kind, 0 to 3, that handleTouch later hands to setMode; pressed
        // false marks the pickup as not yet touched. Kind 0 takes sprite 50, and kinds 1, 2 and 3
        // take sprites 15, 16 and 14. Any other value keeps the previous overlaySprite.
        ps.state = type;
        ps.pressed = false;

        if (type == 0) {
            if (GameResources.sprites[50] == null) {
                GameResources.loadSprite(50);
            }
            ps.overlaySprite = GameResources.sprites[50];
        } else {
            switch (type) {
                case 1:
                    if (GameResources.sprites[15] == null) {
                        GameResources.loadSprite(15);
                    }
                    ps.overlaySprite = GameResources.sprites[15];

                    break;
                case 2:
                    if (GameResources.sprites[16] == null) {
                        GameResources.loadSprite(16);
                    }
                    ps.overlaySprite = GameResources.sprites[16];

                    break;
                case 3:
                    if (GameResources.sprites[14] == null) {
                        GameResources.loadSprite(14);
                    }
                    ps.overlaySprite = GameResources.sprites[14];

                    break;
            }
        }

        // Pick a random corner to enter from.
        int tempX = 0;
        int tempY = 0;
        // pointerId is the entry corner, 0 to 3, and it also selects the exit test in
        // updateMissiles. Each tempX, tempY pair is the sprite centre, placed half a sprite beyond
        // both screen edges at that corner.
        ps.pointerId = Rng.randomInt(4);
        switch (ps.pointerId) {
            case 0: // top right
                tempX = MainCanvas.screenWidth + (ps.overlaySprite.getWidth() >> 1);
                tempY = -(ps.overlaySprite.getHeight() >> 1);
                break;
            case 1: // top left
                tempX = -(ps.overlaySprite.getWidth() >> 1);
                tempY = -(ps.overlaySprite.getHeight() >> 1);
                break;
            case 2: // bottom left
                tempX = -(ps.overlaySprite.getWidth() >> 1);
                tempY = MainCanvas.screenHeight + (ps.overlaySprite.getHeight() >> 1);
                break;
            case 3: // bottom right
                tempX = MainCanvas.screenWidth + (ps.overlaySprite.getWidth() >> 1);
                tempY = MainCanvas.screenHeight + (ps.overlaySprite.getHeight() >> 1);
                break;
        }
        // hitArea starts as the sprite box around that centre, fully off screen. On a 240x320
        // screen with a 32x32 sprite, corner 0 gives centre (256, -16) and box (240, -32, 32, 32).
        // The branches below then shift it by one sprite size along one axis.
        ps.hitArea = new Rect(tempX
                - (ps.overlaySprite.getWidth() >> 1), tempY
                - (ps.overlaySprite.getHeight() >> 1), ps.overlaySprite.getWidth(),
                ps.overlaySprite.getHeight());

        // tileShift is a per-resolution speed unit. updateMissiles multiplies it by 3 for the
        // travel speed, and the break-up of a hit pickup adds it to tileOffset as gravity.
        ps.tileShift = 0;

        if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
            if (MainCanvas.screenHeight >= 800) {
                ps.tileShift = 6;
            } else {
                ps.tileShift = 5;
            }
        } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
            ps.tileShift = 5;
        } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
            ps.tileShift = 4;
        } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            ps.tileShift = 3;
        } else {
            ps.tileShift = 2;
        }

        // sign picks one of two routes per corner. In each route the target is anchor plus offset,
        // and updateMissiles shrinks the non-zero offset to zero, so the target slides along one
        // screen edge.
        ps.sign = Rng.randomInt(2) == 0 ? 1 : -1;

        // Set the target and the offsets that are reduced to zero while the pickup moves.
        if (ps.pointerId == 0) {
            // Corner 0 with sign +1, on 240x320 with a 32x32 sprite: the box starts at (208, -32)
            // and the target begins straight below at (208, 288). offsetX then shrinks from 240 to
            // 0, sliding the target left to (-32, 288). With sign -1, the box starts at (240, 0)
            // and the target slides from (0, 0) down to (0, 320).
            ps.anchorX = -ps.overlaySprite.getWidth();
            ps.anchorY = MainCanvas.screenHeight;

            if (ps.sign > 0) {
                ps.offsetX = MainCanvas.screenWidth;
                ps.offsetY = 0;
                ps.hitArea.x -= ps.overlaySprite.getWidth();
                ps.anchorY -= ps.overlaySprite.getHeight();
            } else {
                ps.offsetX = 0;
                ps.offsetY = -MainCanvas.screenHeight;
                ps.hitArea.y += ps.overlaySprite.getHeight();
                ps.anchorX += ps.overlaySprite.getWidth();
            }
        } else if (ps.pointerId == 1) {
            // Corners 1 to 3 follow the same scheme mirrored. The final target, the anchor alone,
            // always lies just off screen near the diagonally opposite corner.
            ps.anchorX = MainCanvas.screenWidth;
            ps.anchorY = MainCanvas.screenHeight;

            if (ps.sign > 0) {
                ps.offsetX = -MainCanvas.screenWidth;
                ps.offsetY = 0;
                ps.hitArea.x += ps.overlaySprite.getWidth();
                ps.anchorY -= ps.overlaySprite.getHeight();
            } else {
                ps.offsetX = 0;
                ps.offsetY = -MainCanvas.screenHeight;
                ps.hitArea.y += ps.overlaySprite.getHeight();
                ps.anchorX -= ps.overlaySprite.getWidth();
            }
        } else if (ps.pointerId == 2) {
            ps.anchorX = MainCanvas.screenWidth;
            ps.anchorY = -ps.overlaySprite.getHeight();

            if (ps.sign > 0) {
                ps.offsetX = 0;
                ps.offsetY = MainCanvas.screenHeight;
                ps.hitArea.y -= ps.overlaySprite.getHeight();
                ps.anchorX -= ps.overlaySprite.getWidth();
            } else {
                ps.offsetX = -MainCanvas.screenWidth;
                ps.offsetY = 0;
                ps.hitArea.x += ps.overlaySprite.getWidth();
                ps.anchorY += ps.overlaySprite.getHeight();
            }
        } else if (ps.pointerId == 3) {
            ps.anchorX = -ps.overlaySprite.getWidth();
            ps.anchorY = -ps.overlaySprite.getHeight();

            if (ps.sign > 0) {
                ps.offsetX = 0;
                ps.offsetY = MainCanvas.screenHeight;
                ps.hitArea.y -= ps.overlaySprite.getHeight();
                ps.anchorX += ps.overlaySprite.getWidth();
            } else {
                ps.offsetX = MainCanvas.screenWidth;
                ps.offsetY = 0;
                ps.hitArea.x -= ps.overlaySprite.getWidth();
                ps.anchorY += ps.overlaySprite.getHeight();
            }
        }
    }

    /**
     * Spawns a short-lived popup with the matching icon for the destroyed type.
     */
    private static void spawnPopup(byte type, int tpX, int tpY) {
        // Find a free slot (or overwrite slot 0 when exhausted).
        int slot = 0;
        // As with bouncers, a full pool makes slot 0 the one overwritten.
        for (int c = 0; c < 30; c++) {
            if (!popups[c].isActive()) {
                slot = c;
                break;
            }
        }

        // Recycle slot and map projectile type to popup frame.
        Popup p = popups[slot];

        p.type = type;
        p.x = tpX;
        p.y = tpY;

        // Frame 0 is used for types 8, 10 and 13; frame 1 for 0, 2, 3, 4, 5, 9 and 11; frame 2 for
        // 1, 6 and 7. Any other type, 12 included, gets -1 and no new lifetime.
        if (type == 13 || type == 8 || type == 10) {
            p.frame = 0;
        } else if (type == 0 || type == 2 || type == 3 || type == 4 || type == 5 || type == 9 || type
                == 11) {
            p.frame = 1;
        } else if (type == 1 || type == 6 || type == 7) {
            p.frame = 2;
        } else {
            p.frame = -1;
        }

        if (p.frame != -1) {
            // Sprite 11 is loaded here because paintPopups draws every live popup through
            // GameResources.sprites[11] without loading it. timeLeft is in milliseconds and
            // counted down by updatePopups, so a popup lasts 1.5 s.
            if (GameResources.sprites[11] == null) {
                GameResources.loadSprite(11);
            }
            p.timeLeft = 1500;
        }
    }

    // ------------------------------------------------------------------
    // Update / collisions
    // ------------------------------------------------------------------

    /**
     * Updates projectiles and applies zone-based collision steering (when enabled).
     *
     * @param deltaMs frame delta time in milliseconds
     * @param playing  passed on to each projectile's update
     * @param enableCollisions true to enable zone collisions + steering
     */
    public static void updateAndCollide(long deltaMs, boolean playing, boolean enableCollisions) {
        // active, busy and stageOneOrDying count active, busy, and stage-1-or-dying projectiles.
        // The public counters are replaced only after the whole pool has been scanned.
        int active = 0;
        int busy = 0;
        int stageOneOrDying = 0;

        // All 30 slots are updated on each call, free ones included; with collisions off, a
        // projectile only gets its own update.
        for (int c = 0; c < 30; c++) {
            if (enableCollisions) {
                // Collisions are resolved after the projectile's own update, so the push-out
                // corrects the position it has just moved to.
                sprites[c].update(deltaMs, playing);
                // touching records whether any zone overlaps this projectile; the first
                // overlapping zone ends the scan.
                boolean touching = false;

                // Circle test: centre distance against the sum of half the smaller sides.
                if (zoneCount > 0) {
                    // Worked case for the test below: a 40x30 projectile and a 20x20 zone give a
                    // radius of 15 + 10 = 25. Centres 20 px apart therefore touch, and centres 26
                    // px apart do not. A null zone or null bounds is skipped.
                    hitA = sprites[c].getBounds();

                    if (hitA != null) {
                        for (int k1 = 0; k1 < zoneCount; k1++) {

                            if (zones[k1] != null) {
                                hitB = zones[k1].getBounds();

                                if (hitB != null) {
                                    int distance = collisionRadius(hitA, hitB);

                                    if (((int) Math.sqrt((Math.abs(hitA.getCenterX() - hitB.getCenterX()) * Math.abs(hitA.getCenterX() - hitB.getCenterX())) + (Math.abs(hitA.getCenterY() - hitB.getCenterY()) * Math.abs(hitA.getCenterY() - hitB.getCenterY())))) <= distance) {
                                        touching = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Without contact, the projectile's active field is cleared every frame. It is set
                // back to true only by a first contact in the upper-left and upper-right branches
                // below. Contacts in following frames, while it stays set, then get the rolling
                // response instead of the first-contact one.
                if (!touching) {
                    sprites[c].active = false;
                }

                // This second pass resolves every zone the projectile touches, not only the first
                // one found above. For each, it pushes the projectile out and then adjusts its
                // velocity.
                if (touching) {
                    if (zoneCount > 0) {
                        hitA = sprites[c].getBounds();

                        if (hitA != null) {
                            for (int k2 = 0; k2 < zoneCount; k2++) {

                                if (zones[k2] != null) {
                                    hitB = zones[k2].getBounds();

                                    if (hitB != null) {
                                        int distance = collisionRadius(hitA, hitB);
                                        int distance2 = Math.abs(hitA.getCenterX() - hitB.getCenterX());
                                        int distance3 = Math.abs(hitA.getCenterY() - hitB.getCenterY());
                                        int distance4 = (int) Math.sqrt((distance2 * distance2) + (distance3
                                                * distance3));

                                        if (distance4 <= distance) {
                                            // gravity is the projectile's own per-resolution value
                                            // from processQueue, for example 320 on a 240x320
                                            // screen. Every velocity limit below is a multiple of
                                            // it.
                                            int gravity = sprites[c].gravity;

                                            // Only strict overlap triggers the push; a centre
                                            // distance exactly equal to the radius skips it but
                                            // still gets the velocity response. Each pass moves
                                            // the projectile one pixel away from the zone centre,
                                            // diagonally when both axes differ, until the distance
                                            // exceeds the radius. For example, radius 25 at
                                            // distance 20, straight above, takes six passes and
                                            // ends at 26.
                                            if (distance4 < distance) {

                                                do {
                                                    // Push the projectile out of the collision radius by 1px steps.
                                                    if (hitA.getCenterX() == hitB.getCenterX()) {
                                                        if (hitA.getCenterY() <= hitB.getCenterY()) {
                                                            sprites[c].setY(sprites[c].bounds.y - 1);
                                                        } else if (hitA.getCenterY() > hitB.getCenterY()) {
                                                            sprites[c].setY(sprites[c].bounds.y + 1);
                                                        }
                                                    } else if (hitA.getCenterX() < hitB.getCenterX()) {
                                                        if (hitA.getCenterY() == hitB.getCenterY()) {
                                                            sprites[c].setX(sprites[c].bounds.x - 1);
                                                        } else if (hitA.getCenterY() < hitB.getCenterY()) {
                                                            sprites[c].setX(sprites[c].bounds.x - 1);
                                                            sprites[c].setY(sprites[c].bounds.y - 1);
                                                        } else if (hitA.getCenterY() > hitB.getCenterY()) {
                                                            sprites[c].setX(sprites[c].bounds.x - 1);
                                                            sprites[c].setY(sprites[c].bounds.y + 1);
                                                        }
                                                    } else if (hitA.getCenterX() > hitB.getCenterX()) {
                                                        if (hitA.getCenterY() == hitB.getCenterY()) {
                                                            sprites[c].setX(sprites[c].bounds.x + 1);
                                                        } else if (hitA.getCenterY() < hitB.getCenterY()) {
                                                            sprites[c].setX(sprites[c].bounds.x + 1);
                                                            sprites[c].setY(sprites[c].bounds.y - 1);
                                                        } else if (hitA.getCenterY() > hitB.getCenterY()) {
                                                            sprites[c].setX(sprites[c].bounds.x + 1);
                                                            sprites[c].setY(sprites[c].bounds.y + 1);
                                                        }
                                                    }

                                                    // setX and setY move the projectile, so its bounds
                                                    // are fetched again here. Without that, the loop
                                                    // would keep testing the old coordinates and never
                                                    // end.
                                                    distance2 = Math.abs((hitA = sprites[c].getBounds()).getCenterX() - hitB.getCenterX());
                                                    distance3 = Math.abs(hitA.getCenterY() - hitB.getCenterY());
                                                    distance4 = (int) Math.sqrt((distance2 * distance2) + (distance3
                                                            * distance3));
                                                } while (distance4 <= distance);
                                            }

                                            // Velocity response by the projectile's position
                                            // relative to the zone centre. In each case, the
                                            // velocity component pointing into the zone is zeroed.
                                            if (hitA.getCenterX() == hitB.getCenterX()) {
                                                if (hitA.getCenterY() == hitB.getCenterY()) {
                                                    sprites[c].velocityX = 0;

                                                    if (sprites[c].velocityY < 0) {
                                                        sprites[c].velocityY = 0;
                                                    }
                                                } else if (hitA.getCenterY() < hitB.getCenterY()) {
                                                    // Directly above the zone: downward speed is
                                                    // cancelled and horizontal speed is raised to at
                                                    // least gravity in magnitude, in a random direction
                                                    // when it was zero. The projectile therefore slides
                                                    // off the top instead of resting on it. With gravity
                                                    // 320, a velocityX of 100 becomes 320.
                                                    if (sprites[c].velocityY
                                                            > 0) {
                                                        sprites[c].velocityY = 0;
                                                    }

                                                    if (sprites[c].velocityX == 0) {
                                                        sprites[c].velocityX = Rng.randomInt(2) == 0 ? gravity : -gravity;
                                                    } else if (sprites[c].velocityX < 0 && sprites[c].velocityX > -gravity) {
                                                        sprites[c].velocityX = -gravity;
                                                    } else if (sprites[c].velocityX > 0 && sprites[c].velocityX < gravity) {
                                                        sprites[c].velocityX = gravity;
                                                    }

                                                } else if (hitA.getCenterY() > hitB.getCenterY()) {
                                                    if (sprites[c].velocityY < 0) {
                                                        sprites[c].velocityY = 0;
                                                    }
                                                }
                                            } else if (hitA.getCenterX() < hitB.getCenterX()) {
                                                // Zone to the right of the projectile. On the same
                                                // row, only rightward and upward motion are stopped.
                                                if (hitA.getCenterY() == hitB.getCenterY()) {
                                                    if (sprites[c].velocityX > 0) {
                                                        sprites[c].velocityX = 0;
                                                    }

                                                    if (sprites[c].velocityY < 0) {
                                                        sprites[c].velocityY = 0;
                                                    }
                                                } else if (hitA.getCenterY() < hitB.getCenterY()) {
                                                    // Up and to the left of the zone, the first contact
                                                    // marks the projectile active and stops rightward
                                                    // and downward motion. Later contacts push it left
                                                    // and down. velocityX is raised to at least gravity
                                                    // leftwards, then gets gravity more, capped at 4 *
                                                    // gravity; velocityY grows by gravity up to 8 *
                                                    // gravity. With gravity 320 and velocityX 0, one
                                                    // contact gives -640; the caps are -1280 and 2560.
                                                    if (!sprites[c].active) {
                                                        sprites[c].active = true;
                                                        if (sprites[c].velocityX
                                                                > 0) {
                                                            sprites[c].velocityX = 0;
                                                        }
                                                        if (sprites[c].velocityY
                                                                > 0) {
                                                            sprites[c].velocityY = 0;
                                                        }

                                                    } else {
                                                        if (sprites[c].velocityX
                                                                > -gravity) {
                                                            sprites[c].velocityX = -gravity;

                                                        }

                                                        sprites[c].velocityX -= gravity;

                                                        if (sprites[c].velocityX
                                                                < -(gravity << 2)) {
                                                            sprites[c].velocityX = -(gravity << 2);

                                                        }

                                                        sprites[c].velocityY += gravity;

                                                        if (sprites[c].velocityY
                                                                > gravity << 3) {
                                                            sprites[c].velocityY = gravity << 3;

                                                        }
                                                    }
                                                } else if (hitA.getCenterY() > hitB.getCenterY()) {
                                                    // Below and to the left of the zone, rightward and
                                                    // upward motion are stopped.
                                                    if (sprites[c].velocityX > 0) {
                                                        sprites[c].velocityX = 0;
                                                    }

                                                    if (sprites[c].velocityY < 0) {
                                                        sprites[c].velocityY = 0;
                                                    }
                                                }
                                            } else if (hitA.getCenterX() > hitB.getCenterX()) {
                                                // Zone to the left of the projectile: the same rules
                                                // as above with the horizontal signs mirrored, so
                                                // the push on the upper side goes to the right.
                                                if (hitA.getCenterY() == hitB.getCenterY()) {
                                                    if (sprites[c].velocityX < 0) {
                                                        sprites[c].velocityX = 0;
                                                    }

                                                    if (sprites[c].velocityY < 0) {
                                                        sprites[c].velocityY = 0;
                                                    }
                                                } else if (hitA.getCenterY() < hitB.getCenterY()) {
                                                    if (!sprites[c].active) {
                                                        sprites[c].active = true;
                                                        if (sprites[c].velocityX
                                                                < 0) {
                                                            sprites[c].velocityX = 0;
                                                        }
                                                        if (sprites[c].velocityY
                                                                > 0) {
                                                            sprites[c].velocityY = 0;
                                                        }

                                                    } else {
                                                        if (sprites[c].velocityX
                                                                < gravity) {
                                                            sprites[c].velocityX = gravity;

                                                        }

                                                        sprites[c].velocityX += gravity;

                                                        if (sprites[c].velocityX
                                                                > gravity << 2) {
                                                            sprites[c].velocityX = gravity << 2;

                                                        }

                                                        sprites[c].velocityY += gravity;

                                                        if (sprites[c].velocityY
                                                                > gravity << 3) {
                                                            sprites[c].velocityY = gravity << 3;

                                                        }
                                                    }
                                                } else if (hitA.getCenterY() > hitB.getCenterY()) {
                                                    if (sprites[c].velocityX < 0) {
                                                        sprites[c].velocityX = 0;
                                                    }

                                                    if (sprites[c].velocityY < 0) {
                                                        sprites[c].velocityY = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            } else {
                sprites[c].update(deltaMs, playing);
            }

            // Update counters
            if (sprites[c].isActive()) {
                // The counters use each projectile's state after this frame's update and collision
                // handling.
                active++;
            }
            if (sprites[c].isBusy()) {
                busy++;
            }
            // A projectile counts here when it is in stage 1 with a real type, or when it is
            // dying, whatever its type.
            if (((sprites[c].type == -1 ? false : sprites[c].stage
                    == 1) || sprites[c].dying)) {
                stageOneOrDying++;
            }
        }

        activeCount = active;
        dangerCount = busy;
        bonusCount = stageOneOrDying;
    }

    /**
     * Treats each rectangle as a circle whose radius is half its shorter side, and returns the
     * sum: the centre distance at which the two circles touch. For example, 40x30 and 20x20 give
     * 15 + 10 = 25.
     */
    private static int collisionRadius(Rect a, Rect b) {
        return (((a.width < a.height ? a.width : a.height) >> 1) + ((b.width < b.height ? b.width : b.height) >> 1));
    }

    /** Updates debris pieces; deactivates them when off-screen. */
    public static void updateBouncers() {
        // Each tick, the two halves move apart by spread, y advances by the current velocityY, and
        // velocityY then grows by gravity. A bouncer is freed with type -1 once its top edge
        // passes below the screen; sideways travel does not free it.
        for (int c = 0; c < 30; c++) {

            if (bouncers[c].type != -1) {
                bouncers[c].leftX -= bouncers[c].spread;
                bouncers[c].rightX += bouncers[c].spread;
                bouncers[c].y += bouncers[c].velocityY;
                bouncers[c].velocityY += bouncers[c].gravity;

                if (bouncers[c].y - (bouncers[c].sprite.getHeight() >> 1) > MainCanvas.screenHeight) {
                    bouncers[c].type = -1;
                }
            }
        }
    }

    /** Moves pickups towards their target and animates hit ones. */
    public static void updateMissiles() {
        // Counts active pickups for activeMissiles, recomputed from scratch on every call.
        int active = 0;

        for (int c = 0; c < 5; c++) {
            if (missiles[c].state != -1) {
                // An untouched pickup chases a moving target; a touched one plays its hit
                // animation in the else branch.
                if (!missiles[c].pressed) {
                    // Compute the travel speed once; for some entry directions it is scaled by the aspect ratio.
                    if (missiles[c].travelSpeed == 0) {
                        boolean slidesHorizontally = false;

                        // slidesHorizontally is true exactly when offsetX was non-zero at spawn.
                        // That means top corners with a positive sign and bottom corners with a
                        // negative one.
                        if (missiles[c].pointerId != 0 && missiles[c].pointerId != 1) {

                            if (!(missiles[c].pointerId != 2 && missiles[c].pointerId
                                    != 3) && missiles[c].sign < 0) {
                                slidesHorizontally = true;
                            }
                        } else if (missiles[c].sign > 0) {

                            slidesHorizontally = true;
                        }

                        // travelSpeed is computed once, with 0 meaning unset, as tileShift * 3.
                        // For horizontal sweeps it is scaled by width / height in thousandths.
                        // tileShift 3 on 240x320 gives 9, scaled by 750 to 6, so the 240 px sweep
                        // takes 40 ticks and a 320 px vertical one about 36.
                        missiles[c].travelSpeed = missiles[c].tileShift * 3;

                        if (slidesHorizontally) {
                            missiles[c].travelSpeed = (missiles[c].travelSpeed
                                    * (MainCanvas.screenWidth * 1000 / MainCanvas.screenHeight))
                                    / 1000;
                        }
                    }

                    // Reduce the target offsets towards zero.
                    if (missiles[c].offsetX != 0) {
                        // Each offset moves towards zero by travelSpeed and is clamped at zero so
                        // it cannot overshoot; at zero, the target rests on the anchor.
                        if (missiles[c].offsetX < 0) {
                            missiles[c].offsetX += missiles[c].travelSpeed;
                            if (missiles[c].offsetX
                                    > 0) {
                                missiles[c].offsetX = 0;
                            }
                        } else {
                            missiles[c].offsetX -= missiles[c].travelSpeed;
                            if (missiles[c].offsetX
                                    < 0) {
                                missiles[c].offsetX = 0;
                            }
                        }
                    }
                    if (missiles[c].offsetY != 0) {

                        if (missiles[c].offsetY < 0) {
                            missiles[c].offsetY += missiles[c].travelSpeed;

                            if (missiles[c].offsetY > 0) {
                                missiles[c].offsetY = 0;
                            }
                        } else {
                            missiles[c].offsetY -= missiles[c].travelSpeed;

                            if (missiles[c].offsetY < 0) {
                                missiles[c].offsetY = 0;
                            }
                        }
                    }

                    // stepShift is set once, as 4, 5, 6 or 7 by screen height, plus 2. Only
                    // stepShift >> 1 is used, so screens below 640 px tall move the pickup about 8
                    // px per tick and taller ones about 16 px.
                    if (missiles[c].stepShift == 0) {
                        if (MainCanvas.screenHeight >= 800) {
                            missiles[c].stepShift = 7;
                        } else if (MainCanvas.screenHeight >= 640) {
                            missiles[c].stepShift = 6;
                        } else if (MainCanvas.screenHeight >= 480) {
                            missiles[c].stepShift = 5;
                        } else {
                            missiles[c].stepShift = 4;
                        }

                        missiles[c].stepShift += 2;
                    }

                    int stepShift = missiles[c].stepShift;
                    // The current target is the anchor plus what is left of the sliding offset.
                    int destX = missiles[c].anchorX + missiles[c].offsetX;
                    int destY = missiles[c].anchorY + missiles[c].offsetY;

                    // gapX and gapY are the signed gaps to the target; stepX and stepY first
                    // hold their absolute values.
                    int gapX = destX - missiles[c].hitArea.x;

                    int gapY = destY - missiles[c].hitArea.y;

                    int stepX = 0;
                    int stepY = 0;

                    int absX = missiles[c].hitArea.x;
                    int absY = missiles[c].hitArea.y;

                    stepX = destX - absX;
                    if (stepX < 0) {
                        stepX = -stepX;
                    }

                    stepY = destY
                            - absY;
                    if (stepY < 0) {
                        stepY = -stepY;
                    }

                    // Approximate distance without a square root.
                    int distance = stepX + stepY;

                    // An octagonal estimate of the distance, dx + dy - min(dx, dy) / 2, that
                    // avoids a square root. dx 30 and dy 40 give 70 - 15 = 55, against a true 50.
                    // The estimate is at least the larger gap, so it is at least 1 whenever the
                    // pickup is off target and the division below never sees zero.
                    distance -= (stepX > stepY ? stepY : stepX) >> 1;

                    if (missiles[c].hitArea.x != destX || missiles[c].hitArea.y != destY) {
                        // Each step is the gap scaled to a fixed length. With shift 3 and a gap of
                        // (0, 40), distance is 40 and stepY = (40 << 3) / 40 = 8. Integer division
                        // can round a small component to zero.
                        stepX = (gapX << (stepShift >> 1)) / distance;
                        stepY = (gapY << (stepShift >> 1)) / distance;
                    } else {
                        stepX = 0;
                        stepY = 0;
                    }

                    missiles[c].hitArea.x += stepX;
                    missiles[c].hitArea.y += stepY;

                    // Once the remaining gap fits within one step on both axes, the pickup snaps
                    // onto the target. It is reset only if the target has also stopped sliding;
                    // otherwise it keeps chasing.
                    if (Math.abs(gapX) <= Math.abs(stepX) && Math.abs(gapY) <= Math.abs(stepY)) {
                        missiles[c].hitArea.x = destX;
                        missiles[c].hitArea.y = destY;

                        if (missiles[c].offsetX == 0 && missiles[c].offsetY == 0) {

                            missiles[c].reset();
                        }
                    }

                    // Per-corner exit: the pickup is reset once it is past both screen edges
                    // opposite its entry corner. For example, a pickup entering at corner 0 must
                    // be both left of and below the screen.
                    if (missiles[c].pointerId == 0) {
                        if ((missiles[c].hitArea.getRight()
                                < 0 && missiles[c].hitArea.y > MainCanvas.screenHeight)) {
                            missiles[c].reset();
                        }
                    } else if (missiles[c].pointerId == 1) {
                        if (missiles[c].hitArea.x > MainCanvas.screenWidth && missiles[c].hitArea.y
                                > MainCanvas.screenHeight) {
                            missiles[c].reset();
                        }
                    } else if (missiles[c].pointerId == 2) {
                        if (missiles[c].hitArea.x > MainCanvas.screenWidth
                                && missiles[c].hitArea.getBottom() < 0) {
                            missiles[c].reset();
                        }
                    } else if (missiles[c].pointerId == 3) {
                        if (missiles[c].hitArea.getRight() < 0 && missiles[c].hitArea.getBottom()
                                < 0) {
                            missiles[c].reset();
                        }
                    }

                    // Anything more than a full screen beyond any edge is reset, whatever its
                    // corner.
                    if (missiles[c].hitArea.x > (MainCanvas.screenWidth << 1)
                            || missiles[c].hitArea.y > (MainCanvas.screenHeight << 1) || missiles[c].hitArea.getRight()
                            < -MainCanvas.screenWidth || missiles[c].hitArea.getBottom()
                            < -MainCanvas.screenHeight) {
                        missiles[c].reset();
                    }
                } else {
                    // Animate the hit pickup, then let its two pieces fall apart.
                    if (missiles[c].frameIndex < missiles[c].selectedSprite.getFrameSequenceLength() - 1) {
                        // A touched pickup steps selectedSprite to its last frame and stays there.
                        // Kind 0 is reset at that point; kinds 1 to 3 are reset only when their
                        // falling halves leave the bottom.
                        missiles[c].frameIndex++;
                    } else if (missiles[c].state == 0) {
                        missiles[c].reset();
                    }

                    if (missiles[c].state != 0) {
                        // The halves separate by tileSize each tick and fall by tileOffset, which
                        // grows by tileShift. This is the same motion updateBouncers gives debris.
                        missiles[c].minX -= missiles[c].tileSize;
                        missiles[c].maxX += missiles[c].tileSize;

                        missiles[c].touchY += missiles[c].tileOffset;
                        missiles[c].tileOffset += missiles[c].tileShift;

                        if (missiles[c].touchY - (missiles[c].overlaySprite.getHeight() >> 1) > MainCanvas.screenHeight) {
                            missiles[c].reset();
                        }
                    }
                }
            }

            // Update counters
            if (missiles[c].isActive()) {
                active++;
            }
        }

        activeMissiles = active;
    }

    // ------------------------------------------------------------------
    // Update the lifetime of all instantiated popups.
    // ------------------------------------------------------------------
    public static void updatePopups(long deltaMs) {
        // Countdown and despawn once expired.
        for (int c = 0; c < 30; c++) {
            // Only live popups with time left tick down, with deltaMs subtracted as milliseconds.
            // A 1500 ms popup at 33 ms per frame ends on the 46th frame. A popup that reaches zero
            // or below is freed with type and frame -1.
            if ((popups[c].type != -1) && (popups[c].timeLeft > 0)) {
                popups[c].timeLeft = (int) (popups[c].timeLeft - deltaMs);

                if (popups[c].timeLeft <= 0) {
                    popups[c].type = -1;
                    popups[c].frame = -1;
                }
            }
        }
    }

    /**
     * Renders projectiles, explosions, and dying effects.
     */
    public static void paintSprites(Graphics graphics) {
        // For each projectile, the floating effect and its string are drawn first, then any dying
        // effect, then the body, so the body draws over its effects.
        for (int c = 0; c < 30; c++) {
            Graphics gfx = graphics;
            Projectile p = sprites[c];

            if (p.type != -1) {
                if (p.sprite != null) {
                    // Bodies of one type share a single Sprite from GameResources, and the
                    // mirrored stage-1 branch sets transform 2, Sprite.TRANS_MIRROR. Resetting to
                    // 0 here keeps that mirror from carrying over to the next projectile drawn
                    // with the same sprite.
                    p.sprite.setTransform(0);
                }

                if (!p.exploding) {
                    if (p.airborne) {
                        // A paused floating projectile also gets a white string running pending
                        // pixels down from the bottom centre of its effect. processQueue sets
                        // pending to the body height and places the effect that far above the
                        // spawn point, so at spawn the string ends level with the body's centre.
                        if (p.paused) {
                            gfx.setColor(0xFFFFFF);
                            gfx.drawLine(p.hitBox.getCenterX(), p.hitBox.getBottom(), p.hitBox.getCenterX(),
                                    p.hitBox.getBottom() + p.pending);
                        }

                        p.effectSprite.setFrame(p.sequenceFrame);
                        p.effectSprite.setPosition(p.hitBox.x, p.hitBox.y);
                        p.effectSprite.paint(gfx);
                    }
                } else {
                    // An exploding projectile draws its effect at hitBox whether or not it floats.
                    p.effectSprite.setFrame(p.sequenceFrame);
                    p.effectSprite.setPosition(p.hitBox.x, p.hitBox.y);
                    p.effectSprite.paint(gfx);
                }

                // A dying stage-1 projectile draws sprite 44, which handleTouch placed in hitBox,
                // and the stage-1 branch below then skips its body.
                if (p.dying) {
                    p.effectSprite.setFrame(p.sequenceFrame);
                    p.effectSprite.setPosition(p.hitBox.x, p.hitBox.y);
                    p.effectSprite.paint(gfx);
                }

                // Stage -1 draws no body, leaving only the effects of a destroyed projectile on
                // screen.
                if (p.stage == 0) {
                    // An expanded stage-0 projectile shows frame 2 of its spareSprite instead of
                    // its animated body frame.
                    if (p.expanded) {
                        p.spareSprite.setFrame(2);
                        p.spareSprite.setPosition(p.bounds.x, p.bounds.y);
                        p.spareSprite.paint(gfx);
                    } else {
                        p.sprite.setFrame(p.frame);
                        p.sprite.setPosition(p.bounds.x, p.bounds.y);
                        p.sprite.paint(gfx);
                    }

                } else if (p.stage == 2) {
                    p.sprite.setFrame(p.frame);
                    p.sprite.setPosition(p.bounds.x, p.bounds.y);
                    p.sprite.paint(gfx);
                } else if (p.stage == 1) {
                    if (!p.dying) {
                        // spawnDelay, set to 0 or 1 at random by processQueue, chooses plain or
                        // mirrored drawing of the stage-1 body. The effect is centred offsetX from
                        // the left edge (from the right edge when mirrored) and offsetY below the
                        // top. For a 60 px body, offsetX is 20.
                        if (p.spawnDelay == 0) {
                            p.sprite.setTransform(0);
                            p.sprite.setFrame(0);
                            p.sprite.setPosition(p.bounds.x, p.bounds.y);
                            p.sprite.paint(gfx);
                            p.effectSprite.setFrame(p.sequenceFrame);
                            p.effectSprite.setPosition(p.bounds.x
                                            + p.offsetX
                                            - (p.effectSprite.getWidth() >> 1),
                                    p.bounds.y + p.offsetY - (p.effectSprite.getHeight() >> 1));
                            p.effectSprite.paint(gfx);
                        } else {
                            // Mirrored variant.
                            p.sprite.setTransform(2);
                            // Frame 0 is drawn mirrored, and the effect's position is measured
                            // from bounds.getRight() so it mirrors with the body.
                            p.sprite.setFrame(0);
                            p.sprite.setPosition(p.bounds.x, p.bounds.y);
                            p.sprite.paint(gfx);
                            p.effectSprite.setFrame(p.sequenceFrame);
                            p.effectSprite.setPosition(p.bounds.getRight()
                                            - p.offsetX
                                            - (p.effectSprite.getWidth() >> 1),
                                    p.bounds.y + p.offsetY - (p.effectSprite.getHeight() >> 1));
                            p.effectSprite.paint(gfx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders both debris pieces.
     */
    public static void paintBouncers(Graphics graphics) {
        // Both halves of one bouncer are drawn from its single sprite, switching frames between
        // paints. Their stored positions are centres, hence the half-size offsets.
        for (int c = 0; c < 30; c++) {
            Graphics gfx = graphics;
            Bouncer bpos = bouncers[c];

            // Draw the left and the right piece.
            if (bpos.type != -1) {
                bpos.sprite.setFrame(bpos.leftFrame);
                bpos.sprite.setPosition(bpos.leftX - (bpos.sprite.getWidth() >> 1), bpos.y - (bpos.sprite.getHeight() >> 1));
                bpos.sprite.paint(gfx);

                bpos.sprite.setFrame(bpos.rightFrame);
                bpos.sprite.setPosition(bpos.rightX - (bpos.sprite.getWidth() >> 1), bpos.y - (bpos.sprite.getHeight() >> 1));
                bpos.sprite.paint(gfx);
            }
        }
    }

    /**
     * Renders pickups and the break-up animation of hit ones.
     */
    public static void paintMissiles(Graphics graphics) {
        for (int c = 0; c < 5; c++) {
            Graphics gfx = graphics;
            PointerState missile = missiles[c];

            if (missile.state != -1) {
                if (!missile.pressed) {
                    // An untouched pickup draws frame 0 at its box. A touched one draws its hit
                    // animation there and, for kinds 1 to 3, also draws the two halves centred on
                    // minX and maxX at touchY, using frames firstSlot and secondSlot.
                    missile.overlaySprite.setFrame(0);
                    missile.overlaySprite.setPosition(missile.hitArea.x, missile.hitArea.y);
                    missile.overlaySprite.paint(gfx);
                } else {
                    missile.selectedSprite.setFrame(missile.frameIndex);
                    missile.selectedSprite.setPosition(missile.hitArea.x, missile.hitArea.y);
                    missile.selectedSprite.paint(gfx);

                    // Draw the two falling pieces.
                    if (missile.state != 0) {
                        missile.overlaySprite.setFrame(missile.firstSlot);
                        missile.overlaySprite.setPosition(missile.minX - (missile.overlaySprite.getWidth() >> 1),
                                missile.touchY - (missile.overlaySprite.getHeight() >> 1));
                        missile.overlaySprite.paint(gfx);

                        missile.overlaySprite.setFrame(missile.secondSlot);
                        missile.overlaySprite.setPosition(missile.maxX - (missile.overlaySprite.getWidth() >> 1),
                                missile.touchY - (missile.overlaySprite.getHeight() >> 1));
                        missile.overlaySprite.paint(gfx);
                    }
                }
            }
        }
    }

    /**
     * offsetX and offsetY shift every popup, as in paintZones. Popups are centred on the kill
     * point that spawnPopup recorded.
     */
    public static void paintPopups(Graphics graphics, int offsetX, int offsetY) {
        // Draw popup icons on top of gameplay.
        for (int c = 0; c < 30; c++) {
            Graphics gfx = graphics;
            Popup popup = popups[c];

            if (popup.type != -1 && popup.timeLeft > 0) {
                // Drawn through the shared sprite 11, which spawnPopup loads before giving a popup
                // its lifetime.
                GameResources.sprites[11].setFrame(popup.frame);
                GameResources.sprites[11].setPosition(popup.x
                                - (GameResources.sprites[11].getWidth() >> 1) + offsetX,
                        popup.y - (GameResources.sprites[11].getHeight() >> 1) + offsetY);
                GameResources.sprites[11].paint(gfx);
            }
        }
    }

    /**
     * Advances projectile animations and moves them down by a fixed step,
     * removing those that leave the screen.
     */
    public static void updateSpriteFrames() {
        // Alternative per-tick step for projectiles: velocity and gravity are forced non-negative,
        // explosions play out and free their slot, and live bodies fall by gravity / 20 px per
        // call (16 px with gravity 320). A destroyed projectile that still floats drifts up by the
        // same amount and is freed once its effect is more than a screen height above the top.
        for (int c = 0; c < 30; c++) {
            // Dying projectiles are skipped here altogether.
            if (!sprites[c].dying) {

                if (sprites[c].type != -1) {
                    if (sprites[c].velocityY < 0) {
                        sprites[c].velocityY = -sprites[c].velocityY;
                    }
                    if (sprites[c].gravity < 0) {
                        sprites[c].gravity = -sprites[c].gravity;
                    }

                    // An exploding projectile advances one frame per call; after the last frame
                    // its slot is freed with stage and type -1.
                    if (sprites[c].exploding) {
                        if (sprites[c].sequenceFrame
                                < sprites[c].effectSprite.getFrameSequenceLength() - 1) {
                            sprites[c].sequenceFrame++;
                        } else {
                            sprites[c].exploding = false;

                            sprites[c].stage = -1;
                            sprites[c].type = -1;
                        }
                    } else if (sprites[c].dying) {
                        if (sprites[c].sequenceFrame
                                < sprites[c].effectSprite.getFrameSequenceLength() - 1) {
                            sprites[c].sequenceFrame++;
                        } else {
                            sprites[c].dying = false;

                            sprites[c].stage = -1;
                            sprites[c].type = -1;
                        }
                    }

                    boolean falling = false;

                    if (sprites[c].stage
                            == -1) {
                        // Stage -1 with a real type is a killed projectile whose floating effect
                        // survives, because handleTouch and setMode keep the type of a floating
                        // projectile. Only its effect box moves.
                        if (sprites[c].airborne) {
                            sprites[c].hitBox.y -= sprites[c].gravity / 20;
                            if (sprites[c].hitBox.y < -MainCanvas.screenHeight) {
                                sprites[c].airborne = false;

                                sprites[c].stage = -1;
                                sprites[c].type = -1;
                            }
                        }
                    } else if (sprites[c].stage == 0) {
                        falling = true;
                    } else if (sprites[c].stage == 1) {
                        if (!sprites[c].dying) {
                            // A live stage-1 projectile loops its effect animation through every
                            // frame.
                            sprites[c].sequenceFrame++;
                            sprites[c].sequenceFrame = (sprites[c].sequenceFrame
                                    % sprites[c].effectSprite.getFrameSequenceLength());
                            falling = true;
                        }

                    } else if (sprites[c].stage == 2) {
                        falling = true;
                    }

                    if (falling) {
                        // Move down and despawn once past the bottom.
                        sprites[c].bounds.y += sprites[c].gravity / 20;
                        // A body is freed once its top edge is below the screen.
                        if (sprites[c].bounds.y > MainCanvas.screenHeight) {
                            sprites[c].stage = -1;

                            sprites[c].type = -1;
                        }
                    }
                } else if (sprites[c].exploding) {
                    // A slot whose type is already -1 can still be exploding; it plays to the last
                    // frame and is then cleared like any other.
                    if (sprites[c].sequenceFrame
                            < sprites[c].effectSprite.getFrameSequenceLength() - 1) {
                        sprites[c].sequenceFrame++;
                    } else {
                        sprites[c].exploding = false;

                        sprites[c].stage = -1;
                        sprites[c].type = -1;
                    }
                }
            }
        }
    }

    /**
     * Variant of {@link #updateBouncers()} that forces downward motion with doubled gravity.
     */
    public static void updateBouncersGravity() {
        // Like updateBouncers, except velocity and gravity are made non-negative first and
        // velocityY grows by twice gravity each tick. A piece at velocityY -12 with gravity 3
        // turns to 12 and then 18, 24 and so on, so no piece rises any more.
        for (int c = 0; c < 30; c++) {
            if (bouncers[c].type != -1) {
                if (bouncers[c].velocityY < 0) {
                    bouncers[c].velocityY = -bouncers[c].velocityY;
                }
                if (bouncers[c].gravity < 0) {
                    bouncers[c].gravity = -bouncers[c].gravity;
                }
                bouncers[c].leftX -= bouncers[c].spread;
                bouncers[c].rightX += bouncers[c].spread;

                bouncers[c].y += bouncers[c].velocityY;
                bouncers[c].velocityY += bouncers[c].gravity << 1;

                if (bouncers[c].y - (bouncers[c].sprite.getHeight() >> 1) > MainCanvas.screenHeight) {
                    bouncers[c].type = -1;
                }
            }
        }
    }

    /** Variant of {@link #updateMissiles()} that lets pickups fall down. */
    public static void updateMissilesGravity() {
        // Like updateMissiles, but untouched pickups stop chasing their target and fall by
        // tileShift * 8 px per call (24 px with tileShift 3) until their top edge passes the
        // screen bottom. Hit pickups finish their animation, and their halves fall with tileOffset
        // growing four times as fast as usual.
        for (int c = 0; c < 5; c++) {
            if (missiles[c].state != -1) {
                // Signs are forced positive so that every movement below goes downward.
                if (missiles[c].tileOffset < 0) {
                    missiles[c].tileOffset = -missiles[c].tileOffset;
                }
                if (missiles[c].tileShift < 0) {
                    missiles[c].tileShift = -missiles[c].tileShift;
                }

                if (!missiles[c].pressed) {
                    missiles[c].hitArea.y += missiles[c].tileShift << 3;
                    if (missiles[c].hitArea.y
                            > MainCanvas.screenHeight) {
                        missiles[c].reset();
                    }
                } else {
                    if (missiles[c].frameIndex < missiles[c].selectedSprite.getFrameSequenceLength() - 1) {
                        missiles[c].frameIndex++;
                    } else if (missiles[c].state == 0) {
                        missiles[c].reset();
                    }

                    if (missiles[c].state != 0) {
                        missiles[c].minX -= missiles[c].tileSize;
                        missiles[c].maxX += missiles[c].tileSize;

                        missiles[c].touchY += missiles[c].tileOffset;
                        missiles[c].tileOffset += missiles[c].tileShift << 2;

                        if (missiles[c].touchY - (missiles[c].overlaySprite.getHeight() >> 1) > MainCanvas.screenHeight) {
                            missiles[c].reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the current bonus frame centred on bonusX, bonusY. Nothing is drawn until the first
     * stage-1 kill sets bonusLayer and bonusFrame.
     */
    public static void paintBonus(Graphics graphics) {
        if (bonusLayer != null) {
            if (bonusFrame != -1) {
                bonusLayer.setFrame(bonusFrame);

                bonusLayer.setPosition(bonusX
                        - (bonusLayer.getWidth() >> 1), bonusY
                        - (bonusLayer.getHeight() >> 1));
                bonusLayer.paint(graphics);
            }
        }
    }

    /** Clears any active mode flags. */
    public static void clearModes() {
        modeTwo = false;

        modeOne = false;

        modeThree = false;
    }

    /** Clears {@link #spawnedFlag}. */
    public static void clearSpawnedFlag() {
        spawnedFlag = false;
    }

    /** Clears {@link #collidedFlag}. */
    public static void clearCollidedFlag() {
        collidedFlag = false;
    }

    /** Resets score to 0. */
    public static void resetScore() {
        // Clearing scoreChangedFlag as well keeps a stale change notice from outliving the reset.
        score = 0;
        scoreChangedFlag = false;
    }

    /** Returns the current run score. */
    public static int getScore() {
        return score;
    }

    /** Returns last bonus spawn X position. */
    public static int getBonusX() {
        return bonusX;
    }

    /** Returns last bonus spawn Y position. */
    public static int getBonusY() {
        return bonusY;
    }

    /**
     * Advances the bonus animation by one frame.
     */
    public static void advanceBonusFrame() {
        if (bonusLayer != null) {
            if (bonusFrame != -1) {
                // The frame wraps to 0 after the last one, so once started the bonus animation
                // loops.
                bonusFrame = (bonusFrame + 1)
                        % bonusLayer.getFrameSequenceLength();
            }
        }
    }

    /**
     * Handles touch input against pooled projectiles and pickups.
     *
     * @param x2 touch X
     * @param y2 touch Y
     */
    public static void handleTouch(int x2, int y2) {
        // Three hit tests run for each projectile in turn: on its body, on its floating effect and
        // on the string between them; each pickup is tested afterwards. These scratch variables
        // are shared by all the tests and are written before every read.
        int posX = 0;
        int posY = 0;
        int insetY = 0;
        int insetX = 0;
        int inset = 0;
        int stripHeight = 0;

        for (int c = 0; c < 30; c++) {
            boolean touched = false;

            // Hit test against the projectile bounds shrunk by its axis insets.
            if ((sprites[c].type != -1) && (sprites[c].dying ? false : !sprites[c].exploding)) {
                // Stage 2 always measures its insets as not expanded; the other stages pass their
                // expanded flag, so an expanded body uses its own insets.
                if (sprites[c].stage == 2) {
                    insetX = sprites[c].getAxisSize(sprites[c].type, false, 0);
                    insetY = sprites[c].getAxisSize(sprites[c].type, false, 1);

                    // The hit area is the bounds shrunk by the inset on every side. Bounds (100,
                    // 100, 40, 40) with insets of 4 give (104, 104, 32, 32).
                    Rect area = new Rect(sprites[c].bounds.x + insetX,
                            sprites[c].bounds.y + insetY,
                            sprites[c].bounds.width - (insetX << 1),
                            sprites[c].bounds.height - (insetY << 1));

                    touched = area.contains(x2, y2);
                } else {
                    insetX = sprites[c].getAxisSize(sprites[c].type, sprites[c].expanded, 0);

                    insetY = sprites[c].getAxisSize(sprites[c].type, sprites[c].expanded, 1);

                    Rect area = new Rect(sprites[c].bounds.x + insetX,
                            sprites[c].bounds.y + insetY,
                            sprites[c].bounds.width - (insetX << 1),
                            sprites[c].bounds.height - (insetY << 1));

                    // A touch that misses clears loop and ready. ready is set when an expanded
                    // body shrinks, and it blocks destroying that body. A shrunken projectile can
                    // therefore be destroyed only after some touch has missed it and its lifeTimer
                    // has run out. loop likewise re-arms the mode-three push.
                    if (sprites[c].loop && !area.contains(x2, y2)) {
                        sprites[c].loop = false;
                    }

                    if (sprites[c].ready && !area.contains(x2, y2)) {
                        sprites[c].ready = false;
                    }

                    touched = area.contains(x2, y2);
                }
            }

            if (touched) {
                // Outside mode three, a stage-1 hit starts the dying animation with sprite 44 in a
                // box centred on the body. It starts the bonus animation there if none is running
                // and raises spawnedFlag; it adds no score.
                if (sprites[c].stage == 1) {
                    if (!modeThree) {
                        sprites[c].dying = true;
                        sprites[c].sequenceFrame = 0;

                        if (GameResources.sprites[44] == null) {
                            GameResources.loadSprite(44);
                        }
                        sprites[c].effectSprite = GameResources.sprites[44];

                        if (sprites[c].effectSprite != null) {
                            posX = sprites[c].bounds.getCenterX() - (sprites[c].effectSprite.getWidth() >> 1);
                            posY = sprites[c].bounds.getCenterY() - (sprites[c].effectSprite.getHeight() >> 1);

                            sprites[c].hitBox = new Rect(posX, posY, sprites[c].effectSprite.getWidth(),
                                    sprites[c].effectSprite.getHeight());

                            posX = sprites[c].bounds.getCenterX();
                            posY = sprites[c].bounds.getCenterY();

                            if (bonusFrame == -1) {
                                if (GameResources.sprites[44] == null) {
                                    GameResources.loadSprite(44);
                                }
                                bonusLayer = GameResources.sprites[44];

                                bonusFrame = 0;
                                bonusX = posX;
                                bonusY = posY;
                            }
                        }

                        spawnedFlag = true;
                    } else {
                        // In mode three a touch pushes the projectile away from the touch point.
                        if (!sprites[c].loop) {
                            // A push fires only while loop is false and duration has run down to
                            // zero or below. It then sets loop and a duration of 250; loop stays
                            // set until a touch misses this projectile.
                            if (sprites[c].duration <= 0) {
                                sprites[c].loop = true;
                                sprites[c].duration = 250;

                                // burstCount is set once per projectile: the longer screen side
                                // divided by 32, times 1000. For example, 320 / 32 * 1000 = 10000
                                // on 240x320.
                                if (sprites[c].burstCount == 0) {
                                    sprites[c].burstCount = (MainCanvas.screenWidth > MainCanvas.screenHeight
                                            ? MainCanvas.screenWidth >> 5 : MainCanvas.screenHeight >> 5);

                                    sprites[c].burstCount *= 1000;
                                }

                                // Each axis is pushed away from the touch. A touch right of the
                                // centre sends the projectile left: rightward speed is replaced
                                // outright by -burstCount, and leftward speed grows by burstCount.
                                // A touch level with the centre leaves that axis alone, and the
                                // vertical axis works the same way.
                                if (x2 > sprites[c].bounds.getCenterX()) {
                                    if (sprites[c].velocityX > 0) {
                                        sprites[c].velocityX = -sprites[c].burstCount;
                                    } else {
                                        sprites[c].velocityX -= sprites[c].burstCount;
                                    }
                                } else if (x2 < sprites[c].bounds.getCenterX()) {
                                    if (sprites[c].velocityX > 0) {
                                        sprites[c].velocityX += sprites[c].burstCount;
                                    } else {
                                        sprites[c].velocityX = sprites[c].burstCount;
                                    }
                                }

                                if (y2 > sprites[c].bounds.getCenterY()) {
                                    if (sprites[c].velocityY > 0) {
                                        sprites[c].velocityY = -sprites[c].burstCount;
                                    } else {
                                        sprites[c].velocityY -= sprites[c].burstCount;
                                    }
                                } else if (y2 < sprites[c].bounds.getCenterY()) {
                                    if (sprites[c].velocityY > 0) {
                                        sprites[c].velocityY += sprites[c].burstCount;
                                    } else {
                                        sprites[c].velocityY = sprites[c].burstCount;
                                    }
                                }
                            }
                        }
                    }
                } else if (sprites[c].stage == 2) {
                    // Stage 2 is destroyed outright by one touch: trail marker, popup and burst,
                    // with the slot freed at once. It scores nothing and raises collidedFlag only
                    // outside mode three.
                    TouchTrail.addMarker(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                    spawnPopup(sprites[c].type, sprites[c].bounds.getCenterX(),
                            sprites[c].bounds.getCenterY());
                    sprites[c].drawBurst(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY(), false);

                    sprites[c].stage = -1;
                    sprites[c].type = -1;

                    if (!modeThree) {
                        collidedFlag = true;
                    }
                } else if (sprites[c].stage == 0) {
                    if (sprites[c].expanded) {
                        // Expanded projectiles first shrink and slow down.
                        sprites[c].expanded = false;
                        // ready plus a lifeTimer of 200 keep the next touches from destroying the
                        // shrunken body at once. velocityX is halved and velocityY quartered with
                        // arithmetic shifts, which round towards negative infinity: -5 >> 1 is -3.
                        sprites[c].ready = true;
                        sprites[c].lifeTimer = 200;

                        sprites[c].velocityX = sprites[c].velocityX >> 1;
                        sprites[c].velocityY = sprites[c].velocityY >> 2;

                        TouchTrail.addMarker(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                        sprites[c].drawBurst(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY(), true);

                        // spanX and spanY are three quarters of the body size. The 50 rounds below
                        // spawn 100 particle blocks, half offset by randomSigned(span / 2) and
                        // half by randomSigned(span / 4) around the centre. A 40 px body gives
                        // span 30, so the offsets are randomSigned(15) and randomSigned(7).
                        int spanX = (sprites[c].bounds.width
                                - (sprites[c].bounds.width >> 2));
                        int spanY = (sprites[c].bounds.height
                                - (sprites[c].bounds.height >> 2));

                        for (int k = 0; k < 50; k++) {
                            Particles.spawnBlock(
                                    sprites[c].bounds.getCenterX()
                                            + Rng.randomSigned(spanX >> 1),
                                    sprites[c].bounds.getCenterY()
                                            + Rng.randomSigned(spanY >> 1),
                                    0, 0, 0, 1, 65535, 5 + Rng.randomInt(10));

                            Particles.spawnBlock(
                                    sprites[c].bounds.getCenterX()
                                            + Rng.randomSigned(spanX >> 2),
                                    sprites[c].bounds.getCenterY()
                                            + Rng.randomSigned(spanY >> 2),
                                    0, 0, 0, 1, 65535, 5 + Rng.randomInt(10));
                        }
                    } else {
                        // A plain stage-0 body is destroyed only when it is not ready and its
                        // lifeTimer has run out. A paused floating one first has endVelocityY
                        // tripled (x + 2x).
                        if (!sprites[c].ready && sprites[c].lifeTimer <= 0) {
                            if (sprites[c].airborne) {
                                if (sprites[c].paused) {
                                    sprites[c].endVelocityY += (sprites[c].endVelocityY << 1);
                                }
                            }

                            TouchTrail.addMarker(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                            spawnPopup(sprites[c].type, sprites[c].bounds.getCenterX(),
                                    sprites[c].bounds.getCenterY());

                            // Destroying spawns, in order, the trail marker, the popup, the two
                            // debris halves and the burst, all at the body centre.
                            spawnBouncer(sprites[c].type, sprites[c].bounds.getCenterX(),
                                    sprites[c].bounds.getCenterY());
                            sprites[c].drawBurst(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY(), false);

                            // Only at difficulty 1 does a kill use up an entry of this type.
                            if (difficulty == 1) {
                                registerPending(sprites[c].type);
                            }

                            sprites[c].stage = -1;

                            // A floating projectile keeps its type at stage -1, so
                            // updateSpriteFrames can keep moving its effect until it leaves the
                            // top; any other projectile has its slot freed now.
                            if (!sprites[c].airborne) {
                                sprites[c].type = -1;
                            }

                            // Each stage-0 kill is worth 5 points; the shrinking of an expanded
                            // body above scores nothing.
                            score += 5;
                            scoreChangedFlag = true;
                        }
                    }
                }

                // eventFlag goes up on the first projectile hit, whatever the stage.
                if (!eventFlag) {
                    eventFlag = true;
                }
            }

            // Touching the effect attached to an airborne projectile.
            if (sprites[c].isBusy()) {
                // Among busy projectiles, the effect test applies only to a floating one with a
                // real type that is not exploding. Its box is hitBox inset by body width / 36 and
                // body height / 43.333, so a 72x87 body gives insets of 2 and 2.
                touched = false;
                if ((sprites[c].type == -1 ? false : sprites[c].airborne)) {
                    if (!sprites[c].exploding) {
                        insetX = (sprites[c].bounds.width * 1000 / 36000);

                        insetY = (sprites[c].bounds.height * 1000 / 43333);

                        Rect area = new Rect(sprites[c].hitBox.x + insetX,
                                sprites[c].hitBox.y + insetY,
                                sprites[c].hitBox.width - (insetX << 1),
                                sprites[c].hitBox.height - (insetY << 1));

                        touched = area.contains(x2, y2);
                    }
                }

                if (touched) {
                    if (!sprites[c].exploding) {

                        // Stop and disable the floating effect.
                        sprites[c].airborne = false;
                        // Popping the effect ends floating: airborne goes off and endVelocityY is
                        // cleared. A paused live projectile has velocityY replaced by the absolute
                        // value of twice itself, so -50 becomes 100. A slot with type -1 simply
                        // stops vertically.
                        sprites[c].endVelocityY = 0;

                        if (sprites[c].type == -1) {
                            sprites[c].velocityY = 0;
                        } else {
                            if (sprites[c].paused) {
                                sprites[c].velocityY = -(sprites[c].velocityY << 1);

                                if (sprites[c].velocityY < 0) {
                                    sprites[c].velocityY = -sprites[c].velocityY;
                                }
                            }
                        }

                        TouchTrail.addMarker(sprites[c].hitBox.getCenterX(), sprites[c].hitBox.getCenterY());

                        // The explosion is centred on the effect box, not on the body.
                        sprites[c].startExplosion(sprites[c].hitBox.getCenterX(), sprites[c].hitBox.getCenterY());
                    }
                }
            }

            // Touching the line between the effect and the projectile releases it.
            touched = false;
            // The string test applies only while a projectile with a real type floats, is paused
            // and is not exploding.
            if ((sprites[c].type == -1 ? false : sprites[c].airborne)) {
                if ((!sprites[c].exploding ? sprites[c].paused : false)) {
                    touched = true;
                }
            }

            if (touched) {
                if ((sprites[c].type == -1 ? false : sprites[c].airborne)) {
                    if ((!sprites[c].exploding ? sprites[c].paused : false)) {
                        touched = true;
                    }
                }

                // The strip is centred under the effect's bottom centre and is 2 * inset wide,
                // where inset is the effect width / 16, at least 1. It reaches down to a quarter
                // of the body width below the body top. A 48 px effect gives a 6 px strip.
                if (touched) {
                    inset = sprites[c].hitBox.width >> 4;
                    if (inset < 1) {
                        inset = 1;
                    }

                    stripHeight = ((sprites[c].bounds.y + (sprites[c].bounds.width >> 2))
                            - sprites[c].hitBox.getBottom());

                    Rect area = new Rect((sprites[c].hitBox.getCenterX()) - inset,
                            sprites[c].hitBox.getBottom(),
                            inset << 1, stripHeight);

                    touched = area.contains(x2, y2);
                }

                if (touched) {
                    if ((sprites[c].type == -1 ? false : sprites[c].airborne)) {
                        if ((!sprites[c].exploding ? sprites[c].paused : false)) {
                            // The release happens only while velocityY still equals endVelocityY,
                            // the spawn speed stored by processQueue. It unpauses the projectile,
                            // triples endVelocityY and turns velocityY into the absolute value of
                            // twice itself.
                            if (sprites[c].velocityY
                                    == sprites[c].endVelocityY) {

                                sprites[c].paused = false;
                                sprites[c].endVelocityY += (sprites[c].endVelocityY << 1);

                                sprites[c].velocityY = -(sprites[c].velocityY << 1);

                                if (sprites[c].velocityY < 0) {
                                    sprites[c].velocityY = -sprites[c].velocityY;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each pickup's hit area is inset by an eighth of its width on every side, at least 1 px.
        // Only untouched pickups can be hit.
        for (int c = 0; c < 5; c++) {
            boolean touched = false;

            if ((missiles[c].state != -1) && (!missiles[c].pressed)) {
                if ((inset = missiles[c].hitArea.width >> 3) < 1) {
                    inset = 1;
                }

                Rect area = new Rect(
                        missiles[c].hitArea.x + inset, missiles[c].hitArea.y + inset,
                        missiles[c].hitArea.width - (inset << 1),
                        missiles[c].hitArea.height - (inset << 1));

                touched = area.contains(x2, y2);
            }

            if (touched) {
                if (missiles[c].state != -1) {
                    if (!missiles[c].pressed) {
                        TouchTrail.addMarker(missiles[c].hitArea.getCenterX(), missiles[c].hitArea.getCenterY());

                        // selectAt runs for every kind, while begin runs only for kinds 1 to 3,
                        // which have halves to throw apart. The kind then chooses the mode: kind 0
                        // sweeps the screen, and kinds 1 to 3 switch on their matching flag.
                        missiles[c].selectAt(missiles[c].hitArea
                                        .getCenterX(),
                                missiles[c].hitArea.getCenterY());

                        if (missiles[c].state != 0) {
                            missiles[c].begin(missiles[c].hitArea.getCenterX(),
                                    missiles[c].hitArea.getCenterY());
                        }

                        if (missiles[c].state == 0) {
                            setMode(0);
                        } else if (missiles[c].state == 1) {
                            setMode(1);
                        } else if (missiles[c].state == 2) {
                            setMode(2);
                        } else if (missiles[c].state == 3) {
                            setMode(3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Activates the mode of a hit pickup; mode 0 destroys all visible projectiles
     * and triggers all visible pickups at once.
     */
    public static void setMode(int mode) {
        // Every call restarts the 10000 ms timer, even when the same mode is already on.
        modeTimer = 10000;

        switch (mode) {
            case 0:
                // Mode 0 turns all three flags off, which also ends any running mode, and it sets
                // hasEvents.
                modeTwo = false;

                modeThree = false;
                modeOne = false;

                hasEvents = true;

                if (!eventFlag) {
                    eventFlag = true;
                }

                for (int c = 0; c < 30; c++) {
                    // The sweep handles active projectiles in stages 0 to 2 whose bounds overlap
                    // the screen; off-screen ones are left alone.
                    if (sprites[c].isActive()) {
                        if (!(sprites[c].stage == 0 || sprites[c].stage == 2 || sprites[c].stage
                                == 1)) {
                            continue;
                        }

                        if ((sprites[c].type != -1 ? (sprites[c].bounds.x < MainCanvas.screenWidth && sprites[c].bounds.y < MainCanvas.screenHeight && sprites[c].bounds.getRight() > 0 && sprites[c].bounds.getBottom() > 0) : false)) {
                            // Stages 1 and 2 explode at their centre with no popup, debris or
                            // score, unlike a touch.
                            if (sprites[c].stage == 1) {
                                sprites[c].startExplosion(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                                sprites[c].stage = -1;
                            } else if (sprites[c].stage == 2) {
                                sprites[c].startExplosion(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                                sprites[c].stage = -1;
                            } else if (sprites[c].stage == 0) {
                                // Stage 0 repeats the touch rules. An expanded body only shrinks,
                                // with the same particle spray but no trail marker. A shrunken
                                // body is destroyed only if it is not ready and its lifeTimer has
                                // run out, and it then scores 5.
                                if (sprites[c].expanded) {
                                    sprites[c].expanded = false;
                                    sprites[c].ready = true;
                                    sprites[c].lifeTimer = 200;

                                    sprites[c].velocityX = sprites[c].velocityX >> 1;
                                    sprites[c].velocityY = sprites[c].velocityY >> 2;

                                    sprites[c].drawBurst(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY(),
                                            true);

                                    int spanX = (sprites[c].bounds.width
                                            - (sprites[c].bounds.width >> 2));
                                    int spanY = (sprites[c].bounds.height
                                            - (sprites[c].bounds.height >> 2));

                                    for (int k2 = 0; k2 < 50; k2++) {
                                        Particles.spawnBlock(sprites[c].bounds.getCenterX()
                                                        + Rng.randomSigned(spanX >> 1),
                                                sprites[c].bounds.getCenterY()
                                                        + Rng.randomSigned(spanY >> 1),
                                                0, 0, 0, 1, 65535, 5 + Rng.randomInt(10));

                                        Particles.spawnBlock(sprites[c].bounds.getCenterX()
                                                        + Rng.randomSigned(spanX >> 2),
                                                sprites[c].bounds.getCenterY()
                                                        + Rng.randomSigned(spanY >> 2),
                                                0, 0, 0, 1, 65535, 5 + Rng.randomInt(10));
                                    }
                                } else {
                                    if (!sprites[c].ready && sprites[c].lifeTimer <= 0) {
                                        if (sprites[c].airborne) {
                                            if (sprites[c].paused) {
                                                sprites[c].endVelocityY += (sprites[c].endVelocityY << 1);
                                            }
                                        }

                                        TouchTrail.addMarker(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                                        spawnPopup(sprites[c].type, sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY());

                                        spawnBouncer(sprites[c].type, sprites[c].bounds.getCenterX(),
                                                sprites[c].bounds.getCenterY());
                                        sprites[c].drawBurst(sprites[c].bounds.getCenterX(), sprites[c].bounds.getCenterY(),
                                                false);

                                        if (difficulty == 1) {
                                            registerPending(sprites[c].type);
                                        }

                                        sprites[c].stage = -1;

                                        if (!sprites[c].airborne) {
                                            sprites[c].type = -1;
                                        }

                                        score += 5;

                                        scoreChangedFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Every visible pickup not yet touched is then triggered as if touched. Nested
                // setMode calls run in pool order, so among kinds 1 to 3 the last one triggered
                // decides the mode. A nested kind 0 runs this sweep again and clears any flags set
                // before it.
                for (int c = 0; c < 5; c++) {
                    if (missiles[c].isActive()) {
                        if (missiles[c].isOnScreen()) {
                            if ((missiles[c].state != -1) && (!missiles[c].pressed)) {
                                missiles[c].selectAt(missiles[c]
                                                .hitArea.getCenterX(),
                                        missiles[c].hitArea.getCenterY());

                                if (missiles[c].state != 0) {
                                    missiles[c]
                                            .begin(missiles[c].hitArea.getCenterX(),
                                                    missiles[c].hitArea.getCenterY());
                                }

                                if (missiles[c].state == 0) {
                                    setMode(0);
                                } else if (missiles[c].state == 1) {
                                    setMode(1);
                                } else if (missiles[c].state == 2) {
                                    setMode(2);
                                } else if (missiles[c].state == 3) {
                                    setMode(3);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                // Modes 1 to 3 each turn their own flag on and the other two off.
                modeTwo = false;

                modeThree = false;
                modeOne = true;
                break;
            case 2:
                modeOne = false;

                modeThree = false;
                modeTwo = true;
                break;
            case 3:
                modeTwo = false;

                modeOne = false;
                modeThree = true;
                break;
        }
    }

    /** Returns true if the given mode is currently active. */
    public static boolean isMode(int clickType) {
        // Mode 0 has no flag, so isMode(0) and any unknown value return false.
        switch (clickType) {
            case 1:
                return modeOne;
            case 2:
                return modeTwo;
            case 3:
                return modeThree;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Update mode timer for shared modes.
    // ------------------------------------------------------------------
    public static void updateModeTimer(long deltaMs) {
        // Decay the shared mode timer and clear the modes when finished.
        if ((modeOne || modeTwo || modeThree) && modeTimer > 0) {
            // deltaMs is narrowed to int. At 33 ms per frame, the 10000 ms timer ends on the 304th
            // frame.
            modeTimer = (int) (modeTimer - deltaMs);
            if (modeTimer <= 0) {
                clearModes();
            }
        }
    }

    public static void setDifficulty(byte level) {
        difficulty = level;
    }

    public static byte getDifficulty() {
        return difficulty;
    }

    public static void loadEntries(int count, byte[] ids, int[] limits) {
        // Initialize per-type entry counters.
        entryCount = count;
        // The arrays are adopted as passed, not copied, so getEntryValue, registerPending and
        // restoreEntry later read the caller's ids and limits. All counts restart at their limits.
        entryIds = ids;
        entryLimits = limits;
        entryCounts = new int[entryCount];

        for (int i = 0; i < entryCount; i++) {
            entryCounts[i] = entryLimits[i];
        }

        // Covers loadEntries being called before init; the arrays are then created empty, with ids
        // of -1.
        if (pendingIds == null || pendingAmounts == null) {
            pendingIds = new int[5];
            pendingAmounts = new int[5];
            for (int pi = 0; pi < pendingIds.length; pi++) {
                pendingIds[pi] = -1;
                pendingAmounts[pi] = 0;
            }
        }

        // Apply amounts that were owed while the counters were exhausted.
        for (int pi = 0; pi < pendingIds.length; pi++) {
            // An owed amount is applied only when its id is loaded and still has entries. A limit
            // of 5 with 2 owed leaves 3, and the result is clamped at 0 when more is owed. When
            // the counter is already 0, or the id is not in the list, the debt stays for a later
            // call.
            if (pendingIds[pi] != -1 && pendingAmounts[pi] > 0) {
                for (int i = 0; i < entryCount; i++) {
                    if (entryIds[i] == pendingIds[pi]) {
                        if (entryCounts[i] > 0) {
                            entryCounts[i] -= pendingAmounts[pi];
                            if (entryCounts[i] < 0) {
                                entryCounts[i] = 0;
                            }
                            pendingIds[pi] = -1;
                            pendingAmounts[pi] = 0;
                        }
                        break;
                    }
                }
            }
        }
    }

    // Returns the remaining entries for a given entry id.
    public static int getEntryValue(int id) {
        // Returns the remaining count of the first entry with this id; unknown ids and negative
        // counts both give 0.
        int mb = 0;
        int n = 0;
        while (n < entryCount) {
            if (entryIds[n] == id) {
                mb = entryCounts[n] >= 0 ? entryCounts[n] : 0;
                break;
            }
            n++;
        }
        return mb;
    }

    /**
     * Charges one kill of typeId against its budget. An unknown type is ignored, and a counter
     * above zero drops by one. A counter already at zero records the kill as owed, in the slot
     * that already holds this id or else in the first free slot. With all five slots held by other
     * ids, the kill is not recorded.
     */
    private static void registerPending(int typeId) {
        if (pendingIds == null || pendingAmounts == null) {
            pendingIds = new int[5];
            pendingAmounts = new int[5];
            for (int pi = 0; pi < pendingIds.length; pi++) {
                pendingIds[pi] = -1;
                pendingAmounts[pi] = 0;
            }
        }

        int entryIndex = -1;
        for (int i = 0; i < entryCount; i++) {
            if (entryIds[i] == typeId) {
                entryIndex = i;
                break;
            }
        }
        if (entryIndex == -1) {
            return;
        }

        // Example: a count of 1 becomes 0, and the next kill of that type lands in the pending
        // table instead.
        if (entryCounts[entryIndex] > 0) {
            entryCounts[entryIndex] = entryCounts[entryIndex] - 1;
            if (entryCounts[entryIndex] < 0) {
                entryCounts[entryIndex] = 0;
            }
            return;
        }

        // Counter exhausted: remember the amount for the next loadEntries().
        int idx = -1;
        for (int pi = 0; pi < pendingIds.length; pi++) {
            if (pendingIds[pi] == typeId) {
                idx = pi;
                break;
            }
        }
        if (idx == -1) {
            for (int pi = 0; pi < pendingIds.length; pi++) {
                if (pendingIds[pi] == -1) {
                    idx = pi;
                    break;
                }
            }
        }
        if (idx == -1) {
            return;
        }
        pendingIds[idx] = typeId;
        pendingAmounts[idx] = pendingAmounts[idx] + 1;
    }

    // Gives one entry back, up to the limit.
    public static void restoreEntry(int id) {
        int n = 0;
        while (n < entryCount) {
            if (entryIds[n] == id) {

                // Gives back one entry to the first matching id, never past its limit; unknown ids
                // change nothing.
                if (entryCounts[n] < entryLimits[n]) {
                    entryCounts[n]++;
                    break;
                }

                break;
            }
            n++;
        }
    }

    // Zone setup and motion updates.
    public static void loadZones(int level) {
        // The zone count and cell indices come from GameTables for this level. All zone arrays are
        // rebuilt, so the previous level's zones are dropped.
        zoneCount = GameTables.getGroupSize(level);
        zoneFlag = GameTables.isFlag(level);

        zoneTypeA = new int[zoneCount];
        zoneTypeB = new int[zoneCount];
        zoneTypeC = new int[zoneCount];

        for (int i = 0; i < zoneCount; i++) {
            zoneTypeA[i] = GameTables.getRange(level, i);
            zoneTypeB[i] = GameTables.getRangeB(level, i);
            zoneTypeC[i] = GameTables.getRangeC(level, i);
        }

        zones = new Scroller[zoneCount];
        for (int i = 0; i < zoneCount; i++) {
            zones[i] = new Scroller();
        }

        // 3x3 grid of positions around the screen centre.
        int mb = MainCanvas.screenWidth >> 1;
        // On a 240x320 screen the values are mb 120, mc 100, md 60, me 180, mf 110, n 210, k 120,
        // o 160, p 12, q 98, r 198 and s 148. That gives columns at x 60, 120 and 180 and rows at
        // y 98, 148 and 198.
        int mc = (MainCanvas.screenHeight >> 1) - (MainCanvas.screenHeight >> 3) - (MainCanvas.screenHeight >> 4);
        int md = (MainCanvas.screenWidth >> 1) - (mb >> 1);
        int me = (MainCanvas.screenWidth >> 1) + (mb >> 1);
        int mf = (MainCanvas.screenHeight >> 1) - (mc >> 1);
        int n = (MainCanvas.screenHeight >> 1) + (mc >> 1);
        int k = MainCanvas.screenWidth >> 1;
        int o = MainCanvas.screenHeight >> 1;
        int p = mc >> 3;
        int q = mf - p;
        int r = n - p;
        int s = o - p;

        // Index 1..9 maps to a grid cell; pN gives the ordering rank of each cell.
        int[] pX = new int[]{-1, md, k, me, md, k, me, md, k, me};
        // Cells 1 to 3 form the bottom row, 4 to 6 the middle and 7 to 9 the top, each row running
        // left to right. Index 0 is a -1 placeholder, so table values must be 1 to 9.
        int[] pY = new int[]{-1, r, r, r, s, s, s, q, q, q};
        // Ranks 0 to 8 go to cells 7, 4, 8, 1, 5, 9, 2, 6 and 3. The cells are ordered by diagonal
        // from the top left, and within a diagonal from the lower cell up.
        int[] pN = new int[]{-1, 3, 6, 8, 1, 4, 7, 0, 2, 5};

        for (int i = 0; i < zoneCount; i++) {
            if (zoneFlag) {
                // Order the two end points by their rank.
                if (pN[zoneTypeB[i]] > pN[zoneTypeC[i]]) {
                    // Example: end cells 3 and 7 have ranks 8 and 0, so they swap, and the path is
                    // given from cell 7 to cell 3.
                    int swap = zoneTypeB[i];
                    zoneTypeB[i] = zoneTypeC[i];
                    zoneTypeC[i] = swap;
                }
                // Path zones pass 1 and both end points to setTarget; other zones pass 0 and -1
                // for the ends.
                zones[i].setTarget(pX[zoneTypeA[i]], pY[zoneTypeA[i]], 1,
                        pX[zoneTypeB[i]], pY[zoneTypeB[i]], pX[zoneTypeC[i]], pY[zoneTypeC[i]]);
            } else {
                zones[i].setTarget(pX[zoneTypeA[i]], pY[zoneTypeA[i]], 0, -1, -1, -1, -1);
            }
        }
    }

    public static void updateZones(long deltaMs) {
        for (int n = 0; n < zoneCount; n++) {
            zones[n].update();
        }
    }

    public static void paintZones(Graphics g, boolean allowDraw, int offsetX, int offsetY) {
        // Draw the zone paths first, then the zone sprites.
        for (int n = 0; n < zoneCount; n++) {
            Graphics gfx = g;
            Scroller zone = zones[n];
            // Paths are drawn only for zones whose direction is set and whose mode is non-zero;
            // the sign of the mode does not matter.
            if (zone.direction != -1 && zone.mode != 0) {
                if (zone.mode > 0 || zone.mode < 0) {
                    gfx.setColor(0x421C00);
                    // Path half-width is a sixteenth of the zone sprite width, raised by one on
                    // some resolutions and rounded up to an even number, then raised by one more
                    // on 480x320..360 and 320x480.
                    int halfWidth = zone.sprite.getWidth() >> 4;

                    // Example: a 64 px sprite gives a half-width of 4. On 360x640 this becomes 5,
                    // then 6 to make it even. On 480x320 it goes to 5, then 6, then 7.
                    if (MainCanvas.screenWidth == 320 && MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight < 640) {
                        halfWidth++;
                    } else if (MainCanvas.screenWidth == 360 && MainCanvas.screenHeight == 640) {
                        halfWidth++;
                    } else if (MainCanvas.screenWidth == 640 && MainCanvas.screenHeight == 480) {
                        halfWidth++;
                    } else if (MainCanvas.screenWidth == 360 && MainCanvas.screenHeight == 480) {
                        halfWidth++;
                    } else if (MainCanvas.screenWidth == 480 && MainCanvas.screenHeight >= 320 && MainCanvas.screenHeight <= 360) {
                        halfWidth++;
                    }

                    if (halfWidth % 2 == 1) {
                        halfWidth++;
                    }

                    if (MainCanvas.screenWidth == 480 && MainCanvas.screenHeight >= 320 && MainCanvas.screenHeight <= 360) {
                        halfWidth += 1;
                    } else if (MainCanvas.screenWidth == 320 && MainCanvas.screenHeight == 480) {
                        halfWidth++;
                    }

                    int diagX = 0;
                    int diagY = 0;

                    // For the diagonal directions, the half-width is split into equal x and y
                    // offsets of halfWidth * cos 45°, truncated and at least 1. A half-width of 6
                    // gives 4.
                    if (zone.direction == 2 || zone.direction == 3) {
                        diagX = (int) (halfWidth * Math.cos(Math.PI / 4));
                        diagY = (int) (halfWidth * Math.sin(Math.PI / 4));
                        if (diagX < 1) {
                            diagX = 1;
                        }
                        if (diagY < 1) {
                            diagY = 1;
                        }
                    }

                    switch (zone.direction) {
                        // Direction 0 is a horizontal bar from start to target whose ends are
                        // fully rounded, because the arc size equals its thickness. Direction 1 is
                        // the vertical counterpart. Each passes target minus start as the bar's
                        // length.
                        case 0:
                            gfx.fillRoundRect(zone.startX + offsetX,
                                    zone.startY - halfWidth + offsetY, zone.targetX - zone.startX, halfWidth << 1,
                                    halfWidth << 1, halfWidth << 1);
                            break;
                        case 1:
                            gfx.fillRoundRect(zone.startX - halfWidth + offsetX,
                                    zone.startY + offsetY, halfWidth << 1, zone.targetY - zone.startY, halfWidth << 1,
                                    halfWidth << 1);
                            break;
                        case 2:
                            // Direction 2 builds a band from four triangles spanning the corners
                            // start ± (diagX, diagY) and target ± (diagX, diagY), then caps both
                            // ends with discs of radius halfWidth. These corner offsets lie across
                            // a segment that rises to the right on screen.
                            gfx.fillTriangle(zone.startX - diagX + offsetX,
                                    zone.startY - diagY + offsetY, zone.startX + diagX + offsetX, zone.startY
                                            + diagY
                                            + offsetY,
                                    zone.targetX - diagX + offsetX, zone.targetY - diagY + offsetY);
                            gfx.fillTriangle(zone.startX - diagX + offsetX,
                                    zone.startY - diagY + offsetY, zone.startX + diagX + offsetX, zone.startY
                                            + diagY
                                            + offsetY,
                                    zone.targetX + diagX + offsetX, zone.targetY + diagY + offsetY);
                            gfx.fillTriangle(zone.startX - diagX + offsetX,
                                    zone.startY - diagY + offsetY, zone.targetX - diagX + offsetX, zone.targetY
                                            - diagY
                                            + offsetY,
                                    zone.targetX + diagX + offsetX, zone.targetY + diagY + offsetY);
                            gfx.fillTriangle(zone.startX + diagX + offsetX,
                                    zone.startY + diagY + offsetY, zone.targetX - diagX + offsetX, zone.targetY
                                            - diagY
                                            + offsetY,
                                    zone.targetX + diagX + offsetX, zone.targetY + diagY + offsetY);
                            gfx.fillArc(zone.startX - halfWidth + offsetX,
                                    zone.startY - halfWidth + offsetY, halfWidth << 1, halfWidth << 1, 0, 360);
                            gfx.fillArc(zone.targetX - halfWidth + offsetX,
                                    zone.targetY - halfWidth + offsetY, halfWidth << 1, halfWidth << 1, 0, 360);
                            break;
                        case 3:
                            // Direction 3 uses corner offsets (+diagX, -diagY) and (-diagX,
                            // +diagY), which lie across a segment that falls to the right; its end
                            // caps are the same.
                            gfx.fillTriangle(zone.startX + diagX + offsetX,
                                    zone.startY - diagY + offsetY, zone.startX - diagX + offsetX, zone.startY
                                            + diagY
                                            + offsetY,
                                    zone.targetX + diagX + offsetX, zone.targetY - diagY + offsetY);
                            gfx.fillTriangle(zone.startX + diagX + offsetX,
                                    zone.startY - diagY + offsetY, zone.startX - diagX + offsetX, zone.startY
                                            + diagY
                                            + offsetY,
                                    zone.targetX - diagX + offsetX, zone.targetY + diagY + offsetY);
                            gfx.fillTriangle(zone.startX + diagX + offsetX,
                                    zone.startY - diagY + offsetY, zone.targetX + diagX + offsetX, zone.targetY
                                            - diagY
                                            + offsetY,
                                    zone.targetX - diagX + offsetX, zone.targetY + diagY + offsetY);
                            gfx.fillTriangle(zone.startX - diagX + offsetX,
                                    zone.startY + diagY + offsetY, zone.targetX + diagX + offsetX, zone.targetY
                                            - diagY
                                            + offsetY,
                                    zone.targetX - diagX + offsetX, zone.targetY + diagY + offsetY);
                            gfx.fillArc(zone.startX - halfWidth + offsetX,
                                    zone.startY - halfWidth + offsetY, halfWidth << 1, halfWidth << 1, 0, 360);
                            gfx.fillArc(zone.targetX - halfWidth + offsetX,
                                    zone.targetY - halfWidth + offsetY, halfWidth << 1, halfWidth << 1, 0, 360);
                            break;
                    }
                }
            }
        }

        // Zone sprites
        for (int n = 0; n < zoneCount; n++) {
            Graphics gfx = g;
            Scroller zone = zones[n];
            // Zone sprites are drawn after all paths so each sprite covers its path ends.
            // allowDraw picks frame 1 rather than frame 0 for all of them.
            if (!allowDraw) {
                zone.sprite.setFrame(0);
            } else {
                zone.sprite.setFrame(1);
            }

            zone.sprite.setPosition(zone.bounds.x + offsetX, zone.bounds.y + offsetY);
            zone.sprite.paint(gfx);
        }
    }

    /**
     * Appends one entry at the tail. Note the parameter order: velocities first, then position.
     */
    private static void enqueueSpawn(byte type, int velocityX, int velocityY, int tpX, int tpY, boolean expanded, boolean onBalloon) {
        // Lazily allocate the ring buffer, then store the entry at the tail.
        if (queueHead == -1 || queueTail == -1 || queueSize == -1) {
            queueHead = 0;
            queueTail = 0;
            queueSize = 0;
            slotUsed = new boolean[30];

            queueTypes = new byte[30];
            queueXs = new int[30];
            queueYs = new int[30];
            queueDXs = new int[30];
            queueDYs = new int[30];
            queueFlagsA = new boolean[30];
            queueFlagsB = new boolean[30];
        }

        // queueSize counts unspawned entries; the tail wraps from 29 back to 0.
        queueSize++;

        queueTypes[queueTail] = type;
        queueXs[queueTail] = velocityX;
        queueYs[queueTail] = velocityY;
        queueDXs[queueTail] = tpX;
        queueDYs[queueTail] = tpY;
        queueFlagsA[queueTail] = expanded;
        queueFlagsB[queueTail] = onBalloon;

        slotUsed[queueTail] = true;

        queueTail++;
        if (queueTail >= 30) {
            queueTail = 0;
        }
    }

    public static void processQueue() {
        // Spawn one queued entry on every second call and advance the ring-buffer pointers.
        if (queueSize > 0) {
            // queueBusy alternates, so entries leave the queue on every second call: six queued
            // entries spawn on calls 1, 3, 5, 7, 9 and 11. The toggle changes only while something
            // is queued.
            if (queueBusy == 0) {
                // The head skips slots already spawned. With queueSize above zero, some slot is
                // still marked used, which ends the search.
                if (!slotUsed[queueHead]) {
                    do {
                        queueHead++;
                        if (queueHead >= 30) {
                            queueHead = 0;
                        }
                    } while (!slotUsed[queueHead]);
                }

                // fetch entry
                byte spawn = queueTypes[queueHead];
                int spawnVX = queueXs[queueHead];
                int spawnVY = queueYs[queueHead];
                int spawnX = queueDXs[queueHead];
                int spawnY = queueDYs[queueHead];
                boolean spawnSpare = queueFlagsA[queueHead];
                boolean spawnImportant = queueFlagsB[queueHead];

                // snapshot vars
                boolean expanded = spawnSpare;
                boolean onBalloon = spawnImportant;
                int tpX = spawnX;
                int tpY = spawnY;
                byte type = spawn;
                int startVY = spawnVY;
                int startVX = spawnVX;

                // The first inactive projectile is reused; with all 30 active, slot 0 is
                // overwritten.
                int slot = 0;
                for (int c = 0; c < 30; c++) {
                    if (!sprites[c].isActive()) {
                        slot = c;
                        break;
                    }
                }

                Projectile p = sprites[slot];

                p.type = type;
                p.velocityX = startVX;
                p.velocityY = startVY;
                p.expanded = expanded;

                p.airborne = onBalloon;
                // Types 0 to 11 start in stage 0, type 12 in stage 1 and type 13 in stage 2; any
                // other type starts in stage -1.
                if (type >= 0 && type < 12) {
                    p.stage = 0;
                } else if (type == 12) {
                    p.stage = 1;
                } else if (type == 13) {
                    p.stage = 2;
                } else {
                    p.stage = -1;
                }

                // Gravity per screen tier is 800, 640, 480, 320 or 210. updateSpriteFrames moves
                // bodies by a twentieth of it, from 40 px down to 10 px per call, and
                // updateAndCollide scales its zone responses by it.
                p.gravity = 0;
                if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                    if (MainCanvas.screenHeight >= 800) {
                        p.gravity = 800;
                    } else {
                        p.gravity = 640;
                    }
                } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
                    p.gravity = 640;
                } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                    p.gravity = 480;
                } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
                    p.gravity = 320;
                } else {
                    p.gravity = 210;
                }

                // Types 0 to 11 follow one pattern: the body is sprite 20 + 2 * type, loaded on
                // first use.
                switch (type) {
                    case 0:
                        if (GameResources.sprites[20] == null) {
                            GameResources.loadSprite(20);
                        }
                        p.sprite = GameResources.sprites[20];

                        // An expanded projectile also needs sprite 21 + 2 * type for its expanded
                        // look.
                        if (expanded) {
                            if (GameResources.sprites[21] == null) {
                                GameResources.loadSprite(21);
                            }
                            p.spareSprite = GameResources.sprites[21];
                        }
                        break;
                    case 1:
                        if (GameResources.sprites[22] == null) {
                            GameResources.loadSprite(22);
                        }
                        p.sprite = GameResources.sprites[22];

                        if (expanded) {
                            if (GameResources.sprites[23] == null) {
                                GameResources.loadSprite(23);
                            }
                            p.spareSprite = GameResources.sprites[23];
                        }
                        break;
                    case 2:
                        if (GameResources.sprites[24] == null) {
                            GameResources.loadSprite(24);
                        }
                        p.sprite = GameResources.sprites[24];

                        if (expanded) {
                            if (GameResources.sprites[25] == null) {
                                GameResources.loadSprite(25);
                            }
                            p.spareSprite = GameResources.sprites[25];
                        }
                        break;
                    case 3:
                        if (GameResources.sprites[26] == null) {
                            GameResources.loadSprite(26);
                        }
                        p.sprite = GameResources.sprites[26];

                        if (expanded) {
                            if (GameResources.sprites[27] == null) {
                                GameResources.loadSprite(27);
                            }
                            p.spareSprite = GameResources.sprites[27];
                        }
                        break;
                    case 4:
                        if (GameResources.sprites[28] == null) {
                            GameResources.loadSprite(28);
                        }
                        p.sprite = GameResources.sprites[28];

                        if (expanded) {
                            if (GameResources.sprites[29] == null) {
                                GameResources.loadSprite(29);
                            }
                            p.spareSprite = GameResources.sprites[29];
                        }
                        break;
                    case 5:
                        if (GameResources.sprites[30] == null) {
                            GameResources.loadSprite(30);
                        }
                        p.sprite = GameResources.sprites[30];

                        if (expanded) {
                            if (GameResources.sprites[31] == null) {
                                GameResources.loadSprite(31);
                            }
                            p.spareSprite = GameResources.sprites[31];
                        }
                        break;
                    case 6:
                        if (GameResources.sprites[32] == null) {
                            GameResources.loadSprite(32);
                        }
                        p.sprite = GameResources.sprites[32];

                        if (expanded) {
                            if (GameResources.sprites[33] == null) {
                                GameResources.loadSprite(33);
                            }
                            p.spareSprite = GameResources.sprites[33];
                        }
                        break;
                    case 7:
                        if (GameResources.sprites[34] == null) {
                            GameResources.loadSprite(34);
                        }
                        p.sprite = GameResources.sprites[34];

                        if (expanded) {
                            if (GameResources.sprites[35] == null) {
                                GameResources.loadSprite(35);
                            }
                            p.spareSprite = GameResources.sprites[35];
                        }
                        break;
                    case 8:
                        if (GameResources.sprites[36] == null) {
                            GameResources.loadSprite(36);
                        }
                        p.sprite = GameResources.sprites[36];

                        if (expanded) {
                            if (GameResources.sprites[37] == null) {
                                GameResources.loadSprite(37);
                            }
                            p.spareSprite = GameResources.sprites[37];
                        }
                        break;
                    case 9:
                        if (GameResources.sprites[38] == null) {
                            GameResources.loadSprite(38);
                        }
                        p.sprite = GameResources.sprites[38];

                        if (expanded) {
                            if (GameResources.sprites[39] == null) {
                                GameResources.loadSprite(39);
                            }
                            p.spareSprite = GameResources.sprites[39];
                        }
                        break;
                    case 10:
                        if (GameResources.sprites[40] == null) {
                            GameResources.loadSprite(40);
                        }
                        p.sprite = GameResources.sprites[40];

                        if (expanded) {
                            if (GameResources.sprites[41] == null) {
                                GameResources.loadSprite(41);
                            }
                            p.spareSprite = GameResources.sprites[41];
                        }
                        break;
                    case 11:
                        if (GameResources.sprites[42] == null) {
                            GameResources.loadSprite(42);
                        }
                        p.sprite = GameResources.sprites[42];

                        if (expanded) {
                            if (GameResources.sprites[43] == null) {
                                GameResources.loadSprite(43);
                            }
                            p.spareSprite = GameResources.sprites[43];
                        }
                        break;
                    case 12:
                        if (GameResources.sprites[49] == null) {
                            GameResources.loadSprite(49);
                        }
                        p.sprite = GameResources.sprites[49];

                        if (GameResources.sprites[12] == null) {
                            GameResources.loadSprite(12);
                        }
                        // Type 12 always uses sprite 49 as its body and sprite 12 as its looping
                        // effect.
                        p.effectSprite = GameResources.sprites[12];

                        // Types 12 and 13 never get the floating effect. Clearing onBalloon skips
                        // its setup below, and p.airborne is set from onBalloon again after the
                        // switch.
                        if (onBalloon) {
                            onBalloon = false;
                        }

                        p.sequenceFrame = 0;
                        // offsetX is a third of the body width and offsetY a ninety-fifth of its
                        // height, in integer maths, so a 60x90 body gives 20 and 0. paintSprites
                        // centres the effect at that point, measured from the body's left edge, or
                        // from its right edge when mirrored.
                        p.offsetX = (p.sprite.getWidth() * 1000 / 3000);
                        p.offsetY = (p.sprite.getHeight() * 1000 / 95000);

                        if (Rng.randomInt(2) == 0) {
                            p.spawnDelay = 0;
                        } else {
                            p.spawnDelay = 1;
                        }
                        p.loop = false;
                        break;
                    case 13:

                        if (GameResources.sprites[19] == null) {
                            GameResources.loadSprite(19);
                        }
                        p.sprite = GameResources.sprites[19];

                        if (onBalloon) {
                            onBalloon = false;
                        }

                        break;
                }

                p.airborne = onBalloon;

                if (p.sprite != null) {
                    // Center the projectile at the spawn point.
                    int left = tpX - (p.sprite.getWidth() >> 1);
                    int top = tpY - (p.sprite.getHeight() >> 1);

                    p.bounds = new Rect(left, top, p.sprite.getWidth(),
                            p.sprite.getHeight());

                    // Per-spawn state is reset because the Projectile is pooled and may still hold
                    // values from its last use.
                    p.active = false;
                    p.ready = false;

                    p.lifeTimer = 0;
                    p.frame = 0;

                    // Stages 0 and 2 start on a random animation frame; stage-1 bodies are always
                    // drawn on frame 0.
                    if (p.stage == 0 || p.stage == 2) {
                        p.frame = Rng.randomInt(p.sprite.getFrameSequenceLength());
                    }

                    p.frameDelay = 1 + Rng.randomInt(2);

                    if (Rng.randomInt(2) == 0) {
                        p.frameStep = 1;
                    } else {
                        p.frameStep = -1;
                    }

                    p.frameTick = 0;
                    // Floating setup: sprite 13 becomes the effect, pending is the body height,
                    // and the effect box is placed so its bottom is pending pixels above tpY. With
                    // tpY 100, a 40 px body and a 30 px effect, hitBox.y is 30 and its bottom is
                    // 70.
                    if (onBalloon) {
                        if (GameResources.sprites[13] == null) {
                            GameResources.loadSprite(13);
                        }
                        p.effectSprite = GameResources.sprites[13];

                        p.pending = (p.sprite.getHeight());

                        p.sequenceFrame = Rng.randomInt(p.effectSprite
                                .getFrameSequenceLength());
                        p.frameDelay = 1;

                        left = tpX - (p.effectSprite.getWidth() >> 1);

                        top = tpY - p.pending - p.effectSprite.getHeight();

                        p.hitBox = new Rect(left, top, p.effectSprite.getWidth(),
                                p.effectSprite.getHeight());

                        // If the effect box's top is above the screen bottom, the box and the body
                        // move down together until that top sits exactly on the bottom edge. With
                        // screen height 320 and hitBox.y 30, both move 290 px. Floating
                        // projectiles therefore begin below the screen, with their spacing kept.
                        if (p.hitBox.y < MainCanvas.screenHeight) {
                            int drop = MainCanvas.screenHeight - p.hitBox.y;

                            p.hitBox.y += drop;
                            p.bounds.y += drop;
                        }

                        // endVelocityY keeps the starting vertical speed, which handleTouch
                        // compares against before a string touch releases the projectile.
                        p.endVelocityY = startVY;

                        p.paused = true;
                    }
                }

                // free up slot
                slotUsed[queueHead] = false;
                // The slot is marked free, the count drops and the head moves on, wrapping from 29
                // to 0.
                queueSize--;
                queueHead++;
                if (queueHead >= 30) {
                    queueHead = 0;
                }

                queueBusy = 1;
            } else {
                queueBusy = 0;
            }
        }
    }

    public static boolean hasQueued() {
        if (queueSize > 0) {
            return true;
        }
        return false;
    }

    public static void setCellSize(int width, int height, int spacing) {
        // Store grid cell metrics used by spawnPattern().
        cellWidth = width;
        cellHeight = height;
        cellSpacing = spacing;
    }

    // ------------------------------------------------------------------
    // Expand a shape preset into concrete spawn points and enqueue spawns.
    // Pattern ids 0..34 map to shapes of one to six projectiles.
    // ------------------------------------------------------------------
    public static void spawnPattern(int pattern, byte type, int velocityX, int velocityY, int tpX, int tpY, boolean expanded, boolean onBalloon) {
        // insetX and insetY are an eighth of a cell, at least 1. Diagonal and triangle shapes inset
        // their points by them.
        int insetX = (cellWidth >> 3);
        // Worked values: 40x40 cells give insetX = insetY = 5, and cells narrower than 8 px still
        // get 1.
        int insetY = (cellHeight >> 3);
        if (insetX < 1) {
            insetX = 1;
        }
        if (insetY < 1) {
            insetY = 1;
        }

        // Points are queued in array order, which is the order they appear. Two-row shapes set d =
        // tpY + cellHeight / 2 and three-row shapes set d = tpY + cellHeight, so the top row lands
        // at tpY plus any inset. Shapes one cell high lower velocityY by cellSpacing / 4 and
        // shapes two cells high by cellSpacing / 2. The examples below use 40x40 cells at (100,
        // 50).
        switch (pattern) {
            // Pattern 0 is a single projectile at the spawn point, with its velocities unchanged.
            case 0:
                enqueueSpawn(type, velocityX, velocityY, tpX, tpY, expanded, onBalloon);
                break;
            // Horizontal pair at (80, 50) and (120, 50).
            case 1: {
                // One-row shapes keep velocityY unchanged.
                int[] xs = new int[]{tpX - (cellWidth >> 1), tpX + (cellWidth >> 1)};
                for (int i = 0; i < 2; i++) {
                    enqueueSpawn(type, velocityX, velocityY, xs[i], tpY, expanded, onBalloon);
                }
                break;
            }
            // Vertical pair at (100, 50) and (100, 90); with cellSpacing 40, velocityY drops by
            // 10.
            case 2:
            {
                int d = (tpY + (cellHeight >> 1));
                int vY = velocityY - (cellSpacing >> 2);
                int[] ys = new int[]{d - (cellHeight >> 1), d + (cellHeight >> 1)};
                for (int i = 0; i < 2; i++) {
                    enqueueSpawn(type, velocityX, vY, tpX, ys[i], expanded, onBalloon);
                }
                break;
            }
            case 3:
            {
                int d = (tpY + (cellHeight >> 1));
                int vY = velocityY - (cellSpacing >> 2);
                // With 40x40 cells at (100, 50): insetX = insetY = 5, giving points (115, 55) and
                // (85, 85), a diagonal rising to the right.
                int[] xs = new int[]{
                        tpX + (cellWidth >> 1) - insetX, tpX - (cellWidth >> 1) + insetX
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1) + insetY, d + (cellHeight >> 1) - insetY
                };

                for (int i = 0; i < 2; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Diagonal falling to the right, the mirror of pattern 3: (85, 55) and (115, 85).
            case 4:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1) + insetX, tpX + (cellWidth >> 1) - insetX
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1) + insetY, d + (cellHeight >> 1) - insetY
                };
                for (int i = 0; i < 2; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Row of three: (60, 50), (100, 50), (140, 50).
            case 5:
            {

                int[] xs = new int[]{tpX - cellWidth, tpX, tpX + cellWidth};
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, velocityY, xs[i], tpY, expanded, onBalloon);
                }
                break;
            }
            // Column of three: (100, 50), (100, 90), (100, 130); velocityY drops by cellSpacing /
            // 2, which is 20 with spacing 40.
            case 6:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);

                int[] ys = new int[]{d - cellHeight, d, d + cellHeight};
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, tpX, ys[i], expanded, onBalloon);
                }
                break;
            }
            // Diagonal of three with doubled insets, rising to the right: (130, 60), (100, 90),
            // (70, 120).
            case 7:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX + cellWidth - (insetX << 1),
                        tpX,
                        tpX - cellWidth + (insetX << 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + (insetY << 1), d, d + cellHeight - (insetY << 1)
                };
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Its mirror, falling to the right: (70, 60), (100, 90), (130, 120).
            case 8:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - cellWidth + (insetX << 1),
                        tpX,
                        tpX + cellWidth - (insetX << 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + (insetY << 1), d, d + cellHeight - (insetY << 1)
                };
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Triangle pointing up: (100, 55), (65, 90), (135, 90).
            case 9:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX,
                        tpX - cellWidth + insetX,
                        tpX + cellWidth - insetX
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1) + insetY,
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Triangle pointing down: (65, 50), (135, 50), (100, 85).
            case 10:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - cellWidth + insetX, tpX + cellWidth - insetX, tpX
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1) - insetY
                };
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Three points with the middle one pulled left: (120, 55), (85, 90), (120, 125).
            case 11:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);

                int[] xs = new int[]{
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1) + insetX,
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + insetY,
                        d,
                        d + cellHeight - insetY
                };
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Mirror, with the middle point pushed right: (80, 55), (115, 90), (80, 125).
            case 12:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1) - insetX,
                        tpX - (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + insetY,
                        d,
                        d + cellHeight - insetY
                };
                for (int i = 0; i < 3; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Square of four: (80, 50), (120, 50), (80, 90), (120, 90).
            case 13:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Diamond: (100, 55), (65, 90), (135, 90), (100, 125).
            case 14: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX,
                        tpX - cellWidth + insetX,
                        tpX + cellWidth - insetX,
                        tpX
                };
                int[] ys = new int[]{
                        d - cellHeight + insetY, d, d, d + cellHeight - insetY
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Zigzag of four starting on the right: x alternates 120 and 80 while y steps 60, 80,
            // 100, 120.
            case 15: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + (cellHeight >> 2),
                        d - (cellHeight >> 2),
                        d + (cellHeight >> 2),
                        d + cellHeight - (cellHeight >> 2)
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }

            // The same zigzag starting on the left, with x alternating 80 and 120.
            case 16: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + (cellHeight >> 2),
                        d - (cellHeight >> 2),
                        d + (cellHeight >> 2),
                        d + cellHeight - (cellHeight >> 2)
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }

            // Slanted block of two pairs: (70, 50), (110, 50), (90, 90), (130, 90).
            case 17:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - cellWidth + (cellWidth >> 2),
                        tpX + (cellWidth >> 2),
                        tpX - (cellWidth >> 2),
                        tpX + cellWidth - (cellWidth >> 2)
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Slanted the other way: (130, 50), (90, 50), (110, 90), (70, 90).
            case 18:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX + cellWidth - (cellWidth >> 2),
                        tpX - (cellWidth >> 2),
                        tpX + (cellWidth >> 2),
                        tpX - cellWidth + (cellWidth >> 2)
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Flat diamond one cell high: (100, 50), (60, 70), (140, 70), (100, 90).
            case 19:

            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX,
                        tpX - cellWidth,
                        tpX + cellWidth,
                        tpX
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d,
                        d,
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Tall, narrow diamond: (100, 50), (80, 90), (120, 90), (100, 130).
            case 20: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX,
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX
                };
                int[] ys = new int[]{
                        d - cellHeight, d, d, d + cellHeight
                };
                for (int i = 0; i < 4; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // X of five: corners (70, 60), (130, 60), (70, 120) and (130, 120) around (100, 90).
            case 21:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - cellWidth + (insetX << 1),
                        tpX + cellWidth - (insetX << 1),
                        tpX,
                        tpX - cellWidth + (insetX << 1),
                        tpX + cellWidth - (insetX << 1)
                };
                int[] ys = new int[]{
                        d - cellHeight + (insetY << 1),
                        d - cellHeight + (insetY << 1),
                        d,
                        d + cellHeight - (insetY << 1),
                        d + cellHeight - (insetY << 1)
                };
                for (int i = 0; i < 5; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Plus sign: (100, 50), (60, 90), (100, 90), (140, 90), (100, 130).
            case 22: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX,
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth,
                        tpX
                };
                int[] ys = new int[]{
                        d - cellHeight, d, d, d, d + cellHeight
                };
                for (int i = 0; i < 5; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Two over three: (80, 50) and (120, 50), then (60, 90), (100, 90) and (140, 90).
            case 23:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 5; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Three over two: (60, 50), (100, 50) and (140, 50), then (80, 90) and (120, 90).
            case 24: {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth,
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 5; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Zigzag of five: x alternates 120 and 80 while y steps by half a cell from 50 to 130.
            case 25:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - (cellHeight >> 1),
                        d,
                        d + (cellHeight >> 1),
                        d + cellHeight
                };
                for (int i = 0; i < 5; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // The same five-point zigzag, starting at x 80.
            case 26:
            {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - (cellHeight >> 1),
                        d,
                        d + (cellHeight >> 1),
                        d + cellHeight
                };
                for (int i = 0; i < 5; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Block of six: x 60, 100 and 140 on rows y 50 and 90.
            case 27:
            {
                int d = (tpY + (cellHeight >> 1));

                int vY = velocityY - (cellSpacing >> 2);
                int[] xs = new int[]{
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth,
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth
                };
                int[] ys = new int[]{
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1)
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Block of six: x 80 and 120 on rows y 50, 90 and 130.
            case 28: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - cellHeight,
                        d,
                        d,
                        d + cellHeight,
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }

                break;
            }
            // Pyramid of one, two and three: (100, 50); (80, 90), (120, 90); (60, 130), (100,
            // 130), (140, 130).
            case 29: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX,
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d,
                        d,
                        d + cellHeight,
                        d + cellHeight,
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Inverted pyramid: (60, 50), (100, 50), (140, 50); (80, 90), (120, 90); (100, 130).
            case 30: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth,
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - cellHeight,
                        d - cellHeight,
                        d,
                        d,
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }

                break;
            }
            // (140, 50), (100, 70), (60, 90), (140, 90), (100, 110), (140, 130): a chevron
            // pointing left, with an extra point at the right end of its middle row.
            case 31: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX + cellWidth,
                        tpX,
                        tpX - cellWidth,
                        tpX + cellWidth,
                        tpX,
                        tpX + cellWidth
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - (cellHeight >> 1),
                        d,
                        d,
                        d + (cellHeight >> 1),
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Mirror: (60, 50), (100, 70), (140, 90), (60, 90), (100, 110), (60, 130).
            case 32: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - cellWidth,
                        tpX,
                        tpX + cellWidth,
                        tpX - cellWidth,
                        tpX,
                        tpX - cellWidth
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - (cellHeight >> 1),
                        d,
                        d,
                        d + (cellHeight >> 1),
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Hexagon with flat top and bottom: (80, 50), (120, 50), (60, 90), (140, 90), (80,
            // 130), (120, 130).
            case 33: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1),
                        tpX - cellWidth,
                        tpX + cellWidth,
                        tpX - (cellWidth >> 1),
                        tpX + (cellWidth >> 1)
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - cellHeight,
                        d,
                        d,
                        d + cellHeight,
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
            // Hexagon with pointed top and bottom: (100, 50), (60, 70), (140, 70), (60, 110),
            // (140, 110), (100, 130).
            case 34: {
                int d = (tpY + cellHeight);

                int vY = velocityY - (cellSpacing >> 1);
                int[] xs = new int[]{
                        tpX,
                        tpX - cellWidth,
                        tpX + cellWidth,
                        tpX - cellWidth,
                        tpX + cellWidth,
                        tpX
                };
                int[] ys = new int[]{
                        d - cellHeight,
                        d - (cellHeight >> 1),
                        d - (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + (cellHeight >> 1),
                        d + cellHeight
                };
                for (int i = 0; i < 6; i++) {
                    enqueueSpawn(type, velocityX, vY, xs[i], ys[i], expanded, onBalloon);
                }
                break;
            }
        }
    }

    // Chooses a spawn pattern id that fits the remaining spawn capacity.
    public static int chooseType(int level, int type, int total, int played, boolean flag) {
        // Returns a pattern id for spawnPattern(). count is how many more projectiles fit: total -
        // played, and on difficulty 1 no more than the entries left for this type. mt, the level's
        // limit, is then capped so that every id below it spawns at most count projectiles.
        int ma = 0;

        // mt starts as the level's limit from GameTables and can only be lowered below. The caps
        // 1, 5, 13, 21, 27 and 35 are where spawnPattern's size bands start. Id 0 spawns one
        // projectile, ids 1 to 4 two, 5 to 12 three, 13 to 20 four, 21 to 26 five and 27 to 34
        // six.
        int mt = GameTables.getPoints(level);

        int count = 0;
        int k = 0;

        count = total - played;

        // On difficulty 1 the remaining entries of this type cap the count too.
        if (difficulty == 1) {
            k = getEntryValue(type);

            if (k < count) {
                count = k;
            }
        }

        // A negative count is raised to 0, which falls through to a cap of 1 and so to pattern 0,
        // a single projectile.
        if (count < 0) {
            count = 0;
        }

        // Example: total 10 and played 7 give count 3, so mt is at most 13 and the pick stays
        // within the bands starting at ids 0, 1 and 5.
        if (count >= 6) {
            if (35 < mt) {
                mt = 35;
            }
        } else if (count >= 5) {
            if (27 < mt) {
                mt = 27;
            }
        } else if (count >= 4) {
            if (21 < mt) {
                mt = 21;
            }
        } else if (count >= 3) {
            if (13 < mt) {
                mt = 13;
            }
        } else if (count >= 2) {
            if (5 < mt) {
                mt = 5;
            }
        } else if (1 < mt) {
            mt = 1;
        }

        // On difficulty 2, type 12 is held to the bands of one or two projectiles.
        if (difficulty == 2 && type == 12 && mt > 5) {
            mt = 5;
        }

        // Weighted pick among the pattern groups allowed by the cap.
        int mu = Rng.randomInt(100);
        // With mt above 27, the draw mu is split as follows: below 45 gives the band at 0, below
        // 65 the band at 1, below 80 the band at 5, below 90 the band at 13, below 95 the band at
        // 21, and anything else the band at 27. The lower branches use shorter weight tables in
        // the same way. With mt at 1 or less, the result stays 0.
        if (mt > 27) {
            int[] weights = new int[]{45, 20, 15, 10, 5, 5};
            if (mu < weights[0]) {
                ma = Rng.randomInt(1);
            } else if (mu < (weights[0] + weights[1])) {
                ma = 1 + Rng.randomInt(4);
            } else if (mu < (weights[0] + weights[1] + weights[2])) {
                ma = 5 + Rng.randomInt(8);
            } else if (mu < (weights[0] + weights[1] + weights[2] + weights[3])) {
                ma = 13 + Rng.randomInt(8);
            } else if (mu < (weights[0] + weights[1] + weights[2] + weights[3] + weights[4])) {
                ma = 21 + Rng.randomInt(6);
            } else {
                // The top band draws upward from 27 with randomInt(mt - 27), so its reach follows
                // the level's own limit.
                ma = 27 + Rng.randomInt(mt - 27);
            }
        } else if (mt > 21) {
            int[] weights = new int[]{50, 20, 15, 10, 5};
            if (mu < weights[0]) {
                ma = Rng.randomInt(1);
            } else if (mu < (weights[0] + weights[1])) {
                ma = 1 + Rng.randomInt(4);
            } else if (mu < (weights[0] + weights[1] + weights[2])) {
                ma = 5 + Rng.randomInt(8);
            } else if (mu < (weights[0] + weights[1] + weights[2] + weights[3])) {
                ma = 13 + Rng.randomInt(8);
            } else {
                ma = 21 + Rng.randomInt(mt - 21);
            }
        } else if (mt > 13) {
            int[] weights = new int[]{55, 25, 15, 5};
            if (mu < weights[0]) {
                ma = Rng.randomInt(1);
            } else if (mu < (weights[0] + weights[1])) {
                ma = 1 + Rng.randomInt(4);
            } else if (mu < (weights[0] + weights[1] + weights[2])) {
                ma = 5 + Rng.randomInt(8);
            } else {
                ma = 13 + Rng.randomInt(mt - 13);
            }
        } else if (mt > 5) {
            // Example with mt 10: the band at 0 gets weight 60, the band at 1 gets 30, and the
            // band at 5 gets 10, drawn with randomInt(5).
            int[] weights = new int[]{60, 30, 10};
            if (mu < weights[0]) {
                ma = Rng.randomInt(1);
            } else if (mu < (weights[0] + weights[1])) {
                ma = 1 + Rng.randomInt(4);
            } else {
                ma = 5 + Rng.randomInt(mt - 5);
            }
        } else if (mt > 1) {
            int[] weights = new int[]{65, 35};
            if (mu < weights[0]) {
                ma = Rng.randomInt(1);
            } else {
                ma = 1 + Rng.randomInt(mt - 1);
            }
        }

        // With the flag set, types other than 12 and 13 use a few fixed patterns.
        if (flag && (type != 12) && (type != 13)) {
            // With the flag set, the pattern depends only on count. Three or more gives the row 5
            // or the diagonal 7 or 8; exactly two gives the pair 1 or the diagonal 3 or 4;
            // otherwise it is the single 0. The cap mt is ignored here.
            if (count >= 3) {
                int mv = Rng.randomInt(3);
                if (mv == 0) {
                    ma = 5;
                } else if (mv == 1) {
                    ma = 7;
                } else {
                    ma = 8;
                }
            } else if (count >= 2) {
                int mv = Rng.randomInt(3);
                if (mv == 0) {
                    ma = 1;
                } else if (mv == 1) {
                    ma = 3;
                } else {
                    ma = 4;
                }
            } else {
                ma = 0;
            }
        }

        return ma;
    }
}
