/*
 * Shows a paged list of albums or photos. Selecting an item opens an album's photo list or a photo
 * viewer. On an active screen, activating an item pops a dialog handled by UploadServerListener
 * for albums or PhotoActionListener for photos. The options menu from addItems maps counters 0 to
 * 4 to close, showError, reload, and album create or edit. onLoaded sends the delete request for
 * the selected album or photo.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

/**
 * Lists albums when the request is a PairListRequest, or photos otherwise; AlbumPhotosRequest marks
 * photos of one album.
 */
public final class PhotoListScreen extends PagedListController implements ChangeListener
{
	private final SimpleItemList list;
	private final boolean isPhotoSet;
	private final boolean isAlbum;

	/**
	 * Builds one render item per photo, each reporting changes to l. An empty array leaves the
	 * list with no items. The downward loop fills matching indices, so order is kept.
	 */
	public static void loadAll (Photo photos[], SimpleItemList list, ChangeListener l)
	{
		final Component objects[] = new Component[photos.length];
		
		for (int i = objects.length - 1; i >= 0; --i) objects[i] = photos[i].toRenderItem(l);

		list.setItems (objects);
	}

	public PhotoListScreen (PagedRequest r)
	{
		this (r, new SimpleItemList());
	}

	private PhotoListScreen (PagedRequest r, SimpleItemList l)
	{
		super (r, l);
		
		// Both flags are fixed at construction from the request type; isPhotoSet decides every
		// PhotoAlbum cast below.
		this.isPhotoSet = r instanceof PairListRequest;
		this.isAlbum = r instanceof AlbumPhotosRequest;
		this.list = l;

		l.setListener (this);
	}

	public PhotoListScreen (int uid, String guid)
	{
		this (new PhotosRequest (uid, guid));
	}

	protected final void applyData (Object o)
	{
		list.clear();

		if (o != null)
		{
			final Photo photos[] = (Photo[]) o;
			loadAll (photos, this.list, this);
		}
	}

	public final void onItemSelected (ScrollMenu p, Component d, int n, int k)
	{
		if (this.list == p)
		{
			Photo selectedPhoto;
			
			// selectedPhoto() is null only when the list is empty.
			if ((selectedPhoto = this.selectedPhoto()) != null)
			{
				if (this.isPhotoSet)
				{
					// This relies on album lists holding PhotoAlbum items.
					int albumId = ((PhotoAlbum) selectedPhoto).getAlbumId();
					// The album request reuses this screen's getOpcode() value together with the
					// album id.
					new PhotoListScreen (new AlbumPhotosRequest (this.getOpcode(), albumId)).start();
				}
				
				else // is an usual photo
				{
					new PhotoViewScreen (selectedPhoto).start();
				}
			}
		}
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		if (this.list == p)
		{
			Photo s;
			int id;

			if ((s = this.selectedPhoto()) != null)
			{
				if (this.isPhotoSet)
				{
					id = ((PhotoAlbum) s).getAlbumId();

					// On an inactive screen, tapping an album opens its photos with no menu.
					if (!this.isActive())
					{
						new PhotoListScreen (new AlbumPhotosRequest (this.getOpcode(), id)).start();
						return;
					}

					// In this dialog, counter 0 opens the album and counter 1 starts an upload to
					// it, both via UploadServerListener.
					final ScrollMenuListener listener = new UploadServerListener (this, id);
					
					final Dialog menu = new Dialog (xx, yy);
					menu.addLabel (Icons.mainIcon.getTile (3), Localization.getString (98), 0);
					menu.addLabel (Icons.miscIcon.getTile (9), Localization.getString (66), 1);
					menu.setListener (listener);
					
					DisplayManager.show (menu);
				}
				
				else
				{
					if (!this.isActive())
					{
						new PhotoViewScreen (s).start();
						return;
					}
					
					ScrollMenuListener listener = new PhotoActionListener(this, s);
					

					final Dialog menu = new Dialog (xx, yy);
					menu.addLabel (Icons.miscIcon.getTile (13), Localization.getString (32), 0);
					menu.addLabel (Icons.mainIcon.getTile (1), Localization.getString (123), 1);
					menu.addLabel (Icons.messIcon.getTile (1), Localization.getString (139), 2);

					// The move item with counter 5 appears only in a single-album list, and not
					// for an album id of -6.
					if (this.isAlbum && s.getAlbumId() != -6) menu.addLabel (Icons.miscIcon.getTile (14), Localization.getString (65), 5);

					menu.setListener (listener);
					DisplayManager.show (menu);
				}
			}

			// Taps in the list return here whether or not a dialog was shown.
			return;
		}

		else if (!(d instanceof CountItem)) return;

		final int opcode = ((CountItem) d).getCounter();
		DisplayManager.dismiss (p);

		switch (opcode)
		{
		case 0:
			DisplayManager.dismiss (this.list);
			break;

		case 1:
			this.showError();
			break;

		case 2:
			this.reload();
			break;

		case 4:
		case 3:
			// Counter 4 edits the selected album and counter 3 creates one; on an empty list the
			// selection is null and the form opens in create mode. The form's value is this
			// screen.
			final PhotoAlbumForm form = new PhotoAlbumForm(opcode == 4 ? (PhotoAlbum)selectedPhoto() : null);
			form.setValue (this);
			form.show();
			break;
		}
	}

