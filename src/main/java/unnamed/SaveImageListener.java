/*
 * Receives the folder chosen in the file browser for saving a canvas image: it shows a default
 * dialog, then posts a SaveImageTask to the file browser's queue, handing it that dialog to
 * dismiss when done. The static accessors give the task the owning canvas and the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import app.FileBrowser;
import app.PathListener;

final class SaveImageListener
implements PathListener {
    private final Image image;
    private final ScrollableCanvas owner;

    SaveImageListener(ScrollableCanvas scrollableCanvas, Image image) {
        this.owner = scrollableCanvas;
        this.image = image;
    }

    public final void onPathSelected(String path) {
        Dialog dialog = Dialog.createDefault();
        DisplayManager.show(dialog);
        SaveImageTask saveImageTask = new SaveImageTask(this, path, dialog);
        FileBrowser.getQueue().post(saveImageTask);
    }

    static ScrollableCanvas getOwner(SaveImageListener saveImageListener) {
        return saveImageListener.owner;
    }

    static Image getImage(SaveImageListener saveImageListener) {
        return saveImageListener.image;
    }
}
