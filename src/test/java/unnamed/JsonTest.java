/*
 * Checks Json.parse on UTF-8 bytes: objects come back as Hashtable, arrays as Vector, integers as
 * Integer and true as Boolean. The tests also pin its less usual rules: nulls vanish from objects
 * and arrays, entities and br tags are decoded unless the second argument is true, fractions keep
 * only their whole part, and input that is not JSON returns as a String.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class JsonTest {
	/**
	 * UTF-8 keeps the Cyrillic literals intact as bytes.
	 */
	private static Object parse(String json) throws Exception {
		return Json.parse(json.getBytes("UTF-8"));
	}

	@Test
	public void nestedObjectsAndArrays() throws Exception {
		Hashtable root = (Hashtable) parse("{\"response\": {\"items\": [1, -2, {\"name\": \"Ваня\", \"ok\": true}], \"count\": 3}}");
		Hashtable resp = (Hashtable) root.get("response");
		assertEquals(Integer.valueOf(3), resp.get("count"));
		Vector items = (Vector) resp.get("items");
		assertEquals(3, items.size());
		assertEquals(Integer.valueOf(-2), items.elementAt(1));
		Hashtable item = (Hashtable) items.elementAt(2);
		assertEquals("Ваня", item.get("name"));
		assertEquals(Boolean.TRUE, item.get("ok"));
	}

	@Test
	public void nullsAreDropped() throws Exception {
		Hashtable h = (Hashtable) parse("{\"a\": null, \"b\": [1, null, \"null\", 2], \"c\": \"x\"}");
		assertEquals(2, h.size());
		// Even the quoted "null" is dropped, so only 1 and 2 remain.
		assertEquals("[1, 2]", h.get("b").toString());
		assertEquals("x", h.get("c"));
	}

	@Test
	public void escapesAndHtml() throws Exception {
		Vector v = (Vector) parse("[\"a\\\"b\\\\c\\nd\\/e\\tf\", \"x &amp; y &lt;b&gt; &quot;q&quot; &#33;\", \"1<br>2\"]");
		assertEquals("a\"b\\c\nd/e\tf", v.elementAt(0));
		assertEquals("x & y <b> \"q\" !", v.elementAt(1));
		assertEquals("1\n2", v.elementAt(2));
		// With true as the second argument the entities stay as written.
		assertEquals("x &amp; y", ((Vector) Json.parse("[\"x &amp; y\"]".getBytes(), true)).elementAt(0));
	}

	@Test
	public void fractionsAndExponentsStayOneNumber() throws Exception {
		Vector v = (Vector) parse("[1.5, -0.25, 2E+3, 7]");
		assertEquals(4, v.size());
		// 1.5 becomes 1 and -0.25 becomes 0, and 2E+3 stays a single element, so the size is still
		// 4.
		assertEquals("[1, 0]", v.subList(0, 2).toString());
		assertEquals(Integer.valueOf(7), v.elementAt(3));
	}

	@Test
	public void unicodeEscapesAreDecoded() throws Exception {
		Hashtable h = (Hashtable) parse("{\"text\": \"\\u0418\\u0432\\u0430\\u043d \\u00e9 \\ud83d\\ude00!\"}");
		assertEquals("Иван é \ud83d\ude00!", h.get("text"));
	}

	@Test
	public void nonJsonComesBackAsText() throws Exception {
		assertEquals("OK", parse("OK"));
	}
}
