package unnamed;

import java.util.Hashtable;

import app.WidgetOptions;

/**
 * Stores the fetched note text, or a fixed message, and then shows the full text view.
 */
final class NoteRefreshCallback implements ResponseListener {

    private final Note note;

    NoteRefreshCallback(Note note) {
        this.note = note;
    }

    public final void onDone(ApiRequest request, boolean success) {
    }

    public final void onResult(ApiRequest notes, Object result) {
        Hashtable note0;
        if ((note0 = WidgetOptions.asHashtable(result)) != null && !WidgetOptions.isEmptyValue(note0.get("text"))) {
            Note.applyHtmlTextOf(note, (String) note0.get("text"));
        } else {
            Note.assignText(note, "No text. WTF???");
        }
        Note.showFullTextOf(note);
    }
}
