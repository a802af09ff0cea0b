/*
 * Loads a single poll for the opcode and owner id. The offset and count are ignored, and the
 * result is a zero total with one Poll object as data[1].
 */
package unnamed;

import java.util.Hashtable;

import app.Mystiq;
import app.WidgetOptions;

public final class PollRequest extends PagedRequest {
   private final int ownerId;

   public PollRequest(int opcode, int ownerId) {
      super(opcode, null);
      this.ownerId = ownerId;
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getPoll(this, this.opcode, this.ownerId);
   }

   public final void onResult(ApiRequest request, Object response) {
      Hashtable root;
      if((root = WidgetOptions.asHashtable(response)) != null) {
         this.callback.onResult(new Object[]{new Integer(0), new Poll(root)});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
