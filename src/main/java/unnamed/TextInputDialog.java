/*
 * Shared text entry screen built on one static TextBox: show sets the box up and records the
 * listener, arguments and keepText in static fields, and commandAction acts on the four commands.
 * Because this state is static, a new show call replaces the listener of one still pending. The
 * last non-blank text from a box without PASSWORD is kept for the restore command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.Localization;

public final class TextInputDialog
implements CommandListener {
    /**
     * Label is string 8, Command type 4 (Command.OK) and priority 0; this is the command that
     * submits the text.
     */
    private static final Command backCommand = new Command(Localization.getString(8), 4, 0);
    private static final Command okCommand = new Command(Localization.getString(9), PlatformKeys.keyMode, 2);
    private static final Command moreCommand = new Command(Localization.getString(77), 1, 1);
    private static final Command restoreCommand = new Command(Localization.getString(168), 1, 3);
    /**
     * One listener instance serves every box this class shows.
     */
    private static final TextInputDialog instance = new TextInputDialog();
    private static TextSubmitListener listener;
    private static TextBox textBox;
    private static Object[] listenerArgs;
    private static boolean keepText;
    private static String lastText;

    /**
     * Constraint PASSWORD always builds a new box; otherwise the old box is reused and its commands
     * reset.
     */
    public static void show(int maxSize, int constraints, String text, TextSubmitListener listener, Object[] args, boolean keepText) {
        // Stored statically so commandAction can read them after the box closes.
        TextInputDialog.keepText = keepText;
        TextInputDialog.listener = listener;
        TextInputDialog.listenerArgs = args;
        // A new box is made on first use and when constraints equal PASSWORD exactly; PASSWORD
        // combined with other flags takes the reuse branch.
        if (textBox == null || constraints == TextField.PASSWORD) {
            // Text is cut to the maximum size, as on reuse below, so the constructor does not throw.
            textBox = new TextBox(null, text == null ? null : text.substring(0, Math.min(Math.max(1, maxSize), text.length())), Math.max(1, maxSize), constraints);
        } else {
            // Removing all four first keeps commands from piling up and drops more and restore
            // when the new constraints include PASSWORD.
            textBox.removeCommand(backCommand);
            textBox.removeCommand(okCommand);
            textBox.removeCommand(moreCommand);
            textBox.removeCommand(restoreCommand);
            // Either setter can throw IllegalArgumentException for bad values; it is swallowed and
            // the box keeps its previous setting.
            try {
                textBox.setMaxSize(maxSize);
            }
            catch (Exception exception) {
                // empty catch block
            }
            try {
                textBox.setConstraints(constraints);
            }
            catch (Exception exception) {
                // empty catch block
            }
            // Null text keeps the previous contents; otherwise the text is cut to the box's real
            // maximum, which can be below maxSize when the device assigns less or the setter
            // failed.
            if (text != null) {
                textBox.setString(text.substring(0, Math.min(textBox.getMaxSize(), text.length())));
            }
        }
        Command command = backCommand;
        textBox.addCommand(command);
        command = okCommand;
        textBox.addCommand(command);
        // The more and restore commands appear only without the PASSWORD flag.
        if ((constraints & TextField.PASSWORD) == 0) {
            command = moreCommand;
            textBox.addCommand(command);
            command = restoreCommand;
            textBox.addCommand(command);
        }
        textBox.setCommandListener(instance);
        DisplayManager.setCurrentDisplayable(textBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // More opens a Screen wrapping the box with mode 0 and leaves the listener, arguments and
        // text as they are.
        if (command == moreCommand) {
            DisplayManager.show(new Screen(textBox, 0));
            return;
        }
        if (command == restoreCommand) {
            try {
                // Before any text has been kept, lastText is null; the exception is swallowed and
                // the box is unchanged.
                textBox.setString(lastText.substring(0, Math.min(lastText.length(), textBox.getMaxSize())));
            }
            catch (Exception exception) {
                // empty catch block
            }
            return;
        }
        // Any other command reads the text, then closes the box.
        String string = textBox.getString();
        // Only non-blank text from boxes without flag PASSWORD is kept for restore.
        if ((textBox.getConstraints() & TextField.PASSWORD) == 0 && string.trim().length() > 0) {
            lastText = new String(string);
        }
        DisplayManager.dismiss(textBox);
        // The box is cleared after submitting only when a listener exists; with no listener the
        // text stays for the next show.
        if (command == backCommand) {
            if (listener != null) {
                listener.submit(string, listenerArgs);
                textBox.setString("");
            }
        } else if (command == okCommand && !keepText) {
            textBox.setString("");
        }
    }
}
