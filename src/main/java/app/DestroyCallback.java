/*
 * Response listener that calls notifyDestroyed on the Mystiq app once a request delivers a result;
 * completion alone does nothing.
 */
package app;

import unnamed.ApiRequest;
import unnamed.ResponseListener;

final class DestroyCallback
implements ResponseListener {
    private final Mystiq app;

    DestroyCallback(Mystiq mystiq) {
        this.app = mystiq;
    }

    public final void onResult(ApiRequest apiRequest, Object object) {
        this.app.notifyDestroyed();
    }

    public final void onDone(ApiRequest apiRequest, boolean success) {
    }
}
