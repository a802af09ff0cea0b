/*
 * After playback starts, rebuilds the playlist rows so the current track's icon updates.
 */
package unnamed;

final class StartedTask implements Repaintable {
    private final PlaylistPlayer owner;

    StartedTask(PlaylistPlayer owner) {
        this.owner = owner;
    }

    public final void run() {
        PlaylistPlayer.refreshList(owner);
    }
}
