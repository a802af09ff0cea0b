/*
 * Polls the server's counters every 30 seconds once started.
 */
package unnamed;

import java.util.Timer;

import app.MainMenu;
import app.Mystiq;

public final class Updater {

    private static final Repaintable alertTask = new UpdateNotifier();
    private static ResponseListener handler;
    private static boolean started;

    public static void start() {
        // The started flag makes repeated calls harmless, and handler is set before scheduling
        // since the first run is immediate.
        if (started) return;
        started = true;
        handler = new UpdateResponseHandler();
        (new Timer()).schedule(new UpdateTask(), 0, 30000);
    }

    public static void checkUpdates() {
        System.gc();
        if (Mystiq.getVK().isSessionReady()) {
            Mystiq.getVK().enqueue(new ApiRequest(VkApi.historyRequest(), handler, true));
        }
    }

    static void handleCounters(int[] counters) {
        // Slot 2 - i takes counter i, so counter 2 drives slot 0 and counter 0 drives slot 2.
        for (int i = 2; i >= 0; --i) {
            BasePanel.setSlotHidden(2 - i, counters[i] != 0);
        }
        // The non-short-circuit | makes all three counters update even after one reports a change.
        if (MainMenu.feedItem.updateCounter(counters[0]) |
                MainMenu.friendsItem.updateCounter(counters[1]) |
                MainMenu.messagesItem.updateCounter(counters[2])) {
            Mystiq.getTaskThread().post(alertTask);
        }
    }
}
