/*
 * Queued task that clears the panel's consumed-key flag so the next release is handled again.
 */
package unnamed;

final class ResetKeyTask implements Repaintable {

	private final BasePanel panel;

	ResetKeyTask(BasePanel delegate) {
		panel = delegate;
	}

	public final void run() {
		BasePanel.clearKeyConsumed(panel, false);
	}

}
