/*
 * When run on the task thread, it calls SoundPlayer.clearBufferFiles.
 */
package app;

import unnamed.Repaintable;

final class ClearBuffersTask implements Repaintable {
    ClearBuffersTask(SettingsScreen screen) {
    }

    public final void run() {
        SoundPlayer.clearBufferFiles();
    }
}
