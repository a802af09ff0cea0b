package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import app.Localization;
import app.TrafficCounter;
import app.Settings;
import app.WidgetOptions;

public final class AsyncImageLoader implements Runnable {
   private static final Object lock = new Object();
   /**
    * Keys and byte arrays are kept in parallel: the URL at index i of cacheKeys owns the bytes at
    * index i of cacheData, and the least recently used entry sits at index 0.
    */
   private static final Vector cacheKeys = new Vector();
   private static final Vector cacheData = new Vector();
   /**
    * Sum of the lengths of the arrays in cacheData; cachePut adds to it and trimCache subtracts
    * from it, both under lock.
    */
   private static int cacheSize = 0;
   /**
    * Number of network loads currently holding a slot; run raises it before connecting and lowers
    * it in finally.
    */
   private static int activeLoads = 0;
   private AsyncImageItem request;

   public static Image loadImage(String path) throws IOException {
      return loadImageScaled(path, true);
   }

   public static Image loadImageScaled(String path, boolean original) throws IOException {
      // When original is false the factor is 540 divided by the shorter screen side, clamped to
      // 1..3: a 240x320 screen gives 540/240 = 2, a 176x208 screen gives 3, and a shorter side of
      // 271 or more gives 1.
      int scale = original?1:Math.min(Math.max(540 / Math.min(ScreenCanvas.getScreenHeight(), ScreenCanvas.getScreenWidth()), 1), 3);
      Image image = Image.createImage(path);
      // Scaling also needs setting 6 on; otherwise the image is returned as loaded, and loadImage,
      // which passes true, therefore always gets the unscaled image.
      if(scale != 1 && Settings.getBool(6)) {
         int width = image.getWidth();
         int height = image.getHeight();
         // Integer division drops remainders, so a 101-pixel-wide image at factor 2 becomes 50
         // pixels wide.
         int scaledWidth = width / scale;
         int scaledHeight = height / scale;
         int[] pixels = new int[width * height];
         image.getRGB(pixels, 0, width, 0, 0, width, height);
         // rows holds the image shrunk horizontally but still at full height; result holds the
         // final image.
         int[] rows = new int[scaledWidth * height];
         int[] result = new int[scaledWidth * scaledHeight];

         // Horizontal pass: each source pixel is sampled scaledWidth times, so every
         // output pixel averages the source pixels it covers.
         for(int row = 0; row < height; ++row) {
            int pos = row * width;
            int alpha = pixels[pos] >>> 24;
            int red = pixels[pos] >> 16 & 255;
            int green = pixels[pos] >> 8 & 255;
            int blue = pixels[pos] & 255;
            // repeat counts how many more samples the current source pixel supplies before pos
            // advances. Example: width 4, scaledWidth 2: each output pixel takes 4 samples, two
            // from each of two source pixels, and dividing by 4 gives their average.
            int repeat = scaledWidth;

            for(int col = 0; col < scaledWidth; ++col) {
               int sumBlue = 0;
               int sumGreen = 0;
               int sumRed = 0;
               int sumAlpha = 0;

               for(int sample = 0; sample < width; ++sample) {
                  sumAlpha += alpha;
                  sumRed += red;
                  sumGreen += green;
                  sumBlue += blue;
                  if(--repeat == 0) {
                     ++pos;
                     repeat = scaledWidth;
                     // After a row's last sample, pos points at the next row's start, or one past
                     // the end for the last row; the guard stops that final read, and values read
                     // at a row start are reloaded when the next row begins.
                     if(pos < pixels.length) {
                        alpha = pixels[pos] >>> 24;
                        red = pixels[pos] >> 16 & 255;
                        green = pixels[pos] >> 8 & 255;
                        blue = pixels[pos] & 255;
                     }
                  }
               }

               // Alpha is taken with an unsigned shift so it stays in 0..255; each channel sum
               // divided by width is the average and fits back into 8 bits.
               rows[col + row * scaledWidth] = sumAlpha / width << 24 | sumRed / width << 16 | sumGreen / width << 8 | sumBlue / width;
            }
         }

         // Vertical pass, same scheme over the columns.
         for(int col = 0; col < scaledWidth; ++col) {
            int pos = col;
            int alpha = rows[pos] >>> 24;
            int red = rows[pos] >> 16 & 255;
            int green = rows[pos] >> 8 & 255;
            int blue = rows[pos] & 255;
            int repeat = scaledHeight;

            for(int row = 0; row < scaledHeight; ++row) {
               int sumBlue = 0;
               int sumGreen = 0;
               int sumRed = 0;
               int sumAlpha = 0;

               for(int sample = 0; sample < height; ++sample) {
                  sumAlpha += alpha;
                  sumRed += red;
                  sumGreen += green;
                  sumBlue += blue;
                  if(--repeat == 0) {
                     // Stepping by scaledWidth moves one row down the same column of rows.
                     pos += scaledWidth;
                     repeat = scaledHeight;
                     if(pos < rows.length) {
                        alpha = rows[pos] >>> 24;
                        red = rows[pos] >> 16 & 255;
                        green = rows[pos] >> 8 & 255;
                        blue = rows[pos] & 255;
                     }
                  }
               }

               result[row * scaledWidth + col] = sumAlpha / height << 24 | sumRed / height << 16 | sumGreen / height << 8 | sumBlue / height;
            }
         }

         // The final true keeps the averaged alpha channel.
         return Image.createRGBImage(result, scaledWidth, scaledHeight, true);
      } else {
         return image;
      }
   }

