/*
 * Holds three parallel 48-entry arrays indexed by level number and streams them level by level as
 * a boolean lock, an int score and an int star count, so a record is always 48 × 9 = 432 bytes.
 */
package sk.minotra.save;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * A difficulty's progress over its 48 levels: lock, best score and best stars (-1 for none).
 */
public final class Progress implements Persistable {
	private boolean[] locked = new boolean[48];
	private int[] scores = new int[48];
	private int[] bonus = new int[48];

	public Progress() {
		reset();
	}

	/** Only level 0 open, no scores, no stars. */
	public void reset() {
		for (int i = 0; i < 48; i++) {
			locked[i] = i > 0;
			scores[i] = 0;
			bonus[i] = -1;
		}
	}

	public boolean isLocked(int level) {
		// There is no bounds check here: a level outside 0 to 47 throws
		// ArrayIndexOutOfBoundsException.
		return locked[level];
	}

	public void unlock(int level) {
		locked[level] = false;
	}

	public int getScore(int level) {
		return scores[level];
	}

	public void setScore(int level, int score) {
		scores[level] = score;
	}

	public int getBonus(int level) {
		return bonus[level];
	}

	public void setBonus(int level, int stars) {
		bonus[level] = stars;
	}

	public void load(DataInputStream in) throws IOException {
		// load overwrites every entry, so the defaults set by the constructor survive only when no
		// record is read.
		for (int i = 0; i < 48; i++) {
			locked[i] = in.readBoolean();
			scores[i] = in.readInt();
			bonus[i] = in.readInt();
		}
	}

	public void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < 48; i++) {
			out.writeBoolean(locked[i]);
			out.writeInt(scores[i]);
			out.writeInt(bonus[i]);
		}
	}
}
