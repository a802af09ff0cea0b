/*
 * Pages through the likes of one item by calling getLikes with the request's API method, opcode,
 * item id and the range.
 */
package unnamed;

import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

/**
 * Request that loads the users who liked an item; isActive is always false.
 */
public final class LikesRequest extends PagedRequest {
    private int itemId;
    public LikesRequest(int ownerId, String type, int itemId) {
        super(ownerId, type);
        this.itemId = itemId;
    }

    public final boolean isActive() {
        return false;
    }

    public final void loadRange(int offset, int limit) {
        Mystiq.getVK().getLikes(this, this.apiMethod, this.opcode, this.itemId, offset, limit);
    }

    public final void onDone(ApiRequest request, boolean finished) {
    }

    /**
     * Needs a vector of at least two elements; anything shorter, or a non-vector result, produces
     * no callback. Element 0 is passed through unchanged, and element 1 is parsed into users.
     */
    public final void onResult(ApiRequest request, Object result) {
        Vector response = WidgetOptions.asVector(result);
        if(response != null && response.size() >= 2) {
            Object first = response.elementAt(0);
            Vector users = WidgetOptions.asVector(response.elementAt(1));
            this.callback.onResult(new Object[]{first, User.parseUsers(users)});
        }
    }
}
