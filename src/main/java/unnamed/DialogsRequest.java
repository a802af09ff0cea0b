/*
 * Loads one page of dialogs, a chat history, a message search or another message listing, choosing
 * the call from apiMethod. The reply is split into a user list, a dialog list that starts with the
 * total, and an optional message list. The user and message lists are indexed into tables, and
 * building the Message objects is handed to the task thread through a DialogsBuildTask, which
 * reports to this request's callback.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class DialogsRequest extends PagedRequest {
   private final String query;

   public DialogsRequest(String query) {
      super(0, "s");
      this.query = query;
   }

   public DialogsRequest(int opcode, String method) {
      super(opcode, method);
      this.query = null;
   }

   public final void loadRange(int offset, int count) {
      // Methods are compared by reference, so only the same literal string selects a branch; any
      // other method name falls through to getMessages with the current param.
      if(this.apiMethod == "d") {
         Mystiq.getVK().getDialogs(this, offset, count);
      } else if(this.apiMethod == "h") {
         Mystiq.getVK().getHistory(this, this.opcode, offset, count);
      } else if(this.apiMethod == "s") {
         Mystiq.getVK().searchMessages(this, this.query, offset, count);
      } else {
         Mystiq.getVK().getMessages(this, this.apiMethod, offset, count, this.param);
      }

   }

   public final void onResult(ApiRequest request, Object response) {
      Vector parts;
      if((parts = WidgetOptions.asVector(response)) != null) {
         Vector users = WidgetOptions.asVector(parts.elementAt(0));
         Vector messages;
         if(parts.size() > 2) {
            messages = WidgetOptions.asVector(parts.elementAt(2));
         } else {
            messages = null;
         }

         // With no user list the callback gets a zero total and null items.
         if(users == null) {
            this.callback.onResult(new Object[]{new Integer(0), null});
            return;
         }

         // The first entry of the dialog list is the total count; it is removed so only dialog
         // entries remain.
         Vector dialogs = (Vector)parts.elementAt(1);
         Integer total = (Integer)dialogs.elementAt(0);
         dialogs.removeElementAt(0);
         Hashtable usersById = new Hashtable();
         Hashtable messagesById = new Hashtable();

         int i;
         Hashtable entry;
         for(i = users.size() - 1; i >= 0; --i) {
            usersById.put(User.parseUid(entry = (Hashtable)users.elementAt(i)), entry);
         }

         if(messages != null) {
            for(i = messages.size() - 1; i >= 0; --i) {
               entry = (Hashtable)messages.elementAt(i);
               messagesById.put(new Integer(Message.parseMessageId(entry)), entry);
            }
         }

         // The callback is reached from the task thread, not from this reply path.
         DialogsBuildTask task = new DialogsBuildTask(this, dialogs, messagesById, usersById, total);
         Mystiq.getTaskThread().post(task);
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
