import com.joybits.demomaker.runtime.midp20.DemoMessage;

import javax.microedition.midlet.MIDlet;

/**
 * The start class. The first start hands the MIDlet to DemoController and DemoMessage and starts
 * the lifecycle thread; later starts resume, and a pause is passed on as event 2.
 */
public final class GameMIDlet extends MIDlet
{

   protected void startApp()
   {
      // startApp runs again after every pause; a null midlet marks the first start, and only that
      // one posts event 1.
      if (DemoController.midlet == null)
      {
         DemoController.midlet = this;
         DemoMessage.midlet = this;
         DemoController.dispatchEvent(1);
      }
      else
      {
         DemoController.dispatchEvent(3);
      }
   }

   protected void pauseApp()
   {
      DemoController.dispatchEvent(2);
   }

   /**
    * The host's own exit: the game stops its sound and saves here, since the destroy thread that
    * requestExit starts may be cut off.
    */
   protected void destroyApp(boolean unconditional)
   {
      // demoPlayer is still null if the host destroys the MIDlet before the first start has
      // created it.
      if (DemoController.demoPlayer != null)
      {
         DemoController.demoPlayer.handleLifecycle(4);
      }
   }

}
