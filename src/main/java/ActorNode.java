/**
 * Mutable record of a map position, flag bits, depth, owning actor and links to other nodes.
 */
public final class ActorNode {
	public int x;
	public int y;
	public int flags;
	public int effectFlags;
	public SpriteSlot leafNode;
	public ActorNode leafNext;
	public ActorNode next;
	public Actor ownerActor;
	public int depth;
}
