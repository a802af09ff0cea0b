package app;

import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MIDP environment for plain JUnit tests. javax.microedition.rms.RecordStore asks
 * MIDletBridge's MicroEmulator for its RecordStoreManager; with no MIDlet running, an emulator
 * that only serves MicroEmulator's in-memory manager is enough.
 */
public final class TestMidp {
	/**
	 * One manager for the whole JVM. rms() empties it and never replaces it.
	 */
	private static final RecordStoreManager RMS = new MemoryRecordStoreManager();

	/** Makes RMS work in this JVM (unless an emulator is already set) and empties the in-memory stores. */
	public static void rms() {
		// The proxy answers getRecordStoreManager with RMS and null for any other MicroEmulator
		// method.
		if (MIDletBridge.getMicroEmulator() == null)
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TestMidp.class.getClassLoader(),
					new Class<?>[] { MicroEmulator.class },
					(proxy, method, args) -> "getRecordStoreManager".equals(method.getName()) ? RMS : null));
		RMS.deleteStores();
	}
}
