/*
 * Drives real-time chats against a server that answers API calls made for other user ids and feeds
 * the app's long poll. reset() restarts the app, keeps user 1 logged in, releases every chat
 * session and dismisses screens down to the main menu. Once, it also wraps the microemu Device in
 * a proxy that records each vibrate length. Other users' messages are sent with Phone.server.call.
 * The tests then wait for their effect on LongPoll's sessions table, the ChatSession lists and the
 * ChatState rows, read by reflection. history() reads messages.getHistory, so read_state and mids
 * on the server can be compared with what the app shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import app.NoticeTicker;
import app.Localization;
import app.MainMenu;
import app.StartMenu;
import app.Mystiq;
import app.Settings;
import app.SoundPlayer;

/** Real-time chat (issue 8): LongPoll, ChatSession, the session rows, against the stand-in's long poll. */
public class ChatTest {
	/**
	 * This is a CopyOnWriteArrayList because the device proxy may add to it from another thread
	 * while a test polls it.
	 */
	private static final List<Integer> vibrations = new CopyOnWriteArrayList<>();

	@Test
	public void chatFromTheUserMenuShowsTheSessionAndPagesBackThroughTheHistory() {
		reset();
		for (int i = 1; i <= 16; i++)
			Phone.server.call(5, "messages.send", "uid", "1", "message", "m" + i); // not shown: no session list on screen
		ScrollMenu list = userMenuChat(2); // Dmitry Kozlov
		ChatState row = ChatSession.getState(session(5));
		assertEquals("Dmitry Kozlov", list.getItem(0).toText());
		assertFalse(ChatState.isFirstLoad(row)); // the profile arrived: the row shows the online state
		assertTrue(ChatState.getOwner(row).isOnline());

		Phone.key(Phone.FIRE);
		ScrollMenu chat = ChatSession.getList(session(5));
		assertSame(chat, Phone.top());
		Phone.choose(chat, 0); // "load more": the newest 15
		// There are 16 rows: the load-more row on top plus 15 messages. So m2 is at index 1 and
		// m16 at index 15.
		assertEquals(16, chat.getItemCount());
		assertTrue(chat.getItem(15).toText().endsWith("m16"));
		assertTrue(chat.getItem(1).toText().endsWith("m2"));
		// Splitting on "mid" gives one piece more than the messages in the history.
		int total = history(1, 5, 100).split("\"mid\"").length - 1;
		while (chat.getItem(0).getValue() == session(5))
			Phone.choose(chat, 0); // older pages go on top, until an empty page removes the row
		assertEquals(total, chat.getItemCount());
		// m1 to m16 fill the last 16 rows, so m1 sits at total - 16.
		assertTrue(chat.getItem(total - 16).toText().endsWith("m1"));
		assertFalse(history(5, 1, 100).contains("\"read_state\":0")); // the unread ones were marked read
	}

	@Test
	public void sendShowsTheMessageInTheChatAndOnTheServer() {
		reset();
		ScrollMenu chat = openChat(0); // Anna Smirnova
		Phone.key(Phone.SOFT_LEFT);
		Phone.type("Hello over the long poll");
		// The wait ends when the last row is a ChatMessage and no longer a progress row.
		Phone.waitUntil("own message", () -> chat.getItem(chat.getItemCount() - 1).getValue() instanceof ChatMessage);
		ChatMessage sent = (ChatMessage) chat.getItem(chat.getItemCount() - 1).getValue();
		assertTrue(chat.getItem(chat.getItemCount() - 1).toText().endsWith("Hello over the long poll"));
		assertTrue(ChatMessage.hasFlagOf(sent, 2)); // outbox
		// The server's newest message carries the app's mid and from_id 1, which ties the row to
		// what was sent.
		assertTrue(history(2, 1, 1).contains("\"mid\":" + ChatMessage.getId(sent) + ",\"uid\":1,\"from_id\":1"));
		assertTrue(history(2, 1, 1).contains("\"body\":\"Hello over the long poll\""));
	}

