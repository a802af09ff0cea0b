package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.BasePanel;
import unnamed.FontCache;
import unnamed.ScreenCanvas;

/**
 * The notice line (ticker) drawn across the top of the screen while it is shown, e.g. for unread
 * chat messages.
 */
public final class NoticeTicker {
	public static final NoticeTicker ticker = new NoticeTicker();
	private static final Font font = FontCache.getFont(513);

	/**
	 * Volatile so a change made on another thread is seen by paint; null means hidden.
	 */
	private volatile String text;

	private NoticeTicker() {
	}

	public boolean isVisible() {
		return text != null;
	}

	public void show(String text) {
		this.text = text;
		ScreenCanvas.requestRepaint();
	}

	public void hide() {
		text = null;
	}

	/** Drawn by ScreenCanvas over the panels. */
	public void paint(Graphics g, int width) {
		// Read once into a local so a hide between the check and the draw can't null it.
		final String shown = text;
		if (shown != null) {
			g.setColor(BasePanel.getColor(1));
			g.fillRect(0, 0, width, font.getHeight());
			g.setFont(font);
			g.setColor(BasePanel.getColor(2));
			g.drawString(shown, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
