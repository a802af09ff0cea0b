/*
 * Wraps the listener used by AttachmentUploader.startUpload for wall posts and passes each result
 * to it first. When setting 22 is on and the response has a post_id, it then saves the post
 * through Poster under the recipient name with a key such as 42_7 for owner 42 and post 7.
 */
package unnamed;

import java.util.Hashtable;

import app.Settings;
import app.WidgetOptions;

/** Callback запроса публикации поста. */
final class PostIdCallback implements ResponseListener {
	private final AttachmentUploader owner;
	private final ResponseListener callback;
	private final int ownerId;

	PostIdCallback(AttachmentUploader owner, ResponseListener callback, int ownerId) {
		this.owner = owner;
		this.callback = callback;
		this.ownerId = ownerId;
	}

	public final void onResult(final ApiRequest r, final Object from) {
		callback.onResult(r, from);
		final Hashtable result = WidgetOptions.asHashtable(from);

		if (Settings.getBool(22) && result != null && result.containsKey("post_id")) {
			if (owner.recipientName == null) {
				// A missing recipient name is saved as an empty string.
				owner.recipientName = "";
			}

			Poster.saveNewsItemById(owner.recipientName, new StringBuffer().append(ownerId).append("_").append(result.get("post_id")).toString());
		}
	}
	public final void onDone(final ApiRequest r, final boolean success) { callback.onDone(r, success); }
}
