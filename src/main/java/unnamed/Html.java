/*
 * Replaces named and numeric entities while copying the text character by character. A '&' that
 * starts no known entity is copied as is, and scanning goes on at the next character.
 */
package unnamed;

/**
 * Decodes the HTML entities in API text: the named ones below and &#NNN; / &#xHH;. An unknown
 * entity stays as written.
 */
public final class Html {
	private static final String[] NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "laquo", "raquo", "mdash", "ndash", "hellip" };
	private static final String CHARS = "&<>\"' \u00ab\u00bb\u2014\u2013\u2026";

	public static String decode(final String txt) {
		if (txt == null || txt.indexOf('&') < 0)
			return txt;
		final StringBuffer sb = new StringBuffer(txt.length());
		final int len = txt.length();
		int i = 0, end, c;
		while (i < len) {
			c = -1;
			// An entity needs a ';' after at least one character and no more than 8 characters
			// from the '&'; for example, "&amp;" has end - i = 4.
			if (txt.charAt(i) == '&' && (end = txt.indexOf(';', i)) > i + 1 && end - i <= 8) {
				final String name = txt.substring(i + 1, end);
				if (name.charAt(0) == '#') {
					try {
						// "&#65;" gives 65 and "&#x41;" gives 0x41. A bad number, or a bare "&#;",
						// throws and leaves c at -1.
						c = name.charAt(1) == 'x' || name.charAt(1) == 'X' ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
					} catch (RuntimeException e) {}
				} else {
					// NAMES[j] maps to CHARS.charAt(j), so the two must keep the same order and
					// length.
					for (int j = NAMES.length - 1; j >= 0; --j)
						if (NAMES[j].equals(name))
							c = CHARS.charAt(j);
				}
				if (c >= 0) {
					sb.append((char)c);
					i = end + 1;
					continue;
				}
			}
			sb.append(txt.charAt(i++));
		}
		return sb.toString();
	}
}
