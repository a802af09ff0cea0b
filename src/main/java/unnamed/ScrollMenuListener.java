package unnamed;

public abstract interface ScrollMenuListener
{
	/**
	 * Called after ScrollMenu has handled every key.
	 */
	public void onKey(ScrollMenu menu, int keyCode, int actionIndex, int state);

	/**
	 * action carries ScrollMenu's save flag: true for pointer taps, false for key activation.
	 */
	public void onItemActivated(ScrollMenu menu, Widget2 item, int index, boolean action, int px, int py, int x0, int y0);

	public void onItemSelected(ScrollMenu menu, Widget2 item, int px, int py);
}
