/*
 * Loads game graphics, bitmap fonts and the current language's string table from JAR resources
 * into static arrays indexed by the ID constants, so any code can read them as
 * AssetCache.images[IMG_...], sprites[SPR_...] or fonts[FNT_...]. Each loader maps an ID to a
 * resource name under imagePath and skips the work when the slot is already filled. When loading
 * fails it leaves the slot null, so a later call retries. Sprites are sheets split into equal
 * frames, and fonts pair an image with glyph and width tables picked by the image's pixel height.
 * setSmallScreen must run before the menu fonts are loaded, and setLanguage before loadStrings,
 * because both only set state that those loaders read later.
 */
package sk.minotra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.CsrReader;

/**
 * AssetCache is responsible for loading/storing all graphical assets such
 * as images, sprites, fonts and translation files.
 */
public final class AssetCache {
    
    /** prefix where images are stored */
    private static String imagePath = "/";
    
    /* image IDs */
    public static final int IMG_ROT = 0;
    /**
     * IDs double as indexes into images, which has 40 slots; 5 and 12 have no constant and no case
     * in loadImageById, so those slots always stay null.
     */
    public static final int IMG_LOGO = 1;
    public static final int IMG_SPLASH = 2;
    public static final int IMG_MENU_BG = 3;
    public static final int IMG_MENU_POKER = 4;
    public static final int IMG_MENU_BUTTON_B = 6;
    public static final int IMG_MENU_BUTTON_G = 7;
    public static final int IMG_BUTTON_B = 8;
    public static final int IMG_BUTTON_G = 9;
    public static final int IMG_PLAYER_BOX_B = 10;
    public static final int IMG_PLAYER_BOX_G = 11;
    
    public static final int IMG_BUTTON_G_SLIM = 13;
    public static final int IMG_CARDBACK = 14;
    public static final int IMG_CARDSELECTOR = 15;
    public static final int IMG_MENUPLACEHOLDER = 16;
    public static final int IMG_CARDHOLDER = 17;
    public static final int IMG_MENU_BORDER = 18;
    
    public static final int IMG_FACE1 = 19;
    public static final int IMG_FACE2 = 20;
    public static final int IMG_FACE3 = 21;
    public static final int IMG_FACE4 = 22;
    public static final int IMG_FACE5 = 23;
    public static final int IMG_FACE6 = 24;
    public static final int IMG_FACE7 = 25;
    public static final int IMG_FACE8 = 26;
    
    public static final int IMG_FS = 27;
    public static final int IMG_PB = 28;
  
    public static final int IMG_BG_SHADOW = 29;
    
    public static final int IMG_RAISE_BOX_B = 30;
    public static final int IMG_POT_BOX_B = 31;
    public static final int IMG_POT_BOX_G = 32;
    
    /** images! */
    public static Image[] images = new Image[40];
    
    /** sprites */
    public static Sprite[] sprites = new Sprite[10];
    
    /** bitmap fonts! */
    public static BitmapFont[] fonts = new BitmapFont[4];
    
    /** fonts */
    public static final int FNT_BLACK = 0;
    public static final int FNT_GOLD = 1;
    public static final int FNT_MENU_BLACK = 2;
    public static final int FNT_MENU_GOLD = 3;
    
    /** prefix where language-dependent resources are stored */
    private static String langPath = "/";
    
    /** current language */
    public static String language = "";
    
    /** available language translations */
    public static CsrReader[] strings = new CsrReader[1];
    
    /**
     * Set when the screen height is at least 320; the menu fonts then use
     * their dedicated images, otherwise the default font images.
     */ 
    private static boolean smallScreen;
    
    /**
     * Example: a height of 320 leaves the flag true and 319 clears it. loadFont reads the flag
     * only when it first builds a menu font, so calling this after FNT_MENU_BLACK or FNT_MENU_GOLD
     * is cached does not change those fonts.
     */
    public static void setSmallScreen(int screenHeight){
        smallScreen = true;
        if(screenHeight < 320){
            smallScreen = false;
        } 
    }
    
