/**
 * Told when the stored purchase count of an item has changed.
 */
public interface StateListener {
    /**
     * The argument names the item whose count changed; it does not carry the new count.
     */
    void onValueChanged(int itemId);
}
