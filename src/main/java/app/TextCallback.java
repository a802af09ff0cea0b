package app;

final class TextCallback implements PathListener {
    private final MainScreen owner;


    TextCallback(MainScreen screen) {
        this.owner = screen;
    }

    public final void onPathSelected(String path) {
        MainScreen.getInfoText(owner).setLabel((new StringBuffer()).append(Localization.getString(188)).append('\n').append(WidgetOptions.urlDecode(path)).toString());
        MainScreen.getInfoText(owner).setValue(path);
    }

}
