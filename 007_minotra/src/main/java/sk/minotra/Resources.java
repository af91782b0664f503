package sk.minotra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;

/**
 * Static cache of the game's images, sprites, fonts and texts, all loaded by index. A slot stays
 * filled until it is freed; a file that fails to load leaves its slot null.
 */
public final class Resources {
	/**
	 * Image files by index. Image 0 is the picture shown in the wrong orientation; 15 is loaded by
	 * the game but never read, and has no file.
	 */
	private static final String[] IMAGE_FILES = { "/rot.png", "/logo.png", "/title.png",
			"/overlay.png", "/header.png", "/finish.png", "/road1.png", "/road2.png", "/road3.png",
			"/road4.png", "/dot.png", "/price.png", "/corner.png", "/coin_icon.png", "/stripe.png",
			null, "/button.png", "/car1.png", "/car2.png", "/car3.png", "/car4.png", "/track1.png",
			"/track2.png", "/track3.png", "/track4.png" };
	/**
	 * Sprite sheets by index, with their frame columns and rows. Sprite 2 is not used.
	 */
	private static final String[] SPRITE_FILES = { "/lang.png", "/softkeys.png", null,
			"/pedals.png", "/arrows.png", "/brake.png", "/panels.png", "/coin.png", "/player1.png",
			"/player2.png", "/player3.png", "/player4.png", "/rival1.png", "/rival2.png",
			"/rival3.png", "/rival4.png", "/rival5.png", "/rival6.png", "/rival7.png",
			"/walker1.png", "/walker2.png", "/walker3.png", "/debris.png", "/splash.png",
			"/icons.png" };
	private static final int[][] SPRITE_FRAMES = { { 6, 1 }, { 11, 1 }, { 1, 1 }, { 4, 1 },
			{ 2, 1 }, { 2, 1 }, { 2, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 2, 1 },
			{ 2, 1 }, { 2, 1 }, { 8, 1 }, { 4, 1 }, { 3, 1 } };
	/**
	 * The glyph order of both font images, in one row. Every glyph of font n is FONT_WIDTHS[n]
	 * wide, so the image is that times the glyph count wide.
	 */
	private static final String FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			+ "0123456789.,:;!?'\"-+/()%&*\u00c4\u00d6\u00dc\u00df\u00c1\u00c9\u00cd\u00d3\u00da"
			+ "\u00d1\u00c0\u00c8\u00cc\u00d2\u00d9\u00c7\u00c2\u00ca\u00d4\u00c3\u00d5\u00e4\u00f6"
			+ "\u00fc\u00e1\u00e9\u00ed\u00f3\u00fa\u00f1\u00e0\u00e8\u00ec\u00f2\u00f9\u00e7\u00e2"
			+ "\u00ea\u00f4\u00e3\u00f5\u00bf\u00a1";
	private static final int[] FONT_WIDTHS = { 8, 6 };

	public static Image[] images = new Image[IMAGE_FILES.length];
	public static Sprite[] sprites = new Sprite[SPRITE_FILES.length];
	public static BitmapFont[] fonts = new BitmapFont[FONT_WIDTHS.length];
	/**
	 * Empty until setLanguage is called.
	 */
	public static String language = "";
	/**
	 * Only slot 0 is filled, by loadTexts.
	 */
	public static CsrReader[] texts = new CsrReader[1];

	private static Image loadImageFile(String filename) {
		try {
			return Image.createImage(filename);
		} catch (Throwable e) {
			System.out.println("missing " + filename);
			return null;
		}
	}

	public static void loadImage(int image) {
		if (images[image] == null && IMAGE_FILES[image] != null) {
			images[image] = loadImageFile(IMAGE_FILES[image]);
		}
	}

	public static void loadImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			loadImage(ids[i]);
		}
	}

	public static void loadSprites(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			if (sprites[id] == null && SPRITE_FILES[id] != null) {
				Image sheet = loadImageFile(SPRITE_FILES[id]);
				if (sheet != null) {
					sprites[id] = new Sprite(sheet, sheet.getWidth() / SPRITE_FRAMES[id][0],
							sheet.getHeight() / SPRITE_FRAMES[id][1]);
				}
			}
		}
	}

	public static void freeSprites(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			sprites[ids[i]] = null;
		}
	}

	/**
	 * Font n is read from /font<n>.png; its line height is the image height.
	 */
	public static void loadFonts(int[] ids) {
		char[] chars = FONT_CHARS.toCharArray();
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			Image image = fonts[id] == null ? loadImageFile("/font" + id + ".png") : null;
			if (image != null) {
				fonts[id] = new BitmapFont(image, chars, FONT_WIDTHS[id], 1, FONT_WIDTHS[id] >> 1);
			}
		}
	}

	public static void setLanguage(String code) {
		language = code;
	}

	/**
	 * Reads the string table of the current language into texts[id].
	 */
	public static void loadTexts(int id) {
		texts[id] = new CsrReader(GameMidlet.instance, "/lang/" + language + "/m.csr");
	}
}
