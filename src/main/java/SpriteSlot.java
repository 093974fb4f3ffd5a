/**
 * A tree node: box bounds held as shorts, the split, the children and a thing list head.
 */
public final class SpriteSlot {
   public short minX;
   public short minY;
   public short maxX;
   public short maxY;
   public int partition;
   public int children;
   public ActorNode thingHead;
}
