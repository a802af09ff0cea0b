/*
 * Drives the app's wall screens through the Phone helper as logged-in user 1, then checks both
 * what the screens show and what the server stores, using api(). Each test starts from wall(),
 * which first unwinds to the main menu. From there it moves by key presses, menu picks and typed
 * text. The tests share one login and one server, and some of them change its data. The @After
 * hook puts back the two settings that some tests lower.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.MainMenu;
import app.Settings;

/** Wall (WallScreen over NewsRequest), its posts' menus, comments (CommentListScreen) and polls (PollVoteScreen). */
public class WallTest {
	/**
	 * Runs once for the whole class; api() also sends every call as user 1, so both sides act as
	 * the same account.
	 */
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	/** Closes what is shown over the main menu. */
	static void unwind() {
		// Dismisses whatever is on top until the main menu is uppermost, whatever the previous
		// test left open.
		while (!(Phone.top() instanceof MainMenu))
			DisplayManager.dismiss(Phone.top());
	}

	@After
	public void pages() {
		// Both settings go back to 25 after each test, so a test that lowers one does not leave
		// the lowered value to the tests that follow.
		Settings.setInt(17, 25);
		Settings.setInt(20, 25);
	}

	static ScrollMenu wall() {
		// Unwinding first makes the main menu the starting point, so the entry choice below hits
		// the same item every time.
		unwind();
		MainMenu m = Phone.find(MainMenu.class);
		Phone.choose(m, Phone.indexOfCounter(m, 1));
		return (ScrollMenu) Phone.top();
	}


	/** The row whose text (a post's or comment's plain text) holds the text, or -1. */
	static int row(ScrollMenu list, String text) {
		// The first row containing the text wins, so a short text matches any row that holds it.
		for (int i = 0; i < list.getItemCount(); i++)
			if (shown(list, i).contains(text))
				return i;
		return -1;
	}

	static String shown(ScrollMenu list, int i) {
		return list.getItem(i).toText();
	}

	/** Opens the menu of the post showing the text. */
	static void post(ScrollMenu list, String text) {
		int i = row(list, text);
		// Fails with the searched text as its message rather than choosing row -1.
		assertTrue(text, i >= 0);
		Phone.choose(list, i);
	}

	static String api(String method, String... kv) {
		return Phone.server.call(1, method, kv);
	}

	@Test
	public void aPostWithoutText() {
		// A reply entry built by hand without a "text" key, to check that a post with no text
		// still parses and renders.
		java.util.Hashtable post = new java.util.Hashtable();
		post.put("id", 7);
		post.put("to_id", 1);
		post.put("from_id", 1);
		java.util.Vector reply = new java.util.Vector();
		reply.addElement(post);
		WallPost p = WallPost.fromVector(reply)[0]; // as NewsRequest reads a wall reply
		assertNotNull(p.buildView(100));
		// Line index 2 of the post's plain text must be empty, not missing and not "null".
		assertEquals("", p.toText().split("\n")[2]);
	}

	@Test
	public void ownWallPagesAndFilters() {
		Settings.setInt(20, 3);
		// Keeps the first run of digits in the reply. With count 0 the server's page() returns
		// only the total, so a total of 12 gives "12".
		String total = api("wall.get", "owner_id", "1", "count", "0").replaceAll("\\D*(\\d+).*", "$1");
		ScrollMenu wall = wall();
		// The title holds the shown range, a fixed 55 and the total. With three rows per page, the
		// next page reads 4-6.
		assertEquals("1-3 55 " + total, wall.getTitle());
		assertEquals(3, wall.getItemCount());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("4-6 55 " + total, wall.getTitle());
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("1-3 55 " + total, wall.getTitle());

		Phone.key(Phone.STAR);
		pick(4);
		GroupedItemList filter = (GroupedItemList) Phone.top();
		// After this filter is applied, only one post is left, and SOFT_RIGHT returns to the same
		// wall object rather than a new screen.
		Phone.choose(filter, 3); // s182: others
		Phone.key(Phone.SOFT_RIGHT);
		assertSame(wall, Phone.top());
		assertEquals("1-1 55 1", wall.getTitle());
		assertTrue(shown(wall, 0), shown(wall, 0).startsWith("Anna Smirnova"));
	}

