import java.awt.Polygon;

public class Agent {

    // the World whose linkSet and linkPair the bodies reach; World sets it before move loops
    public static World world;
    // a link breaks when its ends are further apart than this, in squared whole units
    public static int maxLinkLength = 1600;
    // the links a body may hold
    public static int maxLinkCount = 5;
    // added to the direction towards the first anchor
    public static int angleBase = 0;
    public static int angleMask = 31;
    // one shape a direction, angle a pointing a * 2pi / 32 from +x with y downwards
    public static int agentCacheSize = 32;
    // the shapes of an agent of size World.radius and of an anchor of size World.baseRadius,
    // built on first use
    public static Polygon[] agentCache = new Polygon[agentCacheSize];
    public static Polygon anchorCache;

    // position and velocity in fixed point
    public int posX, posY, velX, velY;
    public byte radius;
    // 9-bit colour
    public char kind;
    // bits 0-5 bond state (0 free), 16 never linked, 19 marked, 21 bonds what it meets,
    // 23 never bonded, 24 not movable
    public int flags;
    // the grid cell the body is filed in, -1 when not filed
    public int gridX, gridY;
    public int level;
    public byte angle;
    public LinkInfo linkInfo = new LinkInfo();

    public Agent(int x, int y, int seed) {
        reset(x, y, seed);
    }

    public Agent(Agent source) {
        reset(source);
    }

    public static void resetStatic() {
        for (int n = 0; n < agentCacheSize; n++) {
            agentCache[n] = null;
        }
        anchorCache = null;
    }

    public final void reset(int x, int y, int seed) {
        posX = x;
        posY = y;
        // The seed's bits give a velocity of -2 to 2 whole units a frame on each axis, the angle
        // and the kind.
        velX = seed << 22 >> 22;
        velY = seed << 12 >> 22;
        angle = (byte) (seed >>> 18 & angleMask);
        kind = (char) (seed >>> 23);
        flags = 0;
        level = 0;
        linkInfo.count = 0;
        gridX = -1;
        gridY = -1;
        setSize(World.radius, World.radius);
    }

    // a copy of source without its links, not filed in the grid
    public final void reset(Agent source) {
        posX = source.posX;
        posY = source.posY;
        velX = source.velX;
        velY = source.velY;
        radius = source.radius;
        kind = source.kind;
        flags = source.flags;
        level = source.level;
        angle = source.angle;
        linkInfo.count = 0;
        gridX = -1;
        gridY = -1;
    }

    // Bodies are round, so only the width counts; every caller gives the same height.
    public final void setSize(int width, int height) {
        radius = (byte) (width >> 1);
    }

    // the level is the bit length of the weight: 16 gives 5
    public final void setWeight(int weight) {
        level = 32 - Integer.numberOfLeadingZeros(weight);
    }

    // fills the body's circle with the pen as it is
    public final void draw() {
        Display.graphics.fillOval((posX >> World.fixedShift) - radius,
                (posY >> World.fixedShift) - radius, 2 * radius + 1, 2 * radius + 1);
    }

    // draws the body's shape in its colour, a marked body in the inverse colour
    public final void finish() {
        Display.pen((flags & 1 << 19) != 0 ? kind ^ 511 : kind);
        Display.graphics.translate(posX >> World.fixedShift, posY >> World.fixedShift);
        Display.graphics.fillPolygon(shape());
        Display.graphics.translate(-(posX >> World.fixedShift), -(posY >> World.fixedShift));
    }

    Polygon shape() {
        if (radius != World.radius >> 1) {
            return dart(angle, radius);
        }
        if (agentCache[angle] == null) {
            agentCache[angle] = dart(angle, radius);
        }
        return agentCache[angle];
    }

