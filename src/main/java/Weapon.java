/**
 * Packs a combatant's health and armor pools, current and max, into packed1, and its four combat
 * stats into packed2, one clamped byte each. rollHit decides miss, hit or critical, and rollDamage
 * turns a hit into a two-slot damage split, scaled by getHitScale from the target's type and the
 * item. Static blocks supply monster stats by index and fixed object stats. applyVariance
 * randomizes a block in place, and computeRating reduces one to a single score. Attack math is 8.8
 * fixed point, where 256 means 1.
 */
public final class Weapon {

    /**
     * Bytes from low to high: health, max health, armor, max armor.
     */
    public int packed1;
    /**
     * Bytes from low to high: defense, strength, agility, accuracy; rollHit and rollDamage use
     * them as attack and defence values.
     */
    public int packed2;
    /**
     * Selects the branch in getHitScale; MONSTER_STATS entries carry their own index here, 0
     * through 13.
     */
    public int type;
    /**
     * Type -1 matches no branch of getHitScale, so hits against this block always scale by 256,
     * which is 1x.
     */
    public static final Weapon OBJECT_STATS = new Weapon(-1, 0, 0, 1, 1, 1, 1);
    /**
     * Same as OBJECT_STATS except defense 25, which divides the attacker's strength in rollDamage.
     */
    public static final Weapon RESERVE_STATS = new Weapon(-1, 0, 0, 25, 1, 1, 1);
    public static final byte[] MONSTER_ATTACKS = {
            2, 3, 12, 13, 4, 4, 15, 12,
            13, 14, 13, 12, 15, 13, 15, 14,
            7, 12, 7, 3, 15, 15, 16, 17,
            7, 17, 12, 13
    };
    /**
     * Constructor order is type, health pool, armor pool, defense, strength, agility, accuracy,
     * and entry n has type n.
     */
    public static final Weapon[] MONSTER_STATS = {
            new Weapon(0, 5, 4, 13, 13, 13, 13),
            new Weapon(1, 7, 3, 12, 14, 12, 12),
            new Weapon(2, 10, 5, 14, 7, 13, 12),
            new Weapon(3, 9, 4, 13, 14, 13, 13),
            new Weapon(4, 6, 3, 14, 6, 15, 15),
            new Weapon(5, 10, 5, 14, 16, 12, 13),
            new Weapon(6, 13, 7, 12, 10, 13, 15),
            new Weapon(7, 15, 8, 14, 12, 12, 12),
            new Weapon(8, 13, 8, 16, 14, 15, 15),
            new Weapon(9, 20, 10, 16, 14, 15, 15),
            new Weapon(10, 18, 9, 15, 17, 14, 16),
            new Weapon(11, 25, 15, 16, 15, 15, 15),
            new Weapon(12, 600, 400, 45, 30, 35, 40),
            new Weapon(13, 400, 250, 30, 35, 40, 55)
    };
    /**
     * Shared by every rollDamage call. Callers must read or copy the result before the
     * next call overwrites it.
     */
    public static final int[] resultBuffer = new int[2];

    public Weapon() {
    }

    public final int getHealth() {
        return packed1 & 255;
    }

    public final int getMaxHealth() {
        return (packed1 & 65280) >> 8;
    }

    public final int getArmor() {
        return (packed1 & 16711680) >> 16;
    }

    public final int getMaxArmor() {
        // The unsigned shift stops the top byte from sign-extending into a negative result.
        return (packed1 & -16777216) >>> 24;
    }

    /**
     * Out-of-range input saturates rather than wrapping: -5 stores 0 and 300 stores 255. Each
     * setter replaces only its own byte.
     */
    public final void setHealth(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed1 = packed1 & -256 | newByte;
    }

    public final void setMaxHealth(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed1 = packed1 & -65281 | newByte << 8;
    }

    public final void setArmor(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed1 = packed1 & -16711681 | newByte << 16;
    }

    public final void setMaxArmor(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        // The mask 16777215 keeps the low three bytes, so only the top byte is replaced.
        packed1 = packed1 & 16777215 | newByte << 24;
    }

    public final int getDefense() {
        return packed2 & 255;
    }

    public final int getStrength() {
        return (packed2 & 65280) >> 8;
    }

    public final int getAgility() {
        return (packed2 & 16711680) >> 16;
    }

    public final int getAccuracy() {
        return (packed2 & -16777216) >>> 24;
    }

    public final void setDefense(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed2 = packed2 & -256 | newByte;
    }

    public final void setStrength(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed2 = packed2 & -65281 | newByte << 8;
    }

