/*
 * Drives the client through Phone key presses and screen choices, then compares what the screens
 * show with what the server returns for user 1. Every test starts from the main menu (home) and
 * leaves settings 13, 19 and 22 reset afterwards, so no test depends on the order they run in.
 * Paged screens carry titles of the form "first-last 55 total": with setting 13 at 1, two groups
 * give "1-1 55 2" and then "2-2 55 2". Some checks bypass the screens and feed replies straight
 * into UserProfile and FriendActionListener.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.MainMenu;
import app.Settings;

/** Profiles (ProfileInfoForm), status, groups (CachedListRequest), likers (LikesRequest) and adding friends. */
public class UsersTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	/**
	 * Dismisses screens until MainMenu is on top, whatever the last test left open.
	 */
	@Before
	public void home() {
		while (!(Phone.top() instanceof MainMenu))
			DisplayManager.dismiss(Phone.top());
	}

	/**
	 * Puts back the three settings the tests here change, whether or not the test passed.
	 */
	@After
	public void settings() {
		Settings.setInt(13, 25);
		Settings.setInt(19, 6);
		Settings.setBool(22, false);
	}

	/**
	 * The code is the counter stored on a main menu item, not a row index; indexOfCounter maps it
	 * to the row that gets chosen.
	 */
	static void section(int code) {
		MainMenu m = Phone.find(MainMenu.class);
		Phone.choose(m, Phone.indexOfCounter(m, code));
	}

	/** The rows a screen shows, as text. */
	static Vector rows(ScrollMenu s) {
		Vector v = new Vector();
		for (int i = 0; i < s.getItemCount(); i++)
			v.addElement(s.getItem(i).toText());
		return v;
	}

	/**
	 * Raw JSON from the server, called as user 1, used to check what the screens show.
	 */
	static String api(String method, String... kv) {
		return Phone.server.call(1, method, kv);
	}

	@Test
	public void aUsersProfileWithItsPhotos() {
		FriendsTest.userMenu(FriendsTest.friends(-30), 2);
		Phone.pick(1);
		ProfileInfoForm p = Phone.waitFor(ProfileInfoForm.class);
		assertEquals("Anna Smirnova", p.getTitle());
		Vector rows = rows(p);
		assertTrue(rows.elementAt(0).toString().endsWith("/img/u2_100x100.png"));
		assertEquals(java.util.Arrays.asList("36", "57: On holiday", "58: 63", "59: 3.9.1988", "60: Saint Petersburg, Russia",
				"193: Saint Petersburg State University'2010, Faculty of Physics", "61: +7 900 000-00-02"), rows.subList(1, rows.size()));
		Phone.choose(p, 0); // the photo: her profile photos
		// An empty page shows "0-0 55 0": no first row, no last row, total 0.
		assertEquals("0-0 55 0", Phone.top().getTitle());

		home();
		FriendsTest.userMenu(FriendsTest.friends(-30), 3); // no education, no status, offline
		Phone.pick(1);
		Vector rows3 = rows(Phone.waitFor(ProfileInfoForm.class));
		// The third user lacks education and status, so only four rows follow the photo.
		assertEquals(java.util.Arrays.asList("58: 62", "59: 21.1.1983", "60: Kiev, Ukraine", "61: +7 900 000-00-03"), rows3.subList(1, rows3.size()));
	}

	@Test
	public void aProfileWithoutCityCountryOrUniversityName() {
		Hashtable user = new Hashtable();
		user.put("faculty_name", "Faculty of Physics");
		user.put("graduation", "2010");
		Vector users = new Vector(), reply = new Vector();
		users.addElement(user);
		reply.addElement(users); // [[user], countries, cities, status] as ProfileInfoForm gets it: no city or country, []
		reply.addElement(new Vector());
		reply.addElement(new Vector());
		reply.addElement(new Hashtable());
		// UserProfile reads [users, countries, cities, status]. With empty lists the location is
		// null, and education starts at the apostrophe and year because there is no university
		// name.
		UserProfile profile = new UserProfile(reply);
		assertNull(profile.getLocation());
		assertEquals("'2010, Faculty of Physics", profile.getEducation());
	}

	@Test
	public void ownProfilePhotoChangesThroughTheUpload() throws Exception {
		java.io.File f = Phone.file("file:///c/me.png");
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), getClass().getResourceAsStream("/m_null.png").readAllBytes());
		section(19);
		Phone.pick(-71);
		ProfileInfoForm p = Phone.waitFor(ProfileInfoForm.class);
		assertEquals("194", p.getItem(1).toText());
		Phone.choose(p, 1); // change photo: the file browser picks the file
		SimpleItemList browser = (SimpleItemList) Phone.top();
		// The browser fills its cells asynchronously, so each choice first waits until the wanted
		// name is listed.
		Phone.waitUntil("roots", () -> file(browser, "c") >= 0);
		Phone.choose(browser, file(browser, "c"));
		Phone.waitUntil("files", () -> file(browser, "me.png") >= 0);
		Phone.choose(browser, file(browser, "me.png"));
		assertEquals("113", Phone.top().toText());
		String photo = api("getProfiles", "uids", "1", "fields", "photo_medium").replaceAll(".*\"photo_medium\":\"([^\"]*)\".*", "$1");
		// The server gives the uploaded photo a new ph<digits>_100x100 name.
		assertTrue(photo.matches(".*/img/ph\\d+_100x100.png"));

		DisplayManager.dismiss(Phone.top());
		Phone.key(Phone.SOFT_LEFT); // refresh
		assertEquals(photo, p.getItem(0).toText());
		Phone.choose(p, 0);
		assertEquals("1-3 55 3", Phone.top().getTitle()); // two seeded profile photos and the new one
	}

	/**
	 * Reads the browser's cells array by reflection. It returns the index of the first cell whose
	 * value equals name, or -1 while the array is null or holds no such cell.
	 */
	static int file(SimpleItemList browser, String name) {
		Component[] items = (Component[]) Phone.field(browser, SimpleItemList.class, "cells");
		for (int i = 0; items != null && i < items.length; i++)
			if (name.equals(items[i].getValue()))
				return i;
		return -1;
	}

	@Test
	public void statusViewEditAndAlsoPostToTheWall() {
		// Wall total before the edits, so the status-only save can be shown to add no post.
		int posts = wallTotal();
		section(19);
		Phone.pick(-70);
		assertEquals("Testing the phone client", Phone.find(javax.microedition.lcdui.TextBox.class).getString());
		Phone.type("Out for lunch");
		// The confirm asks whether to post to the wall too; the right soft key answers no.
		assertEquals("68?", Phone.top().toText());
		Phone.key(Phone.SOFT_RIGHT); // no: the status only
		assertEquals("{\"response\":{\"text\":\"Out for lunch\"}}", api("status.get"));
		assertEquals(posts, wallTotal());

		Settings.setBool(22, true);
		Phone.pick(-70);
		Phone.type("Back again");
		Phone.key(Phone.SOFT_LEFT); // yes: also on the wall, tracked by setting 22
		assertEquals("{\"response\":{\"text\":\"Back again\"}}", api("status.get"));
		assertEquals(posts + 1, wallTotal());
		// The lazy match takes the first id, the greedy one the last text, giving "id text", e.g.
		// "12 Back again".
		String post = api("wall.get", "count", "1").replaceAll(".*?\"id\":(\\d+).*\"text\":\"([^\"]*)\".*", "$1 $2");
		assertEquals("Back again", post.substring(post.indexOf(' ') + 1));
		// The client records the new post's owner_id key followed by a comma in the news/ids
		// record.
		assertTrue(new String(Storage.read("news/ids")).contains("1_" + post.substring(0, post.indexOf(' ')) + ","));

		Phone.pick(-70);
		Phone.type(""); // empty: cleared at once
		assertEquals("{\"response\":{\"text\":\"\"}}", api("status.get"));
	}

	/**
	 * wall.get's response array starts with the total count, which the regex keeps.
	 */
	static int wallTotal() {
		return Integer.parseInt(api("wall.get", "count", "1").replaceAll("^\\{\"response\":\\[(\\d+).*", "$1"));
	}

	@Test
	public void ownAndAUsersGroupsPagedWithTheGroupMenu() {
		// One group per page, so the two groups need two pages.
		Settings.setInt(13, 1);
		section(17);
		ScrollMenu groups = (ScrollMenu) Phone.top();
		assertEquals("1-1 55 2", groups.getTitle());
		assertEquals(java.util.Arrays.asList("Mystiq Club"), rows(groups));
		Phone.key(Phone.SOFT_RIGHT); // the page of the cached gids
		assertEquals("2-2 55 2", groups.getTitle());
		assertEquals(java.util.Arrays.asList("Java ME Developers"), rows(groups));
		Phone.choose(groups, 0);
		assertEquals(FriendsTest.of(3, 6, 11, 9), FriendsTest.codes((ScrollMenu) Phone.top())); // wall, audio, documents, pin
		Phone.pick(11);
		assertTrue(rows((ScrollMenu) Phone.top()).toString().contains("midp-guide.txt"));
		while (Phone.top() != groups)
			DisplayManager.dismiss(Phone.top());
		// Back to the first page, so row 0 is again the group whose wall holds the welcome post.
		Phone.key(Phone.SOFT_LEFT);
		Phone.choose(groups, 0);
		Phone.pick(3);
		assertTrue(rows((ScrollMenu) Phone.top()).toString().contains("Welcome to the Mystiq Club!"));
		DisplayManager.dismiss(Phone.top());
		Phone.pick(6);
		Phone.pick(-20);
		assertTrue(rows((ScrollMenu) Phone.top()).toString().contains("Mystiq Club - Anthem"));

		home();
		// Page size 25 again so both of the friend's groups show on one page.
		Settings.setInt(13, 25);
		FriendsTest.userMenu(FriendsTest.friends(-30), 2);
		Phone.pick(8);
		assertEquals(java.util.Arrays.asList("Mystiq Club", "Photo Club"), rows((ScrollMenu) Phone.top()));
	}

	@Test
	public void aReloadWhileTheGroupIdsAreOnTheirWayLoadsThePageOnce() {
		Settings.setInt(13, 1);
		section(17);
		ScrollMenu groups = (ScrollMenu) Phone.top();
		PagedListController pages = (PagedListController) Phone.field(groups, BasePanel.class, "commandListener");
		Phone.stalled(() -> {
			pages.reload();
			pages.reload(); // a refresh or an action's reply while the first reload's gids are on their way
		});
		// Whatever the timing, the page must come out once: one row, no duplicate, no alert.
		assertSame(groups, Phone.top()); // no alert
		assertEquals(java.util.Arrays.asList("Mystiq Club"), rows(groups));
	}

	@Test
	public void whoLikedAPhotoPageBySetting13() {
		Settings.setInt(13, 1);
		// Setting 19 is the count the all-photos grid requests, large enough here to include "At
		// the beach".
		Settings.setInt(19, 20);
		section(3);
		Phone.pick(-40);
		SimpleItemList grid = (SimpleItemList) Phone.top();
		Component[] items = (Component[]) Phone.field(grid, SimpleItemList.class, "cells");
		int i = 0;
		// Finds the grid cell by the photo's text.
		while (!"At the beach".equals(((Photo) items[i].getValue()).getText()))
			i++;
		Phone.choose(grid, i);
		Phone.pick(0);
		ScrollMenu view = (ScrollMenu) Phone.top();
		i = 0;
		// The likes row is the first row whose value is a Vector.
		while (!(view.getItem(i).getValue() instanceof Vector))
			i++;
		Phone.choose(view, i);
		Phone.pick(2);
		ScrollMenu likers = (ScrollMenu) Phone.top();
		// Two likers, one per page: uid 3 first, then uid 2.
		assertEquals("1-1 55 2", likers.getTitle());
		assertEquals(FriendsTest.of(3), FriendsTest.uids(likers));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("2-2 55 2", likers.getTitle());
		assertEquals(FriendsTest.of(2), FriendsTest.uids(likers));
	}

	@Test
	public void addAFriendShowsTheAlertOfTheOkCode() {
		FriendsTest.userMenu(FriendsTest.friends(-30), 2);
		Phone.pick(2);
		Phone.pick(-10);
		ScrollMenu annas = (ScrollMenu) Phone.top();
		FriendsTest.option(annas, 4, 3); // Olga asked to be friends: accepted
		assertEquals("144", Phone.top().toText());
		DisplayManager.dismiss(Phone.top());
		FriendsTest.option(annas, 4, 3); // now a friend already
		assertEquals("146", Phone.top().toText());
		DisplayManager.dismiss(Phone.top());

		FriendActionListener alerts = new FriendActionListener(null);
		// Replies fed straight to the listener: ok codes 2, 1, 4 and -3 raise alerts 144 to 147 in
		// that order, while 0 and 3 raise none.
		int[] codes = { 2, 1, 4, -3, 0, 3 };
		for (int j = 0; j < codes.length; j++) {
			Hashtable reply = new Hashtable();
			reply.put("ok", new Integer(codes[j]));
			alerts.onResult(null, reply);
			Phone.settle();
			if (j < 4) {
				assertEquals(String.valueOf(144 + j), Phone.top().toText());
				DisplayManager.dismiss(Phone.top());
			}
			assertSame(annas, Phone.top()); // other codes: no alert
		}
	}
}
