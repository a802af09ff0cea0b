/*
 * Loads a range of one note's comments by passing this request, the note id, the opcode, the
 * offset and the count to the client from Mystiq.getVK.
 */
package unnamed;

import app.Mystiq;

public final class NoteCommentsRequest extends WallCommentsRequest {
   private final int noteId;

   public NoteCommentsRequest(int opcode, int noteId) {
      super(opcode, 0);
      this.noteId = noteId;
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getNoteComments(this, this.noteId, this.opcode, offset, count);
   }
}