    /** 
     * Creates an image from a PNG resource
     * 
     * @param path
     * @return the image, or null if it could not be loaded
     */
    private static Image loadImage(String path) {
        Image img = null;
        // The path and, on failure, the word null are printed to standard output as a load trace.
        System.out.println(path);
        // Image.createImage with a String reads a resource from the application JAR, so paths
        // start at the JAR root. Catching Throwable rather than Exception also absorbs errors such
        // as OutOfMemoryError, so callers only ever see a null result and must check for it.
        try{            
           img = Image.createImage(path);
        } catch(Throwable e){
        }
        if(img == null){
            System.out.println("null");
        }
        return img;
    }
    
    /** 
     * Splits a Sprite from a PNG resource
     * 
     * @param img
     * @param cols
     * @param rows
     * @return 
     */
    private static Sprite splitSprite(Image img, int cols, int rows){
        Sprite sp;
        try{
            // Frame size is the sheet size divided by the grid using integer division; e.g. a
            // 650x280 sheet split 13 by 4 gives 50x70 frames, 52 in all.
            int width = img.getWidth() / cols;
            int height = img.getHeight() / rows;
            sp = new Sprite(img, width, height);
        } catch (Exception e) {            
            // A null img throws NullPointerException above. The MIDP Sprite constructor throws
            // IllegalArgumentException when a frame size is below 1 or does not divide the image
            // evenly; e.g. 100 pixels over 15 columns gives 6, which leaves a remainder of 4.
            // Every one of these cases returns null instead of throwing.
            return null;
        }
        return sp;
    }
    
    /**
     * Loads an image from disk and stores in an array for later use; 
     * @param id id of a image from a list of image constants
     */
    public static void loadImageById(int id){
        String path = null;
        
        // Each known ID maps to one PNG under imagePath; an ID with no case, such as 5, 12 or
        // anything above 32, leaves path null.
        switch(id){
            case IMG_ROT: path = imagePath + "rot.png"; break;
            case IMG_LOGO: path = imagePath + "logo.png"; break;
            case IMG_SPLASH: path = imagePath + "splash.png"; break;
            case IMG_MENU_BG: path = imagePath + "menu_bg.png"; break;
            case IMG_MENU_POKER: path = imagePath + "menu_poker.png"; break;
            case IMG_MENU_BUTTON_B: path = imagePath + "mnu_button_black.png"; break;
            case IMG_MENU_BUTTON_G: path = imagePath + "mnu_button_gold.png"; break;
            case IMG_BUTTON_B: path = imagePath + "button_black.png"; break;
            case IMG_BUTTON_G: path = imagePath + "button_gold.png"; break;
            case IMG_PLAYER_BOX_B: path = imagePath + "player_box_black.png"; break;
            case IMG_PLAYER_BOX_G: path = imagePath + "player_box_gold.png"; break;
            case IMG_BUTTON_G_SLIM: path = imagePath + "button_gold_slim.png"; break;
            case IMG_CARDBACK: path = imagePath + "cardback.png"; break;
            case IMG_CARDSELECTOR: path = imagePath + "card_selector.png"; break;
            case IMG_MENUPLACEHOLDER: path = imagePath + "menu_placeholder.png"; break;
            case IMG_CARDHOLDER: path = imagePath + "cardholder.png"; break;
            case IMG_MENU_BORDER: path = imagePath + "menu_border.png"; break;
            case IMG_FACE1: path = imagePath + "face1.png"; break;
            case IMG_FACE2: path = imagePath + "face2.png"; break;
            case IMG_FACE3: path = imagePath + "face3.png"; break;
            case IMG_FACE4: path = imagePath + "face4.png"; break;
            case IMG_FACE5: path = imagePath + "face5.png"; break;
            case IMG_FACE6: path = imagePath + "face6.png"; break;
            case IMG_FACE7: path = imagePath + "face7.png"; break;
            case IMG_FACE8: path = imagePath + "face8.png"; break;
            case IMG_FS: path = imagePath + "fs.png"; break;
            case IMG_PB: path = imagePath + "pb.png"; break;
            case IMG_BG_SHADOW: path = imagePath + "bg_shadow.png"; break;
            case IMG_RAISE_BOX_B: path = imagePath + "raise_box_black.png"; break;
            case IMG_POT_BOX_B: path = imagePath + "pot_box_black.png"; break;
            case IMG_POT_BOX_G: path = imagePath + "pot_box_gold.png"; break;
        }
        
        // path is tested first, so an unknown ID never indexes images and cannot throw even when
        // it lies beyond the 40 slots. The images[id] test makes repeat calls free, while a failed
        // load stores null and is tried again on the next call.
        if(path != null && images[id] == null){
            images[id] = loadImage(path);
        }
    }
    
