/*
 * Holds one album read from a response table, with ids defaulting to 0 when missing, and renders
 * it as a row of icon plus title.
 */
package unnamed;

import java.util.Hashtable;

import app.Icons;
import app.WidgetOptions;

public final class Album {

    private final int albumId;
    private final int ownerId;
    private final String title;

    public Album(Hashtable props) {
        this.albumId = WidgetOptions.toInt(props.get("album_id"), 0);
        this.ownerId = WidgetOptions.toInt(props.get("owner_id"), 0);
        this.title = (String) props.get("title");
    }

    public final Component createView(int colWidth) {
        final TextFlow flow;
        (flow = new TextFlow(colWidth)).addElement(Icons.miscIcon.getTile(30));
        flow.addText(this.title);
        // Storing the album as the row's value lets a selection handler get the album back from
        // the component.
        flow.setValue(this);
        return flow;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final int getAlbumId() {
        return albumId;
    }

    public final String getTitle() {
        return title;
    }
}
