/*
 * Panel that shows an async image item and lets the user pan it by keys or pointer drags. Offsets
 * only change through clampOffset, which centres the image on an axis where it fits and otherwise
 * keeps the panning inside the image's edges. It listens to the item so size changes take effect;
 * CLOSE stops listening and dismisses, and REFRESH saves the loaded image through a file browser.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.FileBrowser;
import app.Localization;

public final class ScrollableCanvas
extends BasePanel
implements ChangeListener,
PanelCommandListener {
    private final AsyncImageItem source;
    private int offsetX;
    private int offsetY;
    private int sourceWidth;
    private int sourceHeight;

    public ScrollableCanvas(AsyncImageItem imageItem) {
        imageItem.addListener((ChangeListener)this);
        this.source = imageItem;
        this.sourceWidth = imageItem.getWidth();
        this.sourceHeight = imageItem.getHeight();
        this.offsetY = 0;
        this.offsetX = 0;
        this.setCommand(PanelCommand.CLOSE, 3);
        this.setCommand(PanelCommand.REFRESH, 1);
        // The offsets were just zeroed, so this clamp centres an image smaller than the panel from
        // the start.
        this.invalidate();
        this.setCommandListener((PanelCommandListener)this);
    }

    public final void paintContent(Graphics graphics) {
        this.paint(graphics, 0, this.getContentTop(), this.getContentBottom());
    }

    /**
     * Re-reads the item's size, which is how changes reported through changed take effect, and
     * re-clamps the current offset to it.
     */
    public final void invalidate() {
        this.sourceWidth = this.source.getWidth();
        this.sourceHeight = this.source.getHeight();
        this.clampOffset(this.offsetX, this.offsetY);
    }

    /**
     * Game actions 1, 6, 2 and 5 are MIDP UP, DOWN, LEFT and RIGHT; UP adds 20 to offsetY, moving
     * the image down to show more of its top.
     */
    public final void onKey(int keyCode, int gameAction, int flags) {
        if (gameAction == 1) {
            this.clampOffset(this.offsetX, this.offsetY + 20);
        } else if (gameAction == 6) {
            this.clampOffset(this.offsetX, this.offsetY - 20);
        } else if (gameAction == 2) {
            this.clampOffset(this.offsetX + 20, this.offsetY);
        } else if (gameAction == 5) {
            this.clampOffset(this.offsetX - 20, this.offsetY);
        }
        // Repaints after every key, even one that moved nothing.
        this.requestRepaint();
    }

    public final void onPointerReleased(PointerEvent pointerEvent) {
        // Adds the distance from the press origin to the release point, so the image moves with
        // the drag.
        this.clampOffset(this.offsetX + pointerEvent.x - pointerEvent.origin.x, this.offsetY + pointerEvent.y - pointerEvent.origin.y);
        this.requestRepaint();
    }

    public final void paint(Graphics graphics, int x, int y, int bottom) {
        // The offsets are zero or negative while panning, so drawing starts left of and above the
        // panel's origin.
        this.source.paint(graphics, x + this.offsetX, y + this.offsetY, bottom);
    }

    public final void changed(Component item) {
        this.invalidate();
        this.requestRepaint();
    }

    public final void onCommand(BasePanel basePanel, PanelCommand command) {
        if (command == PanelCommand.CLOSE) {
            // Listening stops before dismissing, so later item changes no longer reach this closed
            // panel.
            this.source.removeListener((ChangeListener)this);
            DisplayManager.dismiss(this);
        }
        if (command == PanelCommand.REFRESH) {
            Image image;
            // Before an image has been decoded, only alert string 91 is shown.
            if ((image = this.source.getImage()) == null) {
                DisplayManager.showAlert(Localization.getString(91));
                return;
            }
            SaveImageListener saveImageListener = new SaveImageListener(this, image);
            new FileBrowser(0, saveImageListener).show();
        }
    }

    /**
     * Each minimum is panel size minus image size: with width 240 and an image 400 wide, minX is
     * -160 and x is held to -160..0; with an image 200 wide, minX is 40 and offsetX becomes 20,
     * centring it whatever x was.
     */
    private void clampOffset(int x, int y) {
        int minX = this.getPreferredWidth() - this.sourceWidth;
        int minY = this.getAvailableHeight() - this.sourceHeight;
        this.offsetX = minX < 0 ? Math.min(0, Math.max(minX, x)) : minX / 2;
        this.offsetY = minY < 0 ? Math.min(0, Math.max(minY, y)) : minY / 2;
    }

    protected final String getOwnTitle() {
        return this.source.getText();
    }

    static AsyncImageItem getSource(ScrollableCanvas scrollableCanvas) {
        return scrollableCanvas.source;
    }
}
