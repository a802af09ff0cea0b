package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One photo (PhotoViewScreen over PhotoCommentsRequest): comments, likes, tags, the full-size view (ScrollableCanvas) and
 * saving its image as PNG (SaveImageTask, PngEncoder) in a folder picked in the file browser.
 */
public class PhotoViewTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	/** Anna's photo 2_114 "All of us" (Ivan is tagged on it, not yet confirmed), from her album. */
	static ScrollMenu view() {
		MediaSteps.tap(MediaSteps.ofFriend("Anna", 4, -43), "Trip");
		ScrollMenu photos = (ScrollMenu) Phone.top();
		// The photo is opened by its position in the album grid, found by its key.
		Phone.choose(photos, PhotosTest.keys(photos).indexOf("2_114"));
		return (ScrollMenu) Phone.top();
	}

	static String api(String method) {
		// One argument list serves every method these tests call for photo 114 of owner 2.
		return MediaSteps.api(1, method, "owner_id", "2", "pid", "114", "type", "photo", "item_id", "114");
	}

	/** The entries of the options menu for the row that shows the text. */
	static Vector options(ScrollMenu view, String row) {
		view.setSelectedIndex(MediaSteps.row(view, row), true);
		Phone.key(Phone.STAR);
		return FriendsTest.codes((ScrollMenu) Phone.top());
	}

	/** The row of likes: its value is [count, liked]. */
	static int likes(ScrollMenu view) {
		// The likes row is the only one whose value is a Vector; -1 means the view has none.
		for (int i = 0; i < view.getItemCount(); i++)
			if (view.getItem(i).getValue() instanceof Vector)
				return i;
		return -1;
	}

	@Test
	public void ownCommentIsAddedAndDeleted() {
		ScrollMenu view = view();
		MediaSteps.option(1);
		Phone.type("Nice one");
		assertTrue(MediaSteps.rows(view).contains("Nice one"));
		// from_id 1 is the logged-in user (login(1)).
		assertTrue(api("photos.getComments").contains("\"from_id\":1,\"date\":"));
		assertFalse(options(view, "Great company").contains(3)); // Pavel's, on Anna's photo: no delete (3)
		// The first options menu is closed, so the next options() call starts from the view.
		DisplayManager.dismiss(Phone.top());
		assertTrue(options(view, "Nice one").contains(3));
		Phone.pick(3);
		Phone.key(Phone.SOFT_LEFT); // the confirm
		assertFalse(MediaSteps.rows(view).contains("Nice one"));
		assertFalse(api("photos.getComments").contains("Nice one"));

		MediaSteps.tap(MediaSteps.open(3, -43), "Summer"); // on one's own photo, others' comments can be deleted too
		Phone.pick(0);
		PhotosTest.photoMenu((ScrollMenu) Phone.top(), "1_106", 0);
		assertTrue(options((ScrollMenu) Phone.top(), "Beautiful!").contains(3));
	}

	@Test
	public void photoIsLikedAndUnlikedAndItsLikersListed() {
		ScrollMenu view = view();
		int row = likes(view);
		assertEquals("0", view.getItem(row).toText());
		Phone.choose(view, row);
		// No one has liked the photo yet, so entry 1 (like) is the only one.
		assertEquals(FriendsTest.of(1), FriendsTest.codes((ScrollMenu) Phone.top())); // like; no likers yet
		Phone.pick(1);
		assertEquals("1", view.getItem(row).toText());
		assertTrue(api("likes.getList").contains("\"users\":[1]"));

		Phone.choose(view, row);
		assertEquals(FriendsTest.of(0, 2), FriendsTest.codes((ScrollMenu) Phone.top())); // unlike, likers
		Phone.pick(2);
		// After the like, the likers list holds user 1 alone.
		assertEquals(FriendsTest.of(1), FriendsTest.uids((ScrollMenu) Phone.top()));
		DisplayManager.dismiss(Phone.top());
		Phone.choose(view, row);
		Phone.pick(0);
		assertEquals("0", view.getItem(row).toText());
		assertTrue(api("likes.getList").contains("\"count\":0"));
	}

	@Test
	public void ownTagIsConfirmedThenDeleted() {
		ScrollMenu view = view();
		assertTrue(MediaSteps.rows(view).contains("|Ivan Petrov; Anna Smirnova|"));
		MediaSteps.option(4);
		assertEquals(FriendsTest.of(-1, -2), FriendsTest.codes((ScrollMenu) Phone.top())); // confirm, delete
		Phone.pick(-1);
		assertTrue(api("photos.getTags").contains("\"uid\":1,\"tag_id\""));
		// [^}]* keeps the match inside user 1's tag object, whose viewed flag the confirm set to
		// 1.
		assertTrue(api("photos.getTags").matches(".*\"uid\":1,[^}]*\"viewed\":1.*"));
		MediaSteps.option(4);
		assertEquals(FriendsTest.of(-2), FriendsTest.codes((ScrollMenu) Phone.top()));
		Phone.pick(-2);
		assertTrue(MediaSteps.rows(view).contains("|Anna Smirnova|"));
		assertFalse(api("photos.getTags").contains("\"uid\":1,"));
	}

	@Test
	public void fullSizeImageIsSavedAsPngThatReadsBackAsTheSameImage() throws Exception {
		ScrollMenu view = view();
		// The folder must exist before the browser lists c, or no "saved" row would be found.
		Phone.file("file:///c/saved/").mkdirs();
		Phone.choose(view, 0); // the photo: its big image
		ScrollableCanvas canvas = Phone.waitFor(ScrollableCanvas.class);
		Phone.waitUntil("the big image", () -> ScrollableCanvas.getSource(canvas).getImage() != null);
		Image shown = ScrollableCanvas.getSource(canvas).getImage();
		// These are the full-size dimensions; the saved file name carries the same 320x240.
		assertEquals(320, shown.getWidth());
		assertEquals(240, shown.getHeight());

		Phone.key(Phone.SOFT_LEFT); // save: pick a folder
		SimpleItemList folders = (SimpleItemList) Phone.top();
		MediaSteps.tap(folders, "c");
		folders.setSelectedIndex(MediaSteps.row(folders, "saved"), true);
		Phone.key(Phone.SOFT_LEFT);
		File file = Phone.file("file:///c/saved/ph114_320x240.png.png"); // the URL's last segment, then ".png"
		Phone.waitUntil("saved", () -> Phone.top() == canvas && file.length() > 0);
		byte[] png = Files.readAllBytes(file.toPath());
		// This is the eight-byte PNG signature that every PNG file starts with.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, Arrays.copyOf(png, 8));

		FileConnectionWrapper fc = new FileConnectionWrapper("file:///c/saved/ph114_320x240.png.png");
		// The file is read back through JSR-75 and decoded by lcdui, so the pixels are compared as
		// the phone would see them.
		Image back = Image.createImage(fc.openInputStream());
		fc.close();
		assertArrayEquals(PhotosTest.rgb(shown), PhotosTest.rgb(back));
	}
}
