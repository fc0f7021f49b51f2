import java.awt.Color;
import java.awt.Graphics;

public class Display {

    // the picture everything is drawn on, and its background
    public static Graphics graphics;
    public static Color background;
    // the 9-bit colour the pen holds, -1 when unknown
    public static int penColor = -1;
    // clear the whole picture before the next frame
    public static boolean dirty;

    // pen to the background
    public static void penToBackground() {
        graphics.setColor(background);
        penColor = -1;
    }

    // pen to a 9-bit colour (3 bits red, 3 green, 3 blue), set only when it holds another
    public static void pen(int colour) {
        if (penColor != colour) {
            graphics.setColor(new Color((colour >> 6 & 7) * 255 / 7, (colour >> 3 & 7) * 255 / 7,
                    (colour & 7) * 255 / 7));
            penColor = colour;
        }
    }
}
