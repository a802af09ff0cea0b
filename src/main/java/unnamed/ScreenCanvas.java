package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.NoticeTicker;

/**
 * The one full-screen Canvas. It paints the panel stack (a Dialog shows the panels below it) and
 * hands keys and pointer events to the top panel: key state 0 is a press and 1 a repeat while the
 * key is held; pointer type 0 is a press, 1 the release and 2 a long hold, each carrying the press
 * as origin.
 */
public final class ScreenCanvas extends Canvas implements Runnable {
	/**
	 * A long hold fires after 700 ms if the pointer has stayed within 8 px of the press on each
	 * axis.
	 */
	private static final int HOLD_MS = 700, HOLD_SLOP = 8;
	private static ScreenCanvas instance;

	private volatile int heldKey;
	private volatile PointerEvent press, last, pending;

	private ScreenCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Created lazily; the lock keeps two threads from building two canvases.
	 */
	public static synchronized ScreenCanvas getInstance() {
		if (instance == null) {
			instance = new ScreenCanvas();
		}
		return instance;
	}

	public static int getScreenWidth() {
		return getInstance().getWidth();
	}

	public static int getScreenHeight() {
		return getInstance().getHeight();
	}

	public static void requestRepaint() {
		try {
			getInstance().repaint();
		} catch (NullPointerException e) {
			// MicroEmulator's EventDispatcher can lose its pending paint while merging another
			// one; the next repaint draws the screen.
		}
	}

	public static void repaintIfVisible(BasePanel panel) {
		if (DisplayManager.isShowing(panel)) {
			requestRepaint();
		}
	}

	/** The device's name of the key, or null. */
	public static String keyNameFor(int keyCode) {
		try {
			return getInstance().getKeyName(keyCode);
		} catch (Exception e) {
			return null;
		}
	}

	/** The game action of the key, 0 if none. */
	public static int mapGameAction(int keyCode) {
		try {
			return getInstance().getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The top panel, or null when a native screen is on top. */
	public static BasePanel getCurrentScreen() {
		final Object top = DisplayManager.top();
		return top instanceof BasePanel ? (BasePanel) top : null;
	}

	protected void paint(Graphics g) {
		final Object[] shown;
		synchronized (DisplayManager.stack) {
			// Copied under the lock, so painting does not hold the stack.
			shown = new Object[DisplayManager.stack.size()];
			DisplayManager.stack.copyInto(shown);
		}
		int i = shown.length - 1;
		// Steps down over the top run of Dialogs to the first panel below them; with stack [A, B,
		// D1, D2], painting starts at B.
		while (i > 0 && shown[i] instanceof Dialog) {
			i--;
		}
		for (i = Math.max(i, 0); i < shown.length; i++) {
			if (shown[i] instanceof BasePanel) {
				((BasePanel) shown[i]).paint(g);
			}
		}
		// The ticker is painted last, over every panel.
		NoticeTicker.ticker.paint(g, getWidth());
	}

	protected void keyPressed(int keyCode) {
		heldKey = keyCode;
		final BasePanel top = getCurrentScreen();
		if (top != null) {
			top.queueTap(keyCode, 0);
		}
	}

	protected void keyRepeated(int keyCode) {
		final BasePanel top = getCurrentScreen();
		// Repeats count only for the key that is still held.
		if (keyCode == heldKey && top != null) {
			top.queueTap(keyCode, 1);
		}
	}

	/** Ends the hold: repeats of the key are no longer passed on until it is pressed again. */
	public void keyReleased(int keyCode) {
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		pending = last = press = new PointerEvent(x, y, null);
		queuePointer(press, 0);
		// Each press starts its own hold thread, which takes pending as its origin.
		new Thread(this).start();
	}

	protected void pointerDragged(int x, int y) {
		if (press != null) {
			// Drags with no press down are ignored.
			last = new PointerEvent(x, y, press);
		}
	}

	protected void pointerReleased(int x, int y) {
		final PointerEvent origin = press;
		press = null;
		if (origin != null) {
			queuePointer(new PointerEvent(x, y, origin), 1);
		}
	}

	/** Sends a long hold when the pointer stays down near its press. */
	public void run() {
		final PointerEvent origin;
		synchronized (this) {
			origin = pending;
			pending = null;
		}
		try {
			Thread.sleep(HOLD_MS);
		} catch (InterruptedException e) {
		}
		final PointerEvent at = last;
		// No hold is sent once the pointer is released or a newer press has replaced this one. The
		// event carries the latest drag position.
		if (origin != null && press == origin && Math.abs(at.x - origin.x) <= HOLD_SLOP && Math.abs(at.y - origin.y) <= HOLD_SLOP) {
			queuePointer(at, 2);
		}
	}

	private static void queuePointer(PointerEvent event, int type) {
		// Goes to the panel on top at delivery time, so a release after a screen change reaches
		// the new top.
		final BasePanel top = getCurrentScreen();
		if (top != null) {
			top.queuePointer(event, type);
		}
	}
}
