/*
 * Fetches a bash.org.ru page in a loop on its own thread, cuts out the quote, turns line break
 * tags and HTML entities into plain text and hands the result to BashWidget as its label. Between
 * rounds it waits on the widget's lock, which setOptions and widgetAction notify to fetch at once;
 * destroyWidget stops the loop at its next test.
 */
package widgets.BashWidget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class BashFetcher implements Runnable {

	private final BashWidget widget;

	BashFetcher(BashWidget widget) {
		this.widget = widget;
	}

	public final void run() {
		widget.prepareFetcherNetwork();
		while (widget.running) {
			HttpConnection connection = null;
			InputStream is = null;
			try {
	
				connection = (HttpConnection) Connector.open("http://bash.org.ru/forweb/?u");
				is = connection.openInputStream();
	
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
				int ch;
				while ((ch = is.read()) >= 0) {
					baos.write(ch);
				}
	
				is.close();
				connection.close();
				baos.close();
	
				String text = BashWidget.decodeUtf8(baos.toByteArray());
				// The markers, like the tags in BashWidget, keep the "' + '" splits found in the
				// fetched script.
				text = BashWidget.between(text, "<' + '/span><' + 'br>", "<' + 'br><' + 'br><' + 'small>");
				text = BashWidget.replaceAll(text, BashWidget.getBrTags(), BashWidget.getBrReplacements());
				text = BashWidget.replaceAll(text, BashWidget.getEntityCodes(), BashWidget.getEntityChars());
				widget.text = text;
				System.out.println(widget.text);
				widget.updateFromFetcher();

				synchronized (widget.lock) {
					try {
						// At the default five minutes this waits 5 * 60 * 1000 = 300000 ms; a
						// notify ends it sooner.
						widget.lock.wait(widget.periodMinutes * 60 * 1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            // Closes what this round opened before waiting to try again.
	            try {
	                if (is != null)
	                    is.close();
	            } catch (IOException ex1) {
	            }
	            try {
	                if (connection != null)
	                    connection.close();
	            } catch (IOException ex1) {
	            }
	            try {
	                // Pauses five seconds before retrying so a failing network is not polled
	                // without rest.
	                Thread.sleep(5000);
	            } catch (InterruptedException ex1) {
	                ex1.printStackTrace();
	            }

	        } catch (SecurityException ex) {
	            try {
	                Thread.sleep(5000);
	            } catch (InterruptedException ex1) {
	                ex1.printStackTrace();
	            }
	        } catch (Exception ex) {
	            // Any other exception ends the loop, and with it the thread.
	            ex.printStackTrace();
	            break;
	        }
		}
	}

}
