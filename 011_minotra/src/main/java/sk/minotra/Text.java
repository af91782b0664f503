package sk.minotra;

import sk.minotra.text.CsrReader;

/**
 * The string table of the chosen language, read from /lang/&lt;language&gt;/m.csr.
 */
public final class Text {
	/** Code of the chosen language, one of the codes the language screen offers. */
	public static String language = "en";

	public static CsrReader strings = null;

	public static void setLanguage(String code) {
		language = code;
	}

	/**
	 * Reads the table of the current language again.
	 */
	public static void reload() {
		strings = new CsrReader(MainMidlet.instance, "/lang/" + language + "/m.csr");
	}
}
