/*
 * Holds the state of one pooled moving game object and advances it each tick: velocity, gravity,
 * frame animation, timers and the effects it sets off. A slot is free when type is -1; update sets
 * it back to -1 once the object leaves the screen or its dying or explosion animation ends. update
 * sends all movement through applyMotion, which eases a shared speed percentage down while slowed
 * and back up otherwise. getBounds uses getAxisSize to shrink the drawn area into a collision box,
 * and drawBurst and startExplosion load effect sprites on first use from the GameResources cache.
 * bounds must be set before setX, setY, getBounds or update. hitBox must be set before airborne
 * motion, and effectSprite before the exploding, dying or stage 1 paths run.
 */
package sk.minotra;

import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Particles;
import sk.minotra.text.Rect;
import sk.minotra.util.Rng;

public final class Projectile {
    /**
     * A value of -1 marks the slot as free. Other values choose the particle sprite in drawBurst
     * and the inset ratios in getAxisSize.
     */
    byte type;
    /**
     * update treats -1 as "only finish motion or effects", 0 as animating sprite with lifeTimer, 1
     * as looping effectSprite while shedding particles and counting down duration, and 2 as
     * animating sprite without lifeTimer.
     */
    byte stage;
    /**
     * Velocities are in thousandths of a pixel per update: applyMotion scales by speedPercent and
     * then divides by 1000. For example, 3500 at 100% moves 3 pixels and drops the remainder.
     */
    int velocityX;
    int velocityY;
    int frame;
    /**
     * Added to velocityY on every update that is not airborne, in the same thousandths unit.
     */
    int gravity;
    /**
     * Number of update calls between frame steps; update adds one more while slowed.
     */
    int frameDelay;
    /**
     * Only the sign matters: positive advances with wraparound to 0, negative steps back with
     * wraparound to the last frame, and zero freezes the frame.
     */
    int frameStep;
    int frameTick;
    boolean active;
    /**
     * Vertical speed given to hitBox while airborne whenever it differs from velocityY, so the two
     * rectangles can move apart.
     */
    int endVelocityY;
    int pending;
    /**
     * Index into effectSprite's frame sequence, used for the explosion, the dying animation and
     * the stage 1 loop.
     */
    int sequenceFrame;
    /**
     * Offset from the bounds origin at which stage 1 emits its block particles.
     */
    int offsetX;
    int offsetY;
    int spawnDelay;
    boolean paused;
    /**
     * Counted down in stage 0 by the elapsed time passed to update, and held at 0 once it runs
     * out.
     */
    int lifeTimer;
    boolean ready;
    /**
     * Passed to getAxisSize by getBounds; when set, most types get an inset smaller by 1/32 of the
     * size.
     */
    boolean expanded;
    /**
     * While set, applyMotion moves bounds and hitBox vertically only, with no gravity and no
     * horizontal drift.
     */
    boolean airborne;
    /**
     * Set by startExplosion. update steps the explosion one frame per call, even after type has
     * returned to -1.
     */
    boolean exploding;
    boolean dying;
    /**
     * Drawn area and position. The collision box is derived from it, so it must be non-null before
     * use.
     */
    Rect bounds;
    /**
     * Explosion area set by startExplosion; applyMotion also moves it as a second part while
     * airborne.
     */
    Rect hitBox;
    Sprite sprite;
    Sprite spareSprite;
    Sprite effectSprite;
    int burstCount;
    /**
     * Countdown for stage 1 by elapsed time, held at 0.
     */
    int duration;
    boolean loop;
    /**
     * Current motion speed in percent, from 50 to 100, changed only by applyMotion.
     */
    private int speedPercent;

