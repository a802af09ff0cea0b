/*
 * Handles the album dialog of a PhotoListScreen. Counter 0 opens the album's photo list using the
 * owner's getOpcode() value. Any other counter starts a VkUploader that calls
 * photos.getUploadServer with the album id as the "aid" argument.
 */
package unnamed;

final class UploadServerListener implements ScrollMenuListener
{
	private final int albumId;
	private final PhotoListScreen owner;

	UploadServerListener (PhotoListScreen p, int aid)
	{
		super();
		this.owner = p;
		this.albumId = aid;
	}

	public final void onItemSelected (ScrollMenu p, Component d, int n, int k)
	{
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		final int v = ((CountItem) d).getCounter();

		if (v == 0)
		{
			int opcode = this.owner.getOpcode();
			new PhotoListScreen (new AlbumPhotosRequest (opcode, this.albumId)).start();
		}

		else
		{
			// The id is sent as text; for example, album 12 gives aid = "12".
			VkUploader t = new VkUploader ("photos.getUploadServer", new QueryArguments (new String [] {"aid"}, new String[] {String.valueOf (this.albumId)}));
			t.start();
		}
	}

	public final void onKey (ScrollMenu p, int n, int k, int t)
	{
	}
}
