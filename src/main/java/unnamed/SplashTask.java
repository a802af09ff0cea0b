package unnamed;

import java.util.TimerTask;

/**
 * Closes the lock screen's unlock prompt when no input came for a while.
 */
final class SplashTask extends TimerTask
{
  private final LockScreen owner;

  SplashTask(LockScreen owner)
  {
    this.owner = owner; }

  public final void run() {
    // Dismisses only the dialog; the lock screen itself stays.
    DisplayManager.dismiss(LockScreen.getMenu(this.owner));
  }
}
