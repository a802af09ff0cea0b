/*
 * Starts a message search screen for a non-empty submitted query and ignores empty ones.
 */
package unnamed;

final class ScreenLauncher implements TextSubmitListener {
    public final void submit(String query, Object[] extParams) {
        if (query.length() > 0) {
            new MessageListScreen(new DialogsRequest(query)).start();
        }
    }
}
