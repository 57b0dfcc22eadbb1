import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class MidletStartTest
{
   /** A phone that reports no locale: the first start still shows the language list, on its first row. */
   @Test
   public void theMidletStartsAndShowsItsFirstScreen() throws Exception
   {
      // Clearing the property affects the whole JVM; without a locale the first row is
      // preselected.
      System.clearProperty("microedition.locale");
      Emu.start();
      assertNotNull(DemoController.gameCanvas);
      assertEquals(0, Emu.menu(-1).selectedIndex);
      // the lifecycle thread has set the running state
      Field state = DemoController.class.getDeclaredField("state");
      state.setAccessible(true);
      assertEquals(2, state.getInt(null));
   }
}
