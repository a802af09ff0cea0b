/*
 * Turns a loaded album list into a single-choice group of album titles, preselects the album
 * holding the owner form's photo, and adds the group to that form. If anything throws, the owner's
 * choice stays null and no target album is offered.
 */
package unnamed;

final class AlbumChoiceCallback implements ResultListener
{
	private final PhotoMoveForm owner;

	AlbumChoiceCallback (PhotoMoveForm owner)
	{
		super();
		this.owner = owner;
	}

	public final void onResult (Object[] array)
	{
		try
		{
			final PhotoAlbum items[];
			// array[1] must hold the PhotoAlbum array, and titles has the same length, so index n
			// pairs a title with its album.
			final String titles[] = new String[(items = (PhotoAlbum[]) array[1]).length];
			final int selection = this.owner.photo.getAlbumId();
			int sel = 0;
			
			for (int n = items.length - 1; n >= 0; --n)
			{
				titles[n] = items[n].getTitle();
				// If no album id matches, sel stays 0 and the first album is preselected. With
				// duplicate ids the lowest index wins, because the loop runs downward.
				if (selection == items[n].getAlbumId()) sel = n;
			}
			
			owner.selectedChoice = new SingleChoice (null, 4, titles, null);
			owner.selectedChoice.setSelected (sel, true);
			owner.selectedChoice.setValue (items);
			
			this.owner.form.addGroup (this.owner.selectedChoice);
		}
		
		catch (Exception e)
		{
			owner.selectedChoice = null;
		}
	}
}