	@Test
	public void receivedMessagesOpenOrMarkTheirSessionAndAreReadWhenShown() {
		reset();
		ScrollMenu chats = chats();
		assertEquals(Localization.getString(118), chats.getItem(0).toText()); // no sessions yet
		// Vibrations are counted from the current size, so earlier tests' vibrations do not count.
		int vibrated = vibrations.size();
		send(3, "Are you there?");
		ChatState row = ChatSession.getState(session(3));
		Phone.waitUntil("unread mark and ticker", () -> ChatState.isReloading(row) && NoticeTicker.ticker.isVisible());
		assertSame(row, chats.getItem(0).getValue());
		assertEquals(1, chats.getItemCount());
		Phone.waitUntil("vibration", () -> vibrations.size() == vibrated + 1);
		// The message gave exactly one vibration, 500 long.
		assertEquals(500, (int) vibrations.get(vibrated));
		// The long poll's SoundPlayer has a player, so a sound was started.
		assertNotNull(Phone.field(LongPoll.getSound(lp()), SoundPlayer.class, "player"));
		// The message stays unread on the server until its chat is shown.
		assertTrue(history(1, 3, 1).contains("\"read_state\":0"));

		Phone.choose(chats, 0); // shown: marked read, ticker gone
		ScrollMenu chat = ChatSession.getList(session(3));
		assertTrue(chat.getItem(1).toText().endsWith("Are you there?"));
		Phone.waitUntil("read", () -> history(1, 3, 1).contains("\"read_state\":1"));
		assertFalse(ChatState.isReloading(row));
		assertFalse(NoticeTicker.ticker.isVisible());

		Settings.setBool(2, false);
		Settings.setBool(9, false);
		try {
			send(3, "And now?"); // chat on screen: read at once; sounds and vibration are off
			Phone.waitUntil("second", () -> chat.getItemCount() == 3);
			Phone.waitUntil("read at once", () -> history(1, 3, 1).contains("\"read_state\":1"));
			// settle() lets any late vibration or sound happen before the checks that none were
			// added.
			Phone.settle();
			assertEquals(vibrated + 1, vibrations.size());
			assertNull(Phone.field(LongPoll.getSound(lp()), SoundPlayer.class, "player"));
		} finally {
			// The settings are turned back on even when an assert fails, so later tests still hear
			// and feel messages.
			Settings.setBool(2, true);
			Settings.setBool(9, true);
		}
		assertFalse(NoticeTicker.ticker.isVisible());
	}

	@Test
	public void readFlagsAndOnlineEventsChangeTheRows() {
		reset();
		ScrollMenu chat = openChat(0);
		Phone.key(Phone.SOFT_LEFT);
		Phone.type("Read me");
		ChatMessage mine = last(chat);
		// Bit 1 is set while the outgoing message is unread. The read event must replace the
		// flags, clearing 1 and keeping 2, and the delete must set 128.
		Phone.waitUntil("unread outgoing", () -> ChatMessage.hasFlagOf(mine, 1));
		Phone.server.call(2, "messages.markAsRead", "mids", String.valueOf(ChatMessage.getId(mine)));
		Phone.waitUntil("code 1: flags replaced", () -> !ChatMessage.hasFlagOf(mine, 1) && ChatMessage.hasFlagOf(mine, 2));
		Phone.server.call(1, "messages.delete", "mid", String.valueOf(ChatMessage.getId(mine)));
		Phone.waitUntil("code 2: flag set", () -> ChatMessage.hasFlagOf(mine, 128));

		send(2, "Got it");
		Phone.waitUntil("incoming", () -> last(chat) != mine);
		ChatMessage theirs = last(chat);
		assertTrue(ChatMessage.hasFlagOf(theirs, 1));
		// The incoming message starts unread and loses bit 1 once the open chat shows it.
		Phone.waitUntil("code 3: unread cleared once read", () -> !ChatMessage.hasFlagOf(theirs, 1));

		ChatState row = ChatSession.getState(session(2));
		Phone.server.setOnline(2, false);
		// Online and offline events change the row owner's state in both directions.
		Phone.waitUntil("code 9: offline", () -> !ChatState.getOwner(row).isOnline());
		Phone.server.setOnline(2, true);
		Phone.waitUntil("code 8: online", () -> ChatState.getOwner(row).isOnline());
	}

