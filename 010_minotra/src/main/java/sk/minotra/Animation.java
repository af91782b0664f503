package sk.minotra;

/**
 * Frames of the counter sprite, which the score pop-ups (Ball bodies of kind 0) cycle through.
 */
public final class Animation {
    public static int frameCount = 1;
}
