package widgets.FGAWidget;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import miq.widgets.Widget;

/**
 * Fucking Great Advice widget
 */
public class FGAWidget extends Widget {
	
	/** Dummy lock for wait()-notify() */
	final Object lock = new Object();
	
	/** Advice text */
	String text;
	
	/** Whether fetcher thread is running */
	volatile boolean running;

	/** Current autoupdate period in minutes */
	int periodMinutes = 5;
	
	public FGAWidget() {
		this.running = true;
	}

	@Override
	public void startWidget() {
		Runnable runnable = new FgaFetcher(this);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	@Override
	public void destroyWidget() {
		this.running = false;
	}
	
	@Override
	public int isDynamic() {
		return DYNAMIC_LABEL;
	}

	@Override
	public Image getIcon(String lang) {
		try {
			return Image.createImage("/widgets/FGAWidget/fga.png");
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
		// Values below 1 become 1, so the fetcher's wait is never zero, which would mean no
		// timeout.
		this.periodMinutes = Math.max(1, ((Integer) options.get("period")).intValue());
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	@Override
	public void widgetAction() {
		// Wakes the fetcher early, so the action forces a fresh advice.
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

	/** Lets the fetcher thread prepare the network */
	void prepareFetcherNetwork() {
		super.prepareNetwork();
	}

	/** Lets the fetcher thread refresh the widget */
	void updateFromFetcher() {
		super.update();
	}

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

	private static String replaceAll(final String start, final String[] seekArray, final String[] replaceArray)
	{
		String result = start;
		// for each search term
		if (seekArray != null && replaceArray != null)
		{
			if (seekArray.length != replaceArray.length)
			{
				return result;
			}
			// Replaces from the last pair to the first, so "&amp;", the first pair, is handled
			// last and "&amp;quot;" or "&amp;lt;" ends as "&quot;" or "&lt;".
			for (int i = seekArray.length - 1; i >= 0; i--)
			{
				final String seekTerm = seekArray[i];
				final String replaceTerm = replaceArray[i];
				// replace all occurences of that term
				if (!replaceTerm.equals(seekTerm))
				{
					String partialResult = result;
					final int seekLength = seekTerm.length();
					int index = 0;
					// Searching goes on after each replacement, so "&amp;amp;" ends as "&amp;".
					while ((index = partialResult.indexOf(seekTerm, index)) >= 0)
					{
						partialResult =
							new StringBuffer().
							append(partialResult.substring(0, index)).
							append(replaceTerm).
							append(partialResult.substring(index + seekLength)).
							toString();
						index += replaceTerm.length();
					}
					result = partialResult;
				}
			}
		}
		return result;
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
	
	static String unescape(String str) {
		StringBuffer sb = new StringBuffer();
		char ch, previousCh = 0;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			ch = str.charAt(i);
			if (ch == 'u' && previousCh == '\\') {
				i++;
				String chars = str.substring(i, i + 4);
				// The loop's own i++ steps past the last hex digit.
				i += 3;
				sb.append((char)Integer.parseInt(chars, 16));
			} else if (ch == '\\') {
				// skip it
			}else {
				sb.append(ch);
			}
			previousCh = ch;
		}
		// replace entity codes
		return replaceAll(sb.toString(), ENTITY_CODES, ENTITY_CHARS);
	}
}
