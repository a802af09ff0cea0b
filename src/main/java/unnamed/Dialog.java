package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu drawn as a box over the panel below: a popup menu at a point, a centred list, a message
 * box, a confirm box or the busy indicator. Styles without bit 2 bring a CLOSE command that
 * dismisses the dialog.
 */
public class Dialog extends ScrollMenu implements PanelCommandListener {
	private final int anchorX, anchorY;

	private Dialog(int x, int y, int highlight, int style) {
		super(highlight);
		anchorX = x;
		anchorY = y;
		// Style 25 (binary 11001) and 57 get CLOSE; styles 27 and 31 have bit 2 set and get none.
		if ((style & 2) == 0) {
			setCommand(PanelCommand.CLOSE, 3);
			setCommandListener(this);
		}
	}

	/** Popup menu placed at the given point. */
	public Dialog(int x, int y) {
		this(x, y, 1, 0);
	}

	/** Centred list. */
	public Dialog(int style) {
		this(-1, -1, 1, style);
	}

	/** Centred box holding one item. */
	public Dialog(Component item, int style) {
		this(-1, -1, 0, style);
		addItem(item);
	}

	/** Message box: 25 closes itself, 31 takes the caller's commands. */
	public Dialog(String text, int style) {
		this(new TextFlow(text, getMaxWidth()), style);
	}

	/** Confirm box: OPTIONS is yes, HOME is no; the listener dismisses the dialog. */
	public Dialog(String text, PanelCommandListener listener) {
		// Style 31 brings no CLOSE, so only the two commands set here reach the listener.
		this(text, 31);
		setCommand(PanelCommand.OPTIONS, 1);
		setCommand(PanelCommand.HOME, 3);
		setCommandListener(listener);
	}

	/** Busy indicator with no commands. */
	public static Dialog createDefault() {
		return new Dialog(DotIndicator.INSTANCE, 27);
	}

	/** Adds a CountItem entry; listeners read the id back with getCounter. */
	public final void addLabel(ImageFrame icon, String text, int id) {
		addItem(new CountItem(icon, text, id));
	}

	/** Width available to the items of a dialog. */
	public static int getMaxWidth() {
		// Example: a 240-pixel-wide screen leaves 212.
		return ScreenCanvas.getScreenWidth() - 28;
	}

	public int getWidth() {
		return getMaxWidth() + 2 * getMarginX() + getScrollbarWidth();
	}

	/** Fits the items, up to the screen height less a margin. */
	public int getHeight() {
		int h = 0;
		for (int i = getItemCount() - 1; i >= 0; i--) {
			// Items are separated by 4 pixels with none before the first, e.g. three items 20 high
			// give 68.
			h += getItem(i).getHeight() + (i != 0 ? 4 : 0);
		}
		// Taller content is capped at the screen height less 16 and scrolls.
		return Math.min(h + getFullHeight(), ScreenCanvas.getScreenHeight() - 16);
	}

	/** Dialogs have no title bar. */
	public int getPanelHeight(BasePanel target) {
		return 0;
	}

	/** Lays the items out, then places the box at its point or in the middle, inside the screen. */
	public void invalidate() {
		super.invalidate();
		// Space left around the box; it is negative when the box is larger than the screen.
		final int w = ScreenCanvas.getScreenWidth() - getWidth();
		final int h = ScreenCanvas.getScreenHeight() - getHeight();
		if (anchorX < 0) {
			// Only anchorX decides centring; anchorY is then ignored.
			setPosition(w / 2, h / 2);
		} else {
			// Clamps the anchor so the box stays on screen, or sits at 0 when it does not fit.
			setPosition(Math.max(0, Math.min(anchorX, w)), Math.max(0, Math.min(anchorY, h)));
		}
	}

	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		g.setColor(getColor(1));
		// The minus 1 keeps the border inside the box.
		g.drawRect(getX(), getY(), getWidth() - 1, getHeight() - 1);
	}

	public void onCommand(BasePanel panel, PanelCommand command) {
		DisplayManager.dismiss(this);
	}
}
