/*
 * Exercises the Messages section end to end. Each test opens a screen through the main menu, acts
 * by keys and taps through Phone, and compares what the list shows with what the server returns
 * for the same API call. messages() pops the display stack back to the main menu before each
 * screen. api() parses a server reply into its response Vector, which for message methods holds
 * the total at index 0 and message tables after it. mids() turns either side into arrays of
 * message ids for assertArrayEquals. Several tests send messages as other users through the
 * server, so the inboxes grow across tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import app.MainMenu;
import app.Settings;

/** Messages (J4-J7, J30): the main menu's Messages section and the user menu, against the stand-in. */
public class MessagesTest {
	@BeforeClass
	public static void logIn() {
		// Logs in once as user 1; every api(1, ...) check compares against that user's view.
		Phone.login(1);
	}

	@Test
	public void aWordThatFillsALineExactlyWrapsWithinTheWidthAndAnIconBelowTextCountsInTheHeight() {
		// The width of exactly ten 'a' glyphs in font 257, so the 21-letter word cannot fit on one
		// line and has to be broken within that width.
		int width = 10 * FontCache.getFont(257).charWidth('a');
		TextFlow text = new TextFlow("a".repeat(21), width); // ten fill the first line exactly
		assertTrue(text.getMaxLineWidth() <= width);
		int height = text.getHeight();
		text.newLine();
		// An icon on a new line must raise the height, which proves the icon line is counted.
		text.addElement(app.Icons.formIcon.getTile(1));
		assertTrue(text.getHeight() > height);
	}

	// ---- inbox and outbox (J4)

	@Test
	public void inboxAndOutboxShowTheStoredMessagesNewestFirst() {
		// Inbox is out=0 and outbox out=1 at the server; the first page of 15 must match the
		// server's first 15 ids in order.
		assertArrayEquals(mids(api(1, "messages.get", "out", "0", "count", "15")), mids(messages(-10)));
		ScrollMenu outbox = messages(-11);
		assertArrayEquals(mids(api(1, "messages.get", "out", "1", "count", "15")), mids(outbox));
		for (Message m : shown(outbox))
			assertTrue(m.isOutgoing());
	}

	@Test
	public void theFilterDialogShowsUnreadOrFriendsMessages() {
		ScrollMenu inbox = messages(-10);
		// Row 2 of the filter dialog pairs with server filters=1 and row 3 with filters=4, as the
		// two assertions show.
		filter(inbox, 2);
		assertArrayEquals(mids(api(1, "messages.get", "out", "0", "count", "15", "filters", "1")), mids(inbox));
		for (Message m : shown(inbox))
			assertFalse(m.isRead());
		filter(inbox, 3);
		assertArrayEquals(mids(api(1, "messages.get", "out", "0", "count", "15", "filters", "4")), mids(inbox));
		for (Message m : shown(inbox))
			assertNotEquals(6, m.getSender().getUid()); // not a friend
	}

	@Test
	public void pagesFollowTheMessagesPageSize() {
		// Page size 3. The title reads first-last, a fixed 55, then the server's total. The
		// finally block restores 15 so later tests see full pages.
		Settings.setInt(15, 3);
		try {
			ScrollMenu inbox = messages(-10);
			Vector all = api(1, "messages.get", "out", "0", "count", "100");
			int total = ((Integer) all.elementAt(0)).intValue();
			assertEquals("1-3 55 " + total, inbox.getTitle());
			// SOFT_RIGHT moves to rows 4-6, SOFT_LEFT back to 1-3.
			Phone.key(Phone.SOFT_RIGHT);
			assertEquals("4-6 55 " + total, inbox.getTitle());
			// The second page must equal the server's ids at offset 3, count 3.
			assertArrayEquals(mids(api(1, "messages.get", "out", "0", "offset", "3", "count", "3")), mids(inbox));
			Phone.key(Phone.SOFT_LEFT);
			assertEquals("1-3 55 " + total, inbox.getTitle());
		} finally {
			Settings.setInt(15, 15);
		}
	}

