/*
 * Holds ten flags as a Persistable record: nine hint flags and a completion flag, all true on a
 * fresh instance. save writes them in field order, one boolean each, and load reads them back in
 * that order. Saving a new instance therefore stores every flag as set, which puts every hint and
 * the ending message back to pending.
 */
package sk.minotra.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * The chef hints still to show (hint0..hint8) and whether the ending message after the last
 * level is still to show. Everything starts pending.
 */
public final class HintData implements Persistable {
    public boolean hint0 = true;
    public boolean hint1 = true;
    public boolean hint2 = true;
    public boolean hint3 = true;
    public boolean hint4 = true;
    public boolean hint5 = true;
    public boolean hint6 = true;
    public boolean hint7 = true;
    public boolean hint8 = true;
    public boolean completion = true;

    /**
     * A new flag has to go at the same place in both load and save. A stored record of ten
     * booleans read by a longer load runs past its end and throws.
     */
    public void load(DataInputStream in) throws IOException {
        hint0 = in.readBoolean();
        hint1 = in.readBoolean();
        hint2 = in.readBoolean();
        hint3 = in.readBoolean();
        hint4 = in.readBoolean();
        hint5 = in.readBoolean();
        hint6 = in.readBoolean();
        hint7 = in.readBoolean();
        hint8 = in.readBoolean();
        completion = in.readBoolean();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeBoolean(hint0);
        out.writeBoolean(hint1);
        out.writeBoolean(hint2);
        out.writeBoolean(hint3);
        out.writeBoolean(hint4);
        out.writeBoolean(hint5);
        out.writeBoolean(hint6);
        out.writeBoolean(hint7);
        out.writeBoolean(hint8);
        out.writeBoolean(completion);
    }
}
