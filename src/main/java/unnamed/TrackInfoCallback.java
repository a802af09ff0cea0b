package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;

/**
 * Refills a track from the first element of the response, then plays it or releases the waiting
 * fetchInfo.
 */
final class TrackInfoCallback implements ResponseListener {

    private final Audio audio;
    private final boolean play;
    private final Signal done;

    TrackInfoCallback(Audio audio, boolean play, Signal done) {
        this.audio = audio;
        this.play = play;
        this.done = done;
    }

    public final void onResult(ApiRequest sender, Object result) {
        final Vector data;
        final Hashtable responses;
        // An empty vector makes elementAt(0) throw; a malformed result leaves the waiter blocked.
        if ((data = WidgetOptions.asVector(result)) != null &&
                (responses = WidgetOptions.asHashtable(data.elementAt(0))) != null) {
            Audio.applyFields(this.audio, responses);
            if (this.play) {
                PlaylistPlayer.open(this.audio);
            } else {
                this.done.release();
            }
        }
    }

    public final void onDone(ApiRequest sender, boolean success) {
    }
}
