/**
 * Actor is a pooled world entity whose flags hold a one-based index into the renderer's thing or
 * segment tables, so most methods start by fetching that record. applyState prepares a freshly
 * placed actor, performAction handles the player touching it, and resolveEvent runs a deferred
 * effect once, including monster death, drops via maybeSpawn and crate contents. Monster behaviour
 * runs through think, which attacks or calls tryMove; tryMove scores neighbour tiles with
 * pathDistance and isPathClear and sets move.slideX and move.slideY. advancePosition or moveTo
 * then carries the sprite there, and each arrival calls stepTowardTarget for further steps or an
 * attack. The static pathBuf, dirOrder and dirCount are scratch space shared by every actor, and
 * Combat.traceCount and traceHits are overwritten by each trace.
 */
public final class Actor
{
    /**
     * Its kind and subKind select the branch in every switch below, and performAction and
     * resolveEvent can replace it with another EntityDef.
     */
    public EntityDef type;
    /**
     * Cleared together with next by resetActor.
     */
    public Actor prev;
    public Actor next;
    /**
     * resolveEvent reads this as a 32-wide grid: column is cellIndex % 32 and row is cellIndex /
     * 32, each shifted left by 6 for world units, so 70 gives (384, 128).
     */
    public short cellIndex;
    /**
     * The low 16 bits hold a one-based index into Renderer.things, or into Renderer.segments when
     * 0x200000 is set, so 0 refers to nothing. 0x40000 marks an event still waiting for
     * resolveEvent, and 0x10000 marks membership in the attack list.
     */
    public int flags;
    /**
     * Per-actor movement and combat state: slide goal, stat block, turn counter and the attack and
     * corpse list links. resetActor sets it to null, so kind-1 code that uses it needs a new one
     * assigned first.
     */
    public Context move;
    /**
     * Scratch for pathDistance: the tile after step one in slots 0 and 1, after step two in slots
     * 2 and 3. Being static, it is shared by all actors.
     */
    public static final int[] pathBuf;
    /**
     * Direction codes collected by tryMove: 0 moves y by -64, 1 by +64, 2 moves x by +64 and 3 by
     * -64.
     */
    public static final int[] dirOrder;
    /**
     * Number of valid entries at the front of dirOrder.
     */
    public static int dirCount;
    
