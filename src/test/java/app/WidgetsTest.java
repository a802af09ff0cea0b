/*
 * Exercises the five main-menu widgets end to end. all() logs in when needed, adds any widget not
 * yet in the main menu through the start menu's chooser, and waits until each has its label (the
 * weather widget its icon). Tests open a widget's item menu with menuOf() and leave it with
 * close(). Widgets and their CountItem rows are found in the main menu's cells by class name.
 * Options go through WidgetOptions and storage, and are checked by loading them into a fresh
 * widget as at the next start. Network failure comes from changing http.proxyPort, and each test
 * that changes it restores the old port in finally.
 */
package app;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import miq.widgets.Widget;
import org.junit.Test;

import unnamed.PanelCommand;
import unnamed.CountItem;
import unnamed.Dialog;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.AsyncImageItem;
import unnamed.Json;
import unnamed.Phone;
import unnamed.ScrollableCanvas;
import unnamed.SimpleItemList;
import unnamed.Storage;
import unnamed.TextFieldEntry;
import unnamed.Component;
import widgets.BashWidget.BashWidget;
import widgets.WeatherWidget.WeatherWidget;

public class WidgetsTest {
	/**
	 * These are full class names, matched by index() against each main-menu value's class. The ==
	 * checks against WEATHER hold because every caller passes these same constants.
	 */
	static final String BASH = "widgets.BashWidget.BashWidget", CALEND = "widgets.CalendWidget.CalendWidget", FGA = "widgets.FGAWidget.FGAWidget",
			QUOTE = "widgets.ForismaticWidget.ForismaticWidget", WEATHER = "widgets.WeatherWidget.WeatherWidget";
	/**
	 * The order matches the chooser's rows, so choosing row i toggles ALL[i].
	 */
	static final String[] ALL = { BASH, CALEND, FGA, QUOTE, WEATHER }; // the chooser's rows

	@Test
	public void chosenWidgetsJoinTheMainMenuAndShowWhatTheyFetchedAndParsed() {
		all();
		String bash = label(BASH), quote = label(QUOTE), advice = label(FGA);
		// The parsed quote keeps its line breaks, but neither the raw "<' + '" string nor the
		// "&lt;" entity may remain.
		assertTrue(bash, bash.indexOf('\n') > 0 && bash.indexOf("<' + '") < 0 && bash.indexOf("&lt;") < 0);
		// The calendar label is three parts joined by ";\n".
		assertEquals(3, label(CALEND).split(";\n").length);
		assertTrue(advice, advice.indexOf('"') < 0 && advice.indexOf('\\') < 0);
		assertTrue(quote, quote.indexOf(" (") > 0);
		assertEquals(100, widget(WEATHER).getIcon(null).getWidth()); // size option 1: 100x60
		assertEquals(60, widget(WEATHER).getIcon(null).getHeight());
		// The widget's row shows the widget's label as its text.
		assertEquals(bash, item(BASH).getText());
		// quick_access holds the chosen widgets' class names, so each of the five must appear in
		// it.
		String saved = new String(Storage.read("quick_access")); // what MainMenu starts at the next start
		for (String c : ALL)
			assertTrue(c, saved.contains(c));
	}

	@Test
	public void actionsShowTheCanvasOrFetchAgain() throws Exception {
		all();
		// Entry 0, the calendar's action, shows a ScrollableCanvas. Its image is read from the
		// private source field.
		Dialog d = menuOf(CALEND, 0);
		AsyncImageItem image = (AsyncImageItem) Phone.field(Phone.waitFor(ScrollableCanvas.class), ScrollableCanvas.class, "source");
		Phone.waitUntil("the informer image", () -> image.getWidth() == 120 + 8);
		Phone.key(Phone.SOFT_RIGHT);
		close(d);

		// The bash widget's private text is set to "old" and its action is run again. The wait
		// ends only when a fetch has replaced the label.
		java.lang.reflect.Field text = BashWidget.class.getDeclaredField("text");
		text.setAccessible(true);
		text.set(widget(BASH), "old");
		close(menuOf(BASH, 0));
		Phone.waitUntil("a new quote", () -> !"old".equals(label(BASH)));
	}

