/*
 * Callbacks a widget host implements: refreshing a widget, preparing the network, and showing a
 * canvas of items, with the CANVAS_ constants numbering canvas types 0 to 4.
 */
package miq.widgets;

import java.util.Vector;

public interface WidgetListener {
    public static final int CANVAS_UILIST = 0;
    public static final int CANVAS_UISELECTOR = 1;
    public static final int CANVAS_UISWITCHER = 2;
    public static final int CANVAS_UIGRID = 3;
    public static final int CANVAS_UIIMAGEVIEW = 4;

    public void wgtUpdateWidget(Widget widget);

    public void wgtPrepareNetwork();

    public void wgtShowCanvas(Widget widget, int canvasType, Vector items);
}
