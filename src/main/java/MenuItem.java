import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One block of text wrapped to a width: a menu row or a message. Flags: bit 1 = selectable in a
 * MenuList, bit 2 = centred. A value of 0 or 1 makes the row an on/off toggle that shows the value.
 */
public class MenuItem 
{

   public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   
   public int width, height, flags;
   /**
    * -1 means the row is not a toggle.
    */
   public int value = -1;
   public int event = -1; // posted when chosen in a MenuList (-1 = none)
   public int target = -1; // menu opened when chosen (-1 = none)
   String text;
   private final int maxWidth;
   String[] lines; // the wrapped lines, also read by LevelSelectScreen
   
   public MenuItem(String text, int maxWidth, int flags) 
   {
      this.flags = flags;
      this.maxWidth = maxWidth;
      setText(text);
   }
   
   /**
    * Lays the text out again: words are wrapped at maxWidth and every '\n' starts a new line. A
    * toggle shows only its value, "On" or "Off".
    */
   public void setText(String text) 
   {
      this.text = text;
      // text is kept even for a toggle, so a later value change can lay it out again. Any value
      // other than 1 shows string 14.
      String shown = value < 0 ? text : GameResources.getString(value == 1 ? 13 : 14);
      Vector wrapped = new Vector();
      int start = 0;
      width = 0;
      while (true) 
      {
         int end = shown.indexOf('\n', start);
         String paragraph = shown.substring(start, end < 0 ? shown.length() : end);
         String line = "";
         int i = 0;
         // The <= makes the last word run once more with space = length. An empty paragraph
         // therefore still yields one empty line.
         while (i <= paragraph.length()) 
         {
            int space = paragraph.indexOf(' ', i);
            if (space < 0) 
            {
               space = paragraph.length();
            }
            String word = paragraph.substring(i, space);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A line breaks only when it already holds a word. A single word wider than maxWidth
            // is kept whole on its own line, not cut.
            if (line.length() > 0 && font.stringWidth(joined) > maxWidth) 
            {
               addLine(wrapped, line);
               joined = word;
            }
            line = joined;
            i = space + 1;
         }
         // Always adds the paragraph's last line, so "a\n\nb" gives three lines, the middle one
         // empty.
         addLine(wrapped, line);
         if (end < 0) 
         {
            break;
         }
         start = end + 1;
      }
      lines = new String[wrapped.size()];
      wrapped.copyInto(lines);
      // Rows have no spacing between them; callers add their own gaps.
      height = lines.length * font.getHeight();
   }
   
   private void addLine(Vector wrapped, String line) 
   {
      wrapped.addElement(line);
      if (font.stringWidth(line) > width) 
      {
         width = font.stringWidth(line);
      }
   }
   
   /**
    * Top-left corner at (x, y), in the caller's colour. Centred lines are centred within width.
    */
   public void paint(Graphics g, int x, int y) 
   {
      g.setFont(font);
      for (int i = 0; i < lines.length; i++) 
      {
         int lx = x;
         if ((flags & 2) != 0) 
         {
            lx += width - font.stringWidth(lines[i]) >> 1;
         }
         g.drawString(lines[i], lx, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }
   
}