	@Test
	public void aQuoteLongerThanAStatusOpensTheFirstInputBoxCutToTheStatusSize() throws Exception {
		all();
		StringBuilder quote = new StringBuilder(label(BASH));
		// The label is appended line by line until the quote passes 140 characters. For example, a
		// 60-character label gives 60, then 121, then 182, where the loop stops.
		while (quote.length() <= 140)
			quote.append('\n').append(label(BASH)); // a long quote, as the site has many
		// Only the row's text changes, so the status box must be seeded from the row and not from
		// the widget.
		item(BASH).setText(quote.toString());
		java.lang.reflect.Field box = unnamed.TextInputDialog.class.getDeclaredField("textBox");
		box.setAccessible(true);
		// With the static field nulled, the next entry builds its TextBox anew.
		box.set(null, null); // the first input box since the start
		Dialog d = menuOf(BASH, 3);
		TextBox status = (TextBox) DisplayManager.getDisplay().getCurrent();
		assertEquals(quote.substring(0, 140), status.getString());
		((javax.microedition.lcdui.CommandListener) Phone.field(null, unnamed.TextInputDialog.class, "instance"))
				.commandAction((javax.microedition.lcdui.Command) Phone.field(null, unnamed.TextInputDialog.class, "okCommand"), status);
		close(d);
	}

	@Test
	public void optionsAreSavedAndInForceAfterARestart() {
		all();
		Dialog d = menuOf(BASH, 1);
		GroupedItemList form = Phone.waitFor(GroupedItemList.class);
		((TextFieldEntry) group(form, 0)).submit("7", null);
		Phone.key(Phone.SOFT_RIGHT);
		close(d);
		// The running widget holds the Integer 7, and a fresh BashWidget loading from storage gets
		// the same value, so the options were saved when the form closed.
		assertEquals(7, widget(BASH).getOptions().get("period"));
		Widget next = new BashWidget(); // as MainMenu makes it at the next start
		new WidgetOptions(next).loadOptions();
		assertEquals(7, next.getOptions().get("period"));

		d = menuOf(WEATHER, 1);
		form = Phone.waitFor(GroupedItemList.class);
		Vector items = (Vector) Phone.field(form, unnamed.ScrollMenu.class, "items");
		int size = -1;
		// Every text field gets 4368. Any row that is not a text field overwrites size, so the
		// last such row is the one chosen as the size popup.
		for (int i = 0; i < items.size(); i++) {
			Object g = ((Component) items.elementAt(i)).getGroup();
			if (g instanceof TextFieldEntry)
				((TextFieldEntry) g).submit("4368", null);
			else
				size = i; // the size popup's last row
		}
		Phone.choose(form, size);
		// Row 2 of the size dialog is chosen. The stored size then reads 2, and the icon height
		// becomes 100 once it is fetched again.
		Phone.choose(Phone.waitFor(Dialog.class), 2);
		Phone.key(Phone.SOFT_RIGHT);
		close(d);
		Phone.waitUntil("the new size", () -> widget(WEATHER).getIcon(null).getHeight() == 100);
		next = new WeatherWidget();
		new WidgetOptions(next).loadOptions();
		assertEquals(4368, next.getOptions().get("city_id"));
		assertEquals(2, next.getOptions().get("size"));
	}

