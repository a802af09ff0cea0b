/*
 * Shows one photo with its caption, a like-counter row, tags and paged comments in a scroll menu.
 * The constructor starts image loading with this screen as listener, and changed reflows the menu
 * when a component changes. Closing removes the listener again. applyData rebuilds the menu from a
 * three-part array of comments, tags and count values, and remembers the session user's tag.
 * addItems builds the options menu that routes to comment input, reload, tag handling, close and
 * showError. selectedItem, the header part of applyData and changed synchronize on this screen.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;
import app.WidgetOptions;

public final class PhotoViewScreen extends PagedListController implements TextSubmitListener, ChangeListener
{
	private final ScrollMenu items;
	final Photo photo;
	private PhotoTag tag;

	public PhotoViewScreen (Photo p)
	{
		this (p, new ScrollMenu());
	}

	private PhotoViewScreen (Photo p, ScrollMenu q)
	{
		super (new PhotoCommentsRequest (p.getOwnerId(), p.getPhotoId()), q);
		this.items = q;
		this.photo = p;
		p.loadImage (this);
		this.items.setListener (this);
	}

	protected final void addItems (Vector v, boolean f)
	{
		// Start from 2, then: the session user wrote the selected comment gives 4, else owning the
		// photo gives 3, and a graffiti photo subtracts 1. Counters 0 and 5 are always added, 1
		// (and tag item 4) when n > 1, and 3 when n > 2. Example: graffiti with nothing selected
		// gives n = 1, only counters 0 and 5.
		int n = 2;
		final Comment fc = this.selectedItem();

		if (fc != null)
		{
			// The owner check here compares with the logged-in user id, unlike NoteCommentsScreen, which
			// uses getOpcode().
			if (fc.getUser().getUid() == Mystiq.getVK().getSessionState()) n += 2;
			else if (this.photo.getOwnerId() == Mystiq.getVK().getSessionState()) n++;
		}

		if (this.photo instanceof GraffitiAttachment) n--;

		v.ensureCapacity (n + 1);

		v.addElement (new CountItem (Icons.miscIcon.getTile (1), Localization.getString (3), 0));

		v.addElement (new CountItem (Icons.miscIcon.getTile (4), Localization.getString (13), 5));

		if (n > 1)
		{
			v.addElement (new CountItem (Icons.miscIcon.getTile (13), Localization.getString (14), 1));

			if (this.tag != null) v.addElement (new CountItem (Icons.newsIcon.getTile (2), Localization.getString (73), 4));
		}

		if (n > 2) v.addElement (new CountItem (Icons.miscIcon.getTile (0), Localization.getString (12), 3));
	}

	private Comment selectedItem()
	{
		synchronized (this)
		{

			Object value;
			// Rows that do not hold a Comment, such as the photo, caption or counters, yield null,
			// leaving n at 2.
			return items.getItemCount() > 0 && ((value = items.getSelectedItem().getValue()) instanceof Comment) ? (Comment) value : null;
		}
	}

	protected final void onLoaded()
	{
		// This needs the selected row to be a Comment, because selectedItem() returns null
		// otherwise.
		Mystiq.getVK().deletePhotoComment (this, this.photo.getPhotoId(), this.photo.getOwnerId(), this.selectedItem().getId());
	}

	protected final Object transform (Object data)
	{
		// Object[] data is reduced to its first element, the comment array in applyData's layout.
		// Other data goes through the superclass.
		if (data instanceof Object[]) return ((Object[])data)[0];
		else return super.transform (data);
	}

	protected final void applyData (Object o)
	{
		// The photo and caption rows are rebuilt on every call, even when o is null.
		final int n = this.items.getPreferredWidth();

		synchronized (this)
		{

			items.clear();
			// The component returned by loadImage becomes the first row, wrapped in a CellGroup.
			items.addItem (new CellGroup (this.photo.loadImage (this), n));

			final String s = this.photo.getText();
			if (!WidgetOptions.isEmptyValue (s)) items.addItem (new TextFlow (s, n));
		}

		if (o != null)
		{
			final Object array[] = (Object[]) o;

			final Comment comments[] = (Comment[]) array[0];
			final PhotoTag tags[] = (PhotoTag[]) array[1];
			final Vector countValues = (Vector) array[2];

			final int uid = Mystiq.getVK().getSessionState();
			// tag is reset on each load, so it stays null unless the current tags include the
			// session user.
			tag = null;

			// The row needs two values: element 0 is the shown likes count and element 1 the liked
			// flag read on tap. The Vector is stored as the row value so onItemActivated can
			// recognize it.
			if (countValues != null && countValues.size() >= 2)
			{
				final TextFlow counters = new TextFlow (n);
				counters.addElement (Icons.postIcon.getTile (0));
				counters.addText (String.valueOf (WidgetOptions.toInt (countValues.elementAt (0), 0)));
				counters.setValue (countValues);

				this.items.addItem (counters);
			}

			if (!WidgetOptions.isEmptyValue (tags))
			{
				this.items.addItem (new ScrollingText (Localization.getString (25), FontCache.getFont (513), 2, n));

				final TextFlow tl = new TextFlow (n);
				final StringBuffer sb = new StringBuffer();

				for (int i = 0; i < tags.length; ++i)
				{
					if (i > 0) sb.append ("; ");

					sb.append (tags[i].getTaggedName());
					// If several tags match the session user, the last one is kept.
					if (tags[i].getUserId() == uid) tag = tags[i];
				}

				tl.addText (sb.toString());
				this.items.addItem (tl);
			}

			// An empty comment list adds only a no-comments header and stops.
			if (WidgetOptions.isEmptyValue (comments))
			{
				this.items.addItem (new ScrollingText (Localization.getString (112), FontCache.getFont (513), 2, n));
				return;
			}

			this.items.addItem (new ScrollingText (Localization.getString (32), FontCache.getFont (513), 2, n));

			// Comments are added in reverse array order.
			for (int i = comments.length - 1; i >= 0; --i) this.items.addItem (comments[i].createView(n));
		}
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		if (p == this.items)
		{
			Object data;
			int liked;
			int likesCount;

			// The row value picks the action: a Photo opens its big image, a Comment opens its
			// author's menu, and the counters Vector opens the like dialog.
			if ((data = d.getValue()) instanceof Photo) DisplayManager.show (new ScrollableCanvas (new AsyncImageItem (((Photo)data).getBigUrl())));
			else if (data instanceof Comment) ((Comment) data).getUser().showMenu (xx, yy);
			else if (data instanceof Vector)
			{
				final Vector value = (Vector) data;
				likesCount = WidgetOptions.toInt (value.elementAt (0), 0);
				// liked is normalized to 0 or 1 and sent to LikeMenuListener as counter 0 or 1.
				liked = WidgetOptions.toInt (value.elementAt (1), 0) != 0 ? 1 : 0;

				final ScrollMenuListener handler = new LikeMenuListener(this);
				final Dialog menu = new Dialog (xx, yy);

				// Like and unlike are not offered for album id -6 or graffiti. If there are also
				// no likes, the dialog would be empty and nothing is shown.
				if (this.photo.getAlbumId() != -6 && !(this.photo instanceof GraffitiAttachment) )
				{
					if (liked != 0) menu.addLabel (Icons.miscIcon.getTile (16), Localization.getString (34), 0);
					else menu.addLabel (Icons.miscIcon.getTile (15), Localization.getString (33), 1);
				}

				if (likesCount > 0) menu.addLabel (Icons.miscIcon.getTile (28), Localization.getString (167), 2);
				if (menu.getItemCount() == 0) return;

				menu.setListener (handler);
				DisplayManager.show (menu);
			}

			return;
		}

		else if (!(d instanceof CountItem)) return;

		final int opcode = ((CountItem) d).getCounter();
		// Counter 4 keeps the options menu open; the tag dialog stores it as its value and the -1
		// or -2 case dismisses it.
		if (opcode != 4) DisplayManager.dismiss (p);

		switch (opcode)
		{
		case 1:
			TextInputDialog.show (1024, 0, null, this, null, true);
			break;

		case 0:
			DisplayManager.dismiss (this.items);
			// Removes this screen as a listener of the image component fetched by loadImage.
			this.photo.loadImage (null).removeListener (this);
			break;

		case -2:
		case -1:
			// Here p is the tag dialog, whose listener is this screen. Counter -1 sends
			// confirm_tag and -2 delete_tag, with the remembered tag's id and the photo key.
			Mystiq.getVK().getBoardComments (this, opcode == -2 ? "delete_tag" : "confirm_tag", tag.getTagId(), photo.getKey());
			DisplayManager.dismiss (p.getValue());
			break;

		case 5:
			reload();
			break;
		case 3:
			this.showError();
			break;

		case 4:
			final Dialog menu = new Dialog (xx, yy);

			// The first item is offered only for a tag not yet viewed; the delete item is always
			// added.
			if (!tag.isViewed()) menu.addLabel (Icons.miscIcon.getTile (19), Localization.getString (74), -1);
			menu.addLabel (Icons.miscIcon.getTile (20), Localization.getString (75), -2);

			menu.setListener (this);
			menu.setValue (p);
			DisplayManager.show (menu);
		}
	}

	public final void onKey (ScrollMenu p, int n, int opcode, int t)
	{
		if (p == this.items && t == 0 && opcode == -4)
		{
			DisplayManager.dismiss (this.items);
			this.photo.loadImage (null).removeListener (this);
		}
	}

	public final void changed (Component item)
	{
		synchronized (this)
		{
			Component parent = item.getParent();

			// The parent is re-measured at the list width before the menu reflows.
			if (parent != null) parent.onStateChange (items.getPreferredWidth());
			items.reflow();
		}
	}

	public final void submit (String s, Object d[])
	{
		if (s.length() > 1)
		{
			// With no extra data a new comment is posted; otherwise d[0] is the Comment being
			// edited.
			if (d == null) Mystiq.getVK().addPhotoComment (this, this.photo.getPhotoId(), this.photo.getOwnerId(), s);
			else Mystiq.getVK().editPhotoComment (this, this.photo.getPhotoId(), this.photo.getOwnerId(), ((Comment) d[0]).getId(), s);
		}
	}

	protected final int pageSize()
	{
		// Shares page-size slot 17 with note comments.
		return Settings.getInt (17);
	}
}
