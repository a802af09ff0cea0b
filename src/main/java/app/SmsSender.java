package app;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.BasePanel;
import unnamed.Command2;
import unnamed.CommandListener2;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.TextField2;

public final class SmsSender implements CommandListener2 {

    private final GroupedItemList form;
    private final TextField2 numberField;
    private final TextField2 messageField;

    public SmsSender() {
        form = new GroupedItemList(Localization.getString(140));

        form.setCommand(Command2.RETRY, 1);
        form.setCommand(Command2.CLOSE, 3);
        form.setCommand(Command2.IGNORE, 2);
        form.setCommandListener(this);
        numberField = new TextField2(Localization.getString(141), null, 20, 3);

        messageField = new TextField2(Localization.getString(28), null, 980, 0);


        form.addGroup(numberField);
        form.addGroup(messageField);
    }


    public final void show() {
        DisplayManager.show(form);
    }

    public final void onCommand(BasePanel panel, Command2 command) {
        DisplayManager.dismiss(form);
        if (Command2.RETRY == command) {
            Mystiq.platformRequestEx((new StringBuffer()).append("").append(numberField.getText()).toString());
        } else if (Command2.IGNORE == command) {
            MessageConnection connection = null;
            try {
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
