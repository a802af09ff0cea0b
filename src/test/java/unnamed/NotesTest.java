package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;
import static unnamed.MediaSteps.*;

import app.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

/** Notes (issue 13): lists with paging, reading, the editor (new, edit, copy), delete, comments, an attached note. */
public class NotesTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	static ScrollMenu mine() {
		return open(14, 0);
	}

	/** The form's text rows (1 title, 3 body): types the values given, null keeps a row. */
	static GroupedItemList fill(String title, String body) {
		GroupedItemList form = Phone.waitFor(GroupedItemList.class);
		String[] values = { title, body };
		// i = 0 selects row 1 (title) and i = 1 selects row 3 (body). A null value leaves that
		// row's existing text in place.
		for (int i = 0; i < 2; i++) {
			if (values[i] != null) {
				Phone.choose(form, 2 * i + 1);
				Phone.type(values[i]);
			}
		}
		return form;
	}

	static String read(ScrollMenu list, String title) {
		tap(list, title);
		return read();
	}

	/** Read (0) in the note's menu: the text view, once filled. */
	static String read() {
		pick(0);
		ScrollMenu view = (ScrollMenu) Phone.top();
		// The text arrives after the view is shown, so rows() is read only once no request is left
		// running.
		Phone.settle();
		return rows(view);
	}

	@Test
	public void ownAndAUsersNotesArePaged() {
		// Splitting on the "nid" key gives one more piece than the number of notes; for example, 3
		// notes give 4 pieces.
		int total = api(1, "notes.get", "uid", "1").split("\"nid\"").length - 1;
		// With one note per page, the title shows page range "1-1" and then "2-2" after
		// SOFT_RIGHT. The finally block sets 15 back for the other tests.
		Settings.setInt(18, 1);
		try {
			ScrollMenu list = mine();
			assertEquals("1-1 55 " + total, list.getTitle());
			Phone.key(Phone.SOFT_RIGHT);
			assertEquals("2-2 55 " + total, list.getTitle());
			assertEquals(1, list.getItemCount());
		} finally {
			Settings.setInt(18, 15);
		}
		assertTrue(rows(ofFriend("Anna", 7, 0)).startsWith("Trip notes"));
	}

	@Test
	public void readingStripsTheHtmlBody() {
		assertEquals("This is my first note.\nSecond line.|", read(mine(), "First note"));
	}

	@Test
	public void aStrayBracketOrEmptyTagIsRead() {
		api(1, "notes.add", "title", "Arrows", "text", "a > b<>c");
		// The stray ">" is kept as text and the empty tag "<>" is dropped.
		assertEquals("a > bc|", read(mine(), "Arrows"));
	}

	@Test
	public void createEditAndDeleteRoundTrip() {
		ScrollMenu list = mine();
		option(3);
		fill("Plan", "Step <i>one</i>");
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(rows(list).startsWith("Plan"));
		assertTrue(api(1, "notes.get", "uid", "1").contains("\"title\":\"Plan\",\"date\""));
		list.setSelectedIndex(row(list, "Plan"), false);
		option(2);
		// The editor shows the body with its HTML tags as stored, while reading it (below) strips
		// them.
		assertEquals("Step <i>one</i>", fill("Plan B", null).getItem(3).toText());
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(api(1, "notes.get", "uid", "1").contains("\"title\":\"Plan B\""));
		assertEquals("Step one|", read(list, "Plan B"));
		// Closes the read view and the note's menu so that the next selection and option act on
		// the list.
		while (Phone.top() != list)
			DisplayManager.dismiss(Phone.top());
		list.setSelectedIndex(row(list, "Plan B"), false);
		option(1);
		// Deleting asks for confirmation in a Dialog, and SOFT_LEFT confirms it.
		assertEquals("64?|", rows(Phone.waitFor(Dialog.class)));
		Phone.key(Phone.SOFT_LEFT);
		assertFalse(rows(list).contains("Plan B"));
		assertFalse(api(1, "notes.get", "uid", "1").contains("Plan B"));
	}

	@Test
	public void copyAUsersNote() {
		tap(ofFriend("Anna", 7, 0), "Trip notes");
		pick(2);
		assertEquals("Kiev is <i>beautiful</i>.", fill(null, null).getItem(3).toText());
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(api(1, "notes.get", "uid", "1").contains("\"title\":\"Trip notes\""));
	}

	@Test
	public void commentsReadAddDelete() {
		tap(mine(), "First note");
		pick(1);
		ScrollMenu comments = (ScrollMenu) Phone.top();
		assertTrue(rows(comments).contains("Anna Smirnova"));
		// Pulls out the nid of the note titled "First note". The [^}]* part keeps the match inside
		// that note's own object.
		String nid = api(1, "notes.get", "uid", "1").replaceAll(".*\"nid\":(\\d+),[^}]*\"First note\".*", "$1");
		option(1);
		Phone.type("Me too");
		// The new comment is listed first, under user 1's name.
		assertTrue(rows(comments).startsWith("Ivan Petrov"));
		assertTrue(api(1, "notes.getComments", "nid", nid).contains("Me too"));
		comments.setSelectedIndex(row(comments, "Me too"), false);
		option(3);
		Phone.key(Phone.SOFT_LEFT);
		assertFalse(rows(comments).contains("Me too"));
		assertFalse(api(1, "notes.getComments", "nid", nid).contains("Me too"));
	}

	@Test
	public void aNoteAttachedToAPostOpens() {
		tap(open(1, 0), "Read my note");
		// Action 3 in the post's menu opens the attached note, whose menu then offers read().
		pick(3);
		assertEquals("This is my first note.\nSecond line.|", read());
	}
}
