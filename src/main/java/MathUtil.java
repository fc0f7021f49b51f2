public class MathUtil {

    // the whole square root of n, rounded down
    public static int sqrt(int n) {
        return (int) Math.sqrt(n);
    }
}
