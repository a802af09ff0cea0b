/*
 * Loads pages of user entries from several sources chosen by apiMethod: a quick search, the
 * "friends_new" and "fave" event lists, a locally held list from MainMenu when the method is null,
 * and otherwise a feed search. loadRange records the requested offset and count. onResult uses
 * them only to estimate a total for quick search, since that reply carries none. Every reply is
 * read as a table holding the items under "d" and, outside search, the total under "n".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.MainMenu;
import app.Mystiq;
import app.WidgetOptions;

public final class FriendsListRequest extends PagedRequest {
   private final String query;
   private int offset;
   private int total;

   public FriendsListRequest(String query) {
      super(0, "qs");
      this.query = query;
   }

   public FriendsListRequest(int opcode, String method) {
      super(opcode, method);
      this.query = null;
   }

   public final void loadRange(int offset, int count) {
      // This field holds the requested page size, not the list size.
      this.offset = offset;
      this.total = count;
      if(this.apiMethod == "qs") {
         Mystiq.getVK().quickSearch(this, this.query, offset, count);
      } else {
         if(this.apiMethod != "friends_new" && this.apiMethod != "fave") {
            // A null method answers at once from MainMenu entries without a network call, with the
            // entry count as the total.
            if(this.apiMethod == null) {
               User[] entries = MainMenu.getEntries();
               this.callback.onResult(new Object[]{new Integer(entries.length), entries});
               return;
            }

            Mystiq.getVK().searchFeed(this, this.apiMethod, offset, count, this.opcode);
         } else {
            Mystiq.getVK().getEvents(this, this.apiMethod, offset, count);
         }

      }
   }

   public final void onResult(ApiRequest request, Object response) {
      boolean isSearch = this.apiMethod == "qs";
      Hashtable data;
      // Replies for the other feed methods wrap the useful table under a key equal to the method
      // name.
      if(this.apiMethod != "friends_new" && this.apiMethod != "fave" && !isSearch) {
         Hashtable root;
         if((root = WidgetOptions.asHashtable(response)) == null) {
            data = null;
         } else {
            data = WidgetOptions.asHashtable(root.get(this.apiMethod));
         }
      } else {
         data = WidgetOptions.asHashtable(response);
      }

      if(data != null) {
         Vector items;
         if((items = WidgetOptions.asVector(data.get("d"))) != null) {
            Integer count;
            // With offset 20 and page size 20, a search reply of 20 items reports 41, so the
            // controller offers a next page, while 7 items reports 27.
            if(isSearch) {
               int size = items.size();
               // a full page suggests more results, so report one past it
               count = new Integer(size != this.total?this.offset + size:this.offset + this.total + 1);
            } else {
               count = (Integer)data.get("n");
            }

            // If the table or its "d" list is missing, no callback is made at all.
            this.callback.onResult(new Object[]{count, User.parseUsers(items)});
         }
      }
   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
