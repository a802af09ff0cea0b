package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends ImageFrame
		implements ChangeListener {
	private final ImageItem2 image2;

	private ImageItem(ImageItem2 source) {
		// Sized from the source item and kept in step through changed().
		super(null, 0, 0, source.getWidth(), source.getHeight());
		image2 = source;
		source.addListener(this);
	}

	public ImageItem(String text) {
		this(new ImageItem2(text, true));
	}

	protected final void drawAt(Graphics graphics, int x, int y) {
		if (getImage() != null) {
			super.drawAt(graphics, x, y);
		} else {
			// The point is treated as the centre, so the fallback image is drawn from its top-left
			// corner.
			x -= this.width / 2;
			y -= this.height / 2;
			this.image2.paint(graphics, x, y, y);
		}
	}

	public final void changed(Widget2 item) {
		if (item == this.image2) {
			this.width = this.image2.getWidth();
			this.height = this.image2.getHeight();
		}
	}
}
