/*
 * Starts the application by registering the display, lazily creating shared singletons (API
 * client, task thread, main menu), and running the startup and shutdown sequences. startApp must
 * run first, because it sets instance, which exit, platformRequestEx and getInstance all use. The
 * class also keeps a 16-slot string buffer that setBufferText fills from the last slot toward the
 * first; once the buffer is full, it shifts the entries right so slot 0 holds the newest text.
 */
package app;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.Dialog;
import unnamed.DisplayManager;
import unnamed.Renderer;
import unnamed.ScrollMenu;
import unnamed.StartupScreen;
import unnamed.TextFlow;
import unnamed.VkApi;

public class Mystiq extends MIDlet {

    private static final String[] textBuffer = new String[16];

    private static int textBufferIndex = 15;
    private static Renderer taskThread;
    private static VkApi vk;
    private static Mystiq instance;
    private static MainMenu mainMenu;

    /**
     * Created lazily under the class lock, so concurrent callers share one instance; the task
     * thread and the main menu follow the same pattern.
     */
    public synchronized static VkApi getVK() {
        if (vk == null) {
            vk = new VkApi();
        }

        return vk;
    }

    public static synchronized Renderer getTaskThread() {
        if (taskThread == null) {
            taskThread = new Renderer();
        }
        return taskThread;
    }

    public static Mystiq getInstance() {
        return instance;
    }

    /**
     * With force false, only a confirmation dialog is shown, and its ExitListener decides what
     * happens next.
     */
    public static void exit(boolean force) {
        if (force) {
            instance.destroyApp(true);
        } else {
            DisplayManager.show(new Dialog(Localization.getStringWithChar(64, '?'), new ExitListener()));
        }
    }
    public static synchronized MainMenu getMainMenu() {
        if (mainMenu == null) {
            mainMenu = new MainMenu();
        }
        return mainMenu;
    }
    public static void vibrate(int duration) {
        // Setting 9 is the second checkbox of the player options in SettingsScreen.
        if (Settings.getBool(9)) {
            DisplayManager.getDisplay().vibrate(duration);
        }
    }

    public static BasePanel getTrayMenu(boolean full, int x, int y) {
        return MainMenu.buildMenu(full, x, y);
    }

    // Fills the buffer from the end towards the start; once full, older entries are shifted right
    public static void setBufferText(String text) {
        if (text == null) {
            throw new IllegalArgumentException("[TextBuffer set]");
        }
        // Example: the first 16 calls fill slots 15 down to 0; the 17th copies slots 0-14 into
        // 1-15, which drops the text in slot 15, and then writes slot 0.
        if (textBufferIndex < 0) {
            System.arraycopy(textBuffer, 0, textBuffer, 1, 15);
            textBuffer[0] = text;
        } else {
            textBuffer[textBufferIndex--] = text;
        }
    }

    public static String[] getTextBuffer() {
        return textBuffer;
    }

    /**
     * Points the next write at the highest empty slot; if no slot is null, the index stays as it
     * was.
     */
    public static void resetTextBufferIndex() {
        for (int i = 15; i >= 0; --i) {
            if (textBuffer[i] == null) {
                textBufferIndex = i;
                break;
            }
        }
    }

    public void startApp() {
        // The platform calls startApp again when the MIDlet resumes from pause, so a second call
        // returns without rebuilding the UI.
        if (instance != null) {
            return;
        }

        instance = this;
        DisplayManager.setDisplay(Display.getDisplay(this));

        StartupScreen splash = new StartupScreen();
        DisplayManager.show(splash);

        getVK();

        // The skin is loaded before the main menu and the start menu are built; the start menu is
        // shown after the main menu.
        BasePanel.loadSkin();

        DisplayManager.show(getMainMenu());

        StartMenu startupScreen = new StartMenu();
        DisplayManager.show(startupScreen);

        // When no options record was stored, an error panel is shown instead of auto-login;
        // setting 26 is the auto-start checkbox.
        if (Settings.isLoadFailed()) {
            ScrollMenu errorMenu = new ModalMenu(this, 0);
            errorMenu.addItem(new TextFlow(Localization.getString(67), errorMenu.getWidth()));
            DismissListener dismissListener = new DismissListener(this, errorMenu);
            errorMenu.setCommand(PanelCommand.SEND, 2);
            errorMenu.setCommandListener(dismissListener);
            DisplayManager.show(errorMenu);
        } else if (Settings.getBool(26)) {
            getVK().login(startupScreen);
        }

        DisplayManager.dismiss(splash);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // With a ready session, the app shows a wait panel, starts logout with a callback, and
        // also schedules ExitTimerTask for 10 seconds later; without one, it finishes at once.
        if (getVK().isSessionReady()) {
            DestroyCallback logoutCallback = new DestroyCallback(this);
            BasePanel waitPanel = Dialog.createDefault();
            DisplayManager.show(waitPanel);

            getVK().logout(logoutCallback);

            Timer destroyTimer = new java.util.Timer();
            destroyTimer.schedule(new ExitTimerTask(this), 10000L);
        } else {
            notifyDestroyed();
        }
    }

    public static void platformRequestEx(String url) {
        // Any exception is swallowed, including one caused by a null instance before startApp.
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    static Mystiq getMidlet() {
        return instance;
    }
}
