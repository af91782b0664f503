/*
 * Serializes one shared progress record, the static g, to and from a binary data stream, and opens
 * and releases storage slot 2 through StorageManager. save writes a 1 marker, then 40 ints and 26
 * booleans, then length-prefixed groups of parallel arrays. load must read that exact sequence
 * back, so any field that is added, removed or reordered has to change both methods together.
 * writeEmpty writes only a 0 marker, which load treats as no record and reports through loaded.
 * The static helpers call StorageManager.loadStore(2) before using stores[2] and releaseStore(2)
 * after.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

public final class GameSaver implements Persistable {

	/**
	 * Shared by every instance and by the static helpers. load replaces the fields and arrays of
	 * this one object in place rather than assigning a new object, so any other reference to g
	 * sees the loaded values.
	 */
	public static GameProgress g = new GameProgress();
	/**
	 * Set to true as soon as the 1 marker is read, before the body is parsed, so if a read throws
	 * partway the flag is already true while g holds a mix of new and old values. Any other marker
	 * sets it to false.
	 */
	public static boolean loaded = false;
	
	/**
	 * Reads in the exact order save writes: marker, fixed ints, fixed booleans, then each array
	 * group as a 4-byte count followed by that many entries. Any IOException, including
	 * EOFException when the stream ends early, reaches the caller with g partly filled.
	 */
	public final void load(DataInputStream in) throws IOException {
		// a leading 1 marks a stored record, 0 an empty one
		if (in.readInt() == 1) {
			loaded = true;
			// The 40 ints take a fixed 160 bytes, so with the 4-byte marker the boolean block
			// starts at byte 164 of the record.
			g.int01 = in.readInt();
			g.int02 = in.readInt();
			g.int03 = in.readInt();
			g.int04 = in.readInt();
			g.int05 = in.readInt();
			g.int06 = in.readInt();
			g.int07 = in.readInt();
			g.int08 = in.readInt();
			g.int09 = in.readInt();
			g.int10 = in.readInt();
			g.int11 = in.readInt();
			g.int12 = in.readInt();
			g.int13 = in.readInt();
			g.int14 = in.readInt();
			g.int15 = in.readInt();
			g.int16 = in.readInt();
			g.int17 = in.readInt();
			g.int18 = in.readInt();
			g.int19 = in.readInt();
			g.int20 = in.readInt();
			g.int21 = in.readInt();
			g.int22 = in.readInt();
			g.int23 = in.readInt();
			g.int24 = in.readInt();
			g.int25 = in.readInt();
			g.int26 = in.readInt();
			g.int27 = in.readInt();
			g.int28 = in.readInt();
			g.int29 = in.readInt();
			g.int30 = in.readInt();
			g.int31 = in.readInt();
			g.int32 = in.readInt();
			g.int33 = in.readInt();
			g.int34 = in.readInt();
			g.int35 = in.readInt();
			g.int36 = in.readInt();
			g.int37 = in.readInt();
			g.int38 = in.readInt();
			g.int39 = in.readInt();
			g.int40 = in.readInt();
			// Each boolean is one byte, so the 26 flags end at byte 190, where the first array
			// count begins.
			g.flag01 = in.readBoolean();
			g.flag02 = in.readBoolean();
			g.flag03 = in.readBoolean();
			g.flag04 = in.readBoolean();
			g.flag05 = in.readBoolean();
			g.flag06 = in.readBoolean();
			g.flag07 = in.readBoolean();
			g.flag08 = in.readBoolean();
			g.flag09 = in.readBoolean();
			g.flag10 = in.readBoolean();
			g.flag11 = in.readBoolean();
			g.flag12 = in.readBoolean();
			g.flag13 = in.readBoolean();
			g.flag14 = in.readBoolean();
			g.flag15 = in.readBoolean();
			g.flag16 = in.readBoolean();
			g.flag17 = in.readBoolean();
			g.flag18 = in.readBoolean();
			g.flag19 = in.readBoolean();
			g.flag20 = in.readBoolean();
			g.flag21 = in.readBoolean();
			g.flag22 = in.readBoolean();
			g.flag23 = in.readBoolean();
			g.flag24 = in.readBoolean();
			g.flag25 = in.readBoolean();
			g.flag26 = in.readBoolean();
			// One count sizes both arrays, which are read interleaved as key, value, key, value;
			// with 3 pairs the section takes 4 + 3 × 8 = 28 bytes. A negative count makes the
			// array allocation throw NegativeArraySizeException.
			int size = in.readInt();
			g.pairKeys = new int[size];
			g.pairValues = new int[size];
			for (int i = 0; i < size; i++) {
				g.pairKeys[i] = in.readInt();
				g.pairValues[i] = in.readInt();
			}
			// Four parallel arrays share one count and are read one row of four ints at a time, 16
			// bytes per row.
			size = in.readInt();
			g.quadA = new int[size];
			g.quadB = new int[size];
			g.quadC = new int[size];
			g.quadD = new int[size];
			for (int i = 0; i < size; i++) {
				g.quadA[i] = in.readInt();
				g.quadB[i] = in.readInt();
				g.quadC[i] = in.readInt();
				g.quadD[i] = in.readInt();
			}
			// The single-int lists listA to listD follow one after another, each with its own
			// count and 4 bytes per entry.
			size = in.readInt();
			g.listA = new int[size];
			for (int i = 0; i < size; i++) {
				g.listA[i] = in.readInt();
			}
			size = in.readInt();
			g.listB = new int[size];
			for (int i = 0; i < size; i++) {
				g.listB[i] = in.readInt();
			}
			size = in.readInt();
			g.listC = new int[size];
			for (int i = 0; i < size; i++) {
				g.listC[i] = in.readInt();
			}
			size = in.readInt();
			g.listD = new int[size];
			for (int i = 0; i < size; i++) {
				g.listD[i] = in.readInt();
			}
			// tableA/tableB and then tableC/tableD are read as two separate interleaved pairs,
			// each pair with its own count.
			size = in.readInt();
			g.tableA = new int[size];
			g.tableB = new int[size];
			for (int i = 0; i < size; i++) {
				g.tableA[i] = in.readInt();
				g.tableB[i] = in.readInt();
			}
			size = in.readInt();
			g.tableC = new int[size];
			g.tableD = new int[size];
			for (int i = 0; i < size; i++) {
				g.tableC[i] = in.readInt();
				g.tableD[i] = in.readInt();
			}
			size = in.readInt();
			g.listE = new int[size];
			for (int i = 0; i < size; i++) {
				g.listE[i] = in.readInt();
			}
			size = in.readInt();
			g.listF = new int[size];
			for (int i = 0; i < size; i++) {
				g.listF[i] = in.readInt();
			}
			size = in.readInt();
			g.listG = new int[size];
			for (int i = 0; i < size; i++) {
				g.listG[i] = in.readInt();
			}
			size = in.readInt();
			g.listH = new int[size];
			for (int i = 0; i < size; i++) {
				g.listH[i] = in.readInt();
			}
			size = in.readInt();
			g.listI = new int[size];
			for (int i = 0; i < size; i++) {
				g.listI[i] = in.readInt();
			}
			size = in.readInt();
			g.listJ = new int[size];
			for (int i = 0; i < size; i++) {
				g.listJ[i] = in.readInt();
			}
			// From here on, sections hold single bytes read with readByte, so each entry costs one
			// byte and comes back as a signed value from -128 to 127.
			size = in.readInt();
			g.bytesA = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesA[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesB = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesB[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesC = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesC[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesD = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesD[i] = in.readByte();
			}
			// Five parallel byte arrays share one count and are read one five-byte row at a time;
			// 4 rows take 4 + 20 = 24 bytes.
			size = in.readInt();
			g.quintA = new byte[size];
			g.quintB = new byte[size];
			g.quintC = new byte[size];
			g.quintD = new byte[size];
			g.quintE = new byte[size];
			for (int i = 0; i < size; i++) {
				g.quintA[i] = in.readByte();
				g.quintB[i] = in.readByte();
				g.quintC[i] = in.readByte();
				g.quintD[i] = in.readByte();
				g.quintE[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesE = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesE[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesF = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesF[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesG = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesG[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesH = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesH[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesI = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesI[i] = in.readByte();
			}
			size = in.readInt();
			g.bytesJ = new byte[size];
			for (int i = 0; i < size; i++) {
				g.bytesJ[i] = in.readByte();
			}
		} else {
			// An empty record reads nothing further and leaves every field of g unchanged; only
			// loaded is cleared.
			loaded = false;
		}
	}

	/**
	 * Writes from the static g, not from instance state, so any instance produces the same bytes.
	 * Every array in g must be non-null, since each count is taken from .length.
	 */
	public final void save(DataOutputStream out) throws IOException {
		// The leading 1 lets load parse the rest; any other value makes load stop after the
		// marker.
		out.writeInt(1);
		out.writeInt(GameSaver.g.int01);
		out.writeInt(GameSaver.g.int02);
		out.writeInt(GameSaver.g.int03);
		out.writeInt(GameSaver.g.int04);
		out.writeInt(GameSaver.g.int05);
		out.writeInt(GameSaver.g.int06);
		out.writeInt(GameSaver.g.int07);
		out.writeInt(GameSaver.g.int08);
		out.writeInt(GameSaver.g.int09);
		out.writeInt(GameSaver.g.int10);
		out.writeInt(GameSaver.g.int11);
		out.writeInt(GameSaver.g.int12);
		out.writeInt(GameSaver.g.int13);
		out.writeInt(GameSaver.g.int14);
		out.writeInt(GameSaver.g.int15);
		out.writeInt(GameSaver.g.int16);
		out.writeInt(GameSaver.g.int17);
		out.writeInt(GameSaver.g.int18);
		out.writeInt(GameSaver.g.int19);
		out.writeInt(GameSaver.g.int20);
		out.writeInt(GameSaver.g.int21);
		out.writeInt(GameSaver.g.int22);
		out.writeInt(GameSaver.g.int23);
		out.writeInt(GameSaver.g.int24);
		out.writeInt(GameSaver.g.int25);
		out.writeInt(GameSaver.g.int26);
		out.writeInt(GameSaver.g.int27);
		out.writeInt(GameSaver.g.int28);
		out.writeInt(GameSaver.g.int29);
		out.writeInt(GameSaver.g.int30);
		out.writeInt(GameSaver.g.int31);
		out.writeInt(GameSaver.g.int32);
		out.writeInt(GameSaver.g.int33);
		out.writeInt(GameSaver.g.int34);
		out.writeInt(GameSaver.g.int35);
		out.writeInt(GameSaver.g.int36);
		out.writeInt(GameSaver.g.int37);
		out.writeInt(GameSaver.g.int38);
		out.writeInt(GameSaver.g.int39);
		out.writeInt(GameSaver.g.int40);
		out.writeBoolean(GameSaver.g.flag01);
		out.writeBoolean(GameSaver.g.flag02);
		out.writeBoolean(GameSaver.g.flag03);
		out.writeBoolean(GameSaver.g.flag04);
		out.writeBoolean(GameSaver.g.flag05);
		out.writeBoolean(GameSaver.g.flag06);
		out.writeBoolean(GameSaver.g.flag07);
		out.writeBoolean(GameSaver.g.flag08);
		out.writeBoolean(GameSaver.g.flag09);
		out.writeBoolean(GameSaver.g.flag10);
		out.writeBoolean(GameSaver.g.flag11);
		out.writeBoolean(GameSaver.g.flag12);
		out.writeBoolean(GameSaver.g.flag13);
		out.writeBoolean(GameSaver.g.flag14);
		out.writeBoolean(GameSaver.g.flag15);
		out.writeBoolean(GameSaver.g.flag16);
		out.writeBoolean(GameSaver.g.flag17);
		out.writeBoolean(GameSaver.g.flag18);
		out.writeBoolean(GameSaver.g.flag19);
		out.writeBoolean(GameSaver.g.flag20);
		out.writeBoolean(GameSaver.g.flag21);
		out.writeBoolean(GameSaver.g.flag22);
		out.writeBoolean(GameSaver.g.flag23);
		out.writeBoolean(GameSaver.g.flag24);
		out.writeBoolean(GameSaver.g.flag25);
		out.writeBoolean(GameSaver.g.flag26);
		// The count comes from pairKeys alone, so pairValues must be at least as long or the loop
		// throws ArrayIndexOutOfBoundsException. Any extra pairValues entries are not written.
		out.writeInt(GameSaver.g.pairKeys.length);
		for (int i = 0; i < GameSaver.g.pairKeys.length; i++) {
			out.writeInt(GameSaver.g.pairKeys[i]);
			out.writeInt(GameSaver.g.pairValues[i]);
		}
		// Here the shared count is taken from quadB, so quadA, quadC and quadD must each hold at
		// least quadB.length entries; load then rebuilds all four at exactly that length.
		out.writeInt(GameSaver.g.quadB.length);
		for (int i = 0; i < GameSaver.g.quadB.length; i++) {
			out.writeInt(GameSaver.g.quadA[i]);
			out.writeInt(GameSaver.g.quadB[i]);
			out.writeInt(GameSaver.g.quadC[i]);
			out.writeInt(GameSaver.g.quadD[i]);
		}
		out.writeInt(GameSaver.g.listA.length);
		for (int i = 0; i < GameSaver.g.listA.length; i++) {
			out.writeInt(GameSaver.g.listA[i]);
		}
		out.writeInt(GameSaver.g.listB.length);
		for (int i = 0; i < GameSaver.g.listB.length; i++) {
			out.writeInt(GameSaver.g.listB[i]);
		}
		out.writeInt(GameSaver.g.listC.length);
		for (int i = 0; i < GameSaver.g.listC.length; i++) {
			out.writeInt(GameSaver.g.listC[i]);
		}
		out.writeInt(GameSaver.g.listD.length);
		for (int i = 0; i < GameSaver.g.listD.length; i++) {
			out.writeInt(GameSaver.g.listD[i]);
		}
		// In the same way, tableA.length and tableC.length set the counts for their partner
		// arrays, which must be at least that long.
		out.writeInt(GameSaver.g.tableA.length);
		for (int i = 0; i < GameSaver.g.tableA.length; i++) {
			out.writeInt(GameSaver.g.tableA[i]);
			out.writeInt(GameSaver.g.tableB[i]);
		}
		out.writeInt(GameSaver.g.tableC.length);
		for (int i = 0; i < GameSaver.g.tableC.length; i++) {
			out.writeInt(GameSaver.g.tableC[i]);
			out.writeInt(GameSaver.g.tableD[i]);
		}
		out.writeInt(GameSaver.g.listE.length);
		for (int i = 0; i < GameSaver.g.listE.length; i++) {
			out.writeInt(GameSaver.g.listE[i]);
		}
		out.writeInt(GameSaver.g.listF.length);
		for (int i = 0; i < GameSaver.g.listF.length; i++) {
			out.writeInt(GameSaver.g.listF[i]);
		}
		out.writeInt(GameSaver.g.listG.length);
		for (int i = 0; i < GameSaver.g.listG.length; i++) {
			out.writeInt(GameSaver.g.listG[i]);
		}
		out.writeInt(GameSaver.g.listH.length);
		for (int i = 0; i < GameSaver.g.listH.length; i++) {
			out.writeInt(GameSaver.g.listH[i]);
		}
		out.writeInt(GameSaver.g.listI.length);
		for (int i = 0; i < GameSaver.g.listI.length; i++) {
			out.writeInt(GameSaver.g.listI[i]);
		}
		out.writeInt(GameSaver.g.listJ.length);
		for (int i = 0; i < GameSaver.g.listJ.length; i++) {
			out.writeInt(GameSaver.g.listJ[i]);
		}
		// writeByte stores the low 8 bits of each value, one byte per entry, matching readByte in
		// load.
		out.writeInt(GameSaver.g.bytesA.length);
		for (int i = 0; i < GameSaver.g.bytesA.length; i++) {
			out.writeByte(GameSaver.g.bytesA[i]);
		}
		out.writeInt(GameSaver.g.bytesB.length);
		for (int i = 0; i < GameSaver.g.bytesB.length; i++) {
			out.writeByte(GameSaver.g.bytesB[i]);
		}
		out.writeInt(GameSaver.g.bytesC.length);
		for (int i = 0; i < GameSaver.g.bytesC.length; i++) {
			out.writeByte(GameSaver.g.bytesC[i]);
		}
		out.writeInt(GameSaver.g.bytesD.length);
		for (int i = 0; i < GameSaver.g.bytesD.length; i++) {
			out.writeByte(GameSaver.g.bytesD[i]);
		}
		// The count is taken from quintA, and the other four arrays must be at least that long.
		// Each row is written as five bytes in A to E order.
		out.writeInt(GameSaver.g.quintA.length);
		for (int i = 0; i < GameSaver.g.quintA.length; i++) {
			out.writeByte(GameSaver.g.quintA[i]);
			out.writeByte(GameSaver.g.quintB[i]);
			out.writeByte(GameSaver.g.quintC[i]);
			out.writeByte(GameSaver.g.quintD[i]);
			out.writeByte(GameSaver.g.quintE[i]);
		}
		out.writeInt(GameSaver.g.bytesE.length);
		for (int i = 0; i < GameSaver.g.bytesE.length; i++) {
			out.writeByte(GameSaver.g.bytesE[i]);
		}
		out.writeInt(GameSaver.g.bytesF.length);
		for (int i = 0; i < GameSaver.g.bytesF.length; i++) {
			out.writeByte(GameSaver.g.bytesF[i]);
		}
		out.writeInt(GameSaver.g.bytesG.length);
		for (int i = 0; i < GameSaver.g.bytesG.length; i++) {
			out.writeByte(GameSaver.g.bytesG[i]);
		}
		out.writeInt(GameSaver.g.bytesH.length);
		for (int i = 0; i < GameSaver.g.bytesH.length; i++) {
			out.writeByte(GameSaver.g.bytesH[i]);
		}
		out.writeInt(GameSaver.g.bytesI.length);
		for (int i = 0; i < GameSaver.g.bytesI.length; i++) {
			out.writeByte(GameSaver.g.bytesI[i]);
		}
		out.writeInt(GameSaver.g.bytesJ.length);
		for (int i = 0; i < GameSaver.g.bytesJ.length; i++) {
			out.writeByte(GameSaver.g.bytesJ[i]);
		}
	}

	/**
	 * Writes a bare 4-byte 0 marker and nothing else; load responds by clearing loaded and reading
	 * no further.
	 */
	public final void writeEmpty(DataOutputStream out) throws IOException {
		out.writeInt(0);
	}
	
	/**
	 * Calls save() on slot 2 after creating the slot when exists() reports false, then releases
	 * it. pauseTimer differs only in calling load() instead.
	 */
	public static void resumeTimer() {
		StorageManager.loadStore(2);
		if (!StorageManager.stores[2].exists()) {
			StorageManager.stores[2].create();
		}
		StorageManager.stores[2].save();
		StorageManager.releaseStore(2);
	}

	/**
	 * Calls load() on slot 2, creating the slot first when exists() reports false, then releases
	 * it.
	 */
	public static void pauseTimer() {
		StorageManager.loadStore(2);
		if (!StorageManager.stores[2].exists()) {
			StorageManager.stores[2].create();
		}
		StorageManager.stores[2].load();
		StorageManager.releaseStore(2);
	}

	/**
	 * Deletes slot 2 without an exists() check, inside the same loadStore and releaseStore calls
	 * as the other helpers.
	 */
	public static void resetTimer() {
		StorageManager.loadStore(2);
		StorageManager.stores[2].delete();
		StorageManager.releaseStore(2);
	}
}
