/*
 * Loads a page of documents for the opcode. The reply list starts with the total, which is removed
 * before the remaining entries become a Document array.
 */
package unnamed;

import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class SimpleListRequest extends PagedRequest {
   public SimpleListRequest(int opcode) {
      super(opcode, null);
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getDocs(this, this.opcode, offset, count);
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector items = WidgetOptions.asVector(response);
      if(items != null) {
         Integer total = (Integer)items.elementAt(0);
         items.removeElementAt(0);
         // A reply that is not a list produces no callback.
         this.callback.onResult(new Object[]{total, Document.toArray(items)});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
