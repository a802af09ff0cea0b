package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Phone;

public class AutoLoginTest {
	@Test
	public void savedAutoLoginLogsInAtStart() throws Exception {
		TestMidp.rms();
		Class<?> saved = SettingsTest.freshSettings(); // as the settings screen left them last time
		saved.getMethod("setString", int.class, String.class).invoke(null, 0, "user3@example.com");
		saved.getMethod("setBytes", int.class, byte[].class).invoke(null, 1, new byte[] { 127 - 'p', 127 - 'a', 127 - 's', 127 - 's', 127 - '3' });
		saved.getMethod("setBool", int.class, boolean.class).invoke(null, 26, true);
		saved.getMethod("save").invoke(null);
		assertTrue(Settings.getBool(26)); // the program's Settings loads them, as at the next start


		// With setting 26 saved as on, the start logs in with no first-run notice and ends on the
		// main menu.
		Phone.start();
		assertNull(Phone.firstRunNotice);
		assertTrue(Mystiq.getVK().isSessionReady());
		assertEquals(3, Mystiq.getVK().getSessionState());
		assertTrue(Phone.top() instanceof MainMenu);
	}
}
