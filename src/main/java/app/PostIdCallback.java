/*
 * Handles the response to a wall post: when setting 22 is on and the response map has a post_id,
 * saves a news item whose id joins the stored id and that post id, so 123 and 45 give 123_45.
 */
package app;

import java.util.Hashtable;

import unnamed.ApiRequest;
import unnamed.Poster;
import unnamed.ResponseListener;

final class PostIdCallback
implements ResponseListener {
    private final int postId;

    PostIdCallback(PostResponseListener postResponseListener, int postId) {
        this.postId = postId;
    }

    public final void onResult(ApiRequest apiRequest, Object object) {
        Hashtable hashtable = WidgetOptions.asHashtable(object);
        if (Settings.getBool(22) && hashtable != null && hashtable.containsKey("post_id")) {
            Poster.saveNewsItemById("", new StringBuffer().append(this.postId).append("_").append(hashtable.get("post_id")).toString());
        }
    }

    public final void onDone(ApiRequest apiRequest, boolean success) {
    }
}
