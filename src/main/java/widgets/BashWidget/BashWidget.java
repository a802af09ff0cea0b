package widgets.BashWidget;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import miq.widgets.Widget;

/**
 * Widget showing a quote fetched from bash.org.ru
 */
public class BashWidget extends Widget {
	
	/** Dummy lock for wait()-notify() */
	final Object lock = new Object();
	
	/** Quote text */
	String text;
	
	/** Whether fetcher thread is running */
	volatile boolean running;

	/** Current autoupdate period in minutes */
	int periodMinutes = 5;
	
	/**
	 * running is set before startWidget starts the fetcher, so its loop runs at least once.
	 */
	public BashWidget() {
		this.running = true;
	}

	@Override
	public void startWidget() {
		Runnable runnable = new BashFetcher(this);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	@Override
	public void destroyWidget() {
		// The fetcher checks this flag only between rounds, so it may finish a fetch or a wait of
		// up to periodMinutes first.
		this.running = false;
	}
	
	@Override
	public int isDynamic() {
		return DYNAMIC_LABEL;
	}

	@Override
	public Image getIcon(String lang) {
		try {
			return Image.createImage("/widgets/BashWidget/bash.png");
		} catch (IOException ex) {
			return null;
		}
	}

	@Override
	public String getLabel(String lang) {
		return text;
	}

	@Override
	public Hashtable getOptions() {
		Hashtable options = new Hashtable();
		options.put("period", new Integer(this.periodMinutes));
		return options;
	}

	@Override
	public void setOptions(final Hashtable options) {
		// Values below 1 become 1; a zero wait would mean waiting with no timeout. A missing
		// "period" key throws NullPointerException.
		this.periodMinutes = Math.max(1, ((Integer) options.get("period")).intValue());
		// Wakes the fetcher so a new period applies at once and a fetch starts right away.
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	@Override
	public void widgetAction() {
		// Ends the fetcher's current wait, so the action starts an immediate refresh.
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	@Override
	public boolean uiElementSelected(Object attribute, int elementIndex) {
		return true;
	}

	@Override
	public int getMenuFlags() {
		return 31;
	}

	@Override
	public int getTextAligment() {
		return Graphics.HCENTER;
	}

	/** Lets the fetcher thread prepare the network */
	void prepareFetcherNetwork() {
		super.prepareNetwork();
	}

	/** Lets the fetcher thread refresh the widget */
	void updateFromFetcher() {
		super.update();
	}

	/**
	 * Decodes UTF-8 bytes (up to three bytes per character),
	 * skipping a leading byte order mark.
	 */
	static String decodeUtf8(byte[] bytes) {
		if (bytes == null) return null;
		
		int pos = 0;
		final int length = bytes.length;
		
		final StringBuffer sb = new StringBuffer();
		// Skips the three-byte byte order mark EF BB BF so it does not appear in the text.
		if (length >= 3 && bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf) {
			pos = 3;
		}
		
		while (pos < length) {
			final byte first = bytes[pos++];
			// Bytes 0x00 to 0x7F are ASCII and map to the same char.
			if (first >= 0) {
				sb.append((char)first);
			} else if ((first & 0xE0) == 0xC0) {
				final int c1 = bytes[pos++];
				sb.append((char)(
						  (0x3F & first) << 6
						| (0x3F & c1))
						);
			} else if ((first & 0xF0) == 0xE0) {
				final int c1 = bytes[pos++];
				final int c2 = bytes[pos++];
				sb.append((char)(
						  (0x0F & first) << 12
						| (0x3F & c1) << 6
						| (0x3F & c2))
				);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the text strictly between the first match of first and the next match of last after
	 * it, or null if any argument or marker is missing.
	 */
	static String between(String str, String first, String last) {
		if (str != null && first != null && last != null) {
			final int startIndex = str.indexOf(first);
			if (startIndex >= 0) {
				final int start = startIndex + first.length();
				final int end = str.indexOf(last, start);
				if (end >= 0) {
					return str.substring(start, end);
				}
			}
		}
		return null;
	}
	
	private static final String[] ENTITY_CODES = {
		"&amp;",
		"&lt;",
		"&gt;",
		"&#39;",
		"&quot;",
		"&nbsp;",
		"&#151;"
	};

	private static final String[] ENTITY_CHARS = {
		"&",
		"<",
		">",
		"\'",
		"\"",
		" ",
		"\u2014"
	};
	
	static String[] getEntityCodes() {
		return ENTITY_CODES;
	}
	
	static String[] getEntityChars() {
		return ENTITY_CHARS;
	}

	/** Line break tags as they appear in the fetched script */
	private static final String[] BR_TAGS = {
		"<' + 'br>",
		"<' + 'br />"
	};
	
	private static final String[] BR_REPLACEMENTS = {
		"\n",
		"\n"
	};
	
	static String[] getBrTags() {
		return BR_TAGS;
	}
	
	static String[] getBrReplacements() {
		return BR_REPLACEMENTS;
	}

	/**
	 * Replaces every occurrence of each seek term with its partner, going from the last pair to
	 * the first. Arrays of unequal length leave the input unchanged; a null start with non-null
	 * arrays throws.
	 */
	static String replaceAll(String start, String[] seekArray, String[] replaceArray) {
		String result = start;
		// for each search term
		if (seekArray != null && replaceArray != null) {
			if (seekArray.length != replaceArray.length) {
				return result;
			}
			// Order matters: "&amp;" comes first in the array, so it is replaced after all the
			// others, and "&amp;lt;" becomes "&lt;" rather than "<".
			for (int i = seekArray.length - 1; i >= 0; i--) {
				final String seekTerm = seekArray[i];
				final String replaceTerm = replaceArray[i];
				// replace all occurences of that term
				if (!replaceTerm.equals(seekTerm)) {
					String partialResult = result;
					final int seekLength = seekTerm.length();
					int index = 0;
					// Searching goes on after each replacement, so "&amp;amp;" ends as "&amp;".
					while ((index = partialResult.indexOf(seekTerm, index)) >= 0) {
						partialResult = new StringBuffer().append(partialResult.substring(0, index)).append(replaceTerm).
								append(partialResult.substring(index + seekLength)).toString();
						index += replaceTerm.length();
					}
					result = partialResult;
				}
			}
		}
		return result;
	}
}
