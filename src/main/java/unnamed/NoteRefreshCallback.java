/*
 * Completes the note menu's first action when the text had to be fetched. It sets the note's text
 * from the answer, or a placeholder when no text came back, then shows the full-text view.
 */
package unnamed;

import java.util.Hashtable;

import app.WidgetOptions;

final class NoteRefreshCallback implements ResponseListener {

    private final Note note;

    NoteRefreshCallback(Note note) {
        this.note = note;
    }

    public final void onDone(ApiRequest request, boolean success) {
    }

    public final void onResult(ApiRequest request, Object result) {
        Hashtable data;
        if ((data = WidgetOptions.asHashtable(result)) != null && !WidgetOptions.isEmptyValue(data.get("text"))) {
            Note.applyHtmlTextOf(note, (String) data.get("text"));
        } else {
            Note.assignText(note, "No text. WTF???");
        }
        Note.showFullTextOf(note);
    }
}
