/*
 * Holds one photo's ids, image URLs and caption, parsed from either a table or a compact list, and
 * lazily creates the AsyncImageItem that loads its small image. parseAll accepts a mix of both
 * shapes. normalizeUrl maps known placeholder image paths to bundled resources, and maps a
 * non-string URL or "0" to the question image. The loader is created once and reused: later calls
 * only add listeners and request a relayout.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;

public class Photo {
    private final int photoId;
    private final int ownerId;
    private final String url;
    private final String bigUrl;
    private AsyncImageItem loader;
    private final String text;
    private final int albumId;

    public Photo(Hashtable photo) {
        // A null table gives zero ids and placeholder URLs; PhotoAlbum passes null for an album
        // without a cover.
        if (photo == null) {
            photoId = 0;
            ownerId = 0;
            url = "http://null";
            bigUrl = "http://null";
            text = null;
            albumId = 0;
        } else {
            photoId = WidgetOptions.toInt(photo.get("pid"), 0);
            ownerId = WidgetOptions.toInt(photo.get("owner_id"), 0);
            url = normalizeUrl(photo.get("src"));
            bigUrl = normalizeUrl(photo.get("src_big"));
            text = (String) photo.get("text");
            albumId = WidgetOptions.toInt(photo.get("aid"), 0);
        }
    }

    private Photo(Vector photo) {
        // The compact form holds an "owner_photo" key, the small URL and the big URL, so "12_345"
        // gives owner 12 and photo 345. A key without '_' throws.
        String str = (String) photo.elementAt(0);
        photoId = WidgetOptions.toInt(str.substring(str.indexOf('_') + 1), 0);
        ownerId = WidgetOptions.toInt(str.substring(0, str.indexOf('_')), 0);
        url = normalizeUrl(photo.elementAt(1));
        bigUrl = normalizeUrl(photo.elementAt(2));
        albumId = 0;
        text = null;
    }

    public final String getKey() {
        // Rebuilds the compact key, so owner 12 with photo 345 gives "12_345".
        return ownerId + "_" + photoId;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final int getPhotoId() {
        return photoId;
    }

    public int getAlbumId() {
        return albumId;
    }

    public final String getText() {
        return text;
    }

    public final String getBigUrl() {
        return bigUrl;
    }

    public final AsyncImageItem loadImage(final ChangeListener cb) {
        // The first call creates the loader with cb. Later calls add cb only if it is non-null and
        // ask the existing item to relayout.
        if (loader == null) {
            loader = new AsyncImageItem(url, cb);
            loader.setValue(this);
        } else {
            if (cb != null) {
                loader.addListener(cb);
            }
            loader.relayout();
        }
        return loader;
    }

    public static Photo[] parseAll(Vector input) {
        if (input != null) {
            Photo[] result = new Photo[input.size()];
            for (int i = result.length - 1; i >= 0; --i) {
                Object obj = input.elementAt(i);
                if (obj instanceof Vector) {
                    result[i] = new Photo((Vector) obj);
                } else {
                    result[i] = new Photo((Hashtable) obj);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    public static String normalizeUrl(Object url) {
        // The two arrays are paired by index, so each found path is replaced by the resource at
        // the same position; for example, "images/x_null.gif" becomes "/m_null.png".
        if (url instanceof String && !"0".equals(url)) {
            return WidgetOptions.replaceAll((String) url,
                    new String[]{
                        "images/m_null.gif",
                        "images/x_null.gif",
                        "images/question_c.gif",
                        "http://vk.com/images/m_null.gif",
                        "http://vk.com/images/x_null.gif",
                        "http://vk.com/images/question_c.gif",
                        "http://vk.com/images/question_a.gif",
                        "http://vk.com/images/question_b.gif",
                        "/images/question_100.gif"},
                    new String[]{
                        "/m_null.png",
                        "/m_null.png",
                        "/question_c.png",
                        "/m_null.png",
                        "/m_null.png",
                        "/question_c.png",
                        "/question_c.png",
                        "/question_c.png",
                        "/question_c.png"}, false);
        }
        return "/question_c.png";
    }

    public Component toRenderItem(ChangeListener cb) {
        loadImage(cb);
        // Re-attaches this photo as the item's value on every call, not only when the loader is
        // first created.
        loader.setValue(this);
        return loader;
    }
}
