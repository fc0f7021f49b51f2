/**
 * Runs a fixed-point 2D simulation over a reusable pool of agents and a small array of anchors,
 * with 8 fractional bits for positions and velocities. Each frame draws, moves, applies forces to,
 * finishes and collides the bodies; simulate, stepPhysics and drawAll each use a different order.
 * Collision candidates come from testing every pair or from a SpatialGrid whose cells updateCells
 * keeps current, and resolveCollision pushes apart pairs that overlap and approach, bonding or
 * linking them through resolvePair and the LinkSet. Collision and picking code indexes agents and
 * anchors as one sequence: first the agents, then the anchors. Nearly all scratch values are
 * static fields shared by every method and instance, so a call can overwrite the caller's i, j, k,
 * current or other.
 */
public class World {

    /**
     * Holds the links between bodies; linkPair adds to it, and removing a body removes that body's
     * links first.
     */
    public LinkSet linkSet;
    public Agent owner;
    /**
     * Slots below entityCount are live. Slots from entityCount up to capacity may still hold Agent
     * objects left by clear or removeAgentAt, and the add methods reset those objects instead of
     * allocating new ones.
     */
    public Agent[] entities;
    public int entityCount = 0;
    public int entityCapacity = 1;
    /**
     * One generator shared by all worlds, used for spawn seeds, positions and the random jitter in
     * directionBucket.
     */
    public static Hortensius32Fast rng = new Hortensius32Fast();
    // fixed-point shift for positions and velocities
    public static int fixedShift = 8;
    /**
     * Static scratch shared by all methods and instances. removeMarked loops on j because
     * removeAgent reuses i, and pickAgent reads current after pickInCell overwrites it, so a
     * change to which variable a method uses can break its callers.
     */
    public static Agent[] grownEntities;
    public static int dirX, dirY;
    public static int distSq;
    public static Agent current, other;
    public static int i, j;
    public static int temp;
    public static int diffY;
    public static int absX, absY;
    public static int degreeA, degreeB, tempDegree;
    public static int radiiSum;
    public static int limit;
    public static int maxDistSq;
    public static int impactForce;
    public static int pushVal = 0;
    /**
     * This is 1 << 24, the upper bound for thrust in resolveCollision.
     */
    public static int maxPush = 16777216;
    public static int k;
    public static int partX, partY;
    public static int thrust;
    public static int levelDiff;
    /**
     * Capacity added by each grow call, so the capacity moves 1, 257, 513 and so on.
     */
    public static int growStep = 256;
    public Anchor[] grownAnchors;
    public Anchor[] anchors;
    public static GridCell bucket;
    public static int gridSpan;
    public static int countLimit = 1000;
    public static int bx, by;
    public static Anchor tempAnchor;
    public static Agent neighbor;
    /**
     * Wanted counts that syncAgentCount and syncAnchorCount move entityCount and anchorCount
     * towards.
     */
    public static int targetAgents = 600;
    public static int targetAnchors = 1;
    public static int anchorCount = 0;
    public static int trackLinks = 1;
    /**
     * Per-level physics settings, written by setupLevel and read in applyForces and
     * resolveCollision.
     */
    public static int gravity;
    public static int anchorPull;
    public static int drift;
    /**
     * baseRadius is the anchor radius and radius the agent radius. rebuildGrid adds the two to
     * size its cells.
     */
    public static byte baseRadius;
    public static byte radius;

    /**
     * allocateArrays must run first, because clear calls linkSet.clear and needs the LinkSet that
     * allocateArrays creates.
     */
    public World() {
        allocateArrays();
        clear(null);
    }

    public final void allocateArrays() {
        // With a capacity of 1, the first add fills the only slot and the second add calls grow,
        // giving a capacity of 257.
        entityCapacity = 1;
        entities = new Agent[entityCapacity];
        linkSet = new LinkSet();
    }

    public final void clear(Agent agentOwner) {
        // Resets only the count and the links. Agent objects stay in the array so the add methods
        // can reuse them.
        owner = agentOwner;
        entityCount = 0;
        linkSet.clear();
    }

    public final void init() {
        clear(null);
    }

    public final Agent addAgent(Agent source) {
        // Grows before writing, so entities[entityCount] is always a valid index below.
        if (entityCount >= entityCapacity) {
            grow();
        }
        // A null slot has never held an agent, so a new one is built from source. Otherwise the
        // pooled object is reset from source.
        if (entities[entityCount] == null) {
            current = new Agent(source);
            entities[entityCount++] = current;
        } else {
            current = entities[entityCount++];
            current.reset(source);
        }
        return current;
    }

    public final void drawAll() {
        // Agents read Agent.world during draw and move, so it is set before either runs.
        Agent.world = this;
        if (Shoals.extraSteps != 0) {
            if (entityCount > 0) {
                drawAgents();
            }
            // With extraSteps n, agents are drawn once, then moved, linked and collided n + 1
            // times, finished once, and finally collided another n + 1 times.
            for (int step = 0; step <= Shoals.extraSteps; step++) {
                if (!Shoals.paused) {
                    if (entityCount > 0) {
                        moveAgents();
                    }
                    if (Shoals.linkTracking) {
                        linkSet.drawLinks();
                    }
                    if (Shoals.collisions) {
                        collideAllPairs();
                    }
                }
            }
            if (entityCount > 0) {
                finishDraw();
            }
            for (int step = 0; step <= Shoals.extraSteps; step++) {
                if (!Shoals.paused && Shoals.collisions) {
                    collideAllPairs();
                }
            }
            return;
        }
        // Without extra steps, each agent is drawn, moved, collided against the bodies after it,
        // and finished in turn, working from the last index down. Whole-set link drawing and
        // all-pairs collision then follow.
        if (entityCount > 0) {
            for (k = entityCount; --k >= 0; ) {
                current = entities[k];
                Display.penToBackground();
                current.draw();
                if (!Shoals.paused) {
                    current.move();
                    // current meets each body after it, numbered as in collideAllPairs
                    for (j = k + 1; j < entityCount + anchorCount; j++) {
                        selectOther();
                        handleCollision();
                    }
                }
                current.finish();
            }
        }
        if (Shoals.linkTracking) {
            linkSet.drawLinks();
        }
        if (!Shoals.paused && Shoals.collisions) {
            collideAllPairs();
        }
    }

    public final void redraw() {
        drawAgents();
    }

    /**
     * Same pooling as addAgent, but the agent is placed at the origin and given a fresh random int
     * from rng.
     */
    public final Agent addDefaultAgent() {
        if (entityCount >= entityCapacity) {
            grow();
        }
        if (entities[entityCount] == null) {
            current = new Agent(0, 0, rng.nextInt());
            entities[entityCount++] = current;
        } else {
            current = entities[entityCount++];
            current.reset(0, 0, rng.nextInt());
        }
        return current;
    }

    /**
     * agentSize is passed as both dimensions to setSize. kind and flags are set after reset, so a
     * reused object does not keep its old values.
     */
    public final Agent spawnAgent(int x, int y, char agentKind, byte agentSize,
                            byte weight, int agentFlags) {
        if (entityCount >= entityCapacity) {
            grow();
        }
        if (entities[entityCount] == null) {
            current = new Agent(x, y, rng.nextInt());
            entities[entityCount++] = current;
        } else {
            current = entities[entityCount++];
            current.reset(x, y, rng.nextInt());
        }
        current.kind = agentKind;
        current.flags = agentFlags;
        current.setSize(agentSize, agentSize);
        current.setWeight(weight);
        return current;
    }

