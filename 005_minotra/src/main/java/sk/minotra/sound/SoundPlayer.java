/*
 * Plays bundled sound resources on a single Mobile Media player channel; each sound is given by a
 * resource name, a MIME index and a flag byte passed to load. play rewinds the current player when
 * the same sound is asked for again. Otherwise it closes that player and builds a new realized
 * one, then applies the volume through VolumeControl before starting. disable and stopSounds both
 * stop and close the channel, and disable also makes play return success without playing.
 */
package sk.minotra.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private static final String[] mimeTypes = new String[]
	{
		"audio/midi",
		"audio/x-wav",
	};
	
	private byte[] flags;

	private int[] volumes = new int[1];
	
	private String[] resourceNames;
	
	private byte[] mimeIndexes;
	
	private Player[] players = new Player[1];
	
	private int[] currentSounds = new int[1];
	
	private boolean enabled = true;
	
	private boolean loaded;
	
	public SoundPlayer(int playerCount)
	{
		// The body runs once, setting the only channel to volume 70 and marking it idle with -1.
		int i = 1;
		
		while (i-- != 0)
		{
			volumes[0] = 70;
			currentSounds[0] = -1;
		}
	}
	
	/**
	 * Returns a realized player for the resource, using MIME index 0 for MIDI and 1 for WAV, or
	 * null after closing it if any step throws.
	 */
	private Player createPlayer(Player player, String soundName, int mimeIndex)
	{
		try
		{
			player = Manager.createPlayer(
				getClass().getResourceAsStream(soundName), 
				mimeTypes[mimeIndex]
			);
			player.realize();
			return player;
		}
		catch (Throwable ang)
		{
			if (player != null)
			{
				player.close();
			}
			
			return null;
		}
	}
	
	public final boolean load(String[] soundNames, byte[] mimeIndexes, byte[] flags)
	{
		if (this.loaded)
		{
			// If the channel is playing any index of the previous set, it is stopped so its index
			// is cleared before the new arrays replace the old.
			for (int i = 0; i < this.flags.length; ++i)
			{
				int soundIndex = i;
				
				if (currentSounds[0] == soundIndex)
				{
					currentSounds[0] = -1;
					stopPlayer(0);
				}
			}
			
			this.flags = null;
			this.loaded = false;
		}
		
		this.flags = flags;
		this.resourceNames = soundNames;
		this.mimeIndexes = mimeIndexes;
		loaded = true;
		
		return true;
	}
	
	public final boolean play(int soundIndex, int soundLoopCount)
	{
		if (!enabled || !loaded) return true;
		
		// A sound whose flag has bit 0 set is skipped but still reported as played.
		boolean onlyOneSound = (flags[soundIndex] & 1) != 0;
		
		if (onlyOneSound)
		{
			return true;
		}
		
		if (volumes[0] == 0)
		{
			return true;
		}
		
		if (currentSounds[0] != soundIndex)
		{
			stopPlayer(0);
			players[0] = createPlayer(players[0], resourceNames[soundIndex], mimeIndexes[soundIndex]);
		}
		else
		{
			try
			{
				players[0].stop();
				// For the same sound, the existing player is rewound; a negative media time is
				// clamped to the start.
				players[0].setMediaTime(-1);
			}
			catch (Throwable t) {}
		}
		
		if (players[0] == null) return false;
		
		// Zero is not a valid Player loop count, so it becomes 1; -1 loops without end.
		if (soundLoopCount == 0) soundLoopCount = 1;
		players[0].setLoopCount(soundLoopCount);
		
		try
		{
			players[0].prefetch();
			
			VolumeControl volumeControl;
			
			if ((volumeControl = (VolumeControl) 
				((Controllable) players[0]).getControl(
					"VolumeControl"
					)
			) != null)
			{
				volumeControl.setLevel(volumes[0]);
			}
			
			players[0].start();
		}
		catch (Throwable ignored)
		{
			currentSounds[0] = -1;
			
			return false;
		}
		
		currentSounds[0] = soundIndex;
		
		return true;
	}
	
	public final void stopAll()
	{
		for (int i = 0; i < volumes.length; ++i)
		{
			stopPlayer(i);
		}
	}
	
	private void stopPlayer(int channel)
	{
		if (players[channel] == null) return;
		
		try
		{
			int state;
			// 300 and 400 are Player.PREFETCHED and Player.STARTED; only a player in those states
			// is stopped before close.
			if ((state = players[channel].getState()) == 300 || state == 400)
			{
				players[channel].stop();
			}
		}
		catch (Throwable ang) {}
		
		players[channel].close();
		players[channel] = null;
		currentSounds[channel] = -1;
	}
	
	public final void disable()
	{
		enabled = false;
		stopAll();
	}
	
	public final void stopSounds()
	{
		stopAll();
	}
	
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	public final boolean isPlaying(int i)
	{
		return currentSounds[0] == i;
	}
	
} // end of class SoundPlayer
