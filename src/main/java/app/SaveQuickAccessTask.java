/*
 * Serializes the user and widget entries of MainMenu's storage list, in storage order, into the
 * quick_access record that MainMenu's constructor reads. Each user is written as a 0 byte followed
 * by the user's data. Each widget is written as a 1 byte followed by its class name in modified
 * UTF-8.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import miq.widgets.Widget;

import unnamed.CountItem;
import unnamed.Repaintable;
import unnamed.User;
import unnamed.Storage;

final class SaveQuickAccessTask implements Repaintable {
	public final void run() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		// Holds the same lock that MainMenu uses for changes, so a list being edited is never
		// written half-changed.
		synchronized(MainMenu.getItems()) {
			int size = MainMenu.getItems().size();

			for(int i = 0; i < size; ++i) {
				CountItem item;
				Object value;
				// Entries whose value is neither a user nor a widget are skipped.
				if((value = (item = (CountItem)MainMenu.getItems().elementAt(i)).getValue()) instanceof User) {
					// The type byte goes straight to the byte stream. The data stream does not
					// buffer, so the byte keeps its order with the data written after it.
					byteStream.write(0);
					((User)value).write(byteStream);
				} else if(value instanceof Widget) {
					byteStream.write(1);

					try {
						dataStream.writeUTF(value.getClass().getName());
					} catch (IOException e) {
					}
				}
			}
		}

		WidgetOptions.closeQuietly(dataStream);
		WidgetOptions.closeQuietly(byteStream);
		Storage.write("quick_access", byteStream.toByteArray());
	}
}
