/*
 * Downloads an http stream into a cache file that SoundPlayer plays from, resuming where an
 * earlier partial file ends. The constructor opens the file at its write position, sends a Range
 * request from there and works out the total length from the headers. It then writes a first chunk
 * and starts a BufferWorker thread that calls pump until finished. After each chunk, playback
 * restarts if SoundPlayer left a restart pending, under the same path lock SoundPlayer uses.
 * Static accessors let SoundPlayer and the worker read and set the shared fields.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.FileConnectionWrapper;
import unnamed.HashUtil;

final class StreamBuffer
{
  private final InputStream httpStream;
  private HttpConnection httpConnection;
  private boolean finished;
  private final int totalLength;
  private int bytesWritten;
  private boolean restartPending;
  private OutputStream bufferOutput;
  private InputStream bufferInput;
  private FileConnectionWrapper bufferFile;

  private final SoundPlayer owner;

  StreamBuffer(SoundPlayer owner, String url) throws IOException, PlayerException
  {
    this.owner = owner;
    int offset = 0;
    try
    {
      // The name comes from the MD5 of the player path, so the same track always maps to the same
      // file and a partial download can be resumed.
      String file = "mystiq_buf" + HashUtil.md5(owner.getPath()) + ".mp3";
      String dir = SoundPlayer.getCacheDir();
      bufferFile = new FileConnectionWrapper(dir);
      if (!bufferFile.exists())
      {
        bufferFile.makeDirectory();
      }
      WidgetOptions.closeQuietly(bufferFile);
      bufferFile = new FileConnectionWrapper(dir + file);
      // An existing file's size becomes the resume offset.
      if (bufferFile.exists())
      {
        offset = (int) bufferFile.fileSize();
      } else
      {
        bufferFile.create();
      }
      try
      {
        bufferOutput = bufferFile.openOutputStreamAt(offset);
      } catch (IOException e)
      {
        // When no positioned output can be opened, the file is opened from the start. Its first
        // offset bytes are read back and rewritten, leaving the writer at the offset.
        bufferOutput = bufferFile.openOutputStream();
        bufferInput = bufferFile.openInputStream();
        int remaining = offset;
        byte[] b = new byte[0x8000];
        while (remaining > 0)
        {
          int i = bufferInput.read(b, 0, Math.min(b.length, remaining));
          bufferOutput.write(b, 0, i);
          remaining -= i;
        }
        bufferOutput.flush();
      }
    } catch (Exception e)
    {
      e.printStackTrace();
      // An output opened before the error stands at an unknown position, so it is not used.
      WidgetOptions.closeQuietly(bufferOutput);
      bufferOutput = null;
    }
    if (bufferOutput == null)
    {
      close();
      // Without a writable cache file nothing can stream; the caller receives the alert text.
      throw new PlayerException(owner, Localization.getString(88));
    }

    HttpConnection hc;
    boolean complete;
    try
    {
      hc = httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
      // Asks only for the bytes past what is cached; an empty file asks from 0, which is the whole
      // stream.
      hc.setRequestProperty("Range", "bytes=" + offset + "-");

      // 416: the range starts at the end of a complete cache file, so nothing is left to fetch.
      complete = hc.getResponseCode() == 416;
      httpStream = complete ? new ByteArrayInputStream(new byte[0]) : hc.openInputStream();
    } catch (Exception e)
    {
      // The cache file and its output are released before the failure goes on to the caller.
      close();
      throw e;
    }

    // A complete file has nothing left, so its total is just the offset; -1 marks an unknown
    // length.
    int total = complete ? 0 : -1;
    try
    {
      int i = 0;
      String gh;
      while ((gh = hc.getHeaderFieldKey(i++)) != null)
      {
        String hv = hc.getHeaderField(gh);
        gh = gh.toLowerCase();
        // Content-Length counts only the remaining bytes. The number between the space and the
        // dash of a Content-Range, such as 100000 in "bytes 100000-499999/500000", replaces the
        // offset.
        if (gh.equals("content-length") && !complete)
        {
          total = WidgetOptions.toInt(hv, -1);
        } else if (gh.equals("content-range"))
        {
          String s = WidgetOptions.substringBetween(hv, " ", "-");
          int val = WidgetOptions.toInt(s, -1);
          if (val >= 0)
          {
            offset = val;
          }
        }
      }
    } catch (IOException e)
    {
      // If the headers cannot be read, the byte count the stream reports as available is used as
      // the length.
      try
      {
        total = httpStream.available();
      } catch (IOException e1)
      {
        //ignored
      }
    }
    // For example, 100000 bytes cached and a Content-Length of 400000 give a total of 500000, with
    // bytesWritten starting at 100000.
    totalLength = total >= 0 ? total + offset : total;
    bytesWritten = offset;
    finished = false;
    restartPending = false;

    // One chunk is written before the worker starts, so the file already holds data when the
    // player first opens it.
    fillBuffer();

    new Thread(new BufferWorker(this, owner)).start();
  }

  /**
   * Marks the download finished, which stops the worker loop, and closes the file, its streams and
   * the connection.
   */
  public final void close()
  {
    finished = true;
    WidgetOptions.closeQuietly(bufferOutput);
    WidgetOptions.closeQuietly(bufferInput);
    WidgetOptions.closeQuietly(bufferFile);
    WidgetOptions.closeQuietly(httpStream);
    WidgetOptions.closeQuietly(httpConnection);
  }

  /**
   * Reads and appends at most 32 KB. End of stream or an unexpected error finishes the download.
   * An I/O error waits a second and leaves it unfinished, so the worker's next call tries again.
   */
  private void fillBuffer()
  {
    boolean localFinished = finished;
    try
    {
      byte[] b = new byte[0x8000];
      int i = httpStream.read(b);
      if (i < 0)
      {
        localFinished = true;
      } else
      {
        bufferOutput.write(b, 0, i);
        bufferOutput.flush();
        bytesWritten += i;
        TrafficCounter.addSample(i);
      }
    } catch (IOException e)
    {
      try
      {
        Thread.sleep(1000);
      } catch (InterruptedException inte)
      {
        //ignored
      }
    } catch (Exception e)
    {
      localFinished = true;
    }
    synchronized (owner.getPath())
    {
      if (restartPending)
      {
        // Clearing the flag before play lets a later end of media set it again.
        restartPending = false;
        owner.play();
      }
      // A close() during the read has set finished meanwhile; it stays set.
      finished = finished || localFinished;
    }
    // Once finished, the network stream and the writer are released; the reader stays open for the
    // player.
    if (finished)
    {
      WidgetOptions.closeQuietly(httpStream);
      WidgetOptions.closeQuietly(bufferOutput);
    }
  }

  static FileConnectionWrapper getBufferFile(StreamBuffer buffer)
  {
    return buffer.bufferFile;
  }

  static InputStream getBufferInput(StreamBuffer buffer)
  {
    return buffer.bufferInput;
  }

  static InputStream setBufferInput(StreamBuffer buffer, InputStream stream)
  {
    buffer.bufferInput = stream;
    return stream;
  }

  static boolean setRestartPending(StreamBuffer buffer, boolean flag)
  {
    buffer.restartPending = flag;
    return flag;
  }

  static boolean isRestartPending(StreamBuffer buffer)
  {
    return buffer.restartPending;
  }

  static boolean isFinished(StreamBuffer buffer)
  {
    return buffer.finished;
  }

  static int getBytesWritten(StreamBuffer buffer)
  {
    return buffer.bytesWritten;
  }

  static int getTotalLength(StreamBuffer buffer)
  {
    return buffer.totalLength;
  }

  static void pump(StreamBuffer buffer)
  {
    buffer.fillBuffer();
  }

}
