/*
 * Runs the simulation in an AWT window: main builds an 800 by 600 canvas whose offscreen picture
 * receives every drawing through Display.graphics, and a 40 ms Swing timer calls tick and then
 * repaints. Keys, presses and drags reach World through static methods (key, press, drag) that
 * flip the static mode flags or act on the bodies, so tests can drive the program without a
 * window. start must run first, since it sets the Display, Bounds and font that the rest reads and
 * creates the World they share.
 */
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
    /**
     * extraSteps cycles 0 to 3 under 'e'; drawMode cycles 0 to 6 under 'm' and picks tick's path.
     */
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
        Display.background = Color.BLACK;
        Bounds.width = 800;
        Bounds.height = 600;
        Bounds.centerX = 400 << World.fixedShift;
        Bounds.centerY = 300 << World.fixedShift;
        font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        world = new World();
        setupLevel();
        return world;
    }

    // setupLevel replaces the arrays while the old grid, if any, still holds the old bodies
    public static void setupLevel() {
        world.setupLevel();
        world.rebuildGrid();
    }

    // one frame, as drawMode chooses
    public static void tick() {
        // Set by 'm' and 'i', so drawings left by the old mode or by forgotten bodies are wiped
        // once.
        if (Display.dirty) {
            Display.penToBackground();
            Display.graphics.fillRect(0, 0, Bounds.width, Bounds.height);
            Display.dirty = false;
        }
        // Syncing before the step makes a count changed by a key take effect on the next frame:
        // after '-' from 600, that frame holds 550.
        world.syncAgentCount();
        world.syncAnchorCount();
        // Mode 0 runs simulate, modes 1 to 5 stepPhysics, and mode 6 drawAll.
        if (drawMode == 0) {
            world.simulate();
        } else if (drawMode < 6) {
            world.stepPhysics();
        } else {
            world.drawAll();
        }
    }

    // one key of the README's list; World erases with the pen as it finds it
    public static void key(char c) {
        Display.penToBackground();
        switch (c) {
            case '0', '1', '2' -> {
                level = c - '0';
                setupLevel();
            }
            case 's' -> {
                simple = !simple;
                setupLevel();
            }
            case 'p' -> paused = !paused;
            case 'c' -> collisions = !collisions;
            case 'l' -> linkTracking = !linkTracking;
            case 'b' -> bruteForce = !bruteForce;
            case 'e' -> extraSteps = (extraSteps + 1) % 4;
            case 'm' -> {
                drawMode = (drawMode + 1) % 7;
                Display.dirty = true;
            }
            case '+' -> World.targetAgents += 50;
            // Clamped at zero: a target of 30 falls to 0, not -20.
            case '-' -> World.targetAgents = Math.max(0, World.targetAgents - 50);
            case 'a' -> World.targetAnchors++;
            case 'z' -> World.targetAnchors = Math.max(0, World.targetAnchors - 1);
            case 'i' -> {
                // the old bodies are forgotten, not erased
                world.init();
                Display.dirty = true;
            }
            case 'd' -> {
                Agent marked = world.findMarked();
                if (marked != null) {
                    world.addAgent(marked);
                    World.targetAgents++;
                }
            }
            case ']', '[' -> {
                world.redraw();
                // From a size of 39, ']' gives 41 and bodies then report radius 41 >> 1 = 20, as
                // setSize halves it.
                world.setAgentRadius(resize(World.radius, c == ']'));
                world.rebuildGrid();
            }
            case '}', '{' -> {
                world.drawAnchors();
                world.setAnchorRadius(resize(World.baseRadius, c == '}'));
                world.rebuildGrid();
            }
            case 'x', KeyEvent.VK_DELETE -> world.removeMarked();
            case 'k' -> world.setMarkedColor(World.rng.nextInt(512));
            // Capped at 127 so the byte cast stays positive; a size of 39 gives 78.
            case 'w' -> world.setMarkedRadius((byte) Math.min(127, World.radius * 2));
            case 'n' -> world.setMarkedRadius(World.radius);
            // Bit 21 marks a body that bonds what it meets, bit 16 one never linked; the tests
            // expect both set on the marked bodies alone.
            case 'f' -> world.maskMarked(-1, 1 << 21);
            case 'u' -> world.maskMarked(-1, 1 << 16);
            case 'g' -> world.drawBackdrop();
            default -> { }
        }
    }

    // a size 2 up or down, from 2 to 127
    public static byte resize(byte size, boolean up) {
        // Clamping comes after the step: 126 up gives 128, held to 127, and 3 down gives 1, held
        // to 2.
        return (byte) Math.max(2, Math.min(127, size + (up ? 2 : -2)));
    }

    // A press at (x, y), in whole units, toggles the mark of the body there, or clears the marks
    // on nothing; it gives the window's title.
    public static String press(int x, int y) {
        Display.penToBackground();
        // Read before the toggle, so the distance in the title is to a body marked by an earlier
        // press.
        Agent marked = world.findMarked();
        // Refiles the bodies first, so the grid agrees with their positions before pickAgent runs.
        world.updateCells();
        Agent picked = world.pickAgent(x << World.fixedShift, y << World.fixedShift);
        if (picked == null) {
            world.clearMarks();
            return "Shoals";
        }
        // XOR toggles the mark bit, so a second press on the same body unmarks it.
        picked.flags ^= 1 << 19;
        String title = "Shoals - agent " + world.indexOf(picked);
        if (marked != null && marked != picked) {
            title += ", distance " + world.distance(picked, marked) + " to agent "
                    + world.indexOf(marked);
        }
        return title;
    }

    // a drag moves the marked agents, erased first where they were
    public static void drag(int dx, int dy) {
        world.redraw();
        // Whole units from the mouse become fixed point: a drag of 10 moves 10 << fixedShift.
        world.moveMarked(dx << World.fixedShift, dy << World.fixedShift);
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(picture, 0, 0, null);
    }

    @Override
    public void update(Graphics g) {
        // Canvas's default update clears to the background before paint; calling paint directly
        // skips that.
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
        MouseAdapter mouse = new MouseAdapter() {
            // The last pointer position, so each drag passes only the motion since the previous
            // event.
            int lastX, lastY;

            @Override
            public void mousePressed(MouseEvent e) {
                lastX = e.getX();
                lastY = e.getY();
                frame.setTitle(press(lastX, lastY));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                drag(e.getX() - lastX, e.getY() - lastY);
                lastX = e.getX();
                lastY = e.getY();
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                key(e.getKeyChar());
            }
        });
        frame.setVisible(true);
        canvas.requestFocus();
        // a swing Timer fires on the AWT event thread, as the listeners do
        new javax.swing.Timer(40, e -> {
            tick();
            canvas.repaint();
        }).start();
    }
}