   /**
    * Each call starts a new thread; the only limit on parallel work is the three-slot wait in run,
    * which applies to network loads alone.
    */
   public static void startLoad(AsyncImageItem item) {
      AsyncImageLoader loader = new AsyncImageLoader(item);
      (new Thread(loader)).start();
   }

   /**
    * The limit is setting 4 shifted left by 10, that is times 1024. Zero empties the cache and
    * stores nothing. A negative value skips all trimming, so the cache grows without bound. A
    * positive one refuses arrays larger than itself and otherwise evicts from the oldest end.
    * Example: limit 10240, cacheSize 9000 and a new 3000-byte array: the total becomes 12000, the
    * oldest entries are dropped until it is at most 10240, and the new entry is appended.
    */
   private static void cachePut(String url, byte[] data) {
      synchronized(lock) {
         int length = data.length;
         int limit;
         if((limit = Settings.getShort(4) << 10) == 0) {
            cacheKeys.removeAllElements();
            cacheData.removeAllElements();
            cacheSize = 0;
            return;
         } else {
            cacheSize += length;
            if(limit > 0) {
               if(length > limit) {
                  cacheSize -= length;
                  return;
               }

               trimCache(limit);
            }

            cacheKeys.addElement(url);
            cacheData.addElement(data);
         }
      }
   }

   // Returns the cached bytes and moves the entry to the most recently used end.
   private static byte[] cacheGet(String url) {
      synchronized(lock) {
         int index;
         if((index = cacheKeys.indexOf(url)) < 0) {
            return null;
         } else {
            byte[] data = (byte[])cacheData.elementAt(index);
            cacheKeys.removeElementAt(index);
            cacheKeys.insertElementAt(url, cacheKeys.size());
            cacheData.removeElementAt(index);
            cacheData.insertElementAt(data, cacheData.size());
            return data;
         }
      }
   }

   /**
    * Callers must hold lock. Removes entries from index 0, the least recently used end, until the
    * total fits or the cache is empty.
    */
   private static void trimCache(int limit) {
      while(cacheSize > limit && !cacheKeys.isEmpty()) {
         cacheSize -= ((byte[])cacheData.elementAt(0)).length;
         cacheKeys.removeElementAt(0);
         cacheData.removeElementAt(0);
      }

   }