   /** 
    * Releases splash image to free memory
    */
   public static void releaseSplash() {
       // Only the slot is cleared; a later loadImageById(IMG_SPLASH) reads splash.png again, and
       // any other reference to the old image still keeps it in memory.
       images[IMG_SPLASH] = null;
   }
   
    /** 
     * Loads images from resources
     * 
     * @param imageIds
     */
    public static void loadImages(int[] imageIds){
        // IDs load in array order, and duplicates cost nothing because each slot is cached; a null
        // array throws NullPointerException.
        for(int i = 0; i < imageIds.length; i++){
            loadImageById(imageIds[i]);
        }
    }
        
    /* sprite IDs; loadSprite loads a sprite sheet and splits it into frames */
    public static final int SPR_LANGUAGE = 0;
    public static final int SPR_ICON_1 = 1;
    public static final int SPR_ICON_2 = 2;
    public static final int SPR_ARROWS_1 = 3;
    public static final int SPR_ARROWS_2 = 4;
    public static final int SPR_CARDS = 5;
    public static final int SPR_DSB = 6;
    public static final int SPR_INFO_BAR = 7;
    public static final int SPR_WIN = 8;

    /**
     * The grid defaults to 1x1 and each case sets the sheet's columns and rows; e.g. cards.png is
     * split 13 by 4 and info_bar.png 3 by 3. An unknown ID keeps path null and does nothing.
     */
    public static void loadSprite(int id){
        int cols = 1;
        int rows = 1;
        String path = null;
        switch(id){
            case SPR_LANGUAGE: path = imagePath + "language.png"; cols = 6; rows = 1; break;
            case SPR_ICON_1: path = imagePath + "icons.png"; cols = 15; rows = 1; break;
            case SPR_ICON_2: path = imagePath + "icons_2.png"; cols = 2; rows = 1; break;
            case SPR_ARROWS_1: path = imagePath + "arrows.png"; cols = 4; rows = 1; break;
            case SPR_ARROWS_2: path = imagePath + "arrows2.png"; cols = 4; rows = 1; break;
            case SPR_CARDS: path = imagePath + "cards.png"; cols = 13; rows = 4; break;
            case SPR_DSB: path = imagePath + "dsb.png"; cols = 3; rows = 1; break;
            case SPR_INFO_BAR: path = imagePath + "info_bar.png"; cols = 3; rows = 3; break;
            case SPR_WIN: path = imagePath + "win.png"; cols = 10; rows = 1; break;
        }
        // As with images, a slot is filled only once. If the PNG is missing, loadImage returns
        // null and splitSprite turns that into a null sprite, so the slot stays empty and the next
        // call retries.
        if(path != null && sprites[id] == null){
            Image img = loadImage(path);
            sprites[id] = splitSprite(img, cols, rows);
        }
    }
    
   /** releases the language sprite */
   public static void releaseSprites() {	
       // Only the language sheet is dropped; every other sprite stays cached until releaseAll.
       sprites[SPR_LANGUAGE] = null;
   }
   
    /** 
     * Loads sprites (splits)
     * @param spriteIds
     */
    public static void loadSprites(int[] spriteIds){
        // Same order and duplicate behaviour as loadImages, applied to sprite IDs.
        for(int i = 0; i < spriteIds.length; i++){
            loadSprite(spriteIds[i]);
        }       
    }
    
