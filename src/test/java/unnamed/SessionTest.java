/*
 * Queues VkApi calls through Mystiq.getVK() and watches them through a listener that records what
 * the request hands back. The first test needs a session from Phone.login. It expects a parsed
 * Hashtable on a good reply. Once the server's sessions are expired it expects the failure path:
 * onDone(false), no result, the StartMenu and no ready session. The second test removes the API
 * setting from the system properties for one call and expects a failed onDone and a dialog.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

import app.Mystiq;

/** A VkApi call queued and run through Session, as every screen's call is. */
public class SessionTest {
	/**
	 * Both fields are written by whatever thread runs the request and polled by waitUntil on the
	 * test thread, hence volatile. done stays null until onDone runs, so null means not finished
	 * yet, apart from false.
	 */
	static final class Reply implements ResponseListener {
		volatile Object result;
		volatile Boolean done;

		public void onResult(ApiRequest request, Object response) {
			result = response;
		}

		public void onDone(ApiRequest request, boolean ok) {
			done = ok;
		}
	}

	@Test
	public void aSignedCallHandsTheParsedReplyToItsListenerAndAnErrorReplyTakesTheErrorPath() {
		Phone.login(1);
		Phone.server.call(1, "status.set", "text", "At work");
		Reply status = new Reply();
		Mystiq.getVK().getStatus(status);
		Phone.waitUntil("the reply", () -> status.result != null);
		assertEquals("At work", ((Hashtable) status.result).get("text"));

		Phone.server.expireSessions(); // the stand-in no longer knows the sid: error 3
		Reply dead = new Reply();
		Mystiq.getVK().getStatus(dead);
		Phone.waitUntil("the failure", () -> dead.done != null);
		assertFalse(dead.done);
		assertNull(dead.result);
		Phone.waitFor(app.StartMenu.class);
		assertFalse(Mystiq.getVK().isSessionReady());
	}

	@Test
	public void aMissingTokenSettingTakesTheErrorPathInsteadOfHanging() {
		Phone.login(1);
		// clearProperty returns the old value, which the finally block puts back so later tests in
		// the same JVM still find the setting.
		String api = System.clearProperty("mystiq.vk_api");
		try {
			Reply reply = new Reply();
			Mystiq.getVK().getStatus(reply);
			Phone.waitUntil("the failure", () -> reply.done != null);
			assertFalse(reply.done);
			assertTrue(Phone.waitFor(Dialog.class).toText().startsWith("[VA]"));
		} finally {
			System.setProperty("mystiq.vk_api", api);
		}
	}
}
