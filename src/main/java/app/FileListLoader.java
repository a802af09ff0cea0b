/*
 * Builds one folder listing for a FileBrowser and writes it into the browser's list, moving the
 * browser's shared connection to the folder shown. run resolves the requested location against the
 * current connection (a relative folder name, "../" to go up, "/" for the roots, "" to relist),
 * then gathers entries, puts folders before files, filters files by the browser's mode and
 * optionally labels them with sizes. Any exception ends the run, with an alert for IO or security
 * failures.
 */
package app;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.CountItem;
import unnamed.DisplayManager;
import unnamed.FileConnectionWrapper;
import unnamed.Repaintable;
import unnamed.Component;

final class FileListLoader implements Repaintable
{
    private final FileBrowser owner;
    private final String path;

    FileListLoader(FileBrowser owner, String path)
    {
        this.owner = owner;
        this.path = path;
    }

    public final void run()
    {
        try
        {
            Vector titles = new Vector();
            String location = path;
            String prefix = "";
            // Name of the folder being left when going up, used to reselect it in the new listing.
            String lastdir = null;

            // Cleared first, so a run that fails partway leaves the list empty.
            owner.list.clear();

            // At the roots there is nothing to go up to, so the roots are listed again.
            if("../".equals(location) && owner.connection == null)
            {
                location = "/";
            }

            if("../".equals(location))
            {
                String decodedUrl = WidgetOptions.urlDecode(owner.connection.getUrl());
                prefix = decodedUrl.substring(8, decodedUrl.length() - 1);
                lastdir = prefix;
                location = prefix.substring(0, prefix.lastIndexOf('/') + 1);

                // At a root such as "e:" there is no slash, so the roots are listed and lastdir
                // stays "e:", which matches that root's display name.
                if(location.length() == 0)
                {
                    location = "/";
                }
                else
                {
                    lastdir = lastdir.substring(lastdir.lastIndexOf('/') + 1);
                }

                WidgetOptions.closeQuietly(owner.connection);
                owner.connection = null;
            }

            Enumeration entries;
            boolean isRoot = "/".equals(location);
            if(isRoot)
            {
                entries = FileConnectionWrapper.listRoots();
                if(owner.connection != null)
                {
                    WidgetOptions.closeQuietly(owner.connection);
                    owner.connection = null;
                }
                prefix = "/";
            }
            else
            {
                if(owner.connection == null)
                {
                    // Reached from the roots or after going up, where no connection is open.
                    owner.connection = new FileConnectionWrapper("/" + location);
                }
                else if(location.length() > 0)
                {
                    // MicroEmulator's JSR-75 setFileConnection changes nothing, so the folder is
                    // opened by its URL instead.
                    FileConnectionWrapper folder = new FileConnectionWrapper(owner.connection.getUrl() + location);
                    WidgetOptions.closeQuietly(owner.connection);
                    owner.connection = folder;
                }

                String dots = "../";
                // The up entry gets counter 1 like a folder, so activating it navigates to "../".
                titles.addElement(new CountItem(Icons.fsIcon.getTile(2), dots.substring(0, dots.length() - 1), 1));

                // mode 0 picks a folder
                if(0 == owner.mode)
                {
                    titles.addElement(new CountItem(Icons.fsIcon.getTile(3), Localization.getString(148), 2));
                }
                entries = owner.connection.listEntries();
                String url = owner.connection.getUrl();
                prefix = WidgetOptions.urlDecode(url.substring(8, url.length() - 1));
            }

            String parent = owner.connection == null ? null : owner.connection.getUrl();

            boolean calcSize = Settings.getBool(21);
            // Index in titles of the entry matching lastdir, or -1 when nothing is to be
            // reselected.
            int idx = -1;

            FileConnectionWrapper file = null;

            Vector files = new Vector();
            Vector dirs = new Vector();

            while(entries.hasMoreElements())
            {
                String next = (String)entries.nextElement();
                if(next.endsWith("/"))
                {
                    dirs.addElement(next);
                }
                else
                {
                    files.addElement(next);
                }
            }

            // directories first, then files, each sorted
            String[] listing = new String[dirs.size() + files.size()];
            sortCaseInsensitive(dirs);
            sortCaseInsensitive(files);
            // Merges in place: with dirs [a/, b/] and files [x, y, z], copying files gives [x, y,
            // z, null, null], the overlapping arraycopy shifts them to [x, y, x, y, z], and
            // copying dirs last gives [a/, b/, x, y, z].
            files.copyInto(listing);
            System.arraycopy(listing, 0, listing, dirs.size(), files.size());
            dirs.copyInto(listing);

            for(int i = 0; i < listing.length; i++)
            {
                String next = listing[i];

                // roots with non-Latin-1 names are skipped
                if(isRoot)
                {
                    boolean skip = false;
                    for(int j = next.length() - 1; j >= 0; --j)
                    {
                        if(next.charAt(j) > 255)
                        {
                            skip = true;
                            break;
                        }
                    }
                    if(skip) continue;
                }

                boolean isDir = next.endsWith("/");
                String display;
                if(isDir)
                {
                    display = next.substring(0, next.length() - 1);
                }
                else
                {
                    // In mode 0 only folders are listed.
                    if(0 == owner.mode) continue;

                    display = next;
                    String lcName = display.toLowerCase();
                    // Lowercased text after the last dot: "Photo.JPG" gives "jpg", while "README"
                    // and "a." give an empty extension.
                    int dotIdx = lcName.lastIndexOf('.') + 1;
                    String ext = (dotIdx > 0 && dotIdx < lcName.length())
                        ? lcName.substring(dotIdx)
                        : "";

                    // Modes other than 0, 2, 3 and 4 keep every file.
                    if(2 == owner.mode
                            && !"png".equals(ext)
                            && !"gif".equals(ext)
                            && !"bmp".equals(ext)
                            && !"jpg".equals(ext)
                            && !"jpeg".equals(ext))
                    {
                        continue;
                    }
                    if(3 == owner.mode && !"mp3".equals(ext))
                    {
                        continue;
                    }
                    if(4 == owner.mode)
                    {
                        String extensions =
                            ",doc,docx,xls,xlsx,ppt,pptx,rtf,pdf,"
                            + "png,jpg,gif,psd,mp3,djvu,fb2,ps,";

                        // Wrapping in commas matches whole extensions only, so "doc" matches but
                        // "do" does not, and an empty extension never matches.
                        if(extensions.indexOf(',' + ext + ',') < 0)
                        {
                            continue;
                        }
                    }
                }

                if((idx < 0) && (lastdir != null) && lastdir.equals(display))
                {
                    // Taken before the add, so the index accounts for the up and extra entries
                    // already in titles.
                    idx = titles.size();
                }
                CountItem item = new CountItem(Icons.fsIcon.getTile(isDir ? 0 : 1), display, isDir ? 1 : 0);
                // The value keeps the plain name even when the text gains a size, since
                // FileBrowser builds paths from the value.
                item.setValue(display);

                // Sizes need a parent URL, so roots never show one; a failure for one entry just
                // leaves its plain name. Folders get none: MicroEmulator gives them a size, and
                // the label is the name that opens them.
                if(calcSize && parent != null && !isDir)
                {
                    try
                    {
                        file = new FileConnectionWrapper(parent + display);
                        long size = file.fileSize();
                        if(size >= 0)
                        {
                            item.setText("[" + WidgetOptions.formatSize(size) + "]\n" + display);
                        }
                    }
                    catch(Exception e) {}
                    finally
                    {
                        WidgetOptions.closeQuietly(file);
                    }
                }
                titles.addElement(item);
            }

            Component[] menuItems = new Component[titles.size()];
            titles.copyInto(menuItems);

            // Title, items and selection are all set between suspend and resume.
            owner.list.suspend();
            owner.list.setTitle(prefix);
            owner.list.setItems(menuItems);

            if(idx >= 0)
            {
                owner.list.setSelectedIndex(idx, false);
            }
            owner.list.resume();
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
        catch(Exception e) {}
    }

    /**
     * Bubble sort by lowercased text, repeating passes from the end until one makes no swap; names
     * equal apart from case keep their order, since only strictly greater pairs swap.
     */
    private static void sortCaseInsensitive(Vector v)
    {
        boolean unsorted = true;
        while(unsorted)
        {
            unsorted = false;
            for(int i = v.size() - 1; i > 0; --i)
            {
                String cur = v.elementAt(i).toString();
                String prev = v.elementAt(i - 1).toString();
                if(prev.toLowerCase().compareTo(cur.toLowerCase()) > 0)
                {
                    unsorted = true;
                    v.setElementAt(prev, i);
                    v.setElementAt(cur, i - 1);
                }
            }
        }
    }
}