    public final void grow() {
        // Copies every old slot, including pooled objects beyond entityCount, so they can still be
        // reused after growing.
        grownEntities = new Agent[entityCapacity + growStep];
        for (i = entityCapacity; --i >= 0; ) {
            grownEntities[i] = entities[i];
        }

        entities = grownEntities;
        entityCapacity += growStep;
    }

    public final int indexOf(Agent target) {
        // Searches from the last live slot down. A body that is absent, or sits at or beyond
        // entityCount, gives -1 and a log line.
        i = entityCount;
        do {
            if (--i < 0) {
                log("Entity not found...");
                return -1;
            }
        } while (entities[i] != target);
        return i;
    }

    public final void handleCollision() {
        resolveCollision();
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    public World(int ignored) {
        this();
    }

    // ================================================================
    // Level content
    // ================================================================

    public final void resetWorld() {
        // Unlike clear, this drops the pooled agents and every anchor by replacing both arrays.
        // anchorCount is zeroed first, so anchors becomes an empty array.
        entityCapacity = 1;
        entityCount = 0;
        anchorCount = 0;
        Agent.resetStatic();
        entities = new Agent[entityCapacity];
        anchors = new Anchor[anchorCount];
    }

    public final void setupLevel() {
        clear(null);
        resetWorld();

        // The simple mode has no gravity and no anchor pull, and allows shorter and fewer links
        // than the other mode.
        if (Shoals.simple) {
            targetAgents = 600;
            targetAnchors = 1;
            gravity = 0;
            anchorPull = 0;
            drift = 0;
            pushVal = 640;
            baseRadius = 30;
            Agent.maxLinkLength = 1600;
            Agent.maxLinkCount = 5;
        } else {
            // targetAgents is not set here, so it keeps whatever value it had before.
            targetAnchors = 1;
            gravity = 51200;
            anchorPull = 80;
            baseRadius = 48;
            drift = 0;
            pushVal = 640;
            Agent.maxLinkLength = 16000;
            Agent.maxLinkCount = 10;
        }

        // The same level text is drawn three times, offset by 0, 200 and 400 whole units on both
        // axes. Each offset is shifted into fixed point.
        Painter.drawText(levelData(), Shoals.font, 0, 0, 0x100);
        Painter.drawTextAt(levelData(), Shoals.font, 200 << fixedShift,
                200 << fixedShift, 0x100);
        Painter.drawTextAt(levelData(), Shoals.font, 400 << fixedShift,
                400 << fixedShift, 0x100);

        // Always exactly one anchor, at a random whole-unit position inside Bounds and shifted
        // into fixed point.
        anchorCount = 1;
        anchors = new Anchor[anchorCount];
        for (i = 0; i < anchorCount; i++) {
            anchors[i] = new Anchor(rng.nextInt(Bounds.width) << fixedShift, rng.
                    nextInt(Bounds.height) << fixedShift, rng.nextInt());
            anchors[i].flags |= 0x1800000;
        }

        radius = levelRadius();
        // Five starting agents share the level radius, weight 16 and the same flags. 51200 is 200
        // << 8 and 76800 is 300 << 8, so they stand 200 and 300 units along each axis. Their
        // velocities of 1024 and 2048 are 4 and 8 whole units.
        current = spawnAgent(0, 0, '\u01ff', radius, (byte) 16, 25231360);
        current.velX = 1024;
        current.velY = 1024;

        current = spawnAgent(51200, 0, '?', radius, (byte) 16, 25231360);
        current.velY = 2048;

        current = spawnAgent(76800, 0, '\u01fb', radius, (byte) 16, 25231360);
        current.velY = 2048;

        current = spawnAgent(0, 51200, '?', radius, (byte) 16, 25231360);
        current.velX = 2048;

        current = spawnAgent(0, 76800, '\u01fb', radius, (byte) 16, 25231360);
        current.velX = 2048;
    }

    public final String levelData() {
        // Each level's text gives its agents a D: value equal to what levelRadius returns for that
        // level. Any other level gets a single space.
        switch (Shoals.level) {
            case 0:
                return "Creature Key_Node:0 Data:0 Agent X:65814 Y:52932 D:39 C:63 Agent X:98858 Y:55333 D:39 Agent X:72149 Y:61119 D:39 C:63 Agent X:43743 Y:67148 D:39 Agent X:35995 Y:58383 D:39 Agent X:102881 Y:65995 D:39 Agent X:63486 Y:62586 D:39 C:507 Agent X:76904 Y:52931 D:39 C:507 Agent X:92224 Y:63454 D:39 C:63 Agent X:81959 Y:62722 D:39 C:507 Agent X:87818 Y:54102 D:39 C:63 Agent X:60201 Y:44441 D:39 C:63 Agent X:52976 Y:63615 D:39 C:63 Agent X:56550 Y:55001 D:39 C:507 Agent X:45726 Y:56285 D:39 C:63 Agent X:93322 Y:45408 D:39 Agent X:54309 Y:35724 D:39 C:63 Agent X:23422 Y:42470 D:39 Agent X:29796 Y:50430 D:39 Agent X:87424 Y:35541 D:39 Agent X:42660 Y:35585 D:39 C:507 Agent X:71187 Y:44452 D:39 C:507 Agent X:76528 Y:35443 D:39 C:63 Agent X:65670 Y:35494 D:39 C:507 Agent X:82364 Y:44416 D:39 C:63 Agent X:39818 Y:47863 D:39 C:63 Agent X:33370 Y:39748 D:39 C:63 Agent X:50348 Y:46344 D:39 C:507 Link One:24 Two:7 ULL:40 E:160 C:511 Link One:7 Two:2 ULL:40 E:160 C:511 Link One:6 Two:0 ULL:40 E:160 C:511 Link One:0 Two:21 ULL:40 E:160 C:511 Link One:21 Two:22 ULL:40 E:160 C:511 Link One:23 Two:11 ULL:40 E:160 C:511 Link One:11 Two:13 ULL:40 E:160 C:511 Link One:13 Two:12 ULL:40 E:160 C:511 Link One:3 Two:14 ULL:40 E:160 C:511 Link One:14 Two:27 ULL:40 E:160 C:511 Link One:27 Two:16 ULL:40 E:160 C:511 Link One:20 Two:25 ULL:40 E:160 C:511 Link One:25 Two:4 ULL:40 E:160 C:511 Link One:18 Two:26 ULL:40 E:160 C:511 Link One:26 Two:17 ULL:40 E:160 C:511 Link One:17 Two:18 ULL:40 E:160 C:511 Link One:18 Two:25 ULL:40 E:160 C:511 Link One:10 Two:24 ULL:40 E:160 C:511 Link One:13 Two:27 ULL:40 E:160 C:511 Link One:7 Two:21 ULL:40 E:160 C:511 Link One:11 Two:0 ULL:40 E:160 C:511 Link One:5 Two:1 ULL:40 E:160 C:511 Link One:1 Two:10 ULL:40 E:160 C:511 Link One:1 Two:15 ULL:40 E:160 C:511 Link One:1 Two:8 ULL:40 E:160 C:511 Link One:15 Two:10 ULL:40 E:160 C:511 Link One:10 Two:9 ULL:40 E:160 C:511 Link One:19 Two:24 ULL:40 E:160 C:511 Link One:3 Two:4 ULL:40 E:160 C:511 Link One:4 Two:14 ULL:40 E:160 C:511 Link One:15 Two:24 ULL:40 E:160 C:511 Link One:24 Two:22 ULL:40 E:160 C:511 Link One:15 Two:19 ULL:40 E:160 C:511 Link One:19 Two:22 ULL:40 E:160 C:511 Link One:22 Two:23 ULL:40 E:160 C:511 Link One:23 Two:21 ULL:40 E:160 C:511 Link One:24 Two:21 ULL:40 E:160 C:511 Link One:21 Two:11 ULL:40 E:160 C:511 Link One:11 Two:16 ULL:40 E:160 C:511 Link One:23 Two:16 ULL:40 E:160 C:511 Link One:16 Two:20 ULL:40 E:160 C:511 Link One:20 Two:27 ULL:40 E:160 C:511 Link One:27 Two:11 ULL:40 E:160 C:511 Link One:27 Two:25 ULL:40 E:160 C:511 Link One:25 Two:26 ULL:40 E:160 C:511 Link One:26 Two:20 ULL:40 E:160 C:511 Link One:25 Two:14 ULL:40 E:160 C:511 Link One:10 Two:8 ULL:40 E:160 C:511 Link One:18 Two:4 ULL:40 E:160 C:511 Link One:5 Two:8 ULL:40 E:160 C:511 Link One:8 Two:9 ULL:40 E:160 C:511 Link One:9 Two:7 ULL:40 E:160 C:511 Link One:10 Two:7 ULL:40 E:160 C:511 Link One:7 Two:0 ULL:40 E:160 C:511 Link One:0 Two:2 ULL:40 E:160 C:511 Link One:9 Two:2 ULL:40 E:160 C:511 Link One:2 Two:6 ULL:40 E:160 C:511 Link One:6 Two:13 ULL:40 E:160 C:511 Link One:13 Two:0 ULL:40 E:160 C:511 Link One:13 Two:14 ULL:40 E:160 C:511 Link One:14 Two:12 ULL:40 E:160 C:511 Link One:12 Two:6 ULL:40 E:160 C:511 Link One:12 Two:3 ULL:40 E:160 C:511 ";
            case 1:
                return "Creature Key_Node:0 Data:0 Agent X:49526 Y:42870 D:29 C:507 Agent X:24454 Y:15651 D:29 Agent X:56529 Y:47191 D:29 C:63 Agent X:22079 Y:23336 D:29 Agent X:57916 Y:31620 D:29 C:63 Agent X:64230 Y:44711 D:29 Agent X:21359 Y:31897 D:29 Agent X:47776 Y:51038 D:29 C:507 Agent X:55033 Y:55284 D:29 C:63 Agent X:42051 Y:37661 D:29 C:507 Agent X:41321 Y:45814 D:29 C:507 Agent X:44146 Y:21630 D:29 C:507 Agent X:43935 Y:29681 D:29 C:507 Agent X:35076 Y:42527 D:29 C:63 Agent X:61080 Y:60584 D:29 Agent X:28840 Y:28481 D:29 C:63 Agent X:51175 Y:26809 D:29 C:507 Agent X:63098 Y:53542 D:29 Agent X:31535 Y:12239 D:29 C:63 Agent X:64936 Y:36066 D:29 Agent X:30235 Y:19773 D:29 C:63 Agent X:24770 Y:7542 D:29 Agent X:35659 Y:33353 D:29 C:63 Agent X:36675 Y:24663 D:29 C:63 Agent X:28284 Y:36677 D:29 C:63 Agent X:56601 Y:40444 D:29 C:63 Agent X:50795 Y:34337 D:29 C:507 Agent X:38156 Y:17524 D:29 C:63 Link One:16 Two:26 ULL:30 E:160 C:511 Link One:26 Two:0 ULL:30 E:160 C:511 Link One:22 Two:9 ULL:30 E:160 C:511 Link One:12 Two:22 ULL:30 E:160 C:511 Link One:26 Two:4 ULL:30 E:160 C:511 Link One:26 Two:12 ULL:30 E:160 C:511 Link One:16 Two:12 ULL:30 E:160 C:511 Link One:15 Two:24 ULL:30 E:160 C:511 Link One:0 Two:9 ULL:30 E:160 C:507 Link One:13 Two:22 ULL:30 E:160 C:63 Link One:19 Two:5 ULL:30 E:160 C:511 Link One:23 Two:12 ULL:30 E:160 C:511 Link One:1 Two:3 ULL:30 E:160 C:511 Link One:19 Two:25 ULL:30 E:160 C:511 Link One:3 Two:6 ULL:30 E:160 C:511 Link One:15 Two:23 ULL:30 E:160 C:511 Link One:1 Two:18 ULL:30 E:160 C:511 Link One:5 Two:25 ULL:30 E:160 C:511 Link One:17 Two:2 ULL:30 E:160 C:511 Link One:22 Two:24 ULL:30 E:160 C:511 Link One:18 Two:27 ULL:30 E:160 C:63 Link One:6 Two:24 ULL:30 E:160 C:511 Link One:9 Two:12 ULL:30 E:160 C:511 Link One:12 Two:11 ULL:30 E:160 C:511 Link One:27 Two:23 ULL:30 E:160 C:511 Link One:26 Two:25 ULL:30 E:160 C:511 Link One:25 Two:4 ULL:30 E:160 C:511 Link One:20 Two:23 ULL:30 E:160 C:511 Link One:8 Two:14 ULL:30 E:160 C:511 Link One:2 Two:8 ULL:30 E:160 C:511 Link One:3 Two:15 ULL:30 E:160 C:511 Link One:8 Two:7 ULL:30 E:160 C:511 Link One:15 Two:22 ULL:30 E:160 C:511 Link One:2 Two:5 ULL:30 E:160 C:511 Link One:13 Two:9 ULL:30 E:160 C:511 Link One:21 Two:1 ULL:30 E:160 C:511 Link One:1 Two:20 ULL:30 E:160 C:511 Link One:27 Two:11 ULL:30 E:160 C:511 Link One:17 Two:8 ULL:30 E:160 C:511 Link One:14 Two:17 ULL:30 E:160 C:511 Link One:9 Two:10 ULL:30 E:160 C:511 Link One:2 Two:25 ULL:30 E:160 C:511 Link One:25 Two:0 ULL:30 E:160 C:511 Link One:23 Two:11 ULL:30 E:160 C:511 Link One:11 Two:16 ULL:30 E:160 C:511 Link One:20 Two:18 ULL:30 E:160 C:511 Link One:17 Two:5 ULL:30 E:160 C:511 Link One:3 Two:20 ULL:30 E:160 C:511 Link One:24 Two:13 ULL:30 E:160 C:511 Link One:20 Two:27 ULL:30 E:160 C:511 Link One:21 Two:18 ULL:30 E:160 C:511 Link One:9 Two:26 ULL:30 E:160 C:511 Link One:0 Two:10 ULL:30 E:160 C:507 Link One:4 Two:16 ULL:30 E:160 C:511 Link One:20 Two:15 ULL:30 E:160 C:511 Link One:13 Two:10 ULL:30 E:160 C:511 Link One:23 Two:22 ULL:30 E:160 C:511 Link One:10 Two:7 ULL:30 E:160 C:507 Link One:4 Two:19 ULL:30 E:160 C:511 Link One:7 Two:0 ULL:30 E:160 C:511 Link One:6 Two:15 ULL:30 E:160 C:511 Link One:7 Two:2 ULL:30 E:160 C:511 Link One:0 Two:2 ULL:30 E:160 C:511 ";
            case 2:
                return "Creature Key_Node:0 Data:0  Agent X:44233 Y:27473 D:21 C:507 Agent X:39489 Y:33883 D:21 C:507 Agent X:34544 Y:21404 D:21 C:507 Agent X:16810 Y:46883 D:21 Agent X:28229 Y:20413 D:21 C:63 Agent X:29655 Y:48753 D:21 Agent X:33835 Y:32662 D:21 C:63 Agent X:31351 Y:26515 D:21 C:63 Agent X:24360 Y:36464 D:21 C:63 Agent X:29327 Y:37449 D:21 C:63 Agent X:44386 Y:15647 D:21 Agent X:35709 Y:38604 D:21 C:63 Agent X:25593 Y:42751 D:21 C:507 Agent X:33258 Y:16003 D:21 Agent X:18032 Y:36010 D:21 C:63 Agent X:25141 Y:25493 D:21 C:507 Agent X:14156 Y:40844 D:21 C:63 Agent X:31824 Y:42775 D:21 C:63 Agent X:47340 Y:22176 D:21 C:63 Agent X:40688 Y:22023 D:21 C:507 Agent X:21083 Y:31493 D:21 C:507 Agent X:22681 Y:47814 D:21 Agent X:11020 Y:45769 D:21 Agent X:38664 Y:16746 D:21 Agent X:20720 Y:42347 D:21 C:507 Agent X:37743 Y:27378 D:21 C:63 Agent X:49822 Y:16285 D:21 Agent X:27282 Y:31343 D:21 C:63 Link One:18 Two:0 ULL:22 E:160 C:511 Link One:16 Two:14 ULL:22 E:160 C:63 Link One:20 Two:15 ULL:22 E:160 C:511 Link One:26 Two:10 ULL:22 E:160 C:511 Link One:5 Two:17 ULL:22 E:160 C:511 Link One:27 Two:20 ULL:22 E:160 C:511 Link One:12 Two:9 ULL:22 E:160 C:511 Link One:3 Two:24 ULL:22 E:160 C:511 Link One:24 Two:16 ULL:22 E:160 C:511 Link One:6 Two:1 ULL:22 E:160 C:511 Link One:27 Two:9 ULL:22 E:160 C:511 Link One:14 Two:8 ULL:22 E:160 C:511 Link One:25 Two:6 ULL:22 E:160 C:507 Link One:15 Two:7 ULL:22 E:160 C:511 Link One:12 Two:17 ULL:22 E:160 C:511 Link One:2 Two:4 ULL:22 E:160 C:511 Link One:11 Two:9 ULL:22 E:160 C:63 Link One:7 Two:4 ULL:22 E:160 C:511 Link One:25 Two:1 ULL:22 E:160 C:507 Link One:19 Two:2 ULL:22 E:160 C:511 Link One:12 Two:8 ULL:22 E:160 C:511 Link One:14 Two:20 ULL:22 E:160 C:511 Link One:10 Two:23 ULL:22 E:160 C:511 Link One:7 Two:2 ULL:22 E:160 C:511 Link One:3 Two:16 ULL:22 E:160 C:511 Link One:6 Two:27 ULL:22 E:160 C:511 Link One:7 Two:25 ULL:22 E:160 C:511 Link One:8 Two:27 ULL:22 E:160 C:511 Link One:0 Two:19 ULL:22 E:160 C:511 Link One:4 Two:15 ULL:22 E:160 C:511 Link One:24 Two:8 ULL:22 E:160 C:511 Link One:1 Two:0 ULL:22 E:160 C:507 Link One:2 Two:25 ULL:22 E:160 C:511 Link One:24 Two:12 ULL:22 E:160 C:511 Link One:21 Two:24 ULL:22 E:160 C:511 Link One:13 Two:23 ULL:22 E:160 C:511 Link One:3 Two:21 ULL:22 E:160 C:511 Link One:10 Two:19 ULL:22 E:160 C:511 Link One:22 Two:16 ULL:22 E:160 C:511 Link One:25 Two:19 ULL:22 E:160 C:511 Link One:17 Two:11 ULL:22 E:160 C:511 Link One:11 Two:1 ULL:22 E:160 C:511 Link One:7 Two:27 ULL:22 E:160 C:511 Link One:9 Two:17 ULL:22 E:160 C:511 Link One:19 Two:23 ULL:22 E:160 C:511 Link One:13 Two:2 ULL:22 E:160 C:511 Link One:6 Two:7 ULL:22 E:160 C:511 Link One:21 Two:5 ULL:22 E:160 C:511 Link One:10 Two:18 ULL:22 E:160 C:511 Link One:23 Two:2 ULL:22 E:160 C:511 Link One:15 Two:27 ULL:22 E:160 C:511 Link One:24 Two:14 ULL:22 E:160 C:511 Link One:21 Two:12 ULL:22 E:160 C:511 Link One:11 Two:6 ULL:22 E:160 C:511 Link One:18 Two:26 ULL:22 E:160 C:511 Link One:22 Two:3 ULL:22 E:160 C:511 Link One:8 Two:20 ULL:22 E:160 C:511 Link One:4 Two:13 ULL:22 E:160 C:511 Link One:9 Two:6 ULL:22 E:160 C:511 Link One:0 Two:25 ULL:22 E:160 C:511 Link One:19 Two:18 ULL:22 E:160 C:511 Link One:5 Two:12 ULL:22 E:160 C:511 Link One:8 Two:9 ULL:22 E:160 C:511 ";
            default:
                return " ";
        }
    }

    public final byte levelRadius() {
        // Used by setupLevel as the agent radius. Levels 0, 1 and 2 give 39, 29 and 21, and any
        // other level gives 20.
        switch (Shoals.level) {
            case 0:
                return 39;

            case 1:
                return 29;

            case 2:
                return 21;

            default:
                return 20;
        }
    }

    public final void drawBackdrop() {
        // The last argument falls between 0x80 and 0xFF, because nextInt(0x80) yields 0 to 127.
        Painter.drawTextAt(levelData(), Shoals.font, 0, 0, 0x80
                + rng.nextInt(0x80));
    }

    // ================================================================
    // Spatial grid
    // ================================================================

    public final void simulate() {
        // Each frame runs draw, then move (unless paused), then the end of link tracking, then
        // forces, then finish, and finally collisions. applyForces runs only when not paused.
        if (Shoals.linkTracking && trackLinks > 0) {
            // Link tracking is bracketed around the draw and move of bodies: beginTrack and
            // beginDraw before, endTrack after.
            linkSet.beginTrack();
            linkSet.beginDraw();
        }

        if (anchorCount > 0) {
            drawAnchors();
            if (!Shoals.paused) {
                moveAnchors();
            }
        }
        if (entityCount > 0) {
            drawAgents();
            if (!Shoals.paused) {
                moveAgents();
            }
        }

        if (Shoals.linkTracking && trackLinks > 0) {
            linkSet.endTrack();
        }

        if (!Shoals.paused) {
            applyForces();
        }

        if (anchorCount > 0) {
            finishAnchors();
        }
        if (entityCount > 0) {
            finishDraw();
        }

        if (Shoals.collisions && !Shoals.paused) {
            collideNeighbors();
        }
    }

    public final void stepPhysics() {
        Agent.world = this;
        // With extra steps, agents run their move, link drawing, forces and collision steps
        // extraSteps + 1 times between one draw and one finish. Anchors then get their own draw,
        // extraSteps + 1 move and collision steps, and one finish.
        if (Shoals.extraSteps != 0) {
            if (entityCount > 0) {
                drawAgents();
            }
            for (int step = 0; step <= Shoals.extraSteps; step++) {
                if (!Shoals.paused) {
                    if (entityCount > 0) {
                        moveAgents();
                    }
                    if (Shoals.linkTracking && trackLinks > 0) {
                        linkSet.drawLinks();
                    }
                    applyForces();
                    if (Shoals.collisions) {
                        collideNeighbors();
                    }
                }
            }
            if (entityCount > 0) {
                finishDraw();
            }

            if (anchorCount > 0) {
                drawAnchors();
            }
            for (int step = 0; step <= Shoals.extraSteps; step++) {
                if (!Shoals.paused) {
                    if (anchorCount > 0) {
                        moveAnchors();
                    }
                    if (Shoals.collisions) {
                        collideNeighbors();
                    }
                }
            }
            if (anchorCount > 0) {
                finishAnchors();
            }
        } else {
            if (entityCount > 0) {

                // Only draw modes 1 and 3 call Display.penToBackground for each agent; the other
                // modes draw without it.
                if (Shoals.drawMode == 1 || Shoals.drawMode == 3) {
                    for (k = entityCount; --k >= 0; ) {
                        Display.penToBackground();
                        entities[k].draw();
                        if (!Shoals.paused) {
                            entities[k].move();
                        }
                        entities[k].finish();
                    }
                } else if (Shoals.drawMode == 5) {
                    for (k = entityCount; --k >= 0; ) {
                        entities[k].draw();
                        if (!Shoals.paused) {
                            entities[k].move();
                        }
                        entities[k].finish();
                    }
                } else {
                    for (k = entityCount; --k >= 0; ) {
                        entities[k].draw();
                        if (!Shoals.paused) {
                            entities[k].move();
                        }
                        entities[k].finish();
                    }
                }
            }
            // Anchors are drawn, moved and finished one at a time, and each first calls
            // Display.penToBackground, whatever the draw mode.
            if (anchorCount > 0) {
                for (k = anchorCount; --k >= 0; ) {
                    Display.penToBackground();
                    anchors[k].draw();
                    if (!Shoals.paused) {
                        anchors[k].move();
                    }
                    anchors[k].finish();
                }
            }
            if (Shoals.linkTracking && trackLinks > 0) {
                linkSet.drawLinks();
            }
            // Forces and collisions run once per frame, after every body has finished.
            if (!Shoals.paused) {
                applyForces();
                if (Shoals.collisions) {
                    collideNeighbors();
                }
            }
        }
    }

    public final void collideAllPairs() {
        // Visits each unordered pair of the combined sequence once, with i < j. For example, 600
        // agents and 1 anchor give 601 × 600 / 2 = 180300 calls.
        for (i = 0; i < entityCount + anchorCount - 1; i++) {
            selectCurrent();
            for (j = i + 1; j < entityCount + anchorCount; j++) {
                selectOther();
                resolveCollision();
            }
        }
    }

    // checks each body against later members of its own cell and the
    // left and upper neighbouring cells
    public final void collideNeighbors() {
        if (!Shoals.bruteForce) {
            // Cell membership must be current before any bucket is read.
            updateCells();
            for (i = 0; i < entityCount + anchorCount; i++) {
                selectCurrent();
                bx = current.gridX;
                by = current.gridY;
                bucket = SpatialGrid.cells[bx][by];
                // Starting just after current's own position pairs each two members of a cell only
                // once.
                temp = bucket.indexOf(current) + 1;
                if (temp < bucket.size) {
                    for (j = temp; j < bucket.size; j++) {
                        other = bucket.members[j];
                        resolveCollision();
                    }
                }
                // Only the left column and the cell above are checked. The right, lower-right and
                // lower neighbours are covered when the body in that cell becomes current, so each
                // pair of adjacent cells is visited from one side only.
                if (bx > 0) {
                    bucket = SpatialGrid.cells[bx - 1][by];
                    for (j = 0; j < bucket.size; j++) {
                        other = bucket.members[j];
                        resolveCollision();
                    }
                    if (by > 0) {
                        bucket = SpatialGrid.cells[bx - 1][by - 1];
                        for (j = 0; j < bucket.size; j++) {
                            other = bucket.members[j];
                            resolveCollision();
                        }
                    }

                    if (by < SpatialGrid.rows - 1) {
                        bucket = SpatialGrid.cells[bx - 1][by + 1];
                        for (j = 0; j < bucket.size; j++) {
                            other = bucket.members[j];
                            resolveCollision();
                        }
                    }
                }
                if (by > 0) {
                    bucket = SpatialGrid.cells[bx][by - 1];
                    for (j = 0; j < bucket.size; j++) {
                        other = bucket.members[j];
                        resolveCollision();
                    }
                }
            }
        } else {
            collideAllPairs();
        }
    }

    public final void selectCurrent() {
        // Maps the combined index i to an agent when below entityCount, or else to anchors[i -
        // entityCount]. selectOther does the same for j.
        if (i < entityCount) {
            current = entities[i];
        } else {
            current = anchors[i - entityCount];
        }
    }

    public final void selectOther() {
        if (j < entityCount) {
            other = entities[j];
        } else {
            other = anchors[j - entityCount];
        }
    }

    public final void updateCells() {
        for (i = 0; i < entityCount + anchorCount; i++) {
            selectCurrent();
            // The cell is the position shifted right by the grid shift. With a shift of 15, a posX
            // of 40000 falls in column 1.
            bx = current.posX >>> SpatialGrid.shift;
            by = current.posY >>> SpatialGrid.shift;
            if (bx < 0) {
                bx = 0;
            }
            if (by < 0) {
                by = 0;
            }

            // Only bodies whose cell changed are moved in the grid. After invalidateCells every
            // body reads -1 here, so each one is inserted again on the next pass.
            if (current.gridX != bx || current.gridY != by) {
                SpatialGrid.insert(bx, by, current);
                SpatialGrid.remove(current.gridX, current.gridY, current);
                current.gridX = bx;
                current.gridY = by;
            }
        }
    }

    // ================================================================
    // Force application
    // ================================================================

    public final void applyForces() {
        // In the non-simple mode, each agent's angle points it towards the first anchor, with
        // random jitter from directionBucket, and gravity is applied. drift is added to velY in
        // both modes.
        if (entityCount > 0) {
            for (i = 0; i < entityCount; i++) {
                current = entities[i];
                if (!Shoals.simple) {
                    if (anchorCount > 0) {
                        j = 0;
                        // The offset is agent minus anchor, so directionBucket receives the
                        // direction from the anchor to the agent.
                        current.angle = (byte) (directionBucket(current.posX - anchors[j].posX,
                                current.posY - anchors[j].posY) + Agent.angleBase);
                        current.applyGravity(gravity);
                    }
                }
                current.velY += drift;
            }
        }

        if (Shoals.simple || anchorCount <= 0) {
            return;
        }

        // anchors are pulled towards the centre of the area
        for (j = 0; j < anchorCount; j++) {
            // The pull is a fixed step of anchorPull per axis, whatever the distance. An anchor
            // exactly on a centre line gets no pull on that axis.
            if (anchors[j].posX < Bounds.centerX) {
                anchors[j].velX += anchorPull;
            } else if (anchors[j].posX > Bounds.centerX) {
                anchors[j].velX -= anchorPull;
            }
            if (anchors[j].posY < Bounds.centerY) {
                anchors[j].velY += anchorPull;
            } else if (anchors[j].posY > Bounds.centerY) {
                anchors[j].velY -= anchorPull;
            }
            anchors[j].velY += drift;
        }
    }

    public final byte directionBucket(int dx, int dy) {
        // Each branch returns a sector base (0, 4, ..., 28) plus (temp & 3) + (temp >>> 31), a
        // jitter from 0 to 4. For example, dx = 3 and dy = -10 reach the dx >= 0, dy < 0 branch,
        // and 3 < 10 picks base 8, so the result is 8 to 12.
        temp = rng.nextInt();
        if (dx < 0 && dy < 0) {
            if (dx < dy) {
                return (byte) ((temp & 3) + (temp >>> 31));
            } else {
                return (byte) ((temp & 3) + (temp >>> 31) + 4);
            }
        } else if (dx < 0 && dy >= 0) {
            if (-dx < dy) {
                return (byte) ((temp & 3) + (temp >>> 31) + 24);
            } else {
                // Base 28 plus jitter can reach 32, so this sector alone is masked with
                // Agent.angleMask.
                return (byte) (((temp & 3) + (temp >>> 31) + 28) & Agent.angleMask);
            }
        } else if (dx >= 0 && dy < 0) {
            if (dx < -dy) {
                return (byte) ((temp & 3) + (temp >>> 31) + 8);
            } else {
                return (byte) ((temp & 3) + (temp >>> 31) + 12);
            }
        } else {
            if (dx > dy) {
                return (byte) ((temp & 3) + (temp >>> 31) + 16);
            } else {
                return (byte) ((temp & 3) + (temp >>> 31) + 20);
            }
        }
    }

    // ================================================================
    // Collision resolution
    // ================================================================

    /**
     * Pushes `current` and `other` apart when they overlap and approach
     * each other, bonding and linking them where their state allows.
     */
    public final void resolveCollision() {
        // The tests go from cheapest to dearest: per-axis bounds, a combined bound, then the
        // squared distance in whole units. Only a pair that passes all three reaches the square
        // root.
        radiiSum = current.radius + other.radius;
        limit = radiiSum << fixedShift;
        temp = current.posX - other.posX;
        absX = (temp < 0) ? -temp : temp;
        if (absX >= limit) return;

        diffY = current.posY - other.posY;
        absY = (diffY < 0) ? -diffY : diffY;
        if (absY >= limit) return;

        // Rejects the corners of the square where absX + absY >= 1.5 × limit. With limit 15360,
        // absX = absY = 12000 gives 23040 - 12000 = 11040 <= 12000, so the pair is skipped.
        if (limit + (limit >> 1) - absX <= absY) return;

        partX = absX >> fixedShift;
        partY = absY >> fixedShift;
        distSq = partX * partX + partY * partY;

        maxDistSq = radiiSum * radiiSum;
        // The whole-unit parts are truncated, so a pair can pass the fixed-point tests above and
        // still be rejected here.
        if (distSq >= maxDistSq) return;

        // Adding 1 keeps the square root's argument at least 1 when the two centres share a
        // whole-unit position.
        distSq = MathUtil.sqrt(1 + distSq);

        // A fixed-point difference divided by a whole-unit distance gives a direction of about 256
        // per unit length. An offset of 12800 (50 units) over a distance of about 50 gives dirX of
        // about 256.
        dirX = temp / distSq;
        dirY = diffY / distSq;

        partX = current.velX - other.velX;
        partY = current.velY - other.velY;

        // The negated relative velocity along the direction. It is positive only when the bodies
        // approach, so a pair that is already separating returns next.
        impactForce = -(partX * dirX + partY * dirY >> fixedShift);

        if (impactForce <= 0) return;

        // This parses as (radiiSum - distSq) << fixedShift, which is the overlap in fixed units
        // plus pushVal. Radii 30 and 30 at distance 50 give 10 << 8 = 2560, plus 640 = 3200.
        thrust = (radiiSum - distSq << fixedShift) + pushVal;

        // Bonding needs bit 21 on one body, bit 23 clear on the other, and the other's low six
        // flag bits all zero. The first branch is tried first, so when both bodies carry bit 21
        // only the first branch can bond.
        if ((current.flags & 1 << 21) != 0 && (other.flags & 1 << 23) == 0) {
            if ((other.flags & 63) == 0) {
                Bonding.bond(other, current);
            }
        } else if ((other.flags & 1 << 21) != 0 && (current.flags & 1 << 23) == 0
                && (current.flags & 63) == 0) {
            Bonding.bond(current, other);
        }

        if (thrust > maxPush) {
            thrust = maxPush;
        }
        // The push uses the larger of the approach speed and the capped overlap thrust, so a slow
        // approach still separates overlapping bodies.
        if (impactForce < thrust) {
            impactForce = thrust;
        }

        // Degrees are taken before either resolvePair call, so links made by the first call do not
        // change the counts the second call sees.
        degreeA = current.degree();
        degreeB = other.degree();

        if (degreeA > 0 || degreeB > 0) {
            resolvePair(current, other);
            // resolvePair reads degreeA as the degree of its first argument and degreeB as the
            // degree of its second. They are swapped before the reversed call and stay swapped
            // afterwards.
            tempDegree = degreeA;
            degreeA = degreeB;
            degreeB = tempDegree;
            resolvePair(other, current);
        }

        dirX *= impactForce;
        dirY *= impactForce;

        // the lower level receives the larger share of the push
        levelDiff = current.level - other.level;
        // With d = dirX, the two shares are d >> n and (2d - (d >> n)), each shifted right by 9,
        // so together they always give about d >> 8. With current.level one above other.level,
        // current gets 0.5d >> 9 and other 1.5d >> 9. Equal levels split the push evenly. The
        // expression (dirX << 1) - partX >> 9 parses as ((dirX << 1) - partX) >> 9.
        if (levelDiff < 0) {
            partX = dirX >> -levelDiff;
            partY = dirY >> -levelDiff;
            current.velX += (dirX << 1) - partX >> 9;
            current.velY += (dirY << 1) - partY >> 9;
            other.velX -= partX >> 9;
            other.velY -= partY >> 9;
        } else {
            partX = dirX >> levelDiff;
            partY = dirY >> levelDiff;
            current.velX += partX >> 9;
            current.velY += partY >> 9;
            other.velX -= (dirX << 1) - partX >> 9;
            other.velY -= (dirY << 1) - partY >> 9;
        }
    }

    // ---- Link formation ----

    public final void resolvePair(Agent first, Agent second) {
        // Each rule below may call linkPair, and several can match in one call. degreeA and degreeB
        // are the degree snapshots of first and second.
        if (first == null || second == null) {
            return;
        }

        if (first.isBondable() && second.isBondable()
                && degreeA == 0 && second.degree() == 3
                && second.countKind('\u01ff') == 1) {
            linkPair(first, second);
        }

        // Rule for a bondable first body and a movable second body: one with a single link joins
        // when its only neighbour has more than two links and is linked to second, and one with
        // two links joins when the counts and shared neighbours below fit.
        if (first.isBondable() && second.isMovable()) {
            if (degreeA == 1) {
                if (degreeB > 2) {
                    neighbor = first.linkInfo.links[0].otherEnd(first);
                    if (neighbor.isBondable()
                            && neighbor.degree() > 2
                            && neighbor.isLinkedTo(second)) {
                        linkPair(first, second);
                    }
                }
            } else if (degreeA == 2) {
                if (degreeB == 1) {
                    neighbor = second.linkInfo.links[0].otherEnd(second);
                    if (neighbor.degree() == 6 && neighbor.isLinkedTo(first)) {
                        linkPair(first, second);
                    }
                } else if (degreeB == 2 && first.sharesNeighborWith(second)) {
                    linkPair(first, second);
                }
            }
        }

        // A body with one link joins a body with three or four links when its only neighbour has
        // six links and is already linked to the second body.
        if (degreeA == 1 && degreeB > 2 && degreeB < 5) {
            neighbor = first.linkInfo.links[0].otherEnd(first);
            if (neighbor.isLinkedTo(second) && neighbor.degree() == 6) {
                linkPair(first, second);
            }
        }

        // Two movable bodies join when both have two to four links, the second at least three, and
        // they share a common neighbour with six links. A body with no links also joins one of the
        // same kind that has five.
        if (first.isMovable() && second.isMovable()) {
            if (degreeA > 1 && degreeA < 5 && degreeB > 2 && degreeB < 5) {
                neighbor = first.findCommonNeighbor(second);
                if (neighbor != null && neighbor.degree() == 6) {
                    linkPair(first, second);
                }
            }

            if (first.kind == second.kind
                    && degreeA == 0 && degreeB == 5) {
                linkPair(first, second);
            }
        }
    }

    public final void linkPair(Agent first, Agent second) {
        // Bit 16 on either body blocks linking, and an existing link is never added twice. Several
        // rules may match in one resolvePair call, so the last check matters.
        if ((first.flags & (1 << 16)) != 0) return;
        if ((second.flags & (1 << 16)) != 0) return;
        if (first.isLinkedTo(second)) return;
        // The link length is one more than the agent radius, so it follows whatever setAgentRadius
        // last set.
        linkSet.addLink(first, second, radius + 1, 160, 511, 0);
    }

    // ================================================================
    // Agent / anchor picking
    // ================================================================

    public final Agent pickInCell(int px, int py) {
        // Reads the static bucket, which the caller must set first, and returns the first member
        // whose centre lies within its own radius of the point. Overlapping members resolve in
        // bucket order.
        for (i = 0; i < bucket.size; i++) {
            current = bucket.members[i];
            radiiSum = current.radius << fixedShift;
            temp = current.posX - px;
            absX = (temp < 0) ? -temp : temp;
            if (absX >= radiiSum) continue;
            diffY = current.posY - py;
            absY = (diffY < 0) ? -diffY : diffY;
            if (absY >= radiiSum) continue;
            partX = absX >> fixedShift;
            partY = absY >> fixedShift;
            distSq = partX * partX + partY * partY;
            maxDistSq = current.radius * current.radius;
            if (distSq >= maxDistSq) continue;
            return current;
        }
        return null;
    }

    public final Agent pickAgent(int px, int py) {
        if (Shoals.bruteForce) {
            return pickByBruteForce(px, py);
        } else {
            // The cell indices are clamped to the grid, so a point outside it still searches the
            // nearest edge cell.
            bx = px >>> SpatialGrid.shift;
            by = py >>> SpatialGrid.shift;
            if (bx < 0) {
                bx = 0;
            }
            if (bx >= SpatialGrid.cols) {
                bx = SpatialGrid.cols - 1;
            }
            if (by < 0) {
                by = 0;
            }
            if (by >= SpatialGrid.rows) {
                by = SpatialGrid.rows - 1;
            }
            // Searches the point's cell, then the left column, the right column, and finally the
            // cells above and below. Up to nine cells are checked and the first hit wins.
            bucket = SpatialGrid.cells[bx][by];
            current = pickInCell(px, py);
            if (current != null) {
                return current;
            } else {
                if (bx > 0) {
                    bucket = SpatialGrid.cells[bx - 1][by];
                    current = pickInCell(px, py);
                    if (current != null) {
                        return current;
                    }
                    if (by > 0) {
                        bucket = SpatialGrid.cells[bx - 1][by - 1];
                        current = pickInCell(px, py);
                        if (current != null) {
                            return current;
                        }
                    }
                    if (by < SpatialGrid.rows - 1) {
                        bucket = SpatialGrid.cells[bx - 1][by + 1];
                        current = pickInCell(px, py);
                        if (current != null) {
                            return current;
                        }
                    }
                }
                if (bx < SpatialGrid.cols - 1) {
                    bucket = SpatialGrid.cells[bx + 1][by];
                    current = pickInCell(px, py);
                    if (current != null) {
                        return current;
                    }
                    if (by > 0) {
                        bucket = SpatialGrid.cells[bx + 1][by - 1];
                        current = pickInCell(px, py);
                        if (current != null) {
                            return current;
                        }
                    }
                    if (by < SpatialGrid.rows - 1) {
                        bucket = SpatialGrid.cells[bx + 1][by + 1];
                        current = pickInCell(px, py);
                        if (current != null) {
                            return current;
                        }
                    }
                }
                if (by > 0) {
                    bucket = SpatialGrid.cells[bx][by - 1];
                    current = pickInCell(px, py);
                    if (current != null) {
                        return current;
                    }
                }
                if (by < SpatialGrid.rows - 1) {
                    bucket = SpatialGrid.cells[bx][by + 1];
                    current = pickInCell(px, py);
                    if (current != null) {
                        return current;
                    }
                }
            }
        }
        return null;
    }

    public final Agent pickByBruteForce(int px, int py) {
        // The same hit test as pickInCell, over agents first and then anchors, so an agent wins
        // over an anchor at the same spot.
        for (i = 0; i < entityCount + anchorCount; i++) {
            selectCurrent();
            radiiSum = current.radius << fixedShift;
            temp = current.posX - px;
            absX = (temp < 0) ? -temp : temp;
            if (absX >= radiiSum) continue;
            diffY = current.posY - py;
            absY = (diffY < 0) ? -diffY : diffY;
            if (absY >= radiiSum) continue;
            partX = absX >> fixedShift;
            partY = absY >> fixedShift;
            distSq = partX * partX + partY * partY;
            maxDistSq = current.radius * current.radius;
            if (distSq >= maxDistSq) continue;
            return current;
        }
        return null;
    }

    // ================================================================
    // Drawing
    // ================================================================

    public final void finishDraw() {
        // The pen colour is reset to -1 before agents finish.
        Display.penColor = -1;
        for (k = 0; k < entityCount; k++) {
            entities[k].finish();
        }
    }

    public final void drawAgents() {
        // Sets the graphics colour to the background before agents draw.
        Display.graphics.setColor(Display.background);
        for (k = 0; k < entityCount; k++) {
            entities[k].draw();
        }
    }

    public final void moveAgents() {
        Agent.world = this;
        // Moves agents from the last index down, like the per-agent loops in drawAll and
        // stepPhysics.
        for (k = entityCount; --k >= 0; ) {
            entities[k].move();
        }
    }

    public final void finishAnchors() {
        Display.penColor = -1;
        for (k = 0; k < anchorCount; k++) {
            anchors[k].finish();
        }
    }

    public final void moveAnchors() {
        Agent.world = this;
        for (k = anchorCount; --k >= 0; ) {
            anchors[k].move();
        }
    }

    public final void drawAnchors() {
        Display.graphics.setColor(Display.background);
        for (k = 0; k < anchorCount; k++) {
            anchors[k].draw();
        }
    }

    // ================================================================
    // Setters / accessors
    // ================================================================

    public final void setAgentRadius(byte r) {
        // Resizes every live agent. Pooled agents beyond entityCount keep their old size until
        // they are reset. The agent cache is cleared so nothing made at the old size is reused.
        radius = r;
        for (i = 0; i < entityCount; i++) {
            entities[i].setSize(r, r);
        }
        for (i = 0; i < Agent.agentCacheSize; i++) {
            Agent.agentCache[i] = null;
        }
    }

    public final void setAnchorRadius(byte r) {
        baseRadius = r;
        for (k = 0; k < anchorCount; k++) {
            anchors[k].setSize(r, r);
        }
        Agent.anchorCache = null;
    }

    public final void syncAgentCount() {
        // Adds or removes agents one at a time until the count matches, then rebuilds the grid,
        // because rebuildGrid resets every body's cell.
        if (targetAgents != entityCount) {
            while (targetAgents > entityCount) {
                addDefaultAgent();
            }
            while (targetAgents < entityCount) {
                removeLastAgent();
            }
            rebuildGrid();
        }
    }

    public final void syncAnchorCount() {
        if (targetAnchors != anchorCount) {
            while (targetAnchors > anchorCount) {
                addAnchor();
            }
            while (targetAnchors < anchorCount) {
                dropAnchorCount();
            }
            rebuildGrid();
        }
    }

    public final void addAnchor() {
        // Builds a new array one slot longer and copies the previous anchors into it. Anchors
        // dropped earlier by dropAnchorCount lie beyond the copied range and are lost.
        anchorCount++;
        grownAnchors = new Anchor[anchorCount];
        for (i = 0; i < anchorCount - 1; i++) {
            grownAnchors[i] = anchors[i];
        }
        if (anchorCount > 1) {
            // A later anchor starts within 0 to 255 fixed-point steps (under one whole unit) of a
            // random existing anchor, and takes its kind and tag. The first anchor is placed at
            // random inside Bounds.
            i = rng.nextInt(anchorCount - 1);
            dirX = anchors[i].posX + rng.nextInt(0x100);
            dirY = anchors[i].posY + rng.nextInt(0x100);
            grownAnchors[anchorCount - 1] = new Anchor(dirX, dirY, rng.nextInt());
            grownAnchors[anchorCount - 1].kind = anchors[i].kind;
            grownAnchors[anchorCount - 1].setTag(anchors[i].tag);
        } else {
            dirX = rng.nextInt(Bounds.width) << fixedShift;
            dirY = rng.nextInt(Bounds.height) << fixedShift;
            grownAnchors[anchorCount - 1] = new Anchor(dirX, dirY, rng.nextInt());
        }
        anchors = grownAnchors;
    }

    public final void removeLastAgent() {
        if (entityCount > 0) {
            removeAgentAt(entityCount - 1);
        }
    }

    public final boolean removeAgent(Agent agent) {
        // Agents are searched before anchors, and the search uses i, which is why callers loop on
        // another variable.
        for (i = 0; i < entityCount; i++) {
            if (entities[i] == agent) {
                removeAgentAt(i);
                return true;
            }
        }
        for (i = 0; i < anchorCount; i++) {
            if (anchors[i] == agent) {
                removeAnchorAt(i);
                return true;
            }
        }
        return false;
    }

    public final void removeAgentAt(int idx) {
        // The body is drawn and its links are removed while it is still live. It is then swapped
        // with the last live agent, so it lands at index entityCount, where addAgent reuses it.
        // Agent order is not kept.
        current = entities[idx];
        current.draw();
        linkSet.removeLinksOf(current);
        entities[idx] = entities[entityCount - 1];
        entities[--entityCount] = current;
        current.onRemoved();
    }

    public final void removeAnchorAt(int idx) {
        // Same swap-with-last as for agents, so the removed anchor stays in the array just past
        // anchorCount.
        Display.graphics.setColor(Display.background);
        anchors[idx].draw();
        linkSet.removeLinksOf(anchors[idx]);
        tempAnchor = anchors[idx];
        anchors[idx] = anchors[anchorCount - 1];
        anchors[--anchorCount] = tempAnchor;
    }

    // cell size is the smallest power of two, at least 2^12, above the largest pair reach
    public final void rebuildGrid() {
        // + binds tighter than <<, so this is (baseRadius + radius + 4) << 8. With 30 and 39, that
        // gives 73 << 8 = 18688, and the loop stops at i = 15, since 16384 < 18688 <= 32768.
        gridSpan = baseRadius + radius + 4 << fixedShift;
        for (i = 12; gridSpan > 1 << i; ) {
            i++;
        }
        new SpatialGrid(i);
        invalidateCells();
    }

    public final void invalidateCells() {
        // Setting -1 makes every body differ from its computed cell, so the next updateCells
        // inserts each one into the new grid.
        for (i = 0; i < entityCount; i++) {
            entities[i].gridX = -1;
            entities[i].gridY = -1;
        }
        for (i = 0; i < anchorCount; i++) {
            anchors[i].gridX = -1;
            anchors[i].gridY = -1;
        }
    }

    public final void dropAnchorCount() {
        // Only lowers the count. The array keeps its length, and addAnchor later rebuilds it from
        // the first anchorCount - 1 entries.
        anchorCount--;
    }

    // ================================================================
    // Utility
    // ================================================================

    public final int distance(Agent a, Agent b) {
        // Both offsets are shifted to whole units before squaring, so the result is a whole-unit
        // distance. Offsets of 768 and 1024 give 3 and 4, and so the square root of 25.
        j = a.posX - b.posX >> fixedShift;
        temp = a.posY - b.posY >> fixedShift;
        distSq = j * j + temp * temp;
        return MathUtil.sqrt(distSq);
    }

    public final Agent findMarked() {
        // Returns the lowest-indexed live agent with bit 19 set, or null if none has it.
        for (i = 0; i < entityCount; i++) {
            if ((entities[i].flags & 1 << 19) != 0) {
                return entities[i];
            }
        }
        return null;
    }

    public final void clearMarks() {
        // Each flagged agent is drawn before its bit 19 is cleared.
        for (i = 0; i < entityCount; i++) {
            if ((entities[i].flags & 1 << 19) != 0) {
                entities[i].draw();
                entities[i].flags &= ~(1 << 19);
            }
        }
    }

    public final void removeMarked() {
        // Each flagged agent is reported to Shoals before removeAgent swaps the last live agent
        // into its slot.
        for (j = 0; j < entityCount; j++) {
            current = entities[j];
            if ((current.flags & 1 << 19) != 0) {
                Shoals.notifyRemoved(current);
                removeAgent(current);
                j--; // the last agent was moved into this slot
            }
        }
    }

    public final void setMarkedColor(int newKind) {
        // Changes kind only for agents with bit 19 set, and marks the display dirty so the change
        // is drawn.
        for (j = 0; j < entityCount; j++) {
            current = entities[j];
            if ((current.flags & 1 << 19) != 0) {
                current.kind = (char) newKind;
                Display.dirty = true;
            }
        }
    }

    public final void setMarkedRadius(byte newRadius) {
        // Only agents with bit 19 set are resized, both dimensions to newRadius. The display is
        // marked dirty for each.
        for (j = 0; j < entityCount; j++) {
            current = entities[j];
            if ((current.flags & 1 << 19) != 0) {
                current.setSize(newRadius, newRadius);
                Display.dirty = true;
            }
        }
    }

    public final void maskMarked(int andMask, int xorMask) {
        for (j = 0; j < entityCount; j++) {
            current = entities[j];
            if ((current.flags & 1 << 19) != 0) {
                // The AND runs before the XOR. An andMask of -1 with an xorMask of 1 << 19 turns
                // bit 19 off on every marked agent, since that bit is set on each one.
                current.flags = (current.flags & andMask) ^ xorMask;
            }
        }
    }

    public final void moveMarked(int dx, int dy) {
        for (j = 0; j < entityCount; j++) {
            current = entities[j];
            if ((current.flags & 1 << 19) != 0) {
                // Shifts each marked agent by the fixed-point offset and stops it. refreshBounds
                // and refreshCell are then called so its stored bounds and grid cell follow the
                // new position.
                current.posX += dx;
                current.posY += dy;
                current.velX = 0;
                current.velY = 0;
                current.refreshBounds();
                current.refreshCell();
            }
        }
    }
}
