/*
 * Acts on one photo chosen from a PhotoListScreen dialog. Only the move path dismisses the dialog
 * first, then opens PhotoMoveForm with the list screen as value so the move request reports to it.
 * The sharing path hands the photo to an AttachmentUploader.
 */
package unnamed;

/**
 * Photo menu: 0 opens it, 5 opens make-cover and move, others share it, with counter 2 passed as true.
 */
final class PhotoActionListener implements ScrollMenuListener
{
	private final Photo photo;
	private final PhotoListScreen owner;

	PhotoActionListener (PhotoListScreen p, Photo photo)
	{
		super();
		this.owner = p;
		this.photo = photo;
	}

	public final void onItemSelected (ScrollMenu p, Component d, int n, int k)
	{
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		final int v = ((CountItem) d).getCounter();

		// Counter 0 starts the viewer without dismissing this dialog.
		if (v == 0)
		{
			final PhotoViewScreen screen = new PhotoViewScreen (this.photo);
			screen.start();
		}

		else
		{
			if (v == 5) // make cover or move
			{
				DisplayManager.dismiss (p);
				PhotoMoveForm form = new PhotoMoveForm (this.photo);
				form.setValue (this.owner);
				form.show();
				
				return;
				
			}
			
			// Counter 1, the other sharing item PhotoListScreen adds, passes false here.
			AttachmentUploader t = new AttachmentUploader (new Attachment(this.photo), v == 2);
			t.show();
		}
	}

	public final void onKey (ScrollMenu p, int n, int k, int t)
	{
	}
}
