import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the menus, the title screen and the sound, from the MIDlet's first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
   /**
    * Keeps a locale set by the runner; otherwise en-US, so the language list preselects English.
    */
   @BeforeClass
   public static void locale()
   {
      if (System.getProperty("microedition.locale") == null)
      {
         System.setProperty("microedition.locale", "en-US");
      }
   }

   /**
    * The null receiver limits this to static fields.
    */
   private static Object field(Class<?> c, String name) throws Exception
   {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   private static String text(MenuList m, int i)
   {
      return ((MenuItem) m.items.elementAt(i)).text;
   }

   /** The main menu, reached through the first start when this test runs alone. */
   private static MenuList toMain()
   {
      if (DemoController.midlet == null)
      {
         return Emu.toMainMenu();
      }
      // Event 13 is posted only when another screen shows; Emu.menu(0) then waits for the main
      // menu either way.
      if (!(Emu.current() instanceof MenuList) || ((MenuList) Emu.current()).menuId != 0)
      {
         DemoController.postMessage(13, null);
      }
      return Emu.menu(0);
   }

   /** Chooses row i of the menu shown and waits for menu next. */
   private static MenuList choose(MenuList m, int i, int next)
   {
      m.select(i);
      Emu.key(Emu.FIRE);
      return Emu.menu(next);
   }

   /**
    * Runs first by name order and starts the MIDlet that the later tests reuse.
    */
   @Test
   public void a_firstStartLanguageSoundSplashAndMusic() throws Exception
   {
      Emu.start();
      MenuList lang = Emu.menu(-1);
      assertEquals(6, lang.items.size());
      assertEquals("English", text(lang, 0));
      assertEquals(0, lang.selectedIndex); // preselected by the locale
      Emu.key(Emu.FIRE);
      Emu.menu(2);
      assertEquals(0, DemoController.readRecord("lang")[0]);
      Emu.key(Emu.FIRE); // the first choice turns sound on
      Emu.waitFor("the title screen", () -> Emu.current() instanceof TitleScreen, 10000);
      assertTrue(SoundPlayer.isEnabled());
      Emu.key(Emu.FIRE);
      Emu.waitFor("frame 110", () -> Emu.current() instanceof ProgressItem, 3000);
      MenuList main = Emu.menu(0);
      assertEquals(GameResources.getString(4), text(main, 0)); // nothing to continue: Continue is gone
      assertNotNull(field(SoundPlayer.class, "player")); // music 43
   }

   @Test
   public void b_titleScreenPostsItsEventOnce()
   {
      TitleScreen t = TitleScreen.create(0);
      t.eventId = 27; // an event that does nothing
      t.skippable = true;
      t.setThreshold(50);
      // The returned count also counts this call, so before + 2 leaves exactly one post from the
      // title screen over two advances past the threshold and a Fire key.
      int before = DemoController.postMessage(27, null);
      t.onAdvance(100);
      t.onAdvance(100);
      t.onKeyChar(Emu.FIRE, GameCanvas.KEY_PRESSED, (char) 0);
      assertEquals(before + 2, DemoController.postMessage(27, null));
   }

   @Test
   public void c_mainMenuEntriesReachTheirScreensAndKeepTheSelection()
   {
      // Rows of a main menu without Continue, in order.
      int[] menus = {9, 11, 1, 10, 5, 6}; // Play (difficulty unset), Levels, Options, Scores, Help, About
      for (int i = 0; i < menus.length; i++)
      {
         choose(toMain(), i, menus[i]);
         Emu.key(Emu.SOFT_RIGHT);
         // Back from each screen must keep the main menu's selection on the row chosen.
         assertEquals(i, Emu.menu(0).selectedIndex);
      }
   }

   @Test
   public void d_optionsToggleSoundLanguageAndReset() throws Exception
   {
      MenuList options = choose(toMain(), 2, 1);
      // Value 1 is the sound that test a turned on.
      assertEquals(1, options.getItemValue(1));
      assertEquals(GameResources.getString(9), text(options, 3));
      options.select(1);
      Emu.key(Emu.FIRE); // sound off: the music stops
      Emu.waitFor("sound off", () -> !SoundPlayer.isEnabled(), 3000);
      assertNull(field(SoundPlayer.class, "player"));
      assertSame(options, Emu.current());
      MenuList lang = choose(options, 3, -1);
      assertEquals(GameResources.getString(2), lang.texts[1]);
      Emu.key(Emu.SOFT_RIGHT);
      lang = choose(Emu.menu(1), 3, -1);
      Emu.key(Emu.SOFT_LEFT); // choose (4) leads back to the options
      options = Emu.menu(1);
      // A level above 1 makes the reset visible when it falls back to 1.
      GameController.instance.currentLevel = 5;
      options.select(4);
      Emu.key(Emu.FIRE);
      Emu.waitFor("the reset", () -> GameController.instance.currentLevel == 1, 3000);
      choose(Emu.menu(1), 5, 0);
   }

   @Test
   public void e_helpAndAboutGoBack()
   {
      MenuList about = choose(toMain(), 5, 6);
      assertEquals(GameResources.formatString(22, new String[] {""}), text(about, 0));
      Emu.key(Emu.SOFT_RIGHT);
      choose(Emu.menu(0), 4, 5);
      Emu.key(Emu.DOWN); // scrolls the help text
      Emu.key(Emu.SOFT_RIGHT);
      Emu.menu(0);
   }

   @Test
   public void f_difficultyChoicesSetItAndOpenTheMap()
   {
      GameWorld.difficulty = 0;
      choose(toMain(), 0, 9).select(1);
      Emu.key(Emu.FIRE);
      Emu.waitFor("the map", () -> Emu.current() instanceof LevelSelectScreen, 5000);
      assertEquals(2, GameWorld.difficulty);
   }

   @Test
   public void g_scoresComeFromRms() throws Exception
   {
      GameController.scoreAccumulator = 1234;
      GameController.saveScore((byte) 3);
      int[] scores = (int[]) field(GameController.class, "scores");
      // Spoiling the copy in memory before loadScores shows the 1234 on row 2 was read back from
      // the record store.
      scores[2] = -1;
      Method load = GameController.class.getDeclaredMethod("loadScores");
      load.setAccessible(true);
      load.invoke(GameController.instance);
      MenuList m = choose(toMain(), 3, 10);
      assertEquals(13, m.items.size());
      assertTrue(text(m, 2).endsWith(" : 1234"));
      assertEquals(GameResources.getString(57) + " : 1234", text(m, 12));
      assertEquals(12, m.selectedIndex); // the only row that can be chosen
   }

   @Test
   public void h_levelListCheatCodeAndChoice()
   {
      MenuList levels = choose(toMain(), 1, 11);
      // Row 12 hides its name until the key code below unlocks the list.
      assertEquals("????", text(levels, 12));
      Emu.key(Emu.DOWN);
      Emu.key(Emu.DOWN); // no further: level 2 is locked
      assertEquals(1, levels.selectedIndex);
      for (int k : new int[] {Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_NUM1})
      {
         Emu.key(k);
      }
      // The lambda needs an effectively final copy of the old list.
      MenuList locked = levels;
      Emu.waitFor("the unlocked list", () -> Emu.current() != locked, 3000);
      levels = Emu.menu(11);
      assertFalse("????".equals(text(levels, 12)));
      GameWorld.difficulty = 0;
      // Difficulty 0 counts as unset, so choosing a level asks for it first.
      choose(levels, 5, 9).select(0); // no difficulty yet: ask for it, then Normal
      Emu.key(Emu.FIRE);
      Emu.waitFor("the map", () -> Emu.levelScreenIn(0), 5000);
      Emu.key(Emu.FIRE); // the map opened on the chosen level
      Emu.waitFor("the briefing of level 5", () -> Emu.levelScreenIn(1) && GameWorld.levelIndex == 5, 5000);
      Emu.key(Emu.SOFT_RIGHT);
      // Continue (back to the briefing) heads the menu now; with a difficulty, straight to the briefing
      choose(Emu.menu(0), 2, 11).select(7);
      Emu.key(Emu.FIRE);
      Emu.waitFor("the briefing of level 7", () -> Emu.levelScreenIn(1) && GameWorld.levelIndex == 7, 5000);
   }

   /**
    * Runs last by name order, since it ends the MIDlet the others share.
    */
   @Test
   public void z_exitEndsTheMidlet() throws Exception
   {
      MenuList main = toMain();
      main.select(main.items.size() - 1);
      Emu.key(Emu.FIRE);
      Emu.waitFor("the exit", () -> {
         try
         {
            // Waits for state 7, the value the test takes as the exit.
            return ((Integer) field(DemoController.class, "state")) == 7;
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      }, 3000);
      // the destroy thread hands the end to the host, which then shows its launcher instead
      Emu.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != DemoController.midlet, 5000);
   }
}
