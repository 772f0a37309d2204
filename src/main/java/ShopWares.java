/*
 * Actor subtype holding item ids and shared static state; its accept rejects every message.
 */
import java.util.Hashtable;

public final class ShopWares extends Actor {
    int[] itemIds;

    static boolean ready;

    public static Hashtable registry;

    ShopWares() {
    }

    @Override
    public final boolean accept(Message msg) {
        return false;
    }
}
