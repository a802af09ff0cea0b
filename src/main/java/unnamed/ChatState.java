/*
 * Holds the state of one chat peer: the owning user, a message vector, a hashtable cache and two
 * flags, first load and reloading. It lazily builds a single TextFlow list item that shows a
 * status icon and the owner's name. The item is built once, on the first getItemAt call; after
 * that it changes only when refreshItem rebuilds it. Package classes read and change the fields
 * through the static accessors.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Icons;

final class ChatState {
    private final Vector items;
    private ChatState(LongPoll lp, User owner, byte flag) {
        this.owner = owner;
        this.items = new Vector();
        this.cache = new Hashtable();
        // firstLoad starts true, so the first item shows the main-icon tile until clearFirstLoad
        // runs and the item is refreshed.
        this.firstLoad = true;
    }

    ChatState(LongPoll lp, User user) {
        this(lp, user, (byte) 0);
    }

    /**
     * Synchronized so that concurrent callers get the same single item. fontFlags matters only
     * when the item is first created; later calls ignore it.
     */
    private synchronized Component getOrCreateItem(int fontFlags) {
        if (currentItem == null) {
            currentItem = new TextFlow(fontFlags);
            initItem();
        }
        return currentItem;
    }

    /**
     * Precondition: currentItem must already exist, because it is cast and cleared without a null
     * check. Clearing first keeps repeated refreshes from stacking duplicate icons and names.
     * Reloading takes priority, then first load, then online status. For example, reloading gives
     * messIcon tile 0; first load gives mainIcon tile 7; otherwise an online owner gets userIcon
     * tile 3 and an offline owner gets tile 4.
     */
    private void initItem() {
        TextFlow tf = (TextFlow) currentItem;
        tf.clear();
        TileSet icons;
        int tile;
        if (reloading) {
            tile = 0;
            icons = Icons.messIcon;
        } else if (firstLoad) {
            tile = 7;
            icons = Icons.mainIcon;
        } else {
            icons = Icons.userIcon;
            tile = owner.isOnline() ? 3 : 4;
        }
        tf.addElement(icons.getTile(tile));
        tf.addText(owner.getName(), 513, 2);
        tf.setValue(this);
    }

    private final Hashtable cache;
    private final User owner;
    private Component currentItem;
    private boolean reloading;
    private boolean firstLoad;

    // Static accessors
    static Component getItemAt(ChatState loader, int fontFlags) {
        return loader.getOrCreateItem(fontFlags);
    }

    /**
     * Ignores value: it always clears the flag and returns false.
     */
    static boolean clearFirstLoad(ChatState loader, boolean value) {
        loader.firstLoad = false;
        return false;
    }

    static User getOwner(ChatState loader) {
        return loader.owner;
    }

    static void refreshItem(ChatState loader) {
        loader.initItem();
    }

    static Hashtable getCache(ChatState loader) {
        return loader.cache;
    }

    static Vector getItems(ChatState loader) {
        return loader.items;
    }

    static boolean setReloading(ChatState loader, boolean value) {
        loader.reloading = value;
        return value;
    }

    static boolean isFirstLoad(ChatState loader) {
        return loader.firstLoad;
    }

    static boolean isReloading(ChatState loader) {
        return loader.reloading;
    }

    /**
     * Chat peers are numbered from 2000000000 up.
     */
    static boolean isChat(ChatState loader) {
        // For example, uid 2000000005 counts as a chat and uid 123 does not.
        return loader.owner.getUid() >= 2000000000;
    }
}
