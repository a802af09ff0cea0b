/*
 * Queue task that runs a posted ApiRequest through ApiRequest.executeOn, moving its fetch and
 * error handling onto the Renderer thread.
 */
package unnamed;

final class RequestTask implements Repaintable
{

	private final ApiRequest request;
	private final ApiClient client;
	private final Dialog dialog;

	RequestTask(ApiRequest request, ApiClient client, Dialog dialog) {
		this.request = request;
		this.client = client;
		this.dialog = null;
	}

	public final void run() {
		ApiRequest.executeOn(request, client, dialog);
	}

}
