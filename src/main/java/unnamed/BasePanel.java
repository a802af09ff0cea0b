/*
 * Draws and drives a full-screen panel: a skinned background, a title bar with clock, battery,
 * signal and event icons, the subclass's content, and a bottom bar with up to three commands.
 * Static state is shared by every panel: the skin palette, the status readings (refreshed by a
 * timer every 20 seconds), event slot visibility, and one optional PanelHost. When the host is
 * set, it takes over title height, title painting and title-area touches. Input arrives as queued
 * tasks that call handleKey or dispatchPointerEvent. These try command shortcuts against the
 * command bar and listener first, and pass everything else to onKey or the pointer hooks.
 * Subclasses supply paintContent, invalidate and onKey.
 */
package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;
import app.WidgetOptions;

/** Base class for panels with a title bar and a command bar. */
public abstract class BasePanel extends Component implements PanelHost {

	/**
	 * Skin palette of 11 RGB values, filled by loadSkin. In the shown code, index 0 is the
	 * background, 4 and 5 are the title bar and its text, and 6 and 7 are the command bar and its
	 * labels.
	 */
	private static final int[] colors = new int[11];
	/**
	 * Pixel padding: 8 on pointer-capable devices, 2 otherwise. It is the command bar's top inset,
	 * and the bar height is the soft-key font height plus twice this value.
	 */
	private static final int padding = PlatformKeys.pointerEvents ? 8 : 2;
	/**
	 * Shared queue for the key, reset and pointer tasks posted by every panel.
	 */
	private static final Renderer tasks = new Renderer();
	private static final Font titleFont = FontCache.getFont(513);
	private static final Font softKeyFont = FontCache.getFont(513);

	private static String clockText = "";// Current clock text or the empty string
	private static int batteryLevel = -1;// Current battery level expressed as a percent, -1 if unknown
	private static int signalLevel = -1;// Current network signal level expressed as a percent, -1 if unknown

	/**
	 * One host shared by all panels; when set, it supplies title height, title painting and
	 * title-area touch handling.
	 */
	private static PanelHost host;
	/**
	 * One flag per event icon slot; true means the icon is not drawn.
	 */
	private static boolean[] slotHidden = new boolean[5];
	static {
		// Every slot starts hidden.
		for (int i = slotHidden.length - 1; i >= 0; i--) {
			slotHidden[i] = true;
		}
		// Refreshes the status readings at once and then every 20000 ms on the Timer's background
		// thread.
		new Timer().schedule(new StatusRefreshTask(), 0L, 20000L);
	}

	/**
	 * index must be 0 to 10.
	 */
	public static int getColor(int index) { return colors[index]; }

	/** @return the skin list, each entry a vector of two strings, or null if it is missing or invalid */
	public static Vector loadSkinList() {
		final InputStream stream;
		// The file is a JSON array of two-string arrays; loadSkin uses the second string as a file
		// name under /css/.
		if ((stream = titleFont.getClass().getResourceAsStream("/css/list.txt")) != null) {
			final Vector result = WidgetOptions.asVector(Json.parse(stream));
			WidgetOptions.closeQuietly(stream);
			// A single malformed entry rejects the whole list.
			for (int i = result.size() - 1; i >= 0; i--) {
				final Vector entry;
				if ((entry = WidgetOptions.asVector(result.elementAt(i))) == null || entry.size() != 2) {
					return null;
				}
				if (!(entry.elementAt(0) instanceof String)) {
					return null;
				}
				if (!(entry.elementAt(1) instanceof String)) {
					return null;
				}
			}
			return result;
		} else {
			return null;
		}
	}

