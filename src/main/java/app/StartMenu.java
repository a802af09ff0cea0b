/*
 * Main menu shown as a scrolling pane of six items, each CountItem carrying an action code in its
 * counter. Its contents and behaviour depend on whether the session from Mystiq.getVK() is ready.
 * Logged out, the pane offers login, preselects it, cannot be dismissed and lets the background
 * show; logged in, it offers logout instead. The menu passes itself as listener to login and
 * logout, and onResult then replaces or closes it.
 */
package app;

import unnamed.AppAuthRequest;
import unnamed.ApiRequest;
import unnamed.CountItem;
import unnamed.DisplayManager;
import unnamed.LongPoll;
import unnamed.ResponseListener;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.ScrollPane;
import unnamed.LockScreen;
import unnamed.Updater;
import unnamed.Component;

public final class StartMenu extends ScrollPane implements ScrollMenuListener, ResponseListener
{
  public StartMenu()
  {
    super(items(Mystiq.getVK().isSessionReady()));
    setListener(this);
    if (!Mystiq.getVK().isSessionReady())
      setSelectedIndex(1, true);
  }

  /**
   * The second item switches between login (icon 2, code 1) and logout (icon 3, code 2).
   */
  private static Component[] items(boolean loggedIn)
  {
    return new Component[] {
        new CountItem(Icons.miscIcon.getTile(26), Localization.getString(108), 5),
        new CountItem(Icons.miscIcon.getTile(loggedIn ? 3 : 2), Localization.getString(loggedIn ? 45 : 44), loggedIn ? 2 : 1),
        new CountItem(Icons.mainIcon.getTile(9), Localization.getString(174), 4),
        new CountItem(Icons.miscIcon.getTile(11), Localization.getString(47), 3),
        new CountItem(Icons.miscIcon.getTile(22), Localization.getString(84), 6),
        new CountItem(Icons.miscIcon.getTile(5), Localization.getString(49), 0),
    };
  }

  /**
   * Dispatches on the item's counter code, not its index, so each action stays with its item if
   * the order changes.
   */
  public final void onItemActivated(ScrollMenu menu, Component item, int itemIndex, boolean byKeys, int keyCode, int contentCode, int payloadCode, int flags)
  {
    if (!(item instanceof CountItem))
    {
      return;
    }
    switch (((CountItem) item).getCounter())
    {
      case 0:
      {
        Mystiq.exit(false);
        return;
      }
      case 1:
      {
        Mystiq.getVK().login(this);
        return;
      }
      case 2:
      {
        Mystiq.getVK().logout(this);
        return;
      }
      case 3:
      {
        Settings.openSettingsScreen();
        return;
      }
      case 4:
      {
        new WidgetMenu().show();
        return;
      }
      case 5:
      {
        // Logged out, dismiss does nothing, so the lock screen opens over this menu.
        dismiss();
        DisplayManager.show(new LockScreen());
        return;
      }
      case 6:
      {
        new AboutScreen().show();
        return;
      }
    }
  }

  public final void onItemSelected(ScrollMenu menu, Component item, int itemIndex, int flags)
  {
  }

  /**
   * Closing is refused until a session is ready, so a logged-out user stays on this menu.
   */
  protected final void dismiss()
  {
    if (!Mystiq.getVK().isSessionReady())
    {
      return;
    }
    super.dismiss();
  }

  public final boolean allowsBackground()
  {
    if (!Mystiq.getVK().isSessionReady())
    {
      return true;
    }
    return false;
  }

  /**
   * Called after login or logout completes, and first releases the long polls. A ready session
   * starts the updater. Without one, a fresh logged-out menu is shown, with an alert if the
   * request was an AppAuthRequest. This menu closes either way.
   */
  public final void onResult(ApiRequest request, Object result)
  {
    LongPoll.releaseAll();
    if (Mystiq.getVK().isSessionReady())
    {
      Updater.start();
    } else
    {
      DisplayManager.show(new StartMenu());
      if (request instanceof AppAuthRequest)
      {
        DisplayManager.showAlert(Localization.getString(96));
      }
    }
    DisplayManager.dismiss(this);
  }

  public final void onKey(ScrollMenu menu, int keyCode, int extra1, int extra2)
  {
  }

  public final void onDone(ApiRequest request, boolean success)
  {
  }
}
