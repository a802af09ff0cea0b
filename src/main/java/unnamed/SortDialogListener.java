package unnamed;

final class SortDialogListener implements PanelCommandListener {
    private final SingleChoice dialog;
    private final MessageListScreen screen;
    SortDialogListener(MessageListScreen screen, SingleChoice dialog) {
        this.screen = screen;
        this.dialog = dialog;
    }

    public final void onCommand(BasePanel source, PanelCommand command) {
        if (PanelCommand.CLOSE == command) {
            DisplayManager.dismiss(source);
              int selectedIndex = dialog.getSelectedIndex();

            // Reloads only when the choice changed. The choice index is used as the mode, so the
            // entry order must match the mapping in setSortMode.
            if (selectedIndex != MessageListScreen.getSortModeOf(screen)) {
                MessageListScreen.setSortModeOf(screen, selectedIndex);
                screen.reload();
            }
        }
    }
}
