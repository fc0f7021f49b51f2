import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * The program: a window showing the World's picture, one frame a tick.
 */
public class Shoals extends Canvas {

    public static int level = 0;
    public static boolean simple, paused, bruteForce;
    public static boolean collisions = true, linkTracking = true;
    public static int extraSteps, drawMode;
    public static Font font;
    public static World world;

    public BufferedImage picture = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);

    // the next sync keeps a removal
    public static void notifyRemoved(Agent agent) {
        World.targetAgents--;
    }

    // sets the picture, Bounds and font, and makes a World on the level
    public static World start(Graphics graphics) {
        Display.graphics = graphics;
        Display.color = Color.BLACK;
        Bounds.width = 800;
        Bounds.height = 600;
        Bounds.centerX = 400 << World.fixedShift;
        Bounds.centerY = 300 << World.fixedShift;
        font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        world = new World();
        world.setupLevel();
        // setupLevel replaced the arrays while the old grid still holds the old bodies
        world.rebuildGrid();
        return world;
    }

    // one frame, as drawMode chooses
    public static void tick() {
        if (Display.dirty) {
            Display.nextPass();
            Display.graphics.fillRect(0, 0, Bounds.width, Bounds.height);
            Display.dirty = false;
        }
        world.syncAgentCount();
        world.syncAnchorCount();
        if (drawMode == 0) {
            world.simulate();
        } else if (drawMode < 6) {
            world.stepPhysics();
        } else {
            world.drawAll();
        }
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(picture, 0, 0, null);
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    public static void main(String[] args) {
        Frame frame = new Frame("Shoals");
        Shoals canvas = new Shoals();
        canvas.setPreferredSize(new Dimension(800, 600));
        start(canvas.picture.getGraphics());
        frame.add(canvas);
        frame.setResizable(false);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setVisible(true);
        // a swing Timer fires on the AWT event thread, as the listeners do
        new javax.swing.Timer(40, e -> {
            tick();
            canvas.repaint();
        }).start();
    }
}
