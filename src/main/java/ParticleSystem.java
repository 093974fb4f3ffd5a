/*
 * Spawns, moves and draws short-lived particles. emit scales the static emission settings for a
 * distance tier. spawnParticles moves nodes from the free list to the live list with a random
 * start, velocity and kind. render advances each live node by elapsed time, culls it and draws it
 * as a square or a debris sprite. startup must run first to build both lists and the screen
 * scales.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed pool of 64 nodes moves between two circular lists, each headed by a sentinel. nextNode
 * is the forward link and prevNode the backward link in both lists. Positions are 8.8 fixed
 * point, relative to the screen centre. emit rescales the static emission parameters in place, so
 * they must be set again before every emit call.
 */
public final class ParticleSystem {
   public static Image particleImage;
   /**
    * Sentinel of the live list. New particles go in at the front, so the newest are processed
    * first.
    */
   public static ParticleNode listHead;
   public static ParticleNode freeHead;
   /**
    * Live count. It drops on every freeParticle call, even for a node that was never live, so
    * startup resets it.
    */
   public static int particleCount;
   public static int clipRight;
   public static int clipBottom;
   /**
    * When positive, particles aim at attractX, attractY and are culled once they pass that point
    * or come within this many pixels of it.
    */
   public static int attractRange;
   public static int attractX;
   public static int attractY;
   public static int minVelX;
   public static int maxVelX;
   public static int minVelY;
   public static int maxVelY;
   /**
    * When set, one random start point is shared by the whole burst. Otherwise each particle gets
    * its own.
    */
   public static boolean useFixedOrigin;
   public static int minOriginX;
   public static int maxOriginX;
   public static int minOriginY;
   public static int maxOriginY;
   /**
    * Size bounds. The chosen value becomes the particle's kind, which is the square's side in
    * pixels.
    */
   public static int minSize;
   public static int maxSize;
   public static int color;
   /**
    * Added into each particle's accelY every pass, so the fall speeds up over time.
    */
   public static int gravity;
   public static long lastUpdateTime;
   /**
    * Updated only by drawing passes of render.
    */
   public static long lastRenderTime;
   /**
    * 8.8 factors from computeTierScales: spreadScale for velocity, origin and gravity, countScale
    * for count and size.
    */
   public static int spreadScale;
   public static int countScale;
   public static int heightScale;
   public static int widthScale;

   public ParticleSystem() {
   }

   public static final void startup() {
      System.out.print("ParticleSystem:startup\n");

      // both lists are circular with a sentinel head
      listHead = new ParticleNode();
      listHead.prevNode = listHead;
      listHead.nextNode = listHead;
      freeHead = new ParticleNode();
      freeHead.prevNode = freeHead;
      freeHead.nextNode = freeHead;

      for(int i = 0; i < 64; ++i) {
         ParticleNode particle = new ParticleNode();
         // Self-linking lets freeParticle unlink a node that is not yet in any list.
         particle.prevNode = particle;
         particle.nextNode = particle;
         freeParticle(particle);
      }

      // The 64 frees above left the count at -64.
      particleCount = 0;
      // Both scales are 8.8 fixed point: widthScale = screenWidth/128 (176 gives 352), and
      // heightScale = screenHeight/88 (128 gives 372).
      widthScale = (Renderer.screenWidth << 16) / 32768;
      heightScale = (Renderer.screenHeight << 16) / 22528;
   }

   /**
    * Unlinks the node and pushes it onto the front of the free list.
    */
   public static final void freeParticle(ParticleNode particle) {
      --particleCount;
      particle.prevNode.nextNode = particle.nextNode;
      particle.nextNode.prevNode = particle.prevNode;
      particle.nextNode = freeHead.nextNode;
      particle.prevNode = freeHead;
      particle.nextNode.prevNode = particle;
      freeHead.nextNode = particle;
   }

   /**
    * The first live particle resets the clock, so render does not apply time from before it
    * existed.
    */
   public static final void activateParticle(ParticleNode particle) {
      if(particleCount == 0) {
         lastUpdateTime = DoomCanvas.now;
      }

      ++particleCount;
      particle.prevNode.nextNode = particle.nextNode;
      particle.nextNode.prevNode = particle.prevNode;
      particle.nextNode = listHead.nextNode;
      particle.prevNode = listHead;
      particle.nextNode.prevNode = particle;
      listHead.nextNode = particle;
   }

   public static final void clearParticles() {
      ParticleNode next;
      for(ParticleNode particle = listHead.nextNode; particle != listHead; particle = next) {
         // next is read first because freeParticle rewrites the node's links.
         next = particle.nextNode;
         freeParticle(particle);
      }

      particleCount = 0;
   }

   public static final void updateTimestamp() {
      lastUpdateTime = System.currentTimeMillis();
   }

