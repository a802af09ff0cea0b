/*
 * Response listener that, for a Hashtable result, opens the text input dialog with a maximum size
 * of 140, no constraints and the map's text entry prefilled, sending the submit to the stored
 * listener; any other result is ignored.
 */
package app;

import java.util.Hashtable;

import unnamed.ApiRequest;
import unnamed.ResponseListener;
import unnamed.TextInputDialog;
import unnamed.TextSubmitListener;

final class StatusCallback
implements ResponseListener {
    private final TextSubmitListener listener;

    StatusCallback(TextSubmitListener textSubmitListener) {
        this.listener = textSubmitListener;
    }

    public final void onResult(ApiRequest apiRequest, Object object) {
        if (object instanceof Hashtable) {
            TextInputDialog.show(140, 0, (String)((Hashtable)object).get("text"), this.listener, null, false);
        }
    }

    public final void onDone(ApiRequest apiRequest, boolean success) {
    }
}
