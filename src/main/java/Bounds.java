public class Bounds {

    // the area bodies stay in: width and height in whole units, the centre in fixed point
    public static int width, height;
    public static int centerX, centerY;
}
