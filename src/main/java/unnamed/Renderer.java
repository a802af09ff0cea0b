package unnamed;

import java.util.Vector;

/**
 * Worker thread that runs its queued tasks one at a time, in order.
 */
public final class Renderer extends Thread {
	private final Vector tasks = new Vector();

	public Renderer() {
		// The thread starts as soon as the Renderer is built.
		start();
	}

	public void post(Repaintable task) {
		post(task, false);
	}

	/** An urgent task goes ahead of every waiting one. */
	public void post(Repaintable task, boolean urgent) {
		synchronized (tasks) {
			if (urgent) {
				// Urgent tasks jump the queue, so of several urgent ones the last one posted runs
				// first.
				tasks.insertElementAt(task, 0);
			} else {
				tasks.addElement(task);
			}
			tasks.notify();
		}
	}

	/** Drops the waiting tasks. */
	public void clear() {
		synchronized (tasks) {
			// A task that is already running is not stopped.
			tasks.removeAllElements();
		}
	}

	public void run() {
		for (;;) {
			final Repaintable task;
			synchronized (tasks) {
				while (tasks.isEmpty()) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
					}
				}
				task = (Repaintable) tasks.elementAt(0);
				tasks.removeElementAt(0);
			}
			// A failing task must not stop the queue.
			try {
				task.run();
			} catch (Throwable t) {
				Log.write(t.toString());
			}
		}
	}
}
