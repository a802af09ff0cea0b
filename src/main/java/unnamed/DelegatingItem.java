/*
 * Forwards every size, paint, title, offset and self query to a swappable delegate Component. A
 * null delegate is replaced by the shared DotIndicator placeholder, and listeners hear only of
 * real changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DelegatingItem extends Component
{
	/**
	 * Never null after construction, because setDelegate swaps null for the placeholder.
	 */
	private volatile Component delegate;
	
	public DelegatingItem()
	{
		// Starting with the placeholder keeps the forwarding methods free of null checks.
		setDelegate((Component)null);
	}

	public final void setDelegate(Component item)
	{
		if(item == null)
			item = DotIndicator.INSTANCE;
		// Reference comparison, so setting the same item again sends no notification.
		if(delegate != item)
		{
			delegate = item;
			notifyListeners();
		}
	}
	
	protected final String getOwnTitle()
	{
		return delegate.getOwnTitle();
	}

	public final int getWidth()
	{
		return delegate.getWidth();
	}

	public final int getHeight()
	{
		return delegate.getHeight();
	}

	public final void paint(Graphics g, int x, int y, int bottom)
	{
		delegate.paint(g, x, y, bottom);
	}

	public final void onStateChange(int maxWidth)
	{
		delegate.onStateChange(maxWidth);
	}

	public final int getOffset()
	{
		return delegate.getOffset();
	}

	public final Component getSelf()
	{
		return delegate.getSelf();
	}
}
