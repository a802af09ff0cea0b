package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.pick;
import static unnamed.MediaSteps.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.MainMenu;
import app.SoundPlayer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audio player (issue 12). MicroEmulator makes no player for the tracks the stand-in serves
 * (Manager.createPlayer knows "audio/x-wav" but not the client's "audio/X-wav"), so play() streams
 * the track into the cache and then takes the code's own "no player" path: nothing sounds and the
 * toggle stays on play. The end of a track is reported as SoundPlayer would report it.
 */
public class PlayerTest {
	@BeforeClass
	public static void login() {
		Phone.login(1);
	}

	/** A fresh playlist of the own tracks with these titles (the first one current), shown from the tray. */
	static PlaylistPlayer player(String... titles) {
		// An existing playlist is cleared: the right soft key asks, and the left one confirms, as
		// clearEmptiesTheRecord shows.
		if (MainMenu.getPlayerPanel() != null) {
			shown();
			Phone.key(Phone.SOFT_RIGHT);
			Phone.key(Phone.SOFT_LEFT);
		}
		for (String t : titles) {
			tap(open(11, -50), t);
			pick(0);
			// A dialog other than the player is answered with the left soft key, so the loop goes
			// on from the list.
			if (Phone.top() instanceof Dialog && !(Phone.top() instanceof PlaylistPlayer))
				Phone.key(Phone.SOFT_LEFT);
		}
		return shown();
	}

	/** The player opened from the tray menu (entry 10). */
	static PlaylistPlayer shown() {
		open(11, -50);
		Phone.key(Phone.TRAY);
		pick(10);
		return Phone.waitFor(PlaylistPlayer.class);
	}

	/** One of the controls the player's middle command shows (0 play, 2 pause, 6/7 volume, 8 options). */
	static void control(int code) {
		Phone.key(Phone.STAR);
		pick(code);
	}

	static SoundPlayer sound(PlaylistPlayer p) {
		return PlaylistPlayer.getPlayer(p);
	}

	static void bar(PlaylistPlayer p, String field, String value) {
		Phone.waitUntil(field + " " + value, () -> shows(p, field).equals(value));
	}

	static String shows(PlaylistPlayer p, String field) {
		return ((Component) Phone.field(p, PlaylistPlayer.class, field)).toText();
	}

	/** Waits until the player's own task queue has run what was posted to it. */
	static void drain(PlaylistPlayer p) {
		Renderer q = (Renderer) Phone.field(p, PlaylistPlayer.class, "taskQueue");
		// settle() does not watch the player's own queue, so that queue must be empty with its
		// thread waiting before the UI is settled.
		Phone.waitUntil("player tasks", () -> ((java.util.Vector) Phone.field(q, Renderer.class, "tasks")).isEmpty() && q.getState() == Thread.State.WAITING);
		Phone.settle();
	}

	static File buffer(String url) {
		return Phone.file("file:///other/mystiq_buf" + HashUtil.md5(url) + ".mp3");
	}

	@Test
	public void playStreamsTheTrackIntoTheCacheAndShowsTheBars() throws Exception {
		PlaylistPlayer p = player("Small Screen");
		assertEquals("[0:06] Midlet - Small Screen|", rows(p));
		control(0);
		String url = sound(p).getPath();
		byte[] track = get(url);
		bar(p, "progressGauge", "100"); // the download is done
		assertArrayEquals(track, Files.readAllBytes(buffer(url).toPath()));
		assertEquals(app.WidgetOptions.formatSize(track.length), shows(p, "sizeField"));
		// Counter 0 means the toggle still offers play, since no player was made.
		assertEquals(0, ((CountItem) Phone.field(p, PlaylistPlayer.class, "playToggle")).getCounter());
		control(6);
		// Each press of 7 lowers the volume by 10, so two presses go from 60 to 40.
		bar(p, "volumeGauge", "60");
		control(7);
		control(7);
		bar(p, "volumeGauge", "40");
		control(6);
		control(2);
		assertFalse(sound(p).isPlaying());
	}

	@Test
	public void aCutDownloadResumesWithARange() throws Exception {
		// The url may come before or after the title in the track object; only one branch matches,
		// so $1$2 gives the url alone.
		String url = api(1, "audio.get", "uid", "1").replaceAll(".*\"url\":\"([^\"]*)\"[^}]*\"Long Poll Blues\".*|.*\"Long Poll Blues\"[^}]*\"url\":\"([^\"]*)\".*", "$1$2");
		byte[] track = get(url);
		// The first 1000 bytes stand for a cut download; the rest must be asked for with a Range,
		// ending with the whole track.
		Files.write(buffer(url).toPath(), Arrays.copyOf(track, 1000));
		PlaylistPlayer p = player("Long Poll Blues");
		control(0);
		bar(p, "progressGauge", "100"); // the download is done
		assertArrayEquals(track, Files.readAllBytes(buffer(url).toPath()));
	}

	@Test
	public void thePlaylistIsKeptAndResumedFromTheTray() {
		PlaylistPlayer old = player("Small Screen", "Morning");
		String tracks = rows(old);
		control(0);
		control(8);
		pick(3);
		assertNull(MainMenu.getPlayerPanel());
		// Closing from the options empties the cache folder.
		assertEquals(0, Phone.file("file:///other/x").getParentFile().list().length);
		PlaylistPlayer p = shown();
		assertNotSame(old, p);
		assertEquals(tracks, rows(p));
		// The resumed player's current track is the stored track's URL.
		assertTrue(api(1, "audio.get", "uid", "1").contains("\"url\":\"" + sound(p).getPath() + "\""));
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		PlaylistPlayer p = player("Small Screen", "Long Poll Blues", "Morning");
		Phone.choose(p, 2);
		assertEquals(2, PlaylistPlayer.getCurrentIndex(p));
		// The end of the last track wraps to the first, and UP from the first row goes to the
		// last.
		p.onEvent("endOfMedia");
		drain(p);
		assertEquals(0, PlaylistPlayer.getCurrentIndex(p));
		p.setSelectedIndex(0, true);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		assertEquals(2, PlaylistPlayer.getCurrentIndex(p));
		// With a single track, its end neither moves on nor plays again.
		p = player("Morning");
		String path = sound(p).getPath();
		p.onEvent("endOfMedia");
		drain(p);
		assertEquals(path, sound(p).getPath());
		assertFalse(sound(p).isPlaying());
	}

	/** Removes the row with the player's left soft key (the controls closed first). */
	static void remove(PlaylistPlayer p, int row) {
		// Panels above the player are closed, so its soft key acts on the playlist.
		while (Phone.top() != p)
			DisplayManager.dismiss(Phone.top());
		p.setSelectedIndex(row, true);
		Phone.key(Phone.SOFT_LEFT);
		drain(p);
	}

	@Test
	public void removingAnotherTrackKeepsTheCurrentOneAndRemovingTheCurrentClosesIt() {
		PlaylistPlayer p = player("Small Screen", "Long Poll Blues", "Morning");
		Phone.choose(p, 1);
		drain(p);
		SoundPlayer current = sound(p);
		// Removing a row before the current track shifts its index from 1 to 0 and keeps its
		// SoundPlayer.
		remove(p, 0); // a track before the current one
		assertEquals(0, PlaylistPlayer.getCurrentIndex(p));
		assertSame(current, sound(p));
		Phone.choose(p, 1);
		drain(p);
		current = sound(p);
		remove(p, 0); // a track before the current, last one
		assertSame(current, sound(p));
		assertEquals("[0:04] Ivan's Band - Morning|", rows(p));
		p = player("Small Screen", "Morning");
		control(0);
		drain(p);
		current = sound(p);
		remove(p, 0); // the current track
		// Removing the current track releases its buffer, and a new SoundPlayer takes its place.
		assertNull(Phone.field(current, SoundPlayer.class, "streamBuffer"));
		assertNotSame(current, sound(p));
	}

	@Test
	public void aStoredTrackGoneFromTheServerCanBeChosenAndRemoved() {
		// The aid of user 2's "Road Song" is added to user 1's list; the reply's digits are the
		// new aid.
		String road = api(2, "audio.get", "uid", "2").replaceAll(".*\"aid\":\"(\\d+)\"[^}]*\"Road Song\".*", "$1");
		String aid = api(1, "audio.add", "aid", road, "oid", "2").replaceAll("\\D", "");
		player("Small Screen", "Road Song");
		control(8);
		pick(3); // closed, the playlist kept
		// The track is deleted on the server after the playlist was stored with it.
		api(1, "audio.delete", "aid", aid, "oid", "1");
		PlaylistPlayer p = shown();
		Phone.choose(p, 1); // its info request finds nothing
		assertSame(p, Phone.top()); // no alert, and the player goes on
		remove(p, 1);
		assertEquals("[0:06] Midlet - Small Screen|", rows(p));
	}

	@Test
	public void clearEmptiesTheRecord() {
		PlaylistPlayer p = player("Small Screen", "Morning");
		assertNotNull(Storage.read("playlist"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("64?|", rows(Phone.waitFor(Dialog.class)));
		Phone.key(Phone.SOFT_LEFT);
		assertNull(MainMenu.getPlayerPanel());
		assertFalse(DisplayManager.isShowing(p));
		assertNull(Storage.read("playlist")); // the record is emptied; an empty record reads as null
		Phone.key(Phone.TRAY);
		// The tray must no longer offer entry 10, the player.
		for (Component w : items((ScrollMenu) Phone.top()))
			assertNotEquals("no player entry in the tray", 10, ((CountItem) w).getCounter());
	}

	@Test
	public void exportCopiesTheTrackToAChosenFolder() throws Exception {
		PlaylistPlayer p = player("Small Screen");
		control(0);
		exported(sound(p).getPath());
	}

	/** Exports the current track to the folder c and checks that it writes all the track's bytes. */
	static void exported(String url) throws Exception {
		control(8);
		pick(5);
		tap((ScrollMenu) Phone.top(), "c");
		Phone.key(Phone.SOFT_LEFT);
		byte[] track = get(url);
		// The exported file is named after the URL's last segment.
		File out = Phone.file("file:///c/" + url.substring(url.lastIndexOf('/') + 1));
		// The export is done once the file has all the track's bytes.
		Phone.waitUntil("export", () -> out.length() == track.length);
		assertArrayEquals(track, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void closingWhileTheDownloadWaitsForTheNetworkEndsIt() throws Exception {
		com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> { // half the track, a stall, the rest
			// The declared length is 2000 but only 1000 bytes come before the 1.5 s stall, so the
			// reader blocks mid-track.
			ex.sendResponseHeaders(200, 2000);
			ex.getResponseBody().write(new byte[1000]);
			ex.getResponseBody().flush();
			Phone.sleep(1500);
			ex.getResponseBody().write(new byte[1000]);
			ex.close();
		});
		slow.start();
		try {
			// Threads already running BufferWorker are noted first, so only the one this player
			// starts is counted.
			java.util.Set<Thread> others = workers();
			SoundPlayer s = new SoundPlayer("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav");
			s.play();
			// The 300 ms puts the worker inside the stall before the player is closed.
			Phone.sleep(300);
			java.util.Set<Thread> mine = workers();
			mine.removeAll(others);
			assertEquals(1, mine.size());
			s.pause(); // as the playlist leaves a track
			s.close();
			Thread worker = mine.iterator().next();
			worker.join(5000);
			assertFalse(worker.isAlive());
		} finally {
			slow.stop(0);
		}
	}

	private static java.util.Set<Thread> workers() {
		java.util.Set<Thread> found = new java.util.HashSet<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			// A thread counts as a worker if any frame of its stack is in app.BufferWorker.
			if (Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("app.BufferWorker")))
				found.add(t);
		});
		return found;
	}

	@Test
	public void aTrackWholeInTheCachePlaysFromItAndExports() throws Exception {
		PlaylistPlayer p = player("Small Screen");
		String url = sound(p).getPath();
		byte[] track = get(url);
		Files.write(buffer(url).toPath(), track); // the server answers its range with 416
		control(0);
		bar(p, "progressGauge", "100");
		assertFalse("alert", Phone.top() instanceof Dialog);
		assertEquals(app.WidgetOptions.formatSize(track.length), shows(p, "sizeField"));
		exported(url);
	}

	/** The player's progress task (like the cursor blink and the loading dots) runs once a period, though ticked more often. */
	@Test
	public void aPeriodicTaskRunsOncePerPeriod() throws Exception {
		int[] runs = { 0 };
		long start = System.currentTimeMillis();
		PeriodicTask task = new PeriodicTask(1000) {
			protected boolean execute() {
				runs[0]++;
				return false;
			}
		};
		// About 15 ticks fall within 1.5 s of a 1000 ms period, yet the task must run only once.
		while (System.currentTimeMillis() - start < 1500) {
			task.tick(); // as TaskScheduler does, every 100 ms
			Thread.sleep(100);
		}
		assertEquals(1, runs[0]);
	}

	/** A gauge row of maximum 0 (a widget's options form builds one for a "gauge" option): its bar paints and takes a tap. */
	@Test
	public void aGaugeOfMaximumZeroPaintsAndTakesATap() {
		GroupedItemList form = new GroupedItemList(null);
		IntValueItem gauge = new IntValueItem("Level", true, 0, 0);
		form.addGroup(gauge);
		Component bar = form.getItem(1);
		bar.paint(javax.microedition.lcdui.Image.createImage(176, 16).getGraphics(), 0, 0, 16);
		// With maximum 0, a tap at x 50 must leave the value at 0.
		gauge.onItemEvent(bar, 50, true, 0, 0);
		assertEquals(0, gauge.getValue2());
	}
}
