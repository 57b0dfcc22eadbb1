/*
 * Drives GameWorld's actors through the running game: level starts a real level and leaves it
 * paused behind its opening message. enemy rewrites the last enemy slot into a plain target at a
 * known spot, and fire calls updateActors directly with the fire flag set. Tests run in name order
 * and share the game's static state, so each one builds on what the earlier ones left. That
 * includes the open level, the weapon and the meter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GameWorld's actors through the real classes: real levels started as the briefing does, then held
 * in a message box (so the advance thread only paints) while the test drives updateActors and
 * updateBoss. Hits, a kill's score, every weapon, boxes, the vortex, a boss's phases and its fall.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorRulesTest
{
   /** Starts level n from the map (event 23) and pauses it behind a message. */
   private static void level(int n)
   {
      // The game only starts on the first call in this JVM; later calls reuse the running MIDlet
      // and the difficulty already chosen.
      if (DemoController.midlet == null)
      {
         Emu.toMainMenu();
         GameWorld.difficulty = 1;
      }
      // Event 14 brings up the map; the level is then started with event 23, the same way the
      // briefing starts it.
      DemoController.postMessage(14, null);
      Emu.waitFor("the map", () -> Emu.current() instanceof LevelSelectScreen, 20000);
      GameController.instance.hasSave = false;
      GameWorld.levelIndex = (byte) n;
      DemoController.postMessage(23, null);
      // State 1 is the start message; while it is open, the advance thread only paints, so the
      // test's own updateActors calls are the only thing moving actors.
      Emu.waitFor("level " + n, () -> Emu.current() instanceof GameWorld && GameWorld.gameState == 1, 20000);
      // Clears any key state left over, so no stray input reaches the first update.
      GameWorld.inputFlags = 0;
   }

   /** A regular enemy of type 0 with hp hit points, hovering 60 px above the view centre. */
   private static int enemy(int hp)
   {
      // Reuses the last slot of the level's enemies and overwrites whatever was there, so every
      // call returns the same index.
      int i = GameWorld.enemyCount - 1;
      GameWorld.enemyType[i] = 0;
      GameWorld.enemyState[i] = 6;
      GameWorld.enemyFlags[i] = 0;
      GameWorld.hitPoints[i] = GameWorld.maxHitPoints[i] = (short) hp;
      GameWorld.enemyX[i] = 120 << 16;
      // The subtraction happens before the shift, so with camera[1] at 1000 this gives 940 px in
      // 16.16 fixed point.
      GameWorld.enemyY[i] = GameWorld.camera[1] - 60 << 16;
      return i;
   }

   /** Holds fire with the gun 20 px below world point (x, y) for frames of ms each. */
   private static void fire(int x, int y, int frames, int ms)
   {
      // Puts the ship low and to the left, away from the target, so it is not hit by anything near
      // the target.
      GameWorld.playerX = 40 << 16;
      GameWorld.playerY = GameWorld.camera[1] + 120 << 16;
      for (int f = 0; f < frames; f++)
      {
         // The gun is set again before each frame, because updateActors can move it.
         GameWorld.gunX = x;
         GameWorld.gunY = y + 20;
         GameWorld.inputFlags = 16;
         GameWorld.updateActors(ms);
      }
      // Releases fire, so later updates do not keep shooting.
      GameWorld.inputFlags = 0;
   }

   @Test
   public void a_aBoltHitsAndAKillScoresAndFillsTheSpecialMeter()
   {
      level(1);
      assertTrue("enemies from the level data", GameWorld.enemyCount > 5);
      assertEquals(1, GameWorld.enemyState[1]);
      GameWorld.weapon = 0;
      int i = enemy(2);
      // A single 33 ms frame with 2 hit points: one bolt is expected to take exactly one point and
      // leave the enemy blinking.
      fire(120, GameWorld.camera[1] - 60, 1, 33);
      assertEquals("one bolt, one hit point", 1, GameWorld.hitPoints[i]);
      assertTrue(GameWorld.boltActive[0] == 0 && (GameWorld.enemyFlags[i] & GameWorld.FLAG_BLINKING) != 0);
      int score = GameController.scoreAccumulator;
      int special = GameWorld.special;
      // A longer 150 ms frame lets the gun fire again and take the last hit point.
      fire(120, GameWorld.camera[1] - 60, 1, 150);
      assertEquals("it explodes", 5, GameWorld.enemyState[i]);
      assertEquals("its type's score", GameController.scoreValues[0], GameController.scoreAccumulator - score);
      assertEquals(special + 1, GameWorld.special);
      // Waits up to 200 frames of 100 ms, 20 s of game time, for the exploding wreck to leave
      // state 5.
      for (int k = 0; k < 200 && GameWorld.enemyState[i] == 5; k++)
      {
         GameWorld.updateActors(100);
      }
      assertEquals("the wreck goes", 0, GameWorld.enemyState[i]);
   }

   @Test
   public void b_everyWeaponDestroysAnEnemy()
   {
      for (byte w = 0; w < 5; w++)
      {
         GameWorld.weapon = w;
         int i = enemy(2);
         // Each weapon gets 20 frames of 40 ms, 800 ms of held fire, on a fresh 2-hit-point
         // target.
         fire(120, GameWorld.camera[1] - 60, 20, 40);
         assertEquals("weapon " + w, 5, GameWorld.enemyState[i]);
         boolean fired = false;
         for (int r = 0; r < 32; r++)
         {
            fired |= GameWorld.boltKind[r] == w;
         }
         assertTrue("bolts of kind " + w, fired);
      }
      GameWorld.weapon = 3;
      int i = enemy(4);
      // Aims 100 px below the enemy, yet the beam's head is expected to stop at the enemy's y plus
      // 10.
      fire(120, GameWorld.camera[1] + 40, 10, 40);
      assertTrue("lightning stuns", (GameWorld.enemyFlags[i] & GameWorld.FLAG_HALTED) != 0);
      assertTrue("a beam up to the target", GameWorld.boltHead > 0 && GameWorld.boltY[GameWorld.boltHead] >> 16 == GameWorld.camera[1] - 60 + 10);
      GameWorld.weapon = 4;
      i = enemy(4);
      fire(120, GameWorld.camera[1] - 60, 2, 60);
      // A flame hit is expected to set the slowed flag and leave the enemy's speed at 50.
      assertTrue("flames slow", (GameWorld.enemyFlags[i] & GameWorld.FLAG_SLOWED) != 0 && GameWorld.enemySpeed[i] == 50);
   }

   @Test
   public void c_boxesGiveTheirWeaponOrVehicle()
   {
      for (int type = 0; type < 2; type++)
      {
         int b = 0;
         // Finds the first box of this type that has not yet been collected: type 0 holds a
         // weapon, type 1 a vehicle.
         while (GameWorld.itemType[b] != type || GameWorld.itemCollected[b])
         {
            b++;
         }
         byte content = GameWorld.itemContents[b][0];
         GameWorld.weapon = GameWorld.vehicle = 4;
         GameWorld.playerX = GameWorld.itemX[b];
         GameWorld.playerY = GameWorld.itemY[b];
         GameWorld.updateActors(20);
         assertEquals("touched, it opens", 1, GameWorld.itemFrame[b]);
         // Eleven frames of 80 ms, 880 ms in all, for the opened box to be collected.
         for (int k = 0; k < 11; k++)
         {
            GameWorld.updateActors(80);
         }
         assertTrue(GameWorld.itemCollected[b] && !GameWorld.itemActive[b]);
         assertEquals(content, type == 0 ? GameWorld.weapon : GameWorld.vehicle);
      }
   }

   @Test
   public void d_aFullSpecialMeterLetsTheVortexGoWhenFireIsHeld()
   {
      GameWorld.weapon = 0;
      GameWorld.special = 4;
      // With the meter at 4, even two 600 ms frames of held fire do not start the vortex.
      fire(200, GameWorld.camera[1], 2, 600);
      assertEquals("not before the meter is full", 0, GameWorld.shotActive[0]);
      GameWorld.special = 5;
      fire(200, GameWorld.camera[1], 3, 400);
      assertTrue(GameWorld.shotActive[0] == 1 && GameWorld.shotKind[0] == 2 && GameWorld.particles.lastIndex >= 0);
      assertEquals(0, GameWorld.special);
      // Twenty frames of 250 ms, 5 s in all, for the vortex shot to end.
      for (int k = 0; k < 20; k++)
      {
         GameWorld.updateActors(250);
      }
      assertEquals("it ends", 0, GameWorld.shotActive[0]);
   }

   @Test
   public void e_aBossChangesPhaseIsHurtOnlyWhenOpenAndItsFallClearsTheLevel()
   {
      // Event 13 leaves the level for main menu 0, so level(3) starts the boss level fresh.
      DemoController.postMessage(13, null);
      Emu.menu(0);
      level(3);
      assertEquals(28, GameWorld.enemyType[0]);
      assertEquals(1, GameWorld.enemyState[0]);
      assertEquals(2, GameWorld.enemyPhase[0]);
      // Setting the camera to half the view height puts the view at the top of the level, where
      // the boss is in view.
      GameWorld.camera[1] = GameWorld.viewHeight >> 1;
      GameWorld.updateBoss(20, 0);
      assertEquals("awake in view", 6, GameWorld.enemyState[0]);
      int x = GameWorld.enemyX[0] >> 16;
      int y = GameWorld.enemyY[0] >> 16;
      // Running just past the phase 2 time moves the boss to phase 3, the open phase, and loads
      // the phase 3 time as its cooldown.
      GameWorld.updateBoss(GameWorld.bossTimings[2] + 1, 0);
      assertEquals("phase 2 -> 3 after its time", 3, GameWorld.enemyPhase[0]);
      assertEquals(GameWorld.bossTimings[3], GameWorld.enemyCooldown[0]);
      short hp = GameWorld.hitPoints[0];
      fire(x, y + 10, 1, 20);
      assertEquals("open: hurt", hp - 1, GameWorld.hitPoints[0]);
      GameWorld.updateBoss(GameWorld.bossTimings[3] + 1, 0);
      assertEquals(0, GameWorld.enemyPhase[0]);
      x = GameWorld.enemyX[0] >> 16;
      fire(x, y + 10, 10, 40);
      assertEquals("shut: not hurt", hp - 1, GameWorld.hitPoints[0]);
      // Forces the open phase with a long cooldown and 1 hit point, so the next hit kills the
      // boss.
      GameWorld.enemyPhase[0] = 3;
      GameWorld.enemyCooldown[0] = 5000;
      GameWorld.hitPoints[0] = 1;
      int score = GameController.scoreAccumulator;
      fire(x, y + 10, 10, 40);
      assertEquals("it falls", 5, GameWorld.enemyState[0]);
      assertEquals(GameController.scoreValues[28], GameController.scoreAccumulator - score);
      assertFalse(GameWorld.levelCleared);
      // The level counts as cleared only after the boss's fall has run; 2600 ms is enough for it.
      GameWorld.updateBoss(2600, 0);
      assertTrue("the level is cleared", GameWorld.levelCleared);
   }

   @Test
   public void f_anEnemyAtTheEndOfItsPathLeavesOnlyPastTheViewMargin()
   {
      DemoController.postMessage(13, null);
      Emu.menu(0);
      level(1);
      GameWorld.playerX = 200 << 16;
      int i = enemy(2);
      GameWorld.enemyPath[i] = -1;
      GameWorld.enemyState[i] = 8;
      // State 8 with path -1 is an enemy that has finished its path and only flies off.
      GameWorld.enemyY[i] = GameWorld.camera[1] << 16;
      GameWorld.enemyX[i] = -10 << 16;
      GameWorld.updateActors(20);
      assertEquals("a few pixels left of the view: still flying", 8, GameWorld.enemyState[i]);
      // Between 10 and 40 px left of the view lies the margin that decides when the enemy is
      // removed.
      GameWorld.enemyX[i] = -40 << 16;
      GameWorld.updateActors(20);
      assertEquals("past the margin: gone", 0, GameWorld.enemyState[i]);
   }

   @Test
   public void g_aBossShotOffTheViewDoesNotHideTheShotsAfterIt()
   {
      Arrays.fill(GameWorld.shotActive, (byte) 0);
      for (int s = 1; s < 3; s++)
      {
         GameWorld.shotActive[s] = 1;
         GameWorld.shotKind[s] = 0;
         GameWorld.shotX[s] = GameWorld.shotPrevX[s] = 100 << 16;
         // The subtraction binds before the shift: shot 1 starts 1000 px above the view centre,
         // shot 2 at the centre itself.
         GameWorld.shotY[s] = GameWorld.shotPrevY[s] = GameWorld.camera[1] - (s == 1 ? 1000 : 0) << 16;
      }
      Image image = Image.createImage(240, 320);
      Graphics g = image.getGraphics();
      g.fillRect(0, 0, 240, 320); // black: a new image is white
      GameController.paintShots(g);
      int[] pixel = new int[1];
      // Samples a pixel 2 px right of and 2 px below the centred shot's world position, which the
      // drawn shot is expected to cover.
      image.getRGB(pixel, 0, 1, 102, (GameWorld.viewHeight >> 1) + 2, 1, 1);
      assertEquals("the visible shot is drawn", 0xFFFFFF, pixel[0] & 0xFFFFFF);
   }
}