   /**
    * Applies the current limit to what is already cached: a positive limit only trims to that
    * size, while zero or a negative limit drops entries until the byte total is zero or nothing is
    * left.
    */
   public static void clearCache() {
      synchronized(lock) {
         trimCache(Settings.getShort(4) << 10);
      }
   }

   private AsyncImageLoader(AsyncImageItem item) {
      this.request = item;
   }

   public final void run() {
      try {
         String location = this.request.getText();
         if(location.indexOf("http://") == 0) {
            boolean fixed = this.request.isFixed();
            // Network loads happen when setting 5 is on or the item is fixed; otherwise the item
            // may get a placeholder, below.
            if(Settings.getBool(5) || fixed) {
               // Waits until fewer than 3 loads are running, then takes a place under the lock, so
               // that loads starting together cannot all pass the check.
               synchronized(lock) {
                  // lock is private and nothing in this class notifies it, so waiters wake only on
                  // the 250 ms timeout and then check again; an interrupt is swallowed and the
                  // loop continues.
                  while(activeLoads >= 3) {
                     try {
                        lock.wait(250L);
                     } catch (InterruptedException ex) {
                     }
                  }

                  ++activeLoads;
               }

               HttpConnection connection = null;
               InputStream stream = null;

               try {
                  String url;
                  byte[] data;
                  // The cache is consulted even for fixed items, though only non-fixed items are
                  // stored in it.
                  if((data = cacheGet(url = this.request.getText())) == null) {
                     connection = (HttpConnection)Connector.open(url, 1, true);
                     int headerBytes = 0;
                     connection.setRequestMethod("GET");
                     int index = 0;

                     String key;
                     // Reading the header keys makes the connection send the request. Each header
                     // adds its key, its value and 2 more bytes to the count, and index is
                     // advanced inside the value lookup.
                     while((key = connection.getHeaderFieldKey(index)) != null) {
                        headerBytes += key.length() + 2 + connection.getHeaderField(index++).length();
                     }

                     data = WidgetOptions.readAll(stream = connection.openInputStream());
                     // Approximate traffic: headers, request line and body.
                     TrafficCounter.addSample(headerBytes + (17 + url.length() - 7 + 8 + 3 + 2 + 500 + data.length));
                     if(!fixed) {
                        cachePut(url, data);
                     }
                  }

                  // Bytes that do not decode throw here and land in the catch, the same as network
                  // errors.
                  this.request.setImage(Image.createImage(data, 0, data.length));
               } catch (Exception ex) {
                  try {
                     // Any failure gives the item the /m_null.png image; returning from the catch
                     // still runs finally.
                     this.request.setImage(Image.createImage("/m_null.png"));
                     return;
                  } catch (IOException ex1) {
                     ex1.printStackTrace();
                     return;
                  }
               } finally {
                  WidgetOptions.closeQuietly(stream);
                  WidgetOptions.closeQuietly(connection);
                  // Releasing the slot in finally covers success, failure and the returns in
                  // catch. Without it each failed load would keep its slot, and after three such
                  // failures every later network load would wait forever.
                  synchronized(lock) {
                     --activeLoads;
                  }
               }

               return;
            }

            // When network loading is off, an item that already has an image keeps it; only an
            // item without one gets /mq_null.png, set through the two-argument setImage.
            if(this.request.getImage() != null) {
               return;
            }

            try {
               this.request.setImage(Image.createImage("/mq_null.png"), true);
            } catch (IOException ex) {
               return;
            }
         } else {
            try {
               // Passing true means no downscaling, so the image is read from the path as is.
               this.request.setImage(loadImageScaled(this.request.getText(), true));
            } catch (IOException ex) {
               ex.printStackTrace();
               return;
            }
         }
      } catch (OutOfMemoryError ex) {
         // Running out of memory anywhere in the load, including while decoding, shows localized
         // message 128 instead of ending the thread with the error.
         DisplayManager.showAlert(Localization.getString(128));
      }

   }
}
