/*
 * Downloads the calend.ru informer script on its own thread, collects the text of each entry in it
 * and sets the joined list as CalendWidget's label, then repeats about once an hour. Connect or
 * read failures are retried after five seconds, and destroyWidget ends the loop once the current
 * wait returns.
 */
package widgets.CalendWidget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

final class CalendFetcher implements Runnable {

	private final CalendWidget widget;

	CalendFetcher(CalendWidget widget) {
		this.widget = widget;
	}

	public final void run() {
		widget.prepareFetcherNetwork();
		while (widget.running) {
			ContentConnection connection = null;
			InputStream is = null;
			try {
	
	            connection = (ContentConnection) Connector.open("http://www.calend.ru/img/export/informer_new_3u.js");
	        	is = connection.openInputStream();
	
	            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	            int ch;
	            while ((ch = is.read()) >= 0) {
	                baos.write(ch);
	            }
	
	            is.close();
	            connection.close();
	            baos.close();
	
	            final String text = CalendWidget.decodeUtf8(baos.toByteArray());
	
	            int pos = 0;
	            final StringBuffer sb = new StringBuffer();
	            // Each match of the marker starts one entry, which runs to the next "</a>";
	            // setting pos to that end makes the next search start after the entry.
	            while ((pos = text.indexOf("class=\"+calendru_c+\" >", pos)) >= 0) {
	    			pos += "class=\"+calendru_c+\" >".length();
	    			int end = text.indexOf("</a>", pos);
	    			final String day = text.substring(pos, end);
	    			pos = end;
	    			// Entries are joined by a semicolon and a newline, so entries A and B give
	    			// "A;\nB"; with no entries the label becomes the empty string.
	    			if (sb.length() != 0) {
	    				sb.append(';').append('\n');
	    			}
	    			sb.append(day);
	            }
	            
				widget.text = sb.toString();
				widget.updateFromFetcher();

				synchronized (widget.lock) {
					try {
						// 60 * 60000 = 3600000 ms, one hour; no method of CalendWidget notifies
						// this lock, so the next round normally comes when the hour is up.
						widget.lock.wait(60*60000);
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
	            ex.printStackTrace();
	            break;
	        }
		}
	}

}
