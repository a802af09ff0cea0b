/*
 * Represents a note parsed from an API table and drives its screens: a summary view, a context
 * menu, a form and a full-text view. Text arrives as HTML; setHtmlText trims it to the wiki body
 * and turns <br/> into newlines, and stripHtml later flattens the remaining tags. When the table
 * had no text, open and the menu's first action fetch it with getNoteById and continue in
 * NoteOpenCallback or NoteRefreshCallback, which use the static helpers here to store the text and
 * show it. The full-text view first shows a loading indicator, and NoteTextTask on the task thread
 * then replaces it with the stripped text.
 */
package unnamed;

import java.util.Hashtable;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.WidgetOptions;

public final class Note
        implements ScrollMenuListener, PanelCommandListener {

    private final int noteId;
    private final int ownerId;
    private final String title;
    private final int commentCount;
    private final int date;
    private String text;

    public Note(Hashtable note) {
        noteId = WidgetOptions.toInt(note.get("nid"), 0);
        title = Html.decode((String) note.get("title"));
        date = WidgetOptions.toInt(note.get("date"), 0);
        commentCount = WidgetOptions.toInt(note.get("ncom"), 0);
        // Text may stay null when the table lacks it; open and the first menu action check for
        // null to decide whether to fetch.
        setHtmlText((String) note.get("text"));
        int uid = WidgetOptions.toInt(note.get("uid"), 0);
        if (uid == 0) {
            uid = WidgetOptions.toInt(note.get("owner_id"), 0);
        }
        ownerId = uid;
    }

    private void setHtmlText(String text) {
        this.text = text;
        if (!WidgetOptions.isEmptyValue(this.text)) {
            String openTag = "<div class=\"wikiText\">";
            String closeTag = "</div>";

            // Keeps everything between the first wiki div opening tag and the last closing div, so
            // "x<div class=\"wikiText\">a</div>b</div>" becomes "a</div>b". If either tag is
            // missing, the text is kept whole.
            int i = this.text.indexOf(openTag);
            // position of the last closing div
            int j = -1;
            // Starts searching at index 0 (k + 1 with k = -1) and keeps the last match found.
            for (int k = j; (k = this.text.indexOf(closeTag, k + 1)) >= 0; ) {
                j = k;
            }
            if (i >= 0 && j >= 0) {
                this.text = this.text.substring(i + openTag.length(), j);
            }
            this.text = WidgetOptions.replaceWithOptionalEncoding(this.text, "<br/>", "\n", false);
        }
    }

    public final int getNoteId() {
        return noteId;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }

    public final Component buildView(int width) {
        TextFlow view = new TextFlow(width);
        view.addText(title, 513, 2);
        view.newLine();
        view.addText(WidgetOptions.formatDateTime(date));
        view.newLine();
        view.addElement(Icons.postIcon.getTile(1));
        view.addText(String.valueOf(commentCount), 513, 2);
        view.setValue(this);
        return view;
    }

    public final void showMenu(int x, int y) {
        Dialog menu = new Dialog(x, y);
        // The labels carry the action ids 0, 1 and 2, which onItemActivated reads back as the
        // counter.
        menu.addLabel(Icons.mainIcon.getTile(6), Localization.getString(98), 0);
        menu.addLabel(Icons.miscIcon.getTile(13), Localization.getString(32), 1);
        int self = Mystiq.getVK().getSessionState();
        // The third action is offered only when getSessionState() differs from the note's owner
        // id.
        if (self != ownerId) {
            menu.addLabel(Icons.miscIcon.getTile(9), Localization.getString(66), 2);
        }
        menu.setListener(this);
        DisplayManager.show(menu);
    }

    public final void open(PagedListController caller, int idx) {
        if (text == null) {
            Mystiq.getVK().getNoteById(new NoteOpenCallback(this, idx, caller), noteId, ownerId);
        } else {
            NoteForm form = new NoteForm(this, idx);
            form.setValue(caller);
            form.show();
        }
    }

    public final void onItemActivated(ScrollMenu menu, Component item, int idx, boolean hasMenu, int x, int y, int width, int height) {
        // Items other than CountItem are ignored, and the counter picks the action.
        if (!(item instanceof CountItem)) {
            return;
        }
        switch (((CountItem) item).getCounter()) {
            case 0:
                if (text == null) {
                    Mystiq.getVK().getNoteById(new NoteRefreshCallback(this), noteId, ownerId);
                } else {
                    showFullText();
                }
                break;
            case 1:
                new NoteCommentsScreen(this).start();
                break;
            case 2:
                // Opens with no list controller and position 0.
                open(null, 0);
                break;
        }
    }

    public final void onItemSelected(ScrollMenu menu, Component item, int idx, int hasMenu) {
    }

    public final void onKey(ScrollMenu menu, int keyCode, int idx, int elemIdx) {
    }

    private void showFullText() {
        ScrollMenu fullNoteView = new ScrollMenu();
        // A placeholder indicator that NoteTextTask replaces once the stripped text is ready.
        fullNoteView.addItem(new CellGroup(DotIndicator.INSTANCE, fullNoteView.getPreferredWidth()));
        fullNoteView.setCommand(PanelCommand.SEND, 3);
        fullNoteView.setCommandListener(this);
        Repaintable task = new NoteTextTask(this, fullNoteView);
        DisplayManager.show(fullNoteView);

        // The menu is shown first and the HTML stripping runs on the task thread.
        Mystiq.getTaskThread().post(task);
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        if (PanelCommand.SEND == command) {
            DisplayManager.dismiss(panel);
        }
    }

    static void applyHtmlTextOf(Note note, String text) {
        note.setHtmlText(text);
    }

    static String assignText(Note note, String text) {
        note.text = text;
        return text;
    }

    static void showFullTextOf(Note note) {
        note.showFullText();
    }

    /**
     * Needs non-null text. Characters outside tags are copied as they are; a tag name is collected
     * up to its first space, so attributes are ignored. Block tags add a newline: a closing tag
     * always adds one, and an opening tag adds one only when output already exists. For example,
     * "<p>a</p><p>b</p>" becomes "a\n\nb\n". Entities are not decoded.
     */
    static String stripHtml(Note note) {
        int count = note.text.length();
        StringBuffer tag = new StringBuffer(8);
        StringBuffer s = new StringBuffer(count);
        boolean noSpaces = false;
        boolean insideTag = false;
        for (int i = 0; i < count; i++) {
            char c = note.text.charAt(i);
            if (c == '<') {
                insideTag = true;
            } else if (c == '>' && insideTag) {
                noSpaces = false;
                insideTag = false;
                // A '>' outside a tag is kept as text; an empty tag such as "<>" is dropped.
                boolean closing = tag.length() > 0 && tag.charAt(0) == '/';
                if (closing) {
                    tag.deleteCharAt(0);
                }
                String tagName = tag.toString().toLowerCase();
                tag.setLength(0);
                if ("blockquote".equals(tagName) ||
                        "div".equals(tagName) ||
                        "hr".equals(tagName) ||
                        "p".equals(tagName) ||
                        "pre".equals(tagName) ||
                        ("h1".compareTo(tagName) <= 0 && "h6".compareTo(tagName) >= 0)) {
                    if (closing || s.length() > 0) {
                        s.append('\n');
                    }
                }

            } else if (insideTag) {
                if (c == ' ') {
                    noSpaces = true;
                } else if (!noSpaces) {
                    tag.append(c);
                }
            } else {
                s.append(c);
            }
        }
        return s.toString();
    }
}
