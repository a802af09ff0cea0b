/*
 * Models one audio track that can be built from a response table or from a binary record, written
 * back to a stream, shown as a row, and acted on through a pop-up menu. Menu codes set in onAction
 * come back through onItemActivated, which plays the track, shows lyrics, adds the track or starts
 * an attachment upload. Lyrics and the stream URL are fetched only when needed, and LyricsCallback
 * and TrackInfoCallback write them into the track through the package-level static accessors at
 * the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.WidgetOptions;

public final class Audio implements ScrollMenuListener {
    
    /**
     * Fills the array back to front; null input gives null and an empty vector gives an empty
     * array.
     */
    public static Audio[] toArray(Vector trackData) {
        if (trackData != null) {
            final Audio[] tracks = new Audio[trackData.size()];
            for (int i = tracks.length - 1; i >= 0; --i) {
                tracks[i] = new Audio((Hashtable) trackData.elementAt(i));
            }
            return tracks;
        }
        return null;
    }
    
    private int aid;
    private int ownerId;
    private String artist;
    private String title;
    private int duration;
    private String url;
    private int lyricsId;
    private String lyrics;
    private int albumId;
    
    public Audio(Hashtable fields) {
        parseFields(fields);
    }
    
    /**
     * Reads fields in exactly the order write emits them; url and lyrics are not stored, so a
     * restored track has neither until they are fetched.
     */
    public Audio(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        this.aid = in.readInt();
        this.ownerId = in.readInt();
        this.artist = in.readUTF();
        this.title = in.readUTF();
        this.duration = in.readInt();
        this.lyricsId = in.readInt();
        this.albumId = in.readInt();
        WidgetOptions.closeQuietly(in);
    }
    
    private void parseFields(Hashtable fields) {
        this.aid = WidgetOptions.toInt(fields.get("aid"), 0);
        this.ownerId = WidgetOptions.toInt(fields.get("owner_id"), 0);
        String artist;
        // Tables that use performer instead of artist still fill the artist field.
        if ((artist = (String) fields.get("artist")) == null) {
            artist = (String) fields.get("performer");
        }
        this.artist = artist;
        this.title = (String) fields.get("title");
        this.duration = WidgetOptions.toInt(fields.get("duration"), 0);
        this.url = (String) fields.get("url");
        // A missing lyrics id becomes -1, which onAction treats as no lyrics available.
        this.lyricsId = WidgetOptions.toInt(fields.get("lyrics_id"), -1);
        this.albumId = WidgetOptions.toInt(fields.get("album"), 0);
    }

    /**
     * Equality and hash both depend only on the track id, so two copies of the same track match in
     * collections.
     */
    public final int hashCode() {
        return 259 + this.aid;
    }

    public final boolean equals(Object other) {
        if (other instanceof Audio) {
            return this.aid == ((Audio) other).aid;
        }
        return super.equals(other);
    }

    /**
     * artist and title must be non-null here, since DataOutputStream.writeUTF rejects null.
     */
    public final void write(OutputStream stream) throws IOException {
        final DataOutputStream out;
        (out = new DataOutputStream(stream)).writeInt(this.aid);
        out.writeInt(this.ownerId);
        out.writeUTF(this.artist);
        out.writeUTF(this.title);
        out.writeInt(this.duration);
        out.writeInt(this.lyricsId);
        out.writeInt(this.albumId);
        WidgetOptions.closeQuietly(out);
    }
    
    public final String getUrl() {
        return this.url;
    }
    
    public final int getId() {
        return this.aid;
    }
    
    public final int getOwnerId() {
        return this.ownerId;
    }
    
    public final String getArtist() {
        return this.artist;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    /**
     * For a 185-second track this gives minutes 185/60 = 3 and seconds 185 % 60 = 5, the latter
     * formatted by twoDigits, then a space, the artist, a spaced dash and the title.
     */
    public final String getDisplayName() {
        return new StringBuffer().append('[').append(this.duration/60).append(':').
                append(WidgetOptions.twoDigits((long) (this.duration % 60))).append(']')
                .append(' ').append(this.artist).append(' ').append('-')
                .append(' ').append(this.title).toString();
    }
    
    public final int getDuration() {
        return this.duration;
    }

    public final String getLyrics() {
        return this.lyrics;
    }
    
    public final Component createView(int width) {
        final TextFlow flow;
        (flow = new TextFlow(width)).addElement(Icons.mainIcon.getTile(5));
        flow.addText(getDisplayName(), 513, 2);
        flow.setValue(this);
        return flow;
    }
    
    /**
     * The codes 0 to 4 passed as last arguments match the cases in onItemActivated.
     */
    public final void onAction(int x, int y) {
        final Dialog dialog;
        (dialog = new Dialog(x, y)).addLabel(Icons.miscIcon.getTile(24),
                Localization.getString(99), 0);
        if (this.lyricsId >= 0) {
            dialog.addLabel(Icons.miscIcon.getTile(25), Localization.getString(100), 1);
        }
        // The add option is left out when getSessionState() equals the track's owner id.
        if (Mystiq.getVK().getSessionState() != ownerId) {
            dialog.addLabel(Icons.miscIcon.getTile(9), Localization.getString(66), 2);
        }
        dialog.addLabel(Icons.mainIcon.getTile(1), Localization.getString(123), 3);
        dialog.addLabel(Icons.messIcon.getTile(1), Localization.getString(139), 4);
        dialog.setListener(this);
        DisplayManager.show(dialog);
    }

    public final void onItemActivated(ScrollMenu menu, Component item, int index, boolean fromTouch, int param, int x, int y, int h) {
        if (!(item instanceof CountItem)) {
            return;
        }
        final int action = ((CountItem) item).getCounter();
        switch (action) {
            case 0:
                fetchInfo(true);
                break;
            case 1:
                // Cached lyrics show at once; otherwise they are fetched with show set, so
                // LyricsCallback opens the same dialog when they arrive.
                if (this.lyrics == null) {
                    fetchLyricsWith(true, null);
                } else {
                    DisplayManager.show(new Dialog(this.lyrics, 25));
                }
                break;
            case 2: {
                DisplayManager.dismiss(menu);
                Mystiq.getVK().addAudio(this.aid, this.ownerId);
                break;
            }
            case 3:
            case 4:
                // Code 4 passes true to the uploader and code 3 passes false; both wrap the track
                // as an audio attachment.
                new AttachmentUploader(new Attachment(this), action == 4).show();
                break;
        }
    }
    
    public final void onKey(ScrollMenu menu, int keyCode, int action, int modifiers) {
    }

    private void fetchLyricsWith(boolean show, ResponseListener callback) {
        final LyricsCallback listener = new LyricsCallback(this, show, callback);
        Mystiq.getVK().getLyrics(listener, this.lyricsId);
    }
    
    /**
     * Cached lyrics open the info form straight away; otherwise LyricsCallback opens it once the
     * text arrives, carrying the same callback.
     */
    public final void fetchLyrics(ResponseListener callback) {
        if (this.lyrics == null) {
            fetchLyricsWith(false, callback);
        } else {
            final InfoForm screen;
            (screen = new InfoForm(this)).setValue(callback);
            screen.show();
        }
    }
    
    /**
     * Without a URL the track details are requested first; with play false the caller blocks on
     * the signal until the callback fills the fields, and with a URL but play false nothing
     * happens.
     */
    public final void fetchInfo(boolean play) {
        final Signal done;
        final TrackInfoCallback listener =
                new TrackInfoCallback(this, play, done = new Signal());
        if (this.url == null) {
            Mystiq.getVK().getAudio(listener, String.valueOf(this.aid), this.ownerId, 0);
            if (!play) {
                // The callback raises the signal on any outcome, with or without usable data.
                done.await();
            }
        } else if (play){
            PlaylistPlayer.open(this);
        }
    }

    public final void onItemSelected(ScrollMenu menu, Component item, int index, int param) {
    }

    /**
     * Package-level accessors let the callback classes read and set private state; setLyrics
     * returns the value it stored.
     */
    static String readLyrics(Audio audio) {
        return audio.lyrics;
    }

    static String setLyrics(Audio audio, String lyrics) {
        audio.lyrics = lyrics;
        return lyrics;
    }

    static void applyFields(Audio audio, Hashtable fields) {
        audio.parseFields(fields);
    }
}
