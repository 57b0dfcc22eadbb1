/** Type of GameWorld.particles (name free). */
public class Particles {
    public int lastIndex = -1;   // last used index; paintBossMarker loops h = 0..lastIndex
    public int[] x;              // world x, 18.14 fixed point (>>14 = px)
    public int[] y;              // world y, 18.14 fixed point
    public int[] brightness;     // 0..1000 -> grey 255*b/1000
}
