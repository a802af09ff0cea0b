/*
 * Shows a form for a phone number and a message text, dismisses it on any command, and then acts
 * on the command chosen. RETRY passes the number to Mystiq.platformRequestEx. IGNORE sends the
 * message text to that number over a wireless messaging connection. CLOSE only dismisses the form.
 */
package app;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.TextFieldEntry;

public final class SmsSender implements PanelCommandListener {

    private final GroupedItemList form;
    private final TextFieldEntry numberField;
    private final TextFieldEntry messageField;

    public SmsSender() {
        form = new GroupedItemList(Localization.getString(140));

        form.setCommand(PanelCommand.RETRY, 1);
        form.setCommand(PanelCommand.CLOSE, 3);
        form.setCommand(PanelCommand.IGNORE, 2);
        form.setCommandListener(this);
        // The number field accepts up to 20 characters and the message field up to 980.
        numberField = new TextFieldEntry(Localization.getString(141), null, 20, 3);

        messageField = new TextFieldEntry(Localization.getString(28), null, 980, 0);


        form.addGroup(numberField);
        form.addGroup(messageField);
    }


    public final void show() {
        DisplayManager.show(form);
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        // The form is dismissed before the command is checked, so it closes for every command,
        // including the send path.
        DisplayManager.dismiss(form);
        if (PanelCommand.RETRY == command) {
            Mystiq.platformRequestEx((new StringBuffer()).append("").append(numberField.getText()).toString());
        } else if (PanelCommand.IGNORE == command) {
            MessageConnection connection = null;
            try {
                // The connection address is a fixed prefix followed by the typed number. Any
                // failure while opening, building or sending is swallowed, and the connection is
                // still passed to closeQuietly.
                connection =
                        (MessageConnection) Connector.open(
                                (new StringBuffer()).append(
                                        WidgetOptions.decodeUtf8OrCp1251(
                                                new byte[]{}, true)).append(
                                        numberField.getText()).toString());

                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(messageField.getText());
                connection.send(message);
            } catch (Exception e) {
            } finally {
                WidgetOptions.closeQuietly(connection);
            }
        }
    }
}
