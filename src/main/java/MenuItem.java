import javax.microedition.lcdui.Graphics;

public class MenuItem
{
   public int width, height, flags;
   public MenuItem(String text, int maxWidth, int flags) { this.flags = flags; }
   public void paint(Graphics g, int x, int y) { }
}
