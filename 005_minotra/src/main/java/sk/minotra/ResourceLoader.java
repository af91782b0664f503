package sk.minotra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;

/**
 * Static cache of the game's images, sprites, fonts and texts. Each slot starts null, is filled on
 * first load and stays filled until it is released.
 */
public final class ResourceLoader {
    private static final String[] IMAGE_FILES = { "/rotate.png", "/logo.png", "/header.png", "/background.png",
            "/panel.png", "/bar.png", "/bar_bottom.png", "/score_icon.png" };
    /** Sprite files from slot 1, with their frame columns and rows. */
    private static final String[] SPRITE_FILES = { null, "/flags.png", "/icons.png", "/arrows.png", "/menu_item.png",
            "/stars.png", "/stars_big.png", "/marker.png", "/tile.png", "/faces.png", "/button.png", "/time_bar.png",
            "/particle.png" };
    private static final int[] SPRITE_COLS = { 0, 2, 11, 2, 1, 1, 1, 4, 3, 7, 4, 3, 12 };
    private static final int[] SPRITE_ROWS = { 0, 3, 2, 1, 2, 4, 4, 1, 1, 6, 1, 1, 1 };
    private static final String[] FONT_FILES = { "/font.png", "/font_small.png", "/font_selected.png" };
    /** The glyphs of every font image, in order; all glyphs of one font are equally wide. */
    private static final String GLYPHS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

    public static Image[] images = new Image[IMAGE_FILES.length];
    public static Sprite[] sprites = new Sprite[SPRITE_FILES.length];
    public static BitmapFont[] fonts = new BitmapFont[FONT_FILES.length];
    /** Only slot 0 is filled, by loadTexts. */
    public static CsrReader[] texts = new CsrReader[1];

    private static String langPath = "/lang/en/";

    private static Image loadImageFile(String filename) {
        // Returns null on any failure, so a missing file leaves its slot empty.
        try {
            return Image.createImage(filename);
        } catch (Throwable e) {
            System.out.println("missing: " + filename);
            return null;
        }
    }

    public static void loadImage(int image) {
        if (images[image] == null) {
            images[image] = loadImageFile(IMAGE_FILES[image]);
        }
    }

    public static void loadImages(int[] list) {
        for (int i = 0; i < list.length; ++i) {
            loadImage(list[i]);
        }
    }

    /** The image is cut into SPRITE_COLS by SPRITE_ROWS equal frames. */
    public static void loadSprite(int sprite) {
        if (sprites[sprite] == null) {
            Image img = loadImageFile(SPRITE_FILES[sprite]);
            if (img != null) {
                sprites[sprite] = new Sprite(img, img.getWidth() / SPRITE_COLS[sprite], img.getHeight() / SPRITE_ROWS[sprite]);
            }
        }
    }

    public static void loadSprites(int[] list) {
        for (int i = 0; i < list.length; ++i) {
            loadSprite(list[i]);
        }
    }

    /** A glyph is the image width divided by the glyph count; the font's space is one glyph wide. */
    public static void loadFont(int font) {
        if (fonts[font] == null) {
            Image img = loadImageFile(FONT_FILES[font]);
            if (img != null) {
                char[] chars = GLYPHS.toCharArray();
                int w = img.getWidth() / chars.length;
                fonts[font] = new BitmapFont(img, chars, w, 1, w);
            }
        }
    }

    public static void loadFonts(int[] list) {
        for (int i = 0; i < list.length; ++i) {
            loadFont(list[i]);
        }
    }

    /** The texts of the language given to setLanguage, English before that; the argument is not used. */
    public static void loadTexts(int source) {
        texts[0] = new CsrReader(X.instance, langPath + "m.csr");
    }

    public static void setLanguage(String language) {
        langPath = "/lang/" + language + "/";
    }

    public static void releaseImages() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    public static void releaseSprites() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }
    }

    /** Images, sprites and fonts load again on next use; the texts stay. */
    public static void releaseAll() {
        releaseImages();
        releaseSprites();
        for (int i = 0; i < fonts.length; ++i) {
            fonts[i] = null;
        }
    }
}
