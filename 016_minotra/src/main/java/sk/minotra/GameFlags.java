/*
 * Keeps one static boolean and reads or writes it as a single boolean through the given data
 * streams, so load and save must keep the same layout.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * The settings record: whether sound is on.
 */
public final class GameFlags implements Persistable {

	/**
	 * Static, so every instance shares this value and any load replaces it for all.
	 */
	public static boolean enabled = false;

	public final void load(DataInputStream in) throws IOException {
		enabled = in.readBoolean();
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeBoolean(enabled);
	}
}
