import java.awt.image.BufferedImage;
import org.junit.Before;

/** A World on a picture, started as Shoals starts it, with the program's switches at start. */
public abstract class WorldTest {

    BufferedImage picture = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
    World world;

    @Before
    public void start() {
        Shoals.level = 0;
        Shoals.simple = false;
        Shoals.paused = false;
        Shoals.collisions = true;
        Shoals.linkTracking = true;
        Shoals.bruteForce = false;
        Shoals.extraSteps = 0;
        Shoals.drawMode = 0;
        World.targetAgents = 600;
        World.targetAnchors = 1;
        world = Shoals.start(picture.getGraphics());
    }

    // keeps this many agents and anchors
    void keep(int agents, int anchors) {
        World.targetAgents = agents;
        World.targetAnchors = anchors;
        world.syncAgentCount();
        world.syncAnchorCount();
    }

    // a free agent of level 0 at (x, y) whole units, with a velocity in fixed point
    Agent put(int n, int x, int y, int velX, int velY) {
        Agent agent = world.entities[n];
        agent.posX = x << World.fixedShift;
        agent.posY = y << World.fixedShift;
        agent.velX = velX;
        agent.velY = velY;
        agent.flags = 0;
        agent.level = 0;
        return agent;
    }

    boolean shows(int rgb) {
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                if ((picture.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    void clearPicture() {
        Display.penToBackground();
        Display.graphics.fillRect(0, 0, 800, 600);
    }
}
