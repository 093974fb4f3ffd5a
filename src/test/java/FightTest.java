/*
 * Drives a running game through GameHarness key presses and also calls combat code directly, to
 * check what a shot costs, the turn order, kills and XP, whether a monster attacks or moves, a
 * reviver raising a corpse, and particle counts. The tests run in name order (a_ to e_) in one
 * JVM, so state set by one test, such as the player's stats, stealthMode and paused, can carry
 * into the next. playGoesOn clears the last two after each test. Static fields of Combat,
 * DoomCanvas, BattleScene and Player2 are read and written directly, and a few steps swap
 * DoomRPG.random for a stub to force a roll, restoring it afterwards.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Firing at a monster, its turn, the kill; then the rules the fight rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameHarness {
	/** Boots once, then opens a map from the debug level select (code 6663, menu 29, row 2). */
	static void playMap(int row) throws Exception {
		// DoomRPG.game is set once the MIDlet is up, so only the first call boots; later calls
		// open the menu from play instead.
		if (DoomRPG.game == null) {
			boot();
		} else {
			press(MENU);
		}
		for (char c : "3666".toCharArray()) press(c);
		waitFor("the debug menu", () -> MenuSystem.menuState == 29, false);
		// Counted DOWN presses assume the cursor starts on row 0; row 2 of menu 29 opens the level
		// select, menu 32.
		press(DOWN, 2);
		press(FIRE);
		waitFor("the level select", () -> MenuSystem.menuState == 32, false);
		press(DOWN, row);
		press(FIRE);
		// Combat.actors is checked as well as state 1 because actorOfType reads it as soon as this
		// returns.
		waitFor("play", () -> DoomCanvas.state == 1 && Combat.actors != null, true);
		Thread.sleep(300);
	}

	/**
	 * Linear search over the first poolBase actors; with two actors of one type the lower index
	 * wins, and finding none fails the test.
	 */
	static Actor actorOfType(int typeId) {
		for (int i = 0; i < Combat.poolBase; i++) {
			if (Combat.actors[i].type.typeId == typeId) return Combat.actors[i];
		}
		throw new AssertionError("no actor " + typeId);
	}

	static ActorNode node(Actor a) {
		// The low 16 bits of an actor's flags hold a 1-based index into Renderer.things, hence the
		// minus one.
		return Renderer.things[(a.flags & 0xFFFF) - 1];
	}

	static void idle() throws Exception {
		// The player may act again only in state 1, with no monster turn pending and no key
		// waiting in the queue.
		waitFor("the player's turn", () -> DoomCanvas.state == 1 && !Combat.waiting && DoomCanvas.keyQueueCount == 0, true);
	}

	@Test
	public void a_shootsTheGhoulAheadUntilItFalls() throws Exception {
		playMap(1); // intro: start (1,1) facing east, the ghoul at (4,1)
		Actor ghoul = actorOfType(17);
		// Full health keeps the player alive through the ghoul's turns, and sitting one XP short
		// of the threshold makes any kill cross it.
		Player2.stats.setMaxHealth(99);
		Player2.stats.setHealth(99);
		Player2.experience = Player2.nextLevelXp - 1;
		int shells = Player2.ammo[1];
		press(FIRE);
		assertEquals("one shell per shot", shells - 1, Player2.ammo[1]);
		assertEquals(2, DoomCanvas.state);
		assertNull("the player's round", BattleScene.actor);
		assertSame(ghoul, BattleScene.target);
		waitFor("the muzzle frame", () -> BattleScene.blinkOn, false);
		// The rating is the XP the kill is expected to give: starting at nextLevelXp - 1 and
		// gaining rating, the level-up takes the threshold off, which leaves rating - 1, as the
		// assert at the end checks.
		int rating = Weapon.computeRating(ghoul.move.statBlock);
		// At most twelve rounds; each one waits out the shot's scene (state 2) and the monsters'
		// turn, then fires again only when back in play with the ghoul still alive.
		for (int i = 0; i < 12 && ghoul.move.statBlock.getHealth() > 0; i++) {
			waitFor("the round and the monsters' turn", () -> DoomCanvas.state != 2 && !Combat.waiting, true);
			if (DoomCanvas.state == 1 && ghoul.move.statBlock.getHealth() > 0) press(FIRE);
		}
		assertTrue("the ghoul falls", ghoul.move.statBlock.getHealth() <= 0);
		assertEquals("the dead frame stays on the map", 0x400, node(ghoul).flags & 0x1E00);
		// Mask 2 finds no actor on the corpse's cell.
		assertNull("the corpse no longer blocks", Combat.actorAt(node(ghoul).x, node(ghoul).y, 2));
		assertEquals("the kill's XP crossed the threshold", 2, Player2.level);
		assertEquals(rating - 1, Player2.experience);
		assertEquals("the level-up report", 5, DoomCanvas.state);
		// The report reveals its text before it pages, so fire is pressed until the state leaves
		// 5.
		fireUntil("the report closed", () -> DoomCanvas.state != 5);
		idle();
	}

	@Test
	public void b_hitAndDamageStayInBoundsAndFallOffWithRange() {
		Weapon a = new Weapon(), b = new Weapon();
		// Identical stats on both sides (every packed2 byte is 0x10, type -1), so the hit rate
		// depends only on the item and the range.
		a.packed2 = b.packed2 = 0x10101010;
		a.type = b.type = -1;
		ItemSpec shotgun = ItemSpec.ITEMS[2], axe = ItemSpec.ITEMS[0];
		int near = 0, far = 0, crit = 0;
		for (int i = 0; i < 4000; i++) {
			int h = Weapon.rollHit(a, shotgun, b, 0);
			near += h == 0 ? 0 : 1;
			crit += h == 2 ? 1 : 0;
			// Ranges are passed squared: 640 * 640 is ten 64-unit cells away, and 128 * 128 is
			// two.
			far += Weapon.rollHit(a, shotgun, b, 640 * 640) == 0 ? 0 : 1;
			assertEquals("an axe never reaches past its cell", 0, Weapon.rollHit(a, axe, b, 128 * 128));
			int[] d = Weapon.rollDamage(a, shotgun, b, 256, 0);
			int sum = d[0] + d[1];
			assertTrue("damage " + sum, sum >= shotgun.minDamage && sum <= shotgun.maxDamage);
			int[] f = Weapon.rollDamage(a, shotgun, b, 256, 640 * 640);
			assertTrue("far damage is at least one and below the near range", f[0] + f[1] >= 1 && f[0] + f[1] < shotgun.maxDamage);
		}
		// equal stats: (128 + 80 * 1.28) / 256 = 90 % hits, a twentieth of them critical
		assertEquals(0.90, near / 4000.0, 0.03);
		// 4.5 % is a twentieth of the 90 % hit rate; the tolerances leave room for random spread
		// over 4000 trials.
		assertEquals(0.045, crit / 4000.0, 0.015);
		assertTrue("range falloff " + far, far < near / 2);
		Weapon boss = new Weapon(); // the Overseer's block as Actor.applyState copies it: its armor byte holds 255
		boss.packed1 = Weapon.MONSTER_STATS[12].packed1;
		boss.applyVariance(256);
		// The bound lets the variance lower the 255 armor down to 191 but no further.
		assertTrue("the armor survives the variance: " + boss.getMaxArmor(), boss.getMaxArmor() >= 191);
	}

	@Test
	public void c_aMonsterAttacksInLineAndInRangeOtherwiseCloses() throws Exception {
		playMap(3); // level01: the ghoul brute (18) at (3,8), the player at (1,1)
		Player2.stealthMode = true;
		synchronized (DoomCanvas.lockObject) { DoomCanvas.paused = true; } // the run loop waits while the test turns the monster
		Actor brute = actorOfType(18);
		ActorNode n = node(brute);
		assertEquals("behind walls it has not seen the player", 0, brute.flags & 0x80000);
		// slideX/slideY hold the destination while n.x/n.y still hold the start, so a Manhattan
		// difference of 64 means one step of one cell.
		brute.think();
		assertTrue("it moved one cell", Math.abs(brute.move.slideX - n.x) + Math.abs(brute.move.slideY - n.y) == 64);
		assertNull(Combat.attackHead);
		// snap it next to the player, in line and in range: it attacks on a roll under 217 of 256
		Combat.removeFromCell(brute);
		// The brute is unlinked before it moves and relinked after, so the cell lookup used by
		// actorAt follows it; linkToCell takes cell coordinates, hence >> 6.
		n.x = brute.move.slideX = DoomCanvas.targetX;
		n.y = brute.move.slideY = DoomCanvas.targetY + 64;
		Combat.linkToCell(brute, n.x >> 6, n.y >> 6);
		brute.flags &= ~0x800000;
		Random r = DoomRPG.random;
		// A nextInt of 0 gives the lowest roll, which passes the under-217 check; the real
		// generator is put back right after think.
		DoomRPG.random = new Random() { public int nextInt() { return 0; } };
		brute.think();
		DoomRPG.random = r;
		assertSame("it queues its attack", brute, Combat.attackHead);
		assertNull("on the player", brute.move.attackTarget);
		Combat.endMonstersTurn();
	}

	@After
	public void playGoesOn() {
		Player2.stealthMode = false;
		synchronized (DoomCanvas.lockObject) { DoomCanvas.paused = false; }
	}

	@Test
	public void d_theReviverRaisesANearCorpse() throws Exception {
		playMap(7); // level05: the reviver (47) at (5,6)
		Player2.stealthMode = true;
		Actor reviver = actorOfType(47), victim = actorOfType(19);
		ActorNode r = node(reviver), v = node(victim);
		Combat.removeFromCell(victim);
		// The victim is moved to the cell east of the reviver, one 64-unit step, so the corpse is
		// near it.
		v.x = victim.move.slideX = r.x + 64;
		v.y = victim.move.slideY = r.y;
		Combat.linkToCell(victim, v.x >> 6, v.y >> 6);
		int fullHealth = victim.move.statBlock.getMaxHealth();
		// 999 damage kills it, and resolveEvent turns the death into a corpse on the ring.
		victim.deductStat(999, 0);
		victim.resolveEvent();
		assertSame("the corpse joins the ring", victim, Combat.corpseHead);
		int rx = r.x, ry = r.y;
		// think chooses with random rolls, so it gets up to 200 tries; before each one the reviver
		// is put back on its start cell, the attack queue emptied and flag bit 0x10000 cleared, so
		// every try starts alike.
		for (int i = 0; i < 200 && reviver.move.attackTarget != victim; i++) {
			Combat.removeFromCell(reviver);
			r.x = reviver.move.slideX = rx;
			r.y = reviver.move.slideY = ry;
			Combat.linkToCell(reviver, rx >> 6, ry >> 6);
			Combat.attackHead = null;
			reviver.flags &= ~0x10000;
			reviver.think();
		}
		assertSame("the reviver claims the corpse", victim, reviver.move.attackTarget);
		assertTrue((reviver.flags & 0x1000000) != 0 && (victim.flags & 0x2000000) != 0);
		Player2.stealthMode = false;
		Combat.attackHead = null;
		reviver.flags &= ~0x10000;
		DoomCanvas.sceneDone = false;
		// Stealth is turned off and the queue emptied before the scene runs directly, outside a
		// monsters' turn.
		BattleScene.start(reviver, victim);
		assertEquals("the revive unit", 18, BattleScene.weaponIndex);
		waitFor("the revive", () -> DoomCanvas.sceneDone, true);
		assertEquals("health back to full", fullHealth, victim.move.statBlock.getHealth());
		assertSame("back on its cell", victim, Combat.actorAt(v.x, v.y, 2));
		assertEquals("the live frame", 0, v.flags & 0x1001E00);
		idle();
	}

	@Test
	public void e_aFartherBurstKeepsItsShareAndEveryDebrisPiece() {
		// The run loop stays paused until playGoesOn, so the game cannot change the particle list
		// while the test walks it.
		synchronized (DoomCanvas.lockObject) { DoomCanvas.paused = true; }
		ParticleSystem.clearParticles();
		BattleScene.spawnSpark(2); // range tier 2: the scaled origin rows meet, so every spark starts on one row
		// 235 * 235 >> 8 is 215, so the count is widthScale * 215 >> 8, two tiers each scaled by
		// 235/256.
		assertEquals("235/256 a tier", ParticleSystem.widthScale * (235 * 235 >> 8) >> 8, ParticleSystem.countScale);
		assertEquals(ParticleSystem.minOriginY, ParticleSystem.maxOriginY);
		for (ParticleNode p = ParticleSystem.listHead.nextNode; p != ParticleSystem.listHead; p = p.nextNode)
			assertEquals("8.8 like the random origins", ParticleSystem.maxOriginY << 8, p.y);
		ParticleSystem.clearParticles();
		Random r = DoomRPG.random;
		// The stub fixes every roll at -2, so with gibbed set the burst makes the same choices on
		// every run.
		DoomRPG.random = new Random() { public int nextInt() { return -2; } };
		BattleScene.gibbed = true;
		BattleScene.weaponIndex = 2;
		BattleScene.showDamage(1, 0xff880000, 3);
		BattleScene.gibbed = false;
		DoomRPG.random = r;
		int debris = 0;
		for (ParticleNode p = ParticleSystem.listHead.nextNode; p != ParticleSystem.listHead; p = p.nextNode)
			debris += p.kind < 0 ? 1 : 0;
		assertEquals("a critical burst shows five debris sprites", 5, debris);
		ParticleSystem.clearParticles();
	}
}
