package sk.minotra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;

/**
 * Static cache of the game's images, sprites, font and texts, loaded by index. A slot stays filled
 * until it is released; a file that fails to load leaves its slot null. The sizes of what is
 * loaded are kept beside it (for a sprite, the size of one frame).
 */
public final class Resources {
    /** Image files by index; null where no screen loads the index. */
    private static final String[] IMAGE_FILES = { "/menu_back.png", null, "/world1.png",
            "/world2.png", "/world3.png", "/title.png", null, "/shop.png", "/back.png", "/exit.png",
            "/logo.png", "/lock.png", null, null, "/header.png", "/play.png", "/retry.png", null, null,
            null, null, null, null, null, null, "/star.png", "/board_frame.png", "/failed.png",
            "/cleared.png", "/star_empty.png", "/border1.png", "/border2.png", "/stars_back.png",
            "/stars_fill.png", "/gauge.png", "/launch_bar.png", "/menu_icon.png", "/world.png",
            "/corner.png", "/ending.png" };
    /** Sprite sheets by index, with their frame columns and rows. */
    private static final String[] SPRITE_FILES = { "/ball.png", "/water.png", "/spike.png",
            "/turret.png", "/crate.png", "/crate_lit.png", "/switch.png", "/key.png", "/door.png",
            "/plant.png", "/gem.png", "/arrows.png", "/button.png", "/sound.png", "/button_lit.png",
            "/counter.png", "/burst.png", "/prev.png", "/next.png", "/spark.png", null,
            "/world_number.png", "/shot.png" };
    private static final int[][] SPRITE_FRAMES = { { 3, 1 }, { 4, 1 }, { 2, 1 }, { 2, 1 },
            { 6, 1 }, { 6, 1 }, { 2, 1 }, { 1, 1 }, { 3, 1 }, { 3, 1 }, { 2, 1 }, { 2, 1 }, { 3, 3 },
            { 2, 1 }, { 3, 3 }, { 4, 1 }, { 5, 1 }, { 2, 1 }, { 2, 1 }, { 5, 1 }, { 1, 1 },
            { 3, 1 }, { 1, 1 } };
    /** The glyphs of /font.png in one row, each FONT_WIDTH pixels wide. */
    private static final String FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "0123456789.,:;!?'-+/()";
    private static final int FONT_WIDTH = 7;

    public static Image[] images = new Image[IMAGE_FILES.length];
    public static int[] imageWidths = new int[IMAGE_FILES.length];
    public static int[] imageHeights = new int[IMAGE_FILES.length];
    public static Sprite[] sprites = new Sprite[SPRITE_FILES.length];
    public static int[] spriteWidths = new int[SPRITE_FILES.length];
    public static int[] spriteHeights = new int[SPRITE_FILES.length];
    /** Only slot 0 is filled, by loadTexts. */
    public static CsrReader[] texts = new CsrReader[1];
    /** The button frames every screen draws; GameEngine loads them once and clearAll keeps them. */
    static final int[] SHARED_SPRITES = { 12, 14 };

    private static Image loadImageFile(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Throwable e) {
            System.out.println("missing " + filename);
            return null;
        }
    }

    public static void loadImage(int id) {
        if (images[id] == null && IMAGE_FILES[id] != null) {
            images[id] = loadImageFile(IMAGE_FILES[id]);
            if (images[id] != null) {
                imageWidths[id] = images[id].getWidth();
                imageHeights[id] = images[id].getHeight();
            }
        }
    }

    public static void unloadImage(int id) {
        images[id] = null;
    }

    public static void loadImages(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            loadImage(ids[i]);
        }
    }

    public static void releaseImages(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            unloadImage(ids[i]);
        }
    }

    public static void loadSprites(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (sprites[id] == null && SPRITE_FILES[id] != null) {
                Image sheet = loadImageFile(SPRITE_FILES[id]);
                if (sheet != null) {
                    spriteWidths[id] = sheet.getWidth() / SPRITE_FRAMES[id][0];
                    spriteHeights[id] = sheet.getHeight() / SPRITE_FRAMES[id][1];
                    sprites[id] = new Sprite(sheet, spriteWidths[id], spriteHeights[id]);
                }
            }
        }
    }

    public static void releaseSprites(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            sprites[ids[i]] = null;
        }
    }

    /** Releases every image and sprite except the shared button frames. */
    public static void clearAll() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (i != SHARED_SPRITES[0] && i != SHARED_SPRITES[1]) {
                sprites[i] = null;
            }
        }
        System.gc();
    }

    /** The font of /font.png; its line height is the image height. */
    static BitmapFont loadFont() {
        return new BitmapFont(loadImageFile("/font.png"), FONT_CHARS.toCharArray(), FONT_WIDTH, 1, FONT_WIDTH >> 1);
    }

    /** Reads the string table of the language into texts[0]. */
    static void loadTexts(String language) {
        texts[0] = new CsrReader(Exit.instance, "/lang/" + language + "/m.csr");
    }
}
