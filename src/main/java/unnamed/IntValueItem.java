/*
 * A form entry holding a value from 0 to maxValue, shown as an optional label row above a
 * GaugeBar. getItems creates the bar once and caches the rows in elements. Pointer taps on the bar
 * and setValue change current, which the bar reads when it paints.
 */
package unnamed;

public final class IntValueItem extends ScreenEntry {
	private GaugeBar bar;
	private int maxValue;
	private int current;
	private final boolean interactive;

	public IntValueItem(final String label, final boolean interactive, final int maxValue, final int current) {
		super(label);
		// A negative maxValue or current throws; here current is stored as given.
		if (maxValue >= 0 && current >= 0) {
			this.maxValue = maxValue;
			this.current = current;
			this.interactive = true;
			return;
		}
		throw new IllegalArgumentException("[FGauge] negative values");
	}

	public final Component[] getItems() {
		int n = 0;
		final String label = this.getLabel();
		int n2 = 1;
		if (label != null) {
			++n2;
		}
		final Component[] array = new Component[n2];
		if (this.bar == null) {
			this.elements.setSize(n2);
			this.bar = new GaugeBar(this);
			this.bar.onStateChange(this.getLayout());
			if (label != null) {
				this.elements.setElementAt(new TextFlow(label, this.getLayout()), n++);
			}
			this.elements.setElementAt(this.bar, n++);
		}
		this.elements.copyInto(array);
		return array;
	}

	@Override
	public final void onItemEvent(final Component item, final int px, final boolean byPointer, final int x0, final int y0) {
		if (!byPointer) {
			return;
		}
		if (item == this.bar && this.interactive && this.maxValue > 0) {
			final int width = this.bar.getWidth();
			// Maps the tap position across the bar width to 0..maxValue, adding half a segment to
			// round; with maxValue 0 a tap changes nothing.
			this.current = Math.min(this.maxValue, (px - x0 + width / this.maxValue / 2) * this.maxValue / width);
		}
	}

	public final void setValue(final int n) {
		if (n < 0) {
			throw new IllegalArgumentException("[FGauge] negative values");
		}
		// Values above maxValue are clamped, so 10 with maxValue 4 stores 4.
		this.current = Math.min(this.maxValue, n);
	}

	public final int getValue2() {
		return this.current;
	}

	static int getMaxValue(final IntValueItem intValueItem) {
		return intValueItem.maxValue;
	}

	static int getCurrent(final IntValueItem intValueItem) {
		return intValueItem.current;
	}
}
