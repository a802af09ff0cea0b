/*
 * Saves the main menu order under the storage key menu_positions: for each entry of
 * MainMenu.getItems, in that order, one int is written, the entry's index in the ordered items
 * list.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.Repaintable;
import unnamed.Storage;

final class MenuPositionsSaver
implements Repaintable {
    public final void run() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        Vector vector = MainMenu.getItems();
        // Holding the vector's lock keeps code that also locks it from changing the items between
        // the size read and the loop.
        synchronized (vector) {
            int size = vector.size();
            for (int i = 0; i < size; ++i) {
                try {
                    dos.writeInt(MainMenu.getOrderedItemsList().indexOf(MainMenu.getItems().elementAt(i)));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        WidgetOptions.closeQuietly(dos);
        WidgetOptions.closeQuietly(out);
        // A ByteArrayOutputStream keeps its buffer after close, so all ints are still read here;
        // for example, three items give 12 bytes.
        Storage.write("menu_positions", out.toByteArray());
    }
}
