/*
 * A periodic task that advances a DotIndicator by one step for each 300 ms elapsed (700 ms gives
 * two steps and leaves 100). It reports whether the indicator was painted since the previous run.
 */
package unnamed;

final class DotIndicatorTask extends PeriodicTask {
	private final DotIndicator indicator;

	DotIndicatorTask(final DotIndicator indicator, final int n) {
		super(300);
		this.indicator = indicator;
	}

	protected final boolean execute() {
		// advance one animation step per elapsed 300 ms
		while (this.elapsedMillis >= 300L) {
			DotIndicator.setStep(this.indicator, (DotIndicator.getStep(this.indicator) + 1) % 6);
			this.elapsedMillis -= 300L;
		}
		final boolean painted = DotIndicator.isPainted(this.indicator);
		DotIndicator.clearPainted(this.indicator, false);
		return painted;
	}
}
