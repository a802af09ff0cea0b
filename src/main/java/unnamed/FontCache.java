/*
 * Builds nine proportional-face fonts once, when the class loads, and hands them out by an integer
 * key: a style flag (256 plain, 512 bold, 1024 italic) ORed with a size flag (1 small, 2 medium, 4
 * large), so 512 | 4 = 516 is large bold.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class FontCache {
   private static final Hashtable fonts = new Hashtable();

   static {
      putFonts(fonts, 1, 8);
      putFonts(fonts, 2, 0);
      putFonts(fonts, 4, 16);
   }

   private static void putFonts(Hashtable table, int sizeKey, int size) {
      table.put(key(256 | sizeKey), Font.getFont(64, 0, size));
      table.put(key(512 | sizeKey), Font.getFont(64, 1, size));
      table.put(key(1024 | sizeKey), Font.getFont(64, 2, size));
   }

   private static Object key(int value) {
      return new Integer(value);
   }

   /**
    * Any key outside those nine yields null.
    */
   public static Font getFont(int fontKey) {
      return (Font)fonts.get(key(fontKey));
   }

   /**
    * Adds up the per-character widths, so an empty string measures 0.
    */
   public static int stringWidth(Font font, String text) {
      int width = 0;

      for(int i = text.length() - 1; i >= 0; --i) {
         width += font.charWidth(text.charAt(i));
      }

      return width;
   }
}
