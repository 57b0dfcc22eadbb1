/**
 * Joins DemoController to the game: prepares the resource tables, creates the player and hands it
 * every posted message.
 */
public final class DemoFactory
{

   private DemoFactory() { }

   public static void init()
   {
      GameResources.initTables();
   }

   public static GameController createPlayer()
   {
      return new GameController();
   }

   public static void dispatch(int id, Object param)
   {
      // DemoController.demoPlayer must be set before the first message arrives, or this call
      // throws NullPointerException.
      DemoController.demoPlayer.handleEvent(id, param);
   }

}