    public final void setAgility(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed2 = packed2 & -16711681 | newByte << 16;
    }

    public final void setAccuracy(int newByte) {
        if (newByte < 0) {
            newByte = 0;
        } else if (newByte > 255) {
            newByte = 255;
        }

        packed2 = packed2 & 16777215 | newByte << 24;
    }

    /**
     * Each max is set before its current value, so a new block starts with full health and full
     * armor.
     */
    public Weapon(int typeId, int firstPool, int secondPool, int firstStat, int secondStat, int thirdStat, int fourthStat) {
        setMaxHealth(firstPool);
        setHealth(firstPool);
        setMaxArmor(secondPool);
        setArmor(secondPool);
        setDefense(firstStat);
        setStrength(secondStat);
        setAgility(thirdStat);
        setAccuracy(fourthStat);
        type = typeId;
    }

    // Scales every value by a random factor around power / 256.
    public final void applyVariance(int power) {
        // i is power/4 and j is power/2, so each roll is power - i plus up to about j; with power
        // 256 the rolls run from 192 to 319.
        int i = (power << 8) / 1024;
        int j = i * 512 >> 8;
        // Each stat becomes stat * roll / 256, truncated and then clamped: max health 13 with roll
        // 192 gives 9, and with roll 319 gives 16. Health is reset to the new max, so a damaged
        // block is refilled.
        int k = (getMaxHealth() << 8) * (power + (j * (DoomRPG.random.nextInt() & 255) >> 8) - i) >> 16;
        setHealth(k);
        setMaxHealth(k);
        // The armor pool and defense share this one roll and scale together; every other stat
        // draws its own.
        int roll = power + (j * (DoomRPG.random.nextInt() & 255) >> 8) - i;
        k = (getMaxArmor() << 8) * roll >> 16;
        setArmor(k);
        setMaxArmor(k);
        setDefense((getDefense() << 8) * roll >> 16);
        setStrength((getStrength() << 8) * (power + (j * (DoomRPG.random.nextInt() & 255) >> 8) - i) >> 16);
        setAgility((getAgility() << 8) * (power + (j * (DoomRPG.random.nextInt() & 255) >> 8) - i) >> 16);
        setAccuracy((getAccuracy() << 8) * (power + (j * (DoomRPG.random.nextInt() & 255) >> 8) - i) >> 16);
    }

    /**
     * Weighted sum over 50, rounded up. MONSTER_STATS[0]: 130+78+45 = 253, and (253+49)/50 = 6.
     */
    public static final int computeRating(Weapon monster) {
        int i = 5
                * (monster.getDefense() + monster.getStrength())
                + 3 * (monster.getAgility() + monster.getAccuracy())
                + 5 * (monster.getMaxHealth() + monster.getMaxArmor())
                + 49;
        i /= 50;
        return i;
    }

    // Returns 0 on a miss, 1 on a hit and 2 when the roll is under a twentieth of the chance.
    public static final int rollHit(Weapon weapon, ItemSpec item, Weapon target, int distance) {
        // The first term is accuracy * 128 / agility, so equal stats give 128; the second adds
        // about 1.28 times item.chance. With accuracy and agility 13 and chance 50, hitChance is
        // 128 + 64 = 192, a 75% hit rate. Target agility must be non-zero, because it is a
        // divisor.
        int hitChance = ((weapon.getAccuracy() << 16) / (target.getAgility() << 8) * 128 >> 8)
                + (item.chance << 16) / 51200;
        // Beyond the item's area, an item with reachTiles 0 always misses.
        int beyondArea = distance - item.computeArea();
        if (beyondArea > 0 && item.reachTiles == 0) {
            return 0;
        }
        // Items of type 2 skip this range penalty, so their chance does not fall with distance.
        if (item.type != 2) {
            int nextBand = 2;
            // The step is 76/256 of the base chance and is fixed before the loop, so each band
            // edge passed (4096, 16384, 36864, the squares of 64, 128 and 192) costs the same
            // amount. With beyondArea 20000, two steps are taken.
            int step = hitChance * 76 >> 8;
            // each further range band costs a fixed share of the base chance
            for (int bandEdge = 4096; bandEdge < beyondArea; bandEdge = nextBand * 64 * (nextBand * 64)) {
                hitChance -= step;
                nextBand++;
            }
        }
        // The mask keeps 0..255 to match the 8-bit scale of hitChance, so a chance of 256 or more
        // always hits and a chance of 0 or less always misses.
        int roll = DoomRPG.random.nextInt() & 255;
        if (roll >= hitChance) {
            return 0;
        }
        // The critical threshold is hitChance/20. With hitChance=192, rolls 0..8 return 2.
        if (roll < (hitChance << 8) / 5120) {
            return 2;
        }
        return 1;
    }

