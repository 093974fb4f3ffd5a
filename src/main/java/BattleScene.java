/*
 * Runs one timed attack exchange as a state machine held in static fields. start records attacker
 * and target, picks the weapon row and shot count, and switches the canvas to state 2. update then
 * calls updateRound (null actor, the player firing) or updateTurnAnimation (an actor attacking)
 * once per frame. Both step through phase 0 (reset totals and announce), phase 1 (toggle blinkOn
 * on a timer, roll hit and damage on each on-tick and settle that shot 150 ms later until
 * shotsLeft reaches zero) and phase 2 (apply totals and post messages). The spawn and show methods
 * set the shared ParticleSystem fields before each emit.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene {
	/**
	 * A null actor means the player is attacking; otherwise this actor attacks target.
	 */
	public static Actor actor;
	/**
	 * In updateTurnAnimation a null target means the player is being attacked; updateRound
	 * dereferences it, so the player's round needs a non-null target.
	 */
	public static Actor target;
	/**
	 * 0 initialises the round, 1 fires shots, 2 applies the result.
	 */
	public static int phase;
	/**
	 * Phase entered once phaseEndTime passes; the shown code only sets it to 2.
	 */
	public static int nextPhase;
	/**
	 * Zero means no end-of-phase wait is pending; phase 1 checks it before firing anything.
	 */
	public static long phaseEndTime;
	/**
	 * damage and armorHit hold the current shot's roll; the totals sum every shot of the round and
	 * are what phase 2 applies.
	 */
	public static int damage;
	public static int totalDamage;
	public static int armorHit;
	public static int totalArmorHit;
	/**
	 * 0 is a miss; a value of 2 on the first shot sets critical.
	 */
	public static int hitResult;
	public static long nextTickTime;
	/**
	 * Row into statTable and ItemSpec.ITEMS for the player, or the attack item chosen in start for
	 * an actor.
	 */
	public static int weaponIndex;
	public static int shotsLeft;
	/**
	 * Once set on the first shot it stays set, so every later shot in the round uses the doubled
	 * scale.
	 */
	public static boolean critical;
	/**
	 * Flips on every tick; shots are rolled on the true half, and render shows frame 1 while it is
	 * set.
	 */
	public static boolean blinkOn;
	public static boolean gibbed;
	/**
	 * Set to one second after now when the player's round ends on a kill or on a target whose kind
	 * is not 1.
	 */
	public static long cooldownEnd;
	/**
	 * Zero means no shot is waiting to be settled; otherwise the time after which the shot is
	 * settled.
	 */
	public static long effectEnd;
	/**
	 * Particle colour for the player's hits on kind 1 targets, chosen in phase 0.
	 */
	public static int bloodColor;
	
	// six bytes per weapon: shot count, tick delay, sprite offset (x, y), attack view sprite offset (x, y)
	public static final byte[] statTable = new byte[] {
		1, 30, 20, 25, 20, 0,
		1, 50, 0,  15, 0,  0,
		1, 35, 0,  15, 0,  0,
		1, 35, 0,  12, 0,  0,
		3, 15, 0,  15, 0,  0,
		1, 40, 0,  15, 0,  0,
		3, 10, 0,  15, 0,  0,
		1, 50, 0,  15, 0,  0,
		1, 50, 0,  13, 0,  5,
		1, 40, 20, 15, 20, 8,
		1, 40, 20, 15, 20, 8,
		1, 40, 20, 15, 20, 8
	};
	
	// two bytes per enemy sub kind: attack count, tick delay
	public static final byte[] monsterAttackTable = new byte[] {
		1,  50,
		1,  50,
		3,  20,
		1,  50,
		3,  25,
		1,  50,
		3,  25,
		1,  30,
		1,  50,
		1,  50,
		1,  50,
		1,  50,
		1,  50,
		3,  25
	};
	
	/**
	 * 1 to 4 from pickRange, or -1 when the target is too far for particles.
	 */
	public static int rangeTier;
	/**
	 * Squared distance from the camera to the target, also passed to the hit and damage rolls.
	 */
	public static int distance;
	
	/**
	 * Must run before update; it resets phase to 0 so the first update performs the round's
	 * initialisation.
	 */
	public static final void start(Actor actor, Actor target) {
		BattleScene.actor = actor;
		BattleScene.target = target;
		
		if (BattleScene.actor == null) {
			BattleScene.weaponIndex = Player2.currentWeapon;
		}
		else if ((BattleScene.actor.flags & 0x1000000) != 0) {
			// Actors with flag 0x1000000 use item 18, which phase 2 of updateTurnAnimation treats
			// as a revive.
			BattleScene.weaponIndex = 18;
		}
		else if ((BattleScene.actor.flags & 0x800000) != 0) {
			// Weapon.MONSTER_ATTACKS holds two entries per subKind; flag 0x800000 selects the
			// second.
			BattleScene.weaponIndex = Weapon.MONSTER_ATTACKS[BattleScene.actor.type.subKind * 2 + 1];
		}
		else {
			BattleScene.weaponIndex = Weapon.MONSTER_ATTACKS[BattleScene.actor.type.subKind * 2];
		}
		
		phase = 0;
		nextTickTime = 0L;
		blinkOn = false;
		
		if (BattleScene.actor != null) {
			// shotsLeft counts the shots or attacks left, and the round ends when it reaches
			// zero.
			BattleScene.shotsLeft = monsterAttackTable[BattleScene.actor.type.subKind * 2 + 0];
		}
		else {
			// Byte 0 of the weapon row is the shot count, so weapon 4 fires 3 shots.
			BattleScene.shotsLeft = statTable[BattleScene.weaponIndex * 6 + 0];
		}
		
		Hud.lineCount = 0;
		
		// render checks state 2 to draw the attack sprite offsets.
		DoomCanvas.setGameState(2);
	}
	
	/**
	 * Called once per frame; returns true only when the round is over. Phase 0 takes one call,
	 * phase 1 many, and phase 2 either ends at once or waits one second before returning true.
	 */
	public static final boolean updateRound() {
		// simulates the player's attack
		
		// start of fight
		if (phase == 0) {
			blinkOn = false;
			gibbed = false;
			
			phase = 1;
			// The first shot tick comes 250 ms after the round starts.
			nextTickTime = DoomCanvas.now + 250L;
			effectEnd = 0L;
			totalDamage = 0;
			totalArmorHit = 0;
			hitResult = 0;
			critical = false;
			
			if (!DoomCanvas.redrawRequested)
				DoomCanvas.requestRedraw();
			
			// Must run before the rolls, which read distance, and before the effects, which read
			// rangeTier.
			pickRange();
			
			ItemSpec selectedWeapon = ItemSpec.ITEMS[weaponIndex];
			
			if (target.type.kind == 1) {
				// The ammo format is used only when isAmmoLow holds, which is when getStatusText
				// returns a warning.
				Template.of((isAmmoLow(selectedWeapon) ? ResourceStrings.playerFiresAmmoFormat : ResourceStrings.playerFiresFormat))
					.addArgument(DoomCanvas.playerName)
					.addArgument(getStatusText(selectedWeapon))
					.appendTo(Hud.beginMessage());
				
				Hud.endMessage();
				
				// Targets with value 467 and subKind 6 or 11 get their own blood colours.
				if (target.type.subKind == 6 && target.type.value == 467)
					bloodColor = 0xff0000bb;
				else if (target.type.subKind == 11 && target.type.value == 467)
					bloodColor = 0xff00c000;
				else
					bloodColor = 0xffbb0000;
			}
			else if (isAmmoLow(selectedWeapon)) {
				// Targets whose kind is not 1 get only the ammo warning, with no announcement.
				Hud.addMessage(getStatusText(selectedWeapon));
			}
		}
		else if (phase == 1) {
			// After the last shot only waiting remains: clear the blink once the tick passes, then
			// switch phase when phaseEndTime passes.
			if (phaseEndTime != 0L) {
				if (DoomCanvas.now > nextTickTime) {
					if (blinkOn) {
						if (!DoomCanvas.redrawRequested)
							DoomCanvas.requestRedraw();
						
						blinkOn = false;
					}
					
					if (DoomCanvas.now > phaseEndTime) {
						phase = nextPhase;
						phaseEndTime = 0L;
					}
				}
				
				return false;
			}
			
			// A new tick starts only when no shot is pending, so ticks and settlement alternate.
			if (effectEnd == 0L && DoomCanvas.now > nextTickTime) {
				blinkOn = !blinkOn;
				
				// Redraws when none is pending, and is always forced on the first shot's on-tick,
				// when shotsLeft still equals the full count.
				if (!DoomCanvas.redrawRequested || blinkOn && shotsLeft == statTable[weaponIndex * 6 + 0])
					DoomCanvas.requestRedraw();
				
				// roll hit and damage for this shot
				if (blinkOn) {
					effectEnd = DoomCanvas.now + 150L;
					armorHit = 0;
					damage = 0;
					
					int damageScale;
					// 8.8 fixed-point scale: 256 is 1.0, and 768 triples damage while tintTimer is
					// nonzero.
					if (Player2.tintTimer != 0)
						damageScale = 768;
					else
						damageScale = 256;
					
					if (target.type.kind == 1) {
						hitResult = Weapon.rollHit(Player2.stats, ItemSpec.ITEMS[weaponIndex], target.move.statBlock, distance);
						
						if (hitResult != 0) {
							// shotsLeft equals byte 0 only before the first shot is settled, so
							// only the first shot can turn critical on.
							if (hitResult == 2 && shotsLeft == statTable[weaponIndex * 6 + 0])
								critical = true;
							
							// * 512 >> 8 doubles the scale on a critical: 256 becomes 512, and the
							// 768 used while tintTimer runs becomes 1536.
							int[] damageAndBonus = Weapon.rollDamage(Player2.stats, ItemSpec.ITEMS[weaponIndex], target.move.statBlock, critical ? damageScale * 512 >> 8 : damageScale, distance);
							damage = damageAndBonus[0];
							armorHit = damageAndBonus[1];
						}
					}
					else {
						// Damage is rolled here whatever hitResult is; phase 2 decides by
						// hitResult whether it takes effect.
						hitResult = calcHitResult(target, distance);
						
						// subKind 4 targets are rolled against Weapon.RESERVE_STATS, and phase 2
						// draws the result from Combat.reserves.
						if (target.type.subKind == 4) {
							int[] damageAndBonus = Weapon.rollDamage(Player2.stats, ItemSpec.ITEMS[weaponIndex], Weapon.RESERVE_STATS, critical ? damageScale * 512 >> 8 : damageScale, distance);
							damage = damageAndBonus[0];
							armorHit = damageAndBonus[1];
						}
						else {
							// Defense is strength times 176/256: strength 20 gives (5120 * 176) >>
							// 16 = 13.
							Weapon.OBJECT_STATS.setDefense((Player2.stats.getStrength() << 8) * 176 >> 16);
							int[] damageAndBonus = Weapon.rollDamage(Player2.stats, ItemSpec.ITEMS[weaponIndex], Weapon.OBJECT_STATS, critical ? damageScale * 512 >> 8 : damageScale, distance);
							damage = damageAndBonus[0];
							armorHit = damageAndBonus[1];
						}
					}
					
					totalDamage += damage;
					totalArmorHit += armorHit;
				}
				
				// Byte 1 is in tens of milliseconds: row 0 has 30, so ticks are 300 ms apart.
				nextTickTime = DoomCanvas.now + (10 * statTable[weaponIndex * 6 + 1]);
			}
			
			// handle damage dealt
			if (effectEnd != 0L && DoomCanvas.now > effectEnd) {
				// The sound plays only when the first shot settles.
				if (shotsLeft == statTable[weaponIndex * 6 + 0])
					SoundPlayer.playWithPriority(2);
				
				if (hitResult != 0) {
					int effectType = -1;
					
					// Impact effects: weapon 7 spawns type 1, weapon 8 type 4, and weapon 6 type 5
					// on its last shot only.
					if (weaponIndex == 7)
						effectType = 1;
					else if (weaponIndex == 8)
						effectType = 4;
					else if (weaponIndex == 6 && shotsLeft == 1)
						effectType = 5;
					
					if (effectType != -1) {
						// The low 16 bits of the target's flags are a 1-based index into
						// Renderer.things.
						ActorNode actorNode = Renderer.things[(target.flags & 0xffff) - 1];
						Combat.spawnImpact(effectType, actorNode.x, actorNode.y).effectFlags |= 4;
					}
					
					// A rangeTier of -1 means the target lies beyond 65536 squared units, so no
					// particles are spawned.
					if (rangeTier != -1) {
						if (target.type.kind == 1) {
							// Weapon 6 shows its burst only on its last shot, and weapon 4 hides
							// a gibbed target only on its last shot.
							if (weaponIndex != 6 || shotsLeft == 1) {
								showDamage(rangeTier, bloodColor, -1);
								
								if (gibbed && (!(weaponIndex == 4 && shotsLeft != 1))) {
									// Flag 0x10000 is set on the target's sprite node once it is
									// gibbed.
									Renderer.things[(target.flags & 0xffff) - 1].flags |= 65536;
									
									if (!DoomCanvas.redrawRequested)
										DoomCanvas.requestRedraw();
								}
							}
						}
						else if (target.type.kind == 12) {
							// Kind 12 targets spawn smoke for subKind 3 and sparks for subKind 2
							// or 4; other subKinds show nothing.
							if (target.type.subKind == 3)
								spawnSmoke(0xffbbbbbb);
							else if (target.type.subKind == 4 || target.type.subKind == 2)
								spawnSpark(rangeTier);
						}
						else if (target.type.kind == 10) {
							spawnEffect(rangeTier, 0xffcccc00);
						}
					}
				}
				else if (weaponIndex == 4 && gibbed && target.type.kind == 1 && shotsLeft == 1) {
					showDamage(rangeTier, bloodColor, -1);
					Renderer.things[(target.flags & 0xffff) - 1].flags |= 65536;
					DoomCanvas.requestRedraw();
				}
				
				shotsLeft--;
				
				if (shotsLeft == 0) { 
					// The round ends 200 ms after the next tick, which lets the final off-tick
					// clear the blink first.
					phaseEndTime = nextTickTime + 200L;
					nextPhase = 2;
				}
				
				effectEnd = 0L;
			}
		}
		else if (phase == 2) {
			blinkOn = false;
			
			// A zero phaseEndTime marks the first pass, which applies the result; the later branch
			// waits out the one-second delay.
			if (phaseEndTime == 0L) {
				DoomCanvas.requestRedraw();
				
				// no hit
				if (totalDamage + totalArmorHit == 0) {
					if (target.type.kind == 1 && Player2.currentWeapon != 1)
						Hud.addMessage(ResourceStrings.playerMissedText);
					else
						Hud.addMessage(ResourceStrings.noEffectText);
				}
				// hit
				else {
					if (target.type.kind == 1) {
						// deductStat runs first, so the health test below sees the post-hit value.
						target.deductStat(totalDamage, totalArmorHit);
						
						if (target.move.statBlock.getHealth() <= 0) {
							Template.of((critical ? ResourceStrings.criticalKillFormat : ResourceStrings.killFormat))
								.addArgument(Integer.toString(totalDamage + totalArmorHit))
								.addArgument(target.type.label.toString())
								.appendTo(Hud.beginMessage());
							
							Hud.endMessage();
							target.resolveEvent();
						}
						else {
							Template.of((critical ? ResourceStrings.criticalDamageFormat : ResourceStrings.damageFormat))
								.addArgument(Integer.toString(totalDamage + totalArmorHit))
								.appendTo(Hud.beginMessage());
							
							Hud.endMessage();
						}
					}
					else if (hitResult != 0) {
						if (target.type.subKind == 4) {
							// Flag 0x400000 selects the second of the two Combat.reserves entries.
							// With 30 in reserve, a total of 12 reports a power loss and leaves
							// 18, while 40 reports destroyed, leaves -10 and resolves the event.
							int reserveIndex = (target.flags & 0x400000) != 0 ? 1 : 0;
							
							if (Combat.reserves[reserveIndex] > totalDamage + totalArmorHit) {
								Template.of(ResourceStrings.powerLossFormat)
									.addArgument(target.type.label.toString())
									.addArgument(Integer.toString(totalDamage + totalArmorHit))
									.appendTo(Hud.beginMessage());
							}
							else {
								Template.of(ResourceStrings.destroyedFormat)
									.addArgument(target.type.label.toString())
									.appendTo(Hud.beginMessage());
							}
							
							Hud.endMessage();
							Combat.reserves[reserveIndex] -= totalDamage + totalArmorHit;
							
							if (Combat.reserves[reserveIndex] <= 0) {
								target.resolveEvent();
							}
						}
						else {
							target.resolveEvent();
						}
					}
					else if (weaponIndex == 1){
						Hud.addMessage(ResourceStrings.noEffectText);
					}
					else {
						Hud.addMessage(ResourceStrings.playerMissedText);
					}
					
					// Weapons 7 and 8 splash half the totals around the target, using integer
					// halves (7 gives 3), unless flag 0x200000 is set; only the fifth argument
					// differs between the two.
					if (hitResult != 0 && (target.flags & 0x200000) == 0) {
						ActorNode actorNode = Renderer.things[(target.flags & 0xffff) - 1];
						
						if (weaponIndex == 7)
							Combat.splashDamage(actorNode.x, actorNode.y, totalDamage / 2, totalArmorHit / 2, false, actor == null);
						else if (weaponIndex == 8)
							Combat.splashDamage(actorNode.x, actorNode.y, totalDamage / 2, totalArmorHit / 2, true, actor == null);
					}
				}
				
				// A kill, or a target whose kind is not 1, ends the round now; a surviving enemy
				// keeps the message up for one more second.
				if (target.type.kind != 1 || target.move.statBlock.getHealth() <= 0) {
					cooldownEnd = DoomCanvas.now + 1000L;
					return true;
				}
				
				phaseEndTime = DoomCanvas.now + 1000L;
			}
			else if (DoomCanvas.now > phaseEndTime) {
				phaseEndTime = 0L;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True when the stock of item.type is below four times its ammoPerShot. Items that use no ammo
	 * never count.
	 */
	private static boolean isAmmoLow(ItemSpec item) {
		if (item.ammoPerShot == 0)
			return false;
		else
			return Player2.ammo[item.type] < item.ammoPerShot * 4;
	}
	
	/**
	 * The stock is compared in whole multiples: with ammoPerShot 2 and 5 rounds, 5 < 2 and 5 < 4
	 * fail but 5 < 6 holds, giving the two-shots text.
	 */
	private static String getStatusText(ItemSpec activeItem) {
		byte itemAmount = Player2.ammo[activeItem.type];
		
		// Thresholds lie at one, two, three and four times ammoPerShot. At four times or more,
		// null is returned.
		if (itemAmount < activeItem.ammoPerShot)
			return ResourceStrings.ammoOutText;
		
		if (itemAmount < activeItem.ammoPerShot * 2)
			return ResourceStrings.ammoOneShotText;
		
		if (itemAmount < activeItem.ammoPerShot * 3)
			return ResourceStrings.ammoTwoShotsText;
		
		if (itemAmount < activeItem.ammoPerShot * 4)
			return ResourceStrings.ammoThreeShotsText;
		
		return null;
	}
	
	/**
	 * Mirrors updateRound for an actor's attack and returns true when done; case 2 takes a single
	 * call.
	 */
	public static final boolean updateTurnAnimation() {
		// simulates an actor's attack
		switch (phase) {
		case 0:
			blinkOn = false;
			
			phase = 1;
			nextTickTime = DoomCanvas.now + 250L;
			effectEnd = 0L;
			totalDamage = 0;
			totalArmorHit = 0;
			hitResult = 0;
			critical = false;
			
			// Item 18 announces a howl instead of an attack.
			Template.of((weaponIndex != 18) ? ResourceStrings.monsterAttackFormat : ResourceStrings.howlFormat)
				.addArgument(actor.type.label.toString())
				.addArgument(DoomCanvas.playerName)
				.appendTo(Hud.beginMessage());
			
			Hud.endMessage();
			break;
			
		case 1:
			if (phaseEndTime != 0L) {
				if (DoomCanvas.now > nextTickTime) {
					// The mask 0xffffe1ff clears bits 9 to 12 of the attacker's sprite flags,
					// undoing the 0x200 set on the on-tick.
					Renderer.things[(actor.flags & 0xffff) - 1].flags &= 0xffffe1ff;
					
					if (DoomCanvas.now > phaseEndTime) {
						phase = nextPhase;
						phaseEndTime = 0L;
					}
				}
				
				return false;
			}
			
			if (effectEnd == 0L && DoomCanvas.now > nextTickTime) {
				blinkOn = !blinkOn;
				
				if (blinkOn) {
					ActorNode actorNode = Renderer.things[(actor.flags & 0xffff) - 1];
					// Clears bits 9 to 12 and then sets 0x200, so only that bit of the group is
					// set during the on half of the tick.
					actorNode.flags = actorNode.flags & 0xffffe1ff | 0x200;
					effectEnd = DoomCanvas.now + 150L;
					
					// target is the player
					if (target == null) {
						// Rolled with distance 0 and a plain 256 scale, with no tint bonus, unlike
						// the player's rolls.
						hitResult = Weapon.rollHit(actor.move.statBlock, ItemSpec.ITEMS[weaponIndex], Player2.stats, 0);
						
						if (hitResult != 0) {
							if (hitResult == 2 && shotsLeft == monsterAttackTable[actor.type.subKind * 2 + 0])
								critical = true;
							
							int[] damageAndBonus = Weapon.rollDamage(actor.move.statBlock, ItemSpec.ITEMS[weaponIndex], Player2.stats, critical ? 512 : 256, 0);
							damage = damageAndBonus[0];
							armorHit = damageAndBonus[1];
						}
						else {
							armorHit = 0;
							damage = 0;
						}
					}
					// target is another actor
					else {
						// An attack on another actor always hits for exactly 1 damage and no armor
						// hit.
						hitResult = 1;
						damage = 1;
						armorHit = 0;
					}
					
					totalDamage += damage;
					totalArmorHit += armorHit;
				}
				else {
					Renderer.things[(actor.flags & 0xffff) - 1].flags &= 0xffffe1ff;
				}
				
				DoomCanvas.requestRedraw();
				// The delay comes from byte 1 of the monster row times 10 ms, for example 50 gives
				// 500 ms.
				nextTickTime = DoomCanvas.now + 10 * monsterAttackTable[actor.type.subKind * 2 + 1];
			}
			
			if (effectEnd != 0L && DoomCanvas.now > effectEnd) {
				// Each hitting shot shows the hurt effect as it settles; the damage itself is
				// applied only in case 2.
				if (target == null && hitResult != 0)
					Player2.showHurt(actor);
				
				shotsLeft--;
				
				if (shotsLeft == 0) {
					// Unlike updateRound, the wait runs 350 ms from now, not from the next tick.
					phaseEndTime = DoomCanvas.now + 350L;
					nextPhase = 2;
				}
				
				effectEnd = 0L;
			}
			break;
			
		case 2:
			// apply the result
			blinkOn = false;
			actor.flags &= 0xfffeffff;
			
			if (target == null) {
				// player missed
				if (totalDamage + totalArmorHit == 0) {
					Hud.addMessage(ResourceStrings.monsterMissedText);
				}
				// player hit
				else {
					Player2.takeDamage(totalDamage, totalArmorHit);
				}
			}
			else if (weaponIndex == 18) {
				ActorNode targetNode = Renderer.things[(target.flags & 0xffff) - 1];
				
				// The revive runs only when Combat.actorAt returns nothing at the target's
				// position.
				if (Combat.actorAt(targetNode.x, targetNode.y, 16263) == null) {
					targetNode.flags &= 0xfeffe1ff;
					target.flags |= 0x40000;
					// Sets flag 0x40000, clears 0x2000000, refills health and armor to their
					// maxima and relinks the actor into its cell.
					target.flags &= 0xfdffffff;
					target.move.statBlock.setHealth(target.move.statBlock.getMaxHealth());
					target.move.statBlock.setArmor(target.move.statBlock.getMaxArmor());
					target.move.nextAttacker = null;
					Combat.removeFromCell(target);
					// cellIndex is row-major on a 32-wide grid: 70 gives column 6, row 2.
					Combat.linkToCell(target, target.cellIndex % 32, target.cellIndex / 32);
					
					Template.of(ResourceStrings.reviveFormat)
						.addArgument(target.type.label.toString())
						.appendTo(Hud.beginMessage());
					
					Hud.endMessage();
					DoomCanvas.syncState();
				}
				else {
					Hud.addMessage(ResourceStrings.reviveFailedText);
				}
			}
			else {
				target.resolveEvent();
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Draws nothing while weaponMask is 0.
	 */
	public static final void render(Graphics graphics, int worldStartX, int worldStartY) {
		// renders the player's weapon sprite
		if (Player2.weaponMask != 0) {
			int weaponAnimationFrame = 0;
			byte weaponOffsetX;
			byte weaponOffsetY;
			
			// Attack offsets apply only in state 2, during the player's round and before its
			// result phase. Frame 1 shows while blinkOn is set.
			if (DoomCanvas.state == 2 && actor == null && phase != 2) {
				weaponOffsetX = statTable[Player2.currentWeapon * 6 + 4];
				weaponOffsetY = statTable[Player2.currentWeapon * 6 + 5];
				
				if (blinkOn)
					weaponAnimationFrame = 1;
			}
			else {
				weaponOffsetX = statTable[Player2.currentWeapon * 6 + 2];
				weaponOffsetY = statTable[Player2.currentWeapon * 6 + 3];
			}
			
			// Calculate the scale of the projection plane
			int screenScale = (Renderer.screenWidth << 16) / 32768;
			
			// convert from weapon coordinates to screen units
			int x = DoomCanvas.centerX + ((((weaponOffsetX + worldStartX) - 32) << 8) * screenScale + 0xFF00 >> 16);
			// Y is measured up from the bottom edge, with 64 weapon units at the baseline.
			int y = Renderer.screenHeight - (((64 - (weaponOffsetY + worldStartY)) << 8) * screenScale + 0xFF00 >> 16);
			
			// Weapon sprites are numbered from 240 by weapon index.
			Renderer.drawSprite((240 + Player2.currentWeapon), weaponAnimationFrame, x, y);
		}
	}
	
	/**
	 * The result is inverted: true while the scene continues, false once the active round reports
	 * finished.
	 */
	public static final boolean update(Graphics gfx) {
		boolean finished;
		
		if (actor == null)
			finished = updateRound();
		else
			finished = updateTurnAnimation();
		
		return !finished;
	}
	
	/**
	 * Returns 1 for a hit and 0 otherwise; it never returns 2.
	 */
	public static final int calcHitResult(Actor struck, int distance) {
		// determines if the player's attack on a non-enemy target hits
		ItemSpec selectedWeapon = ItemSpec.ITEMS[Player2.currentWeapon];
		Weapon.OBJECT_STATS.setAgility((Player2.stats.getAccuracy() << 8) * 204 >> 16);
		
		if (Weapon.rollHit(Player2.stats, selectedWeapon, Weapon.OBJECT_STATS, distance) == 0)
			return 0;
		
		// Only targets with flag 0x40000 can be hit: kind 10 only by weapon 1, subKind 3 only by
		// weapon 0, and any other only by weapons other than 1.
		if (struck != null && (struck.flags & 0x40000) != 0) {
			if (struck.type.kind == 10) {
				if (Player2.currentWeapon == 1)
					return 1;
				else
					return 0;
			}
			
			if (struck.type.subKind == 3) {
				if (Player2.currentWeapon == 0)
					return 1;
				else
					return 0;
			}
			
			if (Player2.currentWeapon == 1)
				return 0;
			else
				return 1;
		}
		
		return 0;
	}
	
	public static final void spawnEffect(int distanceTier, int color) {
		ParticleSystem.minVelX = -85;
		ParticleSystem.maxVelX = 85;
		ParticleSystem.minVelY = -160;
		ParticleSystem.maxVelY = -100;
		ParticleSystem.minOriginX = -16;
		ParticleSystem.maxOriginX = 16;
		ParticleSystem.minOriginY = -9;
		ParticleSystem.maxOriginY = 11;
		ParticleSystem.color = color;
		ParticleSystem.gravity = 1;
		ParticleSystem.minSize = 1;
		ParticleSystem.maxSize = 4;
		ParticleSystem.attractRange = 0;
		ParticleSystem.useFixedOrigin = false;
		// Emits 15 particles scaled by the range tier.
		ParticleSystem.emit(15, distanceTier, false);
	}
	
	public static final void spawnSmoke(int color) {
		ParticleSystem.minVelX = -150;
		ParticleSystem.maxVelX = 100;
		ParticleSystem.minVelY = -200;
		ParticleSystem.maxVelY = -100;
		ParticleSystem.minOriginX = -6;
		ParticleSystem.maxOriginX = 6;
		ParticleSystem.minOriginY = -6;
		ParticleSystem.maxOriginY = 6;
		ParticleSystem.color = color;
		ParticleSystem.gravity = 10;
		ParticleSystem.minSize = 1;
		ParticleSystem.maxSize = 4;
		ParticleSystem.attractRange = 0;
		ParticleSystem.useFixedOrigin = false;
		// Smoke always uses tier 1, whatever the range.
		ParticleSystem.emit(15, 1, false);
	}
	
	public static final void spawnSpark(int distanceTier) {
		ParticleSystem.minVelX = -75;
		ParticleSystem.maxVelX = 75;
		ParticleSystem.minVelY = -150;
		ParticleSystem.maxVelY = -75;
		ParticleSystem.minOriginX = -6;
		ParticleSystem.maxOriginX = 6;
		ParticleSystem.minOriginY = 9;
		ParticleSystem.maxOriginY = 26;
		ParticleSystem.maxOriginY = ParticleSystem.minOriginY + 1;
		ParticleSystem.color = 0xffbbbbbb;
		ParticleSystem.gravity = 12;
		ParticleSystem.minSize = 1;
		ParticleSystem.maxSize = 4;
		ParticleSystem.attractRange = 0;
		ParticleSystem.useFixedOrigin = true;
		ParticleSystem.emit(15, distanceTier, false);
	}
	
	/**
	 * Returns a particle count of at least 1, derived from the share of the target's combined
	 * health and armor that this shot removed. It also marks the target gibbed on an overkill at
	 * tier 1.
	 */
	public static final int calcDamageScale(int distanceTier) {
		// more damage effect if the target's health drops to 0 or below
		int maxHitDamage = target.move.statBlock.getMaxHealth();
		
		// Max armor counts only while the target still has armor.
		if (target.move.statBlock.getArmor() > 0)
			maxHitDamage += target.move.statBlock.getMaxArmor();
		
		// Fixed point: (d << 16) / (max << 8) is d / max in 8.8, and * 12288 >> 8 multiplies by
		// 48. With damage + armorHit = 10 and max = 20, 2560 / 20 = 128, then 128 * 12288 >> 8 = 6144,
		// which returns 24.
		int damageDiffNorm = (damage + armorHit << 16) / (maxHitDamage << 8) * 12288 >> 8;
		int remainingHealth =  target.move.statBlock.getHealth() + target.move.statBlock.getArmor() - damage - armorHit;
		
		if (remainingHealth <= 0) {
			// A killing blow doubles the share, so 6144 becomes 12288 and the result 48.
			damageDiffNorm = damageDiffNorm * 512 >> 8;
			
			// distanceTier here is the rangeTier that showDamage passes, so 1 is the nearest tier. The
			// overkill bound is about 0.4 of byte 1: for 50, (50 << 16) / 637 >> 8 = 20, so health
			// must reach -20 or below.
			if (distanceTier == 1 && (remainingHealth <= -((target.move.statBlock.getMaxHealth() << 16) / 637 >> 8) || target.type.subKind == 13)) {
				gibbed = true;
				target.flags |= 0x20000;
			}
		}
		
		// Adding 128 rounds the 8.8 value to nearest, and the 256 floor keeps at least 1: a
		// 1-in-100 hit gives 96, raised to 256, so 1.
		int roundedScale = damageDiffNorm + 128;
		
		if (roundedScale < 256)
			roundedScale = 256;
		
		return roundedScale >> 8;
	}
	
	/**
	 * A scale of -1 asks for calcDamageScale; weapon 1 on a target shows no burst, apart from a
	 * grey effect on subKind 4.
	 */
	public static final void showDamage(int distanceTier, int color, int scale) {
		// displays a particle explosion when the player attacks
		
		if (scale == -1) {
			if (target == null || weaponIndex != 1) {
				scale = calcDamageScale(distanceTier);
			}
			else {
				if (target.type.subKind == 4)
					spawnEffect(distanceTier, 0xffcccccc);
					
				return;
			}
		}
		
		ParticleSystem.minVelX = -150;
		ParticleSystem.maxVelX = 100;
		
		// Gibbed targets throw particles faster upward.
		if (gibbed) {
			ParticleSystem.minVelY = -175;
			ParticleSystem.maxVelY = -75;
		}
		else {
			ParticleSystem.minVelY = -160;
			ParticleSystem.maxVelY = -60;
		}
		
		ParticleSystem.minOriginX = -6;
		ParticleSystem.maxOriginX = 6;
		ParticleSystem.minOriginY = -9;
		ParticleSystem.maxOriginY = 11;
		ParticleSystem.color = mapColor(color);
		ParticleSystem.gravity = 10;
		ParticleSystem.minSize = 1;
		ParticleSystem.maxSize = 4;
		ParticleSystem.attractRange = 0;
		ParticleSystem.useFixedOrigin = false;
		
		// Weapon 4 emits a gibbed target's burst only on its last shot.
		boolean weakPointBurst = gibbed && (weaponIndex != 4 || shotsLeft == 1);
		ParticleSystem.emit(scale, distanceTier, weakPointBurst);
	}
	
	public static final void spawnBlood() {
		ParticleSystem.minVelX = -150;
		ParticleSystem.maxVelX = 75;
		ParticleSystem.minVelY = -100;
		ParticleSystem.maxVelY = -50;
		ParticleSystem.minOriginX = 10;
		ParticleSystem.maxOriginX = 30;
		ParticleSystem.minOriginY = 15;
		ParticleSystem.maxOriginY = 35;
		ParticleSystem.color = mapColor(0xff880000);
		ParticleSystem.gravity = 8;
		ParticleSystem.minSize = 1;
		ParticleSystem.maxSize = 4;
		ParticleSystem.attractRange = 0;
		ParticleSystem.useFixedOrigin = false;
		// Always emits 15 particles at tier 1, offset down and right of the centre.
		ParticleSystem.emit(15, 1, false);
	}
	
	/**
	 * Leaves the velocity ranges as the previous emitter set them, and pulls the 45 particles
	 * toward (0, 15) over range 6.
	 */
	public static final void spawnRing(int color) {
		ParticleSystem.minOriginX = -44;
		ParticleSystem.maxOriginX = 44;
		ParticleSystem.minOriginY = -44;
		ParticleSystem.maxOriginY = 44;
		ParticleSystem.color = color;
		ParticleSystem.gravity = 0;
		ParticleSystem.minSize = 1;
		ParticleSystem.maxSize = 4;
		ParticleSystem.attractRange = 6;
		ParticleSystem.attractX = 0;
		ParticleSystem.attractY = 15;
		ParticleSystem.useFixedOrigin = false;
		ParticleSystem.emit(45, 1, false);
	}
	
	/**
	 * Thresholds are the squares of 64, 128, 192 and 256: a squared distance of 10000 gives tier
	 * 2.
	 */
	public static final void pickRange() {
		distance = target.distanceSqTo(DoomCanvas.camX, DoomCanvas.camY);
		rangeTier = -1;
		
		if (distance <= 4096)
			rangeTier = 1;
		else if (distance <= 16384)
			rangeTier = 2;
		else if (distance <= 36864)
			rangeTier = 3;
		else if (distance <= 65536)
			rangeTier = 4;
	}
	
	private static int mapColor(int color) {
		// colours are used unchanged
		return color;
	}
}