	@Test
	public void updatesInOneReplyRunInTheirOrder() {
		reset();
		// The current poll's value is kept, so the wait sees a newer poll start.
		Object before = LongPoll.getMessageList(lp()).getValue();
		chats();
		Phone.waitUntil("poll", () -> LongPoll.getMessageList(lp()).getValue() != before);
		synchronized (Phone.field(Phone.server, standin.Server.class, "d")) { // one poll reply carries all three
			// The mid is what is left after every non-digit is stripped from the send reply.
			String mid = Phone.server.call(3, "messages.send", "uid", "1", "message", "First").replaceAll("\\D", "");
			send(3, "Second");
			Phone.server.call(1, "messages.markAsRead", "mids", mid); // read on another device
		}
		ScrollMenu chat = ChatSession.getList(session(3));
		Phone.waitUntil("both", () -> chat.getItemCount() == 3);
		Phone.settle();
		assertTrue(chat.getItem(1).toText().endsWith("First"));
		assertTrue(chat.getItem(2).toText().endsWith("Second"));
		// The read event is applied after First arrives, so First's unread bit ends up clear.
		assertFalse(ChatMessage.hasFlagOf((ChatMessage) chat.getItem(1).getValue(), 1));
	}

	@Test
	public void aFailedPollGetsANewServerAndAnHtmlPageShowsItsTitle() {
		reset();
		ScrollMenu chats = chats();
		Phone.waitUntil("key", () -> Phone.field(lp(), LongPoll.class, "key") != null);
		// key changes when LongPoll gets a new server, and the wait compares against this object.
		Object key = Phone.field(lp(), LongPoll.class, "key");
		Phone.server.expirePollKeys(); // the waiting poll ends, the next one gets {failed:2}
		Phone.waitUntil("new key", () -> Phone.field(lp(), LongPoll.class, "key") != key);
		send(4, "After the new server");
		Phone.waitUntil("row", () -> chats.getItem(0).getValue() == ChatSession.getState(session(4)));

		Phone.server.pollPageNext = true;
		send(4, "Once more"); // ends the waiting poll; the next one gets the page
		// The dialog shows the page's title after the fixed prefix.
		assertEquals("Can't connect to long poll server: 502 Bad Gateway", Phone.waitFor(Dialog.class).toText());
	}

	@Test
	public void forwardedMessagesAndAttachmentsShowInAChatMessage() {
		reset();
		ScrollMenu chats = chats();
		// The photo's pid is cut from the photos.getAll reply.
		String photo = Phone.server.call(2, "photos.getAll", "owner_id", "2", "count", "1").replaceAll("(?s).*?\"pid\":\"?(\\d+).*", "$1");
		// The mid and body of the newest message from user 2 are cut from the history.
		String old = history(1, 2, 1), mid = old.replaceAll(".*?\"mid\":(\\d+).*", "$1"), body = old.replaceAll(".*?\"body\":\"([^\"]*)\".*", "$1");
		// One message carries both a photo attachment and a forwarded message.
		Phone.server.call(2, "messages.send", "uid", "1", "message", "See this", "attachment", "photo2_" + photo, "forward_messages", mid);
		ChatSession s = session(2);
		Phone.waitUntil("message", () -> ChatSession.getList(s).getItemCount() == 2);
		Phone.choose(chats, 0);
		ScrollMenu chat = ChatSession.getList(s);
		assertTrue(chat.getItem(1).toText().contains(body)); // the forwarded message, loaded by id
		assertTrue(chat.getItem(1).toText().endsWith("See this"));
		Phone.choose(chat, 1);
		Dialog options = Phone.waitFor(Dialog.class); // reply / attachments
		assertEquals(2, options.getItemCount());
		Phone.choose(options, 1);
		// The attachment list has one row, which ends in the photo's image path.
		Phone.waitUntil("the photo", () -> ((ScrollMenu) Phone.top()).getItemCount() == 1
				&& ((ScrollMenu) Phone.top()).getItem(0).toText().endsWith("/img/ph" + photo + "_130x98.png"));
	}

