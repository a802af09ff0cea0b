/*
 * Loads an album's photos page by page in two phases. The first loadRange fetches the album's
 * photo ID list and stores the requested range. onResult then stores the IDs and calls loadRange
 * again, which now requests the photos for that slice of IDs. The inherited emptyArgs object
 * serves as the lock and also marks "ID list requested, not yet received". onReset drops the IDs,
 * so the next load fetches the list again.
 */
package unnamed;

import java.util.Vector;

import app.Mystiq;
import app.Settings;
import app.WidgetOptions;

/** Запрос постраничной загрузки фотографий. */
public final class AlbumPhotosRequest extends PagedRequest {
	private final int albumId;
	
	private Object[] results;
	private int offset;
	private int count;
	
	public AlbumPhotosRequest(int ownerId, int albumId) {
		super(ownerId, null);
		this.albumId = albumId;
	}

	public final void onReset() {
		synchronized (emptyArgs) {
			results = null;
		}
	}

	public final void loadRange(final int offset, final int count) {
		synchronized (emptyArgs) {
			if (results == null) {
				// Сначала загрузить список, запомнив параметры запроса
				results = emptyArgs;

				Mystiq.getVK().getPhotoIds(this, opcode, albumId);
				// The range is kept so that onResult can request this first page once the IDs
				// arrive.
				this.offset = offset;
				this.count = count;
			} else {
				Mystiq.getVK().getPhotoById(this, joinArgs(offset, count, results, new StringBuffer().append(opcode).append("_").toString()));
			}
		}
	}

	public final void onResult(final ApiRequest r, final Object from) {
		final Vector response = WidgetOptions.asVector(from);
		if (response == null) {
			// Пустой ответ
			callback.onResult(new Object[] {new Integer(0), new Photo[0]});
			return;
		}

		synchronized (emptyArgs) {
			if (results == emptyArgs) {
				results = new String[response.size()];

				/* Для фото профиля либо по настройке список берётся в обратном порядке. */
				if (-6 == albumId || Settings.getBool(25)) {
					// Example: IDs a, b, c are stored as c, b, a.
					int index = 0;
					for (int i = response.size() - 1; i >= 0; --i) {
						results[index++] = response.elementAt(i);
					}
				} else {
					response.copyInto(results);
				}

				loadRange(offset, count);
			} else {
				// The total is the number of album IDs, not the size of this page.
				final Integer total = new Integer(results.length);
				callback.onResult(new Object[] {total, Photo.parseAll(response)});
			}
		}
	}
	public final void onDone(ApiRequest r, boolean success) { /* Do nothing */ }
}
