public class MenuList extends DisplayItem
{
   public static int arrowUpFrame = -1, arrowDownFrame = -1;
   public int itemWidth;
   public int selectedIndex;
   public int menuId;
   public MenuList(String title, int menuId) { this.menuId = menuId; }
   public static void setListener(GameController l) { }
   public static MenuList create(int menuId) { return new MenuList("", menuId); }
   public void setFooter(String text, int id) { }
   public void setSoftKey(int pos, String label, int eventId, int targetMenu) { }
   public void insertItem(MenuItem item, int index) { }
   public void addItem(MenuItem item) { }
   public void removeItem(int index) { }
   public void select(int index) { }
   public int getItemValue(int index) { return 0; }
   public void setItemValue(int index, int value) { }
   public void setItemText(int index, String text) { }
}
