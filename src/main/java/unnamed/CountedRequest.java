package unnamed;

import app.Mystiq;

/**
 * Item list for one owner; the range goes straight to the network call.
 */
public final class CountedRequest extends ItemListRequest {
   private final int ownerId;

   public CountedRequest(int opcode, int ownerId) {
      super(opcode, 0);
      this.ownerId = ownerId;
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getNoteComments(this, this.ownerId, this.opcode, offset, count);
   }
}
