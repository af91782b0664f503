/*
 * Loads and caches UI images, frame-sliced sprites, bitmap fonts and a language table in static
 * arrays, each slot addressed by an integer index. Each loader maps its index to a resource path
 * through a switch, and for sprites also to a frame grid. It fills the slot only when it is still
 * empty, so repeat calls cost nothing and unmapped indices do nothing. Font glyph widths are
 * chosen from the height of the font image. setLanguage should run before loadLangTable and before
 * UI image 22 is loaded, since both read the language state. unloadAll empties the image, sprite
 * and font arrays but keeps the language table.
 */
package sk.minotra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;

public final class Assets {

    // asset directories
    private static String imageDir = "/";
    private static String bgDir = "/";

    // loaded asset tables
    public static Image[] uiImages = new Image[27];
    /**
     * Slots 0 to 64; indices 0, 19, 49, 50, 56 and 57 have no case in loadSprite, so those slots
     * stay null.
     */
    public static Sprite[] sprites = new Sprite[65];
    /**
     * Slot 0 holds the main font and slot 1 the small font, which falls back to the main font
     * image when its own file fails to load.
     */
    public static BitmapFont[] fonts = new BitmapFont[2];

    /**
     * Until setLanguage runs, this stays "/", so loadLangTable would read "/m.csr".
     */
    private static String langDir = "/";
    /**
     * Compared against "fr" when picking the file for UI image 22; the empty default selects the
     * generic file.
     */
    public static String language = "";
    /**
     * Only slot 0 is used; loadLangTable overwrites it on every call.
     */
    public static CsrReader[] langTables = new CsrReader[1];

