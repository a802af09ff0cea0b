package app;

import unnamed.BasePanel;
import unnamed.Command2;
import unnamed.CommandListener2;
import unnamed.DisplayManager;
import unnamed.ScrollMenu;

final class DismissListener
implements CommandListener2 {
    private final ScrollMenu item;

    DismissListener(Mystiq mystiq, ScrollMenu scrollMenu) {
        this.item = scrollMenu;
    }

    /**
     * Dismisses the stored menu rather than the panel that raised the command.
     */
    public final void onCommand(BasePanel basePanel, Command2 command2) {
        DisplayManager.dismiss(this.item);
    }
}