    /**
     * Starts as a free slot (type and stage -1) at full speed, with no rectangles or sprites
     * attached.
     */
    public Projectile() {
        this.type = (byte)-1;
        this.stage = (byte)-1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.frame = 0;
        this.gravity = 0;
        this.frameDelay = 0;
        this.frameStep = 0;
        this.frameTick = 0;
        this.active = false;
        this.endVelocityY = 0;
        this.pending = 0;
        this.sequenceFrame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.spawnDelay = 0;
        this.paused = false;
        this.lifeTimer = 0;
        this.ready = false;
        this.expanded = false;
        this.airborne = false;
        this.exploding = false;
        this.dying = false;
        this.bounds = null;
        this.hitBox = null;
        this.sprite = null;
        this.spareSprite = null;
        this.effectSprite = null;
        this.burstCount = 0;
        this.duration = 0;
        this.loop = false;
        this.speedPercent = 100;
    }

    public final void setX(final int n) {
        this.bounds.x = n;
    }

    public final void setY(final int n) {
        this.bounds.y = n;
    }

    /**
     * Spawns burst particles around (n, n2): 30 from sprite 46 when b is set, otherwise 10 from
     * sprite 51 (types 13, 8, 10), sprite 53 (types 1, 6, 7) or sprite 52 (all other types). Each
     * branch loads its sprite on first use.
     */
    public final void drawBurst(final int n, final int n2, final boolean b) {
        Sprite sprite;
        if (!b) {
            if (this.type != 13) {
                if (this.type != 8) {
                    if (this.type != 10) {
                        if (this.type != 0) {
                            if (this.type != 2) {
                                if (this.type != 3) {
                                    if (this.type != 4) {
                                        if (this.type != 5) {
                                            if (this.type != 9) {
                                                if (this.type != 11) {
                                                    if (this.type != 1) {
                                                        if (this.type != 6) {
                                                            if (this.type != 7) {
                                                                if (GameResources.sprites[52] == null) {
                                                                    GameResources.loadSprite(52);
                                                                }
                                                                sprite = GameResources.sprites[52];
                                                            }
                                                            else {
                                                                if (GameResources.sprites[53] == null) {
                                                                    GameResources.loadSprite(53);
                                                                }
                                                                sprite = GameResources.sprites[53];
                                                            }
                                                        }
                                                        else {
                                                            if (GameResources.sprites[53] == null) {
                                                                GameResources.loadSprite(53);
                                                            }
                                                            sprite = GameResources.sprites[53];
                                                        }
                                                    }
                                                    else {
                                                        if (GameResources.sprites[53] == null) {
                                                            GameResources.loadSprite(53);
                                                        }
                                                        sprite = GameResources.sprites[53];
                                                    }
                                                }
                                                else {
                                                    if (GameResources.sprites[52] == null) {
                                                        GameResources.loadSprite(52);
                                                    }
                                                    sprite = GameResources.sprites[52];
                                                }
                                            }
                                            else {
                                                if (GameResources.sprites[52] == null) {
                                                    GameResources.loadSprite(52);
                                                }
                                                sprite = GameResources.sprites[52];
                                            }
                                        }
                                        else {
                                            if (GameResources.sprites[52] == null) {
                                                GameResources.loadSprite(52);
                                            }
                                            sprite = GameResources.sprites[52];
                                        }
                                    }
                                    else {
                                        if (GameResources.sprites[52] == null) {
                                            GameResources.loadSprite(52);
                                        }
                                        sprite = GameResources.sprites[52];
                                    }
                                }
                                else {
                                    if (GameResources.sprites[52] == null) {
                                        GameResources.loadSprite(52);
                                    }
                                    sprite = GameResources.sprites[52];
                                }
                            }
                            else {
                                if (GameResources.sprites[52] == null) {
                                    GameResources.loadSprite(52);
                                }
                                sprite = GameResources.sprites[52];
                            }
                        }
                        else {
                            if (GameResources.sprites[52] == null) {
                                GameResources.loadSprite(52);
                            }
                            sprite = GameResources.sprites[52];
                        }
                    }
                    else {
                        if (GameResources.sprites[51] == null) {
                            GameResources.loadSprite(51);
                        }
                        sprite = GameResources.sprites[51];
                    }
                }
                else {
                    if (GameResources.sprites[51] == null) {
                        GameResources.loadSprite(51);
                    }
                    sprite = GameResources.sprites[51];
                }
            }
            else {
                if (GameResources.sprites[51] == null) {
                    GameResources.loadSprite(51);
                }
                sprite = GameResources.sprites[51];
            }
        }
        else {
            if (GameResources.sprites[46] == null) {
                GameResources.loadSprite(46);
            }
            sprite = GameResources.sprites[46];
        }
        // If the sprite cannot be loaded, no particles are spawned.
        if (sprite != null) {
            int n3;
            // Scale factor that grows with the screen size: for example, 240x320 gives 3 and
            // 480x800 gives 6.
            if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                if (MainCanvas.screenHeight >= 800) {
                    n3 = 6;
                }
                else {
                    n3 = 5;
                }
            }
            else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
                n3 = 5;
            }
            else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                n3 = 4;
            }
            else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
                n3 = 3;
            }
            else {
                n3 = 2;
            }
            // Passed to every particle as a value proportional to the screen height, e.g. 32 on a
            // 320-high screen.
            final int n4 = MainCanvas.screenHeight / 10;
            int n5;
            if (b) {
                n5 = 30;
            }
            else {
                n5 = 10;
            }
            for (int i = 0; i < n5; ++i) {
                int n6;
                if (b) {
                    n6 = 5;
                }
                else {
                    n6 = 7;
                }
                // The spread uses the projectile's own sprite, not the burst sprite: half its
                // width horizontally, and half (b set) or a quarter of its height vertically. The
                // sixth argument is 7 or 5 times the scale plus Rng.randomSigned(2 × scale), so at
                // scale 3 a normal burst uses 21 plus randomSigned(6). Each particle starts on a
                // random frame of the burst sprite.
                Particles.spawnSprite(n + Rng.randomSigned(this.sprite.getWidth() >> 1), n2 + Rng.randomSigned((int)((b ? (this.sprite.getHeight() >> 1) : (this.sprite.getHeight() >> 2)))), 0, 0, 0, n6 * n3 + Rng.randomSigned(n3 << 1), sprite, Rng.randomInt(sprite.getFrameSequenceLength()), n4);
            }
        }
    }

    /**
     * Begins the explosion animation and centres hitBox on (n, n2) at the size of sprite 45. If
     * that sprite is unavailable, hitBox keeps its previous value, while exploding is still set.
     */
    public final void startExplosion(final int n, final int n2) {
        this.exploding = true;
        this.sequenceFrame = 0;
        if (GameResources.sprites[45] == null) {
            GameResources.loadSprite(45);
        }
        this.effectSprite = GameResources.sprites[45];
        if (this.effectSprite != null) {
            final int n3 = n - (this.effectSprite.getWidth() >> 1);
            final int n4 = n2 - (this.effectSprite.getHeight() >> 1);
            this.hitBox = new Rect(n3, n4, this.effectSprite.getWidth(), this.effectSprite.getHeight());
        }
    }

    // Inset of the collision box from the bounds for the given type; n2 == 0 gives the horizontal inset, otherwise the vertical one.
    public final int getAxisSize(final int n, final boolean b, final int n2) {
        // Each ratio is a thousandths divisor, so inset = size × 1000 / divisor. For example, type
        // 6 with width 100 gives 100000 / 3157 = 31. Types not listed give 0.
        int n3 = 0;
        int n4 = 0;
        switch (n) {
            case 13: {
                n3 = this.bounds.width * 1000 / 3333;
                n4 = this.bounds.height * 1000 / 3529;
                break;
            }
            case 1: {
                n3 = this.bounds.width * 1000 / 6000;
                n4 = this.bounds.height * 1000 / 7500;
                break;
            }
            case 2: {
                n3 = this.bounds.width * 1000 / 4000;
                n4 = this.bounds.height * 1000 / 4444;
                break;
            }
            case 0: {
                n3 = this.bounds.width * 1000 / 5454;
                n4 = this.bounds.height * 1000 / 10909;
                break;
            }
            case 5: {
                n3 = this.bounds.width * 1000 / 6000;
                n4 = this.bounds.height * 1000 / 6666;
                break;
            }
            case 4: {
                n3 = this.bounds.width * 1000 / 3750;
                n4 = this.bounds.height * 1000 / 4000;
                break;
            }
            case 3: {
                n3 = this.bounds.width * 1000 / 3529;
                n4 = this.bounds.height * 1000 / 4000;
                break;
            }
            case 7: {
                n3 = this.bounds.width * 1000 / 6000;
                n4 = this.bounds.height * 1000 / 5000;
                break;
            }
            case 6: {
                n3 = this.bounds.width * 1000 / 3157;
                n4 = this.bounds.height * 1000 / 3157;
                break;
            }
            case 11: {
                n3 = this.bounds.width * 1000 / 6666;
                n4 = this.bounds.height * 1000 / 5000;
                break;
            }
            case 10: {
                n3 = this.bounds.width * 1000 / 6000;
                n4 = this.bounds.height * 1000 / 6666;
                break;
            }
            case 9: {
                n3 = this.bounds.width * 1000 / 3636;
                n4 = this.bounds.height * 1000 / 10000;
                break;
            }
            case 8: {
                n3 = this.bounds.width * 1000 / 4615;
                n4 = this.bounds.height * 1000 / 4000;
                break;
            }
            case 12: {
                n3 = this.bounds.width * 1000 / 18750;
                n4 = this.bounds.height * 1000 / 24000;
                break;
            }
        }
        // The expanded flag lowers each inset by size / 32 except for types 13 and 12. For
        // example, a width of 100 subtracts 3.
        if (b && n != 13 && n != 12) {
            n3 -= this.bounds.width >> 5;
            n4 -= this.bounds.height >> 5;
        }
        // Clamping keeps getBounds from growing wider than bounds when the expanded reduction
        // exceeds a small inset.
        if (n3 < 0) {
            n3 = 0;
        }
        if (n4 < 0) {
            n4 = 0;
        }
        if (n2 == 0) {
            return n3;
        }
        return n4;
    }

    /**
     * Collision box: bounds shrunk by the inset on every side. For example, bounds (0,0,100,80)
     * with type 6 gives insets 31 and 25, and the result is (31,25,38,30). It returns null for a
     * free slot.
     */
    public final Rect getBounds() {
        if (this.type != -1) {
            final int axisSize = this.getAxisSize(this.type, this.expanded, 0);
            final int axisSize2 = this.getAxisSize(this.type, this.expanded, 1);
            return new Rect(this.bounds.x + axisSize, this.bounds.y + axisSize2, this.bounds.width - (axisSize << 1), this.bounds.height - (axisSize2 << 1));
        }
        return null;
    }

    /**
     * The slot counts as in use while it has a type or while any dying, explosion or airborne
     * motion is still running after type was cleared.
     */
    public final boolean isActive() {
        return this.type != -1 || this.dying || this.exploding || this.airborne;
    }

    /**
     * True while the object is airborne or exploding.
     */
    public final boolean isBusy() {
        return this.airborne || this.exploding;
    }

    // Slowed motion eases the speed down to 50%, otherwise it recovers back to 100%.
    private void applyMotion(final boolean b) {
        // Each slowed call lowers the speed by 5 and each normal call raises it by 10. Going from
        // 100 to 50 takes 10 calls, and going back to 100 takes 5.
        if (b) {
            if (this.speedPercent != 50) {
                this.speedPercent -= 5;
                if (this.speedPercent < 50) {
                    this.speedPercent = 50;
                }
            }
        }
        else if (this.speedPercent != 100) {
            this.speedPercent += 10;
            if (this.speedPercent > 100) {
                this.speedPercent = 100;
            }
        }
        // Both velocities are scaled by the same percentage before being converted from
        // thousandths to whole pixels.
        final int n = this.velocityY * this.speedPercent / 100;
        final int n2 = this.endVelocityY * this.speedPercent / 100;
        // bounds moves with velocityY. hitBox moves with it when both speeds match, and otherwise
        // with endVelocityY, so the two can separate.
        if (this.airborne) {
            this.bounds.y += n / 1000;
            if (this.velocityY == this.endVelocityY) {
                this.hitBox.y += n / 1000;
            }
            else {
                this.hitBox.y += n2 / 1000;
            }
        }
        else {
            this.bounds.y += n / 1000;
        }
        // Position is moved before gravity is added, so the new velocity first applies on the next
        // call. Horizontal motion and gravity apply only when not airborne.
        if (!this.airborne) {
            this.velocityY += this.gravity * this.speedPercent / 100;
            this.bounds.x += this.velocityX * this.speedPercent / 100 / 1000;
        }
    }

    /**
     * Advances one tick. n is the elapsed time subtracted from lifeTimer and duration, and b is
     * the slowed flag passed to applyMotion and the frame delays.
     */
    public final void update(final long n, final boolean b) {
        if (this.type != -1) {
            // Only one of the explosion and dying animations advances per call, and exploding is
            // checked first.
            if (this.exploding) {
                if (this.sequenceFrame < this.effectSprite.getFrameSequenceLength() - 1) {
                    ++this.sequenceFrame;
                }
                else {
                    this.exploding = false;
                    // When the explosion ends, the slot is freed only if no stage is active and
                    // the object is not still flying.
                    if (this.stage == -1 && !this.airborne) {
                        this.type = -1;
                    }
                }
            }
            else if (this.dying) {
                if (this.sequenceFrame < this.effectSprite.getFrameSequenceLength() - 1) {
                    ++this.sequenceFrame;
                }
                else {
                    this.dying = false;
                    this.stage = -1;
                    this.type = -1;
                }
            }
            // With no stage, an airborne object keeps flying until hitBox is more than a screen
            // height above the top; otherwise the slot is freed once nothing is running.
            if (this.stage == -1) {
                if (this.airborne) {
                    this.applyMotion(b);
                    if (this.hitBox.y < -MainCanvas.screenHeight) {
                        this.airborne = false;
                        this.type = -1;
                    }
                }
                else if (!this.airborne && !this.exploding && !this.dying && this.type != -1) {
                    this.type = -1;
                }
            }
            else if (this.stage == 0) {
                // Frame animation: with frameDelay 2 the frame steps every 2 calls, or every 3
                // while slowed.
                ++this.frameTick;
                int n2 = this.frameDelay;
                if (b) {
                    ++n2;
                }
                if (this.frameTick >= n2) {
                    this.frameTick = 0;
                    if (this.frameStep > 0) {
                        this.frame = (this.frame + 1) % this.sprite.getFrameSequenceLength();
                    }
                    else if (this.frameStep < 0) {
                        this.frame = this.frame - 1;
                        if (this.frame < 0) {
                            this.frame = this.sprite.getFrameSequenceLength() - 1;
                        }
                    }
                }
                if (this.lifeTimer > 0) {
                    this.lifeTimer -= (int)n;
                    if (this.lifeTimer <= 0) {
                        this.lifeTimer = 0;
                    }
                }
                // If both parts share a speed, the object is freed once its bottom rises above the
                // top edge. If they differ, bounds must fall below the screen while hitBox, moving
                // upward, goes more than a screen height above it.
                if (this.airborne) {
                    this.applyMotion(b);
                    if (this.velocityY == this.endVelocityY) {
                        if (this.bounds.getBottom() < 0 && this.velocityY < 0) {
                            this.airborne = false;
                            this.stage = -1;
                            this.type = -1;
                        }
                    }
                    else if (this.bounds.y > MainCanvas.screenHeight && this.velocityY > 0 && this.hitBox.y < -MainCanvas.screenHeight && this.endVelocityY < 0) {
                        this.airborne = false;
                        this.stage = -1;
                        this.type = -1;
                        // Counts an object that left the screen without being removed another way,
                        // but only at difficulty 2.
                        if (GameWorld.getDifficulty() == 2) {
                            ++GameWorld.spareCounter;
                        }
                    }
                }
                else {
                    this.applyMotion(b);
                    // A falling object is freed once its top passes the bottom edge while moving
                    // down.
                    if (this.bounds.y > MainCanvas.screenHeight && this.velocityY > 0) {
                        this.stage = -1;
                        this.type = -1;
                        if (GameWorld.getDifficulty() == 2) {
                            ++GameWorld.spareCounter;
                        }
                    }
                }
            }
            else if ((this.stage == 1 || this.stage == 2) && !this.dying) {
                // Stage 1 loops effectSprite once per call with no delay; stage 2 uses the same
                // delayed frame stepping as stage 0.
                if (this.stage == 1) {
                    this.sequenceFrame = (this.sequenceFrame + 1) % this.effectSprite.getFrameSequenceLength();
                }
                else if (this.stage == 2) {
                    ++this.frameTick;
                    int n3 = this.frameDelay;
                    if (b) {
                        ++n3;
                    }
                    if (this.frameTick >= n3) {
                        this.frameTick = 0;
                        if (this.frameStep > 0) {
                            this.frame = (this.frame + 1) % this.sprite.getFrameSequenceLength();
                        }
                        else if (this.frameStep < 0) {
                            this.frame = this.frame - 1;
                            if (this.frame < 0) {
                                this.frame = this.sprite.getFrameSequenceLength() - 1;
                            }
                        }
                    }
                }
                if (this.stage == 1) {
                    if (this.duration > 0) {
                        this.duration -= (int)n;
                        if (this.duration < 0) {
                            this.duration = 0;
                        }
                    }
                    if (!this.dying) {
                        int n4;
                        // Particle speed range grows with screen height, from 55 below 320 pixels
                        // up to 200 at 800 and above.
                        if (MainCanvas.screenHeight >= 800) {
                            n4 = 200;
                        }
                        else if (MainCanvas.screenHeight >= 640) {
                            n4 = 160;
                        }
                        else if (MainCanvas.screenHeight >= 480) {
                            n4 = 120;
                        }
                        else if (MainCanvas.screenHeight >= 320) {
                            n4 = 80;
                        }
                        else {
                            n4 = 55;
                        }
                        // Five block particles per call with random signed velocities in that
                        // range, emitted from the bounds origin plus the offset.
                        for (int i = 0; i < 5; ++i) {
                            Particles.spawnBlock(this.bounds.x + this.offsetX, this.bounds.y + this.offsetY, Rng.randomSigned(n4), Rng.randomSigned(n4), 0, 1, 16512684, 1 + Rng.randomInt(3));
                        }
                    }
                }
                // Stage 1 and 2 objects move like stage 0 and are freed once they fall past the
                // bottom edge.
                this.applyMotion(b);
                if (this.bounds.y > MainCanvas.screenHeight && this.velocityY > 0) {
                    this.stage = -1;
                    this.type = -1;
                }
            }
        }
        else if (this.exploding) {
            // After the slot is freed, a running explosion still plays to its last frame; stage
            // and type are then reset so isActive turns false.
            if (this.sequenceFrame < this.effectSprite.getFrameSequenceLength() - 1) {
                ++this.sequenceFrame;
            }
            else {
                this.exploding = false;
                this.stage = -1;
                this.type = -1;
            }
        }
    }
}
