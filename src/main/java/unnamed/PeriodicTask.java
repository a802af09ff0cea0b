/*
 * Base for tasks that run at most once per period when polled through tick; the value returned by
 * execute says whether a redraw is needed.
 */
package unnamed;

public abstract class PeriodicTask
{
	private final int periodMillis;
	private long lastRunMillis;
	protected long elapsedMillis;
	public PeriodicTask(int periodMillis)
	{
		this.periodMillis=periodMillis;
		this.lastRunMillis=System.currentTimeMillis();
	}
	public final boolean tick()
	{
		final long now=System.currentTimeMillis();
		elapsedMillis+=(now-lastRunMillis);
		lastRunMillis=now;
		if (elapsedMillis<this.periodMillis) return false;
		
		final boolean redraw=execute();
		
		// Drops whole periods so the remainder carries over: with a period of 1000 and 2350
		// elapsed, 350 is left.
		if (elapsedMillis>=this.periodMillis)
			elapsedMillis-=(elapsedMillis / periodMillis) *periodMillis;
		return redraw;
	}
	protected abstract boolean execute();
	public boolean isDone()
	{
		return false;
	}
	public void reset() {}
}
