/*
 * Shows a splash screen: paint fills the whole screen with the colour given to create and centres
 * frame 111 on it once that frame is loaded. onAdvance counts elapsed time and posts eventId once
 * it passes the threshold; when skippable, a key press posts it too.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen: the title frame (111) centred on a plain colour. It posts eventId once, after the
 * threshold or, when skippable, on a key press.
 */
public class TitleScreen extends DisplayItem 
{

   public int eventId = -1;
   public boolean skippable;
   private int color;
   private int elapsed;
   /**
    * -1 means no timer, so only a key press can end the screen.
    */
   private int threshold = -1;
   private boolean posted;
   
   public static TitleScreen create(int backgroundColor) 
   {
      TitleScreen screen = new TitleScreen();
      screen.color = backgroundColor;
      return screen;
   }
   
   public void setThreshold(int ms) 
   {
      elapsed = 0;
      threshold = ms;
   }
   
   private void finish() 
   {
      // posted makes the event go out at most once, even if the timer and a key both fire.
      if (!posted && eventId != -1) 
      {
         posted = true;
         DemoController.postMessage(eventId, this);
      }
   }
   
   public void onAdvance(int ms) 
   {
      elapsed += ms;
      if (threshold != -1 && elapsed > threshold) 
      {
         finish();
      }
      try 
      {
         // Pauses the advance thread 40 ms a frame, so frames come no faster than about 25 a
         // second.
         Thread.sleep(40);
      } 
      catch (InterruptedException ignored) { }
   }
   
   public void onKeyChar(int keyCode, int eventType, char value) 
   {
      if (skippable && eventType == GameCanvas.KEY_PRESSED) 
      {
         finish();
      }
   }
   
   public void paint(Graphics g) 
   {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (GameResources.frames[111] != null) 
      {
         // The subtraction binds before the shift, so a 100 px wide frame on a 240 px screen
         // starts at (240 - 100) / 2 = 70, plus the offset from field 4.
         GameResources.drawFrame((screenWidth - GameResources.getFrameField(111, 2) >> 1) + GameResources.getFrameField(111, 4), (screenHeight - GameResources.getFrameField(111, 3) >> 1) + GameResources.getFrameField(111, 5), 111, g);
      }
   }
   
}
