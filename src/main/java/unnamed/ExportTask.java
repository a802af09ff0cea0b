/*
 * Copies the currently loaded track into a chosen directory, and runs from the file browser's
 * queue after a path is picked. The target name is the directory string followed by the last path
 * segment of the player's path. Each failure ends in an alert chosen by its exception type.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import app.Localization;
import app.WidgetOptions;

final class ExportTask implements Repaintable {
    private final String name;
    private final Dialog next;
    private final PlaylistPlayer owner;

    ExportTask(PlaylistPlayer owner, String name, Dialog next) {
        this.owner = owner;
        this.name = name;
        this.next = next;
    }

    public final void run() {
        FileConnectionWrapper file = null;
        OutputStream output = null;
        try {
            String url = PlaylistPlayer.getPlayer(owner).getPath();
            // For a path ending in /a/b.mp3 the name is b.mp3; with no slash at all, lastIndexOf
            // gives -1 and the whole path is kept.
            String fileName = url.substring(url.lastIndexOf('/') + 1);

            // open or create file
            file = new FileConnectionWrapper(name + fileName);
            if (!file.exists()) {
                file.create();
            }

            // copy audio
            output = file.openOutputStream();
            PlaylistPlayer.getPlayer(owner).writeTo(output);
        } catch (IOException ex) {
            ex.printStackTrace();
            DisplayManager.showAlert(Localization.getString(120));
        } catch (SecurityException ex) {
            DisplayManager.showAlert(Localization.getString(121));
        } catch (Exception ex) {
            DisplayManager.showAlert(Localization.getString(122));
        } finally {
            // the stream and the connection are closed after a failure too
            WidgetOptions.closeQuietly(output);
            WidgetOptions.closeQuietly(file);
        }
        // The progress dialog is dismissed after success and after failure alike.
        DisplayManager.dismiss(next);
    }
}
