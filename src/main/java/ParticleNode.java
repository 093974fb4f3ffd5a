/**
 * One pooled particle. nextNode and prevNode are the forward and backward links of whichever
 * ParticleSystem list holds it.
 */
public final class ParticleNode {
   public ParticleNode prevNode;
   public ParticleNode nextNode;
   public int x;
   public int y;
   public int velX;
   public int velY;
   public int accelY;
   public int kind;
}
