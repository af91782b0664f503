/*
 * Holds an integer rectangle as x, y, width and height, with helpers for its edges and centre,
 * point containment and intersection.
 */
package sk.minotra.util;

public final class Rect {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Rect() {
    }

    public Rect(Rect src, int dx, int dy) {
        x = src.x + dx;
        y = src.y + dy;
        width = src.width;
        height = src.height;
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int right() {
        return x + width;
    }

    public final int bottom() {
        return y + height;
    }

    public final int centerX() {
        return x + width / 2;
    }

    public final int centerY() {
        return y + height / 2;
    }

    public final boolean contains(int px, int py) {
        // Includes the right and bottom edges, so (0,0,10,10) contains the point (10,10).
        if (px >= x && px <= right() && py >= y && py <= bottom()) {
            return true;
        }
        return false;
    }

    public final Rect intersect(Rect o) {
        Rect other = o;
        Rect r = this;
        // Overlap must be strict: rectangles that only touch at an edge, or a null argument, give
        // null. For example, (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
        boolean hit = other != null
                && (r.bottom() > other.y)
                && (r.y < other.bottom())
                && (r.right() > other.x)
                && (r.x < other.right());
        Rect result;
        if (!hit) {
            result = null;
        } else {
            (result = new Rect()).x = Math.max(x, other.x);
            result.y = Math.max(y, other.y);
            result.width = Math.min(right(), other.right()) - result.x;
            result.height = Math.min(bottom(), other.bottom()) - result.y;
        }
        return result;
    }
}
