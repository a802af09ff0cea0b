/*
 * Splits an asynchronous request into two hops. From the shared request queue, handleResponse only
 * stores the client and posts this object to a second Renderer, and run then does the real fetch
 * there. Exceptions in run become onFailure plus an alert.
 */
package unnamed;

public final class DeferredRequest extends ApiRequest implements Repaintable {
	
	private static final Renderer queue = new Renderer();
	
	private ApiClient client;
	
	public DeferredRequest(UrlBuilder request, ResponseListener callback) {
		super(request, callback, true);
	}

	/**
	 * runSafely dismisses its panel as soon as this returns, before the fetch starts.
	 */
	protected final void handleResponse(ApiClient client) {
		this.running = true;
		this.client = client;
		queue.post(this);
	}
	
	public final void run() {
		try {
			super.handleResponse(client);
		}
		catch (Exception ex) {
			onFailure();
			DisplayManager.showAlert("[VLPA]" + ex.toString() + ": " + ex.getMessage());
		}
	}
}
