/*
 * Draws one line of text in a given font. The text is centred when the container is wider than it;
 * otherwise each scroll call moves it 8 pixels left. The text wraps around, with a second copy
 * drawn a quarter of the container width behind it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends Component {
    private final String text;
    private final Font font;
    private final int width, height, color;
    /**
     * A negative containerWidth is never overwritten by onStateChange, and getOffset then always
     * returns the scroll offset.
     */
    private int containerWidth, offset;
    
    public ScrollingText(final String text, final Font font, final int color, final int containerWidth) {
        this.text = text;
        this.font = font;
        this.width = font.stringWidth(text);
        this.height = font.getHeight();
        this.color = color;
        this.containerWidth = containerWidth;
        this.offset = 0;
    }
    
    protected final String getOwnTitle() {
        return text;
    }

    public final void paint(final Graphics g, final int x, final int y, final int flags) {
        g.setColor(BasePanel.getColor(color));
        g.setFont(font);
        
        final int currentOffset = getOffset();
        final int x1 = x + currentOffset;
        g.drawString(text, x1, y, Graphics.TOP | Graphics.LEFT);
        
        final int space = containerWidth / 4;
        // The second copy is drawn once the first has moved further left than the gap.
        if (currentOffset < -space) {
            final int x2 = x1 + font.stringWidth(text) + space;
            g.drawString(text, x2, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void onStateChange(final int newWidth) {
        if (newWidth >= width) {
            offset = 0;
        }
        
        if (containerWidth >= 0) {
            containerWidth = newWidth;
        }
    }

    public final int getOffset() {
        if (containerWidth < 0 || containerWidth <= width) {
            return offset;
        } else {
            return (containerWidth - width) / 2;
        }
    }

    public final void scroll() {
        if (containerWidth < width) {
            // After the text has moved fully off the left edge, adding its width plus the gap
            // moves the offset to the second copy's position. For width 120 and container 80 the
            // gap is 20, so at offset -120 the offset becomes 20, then 12 after the step.
            if (-offset >= width) {
                offset += font.stringWidth(text) + containerWidth / 4;
            }

            offset -= 8;
        } else {
            offset = 0;
        }
    }
}
