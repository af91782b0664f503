/*
 * Reads the mode's whole resource into memory, decodes it as UTF-8 and keeps line number level
 * (counting from 0). It splits that line into byte values, which are taken three at a time into
 * the parallel arrays layers, cols and rows, giving count entries.
 */
package sk.minotra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sk.minotra.util.Tokenizer;

/**
 * One level's layout, read from /levels/&lt;mode&gt;.txt: line n is level n, a list of tiles
 * "layer col row" separated by spaces, col and row in half-tile steps.
 */
public final class LevelData {
	public int count;
	public byte[] layers;
	public byte[] cols;
	public byte[] rows;

	public void load(int mode, int level) throws IOException {
		InputStream in = getClass().getResourceAsStream("/levels/" + mode + ".txt");
		if (in == null) {
			throw new IOException("no levels for mode " + mode);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Keeps reading until read returns 0 or -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		Tokenizer lines = new Tokenizer(new String(bytes.toByteArray(), "UTF-8"), "\n");
		String line = null;
		// Level 2 reads three lines and keeps the last one. If there are too few lines, an
		// IOException is thrown.
		for (int i = 0; i <= level; i++) {
			if (!lines.hasMore()) {
				throw new IOException("no level " + level + " in mode " + mode);
			}
			line = lines.nextToken();
		}
		Tokenizer numbers = new Tokenizer(line.trim(), " ");
		// Every number takes at least one character, so the line's length bounds the number of
		// tokens. A value outside -128 to 127 makes parseByte throw.
		byte[] values = new byte[line.length()];
		int n = 0;
		while (numbers.hasMore()) {
			values[n++] = Byte.parseByte(numbers.nextToken());
		}
		// Values left over past a multiple of three are dropped: 7 numbers give 2 tiles.
		count = n / 3;
		layers = new byte[count];
		cols = new byte[count];
		rows = new byte[count];
		for (int i = 0; i < count; i++) {
			layers[i] = values[i * 3];
			cols[i] = values[i * 3 + 1];
			rows[i] = values[i * 3 + 2];
		}
	}
}
