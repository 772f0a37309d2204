import javax.microedition.rms.RecordStore;

/**
 * Saves byte records: every name is its own RecordStore holding one record (record id 1).
 */
public final class RecordStorage {

	private RecordStorage() {
	}

	/**
	 * Returns the record saved under name, or null when there is none.
	 */
	public static byte[] load(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// An empty store reads as nothing saved, like a missing one.
			if (store.getNumRecords() == 0) {
				return null;
			}
			byte[] data = store.getRecord(1);
			// MIDP returns null for a record with no data. An empty save therefore reads back as
			// an empty array, not as "none".
			return data != null ? data : new byte[0];
		} catch (Exception e) {
			// no store of that name (or an unreadable one): nothing saved
			return null;
		} finally {
			// The store is closed on every path, including the early returns.
			close(store);
		}
	}

	/**
	 * Replaces the record saved under name; a null array saves an empty record.
	 */
	public static void save(String name, byte[] data) {
		RecordStore store = null;
		int length = data == null ? 0 : data.length;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				// The first record of a new store gets id 1, which later saves overwrite.
				store.addRecord(data, 0, length);
			} else {
				store.setRecord(1, data, 0, length);
			}
		} catch (Exception e) {
			// store full or not writable: the callers have no error path, the save is lost
		} finally {
			close(store);
		}
	}

	/**
	 * Deletes the store of that name; a store that does not exist is ignored.
	 */
	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// not found: nothing to delete
		}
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
