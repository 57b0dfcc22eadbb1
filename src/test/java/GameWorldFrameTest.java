import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GameWorld's level frame from the real start: a level that scrolls, moves, fires and shows HUD and
 * messages; pause and Continue; a cleared level; a lost level; then the map ring, isBlocked,
 * toScreen/onScreen and the level-end rules. The tests run in name order and share one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameWorldFrameTest
{
   private static GameWorld world()
   {
      // Waits until a level is shown and returns the instance on screen.
      Emu.waitFor("the level", () -> Emu.current() instanceof GameWorld, 20000);
      return (GameWorld) Emu.current();
   }

   /** A fresh level started as the briefing does (levelIndex, then 23). */
   private static GameWorld level(int n)
   {
      DemoController.postMessage(14, null);
      Emu.waitFor("the map", () -> Emu.current() instanceof LevelSelectScreen, 20000);
      GameController.instance.hasSave = false;
      GameWorld.levelIndex = (byte) n;
      DemoController.postMessage(23, null);
      return world();
   }

   /** Closes the messages as they open, until play runs after the countdown. */
   private static void play()
   {
      // Calling next first closes each message as it opens while the condition is polled.
      Emu.waitFor("play", () -> next() && GameWorld.gameState == 0 && GameWorld.countdown <= 0, 15000);
   }

   /**
    * Unlike Emu.key, this keeps the key down for ms before releasing it.
    */
   private static void hold(int key, long ms)
   {
      DemoController.gameCanvas.keyPressed(key);
      Emu.sleep(ms);
      DemoController.gameCanvas.keyReleased(key);
   }

   /** Moves the view (private camera position, in 1/1000 px) to the centre world y. */
   private static void moveCamera(int y) throws Exception
   {
      // cameraFine is private and in 1/1000 px, so a world y of 200 is written as 200000.
      Field f = GameWorld.class.getDeclaredField("cameraFine");
      f.setAccessible(true);
      f.setInt(null, y * 1000);
   }

   private static void paint()
   {
      // Paints off screen only to check that a frame can be drawn.
      Emu.current().paint(Image.createImage(240, 320).getGraphics());
   }

   @Test
   public void a_playLeadsToALevelThatScrollsMovesFiresWithHudAndMessages()
   {
      Emu.toMainMenu().select(0); // first start: row 0 is Play
      Emu.key(Emu.FIRE);
      Emu.menu(9);
      // Menu 9 is the difficulty list; FIRE takes its default choice.
      Emu.key(Emu.FIRE); // difficulty 1, then the map, on the tutorial
      Emu.waitFor("the map", () -> Emu.current() instanceof LevelSelectScreen, 20000);
      // DOWN moves from the tutorial to level 1.
      Emu.key(Emu.DOWN);
      Emu.key(Emu.FIRE); // level 1: briefing
      Emu.waitFor("the briefing", () -> Emu.levelScreenIn(1), 20000);
      Emu.key(Emu.FIRE); // 23
      world();
      assertEquals(1, GameWorld.levelIndex);
      Emu.waitFor("the start message", () -> GameController.messageOpen && GameWorld.gameState == 1, 5000);
      assertEquals(3, GameWorld.lives);
      assertEquals(10, GameWorld.energy);
      // Gives the advance thread 200 ms to paint the HUD and clear hudDirty.
      Emu.sleep(200);
      assertFalse("the HUD is drawn", GameWorld.hudDirty);
      play();
      int y = GameWorld.camera[1];
      int x = GameWorld.playerX;
      hold(Emu.RIGHT, 400);
      // A lower camera y means the view has moved up.
      assertTrue("scrolls up", GameWorld.camera[1] < y);
      assertTrue("moves right", GameWorld.playerX > x);
      boolean fired = false;
      DemoController.gameCanvas.keyPressed(Emu.FIRE);
      // Polls up to 50 × 20 ms = 1 s for any of the 32 bolt slots to become active.
      for (int i = 0; i < 50 && !fired; i++, Emu.sleep(20))
      {
         for (int k = 0; k < 32; k++)
         {
            fired |= GameWorld.boltActive[k] == 1;
         }
      }
      DemoController.gameCanvas.keyReleased(Emu.FIRE);
      assertTrue("fires", fired);
      paint();
   }

   @Test
   public void b_hostPauseAndResumeGoToTheMenuAndContinueResumes()
   {
      GameWorld game = world();
      // Event 2 is the host pause and 3 the resume. The 200 ms wait lets the pause take hold
      // before the positions are sampled, so Continue must bring back these exact values.
      DemoController.dispatchEvent(2);
      Emu.sleep(200);
      int y = GameWorld.camera[1];
      int x = GameWorld.playerX;
      DemoController.dispatchEvent(3);
      MenuList main = Emu.menu(0);
      assertEquals(0, main.selectedIndex); // Continue
      Emu.key(Emu.FIRE);
      assertEquals(game, world());
      Emu.waitFor("the paused message", () -> GameWorld.gameState == 1, 5000);
      assertEquals(y, GameWorld.camera[1]);
      assertEquals(x, GameWorld.playerX);
      assertEquals(1, GameWorld.levelIndex);
      play();
   }

   @Test
   public void c_aClearedLevelOpensTheNextOnTheMapAndItsScoreIsInScores() throws Exception
   {
      world();
      // A known score, so its entry can be found in the scores list.
      GameController.scoreAccumulator = 4321;
      GameWorld.foundCount = GameWorld.goalCount; // the crystals of the goal
      moveCamera(200); // near the top: the hints on the way, then the summary
      Emu.waitFor("the summary", () -> next() && GameWorld.levelCleared && GameWorld.gameState == 1, 15000);
      Emu.key(Emu.FIRE);
      Emu.waitFor("the exit transition", () -> GameWorld.gameState == 2 && GameWorld.transitionRadius > 0, 5000);
      Emu.waitFor("the map", () -> Emu.current() instanceof LevelSelectScreen, 10000);
      // currentLevel 2 shows the next level opened on the map.
      assertEquals(2, GameController.instance.currentLevel);
      Emu.key(Emu.SOFT_RIGHT); // back to the main menu
      MenuList main = Emu.menu(0);
      main.select(3); // no Continue: Play, Levels, Options, Scores
      Emu.key(Emu.FIRE);
      MenuList scores = Emu.menu(10);
      String first = ((MenuItem) scores.items.elementAt(0)).text;
      assertTrue(first, first.endsWith(" : 4321"));
   }

   /** Closes an open message unless it is the level's last one; always true, so it can lead a waitFor condition. */
   private static boolean next()
   {
      // The level's last message is left open for the caller to close itself.
      if (GameController.messageOpen && !GameWorld.levelCleared)
      {
         Emu.key(Emu.FIRE);
      }
      return true;
   }

   /** Loses the last ship; the result page then shows with the title of event 25 or 26. */
   private static void lose(int title) throws Exception
   {
      play();
      GameWorld.lives = 1;
      // Deals 10 on every poll until the ship is dying; a level starts with 10 energy.
      Emu.waitFor("a lost ship", () -> { GameWorld.damagePlayer(10); return GameWorld.dying; }, 5000);
      assertEquals(0, GameWorld.lives);
      Emu.waitFor("the result", () -> next() && Emu.levelScreenIn(2), 15000);
      assertEquals(7, GameWorld.gameState);
      // lastResult 2 is the lost-level result.
      assertEquals(2, LevelSelectScreen.lastResult);
      // title is private, so it is read by reflection.
      Field f = LevelSelectScreen.class.getDeclaredField("title");
      f.setAccessible(true);
      assertEquals(GameResources.getString(title), f.get(Emu.current()));
   }

   @Test
   public void d_aLostLevelShowsTheResult() throws Exception
   {
      level(2);
      lose(132); // 25
   }

   @Test
   public void e_theMapRingIsRefilledAsTheViewScrollsAndIsBlockedReadsIt() throws Exception
   {
      level(7);
      play();
      // A row is 30 px high, so this jumps 750 px up.
      moveCamera(GameWorld.camera[1] - 30 * 25); // jump up 25 rows: several bands at once
      Emu.waitFor("a message on the way", () -> GameWorld.gameState == 1, 5000); // frozen while it shows
      // The first map row in view: the view's top y divided by the 30 px row height.
      int top = (GameWorld.camera[1] - GameWorld.viewHeight / 2) / 30;
      int rows = GameController.tileMap.length;
      // The refill must already reach at least one row above the view.
      assertTrue(GameController.tilesLeft <= top - 1);
      for (int r = top - 1; r <= top + GameWorld.viewHeight / 30; r++)
      {
         // Java's % keeps the dividend's sign, so adding mapRows and taking % again keeps the ring
         // index in 0..mapRows-1.
         int ring = ((r - rows) % GameWorld.mapRows + GameWorld.mapRows) % GameWorld.mapRows;
         for (int c = 0; c < 8; c++)
         {
            // One tileMap entry covers 2 rows × 4 columns, two entries per pair of rows; its
            // tileRows entry holds those 8 tiles row by row.
            int v = GameController.tileRows[GameController.tileMap[r / 2 * 2 + c / 4]][r % 2 * 4 + c % 4];
            // Tiles below 95 are stored 29 higher; tiles from 95 up are stored as they are and
            // block type 1.
            assertEquals("row " + r + " col " + c, v < 95 ? v + 29 : v, GameWorld.tileBuffer[ring * 8 + c]);
            assertEquals(v >= 95, GameWorld.isBlocked(c, r, (byte) 1));
            assertFalse(GameWorld.isBlocked(c, r, (byte) 0));
         }
         // Columns outside 0..7 always block type 1.
         assertTrue(GameWorld.isBlocked(-1, r, (byte) 1));
         assertTrue(GameWorld.isBlocked(8, r, (byte) 1));
      }
      assertEquals(1, GameWorld.tileTheme); // levels 5..9 use the second tile set
   }

   @Test
   public void f_toScreenAndOnScreenFollowTheCamera()
   {
      int c = GameWorld.camera[1];
      // With true, the camera's y maps to the view's middle row; with false, the value is returned
      // unchanged.
      assertEquals(GameWorld.viewHeight / 2, GameWorld.toScreen(c, true));
      assertEquals(0, GameWorld.toScreen(c - GameWorld.viewHeight / 2, true));
      assertEquals(17, GameWorld.toScreen(17, false));
      assertTrue(GameWorld.onScreen(0, 0, 0));
      assertTrue(GameWorld.onScreen(240, GameWorld.viewHeight, 0));
      // The bounds are inclusive: -30 is on screen with a margin of 30, and -31 is not.
      assertTrue(GameWorld.onScreen(240, -30, 30));
      assertFalse(GameWorld.onScreen(120, -31, 30));
      assertFalse(GameWorld.onScreen(120, GameWorld.viewHeight + 1, 0));
   }

   @Test
   public void g_aLostBossLevelPosts26() throws Exception
   {
      level(3);
      // String 131 is event 26's title.
      lose(131);
   }

   @Test
   public void h_aBossLevelDoesNotEndAtTheTop() throws Exception
   {
      level(3);
      play();
      moveCamera(GameWorld.viewHeight / 2);
      // 30 polls of 50 ms give the top 1.5 s to end the level, which it must not do.
      for (int i = 0; i < 30; i++, Emu.sleep(50))
      {
         next();
      }
      assertEquals(GameWorld.viewHeight / 2, GameWorld.camera[1]);
      assertFalse(GameWorld.levelCleared);
      assertTrue(GameWorld.gameState <= 1); // playing (or a message): the boss's fall ends it
   }
}
