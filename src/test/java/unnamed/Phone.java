package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import app.Mystiq;
import app.Settings;
import org.microemu.app.Headless;
import standin.Server;

/**
 * Test helper: runs app.Mystiq headless in this JVM (MicroEmulator, as the README starts it) against the
 * stand-in server, presses its keys through ScreenCanvas and reads what DisplayManager shows.
 * Each test class runs in a fresh JVM (surefire reuseForks=false), so each gets a fresh MIDlet.
 */
public final class Phone {
	/** Raw key codes as BasePanel.handleKey maps them. */
	public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = -26, SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = '*', TRAY = '0';

	public static Server server;
	/** The first-run notice that start() found over the start menu and dismissed, or null. */
	public static BasePanel firstRunNotice;

	/** Starts the stand-in and the MIDlet once per JVM; returns when the start menu is shown (or the auto-login is done). */
	public static synchronized void start() {
		// Later calls, including each test class's login, reuse the server and MIDlet started by
		// the first call.
		if (server != null)
			return;
		server = Server.start(0);
		server.setProperties();
		// user.home must be set before Headless.main, or MicroEmulator's file roots would not land
		// in the temporary folder.
		try { // JSR-75 as MicroEmulator serves it, its roots under a fresh user.home: <home>/.microemulator/filesystem/c/ = file:///c/
			java.nio.file.Path home = java.nio.file.Files.createTempDirectory("phone");
			System.setProperty("user.home", home.toString());
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(home)) {
					// Reverse order deletes files before their folders, since File.delete does
					// nothing to a folder that is not empty.
					all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				} catch (java.io.IOException e) {
				}
			}));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "app.Mystiq" });
		// The main menu is already on the stack while the startup screen still shows, so both
		// conditions are needed.
		waitUntil("start menu", () -> find(app.MainMenu.class) != null && find(StartupScreen.class) == null);
		settle();
		if (Settings.isLoadFailed()) {
			firstRunNotice = top();
			key(STAR); // the first-run notice (no saved options): its middle command dismisses it
		}
	}

	/** Logs in from the start menu with a seeded account, as a user who saved settings 0 and 1 would. */
	public static void login(int user) {
		start();
		Settings.setString(0, "user" + user + "@example.com");
		// The stored password is each byte subtracted from 127; for "pass1", 'p' (112) becomes 15.
		byte[] pass = ("pass" + user).getBytes();
		for (int i = 0; i < pass.length; i++)
			pass[i] = (byte) (127 - pass[i]);
		Settings.setBytes(1, pass);
		Settings.save();
		Mystiq.getVK().resetCredentials();
		choose(find(app.StartMenu.class), 1);
		waitUntil("logged in", () -> Mystiq.getVK().isSessionReady());
		settle();
	}

	/** The real file behind a JSR-75 URL such as file:///c/x.mp3 (its folder is made if missing). */
	public static java.io.File file(String url) {
		java.io.File f = new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/" + url.substring("file:///".length()));
		// The folder is made here so that a caller can write the file straight away.
		f.getParentFile().mkdirs();
		return f;
	}

	/** Types the text into the shown TextInputDialog box and submits it (its command that calls the listener). */
	public static void type(String text) {
		waitUntil("text box", () -> DisplayManager.getDisplay().getCurrent() instanceof javax.microedition.lcdui.TextBox);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) DisplayManager.getDisplay().getCurrent();
		box.setString(text);
		((javax.microedition.lcdui.CommandListener) field(null, TextInputDialog.class, "instance"))
				.commandAction((javax.microedition.lcdui.Command) field(null, TextInputDialog.class, "backCommand"), box);
		settle();
	}

	/** Runs the steps while the stand-in holds back its replies (what they ask stays on its way), then waits for the replies. */
	public static void stalled(Runnable steps) {
		// settle() runs only after the lock is released; settling inside would wait for replies
		// that cannot come.
		synchronized (field(server, Server.class, "d")) {
			steps.run();
		}
		settle();
	}

	public static BasePanel top() {
		return ScreenCanvas.getCurrentScreen();
	}

	/** The topmost shown panel of the class, or null. */
	public static <T> T find(Class<T> c) {
		// The search goes from the top of the stack down, holding the stack's lock so that a push
		// or pop cannot shift the indices.
		synchronized (DisplayManager.stack) {
			for (int i = DisplayManager.stack.size() - 1; i >= 0; i--)
				if (c.isInstance(DisplayManager.stack.elementAt(i)))
					return c.cast(DisplayManager.stack.elementAt(i));
		}
		return null;
	}

	public static <T> T waitFor(Class<T> c) {
		waitUntil(c.getSimpleName() + " on top", () -> c.isInstance(top()));
		settle();
		return c.cast(top());
	}

	/** Presses and releases a key, then waits until the program is idle. */
	public static void key(int code) {
		settle();
		ScreenCanvas.getInstance().keyPressed(code);
		ScreenCanvas.getInstance().keyReleased(code);
		settle();
	}

	/** Selects the menu's item at the (flat) index and presses fire, as a user would. */
	public static void choose(ScrollMenu menu, int index) {
		waitUntil("menu on top", () -> top() == menu);
		menu.setSelectedIndex(index, true);
		key(FIRE);
	}

	/** Chooses the item with the action code in the menu on top. */
	public static void pick(int code) {
		ScrollMenu m = (ScrollMenu) top();
		choose(m, indexOfCounter(m, code));
	}

	/** The index of the CountItem with the action code, in a menu's flat item order (a ScrollPane's or a Dialog's). */
	public static int indexOfCounter(ScrollMenu list, int code) {
		Component[] items = list instanceof SimpleItemList ? (Component[]) field(list, SimpleItemList.class, "cells")
				: (Component[]) ((Vector) field(list, ScrollMenu.class, "items")).toArray(new Component[0]);
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof CountItem && ((CountItem) items[i]).getCounter() == code)
				return i;
		throw new AssertionError("no item " + code);
	}

	public static void waitUntil(String what, BooleanSupplier cond) {
		// There is a 15-second limit overall, with the condition polled every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; top: " + top());
			sleep(20);
		}
	}

	/** Waits until the UI queues are empty and no request but an async one (the long poll) is running. */
	public static void settle() {
		// quiet() is checked on both sides of a 60 ms pause, so work posted just after the first
		// check still counts as busy.
		waitUntil("idle", () -> quiet() && pause() && quiet());
	}

	private static boolean quiet() {
		if (!idle((Renderer) field(null, BasePanel.class, "tasks")) || !idle((Renderer) field(null, Mystiq.class, "taskThread"))
				|| !((Vector) field(field(null, ApiRequest.class, "queue"), Renderer.class, "tasks")).isEmpty())
			return false;
		Vector pending = (Vector) field(Mystiq.getVK(), VkApi.class, "pendingRequests");
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				ApiRequest r = (ApiRequest) pending.elementAt(i);
				// Any request that has not started, or is not async, counts as busy; only a
				// running async request (the long poll) is let through.
				if (!r.isRunning() || !((Boolean) field(r, ApiRequest.class, "async")))
					return false;
			}
		}
		return true;
	}

	private static boolean idle(Renderer r) {
		// A missing renderer counts as idle; otherwise its queue must be empty and its thread
		// parked in wait.
		return r == null || ((Vector) field(r, Renderer.class, "tasks")).isEmpty() && r.getState() == Thread.State.WAITING;
	}

	private static boolean pause() {
		sleep(60);
		return true;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public static Object field(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			// This reaches private fields; a null object reads a static field.
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