	@Test
	public void groupChatsOpenByPeerIdAndSendWithTheChatId() {
		reset();
		ScrollMenu chats = chats();
		Phone.server.call(2, "messages.send", "chat_id", "1", "message", "Who is coming?");
		// The message to chat_id 1 opens a session under peer 2000000001, and its row is flagged
		// as a chat.
		ChatState row = ChatSession.getState(session(2000000001));
		assertTrue(ChatState.isChat(row));
		Phone.waitUntil("row", () -> chats.getItemCount() == 1 && chats.getItem(0).toText().equals("Weekend plans"));
		Phone.key(Phone.STAR); // no user menu for a group chat
		assertSame(chats, Phone.top());
		Phone.choose(chats, 0);
		ScrollMenu chat = ChatSession.getList(session(2000000001));
		assertTrue(ChatState.isFirstLoad(row)); // no profile for a chat: its row keeps the group icon
		Phone.waitUntil("author resolved", () -> chat.getItem(1).toText().startsWith("Anna Smirnova"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.type("Me too");
		Phone.waitUntil("sent", () -> chat.getItemCount() == 3);
		// The server's newest chat message is from user 1, so the app sent it with the chat id.
		assertTrue(Phone.server.call(3, "messages.getHistory", "chat_id", "1", "count", "1").contains("\"from_id\":1,"));
	}

	@Test
	public void closeASessionAndCloseAllAtLogout() {
		reset();
		ScrollMenu chats = chats();
		send(2, "One");
		send(3, "Two");
		session(2);
		session(3);
		Phone.waitUntil("rows", () -> chats.getItemCount() == 2);
		// The message is kept to check that it leaves LongPoll's messages table. row finds which
		// of the two rows belongs to user 2.
		ChatMessage one = (ChatMessage) ChatSession.getList(session(2)).getItem(1).getValue();
		int row = chats.getItem(0).getValue() == ChatSession.getState(session(2)) ? 0 : 1;
		Phone.choose(chats, row);
		Phone.key(Phone.SOFT_RIGHT); // back to the list
		chats.setSelectedIndex(row, true);
		Phone.key(Phone.SOFT_LEFT); // close the session
		assertEquals(1, chats.getItemCount());
		// Closing removes the session's key and the session's messages from LongPoll.
		assertFalse(((Hashtable) Phone.field(lp(), LongPoll.class, "sessions")).containsKey(2));
		assertFalse(LongPoll.getMessages(lp()).containsKey(ChatMessage.getId(one)));

		Phone.key(Phone.SOFT_RIGHT); // close the list; the session stays
		assertTrue(LongPoll.hasSessions());
		Phone.key(Phone.STAR);
		StartMenu start = Phone.waitFor(StartMenu.class);
		Phone.choose(start, Phone.indexOfCounter(start, 2)); // log out: every chat closes
		assertFalse(LongPoll.hasSessions());
		Phone.login(1);
		Phone.key(Phone.TRAY);
		ScrollMenu tray = (ScrollMenu) Phone.top();
		Phone.choose(tray, Phone.indexOfCounter(tray, 6));
		// After the new login, the session list shows only the row for no sessions.
		assertEquals(Localization.getString(118), ((ScrollMenu) Phone.top()).getItem(0).toText());
	}

	@Test
	public void aWaitingPollDoesNotHoldOtherRequests() {
		reset();
		chats();
		// The wait ends when a poll is out as a DeferredRequest. It must still be running and
		// unanswered when both replies below arrive.
		Phone.waitUntil("poll", () -> LongPoll.getMessageList(lp()).getValue() instanceof DeferredRequest);
		ApiRequest poll = (ApiRequest) LongPoll.getMessageList(lp()).getValue();
		Object[] reply = new Object[2];
		long start = System.currentTimeMillis();
		Mystiq.getVK().fetchProfiles(listener(reply, 0), "2", true); // async, on ApiRequest's worker
		Mystiq.getVK().getStatus(listener(reply, 1)); // on VkApi's thread
		Phone.waitUntil("replies", () -> reply[0] != null && reply[1] != null);
		// Both replies came back within 5 s while the poll was waiting.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(poll.isRunning() && !poll.isSucceeded());
	}

	@Test
	public void progressRowsThatGoAtTheBottomLeaveTheChatShownAndInsertedRowsKeepTheCursor() {
		reset();
		ScrollMenu chat = openChat(0);
		CellGroup[] rows = new CellGroup[6];
		for (int i = 0; i < rows.length; i++) // one progress row per message still being sent, as submit adds them
			chat.addItem(rows[i] = new CellGroup(DotIndicator.INSTANCE, chat.getPreferredWidth()));
		chat.selectIndex(chat.getItemCount() - 1); // scrolled to the bottom
		for (CellGroup row : rows)
			chat.removeItem(row); // as SendCallback does once each is sent
		// The top index must fall inside the shortened list. For example, with two message rows
		// left it must be 0 or 1.
		assertTrue(chat.getTopIndex() < chat.getItemCount());

		Component selected = chat.getSelectedItem();
		// Inserting above the cursor keeps the same item selected.
		chat.insertItem(rows[0], 1); // as a page of older messages goes in
		assertSame(selected, chat.getSelectedItem());
		// Inserting at the count appends the row as the last one.
		chat.insertItem(rows[1], chat.getItemCount());
		assertSame(rows[1], chat.getItem(chat.getItemCount() - 1));
	}

	private static ResponseListener listener(Object[] into, int i) {
		return new ResponseListener() {
			public void onResult(ApiRequest req, Object result) {
				// Each reply is stored in its own slot; onDone is ignored.
				into[i] = result;
			}

			public void onDone(ApiRequest req, boolean errOccured) {
			}
		};
	}

	private static ChatMessage last(ScrollMenu chat) {
		// The wait ends when the last row is a ChatMessage, so progress rows are skipped.
		Phone.waitUntil("a message", () -> chat.getItem(chat.getItemCount() - 1).getValue() instanceof ChatMessage);
		return (ChatMessage) chat.getItem(chat.getItemCount() - 1).getValue();
	}

	/** The session list, opened from the main menu's Chats item, with no sessions (a new long-poll server). */
	private static ScrollMenu chats() {
		MainMenu menu = Phone.waitFor(MainMenu.class);
		Phone.choose(menu, Phone.indexOfCounter(menu, 6));
		return (ScrollMenu) Phone.top();
	}

	/** Logged in as user 1 with no chat sessions and the main menu on top; vibrations are recorded. */
	private static void reset() {
		Phone.start();
		if (!Mystiq.getVK().isSessionReady())
			Phone.login(1);
		// Every session is dropped, so each test starts with no chats.
		LongPoll.releaseAll();
		// Screens are dismissed from the top of DisplayManager's stack until the main menu is on
		// top.
		while (!(Phone.top() instanceof MainMenu))
			DisplayManager.dismiss(DisplayManager.stack.lastElement());
		Device real = DeviceFactory.getDevice();
		// The device is wrapped only when it is not a proxy already, so repeated resets don't wrap
		// it twice. Every call is forwarded to the real device, and the target's own exception is
		// rethrown.
		if (!Proxy.isProxyClass(real.getClass()))
			DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
				if (m.getName().equals("vibrate"))
					vibrations.add((Integer) a[0]);
				try {
					return m.invoke(real, a);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}));
	}

