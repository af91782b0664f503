package sk.minotra.text;

public final class Rect{
/** x location of the rectangle. */
public int x = 0;
/** y location of the rectangle. */
public int y = 0;
/** width of the rectangle. */
public int width = 0;
/** height of the rectangle. */
public int height = 0;

public Rect() {}

public Rect(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
	}

public final int getRight() { return x + width; }
public final int getBottom() { return y + height; }
/**
 * Integer division rounds down: x 10 and width 5 give 12.
 */
public final int getCenterX() { return x + (width / 2); }
public final int getCenterY() { return y + (height / 2); }

/**
 * Edges are inclusive: a point at x + width or y + height is inside, so rects sharing an edge both
 * contain it.
 */
public final boolean contains(int x, int y) {
	if(x < this.x || x > getRight() || y < this.y || y > getBottom()) {
	return false;
	}
	
	return true;
	}

} // end of class Rect
