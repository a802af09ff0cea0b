/*
 * Loads a page of photos. "photos_new" uses its own call and a table reply with the total under
 * "n" and the items under "d". Every other method sends the method name and the opcode, and the
 * reply is a list whose first element is the total.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class PhotosRequest extends PagedRequest {
   public PhotosRequest(int opcode, String method) {
      super(opcode, method);
   }

   public final void loadRange(int offset, int count) {
      if(this.apiMethod == "photos_new") {
         Mystiq.getVK().getNewPhotos(this, offset, count);
      } else {
         Mystiq.getVK().getUserPhotos(this, this.apiMethod, offset, count, this.opcode);
      }

   }

   /**
    * Besides the session check, the two user-photo listings never count as active.
    */
   public final boolean isActive() {
      return super.isActive() && this.apiMethod != "photos.getUserPhotos" && this.apiMethod != "photos_new";
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector items = null;
      Integer total = null;
      if(this.apiMethod == "photos_new") {
         Hashtable root;
         if((root = WidgetOptions.asHashtable(response)) != null) {
            total = (Integer)root.get("n");
            items = WidgetOptions.asVector(root.get("d"));
         }
      } else {
         Vector list;
         if((list = WidgetOptions.asVector(response)) != null) {
            total = (Integer)list.elementAt(0);
            // The total is removed so only photo entries are parsed.
            list.removeElementAt(0);
            items = list;
         }
      }

      // A malformed reply produces no callback.
      if(items != null) {
         this.callback.onResult(new Object[]{total, Photo.parseAll(items)});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
