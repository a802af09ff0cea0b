package widgets.WeatherWidget;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import miq.widgets.Widget;

/**
 * Shows a weather informer image from rp5.ru as its icon, reloaded hourly by an ImageTask thread.
 */
public class WeatherWidget extends Widget
{
	private final Object lock = new Object();
	private Image icon;
	private int cityId = 8667;
	private int size = 1;
	/**
	 * Index into this array is the size option and must be 0 to 3.
	 */
	static final String[] sizes = { "88x31", "100x60", "100x100", "120x60" };

	private volatile boolean running; 
	
	public WeatherWidget()
	{
		running = true;
	}
	
	public void startWidget() {
		ImageTask task = new ImageTask(this);
		new Thread(task).start();
	}

	public void destroyWidget() {
		running = false;
	}

	public int isDynamic() {
		return DYNAMIC_ICON;
	}

	public Image getIcon(String lang) {
		return icon;
	}

	public String getLabel(String lang) {
		return null;
	}

	public Hashtable getOptions() {
        Hashtable options = new Hashtable();
        options.put("city_id", new Integer(cityId));
        options.put("size", new Integer(size));
		return options;
	}
	
	public void setOptions(Hashtable options)
	{
	    // A missing key throws NullPointerException. The size is kept within the sizes array, so
	    // the image task can always build its address.
	    cityId = ((Integer)options.get("city_id")).intValue();
	    size = Math.max(0, Math.min(sizes.length - 1, ((Integer)options.get("size")).intValue()));
        // Wakes the image task so the new city and size are loaded without waiting the hour.
        synchronized(lock) {
            lock.notify();
        }
	}
	
	/**
	 * Does nothing, so an image refresh comes only from an options change or the hourly timer.
	 */
	public void widgetAction() {
	}

	public boolean uiElementSelected(Object attribute, int elementIndex) {
		return true;
	}

	public int getMenuFlags() {
		return MENU_OPTIONS;
	}

	boolean isRunning() {
		return running;
	}

	int getSize() {
		return size;
	}

	int getCityId() {
		return cityId;
	}

	void setIcon(Image icon) {
		this.icon = icon;
	}

	Object getLock() {
		return lock;
	}

	// Lets the background task reach the inherited network setup
	void prepareNetworkForTask() {
		super.prepareNetwork();
	}

	// Lets the background task trigger the inherited refresh
	void updateFromTask() {
		super.update();
	}

}
