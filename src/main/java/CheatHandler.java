/**
 * Receives the id of a completed cheat key sequence and returns whether it was handled.
 */
public abstract interface CheatHandler {
    /**
     * Return true when the id was acted on, false to leave it unconsumed.
     */
    public abstract boolean handleCheat(int cheatId);
}
