/*
 * Receives a loaded page from a request, normally as {total, items}.
 */
package unnamed;

public interface ResultListener {
   void onResult(Object[] data);
}
