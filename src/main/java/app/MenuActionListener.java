/*
 * Forwards menu picks to MainMenu.handleItemAction: activation passes direct as false and
 * selection passes it as true. Key events are ignored.
 */
package app;

import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.Component;

final class MenuActionListener implements ScrollMenuListener {
	public final void onItemActivated(ScrollMenu menu, Component item, int index, boolean repeated, int x, int y, int width, int height) {
		MainMenu.handleItemAction(menu, item, x, y, false);
	}

	public final void onItemSelected(ScrollMenu menu, Component item, int x, int y) {
		MainMenu.handleItemAction(menu, item, x, y, true);
	}

	public final void onKey(ScrollMenu menu, int code, int x, int y) {
	}
}
