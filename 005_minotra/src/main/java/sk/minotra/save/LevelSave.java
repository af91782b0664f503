/*
 * Carries a level session through a record store stream as twenty ints, six length-prefixed arrays
 * and seven booleans, read back in the order they were written. Its four static helpers also serve
 * BonusSave: each array goes out as its int length followed by its elements, so the reader can
 * size the array before filling it.
 */
package sk.minotra.save;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * A level session of modes 0 to 2 as GameScreen saves and restores it.
 */
public final class LevelSave implements Persistable {
	public int level, matchCount, totalPoints, elapsed, timeLimit, tilesLeft, tileCount, phase, comboCount, comboTimer,
			comboMultiplier, resultPhase, levelScore, undosUsed, starsEarned, shownMatches, shownUndos, shownTime,
			shownScore, shownStars;
	public byte[] tileTypes, tileAlive, selectedTypes;
	public int[] matchedPairs, selected, hintTiles;
	public boolean hasNoMoreMoves, noMatchesLeft, hintActive, popupShown, bonusActive, showBest, bestBeaten;

	public void load(DataInputStream in) throws IOException {
		level = in.readInt();
		matchCount = in.readInt();
		totalPoints = in.readInt();
		elapsed = in.readInt();
		timeLimit = in.readInt();
		tilesLeft = in.readInt();
		tileCount = in.readInt();
		phase = in.readInt();
		comboCount = in.readInt();
		comboTimer = in.readInt();
		comboMultiplier = in.readInt();
		resultPhase = in.readInt();
		levelScore = in.readInt();
		undosUsed = in.readInt();
		starsEarned = in.readInt();
		shownMatches = in.readInt();
		shownUndos = in.readInt();
		shownTime = in.readInt();
		shownScore = in.readInt();
		shownStars = in.readInt();
		tileTypes = readBytes(in);
		tileAlive = readBytes(in);
		selectedTypes = readBytes(in);
		matchedPairs = readInts(in);
		selected = readInts(in);
		hintTiles = readInts(in);
		hasNoMoreMoves = in.readBoolean();
		noMatchesLeft = in.readBoolean();
		hintActive = in.readBoolean();
		popupShown = in.readBoolean();
		bonusActive = in.readBoolean();
		showBest = in.readBoolean();
		bestBeaten = in.readBoolean();
	}

	public void save(DataOutputStream out) throws IOException {
		// The order here must match load field for field, because the stream holds values only.
		int[] values = { level, matchCount, totalPoints, elapsed, timeLimit, tilesLeft, tileCount, phase, comboCount,
				comboTimer, comboMultiplier, resultPhase, levelScore, undosUsed, starsEarned, shownMatches, shownUndos,
				shownTime, shownScore, shownStars };
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
		writeBytes(out, tileTypes);
		writeBytes(out, tileAlive);
		writeBytes(out, selectedTypes);
		writeInts(out, matchedPairs);
		writeInts(out, selected);
		writeInts(out, hintTiles);
		out.writeBoolean(hasNoMoreMoves);
		out.writeBoolean(noMatchesLeft);
		out.writeBoolean(hintActive);
		out.writeBoolean(popupShown);
		out.writeBoolean(bonusActive);
		out.writeBoolean(showBest);
		out.writeBoolean(bestBeaten);
	}

	static byte[] readBytes(DataInputStream in) throws IOException {
		// A negative stored length makes this allocation throw NegativeArraySizeException;
		// readFully throws EOFException when fewer bytes remain.
		byte[] a = new byte[in.readInt()];
		in.readFully(a);
		return a;
	}

	static int[] readInts(DataInputStream in) throws IOException {
		// Each element is a four-byte int, so an array of 3 takes 4 + 12 = 16 bytes in the stream.
		int[] a = new int[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	static void writeBytes(DataOutputStream out, byte[] a) throws IOException {
		// A null array throws NullPointerException here, so every array field must be set before
		// save; the array {5, 7} goes out as the int 2 and then the two bytes, six bytes in all.
		out.writeInt(a.length);
		out.write(a);
	}

	static void writeInts(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}
}
