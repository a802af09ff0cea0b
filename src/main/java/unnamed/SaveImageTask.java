/*
 * Writes the canvas image as a PNG file named after the source item's text, taking the part after
 * its last slash, appended directly to the chosen path with a .png suffix, so path /dir/ and text
 * a/cat give /dir/cat.png. Each failure kind shows its own localized alert, strings 120, 121, 122
 * or 128, and the cleanup at the end runs in every case.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import app.Localization;
import app.WidgetOptions;

final class SaveImageTask
implements Repaintable {
    private final String fileName;
    private final Dialog callback;
    private final SaveImageListener owner;

    SaveImageTask(SaveImageListener saveImageListener, String path, Dialog dialog) {
        this.owner = saveImageListener;
        this.fileName = path;
        this.callback = dialog;
    }

    public final void run() {
        FileConnectionWrapper fileConnectionWrapper = null;
        OutputStream outputStream = null;
        try {
            String title;
            String name = title = ScrollableCanvas.getSource(SaveImageListener.getOwner(this.owner)).getText();
            // keep only the part after the last '/'
            name = name.substring(title.lastIndexOf(47) + 1);
            fileConnectionWrapper = new FileConnectionWrapper(new StringBuffer().append(this.fileName).append(name).append(".png").toString());
            // The file is created only when missing; an existing file is reused.
            if (!fileConnectionWrapper.exists()) {
                fileConnectionWrapper.create();
            }
            outputStream = fileConnectionWrapper.openOutputStream();
            // encode returns a byte array, so the whole PNG is held in memory before it is
            // written.
            outputStream.write(PngEncoder.encode(SaveImageListener.getImage(this.owner), false));
            outputStream.flush();
        }
        catch (IOException e) {
            IOException exception = e;
            e.printStackTrace();
            DisplayManager.showAlert(Localization.getString(120));
        }
        catch (SecurityException e) {
            DisplayManager.showAlert(Localization.getString(121));
        }
        catch (Exception e) {
            DisplayManager.showAlert(Localization.getString(122));
        }
        catch (OutOfMemoryError e) {
            DisplayManager.showAlert(Localization.getString(128));
        }
        // Runs after every outcome, so the stream and the file are closed and the busy dialog
        // always closes.
        WidgetOptions.closeQuietly(outputStream);
        WidgetOptions.closeQuietly(fileConnectionWrapper);
        DisplayManager.dismiss(this.callback);
    }
}
