/*
 * Shows a quote as the widget's dynamic label, refreshed in the background. startWidget starts a
 * QuoteTask thread that fetches text, decodes it with decodeUtf8, stores it through setQuote and
 * asks for a redraw. getLabel returns null until the first fetch succeeds. The task waits on the
 * shared lock between fetches, and setOptions or widgetAction notify that lock to end the wait
 * early.
 */
package widgets.ForismaticWidget;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import miq.widgets.Widget;

public class ForismaticWidget extends Widget {
	private String quote;

	/**
	 * Minutes between fetches, read by the task each time it starts a wait; setOptions keeps it at
	 * 1 or more.
	 */
	private int period = 5;

	/**
	 * Monitor the task waits on; a notify here wakes it only while it is already waiting, not
	 * while it is mid-fetch.
	 */
	private final Object lock = new Object();

	/**
	 * Volatile, so the task thread sees a stop; it is checked once per loop pass.
	 */
	private volatile boolean running; 
	
	public ForismaticWidget() {
		running = true;
	}
	
	public void startWidget() {
		QuoteTask task = new QuoteTask(this);
		new Thread(task).start();
	}

	public void destroyWidget() {
		running = false;
	}

	public int isDynamic() {
		return DYNAMIC_LABEL;
	}

	public Image getIcon(String lang) {
		try {
            return Image.createImage("/widgets/ForismaticWidget/forismatic.png");
        } catch (Exception e) {
        }
        return null;
	}

	public String getLabel(String lang) {
        return quote;
	}

	public Hashtable getOptions() {
        Hashtable options = new Hashtable();
        options.put("period", new Integer(period));
		return options;
	}
	
	public void setOptions(Hashtable options)
	{
	    // Clamped to at least one minute so the task never calls wait(0), which would block until
	    // a notify arrives.
	    period = Math.max(1, ((Integer)options.get("period")).intValue());
        synchronized(lock) {
            lock.notify();
        }
	}
	
	public void widgetAction() {
        synchronized(lock) {
            // Wakes the waiting task so it fetches a new quote at once instead of after the full
            // period.
            lock.notify();
        }
	}

	public boolean uiElementSelected(Object attribute, int elementIndex) {
		return true;
	}

	public int getMenuFlags() {
		return 31;
	}

	boolean isRunning() {
		return running;
	}

	String getQuote() {
		return quote;
	}

	void setQuote(String quote) {
		this.quote = quote;
	}

	Object getLock() {
		return lock;
	}

	int getPeriod() {
		return period;
	}

	// Lets the background task reach the inherited network setup
	void prepareNetworkForTask() {
		super.prepareNetwork();
	}

	// Lets the background task trigger the inherited refresh
	void updateFromTask() {
		super.update();
	}
	
	/**
	 * Decodes UTF-8 bytes (sequences of up to three bytes) into a string.
	 */
	static String decodeUtf8(byte cp[])
	{
	    if (cp == null)
	        return null;

	    int length = cp.length, i = 0;
	    StringBuffer sb = new StringBuffer();

	    int b;
		// skip BOM
	    if (length >= 3 && cp[0] == (byte)0xef && cp[1] == (byte)0xbb && cp[2] == (byte)0xbf)
	        i += 3;
	    
		while (i < length) {
	        // The byte is sign-extended, so b >= 0 means one ASCII char; for example, C3 A9 gives
	        // ((0x03 << 6) | 0x29) = 0xE9. A lead byte matching neither pattern appends nothing.
	        b = cp[i++];
			if (b >= 0)
	            sb.append((char) b);
	        else if ((b & 0xe0) == 0xc0)
	            sb.append((char) (((b & 0x1F) << 6) |
	                              (cp[i++] & 0x3F)));
	        else if ((b & 0xf0) == 0xe0) {
	            sb.append((char) (((b & 0xF) << 12) |
	                              ((cp[i++] & 0x3F) << 6) |
	                              (cp[i++] & 0x3F)));
	        }
	    }
	    return sb.toString();
	}
}
