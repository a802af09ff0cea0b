package app;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;

final class ExitListener
implements PanelCommandListener {
    /**
     * Every command dismisses the panel, and only OPTIONS also ends the application.
     */
    public final void onCommand(BasePanel basePanel, PanelCommand command2) {
        DisplayManager.dismiss(basePanel);
        if (command2 == PanelCommand.OPTIONS) {
            Mystiq.getMidlet().destroyApp(true);
        }
    }
}
