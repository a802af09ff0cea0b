/*
 * Runs player code 3, which pauses and closes the player, stops polling and unregisters the panel.
 */
package unnamed;

final class StopTask implements Repaintable {
    private final PlaylistPlayer owner;

    StopTask(PlaylistPlayer owner) {
        this.owner = owner;
    }

    public final void run() {
        PlaylistPlayer.runCommand(owner, null, 3, 0, 0);
    }
}
