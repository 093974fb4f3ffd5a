/**
 * One pooled particle. freeNode and activeNode are the forward and backward links of whichever
 * ParticleSystem list holds it.
 */
public final class ParticleNode {
   public ParticleNode activeNode;
   public ParticleNode freeNode;
   public int x;
   public int y;
   public int velX;
   public int velY;
   public int accelY;
   public int kind;
}
