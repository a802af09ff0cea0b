/*
 * Reads a counter response and forwards the counts to Updater, or logs out when ok is -1.
 */
package unnamed;

import java.util.Hashtable;

import app.Mystiq;
import app.WidgetOptions;

final class UpdateResponseHandler implements ResponseListener {

    public final void onResult(ApiRequest sender, Object result) {
        final Hashtable data;
        if ((data = WidgetOptions.asHashtable(result)) != null) {
            int ok = WidgetOptions.toInt(data.get("ok"), 0);
            if (ok == -1) {
                Mystiq.getVK().logout(null);
                return;
            }
            // Missing counters count as 0; the order nm, nf, nph fixes which index
            // Updater.handleCounters sees for each.
            int notifications = WidgetOptions.toInt(data.get("nm"), 0);
            int mail = WidgetOptions.toInt(data.get("nf"), 0);
            int photos = WidgetOptions.toInt(data.get("nph"), 0);
            Updater.handleCounters(new int[]{notifications, mail, photos});
        }
    }

    public final void onDone(ApiRequest sender, boolean success) {
    }
}
