/*
 * Models one uploaded document, built from a response table with numeric fields defaulting to 0,
 * shown as a row with icon, title and formatted size, and acted on through a two-entry pop-up.
 * Menu codes set in onAction come back through onItemActivated. That method either opens the
 * document URL on the platform or starts an attachment upload wrapping this document.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.WidgetOptions;

public final class Document implements ScrollMenuListener {

    public static Document[] toArray(Vector docData) {
        if (docData != null) {
            final Document[] docs = new Document[docData.size()];
            for (int i = docs.length - 1; i >= 0; --i) {
                docs[i] = new Document((Hashtable) docData.elementAt(i));
            }
            return docs;
        }
        return null;
    }

    private final String title;
    private final int size;
    private final String url;
    private final int did;
    private final int ownerId;

    public Document(Hashtable props) {
        this.title = (String) props.get("title");
        this.size = WidgetOptions.toInt(props.get("size"), 0);
        this.url = (String) props.get("url");
        this.did = WidgetOptions.toInt(props.get("did"), 0);
        this.ownerId = WidgetOptions.toInt(props.get("owner_id"), 0);
    }

    /**
     * Gives the formatted size in brackets, a space and the title; Attachment.getText uses this
     * for document payloads.
     */
    public final String getDisplayName() {
        return new StringBuffer().append('[').append(WidgetOptions.formatSize(this.size))
                .append(']').append(' ').append(this.title).toString();
    }

    public final String getUrl() {
        return url;
    }

    public final int getId() {
        return did;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final Component createView(int colWidth) {
        final TextFlow flow;
        (flow = new TextFlow(colWidth)).addElement(Icons.mainIcon.getTile(8));
        flow.addText(this.title, 513, 2);
        flow.newLine();
        flow.addText(WidgetOptions.formatSize(size), 257, 2);
        flow.setValue(this);
        return flow;
    }

    public final void onAction(int x, int y) {
        final Dialog dialog;
        (dialog = new Dialog(x, y)).addLabel(Icons.mainIcon.getTile(8),
                Localization.getString(98), 2);
        dialog.addLabel(Icons.messIcon.getTile(1), Localization.getString(139), 4);
        dialog.setListener(this);
        DisplayManager.show(dialog);
    }

    public final void onItemActivated(ScrollMenu menu, Component item, int index, boolean fromTouch, int param, int x, int y, int h) {
        if (!(item instanceof CountItem)) {
            return;
        }
        final int action = ((CountItem) item).getCounter();
        switch (action) {
            case 2:
                // Code 2 hands the URL to the platform, the same route Attachment.open takes for
                // documents.
                Mystiq.platformRequestEx(this.url);
            break;
            case 3:
            case 4:
                // Code 4 passes true to the uploader and code 3 passes false; as the last case it
                // needs no break.
                new AttachmentUploader(new Attachment(this), action == 4).show();
        }
    }

    public final void onKey(ScrollMenu menu, int keyCode, int action, int modifiers) {
    }

    public final void onItemSelected(ScrollMenu menu, Component item, int index, int param) {
    }
}
