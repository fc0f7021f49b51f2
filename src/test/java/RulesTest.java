/*
 * Each test builds a small scene with the base class's keep and put helpers, runs one world step
 * such as collideNeighbors, move, pickAgent or removeAgentAt, and then checks velocities, link
 * counts, degrees or pixels. Positions are given in whole units and shifted by World.fixedShift,
 * while velocities are given already in fixed point. Two tests run the same step with the grid and
 * again with Shoals.bruteForce set. That switch is static, so the base class resets it before each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: grid, links, picking, removal, forces and pushes. */
public class RulesTest extends WorldTest {

    @Test
    public void gridCollisionsMatchBruteForce() {
        // 48 approaching pairs on a lattice that straddles the cell borders
        keep(96, 0);
        // For k = 9 the first body sits at (140, 140), and its partner sits 30 units away along
        // angle 6.3. The two move at 256 towards each other, and the lattice spans x 40 to 740 and
        // y 40 to 540.
        for (int k = 0; k < 48; k++) {
            int x = 40 + k % 8 * 100, y = 40 + k / 8 * 100;
            double t = k * 0.7;
            put(2 * k, x, y, (int) (Math.cos(t) * 256), (int) (Math.sin(t) * 256));
            put(2 * k + 1, x + (int) (Math.cos(t) * 30), y + (int) (Math.sin(t) * 30),
                    (int) (-Math.cos(t) * 256), (int) (-Math.sin(t) * 256));
        }
        // The velocities are snapshotted so that the brute-force pass can be restarted from the
        // same velocities as the grid pass.
        int[] start = velocities();
        world.collideNeighbors();
        int[] grid = velocities();
        for (int n = 0; n < world.entityCount; n++) {
            world.entities[n].velX = start[2 * n];
            world.entities[n].velY = start[2 * n + 1];
        }
        Shoals.bruteForce = true;
        world.collideNeighbors();
        int[] brute = velocities();
        // Index n of the flattened array belongs to entity n / 2, so n & ~1 and n | 1 are that
        // entity's x and y velocity.
        for (int n = 0; n < grid.length; n++) {
            // every body is in a pair that collides; the order of a pair may round by one or two
            assertTrue(grid[n & ~1] != start[n & ~1] || grid[n | 1] != start[n | 1]);
            assertTrue(Math.abs(grid[n] - brute[n]) <= 2);
        }
    }

    /**
     * Entity n is flattened to velX at index 2n and velY at index 2n + 1.
     */
    int[] velocities() {
        int[] all = new int[2 * world.entityCount];
        for (int n = 0; n < world.entityCount; n++) {
            all[2 * n] = world.entities[n].velX;
            all[2 * n + 1] = world.entities[n].velY;
        }
        return all;
    }

    @Test
    public void linkPullsAndPushesToItsLengthIsDrawnAndBreaksErased() {
        keep(2, 0);
        Agent.world = world;
        Agent a = put(0, 100, 100, 0, 0);
        Agent b = put(1, 120, 100, 0, 0);
        world.linkPair(a, b);
        // Because b is 20 units to the right, a negative velX means the link pushes a away from b,
        // so the link's length is over 20.
        a.move();
        assertTrue(a.velX < 0);

        // put moves the same two agents without touching their link. At 60 units apart, a is
        // pulled towards b.
        put(0, 100, 100, 0, 0);
        put(1, 160, 100, 0, 0);
        a.move();
        assertTrue(a.velX > 0);
        clearPicture();
        world.linkSet.drawLinks();
        // The pixel at (130, 100) is the midpoint of the segment from (100, 100) to (160, 100).
        assertEquals(0xffffff, picture.getRGB(130, 100) & 0xffffff);

        // This puts b 200 units from a, so that b's own move breaks the link.
        b.posX = 300 << World.fixedShift;
        b.move();
        assertEquals(0, world.linkSet.count);
        assertEquals(0, a.degree() + b.degree());
        assertEquals(0, picture.getRGB(130, 100) & 0xffffff);
    }

