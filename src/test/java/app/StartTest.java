/*
 * Runs the start and login flows against Phone's server: the first-run notice, login through the
 * settings screen, logout, a wrong password, app authorisation, network failures, captcha prompts
 * and expired sessions. Most tests begin with loggedOut, which leaves the start menu on top with
 * no session, so each test can then log in its own way. Request results arrive through Reply, and
 * the tests wait for its fields with waitUntil instead of reading them at once.
 */
package app;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import unnamed.ApiRequest;
import unnamed.BasePanel;
import unnamed.Captcha;
import unnamed.CellGroup;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.Dialog;
import unnamed.GroupedItemList;
import unnamed.AsyncImageItem;
import unnamed.Phone;
import unnamed.ResponseListener;
import unnamed.ScrollMenu;
import unnamed.StartupScreen;
import unnamed.TextFieldEntry;
import unnamed.Updater;

public class StartTest {
	@Test
	public void startShowsTheStartMenuOverTheMainMenuWithTheFirstRunNotice() {
		Phone.start();
		assertTrue(Phone.firstRunNotice instanceof ModalMenu);
		assertEquals(Localization.getString(67), Phone.firstRunNotice.toText());
		// The startup screen is gone once start returns.
		assertNull(Phone.find(StartupScreen.class));
		assertNotNull(Phone.find(MainMenu.class));
	}

	@Test
	public void loginWithTheSettingsScreenShowsTheSectionsAndCounters() {
		loggedOut();
		// Start menu entry 3 opens the settings form; its first two groups take the login and the
		// password.
		Phone.choose(Phone.find(StartMenu.class), 3);
		Vector groups = (Vector) Phone.field(Phone.top(), GroupedItemList.class, "groups");
		((TextFieldEntry) groups.elementAt(0)).submit("user1@example.com", null);
		((TextFieldEntry) groups.elementAt(1)).submit("pass1", null);
		// The right soft key saves them, and start menu entry 1 then logs in.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.choose(Phone.find(StartMenu.class), 1);
		Phone.waitUntil("logged in", () -> Mystiq.getVK().isSessionReady());
		Updater.checkUpdates(); // as its timer does every 30 s
		// Waits on the friends counter because the counters fill in only after the update check
		// returns.
		Phone.waitUntil("counters", () -> MainMenu.friendsItem.getCounterValue() == 2);
		assertEquals(1, MainMenu.messagesItem.getCounterValue()); // new photo tags
		MainMenu menu = Phone.waitFor(MainMenu.class);
		for (int section : new int[] { 6, 0, 1, 2, 3, 11, 14, 17, 4, 19, 18 })
			Phone.indexOfCounter(menu, section);
		assertEquals(1, Mystiq.getVK().getSessionState());
		assertNull(Phone.find(Dialog.class)); // the update check said "up to date"

		// Another user sends this one a message, so the next check must raise the counter by
		// exactly one.
		int unread = MainMenu.feedItem.getCounterValue();
		Phone.server.call(2, "messages.send", "uid", "1", "message", "Hi");
		Updater.checkUpdates();
		Phone.waitUntil("a new message counted", () -> MainMenu.feedItem.getCounterValue() == unread + 1);
	}

	@Test
	public void logoutFromTheStartMenu() {
		loggedOut();
		Phone.login(2);
		Phone.key(Phone.STAR);
		StartMenu menu = Phone.waitFor(StartMenu.class);
		// Counter 2 of the start menu logs out; the rebuilt menu then has counter 1 at index 1.
		Phone.choose(menu, Phone.indexOfCounter(menu, 2));
		assertFalse(Mystiq.getVK().isSessionReady());
		assertEquals(1, Phone.indexOfCounter(Phone.waitFor(StartMenu.class), 1));
	}

	@Test
	public void wrongPasswordShowsTheError() {
		loggedOut();
		Settings.setString(0, "user1@example.com");
		// Stores a password the server rejects, then resets the credentials before logging in from
		// start menu entry 1.
		Settings.setBytes(1, new byte[] { 127 - 'x' });
		Mystiq.getVK().resetCredentials();
		Phone.choose(Phone.find(StartMenu.class), 1);
		assertEquals("Wrong e-mail or password.", Phone.waitFor(Dialog.class).toText());
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(Mystiq.getVK().isSessionReady());
		assertTrue(Phone.top() instanceof StartMenu);
	}

	@Test
	public void appAuthorisationInstallsTheAppOnFirstLogin() {
		loggedOut();
		Phone.login(4);
		assertEquals(4, Mystiq.getVK().getSessionState());
		assertTrue(Phone.top() instanceof MainMenu);
	}

