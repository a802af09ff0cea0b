/*
 * Shows calend.ru informer entries as a dynamic label, filled in by a CalendFetcher thread that
 * startWidget launches and destroyWidget stops through the shared running flag. It has no options,
 * and its action opens a canvas with an image from calend.ru.
 */
package widgets.CalendWidget;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import miq.widgets.Widget;

/**
 * Widget showing entries from the calend.ru informer
 */
public class CalendWidget extends Widget {
	
	/** Dummy lock for wait()-notify() */
	final Object lock = new Object();
	
	/** Calendar entries text */
	String text;
	
	/** Whether fetcher thread is running */
	volatile boolean running = true;
	
	@Override
	public void startWidget() {
		Runnable runnable = new CalendFetcher(this);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	@Override
	public void destroyWidget() {
		running = false;
	}
	
	@Override
	public int isDynamic() {
		return DYNAMIC_LABEL;
	}

	@Override
	public Image getIcon(String lang) {
		try {
			return Image.createImage("/widgets/CalendWidget/cal.png");
		} catch (IOException ex) {
			return null;
		}
	}

	@Override
	public String getLabel(String lang) {
		// Null until the fetcher has finished its first round.
		return text;
	}

	@Override
	public Hashtable getOptions() {
		return null;
	}

	@Override
	public void setOptions(final Hashtable options) {
	}

	@Override
	public void widgetAction() {
		Vector elements = new Vector();
		// One element, a two-slot array of the image address and null.
		final Object[] element = {"http://www.calend.ru/img/export/informer_tom.png", null};
		elements.addElement(element);
		showCanvas(4, elements);
	}

	@Override
	public boolean uiElementSelected(Object attribute, int elementIndex) {
		return true;
	}

	@Override
	public int getMenuFlags() {
		return 29;
	}

	@Override
	public int getTextAligment() {
		return Graphics.HCENTER;
	}

	/** Lets the fetcher thread prepare the network */
	void prepareFetcherNetwork() {
		// Wrapper that lets CalendFetcher, in the same package, reach the inherited method.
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
		// Skips the three-byte UTF-8 byte order mark when the data starts with it.
		if (length >= 3 && bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf) {
			pos = 3;
		}
		
		while (pos < length) {
			final byte first = bytes[pos++];
			if (first >= 0) {
				sb.append((char)first);
			} else if ((first & 0xE0) == 0xC0) {
				final int c1 = bytes[pos++];
				// Two-byte form: 0xD0 0xB0 gives (0x10 << 6) | 0x30 = 0x430.
				sb.append((char)(
						  (0x3F & first) << 6
						| (0x3F & c1))
						);
			} else if ((first & 0xF0) == 0xE0) {
				final int c1 = bytes[pos++];
				final int c2 = bytes[pos++];
				// Three-byte form: 0xE2 0x80 0x94 gives (0x2 << 12) | (0x0 << 6) | 0x14 = 0x2014;
				// a byte that starts none of these forms, such as a stray continuation byte, adds
				// nothing.
				sb.append((char)(
						  (0x0F & first) << 12
						| (0x3F & c1) << 6
						| (0x3F & c2))
				);
			}
		}
		return sb.toString();
	}
}
