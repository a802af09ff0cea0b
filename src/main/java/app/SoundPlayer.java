package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.DisplayManager;
import unnamed.FileConnectionWrapper;
import unnamed.Log;

public final class SoundPlayer implements PlayerListener
{
  // Samsung S5230/S5233 get a player created from the buffer file URL instead of a stream
  private static final boolean isSlowDevice;

  static
  {
    // Concatenating with an empty string turns a missing property into the text "null", so
    // toLowerCase never meets a null reference.
    String platform = "" + System.getProperty("microedition.platform");
    platform = platform.toLowerCase();
    isSlowDevice = platform.startsWith("gt-s5230") || platform.startsWith("s5230") ||
                   platform.startsWith("gt-s5233") || platform.startsWith("s5233");
  }

  /**
   * Picks the cache directory: a non-empty user setting wins, then the private, photos and
   * memory-card directories the platform reports, then a folder under the file system root.
   */
  public static String getCacheDir()
  {
    String audiocacheDir = Settings.getString(23);

    if (audiocacheDir.length() > 0)
    {
      return audiocacheDir;
    }

    String dir;
    if ((dir = System.getProperty("fileconn.dir.private")) == null)
    {
      dir = System.getProperty("fileconn.dir.photos");
    }
    if (dir == null)
    {
      dir = System.getProperty("fileconn.dir.memorycard");
    }
    if (dir == null)
    {
      dir = "file:///" + FileConnectionWrapper.getRootPrefix() + "/other/";
    }

    return dir;
  }

  /**
   * Deletes cached stream files matching the name pattern StreamBuffer uses, and is skipped
   * entirely while setting 24 is on. The directory connection is closed before the loop and each
   * file gets its own connection. A file that fails to delete is logged and the rest are still
   * tried; any other error ends the sweep silently.
   */
  public static void clearBufferFiles()
  {
    if (Settings.getBool(24))
    {
      return;
    }

    FileConnectionWrapper fc = null;
    try
    {
      String dir = getCacheDir();
      fc = new FileConnectionWrapper(dir);
      Enumeration en = fc.list("mystiq_buf*.mp3", true);

      WidgetOptions.closeQuietly(fc);

      while (en.hasMoreElements())
      {
        String s = (String) en.nextElement();
        try
        {
          fc = new FileConnectionWrapper(dir + s);
          fc.delete();
        } catch (IOException e)
        {
          e.printStackTrace();
        } finally
        {
          WidgetOptions.closeQuietly(fc);
        }
      }
    } catch (Exception e)
    {
      //ignored
    } finally
    {
      WidgetOptions.closeQuietly(fc);
    }

  }

  /**
   * Streaming volume shared by every instance; adjustVolume keeps it on multiples of ten between 0
   * and 100.
   */
  private static int volume = 50;

  /**
   * Listeners are notified from the last added to the first.
   */
  private final Vector listeners = new Vector();

  /**
   * The path string also serves as the lock for every synchronized block here and in
   * StreamBuffer.fillBuffer.
   */
  private final String path, mimeType;
  private final boolean remote;

  private Player player;

  private StreamBuffer streamBuffer;

  /**
   * Saved position in microseconds, added to each time the player is released and applied again on
   * the next start.
   */
  private long mediaTime;
  /**
   * Wall-clock time of the last STARTED event, or -1 while no start has been recorded.
   */
  private long playStartMillis;

  private boolean stopped;

  public SoundPlayer(String path)
  {
    if (path == null)
    {
      throw new IllegalArgumentException("[SoundPlayer] path is null");
    }
    this.path = path;
    String acceptedExtension = null;
    int pos = path.lastIndexOf('.');
    if (pos > 0)
    {
      acceptedExtension = path.substring(pos + 1).toLowerCase();
    }
    mimeType = WidgetOptions.mimeTypeForExtension(acceptedExtension);

    mediaTime = 0;
    playStartMillis = -1;

    remote = path.startsWith("http://");
  }

  public final void addListener(SoundEventListener listener)
  {
    synchronized (path)
    {
      listeners.addElement(listener);
    }
  }

