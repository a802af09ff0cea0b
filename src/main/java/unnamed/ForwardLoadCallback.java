package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;

/**
 * Handles the profile answer for one forwarded message and always releases the waiting loader.
 */
final class ForwardLoadCallback implements ResponseListener {

    private final Hashtable users;
    private final int index;
    private final Signal latch;
    private final Message owner;

    ForwardLoadCallback(Message owner, Hashtable userCache, int index, Signal monitor) {
        this.owner = owner;
        users = userCache;
        this.index = index;
        latch = monitor;
    }

    public void onDone(ApiRequest request, boolean success) {
        latch.release();
    }

    public void onResult(ApiRequest request, Object result) {
        // Stores the profile under its uid so later forwards from the same sender reuse it.
        try {
            Vector loaded = WidgetOptions.asVector(result);
            if (!WidgetOptions.isEmptyValue(loaded)) {
                Hashtable user = (Hashtable) loaded.elementAt(0);
                users.put(User.parseUid(user), user);

                owner.getForwarded()[index].applyProfiles(users);
            }
        } catch (Exception e) {
            // a malformed answer leaves the profile unchanged
        } finally {
            // Releasing in finally ensures the blocked constructor continues even on a malformed
            // answer.
            latch.release();
        }
    }
}
