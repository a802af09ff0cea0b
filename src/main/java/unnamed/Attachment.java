/*
 * Wraps one post attachment as a type string plus a payload whose Java class decides all later
 * behaviour. Response tables go through fromTable, which drops unsupported types and reads the
 * nested table stored under the type's own key. The other constructors wrap an Audio, Photo or
 * Document that is already built, or a bare URL. getText, open, createView, getId, getOwnerId and
 * getKey all pick their branch by the payload's class with instanceof, and typeFor maps the type
 * string to an icon.
 */
package unnamed;

import java.util.Hashtable;

import app.Icons;
import app.Mystiq;

public final class Attachment {
    public static final String PHOTO = "photo";
    public static final String POLL = "poll";
    public static final String AUDIO = "audio";
    public static final String LINK = "link";
    public static final String NOTE = "note";
    public static final String VIDEO = "video";
    public static final String DOC = "doc";
    public static final String GRAFFITI = "graffiti";

    private static final String APP = "app";

    public static Attachment fromTable(Hashtable data) {
        if (data == null) {
            return null;
        }
        final String type = (String) data.get("type");
        // Video is not in this list, so a video entry yields null here even though typeFor has an
        // icon for it.
        if (!PHOTO.equals(type) && !AUDIO.equals(type) && !GRAFFITI.equals(type) && !LINK.equals(type) &&
                !POLL.equals(type) && !NOTE.equals(type) && !DOC.equals(type) && !APP.equals(type)) {
            return null;
        }
        return new Attachment(data);
    }

    private final String type;
    private final Object info;

    /**
     * Returns the post icon tile for a type string, or null for an unknown or null type.
     */
    public static ImageFrame typeFor(String type) {
        if (PHOTO.equals(type)) {
            return Icons.postIcon.getTile(2);
        }
        if (VIDEO.equals(type)) {
            return Icons.postIcon.getTile(3);
        }
        if (AUDIO.equals(type)) {
            return Icons.postIcon.getTile(4);
        }
        if (GRAFFITI.equals(type)) {
            return Icons.postIcon.getTile(5);
        }
        if (LINK.equals(type)) {
            return Icons.postIcon.getTile(6);
        }
        if (NOTE.equals(type)) {
            return Icons.postIcon.getTile(7);
        }
        if (APP.equals(type)) {
            return Icons.postIcon.getTile(8);
        }
        if (POLL.equals(type)) {
            return Icons.postIcon.getTile(9);
        }
        if (DOC.equals(type)) {
            return Icons.postIcon.getTile(11);
        }
        return null;
    }

    private Attachment(Hashtable data) {
        // The payload sits under a key equal to the type, so {type: photo, photo: {...}} passes
        // the inner photo table on.
        this((Hashtable) data.get(
                (String) data.get("type")), (String) data.get("type"));
    }

    /**
     * info is read directly for link and app types, so it must be non-null there; an unlisted type
     * such as video gets a null payload.
     */
    public Attachment(Hashtable info, String type) {
        this.type = type;
        if (PHOTO.equals(this.type)) {
            this.info = new Photo(info);
        } else if (AUDIO.equals(this.type)) {
            this.info = new Audio(info);
        } else if (GRAFFITI.equals(this.type)) {
            this.info = new GraffitiAttachment(info);
        } else if (LINK.equals(this.type)) {
            // A link is kept as a two-element array, URL at index 0 and title at index 1, which
            // getText and open index into.
            final String[] parts = new String[2];
            parts[0] = (String) info.get("url");
            parts[1] = (String) info.get("title");
            this.info = parts;
        } else if (POLL.equals(this.type)) {
            this.info = new Poll(info);
        } else if (NOTE.equals(this.type)) {
            this.info = new Note(info);
        } else if (DOC.equals(this.type)) {
            this.info = new Document(info);
        } else if (APP.equals(this.type)) {
            this.info = (String) info.get("app_name");
        } else {
            this.info = null;
        }
    }

    public Attachment(Audio audio) {
        this.type = AUDIO;
        this.info = audio;
    }

    public Attachment(Photo photo) {
        this.type = PHOTO;
        this.info = photo;
    }

    public Attachment(Document doc) {
        this.type = DOC;
        this.info = doc;
    }

    public Attachment(String type, String url) {
        this.type = type;
        // A StringBuffer payload marks a URL-only attachment: getKey returns the URL, while
        // getText, getId and getOwnerId fall through to their defaults.
        this.info = new StringBuffer(url);
    }

    /**
     * Other payloads give owner id, underscore, id; a photo with owner 5 and id 42 gives 5_42, and
     * types without ids give 0_0.
     */
    public final String getKey() {
        if (info instanceof StringBuffer) {
            return info.toString();
        }
        return new StringBuffer().append(getOwnerId()).append('_').append(getId()).toString();
    }

    public final String getText() {
        if (info instanceof Poll) {
            return ((Poll) info).getQuestion();
        }
        if (info instanceof Audio) {
            return ((Audio) info).getDisplayName();
        }
        if (info instanceof String[]) {
            return ((String[]) info)[1];
        }
        if (info instanceof Note) {
            return ((Note) info).getTitle();
        }
        if (info instanceof Document) {
            return ((Document) info).getDisplayName();
        }
        if (info instanceof String) {
            return (String) info;
        }
        return null;
    }

    /**
     * A GraffitiAttachment is a Photo, so it opens in the photo viewer; app and URL-only payloads
     * do nothing.
     */
    public final void open(int x, int y) {
        if (info instanceof String[]) {
            Mystiq.platformRequestEx(((String[]) info)[0]);
        } else if (info instanceof Photo) {
            new PhotoViewScreen((Photo) info).start();
        } else if (info instanceof Poll) {
            new PollVoteScreen((Poll) info).start();
        } else if (info instanceof Audio) {
            ((Audio) info).onAction(x, y);
        } else if (info instanceof Note) {
            ((Note) info).showMenu(x, y);
        } else if (info instanceof Document) {
            Mystiq.platformRequestEx(((Document) info).getUrl());
        }
    }

    /**
     * Only photo, audio and document payloads have a view; callers get null for every other type.
     */
    public final Component createView(ChangeListener onChange, int colWidth) {
        if (info instanceof Photo) {
            return ((Photo) info).toRenderItem(onChange);
        }
        if (info instanceof Audio) {
            return ((Audio) info).createView(colWidth);
        }
        if (info instanceof Document) {
            return ((Document) info).createView(colWidth);
        }
        return null;
    }

    /**
     * Returns 0 for payloads that carry no id, as does getOwnerId.
     */
    public final int getId() {
        if (info instanceof Photo) {
            return ((Photo) info).getPhotoId();
        }
        if (info instanceof Audio) {
            return ((Audio) info).getId();
        }
        if (info instanceof Document) {
            return ((Document) info).getId();
        }
        return 0;
    }

    public final int getOwnerId() {
        if (info instanceof Photo) {
            return ((Photo) info).getOwnerId();
        }
        if (info instanceof Audio) {
            return ((Audio) info).getOwnerId();
        }
        if (info instanceof Document) {
            return ((Document) info).getOwnerId();
        }
        return 0;
    }

    public final String getTypeName() {
        return this.type;
    }

    public final ImageFrame getType() {
        return typeFor(this.type);
    }

    /**
     * False for an app attachment, whose payload is just its name, and for a type that got no
     * payload.
     */
    public final boolean hasPayload() {
        return !(this.info instanceof String) && this.info != null;
    }
}
