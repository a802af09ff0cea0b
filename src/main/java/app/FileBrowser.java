/*
 * Lets the user walk the device file system and pick a path, reporting it to a PathListener.
 * Listing is never done inline: each navigation posts a FileListLoader to one queue shared by all
 * browsers, and that loader fills the list and updates the connection field, which this class then
 * reads to build paths. Items carry a counter set by the loader: 0 for a file, 1 for a folder or
 * the up entry, 2 for the extra entry shown in mode 0, where a folder is picked and files are
 * hidden.
 */
package app;

import java.io.IOException;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.CountItem;
import unnamed.DisplayManager;
import unnamed.FileConnectionWrapper;
import unnamed.Renderer;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.SimpleItemList;
import unnamed.TextInputDialog;
import unnamed.TextSubmitListener;
import unnamed.Component;

public final class FileBrowser implements TextSubmitListener, ScrollMenuListener, PanelCommandListener
{
    private static final Renderer queue = new Renderer();

    final SimpleItemList list;

    private PathListener listener;
    FileConnectionWrapper connection;
    final int mode;

    public static Renderer getQueue()
    {
        return queue;
    }

    public FileBrowser(int mode, PathListener listener)
    {
        this.mode = mode;

        list = new SimpleItemList();
        list.setCommand(PanelCommand.SEND, 3);
        list.setCommand(PanelCommand.EXIT, 1);
        list.setListener(this);
        list.setCommandListener(this);

        // The first listing is queued before the listener is stored; the listener is only read in
        // finish.
        navigateTo("/");
        this.listener = listener;
    }

    public final void show()
    {
        DisplayManager.show(list);
    }

    private void navigateTo(String path)
    {
        FileListLoader worker = new FileListLoader(this, path);
        queue.post(worker);
    }

    public final void onItemActivated(ScrollMenu list, Component item, int index, boolean selected, int x, int y, int w, int h)
    {
        if(list != this.list) return;

        CountItem fsItem = (CountItem)item;
        int state = fsItem.getCounter();
        // The mode-0 extra entry asks for a name, and submit then creates that folder under the
        // current path.
        if(state == 2)
        {
            if(connection != null)
            {
                TextInputDialog.show(32, 0, null, this, new Object[] { getCurrentPath() }, false);
            }
        }
        else if(state == 1)
        {
            // The up entry's text is "..", so this posts "../", which the loader treats as going
            // up one level.
            navigateTo(fsItem.getText() + '/');
        }
        else if(mode != 0)
        {
            finish(getCurrentPath());
        }
    }

    public final void onKey(ScrollMenu list, int key, int scancode, int action)
    {
        if(action != 0) return;

        if(scancode == -4 && list == this.list)
        {
            navigateTo("../");
        }
    }

    public final void onCommand(BasePanel source, PanelCommand cmd)
    {
        if(PanelCommand.SEND == cmd)
        {
            // Closes without reporting anything, since finish ignores a null path.
            finish(null);
        }
        else if(PanelCommand.EXIT == cmd)
        {
            String path = getCurrentPath();
            // Outside mode 0 a selected folder is not an acceptable result, so the browser stays
            // open.
            if(path.endsWith("/") && mode != 0) return;
            finish(path);
        }
    }

    private String getCurrentPath()
    {
        String path = connection == null ? "file:///" : connection.getUrl();

        CountItem item = (CountItem)list.getSelectedItem().getSelf();
        int counter = item.getCounter();
        String label = (String)item.getValue();
        if((label == null) || (counter == 2)) label = "";
        else if(counter == 1)
        {
            label += '/';
            if("../".equals(label)) label = "";
        }

        return path + label;
    }

    private void finish(String path)
    {
        WidgetOptions.closeQuietly(connection);
        DisplayManager.dismiss(list);
        if(listener != null && path != null) listener.onPathSelected(path);
    }

    public final void submit(String text, Object[] tags)
    {
        if(text.length() > 0)
        {
            FileConnectionWrapper conn = null;
            try
            {
                conn = new FileConnectionWrapper(tags[0] + text);
                conn.makeDirectory();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                DisplayManager.showAlert(Localization.getString(120));
            }
            catch(SecurityException e)
            {
                DisplayManager.showAlert(Localization.getString(121));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                WidgetOptions.closeQuietly(conn);
            }
            // An empty location makes the loader keep the current connection, so this relists the
            // folder with the new directory.
            navigateTo("");
        }
    }

    public final void onItemSelected(ScrollMenu list, Component item, int index, int count) {}
}
