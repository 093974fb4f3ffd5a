public final class Player2 {
	public static Actor target;

	/** The monster captured and carried as a shield (weapons 9 to 11). */
	public static Actor capturedActor;

	/** Ammo and powerup stockpile. */
	public static final byte[] powerups = new byte[5], ammo = new byte[6];

	/** Bitfield indicating acquired weapons. */
	public static int weaponMask;

	public static int keyMask;

	/** Current level, and experience points toward the next level. */
	public static int level, experience, nextLevelXp;

	/** Currently equipped weapon. */
	public static int currentWeapon;

	/** Score points accumulated. */
	public static int points;

	/** Weapon entity stats. */
	public static Weapon stats;

	public static boolean walkThrough, godMode;

	/** stealthMode: debug toggle, seen monsters do not wake. inCutscene: the cast parade is running. */
	public static boolean stealthMode, inCutscene;

	/** Secrets found on this map. */
	public static int secrets;

	/** Saved {@code weaponMask} while weapons are disabled. */
	public static int savedWeaponMask;

	public static int tintTimer, savedTint, savedTintAlt;

	/** Timestamps and counters for play time stats. */
	public static long levelStartTime, totalPlayTime;
	public static int levelMoves, totalMoves, completedMask, allItemsMask, fullyClearedMask, levelXp, deathCount;

	/** The level log, entries ended by '|'. */
	public static StringBuffer logText;

	public static final String[] levelNames = {
		ResourceStrings.introLevelLabel, ResourceStrings.junctionLevelLabel, ResourceStrings.level01Label,
		ResourceStrings.level02Label, ResourceStrings.level03Label, ResourceStrings.level04Label,
		ResourceStrings.level05Label, ResourceStrings.level06Label, ResourceStrings.level07Label,
		ResourceStrings.junctionLevelLabel, ResourceStrings.reactorLevelLabel };

	/**
	 * Counts one move, then counts tintTimer down. When it reaches zero, the colors saved by
	 * powerup subKind 28 are written back into every screen column and a message is shown.
	 */
	public static final void countMove() {
		levelMoves++;
		if (tintTimer != 0) {
			tintTimer--;
			if (tintTimer == 0) {
				Hud.addMessage(ResourceStrings.furyFadesText, true);
				for (int i = 0; i < Renderer.screenWidth; i++) {
					Renderer.ceilColors[i] = savedTintAlt;
					Renderer.floorColors[i] = savedTint;
				}
				DoomCanvas.requestRedraw();
			}
		}
	}

	/**
	 * Starts the map's play-time stats. Weapons still disabled from the previous
	 * map are restored here.
	 */
	public static final void startLevel() {
		levelStartTime = System.currentTimeMillis();
		levelMoves = 0;
		levelXp = 0;
		secrets = 0;
		tintTimer = 0;
		capturedActor = null;
		logText = new StringBuffer(128);
		if (savedWeaponMask != 0)
			restoreWeapon();
	}

	public static final void endLevel(boolean completed) {
		// Adds the elapsed time and moves to the totals, just as die() does.
		totalPlayTime += System.currentTimeMillis() - levelStartTime;
		totalMoves += levelMoves;
		// Bit index is levelNumber - 1, so level 3 sets bit 2 (value 4). Level 2 (the hub) never
		// earns completion bits.
		if (completed && Renderer.levelNumber != 2) {
			completedMask |= 1 << (Renderer.levelNumber - 1);
			int[] enemies = countEnemies();
			// A level with no enemies (0 of 0) still counts as fully cleared.
			if (enemies[0] == enemies[1])
				fullyClearedMask |= 1 << (Renderer.levelNumber - 1);
			int[] items = countItems();
			if (items[0] == items[1])
				allItemsMask |= 1 << (Renderer.levelNumber - 1);
		}
		tintTimer = 0;
		capturedActor = null;
	}

	/** Returns {@code {killed, total}} counts. */
	public static final int[] countEnemies() {
		int killed = 0, total = 0;
		for (int i = 0; i < Renderer.segments.length; i++) {
			Slot slot = Renderer.segments[i];
			if ((slot.segFlags & 8) != 0) {
				total++;
				if ((slot.segFlags & 0x40) != 0)
					killed++;
			}
		}
		return new int[] { killed, total };
	}

	/** Returns {@code {collected, total}} counts for usable items. */
	public static final int[] countItems() {
		int collected = 0, total = 0;
		for (int i = 0; i < Combat.actorCount; i++) {
			if (null != Combat.actors[i].move) {
				total++;
				if ((Renderer.things[((Combat.actors[i].flags) & 0xffff) - 1].flags
						& 0x1000000) != 0
						|| (Combat.actors[i].flags & 0x20000) != 0)
					collected++;
			}
		}
		return new int[] { collected, total };
	}

	/** Temporarily clears the weapon mask so no weapons can be used. */
	public static final void saveWeaponMask() {
		// Must be paired with restoreWeapon. A second call before it would store the
		// already-cleared mask, 0, in savedWeaponMask.
		savedWeaponMask = weaponMask;
		weaponMask = 0;
		currentWeapon = 0;
		DoomCanvas.requestRedraw();
	}

	/** Restores the previously saved weapon mask. */
	public static final void restoreWeapon() {
		// OR rather than assign, so weapons gained while disabled are kept.
		weaponMask |= savedWeaponMask;
		savedWeaponMask = 0;
		// Moves off the current weapon if it is no longer owned.
		if ((weaponMask & (1 << currentWeapon)) == 0)
			nextWeapon();
		DoomCanvas.requestRedraw();
	}

	public static final void selectWeapon(int w) {
		// Each weapon queues its own non-exclusive track, for example weapon 3 queues "/3.mid".
		SoundPlayer.queueTrack("/" + w + ".mid", false);
		if (currentWeapon != w)
			DoomCanvas.requestRedraw();
		currentWeapon = w;
	}

	/**
	 * Type 0 is healPlayer, 1 addArmor, 2 addPoints, 3 gainExperience; other types are ignored. A
	 * negative health amount also triggers showHurt(null).
	 */
	public static final void giveItem(int itemType, int amount) {
		switch (itemType) {
		case 1:
			addArmor(amount);
			break;
		case 0:
			healPlayer(amount);
			if (amount < 0)
				showHurt(null);
			break;
		case 3:
			gainExperience(amount);
			break;
		case 2:
			addPoints(amount);
			break;
		}
	}

	/**
	 * Only checks and never deducts. Unknown types return true.
	 */
	public static final boolean hasEnough(int itemType, int amount) {
		switch (itemType) {
		case 1:
			if (stats.getArmor() < amount) {
				Hud.addMessage(ResourceStrings.needArmorText);
				return false;
			}
			break;
		case 0:
			if (stats.getHealth() < amount) {
				Hud.addMessage(ResourceStrings.needHealthText);
				return false;
			}
			break;
		case 3:
			if (experience < amount) {
				Hud.addMessage(ResourceStrings.needXpText);
				return false;
			}
			break;
		case 2:
			if (points < amount) {
				Hud.addMessage(ResourceStrings.needCreditsText);
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Loops so one large award can cross several levels. Example: at level 1 (needs 80) with 70
	 * XP, +100 gives 170, then 90 at level 2 (needs 100). nextLevelXp must be positive or the loop
	 * never ends; resetGame sets it to 80.
	 */
	public static final void gainExperience(int amount) {
		Template.of(ResourceStrings.xpGainFormat).addArgument(Integer.toString(amount))
				.appendTo(Hud.beginMessage());
		Hud.endMessage();
		experience += amount;
		levelXp += amount;
		while (experience >= nextLevelXp) {
			experience -= nextLevelXp;
			nextLevel();
		}
	}

	/** Advances the player to the next level and raises stats by random amounts, capped at 99. */
	public static final void nextLevel() {
		StringBuffer sb;
		int hpGain, armorGain;
		int hpBonus, armorBonus, defenseBonus, strengthBonus, agilityBonus, accuracyBonus;
		// & 255 keeps the random value non-negative before %. The first two bonuses are 3..5 and
		// the other four are 1..2.
		hpBonus = 3 + ((DoomRPG.random.nextInt() & 255) % 3);
		armorBonus = 3 + ((DoomRPG.random.nextInt() & 255) % 3);
		defenseBonus = 1 + ((DoomRPG.random.nextInt() & 255) % 2);
		strengthBonus = 1 + ((DoomRPG.random.nextInt() & 255) % 2);
		agilityBonus = 1 + ((DoomRPG.random.nextInt() & 255) % 2);
		accuracyBonus = 1 + ((DoomRPG.random.nextInt() & 255) % 2);
		level++;
		// Must follow level++ so the threshold is for the new level.
		nextLevelXp = xpForLevel(level);
		SoundPlayer.queueTrack("/e.mid", true);
		SoundPlayer.playWithPriority(2);

		(sb = new StringBuffer(100)).append(MenuSystem.padTitle(ResourceStrings.levelUpTitle));
		sb.append('|');
		appendReportLine(sb, ResourceStrings.newLevelFormat, level);

		// Adds only up to 99, for example 97 + 4 adds 2. A stat already at 99 adds 0 and is left
		// out of the report.
		if ((hpGain = stats.getMaxHealth()) + hpBonus > 99)
			hpGain = 99 - hpGain;
		else
			hpGain = hpBonus;
		if (hpGain != 0) {
			stats.setMaxHealth(stats.getMaxHealth() + hpGain);
			appendReportLine(sb, ResourceStrings.maxHealthGainFormat, hpGain);
		}
		// Sets health to its cap, max health, the same cap healPlayer uses.
		stats.setHealth(stats.getMaxHealth());
		if ((armorGain = stats.getMaxArmor()) + armorBonus > 99)
			armorGain = 99 - stats.getMaxArmor();
		else
			armorGain = armorBonus;
		if (armorGain != 0) {
			stats.setMaxArmor(stats.getMaxArmor() + armorGain);
			appendReportLine(sb, ResourceStrings.maxArmorGainFormat, armorGain);
		}
		if (stats.getDefense() + defenseBonus > 99)
			defenseBonus = 99 - stats.getDefense();
		if (defenseBonus != 0) {
			stats.setDefense(stats.getDefense() + defenseBonus);
			appendReportLine(sb, ResourceStrings.defenseGainFormat, defenseBonus);
		}
		if (stats.getStrength() + strengthBonus > 99)
			strengthBonus = 99 - stats.getStrength();
		if (strengthBonus != 0) {
			stats.setStrength(stats.getStrength() + strengthBonus);
			appendReportLine(sb, ResourceStrings.strengthGainFormat, strengthBonus);
		}
		if (stats.getAgility() + agilityBonus > 99)
			agilityBonus = 99 - stats.getAgility();
		if (agilityBonus != 0) {
			stats.setAgility(stats.getAgility() + agilityBonus);
			appendReportLine(sb, ResourceStrings.agilityGainFormat, agilityBonus);
		}
		if (stats.getAccuracy() + accuracyBonus > 99)
			accuracyBonus = 99 - stats.getAccuracy();
		if (accuracyBonus != 0) {
			stats.setAccuracy(stats.getAccuracy() + accuracyBonus);
			appendReportLine(sb, ResourceStrings.accuracyGainFormat, accuracyBonus);
		}
		sb.append('|');
		sb.append(ResourceStrings.healthRestoredText);
		// In state 8 the stats still rise but no report is shown.
		if (DoomCanvas.state != 8) {
			Combat.mapIndex = 0;
			DoomCanvas.showMessage(sb, false);
		}
	}

	/** Appends a formatted stat line and a separator to the level-up report. */
	private static void appendReportLine(StringBuffer sb, String label, int n) {
		Template.of(label).addArgument(Integer.toString(n)).appendTo(sb);
		sb.append('|');
	}

	/** XP needed to advance from level {@code lvl}. */
	public static final int xpForLevel(int lvl) {
		// Shift binds looser than minus, so this is 20 * (lvl - 1) + 80: level 1 gives 80, level 2
		// gives 100, level 5 gives 160.
		return (lvl - 1 << 4) + (lvl - 1 << 2) + 80;
	}

	/**
	 * No cap; always returns true.
	 */
	public static final boolean addPoints(int amount) {
		points += amount;
		return true;
	}

	public static final void startGame() {
		System.out.print("Player:startup\n");
		// stats must exist before resetGame writes to it.
		stats = new Weapon();
		resetGame(true);
	}

	/** Heals the player, capped at max health. */
	public static final void healPlayer(int amount) {
		int start;
		if (amount > 0)
			setStatusTimer();
		start = stats.getHealth();
		if (start + amount > stats.getMaxHealth())
			stats.setHealth(stats.getMaxHealth());
		else
			stats.setHealth(start + amount);
		if (stats.getHealth() > start) {
			Template.of(ResourceStrings.healthGainFormat).addArgument(Integer.toString(stats.getHealth() - start))
				.appendTo(Hud.beginMessage());
			Hud.endMessage();
		}
	}

	/**
	 * Only a hard reset clears powerups. The start kit is 8 of ammo[1] and weapon 2 only.
	 */
	public static final void resetGame(boolean hardReset) {
		Hud.titleText.setLength(0);
		Hud.lineCount = 0;
		target = null;
		walkThrough = false;
		level = 1;
		experience = 0;
		nextLevelXp = xpForLevel(level);
		keyMask = 0;
		points = 0;
		for (int i = 0; i < ammo.length; i++)
			ammo[i] = 0;
		if (hardReset) {
			for (int i = 0; i < powerups.length; i++)
				powerups[i] = 0;
		}
		ammo[1] = 8;
		currentWeapon = 2;
		stats.setMaxHealth(30);
		stats.setHealth(30);
		stats.setMaxArmor(30);
		stats.setArmor(0);
		// Must follow the currentWeapon assignment.
		weaponMask = 1 << currentWeapon;
		stats.setDefense(16);
		stats.setStrength(12);
		stats.setAgility(14);
		stats.setAccuracy(16);
		stats.type = -1;
		totalPlayTime = 0L;
		totalMoves = 0;
		completedMask = allItemsMask = fullyClearedMask = 0;
		deathCount = 0;
	}

	/**
	 * Same pattern as healPlayer, with max armor as the cap on armor.
	 */
	public static final void addArmor(int amount) {
		int start;
		if (amount > 0)
			setStatusTimer();
		start = stats.getArmor();
		if (stats.getArmor() + amount > stats.getMaxArmor())
			stats.setArmor(stats.getMaxArmor());
		else
			stats.setArmor(start + amount);
		if (stats.getArmor() > start) {
			Template.of(ResourceStrings.armorGainFormat).addArgument(Integer.toString(stats.getArmor() - start))
					.appendTo(Hud.beginMessage());
			Hud.endMessage();
		}
	}

	public static final void setStatusTimer() {
		Hud.alertEnd = DoomCanvas.now + 500L;
		Hud.alertLevel = -1;
	}

	/**
	 * Returns which side (0-3) of a square at ({@code sx, sy}) facing {@code a}
	 * the point {@code (x, y)} lies on.
	 */
	public static final int getFacing(int sx, int sy, int a, int x, int y) {
		int side;
		side = 0;
		// Only the low byte of a counts, and only 0, 64, 128 and 192 are handled; other values
		// return 0. Each 64 step moves the result up by one side, so a point with y > sy is side 1
		// at a=0 and side 2 at a=64. A point equal to (sx, sy) gives 0.
		switch (a & 255) {
		case 0:
			if (y > sy)
				side = 1;
			else if (y < sy)
				side = 3;
			else if (x < sx)
				side = 2;
			else if (x > sx)
				side = 0;
			break;
		case 64:
			if (y > sy)
				side = 2;
			else if (y < sy)
				side = 0;
			else if (x < sx)
				side = 3;
			else if (x > sx)
				side = 1;
			break;
		case 128:
			if (y > sy)
				side = 3;
			else if (y < sy)
				side = 1;
			else if (x < sx)
				side = 0;
			else if (x > sx)
				side = 2;
			break;
		case 192:
			if (y > sy)
				side = 0;
			else if (y < sy)
				side = 2;
			else if (x < sx)
				side = 1;
			else if (x > sx)
				side = 3;
			break;
		}
		return side;
	}

	public static final void showHurt(Actor actor) {
		// God mode suppresses the hit indicator as well as damage.
		if (godMode)
			return;
		Hud.alertEnd = DoomCanvas.now + 500L;
		if (actor != null) {
			ActorNode n = Renderer.things[(actor.flags & 0xffff) - 1];
			Hud.hitSide = getFacing(DoomCanvas.camX, DoomCanvas.camY, DoomCanvas.angle, n.x, n.y);
		} else
			Hud.hitSide = 0;
		Hud.alertLevel = 1;
		DoomCanvas.shakeAndVibrate(500, 1, 250);
	}

	public static final void takeDamage(int healthDmg, int armorDmg) {
		StringBuffer sb;
		int healthPct, lastHealthPct;
		int weaponBroken;
		if (godMode)
			return;
		sb = Hud.beginMessage();
		if (BattleScene.target == null && BattleScene.critical) {
			sb.append(ResourceStrings.criticalHitText);
			sb.append(' ');
		}
		weaponBroken = 0;
		// Weapons 9-11 with ammo[5] left absorb the whole hit into ammo[5], leaving health and
		// armor untouched.
		if ((currentWeapon == 9 || currentWeapon == 10 || currentWeapon == 11) && ammo[5] > 0) {
			BattleScene.spawnBlood();
			ammo[5] -= (byte) (healthDmg + armorDmg);
			if (ammo[5] <= 0) {
				final int t;
				// Puts the captured actor's thing back on the map at the target cell, with its
				// type id in the low bits.
				if (capturedActor != null) {
					ActorNode node = Renderer.things[(capturedActor.flags & 0xffff) - 1];
					node.flags = (node.flags & ~0x11fff) | 0x1000000;
					node.flags |= 0x400;
					node.flags |= capturedActor.type.typeId;
					capturedActor.flags &= ~0x20000;
					node.x = DoomCanvas.targetX;
					node.y = DoomCanvas.targetY;
					Renderer.linkThing(node);
				} else {
					// Without a captured actor, weapons 9/10/11 drop pickups 20/21/22.
					if (currentWeapon == 11)
						t = 22;
					else if (currentWeapon == 10)
						t = 21;
					else
						t = 20;
					Combat.spawnRemains((byte) t, (byte) 2, DoomCanvas.targetX,
							DoomCanvas.targetY);
				}
				ammo[5] = 0;
				// Clears bits 9-11 (0xe00), the same bits tryCapture clears.
				weaponMask &= 0xfffff1ff;
				nextWeapon();
				weaponBroken = 1;
			}
			Template.of(ResourceStrings.shieldHitFormat).addArgument(Integer.toString(healthDmg + armorDmg)).appendTo(sb);
			healthDmg = 0;
			armorDmg = 0;
		} else
			Template.of(ResourceStrings.damageFormat).addArgument(Integer.toString(healthDmg + armorDmg)).appendTo(sb);
		if (weaponBroken != 0) {
			sb.append(' ');
			sb.append(ResourceStrings.shieldBrokeText);
		}
		Hud.endMessage();
		// A fully absorbed hit ends here, after its message.
		if (healthDmg + armorDmg == 0)
			return;
		final int startArmor = stats.getArmor();
		// Armor overflow spills into health. Example: armor 5 against armorDmg 8 leaves armor 0
		// and adds 3 to healthDmg.
		if (startArmor < armorDmg) {
			healthDmg += armorDmg - stats.getArmor();
			stats.setArmor(0);
		} else
			stats.setArmor(startArmor - armorDmg);
		// Health fractions scaled to 0..256, before and after the damage
		healthPct = (stats.getHealth() << 16) / (stats.getMaxHealth() << 8);
		// 26/256 and 78/256 are about 10% and 30%. A warning shows only when the hit crosses a
		// threshold and leaves health above 0, and only the first matching one is shown.
		if ((lastHealthPct = (stats.getHealth() - healthDmg << 16) / (stats.getMaxHealth() << 8)) > 0) {
			if (healthPct > 26 && lastHealthPct <= 26) {
				Hud.beginMessage(true).append(MenuSystem.padTitle(ResourceStrings.nearDeathText));
				Hud.endMessage(true);
			} else if (healthPct > 78 && lastHealthPct <= 78) {
				Hud.beginMessage(true).append(MenuSystem.padTitle(ResourceStrings.healthLowText));
				Hud.endMessage(true);
			} else if (startArmor > 0 && stats.getArmor() == 0) {
				Hud.beginMessage(true).append(MenuSystem.padTitle(ResourceStrings.armorGoneText));
				Hud.endMessage(true);
			}
		}
		// A negative heal applies the damage. The result is then clamped to 0 before die().
		healPlayer(-healthDmg);
		if (DoomCanvas.state == 3)
			DoomCanvas.setGameState(1);
		if (stats.getHealth() <= 0) {
			stats.setHealth(0);
			die();
		}
	}

	/** Handles player death: updates play stats, plays music, fades out and switches state. */
	public static final void die() {
		// Already in state 12, so repeat calls do not count time, moves or deaths twice.
		if (DoomCanvas.state == 12)
			return;
		totalPlayTime += System.currentTimeMillis() - levelStartTime;
		totalMoves += levelMoves;
		deathCount++;
		SoundPlayer.playWithPriority(0);
		DoomCanvas.shakeAndVibrate(0, 0, 750);
		DoomCanvas.setGameState(12);
	}

	/**
	 * Fires the currently equipped weapon at {@code target}; returns
	 * {@code false} if the weapon is unavailable or out of ammo.
	 */
	public static final boolean fireWeapon(Actor target) {
		int ammoStock;
		// Blocked only while weapons are disabled and the current weapon is not in the mask.
		if (savedWeaponMask != 0 && (weaponMask & (1 << currentWeapon)) == 0)
			return false;
		ItemSpec item = ItemSpec.ITEMS[currentWeapon];
		ammoStock = ammo[item.type];
		// ammoPerShot 0 needs no ammo. ammoStock holds the current stock.
		if (item.ammoPerShot > 0 && ammoStock - item.ammoPerShot < 0) {
			Hud.addMessage(ResourceStrings.notEnoughAmmoText, true);
			return false;
		}
		ammo[item.type] = (byte) (ammoStock - item.ammoPerShot);
		BattleScene.start(null, target);
		return true;
	}

	/** Tries to capture the monster directly in front of the player. */
	public static final boolean tryCapture() {
		Actor actor;
		// Probes the cell one step ahead of the camera; hits[0] is the actor used.
		Combat.traceLine(DoomCanvas.camX, DoomCanvas.camY,
				DoomCanvas.camX + DoomCanvas.stepX,
				DoomCanvas.camY + DoomCanvas.stepY, null,
				22151);
		if (Combat.traceCount == 0) {
			Hud.addMessage(ResourceStrings.nothingToCaptureText);
			return false;
		}
		actor = Combat.traceHits[0];
		if (actor.type.kind != 1) {
			Hud.addMessage(ResourceStrings.cantCaptureText);
			return false;
		}
		if (actor.type.subKind != 1) {
			Template.of(ResourceStrings.captureResistFormat)
					.addArgument(actor.type.label.toString())
					.addArgument(DoomCanvas.playerName)
					.appendTo(Hud.beginMessage());
			Hud.endMessage();
			return false;
		}
		// Success disables weapons 9-11 and enters state 11 after a 200 ms transition.
		capturedActor = actor;
		weaponMask &= 0xfffff1ff;
		BattleScene.spawnRing(-1);
		DoomCanvas.captureStep = 0;
		DoomCanvas.captureDeadline = DoomCanvas.now + 200L;
		DoomCanvas.setGameState(11);
		return true;
	}

	/** Applies the effect of a powerup item from the inventory. */
	public static final void useConsumable(byte itemIdx) {
		final byte idx;
		EntityDef entity;
		entity = EntityDef.findByKind((byte) 4, itemIdx);
		// Powerup subKinds 25..29 map to powerups[0..4].
		idx = (byte) (itemIdx - 25);
		if (powerups[idx] == 0)
			return;
		switch (entity.subKind) {
		case 25:
		case 26:
			healPlayer(entity.value);
			SoundPlayer.playWithPriority(1);
			break;
		case 27:
			healPlayer(200);
			addArmor(200);
			SoundPlayer.playWithPriority(1);
			break;
		case 28: {
			Hud.addMessage(ResourceStrings.furyStartText);
			// Colors are saved only when no tint is active, so repeated uses keep the original
			// colors.
			if (tintTimer == 0) {
				savedTint = Renderer.floorColors[0];
				savedTintAlt = Renderer.ceilColors[0];
				final int[] f = Renderer.floorColors, c = Renderer.ceilColors;
				// Clearing each channel's low bit stops the sum from carrying into the next
				// channel. The >> 1 then averages each channel with the constant, and the alpha is
				// forced opaque.
				f[0] = ((f[0] & 0xfefefe) + 16646144) >> 1 | 0xff000000;
				c[0] = ((c[0] & 0xfefefe) + 16646144) >> 1 | 0xff000000;
				for (int i = 1; i < Renderer.screenWidth; i++) {
					f[i] = f[0];
					c[i] = c[0];
				}
			}
			// Each use adds 31 moves to the remaining time.
			tintTimer += 31;
			DoomCanvas.requestRedraw();
			SoundPlayer.playWithPriority(1);
			break;
		}
		// Consumed only when the capture succeeds, and it skips spendTurn.
		case 29:
			if (tryCapture())
				powerups[idx]--;
			return;
		default:
			break;
		}
		// All other kinds, unknown ones included, use one item and spend the turn.
		powerups[idx]--;
		Combat.spendTurn();
	}

	public static final boolean addPowerup(int itemType, int amount) {
		int count;
		int idx;
		idx = itemType - 25;
		// Returns false when already at 99 so the pickup can stay. Otherwise the count is capped,
		// for example 95 + 10 gives 99.
		if (powerups[idx] == 99)
			return false;
		if ((count = (powerups[idx] + amount)) > 99)
			count = 99;
		powerups[idx] = (byte) count;
		return true;
	}

	public static final boolean addAmmo(int ammoType, int amount) {
		int count;
		// Same 99 cap and return rule as addPowerup.
		if (ammo[ammoType] == 99)
			return false;
		if ((count = (ammo[ammoType] + amount)) > 99)
			count = 99;
		ammo[ammoType] = (byte) count;
		return true;
	}

	public static final void previousWeapon() {
		int i;
		int w;
		ItemSpec item;
		i = currentWeapon;
		// Picks the nearest lower weapon that is owned and has ammo or needs none. It then wraps
		// round from 11; if none is found, the weapon is unchanged.
		for (w = i - 1; w >= 0; w--) {
			item = ItemSpec.ITEMS[w];
			int r = ammo[item.type];
			if ((weaponMask & (1 << w)) != 0 && (r > 0 || item.ammoPerShot == 0)) {
				selectWeapon(w);
				return;
			}
		}
		if (currentWeapon != i || i == 11)
			return;
		for (w = 11; w > i; w--) {
			item = ItemSpec.ITEMS[w];
			int r = ammo[item.type];
			if ((weaponMask & (1 << w)) != 0 && (r > 0 || item.ammoPerShot == 0)) {
				selectWeapon(w);
				return;
			}
		}
	}

	public static final void nextWeapon() {
		int i;
		int w;
		ItemSpec item;
		i = currentWeapon;
		// Mirror of previousWeapon: searches upward, then wraps round from 0.
		for (w = i + 1; w <= 11; w++) {
			item = ItemSpec.ITEMS[w];
			int r = ammo[item.type];
			if ((weaponMask & (1 << w)) != 0 && (r > 0 || item.ammoPerShot == 0)) {
				selectWeapon(w);
				return;
			}
		}
		if (currentWeapon != i || i == 0)
			return;
		for (w = 0; w < i; w++) {
			item = ItemSpec.ITEMS[w];
			int r = ammo[item.type];
			if ((weaponMask & (1 << w)) != 0 && (r > 0 || item.ammoPerShot == 0)) {
				selectWeapon(w);
				return;
			}
		}
	}

	/**
	 * Fields are ordered seconds:minutes:hours, each at least two digits. Example: 3,725,000 ms
	 * gives "05:02:01". Shares DoomCanvas.textBuffer and returns a String copy.
	 */
	public static final String formatTime(long millis) {
		long hrs, mins, secs, totalMinutes;
		StringBuffer sb;
		secs = millis / 1000l;
		totalMinutes = secs / 60l;
		hrs = totalMinutes / 60l;
		mins = totalMinutes % 60l;
		secs = secs - (totalMinutes * 60l);
		(sb = DoomCanvas.textBuffer).setLength(0);

		if (secs > 9l)
			sb.append(secs);
		else {
			sb.append("0");
			sb.append(secs);
		}
		sb.append(':');

		if (mins > 9l)
			sb.append(mins);
		else {
			sb.append("0");
			sb.append(mins);
		}
		sb.append(':');

		if (hrs > 9l)
			sb.append(hrs);
		else {
			sb.append("0");
			sb.append(hrs);
		}
		return sb.toString();
	}
}