   public static final void computeTierScales(int distanceTier) {
      // Tiers 1 and below use the full width scale for both factors.
      if(distanceTier <= 1) {
         spreadScale = countScale = widthScale;
         return;
      }

      // Each further tier multiplies by 174/256 (and 235/256). For tier 2, spreadScale is
      // 174*174>>8 = 118, and with widthScale 352 the final value is 352*118>>8 = 162.
      spreadScale = 174;
      countScale = 235;
      for(int i = 1; i < distanceTier; ++i) {
         spreadScale = spreadScale * 174 >> 8;
         countScale = countScale * 235 >> 8;
      }

      spreadScale = widthScale * spreadScale >> 8;
      countScale = widthScale * countScale >> 8;
   }

   /**
    * Overwrites the velocity, gravity, origin and size fields with their scaled values, which
    * spawnParticles and render then read as screen units.
    */
   public static final void emit(int baseCount, int distanceTier, boolean explosion) {
      computeTierScales(distanceTier);
      int density = (baseCount << 8) * countScale >> 8;
      // Rounds to whole particles: baseCount 10 with countScale 352 gives 3520, and (3520+128)>>8
      // = 14.
      int count = density + 128 >> 8;
      // A count that rounds to zero leaves every parameter unscaled and spawns nothing.
      if(count != 0) {
         // Scales by spreadScale, rounding by adding half of 65536 before the shift: 10 with scale
         // 162 gives 6.
         minVelX = (minVelX << 8) * spreadScale + '耀' >> 16;
         maxVelX = (maxVelX << 8) * spreadScale + '耀' >> 16;
         minVelY = (minVelY << 8) * spreadScale + '耀' >> 16;
         maxVelY = (maxVelY << 8) * spreadScale + '耀' >> 16;
         gravity = (gravity << 8) * spreadScale + '耀' >> 16;
         clipRight = DoomCanvas.viewWidth;
         if(distanceTier == 2) {
            // Tiers 2 to 4 raise the clip line by 48, 54 or 56 units scaled by heightScale.
            // Other tiers keep a fixed 20 px margin.
            clipBottom = DoomCanvas.viewHeight - (12288 * heightScale + '耀' >> 16);
         } else if(distanceTier == 3) {
            clipBottom = DoomCanvas.viewHeight - (13824 * heightScale + '耀' >> 16);
         } else if(distanceTier == 4) {
            clipBottom = DoomCanvas.viewHeight - (14336 * heightScale + '耀' >> 16);
         } else {
            clipBottom = DoomCanvas.viewHeight - 20;
         }

         minOriginX = (minOriginX << 8) * spreadScale + '耀' >> 16;
         maxOriginX = (maxOriginX << 8) * spreadScale + '耀' >> 16;
         minOriginY = (minOriginY << 8) * spreadScale + '耀' >> 16;
         maxOriginY = (maxOriginY << 8) * spreadScale + '耀' >> 16;
         minSize = (minSize << 8) * countScale + '耀' >> 16;
         maxSize = (maxSize << 8) * countScale + '耀' >> 16;
         // Keeps maxSize at least 1. A kind of 0 is never activated.
         if(maxSize == 0) {
            maxSize = 1;
         }

         spawnParticles(count, explosion);
      }

   }

   public static final void spawnParticles(int count, boolean explosion) {
      int startX = 0;
      int startY = 0;
      // An explosion adds five nodes, and the first five are given debris sprites.
      if(explosion) {
         count += 5;
      }

      if(useFixedOrigin) {
         if(maxOriginX != minOriginX) {
            // The low 16 bits keep the modulus nonnegative. The sum lies from minOriginX to
            // maxOriginX and is then shifted to 8.8.
            startX = minOriginX + (DoomRPG.random.nextInt() & '\uffff') % (maxOriginX - minOriginX + 1) << 8;
         } else {
            startX = maxOriginX << 8;
         }

         if(maxOriginY != minOriginY) {
            startY = minOriginY + (DoomRPG.random.nextInt() & '\uffff') % (maxOriginY - minOriginY + 1) << 8;
         } else {
            startY = maxOriginY << 8;
         }
      }

      int shot = 0;
      // Picks the starting debris sprite row for this burst.
      int tile = (DoomRPG.random.nextInt() & '\uffff') % 6;

      for(int i = 0; i < count; ++i) {
         // Stops early once the free list is empty.
         if(freeHead.nextNode == freeHead) {
            return;
         }

         ParticleNode particle = freeHead.nextNode;
         if(useFixedOrigin) {
            particle.x = startX;
            particle.y = startY;
         } else {
            particle.x = minOriginX + (DoomRPG.random.nextInt() & '\uffff') % (maxOriginX - minOriginX + 1) << 8;
            particle.y = minOriginY + (DoomRPG.random.nextInt() & '\uffff') % (maxOriginY - minOriginY + 1) << 8;
         }

         if(attractRange > 0) {
            // head straight for the attractor
            int x = (attractX << 8) - particle.x;
            int y = (attractY << 8) - particle.y;
            DoomRPG.random.nextInt();
            // The velocity is the 8.8 offset divided by 40, so an offset of 4000 gives 100.
            particle.velX = (x << 8) / 10240;
            particle.velY = (y << 8) / 10240;
         } else {
            if(maxVelX != minVelX) {
               // (v << 16) / 25600 is v * 2.56 in 8.8, so 10 gives 25.
               particle.velX = (minVelX + (DoomRPG.random.nextInt() & '\uffff') % (maxVelX - minVelX + 1) << 16) / 25600;
            } else {
               particle.velX = maxVelX;
            }

            if(maxVelY != minVelY) {
               particle.velY = (minVelY + (DoomRPG.random.nextInt() & '\uffff') % (maxVelY - minVelY + 1) << 16) / 25600;
            } else {
               particle.velY = maxVelY;
            }
         }

         // negative kinds select a debris sprite row, positive ones a square size
         if(explosion && shot++ < 5) {
            // shot is incremented in the test, so it runs from 1 to 5. The rows used are tile + 1
            // to tile + 5 modulo 6, stored as kinds -1 to -6.
            particle.kind = -(1 + (tile + shot) % 6);
         } else if(maxSize != minSize) {
            particle.kind = minSize + (DoomRPG.random.nextInt() & '\uffff') % (maxSize - minSize + 1);
         } else {
            particle.kind = maxSize;
         }

         // A node with kind 0 stays on the free list and is not counted.
         if(particle.kind != 0) {
            particle.accelY = 0;
            activateParticle(particle);
         }
      }

   }

