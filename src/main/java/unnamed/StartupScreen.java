package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Start-up screen shown while the application loads: the busy indicator in the middle.
 */
public final class StartupScreen extends BasePanel {
	public void paintContent(Graphics g) {
		paint(g, getX(), getContentTop(), getContentBottom());
	}

	public void paint(Graphics g, int x, int y, int bottom) {
		final DotIndicator dots = DotIndicator.INSTANCE;
		// Centres the indicator between y and bottom; e.g. y 0, bottom 100 and height 20 put its
		// top at 40.
		dots.paint(g, x + (getWidth() - dots.getWidth()) / 2, y + (bottom - y - dots.getHeight()) / 2, bottom);
	}

	public void invalidate() {
	}

	public void onKey(int key, int action, int state) {
	}
}
