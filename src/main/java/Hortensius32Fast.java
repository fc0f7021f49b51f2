/**
 * A random generator of 32 cells: a one-dimensional cellular automaton with null boundaries in
 * which each cell takes rule 90 (left XOR right) or rule 150 (left XOR self XOR right). The cells
 * that take rule 150 are the set bits of rule150; this mix runs through all 2^32 - 1 states that
 * are not zero before it repeats.
 */
public class Hortensius32Fast {

    public static int rule150 = 0xa6cecc1b;
    public int state;

    public Hortensius32Fast() {
        state = (int) System.nanoTime() | 1;
    }

    // the next state of the automaton: 32 random bits
    public final int nextInt() {
        state = state << 1 ^ state >>> 1 ^ state & rule150;
        return state;
    }

    // 0 to n - 1, for n > 0
    public final int nextInt(int n) {
        return (int) ((nextInt() & 0xffffffffL) * n >>> 32);
    }
}
