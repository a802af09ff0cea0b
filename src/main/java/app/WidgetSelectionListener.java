/*
 * Scroll menu listener that passes an activated item's value and index to the widget's
 * uiElementSelected, and dismisses the menu only when that returns true; the MainMenu argument is
 * not kept, and key and selection events do nothing.
 */
package app;

import miq.widgets.Widget;

import unnamed.DisplayManager;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.Component;

final class WidgetSelectionListener
implements ScrollMenuListener {
    private final Widget widget;

    WidgetSelectionListener(MainMenu mainMenu, Widget widget) {
        this.widget = widget;
    }

    public final void onItemActivated(ScrollMenu scrollMenu, Component item, int index, boolean repeated, int x, int y, int width, int height) {
        if (this.widget.uiElementSelected(item.getValue(), index)) {
            DisplayManager.dismiss(scrollMenu);
            return;
        }
    }

    public final void onKey(ScrollMenu scrollMenu, int keyCode, int gameAction, int flags) {
    }

    public final void onItemSelected(ScrollMenu scrollMenu, Component item, int index, int position) {
    }
}
