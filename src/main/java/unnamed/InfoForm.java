package unnamed;

import app.Localization;
import app.Mystiq;
import app.ObjectHolder;

/**
 * Edit form for one track's artist, title and lyrics, saved on the CLEAR command.
 */
public final class InfoForm extends ObjectHolder implements CommandListener2 {
    private final Audio track;

    private final GroupedItemList form;
    private final TextField2 artistItem;
    private final TextField2 titleItem;
    private final TextField2 lyricsItem;

    public InfoForm(Audio track) {
        this.track = track;

        this.form = new GroupedItemList(null);
        form.setCommand(Command2.CLEAR, 1);
        form.setCommand(Command2.DELETE, 3);
        form.setCommandListener(this);

        artistItem = new TextField2(Localization.getString(137),
                track.getArtist(), 1024, 0);
        titleItem = new TextField2(Localization.getString(129),
                track.getTitle(), 1024, 0);
        lyricsItem = new TextField2(Localization.getString(130),
                track.getLyrics(), 4096, 0);

        form.addGroup(artistItem);
        form.addGroup(titleItem);
        form.addGroup(lyricsItem);
    }

    public final void show() {
        DisplayManager.show(form);
    }

    public final void onCommand(BasePanel panel, Command2 command) {
        // The form is dismissed for every command; only CLEAR saves.
        DisplayManager.dismiss(form);

        if (Command2.CLEAR == command) {
            // getValue() must hold a ResponseListener, or the cast fails before the save is sent.
            Mystiq.getVK().editAudio((ResponseListener) getValue(),
                    track.getId(), track.getOwnerId(),
                    artistItem.getText(), titleItem.getText(), lyricsItem.getText());
        }
    }
}
