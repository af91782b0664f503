/*
 * Carries one tutorial session through a record store stream: eleven ints, then three byte arrays
 * and three int arrays written by LevelSave's length-prefixed helpers, then three booleans. load
 * reads back in exactly the order save writes, since the stream holds no field names, so a new
 * field has to go in at the same place in both methods.
 */
package sk.minotra.save;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * The tutorial session (mode 3) as GameScreen saves and restores it.
 */
public final class BonusSave implements Persistable {
	public int bonusKind, bonusStep, bonusRemaining, matchCount, elapsed, tilesLeft, tileCount, phase, comboCount,
			comboTimer, comboMultiplier;
	public byte[] tileTypes, tileAlive, selectedTypes;
	public int[] matchedPairs, selected, hintTiles;
	public boolean hintActive, popupShown, bonusActive;

	public void load(DataInputStream in) throws IOException {
		bonusKind = in.readInt();
		bonusStep = in.readInt();
		bonusRemaining = in.readInt();
		matchCount = in.readInt();
		elapsed = in.readInt();
		tilesLeft = in.readInt();
		tileCount = in.readInt();
		phase = in.readInt();
		comboCount = in.readInt();
		comboTimer = in.readInt();
		comboMultiplier = in.readInt();
		tileTypes = LevelSave.readBytes(in);
		tileAlive = LevelSave.readBytes(in);
		selectedTypes = LevelSave.readBytes(in);
		matchedPairs = LevelSave.readInts(in);
		selected = LevelSave.readInts(in);
		hintTiles = LevelSave.readInts(in);
		hintActive = in.readBoolean();
		popupShown = in.readBoolean();
		bonusActive = in.readBoolean();
	}

	public void save(DataOutputStream out) throws IOException {
		// Gathering the ints in one array keeps their write order visibly the same as the reads in
		// load.
		int[] values = { bonusKind, bonusStep, bonusRemaining, matchCount, elapsed, tilesLeft, tileCount, phase,
				comboCount, comboTimer, comboMultiplier };
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
		// Each array must be set before saving, because its length is written first; reading
		// restores a fresh array of that length.
		LevelSave.writeBytes(out, tileTypes);
		LevelSave.writeBytes(out, tileAlive);
		LevelSave.writeBytes(out, selectedTypes);
		LevelSave.writeInts(out, matchedPairs);
		LevelSave.writeInts(out, selected);
		LevelSave.writeInts(out, hintTiles);
		out.writeBoolean(hintActive);
		out.writeBoolean(popupShown);
		out.writeBoolean(bonusActive);
	}
}