	public static void loadSkin() {
		// Defaults are restored on every call, so a disabled, missing or invalid skin leaves the
		// default palette in place.
		System.arraycopy(new int[] {
				0x373737,
				0x4785E9,
				0xFFFFFF,
				0x47739D,
				0x727272,
				0xFFFFFF,
				0x727272,
				0xFFFFFF,
				0xFFFFFF,
				0x000000,
				0x646464
		}, 0, colors, 0, colors.length);
		final int skin;
		// Setting 11 holds a 1-based skin index; 0 selects the defaults.
		if ((skin = Settings.getInt(11)) == 0) {
			return;
		}
		final Vector list;
		// An index past the end of the list keeps the defaults; for example, skin 3 with only two
		// entries returns here.
		if ((list = loadSkinList()) != null && skin <= list.size()) {
		} else {
			return;
		}
		// Skin 2 reads entry 1, whose second string names the color file.
		final Vector entry = WidgetOptions.asVector(list.elementAt(skin - 1));
		final InputStream stream;
		if (
				(stream = titleFont.getClass().getResourceAsStream("/css/" + entry.elementAt(1))) != null) {
		} else {
			return;
		}
		final Vector vec = WidgetOptions.asVector(Json.parse(stream));
		WidgetOptions.closeQuietly(stream);
		// The file must hold exactly one value per palette slot; otherwise the defaults stay.
		if (vec != null && vec.size() == colors.length) {
		} else {
			return;
		}
		for (int i = colors.length - 1; i >= 0; i--) {
			// A value that toInt cannot convert keeps that slot's default.
			colors[i] = WidgetOptions.toInt(vec.elementAt(i), colors[i]);
		}
	}

	public static void setSlotHidden(int slot, boolean status) {
		// The stored flag is inverted: passing true makes the slot's icon visible.
		slotHidden[slot] = !status;
		ScreenCanvas.requestRepaint();
	}

	/**
	 * Updates the shared clock, battery and signal readings, checks free memory, then repaints. It
	 * runs from the timer, tickStatus and setVisible.
	 */
	private static void refreshStatus() {
		final int[] today = WidgetOptions.breakDownTime(
				WidgetOptions.currentTimestamp(),
				0
		);
		// Fields 3 and 4 of the broken-down time, each padded to two digits and joined with a
		// colon.
		clockText = WidgetOptions.twoDigits(today[3]) + ':' + WidgetOptions.twoDigits(today[4]);
		batteryLevel = WidgetOptions.toInt(
				System.getProperty("com.nokia.mid.batterylevel"), -1// A percent value between 0 and 100
		);
		// Falls back to the generic property when the Nokia one yields no number.
		if (batteryLevel < 0) {
			batteryLevel = WidgetOptions.toInt(
					System.getProperty("batterylevel"), -1
			);
		}
		final String signal;
		// Only the first character is read as the bar level. A level above zero becomes a percent:
		// 5 bars gives 5 * 100 / 7 = 71. A level of 0 stays 0 and a non-digit gives -1. An empty
		// property skips the assignment, so the previous reading stays.
		if (!WidgetOptions.isEmptyValue(
				signal = System.getProperty("com.nokia.mid.networksignal") // A bar level value between 0 and 7
		) && (
				signalLevel = WidgetOptions.toInt(signal.substring(0, 1), -1)
		) > 0) {
			signalLevel = signalLevel * 100 / 7;
		}
		// Below 32 KiB free, it collects garbage. If memory is still low, it tries an allocation
		// 512 KiB larger than the total heap and swallows any OutOfMemoryError.
		if (Runtime.getRuntime().freeMemory() < 0x8000L) {
			System.gc();
			if (Runtime.getRuntime().freeMemory() < 0x8000L) {
				try {
					final byte[] b = new byte[0x80000 + (int) Runtime.getRuntime().totalMemory()];
					b[0]++;
				} catch (OutOfMemoryError exc) {
				}
			}
		}
		// This alert appears on every refresh while free memory stays below the threshold.
		if (Runtime.getRuntime().freeMemory() < 0x8000L) {
			DisplayManager.showAlert(Localization.getString(128));
		}
		ScreenCanvas.requestRepaint();
	}

	/**
	 * Replaces the host for all panels; null returns each panel to its own title bar.
	 */
	public static void setHost(PanelHost host) {
		BasePanel.host = host;
	}

	/** Extension point. */
	public abstract void paintContent(Graphics g);

	/** Revalidates size. */
	public abstract void invalidate();

	/**
	 * Handles the <code>key</code> with the mapped <code>action</code>
	 * @param key The raw key code.
	 * @param action The mapped action: <code>-1</code> Left soft key, <code>-2</code> Right soft key, <code>-3</code> Backspace or clear,<br> <code>-7</code> Send key, <code>1</code> Up, <code>6</code> Down, <code>2</code> Left, <code>5</code> Right, <code>8</code> Fire.
	 * @param stateFlags <code>0</code> Press, <code>1</code> Release.
	 */
	public abstract void onKey(int key, int action, int stateFlags);

