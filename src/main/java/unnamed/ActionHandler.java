/*
 * Closes the panel for any command; OPTIONS and DECLINE then each issue a platform request through
 * Mystiq, and any other command only closes it.
 */
package unnamed;

import app.Mystiq;
import app.WidgetOptions;

final class ActionHandler implements PanelCommandListener
{
	public final void onCommand(BasePanel dialog,PanelCommand command)
	{
		DisplayManager.dismiss(dialog);
		if (PanelCommand.OPTIONS == command)
		{
			Mystiq.platformRequestEx(WidgetOptions.decodeUtf8OrCp1251(new byte[]{},false));
		}
		else if (PanelCommand.DECLINE == command)
		{
			Mystiq.platformRequestEx(WidgetOptions.decodeUtf8OrCp1251(new byte[]{},false));
		}
	}
}
