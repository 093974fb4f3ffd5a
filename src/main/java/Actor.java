/**
 * One map object: either a sprite or a wall segment, with its definition, its links and its
 * movement state. The static buffers below are scratch space shared by every actor, and their
 * contents only mean something during a single tryMove or pathDistance call.
 */
public final class Actor
{
    public EntityDef type;
    public Actor prev;
    public Actor next;
    /**
     * Tile index on a 32-wide grid. For example, 70 is column 6, row 2, so its world origin is
     * (384, 128) because each tile is 64 units.
     */
    public short cellIndex;
    /**
     * The low 16 bits hold a one-based index into Renderer.things, or into Renderer.segments when
     * 0x200000 is set, so 0 refers to nothing. 0x40000 marks an event still waiting for
     * resolveEvent, and 0x10000 marks membership in the update list.
     */
    public int flags;
    public Context move;
    public static final int[] pathBuf;
    public static final int[] dirOrder;
    public static int dirCount;
    
    public static final void resetActor(final Actor actor) {
        if (actor != null) {
            actor.type = null;
            actor.next = (actor.prev = null);
            actor.cellIndex = 0;
            actor.flags = 0;
            actor.move = null;
        }
    }
    
    /**
     * Prepares the actor when it first becomes live. Kinds 1, 7 (non-zero value), 10 and 12 are
     * armed with 0x40000 so that resolveEvent will act on them later.
     */
    public final void applyState() {
        if (this.type.kind == 1) {
            final ActorNode actorNode = Renderer.things[(this.flags & 0xFFFF) - 1];
            this.move.ammo = actorNode.x;
            this.move.frame = actorNode.y;
            final Weapon weapon = Weapon.TYPES[this.type.subKind];
            this.move.weapon.packed1 = weapon.packed1;
            this.move.weapon.packed2 = weapon.packed2;
            this.move.weapon.type = weapon.type;
            this.move.weapon.applyVariance(this.type.value);
            // A coin flip picks which of the subKind's two Weapon.FLAGS_TABLE entries think starts
            // with.
            if ((DoomRPG.random.nextInt() & 0x1) != 0x0) {
                this.flags |= 0x800000;
            }
            this.flags |= 0x40000;
        }
        else if (this.type.kind == 7 && this.type.value != 0) {
            this.flags |= 0x40000;
        }
        else if (this.type.kind == 12 || this.type.kind == 10) {
            if (this.type.subKind == 4) {
                // The post-increment compares the old count, so only the second subKind-4 actor
                // gets 0x400000 instead of the pending-event bit.
                if (Combat.entityCount++ == 1) {
                    this.flags |= 0x400000;
                }
            }
            else {
                this.flags |= 0x40000;
            }
        }
    }
    
