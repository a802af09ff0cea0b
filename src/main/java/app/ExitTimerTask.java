/*
 * Timer task that calls notifyDestroyed on the Mystiq app passed to its constructor.
 */
package app;

import java.util.TimerTask;

final class ExitTimerTask
extends TimerTask {
    private final Mystiq app;

    ExitTimerTask(Mystiq mystiq) {
        this.app = mystiq;
    }

    public final void run() {
        this.app.notifyDestroyed();
    }
}