	@Test
	public void aTapMarksAnUnreadMessageReadAndTheNextOpensTheReply() {
		// Sent by user 2 just now, so it is the newest message and must sit unread at row 0.
		int mid = sendAs(2, 1, "Are you there?");
		ScrollMenu inbox = messages(-10);
		assertEquals(0, row(inbox, mid));
		assertFalse(shown(inbox)[0].isRead());
		// The first tap only marks it read at the server (read_state 1); a second tap on the same
		// row opens the reply form.
		Phone.choose(inbox, 0);
		assertEquals(1, field(api(1, "messages.getById", "mids", "" + mid), 1, "read_state"));
		assertTrue(shown(inbox)[0].isRead());
		Phone.choose(inbox, 0);
		GroupedItemList form = Phone.waitFor(GroupedItemList.class);
		Phone.choose(form, 0);
		Phone.type("Yes, I am");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("113", Phone.waitFor(Dialog.class).toText());
		assertEquals("Yes, I am", field(api(2, "messages.get", "out", "0", "count", "1"), 1, "body"));
	}

	@Test
	public void deleteAsksFirstThenRemovesTheMessage() {
		// The message from user 3 lands at row 0 of user 1's inbox.
		int mid = sendAs(3, 1, "Delete me");
		ScrollMenu inbox = messages(-10);
		option(inbox, row(inbox, mid), 2);
		assertEquals("64?", Phone.waitFor(Dialog.class).toText());
		// Declining the confirm keeps the row. The second round confirms and removes it from the
		// list and from user 1's server inbox.
		Phone.key(Phone.SOFT_RIGHT); // no
		assertEquals(0, row(inbox, mid));
		option(inbox, row(inbox, mid), 2);
		Phone.key(Phone.SOFT_LEFT); // yes
		assertEquals(-1, row(inbox, mid));
		assertEquals(-1, indexOf(mids(api(1, "messages.get", "out", "0", "count", "100")), mid));
		assertEquals(0, indexOf(mids(api(3, "messages.get", "out", "1", "count", "1")), mid)); // the sender keeps it
	}

	// ---- dialogs and history (J5)

	@Test
	public void dialogsOpenTheHistoryOfAUserAndOfAGroupChat() {
		ScrollMenu dialogs = messages(-12);
		assertArrayEquals(mids(api(1, "messages.getDialogs", "count", "15")), mids(dialogs));
		// Precondition: the dialogs hold a chat with id 1, otherwise choose gets -1. The last such
		// row is kept.
		int chat = -1;
		for (int i = 0; i < shown(dialogs).length; i++)
			if (shown(dialogs)[i].getChatId() == 1)
				chat = i;
		Phone.choose(dialogs, chat);
		ScrollMenu history = (ScrollMenu) Phone.top();
		assertArrayEquals(mids(api(1, "messages.getHistory", "chat_id", "1", "count", "15")), mids(history));
		option(history, 0, 0); // close
		// The other of rows 0 and 1 is a user dialog, compared by that peer's uid history.
		Phone.choose(dialogs, chat == 0 ? 1 : 0);
		int peer = shown(dialogs)[chat == 0 ? 1 : 0].getSender().getUid();
		assertArrayEquals(mids(api(1, "messages.getHistory", "uid", "" + peer, "count", "15")), mids((ScrollMenu) Phone.top()));
	}

	@Test
	public void aReplyInAGroupChatGoesToTheChat() {
		ScrollMenu dialogs = messages(-12);
		// Expects exactly one dialog with chat id 1, so the top becomes that chat's history.
		for (int i = 0; i < shown(dialogs).length; i++)
			if (shown(dialogs)[i].getChatId() == 1)
				Phone.choose(dialogs, i);
		ScrollMenu history = (ScrollMenu) Phone.top();
		// Tapping a history message opens a reply form whose row 0 takes the text.
		Phone.choose(history, row(history, "Where do we meet on Saturday?"));
		Phone.choose(Phone.waitFor(GroupedItemList.class), 0);
		Phone.type("Noon suits me");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Noon suits me", shown(history)[0].getBody()); // the history reloads
		// User 3 must see the reply in the history of chat 1.
		Vector seen = api(3, "messages.getHistory", "chat_id", "1", "count", "1");
		assertEquals("Noon suits me", field(seen, 1, "body"));
		assertEquals(1, field(seen, 1, "chat_id"));
	}

