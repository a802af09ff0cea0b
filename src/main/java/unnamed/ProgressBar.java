/*
 * Draws a horizontal bar whose width comes from onStateChange, filled to the percentage set by
 * setBackground, with an optional marker at the percentage set by setMarker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {
    private final int border;
    /**
     * value holds the bar width in pixels. background and marker are percentages, and a negative
     * marker is not drawn.
     */
    private int background, marker, value;
    
    public ProgressBar(final int progress, final int maxWidth) {
        value = progress;
        background = 0;
        marker = -1;
        border = 5;
    }
    
    protected final String getOwnTitle() {
        return String.valueOf(background);
    }
    
    public final void onStateChange(final int newWidth) {
        value = newWidth;
    }
    
    public final void setBackground(final int value) {
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException();
        }

        background = value;
    }

    public final void setMarker(final int value) {
        if (value > 100) {
            throw new IllegalArgumentException();
        }

        marker = value;
    }

    public final int getWidth() {
        return value;
    }

    public final int getHeight() {
        return 16;
    }

    public final void paint(final Graphics g, final int x, final int y, final int flags) {
        final int barY = y + 4;
        if (marker >= 0) {
            final int mx = x + (value * marker / 100) - 2;
            
            g.setColor(BasePanel.getColor(1));
            // The 4-pixel marker is centred on its percentage and clamped inside the bar: for
            // width 200 and marker 100, mx is x + 198 and is pulled back to x + 196.
            g.fillRoundRect(Math.min(x + value - 4, Math.max(mx, x)), y, 4, 16, 4, 4);
        }
        
        g.setColor(BasePanel.getColor(border));
        super.pushClip(g);
        // Clipping the full rounded fill shows only the filled share while keeping the rounded
        // left end: 25 percent of 200 pixels shows 50.
        g.clipRect(x, barY, value * background / 100, 8);
        g.fillRoundRect(x, barY, value, 8, 4, 4);
        super.popClip(g);
        g.drawRoundRect(x, barY, value - 1, 7, 4, 4);
    }
}
