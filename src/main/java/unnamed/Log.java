package unnamed;

import java.util.Vector;

/**
 * Keeps the last lines written for the log view of the tray menu.
 */
public final class Log {
	private static final Vector lines = new Vector();

	public static void write(String line) {
		synchronized (lines) {
			// At most 32 lines are kept; the oldest is dropped first.
			if (lines.size() == 32) {
				lines.removeElementAt(0);
			}
			lines.addElement(line);
		}
	}

	/** Shows the kept lines, oldest first, in a message box. */
	public static void show() {
		final StringBuffer text = new StringBuffer();
		synchronized (lines) {
			for (int i = 0; i < lines.size(); i++) {
				text.append(lines.elementAt(i)).append('\n');
			}
		}
		// The dialog is shown only after the lock is released.
		DisplayManager.show(new Dialog(text.toString(), 25));
	}
}