	// ---- search (J6)

	@Test
	public void searchFromTheMenuOrAListAndAnEmptyQueryOpensNothing() {
		messages(-13);
		Phone.type("");
		assertTrue(Phone.top() instanceof Dialog); // still the Messages section
		// Reopens the search, since the empty query left the section dialog on top.
		messages(-13);
		Phone.type("trip");
		ScrollMenu found = (ScrollMenu) Phone.top();
		assertArrayEquals(mids(api(1, "messages.search", "q", "trip", "count", "15")), mids(found));
		assertEquals("Did you see the photos from the trip?", shown(found)[0].getBody());
		ScrollMenu inbox = messages(-10);
		// Option 5 of a list's menu opens the same search from the inbox.
		option(inbox, 0, 5);
		Phone.type("desk");
		assertEquals("Look at my desk", shown((ScrollMenu) Phone.top())[0].getBody());
	}

	// ---- compose and send (J7)

	@Test
	public void writeFromTheUserMenuWithAnUploadedPhoto() throws Exception {
		// A 4x3 black image with one white pixel at (1,1), written where the file browser's root c
		// reads.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xffffff);
		ImageIO.write(image, "png", Phone.file("file:///c/photo.png"));
		GroupedItemList form = writeTo("Look at my desk");
		Phone.choose(form, 0);
		Phone.type("My desk too");
		// Row 2 of this form opens the attachment type dialog.
		Phone.choose(form, 2);
		Phone.choose((Dialog) Phone.top(), 0); // photo
		pick("c", "photo.png");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("113", Phone.waitFor(Dialog.class).toText());
		assertEquals("My desk too", field(api(3, "messages.get", "out", "0", "count", "1"), 1, "body"));
		Hashtable photo = attachment(3, "photo");
		BufferedImage big = ImageIO.read(new ByteArrayInputStream(get((String) photo.get("src_big"))));
		// Scaled by 80, pixel (1,1) covers 80..159 on both axes, so (120,120) is white; (10,200)
		// falls in column 0, row 2 and stays black.
		assertTrue((big.getRGB(120, 120) & 0xff) > 240 && (big.getRGB(10, 200) & 0xff) < 15); // the uploaded image, scaled 80 times
	}

	@Test
	public void aSentMessageStandsInBothSidesListsAndHistories() {
		GroupedItemList form = writeTo("Please send me the report.");
		Phone.choose(form, 0);
		Phone.type("Report is on its way");
		Phone.key(Phone.SOFT_LEFT);
		// The server's newest outbox id for user 1 must head user 1's outbox, dialogs and first
		// history, and user 3's inbox, dialogs and history with uid 1.
		int mid = ((Integer) field(api(1, "messages.get", "out", "1", "count", "1"), 1, "mid")).intValue();
		assertEquals(0, indexOf(mids(messages(-11)), mid));
		ScrollMenu dialogs = messages(-12);
		assertEquals(0, row(dialogs, mid));
		Phone.choose(dialogs, 0);
		assertEquals(0, row((ScrollMenu) Phone.top(), mid));
		assertEquals(mid, field(api(3, "messages.get", "out", "0", "count", "1"), 1, "mid"));
		assertEquals(mid, field(api(3, "messages.getDialogs", "count", "1"), 1, "mid"));
		assertEquals(mid, field(api(3, "messages.getHistory", "uid", "1", "count", "1"), 1, "mid"));
	}

	@Test
	public void anUploadedDocumentIsSavedAndSent() throws Exception {
		byte[] pdf = "%PDF-1.4 stand-in".getBytes();
		Files.write(Phone.file("file:///c/report.pdf").toPath(), pdf);
		GroupedItemList form = writeTo("Look at my desk");
		Phone.choose(form, 2);
		// Row 1 of the type dialog picks a document; row 0 picks a photo.
		Phone.choose((Dialog) Phone.top(), 1); // document
		pick("c", "report.pdf");
		Phone.key(Phone.SOFT_LEFT);
		Hashtable doc = attachment(3, "doc");
		assertEquals("report.pdf", doc.get("title"));
		// The bytes must come back unchanged from the doc's url, and the doc must be user 1's
		// newest in docs.get.
		assertArrayEquals(pdf, get((String) doc.get("url")));
		assertEquals(doc.get("did"), field(api(1, "docs.get", "count", "1"), 1, "did"));
	}

