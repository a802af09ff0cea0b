package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.TrafficCounter;
import app.WidgetOptions;

/**
 * The login state and the HTTP client of VkApi. The {...} tokens of a request are read from the
 * mystiq.* system properties; {vk_api} calls are signed with the app session, {act} and {data}
 * calls carry the userapi sid. Redirects are not followed, and cookies are sent back per host.
 */
public final class Session implements ApiClient {
	/**
	 * Replaced from last to first; each token is read from mystiq.<name>, so {app_id} comes from
	 * mystiq.app_id.
	 */
	private static final String[] TOKENS = {"{vk_api}", "{login}", "{login_f}", "{app_auth}", "{app_id}", "{act}", "{data}"};

	private final Hashtable cookies = new Hashtable();
	private int mid;
	private String sid;
	private String secret;
	private String userapiSid;
	private boolean invalidated;

	public Session(VkApi owner) {
	}

	public final boolean isAuthorized() {
		return sid != null;
	}

	public final int getUserId() {
		return mid;
	}

	/**
	 * True from a reset until a reply arrives, so the queue is dropped after a request that got
	 * none.
	 */
	public final boolean isInvalidated() {
		return invalidated;
	}

	public final void reset() {
		mid = 0;
		sid = null;
		secret = null;
		userapiSid = null;
		cookies.clear();
		invalidated = true;
	}

	/**
	 * Takes the app_session literal of the authorisation page; "null" leaves the session empty.
	 */
	public final void setSession(String literal) {
		Hashtable s = WidgetOptions.asHashtable(Json.parse(WidgetOptions.toUtf8Bytes(literal), true));
		if (s != null) {
			mid = WidgetOptions.toInt(s.get("mid"), 0);
			secret = (String) s.get("secret");
			sid = (String) s.get("sid");
		}
	}

	public final Object fetch(UrlBuilder request, boolean raw) {
		UrlBuilder url = new UrlBuilder(request);
		// Both tests run before the tokens are replaced, because replacement removes the markers.
		boolean api = url.startsWith("{vk_api}");
		boolean fallback = url.startsWith("{login_f}");
		// Until the fallback login sets userapiSid, these calls go out without a sid.
		if ((url.startsWith("{act}") || url.startsWith("{data}")) && userapiSid != null) {
			url.addArguments(new QueryArguments(new String[]{"sid"}, new String[]{userapiSid}));
		}
		for (int i = TOKENS.length - 1; i >= 0; --i) {
			if (url.indexOfText(TOKENS[i]) >= 0) {
				String value = System.getProperty("mystiq." + TOKENS[i].substring(1, TOKENS[i].length() - 1));
				if (value == null) {
					throw new RuntimeException("No setting for " + TOKENS[i]);
				}
				url.replaceParam(TOKENS[i], value);
			}
		}
		// Signed after replacement so that the signature covers the final query; calls made while
		// unauthorized stay unsigned.
		if (api && sid != null) {
			sign(url);
		}

		HttpConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpConnection) Connector.open(url.buildUrl());
			String host = conn.getHost() + ':' + conn.getPort();
			Hashtable jar = (Hashtable) cookies.get(host);
			if (jar != null) {
				StringBuffer sb = new StringBuffer();
				for (Enumeration e = jar.elements(); e.hasMoreElements();) {
					sb.append(sb.length() > 0 ? "; " : "").append(e.nextElement());
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
			IOException[] exc = new IOException[1];
			InputStream[] stream = new InputStream[1];
			Signal completed = new Signal();
			// the input stream is opened on its own thread so that a stalled connection can time out
			new Thread(new InputOpener(stream, conn, exc, completed)).start();
			// Waits at most 60 s; a stream that never opens becomes a "Timeout" IOException.
			completed.waitFor(60000L);
			if (exc[0] != null) throw exc[0];
			if ((is = stream[0]) == null) throw new IOException("Timeout");

			String key;
			for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null; ++i) {
				if ("set-cookie".equals(key.toLowerCase())) {
					String pair = conn.getHeaderField(i);
					int end = pair.indexOf(';');
					pair = end < 0 ? pair : pair.substring(0, end);
					if (jar == null) cookies.put(host, jar = new Hashtable());
					// Keyed by the name with its '=', so a new cookie of the same name replaces
					// the old one; "a=1; path=/" is stored as "a=1" under "a=".
					jar.put(pair.substring(0, pair.indexOf('=') + 1), pair);
				}
			}
			if (fallback) {
				// The appended '&' ends the last parameter, so a sid at the very end of the
				// Location is still found.
				String sidValue = WidgetOptions.substringBetween(conn.getHeaderField("Location") + '&', "sid=", "&");
				if (sidValue != null) userapiSid = sidValue;
			}
			// Cleared once headers arrive, even for a redirect or an error status.
			invalidated = false;
			int code = conn.getResponseCode();
			if (code >= 300 && code < 400) return null;

			byte[] body = WidgetOptions.readAll(is);
			TrafficCounter.addSample(body.length);
			return Json.parse(body, raw);
		} catch (IOException e) {
			// Callers see only a RuntimeException that carries the IOException's text.
			throw new RuntimeException(e.toString());
		} finally {
			WidgetOptions.closeQuietly(is);
			WidgetOptions.closeQuietly(conn);
		}
	}

	/**
	 * sig is the md5 of mid, every raw k=v pair but sid and sig in String order, and the secret.
	 */
	private void sign(UrlBuilder url) {
		String[] pairs = url.getQueryParams();
		for (int i = 1; i < pairs.length; ++i) {
			String p = pairs[i];
			int j = i;
			for (; j > 0 && pairs[j - 1].compareTo(p) > 0; --j) pairs[j] = pairs[j - 1];
			pairs[j] = p;
		}
		// Example: mid 5, pairs b=2 and a=1, and secret s give the md5 of "5a=1b=2s".
		StringBuffer sb = new StringBuffer().append(mid);
		for (int i = 0; i < pairs.length; ++i) {
			if (!pairs[i].startsWith("sid=") && !pairs[i].startsWith("sig=")) sb.append(pairs[i]);
		}
		sb.append(secret);
		url.addArguments(new QueryArguments(new String[]{"sid", "sig"}, new String[]{sid, HashUtil.md5(sb.toString())}));
	}
}
