/*
 * Keeps the app's single long-poll connection and its list of open conversations, with one
 * ChatSession per peer uid in sessions and every loaded ChatMessage indexed by id in messages.
 * onResult handles a table reply carrying either a server key or updates, a vector with one
 * profile, or a string error page. After each table reply it queues the next poll with the newest
 * ts and stores that request as the message list's value; replies from any other DeferredRequest
 * are dropped. Updates change flags, add new messages to their session, or switch a peer's online
 * state, and the list, ticker, vibration and sound follow.
 */
package unnamed;

import app.NoticeTicker;
import app.Localization;
import app.Mystiq;
import app.SoundPlayer;
import app.WidgetOptions;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LongPoll implements ScrollMenuListener, PanelCommandListener, ResponseListener {
  /**
   * All static methods work on this one instance, whose constructor builds the list and the sound
   * player when the class is initialized.
   */
  private static final LongPoll INSTANCE = new LongPoll();
  /**
   * Holds ts from the newest reply; the next poll sends it back. A reply without ts keeps the old
   * value.
   */
  private int timestamp;
  private String key, server;
  /**
   * Keyed by peer uid as an Integer.
   */
  private final Hashtable sessions;
  /**
   * Keyed by message id as an Integer and filled by ChatSession.onResult as well. A session's ids
   * are removed from it when that session is closed in onCommand.
   */
  private final Hashtable messages;
  private final ScrollMenu messageList;
  private final Repaintable vibrateCallback;
  private final SoundPlayer notificationSound;
  
  /**
   * Dismisses every screen and empties both tables and the list. The empty-list header returns
   * only when refresh calls ensureHeader.
   */
  public static void releaseAll() {
    Enumeration iter = INSTANCE.sessions.elements();
    while(iter.hasMoreElements()) {
      ChatSession s = (ChatSession)iter.nextElement();
      DisplayManager.dismiss(ChatSession.getList(s));
    }
    DisplayManager.dismiss(INSTANCE.messageList);
    INSTANCE.sessions.clear();
    INSTANCE.messages.clear();
    INSTANCE.messageList.clear();
  }
  
  public static boolean hasSessions() {
    if(INSTANCE.sessions.size() > 0) {
      return true;
    }
    return false;
  }
  
  public LongPoll() {
    sessions = new Hashtable();
    messages = new Hashtable();
    messageList = new ScrollMenu(Localization.getString(21));
    messageList.setCommand(PanelCommand.CLOSE, 3);
    messageList.setCommand(PanelCommand.SEND, 1);
    messageList.setCommand(PanelCommand.DISMISS, 2);
    messageList.setCommandListener(this);
    messageList.setListener(this);
    notificationSound = new SoundPlayer("/upd.mp3");
    vibrateCallback = new VibrateCallback(this);
  }
  
  /**
   * Adds the empty-list text only when the list has no items; registerSession clears it again when
   * the first session arrives.
   */
  private void ensureHeader() {
    if(messageList.getItemCount() == 0) {
      messageList.addItem(new TextFlow(Localization.getString(118), messageList.getPreferredWidth()));
      messageList.setHighlightStyle(0);
    }
  }
  
  public static void addSession(User user) {
    INSTANCE.registerSession(user, true);
    refresh();
  }
  
  public static void refresh() {
    INSTANCE.ensureHeader();
    DisplayManager.show(INSTANCE.messageList);
    // With no sessions, a server is requested, and its key reply in onResult starts the polling
    // chain.
    if(INSTANCE.sessions.isEmpty()) {
      Mystiq.getVK().getLongPollServer(INSTANCE);
    }
  }
  
  /**
   * A uid that is already present is ignored. The first session replaces the header text, and with
   * activate set it also asks for a server. From an update, activate is false because polling is
   * already running, and the caller requests the profile itself.
   */
  private void registerSession(User user, boolean activate) {
    Integer userId = new Integer(user.getUid());
    if(!sessions.containsKey(userId)) {
      ChatState sessionState = new ChatState(this, user);
      ChatSession conversation = new ChatSession(this, sessionState);
      sessions.put(userId, conversation);
      if(sessions.size() == 1) {
        if(activate) {
          Mystiq.getVK().getLongPollServer(this);
        }
        messageList.clear();
        messageList.setHighlightStyle(1);
      }
      if(activate) Mystiq.getVK().getProfile(this, String.valueOf(user.getUid()));
      messageList.addItem(ChatState.getItemAt(sessionState, messageList.getPreferredWidth()));
    }
  }
  
  public final void onResult(ApiRequest req, Object result) {
    // Precedence makes this (nothing open and list hidden) OR (a DeferredRequest that is not the
    // stored poll). A superseded poll therefore cannot start a second chain.
    if((sessions.isEmpty() && !DisplayManager.isShowing(messageList)) || messageList.getValue() != req && req instanceof DeferredRequest) {
      return;
    }
    
    if(result instanceof Hashtable) {
      Hashtable root = (Hashtable)result;
      // On failed, a fresh server is requested and no poll is queued from this reply; the new key
      // reply restarts the chain.
      if(root.containsKey("failed")) {
        Mystiq.getVK().getLongPollServer(this);
        return;
      }
      if(root.containsKey("key")) {
        timestamp = WidgetOptions.toInt(root.get("ts"), timestamp);
        key = (String)root.get("key");
        server = (String)root.get("server");
      } else if(root.containsKey("updates")) {    
        timestamp = WidgetOptions.toInt(root.get("ts"), timestamp);
        Vector updates = (Vector)root.get("updates");
        if(!updates.isEmpty()) {
          StringBuffer markReadArg = new StringBuffer();
          // Updates are walked in the order they came, so messages are added oldest first and a
          // flag change finds the message it follows.
          for(int i = 0; i < updates.size(); ++i) {
            Vector msgunit = (Vector)updates.elementAt(i);
            int opcode = WidgetOptions.toInt(msgunit.elementAt(0), -1);
            // Opcodes 1, 2 and 3 replace, set or clear the flags of a message already in the
            // table, and unknown ids are skipped. Example: opcode 3 with flags 1 applies the mask
            // ~1, so an unread outgoing message with flags 3 keeps 2.
            if(opcode > 0 && opcode < 4) {
              Integer msgId = new Integer(WidgetOptions.toInt(msgunit.elementAt(1), 0));
              if(messages.containsKey(msgId)) {
                ChatMessage message = (ChatMessage)messages.get(msgId);
                int newFlagSet = WidgetOptions.toInt(msgunit.elementAt(2), 0);
                if(opcode == 1) ChatMessage.setFlags(message, newFlagSet);
                else if(opcode == 2) ChatMessage.addFlag(message, newFlagSet);
                else ChatMessage.clearFlag(message, ~newFlagSet);
                ChatMessage.refreshLayout(message);
                // Only for opcodes 2 and 3 is element 3 read as the peer uid, and that chat is
                // reflowed to show the new icon.
                if(opcode > 1) {
                  Integer senderId = new Integer(WidgetOptions.toInt(msgunit.elementAt(3), 0));
                  if(sessions.containsKey(senderId)) {
                    ChatSession cs = (ChatSession)sessions.get(senderId);
                    ScrollMenu csList = ChatSession.getList(cs);
                    csList.reflow();
                  }
                }
              }
            } else if(opcode == 4) {
              // Opcode 4 is a new message. Element 3 is the peer uid and element 5 becomes the
              // name of a new session, which is created only while the message list is showing.
              Integer senderId = new Integer(WidgetOptions.toInt(msgunit.elementAt(3), 0));
              if(!sessions.containsKey(senderId) && DisplayManager.isShowing(messageList)) {
                User newSessionUser = new User(senderId.intValue(), (String)msgunit.elementAt(5), false);
                registerSession(newSessionUser, false);
                Mystiq.getVK().getProfile(this, String.valueOf(newSessionUser.getUid()));
              }
              // The constructor may block here until forwarded messages have been fetched.
              ChatMessage message = new ChatMessage(this, msgunit);
              Integer mid = new Integer(ChatMessage.getId(message));
              // An id already in the table is not added twice, and a message for a peer with no
              // session is dropped.
              if(!messages.containsKey(mid) && sessions.containsKey(senderId)) {
                ChatSession cs = (ChatSession)sessions.get(senderId);
                int layoutWidth = ChatSession.getList(cs).getPreferredWidth();
                ScrollMenu csList = ChatSession.getList(cs);
                csList.suspend();
                final DelegatingItem authorHeader = ChatMessage.getReplyHeader(message);
                // A reply header uses a cached name if there is one; otherwise it is filled in
                // later by SenderNameCallback.
                if(authorHeader != null) {
                  Object key = authorHeader.getValue();
                  Hashtable idx = ChatState.getCache(ChatSession.getState(cs));
                  if(idx.containsKey(key)) {
                    TextFlow header = new TextFlow((String)idx.get(key), layoutWidth);
                    authorHeader.setDelegate(header);
                  } else {
                    SenderNameCallback listener = new SenderNameCallback(this, cs, message);
                    Mystiq.getVK().fetchProfiles(listener, String.valueOf(key), true);
                  }
                }
                messages.put(mid, message);
                ChatState.getItems(ChatSession.getState(cs)).addElement(mid);
                // The view is appended at the bottom. If the selection was on the item that was
                // last before the append, it moves to the new item so the chat follows new
                // messages.
                ChatSession.getList(cs).addItem(ChatMessage.getView(message, layoutWidth));
                int selected = ChatSession.getList(cs).getSelectedIndex();
                if(selected == ChatSession.getList(cs).getItemCount() - 2) {
                  ChatSession.getList(cs).selectIndex(selected + 1);
                }
                ChatSession.getList(cs).resume();
                // Applies to incoming messages only. When the chat is off screen, the session is
                // marked reloading, the id is saved for later marking and the ticker is shown.
                // When the chat is on screen, the id is marked read with the rest of this batch.
                // In both cases vibration and sound are posted.
                if(!ChatMessage.hasFlagOf(message, 2)) {
                  if(!DisplayManager.isShowing(ChatSession.getList(cs))) {
                    ChatState.setReloading(ChatSession.getState(cs), true);
                    ChatState.refreshItem(ChatSession.getState(cs));
                    messageList.reflow();
                    ChatSession.getPendingText(cs).append(ChatMessage.getId(message)).append(',');
                    if(!NoticeTicker.ticker.isVisible()) {
                      NoticeTicker.ticker.show(Localization.getString(72));
                    }
                  } else {
                    markReadArg.append(ChatMessage.getId(message)).append(',');
                  }
                  Mystiq.getTaskThread().post(vibrateCallback);
                }
              }
            } else if(opcode == 8 || opcode == 9) { 
              // Opcodes 8 and 9 set online and offline, and element 1 carries the uid negated, so
              // -42 maps to session 42.
              Integer userId = new Integer(-WidgetOptions.toInt(msgunit.elementAt(1), 0));
              if(sessions.containsKey(userId)) {
                ChatSession conv = (ChatSession)sessions.get(userId);
                ChatState sessionState = ChatSession.getState(conv);
                ChatState.getOwner(sessionState).setOnline(opcode == 8);
                ChatState.refreshItem(sessionState);
                messageList.reflow();
              }
            }
          }
          if(markReadArg.length() > 0) {
            Mystiq.getVK().markAsRead(markReadArg.toString(), true);
          }
        }
      }
      ResponseListener rl = this;
      // Each handled table reply queues the next poll with the current key and ts, a 25 second
      // wait and mode 2. Storing it as the list's value makes it the only request whose reply
      // passes the check above.
      DeferredRequest poll = new DeferredRequest(new UrlBuilder("http://").append(server).append("?act=a_check&key=").append(key).append("&ts=").appendInt(timestamp).append("&wait=").appendInt(25).append("&mode=2"), rl);
      messageList.setValue(poll);
      Mystiq.getVK().enqueue(poll);
    } else if(result instanceof Vector) {
      Vector profiles = (Vector)result;
      // A vector is a profile reply. Only a reply with exactly one profile is used, updating the
      // session owner, its row and the chat title.
      if(profiles.size() == 1) {
        Integer uid = User.parseUid((Hashtable)profiles.elementAt(0));
        if(sessions.containsKey(uid)) {
          ChatState sessionState = ChatSession.getState((ChatSession)sessions.get(uid));
          ChatState.clearFirstLoad(sessionState, false);
          ChatState.getOwner(sessionState).update((Hashtable)profiles.elementAt(0));
          ChatState.refreshItem(sessionState);
          ChatSession.getList((ChatSession)sessions.get(uid)).setTitle(ChatState.getOwner(sessionState).getName());
          messageList.reflow();
        }
      }
    } else if(result instanceof String) {
      // A string reply is treated as an error page, and only the text between its title tags is
      // shown.
      String s = (String)result;
      DisplayManager.showAlert(new StringBuffer().append("Can't connect to long poll server: ").append(WidgetOptions.substringBetween(s, "<title>", "</title>")).toString());
    }
  }

  public final void onDone(ApiRequest req, boolean errOccured) {
  }
  
  public final void onCommand(BasePanel widget, PanelCommand command) {
    if(widget == messageList) {
      if(command == PanelCommand.CLOSE) {
        DisplayManager.dismiss(messageList);
      } else if(messageList.getItemCount() > 0) {
        Object selected = messageList.getSelectedItem().getValue();
        if(selected instanceof ChatState) {
          ChatState cs = (ChatState)selected;
          if(command == PanelCommand.SEND) {
            messageList.suspend();
            // SEND here closes the selected session: its row, its table entry and every message id
            // it listed are removed, and the header returns if the list becomes empty.
            messageList.removeItemAt(messageList.getSelectedIndex());
            sessions.remove(new Integer(ChatState.getOwner(cs).getUid()));
            ensureHeader();
            for(int i = ChatState.getItems(cs).size() - 1; i >= 0; --i) {
              messages.remove(ChatState.getItems(cs).elementAt(i));
            }
            messageList.resume();
            stopIfIdle();
          } else if(command == PanelCommand.DISMISS && !ChatState.isChat(cs)) {
            // DISMISS opens the user's menu, but not for a group chat.
            ChatState.getOwner(cs).showMenu(messageList.getWidth() / 2, messageList.getHeight());
          }
        }
      }
    }
  }

  public final void onItemActivated(ScrollMenu list, Component widget, int idx, boolean accept, int x, int y, int w, int h) {
    Object ss = widget.getValue();
    if(!(ss instanceof ChatState)) {
      return;
    }
    ChatSession cs = (ChatSession)sessions.get(new Integer(ChatState.getOwner((ChatState)ss).getUid()));
    ChatState state = ChatSession.getState(cs);
    // Opening a session that is marked reloading marks all its pending ids read in one call, then
    // clears the buffer and the flag.
    if(ChatState.isReloading(state)) {
      Mystiq.getVK().markAsRead(ChatSession.getPendingText(cs).toString(), true);
      ChatSession.getPendingText(cs).setLength(0);
      ChatState.setReloading(state, false);
      ChatState.refreshItem(state);
    }
    messageList.reflow();
    DisplayManager.show(ChatSession.getList(cs));
    stopIfIdle();
  }
  
  public final void onItemSelected(ScrollMenu list, Component widget, int idx, int dir) {}

  static SoundPlayer getSound(LongPoll x) {
    return x.notificationSound;
  }

  static Hashtable getMessages(LongPoll x) {
    return x.messages;
  }

  static ScrollMenu getMessageList(LongPoll x) {
    return x.messageList;
  }

  public final void onKey(ScrollMenu list, int keyCode, int modifiers, int repeats) {}
  
  /**
   * Hides the ticker only when no session is still reloading.
   */
  private void stopIfIdle() {
    Enumeration ss = sessions.elements();
    while(ss.hasMoreElements()) {
      if(ChatState.isReloading(ChatSession.getState((ChatSession)ss.nextElement()))) {
        return;
      }
    }
    NoticeTicker.ticker.hide();
    ScreenCanvas.requestRepaint();
  }
}
