package unnamed;

import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

/**
 * Pages through an audio list by fetching the full id list once, then asking for each page by the
 * ids it covers; the search form pages directly instead.
 */
public final class AudioListRequest extends PagedRequest {
   private final int flags;
   private Object[] cache;
   private int cacheOffset;
   private int cacheCount;
   private final String query;

   public AudioListRequest(int opcode, String method) {
      this(opcode, method, 0);
   }

   public AudioListRequest(int opcode, String method, int flags) {
      super(opcode, method);
      this.flags = flags;
      this.query = null;
   }

   public AudioListRequest(String query) {
      super(0, "audio.search");
      this.query = query;
      this.flags = 0;
   }

   public final void onReset() {
      // The shared empty array doubles as the lock, so reset never overlaps a load or a result.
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
         // Identity comparison works because the search constructor passes this same literal.
         if(this.apiMethod == "audio.search") {
            Mystiq.getVK().searchAudio(this, this.query, offset, count);
         } else if(this.cache == null) {
            // the full id list is fetched first; the requested page follows once it arrives
            this.cache = this.emptyArgs;
            Mystiq.getVK().getAudioIds(this, this.opcode, this.flags);
            this.cacheOffset = offset;
            this.cacheCount = count;
         } else if(this.cache == this.emptyArgs) {
            // the id list is still on its way: its reply loads this range instead
            this.cacheOffset = offset;
            this.cacheCount = count;
         } else {
            Mystiq.getVK().getAudio(this, joinArgs(offset, count, this.cache, ""), this.opcode, this.flags);
         }

      }
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector items = WidgetOptions.asVector(response);
      if(items == null) {
         // an id reply that is no list is taken as a failed fetch
         this.onDone(request, false);
         this.callback.onResult(new Object[]{new Integer(0), new Audio[0]});
      } else {
         Object[] lock = this.emptyArgs;
         synchronized(lock) {
            Integer total = new Integer(0);
            if(this.apiMethod == "audio.search") {
               if(!items.isEmpty()) {
                  total = (Integer)items.elementAt(0);
                  items.removeElementAt(0);
               }
            } else {
               // A reply while the marker is set is the id list, not a page; it fills the cache
               // and replays the stored range instead of reaching the callback.
               if(this.cache == this.emptyArgs) {
                  this.cache = new String[items.size()];
                  items.copyInto(this.cache);
                  this.loadRange(this.cacheOffset, this.cacheCount);
                  return;
               }

               // Without search the total is the cached id count, not anything in the page reply.
               total = new Integer(this.cache.length);
            }

            this.callback.onResult(new Object[]{total, Audio.toArray(items)});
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