	@Test
	public void theTextGoesToTheStatusTheWallAMessageAndTheTextBuffer() {
		all();
		String text = label(FGA);
		Dialog d = menuOf(FGA, 3);
		TextBox box = (TextBox) DisplayManager.getDisplay().getCurrent();
		// Entry 3 opens a TextBox prefilled with the widget's label.
		assertEquals(text, box.getString());
		Phone.type(text);
		Phone.waitFor(Dialog.class);
		Phone.key(Phone.SOFT_RIGHT); // status only
		close(d);
		// The server's status.get reply, parsed with Json, carries the same text.
		assertEquals(text, ((Hashtable) response(Phone.server.call(1, "status.get"))).get("text"));

		d = menuOf(FGA, 2);
		// Entry 2 opens a form whose first field already holds the label.
		assertEquals(text, ((TextFieldEntry) group(Phone.waitFor(GroupedItemList.class), 0)).getText());
		Phone.key(Phone.SOFT_LEFT); // send
		assertEquals(Localization.getString(113), Phone.waitFor(Dialog.class).toText());
		Phone.key(Phone.SOFT_RIGHT);
		close(d);
		// The newest post, at index 1 of wall.get's response vector, holds the text.
		assertEquals(text, ((Hashtable) ((Vector) response(Phone.server.call(1, "wall.get", "owner_id", "1", "count", "1"))).elementAt(1)).get("text"));

		d = menuOf(FGA, 4);
		assertEquals(text, ((TextFieldEntry) group(Phone.waitFor(GroupedItemList.class), 0)).getText());
		Phone.key(Phone.SOFT_RIGHT); // the message needs a recipient (J7); dropped here
		close(d);

		MainMenu menu = Phone.waitFor(MainMenu.class);
		// With the widget's row selected, the tray's copy row puts its label into slot 15 of the
		// text buffer.
		menu.setSelectedIndex(index(FGA), true);
		Phone.key(Phone.TRAY);
		SimpleItemList tray = Phone.waitFor(SimpleItemList.class);
		Phone.choose(tray, Phone.indexOfCounter(tray, 8));
		assertEquals(text, Mystiq.getTextBuffer()[15]);
	}

	@Test
	public void withNoNetworkEachWidgetWaitsAndTriesAgain() {
		all();
		// All widgets are cleared first, so the ones checked below start while the proxy port is
		// 1.
		chooser(ALL.length); // uncheck all
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			chooser(0, 1, 2, 3, 4);
			// After 1.5 s with the fetches failing, no widget has a label or an icon.
			Phone.sleep(1500);
			for (String c : ALL)
				assertNull(c, c == WEATHER ? widget(c).getIcon(null) : widget(c).getLabel(null));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Once the port is back, each widget gets its data with no new choice in the chooser.
		for (String c : ALL)
			Phone.waitUntil(c, () -> c == WEATHER ? widget(c).getIcon(null) != null : widget(c).getLabel(null) != null);
	}

	@Test
	public void aWidgetUncheckedInTheChooserLeavesTheMenu() {
		all();
		Widget calend = widget(CALEND);
		// Row 1 is ALL[1], the calendar. Unchecking it removes its row, sets the same object's
		// running field to false and drops its class from quick_access.
		chooser(1);
		assertNull(item(CALEND));
		assertFalse((Boolean) Phone.field(calend, calend.getClass(), "running"));
		assertFalse(new String(Storage.read("quick_access")).contains(CALEND));
	}

	@Test
	public void aWidgetHashesAsItsEqualsWithOrWithoutItsListener() {
		all();
		Hashtable shown = new Hashtable();
		// The menu's widget is the key. A new BashWidget with no listener must have the same hash
		// and be equal, or Hashtable.get misses it.
		shown.put(widget(BASH), "menu"); // its listener is the main menu
		assertEquals(widget(BASH).hashCode(), new BashWidget().hashCode()); // as the chooser makes one
		assertEquals("menu", shown.get(new BashWidget()));
	}

	@Test
	public void aStoredSizeOutOfRangeStillLoadsTheWeatherImage() throws Exception {
		all();
		// The informer shown now is kept to compare widths after the restore.
		Widget old = widget(WEATHER);
		chooser(4);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		// A one-entry record in WidgetOptions' layout: the key, a type byte 0 and the int 7 for
		// size.
		java.io.DataOutputStream out = new java.io.DataOutputStream(b); // as WidgetOptions saves it
		out.writeUTF("size");
		out.writeByte(0);
		out.writeInt(7);
		String file = "options/widgets/" + WEATHER;
		// The earlier file is kept so it can be put back after the check.
		byte[] saved = Storage.read(file);
		Storage.write(file, b.toByteArray());
		// Checking the row again starts an informer with the stored size 7, and the wait requires
		// that it still gets an icon.
		chooser(4);
		Phone.waitUntil("the informer", () -> widget(WEATHER).getIcon(null) != null);
		if (saved == null) // back to the size the other cases expect
			Storage.delete(file);
		else
			Storage.write(file, saved);
		chooser(4);
		// Off and then on again, so a new informer reads the restored options. Its width must
		// match the old one's.
		chooser(4); // a fresh informer with the saved options, as at the next start
		Phone.waitUntil("its size", () -> widget(WEATHER).getIcon(null) != null && widget(WEATHER).getIcon(null).getWidth() == old.getIcon(null).getWidth());
	}

