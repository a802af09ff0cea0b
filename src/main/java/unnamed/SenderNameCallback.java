/*
 * Fills in the sender name of a reply header when LongPoll finds no cached name for it. The first
 * profile in the reply is stored in the session's name cache, so later messages from that uid are
 * named at once. A TextFlow with the name becomes the header's delegate, and then the chat list is
 * reflowed. An empty reply leaves the header without a delegate.
 */
package unnamed;

import app.WidgetOptions;
import java.util.Hashtable;
import java.util.Vector;

final class SenderNameCallback implements ResponseListener {
  private final ChatSession session;
  private final ChatMessage message;
  
  SenderNameCallback(LongPoll owner, ChatSession session, ChatMessage message) {
    this.session = session;
    this.message = message;
  }

  public final void onResult(ApiRequest req, Object result) {
    Vector users = WidgetOptions.asVector(result);
    if(!WidgetOptions.isEmptyValue(users)) {
      Hashtable fields = (Hashtable)users.elementAt(0);
      User sender = new User(fields);
      Hashtable names = ChatState.getCache(ChatSession.getState(session));
      names.put(new Integer(sender.getUid()), sender.getName());
      TextFlow flow = new TextFlow(ChatSession.getList(session).getPreferredWidth());
      flow.addText(sender.getName(), FontCache.getFont(513), 2);
      ChatMessage.getReplyHeader(message).setDelegate(flow);
      ChatSession.getList(session).reflow();
    }
  }

  public final void onDone(ApiRequest req, boolean errOccured) { }
}
