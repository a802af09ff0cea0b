package app;

import unnamed.ScrollMenu;

final class AlwaysEnabledItem
extends ScrollMenu {
    AlwaysEnabledItem(Mystiq mystiq, int mode) {
        super(0);
    }

    /**
     * Always reports itself as modal.
     */
    public final boolean isModal() {
        return true;
    }
}
