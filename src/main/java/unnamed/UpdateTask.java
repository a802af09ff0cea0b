/*
 * Runs Updater.checkUpdates on the timer thread at each scheduled tick.
 */
package unnamed;

import java.util.TimerTask;

final class UpdateTask extends TimerTask {
    public final void run() {
        Updater.checkUpdates();
    }
}
