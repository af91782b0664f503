/*
 * Menu constants: three state codes, and four parallel per-track arrays that hold each track's
 * resource path, flag byte and level byte.
 */
package sk.minotra;

public final class MenuSettings {
	public static int stateOne = 1;
	public static int stateTwo = 2;
	public static int stateThree = 3;

	public static final String[] trackNames = new String[] {
			"/menu.mid",
			"/menu.mid",
			"/menu.mid",
			"/menu.mid"
	};
	public static final byte[] trackFlags = new byte[] {0, 0, 0, 0};
	public static final byte[] trackLevels = new byte[] {4, 4, 4, 4};
}