	@Test
	public void sharedAttachmentsGoToAFriendPickedFromTheLists() {
		// List code 2 picks from all friends and 1 from online friends; each recipient's newest
		// inbox message must carry the shared attachment.
		recipient(share("Here it is."), 2, "Dmitry Kozlov"); // all friends
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("readme.txt", attachment(5, "doc").get("title"));
		recipient(share("Listen to this track"), 1, "Anna Smirnova"); // online friends
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Morning", attachment(2, "audio").get("title"));
	}

	@Test
	public void aGroupAsRecipientGetsTheApiErrorAndAnEmptyMessageIsNotSent() {
		// User 1's sent count before, to prove the empty message below adds none.
		int before = ((Integer) api(1, "messages.get", "out", "1").elementAt(0)).intValue();
		User group = recipient(share("Here it is."), -1, "Mystiq Club");
		assertEquals(-1, group.getUid());
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("171", Phone.waitFor(Dialog.class).toText()); // no permission
		Phone.key(Phone.SOFT_RIGHT);

		// Sending a form with no text closes it without a request: no form is left and the sent
		// count is unchanged.
		writeTo("Look at my desk");
		Phone.key(Phone.SOFT_LEFT);
		assertNull(Phone.find(GroupedItemList.class));
		assertEquals(before, ((Integer) api(1, "messages.get", "out", "1").elementAt(0)).intValue());
	}