	@Test
	public void noNetworkAtTheUpdateCheckStopsTheLogin() {
		loggedOut();
		// With the HTTP proxy port set to 1 the connection is refused; finally restores the old
		// port.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			Mystiq.getVK().login(Phone.find(StartMenu.class));
			assertTrue(Phone.waitFor(Dialog.class).toText().startsWith("Network error"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(Mystiq.getVK().isSessionReady());
	}

	@Test
	public void aFailedUpdateCheckPassesOnItsOwnError() throws Exception {
		loggedOut();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			// Called directly, the check throws the ConnectException itself and shows no dialog.
			unnamed.HttpFetcher.checkRemote();
			fail("no error");
		} catch (java.io.IOException e) {
			assertTrue(e.toString(), e instanceof java.net.ConnectException);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertNull(Phone.find(Dialog.class));
	}

	@Test
	public void captchaAsksForTheCodeAndTheRequestGoesOn() {
		loggedOut();
		Phone.login(2);
		Reply status = new Reply(), search = new Reply(), add = new Reply();
		Phone.server.captchaNext = true; // API error 14 with its own sid and image
		Mystiq.getVK().getStatus(status);
		// Sending the code lets the held status request go on and deliver its result.
		captcha(true);
		Phone.waitUntil("status", () -> status.result instanceof Hashtable);

		Mystiq.getVK().quickSearch(search, "captcha", 0, 10); // userapi {ok:-2}: the client's own sid
		// The image comes from userapi here, and from the captcha page when the reply carries its
		// own captcha_sid.
		assertTrue(captcha(true).getText().startsWith("http://userapi.com/"));
		Phone.waitUntil("search", () -> search.result instanceof Hashtable);

		Mystiq.getVK().addFriend(add, 6); // userapi {ok:-2, captcha_sid}
		assertTrue(captcha(true).getText().startsWith("http://vk.com/captcha.php"));
		Phone.waitUntil("friend request", () -> add.result != null);
		// The retried friend request succeeds with ok set to 1.
		assertEquals(1, ((Hashtable) add.result).get("ok"));

		Phone.server.captchaNext = true;
		Reply dropped = new Reply();
		Mystiq.getVK().getStatus(dropped);
		captcha(false); // cancelled
		Phone.waitUntil("cancelled", () -> dropped.cancelled);
		// A cancelled captcha ends the request with no result.
		assertNull(dropped.result);
	}

	@Test
	public void sessionErrorsLogOut() {
		loggedOut();
		Phone.login(3);
		Phone.server.expireSessions();
		Mystiq.getVK().getStatus(new Reply()); // API error 3
		// The session error drops back to the start menu with no session.
		Phone.waitFor(StartMenu.class);
		assertFalse(Mystiq.getVK().isSessionReady());

		// Logs in again to check the same rule on the userapi path.
		Phone.login(3);
		Phone.server.expireSessions();
		Updater.checkUpdates(); // {act}=history {ok:-1}
		Phone.waitUntil("logged out", () -> !Mystiq.getVK().isSessionReady());
	}

	/** Types the code the captcha image shows and sends it, or cancels; returns the image. */
	private static AsyncImageItem captcha(boolean send) {
		// no settle(): the request waits for the code, so the program is not idle
		Phone.waitUntil("captcha", () -> Phone.top() instanceof GroupedItemList && "CAPTCHA".equals(Phone.top().getTitle()));
		// Reaches the captcha's private fields by reflection: its sid, the image cell and the
		// form's text entry.
		BasePanel screen = Phone.top();
		PanelCommandListener captcha = (PanelCommandListener) Phone.field(screen, BasePanel.class, "commandListener");
		String sid = (String) Phone.field(captcha, Captcha.class, "sid");
		Object cell = ((Vector) Phone.field(screen, ScrollMenu.class, "items")).elementAt(0);
		AsyncImageItem image = (AsyncImageItem) ((Object[]) Phone.field(cell, CellGroup.class, "children"))[0];
		// Waits until the image is wider than 100 pixels; the code typed is then the last four
		// characters of the sid, reversed, so a sid ending in 1234 gives 4321.
		Phone.waitUntil("captcha image", () -> image.getWidth() > 100);
		((TextFieldEntry) ((Vector) Phone.field(screen, GroupedItemList.class, "groups")).elementAt(0))
				.submit(new StringBuilder(sid.substring(sid.length() - 4)).reverse().toString(), null);
		captcha.onCommand(screen, send ? PanelCommand.CLEAR : PanelCommand.DELETE); // its right or left soft key
		return image;
	}

	/** The start menu on top, logged out: the main menu's BACK opens it, its item 2 logs out. */
	private static void loggedOut() {
		Phone.start();
		if (Phone.top() instanceof MainMenu)
			Phone.key(Phone.STAR);
		StartMenu menu = Phone.waitFor(StartMenu.class);
		// Logs out only when a session is up, so repeated calls leave the same state.
		if (Mystiq.getVK().isSessionReady())
			Phone.choose(menu, Phone.indexOfCounter(menu, 2));
		Phone.waitFor(StartMenu.class);
	}

	/**
	 * Holds what the listener calls deliver; the fields are volatile so the test thread's
	 * waitUntil sees values written by another thread.
	 */
	private static final class Reply implements ResponseListener {
		volatile Object result;
		volatile boolean cancelled;

		public void onResult(ApiRequest request, Object result) {
			this.result = result;
		}

		/**
		 * cancelled stays false for a request that finished normally.
		 */
		public void onDone(ApiRequest request, boolean cancelled) {
			this.cancelled = cancelled;
		}
	}
}
