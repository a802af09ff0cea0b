package unnamed;

import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

/**
 * Like the audio list without search: ids are fetched once and each page is asked for by its slice
 * of ids.
 */
public final class CachedListRequest extends PagedRequest {
   private Object[] cache;
   private int cacheOffset;
   private int cacheCount;

   public CachedListRequest(int opcode) {
      super(opcode, null);
   }

   public final void onReset() {
      // A pending id fetch is kept: its reply refills the cache and replays the range asked last.
      Object[] lock = this.emptyArgs;
      synchronized(lock) {
         if(this.cache != this.emptyArgs) {
            this.cache = null;
         }
      }
   }

   public final void loadRange(int offset, int count) {
      Object[] lock = this.emptyArgs;
      synchronized(lock) {
         if(this.cache == null) {
            // Marks the id fetch as pending and keeps the asked range for replay.
            this.cache = this.emptyArgs;
            this.cacheOffset = offset;
            this.cacheCount = count;
            Mystiq.getVK().getGroups(this, this.opcode);
         } else if(this.cache == this.emptyArgs) {
            // the id list is still on its way: its reply loads this range instead
            this.cacheOffset = offset;
            this.cacheCount = count;
         } else {
            Mystiq.getVK().getGroupsFull(this, joinArgs(offset, count, this.cache, ""));
         }

      }
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector items = WidgetOptions.asVector(response);
      if(items == null) {
         // an id reply that is no list is taken as a failed fetch
         this.onDone(request, false);
         this.callback.onResult(new Object[]{new Integer(0), new User[0]});
      } else {
         Object[] lock = this.emptyArgs;
         synchronized(lock) {
            // The first reply after the marker fills the cache and replays the range; later
            // replies are pages with the cached id count as total.
            if(this.cache == this.emptyArgs) {
               this.cache = new Object[items.size()];
               items.copyInto(this.cache);
               this.loadRange(this.cacheOffset, this.cacheCount);
            } else {
               Integer total = new Integer(this.cache.length);
               this.callback.onResult(new Object[]{total, User.toArray(items)});
            }
         }
      }
   }

   public final void onDone(ApiRequest request, boolean success) {
      // A failed or cancelled id fetch gives up the marker, so the next load fetches the ids again.
      Object[] lock = this.emptyArgs;
      synchronized(lock) {
         if(this.cache == this.emptyArgs) {
            this.cache = null;
         }
      }
   }
}
