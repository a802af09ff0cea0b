package app;

import unnamed.BasePanel;
import unnamed.Command2;
import unnamed.CommandListener2;
import unnamed.DisplayManager;

final class PostResponseListener
implements CommandListener2 {
    private final String text;

    PostResponseListener(PostCommandHandler postCommandHandler, String text) {
        this.text = text;
    }

    /**
     * Both OPTIONS and HOME set the target and take a new post id, but only OPTIONS submits the
     * post.
     */
    public final void onCommand(BasePanel basePanel, Command2 command2) {
        if (command2 == Command2.OPTIONS || command2 == Command2.HOME) {
            Mystiq.getVK().setStatus(this.text);
            int postId = Mystiq.getVK().getSessionState();
            PostIdCallback postIdCallback = new PostIdCallback(this, postId);
            if (command2 == Command2.OPTIONS) {
                Mystiq.getVK().postToWall(postIdCallback, postId, this.text, "");
            }
            DisplayManager.dismiss(basePanel);
        }
    }
}
