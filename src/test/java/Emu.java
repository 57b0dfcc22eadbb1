import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Test harness: starts the real MIDlet in this JVM under MicroEmulator headless, with RMS in
 * memory and the system class loader, so that tests see the game's statics. Each test class runs
 * in its own JVM (surefire reuseForks=false), so every class starts from a fresh game.
 */
public final class Emu
{
   /**
    * Raw key codes, passed as they are to the canvas.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private Emu() { }

   public static synchronized void start()
   {
      // Starts the MIDlet once per JVM; synchronized, so two callers cannot both start it.
      if (DemoController.midlet != null)
      {
         return;
      }
      // The 240x320 device matches the image size the tests paint into.
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "GameMIDlet"});
      // The MIDlet counts as started once demoPlayer is set.
      waitFor("the MIDlet to start", () -> DemoController.demoPlayer != null, 20000);
   }

   public static void waitFor(String what, BooleanSupplier cond, long ms)
   {
      long end = System.currentTimeMillis() + ms;
      // Polls every 20 ms. fail throws, so a timeout ends the loop with the item that was shown.
      while (!cond.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
         {
            fail("timed out waiting for " + what + "; current item: " + current());
         }
         sleep(20);
      }
   }

   public static void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (InterruptedException e)
      {
         // The exception is wrapped as unchecked, so callers need no throws clause.
         throw new RuntimeException(e);
      }
   }

   public static DisplayItem current()
   {
      return DemoController.getCurrentItem();
   }

   /** True while the level screen is shown in this view: 0 map, 1 briefing or ending, 2 result. */
   public static boolean levelScreenIn(int view)
   {
      DisplayItem shown = current();
      return shown instanceof LevelSelectScreen && ((LevelSelectScreen) shown).view == view;
   }

   /** A press and a release through the real canvas, then a short pause for the advance thread. */
   public static void key(int keyCode)
   {
      DemoController.gameCanvas.keyPressed(keyCode);
      DemoController.gameCanvas.keyReleased(keyCode);
      // The pause gives the advance thread time to act on the key.
      sleep(60);
   }

   /** The menu now shown, once it is a MenuList with this id. */
   public static MenuList menu(int menuId)
   {
      waitFor("menu " + menuId, () -> current() instanceof MenuList && ((MenuList) current()).menuId == menuId, 20000);
      return (MenuList) current();
   }

   /** First start: language 0, sound off, through the splash to the main menu. */
   public static MenuList toMainMenu()
   {
      start();
      waitFor("the language list", () -> current() instanceof MenuList && ((MenuList) current()).menuId == -1, 20000);
      // Moves the selection up to row 0 for language 0.
      while (((MenuList) current()).selectedIndex > 0)
      {
         key(UP);
      }
      key(FIRE);
      MenuList sound = menu(2);
      // the second choice is "off"
      sound.select(1);
      key(FIRE);
      waitFor("the title screen", () -> current() instanceof TitleScreen, 20000);
      // Needs the title screen to be skippable; FIRE moves on to the main menu.
      key(FIRE);
      return menu(0);
   }
}
