/*
 * Forwards an add-comment result and its completion to the comment screen, then saves the
 * commented post through Poster when setting 22 is on.
 */
package unnamed;

import app.Settings;

/** Callback запроса добавления комментария. */
final class CommentAddCallback implements ResponseListener {
	private final CommentListScreen owner;
	CommentAddCallback(CommentListScreen owner) {
		this.owner = owner;
	}

	public final void onResult(final ApiRequest r, final Object from) {
		owner.onResult(r, from);
		if (Settings.getBool(22)) {
			Poster.saveNewsItem(owner.post);
		}
	}
	public final void onDone(final ApiRequest r, final boolean success) {
		owner.onDone(r, success);
	}
}
