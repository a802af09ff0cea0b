/*
 * Closes the Poster photo dialog when its CLOSE command fires and ignores other commands. The
 * poster argument is not kept.
 */
package unnamed;

final class NewsDialogListener implements PanelCommandListener {
    private final SimpleItemList dialog;
    NewsDialogListener(Poster poster, SimpleItemList dialog) {
        this.dialog = dialog;
    }

    public final void onCommand(BasePanel source, PanelCommand command) {
        if (command == PanelCommand.CLOSE) {
            DisplayManager.dismiss(dialog);
        }
    }
}