	/** Main menu → Friends → all → the friend at the index → user menu → chat: returns the session list. */
	private static ScrollMenu userMenuChat(int friend) {
		MainMenu menu = Phone.waitFor(MainMenu.class);
		Phone.choose(menu, Phone.indexOfCounter(menu, 2));
		Dialog d = Phone.waitFor(Dialog.class);
		Phone.choose(d, Phone.indexOfCounter(d, -30));
		Phone.choose((ScrollMenu) Phone.top(), friend);
		d = Phone.waitFor(Dialog.class);
		Phone.choose(d, Phone.indexOfCounter(d, 5));
		return (ScrollMenu) Phone.top();
	}

	/** The chat with the friend at the index, opened from the user menu and its session row. */
	private static ScrollMenu openChat(int friend) {
		ScrollMenu list = userMenuChat(friend);
		// The last row of the session list opens the chat.
		Phone.choose(list, list.getItemCount() - 1);
		return (ScrollMenu) Phone.top();
	}

	private static void send(int from, String text) {
		Phone.server.call(from, "messages.send", "uid", "1", "message", text);
	}

	private static String history(int of, int with, int count) {
		return Phone.server.call(of, "messages.getHistory", "uid", String.valueOf(with), "count", String.valueOf(count));
	}

	private static LongPoll lp() {
		// LongPoll's static INSTANCE field is read by reflection.
		return (LongPoll) Phone.field(null, LongPoll.class, "INSTANCE");
	}

	/** The chat with the peer, once the long poll or the user has opened it. */
	private static ChatSession session(int peer) {
		Hashtable sessions = (Hashtable) Phone.field(lp(), LongPoll.class, "sessions");
		// peer is boxed to Integer for the lookup, and the wait lasts until the long poll or the
		// user has added the session.
		Phone.waitUntil("session " + peer, () -> sessions.containsKey(peer));
		return (ChatSession) sessions.get(peer);
	}
}
