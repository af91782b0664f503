package sk.minotra.b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * Sound settings: initialized once the sound question is answered (or the player's state is
 * read), soundEnabled for music on or off. The record is the settings store of ConfigStore.
 */
public final class Settings implements Persistable {
    public static boolean initialized = false;
    public static boolean soundEnabled = false;

    public void load(DataInputStream in) throws IOException {
        initialized = in.readBoolean();
        soundEnabled = in.readBoolean();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeBoolean(initialized);
        out.writeBoolean(soundEnabled);
    }
}
