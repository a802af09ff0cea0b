/*
 * Opens a PhotoViewScreen for the activated item of the Poster photo dialog, whose value must be a
 * Photo. Selection and key events are ignored.
 */
package unnamed;

final class NewsItemTouchListener implements ScrollMenuListener {
    NewsItemTouchListener(Poster poster) {
    }

    public final void onItemActivated(ScrollMenu list, Component item, int index, boolean held, int x, int y, int lastX, int lastY) {
        new PhotoViewScreen((Photo) item.getValue()).start();
    }

    public final void onItemSelected(ScrollMenu list, Component item, int x, int y) {
        // No-op
    }

    public final void onKey(ScrollMenu list, int itemIndex, int keyCode, int keyType) {
        // No-op
    }
}
