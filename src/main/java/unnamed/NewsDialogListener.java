package unnamed;

final class NewsDialogListener implements CommandListener2 {
    private final SimpleItemList dialog;
    NewsDialogListener(Poster poster, SimpleItemList dialog) {
        this.dialog = dialog;
    }

    public final void onCommand(BasePanel source, Command2 command) {
        // Dismisses the dialog this listener was built with, not the source. The poster argument
        // is unused.
        if (command == Command2.CLOSE) {
            DisplayManager.dismiss(dialog);
        }
    }
}
