/*
 * Keeps a fading touch trail in a 50-slot ring buffer, plus up to ten short-lived crosshair
 * markers, all as static state. startTrail clears the ring and stores the first point. moveTo
 * appends points, spawns coloured particles and walks an internal cursor toward each point in
 * short steps, reporting every step to GameWorld.handleTouch. update finds the oldest live point,
 * assigns tapering widths and computes the left and right edge points for each slot. drawTrail
 * then fills triangles between those edges and uses up each point's life, so update must run
 * before drawTrail. init must run before the marker methods.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rng;
import sk.minotra.util.Particles;

public final class TouchTrail {
    /**
     * Ring capacity; every trail index wraps modulo this value.
     */
    private static final int TRAIL_MAX = 50;
    private static final int FRAME_TIME = 20;
    private static final int MAX_TOASTS = 10;

    /**
     * False after clearTrail; the update and draw loops also stop as soon as it turns false.
     */
    private static boolean active = false;

    /**
     * Number of slots from head to tail around the ring, as counted by update; drawTrail needs
     * more than one.
     */
    private static int segCount = 0;
    /**
     * headIdx is the oldest slot still alive, and tailIdx is the newest point written by moveTo.
     */
    private static int headIdx = 0;
    private static int tailIdx = 0;
    /**
     * Stroke width per slot, widest at the tail and narrowing toward the head.
     */
    private static final int[] segWidth = new int[TRAIL_MAX];

    /**
     * Remaining ticks for each marker; CURSOR_IDLE marks a free slot.
     */
    private static final int[] toastTimer = new int[MAX_TOASTS];
    private static final int[] toastX = new int[MAX_TOASTS];
    private static final int[] toastY = new int[MAX_TOASTS];

    /**
     * Horizontal gap between a marker point and each crosshair half, taken once from the sprite
     * width.
     */
    private static int markerSpan = 0;
    private static Sprite crosshair;

    /**
     * Sentinel for empty slots, unset coordinates and an idle stillCount.
     */
    private static final int CURSOR_IDLE = -9999;

    /**
     * Computed once from the screen size on the first update that has segments, then reused.
     */
    private static int maxWidth = 0;
    private static int minWidth = 0;
    private static int tapered = 0;
    /* internal state */
    private static int lastIndex = 0;
    /**
     * The last three destinations, oldest first; CURSOR_IDLE in the newest entry means no trail is
     * in progress.
     */
    private static final int[] recentX = new int[3];
    private static final int[] recentY = new int[3];
    /**
     * Edge points offset on either side of each trail point, written by update and read by
     * drawTrail.
     */
    private static final int[] rightX = new int[TRAIL_MAX];
    private static final int[] rightY = new int[TRAIL_MAX];
    private static final int[] leftX = new int[TRAIL_MAX];
    private static final int[] leftY = new int[TRAIL_MAX];
    private static final int[] dotKind = new int[TRAIL_MAX];
    /**
     * Trail point coordinates in the ring; CURSOR_IDLE marks an empty slot.
     */
    private static final int[] xBuffer = new int[TRAIL_MAX];
    private static final int[] yBuffer = new int[TRAIL_MAX];
    /**
     * Frames a point is still drawn: set to 8 and decremented once per drawTrail pass.
     */
    private static final int[] dotLife = new int[TRAIL_MAX];
    /**
     * Cursor position that moveTo steps toward dstX/dstY and reports to the game world.
     */
    private static int curX, curY;
    private static int dstX = CURSOR_IDLE, dstY = CURSOR_IDLE;
    /**
     * A cursor step covers about 1 << stepShift = 4 units.
     */
    private static int stepShift = 2;
    private static long tickMark = 0;
    /**
     * Milliseconds accumulated between appended points; CURSOR_IDLE means no point has been
     * appended since startTrail.
     */
    private static long stillCount = CURSOR_IDLE;

    /* guards clearTrail against re-entry */
    private static boolean clearing = false;
    /* set when the world reports an event; the next update pauses briefly */
    private static boolean busy = false;

    /**
     * The marker arrays start at 0, which is not the free sentinel, so this reset must run before
     * addMarker or drawMarkers. The sprite and the span are loaded only once.
     */
    public static void init() {
        if (crosshair == null) {
            GameResources.loadSprite(47);
            crosshair = GameResources.sprites[47];
        }

        if (markerSpan == 0) {
            markerSpan = crosshair.getWidth();
        }

        for (int i = 0; i < MAX_TOASTS; i++) {
            toastTimer[i] = CURSOR_IDLE;
            toastX[i] = CURSOR_IDLE;
            toastY[i] = CURSOR_IDLE;
        }
    }

    /**
     * Takes the first free slot and gives it 3 ticks; when all ten slots are busy the marker is
     * dropped.
     */
    public static void addMarker(int pX, int pY) {
        for (int i = 0; i < MAX_TOASTS; i++) {
            if (toastTimer[i] == CURSOR_IDLE) {
                toastTimer[i] = 3;
                toastX[i] = pX;
                toastY[i] = pY;
                break;
            }
        }
    }

    /**
     * Each marker is a crosshair frame to the right of the point and a mirrored copy to the left,
     * both centred vertically, with a small white star drawn on the point.
     */
    public static void drawMarkers(Graphics r) {
        for (int i = 0; i < MAX_TOASTS; i++) {
            if (toastTimer[i] == CURSOR_IDLE) {
                continue;
            }
            crosshair.setFrame(0);
            crosshair.setTransform(0);
            crosshair.setPosition(toastX[i] + markerSpan,
                    toastY[i] - (crosshair.getHeight() >> 1));
            crosshair.paint(r);
            // Transform 2 is the horizontal mirror, so the left half faces the right one.
            crosshair.setTransform(2);
            crosshair.setPosition(toastX[i] - crosshair.getWidth() - markerSpan,
                    toastY[i] - (crosshair.getHeight() >> 1));
            crosshair.paint(r);

            drawCursor(r,
                    crosshair.getWidth() >> 2,
                    crosshair.getHeight() >> 2,
                    toastX[i],
                    toastY[i]);
        }
    }

    /**
     * Draws four white triangles whose bases lie on the horizontal line through the centre: two
     * narrow ones reaching quarterH up and down, and two wide ones reaching half of that. A 32x32
     * sprite gives bases of ±4 and ±8 with tips at ±8 and ±4.
     */
    private static void drawCursor(Graphics g, int quarterW, int quarterH, int cx, int cy) {
        final int SZ = 4;
        int[] hw = new int[SZ];
        int[] hh = new int[SZ];

        hw[0] = quarterW >> 1;
        hh[0] = -quarterH;
        hw[1] = quarterW >> 1;
        hh[1] = quarterH;
        hw[2] = quarterW;
        hh[2] = -(quarterH >> 1);
        hw[3] = quarterW;
        hh[3] = quarterH >> 1;

        g.setColor(0x00FFFFFF);

        for (int i = 0; i < SZ; i++) {
            int ax = cx - hw[i];
            int ay = cy;
            int bx = cx + hw[i];
            int by = cy;
            int ex = cx;
            g.fillTriangle(ex, cy + hh[i], bx, by, ax, ay);
        }
    }

    /**
     * Trims dead points from the head, clears the trail when none remain, and recomputes widths
     * and edge points for the live span.
     */
    public static void update() {
        if (active) {
            boolean foundLive = false;
            int j = headIdx;
            // Scans forward from the head for the first live point. If it reaches the tail without
            // finding one, the whole trail is cleared.
            do {
                if (dotLife[j] > 0) {
                    foundLive = true;
                    headIdx = j;
                } else if (j == tailIdx) {
                    clearTrail();
                    return;
                }
                j++;
                if (j >= TRAIL_MAX) {
                    j = 0;
                }
            } while (active && !foundLive);
        }

        if (active) {
            // Counts slots around the ring; for example, head 48 and tail 2 give 50 - 48 + 2 = 4.
            if (headIdx > tailIdx) {
                segCount = TRAIL_MAX - headIdx + tailIdx;
            } else {
                segCount = tailIdx - headIdx;
            }

            if (segCount > 0) {
                for (int i = 0; i < 10; i++) {
                    segWidth[i] = 0;
                }

                // A 240x400 screen gives 400/48 = 8, plus 2 because it is narrower than 320, so
                // 10; minWidth is then 10 >> 2 = 2. A 360x640 screen gets 13 with no bonus.
                if (maxWidth == 0) {
                    maxWidth = MainCanvas.screenHeight / 48;
                    if (MainCanvas.screenWidth < 480 || MainCanvas.screenHeight < 640) {
                        if (MainCanvas.screenWidth == 480 && MainCanvas.screenHeight == 320) {
                            maxWidth += 2;
                        } else if (MainCanvas.screenWidth < 360 || MainCanvas.screenHeight < 640) {
                            if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
                                maxWidth += 1;
                            } else {
                                maxWidth += 2;
                            }
                        }
                    }
                    minWidth = maxWidth >> 2;
                    if (minWidth < 2) {
                        minWidth = 2;
                    }
                }

                tapered = 1;
                // The step is spread over at least two segments and is never below 1. With widths
                // 10 and 2 and four segments, it is 8/4 = 2.
                int n = (segCount < 2 ? 2 : segCount);
                tapered = (maxWidth - minWidth) / n;
                if (tapered < 1) {
                    tapered = 1;
                }

                // Walks backward from tail to head, so the newest point gets the full width. Four
                // segments give widths 10, 8, 6, 4 and 2.
                int w = maxWidth;
                int k = tailIdx + 1;
                do {
                    k--;
                    if (k < 0) {
                        k = TRAIL_MAX - 1;
                    }
                    segWidth[k] = w;
                    if (w > minWidth) {
                        w -= tapered;
                        if (w < minWidth) {
                            w = minWidth;
                        }
                    }
                    if (!active) {
                        break;
                    }
                } while (k != headIdx);
            }
        }

        if (active) {
            int m = headIdx;
            do {
                int nxt = m + 1;
                if (nxt >= TRAIL_MAX) {
                    nxt = 0;
                }
                // Only pairs where both points are set and the earlier one is alive get edges; the
                // edges are stored on the later point.
                if (xBuffer[m] != CURSOR_IDLE && yBuffer[m] != CURSOR_IDLE
                        && xBuffer[nxt] != CURSOR_IDLE && yBuffer[nxt] != CURSOR_IDLE
                        && dotLife[m] > 0) {
                    int segW = segWidth[m];
                    int fromK = nxt;
                    int toK = m;
                    int deltaX = xBuffer[fromK] - xBuffer[toK];
                    int deltaY = yBuffer[fromK] - yBuffer[toK];
                    // The offset is the segment's perpendicular scaled to half the width. A
                    // segment of (10, 0) with width 10 gives wd 0.5, an offset of (0, 5), and
                    // edges 5 units above and below the point. When two points coincide, the
                    // length is 0 and the offsets become NaN, which cast to 0, so both edges
                    // collapse onto the point.
                    double segLen = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    double wd = (double) segW / (segLen * 2.0);
                    double dx = -wd * deltaY;
                    double dy = wd * deltaX;
                    // Rounds half away from zero before truncating, so 5.0 becomes 5.5 and then 5.
                    dx += (dx > 0) ? 0.5 : -0.5;
                    dy += (dy > 0) ? 0.5 : -0.5;
                    int ox = (int) dx;
                    int oy = (int) dy;
                    leftX[fromK] = xBuffer[fromK] - ox;
                    leftY[fromK] = yBuffer[fromK] - oy;
                    rightX[fromK] = xBuffer[fromK] + ox;
                    rightY[fromK] = yBuffer[fromK] + oy;
                }
                m++;
                if (m >= TRAIL_MAX) {
                    m = 0;
                }
                if (!active) {
                    break;
                }
            } while (m != tailIdx);
        }

        // After the world reported an event during the last move, this waits one frame time;
        // moveTo ignores input until busy is cleared here.
        if (busy) {
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException ignored) {
            }
            busy = false;
        }
    }

    /**
     * A marker added with 3 ticks is freed on the third call.
     */
    public static void tickMarkers() {
        for (int i = 0; i < MAX_TOASTS; i++) {
            if (toastTimer[i] != CURSOR_IDLE) {
                if (toastTimer[i] > 0) {
                    toastTimer[i]--;
                }
                if (toastTimer[i] == 0) {
                    toastTimer[i] = CURSOR_IDLE;
                    toastX[i] = CURSOR_IDLE;
                    toastY[i] = CURSOR_IDLE;
                }
            }
        }
    }

    /**
     * Draws from the head up to the slot before the tail, in one of four colours chosen by
     * palette. Each drawn segment consumes one frame of its earlier point's life.
     */
    public static void drawTrail(Graphics r, int palette) {
        if (!active || segCount <= 1) {
            return;
        }

        int g = headIdx;
        int lastSeg = tailIdx - 1;
        if (lastSeg < 0) {
            lastSeg = TRAIL_MAX - 1;
        }

        final int SLOT_BODY = 0;
        final int SLOT_HEAD = 1;
        final int SLOT_TAIL = 2;

        do {
            int h = g + 1;
            if (h >= TRAIL_MAX) {
                h = 0;
            }
            if (xBuffer[g] != CURSOR_IDLE && yBuffer[g] != CURSOR_IDLE
                    && xBuffer[h] != CURSOR_IDLE && yBuffer[h] != CURSOR_IDLE
                    && dotLife[g] > 0) {
                int flag = SLOT_BODY;
                dotLife[g]--;

                // The oldest segment tapers to a point at its start, and the segment into the
                // newest point tapers to that point. All others are filled quads.
                if (g == headIdx) {
                    flag = (segCount >= 2) ? SLOT_HEAD : SLOT_TAIL;
                } else if (g == lastSeg) {
                    flag = SLOT_TAIL;
                }

                int fromG = g;
                int toG = h;

                if (palette == 1) {
                    r.setColor(0x0000FFFF);
                } else if (palette == 2) {
                    r.setColor(0x00FF00FF);
                } else if (palette == 3) {
                    r.setColor(0x00FFFF00);
                } else {
                    r.setColor(0x00FFFFFF);
                }

                switch (flag) {
                    case SLOT_BODY: {
                        // All four triangles of the quad are filled, covering it whichever way the
                        // edge points are ordered.
                        r.fillTriangle(leftX[fromG], leftY[fromG], rightX[fromG], rightY[fromG], leftX[toG], leftY[toG]);
                        r.fillTriangle(leftX[fromG], leftY[fromG], rightX[fromG], rightY[fromG], rightX[toG], rightY[toG]);
                        r.fillTriangle(leftX[fromG], leftY[fromG], leftX[toG], leftY[toG], rightX[toG], rightY[toG]);
                        r.fillTriangle(rightX[fromG], rightY[fromG], leftX[toG], leftY[toG], rightX[toG], rightY[toG]);
                        break;
                    }
                    case SLOT_HEAD: {
                        r.fillTriangle(xBuffer[fromG], yBuffer[fromG], leftX[toG], leftY[toG], rightX[toG], rightY[toG]);
                        break;
                    }
                    case SLOT_TAIL: {
                        r.fillTriangle(leftX[fromG], leftY[fromG], rightX[fromG], rightY[fromG], xBuffer[toG], yBuffer[toG]);
                        break;
                    }
                }
            }

            g = h;
            if (g >= TRAIL_MAX) {
                g = 0;
            }
        } while (active && g != tailIdx);
    }

    /**
     * Resets the ring slots and indices to empty. The recent history, the markers and the widths
     * are left as they are.
     */
    public static void clearTrail() {
        if (clearing) {
            return;
        }
        clearing = true;
        active = false;
        for (int i = 0; i < TRAIL_MAX; i++) {
            xBuffer[i] = CURSOR_IDLE;
            yBuffer[i] = CURSOR_IDLE;
            dotKind[i] = CURSOR_IDLE;
            dotLife[i] = CURSOR_IDLE;
            leftX[i] = CURSOR_IDLE;
            leftY[i] = CURSOR_IDLE;
            rightX[i] = CURSOR_IDLE;
            rightY[i] = CURSOR_IDLE;
        }
        lastIndex = 0;
        headIdx = 0;
        tailIdx = 0;
        clearing = false;
    }

    /**
     * If the world raised its event flag, the flag is consumed here and busy pauses further trail
     * input.
     */
    private static void sendPosition() {
        GameWorld.handleTouch(curX, curY);
        if (GameWorld.eventFlag) {
            GameWorld.eventFlag = false;
            busy = true;
        }
    }

    /**
     * lastIndex is 0 after clearTrail, so a new trail always starts at slot 0 with life 8. Only
     * the newest history entry is set, so no direction exists yet.
     */
    public static void startTrail(int pX, int pY) {
        clearTrail();
        recentX[0] = CURSOR_IDLE;
        recentY[0] = CURSOR_IDLE;
        recentX[1] = CURSOR_IDLE;
        recentY[1] = CURSOR_IDLE;
        recentX[2] = pX;
        recentY[2] = pY;
        dstX = curX = pX;
        dstY = curY = pY;
        xBuffer[lastIndex] = curX;
        yBuffer[lastIndex] = curY;
        dotKind[lastIndex] = 2;
        dotLife[lastIndex] = 8;
        headIdx = 0;
        tailIdx = 0;
        segCount = 0;
        active = true;
        tickMark = 0;
        stillCount = CURSOR_IDLE;
    }

    /**
     * Appends destX/destY as a new trail point, then steps the cursor there and reports each step
     * unless skipAnim is set. Calls are dropped while busy, and the first call of a trail starts a
     * new one instead.
     */
    public static void moveTo(int destX, int destY, boolean skipAnim, int pal) {
        if (busy) {
            return;
        }
        if (recentX[2] == CURSOR_IDLE || recentY[2] == CURSOR_IDLE || !active) {
            startTrail(destX, destY);
            return;
        }

        // A point is appended on the first call and whenever time has passed since the previous
        // append. The call right after an append only adds the elapsed time, leaves dstX/dstY
        // unchanged and so reports the cursor where it already stands.
        if (stillCount == CURSOR_IDLE || stillCount > 0) {
            if (lastIndex > 3) {
                // Shifts the history only after more than three points have been appended.
                recentX[0] = recentX[1];
                recentY[0] = recentY[1];
                recentX[1] = recentX[2];
                recentY[1] = recentY[2];
                recentX[2] = destX;
                recentY[2] = destY;

                if (recentX[0] != CURSOR_IDLE) {
                    int distA = recentX[1] - recentX[0];
                    int distB = recentY[1] - recentY[0];
                    int distC = recentX[2] - recentX[1];
                    int distD = recentY[2] - recentY[1];
                    if (distA < 0) {
                        distA = -distA;
                    }
                    if (distB < 0) {
                        distB = -distB;
                    }
                    if (distC < 0) {
                        distC = -distC;
                    }
                    if (distD < 0) {
                        distD = -distD;
                    }
                }
            }

            dstX = destX;
            dstY = destY;
            // The newest point becomes the tail, wrapping from slot 49 to slot 0.
            lastIndex++;
            lastIndex %= TRAIL_MAX;
            tailIdx = lastIndex;
            xBuffer[lastIndex] = destX;
            yBuffer[lastIndex] = destY;
            dotKind[lastIndex] = 2;
            dotLife[lastIndex] = 8;

            int burstX = destX;
            int burstY = destY;
            int burstOpt = 1;
            int burstColor = 0;

            if (pal == 1) {
                burstColor = 0x0000FFFF;
            } else if (pal == 2) {
                burstColor = 0x00FF00FF;
            } else if (pal == 3) {
                burstColor = 0x00FFFF00;
            } else {
                burstOpt = 0;
            }

            // Particles appear only for palettes 1 to 3. Their scale follows the screen height,
            // for example 15 for a height of 400.
            if (burstOpt != 0) {
                final int PARTICLE_SCALE;
                if (MainCanvas.screenHeight >= 800) {
                    PARTICLE_SCALE = 30;
                } else if (MainCanvas.screenHeight >= 640) {
                    PARTICLE_SCALE = 25;
                } else if (MainCanvas.screenHeight >= 480) {
                    PARTICLE_SCALE = 20;
                } else if (MainCanvas.screenHeight >= 320) {
                    PARTICLE_SCALE = 15;
                } else {
                    PARTICLE_SCALE = 10;
                }

                int bursts = 5;
                for (int b = 0; b < bursts; b++) {
                    Particles.spawnBlock(burstX, burstY,
                            Rng.randomSigned(PARTICLE_SCALE),
                            Rng.randomSigned(PARTICLE_SCALE),
                            0, 1, burstColor, 10 + Rng.randomInt(10));
                }
            }

            stillCount = 0;
        } else {
            stillCount += System.currentTimeMillis() - tickMark;
        }

        tickMark = System.currentTimeMillis();

        boolean instant = skipAnim;
        if (!instant) {
            sendPosition();
        }

        // Moves the cursor about 4 units per step along an octagonal distance estimate. For a
        // distance of (30, 40), dist is 70 - 15 = 55 and the step is (2, 2). dist is at least the
        // larger axis distance, so it is never zero here, and it never exceeds the sum of both, so
        // at least one step component is non-zero and the loop always advances.
        while (curX != dstX || curY != dstY) {
            int dx = dstX - curX;
            int dy = dstY - curY;
            int stepX = 0;
            int stepY = 0;
            int distA = dstX - curX;
            if (distA < 0) {
                distA = -distA;
            }
            int distB = dstY - curY;
            if (distB < 0) {
                distB = -distB;
            }
            int chebyshev = (distA > distB) ? distB : distA;
            int dist = distA + distB - (chebyshev >> 1);

            if (curX != dstX || curY != dstY) {
                stepX = (dx << stepShift) / dist;
                stepY = (dy << stepShift) / dist;
            }
            curX += stepX;
            curY += stepY;

            // Snaps to the target once both remaining distances fit within one step, so the cursor
            // does not overshoot.
            if (Math.abs(dx) <= Math.abs(stepX) && Math.abs(dy) <= Math.abs(stepY)) {
                curX = dstX;
                curY = dstY;
            }
            if (!instant) {
                sendPosition();
            }
        }
    }

    /**
     * Ends the stroke: the newest point stops being drawn, and the cleared history makes the next
     * moveTo start a fresh trail.
     */
    public static void finishTrail() {
        dotLife[lastIndex] = 0;
        tailIdx = lastIndex;

        for (int i = 0; i < 3; i++) {
            recentX[i] = CURSOR_IDLE;
            recentY[i] = CURSOR_IDLE;
        }
    }

}
