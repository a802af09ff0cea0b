/*
 * Works out once, when the class loads, which key codes the handset uses and exposes them as
 * constants. detectPlatform turns system properties and the presence of vendor-specific classes
 * into a platform code from 0 to 9, a private singleton stores that code, and the static block
 * maps it to a value for each key. Where a platform has no code for a key the constant is
 * Integer.MAX_VALUE; keyAlt is the exception and falls back to 0. Loading the class also calls
 * ScreenCanvas.getInstance() to read pointer support.
 */
package unnamed;

public final class PlatformKeys {
   public static final int keyUp;
   public static final int keyDown;
   public static final int keyRight;
   public static final int keyLeft;
   public static final int keyFire;
   public static final int keySoftLeft;
   public static final int keySoftRight;
   public static final int keyClear;
   public static final int keyBack;
   public static final int keyAlt;
   public static final int keyMode;
   public static final boolean pointerEvents;
   private static PlatformKeys instance;
   /**
    * Filled by detectPlatform when the singleton is built; the static block reads only this field.
    */
   private final int platform = detectPlatform();

   /**
    * Builds the single instance lazily; the static block is its only caller.
    */
   private static synchronized PlatformKeys getInstance() {
      if(instance == null) {
         instance = new PlatformKeys();
      }

      return instance;
   }

   private PlatformKeys() {
   }

   // Identifies the handset family from system properties and vendor-specific classes.
   private static int detectPlatform() {
      String platformName;
      // With no platform property, code 3 is chosen if the battery-level property exists and 4
      // otherwise.
      if((platformName = System.getProperty("microedition.platform")) == null) {
         return System.getProperty("com.nokia.mid.batterylevel") != null?3:4;
      } else {
         String lower = platformName.toLowerCase();
         if(lower.startsWith("moto")) {
            return 4;
         } else if(lower.indexOf("ericsson") > 0 || System.getProperty("com.sonyericsson.java.platform") != null) {
            return 1;
         } else {
            // Within this branch, code 2 needs the time-format property present and the
            // battery-level property absent; any other combination gives 3.
            if(lower.indexOf("nokia") >= 0) {
               if(System.getProperty("com.nokia.mid.timeformat") != null && System.getProperty("com.nokia.mid.batterylevel") == null) {
                  return 2;
               } else {
                  return 3;
               }
            } else if(lower.indexOf("fly") >= 0) {
               return 8;
            } else {
               // For a name starting with j2me: a device.model starting with wtk-emulator gives 9,
               // and any other model with a software-version property gives 4. Otherwise a
               // hostname other than localhost gives 9 and localhost gives 4. With neither a
               // deciding model nor a hostname, the name falls through to the checks below.
               if(lower.startsWith("j2me")) {
                  String model;
                  if((model = System.getProperty("device.model")) != null) {
                     if(model.startsWith("wtk-emulator")) {
                        return 9;
                     }

                     if(System.getProperty("device.software.version") != null) {
                        return 4;
                     }
                  }

                  String hostname;
                  if((hostname = System.getProperty("microedition.hostname")) != null) {
                     if(!"localhost".equals(hostname)) {
                        return 9;
                     }

                     return 4;
                  }
               }

               // Unless the name or the property test here picks code 5, classes are probed in
               // order: finding the first gives 6, finding any of the next four gives 7, and
               // finding none gives 0.
               if(lower.indexOf("sie") < 0 && System.getProperty("com.siemens.OSVersion") == null) {
                  try {
                     Class.forName("com.samsung.util.Vibration");
                     return 6;
                  } catch (ClassNotFoundException ex) {
                     try {
                        Class.forName("mmpp.media.MediaPlayer");
                        return 7;
                     } catch (ClassNotFoundException ex1) {
                        try {
                           Class.forName("mmpp.phone.Phone");
                           return 7;
                        } catch (ClassNotFoundException ex2) {
                           try {
                              Class.forName("mmpp.lang.MathFP");
                              return 7;
                           } catch (ClassNotFoundException ex3) {
                              try {
                                 Class.forName("mmpp.media.BackLight");
                                 return 7;
                              } catch (ClassNotFoundException ex4) {
                                 return 0;
                              }
                           }
                        }
                     }
                  }
               } else {
                  return 5;
               }
            }
         }
      }
   }

