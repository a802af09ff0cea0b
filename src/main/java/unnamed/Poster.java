/*
 * Shows a paged ScrollMenu of feed or wall posts. Its static helpers keep a local store of saved
 * news: a comma-terminated id index under "news/ids" and one record per id under "news/" plus the
 * id. Activating a row whose value is a photo array opens a dialog of those photos; any other row
 * opens the post's menu. In "mq_fav_news", the delete entry removes the selected post from both
 * the store and the list.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Settings;
import app.WidgetOptions;

public final class Poster extends PagedListController {
    private final ScrollMenu list;
    /**
     * Acts only when a record exists for the id. For example, index "12,34,56," with id "34"
     * becomes "12,56," through the replace. With id "12", the prefix "12," is cut, leaving
     * "34,56,". The index is rewritten before the record is deleted.
     */
    public static void markNewsRead(String id) {
        String key = "news/";
        StringBuffer sb = (new StringBuffer()).append(key).append(id);
        key = sb.toString();
        boolean exists = Storage.exists(key);
        if(exists) {
            byte[] data = Storage.read("news/ids");
            String ids = WidgetOptions.decodeUtf8OrCp1251(data, false);
            if(ids.startsWith(id + ",")) {
                ids = ids.substring(id.length() + 1);
            } else {
                ids = WidgetOptions.replace(ids, "," + id + ",", ",");
            }

            data = WidgetOptions.toUtf8Bytes(ids);
            Storage.write("news/ids", data);
            Storage.delete(key);
        }

    }

    /**
     * Appends "id," to the index and writes the post's saved state. It does not check for an
     * existing entry, so saving the same id twice lists it twice.
     */
    public static void saveNewsItem(WallPost post) {
       String id = post.getFullId();
        Storage.append("news/ids", WidgetOptions.toUtf8Bytes(new StringBuffer().append(id).append(',').toString()));
        String key = "news/";
       StringBuffer sb = (new StringBuffer()).append(key).append(id);
        key = sb.toString();
       byte[] state = post.saveState();
        Storage.write(key, state);
    }

    /**
     * Same as saveNewsItem, but the record is packed from text alone by WallPost.packState.
     */
    public static void saveNewsItemById(String text, String id) {
        Storage.append("news/ids", WidgetOptions.toUtf8Bytes(new StringBuffer().append(id).append(',').toString()));
        String key = "news/";
        StringBuffer sb = (new StringBuffer()).append(key).append(id);
        Storage.write(sb.toString(), WallPost.packState(text, 0, 0));
    }

    private Poster(PagedRequest request, ScrollMenu become) {
        super(request, become);
        this.list = become;
        become.setListener(this);
    }

    public Poster(PagedRequest request) {
        this(request, new ScrollMenu());
    }

    /**
     * The title is always string 24, whatever the offset.
     */
    protected final void updateTitle(int offset) {
        this.list.setTitle(Localization.getString(24));
    }

    protected final void applyData(Object data) {
        list.clear();
        if (data == null) {
            return;
        }

        int targetWidth = list.getPreferredWidth();

        // Any data that is not a FeedItem array is cast to a WallPost array.
        if (data instanceof FeedItem[]) {
            FeedItem[] items = (FeedItem[]) data;
            for (int i = 0; i < items.length; i++) {
                list.addItem(items[i].buildView(targetWidth));
            }
        } else {
            WallPost[] posts = (WallPost[]) data;
            for (int i = 0; i < posts.length; i++) {
                list.addItem(posts[i].buildView(targetWidth));
            }
        }
    }

    public final void onItemActivated(ScrollMenu source, Component item, int index, boolean held, int x, int y, int lastX, int lastY) {
        Object data;
        if(source == this.list) {
            data = item.getValue();
            if(data instanceof Photo[]) {
                Photo[] photos = (Photo[])data;
               // The dialog gets a CLOSE command plus change and touch listeners before
               // PhotoListScreen.loadAll fills it and the dialog is shown.
               SimpleItemList dialog = new SimpleItemList();
               NewsItemListener changeListener = new NewsItemListener(this, dialog);
               NewsDialogListener commandListener = new NewsDialogListener(this, dialog);
               NewsItemTouchListener touchListener = new NewsItemTouchListener(this);
                dialog.setCommand(PanelCommand.CLOSE, 3);
                dialog.setCommandListener(commandListener);
                dialog.setListener(touchListener);
                PhotoListScreen.loadAll(photos, dialog, changeListener);
                DisplayManager.show(dialog);
            } else {
               WallPost post = (WallPost)data;
                post.showMenu(this, x, y);
            }
        } else if(item instanceof CountItem) {
            int counter = ((CountItem)item).getCounter();
            DisplayManager.dismiss(source);
            // The menu is already dismissed. Code 2 and unknown codes then do nothing.
            switch(counter) {
            case 0:
                DisplayManager.dismiss(this.list);
                return;
            case 1:
                this.reload();
                return;
            case 2:
            default:
                break;
            case 3:
                // Removes the selected post from the store first, then from the list.
                data = this.list.getSelectedItem().getValue();
                WallPost selected = (WallPost)data;
                String id = selected.getFullId();
                markNewsRead(id);
                this.list.removeItemAt(this.list.getSelectedIndex());
            }
        }

    }

    public final void onKey(ScrollMenu source, int itemIndex, int keyCode, int keyType) {
        if(this.list == source && keyType == 0 && keyCode == -4) {
            DisplayManager.dismiss(this.list);
        }

    }

    protected final void addItems(Vector items, boolean reload) {
        items.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
        items.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 1));
        // Delete (code 3) is offered only outside a reload, with a non-empty list, in
        // "mq_fav_news".
        if(!reload && this.list.getItemCount() > 0) {
           String method = this.getMethod();
            if(method == "mq_fav_news") {
                items.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 3));
            }
        }

    }

    protected final void onLoaded() {
    }

    /**
     * Page size comes from setting 16.
     */
    protected final int pageSize() {
        return Settings.getInt(16);
    }
}
