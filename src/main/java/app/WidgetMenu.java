/*
 * Shows a multiple-choice list of the widgets named in the bundled widget list, with the main
 * menu's current widgets ticked. On close it instantiates each ticked class by name and passes the
 * new set to the main menu. Row i of the list always matches entry i of entries, because rows are
 * appended in entry order.
 */
package app;

import java.io.InputStream;
import java.util.Vector;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.Json;
import unnamed.SingleChoice;

public final class WidgetMenu implements PanelCommandListener {
	private final Vector entries;
	private final GroupedItemList form;
	private final SingleChoice list;
	
	public WidgetMenu() {
		entries = loadWidgetList();
		form = new GroupedItemList(null);
		form.setCommand(PanelCommand.CLOSE, 3);
		form.setCommandListener(this);
		list = new SingleChoice(null, 2); // Choice.MULTIPLE
		if (entries != null) {
			Vector entry;
			Vector selected = MainMenu.getWidgetClassNames();
			int i, size = entries.size();
			for (i = 0; i < size; ++i) {
				entry = (Vector)entries.elementAt(i);
				list.append((String)entry.elementAt(0));
				// An entry is ticked when its class name, element 1, is among the main menu's
				// current class names; element 0 is only the shown label.
				if (selected.contains(entry.elementAt(1)))
					list.setSelected(i, true);
			}
		}
		form.addGroup(list);
	}
	
	public final void show() {
		DisplayManager.show(form);
	}
	
	/**
	 * The parsed list is kept only when every entry is a two-element Vector of Strings. A missing
	 * resource or any bad entry gives null, and the menu then opens empty.
	 */
	private Vector loadWidgetList() {
		Vector root, entry;
		String ename = "/widgets/list.txt";
		InputStream is;
		if ((is = getClass().getResourceAsStream(ename)) != null) {
			root = WidgetOptions.asVector(Json.parse(is));
			WidgetOptions.closeQuietly(is);
			for (int i = root.size() - 1; i >= 0; --i) {
				if ((entry = WidgetOptions.asVector(root.elementAt(i))) == null || entry.size() != 2 ||
					!(entry.elementAt(0) instanceof String) ||
					!(entry.elementAt(1) instanceof String))
					return null;
			}
			return root;
		}
		return null;
	}
	
	public final void onCommand(final BasePanel panel, final PanelCommand command) {
		if (PanelCommand.CLOSE == command) {
			final Vector newWidgets = new Vector();
			// Rows are walked last to first, so newWidgets ends up in reverse list order. A class
			// that fails to load or instantiate is skipped silently.
			for (int i = list.size() - 1; i >= 0; --i) {
				if (list.isSelected(i)) {
					try {
						newWidgets.addElement(Class.forName(
							(String)((Vector)entries.elementAt(i)).elementAt(1))
							.newInstance());
					} catch (Exception e) {}
				}
			}
			Mystiq.getMainMenu().syncWidgets(newWidgets);
			DisplayManager.dismiss(form);
		}
	}
}
