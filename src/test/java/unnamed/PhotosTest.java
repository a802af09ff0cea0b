package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Settings;

/**
 * Photo albums (PhotoListScreen over PairListRequest, PhotoAlbumForm, an upload through VkUploader) and photo grids
 * (PhotosRequest, AlbumPhotosRequest, PhotoMoveForm, sharing through AttachmentUploader), against the stand-in.
 */
public class PhotosTest {
	/**
	 * pid and aid are quoted in the reply while owner_id is not; aid may be negative. Owner 1 and
	 * pid 107 give the key "1_107".
	 */
	private static final Pattern PHOTO = Pattern.compile("\"pid\":\"(\\d+)\",\"aid\":\"-?\\d+\",\"owner_id\":(-?\\d+)");

	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	static String api(String method, String... kv) {
		return MediaSteps.api(1, method, kv);
	}

	/** The keys ("owner_pid") of the photos a grid shows, in order. */
	static List<String> keys(ScrollMenu grid) {
		List<String> keys = new ArrayList<>();
		for (Component w : MediaSteps.items(grid))
			keys.add(((Photo) w.getValue()).getKey());
		return keys;
	}

	/** The keys of the photos in a reply of the stand-in, in order. */
	static List<String> keys(String json) {
		List<String> keys = new ArrayList<>();
		for (Matcher m = PHOTO.matcher(json); m.find();)
			keys.add(m.group(2) + "_" + m.group(1));
		return keys;
	}

	/** Selects the photo in a grid of one's own and presses fire: its menu, then the entry with the code. */
	static void photoMenu(ScrollMenu grid, String key, int code) {
		// A key not in the grid gives index -1.
		grid.setSelectedIndex(keys(grid).indexOf(key), true);
		Phone.key(Phone.FIRE);
		Phone.pick(code);
	}

	static String text(ScrollMenu m, int row) {
		return m.getItem(row).toText();
	}

	/** An image's pixels as lcdui gives them, without alpha. */
	static int[] rgb(Image im) {
		int[] px = new int[im.getWidth() * im.getHeight()];
		im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
		for (int i = 0; i < px.length; i++)
			px[i] &= 0xFFFFFF;
		return px;
	}

	@Test
	public void aPopupChoiceWithNothingChosenYetShowsAnEmptyRowThatOpensTheChoices() {
		// The choice has four entries and nothing selected, which is the state this test covers.
		SingleChoice privacy = new SingleChoice("Privacy", 4); // as the album form builds it, before any setSelected
		// Strings 133 to 136 are the four choices, so index 2 shows string 135 (133 + 2).
		for (int i = 133; i <= 136; i++)
			privacy.append(app.Localization.getString(i));
		GroupedItemList form = new GroupedItemList(null);
		form.addGroup(privacy);
		DisplayManager.show(form);
		// Row 1 is the choice's row, as the check on text(form, 1) confirms.
		Phone.choose(form, 1);
		Phone.choose(Phone.waitFor(Dialog.class), 2);
		assertEquals(2, privacy.getSelectedIndex());
		assertEquals(app.Localization.getString(135), text(form, 1));
		// The form is taken off the stack so that the next test does not find it on top.
		DisplayManager.dismiss(form);
	}

	@Test
	public void ownAlbumIsCreatedEditedAndDeleted() {
		ScrollMenu albums = MediaSteps.open(3, -43);
		assertEquals("Summer|City|", MediaSteps.rows(albums));
		MediaSteps.option(3); // add
		GroupedItemList form = (GroupedItemList) Phone.top();
		Phone.choose(form, 1);
		Phone.type("Winter");
		Phone.choose(form, 3);
		Phone.type("Snow and ice");
		// Index 2 here is stored as "privacy":2 in the album checked below.
		Phone.choose(form, 5); // privacy: a dialog of its four choices
		Phone.choose((ScrollMenu) Phone.top(), 2);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Summer|City|Winter|", MediaSteps.rows(albums));
		assertTrue(api("photos.getAlbums").contains("\"title\":\"Winter\",\"description\":\"Snow and ice\",\"privacy\":2"));

		albums.setSelectedIndex(MediaSteps.row(albums, "Winter"), true);
		MediaSteps.option(4); // edit: the form holds the album's values, without the comment privacy
		form = (GroupedItemList) Phone.top();
		// The edit form has six rows, fewer than the new-album form, because the comment privacy
		// is left out.
		assertEquals(6, form.getItemCount());
		assertEquals("Winter", text(form, 1));
		Phone.choose(form, 1);
		Phone.type("Winter 2");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Summer|City|Winter 2|", MediaSteps.rows(albums));
		assertTrue(api("photos.getAlbums").contains("\"title\":\"Winter 2\",\"description\":\"Snow and ice\",\"privacy\":2"));

		albums.setSelectedIndex(MediaSteps.row(albums, "Winter 2"), true);
		MediaSteps.option(1); // delete, after its confirm
		assertEquals("64?", text((ScrollMenu) Phone.top(), 0));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Summer|City|", MediaSteps.rows(albums));
		assertFalse(api("photos.getAlbums").contains("Winter"));
	}

