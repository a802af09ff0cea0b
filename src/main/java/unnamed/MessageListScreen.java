/*
 * Shows a paged ScrollMenu of messages and handles its options menu, keys and sort dialog. The
 * method string ("0", "d", "h", "s") decides which menu entries appear and what opening a message
 * does. These strings are compared by reference, so they match only when getMethod returns the
 * same literal instance. Each message view gets this screen as its change listener, and changed()
 * then repaints the list. The sort mode maps to the request parameter through setSortMode.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

/**
 * List of Message items. Its options menu entries carry counter codes that onItemActivated dispatches
 * on.
 */
public final class MessageListScreen extends PagedListController implements ChangeListener {
    private final ScrollMenu list;
   /**
    * Holds 0, 1 or 2, in the same order as the entries of the sort dialog.
    */
   private int sortMode;

    public MessageListScreen(PagedRequest request) {
        this(request, new ScrollMenu());
    }

    private MessageListScreen(PagedRequest request, ScrollMenu become) {
        super(request, become);
        // Sets sort mode 0 and param "0" before the request starts. setSortMode does not touch list,
        // so it can run before list is assigned.
        this.setSortMode(0);
        this.list = become;
        become.setListener(this);
    }

    /**
     * id and param are passed straight to DialogsRequest.
     */
    public MessageListScreen(int id, String param) {
        this(new DialogsRequest(id, param));
    }

    /**
     * Rebuilds the rows from a Message array, with this screen as each view's listener. Null data
     * leaves the list empty.
     */
    protected final void applyData(Object data) {
        list.clear();
        if (data != null) {
            Message[] messages = (Message[]) data;
              int width = list.getPreferredWidth();
              for (int i = 0; i < messages.length; i++) {
                list.addItem(messages[i].buildView(width, this));
            }
        }
    }

    /**
     * Selecting a row opens the sender's menu at the touch point.
     */
    public final void onItemSelected(ScrollMenu source, Component item, int x, int y) {
        if(this.list == source) {
            this.showSenderMenu(x, y);
        }

    }

    public final void onItemActivated(ScrollMenu source, Component item, int index, boolean held, int x, int y, int lastX, int lastY) {
       int counter;
        if(this.list == source) {
            this.openMessage((ScrollMenu)null, true);
        } else if(item instanceof CountItem) {
            counter = ((CountItem)item).getCounter();
            // Codes 1, 4 and 6 leave the options menu open. Code 1 hands the menu to openMessage
            // so a ResultCallback can dismiss it later.
            if(counter != 1 && counter != 4 && counter != 6) {
                DisplayManager.dismiss(source);
            }

            switch(counter) {
            case 0:
                DisplayManager.dismiss(this.list);
                return;
            case 1:
                this.openMessage(source, false);
                return;
            case 2:
                this.showError();
                return;
            case 3:
                this.reload();
                return;
            case 4:
                // Centers the sender menu on the menu entry. For example, an entry at x=10 with
                // width 100 opens the menu at x=60.
                this.showSenderMenu(x + item.getWidth() / 2, y + item.getHeight() / 2);
                return;
            case 5:
                showSearch();
                return;
            case 6:
                new AttachmentsLoader(this.getSelectedMessage().getAttachments(), false).loadAll();
                return;
            case 7:
                // Each choice's index becomes the sort mode when the dialog closes, through
                // SortDialogListener. The current mode is preselected.
                SingleChoice choice = new SingleChoice(Localization.getString(183), 1);
                choice.append(Localization.getString(37));
                choice.append(Localization.getString(184));
                choice.append(Localization.getString(185));
                choice.setSelected(this.sortMode, true);
                GroupedItemList form = new GroupedItemList(null);
                form.addGroup(choice);
                PanelCommandListener listener = new SortDialogListener(this, choice);
                form.setCommand(PanelCommand.CLOSE, 3);
                form.setCommandListener(listener);
                DisplayManager.show(form);
            }
        }

    }

    private void showSenderMenu(int x, int y) {
        Message message = this.getSelectedMessage();
       User sender = message.getSender();
        sender.showMenu(x, y);
    }

