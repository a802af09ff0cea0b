/*
 * Handles the confirm dialog for a new status: OPTIONS and HOME both set the text as status and
 * dismiss the dialog, and OPTIONS also posts it to the wall with a PostIdCallback; any other
 * command leaves the dialog open.
 */
package app;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;

final class PostResponseListener
implements PanelCommandListener {
    private final String text;

    PostResponseListener(PostCommandHandler postCommandHandler, String text) {
        this.text = text;
    }

    public final void onCommand(BasePanel basePanel, PanelCommand command) {
        if (command == PanelCommand.OPTIONS || command == PanelCommand.HOME) {
            Mystiq.getVK().setStatus(this.text);
            // This one session state value is passed both to postToWall and to the callback, which
            // uses it as the prefix of the saved news id.
            int postId = Mystiq.getVK().getSessionState();
            PostIdCallback postIdCallback = new PostIdCallback(this, postId);
            if (command == PanelCommand.OPTIONS) {
                Mystiq.getVK().postToWall(postIdCallback, postId, this.text, "");
            }
            DisplayManager.dismiss(basePanel);
        }
    }
}
