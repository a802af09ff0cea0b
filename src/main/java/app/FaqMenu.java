/*
 * Shows a scrollable list built from a packed JSON resource chosen by the current locale, where
 * each entry is an array whose first string is the list label and whose second string is shown in
 * a dialog when the entry is activated. The constructor reads and parses the resource, builds one
 * text item per entry at the menu's width, and only then attaches itself as item listener; CLOSE
 * dismisses the menu.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.Dialog;
import unnamed.DisplayManager;
import unnamed.Json;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.TextFlow;
import unnamed.Unpacker;
import unnamed.Component;

public final class FaqMenu implements ScrollMenuListener, PanelCommandListener
{
    private final ScrollMenu menu;
    /**
     * Parsed entries; stays empty when the resource is missing or unreadable, which gives an empty
     * menu.
     */
    private Object[] items;

    public FaqMenu()
    {
        menu = new ScrollMenu();
        menu.setCommand(PanelCommand.CLOSE, 3);
        menu.setCommandListener(this);

        items = new Object[0];

        InputStream is = getClass().getResourceAsStream("/faq_" + Localization.detectLocale() + ".mqd");
        ByteArrayInputStream bais = null;
        try
        {
            byte[] textPack = WidgetOptions.readAll(is);
            bais = new ByteArrayInputStream(Unpacker.unpack(textPack));

            // A top-level value that is not an array raises ClassCastException, which is rethrown;
            // any other failure is swallowed and leaves items empty.
            Vector v = (Vector)Json.parse(bais);
            items = new Object[v.size()];
            v.copyInto(items);
        }
        catch(ClassCastException e) { throw e; }
        catch(Exception e) {}
        finally
        {
            WidgetOptions.closeQuietly(is);
            WidgetOptions.closeQuietly(bais);
        }

        buildItems();

        menu.setListener(this);
    }

    public final void show()
    {
        DisplayManager.show(menu);
    }

    public final void onCommand(BasePanel source, PanelCommand cmd)
    {
        if(cmd == PanelCommand.CLOSE) DisplayManager.dismiss(menu);
    }

    private void buildItems()
    {
        int count = items.length;
        int width = menu.getWidth();

        for(int i = 0; i < count; i++)
        {
            TextFlow item = new TextFlow(getItemText(i, 0), width);
            item.setValue(item);
            menu.addItem(item);
        }
    }

    private String getItemText(int index, int element)
    {
        // An entry that is not an array shows as "<syntax error>" instead of failing.
        Vector tags = WidgetOptions.asVector(items[index]);
        if(tags == null) return "<syntax error>";
        return (String)tags.elementAt(element);
    }

    public final void onItemActivated(ScrollMenu list, Component item, int index, boolean selected, int x, int y, int w, int h)
    {
        DisplayManager.show(new Dialog(getItemText(index, 1), 25));
    }

    public final void onKey(ScrollMenu list, int key, int scancode, int action) {}
    public final void onItemSelected(ScrollMenu list, Component item, int index, int count) {}
}