	public final void onKey (ScrollMenu p, int n, int opcode, int t)
	{
		if (this.list == p && t == 0)
		{
			// Key -3 calls showError only on a non-empty, active photos.getAll or single-album
			// list. Otherwise, key -4 closes the screen.
			if (this.list.getItemCount() > 0 && this.isActive() && (this.getMethod() == "photos.getAll" || this.isAlbum) && opcode == -3) this.showError();
			else if (opcode == -4) DisplayManager.dismiss (this.list);
		}
	}

	public final void changed (Component item)
	{
		// Any item's state change reflows the whole list.
		list.reflow();
	}

	protected final void addItems (Vector v, boolean f)
	{
		// && binds tighter than ||, so with f false, n is 3 for photos.getAll or for an active
		// album or album-list screen. Example: an active album list with f false gives n = 3 and
		// counters 0, 2, 3, 4 and 1.
		final int n = f ? 2 : this.getMethod() == "photos.getAll" || (this.isAlbum || this.isPhotoSet) && this.isActive() ? 3 : 2;

		v.ensureCapacity (n);

		v.addElement (new CountItem (Icons.miscIcon.getTile (1), Localization.getString (3), 0));
		v.addElement (new CountItem (Icons.miscIcon.getTile (4), Localization.getString (13), 2));

		// The create-album item is added for album lists whatever n is.
		if (this.isPhotoSet) v.addElement (new CountItem (Icons.miscIcon.getTile (9), Localization.getString (66), 3));
		if (n > 2)
		{
			if (this.isPhotoSet) v.addElement (new CountItem (Icons.miscIcon.getTile (14), Localization.getString (65), 4));
			v.addElement (new CountItem (Icons.miscIcon.getTile (0), Localization.getString (12), 1));
		}
	}

	protected final void onLoaded()
	{
		// Either branch needs a non-empty list, because selectedPhoto() returns null otherwise.
		if (this.isPhotoSet) // iterating over albums
		{
			final int selectedAlbumId = ((PhotoAlbum) selectedPhoto()).getAlbumId();
			Mystiq.getVK().deletePhotoAlbum (this, selectedAlbumId);
		}

		else
		{
			final Photo selectedPhoto = selectedPhoto();
			Mystiq.getVK().deletePhoto (this, selectedPhoto.getOwnerId(), selectedPhoto.getPhotoId());
		}
	}

	private Photo selectedPhoto()
	{
		// Reads the Photo held behind the selected rendered item through getSelf().
		return this.list.getItemCount() > 0 ? (Photo)this.list.getSelectedItem().getSelf().getValue() : null;
	}

	protected final int pageSize()
	{
		// Photo lists use page-size slot 19.
		return Settings.getInt (19);
	}
}