    // an arrowhead pointing along angle a, inside a circle of radius r
    static Polygon dart(int a, int r) {
        Polygon shape = new Polygon();
        double t = a * Math.PI / 16;
        corner(shape, t, r - 1);
        corner(shape, t + 2.5, r - 1);
        corner(shape, t + Math.PI, (r - 1) / 2);
        corner(shape, t - 2.5, r - 1);
        return shape;
    }

    static void corner(Polygon shape, double t, int distance) {
        shape.addPoint((int) Math.round(Math.cos(t) * distance),
                (int) Math.round(Math.sin(t) * distance));
    }

    // One frame of motion: each link pulls or pushes towards its rest length, a link stretched
    // past maxLinkLength breaks, then the body moves by its velocity.
    public final void move() {
        for (int n = linkInfo.count; --n >= 0; ) {
            Link link = linkInfo.links[n];
            Agent end = link.otherEnd(this);
            int dx = end.posX - posX >> World.fixedShift;
            int dy = end.posY - posY >> World.fixedShift;
            int distSq = dx * dx + dy * dy;
            if (distSq > maxLinkLength) {
                world.linkSet.removeLink(link);
                continue;
            }
            int dist = MathUtil.sqrt(distSq);
            int stretch = (dist - link.length) * link.elasticity;
            velX += (dx << World.fixedShift) / (dist + 1) * stretch >> 12;
            velY += (dy << World.fixedShift) / (dist + 1) * stretch >> 12;
        }
        posX += velX;
        posY += velY;
        refreshBounds();
    }

    // adds g along angle to the velocity: 51200 is about a fifth of a whole unit a frame
    public final void applyGravity(int g) {
        double t = angle * Math.PI / 16;
        velX += (int) (g * Math.cos(t)) >> 10;
        velY += (int) (g * Math.sin(t)) >> 10;
    }

    // a body past a wall is put on it, its radius in, and its velocity on that axis reversed
    public final void refreshBounds() {
        int min = radius << World.fixedShift;
        int maxX = Bounds.width - radius << World.fixedShift;
        int maxY = Bounds.height - radius << World.fixedShift;
        if (posX < min || posX > maxX) {
            posX = posX < min ? min : maxX;
            velX = -velX;
        }
        if (posY < min || posY > maxY) {
            posY = posY < min ? min : maxY;
            velY = -velY;
        }
    }

    // files the body in the cell of its position, as World.updateCells does
    public final void refreshCell() {
        int x = posX >>> SpatialGrid.shift;
        int y = posY >>> SpatialGrid.shift;
        if (x != gridX || y != gridY) {
            SpatialGrid.insert(x, y, this);
            SpatialGrid.remove(gridX, gridY, this);
            gridX = x;
            gridY = y;
        }
    }

    public final void onRemoved() {
        SpatialGrid.remove(gridX, gridY, this);
        gridX = -1;
        gridY = -1;
    }

    public final int degree() {
        return linkInfo.count;
    }

    public final boolean isLinkedTo(Agent body) {
        for (int n = 0; n < linkInfo.count; n++) {
            if (linkInfo.links[n].otherEnd(this) == body) {
                return true;
            }
        }
        return false;
    }

    // a neighbour of this body that is linked to body, or null
    public final Agent findCommonNeighbor(Agent body) {
        for (int n = 0; n < linkInfo.count; n++) {
            Agent neighbour = linkInfo.links[n].otherEnd(this);
            if (neighbour.isLinkedTo(body)) {
                return neighbour;
            }
        }
        return null;
    }

    public final boolean sharesNeighborWith(Agent body) {
        return findCommonNeighbor(body) != null;
    }

    // the neighbours of kind k
    public final int countKind(int k) {
        int found = 0;
        for (int n = 0; n < linkInfo.count; n++) {
            if (linkInfo.links[n].otherEnd(this).kind == k) {
                found++;
            }
        }
        return found;
    }

    public final boolean isBondable() {
        return (flags & 63) != 0;
    }

    public final boolean isMovable() {
        return (flags & 1 << 24) == 0;
    }
}
