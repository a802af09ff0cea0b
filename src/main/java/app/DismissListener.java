/*
 * Panel command listener that dismisses the scroll menu given at construction, whatever panel or
 * command fires; the Mystiq argument is not kept.
 */
package app;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;
import unnamed.ScrollMenu;

final class DismissListener
implements PanelCommandListener {
    private final ScrollMenu item;

    DismissListener(Mystiq mystiq, ScrollMenu scrollMenu) {
        this.item = scrollMenu;
    }

    public final void onCommand(BasePanel basePanel, PanelCommand command) {
        DisplayManager.dismiss(this.item);
    }
}
