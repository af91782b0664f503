/*
 * Keeps static caches of images, sprite sheets, bitmap fonts and a language text reader that the
 * rest of the game reads by integer id. Each loader maps an id through a switch to a resource path
 * and fills the matching array slot only while it is still null, so a repeated request reuses what
 * is already there. Sprites are cut from a sheet split into a given number of columns and rows,
 * and fonts are built from a glyph strip whose per-character widths are picked by the strip's
 * height. setLanguage must run before loadTexts, because it sets the folder loadTexts reads from.
 * clearAll empties the image, sprite and font slots but leaves the text reader and the language in
 * place.
 */
package sk.minotra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;

public final class GameResources {
/********** Images construction **********/
    private static String basePath = "/";
    /**
     * Prefix used only by loadImage ids 3 to 7, the background pictures; every other resource path
     * starts from basePath, and both are "/" as set here.
     */
    private static String bgPath = "/";
    /**
     * Indexed by the ids loadImage accepts, 0 to 23. A null slot means the image was never
     * requested, was cleared, or failed to load.
     */
    public static Image images[] = new Image[24];
    /**
     * Indexed by the ids loadSprite accepts, 1 to 55. loadSprite has no case for 0, so it never
     * fills slot 0.
     */
    public static Sprite sprites[] = new Sprite[56];


/********** Fonts construction **********/
    public static BitmapFont[] fonts = new BitmapFont[2];


/********** Texts construction **********/
    private static String langPath = "/";
    public static String language = "";
    /**
     * One reader, replaced on every loadTexts call.
     */
    public static CsrReader[] texts = new CsrReader[1];


/** ****** //======> RESOURCE FUNCTIONS <=====\\ ******* **/
    private static Image loadImageFile(String filename) {
        Image img = null;
        try {
            System.out.println(filename);
            img = Image.createImage(filename);
        } catch (Throwable e) {
        }
        if (img == null) {
            System.out.println("null");
        }
        return img;
    }

    /**
     * The two counts are how many frames across and down the sheet holds, not pixel sizes;
     * loadSprite passes its frameW and frameH here as those counts. Integer division truncates the
     * frame size, and Sprite rejects a frame size that does not divide the image evenly. For
     * example, a 180 px wide sheet with 9 columns gives 20 px frames, while a 100 px sheet with 3
     * columns gives 33 px, which does not divide 100, so the constructor throws. That exception, a
     * null image, or a zero count all end in the catch, and the method returns null.
     */
    private static Sprite createSprite(Image origImg, int spriteCols, int spriteRows) {
        Sprite sprite = null;
        try {
            int frameW = origImg.getWidth() / spriteCols;
            int frameH = origImg.getHeight() / spriteRows;
            sprite = new Sprite(origImg, frameW, frameH);
        } catch (Exception exception) {
        }
        return sprite;
    }

