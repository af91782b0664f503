package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A growing stack of ints, indexed from the bottom. save writes the count and then the values from
 * the bottom up; load reads the same layout back.
 */
public final class IntStack {
	private int[] values = new int[16];
	private int count = 0;

	public final void push(int value) {
		if (count == values.length) {
			int[] grown = new int[count << 1];
			System.arraycopy(values, 0, grown, 0, count);
			values = grown;
		}
		values[count++] = value;
	}

	public final void clear() {
		count = 0;
	}

	public final int size() {
		return count;
	}

	public final int get(int index) {
		return values[index];
	}

	/**
	 * Removes the value at index; the values above it move down one place.
	 */
	public final void remove(int index) {
		System.arraycopy(values, index + 1, values, index, count - index - 1);
		count--;
	}

	public final void load(DataInputStream in) throws IOException {
		count = 0;
		for (int n = in.readInt(); n > 0; n--) {
			push(in.readInt());
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			out.writeInt(values[i]);
		}
	}
}
