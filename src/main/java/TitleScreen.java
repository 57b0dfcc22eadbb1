public class TitleScreen extends DisplayItem
{
   public int eventId = -1;
   public boolean skippable;
   public static TitleScreen create(int backgroundColor) { return new TitleScreen(); }
   public void setThreshold(int ms) { }
}