    /**
     * An id outside 0 to 23 matches no case and leaves baseUrl null, so nothing is loaded and the
     * array is never indexed with it.
     */
    public static void loadImage(int image) {
        String baseUrl = null;
        switch(image) {
            case 0:
                baseUrl = basePath+"rot.png"; // rot
                break;
            case 1:
                baseUrl = basePath+"logo.png"; // logo
                break;
            case 2:
                baseUrl = basePath+"splash.png"; // splash
                break;
            case 3:
                // Ids 3 to 7 are the only images read through bgPath.
                baseUrl = bgPath+"background.png"; // background
                break;
            case 4:
                baseUrl = bgPath+"bg1.png"; // bg1
                break;
            case 5:
                baseUrl = bgPath+"bg2.png"; // bg2
                break;
            case 6:
                baseUrl = bgPath+"bg3.png"; // bg3
                break;
            case 7:
                baseUrl = bgPath+"bg4.png"; // bg4
                break;
            case 8:
                baseUrl = basePath+"button1.png"; // button1
                break;
            case 9:
                baseUrl = basePath+"button2.png"; // button2
                break;
            case 10:
                baseUrl = basePath+"button3.png"; // button3
                break;
            case 11:
                baseUrl = basePath+"kuchar.png"; // kuchar
                break;
            case 12:
                baseUrl = basePath+"level_cup.png"; // level_cup
                break;
            case 13:
                baseUrl = basePath+"game_icon1.png"; // game_icon1
                break;
            case 14:
                baseUrl = basePath+"fajka.png"; // fajka
                break;
            case 15:
                baseUrl = basePath+"game_bar.png"; // game_bar
                break;
            case 16:
                baseUrl = basePath+"game_bar_bg.png"; // game_bar_bg
                break;
            case 17:
                baseUrl = basePath+"win1.png"; // win1
                break;
            case 18:
                baseUrl = basePath+"win2.png"; // win2
                break;
            case 19:
                baseUrl = basePath+"fail.png"; // fail
                break;
            case 20:
                baseUrl = basePath+"wrong_sign.png"; // wrong_sign
                break;
            case 21:
                baseUrl = basePath+"trash.png"; // trash
                break;
            case 22:
                baseUrl = basePath+"trash_top.png"; // trash_top
                break;
            case 23:
                baseUrl = basePath+"combo.png"; // combo
                break;
        }
        // A slot that is already filled is kept. A failed load stores null, so the next request
        // for the same id tries the file again.
        if (baseUrl != null) {
            if (images[image] == null) {
                images[image] = loadImageFile(baseUrl);
            }
        }
    }
    /**
     * Clears only slot 1, dropping this cache's reference to it, so the next loadImage(1) reads
     * the file again.
     */
    public static void unloadImage() {
        images[1] = null;
    }
    /**
     * Loads the listed ids in order. A duplicate id costs nothing after its first load because of
     * the null-slot check in loadImage.
     */
    public static void loadImages(int[] images) {
        for (int i = 0; i < images.length; ++i) {
            GameResources.loadImage(images[i]);
        }
    }

