/*
 * Records and draws scrolling trail lines behind a moving rectangle. Points are kept in three
 * pairs of buffers, (0,1), (2,3) and (4,5), and bufferIndex picks the pair that records. Each
 * start call moves recording to the next pair, so up to two older trails keep scrolling and
 * drawing while a new one grows. updatePoints shifts every stored point by the scroll amount and
 * appends the rectangle position while active. updateTime ends recording when the timer runs out.
 * drawTrails renders every buffer, and drawTrailsSimple renders only the even buffers, with the
 * copies chosen by mode.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.util.Rect;

public final class TrailRenderer {
    /**
     * Horizontal distance from a recorded x to each drawn copy of the line; spreadA is used for
     * even buffers and spreadB for odd buffers.
     */
    private int spreadA = 0;
    private int spreadB = 0;
    /**
     * Vertical distance above (A) or below (B) rect.y at which even or odd buffers record their
     * points.
     */
    private int lineOffsetA = 0;
    private int lineOffsetB = 0;
    /**
     * Selects the buffer pair that receives new points: 0 means buffers 0/1, 1 means 2/3 and 2
     * means 4/5.
     */
    private int bufferIndex = 0;
    /**
     * Remaining recording time in milliseconds. It is counted down by updateTime, and active turns
     * false once it reaches zero or below.
     */
    private int timeLeft = 0;
    /**
     * Half the drawn band width in pixels, so a line is 2*lineWidth wide horizontally.
     */
    private int lineWidth = 0;
    /**
     * Number of valid points in each buffer, from 0 to 100. Entries past the count are ignored by
     * drawing and overwritten on the next append.
     */
    private int pointCount0 = 0;
    private int pointCount1 = 0;
    private int pointCount2 = 0;
    private int pointCount3 = 0;
    private int pointCount4 = 0;
    private int pointCount5 = 0;
    /**
     * Parallel x/y arrays hold the buffers. Even-numbered ones take the upper line (leftEnabled)
     * and odd-numbered ones take the lower line (rightEnabled).
     */
    private int[] xs0 = new int[100];
    private int[] ys0 = new int[100];
    private int[] xs1 = new int[100];
    private int[] ys1 = new int[100];
    private int[] xs2 = new int[100];
    private int[] ys2 = new int[100];
    private int[] xs3 = new int[100];
    private int[] ys3 = new int[100];
    private int[] xs4 = new int[100];
    private int[] ys4 = new int[100];
    private int[] xs5 = new int[100];
    private int[] ys5 = new int[100];
    /**
     * True while points are being appended. Drawing of existing points does not depend on it.
     */
    public boolean active = false;
    private boolean leftEnabled = false;
    private boolean rightEnabled = false;
    /**
     * Chooses which copies drawTrailsSimple draws: 0 draws both, 1 only the copy at -spreadA, 2
     * only the copy at +spreadA, and any other value draws nothing.
     */
    private int mode = 0;

    /**
     * Clears all buffers, sets the geometry from the rectangle and screen size, and then starts a
     * trail through trigger unless skipTrigger is set. When a trail starts, startTrail advances
     * bufferIndex, so recording begins in the 2/3 pair and not the 0/1 pair.
     */
    public final void setup(Rect rect, int roll, int type, boolean skipTrigger) {
        if (type == 0) {
            // Example with rect.width 192: width/3 is 64, >>5 is 6 and >>6 is 3. Type 0 gives
            // 70/70, type 1 gives 58/67, type 2 gives 70/73, and any other type gives 67/70.
            this.spreadA = rect.width / 3 + (rect.width >> 5);
            this.spreadB = this.spreadA;
        } else if (type == 1) {
            this.spreadA = rect.width / 3 - (rect.width >> 5);
            this.spreadB = rect.width / 3 + (rect.width >> 6);
        } else if (type == 2) {
            this.spreadA = rect.width / 3 + (rect.width >> 5);
            this.spreadB = rect.width / 3 + (rect.width >> 5) + (rect.width >> 6);
        } else {
            this.spreadA = rect.width / 3 + (rect.width >> 6);
            this.spreadB = rect.width / 3 + (rect.width >> 5);
        }
        // (h>>1)-(h>>2) is about a quarter of the height. For a height of 40 this is 20-10 = 10,
        // and a height of 41 also gives 10.
        this.lineOffsetA = (rect.height >> 1) - (rect.height >> 2);
        this.lineOffsetB = (rect.height >> 1) - (rect.height >> 2);
        this.bufferIndex = 0;
        this.timeLeft = 0;
        // Tiers are checked from largest to smallest, and both dimensions must pass. For example,
        // 360x640 fails the first test and gets 4, while 320x240 fails every test and gets 1.
        if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
            this.lineWidth = 5;
        } else if (MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 480) {
            this.lineWidth = 4;
        } else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
            this.lineWidth = 3;
        } else if (MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
            this.lineWidth = 2;
        } else {
            this.lineWidth = 1;
        }
        this.pointCount0 = 0;
        this.pointCount1 = 0;
        this.pointCount2 = 0;
        this.pointCount3 = 0;
        this.pointCount4 = 0;
        this.pointCount5 = 0;
        // Filling with -1 marks every slot as unused; the counts above already keep the old values
        // from being drawn.
        for (int i = 0; i < 100; ++i) {
            this.xs0[i] = -1;
            this.ys0[i] = -1;
            this.xs1[i] = -1;
            this.ys1[i] = -1;
            this.xs2[i] = -1;
            this.ys2[i] = -1;
            this.xs3[i] = -1;
            this.ys3[i] = -1;
            this.xs4[i] = -1;
            this.ys4[i] = -1;
            this.xs5[i] = -1;
            this.ys5[i] = -1;
        }
        this.active = false;
        this.leftEnabled = false;
        this.rightEnabled = false;
        if (!skipTrigger) {
            this.trigger(roll, type);
        }
    }

    /**
     * Runs once per frame before drawing. It scrolls every buffer, appends the current position to
     * the recording pair, and stops recording at the movement limits.
     */
    public final void updatePoints(Rect rect, int scrollDelta, boolean leftPressed, boolean rightPressed, int position, int minPosition, int maxPosition) {
        if (this.pointCount0 > 0) {
            for (int i = 0; i < this.pointCount0; ++i) {
                TrailRenderer trailRenderer = this;
                trailRenderer.ys0[i] = trailRenderer.ys0[i] + scrollDelta;
            }
            // Points are appended oldest first, so the last index holds the newest point. A buffer
            // is cleared only when even that point has moved below the screen.
            if (this.ys0[this.pointCount0 - 1] > MainCanvas.screenHeight) {
                this.pointCount0 = 0;
            }
        }
        if (this.pointCount1 > 0) {
            for (int i = 0; i < this.pointCount1; ++i) {
                TrailRenderer trailRenderer = this;
                trailRenderer.ys1[i] = trailRenderer.ys1[i] + scrollDelta;
            }
            if (this.ys1[this.pointCount1 - 1] > MainCanvas.screenHeight) {
                this.pointCount1 = 0;
            }
        }
        if (this.pointCount2 > 0) {
            for (int i = 0; i < this.pointCount2; ++i) {
                TrailRenderer trailRenderer = this;
                trailRenderer.ys2[i] = trailRenderer.ys2[i] + scrollDelta;
            }
            if (this.ys2[this.pointCount2 - 1] > MainCanvas.screenHeight) {
                this.pointCount2 = 0;
            }
        }
        if (this.pointCount3 > 0) {
            for (int i = 0; i < this.pointCount3; ++i) {
                TrailRenderer trailRenderer = this;
                trailRenderer.ys3[i] = trailRenderer.ys3[i] + scrollDelta;
            }
            if (this.ys3[this.pointCount3 - 1] > MainCanvas.screenHeight) {
                this.pointCount3 = 0;
            }
        }
        if (this.pointCount4 > 0) {
            for (int i = 0; i < this.pointCount4; ++i) {
                TrailRenderer trailRenderer = this;
                trailRenderer.ys4[i] = trailRenderer.ys4[i] + scrollDelta;
            }
            if (this.ys4[this.pointCount4 - 1] > MainCanvas.screenHeight) {
                this.pointCount4 = 0;
            }
        }
        if (this.pointCount5 > 0) {
            for (int i = 0; i < this.pointCount5; ++i) {
                TrailRenderer trailRenderer = this;
                trailRenderer.ys5[i] = trailRenderer.ys5[i] + scrollDelta;
            }
            if (this.ys5[this.pointCount5 - 1] > MainCanvas.screenHeight) {
                this.pointCount5 = 0;
            }
        }
        // Only the pair chosen by bufferIndex grows, and each buffer stops growing silently at 100
        // points while active stays true.
        if (this.active) {
            if (this.bufferIndex == 0) {
                if (this.leftEnabled && this.pointCount0 < 100) {
                    this.xs0[this.pointCount0] = rect.x;
                    this.ys0[this.pointCount0] = rect.y - this.lineOffsetA;
                    ++this.pointCount0;
                }
                if (this.rightEnabled && this.pointCount1 < 100) {
                    this.xs1[this.pointCount1] = rect.x;
                    this.ys1[this.pointCount1] = rect.y + this.lineOffsetB;
                    ++this.pointCount1;
                }
            } else if (this.bufferIndex == 1) {
                if (this.leftEnabled && this.pointCount2 < 100) {
                    this.xs2[this.pointCount2] = rect.x;
                    this.ys2[this.pointCount2] = rect.y - this.lineOffsetA;
                    ++this.pointCount2;
                }
                if (this.rightEnabled && this.pointCount3 < 100) {
                    this.xs3[this.pointCount3] = rect.x;
                    this.ys3[this.pointCount3] = rect.y + this.lineOffsetB;
                    ++this.pointCount3;
                }
            } else if (this.bufferIndex == 2) {
                if (this.leftEnabled && this.pointCount4 < 100) {
                    this.xs4[this.pointCount4] = rect.x;
                    this.ys4[this.pointCount4] = rect.y - this.lineOffsetA;
                    ++this.pointCount4;
                }
                if (this.rightEnabled && this.pointCount5 < 100) {
                    this.xs5[this.pointCount5] = rect.x;
                    this.ys5[this.pointCount5] = rect.y + this.lineOffsetB;
                    ++this.pointCount5;
                }
            }
        }
        // && binds tighter than ||, so this reads as holding left alone at or below minPosition,
        // or holding right alone at or above maxPosition. Either case ends recording but keeps the
        // recorded points.
        if (leftPressed && !rightPressed && position <= minPosition || rightPressed && !leftPressed && position >= maxPosition) {
            this.active = false;
        }
    }

    /**
     * Counts the timer down while recording. For example, 500 ms with an elapsed time of 16 per
     * call lasts 32 calls, because 500 - 31*16 = 4 is still positive.
     */
    public final void updateTime(long elapsed) {
        if (this.active) {
            // The subtraction runs in long and is cast back to int, so elapsed values beyond the
            // int range wrap.
            this.timeLeft = (int)((long)this.timeLeft - elapsed);
            if (this.timeLeft <= 0) {
                this.active = false;
            }
        }
    }

    /**
     * Starts a trail only when roll is 50 or less. Type 0 records only the odd (lower) line, types
     * 1 and 2 only the even (upper) line, type 3 records both, and any other type records nothing.
     */
    public final void trigger(int roll, int type) {
        if (roll <= 50) {
            int duration = 1;
            // A screen narrower than 320 or shorter than 480 gets duration 2 (1000 ms) instead of
            // duration 1 (500 ms).
            if (MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480) {
                duration = 2;
            }
            if (type == 0) {
                this.startTrail(false, true, duration);
            } else if (type == 1 || type == 2) {
                this.startTrail(true, false, duration);
            } else if (type == 3) {
                this.startTrail(true, true, duration);
            }
        }
    }

    /**
     * Does nothing while a trail is already recording. Otherwise it moves to the next buffer pair,
     * empties it, sets the timer and enables the chosen lines.
     */
    public final void startTrail(boolean left, boolean right, int duration) {
        if (!this.active) {
            // Advancing first means the pair that just finished keeps its points and goes on being
            // drawn. The pair being reused, which is the oldest, is emptied.
            this.swapBuffer();
            if (this.bufferIndex == 0) {
                this.pointCount0 = 0;
                this.pointCount1 = 0;
            } else if (this.bufferIndex == 1) {
                this.pointCount2 = 0;
                this.pointCount3 = 0;
            } else if (this.bufferIndex == 2) {
                this.pointCount4 = 0;
                this.pointCount5 = 0;
            }
            // Duration codes: 2 gives 1000 ms, 1 gives 500 ms, 0 gives 250 ms, and anything else
            // gives 125 ms.
            if (duration == 2) {
                this.timeLeft = 1000;
            } else if (duration == 1) {
                this.timeLeft = 500;
            } else if (duration == 0) {
                this.timeLeft = 250;
            } else {
                this.timeLeft = 125;
            }
            this.leftEnabled = left;
            this.rightEnabled = right;
            this.active = true;
        }
    }

    /**
     * Works like startTrail with the upper line only and a fixed 125 ms timer. It also stores
     * newMode, which decides which copies drawTrailsSimple draws.
     */
    public final void startTrailMode(int newMode) {
        if (!this.active) {
            this.swapBuffer();
            if (this.bufferIndex == 0) {
                this.pointCount0 = 0;
                this.pointCount1 = 0;
            } else if (this.bufferIndex == 1) {
                this.pointCount2 = 0;
                this.pointCount3 = 0;
            } else if (this.bufferIndex == 2) {
                this.pointCount4 = 0;
                this.pointCount5 = 0;
            }
            this.timeLeft = 125;
            this.leftEnabled = true;
            this.rightEnabled = false;
            this.active = true;
            this.mode = newMode;
        }
    }

    // Cycles through buffers 0, 1 and 2.
    private void swapBuffer() {
        this.bufferIndex = (this.bufferIndex + 1) % 3;
    }

    /**
     * Draws each pair of neighbouring points as one band segment, so a buffer with n points gives
     * n-1 segments and a single point draws nothing. Even buffers pass side 0 (spreadA) and odd
     * buffers pass side 1 (spreadB).
     */
    public final void drawTrails(Graphics graphics, int color, int offsetX, int offsetY, int frame) {
        if (this.pointCount0 > 0) {
            for (int i = 0; i < this.pointCount0 - 1; ++i) {
                this.drawTriangles(graphics, 0, this.xs0[i] + offsetX, this.ys0[i] + offsetY, this.xs0[i + 1] + offsetX, this.ys0[i + 1] + offsetY, color, frame);
            }
        }
        if (this.pointCount1 > 0) {
            for (int i = 0; i < this.pointCount1 - 1; ++i) {
                this.drawTriangles(graphics, 1, this.xs1[i] + offsetX, this.ys1[i] + offsetY, this.xs1[i + 1] + offsetX, this.ys1[i + 1] + offsetY, color, frame);
            }
        }
        if (this.pointCount2 > 0) {
            for (int i = 0; i < this.pointCount2 - 1; ++i) {
                this.drawTriangles(graphics, 0, this.xs2[i] + offsetX, this.ys2[i] + offsetY, this.xs2[i + 1] + offsetX, this.ys2[i + 1] + offsetY, color, frame);
            }
        }
        if (this.pointCount3 > 0) {
            for (int i = 0; i < this.pointCount3 - 1; ++i) {
                this.drawTriangles(graphics, 1, this.xs3[i] + offsetX, this.ys3[i] + offsetY, this.xs3[i + 1] + offsetX, this.ys3[i + 1] + offsetY, color, frame);
            }
        }
        if (this.pointCount4 > 0) {
            for (int i = 0; i < this.pointCount4 - 1; ++i) {
                this.drawTriangles(graphics, 0, this.xs4[i] + offsetX, this.ys4[i] + offsetY, this.xs4[i + 1] + offsetX, this.ys4[i + 1] + offsetY, color, frame);
            }
        }
        if (this.pointCount5 > 0) {
            for (int i = 0; i < this.pointCount5 - 1; ++i) {
                this.drawTriangles(graphics, 1, this.xs5[i] + offsetX, this.ys5[i] + offsetY, this.xs5[i + 1] + offsetX, this.ys5[i + 1] + offsetY, color, frame);
            }
        }
    }

    /**
     * Draws only the even buffers in one fixed color. The mode field decides which of the two
     * horizontal copies appear.
     */
    public final void drawTrailsSimple(Graphics graphics, int offsetX, int offsetY, int frame) {
        if (this.pointCount0 > 0) {
            for (int i = 0; i < this.pointCount0 - 1; ++i) {
                this.drawSegment(graphics, this.xs0[i] + offsetX, this.ys0[i] + offsetY, this.xs0[i + 1] + offsetX, this.ys0[i + 1] + offsetY, frame);
            }
        }
        if (this.pointCount2 > 0) {
            for (int i = 0; i < this.pointCount2 - 1; ++i) {
                this.drawSegment(graphics, this.xs2[i] + offsetX, this.ys2[i] + offsetY, this.xs2[i + 1] + offsetX, this.ys2[i + 1] + offsetY, frame);
            }
        }
        if (this.pointCount4 > 0) {
            for (int i = 0; i < this.pointCount4 - 1; ++i) {
                this.drawSegment(graphics, this.xs4[i] + offsetX, this.ys4[i] + offsetY, this.xs4[i + 1] + offsetX, this.ys4[i + 1] + offsetY, frame);
            }
        }
    }

    /**
     * Draws a segment twice, once shifted left and once shifted right of the recorded x by the
     * side's spread. Any color index other than 0, 1 or 2 takes the last fixed color, and any side
     * other than 0 or 1 draws nothing.
     */
    private void drawTriangles(Graphics graphics, int side, int x1, int y1, int x2, int y2, int color, int frame) {
        if (color == 0) {
            graphics.setColor(9209966);
        } else if (color == 1) {
            graphics.setColor(3685954);
        } else if (color == 2) {
            graphics.setColor(8222282);
        } else {
            graphics.setColor(5854534);
        }
        if (side == 0) {
            int leftX1 = x1 - this.spreadA;
            int leftX2 = x2 - this.spreadA;
            // Each point is spread into a horizontal span of ±lineWidth. Both diagonals are
            // filled, so together the four triangles cover the whole quadrilateral between the two
            // spans for any slope.
            graphics.fillTriangle(leftX1 - this.lineWidth, y1, leftX1 + this.lineWidth, y1, leftX2 - this.lineWidth, y2);
            graphics.fillTriangle(leftX1 - this.lineWidth, y1, leftX1 + this.lineWidth, y1, leftX2 + this.lineWidth, y2);
            graphics.fillTriangle(leftX2 - this.lineWidth, y2, leftX2 + this.lineWidth, y2, leftX1 - this.lineWidth, y1);
            graphics.fillTriangle(leftX2 - this.lineWidth, y2, leftX2 + this.lineWidth, y2, leftX1 + this.lineWidth, y1);
            int rightX1 = x1 + this.spreadA;
            int rightX2 = x2 + this.spreadA;
            // On odd frame numbers the right copy moves one pixel, so it shifts back and forth by
            // a pixel from frame to frame.
            if (frame % 2 != 0) {
                ++rightX1;
                ++rightX2;
            }
            graphics.fillTriangle(rightX1 - this.lineWidth, y1, rightX1 + this.lineWidth, y1, rightX2 - this.lineWidth, y2);
            graphics.fillTriangle(rightX1 - this.lineWidth, y1, rightX1 + this.lineWidth, y1, rightX2 + this.lineWidth, y2);
            graphics.fillTriangle(rightX2 - this.lineWidth, y2, rightX2 + this.lineWidth, y2, rightX1 - this.lineWidth, y1);
            graphics.fillTriangle(rightX2 - this.lineWidth, y2, rightX2 + this.lineWidth, y2, rightX1 + this.lineWidth, y1);
        } else if (side == 1) {
            int leftX1 = x1 - this.spreadB;
            int leftX2 = x2 - this.spreadB;
            graphics.fillTriangle(leftX1 - this.lineWidth, y1, leftX1 + this.lineWidth, y1, leftX2 - this.lineWidth, y2);
            graphics.fillTriangle(leftX1 - this.lineWidth, y1, leftX1 + this.lineWidth, y1, leftX2 + this.lineWidth, y2);
            graphics.fillTriangle(leftX2 - this.lineWidth, y2, leftX2 + this.lineWidth, y2, leftX1 - this.lineWidth, y1);
            graphics.fillTriangle(leftX2 - this.lineWidth, y2, leftX2 + this.lineWidth, y2, leftX1 + this.lineWidth, y1);
            int rightX1 = x1 + this.spreadB;
            int rightX2 = x2 + this.spreadB;
            if (frame % 2 != 0) {
                ++rightX1;
                ++rightX2;
            }
            graphics.fillTriangle(rightX1 - this.lineWidth, y1, rightX1 + this.lineWidth, y1, rightX2 - this.lineWidth, y2);
            graphics.fillTriangle(rightX1 - this.lineWidth, y1, rightX1 + this.lineWidth, y1, rightX2 + this.lineWidth, y2);
            graphics.fillTriangle(rightX2 - this.lineWidth, y2, rightX2 + this.lineWidth, y2, rightX1 - this.lineWidth, y1);
            graphics.fillTriangle(rightX2 - this.lineWidth, y2, rightX2 + this.lineWidth, y2, rightX1 + this.lineWidth, y1);
        }
    }

    /**
     * Builds bands the same way as drawTriangles, but always uses spreadA and a single fixed
     * color.
     */
    private void drawSegment(Graphics graphics, int x1, int y1, int x2, int y2, int frame) {
        graphics.setColor(9830424);
        // Modes 0 and 1 draw the copy shifted left by spreadA.
        if (this.mode == 0 || this.mode == 1) {
            int leftX1 = x1 - this.spreadA;
            int leftX2 = x2 - this.spreadA;
            graphics.fillTriangle(leftX1 - this.lineWidth, y1, leftX1 + this.lineWidth, y1, leftX2 - this.lineWidth, y2);
            graphics.fillTriangle(leftX1 - this.lineWidth, y1, leftX1 + this.lineWidth, y1, leftX2 + this.lineWidth, y2);
            graphics.fillTriangle(leftX2 - this.lineWidth, y2, leftX2 + this.lineWidth, y2, leftX1 - this.lineWidth, y1);
            graphics.fillTriangle(leftX2 - this.lineWidth, y2, leftX2 + this.lineWidth, y2, leftX1 + this.lineWidth, y1);
        }
        // Modes 0 and 2 draw the copy shifted right by spreadA, with the same one-pixel shift on
        // odd frames.
        if (this.mode == 0 || this.mode == 2) {
            int rightX1 = x1 + this.spreadA;
            int rightX2 = x2 + this.spreadA;
            if (frame % 2 != 0) {
                ++rightX1;
                ++rightX2;
            }
            graphics.fillTriangle(rightX1 - this.lineWidth, y1, rightX1 + this.lineWidth, y1, rightX2 - this.lineWidth, y2);
            graphics.fillTriangle(rightX1 - this.lineWidth, y1, rightX1 + this.lineWidth, y1, rightX2 + this.lineWidth, y2);
            graphics.fillTriangle(rightX2 - this.lineWidth, y2, rightX2 + this.lineWidth, y2, rightX1 - this.lineWidth, y1);
            graphics.fillTriangle(rightX2 - this.lineWidth, y2, rightX2 + this.lineWidth, y2, rightX1 + this.lineWidth, y1);
        }
    }
}
