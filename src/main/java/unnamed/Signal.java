package unnamed;

/**
 * Lets one thread wait until another releases it. A release that comes first is kept, and each
 * wait that returns takes it back.
 */
public final class Signal {
	private boolean released;

	public synchronized void release() {
		released = true;
		notifyAll();
	}

	public synchronized void await() {
		// The flag is rechecked after every wakeup, so await returns only once release() has been
		// called.
		while (!released) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		// Each await consumes the release, so the next await blocks until another release().
		released = false;
	}

	/** Waits at most ms milliseconds. */
	public synchronized void waitFor(long ms) {
		if (!released) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
			}
		}
		// The flag is cleared whether the wait ended by release or by timeout.
		released = false;
	}
}
