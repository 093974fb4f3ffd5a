public final class Context {

    public Weapon weapon;
    public int ammo;
    public int frame;
    public int cooldown;
    public Actor firstSlot;
    public Actor secondSlot;
    public Actor thirdSlot;
    public Actor fourthSlot;

    /**
     * Keeps the weapon. Clears the four slots and the counters.
     */
    public final void reset() {
        firstSlot = secondSlot = fourthSlot = thirdSlot = null;
        cooldown = frame = ammo = 0;
    }
}
