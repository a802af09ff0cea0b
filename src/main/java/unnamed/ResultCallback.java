/*
 * Adapts a MessageListScreen as a response listener: it dismisses the options menu passed by
 * openMessage, then forwards the result to the screen. onDone does nothing.
 */
package unnamed;

final class ResultCallback implements ResponseListener {
    private final ScrollMenu ownerList;
    private final MessageListScreen screen;
    ResultCallback(MessageListScreen screen, ScrollMenu ownerList) {
        this.screen = screen;
        this.ownerList = ownerList;
    }

    public final void onResult(ApiRequest request, Object result) {
        DisplayManager.dismiss(ownerList);
        screen.onResult(request, result);
    }

    public final void onDone(ApiRequest request, boolean success) {
    }
}
