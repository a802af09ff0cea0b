/*
 * Shows a paged list of a user's audio albums and opens each album's tracks in a PlaylistMenu. The
 * PagedListController base drives loading through AudioAlbumsRequest, calls applyData to refill
 * the menu and calls addItems to build the option entries. Picks from that options list come back
 * to onItemActivated with a source other than the album menu. Creating and renaming albums go
 * through a TextInputDialog whose text returns through submit.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

public final class AudioAlbumsScreen extends PagedListController implements TextSubmitListener {
    private final ScrollMenu menu;

    public AudioAlbumsScreen(int id) {
        this(id, new ScrollMenu());
    }

    /**
     * Chains to the request-based constructor, so the same ScrollMenu is handed to the base class
     * and also kept here for selection and clearing.
     */
    private AudioAlbumsScreen(int userId, ScrollMenu menu) {
        this(new AudioAlbumsRequest(userId), menu);
    }

    private AudioAlbumsScreen(PagedRequest dataloader, ScrollMenu menu) {
        super(dataloader, menu);
        this.menu = menu;
        menu.setListener(this);
    }

    /**
     * Each option is a CountItem whose counter is the code switched on in onItemActivated: 0
     * closes and 1 reloads, while 3 and 2 are offered only while active and not in paged mode.
     */
    protected final void addItems(Vector items, boolean paged) {
        boolean online = isActive();
        items.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
        items.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 1));
        if (online && !paged) {
            items.addElement(new CountItem(Icons.miscIcon.getTile(14), Localization.getString(65), 3));
            items.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 2));
        }
    }

    protected final void onLoaded() {
        // Assumes a selected item holding an Album; a menu emptied meanwhile has none, and nothing
        // is deleted.
        if (menu.getSelectedItem() != null) {
            Mystiq.getVK().deleteAudioAlbum(this, ((Album) menu.getSelectedItem().getValue()).getAlbumId());
        }
    }

    /**
     * A null result leaves the menu empty; otherwise each Album gets one row sized to the menu's
     * preferred width.
     */
    protected final void applyData(Object items) {
        menu.clear();
        if (items != null) {
            Album[] entries = (Album[]) items;
            int fill = menu.getPreferredWidth();
            for (int i = 0; i < entries.length; i++) {
                menu.addItem(entries[i].createView(fill));
            }
        }
    }

    protected final int pageSize() {
        return Settings.getInt(14);
    }

    public final void onItemActivated(ScrollMenu _source, Component item, int index, boolean fromPointer, int px, int py, int pw, int ph) {
        Object value;

        if (menu == _source) {
            // A row in the album menu itself opens that album's tracks, and the request is built
            // from the album's owner and album ids.
            if ((value = item.getValue()) instanceof Album) {
                Album album = (Album) value;
                new PlaylistMenu(new AudioListRequest(album.getOwnerId(), null, album.getAlbumId())).start();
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
            DisplayManager.dismiss(menu);
            break;

        case 1: // refresh
            reload();
            break;

        case 2:
            showError();
            break;

        case 3: // search
        {
            // The list may have emptied since the options were shown; with no album there is
            // nothing to act on.
            if (menu.getSelectedItem() == null) {
                break;
            }
            Album album = (Album) menu.getSelectedItem().getValue();
            // Code 3 opens a text input prefilled with the album's title; passing the album as
            // data makes submit rename it instead of creating a new one.
            TextInputDialog.show(1024, 0, album.getTitle(), this, new Object[] {album}, false);
            break;
        }
        }
    }

    public final void onKey(ScrollMenu _source, int id, int key, int type) {
        if (_source == menu && type == 0) {
            // Only type 0 events count: key -3 shows the error view only when rows exist, and key
            // -4 closes the list.
            if (menu.getItemCount() > 0 && key == -3) {
                showError();
            } else if (key == -4) {
                DisplayManager.dismiss(menu);
            }
        }
    }

    public final void submit(String text, Object[] data) {
        // Empty text does nothing; a null data array creates an album, while an array holding an
        // Album renames that album.
        if (text.length() > 0) {
            if (data == null) {
                Mystiq.getVK().addAudioAlbum(this, text);
            } else {
                Album album = (Album) data[0];
                Mystiq.getVK().editAudioAlbum(this, text, album.getAlbumId());
            }
        }
    }
}