	@Test
	public void photoUploadedFromTheFileBrowserStandsInItsAlbum() throws Exception {
		// Red is 2x, green is 2y and blue is 0x40, so (10,5) gives 0x140A40. For x of 128 and 129,
		// red passes 255 and carries into the alpha byte, which TYPE_INT_RGB drops, so red reads 0
		// and 2.
		BufferedImage file = new BufferedImage(130, 98, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 98; y++)
			for (int x = 0; x < 130; x++)
				file.setRGB(x, y, x * 2 << 16 | y * 2 << 8 | 0x40);
		ImageIO.write(file, "png", Phone.file("file:///c/pics/sea.png"));
		// The key list before the upload lets the test find the one new photo afterwards.
		List<String> before = keys(api("photos.get", "aid", "101"));

		MediaSteps.tap(MediaSteps.open(3, -43), "Summer"); // own album: a menu, open (98) or upload here (66)
		Phone.pick(1);
		SimpleItemList files = (SimpleItemList) Phone.top();
		MediaSteps.tap(files, "c");
		MediaSteps.tap(files, "pics");
		MediaSteps.tap(files, "sea.png"); // photos.getUploadServer, the POST, photos.save
		assertEquals("113", text((ScrollMenu) Phone.top(), 0));
		List<String> after = keys(api("photos.get", "aid", "101"));
		assertEquals(before.size() + 1, after.size());
		// The new photo is the last one in the reply.
		String key = after.get(after.size() - 1);
		assertFalse(before.contains(key));

		DisplayManager.dismiss(Phone.top());
		Phone.pick(0); // open the album: the new photo is in it, served from the file's bytes
		ScrollMenu album = (ScrollMenu) Phone.top();
		assertEquals(after, keys(album));
		AsyncImageItem item = (AsyncImageItem) MediaSteps.items(album)[after.indexOf(key)];
		Phone.waitUntil("the photo's image", () -> item.getImage() != null);
		// The expected pixels come from the source image, masked like rgb(), so the server's bytes
		// must decode to the same colours.
		int[] expected = file.getRGB(0, 0, 130, 98, null, 0, 130);
		for (int i = 0; i < expected.length; i++)
			expected[i] &= 0xFFFFFF;
		assertArrayEquals(expected, rgb(item.getImage()));
	}

	@Test
	public void uploadOfAFileThatCannotBeReadAlertsAndSavesNothing() {
		String before = api("photos.get", "aid", "102");
		// The uploader is started directly with a file that does not exist, so the read fails
		// before anything is sent.
		new VkUploader("photos.getUploadServer", "file:///c/none.png", new QueryArguments(new String[] { "aid" }, new String[] { "102" }), null)
				.start();
		Phone.settle();
		assertEquals("120", text((ScrollMenu) Phone.top(), 0));
		// The album's reply is unchanged: nothing was saved.
		assertEquals(before, api("photos.get", "aid", "102"));
	}

	@Test
	public void gridsShowAllPhotosPhotosOfMeAndNewPhotosOfMe() {
		// Setting 19 is used as the count so that the reply covers the same first page the grid
		// shows.
		String page = String.valueOf(Settings.getInt(19));
		ScrollMenu all = MediaSteps.open(3, -40);
		String json = api("photos.getAll", "owner_id", "1", "count", page, "sort", "1");
		assertEquals(keys(json), keys(all));
		// This captures the total, the first element of the reply's response array.
		assertEquals("1-" + page + " 55 " + json.replaceAll("\\{\"response\":\\[(\\d+),.*", "$1"), all.getTitle());
		assertEquals(keys(api("photos.getUserPhotos", "uid", "1", "count", page, "sort", "1")), keys(MediaSteps.open(3, -41)));
		assertEquals(Arrays.asList("2_114"), keys(MediaSteps.open(3, -42))); // Ivan's tag on it is not confirmed yet
	}

