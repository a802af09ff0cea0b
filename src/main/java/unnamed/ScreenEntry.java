/*
 * The base for form entries. It holds a label, a layout value handed to the rows it builds, a
 * listener, and the elements Vector in which subclasses cache the Components returned by getItems;
 * events on those rows come back through onItemEvent. notifyChanged forwards changes to the
 * listener, passing true when the label changes.
 */
package unnamed;

import app.ObjectHolder;
import java.util.Vector;

public abstract class ScreenEntry extends ObjectHolder {
    private String label;
    private StateListener listener;
    private int layout;
    protected final Vector elements;

    public ScreenEntry(final String s) {
        this.elements = new Vector();
        this.setLabel(s);
    }

    public abstract Component[] getItems();

    public abstract void onItemEvent(final Component item, final int px, final boolean byPointer, final int x0, final int y0);

    public final void setLayout(final int layout) {
        this.layout = layout;
    }

    public final int getLayout() {
        return this.layout;
    }

    public final String getLabel() {
        return this.label;
    }

    public void notifyChanged(final boolean b) {
        if (this.listener != null) {
            this.listener.onStateChanged(this, b);
        }
    }

    public final void setLabel(final String label) {
        this.label = label;
        this.notifyChanged(true);
    }

    public final void setListener(final StateListener listener) {
        this.listener = listener;
    }

    /**
     * By default a row's text is the component's own toText result.
     */
    public String getItemText(final Component item) {
        return item.toText();
    }
}
