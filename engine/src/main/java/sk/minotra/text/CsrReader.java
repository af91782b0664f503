package sk.minotra.text;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * String table read from a .csr resource: UTF-8 lines "id&lt;TAB&gt;text", where "\n" in the text
 * stands for a line break. An id the table lacks reads as "".
 */
public final class CsrReader {
    private Hashtable strings = new Hashtable();

    public CsrReader(MIDlet midlet, String path) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(path);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                start = end + 1;
                int tab = line.indexOf('\t');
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
            if (c == '\r') {
                continue;
            }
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