   /**
    * With the flag false, positions still advance but nothing is culled or drawn.
    */
   public static final void render(Graphics g, boolean isMonsterOrProjectile) {
      if(particleCount == 0) {
         return;
      }

      int deltaTime;
      if(DoomCanvas.now > lastUpdateTime) {
         // Elapsed milliseconds in 8.8, divided by 10: 50 ms gives 1280.
         deltaTime = ((int)(DoomCanvas.now - lastUpdateTime) << 16) / 2560;
      } else {
         deltaTime = 0;
      }

      g.setColor(color);
      // The count before this pass, used by the restore check at the end.
      int count = particleCount;
      ParticleNode particle = listHead.nextNode;

      while(particle != listHead) {
         ParticleNode next = particle.nextNode;
         // Screen position before this step, used for the attractor crossing test.
         int prevX = DoomCanvas.centerX + (particle.x * widthScale >> 16);
         int prevY = DoomCanvas.centerY + (particle.y * heightScale >> 16);
         particle.x += particle.velX * deltaTime >> 8;
         // accelY grows by gravity times deltaTime squared, and the whole of it is added to y each
         // pass along with the velocity step.
         particle.accelY += gravity * (deltaTime * deltaTime >> 8) >> 8;
         particle.y += particle.accelY + (particle.velY * deltaTime >> 8);
         if(isMonsterOrProjectile) {
            int x = DoomCanvas.centerX + (particle.x * widthScale >> 16);
            int y = DoomCanvas.centerY + (particle.y * heightScale >> 16);
            boolean cull = false;
            // Particles outside the box from 0 to clipRight and from 20 to clipBottom are culled.
            if(x <= clipRight && x >= 0 && y <= clipBottom && y >= 20) {
               if(attractRange > 0) {
                  int dx = x - (DoomCanvas.centerX + attractX);
                  int dy = y - (DoomCanvas.centerY + attractY);
                  int sx = prevX - (DoomCanvas.centerX + attractX);
                  int sy = prevY - (DoomCanvas.centerY + attractY);
                  // cull once the particle passes the attractor or comes within range of it
                  if((dx < 0 && sx < 0 || dx >= 0 && sx >= 0) && (dy < 0 && sy < 0 || dy >= 0 && sy >= 0)) {
                     if(Math.abs(dx) <= attractRange && Math.abs(dy) <= attractRange) {
                        cull = true;
                     }
                  } else {
                     cull = true;
                  }
               }
            } else {
               cull = true;
            }

            if(cull) {
               freeParticle(particle);
               particle = next;
               continue;
            }

            if(particle.kind > 0) {
               g.fillRect(x, y, particle.kind, particle.kind);
            } else {
               // Sprite rows are 16 px apart: kind -1 uses row 0, and kind -3 uses row 32.
               int index = 16 * (-particle.kind - 1);
               // The frame changes every 175 ms and runs in reverse for particles moving right.
               int frame = (int)(DoomCanvas.now / 175L) & 3;
               if(particle.velX > 0) {
                  frame = 3 - frame;
               }

               int xPos;
               switch(frame) {
               case 1:
                  xPos = 5;
                  break;
               case 2:
                  xPos = 3;
                  break;
               case 3:
                  xPos = 6;
                  break;
               default:
                  xPos = 0;
               }

               DoomCanvas.drawRegion(particleImage, 0, index, 16, 16, xPos, x, y, 3);
            }
         }

         particle = next;
      }

      // Advanced on every pass, drawing or not, so the next pass applies only the time since this
      // one.
      lastUpdateTime = DoomCanvas.now;
      if(isMonsterOrProjectile) {
         lastRenderTime = DoomCanvas.now;
      }

      // When this pass freed the last particle and the menu preview is shown, the game view is
      // restored.
      if(DoomCanvas.previewShown && particleCount == 0 && count != 0) {
         DoomCanvas.restoreGame();
      }
   }
}
