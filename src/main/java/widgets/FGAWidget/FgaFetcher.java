/*
 * Fetches a random advice as JSON from fucking-great-advice.ru on its own thread, takes the text
 * value, unescapes it and sets it as FGAWidget's label. Between rounds it waits on the widget's
 * lock for the set period; setOptions and widgetAction notify it for an early fetch.
 */
package widgets.FGAWidget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class FgaFetcher implements Runnable {

	private final FGAWidget widget;

	FgaFetcher(FGAWidget widget) {
		this.widget = widget;
	}

	public final void run() {
		widget.prepareFetcherNetwork();
		while (widget.running) {
			HttpConnection connection = null;
			InputStream is = null;
			try {
	
				connection = (HttpConnection) Connector.open("http://fucking-great-advice.ru/api/random");
				is = connection.openInputStream();
	
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
				int ch;
				while ((ch = is.read()) >= 0) {
					baos.write(ch);
				}
	
				is.close();
				connection.close();
				baos.close();
	
				// The service answers in UTF-8, whatever the device's default charset.
				String fga = new String(baos.toByteArray(), "UTF-8");

				// The value ends at the first "\"," if one occurs anywhere in the reply, else at
				// "\"}": for {"text":"Hi"} no "\"," occurs, so the value is Hi.
				String text = FGAWidget.between(fga, "\"text\":\"", fga.indexOf("\",") > 0 ? "\"," : "\"}");
				widget.text = FGAWidget.unescape(text);
				System.out.println(widget.text);
				widget.updateFromFetcher();

				synchronized (widget.lock) {
					try {
						// At the default period this is 5 * 60 * 1000 = 300000 ms; setOptions
						// keeps the period at one minute or more.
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
	            // Any other exception ends the thread.
	            ex.printStackTrace();
	            break;
	        }
		}
	}

}
