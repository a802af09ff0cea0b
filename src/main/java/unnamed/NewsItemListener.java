/*
 * Reflows the Poster photo dialog whenever one of its items reports a change.
 */
package unnamed;

final class NewsItemListener implements ChangeListener {
    private final SimpleItemList dialog;
    NewsItemListener(Poster poster, SimpleItemList dialog) {
        this.dialog = dialog;
    }

    public final void changed(Component changedItem) {
        dialog.reflow();
    }
}
