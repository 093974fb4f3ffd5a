import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed pool of 64 nodes moves between two circular lists, each headed by a sentinel. freeNode
 * is the forward link and activeNode the backward link in both lists. Positions are 8.8 fixed
 * point, relative to the screen centre. emit rescales the static emission parameters in place, so
 * they must be set again before every emit call.
 */
public final class ParticleSystem {
   public static Image particleImage;
   public static ParticleNode listHead;
   public static ParticleNode freeHead;
   public static int particleCount;
   public static int clipRight;
   public static int clipBottom;
   public static int attractRange;
   public static int attractX;
   public static int attractY;
   public static int minVelX;
   public static int maxVelX;
   public static int minVelY;
   public static int maxVelY;
   public static boolean useFixedOrigin;
   public static int minOriginX;
   public static int maxOriginX;
   public static int minOriginY;
   public static int maxOriginY;
   public static int minLife;
   public static int maxLife;
   public static int color;
   public static int gravity;
   public static long lastUpdateTime;
   public static long lastRenderTime;
   public static int emitScaleX;
   public static int emitScaleY;
   public static int emitScale;
   public static int debrisScale;

   public ParticleSystem() {
   }

   public static final void startup() {
      System.out.print("ParticleSystem:startup\n");

      // both lists are circular with a sentinel head
      listHead = new ParticleNode();
      listHead.activeNode = listHead;
      listHead.freeNode = listHead;
      freeHead = new ParticleNode();
      freeHead.activeNode = freeHead;
      freeHead.freeNode = freeHead;

      for(int i = 0; i < 64; ++i) {
         ParticleNode particle = new ParticleNode();
         particle.activeNode = particle;
         particle.freeNode = particle;
         // freeParticle always decrements the count, so the count is reset after the pool is
         // filled.
         freeParticle(particle);
      }

      particleCount = 0;
      // Both scales are 8.8 fixed point: debrisScale = screenWidth/128 (176 gives 352), and
      // emitScale = screenHeight/88 (128 gives 372).
      debrisScale = (Renderer.screenWidth << 16) / 32768;
      emitScale = (Renderer.screenHeight << 16) / 22528;
   }

   /**
    * Unlinks the node from whichever list it is on and pushes it onto the front of the free list.
    */
   public static final void freeParticle(ParticleNode particle) {
      --particleCount;
      particle.activeNode.freeNode = particle.freeNode;
      particle.freeNode.activeNode = particle.activeNode;
      particle.freeNode = freeHead.freeNode;
      particle.activeNode = freeHead;
      particle.freeNode.activeNode = particle;
      freeHead.freeNode = particle;
   }

   public static final void activateParticle(ParticleNode particle) {
      // When the first particle of a burst goes live, the clock restarts so the first step does
      // not include time spent idle.
      if(particleCount == 0) {
         lastUpdateTime = DoomCanvas.now;
      }

      ++particleCount;
      particle.activeNode.freeNode = particle.freeNode;
      particle.freeNode.activeNode = particle.activeNode;
      particle.freeNode = listHead.freeNode;
      particle.activeNode = listHead;
      particle.freeNode.activeNode = particle;
      listHead.freeNode = particle;
   }

   public static final void clearParticles() {
      ParticleNode next;
      for(ParticleNode particle = listHead.freeNode; particle != listHead; particle = next) {
         // The next node is read before freeParticle relinks this one.
         next = particle.freeNode;
         freeParticle(particle);
      }

      particleCount = 0;
   }

   public static final void updateTimestamp() {
      lastUpdateTime = System.currentTimeMillis();
   }

   public static final void computeFade(int distanceTier) {
      if(distanceTier <= 1) {
         emitScaleX = emitScaleY = debrisScale;
         return;
      }

      // Each further tier multiplies by 174/256 (and 235/256). For tier 2, emitScaleX is
      // 174*174>>8 = 118, and with debrisScale 352 the final value is 352*118>>8 = 162.
      emitScaleX = 174;
      emitScaleY = 235;
      for(int i = 1; i < distanceTier; ++i) {
         emitScaleX = emitScaleX * 174 >> 8;
         emitScaleY = emitScaleY * 235 >> 8;
      }

      emitScaleX = debrisScale * emitScaleX >> 8;
      emitScaleY = debrisScale * emitScaleY >> 8;
   }

