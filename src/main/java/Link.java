public class Link {

    public Agent one, two;
    // rest length in whole units, elasticity, 9-bit colour, and addLink's last argument as given
    public int length, elasticity, color, data;
    // where the link was last drawn, in whole units, for erasing
    public boolean drawn;
    public int lastX1, lastY1, lastX2, lastY2;

    public Link(Agent one, Agent two, int length, int elasticity, int color, int data) {
        this.one = one;
        this.two = two;
        this.length = length;
        this.elasticity = elasticity;
        this.color = color;
        this.data = data;
    }

    public final Agent otherEnd(Agent body) {
        return body == one ? two : one;
    }
}
