package unnamed;

/**
 * Unpacks the packed text resources (/langs.mqd, /lang_*.mql, /faq_*.mqd). Their format has no
 * decoder here, so nothing comes back and the callers take their fallback.
 */
public final class Unpacker {
	/**
	 * Always null, whatever the input, so every caller must handle null.
	 */
	public static byte[] unpack(final byte[] data) {
		return null;
	}
}