    /**
     * Applies the actor's effect when the player touches it. A refused pickup only shows a message
     * and returns before Combat.finishAction, so the item stays in the world.
     */
    public final void performAction() {
        switch (this.type.kind) {
            case 10: {
                Player2.showTarget(null);
                Player2.takeDamage(1, 2);
                Hud.addMessage(ResourceStrings.string50);
                return;
            }
            case 11: {
                Player2.showTarget(null);
                Player2.takeDamage(10, 10);
                Hud.addMessage(ResourceStrings.string51);
                break;
            }
            case 3: {
                switch (this.type.subKind) {
                    case 20: {
                        if (Player2.stats.getPacked1Byte0() >= Player2.stats.getPacked1Byte1()) {
                            Hud.addMessage(ResourceStrings.string39);
                            return;
                        }
                        Player2.healPlayer(this.type.value);
                        break;
                    }
                    case 21: {
                        if (Player2.stats.getPacked1Byte2() >= Player2.stats.getPacked1Byte3()) {
                            Hud.addMessage(ResourceStrings.string37);
                            return;
                        }
                        Player2.addArmor(this.type.value);
                        break;
                    }
                    case 22:
                    case 23: {
                        if (!Player2.addPoints(this.type.value)) {
                            Hud.addMessage(ResourceStrings.string38);
                            return;
                        }
                        Player2.setStatusTimer();
                        break;
                    }
                    case 24: {
                        // Java masks an int shift to its low 5 bits, so a value of 32 would set
                        // bit 0 again.
                        Player2.kills |= 1 << this.type.value;
                        Player2.setStatusTimer();
                        break;
                    }
                }
                SoundPlayer.playWithPriority(1);
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                Combat.finishAction(this);
                return;
            }
            case 6:
            case 16: {
                if (!Player2.addAmmo(this.type.subKind, this.type.value)) {
                    Hud.addMessage(ResourceStrings.string36);
                    return;
                }
                Player2.setStatusTimer();
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                SoundPlayer.playWithPriority(1);
                Combat.finishAction(this);
                return;
            }
            case 5: {
                // a weapon neither owned nor pending gets its introduction message
                final boolean b = (Player2.weaponMask & 1 << this.type.subKind) == 0x0 && (Player2.pendingWeapon & 1 << this.type.subKind) == 0x0;
                // Only an unowned weapon is auto-selected. It has to be tested before weaponMask
                // is updated below.
                if ((Player2.weaponMask & 1 << this.type.subKind) == 0x0) {
                    Player2.selectWeapon((int) this.type.subKind);
                }
                Player2.setStatusTimer();
                Player2.weaponMask |= 1 << this.type.subKind;
                final ItemSpec item;
                if ((item = ItemSpec.ITEMS[this.type.subKind]).category != 0) {
                    Player2.addAmmo(item.type, this.type.value);
                }
                SoundPlayer.playWithPriority(1);
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                Combat.finishAction(this);
                // The introduction message is shown after finishAction. A subKind with no message
                // listed here shows nothing.
                if (!b) {
                    break;
                }
                StringBuffer stringBuffer = null;
                if (this.type.subKind == 0) {
                    stringBuffer = new StringBuffer(ResourceStrings.string42);
                }
                else if (this.type.subKind == 1) {
                    stringBuffer = new StringBuffer(ResourceStrings.string45);
                }
                else if (this.type.subKind == 3) {
                    stringBuffer = new StringBuffer(ResourceStrings.string48);
                }
                else if (this.type.subKind == 4) {
                    stringBuffer = new StringBuffer(ResourceStrings.string44);
                }
                else if (this.type.subKind == 5) {
                    stringBuffer = new StringBuffer(ResourceStrings.string49);
                }
                else if (this.type.subKind == 7) {
                    stringBuffer = new StringBuffer(ResourceStrings.string47);
                }
                else if (this.type.subKind == 6) {
                    stringBuffer = new StringBuffer(ResourceStrings.string46);
                }
                else if (this.type.subKind == 8) {
                    stringBuffer = new StringBuffer(ResourceStrings.string43);
                }
                if (stringBuffer != null) {
                    Combat.messageOffset = 0;
                    DoomCanvas.showMessage(stringBuffer, false);
                }
                return;
            }
            case 4: {
                if (!Player2.addPowerup(this.type.subKind, 1)) {
                    Template.of(ResourceStrings.string41).addArgument(this.type.label.toString()).appendTo(Hud.beginMessage());
                    Hud.extendMessage();
                    return;
                }
                Player2.setStatusTimer();
                SoundPlayer.playWithPriority(1);
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                Combat.finishAction(this);
                return;
            }
        }
    }
    
    private void reportAction() {
        Template.of(ResourceStrings.string40).addArgument(this.type.label.toString()).appendTo(Hud.beginMessage());
        Hud.extendMessage();
    }
    
    /**
     * n2 is taken first from packed1 byte 2, and any excess is added to n, which comes off byte 0.
     * For example, with byte 2 at 3, n=5 and n2=7, byte 2 becomes 0 and byte 0 loses 9.
     */
    public final void deductStat(int n, final int n2) {
        final int packed1Byte2;
        if ((packed1Byte2 = this.move.weapon.getPacked1Byte2()) < n2) {
            n += n2 - packed1Byte2;
            this.move.weapon.setPacked1Byte2(0);
        }
        else {
            this.move.weapon.setPacked1Byte2(packed1Byte2 - n2);
        }
        this.move.weapon.setPacked1Byte0(this.move.weapon.getPacked1Byte0() - n);
    }
    
    /**
     * Scans actors scanStart to scanEnd inclusive, setting a segment count on every matching
     * kind-7 segment. Returns the last subKind-3 match, or null if there is none.
     */
    public static final Actor findTargetActor() {
        Actor actor = null;
        for (int n = Combat.scanStart; n <= Combat.scanEnd; ++n) {
            final Actor actor2;
            if ((actor2 = Combat.actors[n]).type.kind == 7 && (actor2.flags & 0x200000) != 0x0) {
                final Slot slot = Renderer.segments[(actor2.flags & 0xFFFF) - 1];
                if (actor2.type.subKind == 3) {
                    slot.count = 92;
                    actor = actor2;
                }
                else {
                    if (actor2.type.subKind != 4) {
                        continue;
                    }
                    slot.count = 91;
                }
            }
        }
        return actor;
    }
    
