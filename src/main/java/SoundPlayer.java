public class SoundPlayer
{
   public static void setEnabled(boolean e) { }
   public static boolean isEnabled() { return false; }
   public static void play(int id, int loops) { }
   public static void stop() { }
   public static void suspend() { }
   public static void load(byte[] data, int id) { }
}
