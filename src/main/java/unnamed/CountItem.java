/*
 * Lays out and paints one menu entry, with an optional icon, label lines and a count badge. Every
 * setter that changes what is drawn calls layout, which recomputes the size and then notifies
 * listeners so containers can lay out again. paint reads only the fields layout cached, so the two
 * must agree on the padding between parts.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.WidgetOptions;

/**
 * Menu entry: an icon, a label (lines split at '\n', or none) and an unread badge. The counter is
 * the entry's action id, the counter value the number on the badge (none when 0).
 */
public class CountItem extends Component {
	private static final Font font = FontCache.getFont(257), badgeFont = FontCache.getFont(513);
	private static final int PAD = 2;

	private final int align;
	private ImageFrame icon;
	private String text;
	private String[] lines;
	/**
	 * width and height include every padding step; textWidth is the widest label line.
	 */
	private int id, count, textWidth, width, height;

	public CountItem(ImageFrame icon, String text, int id) {
		this(icon, text, Graphics.LEFT, id);
	}

	/** align places the label lines under each other: 8 centred, 2 right, otherwise left. */
	public CountItem(ImageFrame icon, String text, int align, int id) {
		this.icon = icon;
		this.align = align;
		this.id = id;
		this.text = text;
		layout();
	}

	public final int getCounter() {
		return id;
	}

	public final void setCounter(int id) {
		this.id = id;
	}

	public final int getCounterValue() {
		return count;
	}

	/** @return whether the badge number changed */
	public final boolean updateCounter(int count) {
		// An unchanged value skips both relayout and the listener notification.
		if (this.count == count) {
			return false;
		}
		this.count = count;
		layout();
		return true;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
		layout();
	}

	public final void setIcon(ImageFrame icon) {
		this.icon = icon;
		layout();
	}

	private void layout() {
		// With null text there are no lines, so only padding and the icon or badge give the size.
		lines = text == null ? new String[0] : WidgetOptions.split(text, '\n');
		textWidth = 0;
		for (int i = lines.length - 1; i >= 0; i--) {
			textWidth = Math.max(textWidth, font.stringWidth(lines[i]));
		}
		// Example: one 40-pixel line, a 16-pixel icon and count 5 with a 6-pixel digit give 2+40+2
		// = 44, then 44+16+2 = 62, then 62+6+6 = 74.
		width = PAD + textWidth + PAD;
		height = lines.length * font.getHeight();
		if (icon != null) {
			width += icon.getPaddedWidth() + (textWidth > 0 ? PAD : 0);
			height = Math.max(height, icon.getPaddedHeight());
		}
		if (count != 0) {
			width += badgeFont.stringWidth(String.valueOf(count)) + 3 * PAD;
			height = Math.max(height, badgeFont.getHeight());
		}
		// The vertical padding is added once, after the tallest of text, icon and badge is chosen.
		height += 2 * PAD;
		notifyListeners();
	}

	public void paint(Graphics g, int x, int y, int bottom) {
		final int middle = y + height / 2;
		x += PAD;
		if (icon != null) {
			icon.drawAligned(g, x, middle, Graphics.LEFT | Graphics.VCENTER);
			x += icon.getPaddedWidth() + PAD;
		}
		g.setFont(font);
		g.setColor(BasePanel.getColor(2));
		final int lineHeight = font.getHeight();
		// Starts the text block so that it is centred on the row's middle.
		int top = middle - lines.length * lineHeight / 2;
		for (int i = 0; i < lines.length; i++) {
			final int spare = textWidth - font.stringWidth(lines[i]);
			// spare is the gap to the widest line: 8 adds half of it, 2 adds all of it, and any
			// other value adds none.
			g.drawString(lines[i], x + (align == 8 ? spare / 2 : align == 2 ? spare : 0), top, Graphics.TOP | Graphics.LEFT);
			top += lineHeight;
		}
		if (count != 0) {
			final String badge = String.valueOf(count);
			// The badge starts one PAD after the text column. Its pill is the digits plus a PAD on
			// each side.
			final int bx = x + textWidth + PAD;
			final int bw = badgeFont.stringWidth(badge) + 2 * PAD;
			final int bh = badgeFont.getHeight();
			g.setColor(BasePanel.getColor(8));
			g.fillRoundRect(bx, middle - bh / 2, bw, bh, 4, 4);
			g.setFont(badgeFont);
			g.setColor(BasePanel.getColor(9));
			g.drawString(badge, bx + PAD, middle - bh / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	protected String getOwnTitle() {
		return text;
	}
}
