import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling menu screen. create(n) builds the menus that GameController knows by number; the
 * language menu is built from outside with the constructor. Choosing a row posts its event with
 * this list as the source, or opens another menu.
 */
public class MenuList extends DisplayItem 
{

   /**
    * -1 until set; drawArrow draws nothing for a negative frame.
    */
   public static int arrowUpFrame = -1, arrowDownFrame = -1;
   private static GameController listener;
   /**
    * Static, so the selection survives a menu being rebuilt by create. Only ids 0..11 are stored.
    */
   private static int[] lastSelection = new int[12]; // per menu id
   
   public int itemWidth;
   public int selectedIndex;
   public int menuId;
   private final MenuItem title;
   private String footer = "";
   final Vector items = new Vector();
   private final int[] keyEvents = {-1, -1};
   private final int[] keyTargets = {-1, -1};
   private int scroll;
   private boolean follow = true; // scroll the selection into view on the next paint
   
   /**
    * Needs no strings: the first start shows the language menu before any are loaded.
    */
   public MenuList(String title, int menuId) 
   {
      this.menuId = menuId;
      // Rows are drawn from x = 10 on, 10 px in from each side.
      itemWidth = screenWidth - 20;
      this.title = new MenuItem(title, itemWidth, 2);
   }
   
   public static void setListener(GameController controller) 
   {
      listener = controller;
   }
   
   /**
    * Builds the full default list of the menu, restores its last selection and lets the listener
    * fill it. Unknown ids give an empty list whose Back opens the main menu.
    */
   public static MenuList create(int menuId) 
   {
      int[] rows; // per row: text id (-1 = empty), flags, event, menu to open
      int backMenu = -1, backEvent = -1;
      switch (menuId) 
      {
         case 0:
            rows = new int[] {1, 3, 19, -1, 4, 3, 14, -1, 5, 3, -1, 11, 6, 3, -1, 1, 7, 3, -1, 10, 8, 3, 20, -1, 10, 3, 21, -1, 11, 3, 11, -1};
            break;
         case 1:
            rows = new int[] {12, 2, -1, -1, -1, 3, 2, -1, -1, 2, -1, -1, 15, 3, 18, -1, 2, 3, -1, 0};
            backMenu = 0;
            break;
         case 2:
            rows = new int[] {17, 3, 6, -1, 18, 3, 7, -1};
            break;
         case 5:
            rows = new int[] {23, 0, -1, -1};
            backEvent = 22;
            break;
         case 6:
            rows = new int[] {-1, 2, -1, -1};
            backEvent = 22;
            break;
         case 9:
            rows = new int[] {20, 3, 9, -1, 21, 3, 10, -1};
            backEvent = 22;
            break;
         case 11:
            rows = new int[13 * 4];
            for (int i = 0; i < 13; i++) 
            {
               rows[i * 4] = LevelSelectScreen.levelNames[i];
               rows[i * 4 + 1] = 3;
               rows[i * 4 + 2] = 16;
               rows[i * 4 + 3] = -1;
            }
            backMenu = 0;
            break;
         default: // 10 (the scores, all added by fillMenu) and unknown ids
            rows = new int[0];
            backMenu = 0;
      }
      // Indexed by menu id. -1 and ids outside the table give an empty title.
      int[] titleIds = {24, 6, 16, -1, -1, 8, 10, -1, -1, 19, 25, 26};
      int titleId = menuId >= 0 && menuId < titleIds.length ? titleIds[menuId] : -1;
      MenuList list = new MenuList(titleId < 0 ? "" : GameResources.getString(titleId), menuId);
      for (int i = 0; i < rows.length; i += 4) 
      {
         MenuItem item = new MenuItem(rows[i] < 0 ? "" : GameResources.getString(rows[i]), list.itemWidth, rows[i + 1]);
         item.event = rows[i + 2];
         item.target = rows[i + 3];
         list.items.addElement(item);
         if (item.event >= 0 || item.target >= 0) 
         {
            // The Select soft key is set only if some row has an event or a target to open.
            list.setSoftKey(0, GameResources.getString(0), -1, -1);
         }
      }
      if (menuId == 1) 
      {
         list.setItemValue(1, 0); // the sound toggle
      }
      if (backMenu >= 0 || backEvent >= 0) 
      {
         list.setSoftKey(1, GameResources.getString(2), backEvent, backMenu);
      }
      // The restored index may be out of range for the new list; select() below clamps it.
      if (menuId >= 0 && menuId < lastSelection.length) 
      {
         list.selectedIndex = lastSelection[menuId];
      }
      if (listener != null) 
      {
         listener.fillMenu(list, menuId);
         if (menuId == 1) 
         {
            list.item(3).event = 3; // the Language row that fillMenu inserts
         }
      }
      // Runs after fillMenu, so the clamping and selectable search see the final rows.
      list.select(list.selectedIndex);
      return list;
   }
   
