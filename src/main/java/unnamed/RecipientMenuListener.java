/*
 * Turns the recipient-type choice in AttachmentUploader's dialog into a user list. The counter
 * picks the request, and a new UserListScreen shows it. The list's activations go to the uploader,
 * which takes the chosen user as recipient and closes both the list and this dialog, found through
 * the list's value.
 */
package unnamed;

import app.Mystiq;

/** Следующий шаг в меню выбора адресата. */
final class RecipientMenuListener implements ScrollMenuListener {
	private final AttachmentUploader owner; 
	RecipientMenuListener(AttachmentUploader owner) {
		this.owner = owner;
	}
	
	public final void onItemActivated(final ScrollMenu owner, final Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		PagedRequest request;
		final int counter = ((CountItem)action).getCounter();

		final ScrollMenu nextMenu = new ScrollMenu();
		
		final int uid = Mystiq.getVK().getSessionState();
		if (counter == 0) {
			request = new FriendsListRequest(0, null);
		} else if (counter < 0) {
			request = new CachedListRequest(uid);
		} else {
			// Counter 1 lists online friends, 2 friends and any higher value favourites.
			final String list = counter == 1 ? "friends_online" : counter == 2 ? "friends" : "fave";
			request = new FriendsListRequest(uid, list);
		}
		
		final UserListScreen screen = new UserListScreen(request, nextMenu);
		nextMenu.setValue(owner);
		nextMenu.setListener(this.owner);

		screen.start();
	}

	public final void onKey(ScrollMenu owner, int itemIndex, int keycode, int gameActions) { /* Do nothing */ }
	public final void onItemSelected(ScrollMenu owner, Component action, int itemIndex, int pageSize) { /* Do nothing */ }
}
