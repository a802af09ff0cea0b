/*
 * Timer task that refreshes the shared clock, battery and signal readings on each run.
 */
package unnamed;

import java.util.TimerTask;

final class StatusRefreshTask extends TimerTask {

	public final void run() {
		BasePanel.tickStatus();
	}

}
