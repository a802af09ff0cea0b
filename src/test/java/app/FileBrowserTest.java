/*
 * Checks FileBrowser against MicroEmulator's JSR-75 file system: listing roots and folders, going
 * in and out, which files each mode lists, and picking a file or a new folder. Every browser is
 * opened with a callback that appends to the picked list, so an empty list means nothing was
 * picked. The setup makes two folders and four three-byte files in c/, which the asserts then
 * expect in a fixed order.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CountItem;
import unnamed.Phone;
import unnamed.SimpleItemList;
import unnamed.Component;

/** FileBrowser on JSR-75 as MicroEmulator serves it; its roots c/ and e/ lie in a temporary user.home. */
public class FileBrowserTest {
	/**
	 * Collects each URL handed to the callback; JUnit makes a new instance for each test method,
	 * so picks do not carry over between tests.
	 */
	private final List<String> picked = new ArrayList<>();

	@BeforeClass
	public static void files() throws Exception {
		Phone.start();
		javax.microedition.io.file.FileSystemRegistry.listRoots(); // MicroEmulator makes its roots c/ and e/
		Phone.file("file:///c/Music/").mkdirs();
		Phone.file("file:///c/docs/").mkdirs();
		// The names are written out of order and one has an upper-case extension, so the listings
		// check both sorting and extension matching.
		for (String name : new String[] { "b.mp3", "a.txt", "c.PNG", "d.pdf" })
			Files.write(Phone.file("file:///c/" + name).toPath(), new byte[3]);
	}

	@Test
	public void listsRootsAndFoldersEntersAndLeaves() {
		SimpleItemList list = browse(1);
		assertEquals("/", list.getTitle());
		assertEquals("[c, e]", labels(list));
		Phone.choose(list, 0);
		Phone.waitUntil("c/", () -> "c".equals(list.getTitle()));
		assertEquals("[.., docs, Music, a.txt, b.mp3, c.PNG, d.pdf]", labels(list)); // folders first, each sorted
		// Index 2 is Music: docs sorts before Music, so folder order ignores case.
		Phone.choose(list, 2);
		Phone.waitUntil("c/Music/", () -> "c/Music".equals(list.getTitle()));
		assertEquals("[..]", labels(list));
		Phone.key(-11); // back key: up one level, the folder left is selected
		Phone.waitUntil("c/", () -> "c".equals(list.getTitle()));
		assertEquals(2, list.getSelectedIndex());
		Phone.choose(list, 0); // ".."
		Phone.waitUntil("roots", () -> "/".equals(list.getTitle()));
		// At the roots the c root is selected again, at index 0.
		assertEquals(0, list.getSelectedIndex());
		Phone.key(Phone.SOFT_RIGHT); // closes with no pick
		assertTrue(picked.isEmpty());
	}

	@Test
	public void eachModeListsItsOwnFilesWithSizesWhenSet() {
		// Mode 3 lists only b.mp3, mode 2 only c.PNG and mode 4 all but a.txt; folders and ".."
		// appear in each mode.
		assertEquals("[.., docs, Music, b.mp3]", labels(enterC(3)));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("[.., docs, Music, c.PNG]", labels(enterC(2)));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("[.., docs, Music, b.mp3, c.PNG, d.pdf]", labels(enterC(4)));
		Phone.key(Phone.SOFT_RIGHT);
		// With setting 21 on, a file row's text ends in a newline and the name while a folder's
		// stays plain; finally turns the setting off so later tests see plain labels.
		Settings.setBool(21, true);
		try {
			SimpleItemList list = enterC(3);
			assertEquals("Music", ((CountItem) items(list)[2]).getText());
			assertTrue(((CountItem) items(list)[3]).getText().endsWith("\nb.mp3"));
			Phone.choose(list, 2); // a folder still opens by its label
			Phone.waitUntil("c/Music/", () -> "c/Music".equals(list.getTitle()));
			Phone.key(Phone.SOFT_RIGHT);
		} finally {
			Settings.setBool(21, false);
		}
	}

	@Test
	public void picksAFileForACallerThatAsksForOne() {
		SimpleItemList list = enterC(3);
		Phone.key(Phone.SOFT_LEFT); // a folder is no pick in a file mode
		assertSame(list, Phone.top());
		// Row 3 is b.mp3, the only file mode 3 lists; choosing it hands its full URL to the
		// callback and closes the browser.
		Phone.choose(list, 3);
		assertEquals("[file:///c/b.mp3]", picked.toString());
		assertNotSame(list, Phone.top());
	}

	@Test
	public void makesAFolderAndPicksIt() {
		SimpleItemList list = enterC(0);
		assertEquals("[.., 148, docs, Music]", labels(list)); // folders only, and "new folder"
		// Row 1 is the new-folder row; typing a name there creates the folder on disk.
		Phone.choose(list, 1);
		Phone.type("new");
		assertTrue(Phone.file("file:///c/new/").isDirectory());
		try {
			// The list reloads by itself, and new sorts after Music in the same case-free order.
			Phone.waitUntil("listed", () -> labels(list).equals("[.., 148, docs, Music, new]"));
			list.setSelectedIndex(4, true);
			// The left soft key on a folder row picks that folder, and its URL ends in a slash.
			Phone.key(Phone.SOFT_LEFT);
			assertEquals("[file:///c/new/]", picked.toString());
		} finally {
			// The folder is removed even when an assert fails, so the other tests' listings of c/
			// stay as they expect.
			Phone.file("file:///c/new/").delete();
		}
	}

	@Test
	public void theBackKeyAtTheRootsKeepsTheRoots() {
		SimpleItemList list = browse(1);
		int rows = list.getItemCount();
		Phone.key(-11);
		// Waits until the shared load queue has no pending tasks and its thread is parked, so any
		// reload the back key started has finished before the list is read.
		unnamed.Renderer queue = FileBrowser.getQueue();
		Phone.waitUntil("the load", () -> ((java.util.Vector) Phone.field(queue, unnamed.Renderer.class, "tasks")).isEmpty() && queue.getState() == Thread.State.WAITING);
		assertEquals("[c, e]", labels(list));
		// At the roots the back key neither changes the list nor adds rows.
		assertEquals(rows, list.getItemCount());
		Phone.key(Phone.SOFT_RIGHT);
	}

	/** A browser as the callers open one, for a mode. */
	private SimpleItemList browse(int mode) {
		new FileBrowser(mode, picked::add).show();
		SimpleItemList list = Phone.waitFor(SimpleItemList.class);
		Phone.waitUntil("roots", () -> "/".equals(list.getTitle()));
		return list;
	}

	private SimpleItemList enterC(int mode) {
		SimpleItemList list = browse(mode);
		// Row 0 at the roots is c.
		Phone.choose(list, 0);
		Phone.waitUntil("c/", () -> "c".equals(list.getTitle()));
		return list;
	}

	private static Component[] items(SimpleItemList list) {
		// Reads the list's cells field by reflection; labels casts each cell to CountItem.
		return (Component[]) Phone.field(list, SimpleItemList.class, "cells");
	}

	private static String labels(SimpleItemList list) {
		List<String> l = new ArrayList<>();
		for (Component w : items(list))
			l.add(((CountItem) w).getText());
		return l.toString();
	}
}
