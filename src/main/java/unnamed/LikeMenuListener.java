/*
 * Handles the like menu of a photo view. Counters 0 and 1 send a like change for the owner's
 * photo, passing true for 1 and false for 0. Any other counter opens the list of users who liked
 * it.
 */
package unnamed;

import app.Mystiq;

final class LikeMenuListener implements ScrollMenuListener
{
	private final PhotoViewScreen owner;

	LikeMenuListener (PhotoViewScreen owner)
	{
		super();
		this.owner = owner;
	}

	public final void onItemSelected (ScrollMenu p, Component d, int n, int k)
	{
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		// The menu is dismissed first for every counter, including the user-list case.
		DisplayManager.dismiss (p);
		final int v = ((CountItem) d).getCounter();

		if (v == 0 || v == 1)
		{
			Mystiq.getVK().setLike (this.owner, "photo", this.owner.photo.getPhotoId(), this.owner.photo.getOwnerId(), v != 0);
		}

		else
		{
			new UserListScreen (new LikesRequest (this.owner.photo.getOwnerId(), "photo", this.owner.photo.getPhotoId())).start();
		}
	}

	public final void onKey (ScrollMenu p, int n, int k, int t)
	{
	}
}