	@Test
	public void aFetchThatFailsClosesItsConnection() throws Exception {
		all();
		chooser(ALL.length);
		// A local server on a free loopback port acts as the HTTP proxy. Each connection is served
		// on its own thread.
		java.net.ServerSocket proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		java.util.List<String> hosts = java.util.Arrays.asList("fucking-great-advice.ru", "api.forismatic.com", "rp5.ru");
		Vector<String> ended = new Vector<>(), leftOpen = new Vector<>();
		new Thread(() -> {
			try {
				while (true) {
					java.net.Socket s = proxy.accept();
					new Thread(() -> {
						String host = "?";
						try (s) {
							java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
							// The request line's absolute URL gives the host, and the header lines
							// are skipped up to the blank line.
							host = new java.net.URI(in.readLine().split(" ")[1]).getHost();
							while (!in.readLine().isEmpty())
								;
							// the informer fails at the status, the others in the body
							s.getOutputStream().write((host.equals("rp5.ru") ? "HTTP/1.1 500 Error\r\nConnection: close\r\nContent-Length: 9\r\n\r\n"
									: "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1\r\nx\r\nzz\r\n").getBytes());
							// A client that keeps the socket open makes this read time out after 2
							// s, which puts the host in leftOpen. A close ends the read at -1.
							s.setSoTimeout(2000);
							while (in.read() >= 0)
								;
						} catch (java.net.SocketTimeoutException e) {
							leftOpen.add(host);
						} catch (Exception e) {
						} finally {
							// Every served host is added to ended, whether it closed, timed out or
							// failed.
							ended.add(host);
						}
					}).start();
				}
			} catch (java.io.IOException e) {
			}
		}).start();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		try {
			// Rows 2, 3 and 4 check the three fetching widgets again, so each sends a request
			// through the proxy.
			chooser(2, 3, 4);
			Phone.waitUntil("each connection to close or time out", () -> ended.containsAll(hosts));
		} finally {
			System.setProperty("http.proxyPort", port);
			proxy.close();
		}
		// Only the three hosts are judged; any other connection in leftOpen is dropped.
		leftOpen.retainAll(hosts);
		assertEquals("[]", leftOpen.toString());
	}

	@Test
	public void aBadNumberInTheOptionsCountsAsZero() {
		all();
		Dialog d = menuOf(BASH, 1);
		((TextFieldEntry) group(Phone.waitFor(GroupedItemList.class), 0)).submit("-", null);
		Phone.key(Phone.SOFT_RIGHT);
		close(d);
		assertEquals(1, widget(BASH).getOptions().get("period")); // 0, which the widget raises to 1
	}

