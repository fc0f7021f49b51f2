public class Bonding {

    // target leaves the free state, takes the bonder's kind and is linked to it
    public static void bond(Agent target, Agent bonder) {
        target.flags = target.flags & ~63 | 1;
        target.kind = bonder.kind;
        Agent.world.linkPair(target, bonder);
    }
}
