/*
 * Checked exception whose message SoundPlayer shows as an alert.
 */
package app;

final class PlayerException extends Exception
{

  PlayerException(SoundPlayer player, String message)
  {
    super(message);
  }

}
