/*
 * Finishes the settings-save step of AppAuthRequest. Whatever the reply, when the captured
 * app_session text was exactly "null" it requests the app_auth page again with the owner as
 * listener; otherwise it does nothing.
 */
package unnamed;

import app.Mystiq;

final class SettingsSaveListener implements ResponseListener
{

	private final String expectedResult;
	private final AppAuthRequest owner;

	SettingsSaveListener(AppAuthRequest owner, String session) {
		this.owner = owner;
		expectedResult = session;
	}

	public final void onResult(ApiRequest request, Object response) {
		if ("null".equals(expectedResult)) {
			Mystiq.getVK().enqueue(
					new ApiRequest(new UrlBuilder("{app_auth}&settings=408590"), owner));
		}
	}

	public final void onDone(ApiRequest request, boolean cancelled) {
		// nothing here
	}
}
