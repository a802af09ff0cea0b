/*
 * Panel command listener that dismisses the issuing panel on every command, and on OPTIONS also
 * destroys the MIDlet.
 */
package app;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;

final class ExitListener
implements PanelCommandListener {
    public final void onCommand(BasePanel basePanel, PanelCommand command) {
        DisplayManager.dismiss(basePanel);
        if (command == PanelCommand.OPTIONS) {
            Mystiq.getMidlet().destroyApp(true);
        }
    }
}
