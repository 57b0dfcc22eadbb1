import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The level screen, one instance kept by GameController: the map of the 13 levels (open), the
 * briefing before a level or the ending (showLevel), and the result of a level that ended without
 * being cleared (showResult). Every action is posted as an event; the screen never calls
 * GameController itself.
 */
public class LevelSelectScreen extends DisplayItem
{

   /** String ids of the level names, index = level 0..12 (0 is the tutorial). Exactly 13. */
   public static final short[] levelNames = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112};
   /** 0 tutorial, 1 normal, 2 boss level (boss music and resource 26 in GameController). */
   public static final byte[] levelKinds = {0, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
   /** 2 while the result page (resource 42) was the last page shown, else 0. */
   public static int lastResult;
   /** Play the intro (the page slides in) when shown; event 19 clears it. */
   public boolean animate;

   private static final int INTRO_MS = 500;
   private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   private final Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /** 0 map, 1 briefing or ending, 2 result. */
   int view;
   private int selected;
   private int scroll;
   private int pageRows = 1;
   private int clock;
   private boolean posted;
   private String subtitle;
   private String title;
   private String[] lines;
   private int hint;
   private boolean story;

   public LevelSelectScreen()
   {
   }

   /**
    * The map. Levels 0..currentLevel are open. After a cleared level the cursor moves on to the
    * next one, otherwise it starts on the last level played (the newest open one if none).
    */
   public void open(boolean afterLevel)
   {
      lastResult = 0;
      view = 0;
      // After a cleared level the cursor moves one level on. Example: levelIndex 4 with afterLevel
      // gives 5, which stays 5 only while currentLevel is at least 5.
      selected = GameWorld.levelIndex + (afterLevel ? 1 : 0);
      // levelIndex below 0 means no level has been played, and a cursor past currentLevel would
      // land on a locked level. Both cases start on the newest open level.
      if (GameWorld.levelIndex < 0 || selected > GameController.instance.currentLevel)
      {
         selected = GameController.instance.currentLevel;
      }
      // Only resets the scroll; paint scrolls the cursor row back into view.
      scroll = 0;
      start();
   }

   /** Briefing of level 1..10 or 12, or the ending for 13. */
   public void showLevel(byte level)
   {
      lastResult = 0;
      view = 1;
      // Any level from 13 up shows the ending page, so levelNames and levelKinds are never indexed
      // with it.
      if (level >= levelNames.length)
      {
         page(null, GameResources.getString(130), GameResources.getString(124) + "\n\n" + GameResources.getString(140), 139);
      }
      else
      {
         // Boss levels put string 129 and a blank line in front of the briefing. The text id is
         // 112 + level, and level 12 uses 123.
         page(GameResources.formatString(128, new String[] {String.valueOf(level)}), GameResources.getString(levelNames[level]),
               (levelKinds[level] == 2 ? GameResources.getString(129) + "\n\n" : "") + GameResources.getString(112 + (level == 12 ? 11 : level)), 138);
      }
      // Must come after page(), because page() clears story.
      story = true;
   }

   /** Result page of a lost level: bossLevel true for event 26, false for event 25. */
   public void showResult(boolean bossLevel)
   {
      lastResult = 2;
      view = 2;
      // GameWorld.levelIndex must be 0..12 here, or levelNames throws.
      page(GameResources.getString(levelNames[GameWorld.levelIndex]), GameResources.getString(bossLevel ? 131 : 132),
            GameResources.getString(bossLevel ? 133 : 134) + "\n\n"
            + GameResources.formatString(135, new String[] {String.valueOf(GameController.scoreAccumulator)}), 139);
   }

   private void page(String sub, String head, String text, int hintId)
   {
      subtitle = sub;
      title = head;
      // Wrapped 24 px narrower than the screen; the lines are drawn at x + 8.
      lines = new MenuItem(text, screenWidth - 24, 0).lines;
      hint = hintId;
      story = false;
      scroll = 0;
      start();
   }

   private void start()
   {
      animate = true;
      clock = 0;
      posted = false;
      labels();
   }

   /** "Select" is hidden on a locked level of the map. */
   private void labels()
   {
      // A null label hides soft key 0, so a locked level offers no Select.
      setText(view == 0 && selected > GameController.instance.currentLevel ? null : GameResources.getString(0), 0);
      setText(GameResources.getString(2), 1);
   }

   private void post(int id)
   {
      // From here every key is ignored until onActivate clears posted. A screen posts at most one
      // event per showing.
      posted = true;
      DemoController.postMessage(id, this);
   }

   public void onActivate()
   {
      posted = false;
   }

   public void onAdvance(int advanceMs)
   {
      // Counting stops once the intro is over, so clock cannot grow without bound. It may end a
      // little above INTRO_MS.
      if (clock < INTRO_MS)
      {
         clock += advanceMs;
      }
      try
      {
         // Caps the frame rate: every advance takes at least 40 ms.
         Thread.sleep(40);
      }
      catch (InterruptedException e) { }
   }

   public void onKeyChar(int keycode, int eventType, char value)
   {
      if (eventType == GameCanvas.KEY_RELEASED || posted)
      {
         return;
      }
      int soft = GameCanvas.softKeyIndex(keycode);
      // Soft keys are never read as game actions, so a soft key cannot also count as FIRE.
      int action = soft < 0 ? DemoController.gameCanvas.getGameAction(keycode) : 0;
      // Up and down are handled before the press-only check, so repeated key events keep moving.
      if (action == Canvas.UP || action == Canvas.DOWN)
      {
         int step = action == Canvas.UP ? -1 : 1;
         if (view == 0)
         {
            // Locked levels can still be selected; they are only drawn as locked.
            selected = Math.max(0, Math.min(levelNames.length - 1, selected + step));
            labels();
         }
         else
         {
            // pageRows comes from the last paint. With fewer lines than rows the min goes negative
            // and the max makes it 0, e.g. 5 lines and 8 rows gives 0.
            scroll = Math.max(0, Math.min(lines.length - pageRows, scroll + step));
         }
      }
      else if (eventType != GameCanvas.KEY_PRESSED)
      {
         return;
      }
      else if (soft == 1)
      {
         post(13);
      }
      else if (soft == 0 || action == Canvas.FIRE)
      {
         if (view != 0)
         {
            post(view == 1 ? 23 : 14);
         }
         else if (selected <= GameController.instance.currentLevel)
         {
            // The level must be stored before event 16 is posted so its handler sees it. Fire on a
            // locked level does nothing.
            GameWorld.levelIndex = (byte) selected;
            post(16);
         }
      }
   }

   public void paint(Graphics g)
   {
      int w = screenWidth;
      int h = screenHeight;
      int fh = font.getHeight() + 2;
      // The intro slides the page in from the right.
      int x = animate && clock < INTRO_MS ? (INTRO_MS - clock) * w / INTRO_MS : 0;
      g.setClip(0, 0, w, h);
      g.setColor(view == 2 ? 0x200008 : 0x000820);
      g.fillRect(0, 0, w, h);
      int y = 4;
      g.setFont(font);
      if (view != 0 && subtitle != null)
      {
         g.setColor(0x8090FF);
         g.drawString(subtitle, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
         y += fh;
      }
      g.setFont(bold);
      g.setColor(view == 2 ? 0xFF4040 : 0xFFCC00);
      g.drawString(view == 0 ? GameResources.getString(125) : title, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += fh + 2;
      g.setFont(font);
      // The bottom two rows are kept for the hint line.
      int bottom = h - 2 * fh;
      int top;
      if (view == 0)
      {
         int open = GameController.instance.currentLevel;
         g.setColor(0x8090FF);
         // Levels 0..currentLevel are open, hence the count open + 1.
         g.drawString(GameResources.formatString(141, new String[] {String.valueOf(open + 1)}), x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
         y += fh + 2;
         top = y;
         pageRows = Math.max(1, (bottom - y) / fh);
         // Keeps the selected row on the page. Example: selected 9, pageRows 6, scroll 0 gives
         // max(4, 0) = 4.
         scroll = Math.max(selected - pageRows + 1, Math.min(scroll, selected));
         for (int i = scroll; i < levelNames.length && i < scroll + pageRows; i++, y += fh)
         {
            if (i == selected)
            {
               g.setColor(0x203880);
               g.fillRect(x, y, w, fh);
            }
            // Frame 123 marks a locked level; open levels use 120 + kind (120..122).
            int f = i > open ? 123 : 120 + levelKinds[i];
            if (GameResources.frames[f] != null)
            {
               GameResources.drawFrame(x + 12, y + fh / 2, f, g);
            }
            g.setColor(i > open ? 0x707070 : 0xFFFFFF);
            g.drawString(GameResources.getString(i > open ? 126 : levelNames[i]), x + 24, y + 1, Graphics.TOP | Graphics.LEFT);
            if (i <= open && levelKinds[i] != 1)
            {
               g.setColor(0xFF8040);
               g.drawString(GameResources.getString(levelKinds[i] == 2 ? 127 : 142), x + w - 16, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
         }
      }
      else
      {
         if (story)
         {
            // Stage art loaded by loadStageAssets: frames 461..473 of resources 28 and 30..41.
            int art = 0;
            // Every loaded frame is drawn, centred, in one band. The band is as tall as the
            // tallest frame, capped at 3/10 of the screen height.
            for (int f = 461; f <= 473; f++)
            {
               if (GameResources.frames[f] != null)
               {
                  art = Math.max(art, Math.min(GameResources.frames[f][3], h * 3 / 10));
                  g.setClip(0, y, w, art);
                  GameResources.drawFrame(x + (w - GameResources.frames[f][2]) / 2, y, f, g);
               }
            }
            g.setClip(0, 0, w, h);
            // The text starts 4 px below the art band.
            y += art + 4;
         }
         top = y;
         pageRows = Math.max(1, (bottom - y) / fh);
         g.setColor(0xFFFFFF);
         for (int i = scroll; i < lines.length && i < scroll + pageRows; i++, y += fh)
         {
            g.drawString(lines[i], x + 8, y, Graphics.TOP | Graphics.LEFT);
         }
      }
      // Scroll arrows (frames of resource 5, as in the menus) when rows are above or below the page.
      if (scroll > 0)
      {
         GameResources.drawFrame(x + w - 12, top, MenuList.arrowUpFrame, g);
      }
      // The down arrow compares against the row count of the current view: levels on the map, text
      // lines otherwise.
      if (scroll + pageRows < (view == 0 ? levelNames.length : lines.length))
      {
         GameResources.drawFrame(x + w - 12, bottom - 6, MenuList.arrowDownFrame, g);
      }
      g.setColor(0xA0A0A0);
      // The map hint depends on the cursor: 137 on a locked level, 136 on an open one.
      g.drawString(GameResources.getString(view != 0 ? hint : selected > GameController.instance.currentLevel ? 137 : 136), x + w / 2, bottom, Graphics.TOP | Graphics.HCENTER);
   }
}
