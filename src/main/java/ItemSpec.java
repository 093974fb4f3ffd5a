/**
 * Holds one item's combat numbers in public mutable fields and keeps a static table of nineteen of
 * them, built when the class is initialized. Each table row passes its armor share through
 * toFixedRatio before storing it, and the final row is all zeros. computeArea derives its value
 * from reachTiles alone.
 */
public final class ItemSpec
{

    /**
     * Copies each argument into the field of the same name as given, with no range check.
     */
    public ItemSpec(int minDamage, int maxDamage, int reachTiles, int chance, int type, int ammoPerShot, int armorShare)
    {
        this.minDamage = minDamage;
        this.maxDamage = maxDamage;
        this.reachTiles = reachTiles;
        this.chance = chance;
        this.type = type;
        this.ammoPerShot = ammoPerShot;
        this.armorShare = armorShare;
    }

    public final int computeArea()
    {
        // The result is side squared plus a fixed 4096 (64 * 64). A reach of 2 gives 128 * 128 + 4096 =
        // 20480, and a reach of 0 gives 4096. A reach above 724 overflows int.
        int side = (reachTiles * 64);
        return side * side + 4096;
    }
    
    // Scales the value by 65536 / 25600.
    public static final int toFixedRatio(int value)
    {
        // Shifting left 16 and then dividing truncates toward zero: 10 gives 655360 / 25600 = 25
        // (from 25.6), 50 gives 128 and 100 gives 256. Values of 32768 or more overflow the shift.
        return (value << 16) / 25600;
    }

    public int minDamage;

    public int maxDamage;

    public int reachTiles;

    public int chance;

    public int type;
    public int ammoPerShot;
    public int armorShare;

    public static final ItemSpec ITEMS[] = new ItemSpec[] {
        new ItemSpec(3, 12, 0, 70, 0, 0, toFixedRatio(10)),
        new ItemSpec(1, 2, 0, 100, 0, 1, toFixedRatio(80)),
        new ItemSpec(6, 7, 5, 80, 1, 1, toFixedRatio(40)),
        new ItemSpec(6, 10, 2, 80, 2, 1, toFixedRatio(50)),
        new ItemSpec(3, 6, 3, 90, 1, 3, toFixedRatio(40)),
        new ItemSpec(12, 18, 1, 90, 2, 2, toFixedRatio(20)),
        new ItemSpec(6, 8, 4, 90, 4, 3, toFixedRatio(90)),
        new ItemSpec(15, 36, 8, 70, 3, 1, toFixedRatio(50)),
        new ItemSpec(60, 105, 8, 100, 4, 15, toFixedRatio(30)),
        new ItemSpec(5, 9, 0, 75, 5, 0, toFixedRatio(10)),
        new ItemSpec(8, 12, 0, 75, 5, 0, toFixedRatio(10)),
        new ItemSpec(15, 18, 0, 75, 5, 0, toFixedRatio(10)),
        new ItemSpec(3, 5, 0, 90, 0, 0, toFixedRatio(50)),
        new ItemSpec(4, 7, 0, 80, 0, 0, toFixedRatio(50)),
        new ItemSpec(5, 15, 0, 70, 0, 0, toFixedRatio(50)),
        new ItemSpec(4, 10, 3, 85, 0, 0, toFixedRatio(50)),
        new ItemSpec(10, 20, 3, 75, 0, 0, toFixedRatio(50)),
        new ItemSpec(15, 30, 2, 80, 0, 0, toFixedRatio(50)),
        new ItemSpec(0, 0, 0, 0, 0, 0, 0)
    };
}
