/*
 * Receives the reply to the forwarded-message lookup that a ChatMessage constructor starts and
 * then waits on through the shared Signal. The reply is read as a pair of vectors. The first holds
 * user profiles, which are indexed by uid. The second holds messages, whose first element is
 * dropped before parsing. The parsed messages become the message's forwards, and each takes its
 * sender profile from that index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class ChatForwardsCallback implements ResponseListener {
  private final Signal completion;
  private final ChatMessage message;
  
  ChatForwardsCallback(ChatMessage message, LongPoll owner, Signal completion) {
    this.message = message;
    this.completion = completion;
  }

  public final void onResult(ApiRequest req, Object result) {
    try {
      Vector items = (Vector)result;
      Vector users = (Vector)items.elementAt(0);
      Vector messages = (Vector)items.elementAt(1);
      Hashtable conversants = new Hashtable(users.size());
      for(int i = users.size() - 1; i >= 0; --i) {
        Hashtable h = (Hashtable)users.elementAt(i);
        Integer idx = User.parseUid(h);
        conversants.put(idx, h);
      }
      messages.removeElementAt(0);
      ChatMessage.setForwards(message, Message.parseAll(messages, null));
      for(int i = ChatMessage.getForwards(message).length - 1; i >= 0; --i) {
        ChatMessage.getForwards(message)[i].applyProfiles(conversants);
      }
    } catch(Exception e) {
    } finally {
      // Always releases the constructor blocked in ChatMessage, even when parsing fails.
      completion.release();
    }
  }

  /**
   * Also releases when the request ends, so the waiting constructor does not stay blocked when no
   * result arrives.
   */
  public final void onDone(ApiRequest req, boolean errOccured) {
    completion.release();
  }
}
