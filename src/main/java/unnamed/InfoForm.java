/*
 * Edits a track's artist, title and lyrics in a grouped form whose fields start from the track's
 * current values. Command CLEAR sends all three texts, with the track and owner ids, through
 * editAudio, and reports to the ResponseListener that the caller stored as this holder's value.
 * The form closes on any command.
 */
package unnamed;

import app.Localization;
import app.Mystiq;
import app.ObjectHolder;

public final class InfoForm extends ObjectHolder implements PanelCommandListener {
    private final Audio track;

    private final GroupedItemList form;
    private final TextFieldEntry artistItem;
    private final TextFieldEntry titleItem;
    private final TextFieldEntry lyricsItem;

    public InfoForm(Audio track) {
        this.track = track;

        this.form = new GroupedItemList(null);
        form.setCommand(PanelCommand.CLEAR, 1);
        form.setCommand(PanelCommand.DELETE, 3);
        form.setCommandListener(this);

        artistItem = new TextFieldEntry(Localization.getString(137),
                track.getArtist(), 1024, 0);
        titleItem = new TextFieldEntry(Localization.getString(129),
                track.getTitle(), 1024, 0);
        // Lyrics allow up to 4096 characters, while the artist and title fields allow 1024.
        lyricsItem = new TextFieldEntry(Localization.getString(130),
                track.getLyrics(), 4096, 0);

        form.addGroup(artistItem);
        form.addGroup(titleItem);
        form.addGroup(lyricsItem);
    }

    public final void show() {
        DisplayManager.show(form);
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        // The form is dismissed first, so DELETE and any other command close it without saving.
        DisplayManager.dismiss(form);

        if (PanelCommand.CLEAR == command) {
            Mystiq.getVK().editAudio((ResponseListener) getValue(),
                    track.getId(), track.getOwnerId(),
                    artistItem.getText(), titleItem.getText(), lyricsItem.getText());
        }
    }
}
