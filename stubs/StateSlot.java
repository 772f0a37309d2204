/*
 * Plain stand-in for the phone payment SDK, which cannot be had here: the purchase counter of each
 * paid feature (slot id - 1), kept in a RecordStore named storeName, and the listener told of a
 * purchase result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class StateSlot {
    public static StateSlot[] slots;
    public static StateListener listener;
    public static String storeName;

    public int value;

    /** Reads the counters back; without a store (first start) they stay 0. */
    public static void loadValues() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int n = in.readInt();
            for (int i = 0; i < n && i < slots.length; i++) {
                slots[i].value = in.readInt();
            }
        } catch (Exception e) {
            // no store or no record yet
        }
        close(store);
    }

    /** Writes every counter into record 1 of the store. */
    public static void saveValues() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(slots.length);
            for (int i = 0; i < slots.length; i++) {
                out.writeInt(slots[i].value);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // the counters stay in memory
        }
        close(store);
    }

    /** The counter of feature id (1-based). */
    public static int valueOf(int id) {
        return slots[id - 1].value;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
