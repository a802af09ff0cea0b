/*
 * Holds one row of a TextFlow as an array of segments plus a running width and height. Any change
 * reported by a component in the row triggers the owning flow's relayout. TextFlow reads and
 * extends a line only through the static accessors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class TextLine implements ChangeListener {
    private final TextFlow owner;
    private TextSegment[] segments;
    private int height, width;
    
    TextLine(final TextFlow owner) {
        this.owner = owner;
        this.height = this.width = -1;
        this.segments = new TextSegment[0];
    }
    
    public final void changed(final Component triggered) {
        owner.relayout();
    }
    
    static void addSegment(final TextLine line, final TextSegment segment) {
        final int previousCount = line.segments.length;
        final TextSegment[] newSegments = new TextSegment[previousCount + 1];
        System.arraycopy(line.segments, 0, newSegments, 0, previousCount);
        newSegments[previousCount] = segment;
        
        // Width accumulates across segments while height keeps the tallest one, so mixed fonts,
        // images and components share one row height.
        line.width += TextSegment.getWidth(segment);
        line.height = Math.max(line.height, TextSegment.getHeight(segment));
        line.segments = newSegments;
    }
    
    static int getWidth(final TextLine line) {
        return line.width;
    }
    
    static int getHeight(final TextLine line) {
        return line.height;
    }

    static int paint(final TextLine line, final Graphics g, int x, final int y, final int maxY) {
        final int segmentCount = line.segments.length;
        final int height = line.height;
        
        for (int i = 0; i < segmentCount; ++i) {
            final TextSegment segment = line.segments[i];
            // Each segment is centred vertically in the row: a 14-pixel segment in a 20-pixel row
            // is drawn 3 pixels down. The returned segment width advances x to the next segment.
            x += TextSegment.paint(segment, g, x, y + (height - TextSegment.getHeight(segment)) / 2, maxY);
        }
        
        return line.height;
    }

    static TextSegment[] getSegments(final TextLine line) {
        return line.segments;
    }
}
