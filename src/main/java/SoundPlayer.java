import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through the Mobile Media API. The tracks are MIDI data kept per id. A host without a sound
 * device throws from the media calls; those errors are caught, and the game then runs silently.
 */
public class SoundPlayer 
{

   /**
    * Every method is synchronized on the class, so a play and a stop from different threads cannot
    * interleave on player.
    */
   private static boolean enabled;
   private static final Hashtable tracks = new Hashtable();
   private static Player player;
   
   public static synchronized void setEnabled(boolean on) 
   {
      enabled = on;
      if (!on) 
      {
         stop();
      }
   }
   
   public static synchronized boolean isEnabled() 
   {
      return enabled;
   }
   
   public static synchronized void load(byte[] data, int id) 
   {
      if (data != null) 
      {
         // The Hashtable needs an object key. Null data is ignored, so a track already loaded
         // under this id stays.
         tracks.put(new Integer(id), data);
      }
   }
   
   /**
    * Stops the current track and starts this one; loops -1 repeats it for ever.
    */
   public static synchronized void play(int id, int loops) 
   {
      byte[] data = (byte[]) tracks.get(new Integer(id));
      // For an id with no track, the current track keeps playing; when disabled, setEnabled has
      // already stopped it.
      if (!enabled || data == null) 
      {
         return;
      }
      stop();
      try 
      {
         // Each play builds a new Player over the stored bytes, so one track can be started again
         // and again.
         player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
         player.realize();
         player.prefetch();
         player.setLoopCount(loops);
         player.start();
      } 
      catch (Exception e) // MediaException, IOException, or a RuntimeException of the host
      {
         // A Player that failed part way is closed, and player is back to null.
         stop();
      }
   }
   
   public static synchronized void stop() 
   {
      if (player != null) 
      {
         try 
         {
            player.close();
         } 
         catch (Exception ignored) { }
         // Cleared even if close threw, so the next play never reuses a broken Player.
         player = null;
      }
   }
   
   /**
    * Stops the music for a host pause; every resume path starts it again with play.
    */
   public static synchronized void suspend() 
   {
      stop();
   }
   
}
