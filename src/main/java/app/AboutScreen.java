/*
 * Builds a one-item scrolling panel whose text combines fixed lines, the version string, the
 * device's microedition.platform and microedition.locale properties, and a snapshot of free and
 * total heap, then acts on the panel's three commands. The text is built once in the constructor,
 * so every later call to show() displays the same memory figures. onCommand closes the panel,
 * opens the FAQ menu, or passes a string to Mystiq.platformRequestEx.
 */
package app;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;
import unnamed.ScrollMenu;
import unnamed.TextFlow;

public class AboutScreen implements PanelCommandListener {

    private final ScrollMenu menu = new ScrollMenu(0);

    public AboutScreen() {
        StringBuffer aboutText = new StringBuffer();
        // Memory figures are whole KiB from integer division by 1024, so 2,097,152 free bytes
        // appear as 2048.
        aboutText.append(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true)).append('\n')
                .append(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true)).append("0.11.72").append('\n')
                .append(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true)).append(' ')
                .append("").append('\n')
                .append(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true)).append('\n')
                .append(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true)).append('\n')
                .append('\n')
                .append(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true)).append('\n')
                .append('\n')
                .append(Localization.getString(81)).append(':').append(' ').append(System.getProperty("microedition.platform")).append('\n')
                .append(Localization.getString(82)).append(':').append(' ').append(System.getProperty("microedition.locale")).append('\n')
                .append('\n')
                .append(Localization.getString(93)).append(':').append(' ').append(Runtime.getRuntime().freeMemory() / 1024L).append("").append('\n')
                .append(Localization.getString(94)).append(':').append(' ').append(Runtime.getRuntime().totalMemory() / 1024L).append("");
        // The text flow is wrapped once, to the menu's preferred width at construction time.
        menu.addItem(new TextFlow(aboutText.toString(), menu.getPreferredWidth()));

        // Each command is bound to a soft-key slot number, and onCommand tells them apart by
        // comparing the command object by identity.
        menu.setCommand(PanelCommand.CONFIRM, 1);
        menu.setCommand(PanelCommand.CLOSE, 3);
        menu.setCommand(PanelCommand.DECLINE, 2);
        menu.setCommandListener(this);
    }

    public final void show() {
        DisplayManager.show(menu);
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        if (command == PanelCommand.CLOSE) {
            DisplayManager.dismiss(menu);
        } else if (command == PanelCommand.CONFIRM) {
            (new FaqMenu()).show();
        } else if (command == PanelCommand.DECLINE) {
            Mystiq.platformRequestEx(WidgetOptions.decodeUtf8OrCp1251(new byte[]{}, true));
        }
    }
}