    /**
     * Logs the path and swallows any Throwable, including a missing resource. Failure returns null
     * and prints "null", so callers must expect a null image.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            System.out.println(path);
            image = Image.createImage(path);
        } catch (Throwable ex) {
        }
        if(image == null)
        {
        	System.out.println("null");
        }
        return image;
    }

    /**
     * Frame size is image size divided by the grid, using integer division; for example, a 120x30
     * image with 12 columns and 1 row gives 10x30 frames. A null image throws NullPointerException
     * here and yields null. Under MIDP rules, an image width or height that is not an exact
     * multiple of the grid makes the Sprite constructor reject the frame size, which also yields
     * null.
     */
    private static Sprite createSprite(Image img, int cols, int rows) {
        try {
            int fw = img.getWidth() / cols;
            int fh = img.getHeight() / rows;
            return new Sprite(img, fw, fh);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Indices that no case matches leave path null, so the array is never touched and even an
     * out-of-range index is a silent no-op.
     */
    public static void loadUiImage(int index) {
        String path = null;
        switch (index) {
            case 0:
                path = imageDir + "rot.png";
                break;
            case 1:
                path = imageDir + "I.png";
                break;
            case 2:
                path = imageDir + "splash.png";
                break;
            case 3:
                // Backgrounds use bgDir, while every other UI image here uses imageDir.
                path = bgDir + "background.png";
                break;
            case 4:
                path = bgDir + "bg1.png";
                break;
            case 5:
                path = bgDir + "bg2.png";
                break;
            case 6:
                path = bgDir + "bg3.png";
                break;
            case 7:
                path = bgDir + "bg4.png";
                break;
            case 8:
                path = bgDir + "bg5.png";
                break;
            case 9:
                path = imageDir + "button1.png";
                break;
            case 10:
                path = imageDir + "button2.png";
                break;
            case 11:
                path = imageDir + "button3.png";
                break;
            case 12:
                path = imageDir + "dialog_top.png";
                break;
            case 14:
                path = imageDir + "win.png";
                break;
            case 15:
                path = imageDir + "win_cup1.png";
                break;
            case 16:
                path = imageDir + "win_cup2.png";
                break;
            case 17:
                path = imageDir + "win_cup3.png";
                break;
            case 18:
                path = imageDir + "win_cup4.png";
                break;
            case 19:
                path = imageDir + "lost.png";
                break;
            case 22:
                // compareTo returning 0 means the strings are equal. Once slot 22 is filled, a
                // later language change does not swap the image until the slot is unloaded.
                if (language.compareTo("fr") == 0) {
                    path = imageDir + "1up_fr.png";
                } else {
                    path = imageDir + "1up.png";
                }
                break;
            case 23:
                path = imageDir + "combo.png";
                break;
            case 24:
                path = imageDir + "belt.png";
                break;
            case 25:
                path = imageDir + "bel_end.png";
                break;
            case 26:
                path = imageDir + "pause.png";
                break;
        }

        // An already loaded slot is kept, so loading twice is harmless. A failed load leaves null,
        // so the next call tries the file again.
        if (path != null && uiImages[index] == null) {
            uiImages[index] = loadImage(path);
        }
    }

    /**
     * Only drops the reference, and the next loadUiImage reloads from disk. An index outside 0 to
     * 26 throws ArrayIndexOutOfBoundsException here, unlike loadUiImage.
     */
    public static void unloadUiImage(int index) {
        uiImages[index] = null;
    }

    /**
     * Loads the indices in array order; duplicates and already loaded slots are skipped by
     * loadUiImage.
     */
    public static void loadUiImages(int[] types) {
        for (int i = 0; i < types.length; i++) {
            loadUiImage(types[i]);
        }
    }

    /**
     * cols and rows default to a single 1x1 frame and are set per case to the sheet's frame grid.
     */
    public static void loadSprite(int index) {
        String path = null;
        int cols = 1;
        int rows = 1;

        switch (index) {
            // A 2x3 grid gives six frames of width/2 by height/3.
            case 1:
                path = imageDir + "language.png";
                cols = 2;
                rows = 3;
                break;
            case 2:
                path = imageDir + "icons.png";
                cols = 10;
                rows = 1;
                break;
            case 3:
                path = imageDir + "firework.png";
                cols = 12;
                rows = 1;
                break;
            case 4:
                path = imageDir + "text_arows.png";
                cols = 1;
                rows = 2;
                break;
            case 5:
                path = imageDir + "numbers.png";
                cols = 11;
                rows = 1;
                break;
            case 6:
                path = imageDir + "dialog_bg.png";
                cols = 3;
                rows = 3;
                break;
            case 7:
                path = imageDir + "game_mode.png";
                cols = 2;
                rows = 2;
                break;
            case 8:
                path = imageDir + "splash_color.png";
                cols = 3;
                rows = 1;
                break;
            case 9:
                path = imageDir + "bomb.png";
                cols = 1;
                rows = 1;
                break;
            case 10:
                path = imageDir + "bomb_fuse.png";
                cols = 3;
                rows = 1;
                break;
            case 11:
                path = imageDir + "balons.png";
                cols = 4;
                rows = 1;
                break;
            case 12:
                path = imageDir + "pumpkin.png";
                cols = 1;
                rows = 1;
                break;
            case 13:
                path = imageDir + "bonus1.png";
                cols = 3;
                rows = 1;
                break;
            case 14:
                path = imageDir + "bonus2.png";
                cols = 3;
                rows = 1;
                break;
            case 15:
                path = imageDir + "bonus3.png";
                cols = 3;
                rows = 1;
                break;
            case 16:
                path = imageDir + "bonus4.png";
                cols = 3;
                rows = 1;
                break;
            case 17:
                path = imageDir + "clock.png";
                cols = 1;
                rows = 1;
                break;
            case 18:
                path = imageDir + "ingredients.png";
                cols = 6;
                rows = 2;
                break;
            // Each ingredient has a 5x3 sheet (15 frames) at an even index and a 3x1 cut sheet (3
            // frames) at the next odd index, repeated through index 43.
            case 20:
                path = imageDir + "ananas.png";
                cols = 5;
                rows = 3;
                break;
            case 21:
                path = imageDir + "ananas_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 22:
                path = imageDir + "brokolica.png";
                cols = 5;
                rows = 3;
                break;
            case 23:
                path = imageDir + "brokolica_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 24:
                path = imageDir + "cesnak.png";
                cols = 5;
                rows = 3;
                break;
            case 25:
                path = imageDir + "cesnak_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 26:
                path = imageDir + "cibula.png";
                cols = 5;
                rows = 3;
                break;
            case 27:
                path = imageDir + "cibula_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 28:
                path = imageDir + "huba.png";
                cols = 5;
                rows = 3;
                break;
            case 29:
                path = imageDir + "huba_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 30:
                path = imageDir + "kukurica.png";
                cols = 5;
                rows = 3;
                break;
            case 31:
                path = imageDir + "kukurica_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 32:
                path = imageDir + "oliva.png";
                cols = 5;
                rows = 3;
                break;
            case 33:
                path = imageDir + "oliva_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 34:
                path = imageDir + "paprika.png";
                cols = 5;
                rows = 3;
                break;
            case 35:
                path = imageDir + "paprika_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 36:
                path = imageDir + "paradajka.png";
                cols = 5;
                rows = 3;
                break;
            case 37:
                path = imageDir + "paradajka_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 38:
                path = imageDir + "ryba.png";
                cols = 5;
                rows = 3;
                break;
            case 39:
                path = imageDir + "ryba_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 40:
                path = imageDir + "salama.png";
                cols = 5;
                rows = 3;
                break;
            case 41:
                path = imageDir + "salama_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 42:
                path = imageDir + "syr.png";
                cols = 5;
                rows = 3;
                break;
            case 43:
                path = imageDir + "syr_cut.png";
                cols = 3;
                rows = 1;
                break;
            case 44:
                path = imageDir + "explosion.png";
                cols = 10;
                rows = 1;
                break;
            case 45:
                path = imageDir + "explosion_baloon.png";
                cols = 5;
                rows = 1;
                break;
            case 46:
                path = imageDir + "freez_partikle.png";
                cols = 13;
                rows = 1;
                break;
            case 47:
                path = imageDir + "sek_efekt.png";
                cols = 1;
                rows = 1;
                break;
            case 48:
                path = imageDir + "sipky.png";
                cols = 1;
                rows = 2;
                break;
            // Three particle sheets share the same 13x1 grid, so they must have equal frame
            // counts.
            case 51:
                path = imageDir + "partikle.png";
                cols = 13;
                rows = 1;
                break;
            case 52:
                path = imageDir + "partikle2.png";
                cols = 13;
                rows = 1;
                break;
            case 53:
                path = imageDir + "partikle1.png";
                cols = 13;
                rows = 1;
                break;
            case 54:
                path = imageDir + "321.png";
                cols = 3;
                rows = 1;
                break;
            case 55:
                path = imageDir + "3456x.png";
                cols = 11;
                rows = 1;
                break;
            case 58:
                path = imageDir + "cups.png";
                cols = 4;
                rows = 1;
                break;
            case 59:
                path = imageDir + "small_cups.png";
                cols = 3;
                rows = 1;
                break;
            case 60:
                path = imageDir + "lives.png";
                cols = 2;
                rows = 1;
                break;
            case 61:
                path = imageDir + "game_icons.png";
                cols = 3;
                rows = 1;
                break;
            case 62:
                path = imageDir + "level_buttons.png";
                cols = 2;
                rows = 1;
                break;
            case 63:
                path = imageDir + "x-ko.png";
                cols = 2;
                rows = 1;
                break;
            case 64:
                path = imageDir + "level_arrow.png";
                cols = 2;
                rows = 1;
                break;
        }

        // When the image fails to load, createSprite receives null and returns null, so the slot
        // stays empty and is retried on the next call.
        if (path != null && sprites[index] == null) {
            sprites[index] = createSprite(loadImage(path), cols, rows);
        }
    }

    /**
     * Releases only slot 1, the language sheet; every other sprite stays cached.
     */
    public static void clearSprite() {
        sprites[1] = null;
    }

    /**
     * Loads each listed index in order; repeats are skipped by the slot check in loadSprite.
     */
    public static void loadSprites(int[] types) {
        for (int i = 0; i < types.length; i++) {
            loadSprite(types[i]);
        }
    }

    /**
     * Builds a BitmapFont from a glyph strip. map gives the characters in order, ending with the
     * space character. The width table is chosen by the image's pixel height, so one character map
     * can serve font images drawn at several sizes.
     */
    private static BitmapFont createFont(Image img) {
        char[] map = new char[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00c1', '\u00c0', '\u00c4', '\u00c5', '\u00c2', '\u00c3', '\u00c7', '\u010c', '\u010e', '\u011a', '\u00c9', '\u00c8', '\u00cb', '\u00ca', '\u00cd', '\u00cc', '\u00cf', '\u00ce', '\u013d', '\u0147', '\u00d1', '\u00d3', '\u00d2', '\u00d6', '\u00d4', '\u00d5', '\u00da', '\u00d9', '\u00dc', '\u00db', '\u016e', '\u00dd', '\u0154', '\u0158', '\u015a', '\u0160', '\u0164', '\u017d', '\u00df', '$', '#', '&', '@', '*', '\\', '/', '\u20ac', '(', ')', '%', '\u00b0', '+', '=', '\u00f7', '~', '^', '.', ',', ':', ';', '\'', '"', '!', '?', '\u00a1', '\u00bf', '_', '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' '
        };

        short[] widths = null;
        int layoutType = 0;

        // glyph widths are chosen by the font image height
        switch (img.getHeight()) {
            // Only heights 11, 13, 15, 20, 22, 25 and 34 are recognised. For any other height
            // widths stays null and the widths.length read at the return throws
            // NullPointerException, so every font image must have one of these heights.
            case 11:
                layoutType = 1;
                widths = new short[]{
                    4, 4, 4, 4, 3, 3, 4, 4, 1, 4, 4, 3, 5, 4, 4, 4, 4, 4, 4, 3, 4, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 5, 5, 5, 5, 5, 4, 4, 5, 2, 2, 5, 2, 5, 3, 5, 5, 3, 1, 1, 1, 1, 2, 3, 1, 4, 1, 3, 3, 3, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 3
                };
                break;
            case 13:
                layoutType = 1;
                widths = new short[]{
                    5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7, 5, 4, 4, 6, 3, 3, 7, 3, 5, 5, 5, 4, 5, 1, 2, 1, 2, 2, 4, 1, 5, 1, 5, 6, 4, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 3
                };
                break;
            case 15:
                layoutType = 1;
                widths = new short[]{
                    10, 7, 7, 8, 6, 6, 8, 9, 5, 5, 7, 6, 9, 9, 9, 7, 10, 8, 7, 8, 9, 9, 13, 10, 9, 8, 9, 9, 9, 9, 10, 10, 7, 7, 9, 7, 7, 7, 7, 7, 4, 3, 6, 4, 7, 8, 9, 9, 10, 10, 10, 10, 8, 8, 9, 9, 8, 9, 8, 8, 7, 7, 8, 8, 8, 7, 8, 9, 13, 6, 5, 5, 7, 4, 4, 12, 6, 6, 7, 7, 7, 8, 3, 4, 2, 4, 4, 7, 2, 6, 3, 6, 8, 5, 8, 7, 7, 7, 7, 7, 8, 7, 7, 7, 5
                };
                break;
            case 20:
                layoutType = 1;
                // A 20-pixel image gets a wider table on screens at least 480 wide and 640 high,
                // read from GameCanvas, and a narrower one otherwise.
                if (GameCanvas.width >= 480 && GameCanvas.height >= 640) {
                    widths = new short[]{
                        12, 10, 10, 11, 8, 9, 11, 10, 5, 6, 10, 9, 12, 11, 12, 9, 13, 10, 9, 11, 10, 13, 16, 12, 12, 10, 12, 12, 12, 12, 12, 12, 10, 9, 11, 9, 8, 9, 9, 8, 4, 5, 6, 7, 9, 11, 11, 12, 12, 12, 12, 12, 11, 10, 11, 10, 11, 12, 10, 10, 9, 9, 10, 10, 10, 9, 11, 12, 17, 9, 6, 6, 9, 6, 6, 16, 8, 9, 9, 9, 9, 9, 4, 5, 4, 6, 5, 8, 3, 7, 4, 8, 11, 5, 10, 8, 10, 8, 9, 8, 9, 9, 9, 9, 6
                    };
                } else {
                    widths = new short[]{
                        8, 8, 8, 8, 7, 7, 8, 8, 4, 8, 8, 7, 11, 9, 8, 8, 8, 8, 8, 8, 8, 9, 12, 9, 10, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 5, 5, 6, 6, 7, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 8, 8, 9, 10, 12, 8, 8, 8, 10, 5, 5, 13, 5, 8, 8, 8, 8, 9, 2, 4, 2, 4, 4, 8, 2, 8, 2, 8, 9, 6, 8, 5, 9, 8, 9, 8, 8, 7, 8, 8, 5
                    };
                }
                break;
            case 22:
                layoutType = 1;
                widths = new short[]{
                    12, 11, 10, 11, 10, 9, 11, 12, 7, 8, 12, 9, 13, 13, 12, 11, 15, 11, 10, 10, 12, 12, 18, 13, 12, 11, 13, 13, 12, 12, 12, 12, 10, 10, 12, 10, 10, 9, 9, 10, 6, 6, 7, 6, 9, 12, 12, 12, 13, 12, 12, 13, 11, 11, 11, 12, 12, 12, 12, 12, 9, 10, 10, 11, 13, 9, 10, 14, 17, 7, 7, 7, 9, 5, 5, 17, 6, 9, 8, 10, 10, 8, 4, 5, 4, 4, 6, 8, 5, 8, 5, 7, 8, 6, 9, 8, 8, 8, 10, 9, 9, 8, 9, 10, 9, 7
                };
                break;
            case 25:
                layoutType = 1;
                widths = new short[]{
                    13, 12, 11, 13, 10, 10, 12, 13, 6, 8, 12, 9, 16, 13, 14, 12, 16, 12, 11, 11, 13, 13, 19, 14, 13, 11, 14, 14, 14, 14, 14, 14, 11, 11, 13, 12, 10, 10, 10, 10, 6, 7, 7, 8, 10, 13, 13, 13, 14, 14, 13, 14, 12, 12, 13, 13, 12, 14, 13, 13, 11, 11, 11, 12, 13, 10, 12, 16, 19, 8, 7, 8, 10, 6, 6, 19, 7, 10, 8, 9, 10, 9, 4, 5, 5, 5, 7, 8, 5, 8, 5, 8, 10, 5, 10, 7, 9, 9, 11, 9, 11, 10, 10, 11, 10, 8
                };
                break;
            case 34:
                layoutType = 1;
                widths = new short[]{
                    18, 16, 15, 18, 14, 13, 16, 18, 6, 11, 17, 12, 22, 17, 19, 16, 21, 17, 14, 15, 17, 18, 26, 19, 18, 15, 18, 18, 17, 18, 18, 18, 15, 15, 17, 14, 14, 14, 14, 14, 9, 8, 11, 11, 13, 17, 18, 18, 19, 18, 19, 19, 17, 16, 16, 17, 17, 18, 17, 17, 14, 15, 15, 16, 19, 13, 16, 21, 25, 11, 10, 11, 13, 8, 7, 25, 8, 14, 14, 14, 14, 12, 7, 6, 6, 6, 8, 12, 6, 11, 6, 10, 14, 8, 14, 9, 13, 12, 14, 13, 13, 13, 13, 13, 14, 12
                };
                break;
        }

        // The last width entry is passed as a separate final argument, alongside the full table
        // and layout type.
        return new BitmapFont(img, map, widths, layoutType, widths[widths.length - 1]);
    }

    /**
     * Returns at once if the slot is already filled. When every candidate image fails, the slot
     * stays null and a later call tries again.
     */
    public static void loadFont(int index) {
        if (fonts[index] != null) {
            return;
        }

        switch (index) {
            case 0: {
                Image img;
                // The assignment inside the condition loads the image and tests it for null in one
                // step.
                if ((img = loadImage(imageDir + "fontMain.png")) != null) {
                    fonts[index] = createFont(img);
                    return;
                }
            }
            // Reached only when the main font image failed to load.
            break;
            case 1: {
                Image img;
                if ((img = loadImage(imageDir + "fontMainSmall.png")) != null) {
                    fonts[index] = createFont(img);
                    return;
                } else if ((img = loadImage(imageDir + "fontMain.png")) != null) {
                    fonts[index] = createFont(img);
                }
            }
            break;
        }
    }

    /**
     * Loads each listed font slot in order; repeats return early in loadFont.
     */
    public static void loadFonts(int[] types) {
        for (int i = 0; i < types.length; i++) {
            loadFont(types[i]);
        }
    }

    /**
     * Only sets the path state. Loaded tables and images, including UI image 22, are not
     * refreshed, so callers must reload them after switching; for example, "fr" gives "/lang/fr/".
     */
    public static void setLanguage(String lang) {
        language = lang;
        langDir = "/lang/" + language + "/";
    }

    /**
     * Always replaces slot 0 with a new reader for "m.csr" under the current language directory,
     * whatever argument is passed. It hands App.instance to the reader.
     */
    public static void loadLangTable(int type) {
        String path = langDir + "m.csr";
        langTables[0]  = new CsrReader(App.instance, path);
    }

    /**
     * Nulls every image, sprite and font slot so that their loaders refetch on the next request;
     * langTables, language and langDir are left unchanged.
     */
    public static void unloadAll() {
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = null;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = null;
        }
    }
}
