/*
 * The horizontal bar drawn for an IntValueItem. Its width comes from the layout value passed to
 * onStateChange. paint reads the owner's maxValue and current to draw one tick per segment, a
 * rounded fill covering the current fraction, and an outline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class GaugeBar extends Component {
	private int barValue;
	private final IntValueItem owner;

	private GaugeBar(final IntValueItem owner, final byte b) {
		this.owner = owner;
	}

	@Override
	public final void onStateChange(final int barValue) {
		this.barValue = barValue;
	}

	public final int getWidth() {
		return this.barValue;
	}

	public final int getHeight() {
		return 16;
	}

	/**
	 * Each tick sits at the middle of its segment: width 100 and maxValue 4 put ticks at x+88, 63,
	 * 38 and 13, and maxValue 0 draws no ticks. pushClip and popClip bracket the narrowed clip
	 * used for the fill.
	 */
	public final void paint(final Graphics graphics, final int x, final int y, final int bottom) {
		graphics.setColor(BasePanel.getColor(2));
		final int tickTop = y + (16 - 8) / 2;
		final int tickBottom = y + 16 - (16 - 8) / 2 - 1;
		for (int i = IntValueItem.getMaxValue(this.owner); i > 0; --i) {
			final int tickX = x + this.barValue * i / IntValueItem.getMaxValue(this.owner) - this.barValue / IntValueItem.getMaxValue(this.owner) / 2;
			graphics.drawLine(tickX, tickTop, tickX, tickBottom);
		}
		super.pushClip(graphics);
		// Clips the filled rounded rect to the current/max fraction, e.g. width 100, value 3 of 4
		// fills 75 px; maxValue 0 fills none.
		graphics.clipRect(x, y, IntValueItem.getMaxValue(this.owner) == 0 ? 0 : this.barValue * IntValueItem.getCurrent(this.owner) / IntValueItem.getMaxValue(this.owner), 16);
		graphics.fillRoundRect(x, y, this.barValue, 16, 16 / 4, 16 / 4);
		this.popClip(graphics);
		graphics.drawRoundRect(x, y, this.barValue - 1, 16 - 1, 16 / 4, 16 / 4);
	}

	protected final String getOwnTitle() {
		return String.valueOf(IntValueItem.getCurrent(this.owner));
	}

	GaugeBar(final IntValueItem intValueItem) {
		this(intValueItem, (byte) 0);
	}
}