  /**
   * Returns false when sound is off for a local file, when no player could be made, or when the
   * player is already running. Otherwise it returns true, even if starting failed and was handed
   * to playerUpdate.
   */
  public final boolean play()
  {
    synchronized (path)
    {
      // Local sounds obey setting 2; streamed ones play regardless.
      if (!Settings.getBool(2) && !remote)
      {
        releasePlayer();
        return false;
      }
      stopped = false;
      if (player == null)
      {
        synchronized (path)
        {
          if (!stopped)
          {
            releasePlayer();
            player = null;

            try
            {
              InputStream in;

              if (remote)
              {
                // The buffer is made once and kept across pauses, so resuming keeps the bytes
                // already cached.
                if (streamBuffer == null)
                {
                  streamBuffer =
                      new StreamBuffer(this, path + "?streamable=true");
                }
                // These devices read the cache file by its URL rather than through a stream.
                if (isSlowDevice)
                {
                  String url = StreamBuffer.getBufferFile(streamBuffer).getUrl();
                  player = Manager.createPlayer(url);
                } else
                {
                  // Any earlier reader is closed, and a new one is opened at the start of the file
                  // for the new player.
                  WidgetOptions
                      .closeQuietly(StreamBuffer.getBufferInput(streamBuffer));
                  StreamBuffer.setBufferInput(streamBuffer,
                      StreamBuffer.getBufferFile(streamBuffer).openInputStream());
                  player =
                      Manager.createPlayer(StreamBuffer.getBufferInput(streamBuffer),
                          mimeType);
                }
              } else
              {
                in = path.getClass().getResourceAsStream(path);
                player = Manager.createPlayer(in, mimeType);
              }
            } catch (Exception e)
            {
              Log.write("Sound player: " + e.getMessage());

              // Media and I/O errors show a generic alert, a PlayerException carries its own alert
              // text, and anything else is only logged.
              if (e instanceof MediaException || e instanceof IOException)
              {
                DisplayManager.showAlert(Localization.getString(87));
              } else if (e instanceof PlayerException)
              {
                DisplayManager.showAlert(e.getMessage());
              }
            }
          }
        }
      }
      if (player == null)
      {
        return false;
      }
      try
      {
        int state = player.getState();
        if (state == Player.STARTED)
        {
          return false;
        }
        // Only a freshly created player needs realizing, a volume and prefetch. A streamed track
        // uses the shared volume and a local one uses setting 3.
        if (state == Player.UNREALIZED)
        {
          player.addPlayerListener(this);
          player.realize();
          ((VolumeControl) player.getControl("VolumeControl"))
              .setLevel(remote ? volume : (int) Settings.getByte(3));
          player.prefetch();
        }
        // Resumes where the last release left off.
        if (mediaTime > 0)
        {
          player.setMediaTime(mediaTime);
        }
        player.start();
      } catch (MediaException e)
      {
        Log.write("Sound player: " + e.getMessage());
        // A failed start is handled like the media ending, so the streaming restart logic applies.
        playerUpdate(player, PlayerListener.END_OF_MEDIA, e);
      }
      catch (OutOfMemoryError e) {
        DisplayManager.showAlert(Localization.getString(128));
      }

      return true;
    }
  }

  /**
   * Drops the player and the saved position, and clears a pending restart so the next written
   * chunk does not start playback.
   */
  public final void rewind()
  {
    synchronized (path)
    {
      releasePlayer();
      mediaTime = 0;
      if (streamBuffer != null)
      {
        StreamBuffer.setRestartPending(streamBuffer, false);
      }
    }
  }

  /**
   * Stores how far playback got and closes the player. Elapsed milliseconds since the STARTED
   * event are multiplied by 1000 into microseconds, so 2500 ms of play adds 2,500,000 to
   * mediaTime. Only a started player is stopped and deallocated first; any player is then detached
   * and closed.
   */
  private void releasePlayer()
  {
    synchronized (path)
    {
      stopped = true;
      if (player == null)
      {
        return;
      }
      if (playStartMillis > 0)
      {
        mediaTime += 1000 * (System.currentTimeMillis() - playStartMillis);
        playStartMillis = -1;
      }

      int state = player.getState();
      if (state == Player.STARTED)
      {
        try
        {
          player.stop();
          player.deallocate();

        } catch (MediaException e)
        {
          Log.write("Sound player: " + e.getMessage());
        }
      }
      player.removePlayerListener(this);
      player.close();
      player = null;
    }
  }

  /**
   * Same as rewind, but keeps mediaTime so play resumes from there.
   */
  public final void pause()
  {
    synchronized (path)
    {
      releasePlayer();
      if (streamBuffer != null)
      {
        StreamBuffer.setRestartPending(streamBuffer, false);
      }
    }
  }

  /**
   * Closes only the stream buffer, which also ends its worker loop; the player is left as it is.
   */
  public final void close()
  {
    synchronized (path)
    {
      if (streamBuffer != null)
      {
        streamBuffer.close();
        streamBuffer = null;
      }
    }
  }

  /**
   * Only END_OF_MEDIA and STARTED matter, and only from the current player, so events from an
   * already closed player are dropped.
   */
  public final void playerUpdate(Player player, String event, Object data)
  {
    if (PlayerListener.END_OF_MEDIA.equals(event) ||
        PlayerListener.STARTED.equals(event))
    {
      synchronized (path)
      {
        if (player.equals(this.player))
        {
          if (PlayerListener.END_OF_MEDIA.equals(event))
          {
            // Without a stream buffer, a local sound is just released and no listener hears the
            // end.
            releasePlayer();
            if (streamBuffer != null)
            {
              // The first end of media is taken as the buffer running dry: the next written chunk
              // restarts playback, or it restarts now if the download is complete. The flag is set
              // first, so a restart that fails again ends the track instead of restarting.
              if (!StreamBuffer.isRestartPending(streamBuffer))
              {
                StreamBuffer.setRestartPending(streamBuffer, true);
                if (StreamBuffer.isFinished(streamBuffer))
                {
                  play();
                }
              } else if (StreamBuffer.isFinished(streamBuffer))
              {
                // Reached when the restart made for a complete download ends as well. The position
                // resets so the next play starts over, and listeners hear the end.
                mediaTime = 0;
                for (int i = listeners.size() - 1; i >= 0; i--)
                {
                  SoundEventListener listener = (SoundEventListener) listeners.elementAt(i);
                  listener.onEvent(event);
                }
              }
            }
          } else
          {
            // Start time for the position bookkeeping in releasePlayer.
            playStartMillis = System.currentTimeMillis();
            for (int i = listeners.size() - 1; i >= 0; i--)
            {
              SoundEventListener listener = (SoundEventListener) listeners.elementAt(i);
              listener.onEvent(event);
            }
          }
        }
      }
    }
  }

