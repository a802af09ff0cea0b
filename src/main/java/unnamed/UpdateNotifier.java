/*
 * Alerts about new counters with a 500 ms vibration, a sound and a redraw, only when LongPoll
 * reports no sessions.
 */
package unnamed;

import app.Mystiq;
import app.SoundPlayer;

final class UpdateNotifier implements Repaintable {
    public final void run() {
        if (!LongPoll.hasSessions()) {
            Mystiq.vibrate(500);
            new SoundPlayer("/upd.mp3").play();
            DisplayManager.refreshCurrent(false);
            ScreenCanvas.requestRepaint();
        }
    }
}
