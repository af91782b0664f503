/*
 * Builds an id-to-text map once, at construction, from a UTF-8 resource read whole into memory,
 * split into lines and each line at its first tab; get answers lookups from that map. Any
 * exception while reading is printed and leaves only the entries stored before it.
 */
package sk.minotra.text;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import sk.minotra.util.Tokenizer;

/**
 * String table read from a .csr resource: UTF-8 lines "id&lt;TAB&gt;text", where "\n" in the text
 * stands for a line break. An id the table lacks reads as "".
 */
public final class CsrReader {
    /**
     * Keys are Integer ids and values are unescaped texts; a repeated id keeps the later line's
     * text.
     */
    private Hashtable strings = new Hashtable();

    public CsrReader(MIDlet midlet, String path) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            Tokenizer lines = new Tokenizer(new String(bytes.toByteArray(), "UTF-8"), "\n");
            while (lines.hasMore()) {
                String line = lines.nextToken();
                int tab = line.indexOf('\t');
                // A tab at index 0 or no tab at all means there is no id, so the line is skipped.
                if (tab > 0) {
                    strings.put(Integer.valueOf(line.substring(0, tab).trim()), unescape(line.substring(tab + 1)));
                }
            }
        } catch (Exception ex) {
            System.out.println("error: " + ex);
        }
    }

    private static String unescape(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Dropping '\r' removes the carriage return that CRLF line ends leave after splitting
            // on "\n".
            if (c == '\r') {
                continue;
            }
            // The i++ skips the 'n', so a backslash followed by n turns "a\nb" into "a", a line
            // break and "b"; a backslash before any other character is kept.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public final String get(int id) {
        String s = (String) strings.get(Integer.valueOf(id));
        return s == null ? "" : s;
    }
}
