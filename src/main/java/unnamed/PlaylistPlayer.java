/*
 * Runs the audio player as one panel that lists a stored playlist, plays one track at a time
 * through a SoundPlayer, and paints the track name, volume, progress and size above the list. The
 * playlist is saved after each edit and read back when the panel is built. Control codes from the
 * control pane, the options dialog and pointer taps all end in handleCommand, either at once or
 * queued as DeferredCommand on taskQueue; player events queue NextTrackTask and StartedTask there
 * too. PollTask refreshes the gauges, and the panel registers itself so that open reuses it until
 * code 3 unregisters it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.FileBrowser;
import app.Icons;
import app.Localization;
import app.MainMenu;
import app.Mystiq;
import app.PathListener;
import app.SoundPlayer;
import app.SoundEventListener;
import app.WidgetOptions;

public final class PlaylistPlayer extends ScrollMenu implements ScrollMenuListener, PanelCommandListener, SoundEventListener, PathListener {
    private final ProgressBar progressGauge;
    private final ProgressBar volumeGauge;
    /**
     * Shared by the control pane and pointer taps: counter 1 means playing and shows the pause
     * icon, 0 means paused, so the counter decides whether a toggle posts code 1 or code 0.
     */
    private final CountItem playToggle;
    /**
     * Ordered tracks, stored under the key playlist; currentIndex points into this list and must
     * be moved whenever rows before it are removed.
     */
    private final Vector playlist;
    /**
     * Runs queued commands and player-event tasks in the order they are posted; code 3 clears it
     * so nothing still queued runs after shutdown.
     */
    private final Renderer taskQueue;
    /**
     * Guards player, playlist and currentIndex across handleCommand, switchTrack and playlist
     * edits; rebuildList synchronizes on the panel itself instead.
     */
    private final Object lock = new Object();
    private final PeriodicTask pollTask;

    private SoundPlayer player;
    private ScrollingText timeField;
    private TextFlow sizeField;
    /**
     * Track length taken from the track metadata, used as the divisor for the progress marker; a
     * value of 0 leaves the marker unchanged.
     */
    private int duration;
    /**
     * Index of the loaded track; it starts at -1 so the constructor's switchTrack call always
     * loads a track.
     */
    private int currentIndex;

    private PlaylistPlayer(Audio track) {
        // updateProgress repaints whatever panel getParent returns, so the panel starts as its own
        // repaint target until getPanelHeight switches it.
        setParent(this);
        this.playlist = new Vector();
        this.currentIndex = -1;

        playToggle = new CountItem(Icons.plIcon.getTile(0), null, 0);
        progressGauge = new ProgressBar(getWidth(), 5);
        volumeGauge = new ProgressBar(getWidth(), 5);

        setCommand(PanelCommand.ABORT, 1);
        setCommand(PanelCommand.FORWARD, 3);
        setCommand(PanelCommand.BACK, 2);
        setListener(this);
        setCommandListener(this);

        ByteArrayInputStream bin = null;
        try {
            bin = new ByteArrayInputStream(Storage.read("playlist"));
            while (true) { // read entries until the stream runs out
                playlist.addElement(new Audio(bin));
            }
        } catch (Exception ioe) {
            // end of the stored playlist
        } finally {
            WidgetOptions.closeQuietly(bin);
        }

        // append
        switchTrack(track == null ? 0 : addTrack(track));
        rebuildList();
        // Selection follows the playing track, set by the switchTrack call above.
        setSelectedIndex(currentIndex, true);

        taskQueue = new Renderer();
        // The poll task is cancelled only by shutdown code 3.
        pollTask = new PollTask(this, 200);
        TaskScheduler.schedule(pollTask);
    }

    private int addTrack(Audio track) {
        // A track that Vector.contains already finds keeps its old position and causes no save;
        // the returned index is that of the existing entry.
        if (!playlist.contains(track)) {
            playlist.addElement(track);
            savePlaylist();
        }
        return playlist.indexOf(track);
    }

    /**
     * Writes every entry back to back into one byte record, the format the constructor reads until
     * it fails; any error here is swallowed.
     */
    private void savePlaylist() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int size = playlist.size();
            for (int i = 0; i < size; i++) {
                ((Audio) playlist.elementAt(i)).write(bos);
            }
            WidgetOptions.closeQuietly(bos);
            Storage.write("playlist", bos.toByteArray());
        } catch (Exception e) {
        }
    }

    public final void onPlayerStatus(String msg) {
    }

    public final int getPanelHeight(BasePanel panel) {
        // The panel being measured becomes the repaint target used by updateProgress.
        setParent(panel);
        // Height grows by each gauge or text block shown, plus a one-pixel gap for each; the
        // volume gauge and size text appear only on this panel.
        int h = panel.getPreferredHeight() + progressGauge.getHeight();
        if (panel == this) {
            h += 1 + volumeGauge.getHeight();
            if (sizeField != null) {
                h += 1 + sizeField.getHeight();
            }
        }
        if (timeField != null) {
            h += 1 + timeField.getHeight();
        }
        return h + 1;
    }

    /**
     * Draws the time text, then the volume gauge (own panel only), the progress gauge and the size
     * text (own panel only), with a one-pixel gap after each, matching the height getPanelHeight
     * reserves.
     */
    public final void paintDelegated(Graphics g, int arg, BasePanel panel) {
        panel.paintTitleBar(g, arg);
        int w = arg - 1;

        int y = panel.getPreferredHeight();
        if (timeField != null) {
            timeField.paint(g, 0, y, w);
            y += timeField.getHeight() + 1;
        }

        if (panel == this) { // show volume only within playlist
            volumeGauge.paint(g, 0, y, w);
            y += volumeGauge.getHeight() + 1;
        }

        progressGauge.paint(g, 0, y, w);
        if (sizeField != null && panel == this) {
            y += progressGauge.getHeight() + 1;
            sizeField.paint(g, 0, y, w);
        }
    }

    public final void onPointerEvent(PointerEvent event, boolean pressed, BasePanel eventPanel) {
        // Taps on the title area go to normal list handling; any tap below it toggles playback
        // through the queue.
        if (event.y <= eventPanel.getPreferredHeight()) {
            super.onPointerEvent(event, pressed, eventPanel);
        } else {
            postCommand(null, playToggle.getCounter() == 1 ? 1 : 0, 0, 0);
        }
    }

    public final void showMain() {
        rebuildList();
        DisplayManager.show(this);
        // Registering as host and player panel lets open find this instance again; code 3 clears
        // both registrations.
        BasePanel.setHost(this);
        MainMenu.setPlayerPanel(this);
    }

    private void handleCommand(ScrollMenu source, int code, int x, int y) {
        Dialog progress;
        // Only codes 0 to 3 show a progress dialog; for the other codes null is shown and later
        // dismissed.
        DisplayManager.show(progress = code != 0 && code != 2 && code != 1 && code != 3 ?
                null : Dialog.createDefault());

        synchronized (lock) {
            switch (code) {
            case 0: {
                // Code 0 starts playback, and the toggle flips to the pause state only if the
                // player then reports playing.
                player.play();
                if (player.isPlaying()) {
                    playToggle.setIcon(Icons.plIcon.getTile(1));
                    playToggle.setCounter(1);
                }

                // fetch player properties
                int size = player.getTotalLength();

                sizeField = new TextFlow(getWidth(), 8);
                // A negative total length is shown as a placeholder instead of a size.
                sizeField.addText(size >= 0 ? WidgetOptions.formatSize(size) : "? MB",
                        513, 5);

                // Passing null re-wraps the text fields to this panel's own width.
                onPanelChanged(null);
                rebuildList();
                break;
            }
            case 1:
            case 2:
                // Code 1 (the toggle) and 2 both pause and reset the toggle to counter 0.
                player.pause();
                playToggle.setIcon(Icons.plIcon.getTile(0));
                playToggle.setCounter(0);
                rebuildList();
                break;

            case 3:
            case 4: {
                if (source != null) {
                    // The source's value is the pane the options dialog was opened from, set by
                    // code 8, so both that pane and the dialog close.
                    DisplayManager.dismiss(source.getValue());
                    DisplayManager.dismiss(source);
                }
                // Code 3 shuts the player down fully; code 4 only closes the panel and leaves the
                // player, polling and registrations in place.
                if (code == 3) {
                    taskQueue.clear();
                    player.pause();
                    player.close();

                    TaskScheduler.cancel(pollTask);
                    SoundPlayer.clearBufferFiles();

                    BasePanel.setHost(null);
                    MainMenu.setPlayerPanel(null);
                }
                DisplayManager.dismiss(this);
                break;
            }
            case 5: // export current track to storage
                if (source != null) {
                    DisplayManager.dismiss(source);
                }

                String url; // do early check before browser show
                // The path is checked before the browser opens; the browser later calls
                // onPathSelected with the chosen directory.
                if ((url = player.getPath()) == null) {
                    DisplayManager.showAlert(Localization.getString(91));
                    break;
                }

                FileBrowser browser = new FileBrowser(0, this);
                browser.show();
                break;

            case 6:
            case 7:
                // Code 6 raises the volume, code 7 lowers it.
                player.adjustVolume(code == 6);

                updateProgress();
                break;

            case 8: // options
                // show additional controls
                Dialog menu = new Dialog(x, y);
                menu.addLabel(Icons.plIcon.getTile(4), null, 4);
                menu.addLabel(Icons.plIcon.getTile(5), null, 5);
                menu.addLabel(Icons.plIcon.getTile(9), null, 9);
                menu.addLabel(Icons.plIcon.getTile(3), null, 3);
                menu.setListener(this);
                menu.setValue(source);
                DisplayManager.show(menu);
                break;

            case 9:
                Mystiq.platformRequestEx(player.getUrl());
                break;
            }
        }

        DisplayManager.dismiss(progress);
    }

    private synchronized void rebuildList() {
        suspend();
        // The rows are cleared and refilled, and the previous selection index is restored once
        // they are rebuilt.
        int focus = getSelectedIndex();
        clear();

        // list
        int ps = playlist.size();
        int fill = getPreferredWidth();
        boolean active = player.isPlaying();
        boolean playing = playToggle.getCounter() == 1;
        for (int i = 0; i < ps; i++) {
            TextFlow tf = new TextFlow(fill);
            int icon = 0;
            // The current row gets icon 1 if the toggle says playing and icon 2 if not, in both
            // cases only while the player reports playing; every other row gets icon 0.
            if (active && currentIndex == i) {
                icon = (playing ? 1 : 2);
            }
            tf.addElement(Icons.pllIcon.getTile(icon));
            tf.addText(((Audio) playlist.elementAt(i)).getDisplayName());
            addItem(tf);
        }
        setSelectedIndex(focus, true);
        resume();
    }

    public final void onItemActivated(ScrollMenu source, Component item, int index, boolean ptr, int px, int py, int pw, int ph) {
        if (source == this) {
            // Activating the current row toggles playback inside switchTrack; a different row
            // also posts command 0 once the new track loads.
            boolean next = index != currentIndex;
            switchTrack(index);
            if (next) {
                postCommand(null, 0, px, py);
            }
        } else {
            CountItem counter = (CountItem) item;
            int command = counter.getCounter();
            // Queued codes run through taskQueue in post order, together with the player-event
            // tasks; all other codes, such as options, export or shutdown, run right away.
            switch (command) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 6:
                postCommand(source, command, px, py);
                break;

            default:
                handleCommand(source, command, px, py);
            }
        }
    }

    private void postCommand(ScrollMenu source, int command, int x, int y) {
        DeferredCommand cmd = new DeferredCommand(this, source, command, x, y);
        taskQueue.post(cmd);
    }

    public final void onKey(ScrollMenu menu, int dir, int key, int type) {
        // Only dialogs and panes opened from the player react to keys here; key -4 on a type 0
        // event closes them.
        if (menu != this && type == 0) {
            if (key == -4) {
                DisplayManager.dismiss(menu);
            }
        }
    }

    private void switchTrack(int index) {
        synchronized (lock) {
            // Selecting the loaded index again never reloads the track; it only toggles playback,
            // and only when a player exists.
            if (index == currentIndex) {
                if (player != null) {
                    // same track selected again: toggle playback
                    postCommand(null, playToggle.getCounter() == 1 ? 1 : 0, 0, 0);
                }
                return;
            }

            if (player != null) {
                // The old track is paused through code 2, which also resets the toggle, and then
                // its player is closed and replaced.
                handleCommand(null, 2, 0, 0);
                player.close();
            }

            currentIndex = index;
            loadTrack();
        }
    }

    private void loadTrack() {
        // Requires currentIndex to be a valid playlist index; each caller sets it before this
        // call.
        Audio track = (Audio) playlist.elementAt(currentIndex);
        duration = track.getDuration();
        track.fetchInfo(false);

        // Each load creates a new SoundPlayer with this panel registered for its endOfMedia and
        // started events.
        player = new SoundPlayer(track.getUrl());
        player.addListener(this);

        suspend();
        // The title text is rebuilt between suspend and resume, in the same way rebuildList
        // rebuilds the rows.
        timeField = new ScrollingText(track.getDisplayName(),
                FontCache.getFont(513), 5, getWidth());
        resume();
        updateProgress();
    }

    private void updateProgress() {
        // The background shows buffering and the marker shows the playback share as a percentage:
        // position 30 with duration 120 gives 100*30/120 = 25. A zero duration skips the marker,
        // avoiding a division by zero, and the panel getPanelHeight last measured is repainted.
        progressGauge.setBackground(player.getBufferPercent());
        if (duration != 0) {
            progressGauge.setMarker(100 * player.getPosition() / duration);
        }
        volumeGauge.setBackground(player.getVolume());

        ((BasePanel) getParent()).requestRepaint();
    }

    public final void onEvent(String event) {
        // Player events are only queued here, so a track change or a list rebuild runs on
        // taskQueue in order with the queued commands.
        if ("endOfMedia".equals(event)) {
            NextTrackTask next = new NextTrackTask(this);
            taskQueue.post(next);
        } else if ("started".equals(event)) {
            StartedTask update = new StartedTask(this);
            taskQueue.post(update);
        }
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        // Answers from dialogs this panel opened land here; OPTIONS from the FORWARD confirmation
        // empties the whole playlist and queues shutdown code 3.
        if (panel != this) {
            DisplayManager.dismiss(panel);
            if (PanelCommand.OPTIONS == command) { // empty playlist
                synchronized (lock) {
                    playlist.removeAllElements();
                    savePlaylist();
                    postCommand(null, 3, 0, 0);
                }
            }
            return;
        }

        if (command == PanelCommand.FORWARD) {
            DisplayManager.show(new Dialog(Localization.getStringWithChar(
                    64, '?'), this));
        } else if (command == PanelCommand.ABORT) { // remove the selected track
            synchronized (lock) {
                // Removing the only track empties the playlist and shuts the player down, because
                // no track is left to load.
                if (playlist.size() == 1) {
                    playlist.removeAllElements();
                    savePlaylist();
                    postCommand(null, 3, 0, 0);
                } else {
                    int selected = getSelectedIndex();
                    playlist.removeElementAt(selected);
                    int newSize = playlist.size();
                    savePlaylist();

                    // Example with three tracks, playing index 2: removing index 2 switches to
                    // index 1, while removing index 0 keeps the same track playing as index 1.
                    if (currentIndex >= newSize) {
                        if (selected == currentIndex) {
                            switchTrack(newSize - 1);
                        } else {
                            // the playing last track moved up one place and goes on playing
                            currentIndex = newSize - 1;
                            rebuildList();
                        }
                    } else {
                        // Removing the playing track pauses and closes it and loads the track that
                        // moved into its slot; removing another one keeps the current track playing.
                        if (selected == currentIndex && player != null) {
                            handleCommand(null, 2, 0, 0);
                            player.close();
                            loadTrack();
                        } else {
                            // Example: playing index 2 of 4, removing index 0 moves the playing
                            // track to index 1.
                            if (selected < currentIndex) {
                                currentIndex--;
                            }
                            rebuildList();
                        }
                    }
                }
            }
        } else { // player controls
            if (PanelCommand.BACK != command) {
                return;
            }
            // Each pane item's counter is its control code: 8 options, the toggle (0 or 1), 2
            // pause, 7 volume down and 6 volume up; the toggle starts selected.
            ScrollPane panes = new ScrollPane(new Component[] {
                new CountItem(Icons.plIcon.getTile(8), null, 8),
                playToggle,
                new CountItem(Icons.plIcon.getTile(2), null, 2),
                new CountItem(Icons.plIcon.getTile(7), null, 7),
                new CountItem(Icons.plIcon.getTile(6), null, 6),
            });
            panes.setListener(this);
            panes.setSelectedIndex(1, true);
            DisplayManager.show(panes);
        }
    }

    /**
     * The export runs as an ExportTask on the file browser's queue, and that task dismisses this
     * progress dialog when it is done.
     */
    public final void onPathSelected(String path) {
        Dialog progress;
        DisplayManager.show(progress = Dialog.createDefault());

        ExportTask task = new ExportTask(this, path, progress);
        FileBrowser.getQueue().post(task);
    }

    public final void onPanelChanged(BasePanel panel) {
        int w = panel == null ? getWidth() : panel.getWidth();
        if (timeField != null) {
            timeField.onStateChange(w);
        }
        if (sizeField != null) {
            sizeField.onStateChange(w);
        }

        volumeGauge.onStateChange(w);
        progressGauge.onStateChange(w);

        // Only a change to a panel other than this one invalidates the list.
        if (panel != this) {
            invalidate();
        }
    }

    public final void stopPlayback() {
        // Queues shutdown code 3 as a StopTask instead of running it in this call.
        StopTask task = new StopTask(this);
        taskQueue.post(task, true);
    }

    public final void onItemSelected(ScrollMenu screen, Component item, int index, int param) {
    }

    /**
     * A registered player is reused, and the user is asked before the track is added to it; with
     * no player registered, a new panel is built with the track and shown.
     */
    public static void open(Audio track) {
        PlaylistPlayer panel;
        if ((panel = MainMenu.getPlayerPanel()) != null) {
            AddTrackListener listener = new AddTrackListener(panel, track);
            DisplayManager.show(new Dialog(Localization.getString(90), listener));
        } else {
            new PlaylistPlayer(track).showMain();
        }
    }

    /**
     * These static accessors let the helper tasks in this package reach the private state and
     * methods of a given player.
     */
    static int addTrackTo(PlaylistPlayer owner, Audio track) {
        return owner.addTrack(track);
    }

    static ScrollingText getTimeField(PlaylistPlayer owner) {
        return owner.timeField;
    }

    static void refreshProgress(PlaylistPlayer owner) {
        owner.updateProgress();
    }

    static void runCommand(PlaylistPlayer owner, ScrollMenu source, int code, int x, int y) {
        owner.handleCommand(source, code, x, y);
    }

    static Vector getPlaylist(PlaylistPlayer owner) {
        return owner.playlist;
    }

    static int getCurrentIndex(PlaylistPlayer owner) {
        return owner.currentIndex;
    }

    static void selectTrack(PlaylistPlayer owner, int index) {
        owner.switchTrack(index);
    }

    static void refreshList(PlaylistPlayer owner) {
        owner.rebuildList();
    }

    static SoundPlayer getPlayer(PlaylistPlayer owner) {
        return owner.player;
    }

}
