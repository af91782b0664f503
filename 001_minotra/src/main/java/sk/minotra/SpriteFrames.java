package sk.minotra;

/**
 * Frame tables for the icon sprites: the level-type icon on the board panel and the ingredient
 * sheet, one frame per piece type 0..11.
 */
public final class SpriteFrames {
    public static final int[] variantFrames = {0, 1, 2};
    public static final int[] pieceFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
}
