/*
 * Image frame fed by an AsyncImageItem built from text. While no image is set it paints the source
 * itself, and it copies the source's size whenever the source reports a change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends ImageFrame
		implements ChangeListener {
	private final AsyncImageItem source;

	private ImageItem(AsyncImageItem source) {
		// The frame starts with no image and the source's current size.
		super(null, 0, 0, source.getWidth(), source.getHeight());
		this.source = source;
		source.addListener(this);
	}

	public ImageItem(String text) {
		this(new AsyncImageItem(text, true));
	}

	protected final void drawAt(Graphics graphics, int x, int y) {
		if (getImage() != null) {
			super.drawAt(graphics, x, y);
		} else {
			// Here (x, y) is the centre: width 40 at x 100 paints from 80.
			x -= this.width / 2;
			y -= this.height / 2;
			this.source.paint(graphics, x, y, y);
		}
	}

	public final void changed(Component item) {
		if (item == this.source) {
			this.width = this.source.getWidth();
			this.height = this.source.getHeight();
		}
	}
}
