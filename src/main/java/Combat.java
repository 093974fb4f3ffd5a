import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game: the actors of the loaded map and their cell lists, the line trace, the turns, the map
 * events and their commands (see the map format notes in the data sources), the transitions and
 * the saved game. Map events are Renderer.cellEvents entries: cell in bits 0..9, 0x400 enabled,
 * first command in bits 11..18, triggers 0x80000 arrive, 0x100000 leave, 0x200000 use, 0x400000
 * one-shot, command count - 1 in bits 23..25, facing bits 28..31. Commands are
 * Renderer.mapCommands triples (op, a, b).
 */
public final class Combat {

    public static Actor[] actors;
    public static int actorCount;
    /**
     * One list per cell of the 32 x 32 grid, linked through Actor.prev.
     */
    public static final Actor[] tileHeads = new Actor[1024];
    /**
     * Ring of corpses through move.nextCorpse and move.prevCorpse.
     */
    public static Actor corpseHead;
    /**
     * Monsters that attack this turn, linked through move.nextAttacker.
     */
    public static Actor attackHead;
    public static Actor pendingActor;
    /**
     * The 8 drop actors start at poolBase; segment actors run from scanStart to scanEnd.
     */
    public static int poolBase, poolOffset, scanStart, scanEnd;
    public static final int[] reserves = new int[2];
    public static int switchCount;
    public static boolean exitLocked, monsterMoved, locked, waiting, monstersSliding, triggered;
    public static boolean hasLift, hasGuard, aiFrozen, explosions;
    /**
     * The map string shown by the last message command, so a sign is not shown again until the
     * player leaves the cell. 0 is the map name, never a message.
     */
    public static int messageOffset;
    public static long timerDeadline;
    public static int mapIndex, mapX, mapY, liftAmbush;
    public static StringBuffer codeAnswer = new StringBuffer();
    /**
     * Probe flags for leaving a cell (with the move's direction bit) and for arriving in one.
     */
    public static final int[] probeFlags = {0x100000, 0x80000};
    /**
     * The result of the last trace, nearest first.
     */
    public static final Actor[] traceHits = new Actor[24];
    public static int traceCount;

    /**
     * Every segment without an actor of its own is reported as this wall, with flags 0.
     */
    static final Actor WALL = new Actor();
    static final String[] MAPS = {null, "/intro.bsp", "/junction.bsp", "/level01.bsp", "/level02.bsp", "/level03.bsp", "/level04.bsp", "/level05.bsp", "/level06.bsp", "/level07.bsp", "/junction_destroyed.bsp", "/reactor.bsp", "/endgame.bsp", "/items.bsp"};
    /**
     * Effect shapes for particle types 1..5.
     */
    static final short[] EFFECT_SHAPES = {194, 193, 197, 198, 197};
    static final ActorState[] effectStates = new ActorState[8];
    static final long[] keys = new long[24];
    static Actor[] segActors;
    static int effectNext, mapNumber, pendingTarget, arriveX, arriveY, arriveAngle;
    static int seqX, seqY, seqRadius, secretsFound;
    static long seqNext, seqEnd;

    /**
     * Combat startup, after the entity table: the wall stand-in and the effect slots.
     */
    public static final void initCombat() {
        System.out.print("Combat:startup\n");
        EntityDef def = WALL.type = new EntityDef();
        def.kind = 9;
        def.typeId = -1;
        def.label = new StringBuffer();
        for (int i = 0; i < 8; ++i) {
            effectStates[i] = new ActorState();
        }
    }

    /**
     * Applies the saved move frames once the canvas exists; the constructor sets them from the JAD.
     */
    public static final void loadMoveFrames() throws Exception {
        DataInputStream in = readRecord("Settings");
        in.readByte();
        in.readBoolean();
        in.readBoolean();
        DoomCanvas.setMoveFrames(in.readByte());
    }

    /**
     * Builds the actors of the map just read: one per thing with an EntityDef, the 8 drop slots on
     * the projectile things, one per segment whose texture t has the EntityDef 256 + t. Then the
     * map's saved state is put back, or every shown thing actor joins its cell.
     */
    public static final void loadAssets() {
        ActorNode[] things = Renderer.things;
        Slot[] segs = Renderer.segments;
        int n = Renderer.thingCount - 8;
        mapNumber = mapNumberOf(DoomCanvas.mapName);
        actors = new Actor[n + 8 + segs.length];
        segActors = new Actor[segs.length];
        actorCount = 0;
        traceCount = 0;
        for (int i = 0; i < n; ++i) {
            ActorNode node = things[i];
            EntityDef def = EntityDef.findById(node.flags & 0x1FF);
            if (def != null) {
                Actor actor = addActor(def, i + 1);
                node.ownerActor = actor;
                actor.cellIndex = (short)((node.x >> 6) + (node.y >> 6) * 32);
                if (def.kind == 1) {
                    actor.move = new Context();
                    actor.move.statBlock = new Weapon();
                }
                actor.applyState();
            }
        }
        poolBase = actorCount;
        poolOffset = 0;
        for (int i = 0; i < 8; ++i) {
            things[n + i].flags = 0x10000;
            things[n + i].ownerActor = addActor(null, n + i + 1);
        }
        scanStart = actorCount;
        for (int i = 0; i < segs.length; ++i) {
            EntityDef def = EntityDef.findById(256 + segs[i].texId);
            if (def != null) {
                Slot s = segs[i];
                Actor actor = segActors[i] = addActor(def, 0x200000 | i + 1);
                actor.cellIndex = (short)((s.first.x + s.second.x >> 7) + (s.first.y + s.second.y >> 7) * 32);
                actor.applyState();
            }
        }
        scanEnd = actorCount - 1;
        exitLocked = false;
        for (int k = 0; k < Renderer.mapCommands.length; k += 3) {
            if (Renderer.mapCommands[k] == 15) {
                exitLocked = true;
            }
        }
        if (!restoreMapState()) {
            for (int i = 0; i < poolBase; ++i) {
                linkActor(actors[i]);
            }
        }
    }

