/*
 * Posted to the task thread for each new incoming message; it calls vibrate with 500 and plays the
 * notification sound.
 */
package unnamed;

import app.Mystiq;

final class VibrateCallback implements Repaintable {
  private final LongPoll owner;
  
  VibrateCallback(LongPoll owner) {
    this.owner = owner;
  }

  public final void run() {
    Mystiq.vibrate(500);
    LongPoll.getSound(owner).play();
  }
}
