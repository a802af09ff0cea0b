/*
 * Loads one batch of the news feed. The offset is ignored and only the count is sent. The reply's
 * profiles and groups are put into one table keyed by uid text, and each FeedItem is given the
 * entry matching its source id. The reported total is simply the number of items returned.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class NewsfeedRequest extends PagedRequest {
   public NewsfeedRequest(String method) {
      super(0, method);
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getNewsfeed(this, this.apiMethod, count);
   }

   /**
    * Always reports inactive, without consulting the session state that the base class checks.
    */
   public final boolean isActive() {
      return false;
   }

   public final void onResult(ApiRequest request, Object response) {
      Hashtable root;
      if((root = WidgetOptions.asHashtable(response)) != null) {
         Vector entries;
         if((entries = WidgetOptions.asVector(root.get("items"))) == null) {
            // A reply without an item list gives a zero total and null items.
            this.callback.onResult(new Object[]{new Integer(0), null});
            return;
         }

         FeedItem[] items = new FeedItem[entries.size()];
         Hashtable sources = new Hashtable();
         Vector profiles = WidgetOptions.asVector(root.get("profiles"));
         Vector groups = WidgetOptions.asVector(root.get("groups"));
         int i;
         Hashtable entry;
         if(profiles != null) {
            for(i = profiles.size() - 1; i >= 0; --i) {
               entry = (Hashtable)profiles.elementAt(i);
               // Keys are stored as strings so they match the text returned by getSourceIdText.
               sources.put(User.parseUid(entry).toString(), entry);
            }
         }

         if(groups != null) {
            for(i = groups.size() - 1; i >= 0; --i) {
               entry = (Hashtable)groups.elementAt(i);
               // Group entries are normalized before their uid is read. Since groups are added
               // after profiles, a group with the same key replaces the profile entry.
               sources.put(User.parseUid(User.normalizeUser(entry)).toString(), entry);
            }
         }

         // An item whose source id is missing from the table is given null.
         for(i = items.length - 1; i >= 0; --i) {
            FeedItem item;
            (item = new FeedItem((Hashtable)entries.elementAt(i))).applyProfiles((Hashtable)sources.get(item.getSourceIdText()));
            items[i] = item;
         }

         this.callback.onResult(new Object[]{new Integer(items.length), items});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
