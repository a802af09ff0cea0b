package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.MainMenu;
import app.Settings;

/** Friend lists (UserListScreen over FriendsListRequest), their actions and search, the user menu and quick access. */
public class FriendsTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
		Updater.checkUpdates(); // as its timer does: the requests entry needs the counter
		// The requests entry is only usable once this counter reaches 2.
		Phone.waitUntil("requests counted", () -> MainMenu.friendsItem.getCounterValue() == 2);
	}

	@Before
	public void home() {
		// Each test starts from the main menu, dismissing screens until it is on top.
		while (!(Phone.top() instanceof MainMenu))
			DisplayManager.dismiss(Phone.top());
	}

	@After
	public void pages() {
		// Back to 25 after each test, since some use two-row pages.
		Settings.setInt(13, 25);
	}

	/** Opens an entry of the main menu's Friends section. */
	static ScrollMenu friends(int code) {
		MainMenu m = Phone.find(MainMenu.class);
		Phone.choose(m, Phone.indexOfCounter(m, 2));
		pick(code);
		return (ScrollMenu) Phone.top();
	}


	/** The uids of the users a list shows, in order. */
	static Vector uids(ScrollMenu list) {
		Vector v = new Vector();
		for (int i = 0; i < list.getItemCount(); i++)
			v.addElement(((User) list.getItem(i).getValue()).getUid());
		return v;
	}

	static Vector of(Integer... uids) {
		return new Vector(java.util.Arrays.asList(uids));
	}

	/** The action codes of a menu's entries, in order. */
	static Vector codes(ScrollMenu menu) {
		Vector v = new Vector();
		// A SimpleItemList's entries come from its cells array, every other menu's from getItem.
		Component[] items = menu instanceof SimpleItemList ? (Component[]) Phone.field(menu, SimpleItemList.class, "cells") : null;
		for (int i = 0; i < (items != null ? items.length : menu.getItemCount()); i++)
			v.addElement(((CountItem) (items != null ? items[i] : menu.getItem(i))).getCounter());
		return v;
	}

	/** Selects the row of the user and runs an entry of the list's options menu. */
	static void option(ScrollMenu list, int uid, int code) {
		// The uid autoboxes to match the stored Integers; a uid not shown gives -1.
		list.setSelectedIndex(uids(list).indexOf(uid), true);
		Phone.key(Phone.STAR);
		pick(code);
	}

	/** Opens the user menu of the row showing the user. */
	static void userMenu(ScrollMenu list, int uid) {
		Phone.choose(list, uids(list).indexOf(uid));
	}

	@Test
	public void onlineAllAndFavouriteListsPageBySetting13() {
		assertEquals(of(2, 5), uids(friends(-31)));
		home();
		assertTrue(uids(friends(-33)).contains(3));
		home();
		Settings.setInt(13, 2);
		ScrollMenu all = friends(-30);
		// Three friends in pages of two: rows 1-2 of 3, then 3-3 of 3.
		assertEquals("1-2 55 3", all.getTitle());
		assertEquals(of(2, 3), uids(all));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("3-3 55 3", all.getTitle());
		assertEquals(of(5), uids(all));
		Phone.key(Phone.SOFT_RIGHT); // no next page: stays
		assertEquals("3-3 55 3", all.getTitle());
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(of(2, 3), uids(all));
	}

	@Test
	public void requestsAcceptDeclineAndDeleteAFriendOrFavourite() {
		ScrollMenu requests = friends(-32);
		assertEquals(of(4, 6), uids(requests));
		option(requests, 4, 3); // accept: no alert, the list reloads
		assertSame(requests, Phone.top());
		assertEquals(of(6), uids(requests));
		Phone.key(-8); // the clear key declines, after the confirm
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(of(), uids(requests));

		home();
		ScrollMenu all = friends(-30);
		assertEquals(of(2, 3, 4, 5), uids(all));
		option(all, 4, 2);
		assertEquals("64?", Phone.top().toText());
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(of(2, 3, 5), uids(all));

		home();
		ScrollMenu fave = friends(-33);
		option(fave, 6, 2);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(of(3), uids(fave));
	}

	@Test
	public void mutualFriendsAndAUsersFriendsFromTheUserMenu() {
		userMenu(friends(-30), 2);
		pick(2);
		pick(-11);
		ScrollMenu mutual = (ScrollMenu) Phone.top();
		assertEquals(of(3), uids(mutual));
		mutual.setSelectedIndex(0, true);
		Phone.key(Phone.STAR);
		assertEquals(of(0, 1), codes((ScrollMenu) Phone.top())); // close, refresh: no "add" in a mutual list
		DisplayManager.dismiss(Phone.top());
		DisplayManager.dismiss(mutual);
		pick(-10);
		assertEquals(of(1, 3, 4), uids((ScrollMenu) Phone.top()));
	}

	@Test
	public void quickSearchByNamePagesWithoutATotal() {
		friends(-34);
		Phone.type("an");
		ScrollMenu found = (ScrollMenu) Phone.top();
		assertEquals(of(1, 2, 4), uids(found));

		home();
		Settings.setInt(13, 2);
		friends(-34);
		Phone.type("o"); // five names hold an "o": a full page promises one more
		found = (ScrollMenu) Phone.top();
		assertEquals(of(1, 2), uids(found));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(of(3, 4), uids(found));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(of(5), uids(found));
		Phone.key(Phone.SOFT_RIGHT); // a short page ends the list
		assertEquals(of(5), uids(found));

		home();
		friends(-34);
		Phone.type(""); // an empty query searches nothing
		Phone.indexOfCounter((ScrollMenu) Phone.top(), -34); // still the Friends menu
	}

	@Test
	public void theUserMenuOpensTheUsersSections() {
		userMenu(friends(-31), 2);
		ScrollMenu menu = (ScrollMenu) Phone.top();
		assertEquals(of(0, 5, 1, 3, 2, 8, 4, 6, 7, 9), codes(menu));
		// Anna's: a message to her, the chat, her wall, albums, photos, photos of her, audio, audio albums, notes
		int[][] paths = { { 0 }, { 5 }, { 3 }, { 4, -43 }, { 4, -40 }, { 4, -41 }, { 6, -20 }, { 6, -21 }, { 7 } };
		// Titles follow paths by index; the message form's title is null.
		String[] titles = { null, "21", "1-2 55 2", "1-1 55 1", "1-3 55 3", "1-1 55 1", "1-2 55 2", "1-1 55 1", "1-1 55 1" };
		for (int i = 0; i < paths.length; i++) {
			for (int code : paths[i])
				pick(code);
			// getClass must match exactly: a GroupedItemList for the message form, SimpleItemList
			// for entries 3 to 5, plain ScrollMenu otherwise.
			assertEquals(i == 0 ? GroupedItemList.class : i == 3 || i == 4 || i == 5 ? SimpleItemList.class : ScrollMenu.class, Phone.top().getClass());
			assertEquals(titles[i], Phone.top().getTitle());
			// Back to the user menu before the next path.
			while (Phone.top() != menu)
				DisplayManager.dismiss(Phone.top());
		}
	}

	@Test
	public void pinAUserToTheMainMenuRestoredAtTheNextStartAndUnpin() {
		userMenu(friends(-30), 3);
		pick(9);
		Phone.settle();
		assertEquals(1, MainMenu.getEntries().length);
		assertEquals("Pavel Sidorov", MainMenu.getEntries()[0].getName());

		// the next start: the fixed sections, then what quick_access and menu_positions hold
		Vector items = (Vector) Phone.field(null, MainMenu.class, "storedItems"), ordered = (Vector) Phone.field(null, MainMenu.class, "orderedItems");
		// Removed from both vectors, so the new MainMenu must restore the entry from what was
		// saved.
		Object pinned = items.lastElement();
		items.removeElement(pinned);
		ordered.removeElement(pinned);
		new MainMenu();
		Phone.settle();
		User[] entries = MainMenu.getEntries();
		assertEquals(1, entries.length);
		assertEquals(3, entries[0].getUid());
		assertEquals("Pavel Sidorov", entries[0].getName());
		// The restored entry is one object in both vectors.
		assertSame(items.lastElement(), ordered.lastElement());

		home();
		MainMenu m = Phone.find(MainMenu.class);
		// An entry's row is its place in orderedItems.
		m.setSelectedIndex(ordered.indexOf(items.lastElement()), true);
		Phone.key(Phone.FIRE); // the entry opens the user's menu
		pick(10);
		Phone.settle();
		assertEquals(0, MainMenu.getEntries().length);
		assertFalse(MainMenu.containsEntry(new User(3)));
		// Unpinning must also clear what a start restores.
		new MainMenu(); // a start now restores no user
		Phone.settle();
		assertEquals(0, MainMenu.getEntries().length);
	}
}
