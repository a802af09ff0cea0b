/*
 * Wraps text, images and components into lines no wider than the flow's width, and paints them top
 * to bottom with the chosen alignment. New content is always appended to the last TextLine.
 * addText breaks text at spaces, or mid-word when there is no space, and appendItem moves an item
 * to a new line when it would overflow. Each TextLine keeps its own segments, width and height,
 * and the flow caches the total height and the widest line until content changes. relayout runs
 * when the width changes or a component in a line reports a change, and it rebuilds every line
 * from its segments at the current width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.WidgetOptions;

public class TextFlow extends Component {
    /**
     * TextLine objects in top-to-bottom order; also the lock for the height, width, relayout,
     * title and line-count reads.
     */
    private final Vector lines;
    private int align, width;
    private int cachedHeight, cachedWidth;
    private boolean reversed;

    public TextFlow() {
        lines = new Vector();
        reversed = false;
        cachedWidth = cachedHeight = 0;
        setAlign(Graphics.LEFT);
        onStateChange(ScreenCanvas.getScreenWidth());
    }

    public TextFlow(final int maxWidth) {
        this();
        onStateChange(maxWidth);
    }

    public TextFlow(final String text, final int maxWidth) {
        this(text, maxWidth, Graphics.LEFT);
    }

    public TextFlow(final int maxWidth, final int align) {
        this(null, maxWidth, align);
    }

    public TextFlow(final String text, final int maxWidth, final int align) {
        this(maxWidth);
        addText(text);
        // Set after the text so that the choice made for flags 1 and 2 sees the real line count.
        setAlign(align);
    }

    public void onStateChange(final int maxWidth) {
        if (maxWidth == width) {
            return;
        }

        width = maxWidth;
        relayout();
    }

    // 4 = left, 8 = centred, 0x10 = right; 1 and 2 choose by the number of lines
    public final void setAlign(final int align) {
        if ((align & 4) == 0 && (align & 8) == 0 && (align & 0x10) == 0 &&
        (align & 1) == 0 && (align & 2) == 0) {
            throw new IllegalArgumentException("[DrawText] setAlign: " + align);
        }

        int newAlign = align;
        if ((align & 1) != 0) {
            // The 1 or 2 bit stays in the stored value, so relayout can make this choice again for
            // the new line count.
            newAlign = 1 | (getLineCount() > 1 ? 4 : 8);
        } else if ((align & 2) != 0) {
            newAlign = 2 | (getLineCount() > 1 ? 0x10 : 8);
        }

        this.align = newAlign;
    }

    public final void toggleReversed() {
        reversed = !reversed;
    }

    public final void paint(final Graphics g, int x, int y, final int maxY) {
        final boolean rev = reversed;
        final int count = lines.size();
        // direction is 0 for left, 1 for centred and 2 for right. With width 100 and a 60-pixel
        // line, a centred line starts at x + 20 and a right-aligned line at x + 40.
        final int direction = (align & 8) != 0 ? 1 : ((align & 0x10) != 0 ? 2 : 0);

        // Stops once y passes maxY. In this class the fourth paint parameter is a bottom limit,
        // and it is passed on to every line.
        for (int i = 0; i < count && y <= maxY; ++i) {
            final TextLine line = getLine(i);
            final int lineX = x + ((width - TextLine.getWidth(line)) * direction / 2);
            y += TextLine.paint(line, g, lineX, y, maxY);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        // A value of 0 or below means the cache is stale. addSegment and appendItem set it to -1.
        if (cachedHeight <= 0) {
            synchronized (lines) {
                final int size = lines.size();
                cachedHeight = 0;
                for (int i = size - 1; i >= 0; --i) {
                    cachedHeight += TextLine.getHeight(getLine(i));
                }
            }
        }

        return cachedHeight;
    }

    public final int getMaxLineWidth() {
        if (cachedWidth <= 0) {
            synchronized (lines) {
                final int size = lines.size();
                for (int i = size - 1; i >= 0; --i) {
                    cachedWidth = Math.max(cachedWidth, TextLine.getWidth(getLine(i)));
                }
            }
        }

        return cachedWidth;
    }

    public final void clear() {
        cachedHeight = cachedWidth = 0;
        lines.removeAllElements();
    }

    private TextLine getLine(final int index) {
        return (TextLine) lines.elementAt(index);
    }

    public final void addElement(final ImageFrame element) {
        addElement(element, null);
    }

    /**
     * Without an image, the alternative text goes on a new line instead; with neither, nothing is
     * added.
     */
    public final void addElement(final ImageFrame element, final String alternativeText) {
        if (element == null) {
            if (alternativeText != null) {
                breakLine(false);
                addText(alternativeText);
            }
        } else {
            appendItem(element);
        }
    }

    public void addComponent(final Component component) {
        appendItem(component);
    }

    private void appendItem(final Object item) {
        // Each pass measures the item against the last line. If the item would push that line past
        // the flow width, breakLine starts a new line and the pass repeats.
        while (item != null) {
            if (item instanceof ImageFrame || item instanceof Component) {
                // ok
            } else {
                throw new IllegalArgumentException("[DT] addObject");
            }

            final int maxWidth = getWidth();
            TextLine line = lastLine();
            
            if (line == null) {
                line = new TextLine(this);
                lines.addElement(line);
            }

            final int lineWidth = TextLine.getWidth(line);
            final TextSegment seg = TextSegment.create(item);
            final int segWidth = TextSegment.getWidth(seg);

            if (lineWidth != 0 && lineWidth + segWidth > maxWidth) {
                breakLine(false);
                continue;
            }

            TextLine.addSegment(line, seg);
            cachedHeight = cachedWidth = -1;
            
            // The line listens to the component, so any change it reports lays out the whole flow
            // again.
            if (item instanceof Component) {
                ((Component) item).addListener(line);
            }
            
            break;
        }
    }

    private TextLine lastLine() {
        if (lines.isEmpty()) {
            return null;
        } else {
            return (TextLine) lines.lastElement();
        }
    }

    public final void addText(final String text) {
        addText(text, FontCache.getFont(257), 2);
    }

    public final void addText(final String text, final Font font) {
        addText(text, font, 2);
    }

    public final void addText(final String text, final int font, final int color) {
        addText(text, FontCache.getFont(font), color);
    }

    public final void addText(final String text, final Font font, final int color) {
        if (WidgetOptions.isEmptyValue(text)) {
            return;
        }
        
        String finalText = text;
        if (finalText.indexOf('\r') >= 0) {
            // Carriage returns become '\n', so the loop below has only one line terminator to
            // handle.
            finalText = WidgetOptions.replaceWithOptionalEncoding(finalText, "\r\n", "\n", false).replace('\r', '\n');
        }

        final int textLength = finalText.length();
        int availableWidth, maxWidth = availableWidth = getWidth();
        // lastChar is the final character already on the current line. It is reset to '\0'
        // whenever a segment is emitted.
        char lastChar = '\0';
        final TextLine line = lastLine();
        
        if (line != null) {
            availableWidth -= TextLine.getWidth(line);
            final int segmentCount = TextLine.getSegments(line).length;

            if (segmentCount > 0) {
                final String lastText = TextSegment.getText(TextLine.getSegments(line)[segmentCount - 1]);
                if (!WidgetOptions.isEmptyValue(lastText)) {
                    lastChar = lastText.charAt(lastText.length() - 1);
                }
            }
        }
        
        // substringStart marks the first character not yet emitted. availableLowWidth is the index
        // just after the last space seen, which is the latest break point, and
        // wordAccumulatedWidth is the width of the characters since that space. Example with width
        // 50, 10-pixel characters and the text "ab cde": the space sets the break point at 3, and
        // 'd' leaves exactly 0, so wrapping waits. 'e' overflows, so "ab " is emitted and the next
        // line starts with the 30 pixels of "cde" already used.
        int substringStart = 0, availableLowWidth = 0, wordAccumulatedWidth = 0;
        
        for (int i = 0; i < textLength; ++i) {
            final char currentChar = finalText.charAt(i);
            
            if (currentChar == '\n') {
                // An explicit newline emits the pending text and marks it, so relayout can restore
                // the break later.
                addSegment(finalText.substring(substringStart, i), font, color, true, true);
                substringStart = i + 1;
                wordAccumulatedWidth = 0;
                availableLowWidth = substringStart;
                availableWidth = maxWidth;
                lastChar = '\0';
                continue;
            }
            
            final int charWidth = font.charWidth(currentChar);
            availableWidth -= charWidth;
            wordAccumulatedWidth += charWidth;
            
            if (availableWidth <= 0) {
                if (substringStart == availableLowWidth) {
                    // lastChar is non-zero only before any segment of this text has been emitted.
                    // substringStart is therefore 0, and restarting at index 0 measures the whole
                    // text again on the fresh line.
                    if (lastChar == ' ') {
                        // the previous line ended with a space: start the whole text on a new line
                        i = -1;
                        availableWidth = maxWidth;
                        lastChar = '\0';
                        breakLine(false);
                        continue;
                    }
                    
                    // When the character fits exactly it stays on this line and the next line
                    // starts after it; otherwise it starts the next line and its width is already
                    // counted there.
                    int end = i;
                    if (availableWidth == 0) {
                        ++end;
                        availableWidth = maxWidth;
                    } else {
                        availableWidth = maxWidth - charWidth;
                    }
                    addSegment(finalText.substring(substringStart, end), font, color, true, false);
                    substringStart = end;
                    availableLowWidth = end;
                    wordAccumulatedWidth = 0;
                    lastChar = '\0';
                } else {
                    // A break point exists. The loop waits while the text still fits exactly, then
                    // emits up to the last space and carries the current word, whose width is
                    // already known, to the next line.
                    if (availableWidth >= 0) {
                        continue;
                    }
                    addSegment(finalText.substring(substringStart, availableLowWidth), font, color, true, false);
                    substringStart = availableLowWidth;
                    availableWidth = maxWidth - wordAccumulatedWidth;
                    lastChar = '\0';
                }
                
                continue;
            }
            
            // Spaces stay at the end of the line they follow, because the break point is set just
            // after them.
            if (currentChar == ' ') {
                availableLowWidth = i + 1;
                wordAccumulatedWidth = 0;
            }
        }
        
        // The tail is added without a line break, so text added later continues on the same line.
        if (substringStart < textLength) {
            addSegment(finalText.substring(substringStart), font, color, false, false);
        }
    }

    /**
     * The segment always goes on the last line. appendNewline then opens a new line, and
     * explicitNewline also marks this segment with '\n'.
     */
    private void addSegment(final String text, final Font font, final int textColor,
    final boolean appendNewline, final boolean explicitNewline) {
        final TextSegment segment = new TextSegment(text, font, textColor);
        TextLine line = lastLine();
        
        if (line == null) {
            line = new TextLine(this);
            lines.addElement(line);
        }
        
        TextLine.addSegment(line, segment);
        
        if (appendNewline) {
            breakLine(explicitNewline);
        }
        
        cachedHeight = cachedWidth = -1;
    }

    public final void newLine() {
        breakLine(true);
    }

    private void breakLine(final boolean explicitNewline) {
        final TextLine line = lastLine();
        
        // The marker is what relayout later turns back into a line break; soft breaks carry no
        // marker and are found again by wrapping.
        if (line != null && explicitNewline) {
            final int segmentCount = TextLine.getSegments(line).length;
            if (segmentCount > 0) {
                TextSegment.markNewline(TextLine.getSegments(line)[segmentCount - 1], '\n');
            }
        }
        
        lines.addElement(new TextLine(this));
    }

    /**
     * Rebuilds all lines at the current width by replaying every segment through addElement,
     * addComponent and addText into an emptied list. Marked line breaks survive because getText
     * returns the text with its '\n', while soft breaks are found again. Alignment is then
     * recomputed for the new line count.
     */
    public final void relayout() {
        synchronized (lines) {
            final int size = lines.size();
            
            if (size == 0) {
                return;
            }
            
            final TextLine[] tempLines = new TextLine[size];
            // The old lines are copied out first because the add methods append to this same
            // Vector.
            lines.copyInto(tempLines);
            lines.removeAllElements();
            
            for (int i = 0; i < size; ++i) {
                final TextSegment[] segments = TextLine.getSegments(tempLines[i]);
                
                for (int j = 0; j < segments.length; ++j) {
                    if (TextSegment.getElement(segments[j]) != null) {
                        final ImageFrame element = TextSegment.getElement(segments[j]);
                        addElement(element, null);
                    }
                    
                    if (TextSegment.getComponent(segments[j]) != null) {
                        addComponent(TextSegment.getComponent(segments[j]));
                    }
                    
                    addText(TextSegment.getText(segments[j]), TextSegment.getFont(segments[j]),
                    TextSegment.getColor(segments[j]));
                }
            }
            
            setAlign(align);
        }
    }

    /**
     * Concatenates component titles and segment text, with marked line breaks as '\n'. Image
     * segments add nothing.
     */
    protected final String getOwnTitle() {
        final StringBuffer buf = new StringBuffer();
        
        synchronized (lines) {
            final int size = lines.size();
            
            for (int i = 0; i < size; ++i) {
                final TextSegment[] segments = TextLine.getSegments((TextLine) lines.elementAt(i));
                for (int j = 0; j < segments.length; ++j) {
                    if (TextSegment.getComponent(segments[j]) != null) {
                        buf.append(TextSegment.getComponent(segments[j]).toText());
                    } else if (TextSegment.getElement(segments[j]) == null) {
                        buf.append(TextSegment.getText(segments[j]));
                    }
                }
            }
        }
        
        return buf.toString();
    }

    private int getLineCount() {
        synchronized (lines) {
            return lines.size();
        }
    }
}
