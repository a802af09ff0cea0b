/*
 * Loads one photo's comment page together with its tags. The reply holds a user list, a tag list,
 * a comment list that starts with the total, and an extra part. Comments are given their authors
 * from the user table, and data[1] is delivered as {comments, tags, extra}.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class PhotoCommentsRequest extends PagedRequest {
   private final int photoId;

   public PhotoCommentsRequest(int opcode, int photoId) {
      super(opcode, null);
      this.photoId = photoId;
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getPhotoDetails(this, this.photoId, this.opcode, offset, count);
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector parts;
      if((parts = WidgetOptions.asVector(response)) != null) {
         Vector users = WidgetOptions.asVector(parts.elementAt(0));
         // Users are keyed by uid so each comment can find its author.
         Hashtable usersById = new Hashtable();
         if(users != null) {
            for(int i = users.size() - 1; i >= 0; --i) {
               Hashtable user = (Hashtable)users.elementAt(i);
               usersById.put(User.parseUid(user), user);
            }
         }

         PhotoTag[] tags = PhotoTag.parseTags(WidgetOptions.asVector(parts.elementAt(1)));
         // The fourth part is passed through unchanged.
         Vector extra = WidgetOptions.asVector(parts.elementAt(3));
         Vector comments = WidgetOptions.asVector(parts.elementAt(2));
         Integer total = new Integer(0);
         Comment[] items = null;
         // Without a comment list the total stays 0 and the comments are null, but the tags and
         // the extra part are still delivered.
         if(comments != null) {
            total = (Integer)comments.elementAt(0);
            comments.removeElementAt(0);
            for(int i = (items = Comment.toArray(comments)).length - 1; i >= 0; --i) {
               // A comment whose author uid is not in the table is given null.
               items[i].updateUser((Hashtable)usersById.get(new Integer(items[i].getUser().getUid())));
            }
         }

         this.callback.onResult(new Object[]{total, new Object[]{items, tags, extra}});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
