package sk.minotra.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record that a ConfigFile keeps in the record store.
 */
public interface Persistable {
    public void load(DataInputStream in) throws IOException;

    public void save(DataOutputStream out) throws IOException;

    /**
     * Writes the record's empty form, which ConfigFile.clear stores; a record without one writes
     * nothing.
     */
    public default void writeEmpty(DataOutputStream out) throws IOException {
    }
}
