/*
 * Runs registered PeriodicTasks on one thread that is started when the class loads. Every 100 ms
 * it ticks each task and asks ScreenCanvas for a repaint if any tick returned true. schedule and
 * cancel share the lock that the loop holds while ticking.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler extends Thread
{
	private final static Object lock=new Object();
	private static final TaskScheduler instance;
	private final Vector tasks=new Vector();
	static
	{
		instance=new TaskScheduler();
		instance.start();
	}
	public static void schedule(PeriodicTask task)
	{
		synchronized(lock)
		{
			if (instance.tasks.contains(task)) return;
			instance.tasks.addElement(task);
		}
	}
	public static void cancel(PeriodicTask task)
	{
		synchronized(lock)
		{
			instance.tasks.removeElement(task);
		}
	}
	public final void run()
	{
		PeriodicTask task;
		boolean doRepaint;
		for (;;)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException unused) {}

			doRepaint=false;
			
			synchronized (lock)
			{
				// Iterating from the end lets finished tasks be removed by index without skipping
				// the next one.
				for (int i=tasks.size()-1;i>=0;--i)
				{
					task=(PeriodicTask)tasks.elementAt(i);
					if (task.isDone()) tasks.removeElementAt(i);
					else doRepaint|=task.tick();
				}
			}
			
			if (doRepaint)
				ScreenCanvas.requestRepaint();
			
		}
	}
}
