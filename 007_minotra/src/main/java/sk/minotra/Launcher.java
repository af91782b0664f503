/*
 * Moves the player sprite horizontally and governs its forward speed, one frame per update call.
 * pushLeft, pushRight, kickLeft and kickRight set a per-frame velocity step and a pending flag.
 * update grows velocity while a side is both held and pending and shrinks it when that side is
 * only pending. It clamps posX to [minX, maxX] and, with no input, eases posX back to [softLeft,
 * softRight]. The same call raises or lowers speed depending on releasing and holding, and sets
 * GameScreen flags. setup must run before update or paint, since it creates hitBox and stores the
 * sprite.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.game.GameScreen;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;

public final class Launcher {
    public int baseY, posX, softLeft, softRight;
    public int speed, velocity;
    private int minX, maxX;
    /**
     * remainder carries small speed gains between computeStep calls; divisor stays 0 until a push
     * or kick, and update checks it before recomputing step.
     */
    private int remainder, holdTimer, step, divisor, level;
    public boolean leftHeld, rightHeld, leftPending, rightPending, releasing, holding;
    public Rect hitBox;
    private Sprite sprite;

    public Launcher(){
        baseY =0;
        level = 0;
        speed = 0;
        remainder = 0;
        velocity = 0;
        holdTimer = 0;
        divisor = 0;
        step = 0;
        posX =0;
        minX =0;
        maxX =0;
        softLeft=0;
        softRight=0;
        leftHeld = false;
        rightHeld = false;
        leftPending = false;
        rightPending = false;
        releasing = false;
        holding = false;
    }

    public final void resetFlags(){
        KeyInput.reset();
        leftHeld = false;
        leftPending = false;
        rightHeld = false;
        rightPending = false;
        releasing = false;
        holding = false;
    }

    /**
     * Example with screenWidth 240 and rawData {40, 60, 100, 160}: halfScreen 120, margin
     * (120-60)>>2 = 15, so minX 25 and maxX 175; softLeft 25 + (15>>2) = 28 and softRight 175 - 3
     * = 172.
     */
    public final void setup(Sprite s, int totalHeight, int rawData[], int levelIdx){
        sprite = s;
        level = levelIdx;
        speed = 50;
        remainder = 0;
        velocity = 0;
        holdTimer = 0;
        divisor = 0;
        step = 0;
        // The sprite's bottom sits totalHeight pixels above the screen bottom.
        baseY = MainCanvas.screenHeight - sprite.getHeight() - totalHeight;
        posX = rawData[2];
        int halfScreen = MainCanvas.screenWidth >> 1;
        int travel = rawData[1];
        minX = rawData[0] - ((halfScreen - travel) >> 2);
        maxX = rawData[3] + ((halfScreen - travel) >> 2);
        softLeft = minX + ((rawData[0] - minX) >> 2);
        softRight = maxX - ((maxX - rawData[3]) >> 2);
        hitBox = new Rect(posX - (sprite.getWidth() >> 1), baseY, sprite.getWidth(), sprite.getHeight());
    }

    /**
     * Velocity restarts from 0, and step comes from the level's divisor; update then adds step
     * each frame while leftHeld and leftPending are both true.
     */
    public final void pushLeft(){
        divisor = ConfigTables.accelDivisors[level];
        step = stepFor(speed, divisor);
        velocity = 0;
        leftPending = true;
    }

    public final void pushRight(){
        divisor = ConfigTables.accelDivisors[level];
        step = stepFor(speed, divisor);
        velocity = 0;
        rightPending = true;
    }

    public final void startHold(){
        holdTimer = 0;
        releasing = true;
        holding = true;
    }

    /**
     * The car starts at full velocity with a braking step. If right is not held, leftPending alone
     * makes update slow it by step each frame until it stops. If right is held, the kick gives way
     * to a fresh right push.
     */
    public final void kickLeft(){
        divisor = 1;
        step = brakeStep(speed, divisor);
        velocity = maxSpeed(speed);
        if(!rightHeld)
            leftPending = true;
        else
            pushRight();
    }

    public final void kickRight(){
        divisor = 1;
        step = brakeStep(speed, divisor);
        velocity = maxSpeed(speed);
        if(!leftHeld)
            rightPending = true;
        else
            pushLeft();
    }

    public final void update(long dt, boolean paused, int yshift){
        if(!paused){
            // A side that is both held and pending wins over the other side that is only pending,
            // so update only reaches the two-sided idle case when neither is active.
            if(leftHeld && leftPending && !rightHeld && rightPending)
                rightPending = false;
            if(rightHeld && rightPending && !leftHeld && leftPending)
                leftPending = false;

            if(!leftHeld && !rightHeld && !leftPending && !rightPending){
                // no input: ease back inside the soft bounds
                if(posX < softLeft){
                    posX += damping(speed);
                    if(posX > softLeft) posX = softLeft;
                    hitBox.x = posX - (hitBox.width >> 1);
                } else if(posX > softRight){
                    posX -= damping(speed);
                    if(posX < softRight) posX = softRight;
                    hitBox.x = posX - (hitBox.width >> 1);
                }
            } else if((leftHeld || leftPending) && !rightHeld && !rightPending){
                // Held plus pending ramps velocity up to maxSpeed(speed); pending alone brakes to
                // zero and then drops the flag, which ends the slide.
                if(leftHeld && leftPending){
                    velocity += step;
                    if(velocity > maxSpeed(speed))
                        velocity = maxSpeed(speed);
                } else if(leftPending){
                    velocity -= step;
                    if(velocity <= 0){
                        velocity = 0;
                        leftPending = false;
                    }
                }
                if(posX > minX){
                    posX -= velocity;
                    if(posX < minX) posX = minX;
                    hitBox.x = posX - (hitBox.width >> 1);
                }
            } else if((rightHeld || rightPending) && !leftHeld && !leftPending){
                if(rightHeld && rightPending){
                    velocity += step;
                    if(velocity > maxSpeed(speed))
                        velocity = maxSpeed(speed);
                } else if(rightPending){
                    velocity -= step;
                    if(velocity <= 0){
                        velocity = 0;
                        rightPending = false;
                    }
                }
                if(posX < maxX){
                    posX += velocity;
                    if(posX > maxX) posX = maxX;
                    hitBox.x = posX - (hitBox.width >> 1);
                }
            }

            // Releasing lowers speed by twice the level's brake rate, down to a floor of 20. It
            // requests resetSkid only once that floor has been reached.
            if(releasing){
                if(speed > 20){
                    speed -= (ConfigTables.brakeRates[level] << 1);
                    if(speed < 20) speed = 20;
                    // stepFor divides by divisor, so this guard avoids a division by zero before
                    // the first push or kick.
                    if(divisor > 0)
                        step = stepFor(speed, divisor);
                } else if(!GameScreen.paused)
                    GameScreen.resetSkid = true;
            } else if(holding){
                // startHold sets holdTimer to 0 and nothing here raises it, so the first pass
                // through this branch ends holding and requests skidFlag.
                holdTimer--;
                if(holdTimer <= 0){
                    holding = false;
                    if(!GameScreen.paused)
                        GameScreen.skidFlag = true;
                }
            } else {
                if(speed < ConfigTables.topSpeeds[level]){
                    speed += computeStep(ConfigTables.accelRates[level]);
                    if(speed > ConfigTables.topSpeeds[level])
                        speed = ConfigTables.topSpeeds[level];
                    if(divisor > 0)
                        step = stepFor(speed, divisor);
                }
                if(!GameScreen.paused)
                    GameScreen.flushTrail = true;
            }
        }

        if(paused)
            hitBox.y += yshift;
    }

    /**
     * Example, not paused (unit 10): amount 7 gives 0 steps and remainder 7, so the result is 0.
     * The next call makes remainder 14, takes back 10 and returns 1<<1 = 2. Amounts of 10 or more
     * skip the accumulation.
     */
    public final int computeStep(int amount){
        int unit;
        if(GameScreen.paused) unit = 5; else unit = 10;
        int steps = amount / unit;
        // small amounts accumulate until they make up a whole unit
        if(steps < 1)
            remainder += amount;
        if(remainder >= unit){
            remainder -= unit;
            steps++;
        }
        return (steps << 1);
    }

    /**
     * Example with screenHeight 320: the scale is 10. For value 50 the factor is 1 + 3 = 4, giving
     * 40/10 = 4; when paused it is 3 - 0 = 3, giving 3. The result is never below 1.
     */
    public static int maxSpeed(int value){
        int result;
        if(!GameScreen.paused)
            result = (MainCanvas.screenHeight * 10 / 320) * (1 + (value >> 4));
        else result = (MainCanvas.screenHeight * 10 / 320) * ((value >> 4) - (value >> 6));

        result /= 10;
        if(result < 1) result = 1;
        return result;
    }

    private static int damping(int value){
        int result = value >> 5;
        if(result < 1) result = 1;
        return result;
    }

    private int stepFor(int value, int div){
        // The division binds before the shift: with maxSpeed 4 and div 2, (4/2)>>1 = 1.
        int result = maxSpeed(value) / div >> 1;
        if(result < 1) result = 1;
        return result;
    }

    // the tier is chosen by the current speed field
    private int brakeStep(int value, int div){
        int max = maxSpeed(value);
        int result;
        // Example with max 4 and div 1 at speed below 100: 2 - (4>>3) = 2 - 0 = 2. At 200 or more
        // the eighth is not subtracted.
        if(speed >= 200){
            result = max / div >> 1;
        } else if(speed >= 100)
            result = (max / div >> 1) - (max / div >> 4);
        else
            result = (max / div >> 1) - (max / div >> 3);
        if(result < 1) result = 1;
        return result;
    }

    /**
     * zero stops the car completely; reset below restores the starting speed of 50 that setup
     * uses. Neither touches the input flags.
     */
    public final void zero(){
        speed = 0;
        remainder = 0;
        velocity = 0;
        holdTimer = 0;
        divisor = 0;
        step = 0;
    }

    public final void reset(){
        speed = 50;
        remainder = 0;
        velocity = 0;
        holdTimer = 0;
        divisor = 0;
        step = 0;
    }

    /**
     * Same as resetFlags but leaves KeyInput untouched.
     */
    public final void clearFlags(){
        leftHeld = false;
        leftPending = false;
        rightHeld = false;
        rightPending = false;
        releasing = false;
        holding = false;
    }

    public final void paint(Graphics g, int offsetY, int offsetX, int extraY){
        sprite.setFrame(0);
        sprite.setPosition(hitBox.x + offsetX, hitBox.y + offsetY + extraY);
        sprite.paint(g);
    }
}
