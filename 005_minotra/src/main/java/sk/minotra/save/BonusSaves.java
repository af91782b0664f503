/*
 * Writes the tutorial sessions as an int count followed by each BonusSave in list order.
 */
package sk.minotra.save;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sk.minotra.config.Persistable;

/**
 * The tutorial store's record: a list of BonusSave.
 */
public final class BonusSaves implements Persistable {
	public Vector records = new Vector();

	public void load(DataInputStream in) throws IOException {
		// Clearing first makes a load replace the list rather than append to it; a count of zero
		// or less leaves it empty.
		records.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			BonusSave bo = new BonusSave();
			bo.load(in);
			records.addElement(bo);
		}
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			((BonusSave) records.elementAt(i)).save(out);
		}
	}
}
