/*
 * Drives the documents screens through the emulated phone and checks each step against the
 * server's API replies. A listener registered for the class collects the text of every emulator
 * Message report into a shared buffer. The open test waits on that buffer for the platform request
 * that opening a document triggers. Each test starts from the list that mine() opens from the main
 * menu, acts on rows by their text through the MediaSteps helpers, then compares the list or the
 * server's docs.get and messages.get replies.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;
import static unnamed.MediaSteps.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Documents (issue 13): own and a group's lists, open, send in a message, delete, upload. */
public class DocsTest {
	/**
	 * The buffer is never cleared between tests, so a check searches it with indexOf instead of
	 * comparing it whole.
	 */
	static final StringBuffer platform = new StringBuffer();

	@BeforeClass
	public static void login() {
		Message.addListener((level, title, text, e) -> platform.append(text).append('\n'));
		Phone.login(1);
	}

	static ScrollMenu mine() {
		// Main menu entry 18, then option -60 of the dialog it opens; open first dismisses screens
		// down to the main menu, so every call starts from there.
		return open(18, -60);
	}

	@Test
	public void ownAndAGroupsDocuments() {
		assertTrue(rows(mine()).contains("readme.txt"));
		assertEquals("midp-guide.txt\n0.02 KB|", rows(ofGroup("Java ME", 11, 0)));
	}

	@Test
	public void openHandsTheUrlToThePlatform() throws Exception {
		tap(mine(), "readme.txt");
		pick(2);
		// The pattern spans the whole reply, so replaceAll keeps only the captured readme.txt url.
		String url = api(1, "docs.get", "oid", "1").replaceAll(".*\"url\":\"([^\"]*readme.txt)\".*", "$1");
		// The request reaches the platform later, so the test polls the buffer instead of checking
		// once.
		Phone.waitUntil("platform request", () -> platform.indexOf("the following URL: " + url) >= 0);
		assertEquals("Mystiq stand-in document.\nIt is a plain text file.\n", new String(get(url)));
	}

	@Test
	public void sendInAMessage() {
		tap(mine(), "readme.txt");
		pick(4);
		Phone.choose(Phone.waitFor(GroupedItemList.class), 0);
		pick(2);
		tap((ScrollMenu) Phone.top(), "Pavel");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("113|", rows(Phone.waitFor(Dialog.class)));
		assertTrue(api(3, "messages.get", "count", "1").matches(".*\"attachment\":\\{\"type\":\"doc\",\"doc\":\\{[^}]*\"title\":\"readme.txt\".*"));
	}

	@Test
	public void deleteAndUploadChangeTheList() throws Exception {
		ScrollMenu list = mine();
		list.setSelectedIndex(row(list, "scheme.png"), false);
		option(2);
		Phone.key(Phone.SOFT_LEFT);
		assertFalse(rows(list).contains("scheme.png"));
		// The file browser lists what lies under the root c, so the file must exist before the
		// upload dialog opens.
		Files.write(Phone.file("file:///c/report.pdf").toPath(), "%PDF-1.4 stand-in".getBytes());
		open(18, -61);
		tap((ScrollMenu) Phone.top(), "c");
		tap((ScrollMenu) Phone.top(), "report.pdf");
		assertEquals("113|", rows(Phone.waitFor(Dialog.class)));
		assertTrue(rows(mine()).startsWith("report.pdf"));
		assertFalse(api(1, "docs.get", "oid", "1").contains("scheme.png"));
	}
}
