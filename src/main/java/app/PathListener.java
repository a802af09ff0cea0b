/*
 * Callback through which FileBrowser hands over the chosen path.
 */
package app;

public interface PathListener
{
    void onPathSelected(String path);
}
