/*
 * Turns the "ok" code of a friend-action response into an alert dialog, and ignores results that
 * are not a hashtable or have no "ok" key.
 */
package unnamed;

import java.util.Hashtable;

import app.Localization;
import app.WidgetOptions;

final class FriendActionListener implements ResponseListener {
    /**
     * The screen argument is not kept.
     */
    FriendActionListener(UserListScreen request) {}

    public final void onResult(ApiRequest request, Object result) {
        Hashtable response;
        if ((response = WidgetOptions.asHashtable(result)) != null) {
            if (response.containsKey("ok")) {
                // A missing or non-numeric value falls back to -1, which matches no case, so no
                // dialog is shown.
                int code = WidgetOptions.toInt(response.get("ok"), -1);
                String alert = null;

                // Mapping: code 2 shows string 144, code 1 shows string 145, code 4 shows string
                // 146, and code -3 shows string 147. Any other code shows nothing.
                if (code == 2) {
                    alert = Localization.getString(144);
                } else if (code == 1) {
                    alert = Localization.getString(145);
                } else if (code == 4) {
                    alert = Localization.getString(146);
                } else if (code == -3) {
                    alert = Localization.getString(147);
                }

                if (alert != null) {
                    DisplayManager.show(new Dialog(alert, 25));
                }
            }
        }
    }

    public final void onDone(ApiRequest request, boolean finalized) {
    }
}
