package unnamed;

import static unnamed.Phone.pick;

import java.io.InputStream;
import java.net.URL;

/** Steps shared by the audio, player, notes and documents tests. */
final class MediaSteps {
	/** From the main menu: its entry, then (if not 0) the option of the dialog the entry opens. */
	static ScrollMenu open(int entry, int option) {
		app.MainMenu menu = Phone.find(app.MainMenu.class);
		// Closes every screen above the main menu, so the choice below reaches the menu and not a
		// leftover dialog.
		while (Phone.top() != menu)
			DisplayManager.dismiss(Phone.top());
		// The entry is looked up by its code, not by a fixed row.
		Phone.choose(menu, Phone.indexOfCounter(menu, entry));
		if (option != 0)
			pick(option);
		return (ScrollMenu) Phone.top();
	}


	/** The options of the list on top (its middle command), then the one with the code. */
	static void option(int code) {
		Phone.key(Phone.STAR);
		pick(code);
	}

	/** Taps the row of the list that shows the text. */
	static void tap(ScrollMenu list, String text) {
		Phone.choose(list, row(list, text));
	}

	/** The first row that shows the text (waiting for it: the file browser fills its list on its own queue). */
	static int row(ScrollMenu list, String text) {
		// A one-element array so the lambda can write the index. Once the wait ends, it holds the
		// matching row.
		int[] at = { -1 };
		// The rows in the message are read once, before the wait starts.
		Phone.waitUntil("row " + text + " in " + rows(list), () -> {
			Component[] items = items(list);
			for (at[0] = 0; at[0] < items.length; at[0]++)
				if (items[at[0]].toText().contains(text))
					return true;
			return false;
		});
		return at[0];
	}

	static String rows(ScrollMenu list) {
		StringBuilder sb = new StringBuilder();
		for (Component w : items(list))
			sb.append(w.toText()).append('|');
		return sb.toString();
	}

	/** The rows in their flat order (a SimpleItemList packs several into one line). */
	static Component[] items(ScrollMenu list) {
		if (list instanceof SimpleItemList) {
			Component[] flat = (Component[]) Phone.field(list, SimpleItemList.class, "cells");
			// Unfilled cells count as no rows, so row keeps waiting instead of throwing.
			return flat == null ? new Component[0] : flat;
		}
		Component[] items = new Component[list.getItemCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getItem(i);
		return items;
	}

	/** A user's list from the friends list (main menu 2, all friends): the user menu's entry and option. */
	static ScrollMenu ofFriend(String name, int entry, int option) {
		tap(open(2, -30), name);
		pick(entry);
		if (option != 0)
			pick(option);
		return (ScrollMenu) Phone.top();
	}

	/** A group's list from the groups list (main menu 17). */
	static ScrollMenu ofGroup(String name, int entry, int option) {
		tap(open(17, 0), name);
		pick(entry);
		if (option != 0)
			pick(option);
		return (ScrollMenu) Phone.top();
	}

	static String api(int uid, String method, String... kv) {
		return Phone.server.call(uid, method, kv);
	}

	/** The bytes the stand-in serves at the URL. */
	static byte[] get(String url) throws Exception {
		// Bypasses any proxy configured for the JVM.
		try (InputStream in = new URL(url).openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			return in.readAllBytes();
		}
	}
}
