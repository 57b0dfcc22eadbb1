import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidletStartTest
{
   @Test
   public void theMidletStartsAndShowsItsFirstScreen() throws Exception
   {
      Emu.start();
      assertNotNull(DemoController.gameCanvas);
      Emu.waitFor("a first screen", () -> Emu.current() != null, 10000);
      // the lifecycle thread has set the running state
      java.lang.reflect.Field state = DemoController.class.getDeclaredField("state");
      state.setAccessible(true);
      assertTrue(state.getInt(null) == 2);
   }
}
