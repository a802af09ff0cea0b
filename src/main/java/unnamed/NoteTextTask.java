/*
 * Task that strips the note's HTML and swaps the loading placeholder in the given menu for a text
 * item, suspending the menu while it is cleared and refilled.
 */
package unnamed;

final class NoteTextTask implements Repaintable {

    private final Note note;
    private final ScrollMenu request;

    NoteTextTask(Note note, ScrollMenu request) {
        this.note = note;
        this.request = request;
    }

    public final void run() {
        Component item = new TextFlow(Note.stripHtml(note), request.getPreferredWidth());
        request.suspend();
        request.clear();
        request.addItem(item);
        request.resume();
    }
}
