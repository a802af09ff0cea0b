/*
 * Wraps one news-feed entry. The constructor reads the source, date and type from a response table
 * and builds either a wall post or an array of photos as content, and buildView turns that content
 * into a display component. For any other type, content stays null: applyProfiles then returns at
 * once and buildView returns null. applyProfiles normalizes a profile table and updates the owner
 * from it, which fills in the name that the photo view prints.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Localization;
import app.WidgetOptions;

public final class FeedItem {

    private final int sourceId;
    private final int date;
    private final String type;
    private final Object content;
    private User owner;

    public FeedItem(Hashtable item) {
        sourceId = WidgetOptions.toInt(item.get("source_id"), 0);
        date = WidgetOptions.toInt(item.get("date"), 0);
        type = (String) item.get("type");
        Object content0 = null;
        if ("post".equals(type)) {
            // Copies source_id into to_id and from_id of the caller's own table before WallPost
            // parses it, so the table is changed as a side effect.
            item.put("to_id", item.get("source_id"));
            item.put("from_id", item.get("source_id"));
            WallPost post = new WallPost(item);
            owner = post.getAuthor();
            content0 = post;
        } else if ("photo".equals(type) || "photo_tag".equals(type)) {
            // The source id may be negative here; its absolute value becomes the owner's uid, so
            // -42 and 42 both give user 42.
            owner = new User(Math.abs(sourceId));
            // The list key is the type plus 's', so "photo" reads "photos" and "photo_tag" reads
            // "photo_tags". Its first element is removed before parsing, and a missing list
            // throws.
            Vector arr = (Vector) item.get(type + 's');
            arr.removeElementAt(0);
            content0 = Photo.parseAll(arr);
        }
        content = content0;
    }

    public final void applyProfiles(Hashtable profiles) {
        if (content == null) {
            return;
        }
        User.normalizeUser(profiles);
        owner.update(profiles);
    }

    public final String getSourceIdText() {
        return String.valueOf(sourceId);
    }

    public final Component buildView(int width) {
        if (content instanceof WallPost) {
            return ((WallPost) content).buildView(width);
        } else if (content instanceof Photo[]) {
            TextFlow flow = new TextFlow(width);
            flow.addText("[" + WidgetOptions.formatDateTime(date) + "] " + owner.getName() + ' ', 513, 2);
            // String 40 is used for plain photos and 42 for tags, followed by the photo count and
            // string 41.
            flow.addText(Localization.getString(
                    "photo".equals(type) ? 40 : 42) + ' ' +
                    ((Photo[]) content).length + ' ' + Localization.getString(41));
            flow.setValue(content);
            return flow;
        } else {
            return null;
        }
    }
}
