/*
 * On each periodic run, scrolls the track-name text and refreshes the buffer, position and volume
 * gauges, then repaints.
 */
package unnamed;

final class PollTask extends PeriodicTask {
    private final PlaylistPlayer owner;

    PollTask(PlaylistPlayer owner, int initialDelay) {
        super(200);
        this.owner = owner;
    }

    protected final boolean execute() {
        PlaylistPlayer.getTimeField(owner).scroll();
        PlaylistPlayer.refreshProgress(owner);
        return false;
    }
}
