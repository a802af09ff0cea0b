/*
 * Runs a background loop that downloads the weather informer image for the widget's city and size,
 * stores it as the icon, asks for a redraw and then waits on the widget's lock for an hour.
 * setOptions notifies that lock, so new settings are fetched at once. An IOException or
 * SecurityException leads to a retry after five seconds, and any other exception ends the thread.
 */
package widgets.WeatherWidget;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Get the weather informer image from internet every hour
 */
final class ImageTask implements Runnable {
    private final WeatherWidget widget;
    
    /**
     * Create task based on parent being widget
     */
    ImageTask(WeatherWidget widget)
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
				// sizes[getSize()] supplies the dimension text, so a size of 1 puts 100x60 into
				// the address.
				c = (HttpConnection) Connector
						.open("http://rp5.ru/informer/" + WeatherWidget.sizes[widget.getSize()] + "x2.php?f=7&id=" + widget.getCityId() + "&lang=ru");
				is = c.openInputStream();
				try {
					// A decode failure is ignored, so the previous icon stays and the redraw below
					// still runs.
					widget.setIcon(Image.createImage(is));
				} catch (Exception e) {
				}
				try {
					is.close();
					c.close();
				} catch (Exception e) {
				}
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
					// 1000 * 60 * 60 = 3600000 ms, one hour between downloads.
					widget.getLock().wait(1000 * 60 * 60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
