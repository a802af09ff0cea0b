/*
 * Carries one player command code with its source menu and two coordinates, so it can be posted to
 * a queue and handed to the player's handleCommand when the queue runs it.
 */
package unnamed;

final class DeferredCommand implements Repaintable {
    private final ScrollMenu screen;
    private final int kind;
    private final int arg1;
    private final int arg2;
    private final PlaylistPlayer owner;

    DeferredCommand(PlaylistPlayer owner, ScrollMenu screen, int kind, int arg1, int arg2) {
        this.owner = owner;
        this.screen = screen;
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public final void run() {
        PlaylistPlayer.runCommand(owner, screen, kind, arg1, arg2);
    }

}