   static {
      int up;
      // Codes 0, 6, 7 and 8 fall to the default for up, down, left, right and fire, so those
      // platforms get Integer.MAX_VALUE for these keys.
      switch(getInstance().platform) {
      case 1:
      case 2:
      case 3:
      // Code 4 shares -1 for up, but every other key differs from codes 1, 2, 3 and 9: down -6,
      // right -5, left -2, fire -20, and soft keys -21 and -22.
      case 4:
      case 9:
         up = -1;
         break;
      case 5:
         up = -59;
         break;
      default:
         up = Integer.MAX_VALUE;
      }

      keyUp = up;
      int down;
      switch(getInstance().platform) {
      case 1:
      case 2:
      case 3:
      case 9:
         down = -2;
         break;
      case 4:
         down = -6;
         break;
      case 5:
         down = -60;
         break;
      default:
         down = Integer.MAX_VALUE;
      }

      keyDown = down;
      int right;
      switch(getInstance().platform) {
      case 1:
      case 2:
      case 3:
      case 9:
         right = -4;
         break;
      case 4:
         right = -5;
         break;
      case 5:
         right = -62;
         break;
      default:
         right = Integer.MAX_VALUE;
      }

      keyRight = right;
      int left;
      switch(getInstance().platform) {
      case 1:
      case 2:
      case 3:
      case 9:
         left = -3;
         break;
      case 4:
         left = -2;
         break;
      case 5:
         left = -61;
         break;
      default:
         left = Integer.MAX_VALUE;
      }

      keyLeft = left;
      int fire;
      switch(getInstance().platform) {
      case 1:
      case 2:
      case 3:
      case 9:
         fire = -5;
         break;
      case 4:
         fire = -20;
         break;
      case 5:
         fire = -26;
         break;
      default:
         fire = Integer.MAX_VALUE;
      }

      keyFire = fire;
      int softLeft;
      switch(getInstance().platform) {
      // The soft keys include code 0, which therefore gets -6 and -7 while its arrow and fire keys
      // stay Integer.MAX_VALUE.
      case 0:
      case 1:
      case 2:
      case 3:
      case 9:
         softLeft = -6;
         break;
      case 4:
         softLeft = -21;
         break;
      case 5:
         softLeft = -1;
         break;
      default:
         softLeft = Integer.MAX_VALUE;
      }

      keySoftLeft = softLeft;
      int softRight;
      switch(getInstance().platform) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 9:
         softRight = -7;
         break;
      case 4:
         softRight = -22;
         break;
      case 5:
         softRight = -4;
         break;
      default:
         softRight = Integer.MAX_VALUE;
      }

      keySoftRight = softRight;
      // Clear and back codes exist only for platform 1.
      keyClear = getInstance().platform == 1?-26:Integer.MAX_VALUE;
      keyBack = getInstance().platform == 1?-20:Integer.MAX_VALUE;
      int alt;
      switch(getInstance().platform) {
      case 2:
         // keyAlt is 21 only on platform 2 and 0 elsewhere, unlike the other keys' fallback.
         alt = 21;
         break;
      default:
         alt = 0;
      }

      keyAlt = alt;
      pointerEvents = ScreenCanvas.getInstance().hasPointerEvents();
      // keyMode is 3 only when the platform is 1 and the screen reports pointer events, and 2
      // otherwise; it reads pointerEvents, so that assignment must come first.
      keyMode = getInstance().platform == 1 && PlatformKeys.pointerEvents?3:2;
   }
}