	@Test
	public void writePostWithPhotoThenDelete() throws Exception {
		File png = Phone.file("file:///c/sea.png");
		// A 40x30 image is written to the path Phone.file maps this URL to, so the file browser
		// can list it under root "c".
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		ScrollMenu wall = wall();
		GroupedItemList form = compose("At the sea");
		Phone.choose(form, form.getItemCount() - 1);
		SimpleItemList browser = Phone.waitFor(SimpleItemList.class);
		// The browser fills in the background. The test waits first for the roots, then for the
		// directory listing, before choosing.
		Phone.waitUntil("roots", () -> browser.getItemCount() > 0);
		Phone.choose(browser, name(browser, "c"));
		Phone.waitUntil("files", () -> name(browser, "sea.png") >= 0);
		Phone.choose(browser, name(browser, "sea.png"));
		assertSame(form, Phone.top());
		Phone.key(Phone.SOFT_LEFT);
		assertSame(wall, Phone.top());
		assertTrue(shown(wall, 0), shown(wall, 0).startsWith("Ivan Petrov") && shown(wall, 0).contains("At the sea\n[photo]"));
		String stored = api("wall.get", "owner_id", "1", "count", "1");
		// The stored post keeps its text and an attachment whose album id is -7, the album the
		// server's saveWallPhoto assigns to wall photos.
		assertTrue(stored, stored.contains("\"text\":\"At the sea\"") && stored.contains("\"aid\":\"-7\""));

		// The new post is newest, so it is row 0. It is selected before the options open, so that
		// pick(3) acts on it.
		wall.setSelectedIndex(0, true);
		Phone.key(Phone.STAR);
		pick(3);
		Phone.key(Phone.SOFT_LEFT); // confirm s64?
		assertEquals(-1, row(wall, "At the sea"));
		// Checked on the server as well, not only on the screen.
		assertFalse(api("wall.get", "owner_id", "1").contains("At the sea"));
	}

	/** Opens the wall's post form (options, write) and types the text. */
	static GroupedItemList compose(String text) {
		Phone.key(Phone.STAR);
		pick(2);
		GroupedItemList form = (GroupedItemList) Phone.top();
		// Row 0 is the text field that Phone.type fills. The caller then chooses the form's last
		// row to attach a file.
		Phone.choose(form, 0);
		Phone.type(text);
		return form;
	}

	static int name(SimpleItemList browser, String label) {
		// Reads the browser's private "cells" field, which can be null until the listing arrives.
		// A cell matches only when its value equals the label exactly.
		Component[] items = (Component[]) Phone.field(browser, SimpleItemList.class, "cells");
		for (int i = 0; items != null && i < items.length; i++)
			if (label.equals(items[i].getValue()))
				return i;
		return -1;
	}

	@Test
	public void likeWithPublishLikersAuthorWallAndAttachment() {
		ScrollMenu wall = wall();
		post(wall, "Happy birthday");
		pick(4); // author: Anna's menu
		pick(3); // her wall
		ScrollMenu anna = (ScrollMenu) Phone.top();
		assertNotSame(wall, anna);
		post(anna, "See you tomorrow"); // Pavel's post on Anna's wall: can be published
		pick(0);
		Phone.key(Phone.SOFT_LEFT); // s68? yes: publish
		assertSame(anna, Phone.top());
		assertTrue(shown(anna, row(anna, "See you tomorrow")).endsWith("[33: 1][32: 0]"));
		// Publishing adds a copy to user 1's wall that points at the liked post's author through
		// copy_owner_id.
		assertTrue(api("wall.get", "owner_id", "1", "count", "1").contains("\"copy_owner_id\":3"));

		post(anna, "See you tomorrow");
		pick(5);
		ScrollMenu likers = (ScrollMenu) Phone.top();
		assertEquals("1-1 55 1", likers.getTitle());
		assertEquals("Ivan Petrov", likers.getItem(0).toText());
		Phone.key(-11);
		Phone.key(-11);

		post(anna, "See you tomorrow");
		pick(1);
		assertTrue(shown(anna, row(anna, "See you tomorrow")).endsWith("[33: 0][32: 0]"));
		// The post id for the server check is found by text on owner 2's wall.
		assertTrue(api("likes.getList", "type", "post", "owner_id", "2", "item_id", "" + postId(2, "See you tomorrow")).contains("\"count\":0"));

		post(anna, "Back from the trip");
		pick(3); // s35: its photo
		// The attachment opened a photo viewer: the panel's command listener is a PhotoViewScreen.
		assertTrue(Phone.field(Phone.top(), BasePanel.class, "commandListener") instanceof PhotoViewScreen);
	}