	/** Hook into lifecycle event. */
	final void notifyAttached() {
		// The host is notified only when this panel has a title area.
		if (host != null && getPanelHeight(this) != 0) {
			host.onPanelChanged(this);
		}
		invalidate();
	}

	/** Hook into lifecycle event. */
	public void onPanelChanged(BasePanel panel) {
		// Ignores notices about itself and revalidates for any other panel.
		if (panel != this) {
			invalidate();
		}
	}

	/** Hook into lifecycle event. */
	public void onShown() {
	}

	/** Queues a key code with its state for handling. */
	public final void queueTap(int x, int y) {
		// The x and y reach handleKey as the raw key code and the state; PointerTask skips panels
		// that are not visible when it runs.
		tasks.post(new PointerTask(this, x, y));
	}

	/** Queues a reset of the key state. */
	protected final void resetKeyState() {
		// The queued task clears keyConsumed, so the next release is handled again.
		tasks.post(new ResetKeyTask(this));
	}

	public void onPointerPressed(PointerEvent event) {
	}

	public void onPointerReleased(PointerEvent event) {
	}

	public void onPointerDragged(PointerEvent event) {
	}

	public final void queuePointer(PointerEvent event, int type) {
		// type is 0 press, 1 release or 2 drag, as read by dispatchPointerEvent.
		tasks.post(new PointerEventTask(this, event, type));
	}

	/**
	 * Set or clear command.
	 *
	 * @param command the command, or null to clear the slot
	 * @param slot the position on the command bar: <ul> <li><code>1</code> - left</li>
	 * <li><code>2</code> - middle</li>
	 * <li><code>3</code> - right</li>
	 * </ul>
	 */
	public void setCommand(PanelCommand command, int slot) {
		// Size is revalidated only when the first command is added to an empty bar or the last one
		// is cleared, because only then does the command bar gain or lose height.
		final boolean add = leftCommand == null && middleCommand == null && rightCommand == null;
		switch (slot) {
			case 1:
				leftCommand = command;
				break;
			case 2:
				middleCommand = command;
				break;
			case 3:
				rightCommand = command;
		}
		if (add || leftCommand == null && middleCommand == null && rightCommand == null) {
			invalidate();
		}
	}

	/** Removes all commands and the command listener, then repaints. */
	public final void clearCommands() {
		// Revalidates only if the bar had commands, since only then does its height drop to zero.
		final boolean remove = !(leftCommand == null && middleCommand == null && rightCommand == null);
		rightCommand = middleCommand = leftCommand = null;
		// Without a listener, soft keys go to onKey and bar taps go to the pointer hooks instead
		// of firing commands.
		commandListener = null;
		if (remove) {
			invalidate();
		}
		requestRepaint();
	}

	private boolean hasCommand(PanelCommand command) {
		return leftCommand == command || rightCommand == command || middleCommand == command;
	}

	/** Sets the command listener */
	public final void setCommandListener(PanelCommandListener listener) {
		commandListener = listener;
	}

