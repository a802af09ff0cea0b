/*
 * Describes a rectangle cut from an Image, drawn centered on a point, with optional padding that
 * only widens the box used for alignment. The factory methods choose between an empty frame, a
 * full-image frame and a fallback. drawAligned turns an anchor into a center point, then drawAt
 * clips to the rectangle and draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame {
   protected int width;
   protected int height;
   private Image image;
   private int offsetX;
   private int offsetY;
   private int padding;

   public static ImageFrame createPadded(Image source, int mode) {
      // mode is not used; a non-null source always gets padding 4, so a 20x10 image reports a
      // padded size of 28x18.
      return source == null?new ImageFrame((Image)null, 0, 0, 0, 0):new ImageFrame(source, 4);
   }

   public static ImageFrame imageOr(Image source, ImageFrame fallback) {
      return source == null?fallback:new ImageFrame(source);
   }

   public static ImageFrame fromObject(Object value) {
      if(value instanceof Image) {
         return new ImageFrame((Image)value);
      } else {
         // A String becomes an ImageItem, which is itself an ImageFrame; any other value,
         // including null, gives null.
         return value instanceof String?new ImageItem((String)value):null;
      }
   }

   public ImageFrame() {
      this.offsetX = 0;
      this.offsetY = 0;
      this.width = 0;
      this.height = 0;
      this.padding = 0;
   }

   private ImageFrame(Image source) {
      this(source, 0);
   }

   private ImageFrame(Image source, int padding) {
      this(source, 0, 0, source.getWidth(), source.getHeight(), padding);
   }

   public ImageFrame(Image source, int offsetX, int offsetY, int width, int height) {
      this(source, offsetX, offsetY, width, height, 0);
   }

   private ImageFrame(Image source, int offsetX, int offsetY, int width, int height, int padding) {
      this.image = source;
      this.width = width;
      this.height = height;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.padding = padding;
   }

   public ImageFrame(ImageFrame other) {
      this.copyFrom(other);
   }

   public final void copyFrom(ImageFrame other) {
      this.image = other.image;
      this.width = other.width;
      this.height = other.height;
      this.offsetX = other.offsetX;
      this.offsetY = other.offsetY;
      this.padding = other.padding;
   }

   public final int getPaddedWidth() {
      return this.width + 2 * this.padding;
   }

   public final int getPaddedHeight() {
      return this.height + 2 * this.padding;
   }

   /**
    * Anchor bits 4 and 8 are Graphics.LEFT and RIGHT, and 16 and 32 are TOP and BOTTOM; with
    * neither bit of a pair set, the point is used as the center. Example: width 20, padding 4 and
    * LEFT at x = 10 give center 24, so the image spans 14..34 and the padded box 10..38.
    */
   public final void drawAligned(Graphics g, int x, int y, int anchor) {
      if((anchor & 4) != 0) {
         x += this.getPaddedWidth() / 2;
      } else if((anchor & 8) != 0) {
         x -= this.getPaddedWidth() / 2;
      }

      if((anchor & 16) != 0) {
         y += this.getPaddedHeight() / 2;
      } else if((anchor & 32) != 0) {
         y -= this.getPaddedHeight() / 2;
      }

      this.drawAt(g, x, y);
   }

   protected void drawAt(Graphics g, int x, int y) {
      if(this.image == null) {
         return;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      int clipWidth = g.getClipWidth();
      int left = x - this.width / 2;
      int top = y - this.height / 2;
      // Subtracting the offset puts image pixel (offsetX, offsetY) at the frame's top-left corner,
      // where anchor 20 (TOP | LEFT) draws it.
      int imageY = top - this.offsetY;
      int imageX = left - this.offsetX;
      // Clip to the frame so only the selected region of the image is drawn.
      g.clipRect(left, top, this.width, this.height);
      g.drawImage(this.image, imageX, imageY, 20);
      // The saved clip is restored so later drawing is not confined to the frame.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final Image getImage() {
      return this.image;
   }
}
