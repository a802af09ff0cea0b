package app;

import miq.widgets.Widget;

import unnamed.AttachmentUploader;
import unnamed.CountItem;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.Component;

final class WidgetMenuListener
implements ScrollMenuListener {
    private final Widget widget;
    private final Component item;

    WidgetMenuListener(Widget widget, Component item) {
        this.widget = widget;
        this.item = item;
    }

    /**
     * The entry's counter selects the action: 0 runs the widget, 1 opens its options, 2 and 4
     * upload attachments, 3 offers the item text as the status.
     */
    public final void onItemActivated(ScrollMenu scrollMenu, Component entry, int index, boolean repeated, int x, int y, int width, int height) {
        int counter = ((CountItem)entry).getCounter();
        if (counter == 0) {
            this.widget.widgetAction();
            return;
        }
        if (counter == 1) {
            new WidgetOptions(this.widget).buildForm();
            return;
        }
        if (counter == 2 || counter == 4) {
            // Counter 4 passes true to the uploader and counter 2 passes false; both use the same
            // caption.
            new AttachmentUploader(((CountItem)this.item).getText(), counter == 4).show();
            return;
        }
        if (counter == 3) {
            MainMenu.editStatusWith(new StringBuffer().append("").append(((CountItem)this.item).getText()).toString());
            return;
        }
    }

    public final void onKey(ScrollMenu scrollMenu, int keyCode, int gameAction, int flags) {
    }

    public final void onItemSelected(ScrollMenu scrollMenu, Component entry, int index, int position) {
    }
}
