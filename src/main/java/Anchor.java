/*
 * An Agent sized from World.baseRadius, holding a tag, and drawn with one star shape that all
 * anchors share.
 */
import java.awt.Polygon;

public class Anchor extends Agent {

    public int tag;

    public Anchor(int x, int y, int seed) {
        super(x, y, seed);
        setSize(World.baseRadius, World.baseRadius);
    }

    public final void setTag(int newTag) {
        tag = newTag;
    }

    // an eight-pointed star inside the anchor's circle
    @Override
    Polygon shape() {
        // Built once from this anchor's radius; resetStatic clears it.
        if (anchorCache == null) {
            anchorCache = new Polygon();
            for (int n = 0; n < 16; n++) {
                corner(anchorCache, n * Math.PI / 8, (n & 1) == 0 ? radius - 1 : radius / 2);
            }
        }
        return anchorCache;
    }
}
