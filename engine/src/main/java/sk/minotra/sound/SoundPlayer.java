/*
 * Plays one sound at a time through a single MMAPI player slot, indexed by sound id into the name,
 * MIME-index and flag tables handed over by load. play reuses the slot's player when the same id
 * is replayed; otherwise it closes that player and builds a new one from a class resource.
 * stopChannel is where the slot's player is closed and the slot cleared. enabled gates starting
 * new sounds, while soundOn only stops everything when switched off, and play does nothing until
 * load has been called.
 */
package sk.minotra.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

   /**
    * Every per-channel array holds one slot, which starts at volume 70 on VolumeControl's 0 to 100
    * scale and with id -1 meaning nothing is playing.
    */
   public SoundPlayer(int numChannels)
   {
      enabled = true;
      soundOn = true;

      volumes = new int[1];
      players = new javax.microedition.media.Player[1];
      playingIds = new int[1];
      for(int i = 1; i-- != 0;)
      {
         volumes[i] = 70;
         playingIds[i] = -1;
      }

   }

   /**
    * Returns a realized player for the named resource, or null on any failure, closing the player
    * first if one was created.
    */
   private javax.microedition.media.Player createPlayer(javax.microedition.media.Player player, final String name, final int mimeIndex)
   {
      try
      {
         player = Manager.createPlayer(getClass().getResourceAsStream(name), MIME_TYPES[mimeIndex]);
         player.realize();

         return player;
      }
      catch(Throwable error)
      {
         if(player != null)
            player.close();
      }
      return null;
   }

   public final boolean load(final String names[], final byte mimeIndices[], final byte flags[])
   {
      // Reloading stops the slot when its sound id lies within the old table's range, since ids
      // will point into the new tables.
      if(loaded)
      {
         for(int i = 0; i < this.flags.length; i++)
            if(playingIds[0] == i)
            {
               playingIds[0] = -1;
               stopChannel(0);
            }

         this.flags = null;
         loaded = false;
      }
      this.flags = flags;
      this.names = names;
      this.mimeIndices = mimeIndices;
      loaded = true;
      return true;
   }

   public final boolean play(final int soundId, final int loops)
   {
      // These cases return true, so false means only that a player could not be created or
      // started.
      if(!enabled || !loaded)
         return true;
      // sounds flagged for the second channel are not played
      final boolean skip = (flags[soundId] & 1) != 0;
      if(skip)
         return true;
      final int index = 0;

      if(volumes[index] == 0)
         return true;

      // A different sound needs a fresh player; replaying the same sound stops its player and sets
      // its media time instead of reloading the resource.
      if(playingIds[index] != soundId)
      {
         stopChannel(index);
         players[index] = createPlayer(players[index], names[soundId], mimeIndices[soundId]);
      }
      else
      {
         try
         {
            players[index].stop();
            players[index].setMediaTime(-1L);
         }
         catch(Throwable t)
         {
            // ignore
         }
      }
      if(players[index] == null)
         return false;

      // MMAPI rejects a loop count of 0, so 0 is treated as playing once; -1 would loop forever.
      players[index].setLoopCount(loops == 0 ? 1 : loops);

      try
      {
         players[index].prefetch();
         // Volume is applied only if the device offers a VolumeControl.
         VolumeControl vol = (VolumeControl)((Controllable) players[index]).getControl("VolumeControl");
         if(vol != null)
            vol.setLevel(volumes[index]);
         players[index].start();
      }
      catch(Throwable error)
      {
         // On failure the slot is marked idle while its player is kept.
         playingIds[index] = -1;
         return false;
      }
      playingIds[index] = soundId;
      return true;
   }

   public final void stopAll()
   {
      for(int i = 0; i < 1; i++)
         stopChannel(i);

   }

   /**
    * Stops the channel only while it plays this sound.
    */
   public final void stop(final int soundId)
   {
      if(playingIds[0] == soundId)
         stopChannel(0);
   }

   private void stopChannel(final int index)
   {
      if(players[index] == null)
         return;

      try
      {
         final int state = players[index].getState();
         // 300 and 400 are Player.PREFETCHED and Player.STARTED; stop is called only in those
         // states, and close follows either way.
         if(state == 300 || state == 400)
            players[index].stop();
      }
      catch(Throwable error)
      {
         // ignore
      }
      players[index].close();
      players[index] = null;
      playingIds[index] = -1;
   }

   /**
    * Turning sound on restarts nothing; turning it off stops the slot.
    */
   public final void setSoundOn(final boolean isSoundOn)
   {
      soundOn = isSoundOn;
      if(!soundOn)
         stopAll();
   }

   public final boolean isSoundOn()
   {
      return soundOn;
   }

   /**
    * While disabled, play starts nothing and reports success; what is already playing goes on
    * until stopAll.
    */
   public final void setEnabled(final boolean isEnabled)
   {
      enabled = isEnabled;
   }

   public final boolean isEnabled()
   {
      return enabled;
   }

   public final boolean isPlaying(final int id)
   {
      // Also true for -1 while nothing is playing.
      return playingIds[0] == id;
   }

   /**
    * Whether the device lists MIDI among the content types it can play.
    */
   public final boolean isSupported()
   {
      final String[] types = Manager.getSupportedContentTypes(null);
      for(int i = 0; types != null && i < types.length; i++)
         if(MIME_TYPES[0].equals(types[i]))
            return true;
      return false;
   }

   private static final String MIME_TYPES[] = {
      "audio/midi", "audio/x-wav"
   };
   private boolean loaded;
   private boolean enabled;
   private boolean soundOn;
   private javax.microedition.media.Player players[];
   private int volumes[];
   private int playingIds[];
   private byte flags[];
   private String names[];
   private byte mimeIndices[];

}
