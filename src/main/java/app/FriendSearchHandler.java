package app;

import unnamed.FriendsListRequest;
import unnamed.HttpRequest;
import unnamed.TextSubmitListener;

final class FriendSearchHandler
implements TextSubmitListener {
    public final void submit(String text, Object[] args) {
        // Empty text is ignored, so no request starts.
        if (text.length() > 0) {
            new HttpRequest(new FriendsListRequest(text)).start();
        }
    }
}