    /**
     * frameW and frameH default to 1 but are used only when a case sets baseUrl. For example, id
     * 17 splits ingredients.png into 6 columns by 2 rows, giving 12 frames.
     */
    public static void loadSprite(int image) {
        String baseUrl = null;
        int frameW = 1;
        int frameH = 1;
        switch(image) {
            case 1:
                baseUrl = basePath+"language.png"; // language
                frameW = 2;
                frameH = 3;
                break;
            case 2:
                baseUrl = basePath+"icons.png"; // icons
                frameW = 9;
                frameH = 1;
                break;
            case 3:
                baseUrl = basePath+"firework.png"; // firework
                frameW = 12;
                frameH = 1;
                break;
            case 4:
                baseUrl = basePath+"text_arows.png"; // text_arows
                frameW = 1;
                frameH = 2;
                break;
            case 5:
                baseUrl = basePath+"numbers.png"; // numbers
                frameW = 11;
                frameH = 1;
                break;
            case 6:
                baseUrl = basePath+"dialog_bg.png"; // dialog_bg
                frameW = 3;
                frameH = 3;
                break;
            case 7:
                baseUrl = basePath+"dialog_text.png"; // dialog_text
                frameW = 3;
                frameH = 3;
                break;
            case 8:
                baseUrl = basePath+"krabice.png"; // krabice
                frameW = 3;
                frameH = 3;
                break;
            case 9:
                baseUrl = basePath+"level_icon.png"; // level_icon
                frameW = 3;
                frameH = 1;
                break;
            case 10:
                baseUrl = basePath+"game_icon2.png"; // game_icon2
                frameW = 6;
                frameH = 1;
                break;
            case 11:
                baseUrl = basePath+"splash_color.png"; // splash_color
                frameW = 3;
                frameH = 1;
                break;
            case 12:
                baseUrl = basePath+"bomb_fuse.png"; // bomb_fuse
                frameW = 3;
                frameH = 1;
                break;
            case 13:
                baseUrl = basePath+"balons.png"; // balons
                frameW = 4;
                frameH = 1;
                break;
            case 14:
                baseUrl = basePath+"bonus1.png"; // bonus1
                frameW = 3;
                frameH = 1;
                break;
            case 15:
                baseUrl = basePath+"bonus2.png"; // bonus2
                frameW = 3;
                frameH = 1;
                break;
            case 16:
                baseUrl = basePath+"bonus3.png"; // bonus3
                frameW = 3;
                frameH = 1;
                break;
            case 17:
                baseUrl = basePath+"ingredients.png"; // ingredients
                frameW = 6;
                frameH = 2;
                break;
            case 18:
                baseUrl = basePath+"wood.png"; // wood
                frameW = 2;
                frameH = 1;
                break;
            case 19:
                baseUrl = basePath+"jahoda.png"; // jahoda
                frameW = 5;
                frameH = 3;
                break;
            case 20:
                baseUrl = basePath+"ananas.png"; // ananas
                frameW = 5;
                frameH = 3;
                break;
            case 21:
                baseUrl = basePath+"ananas_cut.png"; // ananas_cut
                frameW = 3;
                frameH = 1;
                break;
            case 22:
                baseUrl = basePath+"brokolica.png"; // brokolica
                frameW = 5;
                frameH = 3;
                break;
            case 23:
                baseUrl = basePath+"brokolica_cut.png"; // brokolica_cut
                frameW = 3;
                frameH = 1;
                break;
            case 24:
                baseUrl = basePath+"cesnak.png"; // cesnak
                frameW = 5;
                frameH = 3;
                break;
            case 25:
                baseUrl = basePath+"cesnak_cut.png"; // cesnak_cut
                frameW = 3;
                frameH = 1;
                break;
            case 26:
                baseUrl = basePath+"cibula.png"; // cibula
                frameW = 5;
                frameH = 3;
                break;
            case 27:
                baseUrl = basePath+"cibula_cut.png"; // cibula_cut
                frameW = 3;
                frameH = 1;
                break;
            case 28:
                baseUrl = basePath+"huba.png"; // huba
                frameW = 5;
                frameH = 3;
                break;
            case 29:
                baseUrl = basePath+"huba_cut.png"; // huba_cut
                frameW = 3;
                frameH = 1;
                break;
            case 30:
                baseUrl = basePath+"kukurica.png"; // kukurica
                frameW = 5;
                frameH = 3;
                break;
            case 31:
                baseUrl = basePath+"kukurica_cut.png"; // kukurica_cut
                frameW = 3;
                frameH = 1;
                break;
            case 32:
                baseUrl = basePath+"oliva.png"; // oliva
                frameW = 5;
                frameH = 3;
                break;
            case 33:
                baseUrl = basePath+"oliva_cut.png"; // oliva_cut
                frameW = 3;
                frameH = 1;
                break;
            case 34:
                baseUrl = basePath+"paprika.png"; // paprika
                frameW = 5;
                frameH = 3;
                break;
            case 35:
                baseUrl = basePath+"paprika_cut.png"; // paprika_cut
                frameW = 3;
                frameH = 1;
                break;
            case 36:
                baseUrl = basePath+"paradajka.png"; // paradajka
                frameW = 5;
                frameH = 3;
                break;
            case 37:
                baseUrl = basePath+"paradajka_cut.png"; // paradajka_cut
                frameW = 3;
                frameH = 1;
                break;
            case 38:
                baseUrl = basePath+"ryba.png"; // ryba
                frameW = 5;
                frameH = 3;
                break;
            case 39:
                baseUrl = basePath+"ryba_cut.png"; // ryba_cut
                frameW = 3;
                frameH = 1;
                break;
            case 40:
                baseUrl = basePath+"salama.png"; // salama
                frameW = 5;
                frameH = 3;
                break;
            case 41:
                baseUrl = basePath+"salama_cut.png"; // salama_cut
                frameW = 3;
                frameH = 1;
                break;
            case 42:
                baseUrl = basePath+"syr.png"; // syr
                frameW = 5;
                frameH = 3;
                break;
            case 43:
                baseUrl = basePath+"syr_cut.png"; // syr_cut
                frameW = 3;
                frameH = 1;
                break;
            case 44:
                baseUrl = basePath+"explosion.png"; // explosion
                frameW = 10;
                frameH = 1;
                break;
            case 45:
                baseUrl = basePath+"explosion_baloon.png"; // explosion_baloon
                frameW = 5;
                frameH = 1;
                break;
            case 46:
                baseUrl = basePath+"freez_partikle.png"; // freez_partikle
                frameW = 13;
                frameH = 1;
                break;
            case 47:
                baseUrl = basePath+"sek_efekt.png"; // sek_efekt
                frameW = 1;
                frameH = 1;
                break;
            case 48:
                baseUrl = basePath+"sipky.png"; // sipky
                frameW = 1;
                frameH = 2;
                break;
            case 49:
                baseUrl = basePath+"bomb.png"; // bomb
                frameW = 1;
                frameH = 1;
                break;
            case 50:
                baseUrl = basePath+"pumpkin.png"; // pumpkin
                frameW = 1;
                frameH = 1;
                break;
            case 51:
                baseUrl = basePath+"partikle.png"; // partikle
                frameW = 13;
                frameH = 1;
                break;
            case 52:
                baseUrl = basePath+"partikle2.png"; // partikle2
                frameW = 13;
                frameH = 1;
                break;
            case 53:
                baseUrl = basePath+"partikle1.png"; // partikle1
                frameW = 13;
                frameH = 1;
                break;
            case 54:
                baseUrl = basePath+"321.png"; // 321
                frameW = 3;
                frameH = 1;
                break;
            case 55:
                baseUrl = basePath+"3456X.png"; // 3456X
                frameW = 11;
                frameH = 1;
                break;
        }
        // As with images, an unknown id does nothing and a filled slot is reused.
        if (baseUrl != null) {
            if (sprites[image] == null) {
                // The sheet is read again each time the slot is empty. If it fails to load,
                // createSprite receives null and returns null, so the slot stays empty and a later
                // call retries.
                Image origImg = loadImageFile(baseUrl);
                sprites[image] = createSprite(origImg, frameW, frameH);
            }
        }
    }
    /**
     * Clears only slot 1, so the next loadSprite(1) rebuilds it from its file.
     */
    public static void unloadSprite() {
        sprites[1] = null;
    }
    /**
     * Each listed id goes through loadSprite in order, and duplicates are skipped by its null-slot
     * check.
     */
    public static void loadSprites(int[] sprites) {
        for (int i = 0; i < sprites.length; ++i) {
            GameResources.loadSprite(sprites[i]);
        }
    }

