package sk.minotra;

/**
 * Pooled splash shown where a piece was cut: a frame of sprite 11 centred on x, y for timeLeft
 * milliseconds. Type -1 marks a free slot.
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
