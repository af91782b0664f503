/*
 * Keeps one card pile as a doubly linked list threaded through the shared SolitaireGame.nextCard
 * and prevCard arrays, storing only the head, the tail and the counts here. Each card index also
 * keys SolitaireGame.rankColors, whose low bits hold rank and suit and whose upper 16 bits this
 * class reuses for layout offsets. The mutators (push, pop, pushRun, popRun, setRearCount, reset)
 * mark the pile dirty, and refresh then recomputes the movable top run and the cursor. canAccept
 * tests a drop against rule bits in flags. paint first writes each card's offset into rankColors,
 * then reads it back to draw, and records the lastX/lastY and anchor positions that paintFrame and
 * refresh use afterwards.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ItemStack {
    /**
     * Selects special cases: kind 2 clamps visibleLimit in refresh, and kinds 1 and 3 choose the
     * empty-pile marker in paint.
     */
    public int kind;
    /**
     * Passed to maxMovableCards and compared with SolitaireGame.hintY2 in paint.
     */
    private int ownerId;
    public int firstIndex;
    public int secondIndex;
    public int thirdIndex;
    public int fourthIndex;
    public int frameIndex;
    /**
     * leadingCount plus trailingCount equals size, and the leading cards are the first
     * leadingCount nodes counted from the head; in the 0x18 layouts paint draws them with value 0
     * instead of their rankColors entry.
     */
    public int leadingCount;
    public int trailingCount;
    public int size;
    /**
     * Both ends are card indices into the shared link arrays, and both are -1 when the pile is
     * empty.
     */
    public int headIndex;
    public int tailIndex;
    public int flags;
    /**
     * Stays 0 until configure is called, and canAccept rejects any drop that would push size past
     * it, so an unconfigured pile accepts nothing.
     */
    private int capacity;

    public ItemStack(int ownerId) {
   
    // dirty starts true so the first refresh computes extraCount and cursor; flags, capacity and
    // the base coordinates stay 0 until configure and setBase are called.
    this.kind = 0;
    this.ownerId = ownerId;
    this.leadingCount = 0;
    this.trailingCount = 0;
    this.size = 0;
    this.highlight = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.firstIndex = -1;
    this.secondIndex = -1;
    this.thirdIndex = -1;
    this.fourthIndex = -1;
    this.headIndex = -1;
    this.tailIndex = -1;
    this.dirty = true;
    }

    public final void configure(int kind, int flags, int capacity) {
        this.kind = kind;
        this.flags = flags;
        this.capacity = capacity;
    }

    /**
     * Clears the counts and ends without touching the link arrays or rankColors, then moves
     * lastX/lastY and cursor back to the base point set by setBase.
     */
    public final void reset() {
        this.leadingCount = 0;
        this.trailingCount = 0;
        this.size = 0;
        this.headIndex = -1;
        this.tailIndex = -1;
        this.extraCount = 0;
        this.hasExtra = 0;
        this.highlight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.lastX = this.baseX;
        this.lastY = this.baseY;
        this.cursor = this.lastY;
        this.dirty = true;
    }

    /**
     * paint positions everything relative to baseX/baseY, and viewMode picks its layout branch, so
     * this must run before the first paint.
     */
    public final void setBase(int baseX, int baseY, int viewMode) {
        this.baseX = baseX;
        this.lastX = baseX;
        this.baseY = baseY;
        this.lastY = baseY;
        this.cursor = this.lastY;
        this.viewMode = viewMode;
    }

    /**
     * Appends at the tail whatever the leading flag says; since paint treats the first
     * leadingCount nodes as leading, leading cards must be pushed before trailing ones for the
     * split to line up.
     */
    public final void push(int index, boolean leading) {
        if (this.size == 0) {
            this.headIndex = index;
            this.tailIndex = index;
            // First node: both links are cleared, so the list is a single node.
            SolitaireGame.nextCard[index] = -1;
            SolitaireGame.prevCard[index] = -1;
        } else {
            SolitaireGame.nextCard[this.tailIndex] = index;
            SolitaireGame.prevCard[index] = this.tailIndex;
            SolitaireGame.nextCard[index] = -1;
            this.tailIndex = index;
        }
        if (leading) {
            this.leadingCount++;
        } else {
            this.trailingCount++;
        }
        this.size++;
        this.dirty = true;
    }

    /**
     * Returns the tail index, or -1 on an empty pile. The removed card comes off trailingCount
     * while any remain and off leadingCount otherwise; for example, leading 2 and trailing 0
     * becomes leading 1.
     */
    public final int pop() {
        if (this.size <= 0) {
            return -1;
        }
        int popped = this.tailIndex;
        if (this.size == 1) {
            this.headIndex = -1;
            this.tailIndex = -1;
        } else {
            this.tailIndex = SolitaireGame.prevCard[popped];
            SolitaireGame.nextCard[this.tailIndex] = -1;
        }
        this.size--;
        if (this.trailingCount > 0) {
            this.trailingCount--;
        } else {
            this.leadingCount--;
        }
        // Both links of the removed card are cleared so it can be pushed onto another pile as a
        // lone node.
        SolitaireGame.prevCard[popped] = -1;
        SolitaireGame.nextCard[popped] = -1;
        this.dirty = true;
        return popped;
    }

    /**
     * Attaches a run of count cards already chained by nextCard, starting at index, such as the
     * value popRun returns. Only the run's first prev link and its last next link are rewritten,
     * and the tail is found by walking count-1 steps along the chain, so count must be at least 1
     * and the chain at least that long.
     */
    public final void pushRun(int index, int count, boolean leading) {
        int index2 = index;
        if (this.size == 0) {
            this.headIndex = index2;
            SolitaireGame.prevCard[index2] = -1;
        } else {
            SolitaireGame.nextCard[this.tailIndex] = index2;
            SolitaireGame.prevCard[index2] = this.tailIndex;
        }
        for (int i = 1; i < count; i++) {
            index2 = SolitaireGame.nextCard[index2];
        }
        this.tailIndex = index2;
        SolitaireGame.nextCard[index2] = -1;
        if (leading) {
            this.leadingCount += count;
        } else {
            this.trailingCount += count;
        }
        this.size += count;
        this.dirty = true;
    }
    public int baseX;
    public int baseY;
    public int viewMode;
    public int lastX;
    public int lastY;
    public int anchorX;
    public int anchorY;
    public int visibleLimit;
    public int extraCount;
    public int hasExtra;
    public int layoutFlags;
    private int cursor;
    public int highlight;
    public int offsetX;
    public int offsetY;

    /**
     * Returns the current cursor and, only in the 0x8 layout, moves it on by gapX when forward is
     * true and by stackGap otherwise; in other layouts every call returns the same value until
     * refresh or reset changes it.
     */
    public final int advanceCursor(boolean forward) {
        int result = this.cursor;
        if ((this.viewMode & 0x8) != 0) {
            if (forward) {
                this.cursor += SolitaireGame.gapX;
            } else {
                this.cursor += SolitaireGame.stackGap;
            }
        }
        return result;
    }

    private boolean dirty;

    public final boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Detaches the top count cards and returns the index of the lowest one. The removed cards keep
     * their nextCard links to each other, so pushRun can reattach them as a unit. count must be
     * between 1 and size.
     */
    public final int popRun(int count) {
        int index = this.tailIndex;
        for (int i = 1; i < count; i++) {
            index = SolitaireGame.prevCard[index];
        }
        // The new tail is the card below the run; -1 here means the whole pile was taken.
        this.tailIndex = SolitaireGame.prevCard[index];
        if (this.tailIndex >= 0) {
            SolitaireGame.nextCard[this.tailIndex] = -1;
        }
        // Removed cards come off trailingCount first, and if the run reached into the leading
        // cards, all remaining cards become leading. For example, leading 3, trailing 1 and
        // popRun(2) give trailing -1 and size 2, so leading becomes 2 and trailing 0.
        this.trailingCount -= count;
        this.size -= count;
        if (this.trailingCount < 0) {
            this.leadingCount = this.size;
            this.trailingCount = 0;
        }
        if (this.size == 0) {
            this.headIndex = -1;
            this.tailIndex = -1;
        }
        this.dirty = true;
        return index;
    }

    /**
     * Checks whether a run of length cards whose bottom card is incomingCard may be dropped here;
     * every flag test that is set must pass. Rank is the low byte of rankColors and suit is bits
     * 8-9.
     */
    public final boolean canAccept(int incomingCard, int length) {
        // Bits 0x20000 and 0x40000 block any drop, and 0x10000 allows single cards only.
        if ((this.flags & 0x60000) != 0) {
            return false;
        }
        if ((this.flags & 0x10000) != 0 && length > 1) {
            return false;
        }
        // Run length is limited by SolitaireGame.maxMovableCards for this owner. Whether flag 0x4 is set
        // is passed along as a boolean.
        if ((this.flags & 0x80000) != 0 && length > SolitaireGame.maxMovableCards(this.ownerId, (this.flags & 0x4) == 0)) {
            return false;
        }
        // With capacity 13 and size 11, a run of 3 fails because 14 > 13.
        if (this.size + length > this.capacity) {
            return false;
        }
        int rankA = SolitaireGame.rankColors[incomingCard] & 0xff;
        int suitA = (SolitaireGame.rankColors[incomingCard] >> 8) & 0x3;
        // On an empty pile only the starting rank matters: 0x2 needs rank 1, 0x4 rank 13, 0x8 rank
        // 12 and 0x10 rank 11, while 0x20 refuses every card.
        if (isEmpty()) {
            if ((this.flags & 0x2) != 0 && rankA != 1) {
                return false;
            }
            if ((this.flags & 0x4) != 0 && rankA != 13) {
                return false;
            }
            if ((this.flags & 0x8) != 0 && rankA != 12) {
                return false;
            }
            if ((this.flags & 0x10) != 0 && rankA != 11) {
                return false;
            }
            if ((this.flags & 0x20) != 0) {
                return false;
            }
            return true;
        }
        int rankB = SolitaireGame.rankColors[this.tailIndex] & 0xff;
        int suitB = (SolitaireGame.rankColors[this.tailIndex] >> 8) & 0x3;
        // 0x100 wants the incoming rank one above the tail's, 0x200 one below, and 0x400 either.
        // With 0x800 also set, a difference of 12 passes too, so ranks 1 and 13 may sit on each
        // other.
        if ((this.flags & 0x100) != 0 && rankA != rankB + 1) {
            return false;
        }
        if ((this.flags & 0x200) != 0 && rankA != rankB - 1) {
            return false;
        }
        if ((this.flags & 0x400) != 0) {
            int diff = rankA - rankB;
            if (diff < 0) {
                diff = -diff;
            }
            if ((this.flags & 0x800) != 0) {
                if (diff != 1 && diff != 12) {
                    return false;
                }
            } else if (diff != 1) {
                return false;
            }
        }
        // 0x1000 requires equal suit bits, and 0x2000 requires suit bit 0x2 to differ: suit 1 on
        // suit 2 passes, while suit 0 on suit 1 fails.
        if ((this.flags & 0x1000) != 0 && suitA != suitB) {
            return false;
        }
        if ((this.flags & 0x2000) != 0 && (suitA & 0x2) == (suitB & 0x2)) {
            return false;
        }
        // 0x4000 pairs ranks that sum to 13, for example 6 on 7.
        if ((this.flags & 0x4000) != 0 && rankA + rankB != 13) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless a mutator set dirty. It computes extraCount, the number of top cards
     * counted as one movable run, sets cursor just past the last painted card, and clamps
     * visibleLimit for kind 2.
     */
    public final void refresh() {
        if (!this.dirty) {
            return;
        }
        this.extraCount = 0;
        int i;
        int rankA;
        if (this.trailingCount > 0) {
            // 0x100000 counts only the top card, 0x800000 counts all trailing cards, and 0x200000
            // or 0x400000 walks down to find how many cards stay in sequence.
            if ((this.flags & 0x100000) != 0) {
                this.extraCount = 1;
            } else if ((this.flags & 0x800000) != 0) {
                this.extraCount = this.trailingCount;
            } else if ((this.flags & 0x600000) != 0) {
                // Count how many top cards form a valid run, walking down from the tail
                i = this.tailIndex;
                this.extraCount = 1;
                rankA = SolitaireGame.rankColors[i];
                // Each step compares the upper card (ra, sa) with the one beneath it (rb, sb),
                // using the canAccept rank bits but suit bits 0x200000/0x400000; here 0x400
                // accepts only a difference of 1. With 0x100 set and alternating suits, ranks 5 on
                // 4 on 9 give extraCount 2.
                for (int j = 1; j < this.trailingCount; j++) {
                    int rankB = rankA;
                    i = SolitaireGame.prevCard[i];
                    rankA = SolitaireGame.rankColors[i];
                    int ra = rankB & 0xff;
                    int sa = (rankB >> 8) & 0x3;
                    int rb = rankA & 0xff;
                    int sb = (rankA >> 8) & 0x3;
                    boolean ok = true;
                    if ((this.flags & 0x100) != 0 && ra != rb + 1) {
                        ok = false;
                    }
                    if ((this.flags & 0x200) != 0 && ra != rb - 1) {
                        ok = false;
                    }
                    if ((this.flags & 0x400) != 0) {
                        int diff = ra - rb;
                        if (diff < 0) {
                            diff = -diff;
                        }
                        if (diff != 1) {
                            ok = false;
                        }
                    }
                    if ((this.flags & 0x200000) != 0 && sa != sb) {
                        ok = false;
                    }
                    if ((this.flags & 0x400000) != 0 && (sa & 0x2) == (sb & 0x2)) {
                        ok = false;
                    }
                    if (!ok) {
                        break;
                    }
                    this.extraCount++;
                }
            }
        }
        // cursor starts below lastY, as the last paint left it: by stackGap if trailing cards
        // exist, or by gapX if only leading ones do.
        this.cursor = this.lastY;
        if (this.trailingCount > 0) {
            this.cursor += SolitaireGame.stackGap;
        } else if (this.leadingCount > 0) {
            this.cursor += SolitaireGame.gapX;
        }
        this.hasExtra = this.extraCount > 0 ? 1 : 0;
        // An empty pile makes visibleLimit -1 here.
        if (this.kind == 0x2 && this.visibleLimit >= this.size) {
            this.visibleLimit = this.size - 1;
        }
        this.dirty = false;
    }

    /**
     * Re-splits the pile so the top count cards are trailing, with count clamped to size; for
     * example, size 5 and count 7 give trailing 5 and leading 0.
     */
    public final void setRearCount(int count) {
        this.trailingCount = count;
        if (this.trailingCount > this.size) {
            this.trailingCount = this.size;
        }
        this.leadingCount = this.size - this.trailingCount;
        this.dirty = true;
    }

    /**
     * Runs in two passes. For a visible, non-empty pile in layout 0x20, 0x10 or 0x8, it first
     * stores each card's offset in rankColors, then draws by decoding those offsets.
     */
    public final void paint(Graphics g) {
        int x;
        int y = x = 0;
        if ((this.viewMode & 2) == 0 && !isEmpty()) {
            if ((this.viewMode & 0x20) != 0) {
                int i = this.headIndex;
                // Layout 0x20: the first visibleLimit+1 trailing cards share x 0, and later ones
                // step right by stackGap; visibleLimit 2 puts cards 0-2 at 0 and card 3 at
                // stackGap.
                for (int j = 0; j < this.trailingCount; j++) {
                    encodePosition(i, x, 0);
                    if (j >= this.visibleLimit) {
                        x += SolitaireGame.stackGap;
                    }
                    i = SolitaireGame.nextCard[i];
                }
            } else if ((this.viewMode & 0x10) != 0) {
                int i = this.headIndex;
                for (int k = 0; k < this.size; k++) {
                    encodePosition(i, x, 0);
                    i = SolitaireGame.nextCard[i];
                    // Layout 0x10 fans every card right by gapX - 1.
                    x += SolitaireGame.gapX - 1;
                }
            } else if ((this.viewMode & 0x8) != 0) {
                int i = this.headIndex;
                int spacing = SolitaireGame.stackGap;
                // Layout 0x8: leading cards step down by gapX, then the trailing cards share the
                // height left above the bottom margin.
                for (int k = 0; k < this.leadingCount; k++) {
                    encodePosition(i, 0, y);
                    y += SolitaireGame.gapX;
                    i = SolitaireGame.nextCard[i];
                }
                int remaining = GameScreen.screenHeight - GraphicsResources.sizes_b[5] - this.baseY - y;
                if (this.trailingCount > 0) {
                    // Spacing is capped at stackGap, then raised to at least gapX; for example, 90
                    // pixels for 6 cards gives 15 before the clamps. If gapX exceeds stackGap,
                    // gapX wins.
                    spacing = remaining / this.trailingCount;
                    if (spacing > SolitaireGame.stackGap) {
                        spacing = SolitaireGame.stackGap;
                    }
                    if (spacing < SolitaireGame.gapX) {
                        spacing = SolitaireGame.gapX;
                    }
                }
                for (int k = 0; k < this.trailingCount; k++) {
                    encodePosition(i, 0, y);
                    i = SolitaireGame.nextCard[i];
                    y += spacing;
                    // Adds a gap before the hasExtra selected cards when layoutFlags 0x1 is set.
                    if (k == this.trailingCount - this.hasExtra - 1 && (this.layoutFlags & 0x1) != 0) {
                        y += SolitaireGame.stackGap;
                    }
                }
            }
        }
        int face = 0;
        int drawX = (this.baseX + this.offsetX);
        int drawY = (this.baseY + this.offsetY);
        // These default to the pile's origin plus offset, and the drawing branches move them to
        // where their cards end.
        this.lastX = drawX;
        this.lastY = drawY;
        this.anchorX = drawX;
        this.anchorY = drawY;
        boolean showFace = (this.layoutFlags & 0x2) != 0;
        // viewMode bit 2 hides the pile, but the positions above are still updated.
        if ((this.viewMode & 2) != 0) {
            return;
        }
        if (isEmpty()) {
            Sprite marker;
            // The placeholder image is centred (0x3 is HCENTER | VCENTER) on the pile point
            // shifted by dragOffset. Kind 3 adds marker frame 0 from sprites[12], and kind 1 adds
            // frame 1 on level 0 or 8 and frame 2 otherwise.
            if ((this.viewMode & 0x4) != 0) {
                g.drawImage(GraphicsResources.images[35], drawX + SolitaireGame.dragOffset, drawY, 0x3);
                if (this.kind == 3) {
                    marker = GraphicsResources.sprites[12];
                    marker.setPosition(drawX + SolitaireGame.dragOffset - (marker.getWidth() >> 1), drawY - (marker.getHeight() >> 1));
                    marker.setFrame(0);
                    marker.paint(g);
                } else if (this.kind == 1) {
                    int frame = 0x2;
                    if (SolitaireGame.levelIndex == 8 || SolitaireGame.levelIndex == 0) {
                        frame = 0x1;
                    }
                    marker = GraphicsResources.sprites[12];
                    marker.setPosition(drawX + SolitaireGame.dragOffset - (marker.getWidth() >> 1), drawY - (marker.getHeight() >> 1));
                    marker.setFrame(frame);
                    marker.paint(g);
                }
            }
            if ((this.viewMode & 0x100) != 0) {
                // frameIndex 11 or more picks marker frame frameIndex - 8, so 12 gives frame 4;
                // below 11 no marker is drawn.
                int subrank = this.frameIndex - 0xb;
                if (subrank >= 0) {
                    marker = GraphicsResources.sprites[12];
                    marker.setPosition(drawX + SolitaireGame.dragOffset - (marker.getWidth() >> 1), drawY - (marker.getHeight() >> 1));
                    marker.setFrame(subrank + 0x3);
                    marker.paint(g);
                }
            }
        } else {
            if ((this.viewMode & 0x20) != 0) {
                int i = this.headIndex;
                for (int k = 0; k < this.size; k++) {
                    // Only cards from visibleLimit on, plus the top card, are drawn, at positions
                    // taken from baseX/baseY without offsetX/offsetY.
                    if (!(k < this.visibleLimit) || k == this.size - 1) {
                        int encoded = SolitaireGame.rankColors[i];
                        drawX = this.baseX + decodeX(encoded);
                        drawY = this.baseY + decodeY(encoded);
                        SolitaireGame.drawCard(g, encoded, drawX, drawY);
                        // face records the y of the card SolitaireGame.hintX2 names while
                        // bonusTimer runs; otherwise it stays 0, and only a positive value draws
                        // the frame at the end.
                        if (SolitaireGame.bonusTimer > 0 && SolitaireGame.hintX2 == i) {
                            face = drawY;
                        }
                        if (k == this.size - 1) {
                            if (showFace) {
                                SolitaireGame.drawFace(g, drawX, drawY);
                            }
                            this.lastX = drawX;
                            this.anchorX = drawX;
                        }
                    }
                    i = SolitaireGame.nextCard[i];
                }
            } else if ((this.viewMode & 0x40) != 0) {
                // Layout 0x40 draws visibleLimit cards with value 0, stepping left by gapX, and
                // leaves lastX at the leftmost one.
                for (int k = 0; k < this.visibleLimit; k++) {
                    SolitaireGame.drawCard(g, 0, drawX, drawY);
                    if (k == this.visibleLimit - 1) {
                        this.lastX = drawX;
                        this.anchorX = drawX;
                    }
                    drawX -= SolitaireGame.gapX;
                }
            } else if ((this.viewMode & 0x18) != 0) {
                int i = this.headIndex;
                for (int k = 0; k < this.size; k++) {
                    int encoded = SolitaireGame.rankColors[i];
                    drawX = this.baseX + decodeX(encoded);
                    drawY = this.baseY + decodeY(encoded);
                    if (k < this.leadingCount) {
                        encoded = 0;
                    }
                    SolitaireGame.drawCard(g, encoded, drawX, drawY);
                    if (SolitaireGame.bonusTimer > 0 && SolitaireGame.hintX2 == i) {
                        face = drawY;
                    }
                    // With hasExtra 1 this matches the top card, which becomes the anchor; with
                    // hasExtra 0 it never matches, and the anchor stays at the origin.
                    if (k == this.size - this.hasExtra) {
                        this.anchorX = drawX;
                        this.anchorY = drawY;
                    }
                    i = SolitaireGame.nextCard[i];
                }
                this.lastX = drawX;
                this.lastY = drawY;
                if (this.trailingCount > 0 && showFace) {
                    SolitaireGame.drawFace(g, drawX, drawY);
                }
            } else {
                // Other layouts show only the top card, or value 0 when there are no trailing
                // cards; a non-zero highlight draws it with drawCardSlide instead.
                int card = 0;
                if (this.trailingCount > 0) {
                    card = SolitaireGame.rankColors[this.tailIndex];
                }
                if (this.highlight != 0) {
                    SolitaireGame.drawCardSlide(g, card, drawX, drawY, this.highlight);
                } else {
                    SolitaireGame.drawCard(g, card, drawX, drawY);
                    if (SolitaireGame.bonusTimer > 0 && SolitaireGame.hintX2 == this.tailIndex) {
                        face = drawY;
                    }
                }
                if (showFace && this.trailingCount > 0) {
                    SolitaireGame.drawFace(g, drawX, drawY);
                }
            }
        }
        if (SolitaireGame.bonusTimer > 0) {
            // When hintY2 equals this pile's ownerId, a face is drawn at the final draw point.
            if (SolitaireGame.hintY2 == this.ownerId) {
                SolitaireGame.drawFace(g, drawX, drawY);
            }
            if (face > 0) {
                paintFrame(g, face);
            }
        }
    }

    // Stores a layout offset in the upper 16 bits; bit 0x8000 marks a horizontal offset
    private static void encodePosition(int cardIndex, int x, int y) {
        // Masking with 0x3fff keeps the rank and suit bits and drops any old offset and marker. A
        // positive y is stored with the marker clear; otherwise x is stored with the marker set,
        // so y 0 becomes horizontal offset 0 and still decodes to (0, 0). A negative x survives
        // because the decoders shift arithmetically.
        int encoded = SolitaireGame.rankColors[cardIndex] & 0x3fff;
        if (y > 0) {
            encoded |= y << 16;
        } else {
            encoded |= (x << 16) | 0x8000;
        }
        SolitaireGame.rankColors[cardIndex] = encoded;
    }

    /**
     * Outlines the whole pile, from baseY down to the last painted card.
     */
    public final void paintAll(Graphics g) {
        paintFrame(g, this.baseY);
    }

    /**
     * Draws a 3-pixel outline in colour 0xf0f080 around the card centred on baseX + dragOffset and
     * drawY, extended by lastX - baseX and lastY - drawY, so the box follows the last paint. Each
     * bar is 1 pixel short at both ends, which leaves the corners open. For example, w 20, h 30,
     * dx 0 and dy 10 give a 20 x 40 box whose top bar starts at x-2 and is 24 pixels long.
     */
    private void paintFrame(Graphics g, int drawY) {
        int w = SolitaireGame.cardWidth;
        int h = SolitaireGame.cardHeight;
        int up = this.baseX;
        int dx = this.lastX - up;
        int dy = this.lastY - drawY;
        g.setColor(0xf0f080);
        int x = up - (w >> 1) + SolitaireGame.dragOffset;
        int y = drawY - (h >> 1);
        int bw = w + dx;
        int bh = h + dy;
        g.fillRect(x - 3 + 1, y - 3, bw + 3 + 3 - 2, 3);
        g.fillRect(x - 3, y - 3 + 1, 3, bh + 3 + 3 - 2);
        g.fillRect(x - 3 + 1, y + bh, bw + 3 + 3 - 2, 3);
        g.fillRect(x + bw, y - 3 + 1, 3, bh + 3 + 3 - 2);
    }

    /**
     * The 0x8000 marker tells which axis the offset belongs to, so each decoder returns 0 for the
     * other axis.
     */
    private static int decodeX(int encoded) {
        if ((encoded & 0x8000) != 0) {
            return encoded >> 16;
        }
        return 0;
    }

    private static int decodeY(int encoded) {
        if ((encoded & 0x8000) == 0) {
            return encoded >> 16;
        }
        return 0;
    }

    /**
     * Writes 29 ints and then the dirty flag, and load reads them back in exactly this order, so
     * the two must change together. Only the head and tail indices are written, not the
     * nextCard/prevCard links between them.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.kind);
        stream.writeInt(this.ownerId);
        stream.writeInt(this.firstIndex);
        stream.writeInt(this.secondIndex);
        stream.writeInt(this.thirdIndex);
        stream.writeInt(this.fourthIndex);
        stream.writeInt(this.frameIndex);
        stream.writeInt(this.leadingCount);
        stream.writeInt(this.trailingCount);
        stream.writeInt(this.size);
        stream.writeInt(this.headIndex);
        stream.writeInt(this.tailIndex);
        stream.writeInt(this.flags);
        stream.writeInt(this.capacity);
        stream.writeInt(this.baseX);
        stream.writeInt(this.baseY);
        stream.writeInt(this.viewMode);
        stream.writeInt(this.lastX);
        stream.writeInt(this.lastY);
        stream.writeInt(this.anchorX);
        stream.writeInt(this.anchorY);
        stream.writeInt(this.visibleLimit);
        stream.writeInt(this.extraCount);
        stream.writeInt(this.hasExtra);
        stream.writeInt(this.layoutFlags);
        stream.writeInt(this.highlight);
        stream.writeInt(this.offsetX);
        stream.writeInt(this.offsetY);
        stream.writeInt(this.cursor);
        stream.writeBoolean(this.dirty);
    }

    public final void load(DataInputStream stream) throws IOException {
        this.kind = stream.readInt();
        this.ownerId = stream.readInt();
        this.firstIndex = stream.readInt();
        this.secondIndex = stream.readInt();
        this.thirdIndex = stream.readInt();
        this.fourthIndex = stream.readInt();
        this.frameIndex = stream.readInt();
        this.leadingCount = stream.readInt();
        this.trailingCount = stream.readInt();
        this.size = stream.readInt();
        this.headIndex = stream.readInt();
        this.tailIndex = stream.readInt();
        this.flags = stream.readInt();
        this.capacity = stream.readInt();
        this.baseX = stream.readInt();
        this.baseY = stream.readInt();
        this.viewMode = stream.readInt();
        this.lastX = stream.readInt();
        this.lastY = stream.readInt();
        this.anchorX = stream.readInt();
        this.anchorY = stream.readInt();
        this.visibleLimit = stream.readInt();
        this.extraCount = stream.readInt();
        this.hasExtra = stream.readInt();
        this.layoutFlags = stream.readInt();
        this.highlight = stream.readInt();
        this.offsetX = stream.readInt();
        this.offsetY = stream.readInt();
        this.cursor = stream.readInt();
        this.dirty = stream.readBoolean();
    }

    /**
     * Leaves every field at its default, so head and tail are 0 rather than -1 and dirty is false
     * until load fills them.
     */
    public ItemStack() {}
}
