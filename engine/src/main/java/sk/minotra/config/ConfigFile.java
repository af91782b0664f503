package sk.minotra.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record store of the given name holding one record, read into and written from a Persistable.
 */
public final class ConfigFile {
    private String name;
    private Persistable record;

    public ConfigFile(String name, Persistable record) {
        this.name = name;
        this.record = record;
    }

    public final boolean exists() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the store with the Persistable's current state as its record, so that a new file reads
     * back as the defaults.
     */
    public final void create() {
        save();
    }

    /**
     * Returns true when a record was read into the Persistable; a missing store or record, or one
     * that fails to read, gives false.
     */
    public final boolean load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            record.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Writes the Persistable as the store's one record, creating the store when it is missing.
     */
    public final boolean save() {
        return write(false);
    }

    /**
     * Writes the Persistable's empty form (writeEmpty) as the store's one record, creating the store
     * when it is missing.
     */
    public final boolean clear() {
        return write(true);
    }

    private boolean write(boolean empty) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (empty) {
                record.writeEmpty(out);
            } else {
                record.save(out);
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(store);
        }
    }

    public final void delete() {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
}