   private MenuItem item(int index) 
   {
      return (MenuItem) items.elementAt(index);
   }
   
   private boolean selectable(int index) 
   {
      return index >= 0 && index < items.size() && (item(index).flags & 1) != 0;
   }
   
   public void setFooter(String text, int id) 
   {
      footer = text;
   }
   
   /**
    * The key posts eventId when that is above 1 (1 = no event), or opens menu targetMenu (>= 0).
    * Soft key 0 with neither chooses the selected row.
    */
   public void setSoftKey(int pos, String label, int eventId, int targetMenu) 
   {
      keyEvents[pos] = eventId;
      keyTargets[pos] = targetMenu;
      setText(label, pos);
   }
   
   public void insertItem(MenuItem item, int index) 
   {
      // An index out of range appends the row; addItem relies on this with -1.
      if (index < 0 || index > items.size()) 
      {
         index = items.size();
      }
      items.insertElementAt(item, index);
   }
   
   public void addItem(MenuItem item) 
   {
      insertItem(item, -1);
   }
   
   /**
    * A row removed above the selection moves the selection with its row.
    */
   public void removeItem(int index) 
   {
      if (index < 0 || index >= items.size()) 
      {
         return;
      }
      items.removeElementAt(index);
      // Removing the selected row itself leaves the index in place, which then points at the next
      // row; select() checks it again.
      if (index < selectedIndex) 
      {
         selectedIndex--;
      }
      select(selectedIndex);
   }
   
   /**
    * Clamps the index; a row that cannot be chosen passes the selection to the nearest one above,
    * else below, that can.
    */
   public void select(int index) 
   {
      // On an empty list the index ends at 0, and selectedIndex stays 0 even though no row exists
      // there.
      if (index >= items.size()) 
      {
         index = items.size() - 1;
      }
      if (index < 0) 
      {
         index = 0;
      }
      int i = index;
      while (i >= 0 && !selectable(i)) 
      {
         i--;
      }
      if (i < 0) 
      {
         i = index;
         while (i < items.size() && !selectable(i)) 
         {
            i++;
         }
      }
      // If no row can be chosen, the clamped index is kept as it is.
      selectedIndex = selectable(i) ? i : index;
      if (menuId >= 0 && menuId < lastSelection.length) 
      {
         lastSelection[menuId] = selectedIndex;
      }
      // Only a selection change makes paint scroll to the row; scrolling by keys is otherwise
      // kept.
      follow = true;
   }
   
   public int getItemValue(int index) 
   {
      return item(index).value;
   }
   
   public void setItemValue(int index, int value) 
   {
      item(index).value = value;
      // Lays the text out again, because a toggle shows its value, not its text.
      item(index).setText(item(index).text);
   }
   
   public void setItemText(int index, String text) 
   {
      item(index).setText(text);
   }
   
   private void run(int event, int target) 
   {
      if (target >= 0) 
      {
         DemoController.setPendingItem(create(target));
      } 
      else if (event == 16) 
      {
         // The level screen has to exist before 16 shows a briefing: open it (14), then choose.
         // With no difficulty yet, 14 asks for one first and then opens the map on this level.
         GameWorld.levelIndex = (byte) selectedIndex;
         DemoController.postMessage(14, this);
         if (GameWorld.difficulty != 0) 
         {
            DemoController.postMessage(16, this);
         }
      } 
      else if (event > 1) 
      {
         DemoController.postMessage(event, this);
      }
   }
   
   private void choose() 
   {
      if (selectable(selectedIndex)) 
      {
         MenuItem item = item(selectedIndex);
         // The toggle flips before its event is posted, so the handler reads the new value.
         if (item.value >= 0) 
         {
            setItemValue(selectedIndex, 1 - item.value);
         }
         // Rows with neither an event nor a target fall through to soft key 0's action.
         if (item.event > 1 || item.target >= 0) 
         {
            run(item.event, item.target);
            return;
         }
      }
      run(keyEvents[0], keyTargets[0]);
   }
   
