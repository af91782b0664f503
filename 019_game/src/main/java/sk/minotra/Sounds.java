package sk.minotra;

/**
 * The music tracks for SoundPlayer, in parallel arrays. Track 0 is the menu music.
 */
public final class Sounds {
	public static final int GAME_MUSIC = 1;
	public static final int GAME_OVER = 2;

	public static final String[] MUSIC_FILES = { "/menu.mid", "/game.mid", "/over.mid" };
	/** Index into SoundPlayer's MIME types: 0 is MIDI. */
	public static final byte[] MUSIC_TYPES = { 0, 0, 0 };
	public static final byte[] MUSIC_FLAGS = { 0, 0, 0 };
}
