/*
 * Keeps per-level progress in three parallel arrays indexed 0..47 and persists them. The
 * constructor calls reset, so a new instance has every level locked, no score and no star. The
 * accessors do no range check, so an index outside 0..47 throws ArrayIndexOutOfBoundsException.
 */
package sk.minotra.b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * Progress of the 48 levels: locked flag, best score and star per level.
 */
public final class ScoresListener implements Persistable {
    private boolean[] locked = new boolean[48];
    private int[] scores = new int[48];
    private boolean[] stars = new boolean[48];

    public ScoresListener() {
        reset();
    }

    /**
     * Locks every level and clears scores and stars.
     */
    public final void reset() {
        for (int i = 0; i < 48; i++) {
            locked[i] = true;
            scores[i] = 0;
            stars[i] = false;
        }
    }

    public final boolean isLocked(int level) {
        return locked[level];
    }

    public final void unlock(int level) {
        locked[level] = false;
    }

    public final int getScore(int level) {
        return scores[level];
    }

    public final void saveScore(int level, int score) {
        scores[level] = score;
    }

    public final boolean hasStar(int level) {
        return stars[level];
    }

    public final void setStar(int level, boolean star) {
        stars[level] = star;
    }

    public void load(DataInputStream in) throws IOException {
        // Each level takes a boolean, an int and a boolean in turn, in the order save writes them.
        // A stored record shorter than 48 such entries makes the stream throw before the loop
        // ends.
        for (int i = 0; i < 48; i++) {
            locked[i] = in.readBoolean();
            scores[i] = in.readInt();
            stars[i] = in.readBoolean();
        }
    }

    public void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < 48; i++) {
            out.writeBoolean(locked[i]);
            out.writeInt(scores[i]);
            out.writeBoolean(stars[i]);
        }
    }
}
