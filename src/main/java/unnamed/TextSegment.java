/*
 * Describes one piece of a TextLine: a string in a font and colour, an ImageFrame, or a Component.
 * Its size is fixed when it is created. TextFlow builds text pieces directly and images or
 * components through create. It then reads the fields back through the static accessors when
 * painting, measuring and rebuilding lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextSegment {
    private final ImageFrame element;
    private final Component component;
    private final String text;
    private final Font font;
    private final int color;
    private final int width;
    private final int height;
    /**
     * '\0' unless markNewline has flagged this segment as ending an explicit line break; getText
     * then appends the marker.
     */
    private char newline;

    TextSegment(final String text, final Font font, final int color) {
        this.text = text;
        this.font = font;
        this.color = color;
        this.height = font.getHeight() + 2;
        this.width = FontCache.stringWidth(font, text);
        this.newline = '\0';
        this.element = null;
        this.component = null;
    }

    private TextSegment(final ImageFrame element) {
        this.element = element;
        this.height = element.getPaddedHeight() + 2;
        this.width = element.getPaddedWidth() + 1;
        this.text = null;
        this.color = 2;
        this.font = FontCache.getFont(257);
        this.newline = '\0';
        this.component = null;
    }

    private TextSegment(final Component component) {
        final Component self = component.getSelf();
        this.component = component;
        // When the component's current self is a TextFlow, it is measured by its widest line
        // rather than its full width. Height still comes from the outer component.
        this.width = (self instanceof TextFlow) ? ((TextFlow) self).getMaxLineWidth() : self.getWidth();
        this.height = component.getHeight();
        this.text = null;
        this.element = null;
        this.color = 2;
        this.font = FontCache.getFont(257);
        this.newline = '\0';
    }
    
    /**
     * Only ImageFrame and Component are accepted; any other object throws.
     */
    static TextSegment create(final Object item) {
        if (item instanceof ImageFrame) {
            return new TextSegment((ImageFrame) item);
        }
        
        if (item instanceof Component) {
            return new TextSegment((Component) item);
        }
        
        throw new IllegalArgumentException("[TI] create");
    }

    static int getWidth(final TextSegment segment) {
        return segment.width;
    }

    /**
     * Returns the text with the newline marker appended. A non-text segment returns the marker
     * alone or null, which lets relayout restore a break after an image or component.
     */
    static String getText(final TextSegment segment) {
        if (segment.text == null) {
            if (segment.newline != '\0') {
                return "" + segment.newline;
            } else {
                return null;
            }
        }

        if (segment.newline == '\0') {
            return segment.text;
        }
        return segment.text + segment.newline;
    }

    static int getHeight(final TextSegment segment) {
        return segment.height;
    }

    static char markNewline(final TextSegment segment, final char newline) {
        return segment.newline = '\n';
    }

    static ImageFrame getElement(final TextSegment segment) {
        return segment.element;
    }
    
    static Component getComponent(final TextSegment segment) {
        return segment.component;
    }

    static Font getFont(final TextSegment segment) {
        return segment.font;
    }

    static int getColor(final TextSegment segment) {
        return segment.color;
    }

    /**
     * Returns the segment width so that TextLine can advance x to the next segment.
     */
    static int paint(final TextSegment segment, final Graphics g, final int x, final int y, final int maxY) {
        if (segment.element != null) {
            segment.element.drawAligned(g, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (segment.component != null) {
            segment.component.paint(g, x, y, maxY);
        } else {
            g.setColor(BasePanel.getColor(segment.color));
            g.setFont(segment.font);
            g.drawString(segment.text, x, y, Graphics.LEFT | Graphics.TOP);
        }
        
        return segment.width;
    }
}
