/*
 * Requests one page of audio albums for each loadRange call and passes the callback the total
 * count plus the parsed albums.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

/** Запрос постраничной загрузки списка. */
public final class AudioAlbumsRequest extends PagedRequest  {
	public AudioAlbumsRequest(int opcode) {
		super(opcode, null);
	}

	public final void loadRange(final int offset, final int count) {
		Mystiq.getVK().getAudioAlbums(this, opcode, offset, count);
	}

	public final void onResult(final ApiRequest r, final Object result) {
		Vector response = WidgetOptions.asVector(result);
		if (response != null) {
			// The response starts with the total, then holds one Hashtable per album, e.g. [12, a,
			// b] gives total 12 and two albums; a non-list response triggers no callback.
			Integer total = (Integer) response.elementAt(0);
			response.removeElementAt(0);
			final Album[] albums = new Album[response.size()];
			for (int i = albums.length - 1; i >= 0; i--) {
				albums[i] = new Album((Hashtable) response.elementAt(i));
			}
			callback.onResult(new Object[] {total, albums});
		}
	}
	public final void onDone(ApiRequest r, boolean success) { /* Do nothing */ }
}
