/*
 * Logs in once and drives the audio screens through the MediaSteps helpers. Each test checks both
 * the rows on screen and the server's API replies. The page size is setting 14; tests that shrink
 * it to 2 put it back to 25 in finally, so later tests see full pages. Several tests change the
 * server's audio data (add, edit, delete, album rename and delete, upload), so the asserts look
 * for certain titles rather than fixed counts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;
import static unnamed.MediaSteps.*;

import java.nio.file.Files;

import app.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

/** Audio (issue 12): track lists, lyrics, add, edit, delete, share, albums, search, upload. */
public class AudioTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	static ScrollMenu mine() {
		return open(11, -50);
	}

	@Test
	public void ownListIsPagedByItsIdList() {
		// Splitting on "aid" gives one more piece than there are tracks. For example, three tracks
		// give four pieces, so the total is 3.
		int total = api(1, "audio.get", "uid", "1").split("\"aid\"").length - 1;
		Settings.setInt(14, 2);
		try {
			ScrollMenu list = mine();
			// With two per page the first title starts "1-2". Seven tracks would read "1-2 55 7".
			assertEquals("1-2 55 " + total, list.getTitle());
			assertEquals(2, list.getItemCount());
			Phone.key(Phone.SOFT_RIGHT);
			// The right soft key moves to the next page. A short last page shows only what is
			// left; for three tracks that is "3-3" with one row.
			assertEquals("3-" + Math.min(4, total) + " 55 " + total, list.getTitle());
			assertEquals(Math.min(2, total - 2), list.getItemCount());
		} finally {
			Settings.setInt(14, 25);
		}
	}

	/** Two reloads (a refresh, an action's reply) and a next, the later ones while the id list is on its way. */
	@Test
	public void aReloadOrANextWhileTheIdListIsOnItsWayLoadsTheRightPage() {
		Settings.setInt(14, 2);
		try {
			ScrollMenu list = mine();
			// The list's command listener is its PagedListController, taken by reflection so
			// reload and onCommand can be called directly.
			PagedListController pages = (PagedListController) Phone.field(list, BasePanel.class, "commandListener");
			Phone.key(Phone.SOFT_RIGHT);
			String second = rows(list);
			Phone.key(Phone.SOFT_LEFT);
			String first = rows(list);
			// Both reloads are started while the id list is held back, and the list must end on
			// the first page with no alert.
			Phone.stalled(() -> {
				pages.reload();
				pages.reload();
			});
			assertSame(list, Phone.top()); // no alert
			assertEquals(first, rows(list));
			Phone.stalled(() -> {
				pages.reload();
				// A reload followed by SELECT while the id list is held ends on the second page.
				pages.onCommand(list, PanelCommand.SELECT);
			});
			assertEquals(second, rows(list));
			Phone.key(Phone.SOFT_LEFT);
			Phone.server.captchaNext = true; // the next id list is cancelled at its captcha
			pages.reload();
			Phone.waitUntil("captcha", () -> "CAPTCHA".equals(Phone.top().getTitle()));
			((PanelCommandListener) Phone.field(Phone.top(), BasePanel.class, "commandListener")).onCommand(Phone.top(), PanelCommand.DELETE);
			Phone.key(Phone.SOFT_RIGHT);
			// After the cancelled captcha is closed, the list shows the second page's rows.
			assertEquals(second, rows(list));
		} finally {
			Settings.setInt(14, 25);
		}
	}

	@Test
	public void aUsersAndAGroupsLists() {
		assertTrue(rows(ofFriend("Anna", 6, -20)).contains("Anna - Road Song"));
		// rows() joins the rows with '|', so a one-track list ends in a single '|'.
		assertEquals("[0:05] Mystiq Club - Anthem|", rows(ofGroup("Mystiq Club", 6, -20)));
	}

	@Test
	public void lyricsAreShown() {
		tap(mine(), "Small Screen");
		pick(1);
		assertEquals("Small screen, big world", rows(Phone.waitFor(Dialog.class)).replace("|", ""));
	}

	@Test
	public void addToMineCopiesTheTrack() {
		tap(ofFriend("Anna", 6, -20), "Звезда");
		pick(2);
		assertTrue(api(1, "audio.get", "uid", "1").contains("\"title\":\"Звезда\""));
	}

	@Test
	public void editSavesArtistTitleAndLyrics() {
		ScrollMenu list = mine();
		list.setSelectedIndex(row(list, "Long Poll Blues"), false);
		option(3);
		ScrollMenu form = Phone.waitFor(GroupedItemList.class);
		String[] values = { "Testers", "Blues", "La la" };
		for (int i = 0; i < 3; i++) {
			Phone.choose(form, 2 * i + 1);
			Phone.type(values[i]);
		}
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(rows(list).contains("Testers - Blues"));
		// The edited track's JSON object is cut out of audio.get as the brace pair holding
		// "Blues". Its lyrics_id is then read from it.
		String track = api(1, "audio.get", "uid", "1").replaceAll(".*(\\{[^{]*\"Blues\"[^}]*}).*", "$1");
		// The lyrics reply must carry the same id and the typed text.
		assertEquals("{\"response\":{\"lyrics_id\":" + track.replaceAll(".*\"lyrics_id\":(\\d+).*", "$1") + ",\"text\":\"La la\"}}",
				api(1, "audio.getLyrics", "lyrics_id", track.replaceAll(".*\"lyrics_id\":(\\d+).*", "$1")));
	}

	@Test
	public void deleteAsksFirst() {
		ScrollMenu list = mine();
		list.setSelectedIndex(row(list, "Morning"), false);
		option(2);
		assertEquals("64?|", rows(Phone.waitFor(Dialog.class)));
		Phone.key(Phone.SOFT_LEFT);
		assertFalse(rows(list).contains("Morning"));
		assertFalse(api(1, "audio.get", "uid", "1").contains("Morning"));
	}

	@Test
	public void shareIntoAMessage() {
		tap(mine(), "Small Screen");
		pick(4);
		Phone.choose(Phone.waitFor(GroupedItemList.class), 0);
		pick(2);
		tap((ScrollMenu) Phone.top(), "Anna");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("113|", rows(Phone.waitFor(Dialog.class)));
		assertTrue(api(2, "messages.get", "count", "1").matches(".*\"attachment\":\\{\"type\":\"audio\",\"audio\":\\{[^}]*\"title\":\"Small Screen\".*"));
	}

	@Test
	public void albumsListOpenRenameDelete() {
		ScrollMenu albums = open(11, -53);
		assertEquals("Favourites|", rows(albums));
		tap(albums, "Favourites");
		String tracks = rows((ScrollMenu) Phone.top());
		assertTrue(tracks, tracks.contains("Small Screen") && !tracks.contains("Morning"));
		// Dismissing the album's track list returns to the album list for the rename and delete.
		DisplayManager.dismiss(Phone.top());
		option(3);
		Phone.type("Best");
		assertEquals("Best|", rows(albums));
		option(2);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(0, albums.getItemCount());
		// After the delete, the server's album count is 0 and the list is empty.
		assertEquals("{\"response\":[0]}", api(1, "audio.getAlbums", "uid", "1"));
	}

	@Test
	public void renameAndDeleteAfterTheAlbumListEmptiedDoNothing() {
		// An album is added when none is left, so the list below has a row to act on.
		if (api(1, "audio.getAlbums", "uid", "1").equals("{\"response\":[0]}"))
			api(1, "audio.addAlbum", "title", "Temp");
		ScrollMenu albums = open(11, -53);
		PagedListController pages = (PagedListController) Phone.field(albums, BasePanel.class, "commandListener");
		Object[] none = { 0, new Album[0] }; // a reload's reply once the last album is gone
		Phone.key(Phone.STAR);
		pages.onResult(none); // while the options are shown
		pick(3);
		pages.reload();
		Phone.settle();
		option(2);
		pages.onResult(none); // while the delete is asked
		Phone.key(Phone.SOFT_LEFT);
		// Each empty reply arrives while a dialog is over the list. The test passes when the list
		// is back on top and no NullPointerException reached the log.
		assertSame(albums, Phone.top());
		assertFalse(Phone.field(null, Log.class, "lines").toString().contains("NullPointerException"));
	}

	@Test
	public void searchFindsTracksAndAnEmptyQueryOpensNothing() {
		open(11, -51);
		Phone.type("road");
		assertEquals("[0:05] Anna - Road Song|", rows((ScrollMenu) Phone.top()));
		Dialog audioMenu = (Dialog) open(11, 0);
		pick(-51);
		Phone.type("");
		// An empty query opens nothing, so the audio menu stays on top.
		assertSame(audioMenu, Phone.top());
	}

	@Test
	public void uploadFromTheFileBrowser() throws Exception {
		Files.write(Phone.file("file:///c/Upload Band - First Take.mp3").toPath(), new byte[20000]);
		Files.write(Phone.file("file:///c/notes.txt").toPath(), new byte[10]);
		open(11, -52);
		tap((ScrollMenu) Phone.top(), "c");
		ScrollMenu files = (ScrollMenu) Phone.top();
		int at = row(files, "First Take.mp3");
		// The text file is not listed; only the .mp3 is.
		assertFalse(rows(files).contains("notes.txt"));
		Phone.choose(files, at);
		assertEquals("113|", rows(Phone.waitFor(Dialog.class)));
		// The uploaded track's artist and title come from the two parts of the file name on each
		// side of " - ".
		assertTrue(api(1, "audio.get", "uid", "1").contains("\"artist\":\"Upload Band\",\"title\":\"First Take\""));
	}
}
