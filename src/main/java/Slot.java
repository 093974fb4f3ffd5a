/**
 * Pairs two vertices, created with each Slot, with a texture id and segment flags.
 */
public final class Slot {

    public Vertex first = new Vertex();
    public Vertex second = new Vertex();
    public short texId;
    public int segFlags;
}
