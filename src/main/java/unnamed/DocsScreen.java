/*
 * Shows a paged ScrollMenu of Document entries, ten per page, and handles its options menu and
 * keys. applyData rebuilds the rows from a Document array. Activating a row hands the tap to that
 * document. Options entries are dispatched by their counter. onLoaded deletes the selected
 * document through the VK API, tagged with the request's opcode.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;

/**
 * Document list screen. Its options menu entries carry counter codes that onItemActivated dispatches
 * on.
 */
public final class DocsScreen extends PagedListController {
    private final ScrollMenu list;
    /**
     * The superclass and this screen share one list, and this screen registers as its listener, so
     * events from both the list and its options menu arrive here.
     */
    private DocsScreen(PagedRequest request, ScrollMenu list) {
        super(request, list);
        this.list = list;
        list.setListener(this);
    }

    private DocsScreen(PagedRequest request) {
        this(request, new ScrollMenu());
    }

    public DocsScreen(int id) {
        this(new SimpleListRequest(id));
    }

    /**
     * The codes here must match the switch in onItemActivated: 0 closes the list, 1 reloads, 2 calls
     * showError. Code 2 is offered only when active and not reloading.
     */
    protected final void addItems(Vector commands, boolean reload) {
        commands.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
        commands.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 1));
        if (isActive() && !reload) {
            commands.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 2));
        }
    }

    protected final int pageSize() {
        return 10;
    }

    /**
     * Assumes a selected row whose value is a Document. This screen is passed as the response
     * listener.
     */
    protected final void onLoaded() {
        Mystiq.getVK().deleteDoc(this, getOpcode(), ((Document) list.getSelectedItem().getValue()).getId());
    }

    /**
     * Rows whose value is not a Document are ignored. The options menu is dismissed before any
     * counter is acted on, and unknown counters then do nothing.
     */
    public final void onItemActivated(ScrollMenu source, Component item, int index, boolean held, int x, int y, int lastX, int lastY) {
       int counter;
        if(this.list == source) {
           Object data = item.getValue();
            if(data instanceof Document) {
               Document document = (Document)data;
                document.onAction(x, y);
            }

        } else if(item instanceof CountItem) {
            counter = ((CountItem)item).getCounter();
            DisplayManager.dismiss(source);
            switch(counter) {
            case 0:
                DisplayManager.dismiss(this.list);
                return;
            case 1:
                this.reload();
                return;
            case 2:
                this.showError();
                return;
            default:
            }
        }
    }

    public final void onKey(ScrollMenu source, int itemIndex, int keyCode, int keyType) {
        // Only this key code, with key type 0, closes the list. Other keys are ignored.
        if(source == this.list && keyType == 0 && keyCode == -4) {
            DisplayManager.dismiss(this.list);
        }
    }

    /**
     * Clearing first makes each load replace the rows rather than append to them. Null data leaves
     * the list empty. The width is read once and used for every row.
     */
    protected final void applyData(Object data) {
        list.clear();
        if (data != null) {
            Document[] items = (Document[]) data;
           int width = list.getPreferredWidth();
           for (int i = 0; i < items.length; i++) {
                list.addItem((items[i]).createView(width));
            }
        }
    }
}
