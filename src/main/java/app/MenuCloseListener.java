package app;

import unnamed.BasePanel;
import unnamed.Command2;
import unnamed.CommandListener2;
import unnamed.DisplayManager;

final class MenuCloseListener implements CommandListener2 {
	/**
	 * SEND serves as the close command for widget canvases; any other command is ignored.
	 */
	public final void onCommand(BasePanel panel, Command2 command) {
		if(Command2.SEND == command) {
			DisplayManager.dismiss(panel);
		}

	}

	/**
	 * The main menu argument is not kept.
	 */
	MenuCloseListener(MainMenu mainMenu) {
	}
}
