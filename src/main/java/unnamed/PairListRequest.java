/*
 * Loads the photo albums of the owner given by the opcode in two stages. The first call fetches
 * two parallel id lists, which are cached as String arrays. The requested range is then replayed
 * as a second call that sends the slice of each list, with the second list's ids prefixed by the
 * opcode and an underscore. The emptyArgs marker in both fields means the id fetch is still
 * pending, and all cache access holds that same lock.
 */
package unnamed;

import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class PairListRequest extends PagedRequest {
   private Object[] cache;
   private Object[] cacheSecond;
   private int cacheOffset;
   private int cacheCount;

   public PairListRequest(int opcode) {
      super(opcode, null);
   }

   /**
    * Unlike the other caching requests, this drops the cache even while an id fetch is pending.
    */
   public final void onReset() {
      Object[] lock = this.emptyArgs;
      synchronized(lock) {
         this.cache = null;
      }
   }

   public final void loadRange(int offset, int count) {
      Object[] lock = this.emptyArgs;
      synchronized(lock) {
         if(this.cache == null) {
            // Both fields take the marker until the id reply arrives.
            this.cacheSecond = this.emptyArgs;
            this.cache = this.cacheSecond;
            this.cacheOffset = offset;
            this.cacheCount = count;
            Mystiq.getVK().getPhotoAlbums(this, this.opcode);
         } else {
            StringBuffer prefix = new StringBuffer();
            // With opcode 12 and second ids a and b, the second argument becomes "12_a,12_b".
            Mystiq.getVK().getAlbumPhotos(this, this.opcode, joinArgs(offset, count, this.cache, ""), joinArgs(offset, count, this.cacheSecond, prefix.append(this.opcode).append("_").toString()));
         }

      }
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector parts;
      if((parts = WidgetOptions.asVector(response)) != null && parts.size() >= 2) {
         Object[] lock = this.emptyArgs;
         synchronized(lock) {
            // Storing into String arrays requires every cached element to be a String. Once both
            // lists are stored, the saved range is replayed.
            if(this.cache == this.emptyArgs) {
               Vector first = WidgetOptions.asVector(parts.elementAt(0));
               Vector second;
               // If either list is missing, the reply is treated as album data instead.
               if((second = WidgetOptions.asVector(parts.elementAt(1))) != null && first != null) {
                  this.cache = new String[first.size()];
                  this.cacheSecond = new String[second.size()];
                  first.copyInto(this.cache);
                  second.copyInto(this.cacheSecond);
                  this.loadRange(this.cacheOffset, this.cacheCount);
                  return;
               }
            }

            // The total comes from the cached id count, not from the reply.
            Integer total = new Integer(this.cache.length);
            Object[] albums = PhotoAlbum.parseAll(parts);
            this.callback.onResult(new Object[]{total, albums});
         }
      } else {
         // A reply that is not a list of at least two parts gives zero and an empty album array.
         this.callback.onResult(new Object[]{new Integer(0), new PhotoAlbum[0]});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