   public static final void emit(int baseCount, int distanceTier, boolean explosion) {
      computeFade(distanceTier);
      int density = (baseCount << 8) * emitScaleY >> 8;
      // Rounds to whole particles: baseCount 10 with emitScaleY 352 gives 3520, and (3520+128)>>8
      // = 14.
      int count = density + 128 >> 8;
      if(count != 0) {
         // Scales by emitScaleX, rounding by adding half of 65536 before the shift: 10 with scale
         // 162 gives 6.
         minVelX = (minVelX << 8) * emitScaleX + '耀' >> 16;
         maxVelX = (maxVelX << 8) * emitScaleX + '耀' >> 16;
         minVelY = (minVelY << 8) * emitScaleX + '耀' >> 16;
         maxVelY = (maxVelY << 8) * emitScaleX + '耀' >> 16;
         gravity = (gravity << 8) * emitScaleX + '耀' >> 16;
         clipRight = DoomCanvas.viewWidth;
         if(distanceTier == 2) {
            // Tiers 2 to 4 raise the clip line by 48, 54 or 56 units scaled by emitScale.
            // Other tiers keep a fixed 20 px margin.
            clipBottom = DoomCanvas.viewHeight - (12288 * emitScale + '耀' >> 16);
         } else if(distanceTier == 3) {
            clipBottom = DoomCanvas.viewHeight - (13824 * emitScale + '耀' >> 16);
         } else if(distanceTier == 4) {
            clipBottom = DoomCanvas.viewHeight - (14336 * emitScale + '耀' >> 16);
         } else {
            clipBottom = DoomCanvas.viewHeight - 20;
         }

         minOriginX = (minOriginX << 8) * emitScaleX + '耀' >> 16;
         maxOriginX = (maxOriginX << 8) * emitScaleX + '耀' >> 16;
         minOriginY = (minOriginY << 8) * emitScaleX + '耀' >> 16;
         maxOriginY = (maxOriginY << 8) * emitScaleX + '耀' >> 16;
         minLife = (minLife << 8) * emitScaleY + '耀' >> 16;
         maxLife = (maxLife << 8) * emitScaleY + '耀' >> 16;
         // Keeps a zero maximum from turning every particle into kind 0, which is never activated.
         if(maxLife == 0) {
            maxLife = 1;
         }

         spawnParticles(count, explosion);
      }

   }

   public static final void spawnParticles(int count, boolean explosion) {
      int startX = 0;
      int startY = 0;
      if(explosion) {
         count += 5;
      }

      if(useFixedOrigin) {
         if(maxOriginX != minOriginX) {
            // Picks a value in min..max; masking with 0xffff keeps the random value non-negative
            // before %. The addition happens before the shift, so the result is 8.8.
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
      int tile = (DoomRPG.random.nextInt() & '\uffff') % 6;

      for(int i = 0; i < count; ++i) {
         // When the pool runs out, the rest of the request is dropped.
         if(freeHead.freeNode == freeHead) {
            return;
         }

         ParticleNode particle = freeHead.freeNode;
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
            // Velocity is the distance to the attractor divided by 40.
            particle.velX = (x << 8) / 10240;
            particle.velY = (y << 8) / 10240;
         } else {
            if(maxVelX != minVelX) {
               // Scales the random value by 65536/25600, that is by 2.56.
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
            particle.kind = -(1 + (tile + shot) % 6);
         } else if(maxLife != minLife) {
            particle.kind = minLife + (DoomRPG.random.nextInt() & '\uffff') % (maxLife - minLife + 1);
         } else {
            particle.kind = maxLife;
         }

         // Kind 0 stays on the free list and is never shown.
         if(particle.kind != 0) {
            particle.accelY = 0;
            activateParticle(particle);
         }
      }

   }

   /**
    * Every pass moves the particles, but only passes with the flag set clip, cull and draw them.
    * deltaTime is elapsed ms * 25.6, in 8.8 fixed point, so 100 ms gives 2560.
    */
   public static final void render(Graphics g, boolean isMonsterOrProjectile) {
      if(particleCount == 0) {
         return;
      }

      int deltaTime;
      if(DoomCanvas.now > lastUpdateTime) {
         deltaTime = ((int)(DoomCanvas.now - lastUpdateTime) << 16) / 2560;
      } else {
         deltaTime = 0;
      }

      g.setColor(color);
      // Kept to tell whether this pass freed the last particle.
      int count = particleCount;
      ParticleNode particle = listHead.freeNode;

      while(particle != listHead) {
         ParticleNode next = particle.freeNode;
         int prevX = DoomCanvas.centerX + (particle.x * debrisScale >> 16);
         int prevY = DoomCanvas.centerY + (particle.y * emitScale >> 16);
         particle.x += particle.velX * deltaTime >> 8;
         // Gravity builds up in accelY through deltaTime squared.
         particle.accelY += gravity * (deltaTime * deltaTime >> 8) >> 8;
         particle.y += particle.accelY + (particle.velY * deltaTime >> 8);
         if(isMonsterOrProjectile) {
            int x = DoomCanvas.centerX + (particle.x * debrisScale >> 16);
            int y = DoomCanvas.centerY + (particle.y * emitScale >> 16);
            boolean cull = false;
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
               int index = 16 * (-particle.kind - 1);
               // Four frames, each lasting 175 ms, played in reverse for particles moving right.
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

      lastUpdateTime = DoomCanvas.now;
      if(isMonsterOrProjectile) {
         lastRenderTime = DoomCanvas.now;
      }

      // When this pass freed the last particle and a present is waiting, the game view is
      // restored.
      if(DoomCanvas.needsPresent && particleCount == 0 && count != 0) {
         DoomCanvas.restoreGame();
      }
   }
}
