package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lets one object draw and size the title area for all panels and receive their title taps and
 * change notices.
 */
public interface PanelHost {
	/** Renders the title panel of the target with the given height. */
	void paintDelegated(Graphics g, int offset, BasePanel target);

	/** Gets the target's title panel height. */
	int getPanelHeight(BasePanel target);

	/** Notifies that a panel changed. */
	void onPanelChanged(BasePanel panel);

	/** Handler for PointerEvent. */
	void onPointerEvent(PointerEvent event, boolean longPress, BasePanel sender);

}
