/*
 * Answers the add-track confirmation dialog: OPTIONS appends the track to the running player's
 * playlist, where a track already present is not added twice; any command closes the dialog.
 */
package unnamed;

final class AddTrackListener implements PanelCommandListener {
    private final PlaylistPlayer player;
    private final Audio track;

    AddTrackListener(PlaylistPlayer player, Audio track) {
        this.player = player;
        this.track = track;
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        if (command == PanelCommand.OPTIONS) {
            PlaylistPlayer.addTrackTo(player, track);
        }
        DisplayManager.dismiss(panel);
    }

}
