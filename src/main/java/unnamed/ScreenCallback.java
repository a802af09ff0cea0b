package unnamed;

/**
 * Sends results of like requests to the list behind the menu; the post argument is not kept.
 */
final class ScreenCallback implements ResponseListener
{

	private final ScrollMenu sender;

	ScreenCallback(WallPost post, ScrollMenu sender) {
		this.sender = sender;
	}

	public void onDone(ApiRequest request, boolean cancelled) {
	}

	// hands the result to the list that opened the menu
	public void onResult(ApiRequest request, Object response) {
		// Relies on the menu data being the PagedListController set in showMenu.
		final PagedListController view = (PagedListController) sender.getValue();
		view.onResult(request, response);
	}

}
