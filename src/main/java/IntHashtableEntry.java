/**
 * One key/value pair of a TextSection bucket chain.
 */
public class IntHashtableEntry {
    int key;
    Object value;
    IntHashtableEntry next;
}
