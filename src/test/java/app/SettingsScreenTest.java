/*
 * Drives the settings screen with emulated keys: its three collapsible sections, the SKIP jump,
 * editing and saving values, a cache folder picked in the file browser, a bad number that blocks
 * the save, and a single language that removes the language choice. The helpers at the end reach
 * the screen's and the list's private fields by reflection, and find an entry's rows by their
 * group. Saved values are read through a freshly loaded Settings class, so they come from storage
 * rather than from the running copy.
 */
package app;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import unnamed.BasePanel;
import unnamed.Dialog;
import unnamed.GroupedItemList;
import unnamed.ItemContainer;
import unnamed.Log;
import unnamed.Phone;
import unnamed.ScrollMenu;
import unnamed.SimpleItemList;
import unnamed.Storage;
import unnamed.TextFieldEntry;

/** The settings screen (SettingsScreen) from the start menu and the tray menu. */
public class SettingsScreenTest {
	@Test
	public void sectionsOpenAndCloseAndSkipJumpsToOne() {
		GroupedItemList form = open(false);
		// Collapsed, the form holds only the three section headers.
		assertEquals(3, form.getItemCount());
		for (int i = 0; i < 3; i++) {
			ItemContainer section = (ItemContainer) items(form).elementAt(i);
			select(form, section);
			Phone.key(Phone.FIRE);
			assertTrue(section.isActive());
			// Opening a section inserts one row for each of its items; closing it removes them
			// again.
			assertEquals(3 + section.getItems().length, form.getItemCount());
			Phone.key(Phone.FIRE);
			assertEquals(3, form.getItemCount());
		}
		Phone.key(Phone.SOFT_LEFT); // SKIP: a list of the sections
		// Entry 2 of the section list selects the third header.
		Phone.choose(Phone.waitFor(Dialog.class), 2);
		assertSame(items(form).elementAt(2), form.getSelectedItem());
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.top() instanceof StartMenu);
	}

	@Test
	public void editedValuesAreSavedToOptionsAndComeBackOnTheNextLoad() throws Exception {
		GroupedItemList form = open(true);
		SettingsScreen screen = screen(form);
		// Every section is opened, so each entry's rows are in the list.
		expandAll(form);
		activate(form, field(screen, "nameField"), 1);
		Phone.type("user5@example.com");
		activate(form, field(screen, "autoStartOptions"), 0);
		activate(form, field(screen, "playerOptions"), 0); // sounds off
		form.setSelectedIndex(row(form, field(screen, "volumeGauge"), 1), true);
		Phone.key(Phone.LEFT); // volume 75 -> 70
		activate(form, field(screen, "timezoneOptions"), 1);
		Phone.choose(Phone.waitFor(Dialog.class), 15); // GMT +3
		activate(form, field(screen, "imageCacheField"), 1);
		Phone.type(""); // an empty number: the field itself makes it 0
		activate(form, field(screen, "friendsPageSize"), 1);
		Phone.type("40");
		// The right soft key saves and closes the form.
		Phone.key(Phone.SOFT_RIGHT);
		assertNull(Phone.find(GroupedItemList.class));
		Phone.key(Phone.SOFT_RIGHT); // the tray menu stays under the settings

		// In order, the edits above should have stored index 0 as the typed login, 26 as true, 2
		// as false, 3 as 70, 7 as 3, 4 as 0 and 13 as 40.
		Class<?> s = SettingsTest.freshSettings();
		assertEquals("user5@example.com", s.getMethod("getString", int.class).invoke(null, 0));
		assertEquals(true, s.getMethod("getBool", int.class).invoke(null, 26));
		assertEquals(false, s.getMethod("getBool", int.class).invoke(null, 2));
		assertEquals((byte) 70, s.getMethod("getByte", int.class).invoke(null, 3));
		assertEquals(3, s.getMethod("getInt", int.class).invoke(null, 7));
		assertEquals((short) 0, s.getMethod("getShort", int.class).invoke(null, 4));
		assertEquals(40, s.getMethod("getInt", int.class).invoke(null, 13));

		screen = screen(open(false)); // a new screen shows what is in force
		assertEquals("40", ((TextFieldEntry) field(screen, "friendsPageSize")).getText());
		// The timezone list shows choice 15 again, though 3 is what is stored.
		assertEquals(15, ((unnamed.SingleChoice) field(screen, "timezoneOptions")).getSelectedIndex());
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void theCacheFolderIsPickedInTheFileBrowser() {
		// The folder is made before the screen opens, so the browser lists it.
		Phone.start();
		Phone.file("file:///c/music/").mkdirs();
		GroupedItemList form = open(false);
		SettingsScreen screen = screen(form);
		// Section 1 is opened to reach the cache folder entry.
		select(form, items(form).elementAt(1));
		Phone.key(Phone.FIRE);
		activate(form, field(screen, "cacheDirEntry"), 0);
		SimpleItemList browser = Phone.waitFor(SimpleItemList.class);
		Phone.choose(browser, 0); // root c/
		Phone.waitUntil("c/", () -> "c".equals(browser.getTitle()));
		Phone.choose(browser, 2); // "..", new folder, music
		Phone.waitUntil("c/music/", () -> "c/music".equals(browser.getTitle()));
		Phone.key(Phone.SOFT_LEFT); // this folder
		// The pick returns straight to the form; after the save that closes it, index 23 and the
		// player's cache folder both hold the URL.
		assertSame(form, Phone.top());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("file:///c/music/", Settings.getString(23));
		assertEquals("file:///c/music/", SoundPlayer.getCacheDir());
	}

	@Test
	public void aBadNumberStopsTheSaveAndIsLogged() {
		Phone.start();
		// The stored options before the edit, to show that the failed save wrote nothing.
		byte[] saved = Storage.read("options");
		GroupedItemList form = open(false);
		expandAll(form);
		activate(form, field(screen(form), "audioPageSize"), 1);
		// A lone minus sign does not parse as a number.
		Phone.type("-");
		Phone.key(Phone.SOFT_RIGHT);
		// The form stays open after the failed save.
		assertSame(form, Phone.top());
		assertArrayEquals(saved, Storage.read("options"));
		Log.show();
		// The log names the exception that stopped the save.
		assertTrue(Phone.waitFor(Dialog.class).toText().contains("NumberFormatException"));
		Phone.key(Phone.SOFT_RIGHT);
		// With a valid value retyped in the same form, the save goes through and index 14 takes
		// 30.
		activate(form, field(screen(form), "audioPageSize"), 1);
		Phone.type("30");
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(30, Settings.getInt(14));
	}

	@Test
	public void withOneLanguageTheScreenOpensWithNoLanguageChoice() throws Exception {
		Phone.start();
		// The language list is swapped by reflection for a single entry, the detected locale;
		// finally restores the shipped array and setting 8 so other tests are unaffected.
		java.lang.reflect.Field languages = Localization.class.getDeclaredField("languages");
		languages.setAccessible(true);
		Object shipped = languages.get(null);
		int setting = Settings.getInt(8);
		languages.set(null, new String[] { Localization.detectLocale() }); // one language pack, the device's
		try {
			GroupedItemList form = open(false);
			// With one language the screen leaves this field null and offers no choice.
			assertNull(field(screen(form), "languageOptions"));
			Phone.key(Phone.SOFT_RIGHT);
		} finally {
			languages.set(null, shipped);
			Settings.setInt(8, setting);
		}
	}

	/** Opens the settings from the start menu or from the tray menu over it. */
	private static GroupedItemList open(boolean fromTray) {
		Phone.start();
		StartMenu start = Phone.waitFor(StartMenu.class);
		// From the tray, counter 7 of the tray menu opens the settings; from the start menu,
		// counter 3 does.
		if (fromTray) {
			Phone.key(Phone.TRAY);
			ScrollMenu tray = (ScrollMenu) Phone.top();
			Phone.choose(tray, Phone.indexOfCounter(tray, 7));
		} else
			Phone.choose(start, Phone.indexOfCounter(start, 3));
		return Phone.waitFor(GroupedItemList.class);
	}

	private static SettingsScreen screen(GroupedItemList form) {
		// The screen is the form's command listener, held in a private field of BasePanel.
		return (SettingsScreen) Phone.field(form, BasePanel.class, "commandListener");
	}

	private static Object field(SettingsScreen screen, String name) {
		return Phone.field(screen, SettingsScreen.class, name);
	}

	private static Vector items(ScrollMenu menu) {
		return (Vector) Phone.field(menu, ScrollMenu.class, "items");
	}

	private static void expandAll(GroupedItemList form) {
		// Opens the three sections, last first; each header is looked up by identity, so the rows
		// added by earlier openings do not throw off the lookup.
		for (int i = 2; i >= 0; i--) {
			select(form, items(form).elementAt(i));
			Phone.key(Phone.FIRE);
		}
	}

	private static void select(ScrollMenu menu, Object item) {
		menu.setSelectedIndex(items(menu).indexOf(item), true);
	}

	/** Presses fire on the entry's row (0 is its label row, if it has one). */
	private static void activate(GroupedItemList form, Object entry, int row) {
		form.setSelectedIndex(row(form, entry, row), true);
		Phone.key(Phone.FIRE);
	}

	private static int row(GroupedItemList form, Object entry, int row) {
		Vector items = items(form);
		// Counts down over the rows whose group is the entry: row 0 matches the first such row and
		// row 1 the second; an entry with fewer rows ends in the AssertionError.
		for (int i = 0; i < items.size(); i++)
			if (((unnamed.Component) items.elementAt(i)).getGroup() == entry && row-- == 0)
				return i;
		throw new AssertionError("no row");
	}
}