    /**
     * Builds a bitmap font from a PNG image; the character widths are chosen
     * by the image height
     * @param img the image for the font
     * @return the bitmap font
     */
    private static BitmapFont buildFont(Image img){
        // chars and w stay null until the switch below picks the pair that matches the image
        // height.
        char[]chars = null;
        short[] w = null;
        
        // Each char table lists capitals, accented capitals, symbols, punctuation and digits, and
        // ends with a space. Its numeric suffix is the image height that selects it, and it is
        // passed to BitmapFont together with the width table that has the same suffix.
        char[] chars1 = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S',
            'T','U','V','W','X','Y','Z','\u00C1','\u00C0','\u00C4','\u00C5','\u00C2',
            '\u00C3','\u00C7','\u010C','\u010E','\u00C9','\u00C8','\u00CB','\u00CA',
            '\u011A','\u00CD','\u00CC','\u00CF','\u00CE','\u013D','\u0147',
            '\u00D1','\u00D3','\u00D2','\u00D6','\u00D4','\u00D5','\u00DA','\u00D9','\u00DC',
            '\u00DB','\u016E','\u00DD','\u0154','\u0158','\u015A','\u0160','\u0164','\u017D',
            '\u00DF','$','#','&','@', '\\', '\u20ac', '(', ')', '%','\u00B0', '+', '=', '\u00F7', '~','\u02C6', 
            '.',',',':',';', '"', '!', '?', '\u00a1', '\u00BF','_', '-','0','1','2','3','4','5','6','7','8','9', '\'', '/',' '};
        
        short[] w1 = {7, 6, 6, 5, 5, 5, 6, 6, 2, 5, 6, 4, 7, 6, 6, 5, 6, 5, 5, 6, 6, 7, 9, 6, 6, 6, 7, 7, 7,
                        7, 7, 7, 6, 6, 5, 5, 5, 5, 5, 5, 3, 3, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5,
                        5, 6, 6, 5, 6, 6, 5, 7, 3, 6, 3, 3, 8, 4, 4, 4, 6, 4, 4, 2, 2, 2, 2, 4, 2, 4, 2, 4, 5, 3, 5, 3,
                        5, 5, 5, 5, 5, 5, 6, 5, 2, 3, 4};   
        
