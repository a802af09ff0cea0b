/*
 * Runs on its own thread and pumps the stream buffer until it reports finished. If memory runs
 * out, it shows a localized alert and stops.
 */
package app;

import unnamed.DisplayManager;

final class BufferWorker implements Runnable
{
  private final StreamBuffer buffer;

  BufferWorker(StreamBuffer buffer, SoundPlayer player)
  {
    this.buffer = buffer;
  }

  public final void run()
  {
    try {
      while (!StreamBuffer.isFinished(buffer))
      {
        StreamBuffer.pump(buffer);
      }
    } catch (OutOfMemoryError e) {
      DisplayManager.showAlert(Localization.getString(128));
    }
  }

}
