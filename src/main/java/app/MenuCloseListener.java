/*
 * Closes the panel it listens to when SEND is given, and ignores every other command.
 */
package app;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;

final class MenuCloseListener implements PanelCommandListener {
	public final void onCommand(BasePanel panel, PanelCommand command) {
		if(PanelCommand.SEND == command) {
			DisplayManager.dismiss(panel);
		}

	}

	MenuCloseListener(MainMenu mainMenu) {
	}
}
