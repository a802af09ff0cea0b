/*
 * Models one user or group, built from a reply table, a compact vector row, a bare id, or a stream
 * written by write. It keeps the display name, online flag and photo URL, and turns them into list
 * rows, name labels and a lazily loaded avatar. It also listens to its own context menu: showMenu
 * builds a dialog whose entry ids onItemActivated dispatches on, and the handler opens screens or
 * further submenus that report back to the same listener. normalizeUser gives group tables
 * negative uids, and negative uids get a smaller menu.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.Icons;
import app.Localization;
import app.MainMenu;
import app.Mystiq;
import app.WidgetOptions;

public final class User implements ScrollMenuListener {
    private final int uid;

    private String name;
    private boolean online;
    private String photoUrl;

    /**
     * Created by the first loadAvatar call and reused afterwards, so every listener shares one
     * image item.
     */
    private AsyncImageItem avatar;

    /**
     * Elements that are vectors are read as compact rows of the form [uid, name, photo, online?];
     * everything else is read as a table via asHashtable. A null list gives null.
     */
    public static User[] parseUsers(Vector object) {
        if (object != null) {
            User[] users = new User[object.size()];

            for (int i = users.length - 1; i >= 0; i--) {
                Object v;

                if ((v = object.elementAt(i)) instanceof Vector) {
                    users[i] = new User((Vector) v);
                } else {
                    users[i] = new User(WidgetOptions.asHashtable(v));
                }
            }

            return users;
        }

        return null;
    }

    /**
     * A missing uid gives 0.
     */
    public static Integer parseUid(Hashtable object) {
        return new Integer(WidgetOptions.toInt(object.get("uid"), 0));
    }

    /**
     * Gives a group table the keys a user is read from: uid -gid and first_name its name. Other
     * tables and null pass unchanged.
     */
    public static Hashtable normalizeUser(Hashtable object) {
        if (object != null && object.containsKey("gid")) {
            // Example: gid 15 becomes uid -15; the table is changed in place.
            object.put("uid", new Integer(-WidgetOptions.toInt(object.get("gid"), 0)));
            object.put("first_name", object.get("name"));
        }

        return object;
    }

    /**
     * Each group table is normalized in place, so the caller's vector holds the changed tables
     * afterwards; every element must be a Hashtable.
     */
    public static User[] toArray(Vector groups) {
        for (int i = groups.size() - 1; i >= 0; i--) {
            normalizeUser((Hashtable) groups.elementAt(i));
        }

        return parseUsers(groups);
    }

    private static String parsePhotoUrl(Hashtable object) {
        // photo_rec wins over photo_medium; with neither key there is no photo, and list rows fall
        // back to icons.
        if (object.containsKey("photo_rec")) {
            return (String) object.get("photo_rec");
        }

        return object.containsKey("photo_medium") ? (String) object.get("photo_medium") : null;
    }

    public User(Hashtable object) {
        uid = parseUid(object).intValue();
        // Set before update, whose own photo lookup runs only while photoUrl is still null.
        photoUrl = parsePhotoUrl(object);
        update(object);
    }

    /**
     * Row layout: 0 is the uid, 1 the name, 2 the photo URL, and an optional 3 is the online flag,
     * which counts only when it reads as 1.
     */
    private User(Vector object) {
        uid = ((Integer) object.elementAt(0)).intValue();
        name = (String) object.elementAt(1);
        online = WidgetOptions.toInt(object != null && 3 < object.size() ? object.elementAt(3) : null, 0) == 1;
        photoUrl = Photo.normalizeUrl((String) object.elementAt(2));
    }

    public User(int id) {
        // Example: id 42 gets the name "id42" and is offline.
        this(id, "id".concat(String.valueOf(id)), false);
    }

    /**
     * Tabs in names become spaces.
     */
    public User(int id, String name, boolean online) {
        uid = id;
        this.name = name == null ? null : name.replace('\t', ' ');
        this.online = online;
        photoUrl = null;
    }

    /**
     * Reads the uid and then the UTF name, in the order write stores them; the data stream is
     * closed in finally whether or not the read succeeds.
     */
    public User(InputStream in) {
        DataInputStream data = new DataInputStream(in);

        try {
            uid = data.readInt();
            name = data.readUTF();
            photoUrl = null;
        } catch (IOException e) {
            // An IOException leaves unchanged through rethrow, so the constructor needs no throws
            // clause.
            throw User.<RuntimeException>rethrow(e);
        } finally {
            WidgetOptions.closeQuietly(data);
        }
    }

    public final String getName() {
        // A null name falls back to "id" followed by the uid.
        if (name == null) {
            return "id".concat(String.valueOf(uid));
        }

        return name;
    }

    public final int getUid() {
        return uid;
    }

    public final boolean isOnline() {
        return online;
    }

    /**
     * Synchronized so concurrent callers can't create two image items; every call adds its
     * callback as a listener of the single item.
     */
    public final synchronized AsyncImageItem loadAvatar(ChangeListener callback) {
        if (avatar == null) {
            avatar = new AsyncImageItem(Photo.normalizeUrl(photoUrl));
        }

        avatar.addListener(callback);
        return avatar;
    }

    public final void setOnline(boolean state) {
        online = state;
    }

    public final void showMenu(int x, int y) {
        boolean chat;

        Dialog dialog = new Dialog(x, y);

        // Negative uids come from group tables (see normalizeUser) and get only the wall (3),
        // media (6), docs (11) and main-menu (9 or 10) entries.
        if (!(chat = uid < 0)) {
            // The entries with ids 0 and 5 are left out when getSessionState() equals this uid.
            if (Mystiq.getVK().getSessionState() != uid) {
                dialog.addLabel(Icons.messIcon.getTile(1), Localization.getString(28), 0);
                dialog.addLabel(Icons.messIcon.getTile(4), Localization.getString(29), 5);
            }

            dialog.addLabel(Icons.userIcon.getTile(0), Localization.getString(30), 1);
        }

        dialog.addLabel(Icons.mainIcon.getTile(1), Localization.getString(15), 3);

        if (!chat) {
            dialog.addLabel(Icons.mainIcon.getTile(2), Localization.getString(23), 2);
            dialog.addLabel(Icons.mainIcon.getTile(7), Localization.getString(165), 8);
            dialog.addLabel(Icons.mainIcon.getTile(3), Localization.getString(22), 4);
        }

        dialog.addLabel(Icons.mainIcon.getTile(5), Localization.getString(97), 6);

        if (!chat) {
            dialog.addLabel(Icons.mainIcon.getTile(6), Localization.getString(114), 7);
        } else {
            dialog.addLabel(Icons.mainIcon.getTile(8), Localization.getString(170), 11);
        }

        // An entry already in the main menu gets id 10, which removes it; otherwise it gets id 9,
        // which adds it.
        boolean add = MainMenu.containsEntry(this);
        dialog.addLabel(Icons.userIcon.getTile(6), Localization.getString(add ? 12 : 172), add ? 10 : 9);

        dialog.setListener(this);
        DisplayManager.show(dialog);
    }

    public final void onItemActivated(ScrollMenu parent, Component item, int index, boolean key, int x, int y, int touch, int type) {
        // The cases match the ids given to addLabel in showMenu (0 to 11) and in the submenus
        // built below (negative ids), which also use this object as their listener.
        if (item instanceof CountItem) {
            int counter = ((CountItem) item).getCounter();

            switch (counter) {
                // -43, -41 and -40 come from the gallery submenu of case 4, and each opens a photo
                // list for this uid.
                case -43:
                    PhotoListScreen objects;
                    (objects = new PhotoListScreen(new PairListRequest(uid))).start();
                    break;
                case -41:
                    PhotoListScreen p;
                    (p = new PhotoListScreen(uid, "photos.getUserPhotos")).start();
                    break;
                case -40:
                    PhotoListScreen photos;
                    (photos = new PhotoListScreen(uid, "photos.getAll")).start();
                    break;
                // -21 and -20 come from the media submenu of case 6.
                case -21:
                    new AudioAlbumsScreen(uid).start();
                    break;
                case -20:
                    new PlaylistMenu(uid).start();
                    break;
                // -11 is the second entry of the friends submenu built under case 2.
                case -11:
                    new UserListScreen(uid, "friends_mutual").start();
                    break;
                case 2:
                case -10:
                    // the own profile and the "all friends" entry open the list at once, others pick all or mutual
                    if (counter == -10 || Mystiq.getVK().getSessionState() == uid) {
                        new UserListScreen(uid, "friends").start();
                        break;
                    }
                    Dialog menu;
                    (menu = new Dialog(x, y)).addLabel(Icons.miscIcon.getTile(8), Localization.getString(37), -10);
                    menu.addLabel(Icons.userIcon.getTile(2), Localization.getString(164), -11);

                    menu.setListener(this);
                    DisplayManager.show(menu);
                    break;
                case 0:
                    new AttachmentUploader(null, uid, getName(), -1, true).show();
                    break;
                case 1:
                    DisplayManager.show(new ProfileInfoForm(uid));
                    break;
                case 3:
                    new WallScreen(uid, getName()).start();
                    break;
                case 4:
                    Dialog gallery;
                    (gallery = new Dialog(x, y)).addLabel(Icons.mainIcon.getTile(3), Localization.getString(111), -43);
                    gallery.addLabel(Icons.newsIcon.getTile(1), Localization.getString(37), -40);
                    gallery.addLabel(Icons.newsIcon.getTile(2), Localization.getString(25), -41);

                    gallery.setListener(this);
                    DisplayManager.show(gallery);
                    break;
                case 5:
                    LongPoll.addSession(this);
                    break;
                case 6:
                    Dialog media;
                    (media = new Dialog(x, y)).addLabel(Icons.mainIcon.getTile(5), Localization.getString(37), -20);
                    media.addLabel(Icons.miscIcon.getTile(30), Localization.getString(111), -21);

                    media.setListener(this);
                    DisplayManager.show(media);
                    break;
                case 7:
                    new NotesScreen(uid).start();
                    break;
                case 8:
                    new UserListScreen(new CachedListRequest(uid)).start();
                    break;
                case 9:
                case 10:
                    // Both ids update the main menu and then dismiss the menu that reported the
                    // item.
                    if (counter == 9) {
                        MainMenu.addMenuEntry(this);
                    } else {
                        MainMenu.removeMenuEntry(this);
                    }

                    DisplayManager.dismiss(parent);
                    break;
                case 11:
                    new DocsScreen(uid).start();
            }
        }
    }

    public final void onKey(ScrollMenu menu, int key, int x, int y) {
    }

    /**
     * Rebuilds name as first_name, plus a space and last_name when last_name is not empty, e.g.
     * "Anna" and "Smith" give "Anna Smith". online is true only for a value of 1, and a photo URL
     * that is already set is kept.
     */
    public final void update(Hashtable data) {
        String last;

        // A null table changes nothing.
        if (data == null) {
            return;
        }

        last = (String) data.get("last_name");
        name = (String) data.get("first_name");

        if (!WidgetOptions.isEmptyValue(last)) {
            name += " " + last;
        }

        online = WidgetOptions.toInt(data.get("online"), 0) == 1;

        if (photoUrl == null) {
            photoUrl = parsePhotoUrl(data);
        }
    }


    public final Component createListItem(int width, ChangeListener callback) {
        TextFlow flow = new TextFlow(width);

        // Without a callback or a photo URL the row shows a tile instead: for positive uids user
        // tile 3 when online and tile 4 when not, and for other uids main tile 7.
        if (callback == null || photoUrl == null) {
            flow.addElement(uid > 0 ? Icons.userIcon.getTile(online ? 3 : 4) : Icons.mainIcon.getTile(7));
        } else {
            // The avatar branch adds a line with localized string 36 for online users, then a new
            // line and setAlign(8) before the name.
            flow.addComponent(loadAvatar(callback));

            if (online) {
                flow.newLine();
                flow.addText(Localization.getString(36));
            }

            flow.newLine();
            flow.setAlign(8);
        }

        flow.addText(getName(), 513, 2);
        flow.setValue(this);
        return flow;
    }


    /**
     * Two users are equal when their uids match, whatever their names or online state.
     */
    public final boolean equals(Object object) {
        if (!(object instanceof User)) {
            return false;
        }

        return (uidOf((User) object) == uid);
    }

    /**
     * Splits the name over two lines for a label. A name with exactly one space breaks there, e.g.
     * "John Smith" gives "John\nSmith"; a name with no space, or whose first space is at index 0,
     * stays whole.
     */
    public final CountItem createNameLabel() {
        String name;
        int t;
        if ((t = this.name.indexOf(' ')) > 0) {
            if (t == this.name.lastIndexOf(' ')) {
                name = this.name.replace(' ', '\n');
            } else {
                // split the name at the space nearest to its middle
                t = this.name.length() / 2;

                int k;
                int space = -1;

                // Looks back from the middle for a space, then forward from it, and ties go to the
                // forward space. Example: "Anna Maria Lopez" has its middle at 8, a back space at
                // 4 and a forward space at 10; since 10-8 <= 8-4, it breaks at 10, giving "Anna
                // Maria\nLopez".
                for (k = t; k > 0; k--) {
                    if (this.name.charAt(k) == ' ') {
                        space = k;
                        break;
                    }
                }

                if ((k = this.name.indexOf(' ', t)) < 0 && space < 0) {
                    name = this.name;
                } else {
                    if (k >= 0) {
                        if (space < 0) {
                            space = k;
                        } else if (k - t <= t - space) {
                            space = k;
                        }
                    }

                    name = this.name.substring(0, space) + "\n" + this.name.substring(space + 1);
                }
            }
        } else {
            name = this.name;
        }

        final UserAction ua;
        (ua = new UserAction(this, Icons.userIcon.getTile(5), name, 0)).setValue(this);
        return ua;
    }

    /**
     * Writes the uid and then the name, in the layout the InputStream constructor reads.
     */
    public final void write(OutputStream out) {
        DataOutputStream data = new DataOutputStream(out);

        try {
            data.writeInt(uid);
            data.writeUTF(name);
        } catch (IOException e) {
        } finally {
            WidgetOptions.closeQuietly(data);
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void onItemSelected(ScrollMenu menu, Component item, int x, int y) {
    }

    /**
     * Package access to uid, used by UserAction.equals and by this class's equals.
     */
    static int uidOf(User o) {
        return o.uid;
    }

    // passes a checked exception on without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
