/*
 * A callback that ScreenEntry.notifyChanged calls with the entry and its flag.
 */
package unnamed;

public interface StateListener {
	void onStateChanged(final ScreenEntry p0, final boolean p1);
}
