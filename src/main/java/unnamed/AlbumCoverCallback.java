/*
 * Listens for an album cover image to finish loading, sets it (padded by 4) as the icon of the
 * shared count item and passes that item to an optional listener. The shared lock keeps this from
 * running while the item is still being built.
 */
package unnamed;

final class AlbumCoverCallback implements ChangeListener {
	private final Object lock;
	private final CountItem[] result;
	private final ChangeListener callback;

	AlbumCoverCallback(final PhotoAlbum album, final Object lock, final CountItem[] result, final ChangeListener cb) {
		this.lock = lock;
		this.result = result;
		callback = cb;
	}

	public void changed(Component item) {
		synchronized (lock) {
			// The item is null if the image arrives before PhotoAlbum builds it; in that case the
			// builder reads the image itself.
			if (result[0] != null) {
				result[0].setIcon(ImageFrame.createPadded(((AsyncImageItem) item).getImage(), 4));
				if (callback != null) {
					callback.changed(result[0]);
				}
			}
		}
	}
}
