/*
 * Runs one traffic car that scrolls past the player on one of two sides, with two lanes per side.
 * levels holds the lane centre x values: levels[facing] for side 0 and levels[2 + facing] for side
 * 1. Each update may start a lane change that slides box.x toward target, and may start a drift
 * that nudges offsetY within screen-scaled bounds. It then moves box.y by offsetY combined with
 * GameScreen.speedStep. When the car leaves its exit edge, update decrements the shared GameScreen
 * counters and respawn reuses the car. respawn picks a skin, side, lane and off-screen start.
 * setup must be called before update, because index is -1 and box is null until then.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.game.GameScreen;
import sk.minotra.util.Rng;
import sk.minotra.util.Rect;

public final class Vehicle {
    /**
     * side selects the side (0 or 1) and facing the lane within it; offsetY is this car's own
     * per-frame vertical speed, added to the scroll for side 0 and subtracted for side 1.
     */
    public int index, target, side, facing, offsetY;
    private int drift, lane;
    public boolean moving, drifting, busy;
    public Rect box;
    /**
     * Four lane centres; the x position is derived from the lane index each time a target is
     * picked.
     */
    private int[] levels;
    private Sprite[] sprites;

    public Vehicle(){
        offsetY = 0;
        index = 0;
        target = 0;
        side = 0;
        facing = 0;
        drift = 0;
        lane = 0;
        moving = false;
        drifting = false;
        busy = false;
    }

    public final void setup(Sprite[] spriteSet, int[] lanes, int playerSpeed, int laneIndex){
        sprites = spriteSet;
        levels = lanes;
        lane = laneIndex;
        index = -1;
        respawn(playerSpeed);
    }

    public final void update(int playerSpeed){
        // An index of -1 or a null box means setup has not yet spawned the car, so nothing moves.
        if(index != -1 && box != null){
            // After a crash the car only keeps scrolling, with no lane changes, drift or respawn.
            if(!GameScreen.crashed){
                // occasionally switch to the other lane of the same side
                if(!moving){
                    // A lane change starts only when the car is neither moving nor drifting and
                    // Rng.randomInt(200) returns 0. It flips facing and aims at the other lane of
                    // the same side.
                    if(!drifting && Rng.randomInt(200) == 0){
                        moving = true;
                        if(side == 0){
                            if(facing == 0){
                                facing = 1;
                                target = levels[1];
                            } else {
                                facing = 0;
                                target = levels[0];
                            }
                        } else if(facing == 0){
                            facing = 1;
                            target = levels[3];
                        } else {
                            facing = 0;
                            target = levels[2];
                        }
                    }
                } else if(box.centerX() != target){
                    if(box.centerX() < target){
                        box.x += stepSize(offsetY);
                        if(box.centerX() >= target){
                            // Overshoot is snapped so the centre lands on target; the one-pixel
                            // nudge corrects a centre that differs from target after halving the
                            // width. facing is then re-derived from the lane reached.
                            box.x = target - (box.width >> 1);
                            if(box.centerX() < target) box.x++;
                            else if(box.centerX() > target) box.x--;
                            if(side == 0){
                                if(target == levels[0])
                                    facing = 0;
                                else if(target == levels[1])
                                    facing = 1;
                            } else if(target == levels[2])
                                facing = 0;
                            else if(target == levels[3])
                                facing = 1;
                            moving = false;
                        }
                    } else if(box.centerX() > target){
                        box.x -= stepSize(offsetY);
                        if(box.centerX() <= target){
                            box.x = target - (box.width >> 1);
                            if(box.centerX() < target) box.x++;
                            else if(box.centerX() > target) box.x--;
                            if(side == 0){
                                if(target == levels[0])
                                    facing = 0;
                                else if(target == levels[1])
                                    facing = 1;
                            } else if(target == levels[2])
                                facing = 0;
                            else if(target == levels[3])
                                facing = 1;
                            moving = false;
                        }
                    }
                }

                // random speed drift within the allowed range
                if(!drifting){
                    // A drift starts only while no lane change is running and picks a direction of
                    // +1 or -1 per frame.
                    if(!moving && Rng.randomInt(50) == 0){
                        drifting = true;
                        drift = Rng.randomInt(2) == 0 ? 1 : -1;
                    }
                } else {
                    offsetY += drift;
                    int maxOffset = scaleLength(index);
                    int minLeft = topBound();
                    int minRight = bottomBound();
                    // Screens below 240x300 get looser bounds. Those at least 176x200 add 1 to the
                    // upper limits; smaller ones add 2 and also raise minLeft by 1.
                    if(MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 300){
                        if(MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 200){
                            maxOffset++; minRight++;
                        } else {
                            maxOffset += 2; minLeft++; minRight += 2;
                        }
                    }
                    // The side-0 range is [minLeft, maxOffset - 3] and the side-1 range is
                    // [minRight, maxOffset]. Reaching either end stops the drift at that end.
                    if(side == 0){
                        if(offsetY <= minLeft){
                            offsetY = minLeft;
                            drifting = false;
                        } else if(offsetY >= maxOffset - 3){
                            offsetY = maxOffset - 3;
                            drifting = false;
                        }
                    } else if(offsetY <= minRight){
                        offsetY = minRight;
                        drifting = false;
                    } else if(offsetY >= maxOffset){
                        offsetY = maxOffset;
                        drifting = false;
                    }

                    if(drifting && Rng.randomInt(100) == 0)
                        drifting = false;
                }

                // While the race runs, a faster player caps side-0 offsetY lower. At 200 or more
                // the cap is minLeft; at 100 to 199 it is the middle of the range; below 100 it is
                // the full range.
                if(!GameScreen.raceOver && side == 0){
                    int maxOffset = scaleLength(index);
                    int minLeft = topBound();
                    if(MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 300){
                        if(MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 200){
                            maxOffset++;
                        } else {
                            maxOffset += 2; minLeft++;
                        }
                    }
                    int range = maxOffset - 3 - minLeft;
                    if(playerSpeed >= 200){
                        if(offsetY > minLeft)
                            offsetY = minLeft;
                    } else if(playerSpeed >= 100){
                        if(offsetY > minLeft + (range >> 1))
                            offsetY = minLeft + (range >> 1);
                    } else if(offsetY > minLeft + range)
                        offsetY = minLeft + range;
                    // Because this clears drifting every frame, a side-0 car applies at most one
                    // drift step before the flag drops again while the race runs.
                    drifting = false;
                }

                applyOffset(playerSpeed);
                // A side-0 car leaves once its top passes the screen bottom. Its side count and
                // its lane count are decremented, clamped at 0, before it respawns.
                if(side == 0){
                    if(box.y > MainCanvas.screenHeight){
                        GameScreen.carsLeft--;
                        if(GameScreen.carsLeft < 0)
                            GameScreen.carsLeft = 0;
                        if(facing == 0){
                            GameScreen.carsPerLane[0]--;
                            if(GameScreen.carsPerLane[0] < 0)
                                GameScreen.carsPerLane[0] = 0;
                        } else {
                            GameScreen.carsPerLane[1]--;
                            if(GameScreen.carsPerLane[1] < 0)
                                GameScreen.carsPerLane[1] = 0;
                        }
                        respawn(playerSpeed);
                    }
                } else if((GameScreen.raceOver || box.y <= MainCanvas.screenHeight + (MainCanvas.screenHeight >> 4))
                        && (!GameScreen.raceOver || box.y <= MainCanvas.screenHeight +
                        (MainCanvas.screenHeight >> 1)) && box.bottom() >= -MainCanvas.screenHeight)
                    return;
                else {
                    // A side-1 car is recycled past screenHeight + screenHeight/16, or
                    // screenHeight/2 once the race is over, or when its bottom rises above
                    // -screenHeight.
                    GameScreen.carsRight--;
                    if(GameScreen.carsRight < 0)
                        GameScreen.carsRight = 0;
                    if(facing == 0){
                        GameScreen.carsPerLane[2]--;
                        if(GameScreen.carsPerLane[2] < 0)
                            GameScreen.carsPerLane[2] = 0;
                    } else {
                        GameScreen.carsPerLane[3]--;
                        if(GameScreen.carsPerLane[3] < 0)
                            GameScreen.carsPerLane[3] = 0;
                    }
                    respawn(playerSpeed);
                }
            } else
                applyOffset(playerSpeed);
        }
    }

    private void applyOffset(int playerSpeed){
        // Side 1 subtracts offsetY, so a larger offset moves those cars up the screen against the
        // scroll.
        if(side == 0)
            box.y += (offsetY + GameScreen.speedStep(playerSpeed));
        else
            box.y += (-offsetY + GameScreen.speedStep(playerSpeed));
    }

    private void respawn(int playerSpeed){
        int startY, gap;
        drift = 0;
        int previous = index;
        // The new index differs from both this car's previous one and GameScreen.lastSkin; with 7
        // choices the loop always ends.
        do
            index = Rng.randomInt(7);
        while(index == GameScreen.lastSkin || index == previous);
        GameScreen.lastSkin = index;
        // With no car on either side, results above 1 from Rng.randomInt(3) are folded into side
        // 1. Otherwise a car goes right whenever any left car exists, and left only when carsLeft
        // is 0.
        if(GameScreen.carsLeft < 1 && GameScreen.carsRight < 1){
            side = Rng.randomInt(3);
            if(side > 1) side = 1;
        } else if(GameScreen.carsLeft >= 1)
            side = 1;
        else
            side = 0;
        if(side == 0)
            GameScreen.carsLeft++;
        else
            GameScreen.carsRight++;
        facing = Rng.randomInt(2);
        // no more than three cars in a row on the same lane
        if(side == 0){
            // laneMarks keeps the last lane used on each side and laneCount its run length.
            // Example: three spawns on lane 0, then a fourth draw of 0, makes the count 4, so
            // facing flips to 1 and the count restarts at 1.
            if(GameScreen.laneMarks[0] == facing){
                GameScreen.laneCount[0]++;
                if(GameScreen.laneCount[0] > 3){
                    GameScreen.laneCount[0] = 1;
                    facing = (facing + 1) % 2;
                    GameScreen.laneMarks[0] = facing;
                }
            } else {
                GameScreen.laneCount[0] = 1;
                GameScreen.laneMarks[0] = facing;
            }
        } else if(GameScreen.laneMarks[1] == facing){
            GameScreen.laneCount[1]++;
            if(GameScreen.laneCount[1] > 3){
                GameScreen.laneCount[1] = 1;
                facing = (facing + 1) % 2;
                GameScreen.laneMarks[1] = facing;
            }
        } else {
            GameScreen.laneCount[1] = 1;
            GameScreen.laneMarks[1] = facing;
        }
        int width = sprites[index].getWidth();
        int height = sprites[index].getHeight();
        if(side == 0)
            target = levels[facing];
        else
            target = levels[2 + facing];
        int left = target - (width >> 1);
        // Right-side cars after the race start below the screen; every other case starts just
        // above it, then GameScreen.adjustForRivals may move the start.
        if(GameScreen.raceOver && side == 1)
            startY = MainCanvas.screenHeight;
        else
            startY = -height;
        startY = GameScreen.adjustForRivals(lane, startY, height);
        // The gap multiplier is redrawn until it differs from GameScreen.lastMode, so consecutive
        // spawns use different spacings of gap car heights.
        while((gap = 1 + Rng.randomInt(3)) == GameScreen.lastMode){}
        if(GameScreen.raceOver && side == 1)
            startY += gap * height;
        else
            startY -= gap * height;
        GameScreen.lastMode = gap;
        // An existing box is reused rather than reallocated.
        if(box == null)
            box = new Rect(left, startY, width, height);
        else {
            box.x = left;
            box.y = startY;
            box.width = width;
            box.height = height;
        }
        box.y = GameScreen.adjustForRivalsBelow(lane, box.y, height);
        int maxOffset = scaleLength(index);
        int minLeft = topBound();
        int minRight = bottomBound();
        if(!(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 300)){
            if(MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 200){
                maxOffset++; minRight++;
            } else {
                maxOffset += 2; minLeft++; minRight += 2;
            }
        }
        // Side 0 gets a random offset capped by player speed, like the cap in update. The range is
        // floored at 2 or 1 so the Rng.randomInt argument stays at least 1. Side 1 gets a random
        // offset plus a speed bonus of minRight or minRight/2, capped at maxOffset.
        if(side == 0){
            int range = maxOffset - 3 - minLeft;
            if(playerSpeed >= 200){
                offsetY = minLeft;
            } else if(playerSpeed >= 100){
                if(range < 2) range = 2;
                offsetY = minLeft + Rng.randomInt(range >> 1);
            } else {
                if(range < 1) range = 1;
                offsetY = minLeft + Rng.randomInt(range);
            }
        } else {
            offsetY = minRight + Rng.randomInt(maxOffset - minRight);
            if(playerSpeed >= 200)
                offsetY += minRight;
            else if(playerSpeed >= 100)
                offsetY += (minRight >> 1);
            if(offsetY > maxOffset)
                offsetY = maxOffset;
        }

        moving = false;
        drifting = false;
        busy = false;
    }

    /**
     * Example with screenHeight 320: the scale is 10, so a bonusTable entry of 8 gives 8*10/10 =
     * 8.
     */
    private static int scaleLength(int carIndex){
        int scale = MainCanvas.screenHeight * 10 / 320;
        return ConfigTables.bonusTable[carIndex] * scale / 10;
    }

    /**
     * Example with screenHeight 320: the scale is 10, giving 2 during the race and 5 once it is
     * over. With screenHeight 240 the scale is 7, giving 1 or 3.
     */
    public static int topBound(){
        int scale = MainCanvas.screenHeight * 10 / 320;
        int result;
        if(!GameScreen.raceOver)
            result = (scale << 1) / 10;
        else
            result = (scale * 5) / 10;
        return result;
    }

    public static int bottomBound(){
        int scale = MainCanvas.screenHeight * 10 / 320;
        return (scale * 5) / 10;
    }

    /**
     * Lane changes move faster with larger offsetY: 20 gives 1 pixel per frame and 40 gives 2.
     */
    private static int stepSize(int value){
        int result = value >> 4;
        if(result < 1) result = 1;
        return result;
    }

    public final void paint4(Graphics g, int xshift, int yadd){
        if(index != -1 && box.y <= MainCanvas.screenHeight && box.bottom() >= 0){
            // Transform 3 is Sprite.TRANS_ROT180, so side-0 cars are drawn upside down. Only cars
            // overlapping the screen vertically are painted.
            if(side == 0) sprites[index].setTransform(3); else sprites[index].setTransform(0);
            sprites[index].setFrame(0);
            sprites[index].setPosition(box.x + xshift, box.y + yadd);
            sprites[index].paint(g);
        }
    }
}
