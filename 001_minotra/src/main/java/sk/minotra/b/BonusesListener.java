/*
 * Keeps four unlock flags as a Persistable record. save writes them as four booleans in field
 * order, and load reads them back in that same order. The two methods must change together, or a
 * stored record is read into the wrong flags.
 */
package sk.minotra.b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * Which of the four power-ups (pumpkin, slow motion, double score, freeze) are unlocked.
 */
public final class BonusesListener implements Persistable {
    public boolean unlocked0 = false;
    public boolean unlocked1 = false;
    public boolean unlocked2 = false;
    public boolean unlocked3 = false;

    public void load(DataInputStream in) throws IOException {
        unlocked0 = in.readBoolean();
        unlocked1 = in.readBoolean();
        unlocked2 = in.readBoolean();
        unlocked3 = in.readBoolean();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeBoolean(unlocked0);
        out.writeBoolean(unlocked1);
        out.writeBoolean(unlocked2);
        out.writeBoolean(unlocked3);
    }
}
