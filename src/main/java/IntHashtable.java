/**
 * Hash table with int keys. keys caches the keys for callers that walk them; every change of the
 * table drops it, and a caller may rebuild it from the buckets (count entries).
 */
public class IntHashtable {
    IntHashtableEntry[] buckets;
    int count;
    boolean sizeIsPowerOfTwo;
    int[] keys;

    public IntHashtable() {
        setCapacity(16);
    }

    private void setCapacity(int capacity) {
        buckets = new IntHashtableEntry[capacity];
        sizeIsPowerOfTwo = (capacity & (capacity - 1)) == 0;
    }

    private int indexOf(int key) {
        if (sizeIsPowerOfTwo) {
            // The mask works only for power-of-two sizes. Clearing the sign bit keeps negative
            // keys at a valid index. After the first growth (16 to 33) the modulo path is used.
            return key & 0x7fffffff & buckets.length - 1;
        }
        return (key & 0x7fffffff) % buckets.length;
    }

    public Object get(int key) {
        for (IntHashtableEntry e = buckets[indexOf(key)]; e != null; e = e.next) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }

    /** Replaces the value of a key already present; returns the old value or null. */
    public Object put(int key, Object value) {
        // The cache is dropped even when an existing key is only replaced.
        keys = null;
        int index = indexOf(key);
        for (IntHashtableEntry e = buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        // The table grows when it is 3/4 full. With 16 buckets, the 13th new key triggers growth.
        if (count >= buckets.length - (buckets.length >> 2)) {
            rehash();
            // The bucket count changed, so the old index no longer holds.
            index = indexOf(key);
        }
        IntHashtableEntry e = new IntHashtableEntry();
        e.key = key;
        e.value = value;
        e.next = buckets[index];
        buckets[index] = e;
        count++;
        return null;
    }

    /** Grows to twice the size plus one, as java.util.Hashtable does. */
    private void rehash() {
        IntHashtableEntry[] old = buckets;
        setCapacity((old.length << 1) + 1);
        // Each entry is relinked at the head of its new chain; the order within a chain is not
        // kept.
        for (int i = old.length - 1; i >= 0; i--) {
            IntHashtableEntry e = old[i];
            while (e != null) {
                IntHashtableEntry next = e.next;
                int index = indexOf(e.key);
                e.next = buckets[index];
                buckets[index] = e;
                e = next;
            }
        }
    }

    public Object remove(int key) {
        keys = null;
        int index = indexOf(key);
        IntHashtableEntry prev = null;
        for (IntHashtableEntry e = buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                if (prev == null) {
                    buckets[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                count--;
                return e.value;
            }
            prev = e;
        }
        return null;
    }

    public void clear() {
        keys = null;
        for (int i = buckets.length - 1; i >= 0; i--) {
            buckets[i] = null;
        }
        count = 0;
    }
}
