/*
 * Shows an image that arrives later. Until setImage supplies one, the item is sized to
 * DotIndicator plus padding and paints that indicator. When the item is marked dirty, relayout
 * hands it to AsyncImageLoader.startLoad. The image and the sizes are read and written under a
 * lock on the text string, so paint, getWidth and getHeight see a matching image and size.
 * setImage notifies listeners after storing the new image and size so that containers can measure
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AsyncImageItem extends Component {
    /**
     * Total of both margins. paint insets by half of it, so a 32x32 image gives a 40x40 item with
     * 4 pixels on each side.
     */
    private static final int PADDING = 8;
    
    private final String text;
    private final boolean fixed;
    /**
     * When true, the next relayout drops the current image and starts a new load. relayout clears
     * the flag first, so repeated calls start only one load until setImage(image, true) marks the
     * item dirty again.
     */
    private boolean dirty;
    
    private int width, height;
    private Image image;
    
    public AsyncImageItem(final String text) {
        this(text, null);
    }
    
    public AsyncImageItem(final String text, final ChangeListener changeListener) {
        this(text, false, changeListener);
    }

    public AsyncImageItem(final String text, final boolean unused) {
        this(text, true, null);
    }

    public AsyncImageItem(final String text, final boolean fixed, final ChangeListener changeListener) {
        this.text = text;
        this.width = DotIndicator.INSTANCE.getWidth() + PADDING;
        this.height = DotIndicator.INSTANCE.getHeight() + PADDING;
        this.fixed = fixed;
        this.dirty = true;
        
        if (changeListener != null) {
            super.addListener(changeListener);
        }

        // dirty was just set to true, so every item built through this constructor starts its load
        // at once.
        relayout();
    }

    public AsyncImageItem(final Image image) {
        this.text = "";
        this.fixed = false;
        // dirty is passed as false, so relayout will not replace this image with a new load.
        setImage(image, false);
    }
    
    protected final String getOwnTitle() {
        return text;
    }

    public final void paint(final Graphics g, int x, int y, final int flags) {
        synchronized (text) {
            x += PADDING / 2;
            y += PADDING / 2;
            
            if (image == null) {
                DotIndicator.INSTANCE.paint(g, x, y, flags);
            } else {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public final int getWidth() {
        synchronized (text) {
            return width;
        }
    }
    
    public final int getHeight() {
        synchronized (text) {
            return height;
        }
    }
    
    public final String getText() {
        return text;
    }
    
    public final void setImage(final Image image) {
        setImage(image, false);
    }

    public final void setImage(final Image image, final boolean dirty) {
        this.dirty = dirty;

        synchronized (text) {
            this.image = image;
            width = image.getWidth() + PADDING;
            height = image.getHeight() + PADDING;
        }

        notifyListeners();
    }
    
    public final Image getImage() {
        synchronized (text) {
            return image;
        }
    }
    
    public final boolean isFixed() {
        return fixed;
    }
    
    public final void relayout() {
        if (dirty) {
            dirty = false;

            synchronized (text) {
                width = DotIndicator.INSTANCE.getWidth() + PADDING;
                height = DotIndicator.INSTANCE.getHeight() + PADDING;
                image = null;
            }

            AsyncImageLoader.startLoad(this);
        }
    }
}
