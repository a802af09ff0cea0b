/*
 * Removes the pending item that ChatSession.submit added for a message being sent, once the
 * request gives a result or reports that it is done.
 */
package unnamed;

final class SendCallback implements ResponseListener {
  private final CellGroup item;
  private final ChatSession session;
  
  SendCallback(ChatSession session, CellGroup item) {
    this.session = session;
    this.item = item;
  }

  public final void onResult(ApiRequest req, Object result) {
    ScrollMenu list = ChatSession.getList(session);
    list.removeItem(item);
  }
  
  public final void onDone(ApiRequest req, boolean errOccured) {
    ScrollMenu list = ChatSession.getList(session);
    list.removeItem(item);
  }
}
