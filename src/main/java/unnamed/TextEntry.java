/*
 * A read-only entry shown as one text row built from its label. Any event on that row just
 * notifies the listener with false.
 */
package unnamed;

public final class TextEntry extends ScreenEntry {
    public TextEntry(final String s) {
        super(s);
    }

    @Override
    public final Component[] getItems() {
        return new Component[]{new TextFlow(this.getLabel(), this.getLayout())};
    }

    @Override
    public final void onItemEvent(final Component item, final int px, final boolean byPointer, final int x0, final int y0) {
        super.notifyChanged(false);
    }
}
