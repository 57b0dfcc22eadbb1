/*
 * Starts the emulated MIDlet, waits at its first menu, then reads the generated data back through
 * GameResources. It checks the language tags, the string table in two variants, the group 0
 * objects and frame 110, the seven sound ids of group 1 and the raw entry of each level. After
 * each setVariant, entry 0 is unloaded and loaded again, which makes getString return the other
 * language's text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The generated data files, read back through GameResources while the game waits at its language list. */
public class ResourceFilesTest
{
   @Test
   public void groupsStringsAndFramesLoad()
   {
      Emu.start();
      Emu.waitFor("the language list", () -> Emu.current() instanceof MenuList, 10000);

      String[] tags = GameResources.loadLanguageTags();
      assertEquals("English;en", tags[0]);
      assertEquals("Deutsch;de", tags[1]);

      GameResources.setVariant(0);
      GameResources.unloadOne(0);
      GameResources.loadOne(0);
      assertEquals("Back", GameResources.getString(2));
      assertEquals("Score: 7", GameResources.formatString(56, new String[] {"7"}));
      GameResources.setVariant(1);
      GameResources.unloadOne(0);
      GameResources.loadOne(0);
      assertEquals("Zurück", GameResources.getString(2));
      // 143 is the generator's STRINGS count; the generator writes an empty string for any missing
      // translation, so this loop finds gaps in the German block loaded last.
      for (int id = 0; id < 143; id++)
      {
         assertTrue("string " + id, GameResources.getString(id).length() > 0);
      }

      Object[] start = GameResources.loadObjects(0);
      assertEquals(3, start.length);
      assertNotNull(start[0]);
      // the splash frame 110 belongs to group 0: 120 x 60
      assertEquals(120, GameResources.getFrameField(110, 2));
      assertEquals(60, GameResources.getFrameField(110, 3));
      GameResources.unloadGroup(0);
      // unloadGroup(0) is expected to clear frame 110's slot again.
      assertNull(GameResources.frames[110]);

      assertArrayEquals(new short[] {43, 44, 45, 46, 47, 48, 49}, GameResources.getGroup(1));
      Object[] sounds = GameResources.loadObjects(1);
      for (int i = 0; i < sounds.length; i++)
      {
         byte[] track = (byte[]) sounds[i];
         assertEquals('M', track[0]);
      }
      // every level entry loads as raw bytes
      for (int level = 0; level < 13; level++)
      {
         // A level whose map and actors sources are both absent is packed as an empty entry and
         // would fail this length check.
         assertTrue(((byte[]) ((Object[]) GameResources.loadOne(GameController.levelDataIds[level]))[0]).length > 0);
      }
   }
}
