package unnamed;

import app.Mystiq;
import app.WidgetOptions;

final class ActionHandler implements CommandListener2
{
	public final void onCommand(BasePanel dialog,Command2 command)
	{
		DisplayManager.dismiss(dialog);
		if (Command2.OPTIONS == command)
		{
			Mystiq.platformRequestEx(WidgetOptions.decodeUtf8OrCp1251(new byte[]{},false));
		}
		else if (Command2.DECLINE == command)
		{
			Mystiq.platformRequestEx(WidgetOptions.decodeUtf8OrCp1251(new byte[]{},false));
		}
	}
}
