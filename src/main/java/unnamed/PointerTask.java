/*
 * Queued task that passes its two stored ints to BasePanel.handleKey as the raw key code and the
 * state, skipping panels that are not visible.
 */
package unnamed;

final class PointerTask implements Repaintable {

	private final int pointX, pointY;
	private final BasePanel panel;

	PointerTask(final BasePanel panel, int pointX, int pointY) {
		this.panel = panel;
		this.pointX = pointX;
		this.pointY = pointY;
	}

	public final void run() {
		if (panel.isVisible()) {
			BasePanel.handleKey(panel, pointX, pointY);
		}
	}

}
