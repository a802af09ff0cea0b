/*
 * Runs one conversation screen: a ScrollMenu whose first item is a load-more placeholder, followed
 * by message views. Activating the placeholder asks DialogsRequest for up to 15 older messages.
 * These arrive in onResult, are registered in LongPoll's shared message table and the ChatState
 * item list, and are inserted under the placeholder. Text typed in TextInputDialog comes back
 * through submit, which shows a pending item until SendCallback removes it.
 */
package unnamed;

import app.Localization;
import app.Mystiq;
import app.Icons;
import app.WidgetOptions;

final class ChatSession implements TextSubmitListener, ScrollMenuListener, PanelCommandListener, ResultListener {
  private final ScrollMenu list;
  private final DialogsRequest textInput;
  private final ChatState state;
  private final StringBuffer pendingText;
  private final LongPoll owner;
  
  ChatSession(LongPoll owner, ChatState state) {
    this.owner = owner;
    this.state = state;
    pendingText = new StringBuffer();
    list = new ScrollMenu(ChatState.getOwner(state).getName());
    textInput = new DialogsRequest(ChatState.getOwner(state).getUid(), "h");
    textInput.setCallback(this);
    int initialWidth = list.getPreferredWidth();
    // The placeholder's value is this session, which is how onItemActivated tells it apart from
    // message views.
    ScrollingText placeholder = new ScrollingText(Localization.getStringWithSuffix(56, "..."), FontCache.getFont(513), 2, initialWidth);
    placeholder.setValue(this);
    list.addItem(placeholder);
    list.setCommand(PanelCommand.CLOSE, 3);
    list.setCommand(PanelCommand.SAVE, 1);
    list.setCommand(PanelCommand.REPLY, 2);
    list.setListener(this);
    list.setCommandListener(this);
  }

  public final void onItemActivated(ScrollMenu list, Component widget, int idx, boolean accept, int x, int y, int w, int h) {
    Object target = widget.getValue();
    if(target == this) {
      // The offset is the number of items minus the placeholder, that is, how many messages are
      // already loaded.
      textInput.loadRange(this.list.getItemCount() - 1, 15);
    } else if(target instanceof ChatMessage) {
      ChatMessage message = (ChatMessage)target;
      Attachment[] attachments = ChatMessage.getAttachments(message);
      // A message from a long-poll update without element 7 has null attachments, which this check
      // handles along with an empty array.
      if(!WidgetOptions.isEmptyValue(attachments)) {
        AttachMenuListener listener = new AttachMenuListener(this, attachments);
        Dialog attachMenu = new Dialog(x, y);
        attachMenu.addLabel(Icons.messIcon.getTile(1), Localization.getString(11), 0);
        attachMenu.addLabel(Icons.miscIcon.getTile(17), Localization.getString(35), 1);
        attachMenu.setListener(listener);
        DisplayManager.show(attachMenu);
      } else {
        TextInputDialog.show(1024, 0, null, this, null, true);
      }
    }
  }
  
  public final void onKey(ScrollMenu list, int keyCode, int modifiers, int repeats) {}

  public final void onResult(Object[] array) {
    if(array != null) {
      // Only element 1 of the result is read, as the array of messages. A null array counts as
      // zero messages.
      Message[] messages = (Message[])array[1];
      int count = messages == null ? 0 : messages.length;
      int currIndex = list.getSelectedIndex();
      int width = list.getPreferredWidth();
      list.suspend();
      StringBuffer markAsRead = new StringBuffer();
      for(int i = 0; i < count; ++i) {
        ChatMessage message = new ChatMessage(owner, messages[i]);
        Integer mid = new Integer(ChatMessage.getId(message));
        LongPoll.getMessages(owner).put(mid, message);
        ChatState.getItems(state).addElement(mid);
        // Each message is inserted at index 1, just under the placeholder, so the last one in the
        // array ends up on top of the new batch.
        list.insertItem(ChatMessage.getView(message, width), 1);
        // Only incoming unread messages are collected, and they are marked read in one call after
        // the loop.
        if(!ChatMessage.hasFlagOf(message, 2) && ChatMessage.hasFlagOf(message, 1)) {
          markAsRead.append(ChatMessage.getId(message)).append(',');
        }
      }
      // If something other than the placeholder was selected, the selection moves down by the
      // number inserted so the same item stays selected. If the placeholder was selected and
      // nothing came back, the placeholder is removed because there is nothing more to load.
      if(currIndex != 0) { 
        list.selectIndex(currIndex + count);
      } else if(count == 0) {
        list.removeItemAt(0);
      }
      list.resume();
      if(markAsRead.length() > 0) {
        Mystiq.getVK().markAsRead(markAsRead.toString(), true);
      }
    }
  }
  
  public final void onCommand(BasePanel widget, PanelCommand command) {
    if(widget == list) {
      if(command == PanelCommand.CLOSE) {
        DisplayManager.show(LongPoll.getMessageList(owner));
        DisplayManager.dismiss(list);
      } else if(command == PanelCommand.SAVE) {
        TextInputDialog.show(1024, 0, null, this, null, true);
      } else if(PanelCommand.REPLY == command) {
        int peer = ChatState.getOwner(state).getUid();
        // For a chat, the peer id is reduced modulo 2000000000, so 2000000005 gives 5. For a
        // single user, -1 is passed.
        new AttachmentUploader(null, peer, ChatState.getOwner(state).getName(), ChatState.isChat(state) ? peer % 2000000000 : -1, true).show();
      }
    }
  }

  public final void submit(String text, Object[] extParams) {
    if(text.length() > 0) {
      // The dot item marks a message in flight. SendCallback removes this exact item when the
      // request reports back.
      CellGroup messageContainer = new CellGroup(DotIndicator.INSTANCE, list.getPreferredWidth());
      list.addItem(messageContainer);
      int currIndex = list.getSelectedIndex();
      // If the selection was on the last item before this add, it follows to the new one.
      if(currIndex == list.getItemCount() - 2) {
        list.selectIndex(currIndex + 1);
      }
      SendCallback listener = new SendCallback(this, messageContainer);
      int peer = ChatState.getOwner(state).getUid();
      Mystiq.getVK().sendMessage(listener, peer, ChatState.isChat(state) ? peer % 2000000000 : -1, text, true, "");
    }
  }
  
  public final void onItemSelected(ScrollMenu list, Component widget, int idx, int dir) { }

  static ScrollMenu getList(ChatSession x) {
    return x.list;
  }

  static ChatState getState(ChatSession x) {
    return x.state;
  }

  /**
   * Holds comma-ended ids of incoming messages that arrived while the chat was not on screen.
   * LongPoll marks them read and empties the buffer when the session is opened.
   */
  static StringBuffer getPendingText(ChatSession x) {
    return x.pendingText;
  }
}
