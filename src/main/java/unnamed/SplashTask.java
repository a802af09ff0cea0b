package unnamed;

import java.util.TimerTask;

final class SplashTask extends TimerTask
{
  private final SplashScreen owner;

  SplashTask(SplashScreen owner)
  {
    this.owner = owner; }

  public final void run() {
    // Dismisses only the dialog; the splash screen itself stays.
    DisplayManager.dismiss(SplashScreen.getMenu(this.owner));
  }
}
