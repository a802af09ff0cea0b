/*
 * Wraps one API call. execute either runs it on the caller's thread behind a default dialog or
 * posts a RequestTask to a shared Renderer. Both paths end in runSafely, which calls
 * handleResponse and turns exceptions into onFailure plus an alert. handleResponse fetches through
 * ApiClient, unwraps the "response" field, routes error and captcha replies, and hands anything
 * else to onSuccess. The outcome reaches one ResponseListener through onResult or onDone and is
 * recorded in the succeeded, failed and cancelled flags.
 */
package unnamed;

import java.util.Hashtable;

import app.Localization;
import app.StartMenu;
import app.Mystiq;
import app.ObjectHolder;
import app.WidgetOptions;

public class ApiRequest extends ObjectHolder {

	/**
	 * Static, so every asynchronous ApiRequest waits on this one Renderer.
	 */
	private static final Renderer queue = new Renderer();

	private UrlBuilder request;

	private final ResponseListener listener;
	/**
	 * Set by setParams; when present, each fetch adds these arguments to a new UrlBuilder made
	 * from request.
	 */
	private QueryArguments params;

	private final boolean async;
	private boolean cancelled;
	private final boolean raw;

	private boolean failed;
	private boolean succeeded;
	/**
	 * Set true by execute and handleResponse; only setParams clears it.
	 */
	protected boolean running;
	
	protected Object result;

	/**
	 * A table with an "ok" key is OK only when ok is 1, so {ok:0} gives false. A table without the
	 * key counts as OK, and any other value is OK when non-null.
	 */
	public static boolean isOk(Object response) {
		final Hashtable table = WidgetOptions.asHashtable(response);
		
		if (table != null) {
			if (table.containsKey("ok")) {
				return WidgetOptions.toInt(table.get("ok"), 0) == 1;
			}
			return true;			
		}
		return response != null;
	}

	// always asynchronous, whatever the flag says
	public ApiRequest(UrlBuilder request, ResponseListener listener, boolean async) {
		this(request, listener, true, false);
	}

	public ApiRequest(UrlBuilder request, ResponseListener listener) {
		this(request, listener, false, false);
	}

	public ApiRequest(UrlBuilder request, ResponseListener callback, boolean async, boolean raw) {
		this.request = request;
		this.listener = callback;
		this.async = async;
		this.raw = raw;
	}

	public final boolean isSucceeded() {
		return succeeded;
	}

	public final boolean isRunning() {
		return running;
	}
	
	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean hasFailed() {
		return failed;
	}

	/**
	 * Asynchronous requests return at once and finish later on the queue thread through
	 * RequestTask; synchronous ones block here until the fetch is done.
	 */
	public final void execute(ApiClient client) {
		if (async)	{
			this.running = true;
			final RequestTask task = new RequestTask(this, client, null);
			queue.post(task);
			return;
		}

		runSafely(client, Dialog.createDefault());
	}

	/**
	 * The sender is dismissed in finally, so the panel goes away whether handleResponse returns or
	 * throws.
	 */
	private void runSafely(ApiClient client, BasePanel sender) {
		DisplayManager.show(sender);
				
		try {
			handleResponse(client);
		} catch (Exception ex) {
			onFailure();
			DisplayManager.showAlert("[VA]" + ex.toString() + ": " + ex.getMessage());
		} catch (OutOfMemoryError oom) {
			onFailure();
			DisplayManager.showAlert(Localization.getString(128));
		} finally {
			DisplayManager.dismiss(sender);
		}
	}
	
	/**
	 * Reports through onSuccess only when the reply is neither an error nor a captcha demand;
	 * those branches return early with result set to null.
	 */
	protected void handleResponse(ApiClient client) {
		this.running = true;
		
		this.result = client.fetch(params == null ? request : new UrlBuilder(request).addArguments(params), 
				raw);
		
		if (this.result instanceof Hashtable) {

			Hashtable response = (Hashtable) this.result;
			if (response.containsKey("response")) {
				this.result = response.get("response");
			}
			else if (response.containsKey("error")) {
				this.result = null;

				Object errorObj = response.get("error");
				if (errorObj instanceof Hashtable) {
					final Hashtable errorTable = (Hashtable) errorObj;
					int errorId = WidgetOptions.toInt(errorTable.get("error_code"), 0);
					// Code 14 hands this request to Captcha with the sid and image; neither
					// onSuccess nor onFailure runs here.
					if (errorId == 14) {
						Captcha.startWithSid(this, (String) errorTable.get("captcha_sid"), (String) errorTable.get("captcha_img"));
					} else if (errorId == 3 && !async) {
						onFailure();
						Mystiq.getVK().getSession().reset();
						DisplayManager.show(new StartMenu());
					} else {
						onFailure();
						DisplayManager.showAlert(errorId == 7
								? Localization.getString(171)
										: ("API error: " + errorId + ". " + errorTable.get("error_msg")));
					}
				} else if (errorObj != null) {
					onFailure();
					DisplayManager.showAlert(errorObj.toString());
				}
				return;
			}

			else if (-2 == WidgetOptions.toInt(response.get("ok"), 0)) {
				if (response.size() == 1)
					Captcha.start(this);
				else if (response.containsKey("captcha_sid")) {
					String sid = (String) response.get("captcha_sid");
					Captcha.startWithSid(this, sid, "http://vk.com/captcha.php?s=1&sid=" + sid);				
				}

				this.result = null;
				return;
			}
		}
		
		onSuccess(client);
	}
	
	/**
	 * The listener still sees isSucceeded() as false during onResult, because the flag is set
	 * afterwards.
	 */
	public void onSuccess(ApiClient client) {
		// notify callback
		if (listener != null) {
			listener.onResult(this, result);
		}
		this.succeeded = true;
	}

	/**
	 * Notifies the listener with cancelled set to true, then sets the flag.
	 */
	public final void cancel() {
		if (listener != null) {
			listener.onDone(this, true);
		}		
		cancelled = true;
	}

	protected final void onFailure() {
		if (listener != null) {
			listener.onDone(this, false);
		}
		failed = true;
	}

	/**
	 * Names and values are parallel arrays handed to QueryArguments; running is cleared here.
	 */
	public final void setParams(String[] names, String[] values) {
		this.params = new QueryArguments(names, values);
		this.running = false;
	}

	/**
	 * Lets RequestTask reach the private runSafely from the queue thread.
	 */
	static void executeOn(ApiRequest request, ApiClient client, BasePanel sender) {
		request.runSafely(client, sender);
	}
}
