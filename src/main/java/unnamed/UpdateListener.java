/*
 * A callback that takes the ScreenEntry that was updated.
 */
package unnamed;

public interface UpdateListener {
	void onUpdate(final ScreenEntry p0);
}