	@Test
	public void withoutARecipientTheFormStaysAndAPickedOneStaysWhenAFileIsChosen() throws Exception {
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", Phone.file("file:///c/dot.png"));
		// Opened directly with the body Dot and no recipient.
		new AttachmentUploader("Dot", true).show(); // as a widget's "in a message" entry opens it
		GroupedItemList form = Phone.waitFor(GroupedItemList.class);
		Phone.key(Phone.SOFT_LEFT);
		// Sending without a recipient shows a dialog and keeps the same form.
		assertEquals("124...", Phone.waitFor(Dialog.class).toText());
		assertSame(form, Phone.find(GroupedItemList.class));
		DisplayManager.dismiss(Phone.top());
		recipient(form, 2, "Anna Smirnova");
		// With a recipient filled in, the attach row of this form is index 3.
		Phone.choose(form, 3);
		Phone.choose((Dialog) Phone.top(), 0); // photo
		pick("c", "dot.png");
		// Picking a file must not clear the recipient shown in row 0.
		assertTrue(form.getItem(0).toText(), form.getItem(0).toText().contains("Anna Smirnova"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Dot", field(api(2, "messages.get", "out", "0", "count", "1"), 1, "body"));
	}

	// ---- attachments and forwarded messages (J30)

	@Test
	public void aMessagesAttachmentsOpenTheirViews() {
		ScrollMenu inbox = messages(-10);
		// Option 6 lists a message's attachments; tapping the first one opens a screen driven by a
		// PhotoViewScreen.
		option(inbox, row(inbox, "Did you see the photos from the trip?"), 6);
		Phone.choose((ScrollMenu) Phone.top(), 0);
		assertTrue(Phone.field(Phone.top(), ScrollMenu.class, "listener") instanceof PhotoViewScreen);
		ScrollMenu outbox = messages(-11);
		option(outbox, row(outbox, "Listen to this track"), 6);
		ScrollMenu atts = (ScrollMenu) Phone.top();
		assertTrue(atts.getItem(0).getValue() instanceof Audio);
		Phone.choose(atts, 0);
		assertSame(atts.getItem(0).getValue(), Phone.field(Phone.top(), ScrollMenu.class, "listener")); // the track menu
	}

	@Test
	public void attachmentsKnownByKeyAreLoadedByTheirIds() {
		// Takes real ids from the server: docs and photos at index 1 after the total, audio at
		// index 0. Each key is the owner uid, an underscore and the item id.
		Hashtable doc = (Hashtable) api(1, "docs.get").elementAt(1);
		Hashtable photo = (Hashtable) api(1, "photos.getAll", "owner_id", "3").elementAt(1);
		Hashtable audio = (Hashtable) api(1, "audio.get").elementAt(0);
		new AttachmentsLoader(new Attachment[] { new Attachment("doc", "1_" + doc.get("did")), new Attachment("photo", "3_" + photo.get("pid")),
				new Attachment("audio", "1_" + audio.get("aid")) }, true).loadAll();
		Phone.settle();
		ScrollMenu list = (ScrollMenu) Phone.top();
		assertEquals(3, list.getItemCount());
		String text = list.getItem(0).toText() + list.getItem(1).toText() + list.getItem(2).toText();
		// The three row texts are joined, so the check holds whatever order the rows come in.
		assertTrue(text, text.contains((String) doc.get("title")) && text.contains((String) audio.get("title")) && text.contains((String) photo.get("src")));
	}

	@Test
	public void forwardedMessagesShowWithTheirSenders() {
		ScrollMenu inbox = messages(-10);
		int i = row(inbox, "Forwarding Pavel's answer");
		// The forwarded messages come in order with their senders, and the row text must show the
		// nested sender and body.
		Message[] fwd = shown(inbox)[i].getForwarded();
		assertEquals("Anna Smirnova", fwd[0].getSenderName());
		assertEquals("Pavel Sidorov", fwd[1].getSenderName());
		assertTrue(inbox.getItem(i).toText().contains("Pavel Sidorov"));
		assertTrue(inbox.getItem(i).toText().contains("At the park, at noon."));
	}

	// ---- helpers

	/** Opens an entry of the main menu's Messages section. */
	private static ScrollMenu messages(int code) {
		MainMenu menu = Phone.find(MainMenu.class);
		// Locks the stack while popping, so no other thread changes it between the check and the
		// dismiss.
		synchronized (DisplayManager.stack) {
			while (DisplayManager.stack.lastElement() != menu)
				DisplayManager.dismiss(DisplayManager.stack.lastElement());
		}
		// indexOfCounter finds the Messages entry by its code 0, not by its position; the section
		// dialog's counter then picks the screen.
		Phone.choose(menu, Phone.indexOfCounter(menu, 0));
		Dialog section = Phone.waitFor(Dialog.class);
		Phone.choose(section, Phone.indexOfCounter(section, code));
		return (ScrollMenu) Phone.top();
	}

	/** The compose form from the user menu of the inbox message's sender. */
	private static GroupedItemList writeTo(String body) {
		ScrollMenu inbox = messages(-10);
		// Option 4 on the message opens its sender's user menu, where entry 0 opens the compose
		// form.
		option(inbox, row(inbox, body), 4);
		Dialog user = Phone.waitFor(Dialog.class);
		Phone.choose(user, Phone.indexOfCounter(user, 0));
		return Phone.waitFor(GroupedItemList.class);
	}

	/** The compose form for the first attachment of an outbox message, through its "send in a message" entry. */
	private static GroupedItemList share(String body) {
		ScrollMenu outbox = messages(-11);
		// Option 6 lists the attachments, row 0 opens that attachment's menu, and its entry 4
		// opens the compose form.
		option(outbox, row(outbox, body), 6);
		Phone.choose((ScrollMenu) Phone.top(), 0);
		Dialog menu = Phone.waitFor(Dialog.class);
		Phone.choose(menu, Phone.indexOfCounter(menu, 4));
		return Phone.waitFor(GroupedItemList.class);
	}

	/** Picks the named recipient from the form's recipient lists (1 online, 2 all friends, -1 groups). */
	private static User recipient(GroupedItemList form, int list, String name) {
		Phone.choose(form, 0);
		Dialog picker = Phone.waitFor(Dialog.class);
		Phone.choose(picker, Phone.indexOfCounter(picker, list));
		ScrollMenu users = (ScrollMenu) Phone.top();
		int i = 0;
		// A name that is not listed runs the loop past the last row.
		while (!name.equals(((User) users.getItem(i).getValue()).getName()))
			i++;
		User user = (User) users.getItem(i).getValue();
		Phone.choose(users, i);
		// Picking a user must return to the same form.
		assertSame(form, Phone.top());
		return user;
	}

	/** The payload of the attachment of the newest message in the user's inbox. */
	private static Hashtable attachment(int uid, String type) {
		// Index 1 is the newest message, after the total at 0.
		return (Hashtable) ((Hashtable) field(api(uid, "messages.get", "out", "0", "count", "1"), 1, "attachment")).get(type);
	}

	private static void option(ScrollMenu list, int index, int code) {
		list.setSelectedIndex(index, true);
		Phone.key(Phone.STAR);
		// waitFor lets the options pane appear before its row is chosen by code.
		ScrollPane options = Phone.waitFor(ScrollPane.class);
		Phone.choose(options, Phone.indexOfCounter(options, code));
	}

	/** Picks the filter dialog's row (1 all, 2 unread, 3 from friends) and closes it. */
	private static void filter(ScrollMenu list, int row) {
		// Option 7 opens the filter form; SOFT_RIGHT closes it and the list shows the filtered
		// messages.
		option(list, 0, 7);
		Phone.choose(Phone.waitFor(GroupedItemList.class), row);
		Phone.key(Phone.SOFT_RIGHT);
	}

	/** Walks the file browser through the named entries. */
	private static void pick(String... names) {
		for (String name : names) {
			// The browser may still be filling its list, so each name is waited for before it is
			// tapped.
			Phone.waitUntil(name, () -> Phone.top() instanceof SimpleItemList && entry(name) >= 0);
			Phone.choose((ScrollMenu) Phone.top(), entry(name));
		}
	}

	private static int entry(String name) {
		// Entries match by value, not by shown text; cells holds them in flat order.
		Component[] items = (Component[]) Phone.field(Phone.top(), SimpleItemList.class, "cells");
		for (int i = 0; i < items.length; i++)
			if (name.equals(items[i].getValue()))
				return i;
		return -1;
	}

	private static Message[] shown(ScrollMenu list) {
		Message[] out = new Message[list.getItemCount()];
		for (int i = 0; i < out.length; i++)
			out[i] = (Message) list.getItem(i).getValue();
		return out;
	}

	private static int[] mids(ScrollMenu list) {
		Message[] m = shown(list);
		int[] out = new int[m.length];
		for (int i = 0; i < m.length; i++)
			out[i] = m[i].getMessageId();
		return out;
	}

	private static int[] mids(Vector reply) {
		// Index 0 is the total, so a reply of [5, m1, m2] gives two ids.
		int n = reply.size() - 1;
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = ((Integer) ((Hashtable) reply.elementAt(i + 1)).get("mid")).intValue();
		return out;
	}

	private static int row(ScrollMenu list, int mid) {
		return indexOf(mids(list), mid);
	}

	private static int row(ScrollMenu list, String body) {
		Message[] m = shown(list);
		for (int i = 0; i < m.length; i++)
			if (body.equals(m[i].getBody()))
				return i;
		// Fails at once instead of returning -1 as the mid-based row does.
		throw new AssertionError("no message " + body);
	}

	private static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return i;
		return -1;
	}

	/** An API method's response as the stand-in gives it to the user. */
	private static Vector api(int uid, String method, String... kv) {
		// Returns the response field as a Vector; sendAs parses its own reply because
		// messages.send answers with a single Integer.
		return (Vector) ((Hashtable) Json.parse(Phone.server.call(uid, method, kv).getBytes(java.nio.charset.StandardCharsets.UTF_8))).get("response");
	}

	private static Object field(Vector reply, int i, String key) {
		return ((Hashtable) reply.elementAt(i)).get(key);
	}

	private static int sendAs(int from, int to, String text) {
		// The response is the new message's id.
		return ((Integer) ((Hashtable) Json.parse(Phone.server.call(from, "messages.send", "uid", "" + to, "message", text).getBytes())).get("response")).intValue();
	}

	private static byte[] get(String url) throws Exception {
		// Uses default proxy settings, unlike MediaSteps.get, which forces NO_PROXY.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