    /**
     * Clears every field so a pooled object keeps no references; a null argument is ignored. With
     * flags at 0 the index refers to no renderer record.
     */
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
     * Prepares an actor after placement according to its kind. Monsters (kind 1) start at rest
     * with the slide goal equal to their renderer position, so think treats them as arrived, and
     * get their base stats from Weapon.MONSTER_STATS before variance from type.value is applied.
     * Monsters, kind 7 with a nonzero value, and kinds 10 and 12 except subKind 4 get the
     * pending-event bit.
     */
    public final void applyState() {
        if (this.type.kind == 1) {
            // The stored index is one-based, hence the minus one.
            final ActorNode actorNode = Renderer.things[(this.flags & 0xFFFF) - 1];
            this.move.slideX = actorNode.x;
            this.move.slideY = actorNode.y;
            final Weapon weapon = Weapon.MONSTER_STATS[this.type.subKind];
            this.move.statBlock.packed1 = weapon.packed1;
            this.move.statBlock.packed2 = weapon.packed2;
            this.move.statBlock.type = weapon.type;
            // Variance is applied after the three base values are copied, so it modifies this
            // actor's own values rather than being overwritten by them.
            this.move.statBlock.applyVariance(this.type.value);
            // A coin flip picks which of the subKind's two Weapon.MONSTER_ATTACKS entries think
            // starts with.
            if ((DoomRPG.random.nextInt() & 0x1) != 0x0) {
                // think reads 0x800000 to choose MONSTER_ATTACKS[subKind * 2 + 1] instead of
                // [subKind * 2].
                this.flags |= 0x800000;
            }
            this.flags |= 0x40000;
        }
        else if (this.type.kind == 7 && this.type.value != 0) {
            this.flags |= 0x40000;
        }
        else if (this.type.kind == 12 || this.type.kind == 10) {
            if (this.type.subKind == 4) {
                // traceCount serves as a counter during the load. The post-increment compares the
                // old count, so only the second subKind-4 actor gets 0x400000 instead of 0x40000.
                if (Combat.traceCount++ == 1) {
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
     * and returns before Combat.removeFromWorld, so the item stays in the world.
     */
    public final void performAction() {
        // Kinds without a case here do nothing when touched.
        switch (this.type.kind) {
            case 10: {
                // Hazards hurt on each touch but are not removed. Kind 10 returns at once, and
                // kind 11 breaks out of the switch, which ends the method as well.
                Player2.showHurt(null);
                Player2.takeDamage(1, 2);
                Hud.addMessage(ResourceStrings.fireBurnsText);
                return;
            }
            case 11: {
                Player2.showHurt(null);
                Player2.takeDamage(10, 10);
                Hud.addMessage(ResourceStrings.acidBurnsText);
                break;
            }
            case 3: {
                switch (this.type.subKind) {
                    case 20: {
                        // Refused when health is already at or above its maximum, so nothing is
                        // used up.
                        if (Player2.stats.getHealth() >= Player2.stats.getMaxHealth()) {
                            Hud.addMessage(ResourceStrings.healthFullText);
                            return;
                        }
                        Player2.healPlayer(this.type.value);
                        break;
                    }
                    case 21: {
                        if (Player2.stats.getArmor() >= Player2.stats.getMaxArmor()) {
                            Hud.addMessage(ResourceStrings.armorFullText);
                            return;
                        }
                        Player2.addArmor(this.type.value);
                        break;
                    }
                    case 22:
                    case 23: {
                        // addPoints reports failure with false, and then the credit pickup stays
                        // in the world.
                        if (!Player2.addPoints(this.type.value)) {
                            Hud.addMessage(ResourceStrings.creditsFullText);
                            return;
                        }
                        Player2.setStatusTimer();
                        break;
                    }
                    case 24: {
                        // type.value is a bit number, not a mask: a value of 2 sets 1 << 2 = 4 in
                        // keyMask. Key pickups are never refused.
                        Player2.keyMask |= 1 << this.type.value;
                        Player2.setStatusTimer();
                        break;
                    }
                }
                // Shared pickup feedback for every subKind of kind 3, including subKinds not
                // listed above: sound, a HUD flash ending 500 after DoomCanvas.now, the pickup
                // message, then removal.
                SoundPlayer.playWithPriority(1);
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                Combat.removeFromWorld(this);
                return;
            }
            case 6:
            case 16: {
                // Kinds 6 and 16 both give ammo, with subKind as the ammo type and value as the
                // amount.
                if (!Player2.addAmmo(this.type.subKind, this.type.value)) {
                    Hud.addMessage(ResourceStrings.ammoFullText);
                    return;
                }
                Player2.setStatusTimer();
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                SoundPlayer.playWithPriority(1);
                Combat.removeFromWorld(this);
                return;
            }
            case 5: {
                // a weapon neither owned nor saved gets its introduction message
                final boolean isNewWeapon = (Player2.weaponMask & 1 << this.type.subKind) == 0x0 && (Player2.savedWeaponMask & 1 << this.type.subKind) == 0x0;
                // Only a weapon not yet owned is selected, so picking up a duplicate keeps the
                // current weapon.
                if ((Player2.weaponMask & 1 << this.type.subKind) == 0x0) {
                    Player2.selectWeapon(this.type.subKind);
                }
                Player2.setStatusTimer();
                Player2.weaponMask |= 1 << this.type.subKind;
                final ItemSpec item;
                // Ammo is added only when the weapon's ItemSpec uses ammo, taking item.type as the
                // ammo type and the actor's value as the amount.
                if ((item = ItemSpec.ITEMS[this.type.subKind]).ammoPerShot != 0) {
                    Player2.addAmmo(item.type, this.type.value);
                }
                SoundPlayer.playWithPriority(1);
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                Combat.removeFromWorld(this);
                // The introduction message is shown after removeFromWorld. A subKind with no message
                // listed here shows nothing.
                if (!isNewWeapon) {
                    break;
                }
                StringBuffer stringBuffer = null;
                if (this.type.subKind == 0) {
                    stringBuffer = new StringBuffer(ResourceStrings.axeInfoText);
                }
                else if (this.type.subKind == 1) {
                    stringBuffer = new StringBuffer(ResourceStrings.extinguisherInfoText);
                }
                else if (this.type.subKind == 3) {
                    stringBuffer = new StringBuffer(ResourceStrings.chaingunInfoText);
                }
                else if (this.type.subKind == 4) {
                    stringBuffer = new StringBuffer(ResourceStrings.twinShotgunInfoText);
                }
                else if (this.type.subKind == 5) {
                    stringBuffer = new StringBuffer(ResourceStrings.plasmaGunInfoText);
                }
                else if (this.type.subKind == 7) {
                    stringBuffer = new StringBuffer(ResourceStrings.pulseRifleInfoText);
                }
                else if (this.type.subKind == 6) {
                    stringBuffer = new StringBuffer(ResourceStrings.launcherInfoText);
                }
                else if (this.type.subKind == 8) {
                    stringBuffer = new StringBuffer(ResourceStrings.bigCannonInfoText);
                }
                if (stringBuffer != null) {
                    Combat.messageOffset = 0;
                    DoomCanvas.showMessage(stringBuffer, false);
                }
                return;
            }
            case 4: {
                // Powerups are added one at a time; a failure shows noRoomFormat filled with this
                // item's label and leaves the item in place.
                if (!Player2.addPowerup(this.type.subKind, 1)) {
                    Template.of(ResourceStrings.noRoomFormat).addArgument(this.type.label.toString()).appendTo(Hud.beginMessage());
                    Hud.endMessage();
                    return;
                }
                Player2.setStatusTimer();
                SoundPlayer.playWithPriority(1);
                Hud.flashStart = DoomCanvas.now + 500L;
                this.reportAction();
                Combat.removeFromWorld(this);
                return;
            }
        }
    }
    
    private void reportAction() {
        // The formatted text is appended to the buffer from Hud.beginMessage, and Hud.endMessage
        // follows to finish that message, so the two calls go together.
        Template.of(ResourceStrings.pickedUpFormat).addArgument(this.type.label.toString()).appendTo(Hud.beginMessage());
        Hud.endMessage();
    }
    
    /**
     * armorDamage is taken first from packed1 byte 2, and any excess is added to healthDamage,
     * which comes off byte 0. For example, with byte 2 at 3, healthDamage=5 and armorDamage=7,
     * byte 2 becomes 0 and byte 0 loses 9.
     */
    public final void deductStat(int healthDamage, final int armorDamage) {
        final int currentArmor;
        if ((currentArmor = this.move.statBlock.getArmor()) < armorDamage) {
            healthDamage += armorDamage - currentArmor;
            this.move.statBlock.setArmor(0);
        }
        else {
            this.move.statBlock.setArmor(currentArmor - armorDamage);
        }
        this.move.statBlock.setHealth(this.move.statBlock.getHealth() - healthDamage);
    }
    
    /**
     * Scans actors scanStart to scanEnd inclusive, setting a texture id on every matching
     * kind-7 segment. Returns the last subKind-3 match, or null if there is none.
     */
    public static final Actor findTargetActor() {
        Actor actor = null;
        for (int n = Combat.scanStart; n <= Combat.scanEnd; ++n) {
            final Actor segmentActor;
            // Only kind-7 actors whose index points into Renderer.segments are considered; a
            // matching actor with any other subKind leaves its slot unchanged.
            if ((segmentActor = Combat.actors[n]).type.kind == 7 && (segmentActor.flags & 0x200000) != 0x0) {
                final Slot slot = Renderer.segments[(segmentActor.flags & 0xFFFF) - 1];
                if (segmentActor.type.subKind == 3) {
                    slot.texId = 92;
                    actor = segmentActor;
                }
                else {
                    if (segmentActor.type.subKind != 4) {
                        continue;
                    }
                    slot.texId = 91;
                }
            }
        }
        return actor;
    }
    
    /**
     * Runs a pending effect once. Clearing 0x40000 first makes any later call return at the top.
     * Kinds without a case still get the redraw request and the final syncState.
     */
    public final void resolveEvent() {
        if ((this.flags & 0x40000) == 0x0) {
            return;
        }
        // 0xFFFBFFFF is the complement of 0x40000.
        this.flags &= 0xFFFBFFFF;
        DoomCanvas.requestRedraw();
        switch (this.type.kind) {
            case 2: {
                Combat.removeFromWorld(this);
                break;
            }
            case 10: {
                Combat.removeFromWorld(this);
                Hud.addMessage(ResourceStrings.hazardClearedText);
                Player2.gainExperience(2);
                break;
            }
            case 12: {
                switch (this.type.subKind) {
                    case 4: {
                        final ActorNode actorNode = Renderer.things[(this.flags & 0xFFFF) - 1];
                        Combat.spawnParticle(1, actorNode.x, actorNode.y);
                        // switchCount counts resolved subKind-4 switches. Only on the second one
                        // is the exit unlocked and a sequence started at the target actor's cell,
                        // converted to world units as described at cellIndex.
                        Combat.switchCount++;
                        if (Combat.switchCount == 2) {
                            final Actor targetActor = findTargetActor();
                            Combat.exitLocked = false;
                            Combat.startSequence(targetActor.cellIndex % 32 << 6, targetActor.cellIndex / 32 << 6, 256);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final ActorNode crateNode = Renderer.things[(this.flags & 0xFFFF) - 1];
                        final int pickupRoll;
                        // pickupRoll is 0 to 255: below 2 the crate explodes, 2 to 3 gives kind 3
                        // subKind 23, 4 to 11 gives subKind 22, 12 to 23 gives kind 4 subKind 25,
                        // 24 to 149 gives kind 3 subKind 21, 150 to 212 gives kind 6 ammo of a
                        // second roll's subKind 0 to 4, and 213 and above leave it empty.
                        if ((pickupRoll = (DoomRPG.random.nextInt() & 0xFF)) < 2) {
                            Combat.spawnParticle(1, crateNode.x, crateNode.y);
                            Hud.addMessage(ResourceStrings.crateExplodesText);
                            break;
                        }
                        // the container turns into a random pickup, or stays empty
                        becomePickup: {
                            if (pickupRoll < 4) {
                                this.type = EntityDef.findByKind((byte)3, (byte)23);
                            }
                            else if (pickupRoll < 12) {
                                this.type = EntityDef.findByKind((byte)3, (byte)22);
                            }
                            else if (pickupRoll < 24) {
                                this.type = EntityDef.findByKind((byte)4, (byte)25);
                            }
                            else if (pickupRoll < 150) {
                                this.type = EntityDef.findByKind((byte)3, (byte)21);
                            }
                            else {
                                if (pickupRoll >= 213) {
                                    // This labelled break skips the transformation and reaches the
                                    // removal below, so an empty crate simply disappears.
                                    break becomePickup;
                                }
                                this.type = EntityDef.findByKind((byte)6, (byte)((DoomRPG.random.nextInt() & 0xFF) % 5));
                            }
                            this.flags |= 0x8000000;
                            // Clearing the low 9 bits and writing the new typeId makes the
                            // renderer record show the pickup the crate turned into.
                            crateNode.flags = ((crateNode.flags & 0xFFFFFE00) | this.type.typeId);
                            DoomCanvas.syncState();
                            // Returns before removeFromWorld so the transformed actor stays in the
                            // world as a pickup.
                            return;
                        }
                        break;
                    }
                    case 1: {
                        final ActorNode barrelNode = Renderer.things[(this.flags & 0xFFFF) - 1];
                        Combat.spawnParticle(1, barrelNode.x, barrelNode.y);
                        break;
                    }
                    case 3: {
                        Hud.addMessage(ResourceStrings.planksSmashedText);
                        Player2.gainExperience(1);
                        break;
                    }
                }
                // Every kind-12 subKind reaches this removal, except a crate that turned into a
                // pickup above.
                Combat.removeFromWorld(this);
                break;
            }
            // Monster death. The renderer record has bits 9 to 12 cleared and 0x400 set. An actor
            // that already has 0x20000 gets 0x10000 on its record; otherwise the record gets
            // 0x1000000, and flagTileOccupants keeps that bit on only one corpse per tile.
            case 1: {
                SoundPlayer.playWithPriority(0);
                Player2.gainExperience(Weapon.computeRating(this.move.statBlock));
                final ActorNode monsterNode = Renderer.things[(this.flags & 0xFFFF) - 1];
                monsterNode.flags = ((monsterNode.flags & 0xFFFFE1FF) | 0x400);
                if ((this.flags & 0x20000) != 0x0) {
                    monsterNode.flags |= 0x10000;
                }
                else {
                    monsterNode.flags |= 0x1000000;
                    flagTileOccupants(monsterNode.x, monsterNode.y);
                }
                // The monster joins the corpse list and leaves its cell before maybeSpawn may
                // place a drop at its position.
                Combat.addCorpse(this);
                Combat.removeFromCell(this);
                this.maybeSpawn();
                // this enemy releases the two things stored after it
                if (this.type.subKind == 7 && (this.flags & 0x10000000) == 0x0) {
                    this.flags |= 0x10000000;
                    final ActorNode firstReleased = Renderer.things[(this.flags & 0xFFFF) + 0];
                    // The first released thing takes the monster's own tile if no actor there
                    // matches the mask. Otherwise its actor gets 0x20000 and it is not linked into
                    // the world.
                    if (null == Combat.actorAt(monsterNode.x, monsterNode.y, 65415)) {
                        firstReleased.flags &= 0xFFFEFFFF;
                        firstReleased.ownerActor.move.slideX = firstReleased.x = monsterNode.x;
                        firstReleased.ownerActor.move.slideY = firstReleased.y = monsterNode.y;
                        Renderer.linkThing(firstReleased);
                        Combat.linkToCell(firstReleased.ownerActor, firstReleased.x >> 6, firstReleased.y >> 6);
                    }
                    else {
                        firstReleased.ownerActor.flags |= 0x20000;
                    }
                    // The second tries the tiles to the left, right, above and below in that
                    // order, skipping occupied tiles and the DoomCanvas target tile; the first
                    // free one is used.
                    final ActorNode secondReleased = Renderer.things[(this.flags & 0xFFFF) + 1];
                    if (null == Combat.actorAt(monsterNode.x - 64, monsterNode.y, 65415) && (monsterNode.x - 64 != DoomCanvas.targetX || monsterNode.y != DoomCanvas.targetY)) {
                        secondReleased.x = monsterNode.x - 64;
                        secondReleased.y = monsterNode.y;
                    }
                    else if (null == Combat.actorAt(monsterNode.x + 64, monsterNode.y, 65415) && (monsterNode.x + 64 != DoomCanvas.targetX || monsterNode.y != DoomCanvas.targetY)) {
                        secondReleased.x = monsterNode.x + 64;
                        secondReleased.y = monsterNode.y;
                    }
                    else if (null == Combat.actorAt(monsterNode.x, monsterNode.y - 64, 65415) && (monsterNode.x != DoomCanvas.targetX || monsterNode.y - 64 != DoomCanvas.targetY)) {
                        secondReleased.x = monsterNode.x;
                        secondReleased.y = monsterNode.y - 64;
                    }
                    else if (null == Combat.actorAt(monsterNode.x, monsterNode.y + 64, 65415) && (monsterNode.x != DoomCanvas.targetX || monsterNode.y + 64 != DoomCanvas.targetY)) {
                        secondReleased.x = monsterNode.x;
                        secondReleased.y = monsterNode.y + 64;
                    }
                    else {
                        secondReleased.ownerActor.flags |= 0x20000;
                        // This break leaves the outer switch, so syncState still runs.
                        break;
                    }
                    secondReleased.ownerActor.move.slideX = secondReleased.x;
                    secondReleased.ownerActor.move.slideY = secondReleased.y;
                    secondReleased.flags &= 0xFFFEFFFF;
                    Renderer.linkThing(secondReleased);
                    Combat.linkToCell(secondReleased.ownerActor, secondReleased.x >> 6, secondReleased.y >> 6);
                    break;
                }
                // Monster subKinds 12, 8 and 13 are checked only when the subKind-7 branch above
                // did not run. subKind 12 starts a sequence at the fixed point (1152, 1216), which
                // is tile (18, 19).
                if (this.type.subKind == 12) {
                    Combat.startSequence(1152, 1216, 256);
                    if ((monsterNode.flags & 0x1000000) != 0x0) {
                        monsterNode.flags = ((monsterNode.flags & 0xFEFFFFFF) | 0x10000);
                        this.flags |= 0x20000;
                        Player2.godMode = true;
                        // Three particles are spawned, two of them with their start times moved 33
                        // and 66 later so they appear staggered.
                        Combat.spawnParticle(1, monsterNode.x + 16, monsterNode.y).startTime += 33L;
                        Combat.spawnParticle(1, monsterNode.x - 16, monsterNode.y).startTime += 66L;
                        Combat.spawnParticle(1, monsterNode.x, monsterNode.y);
                        break;
                    }
                    break;
                }
                else if (this.type.subKind == 8) {
                    Combat.spawnParticle(1, monsterNode.x, monsterNode.y);
                    // As with subKind 12, a corpse that kept 0x1000000 has it swapped for 0x10000
                    // and its actor marked with 0x20000.
                    if ((monsterNode.flags & 0x1000000) != 0x0) {
                        monsterNode.flags = ((monsterNode.flags & 0xFEFFFFFF) | 0x10000);
                        this.flags |= 0x20000;
                        break;
                    }
                    break;
                }
                else {
                    // subKind 13 swaps the corpse bits without checking whether 0x1000000 was set.
                    if (this.type.subKind != 13) {
                        break;
                    }
                    monsterNode.flags = ((monsterNode.flags & 0xFEFFFFFF) | 0x10000);
                    this.flags |= 0x20000;
                    break;
                }
            }
        }
        DoomCanvas.syncState();
    }
    
    /**
     * Rolls a one-time drop from a single random int. There is no drop if 0x100000 is set, the
     * subKind is 1, 12 or 13, or the low byte is below 51. Otherwise bit 8 picks generic or
     * subKind-specific loot, bits 9 to 16 give dropRoll and bits 17 to 24 the bigDrop roll. For
     * example, 0x12F40 has low byte 64, then bit 8 is 1 and dropRoll is 151, giving kind 3 subKind
     * 21.
     */
    public final void maybeSpawn() {
        final int randomBits = DoomRPG.random.nextInt();
        final byte subKind = this.type.subKind;
        if ((this.flags & 0x100000) != 0x0 || subKind == 1 || subKind == 12 || subKind == 13 || (randomBits & 0xFF) < 51) {
            return;
        }
        // The flag is set before the loot is chosen, so a roll that yields nothing still uses up
        // the drop.
        this.flags |= 0x100000;
        // the remaining random bits choose the dropped item
        int shifted = randomBits >> 8;
        final boolean genericDrop = (shifted & 0x1) != 0x0;
        shifted >>= 1;
        int dropKind = -1;
        int dropSubKind = 0;
        final int dropRoll = shifted & 0xFF;
        if (genericDrop) {
            // Generic loot: 0 to 114 gives subKind 20 and 115 to 229 gives 21; 230 to 255 falls to
            // the tier split below.
            if (dropRoll < 115) {
                dropKind = 3;
                dropSubKind = 20;
            }
            else if (dropRoll < 230) {
                dropKind = 3;
                dropSubKind = 21;
            }
            else {
                int tierBonus = 0;
                // A higher value widens the range that gives 23. For example, 467 adds 8, so dropRoll
                // from 230 to 237 gives 23 and 238 to 255 gives 22.
                if (this.type.value == 294) {
                    tierBonus = 3;
                }
                else if (this.type.value == 467) {
                    tierBonus = 8;
                }
                else if (this.type.value == 640) {
                    tierBonus = 13;
                }
                dropKind = 3;
                if (dropRoll < 230 + tierBonus) {
                    dropSubKind = 23;
                }
                else {
                    dropSubKind = 22;
                }
            }
        }
        else {
            // altDrop has a 76-in-256 chance, and bigDrop a 15-in-256 chance from the next byte.
            // Monster subKinds without a branch here leave dropKind at -1 and drop nothing.
            final boolean altDrop = dropRoll < 76;
            final boolean bigDrop = (shifted >> 8 & 0xFF) < 15;
            if (subKind == 0) {
                dropKind = (bigDrop ? 16 : 6);
                dropSubKind = (altDrop ? 2 : 1);
            }
            else if (subKind == 2) {
                dropKind = ((bigDrop || altDrop) ? 16 : 6);
                dropSubKind = 1;
            }
            else if (subKind == 6) {
                dropKind = 4;
                dropSubKind = (bigDrop ? 26 : 25);
            }
            else if (subKind == 7) {
                dropKind = 3;
                dropSubKind = 23;
            }
            else if (subKind == 8) {
                dropKind = (bigDrop ? 16 : 6);
                dropSubKind = 3;
            }
            else if (subKind == 9) {
                dropKind = (bigDrop ? 16 : 6);
                dropSubKind = 4;
            }
            else if (subKind == 10) {
                if (altDrop) {
                    dropKind = 4;
                    dropSubKind = (bigDrop ? 26 : 25);
                }
                else {
                    dropKind = 3;
                    dropSubKind = 23;
                }
            }
            else if (subKind == 11) {
                dropKind = 16;
                dropSubKind = (altDrop ? 4 : 2);
            }
        }
        // The drop reuses one of 8 pooled actors from poolBase onward, taken in turn through
        // poolOffset modulo 8, so the ninth drop takes the first slot again. It is unlinked from
        // its old cell, and its record has the low 13 bits, 0x10000 and 0x4000000 cleared before
        // the new typeId and the dead monster's position are written.
        if (dropKind != -1) {
            final Actor actor;
            (actor = Combat.actors[Combat.poolBase + Combat.poolOffset]).type = EntityDef.findByKind((byte)dropKind, (byte)dropSubKind);
            Combat.poolOffset = (Combat.poolOffset + 1) % 8;
            Combat.removeFromCell(actor);
            final ActorNode dropNode;
            (dropNode = Renderer.things[(actor.flags & 0xFFFF) - 1]).flags &= 0xFBFEE000;
            dropNode.flags |= actor.type.typeId;
            dropNode.x = Renderer.things[(this.flags & 0xFFFF) - 1].x;
            dropNode.y = Renderer.things[(this.flags & 0xFFFF) - 1].y;
            dropNode.ownerActor = actor;
            if (dropKind == 16) {
                // Only kind-16 drops get 0x4000000 on their record.
                dropNode.flags |= 0x4000000;
            }
            Renderer.linkThing(dropNode);
            Combat.linkToCell(actor, dropNode.x >> 6, dropNode.y >> 6);
        }
    }
    
    /**
     * Runs when a monster reaches its slide goal. move.turnSteps counts steps against a per-turn
     * budget of 3 for subKinds 4 and 13 and 1 otherwise. While under budget it calls tryMove
     * toward the DoomCanvas target and returns true if it moved. Once the budget is reached,
     * subKinds 5, 4, 1 and 13 queue an attack when in line with the camera within 64 units and the
     * trace hits nothing or only a kind-8 actor. For subKind 4, after think's move resets the
     * count to 0, arrivals bring it to 1 and 2 with further moves, and at 3 the attack check runs.
     */
    public final boolean stepTowardTarget() {
        int stepBudget;
        if (this.type.subKind == 4 || this.type.subKind == 13) {
            stepBudget = 3;
        }
        else {
            stepBudget = 1;
        }
        final int canAttack = (this.type.subKind == 5 || this.type.subKind == 4 || this.type.subKind == 1 || this.type.subKind == 13) ? 1 : 0;
        final ActorNode actorNode;
        final int distSq = ((actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).x - DoomCanvas.camX) * (actorNode.x - DoomCanvas.camX) + (actorNode.y - DoomCanvas.camY) * (actorNode.y - DoomCanvas.camY);
        if (++this.move.turnSteps < stepBudget) {
            // Being in line with the camera within 4096 (64 squared) ends movement for this turn
            // by using up the budget.
            if ((actorNode.x == DoomCanvas.camX || actorNode.y == DoomCanvas.camY) && distSq <= 4096) {
                this.move.turnSteps = stepBudget;
            }
            else if (this.tryMove(actorNode.x, actorNode.y, DoomCanvas.targetX, DoomCanvas.targetY)) {
                Combat.monsterMoved = true;
                return true;
            }
        }
        if (this.move.turnSteps == stepBudget && canAttack != 0 && (actorNode.x == DoomCanvas.camX || actorNode.y == DoomCanvas.camY) && distSq <= 4096) {
            Combat.traceLine(actorNode.x, actorNode.y, DoomCanvas.camX, DoomCanvas.camY, this, 22151);
            if (Combat.traceCount == 0 || (Combat.traceCount == 1 && Combat.traceHits[0].type.kind == 8)) {
                this.queueAttack();
            }
        }
        return false;
    }
    
    /**
     * Puts the actor straight at (x, y) as both slide goal and record position, resetting the
     * record's low 13 bits to its typeId. Then, as with any arrival, stepTowardTarget runs if the
     * record is at the goal.
     */
    public final void moveTo(final int x, final int y) {
        final ActorNode actorNode;
        (actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).flags = ((actorNode.flags & 0xFFFFE000) | this.type.typeId);
        this.move.slideX = x;
        this.move.slideY = y;
        actorNode.x = this.move.slideX;
        actorNode.y = this.move.slideY;
        Renderer.linkThing(actorNode);
        if (actorNode.x == this.move.slideX && actorNode.y == this.move.slideY) {
            this.stepTowardTarget();
        }
        DoomCanvas.requestRedraw();
    }
    
    /**
     * Slides the sprite toward move.slideX and move.slideY by moveStep per axis, clamped at the
     * goal. For example, x=100 toward 128 with step 16 goes to 116 and then 128. Returns false once
     * it is already there.
     */
    public final boolean advancePosition() {
        final ActorNode actorNode;
        if ((actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).x == this.move.slideX && actorNode.y == this.move.slideY) {
            return false;
        }
        if (actorNode.x < this.move.slideX) {
            actorNode.x += DoomCanvas.moveStep;
            if (actorNode.x > this.move.slideX) {
                actorNode.x = this.move.slideX;
            }
        }
        else if (actorNode.x > this.move.slideX) {
            actorNode.x -= DoomCanvas.moveStep;
            if (actorNode.x < this.move.slideX) {
                actorNode.x = this.move.slideX;
            }
        }
        if (actorNode.y < this.move.slideY) {
            actorNode.y += DoomCanvas.moveStep;
            if (actorNode.y > this.move.slideY) {
                actorNode.y = this.move.slideY;
            }
        }
        else if (actorNode.y > this.move.slideY) {
            actorNode.y -= DoomCanvas.moveStep;
            if (actorNode.y < this.move.slideY) {
                actorNode.y = this.move.slideY;
            }
        }
        // The record is relinked after its coordinates change so the renderer sees the new
        // position.
        Renderer.linkThing(actorNode);
        if (actorNode.x == this.move.slideX && actorNode.y == this.move.slideY) {
            this.stepTowardTarget();
        }
        DoomCanvas.requestRedraw();
        return true;
    }
    
    /**
     * One AI turn. At rest, subKind 10 may first claim a corpse; otherwise an attack entry is
     * chosen, line of fire is traced, and the monster attacks or moves toward the target. If still
     * sliding, the record is snapped to the goal repeatedly while stepTowardTarget keeps producing
     * new moves, so pending movement finishes at once.
     */
    public final void think() {
        final ActorNode actorNode = Renderer.things[(this.flags & 0xFFFF) - 1];
        final int targetX = DoomCanvas.targetX;
        final int targetY = DoomCanvas.targetY;
        final int distSq = (actorNode.x - targetX) * (actorNode.x - targetX) + (actorNode.y - targetY) * (actorNode.y - targetY);
        if (actorNode.x == this.move.slideX && actorNode.y == this.move.slideY) {
            this.move.attackTarget = null;
            if (this.type.subKind == 10) {
                // Clears this actor's own 0x1000000 claim bit from any earlier corpse.
                this.flags &= 0xFEFFFFFF;
                // look for a nearby corpse to work on
                if ((DoomRPG.random.nextInt() & 0xFF) < 84 && Combat.corpseHead != null) {
                    Actor actor = Combat.corpseHead;
                    do {
                        final ActorNode otherNode = Renderer.things[(actor.flags & 0xFFFF) - 1];
                        final int otherDistSq = (otherNode.x - actorNode.x) * (otherNode.x - actorNode.x) + (otherNode.y - actorNode.y) * (otherNode.y - actorNode.y);
                        // A corpse qualifies when it is not on this tile, within 128 units (16384
                        // squared), its record still has 0x1000000, it lacks the 0x2000000 claim
                        // bit, and no actor on its tile matches the mask. Claiming marks both
                        // sides and makes it the attack target.
                        if (otherDistSq != 0 && otherDistSq <= 16384 && (otherNode.flags & 0x1000000) != 0x0 && (actor.flags & 0x2000000) == 0x0 && Combat.actorAt(otherNode.x, otherNode.y, 16263) == null) {
                            this.flags |= 0x1000000;
                            actor.flags |= 0x2000000;
                            this.move.attackTarget = actor;
                            this.queueAttack();
                            return;
                        }
                    } while ((actor = actor.move.nextCorpse) != Combat.corpseHead);
                }
                // Without a claim, the other MONSTER_ATTACKS entry is used next time.
                this.flags ^= 0x800000;
            }
            final byte attackIndex;
            final ItemSpec item = ItemSpec.ITEMS[attackIndex = (((this.flags & 0x800000) != 0) ? Weapon.MONSTER_ATTACKS[this.type.subKind * 2 + 1] : Weapon.MONSTER_ATTACKS[this.type.subKind * 2])];
            // Shift binds looser than addition, so this is (1 + reachTiles) tiles. For example, a
            // reach of 2 gives a range of 192 units, or 36864 squared.
            final int attackRange = 1 + item.reachTiles << 6;
            final int attackRangeSq = attackRange * attackRange;
            boolean clearShot = false;
            // Attacks need the monster in the same row or column as the target and within range. A
            // clear trace, or one whose first hit is kind 8, is a clear shot; a first hit of kind
            // 12 is also clear and becomes the attack target. Any other first hit blocks.
            if ((actorNode.x == targetX || actorNode.y == targetY) && distSq <= attackRangeSq) {
                Combat.traceLine(actorNode.x, actorNode.y, targetX, targetY, this, 22151);
                if (Combat.traceCount > 0) {
                    final Actor firstHit;
                    if ((firstHit = Combat.traceHits[0]).type.kind == 12) {
                        this.move.attackTarget = firstHit;
                        clearShot = true;
                    }
                    else if (firstHit.type.kind == 8) {
                        clearShot = true;
                    }
                }
                else {
                    clearShot = true;
                }
            }
            final int halfRange = (1 + ItemSpec.ITEMS[attackIndex].reachTiles) / 2;
            // halfRange is half the range in tiles. At 0 the attack always happens, otherwise with 217
            // chances in 256.
            if (clearShot && (halfRange == 0 || (DoomRPG.random.nextInt() & 0xFF) < 217)) {
                this.queueAttack();
                return;
            }
            // halfRangeSq is in world units: a halfRange of 1 gives 64, so 4096.
            int halfRangeSq = halfRange << 6;
            halfRangeSq *= halfRangeSq;
            // The scatter offsets shift the movement goal away from the exact target position.
            int goalX = targetX + DoomCanvas.scatterX;
            int goalY = targetY + DoomCanvas.scatterY;
            // Within halfRange tiles and in line, there is a 38-in-256 chance the goal moves one tile to
            // the actor's side of the target, which makes it back off.
            if (distSq <= halfRangeSq && (actorNode.x == targetX || actorNode.y == targetY) && (DoomRPG.random.nextInt() & 0xFF) < 38) {
                if (actorNode.x < targetX) {
                    goalX -= 64;
                }
                else if (actorNode.x > targetX) {
                    goalX += 64;
                }
                if (actorNode.y < targetY) {
                    goalY -= 64;
                }
                else if (actorNode.y > targetY) {
                    goalY += 64;
                }
            }
            if (this.tryMove(actorNode.x, actorNode.y, goalX, goalY)) {
                // Resetting turnSteps gives stepTowardTarget a fresh step budget for this move.
                this.move.turnSteps = 0;
                Combat.monsterMoved = true;
                return;
            }
            // When the 217-in-256 roll failed and no move was possible, a clear shot still leads
            // to an attack.
            if (clearShot) {
                this.queueAttack();
            }
        }
        else {
            do {
                actorNode.x = this.move.slideX;
                actorNode.y = this.move.slideY;
            } while (this.stepTowardTarget());
        }
    }
    
    /**
     * Traces from start to end, leaving the results in Combat.traceCount and traceHits. The path
     * counts as clear with no hits, or with exactly one kind-0 segment hit when fromX equals
     * either endpoint's x or fromY equals either endpoint's y.
     */
    public final boolean isPathClear(final int fromX, final int fromY, final int toX, final int toY, final int blockMask) {
        Combat.traceLine(fromX, fromY, toX, toY, this, blockMask);
        if (Combat.traceCount == 1 && Combat.traceHits[0].type.kind == 0) {
            final Slot slot = Renderer.segments[(Combat.traceHits[0].flags & 0xFFFF) - 1];
            if (fromX == slot.first.x || fromX == slot.second.x || fromY == slot.first.y || fromY == slot.second.y) {
                return true;
            }
        }
        return Combat.traceCount == 0;
    }
    
    /**
     * Works in 64-unit tiles. The mask starts at 65415 and loses bits 0xC00 for subKind 4, 0x800
     * for 6 and 7, and 0x400 for 10. Open neighbours are scored by pathDistance in the order
     * right, left, down, up; the first open one starts the list, a lower score replaces it and an
     * equal score joins it. One listed direction is picked at random and becomes the slide goal.
     * Returns false when no neighbour is open.
     */
    public final boolean tryMove(final int fromX, final int fromY, final int goalX, final int goalY) {
        final int tileX = fromX >> 6;
        final int tileY = fromY >> 6;
        final int goalTileX = goalX >> 6;
        final int goalTileY = goalY >> 6;
        int bestLength = 9999;
        Actor.dirCount = 0;
        int blockMask = 65415;
        if (this.type.subKind == 4) {
            blockMask &= 0xFFFFF3FF;
        }
        else if (this.type.subKind == 6 || this.type.subKind == 7) {
            blockMask &= 0xFFFFF7FF;
        }
        else if (this.type.subKind == 10) {
            blockMask &= 0xFFFFFBFF;
        }
        // collect the open neighbouring tiles with the shortest remaining path
        if (this.isPathClear(fromX, fromY, fromX + 64, fromY, blockMask)) {
            final int pathLength;
            if ((pathLength = this.pathDistance(tileX + 1, tileY, goalTileX, goalTileY, 0, blockMask)) < 9999) {
                bestLength = pathLength;
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 2;
            }
            else if (pathLength == 9999) {
                Actor.dirOrder[Actor.dirCount++] = 2;
            }
        }
        if (this.isPathClear(fromX, fromY, fromX - 64, fromY, blockMask)) {
            final int pathLength;
            if ((pathLength = this.pathDistance(tileX - 1, tileY, goalTileX, goalTileY, 1, blockMask)) < bestLength) {
                bestLength = pathLength;
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 3;
            }
            else if (pathLength == bestLength) {
                Actor.dirOrder[Actor.dirCount++] = 3;
            }
        }
        if (this.isPathClear(fromX, fromY, fromX, fromY + 64, blockMask)) {
            final int pathLength;
            if ((pathLength = this.pathDistance(tileX, tileY + 1, goalTileX, goalTileY, 2, blockMask)) < bestLength) {
                bestLength = pathLength;
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 1;
            }
            else if (pathLength == bestLength) {
                Actor.dirOrder[Actor.dirCount++] = 1;
            }
        }
        if (this.isPathClear(fromX, fromY, fromX, fromY - 64, blockMask)) {
            final int pathLength;
            if ((pathLength = this.pathDistance(tileX, tileY - 1, goalTileX, goalTileY, 3, blockMask)) < bestLength) {
                Actor.dirCount = 1;
                Actor.dirOrder[0] = 0;
            }
            else if (pathLength == bestLength) {
                Actor.dirOrder[Actor.dirCount++] = 0;
            }
        }
        if (Actor.dirCount != 0) {
            // (random & 3) % dirCount is not uniform for three entries: values 0 to 3 map to 0, 1,
            // 2, 0, so the first direction is twice as likely.
            switch (Actor.dirOrder[(DoomRPG.random.nextInt() & 0x3) % Actor.dirCount]) {
                case 0: {
                    this.move.slideX = fromX;
                    this.move.slideY = fromY - 64;
                    break;
                }
                case 1: {
                    this.move.slideX = fromX;
                    this.move.slideY = fromY + 64;
                    break;
                }
                case 2: {
                    this.move.slideX = fromX + 64;
                    this.move.slideY = fromY;
                    break;
                }
                case 3: {
                    this.move.slideX = fromX - 64;
                    this.move.slideY = fromY;
                    break;
                }
            }
            // The cell link moves to the destination tile now, before advancePosition slides the
            // sprite there.
            Combat.removeFromCell(this);
            Combat.linkToCell(this, this.move.slideX >> 6, this.move.slideY >> 6);
            return true;
        }
        return false;
    }
    
    /**
     * Greedy two-step lookahead in tiles, with lastX overwritten before use. If there is no open
     * neighbour, the position stays put. A goal reached on the first step returns 0 and on the
     * second returns 1. Otherwise the result is 2 plus the squared distance left, so from (3,3) to
     * (3,7) it is 2 + 4 = 6.
     */
    public final int pathDistance(int tileX, int tileY, final int goalTileX, final int goalTileY, int lastX, final int blockMask) {
        if (tileX == goalTileX && tileY == goalTileY) {
            return 0;
        }
        // greedy two-step lookahead; unreached goals add the remaining squared distance
        int stepsTaken;
        for (stepsTaken = 0; stepsTaken < 2; ++stepsTaken) {
            // Any open neighbour beats the 999999 start. Strict less-than keeps the earlier
            // direction (+x, -x, +y, -y) on ties.
            int bestDistSq = 999999;
            int bestDirX = 0;
            int bestDirY = 0;
            for (int i = 0; i < 4; ++i) {
                int dirX = 0;
                int dirY = 0;
                switch (i) {
                    case 0: {
                        dirX = 1;
                        dirY = 0;
                        break;
                    }
                    case 1: {
                        dirX = -1;
                        dirY = 0;
                        break;
                    }
                    case 2: {
                        dirX = 0;
                        dirY = 1;
                        break;
                    }
                    case 3: {
                        dirX = 0;
                        dirY = -1;
                        break;
                    }
                }
                int distSq;
                // Shift binds looser than addition, so tileX + dirX << 6 is the neighbour tile's
                // world x.
                if (this.isPathClear(tileX << 6, tileY << 6, tileX + dirX << 6, tileY + dirY << 6, blockMask) && (distSq = (tileX + dirX - goalTileX) * (tileX + dirX - goalTileX) + (tileY + dirY - goalTileY) * (tileY + dirY - goalTileY)) < bestDistSq) {
                    bestDistSq = distSq;
                    bestDirX = dirX;
                    bestDirY = dirY;
                }
            }
            // With no open neighbour bestDirX and bestDirY stay 0, and the step records the same
            // tile again.
            tileX += bestDirX;
            tileY += bestDirY;
            Actor.pathBuf[stepsTaken * 2] = tileX;
            Actor.pathBuf[stepsTaken * 2 + 1] = tileY;
            if (tileX == goalTileX && tileY == goalTileY) {
                break;
            }
        }
        if (stepsTaken == 2) {
            lastX = Actor.pathBuf[2];
            final int lastY = Actor.pathBuf[3];
            stepsTaken += (lastX - goalTileX) * (lastX - goalTileX) + (lastY - goalTileY) * (lastY - goalTileY);
        }
        return stepsTaken;
    }
    
    /**
     * Squared distance from (x, y) to the thing's position, or for a segment actor (0x200000) to
     * its midpoint. For endpoints (0, 0) and (128, 64) the midpoint is (64, 32), so from (64, 0)
     * the result is 1024.
     */
    public final int distanceSqTo(final int x, final int y) {
        if ((this.flags & 0x200000) == 0x0) {
            final ActorNode actorNode;
            return ((actorNode = Renderer.things[(this.flags & 0xFFFF) - 1]).x - x) * (actorNode.x - x) + (actorNode.y - y) * (actorNode.y - y);
        }
        final Slot slot;
        final int midX = (slot = Renderer.segments[(this.flags & 0xFFFF) - 1]).first.x + (slot.second.x - slot.first.x) / 2;
        // Integer division truncates toward zero, so a span of -3 gives a half of -1.
        final int midY = slot.first.y + (slot.second.y - slot.first.y) / 2;
        return (midX - x) * (midX - x) + (midY - y) * (midY - y);
    }

    /**
     * Pushes onto the front of the attack list linked through move.nextAttacker. The 0x10000 bit
     * stops double insertion.
     */
    public final void queueAttack() {
        if ((this.flags & 0x10000) == 0x0) {
            this.flags |= 0x10000;
            this.move.nextAttacker = Combat.attackHead;
            Combat.attackHead = this;
        }
    }

    /**
     * Walks the ring through prevCorpse, starting after corpseHead and never inspecting the head
     * itself. On tile (x, y), the first thing with 0x1000000 keeps it, and every later one is
     * switched to 0x10000 with 0x20000 set on its actor.
     */
    public static final void flagTileOccupants(final int x, final int y) {
        Actor actor;
        if ((actor = Combat.corpseHead) != null) {
            int corpseCount = 0;
            actor = actor.move.prevCorpse;
            while (actor != Combat.corpseHead) {
                final ActorNode actorNode;
                // ++corpseCount only runs when the position and flag tests pass, so it counts
                // matching corpses on this tile, not every corpse in the ring.
                if ((actorNode = Renderer.things[(actor.flags & 0xFFFF) - 1]).x == x && actorNode.y == y && (actorNode.flags & 0x1000000) != 0x0 && ++corpseCount > 1) {
                    actorNode.flags = ((actorNode.flags & 0xFEFFFFFF) | 0x10000);
                    actor.flags |= 0x20000;
                }
                actor = actor.move.prevCorpse;
            }
        }
    }
    
    static {
        // Fixed at 4: pathBuf holds two (x, y) tile pairs and dirOrder up to four directions.
        pathBuf = new int[4];
        dirOrder = new int[4];
        Actor.dirCount = 0;
    }
}