	/** Renders {@link #paintContent(Graphics)} and the title and menu bars. */
	public final void paint(Graphics g) {
		// While suspended, nothing is drawn, not even the background.
		if (suspendCount != 0) {
			return;
		}
		// The content is drawn after the background and before the title and command bars, so both
		// bars paint over it.
		paintBackground(g);
		paintContent(g);
		paintDelegated(g, getPanelHeight(this), this);
		final BasePanel delegate = this;
		final int barHeight;
		if ((barHeight = getCommandBarHeight()) != 0) {
			final int w = delegate.getWidth();
			// The bar sits at the panel's bottom edge, at posY + height - barHeight.
			final int y = delegate.getHeight() - barHeight + delegate.posY;
			final int x = delegate.posX;
			delegate.fillBevel(
					g,
					x,
					y,
					w,
					barHeight,
					colors[6],
					1
			);
			g.setColor(0x161616);
			g.drawLine(x, y, x + w, y);
			g.setFont(softKeyFont);
			g.setColor(colors[7]);
			final int vpadding = y + padding;
			// Side labels sit one sixth of the font height in from each edge; the middle label is
			// centered.
			final int hpadding = softKeyFont.getHeight() / 6;
			if (delegate.leftCommand != null) {
				g.drawString(delegate.leftCommand.getLabel(), x + hpadding, vpadding, Graphics.TOP | Graphics.LEFT);
			}
			if (delegate.middleCommand != null) {
				g.drawString(delegate.middleCommand.getLabel(), x + w / 2, vpadding, Graphics.TOP | Graphics.HCENTER);
			}
			if (delegate.rightCommand != null) {
				g.drawString(delegate.rightCommand.getLabel(), x + w - hpadding, vpadding, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public int getWidth() {
		return ScreenCanvas.getScreenWidth();
	}

	public int getHeight() {
		return ScreenCanvas.getScreenHeight();
	}

	/**
	 * Gets the preferred widget width.
	 *
	 * @return <code>widget.getWidth()</code>
	 */
	public int getPreferredWidth() {
		return this.getWidth();
	}

	/** Gets the height available for content. */
	public int getAvailableHeight() {
		return getHeight() - getFullHeight();
	}

	/** Gets the content top pixel index. */
	protected int getContentTop() {
		final BasePanel delegate = this;
		return delegate.posY + delegate.getPanelHeight(this);
	}

	/** Gets the content bottom pixel index. */
	protected int getContentBottom() {
		final BasePanel delegate = this;
		return delegate.posY + delegate.getHeight() - delegate.getCommandBarHeight() - 1;
	}

	protected void paintBackground(Graphics g) {
		g.setColor(colors[0]);
		final BasePanel delegate = this;
		g.fillRect(
				delegate.posX,
				delegate.posY,
				delegate.getWidth(),
				delegate.getHeight()
		);
	}

	public void paintDelegated(Graphics g, int titleHeight, BasePanel forecolor) {
		// A zero height draws nothing; otherwise the host, when set, paints the title in place of
		// this panel's own bar.
		if (titleHeight == 0) {
			return;
		} else if (host != null) {
			host.paintDelegated(g, titleHeight, this);
		} else {
			paintTitleBar(g, titleHeight);
		}
	}

	public final void paintTitleBar(Graphics g, int height) {
		if (height == 0) {
			return;
		}
		// Lays out the status row around a centered clock: battery on the right, signal on the
		// left, then event icons on whichever side still has room. The title goes on a line below.
		final int w = this.getWidth();
		final int x = this.posX;
		final int right = x + w;
		final int top = this.posY;
		this.fillBevel(
				g, x, top, w, height, colors[4], 1
		);
		g.setColor(0x161616);
		g.drawLine(x, top + height - 1, right, top + height - 1);
		g.setFont(titleFont);
		g.setColor(colors[5]);
		final int hpadding = 2, vpadding = top + hpadding;
		int iconRight = right, iconLeft = x + PlatformKeys.keyAlt;
		// Space left on each side of the clock, minus the keyAlt margin; width 240, a 40 px clock
		// and keyAlt 4 give 96 per side.
		int freeRight = (w - titleFont.stringWidth(clockText)) / 2 - PlatformKeys.keyAlt;
		int freeLeft = freeRight;
		g.drawString(
				clockText,
				x + w / 2,
				vpadding,
				Graphics.TOP | Graphics.HCENTER
		);
		final ImageFrame battery;
		// The battery tile's width also sets the signal gauge width and each side's step.
		final int batW = (battery = Icons.sysIcon.getTile(0)).getPaddedWidth();
		final int statusHeight = getStatusBarHeight();
		final int vmed = vpadding + statusHeight / 2;
		// Tile 0 is the outline, and tile 1 is drawn over it clipped to the charge; a 20 px tile
		// at 45 percent shows 9 px.
		if (batteryLevel >= 0) {
			battery.drawAligned(
					g,
					iconRight,
					vmed,
					Graphics.RIGHT | Graphics.VCENTER
			);
			super.pushClip(g);
			g.clipRect(
					iconRight - batW,
					vpadding,
					batW * batteryLevel / 100,
					statusHeight
			);
			Icons.sysIcon.getTile(1).drawAligned(
					g,
					iconRight,
					vmed,
					Graphics.RIGHT | Graphics.VCENTER
			);
			super.popClip(g);
			// Each drawn gauge removes its width plus one pixel from that side's space and moves
			// that side's cursor inward.
			iconRight -= batW + 1;
			freeRight -= batW + 1;
		}
		// Tile 2 is drawn at the panel's left edge, clipped from iconLeft to signalLevel percent
		// of the battery tile's width.
		if (signalLevel >= 0) {
			super.pushClip(g);
			g.clipRect(
					iconLeft,
					vpadding,
					batW * signalLevel / 100,
					statusHeight
			);
			Icons.sysIcon.getTile(2).drawAligned(
					g, x, vmed, Graphics.LEFT | Graphics.VCENTER
			);
			super.popClip(g);
			iconLeft += batW + 1;
			freeLeft -= batW + 1;
		}
		final int eventW = Icons.eventIcon.getTile(0).getPaddedWidth();
		ImageFrame event;
		int eventStart;
		int eventAnchor;
		// Slots run from the highest index down. Each visible icon goes on the left while it fits,
		// then on the right. The first icon that fits on neither side ends the loop, and the
		// remaining slots are not drawn.
		for (int i = slotHidden.length - 1; i >= 0; i--) {
			if (!slotHidden[i]) {
				if (freeLeft >= eventW) {
					event = Icons.eventIcon.getTile(i);
					freeLeft -= eventW + 1;
					eventStart = iconLeft;
					iconLeft += eventW + 1;
					eventAnchor = Graphics.LEFT;
				} else if (freeRight >= eventW) {
					event = Icons.eventIcon.getTile(i);
					freeRight -= eventW + 1;
					eventStart = iconRight;
					iconRight -= eventW + 1;
					eventAnchor = Graphics.RIGHT;
				} else {
					break;
				}
				event.drawAligned(
						g,
						eventStart,
						vmed,
						eventAnchor | Graphics.VCENTER
				);
			}
		}
		// The title line starts 2 px below the status row.
		final int hfull = vpadding + hpadding + statusHeight;
		if (title == null) {
			return;
		} else if (titleFont.stringWidth(title) < w) {
			g.drawString(
					title,
					x + w / 2,
					hfull,
					Graphics.TOP | Graphics.HCENTER
			);
		} else {
			g.drawString(
					title,
					x,
					hfull,
					Graphics.TOP | Graphics.LEFT
			);
		}
	}

	/**
	 * Paints h rows as stripes, shifting all three channels by the same step per stripe so the
	 * total change is about rfin. It returns the clamped color that follows the last stripe. h
	 * must be at least 2, because h / 2 is a divisor.
	 */
	private static int fillGradient(Graphics g, int x, int y, int w, int h, int rs, int gs, int bs, int rfin) {
		final int hdiv2 = h / 2;
		// Stripes are 2 rows tall for any h of 4 or more; an odd h of 5 or more leaves one row to
		// paint after the loop.
		final int hstripe = h / hdiv2;
		final int hmax = y + hstripe * hdiv2;
		int rb = rs, gb = gs, bb = bs;
		// The step is rfin / hdiv2 rounded away from zero: rfin -16 over 5 stripes gives (-16 - 4)
		// / 5 = -4.
		final int rd = (rfin + (hdiv2 - 1) * (rfin > 0 ? 1 : -1)) / hdiv2;
		final int gd = rd;
		final int bd = rd;
		int i = y;
		while (i < hmax) {
			g.setColor(
					Math.max(0, Math.min(rb, 0xFF)),
					Math.max(0, Math.min(gb, 0xFF)),
					Math.max(0, Math.min(bb, 0xFF))
			);
			g.fillRect(x, i, w, hstripe);
			rb += rd;
			gb += gd;
			bb += bd;
			i += hstripe;
		}
		// Leftover rows take the color that follows the last stripe.
		if (i < y + h) {
			g.setColor(
					Math.max(0, Math.min(rb, 0xFF)),
					Math.max(0, Math.min(gb, 0xFF)),
					Math.max(0, Math.min(bb, 0xFF))
			);
			g.fillRect(x, i, w, y + h - i);
		}
		return Math.max(0, Math.min(rb, 0xFF)) << 16 | Math.max(0, Math.min(gb, 0xFF)) << 8 | Math.max(0, Math.min(bb, 0xFF));
	}

	/**
	 * Draws a raised bar: the top half starts 16 above bgColor per channel and fades down, an odd
	 * middle row is solid, and the bottom half keeps darkening. With h 20 and channels of 0x72,
	 * the stripes run 130, 126 and so on down to 114, then 110 down to 94.
	 */
	private void fillBevel(Graphics g, int x, int y, int w, int h, int bgColor, int percentH) {
		final int rs = bgColor >> 16 & 0xFF;
		final int gs = bgColor >> 8 & 0xFF;
		final int bs = bgColor & 0xFF;
		final int hsh = h * 50 / 100;
		final int skew = 16;
		final int startColor = fillGradient(
				g, x, y, w, hsh, rs + skew, gs + skew, bs + skew, -skew
		);
		final int hsh2 = h - hsh * 2;
		g.setColor(startColor);
		g.fillRect(x, y + hsh, w, hsh2);
		fillGradient(
				g,
				x,
				y + hsh + hsh2,
				w,
				hsh,
				startColor >> 16 & 0xFF,
				startColor >> 8 & 0xFF,
				startColor & 0xFF,
				-skew
		);
	}

	protected final int getFullHeight() {
		return getPanelHeight(this) + getCommandBarHeight();
	}

	/** Gets the title height */
	public int getPanelHeight(BasePanel target) {
		// With a host, the host decides this panel's title height, which may be 0.
		if (host != null) {
			return host.getPanelHeight(this);
		} else {
			return getPreferredHeight();
		}
	}

	public final int getPreferredHeight() {
		int result = getStatusBarHeight();
		if (title != null) {
			result += titleFont.getHeight() + 2;
		}
		// Status row, plus an optional title line with a 2 px gap, plus 4 px of padding.
		return result + 2 + 2;
	}

	private static int getStatusBarHeight() {
		// When the battery level is known, the row is also at least one status icon tall.
		return batteryLevel < 0 ? titleFont.getHeight() : Math.max(titleFont.getHeight(), Icons.sysIcon.getTileSize());
	}

	/** Gets the command bar height, 0 if there are no commands. */
	private int getCommandBarHeight() {
		// A 16 px font gives 20 px with padding 2 and 32 px with padding 8.
		return leftCommand == null && rightCommand == null && middleCommand == null ? 0 : softKeyFont.getHeight() + (2 * padding);
	}

	/** Requests a repaint unless painting is suspended. */
	public final void requestRepaint() {
		if (suspendCount != 0) {
			return;
		}
		ScreenCanvas.repaintIfVisible(this);
	}

	/** Prevents <code>paint(Graphics)</code> execution. */
	public final void suspend() {
		++suspendCount;
	}

	/** Allows <code>paint(Graphics)</code> execution. */
	public final void resume() {
		// Clamped at zero so an extra resume cannot make the count negative; painting returns once
		// every suspend has been matched.
		suspendCount = Math.max(suspendCount - 1, 0);
		requestRepaint();
	}

	/** Sets or clears the status title. */
	public void setTitle(String title) {
		if (title == null) {
			if (this.title == null) {
				return;
			}
		} else if (title.equals(this.title)) {
			return;
		}
		// Replacing one title with another keeps the bar height, so only adding or removing a
		// title revalidates.
		final boolean resize = title != null && this.title != null;
		this.title = title;
		if (!resize) {
			invalidate();
		}
		requestRepaint();
	}

	/** Gets the status title. */
	public final String getTitle() {
		return title;
	}

	/**
	 * Nesting count; suspend and resume calls must pair.
	 */
	private volatile int suspendCount = 0;
	private String title;
	private PanelCommandListener commandListener;
	private PanelCommand leftCommand, middleCommand, rightCommand;
	/**
	 * shown gates the queued tasks; keyConsumed marks a release that has already been turned into
	 * a command.
	 */
	private boolean shown, keyConsumed;
	private volatile int posX, posY;

	/**
	 * @param event the pointer event
	 * @param longPress the long press runtime flag
	 */
	private boolean handleCommandTouch(PointerEvent event, boolean longPress) {
		// Returns true when the touch hit the command bar and was acted on.
		final int h;
		if ((h = getCommandBarHeight()) == 0) {
			return false;
		}
		final BasePanel w = this;
		final int top = w.getHeight() - h + w.posY;// Bottom offset
		if (event.y >= top && event.y <= top + h) {
			final int width = w.getWidth();
			final int start = w.posX;
			final int end = start + width;
			if (event.x >= start && event.x <= end) {
				// A long press anywhere on the bar means back; dispatchPointerEvent uses this case
				// for drags.
				if (longPress) {
					w.onBackPressed();
					return true;
				} else if (commandListener != null) {
					// Three equal zones: width 240 gives 0-79 left, 80-159 middle and 160-239
					// right. x 240 passes the bounds check but matches no zone. A tap on an empty
					// zone is still consumed.
					final int part = width / 3;
					final PanelCommand command;
					if (event.x < start + part) {
						command = leftCommand;
					} else if (event.x < start + part * 2) {
						command = middleCommand;
					} else if (event.x < start + part * 3) {
						command = rightCommand;
					} else {
						command = null;
					}
					if (command != null) {
						commandListener.onCommand(w, command);
					}
					return true;
				}
			}
		}
		return false;
	}

	/** Handler for PointerEvent. */
	public void onPointerEvent(PointerEvent event, boolean pressed, BasePanel target) {
		// By default, opens the tray menu at the touch point.
		showTrayMenu(true, event.x, event.y);
	}

	public final boolean isVisible() {
		return shown;
	}

	public final void setVisible(boolean r) {
		// Refreshes the status readings so they are current whenever visibility changes.
		shown = r;
		refreshStatus();
	}

	protected boolean allowsBackground() {
		return true;
	}

	protected boolean isAnimated() {
		return false;
	}

	protected void showTrayMenu(boolean p, int x, int y) {
		DisplayManager.show(Mystiq.getTrayMenu(p, x, y));
	}

	/** Gets the title. */
	protected String getOwnTitle() {
		return title;
	}

	public boolean isModal() {
		return false;
	}

	protected void onBackPressed() {
		DisplayManager.showStackSnapshot();
	}

	static void tickStatus() {
		refreshStatus();
	}

	static void handleKey(BasePanel delegate, int action, int modifier) {
		final int key;
		final int state = modifier;
		// Maps the raw code to the action codes onKey receives: 1 up, 6 down, 2 left, 5 right, 8
		// fire, -1 and -2 soft keys, -3 clear, -7 send, and -4, which fires CLOSE or DELETE. It
		// also produces -5, -6, -8, -9 and 0. Several platform codes map to each action.
		if (action == 0) {
			key = 0;
		} else if (action == PlatformKeys.keyClear) {
			key = -8;
		} else if (action == PlatformKeys.keyBack) {
			key = -9;
		} else if (action == -59 || action == 1 || action == 1610547263 || action == PlatformKeys.keyUp) {
			key = 1;
		} else if (action == -60 || action == 6 || action == 1610547265 || action == PlatformKeys.keyDown) {
			key = 6;
		} else if (action == -61 || action == -3 || action == 2 || action == PlatformKeys.keyLeft) {
			key = 2;
		} else if (action == -62 || action == 5 || action == PlatformKeys.keyRight) {
			key = 5;
		} else if (action == -26 || action == -20 || action == PlatformKeys.keyFire) {
			key = 8;
		} else if (action == -21 || action == '\u0015' || action == PlatformKeys.keySoftLeft) {
			key = -1;
		} else if (action == -22 || action == '\u0016' || action == PlatformKeys.keySoftRight) {
			key = -2;
		} else if (action == -8 || action == 8) {
			key = -3;
		} else if (action == -11 || action == -12) {
			key = -4;
		} else if (action == ' ') {
			key = 0;
		} else if (action == -100 || action == -36) {
			key = -5;
		} else if (action == -101 || action == -37) {
			key = -6;
		} else {
			// Unmatched codes fall back to the platform key name, then to the game action mapping.
			final String name;
			if ((name = ScreenCanvas.keyNameFor(action)) != null) {
				final String src = name.toLowerCase();
				if ("up".equals(src)) {
					key = 1;
				} else if ("down".equals(src)) {
					key = 6;
				} else if ("left".equals(src)) {
					key = 2;
				} else if ("right".equals(src)) {
					key = 5;
				} else if ("fire".equals(src) || "select".equals(src) || "enter".equals(src)) {
					key = 8;
				} else if ("soft1".equals(src) || "soft 1".equals(src) || "soft_1".equals(src) || "softkey 1".equals(src) || "sk2(left)".equals(src) || src.startsWith("left soft")) {
					key = -1;
				} else if ("soft2".equals(src) || "soft 2".equals(src) || "soft_2".equals(src) || "softkey 4".equals(src) || "sk1(right)".equals(src) || src.startsWith("right soft")) {
					key = -2;
				} else if ("backspace".equals(src) || "clear".equals(src)) {
					key = -3;
				} else if ("send".equals(src)) {
					key = -7;
				} else {
					key = ScreenCanvas.mapGameAction(action);
				}
			} else {
				key = ScreenCanvas.mapGameAction(action);
			}
		}
		final int action1 = action;
		final int action2 = key;
		// Any press clears keyConsumed; it survives only across consecutive releases.
		delegate.keyConsumed = delegate.keyConsumed && state == 1;
		if (delegate.commandListener != null) {
			// On press, the soft keys fire the left or right command, and -4 fires CLOSE, or else
			// DELETE, if either is on the bar. '0' opens the tray menu and '*' fires the middle
			// command.
			if (state == 0) {
				if (delegate.leftCommand != null && action2 == -1) {
					delegate.commandListener.onCommand(delegate, delegate.leftCommand);
					return;
				} else if (delegate.rightCommand != null && action2 == -2) {
					delegate.commandListener.onCommand(delegate, delegate.rightCommand);
					return;
				} else if (action2 == -4) {
					final PanelCommand backCmd;
					if (delegate.hasCommand(PanelCommand.CLOSE)) {
						backCmd = PanelCommand.CLOSE;
					} else if (delegate.hasCommand(PanelCommand.DELETE)) {
						backCmd = PanelCommand.DELETE;
					} else {
						backCmd = null;
					}
					if (backCmd != null) {
						delegate.commandListener.onCommand(delegate, backCmd);
						return;
					}
				}
				if (action1 == '0') {
					delegate.showTrayMenu(false, 0, 0);
					return;
				} else if (delegate.middleCommand != null && action1 == '*') {
					delegate.commandListener.onCommand(delegate, delegate.middleCommand);
					return;
				}
			}
			// On release, fire triggers the middle command and '0' calls onBackPressed. Each fires
			// only once until the next press or resetKeyState.
			if (state == 1) {
				if (delegate.keyConsumed) {
					return;
				} else {
					delegate.keyConsumed = true;
					if (delegate.middleCommand != null && action2 == 8) {
						ScreenCanvas.getInstance().keyReleased(action1);
						delegate.commandListener.onCommand(delegate, delegate.middleCommand);
						return;
					} else if (action1 == '0') {
						ScreenCanvas.getInstance().keyReleased(action1);
						delegate.onBackPressed();
						return;
					}
					// No shortcut matched, so the release is not consumed and goes on to onKey.
					delegate.keyConsumed = false;
				}
			}
		}
		// Keys without a command shortcut reach the subclass here, as do all keys when no listener
		// is set.
		delegate.onKey(action1, action2, state);
	}

	/**
	 * Always returns false.
	 */
	static boolean clearKeyConsumed(BasePanel g, boolean wantInput) {
		g.keyConsumed = false;
		return false;
	}

	static void dispatchPointerEvent(BasePanel delegate, PointerEvent event, int type) {
		if (event == null) {
			return;
		}
		// A press goes to the command bar first, then to the title area (via the host when set),
		// otherwise to onPointerPressed. A release always reaches onPointerReleased. A drag inside
		// the command bar triggers back; other drags reach onPointerDragged. Unknown types are
		// ignored.
		switch (type) {
			case 0: {// Press
				if (!delegate.handleCommandTouch(event, false)) {
					boolean handled;
					final int h;
					if ((h = delegate.getPanelHeight(delegate)) == 0) {
						handled = false;
					} else {
						final BasePanel p = delegate;
						// The title area spans posY to posY + h inclusive.
						if (event.y >= p.posY && event.y <= p.posY + h) {
							final int width = delegate.getWidth();
							final int start = p.posX;
							final int end = start + width;
							if (event.x >= start && event.x <= end) {
								if (host != null) {
									host.onPointerEvent(event, false, delegate);
								} else {
									delegate.onPointerEvent(event, false, delegate);
								}
								handled = true;
							} else {
								handled = false;
							}
						} else {
							handled = false;
						}
					}
					if (!handled) {
						delegate.onPointerPressed(event);
					}
					return;
				}
				break;
			}
			case 1: {// Release
				delegate.onPointerReleased(event);
				return;
			}
			case 2: {// Drag
				if (!delegate.handleCommandTouch(event, true)) {
					delegate.onPointerDragged(event);
					return;
				}
				break;
			}
		}
	}

}
