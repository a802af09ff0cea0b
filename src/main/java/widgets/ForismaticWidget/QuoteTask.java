/*
 * Runs a background loop that fetches a quote over HTTP, hands the decoded text to the widget and
 * then waits on the widget's lock. After a success it waits getPeriod() minutes or until notified.
 * An IOException or SecurityException leads to a retry after five seconds, and any other exception
 * ends the thread.
 */
package widgets.ForismaticWidget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a quote from the internet, then waits for the configured period
 */
final class QuoteTask implements Runnable {
    private final ForismaticWidget widget;
    
    /**
     * Create task based on parent being widget
     */
    QuoteTask(ForismaticWidget widget)
    {
        this.widget = widget;
    }
    
    /**
     * All execution happens here
     */
	public final void run() {
        widget.prepareNetworkForTask();
	    
		while (widget.isRunning()) {
            HttpConnection c = null;
            InputStream is = null;
            
			try {
				c = (HttpConnection) Connector
						.open("http://api.forismatic.com/api/1.0/?method=getQuote&format=text&lang=ru");
				is = c.openInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				int ch;
				// Reads one byte at a time until read returns -1, so the whole body is buffered
				// before it is decoded.
				while ((ch = is.read()) >= 0)
				    baos.write(ch);
				
				is.close();
				c.close();
				baos.close();
				
				widget.setQuote(ForismaticWidget.decodeUtf8(baos.toByteArray()));
				System.out.println(widget.getQuote());
				
				widget.updateFromTask();
			} catch (IOException e) {
				e.printStackTrace();
				// Closes what this round opened before waiting to try again.
				try {
					if (is != null)
						is.close();
				} catch (IOException e1) {
				}
				try {
					if (c != null)
						c.close();
				} catch (IOException e1) {
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			} catch (SecurityException e) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

			synchronized (widget.getLock()) {
				try {
					// With period 5 this is 1000 * 60 * 5 = 300000 ms; a notify from setOptions or
					// widgetAction ends it early.
					widget.getLock().wait(1000 * 60 * widget.getPeriod());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
