// the World's links, as a body's LinkInfo holds its own
public class LinkSet extends LinkInfo {

    // refused when either end already holds Agent.maxLinkCount links
    public final void addLink(Agent a, Agent b, int length, int elasticity, int color, int data) {
        if (a.degree() >= Agent.maxLinkCount || b.degree() >= Agent.maxLinkCount) {
            return;
        }
        Link link = new Link(a, b, length, elasticity, color, data);
        add(link);
        a.linkInfo.add(link);
        b.linkInfo.add(link);
    }

    // erases the link and takes it out of the set and of both ends
    public final void removeLink(Link link) {
        Display.penToBackground();
        drawLast(link);
        link.one.linkInfo.remove(link);
        link.two.linkInfo.remove(link);
        remove(link);
    }

    public final void removeLinksOf(Agent body) {
        while (body.degree() > 0) {
            removeLink(body.linkInfo.links[0]);
        }
    }

    public final void clear() {
        for (int n = 0; n < count; n++) {
            links[n].one.linkInfo.count = 0;
            links[n].two.linkInfo.count = 0;
            links[n] = null;
        }
        count = 0;
    }

    public final void beginTrack() {
        Display.penToBackground();
    }

    // draws every link where it was last drawn, with the pen as it is: erasing after beginTrack
    public final void beginDraw() {
        for (int n = 0; n < count; n++) {
            drawLast(links[n]);
        }
    }

    // draws every link between its ends as they are now, in its colour, and remembers where
    public final void endTrack() {
        for (int n = 0; n < count; n++) {
            Link link = links[n];
            link.lastX1 = link.one.posX >> World.fixedShift;
            link.lastY1 = link.one.posY >> World.fixedShift;
            link.lastX2 = link.two.posX >> World.fixedShift;
            link.lastY2 = link.two.posY >> World.fixedShift;
            link.drawn = true;
            Display.pen(link.color);
            drawLast(link);
        }
    }

    public final void drawLinks() {
        beginTrack();
        beginDraw();
        endTrack();
    }

    private void drawLast(Link link) {
        if (link.drawn) {
            Display.graphics.drawLine(link.lastX1, link.lastY1, link.lastX2, link.lastY2);
        }
    }
}
