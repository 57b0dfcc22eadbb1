public class LevelSelectScreen extends DisplayItem
{
   public static final short[] levelNames = new short[13];
   public static final byte[] levelKinds = new byte[13];
   public static int lastResult;
   public boolean animate;
   public LevelSelectScreen() { }
   public void open(boolean afterLevel) { }
   public void showLevel(byte level) { }
   public void showResult(boolean flag) { }
}
