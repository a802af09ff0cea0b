/*
 * Drives the exit entry of the start menu, opened with the star key from a logged-in main menu:
 * the confirmation dialog's no key keeps that menu, and its yes key ends the MIDlet with no ready
 * session.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Dialog;
import unnamed.Phone;

public class ExitTest {
	@Test
	public void exitFromTheStartMenuAsksThenLogsOutAndEnds() {
		Phone.login(1);
		Phone.key(Phone.STAR);
		StartMenu menu = Phone.waitFor(StartMenu.class);
		Phone.choose(menu, Phone.indexOfCounter(menu, 0));
		assertEquals(Localization.getString(64) + "?", Phone.waitFor(Dialog.class).toText());
		Phone.key(Phone.SOFT_RIGHT); // no
		assertSame(menu, Phone.top());

		// The same entry is chosen again, since declining left the menu in place.
		Phone.choose(menu, Phone.indexOfCounter(menu, 0));
		Phone.waitFor(Dialog.class);
		Phone.key(Phone.SOFT_LEFT); // yes
		Phone.waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Mystiq));
		assertFalse(Mystiq.getVK().isSessionReady());
	}
}
