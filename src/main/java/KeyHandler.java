/**
 * Receives key codes and returns whether the key was handled.
 */
public abstract interface KeyHandler {
    public abstract boolean handleKey(int paramInt);
}
