/*
 * Handles submitted search text: non-empty text becomes an audio list request shown in a new
 * playlist menu, and empty text is ignored.
 */
package app;

import unnamed.AudioListRequest;
import unnamed.PlaylistMenu;
import unnamed.TextSubmitListener;

final class AudioSearchHandler
implements TextSubmitListener {
    public final void submit(String text, Object[] args) {
        if (text.length() > 0) {
            new PlaylistMenu(new AudioListRequest(text)).start();
        }
    }
}
