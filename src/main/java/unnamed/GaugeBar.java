package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bar whose width comes from the owner's layout value.
 */
final class GaugeBar extends Widget2 {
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

	public final void paint(final Graphics graphics, final int n, final int n2, final int n3) {
		graphics.setColor(BasePanel.getColor(2));
		final int n4 = n2 + (16 - 8) / 2;
		final int n5 = n2 + 16 - (16 - 8) / 2 - 1;
		// Draws one tick per unit, at the middle of each segment; maxValue 0 draws none.
		for (int i = IntValueItem.getMaxValue(this.owner); i > 0; --i) {
			final int n6 = n + this.barValue * i / IntValueItem.getMaxValue(this.owner) - this.barValue / IntValueItem.getMaxValue(this.owner) / 2;
			graphics.drawLine(n6, n4, n6, n5);
		}
		super.pushClip(graphics);
		// Clips the filled rounded rect to the current/max fraction, e.g. width 100, value 3 of 4
		// fills 75 px; maxValue 0 fills none.
		graphics.clipRect(n, n2, IntValueItem.getMaxValue(this.owner) == 0 ? 0 : this.barValue * IntValueItem.getCurrent(this.owner) / IntValueItem.getMaxValue(this.owner), 16);
		graphics.fillRoundRect(n, n2, this.barValue, 16, 16 / 4, 16 / 4);
		this.popClip(graphics);
		graphics.drawRoundRect(n, n2, this.barValue - 1, 16 - 1, 16 / 4, 16 / 4);
	}

	protected final String getOwnTitle() {
		return String.valueOf(IntValueItem.getCurrent(this.owner));
	}

	GaugeBar(final IntValueItem intValueItem) {
		this(intValueItem, (byte) 0);
	}
}