    static Actor addActor(EntityDef def, int flags) {
        Actor actor = actors[actorCount++] = new Actor();
        actor.type = def;
        actor.flags = flags;
        return actor;
    }

    static int mapNumberOf(String name) {
        for (int i = 1; i < MAPS.length; ++i) {
            if (MAPS[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Puts the player on the arrival cell an enterMap or loadSave asked for, or on the map's
     * START command, and starts the map's play time.
     */
    public static final void placePlayer() {
        int x = arriveX;
        int y = arriveY;
        int angle = arriveAngle;
        if (x == 0) {
            for (int k = 0; k < Renderer.mapCommands.length; k += 3) {
                if (Renderer.mapCommands[k] == 1) {
                    x = (Renderer.mapCommands[k + 1] & 31) * 64 + 32;
                    y = (Renderer.mapCommands[k + 1] >> 5) * 64 + 32;
                    angle = Renderer.mapCommands[k + 2];
                }
            }
        }
        arriveX = 0;
        DoomCanvas.camX = DoomCanvas.targetX = x;
        DoomCanvas.camY = DoomCanvas.targetY = y;
        DoomCanvas.angle = DoomCanvas.targetAngle = angle & 0xFF;
        Player2.startLevel();
        Player2.secrets = secretsFound;
        secretsFound = 0;
        if (hasGuard) {
            Player2.saveWeaponMask();
        }
    }

    /**
     * A lift ride into an ambush: every monster of the new map is awake.
     */
    public static final void startEncounter() {
        for (int i = 0; i < poolBase; ++i) {
            if (actors[i].move != null) {
                actors[i].flags |= 0x80000;
            }
        }
        DoomCanvas.shakeAndVibrate(1000, 4, 300);
    }

    /**
     * The hub is known: its whole automap is shown.
     */
    public static final void enterJunction() {
        for (int i = 0; i < 1024; ++i) {
            Renderer.blockFlags[i] |= 0x10;
        }
    }

    // ---- cells and the trace ----

    public static final void linkToCell(Actor actor, int cx, int cy) {
        int c = cx + cy * 32;
        actor.cellIndex = (short)c;
        actor.prev = tileHeads[c];
        tileHeads[c] = actor;
    }

    /**
     * Links a thing actor to the cell of its thing, unless the thing is hidden.
     */
    public static final void linkActor(Actor actor) {
        ActorNode node = Renderer.things[(actor.flags & 0xFFFF) - 1];
        if ((node.flags & 0x10000) == 0) {
            linkToCell(actor, node.x >> 6, node.y >> 6);
        }
    }

    public static final void removeFromCell(Actor actor) {
        int c = actor.cellIndex;
        if (tileHeads[c] == actor) {
            tileHeads[c] = actor.prev;
        } else {
            for (Actor a = tileHeads[c]; a != null; a = a.prev) {
                if (a.prev == actor) {
                    a.prev = actor.prev;
                    break;
                }
            }
        }
        actor.prev = null;
    }

    static boolean isLinked(Actor actor) {
        for (Actor a = tileHeads[actor.cellIndex]; a != null; a = a.prev) {
            if (a == actor) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first actor on the cell of (x, y) whose kind bit is in mask.
     */
    public static final Actor actorAt(int x, int y, int mask) {
        for (Actor a = tileHeads[(x >> 6) + (y >> 6) * 32]; a != null; a = a.prev) {
            if ((mask & 1 << a.type.kind) != 0) {
                return a;
            }
        }
        return null;
    }

    public static final Actor findActorAt(int x, int y) {
        return tileHeads[(x >> 6) + (y >> 6) * 32];
    }

    /**
     * Traces from (x1, y1) to (x2, y2): the actors on the cells it passes (self excepted) and the
     * segments it crosses, whose kind bit is in mask, nearest first. Plain walls come as WALL. A
     * monster's move from where it stands (kind 8 in the mask) also stops at the player's cell.
     */
    public static final void traceLine(int x1, int y1, int x2, int y2, Actor self, int mask) {
        int n = 0;
        int last = -1;
        int playerCell = -1;
        if (self != null && (mask & 0x100) != 0 && (self.flags & 0x200000) == 0) {
            ActorNode node = Renderer.things[(self.flags & 0xFFFF) - 1];
            if (node.x == x1 && node.y == y1) {
                playerCell = (DoomCanvas.targetX >> 6) + (DoomCanvas.targetY >> 6) * 32;
            }
        }
        // Both ends are taken to their cell centres, so a trace between cell corners tests the
        // same walls as one between the centres.
        x1 = (x1 & ~63) + 32;
        y1 = (y1 & ~63) + 32;
        x2 = (x2 & ~63) + 32;
        y2 = (y2 & ~63) + 32;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 5) + 1;
        for (int s = 0; s <= steps; ++s) {
            int px = x1 + dx * s / steps;
            int py = y1 + dy * s / steps;
            if (px < 0 || py < 0 || px >= 2048 || py >= 2048) {
                break;
            }
            int c = (px >> 6) + (py >> 6) * 32;
            if (c == last) {
                continue;
            }
            last = c;
            if (c == playerCell) {
                n = addHit(n, WALL, ((long)(px - x1) * dx + (long)(py - y1) * dy) * 2 + 1);
            }
            for (Actor a = tileHeads[c]; a != null; a = a.prev) {
                if (a != self && (mask & 1 << a.type.kind) != 0) {
                    ActorNode node = Renderer.things[(a.flags & 0xFFFF) - 1];
                    n = addHit(n, a, ((long)(node.x - x1) * dx + (long)(node.y - y1) * dy) * 2 + 1);
                }
            }
        }
        Slot[] segs = Renderer.segments;
        for (int i = 0; i < segs.length; ++i) {
            Slot seg = segs[i];
            int ax = seg.first.x;
            int ay = seg.first.y;
            int sx = seg.second.x - ax;
            int sy = seg.second.y - ay;
            long d = (long)dx * sy - (long)dy * sx;
            if (d == 0) {
                continue;
            }
            long t = (long)(ax - x1) * sy - (long)(ay - y1) * sx;
            long u = (long)(ax - x1) * dy - (long)(ay - y1) * dx;
            if (d < 0) {
                d = -d;
                t = -t;
                u = -u;
            }
            if (t < 0 || t > d || u < 0 || u > d) {
                continue;
            }
            Actor a = segActors[i] != null ? segActors[i] : WALL;
            if ((mask & 1 << a.type.kind) != 0) {
                n = addHit(n, a, t * ((long)dx * dx + (long)dy * dy) / d * 2);
            }
        }
        traceCount = n;
    }

    static int addHit(int n, Actor a, long key) {
        if (n == traceHits.length) {
            if (key >= keys[n - 1]) {
                return n;
            }
            --n;
        }
        int i = n;
        while (i > 0 && keys[i - 1] > key) {
            traceHits[i] = traceHits[i - 1];
            keys[i] = keys[i - 1];
            --i;
        }
        traceHits[i] = a;
        keys[i] = key;
        return n + 1;
    }

    /**
     * Sets the probe flags of a player move: leaving with the move's direction bit, arriving. A
     * target left by a refused code is dropped unless a timer waits for it.
     */
    public static final void prepareMove(int x1, int y1, int x2, int y2) {
        int dir = x2 > x1 ? 0x20000000 : (x2 < x1 ? 0x80000000 : (y2 < y1 ? 0x10000000 : 0x40000000));
        probeFlags[0] = 0x100000 | dir;
        messageOffset = 0;
        if (timerDeadline == 0L) {
            mapIndex = 0;
        }
    }

    // ---- corpses, removal, drops and effects ----

    public static final void addCorpse(Actor actor) {
        Context m = actor.move;
        if (m.nextCorpse != null) {
            return;
        }
        if (corpseHead == null) {
            m.nextCorpse = m.prevCorpse = actor;
            corpseHead = actor;
        } else {
            Context h = corpseHead.move;
            m.nextCorpse = corpseHead;
            m.prevCorpse = h.prevCorpse;
            h.prevCorpse.move.nextCorpse = actor;
            h.prevCorpse = actor;
        }
    }

    /**
     * A taken pickup or a resolved object leaves the world.
     */
    public static final void removeFromWorld(Actor actor) {
        removeFromCell(actor);
        if ((actor.flags & 0x200000) == 0) {
            Renderer.things[(actor.flags & 0xFFFF) - 1].flags |= 0x10000;
            actor.flags |= 0x20000;
        }
        DoomCanvas.requestRedraw();
    }

    /**
     * Places a thing of the given type on the next drop slot, showing the given frame, as scenery
     * (a spent captive's remains).
     */
    public static final void spawnRemains(byte type, byte frame, int x, int y) {
        Actor actor = actors[poolBase + poolOffset];
        poolOffset = (poolOffset + 1) % 8;
        removeFromCell(actor);
        actor.type = EntityDef.findById(type);
        ActorNode node = Renderer.things[(actor.flags & 0xFFFF) - 1];
        node.flags = type | frame << 9 | 0x1000000;
        node.x = x;
        node.y = y;
        node.ownerActor = actor;
        Renderer.linkThing(node);
        DoomCanvas.requestRedraw();
    }

    /**
     * Starts an effect of type 1..5 (ActorState tables index type - 1) on the next effect thing.
     * Its start time may be pushed back by the caller.
     */
    public static final ActorState spawnParticle(int type, int x, int y) {
        int i = effectNext;
        effectNext = (effectNext + 1) % 8;
        ActorNode node = Renderer.effects[i];
        ActorState st = effectStates[i];
        node.x = x;
        node.y = y;
        node.flags = EFFECT_SHAPES[type - 1] | 0x10000;
        node.effectFlags = 0;
        Renderer.linkThing(node);
        st.owner = node;
        st.frameIndex = -1;
        st.frameCount = ActorState.FRAME_COUNTS[type - 1];
        st.frameDelay = ActorState.FRAME_DELAYS[type - 1];
        st.startTime = DoomCanvas.now;
        if (type == 1 && explosions) {
            SoundPlayer.playWithPriority(0);
        }
        return st;
    }

    /**
     * The impact effect on a hit target. Its node's effectFlags hold options: 4 shakes the view when
     * the effect starts.
     */
    public static final ActorNode spawnImpact(int type, int x, int y) {
        return spawnParticle(type, x, y).owner;
    }

    /**
     * Splash damage around (x, y): the 4 neighbouring cells, or 8 when wide. Monsters lose the
     * stats, objects that can be hit resolve, and the player is hurt unless the player fired.
     */
    public static final void splashDamage(int x, int y, int damage, int hits, boolean wide, boolean byPlayer) {
        for (int i = 0; i < 8; ++i) {
            int nx = x + (i < 2 ? (i * 2 - 1) * 64 : (i < 4 ? 0 : (i & 1) * 128 - 64));
            int ny = y + (i < 2 ? 0 : (i < 4 ? (i * 2 - 5) * 64 : (i & 2) * 64 - 64));
            if (i >= 4 && !wide) {
                break;
            }
            if (!byPlayer && nx >> 6 == DoomCanvas.targetX >> 6 && ny >> 6 == DoomCanvas.targetY >> 6) {
                Player2.takeDamage(damage, hits);
            }
            if (nx < 0 || ny < 0 || nx >= 2048 || ny >= 2048) {
                continue;
            }
            Actor a = actorAt(nx, ny, 0x1402);
            if (a == null) {
                continue;
            }
            spawnParticle(1, nx, ny);
            if (a.type.kind == 1) {
                a.deductStat(damage, hits);
                if (a.move.statBlock.getHealth() <= 0) {
                    a.resolveEvent();
                }
            } else {
                a.resolveEvent();
            }
        }
    }

    /**
     * The exit sequence: explosions within radius of (x, y) for two seconds, with input locked;
     * then the map's locked exits open.
     */
    public static final void startSequence(int x, int y, int radius) {
        seqX = x;
        seqY = y;
        seqRadius = radius;
        seqNext = DoomCanvas.now;
        seqEnd = DoomCanvas.now + 2000L;
        locked = true;
        DoomCanvas.shakeAndVibrate(2000, 4, 500);
    }

    /**
     * A gate (texture 7) finished opening: its cell loses the automap door mark.
     */
    public static final void unmarkOpenGates() {
        Slot[] segs = Renderer.segments;
        for (int i = 0; i < segs.length; ++i) {
            Slot s = segs[i];
            if (s.texId == 7 && (s.segFlags & 0x40) != 0 && Math.abs(s.second.x - s.first.x) + Math.abs(s.second.y - s.first.y) < 8) {
                Renderer.blockFlags[(s.first.x + s.second.x >> 7) + (s.first.y + s.second.y >> 7) * 32] &= ~4;
            }
        }
        DoomCanvas.requestRedraw();
    }

    // ---- turns ----

    /**
     * A monster drawn wakes only when no wall, door or gate stands between it and the player.
     */
    public static final void wakeOnSight(Actor actor) {
        ActorNode node = Renderer.things[(actor.flags & 0xFFFF) - 1];
        traceLine(DoomCanvas.camX, DoomCanvas.camY, node.x, node.y, null, 0xC280);
        if (traceCount == 0) {
            actor.flags |= 0x80000;
        }
    }

    /**
     * Ends the player's turn on (x, y). On arrival the cell's pickups and hazards act on the
     * player. Then the awake monsters decide: attacks join attackHead, moves set monsterMoved.
     */
    public static final void endPlayerTurn(int x, int y, boolean arrived) {
        if (triggered || actors == null) {
            triggered = false;
            return;
        }
        if (arrived) {
            Actor next;
            for (Actor a = tileHeads[(x >> 6) + (y >> 6) * 32]; a != null; a = next) {
                next = a.prev;
                a.performAction();
            }
        }
        Player2.countMove();
        if (aiFrozen) {
            return;
        }
        for (int i = 0; i < poolBase; ++i) {
            Actor a = actors[i];
            if (a.move != null && (a.flags & 0xA0000) == 0x80000 && a.move.statBlock.getHealth() > 0
                    && (Renderer.things[(a.flags & 0xFFFF) - 1].flags & 0x1000000) == 0) {
                a.think();
            }
        }
    }

    /**
     * Hands the turn to the monsters when any of them moves or attacks.
     */
    public static final void startMonstersTurn() {
        if (monsterMoved) {
            monsterMoved = false;
            monstersSliding = true;
        }
        if (monstersSliding || attackHead != null) {
            waiting = true;
        }
    }

    /**
     * While the monsters' turn runs: true while they still slide. After that the first queued
     * attack starts (the rest follow through move.nextAttacker), or the turn ends.
     */
    public static final boolean runMonstersTurn() {
        if (monstersSliding) {
            return true;
        }
        if (attackHead != null) {
            pendingActor = attackHead;
            attackHead = null;
            BattleScene.start(pendingActor, pendingActor.move.attackTarget);
            return false;
        }
        waiting = false;
        DoomCanvas.drawStatusBar(ResourceStrings.softKeyLeft, ResourceStrings.softKeyRightGame);
        DoomCanvas.updateHitTarget();
        return true;
    }

    public static final boolean isMonstersTurn() {
        return waiting;
    }

    /**
     * The last monster attack is over: the turn goes back to the player.
     */
    public static final void endMonstersTurn() {
        for (int i = 0; i < poolBase; ++i) {
            actors[i].flags &= ~0x10000;
        }
        attackHead = null;
        waiting = false;
        DoomCanvas.updateHitTarget();
        DoomCanvas.requestRedraw();
    }

    /**
     * Using an inventory item takes the player's turn.
     */
    public static final void spendTurn() {
        endPlayerTurn(DoomCanvas.targetX, DoomCanvas.targetY, false);
        startMonstersTurn();
    }

    /**
     * Every frame: effects advance, monsters slide, the exit sequence runs.
     */
    public static final void tick() {
        long now = DoomCanvas.now;
        for (int i = 0; i < 8; ++i) {
            ActorState st = effectStates[i];
            ActorNode node;
            if (st == null || (node = st.owner) == null) {
                continue;
            }
            // a live effect keeps the run loop ticking until it ends
            DoomCanvas.needsRedraw = true;
            if (now < st.startTime) {
                continue;
            }
            int f = st.frameDelay == 0 ? st.frameCount : (int)((now - st.startTime) / st.frameDelay);
            if (f >= st.frameCount) {
                node.flags |= 0x10000;
                st.owner = null;
            } else if (f != st.frameIndex) {
                if (st.frameIndex < 0 && (node.effectFlags & 4) != 0) {
                    DoomCanvas.shakeAndVibrate(300, 3, 0);
                }
                st.frameIndex = f;
                node.flags = node.flags & ~0x11E00 | f << 9;
            } else {
                continue;
            }
            DoomCanvas.requestRedraw();
        }
        if (monstersSliding) {
            boolean moved = false;
            for (int i = 0; i < poolBase; ++i) {
                Actor a = actors[i];
                if (a.move != null && (a.flags & 0x20000) == 0 && a.advancePosition()) {
                    moved = true;
                }
            }
            monstersSliding = moved || monsterMoved;
            monsterMoved = false;
        }
        if (seqEnd != 0L) {
            if (now >= seqEnd) {
                seqEnd = 0L;
                locked = false;
                exitLocked = false;
                DoomCanvas.requestRedraw();
            } else if (now >= seqNext) {
                seqNext = now + 200L;
                int r = DoomRPG.random.nextInt();
                spawnParticle(1, seqX + (r & 0xFF) * seqRadius / 128 - seqRadius, seqY + (r >> 8 & 0xFF) * seqRadius / 128 - seqRadius);
            }
        }
    }

    // ---- map events ----

    /**
     * Runs the enabled events of the cell of (x, y) that match flags (see the class comment). 0x100
     * in flags is a use, which also takes the facing. Returns whether any event ran.
     */
    public static final boolean probeTile(int x, int y, int flags) {
        triggered = false;
        int[] ids = Renderer.cellEvents;
        if (ids == null || ids.length == 0 || x < 0 || y < 0 || x >= 2048 || y >= 2048) {
            return false;
        }
        int cell = (x >> 6) + (y >> 6) * 32;
        int i = Renderer.findIndex(cell);
        if (i < 0) {
            return false;
        }
        while (i > 0 && (ids[i - 1] & 0x3FF) == cell) {
            --i;
        }
        if ((flags & 0x100) != 0) {
            flags |= 0x200000 | DoomCanvas.facingBits();
            messageOffset = 0;
        }
        int trigger = flags & 0x380000;
        boolean ran = false;
        for (; i < ids.length && (ids[i] & 0x3FF) == cell; ++i) {
            int e = ids[i];
            int t = e & 0x380000;
            if ((e & 0x400) == 0 || t != trigger && (t != 0 || (trigger & ~0x80000) != 0) || (e & 0xF0000000) != 0 && (e & flags & 0xF0000000) == 0) {
                continue;
            }
            ran = true;
            if (runCommands(e >> 11 & 0xFF, (e >> 23 & 7) + 1) && (e & 0x400000) != 0) {
                ids[i] &= ~0x400;
            }
        }
        return ran;
    }

    static StringBuffer mapString(int i) {
        return new StringBuffer(Renderer.mapStrings[i].toString());
    }

    static void aim(int t) {
        pendingTarget = t;
        mapIndex = t & 0xFF;
        mapX = (t & 0x40000) != 0 ? (t >> 8 & 31) : -1;
        mapY = t >> 13 & 31;
    }

    /**
     * Runs count commands from index k. A failed requirement stops the list and returns false.
     */
    static boolean runCommands(int k, int count) {
        int[] ld = Renderer.mapCommands;
        for (; count > 0; --count, ++k) {
            int a = ld[k * 3 + 1];
            int b = ld[k * 3 + 2];
            switch (ld[k * 3]) {
                case 2: {
                    if (a == messageOffset) {
                        break;
                    }
                    aim(b);
                    messageOffset = a;
                    DoomCanvas.showMessage(mapString(a), false);
                    triggered = true;
                    break;
                }
                case 3: {
                    codeAnswer = mapString(a >>> 16);
                    aim(b);
                    DoomCanvas.showCodePrompt(mapString(a & 0xFFFF));
                    triggered = true;
                    break;
                }
                case 4:
                case 5: {
                    for (int i = 0; i < b; ++i) {
                        Slot s = Renderer.segments[a + i];
                        if (ld[k * 3] == 4) {
                            if ((s.segFlags & 0x200) != 0 ? s.first.y < s.second.y : s.first.x < s.second.x) {
                                s.segFlags |= 0x40;
                            } else {
                                s.segFlags &= ~0x40;
                            }
                        }
                        DoomCanvas.queueTask(s);
                    }
                    break;
                }
                case 6: {
                    if ((a & 0x800000) != 0 && exitLocked) {
                        Hud.addMessage(Renderer.mapStrings[b].toString());
                        DoomCanvas.moveBlocked = true;
                        return false;
                    }
                    aim(a);
                    enterMap(mapIndex, mapX + 1, mapY);
                    triggered = true;
                    break;
                }
                case 7: {
                    if (timerDeadline == 0L) {
                        aim(a);
                        timerDeadline = DoomCanvas.now + b;
                    }
                    break;
                }
                case 8: {
                    MenuSystem.shopIndex = a;
                    MenuSystem.setState(35);
                    triggered = true;
                    break;
                }
                case 9: {
                    ++Player2.secrets;
                    if (a != 0) {
                        Hud.addMessage(Renderer.mapStrings[a].toString());
                    }
                    break;
                }
                case 10: {
                    Player2.logText.append(Renderer.mapStrings[a]).append('|');
                    Hud.addMessage(Renderer.mapStrings[a].toString());
                    break;
                }
                case 11: {
                    if (a == 4) {
                        Player2.keyMask |= 1 << b;
                    } else {
                        Player2.giveItem(a, b);
                    }
                    break;
                }
                case 12: {
                    if (a == 4 ? (Player2.keyMask & 1 << (b & 0xFF)) == 0 : !Player2.hasEnough(a, b)) {
                        if (a == 4) {
                            Hud.addMessage(Renderer.mapStrings[b >> 8].toString());
                        }
                        DoomCanvas.moveBlocked = true;
                        return false;
                    }
                    break;
                }
                case 13: {
                    if (a != 0) {
                        Player2.saveWeaponMask();
                    } else {
                        Player2.restoreWeapon();
                    }
                    break;
                }
                case 14: {
                    DoomCanvas.shakeAndVibrate(a, b & 0xFFFF, b >>> 16);
                    break;
                }
                case 15: {
                    reserves[0] = a;
                    reserves[1] = b;
                    for (int i = 0; i < poolBase; ++i) {
                        if (actors[i].type.kind == 12 && actors[i].type.subKind == 4) {
                            actors[i].flags |= 0x40000;
                        }
                    }
                    break;
                }
                case 34: {
                    ActorNode node = Renderer.things[(a & 0x1FFF) - 1];
                    Actor actor = node.ownerActor;
                    node.flags = node.flags & ~0x1FFF | a >>> 13;
                    if (actor != null) {
                        removeFromCell(actor);
                    }
                    if (b == 1) {
                        node.flags &= ~0x10000;
                    } else if (b == 2) {
                        node.flags |= 0x10000;
                    }
                    if (actor != null) {
                        linkActor(actor);
                    }
                    DoomCanvas.requestRedraw();
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Leaves for map index (1..13, see MAPS). x is the arrival cell's column + 1, or 0 for the
     * map's start. The command that set the target chose the transition and the screen; on the
     * current map without a screen the player is only moved.
     */
    public static final void enterMap(int index, int x, int y) {
        int t = pendingTarget;
        pendingTarget = 0;
        mapIndex = 0;
        arriveX = x == 0 ? 0 : x * 64 - 32;
        arriveY = y * 64 + 32;
        arriveAngle = (t >> 24 & 3) * 64;
        if (index == mapNumber && (t & 0x600000) == 0) {
            if (x != 0) {
                DoomCanvas.camX = DoomCanvas.targetX = arriveX;
                DoomCanvas.camY = DoomCanvas.targetY = arriveY;
                DoomCanvas.angle = DoomCanvas.targetAngle = arriveAngle;
                arriveX = 0;
                DoomCanvas.updateAngle();
                DoomCanvas.markVisited();
                DoomCanvas.requestRedraw();
            }
            return;
        }
        saveMapState();
        int mode = t >> 19 & 3;
        hasLift = mode == 1 || mode == 2;
        liftAmbush = mode == 2 ? 1 : 0;
        hasGuard = mode == 3;
        int screen = t >> 21 & 3;
        Player2.endLevel(screen != 0);
        if (screen != 0) {
            MenuController.nextMapName = new StringBuffer(MAPS[index]);
            MenuSystem.setState(screen == 1 ? 11 : 12);
        } else {
            DoomCanvas.changeMap(MAPS[index]);
        }
    }

    // ---- freeing ----

    /**
     * Frees the level: actors, cell lists, the turn and the map events' state.
     */
    public static final void clearAll() {
        for (int i = 0; i < actorCount; ++i) {
            Actor.resetActor(actors[i]);
        }
        for (int i = 0; i < 1024; ++i) {
            tileHeads[i] = null;
        }
        for (int i = 0; i < traceHits.length; ++i) {
            traceHits[i] = null;
        }
        for (int i = 0; i < 8; ++i) {
            if (effectStates[i] != null) {
                effectStates[i].owner = null;
            }
        }
        actors = null;
        segActors = null;
        actorCount = traceCount = 0;
        corpseHead = attackHead = pendingActor = null;
        waiting = monstersSliding = locked = monsterMoved = triggered = exitLocked = false;
        timerDeadline = seqEnd = 0L;
        mapIndex = pendingTarget = switchCount = messageOffset = 0;
        reserves[0] = reserves[1] = 0;
    }

    /**
     * Frees the game when the MIDlet is destroyed.
     */
    public static final void reset() {
        clearAll();
        codeAnswer = new StringBuffer();
        arriveX = 0;
        mapNumber = 0;
        hasLift = hasGuard = false;
        liftAmbush = 0;
    }

    // ---- saved game and settings (RMS) ----

    static DataInputStream readRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    static void writeRecord(String name, ByteArrayOutputStream bytes) throws Exception {
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // no such store
        }
    }

    /**
     * Settings record: version, vibration, sound, move frames. Unless quiet, a failed write is
     * passed to the caller.
     */
    public static final void saveSettings(boolean quiet) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeBoolean(DoomCanvas.vibrateEnabled);
            out.writeBoolean(SoundPlayer.enabled);
            out.writeByte(DoomCanvas.moveFrames);
            writeRecord("Settings", bytes);
        } catch (Exception e) {
            if (!quiet) {
                throw new RuntimeException(e.toString());
            }
        }
    }

    /**
     * Writes the checkpoint (map, position, facing, the player) and brings the runtime images back.
     */
    public static final void saveCheckpoint(String name, int x, int y, int angle, boolean showProgress) {
        writeSave(name, x, y, angle);
        DoomCanvas.loadRuntimeImages(showProgress);
    }

    static void writeSave(String name, int x, int y, int angle) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(angle & 0xFF);
            out.writeInt(Player2.stats.packed1);
            out.writeInt(Player2.stats.packed2);
            out.writeInt(Player2.weaponMask);
            out.writeInt(Player2.savedWeaponMask);
            out.writeByte(Player2.currentWeapon);
            out.write(Player2.ammo);
            out.write(Player2.powerups);
            out.writeInt(Player2.keyMask);
            out.writeInt(Player2.points);
            out.writeInt(Player2.level);
            out.writeInt(Player2.experience);
            out.writeInt(Player2.nextLevelXp);
            out.writeInt(Player2.completedMask);
            out.writeInt(Player2.allItemsMask);
            out.writeInt(Player2.fullyClearedMask);
            out.writeLong(Player2.totalPlayTime);
            out.writeInt(Player2.totalMoves);
            out.writeInt(Player2.deathCount);
            writeRecord("Save", bytes);
            canContinue();
        } catch (Exception e) {
            // the game goes on without a checkpoint
        }
    }

    /**
     * Saves the game (the menu's save rows): the player as now, with this map's play time so far,
     * at the checkpoint (level, x, y, angle); with keepMap also the map's changed state, so loading
     * finds the map as it was left.
     */
    public static final void saveGame(String level, int x, int y, int angle, boolean keepMap) {
        if (keepMap) {
            saveMapState();
        }
        long time = Player2.totalPlayTime;
        int ticks = Player2.totalMoves;
        Player2.totalPlayTime += System.currentTimeMillis() - Player2.levelStartTime;
        Player2.totalMoves += Player2.levelMoves;
        writeSave(level, x, y, angle);
        Player2.totalPlayTime = time;
        Player2.totalMoves = ticks;
    }

    /**
     * Loads the map named level with the player at (x, y, angle), or at its start when x is 0, and
     * puts the player back as the checkpoint holds it.
     */
    static void loadSave(String level, int x, int y, int angle) {
        if (canContinue()) {
            try {
                DataInputStream in = readRecord("Save");
                in.readUTF();
                in.skipBytes(6);
                Player2.stats.packed1 = in.readInt();
                Player2.stats.packed2 = in.readInt();
                Player2.weaponMask = in.readInt();
                Player2.savedWeaponMask = in.readInt();
                Player2.currentWeapon = in.readByte();
                in.readFully(Player2.ammo);
                in.readFully(Player2.powerups);
                Player2.keyMask = in.readInt();
                Player2.points = in.readInt();
                Player2.level = in.readInt();
                Player2.experience = in.readInt();
                Player2.nextLevelXp = in.readInt();
                Player2.completedMask = in.readInt();
                Player2.allItemsMask = in.readInt();
                Player2.fullyClearedMask = in.readInt();
                Player2.totalPlayTime = in.readLong();
                Player2.totalMoves = in.readInt();
                Player2.deathCount = in.readInt();
            } catch (Exception e) {
                // a missing or damaged record leaves the player as is
            }
        }
        arriveX = x;
        arriveY = y;
        arriveAngle = angle;
        hasLift = hasGuard = false;
        liftAmbush = 0;
        DoomCanvas.changeMap(level);
    }

    /**
     * Whether a whole checkpoint can be read; refreshes the save-slot facts on DoomCanvas.
     */
    public static final boolean canContinue() {
        try {
            DataInputStream in = readRecord("Save");
            DoomCanvas.savedLevel = in.readUTF();
            DoomCanvas.savedX = in.readShort();
            DoomCanvas.savedY = in.readShort();
            DoomCanvas.savedAngle = in.readShort();
            return DoomCanvas.hasSave = mapNumberOf(DoomCanvas.savedLevel) != 0 && in.available() == 76;
        } catch (Exception e) {
            return DoomCanvas.hasSave = false;
        }
    }

    /**
     * 1: the saved game; 2: this level again from its start; 3: back to the hub. 2 and 3 bring the
     * player back as the checkpoint holds it.
     */
    public static final void loadCheckpoint(int n) {
        if (n == 1) {
            loadSave(DoomCanvas.savedLevel, DoomCanvas.savedX, DoomCanvas.savedY, DoomCanvas.savedAngle);
        } else {
            loadSave(n == 2 && mapNumber != 0 ? MAPS[mapNumber] : MAPS[2], 0, 0, 0);
        }
    }

    /**
     * A new game over a save: the checkpoint and every map's state are dropped.
     */
    public static final void abandonRun() {
        deleteStore("Save");
        resetProgress();
        DoomCanvas.hasSave = false;
    }

    /**
     * Completion marks are cleared and every map starts fresh again.
     */
    public static final void resetProgress() {
        Player2.completedMask = 0;
        Player2.allItemsMask = 0;
        Player2.fullyClearedMask = 0;
        for (int i = 1; i < MAPS.length; ++i) {
            deleteStore("Map" + i);
        }
    }

    /**
     * Keeps the changed state of the map being left: things, actors, segments, events, the
     * automap and the reactor.
     */
    static void saveMapState() {
        if (mapNumber == 0 || actors == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Slot[] segs = Renderer.segments;
            int[] ids = Renderer.cellEvents;
            out.writeShort(Renderer.thingCount);
            out.writeShort(actorCount);
            out.writeShort(segs.length);
            out.writeShort(ids.length);
            for (int i = 0; i < Renderer.thingCount; ++i) {
                ActorNode node = Renderer.things[i];
                out.writeShort(node.x);
                out.writeShort(node.y);
                out.writeInt(node.flags);
            }
            for (int i = 0; i < actorCount; ++i) {
                Actor a = actors[i];
                out.writeShort(a.type == null ? -1 : a.type.typeId);
                out.writeInt(a.flags);
                out.writeShort(isLinked(a) ? a.cellIndex : -1);
                if (a.move != null) {
                    out.writeShort(a.move.slideX);
                    out.writeShort(a.move.slideY);
                    out.writeInt(a.move.statBlock.packed1);
                    out.writeInt(a.move.statBlock.packed2);
                }
            }
            for (int i = 0; i < segs.length; ++i) {
                Slot s = segs[i];
                out.writeShort(s.first.x);
                out.writeShort(s.first.y);
                out.writeShort(s.first.tex);
                out.writeShort(s.second.x);
                out.writeShort(s.second.y);
                out.writeShort(s.second.tex);
                out.writeShort(s.texId);
                out.writeInt(s.segFlags);
            }
            for (int i = 0; i < ids.length; ++i) {
                out.writeInt(ids[i]);
            }
            out.write(Renderer.blockFlags);
            out.writeInt(reserves[0]);
            out.writeInt(reserves[1]);
            out.writeByte(switchCount);
            out.writeBoolean(exitLocked);
            out.writeByte(Player2.secrets);
            writeRecord("Map" + mapNumber, bytes);
        } catch (Exception e) {
            // the map will start fresh next time
        }
    }

    /**
     * Puts back what saveMapState kept for this map. False when there is nothing (or it does not
     * fit the map).
     */
    static boolean restoreMapState() {
        DataInputStream in;
        try {
            in = readRecord("Map" + mapNumber);
            if (in.readShort() != Renderer.thingCount || in.readShort() != actorCount || in.readShort() != Renderer.segments.length || in.readShort() != Renderer.cellEvents.length) {
                return false;
            }
            for (int i = 0; i < Renderer.thingCount; ++i) {
                ActorNode node = Renderer.things[i];
                node.x = in.readShort();
                node.y = in.readShort();
                node.flags = in.readInt();
                if (i < Renderer.thingCount - 8) {
                    Renderer.linkThing(node);
                }
            }
            for (int i = 0; i < actorCount; ++i) {
                Actor a = actors[i];
                int id = in.readShort();
                a.type = id < 0 ? null : EntityDef.findById(id);
                a.flags = in.readInt();
                if (a.type != null && i >= poolBase && i < scanStart) {
                    Renderer.linkThing(Renderer.things[(a.flags & 0xFFFF) - 1]);
                }
                int cell = in.readShort();
                if (a.move != null) {
                    a.move.slideX = in.readShort();
                    a.move.slideY = in.readShort();
                    a.move.statBlock.packed1 = in.readInt();
                    a.move.statBlock.packed2 = in.readInt();
                    if (a.move.statBlock.getHealth() <= 0) {
                        addCorpse(a);
                    }
                }
                if (cell >= 0) {
                    linkToCell(a, cell & 31, cell >> 5);
                }
            }
            for (int i = 0; i < Renderer.segments.length; ++i) {
                Slot s = Renderer.segments[i];
                s.first.x = in.readShort();
                s.first.y = in.readShort();
                s.first.tex = in.readShort();
                s.second.x = in.readShort();
                s.second.y = in.readShort();
                s.second.tex = in.readShort();
                s.texId = in.readShort();
                s.segFlags = in.readInt();
            }
            for (int i = 0; i < Renderer.cellEvents.length; ++i) {
                Renderer.cellEvents[i] = in.readInt();
            }
            in.readFully(Renderer.blockFlags);
            reserves[0] = in.readInt();
            reserves[1] = in.readInt();
            switchCount = in.readByte();
            exitLocked = in.readBoolean();
            secretsFound = in.readByte();
            return true;
        } catch (Exception e) {
            for (int i = 0; i < 1024; ++i) {
                tileHeads[i] = null;
            }
            corpseHead = null;
            return false;
        }
    }
}
