package sk.minotra;

/**
 * A short-lived splash mark (a frame of sprite 8) where an ingredient was popped; type -1 marks a
 * free slot.
 */
public final class Popup {
    byte type = -1;
    int x = 0;
    int y = 0;
    int frame = -1;
    int timeLeft = 0;

    public final boolean isActive() {
        return type != -1;
    }
}
