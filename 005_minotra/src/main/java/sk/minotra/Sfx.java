package sk.minotra;

/**
 * The sound table the player loads: id 0 is the menu music.
 */
public final class Sfx {
	public static final int MUSIC_GAME = 1;
	public static final int MUSIC_TUTORIAL = 2;
	public static final int SFX_BONUS = 3;

	public static final String[] NAMES = { "/menu.mid", "/game.mid", "/tutorial.mid", "/bonus.mid" };
	/** index into the player's mime types: 0 is audio/midi */
	public static final byte[] MIME_TYPES = { 0, 0, 0, 0 };
	/** bit 1 would put a sound on the second channel, which the player skips */
	public static final byte[] FLAGS = { 0, 0, 0, 0 };
}