    /**
     * source is the options menu, or null when the call comes from the list. A negative opcode
     * gives the chat id directly, for example opcode -5 gives chat 5; otherwise the message's own
     * chat id is used.
     */
    private void openMessage(ScrollMenu source, boolean fromList) {
       Message message = this.getSelectedMessage();
       String method = this.getMethod();
       int peerId = message.getSender().getUid();
       boolean markRead = method == "0";
       int opcode = this.getOpcode();

       int chatId;
        if(opcode < 0) {
            chatId = -opcode;
        } else {
            chatId = message.getChatId();
        }

        // Method "d" opens a nested screen with method "h". If the chat id is positive, the peer
        // becomes its negation; for example, chat 7 gives peer -7.
        if(method == "d") {
            if(chatId > 0) {
                peerId = -chatId;
            }

            (new MessageListScreen(peerId, "h")).start();
        } else {
            // With method "h", a message from another user is marked read. A message from the
            // session user instead targets the peer given by the opcode.
            if(method == "h") {
               int userId = Mystiq.getVK().getSessionState();
                if(userId != peerId) {
                    markRead = true;
                } else {
                    peerId = opcode;
                }
            }

            // An unread message is marked read and the list is reloaded. When the call came from
            // the list, nothing more happens; the uploader is not shown.
            if(!message.isRead() && markRead) {
                Mystiq.getVK().markAsRead(String.valueOf(message.getMessageId()), false);
                this.reload();
                if(fromList) {
                    return;
                }
            }

           AttachmentUploader uploader = new AttachmentUploader(null, peerId, message.getSenderName(), chatId, true);
            // For any method other than "0", a ResultCallback dismisses the source menu and passes
            // the reply back to this screen.
            if(this.getMethod() != "0") {
                uploader.setValue(new ResultCallback(this, source));
            }

            uploader.show();
        }

    }

    public final void onKey(ScrollMenu source, int itemIndex, int keyCode, int keyType) {
        // With a non-empty list, key -3 runs showError. Key -4 closes the list even when it is
        // empty.
        if(this.list == source && keyType == 0) {
            if(this.list.getItemCount() > 0 && keyCode == -3) {
                this.showError();
            } else if(keyCode == -4) {
                DisplayManager.dismiss(this.list);
            }
        }

    }

    private Message getSelectedMessage() {
        return (Message)this.list.getSelectedItem().getValue();
    }

    /**
     * count is only a capacity hint. It is 2 on reload; otherwise it is 5, or 6 when the method is
     * not "s", and only that case adds the search entry (code 5). When not reloading, a selected
     * message must exist. The attachments entry (code 6) appears only when the message has
     * attachments.
     */
    protected final void addItems(Vector items, boolean reload) {
       String method = this.getMethod();
       int count = 2;
        if(!reload) {
            count = 5;
            if(method != "s") {
                ++count;
            }
        }

        items.ensureCapacity(count);
        items.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
        items.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 3));
        if(method == "0") {
            items.addElement(new CountItem(Icons.miscIcon.getTile(29), Localization.getString(183), 7));
        }

        if(!reload) {
            items.addElement(new CountItem(Icons.messIcon.getTile(1), Localization.getString(11), 1));
            if(this.getSelectedMessage().getAttachments() != null) {
                items.addElement(new CountItem(Icons.miscIcon.getTile(17), Localization.getString(35), 6));
            }

            items.addElement(new CountItem(Icons.userIcon.getTile(5), Localization.getString(27), 4));
            if(count > 5) {
                items.addElement(new CountItem(Icons.miscIcon.getTile(12), Localization.getString(31), 5));
            }

            items.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 2));
        }

    }

    /**
     * Deletes the selected message, with this screen receiving the reply.
     */
    protected final void onLoaded() {
        Message message = this.getSelectedMessage();
       Mystiq.getVK().deleteMessage(this, message.getMessageId());
    }

    /**
     * Opens a text input whose submit goes to ScreenLauncher, which starts a search only for a
     * non-empty query.
     */
    public static void showSearch() {
       ScreenLauncher launcher = new ScreenLauncher();
        TextInputDialog.show(450, 0, null, launcher, null, true);
    }

    protected final int pageSize() {
        return Settings.getInt(15);
    }

    private void setSortMode(int mode) {
        this.sortMode = mode;
        // Mode 0 gives "0", mode 1 gives "1", and mode 2 gives "4". Any other mode falls back to
        // "0".
        String param = mode == 1?"1":(mode == 2?"4":"0");
        super.setParam(param);
    }

    public final void changed(Component changedItem) {
        this.list.invalidate();
    }

    /**
     * Static access to the sort mode, for SortDialogListener.
     */
    static int getSortModeOf(MessageListScreen screen) {
        return screen.sortMode;
    }

    static void setSortModeOf(MessageListScreen screen, int mode) {
        screen.setSortMode(mode);
    }
}
