package app;

import unnamed.BasePanel;
import unnamed.Command2;
import unnamed.CommandListener2;
import unnamed.DisplayManager;

final class ExitListener
implements CommandListener2 {
    /**
     * Every command dismisses the panel, and only OPTIONS also ends the application.
     */
    public final void onCommand(BasePanel basePanel, Command2 command2) {
        DisplayManager.dismiss(basePanel);
        if (command2 == Command2.OPTIONS) {
            Mystiq.getMidlet().destroyApp(true);
        }
    }
}
