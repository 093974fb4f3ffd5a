/**
 * A segment end: map x and y, and tex, the texture column (u) at that end.
 */
public final class Vertex {
    public int x;
    public int y;
    public int tex;
}
