/*
 * Queued task that, when run, dispatches its stored pointer event and type (0 press, 1 release, 2
 * drag) to the panel, but only while the panel is visible.
 */
package unnamed;

final class PointerEventTask implements Repaintable {

	private final PointerEvent event;
	private final int index;
	private final BasePanel panel;

	PointerEventTask(BasePanel panel, final PointerEvent event, int index) {
		this.panel = panel;
		this.event = event;
		this.index = index;
	}

	public final void run() {
		if (panel.isVisible()) {
			BasePanel.dispatchPointerEvent(panel, this.event, index);
		}
	}

}
