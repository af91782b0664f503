/*
 * Starts one headless MicroEmulator with an in-memory record store before the tests run, so that
 * the engine classes can reach the record store and resources. The tests then check three things:
 * saving and reloading a record through ConfigFile, reading a string table, and word wrapping with
 * a small bitmap font in both TextWrapper and TextBlock.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import sk.minotra.config.ConfigFile;
import sk.minotra.config.Persistable;
import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;
import sk.minotra.text.TextWrapper;
import sk.minotra.util.TextBlock;

public class EngineTest {
    /**
     * save and load must handle the fields in the same order, an int and then a UTF string, or a
     * reload reads wrong values.
     */
    static class Score implements Persistable {
        int best;
        String name = "";

        public void load(DataInputStream in) throws IOException {
            best = in.readInt();
            name = in.readUTF();
        }

        public void save(DataOutputStream out) throws IOException {
            out.writeInt(best);
            out.writeUTF(name);
        }
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "sk.minotra.EngineTestMidlet"});
        // Polls up to 100 times at 50 ms, about five seconds in all, until the MIDlet constructor
        // sets instance, which the string-table test passes to CsrReader.
        for (int i = 0; i < 100 && EngineTestMidlet.instance == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void configFileKeepsTheRecordAcrossInstances() {
        Score saved = new Score();
        saved.best = 7;
        ConfigFile file = new ConfigFile("engine_test.conf", saved);
        assertFalse(file.exists());
        assertFalse(file.load());
        file.create();
        assertTrue(file.exists());
        // Zeroing best first shows that the load below reads 7 back from the stored record rather
        // than keeping the field's value.
        saved.best = 0;
        assertTrue("a new file holds the record as it was", file.load());
        assertEquals(7, saved.best);

        saved.best = 1234;
        saved.name = "Ann";
        assertTrue(file.save());
        // After two saves in a row, a fresh instance reads 99, which shows the second save
        // replaced the first.
        saved.best = 99;
        assertTrue(file.save());

        Score read = new Score();
        assertTrue(new ConfigFile("engine_test.conf", read).load());
        assertEquals(99, read.best);
        assertEquals("Ann", read.name);

        file.delete();
        assertFalse(file.exists());
        // After delete, a new ConfigFile with the same name finds nothing to load.
        assertFalse(new ConfigFile("engine_test.conf", new Score()).load());
    }

    @Test
    public void csrReaderReadsIdsLineBreaksAndUtf8() {
        CsrReader table = new CsrReader(EngineTestMidlet.instance, "/lang/test.csr");
        assertEquals("Play", table.get(1));
        assertEquals("First line\nSecond line", table.get(2));
        assertEquals("Závod", table.get(10));
        assertEquals("", table.get(3));
    }

    /** Glyphs "ab" each 5 wide with 1 pixel spacing: a word of two letters is 12 wide. */
    private static BitmapFont font() {
        return new BitmapFont(Image.createImage(10, 8), "ab".toCharArray(), new short[] {5, 5}, 1, 4);
    }

    @Test
    public void textWrapperWrapsWordsAndKeepsParagraphs() {
        TextWrapper wrapper = new TextWrapper(font());
        // At width 30, "ab ab" fits on the first line but a third 12-wide word does not, and the
        // newline puts "bb" on a line of its own, giving three lines of height 8.
        wrapper.setText("ab ab ab\nbb", 30);
        assertEquals("ab ab", wrapper.getLine(0));
        assertEquals("ab", wrapper.getLine(1));
        assertEquals("bb", wrapper.getLine(2));
        assertEquals(3 * 8, wrapper.getTextHeight());
    }

    @Test
    public void textBlockWrapsWordsWithTheBitmapFont() {
        TextBlock block = new TextBlock(font());
        block.setText("ab ab ab\nbb", 30);
        assertEquals(3, block.getLineCount());
        assertEquals("ab ab", block.getLine(0));
        assertEquals("bb", block.getLine(2));
        assertEquals(3 * 8, block.getTotalHeight());
    }
}
