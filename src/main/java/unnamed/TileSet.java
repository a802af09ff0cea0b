/*
 * Loads an image and cuts it into a grid of equal frames: load uses square tiles as large as the
 * image's shorter side, and loadScaled uses columns a third of the width at full height. When an
 * exception is caught, the set comes back without any tile array.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.WidgetOptions;

public final class TileSet {
    private ImageFrame[] tiles;

    public static TileSet load(String path, boolean packedFormat) {
        TileSet tileSet = new TileSet();
        try {
            if (false) {
                throw (IOException)null;
            }
            boolean keepAlpha = packedFormat;
            int scaledWidth = -1;
            int maxHeight = -1;
            Image image = AsyncImageLoader.loadImageScaled(path, keepAlpha);
            // -1 for both sizes chooses square tiles.
            tileSet.split(image, -1, -1);
        }
        catch (IOException e) {
            IOException exception = e;
            e.printStackTrace();
        }
        return tileSet;
    }

    public static TileSet loadScaled(String path, int hint, boolean flag) {
        Image image = null;
        TileSet tileSet = new TileSet();
        try {
            // A given tileSize makes split use the full image height, so 90x30 gives three 30x30
            // frames.
            image = AsyncImageLoader.loadImageScaled(path, true);
            tileSet.split(image, image.getWidth() / 3, -1);
        }
        catch (Exception e) {
            Exception exception = e;
        }
        return tileSet;
    }

    /**
     * Without a tileSize, tiles are squares of the shorter side, so a 96x32 strip gives three
     * 32x32 frames. Rows and columns step from 0 while below the image size, so a partial last
     * tile is still added.
     */
    private void split(Image image, int tileSize, int tileHeightHint) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int tileHeight;
        if (tileSize == -1) {
            tileSize = Math.min(imageWidth, imageHeight);
            tileHeight = tileHeightHint == -1 ? tileSize : tileHeightHint;
        } else {
            tileHeight = imageHeight;
        }
        Vector frames = new Vector<ImageFrame>();
        for (int y = 0; y < imageHeight; y += tileHeight) {
            for (int x = 0; x < imageWidth; x += tileSize) {
                ImageFrame imageFrame = new ImageFrame(image, x, y, tileSize, tileHeight);
                frames.addElement(imageFrame);
            }
        }
        this.tiles = new ImageFrame[frames.size()];
        frames.copyInto(this.tiles);
    }

    public final ImageFrame getTile(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index >= 0 && index < this.tiles.length) {
            return this.tiles[index];
        }
        return null;
    }

    public final int getTileSize() {
        if (WidgetOptions.isEmptyValue(this.tiles)) {
            return 0;
        }
        // Tile 0 stands for all tiles because split gives every frame the same height.
        return this.getTile(0).getPaddedHeight();
    }
}