	@Test
	public void usersAlbumOpensStraightToItsPhotos() {
		ScrollMenu albums = MediaSteps.ofFriend("Anna", 4, -43);
		assertEquals("Trip|", MediaSteps.rows(albums));
		MediaSteps.tap(albums, "Trip"); // not one's own: no menu
		ScrollMenu photos = (ScrollMenu) Phone.top();
		assertEquals(keys(MediaSteps.api(2, "photos.get", "aid", "103")), keys(photos));
		Phone.choose(photos, 0);
		assertTrue(Phone.field(Phone.top(), ScrollMenu.class, "listener") instanceof PhotoViewScreen);
	}

	@Test
	public void inAnAlbumAPhotoBecomesItsCoverMovesAndIsDeleted() {
		MediaSteps.tap(MediaSteps.open(3, -43), "City");
		Phone.pick(0);
		ScrollMenu city = (ScrollMenu) Phone.top();
		assertEquals(Arrays.asList("1_109", "1_110"), keys(city));

		photoMenu(city, "1_110", 5); // PhotoMoveForm: "make cover", and the album it stands in
		GroupedItemList form = (GroupedItemList) Phone.top();
		// The album choice row is filled in only after its request returns, so the form grows to
		// two rows.
		Phone.waitUntil("the album choice", () -> form.getItemCount() == 2);
		assertEquals("City", text(form, 1));
		Phone.choose(form, 0);
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(api("photos.getAlbums").matches(".*\"title\":\"City\"[^}]*\"thumb_id\":\"110\".*"));

		photoMenu(city, "1_110", 5);
		GroupedItemList move = (GroupedItemList) Phone.top();
		Phone.waitUntil("the album choice", () -> move.getItemCount() == 2);
		Phone.choose(move, 1);
		MediaSteps.tap((ScrollMenu) Phone.top(), "Summer");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(Arrays.asList("1_109"), keys(city));
		// Summer is album 101, where the upload test also checks.
		assertTrue(keys(api("photos.get", "aid", "101")).contains("1_110"));

		city.setSelectedIndex(0, true);
		MediaSteps.option(1); // delete, after its confirm
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(Arrays.asList(), keys(city));
		// City (album 102) is now empty on the server too.
		assertEquals(Arrays.asList(), keys(api("photos.get", "aid", "102")));
	}

	@Test
	public void photoIsSharedOnTheWallAndInAMessage() {
		MediaSteps.tap(MediaSteps.open(3, -43), "Summer");
		Phone.pick(0);
		ScrollMenu summer = (ScrollMenu) Phone.top();
		photoMenu(summer, "1_107", 1); // on the wall
		GroupedItemList post = (GroupedItemList) Phone.top();
		Phone.choose(post, 1);
		Phone.type("My sunset");
		Phone.key(Phone.SOFT_LEFT);
		String wall = api("wall.get", "owner_id", "1", "count", "1");
		assertTrue(wall, wall.contains("\"text\":\"My sunset\"") && wall.contains("\"attachment\":{\"type\":\"photo\",\"photo\":{\"pid\":\"107\""));

		DisplayManager.dismiss(Phone.top()); // the dialog s113; the photo's menu is still open
		Phone.pick(2); // in a message: pick the recipient, then the text
		GroupedItemList msg = (GroupedItemList) Phone.top();
		Phone.choose(msg, 0);
		Phone.pick(2);
		MediaSteps.tap((ScrollMenu) Phone.top(), "Anna");
		Phone.choose(msg, 2);
		Phone.type("Look at this");
		Phone.key(Phone.SOFT_LEFT);
		String inbox = MediaSteps.api(2, "messages.get", "count", "1");
		assertTrue(inbox, inbox.contains("\"body\":\"Look at this\"") && inbox.contains("\"attachment\":{\"type\":\"photo\",\"photo\":{\"pid\":\"107\""));
	}
}