	static int postId(int owner, String text) {
		String all = api("wall.get", "owner_id", "" + owner, "count", "100");
		// The lazy [^{]*? cannot cross into another object, so each id pairs only with the text of
		// its own post. The text goes into the pattern unescaped, so it must not hold regex
		// metacharacters.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"id\":(\\d+),[^{]*?\"text\":\"" + text).matcher(all);
		assertTrue(all, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void pollAttachmentVoteAndUnvote() {
		ScrollMenu wall = wall();
		post(wall, "Where shall we go");
		pick(3);
		GroupedItemList poll = (GroupedItemList) Phone.top();
		assertEquals("[1] To the mountains", poll.getItem(2).toText());
		Phone.choose(poll, 2);
		Phone.key(Phone.STAR);
		pick(3); // s79 vote
		// The bracketed count of the first answer goes from 1 to 2 after voting and back to 1
		// after unvoting.
		assertEquals("[2] To the mountains", poll.getItem(2).toText());
		assertTrue(api("polls.getById", "poll_id", "" + pollId()).contains("\"answer_id\":" + answer("To the mountains")));
		Phone.key(Phone.STAR);
		pick(2); // s80 unvote
		assertEquals("[1] To the mountains", poll.getItem(2).toText());
		// After unvoting, the server reports answer_id 0, its default when the user has no vote.
		assertTrue(api("polls.getById", "poll_id", "" + pollId()).contains("\"answer_id\":0"));
	}

	static String pollId() {
		// (?s) lets .* span lines, and the greedy prefix keeps the last poll_id in the reply. With
		// no match, the whole reply comes back unchanged.
		return api("wall.get", "owner_id", "1", "count", "100").replaceAll("(?s).*\"poll_id\":(\\d+).*", "$1");
	}

	static String answer(String text) {
		return api("polls.getById", "poll_id", pollId()).replaceAll("(?s).*\"id\":(\\d+),\"text\":\"" + text + ".*", "$1");
	}

	@Test
	public void commentsReadAddPageDeleteAndEmpty() {
		// Lowered for this test only; the @After hook restores it.
		Settings.setInt(17, 2);
		ScrollMenu wall = wall();
		post(wall, "Hello from Mystiq");
		pick(2);
		ScrollMenu comments = (ScrollMenu) Phone.top();
		assertEquals("1-2 55 2", comments.getTitle());
		assertTrue(shown(comments, 0).startsWith("Anna Smirnova") && shown(comments, 0).endsWith("Nice!"));

		Phone.key(Phone.STAR);
		pick(1);
		// Typing an empty comment leaves the total at 2, so nothing reached the server.
		Phone.type(""); // an empty comment is not sent
		assertEquals("1-2 55 2", comments.getTitle());
		Phone.key(Phone.STAR);
		pick(1);
		Phone.type("See you there");
		// The new comment raises the total to 3, but the view stays on page 1. SOFT_RIGHT then
		// shows page 2 with that comment alone.
		assertEquals("1-2 55 3", comments.getTitle());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("3-3 55 3", comments.getTitle());
		assertTrue(shown(comments, 0).startsWith("Ivan Petrov") && shown(comments, 0).endsWith("See you there"));

		Phone.key(Phone.STAR);
		pick(2);
		Phone.key(Phone.SOFT_LEFT); // confirm s64?
		assertEquals("1-2 55 2", comments.getTitle());
		// Confirms the deletion on the server through an execute script that calls
		// wall.getComments for the same post.
		assertFalse(api("execute", "code", "return API.wall.getComments({\"owner_id\":1,\"post_id\":" + postId(1, "Hello from Mystiq") + "});").contains("See you there"));
	}
}
