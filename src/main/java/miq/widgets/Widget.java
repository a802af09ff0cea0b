/*
 * Base class for pluggable widgets: subclasses supply lifecycle, icon, label, options, action and
 * UI selection callbacks, and reach the host only through a WidgetListener via update, showCanvas
 * and prepareNetwork, which do nothing until setListener is called. Each instance gets an id from
 * a CRC-16 of its runtime class name, so every instance of one class shares it, and equals and
 * hashCode use that id alone.
 */
package miq.widgets;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class Widget {
    /**
     * The menu flags are distinct powers of two, so they can be combined as bits in one int.
     */
    public static final int MENU_ACTION = 1;
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_TO_WALL = 4;
    public static final int MENU_TO_STATUS = 8;
    public static final int MENU_IN_PM = 16;
    public static final int NON_DYNAMIC = 0;
    public static final int DYNAMIC_ICON = 1;
    public static final int DYNAMIC_LABEL = 2;
    public static final int TEXT_ALIG_CENTER = 0;
    public static final int TEXT_ALIG_LEFT = 1;
    public static final int TEXT_ALIG_RIGHT = 2;
    private WidgetListener listener;
    /**
     * Set at construction from the runtime class name, so it depends on the subclass and not on
     * any instance state.
     */
    private final int wid = crc16(this.getClass().getName());

    public abstract void startWidget();

    public abstract void destroyWidget();

    public abstract int isDynamic();

    public abstract int getMenuFlags();

    public abstract Image getIcon(String name);

    public abstract String getLabel(String name);

    public abstract Hashtable getOptions();

    public abstract void setOptions(Hashtable options);

    public abstract void widgetAction();

    public abstract boolean uiElementSelected(Object element, int index);

    /**
     * Reflected CRC-16 with start value 0xFFFF, polynomial 0xA001 (40961 in decimal) and no final
     * xor.
     */
    private static int crc16(String string) {
        int crc = 0xFFFF;
        int length = string.length();
        byte[] bytes = string.getBytes();
        for (int i = 0; i < length; ++i) {
            crc ^= bytes[i];
            for (int bit = 0; bit < 8; ++bit) {
                // Shifts out the low bit, and when that bit was set, xors in the polynomial.
                if ((crc & 1) == 1) {
                    crc = crc >> 1 ^ 40961;
                    continue;
                }
                crc >>= 1;
            }
        }
        return crc;
    }

    /**
     * Defaults to 0, the value of TEXT_ALIG_CENTER; subclasses may override it.
     */
    public int getTextAligment() {
        return 0;
    }

    public final int getWID() {
        return this.wid;
    }

    public final void setListener(WidgetListener widgetListener) {
        this.listener = widgetListener;
    }

    /**
     * Asks the listener to refresh this widget; without a listener, this and the two helpers below
     * return silently.
     */
    protected final void update() {
        if (this.listener != null) {
            this.listener.wgtUpdateWidget(this);
        }
    }

    protected final void showCanvas(int canvasType, Vector vector) {
        if (this.listener != null) {
            this.listener.wgtShowCanvas(this, canvasType, vector);
        }
    }

    protected final void prepareNetwork() {
        if (this.listener != null) {
            this.listener.wgtPrepareNetwork();
        }
    }

    /**
     * Like equals, hashCode depends only on the id, so equal widgets hash alike whatever their
     * listeners.
     */
    public int hashCode() {
        // A constant 371 * 53 = 19663 plus the id.
        return 371 * 53 + this.wid;
    }

    /**
     * Only ids are compared, so two instances of one class are equal even with different state or
     * listeners.
     */
    public final boolean equals(Object object) {
        if (object instanceof Widget && this.getWID() == ((Widget)object).getWID()) {
            return true;
        }
        return false;
    }
}
