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
        // An empty or malformed result leaves the track as it was and still releases the waiter.
        if ((data = WidgetOptions.asVector(result)) != null && !data.isEmpty() &&
                (responses = WidgetOptions.asHashtable(data.elementAt(0))) != null) {
            Audio.applyFields(this.audio, responses);
            if (this.play) {
                PlaylistPlayer.open(this.audio);
            } else {
                this.done.release();
            }
        } else {
            this.done.release();
        }
    }

    /** A failed or cancelled request brings no result; the waiter is released all the same. */
    public final void onDone(ApiRequest sender, boolean success) {
        this.done.release();
    }
}
