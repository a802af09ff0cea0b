/*
 * Scroll menu created with mode 0 that reports itself as modal; both constructor arguments are
 * ignored.
 */
package app;

import unnamed.ScrollMenu;

final class ModalMenu
extends ScrollMenu {
    ModalMenu(Mystiq mystiq, int mode) {
        super(0);
    }

    public final boolean isModal() {
        return true;
    }
}
