/*
 * Checks that values stored through Settings survive a restart. The restart is simulated by
 * loading Settings a second time in its own class loader, so its static state starts empty and is
 * loaded from storage. The fresh copy is driven by reflection, because its class is not the one
 * the test code is compiled against.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

public class SettingsTest {
	/** app.Settings loaded again in its own class loader, as on the next start: its static block loads from Storage. */
	static Class<?> freshSettings() throws Exception {
		final ClassLoader parent = SettingsTest.class.getClassLoader();
		return new ClassLoader(parent) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Every other class comes from the parent, so the fresh Settings still shares
				// Storage and the in-memory record stores with the test.
				if (!"app.Settings".equals(name))
					return super.loadClass(name, resolve);
				try (InputStream in = parent.getResourceAsStream("app/Settings.class")) {
					byte[] b = in.readAllBytes();
					// Defining the class from its bytes here, instead of delegating, gives a
					// second, independent Settings.
					return defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}.loadClass("app.Settings");
	}

	@Test
	public void savedSettingsComeBackOnAFreshLoad() throws Exception {
		// Starts from empty in-memory record stores.
		TestMidp.rms();
		Settings.setString(0, "user@example.com");
		Settings.setInt(7, 3);
		Settings.setBool(10, true);
		Settings.setShort(4, (short) 1024);
		Settings.setBytes(1, new byte[] { 1, 2, 3 });
		Settings.setString(23, "file:///e/music/");
		Settings.save();

		Class<?> s = freshSettings();
		assertEquals(false, s.getMethod("isLoadFailed").invoke(null));
		assertEquals("user@example.com", s.getMethod("getString", int.class).invoke(null, 0));
		assertEquals(3, s.getMethod("getInt", int.class).invoke(null, 7));
		assertEquals(true, s.getMethod("getBool", int.class).invoke(null, 10));
		assertEquals((short) 1024, s.getMethod("getShort", int.class).invoke(null, 4));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) s.getMethod("getBytes", int.class).invoke(null, 1));
		assertEquals("file:///e/music/", s.getMethod("getString", int.class).invoke(null, 23));
		// Index 13 was never set, so it reads back as its default of 25.
		assertEquals(25, s.getMethod("getInt", int.class).invoke(null, 13));
	}
}
