package app;

import unnamed.Repaintable;

final class CheckTask implements Repaintable {
    CheckTask(MainScreen screen) {
    }

    public final void run() {
        SoundPlayer.clearBufferFiles();
    }
}
