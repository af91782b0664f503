/*
 * Keeps a fixed pool of 320 particles in parallel arrays; each is either a filled square or a
 * sprite frame that moves by a velocity and an optional acceleration on each update. A slot is
 * free when its xs entry is -9999999. The spawn methods take the highest free slot and return its
 * index, or -1 when none is free. update moves live slots and frees expired ones, and paint draws
 * each one centred on its position. The arrays start at zero, so no slot is free until clear or an
 * update has run.
 */
package sk.minotra.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Particles {
    // Positions are kept in tenths of a pixel.
    private static int[] xs = new int[320];
    private static int[] ys = new int[320];
    /**
     * Velocities and accelerations are in tenths of a pixel per update, so vx 15 moves a particle
     * 1.5 pixels each update.
     */
    private static int[] vx = new int[320];
    private static int[] vy = new int[320];
    private static int[] accelX = new int[320];
    private static int[] accelY = new int[320];
    private static int[] color = new int[320];
    private static int[] size = new int[320];
    private static int[] life = new int[320];
    private static Sprite[] sprites = new Sprite[320];
    private static int[] frames = new int[320];

    public static void clear() {
        // Only xs is reset, which frees every slot; the other arrays keep their old values until a
        // spawn overwrites them.
        TextBlock.clearSlots(xs);
        Sprite[] sprs;
        if ((sprs = sprites) != null) {
            for (int idx = 0; idx < sprs.length; idx++) {
                sprs[idx] = null;
            }
        }
        System.gc();
    }

    public static int spawnBlock(int x, int y, int dx, int dy, int unused, int blockSize, int blockColor, int lifeSpan) {
        for (int idx = xs.length - 1; idx >= 0; idx--) {
            if (xs[idx] == -9999999) {
                // With no sprite, paint draws a square of blockSize in blockColor.
                sprites[idx] = null;
                frames[idx] = 0;
                xs[idx] = x * 10;
                ys[idx] = y * 10;
                vx[idx] = dx;
                vy[idx] = dy;
                accelX[idx] = 0;
                accelY[idx] = 0;
                size[idx] = blockSize;
                color[idx] = blockColor;
                life[idx] = lifeSpan;
                return idx;
            }
        }
        return -1;
    }

    /**
     * Like spawnBlock, with accelYIn added to vy on every update, so the block falls.
     */
    public static int spawn(int x, int y, int dx, int dy, int unused, int blockSize, int accelYIn, int blockColor, int lifeSpan) {
        int idx = spawnBlock(x, y, dx, dy, unused, blockSize, blockColor, lifeSpan);
        if (idx != -1) {
            accelY[idx] = accelYIn;
        }
        return idx;
    }

    public static int spawnSprite(int x, int y, int dx, int dy, int unused, int accelYIn, Sprite sprite, int frame, int lifeSpan) {
        for (int idx = xs.length - 1; idx >= 0; idx--) {
            if (xs[idx] == -9999999) {
                sprites[idx] = sprite;
                frames[idx] = frame;
                xs[idx] = x * 10;
                ys[idx] = y * 10;
                vx[idx] = dx;
                vy[idx] = dy;
                accelX[idx] = 0;
                accelY[idx] = accelYIn;
                size[idx] = 0;
                color[idx] = 0;
                life[idx] = lifeSpan;
                return idx;
            }
        }
        return -1;
    }

    public static boolean update() {
        boolean anyAlive = false;
        for (int idx = xs.length - 1; idx >= 0; idx--) {
            if (xs[idx] != -9999999) {
                // Moves by the old velocity before the acceleration is added. A particle spawned
                // with lifeSpan n moves n times and is freed on the update after that, so it is
                // still painted in between.
                if (life[idx] > 0) {
                    life[idx]--;
                    xs[idx] += vx[idx];
                    ys[idx] += vy[idx];
                    vx[idx] += accelX[idx];
                    vy[idx] += accelY[idx];
                    anyAlive = true;
                } else {
                    xs[idx] = -9999999;
                }
            }
        }
        return anyAlive;
    }

    /**
     * Moves every live particle down by dy whole pixels, so the pool scrolls with the scene, then
     * updates it as above.
     */
    public static boolean update(int dy) {
        for (int idx = xs.length - 1; idx >= 0; idx--) {
            if (xs[idx] != -9999999) {
                ys[idx] += dy * 10;
            }
        }
        return update();
    }

    public static void paint(Graphics graphics) {
        for (int idx = xs.length - 1; idx >= 0; idx--) {
            if (xs[idx] != -9999999) {
                // Integer division truncates toward zero: -15 tenths draws at -1 and 15 tenths at
                // 1.
                int cx = xs[idx] / 10;
                int cy = ys[idx] / 10;
                if (sprites[idx] != null) {
                    sprites[idx].setPosition(cx - ((Layer)sprites[idx]).getWidth() / 2, cy - ((Layer)sprites[idx]).getHeight() / 2);
                    sprites[idx].setFrame(frames[idx]);
                    sprites[idx].paint(graphics);
                } else {
                    // Centres the square: size 5 at cx 10 fills pixels 8 to 12, while an even size
                    // such as 4 fills 8 to 11 and leans left and up.
                    int half = size[idx] / 2;
                    graphics.setColor(color[idx]);
                    graphics.fillRect(cx - half, cy - half, size[idx], size[idx]);
                }
            }
        }
    }
}
