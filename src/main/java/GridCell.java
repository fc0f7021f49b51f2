/**
 * An unordered list of the bodies filed in one grid cell: add doubles the array when it is full,
 * and remove moves the last entry into the gap, so order changes and an absent body is ignored.
 */
public class GridCell {

    // the first size entries are the bodies filed in this cell
    public Agent[] members = new Agent[8];
    public int size;

    public final int indexOf(Agent body) {
        for (int n = 0; n < size; n++) {
            if (members[n] == body) {
                return n;
            }
        }
        return -1;
    }

    public final void add(Agent body) {
        if (size == members.length) {
            members = java.util.Arrays.copyOf(members, size * 2);
        }
        members[size++] = body;
    }

    public final void remove(Agent body) {
        int n = indexOf(body);
        if (n >= 0) {
            members[n] = members[--size];
            members[size] = null;
        }
    }
}
