/*
 * Receives the batched audio lookup reply. When it is a Vector, the reply becomes an Audio array
 * whose views are added to the owning AttachmentsLoader; failures and cancels are ignored.
 */
package unnamed;

import java.util.Vector;

import app.WidgetOptions;

final class AudioListener implements ResponseListener {
	private final AttachmentsLoader owner;

	AudioListener(AttachmentsLoader loader) {
		owner = loader;
	}

	public final void onResult(ApiRequest request, Object response) {
		final Vector v = WidgetOptions.asVector(response);
		if (v != null) {
			final Audio[] audios = Audio.toArray(v);
			AttachmentsLoader.addItemsTo(owner, audios);
		}
	}

	public final void onDone(ApiRequest request, boolean cancelled) {
	}

}
