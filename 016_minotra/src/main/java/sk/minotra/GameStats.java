/*
 * Keeps the player's running statistics in static fields and serializes all of them to a binary
 * stream. recordHit and recordShot raise counters and advance two runs whose best values switch on
 * tier flags at fixed thresholds. addScore keeps score within 0 to 99999, updateBestLevel derives
 * a level from score, and unlockAchievement sets one of ten flags and awards 100 score the first
 * time. save writes a 1 marker and then every field in a fixed order that load reads back; any
 * other marker makes load reset everything. Store slot 1 is opened, used and released by the
 * static helpers.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

public final class GameStats implements Persistable {

	public static int bestLevel = 0;
	public static int score = 0;
	public static int tapCount = 0;
	public static int hitCount = 0;
	public static int missCount = 0;
	public static int shotCount = 0;
	public static int bestStreak = 0;
	/**
	 * Current run of recordShot calls, cleared by resetCombo; bestCombo keeps its highest value
	 * and drives the combo tier flags.
	 */
	private static int comboStreak = 0;
	private static int bestCombo = 0;
	/**
	 * Same pattern for recordHit: streakB is the current run, cleared by resetStreakB, and
	 * bestStreakB holds its highest value and drives the streak tier flags.
	 */
	private static int streakB = 0;
	private static int bestStreakB = 0;
	/**
	 * Kept in thousandths: addPoints adds 1000 per whole unit plus a rounded fraction.
	 */
	public static int totalPoints = 0;
	public static boolean achievement10 = false;
	public static boolean achievement9 = false;
	public static boolean achievement8 = false;
	public static boolean achievement7 = false;
	public static boolean achievement6 = false;
	public static boolean achievement5 = false;
	public static boolean achievement4 = false;
	public static boolean achievement3 = false;
	public static boolean achievement2 = false;
	public static boolean achievement1 = false;
	public static boolean comboTier1 = false;
	public static boolean comboTier2 = false;
	public static boolean comboTier3 = false;
	public static boolean comboTier4 = false;
	public static boolean comboTier5 = false;
	public static boolean streakTier1 = false;
	public static boolean streakTier2 = false;
	public static boolean streakTier3 = false;
	/**
	 * Grows only through addStreak and is cleared by resetStreak; bestStreak follows it only when
	 * updateBestStreak is called.
	 */
	private static int streak = 0;
	/**
	 * Read and written through isPaused, setPaused and clearPaused, and saved with the rest.
	 */
	private static boolean enabledFlag = false;

	/**
	 * Both tables must stay ascending, because the tier checks are nested and a higher tier is
	 * tested only after every lower one passes. recordShot reads indices 0 to 4 and recordHit
	 * reads indices 0 to 2.
	 */
	static final byte[] comboThresholds = { 2, 3, 5, 8, 10 };
	static final byte[] streakThresholds = { 2, 3, 5 };

	static {
		new GameStats();
	}

	/**
	 * Reads the fields in the order save writes them. A non-1 marker resets everything, including
	 * best values and unlocked flags, so a blank store starts from zero and false.
	 */
	public final void load(DataInputStream in) throws IOException {
		// a leading 1 marks a stored record, 0 an empty one
		if (in.readInt() == 1) {
			bestLevel = in.readInt();
			score = in.readInt();
			tapCount = in.readInt();
			hitCount = in.readInt();
			missCount = in.readInt();
			shotCount = in.readInt();
			bestStreak = in.readInt();
			comboStreak = in.readInt();
			bestCombo = in.readInt();
			streakB = in.readInt();
			bestStreakB = in.readInt();
			totalPoints = in.readInt();
			achievement10 = in.readBoolean();
			achievement9 = in.readBoolean();
			achievement8 = in.readBoolean();
			achievement7 = in.readBoolean();
			achievement6 = in.readBoolean();
			achievement5 = in.readBoolean();
			achievement4 = in.readBoolean();
			achievement3 = in.readBoolean();
			achievement2 = in.readBoolean();
			achievement1 = in.readBoolean();
			comboTier1 = in.readBoolean();
			comboTier2 = in.readBoolean();
			comboTier3 = in.readBoolean();
			comboTier4 = in.readBoolean();
			comboTier5 = in.readBoolean();
			streakTier1 = in.readBoolean();
			streakTier2 = in.readBoolean();
			streakTier3 = in.readBoolean();
			streak = in.readInt();
			enabledFlag = in.readBoolean();
		} else {
			bestLevel = 0;
			score = 0;
			tapCount = 0;
			hitCount = 0;
			missCount = 0;
			shotCount = 0;
			bestStreak = 0;
			comboStreak = 0;
			bestCombo = 0;
			streakB = 0;
			bestStreakB = 0;
			totalPoints = 0;
			achievement10 = false;
			achievement9 = false;
			achievement8 = false;
			achievement7 = false;
			achievement6 = false;
			achievement5 = false;
			achievement4 = false;
			achievement3 = false;
			achievement2 = false;
			achievement1 = false;
			comboTier1 = false;
			comboTier2 = false;
			comboTier3 = false;
			comboTier4 = false;
			comboTier5 = false;
			streakTier1 = false;
			streakTier2 = false;
			streakTier3 = false;
			streak = 0;
			enabledFlag = false;
		}
	}

	/**
	 * Record size: a 4-byte marker, 12 ints (48 bytes), 18 booleans (18), one more int (4) and one
	 * boolean (1), for 75 bytes in all.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeInt(1);
		out.writeInt(GameStats.bestLevel);
		out.writeInt(GameStats.score);
		out.writeInt(GameStats.tapCount);
		out.writeInt(GameStats.hitCount);
		out.writeInt(GameStats.missCount);
		out.writeInt(GameStats.shotCount);
		out.writeInt(GameStats.bestStreak);
		out.writeInt(GameStats.comboStreak);
		out.writeInt(GameStats.bestCombo);
		out.writeInt(GameStats.streakB);
		out.writeInt(GameStats.bestStreakB);
		out.writeInt(GameStats.totalPoints);
		out.writeBoolean(GameStats.achievement10);
		out.writeBoolean(GameStats.achievement9);
		out.writeBoolean(GameStats.achievement8);
		out.writeBoolean(GameStats.achievement7);
		out.writeBoolean(GameStats.achievement6);
		out.writeBoolean(GameStats.achievement5);
		out.writeBoolean(GameStats.achievement4);
		out.writeBoolean(GameStats.achievement3);
		out.writeBoolean(GameStats.achievement2);
		out.writeBoolean(GameStats.achievement1);
		out.writeBoolean(GameStats.comboTier1);
		out.writeBoolean(GameStats.comboTier2);
		out.writeBoolean(GameStats.comboTier3);
		out.writeBoolean(GameStats.comboTier4);
		out.writeBoolean(GameStats.comboTier5);
		out.writeBoolean(GameStats.streakTier1);
		out.writeBoolean(GameStats.streakTier2);
		out.writeBoolean(GameStats.streakTier3);
		out.writeInt(streak);
		out.writeBoolean(enabledFlag);
	}

	public final void writeEmpty(DataOutputStream out) throws IOException {
		out.writeInt(0);
	}

	/**
	 * Calls save() on slot 1 after creating it when exists() reports false, then releases it.
	 * pauseTimer differs only in calling load().
	 */
	public static void resumeTimer() {
		StorageManager.loadStore(1);
		if (!StorageManager.stores[1].exists()) {
			StorageManager.stores[1].create();
		}
		StorageManager.stores[1].save();
		StorageManager.releaseStore(1);
	}

	public static void pauseTimer() {
		StorageManager.loadStore(1);
		if (!StorageManager.stores[1].exists()) {
			StorageManager.stores[1].create();
		}
		StorageManager.stores[1].load();
		StorageManager.releaseStore(1);
	}

	public static void resetStreak() {
		streak = 0;
	}

	public static int getStreak() {
		return streak;
	}

	public static void addStreak(int n) {
		streak += n;
	}

	public static void clearPaused() {
		enabledFlag = false;
	}

	public static boolean isPaused() {
		return enabledFlag;
	}

	public static void setPaused(boolean f) {
		enabledFlag = f;
	}

	/**
	 * Example: n = 2 with scaledFraction = 1499 adds 2000 + 1999 / 1000 = 2001, and with 1500 it
	 * adds 2002, so non-negative fractions round half up. For negative values the integer division
	 * truncates toward zero.
	 */
	public static void addPoints(int n, int scaledFraction) {
		totalPoints += n * 1000 + (scaledFraction + 500) / 1000;
	}

	public static void incrementTaps() {
		tapCount++;
	}

	/**
	 * bestStreakB only rises, and the tier checks run only on a new best. A run reaching 3 sets
	 * streakTier1 and streakTier2, while tier 3 waits for 5. Flags stay true once set.
	 */
	public static void recordHit() {
		hitCount++;

		streakB++;
		if (bestStreakB < streakB) {
			bestStreakB = streakB;
			if (bestStreakB >= streakThresholds[0]) {
				if (!streakTier1) {
					streakTier1 = true;
				}
				if (bestStreakB >= streakThresholds[1]) {
					if (!streakTier2) {
						streakTier2 = true;
					}
					if (bestStreakB >= streakThresholds[2] && !streakTier3) {
						streakTier3 = true;
					}
				}
			}
		}
	}

	public static void recordMiss() {
		missCount++;
	}

	/**
	 * Same scheme with five tiers: a combo of 8 sets comboTier1 through comboTier4, and comboTier5
	 * needs 10.
	 */
	public static void recordShot() {
		shotCount++;

		comboStreak++;
		if (bestCombo < comboStreak) {
			bestCombo = comboStreak;
			if (bestCombo >= comboThresholds[0]) {
				if (!comboTier1) {
					comboTier1 = true;
				}
				if (bestCombo >= comboThresholds[1]) {
					if (!comboTier2) {
						comboTier2 = true;
					}
					if (bestCombo >= comboThresholds[2]) {
						if (!comboTier3) {
							comboTier3 = true;
						}
						if (bestCombo >= comboThresholds[3]) {
							if (!comboTier4) {
								comboTier4 = true;
							}
							if (bestCombo >= comboThresholds[4] && !comboTier5) {
								comboTier5 = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Raises bestStreak to the current streak when the streak is larger; this method never lowers
	 * it.
	 */
	public static void updateBestStreak() {
		if (bestStreak < streak) {
			bestStreak = streak;
		}
	}

	public static void resetCombo() {
		comboStreak = 0;
	}

	public static void resetStreakB() {
		streakB = 0;
	}

	/**
	 * score + n is clamped to 0..99999 after the add; for example, 99950 + 100 gives 99999 and 50
	 * − 80 gives 0.
	 */
	public static void addScore(int n) {
		score += n;
		if (score < 0) {
			score = 0;
		} else if (score > 99999) {
			score = 99999;
		}
	}

	/**
	 * Level is the whole thousands of score, so 25430 gives 25. bestLevel only rises here, and the
	 * cap of 99 also trims any larger value, such as one read back by load.
	 */
	public static void updateBestLevel() {
		int level = score / 1000;
		if (bestLevel < level) {
			bestLevel = level;
		}
		if (bestLevel > 99) {
			bestLevel = 99;
		}
	}

	/**
	 * Ids 1 to 10 each map to one flag, and any other id changes nothing. Only the first unlock of
	 * a flag adds 100 through addScore, so repeat calls with the same id award nothing.
	 */
	public static void unlockAchievement(int id) {
		boolean unlocked = false;
		switch (id) {
		case 1:
			if (!achievement1) {
				achievement1 = true;
				unlocked = true;
			}
			break;
		case 2:
			if (!achievement2) {
				achievement2 = true;
				unlocked = true;
			}
			break;
		case 3:
			if (!achievement3) {
				achievement3 = true;
				unlocked = true;
			}
			break;
		case 4:
			if (!achievement4) {
				achievement4 = true;
				unlocked = true;
			}
			break;
		case 5:
			if (!achievement5) {
				achievement5 = true;
				unlocked = true;
			}
			break;
		case 6:
			if (!achievement6) {
				achievement6 = true;
				unlocked = true;
			}
			break;
		case 7:
			if (!achievement7) {
				achievement7 = true;
				unlocked = true;
			}
			break;
		case 8:
			if (!achievement8) {
				achievement8 = true;
				unlocked = true;
			}
			break;
		case 9:
			if (!achievement9) {
				achievement9 = true;
				unlocked = true;
			}
			break;
		case 10:
			if (!achievement10) {
				achievement10 = true;
				unlocked = true;
			}
			break;
		}
		if (unlocked) {
			addScore(100);
		}
	}
}
