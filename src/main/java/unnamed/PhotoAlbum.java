/*
 * Builds photo albums from a two-part response, pairing each album table with its cover photo by
 * album id, and renders an album as a CountItem that shows the cover, the title and the album id.
 * The cover loads asynchronously: toRenderItem starts loading with an AlbumCoverCallback and,
 * under a lock shared with that callback, builds the item with whatever image is already there.
 * The callback then sets the icon when the image arrives.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.WidgetOptions;

/**
 * Album with its cover photo as the Photo base; albumId comes from the album table, not from the
 * cover.
 */
public final class PhotoAlbum extends Photo {
    private final int albumId;
    private final String title;
	private final String description;
	private final int privacy;

    private PhotoAlbum(Hashtable info, Hashtable cover) {
        super(cover);
        albumId = WidgetOptions.toInt(info.get("aid"), 0);
        title = (String) info.get("title");
        description = (String) info.get("description");
		privacy = WidgetOptions.toInt(info.get("privacy"), 0);
    }

	public final Component toRenderItem(ChangeListener cb) {
        // The lock and the one-element array are shared with the callback. If the image arrives
        // first, the callback sees null and does nothing, and the image is read here; otherwise
        // the callback updates the icon of the item built here.
        final Object lock = new Object();
        final CountItem[] result = new CountItem[1];
		AsyncImageItem loader = loadImage(new AlbumCoverCallback(this, lock, result, cb));
		ImageFrame icon;
        synchronized (lock) {
			Image image = loader.getImage();
			// The icon is null while the image has not loaded yet.
			icon = image == null ? null : ImageFrame.createPadded(image, 4);
            result[0] = new CountItem(icon, title, albumId);
			result[0].setValue(this);
        }
        return result[0];
    }

    public final int getAlbumId() {
        return albumId;
    }

	public final String getTitle() {
		return title;
	}

	public final String getDescription() {
		return description;
	}

	public final int getPrivacy() {
		return privacy;
	}

    public static PhotoAlbum[] parseAll(Vector info) {
        if (info != null) {
            // Element 0 holds the covers and element 1 the albums. A missing cover list is treated
            // as empty, so the albums still parse with placeholder covers; a missing album list
            // gives null.
            Vector covers = WidgetOptions.asVector(info.elementAt(0));
            if (covers == null) {
				covers = new Vector();
            }
            Vector albums = WidgetOptions.asVector(info.elementAt(1));
            if (covers != null && albums != null) {
                Hashtable coversMap = new Hashtable();
                // Runs from the end, so when two covers share an album id, the earlier one in the
                // list overwrites the later and wins.
                for (int i = covers.size() - 1; i >= 0; --i) {
                    Hashtable next = (Hashtable) covers.elementAt(i);
                    coversMap.put(next.get("aid"), next);
                }
                PhotoAlbum[] result = new PhotoAlbum[albums.size()];
                for (int i = result.length - 1; i >= 0; --i) {
                    Hashtable album = (Hashtable) albums.elementAt(i);
                    // An album without a matching cover passes null, which Photo turns into
                    // placeholder ids and URLs.
                    result[i] = new PhotoAlbum(
                            album, (Hashtable) coversMap.get(album.get("aid")));
                }
                return result;
            }
        }
        return null;
    }
}
