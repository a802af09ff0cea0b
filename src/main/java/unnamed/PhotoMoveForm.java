package unnamed;

import app.Localization;
import app.Mystiq;
import app.ObjectHolder;

/**
 * Offers a make-cover toggle and, once albums load, a target album to move the photo into.
 */
public final class PhotoMoveForm extends ObjectHolder implements PanelCommandListener
{
	final Photo photo;
	final GroupedItemList form;
	private SingleChoice coverChoice;
	/**
	 * Filled in by AlbumChoiceCallback when the album list arrives; null before then.
	 */
	SingleChoice selectedChoice;

	public PhotoMoveForm (Photo photo)
	{
		this.photo = photo;

		this.form = new GroupedItemList (null);
		this.form.setCommand (PanelCommand.CONFIRM, 1);
		this.form.setCommand (PanelCommand.CANCEL, 3);
		this.form.setCommandListener (this);

		// A single toggle; option 0 selected makes the photo the cover of its current album.
		coverChoice = new SingleChoice (null, 2, new String[] {Localization.getString (163)}, null);

		this.form.addGroup (this.coverChoice);
	}

	public final void show()
	{
		AlbumChoiceCallback onLoad = new AlbumChoiceCallback (this);

		PairListRequest pairListRequest = new PairListRequest (this.photo.getOwnerId());
		pairListRequest.setCallback (onLoad);
		// The album list arrives asynchronously; until then selectedChoice stays null and
		// confirming does not move the photo.
		pairListRequest.loadRange (0, 0);

		DisplayManager.show (this.form);
	}

	public final void onCommand (BasePanel object, PanelCommand command)
	{
		DisplayManager.dismiss (this.form);

		if (PanelCommand.CONFIRM == command)
		{
			// Both actions can run on one confirm.
			if (coverChoice.isSelected (0)) Mystiq.getVK().makePhotoCover (this.photo.getPhotoId(), this.photo.getAlbumId());
			if (this.selectedChoice != null)
			{
				int index = this.selectedChoice.getSelectedIndex();
				// The choice value holds the PhotoAlbum array set by AlbumChoiceCallback, in the same
				// order as the titles.
				int targetAlbum = ((PhotoAlbum[]) this.selectedChoice.getValue())[index].getAlbumId();

				// The holder value must be a ResponseListener set by the caller; it receives the
				// move reply.
				Mystiq.getVK().movePhoto ((ResponseListener) this.getValue(), photo.getPhotoId(), targetAlbum);
			}
		}
	}
}
