/*
 * Drives the program through Shoals' static entry points (tick, key, press, drag) as the window
 * does, then checks World's counts, radii, flags, links, grid filing and the pixels of the
 * picture. Setup, the world and helpers such as keep, put and shows come from WorldTest. The
 * expected numbers are those of the level the base starts on: 5 bodies and 1 anchor before the
 * first tick, 600 bodies after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** One test a job of the program, through Shoals as the window drives it. */
public class JobsTest extends WorldTest {

    /**
     * Pixel values as Display.pen makes them: 9-bit 63 gives red 0 and green and blue 7 * 255 / 7
     * = 255, cyan; a channel of 3 gives 3 * 255 / 7 = 109, which is 0x6d.
     */
    static final int CYAN = 0x00ffff, YELLOW = 0xffff6d;

    @Test
    public void startShowsMoversAnchorAndBackdropThenFillsTheShoal() {
        assertEquals(5, world.entityCount);
        assertEquals(1, world.anchorCount);
        // Radii are half the sizes: agents of size 39 give 19, anchors of 48 give 24, as the
        // resize test confirms.
        assertEquals(19, world.entities[0].radius);
        assertEquals(24, world.anchors[0].radius);
        assertTrue(shows(CYAN) && shows(YELLOW));

        // The first tick fills up to the target of 600, and the loop checks each body is held by
        // the cell it names.
        Shoals.tick();
        assertEquals(600, world.entityCount);
        for (int n = 0; n < world.entityCount; n++) {
            Agent agent = world.entities[n];
            assertTrue(SpatialGrid.cells[agent.gridX][agent.gridY].indexOf(agent) >= 0);
        }
    }

    @Test
    public void keysChooseLevelAndSimpleMode() {
        Shoals.key('2');
        assertEquals(5, world.entityCount);
        assertEquals(10, world.entities[4].radius);
        Shoals.key('s');
        assertTrue(Shoals.simple);
        assertEquals(0, World.gravity);
        assertEquals(1600, Agent.maxLinkLength);
        assertEquals(30, World.baseRadius);
    }

    @Test
    public void pauseHoldsEveryDrawModeAndExtraStep() {
        Shoals.tick();
        for (int steps = 0; steps < 4; steps += 3) {
            Shoals.extraSteps = steps;
            for (int mode = 0; mode < 7; mode++) {
                Shoals.drawMode = mode;
                Shoals.key('p');
                int[] before = motion();
                Shoals.tick();
                assertTrue(Arrays.equals(before, motion()));
                Shoals.key('p');
                Shoals.tick();
                assertFalse(Arrays.equals(before, motion()));
            }
        }
    }

    int[] motion() {
        int[] all = new int[4 * world.entityCount];
        for (int n = 0; n < world.entityCount; n++) {
            Agent agent = world.entities[n];
            all[4 * n] = agent.posX;
            all[4 * n + 1] = agent.posY;
            all[4 * n + 2] = agent.velX;
            all[4 * n + 3] = agent.velY;
        }
        return all;
    }

    @Test
    public void collisionPushesApproachingAgentsApart() {
        keep(2, 0);
        Agent left = put(0, 100, 100, 256, 0);
        Agent right = put(1, 130, 100, -256, 0);
        Shoals.tick();
        // The two approaching bodies meet within a tick, and the collision turns both velocities
        // around.
        assertTrue(left.velX < 0 && right.velX > 0);

        Shoals.key('c');
        left.velX = 256;
        right.velX = -256;
        Shoals.tick();
        assertTrue(left.velX == 256 && right.velX == -256);

        // draw mode 6 as a program's first frame, before any pair has been tried
        World.other = null;
        // Collisions back on, and mode 6 sends the tick to drawAll, which must still push the pair
        // apart.
        Shoals.key('c');
        Shoals.drawMode = 6;
        left.velX = 256;
        right.velX = -256;
        Shoals.tick();
        assertTrue(left.velX < 0 && right.velX > 0);
    }

    @Test
    public void bonderBondsAndLinksTheFreeAgentItMeets() {
        keep(2, 0);
        Agent bonder = put(0, 100, 100, 256, 0);
        Agent free = put(1, 130, 100, -256, 0);
        bonder.flags = 1 << 21;
        bonder.kind = 7;
        Shoals.tick();
        // As Bonding.bond does: bond state 1, the bonder's kind, and one link that both ends hold.
        assertTrue(free.isBondable());
        assertEquals(7, free.kind);
        assertTrue(free.isLinkedTo(bonder) && bonder.isLinkedTo(free));
        assertEquals(1, world.linkSet.count);
    }

    @Test
    public void forcesPullAgentsToTheAnchorAndAnchorsToTheCentre() {
        keep(1, 1);
        Agent agent = put(0, 100, 100, 0, 0);
        world.anchors[0].posX = 700 << World.fixedShift;
        world.anchors[0].posY = 500 << World.fixedShift;
        world.anchors[0].velX = 0;
        world.anchors[0].velY = 0;
        world.applyForces();
        // A positive dot product with (600, 400), the way from the agent at (100, 100) to the
        // anchor at (700, 500).
        assertTrue(agent.velX * 600 + agent.velY * 400 > 0);
        assertTrue(world.anchors[0].velX < 0 && world.anchors[0].velY < 0);
    }

