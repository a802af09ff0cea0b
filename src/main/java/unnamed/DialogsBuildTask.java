/*
 * Turns one page of raw dialog entries into Message objects and hands the given count and the
 * messages to the owning request's callback. It is posted by DialogsRequest as a task, so the
 * parsing and the callback run wherever that task is run.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class DialogsBuildTask implements Repaintable {
   private final Vector items;
   private final Hashtable profilesById;
   private final Hashtable groupsById;
   private final Integer count;
   private final DialogsRequest owner;

   DialogsBuildTask(DialogsRequest owner, Vector items, Hashtable profilesById, Hashtable groupsById, Integer count) {
      this.owner = owner;
      this.items = items;
      this.profilesById = profilesById;
      this.groupsById = groupsById;
      this.count = count;
   }

   public final void run() {
      Message[] messages;
      // Each message is parsed with the first lookup table and then given the second one.
      // DialogsRequest passes messages keyed by id first and users keyed by uid second.
      for(int i = (messages = Message.parseAll(this.items, this.profilesById)).length - 1; i >= 0; --i) {
         messages[i].applyProfiles(this.groupsById);
      }

      this.owner.callback.onResult(new Object[]{this.count, messages});
   }
}
