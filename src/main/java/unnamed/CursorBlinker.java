/*
 * Blinks a ScrollMenu's cursor corners: each run flips the menu's corner flag and counts the flip,
 * and the task reports done only after six or more flips.
 */
package unnamed;

final class CursorBlinker extends PeriodicTask {
	private final ScrollMenu owner;
	private int count;

	CursorBlinker(ScrollMenu owner, int interval) {
		super(100);
		this.owner = owner;
		int i = 0;
		count = i;
	}

	protected final boolean execute() {
		ScrollMenu menu = owner;
		ScrollMenu.setDrawCorners(menu, !ScrollMenu.isDrawCorners(menu));
		this.count += 1;
		return true;
	}

	public final boolean isDone() {
		// Done also needs the corners to be shown, so the blink never stops with them hidden.
		if (this.count > 5) {
			boolean bool = ScrollMenu.isDrawCorners(owner);
			return bool;
		}
		return false;
	}

	public final void reset() {
		this.count = 0;
	}
}
