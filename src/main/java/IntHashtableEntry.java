/**
 * One key/value pair of a IntHashtable bucket chain.
 */
public class IntHashtableEntry {
    int key;
    Object value;
    /**
     * The next entry in the same bucket; null at the end of the chain.
     */
    IntHashtableEntry next;
}
