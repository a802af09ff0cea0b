/*
 * Handles submitted search text: non-empty text becomes a friends list request shown in a new user
 * list screen, and empty text is ignored.
 */
package app;

import unnamed.FriendsListRequest;
import unnamed.UserListScreen;
import unnamed.TextSubmitListener;

final class FriendSearchHandler
implements TextSubmitListener {
    public final void submit(String text, Object[] args) {
        if (text.length() > 0) {
            new UserListScreen(new FriendsListRequest(text)).start();
        }
    }
}
