/*
 * A loading screen item that draws an optional centred icon and inner menu item over a filled
 * background, with an 80-pixel bar where a light block sweeps as time passes. Elapsed time is
 * added to a static counter shared by all instances, which setThreshold zeroes. Once the counter
 * passes the threshold, each advance posts eventId with the item.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressItem extends DisplayItem 
{
	
   private static int progress;
   private boolean redraw = true;
   private boolean showProgress;
   public int eventId = -1;
   
   private int threshold = -1;
   private int imageId = -1;
   private MenuItem innerItem;
   private int color = 0;
   
   private ProgressItem() { }
    
   public static final ProgressItem forIcon(int id) 
   {
      ProgressItem item = new ProgressItem();
      item.imageId = id;
      item.showProgress = true;
      return item;
   }
   
   public static final ProgressItem forIconAndColor(int id, int paintingColor) 
   {
      ProgressItem item = new ProgressItem();
      item.imageId = id;
      item.showProgress = true;
      item.color = paintingColor;
      return item;
   }
   	
   public final void setThreshold(int value) 
   {
      progress = 0;
      threshold = value;
   }
   	
   public final void onAdvance(int ms) 
   {
      progress += ms;
      if (eventId != -1 && threshold != -1 && progress > threshold) 
      {
         // Posted on every advance while the counter stays above the threshold, not only once.
         DemoController.postMessage(eventId, this);
      }
      try 
      {
         // This sleep runs on the advance thread, so each step lasts at least 100 ms.
         Thread.sleep(100);
      } 
      catch (InterruptedException ignored) { }
   }
   	
   public final void paint(Graphics g) 
   {
      g.setClip(0, 0, 240, 320);
      int y = 0;
      if (imageId != -1) 
      {
         y += GameResources.getFrameField(imageId, 3) + 4;
      }
      if (innerItem != null) 
      {
         y += innerItem.height + 4;
      }
      // The shift binds looser than the minus, so the content is centred: with a content height of
      // 44, y = (320 - 44) >> 1 = 138.
      y = 320 - y >> 1;
      int barY = y;
      // The background, icon and inner item are drawn only on the first paint; later paints redraw
      // only the bar.
      if (redraw) 
      {
         g.setColor(color);
         g.fillRect(0, 0, 240, 320);
      }
      if (imageId != -1) 
      {
         if (redraw) 
         {
            GameResources.drawFrame((240 - GameResources.getFrameField(imageId, 2) >> 1) + GameResources.getFrameField(imageId, 4), y + GameResources.getFrameField(imageId, 5), imageId, g);
         }
         y += GameResources.getFrameField(imageId, 3) + 4;
      }
      if (innerItem != null) 
      {
         if (redraw) 
         {
            g.setColor(0);
            innerItem.paint(g, 0, y);
         }
         y += innerItem.height + 4;
      }
      if (showProgress) 
      {
         int marginX = 0;
         barY = y;
         if (barY + 11 >= 320) 
         {
            barY = 308;
         }
         g.setColor(0xA0A0A0);
         g.drawRect(marginX + 80, barY, 80, 11);
         g.setColor(0x202020); // corner pixels a bit darker
         g.fillRect(marginX + 80, barY, 1, 1);
         g.fillRect(marginX + 80 + 80, barY, 1, 1);
         g.fillRect(marginX + 80, barY + 11, 1, 1);
         g.fillRect(marginX + 80 + 80, barY + 11, 1, 1);
         g.setColor(color);
         g.fillRect(marginX + 81, barY + 2, 79, 8);
         // The block cycles every 4001 ms: at a progress of 2000, position is 80 * 2000 / 4000 - 2
         // = 38, and the clip keeps it inside the bar.
         int position = 80 * (progress % 4001) / 4000 - 2;
         g.setClip(marginX + 81, barY + 2, 79, 8);
         g.setColor(0xB0B0B0);
         g.fillRect(marginX + 81 + position - 2, barY + 2, 4, 8);
      }
      redraw = false;
   }
   
}
