/*
 * Task posted on the app task thread that logs in with a scraped form action URL, reporting to the
 * listener held by the originating AppAuthRequest.
 */
package unnamed;

import app.Mystiq;

final class AuthSubmitTask implements Repaintable {
	private final AppAuthRequest owner;
	private final String url;

	AuthSubmitTask(AppAuthRequest owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	public final void run() {
		Mystiq.getVK().loginWith(url, AppAuthRequest.getListener(owner));
	}
}
