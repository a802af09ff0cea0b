/*
 * Parses the batched photo lookup reply with Photo.parseAll and passes the Photo array to the
 * owning AttachmentsLoader, whose addAll wraps each view in a CellGroup.
 */
package unnamed;

import java.util.Vector;

import app.WidgetOptions;

final class PhotosListener implements ResponseListener
{

	private final AttachmentsLoader owner;

	PhotosListener(AttachmentsLoader loader) {
		owner = loader;
	}

	public final void onResult(ApiRequest request, Object response) {
		final Vector v = WidgetOptions.asVector(response);
		if (v != null) {
			final Photo[] photos = Photo.parseAll(v);
			AttachmentsLoader.addItemsTo(owner, photos);
		}
	}

	public final void onDone(ApiRequest request, boolean cancelled) {
		// nothing here
	}
}
