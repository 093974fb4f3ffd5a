public final class Context {

    public Weapon statBlock;
    public int slideX;
    public int slideY;
    public int turnSteps;
    public Actor nextCorpse;
    public Actor prevCorpse;
    public Actor nextAttacker;
    public Actor attackTarget;

    /**
     * Keeps the stat block. Clears the four actor links and the slide and step counters.
     */
    public final void reset() {
        nextCorpse = prevCorpse = attackTarget = nextAttacker = null;
        turnSteps = slideY = slideX = 0;
    }
}
