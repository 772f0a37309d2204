import java.util.Hashtable;

/**
 * Holds cell arrays per instance and a shared cache; it refuses every message.
 */
public final class RewardPools extends Actor {
    int[] secondaryCells;
    int[] primaryCells;
    static boolean loaded = false;
    public static Hashtable cache;

    /**
     * Always returns false, so it never handles messages.
     */
    public final boolean accept(Message message) {
        return false;
    }
}
