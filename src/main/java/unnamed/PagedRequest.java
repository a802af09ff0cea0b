/*
 * Base for every list source. It holds the opcode, the API method name, an extra param and the
 * ResultListener that receives each page as {total, items}. Subclasses implement loadRange and the
 * ResponseListener methods. The per-instance empty array emptyArgs serves the caching subclasses
 * both as their lock and as the marker meaning an id fetch is in progress.
 */
package unnamed;

import app.Mystiq;

public abstract class PagedRequest implements ResponseListener {
   /**
    * Each request has its own array, so each one locks only itself.
    */
   protected final Object[] emptyArgs = new Object[0];
   protected final int opcode;
   protected final String apiMethod;
   protected String param;
   protected ResultListener callback;

   public PagedRequest(int opcode, String apiMethod) {
      this.opcode = opcode;
      this.apiMethod = apiMethod;
      // The param starts as an empty string.
      this.param = "";
   }

   public abstract void loadRange(int offset, int count);

   public final void setCallback(ResultListener callback) {
      this.callback = callback;
   }

   public final void setParam(String param) {
      this.param = param;
   }

   /**
    * Active when the session state reported by the VK client equals this request's opcode.
    */
   public boolean isActive() {
      return Mystiq.getVK().getSessionState() == this.opcode;
   }

   public final int getOpcode() {
      return this.opcode;
   }

   public final String getApiMethod() {
      return this.apiMethod;
   }

   /**
    * No cache to drop by default.
    */
   public void onReset() {
   }

   // joins up to count values from offset as "prefix+value" separated by commas
   protected static String joinArgs(int offset, int count, Object[] values, String prefix) {
      // For example, with five values, offset 3 and count 10, count becomes 2 and the result is
      // the entries at 3 and 4 joined by a comma. An offset past the end makes count negative, so
      // the result is empty.
      count = Math.min(count, values.length - offset);
      StringBuffer buffer = new StringBuffer();
      int index = offset;

      while(count-- > 0) {
         buffer.append(prefix).append(values[index]).append(',');
         ++index;
      }

      // Drops the trailing comma. max keeps the length at zero when nothing was appended.
      buffer.setLength(Math.max(0, buffer.length() - 1));
      return buffer.toString();
   }
}
