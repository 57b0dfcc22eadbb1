import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The level screen (map, briefing, ending, result) driven from the real start through keys and
 * events. The first test of the run goes Play -> difficulty -> map; later ones reopen the map
 * with event 14. Levels are ended by posting GameWorld's events (24, 25, 26).
 */
public class LevelScreenTest
{
   /**
    * Opens the map in view 0 whether or not the MIDlet has already started in this JVM.
    */
   private static LevelSelectScreen map()
   {
      if (DemoController.midlet == null)
      {
         Emu.toMainMenu().select(0); // first start: nothing to continue, so row 0 is Play
         Emu.key(Emu.FIRE);
         Emu.menu(9);
         Emu.key(Emu.FIRE); // the first difficulty, then 14
      }
      else
      {
         DemoController.postMessage(14, null);
      }
      return screen(0);
   }

   /** Waits until the level screen shows in this view (0 map, 1 briefing/ending, 2 result). */
   private static LevelSelectScreen screen(int view)
   {
      Emu.waitFor("the level screen in view " + view, () -> Emu.levelScreenIn(view), 20000);
      LevelSelectScreen s = (LevelSelectScreen) Emu.current();
      // Paints onto an off-screen 240 x 320 image, so an exception thrown in paint fails the
      // calling test.
      s.paint(Image.createImage(240, 320).getGraphics()); // paints without throwing
      return s;
   }

   /** Moves the map cursor to the level: to the top first, then down. */
   private static void choose(int level)
   {
      // Thirteen presses reach row 0 from any of the 13 levels, 0 to 12.
      for (int i = 0; i < 13; i++)
      {
         Emu.key(Emu.UP);
      }
      for (int i = 0; i < level; i++)
      {
         Emu.key(Emu.DOWN);
      }
   }

   private static void waitForGame()
   {
      Emu.waitFor("the level to run", () -> Emu.current() instanceof GameWorld, 20000);
   }

   @Test
   public void openLevelLeadsToBriefingAndBriefingStartsTheLevel()
   {
      LevelSelectScreen s = map();
      assertEquals(0, LevelSelectScreen.lastResult);
      assertEquals(GameResources.getString(2), s.texts[1]);
      choose(1);
      Emu.key(Emu.SOFT_LEFT);
      assertSame(s, screen(1));
      assertEquals(1, GameWorld.levelIndex);
      assertEquals(7, GameWorld.gameState);
      assertTrue(s.animate);
      Emu.key(Emu.FIRE);
      waitForGame();
      assertEquals(1, GameWorld.levelIndex);
   }

   @Test
   public void lockedLevelCannotBeChosen()
   {
      LevelSelectScreen s = map();
      int open = GameController.instance.currentLevel;
      // Needs a locked level above the open one; with level 12 open there is none to try.
      assertTrue(open < 12);
      choose(open + 1);
      assertNull("no Select label on a locked level", s.texts[0]);
      byte before = GameWorld.levelIndex;
      // Neither FIRE nor the Select soft key may leave the map; the sleep gives a wrong screen
      // change time to show.
      Emu.key(Emu.FIRE);
      Emu.key(Emu.SOFT_LEFT);
      Emu.sleep(500);
      assertSame(s, Emu.current());
      assertEquals(0, s.view);
      assertEquals(before, GameWorld.levelIndex);
      // Back on an open level, the Select label returns.
      Emu.key(Emu.UP);
      assertNotNull(s.texts[0]);
   }

   @Test
   public void backOnTheMapGoesToTheMainMenu()
   {
      map();
      Emu.key(Emu.SOFT_RIGHT);
      Emu.menu(0);
   }

   @Test
   public void continueReturnsToTheBriefingWithoutTheIntro()
   {
      map();
      choose(1);
      Emu.key(Emu.FIRE);
      screen(1);
      Emu.key(Emu.SOFT_RIGHT);
      Emu.menu(0).select(0); // Continue: back to the level screen (gameState 7)
      Emu.key(Emu.FIRE);
      LevelSelectScreen s = screen(1);
      assertFalse(s.animate);
      assertEquals(1, GameWorld.levelIndex);
      Emu.key(Emu.FIRE);
      waitForGame();
   }

   @Test
   public void resultShowsAndLeadsBackToTheMap()
   {
      map();
      choose(1);
      Emu.key(Emu.FIRE);
      screen(1);
      Emu.key(Emu.FIRE);
      waitForGame();
      // Event 26 gives lastResult 2; the second run below ends through event 25 instead.
      DemoController.postMessage(26, null);
      screen(2);
      assertEquals(2, LevelSelectScreen.lastResult);
      Emu.key(Emu.FIRE); // 14: the map, which frees the result art
      screen(0);
      assertEquals(0, LevelSelectScreen.lastResult);

      choose(1);
      Emu.key(Emu.FIRE);
      screen(1);
      Emu.key(Emu.FIRE);
      waitForGame();
      DemoController.postMessage(25, null);
      screen(2);
      Emu.key(Emu.SOFT_RIGHT);
      Emu.menu(0);
      // Leaving through the menu keeps lastResult; only opening the map clears it to 0.
      assertEquals(2, LevelSelectScreen.lastResult); // until the map is opened again
   }

   @Test
   public void endingShowsAndLeadsBackToTheMap()
   {
      map();
      // The test expects index 13 to show the ending, whose Fire leaves levelIndex at 12.
      GameWorld.levelIndex = 13;
      DemoController.postMessage(16, null);
      LevelSelectScreen s = screen(1);
      assertEquals(GameResources.getString(0), s.texts[0]);
      Emu.key(Emu.FIRE);
      screen(0);
      assertEquals(12, GameWorld.levelIndex);
   }

   @Test
   public void afterAClearedLevelTheMapMovesOnToTheNextLevel()
   {
      map();
      choose(0);
      Emu.key(Emu.FIRE); // the tutorial starts without a briefing
      waitForGame();
      assertEquals(0, GameWorld.levelIndex);
      DemoController.postMessage(24, null); // cleared: 24 -> 15 -> open(true)
      screen(0);
      Emu.key(Emu.FIRE);
      screen(1);
      assertEquals(1, GameWorld.levelIndex);
   }
}
