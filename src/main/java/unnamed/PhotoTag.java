/*
 * Turns a list of decoded reply tables into immutable photo tag records, each holding a tag id,
 * the tagged user's id, the tagged name and a viewed flag.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;

public final class PhotoTag {
    private final int tagId;
    private final int userId;
    private final String taggedName;
    private final boolean viewed;

    /**
     * A null list gives null, any other list an array of the same size; each element goes through
     * WidgetOptions.asHashtable before it is read.
     */
    public static PhotoTag[] parseTags(Vector object) {
        if (object != null) {
            int p;
            PhotoTag[] tags = new PhotoTag[p = object.size()];

            for (int i = p - 1; i >= 0; i--) {
                tags[i] = new PhotoTag(WidgetOptions.asHashtable(object.elementAt(i)));
            }

            return tags;
        }

        return null;
    }

    private PhotoTag(Hashtable object) {
        tagId = WidgetOptions.toInt(object.get("tag_id"), 0);
        userId = WidgetOptions.toInt(object.get("uid"), 0);
        taggedName = (String) object.get("tagged_name");
        // Missing numbers read as 0, so viewed is true only for a value of 1.
        viewed = WidgetOptions.toInt(object.get("viewed"), 0) == 1;
    }

    public final int getTagId() {
        return tagId;
    }

    public final int getUserId() {
        return userId;
    }


    public final String getTaggedName() {
        return taggedName;
    }


    public final boolean isViewed() {
        return viewed;
    }
}
