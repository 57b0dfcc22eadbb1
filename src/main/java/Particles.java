/**
 * The vortex's particles: each one circles the centre on a shrinking radius and brightens as it
 * nears it; one that reaches the centre starts again on the rim. paintVortex draws 0..lastIndex.
 */
public class Particles {
    public int lastIndex = -1;   // highest slot in use; -1 = none
    public int[] x;              // world x, 18.14 fixed point (>>14 = px)
    public int[] y;              // world y, 18.14 fixed point
    public int[] brightness;     // 0..1000 -> grey 255*b/1000
    private int[] angle;         // degrees around the centre
    private int[] radius;        // px from the centre, 16.16

    public Particles(int size) {
        x = new int[size];
        y = new int[size];
        brightness = new int[size];
        angle = new int[size];
        radius = new int[size];
    }

    /** Adds one particle at world px (px, py) around the centre (cx, cy); when all are in use, it takes the last slot. */
    public void add(int px, int py, int cx, int cy) {
        // When every slot is taken, lastIndex stays put and the newest particle overwrites the
        // last slot.
        if (lastIndex < x.length - 1) {
            lastIndex++;
        }
        int i = lastIndex;
        angle[i] = GameController.angleBetween(cx, cy, px, py);
        // isqrt gives the distance in whole px, and the shift by 16 stores it as 16.16.
        radius[i] = GameController.isqrt(GameController.distanceSquared(px, py, cx, cy)) << 16;
        place(i, cx, cy);
    }

    /** Turns every particle around (cx, cy) px and pulls it inwards. */
    public void spin(int cx, int cy, int elapsed) {
        for (int i = 0; i <= lastIndex; i++) {
            // The +1 turns a particle at least one degree per call, even when elapsed is 0; 40 ms
            // gives 40/4+1 = 11 degrees.
            angle[i] = (angle[i] + elapsed / 4 + 1) % 360;
            // 3932/65536 is about 0.06 px per ms.
            radius[i] -= elapsed * 3932; // 60 px/s
            // Under 4 px it has reached the centre and restarts on the rim, 50..90 px out.
            if (radius[i] < 4 << 16) {
                radius[i] = GameController.randomRange(50, 90) << 16;
            }
            place(i, cx, cy);
        }
    }

    private void place(int i, int cx, int cy) {
        int r = radius[i] >> 16;
        x[i] = (cx << 14) + GameController.cosine(angle[i]) * r * 45;
        y[i] = (cy << 14) + GameController.sine(angle[i]) * r * 45;
        // Brightness is 1000 at the centre, 500 at 50 px and 100 at 90 px; the 90 px cut-off
        // matches the formula, so there is no jump.
        brightness[i] = r >= 90 ? 100 : 1000 - r * 10;
    }
}
