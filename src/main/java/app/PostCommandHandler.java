/*
 * Handles submitted status text: non-empty text opens a dialog, localized string 68 with a '?'
 * character, whose commands go to a PostResponseListener holding the text; empty text is set as
 * the status directly.
 */
package app;

import unnamed.Dialog;
import unnamed.DisplayManager;
import unnamed.TextSubmitListener;

final class PostCommandHandler
implements TextSubmitListener {
    public final void submit(String text, Object[] args) {
        PostResponseListener postResponseListener = new PostResponseListener(this, text);
        if (text.length() > 0) {
            DisplayManager.show(new Dialog(Localization.getStringWithChar(68, '?'), postResponseListener));
            return;
        }
        Mystiq.getVK().setStatus(text);
    }
}
