/*
 * Loads one page of the notes of the user whose id is the opcode. The reply is a column layout: a
 * total, then five parallel lists of ids, titles, dates, comment counts and read counts. These
 * lists are zipped into one Note per index. Any malformed reply still produces a callback, with a
 * zero total and null notes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class NotesRequest extends PagedRequest {
   public NotesRequest(int opcode) {
      super(opcode, null);
   }

   public final void loadRange(int offset, int count) {
      Mystiq.getVK().getNotes(this, this.opcode, offset, count);
   }

   public final void onResult(ApiRequest request, Object response) {
      Vector parts = WidgetOptions.asVector(response);
      // A reply with fewer than six parts is answered with zero and null.
      if(parts != null && parts.size() >= 6) {
         // A total that cannot be read as a number becomes 0.
         int total = WidgetOptions.toInt(parts.elementAt(0), 0);
         Vector ids = WidgetOptions.asVector(parts.elementAt(1));
         Vector titles = WidgetOptions.asVector(parts.elementAt(2));
         Vector dates = WidgetOptions.asVector(parts.elementAt(3));
         Vector commentCounts = WidgetOptions.asVector(parts.elementAt(4));
         Vector readCounts = WidgetOptions.asVector(parts.elementAt(5));
         // If any of the five columns is not a list, the reply is treated like a malformed one.
         if(ids != null && titles != null && dates != null && commentCounts != null && readCounts != null) {
            // the columns are zipped into one record per note
            Hashtable fields = new Hashtable();
            // The number of notes follows the id column, and the other columns are read at the
            // same index.
            Note[] notes = new Note[ids.size()];

            for(int i = notes.length - 1; i >= 0; --i) {
               // One table is reused for every note, so it is cleared on each pass; otherwise a
               // read count would carry over to a note that has none.
               fields.clear();
               fields.put("nid", ids.elementAt(i));
               fields.put("title", titles.elementAt(i));
               fields.put("date", dates.elementAt(i));
               fields.put("ncom", commentCounts.elementAt(i));
               // The read-count column is the only one whose length is checked; a note beyond its
               // end gets no "read_ncom" entry.
               if(readCounts.size() > i) {
                  fields.put("read_ncom", readCounts.elementAt(i));
               }

               // The owner uid is taken from the opcode.
               fields.put("uid", new Integer(this.opcode));
               notes[i] = new Note(fields);
            }

            this.callback.onResult(new Object[]{new Integer(total), notes});
         } else {
            this.callback.onResult(new Object[]{new Integer(0), null});
         }
      } else {
         this.callback.onResult(new Object[]{new Integer(0), null});
      }

   }

   public final void onDone(ApiRequest request, boolean success) {
   }
}
