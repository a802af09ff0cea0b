package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;
import static unnamed.WallTest.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.MainMenu;
import app.Settings;

/** News feed (Poster over NewsfeedRequest) with its gallery, and tracked news (Poster over NewsRequest "mq_fav_news"). */
public class NewsTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	@Before
	public void off() {
		// Test order is not fixed, so a value of true left by setting22TracksOwnPostsAndComments
		// would otherwise add tracked entries while other tests post.
		Settings.setBool(22, false);
	}

	static ScrollMenu news(int code) {
		// choose() waits until the given menu is on top, so any screen a previous step left open
		// must be closed first, or it times out.
		unwind();
		MainMenu m = Phone.find(MainMenu.class);
		// The entry is located by its action code, so adding or reordering main menu items does
		// not break this.
		Phone.choose(m, Phone.indexOfCounter(m, 4));
		pick(code);
		return (ScrollMenu) Phone.top();
	}

	/** The row as drawn, with the (+n) marks. */
	static String drawn(ScrollMenu list, String text) {
		// Unlike shown(), this returns the TextFlow's own title, which carries the (+n) counter
		// marks the tracked list draws.
		return ((TextFlow) list.getItem(row(list, text))).getOwnTitle();
	}

	@Test
	public void feedPostsOpenTheGroupWall() {
		ScrollMenu feed = news(-20);
		assertEquals("24", feed.getTitle());
		assertTrue(shown(feed, row(feed, "Back from the trip")).startsWith("Anna Smirnova"));
		post(feed, "Welcome to the Mystiq Club");
		pick(4); // the group's menu
		pick(3); // its wall
		ScrollMenu club = (ScrollMenu) Phone.top();
		assertEquals("1-2 55 2", club.getTitle());
		assertTrue(shown(club, row(club, "Welcome to the Mystiq Club")).startsWith("Mystiq Club"));
		assertTrue(shown(club, row(club, "Hi all")).startsWith("Anna Smirnova"));
	}

	@Test
	public void photoFeedsAndGallery() {
		ScrollMenu tags = news(-23);
		assertTrue(drawn(tags, "Pavel Sidorov").endsWith("Pavel Sidorov 42 2 41"));
		ScrollMenu photos = news(-22);
		Phone.choose(photos, row(photos, "Anna Smirnova 40 3 41"));
		SimpleItemList gallery = (SimpleItemList) Phone.top();
		assertEquals(3, ((Component[]) Phone.field(gallery, SimpleItemList.class, "cells")).length);
		Phone.choose(gallery, 0);
		assertTrue(Phone.field(Phone.top(), BasePanel.class, "commandListener") instanceof PhotoViewScreen);
	}

	@Test
	public void trackedPostShowsNewLikesAndComments() {
		ScrollMenu wall = wall();
		post(wall, "Hello from Mystiq");
		pick(6); // s177 track
		int id = postId(1, "Hello from Mystiq");
		assertTrue(Storage.exists("news/1_" + id));
		Phone.server.call(4, "wall.addLike", "owner_id", "1", "post_id", "" + id);
		Phone.server.call(5, "wall.addComment", "owner_id", "1", "post_id", "" + id, "text", "Hi");

		ScrollMenu tracked = news(-24);
		// The first load after a like and a comment marks each counter with (+1). The message
		// argument prints the drawn row if the assertion fails.
		assertTrue(drawn(tracked, "Hello from Mystiq"), drawn(tracked, "Hello from Mystiq").endsWith("3(+1)3(+1)"));
		// Loading the list again drops the marks, because the first load recorded the new counts
		// as seen.
		tracked = news(-24);
		assertTrue(drawn(tracked, "Hello from Mystiq").endsWith("33"));

		tracked.setSelectedIndex(row(tracked, "Hello from Mystiq"), true);
		// STAR opens the options menu for the selected row.
		Phone.key(Phone.STAR);
		pick(3); // s12: untrack
		assertEquals(-1, row(tracked, "Hello from Mystiq"));
		assertFalse(Storage.exists("news/1_" + id));

		post(wall(), "Nice song"); // a tracked post deleted meanwhile leaves the store when the list loads
		pick(6);
		id = postId(1, "Nice song");
		// The post is deleted on the server only, so the list load is the only thing that can
		// remove its stored entry.
		api("wall.delete", "owner_id", "1", "post_id", "" + id);
		assertEquals(-1, row(news(-24), "Nice song"));
		assertFalse(Storage.exists("news/1_" + id));
	}

	@Test
	public void setting22TracksOwnPostsAndComments() {
		Settings.setBool(22, true);
		ScrollMenu wall = wall();
		// SOFT_LEFT sends the composed post, which becomes tracked only because setting 22 is on.
		compose("Tracked post");
		Phone.key(Phone.SOFT_LEFT);
		post(wall, "Happy birthday");
		pick(2);
		Phone.key(Phone.STAR);
		pick(1);
		Phone.type("Thanks again");

		ScrollMenu tracked = news(-24);
		assertTrue(row(tracked, "Tracked post") >= 0);
		// The comment typed on another user's post tracks that post too, and its counter shows the
		// new comment.
		assertTrue(drawn(tracked, "Happy birthday").endsWith("12(+1)"));
	}

	/** Untracking an id that begins the first entry's id (as the menu's s12 and a deleted post do) keeps that entry. */
	@Test
	public void untrackingAPrefixOfTheFirstIdKeepsTheIndex() {
		byte[] ids = Storage.read("news/ids");
		Storage.write("news/ids", new byte[0]);
		try {
			// Worked case: the index holds "1_12," then "1_1,". Removing "1_1" must take out only
			// its own entry, even though "1_1" is also the start of "1_12".
			Poster.saveNewsItemById("", "1_12");
			Poster.saveNewsItemById("", "1_1");
			Poster.markNewsRead("1_1");
			assertEquals("1_12,", new String(Storage.read("news/ids")));
		} finally {
			// Untracks the test id and puts back the saved index, or deletes it if there was none,
			// so later tests find the store as before.
			Poster.markNewsRead("1_12");
			if (ids == null)
				Storage.delete("news/ids");
			else
				Storage.write("news/ids", ids);
		}
	}
}