	@Test
	public void flagsOptionsAreSavedAndLoadedWithTheOthers() {
		Phone.start();
		FlagsWidget w = new FlagsWidget();
		w.options.put("days", new boolean[] { true, false });
		w.options.put("period", 5);
		new WidgetOptions(w).buildForm(); // from the test resource /app/options.txt
		Phone.waitFor(GroupedItemList.class);
		// The right soft key closes the form and saves it. A fresh FlagsWidget then loads both the
		// boolean array and the number.
		Phone.key(Phone.SOFT_RIGHT);
		FlagsWidget next = new FlagsWidget();
		new WidgetOptions(next).loadOptions();
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) next.options.get("days"));
		assertEquals(5, next.options.get("period"));
	}

	/** A widget with a "flags" option and a number. */
	public static final class FlagsWidget extends Widget {
		/**
		 * getOptions returns this same table, so the test's put() calls change what WidgetOptions
		 * reads and saves.
		 */
		Hashtable options = new Hashtable();

		public FlagsWidget() {
			// The defaults differ from the saved values, so a failed load shows up in the asserts.
			options.put("days", new boolean[2]);
			options.put("period", 3);
		}

		public Hashtable getOptions() {
			return options;
		}

		public void setOptions(Hashtable o) {
			options = o;
		}

		public void startWidget() {}
		public void destroyWidget() {}
		public int isDynamic() { return 0; }
		public int getMenuFlags() { return MENU_OPTIONS; }
		public javax.microedition.lcdui.Image getIcon(String name) { return null; }
		public String getLabel(String name) { return "flags"; }
		public void widgetAction() {}
		public boolean uiElementSelected(Object element, int index) { return false; }
	}

	/** All five widgets in the main menu, each with what it fetched. */
	private static void all() {
		// A login happens only when no session is ready, so the tests share one login.
		if (!Mystiq.getVK().isSessionReady())
			Phone.login(1);
		int n = 0;
		// The indexes of missing widgets are gathered. For example, with only the calendar absent,
		// missing starts with 1 and chooser(1) checks just that row. With none missing, the
		// chooser is not opened.
		int[] missing = new int[ALL.length];
		for (int i = 0; i < ALL.length; i++)
			if (item(ALL[i]) == null)
				missing[n++] = i;
		if (n > 0)
			chooser(java.util.Arrays.copyOf(missing, n));
		for (String c : ALL)
			Phone.waitUntil(c, () -> c == WEATHER ? widget(c).getIcon(null) != null : widget(c).getLabel(null) != null);
	}

	/** Opens the start menu's widget chooser, toggles the rows (ALL.length: every checked row) and closes it. */
	private static void chooser(int... rows) {
		Phone.waitFor(MainMenu.class);
		Phone.key(Phone.STAR);
		StartMenu menu = Phone.waitFor(StartMenu.class);
		Phone.choose(menu, Phone.indexOfCounter(menu, 4));
		GroupedItemList form = Phone.waitFor(GroupedItemList.class);
		// ALL.length alone is a special value: each widget already in the menu has its row chosen,
		// which unchecks it.
		if (rows.length == 1 && rows[0] == ALL.length) {
			for (int i = 0; i < ALL.length; i++)
				if (item(ALL[i]) != null)
					Phone.choose(form, i);
		} else {
			for (int row : rows)
				Phone.choose(form, row);
		}
		// The right soft key closes the chooser form.
		Phone.key(Phone.SOFT_RIGHT);
		menu.onCommand(menu, PanelCommand.CLOSE); // its right soft key; not a key press, as a starting widget's busy dialog may be on top
	}

	/** Opens the widget's item menu in the main menu and chooses the entry (0 action, 1 options, 2 wall, 3 status, 4 message). */
	private static Dialog menuOf(String widget, int entry) {
		MainMenu menu = Phone.waitFor(MainMenu.class);
		Phone.choose(menu, index(widget));
		Dialog d = Phone.waitFor(Dialog.class);
		Phone.choose(d, Phone.indexOfCounter(d, entry));
		return d;
	}

	/** Closes the item menu, back on top when the entry's screen is done. */
	private static void close(Dialog itemMenu) {
		// The item menu comes back on top only once the entry's screen is done, so the close waits
		// for it.
		Phone.waitUntil("the item menu", () -> Phone.top() == itemMenu);
		Phone.key(Phone.SOFT_RIGHT);
	}

	private static Object group(GroupedItemList form, int i) {
		// The form's private groups vector is read by reflection.
		return ((Vector) Phone.field(form, GroupedItemList.class, "groups")).elementAt(i);
	}

	private static Object response(String json) {
		// The server's JSON is parsed, and only its "response" value is returned.
		return ((Hashtable) Json.parse(json.getBytes(java.nio.charset.StandardCharsets.UTF_8))).get("response");
	}

	private static Component[] items() {
		// The main menu's rows are SimpleItemList's private cells array.
		return (Component[]) Phone.field(Mystiq.getMainMenu(), SimpleItemList.class, "cells");
	}

	private static int index(String widgetClass) {
		// Returns the first row whose value's class name equals the given name, or -1. Rows with a
		// null value are skipped.
		Component[] items = items();
		for (int i = 0; i < items.length; i++)
			if (items[i].getValue() != null && items[i].getValue().getClass().getName().equals(widgetClass))
				return i;
		return -1;
	}

	private static CountItem item(String widgetClass) {
		int i = index(widgetClass);
		// Returns null when the widget is not in the menu.
		return i < 0 ? null : (CountItem) items()[i];
	}

	private static Widget widget(String widgetClass) {
		return (Widget) item(widgetClass).getValue();
	}

	private static String label(String widgetClass) {
		return widget(widgetClass).getLabel(null);
	}
}