   public void onKeyChar(int keyCode, int eventType, char value) 
   {
      if (eventType == GameCanvas.KEY_RELEASED) 
      {
         return;
      }
      // Every press goes to the cheat check first; false from it swallows the key.
      if (eventType == GameCanvas.KEY_PRESSED && listener != null && !listener.checkCheatCode(this, keyCode)) 
      {
         return;
      }
      int soft = GameCanvas.softKeyIndex(keyCode);
      int action = soft >= 0 ? 0 : DemoController.gameCanvas.getGameAction(keyCode);
      if (action == Canvas.UP || action == Canvas.DOWN) 
      {
         int step = action == Canvas.UP ? -1 : 1;
         int i = selectedIndex + step;
         // Moves past rows that cannot be chosen, in the key's direction.
         while (i >= 0 && i < items.size() && !selectable(i)) 
         {
            i += step;
         }
         if (selectable(i)) 
         {
            select(i);
         } 
         else 
         {
            scroll += step * MenuItem.font.getHeight(); // nothing to choose that way: scroll the text
         }
      } 
      else if (eventType != GameCanvas.KEY_PRESSED) 
      {
         return;
      } 
      else if (soft == 1) 
      {
         run(keyEvents[1], keyTargets[1]);
      } 
      else if (soft == 0 || action == Canvas.FIRE) 
      {
         choose();
      }
   }
   
   public void onAdvance(int ms) 
   {
      try 
      {
         Thread.sleep(40);
      } 
      catch (InterruptedException ignored) { }
   }
   
   /**
    * Centred; its bottom edge at y when above, else its top edge at y.
    */
   private static void drawArrow(Graphics g, int frame, int y, boolean above) 
   {
      if (frame >= 0 && GameResources.frames[frame] != null) 
      {
         if (above) 
         {
            // Field 3 is the frame's height; field 2 is its width, used to centre it.
            y -= GameResources.getFrameField(frame, 3);
         }
         GameResources.drawFrame((screenWidth - GameResources.getFrameField(frame, 2) >> 1) + GameResources.getFrameField(frame, 4), y + GameResources.getFrameField(frame, 5), frame, g);
      }
   }
   
   /**
    * Fills the screen, lets the listener draw its backdrop, then the title, the rows in a scrolled
    * view between title and soft keys, the footer and the scroll arrows.
    */
   public void paint(Graphics g) 
   {
      int line = MenuItem.font.getHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x101830);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (listener != null) 
      {
         listener.paintBackdrop(g, menuId);
      }
      g.setColor(0xFFFFFF);
      title.paint(g, screenWidth - title.width >> 1, 6);
      // The title is drawn at y 6, and the rows start 10 px below it.
      int top = title.height + 16;
      // Leaves one line plus 6 px for the soft keys, and one more line when a footer is shown.
      int bottom = screenHeight - line - 6 - (footer.length() > 0 ? line : 0);
      int total = 0;
      int selTop = 0, selBottom = 0;
      for (int i = 0; i < items.size(); i++) 
      {
         if (i == selectedIndex) 
         {
            selTop = total;
            selBottom = total + item(i).height;
         }
         // total is the content height with a 6 px gap after every row. selTop and selBottom are
         // in the same content coordinates.
         total += item(i).height + 6;
      }
      int view = bottom - top;
      if (follow && selectable(selectedIndex)) 
      {
         if (selTop < scroll) 
         {
            scroll = selTop;
         }
         if (selBottom > scroll + view) 
         {
            scroll = selBottom - view;
         }
      }
      follow = false;
      // The last row's gap is not scrollable. Example: total 200, view 120 gives a scroll of at
      // most 74.
      if (scroll > total - 6 - view) 
      {
         scroll = total - 6 - view;
      }
      // Checked after the upper clamp, so content shorter than the view ends at 0.
      if (scroll < 0) 
      {
         scroll = 0;
      }
      g.setClip(0, top, screenWidth, view);
      int y = top - scroll;
      for (int i = 0; i < items.size(); i++) 
      {
         MenuItem item = item(i);
         int x = (item.flags & 2) != 0 ? screenWidth - item.width >> 1 : 10;
         if (i == selectedIndex && selectable(i)) 
         {
            g.setColor(0x304878);
            // The highlight extends 2 px above and below the row.
            g.fillRect(6, y - 2, screenWidth - 12, item.height + 4);
            g.setColor(0xFFD040);
         } 
         else 
         {
            g.setColor(0xFFFFFF);
         }
         item.paint(g, x, y);
         y += item.height + 6;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      if (footer.length() > 0) 
      {
         g.setColor(0xC0C0C0);
         g.drawString(footer, screenWidth >> 1, bottom, Graphics.TOP | Graphics.HCENTER);
      }
      if (scroll > 0) 
      {
         drawArrow(g, arrowUpFrame, top - 2, true);
      }
      if (total - 6 > scroll + view) 
      {
         drawArrow(g, arrowDownFrame, bottom + 2, false);
      }
   }
   
}
