package unnamed;

/**
 * Numeric gauge with a label row and a bar row.
 */
public final class IntValueItem extends ScreenEntry {
	private GaugeBar bar;
	private int maxValue;
	private int value2;
	private final boolean interactive;

	/**
	 * The interactive flag is always set true whatever is passed.
	 */
	public IntValueItem(final String label, final boolean interactive, final int maxValue, final int value2) {
		super(label);
		if (maxValue >= 0 && value2 >= 0) {
			this.maxValue = maxValue;
			this.value2 = value2;
			this.interactive = true;
			return;
		}
		throw new IllegalArgumentException("[FGauge] negative values");
	}

	public final Widget2[] getItems() {
		int n = 0;
		final String label = this.getLabel();
		int n2 = 1;
		if (label != null) {
			++n2;
		}
		final Widget2[] array = new Widget2[n2];
		// Rows are built once on first request; a later label change is not reflected.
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
	public final void onItemEvent(final Widget2 item, final int n, final boolean b, final int n2, final int n3) {
		if (!b) {
			return;
		}
		if (item == this.bar && this.interactive && this.maxValue > 0) {
			final int width = this.bar.getWidth();
			// Maps the tap position across the bar width to 0..maxValue, adding half a segment to
			// round; with maxValue 0 a tap changes nothing.
			this.value2 = Math.min(this.maxValue, (n - n2 + width / this.maxValue / 2) * this.maxValue / width);
		}
	}

	public final void setValue(final int n) {
		if (n < 0) {
			throw new IllegalArgumentException("[FGauge] negative values");
		}
		this.value2 = Math.min(this.maxValue, n);
	}

	public final int getValue2() {
		return this.value2;
	}

	static int getMaxValue(final IntValueItem intValueItem) {
		return intValueItem.maxValue;
	}

	static int getCurrent(final IntValueItem intValueItem) {
		return intValueItem.value2;
	}
}
