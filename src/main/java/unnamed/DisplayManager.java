package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The stack of shown panels, top last. Panels are drawn on ScreenCanvas; a native screen (the
 * TextBox of TextInputDialog) may also be on the stack and is then made current itself.
 */
public final class DisplayManager implements ScrollMenuListener {
	/**
	 * Every change to the stack is synchronized on the stack itself.
	 */
	static final Vector stack = new Vector();
	private static Display display;

	private DisplayManager() {
	}

	public static void setDisplay(Display d) {
		display = d;
	}

	public static Display getDisplay() {
		return display;
	}

	/** Puts the panel on top (raising it if it is already shown); null is ignored. */
	public static void show(BasePanel panel) {
		if (panel == null) {
			return;
		}
		panel.notifyAttached();
		// push returns the old top, which is hidden unless it is the same panel being shown again.
		hide(push(panel), panel);
		panel.setVisible(true);
		panel.onShown();
		// setDisplay must have been called before any panel is shown.
		display.setCurrent(ScreenCanvas.getInstance());
		ScreenCanvas.requestRepaint();
	}

	/** Puts a native screen on top and makes it current. */
	public static void setCurrentDisplayable(Displayable screen) {
		hide(push(screen), screen);
		display.setCurrent(screen);
	}

	/** Removes a panel or native screen; what lies below comes back. Null or unknown is ignored. */
	public static void dismiss(Object shown) {
		final Object top;
		synchronized (stack) {
			// Checked before removal: only removing the top brings the one below back, and
			// removing a covered entry leaves the current screen as it is.
			final boolean wasTop = top() == shown;
			if (!stack.removeElement(shown)) {
				return;
			}
			top = wasTop ? top() : null;
		}
		// Visibility and display changes happen outside the lock.
		if (shown instanceof BasePanel) {
			((BasePanel) shown).setVisible(false);
		}
		if (top instanceof BasePanel) {
			final BasePanel panel = (BasePanel) top;
			panel.notifyAttached();
			panel.setVisible(true);
			display.setCurrent(ScreenCanvas.getInstance());
		} else if (top != null) {
			display.setCurrent((Displayable) top);
		}
		ScreenCanvas.requestRepaint();
	}

	/** Is the panel on the stack, whether on top or covered. */
	public static boolean isShowing(BasePanel panel) {
		return stack.contains(panel);
	}

	public static void showAlert(String text) {
		show(new Dialog(text, 25));
	}

	/** Makes the top of the stack current again, e.g. after an event; the flag's meaning is not known. */
	public static void refreshCurrent(boolean flag) {
		final Object top = top();
		// A native screen is made current directly; panels are shown through the canvas.
		if (top instanceof Displayable) {
			display.setCurrent((Displayable) top);
		} else if (top != null) {
			display.setCurrent(ScreenCanvas.getInstance());
		}
	}

	/** Lists the shown panels that have a title; choosing one brings it to the top. */
	public static void showStackSnapshot() {
		final Dialog list = new Dialog(57);
		synchronized (stack) {
			// Runs from the top down, so the topmost panel is listed first.
			for (int i = stack.size() - 1; i >= 0; i--) {
				final Object shown = stack.elementAt(i);
				final String title;
				if (shown instanceof BasePanel && (title = ((BasePanel) shown).getTitle()) != null) {
					final TextFlow row = new TextFlow(title, Dialog.getMaxWidth());
					row.setValue(shown);
					list.addItem(row);
				}
			}
		}
		// The listener dismisses this list and then raises the chosen panel; the panel was stored
		// as the row value at setValue above.
		list.setListener(new DisplayManager());
		show(list);
	}

	public void onItemActivated(ScrollMenu menu, Component item, int index, boolean pointer, int px, int py, int x0, int y0) {
		dismiss(menu);
		show((BasePanel) item.getValue());
	}

	public void onItemSelected(ScrollMenu menu, Component item, int px, int py) {
	}

	public void onKey(ScrollMenu menu, int keyCode, int action, int state) {
	}

	/** The top of the stack, or null. */
	static Object top() {
		synchronized (stack) {
			return stack.isEmpty() ? null : stack.lastElement();
		}
	}

	/** Puts the object on top and returns what was on top before. */
	private static Object push(Object shown) {
		synchronized (stack) {
			final Object old = top();
			// Removing first keeps each object on the stack only once, so a shown panel is raised
			// rather than duplicated.
			stack.removeElement(shown);
			stack.addElement(shown);
			return old;
		}
	}

	private static void hide(Object old, Object shown) {
		if (old != shown && old instanceof BasePanel) {
			((BasePanel) old).setVisible(false);
		}
	}
}
