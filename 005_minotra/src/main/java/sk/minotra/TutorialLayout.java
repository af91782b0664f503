package sk.minotra;

/**
 * The tutorial board: 26 tiles on five layers, one layer for each tutorial part from the top
 * down, each holding the pairs that part matches. col and row are in half-tile steps.
 */
public final class TutorialLayout {
	public static final byte[] types = {
		0, 0, 16, 16, 25, 25,
		1, 1, 9, 9, 13, 13,
		38, 39, 34, 35,
		2, 2, 17, 17,
		26, 26, 10, 10, 14, 14 };
	public static final byte[] layers = {
		4, 4, 4, 4, 4, 4,
		3, 3, 3, 3, 3, 3,
		2, 2, 2, 2,
		1, 1, 1, 1,
		0, 0, 0, 0, 0, 0 };
	public static final byte[] cols = {
		2, 14, 8, 2, 14, 8,
		2, 14, 8, 2, 14, 8,
		2, 14, 14, 2,
		8, 5, 8, 11,
		2, 14, 8, 2, 14, 8 };
	public static final byte[] rows = {
		4, 10, 4, 10, 4, 10,
		4, 10, 4, 10, 4, 10,
		4, 10, 4, 10,
		4, 7, 10, 7,
		4, 10, 4, 10, 4, 10 };
}
