package unnamed;

/**
 * What a queued request is run against. fetch declares no exceptions; a failed exchange is thrown
 * unchecked.
 */
public interface ApiClient {

	/**
	 * The parsed reply, or null for an empty body or a redirect. raw keeps strings as sent.
	 */
	public Object fetch(UrlBuilder request, boolean raw);

	public boolean isAuthorized();
}
