/*
 * Keeps the game's saved records as two Persistable objects, Scores and Levels, held in static
 * fields for the whole run. Each is wrapped in a ConfigFile only while its store is open. A caller
 * opens a store, calls load or save on stores[n], then closes it. The in-memory scores and levels
 * stay readable after close.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.ConfigFile;
import sk.minotra.config.Persistable;

/**
 * The game's two record stores: 1 holds the best score and medal per mode (medal 4 is the level
 * medal), 2 the locked state of the 48 levels. open(n) makes stores[n] for the in-memory record,
 * load reads the store into it and save writes it back.
 */
public final class Storage {
    /**
     * Index 0 is never filled by open; only slots 1 and 2 are used.
     */
    public static ConfigFile[] stores = new ConfigFile[3];
    public static Scores scores = new Scores();
    public static Levels levels = new Levels();

    /**
     * Any n other than 1 or 2 leaves the array unchanged.
     */
    public static void open(int n) {
        if (n == 1) {
            stores[1] = new ConfigFile("scoresSlicer5.conf", scores);
        } else if (n == 2) {
            stores[2] = new ConfigFile("levelsSlicer5.conf", levels);
        }
    }

    public static void close(int n) {
        stores[n] = null;
    }

    public static final class Scores implements Persistable {
        private int[] best = new int[5];
        private int[] medals = new int[5];

        public final int getBest(int mode) {
            return best[mode];
        }

        public final void setBest(int mode, int score) {
            best[mode] = score;
        }

        public final int getMedal(int mode) {
            return medals[mode];
        }

        public final void setMedal(int mode, int medal) {
            medals[mode] = medal;
        }

        public final void reset() {
            for (int i = 0; i < 5; i++) {
                best[i] = 0;
                medals[i] = 0;
            }
        }

        /**
         * Reads ten ints as pairs, best then medal for each mode, in the same order save writes
         * them. A shorter stream ends in an EOFException, with the earlier modes already
         * overwritten.
         */
        public final void load(DataInputStream in) throws IOException {
            for (int i = 0; i < 5; i++) {
                best[i] = in.readInt();
                medals[i] = in.readInt();
            }
        }

        public final void save(DataOutputStream out) throws IOException {
            for (int i = 0; i < 5; i++) {
                out.writeInt(best[i]);
                out.writeInt(medals[i]);
            }
        }
    }

    /**
     * Level 0 is open from the start; the others open as they are reached.
     */
    public static final class Levels implements Persistable {
        private boolean[] locked = new boolean[48];

        /**
         * Resetting here gives a fresh object the default lock state, so level 0 is open even when
         * no load succeeds.
         */
        public Levels() {
            reset();
        }

        public final boolean isLocked(int level) {
            return locked[level];
        }

        public final void unlock(int level) {
            locked[level] = false;
        }

        public final void reset() {
            for (int i = 0; i < 48; i++) {
                locked[i] = i != 0;
            }
        }

        public final void load(DataInputStream in) throws IOException {
            for (int i = 0; i < 48; i++) {
                locked[i] = in.readBoolean();
            }
        }

        /**
         * One byte per level, 48 in all, in level order.
         */
        public final void save(DataOutputStream out) throws IOException {
            for (int i = 0; i < 48; i++) {
                out.writeBoolean(locked[i]);
            }
        }
    }
}