    @Test
    public void linkSetRefusesPastMaxLinkCountAndForgetsEveryEnd() {
        keep(4, 1);
        Agent.maxLinkCount = 2;
        Agent hub = world.entities[0];
        for (int n = 1; n < 4; n++) {
            // With the limit at 2, the third addLink is expected to be refused, so entity 3 stays
            // unlinked.
            world.linkSet.addLink(hub, world.entities[n], 40, 160, 511, 0);
        }
        assertEquals(2, hub.degree());
        assertEquals(0, world.entities[3].degree());
        world.linkSet.removeLinksOf(hub);
        assertEquals(0, world.linkSet.count);
        assertEquals(0, world.entities[1].degree() + world.entities[2].degree());

        world.linkSet.addLink(world.entities[1], world.anchors[0], 40, 160, 511, 0);
        // init is expected to drop the anchor's link from both of its ends.
        world.init();
        assertEquals(0, world.anchors[0].degree() + world.entities[1].degree());
    }

    @Test
    public void pickFindsTheBodyAcrossACellBorderWithAndWithoutGrid() {
        keep(1, 0);
        Agent agent = put(0, 126, 100, 0, 0);
        world.updateCells();
        for (int brute = 0; brute < 2; brute++) {
            Shoals.bruteForce = brute == 1;
            // The pick point is 14 units right of the agent, while the point at x = 200 is 74
            // units away.
            assertSame(agent, world.pickAgent(140 << World.fixedShift, 100 << World.fixedShift));
            assertNull(world.pickAgent(200 << World.fixedShift, 100 << World.fixedShift));
        }
    }

    @Test
    public void swapRemovedAgentLeavesItsCellAndIsReusedByTheNextAdd() {
        world.updateCells();
        Agent gone = world.entities[1];
        // The cell is read before removal, so the check looks at the cell the agent was in.
        GridCell cell = SpatialGrid.cells[gone.gridX][gone.gridY];
        world.removeAgentAt(1);
        assertSame(gone, world.entities[4]);
        assertEquals(-1, cell.indexOf(gone));
        Agent copy = world.addAgent(world.entities[0]);
        assertSame(gone, copy);
        assertEquals(world.entities[0].posX, copy.posX);
    }

    @Test
    public void gravityPointsTowardsTheAnchorFromEveryOctant() {
        // Each direction mixes 5 and 10, so it lies off both axes and both diagonals.
        int[][] ways = {{-10, -5}, {-5, -10}, {-5, 10}, {-10, 5}, {5, -10}, {10, -5}, {10, 5},
                {5, 10}};
        Agent agent = world.entities[0];
        for (int[] way : ways) {
            for (int n = 0; n < 20; n++) {
                agent.velX = 0;
                agent.velY = 0;
                agent.angle = world.directionBucket(way[0], way[1]);
                agent.applyGravity(51200);
                // The velocity must have a positive dot product with the reversed direction. For
                // (-10, -5) this means 10 velX + 5 velY > 0.
                assertTrue(-agent.velX * way[0] - agent.velY * way[1] > 0);
            }
        }
    }

    @Test
    public void lowerLevelTakesTheLargerShareOfThePush() {
        keep(2, 0);
        for (int heavy = 0; heavy < 2; heavy++) {
            Agent a = put(0, 100, 100, 256, 0);
            Agent b = put(1, 130, 100, -256, 0);
            (heavy == 0 ? a : b).level = 5;
            world.collideNeighbors();
            // pushA is how much a's rightward 256 was reduced, and pushB is how much b's leftward
            // 256 was reduced.
            int pushA = 256 - a.velX, pushB = b.velX + 256;
            // When heavy is 0, a has level 5, so the level-0 body b must take the larger push.
            assertTrue(heavy == 0 ? pushB > pushA : pushA > pushB);
        }
    }

    @Test
    public void collidingBondedAgentsWithACommonNeighbourLink() {
        keep(4, 0);
        Agent a = put(0, 100, 100, 256, 0);
        Agent b = put(1, 130, 100, -256, 0);
        Agent c = put(2, 115, 140, 0, 0);
        Agent d = put(3, 115, 60, 0, 0);
        a.flags = 1;
        b.flags = 1;
        world.linkPair(a, c);
        world.linkPair(a, d);
        world.linkPair(b, c);
        world.linkPair(b, d);
        world.collideNeighbors();
        assertTrue(a.isLinkedTo(b));
        // The four links to c and d plus the new link from a to b give 5.
        assertEquals(5, world.linkSet.count);
    }
}
