/*
 * Receives the END_OF_MEDIA and STARTED event names that SoundPlayer forwards.
 */
package app;

public interface SoundEventListener
{
  void onEvent(String eventType);
}
