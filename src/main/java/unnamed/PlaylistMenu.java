/*
 * Shows a paged list of audio tracks from a PagedRequest and hands each activated track its own
 * action. PagedListController drives loading and calls applyData to refill the menu and addItems
 * to build the option entries. Options picked from that list come back to onItemActivated with a
 * source other than the track menu.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

public final class PlaylistMenu extends PagedListController {
    private final ScrollMenu menuScreen;

    private PlaylistMenu(PagedRequest req, ScrollMenu screen) {
        super(req, screen);
        menuScreen = screen;
        screen.setListener(this);
    }

    public PlaylistMenu(PagedRequest req) {
        this(req, new ScrollMenu());
    }

    /**
     * Loads the tracks for a user id through an AudioListRequest.
     */
    public PlaylistMenu(int id) {
        this(id, null);
    }

    private PlaylistMenu(int userId, String filter) {
        this(new AudioListRequest(userId, null));
    }

    protected final void applyData(Object items) {
        menuScreen.clear();
        if (items != null) {
            Audio[] entries = (Audio[]) items;
            int fill = menuScreen.getPreferredWidth();
            for (int i = 0; i < entries.length; i++) {
                menuScreen.addItem(entries[i].createView(fill));
            }
        }
    }

    /**
     * Highlighting a track row only fetches that track's info; events from other menus are
     * ignored.
     */
    public final void onItemSelected(ScrollMenu playlist, Component item, int count, int maxCount) {
        Object value;
        if (menuScreen != playlist) {
            return;
        } else if ((value = item.getValue()) instanceof Audio) {
            ((Audio) value).fetchInfo(true);
        }
    }

    public final void onItemActivated(ScrollMenu _source, Component item, int index, boolean fromPointer, int px, int py, int pw, int ph) {
        Object value;

        // A row in the track menu runs the track's own action at the pointer position.
        if (menuScreen == _source) {
            if ((value = item.getValue()) instanceof Audio) {
                ((Audio) value).onAction(px, py);
            }
            return;
        }

        if (!(item instanceof CountItem)) {
            return;
        }

        int icon = ((CountItem) item).getCounter();
        DisplayManager.dismiss(_source);

        switch (icon) {
        case 0: // back
            DisplayManager.dismiss(menuScreen);
            break;

        case 1: // refresh
            reload();
            break;

        case 2:
            showError();
            break;

        case 3:
            // Code 3 acts on the row highlighted in the track menu, not on the options list that
            // sent the event.
            Audio track = (Audio) menuScreen.getSelectedItem().getValue();
            track.fetchLyrics(this);
            break;
        }
    }

    public final void onKey(ScrollMenu _source, int id, int key, int type) {
        if (menuScreen == _source && type == 0) {
            if (menuScreen.getItemCount() > 0 && key == -3) {
                showError();
            } else if (key == -4) {
                DisplayManager.dismiss(menuScreen);
            }
        }
    }

    /**
     * Codes 0 (close) and 1 (reload) are always offered; 3 and 2 are offered only in non-paged
     * mode while active, and only depending on the request method.
     */
    protected final void addItems(Vector items, boolean paged) {
        boolean online = isActive();
        items.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
        items.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 1));
        if (!paged && online && getMethod() != "audio.search") {
            items.addElement(new CountItem(Icons.miscIcon.getTile(14), Localization.getString(65), 3));
            items.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 2));
        }
    }

    /**
     * Deletes the highlighted track's audio, then reloads the list.
     */
    protected final void onLoaded() {
        Mystiq.getVK().deleteAudio(((Audio) menuScreen.getSelectedItem().getValue()).getId());
        reload();
    }

    /**
     * Page size comes from setting 14, the same setting the albums screen uses.
     */
    protected final int pageSize() {
        return Settings.getInt(14);
    }

}