    /**
     * Builds a BitmapFont from a horizontal glyph strip. charLongOrder gives the left-to-right
     * order of glyphs in the image, and widths[i] is the pixel width of charLongOrder[i]. The
     * order runs through 105 characters: capital letters, accented capitals, symbols, punctuation,
     * digits, and finally the space.
     */
    private static BitmapFont createFont(Image image) {
        char[] charLongOrder = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z', 'Á', 'À', 'Ä', 'Å',
        'Â', 'Ã', 'Ç', 'Č', 'Ď', 'Ě', 'É', 'È', 'Ë', 'Ê',
        'Í', 'Ì', 'Ï', 'Î', 'Ľ', 'Ň', 'Ñ', 'Ó', 'Ò', 'Ö',
        'Ô', 'Õ', 'Ú', 'Ù', 'Ü', 'Û', 'Ů', 'Ý', 'Ŕ', 'Ř',
        'Ś', 'Š', 'Ť', 'Ž', 'ß', '$', '#', '&', '@', '*',
        '\\', '/', '€', '(', ')', '%', '°', '+', '=', '÷',
        '~', '^', '.', ',', ':', ';', '\'', '"', '!', '?',
        '¡', '¿', '_', '-', '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', ' ', };
        short[] widths = null;
        int vstrut = 0;
        // the font's character widths are chosen by the height of its image
        switch(image.getHeight()) {
            case 11:
                // Every case shown sets vstrut to 1; only the width table differs.
                vstrut = 1;
                widths = new short[]
                {4, 4, 4, 4, 3, 3, 4, 4, 1, 4, 4, 3, 5, 4, 4, 4, 4, 4, 4, 3, 4, 5, 5, 5, 4, 4, 4, 4, 4,
                4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
                4, 3, 4, 4, 5, 5, 5, 5, 5, 4, 4, 5, 2, 2, 5, 2, 5, 3, 5, 5, 3, 1, 1, 1, 1, 2, 3, 1, 4, 1, 3, 3,
                3, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 3};
                break;
            case 13:
                vstrut = 1;
                widths = new short[]
                {5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 5, 5, 5,
                5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                5, 5, 5, 5, 5, 5, 6, 7, 5, 4, 4, 6, 3, 3, 7, 3, 5, 5, 5, 4, 5, 1, 2, 1, 2, 2, 4, 1, 5, 1, 5, 6,
                4, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 4};
                break;
            case 15:
                vstrut = 1;
                widths = new short[]
                {10, 7, 7, 8, 6, 6, 8, 9, 5, 5, 7, 6, 9, 9, 9, 7, 10, 8, 7, 8, 9, 9, 13, 10, 9, 8, 9, 9,
                9, 9, 10, 10, 7, 7, 9, 7, 7, 7, 7, 7, 4, 3, 6, 4, 7, 8, 9, 9, 10, 10, 10, 10, 8, 8, 9, 9, 8, 9,
                8, 8, 7, 7, 8, 8, 8, 7, 8, 9, 13, 6, 5, 5, 7, 4, 4, 12, 6, 6, 7, 7, 7, 8, 3, 4, 2, 4, 4, 7, 2,
                6, 3, 6, 8, 5, 8, 7, 7, 7, 7, 7, 8, 7, 7, 7, 6};
                break;
            case 20:
                vstrut = 1;
                // The 20 px strip has two width tables. Screens at least 480 wide and 640 tall, as
                // read from MainCanvas.screenWidth and screenHeight, take the first table; any
                // smaller screen takes the second.
                if (MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
                    widths = new short[]
                    {12, 10, 10, 11, 8, 9, 11, 10, 5, 6, 10, 9, 12, 11, 12, 9, 13, 10, 9, 11, 10, 13,
                    16, 12, 12, 10, 12, 12, 12, 12, 12, 12, 10, 9, 11, 9, 8, 9, 9, 8, 4, 5, 6, 7, 9, 11, 11, 12,
                    12, 12, 12, 12, 11, 10, 11, 10, 11, 12, 10, 10, 9, 9, 10, 10, 10, 9, 11, 12, 17, 9, 6, 6, 9,
                    6, 6, 16, 8, 9, 9, 9, 9, 9, 4, 5, 4, 6, 5, 8, 3, 7, 4, 8, 11, 5, 10, 8, 10, 8, 9, 8, 9, 9,
                    9, 9, 8};
                } else {
                    widths = new short[]
                    {8, 8, 8, 8, 7, 7, 8, 8, 4, 8, 8, 7, 11, 9, 8, 8, 8, 8, 8, 8, 8, 9, 12, 9, 10, 9, 8, 8,
                    8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 5, 5, 6, 6, 7, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
                    8, 8, 8, 9, 8, 8, 9, 10, 12, 8, 8, 8, 10, 5, 5, 13, 5, 8, 8, 8, 8, 9, 2, 4, 2, 4, 4, 8, 2, 8, 2,
                    8, 9, 6, 8, 5, 9, 8, 9, 8, 8, 7, 8, 8, 7};
                }
                break;
            case 22:
                vstrut = 1;
                widths = new short[]
                {12, 11, 10, 11, 10, 9, 11, 12, 7, 8, 12, 9, 13, 13, 12, 11, 15, 11, 10, 10, 12, 12, 18,
                13, 12, 11, 13, 13, 12, 12, 12, 12, 10, 10, 12, 10, 10, 9, 9, 10, 6, 6, 7, 6, 9, 12, 12, 12, 13,
                12, 12, 13, 11, 11, 11, 12, 12, 12, 12, 12, 9, 10, 10, 11, 13, 9, 10, 14, 17, 7, 7, 7, 9, 5, 5,
                17, 6, 9, 8, 10, 10, 8, 4, 5, 4, 4, 6, 8, 5, 8, 5, 7, 8, 6, 9, 8, 8, 8, 10, 9, 9, 8, 9, 10, 9,
                8};
                break;
            case 25:
                vstrut = 1;
                widths = new short[]
                {13, 12, 11, 13, 10, 10, 12, 13, 6, 8, 12, 9, 16, 13, 14, 12, 16, 12, 11, 11, 13, 13,
                19, 14, 13, 11, 14, 14, 14, 14, 14, 14, 11, 11, 13, 12, 10, 10, 10, 10, 6, 7, 7, 8, 10, 13, 13,
                13, 14, 14, 13, 14, 12, 12, 13, 13, 12, 14, 13, 13, 11, 11, 11, 12, 13, 10, 12, 16, 19, 8, 7, 8,
                10, 6, 6, 19, 7, 10, 8, 9, 10, 9, 4, 5, 5, 5, 7, 8, 5, 8, 5, 8, 10, 5, 10, 7, 9, 9, 11, 9, 11,
                10, 10, 11, 10, 9};
                break;
            case 34:
                vstrut = 1;
                widths = new short[]
                {18, 16, 15, 18, 14, 13, 16, 18, 6, 11, 17, 12, 22, 17, 19, 16, 21, 17, 14, 15, 17, 18,
                26, 19, 18, 15, 18, 18, 17, 18, 18, 18, 15, 15, 17, 14, 14, 14, 14, 14, 9, 8, 11, 11, 13, 17,
                18, 18, 19, 18, 19, 19, 17, 16, 16, 17, 17, 18, 17, 17, 14, 15, 15, 16, 19, 13, 16, 21, 25, 11,
                10, 11, 13, 8, 7, 25, 8, 14, 14, 14, 14, 12, 7, 6, 6, 6, 8, 12, 6, 11, 6, 10, 14, 8, 14, 9, 13,
                12, 14, 13, 13, 13, 13, 13, 14, 12};
                break;
        }
        // The last width entry is used as hstrut. In charLongOrder the last character is the
        // space, so hstrut is the space's width whenever the table gives one width per character.
        int hstrut = widths[widths.length - 1];
        return new BitmapFont(image, charLongOrder, widths, vstrut, hstrut);
    }

    /**
     * Indexes fonts before the switch, so an id outside 0 and 1 throws
     * ArrayIndexOutOfBoundsException here rather than being ignored the way loadImage ignores
     * unknown ids. A slot that is already filled returns at once.
     */
    public static void loadFont(int font) {
        if (fonts[font] != null) {
            return;
        }
        switch(font) {
            case 0:
                // If fontMain.png fails to load, slot 0 stays null and a later call retries.
                Image img = loadImageFile(basePath+"fontMain.png");

                if (img != null) {
                    fonts[font] = createFont(img);
                }
                break;
            case 1:
                // A missing small font falls back to fontMain.png. That file is then loaded again
                // and turned into a separate BitmapFont for slot 1, even if slot 0 already holds
                // one.
                img = loadImageFile(basePath+"fontMainSmall.png");
                if (img != null) {
                    fonts[font] = createFont(img);
                } else {
                    // fall back to the main font
                    img = loadImageFile(basePath+"fontMain.png");
                    if (img != null) {
                        fonts[font] = createFont(img);
                    }
                }
                break;
        }
    }

    /**
     * Loads each listed font id in order, and any id outside 0 and 1 throws from loadFont.
     */
    public static void loadFonts(int[] fonts) {
        for (int i = 0; i < fonts.length; ++i) {
            GameResources.loadFont(fonts[i]);
        }
    }


/** ****** //======> TEXTS FUNCTIONS <=====\\ ******* **/
    public static void setLanguage(String language) {
        GameResources.language = language;
        langPath = "/lang/"+language+"/";
    }

    /**
     * The source argument is not read; the method always opens m.csr from langPath. It also has no
     * null check, so every call replaces texts[0] with a new reader. MainMidlet.instance is passed
     * in together with the URL.
     */
    public static void loadTexts(int source) {
        String url = langPath+"m.csr";
        texts[0] = new CsrReader(MainMidlet.instance, url);
    }

    /**
     * Drops every image, sprite and font reference so each loader reads its file again on the next
     * request. texts, language and langPath are left as they are.
     */
    public static void clearAll() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }
        for (int i = 0; i < fonts.length; ++i) {
            fonts[i] = null;
        }
    }
}
