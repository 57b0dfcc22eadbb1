import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen Canvas. The current item paints into a buffer that is kept between paints,
 * since ProgressItem repaints only its bar after its first paint; the soft-key texts go on top.
 */
public final class GameCanvas extends Canvas
{

   /**
    * Event types passed to DisplayItem.onKeyChar; GameWorld tests them against these constants.
    */
   public static final int KEY_PRESSED = 0;
   public static final int KEY_REPEATED = 1;
   public static final int KEY_RELEASED = 2;

   public int mode = 1;
   private final String[] labels = new String[2];
   private Image buffer;

   public GameCanvas()
   {
      setFullScreenMode(true);
   }

   public void setText(String text, int position)
   {
      labels[position] = text;
      repaint();
   }

   /**
    * -6 and -21 are the left soft key, -7 and -22 the right one, on the usual phones; -1 otherwise.
    */
   public static int softKeyIndex(int keyCode)
   {
      if (keyCode == -6 || keyCode == -21)
      {
         return 0;
      }
      if (keyCode == -7 || keyCode == -22)
      {
         return 1;
      }
      return -1;
   }

   protected void paint(Graphics g)
   {
      int w = getWidth();
      int h = getHeight();
      // The buffer is replaced only when the screen size changes; a new one starts blank, so
      // whatever was drawn into the old one is lost.
      if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h)
      {
         buffer = Image.createImage(w, h);
      }
      DisplayItem item = DemoController.currentItem;
      if (item != null)
      {
         item.paint(buffer.getGraphics());
      }
      // A repaint may come with a smaller clip; setting it to the full screen lets the whole
      // buffer and both labels be drawn.
      g.setClip(0, 0, w, h);
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      for (int i = 0; i < 2; i++)
      {
         // setText may change the label from another thread while this paints
         String label = labels[i];
         if (label != null && label.length() > 0)
         {
            // Each label is drawn twice: a black copy 1 px right and 1 px lower, then the white
            // text, so it reads on light and dark backgrounds.
            int x = i == 0 ? 2 : w - 2;
            g.setColor(0);
            g.drawString(label, x + 1, h - 1, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
            g.setColor(0xFFFFFF);
            g.drawString(label, x, h - 2, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
         }
      }
   }

   private void key(int keyCode, int eventType)
   {
      DisplayItem item = DemoController.currentItem;
      if (item != null)
      {
         // Only positive key codes are characters; soft keys and the other negative codes pass
         // char 0.
         item.onKeyChar(keyCode, eventType, keyCode > 0 ? (char) keyCode : (char) 0);
      }
   }

   protected void keyPressed(int keyCode)
   {
      key(keyCode, KEY_PRESSED);
   }

   protected void keyRepeated(int keyCode)
   {
      key(keyCode, KEY_REPEATED);
   }

   protected void keyReleased(int keyCode)
   {
      key(keyCode, KEY_RELEASED);
   }

   protected void showNotify()
   {
      DemoController.dispatchEvent(11);
   }

   protected void hideNotify()
   {
      DemoController.dispatchEvent(12);
   }

   protected void sizeChanged(int w, int h)
   {
      // The shared sizes are set before the item hears of the change; onResize receives only the
      // new height.
      DisplayItem.screenWidth = w;
      DisplayItem.screenHeight = h;
      DisplayItem item = DemoController.currentItem;
      if (item != null)
      {
         item.onResize(h);
      }
   }

}