    @Test
    public void keysChangeThePopulationAndRestartReusesAgents() {
        Shoals.tick();
        // '-' takes the target from 600 to 550 and 'a' asks for a second anchor; the next tick
        // syncs both.
        Shoals.key('-');
        Shoals.key('a');
        Shoals.tick();
        assertEquals(550, world.entityCount);
        assertEquals(2, world.anchorCount);
        Shoals.key('z');
        Shoals.tick();
        assertEquals(1, world.anchorCount);

        List<Agent> before = Arrays.asList(world.entities.clone());
        Shoals.key('i');
        // init empties the list but the target stays 550, so the next tick refills it from the old
        // Agent objects.
        assertEquals(0, world.entityCount);
        Shoals.tick();
        assertEquals(550, world.entityCount);
        for (int n = 0; n < world.entityCount; n++) {
            assertTrue(before.contains(world.entities[n]));
        }

        Shoals.key('d');
        assertEquals(550, world.entityCount);
        Agent marked = world.entities[3];
        marked.flags |= 1 << 19;
        // With agent 3 marked, 'd' adds a copy and raises the target to 551, so the tick keeps it.
        Shoals.key('d');
        Shoals.tick();
        assertEquals(551, world.entityCount);
        assertEquals(551, World.targetAgents);
    }

    @Test
    public void keysResizeAgentsAndAnchors() {
        Shoals.key(']');
        // 39 up by 2 is 41, halved to radius 20; two steps down give 37 and 18.
        assertEquals(41, World.radius);
        assertEquals(20, world.entities[2].radius);
        Shoals.key('[');
        Shoals.key('[');
        assertEquals(37, World.radius);
        assertEquals(18, world.entities[2].radius);
        Shoals.key('}');
        assertEquals(50, World.baseRadius);
        assertEquals(25, world.anchors[0].radius);
    }

    @Test
    public void pressMarksShowsIndexAndDistanceAndClearsOnNothing() {
        keep(3, 0);
        Agent first = put(0, 100, 100, 0, 0);
        Agent second = put(1, 300, 100, 0, 0);
        put(2, 600, 500, 0, 0);
        first.kind = 448;
        // The press at (105, 98) falls inside agent 0 at (100, 100).
        assertEquals("Shoals - agent 0", Shoals.press(105, 98));
        Shoals.tick();
        // Kind 448 is full red; marked, finish draws 448 ^ 511 = 63, which the pen shows as cyan.
        assertEquals(CYAN, picture.getRGB(100, 100) & 0xffffff);
        assertEquals("Shoals - agent 1, distance 200 to agent 0", Shoals.press(300, 100));
        assertTrue((first.flags & second.flags & 1 << 19) != 0);
        assertEquals("Shoals", Shoals.press(400, 400));
        assertNull(world.findMarked());
    }

    @Test
    public void keysAndDragActOnlyOnTheMarkedAgents() {
        Shoals.tick();
        for (int n = 0; n < world.entityCount; n++) {
            world.entities[n].kind = 1000;
        }
        Agent one = put(10, 300, 300, 0, 0), two = world.entities[20], plain = world.entities[30];
        one.flags |= 1 << 19;
        two.flags |= 1 << 19;
        int plainX = plain.posX, oneX = one.posX;
        Shoals.key('k');
        Shoals.key('w');
        Shoals.key('f');
        Shoals.key('u');
        Shoals.drag(10, 0);
        assertTrue(one.kind < 512 && plain.kind == 1000);
        // 'w' gives size 78 to the marked bodies, halved to 39; the plain body keeps 19.
        assertEquals(39, one.radius);
        assertEquals(19, plain.radius);
        assertEquals(1 << 21 | 1 << 16, one.flags & (1 << 21 | 1 << 16));
        assertEquals(0, plain.flags & (1 << 21 | 1 << 16));
        assertEquals(oneX + (10 << World.fixedShift), one.posX);
        assertEquals(plainX, plain.posX);
        Shoals.key('n');
        assertEquals(19, one.radius);

        Shoals.key('x');
        Shoals.tick();
        // 'x' removes the two marked bodies and the tick does not refill them: 600 less 2.
        assertEquals(598, world.entityCount);
        List<Agent> live = Arrays.asList(world.entities).subList(0, world.entityCount);
        assertFalse(live.contains(one) || live.contains(two));
        assertTrue(live.contains(plain));
    }

    @Test
    public void backdropPaintsTheCreatureInItsColours() {
        clearPicture();
        assertFalse(shows(CYAN));
        Shoals.key('g');
        // White is colour 511, the Painter's default when an element gives no C.
        assertTrue(shows(CYAN) && shows(YELLOW) && shows(0xffffff));
    }
}
