/*
 * Base class for items shown by DemoController; subclasses override the empty hooks. setText and
 * setMode store a value on the item and copy it to the canvas only while this item is current.
 */
import javax.microedition.lcdui.Graphics;

public class DisplayItem 
{

   /**
    * Default size, replaced by the canvas size when the lifecycle thread starts.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public String[] texts = new String[2];
   public int mode = 1;
   
   public final void setText(String value, int position) 
   {
      if (DemoController.gameCanvas == null) 
      {
         return;
      }
      texts[position] = value;
      if (this == DemoController.currentItem) 
      {
         DemoController.gameCanvas.setText(value, position);
      }
   }
   
   public final void setMode(int value) 
   {
      if (DemoController.gameCanvas == null) 
      {
         return;
      }
      mode = value;
      if (this == DemoController.currentItem) 
      {
         DemoController.gameCanvas.mode = value;
      }
   }
   
   public void onAdvance(int advanceMs) { }
   
   public void paint(Graphics g) { }
   
   public void onResize(int value) { }
   
   public void onLayoutChange(int keyboardVisible) { }
   
   public void onKeyChar(int keycode, int eventType, char value) { }
   
   public void onActivate() { }
   
}
