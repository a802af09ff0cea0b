/*
 * Callback for ApiRequest: onResult receives the unwrapped payload, and onDone reports failure or
 * cancellation.
 */
package unnamed;

public interface ResponseListener {
	
	public void onResult(ApiRequest request, Object response);
	
	public void onDone(ApiRequest request, boolean cancelled);
}
