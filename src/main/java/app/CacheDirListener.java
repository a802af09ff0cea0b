/*
 * Shows the chosen cache folder on the settings screen: the entry's label gets a localized caption
 * and the decoded path, while its value keeps the path as passed.
 */
package app;

final class CacheDirListener implements PathListener {
    private final SettingsScreen owner;


    CacheDirListener(SettingsScreen screen) {
        this.owner = screen;
    }

    public final void onPathSelected(String path) {
        SettingsScreen.getCacheDirEntry(owner).setLabel((new StringBuffer()).append(Localization.getString(188)).append('\n').append(WidgetOptions.urlDecode(path)).toString());
        SettingsScreen.getCacheDirEntry(owner).setValue(path);
    }

}
