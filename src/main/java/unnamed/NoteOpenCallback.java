/*
 * Completes Note.open when the text had to be fetched. It stores the returned HTML text on the
 * note, or a fixed placeholder when the answer has none, then opens a NoteForm at the saved
 * position with the saved list controller attached.
 */
package unnamed;

import java.util.Hashtable;

import app.WidgetOptions;

final class NoteOpenCallback implements ResponseListener {

    private final Note note;
    private final int position;
    private final PagedListController menu;

    NoteOpenCallback(Note note, int position, PagedListController menu) {
        this.note = note;
        this.position = position;
        this.menu = menu;
    }

    /**
     * Does nothing, so the form opens only from onResult.
     */
    public final void onDone(ApiRequest request, boolean success) {
    }

    public final void onResult(ApiRequest request, Object result) {
        Hashtable data;
        if ((data = WidgetOptions.asHashtable(result)) != null && !WidgetOptions.isEmptyValue(data.get("text"))) {
            Note.applyHtmlTextOf(note, (String) data.get("text"));
        } else {
            Note.assignText(note, "No text. WTF???");
        }
        NoteForm form = new NoteForm(note, position);
        form.setValue(menu);
        form.show();
    }
}
