package unnamed;

public abstract interface ScrollMenuListener
{
	/**
	 * Called after ScrollMenu has handled every key.
	 */
	public void onKey(ScrollMenu menu, int keyCode, int actionIndex, int state);

	/**
	 * byPointer carries ScrollMenu's save flag: true for pointer taps, false for key activation.
	 */
	public void onItemActivated(ScrollMenu menu, Component item, int index, boolean byPointer, int px, int py, int x0, int y0);

	public void onItemSelected(ScrollMenu menu, Component item, int px, int py);
}
