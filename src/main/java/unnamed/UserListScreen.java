/*
 * Shows a paged ScrollMenu of users whose method string drives the title, the menu entries and the
 * actions. In "friends_new", delete (code 2) and key -3 both call onLoaded, which updates the
 * friendship and reloads. Adding a friend (code 3) reports its outcome through
 * FriendActionListener, except in "friends_new", where it reloads instead. Method strings are
 * compared by reference.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

public final class UserListScreen extends PagedListController implements ChangeListener {
    private final ScrollMenu list;
    public UserListScreen(PagedRequest request, ScrollMenu become) {
        super(request, become);
        this.list = become;
        become.setListener(this);
    }

    public UserListScreen(PagedRequest request) {
        this(request, new ScrollMenu());
    }

    public UserListScreen(int offset, String param) {
        this(new FriendsListRequest(offset, param));
    }

    protected final void updateTitle(int offset) {
        String method = getMethod();
        // For "qs" and "friends_mutual", the title is left as it is.
        if (method != "qs" && method != "friends_mutual") {
            super.updateTitle(offset);
        }
    }

    protected final void applyData(Object data) {
        list.clear();
        if (data != null) {
            User[] users = (User[]) data;
            int width = list.getPreferredWidth();
            // Rows get this screen as change listener only for "qs" or when setting 12 is on.
            // changed() then reflows the list.
            ChangeListener listener = (getMethod() == "qs" || Settings.getBool(12)) ? this : null;
            for (int i = 0; i < users.length; i++) {
                list.addItem(users[i].createListItem(width, listener));
            }
        }
    }

    public final void onItemActivated(ScrollMenu source, Component item, int mode, boolean held, int x, int y, int lastX, int lastY) {
        // A tap on a user row opens that user's menu. Other rows are ignored.
        if (list == source) {
            if (item.getValue() instanceof User) {
                getSelectedUser().showMenu(x, y);
            }
            return;
        }
        if (!(item instanceof CountItem)) {
            return;
        }
        int counter = ((CountItem) item).getCounter();
        DisplayManager.dismiss(source);
        String method = null;
        switch (counter) {
            case 0:
                DisplayManager.dismiss(list);
                return;
            case 1:
                reload();
                return;
            // In "friends_new", code 2 updates the friendship through onLoaded; for every other
            // method it runs showError.
            case 2: {
                   method = getMethod();
                if (method == "friends_new") {
                    onLoaded();
                    return;
                }
                showError();
                return;
            }
            case 3: {
                   method = getMethod();
                // In "friends_new", no alert listener is attached; the list is reloaded after the
                // request instead.
                ResponseListener listener = method == "friends_new" ? null : new FriendActionListener(this);
                   Mystiq.getVK().addFriend(listener, getSelectedUser().getUid());
                if (method == "friends_new") {
                    reload();
                }
                return;
            }
            default:
        }
    }

    public final void onKey(ScrollMenu source, int itemIndex, int keyCode, int keyType) {
        if (source == list && keyType == 0) {
            // With a non-empty list, key -3 runs showError when the request is active, and
            // onLoaded in "friends_new". Otherwise it does nothing. Key -4 closes the list.
            if (list.getItemCount() > 0 && keyCode == -3) {
                String method = getMethod();
                if (isActive()) {
                    showError();
                    return;
                } else if (method == "friends_new") {
                    onLoaded();
                    return;
                }
            } else if (keyCode == -4) {
                   DisplayManager.dismiss(list);
            }
        }
    }

    private User getSelectedUser() {
        return (User) list.getSelectedItem().getValue();
    }

    /**
     * The codes here must match the switch in onItemActivated.
     */
    protected final void addItems(Vector items, boolean isReload) {
        boolean isActiveClass = isActive();
        String method = getMethod();
        boolean isFriendsNew = method == "friends_new";

        // Common items that are always added
        items.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
        items.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 1));

        // When not reloading and a method is set, a selected user must exist. Add (code 3) is
        // offered when the request is inactive or the method is "friends_new", the user is not the
        // session user, and the method is not "friends_mutual". Delete (code 2) is offered when
        // the request is active or the method is "friends_new".
        if (!isReload && getMethod() != null) {
            if ((!isActiveClass || isFriendsNew) && getSelectedUser().getUid() != Mystiq.getVK().getSessionState() && getMethod() != "friends_mutual") {
                items.addElement(new CountItem(Icons.miscIcon.getTile(9), Localization.getString(66), 3));
            }
            if (isActiveClass || isFriendsNew) {
                items.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 2));
            }
        }
    }

    /**
     * Passes the method and the selected user's uid to updateFriendship, then reloads the list.
     */
    protected final void onLoaded() {
        String method = getMethod();
        Mystiq.getVK().updateFriendship(method, getSelectedUser().getUid());
        reload();
    }

    public final void changed(Component changedItem) {
        list.reflow();
    }

    /**
     * Page size comes from setting 13.
     */
    protected final int pageSize() {
        return Settings.getInt(13);
    }
}
