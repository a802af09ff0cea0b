/*
 * Full-screen panel that paints nothing and turns any key or pointer input into an unlock prompt,
 * a Dialog around a counter item. Each input resets the counter to 2, shows the dialog and
 * restarts a five-second SplashTask that dismisses it. Activating the dialog's item counts down.
 * Reaching zero dismisses the dialog and the screen, shows slot 4 again and cancels the timer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

import app.Icons;
import app.Localization;

public final class LockScreen extends BasePanel
  implements ScrollMenuListener
{
  private final Dialog menu;
  private final CountItem message;
  private final Timer timer;
  /**
   * Holds only the latest auto-close task. It is cancelled and replaced on every input, so the
   * 5000 ms delay starts again.
   */
  private TimerTask pendingTask;

  public LockScreen()
  {
    setTitle(Localization.getString(107));
    this.message = new CountItem(Icons.miscIcon.getTile(26), Localization.getString(109), 2);
    this.menu = new Dialog(this.message, 27);
    // The screen listens to its own dialog, so activations there reach onItemActivated.
    this.menu.setListener(this);
    this.timer = new Timer();
  }

  public final void paintContent(Graphics graphics)
  {
  }

  public final void onKey(int keyCode, int actionIndex, int state) {
    scheduleAutoClose();
  }

  public final void onPointerPressed(PointerEvent event) {
    scheduleAutoClose();
  }

  public final void onPointerReleased(PointerEvent event) {
    scheduleAutoClose();
  }

  public final void onPointerDragged(PointerEvent event) {
    scheduleAutoClose();
  }

  public final void paint(Graphics graphics, int x, int y, int bottom)
  {
  }

  protected final void paintBackground(Graphics graphics)
  {
  }

  protected final boolean isAnimated() {
    return true;
  }

  protected final boolean allowsBackground() {
    return false;
  }

  public final void onItemActivated(ScrollMenu source, Component item, int index, boolean action, int px, int py, int x0, int y0)
  {
    // Each activation counts down from 2. At zero the dialog and this screen are dismissed, slot 4
    // is shown again and the auto-close timer is stopped.
    int i = this.message.getCounter() - 1;
    if (i == 0) {
      DisplayManager.dismiss(this.menu);
      DisplayManager.dismiss(this);
      setSlotHidden(4, false);
      // Cancelling the Timer also drops any pending SplashTask.
      this.timer.cancel();
    } else {
      this.message.setCounter(i);
    }

    // Runs on every activation, including the last one, so the prompt switches to string 110 after
    // the first press.
    this.message.setText(Localization.getString(110));
    this.menu.invalidate();
  }

  public final void onKey(ScrollMenu source, int keyCode, int actionIndex, int state) {
  }

  /**
   * Hides slot 4 while the lock screen is up. It does not resize anything.
   */
  public final void invalidate() {
    setSlotHidden(4, true);
  }

  protected final void showTrayMenu(boolean show, int x, int y)
  {
  }

  protected final void onBackPressed() {
  }

  private void scheduleAutoClose()
  {
    this.message.setCounter(2);
    this.message.setText(Localization.getString(109));

    DisplayManager.show(this.menu);
    if (this.pendingTask != null) {
      this.pendingTask.cancel();
      this.pendingTask = null;
    }
    // A fresh task is needed each time, because a cancelled TimerTask cannot be scheduled again.
    this.pendingTask = new SplashTask(this);

    this.timer.schedule(this.pendingTask, 5000L);
  }

  public final void onItemSelected(ScrollMenu source, Component item, int px, int py) {
  }

  /**
   * Lets SplashTask reach the private dialog.
   */
  static Dialog getMenu(LockScreen screen) {
    return screen.menu;
  }
}
