package sk.minotra.save;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * A session store's record: the LevelSave last read or given, or none.
 */
public final class LevelSlot implements Persistable {
	private LevelSave record;

	/** The session read from the store, or null when it holds none. */
	public LevelSave load() {
		return record;
	}

	/** Kept until the store is saved. */
	public void save(LevelSave save) {
		record = save;
	}

	public void load(DataInputStream in) throws IOException {
		record = null;
		if (in.readBoolean()) {
			record = new LevelSave();
			record.load(in);
		}
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeBoolean(record != null);
		if (record != null) {
			record.save(out);
		}
	}
}
