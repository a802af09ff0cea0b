/*
 * Callback that gets the entered text and the argument array given to TextInputDialog.show, which
 * may be null.
 */
package unnamed;

public interface TextSubmitListener {
    public void submit(String text, Object[] args);
}