  /**
   * Integer percent of the expected bytes already cached: 300000 of 1200000 gives 25. Returns 0
   * without a buffer or a known length.
   */
  public final int getBufferPercent()
  {
    synchronized (path)
    {
      if (streamBuffer != null &&
          StreamBuffer.getTotalLength(streamBuffer) > 0)
      {
        return 100 * StreamBuffer.getBytesWritten(streamBuffer) /
               StreamBuffer.getTotalLength(streamBuffer);
      }
      return 0;
    }
  }

  /**
   * Position in whole seconds from microseconds: a saved 2,500,000 gives 2. Returns -1 when there
   * is neither a player nor a saved position.
   */
  public final int getPosition()
  {
    synchronized (path)
    {
      if (player == null)
      {
        if (mediaTime > 0)
        {
          return (int) (mediaTime / 1000000);
        }
        return -1;
      }
      return (int) (player.getMediaTime() / 1000000);
    }
  }

  /**
   * Expected size in bytes, cached part included; -1 when unknown.
   */
  public final int getTotalLength()
  {
    synchronized (path)
    {
      if (streamBuffer != null &&
          StreamBuffer.getTotalLength(streamBuffer) > 0)
      {
        return StreamBuffer.getTotalLength(streamBuffer);
      }
      return -1;
    }
  }

  /**
   * Available only once the download has finished. Any query part is cut off, so "song.mp3?id=7"
   * gives "song.mp3".
   */
  public final String getUrl()
  {
    synchronized (path)
    {
      if (streamBuffer != null && StreamBuffer.isFinished(streamBuffer))
      {
        int na = path.indexOf('?');
        if (na < 0)
        {
          return path;
        }
        return path.substring(0, na);
      }
      return null;
    }
  }

  /**
   * Reads the live player's level if there is one, otherwise the shared streaming volume.
   */
  public final int getVolume()
  {
    synchronized (path)
    {
      if (player != null)
      {
        return ((VolumeControl) player.getControl("VolumeControl")).getLevel();
      }
      return volume;
    }
  }

  /**
   * Moves the shared volume by 10 and refuses to go below 0 or above 100. From 50, five increments
   * reach 100 and a sixth does nothing.
   */
  public final void adjustVolume(boolean increment)
  {
    synchronized (path)
    {
      if (volume == 0 && !increment)
      {
        return;
      }
      if (volume == 100 && increment)
      {
        return;
      }
      volume += increment ? 10 : -10;
      if (player != null)
      {
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
      }
    }
  }

  /**
   * Without a player, a saved position counts as playing, which includes a paused track.
   */
  public final boolean isPlaying()
  {
    synchronized (path)
    {
      if (player != null)
      {
        return player.getState() == Player.STARTED;
      }
      return mediaTime > 0;
    }
  }

  /**
   * Copies the whole cache file to dst in 32 KB chunks. Playback is paused for the copy and
   * resumed afterwards if a player was running. Any failure, checked or not, reaches the caller
   * unchanged.
   */
  public final void writeTo(OutputStream dst)
  {
    try
    {
      synchronized (path)
      {
        if (streamBuffer == null)
        {
          return;
        }
        // Taken before pause, which releases the player; a paused track with only a saved position
        // does not count.
        boolean wasPlaying = isPlaying() && player != null;
        pause();
        WidgetOptions.closeQuietly(StreamBuffer.getBufferInput(streamBuffer));
        // The copy reads from the file start through a new reader, which replaces any reader a
        // player held.
        StreamBuffer.setBufferInput(streamBuffer, StreamBuffer.getBufferFile(streamBuffer).openInputStream());
        byte[] chunk = new byte[0x8000];
        int chunkSize;
        while ((chunkSize = StreamBuffer.getBufferInput(streamBuffer).read(chunk)) > 0)
        {
          dst.write(chunk, 0, chunkSize);
        }
        dst.flush();
        if (wasPlaying)
        {
          play();
        }
      }
    } catch (Throwable t)
    {
      throw SoundPlayer.<RuntimeException>rethrow(t);
    }
  }

  public final String getPath()
  {
    return this.path;
  }

  // Passes checked exceptions on without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // Generic types are erased, so the cast does nothing at runtime and the original throwable is
    // thrown as is.
    throw (T) thrown;
  }

}