    /**
     * Returns the shared resultBuffer itself, with each slot in whole points.
     */
    public static final int[] rollDamage(Weapon weapon, ItemSpec item, Weapon target, int damageModifier, int distance) {
        // Random base between minDamage and maxDamage, times the attack/defence ratio, times
        // damageModifier/256, times the hit scale/256.
        int damage = ((((item.minDamage << 8) + ((DoomRPG.random.nextInt() & 255) * (item.maxDamage - item.minDamage << 8) >> 8))
                * ((weapon.getStrength() << 16) / (target.getDefense() << 8)) >> 8) * damageModifier >> 8)
                * getHitScale(item, target) >> 8;
        int beyondArea = distance - item.computeArea();
        int nextBand = 2;
        // Unlike in rollHit, this penalty applies to every item type; the step is 76/256 of the
        // damage before the loop, subtracted once per band edge passed.
        int step = damage * 76 >> 8;
        // each further range band costs a fixed share of the base damage
        for (int bandEdge = 4096; bandEdge < beyondArea; bandEdge = nextBand * 64 * (nextBand * 64)) {
            damage -= step;
            nextBand++;
        }
        // Clamped after the range penalty, so a hit always does at least 1 point and at most 999
        // (255744 / 256).
        if (damage < 256) {
            damage = 256;
        } else if (damage > 255744) {
            damage = 255744;
        }
        // item.armorShare/256 of the damage goes to slot 1 (armor) and the rest to slot 0. With
        // damage=2560 and armorShare 128, each slot gets 5.
        int split = damage * item.armorShare >> 8;
        // Adding 128 rounds each part to the nearest point, so the two slots together can differ
        // by one from the rounded total: damage 640 with armorShare 128 gives 1 and 1, not 3.
        resultBuffer[1] = (split + 128) >> 8;
        resultBuffer[0] = (damage - split + 128) >> 8;
        return resultBuffer;
    }

    /**
     * Returns a multiplier in 8.8, where 256 is 1x, 512 is 2x and 768 is 3x. Within each target
     * type, the first matching test wins.
     */
    public static final int getHitScale(ItemSpec item, Weapon target) {
        // A type 0 target returns in this branch for every item: ITEMS[0] gets 768 and anything
        // else 204, about 0.8x, so it never falls through to 256.
        if (target.type == 0) {
            // Compared by reference with the ITEMS[0] object, not by its fields.
            if (item == ItemSpec.ITEMS[0]) {
                return 768;
            }
            return 204;
        }
        if (target.type == 1) {
            if (item.type == 2) {
                return 409;
            }
        } else if (target.type == 2) {
            if (item.type == 4) {
                return 512;
            }
            if (item == ItemSpec.ITEMS[0]) {
                return 204;
            }
        } else if (target.type == 3) {
            if (item.type == 2) {
                return 512;
            }
            if (item.type == 4) {
                return 165;
            }
        } else if (target.type == 4) {
            if (item == ItemSpec.ITEMS[0]) {
                return 191;
            }
            if (item.type == 0) {
                // 2550 is close to 10x, the largest scale returned; 1530 for type 10 is close to
                // 6x.
                return 2550;
            }
        } else if (target.type == 5) {
            if (item.type == 2) {
                return 382;
            }
            if (item.type == 3) {
                return 191;
            }
        } else if (target.type == 6) {
            if (item == ItemSpec.ITEMS[0]) {
                return 768;
            }
            if (item.type == 5) {
                return 140;
            }
        } else if (target.type == 7) {
            if (item.type == 5) {
                return 637;
            }
            if (item.type == 1) {
                return 165;
            }
        } else if (target.type == 8) {
            if (item == ItemSpec.ITEMS[0]) {
                return 768;
            }
            if (item.type == 2) {
                return 140;
            }
        } else if (target.type == 9) {
            if (item.type == 3) {
                return 512;
            }
            if (item.type == 5) {
                return 165;
            }
        } else if (target.type == 10) {
            if (item.type == 0) {
                return 1530;
            }
            if (item.type == 1) {
                return 165;
            }
        } else if (target.type == 11) {
            if (item.type == 2) {
                return 512;
            }
        } else if (target.type == 12) {
            if (item.type == 3) {
                return 382;
            }
        } else if (target.type == 13 && item.type == 4) {
            return 382;
        }
        // Reached for any type outside 0..13, such as -1 in OBJECT_STATS, and whenever no test in
        // the matching branch passes.
        return 256;
    }
}
