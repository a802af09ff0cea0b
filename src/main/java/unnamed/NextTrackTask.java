/*
 * Advances to the next track, wrapping from the last one to index 0 (with 3 tracks, index 2 goes
 * to 0), then queues play code 0; with one track or none it queues pause code 2 instead.
 */
package unnamed;

final class NextTrackTask implements Repaintable {
    private final PlaylistPlayer owner;

    NextTrackTask(PlaylistPlayer owner) {
        this.owner = owner;
    }

    public final void run() {
        int size;
        if ((size = PlaylistPlayer.getPlaylist(owner).size()) > 1) {
            int currentIndex = PlaylistPlayer.getCurrentIndex(owner);
            PlaylistPlayer.selectTrack(owner, (currentIndex + 1) % size);
        }
        PlaylistPlayer.runCommand(owner, null, size > 1 ? 0 : 2, 0, 0);
    }
}
