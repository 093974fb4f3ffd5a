/**
 * Box bounds held as shorts, a tick range and one owner.
 */
public final class SpriteSlot {
   public short minX;
   public short minY;
   public short maxX;
   public short maxY;
   public int startTick;
   public int endTick;
   public ActorNode owner;
}