    public final void resolveEvent() {
        if ((this.flags & 0x40000) == 0x0) {
            return;
        }
        // The pending bit is cleared before anything else, so a repeated call for the same event
        // returns at the first check.
        this.flags &= 0xFFFBFFFF;
        DoomCanvas.requestRedraw();
        switch (this.type.kind) {
            case 2: {
                Combat.finishAction(this);
                break;
            }
            case 10: {
                Combat.finishAction(this);
                Hud.addMessage(ResourceStrings.string33);
                Player2.gainExperience(2);
                break;
            }
            case 12: {
                switch (this.type.subKind) {
                    case 4: {
                        final ActorNode actorNode = Renderer.things[(this.flags & 0xFFFF) - 1];
                        Combat.spawnParticle(1, actorNode.x, actorNode.y);
                        Combat.switchCount++;
                        // The sequence starts only when the count reaches exactly 2, centred on
                        // the origin of the target actor's tile.
                        if (Combat.switchCount == 2) {
                            final Actor targetActor = findTargetActor();
                            Combat.exitLocked = false;
                            Combat.startSequence(targetActor.cellIndex % 32 << 6, targetActor.cellIndex / 32 << 6, 256);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final ActorNode actorNode2 = Renderer.things[(this.flags & 0xFFFF) - 1];
                        final int n2;
                        // The value is uniform over 0 to 255, so this branch fires 2 times in 256.
                        // The thresholds below give the odds of each pickup, and 213 or more
                        // leaves the container empty.
                        if ((n2 = (DoomRPG.random.nextInt() & 0xFF)) < 2) {
                            Combat.spawnParticle(1, actorNode2.x, actorNode2.y);
                            Hud.addMessage(ResourceStrings.string35);
                            break;
                        }
                        // the container turns into a random pickup, or stays empty
                        Label_0282: {
                            if (n2 < 4) {
                                this.type = EntityDef.findByKind((byte)3, (byte)23);
                            }
                            else if (n2 < 12) {
                                this.type = EntityDef.findByKind((byte)3, (byte)22);
                            }
                            else if (n2 < 24) {
                                this.type = EntityDef.findByKind((byte)4, (byte)25);
                            }
                            else if (n2 < 150) {
                                this.type = EntityDef.findByKind((byte)3, (byte)21);
                            }
                            else {
                                if (n2 >= 213) {
                                    break Label_0282;
                                }
                                this.type = EntityDef.findByKind((byte)6, (byte)((DoomRPG.random.nextInt() & 0xFF) % 5));
                            }
                            this.flags |= 0x8000000;
                            // Only the low 9 bits of the thing's flags are replaced, so typeId has
                            // to fit in 9 bits.
                            actorNode2.flags = ((actorNode2.flags & 0xFFFFFE00) | this.type.typeId);
                            DoomCanvas.syncState();
                            // Returns before finishAction so the transformed actor stays in the
                            // world as a pickup.
                            return;
                        }
                        break;
                    }
                    case 1: {
                        final ActorNode actorNode3 = Renderer.things[(this.flags & 0xFFFF) - 1];
                        Combat.spawnParticle(1, actorNode3.x, actorNode3.y);
                        break;
                    }
                    case 3: {
                        Hud.addMessage(ResourceStrings.string34);
                        Player2.gainExperience(1);
                        break;
                    }
                }
                Combat.finishAction(this);
                break;
            }
            case 1: {
                SoundPlayer.playWithPriority(0);
                Player2.gainExperience(Weapon.computeRating(this.move.weapon));
                final ActorNode actorNode4 = Renderer.things[(this.flags & 0xFFFF) - 1];
                // Replaces bits 9 to 12 of the thing's flags with 0x400. The 0x20000 actor bit
                // then decides between 0x10000 and the 0x1000000 tile marker.
                actorNode4.flags = ((actorNode4.flags & 0xFFFFE1FF) | 0x400);
                if ((this.flags & 0x20000) != 0x0) {
                    actorNode4.flags |= 0x10000;
                }
                else {
                    actorNode4.flags |= 0x1000000;
                    flagTileOccupants(actorNode4.x, actorNode4.y);
                }
                Combat.addToList(this);
                Combat.removeFromCell(this);
                this.maybeSpawn();
                // this enemy releases the two things stored after it
                if (this.type.subKind == 7 && (this.flags & 0x10000000) == 0x0) {
                    this.flags |= 0x10000000;
                    final ActorNode actor3 = Renderer.things[(this.flags & 0xFFFF) + 0];
                    if (null == Combat.actorAt(actorNode4.x, actorNode4.y, 65415)) {
                        actor3.flags &= 0xFFFEFFFF;
                        final Context move = actor3.target.move;
                        final int x = actorNode4.x;
                        actor3.x = x;
                        move.ammo = x;
                        final Context move2 = actor3.target.move;
                        final int y = actorNode4.y;
                        actor3.y = y;
                        move2.frame = y;
                        Renderer.linkThing(actor3);
                        Combat.linkToCell(actor3.target, actor3.x >> 6, actor3.y >> 6);
                    }
                    else {
                        // If its tile is taken, the first released thing is left unlinked and only
                        // flagged.
                        actor3.target.flags |= 0x20000;
                    }
                    final ActorNode actor5 = Renderer.things[(this.flags & 0xFFFF) + 1];
                    // The second released thing tries west, east, north and south in that order.
                    // It skips occupied tiles and the DoomCanvas target tile.
                    if (null == Combat.actorAt(actorNode4.x - 64, actorNode4.y, 65415) && (actorNode4.x - 64 != DoomCanvas.targetX || actorNode4.y != DoomCanvas.targetY)) {
                        actor5.x = actorNode4.x - 64;
                        actor5.y = actorNode4.y;
                    }
                    else if (null == Combat.actorAt(actorNode4.x + 64, actorNode4.y, 65415) && (actorNode4.x + 64 != DoomCanvas.targetX || actorNode4.y != DoomCanvas.targetY)) {
                        actor5.x = actorNode4.x + 64;
                        actor5.y = actorNode4.y;
                    }
                    else if (null == Combat.actorAt(actorNode4.x, actorNode4.y - 64, 65415) && (actorNode4.x != DoomCanvas.targetX || actorNode4.y - 64 != DoomCanvas.targetY)) {
                        actor5.x = actorNode4.x;
                        actor5.y = actorNode4.y - 64;
                    }
                    else if (null == Combat.actorAt(actorNode4.x, actorNode4.y + 64, 65415) && (actorNode4.x != DoomCanvas.targetX || actorNode4.y + 64 != DoomCanvas.targetY)) {
                        actor5.x = actorNode4.x;
                        actor5.y = actorNode4.y + 64;
                    }
                    else {
                        actor5.target.flags |= 0x20000;
                        // This break leaves the outer switch, so syncState still runs.
                        break;
                    }
                    actor5.target.move.ammo = actor5.x;
                    actor5.target.move.frame = actor5.y;
                    actor5.flags &= 0xFFFEFFFF;
                    Renderer.linkThing(actor5);
                    Combat.linkToCell(actor5.target, actor5.x >> 6, actor5.y >> 6);
                    break;
                }
                if (this.type.subKind == 12) {
                    Combat.startSequence(1152, 1216, 256);
                    if ((actorNode4.flags & 0x1000000) != 0x0) {
                        actorNode4.flags = ((actorNode4.flags & 0xFEFFFFFF) | 0x10000);
                        this.flags |= 0x20000;
                        Player2.muted = true;
                        Combat.spawnParticle(1, actorNode4.x + 16, actorNode4.y).startTime += 33L;
                        Combat.spawnParticle(1, actorNode4.x - 16, actorNode4.y).startTime += 66L;
                        Combat.spawnParticle(1, actorNode4.x, actorNode4.y);
                        break;
                    }
                    break;
                }
                else if (this.type.subKind == 8) {
                    Combat.spawnParticle(1, actorNode4.x, actorNode4.y);
                    if ((actorNode4.flags & 0x1000000) != 0x0) {
                        actorNode4.flags = ((actorNode4.flags & 0xFEFFFFFF) | 0x10000);
                        this.flags |= 0x20000;
                        break;
                    }
                    break;
                }
                else {
                    if (this.type.subKind != 13) {
                        break;
                    }
                    actorNode4.flags = ((actorNode4.flags & 0xFEFFFFFF) | 0x10000);
                    this.flags |= 0x20000;
                    break;
                }
            }
        }
        DoomCanvas.syncState();
    }
    
    /**
     * Drops at most one item per actor, which is guarded by 0x100000. The low random byte below 51
     * means no drop (51 in 256). Bit 8 picks the branch, and bits 9 to 16 and 17 to 24 feed the
     * thresholds.
     */
    public final void maybeSpawn() {
        final int nextInt = DoomRPG.random.nextInt();
        final byte subKind = this.type.subKind;
        if ((this.flags & 0x100000) != 0x0 || subKind == 1 || subKind == 12 || subKind == 13 || (nextInt & 0xFF) < 51) {
            return;
        }
        // The bit is set before the item is chosen, so a subKind with no entry below also never
        // tries again.
        this.flags |= 0x100000;
        // the remaining random bits choose the dropped item
        int shifted = nextInt >> 8;
        final boolean b = (shifted & 0x1) != 0x0;
        shifted >>= 1;
        int n10 = -1;
        int n9 = 0;
        final int n8 = shifted & 0xFF;
        if (b) {
            if (n8 < 115) {
                n10 = 3;
                n9 = 20;
            }
            else if (n8 < 230) {
                n10 = 3;
                n9 = 21;
            }
            else {
                int n11 = 0;
                // A higher value widens the range that gives 23. For example, 467 adds 8, so n8
                // from 230 to 237 gives 23 and 238 to 255 gives 22.
                if (this.type.value == 294) {
                    n11 = 3;
                }
                else if (this.type.value == 467) {
                    n11 = 8;
                }
                else if (this.type.value == 640) {
                    n11 = 13;
                }
                n10 = 3;
                if (n8 < 230 + n11) {
                    n9 = 23;
                }
                else {
                    n9 = 22;
                }
            }
        }
        else {
            final boolean b2 = n8 < 76;
            final boolean b3 = (shifted >> 8 & 0xFF) < 15;
            if (subKind == 0) {
                n10 = (b3 ? 16 : 6);
                n9 = (b2 ? 2 : 1);
            }
            else if (subKind == 2) {
                n10 = ((b3 || b2) ? 16 : 6);
                n9 = 1;
            }
            else if (subKind == 6) {
                n10 = 4;
                n9 = (b3 ? 26 : 25);
            }
            else if (subKind == 7) {
                n10 = 3;
                n9 = 23;
            }
            else if (subKind == 8) {
                n10 = (b3 ? 16 : 6);
                n9 = 3;
            }
            else if (subKind == 9) {
                n10 = (b3 ? 16 : 6);
                n9 = 4;
            }
            else if (subKind == 10) {
                if (b2) {
                    n10 = 4;
                    n9 = (b3 ? 26 : 25);
                }
                else {
                    n10 = 3;
                    n9 = 23;
                }
            }
            else if (subKind == 11) {
                n10 = 16;
                n9 = (b2 ? 4 : 2);
            }
        }
        if (n10 != -1) {
            final Actor actor;
            (actor = Combat.actors[Combat.poolBase + Combat.poolOffset]).type = EntityDef.findByKind((byte)n10, (byte)n9);
            Combat.poolOffset = (Combat.poolOffset + 1) % 8;
            Combat.removeFromCell(actor);
            final ActorNode actorNode2;
            (actorNode2 = Renderer.things[(actor.flags & 0xFFFF) - 1]).flags &= 0xFBFEE000;
            actorNode2.flags |= actor.type.typeId;
            actorNode2.x = Renderer.things[(this.flags & 0xFFFF) - 1].x;
            actorNode2.y = Renderer.things[(this.flags & 0xFFFF) - 1].y;
            actorNode2.target = actor;
            if (n10 == 16) {
                actorNode2.flags |= 0x4000000;
            }
            Renderer.linkThing(actorNode2);
            Combat.linkToCell(actor, actorNode2.x >> 6, actorNode2.y >> 6);
        }
    }
    
    /**
     * Spends one step of this turn's budget: 3 for subKinds 4 and 13, otherwise 1. Returns true
     * only when another tile was taken. 4096 is 64 squared, so an actor in line with the player
     * within one tile stops moving.
     */
    public final boolean stepTowardTarget() {
        int n2;
        if (this.type.subKind == 4 || this.type.subKind == 13) {
            n2 = 3;
        }
        else {
            n2 = 1;
        }
        final int n3 = (this.type.subKind == 5 || this.type.subKind == 4 || this.type.subKind == 1 || this.type.subKind == 13) ? 1 : 0;
        final ActorNode actorNode;
        final int n4 = ((actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).x - DoomCanvas.camX) * (actorNode.x - DoomCanvas.camX) + (actorNode.y - DoomCanvas.camY) * (actorNode.y - DoomCanvas.camY);
        if (++this.move.cooldown < n2) {
            if ((actorNode.x == DoomCanvas.camX || actorNode.y == DoomCanvas.camY) && n4 <= 4096) {
                this.move.cooldown = n2;
            }
            else if (this.tryMove(actorNode.x, actorNode.y, DoomCanvas.targetX, DoomCanvas.targetY)) {
                Combat.needsRefresh = true;
                return true;
            }
        }
        // Only subKinds 1, 4, 5 and 13 attack here, and only once their budget is used up. A clear
        // line, or one blocked only by a kind-8 actor, queues the attack.
        if (this.move.cooldown == n2 && n3 != 0 && (actorNode.x == DoomCanvas.camX || actorNode.y == DoomCanvas.camY) && n4 <= 4096) {
            Combat.markRegion(actorNode.x, actorNode.y, DoomCanvas.camX, DoomCanvas.camY, this, 22151);
            if (Combat.entityCount == 0 || (Combat.entityCount == 1 && Combat.entities[0].type.kind == 8)) {
                this.queueForUpdate();
            }
        }
        return false;
    }
    
    public final void moveTo(final int ammo, final int frame) {
        final ActorNode actorNode;
        (actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).flags = ((actorNode.flags & 0xFFFFE000) | this.type.typeId);
        this.move.ammo = ammo;
        this.move.frame = frame;
        actorNode.x = this.move.ammo;
        actorNode.y = this.move.frame;
        Renderer.linkThing(actorNode);
        if (actorNode.x == this.move.ammo && actorNode.y == this.move.frame) {
            this.stepTowardTarget();
        }
        DoomCanvas.requestRedraw();
    }
    
    /**
     * Slides the sprite toward move.ammo and move.frame by moveStep per axis, clamped at the goal.
     * For example, x=100 toward 128 with step 16 goes to 116 and then 128. Returns false once it
     * is already there.
     */
    public final boolean advancePosition() {
        final ActorNode actorNode;
        if ((actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).x == this.move.ammo && actorNode.y == this.move.frame) {
            return false;
        }
        if (actorNode.x < this.move.ammo) {
            actorNode.x += DoomCanvas.moveStep;
            if (actorNode.x > this.move.ammo) {
                actorNode.x = this.move.ammo;
            }
        }
        else if (actorNode.x > this.move.ammo) {
            actorNode.x -= DoomCanvas.moveStep;
            if (actorNode.x < this.move.ammo) {
                actorNode.x = this.move.ammo;
            }
        }
        if (actorNode.y < this.move.frame) {
            actorNode.y += DoomCanvas.moveStep;
            if (actorNode.y > this.move.frame) {
                actorNode.y = this.move.frame;
            }
        }
        else if (actorNode.y > this.move.frame) {
            actorNode.y -= DoomCanvas.moveStep;
            if (actorNode.y < this.move.frame) {
                actorNode.y = this.move.frame;
            }
        }
        Renderer.linkThing(actorNode);
        if (actorNode.x == this.move.ammo && actorNode.y == this.move.frame) {
            this.stepTowardTarget();
        }
        DoomCanvas.requestRedraw();
        return true;
    }
    
    /**
     * Decides the next action once the sprite has arrived. If it has not arrived, it snaps there
     * and keeps stepping until the budget is used.
     */
    public final void think() {
        final ActorNode actorNode = Renderer.things[(this.flags & 0xFFFF) - 1];
        final int targetX;
        final int n = targetX = DoomCanvas.targetX;
        final int targetY;
        final int n2 = targetY = DoomCanvas.targetY;
        final int n3 = (actorNode.x - targetX) * (actorNode.x - n) + (actorNode.y - targetY) * (actorNode.y - n2);
        if (actorNode.x == this.move.ammo && actorNode.y == this.move.frame) {
            this.move.fourthSlot = null;
            if (this.type.subKind == 10) {
                this.flags &= 0xFEFFFFFF;
                // look for a nearby corpse to work on
                if ((DoomRPG.random.nextInt() & 0xFF) < 84 && Combat.activeHead != null) {
                    Actor actor = Combat.activeHead;
                    do {
                        final ActorNode actorNode2 = Renderer.things[(actor.flags & 0xFFFF) - 1];
                        final int n4 = (actorNode2.x - actorNode.x) * (actorNode2.x - actorNode.x) + (actorNode2.y - actorNode.y) * (actorNode2.y - actorNode.y);
                        if (n4 != 0 && n4 <= 16384 && (actorNode2.flags & 0x1000000) != 0x0 && (actor.flags & 0x2000000) == 0x0 && Combat.actorAt(actorNode2.x, actorNode2.y, 16263) == null) {
                            this.flags |= 0x1000000;
                            actor.flags |= 0x2000000;
                            this.move.fourthSlot = actor;
                            this.queueForUpdate();
                            return;
                        }
                    } while ((actor = actor.move.firstSlot) != Combat.activeHead);
                }
                // Without a claim, the other FLAGS_TABLE entry is used next time.
                this.flags ^= 0x800000;
            }
            final byte b;
            final ItemSpec item = ItemSpec.ITEMS[b = (((this.flags & 0x800000) != 0) ? Weapon.FLAGS_TABLE[this.type.subKind * 2 + 1] : Weapon.FLAGS_TABLE[this.type.subKind * 2])];
            // Shift binds looser than addition, so this is (1 + delay) tiles. For example, delay 2
            // gives a range of 192 units, or 36864 squared.
            final int n5 = 1 + item.delay << 6;
            final int n6 = n5 * n5;
            boolean b2 = false;
            if ((actorNode.x == n || actorNode.y == n2) && n3 <= n6) {
                Combat.markRegion(actorNode.x, actorNode.y, n, n2, this, 22151);
                if (Combat.entityCount > 0) {
                    final Actor actor3;
                    if ((actor3 = Combat.entities[0]).type.kind == 12) {
                        this.move.fourthSlot = actor3;
                        b2 = true;
                    }
                    else if (actor3.type.kind == 8) {
                        b2 = true;
                    }
                }
                else {
                    b2 = true;
                }
            }
            final int n7 = (1 + ItemSpec.ITEMS[b].delay) / 2;
            // n7 is half the range in tiles. At 0 the attack always happens, otherwise with 217
            // chances in 256.
            if (b2 && (n7 == 0 || (DoomRPG.random.nextInt() & 0xFF) < 217)) {
                this.queueForUpdate();
                return;
            }
            int n8 = n7 << 6;
            n8 *= n8;
            int n9 = n + DoomCanvas.scatterX;
            int n10 = n2 + DoomCanvas.scatterY;
            // Within n7 tiles and in line, there is a 38-in-256 chance the goal moves one tile to
            // the actor's side of the target, which makes it back off.
            if (n3 <= n8 && (actorNode.x == n || actorNode.y == n2) && (DoomRPG.random.nextInt() & 0xFF) < 38) {
                if (actorNode.x < n) {
                    n9 -= 64;
                }
                else if (actorNode.x > n) {
                    n9 += 64;
                }
                if (actorNode.y < n2) {
                    n10 -= 64;
                }
                else if (actorNode.y > n2) {
                    n10 += 64;
                }
            }
            if (this.tryMove(actorNode.x, actorNode.y, n9, n10)) {
                this.move.cooldown = 0;
                Combat.needsRefresh = true;
                return;
            }
            if (b2) {
                this.queueForUpdate();
            }
        }
        else {
            do {
                actorNode.x = this.move.ammo;
                actorNode.y = this.move.frame;
            } while (this.stepTowardTarget());
        }
    }
    
    /**
     * A single kind-0 segment hit still counts as clear when the start shares an x or y with one
     * of the segment's endpoints.
     */
    public final boolean isPathClear(final int n, final int n2, final int n3, final int n4, final int n5) {
        Combat.markRegion(n, n2, n3, n4, this, n5);
        if (Combat.entityCount == 1 && Combat.entities[0].type.kind == 0) {
            final Slot slot = Renderer.segments[(Combat.entities[0].flags & 0xFFFF) - 1];
            if (n == slot.first.x || n == slot.second.x || n2 == slot.first.y || n2 == slot.second.y) {
                return true;
            }
        }
        return Combat.entityCount == 0;
    }
    
    /**
     * Works in tile units (world >> 6). Each open neighbour is scored with pathDistance, and ties
     * are kept in dirOrder. Direction codes are 0 for y-64, 1 for y+64, 2 for x+64 and 3 for x-64.
     */
    public final boolean tryMove(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n >> 6;
        final int n6 = n2 >> 6;
        final int n7 = n3 >> 6;
        final int n8 = n4 >> 6;
        int n9 = 9999;
        Actor.dirCount = 0;
        int n10 = 65415;
        if (this.type.subKind == 4) {
            n10 &= 0xFFFFF3FF;
        }
        else if (this.type.subKind == 6 || this.type.subKind == 7) {
            n10 &= 0xFFFFF7FF;
        }
        else if (this.type.subKind == 10) {
            n10 &= 0xFFFFFBFF;
        }
        // collect the open neighbouring tiles with the shortest remaining path
        if (this.isPathClear(n, n2, n + 64, n2, n10)) {
            final int pathDistance;
            if ((pathDistance = this.pathDistance(n5 + 1, n6, n7, n8, 0, n10)) < 9999) {
                n9 = pathDistance;
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 2;
            }
            else if (pathDistance == 9999) {
                Actor.dirOrder[Actor.dirCount++] = 2;
            }
        }
        if (this.isPathClear(n, n2, n - 64, n2, n10)) {
            final int pathDistance2;
            if ((pathDistance2 = this.pathDistance(n5 - 1, n6, n7, n8, 1, n10)) < n9) {
                n9 = pathDistance2;
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 3;
            }
            else if (pathDistance2 == n9) {
                Actor.dirOrder[Actor.dirCount++] = 3;
            }
        }
        if (this.isPathClear(n, n2, n, n2 + 64, n10)) {
            final int pathDistance3;
            if ((pathDistance3 = this.pathDistance(n5, n6 + 1, n7, n8, 2, n10)) < n9) {
                n9 = pathDistance3;
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 1;
            }
            else if (pathDistance3 == n9) {
                Actor.dirOrder[Actor.dirCount++] = 1;
            }
        }
        if (this.isPathClear(n, n2, n, n2 - 64, n10)) {
            final int pathDistance4;
            if ((pathDistance4 = this.pathDistance(n5, n6 - 1, n7, n8, 3, n10)) < n9) {
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 0;
            }
            else if (pathDistance4 == n9) {
                Actor.dirOrder[Actor.dirCount++] = 0;
            }
        }
        if (Actor.dirCount != 0) {
            // (rand & 3) % dirCount favours the first entries. With 3 ties, index 0 is picked 2
            // times in 4.
            switch (Actor.dirOrder[(DoomRPG.random.nextInt() & 0x3) % Actor.dirCount]) {
                case 0: {
                    this.move.ammo = n;
                    this.move.frame = n2 - 64;
                    break;
                }
                case 1: {
                    this.move.ammo = n;
                    this.move.frame = n2 + 64;
                    break;
                }
                case 2: {
                    this.move.ammo = n + 64;
                    this.move.frame = n2;
                    break;
                }
                case 3: {
                    this.move.ammo = n - 64;
                    this.move.frame = n2;
                    break;
                }
            }
            // The cell link moves to the destination tile right away, even though the sprite is
            // still sliding.
            Combat.removeFromCell(this);
            Combat.linkToCell(this, this.move.ammo >> 6, this.move.frame >> 6);
            return true;
        }
        return false;
    }
    
    /**
     * Greedy two-step lookahead in tiles, with n5 overwritten before use. If there is no open
     * neighbour, the position stays put. A goal reached on the first step returns 0 and on the
     * second returns 1. Otherwise the result is 2 plus the squared distance left, so from (3,3) to
     * (3,7) it is 2 + 4 = 6.
     */
    public final int pathDistance(int n, int n2, final int n3, final int n4, int n5, final int n6) {
        if (n == n3 && n2 == n4) {
            return 0;
        }
        // greedy two-step lookahead; unreached goals add the remaining squared distance
        int n7;
        for (n7 = 0; n7 < 2; ++n7) {
            int n8 = 999999;
            int n9 = 0;
            int n10 = 0;
            for (int i = 0; i < 4; ++i) {
                int n11 = 0;
                int n12 = 0;
                switch (i) {
                    case 0: {
                        n11 = 1;
                        n12 = 0;
                        break;
                    }
                    case 1: {
                        n11 = -1;
                        n12 = 0;
                        break;
                    }
                    case 2: {
                        n11 = 0;
                        n12 = 1;
                        break;
                    }
                    case 3: {
                        n11 = 0;
                        n12 = -1;
                        break;
                    }
                }
                int n13;
                if (this.isPathClear(n << 6, n2 << 6, n + n11 << 6, n2 + n12 << 6, n6) && (n13 = (n + n11 - n3) * (n + n11 - n3) + (n2 + n12 - n4) * (n2 + n12 - n4)) < n8) {
                    n8 = n13;
                    n9 = n11;
                    n10 = n12;
                }
            }
            n += n9;
            n2 += n10;
            Actor.pathBuf[n7 * 2] = n;
            Actor.pathBuf[n7 * 2 + 1] = n2;
            if (n == n3 && n2 == n4) {
                break;
            }
        }
        if (n7 == 2) {
            n5 = Actor.pathBuf[2];
            final int n14 = Actor.pathBuf[3];
            n7 += (n5 - n3) * (n5 - n3) + (n14 - n4) * (n14 - n4);
        }
        return n7;
    }
    
    /**
     * A segment actor is measured from its midpoint. For example, endpoints (0,0) and (128,64)
     * give (64,32).
     */
    public final int distanceSqTo(final int n, final int n2) {
        if ((this.flags & 0x200000) == 0x0) {
            final ActorNode actorNode;
            return ((actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).x - n) * (actorNode.x - n) + (actorNode.y - n2) * (actorNode.y - n2);
        }
        final Slot slot;
        final int n3 = (slot = Renderer.segments[(this.flags & 0xFFFF) - 1]).first.x + (slot.second.x - slot.first.x) / 2;
        final int n4 = slot.first.y + (slot.second.y - slot.first.y) / 2;
        return (n3 - n) * (n3 - n) + (n4 - n2) * (n4 - n2);
    }

    /**
     * Pushes onto the front of the update list linked through move.thirdSlot. The 0x10000 bit
     * stops double insertion.
     */
    public final void queueForUpdate() {
        if ((this.flags & 0x10000) == 0x0) {
            this.flags |= 0x10000;
            this.move.thirdSlot = Combat.updateHead;
            Combat.updateHead = this;
        }
    }

    /**
     * Walks the ring through secondSlot, starting after activeHead and never inspecting the head
     * itself. On tile (n, n2), the first thing with 0x1000000 keeps it, and every later one is
     * switched to 0x10000 with 0x20000 set on its actor.
     */
    public static final void flagTileOccupants(final int n, final int n2) {
        Actor actor;
        if ((actor = Combat.activeHead) != null) {
            int n3 = 0;
            actor = actor.move.secondSlot;
            while (actor != Combat.activeHead) {
                final ActorNode actorNode;
                if ((actorNode = Renderer.things[(actor.flags & 0xFFFF) - 1]).x == n && actorNode.y == n2 && (actorNode.flags & 0x1000000) != 0x0 && ++n3 > 1) {
                    actorNode.flags = ((actorNode.flags & 0xFEFFFFFF) | 0x10000);
                    actor.flags |= 0x20000;
                }
                actor = actor.move.secondSlot;
            }
        }
    }
    
    static {
        pathBuf = new int[4];
        dirOrder = new int[4];
        Actor.dirCount = 0;
    }
}
