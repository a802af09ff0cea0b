package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Persistent key to bytes on RMS. Keys may be longer than a store name and hold '/', so each key
 * lives in its own record store named by the key's MD5, as its first record.
 */
public final class Storage {

	/** Returns the stored bytes, or null when the key is missing or unreadable. */
	public static byte[] read(final String key) {
		RecordStore rs = null;
		try {
			// Opening with false makes a missing key throw, which read turns into null.
			rs = RecordStore.openRecordStore(HashUtil.md5(key), false);
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Replaces the value; a failure is ignored. */
	public static void write(final String key, final byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(HashUtil.md5(key), true);
			// A new store has no records, so the first write adds record 1 and later writes
			// overwrite it.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	public static boolean exists(final String key) {
		// Reads the whole value, so an unreadable record counts as missing.
		return read(key) != null;
	}

	public static void delete(final String key) {
		try {
			// Deleting a missing key throws, and that is ignored.
			RecordStore.deleteRecordStore(HashUtil.md5(key));
		} catch (Exception e) {}
	}

	/** Adds data after the stored value, or stores it when there is none. */
	public static void append(final String key, final byte[] data) {
		final byte[] old = read(key);
		if (old == null) {
			write(key, data);
			return;
		}
		// e.g. 10 stored bytes plus 4 new ones give 14 bytes, with the new data starting at offset
		// 10.
		final byte[] all = new byte[old.length + data.length];
		System.arraycopy(old, 0, all, 0, old.length);
		System.arraycopy(data, 0, all, old.length, data.length);
		write(key, all);
	}

	private static void close(final RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}
}
