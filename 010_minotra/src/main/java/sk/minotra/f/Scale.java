package sk.minotra.f;

/**
 * 16.16 fixed-point helpers for scaling level coordinates to the screen.
 */
public final class Scale {
    /** Whole pixels to fixed point. */
    public static int scale(int value) {
        return value << 16;
    }

    /** a divided by b, both fixed point: scaleBy(scale(480), scale(240)) is 2.0. */
    public static int scaleBy(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** Fixed point back to whole pixels, rounded down. */
    public static int toPixels(int value) {
        return value >> 16;
    }
}
