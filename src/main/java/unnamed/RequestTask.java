package unnamed;

/**
 * Queue task that runs a request with no panel to show or dismiss.
 */
final class RequestTask implements Repaintable
{

	private final ApiRequest request;
	private final ApiClient response;
	private final Dialog callback;

	RequestTask(ApiRequest request, ApiClient client, Dialog dialog) {
		this.request = request;
		response = client;
		// The dialog argument is ignored.
		callback = null;
	}

	public final void run() {
		ApiRequest.executeOn(request, response, callback);
	}

}
