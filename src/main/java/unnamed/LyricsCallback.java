/*
 * Receives lyrics text and stores it on the track. Depending on the send flag, it then shows the
 * text in a dialog or opens an info form that carries the original callback.
 */
package unnamed;

import java.util.Hashtable;

import app.WidgetOptions;

final class LyricsCallback implements ResponseListener {

    private final Audio audio;
    private final boolean send;
    private final ResponseListener callback;

    LyricsCallback(Audio audio, boolean send, ResponseListener callback) {
        this.audio = audio;
        this.send = send;
        this.callback = callback;
    }

    public final void onResult(ApiRequest sender, Object result) {
        final Hashtable data;
        // A result that is not a table is ignored, and onDone does nothing, so a failed request
        // shows nothing.
        if ((data = WidgetOptions.asHashtable(result)) != null) {
            Audio.setLyrics(this.audio, (String) data.get("text"));
            if (this.send) {
                DisplayManager.show(new Dialog(Audio.readLyrics(this.audio), 25));
            } else {
                final InfoForm screen;
                (screen = new InfoForm(this.audio)).setValue(this.callback);
                screen.show();
            }
        }
    }

    public final void onDone(ApiRequest sender, boolean success) {
    }
}
