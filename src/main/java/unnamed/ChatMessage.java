/*
 * Holds one chat message for display, built either from a raw long-poll update vector or from an
 * already parsed Message, and turns it into a view that is built once. Its flag bits drive the
 * status marks and the icon tile. LongPoll changes them through the static helpers and then calls
 * refreshLayout so the shared bubble frame is copied again. The update-vector constructor blocks
 * on a Signal while forwarded messages are fetched.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.Icons;
import app.WidgetOptions;

final class ChatMessage {
  private final int id;
  private int flags; // 1: unread, 2: outgoing
  private final int date;
  private final String text;
  private final String title;
  /**
   * Built once by buildView and kept. Its status marks are fixed at that point, while the icon
   * follows later flag changes through bubbleFormat, which the view holds.
   */
  private Component view;
  private Attachment[] attachments;
  private Attachment[] forwardAttachments;
  private Message[] forwards;
  private final ImageFrame bubbleFormat;
  /**
   * Set only when the update names a sender under "from". Its value is that uid as an Integer, and
   * its delegate is filled in later with the name, either by LongPoll from the cache or by
   * SenderNameCallback.
   */
  private DelegatingItem replyHeader;
  
  ChatMessage(LongPoll session, Vector s) {
    // Element 0 is not read here because LongPoll has already used it as the opcode. Elements 1,
    // 2, 4 and 6 give the id, flags, date and text, and toInt falls back to 0.
    id = WidgetOptions.toInt(s.elementAt(1), 0);
    flags = WidgetOptions.toInt(s.elementAt(2), 0);
    WidgetOptions.toInt(s.elementAt(3), 0);
    date = WidgetOptions.toInt(s.elementAt(4), 0);
    text = (String)s.elementAt(6);
    title = null;
    bubbleFormat = new ImageFrame();
    Hashtable fields;
    // Element 7, when present and a table, carries the sender, forwards and attachments. Without
    // it, attachments and forwardAttachments stay null, which buildView and ChatSession check for.
    if(s.size() > 7 && (fields = WidgetOptions.asHashtable(s.elementAt(7))) != null) {
      Vector ownAttachments = new Vector();
      if(fields.containsKey("from")) {
        replyHeader = new DelegatingItem();
        replyHeader.setValue(new Integer(WidgetOptions.toInt(fields.get("from"), 0)));
      }
      if(fields.containsKey("fwd")) {
        // Each forward id has the form a_b, and only the part after the underscore is kept. The
        // list is walked backwards and a trailing comma is left, so "5_10,5_11" becomes "11,10,".
        String[] ids = WidgetOptions.split((String)fields.get("fwd"), ',');
        StringBuffer idBuffer = new StringBuffer();
        for(int i = ids.length - 1; i >= 0; --i) {
          idBuffer.append(WidgetOptions.split(ids[i], '_')[1]).append(',');
        }
        Signal forwardsLoaded = new Signal();
        ChatForwardsCallback listener = new ChatForwardsCallback(this, session, forwardsLoaded);
        Mystiq.getVK().getMessageById(listener, idBuffer.toString());
        // Blocks this thread until ChatForwardsCallback releases the signal on result or done, so
        // forwards are set before the constructor goes on.
        forwardsLoaded.await();
      }
      Vector complexAttachments = new Vector();
      StringBuffer prop = new StringBuffer();
      int index = 1;
      // Reads attach1_type, attach2_type and so on until a number is missing. Trimming the five
      // characters of "_type" gives the value key, so attach2_type pairs with attach2.
      while(true) {
        prop.setLength(0);
        prop.append("attach").append(index++).append("_type");
        String typeKey = prop.toString();
        if(!fields.containsKey(typeKey)) {
          break;
        }
        prop.setLength(prop.length() - 5);
        Attachment attachment = new Attachment((String)fields.get(typeKey), (String)fields.get(prop.toString()));
        complexAttachments.addElement(attachment);
        ownAttachments.addElement(attachment);
      }
      // Both arrays receive the same attachments in the same order.
      attachments = new Attachment[ownAttachments.size()];
      ownAttachments.copyInto(attachments);
      forwardAttachments = new Attachment[complexAttachments.size()];
      complexAttachments.copyInto(forwardAttachments);
    }
  }
  
  /**
   * Builds the message from a parsed history entry and packs its state into the same bits as the
   * update flags: unread sets 1 and outgoing sets 2. Here replyHeader stays null, so the view
   * shows the sender name as a title.
   */
  ChatMessage(LongPoll session, Message raw) {
    id = raw.getMessageId();
    raw.getSender().getUid();
    date = raw.getDate();
    text = raw.getBody();
    flags = 0;
    if(!raw.isRead()) {
      flags |= 1;
    }
    if(raw.isOutgoing()) {
      flags |= 2;
    }
    title = raw.getSenderName();
    attachments = raw.getAttachments();
    forwardAttachments = raw.getOwnAttachments();
    bubbleFormat = new ImageFrame();
    forwards = raw.getForwarded();
  }
  
  /**
   * Synchronized so the view is created only once. layoutWidth matters only on that first call;
   * later calls return the cached view whatever width they pass.
   */
  private synchronized Component buildView(int layoutWidth) {
    if(view == null) {
      view = new TextFlow(layoutWidth);
      TextFlow view = (TextFlow)this.view;
      // Copies the right tile into bubbleFormat before it is added, so the view starts with the
      // correct icon.
      updateLayout();
      // The marks read "[-]" when unread or "[+]" otherwise, then "[<]" for outgoing or "[>]" for
      // incoming, so an unread incoming message gives "[-][>]".
      view.addElement(bubbleFormat, new StringBuffer().append('[').append(hasFlag(1) ? '-' : '+').append(']').append('[').append(hasFlag(2) ? '<' : '>').append(']').toString());
      if(forwardAttachments != null) {
        for(int n = forwardAttachments.length, i = 0; i < n; ++i) {
          view.addElement(forwardAttachments[i].getType());
        }
      }
      // With a reply header, only the date follows it. Otherwise the title, when set, and the date
      // share one text block.
      if(replyHeader != null) {  
        view.addComponent(replyHeader);
        view.newLine();
        view.addText(WidgetOptions.formatDateTime(date));
      } else {
        StringBuffer temp = new StringBuffer();
        if(title != null) {
          temp.append(title).append('\n');
        }
        temp.append(WidgetOptions.formatDateTime(date));
        view.addText(temp.toString(), 513, 2);
      }
      if(forwards != null) {
        for(int i = 0, n = forwards.length; i < n; ++i) {
          view.newLine();
          forwards[i].render(view, true, null);
        }
      }
      view.newLine();
      view.addText(text);
      // Lets ChatSession.onItemActivated find this message from the tapped component.
      view.setValue(this);
    }
    return view;
  }
  
  /**
   * Tile index: an incoming message uses 1, or 0 when unread, and an outgoing message uses 3, or 2
   * when unread. copyFrom changes the frame the view already holds, so no rebuild is needed.
   */
  private void updateLayout() {
    boolean flip = hasFlag(2);
    int normalIndex = flip ? 3 : 1;
    int newIndex = flip ? 2 : 0;
    bubbleFormat.copyFrom(Icons.mailIcon.getTile(hasFlag(1) ? newIndex : normalIndex));
  }
  
  private boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }

  static int setFlags(ChatMessage message, int flags) {
    message.flags = flags;
    return message.flags;
  }

  static int addFlag(ChatMessage message, int flags) {
    message.flags |= flags;
    return message.flags;
  }

  /**
   * mask holds the bits to keep, not the bits to clear. LongPoll passes the complement, so a mask
   * of ~1 clears only the unread bit.
   */
  static int clearFlag(ChatMessage message, int mask) {
    message.flags &= mask;
    return message.flags;
  }

  static void refreshLayout(ChatMessage message) {
    message.updateLayout();
  }

  static int getId(ChatMessage message) {
    return message.id;
  }

  static DelegatingItem getReplyHeader(ChatMessage message) {
    return message.replyHeader;
  }

  static Component getView(ChatMessage message, int layoutWidth) {
    return message.buildView(layoutWidth);
  }

  static boolean hasFlagOf(ChatMessage message, int flag) {
    return message.hasFlag(flag);
  }

  static Message[] setForwards(ChatMessage message, Message[] forwards) {
    message.forwards = forwards;
    return message.forwards;
  }

  static Message[] getForwards(ChatMessage message) {
    return message.forwards;
  }

  static Attachment[] getAttachments(ChatMessage message) {
    return message.attachments;
  }
}
