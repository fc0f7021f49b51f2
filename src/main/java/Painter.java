import java.awt.Font;
import java.util.StringTokenizer;

/**
 * Paints the creature that a level text describes: each "Agent X: Y: D: C:" as a circle of
 * diameter D around (X, Y) in colour C (white when absent), numbered from 0 in the order of the
 * text, and each "Link One: Two: ULL: E: C:" as a line between two agents in colour C.
 */
public class Painter {

    // clears the picture to Display.background, then paints the text
    public static void drawText(String text, Font font, int x, int y, int scale) {
        Display.penToBackground();
        Display.graphics.fillRect(0, 0, Bounds.width, Bounds.height);
        drawTextAt(text, font, x, y, scale);
    }

    // positions and sizes are scaled by scale / 0x100 and moved by (x, y), fixed point
    public static void drawTextAt(String text, Font font, int x, int y, int scale) {
        Display.graphics.setFont(font);
        int[] centreX = new int[16];
        int[] centreY = new int[16];
        int agents = 0;
        // An element is painted when the next word without a colon starts another, so a last
        // word is added to paint the text's last element.
        StringTokenizer words = new StringTokenizer(text + " End");
        String item = "";
        int px = 0, py = 0, diameter = 0, one = 0, two = 0, colour = 511;
        while (words.hasMoreTokens()) {
            String word = words.nextToken();
            int colon = word.indexOf(':');
            if (colon < 0) {
                if (item.equals("Agent")) {
                    if (agents == centreX.length) {
                        centreX = java.util.Arrays.copyOf(centreX, agents * 2);
                        centreY = java.util.Arrays.copyOf(centreY, agents * 2);
                    }
                    centreX[agents] = (px * scale >> 8) + x >> World.fixedShift;
                    centreY[agents] = (py * scale >> 8) + y >> World.fixedShift;
                    int size = diameter * scale >> 8;
                    Display.pen(colour);
                    Display.graphics.fillOval(centreX[agents] - size / 2,
                            centreY[agents] - size / 2, size, size);
                    Display.penToBackground();
                    Display.graphics.drawString(Integer.toString(agents), centreX[agents] - 4,
                            centreY[agents] + 4);
                    agents++;
                } else if (item.equals("Link")) {
                    Display.pen(colour);
                    Display.graphics.drawLine(centreX[one], centreY[one], centreX[two],
                            centreY[two]);
                }
                item = word;
                colour = 511;
                continue;
            }
            String name = word.substring(0, colon);
            int value = Integer.parseInt(word.substring(colon + 1));
            switch (name) {
                case "X" -> px = value;
                case "Y" -> py = value;
                case "D" -> diameter = value;
                case "C" -> colour = value;
                case "One" -> one = value;
                case "Two" -> two = value;
                default -> { }
            }
        }
    }
}
