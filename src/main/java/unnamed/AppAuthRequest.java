/*
 * Runs an app-authorisation flow by scraping HTML pages. A first reply carrying a form action is
 * submitted by AuthSubmitTask with the caller's listener, and a reply with an error text shows it.
 * A null reply triggers an app_auth request whose page comes back to onResult. onResult stores any
 * app_session, saves permission settings when both hashes are found, and then usually issues the
 * fallback request to the caller's listener. The superclass gets a null listener, so the caller's
 * listener is held here.
 */
package unnamed;

import app.Localization;
import app.Mystiq;
import app.WidgetOptions;

public final class AppAuthRequest extends ApiRequest implements ResponseListener
{

	private final ResponseListener listener;
	private final UrlBuilder fallbackUrl;


	public AppAuthRequest(ResponseListener listener, UrlBuilder request,
			UrlBuilder fallback) {
		super(request, null);

		this.fallbackUrl = fallback;
		this.listener = listener;
	}

	/**
	 * checkRemote runs first. Any exception from it or from the fetch ends in an alert only, with
	 * no onFailure, so runSafely's own handler is never reached.
	 */
	protected final void handleResponse(ApiClient client) {
		try {
			HttpFetcher.checkRemote();
			super.handleResponse(client);
		} catch (Exception e) {
			DisplayManager.showAlert("Network error: no internet connection."
					+ " Reason: " + e.getMessage());
			return;
		}
	}

	public final void onSuccess(ApiClient client) {
		super.onSuccess(client);
		if (this.result instanceof String) {
			final String html = (String) this.result;

			// The action is the text between 'action = "' and '">', with &amp; turned back into &.
			final String action = WidgetOptions.substringBetween(html, "action = \"", "\">");
			final String actionText = action == null ? null : WidgetOptions.replaceWithOptionalEncoding(action, "&amp;", "&", false);

			if (actionText != null) {
				AuthSubmitTask task = new AuthSubmitTask(this, actionText);
				Mystiq.getTaskThread().post(task);
			}
			// try to show error
			else {
				// The red bold text inside a blockquote is shown as the error; if it is absent, a
				// generic message appears instead.
				String err = "<blockquote><b style=\"color:red\">";
		        int errPlace = html.indexOf(err);
		        if (errPlace >= 0) {
		           int errStart = errPlace + err.length();
		           int errEnd = html.indexOf("</b>", errStart);
		           // If no "</b>" follows, the text runs to the end of the page.
		           String errText = html.substring(errStart, errEnd < 0 ? html.length() : errEnd);
		           DisplayManager.showAlert(errText); 
		           return;
		        }

		        DisplayManager.showAlert(Localization.getString(122));
			}
		} else if (this.result != null) {
			DisplayManager.showAlert(Localization.getString(92));
		}
		else if (!client.isAuthorized()) {
			Mystiq.getVK().enqueue(
					new ApiRequest(new UrlBuilder("{app_auth}&settings=408590"), this));
		}
	}
	
	public final void onResult(ApiRequest request, Object response) {

		if (response instanceof String) {
			String html = (String) response;

			final String authHash = WidgetOptions.substringBetween(html, "var auth_hash = '", "';");
			final String settingsHash = WidgetOptions.substringBetween(html, "var app_settings_hash = '", "';");

			// try to fetch access token
			final String appSession = WidgetOptions.substringBetween(html, "var app_session = ", ";");
			if (appSession != null) {
				Mystiq.getVK().getSession().setSession(appSession);
			}

			// if both values found use them to save settings
			if (authHash != null && settingsHash != null) {
				// one flag per permission bit
				StringBuffer settings = new StringBuffer();
				// s walks 1, 2, 4 up to 1 << 18, giving 19 flags, each '1' when that bit is set in
				// the fixed mask and '0' otherwise.
				for (int s = 1; s <= (1 << 18); s <<= 1) {
					settings.append("&app_settings_").append(s).append('=')
							.append((0x63c0e & s) == 0 ? '0' : '1');
				}

				SettingsSaveListener callback = new SettingsSaveListener(this, appSession);

				Mystiq.getVK().enqueue(
						new ApiRequest(new UrlBuilder(
								"http://vk.com/apps.php?act=a_save_settings&addMember=1&hash=" 
										+  settingsHash + "&id=" 
										+ "{app_id}" + settings.toString()), 
										callback));

				// A session text of exactly "null" stops here, and SettingsSaveListener then
				// repeats the app_auth request. Every other case, including a non-HTML reply or
				// missing hashes, reaches the fallback request below.
				if ("null".equals(appSession)) {
					return;
				}
			}
		}

		Mystiq.getVK().enqueue(new ApiRequest(fallbackUrl, listener));
	}


	/**
	 * Forwards failures and cancels of the requests this object listens to, reporting this object
	 * rather than the inner request.
	 */
	public final void onDone(ApiRequest request, boolean cancelled) {
		listener.onDone(this, cancelled);
	}

	static ResponseListener getListener(AppAuthRequest request) {
		return request.listener;
	}
}
