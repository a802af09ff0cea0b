/*
 * Callback told which component changed; ScrollableCanvas uses it to refresh its bounds.
 */
package unnamed;

public interface ChangeListener {
    public void changed(Component item);
}
