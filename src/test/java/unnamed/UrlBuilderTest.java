/*
 * Builds request URLs from a base that already has a query and checks the exact text UrlBuilder
 * produces, then checks that QueryArguments compare by their pairs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlBuilderTest {
	@Test
	public void argumentsAreUtf8PercentEncoded() {
		QueryArguments args = new QueryArguments(new String[] { "message", "title" }, new String[] { "a b&c=d/é", "Привет" });
		UrlBuilder url = new UrlBuilder("http://127.0.0.1/api.php?v=3.0", args);
		// The expected text appends the pairs in reverse array order, title before message. Values
		// are UTF-8 with lowercase hex: space becomes %20, & becomes %26 and é becomes the two
		// bytes %c3%a9.
		assertEquals("http://127.0.0.1/api.php?v=3.0&title=%d0%9f%d1%80%d0%b8%d0%b2%d0%b5%d1%82&message=a%20b%26c%3dd%2f%c3%a9",
				url.buildUrl());
		// Added arguments come before the earlier ones in the result, and '-', '.', '_' and '*'
		// are left unencoded.
		url.addArguments(new QueryArguments(new String[] { "q" }, new String[] { "x-1.5_*" }));
		assertEquals("http://127.0.0.1/api.php?v=3.0&q=x-1.5_*&title=%d0%9f%d1%80%d0%b8%d0%b2%d0%b5%d1%82&message=a%20b%26c%3dd%2f%c3%a9",
				url.buildUrl());
	}

	@Test
	public void argumentsWithTheSamePairsAreEqual() {
		QueryArguments a = new QueryArguments(new String[] { "uid", "count" }, new String[] { "1", "10" });
		// A copy made by the copy constructor equals its source, and a single differing value
		// makes two argument sets unequal.
		assertTrue(a.equals(new QueryArguments(a)));
		assertFalse(a.equals(new QueryArguments(new String[] { "uid", "count" }, new String[] { "1", "11" })));
	}
}
