package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class ForwardLoadCallback2 implements ResponseListener {
  private final Signal completion;
  private final Message2 message;
  
  ForwardLoadCallback2(Message2 message, LongPoll owner, Signal completion) {
    this.message = message;
    this.completion = completion;
  }

  /**
   * Item 0 holds user profiles and item 1 holds messages, the first element being a count, which
   * is removed. Any parse error is swallowed and forwards stay unset.
   */
  public final void onResult(ApiRequest req, Object result) {
    try {
      Vector items = (Vector)result;
      Vector users = (Vector)items.elementAt(0);
      Vector messages = (Vector)items.elementAt(1);
      Hashtable conversants = new Hashtable(users.size());
      for(int $ = users.size() - 1; $ >= 0; --$) {
        Hashtable h = (Hashtable)users.elementAt($);
        Integer idx = User.parseUid(h);
        conversants.put(idx, h);
      }
      messages.removeElementAt(0);
      Message2.setForwards(message, Message.parseAll(messages, null));
      for(int $ = Message2.getForwards(message).length - 1; $ >= 0; --$) {
        Message2.getForwards(message)[$].applyProfiles(conversants);
      }
    } catch(Exception e) {
    } finally {
      // Always releases the constructor blocked in Message2, even when parsing fails.
      completion.release();
    }
  }

  /**
   * Also releases on completion, so the waiter resumes on error; a second release may follow a
   * result.
   */
  public final void onDone(ApiRequest req, boolean errOccured) {
    completion.release();
  }
}
