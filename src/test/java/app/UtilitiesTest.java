/*
 * Drives the running app through the Phone helper, pressing keys and choosing rows, then checks
 * the screen stack, the text buffer, storage and recorded connections after each step. The tests
 * run in name order, so the z-prefixed main-menu test runs last; it logs in, while the others that
 * need a screen begin with start(). The tray(), sms() and unlock() helpers reach screens by key
 * and row. command() fires TextInputDialog's own commands by reflection. The SMS test swaps the
 * sms scheme's connection factory for a proxy that records the address and the payload.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import unnamed.Dialog;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.Log;
import unnamed.Phone;
import unnamed.Screen;
import unnamed.ScrollMenu;
import unnamed.LockScreen;
import unnamed.Storage;
import unnamed.TextInputDialog;

/** About and FAQ, key lock, text buffer, log, memory, SMS and the main menu order; the last test logs in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UtilitiesTest {
	@Test
	public void aboutAndTheEmptyFaqOpenAndClose() {
		StartMenu start = start();
		Phone.choose(start, Phone.indexOfCounter(start, 6));
		ScrollMenu about = (ScrollMenu) Phone.top();
		assertTrue(about.toText().contains("0.11.72"));
		// On the about screen the left soft key opens the FAQ as a separate ScrollMenu, so the
		// assertNotSame below tells the two apart.
		Phone.key(Phone.SOFT_LEFT);
		ScrollMenu faq = (ScrollMenu) Phone.top();
		assertNotSame(about, faq);
		assertEquals(0, faq.getItemCount()); // /faq_<locale>.mqd is not shipped
		// Each right soft key pops one screen: the first goes from the FAQ back to about, the
		// second from about back to the start menu.
		Phone.key(Phone.SOFT_RIGHT);
		assertSame(about, Phone.top());
		Phone.key(Phone.SOFT_RIGHT);
		assertSame(start, Phone.top());
	}

	@Test
	public void keyLockFromTheStartMenuAndTheTrayUnlocksWithTwoPresses() {
		StartMenu start = start();
		// Choosing this row shows a LockScreen, which unlock() presses through. The same lock is
		// then reached a second time from the tray.
		Phone.choose(start, Phone.indexOfCounter(start, 5));
		unlock();
		ScrollMenu tray = tray();
		Phone.choose(tray, Phone.indexOfCounter(tray, 12));
		// The tray is gone as soon as the lock is chosen, so unlocking returns straight to the
		// start menu and not to the tray.
		assertFalse(DisplayManager.isShowing(tray));
		unlock();
		assertSame(start, Phone.top());
	}

	@Test
	public void textBufferCopyEditPasteAndRestore() {
		StartMenu start = start();
		// The row is only selected, not activated, so the start menu stays on top and the tray's
		// copy row takes that row's text.
		start.setSelectedIndex(Phone.indexOfCounter(start, 3), true);
		ScrollMenu tray = tray();
		Phone.choose(tray, Phone.indexOfCounter(tray, 8)); // copies the start menu's text
		// Copied text lands in slot 15 of the buffer array. The same slot is checked again after
		// the delete.
		assertEquals(Localization.getString(47), Mystiq.getTextBuffer()[15]);

		Phone.choose(tray = tray(), Phone.indexOfCounter(tray, 9));
		Screen buffer = Phone.waitFor(Screen.class);
		assertEquals(Localization.getString(47), buffer.toText());
		Phone.key(Phone.FIRE); // marks the entry
		Phone.key(Phone.SOFT_LEFT); // and deletes it
		// After marking and deleting, slot 15 is null again.
		assertNull(Mystiq.getTextBuffer()[15]);
		Phone.key(Phone.SOFT_RIGHT);

		GroupedItemList sms = sms(); // the number box takes digits only, so the address is typed as text
		// Row 3 is the form's text field. fill() shows that rows 1 and 3 are the number and text
		// rows.
		activate(sms, 3);
		Phone.type("sms://5550100");
		// The copy takes the selected text row, which now holds the address.
		Phone.choose(tray = tray(), Phone.indexOfCounter(tray, 8)); // copies the selected row
		// Row 1 opens the number's TextBox, which receives the pasted buffer entry.
		activate(sms, 1);
		TextBox box = (TextBox) DisplayManager.getDisplay().getCurrent();
		command("moreCommand", box); // paste
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_LEFT);
		// The pasted entry ends in a newline, but the restore below gives the text without one.
		assertEquals("sms://5550100\n", box.getString());
		// The box is emptied first, so the restored text can only come from what was typed last
		// and not from the box's own content.
		box.setString("");
		command("restoreCommand", box); // the last text typed
		assertEquals("sms://5550100", box.getString());
		command("okCommand", box);
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void logAndMemoryFromTheTray() {
		start();
		// A task that throws on the task thread puts its exception into the log that the tray's
		// log row shows.
		Mystiq.getTaskThread().post(() -> {
			throw new IllegalStateException("a failed task");
		});
		ScrollMenu tray = tray();
		Phone.choose(tray, Phone.indexOfCounter(tray, 13));
		assertTrue(Phone.waitFor(Dialog.class).toText().contains("java.lang.IllegalStateException: a failed task"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.choose(tray, Phone.indexOfCounter(tray, 15));
		// The text is built from TrafficCounter by integer division. For example, a count of 5000
		// bytes shows as 4kb, followed by the average.
		assertEquals(TrafficCounter.getCount() / 1024 + "kb; GZip: " + TrafficCounter.getAverage(), Phone.waitFor(Dialog.class).toText());
		// One right soft key closes the dialog, the next closes the tray.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void smsIsSentToTheWholeAddressInTheNumberFieldAndCalled() {
		start();
		fill(sms(), "sms://5550100", "Hello");
		Phone.key(Phone.STAR); // send: microemu-jsr-120 gives no connection, the code's catch ends it
		// The form is gone even though nothing was sent.
		assertNull(Phone.find(GroupedItemList.class));

		List<String> sent = new ArrayList<>();
		// Every call on the proxy connector records its first argument as a URL and returns a
		// recording MessageConnection.
		ConnectorDelegate recorder = (ConnectorDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConnectorDelegate.class }, (p, m, a) -> recording(sent, (String) a[0]));
		// The proxy is registered for the sms scheme only until the finally block unregisters it,
		// so the call below and later tests see the default connector.
		ImplFactory.registerGCF("sms", recorder);
		try {
			fill(sms(), "sms://5550100", "Hello");
			Phone.key(Phone.STAR);
			// The recorded address is the whole field text with its scheme, followed by the
			// payload set on the message.
			assertEquals("[sms://5550100, Hello]", sent.toString());
			fill(sms(), "", "Hello"); // no number: Connector.open("") throws, the catch ends it
			Phone.key(Phone.STAR);
			assertNull(Phone.find(GroupedItemList.class));
			// The size stays 2, so the empty number never reached the proxy.
			assertEquals(2, sent.size());
		} finally {
			ImplFactory.unregistedGCF("sms", recorder);
		}

		List<String> urls = new ArrayList<>();
		// Every message reported through microemu's Message is collected here. The call's platform
		// request arrives as one of these texts.
		Message.addListener((level, title, text, t) -> urls.add(text));
		fill(sms(), "5550100", "");
		Phone.key(Phone.SOFT_LEFT); // call
		// The wait polls until the request names the bare number, with no scheme added.
		Phone.waitUntil("platform request", () -> urls.contains("MIDlet requests that the device handle the following URL: 5550100"));
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test(timeout = 10000)
	public void aReplacementThatHoldsTheTextIsMadeOnce() {
		// The replacement itself contains "@0", so a replace that kept searching its own output
		// would never end; the timeout catches that. The result shows a single replacement.
		assertEquals("Hi, @0nline!", WidgetOptions.replace("Hi, @0!", "@0", "@0nline")); // a name that holds Localization's "@0"
	}

	@Test
	public void zMainMenuOrderIsSavedAndTakenAtTheNextStart() throws Exception {
		Phone.login(1);
		MainMenu menu = Phone.waitFor(MainMenu.class);
		// order is MainMenu's live, shared list. first and second are the top two items before the
		// move.
		Vector order = MainMenu.getOrderedItemsList();
		Object first = order.elementAt(0), second = order.elementAt(1);
		menu.setSelectedIndex(0, true);
		Phone.key(Phone.SOFT_LEFT); // up: nothing above the first
		Phone.key(Phone.SOFT_RIGHT); // down
		// After the down key the former first item is at index 1, and the cursor follows it.
		assertSame(first, order.elementAt(1));
		assertEquals(1, menu.getSelectedIndex());
		// settle() lets the save to storage finish before the file is read.
		Phone.settle();
		// menu_positions is read as a run of ints. After the swap the first two are 1 and 0.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Storage.read("menu_positions")));
		assertEquals(1, saved.readInt()); // the first item's place
		assertEquals(0, saved.readInt());

		// the next start: the lists as the class starts them, then a MainMenu built from storage
		Vector stored = MainMenu.getItems();
		// Putting the items back in getItems() order resets the shared list as a fresh start
		// would. The next constructor must then rebuild the swapped order from storage alone.
		for (int i = 0; i < stored.size(); i++)
			order.setElementAt(stored.elementAt(i), i);
		// A new MainMenu reads menu_positions and reorders the shared list in place. The instance
		// itself is not kept.
		new MainMenu();
		assertSame(second, order.elementAt(0));
		assertSame(first, order.elementAt(1));

		menu.setSelectedIndex(1, true);
		Phone.key(Phone.SOFT_LEFT); // and up again
		assertSame(first, order.elementAt(0));
		Phone.settle();
		// Moving the item back up stores 0 as its place again.
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(Storage.read("menu_positions"))).readInt());
	}

	private static StartMenu start() {
		// Restarts the app and waits for its start menu before returning it.
		Phone.start();
		return Phone.waitFor(StartMenu.class);
	}

	private static ScrollMenu tray() {
		// The tray key opens the tray over whatever is on top, and the tray is then returned as
		// the top screen.
		Phone.key(Phone.TRAY);
		return (ScrollMenu) Phone.top();
	}

	private static GroupedItemList sms() {
		ScrollMenu tray = tray();
		// The SMS form is opened from the tray and returned once it shows.
		Phone.choose(tray, Phone.indexOfCounter(tray, 16));
		return Phone.waitFor(GroupedItemList.class);
	}

	/** Types the number and the text (the fields' text rows are items 1 and 3). */
	private static void fill(GroupedItemList form, String number, String text) {
		activate(form, 1);
		Phone.type(number);
		activate(form, 3);
		Phone.type(text);
	}

	private static void activate(GroupedItemList form, int row) {
		// Selecting the row with true, then pressing FIRE, activates it, which opens the row's
		// input.
		form.setSelectedIndex(row, true);
		Phone.key(Phone.FIRE);
	}

	/** Any key shows the unlock box; two presses on it unlock, any other key while locked opens nothing. */
	private static void unlock() {
		LockScreen lock = Phone.waitFor(LockScreen.class);
		Phone.key('5');
		Dialog box = Phone.waitFor(Dialog.class);
		assertEquals(Localization.getString(109), box.toText());
		// The tray key while the box is up leaves it on top.
		Phone.key(Phone.TRAY);
		assertSame(box, Phone.top());
		Phone.key(Phone.FIRE);
		// After the first press the box shows the second prompt, and the lock is still showing.
		assertEquals(Localization.getString(110), box.toText());
		assertTrue(DisplayManager.isShowing(lock));
		Phone.key(Phone.FIRE);
		assertFalse(DisplayManager.isShowing(lock));
	}

	private static void command(String name, TextBox box) {
		((CommandListener) Phone.field(null, TextInputDialog.class, "instance"))
				.commandAction((Command) Phone.field(null, TextInputDialog.class, name), box);
		Phone.settle();
	}

	/** A stand-in for an sms:// MessageConnection that keeps the address and the text it sends. */
	private static Object recording(List<String> sent, String address) {
		// The URL is recorded first. The connection's newMessage returns a TextMessage proxy whose
		// setPayloadText records the text; every other method on both proxies returns null.
		sent.add(address);
		return Proxy.newProxyInstance(UtilitiesTest.class.getClassLoader(),
				new Class<?>[] { javax.wireless.messaging.MessageConnection.class }, (p, m, a) -> {
					if (m.getName().equals("newMessage"))
						return Proxy.newProxyInstance(UtilitiesTest.class.getClassLoader(),
								new Class<?>[] { javax.wireless.messaging.TextMessage.class }, (q, n, b) -> {
									if (n.getName().equals("setPayloadText"))
										sent.add((String) b[0]);
									return null;
								});
					return null;
				});
	}
}
