package unnamed;

final class ScreenLauncher implements TextSubmitListener {
    public final void submit(String friendName, Object[] conversationHistory) {
        // Empty input opens nothing; the second argument is unused.
        if (friendName.length() > 0) {
            new PhotoListScreen2(new DialogsRequest(friendName)).start();
        }
    }
}