        char[] chars14 = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                        'P','Q','R','S','T','U','V','W','X','Y','Z','\u00C1','\u00C0','\u00C4','\u00C5',
                        '\u00C2','\u00C3','\u00C7','\u010C','\u010E','\u00C9','\u00C8','\u00CB','\u00CA',
                        '\u011A','\u00CD','\u00CC','\u00CF','\u00CE','\u013D','\u0147',
                        '\u00D1','\u00D3','\u00D2','\u00D6','\u00D4','\u00D5','\u00DA','\u00D9','\u00DC',
            '\u00DB','\u016E','\u00DD','\u0154','\u0158','\u015A','\u0160','\u0164','\u017D',
            '\u00DF', '$','#','&','@', '\\', '\u20ac', '(', ')', '%','\u00B0', '+', '=', '\u00F7', '~','\u02C6', 
            '.',',',':',';', '"', '!', '?', '\u00a1', '\u00BF','_', '-','0','1','2','3','4','5','6','7','8','9', '\'', '/',' '};
        
        short[] w14 = {8, 7, 7, 7, 6, 6, 7, 7, 3, 7, 8, 6, 8, 7, 7, 6, 7, 8, 6, 7, 7, 8, 10, 8, 9, 6, 8, 8, 8,
                        8, 8, 8, 7, 7, 7, 6, 6, 6, 6, 6, 4, 4, 4, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 8, 8, 6,
                        6, 7, 6, 7, 6, 7, 8, 8, 4, 8, 4, 4, 9, 4, 7, 6, 7, 7, 6, 3, 3, 3, 3, 6, 3, 7, 3, 7, 6, 4, 6, 5,
                        6, 6, 8, 6, 6, 6, 6, 6, 3, 4, 5};
        
        char[] chars17 = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P','Q','R','S','T','U','V','W','X','Y','Z','\u00C1','\u00C0','\u00C4','\u00C5','\u00C2',
            '\u00C3','\u00C7','\u010C','\u010E','\u00C9','\u00C8','\u00CB','\u00CA',
            '\u011A','\u00CD','\u00CC','\u00CF','\u00CE','\u013D','\u0147',
            '\u00D1','\u00D3','\u00D2','\u00D6','\u00D4','\u00D5','\u00DA','\u00D9','\u00DC',
            '\u00DB','\u016E','\u00DD','\u0154','\u0158','\u015A','\u0160','\u0164','\u017D',
            '\u00DF','$','#','&','@', '\\', '\u20ac', '(', ')', '%','\u00B0', '+', '=', '\u00F7', '~','\u02C6', 
            '.',',',':',';', '"', '!', '?', '\u00a1', '\u00BF','_', '-','0','1','2','3','4','5','6','7','8','9', '\'', '/',' '};
        
        short[] w17 = {12, 10, 10, 10, 9, 8, 11, 11, 4, 9, 12, 8, 12, 11, 11, 9, 11, 11, 9, 10, 11, 12, 16,
                        12, 12, 9, 12, 12, 12, 12, 12, 12, 10, 10, 10, 9, 9, 9, 9, 9, 5, 4, 6, 7, 8, 11, 11, 11, 11, 11,
                        11, 11, 11, 11, 11, 11, 11, 12, 11, 11, 9, 9, 10, 9, 8, 8, 9, 11, 11, 5, 10, 6, 6, 13, 4, 9, 8,
                        8, 9, 7, 4, 4, 4, 4, 8, 4, 9, 4, 9, 8, 5, 8, 7, 8, 8, 10, 8, 8, 8, 8, 8, 4, 5, 7};

        char[] chars27 = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                            'P','Q','R','S','T','U','V','W','X','Y','Z','\u00C1','\u00C0','\u00C4','\u00C5',
                            '\u00C2','\u00C3','\u00C7','\u010C','\u010E','\u00C9','\u00C8','\u00CB','\u00CA',
                            '\u011A','\u00CD','\u00CC','\u00CF','\u00CE','\u013D','\u0147',
                            '\u00D1','\u00D3','\u00D2','\u00D6','\u00D4','\u00D5','\u00DA','\u00D9','\u00DC',
                '\u00DB','\u016E','\u00DD','\u0154','\u0158','\u015A','\u0160','\u0164','\u017D',
                '\u00DF', '$','#','&','@', '\\', '\u20ac', '(', ')', '%','\u00B0', '+', '=', '\u00F7', '~','\u02C6', 
                '.',',',':',';', '"', '!', '?', '\u00a1', '\u00BF','_', '-','0','1','2','3','4','5','6','7','8','9', '\'', '/',' '};
        
        short[] w27 = {18, 15, 16, 15, 14, 13, 17, 15, 6, 14, 17, 13, 18, 15, 17, 14, 18, 16, 15, 16, 15, 18,
                        24, 18, 18, 15, 18, 18, 18, 18, 18, 18, 16, 16, 15, 14, 14, 14, 14, 14, 7, 6, 9, 9, 13, 15, 15,
                        17, 17, 17, 17, 17, 15, 15, 15, 15, 15, 18, 16, 16, 15, 15, 16, 15, 14, 15, 15, 19, 17, 7, 15,
                        8, 8, 21, 7, 12, 13, 14, 13, 9, 6, 6, 6, 6, 12, 6, 13, 6, 13, 12, 8, 14, 11, 14, 14, 16, 14, 14,
                        14, 14, 14, 6, 7, 10};
        
        // variation is passed to BitmapFont unchanged: 0 for height 8, 1 for heights 14 and 17,
        // and 2 for height 27.
        int variation = 0;
        
        // The font image's pixel height alone selects the tables, so a new font size needs its own
        // case here.
        switch(img.getHeight()){
            case 8:
                chars = chars1;
                w = w1;
                break;
            case 14:
                variation = 1;
                chars = chars14;
                w = w14;
                break;
            case 17:
                variation = 1;
                chars = chars17;
                w = w17;
                break;
            case 27:
                variation = 2;
                chars = chars27;
                w = w27;
                break;
            // Any other height keeps chars and w null, so reading w.length on the return line
            // throws NullPointerException; font images must have one of the four heights above.
            default:
                break;
        }
        
        // The last argument is the final entry of the chosen width table, e.g. 4 for height 8, 5
        // for 14, 7 for 17 and 10 for 27.
        return new BitmapFont(img, chars, w, variation, w[w.length - 1]);
    }
    
    /** 
     * Loads a bitmap font from file
     * @param id id of a font
     */
    public static void loadFont(int id){
        // The slot is read before the ID is checked, unlike in the image and sprite loaders, so an
        // ID outside 0 to 3 throws ArrayIndexOutOfBoundsException. A cached font returns at once.
        if(fonts[id] != null){
            return;
        }
        Image fontImage = null;
        
        switch(id){
            // The black and gold fonts always use fnt_b.png and fnt_g.png; a failed load leaves
            // the slot null so it can be tried again.
            case FNT_BLACK:
                fontImage = loadImage(imagePath + "fnt_b.png");
                if(fontImage != null){
                    fonts[id] = buildFont(fontImage);
                }
                break;
            case FNT_GOLD:
                fontImage = loadImage(imagePath + "fnt_g.png");
                if(fontImage != null){
                    fonts[id] = buildFont(fontImage);
                }
                break;
            case FNT_MENU_BLACK:
                // When smallScreen is set (height at least 320), the menu font has its own image.
                // Otherwise fnt_b.png is loaded again, which gives this slot its own Image and
                // BitmapFont separate from those of FNT_BLACK.
                if(smallScreen){
                    fontImage = loadImage(imagePath + "menu_fnt_b.png");
                } else {
                    fontImage = loadImage(imagePath + "fnt_b.png");
                }
                if(fontImage != null){
                    fonts[id] = buildFont(fontImage);
                }
                break;
            case FNT_MENU_GOLD:
                // Same choice for gold: either menu_fnt_g.png, or a freshly loaded copy of
                // fnt_g.png.
                if(smallScreen){
                    fontImage = loadImage(imagePath + "menu_fnt_g.png");
                } else {
                    fontImage = loadImage(imagePath + "fnt_g.png");
                }
                if(fontImage != null){
                    fonts[id] = buildFont(fontImage);
                }
                break;
        }       
    }
    
    /** loads fonts from array */
    public static void loadFonts(int[] fontIds){
        // Loads each listed font in order; fonts already cached are skipped by loadFont.
        for(int i = 0; i < fontIds.length; i++){
            loadFont(fontIds[i]);
        }
    }
    
    /** 
     * Sets the current language and the path of its resources
     * 
     * @param lang
     */
    public static void setLanguage(String lang){
        // Only the name and path change; strings loaded earlier stay in place until loadStrings
        // runs again. E.g. "en" sets langPath to /lang/en/.
        language = lang;
        langPath = "/lang/" + lang + "/";
    }
    
    /** Loads the string table of the current language; the id is not used */
    public static void loadStrings(int id){
        // Without a prior setLanguage, langPath is still "/" and the table is read from /m.csr.
        String path = langPath + "m.csr";
        // Each call builds a new CsrReader and overwrites strings[0], with no cache check like the
        // other loaders have; the reader is given the application object AppLauncher.app.
        strings[0] = new CsrReader(AppLauncher.app, path);
    }
    
    /**
     * Initializes all freed structures to null for gc to collect
     */
    public static void releaseAll(){
        // Clears images, sprites and fonts, but leaves strings, language, langPath and the
        // smallScreen flag as they are.
        for(int i = 0; i < images.length; i++){
            images[i] = null;
        }
        for(int i = 0; i < sprites.length; i++){
            sprites[i] = null;
        }
        for(int i = 0; i < fonts.length; i++){
            fonts[i] = null;
        }
    }
}
