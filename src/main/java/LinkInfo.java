/**
 * A growable, unordered list of links: add doubles the array when it is full, and remove swaps the
 * last link into the first matching slot, ignoring a link not held.
 */
public class LinkInfo {

    // the first count entries are the body's links
    public Link[] links = new Link[4];
    public int count;

    public final void add(Link link) {
        if (count == links.length) {
            links = java.util.Arrays.copyOf(links, count * 2);
        }
        links[count++] = link;
    }

    public final void remove(Link link) {
        for (int n = 0; n < count; n++) {
            if (links[n] == link) {
                links[n] = links[--count];
                links[count] = null;
                return;
            }
        }
    }
}
