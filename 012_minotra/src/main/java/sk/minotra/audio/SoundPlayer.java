/*
 * Plays one sound resource at a time through a single MMAPI Player, kept in slot 0 of one-element
 * arrays. load stores parallel tables of resource paths, MIME indexes and flags. play looks an
 * entry up by index: it rewinds the current player when that index is already loaded, or else
 * closes it and builds a new one, then applies the stored volume and starts it. stopPlayer is the
 * shared teardown that closes the player and clears playingIndex, and load, stopAll and disable
 * all go through it. isPlaying reads the flags table directly, so load must run before it.
 */
package sk.minotra.audio;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer: plays MIDI and AMR resources through a single MMAPI player.
 */
public final class SoundPlayer {
	/**
	 * Indexed by the values in mimeIndexes: 0 selects MIDI and 1 selects AMR.
	 */
	private static final String[] mimeTypes = { "audio/midi", "audio/amr" };
	private boolean enabled = true;
	private boolean loaded;
	/**
	 * Single-slot arrays: every method reads and writes index 0 only, whatever channelCount was
	 * passed.
	 */
	private int[] volume = new int[1];
	private byte[] flags;
	private byte[] mimeIndexes;
	private String[] resourcePaths;
	private Player[] players = new Player[1];
	/**
	 * -1 means no resource is held in the player.
	 */
	private int[] playingIndex = new int[1];

	/**
	 * Constructor.
	 *
	 * @param channelCount requested channel count; only one player is kept
	 */
	public SoundPlayer(int channelCount) {
		// Initialize the channel
		int i = 1;
		// The body runs exactly once, as i goes from 1 to 0, and sets the default volume of 70
		// with nothing playing.
		while (i-- != 0) {
			this.volume[0] = 70;
			this.playingIndex[0] = -1;
		}
	}

	/**
	 * If realize throws, the newly created player is closed. If Manager.createPlayer itself
	 * throws, the passed player is closed instead, and in play that slot is already null after
	 * stopPlayer.
	 */
	private Player createPlayer(Player existing, String resPath, int mimeIdx) {
		try {
			existing = Manager.createPlayer(getClass().getResourceAsStream(resPath), mimeTypes[mimeIdx]);
			existing.realize();
			return existing;
		} catch (Throwable t) {
			if (existing != null) {
				existing.close();
			}
			return null;
		}
	}

	public final boolean load(String[] resourcePaths, byte[] mimeIndexes, byte[] flags) {
		if (this.loaded) {
			// The player is stopped only when the playing index falls inside the old flags table.
			for (int i = 0; i < this.flags.length; i++) {
				if (this.playingIndex[0] == i) {
					this.playingIndex[0] = -1;
					this.stopPlayer(0);
				}
			}
			this.flags = null;
			this.loaded = false;
		}
		this.flags = flags;
		this.resourcePaths = resourcePaths;
		this.mimeIndexes = mimeIndexes;
		this.loaded = true;
		return true;
	}

	public final boolean play(int resIndex, int loopCount) {
		if (!this.enabled || !this.loaded) {
			return true;
		}
		// Flag bit 0 routes an entry to channel 1, which has no player, so such entries return
		// success without sound; for example flags 0x03 gives chIndex 1.
		int chIndex = (this.flags[resIndex] & 1) == 0 ? 0 : 1;
		if (chIndex != 0) return true;
		if (this.volume[0] == 0) return true;

		// A different resource tears down the old player and creates one for the new path; the
		// same resource is stopped and rewound instead of reloaded.
		if (this.playingIndex[0] != resIndex) {
			this.stopPlayer(0);
			this.players[0] = this.createPlayer(this.players[0], this.resourcePaths[resIndex], this.mimeIndexes[resIndex]);
		} else {
			try {
				this.players[0].stop();
				this.players[0].setMediaTime(-1L);
			} catch (Throwable t) {
				// ignore
			}
		}
		if (this.players[0] == null) {
			return false;
		}
		// A loop count of 0 is turned into a single play, since MMAPI's setLoopCount rejects 0.
		if (loopCount == 0) loopCount = 1;
		this.players[0].setLoopCount(loopCount);
		try {
			this.players[0].prefetch();
			// The volume control may be absent, and then the player keeps its own default level.
			VolumeControl vc = (VolumeControl) ((Controllable) this.players[0]).getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(this.volume[0]);
			}
			this.players[0].start();
		} catch (Throwable t) {
			// With playingIndex cleared, the next play for any index takes the rebuild branch.
			this.playingIndex[0] = -1;
			return false;
		}
		this.playingIndex[0] = resIndex;
		return true;
	}

	public final void stopAll() {
		for (int i = 0; i < 1; i++) {
			this.stopPlayer(i);
		}
	}

	private void stopPlayer(int ch) {
		if (this.players[0] == null) return;
		try {
			int state = this.players[0].getState();
			// 300 and 400 are MMAPI's PREFETCHED and STARTED states; stop is called only in those.
			if (state == 300 || state == 400) {
				this.players[0].stop();
			}
		} catch (Throwable t) {
			// ignore stop errors
		}
		// The player is closed and dropped even when stop threw.
		this.players[0].close();
		this.players[0] = null;
		this.playingIndex[0] = -1;
	}

	public final void disable() {
		// Once this is cleared, play returns without sound, and no method here sets it back.
		this.enabled = false;
		this.stopAll();
	}

	public final void shutdown() {
		this.stopAll();
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final boolean isPlaying(int resIndex) {
		int chIndex = (this.flags[resIndex] & 1) == 0 ? 0 : 1;
		// Entries with flag bit 0 set always report false.
		if (chIndex == 0 && this.playingIndex[chIndex] == resIndex) {
			return true;
		}
		return false;
	}
}
