/*
 * Turns the batched document lookup reply into a Document array and adds its views to the owning
 * AttachmentsLoader; non-Vector replies, failures and cancels change nothing.
 */
package unnamed;

import java.util.Vector;

import app.WidgetOptions;

final class DocsListener implements ResponseListener
{

	private final AttachmentsLoader owner;

	DocsListener(AttachmentsLoader loader) {
		owner = loader;
	}

	public final void onResult(ApiRequest request, Object response) {
		final Vector v = WidgetOptions.asVector(response);
		if (v != null) {
			final Document[] docs = Document.toArray(v);
			AttachmentsLoader.addItemsTo(owner, docs);
		}
	}

	public final void onDone(ApiRequest request, boolean cancelled) {
		// nothing here
	}
}
